package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Keeps save slots in MIDP record stores, one store per slot with records 1 to 3.
public class Storage {
    // Replaces the record, or adds it when the store does not hold it yet (records are added in
    // id order). Failures are ignored, as a lost save cannot be mended here.
    public static void write(String store, int recordId, byte[] bytes, int offset, int length) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                if (recordId < rs.getNextRecordID()) {
                    rs.setRecord(recordId, bytes, offset, length);
                } else {
                    rs.addRecord(bytes, offset, length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    // Copies the record into bytes at offset; false when there is no such store or record.
    public static boolean read(String store, int recordId, byte[] bytes, int offset) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                rs.getRecord(recordId, bytes, offset);
                return true;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }
}
