/*
 * Represents a device reached through an optional physical link. Adapter status combines the link
 * state with optional proxy, forwarding and MQTT lines. Status combines loading progress, message
 * counters, protocol-stack errors and notification issue counts, ending in an HTML link. The
 * message-handler check decides between the full status rows and a single "Disconnected" row. With
 * a null link, the adapter is "None" and the link-based parts are skipped.
 */
package org.melnolin.apps.desktop.idm.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceNotificationManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.services.mqtt.MQTTManager;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ProtocolVersionUtil;

class DeviceSelectionEntry extends SelectionEntry {
   private String label;
   private Device device;
   private String adapter;
   private SNPhysicalProtocol phy;
   private String name;

   DeviceSelectionEntry(SNPhysicalProtocol phy, Device device, String label, String name, SelectionFilter filter) {
      this.phy = phy;
      // The identifier is captured once at construction, so later changes to the link's identifier
      // are not reflected.
      this.adapter = phy != null ? phy.getIdentifier() : "None";
      this.label = label;
      this.device = device;
      this.name = name;
      this.setFilter(filter);
   }

   public String getAdapter() {
      return adapter;
   }

   public String[] getAdapterStatus() {
      if (this.phy != null) {
         List<String> list = new ArrayList<>(Arrays.asList(new String[] {this.phy.getState().toString(), this.adapter}));
         int proxy = this.phy.getProxyPort(true);
         // The proxy line appears only for a positive port. For example, port 5000 with 2 sessions
         // gives "Proxy UDP: 5000 (2)".
         if (proxy > 0) {
            int sessions = this.phy.getProxySessionCount(true);
            list.add(String.format("Proxy UDP: %d (%d)", proxy, sessions));
         }
         Optional<String> forward = this.phy.getForwardReport(true);
         forward.ifPresent(s -> list.add(String.format("Forwarding: %s", s)));

         // MQTT publishing is looked up by the label, not the adapter.
         if(MQTTManager.getInstance().isPublishing(this.label))
            list.add("MQTT: Publishing");

         // The order is always state, adapter, then whichever optional lines applied.
         return list.toArray(new String[list.size()]);
      } else
         return new String[] {this.adapter};
   }

   public String getDescription() {
      return this.label;
   }

   @Override
   public String getFormattedDescription() {
      try {
         // If HTML rendering throws, the plain label is used instead.
         return device.outputHTML(null, new Properties(), false, 0, 2);
      } catch(Exception e) {
         return this.getDescription();
      }
   }

   public String[] getStatus() {
      // Without a message handler, only a single "Disconnected" element is returned.
      if (device.getMessageHandler() != null) {
         // Once loading finishes, the name is shown as a link with an empty href. Until then, the
         // loaded message count is shown.
         String status = device.isFinishedLoading() ? "<html><a href=\"\">" + this.name + "</a></html>" :
               String.format("Loading %d", device.getLoadedMessageCount());
         SNMessageProtocol msg = (SNMessageProtocol) device.getMessageHandler();
         String line1 = String.format("Rx: %d msg", msg.getRxCount());
         String line2 = String.format("Tx: %d msg", msg.getTxCount());
         Optional<DeviceNotificationManager> manager = device.getNotificationManager();
         // If the notification manager is absent, both warning and error counts are 0.
         int warnings = manager.map(man -> man.getIssueCount(Severity.WARNING)).orElse(0);
         int issues = manager.map(man -> man.getIssueCount(Severity.ERROR)).orElse(0);
         long errors = this.phy != null ? SNProtocolManager.getProtocolStackErrorCount(this.phy) : 0;
         String line3 = String.format("Errors: %d", errors);
         // Error issues come first and warnings second. For example, 3 errors and 1 warning give
         // "Issues: 3/1".
         String line4 = String.format("Issues: %d/%d",issues,warnings);
         // The issue text is replaced only when ERROR-level issues exist. A checksum mismatch
         // takes precedence over the protocol version check.
         if (issues > 0) {
            int idmversion = ProtocolVersionUtil.getInstance().getProtocolVersion();

            if (!device.getMessageParser().isMatchingChecksum()) {
               line4 = "Checksum error";
            } else if (device.getMessageParser().getMinimumVersion() > idmversion) {
               line4 = "ISN protocol version too low";
            }
         }
         // The href carries the label, while the link text is the issue summary.
         String link = "<html><a href=\"" + this.label + "\">" + line4 + "</a></html>";
         // Five columns: load state, Rx, Tx, Errors, then the issue link.
         return new String[] {status, line1, line2, line3, link};
      }
      return new String[] {"Disconnected"};
   }

   public EntryType getType() {
      return EntryType.DEVICE;
   }
}
