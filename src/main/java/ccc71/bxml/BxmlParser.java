/*
 * Parses a chunked binary XML stream in one pass. It reads a document header, then an optional
 * string pool, an optional resource-id map and an optional start-namespace chunk, then element
 * chunks up to the end-namespace chunk. Decoded strings go into a list that getString later
 * indexes to name elements and attributes. The namespace URI and prefix indices taken from the
 * start-namespace chunk are applied to every element. Each start element goes to the ParseListener
 * as soon as it is read, and onNamespaceEnd follows once the element loop stops.
 */
package ccc71.bxml;

import android.util.Log;

import app.billing.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BxmlParser {

	/**
	 * Scratch buffers shared by the reads in parse, so an instance handles one parse at a time.
	 */
	byte [] b2 = new byte[2];
	byte [] headerBuffer = new byte[2];
	byte [] b4 = new byte[4];
	byte[] buffer = new byte[2];
	byte[] intBuffer = new byte[4];
	String logTag = "Android_BX2";
	/**
	 * Decoded string pool in pool order. Neither this list nor resourceIds is ever cleared, so a
	 * second parse on the same instance appends to them.
	 */
	private ArrayList<String> strings = new ArrayList<String>();
	ArrayList<Integer> resourceIds = new ArrayList<Integer>();
	/**
	 * String indices from the start-namespace chunk. While either stays -1, elements get no prefix
	 * or URI.
	 */
	int uriIndex = -1;
	int prefixIndex = -1;
	int startLine = 0;
	/**
	 * Incremented before each start element is numbered. The start-namespace chunk resets it to 0,
	 * so the first element gets 1; without that chunk, the first element gets 0.
	 */
	int elementIndex = -1;
	ParseListener listener = null;
	
	public BxmlParser(ParseListener listener)
	{
		this.listener = listener;
	}
	
	public final void parse(InputStream stream) throws IOException {
		// An invalid first chunk type returns at once, before the listener hears anything.
		stream.read(b2);
		// XML document chunk type
		if (AppUtils.bytesToInt(b2) != 3) {
			Log.w(logTag, "It's an invalid BXML file. Exiting!");
			return;
		}
		// header size
		stream.read(headerBuffer);
		int headerSize = AppUtils.bytesToInt(headerBuffer);

		// content size
		stream.read(b4);
		int contentSize = AppUtils.bytesToInt(b4);

		// content types here
		stream.read(b2);
		int type = AppUtils.bytesToInt(b2);
		if (type == 1) { // string pool
			// string pool header size
			stream.read(headerBuffer);
			int poolHeaderSize = AppUtils.bytesToInt(headerBuffer);
			stream.read(b4);
			int poolSize = AppUtils.bytesToInt(b4);
			// poolSize counts the whole chunk, including the 8 bytes already read (type, header
			// size and size), so only the rest is read. A size below 8 gives null and stops
			// parsing.
			byte[] poolBuffer = readChunk(stream, poolSize - 8);
			if (poolBuffer == null) {
				Log.w(logTag, "Bad string pool size. Exiting!");
				return;
			}
			ByteArrayInputStream inputStream1 = new ByteArrayInputStream(
					poolBuffer);

			byte[] buffer = new byte[4];
			inputStream1.read(buffer);
			// Pool body: string count, style count, two skipped words, string data offset, then
			// one 4-byte offset per string.
			int stringPoolCount = AppUtils.bytesToInt(buffer);

			inputStream1.read(buffer);
			int stylePoolCount = AppUtils.bytesToInt(buffer);
			// unknown
			inputStream1.read(buffer);
			AppUtils.bytesToInt(buffer);
			// Style pool size
			inputStream1.read(buffer);
			AppUtils.bytesToInt(buffer);
			// string data start
			inputStream1.read(buffer);
			int stringsStart = AppUtils.bytesToInt(buffer);
			// Bounds the count by the pool size so the offset table fits in the buffer, e.g. a
			// 400-byte pool allows at most 100 strings.
			if (stringPoolCount < 0 || stringPoolCount > poolBuffer.length / 4) {
				Log.w(logTag, "Bad string count. Exiting!");
				return;
			}
			int stringsIndexTable[] = new int[stringPoolCount];
			if (stringPoolCount > 0) {
				for (int i = 0; i < stringPoolCount; i++) {
					inputStream1.read(buffer);
					stringsIndexTable[i] = AppUtils.bytesToInt(buffer);
				}
			}
			if (stylePoolCount > 0) {
				inputStream1.skip(stylePoolCount * 4);
			}
			// A string's byte length is the gap between its offset and the next one, e.g. offsets
			// 0 and 10 give 10. The last string uses stringsStart when it is non-zero. Otherwise
			// it uses the pool size minus header and table, e.g. poolSize 200, header 28, 3
			// strings and offset 24 give 200 - 24 - 28 - 12 = 136.
			for (int i = 0; i < stringPoolCount; i++) {
				// strings
				int length;
				if (i == stringPoolCount - 1) {
					// for last entry
					// if strings pool start value isn't 0, use it's value to
					// get string length
					// else use total poolSize
					// minus total header
					if (stringsStart == 0) {
						length = poolSize - stringsIndexTable[i]
								- poolHeaderSize - (stringPoolCount * 4);
					} else {
						length = stringsStart - stringsIndexTable[i];
					}
				} else {
					length = stringsIndexTable[i + 1] - stringsIndexTable[i];
				}
				buffer = new byte[2];
				inputStream1.read(buffer);
				// jump this byte, if both bytes are equal
				int length1;
				// Two length bytes such as 5 and 5 give 5 from the first byte alone. Unequal bytes
				// are combined by bytesToInt.
				if (buffer[0] == buffer[1]) {
					length1 = buffer[0];
				} else {
					length1 = AppUtils.bytesToInt(buffer);
				}
				// temp is sized by the length prefix. buff takes the rest of the slot (length
				// minus the 2 prefix bytes), capped at what is left in the pool, and negative
				// sizes clamp to 0.
				byte[] temp = new byte[Math.max(length1, 0)];
				byte[] buff = new byte[Math.max(0, Math.min(length - 2, inputStream1.available()))];
				inputStream1.read(buff);
				int pos = 0;
				// Zero bytes are dropped and the others are copied until temp is full. 16-bit
				// characters whose other byte is zero therefore shrink to one byte, and any part
				// of temp left unfilled stays zero.
				for (int j = 0; j < buff.length; j++) {
					if (buff[j] != 0 && pos < temp.length) {
						temp[pos] = buff[j];
						pos++;
					}
				}
				// new String(byte[]) decodes with the platform default charset.
				strings.add(new String(temp));
			}
			// Reads the next chunk type so the optional chunks below can be tested in turn.
			stream.read(b2);
			type = AppUtils.bytesToInt(b2);
		}

		if (type == 384) { // resource map
			// res map header size
			stream.read(headerBuffer);
			int resHeaderSize = AppUtils.bytesToInt(headerBuffer);

			stream.read(b4);
			int resMapSize = AppUtils.bytesToInt(b4);
			// Same 8-byte header rule as the pool. The body is a run of 4-byte resource ids.
			byte[] buff = readChunk(stream, resMapSize - 8);
			if (buff == null) {
				Log.w(logTag, "Bad resource map size. Exiting!");
				return;
			}
			loadResourceIds(buff);
			stream.read(b2);
			type = AppUtils.bytesToInt(b2);
		}

		if (type == 256) { // start namespace
			// header size
			stream.read(headerBuffer);
			int resHeaderSize = AppUtils.bytesToInt(headerBuffer);
			// chunk size
			stream.read(b4);
			int namespaceSize = AppUtils.bytesToInt(b4);

			// Namespace body: start line, a skipped word, URI string index and prefix string
			// index.
			byte[] byteBuf = readChunk(stream, namespaceSize - 8);
			if (byteBuf == null) {
				Log.w(logTag, "Bad namespace size. Exiting!");
				return;
			}
			elementIndex = 0;
			ByteArrayInputStream inputStream = new ByteArrayInputStream(byteBuf);
			byte[] buffer = new byte[4];
			inputStream.read(buffer);
			startLine = AppUtils.bytesToInt(buffer);

			// unknown value
			inputStream.read(buffer);
			AppUtils.bytesToInt(buffer);
			inputStream.read(buffer);
			uriIndex = AppUtils.bytesToInt(buffer);
			inputStream.read(buffer);
			prefixIndex = AppUtils.bytesToInt(buffer);
			stream.read(b2);
			type = AppUtils.bytesToInt(b2);
		}

		// Each chunk repeats the 8-byte header, so the body is chunkSize - 8, e.g. 36 gives 28
		// bytes. A chunkSize from 1 to 7 makes readChunk return null and stops the loop.
		while (type != 257) { // until end namespace
			stream.read(headerBuffer);
			int childTypeHeaderSize = AppUtils.bytesToInt(headerBuffer);
			if (childTypeHeaderSize <= 0)
			{
				Log.v("android_tuner", "Bad header size, aborting");
				break;
			}

			stream.read(b4);
			int chunkSize = AppUtils.bytesToInt(b4);
			if (chunkSize <= 0)
			{
				Log.v("android_tuner", "Bad chunk size, aborting");
				break;
			}
			chunkSize = chunkSize - 8;
			
			byte[] byteBuff = readChunk(stream, chunkSize);
			if (byteBuff == null)
			{
				Log.v("android_tuner", "Bad chunk size, aborting");
				break;
			}
			// Start elements go to readElement and end elements are decoded here. Other types from
			// 256 to 260 are skipped by their size, and anything outside that range stops the
			// loop.
			if (type == 258) { // start element
				readElement(byteBuff);
			} else if (type == 259) { // end element
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						byteBuff);
				byte[] buffer = new byte[4];
				// lineNum - line number in original XML document
				inputStream.read(buffer);
				int lineNumber = AppUtils.bytesToInt(buffer);
				// unknown value
				inputStream.read(buffer);
				AppUtils.bytesToInt(buffer);
				// unknown value
				inputStream.read(buffer);
				AppUtils.bytesToInt(buffer);
				// at this buffer we're getting location of tag-element name in
				// string pool
				inputStream.read(buffer);
				int nameIndex = AppUtils.bytesToInt(buffer);
				if (nameIndex != -1) {
					Element element = new Element();
					element.tagName = getString(nameIndex);
					element.lineNumber = lineNumber;
					if (uriIndex != -1 && prefixIndex != -1) {
						element.namespaceUri = getString(uriIndex);
						element.prefix = getString(prefixIndex);
					}
				}
			}
			else if (type>260 || type<256) {
				Log.v("android_tuner", "Bad chunk type, aborting");
				break;
			}
			// End of stream stops the loop with type not equal to 257, so the end-namespace block
			// below is skipped.
			if (stream.read(b2) == -1)
				break;
			type = AppUtils.bytesToInt(b2);
		}
		// Called however the loop ended, but not on the early returns above.
		if (listener != null)
			listener.onNamespaceEnd();

		// The end-namespace body is read and discarded. A bad size returns here after the listener
		// has already been told.
		if (type == 257) {
			// end namespace

			// header size
			stream.read(headerBuffer);
			int resHeaderSize = AppUtils.bytesToInt(headerBuffer);

			stream.read(b4);
			int namespaceSize = AppUtils.bytesToInt(b4);
			byte[] byteBuf = readChunk(stream, namespaceSize - 8);
			if (byteBuf == null) {
				Log.w(logTag, "Bad namespace size. Exiting!");
				return;
			}
			ByteArrayInputStream inputStream = new ByteArrayInputStream(byteBuf);
			byte[] buffer = new byte[4];

			// line number
			inputStream.read(buffer);
			AppUtils.bytesToInt(buffer);

			// unknown value
			inputStream.read(buffer);
			AppUtils.bytesToInt(buffer);

			inputStream.read(buffer);
			AppUtils.bytesToInt(buffer);
			inputStream.read(buffer);
			AppUtils.bytesToInt(buffer);
		}

	} // public final void parse(InputStream stream) throws IOException

	/**
	 * Reads up to size bytes in pieces of at most 8192, stopping early at end of stream, so the
	 * result can be shorter than size. Only a negative size gives null, and size 0 gives an empty
	 * array. Example: 20000 bytes arrive as 8192, 8192 and 3616 when the stream delivers full
	 * reads.
	 */
	private static byte[] readChunk(InputStream stream, int size) throws IOException {
		if (size < 0)
			return null;
		byte[] chunk = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int read = stream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read <= 0)
				break;
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	private String getString(int index) throws IOException {
		// An index outside the pool throws, which ends parse through its IOException rather than
		// through a logged return.
		if (index < 0 || index >= strings.size())
			throw new IOException("Invalid string index " + index);
		return strings.get(index);
	}

	private void loadResourceIds(byte[] bytes) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		// Trailing bytes short of a full id are ignored, e.g. 10 bytes give 2 ids.
		int resCount = bytes.length / 4;
		byte[] buff = new byte[4];
		for (int i = 0; i < resCount; i++) {
			is.read(buff);
			resourceIds.add(AppUtils.bytesToInt(buff));
		}
	}

	/**
	 * Start-element body: line number, two skipped words, name index, three 2-byte fields
	 * (skipped, offset, attribute count), 6 skipped bytes, then the attribute records.
	 */
	private void readElement(byte[] byteBuf) throws IOException {
		elementIndex++;
		Element element = new Element();
		element.index = elementIndex;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(byteBuf);
		byte[] buffer = new byte[4];
		// lineNum - line number in original XML document
		inputStream.read(buffer);
		element.lineNumber = AppUtils.bytesToInt(buffer);
		// unknown value
		inputStream.read(buffer);
		AppUtils.bytesToInt(buffer);
		// unknown value
		inputStream.read(buffer);
		AppUtils.bytesToInt(buffer);
		// at this buffer we're getting location of tag-element name in
		// string pool
		inputStream.read(buffer);

		int nameIndex = AppUtils.bytesToInt(buffer);
		byte[] buff = new byte[2];
		// unknown value
		inputStream.read(buff);
		AppUtils.bytesToInt(buff);

		inputStream.read(buff);
		int xmlTagOffset = AppUtils.bytesToInt(buff);

		// number of attributes for one tag
		inputStream.read(buff);
		int attributesCount = AppUtils.bytesToInt(buff);

		// skipping 6 bytes to reach the first attribute
		inputStream.skip(6);

		if (nameIndex != -1) {
			element.tagName = getString(nameIndex);
			if (uriIndex != -1 && prefixIndex != -1) {
				element.namespaceUri = getString(uriIndex);
				element.prefix = getString(prefixIndex);
			}
		}

		// Either way the listener gets the element once, with every kept attribute already
		// attached.
		if (attributesCount == 0) {
			if (listener != null)
				listener.onElement(element);

		} else {
			// Each attribute record is 20 bytes: namespace, name index and value index words, then
			// 8 bytes that both branches below consume fully, so the next record starts aligned.
			for (int i = 0; i < attributesCount; i++) {
				Attribute attribute = new Attribute();
				// attribute namespace
				inputStream.read(buffer);
				AppUtils.bytesToInt(buffer);
				// attribute name reference at string-pool at this buffer.
				inputStream.read(buffer);
				int attrNameIndex = AppUtils.bytesToInt(buffer);

				// attribute value reference at string-pool at this
				// buffer.
				inputStream.read(buffer);
				int attrValueIndex = AppUtils.bytesToInt(buffer);

				// With no value string, the typed value in the record's last 4 bytes is kept as
				// decimal text, e.g. 16 gives "16".
				if (attrValueIndex == -1) {
					inputStream.read(buff);
					AppUtils.bytesToInt(buff);
					inputStream.skip(1);
					inputStream.read();
					// attr value
					inputStream.read(buffer);
					int attrValue = AppUtils.bytesToInt(buffer);
					attribute.value = String.valueOf(attrValue);
				} else {
					attribute.value = getString(attrValueIndex);
					inputStream.skip(8);
				}
				// Attributes without a name are left out of the element, but their bytes are still
				// consumed and index i still counts them.
				if (attrNameIndex != -1) {
					attribute.name = getString(attrNameIndex);
					attribute.index = i;
					element.attributes.add(attribute);
				}
			}
			if (listener != null)
				listener.onElement(element);
		}
	}
}
