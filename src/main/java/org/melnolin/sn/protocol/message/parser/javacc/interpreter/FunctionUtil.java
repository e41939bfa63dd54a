/*
 * Evaluates named math functions on interpreter operands. Two static tables map names to one- and
 * two-argument functions. calculateBiFunction tries the two-argument table first and falls back to
 * calculateFunction. Both build a new Operand whose sensitivity and accuracy come from the input
 * operand, except that the one-argument round reports sensitivity 1.0.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

import org.melnolin.sn.protocol.SNException;

final class FunctionUtil {

    private static final Map<String, ToDoubleFunction<Double>> functions = new HashMap<>();

    private static final Map<String, ToDoubleBiFunction<Double, Double>> biFunctions = new HashMap<>();

    static {
        functions.put("abs", Math::abs);
        functions.put("acos", Math::acos);
        functions.put("asin", Math::asin);
        functions.put("atan", Math::atan);
        functions.put("cbrt", Math::cbrt);
        functions.put("cos", Math::cos);
        functions.put("cosh", Math::cosh);
        functions.put("exp", Math::exp);
        functions.put("expm1", Math::expm1);
        functions.put("log", Math::log);
        functions.put("log10", Math::log10);
        // Math.round returns a long, which is widened to double here, so the one-argument round
        // always yields a whole number.
        functions.put("round", Math::round);
        functions.put("sin", Math::sin);
        functions.put("sinh", Math::sinh);
        functions.put("sqrt", Math::sqrt);
        functions.put("tan", Math::tan);
        functions.put("tanh", Math::tanh);

        // round is the only name in both tables, so it is the only function that can take a delta;
        // for any other name, calculateBiFunction ignores the delta.
        biFunctions.put("round", FunctionUtil::round);
    }

    static double getSensitivity(String function, Operand reference) {
        if (function.equals("round"))
            return 1.0;

        return reference.getSensitivity();
    }

    static double getAccuracy(String function, Operand reference) {
        return reference.getAccuracy();
    }

    static Operand calculateFunction(String function, Operand operand) throws SNException {
        // A non-Number raw value yields a NaN operand before the name is looked up, so an unknown
        // function name throws only when the operand is numeric.
        if (operand.getRawValue() instanceof Number) {
            ToDoubleFunction<Double> fun = functions.get(function);
            if (fun != null) {
                double val = ((Number) operand.getRawValue()).doubleValue();
                // A NaN input is returned as the same operand, with its sensitivity and accuracy
                // unchanged.
                if (Double.isNaN(val))
                    return operand;

                return new Operand(fun.applyAsDouble(val), getSensitivity(function, operand),
                        getAccuracy(function, operand));
            } else {
                throw new SNException(String.format("Function '%s' not supported", function));
            }
        }

        return new Operand(Double.NaN);
    }

    static Operand calculateBiFunction(String function, Operand operand, double delta) throws SNException {
        ToDoubleBiFunction<Double, Double> fun = biFunctions.get(function);
        if (fun != null) {
            if (operand.getRawValue() instanceof Number) {
                double val = ((Number) operand.getRawValue()).doubleValue();
                return new Operand(fun.applyAsDouble(val, delta), operand.getSensitivity(), operand.getAccuracy());
            }

            return new Operand(Double.NaN);
        }

        return calculateFunction(function, operand);
    }

    /**
     * Rounds to the nearest multiple of delta, or of 1 when delta is zero or negative; for
     * example, 7.3 with delta 0.5 gives Math.round(14.6) = 15, and 15 times 0.5 = 7.5.
     */
    static double round(double num, double delta) {
        double step = delta > 0 ? delta : 1;
        return Math.round(num / step) * step;
    }

    private FunctionUtil() {
    }

}
