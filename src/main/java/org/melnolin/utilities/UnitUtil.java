/*
 * Converts Celsius temperatures to Fahrenheit for display when both conversion and Fahrenheit
 * display are on. processValue, processUnit and processVariable each gate on
 * isTemperatureModifier. Only then do they convert the value with F = C × 1.8 + 32 and the unit to
 * "°F"; other units pass through. Both switches are static, so one setting applies to every
 * caller. Conversion starts on and Fahrenheit display starts off.
 */
package org.melnolin.utilities;

import java.io.Serializable;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Variable;

/**
 * Unit conversion utilities
 *
 */
public class UnitUtil {
	
	public static final String FAHRENHEIT_DISPLAY_KEY = "display_temperature_fahrenheit";
	public static final String CONVERT_UNIT_KEY = "convertUnit";
	
	private static final String CELSIUS_PLAIN = "oC";
	private static final String CELSIUS_FORMATTED = "\u00B0C";
	private static final String FAHRENHEIT_PLAIN = "oF";
	private static final String FAHRENHEIT_FORMATTED = "\u00B0F";
	
	private static boolean enableConversion = true;
	
	private static boolean fahrenheit = false;
	
	
	
	public static void setEnableConversion(boolean mode){
		enableConversion = mode;
	}
	
	public static boolean isConversionEnabled(){
		return enableConversion;
	}
	
	public static void setFahrenheitDisplay(boolean mode){
		fahrenheit = mode;
	}
	
	public static boolean isFahrenheitDisplay(){
		return fahrenheit;
	}
	
	public static Serializable processValue(Serializable value, String unit) throws SNException{
		if( enableConversion && isTemperatureModifier(unit) ){		
			return convertTemperatureValue(value, unit);
		}
		return value;
	}
	
	public static String processUnit(Serializable value, String unit){		
		if( enableConversion && isTemperatureModifier(unit) ){
			return convertTemperatureUnit(unit);			
		}
		return unit;
	} 
	
	public static Variable processVariable( Variable var ) {		
		String unit = var.getUnit();
		Serializable value = var.getValue();		
		// The value is converted before the unit. If the value is not numeric, the exception
		// leaves the variable unchanged, unit included. The same object is changed and returned.
		if( enableConversion && isTemperatureModifier(unit)){
			try {
				var.setValue( convertTemperatureValue(value, unit), var.getTimestamp() );
			} catch (SNException e ){
				return var;
			}
			var.setUnit(convertTemperatureUnit(unit));
		}
		return var;	
	}
	 
	public static String formatUnit(String unit){
		// Only the plain "oC" spelling is rewritten; "oF" and other units come back as given.
		if( unit!= null && unit.equals(CELSIUS_PLAIN) ) {
			return CELSIUS_FORMATTED;
		}
		return unit;		
	}
	
	private static boolean isTemperatureModifier(String unit){	
		// Both the plain and the formatted Celsius spellings qualify.
		if( unit == null || !fahrenheit || (!unit.equals(CELSIUS_FORMATTED) && !unit.equals(CELSIUS_PLAIN))  ){
			return false;
		}
		return true;
	}
	
	private static String convertTemperatureUnit(String unit){
		if( unit == null || !fahrenheit || (!unit.equals(CELSIUS_FORMATTED) && !unit.equals(CELSIUS_PLAIN))  ){
			return unit;
		}
		return FAHRENHEIT_FORMATTED;
	}
	
	private static Serializable convertTemperatureValue(Serializable value, String unit ) throws SNException{
		if( unit == null )
			return value;
		double val=getNumeric(value);		
		if( fahrenheit && (unit.equals(CELSIUS_FORMATTED) || unit.equals(CELSIUS_PLAIN)) ){
			// Returns a Double whatever the input type: Integer 25 gives 25 × 1.8 + 32 = 77.0.
			return val*1.8 + 32;
		}		
		return value;
	}
	
	private static double getNumeric(Serializable value) throws SNException{	
		if( value instanceof Number ){
			return ((Number)value).doubleValue();
		} 
		throw new SNException("Invalid fpormat, not a number: " + value.getClass() );		
	}

}
