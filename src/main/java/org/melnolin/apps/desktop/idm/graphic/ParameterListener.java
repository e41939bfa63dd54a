package org.melnolin.apps.desktop.idm.graphic;

/**
 * Receives scope events: selection changes carry parameter names, value updates carry none.
 * CursorTableModel responds to value updates by re-reading every row from its cursors.
 */
public interface ParameterListener
{
	/**
	 * Called when a parameter is selected or removed in Scope
	 *
	 * @param y_parameters Selected Y parameters
	 * @param x_parameters Selected X parameters
	 * @param matching_unit_parameters Parameters with units matching the selected parameters
	 */
	public void onActiveParameterChange(String[] y_parameters, String[] x_parameters, String[] matching_unit_parameters);

	/**
	 * Called when X parameter changes
	 *
	 */
	public void onXParameterChange();

	/**
	 * Called when a parameter is selected or removed in Scope
	 *
	 * @param parameters Selected or unselected parameters
	 */
	public void onParameterChange(String[] parameters);

	/* Called when a parameter value is updated */
	public void onParameterValueUpdate();
}
