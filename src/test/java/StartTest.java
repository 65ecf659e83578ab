import static org.junit.Assert.*;

import org.junit.Test;

/** The start, from the intro frames through the music question to the cover menu. */
public class StartTest extends HeadlessTest {
	@Test
	public void introThenMusicQuestionThenCover() {
		assertEquals(2, GameCanvas.screenState);
		final MusicScreen intro = GameCanvas.instance.musicScreen;
		assertEquals(2, intro.state);
		// the logo frames run out by themselves and the music question follows
		assertTrue(waitUntil(new Condition() {
			public boolean holds() {
				return intro.state == 1;
			}
		}, 15000));
		key(SOFT_LEFT);
		assertEquals(GameConfig.defaultVolume, GameData.musicVolume);
		assertEquals(3, GameCanvas.screenState);
		assertNull(GameCanvas.instance.musicScreen);
		assertTrue(GameCanvas.instance.menuCanvas instanceof MenuCanvas);
	}
}
