/*
 * Runs an SMS purchase flow on a MIDP screen as a byte state machine. onKey, onPointerPressed and
 * the onSendResult callback change the state, and the state decides what paint draws and which SMS
 * goes out next. Billing settings come from a gate-info text, taken from a static cache, an RMS
 * record or a bundled resource. loadGateInfo expands that text into parallel command, number and
 * message arrays, indexed by sendIndex. Per-channel progress is kept in the "sendtimes" store so a
 * partly paid purchase can resume, and buy-N-get-M promotion counters live in "handselRecord",
 * valid only on the day saved in "lotteryDate". startPurchase must run before painting or key
 * handling, because it sets the listener, the arrays and the starting state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Passes itself to SmsSender.send and to LotteryResponseHandler, so results come back to this
 * object; onSendResult reads 0 as sent, 2 as sending not permitted and any other code as a
 * failure.
 */
public final class PurchaseScreen implements PurchaseListener {

	/**
	 * Static, so every instance and the static getState/setState helpers share one current screen.
	 * Values are the STATE_ constants plus 0 (idle) and 2 (shows sessionInfo). The value also
	 * indexes scrollOffsets.
	 */
	private static byte state;
	/**
	 * Only markFirstSent sets this and no code here clears it. While it is false,
	 * MODE_FIRST_CMD_NUMBER sends and shows the free first message instead of a paid one.
	 */
	private boolean firstSmsDone;
	/**
	 * Set by markSecondFirstSent and cleared by onSendResult after each paid message that still
	 * leaves more to send, so in MODE_FIRST_CMDCODE_NUMBER every paid message is preceded by a
	 * free one.
	 */
	private boolean secondFirstSmsDone;
	/**
	 * When true, paint draws the soft-key labels mirrored and onPointerPressed maps the touch
	 * areas the other way round; onKey still takes LEFT_SOFT and RIGHT_SOFT as given.
	 */
	private boolean keysSwapped;
	/**
	 * Index of the next message to send, which is also the count already sent. It is saved per
	 * channel code by saveRecordValue and restored by getRecordValue, both as a byte.
	 */
	byte sendIndex;
	/**
	 * cmds, numbers and messages are parallel arrays of one length; cmds is used in modes 1, 3 and
	 * 4 and cmdCodes in mode 2.
	 */
	private String[] cmds;
	private String[] numbers;
	private String[] messages;
	private String[] cmdCodes;
	/**
	 * Gate ids listed in the gate info. gateIndex picks the one loadGateInfo reads, and it moves
	 * to the next id after every completed purchase.
	 */
	private int[] gateIds;
	private static int gateIndex;
	private String channelCode;
	private String firstCmd; // 免费的申请购买短信指令
	private String firstNumber;
	private String firstMsg;
	/**
	 * Price of one paid message in the first-message modes. Screens divide it by 100 to show 元,
	 * and only loadGateInfo's first-message branch sets it.
	 */
	private int unitPrice; // 除第一个之外的单价
	/**
	 * Counts paint calls; the send animation advances on every third one, and the counter wraps to
	 * 0 before reaching the short limit.
	 */
	private short frameCounter;
	private static final byte MODE_CMD_NUMBER = 1;
	private static final byte MODE_CMDCODE_NUMBER = 2;
	private static final byte MODE_FIRST_CMD_NUMBER = 3;
	private static final byte MODE_FIRST_CMDCODE_NUMBER = 4;
	/**
	 * One of the MODE_ constants. loadGateInfo turns a missing or zero mode into MODE_CMD_NUMBER,
	 * and startPurchase always picks MODE_CMDCODE_NUMBER.
	 */
	private byte payMode; // 支付模式
	private static final byte STATE_MENU = 0;
	private static final byte STATE_HANDSEL_HINT = 1;
	private static final byte STATE_TRY_TO_GET_GATE = 3; // 获取优惠活动中
	private static final byte STATE_GATE_FAIL = 4; // 获取优惠活动中途返回
	private static final byte STATE_DIRECT_ORDER = 6; // 显示短信内容,试图发送短信
	private static final byte STATE_BACK_CONFIRM = 8; // 发送几条短信后的退回确认界面
	private static final byte STATE_GATE_RETRY = 5; // 获取优惠活动失败后提示重试
	private static final byte STATE_SEND_SMS = 7; // 发送短信中动画界面
	private static final byte STATE_SEND_SUCCESS = 9; // 发送短信成功
	private static final byte STATE_SEND_FAIL = 10; // 短信发送权限被禁用
	private static final byte STATE_SEND_FAIL2 = 11; // 短信发送失败
	private static final byte STATE_BANNED = 12;// 手机没SIM卡或无信号界面
	private static final byte STATE_HANDSEL_END = 13; // 本条计费点由优惠活动免费赠送
	private String drawUnfinishedMsg = "获取优惠活动过程未完成，按右软键返回继续抽奖，按左软键放弃抽奖继续下一步购买流程。";
	private String drawFailMsg = "网络获取优惠活动失败，按右软键重试，按左软键放弃优惠活动继续下一步购买流程。";
	private String retryFailMsg = "重试失败，可能因为网络权限暂时被禁，下一次进入游戏可以恢复，按左软键放弃优惠活动继续下一步购买流程。";
	private String unpaidMsg = "您还未完成付费，请不要退出。按右软键返回继续购买，按左软键退出购买。";
	private String successMsg = "恭喜你购买成功,感谢您对蓝鲸游戏的支持！按右软键返回享受更多精彩内容。";
	/**
	 * Static defaults used until setScreenSize replaces them; all layout and hit areas are derived
	 * from these two values.
	 */
	private static short screenWidth = 240, screenHeight = 320; // 手机屏幕大小
	private AnimPlayer sendAnimation;

	/**
	 * Promotion settings (buy promoBuyNum, receive promoGiftNum) and progress counters;
	 * loadHandselRecord and saveHandselRecord read and write all four together as bytes.
	 */
	private int promoBuyNum;
	private int promoGiftNum;
	private int promoPaidCount; // 活动期间已经支付条数
	private int promoGiftCount; // 送的条数

	/**
	 * Scroll offset in lines for each state, indexed by state. The 14 entries cover states 0 to
	 * 13.
	 */
	private byte[] scrollOffsets;
	private String productName = null;
	private PurchaseListener listener = null;
	/**
	 * Lines wrapped by the most recent drawText call; onKey reads it to limit scrolling, so it
	 * describes whatever screen was painted last.
	 */
	private String[] wrappedLines;
	/**
	 * Incremented on each retry from STATE_GATE_RETRY; any value above 0 makes paint show
	 * retryFailMsg in place of drawFailMsg.
	 */
	private int gateRetryCount;
	/**
	 * Number of text lines drawn per page; the constructor and setScreenSize derive it from the
	 * screen height and the font height.
	 */
	private short linesPerPage;
	private String sessionInfo;
	private boolean trialDone;
	private int textColor = 0xffffff, highlightColor = 0x707070;
	private boolean showScrollHint;
	private String scrollHintText = "请按下滚动看完再确定";
	private String[] scrollHintLines;
	/**
	 * In each row, element 0 is the label stored in province and the remaining entries are
	 * substrings searched for in the SMSC number; detectProvince takes the first row, in table
	 * order, that matches.
	 */
	private static String[][] provinceCodes = {
			{ "联通", "86130" },
			{ "北京", "1380010" },
			{ "天津", "1380022" },
			{ "河北", "1380031", "1380033" },
			{ "山西", "1380035", "1380034" },
			{ "内蒙古", "1380047", "1380048" },
			{ "辽宁", "1380024", "1380041", "1380042" },
			{ "吉林", "1380043" },
			{ "黑龙江", "1380045" },
			{ "上海", "1380021", "1380024" },
			{ "江苏", "1380051", "1380025", "1380052" },
			{ "浙江", "1380057", "1380058" },
			{ "安徽", "1380055", "1380056" },
			{ "福建", "1380059" },
			{ "江西", "1380079", "1380070" },
			{ "山东", "1380053", "1380063", "1380054" },
			{ "河南", "1380037", "1380039" },
			{ "湖北", "1380027", "1380071", "1380072" },
			{ "湖南", "1380073", "1380074" },
			{ "广东", "1380020", "1380075", "1380076", "1380066" },
			{ "广西", "1380077" },
			{ "海南", "1380089" },
			{ "重庆", "1380023" },
			{ "四川", "1380028", "1380081", "1380082", "1380083" },
			{ "贵州", "1380085" },
			{ "云南", "1380087", "1380088" },
			{ "陕西", "1380029", "1380091" },
			{ "甘肃", "1380093", "1380094" },
			{ "青海", "1380097" },
			{ "宁夏", "1380095" },
			{ "新疆", "1380099", "1380090" } };
	private String smscNumber;
	private String province;
	/**
	 * Name of the RMS store holding the gate-info text as a single writeUTF record.
	 */
	private String gateInfoStore = "gateinfoex";
	/**
	 * Static cache shared by all instances; once it is non-null, loadGateInfo reads neither RMS
	 * nor the bundled resource.
	 */
	private static String gateInfo; // 计费信息
	private Image backImage;
	private Image logoImage;
	private Image urlImage;
	private Image bottomImage;
	private String sendTimesStore = "sendtimes";
	/**
	 * Y coordinate of the first text line. It is the top-bar image height plus 2, or 31 when the
	 * image is missing.
	 */
	private byte topBarHeight;
	/**
	 * Static wait before continuing after a free first message. A positive "delay" in the gate
	 * info overwrites it, and the new value stays for later purchases.
	 */
	private static int delayMs = 3000;
	/**
	 * recordKeys and recordValues are parallel arrays mapping a channel code to the number of
	 * messages already sent for it.
	 */
	private String[] recordKeys;
	private byte[] recordValues;
	private String gid;
	private String cid;
	private String pid;
	private LotteryResponseHandler requester;
	/**
	 * Set when the "net" application property is "0": the version without the daily network
	 * promotion, whose purchases open at the order.
	 */
	private boolean offlineVersion;

	/**
	 * Blank or missing cid, gid and pid application properties fall back to fixed defaults, so the
	 * lottery request always has values to send.
	 */
	public PurchaseScreen(MIDlet midlet) {
		cid = midlet.getAppProperty("cid");
		midlet.getAppProperty("sid");
		gid = midlet.getAppProperty("gid");
		pid = midlet.getAppProperty("pid");
		String noNetwork = midlet.getAppProperty("net");
		if (cid == null || cid.equals("")) {
			cid = "18";
		}
		if (gid == null || gid.equals("")) {
			gid = "100";
		}
		if (pid == null || pid.equals("")) {
			pid = "01";
		}

		if (noNetwork != null && noNetwork.equals("0")) {
			System.out.println("无联网优惠版本");
			offlineVersion = true;
		}
		scrollOffsets = new byte[14];
		// 上下各留出一行多的空间
		int lfHeight = Util.fontHeight;
		// Leaves room for one line plus 4 pixels at the top and the bottom; for example, a
		// 16-pixel font on a 320-pixel screen gives (320 - 40) / 16 = 17 lines.
		linesPerPage = (short) ((screenHeight - (lfHeight + 4) * 2) / lfHeight);
		scrollHintLines = Util.wrap(scrollHintText, screenWidth - 8);

		// Loads saved progress once, before any purchase, so getRecordValue can resume a channel
		// that was interrupted earlier.
		loadSendTimes();
		logoImage = Draw.loadImage("/ui/topbar_logo.gf");
		backImage = Draw.loadImage("/ui/topbar_back.gf");
		urlImage = Draw.loadImage("/ui/topbar_url.gf");
		bottomImage = Draw.loadImage("/ui/bottom_back.gf");
		// The top bar's height follows the loaded image; paint draws a fixed 29-pixel band when
		// the image is missing.
		if (backImage != null) {
			topBarHeight = (byte) (backImage.getHeight() + 2);
		} else {
			topBarHeight = 31;
		}
		if (urlImage == null) {
			successMsg = "恭喜你购买成功,感谢您对我们游戏的支持！按右软键返回享受更多精彩内容。";
		}
		sendAnimation = new AnimPlayer();
		// A failed load leaves sendAnimation null, and paint checks for null before drawing it.
		if (!sendAnimation.load("/ui/smssend.av")) {
			sendAnimation = null;
		}

	}

	/**
	 * Moves the flow on after a send attempt. On success it either returns to STATE_DIRECT_ORDER
	 * for the next message or finishes in STATE_SEND_SUCCESS and advances gateIndex; on failure it
	 * picks the error screen by code.
	 */
	public final void onSendResult(int resultCode) {
		if (resultCode == 0) { // 发送成功
			if (payMode == MODE_CMD_NUMBER || payMode == MODE_CMDCODE_NUMBER) {
				// Counts the message just sent and resets the scroll so the next message text
				// starts at its first line.
				sendIndex++;
				if (sendIndex < messages.length) {
					state = STATE_DIRECT_ORDER;
					scrollOffsets[state] = 0;
					return;
				}
				// Cycles through the gate ids so the next purchase uses the next gate; with three
				// ids, gateIndex goes 0, 1, 2, 0.
				if (gateIndex < gateIds.length - 1) {
					gateIndex++;
				} else {
					gateIndex = 0;
				}
				state = STATE_SEND_SUCCESS;
				return;
			}

			if (payMode == MODE_FIRST_CMD_NUMBER) {
				// The free message does not advance sendIndex. The method schedules a timer task
				// with this screen and returns, which leaves the state at STATE_SEND_SMS.
				if (!firstSmsDone) { // 免费的申请购买信息短信
					// 延迟一段时间后再继续
					new Timer().schedule(new SecondResetTask(this), delayMs);
					System.out.println("等待" + delayMs + "毫秒");
					return;
				}
				sendIndex++;
				if (sendIndex < messages.length) {
					state = STATE_DIRECT_ORDER;
					scrollOffsets[state] = 0;
					return;
				}
				if (gateIndex < gateIds.length - 1) {
					gateIndex++;
				} else {
					gateIndex = 0;
				}
				state = STATE_SEND_SUCCESS;
				return;
			}

			if (payMode == MODE_FIRST_CMDCODE_NUMBER) {
				if (!secondFirstSmsDone) { // 免费的申请购买信息短信
					new Timer().schedule(new FirstResetTask(this), delayMs);
					System.out.println("等待" + delayMs + "毫秒");
					return;
				}
				sendIndex++;
				if (sendIndex < messages.length) {
					state = STATE_DIRECT_ORDER;
					scrollOffsets[state] = 0;
					// Clears the flag so the next paid message in this mode is again preceded by a
					// free one.
					secondFirstSmsDone = false;
					return;
				}
				if (gateIndex < gateIds.length - 1) {
					gateIndex++;
				} else {
					gateIndex = 0;
				}
				state = STATE_SEND_SUCCESS;
				return;
			}
		} else if (resultCode == 2) {
			// 短信发送权限被禁用
			state = STATE_SEND_FAIL;
		} else {
			// 发送短信失败
			state = STATE_SEND_FAIL2;
		}
	}

	/**
	 * Returns false only when reading the property throws, which startPurchase treats as no SIM
	 * card or no signal. province is not cleared first, so once set it keeps its earlier value on
	 * later calls.
	 */
	private boolean detectProvince() {
		try {
			smscNumber = System.getProperty("wireless.messaging.sms.smsc");
			System.out.println("获取短信中心号码" + smscNumber);
			if (smscNumber != null) {
				for (int i = 0; i < provinceCodes.length; i++) {
					for (int j = 1; j < provinceCodes[i].length; j++) {
						// A substring match is enough, so a code may appear anywhere in the SMSC
						// number, including after a country prefix.
						if (smscNumber.indexOf(provinceCodes[i][j]) != -1) {
							province = provinceCodes[i][0];
							break;
						}
					}
					if (province != null) {
						break;
					}
				}
			} else {
				// A missing SMSC property sets this fixed label, not the no-match label "未知" used
				// below.
				province = "电信";
			}
			if (province == null) {
				province = "未知";
			}
			System.out.println("判断手机所在地：" + province);
			return true;
		} catch (Exception e) {
			System.out.println("没有插SIM卡或手机为离线状态");
		}
		return false;
	}

	/**
	 * Reads the date written by saveLotteryDate: a short year, a 1-based month byte and a day
	 * byte. A missing store, a missing record or a read error all give false.
	 */
	private static boolean isPlayedToday() {
		RecordStore recordStore = null;
		byte[] record = null;
		try {
			recordStore = RecordStore.openRecordStore("lotteryDate", false);
			if (recordStore != null) {
				RecordEnumeration enumeration = recordStore.enumerateRecords(
						null, null, false);
				if (enumeration.hasNextElement()) {
					record = recordStore.getRecord(enumeration.nextRecordId());
				}
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
		if (record != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bis);
			try {
				short year = dis.readShort();
				byte month = dis.readByte();
				byte day = dis.readByte();
				Calendar played = Calendar.getInstance();
				played.set(Calendar.YEAR, year);
				// Calendar months are 0-based, so the stored 1-based month is reduced by one.
				played.set(Calendar.MONTH, month - 1);
				played.set(Calendar.DAY_OF_MONTH, day);
				played.set(Calendar.HOUR, 0);
				played.set(Calendar.MINUTE, 0);
				played.set(Calendar.SECOND, 0);
				played.set(Calendar.MILLISECOND, 0);

				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				// Both calendars have their time fields zeroed so only the date takes part in the
				// comparison; any difference means the lottery has not been played today.
				if (!today.equals(played)) { // 今天还未抽过奖
					return false;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Fills the send arrays for the current gate. price is in hundredths of 元, and values below
	 * 100 are taken as whole 元. Returns false only when no gate info exists; callers test numbers
	 * for null instead of using the return value.
	 */
	private boolean loadGateInfo(int price) {
		// Clearing these first means a failed or unknown-mode parse leaves numbers null, which the
		// onKey branches take as no usable gate.
		cmds = null;
		numbers = null;
		messages = null;
		if (gateInfo == null) {
			byte[] record = null;
			RecordStore recordStore = null;
			try {
				// The RMS copy is used only when the static cache is empty; the bundled
				// "/ui/gate.bin" is the last fallback.
				recordStore = RecordStore.openRecordStore(gateInfoStore, false);
				if (recordStore != null) {
					RecordEnumeration enumeration = recordStore
							.enumerateRecords(null, null, false);
					if (enumeration.hasNextElement()) {
						record = recordStore.getRecord(enumeration
								.nextRecordId());
					}
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				// 从未请求过计费信息
			} catch (RecordStoreException e) {
			}

			if (record != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bis);
				try {
					gateInfo = dis.readUTF();
					System.out.println("从rms获得通道");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (gateInfo == null) {
				gateInfo = Util.readText("/ui/gate.bin");
			}
		}
		// For example, 4 becomes 400. The callers shown here pass 0, which stays 0 and yields a
		// single message further down.
		if (price < 100) {
			price = price * 100;
		}
		if (gateInfo != null) {
			// If the gate info has an "area:" … "areaEnd" block, the gate list is taken under the
			// province key; otherwise, or when that key is missing, the list under "gate" is used.
			String areaPayGateInfo = Util.extract(gateInfo, "area:", "areaEnd");
			if (areaPayGateInfo != null) {
				// 取本地本省的指定计费点
				int[] exists = Util.getIntArray(gateInfo, province);
				if (exists != null) {
					gateIds = exists;
				} else {
					gateIds = Util.getIntArray(gateInfo, "gate");
				}
			} else {
				// 未区域化，取备用通道
				gateIds = Util.getIntArray(gateInfo, "gate");
			}

			// Without any gate list, gate id 1 is assumed.
			if (gateIds == null) {
				gateIds = new int[] { 1 };
			}
			// Keeps gateIndex in range after the gate list has shrunk.
			if (gateIndex > gateIds.length - 1) {
				gateIndex = 0;
			}
			// Takes the text between "gateN:" and "gateNEnd"; for gate id 2, that is between
			// "gate2:" and "gate2End".
			String oneGateInfo = Util.extract(gateInfo, "gate" + gateIds[gateIndex] + ":", "gate" + gateIds[gateIndex] + "End");
			payMode = (byte) Util.getInt(oneGateInfo, "mode");
			if (payMode == 0) {
				payMode = MODE_CMD_NUMBER;
			}

			if (payMode == MODE_CMD_NUMBER) {
				String cmd = Util.getString(oneGateInfo, "cmd");
				String number = Util.getString(oneGateInfo, "number");
				String msg = Util.getString(oneGateInfo, "msg");
				String payPrice = Util.getString(oneGateInfo, "price");
				// This local unitPrice leaves the field unchanged, so the field keeps its last
				// value from a first-message gate.
				int unitPrice = Util.parseInt(payPrice);
				// Number of identical messages needed; for example, price 400 with a unit price of
				// 200 gives 2, and price 0 gives 0, raised to 1 below.
				int len = price / unitPrice;
				if(len<=0){
					len = 1;
				}
				cmds = new String[len];
				numbers = new String[len];
				messages = new String[len];
				for (int i = 0; i < cmds.length; i++) {
					cmds[i] = cmd;
					numbers[i] = number;
					messages[i] = msg;
				}
				return true;
			} else if (payMode == MODE_CMDCODE_NUMBER) {
				String cmdCode = Util.getString(oneGateInfo, "cmd");
				String number = Util.getString(oneGateInfo, "number");
				String msg = Util.getString(oneGateInfo, "msg");
				String payPrice = Util.getString(oneGateInfo, "price");
				int unitPrice = Util.parseInt(payPrice);
				int len = price / unitPrice;
				if(len<=0){
					len = 1;
				}
				cmdCodes = new String[len];
				numbers = new String[len];
				messages = new String[len];
				for (int i = 0; i < cmdCodes.length; i++) {
					cmdCodes[i] = cmdCode;
					numbers[i] = number;
					messages[i] = msg;
				}
				return true;
			} else if (payMode == MODE_FIRST_CMD_NUMBER || payMode == MODE_FIRST_CMDCODE_NUMBER) {
				// In the first-message modes, each key holds a list of alternatives, and the lists
				// are matched by index.
				String[] firstCmds = Util.getStringArray(oneGateInfo, "firstcmd");
				String[] firstNumbers = Util.getStringArray(oneGateInfo, "firstnumber");
				String[] firstMsgs = Util.getStringArray(oneGateInfo, "firstmsg");
				int delay = Util.getInt(oneGateInfo, "delay");
				if (delay > 0) {
					delayMs = delay;
				}
				String[] paidCmds = Util.getStringArray(oneGateInfo, "cmd");
				String[] paidNumbers = Util.getStringArray(oneGateInfo, "number");
				String[] paidMsgs = Util.getStringArray(oneGateInfo, "msg");
				int[] payPrices = Util.getIntArray(oneGateInfo, "price");

				int bestIndex = 0;
				// Scans from the last alternative back and takes the first price that fits into
				// the total and divides it evenly. With prices {100, 200, 400}: a total of 800
				// picks index 2 and needs 2 messages, a total of 300 picks index 0 and needs 3,
				// and when nothing fits, index 0 is used.
				for (int i = payPrices.length - 1; i >= 0; i--) {
					// 根据所需支付金额,选取计费点
					if (payPrices[i] <= price && price % payPrices[i] == 0) {
						bestIndex = i;
						break;
					}
				}
				firstCmd = firstCmds[bestIndex];
				firstNumber = firstNumbers[bestIndex];
				firstMsg = firstMsgs[bestIndex];
				unitPrice = payPrices[bestIndex];
				
				int len = price / payPrices[bestIndex];
				if(len<=0){
					len = 1;
				}
				cmds = new String[len];
				numbers = new String[len];
				messages = new String[len];
				for (int i = 0; i < cmds.length; i++) {
					cmds[i] = paidCmds[bestIndex];
					numbers[i] = paidNumbers[bestIndex];
					messages[i] = paidMsgs[bestIndex];
				}
				return true;
			}
			// An unknown mode still returns true but leaves numbers null.
			return true;
		} else {
			System.out.println("获取失败");
			return false;
		}
	}

	/**
	 * Returns the first saved value for the key, or 0 when the key is absent, which means the
	 * purchase starts from its first message.
	 */
	private int getRecordValue(String key) {
		for (int i = 0; recordKeys != null && i < recordKeys.length; i++) {
			if (recordKeys[i].equals(key)) {
				return recordValues[i];
			}
		}
		return 0; // 代表从头开始购买
	}

	// key 为 1 时向上滚动，为 6 时向下滚动
	public final void onKey(int key) {
		showScrollHint = false;
		// The free-gift screen. Left goes to the success screen without sending anything, so the
		// promotion counters still advance there; right gives up and reports code 1 to the
		// listener.
		if (state == STATE_HANDSEL_END) {
			if (key == KeyMapper.leftSoftCode) {
				state = STATE_SEND_SUCCESS;
			} else if (key == KeyMapper.rightSoftCode) {
				listener.onSendResult(1);
				state = STATE_MENU;
			} else if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
			return;
		} else if (state == STATE_BANNED) {
			if (key == KeyMapper.rightSoftCode) {
				listener.onSendResult(1);
				state = STATE_MENU;
			}
			return;
		} else if (state == STATE_HANDSEL_HINT) {
			if (key == KeyMapper.leftSoftCode) {
				state = STATE_TRY_TO_GET_GATE;
				requester = new LotteryResponseHandler(this);
				requester.sendRequest(gid, cid, 0);
			} else if (key == KeyMapper.rightSoftCode) {
				loadGateInfo(0);
				sendIndex = (byte) getRecordValue(channelCode);
				loadHandselRecord();
				// For example, with buy 3 and gift 1: 2 paid goes to ordering, 3 paid with 0 gifts
				// goes to the free screen, and 3 paid with 1 gift goes back to ordering.
				if (promoBuyNum > 0 && promoGiftNum > 0) {
					if (promoPaidCount < promoBuyNum) {
						state = STATE_DIRECT_ORDER;
					} else if (promoPaidCount >= promoBuyNum) {
						if (promoGiftCount < promoGiftNum) {
							state = STATE_HANDSEL_END;
						} else {
							state = STATE_DIRECT_ORDER;
						}
					}
				} else {
					state = STATE_DIRECT_ORDER;
				}
			}
			if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
		} else if (state == 2) {
			if (key == KeyMapper.leftSoftCode) {
				loadGateInfo(0);
				sendIndex = (byte) getRecordValue(channelCode);
				state = STATE_DIRECT_ORDER;
			}
			if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
		} else if (state == STATE_TRY_TO_GET_GATE) {
			// Right abandons the wait and shows the unfinished-lottery screen; the request itself
			// is not cancelled here.
			if (key == KeyMapper.rightSoftCode) {
				state = STATE_GATE_FAIL;
			}
		} else if (state == STATE_GATE_FAIL) {
			// Right returns to the waiting screen without sending a new request.
			if (key == KeyMapper.rightSoftCode) {
				scrollOffsets[state] = 0;
				state = STATE_TRY_TO_GET_GATE;
			} else if (key == KeyMapper.leftSoftCode) {
				loadGateInfo(0);
				sendIndex = (byte) getRecordValue(channelCode);
				if (numbers != null) { // 获取计费成功
					loadHandselRecord();
					if (promoBuyNum > 0 && promoGiftNum > 0) {
						// Here the free screen is chosen only when the paid count equals the buy
						// count exactly and gifts remain; every other case orders normally.
						if (promoPaidCount == promoBuyNum) {
							if (promoGiftCount < promoGiftNum) {
								state = STATE_HANDSEL_END;
								return;
							}
						}
					}
					state = STATE_DIRECT_ORDER;
				} else {
					state = STATE_SEND_FAIL2;
				}
			} else if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
		} else if (state == STATE_GATE_RETRY) {
			// Left continues without the promotion. numbers being null means loadGateInfo found no
			// usable gate, so the send-failure screen is shown.
			if (key == KeyMapper.leftSoftCode) {
				loadGateInfo(0);
				sendIndex = (byte) getRecordValue(channelCode);
				if (numbers != null) { // 获取计费成功
					loadHandselRecord();
					if (promoBuyNum > 0 && promoGiftNum > 0) {
						if (promoPaidCount == promoBuyNum) {
							if (promoGiftCount < promoGiftNum) {
								state = STATE_HANDSEL_END;
								return;
							}
						}
					}
					state = STATE_DIRECT_ORDER;
				} else {
					state = STATE_SEND_FAIL2;
				}
			} else if (key == KeyMapper.rightSoftCode) { // 重试
				scrollOffsets[state] = 0;
				state = STATE_TRY_TO_GET_GATE;
				// Reuses the requester created when the lottery was joined, so this branch needs
				// STATE_HANDSEL_HINT's left key to have run first.
				gateRetryCount++;
				requester.sendRequest(gid, cid,0);
			} else if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
		} else if (state == STATE_DIRECT_ORDER) {
			// Confirming is refused while unread lines remain below; the hint box asks the user to
			// scroll to the end first.
			if (key == KeyMapper.leftSoftCode) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					showScrollHint = true;
					return;
				}
				// The state changes before the send, so a quick callback to onSendResult is not
				// undone by this method afterwards.
				state = STATE_SEND_SMS;
				// 部分指令后附加 (String) null，即文本"null"
				if (payMode == MODE_CMD_NUMBER) {
					SmsSender.send(cmds[sendIndex] + (String) null, numbers[sendIndex], this);
					return;
				} else if (payMode == MODE_CMDCODE_NUMBER) {
					SmsSender.send(cmdCodes[sendIndex], numbers[sendIndex], this);
					return;
				} else if (payMode == MODE_FIRST_CMD_NUMBER) {
					// The free first message goes first, and sendIndex is not used until it has
					// been marked sent.
					if (!firstSmsDone) {
						SmsSender.send(firstCmd + (String) null, firstNumber, this);
						return;
					}
					SmsSender.send(cmds[sendIndex], numbers[sendIndex], this);
					return;
				} else if (payMode == MODE_FIRST_CMDCODE_NUMBER) {
					if (!secondFirstSmsDone) {
						SmsSender.send(firstCmd + (String) null, firstNumber, this);
						return;
					}
					SmsSender.send(cmds[sendIndex] + (String) null, numbers[sendIndex], this);
					return;
				}
			} else if (key == KeyMapper.rightSoftCode) {
				// Right asks for confirmation before leaving, because leaving partway loses
				// nothing but may leave the purchase unpaid.
				state = STATE_BACK_CONFIRM;
			} else if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
		} else if (state == STATE_BACK_CONFIRM) {
			if (key == KeyMapper.leftSoftCode) {
				// Saves progress only when something was sent, so the next startPurchase with this
				// channel code resumes at the next message.
				if (sendIndex > 0) {
					saveRecordValue(channelCode, sendIndex);
				}
				// Code 1 tells the listener the purchase was abandoned; the success path reports
				// 0.
				listener.onSendResult(1);
				state = STATE_MENU;
			} else if (key == KeyMapper.rightSoftCode) {
				state = STATE_DIRECT_ORDER;
			} else if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
		} else if (state == STATE_SEND_SUCCESS) {
			if (key == KeyMapper.rightSoftCode) {
				// 清空购买记录
				saveRecordValue(channelCode, 0);
				// With buy 3 and gift 1, paid goes 0, 1, 2, 3 on successive purchases. The next
				// success, which came from the free screen, raises gifts to 1, and since that
				// reaches the gift total, both counters return to 0.
				if (promoBuyNum > 0 && promoGiftNum > 0) {
					if (promoPaidCount < promoBuyNum) {
						promoPaidCount++;
					} else if (promoPaidCount >= promoBuyNum) {
						if (promoGiftCount < promoGiftNum) {
							promoGiftCount++;
						}
						if (promoGiftCount >= promoGiftNum) {
							promoPaidCount = 0;
							promoGiftCount = 0;
						}
					}
					saveHandselRecord();
				}
				listener.onSendResult(0);
				state = STATE_MENU;
			} else if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
			return;
		} else if (state == STATE_SEND_FAIL || state == STATE_SEND_FAIL2) {
			if (key == KeyMapper.rightSoftCode) {
				state = STATE_DIRECT_ORDER;
			} else if (key == 1) {
				if (scrollOffsets[state] > 0) {
					scrollOffsets[state]--;
				}
			} else if (key == 6) {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					scrollOffsets[state]++;
				}
			}
		}
	}

	/**
	 * Draws the frame (background, tiled top and bottom bars, logo or fallback title) and then the
	 * state's text and soft-key labels. In STATE_DIRECT_ORDER, painting can also move the state to
	 * STATE_SEND_SUCCESS once every message is sent.
	 */
	public final void paint(Graphics g) {
		g.setFont(Util.font);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x3e3830);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (backImage != null) {
			for (int x = 0; x < screenWidth; x += backImage.getWidth()) {
				g.drawImage(backImage, x, 0, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			g.setColor(0xefebe7);
			g.fillRect(0, 0, screenWidth, 29);
		}
		if(logoImage!=null){
			g.drawImage(logoImage, 4, 0, Graphics.LEFT | Graphics.TOP);
		}else{
			Util.drawOutlined(g, "支付信息", screenWidth / 2, (29 - Util.fontHeight) / 2,
					0xe04812, 0xffffff, Graphics.TOP | Graphics.HCENTER);
		}
		// The right-hand top-bar image is drawn only on screens wider than 128 pixels.
		if (screenWidth > 128 && urlImage != null) {
			g.drawImage(urlImage, screenWidth - 4, 0, Graphics.RIGHT | Graphics.TOP);
		}
		if (bottomImage != null) {
			for (int x = 0; x < screenWidth; x += bottomImage.getWidth()) {
				g.drawImage(bottomImage, x, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
		} else {
			g.setColor(0xefebe7);
			g.fillRect(0, screenHeight - 29, screenWidth, 29);
		}

		if (state == STATE_HANDSEL_END) {
			drawText(
					g,
					"您参加了今天买" + promoBuyNum + "送" + promoGiftNum + "的优惠活动，之前已购买了"
							+ promoPaidCount + "条计费点，因此本条计费点免费，按继续直接免费获得。",
					true);
			g.setColor(0);
			if (!keysSwapped) {
				// With the BOTTOM anchor, this y centres the label in the 29-pixel bottom bar; for
				// a 16-pixel font on a 320-pixel screen, it is 320 - 6 = 314.
				g.drawString("继续", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("返回", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("继续", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
		} else if (state == STATE_BANNED) {
			drawText(g, "手机没插SIM卡或无信号，无法继续购买。", false);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("返回", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == STATE_HANDSEL_HINT) {
			drawText(g,
				"尊敬的玩家！您有每天一次的联网优惠活动(使用网络流量不到1K)，可获得当天的购买优惠奖励(省25%的费用)，节假日或新游戏上市时会有更大优惠(省33%的费用)，切勿错过！", true);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("参加", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("弃权", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("弃权", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("参加", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
		} else if (state == 2) {
			drawText(g, sessionInfo, true);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("继续", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawString("继续", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
		} else if (state == STATE_TRY_TO_GET_GATE) {
			drawText(g, "正在获取优惠活动中，请稍等...", false);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("返回", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == STATE_GATE_FAIL) {
			drawText(g, drawUnfinishedMsg, true);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("下一步", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("返回", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("下一步", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == STATE_GATE_RETRY) {
			if(gateRetryCount>0){
				drawText(g, retryFailMsg, true);
			}else{
				drawText(g, drawFailMsg, true);
			}

			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("下一步", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("重试", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("下一步", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString("重试", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == STATE_DIRECT_ORDER) {
			if (messages != null) {
				String msg = null;
				if (payMode == MODE_CMD_NUMBER || payMode == MODE_CMDCODE_NUMBER) {
					// The first screen shows the product, the total message count, the promotion
					// note when one is active, and the first message's text.
					if (sendIndex == 0) {
						msg = productName
								+ "(不含通信费)"
								+ "\n \n"
								+ "需要发送"
								+ messages.length
								+ "条短信。请点击确认第1条。\n"
								+ (promoBuyNum > 0 && promoGiftNum > 0 ? "您参加了今天买"
										+ promoBuyNum + "送"
										+ promoGiftNum + "的优惠活动，再购买"
										+ (promoBuyNum - promoPaidCount)
										+ "条计费点即可获得免费的"
										+ promoGiftNum + "条计费点。\n"
										: "") + messages[0];
					} else {
						// Reaching this branch after the last message sets the success state from
						// inside paint, so the next key press is handled as success.
						if (messages.length - sendIndex <= 0) {
							state = STATE_SEND_SUCCESS;
							msg = productName + "(不含通信费)\n \n" + "您已发送"
									+ sendIndex + "条,付费成功";
						} else {
							// For example, with 3 messages and sendIndex 1, this reads "sent 1, 2
							// left, confirm number 2" followed by messages[1].
							msg = productName
									+ "(不含通信费)\n \n"
									+ "您已发送"
									+ sendIndex
									+ "条,还需发送"
									+ (messages.length - sendIndex)
									+ "条,请点击确认第"
									+ (sendIndex + 1)
									+ "条。\n"
									+ (sendIndex < messages.length ? messages[sendIndex]
											: messages[messages.length - 1]);
						}
					}
				} else if (payMode == MODE_FIRST_CMD_NUMBER) {
					if (!firstSmsDone) {
						msg = productName
								+ "(不含通信费)"
								+ "\n \n"
								+ firstMsg
								+ "\n"
								+ (promoBuyNum > 0 && promoGiftNum > 0 ? "您参加了今天买"
										+ promoBuyNum
										+ "送"
										+ promoGiftNum
										+ "的优惠活动，再购买"
										+ (promoBuyNum - promoPaidCount)
										+ "条计费点即可获得免费的"
										+ promoGiftNum
										+ "条计费点。\n"
										: "");
					} else if (sendIndex == 0) {
						msg = "免费的申请购买短信发送成功，现在需要发送" + messages.length
								+ "条付费短信。请点击确认发送第1条。\n" + messages[sendIndex];
					} else if (messages.length - sendIndex <= 0) {
						state = STATE_SEND_SUCCESS;
						msg = "您已成功发送" + sendIndex + "条付费短信,付费成功";

					} else {
						msg = "您已成功发送" + sendIndex + "条,还需发送"
								+ (messages.length - sendIndex) + "条,请点击确认第"
								+ (sendIndex + 1) + "条。\n" + messages[sendIndex];
					}
				} else if (payMode == MODE_FIRST_CMDCODE_NUMBER) {
					if (!secondFirstSmsDone) {
						if (sendIndex == 0) {
							msg = productName
									+ "(不含通信费)"
									+ "\n \n"
									+ firstMsg
									+ "\n"
									+ (promoBuyNum > 0 && promoGiftNum > 0 ? "您参加了今天买"
											+ promoBuyNum
											+ "送"
											+ promoGiftNum
											+ "的优惠活动，再购买"
											+ (promoBuyNum - promoPaidCount)
											+ "条计费点即可获得免费的"
											+ promoGiftNum
											+ "条计费点。\n"
											: "");
						} else {
							// Shows the amounts in 元; with unitPrice 200, sendIndex 1 and 3
							// messages, that is 2 paid and 4 still owed.
							msg = firstMsg
									+ "\n"
									+ "您已成功支付"
									+ (unitPrice * sendIndex / 100)
									+ "元，还需支付"
									+ ((messages.length - sendIndex)
											* unitPrice / 100) + "元。";
						}
					} else if (sendIndex == 0) {
						msg = "免费的申请购买短信发送成功，现在需要发送1条付费短信。\n"
								+ messages[sendIndex];
					} else if (messages.length - sendIndex <= 0) {
						state = STATE_SEND_SUCCESS;
						msg = "您已成功发送付费短信,付费成功";
					} else {
						msg = "免费的申请购买短信发送成功，现在需要发送1条付费短信。\n" + messages[sendIndex];
					}
				}
				drawText(g, msg, true);
			}
			g.setColor(0);
			if (!keysSwapped) {
				// The confirm label is greyed out while more text lies below, matching the block
				// in onKey that refuses to confirm.
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					g.setColor(highlightColor);
				}
				g.drawString("确定", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0);
				g.drawString(
						"返回",
						screenWidth - 4,
						screenHeight - (29 - Util.fontHeight) / 2,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				if (wrappedLines != null
						&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
					g.setColor(highlightColor);
				}
				g.drawString("确定", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0);
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
			// Draws the scroll hint as a bordered box centred vertically, with one line per
			// wrapped hint line.
			if (showScrollHint && scrollHintLines != null) {
				g.setColor(0xeae3dc);
				g.fillRect(2, (screenHeight - scrollHintLines.length * Util.fontHeight) / 2 - 2, 
						            screenWidth - 4, scrollHintLines.length * Util.fontHeight + 4);
				g.setColor(0);
				g.drawRect(2, (screenHeight - scrollHintLines.length * Util.fontHeight) / 2 - 2,
						            screenWidth - 4, scrollHintLines.length * Util.fontHeight + 4);
				g.setColor(0);
				for (int i = 0; i < scrollHintLines.length; i++) {
					g.drawString(scrollHintLines[i], 4, (screenHeight - scrollHintLines.length * Util.fontHeight) / 2 - 1
							 + i * Util.fontHeight, 0);
				}
			}
		} else if (state == STATE_BACK_CONFIRM) {
			String msg = null;
			// In the first-message modes the remaining cost is shown in 元, using unitPrice divided
			// by 100; in the other modes only the count sent is shown.
			if (sendIndex > 0) {
				if (payMode == MODE_FIRST_CMD_NUMBER || payMode == MODE_FIRST_CMDCODE_NUMBER) {
					msg = "您已支付了"
							+ (unitPrice * sendIndex / 100)
							+ "元，还需支付"
							+ ((messages.length - sendIndex) * unitPrice / 100)
							+ "元才能完成此次购买，如果中途退出，下次可继续发送后面未发送的购买短信。";
				} else {
					msg = "您已发送了" + sendIndex + "条，如果中途退出，下次可继续发送后面未发送的短信。";
				}
			} else {
				msg = unpaidMsg;
			}
			drawText(g, msg, true);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("退出", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("返回", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("退出", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == STATE_SEND_SMS) {
			if (payMode == MODE_CMD_NUMBER || payMode == MODE_CMDCODE_NUMBER) {
				drawText(
						g,
						"正在发送短信，请不要退出，以免重复扣费!如有收到外部短信，不需要去回复。\n正在发送第"
								+ (sendIndex + 1) + "条短信...", false);
			} else if (payMode == MODE_FIRST_CMD_NUMBER) {
				if (!firstSmsDone) {
					// The animation is shown only while the free first message is sending, and it
					// advances one frame every third paint.
					if (sendAnimation != null) {
						sendAnimation.paint(g, screenWidth / 2, screenHeight / 2);
						if (frameCounter % 3 == 0) {
							sendAnimation.nextFrame(true);
						}
					}
					drawText(g, "正在发送申请购买短信(本条免费)," + "请稍等...\n如有收到外部短信，不需要去回复。", false);
				} else {
					drawText(
							g,
							"正在发送短信，请不要退出，以免重复扣费!如有收到外部短信，不需要去回复。" + "\n正在发送第"
									+ (sendIndex + 1) + "条付费短信...", false);
				}
			} else if (payMode == MODE_FIRST_CMDCODE_NUMBER) {
				if (!secondFirstSmsDone) {
					if (sendAnimation != null) {
						sendAnimation.paint(g, screenWidth / 2, screenHeight / 2);
						if (frameCounter % 3 == 0) {
							sendAnimation.nextFrame(true);
						}
					}
					drawText(g, "正在发送申请购买短信(本条免费)," + "请稍等...\n如有收到外部短信，不需要去回复。", false);
				} else {
					drawText(
							g,
							"正在发送短信，请不要退出，以免重复扣费!如有收到外部短信，不需要去回复。" + "\n正在发送第"
									+ (sendIndex + 1) + "条付费短信...", false);
				}
			}

		} else if (state == STATE_SEND_SUCCESS) {
			drawText(g, successMsg, true);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("返回", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == STATE_SEND_FAIL) {
			drawText(g, "短信未发送成功，请检查游戏的短信发送权限是否被禁用。", true);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("返回", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == STATE_SEND_FAIL2) {
			drawText(g, "短信发送失败，请检查手机的短信功能是否正确设置，返回重试。", true);
			g.setColor(0);
			if (!keysSwapped) {
				g.drawString("返回", screenWidth - 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("返回", 4, screenHeight - (29 - Util.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		frameCounter++;
		if (frameCounter >= 32767) {
			frameCounter = 0;
		}
	}

	/**
	 * Re-wraps the text on every call and keeps the result in wrappedLines, which onKey uses for
	 * its scroll limits. It draws at most linesPerPage lines starting at the current state's
	 * scroll offset, at y = topBarHeight + row * fontHeight.
	 */
	private void drawText(Graphics g, String msg, boolean showTriangle) {
		wrappedLines = Util.wrap(msg, "\n", screenWidth - 4);
		g.setColor(textColor);
		for (int i = scrollOffsets[state]; wrappedLines != null && i < wrappedLines.length
						&& i < scrollOffsets[state] + linesPerPage; i++) {
			g.drawString(wrappedLines[i], 2, topBarHeight
					+ (i - scrollOffsets[state]) * Util.fontHeight, 0);
		}
		// The up arrow is greyed out at the top of the text, and the down arrow is black only
		// while lines remain below the page.
		if (showTriangle) {
			// 画上下箭头
			if (scrollOffsets[state] == 0) {
				g.setColor(highlightColor);
			} else {
				g.setColor(0);
			}
			int x1 = screenWidth / 2;
			int y1 = screenHeight - 19;
			g.fillTriangle(x1, y1, x1 - 5, y1 + 5, x1 + 5, y1 + 5);

			if (wrappedLines != null
					&& wrappedLines.length - scrollOffsets[state] > linesPerPage) {
				g.setColor(0);
			} else {
				g.setColor(highlightColor);
			}
			x1 = screenWidth / 2;
			y1 = screenHeight - 9;
			g.fillTriangle(x1, y1, x1 + 4, y1 - 4, x1 - 4, y1 - 4);
		}
	}

	/**
	 * Maps a tap in either 64×32 bottom corner to the soft key whose label is drawn there; on a
	 * 240×320 screen, those are x 0–63 and x 176–239, both for y 288–319. Taps elsewhere are
	 * ignored.
	 */
	public final void onPointerPressed(int x, int y) {
		int width = 64;
		int height = 32;
		int x1 = 0;
		int y1 = screenHeight - 32;
		if (Util.inRect(x1, y1, width, height, x, y, 1, 1)) {
			if (keysSwapped) {
				onKey(KeyMapper.rightSoftCode);
			} else {
				onKey(KeyMapper.leftSoftCode);
			}
		} else {
			x1 = screenWidth - 64;
			y1 = screenHeight - 32;
			if (Util.inRect(x1, y1, width, height, x, y, 1, 1)) {
				if (keysSwapped) {
					onKey(KeyMapper.leftSoftCode);
				} else {
					onKey(KeyMapper.rightSoftCode);
				}
				return;
			}
		}
	}

	/**
	 * Reads the four promotion bytes only if the lottery date is today; otherwise all four become
	 * 0. This replaces any values set in memory beforehand. The result is always written back, so
	 * counters from an earlier day are wiped from storage.
	 */
	private void loadHandselRecord() {
		RecordStore recordStore = null;
		byte[] record = null;
		try {
			recordStore = RecordStore.openRecordStore("handselRecord", false);
			if (recordStore != null) {
				RecordEnumeration enumeration = recordStore.enumerateRecords(
						null, null, false);
				if (enumeration.hasNextElement()) {
					record = recordStore.getRecord(enumeration.nextRecordId());
				}
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			// 正常，从未载入过赠送信息
		} catch (RecordStoreException e) {
		}
		if (record != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bis);
			try {
				if (isPlayedToday()) {
					promoBuyNum = dis.readByte();
					promoGiftNum = dis.readByte();
					promoPaidCount = dis.readByte();
					promoGiftCount = dis.readByte();
				} else {
					promoBuyNum = 0;
					promoGiftNum = 0;
					promoPaidCount = 0;
					promoGiftCount = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				promoBuyNum = 0;
				promoGiftNum = 0;
				promoPaidCount = 0;
				promoGiftCount = 0;
			}
		} else {
			promoBuyNum = 0;
			promoGiftNum = 0;
			promoPaidCount = 0;
			promoGiftCount = 0;
		}
		saveHandselRecord();
	}


	/**
	 * Reads a count byte followed by that many pairs of a UTF key and a byte value, the layout
	 * saveRecordValue writes. A count of 0 or less leaves no keys.
	 */
	private final void loadSendTimes() {
		byte[] record = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(sendTimesStore, false);
			if (recordStore != null) {
				RecordEnumeration enumeration = recordStore.enumerateRecords(
						null, null, false);
				if (enumeration.hasNextElement()) {
					record = recordStore.getRecord(enumeration.nextRecordId());
				}
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}

		if (record != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bis);
			try {
				byte len = dis.readByte();
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						recordKeys = Util.appendString(recordKeys, dis.readUTF());
						recordValues = Util.appendByte(recordValues, dis.readByte());
					}
				} else {
					recordKeys = null;
					recordValues = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the four promotion bytes; writeByte keeps only the low 8 bits of each value.
	 */
	private void saveHandselRecord() {
		RecordStore recordStore = null;
		byte[] content = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);
			dos.writeByte(promoBuyNum);
			dos.writeByte(promoGiftNum);
			dos.writeByte(promoPaidCount);
			dos.writeByte(promoGiftCount);
			content = buffer.toByteArray();
			// Deleting and recreating the store keeps exactly one record, which is the one the
			// loaders read as the first enumerated record.
			recordStore = RecordStore.openRecordStore("handselRecord", true);
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("handselRecord");
			recordStore = RecordStore.openRecordStore("handselRecord", true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {

		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If opening failed, recordStore is still null here; the resulting exception is caught and
		// nothing is stored.
		try {
			recordStore.addRecord(content, 0, content.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates every entry matching the key, or appends a new one, and then rewrites the whole
	 * "sendtimes" store. The count is a single byte, and loadSendTimes treats a count of 0 or less
	 * as empty.
	 */
	private void saveRecordValue(String key, int value) {
		boolean replaced = false;
		for (int i = 0; recordKeys != null && i < recordKeys.length; i++) {
			if (recordKeys[i].equals(key)) {
				recordValues[i] = (byte) value;
				replaced = true;
			}
		}
		if (replaced == false) {
			recordKeys = Util.appendString(recordKeys, key);
			recordValues = Util.appendByte(recordValues, (byte) value);
		}

		// 把recordKeys和recordValues保存到sendtimes记录里面
		RecordStore recordStore = null;
		byte[] content = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);
			dos.writeByte(recordKeys.length);
			for (int i = 0; i < recordKeys.length; i++) {
				dos.writeUTF(recordKeys[i]);
				dos.writeByte(recordValues[i]);
			}

			content = buffer.toByteArray();

			recordStore = RecordStore.openRecordStore(sendTimesStore, true);
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(sendTimesStore);
			recordStore = RecordStore.openRecordStore(sendTimesStore, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {

		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			recordStore.addRecord(content, 0, content.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns keysSwapped on and rewrites the hint strings, so the soft-key sides they mention match
	 * the mirrored labels.
	 */
	public final void applyKeySwap(boolean swap) {
		keysSwapped = true;
		if (keysSwapped) {
			drawUnfinishedMsg = "抽奖过程未完成,按左软键重试，按右软键放弃抽奖继续下一步购买流程。";
			drawFailMsg = "抽奖过程未完成,按左软键重试，按右软键跳过抽奖继续下一步购买流程。";
			unpaidMsg = "您还未完成付费，请不要退出。按左软键返回继续购买，按右软键退出购买。";
			if (urlImage == null) {
				successMsg = "恭喜你购买成功,感谢您对我们游戏的支持！按左软键返回享受更多精彩内容。";
			} else {
				successMsg = "恭喜你购买成功,感谢您对蓝鲸游戏的支持！按左软键返回享受更多精彩内容。";
			}
		} else {
			drawUnfinishedMsg = "抽奖过程未完成,按右软键重试，按左软键放弃抽奖继续下一步购买流程。";
			drawFailMsg = "抽奖过程未完成,按右软键重试，按左软键放弃抽奖继续下一步购买流程。";
			unpaidMsg = "您还未完成付费，请不要退出。按右软键返回继续购买，按左软键退出购买。";
			if (urlImage == null) {
				successMsg = "恭喜你购买成功,感谢您对我们游戏的支持！按右软键返回享受更多精彩内容。";
			} else {
				successMsg = "恭喜你购买成功,感谢您对蓝鲸游戏的支持！按右软键返回享受更多精彩内容。";
			}
		}
	}

	public final void setScreenSize(int width, int height) {
		PurchaseScreen.screenWidth = (short) width;
		PurchaseScreen.screenHeight = (short) height;
		// Reserves 62 pixels for the top and bottom bars; a 320-pixel height with a 16-pixel font
		// gives 16 lines.
		linesPerPage = (short) ((screenHeight - 62) / Util.fontHeight);
		scrollHintLines = Util.wrap(scrollHintText, screenWidth - 8);
	}

	/**
	 * Sets up a purchase from the caller's arrays, always in MODE_CMDCODE_NUMBER. The listener is
	 * stored before the SIM check so the banned screen's right key can report back. With a single
	 * gate id, the rotation in onSendResult always resets gateIndex to 0.
	 */
	public final void startPurchase(String[] cmdCodes, String[] numbers,
			String[] contents, String productName,String channelCode, PurchaseListener listener) {
		this.listener = listener;
		if (detectProvince()) {
			payMode = MODE_CMDCODE_NUMBER;
			this.productName = productName;
			this.cmdCodes = cmdCodes;
			this.numbers = numbers;
			gateIds = new int[1];
			messages = contents;
			// the network version offers the day's promotion first, until it has been won today
			state = offlineVersion || isPlayedToday() ? STATE_DIRECT_ORDER : STATE_HANDSEL_HINT;
			this.channelCode = channelCode;
			// Resumes from the number of messages this channel code had already sent, or 0 if
			// none.
			sendIndex = (byte) getRecordValue(channelCode);
		} else { // 提示无SIM卡
			state = STATE_BANNED;
		}
	}

	/**
	 * Replaces the shared gate-info cache that loadGateInfo reads; saveGateInfo persists the
	 * current value.
	 */
	static void setGateInfo(String gateInfo) {
		PurchaseScreen.gateInfo = gateInfo;
	}

	/**
	 * Writes the static gate info with writeUTF. If encoding fails, the store is not touched,
	 * because opening and deleting happen only after the bytes are ready.
	 */
	static void saveGateInfo(PurchaseScreen purchaseScreen) {
		RecordStore recordStore = null;
		byte[] data = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);
			dos.writeUTF(gateInfo);
			data = buffer.toByteArray();
			recordStore = RecordStore.openRecordStore(purchaseScreen.gateInfoStore, true);
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(purchaseScreen.gateInfoStore);
			recordStore = RecordStore.openRecordStore(purchaseScreen.gateInfoStore, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String getGateInfo() {
		return gateInfo;
	}
	static void setTrialDone(PurchaseScreen purchaseScreen, boolean trialDone) {
		purchaseScreen.trialDone = trialDone;
	}

	static void setSessionInfo(PurchaseScreen purchaseScreen,
			String sessionInfo) {
		purchaseScreen.sessionInfo = sessionInfo;
	}

	static boolean isTrialDone(PurchaseScreen purchaseScreen) {
		return purchaseScreen.trialDone;
	}

	static void setPromoBuyNum(PurchaseScreen purchaseScreen, int promoBuyNum) {
		purchaseScreen.promoBuyNum = promoBuyNum;
	}

	static void setPromoGiftNum(PurchaseScreen purchaseScreen, int promoGiftNum) {
		purchaseScreen.promoGiftNum = promoGiftNum;
	}

	static void resetPromoPaidCount(PurchaseScreen purchaseScreen, int status) {
		purchaseScreen.promoPaidCount = 0;
	}

	static void resetPromoGiftCount(PurchaseScreen purchaseScreen, int status) {
		purchaseScreen.promoGiftCount = 0;
	}
	/**
	 * Stores today's year, 1-based month and day, the layout isPlayedToday reads back.
	 */
	static void saveLotteryDate(PurchaseScreen purchaseScreen) {
		RecordStore recordStore = null;
		byte[] data = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buffer);
			Calendar today = Calendar.getInstance();
			dos.writeShort(today.get(Calendar.YEAR));
			dos.writeByte(today.get(Calendar.MONTH) + 1);
			dos.writeByte(today.get(Calendar.DATE));
			data = buffer.toByteArray();
			recordStore = RecordStore.openRecordStore("lotteryDate", true);
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("lotteryDate");
			recordStore = RecordStore.openRecordStore("lotteryDate", true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void saveHandsel(PurchaseScreen purchaseScreen) {
		purchaseScreen.saveHandselRecord();
	}

	static byte getState() {
		return state;
	}

	static String getChannelCode(PurchaseScreen purchaseScreen) {
		return purchaseScreen.channelCode;
	}

	static int lookupRecordValue(PurchaseScreen purchaseScreen, String key) {
		return purchaseScreen.getRecordValue(key);
	}

	static void setState(byte state) {
		PurchaseScreen.state = state;
	}

	/**
	 * Once the flag is set, the next confirm in MODE_FIRST_CMD_NUMBER sends a paid message instead
	 * of the free one.
	 */
	static void markFirstSent(PurchaseScreen purchaseScreen, boolean firstSmsDone) {
		purchaseScreen.firstSmsDone = true;
	}

	/**
	 * Returns the live array, so writes through it change what paint and onKey scroll by.
	 */
	static byte[] getScrollOffsets(PurchaseScreen purchaseScreen) {
		return purchaseScreen.scrollOffsets;
	}


	/**
	 * Sets the flag that lets MODE_FIRST_CMDCODE_NUMBER send its next paid message; onSendResult
	 * clears it again while more messages remain.
	 */
	static void markSecondFirstSent(PurchaseScreen purchaseScreen, boolean secondFirstSmsDone) {
		purchaseScreen.secondFirstSmsDone = true;
	}

}
