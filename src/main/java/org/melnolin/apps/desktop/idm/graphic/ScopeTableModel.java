/*
 * Swing table model that mirrors a device's variable list as rows for a multi-trace scope view.
 * Row 0 is a synthetic wall-clock Time parameter, and rows 1..n hold one variable each, with data
 * and paraWrappers kept index-aligned. The model registers itself as a driver on the device. Each
 * messageCallback schedules a daemon-timer task that runs refresh on the event thread and then
 * acknowledges the callback. refresh rebuilds both arrays when the variable count changes and
 * otherwise updates values and feeds samples. Cell edits in setValueAt push changes into the
 * wrappers and the ScopeMultiRender, and ParameterListeners are told about the active and
 * available parameter sets.
 */
package org.melnolin.apps.desktop.idm.graphic;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.melnolin.apps.desktop.idm.scope.ParameterWrapper;
import org.melnolin.apps.desktop.idm.scope.Sample;
import org.melnolin.apps.desktop.idm.scope.ScopeSampler;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Scope table model.
 * 
 * Scope tables track sampling of device variables using instances of {@link ScopeSampler}.
 * 
 *
 */
public class ScopeTableModel extends AbstractTableModel implements Driver, ParameterDataCallable {
    private static final long serialVersionUID = -1658977484268840716L;

    /**
     * While true, refresh returns at once, so table values and samples stop advancing and no
     * value-update event is fired.
     */
    private boolean stop_mode = false;
    private final ScopeMultiRender scope;
    private final ArrayList<ParameterListener> listenerList  = new ArrayList<ParameterListener>();
    /**
     * Order must match the index constants NAME..SSIZE below; getColumnCount is derived from this
     * array's length.
     */
    private String[] columnNames = {"Parameter","Value","Scale/Div","Offset","Unit","Color","Show","Wrap","X-Axis", "Length"};
    /**
     * One row per wrapper, at the same index as paraWrappers, with row 0 for Time; null until the
     * first successful refresh.
     */
    private Object[][] data;
    private ScopeParameterWrapper[] paraWrappers;
    private final Device device;
    protected static final int NAME = 0;
    protected static final int VALUE = 1;
    protected static final int YDIV = 2;
    protected static final int YMID = 3;
    protected static final int UNIT = 4;
    protected static final int COLOR = 5;
    protected static final int SHOW = 6;
    protected static final int WRAP = 7;
    protected static final int XAXIS = 8;
    protected static final int SSIZE = 9;
    /**
     * Capacity given to a sampler when its row is shown; hiding a row shrinks its sampler back to
     * 1.
     */
    private static final int SAMPLE_SIZE = 10000;
    private static final String TIME_NAME = "Time";
    private boolean DEBUG = false;
    /**
     * Formats the Time row's value as hours:minutes:seconds; the date field is reused on every
     * refresh instead of being allocated anew.
     */
    private DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    private Date date = new Date();
    private Properties params;
    private boolean pending_refresh = false;
    private boolean timer_running = false;
    private Timer timer;
    
    /**
     * Construct Scope Table and bind it to corresponding {@link ScopeMultiRender} instance.
     * @param scp Scope
     * @param dev Device
     */
    public ScopeTableModel(ScopeMultiRender scp, Device dev, Properties params) {
        super();
        this.scope = scp;
        this.device = dev;
        this.params = params;
        if(dev != null)
        	dev.addDriver(this);
        // A daemon timer does not keep the JVM alive, and its single thread runs the scheduled
        // refreshes one after another.
        timer = new Timer(true);
        // Runs on the constructor's thread; if dev is null, the failing lookup is caught inside
        // refresh and reported as a warning, and data stays null.
        refresh();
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
        // No bounds check; callers are expected to stay within getRowCount.
        return data[row][column];
    }

    @Override
    public Class getColumnClass(int c) {
        // Column classes come from row 0, which refresh fills in every column, so Boolean columns
        // render as checkboxes and the Color column as colors.
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Trace: on the Time row only Scale/Div (2), Offset (3) and Wrap (7) are editable; on
        // other rows every column above Value except Unit (4) is editable, and Name and Value
        // never are.
        if(row == 0 && (col != 7) && (col != 3) && (col != 2))
            return false;
        else if((col > 1) && (col != 4))
            return true;
        else    return false;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        if(data == null || data.length <= row)
        	return;
        
        // The raw input is stored before it is interpreted, so a value that fails to parse below
        // still shows in the cell.
        data[row][col] = value;
        if(scope != null){
            if((int)col == ScopeTableModel.COLOR) {
                // The color reaches the wrapper only for shown rows; a hidden row picks it up from
                // this cell when it is shown again.
                if((boolean)((Boolean)data[row][ScopeTableModel.SHOW]))
                    paraWrappers[row].setColor((Color)getValueAt(row, ScopeTableModel.COLOR));
            }
            else if((int)col == ScopeTableModel.SHOW) {
                // Returning here skips fireTableCellUpdated, so the Time row cannot be added to
                // the scope this way.
                if(row == 0)
                    return;
                if((Boolean)value){
                    // Showing grows the sampler to SAMPLE_SIZE and records that in the Length cell
                    // before the trace is added to the scope; hiding removes it by name and
                    // shrinks the sampler to 1.
                    paraWrappers[row].getSampler().reinit(SAMPLE_SIZE);
                    data[row][SSIZE] = SAMPLE_SIZE;
                    paraWrappers[row].setColor(
                            (Color)getValueAt(row, ScopeTableModel.COLOR));
                    scope.addParameter(paraWrappers[row]);
                }
                else {
                    scope.removeParameter(paraWrappers[row].getName());
                    paraWrappers[row].getSampler().reinit(1);
                    data[row][SSIZE] = 1;
                }
                // Recomputes the shown set so listeners see the new y/x/unit lists.
                fireParameterEvent(true);
            }
            else if((int)col == ScopeTableModel.YDIV) {
                // update Y-scaling
                try{
                    String input = getValueAt(row, ScopeTableModel.YDIV).toString();
                    // A lone "-" or a blank skips parsing and passes 10.0 with false as the second
                    // argument.
                    if(input.equals("-") || input.equals(" ")){
                        paraWrappers[row].setYDiv(10.0, false);
                    } else {
	                    // Parsing follows the locale and the sign is dropped, so "-2.5" becomes
	                    // 2.5; a parse failure lands in the catch as a warning.
	                    double ydiv = Math.abs(LocaleUtil.parseDoubleWithLocale(input));
	                    paraWrappers[row].setYDiv(ydiv, true);
                    }
                } catch(Exception e){
                    Notification.report(this.toString(),
                            Severity.WARNING, "Invalid Scale (V/Div) Input");
                }
            }
            else if((int)col == ScopeTableModel.YMID) {
                // update Y-midpoint / offset value
                try{
                    String input = getValueAt(row, ScopeTableModel.YMID).toString();
                    if(input.equals("-")) {
                        paraWrappers[row].setYMid(Double.NaN, false, false);
                    } else {
	                    // The magnitude is parsed and the sign is reapplied from a leading "-":
	                    // "-4" gives 4, then -4; a lone "-" was handled above as NaN.
	                    double ymid = Math.abs(LocaleUtil.parseDoubleWithLocale(input));
	                    if(input.startsWith("-"))
	                        ymid = -1.0 * ymid;
	                    paraWrappers[row].setYMid(ymid, true, false);
                    }
                } catch(Exception e){
                    Notification.report(this.toString(),
                            Severity.WARNING, "Invalid Offset Input");
                }
            }
            else if((int)col == ScopeTableModel.XAXIS) {
            	String input = getValueAt(row, ScopeTableModel.XAXIS).toString();
            	// Looks for the row whose sampler name equals the chosen text; if several match,
            	// the last one wins, and with no match the x wrapper stays unchanged even though
            	// the cell shows the new text.
            	for(int i=0; i<paraWrappers.length;i++){
            		if(paraWrappers[i].getSampler().getName().equals(input)){
            			// The row's old points were taken against the previous axis, so they are
            			// cleared before the axis is rebound.
            			paraWrappers[row].getSampler().clear();
						paraWrappers[row].setXWrapper(paraWrappers[i]);
            		}
            	}
            	// X-axis listeners are told first, then the active set is rebuilt, because its
            	// xparams list depends on the new binding.
            	fireXParameterEvent();
            	fireParameterEvent(true);
            }
            else if((int)col == ScopeTableModel.WRAP) {
                paraWrappers[row].setWrapped((Boolean)data[row][ScopeTableModel.WRAP]);
            }
            else if((int)col == ScopeTableModel.SSIZE) {
                // update sampler size dynamically
                try{
                    String input = getValueAt(row, ScopeTableModel.SSIZE).toString();
                    // The sign is dropped, so "-500" resizes to 500; a non-integer is reported as
                    // a warning.
                    int ssize = Math.abs(Integer.parseInt(input));
                    paraWrappers[row].getSampler().reinit(ssize);
                } catch(Exception e){
                    Notification.report(this.toString(),
                            Severity.WARNING, "Invalid Sample Size Input");
                }
            }
        }
        // Reached by every branch except the Time-row Show return above.
        fireTableCellUpdated(row, col);
        if (DEBUG) {
        }
    }
    
    /**
     * Add parameter to active sampling list based on name.
     * @param parameter
     * @return Parameter-table row number
     */
    public int setParameter(String parameter)
    {
        // Linear search by name; only the first match is shown. It returns that row index, or -1
        // if no name matches.
        for (int i = 0; i < paraWrappers.length; i++)
        {
			ScopeParameterWrapper wrapper = paraWrappers[i];
			String name = wrapper.getName();
            if (parameter.equals(name)) {
                Color yl = new Color(255, 255, 0);
                wrapper.setColor(yl);
                // Yellow is stored in both the wrapper and the COLOR cell so that the Show branch
                // of setValueAt, which reads the cell, applies the same color.
                data[i][COLOR] = yl;
                setValueAt(true, i, SHOW);
                return i;
            }
        }
        return -1;
    }

    /**
     * Set the scope to Stop-Mode.
     * 
     * @param mode Stop mode setting. Scope sampling is stopped if set to <b>true</b>.
     */
    public void setStopMode(boolean mode) {
        stop_mode = mode;
        // The stop setting is passed on so the scope halts along with the table's own refresh.
        scope.setStopMode(mode);
    }

    public void setHideMode(boolean mode) {
    }
    
    /**
     * Synchronized with refresh's rebuild block, so it never walks arrays that are being replaced;
     * it auto-fits every wrapper, the Time row included.
     */
    public synchronized void setAutoFit() {
        if(data != null) {
            if(paraWrappers != null)
                for(int i=0; i<data.length; i++)
                    if(paraWrappers.length > i) {
                        paraWrappers[i].autoFit();
                    }
        }
    }
    
    /**
     * Decrements or increments the y-scaling for a given parameter row index.
     * @param increase
     * @param row
     */
    public void adjustParameterInterval(boolean increase, int row)
    {
        if(paraWrappers != null && paraWrappers.length > row) {
            // The wrapper adjusts its own scale, and the resulting value is then copied back into
            // the Scale/Div cell.
            paraWrappers[row].adjustYDiv(increase, true);
            data[row][ScopeTableModel.YDIV] = paraWrappers[row].getYDiv();
        }
    }
    
    public void adjustParameterOffset(boolean increase, int row)
    {
        if(paraWrappers != null && paraWrappers.length > row) {
            // Same pattern as adjustParameterInterval, but for the Offset cell.
            paraWrappers[row].adjustYMid(increase, true);
            data[row][ScopeTableModel.YMID] = paraWrappers[row].getYMid();
        }
    }
    
    /**
     * Bind parameter listener.
     * 
     * @param listener
     */
    public void addParameterListener(ParameterListener listener) {
        // Duplicates are ignored; a new listener triggers both the active-set and full-list
        // events, and every registered listener receives them.
        if(listener != null && !listenerList.contains(listener)) {
            listenerList.add(listener);
            fireParameterEvent(true);
            fireParameterEvent(false);
        }
    }
    
    /**
     * Remove bound parameter listener
     * 
     * @param listener
     */
    public void removeParameterListener(ParameterListener listener) {
        if(listener != null && listenerList.contains(listener)) {
            listenerList.remove(listener);
        }
    }
    
    /**
     * Clear all active samplers of this scope
     */
    public synchronized void clearAllSamplers() {
    	if(paraWrappers == null)
    		return;
    	
    	// Empties each sampler but keeps its capacity and the scope bindings.
    	for(ScopeParameterWrapper wrapper : paraWrappers)
    		wrapper.getSampler().clear();
    }

	@Override
	public ScopeParameterWrapper getParameterWrapper(String name) {
        // Returns the first wrapper with that name, or null if none matches, the arrays are not
        // built yet or name is null.
        if(paraWrappers != null && name != null)
            for(ScopeParameterWrapper wrapper : paraWrappers)
                if(name.equals(wrapper.getName()))
                    return wrapper;
        return null;
	}

	@Override
	public boolean sendSetValueRequest(Variable var) {
		if(device == null || var == null)
			return false;
		// Both failure types from the device collapse into false, so callers only learn whether
		// the write went through.
		try {
			device.setValue(var);
		} catch (IllegalArgumentException e) {
			return false;
		} catch (SNException e) {
			return false;
		}
		return true;
	}

	@Override
	public int getResponsiveness() {
		return 0;
	}

	@Override
	public int getRoundtripInterval() {
		// Fixed driver settings reported to the device; the same 5000 is returned for both
		// roundtrip and timeout.
		return 5000;
	}

	@Override
	public int getTimeoutInterval() {
		return 5000;
	}

	@Override
	public boolean getAutoRefresh() {
		return true;
	}

	@Override
	public MessageFlags getMessageFilter(int msgno) {
		// Every message number is given the same filter.
		return MessageFlags.MID_UPDATE;
	}

	@Override
	public void notifyRelaxStatus(int updateRelax, int queryRelax) {
	}

	@Override
	public void messageCallback(int msgno, Device dev) {
		pending_refresh = true;
		timer_running = true;
		// Each callback queues a zero-delay task on the single timer thread, so refreshes run in
		// order and never overlap.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
					try {
						// the table's cells are read and edited on the event thread
						SwingUtilities.invokeAndWait(ScopeTableModel.this::refresh);
					} catch (InterruptedException e) {
						// Restores the interrupt flag; the callback is still acknowledged below.
						Thread.currentThread().interrupt();
					} catch (InvocationTargetException e) {
						Notification.report(ScopeTableModel.this.toString(),
								Severity.WARNING, "Scope Table refresh failed: " + e.getCause());
					}
					// Runs even after a failed refresh, so the device is not left waiting for an
					// acknowledgement.
					device.acknowledgeCallback(ScopeTableModel.this);
					timer_running = false;
			}
		}, 0);
	}

	@Override
	public void discardCallback(int msgno, Device dev) {
	}
	/**
	 * Process a mouse event inside the scope for a parameter row.
	 * 
	 * @param row parameter row index
	 * @param x horizontal coordinate inside the scope
	 * @param y vertical coordinate inside the scope
	 */
	public void processParameterMouseEvent(int row, int x, int y) {
		if(paraWrappers != null 
			&& paraWrappers.length > row 
			&& scope != null) {

			ScopeParameterWrapper wrap = paraWrappers[row];
			int x_row = -1;
			
			// For each row, the scope compares that row's wrapper with the clicked row's wrapper
			// at point (x, y); a result of 1 raises that row's offset, -1 lowers it, and any other
			// value leaves it alone.
			for(int i=0; i< paraWrappers.length; i++) {
				ScopeParameterWrapper y_wrap = paraWrappers[i];
				ParameterWrapper x_wrap = paraWrappers[i].getXWrapper();
				
				x_row = i;
				
				int m = scope.calculateOffsetEntry(paraWrappers[i], x, y, wrap);
				if(m == 1 && x_row >= 0) {
					adjustParameterOffset(true, x_row);
				} else if(m == -1 && x_row >= 0) {
					adjustParameterOffset(false, x_row);
				}
			}
		}
	}
    /**
     * With active true, collects names and units of shown rows for listeners; with false, sends
     * every row name.
     */
    private void fireParameterEvent(boolean active) {
    	if(paraWrappers == null)
    		return;

        if(active) {
            ArrayList<String> yparams = new ArrayList<String>();
            ArrayList<String> xparams = new ArrayList<String>();
            ArrayList<String> unitparams = new ArrayList<String>();
            ArrayList<String> units = new ArrayList<String>();
            
            // Y names are the shown rows; x names and units are gathered without duplicates.
            // Example: showing Speed (rpm) against Time (s) gives yparams [Speed], xparams [Time]
            // and units [rpm, s].
            for(int row=0;row<data.length;row++) {
                if((boolean)((Boolean)data[row][ScopeTableModel.SHOW])) {
	                ScopeParameterWrapper wy = paraWrappers[row];
	                ParameterWrapper wx = paraWrappers[row].getXWrapper();
                    
				    String x_name = wx.getName();
					String x_unit = wx.getUnit();
					String y_unit = wy.getUnit();
                
                    yparams.add(wy.getName());
                    
					if(y_unit != null && !units.contains(y_unit))
						units.add(y_unit);
                    
	                if(!xparams.contains(x_name)) {
	                    xparams.add(x_name);
	                    
	                    if(x_unit != null && !units.contains(x_unit)) {
	                    	units.add(x_unit);
	                    }
	                }
                }
            }
            
            // Rows that are neither y nor x but share a collected unit become unit-compatible
            // candidates; in the example, a hidden Target in rpm lands in unitparams.
            for(int i=0; i<data.length; i++) {
            	String unit = paraWrappers[i].getUnit();
            	String name = paraWrappers[i].getName();
            	
            	if(!yparams.contains(name) 
            		&& !xparams.contains(name)
            		&& unit != null 
            		&& units.contains(unit)) {
                    unitparams.add(name);
            	}
            }
            
            for(ParameterListener listener : listenerList) {
            	listener.onActiveParameterChange(
                	yparams.toArray(new String[yparams.size()]),
                	xparams.toArray(new String[xparams.size()]),
                	unitparams.toArray(new String[unitparams.size()])
                );
            }
        } else {
            // The full list is in row order and includes the Time row.
            ArrayList<String> yparams = new ArrayList<String>();
            
            for(int row=0;row<data.length;row++)
                yparams.add(paraWrappers[row].getName());

            String[] yp = new String[yparams.size()];
            for(int j=0;j<yp.length;j++)
            	yp[j] = yparams.get(j);

            for(ParameterListener listener : listenerList) {
            	listener.onParameterChange(yp);
            }
        }

    }
    
    private void fireXParameterEvent() {
    	for(ParameterListener listener : listenerList) {
    		listener.onXParameterChange();
    	}
    }
    
    private void fireParameterValueUpdateEvent() {
    	for(ParameterListener listener : listenerList) {
    		listener.onParameterValueUpdate();
    	}
    }

    private void refresh() {
    	try{
			if(stop_mode)
    			return;

    		// Only the first Variable[] array of the device's list is used.
    		List<Variable[]> array = device.getVariableList(params, false);
    		Variable[] vars = array.get(0);
    		
    		// A rebuild happens only when the row count differs from the variable count plus the
    		// Time row; otherwise rows are matched by index, not by name.
    		if(data == null || data.length != vars.length+1) {
    			synchronized(this) {
	    			if(scope != null) {
	    				// Old wrappers are dropped, so their traces and cursors are removed from
	    				// the scope first.
	    				scope.removeAllParameters();
	    				scope.removeAllCursors();
	    			}
	    			
	    			data = new Object[vars.length+1][columnNames.length];
	    			paraWrappers = new ScopeParameterWrapper[vars.length+1];
	    			
					// The Time sampler ignores stored values and reports the current milliseconds
					// for both the sample and the latest value.
					ScopeSamplerC timesampler = new ScopeSamplerC(2, "Time") {
						
						@Override
						public Sample getLatestSample() {
				    		long t = System.currentTimeMillis();
				    		return new Sample(t,t,t,0.001f,0.001f);
						}

						@Override
						public Number getLatestValue() {
							return System.currentTimeMillis();
						}
					};
					
	    			paraWrappers[0] = new ScopeParameterWrapper(timesampler, null) {
		    				@Override
		    				public double getMultiplier() {
		    					// Scales milliseconds to seconds for display, matching the "s"
		    					// unit.
		    					return 0.001;
		    				}
	    				};
	    			paraWrappers[0].getSampler().setUnit("s");
	    			
	    			// The scale and midpoint are in milliseconds: 1000 per division and 5000 for
	    			// the midpoint, which read as 1 s and 5 s after the multiplier.
	    			paraWrappers[0].setYDiv(1000, true);
	    			paraWrappers[0].setYMid(5000, true, true);
	    			paraWrappers[0].setWrapped(true);
	                Color wh = new Color(255, 255, 255);
	                paraWrappers[0].setColor(wh);
	                
	                data[0][ScopeTableModel.NAME] = "Time";
					data[0][ScopeTableModel.UNIT] = "s";
					date.setTime(System.currentTimeMillis());
					data[0][ScopeTableModel.VALUE] = dateFormat.format(date);
					data[0][ScopeTableModel.COLOR] = wh;
	                data[0][ScopeTableModel.SHOW] = new Boolean(false);
	                data[0][ScopeTableModel.WRAP] = new Boolean(true);
	                data[0][ScopeTableModel.YDIV] = paraWrappers[0].getYDiv();
	                data[0][ScopeTableModel.YMID] = paraWrappers[0].getYMid();
	                data[0][ScopeTableModel.XAXIS] = "Time";
	                data[0][ScopeTableModel.SSIZE] = 1;
	                
	                // Each variable row starts with sampler capacity 1, the Time row as its
	                // x-axis, a random color, hidden, and writeable unless the variable is
	                // READ_ONLY.
	                for(int i=1;i<vars.length+1;i++) {
	                	Color cl = generateColor();
	                	
                		Variable var = vars[i-1];
                		paraWrappers[i] = new ScopeParameterWrapper(new ScopeSampler(1, var.getName()));
                		paraWrappers[i].setXWrapper(paraWrappers[0]);
	                	paraWrappers[i].getSampler().setUnit(var.getUnit());
	                	paraWrappers[i].setWrapped(false);
	                	paraWrappers[i].setColor(cl);
	                	paraWrappers[i].setWriteable(
	                			var.getAccess() != Variable.Access.READ_ONLY
	                        );

	                    data[i][ScopeTableModel.NAME] = var.getName();
	                    data[i][ScopeTableModel.UNIT] = var.getUnit() != null ? var.getUnit() : "";
	                    data[i][ScopeTableModel.VALUE] = var.getFormattedValueString();
	                    // The scale and offset cells are divided by 1000 when a row is first
	                    // built.
	                    data[i][ScopeTableModel.YDIV] = paraWrappers[i].getYDiv() / 1000.0;
	                    data[i][ScopeTableModel.YMID] = paraWrappers[i].getYMid() / 1000.0;
	                    data[i][ScopeTableModel.COLOR] = cl;
	                    data[i][ScopeTableModel.SHOW] = new Boolean(false);
	                    data[i][ScopeTableModel.WRAP] = new Boolean(false);
	                    data[i][ScopeTableModel.XAXIS] = "Time";
	                    data[i][ScopeTableModel.SSIZE] = 1;
	                }
    			}
            	// After a rebuild nothing is shown yet, so only the full parameter list is sent.
            	fireParameterEvent(false);
    		}
    		else {
                for(int i=1;i<vars.length+1;i++) {
                    Variable var = vars[i-1];
                    data[i][ScopeTableModel.VALUE] = var.getFormattedValueString();
                    // Every row receives a sample on each refresh, hidden ones included; with
                    // capacity 1 a hidden row keeps only its latest value.
                    paraWrappers[i].addSample(var);
    	            data[i][ScopeTableModel.YDIV] = paraWrappers[i].getYDiv();
    	            data[i][ScopeTableModel.YMID] = paraWrappers[i].getYMid();
                }
				date.setTime(System.currentTimeMillis());
                data[0][ScopeTableModel.VALUE] = dateFormat.format(date);
                // The Time row's cells show seconds: a scale of 1000 becomes 1.0.
                data[0][ScopeTableModel.YDIV] = paraWrappers[0].getYDiv() / 1000.0;
                data[0][ScopeTableModel.YMID] = paraWrappers[0].getYMid() / 1000.0;
    		}
    	} catch (Exception e) {
	        // Any failure, including a missing device or an empty variable list, is reported as a
	        // warning and not rethrown.
	        Notification.report(this.toString(),
	        		Severity.WARNING, "Scope Table initialization failed: " + e.getMessage());
    	}
    	// Reached after both a rebuild and a failure, but skipped by the stop-mode return.
    	fireParameterValueUpdateEvent();
    }
    
    private Color generateColor() {
        // Only the hue is random, with full saturation and brightness, so two rows can get nearly
        // the same color.
        Random random = new Random();
        float hue = random.nextFloat();
        float saturation = 1f;
        float luminance = 1f;
        return Color.getHSBColor(hue, saturation, luminance);
    }
}
