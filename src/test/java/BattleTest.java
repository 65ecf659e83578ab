import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game walks to the start map's battle event (script command 战斗), wins and loses it,
 * and each result runs its script branch; then the rules the battle rests on. The rule tests fight
 * the same event again (hero 凌风 against enemy 4, 山贼: 150 hp) on boards they lay out. Last, the
 * second map's boss is lost to and beaten: its branches end with 提示信息 and 游戏结局.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends HeadlessTest {
	/** Kinds by cell (0-35, row by row): no run, and after the fall on the boards below no run but moves left. */
	static final String FILLER = "167176412241461716167476121171611227";
	/** Fire (3) for a run at cells 30-32 by swapping 26 and 32. */
	static final int[] PLAIN = { 30, 3, 31, 3, 26, 3 };
	static GameScene scene;
	static int cursor;
	/** The battle between two frames: hero hp, enemy hp, hero rage, enemy rage, state, hidden cells, turn. */
	static long[] snap;

	@BeforeClass
	public static void toTheMap() {
		scene = newGameToMap();
		assertEquals(1, GameData.currentRoleId);
	}

	@Test
	public void a_newGameWinsAndLosesTheBattleEvent() {
		GameData hero = GameData.currentRole;
		walk(240, 330); // 村长 (event 1) opens the way
		assertTrue(waitUntil(() -> atEvent(1), 3000));
		key(FIRE);
		talk(BattleTest::onMap);
		assertTrue(GameData.hasTriggeredEvent(1));
		walk(240, 190);
		int money = GameData.money, exp = hero.stats[1], wins = GameData.wins, phase = GameData.storyPhase;
		int bag = GameData.equipListIds == null ? 0 : GameData.equipListIds.length;
		BattleScene b = enterBattle();
		for (int move = 0; playerTurn(b); move++) {
			short[] hint = ((short[][]) field(b, "hints"))[0];
			int target = cellOf(b.gTile[hint[0]]), middle = cellOf(b.gTile[hint[1]]);
			if (move % 2 == 1) {
				swap(target, middle);
			} else {
				moveCursor(target);
				key(FIRE);
				moveCursor(middle);
				key(FIRE);
			}
			assertTrue(b.gameState >= 3);
		}
		assertEquals(12, b.gameState);
		key(FIRE);
		assertEquals(2, scene.mapLayer.battleResult);
		assertEquals(money + 60, GameData.money);
		assertEquals(exp + 60, hero.stats[1]); // 2 x 30 on the first clear
		assertEquals(bag + 1, GameData.equipListIds.length);
		assertEquals(wins + 1, GameData.wins);
		if (scene.showAchievement) {
			key(SOFT_RIGHT);
		}
		assertTrue(talk(BattleTest::onMap).indexOf("打倒它了") >= 0);
		assertEquals(phase + 1, GameData.storyPhase);
		assertTrue(GameData.hasTriggeredEvent(202));

		int losses = GameData.losses;
		b = enterBattle();
		key(SOFT_RIGHT); // give up: the box
		assertEquals(13, b.gameState);
		key(SOFT_LEFT);
		assertEquals(0, scene.mapLayer.battleResult);
		assertEquals(losses + 1, GameData.losses);
		assertTrue(scene.showAchievement); // 15: lost before the enemy moved
		assertTrue(Util.contains(GameData.achievements, 15));
		assertEquals(GameData.findAchievementIndex((short) 15), scene.achievementIndex);
		tapCell(20); // under the overlay: no second loss
		assertEquals(losses + 1, GameData.losses);
		key(SOFT_RIGHT);
		String said = talk(BattleTest::onMap);
		assertTrue(said.indexOf("好强") >= 0);
		assertTrue(said.indexOf("打倒它了") < 0);
		assertEquals(phase + 1, GameData.storyPhase);
	}

	@Test
	public void b_matchFindingAndCascade() {
		BattleScene b = enterBattle();
		board(b, new int[0]);
		swap(0, 1); // no run: the tiles go back and the turn stays
		assertTrue(waitUntil(() -> b.gameState == 1, 5000));
		assertEquals(1, kindAt(b, 0));
		assertEquals(6, kindAt(b, 1));
		assertEquals(0, b.turnFlag);
		assertEquals(150, b.enemy.hp);
		// fire run at 30-32; the fall brings heal (5) from cell 20 down beside 27 and 28: a cascade
		board(b, new int[] { 30, 3, 31, 3, 26, 3, 20, 5, 27, 5, 28, 5 });
		swap(26, 32);
		assertTrue(waitUntil(() -> take(b) == 4, 5000));
		assertEquals(7L << 30, snap[5]);
		afterFall(b);
		assertEquals(4, snap[4]);
		assertEquals(7L << 26, snap[5] & (7L << 26));
		assertEquals(4, snap[2]); // rage +4 for the cascade
		leave(b);
	}

	@Test
	public void c_damageAndBuffs() {
		BattleScene b = enterBattle();
		GameData hero = GameData.currentRole, enemy = b.enemy;
		// fire 16 against 8: (16 - 8 + 16 / 5 + 1) x 3 = 36; a wild gem counts as fire
		prepare(b, 220);
		hit(b, new int[] { 30, 3, 31, 8, 26, 3 });
		assertEquals(150 - 36, snap[1]);
		assertEquals(36 * 100 / 150 + 36 / 10 + 1, snap[3]); // the side hit gains rage
		// weak halves the defence (48), boost doubles (96), shield halves (48)
		prepare(b, 220);
		hero.boostTurns = 1;
		enemy.weakTurns = 1;
		enemy.shieldTurns = 1;
		hit(b, PLAIN);
		assertEquals(150 - 48, snap[1]);
		// reflect sends it back; poison costs the enemy 3 x 8 at the start of its turn
		prepare(b, 220);
		enemy.reflectTurns = 1;
		enemy.poisonTurns = 1;
		hit(b, PLAIN);
		assertEquals(220 - 36, snap[0]);
		assertEquals(150, snap[1]);
		assertTrue(waitUntil(() -> take(b) != 0 && snap[6] == 1, 10000));
		assertEquals(150 - 24, snap[1]);
		// heal gems: 3 x 10; a hit of nothing still gives 1 rage
		prepare(b, 100);
		hit(b, new int[] { 30, 5, 31, 5, 26, 5 });
		assertEquals(130, snap[0]);
		assertEquals(150, snap[1]);
		assertEquals(1, snap[3]);
		// an enemy at full rage casts a skill on its turn
		prepare(b, 220);
		enemy.rage = 100;
		hit(b, PLAIN);
		assertTrue(waitUntil(() -> b.turnFlag == 1 && b.gameState == 6, 10000));
		assertTrue(waitUntil(() -> enemy.rage == 0, 5000));
		// at 1 hp and poisoned in the enemy's turn, the hero dies by its hit or at the start of his turn:
		// the death box, no revive, the loss branch
		prepare(b, 220);
		hit(b, PLAIN);
		assertTrue(waitUntil(() -> b.turnFlag == 1, 10000));
		synchronized (GameCanvas.instance) {
			hero.hp = hero.nextHp = 1;
			hero.poisonTurns = 1;
		}
		assertTrue(waitUntil(() -> b.gameState == 13, 10000));
		key(SOFT_RIGHT);
		assertEquals(11, b.gameState);
		int losses = GameData.losses;
		key(FIRE);
		assertEquals(losses + 1, GameData.losses);
		assertEquals(0, scene.mapLayer.battleResult);
		assertTrue(talk(BattleTest::onMap).indexOf("好强") >= 0);
	}

	@Test
	public void d_skillAtFullRageWinsThenRewardAndLevelUp() {
		BattleScene b = enterBattle();
		GameData hero = GameData.currentRole;
		board(b, new int[0]);
		hero.rage = 99;
		key(SOFT_LEFT);
		assertEquals(1, b.gameState);
		frames(12); // the tip holds the keys
		hero.rage = 100;
		key(SOFT_LEFT);
		assertEquals(6, b.gameState);
		key(FIRE); // 属性破击
		assertEquals(7, b.gameState);
		long earth = 0; // 13 cells
		for (int c = 0; c < 36; c++) {
			earth |= kindAt(b, c) == 1 ? 1L << c : 0;
		}
		GameCanvas.instance.keyPressed(FIRE); // on cell 0, earth: every earth gem breaks
		take(b);
		GameCanvas.instance.keyReleased(FIRE);
		assertEquals(0, hero.rage);
		assertEquals(4, snap[4]);
		assertEquals(earth, snap[5]);
		// (14 - 9 + 14 / 5 + 13 - 3 + 1) x 13 = 234 > 150: the enemy falls before its first turn
		assertTrue(waitUntil(() -> b.gameState == 12, 20000));

		GameData.stageGrades = null;
		GameData.achievements = new short[0];
		hero.stats[1] = 40; // + 30 (not the first clear) reaches 1 x (3 + 67)
		int money = GameData.money, level = hero.stats[0], hp = hero.stats[2], wins = GameData.wins;
		int bag = GameData.equipListIds.length;
		key(FIRE);
		assertEquals(money + 60, GameData.money);
		assertEquals(level + 1, hero.stats[0]);
		assertEquals(0, hero.stats[1]);
		assertEquals(hp + 51, hero.stats[2]);
		assertEquals(hp + 51, hero.stats[10]);
		assertEquals(bag + 1, GameData.equipListIds.length);
		assertTrue(Util.contains(new int[] { 101, 201, 301, 401 }, GameData.equipListIds[bag]));
		assertEquals(2, GameData.stageGrades[0][0]);
		assertEquals(3, GameData.stageGrades[0][1]); // grade 0: 234 damage, full hp
		assertEquals(wins + 1, GameData.wins);
		assertTrue(scene.showAchievement); // 14: won before the enemy moved
		assertTrue(Util.contains(GameData.achievements, 14));
		tapCell(20); // under the overlay: collected once only
		assertEquals(money + 60, GameData.money);
		key(SOFT_RIGHT);
		assertTrue(talk(BattleTest::onMap).indexOf("打倒它了") >= 0);
	}

	@Test
	public void e_theBossScriptEndsAfterALossAndAfterTheWin() {
		walk(240, 50); // 东门 to the second map
		assertTrue(waitUntil(() -> atEvent(3), 3000));
		key(FIRE);
		talk(() -> onMap() && GameData.currentMapId == 2 && ((Byte) field(scene, "screenState")) == 2);
		walk(240, 330);
		leave(enterBattle(11, 8)); // the loss branch ends with 提示信息
		walk(240, 50);
		assertTrue(waitUntil(() -> atEvent(12), 3000));
		walk(240, 330);
		BattleScene b = enterBattle(11, 8);
		board(b, PLAIN);
		b.enemy.hp = b.enemy.nextHp = 1;
		swap(26, 32);
		assertTrue(waitUntil(() -> b.gameState == 12, 20000));
		key(FIRE);
		if (scene.showAchievement) {
			key(SOFT_RIGHT);
		}
		assertTrue(talk(BattleTest::onMap).indexOf("恢复了平静") >= 0); // the win branch ends with 游戏结局
		walk(240, 50);
		assertTrue(waitUntil(() -> atEvent(12), 3000));
	}

	/** The skill panel's two descriptions share Draw's scroll line: a shorter one drawn after a longer one has scrolled past its end wraps. */
	@Test
	public void f_aShorterSkillTextWrapsAfterALongerOne() throws Exception {
		java.lang.reflect.Field line = Draw.class.getDeclaredField("scrollIndex");
		line.setAccessible(true);
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
		while (line.getByte(null) < 3) {
			Draw.drawScrollingList(g, new String[] { "1", "2", "3", "4", "5" }, 0, 0, 100, 10, 1, 0, null, false);
		}
		for (int i = 0; i < 100; i++) {
			Draw.drawScrollingList(g, new String[] { "a", "b" }, 0, 0, 100, 10, 1, 0, null, false);
		}
		assertTrue(line.getByte(null) < 2);
	}

	// ---- the map ----

	/** Holds the arrow keys until the hero reaches (x, y). */
	static void walk(int x, int y) {
		walk(x > GameData.rolePosX ? RIGHT : LEFT, x, () -> GameData.rolePosX);
		walk(y > GameData.rolePosY ? DOWN : UP, y, () -> GameData.rolePosY);
	}

	static void walk(int code, int to, java.util.function.IntSupplier at) {
		int side = Integer.signum(to - at.getAsInt());
		GameCanvas.instance.keyPressed(code);
		assertTrue(waitUntil(() -> Integer.signum(to - at.getAsInt()) != side, 10000));
		GameCanvas.instance.keyReleased(code);
		frames(2);
	}

	static boolean atEvent(int id) {
		GameEvent e = scene.mapLayer.nearEvent;
		return scene.mode == 1 && scene.mapLayer.eventInReach && e != null && e.id == id;
	}

	static boolean onMap() {
		return scene.mode == 1 && !scene.mapLayer.scriptRunning;
	}

	/** Answers the dialogs with OK until the condition holds; returns what they said. */
	static String talk(Condition done) {
		StringBuffer said = new StringBuffer();
		for (int i = 0; i < 300 && !done.holds(); i++) {
			if (scene.mode == 2 && scene.chatDialog != null) {
				for (int j = 0; j < scene.chatDialog.lines.length; j++) {
					said.append(scene.chatDialog.lines[j]);
				}
				key(FIRE);
			} else {
				frames(1);
			}
		}
		assertTrue(done.holds());
		return said.toString();
	}

	static BattleScene enterBattle() {
		return enterBattle(2, 4);
	}

	/** OK on the event (the hero stands in it): its dialog, the enemy card, OK starts the battle. */
	static BattleScene enterBattle(int event, int enemy) {
		assertTrue(waitUntil(() -> atEvent(event), 3000));
		key(FIRE);
		talk(() -> scene.mode == 5);
		assertEquals(enemy, scene.battle.enemy.roleId);
		key(SOFT_LEFT);
		assertEquals(3, scene.mode);
		cursor = 0;
		assertTrue(playerTurn(scene.battle));
		return scene.battle;
	}

	/** Gives up on the player's turn; the loss branch runs. */
	static void leave(BattleScene b) {
		assertTrue(playerTurn(b));
		key(SOFT_RIGHT);
		key(SOFT_LEFT);
		if (scene.showAchievement) {
			key(SOFT_RIGHT);
		}
		talk(BattleTest::onMap);
	}

	// ---- the board ----

	/** Waits for the player's turn; false when the battle ended instead. */
	static boolean playerTurn(BattleScene b) {
		assertTrue(waitUntil(() -> b.gameState == 1 && b.turnFlag == 0 || b.gameState >= 11 && b.gameState <= 13, 60000));
		return b.gameState == 1;
	}

	static int cellOf(Tile t) {
		return (t.y - 76) / 28 * 6 + (t.x - 50) / 28;
	}

	static int kindAt(BattleScene b, int cell) {
		for (int i = 0; i < b.gTile.length; i++) {
			if (cellOf(b.gTile[i]) == cell) {
				return b.gTile[i].kind;
			}
		}
		return -1;
	}

	/** Lays the board out: FILLER, then the given {cell, kind} pairs. */
	static void board(BattleScene b, int[] planted) {
		synchronized (GameCanvas.instance) {
			for (int i = 0; i < b.gTile.length; i++) {
				int cell = cellOf(b.gTile[i]);
				b.gTile[i].kind = (short) (FILLER.charAt(cell) - '0');
				for (int p = 0; p < planted.length; p += 2) {
					b.gTile[i].kind = planted[p] == cell ? (short) planted[p + 1] : b.gTile[i].kind;
				}
			}
		}
	}

	static void tapCell(int cell) {
		tap(50 + cell % 6 * 28, 76 + cell / 6 * 28);
	}

	static void swap(int a, int m) {
		tapCell(a);
		tapCell(m);
		cursor = m;
	}

	static void moveCursor(int to) {
		for (; cursor / 6 != to / 6; cursor += cursor < to ? 6 : -6) {
			key(cursor < to ? DOWN : UP);
		}
		for (; cursor != to; cursor += cursor < to ? 1 : -1) {
			key(cursor < to ? RIGHT : LEFT);
		}
	}

	/** Fills snap under the canvas lock; returns the state. */
	static long take(BattleScene b) {
		synchronized (GameCanvas.instance) {
			GameData hero = GameData.currentRole;
			long hidden = 0;
			for (int i = 0; i < b.gTile.length; i++) {
				hidden |= b.gTile[i].visible ? 0 : 1L << cellOf(b.gTile[i]);
			}
			snap = new long[] { hero.hp, b.enemy.hp, hero.rage, b.enemy.rage, b.gameState, hidden, b.turnFlag };
			return b.gameState;
		}
	}

	/** Waits for the tiles to fall and takes the battle right after the first damage; the enemy then has its hp back, so the random cascades that may follow do not end the battle. */
	static void afterFall(BattleScene b) {
		assertTrue(waitUntil(() -> b.gameState == 5, 10000));
		assertTrue(waitUntil(() -> take(b) != 5, 10000));
		b.enemy.hp = b.enemy.nextHp = b.enemy.stats[10];
	}

	/** On the player's turn: enemy hp full, hero hp as given, no rage, buffs or ailments on either side. */
	static void prepare(BattleScene b, int heroHp) {
		assertTrue(playerTurn(b));
		GameData[] both = { GameData.currentRole, b.enemy };
		for (int i = 0; i < 2; i++) {
			both[i].clearBuffs();
			both[i].rage = both[i].poisonTurns = both[i].weakTurns = 0;
		}
		GameData.currentRole.hp = GameData.currentRole.nextHp = heroHp;
		b.enemy.hp = b.enemy.nextHp = b.enemy.stats[10];
	}

	/** One player move on a laid-out board: swaps 26 and 32 by touch, then takes the battle after the first damage. */
	static void hit(BattleScene b, int[] planted) {
		board(b, planted);
		swap(26, 32);
		afterFall(b);
	}
}
