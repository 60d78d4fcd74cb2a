package ccc71.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tar stream that counts the bytes returned by read(byte[], int, int), so positions of entries can
 * be recorded.
 */
final class TarInputStream extends org.kamranzafar.jtar.TarInputStream {

	private long bytesRead;

	TarInputStream(InputStream in) {
		super(in);
	}
	
	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException {
		int read = super.read (buffer, offset, length);
		if (read > 0)
			this.bytesRead += read;
		return read;
	}
	
	public final long getBytesRead() {
		try {
			// Finishing the current entry first makes the count include the rest of its data, so
			// it marks the next header; errors here are ignored.
			super.closeCurrentEntry();
		} catch (IOException e) {
		}
		return bytesRead;
	}
	
	// Closing is ignored so the stream can be handed out; use closeSource() to really close it
	@Override
	public final void close() {
	}
	
	final void closeSource() throws IOException {
		super.close ();
	}
}
