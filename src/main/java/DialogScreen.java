import javax.microedition.midlet.MIDlet;

/**
 * Hosts the SMS purchase screen for the four purchase points: 0 gold (in-game menu "金钱购买"),
 * 1 the script command "短信购买", 2 the locked third role, 3 the death box after a lost battle.
 * Main builds one instance at start-up; GameCanvas state 10 feeds and paints its panel. A purchase
 * remembers the screen state it came from, and the result restores it. Only a completed purchase
 * (result 0) grants anything; point 1's script goes on whatever the result.
 * The per-point product, channel code, SMS command codes, numbers and contents come from
 * /ui/purchase.txt, one section "point<N>:" ... "point<N>End" per point.
 */
public final class DialogScreen implements PurchaseListener {
	/** The purchase screen, made once with the MIDlet (it reads the cid/gid/pid app properties). */
	PurchaseScreen panel;
	/** The point being bought, or -1 while no purchase runs. */
	private int point = -1;
	/** GameCanvas.screenState before the purchase started. */
	private byte returnState;
	/** Gold granted by a completed point-0 purchase, read with the point's values. */
	private int gold;
	/** Text of /ui/purchase.txt, read on the first purchase. */
	private static String purchaseData;

	public DialogScreen(MIDlet midlet) {
		panel = new PurchaseScreen(midlet);
	}

	/**
	 * Starts the purchase for a point. The other names below are the same entry.
	 */
	static void showPurchase(int point) {
		GameCanvas.instance.dialogScreen.start(point);
	}

	static void showDialog(int point) {
		showPurchase(point);
	}

	static void buy(int point) {
		showPurchase(point);
	}

	private void start(int point) {
		this.point = point;
		returnState = GameCanvas.screenState;
		if (purchaseData == null) {
			purchaseData = Util.readText("/ui/purchase.txt");
		}
		String values = Util.extract(purchaseData, "point" + point + ":", "point" + point + "End");
		gold = Util.getInt(values, "gold");
		panel.setScreenSize(GameConfig.screenSize[0], GameConfig.screenSize[1]);
		// the handsets whose soft keys GameCanvas swaps also get the labels drawn mirrored
		if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V8") || GameConfig.model.equals("E2")) {
			panel.applyKeySwap(true);
		}
		panel.startPurchase(Util.getStringArray(values, "cmd"), Util.getStringArray(values, "number"),
				Util.getStringArray(values, "msg"), Util.getString(values, "product"),
				Util.getString(values, "channel"), this);
		GameCanvas.screenState = 10;
	}

	/**
	 * PurchaseScreen's result: 0 the purchase is done, any other code it was left unpaid.
	 */
	public final void onSendResult(int code) {
		int p = point;
		point = -1;
		GameCanvas.screenState = returnState;
		if (code == 0) {
			if (p == 0) {
				GameData.money += gold;
			} else if (p == 1) {
				// the script's 有标志/无标志 conditions see the purchase
				ScriptRunner.flag = true;
			} else if (p == 2) {
				Prefs.unlockRole3();
			} else if (p == 3) {
				GameCanvas.instance.scene.battle.revive();
			}
		}
		// The script waits on its "短信购买" line until the purchase ends, paid or not.
		if (p == 1) {
			GameCanvas.instance.scene.mapLayer.advance(0);
		}
	}
}
