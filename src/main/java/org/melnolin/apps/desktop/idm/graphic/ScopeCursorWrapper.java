package org.melnolin.apps.desktop.idm.graphic;

import java.awt.Color;

import org.melnolin.apps.desktop.idm.scope.Sample;
import org.melnolin.utilities.NumUtil;

/**
 * A cursor row. Custom cursors keep their own value; the others read the latest sample of their
 * value parameter.
 */
public class ScopeCursorWrapper
{

	public ScopeCursorWrapper(String name, ScopeParameterWrapper referenceWrapper, ScopeParameterWrapper valueWrapper, boolean custom){
		this.name = name;
		this.is_custom = custom;
		// The reference must be set before the value wrapper, so a null value wrapper can fall
		// back to the reference's y-mid.
		setReferenceWrapper(referenceWrapper);
		setValueWrapper(valueWrapper);
	}

	/**
	 * Sets the reference wrapper object for this cursor
	 * @param wrapper
	 */
	public void setReferenceWrapper(ScopeParameterWrapper wrapper){
		// Setting null only clears the field, keeping the previous offset, color and value.
		this.referenceWrapper = wrapper;
		if(wrapper != null){
			setOffset(wrapper.getYMid(), false);
			setColor(wrapper.getColor());
			if(is_custom)
				setValue(wrapper.getYMid());
			is_updated = true;
		}
	}


	public void setValueWrapper(ScopeParameterWrapper wrapper){
		this.valueWrapper = wrapper;
		if(wrapper != null)
			setValue(wrapper.getSampler().getLatestValue());
		else if(referenceWrapper != null)
			setValue(referenceWrapper.getYMid());
		is_updated = true;
	}

	public ScopeParameterWrapper getReferenceWrapper(){
		return referenceWrapper;
	}

	public ScopeParameterWrapper getValueWrapper(){
		return valueWrapper;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		is_updated = true;
	}

	public String getFormattedValue(boolean wrapped, boolean multiplier){
		double multi = multiplier ? getMultiplier() : 1;
		if(is_custom || valueWrapper == null){
			Number n = value;
			if(wrapped && referenceWrapper != null && referenceWrapper.isWrapped())
				n = n.doubleValue() % referenceWrapper.getWrapRange(true);
			return Double.toString(n.doubleValue()*multi);
		}
		else {
			Sample s = valueWrapper.getSampler().getLatestSample();
			if(s != null){
				Number n = s.y;
				if(wrapped && referenceWrapper != null && referenceWrapper.isWrapped())
					n = n.doubleValue() % referenceWrapper.getWrapRange(true);
				// Precision comes from a_y when it is non-zero, otherwise from p_y.
				return NumUtil.getFormattedValue(n.doubleValue()*multi, s.a_y != 0 ? s.a_y : s.p_y, 0);
			}
			else // return latest value
				return value.toString();
		}
	}

	public Number getValue(boolean wrapped, boolean multiplier){
		double multi = multiplier ? getMultiplier() : 1;
		// Reading the value clears the updated flag; every setter sets it again.
		is_updated = false;
		if(is_custom || valueWrapper == null){
			Number n = value;
			if(wrapped && referenceWrapper != null && referenceWrapper.isWrapped())
				n = n.doubleValue() % referenceWrapper.getWrapRange(true);
			return n.doubleValue()*multi;
		}
		else {
			Sample s = valueWrapper.getSampler().getLatestSample();
			if(s != null){
				Number n = s.y;
				if(wrapped && referenceWrapper != null && referenceWrapper.isWrapped())
					n = n.doubleValue() % referenceWrapper.getWrapRange(true);
				return n.doubleValue() * multi;
			}
			else // return latest value
				return value;
		}
	}

	/**
	 * Returns the parameter unit to which the cursor is attached to, whether
	 * it is a custom cursor or not. For custom cursors the wrapper object can
	 * be null.
	 * @return Parameter unit
	 */
	public String getReferenceUnit(){
		if(referenceWrapper != null)
			return referenceWrapper.getUnit();
		else
			return null;
	}

	/**
	 * Returns the value multiplier of the attached reference parameter,
	 * or 1 if no reference parameter is attached
	 * @return Multiplier value
	 */
	public double getMultiplier(){
		if(referenceWrapper != null)
			return referenceWrapper.getMultiplier();
		else
			return 1;
	}

	/**
	 * Returns if the cursor value is writable
	 * @return True or False
	 */
	public boolean isWriteable(){
		// Custom cursors are always writable; the others only when the reference is writable.
		if(!is_custom){
			if(referenceWrapper != null && referenceWrapper.isWriteable())
				return true;
			else
				return false;
		}
		return true;
	}

	public void setValue(Number value) {
		this.value = value;
		is_updated = true;
	}

	/**
	 * Returns cursor reference parameter name, null if no parameter is selected
	 * @return Parameter name
	 */
	public String getReferenceName(){
		if(referenceWrapper != null)
			return referenceWrapper.getName();
		return null;
	}


	/**
	 * Returns cursor value parameter name, null if no parameter is selected
	 * @return Parameter name
	 */
	public String getValueName(){
		if(valueWrapper != null)
			return valueWrapper.getName();
		return null;
	}


	public Color getColor() {
		return color;
	}

	public void setColor(final Color color) {
		if(color != null){
			this.color = color;
			is_updated = true;
		}
	}

	public boolean isUpdated(){
		return is_updated;
	}

	public boolean isCustom(){
		return is_custom;
	}

	/**
	 * Returns the offset of the reference parameter, or the stored offset
	 * if no reference parameter is attached
	 * @param multiplier If the value multiplier should be applied
	 */
	public double getOffset(boolean multiplier){
		double multi = multiplier ? getMultiplier() : 1;
		// While a reference is attached, its y-mid wins over any offset stored by setOffset.
		if(referenceWrapper != null)
			return referenceWrapper.getYMid()*multi;
		else return offset*multi;
	}


	public void setOffset(double ymid, boolean custom){
		this.custom_offset = custom;
		offset = ymid;
		is_updated = true;
	}



	public void adjustValue(boolean increase){
		Number val;
		// The value is first rounded with NumUtil.roundNum against the step, then moved by one
		// step.
		if(increase) val = NumUtil.roundNum(value.doubleValue(), getDiv(false)) + getDiv(false);
		else val = NumUtil.roundNum(value.doubleValue(), getDiv(false)) - getDiv(false);
		setValue(val);
	}


	public double getDiv(boolean multiplier){
		double multi = multiplier ? getMultiplier() : 1;
		// Once a step has been set by hand it stays in use over the reference's y-div, even after
		// the reference changes.
		if(custom_div || referenceWrapper == null)
			return div*multi;
		else return referenceWrapper.getYDiv()*multi;
	}


	public void setDiv(double div){
		this.div = Math.abs(div);
		custom_div = true;
		is_updated = true;
	}


	/**
	 * Moves the cursor's y-axis interval to the next step
	 * from the given value intervals and stores it as a custom interval
	 * @param increase
	 */
	public void adjustDiv(boolean increase){
		// Y_INTERVALS runs from large to small. A decrease takes the first entry below the current
		// step, and an increase scans from the small end for the first entry above it. For
		// example, 5 goes to 6 or to 4.
		double[] intervals = getIntervals();
		double temp_div = getDiv(false);
		for(int i=0; i<intervals.length; i++){
			// i > 0 keeps the smallest entry from ever being chosen on an increase. At either end
			// of the table the step stays unchanged.
			if(increase && i > 0 && temp_div < intervals[intervals.length-i-1]){
				temp_div = intervals[intervals.length-i-1];
				break;
			}
			else if(!increase && temp_div > intervals[i]){
				temp_div = intervals[i];
				break;
			}
		}
		div = temp_div;
		custom_div = true;
		is_updated = true;
	}



	public double[] getIntervals(){
		return Y_INTERVALS;
	}

	/** Name of cursor, can be edited by user */
	private String name;
	/** Wrapper for cursor representing parameter */
	private ScopeParameterWrapper referenceWrapper = null;
	/** Wrapper for latest value of parameter (if custom is false) */
	private ScopeParameterWrapper valueWrapper = null;
	/** Whether the cursor state changed since the last value read */
	private boolean is_updated = true;
	private boolean is_custom = false, custom_offset = false, custom_div = false;
	/** Latest stored value */
	private Number value = 0;

	private Color color = Color.WHITE;
	private double offset = 0;
	private double div = 1;


	/**
	 * An array of all possible y_intervals available for the parameters.
	 * The lower the factor, the finer the resolution
	 */
	static final double[] Y_INTERVALS = new double[]{

		2000000000, 1000000000, 800000000, 600000000, 500000000, 400000000, 200000000, 100000000,
		80000000, 60000000, 50000000, 40000000, 20000000, 10000000, 8000000, 6000000,
		5000000, 4000000, 2000000, 1000000, 800000, 600000, 500000, 400000, 200000, 100000, 80000, 60000, 50000, 40000,
		20000, 10000, 8000, 6000, 5000, 4000, 2000, 1000, 800, 600, 500, 400, 200, 100,
		80, 60, 50, 40,	20, 10, 8, 6, 5, 4, 2, 1, 0.8f, 0.6f, 0.5f, 0.4f, 0.2f, 0.1f,
		0.08f, 0.06f, 0.05f, 0.04f, 0.02f, 0.01f, 0.008f, 0.006f, 0.005f, 0.004f, 0.002f, 0.001f,
		0.0008f, 0.0006f, 0.0005f, 0.0004f, 0.0002f, 0.0001f, 0.00008f, 0.00006f, 0.00005f, 0.00004f, 0.00002f, 0.00001f
	};
}
