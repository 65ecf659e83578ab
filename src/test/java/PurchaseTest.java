import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * The SMS purchase. The billing stand-in answers unpaid; only these tests set it paid.
 * The tests run in name order: the first two go on from the cover's locked third role.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends HeadlessTest {
	@Test
	public void test1LockedRoleUnpaidGrantsNothingAndReturns() {
		PurchaseScreen.saveLotteryDate(null); // today's promotion is played: purchases open at the order
		toLockedRole();
		key(SOFT_LEFT);
		assertEquals(10, GameCanvas.screenState);
		assertEquals(6, PurchaseScreen.getState());
		key(SOFT_LEFT); // OK sends: the stand-in answers unpaid
		assertTrue(waitUntil(state(11), 5000));
		key(SOFT_RIGHT); // back to the order
		assertEquals(6, PurchaseScreen.getState());
		key(SOFT_RIGHT); // back asks first
		assertEquals(8, PurchaseScreen.getState());
		key(SOFT_LEFT); // leave
		assertEquals(3, GameCanvas.screenState);
		assertFalse(Prefs.role3Unlocked);
		assertTrue(Connection.sent.isEmpty());
	}

	@Test
	public void test2PaidUnlocksRoleThreeKeptInSettings() {
		Connection.paid = true;
		key(SOFT_LEFT); // the locked role again
		assertEquals(10, GameCanvas.screenState);
		key(SOFT_LEFT);
		assertTrue(waitUntil(state(9), 5000));
		key(SOFT_RIGHT);
		assertEquals(3, GameCanvas.screenState);
		assertTrue(Prefs.role3Unlocked);
		Prefs.role3Unlocked = false;
		Prefs.loadSettings(Prefs.foreverStoreName);
		assertTrue(Prefs.role3Unlocked);
		key(SOFT_LEFT); // now the role is taken, no purchase
		assertEquals(3, GameCanvas.screenState);
		assertEquals(3, GameData.currentRoleId);
	}

	@Test
	public void test3PartlySentChannelResumesAndBackConfirms() {
		Connection.paid = true;
		Connection.sent.removeAllElements();
		int money = GameData.money;
		int from = GameCanvas.screenState;
		DialogScreen.showPurchase(0); // gold: two SMS
		final PurchaseScreen panel = GameCanvas.instance.dialogScreen.panel;
		assertEquals(0, panel.sendIndex);
		key(SOFT_LEFT);
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return PurchaseScreen.getState() == 6 && panel.sendIndex == 1;
			}
		}, 5000));
		key(SOFT_RIGHT);
		assertEquals(8, PurchaseScreen.getState());
		key(SOFT_RIGHT); // right on the confirm goes back to the order
		assertEquals(6, PurchaseScreen.getState());
		key(SOFT_RIGHT);
		key(SOFT_LEFT); // leave after one of two
		assertEquals(from, GameCanvas.screenState);
		assertEquals(money, GameData.money);

		// as after a restart: a new host reads the "sendtimes" store and resumes at the second SMS
		GameCanvas.instance.dialogScreen = new DialogScreen(Main.self);
		DialogScreen.showPurchase(0);
		PurchaseScreen resumed = GameCanvas.instance.dialogScreen.panel;
		assertEquals(1, resumed.sendIndex);
		key(SOFT_LEFT);
		assertTrue(waitUntil(state(9), 5000));
		key(SOFT_RIGHT);
		assertEquals(from, GameCanvas.screenState);
		assertEquals(money + 5000, GameData.money);
		assertEquals(2, Connection.sent.size());
		assertEquals("00000\tP0A", Connection.sent.elementAt(0));
		assertEquals("00000\tP0B", Connection.sent.elementAt(1));

		// a finished channel starts from its first SMS again; leaving with nothing sent grants nothing
		DialogScreen.showPurchase(0);
		assertEquals(0, resumed.sendIndex);
		key(SOFT_RIGHT);
		key(SOFT_LEFT);
		assertEquals(from, GameCanvas.screenState);
		assertEquals(money + 5000, GameData.money);
	}
}
