import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Jobs 5 and 6: the map and its events. A new game with the first role (凌风, id 1) reaches the start
 * map; the tests walk by keys into the event areas of /bin/s1e.txt and s2e.txt, run them with OK and
 * page their dialogs. They run in name order, each going on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEventTest extends HeadlessTest {
	static GameScene scene;

	@BeforeClass
	public static void toTheMap() {
		scene = newGameToMap();
	}

	@Test
	public void a_startMapLoadsItsEventsAndTheElderScriptRunsThrough() {
		assertEquals(1, GameData.currentMapId);
		assertEquals(0, GameData.storyPhase);
		assertIds(new int[] { 1, 2, 3, 4 }); // 5 waits for phase 1
		assertEquals(4, ((Object[]) field(scene, "spotAnims")).length);

		walk(240, 330);
		ok(1);
		assertEquals(2, scene.mode);
		ChatDialog box = scene.chatDialog;
		assertEquals(3, box.lines.length);
		assertEquals(0, box.lineIndex);
		key(FIRE); // the first sentence shows whole
		assertEquals(0, box.lineIndex);
		key(FIRE);
		assertEquals(1, box.lineIndex);
		assertEquals("1|0.村长，您找我有什么事？", box.lines[1]); // & is the hero's id
		key(FIRE);
		key(FIRE);
		assertEquals(2, box.lineIndex);
		// 村长：神殿的<0xffe650>宝石</>失去了光芒，%东边的原野上出现了<1>魔物</>。
		RichText text = ((RichText) field(box, "chatText"));
		// OK just as the first row ends typing shows the page whole, the second row too
		boolean pressed = false;
		for (long end = System.currentTimeMillis() + 5000; !pressed && System.currentTimeMillis() < end; sleep(1)) {
			synchronized (GameCanvas.instance) { // the typing moves only in paint, under this lock
				if (((Byte) field(box, "currentLine")) == 0 && ((Byte) field(box, "currentChar")) == text.rows[0].length() - 1) {
					GameCanvas.instance.keyPressed(FIRE);
					GameCanvas.instance.keyReleased(FIRE);
					pressed = true;
				}
			}
		}
		assertTrue(pressed);
		assertEquals(2, scene.mode);
		assertEquals(1, ((Byte) field(box, "currentLine")).intValue());
		assertEquals(2, text.rows.length);
		assertEquals("村长：神殿的宝石失去了光芒，", text.rows[0]);
		assertEquals("东边的原野上出现了魔物。", text.rows[1]);
		assertNotNull(((Image) field(box, "portrait")));
		assertTrue(drawn(0xFFE650));
		assertTrue(drawn(0xFF3C3C));

		String said = talk();
		assertTrue(said.indexOf("剑法") >= 0); // 主角ID 1 only
		assertTrue(said.indexOf("药理") < 0 && said.indexOf("力气") < 0);
		assertTrue(said.indexOf("先去村北") >= 0);
		// 更新阶段 1; the last three lines need no key; the event is done and the map reloads for phase 1
		assertEquals(1, GameData.storyPhase);
		assertTrue(GameData.hasTriggeredEvent(1));
		assertIds(new int[] { 2, 3, 4, 5 });
	}

	@Test
	public void b_purchaseChoiceBranchesOnTheFlag() {
		PurchaseScreen.saveLotteryDate(null); // today's promotion is played: purchases open at the order
		walk(70, 330);
		ok(4);
		talk(); // up to the purchase
		key(SOFT_RIGHT); // leave the order unpaid
		key(SOFT_LEFT);
		assertEquals(4, GameCanvas.screenState);
		String said = talk();
		assertTrue(said.indexOf("没有回应") >= 0);
		assertTrue(said.indexOf("亮起") < 0);
		assertFalse(ScriptRunner.flag);

		Connection.paid = true;
		try {
			ok(4);
			talk();
			key(SOFT_LEFT); // send: paid
			assertTrue(waitUntil(new Condition() {
				public boolean holds() {
					return PurchaseScreen.getState() == 9;
				}
			}, 5000));
			key(SOFT_RIGHT);
		} finally {
			Connection.paid = false;
		}
		said = talk();
		assertTrue(said.indexOf("亮起") >= 0);
		assertTrue(said.indexOf("没有回应") < 0);
	}

	@Test
	public void c_happenedEventInheritedConditionAndEarlyEnd() {
		walk(410, 330);
		ok(5);
		assertTrue(talk().indexOf("黑暗") >= 0); // 901 not happened: the rumour, then 去除事件 901
		assertTrue(GameData.hasTriggeredEvent(901));
		ok(5);
		String said = talk(); // 901 happened: 继承条件 恢复事件 901, 继承条件 结束脚本
		assertTrue(said.indexOf("都告诉你了") >= 0);
		assertTrue(said.indexOf("黑暗") < 0);
		assertFalse(GameData.hasTriggeredEvent(901));
		ok(5);
		assertTrue(talk().indexOf("黑暗") >= 0);
	}

	@Test
	public void d_declinedBattleRunsNeitherResultAndLockedGateStaysShut() {
		walk(240, 190);
		ok(2);
		talk(5);
		key(SOFT_RIGHT); // decline the enemy card
		String said = talk();
		assertTrue(said.indexOf("做好准备") >= 0);
		assertTrue(said.indexOf("打倒") < 0 && said.indexOf("好强") < 0);
		assertFalse(GameData.hasTriggeredEvent(202));
		assertEquals(1, GameData.storyPhase);
		walk(240, 50); // 东门 needs 202
		frames(6);
		assertFalse(scene.mapLayer.eventInReach);
	}

	@Test
	public void e_sceneChangeLoadsTheSecondMapAndBack() {
		GameData.markEventTriggered(202); // as the won battle leaves it (BattleTest)
		ok(3);
		talk();
		assertTrue(waitUntil(loaded(2), 15000));
		assertIds(new int[] { 12, 13 }); // the boss waits for phase 2
		walk(70, 190);
		ok(13);
		String said = talk(); // nested blocks under 已发生事件 202: only role 1's line
		assertTrue(said.indexOf("石碑上的文字") >= 0 && said.indexOf("剑士") >= 0);
		assertTrue(said.indexOf("药方") < 0 && said.indexOf("刻痕") < 0);
		GameData.unmarkEventTriggered(202);
		ok(13);
		assertEquals("", talk()); // the failed outer block skips all inside it
		GameData.markEventTriggered(202);
		walk(240, 50);
		ok(12);
		talk();
		assertTrue(waitUntil(loaded(1), 15000));
		assertIds(new int[] { 2, 3, 4, 5 });
	}

	@Test
	public void f_heroWalksByTouch() {
		frames(6);
		int x = GameData.rolePosX, y = GameData.rolePosY;
		int sx = x - ((Short) field(scene, "cameraX")).intValue(), sy = y - ((Short) field(scene, "cameraY")).intValue();
		GameCanvas.instance.pointerPressed(sx + 100, sy + 10);
		frames(5);
		assertTrue(GameData.rolePosX > x);
		assertEquals(y, GameData.rolePosY);
		GameCanvas.instance.pointerDragged(sx, sy + 100);
		frames(5);
		assertTrue(GameData.rolePosY > y);
		GameCanvas.instance.pointerReleased(sx, sy + 100);
		frames(1);
		x = GameData.rolePosX;
		y = GameData.rolePosY;
		frames(5);
		assertEquals(x, GameData.rolePosX);
		assertEquals(y, GameData.rolePosY);
	}

	/** A map narrower than the screen is centred and the offset undone for what is drawn over it; a wider map loaded next has none. */
	@Test
	public void g_narrowMapOffsetIsUndoneAndDroppedForAWiderMap() throws Exception {
		java.lang.reflect.Field width = GameScene.class.getDeclaredField("mapWidth");
		width.setAccessible(true);
		javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
		synchronized (GameCanvas.instance) {
			width.setShort(null, (short) 200);
			scene.paint(g);
		}
		assertEquals(20, field(scene, "mapOffsetX"));
		assertEquals(0, g.getTranslateX());
		synchronized (GameCanvas.instance) {
			scene.loadMap(1);
		}
		assertTrue(waitUntil(loaded(1), 15000));
		assertEquals(0, field(scene, "mapOffsetX"));
	}

	/** The script goes on past a battle line that names no gem kinds, and a sentence with a full stop but no speaker shows as it is. */
	@Test
	public void h_battleWithoutKindsIsSkippedAndAPlainSentenceShows() {
		GameEvent event = new GameEvent();
		event.script = new String[][] { { "战斗", "4" }, { "对话", "价钱是1.5倍" } };
		synchronized (GameCanvas.instance) { // OK on an event's area, as the map starts it
			scene.mapLayer.nearEvent = event;
			scene.mapLayer.eventInReach = true;
			GameCanvas.instance.keyPressed(FIRE);
		}
		GameCanvas.instance.keyReleased(FIRE);
		assertEquals("价钱是1.5倍", talk());
		assertNull(scene.battle);
		assertFalse(scene.mapLayer.scriptRunning);
	}

	/** The ids of the events the map has loaded, in file order. */
	static void assertIds(int[] ids) {
		GameEvent[] events = scene.mapLayer.events;
		assertEquals(ids.length, events.length);
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], events[i].id);
		}
	}

	/** The map is loaded and shown (GameScene screenState 2). */
	static Condition loaded(final int map) {
		return new Condition() {
			public boolean holds() {
				return scene.mode == 1 && GameData.currentMapId == map && ((Byte) field(scene, "screenState")).byteValue() == 2;
			}
		};
	}

	/** Holds the direction keys until the hero stands at (x, y). */
	static void walk(int x, int y) {
		walk(x > GameData.rolePosX ? RIGHT : LEFT, true, x);
		walk(y > GameData.rolePosY ? DOWN : UP, false, y);
	}

	static void walk(int code, final boolean horizontal, final int to) {
		final boolean up = code == RIGHT || code == DOWN;
		GameCanvas.instance.keyPressed(code);
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				int at = horizontal ? GameData.rolePosX : GameData.rolePosY;
				return up ? at >= to : at <= to;
			}
		}, 10000));
		GameCanvas.instance.keyReleased(code);
		frames(2);
	}

	/** Waits for the confirm prompt of this event and presses OK. */
	static void ok(final int id) {
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				GameEvent e = scene.mapLayer.nearEvent;
				return scene.mode == 1 && scene.mapLayer.eventInReach && e != null && e.id == id;
			}
		}, 3000));
		key(FIRE);
	}

	/** Pages the dialogs with OK until the script ends on the map or the screen leaves the scene; returns the sentences shown. */
	static String talk() {
		return talk(1);
	}

	/** As talk(), or until the scene shows this mode (5: the enemy card). */
	static String talk(int mode) {
		StringBuffer said = new StringBuffer();
		String[] seen = null;
		for (int i = 0; i < 300 && GameCanvas.screenState == 4 && (scene.mode != mode || mode == 1 && scene.mapLayer.scriptRunning); i++) {
			if (scene.mode == 2 && scene.chatDialog != null) {
				if (scene.chatDialog.lines != seen) {
					seen = scene.chatDialog.lines;
					for (int j = 0; j < seen.length; j++) {
						said.append(seen[j]);
					}
				}
				key(FIRE);
			} else {
				frames(1);
			}
		}
		return said.toString();
	}

	/** Whether the dialog, painted now, draws a pixel near this colour. */
	static boolean drawn(int rgb) {
		Image image = Image.createImage(240, 320);
		synchronized (GameCanvas.instance) {
			scene.chatDialog.paint(image.getGraphics());
		}
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < pixels.length; i++) {
			int near = 0; // the font is smoothed: a stroke's pixels come close to the colour
			for (int shift = 0; shift < 24; shift += 8) {
				near += Math.abs((pixels[i] >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 0x40 ? 1 : 0;
			}
			if (near == 3) {
				return true;
			}
		}
		return false;
	}
}
