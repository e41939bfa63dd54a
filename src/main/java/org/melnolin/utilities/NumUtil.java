/*
 * Parses and formats numbers for display: hexadecimal IDs, timestamps in seconds or milliseconds,
 * and values rounded to the number of decimals a precision implies. Most formatting runs
 * getFormattedValue → getScienceFormattedValue, which rounds with getDecimals and Round, then
 * picks integer, fixed or scientific text in formatNumberScience. The cached DecimalFormats and
 * hex patterns are shared static state. initFormats builds them on first use and rebuilds them
 * whenever LocaleUtil.isUsingLocalSettings() changes. The preciseDecimals switch changes how
 * getDecimals maps a precision to decimals, and so affects every rounding call.
 */
package org.melnolin.utilities;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class NumUtil {

	public static void setPreciseDecimals(boolean mode){
		preciseDecimals = mode;
	}
	
	public static boolean isNumeric(String cadena){		
		// Hex digits count as digits, so "FF" and "-3.5" both pass. A leading "0x" is dropped, and
		// "0x" alone then fails as empty. After the first character only hex digits or '.' may
		// follow, so an inner minus fails.
		if( cadena.startsWith("0x") )
			cadena = cadena.substring(2);

		if( cadena.length() == 0 || ( cadena.charAt(0) != '-' && Character.digit(cadena.charAt(0),16) == -1 ) )
			return false;
		if( cadena.length() == 1 && cadena.charAt(0) == '-')
			return false;

		for (int i=1 ; i<cadena.length() ; i++) {
			if ( Character.digit(cadena.charAt(i),16) == -1 && cadena.charAt(i) != '.' )
				return false;
		}
		return true;
	}
	
	public static short parseShortID(String input){
		if( input.length() > 4)
			throw new NumberFormatException("Invalid input size: " + input.length() + " : " + input);	
		// The value is narrowed to 16 bits: "FFFF" parses to 65535 and is returned as -1, which
		// formatUSBID prints back as "FFFF".
		Integer i=Integer.parseInt(input, 16);
		return i.shortValue();
	}
	
	public static String formatUSBID(short vid, short pid){
		return String.format("%04X:%04X",vid, pid);
	}

	public static String formatUSBID(short id){
		return String.format("%04X",id);
	}	
	
	public static long parseTimestamp(String input, String param) throws IllegalArgumentException {	
		// Input is in seconds unless it ends in "ms". A decimal comma is accepted, so "1,5" gives
		// 1500 and "250ms" gives 250. The cast truncates, so "0.0005" gives 0.
		int multiplier = 1000;
		if( input.contains(","))
			input = input.replace(',','.');
		try{
			if( input.endsWith("ms")){
				multiplier = 1;
				input = input.substring(0,input.length() - 2); 
			}
			return (long)( Double.parseDouble(input) * multiplier );
		} catch( NumberFormatException e){	
			throw new IllegalArgumentException("Unable to process parameter '" + param + "', '" + input  + "' is not a valid timestamp value.");
		}
	}

	public static double roundNum(double value, double factor){
		// Rounds to the nearest multiple of factor: 7.3 with 0.5 gives round(14.6) = 15, times 0.5
		// = 7.5. Because -0.0 == 0.0 is true, the check below returns positive zero for both.
		double up = Math.round( (value / factor) ) * factor;
		return (up == 0.0) ? 0.0 : up;
	}
	
	/* Maximun precission 5%*/
	public static double getPrecision(double x, boolean minPrecision){	
		// x=10 gives 1/10.5 + 1/9.5 ≈ 0.2005, cut to 0.05 when minPrecision is set. x=100 gives
		// about 0.02, under the cap.
		Double prec = Math.abs( ( 1 / (x + 0.5) )  + ( 1 / (x-0.5) ));
		if( minPrecision )
			prec = prec > 0.05 ? 0.05 : prec.doubleValue();
		return prec;
	}
	
	public static Double getRoundedDecimal( Double x, Double precision){		
		return Round(x,getDecimals(precision));		
	}

	public static Long getRoundedLong(Long x, Double precision){		
		// Above 1, getDecimals yields 0, so the value is only rounded to a whole number through a
		// double.
		if( precision <= 1 )
			return x;
		double res = Round(x,getDecimals(precision));
		return (long)res;			
	}
	
	public static Integer getRoundedInteger(Integer x, Double precision){				
		if( precision <= 1 )
			return x;
		double res = Round(x,getDecimals(precision));
		return (int)res;			
	}
	
	public static Serializable getRoundedValue(Serializable x, Double precision){
		if( x == null)
			return null;
		
		if( x instanceof Double){
			return getRoundedDecimal((Double)x, precision);
		} else if( x instanceof Long) {
			return getRoundedLong( (Long)x, precision);
		} else if( x instanceof Integer) {
			return getRoundedInteger( (Integer)x, precision);
		}
		return x;
	}
	
	public static String getFormattedValue(Object x, Double precision, int hex){
		return getScienceFormattedValue(x,precision, hex);
	}
	
	public static String getScienceFormattedValue(Object x, Double precision, int hex){		
		if( !initialized || useLocale != LocaleUtil.isUsingLocalSettings() )
			initFormats();
		
		if( x == null)
			return null;
		
		// hex is a byte width: with hex=2, "1a" becomes "0x001A". Text that is not hex is ignored
		// here, and the String is then returned as is below.
		if( hex > 0 && x instanceof String){
			try{
				long val = Long.parseUnsignedLong(x.toString(),16);
				return String.format(getHexFormat(hex), val);
			} catch( Exception | Error e){				
			}
		}			
		int dec = getDecimals(precision);
		double res;
		if( x instanceof Double ){
			if( Double.isNaN(((Double)x).doubleValue()))
				return "---";
			res = (double)Round((Double)x, dec);			
		} else if( x instanceof Long ){
			res = (double)Round((Long) x, dec);
		} else if( x instanceof Integer ){
			res = (double)Round((Integer) x, dec);
		} else {
			return x.toString();
		}
					
		// A precision of 1 or more prints the rounded value truncated to a whole number.
		if( precision >= 1 )
			return Long.valueOf((long)res).toString();
		return formatNumberScience(res, dec, true);				
	}
	
	public synchronized static String getFormattedPrecision(Double precision){
		if(precision == null ) return "";
		if( Double.isNaN(precision.doubleValue()))
			return "NaN";
		if( precision.doubleValue() - precision.longValue() == 0 )
			return (new Long(precision.longValue())).toString();
		if( !initialized )
			initFormats();
		long p_int = precision.longValue();
		double fraction = precision - p_int;
		if( precision > 1 )
			return df_prec1.format(precision);
		int inx = 0;
		// Counts tenfold steps until the fraction reaches 10. 0.05 takes three and prints "0.05".
		// 0.0000001 takes eight and switches to "1E-7".
		while( fraction < 10 ){
			fraction *= 10;			
			inx++;
		}					
		if( inx > 6)
			return df_prec2.format(precision);
		return formatNumber(precision,inx,false);
	}
		
	public synchronized static String formatNumber(double number, int decimals, boolean zeros){
		if( !initialized || useLocale != LocaleUtil.isUsingLocalSettings() )
			initFormats();			
		// Clamped to the 20 cached patterns. With zeros, 2.5 at 3 decimals gives "2.500"; without,
		// it gives "2.5".
		if(decimals >= MAX_DECIMAL)
			decimals = MAX_DECIMAL - 1;		
		if( zeros )
			return df_zeros[decimals].format(number);
		return df_hashes[decimals].format(number);
	}
	
	
	public synchronized static String formatNumberScience(Double number, int decimals, boolean zeros){
		// Does not build the formats itself, so initFormats must have run first, as
		// getScienceFormattedValue ensures.
		if(decimals >= MAX_DECIMAL)
			decimals = MAX_DECIMAL - 1;
		long p_int = number.longValue();
		double fraction = Math.abs(number.doubleValue() - p_int);
		// Large magnitudes use engineering notation with exponents in steps of three, e.g. 250000
		// gives "250E3".
		if( Math.abs(number.doubleValue()) >= 100000 ){
			return df_sci.format(number);
		}
		int inx = 0;		
		while( fraction != 0 && !Double.isNaN(fraction) && !Double.isInfinite(fraction) && fraction < 10){
			fraction *= 10;			
			inx++;
		}					
		// inx counts tenfold steps to reach 10, so 0.000012 gives 6 and prints "12E-6". A result
		// ending in E0, such as "1.00001E0", falls back to fixed notation.
		if( inx > 4){
			// Digits after comma to high, use scientific
			String sci = df_sci.format(number);
			if( !sci.endsWith("E0"))
				return sci;
		}
		if( zeros )
			return df_zeros[decimals].format(number);
		return df_hashes[decimals].format(number);
	}
	// Returns round value
	public static double Round(double val, int pl)
	{
		// Round(3.14159, 2): 314.159 rounds half up to 314, giving 3.14.
		double p = Math.pow(10,pl); 
		val = val * p;
		double tmp = Math.round(val);	
		return tmp/p;
	}

	public static int getDecimals(double precision){
		if(precision == 0 || Double.isInfinite(precision) || Double.isNaN(precision) )
			return 0;
		// The precise formula leans toward more decimals: 0.05 gives round(-1.301 - 0.4999) = -2,
		// so 2 decimals, while the plain one gives 1. Both give 2 for 0.01.
		if( preciseDecimals )
			return precision < 1 ? (int)(-1 * Math.round( ( Math.log10(precision) -0.4999) ) ) : 0;
		else
			return precision < 1 ? (int)(-1 * Math.round( ( Math.log10(precision) ) ) ) : 0;	
	}
	
	public static boolean isSameDay(long timestamp1, long timestamp2){
		   // Checks timestamp2 against the half-open range from midnight of timestamp1's day to
		   // the next midnight in the default time zone. Adding a calendar day keeps days with a
		   // daylight-saving shift right.
		   Calendar calendar = Calendar.getInstance();
		   calendar.setTimeInMillis(timestamp2);
		   Date getDate = calendar.getTime();
		   calendar.setTimeInMillis(timestamp1);;
		   calendar.set( Calendar.HOUR_OF_DAY, 0); //^ clear
		   calendar.set( Calendar.MINUTE, 0); //^ date
		   calendar.set( Calendar.SECOND, 0); // hour
		   calendar.set( Calendar.MILLISECOND, 0);
		   Date startDate = calendar.getTime();		   		   
		   calendar.add( Calendar.DAY_OF_MONTH, 1);
		   Date endDate = calendar.getTime();
		   return getDate.compareTo(startDate) >= 0 && getDate.compareTo(endDate) < 0;
	}
	
	private static String getHexFormat(int hex){
		// Byte widths 1, 2, 4 and 8 map to 2, 4, 8 and 16 digits. They are registered by
		// initFormats, and any other width uses the unpadded default.
		if( hexFormats.containsKey(hex))
			return hexFormats.get(hex);
		return DEFAULT_HEX_FORMAT;
	}
	private NumUtil() {
	}

	private static final int MAX_DECIMAL = 20;
	private static DecimalFormat[] df_zeros = new DecimalFormat[MAX_DECIMAL];
	private static DecimalFormat[] df_hashes = new DecimalFormat[MAX_DECIMAL];
	private static DecimalFormat df_prec1;	
	private static DecimalFormat df_prec2;	
	private static DecimalFormat df_sci;	
	private static boolean preciseDecimals = true;
	private static HashMap<Integer, String> hexFormats = new HashMap<>();
	
	private static final String DEFAULT_HEX_FORMAT="0x%X";
	
	private synchronized static void initFormats(){
		if( initialized && useLocale == LocaleUtil.isUsingLocalSettings() )	
			return;
		useLocale = LocaleUtil.isUsingLocalSettings();
		locale = useLocale ? LocaleUtil.getLocalSystemLocale() : Locale.US;
		df_prec1 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
		df_prec1.applyPattern("#0.##");
		df_prec2 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
		df_prec2.applyPattern("0.#E0");
		df_sci = (DecimalFormat)NumberFormat.getNumberInstance(locale);
		df_sci.applyPattern("##0.#####E0");
		StringBuilder sbzero = new StringBuilder(22);
		sbzero.append("#0");
		StringBuilder sbhash = new StringBuilder(22);
		sbhash.append("#0");		
		// Index i gets i decimals: "#0", then "#0.0" and "#0.#", then "#0.00" and "#0.##", and so
		// on.
		for(int i=0; i<MAX_DECIMAL ; i++ ){
			df_zeros[i] = (DecimalFormat)NumberFormat.getNumberInstance(locale);
			df_hashes[i] =(DecimalFormat)NumberFormat.getNumberInstance(locale);			
			if( i == 0) {
				df_hashes[i].applyPattern(sbhash.toString());
				df_zeros[i].applyPattern(sbzero.toString());
				sbzero.append(".");
				sbhash.append(".");
			} else {
				sbzero.append('0');
				sbhash.append('#');
				df_hashes[i].applyPattern(sbhash.toString());
				df_zeros[i].applyPattern(sbzero.toString());
			}
		}		
		hexFormats.put(1, "0x%02X");
		hexFormats.put(2, "0x%04X");
		hexFormats.put(4, "0x%08X");
		hexFormats.put(8, "0x%016X");
		initialized = true;
	}
	
	private static Locale locale;	
	private static boolean initialized = false;
	private static boolean useLocale = true;
}
