/*
 * STAND-IN billing, not a real SMS service: the emulator's protocol handler for "sms://" URLs
 * (the emulator's Connector loads org.microemu.cldc.<protocol>.Connection). SMS billing is not
 * rebuilt: it answers UNPAID, so every send fails with an IOException and nothing is granted.
 * Only test code may switch it to paid by setting Connection.paid = true; then sends succeed and
 * are recorded in Connection.sent ("number<TAB>text" per send).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	/** false: every send fails (unpaid). Set to true only by test code. */
	public static boolean paid = false;
	/** Sends accepted while paid, one "number\ttext" entry each. */
	public static Vector sent = new Vector();

	private String number;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		Connection connection = new Connection();
		// "sms://" followed by the number (an optional ":port" is kept as part of it)
		connection.number = name.startsWith("sms://") ? name.substring(6) : name;
		return connection;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		if (!paid) {
			throw new IOException("billing stand-in: unpaid, nothing sent");
		}
		sent.addElement(number + "\t" + ((TextMessage) msg).getPayloadText());
	}

	public void close() throws IOException {
		closed = true;
	}

	private static final class Text implements TextMessage {
		private String text;

		public void setPayloadText(String data) {
			text = data;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
