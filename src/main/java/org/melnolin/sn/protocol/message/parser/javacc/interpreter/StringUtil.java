/*
 * Helpers for fixed-length "%c<n>" string arguments. They recognise the type, read n from it,
 * decode up to n bytes until the first zero byte, and encode text into an array of n bytes padded
 * with zeros. All use US-ASCII, with the default charset as fallback.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;

public class StringUtil {
	public static boolean isStringArgument(String arg){
		if(arg.startsWith("%c")) // %c<string length (fixed)> - does not end with 0!!!
			return true;
		return false;
	}
	
	/**
	 * "%c16" gives 16. Plain "%c" or a non-numeric suffix gives 0.
	 */
	public static int getStringArgumentLength(String type){
		if(type.startsWith("%c") && type.length() > 2){
			try{
				int len = Integer.parseInt(type.substring(2));
				return len;
			}catch(NumberFormatException e){
			}
		}
		return 0;
	}
	
	/**
	 * Reads at most len bytes from index inx; for example, bytes 'a','b',0,'c' with len 4 give
	 * "ab". Indices past the array end throw unless a zero byte comes first.
	 */
	public static String fetchStringArgument(byte[] arguments,int inx,int len, String type, EndianMode endian){
		int slen = len;
		for(int i=0; i < len; i++) {
			if(arguments[i + inx] == 0){
				slen = i;
				break;
			}
		}
		
		byte[] data = new byte[slen];
		System.arraycopy(arguments, inx, data, 0, slen);
		try {
			return new String(data, "US-ASCII"); // if not specified default charset (native) is used
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}
	
	/**
	 * Text longer than the type's length is rejected. Shorter text is left-aligned and the rest of
	 * the array stays zero.
	 */
	public static byte[] encodeStringArgument(String text, String type) throws DataFormatException{
		int len = getStringArgumentLength(type);
		if(text.length() > len)
			throw new DataFormatException("Unable to calculate argument value, data length exceeded: " + text.length());
		
		byte[] stringBytes;
		byte[] data = new byte[len];
		
		try {
			stringBytes = text.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			stringBytes = text.getBytes();
		}
		
		System.arraycopy(stringBytes, 0, data, 0, stringBytes.length);
		return data;
	}
}
