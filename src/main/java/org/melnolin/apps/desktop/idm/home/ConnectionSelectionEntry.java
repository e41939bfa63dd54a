/*
 * Shows a live view of one physical protocol link. Nothing is cached: each getter reads state,
 * identifier and counters from the wrapped SNPhysicalProtocol at call time. The description is
 * always a single space.
 */
package org.melnolin.apps.desktop.idm.home;

import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

public class ConnectionSelectionEntry extends SelectionEntry {
   private SNPhysicalProtocol phy;

   public ConnectionSelectionEntry(SNPhysicalProtocol phy, SelectionFilter filter) {
      this.phy = phy;
      this.setFilter(filter);
   }

   public EntryType getType() {
      return EntryType.CONNECTION;
   }

   public String[] getAdapterStatus() {
      String stat = this.phy.getState().toString();
      // The attached stream protocol info is added as a third element only when attach streaming
      // is enabled. Otherwise the result has two elements.
      if (this.phy.isAttachStreamProtocolEnabled()) {
         return new String[] {stat, this.phy.getIdentifier(), this.phy.getAttachedStreamProtocolInfo()};
      } else {
         return new String[] {stat, this.phy.getIdentifier()};
      }
   }

   public String getAdapter() {
      return this.phy.getIdentifier();
   }

   public String getDescription() {
      return " ";
   }

   public String[] getStatus() {
      String stat = this.phy.getState().toString();
      String line1 = String.format("Rx: %d B", this.phy.getRxCount());
      String line2 = String.format("Tx: %d B", this.phy.getTxCount());
      // Receive and transmit error counts are summed into one figure. For example, 2 receive
      // errors and 3 transmit errors give "Errors: 5".
      String line3 = String.format("Errors: %d", this.phy.getRxErrorCount() + this.phy.getTxErrorCount());
      return new String[] {stat, line1, line2, line3};
   }
}
