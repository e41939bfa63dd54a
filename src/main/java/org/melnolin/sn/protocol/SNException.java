package org.melnolin.sn.protocol;

/**
 * Protocol exception used throughout all layers.
 *
 */
public class SNException extends Exception {

	/**
	 * Keep unchanged so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = -6610706248731613244L;

	public SNException() {
		super();
	}
	
	public SNException(String text) {
		super(text);
	}
	
}
