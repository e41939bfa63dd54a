/*
 * Swing panel that shows a protocol layer's status, with controls to reset the layer, to open or
 * close a localhost TCP connection, and to run a firmware upgrade over TCP. setHandler installs
 * the layer and refreshes at once. update, which the base class throttles, reads the status and,
 * for layers whose name contains "stream", the connection state and upgrade progress. The upgrade
 * runs on its own thread, and the programming flag links that thread to update, which polls
 * progress only while the flag is set.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.sn.services.http.ApiResponse;
import org.melnolin.sn.services.http.DeviceUpgradeManager;
import org.melnolin.sn.services.http.RStatus;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class CustomProtocolView extends BaseProtocolView {

  /**
   * Program button captions; checkProgrammingStatus and the upgrade thread switch between them.
   */
  private static final String PROGRAM_START = "Start PSoC Bootloader";
  private static final String PROGRAM_PROGRESS = "Programming";

  private JLabel statusLabel;
  private JLabel advancedLabel;
  private JLabel titleLabel;

  /**
   * Layer being shown. It stays null until setHandler receives a non-null layer, and every action
   * checks or casts it.
   */
  private SNProtocol handler = null;

  private JButton resetButton;
  private JButton connectButton;
  private JButton programButton;
  private JLabel programStatusLabel;
  private JLabel programInputLabel;
  private JTextField programInputField;

  /**
   * Set by the upgrade thread once the firmware file is open. It is cleared there, or when the
   * upgrade manager stops reporting the request.
   */
  private boolean programming = false;

  /** Create the panel. */
  public CustomProtocolView() {

    setBorder(BorderFactory.createLineBorder(new Color(238, 238, 238), 20));
    // Grid of seven rows; components use zero weights so they keep their preferred sizes, and the
    // last row and column carry only a Double.MIN_VALUE weight.
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.columnWidths = new int[] {0, 0, 0};
    gridBagLayout.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
    gridBagLayout.columnWeights = new double[] {0.0, 0.0, Double.MIN_VALUE};
    gridBagLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
    setLayout(gridBagLayout);

    titleLabel = new JLabel("Custom Protocol Layer Status");
    titleLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
    GridBagConstraints gbc_Title = new GridBagConstraints();
    gbc_Title.ipady = 5;
    gbc_Title.gridwidth = 2;
    gbc_Title.insets = new Insets(0, 0, 5, 0);
    gbc_Title.fill = GridBagConstraints.HORIZONTAL;
    gbc_Title.gridx = 0;
    gbc_Title.gridy = 0;
    add(titleLabel, gbc_Title);

    // A single space rather than empty text gives the label its row height before the first status
    // arrives.
    statusLabel = new JLabel(" ");
    GridBagConstraints gbc_statusLabel = new GridBagConstraints();
    gbc_statusLabel.anchor = GridBagConstraints.WEST;
    gbc_statusLabel.gridwidth = 2;
    gbc_statusLabel.ipady = 5;
    gbc_statusLabel.insets = new Insets(0, 0, 5, 0);
    gbc_statusLabel.gridx = 0;
    gbc_statusLabel.gridy = 1;
    add(statusLabel, gbc_statusLabel);

    advancedLabel = new JLabel(" ");
    GridBagConstraints gbc_advancedLabel = new GridBagConstraints();
    gbc_advancedLabel.anchor = GridBagConstraints.WEST;
    gbc_advancedLabel.gridwidth = 2;
    gbc_advancedLabel.ipady = 5;
    gbc_advancedLabel.insets = new Insets(0, 0, 5, 0);
    gbc_advancedLabel.gridx = 0;
    gbc_advancedLabel.gridy = 2;
    add(advancedLabel, gbc_advancedLabel);

    // Enabled only for stream layers (see setHandler); update switches its caption to Connect or
    // Disconnect.
    connectButton = new JButton("Connect");
    connectButton.addActionListener(e -> handleConnection());
    GridBagConstraints gbc_connectButton = new GridBagConstraints();
    gbc_connectButton.anchor = GridBagConstraints.WEST;
    gbc_connectButton.insets = new Insets(0, 0, 5, 0);
    gbc_connectButton.gridx = 0;
    gbc_connectButton.gridy = 3;
    add(connectButton, gbc_connectButton);

    resetButton = new JButton("Reset State");
    // Does nothing until a layer is set; otherwise it calls resetParameters with true.
    resetButton.addActionListener(e -> {
      if (handler != null)
        handler.resetParameters(true);
    });
    GridBagConstraints gbc_resetButton = new GridBagConstraints();
    gbc_resetButton.anchor = GridBagConstraints.NORTHWEST;
    gbc_resetButton.insets = new Insets(0, 0, 5, 0);
    gbc_resetButton.gridx = 0;
    gbc_resetButton.gridy = 4;
    add(resetButton, gbc_resetButton);

    programButton = new JButton(PROGRAM_START);
    programButton.addActionListener(e -> handleProgrammer());
    GridBagConstraints gbc_programButton = new GridBagConstraints();
    gbc_programButton.anchor = GridBagConstraints.NORTHWEST;
    gbc_programButton.insets = new Insets(0, 0, 5, 0);
    gbc_programButton.gridx = 0;
    gbc_programButton.gridy = 5;
    add(programButton, gbc_programButton);

    programStatusLabel = new JLabel("");
    GridBagConstraints gbc_programStatusLabel = new GridBagConstraints();
    gbc_programStatusLabel.anchor = GridBagConstraints.NORTHWEST;
    gbc_programStatusLabel.gridwidth = 2;
    gbc_programStatusLabel.ipady = 5;
    gbc_programStatusLabel.insets = new Insets(5, 5, 5, 5);
    gbc_programStatusLabel.gridx = 1;
    gbc_programStatusLabel.gridy = 5;
    add(programStatusLabel, gbc_programStatusLabel);

    programInputLabel = new JLabel("Initialization Sequence:");
    GridBagConstraints gbc_programInputLabel = new GridBagConstraints();
    gbc_programInputLabel.anchor = GridBagConstraints.NORTHWEST;
    gbc_programInputLabel.ipady = 5;
    gbc_programInputLabel.insets = new Insets(0, 0, 0, 5);
    gbc_programInputLabel.gridx = 0;
    gbc_programInputLabel.gridy = 6;
    add(programInputLabel, gbc_programInputLabel);
    // The tooltip states the accepted format that hexStringToByte parses in handleProgrammer.
    programInputLabel.setToolTipText("Optional hex string input, example '01 2a 3f'");

    programInputField = new JTextField();
    GridBagConstraints gbc_programInputField = new GridBagConstraints();
    gbc_programInputField.anchor = GridBagConstraints.NORTHWEST;
    gbc_programInputField.insets = new Insets(5, 5, 5, 0);
    gbc_programInputField.gridwidth = 2;
    gbc_programInputField.gridx = 1;
    gbc_programInputField.gridy = 6;
    programInputField.setColumns(40);
    add(programInputField, gbc_programInputField);

    // The connect button, reset button and input label copy the program button's sizes, so the
    // controls in the first column match.
    connectButton.setMaximumSize(programButton.getMaximumSize());
    connectButton.setMinimumSize(programButton.getMinimumSize());
    connectButton.setPreferredSize(programButton.getPreferredSize());

    resetButton.setMaximumSize(programButton.getMaximumSize());
    resetButton.setMinimumSize(programButton.getMinimumSize());
    resetButton.setPreferredSize(programButton.getPreferredSize());

    programInputLabel.setMaximumSize(programButton.getMaximumSize());
    programInputLabel.setMinimumSize(programButton.getMinimumSize());
    programInputLabel.setPreferredSize(programButton.getPreferredSize());

    // Setting the program button's sizes explicitly fixes them, so switching its caption to
    // "Programming" does not resize it.
    programButton.setMaximumSize(programButton.getMaximumSize());
    programButton.setMinimumSize(programButton.getMinimumSize());
    programButton.setPreferredSize(programButton.getPreferredSize());

    // The minimum size is pinned to the preferred 40-column width so GridBagLayout does not
    // collapse the field when space is short.
    programInputField.setMinimumSize(programInputField.getPreferredSize());

  }

  /**
   * A null argument is ignored and the previous layer stays. A new layer clears programming and
   * calls update directly, bypassing the throttle in updateView.
   */
  public void setHandler(SNProtocol handler) {
    if (handler != null) {
      this.handler = handler;
      String name = this.handler.getProtocolLayerName();
      titleLabel.setText(name + " Layer Status");
      // The Connect button is enabled only when the layer name contains "stream", compared
      // case-insensitively.
      connectButton.setEnabled(name.toLowerCase().contains("stream"));
      programming = false;
      update();
    }
  }

  /**
   * Refreshes the status label. For stream layers it also derives the localhost connection id from
   * the stream port, sets the connect caption from the connection state, and polls upgrade
   * progress.
   */
  @Override
  protected void update() {
    long now = System.currentTimeMillis();

    if (handler != null) {
      String name = handler.getProtocolLayerName();
      statusLabel.setText(handler.getStatus(false));
      if (name.toLowerCase().contains("stream")) {
        // The name test above is what licenses this cast. The port string must parse as an
        // integer, or parseInt throws.
        SNStreamProtocol stream = (SNStreamProtocol) handler;
        int port = Integer.parseInt(stream.getStreamPort());
        TCPConnectionManager manager = TCPConnectionManager.getInstance();
        // The same localhost/port identifier keys both the connection state here and the upgrade
        // request in checkProgrammingStatus.
        String id = manager.calculateIdentifier("localhost", port);
        connectButton.setText(
            manager.isConnected(id) ? "Disconnect" : "Connect");
        advancedLabel.setText(stream.getClientStatus());
        checkProgrammingStatus(id);
      }
    }
  }

  /**
   * Acts only while programming is set. Once the upgrade manager no longer reports the request for
   * id as processing, the flag clears, the button returns to its start caption and the label is
   * blanked with a space.
   */
  private void checkProgrammingStatus(String id) {
    if (programming) {
      programming = DeviceUpgradeManager.getInstance().isProcessingRequest(id);
      programButton.setText(programming ? PROGRAM_PROGRESS : PROGRAM_START);
      String progress = programming ? DeviceUpgradeManager.getInstance().getProgressForRequest(id) : " ";
      programStatusLabel.setText(progress);
    }
  }

  /**
   * Toggles the localhost connection on the stream port. Any exception, including a failed cast
   * for a non-stream layer or a non-numeric port, is reported as a warning rather than thrown into
   * the button listener.
   */
  private void handleConnection() {
    try {
      SNStreamProtocol stream = (SNStreamProtocol) handler;
      int port = Integer.parseInt(stream.getStreamPort());
      TCPConnectionManager manager = TCPConnectionManager.getInstance();
      String id = manager.calculateIdentifier("localhost", port);
      if (manager.isConnected(id))
        manager.closeTCPConnection("localhost", port);
      else
        manager.openTCPConnection("localhost", port, null);
    } catch (Exception e) {
      Notification.report("Stream Connection", Severity.WARNING, e.toString());
    }
  }

  /**
   * Called before an upgrade starts. It closes the localhost connection on the stream port only if
   * one is open, and reports failures instead of throwing them.
   */
  private void closeExistingTCP() {
    try {
      SNStreamProtocol stream = (SNStreamProtocol) handler;
      int port = Integer.parseInt(stream.getStreamPort());
      TCPConnectionManager manager = TCPConnectionManager.getInstance();
      String id = manager.calculateIdentifier("localhost", port);
      if (manager.isConnected(id))
        manager.closeTCPConnection("localhost", port);
    } catch (Exception e) {
      Notification.report("Stream Connection", Severity.WARNING, e.toString());
    }
  }

  /**
   * Checks run in order: input first, then layer type, then firmware file. Each failure returns
   * before any connection is closed or any thread is started.
   */
  private void handleProgrammer() {
    byte[] data = null;
    try {
      String input = programInputField.getText();
      // Malformed text makes hexStringToByte throw IllegalArgumentException, which is reported
      // below and ends the method.
      data = ByteUtil.hexStringToByte(input);
      Notification.report("Stream Connection", Severity.INFO, "Program input: " + ByteUtil.bytesToHex(data));
    } catch (IllegalArgumentException e) {
      Notification.report("Stream Connection", Severity.WARNING,
          "Invalid program input, must be [hex]: " + e.getMessage());
      return;
    }

    // Uses instanceof here, whereas update relies on the name test and handleConnection on
    // catching the failed cast.
    if (!(handler instanceof SNStreamProtocol)) {
      Notification.report("Stream Connection", Severity.WARNING,
          "Unable to perform TCP upgrade, no stream protocol layer selected");
      return;
    }
    SNStreamProtocol stream = (SNStreamProtocol) handler;
    int port = Integer.parseInt(stream.getStreamPort());
    DeviceUpgradeManager upgradeManager = DeviceUpgradeManager.getInstance();

    // Null when no upgrade file is configured; in that case nothing is closed and no thread
    // starts.
    String filename = upgradeManager.getAutoUpgradeFile();
    if (filename == null) {
      Notification.report("Stream Connection", Severity.INFO,
          "Unable to perform TCP upgrade, firmware file not defined");

    } else {

      closeExistingTCP();

      // data is assigned twice above, so it is not effectively final and cannot be captured by the
      // lambda; this local copy can.
      byte[] data2 = data;

      // Worker body: reports the start, streams the firmware file to runTCPUpgrade with the
      // default timeout and the parsed sequence, and reports the end in the finally block.
      Runnable task = () -> {
        ApiResponse result = null;
        try {
          Notification.report("Stream Connection", Severity.INFO,
              String.format("Starting TCP upgrade: localhost:%d using firmware %s", port, filename));
          try (InputStream targetStream = new FileInputStream(new File(filename))) {
            // Set only after the file has opened, so a missing file never shows the Programming
            // state.
            programming = true;
            result = upgradeManager.runTCPUpgrade("localhost", port, targetStream,
                upgradeManager.getDefaultTimeout(), data2);
          } finally {
            Notification.report("Stream Connection", Severity.INFO, "End TCP upgrade: localhost:" + port);
          }
        } catch (IOException e) {
          // A missing or unreadable file ends up here. result stays null, so the label later reads
          // "Upgrade Failed".
          Notification.report("Stream Connection", Severity.ERROR,
              "Exception while performing TCP upgrade: " + e.getMessage());
        }
        // Reached after success or an IOException. It clears the flag and restores the caption,
        // and only an OK status counts as success.
        programming = false;
        programButton.setText(PROGRAM_START);
        if (result != null && result.getStatus() == RStatus.OK)
          programStatusLabel.setText("Upgrade Successful");
        else
          programStatusLabel.setText("Upgrade Failed");
      };

      // A separate thread keeps the blocking upgrade off the event-dispatch thread that called
      // handleProgrammer.
      new Thread(task).start();
    }

  }

}
