/*
 * Builds a java.awt.GridBagConstraints through chained calls. Each setter writes one public field
 * of a single wrapped instance and returns the same builder, and get() hands back that instance.
 * Nothing is copied, so setter calls made after get() still change the object already returned.
 */
package org.melnolin.apps.desktop.idm.swingx.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridBagConstraintsCreator {

    private final GridBagConstraints gb;

    public static GridBagConstraintsCreator creator() {
        return new GridBagConstraintsCreator();
    }

    public GridBagConstraintsCreator gridx(int gridx) {
        gb.gridx = gridx;
        return this;
    }

    public GridBagConstraintsCreator gridy(int gridy) {
        gb.gridy = gridy;
        return this;
    }

    public GridBagConstraintsCreator gridwidth(int gridwidth) {
        gb.gridwidth = gridwidth;
        return this;
    }

    public GridBagConstraintsCreator gridheight(int gridheight) {
        gb.gridheight = gridheight;
        return this;
    }

    public GridBagConstraintsCreator weightx(double weightx) {
        gb.weightx = weightx;
        return this;
    }

    public GridBagConstraintsCreator weighty(double weighty) {
        gb.weighty = weighty;
        return this;
    }

    public GridBagConstraintsCreator anchor(int anchor) {
        gb.anchor = anchor;
        return this;
    }

    public GridBagConstraintsCreator fill(int fill) {
        gb.fill = fill;
        return this;
    }

    /**
     * Stores the given Insets reference itself, so two constraints built with the same Insets
     * object share it and see each other's changes to it.
     */
    public GridBagConstraintsCreator insets(Insets insets) {
        gb.insets = insets;
        return this;
    }

    public GridBagConstraintsCreator ipadx(int ipadx) {
        gb.ipadx = ipadx;
        return this;
    }

    public GridBagConstraintsCreator ipady(int ipady) {
        gb.ipady = ipady;
        return this;
    }

    public GridBagConstraints get() {
        return gb;
    }

    /**
     * Starts from the field values set by GridBagConstraints' no-argument constructor; only the
     * fields set through the builder differ from them.
     */
    public GridBagConstraintsCreator() {
        gb = new GridBagConstraints();
    }
}
