/*
 * STAND-IN, not the real API: the members of the MIDP messaging API (WMA, JSR 120) that the game
 * calls, written here because no artifact on Maven Central serves that API. Compiled with the
 * game for the emulator build only. Connector.open("sms://...") returns
 * org.microemu.cldc.sms.Connection, the stand-in that answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that sends messages to the address it was opened with. */
public interface MessageConnection extends Connection {
	/** Message type of a text message, for newMessage. */
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
