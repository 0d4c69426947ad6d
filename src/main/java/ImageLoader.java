import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** 
 * Loads indexed PNG images. Wraps the stored data into PNG
 * chunks and uses the Image.createImage() method to load them.
 */

public class ImageLoader
{
	private byte[] pngData;
	private int offset;
	
	/** 
	 * CRC32 calculation table.
	 */
	private int[] crcTable;

	/** 
	 * Calculates a 32-bit CRC of a given byte-array.
	 * @param data Data to calculate, must not be null.
	 * @param off Offset inside array to use for checksumming.
	 * @param len Number of bytes to use for checksumming.
	 * @return Calculated checksum.
	 */
	private int crc32(byte[] data, int off, int len)
	{
		// PNG's CRC-32 starts from all ones and inverts the result at the end.
		int crc = 0xFFFFFFFF;

		while (len-- > 0)
			crc = crcTable[(crc ^ data[off++]) & 0xFF] ^ (crc >>> 8);

		return crc ^ 0xFFFFFFFF;
	}

	/** 
	 * Writes a PNG chunk with given data.
	 * Adjusts offset accordingly.
	 * @param id One of the 4CC PNG chunk ids.
	 * @param data Data to write. May be null for chunks like IEND.
	 */
	private void writeChunk(int id, byte[] data)
	{
		int len;

		// A null chunk still gets a length, type and CRC, so IEND takes 12 bytes.
		len = (data != null) ? data.length : 0;
		writeInt(pngData, offset, len);
		offset += 4;
		writeInt(pngData, offset, id);
		// The CRC covers the type and the data but not the length, so it starts at the type and
		// spans len + 4 bytes.
		int crcOff = offset;
		offset += 4;
		if (data != null)
		{
			System.arraycopy(data, 0, pngData, offset, len);
			offset += len;
		}
		writeInt(pngData, offset, crc32(pngData, crcOff, len + 4));
		offset += 4;
	}

	/** 
	 * Writes an integer to an array.
	 * @param dst Array to write to. Must be large enough.
	 * @param off Offset of the integer inside dst.
	 * @param val Integer to write.
	 */
	private void writeInt(byte[] dst, int off, int val)
	{
		// Writes big-endian, the byte order PNG uses for all integers.
		dst[off + 3] = (byte)(val & 255);
		val = val >>> 8;
		dst[off + 2] = (byte)(val & 255);
		val = val >>> 8;
		dst[off + 1] = (byte)(val & 255);
		val = val >>> 8;
		dst[off] = (byte)val;
	}

	/** 
	 * Loads some indexed images from a stream. May or may not pass the palette
	 * to be used. The palette stored in the stream is always read; pass null to
	 * use it, otherwise the passed palette replaces it.
	 * @param imgStream Stream to load images from.
	 * @param palette Palette to be used on the image, may be null.
	 * @return Array of images, in order as they appear in the stream.
	 */
	public final Image[] loadImages(InputStream imgStream, byte[] palette)
	{
		DataInputStream imgDis;
		Image[] images;

		imgDis = null;
		images = null;

		try
		{
			// The table is built once and reused on later calls.
			if (crcTable == null)
			{
				crcTable = new int[256];
				for (int i = 0; i < 256; i++)
				{
					int crc = i;
					for (int j = 0; j < 8; j++)
						if ((crc & 0x1) == 1)
							crc = 0xEDB88320 ^ (crc >>> 1);
						else
							crc = crc >>> 1;
					crcTable[i] = crc;
				}
			}

			imgDis = new DataInputStream(imgStream);

			// read global palette
			int len = imgDis.readShort();
			// The palette length is a byte count (three bytes per PLTE entry), not an entry count.
			byte[] data = new byte[len];
			for (int i = 0; i < len; i++)
				data[i] = imgDis.readByte();

			// a passed palette replaces the one from the stream
			if (palette != null) {
				// len has to match data because the PLTE size below is taken from len.
				len = palette.length;
				data = palette;
			}

			// Unsigned, so a stream can hold 0 to 255 images. With 0, an empty array comes back.
			int numImages = imgDis.readByte() & 255;
			images = new Image[numImages];
			
			for (int i = 0; i < numImages; i++) 
			{
				// build PNG chunks
				byte bpp = imgDis.readByte();
				int palLen = imgDis.readByte() & 255;
				byte[] localPalette = new byte[palLen];
				for (int j = 0; j < palLen; j++)
				{
					localPalette[j] = imgDis.readByte();
				}
				int width = imgDis.readShort() & 65535;
				int height = imgDis.readShort() & 65535;
				int imgLen = imgDis.readShort() & 65535;
			
				// PNG header
				int chunksLength = 8;

				// PNG IHDR chunk
				chunksLength += 8 + 13 + 4;

				// PNG PLTE chunk
				chunksLength += 8 + len + 4;
				
				// PNG tRNS chunk
				if (localPalette.length > 0)
					chunksLength += 8 + localPalette.length + 4;

				// PNG IDAT chunk
				chunksLength += 8 + imgLen + 4;

				// PNG IEND chunk
				chunksLength += 8 + 0 + 4;

				// The buffer is sized exactly. Each chunk is 4 length + 4 type + data + 4 CRC
				// bytes. With a 48-byte palette, no tRNS and 100 bytes of image data: 8 + 25 + 60
				// + 112 + 12 = 217.
				pngData = new byte[chunksLength];
				offset = 0;

				// write signature
				writeInt(pngData, offset, 0x89504E47);
				offset += 4;
				writeInt(pngData, offset, 0x0D0A1A0A);
				offset += 4;

				// write IHDR
				byte[] chunk = new byte[13];
				// IHDR bytes 10 to 12 (compression, filter, interlace) stay 0 from array creation.
				writeInt(chunk, 0, width);
				writeInt(chunk, 4, height);
				chunk[8] = bpp;	// bit depth
				chunk[9] = 3;	// color type = indexed
				writeChunk(0x49484452, chunk);

				// write palette
				writeChunk(0x504C5445, data);

				// write transparency
				if (localPalette.length > 0)
					writeChunk(0x74524E53, localPalette);

				// write image data
				chunk = new byte[imgLen];
				for (int j = 0; j < chunk.length; j++)
				{
					chunk[j] = imgDis.readByte();
				}
				writeChunk(0x49444154, chunk);

				// write IEND
				writeChunk(0x49454E44, null);

				// pass data to create image
				images[i] = Image.createImage(pngData, 0, pngData.length);
			}
		}
		catch (Exception e)
		{
			// On a failure, images already built are kept and later entries stay null. If it fails
			// before the array exists, null is returned.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				imgDis.close();
			}
			catch (IOException e)
			{
			}
			// Runs after every call, so the buffer is not kept between loads.
			pngData = null;
		}

		return images;
	}
}
