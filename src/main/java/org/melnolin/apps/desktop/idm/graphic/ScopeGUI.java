/*
 * Builds and drives a scope window: a renderer in the top of a split pane, and below it either a
 * signal table or a cursor table, with a vertical toolbar on the right. The constructor lays out
 * the frame, toolbar, export chooser and shortcut. setDevice must be called before the tables,
 * models, mouse listener and 100 ms repaint timer exist, and most toolbar actions do nothing until
 * then. The signal model reports to this frame through the ParameterListener callbacks, which
 * refresh the title, the combo-box editors and the row filters. A shared cursorMode flag decides
 * whether the scale and offset buttons act on the selected signal row or the selected cursor row,
 * and closing the window calls reset.
 */
package org.melnolin.apps.desktop.idm.graphic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.ToggleToolBarButton;
import org.melnolin.apps.desktop.idm.ToolBarButton;
import org.melnolin.apps.desktop.idm.scope.ScopeRenderMode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.PresetConfig;

/**
 * Scope GUI frame with the scope renderer, signal and cursor tables. Handles input.
 */
@SuppressWarnings("serial")
public class ScopeGUI extends JFrame implements ParameterListener
{
	/**
	 * Names of the x-axis parameters reported active by the last onActiveParameterChange; the
	 * signal row filter keeps rows whose first column matches one of them.
	 */
	private final ArrayList<String> active_x = new ArrayList<String>();
	/**
	 * Names of the active plotted parameters, in the order received; the signal row filter also
	 * matches these against the first column.
	 */
	private final ArrayList<String> active_y = new ArrayList<String>();
	
	private JPanel contentPane;
	
	/**
	 * Device feeding the signal model; non-null means setDevice already ran, so later calls are
	 * ignored until reset sets it back to null.
	 */
	private Device device;
	
    /**
     * Swing timer created in setDevice that fires repaintListener every 100 ms; it is stopped and
     * replaced if setDevice runs again, and stopped by reset.
     */
    private Timer displayTimer;
	private JTable signalTable;
	private JTable cursorTable;
	/**
	 * True while the cursor table is shown; the scale and offset buttons then edit the selected
	 * cursor instead of the selected signal.
	 */
	private boolean cursorMode = false;
	/**
	 * Editor for the signal table's column 8, refilled with all parameter names on each
	 * onParameterChange.
	 */
	private JComboBox<String> parameterChooser;
	/**
	 * Editor for the cursor table's column 7, refilled with the active y parameters followed by
	 * any x parameters not already listed, on each onActiveParameterChange.
	 */
	private JComboBox<String> cursorParameterChooser;
    /**
     * Periodic repaint of both tables, so changing model values show up without a model event. A
     * Swing Timer fires on the event dispatch thread, so an exception is reported as a warning
     * here instead of escaping into it; either table may still be null.
     */
    private ActionListener repaintListener = new ActionListener()
    {
       public void actionPerformed(ActionEvent event)
       {
    	   try 
    	   {
        	   if (cursorTable != null)
        		   cursorTable.repaint();
        	   if (signalTable != null)
        		   signalTable.repaint(); 		   
    	   }
    	   catch(Exception e)
    	   {
    		   Notification.report("Scope GUI", Severity.WARNING,"Exception while repainting tables: " + e.toString());
    	   }
    	   
       }
    };
	
	private ScopeMultiRender scopeRender;
	private JScrollPane scrollPane;
	private JSplitPane splitPane;
	private JToolBar toolBar;
	private JToggleButton tglbtnStop;
	private JToggleButton tglbtnDPO;
	private JToggleButton tglbtnHide;
	private JButton btnXIncrease;
	private JButton btnXDecrease;
	private JButton btnOffsetUp;
	private JButton btnOffsetDown;
	private JButton btnSettings;
	private JButton btnAutoFit;
	private JButton btnExport;
	private JButton btnCursor;
	private JButton btnAddCursor;
	private JButton btnRemoveCursor;
	private JButton btnClear;
	
	private ScopeSettingsDialog settingsDialog;
	private JFileChooser fcExport;
	private ScopeMouseListener scopeListener;
	/**
	 * Properties handed unchanged to each ScopeTableModel that setDevice creates.
	 */
	private Properties params;
	
	/**
	 * Create the frame.
	 */
	public ScopeGUI(Properties params) 
	{
		super();
		setTitle("Scope");
		// Configuration source for the saved window size read at the end of the constructor.
		PresetConfig prefs = ConfigHandler.getInstance();
		this.params = params;
		// Only the position lasts: pack at the end resizes the frame to the preferred size taken
		// from the configuration.
		setBounds(100, 100, 640, 700);
		setMinimumSize(new Dimension(490,500));
		
		// Icon
		ImageIcon image = new ImageIcon(this.getClass().getResource(CacheValueHelper.getInstance().getMainIconPath()));
		this.setIconImage(image.getImage());
		
		// Export chooser
		fcExport = new JFileChooser();
		fcExport.setDialogType(JFileChooser.SAVE_DIALOG);
		fcExport.setMultiSelectionEnabled(false);
		// With the accept-all filter removed, the current filter is the PNG or the CSV one, so the
		// export action can pick the format by comparing it.
		fcExport.setAcceptAllFileFilterUsed(false);
		FileFilter filter_csv = new FileNameExtensionFilter(".csv","csv");
		FileFilter filter_png = new FileNameExtensionFilter(".png","png");
		fcExport.addChoosableFileFilter(filter_png);
		fcExport.addChoosableFileFilter(filter_csv);
		fcExport.setFileFilter(filter_png);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		splitPane = new JSplitPane();
		// The top component, the renderer, gets 60 percent of any extra height when the window
		// grows; setParameter raises this to 0.9.
		splitPane.setResizeWeight(0.6);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		contentPane.add(splitPane,BorderLayout.CENTER);	
		
		scopeRender = new ScopeMultiRender();		
		Dimension minimumSize = new Dimension(300,300);
		scopeRender.setMinimumSize(minimumSize);
		splitPane.setLeftComponent(scopeRender);
		// Starts empty; setDisplayMode puts the signal or cursor table in its viewport.
		scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);
		
		toolBar = new JToolBar();
		toolBar.setOrientation(SwingConstants.VERTICAL);
		contentPane.add(toolBar, BorderLayout.EAST);
		
		tglbtnStop = new ToggleToolBarButton("Stop",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/media-playback-stop.png")));
		// Passes the toggle state to the signal model's stop mode; ignored before setDevice.
		tglbtnStop.addActionListener(e -> {
			if (signalTable !=null) 
			{
				ScopeTableModel model = (ScopeTableModel)signalTable.getModel();				
				model.setStopMode(tglbtnStop.isSelected());
			}
		});
		toolBar.add(tglbtnStop);
		
		tglbtnDPO = new ToggleToolBarButton("DPO",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/places/start-here.png")));
		tglbtnDPO.addActionListener(e -> {
			if (scopeRender !=null)
			{
				scopeRender.setDPO(tglbtnDPO.isSelected());				
			}		
		});
		toolBar.add(tglbtnDPO);
		
		tglbtnHide = new ToggleToolBarButton("Selected",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/status/folder-open.png")));
		// While selected, the signal table shows only active rows and the cursor table only rows
		// whose column 6 is true.
		tglbtnHide.addActionListener(e -> {
			toggleFilter(tglbtnHide.isSelected());
		});
		toolBar.add(tglbtnHide);
		
		btnXIncrease = new ToolBarButton("Scale +",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/list-add.png")));
		// In cursor mode this adjusts the selected cursor's interval, otherwise the selected
		// signal's parameter interval. getSelectedRow returns a view row, which is converted to a
		// model row because the filter can hide rows, so the two indices can differ. With no
		// selection (-1) nothing happens.
		btnXIncrease.addActionListener(e -> {
			if (cursorMode) 
			{
				if (cursorTable !=null) 
				{
					CursorTableModel model = (CursorTableModel)cursorTable.getModel();
					int inx = cursorTable.getSelectedRow();
					if (inx >= 0) {
						model.adjustCursorInterval(true,cursorTable.convertRowIndexToModel(inx));
					}
				}
			}
			else
			{
				if (signalTable !=null) 
				{
					ScopeTableModel model = (ScopeTableModel)signalTable.getModel();
					int inx = signalTable.getSelectedRow();
					if (inx >= 0) {
						model.adjustParameterInterval(false,signalTable.convertRowIndexToModel(inx));
					}
				}
			}
		});
		toolBar.add(btnXIncrease);
		
		btnXDecrease = new ToolBarButton("Scale -",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/list-remove.png")));
		// Mirror of the Scale + action with each boolean flag inverted; the same view-to-model
		// conversion and no-selection check apply.
		btnXDecrease.addActionListener(e -> {
			if (cursorMode) 
			{
				if (cursorTable !=null) 
				{
					CursorTableModel model = (CursorTableModel)cursorTable.getModel();
					int inx = cursorTable.getSelectedRow();
					if (inx >= 0) {
						model.adjustCursorInterval(false,cursorTable.convertRowIndexToModel(inx));
					}
				}
			}
			else
			{	
				if (signalTable !=null) 
				{
					ScopeTableModel model = (ScopeTableModel)signalTable.getModel();
					int inx = signalTable.getSelectedRow();
					if (inx >= 0) {
						model.adjustParameterInterval(true,signalTable.convertRowIndexToModel(inx));
					}
				}
			}
		});
		toolBar.add(btnXDecrease);
		
		btnOffsetUp = new ToolBarButton("Offset +",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/go-down.png")));
		// In cursor mode this moves the selected cursor's value, otherwise the selected signal's
		// offset; setDisplayMode relabels the button to match.
		btnOffsetUp.addActionListener(e -> {
			if (cursorMode) 
			{
				if (cursorTable !=null) 
				{
					CursorTableModel model = (CursorTableModel)cursorTable.getModel();
					int inx = cursorTable.getSelectedRow();
					if (inx >= 0) {
						model.adjustCursorValue(false,cursorTable.convertRowIndexToModel(inx));
					}
				}
			}
			else
			{	
				if (signalTable !=null) 
				{
					ScopeTableModel model = (ScopeTableModel)signalTable.getModel();
					int inx = signalTable.getSelectedRow();
					if (inx >= 0) {
						model.adjustParameterOffset(true,signalTable.convertRowIndexToModel(inx));
					}
				}
			}
		});
		toolBar.add(btnOffsetUp);
		
		btnOffsetDown = new ToolBarButton("Offset -",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/go-up.png")));
		// Counterpart of the Offset + action with the boolean flags swapped.
		btnOffsetDown.addActionListener(e -> {
			if (cursorMode) 
			{
				if (cursorTable !=null) 
				{
					CursorTableModel model = (CursorTableModel)cursorTable.getModel();
					int inx = cursorTable.getSelectedRow();
					if (inx >= 0) {
						model.adjustCursorValue(true,cursorTable.convertRowIndexToModel(inx));
					}
				}
			}
			else
			{
				if (signalTable !=null) 
				{
					ScopeTableModel model = (ScopeTableModel)signalTable.getModel();
					int inx = signalTable.getSelectedRow();
					if (inx >= 0) {
						model.adjustParameterOffset(false,signalTable.convertRowIndexToModel(inx));
					}
				}
			}
		});
		toolBar.add(btnOffsetDown);
		
		btnSettings = new ToolBarButton("Settings",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/categories/applications-system.png")));
		btnSettings.addActionListener(e -> {
			if (scopeRender !=null) 
			{
				// The dialog is built once and reused; later clicks rebind it to the renderer
				// through setScope before showing it again.
				if (settingsDialog == null) {
					settingsDialog = new ScopeSettingsDialog(scopeRender,this);
				}
				else {
					settingsDialog.setScope(scopeRender);
				}
				settingsDialog.setVisible(true);
			}
		});
		toolBar.add(btnSettings);
		
		btnAutoFit = new ToolBarButton("AutoFit",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/view-fullscreen.png")));
		btnAutoFit.addActionListener(e -> {
			if (signalTable !=null) 
			{
				ScopeTableModel model = (ScopeTableModel)signalTable.getModel();				
				model.setAutoFit();
			}
		});
		toolBar.add(btnAutoFit);
		
		btnExport = new ToolBarButton("Export",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/document-save.png")));
		btnExport.addActionListener(e -> {
			if (scopeRender !=null) {
				// The dialog opens in the process working directory each time, whatever directory
				// the last export used.
				String currentDir = System.getProperty("user.dir");
				fcExport.setCurrentDirectory(new File(currentDir));
				fcExport.setDialogTitle("Select Export File");
				// The suggested name comes from the title with separators replaced and epoch
				// milliseconds appended, e.g. title "Scope: a, b" becomes "Scope: a_b", then
				// "Scope_a_b", then "Scope_a_b_" followed by the millisecond count.
				String d = getTitle();
				d = d.replaceAll(", ", "_");
				d = d.replaceAll(": ", "_");
				fcExport.setSelectedFile(new File(d+"_"+System.currentTimeMillis()));
				int returnVal = fcExport.showSaveDialog(this); 
				if (returnVal == JFileChooser.APPROVE_OPTION) 
				{
					File file = fcExport.getSelectedFile();
					// The extension is appended to the chosen absolute path, and the format
					// follows the active filter rather than the typed name; e.g. choosing "out"
					// with the CSV filter writes out.csv through exportSamples.
					if (fcExport.getFileFilter().equals(filter_csv)) {
						File expofile = new File(file.getAbsolutePath()+".csv");
						scopeRender.exportSamples(expofile);
					}
					else if (fcExport.getFileFilter().equals(filter_png)) {
						File expofile = new File(file.getAbsolutePath()+".png");
						scopeRender.exportImage(expofile);
					}
				}
			}
		});
		toolBar.add(btnExport);
		
		btnCursor = new ToolBarButton("Cursor",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/emblems/emblem-symbolic-link.png")));
		btnCursor.addActionListener(e -> {
			// Flips between the signal and cursor tables; this also runs before setDevice, when
			// the table put in the viewport is still null.
			setDisplayMode(!cursorMode);
		});
		toolBar.add(btnCursor);
		
		btnAddCursor = new ToolBarButton("Add",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/contact-new.png")));
		// Adds a cursor, then requests a selection from row 0 to the last view row; under the
		// single-selection mode set in setDevice, Swing keeps only the second index, so the last
		// row ends up selected.
		btnAddCursor.addActionListener(e -> {
			if (cursorTable !=null) {
				CursorTableModel model = (CursorTableModel)cursorTable.getModel();
				model.addEmptyCursor();
				if (cursorTable.getRowCount() > 0) {
					cursorTable.setRowSelectionInterval(0, cursorTable.getRowCount()-1);
				}
				cursorTable.repaint();
			}
		});
		toolBar.add(btnAddCursor);
		
		btnRemoveCursor = new ToolBarButton("Remove",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/edit-cut.png")));
		btnRemoveCursor.addActionListener(e -> {			
			if (cursorTable !=null) 
			{
				CursorTableModel model = (CursorTableModel)cursorTable.getModel();
				// With no selected row inx stays -1 and reaches removeCursor as is; otherwise it
				// is converted to a model index first.
				int inx = cursorTable.getSelectedRow();
				if (inx >= 0) {
					inx = cursorTable.convertRowIndexToModel(inx);
				}
				model.removeCursor(inx,true);
			}
		});
		toolBar.add(btnRemoveCursor);
		
		btnClear = new ToolBarButton("Clear",new ImageIcon(this.getClass().getResource(
				"/org/freedesktop/tango/22x22/actions/edit-clear.png")));
		btnClear.addActionListener(e -> {
			if (signalTable !=null)	{
				ScopeTableModel model = (ScopeTableModel)signalTable.getModel();	
				model.clearAllSamplers();
			}
		});
		toolBar.add(btnClear);
		
		// These buttons copy the Settings button's preferred, minimum and maximum sizes so they
		// share one size in the vertical toolbar.
		tglbtnStop.setPreferredSize(btnSettings.getPreferredSize());
		btnAutoFit.setPreferredSize(btnSettings.getPreferredSize());
		btnXIncrease.setPreferredSize(btnSettings.getPreferredSize());
		btnXDecrease.setPreferredSize(btnSettings.getPreferredSize());
		btnExport.setPreferredSize(btnSettings.getPreferredSize());
		btnClear.setPreferredSize(btnSettings.getPreferredSize());
		tglbtnDPO.setPreferredSize(btnSettings.getPreferredSize());
		btnCursor.setPreferredSize(btnSettings.getPreferredSize());
		btnAddCursor.setPreferredSize(btnSettings.getPreferredSize());
		btnRemoveCursor.setPreferredSize(btnSettings.getPreferredSize());
		
		tglbtnStop.setMinimumSize(btnSettings.getMinimumSize());
		btnAutoFit.setMinimumSize(btnSettings.getMinimumSize());
		btnXIncrease.setMinimumSize(btnSettings.getMinimumSize());
		btnXDecrease.setMinimumSize(btnSettings.getMinimumSize());
		btnExport.setMinimumSize(btnSettings.getMinimumSize());
		btnClear.setMinimumSize(btnSettings.getMinimumSize());
		tglbtnDPO.setMinimumSize(btnSettings.getMinimumSize());
		btnCursor.setMinimumSize(btnSettings.getMinimumSize());
		btnAddCursor.setMinimumSize(btnSettings.getMinimumSize());
		btnRemoveCursor.setMinimumSize(btnSettings.getMinimumSize());
		
		tglbtnStop.setMaximumSize(btnSettings.getMaximumSize());
		btnAutoFit.setMaximumSize(btnSettings.getMaximumSize());
		btnXIncrease.setMaximumSize(btnSettings.getMaximumSize());
		btnXDecrease.setMaximumSize(btnSettings.getMaximumSize());
		btnExport.setMaximumSize(btnSettings.getMaximumSize());
		btnClear.setMaximumSize(btnSettings.getMaximumSize());
		tglbtnDPO.setMaximumSize(btnSettings.getMaximumSize());
		btnCursor.setMaximumSize(btnSettings.getMaximumSize());
		btnAddCursor.setMaximumSize(btnSettings.getMaximumSize());
		btnRemoveCursor.setMaximumSize(btnSettings.getMaximumSize());
		
		// Add and Remove act only on the cursor table, so they start disabled; setDisplayMode
		// enables them in cursor mode.
		btnAddCursor.setEnabled(false);
		btnRemoveCursor.setEnabled(false);
		
		addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent arg0) {}

			@Override
			public void windowClosing(WindowEvent arg0) 
			{
				// Closing the window stops the repaint timer and releases the device driver.
				reset();
			}

			@Override
			public void windowClosed(WindowEvent arg0) {}

			@Override
			public void windowIconified(WindowEvent arg0) {}

			@Override
			public void windowDeiconified(WindowEvent arg0) {}

			@Override
			public void windowActivated(WindowEvent arg0) {}

			@Override
			public void windowDeactivated(WindowEvent arg0) {}
        	
        });
// shortcut for render mode
    	KeyStroke modeShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_MASK);
		
		// Bound on the root pane with WHEN_IN_FOCUSED_WINDOW so Alt+M works whichever child
		// component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(modeShortcut, "modeShortcut");
		// A minimal Action with no stored properties that always reports itself enabled; only
		// actionPerformed does work.
		getRootPane().getActionMap().put("modeShortcut", new Action() {

			@Override
			public Object getValue(String key) {
				return null;
			}

			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				if (scopeRender !=null) {
					ScopeRenderMode mode = scopeRender.getRenderMode();
					// Cycles to the next render mode, then refreshes an existing settings dialog
					// so it shows the new mode.
					scopeRender.setRenderMode(ScopeRenderMode.getNext(mode));
					if (settingsDialog !=null) {
						settingsDialog.setScope(scopeRender);
					}
				}
			}

			@Override
			public void putValue(String key, Object value) {}

			@Override
			public void addPropertyChangeListener(PropertyChangeListener listener) {}

			@Override
			public boolean isEnabled() {
				return true;
			}

			@Override
			public void removePropertyChangeListener(PropertyChangeListener listener) {}

			@Override
			public void setEnabled(boolean bool) {}	
        	
        });
        // Saved window size, 800 per side by default; the renderer prefers 60 percent of it, e.g.
        // 800 x 800 gives 480 x 480, in line with the split pane's 0.6 weight.
        int w = prefs.getMiscIntegerValue("SCOPE_WIDTH", 800);
		int h = prefs.getMiscIntegerValue("SCOPE_HEIGHT", 800);
		scopeRender.setPreferredSize(new Dimension((int)(0.6*w),(int)(0.6*h)));
        this.setPreferredSize(new Dimension(w,h));
        // pack sizes the frame to its preferred size, replacing the 640 x 700 from setBounds.
        this.pack();
        
	}

	/**
	 * Wires everything that depends on a device: signal and cursor models, their tables, editors,
	 * sorters, mouse listener and repaint timer. Only the first non-null device after construction
	 * or reset is taken; a null device, or a call while one is attached, does nothing.
	 */
	public void setDevice(Device device)
	{
		
		if (this.device == null && device != null) 
		{
			this.device = device;
			ScopeTableModel model = new ScopeTableModel(scopeRender,device,params);
			CursorTableModel cursorModel = new CursorTableModel(scopeRender,model);
			parameterChooser = new JComboBox<String>();
			cursorParameterChooser = new JComboBox<String>();
			signalTable = new JTable(model);
			cursorTable = new JTable(cursorModel);
			
			// Both this frame and the cursor model follow parameter changes of the signal model.
			model.addParameterListener(this);
			model.addParameterListener(cursorModel);
			signalTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
			signalTable.setDefaultEditor(Color.class, new ColorEditor());
			cursorTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
			cursorTable.setDefaultEditor(Color.class, new ColorEditor());
			// x parameter column
			TableColumn xcol = 
				signalTable.getColumnModel().getColumn(8);
			// Column 8 is edited through a combo box whose items onParameterChange supplies.
			xcol.setCellEditor(new DefaultCellEditor(parameterChooser));

			// Single selection keeps getSelectedRow meaningful for the toolbar actions, which each
			// act on one row.
			signalTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			// cursor parameter column
			TableColumn paracol = 
					cursorTable.getColumnModel().getColumn(7);
			paracol.setCellEditor(new DefaultCellEditor(cursorParameterChooser));

			cursorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			// The sorter exists so row filters can be applied; isSortable returning false stops
			// header clicks from reordering rows.
			TableRowSorter<ScopeTableModel> sorter = new 
					TableRowSorter<ScopeTableModel>(model){
				@Override
				public boolean isSortable(int column) {return false;}
			    		
			};
			signalTable.setRowSorter(sorter);
			
			TableRowSorter<CursorTableModel> sorterc = new 
					TableRowSorter<CursorTableModel>(cursorModel){
				@Override
				public boolean isSortable(int column) {return false;}
			    		
			};
			cursorTable.setRowSorter(sorterc);
			
			// The listener from an earlier device is removed first, so the renderer does not keep
			// driving the previous tables.
			if (scopeListener !=null) {
				scopeRender.removeMouseListener(scopeListener);
				scopeRender.removeMouseWheelListener(scopeListener);
			}
			scopeListener = new ScopeMouseListener(signalTable,cursorTable);
			scopeRender.addMouseListener(scopeListener);
			scopeRender.addMouseWheelListener(scopeListener);
			
			// Shows the signal table first and tells the new mouse listener it is in signal mode.
			setDisplayMode(false);
			// An earlier timer is stopped before a new one replaces it, otherwise both would keep
			// firing.
			if (displayTimer != null)
			{
	        	displayTimer.stop();
			}
			displayTimer = new Timer(100, repaintListener);
		    displayTimer.setInitialDelay(100);
		    displayTimer.start();
		}
	}
	
	/**
	 * Selects the signal row for parameter, scrolls to it, turns on the Selected filter and gives
	 * the renderer more room. It reads signalTable without a null check, so setDevice must have
	 * run. For a negative result from the model nothing changes.
	 */
	public void setParameter(String parameter)
	{
		ScopeTableModel model = (ScopeTableModel)signalTable.getModel();
		
		int res = model.setParameter(parameter);
		if (res >=0) {
			// The model returns a model row; it is converted to a view row before selecting,
			// because the filter may hide rows above it.
			int row = signalTable.convertRowIndexToView(res);
			signalTable.setRowSelectionInterval(row, row);
			signalTable.scrollRectToVisible(new Rectangle(signalTable.getCellRect(row, 0, true)));
			tglbtnHide.setSelected(true);
			toggleFilter(tglbtnHide.isSelected());
			// From now on the renderer gets 90 percent of any extra height.
			splitPane.setResizeWeight(0.9);
			splitPane.repaint();
		}
	}
	
	/**
	 * Stops the repaint timer and, once tables exist, asks the device to clear this model's driver
	 * and drops the device, so setDevice accepts a device again. Tables, models and listeners stay
	 * until the next setDevice replaces them.
	 */
	public void reset()
	{
		if (displayTimer != null)
		{
        	displayTimer.stop();
		}
		if (signalTable != null) 
		{
			ScopeTableModel model = (ScopeTableModel)signalTable.getModel();
            if (device != null) {
            	device.clearDriver(model);
            }
            device = null;
		}
	}
	
	/**
	 * Rebuilds the active-name lists, title and cursor choices, then reapplies the current filter.
	 * For example parameters {a, b} and x_parameters {t, a} give the title "Scope: a, b", active_y
	 * [a, b], active_x [t, a] and cursor choices a, b, t, since x names already listed are
	 * skipped. With null or empty parameters only the title goes back to "Scope" and both lists
	 * keep their previous contents.
	 */
	@Override
	public void onActiveParameterChange(String [] parameters, String [] x_parameters, String [] matchingUnitParameters) 
	{
		if (parameters != null && parameters.length !=0) {
			active_x.clear();
			active_y.clear();
			ArrayList<String> options = new ArrayList<String>();
			StringBuilder sb = new StringBuilder("Scope: ");
			cursorParameterChooser.removeAllItems();
			for (int i=0;i<parameters.length;i++) 
			{
				active_y.add(parameters[i]);
				sb.append(parameters[i]);
				if (i<parameters.length-1) {
					sb.append(", ");
				}
				options.add(parameters[i]);
			}
			for (String x : x_parameters) 
			{
				active_x.add(x);
				if (!options.contains(x)) {
					options.add(x);
				}
			}
			setTitle(sb.toString());
			for (String x : options) {
				cursorParameterChooser.addItem(x);
			}
		}
		else {
			setTitle("Scope");
		}
		toggleFilter(tglbtnHide.isSelected());
	}

	/**
	 * Refills the column 8 choices with all parameter names. Switching the filter off first
	 * installs a fresh sorter built against the model's current rows; it is then switched back on
	 * if the Selected toggle is down.
	 */
	@Override
	public void onParameterChange(String[] parameters) 
	{
		if (parameters != null && parameterChooser !=null && cursorParameterChooser !=null) {
			parameterChooser.removeAllItems();
			for (int i=0;i<parameters.length;i++) 
			{
				parameterChooser.addItem(parameters[i]);
			}
			toggleFilter(false);
			toggleFilter(tglbtnHide.isSelected());
		}
	}

	@Override
	public void onParameterValueUpdate() { }
	
	/**
	 * The x parameters may have changed, so the filter is reapplied with the current toggle state.
	 */
	@Override
	public void onXParameterChange() {
		toggleFilter(tglbtnHide.isSelected());
	}

	/**
	 * Swaps the table in the scroll pane, relabels the shared toolbar buttons for the mode,
	 * enables Add and Remove only for cursors, records the mode and tells the mouse listener
	 * whether it acts on signals.
	 */
	private void setDisplayMode(boolean cursor)
	{
		scrollPane.getViewport().removeAll();
		if (cursor) 
		{
			scrollPane.setViewportView(cursorTable);
	    	btnCursor.setText("Signal");
	    	btnOffsetUp.setText("Value -");
	    	btnOffsetDown.setText("Value +");
	    	btnXIncrease.setText("Step +");
	    	btnXDecrease.setText("Step -");
	    	btnAddCursor.setEnabled(true);
	    	btnRemoveCursor.setEnabled(true);	
		}
		else 
		{
			scrollPane.setViewportView(signalTable);
	    	btnCursor.setText("Cursor");
	    	btnOffsetUp.setText("Offset +");
	    	btnOffsetDown.setText("Offset -");
	    	btnXIncrease.setText("Scale +");
	    	btnXDecrease.setText("Scale -");	
	    	btnAddCursor.setEnabled(false);
	    	btnRemoveCursor.setEnabled(false);	
		}
    	
    	cursorMode = cursor;
    	if (scopeListener != null)
    	{
    		scopeListener.setSignalMode(!cursor);
    	}
	}
	
	/**
	 * With on, installs a row filter on each table's current sorter; with off, replaces each
	 * sorter with a new unsortable one, which drops any filter. Signal rows pass when column 0
	 * holds an active y or x name; cursor rows pass when column 6 holds Boolean true. Tables not
	 * yet created are skipped.
	 */
	private void toggleFilter(boolean on)
	{
		if (signalTable !=null) {
			ScopeTableModel model = (ScopeTableModel)signalTable.getModel();
			@SuppressWarnings("unchecked")
			TableRowSorter<ScopeTableModel> sorter = (TableRowSorter<ScopeTableModel>) signalTable.getRowSorter();
			// Returning here also leaves the cursor table untouched.
			if (sorter == null) {
				return;
			}
		
			if (on) 
			{
				RowFilter<ScopeTableModel,Object> filter = new RowFilter<ScopeTableModel,Object>()
				{
		
			    	@Override
					public boolean include(RowFilter.Entry<? extends ScopeTableModel, ? extends Object> entry) 
					{
						// Column 0 is compared by name against both lists; a null value never
						// passes.
						Object d = entry.getValue(0);
						if (d !=null) {
							if (active_y.contains(d)) 
								return true;
							else if (active_x.contains(d))
								return true;
						}
						return false;
					}
			    	
			    };
			    sorter.setRowFilter(filter);
			}
			else {
				TableRowSorter<ScopeTableModel> sorterc = new 
						TableRowSorter<ScopeTableModel>(model){
					@Override
					public boolean isSortable(int column) {return false;}
				    		
				};
				signalTable.setRowSorter(sorterc);
			}
		}
		if (cursorTable !=null) {
			CursorTableModel model = (CursorTableModel)cursorTable.getModel();
			@SuppressWarnings("unchecked")
			TableRowSorter<CursorTableModel> sorter = (TableRowSorter<CursorTableModel>) cursorTable.getRowSorter();
			if (sorter == null) {
				return;
			}
		
			if (on) 
			{
				RowFilter<CursorTableModel,Object> filter = new RowFilter<CursorTableModel,Object>()
				{
		
			    	@Override
					public boolean include(RowFilter.Entry<? extends CursorTableModel, ? extends Object> entry) 
					{
						// Only Boolean true passes; false, null or any other value hides the row.
						Object d = entry.getValue(6);
						return d != null && d.equals(true);
					}
			    	
			    };
			    sorter.setRowFilter(filter);
			}
			else {
				TableRowSorter<CursorTableModel> sorterc = new 
						TableRowSorter<CursorTableModel>(model){
					@Override
					public boolean isSortable(int column) {return false;}
				    		
				};
				cursorTable.setRowSorter(sorterc);
			}
		}
		
	}
}
