import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text SMS through the messaging API ("sms://" + number) on its own thread, so the
 * caller has already set its sending state when the result comes back. Reports 0 when sent, 2
 * when the platform refuses the send (SecurityException) and 1 on any other failure.
 */
public final class SmsSender implements Runnable {
	private String text;
	private String number;
	private PurchaseListener listener;

	private SmsSender(String text, String number, PurchaseListener listener) {
		this.text = text;
		this.number = number;
		this.listener = listener;
	}

	public static void send(String text, String number, PurchaseListener listener) {
		new Thread(new SmsSender(text, number, listener)).start();
	}

	public final void run() {
		int result;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			result = 0;
		} catch (SecurityException e) {
			System.out.println("短信发送被禁止: " + e);
			result = 2;
		} catch (Exception e) {
			System.out.println("短信发送失败: " + e);
			result = 1;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		listener.onSendResult(result);
	}
}
