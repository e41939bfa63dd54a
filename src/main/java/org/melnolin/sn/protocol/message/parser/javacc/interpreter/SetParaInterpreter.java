/*
 * Turns a requested parameter value into a SetValueRequest by walking a parsed description tree as
 * a visitor and encoding the argument bytes that would make the device report that value. The walk
 * goes from the description to the matching assignment, then to the general expression, where an
 * enum list may first map text to a raw number, and finally to the expression, which
 * calculateInverse solves numerically. calculateInverse first makes a pass with setMode raised, so
 * visit(TRArgument) records the argument's type, byte offset, value range and current value. It
 * then searches for the input using secant steps and bisection, each time re-visiting the
 * expression with a DataWrapper that carries the candidate input. argIndex is saved and restored
 * around every such evaluation, and init must fill parameter, value and session before a visit
 * starts.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.zip.DataFormatException;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TREquation;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

/**
 * SetParaInterpreter is used to interpret <br>
 * parameter values to SetValueRequest for msg.
 */
public class SetParaInterpreter extends ParaInterpreter
{
    /**
     * Used as the source name of every Notification this class reports; the constructor replaces
     * null with a default text.
     */
    private final String label;

    /**
     * The requested new value stored by init; it is wrapped in a DataWrapper only when an
     * assignment matches the parameter.
     */
    private Object value;
    /**
     * Caps the loop for each starting interval in calculateInverse, so up to three intervals allow
     * at most 600 iterations in total.
     */
    private static final int MAX_ITERATION = 200;

    /**
     * Moves starting bounds and clamped candidates just inside the argument limits, stands in for
     * a zero bound, and is the tight comparison precision used in bisection.
     */
    private static final double ARG_TOLERANCE = 1e-10;

    /**
     * Both limits default to the full long range; setArgumentRange overwrites them from the format
     * token of the argument being set, and they bound every candidate and the final value.
     */
    private BigDecimal argMinValue = BigDecimal.valueOf(Long.MIN_VALUE);
    private BigDecimal argMaxValue = BigDecimal.valueOf(Long.MAX_VALUE);
    /**
     * Format token of the argument being set, recorded during the setMode pass; it selects the
     * string path, the float test, the NaN value and the byte encoding.
     */
    private String argType = "";

    /**
     * argIndex captured when the set argument was visited; used as the destination offset when the
     * encoded bytes are copied over a copy of arguments.
     */
    private int setArgInx = 0;
    /**
     * True only while calculateInverse runs calculateValueAndPrecision, so argument visits record
     * type, offset, range and current value only during that pass.
     */
    private boolean setMode = false;

    /**
     * Current value of the set argument, parsed from its text; null when the text is not numeric,
     * in which case no starting interval is seeded from it.
     */
    private BigDecimal argumentValue = null;
    /**
     * Raised when the requested value equals an enum label written with a leading "~";
     * visit(TRGeneralExpression) then refuses the set.
     */
    private boolean transitError = false;
    /**
     * Passed to matchesEnumValue for every label comparison in TREquation and TRList.
     */
    private boolean softSet = false;

    /**
     * Constructor.
     * 
     * @param label for logging
     */
    public SetParaInterpreter(String label)
    {
        this.label = (label != null ? label : "Set Parameter");
    }

    /**
     * Initializes the set parameter process.
     * 
     * @param session Device session
     * @param parameter to set
     * @param value of the parameter
     * @param softSet passed to the enum value matching
     */
    public void init(DeviceCallable session, String parameter, Object value, boolean softSet)
    {
        // Fills the fields the later visit reads; the remaining assignments reset base-class state
        // from any earlier request.
        sessionCB = session;

        this.parameter = parameter;
        this.value = value;
        argIndex = 0;
        parameterScope = null;
        includeInvalidArgs = true;
        this.softSet = softSet;
        limitSensitivity = false;
        writeCache = false;
    }

    /**
     * interprets responses in TRDescription.
     */
    @Override
    public Object visit(TRDescription node, Object data)
    {
        // initArgs is called with this description's ID before any child is visited, so the
        // children work on argument state prepared for it.
        initArgs(node.getID(), false, true, true);

        // The first assignment or data structure that yields a non-null result ends the walk; any
        // later children are not visited.
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
            // Because Assignment can be under DataStructure, this will
            // handle complex situations:
            // %obj {
            // $obj.ReadableWithArgs <-> 1*<%hi>
            // }
            if (node.jjtGetChild(i) instanceof TRAssignment || node.jjtGetChild(i) instanceof TRDataStructure)
            {
                // A non-null result here is a byte array or SetValueRequest built deeper in the
                // tree.
                Object result = node.jjtGetChild(i).jjtAccept(this, data);
                if (result != null)
                {
                    return result;
                }
            }
            else
            {
                // Other children are visited only for their effect on shared state; their results
                // are ignored.
                node.jjtGetChild(i).jjtAccept(this, data);
            }
        }

        // Null tells the caller that no assignment matched the parameter.
        return null;
    }

    /**
     * interprets responses in TRAssignment.
     */
    @Override
    public Object visit(TRAssignment node, Object data)
    {
        // Child 0 yields the reference name and child 1 holds the right side; an assignment with
        // only one child is skipped.
        if (node.jjtGetNumChildren() > 0)
        {
            Object d = node.jjtGetChild(0).jjtAccept(this, data); // d= reference name
            if (d instanceof String && node.jjtGetNumChildren() > 1)
            {
                // Scope part of the parameter name, used by the last of the match rules below.
                String scope = getParameterScope(parameter);

                // Note XR1 and XR2 can be either written with %obj notation like:
                // %obj {
                // .ReadOnlyValue <-> <%h2>
                // }
                // or with cross reference like:
                // .%obj.ReadOnlyValue <-> <%h2>

                // XR1
                // check if the data type of the set parameter equals the name of the object i.e. XR1
                if (data instanceof String && (d.equals(data) || data.equals(parameter)) ||

                // OR XR2
                    (parameter != null && !parameter.contains(".") && d.equals(parameter)) ||

                    (parameter != null && leadingDots(parameter) > 0 && isMatchingScope(parameter, currentScope,
                            parameterScope, (String) d)) ||

                    (scope != null && scope.length() > 0) && (currentScope != null && currentScope.contains(scope))
                    && d.equals(getParameterName(parameter)))
                {
                    // Reached when one of four rules holds: the name equals the data string or the
                    // data equals the parameter; the parameter has no dot and equals the name; a
                    // dotted parameter matches the scope; or the current scope contains the
                    // parameter scope and the name matches.
                    initArgs(currentMsg, true, false, true);
                    // Without argument bytes there is nothing to overlay, so the match yields no
                    // request.
                    if (arguments == null)
                    {
                        return null;
                    }
                    // Wrapping the value is what switches TRGeneralExpression and TRExpression
                    // from plain evaluation to the set path.
                    Object result = node.jjtGetChild(1).jjtAccept(this,
                            new DataWrapper(value));

                    // Any other result, including null from a failed list match, lets the walk
                    // continue.
                    if ((result != null && result instanceof byte[]) || (result instanceof SetValueRequest))
                    {
                        return result;
                    }
                }
                else
                {
                    // Non-matching assignments are still visited with null data, so their side
                    // effects happen without starting an inverse calculation.
                    node.jjtGetChild(1).jjtAccept(this, null);
                }
            }
        }

        return null;
    }

    /**
     * interprets responses in TRGeneralExpression.
     */
    @Override
    public Object visit(TRGeneralExpression node, Object data)
    {
        if (node.jjtGetNumChildren() > 0)
        {
            // A DataWrapper is present only on the set path started by a matching assignment.
            if (data instanceof DataWrapper)
            {
                if (node.jjtGetChild(0) instanceof TRExpression)
                {
                    // A list after the expression maps enum text to a raw value; for example, if
                    // "On" matches an entry whose index is 1, the expression is then solved for 1
                    // instead of "On".
                    if (node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRList)
                    {
                        Object enumval = node.jjtGetChild(1).jjtAccept(this, data);
                        if (transitError)
                        {
                            // A transit value matched without its "~" prefix is refused and
                            // reported as a warning.
                            Notification.report(label, Severity.WARNING,
                                    "Unable to set " + parameter + " because transit value was given without ~ identifier");
                            // A request with null data is this class's failure result throughout.
                            return new SetValueRequest(currentMsg, null);
                        }

                        if (enumval instanceof Operand)
                        {
                            // The raw value from the list replaces the requested text as the
                            // target of the inversion.
                            return node.jjtGetChild(0).jjtAccept(this,
                                    new DataWrapper(((Operand) enumval).getRawValue()));
                        }
                    }
                    // Without a list, or when no entry matched, the expression is solved for the
                    // value as given.
                    return node.jjtGetChild(0).jjtAccept(this, data);
                }
            }
            else
            {
                // Outside the set path only the first child is visited, for its side effects.
                node.jjtGetChild(0).jjtAccept(this, data);
            }
        }

        return null;
    }

    /**
     * interprets responses in TRCrossReference.
     */
    @Override
    public Object visit(TRCrossReference node, Object data)
    {
        // processingParameter is raised only while the base class visits the cross reference and
        // is lowered again afterwards.
        processingParameter = true;
        Object res = super.visit(node, data);
        processingParameter = false;
        return res;
    }

    /**
     * interprets responses in TRExpression.
     */
    @Override
    public Object visit(TRExpression node, Object data)
    {
        if (node.jjtGetNumChildren() > 0)
        {
            if (data != null && data instanceof DataWrapper)
            {
                // On the set path the children are not evaluated here; calculateInverse evaluates
                // child 0 repeatedly with candidate inputs.
                return calculateInverse(node, ((DataWrapper) data).getData());
            }
            // Outside the set path both children are visited for their side effects, and null is
            // returned.
            node.jjtGetChild(0).jjtAccept(this, data);
            if (node.jjtGetNumChildren() > 1)
            {
                node.jjtGetChild(1).jjtAccept(this, data);
            }
        }

        return null;
    }

    /**
     * interprets responses in TREquation.
     */
    @Override
    public Object visit(TREquation node, Object data)
    {
        // The data here is the plain value text passed in by visit(TRList), not a DataWrapper.
        String val = data.toString();

        if (node.jjtGetNumChildren() < 2)
        {
            // A single child is a bare value or label, so its result is returned as it is.
            return node.jjtGetChild(0).jjtAccept(this, data);
        }
        else
        {
            // Child 1 gives the raw value and child 0 the label text; the raw value is returned
            // only when the label matches the requested text.
            Object d = node.jjtGetChild(1).jjtAccept(this, data);
            String res = node.jjtGetChild(0).jjtAccept(this, data).toString();

            // Check if enums are supposed to be matching
            if (matchesEnumValue(val, res, softSet))
            {
                return d;
            }
            // The requested text matches a label written as "~label", which marks a transit value
            // that may not be set this way.
            if (res.startsWith("~") && val.equals(res.substring(1)))
            {
                transitError = true;
            }
        }

        return null;
    }

    /**
     * interprets responses in TRList.
     */
    @Override
    public Object visit(TRList node, Object data)
    {

        if (node.jjtGetNumChildren() > 0 && data != null && data instanceof DataWrapper)
        {
            String newValue = ((DataWrapper) data).getData().toString();

            // Holds the value reported for each child position when that child's label matches.
            int[] indexes = calculateListIndex(node);

            for (int i = 0; i < node.jjtGetNumChildren(); i++)
            {
                // Each entry receives the plain string, so TREquation compares labels instead of
                // starting an inversion.
                Object e = node.jjtGetChild(i).jjtAccept(this, newValue);

                //Ranges are already inverted so return it
                if (node.jjtGetChild(i).jjtGetNumChildren() > 1 && (e != null && e instanceof Operand &&
                        (((Operand) e).getRawValue() instanceof Number)))
                {
                    // An entry with several children that yields a numeric Operand is a range that
                    // was already inverted, so it is returned unchanged.
                    return e;
                }

                if (e != null && matchesEnumValue(newValue, e.toString(), softSet))
                {
                    // For example, a match on an entry whose index is 5 yields Operand(5), which
                    // visit(TRGeneralExpression) then solves for.
                    return new Operand(Integer.valueOf(indexes[i]), 0.0);
                }

                if (e != null && e.toString().startsWith("~") && e.toString().substring(1).equals(newValue))
                {
                    // The list keeps scanning after this, but visit(TRGeneralExpression) checks
                    // the flag before using any result.
                    transitError = true;
                }
            }
        }

        return null;
    }

    /**
     * interprets responses in TRArgument.
     */
    @Override
    public synchronized Object visit(TRArgument node, Object data)
    {
        // argIndex is read before the base visit, so the position of this argument is kept for
        // setArgInx.
        int index = argIndex;
        // The base visit gets null data and returns the Operand holding the argument as stored.
        Operand reference = (Operand) super.visit(node, null);

        if (node.toString().contains("<")) // This is used when parameter is <....>
        {
            // In DEFAULT mode a copy is kept in lastArgValue, which calculateInverse uses as the
            // mask when no static mask exists.
            if (processMode == MessageInterpreter.ProcessMode.DEFAULT)
            {
                lastArgValue = new Operand(reference.getValue(), reference.getSensitivity(), reference.getAccuracy());
            }

            return reference;
        }

        // Only the setMode pass records the argument being set; during the search, visits only
        // substitute the candidate value.
        if (setMode)
        {
            argType = node.toString();
            setArgInx = index;
            setArgumentRange(node.toString());
            if (processMode == MessageInterpreter.ProcessMode.DEFAULT)
            {
                try
                {
                    // The value is parsed from its text; a non-numeric value leaves argumentValue
                    // null, and calculateStartingValues then uses the range limits for row 0.
                    argumentValue = new BigDecimal(reference.getValue().toString());
                }
                catch (NumberFormatException e)
                {
                    argumentValue = null;
                }

            }
        }

        // During the search the wrapper carries the candidate input, and the argument evaluates to
        // it instead of its stored value, which turns the expression into f(candidate).
        if (data != null && data instanceof DataWrapper)
        {
            Object val = ((DataWrapper) data).getData();

            if (val instanceof Long || val instanceof Integer)
            {
                // An Integer is widened so that all whole numbers reach Operand as a Long.
                Long argValue = (val instanceof Integer) ? ((Integer) val).longValue() : (Long) val;

                return new Operand(argValue);
            }
            if (val instanceof Double)
            {
                return new Operand((Double) val);
            }
            if (val instanceof BigDecimal)
            {
                return new Operand((BigDecimal) val);
            }
            if (val instanceof BigInteger)
            {
                return new Operand((BigInteger) val);
            }
            // Any other type, such as a String, is reported and yields null, which later makes
            // calc throw for the current interval.
            Notification.report(label, Severity.WARNING, "Detected unsupported argument type ");
            return null;
        }
        // Without a wrapper the argument keeps its stored value.
        return reference;
    }

    /**
     * Encodes a number into argLength(type) bytes; the exact token chooses signed, unsigned or
     * float handling, and endianMode sets byte order only for the lowercase tokens.
     */
    private static byte[] getArgByteArray(Number arg, String type, EndianMode endianMode) throws DataFormatException
    {
        int len = argLength(type);
        byte[] data = new byte[len];
        boolean floatType = isFloat(type);

        type = removeRW(type);

        // Whole-number types are rounded first: 2.5 becomes 3 either way, but a negative half
        // rounds differently, since Math.round(-2.5) is -2 while HALF_UP gives -3.
        if (!floatType)
        {
            if (arg instanceof Double)
            {
                arg = Math.round((Double) arg);
            }
            else if (arg instanceof BigDecimal)
            {
                arg = ((BigDecimal) arg).setScale(0, RoundingMode.HALF_UP).longValue();
            }
            else
            {
                arg = arg.longValue();
            }
        }

        // For 2-byte values, ENDIAN_8 writes the low byte first and every other mode writes the
        // high byte first.
        int[] byteOrder2 = (endianMode == EndianMode.ENDIAN_8) ? new int[] {1, 0} : new int[] {0, 1};

        int[] byteOrder = null;
        int endianLen = 1;

        // byteOrder maps the value's bytes, most significant first, to array positions: ENDIAN_8
        // fully reverses them, ENDIAN_16 reverses the order of 16-bit words, and ENDIAN_32 swaps
        // the 32-bit halves.
        if (endianMode == EndianMode.ENDIAN_8)
        {
            byteOrder = new int[] {7, 6, 5, 4, 3, 2, 1, 0};
        }
        else if (endianMode == EndianMode.ENDIAN_16)
        {
            byteOrder = new int[] {6, 7, 4, 5, 2, 3, 0, 1};
            endianLen = 2;
        }
        else if (endianMode == EndianMode.ENDIAN_32)
        {
            byteOrder = new int[] {4, 5, 6, 7, 0, 1, 2, 3};
            endianLen = 4;
        }

        // The group size cannot exceed the value length; a 1-byte value under ENDIAN_32 is written
        // with groups of one.
        if (endianLen > len)
        {
            endianLen = len;
        }

        int lastOffset = endianLen - 1;

        // Signed and float lowercase tokens take the fixed-length branches below, which use the
        // byteOrder tables.
        if (type.equals("%hi")
                || type.equals("%i")
                || type.equals("%li")
                || type.equals("%Li")
                || type.equals("%hj")
                || type.equals("%j")
                || type.equals("%lj")
                || type.equals("%Lj")
                || type.equals("%Lx")
                || type.equals("%f")
                || type.equals("%lf"))
        {
            if (len == 1)
            {
                byte num = arg.byteValue();
                data[0] = num;
            }
            else if (len == 2)
            {
                short num = arg.shortValue();
                // For 0x1234 this gives 12 34, or 34 12 under ENDIAN_8.
                data[byteOrder2[0]] = (byte) ((num & 0xff00) >> 8);
                data[byteOrder2[1]] = (byte) (num & 0xff);
            }
            else if (len == 4)
            {
                // Floats are sent as their raw IEEE bits. A 4-byte value uses entries 4 to 7 of
                // byteOrder, so 0x01020304 becomes 04 03 02 01 under ENDIAN_8, 03 04 01 02 under
                // ENDIAN_16 and 01 02 03 04 under ENDIAN_32.
                int num = floatType ? Float.floatToRawIntBits(arg.floatValue()) : arg.intValue();

                data[byteOrder[4]] = (byte) ((num & 0xff000000) >> 24);
                data[byteOrder[5]] = (byte) ((num & 0xff0000) >> 16);
                data[byteOrder[6]] = (byte) ((num & 0xff00) >> 8);
                data[byteOrder[7]] = (byte) (num & 0xff);
            }
            else if (len == 8)
            {
                // 8-byte values use all eight entries of byteOrder; doubles are sent as their raw
                // bits.
                long num = floatType ? Double.doubleToRawLongBits(arg.doubleValue()) : arg
                        .longValue();

                data[byteOrder[0]] = (byte) ((num & 0xff00000000000000L) >> 56);
                data[byteOrder[1]] = (byte) ((num & 0xff000000000000L) >> 48);
                data[byteOrder[2]] = (byte) ((num & 0xff0000000000L) >> 40);
                data[byteOrder[3]] = (byte) ((num & 0xff00000000L) >> 32);
                data[byteOrder[4]] = (byte) ((num & 0xff000000L) >> 24);
                data[byteOrder[5]] = (byte) ((num & 0xff0000L) >> 16);
                data[byteOrder[6]] = (byte) ((num & 0xff00L) >> 8);
                data[byteOrder[7]] = (byte) (num & 0xffL);
            }
        }
        else if (type.equals("%hu")
                || type.equals("%hx")
                || type.equals("%u")
                || type.equals("%x")
                || type.equals("%b")
                || type.equals("%lu")
                || type.equals("%lx")
                || type.equals("%hk")
                || type.equals("%k")
                || type.equals("%lk"))
        {
            // Unsigned tokens are written group by group: byte i+j, counted from the most
            // significant, lands at len-1-(i+lastOffset-j). Tracing 0x01020304 with len 4 and
            // endianLen 2 gives 03 04 01 02, and endianLen 1 gives 04 03 02 01.
            for (int i = 0; i < len; i += endianLen)
            {
                for (int j = endianLen - 1; j >= 0; j--)
                {
                    data[len - 1 - (i + lastOffset - j)] = (byte) (((Long) arg & 255L << ((len - 1) * 8 - (i + j) * 8)) >> (len - 1) * 8 - (i + j) * 8);
                }
            }
        }
        else if ((type.startsWith("%i") || type.startsWith("%u")) && len > 0)
        {
            // Tokens that only start with %i or %u reach this branch and use the same grouping; at
            // most eight bytes are filled because a long holds eight.
            for (int i = 0; i < len && i < 8; i += endianLen)
            {
                for (int j = endianLen - 1; j >= 0; j--)
                {
                    data[len - 1 - (i + lastOffset - j)] = (byte) (((Long) arg & 255L << ((len - 1) * 8 - (i + j) * 8)) >> (len - 1) * 8 - (i + j) * 8);
                }
            }
        }
        else if (type.equals("%hI")
                || type.equals("%I")
                || type.equals("%lI")
                || type.equals("%LI")
                || type.equals("%hJ")
                || type.equals("%J")
                || type.equals("%lJ")
                || type.equals("%LJ")
                || type.equals("%F")
                || type.equals("%lF"))
        {
            // Uppercase signed and float tokens ignore endianMode and are always written most
            // significant byte first.
            if (len == 1)
            {
                byte num = arg.byteValue();
                data[0] = num;
            }
            else if (len == 2)
            {
                short num = arg.shortValue();
                data[0] = (byte) ((num & 0xff00) >> 8);
                data[1] = (byte) (num & 0xff);
            }
            else if (len == 4)
            {
                int num = floatType ? Float.floatToRawIntBits(arg.floatValue()) : arg.intValue();

                data[0] = (byte) ((num & 0xff000000) >> 24);
                data[1] = (byte) ((num & 0xff0000) >> 16);
                data[2] = (byte) ((num & 0xff00) >> 8);
                data[3] = (byte) (num & 0xff);
            }
            else if (len == 8)
            {
                long num = floatType ? Double.doubleToRawLongBits(arg.doubleValue()) : arg
                        .longValue();

                data[0] = (byte) ((num & 0xff00000000000000L) >> 56);
                data[1] = (byte) ((num & 0xff000000000000L) >> 48);
                data[2] = (byte) ((num & 0xff0000000000L) >> 40);
                data[3] = (byte) ((num & 0xff00000000L) >> 32);
                data[4] = (byte) ((num & 0xff000000L) >> 24);
                data[5] = (byte) ((num & 0xff0000L) >> 16);
                data[6] = (byte) ((num & 0xff00L) >> 8);
                data[7] = (byte) (num & 0xffL);
            }
        }
        else if (type.equals("%hU") || type.equals("%hX") || type.equals("%U") || type.equals("%X") || type.equals("%B")
                || type.equals("%lU") || type.equals("%lX") || type.equals("%hK") || type.equals("%K") || type.equals("%lK"))
        {
            // Uppercase unsigned tokens are written most significant byte first; for example,
            // 0x0102 as %U gives 01 02.
            for (int i = 0; i < len; i++)
            {
                data[i] = (byte) ((((Long) arg & 255L << (len - 1) * 8 - i * 8) >> (len - 1) * 8 - i * 8));
            }
        }
        else if ((type.startsWith("%I") || type.startsWith("%U")) && len > 0)
        {
            for (int i = 0; i < len && i < 8; i++)
            {
                data[i] = (byte) ((((Long) arg & 255L << (len - 1) * 8 - i * 8) >> (len - 1) * 8 - i * 8));
            }
        }
        else
        {
            // Callers catch this exception and report the set as failed.
            throw new DataFormatException("Unsupported argument type");
        }
        return data;
    }

    /**
     * Copies the current argument bytes and overlays the encoded string at setArgInx, so every
     * other argument keeps its bytes; an encoding error gives the null-data failure request.
     */
    private SetValueRequest calculateStringValue(byte[] arguments, int inx, Object newValue, String type)
    {
        try
        {
            byte[] newArgs = new byte[arguments.length];

            byte[] data = StringUtil.encodeStringArgument(newValue.toString(), type);
            System.arraycopy(arguments, 0, newArgs, 0, arguments.length);
            System.arraycopy(data, 0, newArgs, setArgInx, data.length);

            return new SetValueRequest(currentMsg, newArgs);
        }
        catch (DataFormatException e)
        {
            Notification.report(label, Severity.WARNING, "Unable to set " + parameter + " for value: " + newValue + " "
                    + e.getMessage());
        }
        return new SetValueRequest(currentMsg, null);
    }

    /**
     * Writes the type's NaN value from getNaNValue at setArgInx, and skips the numeric search
     * entirely.
     */
    private SetValueRequest handleNaNValue(int tempArgIndex)
    {
        byte[] data;
        Number an = getNaNValue(argType);
        argIndex = tempArgIndex;

        try
        {
            data = getArgByteArray(an, argType, endianMode);
        }
        catch (DataFormatException e)
        {
            Notification.report(label, Severity.WARNING, "Unable to set "
                    + parameter + "NaN Inverse calculation DataFormatException: " + e.getMessage());
            return new SetValueRequest(currentMsg, null);
        }

        byte[] newArgs = new byte[arguments.length];

        System.arraycopy(arguments, 0, newArgs, 0, arguments.length);
        System.arraycopy(data, 0, newArgs, setArgInx, data.length);
        return new SetValueRequest(currentMsg, newArgs);
    }

    /**
     * Builds one interval per row: row 0 is seeded from the current argument value, and the rest
     * cover the allowed range, split into a positive and a negative half when scount is 3.
     */
    private BigDecimal[][] calculateStartingValues(int scount, BigDecimal lastArg)
    {
        BigDecimal[][] startingValues = new BigDecimal[scount][2];
        if (lastArg != null)
        {
            // Values below 1 in magnitude get a fixed ±1 interval; for example, 0.3 gives [-0.7,
            // 1.3].
            if (lastArg.abs().compareTo(BigDecimal.ONE) < 0)
            {
                // x1 and x2 are selected as floor and cap for values lesser than 1
                // effects of small changes should be more precisely investigated
                startingValues[0][0] = lastArg.subtract(BigDecimal.ONE);
                startingValues[0][1] = lastArg.add(BigDecimal.ONE);
            }
            else
            {
                // Formula is used to generate point from the vicinity of the known values
                startingValues[0][0] = lastArg.subtract(lastArg);
                // For lastArg 50 the lower end becomes 0 and this upper end 100; for -50 they are
                // 0 and -100.
                startingValues[0][1] = lastArg.add(lastArg);
            }
        }
        // boundaries for set lower and upper bounds
        if (startingValues[0][0] == null || startingValues[0][0].compareTo(argMinValue) <= 0)
        {
            // When there is no seed, or the lower end reaches the minimum, the bound is moved just
            // inside it; for %hu this is 1e-10.
            startingValues[0][0] = (argMinValue.add(BigDecimal.valueOf(ARG_TOLERANCE)));
        }
        if (startingValues[0][1] == null || startingValues[0][1].compareTo(argMaxValue) >= 0)
        {
            startingValues[0][1] = (argMaxValue.subtract(BigDecimal.valueOf(ARG_TOLERANCE)));
        }
        // Division by zero safety checks
        if (startingValues[0][0].equals(BigDecimal.ZERO))
        {
            // A bound of exactly zero is replaced by ARG_TOLERANCE; the check uses equals, so it
            // matches only a zero with scale 0.
            startingValues[0][0] = BigDecimal.valueOf(ARG_TOLERANCE);
        }
        if (startingValues[0][1].equals(BigDecimal.ZERO))
        {
            startingValues[0][1] = BigDecimal.valueOf(ARG_TOLERANCE);
        }

        // define default min and max values
        if (scount == 2)
        {
            // With a non-negative minimum, a single bisection interval covers the whole range.
            startingValues[1][0] = argMinValue.add(BigDecimal.valueOf(ARG_TOLERANCE));
            startingValues[1][1] = argMaxValue.subtract(BigDecimal.valueOf(ARG_TOLERANCE));
        }
        else
        {
            // With a negative minimum, the positive and negative halves are searched separately;
            // %hi gives [1e-10, 127-1e-10] and then [-128+1e-10, -1e-10].
            startingValues[1][0] = BigDecimal.valueOf(ARG_TOLERANCE);
            startingValues[1][1] = argMaxValue.subtract(BigDecimal.valueOf(ARG_TOLERANCE));
            startingValues[2][0] = argMinValue.add(BigDecimal.valueOf(ARG_TOLERANCE));
            startingValues[2][1] = BigDecimal.valueOf(-ARG_TOLERANCE);
        }

        return startingValues;
    }

    // This will find the differences of the results for the argument one step up and one step down
    // and average them to give additional sensitivity in future calculations
    private double recalculateSensitivity(TRExpression node, BigDecimal ansExisting, double sensitivity, Object y3,
            int tempArgIndex, DataWrapper wrap)
    {
        try
        {
            // Steps one unit away from the nearer limit on each side and averages the absolute
            // change in output; for ans 10, y3 5, f(11) 5.5 and f(9) 4.5, the result is 0.5.
            BigDecimal ans = ansExisting;
            // Note if ans approaches argMax reduce and if ans approaches argMin add
            BigDecimal precAns = ans.compareTo(argMaxValue.subtract(BigDecimal.valueOf(1))) < 0 ? ans.add(BigDecimal
                    .valueOf(1)) : ans.subtract(BigDecimal.valueOf(1));
            wrap.setData(precAns);
            argIndex = tempArgIndex;
            // argIndex is restored before each evaluation, so every pass over the expression
            // starts from the same argument position.
            Object precres = node.jjtGetChild(0).jjtAccept(this, wrap);

            double sensitivity1 = Math
                    .abs(calc(y3, precres, Operand.Operators.SUB).doubleValue());

            // Note if ans approaches argMin add and if ans approaches argMax reduce

            BigDecimal precAns2 = ans.compareTo(argMinValue.add(BigDecimal.valueOf(1))) > 0 ? ans.subtract(BigDecimal
                    .valueOf(1))
                    : ans.add(BigDecimal.valueOf(1));
            wrap.setData(precAns2);
            argIndex = tempArgIndex;
            Object precres2 = node.jjtGetChild(0).jjtAccept(this, wrap);
            double sensitivity2 = Math
                    .abs(calc(y3, precres2, Operand.Operators.SUB).doubleValue());

            return 0.5 * (sensitivity1 + sensitivity2);
        }
        catch (DataFormatException | NumberFormatException e)
        {
            /* Not able to calculate the sensitivity so return the default sensitivity */
            return sensitivity;
        }

    }

    private synchronized SetValueRequest calculateInverse(TRExpression node, Object newValue)
    {
        // Per-parameter settings: linear_calculation false turns on sensitivity re-estimation, and
        // mask_enabled turns on the mask check; without settings, both stay off.
        InterpreterParameterVars vars = sessionCB.getInterpreterVars(parameter, parameterScope, true);

        boolean dynamicSensitivity = (vars != null ? !vars.linear_calculation : false);

        // calculateValueAndPrecision evaluates the expression normally while visit(TRArgument)
        // records argType, setArgInx, the value range and argumentValue; the Operand it returns
        // supplies a sensitivity.
        setMode = true;
        int tempArgIndex = argIndex;

        Operand op = calculateValueAndPrecision(node, null, null);

        setMode = false;
        // Restores the argument position that the setMode pass moved, before any candidate is
        // evaluated.
        argIndex = tempArgIndex;

        double sensitivity = NumUtil.getPrecision(argMaxValue.doubleValue(), true);

        if (vars != null && vars.mask_enabled)
        {
            // A requested value that does not fit the static mask, or the last argument value when
            // there is no static mask, is refused before any solving.
            Operand statMask = getStaticMask(node);

            if (statMask == null)
            {
                statMask = lastArgValue;
            }

            if (statMask != null && !matchesMask(newValue, statMask.getValue()))
            {
                Notification.report(label, Severity.WARNING,
                        "Unable to set " + parameter + " argument mask set for value: " + newValue);
                return new SetValueRequest(currentMsg, null);
            }
        }

        // String arguments are encoded directly, without a numeric search.
        if (StringUtil.isStringArgument(argType))
        {
            return calculateStringValue(arguments, argIndex, newValue, argType);
        }

        // A non-zero sensitivity from the setMode pass replaces the default derived from
        // argMaxValue.
        if (op != null && op.getSensitivity() != 0)
        {
            sensitivity = op.getSensitivity();
        }

        // A value ending in NaN, or one ending in --- when the type is a NaN type, is encoded as
        // the type's NaN value instead of being solved for.
        if (newValue.toString().endsWith("NaN") || newValue.toString().endsWith("---") && isNaNType(argType))
        {
            return handleNaNValue(tempArgIndex);
        }

        // scount is integer specifying number of sets of starting values
        // last argument's value is added as integer test set
        int scount = argMinValue.compareTo(BigDecimal.ZERO) < 0 ? 3 : 2;

        BigDecimal[][] startingValues = calculateStartingValues(scount, argumentValue);

        // One wrapper is reused for every evaluation; only its data changes between visits.
        BigDecimal ans = BigDecimal.ONE;
        DataWrapper wrap = new DataWrapper(ans);

        // The first set of starting values is iterated with the secant method, if that fails
        // the remaining sets are iterated with bisection, which is selected with (i > 0)
        for (int i = 0; i < scount; i++)
        {
            // n is declared inside the loop, so every interval gets its own iteration budget.
            int n = 1;
            boolean useBasic = (i > 0);
            // Starting values for the iteration
            BigDecimal x1 = startingValues[i][0];
            BigDecimal x2 = startingValues[i][1];

            try
			{
				// A non-numeric value makes getBigDecimal throw, and the generic catch below
				// reports it for this interval.
				BigDecimal newValueDecimal = getBigDecimal(newValue);
				BigDecimal newVal = calc(newValueDecimal, 1, Operand.Operators.MUL);
				
				wrap.setData(x1);
				argIndex = tempArgIndex;
				// Visiting child 0 with the wrapper makes every set-argument node return x1, which
				// yields f(x1).
				Object y1 = node.jjtGetChild(0).jjtAccept(this, wrap); // y1 = f(x1)
				
				y1 = handleArgWrapper(y1);
				
				// Y1 = f(x1) - target, so a root of Y is the input that produces the requested
				// value.
				BigDecimal Y1 = calc(y1, newVal, Operand.Operators.SUB);
				
				wrap.setData(x2);
				argIndex = tempArgIndex;
				Object y2 = node.jjtGetChild(0).jjtAccept(this, wrap);// y2 = f(x2)
				
				y2 = handleArgWrapper(y2);
				
				BigDecimal Y2 = calc(y2, newVal, Operand.Operators.SUB);

				BigDecimal ans_b = BigDecimal.ONE;
				// The sign of Y at the first bound tells bisection which end to move once a new
				// candidate is evaluated.
				boolean reverseCompare = Y1.signum() > 0;
				
				// Iterate until MAX_ITERATION is reached
				while(n <= MAX_ITERATION)
                {
                    // d is zero when both ends give the same output; calculateAns handles that
                    // case in the secant step.
                    BigDecimal d = calc(Y2, Y1, Operand.Operators.SUB); // d = Y2-Y1
                    // The division scale is the number of decimals in the sensitivity plus one, so
                    // finer outputs get finer candidates.
                    int scale = NumUtil.getDecimals(sensitivity) + 1;

                    ans = calculateAns(x1, x2, Y2, d, scale, useBasic);

                    wrap.setData(ans);
                    argIndex = tempArgIndex;
                    Object y3 = node.jjtGetChild(0).jjtAccept(this, wrap); // y3 = f(x3)

                    y3 = handleArgWrapper(y3);

                    // With non-linear parameters, the tolerance is re-estimated around each new
                    // candidate.
                    if (dynamicSensitivity)
                    {
                        sensitivity = recalculateSensitivity(node, ans, sensitivity, y3, tempArgIndex,
                                wrap);
                    }

                    int res = compareValues(newVal, y3, sensitivity); // if y3==y => res=0;
                                                                      // compare difference in new
                                                                      // and old
                                                                      // value to accuracy to detect
                                                                      // no
                                                                      // change
                    int argRes = compareValues(ans, ans_b, 0.5);
                    // Converged when the output is within sensitivity of the target and the
                    // candidate moved at most 0.5 since the previous iteration; for example, 12.3
                    // after 12.1 qualifies.
                    if (res == 0 && argRes == 0)
                    {
                        BigDecimal comp = ans;

                        // For whole-number types, the rounded-up, rounded-down, one-below and
                        // one-above values are compared, and the one with the closest output wins;
                        // ans 12.3 tries 13, 12, 11 and 14, and a tie keeps the earlier value.
                        if (!isFloat(argType))
                        {
                            comp = ans.setScale(0, BigDecimal.ROUND_UP);

                            // If rounding was directed up or down, it can have better match so do
                            // a check
                            BigDecimal compD = ans.setScale(0, BigDecimal.ROUND_DOWN);
                            BigDecimal compMin = compD.subtract(BigDecimal.ONE).setScale(0,
                                    BigDecimal.ROUND_DOWN);
                            BigDecimal compMax = comp.add(BigDecimal.ONE).setScale(0,
                                    BigDecimal.ROUND_DOWN);
                            comp = calculateAndCompareValue(comp, compD, newVal, tempArgIndex, wrap, node);
                            comp = calculateAndCompareValue(comp, compMin, newVal, tempArgIndex, wrap, node);
                            comp = calculateAndCompareValue(comp, compMax, newVal, tempArgIndex, wrap, node);
                        }

                        // Note that this is last test if test fails user cannot set new value
                        if (comp.compareTo(argMinValue) >= 0 && comp.compareTo(argMaxValue) <= 0)
                        {
                            // Only an in-range value is encoded; the rest of the argument bytes
                            // are copied unchanged, so just the set argument changes.
                            argIndex = tempArgIndex;
                            byte[] data = getArgByteArray(comp, argType, endianMode);
                            byte[] newArgs = new byte[arguments.length];

                            System.arraycopy(arguments, 0, newArgs, 0, arguments.length);

                            System.arraycopy(data, 0, newArgs, setArgInx, data.length);
                            // Save sensitivity if bisection was used
                            if (useBasic && !isFloat(argType))
                            {
                                // A sensitivity found by bisection for a whole-number type is
                                // stored in the session cache through setCachedPrecision.
                                sessionCB.setCachedPrecision(parameter, sensitivity);
                            }
                            return new SetValueRequest(currentMsg, newArgs);
                        }
                        // An out-of-range solution ends this interval, and the next interval, if
                        // any, is tried.
                        Notification.report(label, Severity.WARNING, "Unable to set " + parameter
                                + ", value " + newValue + " is out of argument range: " + ans);
                        break;
                    }

                    // Keeps the previous candidate for the movement test in the next iteration.
                    ans_b = ans;

                    if (useBasic)
                    {
                        if (res == 0)
                        {
                            // When the output is already within sensitivity but the candidate is
                            // still moving, the tight tolerance decides which bound to move.
                            res = compareValues(newVal, y3, ARG_TOLERANCE);
                        }

                        // Depending whether previous new value was greater or lesser than old value
                        // useDefault for finding new bounds
                        if (reverseCompare && (res < 0) || !reverseCompare && (res > 0))
                        {
                            // The candidate replaces the bound on the same side of the target as
                            // x1 was, which halves the interval on each step.
                            x1 = ans;
                        }
                        else
                        {
                            x2 = ans;
                        }
                    }
                    else
                    {

                        // The secant window slides forward: the oldest point is dropped and the
                        // new candidate becomes x2.
                        x1 = x2;
                        Y1 = Y2;
                        x2 = ans;
                        Y2 = calc(y3, newVal, Operand.Operators.SUB);
                    }
                    n++;

                }
			}
			catch(DataFormatException e)
			{
				// An exception ends only the current interval; the loop goes on to the next one.
				Notification.report(label, Severity.WARNING, "Unable to set "
						+ parameter + " Inverse calculation DataFormatException: " + e.getMessage());
			}
			catch(Exception e)
			{
				Notification.report(label, Severity.WARNING, "Unable to set "
					+ parameter + " Inverse calculation Exception: " + e.getMessage());
			}
			
            // The limit warning is reported only after the last interval has run out of
            // iterations.
            if (n >= MAX_ITERATION && i == scount - 1)
            {
                Notification.report(label, Severity.WARNING, "Unable to set " + parameter
                        + " inverse calculation: Maximum iteration count reached");
            }
        }
        // Reached when every interval failed, was out of range or threw an exception.
        return new SetValueRequest(currentMsg, null); // Inverse calculation has failed
    }

    /**
     * Evaluates the expression at both candidates and returns the one closer to the target; on a
     * tie comp1 is kept.
     */
    private BigDecimal calculateAndCompareValue(BigDecimal comp1, BigDecimal comp2, BigDecimal newVal, int argInx,
            DataWrapper wrap, TRExpression node) throws DataFormatException
    {
        wrap.setData(comp1);
        argIndex = argInx;
        Object precres = node.jjtGetChild(0).jjtAccept(this, wrap);
        double diff1 = (Math.abs(calc(newVal, precres, Operand.Operators.SUB).doubleValue()));

        wrap.setData(comp2);
        argIndex = argInx;
        Object precres2 = node.jjtGetChild(0).jjtAccept(this, wrap);
        double diff2 = (Math.abs(calc(newVal, precres2, Operand.Operators.SUB).doubleValue()));

        return (diff1 <= diff2 ? comp1 : comp2);
    }

    /**
     * Bisection returns the midpoint, for example (0+255)/2 = 127.5 at scale 1. The secant step
     * returns x2 - Y2*(x2-x1)/d; for x1 0, Y1 -10, x2 10 and Y2 10, d is 20 and the result is 5.
     */
    private BigDecimal calculateAns(BigDecimal x1, BigDecimal x2, BigDecimal Y2, BigDecimal d, int scale, boolean basic)
    {
        BigDecimal ans;

        if (basic)
        {
            ans = x2.add(x1).divide(
                    BigDecimal.valueOf(2L),
                    scale,
                    RoundingMode.HALF_UP);
        }
        else
        {
            BigDecimal der = (x2.subtract(x1));

            BigDecimal div;
            try
            {
                // The quotient keeps five times the scale so that the product with Y2 stays
                // precise.
                div = der.divide(d, scale * 5, RoundingMode.HALF_UP);
            }
            catch (ArithmeticException e)
            {
                // d is zero
                div = (argMaxValue);
            }

            BigDecimal te1 = Y2.multiply(div); // Y2*(x2-x1)/d
            ans = x2.subtract(te1); // = x2-Y2*(x1-x2)/(y1-y2)
        }

        /*
         * Bounds are ensured also here (Although there are tests for it also later), because this
         * ans in turn is used to calculate y3 which is param result and thus it can cause error in
         * next iteration
         */
        if (ans.compareTo(argMinValue) < 0)
        {
            // Clamped candidates sit ARG_TOLERANCE inside the limit rather than on it.
            ans = (argMinValue.add(BigDecimal.valueOf(ARG_TOLERANCE)));
        }
        else if (ans.compareTo(argMaxValue) > 0)
        {
            ans = (argMaxValue.subtract(BigDecimal.valueOf(ARG_TOLERANCE)));
        }
        return ans;

    }

    /**
     * Returns 0 when the values differ by no more than the precision, and otherwise their
     * compareTo order; 10.004 against 10 with precision 0.01 gives 0.
     */
    private int compareValues(Object value1, Object value2, Double precision) throws DataFormatException
    {
        Object val1 = (value1 instanceof Operand ? ((Operand) value1).getRawValue() : value1);
        Object val2 = (value2 instanceof Operand ? ((Operand) value2).getRawValue() : value2);

        if (val1 instanceof Number && val2 instanceof Number)
        {
            BigDecimal v1 = getBigDecimal(val1);
            BigDecimal v2 = getBigDecimal(val2);

            BigDecimal res = v1.subtract(v2).abs();

            if (res.compareTo(BigDecimal.valueOf(precision.doubleValue())) <= 0)
            {
                return 0;
            }
            return v1.compareTo(v2);
        }
        // A non-numeric side, such as a null from an unsupported argument type, ends the current
        // interval through this exception.
        throw new DataFormatException("Comparing unsupported data types: " + val1 + ":" + val1.getClass() + ", " + val2
                + ":" + val2.getClass());
    }

    private BigDecimal calc(Object value1, Object value2, Operand.Operators op) throws DataFormatException
    {
        // ArgumentWrapper and then Operand layers are removed, so every evaluation result can be
        // combined as a plain number.
        Object val1 = (value1 instanceof ArgumentWrapper) ? ((ArgumentWrapper) value1).value : value1;
        Object val2 = (value2 instanceof ArgumentWrapper) ? ((ArgumentWrapper) value2).value : value2;
        Object v1 = (val1 instanceof Operand) ? ((Operand) val1).getRawValue() : val1;
        Object v2 = (val2 instanceof Operand) ? ((Operand) val2).getRawValue() : val2;

        if (v1 instanceof Number && v2 instanceof Number)
        {
        	BigDecimal b1 = getBigDecimal(v1);
        	BigDecimal b2 = getBigDecimal(v2);

            if (op == Operand.Operators.SUB)
            {
                // Only SUB, MUL and ADD are supported; any other operator throws.
                return b1.subtract(b2);
            }
            else if (op == Operand.Operators.MUL)
            {
                return b1.multiply(b2);
            }
            else if (op == Operand.Operators.ADD)
            {
                return b1.add(b2);
            }
            else
            {
                throw new DataFormatException("Unsupported operation detected");
            }
        }
        throw new DataFormatException("Calculating unsupported data types: " + val1 + ":" + val1.getClass() + ", " + val2
                    + ":" + val2.getClass());
    }
    
    /**
     * Double goes through BigDecimal.valueOf, which uses its shortest text, so 0.1 stays 0.1;
     * unlisted types are parsed from toString and throw NumberFormatException if that text is not
     * numeric.
     */
    private BigDecimal getBigDecimal(Object number)
    {
    	if(number instanceof BigDecimal)
    	{
    		return (BigDecimal) number;
    	}
    	if(number instanceof Double)
    	{
    		return BigDecimal.valueOf((double) number);
    	}
    	if(number instanceof Long)
    	{
    		return BigDecimal.valueOf(((Long) number).longValue());
    	}
    	if (number instanceof BigInteger) 
    	{
    		return new BigDecimal((BigInteger)number);
    	}
    	if (number instanceof Integer) 
    	{
    		return BigDecimal.valueOf(((Integer)number).intValue());
    	}
    	return new BigDecimal(number.toString());
    }

    /**
     * Unwraps an ArgumentWrapper found directly or as an Operand's value; anything else is
     * returned unchanged.
     */
    private Object handleArgWrapper(Object data)
    {
        Object temp = data;
        if (temp instanceof ArgumentWrapper)
        {
            temp = ((ArgumentWrapper) temp).value;
        }
        else if (temp instanceof Operand)
        {
            Object opr = ((Operand) temp).getValue();
            if (opr instanceof ArgumentWrapper)
            {
                temp = ((ArgumentWrapper) opr).value;
            }
        }
        return temp;
    }

    private synchronized void setArgumentRange(String arg)
    {
        arg = removeRW(arg);
        if (arg.equals("%hi") || arg.equals("%hj"))
        {
            argMinValue = BigDecimal.valueOf(Byte.MIN_VALUE);
            argMaxValue = BigDecimal.valueOf(Byte.MAX_VALUE);
        }
        else if (arg.equals("%hu") || arg.equals("%hx") || arg.equals("%hk"))
        {
            argMinValue = BigDecimal.valueOf(0);
            argMaxValue = BigDecimal.valueOf(255);
        }
        else if (arg.equalsIgnoreCase("%I") || arg.equalsIgnoreCase("%J"))
        {
            argMinValue = BigDecimal.valueOf(Short.MIN_VALUE);
            argMaxValue = BigDecimal.valueOf(Short.MAX_VALUE);
        }
        else if (arg.equalsIgnoreCase("%U") || arg.equalsIgnoreCase("%X") || arg.equalsIgnoreCase("%K"))
        {
            argMinValue = BigDecimal.valueOf(0);
            argMaxValue = BigDecimal.valueOf(65535);
        }
        else if (arg.equals("%li") || arg.equals("%lI") || arg.equals("%d") || arg.equals("%lj")
                || arg.equals("%lJ"))
        {
            argMinValue = BigDecimal.valueOf(Integer.MIN_VALUE);
            argMaxValue = BigDecimal.valueOf(Integer.MAX_VALUE);
        }
        else if (arg.equals("%lu") || arg.equals("%lU") || arg.equals("%lx") || arg.equals("%lX")
                || arg.equals("%lk") || arg.equals("%lK"))
        {
            argMinValue = BigDecimal.valueOf(0);
            argMaxValue = BigDecimal.valueOf(0xFFFFFFFFL);
        }
        else
            if (arg.equals("%Li") || arg.equals("%LI") || arg.equals("%LJ")
                    || ((arg.startsWith("%i") || arg.startsWith("%I") || arg.startsWith("%u") || arg.startsWith("%U")) && arg
                            .length() > 2))
        {
            // Tokens that start with %i, %I, %u or %U and are longer than two characters get the
            // full long range.
            argMinValue = BigDecimal.valueOf(Long.MIN_VALUE);
            argMaxValue = BigDecimal.valueOf(Long.MAX_VALUE);
        }
        else if (arg.equals("%Lx") || arg.equals("%LX") || arg.equals("%Lu") || arg.equals("%LU"))
        {
            argMinValue = BigDecimal.valueOf(0);
            argMaxValue = BigDecimal.valueOf(1.8446744073709552E19);
        }
        else
        {
            // Unknown tokens get the full long range.
            argMinValue = BigDecimal.valueOf(Long.MIN_VALUE);
            argMaxValue = BigDecimal.valueOf(Long.MAX_VALUE);
        }
    }

    /**
     * DataWrapper class is used to keep track for input and output of the set data.
     * 
     */
    protected class DataWrapper
    {
        /**
         * The presence of a DataWrapper as visitor data is what marks the set path;
         * calculateInverse reuses one instance and changes its data before each evaluation.
         */
        private Object data;

        protected DataWrapper(Object data)
        {
            this.data = data;
        }

        protected Object getData()
        {
            return data;
        }

        protected void setData(Object data)
        {
            this.data = data;
        }

    }
}
