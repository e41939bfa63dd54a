package org.melnolin.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class LocaleUtil contains helpful code to use the localized setting rather than the default locale.
 */
public class LocaleUtil {

	/**
	 * Name of the setting key; it is not read in this class.
	 */
	public static final String LOCALE_ENABLED = "local_settings_formatting_enabled";
	private static final Logger logger = LogManager.getLogger( LocaleUtil.class );
	/**
	 * Only stored and returned here; it defaults to true.
	 */
	private static boolean useLocale = true;

	/**
	 * Prints the locale.
	 */
	@SuppressWarnings("unused")
	public static void printLocale(){
		Locale currentLocale = Locale.getDefault();
		logger.debug("Locale settings - Language <{}> Country <{}> Language settings <{} {}> System settings <{} {}>",
				currentLocale.getDisplayLanguage(), currentLocale.getDisplayCountry(),
				currentLocale.getLanguage(), currentLocale.getCountry(),
				System.getProperty("user.language"), System.getProperty("user.country") );
	}

	/**
	 * Gets the language.
	 *
	 * @return the language
	 */
	public static String getLanguage(){
		Locale currentLocale = Locale.getDefault();
		return currentLocale.getLanguage();
	}

	/**
	 * This code will return the current local system formatting Locale.
	 * On Java 1.7 the FORMAT category default Locale is looked up by reflection;
	 * if that fails, Locale.US is returned.
	 *
	 * @return the local system formatting Locale.
	 */
	@SuppressWarnings("unused")
	public static Locale getLocalSystemLocale(){
		Locale locale = Locale.US; // set default locale to US

		// Only Java 1.7 looks up the FORMAT category locale by reflection. Other versions use the
		// plain default locale. On a reflection failure the stack trace is printed and Locale.US
		// is returned.
		if (System.getProperty("java.version").startsWith("1.7.")) {
			try
			{
				Class localeClass = Class.forName("java.util.Locale");
				Class categoryClass = Class.forName("java.util.Locale$Category");

				//get the catagory used for formatting messages
				Object format = null;
				Object[] catagories = categoryClass.getEnumConstants();
				for(Object constant : catagories) {
					// The category is matched by name; if none is found, format stays null.
					if(constant.toString().equals("FORMAT")) {
						format = constant;
					}
				}
				//Invoke the static getDefault() method that takes a parameter specifying the catagory
				Method method = localeClass.getMethod("getDefault", new Class[]{categoryClass});
				// getDefault is static, so the receiver argument is ignored.
				locale = (Locale)method.invoke(Locale.getDefault(), new Object[]{format});
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{

				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		} else {
			locale = Locale.getDefault();
		}
		return locale;
	}

	/**
	 * Gets a value indicating whether the local settings should be used.
	 *
	 * @return true, if using local settings should be used
	 */
	public static boolean isUsingLocalSettings() {return useLocale;}

	/**
	 * Sets the, whether local settings should be used.
	 *
	 * @param mode true - use local settings | false - not use local locale settings
	 */
	public static void setUseLocalSettings (boolean mode) {
		useLocale = mode;
	}

	/**
	 * Parses the input as decimal with commas are replaced by points.
	 *
	 * @param input the input value as string
	 * @return the input parsed using the points for decimal values
	 */
	public static double parseDoubleWithLocale(String input){
		// A comma always becomes a point, so "3,5" gives 3.5. Input must carry no thousands
		// separator: "1,234.5" becomes "1.234.5" and throws NumberFormatException.
		input = input.replace(',', '.');
		return (double) Double.parseDouble(input);
	}
	
	/**
	 * Parses the input as decimal with commas are replaced by points.
	 *
	 * @param input the input value as string
	 * @return the input parsed using the points for decimal values
	 */
	public static BigDecimal parseBigDecimalWithLocale(String input){
		input = input.replace(',', '.');
		return new BigDecimal(input);
	}
	
	public static double parseDoubleWithLocaleAndRadix(String input) 
	{
		input = input.replace(',', '.');
		// Only a lowercase "0x" prefix selects hex, parsed as a long and widened, so "0x1F" gives
		// 31.0.
		return input.startsWith("0x") ? Long.parseLong(input.substring(2), 16) : Double.parseDouble(input);
	}
	
	public static BigDecimal parseBigDecimalWithLocaleAndRadix(String input)
	{
		input = input.replace(',', '.');
		// Hex goes through BigInteger, so values of any size are kept exactly; "0xFF" gives 255.
		return input.startsWith("0x") ? new BigDecimal(new BigInteger(input.substring(2), 16)) : new BigDecimal(input);
	}

	public static boolean isDecimal(String input) {
		// Only looks for a separator, so "1,000" counts as decimal.
		return input.contains(",") || input.contains(".");
	}
}
