/*
 * Static helpers for the wire format and for NIO socket channels: decoding big-endian ints,
 * joining two arrays, and reading and writing a SocketChannel.
 */
package com.lanvevio.fhbase.datanode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class Util {
	/**
	 * The big-endian int in bytes 0..3, as written by DataOutputStream.writeInt.
	 */
	public static int bytesToInt(byte[] bytes) {
		return bytesToInt(bytes, 0);
	}

	public static int bytesToInt(byte[] bytes, int offset) {
		// Masking with 0xFF stops negative bytes from sign-extending; e.g. bytes 00 00 01 FF give
		// 256 + 255 = 511. There must be four bytes from offset, or ArrayIndexOutOfBoundsException
		// is thrown.
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
				| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}

	public static byte[] byteArrayMerge(byte[] first, byte[] second) {
		// Either array may be empty; a null one throws NullPointerException.
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}

	/**
	 * Returns the count read, -1 at end of stream.
	 */
	public static int channelRead(SocketChannel sc, ByteBuffer buffer) throws IOException {
		return sc.read(buffer);
	}

	/**
	 * The channel is non-blocking, so one write may take only part of the buffer: loops until
	 * all that remains is written.
	 */
	public static int channelWrite(SocketChannel sc, ByteBuffer buffer) throws IOException {
		int count = 0;
		while (buffer.hasRemaining()) {
			// A write of 0 bytes just repeats the loop, and count ends equal to the bytes
			// remaining at entry.
			count += sc.write(buffer);
		}
		return count;
	}
}
