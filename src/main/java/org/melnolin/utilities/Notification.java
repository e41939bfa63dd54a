package org.melnolin.utilities;

import java.util.Date;

/**
 * This class contains all of the platform specific logging code for the SN
 * Framework.
 *
 * Call <code>Notification.setFlow(true)</code> to view the flow messages and
 * <code>Notification.setDebug(true)</code> to view the trace and debug
 * messages.  Both are defaulted to false.
 *
 ******************************************************************************/
public class Notification extends RuntimeException {

	/**
	 * Reports a message.
	 *
	 * @param reporter  String pointing to the module generating the message.
	 * @param severity  Severity level of the message.
	 * @param message   String containing the message.
	 */
	public static void report(String reporter, Severity severity, String message) throws Notification {
		report(reporter, severity, message, null, null);
	}

	/**
	 * Reports a message through the default handler, or prints it when no
	 * handler is set.  Fatal messages are thrown as a Notification.
	 *
	 * @param module    String pointing to the module generating the message.
	 * @param severity  Severity level of the message.
	 * @param message   String containing the message.
	 * @param title     String representing the title of the message
	 * @param status    String representing the status of the message
	 */
	public static void report(String module, Severity severity, String message, String title, String status) throws Notification {
		// FLOW messages pass only with the flow switch on, and TRACE and DEBUG only with the debug
		// switch on. With a handler set, nothing is printed to the console.
		boolean valid = true;
		if (!flowSwitch && severity.equals(Severity.FLOW))
			valid = false;
		if (!debugSwitch && (severity.equals(Severity.TRACE) || severity.equals(Severity.DEBUG)))
			valid = false;
		if (notifSystem != null && valid)
			valid = notifSystem.handle (module, severity, message, title, status);
		if (valid && notifSystem == null)
			System.out.println (module + " " + severity.toString() + ": " + message);
		// FATAL is thrown even when filtered or handled, as an unchecked exception the caller must
		// expect.
		if (severity.equals(Severity.FATAL))
			throw (new Notification (module, severity, message));
	}

	/**
	 * Default constructor.
	 */
	public Notification () {
	}

	/**
	 * Constructor.
	 *
	 * @param _reporter  String pointing to the module generating the message.
	 * @param _severity  Severity level of the message.
	 * @param _message   String containing the message.
	 */
	public Notification (String _reporter, Severity _severity, String _message) {
		reporter = _reporter;
		severity = _severity;
		message = _message;
		// A new notification starts with a count of 1.
		count = 1;
		timestamp = (new java.util.Date()).getTime();
	}

	/**
	 * Set the completeness indicators for the message.
	 *
	 * @param _complete The completeness of the message
	 * @param _total    The total number of units needed for the message to be
	 *                  complete
	 */
	public void setCompleteness(int _complete, int _total) {

		complete = _complete;
		total = _total;
	}

	/**
	 * Discard the message.  Does nothing here; subclasses may override it.
	 */
	public void discard()
	{
	}

	
	
	/**
	 * Same text format as the console output in report().
	 */
	public String toString() {
		return reporter + " " + severity.toString() + ": " + message;
	}

	public static synchronized void setDebug (boolean debug)
	{
		debugSwitch = debug;
	}
	
	public static boolean getDebug() {
		return debugSwitch;
	}
	
	public static synchronized void setFlow (boolean flow)
	{
		flowSwitch = flow;
	}
	
	public static boolean getFlow() 
	{
		return flowSwitch;
	}

	/**
	 * Does nothing; messages are not logged here.
	 */
	public static void log (String reporter, Severity severity, String message) { }

	public synchronized String getReporter () {
		return (reporter);
	}

	public synchronized Severity getSeverity () {
		return (severity);
	}
	
	public synchronized int getCount () {
		return (count);
	}
	
	public synchronized String getMessage () {
		return (message);
	}
	
	/**
	 * The instance becomes the single process-wide handler, replacing any earlier one.
	 */
	protected void setAsDefaultHandler () {
		notifSystem = this;
	}

	/**
	 * Called for every message that passes the switches; the default accepts all.
	 */
	protected boolean handle (String reporter, Severity severity, String message, String title, String status) {
		return (true);
	}
	
	// Instance Variables

	private static Notification notifSystem = null;
	
	/**
	 * Both switches are off by default.
	 */
	private static boolean debugSwitch = false;
	private static boolean flowSwitch = false;

	private String reporter;
	private Severity severity;
	private String message;

	private int complete;
	private int total;
	private int count;

	/**
	 * Timestamp of the message.
	 */
	private long timestamp;
}
