/**
 * Receives the outcome of a purchase step. SmsSender reports one send to PurchaseScreen: 0 sent,
 * 2 sending not permitted, any other code failed. PurchaseScreen reports the whole purchase to
 * its caller (DialogScreen): 0 done, 1 abandoned.
 */
public interface PurchaseListener {
	void onSendResult(int code);
}
