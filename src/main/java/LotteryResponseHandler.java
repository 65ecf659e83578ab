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
				PurchaseScreen.setSessionInfo(owner, ArrayUtil
						.readString(PurchaseScreen.getGateInfo(), "lotteryResult"));
				PurchaseScreen.setSessionInfo(owner, ArrayUtil
						.readTextValue(PurchaseScreen.getGateInfo(), "lotteryMsg"));
				if (PurchaseScreen.isTrialDone(owner)) {
					PurchaseScreen.setPromoBuyNum(owner, ArrayUtil.readIntValue(
							PurchaseScreen.getGateInfo(), "needBuyAmount"));
					PurchaseScreen.setPromoGiftNum(owner, ArrayUtil.readIntValue(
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
