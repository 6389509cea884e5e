package com.minedor.mobilesales.messages;

import java.io.IOException;

/**
 * One packet of the messages server protocol: a command and its text data.
 * Commands: 0 heartbeat, 1 client data, 3 client connects, 4 chat message, 5 coordinates,
 * 6 request of the coordinates for the map, 254 disconnect, 255 error from the server.
 */
public class Message {
	public static final int COMMAND_DISCONNECT = 254;

	private final int command;
	private final String data;

	public Message(int command, String data) {
		this.command = command;
		this.data = data == null ? "" : data;
	}

	//читаем следующий пакет; обрыв соединения превращается в команду отключения
	public Message(DataInputStreamEx input) {
		int readCommand;
		String readData;
		try {
			readCommand = input.readCommand();
			readData = input.readData();
		} catch (Exception e) {
			readCommand = COMMAND_DISCONNECT;
			readData = "connection lost: " + e.getLocalizedMessage();
		}
		command = readCommand;
		data = readData;
	}

	public int getCommand() {
		return command;
	}

	public String getData() {
		return data;
	}

	public boolean isCommand(int command) {
		return this.command == command;
	}

	public void send(DataOutputStreamEx output) throws IOException {
		output.writeMessage(command, data);
	}
}
