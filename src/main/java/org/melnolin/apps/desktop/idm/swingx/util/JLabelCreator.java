/*
 * Creates a JLabel through static creator methods that match JLabel's constructors, lets font be
 * set in a chain, and returns the label from get. The constructor is private, so every instance
 * starts from one of those factories, and the wrapped label is the same object throughout.
 */
package org.melnolin.apps.desktop.idm.swingx.util;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JLabelCreator {

    private final JLabel label;

    public static JLabelCreator creator(String text, Icon icon, int horizontalAlignment) {
        return new JLabelCreator(new JLabel(text, icon, horizontalAlignment));
    }

    public static JLabelCreator creator(String text, int horizontalAlignment) {
        return new JLabelCreator(new JLabel(text, horizontalAlignment));
    }

    public static JLabelCreator creator(String text) {
        return new JLabelCreator(new JLabel(text));
    }

    public static JLabelCreator creator(Icon image, int horizontalAlignment) {
        return new JLabelCreator(new JLabel(image, horizontalAlignment));
    }

    public static JLabelCreator creator(Icon image) {
        return new JLabelCreator(new JLabel(image));
    }

    public static JLabelCreator creator() {
        return new JLabelCreator(new JLabel());
    }

    public JLabel get() {
        return label;
    }

    /**
     * Applies the font to the wrapped label at once, so calling it after get still affects the
     * label already returned.
     */
    public JLabelCreator font(Font font) {
        label.setFont(font);
        return this;
    }

    private JLabelCreator(JLabel label) {
        this.label = label;
    }
}
