/*
 * Builds a JTextField through public constructors that match JTextField's. The columns and text
 * methods then set values on that same field in a chain, and get returns it.
 */
package org.melnolin.apps.desktop.idm.swingx.util;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class JTextFieldCreator {

    private final JTextField field;

    public JTextFieldCreator() {
        this.field = new JTextField();
    }

    public JTextFieldCreator(String text) {
        this.field = new JTextField(text);
    }

    public JTextFieldCreator(int columns) {
        this.field = new JTextField(columns);
    }

    public JTextFieldCreator(String text, int columns) {
        this.field = new JTextField(text, columns);
    }

    /**
     * The given Document becomes the model that holds the field's content.
     */
    public JTextFieldCreator(Document doc, String text, int columns) {
        this.field = new JTextField(doc, text, columns);
    }

    /**
     * Changes the column count that sets the field's preferred width, replacing whatever a
     * constructor set.
     */
    public JTextFieldCreator columns(int columns) {
        field.setColumns(columns);
        return this;
    }

    public JTextFieldCreator text(String text) {
        field.setText(text);
        return this;
    }

    public JTextField get() {
        return field;
    }
}
