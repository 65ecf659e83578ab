import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. startApp reads the two config files, loads the game tables once, creates the canvas,
 * the one music player and the purchase host, and puts the intro / music question (MusicScreen) on
 * screen. showCover and newGame switch the canvas to the cover menu and to a new game. All music
 * goes through playMusic and stopMusic.
 */
public final class Main extends MIDlet {
	public static Main self;

	/** The one player all music goes through. */
	public static SoundPlayer music;

	/** The track last asked for, so a volume change can restart it after volume 0 dropped it. */
	public static String track;

	/** The track the player holds now, or null when nothing is loaded. */
	private String playing;

	private boolean destroyed;

	public Main() {
		Main.self = this;
	}

	/**
	 * Runs again after a pause; the set-up runs only the first time.
	 */
	protected void startApp() throws MIDletStateChangeException {
		Main.self = this;
		if (GameCanvas.instance != null) {
			// back from pauseApp: the canvas, still current, shows the resume prompt and runs again
			GameCanvas.instance.showNotify();
			return;
		}
		GameConfig.loadConfig();
		ConfigLoader.load();
		GameData.loadGameData();
		// the stored settings (volume, unlocks, achievements) are in memory before anything saves them
		Prefs.loadSettings(Prefs.foreverStoreName);
		GameCanvas canvas = new GameCanvas(Display.getDisplay(this));
		canvas.start();
		Main.music = new SoundPlayer();
		canvas.dialogScreen = new DialogScreen(this);
		synchronized (canvas) {
			canvas.musicScreen = new MusicScreen();
			// intro frames first, else the music question, else straight to the cover
			if (GameConfig.defaultFrameNames != null) {
				canvas.musicScreen.state = 2;
			} else if (GameConfig.allowMusic) {
				canvas.musicScreen.state = 1;
			} else {
				showCover();
				return;
			}
			GameCanvas.screenState = 2;
		}
	}

	/**
	 * A paused MIDlet is treated like a hidden canvas: the loop pauses, the music stops and the
	 * resume prompt waits (not during a purchase, state 10).
	 */
	protected void pauseApp() {
		if (GameCanvas.instance != null) {
			GameCanvas.instance.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// the emulator calls destroyApp again from notifyDestroyed; the second call has nothing to do
		if (this.destroyed) {
			return;
		}
		this.destroyed = true;
		stopMusic();
		if (GameCanvas.instance != null) {
			GameCanvas.instance.stop();
		}
		notifyDestroyed();
	}

	/**
	 * Plays path at volume, looping loop times (-1 forever). Nothing plays while music is off or the
	 * volume is 0; a call for the track already playing only sets its volume.
	 */
	public void playMusic(String path, int loop, int volume) {
		if (path == null) {
			return;
		}
		Main.track = path;
		if (!GameConfig.playMusic || volume <= 0) {
			stopMusic();
			return;
		}
		if (!path.equals(this.playing)) {
			Main.music.load(path);
			Main.music.setLoop(loop);
			this.playing = path;
		}
		Main.music.setVolume(volume);
		Main.music.start();
	}

	public void stopMusic() {
		if (Main.music != null) {
			Main.music.stop();
			Main.music.release();
		}
		this.playing = null;
	}

	/**
	 * The cover menu. Runs inside the canvas lock (callers are in key or paint handling).
	 */
	public void showCover() {
		GameCanvas canvas = GameCanvas.instance;
		canvas.menuCanvas = new MenuCanvas();
		canvas.musicScreen = null;
		canvas.scene = null;
		GameCanvas.screenState = 3;
	}

	/**
	 * A new game on the slot just filled: like loading a save, but from the start map.
	 */
	public void newGame() {
		GameCanvas canvas = GameCanvas.instance;
		canvas.scene = new GameScene();
		GameCanvas.screenState = 4;
		canvas.menuCanvas = null;
		canvas.scene.startNewGame();
	}
}
