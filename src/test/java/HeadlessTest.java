import org.junit.BeforeClass;

/**
 * Base of the tests: starts the MIDlet Main in MicroEmulator's headless device, the way the README's
 * start command does (system class loader, the descriptor Main.jad, saves in memory), and drives
 * it through the canvas' own key and pointer handlers. Each test class runs in a JVM of its own
 * (surefire reuseForks=false).
 */
public abstract class HeadlessTest {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startGame() {
		if (Main.self == null) {
			Thread emulator = new Thread() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main", "--propertiesjad", "Main.jad" });
				}
			};
			emulator.setDaemon(true);
			emulator.start();
		}
		if (!waitUntil(new Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && GameCanvas.screenState != 0;
			}
		}, 20000)) {
			throw new IllegalStateException("the MIDlet did not start");
		}
	}

	/** Waits for the music question after the intro frames, answers yes and waits out the cover's loading bar. */
	public static void toCover() {
		final MusicScreen intro = GameCanvas.instance.musicScreen;
		if (!waitUntil(new Condition() {
			public boolean holds() {
				return intro.state == 1;
			}
		}, 15000)) {
			throw new IllegalStateException("no music question");
		}
		key(SOFT_LEFT);
		coverMenu();
	}

	/** From the start to the role choice of the empty first slot, on the locked third role. */
	public static void toLockedRole() {
		toCover();
		key(SOFT_LEFT); // 开始游戏
		key(SOFT_LEFT); // the empty first slot
		key(LEFT); // role 1 -> role 3 (locked)
	}

	/** Waits until the cover (MenuCanvas) has run its loading bar and shows its menu. */
	public static void coverMenu() {
		if (!waitUntil(new Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 3 && ((Number) field(GameCanvas.instance.menuCanvas, "screen")).intValue() == 1;
			}
		}, 15000)) {
			throw new IllegalStateException("the cover's menu did not show");
		}
	}

	/** A field of o, read by reflection: the screens keep their state in private fields. */
	public static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * From the start to the start map: the cover's new game, empty slot 1, the first role, the slot's
	 * load, then the story pages. Returns the map screen.
	 */
	public static GameScene newGameToMap() {
		toCover();
		for (int i = 0; i < 5; i++) {
			key(SOFT_LEFT);
		}
		GameScene scene = GameCanvas.instance.scene;
		for (int i = 0; i < 20 && scene.mode != 1; i++) {
			frames(30);
			key(FIRE);
		}
		if (scene.mode != 1) {
			throw new IllegalStateException("the start map did not show");
		}
		return scene;
	}

	/** Holds while the purchase screen (PurchaseScreen) is in state s. */
	public static Condition state(final int s) {
		return new Condition() {
			public boolean holds() {
				return PurchaseScreen.getState() == s;
			}
		};
	}

	/** Waits until the condition holds, at most ms milliseconds. */
	public static boolean waitUntil(Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (condition.holds()) {
				return true;
			}
			sleep(20);
		}
		return condition.holds();
	}

	/** Lets the game loop paint n more frames. */
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			final int start = GameCanvas.instance.frameCounter;
			waitUntil(new Condition() {
				public boolean holds() {
					return GameCanvas.instance.frameCounter != start;
				}
			}, 2000);
		}
	}

	/** Presses and releases a device key, then lets two frames paint. */
	public static void key(int keyCode) {
		GameCanvas.instance.keyPressed(keyCode);
		GameCanvas.instance.keyReleased(keyCode);
		frames(2);
	}

	/** Taps the screen at (x, y), then lets two frames paint. */
	public static void tap(int x, int y) {
		GameCanvas.instance.pointerPressed(x, y);
		GameCanvas.instance.pointerReleased(x, y);
		frames(2);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
