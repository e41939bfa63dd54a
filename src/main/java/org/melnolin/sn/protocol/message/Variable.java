package org.melnolin.sn.protocol.message;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.UnitUtil;

/**
 * Concrete class Variable
 * <p>
 * Provides attributes and methods for a single variable
 *
 */
public class Variable implements Serializable
{
    public enum Type { PARAMETER, STRUCTURE, TEXT }
    public enum Access { READ_WRITE, READ_ONLY, WRITE_ONLY }

    public static final int HEX_DISABLED = 0;

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 8538700774083876865L;

    private final String name;
    private Serializable value;
    private String unit;
    private double precision;
    private double accuracy = Double.NaN;
    private double deviation;
    private long timestamp;
    private MessageStatus status;
    private Type type;
    private Access access;
    private String[] listValues;
    private String[] argValues;
    private Number listIndex;
    private boolean soft;
    private int hex = HEX_DISABLED;
    private boolean hidden;
    private boolean nanPossible = false;
    private boolean streamSection = false;
    private boolean masked = false;
    private boolean vector = false;

    /**
     * Full constructor
     *
     * @param name      Full name of the variable
     * @param value     Value of the variable, if any
     * @param unit      SI unit of the variable, if any
     * @param timestamp Timestamp associated with the variable
     * @param status    Status of the variable
     * @param type      Type of the variable
     * @param access    Access mask of the variable
     */
    public Variable(@Nonnull String name, @Nullable Serializable value, @Nullable String unit, long timestamp,
                    @Nonnull MessageStatus status, @Nonnull Type type, @Nonnull Access access)
    {
        // One leading '.' is dropped, so ".a.b" is stored as "a.b"; any further leading dots stay.
        this.name = name.startsWith(".") ? name.substring(1) : name;
        setValue(value, timestamp);
        setUnit(unit);
        this.timestamp = timestamp;
        this.status = status;
        this.type = type;
        this.access = access;
    }

    /**
     * Class initialising constructor
     *
     * @param name      Full name of the variable
     * @param value     Value of the variable, if any
     * @param unit      SI unit of the variable, if any
     * @param timestamp Timestamp associated with the variable
     * @param status    Status of the variable
     * @param type      Type of the variable
     */
    public Variable(String name, Serializable value, String unit, long timestamp, MessageStatus status, Type type)
    {
        this(name, value, unit, timestamp, status, type, Access.READ_WRITE);
    }

    /**
     * Class initialising constructor
     *
     * @param name      Full name of the variable
     * @param value     Value of the variable, if any
     * @param unit      SI unit of the variable, if any
     * @param timestamp Timestamp associated with the variable
     * @param type      Type of the variable
     */
    public Variable(String name, Serializable value, String unit, long timestamp, Type type)
    {
        this(name, value, unit, timestamp, MessageStatus.NORMAL, type);
    }

    /**
     * Class initialising constructor
     *
     * @param name  Full name of the variable
     * @param value Value of the variable, if any
     * @param unit  SI unit of the variable, if any
     * @param type  Type of the variable
     */
    public Variable(String name, Serializable value, String unit, Type type)
    {
        this(name, value, unit, System.currentTimeMillis(), type);
    }

    /**
     * Replace all '.' and '_' with ' '
     *
     * @param input String to modify
     * @return The modified string
     */
    private static String replaceDotUnderscore(@Nullable String input)
    {
        if (input != null)
            return input.replace('.', ' ').replace('_', ' ');
        else return null;
    }

    /**
     * Returns if this string is recognised as NaN value
     *
     * @param value the value to be checked
     * @return {@code true} if this string is recognised as NaN value
     */
    public static boolean isNaNValue(String value)
    {
        // Exact, case-sensitive match on "NaN" or "---"; the value must not be null.
        return value.equals("NaN") || value.equals("---");
    }

    /**
     * Sets the mask bit
     *
     * @param mode new value of masked mode
     */
    public void setMasked(boolean mode)
    {
        masked = mode;
    }

    /**
     * Gets the masked mode of this variable
     *
     * @return {@code true} if variable is masked
     */
    public boolean isMasked()
    {
        return masked;
    }

    /**
     * Sets the vector bit
     *
     * @param mode new value of vector mode
     */
    public void setVector(boolean mode)
    {
        vector = mode;
    }

    /**
     * Gets the vector mode of this variable
     *
     * @return {@code true} if variable is vector
     */
    public boolean isVector()
    {
        return vector;
    }

    /**
     * Compares two string values. If the strings can be parsed as numbers, and the absolute difference is within
     * the given precision the result will be true
     *
     * @param val1 First string to compare
     * @param val2 Second string to compare
     * @param precision The allowed numeric precision
     * @return {@code true} if val1 numeric value is within precision of val2 numeric value or string values
     * are identical
     */
    public static boolean compareValues(@Nonnull String val1, @Nonnull String val2, double precision)
    {
        Objects.requireNonNull(val1);
        Objects.requireNonNull(val2);

        // A leading '~' is removed from each side before comparing, so "~5" matches "5".
        if (val1.startsWith("~")) val1 = val1.substring(1);
        if (val2.startsWith("~")) val2 = val2.substring(1);

        // If identical strings, return immediately
        if (val1.equalsIgnoreCase(val2)) return true;

        // If both are containing NaN value equivalents, return immediately
        if (Variable.isNaNValue(val1) && Variable.isNaNValue(val2)) return true;

        try
        {
            // Numeric comparison is tried only when both strings start with a digit or '-'. An
            // empty string throws here and falls through to the radix comparison, which then
            // returns false.
            if ((Character.isDigit(val1.charAt(0)) || val1.charAt(0) == '-') && (Character.isDigit(val2.charAt(0)) || val2.charAt(0) == '-'))
            {
                // Otherwise we try to parse as numbers, if the difference is within
                // the precision return true, else fall back to the radix comparison
                BigDecimal v1 = LocaleUtil.parseBigDecimalWithLocaleAndRadix(val1);
                BigDecimal v2 = LocaleUtil.parseBigDecimalWithLocaleAndRadix(val2);
                BigDecimal res = v1.subtract(v2).abs();
                // "1.04" and "1.00" with precision 0.05 differ by 0.04 and match. With precision
                // 0, only numerically equal values such as "1.0" and "1.00" match.
                if (res.compareTo(BigDecimal.valueOf(precision)) <= 0) return true;
            }
        }
        catch (Exception e) { /* just assume values are just string */ }

        // Reached when parsing fails or when the difference exceeds the precision.
        return compareWithRadix(val1, val2);
    }

    /**
     * Compares two string values, which may be hex numbers prefixed with 0x or decimal numbers.
     * All other string values will result in {@code false}
     *
     * @param val1 First string to compare
     * @param val2 Second string to compare
     * @return {@code true} if both values parse to the same number
     */
    private static boolean compareWithRadix(@Nonnull String val1, @Nonnull String val2)
    {
        try
        {
            return parseRadixLong(val1) == parseRadixLong(val2);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Parse the string as a long, possibly in hex notation
     *
     * @throws NumberFormatException if the string does not appear to be valid hex or decimal
     * @param value string to parse
     * @return the parsed value
     */
    private static long parseRadixLong(String value)
    {
        // Only a lowercase "0x" prefix is read as hex. "0x1F" and "31" both give 31, while "0X1F",
        // "-0x1" or "1.5" throw and therefore compare as false.
        return value.startsWith("0x") ? Long.parseLong(value.substring(2), 16) : Long.parseLong(value);
    }

    /**
     * Gets the full name of the variable
     *
     * @return The full name of the variable
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the short name of the variable, i.e. the portion after the last '.' in the full name of the variable
     *
     * @return The short name of the variable
     */
    public String getShortName()
    {
        int inx = name.lastIndexOf('.');
        // "a.b.c" gives "c"; a name without '.' is returned whole.
        return (inx < 0) ? name : name.substring(inx + 1, name.length());
    }

    /**
     * Gets the full name of the variable with '.' and '_' replced by spaces
     *
     * @return The full name of the variable with '.' and '_' replced by spaces
     */
    public String getPrintName()
    {
        return replaceDotUnderscore(name);
    }

    /**
     * Returns the variable value
     *
     * @return The variable value
     */
    public synchronized Serializable getValue()
    {
        // A precision of 0 returns the value unrounded.
        if (precision != 0) return NumUtil.getRoundedValue(value, precision);
        else return value;
    }

    /**
     * Returns the variable value to the accuracy if set, else as precision
     *
     * @return The rounded variable value
     */
    public Serializable getAccuracyValue()
    {
        // Accuracy is used only when set to a non-zero number. The default NaN and 0 fall back to
        // precision, and then to the raw value.
        if ((accuracy != 0) && !Double.isNaN(accuracy))
            return NumUtil.getRoundedValue(value, accuracy);
        else if (precision != 0)
            return NumUtil.getRoundedValue(value, precision);
        else
            return value;
    }

    /**
     * Returns the raw, unprocessed variable value
     *
     * @return The raw, unprocessed variable value
     */
    public Serializable getRawValue()
    {
        return value;
    }

    /**
     * Check if this value is a numeric value or not
     *
     * @return {@code true} if this value is a numeric value
     */
    public boolean isNumeric()
    {
        return value instanceof Number;
    }

    /**
     * Check if this value is integer or not, i.e. parsed as Long or Integer
     *
     * @return {@code true} if this value is a Long or Integer
     */
    public boolean isNumericInteger()
    {
        // Only Long and Integer count; other integral types such as Short return false.
        return value instanceof Long || value instanceof Integer;
    }

    /**
     * Returns the unit of the variable value
     *
     * @return The unit
     */
    public String getUnit()
    {
        return unit;
    }

    /**
     * Sets the unit of the variable value
     *
     * @param unit The unit to set
     */
    public void setUnit(String unit)
    {
        this.unit = UnitUtil.formatUnit(unit);
    }

    /**
     * Returns the timestamp of the variable value
     *
     * @return The timestamp of the variable value
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Sets the timestamp of the variable value
     *
     * @param timestamp The timestamp value to set
     */
    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Gets the status of the variable
     *
     * @return The status of the variable
     */
    public synchronized MessageStatus getStatus()
    {
        return status;
    }

    /**
     * Sets the status of the variable
     *
     * @param status The status to set
     */
    public synchronized void setStatus(MessageStatus status)
    {
        if (status != null) this.status = status;
    }

    /**
     * Gets the type of the variable
     *
     * @return The type of the variable
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Gets the access mask of the variable
     *
     * @return The access mask
     */
    public synchronized Access getAccess()
    {
        return access;
    }

    /**
     * Sets the access mask of the variable
     *
     * @param access the new access mask
     */
    public synchronized void setAccess(Access access)
    {
        if (access != null) this.access = access;
    }

    /**
     * Returns the precision used for displaying the value
     *
     * @return The precision used for displaying the value, or {@code 0} if no precision should be applied
     */
    public synchronized double getPrecision()
    {
        // Infinite or NaN doubles and the strings "NaN" and "---" report precision 0, but getValue
        // and the formatters still use the stored precision.
        return isValueInfinity(value) ? 0.0 : precision;
    }

    /**
     * Sets the precision used for displaying the value
     *
     * @param precision The precision used for displaying the value
     */
    public synchronized void setPrecision(Double precision)
    {
        // Stored as a non-negative number; a null argument throws on unboxing.
        this.precision = Math.abs(precision);
    }

    /**
     * Gets the accuracy value of the variable
     *
     * @return The accuracy value of the variable
     */
    public synchronized double getAccuracy()
    {
        return accuracy;
    }

    /**
     * Sets the accuracy value of the variable
     *
     * @param accuracy accuracy of the variable
     */
    public synchronized void setAccuracy(Double accuracy)
    {
        this.accuracy = Math.abs(accuracy);
        // Accuracy is kept no finer than precision: precision 0.1 with accuracy 0.01 stores 0.1. A
        // zero or NaN accuracy is kept as given.
        if (this.accuracy != 0 && !Double.isNaN(accuracy) && this.accuracy < precision)
            this.accuracy = precision;
    }

    /**
     * Returns the lookup values of the colleagues values in the list
     *
     * @return The array of list values
     */
    public String[] getListValues()
    {
        return listValues;
    }

    /**
     * Returns the lookup values with '+-' replaced by '±', and a trailing
     * modifier character replaced by a '(Warning)', '(Error)' or '(Prompt)' text.
     *
     * @return formatted list values
     */
    public String[] getFormattedListValues()
    {
        return formatListValues(listValues);
    }

    /**
     * Sets the list values
     *
     * @param values The values to be set
     */
    public void setListValues(String[] values)
    {
        listValues = values;
    }

    /**
     * Gets the arguments list values
     *
     * @return values The arguments list values
     */
    public String[] getArgValues()
    {
        return argValues;
    }

    /**
     * Sets the arguments list values
     *
     * @param values The values to be set
     */
    public void setArgValues(String[] values)
    {
        argValues = values;
    }

    /**
     * Returns the list raw index of the colleagues value in the list
     *
     * @return The list raw index
     */
    public Number getListRawInx()
    {
        return listIndex;
    }

    /**
     * Sets the index of the variable value in the list values
     *
     * @param listInx The list index of the variable value
     */
    public void setListRawInx(Number listInx)
    {
        listIndex = listInx;
    }

    /**
     * Sets the value and timestamp of the variable
     *
     * @param value The new value of the variable
     * @param timestamp The new timestamp of the variable
     */
    public synchronized void setValue(Serializable value, long timestamp)
    {
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * Gets the value of the variable formatted according to the numerical precision
     * and the hex setting of the variable, and with science notation if applicable
     *
     * @return The formatted value as a string
     */
    public String getScienceFormattedValueString()
    {
        if (value == null) return "";
        // '#' and one trailing modifier are stripped from the formatted text;
        // getFormattedValueStringWithModifier keeps them.
        return removeModifiers(NumUtil.getScienceFormattedValue(value, precision, getHexMode()));
    }

    /**
     * Gets the value of the variable formatted according to the numerical precision
     * and the hex setting of the variable
     *
     * @return The formatted value as a string
     */
    public String getFormattedValueString()
    {
        if (value == null) return "";
        return removeModifiers(NumUtil.getFormattedValue(value, precision, getHexMode()));
    }

    /**
     * Gets the value of the variable formatted according to the numerical precision
     * with hex formatting disabled
     *
     * @return The formatted value as a decimal string
     */
    public String getFormattedValueDecimalString()
    {
        if (value == null) return "";
        // HEX_DISABLED forces decimal output regardless of the variable's hex mode.
        return removeModifiers(NumUtil.getFormattedValue(value, precision, HEX_DISABLED));
    }

    /**
     * Gets the value of the variable formatted according to the numerical precision
     * and the hex setting of the variable with all modifiers preserved
     *
     * @return The formatted value as a string
     */
    public String getFormattedValueStringWithModifier()
    {
        if (value == null) return "";
        return NumUtil.getFormattedValue(value, precision, getHexMode());
    }
    /**
     * Gets the value of the variable formatted according to the numerical precision
     * and the hex setting of the variable
     * expanded with masked push values, if present
     *
     * @return The formatted value with pushed as string
     */
    public String getFormattedValueWithPush()
    {
        String val = getFormattedValueString();
        // A masked variable with exactly one list value treats that value as the pushed value.
        if (masked && listValues != null && listValues.length == 1)
            return formatWithPushValue(val, listValues[0]);
        else
            return val;
    }

    /**
     * Formats a normal value with a possible push value
     *
     * @param value current value
     * @param pushValue pushed value
     * @return Combined value as string
     */
    public static String formatWithPushValue(String value, String pushValue)
    {
        // Values that are equal once modifiers are removed and "+-" is read as "±" are shown only
        // once; value must not be null. For example, "5" and "7" give "5 (7)", "---" and "7" give
        // "(7)", and "5" and "NaN" give "5".
        if (pushValue != null && !removeModifiersAndFormatCharacters(value).equals(removeModifiersAndFormatCharacters(pushValue)))
        {
            if (isNaNValue(pushValue))
            {
                return value;
            }
            else if (isNaNValue(value))
            {
                return String.format("(%s)", pushValue);
            }
            else
            {
                return String.format("%s (%s)", value, pushValue);
            }

        }
        else
        {
            return value;
        }
    }

    /**
     * Returns the standard deviation of the variable if applicable
     *
     * @return the standard deviation of the variable
     */
    public double getStandardDeviation()
    {
        return deviation;
    }

    /**
     * Sets the standard deviation of the variable
     *
     * @param deviation standard deviation of the variable
     */
    public void setStandardDeviation(double deviation)
    {
        this.deviation = deviation;
    }

    /**
     * Check if NaN is a possible value of this variable
     *
     * @return {@code true} if NaN is possible
     */
    public boolean isNanPossible()
    {
        return nanPossible;
    }

    /**
     * Sets if NaN is a possible value of this variable
     *
     * @param mode New NaN possibility mode
     */
    public void setNaNPossible(boolean mode)
    {
        nanPossible = mode;
    }

    /**
     * Is the variable a stream section
     *
     * @return {@code true} if the variable is a stream section
     */
    public boolean isStreamSection()
    {
        return streamSection;
    }

    /**
     * Set if the variable is a stream section
     *
     * @param mode New stream section mode
     */
    public void setStreamSection(boolean mode)
    {
        streamSection = mode;
    }

    /**
     * Returns variable debug information as text
     *
     * @return variable debug information as text
     */
    public String getDebug()
    {
        // Uses Object.toString, since toString here returns only the short name.
        return super.toString();
    }

    /**
     * Get hex mode
     *
     * @return The hex mode of the numeric values, using {@link NumUtil} constants
     */
    public int getHexMode()
    {
        return hex;
    }

    /**
     * Set hex mode
     *
     * @param hex The desired hex mode of the numeric values, using {@link NumUtil} constants
     */
    public void setHexMode(int hex)
    {
        this.hex = hex;
    }

    /**
     * Is the variable hidden from GUI user interfaces
     *
     * @return {@code true} if the variable is hidden from GUI user interfaces
     */
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * Set if the variable is hidden from GUI user interfaces
     *
     * @param hidden If {@code true}, the variable is hidden from GUI user interfaces
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Returns if this is a soft value
     *
     * @return {@code true} if this is a soft value
     */
    public boolean isSoftValue()
    {
        // Also true when the formatted value begins with '~'; formatting removes only trailing
        // modifiers.
        return soft || getFormattedValueString().startsWith("~");
    }

    /**
     * Set if this is a soft value
     *
     * @param soft If {@code true}, this is a soft value
     */
    public void setSoftValue(boolean soft)
    {
        this.soft = soft;
    }

    public String toString()
    {
        return getShortName();
    }

    public static String removeTransitMarker(String element)
    {
        // Only one leading '~' is removed.
        return element.startsWith("~") ? element.substring(1) : element;
    }

    /**
     * Removes any modifiers from the value
     *
     * @param value The value to be cleaned
     * @return The cleaned value
     */
    private static String removeModifiers(String value)
    {
        // All '#' are removed, then at most one trailing '!', '~' or '_'. "12#~" becomes "12" and
        // "a!~" becomes "a!"; '?' is not removed here.
        if(value.length() > 0)
        {
            if(value.contains("#")) value = value.replace("#", "");
            char c = value.charAt(value.length() - 1);
            if (c == '!' || c == '~' || c == '_')
                value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Removes any modifiers from the value and formats some characters
     *
     * @param value The value to be cleaned
     * @return The cleaned value
     */
    public static String removeModifiersAndFormatCharacters(String value)
    {
        if(value.length() > 0)
        {
            if(value.contains("#")) value = value.replace("#", "");
            // "+-" is rewritten to "±" before the trailing character is checked.
            if(value.contains("+-")) value = value.replace("+-", "±");
            char c = value.charAt(value.length() - 1);
            if (c == '!' || c == '~' || c == '_')
                value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Returns if the value contains modifiers
     *
     * @param value The value to be checked
     * @return {@code true} if the value contains modifiers
     */
    public static boolean hasModifiers(String value)
    {
        // A one-character string never counts as modified, so "#" or "!" alone returns false. A
        // trailing '?' is not recognised here.
        if(value.length() > 1)
        {
            if(value.contains("#")) return true;
            char c = value.charAt(value.length() - 1);
            return (c == '!' || c == '~' || c == '_');
        }
        return false;
    }

    /**
     * Returns if the value is marked as a beep
     *
     * @param value The value to be checked
     * @return {@code true} if the value contains a beep modifier
     */
    public static boolean isBeep(String value)
    {
        // Same length rule: a lone "#" is not a beep.
        return value.length() > 1 && value.contains("#");
    }

    /**
     * Check if two enumerated list values are equal with or without modifiers
     *
     * @param value1 the local candidate list value
     * @param value2 the remote candidate list value
     * @return {@code true} if the values match
     */
    public static boolean equalsEnumValue(String value1, String value2)
    {
        // "On!" and "On" match; the plain equality check comes first, so identical strings are not
        // stripped.
        return value1.equals(value2) || removeModifiers(value1).equals(removeModifiers(value2));
    }

    /**
     * Converts misc characters in input array
     *
     * @param values the input array
     * @return the formatted array
     */
    private static String[] formatListValues(String[] values)
    {
        // A null array returns null; the elements must not be null.
        if(values == null) return null;
        String[] data = new String[values.length];
        for(int i = 0; i < values.length; ++ i)
        {
            data[i] = formatListValue(values[i]);
        }
        return data;
    }

    /**
     * Converts misc characters in input string
     *
     * @param value the value to be processed
     * @return the formatted string
     */
    private static String formatListValue(String value)
    {
        // Only values that hasModifiers accepts get a suffix, so a trailing '?' becomes "
        // (Prompt)" only when the value also contains '#'. "Low~" gives "Low (Warning)", "Ask?#"
        // gives "Ask (Prompt)", and "Ask?" stays as it is.
        if(value.contains("+-")) value = value.replace("+-", "±");
        if(hasModifiers(value))
        {
            value = value.replace("#", "");
            // A value made only of '#' characters, such as "##", is empty here and is returned
            // empty.
            if(value.isEmpty()) return value;
            char c = value.charAt(value.length() - 1);
            String v = value.substring(0, value.length() - 1);
            if (c == '~') return v + " (Warning)";
            else if (c == '!') return v + " (Error)";
            else if (c == '?') return v + " (Prompt)";
            else if (c == '_') return v;
            // Any other trailing character leaves the value unchanged apart from the removed '#'.
            return value;
        }
        return value;
    }

    /**
     * Removes formatting in input string
     *
     * @param value the value to be processed
     * @return the formatted string
     */
    public static String removeformatFromListValue(String value)
    {
        if(value.contains("±")) value = value.replace("±", "+-");
        if(value.endsWith(" (Warning)") || value.endsWith(" (Error)") || 
           value.endsWith(" (Prompt)"))
        {
            // Cuts at the last space, so "High (Error)" gives "High"; the original modifier
            // character is not restored.
            return value.substring(0, value.lastIndexOf(' '));
        }
        return value;
    }

    /**
     * Tests if the given value parameter can is a infinite number
     *
     * @param val Value to be checked
     * @return {@code true} if the given parameter is Double or String that can be interpreted as NaN or Infinity
     */
    private boolean isValueInfinity(Object val)
    {
        // Only Double and String values are checked; a Float or any other type is never treated as
        // infinite.
        if(val != null)
        {
            if (val instanceof Double)
            {
                Double v  = (Double)val;
                return v.isInfinite() || v.isNaN();
            }
            else if (val instanceof String)
            {
                return val.equals("NaN") || val.equals("---");
            }
        }

        return false;
    }
}
