/*
 * Renders a device's messages as HTML from filter properties and a print flag, with an optional id
 * range and link variants.
 */
package org.melnolin.sn.protocol.message;

import java.util.Properties;

/**
 * Device that also support outputting messages as HTML
 */
public interface HTML
{

	public String outputHTML(String label, Properties filter, boolean print);
	public String outputHTML(String label, Properties filter, boolean print, int idstart, int idend);
	
	public String outputLinkHTML(String label, Properties filter, boolean print);
	public String outputDarkLinkHTML(String label, Properties filter, boolean print);	

}
