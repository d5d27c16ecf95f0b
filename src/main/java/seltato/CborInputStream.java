package seltato;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the data items of CBOR (RFC 8949) from a stream, one item at a time. Items come as Java
 * objects: unsigned and negative integers as {@link Long} (or {@link BigInteger} if too large),
 * byte strings as {@code byte[]}, text strings as {@link String}, arrays as {@link List}, maps as
 * {@link Map} in the order of the stream, {@code true} and {@code false} as {@link Boolean},
 * floating point numbers as {@link Double}, other simple values as {@link Integer}; CBOR null and
 * undefined as {@link #NULL}. A tag is skipped and its content returned.
 */
public class CborInputStream {

	/** Stands for the CBOR values null and undefined. */
	public static final Object NULL = new Object() {
		// Distinct from Java null, which readItem returns at the end of the stream.
		@Override
		public String toString() {
			return "null";
		}
	};

	/** Marks the "break" code that ends an item of indefinite length. */
	private static final Object BREAK = new Object();

	/** Maximum nesting depth of arrays, maps and tags. */
	private static final int MAX_DEPTH = 64;

	private final InputStream in;

	public CborInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads the next data item.
	 * @return the item, or {@code null} at the end of the stream
	 * @throws IOException if the stream cannot be read or ends within an item
	 * @throws ParseException if the data is no well-formed CBOR
	 */
	public Object readItem() throws IOException, ParseException {
		// The end of the stream before an item gives null; an end inside an item throws
		// EOFException.
		int initial = in.read();
		if (initial < 0) {
			return null;
		}
		Object item = readItem(initial, 0);
		// A break code is valid only inside an item of indefinite length, never on its own.
		if (item == BREAK) {
			throw new ParseException("Unexpected CBOR break code", 0);
		}
		return item;
	}

	private Object readItem(int initial, int depth) throws IOException, ParseException {
		// This bounds the recursion through arrays, maps and tags, so deeply nested input cannot
		// exhaust the stack.
		if (depth > MAX_DEPTH) {
			throw new ParseException("CBOR data nested too deeply", 0);
		}
		// For example, 0xa2 gives major type 5 (a map) and info 2 (two pairs).
		int major = initial >>> 5;
		int info = initial & 0x1f;
		switch (major) {
			case 0:
				return toNumber(readArgument(info), false);
			case 1:
				return toNumber(readArgument(info), true);
			case 2:
				return readBytes(info, 2);
			case 3:
				return new String(readBytes(info, 3), StandardCharsets.UTF_8);
			case 4:
				return readArray(info, depth);
			case 5:
				return readMap(info, depth);
			case 6:
				// The tag number is read and discarded; only the tagged item is returned.
				readArgument(info);
				return readItem(readByte(), depth + 1);
			default:
				return readSimple(info);
		}
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("The CBOR data ends within an item");
		}
		return b;
	}

	/**
	 * Reads the argument of an item head: its value or length, as unsigned 64 bit number.
	 */
	private long readArgument(int info) throws IOException, ParseException {
		// Values 0 to 23 sit in the head byte itself.
		if (info < 24) {
			return info;
		}
		int bytes;
		switch (info) {
			case 24:
				bytes = 1;
				break;
			case 25:
				bytes = 2;
				break;
			case 26:
				bytes = 4;
				break;
			case 27:
				bytes = 8;
				break;
			default:
				throw new ParseException("Invalid CBOR additional information " + info, 0);
		}
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			// Big-endian. With 8 bytes the result can exceed Long.MAX_VALUE and come out negative;
			// callers check for that.
			value = (value << 8) | readByte();
		}
		return value;
	}

	private static Object toNumber(long argument, boolean negative) {
		// A negative argument means a value of 2^63 or more. For example, major type 1 with
		// argument 2^63 gives -1 - 2^63 as a BigInteger.
		if (argument >= 0) {
			return negative ? Long.valueOf(-1L - argument) : Long.valueOf(argument);
		}
		// the argument exceeds the range of a long: its unsigned value is needed
		BigInteger unsigned = new BigInteger(Long.toUnsignedString(argument));
		return negative ? BigInteger.ONE.negate().subtract(unsigned) : unsigned;
	}

	private byte[] readBytes(int info, int major) throws IOException, ParseException {
		if (info == 31) {
			// indefinite length: a sequence of definite strings of the same type up to a break
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			while (true) {
				int initial = readByte();
				if (initial == 0xff) {
					return out.toByteArray();
				}
				// Chunks must be definite strings of the same major type, so nested indefinite
				// chunks are refused.
				if (initial >>> 5 != major || (initial & 0x1f) == 31) {
					throw new ParseException("Invalid chunk in a CBOR string of indefinite length", 0);
				}
				out.write(readBytes(initial & 0x1f, major));
			}
		}
		long length = readArgument(info);
		// A negative length stands for one of 2^63 or more. Lengths above Integer.MAX_VALUE cannot
		// fit in a Java array.
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw new ParseException("CBOR string too long: " + Long.toUnsignedString(length), 0);
		}
		// readNBytes returns fewer bytes when the stream ends early.
		byte[] data = in.readNBytes((int) length);
		if (data.length < length) {
			throw new EOFException("The CBOR data ends within a string");
		}
		return data;
	}

	private List<Object> readArray(int info, int depth) throws IOException, ParseException {
		List<Object> list = new ArrayList<>();
		if (info == 31) {
			while (true) {
				Object item = readItem(readByte(), depth + 1);
				if (item == BREAK) {
					return list;
				}
				list.add(item);
			}
		}
		// Nothing is allocated for the claimed count up front, so a huge count fails at the end of
		// the data rather than in memory.
		long count = readArgument(info);
		for (long i = 0; i < count; i++) {
			Object item = readItem(readByte(), depth + 1);
			if (item == BREAK) {
				throw new ParseException("Unexpected CBOR break code in an array", 0);
			}
			list.add(item);
		}
		return list;
	}

	private Map<Object, Object> readMap(int info, int depth) throws IOException, ParseException {
		Map<Object, Object> map = new LinkedHashMap<>();
		long count = info == 31 ? -1 : readArgument(info);
		for (long i = 0; count < 0 || i < count; i++) {
			Object key = readItem(readByte(), depth + 1);
			// A break is valid only in key position and only in a map of indefinite length.
			if (key == BREAK) {
				if (count < 0) {
					return map;
				}
				throw new ParseException("Unexpected CBOR break code in a map", 0);
			}
			Object value = readItem(readByte(), depth + 1);
			if (value == BREAK) {
				throw new ParseException("CBOR map key without value", 0);
			}
			// A duplicate key replaces the earlier value but keeps its first position in the
			// order.
			map.put(key, value);
		}
		return map;
	}

	private Object readSimple(int info) throws IOException, ParseException {
		switch (info) {
			case 20:
				return Boolean.FALSE;
			case 21:
				return Boolean.TRUE;
			case 22:
			case 23:
				return NULL;
			case 24:
				// A simple value coded in one extra byte is returned as its Integer value.
				return Integer.valueOf(readByte());
			case 25:
				return Double.valueOf(halfToDouble((int) readArgument(25)));
			case 26:
				// The 32-bit float is widened to a double without loss.
				return Double.valueOf(Float.intBitsToFloat((int) readArgument(26)));
			case 27:
				return Double.valueOf(Double.longBitsToDouble(readArgument(27)));
			case 31:
				return BREAK;
			default:
				// Simple values 0 to 19 are unassigned and are returned as Integer.
				if (info < 20) {
					return Integer.valueOf(info);
				}
				throw new ParseException("Invalid CBOR simple value " + info, 0);
		}
	}

	/**
	 * For example, 0x3c00 has exponent 15 and mantissa 0, which gives 1024 * 2^-10 = 1.0; 0x7c00
	 * is positive infinity.
	 */
	private static double halfToDouble(int half) {
		int exponent = (half >> 10) & 0x1f;
		int mantissa = half & 0x3ff;
		double value;
		if (exponent == 0) {
			// Subnormal values are mantissa * 2^-24.
			value = mantissa * Math.pow(2, -24);
		} else if (exponent != 31) {
			value = (mantissa + 1024) * Math.pow(2, exponent - 25);
		} else {
			value = mantissa == 0 ? Double.POSITIVE_INFINITY : Double.NaN;
		}
		return (half & 0x8000) != 0 ? -value : value;
	}
}
