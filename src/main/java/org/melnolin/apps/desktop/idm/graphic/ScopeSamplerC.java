package org.melnolin.apps.desktop.idm.graphic;

import org.melnolin.apps.desktop.idm.scope.ScopeSampler;

/**
 * Sampler of the scope's time axis; the scope table model overrides its latest sample with the clock.
 */
public class ScopeSamplerC extends ScopeSampler {

	/**
	 * Adds no behaviour; size and name go straight to ScopeSampler.
	 */
	public ScopeSamplerC(int size, String name) {
		super(size, name);
	}
}
