/*
 * Reads a chunked binary stream in one pass and reports what it finds through a ParseListener.
 * parse checks the opening tag, then reads in turn a string table into the strings list, an
 * offsets table, a chunk that sets keyIndex and valueIndex, and a run of tagged chunks up to tag
 * 257. Each chunk of tag 258 goes to readSection, which builds a Section whose name, parent, owner
 * and item keys are looked up in the strings list. Every chunk is read whole through readBlock
 * before its fields are decoded from an in-memory stream. onSection fires for each such chunk and
 * onDone once at the end.
 */
package ccc71.binaryfile;

import app.billing.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BinaryParser
{
    /**
     * Scratch buffers reused by every header read in parse, so each read overwrites the last
     * field; tagBytes in particular carries the last tag read from one block into the next block's
     * check.
     */
    byte[] tagBytes = new byte[2];
    byte[] sizeBytes = new byte[2];
    byte[] lengthBytes = new byte[4];
    byte[] shortBytes = new byte[2];
    byte[] intBytes = new byte[4];

	String magic = "Android_BX2";
	/**
	 * String table filled by parse in file order; every later index (name, key, value, keyIndex,
	 * valueIndex) is a position in this list, and an index outside it makes ArrayList.get throw.
	 */
	private ArrayList<String> strings = new ArrayList<String>();
	
	ArrayList<Integer> offsets = new ArrayList<Integer>();
	
	// section info
	int keyIndex = -1;
	/**
	 * Both stay -1 until the tag-256 chunk sets them; a Section gets a parent and owner only when
	 * both differ from -1.
	 */
	int valueIndex = -1;
	
	//main info
	int count = 0;
	
	/**
	 * Reset to 0 when the tag-256 chunk is read and raised by readSection before use, so the first
	 * section reported gets index 1.
	 */
	int entryIndex = -1;
	ParseListener listener = null;
	
	public BinaryParser(ParseListener _listener) {
		super();
		listener = _listener;
	}

	/**
	 * Returns without reading further, and without calling onDone, when the first tag is not 3.
	 * Any IOException or runtime error, including a bad string index, reaches the caller unchecked
	 * through rethrow.
	 */
	public final void parse(InputStream in) {
		try {
			in.read(tagBytes);		//[TAG_HEADER]
			int prefix = AppUtils.bytesToInt(tagBytes);
			
			if (prefix == 3) {
				in.read(sizeBytes);		//08
				@SuppressWarnings("unused")
				int headerSize = AppUtils.bytesToInt(sizeBytes);
				in.read(lengthBytes);		//4 bytes [original length of file]
				@SuppressWarnings("unused")
				int originalLength = AppUtils.bytesToInt(lengthBytes);
				
				in.read(tagBytes);		//01 00 [TAG_STRINGS]
				prefix = AppUtils.bytesToInt(tagBytes);
				if (prefix == 1) {
					in.read(sizeBytes);
					int stringSize = AppUtils.bytesToInt(sizeBytes);
					
					in.read(lengthBytes);		//full length of section
					int sectionLength = AppUtils.bytesToInt(lengthBytes);
					
					// The section length counts the 8 header bytes already consumed (2 tag, 2
					// size, 4 length), so a length of 200 leaves 192 bytes to read.
					byte[] sectionBytes = readBlock(in, sectionLength - 8);
					ByteArrayInputStream byteStream = new ByteArrayInputStream(sectionBytes);
					
					byte[] intBuffer = new byte[4];
					byteStream.read(intBuffer);					
					int stringCount = AppUtils.bytesToInt(intBuffer);	
					 
					byteStream.read(intBuffer);					
					int styleCount = AppUtils.bytesToInt(intBuffer);
					
					byteStream.read(intBuffer);					//00 00 00 00
					int flags = AppUtils.bytesToInt(intBuffer);
					
					byteStream.read(intBuffer);					//(string array start) 00 00 00 00 (distance from start of tag)
					int stringsAt = AppUtils.bytesToInt(intBuffer);
					
					byteStream.read(intBuffer);					//(style array start) 00 00 00 00 (distance from start of tag)
					int stylesAt = AppUtils.bytesToInt(intBuffer);
					
					// Each string needs a 4-byte offset entry inside the section, so a count above
					// length/4 cannot fit and is rejected along with negative counts.
					if (stringCount < 0 || stringCount > sectionBytes.length / 4)
						throw new IOException("Invalid string count " + stringCount);
					int[] stringIndex = new int[stringCount];
					if (stringCount > 0) {
						for (int i = 0; i< stringCount; i++)	{		
							byteStream.read(intBuffer);		//string offset
							stringIndex[i] = AppUtils.bytesToInt(intBuffer);
						}					
					} 
					
					// Style offsets follow the string offsets; skipping them leaves byteStream at
					// the first string's data.
					if (styleCount > 0 )
						byteStream.skip(styleCount * 4);
	
					for (int i = 0; i < stringCount; i++)
					{
						int size = 0;
						// A string's byte span is the gap to the next offset, e.g. offsets 0 and
						// 12 give 12 bytes, 2 for the length and 10 of content; the last string
						// has no next offset, so its span comes from stylesAt or from the section
						// length.
						if (i == stringCount - 1) {
							if (stylesAt == 0)
								size = sectionLength - stringIndex[i] - stringSize - stringCount*4;
							else
								size = stylesAt - stringIndex[i];
						} else {
							size =  stringIndex[i+1] - stringIndex[i];
						}
						
						byte[] sizeInBytes = new byte[2];
						byteStream.read(sizeInBytes);	//string length
						// When both length bytes are equal only the first is used, so 05 05 yields
						// 5; otherwise both bytes go through bytesToInt.
						int charCount = sizeInBytes[0] == sizeInBytes[1] ? sizeInBytes[0] : AppUtils.bytesToInt(sizeInBytes);
						if (charCount < 0)
							throw new IOException("Invalid string length " + charCount);
						byte[] chars = new byte[charCount];
						
						// Clamped to 0..available so a negative or overlong span never reads past
						// the end of the section.
						byte[] buffer = new byte[Math.max(0, Math.min(size - 2, byteStream.available()))];	//the actual contents of the value
						byteStream.read(buffer);
																		
						int j = 0;
						// Zero bytes are dropped and at most charCount others are kept, so 61 00
						// 62 00 with a count of 2 becomes ab; if fewer bytes arrive, the rest of
						// chars stays zero.
						for (int k = 0; k < buffer.length; k++)
						{
							if (buffer[k] == 0)
								continue;
							if (j < chars.length)
							{
								chars[j] = buffer[k];
								j++;
							}
							else
							{
								break;
							}
						}
						
						// new String decodes with the platform default charset.
						String st = new String(chars);
						strings.add(st);
					}
					
					in.read(tagBytes);
				}			
	
				// Each optional chunk ends by reading the next tag into tagBytes; when a chunk is
				// absent tagBytes is left unchanged, so the next prefix test sees the same tag
				// again.
				prefix = AppUtils.bytesToInt(tagBytes);
				if (prefix == 384) {
					
					in.read(sizeBytes);		//08 00
					@SuppressWarnings("unused")
					int offsetsSize = AppUtils.bytesToInt(sizeBytes);
	
					in.read(lengthBytes);		//length of offsets including prefix
					int offsetsLength = AppUtils.bytesToInt(lengthBytes);
	
					byte[] sectionBytes = readBlock(in, offsetsLength - 8);	//offset definitions
	
					// Every 4-byte entry of this chunk is appended to offsets.
					readOffsets(sectionBytes);
					
					in.read(tagBytes);		//00 01 (beginning of section)
				}
	
				prefix = AppUtils.bytesToInt(tagBytes);
				if (prefix == 256)  {
	
					in.read(sizeBytes);		//08 00
					@SuppressWarnings("unused")
					int sectionSize = AppUtils.bytesToInt(sizeBytes);
	
					in.read(lengthBytes);		//length of whole section including size prefixed
					int sectionLength = AppUtils.bytesToInt(lengthBytes);
	
					byte[] sectionBytes = readBlock(in, sectionLength - 8);		//main file info
					in.read(tagBytes);		//next chunk tag
					
					entryIndex = 0;
					
					// The fields are decoded after the next tag has been read, since the whole
					// chunk is already held in sectionBytes.
					ByteArrayInputStream byteStream = new ByteArrayInputStream(sectionBytes);
					
					byte[] intBuffer = new byte[4];
					byteStream.read(intBuffer);					//(package count) 00 00 00 00
					count = AppUtils.bytesToInt(intBuffer);	
					 
				    byteStream.read(intBuffer);					//00 00 01 00 - flags?
				    @SuppressWarnings("unused")
					int flags = AppUtils.bytesToInt(intBuffer);
				    
				    byteStream.read(intBuffer);					//name?
					keyIndex = AppUtils.bytesToInt(intBuffer);
					
					byteStream.read(intBuffer);					//defaultValue?
					valueIndex = AppUtils.bytesToInt(intBuffer);		
									
				}
				
				prefix = AppUtils.bytesToInt(tagBytes);
				
				// Walks chunks until tag 257; it stops early on a size or length of zero or less,
				// or on a tag below 256 or above 260, leaving prefix at that tag so the tag-257
				// block below is skipped. Tags 256 and 260 are read and passed over.
				while (prefix != 257) {
					in.read(sizeBytes);	
					int size = AppUtils.bytesToInt(sizeBytes);
					
					if (size <= 0)
						break;
	
					in.read(lengthBytes);		//length of section
					int length = AppUtils.bytesToInt(lengthBytes);
					
					if (length <= 0)
						break;
					
					byte[] sectionBytes = readBlock(in, length - 8);
					
					if (prefix == 258) {
						readSection(sectionBytes);
					} 
					else if (prefix == 259) {
						//additional section info
						ByteArrayInputStream byteStream = new ByteArrayInputStream(sectionBytes);
							
						byte[] intBuffer = new byte[4];
						byteStream.read(intBuffer);					
						int flag = AppUtils.bytesToInt(intBuffer);
	
						byteStream.read(intBuffer);					
						@SuppressWarnings("unused")
						int unknown1 = AppUtils.bytesToInt(intBuffer);
	
						byteStream.read(intBuffer);					
						@SuppressWarnings("unused")
						int unknown2 = AppUtils.bytesToInt(intBuffer);
						
						byteStream.read(intBuffer);					//index of parent info - 05 00 00 00
						int parentIndex = AppUtils.bytesToInt(intBuffer);
	
						if (parentIndex != -1) {			
							Section info = new Section();
							info.name = strings.get(parentIndex);
							info.flags = flag;
							if (keyIndex != -1 && valueIndex != -1) {
								info.parent = strings.get(keyIndex);
								info.owner = strings.get(valueIndex);
							}
						}
					} 
					else if (prefix > 260 || prefix < 256) {	
						break;
					}
					
					in.read(tagBytes);
					prefix = AppUtils.bytesToInt(tagBytes);
				}
				
				// Only the four leading fields of the final chunk are read; nothing from it
				// reaches the listener.
				if (prefix == 257) {	
					in.read(sizeBytes);
					@SuppressWarnings("unused")
					int indexSize = AppUtils.bytesToInt(sizeBytes);
	
					in.read(lengthBytes);		//length of index
					int indexLength = AppUtils.bytesToInt(lengthBytes);
	
					byte[] sectionBytes = readBlock(in, indexLength - 8);			//full file index
					
					ByteArrayInputStream byteStream = new ByteArrayInputStream(sectionBytes);
					
					byte[] intBuffer = new byte[4];
					byteStream.read(intBuffer);					//4C 00 00 00
					@SuppressWarnings("unused")
					int fileSize = AppUtils.bytesToInt(intBuffer);	
			
					byteStream.read(intBuffer);					//size used for strings (same as before)
					@SuppressWarnings("unused")
					int stringsSize  = AppUtils.bytesToInt(intBuffer);	
					
					byteStream.read(intBuffer);					//size used for styles
					@SuppressWarnings("unused")
					int stylesSize  = AppUtils.bytesToInt(intBuffer);	
					
					byteStream.read(intBuffer);	//00 10 00 00
					@SuppressWarnings("unused")
					int offsetsOffset  = AppUtils.bytesToInt(intBuffer);	
				
				}	
	
				// Reached however the chunk walk ended, so onDone also fires after an early break.
				if (listener != null)
					listener.onDone();
			}
		} catch (Throwable th) {
			// rethrow never returns; the throw keyword only tells the compiler that this path ends
			// here.
			throw rethrow(th);
		}
	}
	
	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call and the cast is erased at run time, so
		// checked exceptions such as IOException pass through without being wrapped.
		throw (T) thrown;
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked; each pass takes at most 8192, so a
	 * length of 20000 needs at least three reads. Throws EOFException if the stream ends first,
	 * and IOException on a negative length, which a header length below 8 produces.
	 */
	private static byte[] readBlock(InputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid section length " + length);
		// Initial capacity is capped at 8192 so a large declared length allocates nothing big
		// before data arrives.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0)
				throw new EOFException("Section exceeds end of data");
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void readOffsets(byte[] sectionBytes) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(sectionBytes);
		
		// Trailing bytes that do not fill a 4-byte entry are ignored, e.g. 10 bytes give 2
		// offsets.
		int offsetCount = sectionBytes.length / 4;
		byte[] intBuffer = new byte[4];
		for (int k=0; k< offsetCount; k++)	{		
			byteStream.read(intBuffer);					
			offsets.add(AppUtils.bytesToInt(intBuffer));										
		}	
	}

	/**
	 * Expects a 28-byte header (four ints, three shorts, 6 skipped bytes) followed by count
	 * entries of 20 bytes each; both value branches consume 8 bytes so the entries stay aligned.
	 */
	private void readSection(byte[] sectionBytes) throws IOException {
		entryIndex++;
		
		Section section = new Section();
		section.index = entryIndex;
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream(sectionBytes);
		
		byte[] intBuffer = new byte[4];
		byteStream.read(intBuffer);
		section.flags = AppUtils.bytesToInt(intBuffer);	
		 
	    byteStream.read(intBuffer);					//00 00 01 00 //?
		@SuppressWarnings("unused")
		int unknown = AppUtils.bytesToInt(intBuffer);
	    
	    byteStream.read(intBuffer);					//FF FF FF FF
		@SuppressWarnings("unused")
		int unknown2 = AppUtils.bytesToInt(intBuffer);	    
	    
	    byteStream.read(intBuffer);					//name string index
		int nameIndex = AppUtils.bytesToInt(intBuffer);
		
		byte[] conv = new byte[2];
		byteStream.read(conv);
		@SuppressWarnings("unused")
		int sKey = AppUtils.bytesToInt(conv);
		
		byteStream.read(conv);
		@SuppressWarnings("unused")
		int sVal = AppUtils.bytesToInt(conv);
		
		byteStream.read(conv);					//item count
		int count = AppUtils.bytesToInt(conv);
		
		byteStream.skip(6);		//00 00 FF FF FF FF
		
		if (nameIndex != -1) {			
			section.name = strings.get(nameIndex);
			if (keyIndex != -1 && valueIndex != -1) {
				section.parent = strings.get(keyIndex);
				section.owner = strings.get(valueIndex);
			}
		}
		
		// A section with no items is still reported, with an empty items list.
		if (count == 0) {
			if (listener != null)
				listener.onSection(section);
		}
		else {
			
			for (int i = 0; i < count; i++)	{ //actual file entries	
				
				final ParsedItem item = new ParsedItem();										
			
				byteStream.read(intBuffer);		//00 of each entry (can be used as a check)
				AppUtils.bytesToInt(intBuffer);
				
				byteStream.read(intBuffer);		//string index
				int stringIndex = AppUtils.bytesToInt(intBuffer);	
				
				byteStream.read(intBuffer);		// value index (or -1)
				int stringIndex2 = AppUtils.bytesToInt(intBuffer);
				
				String value;
				// -1 means the value is held inline as 2 bytes, one skipped byte, the byte read
				// into dataType and a 4-byte int, reported as decimal text, e.g. 42 becomes the
				// string 42.
				if (stringIndex2 == -1) {
					// this was stored as integer, convert
					byteStream.read(conv);					
					@SuppressWarnings("unused")
					int count2 = AppUtils.bytesToInt(conv);
					
					byteStream.skip(1);
					@SuppressWarnings("unused")
					int dataType = byteStream.read();					
					byteStream.read(intBuffer);
					int values = AppUtils.bytesToInt(intBuffer);
					value = String.valueOf(values);

				} else {
					value = strings.get(stringIndex2);
					byteStream.skip(8);
				}
								
				// Entries with key index -1 are consumed but not kept; position is the raw loop
				// index, so kept items can have gaps in their positions.
				if (stringIndex != -1) {
					item.key = strings.get(stringIndex);
					item.value = value;
					item.position = i;
					
					section.items.add(item);
				}
			}

			if (listener != null)
				listener.onSection(section);
		
		}
	}

}
