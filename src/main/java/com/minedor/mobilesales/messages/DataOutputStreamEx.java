package com.minedor.mobilesales.messages;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the packets of the messages server: a command byte, then the data as
 * a 4-byte length and that many bytes of UTF-8 text. Several threads may send at once,
 * so a packet is written whole.
 */
public class DataOutputStreamEx extends DataOutputStream {

	public DataOutputStreamEx(OutputStream out) {
		super(out);
	}

	public synchronized void writeMessage(int command, String data) throws IOException {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		if (command < 0 || command > 255)
			throw new IOException("bad command " + command);
		if (bytes.length > DataInputStreamEx.MAX_DATA_LENGTH)
			throw new IOException("packet too long " + bytes.length);
		writeByte(command);
		writeInt(bytes.length);
		write(bytes);
		flush();
	}
}
