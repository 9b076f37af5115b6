/*
 * Wraps one RecordStore whose first record holds the whole content. exists checks the list of
 * store names without opening one. open wraps an opened store, optionally creating it. openReader
 * streams record 1, or an empty stream when there is no record or no data, and openWriter hands
 * the store to a StoreWriter. delete ignores failures, so deleting a missing store does nothing.
 */
package app.mail.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A named record store holding one record, read and written as a stream.
 */
public final class DraftStore {
	// 变量
	private final RecordStore store;

	private DraftStore(RecordStore store) {
		this.store = store;
	}

	public static boolean exists(String name) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when the suite has no stores.
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	public static DraftStore open(String name, boolean create) throws RecordStoreException {
		return new DraftStore(RecordStore.openRecordStore(name, create));
	}

	public final DataInputStream openReader() throws RecordStoreException {
		// Record IDs start at 1, and getRecord returns null for a record with no data; both cases
		// give an empty stream.
		byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : new byte[0];
		return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}

	public final StoreWriter openWriter() {
		return new StoreWriter(store);
	}

	public final void close() throws RecordStoreException {
		store.closeRecordStore();
	}
}
