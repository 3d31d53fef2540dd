/*
 * Decodes a GIF stream one frame per call into arrays of ARGB colors. The first call reads the
 * header and the global color table. Every call then walks extension blocks, keeping the graphic
 * control values, until an image descriptor. It picks the local or global color table and
 * LZW-decodes the pixels, reordering interlaced rows. The frame fields are reset at the start of
 * each call and read by subclasses after readBitmap returns, so they describe only the last frame
 * read. Each call leaves the stream just after that frame's image data, ready for the next call.
 */
package gif;

import android.graphics.Bitmap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class GifDecoder - Decodes a GIF file into one or more frames.
 */
public abstract class GifDecoder {

	 /**
	  * Holds the fixed 13-byte logical screen header; read consumes exactly those bytes, so a
	  * global color table, if flagged, follows directly in the stream.
	  */
	 private static class GifHeader {
		private byte[] signature, version;
		private int width;
		private int height;
		private byte packedFields;
		private byte bgColorIndex;
		private byte pixelAspectRatio;
		GifHeader() {
			signature = new byte[3];
			version = new byte[3];
		}
		
		void read(InputStream inputstream) throws IOException {
			byte[] bytes = new byte[13];
			StreamUtils.readFullyRange(inputstream, bytes, 0, 13);
			int index = 0;
			for (int i = 0; i < 3; i ++,index++)
				signature[i] = bytes[index];
			for (int j = 0; j < 3; j ++,index++)
				version[j] = bytes[index];
			// Multi-byte fields are little-endian: bytes 0x40, 0x01 give 0x40 | 0x01 << 8 = 320.
			width = (0xff&bytes[index++]) | ((0xff&bytes[index++]) << 8);
			height = (0xff&bytes[index++]) | ((0xff&bytes[index++]) << 8);
			packedFields = bytes[index++];
			bgColorIndex = bytes[index++];
			pixelAspectRatio = bytes[index++];
		}

	}
	/**
	 * Blocking read helpers that throw EOFException instead of returning short data, so truncated
	 * input surfaces as an IOException.
	 */
	private static abstract class StreamUtils {



		public static void readFully(InputStream in, byte[] buf)
				throws IOException {
			readFullyRange(in, buf, 0, buf.length);
		}

		public static void readFullyRange(InputStream in, byte[] buf, int off,
										  int len) throws IOException {
			if (len < 0) {
				throw new IndexOutOfBoundsException();
			}
			int bytesRead = 0;
			// read may return fewer bytes than asked, so the loop continues from where it stopped
			// until len bytes are in buf; -1 means the stream ended early.
			while (bytesRead < len) {
				int count = in.read(buf, off + bytesRead, len - bytesRead);
				if (count < 0) {
					throw new EOFException();
				}
				bytesRead += count;
			}
		}

		public static int readShort(InputStream in) throws IOException {
			byte[] buf = new byte[2];
			readFully(in, buf);
			// Low byte first: bytes 0x0A, 0x00 give 10.
			return (buf[1] & 0xFF) << 8 | (buf[0] & 0xFF);
		}

		public static void skipBytes(InputStream inputStream,
									 int byteCount)
				throws IOException {
			if (byteCount < 0) {
				throw new EOFException();
			}
			// The bytes are read and dropped, so a count of 0 consumes nothing and a stream that
			// is too short throws EOFException.
			byte[] skipBuffer = new byte[byteCount];
			readFully(inputStream, skipBuffer);
		}

	}

	/**
	 * Logical screen size from the header; frames are decoded at their own frameWidth and
	 * frameHeight, not at this size.
	 */
	private int width;
	private int height;

	private GifHeader header;

	private int frameWidth; // frame width
	private int frameHeight; // frame height
	protected int frameLeft; // left position
	protected int frameTop; // top position
	/**
	 * Graphic control values for the current frame; resetFrame clears them before each frame, so
	 * they never carry over from an earlier frame's extension, and transparentIndex stays -1 when
	 * no transparency is flagged.
	 */
	protected int delay;
	protected int disposalMethod = 0;
	protected int userInputFlag  = 0;
	protected int hasTransparency  = 0;
	protected int transparentIndex = -1;


	/**
	 * Maps color indexes for the current frame: it is the global table, this frame's local table,
	 * or a copy of one of them with the transparent entry's alpha cleared.
	 */
	private int[] activeColorTable;
	private int colorTableSize;
	private int colorTableBits;
	private int[] globalColorTable;
	/**
	 * Stays -1 unless the header has a global table and its background index falls inside it.
	 */
	private int bgColor = -1; // background color
	/**
	 * Returns null when the stream ends, the trailer is reached or the signature is not GIF;
	 * otherwise the frame fields hold the values of the frame just decoded.
	 */
	protected Bitmap readBitmap(InputStream inputstream) throws IOException {
		int[] ai = readNextFrame(inputstream);
		if(ai == null)
            return null;
		return Bitmap.createBitmap(ai, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Interlaced LZW data lists rows pass by pass, so all pixels are first decoded in stream order
	 * into decoded and then copied, row by row, to their screen rows.
	 */
	private int[] readInterlacedPixels(InputStream inputstream) throws IOException {
		// first row and row step of each of the four interlace passes
		int[] interlace = {0, 8, 4, 8, 2, 4, 1, 2};
		int[] passStart = new int[4];
		int[] passStep = new int[4];
		passStart[0] = 0;
		// Starts and steps are pixel offsets, that is, row numbers multiplied by frameWidth.
		passStart[1] = interlace[2] * frameWidth;
		passStart[2] = interlace[4] * frameWidth;
		passStart[3] = interlace[6] * frameWidth;
		passStep[0] = interlace[1] * frameWidth;
		passStep[1] = interlace[3] * frameWidth;
		passStep[2] = interlace[5] * frameWidth;
		passStep[3] = interlace[7] * frameWidth;
		// number of rows in each pass
		int[] passRows = new int[4];
		// The - and + bind tighter than >>; for frameHeight 10 the counts are (9 >> 3) + 1 = 2
		// (rows 0, 8), 13 >> 3 = 1 (row 4), 11 >> 2 = 2 (rows 2, 6) and 10 >> 1 = 5 (odd rows), 10
		// in total.
		passRows[0] = (frameHeight - 1 >> 3) + 1;
		passRows[1] = frameHeight + 3 >> 3;
		passRows[2] = frameHeight + 1 >> 2;
		passRows[3] = frameHeight >> 1;
		int codeSize = inputstream.read();
		int pixelCount = frameWidth * frameHeight;
		int[] decoded = new int[pixelCount];
		int[] pixels = new int[pixelCount];
		LzwDecoder lzw = new LzwDecoder(inputstream, codeSize, activeColorTable);
		lzw.decode(decoded, 0, pixelCount);
		// Consumes the rest of the image data, so the next call starts at the following block.
		lzw.skipRemainingBlocks();
		int src = 0;
		for (int pass = 0; pass < 4; pass++) {
			int dest = passStart[pass];
			// After each copied row, dest jumps over the rows that belong to other passes.
			int skip = passStep[pass] - frameWidth;
			for (int row = 0; row < passRows[pass]; row++) {
				for (int x = 0; x < frameWidth; x++) {
					pixels[dest] = decoded[src];
					dest++;
					src++;
				}
				dest += skip;
			}
		}
		return pixels;
	}

	// reads the next frame of the GIF
	private int[] readNextFrame(InputStream instream) throws IOException {
		// The header is read only once per decoder; a failed signature check ends decoding with
		// null.
		if(header == null && !readHeader(instream))
            return null;
		resetFrame();
		int c = 0;
		do {
			c = instream.read();
			// -1 is end of stream and 59 is the GIF trailer byte; both mean there are no more
			// frames.
			if(c == -1 || c == 59)
                return null;
			// 33 introduces an extension: the next byte is its label and the one after is the size
			// of its first sub-block.
			if(c == 33) {
				int skipCount;
				int lastc = instream.read();
				skipCount = instream.read();
				int temp = 0;
				boolean skipping;
				// 249 labels the graphic control extension, whose four data bytes are the packed
				// flags, the little-endian delay and the transparent index.
				if(lastc == 249) {
					temp = instream.read();
					// Disposal is bits 2-4 and transparency bit 0 of the packed byte: 0x09 gives
					// disposal (0x09 & 0x1c) >> 2 = 2 with transparency on.
					disposalMethod = (temp & 0x1c) >> 2;
					userInputFlag = (temp & 2) >> 1;
					delay = StreamUtils.readShort(instream);
					int index = instream.read();
					if((temp & 1) == 1) {
						hasTransparency = 1;
						transparentIndex = index;
					}
					skipping = false;
				} else {
					skipping = true;
				}
				// skip the remaining data sub-blocks up to the block terminator
				while(true) {
					// Skipping alternates with reading the next sub-block size, and a size of 0
					// stops; after a graphic control extension its four bytes are already read, so
					// the loop begins by reading the next size.
					if(skipping) {
						if(skipCount == 0)
							break;
						StreamUtils.skipBytes(instream, skipCount);
						skipping = false;
					} else {
						skipCount = instream.read();
						skipping = true;
					}
				}
			}
		} while(c != 44);
		c = readImageDescriptor(instream);
		// The long product rejects sizes whose pixel count overflows int, such as 65535 x 65535,
		// before any array is allocated.
		if(frameWidth <= 0 || frameHeight <= 0
				|| (long) frameWidth * frameHeight > Integer.MAX_VALUE)
			throw new IOException("invalid frame size: " + frameWidth + "x" + frameHeight);
		// Bit 7 of the descriptor's packed byte flags a local table with 1 << ((c & 7) + 1)
		// entries, so 3 gives 16; without one the global table is used.
		if((c & 0x80) == 128) {
			colorTableBits = (c & 7) + 1;
			colorTableSize = 1 << colorTableBits;
			readLocalColorTable(instream, colorTableSize);
		} else {
			activeColorTable = globalColorTable;
		}
		// With neither table, indexes cannot be mapped to colors.
		if(activeColorTable == null)
			throw new IOException("no color table");
		if(hasTransparency == 1) {
			// a copy, so that the global table stays opaque for the later frames
			activeColorTable = activeColorTable.clone();
			// Clearing the top byte makes that entry fully transparent while keeping its RGB.
			if(transparentIndex >= 0 && transparentIndex < activeColorTable.length)
				activeColorTable[transparentIndex] &= 0xffffff;
		}
		// Bit 6 of the packed byte marks interlaced row order.
		if((c & 0x40) == 64)
			return readInterlacedPixels(instream);
		else
			return readPixels(instream);
	}

	// reads the pixels of a frame
	private int[] readPixels(InputStream inputstream) throws IOException {
		// Non-interlaced data arrives in row order, so decoded colors go straight into the result;
		// the first byte read is the LZW minimum code size.
		int[] ai = new int[frameWidth * frameHeight];
		int codeSize = inputstream.read();
		LzwDecoder lzw = new LzwDecoder(inputstream, codeSize, activeColorTable);
		lzw.decode(ai, 0, ai.length);
		lzw.skipRemainingBlocks();
		return ai;
	}

	// reads the global color table
	private void readGlobalColorTable(InputStream inputstream, int ncolors) throws IOException {
		// Each entry is 3 bytes of red, green and blue, packed as opaque ARGB: 0x10, 0x20, 0x30
		// becomes 0xFF102030.
		int nbytes = 3 * ncolors;
		byte[] glocolors = new byte[nbytes];
		StreamUtils.readFullyRange(inputstream, glocolors, 0, nbytes);
		globalColorTable = new int[ncolors];
		for(int i = 0,j=0; i < ncolors; i ++,j=j+3)
            globalColorTable[i] = 255 << 24 | (glocolors[j] & 0xff) << 16 | (glocolors[j + 1] & 0xff) << 8 | (glocolors[j + 2] & 0xff);
	}

	// reads the GIF header
	private boolean readHeader(InputStream inputstream) throws IOException {
		header = new GifHeader();

		header.read(inputstream);

		width = header.width;
		height = header.height;

		String sig = new String(header.signature) + new String(header.version);
		// The comparison ignores case, and both the 87a and 89a signatures are accepted.
		if(!sig.equalsIgnoreCase("GIF87a") && !sig.equalsIgnoreCase("GIF89a")) {
			return false;
		}
		byte packedFields = header.packedFields;
		// Bit 7 flags a global table whose size comes from the low 3 bits: 7 gives 1 << 8 = 256
		// entries, 768 bytes.
		if((packedFields & 0x80) == 128) {
			colorTableBits = (packedFields & 7) + 1;
			colorTableSize = 1 << colorTableBits;
			readGlobalColorTable(inputstream, colorTableSize);
			int bgColorIndex = header.bgColorIndex & 0xff;
			// An index past the end of the table leaves bgColor at -1.
			if(bgColorIndex < colorTableSize)
				bgColor = globalColorTable[bgColorIndex];
		}
		return true;
	}

	/**
	 * Reads the 9 bytes after the image separator: left, top, width and height as little-endian
	 * 16-bit values, then a packed byte that the caller checks for the local table and interlace
	 * flags.
	 */
	private byte readImageDescriptor(InputStream inputstream) throws IOException {
		int ai[] = new int[9];
		byte[] bArray = new byte[9];
		StreamUtils.readFullyRange(inputstream, bArray, 0, 9);
		for(int i = 0; i < 9; i++)
			ai[i] = bArray[i];
		frameLeft = ai[0] & 0xff | (ai[1] & 0xff) << 8;
		frameTop = ai[2] & 0xff | (ai[3] & 0xff) << 8;
		frameWidth = ai[4] & 0xff | (ai[5] & 0xff) << 8;
		frameHeight = ai[6] & 0xff | (ai[7] & 0xff) << 8;
		return (byte)ai[8];
	}

	// reads the local color table
	private void readLocalColorTable(InputStream inputstream, int ncolors) throws IOException {
		// Same layout as the global table, but stored only in activeColorTable, so it applies to
		// this frame alone.
		int nbytes = 3 * ncolors;
		byte[] lcolors = new byte[nbytes];
		StreamUtils.readFullyRange(inputstream, lcolors, 0, nbytes);
		activeColorTable = new int[ncolors];
		for(int i = 0,j=0; i < ncolors; i ++,j=j+3)
            activeColorTable[i] = 255 << 24 | (lcolors[j] & 0xff) << 16 | (lcolors[j + 1] & 0xff) << 8 | (lcolors[j + 2] & 0xff);
	}

	// resets the fields of the frame
	private void resetFrame() {
		// Runs at the start of every frame, so a frame without a graphic control extension gets
		// defaults: disposal 0, no delay, no transparency.
		disposalMethod = 0;
		userInputFlag = 0;
		hasTransparency = 0;
		transparentIndex = -1;
		delay = 0;
		frameLeft = 0;
		frameTop = 0;
		frameWidth = 0;
		frameHeight = 0;
	}

	/**
	 * Snapshot of one decoded frame with its placement and timing; the constructor rejects flags
	 * outside their ranges, a null image and negative offsets.
	 */
	public static class Frame {
		private Bitmap bitmap;
		private int left;
		private int top;
		private int delay;
		private int width;
		private int height;
		private int disposalMethod = 0;
		private int userInputFlag  = 0;
		private int transparent  = 0;
		private int transparentIndex = -1;

		public Frame( Bitmap image, int   left, int top, int delay, int disposal, int userInput, int transparent, int transparentIndex) {
			if (image == null) {
				throw new IllegalArgumentException("Null input image");
			}
			if (disposal < 0 || disposal > 7) {
				throw new IllegalArgumentException(
						"Invalid disposal method: " + disposal
				);
			}
			if (userInput < 0 || userInput > 1) {
				throw new IllegalArgumentException(
						"Invalid user input flag: " + userInput
				);
			}
			if (transparent < 0 || transparent > 1) {
				throw new IllegalArgumentException(
						"Invalid transparency flag: " + transparent
				);
			}
			if (left < 0 || top < 0) {
				throw new IllegalArgumentException(
						"Negative coordinates for frame top-left position"
				);
			}

			// Negative delays are clamped to 0 rather than rejected.
			if (delay < 0) {
				delay = 0;
			}
			this.bitmap = image;
			this.left = left;
			this.top = top;
			this.delay = delay;
			this.disposalMethod = disposal;
			this.userInputFlag = userInput;
			this.transparent = transparent;
			// Width and height come from the bitmap, so they equal the decoded frame size.
			this.width = image.getWidth();
			this.height = image.getHeight();
			this.transparentIndex = transparentIndex;
		}
		public Bitmap getBitmap(){
			return bitmap;
		}
	}


	/**
	 * Variable-width LZW decoder that reads codes from one image's data sub-blocks and writes each
	 * index through colorTable; prefix and suffix form the string table, and stack reverses each
	 * string, which is built back to front.
	 */
	private static class LzwDecoder {
		/**
		 * MASKS[n] has the low n bits set, for code widths up to 12.
		 */
		private static final int[] MASKS = {0, 1, 3, 7, 15, 31, 63, 127,
				255, 511, 1023, 2047, 4095};

		private int curAccum = 0;
		private int curBits = 0;

		private int initCodeSize;
		private int codeSize;
		private int clearCode;
		private int endCode;
		private int newCodes;
		private int blksize = 0;
		private int firstFreeCode;
		private int blockPointer = 0;
		private boolean terminated = false;

		private InputStream input;
		private byte[] block = new byte[256];
		private int oldCode = 0;
		private int code = 0;
		private int[] prefix = new int[4097];
		private int first = 0;
		private int codeMask;
		private int[] suffix = new int[4097];
		private int[] stack = new int[4097];
		private int sp = 0;
		private int[] colorTable;
		public LzwDecoder(InputStream instream, int codeSize, int[] colorTable) {
			// Minimum code sizes outside 2..12 are rejected, including -1 from a stream that ended
			// before that byte.
			if(codeSize < 2 || codeSize > 12)
                throw new IllegalArgumentException("invalid min_code_size: " + codeSize);
			input = instream;
			initCodeSize = codeSize;
			// With code size 8: clear is 256, end is 257 and the first free code is 258.
			clearCode = 1 << codeSize;
			endCode = clearCode + 1;
			firstFreeCode = clearCode + 2;
			this.colorTable = colorTable;

			reset();
		}

		private void reset() {
			// After a clear, codes are one bit wider than the minimum size and the table falls
			// back to the fixed codes.
			codeSize = initCodeSize + 1;
			codeMask = (1 << codeSize) - 1;
			newCodes = endCode;
		}

		private int readCode() throws IOException {
			// bits left over from the last byte read
			int code = curAccum >> 8 - curBits;
			// Whole bytes are added above the leftover bits until the code fits: with codeSize 3
			// and byte 0xB5 the first call returns 0xB5 & 7 = 5 and keeps 5 bits, and the next
			// returns (0xB5 >> 3) & 7 = 6.
			while(codeSize > curBits) {
				if(blksize == 0) {
					blksize = input.read();
					// A zero or missing block size means the image data ended and is reported as
					// endCode; terminated stops skipRemainingBlocks from reading past the
					// terminator.
					if(blksize <= 0) {
						terminated = true;
						return endCode;
					}
					StreamUtils.readFullyRange(input, block, 0, blksize);
					blockPointer = 0;
				}
				curAccum = block[blockPointer++] & 0xff;
				blksize--;
				code |= curAccum << curBits;
				curBits += 8;
			}
			curBits -= codeSize;
			return code & MASKS[codeSize];
		}

		// skips the data sub-blocks left after the last pixel, up to the block terminator
		public void skipRemainingBlocks() throws IOException {
			if(terminated)
				return;
			int count;
			// Each sub-block size is followed by that many bytes; 0 ends the data, and -1 ends the
			// stream.
			while((count = input.read()) > 0)
				StreamUtils.skipBytes(input, count);
		}

		public int decode(int[] buffer, int offset, int length) throws IOException {
			int outc = 0;
			// flush what a previous call left on the stack
			if(sp > 0) {
				for(int i = sp - 1; i >= 0; i--) {
					if(offset >= buffer.length || outc >= length)
						return outc;
					buffer[offset] = (byte)stack[i];
					outc++;
					sp--;
					offset++;
				}
			}
			while(true) {
				code = readCode();
				int c = code;
				if(c == clearCode) {
					reset();
					continue;
				}
				if(c == endCode)
					return outc;
				int i = 0;
				// A code not yet in the table stands for the previous string plus its own first
				// index, so first goes at the bottom of the stack and the walk starts from
				// oldCode.
				if(c >= newCodes) {
					c = oldCode;
					stack[0] = first;
					i = 1;
				}
				// Follows the prefix chain down to a root index, pushing suffixes; the stack check
				// stops a looping chain in corrupt data.
				while(c >= firstFreeCode) {
					if(i >= stack.length - 1)
						throw new IOException("corrupt LZW data");
					stack[i] = suffix[c];
					c = prefix[c];
					i++;
				}
				stack[i] = c;
				first = c;
				// The new entry is the previous string followed by the first index of the current
				// one.
				suffix[newCodes] = c;
				prefix[newCodes] = oldCode;
				// newCodes stops at 4096, the 12-bit limit.
				if(newCodes < 4096)
					newCodes++;
				oldCode = code;
				// The code width grows by one bit once the next entry no longer fits, so 9 bits
				// become 10 when newCodes reaches 512, up to 12.
				if(newCodes > codeMask && codeSize < 12) {
					codeSize++;
					codeMask = (1 << codeSize) - 1;
				}
				// sp counts the stack entries not yet written, so output cut short by length can
				// resume in the next call.
				sp = i + 1;
				for(; i >= 0; i--) {
					if(offset >= buffer.length || outc >= length)
						return outc;
					int colorIndex = stack[i] & 0xff;
					// Indexes beyond the table become 0, a fully transparent black pixel.
					buffer[offset] = colorIndex < colorTable.length ? colorTable[colorIndex] : 0;
					sp--;
					outc++;
					offset++;
				}
			}
		}
	}
}
