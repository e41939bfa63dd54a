/*
 * Adds a drawing colour to a scope channel; both constructors pass straight to ParameterWrapper,
 * and the colour stays null until setColor is called.
 */
package org.melnolin.apps.desktop.idm.graphic;

import java.awt.Color;

import org.melnolin.apps.desktop.idm.scope.ParameterWrapper;
import org.melnolin.apps.desktop.idm.scope.ScopeSampler;

/**
 * Scope channel: a {@link ParameterWrapper} drawn in its own colour.
 */
public class ScopeParameterWrapper extends ParameterWrapper {

	private Color color;

	public ScopeParameterWrapper(ScopeSampler ySampler) {
		super(ySampler);
	}

	public ScopeParameterWrapper(ScopeSampler ySampler, ParameterWrapper xWrapper) {
		super(ySampler, xWrapper);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		// Sets the inherited is_updated flag, so a colour change counts as an update of the
		// channel.
		is_updated = true;
	}
}
