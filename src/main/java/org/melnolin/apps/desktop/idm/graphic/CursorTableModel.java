/*
 * A Swing table model that shows scope cursors, one row per ScopeCursorWrapper, with a cached
 * Object grid (data) kept parallel to the cursorWrappers array. Cell edits in setValueAt go into
 * the wrapper, or to the scope for show and hide, or, for non-custom cursors, out as set-value
 * requests through ParameterDataCallable. After each edit, refresh re-reads value, step, offset
 * and changed colors from every wrapper. onActiveParameterChange builds non-custom cursors for the
 * active and matching-unit parameters and drops cursors whose reference is no longer active.
 * addCursor and removeCursor resize both arrays together, so a row index selects the same cursor
 * in each.
 */
package org.melnolin.apps.desktop.idm.graphic;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Warnings are suppressed because getColumnClass returns the raw Class type.
 */
@SuppressWarnings("rawtypes")
public class CursorTableModel extends AbstractTableModel implements ParameterListener {

	/**
	 * Paths that test for null skip their work when a collaborator is missing; for example,
	 * reference changes and set-value requests need dataCallable.
	 */
	public CursorTableModel(ScopeMultiRender scope, ParameterDataCallable dataCallable) {
		this.scope = scope;
		this.dataCallable = dataCallable;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public int getRowCount() {
		if(data != null)
			return data.length;

		return 0;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Only the upper bound is checked; a row past the end yields null, which getColumnClass
		// relies on for an empty table.
		if(data != null && data.length > row)
			return data[row][column];

		return null;
	}

	@Override
	public boolean isCellEditable(int row, int col){
		// Unit and Offset cells are never editable from the table; for the other columns the row's
		// cursor decides.
		if(col != UNIT && col != OFFSET){
			ScopeCursorWrapper cursor = cursorWrappers[row];
			// not editable for read-only parameters
			if(col == VALUE && !cursor.isWriteable())
				return false;
			// only custom cursors can change name or reference
			if(!cursor.isCustom() && (col == NAME || col == REFERENCE))
				return false;
			return true;
		}

		return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if(data != null && data.length > row) {
			// The new value is stored first, so the branches below read it back through
			// getValueAt.
			data[row][col] = value;
			if(col == NAME)
				cursorWrappers[row].setName(value.toString());
			else if(col == COLOR)
				cursorWrappers[row].setColor((Color)getValueAt(row, COLOR));
			else if(col == DIV){
				try{
					String input = getValueAt(row, DIV).toString();
					// A lone dash or space resets the step to 10.
					if(input.equals("-") || input.equals(" "))
						cursorWrappers[row].setDiv(10);
					else {
						// The sign is dropped, so "-2" gives a step of 2.
						double ydiv = Math.abs(LocaleUtil.parseDoubleWithLocale(input));
						cursorWrappers[row].setDiv(ydiv);
					}
				} catch (Exception e) {
					// The wrapper keeps its old step, and the refresh at the end replaces the
					// typed text with getDiv(true).
					Notification.report(this.toString(), Severity.WARNING, "Invalid Scale Input");
				}
			}
			else if(col == OFFSET) {
				try {
					String input = getValueAt(row, OFFSET).toString();
					if(input.equals("-"))
						cursorWrappers[row].setOffset(0d, true);
					else {
						double ymid = Math.abs(LocaleUtil.parseDoubleWithLocale(input));
						// The sign comes from the text rather than the parsed number: "-3.5"
						// becomes 3.5, then -3.5. While a reference wrapper is set, getOffset
						// reports its y-mid, so refresh overwrites this cell with that value.
						if(input.startsWith("-")) ymid = -1*ymid;
						cursorWrappers[row].setOffset(ymid, true);
					}
				} catch (Exception e) {
					Notification.report(this.toString(), Severity.WARNING, "Invalid Offset Input");
				}
			}
			else if(col == SHOW){
				// Hiding removes by the cursor's current name.
				if((Boolean)value)
					scope.addCursor(cursorWrappers[row]);
				else
					scope.removeCursor(cursorWrappers[row].getName());
			}
			else if(col == REFERENCE) {
				// if cursor is not custom, update should not be allowed
				if(dataCallable != null){
					// The cell holds a parameter name; an unknown name leaves only the typed text
					// in the cell.
					ScopeParameterWrapper wr = dataCallable.getParameterWrapper(value.toString());
					if(wr != null){
						// setReferenceWrapper also takes the reference's y-mid as offset and its
						// color, and for custom cursors its y-mid as value, so those cells are
						// rewritten here.
						cursorWrappers[row].setReferenceWrapper(wr);
						// update table cell data
						data[row][UNIT] = wr.getUnit() != null ? wr.getUnit() : " ";
						data[row][COLOR] = cursorWrappers[row].getColor();
						data[row][VALUE] = cursorWrappers[row].getFormattedValue(true, true);
					}
				}
			}
			else if(col == VALUE){
				// change the value of the respective parameter
				String input = getValueAt(row, VALUE).toString();
				try {
					ScopeCursorWrapper cursor = cursorWrappers[row];
					// Input is in displayed units, so the multiplier is divided out: 250 typed
					// with multiplier 1000 becomes 0.25.
					Number val = LocaleUtil.parseDoubleWithLocale(input) / cursor.getMultiplier();
					// Custom cursors keep the value locally; the others request the change for the
					// value wrapper's parameter, and the cell shows it only once a later sample
					// arrives.
					if(cursor.isCustom())
						cursor.setValue(val);
					else {
						if(dataCallable != null){
							boolean result = dataCallable.sendSetValueRequest(new Variable(cursor.getValueName(), val, null, Variable.Type.PARAMETER));
							if(!result)
								Notification.report("Cursor Table",Severity.WARNING, "Value Update Request for "+cursorWrappers[row].getValueName()+" was not successful.");
						}
					}
				}
				catch(NumberFormatException ex){
					// Only a parse failure is reported here; refresh then puts the formatted
					// current value back in the cell.
					Notification.report("Cursor Table",Severity.WARNING, "Invalid value input "+input+". Please input a numeric value");
				}
			}

			if(data != null && row < data.length)
				fireTableCellUpdated(row, col);
			// Every edit re-reads the cached cells of all rows.
			onParameterValueUpdate();
		}
	}

	@Override
	public Class getColumnClass(int c) {
		// The class is taken from row 0, so an empty table yields null for every column.
		Object ob = getValueAt(0, c);
		return ob != null ? ob.getClass() : null;
	}

	/**
	 * Moves the step to the next entry of the wrapper's interval table and updates only the Step
	 * cell. For example, from 5, decreasing gives 4 and increasing gives 6.
	 */
	public void adjustCursorInterval(boolean increase, int row) {
		if(cursorWrappers != null && cursorWrappers.length > row){
			cursorWrappers[row].adjustDiv(increase);
			data[row][DIV] = cursorWrappers[row].getDiv(true);
		}
	}

	public void adjustCursorValue(boolean increase, int row) {
		if(cursorWrappers != null && cursorWrappers.length > row){
			ScopeCursorWrapper wr = cursorWrappers[row];
			if(wr.isCustom()) {
				wr.adjustValue(increase);
				data[row][VALUE] = wr.getFormattedValue(true, true);
			}
			else {
				// The raw step is applied to the raw latest value, unwrapped and unscaled, so 3.0
				// with step 0.5 requests 3.5; the cell changes only when the new value comes back.
				double val = wr.getValue(false, false).doubleValue();
				double div = wr.getDiv(false);
				if(increase) val = val+div;
				else val = val-div;
				if(dataCallable != null){
					boolean result = dataCallable.sendSetValueRequest(new Variable(cursorWrappers[row].getValueName(), val, null, Variable.Type.PARAMETER));
					if(!result)
						Notification.report("Cursor Table",Severity.WARNING, "Value Update Request for "+cursorWrappers[row].getValueName()+" was not successful.");
				}
			}
		}
	}


	/**
	 *  Adds an empty cursor to the Scope
	 */
	public synchronized void addEmptyCursor(){
		// The counter advances on every call, even when nothing is added.
		String name = "c"+count++;
		if(data != null && (cursorWrappers != null && cursorWrappers.length > 0)){
			ScopeCursorWrapper cursor = cursorWrappers[0];
			// The new custom cursor borrows the reference of row 0, and only when that row is
			// non-custom and has a reference.
			if(!cursor.isCustom() && cursor.getReferenceWrapper() != null){
				// With no value wrapper, the custom cursor's value starts at the reference's
				// y-mid.
				ScopeCursorWrapper new_cursor = new ScopeCursorWrapper(name, cursor.getReferenceWrapper(), null, true);
				addCursor(cursorWrappers.length, new_cursor, true);
			}
		}
	}

	public synchronized void addCursor(int row, ScopeCursorWrapper cursor, boolean show) {
		if(cursor == null) return;
		if(data == null){
			data = new Object[1][getColumnCount()];
			cursorWrappers = new ScopeCursorWrapper[1];
			// On an empty table, a requested row of 1 or more becomes 0.
			if(row >= 1) row = 0;
		}
		else {
			// A row beyond the end becomes an append: with 3 rows, row 7 becomes 3.
			if(row > data.length) row = data.length == 0 ? 0 : data.length;
			Object[][] data_back = data;
			data = new Object[data_back.length + 1][getColumnCount()];
			ScopeCursorWrapper[] cursors_back = cursorWrappers;
			cursorWrappers = new ScopeCursorWrapper[cursors_back.length + 1];
			if(data_back.length > 0){
				// data to the left of new cursor object
				if(row > 0){
					// Rows before the insert point keep their index.
					System.arraycopy(data_back, 0, data,0, row);
					System.arraycopy(cursors_back, 0, cursorWrappers, 0, row);
				}
				// data to the right of new cursor object
				if(row < data.length -1){
					// Rows from the insert point on move down by one: inserting at 1 into 3 rows
					// moves old rows 1 and 2 to 2 and 3. On an append this copy is skipped.
					System.arraycopy(data_back, row, data, row+1, data_back.length - row);
					System.arraycopy(cursors_back, row, cursorWrappers, row+1, cursors_back.length - row);
				}
			}
		}
		// add the new cursor values
		cursorWrappers[row] = cursor;
		ScopeParameterWrapper wr = cursor.getReferenceWrapper();
		data[row][NAME] = cursor.getName();
		data[row][VALUE] = cursor.getFormattedValue(true, true);
		data[row][UNIT] = wr != null ? (wr.getUnit() != null ? wr.getUnit() : " ") : " ";
		data[row][DIV] = cursor.getDiv(true);
		data[row][OFFSET] = cursor.getOffset(true);
		data[row][COLOR] = cursor.getColor();
		// Show becomes true only when a scope exists and showing was requested.
		data[row][SHOW] = new Boolean(false); // 'show' parameter is set to false and updated (see below)
		// reference value is left empty for 'Custom' cursors
		data[row][REFERENCE] = cursor.getReferenceName() == null ? " " : cursor.getReferenceName();
		// add cursor to Scope and set 'show' parameter to true
		if(scope != null && show) {
			scope.addCursor(cursorWrappers[row]);
			data[row][SHOW] = new Boolean(true);
		}
		fireTableDataChanged();
	}
	public synchronized void removeCursor(int row, boolean customOnly) {
		if(row >= 0 && data != null && data.length > row){
			int len = data.length;
			// non-custom cursors are only hidden when only custom cursors may be removed
			if(customOnly && !cursorWrappers[row].isCustom()){
				// With customOnly set, a non-custom row is only hidden through setValueAt, which
				// removes it from the scope; the row stays.
				if((Boolean)data[row][SHOW])
					setValueAt(false, row, SHOW);
				return;
			}
			else {
				if(scope != null)
					scope.removeCursor(cursorWrappers[row].getName());
				// The reference is detached before the row is dropped.
				cursorWrappers[row].setReferenceWrapper(null);
			}
			// remove the corresponding cursor object and data row
			ScopeCursorWrapper[] cursors_back = cursorWrappers;
			cursorWrappers = new ScopeCursorWrapper[cursors_back.length - 1];
			// When the last row goes, both arrays become empty and nothing is copied.
			if(len > 1) {
				System.arraycopy(cursors_back, 0, cursorWrappers, 0, row);
				if(row < cursors_back.length - 1)
					System.arraycopy(cursors_back, row+1, cursorWrappers, row, cursors_back.length - row - 1);
			}
			Object[][] data_back = data;
			data = new Object[data_back.length-1][getColumnCount()];
			if(len > 1) {
				System.arraycopy(data_back, 0, data, 0, row);
				if(row < data_back.length - 1)
					System.arraycopy(data_back, row+1, data, row, data_back.length - row -1);
			}
		}
		if(data != null && data.length > 0)
			fireTableDataChanged();
	}


	@Override
	public synchronized void onActiveParameterChange(String[] y_parameters, String[] x_parameters, String[] matching_unit_parameters) {
		ArrayList<String> list = new ArrayList<>();
		// Nothing happens unless all three arrays and dataCallable are present.
		if(y_parameters != null && x_parameters != null && matching_unit_parameters != null) {

			if(dataCallable != null) {
				// collect y and x parameter names
				for(String x : y_parameters)
					list.add(x);
				// X names already in the list are not added again.
				for(String x : x_parameters){
					if(!list.contains(x))
						list.add(x);
				}
				// add cursors for all new parameters
				for(String para : list){
					ScopeParameterWrapper wrap = dataCallable.getParameterWrapper(para);
					// The lookup skips custom cursors, so a custom cursor of the same name does
					// not block creation.
					int inx = getCursorIndexByName(CURSOR_PREFIX+para, false);
					if(inx < 0){
						ScopeCursorWrapper cursor = new ScopeCursorWrapper(CURSOR_PREFIX+para, wrap, wrap, false);
						// Each parameter cursor uses its parameter as both reference and value, is
						// inserted hidden at row 0, and so ends up above the earlier ones.
						addCursor(0, cursor, false);
					}
				}
				// add all cursors with references to other parameters with matching units
				for(String x : matching_unit_parameters) {
					// For each such name, one cursor is appended per active parameter of the same
					// unit. Each of these cursors has the same name: "I2" in unit A with active I1
					// and I3, both in A, gives two "C* I2" rows, referenced to I1 and I3.
					int inx = getCursorIndexByName(CURSOR_PREFIX+x, false);
						if(inx < 0){
							ScopeParameterWrapper wrap = dataCallable.getParameterWrapper(x);
							String unit = wrap.getUnit();
							if(unit != null){
								for(String para : list){
									ScopeParameterWrapper wr = dataCallable.getParameterWrapper(para);
									String ref_name = wr.getName();
									if(ref_name != null && wr.getUnit() != null && unit.equals(wr.getUnit())){
										ScopeCursorWrapper cursor = new ScopeCursorWrapper(CURSOR_PREFIX+x, wr, wrap, false);
										addCursor(cursorWrappers.length, cursor, false);
									}
								}
							}
						}
				}
				// remove parameter cursors of references of parameters that do not exist anymore
				if(cursorWrappers != null){
					// Names are collected first and indices looked up again per removal, because
					// each removal shifts later rows. The lookup excludes custom cursors, so only
					// non-custom ones are removed, and a shared name removes its first match.
					ArrayList<String> remove_list = new ArrayList<String>();
					for(int i=0; i<cursorWrappers.length; i++){
						ScopeCursorWrapper wr = cursorWrappers[i];
						String ref_name = wr.getReferenceName();
						if(ref_name != null && !list.contains(ref_name))
							remove_list.add(wr.getName());
					}
					for(String rem : remove_list){
						int inx = getCursorIndexByName(rem, false);
						if(inx >= 0)
							removeCursor(inx, false);
					}
				}
			}
		}
	}

	public void processCursorMouseEvent(int row, int x, int y) {
		if(cursorWrappers != null && cursorWrappers.length > row) {
			if(scope == null)
				return;
			// The scope converts the pixel position into a cursor value; null means no value to
			// apply.
			Number n = scope.calculateCursorPosition(cursorWrappers[row], x, y);
			if(n != null){
				if(cursorWrappers[row].isCustom())
					cursorWrappers[row].setValue(n);
				else {
					if(dataCallable != null){
						boolean result = dataCallable.sendSetValueRequest(new Variable(cursorWrappers[row].getValueName(), n, null, Variable.Type.PARAMETER));
						if(!result)
							Notification.report("Cursor Table",Severity.WARNING, "Value Update Request for "+cursorWrappers[row].getValueName()+" was not successful.");
					}
				}
			}
		}
	}

	@Override
	public synchronized void onParameterChange(String[] parameters) {
		// do nothing, no use for this method in CursorTableModel
	}

	@Override
	public void onXParameterChange() {
		// do nothing, no use for this method in CursorTableModel
	}

	@Override
	public void onParameterValueUpdate() {
		// refresh updates only the cache and fires no table event.
		refresh();
	}


	/**
	 * Helper function to update all cell values that must be changed.
	 * Called from {@link #onParameterValueUpdate}
	 */
	private void refresh(){
		if(data != null && cursorWrappers != null){
			for(int i=0; i<cursorWrappers.length; i++){
				ScopeCursorWrapper cursor = cursorWrappers[i];
				data[i][VALUE] = cursor.getFormattedValue(true, true);
				// update divs and offsets
				data[i][DIV] = cursor.getDiv(true);
				data[i][OFFSET] = cursor.getOffset(true);
				if(!cursor.isCustom() && cursor.getReferenceWrapper() != null){
				}
				// Color is copied only while the wrapper's flag is set; setters set it and
				// getValue clears it.
				if(cursor.isUpdated())
					data[i][COLOR] = cursor.getColor();
			}
		}
	}

	/**
	 * Returns the first index whose name matches, or -1; when includeCustom is false, custom
	 * cursors are skipped.
	 */
	private synchronized int getCursorIndexByName(String name, boolean includeCustom){
		if(name != null && cursorWrappers != null){
			for(int i=0; i<cursorWrappers.length; i++){
				String cname = cursorWrappers[i].getName();
				if((includeCustom || !cursorWrappers[i].isCustom()) && cname != null && name.equals(cname))
					return i;
			}
		}
		return -1;
	}

	/** Number of generated custom cursors */
	private int count = 0;

	/**
	 * Null until the first addCursor; row i always describes cursorWrappers[i].
	 */
	private Object[][] data;
	private ScopeCursorWrapper[] cursorWrappers;
	final private ScopeMultiRender scope;
	final private ParameterDataCallable dataCallable;

	/**
	 * The order must match the column index constants below.
	 */
	private String[] columnNames = {
			"Cursor",
			"Value",
			"Unit",
			"Step",
			"Offset",
			"Color",
			"Show",
			"Reference"
	};

	/**
	 * Column indices
	 */
	protected final static int NAME = 0;
	protected final static int VALUE = 1;
	protected final static int UNIT = 2;
	protected final static int DIV = 3;
	protected final static int OFFSET = 4;
	protected final static int COLOR = 5;
	protected final static int SHOW = 6;
	protected final static int REFERENCE = 7;

	/**
	 * Marks cursors generated from parameters; reference names are compared without it.
	 */
	protected final static String CURSOR_PREFIX = "C* ";
}
