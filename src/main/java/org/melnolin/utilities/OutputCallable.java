package org.melnolin.utilities;

/**
 * Receives output messages; the type gives each message's category.
 */
public interface OutputCallable {
	public enum OutputType { REGULAR, REGULAR_ECHO, OUTPUT, OUTPUT_ECHO, INFO, DEBUG, WARNING, ERROR, TRACE, API, SYSLOG, CRITICAL }
	/* Receives the following arguments: Source, Type, String, Details*/
	void postUpdate(String _source, OutputType _type, String _msg, String _details);
}
