/*
 * Tar reader that counts the bytes its read calls return; close does nothing so the caller's
 * stream stays open, and closeInner really closes it. getPosition skips the rest of the current
 * entry, ignoring errors, before returning the count.
 */
package ccc71.archive;

import ccc71.tar.TarReader;

import java.io.IOException;
import java.io.InputStream;

final class TarStream extends TarReader {
	private long bytesRead = 0; 
	TarStream(InputStream stream) {
		super(stream);
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		int read = super.read(b, off, len);
		if (read > 0) bytesRead += read;
		return read;
	}
	
	@Override
	public void close() {} //keep stream opened

	public long getPosition() {
		try {
			skipEntry();
		} catch (IOException ignored2) {}					
		return bytesRead;
	}
	
	final void closeInner() throws IOException {
		super.close();
	}
}
