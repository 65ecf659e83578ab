import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7: a new game walks to the start map's battle event (script command 战斗), wins and loses it,
 * and each result runs its script branch; then the rules the battle rests on. The rule tests fight
 * the same event again, on boards they lay out (hero 凌风 against enemy 4, 山贼).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends HeadlessTest {
	static GameScene scene;
	static int cursor;
	static long[] snap;

	/** Music question -> cover -> new game in slot 1 with the first role -> story -> the start map. */
	@BeforeClass
	public static void toTheMap() {
		final MusicScreen intro = GameCanvas.instance.menuScreen;
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return intro.state == 1;
			}
		}, 15000));
		key(SOFT_LEFT);
		frames(60);
		for (int i = 0; i < 5; i++) {
			key(SOFT_LEFT);
		}
		scene = GameCanvas.instance.battleScreen;
		for (int i = 0; i < 20 && scene.mode != 1; i++) {
			frames(30);
			key(FIRE);
		}
		assertEquals(1, scene.mode);
		assertEquals(1, GameData2.currentRoleId);
	}

	@Test
	public void a_newGameWinsAndLosesTheBattleEvent() {
		GameData hero = GameData2.currentRole;
		walk(240, 330); // 村长 (event 1) opens the way
		assertTrue(waitUntil(eventHere(1), 3000));
		key(FIRE);
		talk(mapAgain());
		assertTrue(GameData2.hasTriggeredEvent(1));
		walk(240, 190);
		int money = GameData2.money, exp = hero.stats[1], wins = GameData2.tempValue, phase = GameData2.tempShort;
		int bag = GameData2.roleIds == null ? 0 : GameData2.roleIds.length;
		BattleScene b = enterBattle();
		for (int move = 0; playerTurn(b); move++) {
			short[] hint = ((short[][]) field(b, "hints"))[0];
			int target = cellOf(b.gTile[hint[0]]), middle = cellOf(b.gTile[hint[1]]);
			if (move % 2 == 0) {
				swap(target, middle);
			} else {
				keySwap(target, middle);
			}
			assertTrue(b.gameState >= 3);
		}
		assertEquals(12, b.gameState);
		key(FIRE);
		assertEquals(2, scene.mapLayer.battleResult);
		assertEquals(money + 60, GameData2.money);
		assertEquals(exp + 60, hero.stats[1]); // 2 x 30 on the first clear
		assertEquals(bag + 1, GameData2.roleIds.length);
		assertEquals(wins + 1, GameData2.tempValue);
		assertEquals(2, GameData2.tempTable[0][0]);
		assertTrue(GameData2.tempTable[0][1] >= 1);
		if (scene.showAchievement) {
			key(SOFT_RIGHT);
		}
		assertTrue(talk(mapAgain()).indexOf("打倒它了") >= 0);
		assertEquals(phase + 1, GameData2.tempShort);
		assertTrue(GameData2.hasTriggeredEvent(202));

		int losses = GameData2.tempFlag;
		b = enterBattle();
		key(SOFT_RIGHT); // give up -> the box
		assertEquals(13, b.gameState);
		key(SOFT_LEFT);
		assertEquals(0, scene.mapLayer.battleResult);
		assertEquals(losses + 1, GameData2.tempFlag);
		assertTrue(scene.showAchievement); // 15: lost before the enemy moved
		assertTrue(Util.contains(GameData2.emptyShorts, 15));
		tapCell(20); // under the overlay: no second loss
		assertEquals(losses + 1, GameData2.tempFlag);
		key(SOFT_RIGHT);
		String said = talk(mapAgain());
		assertTrue(said.indexOf("好强") >= 0);
		assertTrue(said.indexOf("打倒它了") < 0);
		assertEquals(phase + 1, GameData2.tempShort);
	}

	/** Filler kinds 1, 2, 4 with no run anywhere; PLAIN puts fire (3) in place for a run at cells 30-32 by swapping 26 and 32. */
	static final int[] PLAIN = { 30, 3, 31, 3, 26, 3 };

	@Test
	public void b_matchFindingAndCascade() {
		BattleScene b = enterBattle();
		GameData hero = GameData2.currentRole;
		int enemyHp = b.enemy.hp;
		board(b, new int[0]);
		swap(0, 1); // no run: the tiles go back and the turn stays
		assertTrue(waitUntil(state(b, 1), 5000));
		assertEquals(1, kindAt(b, 0));
		assertEquals(4, kindAt(b, 1));
		assertEquals(0, b.turnFlag);
		assertEquals(enemyHp, b.enemy.hp);

		// fire run at 30-32; the fall brings heal (5) from cell 20 down beside 27 and 28: a cascade
		hero.rage = 0;
		board(b, new int[] { 30, 3, 31, 3, 26, 3, 20, 5, 27, 5, 28, 5 });
		swap(26, 32);
		assertTrue(waitUntil(taken(b, 4), 5000));
		assertEquals(7L << 30, snap[5]);
		afterFall(b);
		assertEquals(4, snap[4]);
		assertEquals(7L << 26, snap[5] & (7L << 26));
		assertEquals(4, snap[2]); // rage +4 for the cascade
		leave(b);
	}

	@Test
	public void c_damageAndBuffs() {
		final BattleScene b = enterBattle();
		GameData hero = GameData2.currentRole, enemy = b.enemy;
		Thread w = new Thread() { public void run() { String last = "";
			while (scene.battle == b) { String now;
				synchronized (GameCanvas.instance) { now = "DBGW t" + b.turnFlag + " s" + b.gameState + " hp " + GameData2.currentRole.hp + "/" + b.enemy.hp + " combo " + field(b, "combo") + " cleared " + java.util.Arrays.toString((short[]) field(b, "clearedKinds")) + " rage " + GameData2.currentRole.rage + "/" + b.enemy.rage; }
				if (!now.equals(last)) System.out.println(now); last = now; HeadlessTest.sleep(2); } } };
		w.setDaemon(true); w.start();
		// fire 16 against 8: (16 - 8 + 16 / 5 + 1) x 3 = 36; a wild gem counts as fire
		int[] before = round(b, new int[] { 30, 3, 31, 8, 26, 3 });
		assertEquals(before[1] - 36, snap[1]);
		assertEquals(36 * 100 / 150 + 36 / 10 + 1, snap[3]); // the side hit gains rage
		// weak halves the defence (48), boost doubles (96), shield halves (48)
		playerTurn(b);
		hero.boostTurns = 1;
		enemy.weakTurns = 1;
		enemy.shieldTurns = 1;
		before = round(b, PLAIN);
		assertEquals(before[1] - 48, snap[1]);
		// reflect sends it back; poison costs the enemy 3 x 8 at the start of its turn
		playerTurn(b);
		enemy.reflectTurns = 1;
		enemy.poisonTurns = 1;
		before = round(b, PLAIN);
		assertEquals(before[0] - 36, snap[0]);
		assertEquals(before[1], snap[1]);
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				take(b);
				return b.turnFlag == 1 && b.gameState != 0;
			}
		}, 10000));
		assertEquals(before[1] - 24, snap[1]);
		// heal gems: 3 x 10; a hit of nothing still gives 1 rage
		playerTurn(b);
		hero.hp = hero.nextHp = 100;
		before = round(b, new int[] { 30, 5, 31, 5, 26, 5 });
		assertEquals(130, snap[0]);
		assertEquals(before[1], snap[1]);
		assertEquals(1, snap[3]);
		// an enemy at full rage casts a skill on its turn
		playerTurn(b);
		enemy.rage = 100;
		round(b, PLAIN);
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return b.turnFlag == 1 && b.gameState == 6;
			}
		}, 10000));
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return b.enemy.rage == 0;
			}
		}, 5000));
		leave(b);
	}

	@Test
	public void d_skillAtFullRageWinsThenRewardAndLevelUp() {
		final BattleScene b = enterBattle();
		GameData hero = GameData2.currentRole;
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
		long earth = 0;
		for (int c = 0; c < 36; c++) {
			earth |= kindAt(b, c) == 1 ? 1L << c : 0;
		}
		GameCanvas.instance.keyPressed(FIRE); // on cell 0, earth: all 12 earth gems break
		take(b);
		GameCanvas.instance.keyReleased(FIRE);
		assertEquals(0, hero.rage);
		assertEquals(4, snap[4]);
		assertEquals(earth, snap[5]);
		assertEquals(12, Long.bitCount(earth));
		// (14 - 9 + 14 / 5 + 12 - 3 + 1) x 12 = 204 > 150: the enemy falls before its first turn
		assertTrue(waitUntil(state(b, 12), 20000));

		GameData2.tempTable = null;
		hero.stats[1] = 40; // + 30 (not the first clear) reaches 1 x (3 + 67)
		int money = GameData2.money, level = hero.stats[0], hp = hero.stats[2], wins = GameData2.tempValue;
		int bag = GameData2.roleIds.length;
		key(FIRE);
		assertEquals(money + 60, GameData2.money);
		assertEquals(level + 1, hero.stats[0]);
		assertEquals(0, hero.stats[1]);
		assertEquals(hp + 51, hero.stats[2]);
		assertEquals(hp + 51, hero.stats[10]);
		assertEquals(bag + 1, GameData2.roleIds.length);
		assertTrue(Util.contains(new int[] { 101, 201, 301, 401 }, GameData2.roleIds[bag]));
		assertEquals(2, GameData2.tempTable[0][0]);
		assertEquals(3, GameData2.tempTable[0][1]); // grade 0: 204 damage, full hp
		assertEquals(wins + 1, GameData2.tempValue);
		assertTrue(scene.showAchievement); // 14: won before the enemy moved
		assertTrue(Util.contains(GameData2.emptyShorts, 14));
		tapCell(20); // under the overlay: collected once only
		assertEquals(money + 60, GameData2.money);
		key(SOFT_RIGHT);
		assertTrue(talk(mapAgain()).indexOf("打倒它了") >= 0);
	}

	// ---- driving the map ----

	static void walk(int x, int y) {
		walk(x > GameData2.rolePosX ? RIGHT : LEFT, true, x);
		walk(y > GameData2.rolePosY ? DOWN : UP, false, y);
	}

	static void walk(int code, final boolean horizontal, final int to) {
		final boolean up = code == RIGHT || code == DOWN;
		GameCanvas.instance.keyPressed(code);
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				int at = horizontal ? GameData2.rolePosX : GameData2.rolePosY;
				return up ? at >= to : at <= to;
			}
		}, 10000));
		GameCanvas.instance.keyReleased(code);
		frames(2);
	}

	static Condition eventHere(final int id) {
		return new Condition() {
			public boolean holds() {
				GameEvent e = scene.mapLayer.lastEvent;
				return scene.mode == 1 && scene.mapLayer.autoAdvance && e != null && e.id == id;
			}
		};
	}

	static Condition mapAgain() {
		return new Condition() {
			public boolean holds() {
				return scene.mode == 1 && !scene.mapLayer.scriptRunning;
			}
		};
	}

	/** Answers the dialogs with OK until the condition holds; returns what they said. */
	static String talk(Condition done) {
		StringBuffer said = new StringBuffer();
		for (int i = 0; i < 300 && !done.holds(); i++) {
			if (scene.mode == 2 && scene.messageBox != null) {
				for (int j = 0; j < scene.messageBox.lines.length; j++) {
					said.append(scene.messageBox.lines[j]);
				}
				key(FIRE);
			} else {
				frames(1);
			}
		}
		assertTrue(done.holds());
		return said.toString();
	}

	/** OK on event 2 (the hero stands in it): its dialog, then the enemy card, then OK starts the battle. */
	static BattleScene enterBattle() {
		assertTrue(waitUntil(eventHere(2), 3000));
		key(FIRE);
		talk(new Condition() {
			public boolean holds() {
				return scene.mode == 5;
			}
		});
		assertEquals(4, scene.battle.enemy.mapId);
		key(SOFT_LEFT);
		assertEquals(3, scene.mode);
		cursor = 0;
		assertTrue(playerTurn(scene.battle));
		return scene.battle;
	}

	/** Gives up on the player's turn; the loss branch runs. */
	static void leave(BattleScene b) {
		playerTurn(b);
		key(SOFT_RIGHT);
		key(SOFT_LEFT);
		if (scene.showAchievement) {
			key(SOFT_RIGHT);
		}
		talk(mapAgain());
	}

	// ---- driving the board ----

	/** Waits for the player's turn; false when the battle ended instead. */
	static boolean playerTurn(final BattleScene b) {
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return b.gameState == 1 && b.turnFlag == 0 || b.gameState >= 11 && b.gameState <= 13;
			}
		}, 60000));
		return b.gameState == 1;
	}

	static Condition state(final BattleScene b, final int s) {
		return new Condition() {
			public boolean holds() {
				return b.gameState == s;
			}
		};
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

	static long hidden(BattleScene b) {
		long mask = 0;
		for (int i = 0; i < b.gTile.length; i++) {
			mask |= b.gTile[i].visible ? 0 : 1L << cellOf(b.gTile[i]);
		}
		return mask;
	}

	/** Lays the board out: kinds 1, 2, 4 in turn along rows and columns, then the given {cell, kind} pairs. */
	static void board(BattleScene b, int[] planted) {
		synchronized (GameCanvas.instance) {
			for (int i = 0; i < b.gTile.length; i++) {
				int cell = cellOf(b.gTile[i]);
				b.gTile[i].kind = (short) new int[] { 1, 2, 4 }[(cell / 6 + 2 * (cell % 6)) % 3];
				for (int p = 0; p < planted.length; p += 2) {
					if (planted[p] == cell) {
						b.gTile[i].kind = (short) planted[p + 1];
					}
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

	static void keySwap(int a, int m) {
		moveCursor(a);
		key(FIRE);
		moveCursor(m);
		key(FIRE);
	}

	static void moveCursor(int to) {
		for (; cursor / 6 < to / 6; cursor += 6) {
			key(DOWN);
		}
		for (; cursor / 6 > to / 6; cursor -= 6) {
			key(UP);
		}
		for (; cursor < to; cursor++) {
			key(RIGHT);
		}
		for (; cursor > to; cursor--) {
			key(LEFT);
		}
	}

	/** Takes the battle between two frames: hero hp, enemy hp, hero rage, enemy rage, state, hidden cells. */
	static void take(BattleScene b) {
		synchronized (GameCanvas.instance) {
			GameData hero = GameData2.currentRole;
			snap = new long[] { hero.hp, b.enemy.hp, hero.rage, b.enemy.rage, b.gameState, hidden(b) };
		}
	}

	static Condition taken(final BattleScene b, final int s) {
		return new Condition() {
			public boolean holds() {
				take(b);
				return snap[4] == s;
			}
		};
	}

	/** Waits for the tiles to fall and takes the battle right after the first damage. */
	static void afterFall(final BattleScene b) {
		assertTrue(waitUntil(state(b, 5), 10000));
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				take(b);
				return snap[4] != 5;
			}
		}, 10000));
	}

	/** One player move on a laid-out board (swap 26 and 32, by touch), enemy hp full, rage at 0; returns hero and enemy hp before it. */
	static int[] round(BattleScene b, int[] planted) {
		playerTurn(b);
		GameData2.currentRole.rage = 0;
		if (b.enemy.rage < 100) {
			b.enemy.rage = 0;
		}
		b.enemy.hp = b.enemy.nextHp = b.enemy.stats[10];
		board(b, planted);
		int[] before = { GameData2.currentRole.hp, b.enemy.hp };
		System.out.println("DBG before " + java.util.Arrays.toString(before) + " max " + GameData2.currentRole.stats[10]);
		swap(26, 32);
		afterFall(b);
		System.out.println("DBG snap " + java.util.Arrays.toString(snap) + " buffs e " + b.enemy.shieldTurns + b.enemy.hideTurns + b.enemy.reverseTurns + b.enemy.reflectTurns + b.enemy.boostTurns + " h " + GameData2.currentRole.shieldTurns + GameData2.currentRole.hideTurns + GameData2.currentRole.reverseTurns + GameData2.currentRole.reflectTurns + GameData2.currentRole.boostTurns);
		return before;
	}

	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
