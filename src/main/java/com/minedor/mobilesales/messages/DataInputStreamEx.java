package com.minedor.mobilesales.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the packets of the messages server: a command byte, then the data as
 * a 4-byte length and that many bytes of UTF-8 text.
 */
public class DataInputStreamEx extends DataInputStream {
	public static final int MAX_DATA_LENGTH = 32 * 1024 * 1024;

	public DataInputStreamEx(InputStream in) {
		super(in);
	}

	public int readCommand() throws IOException {
		return readUnsignedByte();
	}

	public String readData() throws IOException {
		int length = readInt();
		if (length < 0 || length > MAX_DATA_LENGTH)
			throw new IOException("bad packet length " + length);
		byte[] bytes = new byte[length];
		readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
