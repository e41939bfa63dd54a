/*
 * Wraps building and setting up a JEditorPane in chained calls. One of the static create methods
 * builds the pane, editable and contentType change it in place and return the same creator, and
 * get returns that pane.
 */
package org.melnolin.apps.desktop.idm.swingx.util;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;

public class JEditorPaneCreator {

    private final JEditorPane pane;

    public static JEditorPaneCreator create() {
        return new JEditorPaneCreator(new JEditorPane());
    }

    /**
     * Loading the initial page can fail with the checked IOException, which is rethrown as an
     * unchecked IllegalStateException with the original as cause, so callers can chain without a
     * try block.
     */
    public static JEditorPaneCreator create(URL initialPage) {
        try {
            return new JEditorPaneCreator(new JEditorPane(initialPage));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JEditorPaneCreator create(String type, String text) {
        return new JEditorPaneCreator(new JEditorPane(type, text));
    }

    public JEditorPaneCreator editable(boolean isEditable) {
        pane.setEditable(isEditable);
        return this;
    }

    public JEditorPaneCreator contentType(String contentType) {
        pane.setContentType(contentType);
        return this;
    }

    public JEditorPane get() {
        return pane;
    }

    /**
     * Private, so instances come only from the create methods.
     */
    private JEditorPaneCreator(JEditorPane pane) {
        this.pane = pane;
    }
}
