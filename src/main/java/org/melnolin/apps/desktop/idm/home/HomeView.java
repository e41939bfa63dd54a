package org.melnolin.apps.desktop.idm.home;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.screen.ActivityTablePanel;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.services.logging.LogEntryListener;
import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.utilities.Severity;

/**
 * Main frame with three tabs. It also listens for log entries so that the Activity tab title can
 * show a count of new errors and warnings.
 */
public class HomeView extends JFrame 

	implements LogEntryListener {

	private JPanel contentPane;

	private JTabbedPane tabbedPane;

	private ActivityTablePanel activityTable;
	private HomePanel homeTabPanel;

	private ImageIcon icon;

	private final Properties params = new Properties();

	private static final String TAG = "HomePanel";
	
	/**
	 * Counts open HomeView frames across the application. promptExit only asks the user when this
	 * is the last one.
	 */
	private static int instances = 0;
	
	private final DeviceManager deviceManager;
	
	private SNProtocolManager protocolManager;
	
	private int issueCount = 0;

	int previousSelected = 0;

	private static final String DEFAULT_NAME = CacheValueHelper.getInstance().getAppName() + " Panel";

	/**
	 * Create the frame.
	 */
	public HomeView(final DeviceManager devManager,
			SNProtocolManager protocolManager) {
			
		instances++;
		
		deviceManager = devManager;
		this.protocolManager = protocolManager;
		activityTable = ActivityTablePanel.getSharedInstance();
		LogEntryManager.getInstance().addListener(this);
				
		// Set up parameter holder
		params.setProperty("advanced", "false");
		params.setProperty("development", "false");
		params.setProperty("hidden", "false");

		// so we have a chance to be sure the user wants exit
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				promptExit();
			}
		});

		icon = new ImageIcon(getClass().getResource(
				CacheValueHelper.getInstance().getMainIconPath()));
		setIconImage(icon.getImage());
		
		setTitle(DEFAULT_NAME);
		
		final ImageIcon image = new ImageIcon(getClass().getResource(
			CacheValueHelper.getInstance().getMainIconPath()));
		setIconImage(image.getImage());
		
		setBounds(100, 100, 1100, 700);
		
		setMinimumSize(new Dimension(800, 600));

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		// JTabbedPane.insertTab removes a component that is already in the pane. Ignoring
		// removeTabAt while inserting lets one panel back two tabs.
		tabbedPane = new JTabbedPane(JTabbedPane.TOP) {
		
			// attempt to stop tabs from being removed
			boolean adding = false;

			@Override
			public void removeTabAt(int index) {
				if (!adding)
				super.removeTabAt(index);
			}

			@Override
			public void insertTab(
					String title,
					Icon icon,
					Component component,
					String tip,
					int index) {
				adding = true;
				super.insertTab(title, icon, component, tip, index);
				adding = false;
			}
		}; // End of Override Tabbed Pane

		// Tabs are built before the change listener is added, so adding them calls no switchTabs.
		// This also sets homeTabPanel before switchTabs first runs.
		initializeTabs(tabbedPane);

		tabbedPane.addChangeListener(e -> switchTabs(tabbedPane.getSelectedIndex(), false));

		contentPane.add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.setSelectedIndex(0);

		// Index 0 is already selected after the tabs are added, so setSelectedIndex fires no
		// change event. This call shows the first view, with the about panel.
		switchTabs(tabbedPane.getSelectedIndex(), true);
	}

	@Override
	public void onLogInsert(String module, Severity severity, String message, long last) {

		// Only errors and warnings are counted. Index 2 is Activity, by the order in
		// initializeTabs. The title is left alone while that tab is selected, or before it exists.
		if(severity == Severity.ERROR || severity == Severity.WARNING) {
			
			issueCount++;	
			if(tabbedPane.getSelectedIndex() != 2 && tabbedPane.getTabCount() > 2) {
				tabbedPane.setTitleAt(2, "Activity (" + issueCount + " new)");
			}
		}
	}
	
	protected void promptExit() {
		if(!CacheValueHelper.getInstance().isSystrayEnabled()) {
			//There's no System Tray, since we hide our windows, we give the user an alternative way to close everything.
			if(instances == 1) {
				int res = JOptionPane.showConfirmDialog(this, 
					"Do you want to close " 
					+ CacheValueHelper.getInstance().getAppName() 
					+ "?",
					"Exit", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon);
				// OK_OPTION and YES_OPTION are both 0, so OK exits. Cancel or closing the dialog
				// keeps everything open.
				if(res == JOptionPane.YES_OPTION) System.exit(0);
			}
			else {
				//Just close
				cleanAndExit();
			}
		}
		else {
			//If the user has a Systray supported operating system, this closing window is just a window, 
			//More windows are still open so just close window.
			if(instances == 1) {
				int res = JOptionPane.showConfirmDialog(this, 
						"Do you want " 
						+ CacheValueHelper.getInstance().getAppName() 
						+ " to keep running in Background?",
						"Background Mode", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon);
				// OK_OPTION equals YES_OPTION, so Yes disposes only this frame and the app keeps
				// running. No exits the process; Cancel does nothing.
				if(res == JOptionPane.OK_OPTION) cleanAndExit();
				else if(res == JOptionPane.NO_OPTION) System.exit(0);
			}
			else {
				//Just close
				cleanAndExit();
			}
		}
	}

	private void cleanAndExit() {
		// Keeps the counter from going below zero.
		if(instances > 0) instances--;
		dispose();		
	}
	
	/**
	 * Switch updates the right panel depending on the tab selected
	 * 
	 * @param index Tab selected by the user
	 * @param showAbout If about panel should be shown or not
	 */
	private void switchTabs(int index, boolean showAbout) {
		
		// Tabs 0 and 1 share one HomePanel. Only its view mode changes: DEVICE for index 0,
		// SETTINGS for any other index.
		homeTabPanel.setViewMode(
				index == 0
					? SelectionTree.TabMode.DEVICE
					:SelectionTree.TabMode.SETTINGS, showAbout);
		
		// Reset tabname to "Activity"
		if (index == 2){
			// Opening Activity clears the counter that onLogInsert shows in its title.
			issueCount = 0;
			tabbedPane.setTitleAt(2, "Activity");
		}
			
	}

	/**
	 * Initializes the home tabs
	 */
	private void initializeTabs(JTabbedPane tabbedPane) {
		// The same panel is added as both Settings and Devices. This depends on the removeTabAt
		// override above.
		homeTabPanel = new HomePanel(this, deviceManager, protocolManager, null);
		tabbedPane.removeAll();
		tabbedPane.addTab("Settings", null, homeTabPanel, "Settings");
		tabbedPane.addTab("Devices", null, homeTabPanel, "Devices");
		tabbedPane.addTab("Activity", null, activityTable, "Activity");
	}
}
