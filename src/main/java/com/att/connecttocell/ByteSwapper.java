/*
 * Reverses the byte order of primitive values by cutting each into bytes with shifts and masks and
 * reassembling them in the opposite order. The float and double versions swap their raw bit
 * patterns through the int and long versions. The array versions swap each element in place.
 */
package com.att.connecttocell;

/**
 * Reverses the byte order of primitive values and arrays.
 */
public class ByteSwapper {

	public static short swap(short value) {
		int b1 = value & 0xff;
		int b2 = (value >> 8) & 0xff;

		// Example: 0x1234 gives b1 0x34 and b2 0x12, so the result is 0x3412. Masking with 0xff
		// discards the sign bits that the shift copies in from negative values.
		return (short) (b1 << 8 | b2 << 0);
	}

	public static int swap(int value) {
		int b1 = (value >> 0) & 0xff;
		int b2 = (value >> 8) & 0xff;
		int b3 = (value >> 16) & 0xff;
		int b4 = (value >> 24) & 0xff;

		return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
	}

	public static long swap(long value) {
		long b1 = (value >> 0) & 0xff;
		long b2 = (value >> 8) & 0xff;
		long b3 = (value >> 16) & 0xff;
		long b4 = (value >> 24) & 0xff;
		long b5 = (value >> 32) & 0xff;
		long b6 = (value >> 40) & 0xff;
		long b7 = (value >> 48) & 0xff;
		long b8 = (value >> 56) & 0xff;

		return b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32 | b5 << 24 | b6 << 16 | b7 << 8 | b8 << 0;
	}

	public static float swap(float value) {
		// The swapped bits are reinterpreted as a float, so the result is usually not close to the
		// input in value.
		int intValue = Float.floatToIntBits(value);
		intValue = swap(intValue);
		return Float.intBitsToFloat(intValue);
	}

	public static double swap(double value) {
		long longValue = Double.doubleToLongBits(value);
		longValue = swap(longValue);
		return Double.longBitsToDouble(longValue);
	}

	/**
	 * The array is changed in place, and an empty array is left as it is.
	 */
	public static void swap(short[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = swap(data[i]);
		}
	}

	public static void swap(int[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = swap(data[i]);
		}
	}

	public static void swap(long[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = swap(data[i]);
		}
	}

	public static void swap(float[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = swap(data[i]);
		}
	}

	public static void swap(double[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = swap(data[i]);
		}
	}

}
