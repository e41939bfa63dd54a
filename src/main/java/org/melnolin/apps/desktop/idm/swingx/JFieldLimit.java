package org.melnolin.apps.desktop.idm.swingx;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field document that refuses any insertion that would make the text longer than a maximum length.
 */
public class JFieldLimit extends PlainDocument {
	private static final long serialVersionUID = 1L;

	private final int limit;

	public JFieldLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		// An insertion that would pass the limit is dropped whole, not cut down, and a null string
		// is ignored. Example: limit 5 with 3 characters present, inserting 3 more adds nothing.
		if (str != null && getLength() + str.length() <= limit) {
			super.insertString(offset, str, attr);
		}
	}
}
