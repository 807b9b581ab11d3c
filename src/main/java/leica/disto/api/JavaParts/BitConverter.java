/*
 * Static helpers that read a double or a short in little-endian order, starting at a given byte
 * index.
 */
package leica.disto.api.JavaParts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads numbers from little-endian bytes.
 */
public class BitConverter
{
	public static double toDouble(byte[] value, int startIndex)
	{
		// Reads exactly 8 bytes from startIndex; wrap throws IndexOutOfBoundsException if fewer
		// remain.
		return ByteBuffer.wrap(value, startIndex, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}

	public static short toInt16(byte[] value, int startIndex)
	{
		// Reads 2 bytes; for example, bytes 0x34, 0x12 give 0x1234.
		return ByteBuffer.wrap(value, startIndex, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}
}
