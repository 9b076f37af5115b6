/*
 * Buffers everything written in memory and, on flush or close, writes the whole buffer as the
 * store's single record: added when the store is empty, else replacing record 1.
 */
package app.mail.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Writes the record of a DraftStore; flush replaces the record with all that was written.
 */
public final class StoreWriter extends DataOutputStream {
	// 变量
	private final RecordStore store;
	private final ByteArrayOutputStream bytes;

	StoreWriter(RecordStore store) {
		this(store, new ByteArrayOutputStream());
	}

	private StoreWriter(RecordStore store, ByteArrayOutputStream bytes) {
		super(bytes);
		this.store = store;
		this.bytes = bytes;
	}

	public final void flush() throws IOException {
		super.flush();
		byte[] data = bytes.toByteArray();
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			// Record store errors are rethrown as IOException, so callers of this DataOutputStream
			// handle only that type.
			throw new IOException(e.toString());
		}
	}

	public final void close() throws IOException {
		flush();
		super.close();
	}
}
