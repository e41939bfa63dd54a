/*
 * Names the severity levels of messages and converts them to and from text. toSeverity matches
 * names case-insensitively, and toString returns the same names. So every value's text converts
 * back to itself, INVALID included through its " ".
 */
package org.melnolin.utilities;

public enum Severity {

	INFO,
	PROGRESS,
	WARNING,
	ALARM,
	ERROR,
	FATAL,
	DEBUG,
	TRACE,
	FLOW,	
	INVALID,
	API,
	SYSLOG,
	CRITICAL;

	public String toString() {
		switch( this )
		{
		case INFO: return "INFO";
		case PROGRESS: return "PROGRESS";
		case WARNING: return "WARNING";
		case ALARM: return "ALARM";
		case ERROR: return "ERROR";
		case FATAL: return "FATAL";
		case DEBUG: return "DEBUG";
		case TRACE: return "TRACE";
		case FLOW: return "FLOW";
		case API: return "API";
		case SYSLOG: return "SYSLOG";
		case CRITICAL: return "CRITICAL";
		// Only INVALID reaches this branch.
		default: return " ";
		}
	}

	public static Severity toSeverity( String value ){

		if( value.equalsIgnoreCase("INFO") )
			return INFO;
		if( value.equalsIgnoreCase("PROGRESS") )
			return PROGRESS;
		if( value.equalsIgnoreCase("WARNING") )
			return WARNING;
		if( value.equalsIgnoreCase("ALARM") )
			return ALARM;
		if( value.equalsIgnoreCase("ERROR") )
			return ERROR;
		if( value.equalsIgnoreCase("FATAL") )
			return FATAL;
		if( value.equalsIgnoreCase("DEBUG") )
			return DEBUG;
		if( value.equalsIgnoreCase("TRACE") )
			return TRACE;		
		if( value.equalsIgnoreCase("FLOW") )
			return FLOW;
		if( value.equalsIgnoreCase("API") )
			return API;		
		if( value.equalsIgnoreCase("SYSLOG") )
			return SYSLOG;		
		if( value.equalsIgnoreCase("CRITICAL") )
			return CRITICAL;		
		// Any unmatched text, including " " and "INVALID", yields INVALID. A null value throws.
		return INVALID;
	}
}
