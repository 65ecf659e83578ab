/*
 * STAND-IN, not the real API: the members of the MIDP messaging API (WMA, JSR 120) that the game
 * calls, written here because no artifact on Maven Central serves that API. Compiled with the
 * game for the emulator build only. Sending goes through org.microemu.cldc.sms.Connection (also a
 * stand-in), which answers unpaid.
 */
package javax.wireless.messaging;

/** A message handed to MessageConnection.send. */
public interface Message {
}
