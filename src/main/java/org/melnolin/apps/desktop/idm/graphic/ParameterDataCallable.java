/*
 * Looks up parameter wrappers by name and sends parameter set requests, returning success.
 */
package org.melnolin.apps.desktop.idm.graphic;

import org.melnolin.sn.protocol.message.Variable;

public interface ParameterDataCallable
{
	public ScopeParameterWrapper getParameterWrapper(String name);
	public boolean sendSetValueRequest(Variable var);
}
