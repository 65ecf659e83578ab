import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * PurchaseScreen state 1's promotion request through LotteryResponseHandler, PaymentClient,
 * HttpPostTask and TimeoutWatcher to the pay server's stand-in, started here on 127.0.0.1.
 * Name order: the time-out (one 60 s wait) runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromotionTest extends HeadlessTest {
	static Object field(String name) throws Exception {
		Field f = PurchaseScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameCanvas.instance.dialogScreen.panel);
	}

	/** The text the panel drew last. */
	static String shown() throws Exception {
		frames(2);
		String[] lines = (String[]) field("wrappedLines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	@BeforeClass
	public static void toTheLockedRole() {
		toLockedRole();
	}

	/**
	 * Opens the locked role's purchase, which the network version (net: 1 in Main.jad) starts with
	 * the day's promotion (state 1), and joins it (left key): the request goes out.
	 */
	static void join(HttpServer server) {
		System.setProperty("payserver.host", "127.0.0.1:" + server.getAddress().getPort());
		key(SOFT_LEFT);
		assertEquals(1, PurchaseScreen.getState());
		key(SOFT_LEFT);
		assertEquals(3, PurchaseScreen.getState());
	}

	/** Back from the order screen, through the confirm, to the screen the purchase came from. */
	static void leave(int from) {
		key(SOFT_RIGHT);
		key(SOFT_LEFT);
		assertEquals(from, GameCanvas.screenState);
	}

	@Test
	public void test1ReplyParsedSavedAndShown() throws Exception {
		int from = GameCanvas.screenState;
		HttpServer server = PayServerStandIn.start(0, false);
		try {
			join(server);
			assertTrue(waitUntil(state(2), 10000));
		} finally {
			server.stop(0);
		}
		String expected = PayServerStandIn.gateInfo((String) field("gid"), (String) field("cid"));
		assertEquals(expected, PurchaseScreen.getGateInfo());
		RecordStore store = RecordStore.openRecordStore("gateinfoex", false);
		byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		assertEquals(expected, new DataInputStream(new ByteArrayInputStream(saved)).readUTF());
		assertEquals(Util.getString(expected, "lotteryMsg"), shown());
		key(SOFT_LEFT); // go on: the order uses the gate the reply named
		assertEquals(6, PurchaseScreen.getState());
		assertEquals(Util.getString(expected, "msg"), ((String[]) field("messages"))[0]);
		leave(from);
	}

	@Test
	public void test2ServerDownFailsThenRetryThenGoesOn() throws Exception {
		int from = GameCanvas.screenState;
		HttpServer server = PayServerStandIn.start(0, false);
		server.stop(0);
		join(server);
		assertTrue(waitUntil(state(5), 10000));
		assertTrue(shown().startsWith("网络获取优惠活动失败"));
		key(SOFT_RIGHT); // retry
		assertEquals(3, PurchaseScreen.getState());
		assertTrue(waitUntil(state(5), 10000));
		assertTrue(shown().startsWith("重试失败"));
		key(SOFT_LEFT); // go on without the promotion
		assertEquals(6, PurchaseScreen.getState());
		leave(from);
	}

	@Test
	public void test3SilentServerTimesOut() throws Exception {
		HttpServer server = PayServerStandIn.start(0, true);
		try {
			join(server);
			assertFalse(waitUntil(new Condition() {
				public boolean holds() {
					return PurchaseScreen.getState() != 3;
				}
			}, 55000));
			assertTrue(waitUntil(state(5), 10000));
		} finally {
			server.stop(0);
		}
	}
}
