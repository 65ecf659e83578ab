import static org.junit.Assert.*;


import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Jobs 2, 12, 13 and 14 on the cover: the resume prompt after the canvas is hidden, the volume
 * setting and the music it drives, the debug toggle, and the link item. The cases run in name
 * order, since the link item ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoverTest extends HeadlessTest {
	private static final int STAR = 42;

	static Number screen() {
		return (Number) field(GameCanvas.instance.menuCanvas, "screen");
	}

	/** The player SoundPlayer holds, or null when nothing is loaded (there is no sound device here). */
	static Player player() {
		return (Player) field(Main.music, "player");
	}

	static void assertMusicPlays() {
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return player() != null && player().getState() == Player.STARTED;
			}
		}, 3000));
		assertEquals(Main.track, field(Main.self, "playing"));
		// the emulator's VolumeControl keeps no level, so the level SoundPlayer set is checked
		assertEquals(GameData.musicVolume, ((Number) field(Main.music, "volume")).intValue());
	}

	static void assertSilent() {
		assertNull(player());
		assertNull(field(Main.self, "playing"));
	}

	/** Moves the cover's menu to the item with this text and opens it. */
	static void open(String item) {
		String[] items = (String[]) field(GameCanvas.instance.menuCanvas, "menuItems");
		for (int i = 0; i < items.length && !item.equals(items[((Number) field(GameCanvas.instance.menuCanvas, "menuIndex")).intValue()]); i++) {
			key(RIGHT);
		}
		key(FIRE);
	}

	static void hideAndShow() {
		GameCanvas.instance.hideNotify();
		assertEquals(7, GameCanvas.screenState);
		GameCanvas.instance.showNotify();
	}

	@Test
	public void t1_hiddenMusicQuestionResumesAndNoLeadsToASilentCover() {
		assertEquals(2, GameCanvas.screenState);
		final MusicScreen question = GameCanvas.instance.musicScreen;
		hideAndShow();
		key(LEFT);
		assertEquals(7, GameCanvas.screenState);
		key(FIRE);
		assertEquals(2, GameCanvas.screenState);
		assertSame(question, GameCanvas.instance.musicScreen);
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return question.state == 1;
			}
		}, 15000));
		key(SOFT_RIGHT);
		assertEquals(0, GameData.musicVolume);
		coverMenu();
		assertNotNull(Main.track);
		assertSilent();
		// at volume 0 the resume plays nothing either
		hideAndShow();
		key(FIRE);
		assertEquals(3, GameCanvas.screenState);
		assertSilent();
	}

	@Test
	public void t2_volumeStepsByTenWithin0To100TheMusicFollowsAndTheStoreKeepsIt() {
		coverMenu();
		open("游戏设置");
		assertEquals(3, screen().intValue());
		key(LEFT);
		assertEquals(0, GameData.musicVolume);
		assertSilent();
		// raising the volume from 0 starts the cover's track
		key(RIGHT);
		assertEquals(10, GameData.musicVolume);
		assertMusicPlays();
		for (int i = 0; i < 10; i++) {
			key(RIGHT);
		}
		assertEquals(100, GameData.musicVolume);
		assertMusicPlays();
		for (int i = 0; i < 10; i++) {
			key(LEFT);
		}
		assertEquals(0, GameData.musicVolume);
		assertSilent();
		key(RIGHT);
		key(RIGHT);
		assertEquals(20, GameData.musicVolume);
		assertMusicPlays();
		// leaving the settings keeps the volume in the settings store
		key(SOFT_RIGHT);
		assertEquals(1, screen().intValue());
		GameData.musicVolume = 55;
		assertTrue(Prefs.loadSettings(Prefs.foreverStoreName));
		assertEquals(20, GameData.musicVolume);
	}

	@Test
	public void t3_hiddenCoverStopsItsMusicAndOkOrATapResumesBoth() {
		coverMenu();
		MenuCanvas cover = GameCanvas.instance.menuCanvas;
		assertMusicPlays();
		hideAndShow();
		assertSilent();
		key(FIRE);
		assertEquals(3, GameCanvas.screenState);
		assertSame(cover, GameCanvas.instance.menuCanvas);
		assertMusicPlays();
		hideAndShow();
		tap(120, 160);
		assertEquals(3, GameCanvas.screenState);
		assertMusicPlays();
	}

	@Test
	public void t3a_pausedMidletResumesToARunningCover() throws Exception {
		coverMenu();
		Main.self.pauseApp();
		Main.self.startApp();
		sleep(500);
		assertEquals(7, GameCanvas.screenState);
		key(FIRE);
		assertEquals(3, GameCanvas.screenState);
		final int frame = GameCanvas.instance.frameCounter;
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return GameCanvas.instance.frameCounter != frame;
			}
		}, 3000));
		assertMusicPlays();
		open("游戏设置");
		assertEquals(3, screen().intValue());
		key(SOFT_RIGHT);
		assertEquals(1, screen().intValue());
	}

	@Test
	public void t4_starTogglesTheDebugOverlayOnlyWhereAllowed() {
		coverMenu();
		assertTrue(GameConfig.allowDebug);
		assertFalse(GameConfig.debug);
		key(STAR);
		assertTrue(GameConfig.debug);
		key(STAR);
		assertFalse(GameConfig.debug);
		GameConfig.allowDebug = false;
		try {
			key(STAR);
			assertFalse(GameConfig.debug);
		} finally {
			GameConfig.allowDebug = true;
		}
	}

	@Test
	public void t5_linkItemAsksThenRequestsTheLinkAndEnds() {
		coverMenu();
		final StringBuffer requests = new StringBuffer();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				synchronized (requests) {
					requests.append(text).append('\n');
				}
			}
		});
		open(GameConfig.linkItem);
		assertEquals(11, screen().intValue());
		// no: back to the menu, nothing requested
		key(SOFT_RIGHT);
		assertEquals(1, screen().intValue());
		open(GameConfig.linkItem);
		assertEquals(11, screen().intValue());
		sleep(300);
		assertEquals(-1, requests.indexOf(GameConfig.linkUrl));
		key(SOFT_LEFT);
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				synchronized (requests) {
					return requests.indexOf(GameConfig.linkUrl) >= 0;
				}
			}
		}, 3000));
		assertEquals("http://127.0.0.1/", GameConfig.linkUrl);
		assertNotSame(Main.self, MIDletBridge.getCurrentMIDlet());
		assertSilent();
	}
}
