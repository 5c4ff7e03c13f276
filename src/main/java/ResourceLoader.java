import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	private ResourceLoader()
	{
	}

	public static final void initialize()
	{
		if (instance == null)
			instance = new ResourceLoader();

		try
		{
			// Open the binary resources file
			resourceName = "r";
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream(resourceName));

			// Load the index (one offset per resource plus an end marker)
			offsets = new int[81];
			for (int i = 0; i < offsets.length; ++i)
				offsets[i] = dataStream.readInt();
			currentIndex = 0;

			cachedEntries = new byte[RES_LAST - PORTRAITS + 1][];

			// Cache the portraits stored in the resources file
			for (int i = PORTRAITS; i <= RES_LAST; ++i)
				if (offsets[i] >= 0)
					cachedEntries[i - PORTRAITS] = readEntry(i, "r");

			// Cache the portraits stored in their own files
			for (int i = PORTRAITS; i <= RES_LAST; ++i)
				if (offsets[i] < 0)
					cachedEntries[i - PORTRAITS] = readEntry((1 << 31) | i, "r");

			stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));
			stringCount = stringStream.readShort();
			stringStream.close();
			stringStream = null;
			// -2 means no string stream is positioned, so the next lazy read reopens "l".
			stringIndex = -2;

			// Each string block holds 137 strings
			strings = new String[137];
			stringOffsets = new int[137];

			// Load the string block selected by the settings
			loadStringBlock(Settings.getValue(2));
		}
		catch (Exception e)
		{
		}
	}

	public static final byte[] readEntry(int resourceID, String resourceName)
	{
		byte[] data = null;

		if (resourceID != -1)
		{
			// A set top bit marks a resource kept in its own file, named by its index; masking it
			// off gives the cache slot, so both forms share the portrait cache.
			if ((resourceID & ~(1 << 31)) >= PORTRAITS)
				data = cachedEntries[(resourceID & ~(1 << 31)) - PORTRAITS];

			if (data == null)
			{
				try
				{
					DataInputStream stream;

					// Do we need to open a new stream?
					if (currentIndex != -2 && resourceID >= currentIndex &&
						ResourceLoader.resourceName.equals(resourceName) && ((resourceID & (1 << 31)) == 0))
					{
						// Find the next resource stored in this file
						int idx = currentIndex;
						// Entries with negative offsets live in their own files, so the current
						// file position is the offset of the first in-file entry at or after
						// currentIndex.
						while (offsets[idx] < 0)
							++idx;

						// Skip the bytes between the current pointer and the
						// first byte of this resource
						dataStream.skipBytes(offsets[resourceID] - offsets[idx]);

						stream = dataStream;
					}
					else
					{
						// Close the stream if needed
						if ((resourceID & (1 << 31)) == 0 && dataStream != null)
						{
							dataStream.close();
							dataStream = null;
						}

						// Open a stream pointing to the new resource
						stream = openEntry(resourceID, resourceName);
					}

					// Allocate memory and read the entry
					data = new byte[entrySize(resourceID, resourceName)];
					stream.readFully(data);

					// If we need to keep the stream open
					if ((resourceID & (1 << 31)) == 0)
					{
						// Update the current index and stream
						currentIndex = resourceID + 1;
						dataStream = stream;
					}
					else
						stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		return data;
	}

	public static final DataInputStream openEntry(int resourceID, String resourceName)
	{
		DataInputStream iStream = null;

		if (resourceID != -1)
		{
			try
			{
				if ((resourceID & ~(1 << 31)) >= PORTRAITS)
				{
					int idx = (resourceID & ~(1 << 31)) - PORTRAITS;
					if (cachedEntries[idx] != null)
						iStream = new DataInputStream(new ByteArrayInputStream(cachedEntries[idx]));
				}

				if (iStream == null)
				{
					String name = resourceName;
					if ((resourceID & (1 << 31)) != 0)
						name = "" + (resourceID & ~(1 << 31));

					// Load the stream
					iStream = new DataInputStream(instance.getClass().getResourceAsStream(name));

					// Skip the resource header if needed
					if ((resourceID & (1 << 31)) == 0)
						iStream.skipBytes(offsets[resourceID]);
				}
			}
			catch (Exception e)
			{
			}
		}

		return iStream;
	}

	public static final Image loadImage(int resourceID, String resourceName)
	{
		Image img = null;

		if (resourceID != -1)
		{
			byte[] data = ResourceLoader.readEntry(resourceID, resourceName);
			try
			{
				// Create the image
				img = Image.createImage(data, 0, data.length);
			}
			catch (Exception e)
			{
			}
		}

		return img;
	}

	public static final int entrySize(int resourceID, String resourceName)
	{
		int size = 0;

		if (resourceID != -1)
		{
			if ((resourceID & (1 << 31)) == 0)
			{
				// Find the next resource stored in this file
				int idx = resourceID + 1;
				// Stepping over negative offsets relies on the last of the 81 offsets being a
				// non-negative end marker. With offsets 100, -40, 300 for entries 5 to 7, entry 5
				// is 200 bytes.
				while (offsets[idx] < 0)
					++idx;
				size = offsets[idx] - offsets[resourceID];
			}
			else
				size = -offsets[resourceID & ~(1 << 31)];
		}

		return size;
	}

	public static final void release()
	{
	    try
	    {
			if (dataStream != null)
			{
				currentIndex = -2;
				dataStream.close();
				dataStream = null;
		    }

		    if (stringStream != null)
		    {
				stringIndex = -2;
				stringStream.close();
				stringStream = null;
		    }
	    }
	    catch (Exception e)
	    {
	    }
	}

	public static final String[] readAllStrings()
	{
		String[] allStrings = new String[stringCount];

		try
		{
			stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));
			// The layout of "l" is a short count, 7 bytes per block, then one table of 137 ints
			// per block, an int size and the string data. The extra UTF strings follow that data.
			stringStream.skipBytes(stringCount * 137 * 4 + stringCount * 7 + 2);
			int totalSize = stringStream.readInt();
			stringStream.skipBytes(totalSize);

			for (int i = 0; i < allStrings.length; ++i)
				allStrings[i] = stringStream.readUTF();

			stringStream.close();
			stringStream = null;
			stringIndex = -2;
		}
		catch (IOException ioe)
		{
		}

		return allStrings;
	}

	public static final void loadStringBlock(int block)
	{
	    try
	    {
			stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));
			// This lands on the block's offset table. With 3 blocks and block 1, that is 2 + 21 +
			// 548 = 571.
			stringStream.skipBytes(4 * block * 137 + stringCount * 7 + 2);
			for (int i = 0; i < stringOffsets.length; ++i)
				stringOffsets[i] = stringStream.readInt();
			// The string offsets are absolute. Subtracting the position after the table (1119 in
			// the example above) skips to the first string.
			stringStream.skipBytes(stringOffsets[0] - (4 * 137 +
				4 * block * 137 + stringCount * 7 + 2));
			for (int i = 0; i < strings.length; ++i)
				strings[i] = stringStream.readUTF();
			stringStream.close();
			stringStream = null;
			stringIndex = -2;
	    }
	    catch (Exception e)
	    {
	    }
	}

	private static String replaceFirst(String str, String old, String replacement)
	{
		int pos;

		if ((pos = str.indexOf(old)) >= 0)
			return str.substring(0, pos) + replacement +
				str.substring(pos + old.length());

		return str;
	}

	public static final synchronized String getString(int stringID)
	{
		return formatString(stringID, null);
	}

	public static final synchronized String formatString(int stringID, String[] replacements)
	{
		String str = null;

		if (stringID != -1)
		{
			try
			{
				str = strings[stringID];

				if (str == null)
				{
					// Do we need to open a new stream?
					if ((stringIndex != -2) && (stringID >= stringIndex))
						// Skip the bytes between the current pointer and the first
						// byte of this string
						stringStream.skipBytes(stringOffsets[stringID] - stringOffsets[stringIndex]);
					else
					{
						// Close the stream if needed
						if (stringStream != null)
						{
							stringStream.close();
							stringStream = null;
						}

						// Open a stream pointing to the new string
						stringStream = new DataInputStream(instance.getClass().getResourceAsStream("l"));

						// Skip the string blocks headers
						stringStream.skipBytes(stringOffsets[stringID]);
					}

					// Read the string
					str = stringStream.readUTF();

					// Update the current index
					if (stringID < stringOffsets.length - 1)
						stringIndex = stringID + 1;
					else
						stringIndex = -2;

					strings[stringID] = str;
				}

				if (replacements != null)
				{
					// A single replacement fills "%U". Several fill "%0U", "%1U", and so on. Only
					// the first occurrence of each is replaced.
					if (replacements.length == 1)
						str = replaceFirst(str, "%U", replacements[0]);
					else
						for (int i = 0; i < replacements.length; ++i)
							str = replaceFirst(str, "%" + i + "U", replacements[i]);
				}
			}
			catch (IOException ioe)
			{
			}
		}

		return str;
	}

	// Resources from PORTRAITS to RES_LAST are cached in memory
	public static final int PORTRAITS = 72;
	public static final int RES_LAST = 8 + PORTRAITS - 1;

	private static int[] offsets;
	private static int[] stringOffsets;
	public static short stringCount;
	private static byte[][] cachedEntries;
	private static ResourceLoader instance = null;
	private static int currentIndex = -2;
	private static DataInputStream dataStream;
	private static String resourceName;
	private static String[] strings;
	private static int stringIndex = -2;
	private static DataInputStream stringStream;
}
