package org.melnolin.sn.io.record;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enumeration which holds a list of all available aggregate functions.
 */
public enum  AggregateFunction {

    SUM("sum", "sum"),
    AVERAGE("avg", "average"),
    MEDIAN("med", "median"),
    MIN("min", "minimum"),
    MAX("max", "maximum"),
    COUNT("cnt", "count");
    public static final String AGGR_PARAMETER = "aggr";
    public static final String CALC_PARAMETER = "calc";
    public static final String SHOW_PARAMETER = "show";

    private final String name;
    private final String altName;

    /**
     * This method is for parsing the aggregate function text definition into corresponding AggregateFunction instance
     * if possible, otherwise it returns null.
     *
     * @param input parsed string to {@link AggregateFunction}
     * @return the aggregate function or {@code null}
     */
    @Nullable
    public static AggregateFunction parseFunction(@Nonnull String input) {
        // Matches the short or the long name case-insensitively, so "AVG" and "Average" both give
        // AVERAGE. Nothing is trimmed, so " max" gives null.
        Objects.requireNonNull(input);
        for (AggregateFunction fun : values()) {
            if (input.equalsIgnoreCase(fun.getName()) || input.equalsIgnoreCase(fun.getAltName())) {
                return fun;
            }
        }
        return null;
    }

    /**
     * This method is for parsing the string definition of aggregate function which can contain several aggregate
     * functions. The functions must be joined by '|' sign.
     *
     * @param parameters the string map containing an aggregation function
     * @return the array of aggregate functions, which can be empty.
     */
    @Nonnull
    public static AggregateFunction[] parseFunctions(@Nonnull Map<String, String> parameters) {
        Objects.requireNonNull(parameters);
        // Functions are read from the "aggr" entry; a missing entry gives an empty array.
        String parameter = parameters.get(AGGR_PARAMETER);
        return parameter != null ? parseFunctions(parameter) : new AggregateFunction[0];
    }

    /**
     * This method is for parsing the string definition of record aggregate function which can contain several
     * aggregate functions. The functions must be joined by '|' sign.
     *
     * @param parameters the string map containing an aggregation function
     * @return the array of aggregate record functions, which can be empty.
     */
    @Nonnull
    public static AggregateFunction[] parseRecordFunctions(@Nonnull Map<String, String> parameters) {
        Objects.requireNonNull(parameters);
        // Same as parseFunctions, but reads the "calc" entry.
        String parameter = parameters.get(CALC_PARAMETER);
        return parameter != null ? parseFunctions(parameter) : new AggregateFunction[0];
    }


    /**
     * This method is for parsing the string definition of aggregate function which can contain several aggregate
     * functions. The functions must be joined by '|' sign.
     *
     * @param input is the string with given aggregate functions.
     * @return the array of aggregate functions, which can be empty.
     */
    @Nonnull
    public static AggregateFunction[] parseFunctions(@Nonnull String input) {
        Objects.requireNonNull(input);
        ArrayList<AggregateFunction> list = new ArrayList<>();
        // The pipe is escaped because split takes a regex. Unknown parts are dropped and
        // duplicates kept, e.g. "avg|foo|avg" gives [AVERAGE, AVERAGE].
        for (String part : input.split("\\|")) {
            AggregateFunction function = parseFunction(part);
            if (function != null) {
                list.add(function);
            }
        }
        return list.toArray(new AggregateFunction[list.size()]);
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the alt name.
     *
     * @return the alt name
     */
    public String getAltName() {
        return altName;
    }

    /**
     * Gets the print name.
     *
     * @return the string name
     */
    @Override
    public String toString() {
        // The short name, which also appears in the calculation error messages.
        return name;
    }

    AggregateFunction(String name, String altName) {
        this.name = name;
        this.altName = altName;
    }
}
