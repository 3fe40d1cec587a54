package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Named blobs kept in the phone's record stores (javax.microedition.rms): each name is one record
 * store holding a single record.
 */
public final class FileUtils {

    /** Record store opened only to ask how much space is left. */
    private static final String SPACE_PROBE = "spaceprobe";

    private FileUtils() {
    }

    /**
     * Reads a blob.
     * @return its bytes, or null when there is no such blob or it cannot be read
     */
    public static byte[] readFile(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            int id = firstRecordId(store);
            return id == -1 ? null : store.getRecord(id);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Stores a blob under a name, replacing what was there.
     * @return false when the store is full or cannot be written
     */
    public static boolean saveFile(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            int id = firstRecordId(store);
            if (id == -1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
            return true;
        } catch (RecordStoreFullException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            close(store);
        }
    }

    /** Same as {@link #saveFile(String, byte[])}. */
    public static boolean writeFile(String name, byte[] data) {
        return saveFile(name, data);
    }

    /** Free record-store space in bytes, or 0 when it cannot be determined. */
    public static int getAvailableSpace() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SPACE_PROBE, true);
            return store.getSizeAvailable();
        } catch (RecordStoreException e) {
            return 0;
        } finally {
            close(store);
        }
    }

    private static int firstRecordId(RecordStore store) throws RecordStoreException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            return records.hasNextElement() ? records.nextRecordId() : -1;
        } finally {
            records.destroy();
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // already closed
            }
        }
    }
}
