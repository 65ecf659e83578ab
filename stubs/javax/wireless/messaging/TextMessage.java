/*
 * STAND-IN, not the real API: the members of the MIDP messaging API (WMA, JSR 120) that the game
 * calls, written here because no artifact on Maven Central serves that API. Compiled with the
 * game for the emulator build only.
 */
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {
	void setPayloadText(String data);

	String getPayloadText();
}
