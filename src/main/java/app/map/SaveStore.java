package app.map;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
   private static RecordStore store;
   public static byte[] data;

   // Reads (load == true) or writes the save record; returns true when the store was empty and got created.
   public static boolean sync(boolean load) {
      boolean created = false;

      try {
         // Only record 1 is used, always 191 bytes. An empty store gets data as its record, zeroed
         // when there is none yet.
         if ((store = RecordStore.openRecordStore("gfrec", true)).getNumRecords() <= 0) {
            if (data == null) {
               data = new byte[191];
            }
            store.addRecord(data, 0, 191);

            created = true;
         } else if (load) {
            data = store.getRecord(1);
         } else {
            store.setRecord(1, data, 0, 191);
         }

         store.closeRecordStore();
      } catch (Throwable e) {
         try {
            store.closeRecordStore();
         } catch (Throwable notOpen) {
         }
         if (load) {
            // Any failure while loading resets the game to defaults instead of leaving stale data.
            GameState.initDefaults();
         }
      }

      return created;
   }
}
