/*
 * Supplies a selection-list entry whose adapter, description and status are fixed when it is built
 * and returned unchanged afterwards. The full constructor takes all values. The two shorter ones
 * derive a one-element status from the entry type through parseStatusFromType and pass it on to
 * the full constructor. A single adapter string is wrapped in a one-element array first.
 */
package org.melnolin.apps.desktop.idm.home;

class BasicSelectionEntry extends SelectionEntry {
   private String[] adapter;
   private String description;
   private String[] status;
   private final EntryType type;

   public BasicSelectionEntry(EntryType type, String[] adapter, String description, String[] status, SelectionFilter filter) {
      this.type = type;
      // A null adapter array becomes {"None"}, so getAdapter still has an element at index 0 to
      // read.
      this.adapter = adapter != null ? adapter : new String[] {"None"};
      this.description = description;
      this.status = status;
      this.setFilter(filter);
   }

   public BasicSelectionEntry(EntryType type, String[] adapter, String description, SelectionFilter filter) {
      this(type, adapter, description, new String[] {parseStatusFromType(type)}, filter);
   }

   public BasicSelectionEntry(EntryType type, String adapter, String description, SelectionFilter filter) {
      this(type, new String[] {adapter}, description, new String[] {parseStatusFromType(type)}, filter);
   }

   public String getAdapter() {
      // Prefers the second element when there is more than one. For example, {"A", "B"} gives "B",
      // while {"A"} gives "A".
      return adapter.length > 1 ? adapter[1] : adapter[0];
   }

   public String[] getAdapterStatus() {
      return adapter;
   }

   public EntryType getType() {
      return this.type;
   }

   public String getDescription() {
      return description;
   }

   public String[] getStatus() {
      return this.status;
   }

   /**
    * ADAPTER, AVAIL_PRESET and BOOTLOADER all map to "Available". Any type not listed, such as
    * DEVICE, falls to the default and yields an empty string.
    */
   static String parseStatusFromType(EntryType type) {
      switch(type) {
         case ADAPTER:
            return "Available";
         case CONNECTION:
            return "Connected";
         case AVAIL_PRESET:
            return "Available";
         case UNAVAIL_PRESET:
            return "Unavailable";
         case INACTIVE:
            return "Inactive";
         case BOOTLOADER:
            return "Available";
         default:
            return "";
      }
   }
}
