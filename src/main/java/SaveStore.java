/*
 * Wraps MIDP record stores in static calls that each open a store by name, do one operation and
 * close it again, so no store stays open between calls. Only create and addRecord may create a
 * missing store. readRecord and setRecord open with create set to false, so on a missing store the
 * read gives null and the write does nothing.
 */
import javax.microedition.rms.RecordStore;

/**
 * Named record stores of the phone. Record ids start at 1, in the order the records were added.
 * Each call opens the store and closes it again; a failure is dropped, and a read then gives null.
 */
public final class SaveStore {

	public static final boolean exists(String name) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when the suite has no stores yet, so the loop also checks
		// for null.
		for(int i = 0; names != null && i < names.length; ++i) {
			if(names[i].equals(name)) {
				return true;
			}
		}

		return false;
	}

	public static final void create(String name) {
		try {
			RecordStore.openRecordStore(name, true).closeRecordStore();
		} catch(Exception e) {
		}
	}

	public static final void addRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch(Exception e) {
		}
	}

	public static final byte[] readRecord(String name, int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data;
		} catch(Exception e) {
			return null;
		}
	}

	public static final void setRecord(String name, int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch(Exception e) {
		}
	}
}
