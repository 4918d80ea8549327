import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
	public static final boolean[] flags = new boolean[3];
	private static String pendingText = null;
	public static boolean paused2 = false;
	private static boolean altTextEnabled = false;
	private static boolean active = true;
	public static int navW;
	public static int navH;
	private static Image backBuffer = null;
	private static Graphics activeGraphics = null;
	private static long lastTickB;
	public static Thread loaderThread;
	private static Thread workerThread;
	public static String demoUrl;
	public static String titleText;
	public static String demoPlayExpText;
	private static String apUrl;
	private static String apPhoneNumberFail;
	private static String blankText = "";
	public static byte carrierId;
	private static Layer[] layers;
	public static short[] globals;
	public static byte[] byteTable;
	public static byte[][] tileData;
	public static short[][] mapColsA;
	private static SpriteFrame[] frames;
	public static int tileSize;
	private static int mapWidth;
	private static int mapHeight;
	private static int cellCount;
	private static short[][] cellCodes;
	private static byte[][] cellFlagSets;
	private static byte[] tileCollision;
	public static int hitX;
	public static int hitY;
	private static int scanCount;
	private static int[] bitMasks;
	private static int[] slotCounts;
	private static int chunkLength;
	private static boolean showStringIds;
	private static boolean cacheDisabled;
	private static int loadIndex;
	private static boolean loadPaused;
	private static int currentBank;
	private static int blockOffset;
	private static int[] blockIds;
	private static int[] blockOffsets;
	private static DataInputStream archiveStream;
	private static byte[] readBuffer;
	private static Hashtable objectCache;
	private static String[] stringKeys;
	private static String[] labels;
	private static int[] archiveBanks;
	private static int[] indexTable;
	private static int selectedArchive;
	private static int[] stringRemap;
	private static short[] frameDelays;
	private static SpriteFrame[] cellSprites;
	private static short[] slotIndices;
	private static byte[] typeTable;
	static int[] dynamicTable;
	private static boolean[] loadedSets;
	private static boolean[][] loadedGrid;
	private static Object[] items;
	private static int[] itemIndices;
	private static int selectedItem;

	/**
	 * Same scan as hitTestY, but cells are addressed as col * mapWidth + row, and the masks are 5
	 * and 10.
	 */
	public static boolean hitTestX(int set, int y, int x, int height, int width, int toY) {
		short[] cells = cellCodes[set];
		byte[] flagBytes = cellFlagSets[set];
		scanCount = 0;
		int col = x / tileSize;
		int cols = (x + width) / tileSize - col + 1;
		int row, rows, step, mask;
		if (toY > y) {
			row = y / tileSize;
			rows = (toY + height) / tileSize - row + 1;
			step = -mapWidth * cols + 1;
			mask = 5;
			if (row >= mapWidth) return false;
			if (row + rows > mapWidth) rows = mapWidth - row;
		} else {
			rows = (row = (y + height) / tileSize) - toY / tileSize + 1;
			step = -mapWidth * cols - 1;
			mask = 10;
			if (row < 0) return false;
			if (row - rows + 1 < 0) rows = row + 1;
		}
		int index = col * mapWidth + row;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int code;
				if (index >= 0 && index < cellCount && (code = readTileAt(cells, flagBytes, index)) >= 0 && (tileCollision[code] & mask) == mask) {
					// index % mapWidth recovers the row-axis position of the hit cell.
					hitX = index % mapWidth * tileSize;
					hitX = toY > y ? hitX - height - 1 : hitX + tileSize;
					return true;
				}
				index += mapWidth;
			}
			index += step;
		}
		return false;
	}

	/**
	 * Scans tiles in the direction of travel from y toward toY, needing both bits of mask in
	 * tileCollision: 3 moving down, 12 moving up. Cells outside the map or with a negative code
	 * are skipped.
	 */
	public static boolean hitTestY(int set, int x, int y, int width, int height, int toY) {
		short[] cells = cellCodes[set];
		byte[] flagBytes = cellFlagSets[set];
		scanCount = 0;
		int col = x / tileSize;
		int cols = (x + width) / tileSize - col + 1;
		int row, rows, step, mask;
		if (toY > y) {
			row = y / tileSize;
			rows = (toY + height) / tileSize - row + 1;
			// Moves back from the last scanned column to the first column of the next row, which
			// is below or above depending on direction.
			step = mapWidth - cols;
			mask = 3;
			if (row >= mapHeight) return false;
			if (row + rows > mapHeight) rows = mapHeight - row;
		} else {
			rows = (row = (y + height) / tileSize) - toY / tileSize + 1;
			step = -mapWidth - cols;
			mask = 12;
			if (row < 0) return false;
			if (row - rows + 1 < 0) rows = row + 1;
		}
		int index = row * mapWidth + col;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int code;
				if (index >= 0 && index < cellCount && (code = readTileAt(cells, flagBytes, index)) >= 0 && (tileCollision[code] & mask) == mask) {
					hitY = index / mapWidth * tileSize;
					// Places the box just above the tile, or just below it. With tileSize 16, row
					// 5 and height 10, moving down gives 80 - 10 - 1 = 69.
					hitY = toY > y ? hitY - height - 1 : hitY + tileSize;
					return true;
				}
				index++;
			}
			index += step;
		}
		return false;
	}

	private static int packFlags(boolean[] flagList) {
		int length = flagList.length;
		int result = 0;
		for (int i = 0; i < length; i++) {
			int bit = bitMasks[i];
			if (flagList[i]) result |= bit;
		}
		return result;
	}

	/**
	 * For example, 3 gives 7, and 32 or more gives -1.
	 */
	private static int lowBitMask(int bits) {
		int n = bits;
		int mask = 1;
		for (int i = 0; i < n; i++) mask <<= 1;
		return mask - 1;
	}

	/**
	 * Stage 0 needs slotCounts[0] of at least 4 because it writes frame[5]. Only the first 32
	 * names can be chosen by the mask in ints[1]. Stage 3 writes the chosen name's original index
	 * back into ints[3].
	 */
	private static Object[] dispatchRecord(int tag, int stage, Object[] input, Object[] output) {
		switch (stage) {
			case 0: {
				int size = 2 + slotCounts[0];
				int zero = 0;
				int count = size;
				Object[] src = input;
				Object[] copy = new Object[count];
				System.arraycopy(src, 0, copy, 0, 2);
				Object[] frame = copy;
				copy[5] = input[2];
				int[] ints;
				int sign = (ints = (int[])frame[1])[2];
				int zero2 = 0;
				String[] names;
				String[] names1;
				if (sign < 0) {
					names = (String[])lookupRecord(0, 0, frame);
					names1 = (String[])lookupRecord(0, 1, frame);
				} else {
					Object[] src1 = frame;
					int pad = 0;
					names = (String[])lookupRecord(0, 0, src1);
					Object[] src2 = frame;
					Object none = null;
					int pad2 = 0;
					names1 = (String[])lookupRecord(0, 1, src2);
				}
				frame[3] = names;
				frame[4] = names1;
				int bits = ints[1];
				String[] list = names;
				String first = names1 == null ? null : names1[0];
				String second = names1 == null ? null : names1[1];
				beginScreen(1);
				int mask = bits;
				String[] list2 = list;
				int limit = Math.min(list.length, 32);
				int matched = 0;
				for (int i = 0; i < limit; i++) {
					int bit = bitMasks[i];
					if ((mask & bit) == bit) matched++;
				}
				Object[] picked = new Object[matched];
				int[] pickedIdx = new int[matched];
				int out = 0;
				for (int i = 0; i < limit; i++) {
					int bit = bitMasks[i];
					if ((mask & bit) == bit) {
						picked[out] = list2[i];
						pickedIdx[out++] = i;
					}
				}
				Object[] pair = new Object[]{picked, pickedIdx};
				items = (Object[])pair[0];
				itemIndices = (int[])pair[1];
				selectedItem = 0;
				setTextSources(first, second);
				buildContent();
				int idx;
				// If ints[3] is not among the listed indices, idx ends at itemIndices.length.
				for (idx = 0; idx < itemIndices.length && ints[3] != itemIndices[idx]; idx++);
				scrollToItem(idx);
				output = frame;
				break;
			}
			case 1: {
				if (output != null) output[2] = input[0];
				int[] vals;
				setBox((vals = (int[])input[0])[0], vals[1], vals[2], vals[3], vals[4]);
				break;
			}
			case 2: paintScreen((Graphics)input[0]); break;
			case 3: ((int[])output[1])[3] = itemIndices[selectedItem]; break;
		}
		return output;
	}

	/**
	 * left must hold at least 41 + right.length bytes. Applying the swap twice restores both
	 * arrays.
	 */
	private static void swapBytes(byte[] left, byte[] right) {
		for (int i = 0; i < right.length; i++) {
			byte tmp = left[i + 41];
			left[i + 41] = right[i];
			right[i] = tmp;
		}
	}

	private static void loadIndexTable() {
		objectCache = new Hashtable();
		try {
			DataInputStream stream;
			indexTable = new int[(stream = openResource(538444598)).readInt()];
			for (int i = 0; i < indexTable.length; i++) indexTable[i] = stream.readInt();
			int count;
			stringKeys = new String[count = stream.readUnsignedByte()];
			labels = new String[count];
			archiveBanks = new int[count];
			for (int i = 0; i < count; i++) {
				stringKeys[i] = stream.readUTF();
				labels[i] = stream.readUTF();
				archiveBanks[i] = stream.readInt();
			}
			closeStream();
		} catch (IOException e) {}
	}

	private static void selectArchive(String name) {
		selectedArchive = 0;
		// "multi" selects -1. An unknown name falls back to archive 0. The cache is cleared
		// because bank 255 ids resolve per archive.
		if (!"multi".equals(name)) {
			for (int i = 0; i < stringKeys.length; i++) {
				if (stringKeys[i].equals(name)) {
					selectedArchive = i;
					break;
				}
			}
		} else {
			selectedArchive = -1;
		}
		objectCache.clear();
	}

	public static byte[] readResource(int id) {
		if ((id & 0x1f000000) == 100663296) id = indexTable[id & 0x7fff];
		byte[] data = null;
		Integer key = new Integer(id);
		// Ids of type 0x01000000 are never served from the cache.
		if ((id & 0x1f000000) != 16777216) data = (byte[])objectCache.get(key);
		DataInputStream stream;
		if (data == null && (stream = openResource(id)) != null) {
			try {
				// An archive entry is read for exactly its length and the stream stays open for
				// later entries of that bank. A standalone file is read to its end and closed.
				if (chunkLength >= 0) {
					int length = chunkLength;
					DataInputStream src = stream;
					byte[] buf = new byte[length];
					src.readFully(buf);
					data = buf;
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int zero = 0;
					int n;
					while ((n = stream.read(readBuffer)) != -1) out.write(readBuffer, 0, n);
					data = out.toByteArray();
					out.close();
					closeStream();
				}
				if (data != null && !cacheDisabled) objectCache.put(key, data);
			} catch (IOException e) {}
		}
		// With caching off, even a previously cached copy is dropped after this read.
		if (cacheDisabled) objectCache.remove(key);
		return data;
	}

	/**
	 * A type of 0x06000000 in the id's 0x1f000000 bits redirects through indexTable. Ids with bit
	 * 0x20000000 name entry (id & 0x7fff) in bank (id >>> 16 & 0xff), and bank 255 means the
	 * selected archive's bank. Any other id opens the whole file named by its low 15 bits.
	 */
	public static DataInputStream openResource(int id) {
		try {
			if ((id & 0x1f000000) == 100663296) id = indexTable[id & 0x7fff];
			chunkLength = -1;
			if ((id & 0x20000000) != 0) {
				int bank = id >>> 16 & 0xff;
				int index = id & 0x7fff;
				if (bank == 255) bank = archiveBanks[selectedArchive] & 0x7fff;
				if (bank != currentBank) seekBlock(bank, true);
				int j;
				for (j = 0; j < blockIds.length && (blockIds[j] & 0x7fff) != index; j++);
				int start = blockOffsets[j];
				int len = blockOffsets[j + 1] - start;
				// The stream only moves forward, so an entry behind the current position needs the
				// file reopened. The entry's index must be in the bank table.
				if (start < blockOffset) seekBlock(bank, true);
				int skip;
				if ((skip = start - blockOffset) > 0) archiveStream.skip(skip);
				// blockOffset now points past this entry, which lets the next entry in the same
				// bank be reached by skipping.
				blockOffset += skip + len;
				chunkLength = len;
			} else {
				seekBlock(id & 0x7fff, false);
			}
		} catch (IOException e) {}
		return archiveStream;
	}

	/**
	 * Reopens the bank file, and when readTable is set reads its header so that blockOffset ends
	 * up at the first data byte. Header size for 3 narrow entries with listed ids is 4 + 6 + 4 + 6
	 * = 20 bytes.
	 */
	private static void seekBlock(int bank, boolean readTable) {
		try {
			closeStream();
			currentBank = bank;
			String path = new StringBuffer().append("/").append(Integer.toHexString(bank & 0x7fff)).toString();
			archiveStream = new DataInputStream(path.getClass().getResourceAsStream(path));
			if (readTable) {
				int header, fixedRun, wideOffsets;
				fixedRun = ((header = archiveStream.readUnsignedShort()) & 0x8000) != 0 ? 1 : 0;
				wideOffsets = (header & 0x4000) != 0 ? 1 : 0;
				int count;
				blockIds = new int[count = archiveStream.readUnsignedShort()];
				blockOffsets = new int[count + 1];
				blockOffset = 4 + (count << 1) + 4;
				if (wideOffsets != 0 ) blockOffset += count << 1;
				int base = 0;
				if (fixedRun != 0 ) {
					base = archiveStream.readUnsignedShort();
					blockOffset += 2;
				}
				for (int k = 0; k < count; k++) {
					if (fixedRun != 0)
						blockIds[k] = base + k;
					else {
						blockIds[k] = archiveStream.readUnsignedShort();
						blockOffset += 2;
					}
					blockIds[k] |= currentBank << 16 | 0x20000000;
					blockOffsets[k] = wideOffsets != 0 ? archiveStream.readInt() : archiveStream.readUnsignedShort();
				}
				blockOffsets[count] = archiveStream.readInt();
			}
		} catch (IOException e) {}
	}

	private static void closeStream() {
		try {
			if (archiveStream != null) archiveStream.close();
		} catch (IOException e) {}
		archiveStream = null;
		// Clearing the bank and position makes the next archived open start from a fresh file.
		currentBank = 0;
		blockOffset = 0;
	}

	/**
	 * Ids 0 and 32767 return null, as does any read or decode failure. altTextEnabled remaps the
	 * id through (from, to) pairs first.
	 */
	private static String readString(int id) {
		if (altTextEnabled) {
			for (int i = 0; i < stringRemap.length; i += 2) {
				if (stringRemap[i] == id) {
					id = stringRemap[i + 1];
					break;
				}
			}
		}
		if (showStringIds && (id & 0x20000000) != 0 && (id >> 16 & 0xff) == 255) return String.valueOf(id);
		if (id != 0 && id != 32767) {
			try {
				Integer key = new Integer(id);
				Object cached;
				// Bytes and text share cache keys, so only a cached String is returned here.
				if ((cached = objectCache.get(key)) instanceof String) return (String)objectCache.get(key);
				Object unused = null;
				String text = new String(readResource(id), "UTF-8");
				if (cacheDisabled) objectCache.remove(key);
				else objectCache.put(key, text);
				return text;
			} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Type 0x05000000 holds an unsigned short count followed by that many ints. Type 0x08000000
	 * lists the flagged ids of a bank's table. Any other id comes back as a one-element array.
	 */
	private static int[] readIntArray(int id) {
		if ((id & 0x1f000000) == 83886080) {
			try {
				DataInputStream stream;
				int[] values = new int[(stream = openResource(id)).readUnsignedShort()];
				for (int i = 0; i < values.length; i++) values[i] = stream.readInt();
				closeStream();
				return values;
			} catch (IOException e) {}
		}
		if ((id & 0x1f000000) == 134217728) {
			seekBlock(id, true);
			int[] values = new int[blockIds.length];
			System.arraycopy(blockIds, 0, values, 0, blockIds.length);
			closeStream();
			return values;
		}
		return new int[] {id};
	}

	private static byte[][] readResources(int[] ids) {
		byte[][] result = new byte[ids.length][];
		loadIndex = 0;
		// loadIndex shows progress to other threads. While loadPaused is set, the loop polls every
		// 100 ms before the next read.
		while (loadIndex < ids.length) {
			while (loadPaused) {
				long pause = 100L;
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {}
			}
			result[loadIndex] = readResource(ids[loadIndex]);
			loadIndex++;
		}
		return result;
	}

	public static void evictCached(int id) {
		objectCache.remove(new Integer(id));
	}

	public static boolean hasLoadedFlags() {
		if (loadedSets != null) return true;
		return false;
	}

	public static boolean isLoaded(int set, int index) {
		if (loadedSets[set]) return loadedGrid[set][index];
		return false;
	}

	static boolean isStaticId(int id) {
		if (id < 2334) return true;
		return false;
	}

	static boolean isDynamicMarker(int id) {
		if ((id >= 2334 ? 1 : 0) != 0 && dynamicTable[id - 2334] == -1) return true;
		return false;
	}

	private static void setSlot(int index, SpriteFrame sprite) {
		cellSprites[slotIndices[index]] = sprite;
	}

	static SpriteFrame getSlot(int index, boolean create) {
		SpriteFrame sprite = cellSprites[slotIndices[index]];
		if (create && sprite == null) {
			sprite = new SpriteFrame();
			setSlot(index, sprite);
		}
		return sprite;
	}

	static byte getType(int index) {
		return typeTable[index];
	}

	/**
	 * frameDelays act as bucket sizes. With {4, 6} and index 5, the result is 571016127 + (1 <<
	 * 16) + 5. The index must be smaller than their sum.
	 */
	private static int encodeIndex(int index) {
		int n = 0;
		for (int rem = index; rem >= frameDelays[n]; rem -= frameDelays[n], n++);
		return 571016127 + (n << 16) + index;
	}

	/**
	 * Bit 2 passes unchanged, and bits 1 and 0 come from the value shifted by key >> 2, then the
	 * result is XORed with key. With key 4 and value 1 the result is 4 ^ 2 = 6.
	 */
	public static int rotateBits(int value, int key) {
		return key ^ (value & 4 | value << (key >> 2) & 2 | value >> (key >> 2) & 1);
	}

}
