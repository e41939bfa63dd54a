/*
 * Represents a firmware-upgrade slot for one adapter. Description, status and adapter status are
 * not stored. Each call asks the DeviceUpgradeManager singleton whether a request for this adapter
 * is being processed. The answer switches between the idle texts and the in-progress texts with
 * their progress value.
 */
package org.melnolin.apps.desktop.idm.home;

import org.melnolin.sn.services.http.DeviceUpgradeManager;

class BootloaderSelectionEntry extends SelectionEntry {
   private String[] adapter;
   private String description;
   private String inProgress;

   public BootloaderSelectionEntry(String[] adapter, SelectionFilter filter) {
      this.adapter = adapter;
      this.description = "<html><body><h1>Upgrade Firmware</h1>Double-click to select a firmware file</body></html>";
      this.inProgress = "<html><body><h1>Upgrading Firmware...</h1></body></html>";
      this.setFilter(filter);
   }

   public EntryType getType() {
      return EntryType.BOOTLOADER;
   }

   public String getAdapter() {
      // This adapter string is the key passed to every DeviceUpgradeManager query below. It is the
      // second array element when present, otherwise the first.
      return this.adapter.length > 1 ? this.adapter[1] : this.adapter[0];
   }

   public String[] getAdapterStatus() {
      // The result is {state, adapter}, for example {"Programming", adapter} while a request runs.
      String status = DeviceUpgradeManager.getInstance().isProcessingRequest(this.getAdapter()) ? "Programming" : "Idle";
      return new String[]{status, this.getAdapter()};
   }

   public String getDescription() {
      return DeviceUpgradeManager.getInstance().isProcessingRequest(this.getAdapter()) ? this.inProgress : this.description;
   }

   public String[] getStatus() {
      // The processing flag is read once here, so the status label and the progress column agree
      // within one result.
      boolean prog = DeviceUpgradeManager.getInstance().isProcessingRequest(this.getAdapter());
      String status = prog ? "In Progress" : "Available";
      // When no request runs, a single space fills the second column.
      String progress = prog ? DeviceUpgradeManager.getInstance().getProgressForRequest(this.getAdapter()) : " ";
      return new String[]{status, progress};
   }
}
