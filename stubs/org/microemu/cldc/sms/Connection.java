/*
 * Stand-in for the phone network's SMS (JSR-120), on the emulator's class path only, not in the game jar.
 * MicroEmulator opens "sms://NUMBER" through this class; a sent text message is recorded as a line
 * "SMS to NUMBER: TEXT" on standard output. With no number it fails, as a network would.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		return new TextMessage() {
			private String messageAddress = to;
			private String text;

			public String getAddress() {
				return messageAddress;
			}

			public void setAddress(String address) {
				messageAddress = address;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void send(Message message) throws IOException {
		String to = message.getAddress();
		String number = to == null ? "" : to.substring(to.indexOf("://") + 3);
		if (number.length() == 0) {
			throw new IOException("no such number");
		}
		System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
