/*
 * Holds one value of an arithmetic expression together with its sensitivity, accuracy and hex
 * display mode, and provides static helpers that fold a sequence of operands into a running sum. A
 * caller walks the operands by index: opCalc maps the operator character before position inx to an
 * Operators value. numCalc or bitCalc then either loads the first operand (inx 0) or applies that
 * operator, and mutates and returns the sum operand. Sensitivity drives rounding in getValue and
 * formatting in toString, while getRawValue returns the stored value untouched.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;

import org.melnolin.utilities.NumUtil;

/** Operand for simple arithmetic calculations.
 * 
 */
public class Operand implements Serializable {

	private static final long serialVersionUID = 4580904216250608531L;
	private Serializable value;
	private double sensitivity;
	private double accuracy;
	/**
	 * Hex display mode, passed as-is to NumUtil.getFormattedValue; it stays 0 unless setHexMode is
	 * called.
	 */
	private int hex = 0;
	
	/**
	 * Stores sensitivity as given; only setSensitivity takes the absolute value.
	 */
	public Operand(Serializable value, double sensitivity, double accuracy) {
		this.value = value;
		this.sensitivity = sensitivity;
		this.accuracy = accuracy;
	}

	public Operand(Serializable value, double sensitivity) {
		this(value, sensitivity, Double.NaN);
	}
	
	public Operand(Serializable value) {
		this(value, 0.0, Double.NaN);
	}

	public Serializable getValue() {
		// A sensitivity of 0.0 means no rounding. The static helpers read getRawValue instead, so
		// the running sum is never rounded between steps.
		return (sensitivity != 0.0) ? NumUtil.getRoundedValue(value, sensitivity) : value;
	}

	public void setValue(Serializable value) {
		this.value = value;
	}

	public Serializable getRawValue() {
		return value;
	}

	public double getSensitivity() {
		// An infinite or NaN Double reports sensitivity 0.0, although the field keeps its value.
		return isValueInfinity(value) ? 0.0 : sensitivity;
	}

	public void setSensitivity(double sensitivity) {
		this.sensitivity = Math.abs(sensitivity);
	}

	public double getAccuracy() {
		return accuracy;
	}

	/** Set operand accuracy. If new value is smaller than sensitivity, set accuracy to sensitivity. */
	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
		// Zero and NaN are kept as given. Any other accuracy below the sensitivity field is raised
		// to it: sensitivity 0.1 with accuracy 0.05 gives 0.1.
		if(this.accuracy != 0.0 && !Double.isNaN(accuracy) && this.accuracy < sensitivity)
			this.accuracy = sensitivity; 
	}

	public void setHexMode(int mode) {
		hex = mode;
		
	}

	public int getHexMode() {
		return hex;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (value == null)
			return "";
		return NumUtil.getFormattedValue(value, sensitivity, getHexMode());
	}

	protected static Operand numCalc(int inx, Operand sum, Operand value, Operators operator) {
		// Only a Double running sum is handled; any other sum type, or a null argument, comes back
		// unchanged.
		if(sum != null && value != null && sum.getRawValue() instanceof Double) {
			double tempSum = (Double)sum.getRawValue();
			Object val = value.getRawValue();
			if (val instanceof String) {
				try {
					// A String operand is read as hexadecimal, so "1A" gives 26; if parsing fails,
					// the sum is returned unchanged.
					val = Long.parseLong((String)val, 16);
				} catch(Exception ex) {
					return sum;
				}
			}
			// Index 0 loads the first operand instead of combining it, so the operator is not used
			// there.
			if(inx == 0) {
				sum.setValue(((Number)val).doubleValue());
			} else {
				sum.setValue(numCalcHelper(operator, tempSum, ((Number)val).doubleValue()));
			}
		}
		return sum;
	}

	/**
	 * Plain double arithmetic: dividing by zero yields infinity or NaN rather than an exception,
	 * and DEFAULT or any operator without a case leaves lhs as it is.
	 */
	private static double numCalcHelper(Operators operator, double lhs, double rhs) {
		switch(operator) {
		case ADD:
			lhs += rhs;
			break;
		case SUB:
			lhs -= rhs;
			break;
		case MUL:
			lhs *= rhs;
			break;
		case DIV:
			lhs /= rhs;
			break;
		case REM:
			lhs %= rhs;
			break;
		case POW:
			lhs = Math.pow(lhs, rhs);
			break;
		default:
			/*
			 * keep lhs unchanged
			 */
			break;
		}
		return lhs;
	}
	

	protected static Operand bitCalc(int inx, Operand sum, Operand value, Operators operator) {
		if(sum != null && value != null) {
			long tempSum;

			/*
			 * Check lhs type.
			 */
			Object sumVal = sum.getRawValue();
			// The lhs is converted to long, with a Double truncated toward zero. Any type other
			// than Long, Double or Integer ends the calculation with the sum unchanged.
			if (sumVal instanceof Long)
				tempSum = (Long)sumVal;
			else
				if (sumVal instanceof Double)
					tempSum = ((Double)sumVal).longValue();
				else
					if (sumVal instanceof Integer)
						tempSum = ((Integer)sumVal).longValue();
					else
						/*
						 * Return undefined lhs
						 * unchanged.
						 */
						return sum;

			/*
			 * Check rhs
			 */
			Object val = value.getRawValue();
			// A String rhs is parsed as hexadecimal. A Double rhs is passed through Math.round,
			// which returns a long, so it continues in the Long branch: 2.6 becomes 3.
			if (val instanceof String) {
				try {
					val = Long.parseLong((String)val, 16);
				} catch(Exception ex) {
					return sum;
				}
			} else
				if (val instanceof Double)
					val = Math.round(((Double)val).doubleValue());

			/*
			 * Comparison based on rhs type
			 */
			if (val instanceof Integer) {
				if (inx == 0) {
					sum.setValue(((Integer)val).longValue());
					return sum;
				}
				switch(operator) {
				case SLEF: 
					// Shift counts are used as given; Java masks a long shift count to its low six
					// bits.
					tempSum <<= ((Integer)val).intValue();
					break;
				case SRIG:
					tempSum >>= ((Integer)val).intValue();
					break;
				case AND:
					tempSum &= (long)((Integer)val).intValue();
					break;
				case OR:
					tempSum |= (long)((Integer)val).intValue();
					break;
				case XOR:
					tempSum ^= (long)((Integer)val).intValue();
					break;
				default:
					break;
				}
			} else
				if (val instanceof Long) {
					if (inx == 0) {
						sum.setValue((Long)val);
						return sum;
					}
					switch(operator) {
					case SLEF:
						tempSum <<= ((Long)val).longValue();
						break;
					case SRIG:
						tempSum >>= ((Long)val).longValue();
						break;
					case AND:
						tempSum &= (Long)val;
						break;
					case OR:
						tempSum |= (Long)val;
						break;
					case XOR:
						tempSum ^= (Long)val;
						break;
					default:
						break;
					}
				}
			// An rhs of any other type still stores the lhs back as a Long, so an Integer or
			// Double sum changes type.
			sum.setValue(tempSum);
		}
		return sum;
	}

	/**
	 * Operator characters sit between operands, so operand inx uses the character at inx-1: for
	 * "+*", operand 2 gets MUL. Index 0, an index past the string and any character other than + -
	 * * / % < > give DEFAULT.
	 */
	protected static Operators opCalc(int inx, String operators) {
		if(inx < 1)
			return Operators.DEFAULT;
		if(inx <= operators.length()) {
			char c = operators.charAt(inx-1);
			if(c == '+')
				return Operators.ADD;
			else if(c == '-')
				return Operators.SUB;
			else if(c == '*')
				return Operators.MUL;
			else if(c == '/')
				return Operators.DIV;
			else if(c == '%')
				return Operators.REM;
			else if(c == '<')
				return Operators.SLEF;
			else if(c == '>')
				return Operators.SRIG;
		}
		return Operators.DEFAULT;		
	}

	private boolean isValueInfinity(Object val) {
		// NaN is treated like infinity, so getSensitivity reports 0.0 for both.
		if(val != null && val instanceof Double) {
			Double v = (Double)val;
			return (v.isInfinite() || v.isNaN());
		} else
			return false;
	}

	protected enum Operators {
		DEFAULT,
		ADD,
		SUB,
		MUL,
		DIV,
		REM,
		POW,
		SLEF,
		SRIG,
		AND,
		OR,
		XOR
	}
}
