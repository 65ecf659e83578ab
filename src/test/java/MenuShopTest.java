import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map's menu (GameScene mode 7) with the shop and the bag, driven by keys from the start. */
public class MenuShopTest extends HeadlessTest {
	static GameScene scene;

	/** New game to the start map, then its menu. */
	@BeforeClass
	public static void toMapMenu() {
		scene = newGameToMap();
		key(SOFT_LEFT);
		assertEquals(7, scene.mode);
	}

	/** A failed test leaves no panel open for the next one. */
	@After
	public void backToTheMenu() {
		scene.shopPanel = null;
		scene.inventoryPanel = null;
		scene.mode = 7;
	}

	/** From the map menu, opens entry i (0 bag, 1 achievements, 2 shop, 3 system). */
	static void open(int i) {
		assertEquals(7, scene.mode);
		key(UP);
		key(UP);
		key(UP);
		for (int k = 0; k < i; k++) {
			key(DOWN);
		}
		key(SOFT_LEFT);
	}

	/** Keys are dropped while a message shows (10 painted frames). */
	static void afterMessage() {
		frames(20);
	}

	/** Puts these items in the bag, nothing worn; returns the bag's items. */
	static Equip[] bag(int[] ids) {
		GameData.equipList = null;
		GameData.equipListIds = null;
		for (int i = 0; i < ids.length; i++) {
			GameData.equipList = GameData.appendEquip(GameData.equipList, new Equip((short) ids[i]));
			GameData.equipListIds = Util.appendShort(GameData.equipListIds, (short) ids[i]);
		}
		GameData role = GameData.currentRole;
		role.equipSlots = new Equip[4];
		role.equipSlotIds = new short[4];
		GameData.recalcStats(role);
		Equip[] copy = new Equip[ids.length];
		System.arraycopy(GameData.equipList == null ? copy : GameData.equipList, 0, copy, 0, ids.length);
		return copy;
	}

	static int[] totals() {
		int[] t = new int[8];
		System.arraycopy(GameData.currentRole.stats, 10, t, 0, 8);
		return t;
	}

	@Test
	public void buyInTheShopThenEquipInTheBag() {
		bag(new int[0]);
		GameData.money = 500;
		GameData role = GameData.currentRole;
		int level = role.stats[0], hp = role.stats[2];
		role.stats[1] = 20; // experience lowers the potion's price
		open(2);
		assertEquals(6, scene.mode);
		int price = 2 * (level * (3 * level + 67) - 20);
		key(SOFT_LEFT); // 秘法之药: one level up
		key(SOFT_LEFT);
		afterMessage();
		assertEquals(500 - price, GameData.money);
		assertEquals(level + 1, role.stats[0]);
		assertEquals(0, role.stats[1]);
		assertEquals(hp + 51, role.stats[2]);
		GameData.money = 500;
		key(DOWN); // 木剑, 100
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		afterMessage();
		assertEquals(400, GameData.money);
		assertEquals(1, GameData.equipList.length);
		assertEquals(101, GameData.equipList[0].id);
		assertEquals(101, GameData.equipListIds[0]);
		key(SOFT_RIGHT);
		assertNull(scene.shopPanel);

		open(0);
		assertEquals(4, scene.mode);
		int attack = role.stats[11];
		key(SOFT_LEFT);
		key(SOFT_LEFT); // 装备
		Equip sword = GameData.equipList[0];
		assertTrue(sword.equipped);
		assertSame(sword, role.equipSlots[0]);
		assertEquals(attack + 3, role.stats[11]);
		// leaving the bag saves the slot and reloads it: the sword is still worn
		key(SOFT_RIGHT);
		assertEquals(7, scene.mode);
		assertNull(scene.inventoryPanel);
		role = GameData.currentRole;
		assertEquals(101, role.equipSlotIds[0]);
		assertEquals(attack + 3, role.stats[11]);
		assertTrue(GameData.equipList[0].equipped);
	}

	@Test
	public void shopRefusesShortGoldAndAFullBag() {
		bag(new int[0]);
		GameData.money = 99;
		open(2);
		key(DOWN); // 木剑, 100
		key(SOFT_LEFT);
		afterMessage();
		key(SOFT_LEFT); // had the first press opened the prompt, this would buy
		afterMessage();
		assertEquals(99, GameData.money);
		assertNull(GameData.equipList);

		int[] full = new int[ConfigLoader.goodsMaxNum];
		for (int i = 0; i < full.length; i++) {
			full[i] = 401;
		}
		bag(full);
		GameData.money = 1000;
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		afterMessage();
		assertEquals(1000, GameData.money);
		assertEquals(full.length, GameData.equipList.length);
		assertEquals(full.length, GameData.equipListIds.length);
		key(SOFT_RIGHT); // the prompt
		key(SOFT_RIGHT); // the shop
		assertEquals(7, scene.mode);
	}

	/** The bag's view scrolls only when the cursor leaves it: left then right across a row start in view keeps it. */
	@Test
	public void bagScrollsOnlyPastItsView() {
		bag(new int[0]);
		open(0);
		Object panel = scene.inventoryPanel;
		key(DOWN);
		key(DOWN);
		key(DOWN); // the fourth row: the view moves down one row
		assertEquals(1, ((Number) field(panel, "scrollRow")).intValue());
		key(LEFT);
		key(RIGHT);
		assertEquals(1, ((Number) field(panel, "scrollRow")).intValue());
		key(SOFT_RIGHT);
	}

	@Test
	public void bagSellsAtThePriceAndTotalsFollowWhatIsWorn() {
		Equip[] items = bag(new int[] { 101, 201, 101, 102 });
		int[] base = totals();
		GameData.money = 0;
		GameData role = GameData.currentRole;
		open(0);
		key(SOFT_LEFT);
		key(SOFT_LEFT); // wear the first sword
		assertEquals(base[1] + 3, role.stats[11]);

		key(RIGHT); // 布衣: 出售 at its price (equip.bin column 13)
		key(SOFT_LEFT);
		key(DOWN);
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		assertEquals(120, GameData.money);
		assertEquals(3, GameData.equipList.length);
		assertSame(items[2], GameData.equipList[1]);
		assertEquals("101,101,102", GameData.equipListIds[0] + "," + GameData.equipListIds[1] + "," + GameData.equipListIds[2]);

		key(SOFT_LEFT); // the second sword replaces the first in slot 1
		key(SOFT_LEFT);
		assertFalse(items[0].equipped);
		assertTrue(items[2].equipped);
		assertSame(items[2], role.equipSlots[0]);
		assertEquals(base[1] + 3, role.stats[11]);

		key(RIGHT); // 铁剑 needs level 3: its menu has no 装备
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		assertFalse(items[3].equipped);
		key(SOFT_RIGHT); // no sale

		key(LEFT); // 卸下 the worn sword: totals back to the base
		key(SOFT_LEFT);
		key(SOFT_LEFT);
		assertFalse(items[2].equipped);
		assertNull(role.equipSlots[0]);
		assertArrayEquals(base, totals());
		assertEquals(120, GameData.money);
		key(SOFT_RIGHT);
		assertEquals(7, scene.mode);
	}
}
