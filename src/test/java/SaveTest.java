import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3, 4 and 9: a new game from the cover (slot, role, story, start map), the in-game save, the
 * slot header the continue list shows, loading the slot and deleting it, all through Prefs' record
 * stores. The tests run in name order; each goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends HeadlessTest {

	@Test
	public void a_newGameSlot1Role1StoryThenStartMap() {
		PurchaseScreen.saveLotteryDate(null); // today's promotion is played: purchases open at the order
		toCover();
		coverMenu();
		key(SOFT_LEFT); // 开始游戏 -> the slot list, slot 1 empty
		assertEquals(7, menu("screen"));
		assertEquals(0, GameData.slotIndex);
		key(SOFT_LEFT);
		assertEquals(8, menu("screen"));
		// role 3 is locked: it opens purchase point 2, and the unpaid stand-in leaves it locked
		key(LEFT);
		key(SOFT_LEFT);
		assertEquals(10, GameCanvas.screenState);
		assertEquals(2, field(GameCanvas.instance.dialogScreen, "point"));
		key(SOFT_RIGHT);
		if (GameCanvas.screenState == 10) {
			key(SOFT_LEFT); // "leave?" yes
		}
		assertEquals(3, GameCanvas.screenState);
		assertFalse(Prefs.role3Unlocked);
		assertEquals(0, Prefs.slotUsed[0]);
		key(RIGHT);
		key(SOFT_LEFT); // role 1: the slot header is written, back to the list
		assertEquals(7, menu("screen"));
		assertEquals(1, Prefs.slotUsed[0]);
		assertEquals(1, Prefs.slotRole[0]);
		key(SOFT_LEFT);
		assertEquals(10, menu("screen"));
		key(SOFT_LEFT); // 读取存档 on a slot with no game state yet starts the new game
		assertEquals(4, GameCanvas.screenState);
		final GameScene scene = GameCanvas.instance.scene;
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return scene.mode == 9;
			}
		}, 15000));
		// three story pages, each taking keys once its fade has run
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				key(FIRE);
				return scene.mode == 1;
			}
		}, 20000));
		assertEquals(2, num(scene, "screenState"));
		assertEquals(1, GameData.currentMapId);
		assertEquals(0, GameData.storyPhase);
		assertEquals(1, GameData.currentRole.roleId);
		assertNull(GameData.equipList);
		assertNotNull(scene.mapImage);
		// a scene change later in the game does not replay the story
		changeMap(scene, 2);
	}

	@Test
	public void b_inGameSaveThenContinueRestoresMapGoldAndLevel() {
		GameScene scene = GameCanvas.instance.scene;
		GameData.money = 1234;
		GameData.currentRole.stats[0] = 5;
		key(SOFT_LEFT); // map menu
		key(FIRE); // bag; leaving it saves the slot
		assertEquals(4, scene.mode);
		key(SOFT_RIGHT);
		assertEquals(7, scene.mode);
		assertEquals(5, Prefs.slotLevel[0]);
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		assertEquals(now.get(Calendar.YEAR), Prefs.slotYear[0]);
		assertEquals(now.get(Calendar.MONTH) + 1, Prefs.slotMonth[0]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), Prefs.slotDay[0]);
		backToCover(); // saves the slot again
		byte hour = Prefs.slotHour[0], minute = Prefs.slotMinute[0];

		// what a restart forgets: the headers and the run are only in the record stores now
		Prefs.slotUsed = new byte[] { 0, 0, 0 };
		Prefs.slotRole = new short[] { 0, 0, 0 };
		Prefs.slotLevel = new short[] { 1, 1, 1 };
		Prefs.slotHour = new byte[] { 1, 1, 1 };
		Prefs.slotMinute = new byte[] { 1, 1, 1 };
		GameData.money = 0;
		GameData.currentMapId = 1;
		GameData.currentRoleId = 3;
		coverMenu();
		key(SOFT_LEFT); // 开始游戏: the continue list reads the headers
		assertEquals(7, menu("screen"));
		assertEquals(1, Prefs.slotUsed[0]);
		assertEquals(1, Prefs.slotRole[0]);
		assertEquals(5, Prefs.slotLevel[0]);
		assertEquals(hour, Prefs.slotHour[0]);
		assertEquals(minute, Prefs.slotMinute[0]);
		assertEquals(0, Prefs.slotUsed[1]);
		assertNotNull(((Image[]) field(GameCanvas.instance.menuCanvas, "faceImages"))[0]);
		key(SOFT_LEFT);
		key(SOFT_LEFT); // 读取存档
		assertEquals(4, GameCanvas.screenState);
		final GameScene loaded = GameCanvas.instance.scene;
		assertNotSame(scene, loaded);
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return loaded.mode == 1;
			}
		}, 15000));
		assertEquals(2, GameData.currentMapId);
		assertEquals(1234, GameData.money);
		assertEquals(1, GameData.currentRoleId);
		assertEquals(1, GameData.currentRole.roleId);
		assertEquals(5, GameData.currentRole.stats[0]);
		assertEquals(4, GameData.currentRole.equipSlots.length);
		assertNotNull(GameData.currentRole.skills);
	}

	@Test
	public void c_deleteAsksThenEmptiesTheSlot() {
		key(SOFT_LEFT);
		backToCover();
		coverMenu();
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		assertEquals(10, menu("screen"));
		key(DOWN); // 删除存档
		key(SOFT_LEFT);
		assertEquals(9, menu("screen"));
		key(SOFT_RIGHT); // no: nothing changes
		assertEquals(7, menu("screen"));
		assertEquals(1, Prefs.slotUsed[0]);
		assertTrue(storeExists(Prefs.slot1StoreName));
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		assertEquals(9, menu("screen"));
		key(SOFT_LEFT); // yes
		assertEquals(7, menu("screen"));
		assertEquals(0, Prefs.slotUsed[0]);
		assertFalse(storeExists(Prefs.slot1StoreName));
		Prefs.slotUsed[0] = 1;
		assertTrue(Prefs.loadSlotHeaders());
		assertEquals(0, Prefs.slotUsed[0]);
	}

	/** The bag comes back with its equipped flags, and a slot saved with no items empties it. */
	@Test
	public void d_loadingASlotReplacesTheBag() {
		GameData.currentRoleId = 2;
		GameData.resetProgress();
		GameData.equipListIds = new short[] { 101, 201 };
		GameData.equipList = new Equip[] { new Equip((short) 101), new Equip((short) 201) };
		GameData.equipList[1].equipped = true;
		assertTrue(Prefs.save((byte) 2, false));
		GameData.clearRuntimeState();
		Prefs.loadSlot((byte) 2);
		assertTrue(Arrays.equals(new short[] { 101, 201 }, GameData.equipListIds));
		assertFalse(GameData.equipList[0].equipped);
		assertTrue(GameData.equipList[1].equipped);
		assertEquals(2, GameData.currentRole.roleId);
		assertEquals(2, Prefs.slotRole[2]);

		GameData.resetProgress();
		assertNull(GameData.equipList);
		assertTrue(Prefs.save((byte) 1, false));
		Prefs.loadSlot((byte) 2);
		assertEquals(2, GameData.equipList.length);
		Prefs.loadSlot((byte) 1);
		assertNull(GameData.equipListIds);
		assertNull(GameData.equipList);
	}

	/** The settings store keeps the role 3 unlock and the volume for every slot. */
	@Test
	public void e_settingsSurviveARestart() {
		GameData.musicVolume = 30;
		Prefs.unlockRole3();
		Prefs.role3Unlocked = false;
		GameData.musicVolume = 80;
		assertTrue(Prefs.loadSettings(Prefs.foreverStoreName));
		assertTrue(Prefs.role3Unlocked);
		assertEquals(30, GameData.musicVolume);
	}

	/** From the map menu (mode 7): system menu, 返回主菜单, yes. */
	private static void backToCover() {
		GameScene scene = GameCanvas.instance.scene;
		assertEquals(7, scene.mode);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(8, scene.mode);
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(FIRE);
		assertEquals(3, num(scene, "menuState"));
		key(SOFT_LEFT);
		assertEquals(3, GameCanvas.screenState);
		assertNull(GameData.currentRole);
	}

	/** What the script's 换场景 does; the new map is shown without the story. */
	private static void changeMap(final GameScene scene, int map) {
		synchronized (GameCanvas.instance) {
			scene.loadMap(map);
		}
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return num(scene, "screenState") == 2;
			}
		}, 15000));
		assertEquals(1, scene.mode);
		assertEquals(map, GameData.currentMapId);
	}

	private static boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		return names != null && Arrays.asList(names).contains(name);
	}

	private static int menu(String field) {
		return num(GameCanvas.instance.menuCanvas, field);
	}

	private static int num(Object o, String field) {
		return ((Number) field(o, field)).intValue();
	}
}
