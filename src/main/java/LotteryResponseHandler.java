/**
 * Handles the reply to request 13 sent through PaymentClient. On status 0 the reply is stored and
 * saved as gate info, and lotteryResult and lotteryMsg are read from it; when lotteryResult is
 * true, needBuyAmount and handselAmount are stored, both counts are reset with 0, and date and
 * handsel are saved. From state 3, 4 or 5 it sets sendIndex and moves to state 2. Any other status
 * sets state 5.
 */
final class LotteryResponseHandler extends PaymentClient {
	private PurchaseScreen owner;

	LotteryResponseHandler(PurchaseScreen screen) {
		owner = screen;
	}

	public final void onResult(int requestId, int status, String result) {

		if (requestId == 13) {
			if (status == 0) {
				PurchaseScreen.setGateInfo(result);
				PurchaseScreen.saveGateInfo(owner);
				PurchaseScreen.setTrialDone(owner, Util
						.getBoolean(PurchaseScreen.getGateInfo(), "lotteryResult"));
				PurchaseScreen.setSessionInfo(owner, Util
						.getString(PurchaseScreen.getGateInfo(), "lotteryMsg"));
				if (PurchaseScreen.isTrialDone(owner)) {
					PurchaseScreen.setPromoBuyNum(owner, Util.getInt(
							PurchaseScreen.getGateInfo(), "needBuyAmount"));
					PurchaseScreen.setPromoGiftNum(owner, Util.getInt(
							PurchaseScreen.getGateInfo(), "handselAmount"));
					PurchaseScreen.resetPromoPaidCount(owner, 0);
					PurchaseScreen.resetPromoGiftCount(owner, 0);
					PurchaseScreen.saveLotteryDate(owner);
					PurchaseScreen.saveHandsel(owner);
				}
				if (PurchaseScreen.getState() == 3
						|| PurchaseScreen.getState() == 4
						|| PurchaseScreen.getState() == 5) {
					owner.sendIndex = (byte) PurchaseScreen.lookupRecordValue(owner,
							PurchaseScreen.getChannelCode(owner));
					PurchaseScreen.setState((byte) 2);
				}
			} else {
				PurchaseScreen.setState((byte) 5);
			}
		}
	}
}
