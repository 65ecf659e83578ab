/*
 * Full-screen MIDP canvas that runs a fixed-rate loop on its own thread and sends input and
 * painting to whichever screen the static screenState selects. run repaints and services the
 * repaint each frame, then sleeps to fill the frame and measures fps. keyPressed, the pointer
 * handlers and paint each lock the canvas while they forward to musicScreen (2), menuCanvas (3),
 * scene (4) or dialogScreen's panel (10); states 0, 6 and 7 are drawn here. hideNotify moves to
 * state 7, and a key 8 or a tap there resumes the saved screen with its music. Call start to
 * launch the thread and make the canvas current.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set by the constructor, so it holds the most recently built canvas; other code reaches the
	 * canvas through it.
	 */
	public static GameCanvas instance;

	/**
	 * Incremented once per frame by run and reset at 127, so it stays in 0..126.
	 */
	public short frameCounter;

	private boolean running;

	public boolean paused;

	private long frameStartTime;

	private long frameEndTime;

	private long afterSleepTime;

	private long fps;

	/**
	 * Target frame length in ms; with 16, run aims at about 62 frames per second.
	 */
	private short frameDelay;

	/**
	 * Together with gameThread, keeps start from creating a second loop thread; run clears it on
	 * exit.
	 */
	private boolean threadStarted;

	private Thread gameThread = null;

	/**
	 * Values handled here: 0 black screen, 2 music, 3 menu, 4 scene, 6 exit prompt, 7 resume
	 * prompt, 10 dialog.
	 */
	public static byte screenState;

	MusicScreen musicScreen;
	
	MenuCanvas menuCanvas;

	GameScene scene;

	DialogScreen dialogScreen;
	private static Random random;
	/**
	 * Game keys currently down, without duplicates; assigning null drops them all at once.
	 */
	public int[] heldKeys;
	private Display display;

	short screenWidth;

	short screenHeight;

	/**
	 * While messageShowing is true, key and pointer presses are ignored; messageTicks counts the
	 * paint calls left before the overlay closes.
	 */
	private String message;
	private boolean messageShowing;
	private int messageTicks;

	/**
	 * Toggled between 0 and 2 by paint whenever frameCounter is a multiple of 3.
	 */
	byte blinkPhase;

	/**
	 * The Random is static and seeded only when still null, so later canvases reuse it.
	 */
	protected GameCanvas(Display display) {
		this.display = display;
		this.setFullScreenMode(true);
		GameCanvas.instance = this;
		this.frameDelay = 16;

		this.running = false;
		this.paused = false;
		if (GameCanvas.random == null) {
			GameCanvas.random = new Random();
			GameCanvas.random.setSeed(System.currentTimeMillis());
		}
		this.screenWidth = (short) super.getWidth();
		this.screenHeight = (short) super.getHeight();
		// Overrides the reported height: 128 wide forces 160 high, and 176 wide with under 220
		// high gets 208, so a 176x204 screen is treated as 176x208.
		if (screenWidth == 128) {
			this.screenHeight = 160;
		} else if (screenWidth == 176 && screenHeight < 220)
			screenHeight = 208;
	}

	/**
	 * Returns the adjusted size instead of the Canvas value, so layout code sees the overridden
	 * height.
	 */
	public final int getWidth() {
		return this.screenWidth;
	}

	public final int getHeight() {
		return this.screenHeight;
	}

	public final void start() {
		// Set before the thread starts so run does not leave its loop at once; setCurrent runs on
		// every call.
		this.running = true;
		if (this.gameThread == null && !this.threadStarted) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
			this.threadStarted = true;
		}
		this.display.setCurrent(this);
	}

	/**
	 * run sees this at its next loop check, which can be up to 2000 ms away while paused.
	 */
	public final void stop() {
		this.running = false;
	}

	/**
	 * State 10 is exempt, so the dialog screen keeps running when hidden; so are 0 and 6. Other states pause, stop
	 * music and switch to the resume prompt in state 7.
	 */
	protected final void hideNotify() {
		if (GameCanvas.screenState != 10 && GameCanvas.screenState != 0 && GameCanvas.screenState != 6) {
			this.paused = true;
			if (Main.music != null) {
				Main.music.stop();
			}
			Main.self.stopMusic();
			GameCanvas.screenState = 7;
		}
	}

	/**
	 * Leaves screenState alone, so after a hide the resume prompt in state 7 stays until
	 * confirmed.
	 */
	protected final void showNotify() {
		if (GameCanvas.screenState != 10) {
			this.paused = false;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (this.messageShowing)
			return;
		// Mapped game keys are used for both dispatch and heldKeys; keyReleased maps the same way
		// so entries match.
		int key = KeyMapper.toGameKey(keyCode);
		// some handsets report the two soft keys the other way round
		if (key == KeyMapper.leftSoftCode) {
			if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V8") || GameConfig.model.equals("E2")) {
				key = KeyMapper.rightSoftCode;
			}
		} else if (key == KeyMapper.rightSoftCode) {
			if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V8") || GameConfig.model.equals("E2")) {
				key = KeyMapper.leftSoftCode;
			}
		}
		// Paint takes the same lock, so a screen never handles a key while it is being drawn.
		synchronized (this) { 
			switch (GameCanvas.screenState) {
			case 2:  
				if (this.musicScreen != null) {
					this.musicScreen.handleKey(key);
				}
				break;
			case 3: 
				if (this.menuCanvas != null) {
					this.menuCanvas.handleKey(key);
				}
				break;
			case 4:  
				if (this.scene != null) {
					this.scene.keyPressed(key);
				}
				break;
			// In state 6 any key ends the application.
			case 6:
				try {
					Main.self.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
				break;
			case 7:
				// resume after the game was hidden
				if (key == 8) {
					// Resume order: the music screen first, then the menu, then the scene, which
					// restarts battle music if a battle is open, otherwise a world track numbered
					// by Draw.randomBetween(1, 4).
					if (this.musicScreen != null) {
						GameCanvas.screenState = 2;
					} else if (this.menuCanvas != null) {
						Main.self.playMusic("/music/world" + Draw.randomBetween(1, 4) + ".mid", -1, GameData.musicVolume);
						GameCanvas.screenState = 3;
					} else if (this.scene != null) {
						if (scene.battle != null) {
							Main.self.playMusic("/music/battle.mid", -1, GameData.musicVolume);
						} else {
							Main.self.playMusic("/music/world" + Draw.randomBetween(1, 4) + ".mid", -1, GameData.musicVolume);
						}
						GameCanvas.screenState = 4;
					}
					// Drops keys held while hidden so none stays stuck.
					this.heldKeys = null;
				}
				break;
			case 10:
				this.dialogScreen.panel.onKey(key);
				break;
			}
		}		
		// Runs after dispatch and in every state, so the key that resumed from state 7 is added
		// back into the list just cleared.
		if (!Util.contains(this.heldKeys, key)) {
			this.heldKeys = Util.appendInt(this.heldKeys, key);
		}
		// With allowDebug, the star key toggles the memory and FPS overlay drawn at the end of
		// paint.
		if (GameConfig.allowDebug) {
			switch (key) {  
			case KEY_STAR:
				GameConfig.debug = !GameConfig.debug;
				break;
			}
		}
	}

	/**
	 * Not blocked by messageShowing, so keys released during a message still leave heldKeys.
	 */
	protected final void keyReleased(int keyCode) {
		int key = KeyMapper.toGameKey(keyCode);
		if (Util.contains(this.heldKeys, key))
			this.heldKeys = Util.removeInt(this.heldKeys, key);
	}

	/**
	 * Mirrors keyPressed, except that any tap, not only key 8, resumes from state 7.
	 */
	public final void pointerPressed(int x, int y) {
		if (this.messageShowing)
			return;
		synchronized (this) {
			if (GameCanvas.screenState == 4) {
				if (this.scene != null) {
					this.scene.pointerPressed(x, y);
				}
			} else if (GameCanvas.screenState == 3) {
				if (this.menuCanvas != null) {
					this.menuCanvas.handlePointer(x, y);
				}
			} else if (GameCanvas.screenState == 6) {
				try {
					Main.self.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
			} else if (GameCanvas.screenState == 2) {
				if (musicScreen != null) {
					musicScreen.handlePointer(x, y);
				}
			} else if (GameCanvas.screenState == 7) {
				if (musicScreen != null) {
					GameCanvas.screenState = 2;
				} else if (menuCanvas != null) {
					Main.self.playMusic("/music/world" + Draw.randomBetween(1, 4) + ".mid", -1, GameData.musicVolume);
					GameCanvas.screenState = 3;
				} else if (scene != null) {
					if (scene.battle != null) {
						Main.self.playMusic("/music/battle.mid", -1, GameData.musicVolume);
					} else {
						Main.self.playMusic("/music/world" + Draw.randomBetween(1, 4) + ".mid", -1, GameData.musicVolume);
					}
					GameCanvas.screenState = 4;
				}
				this.heldKeys = null;
			} else if (GameCanvas.screenState == 10) {
				dialogScreen.panel.onPointerPressed(x, y);
			}
		}
	}

	/**
	 * Drags only steer the scene's touch walk; other screens ignore them.
	 */
	public final void pointerDragged(int x, int y) {
		synchronized (this) {
			if (GameCanvas.screenState == 4 && this.scene != null) {
				this.scene.touchWalk(x, y);
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		synchronized (this) {
			// a touch walk ends when the finger lifts
			if (GameCanvas.screenState == 4) {
				this.heldKeys = null;
			}
		}
	}

	/**
	 * Example: a frame taking 6 ms sleeps 10 ms more, so fps = 1000 / 16 = 62; a frame over 16 ms
	 * gets no sleep. The fps division runs only when time has passed, so it never divides by zero.
	 */
	public final void run() {
		while (this.running) {
			if (!this.paused) {
				this.frameStartTime = System.currentTimeMillis();

				this.repaint();
				this.serviceRepaints();
				this.frameCounter++;
				if (this.frameCounter >= 127) {
					this.frameCounter = 0;
				}
				this.frameEndTime = System.currentTimeMillis();
				// On the models L6 and L7 the loop sleeps a flat 10 ms instead of filling the
				// frame.
				if (GameConfig.model != null && (GameConfig.model.equals("L6") || GameConfig.model.equals("L7"))) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (this.frameEndTime - this.frameStartTime < this.frameDelay) {
					try {
						Thread.sleep(this.frameDelay - (this.frameEndTime - this.frameStartTime));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				this.afterSleepTime = System.currentTimeMillis();
				if (this.afterSleepTime > this.frameStartTime) {
					this.fps = 1000 / (this.afterSleepTime - this.frameStartTime);
				}
			} else {
				// While paused the thread only polls every 2 seconds, so resuming may take that
				// long to show.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		this.threadStarted = false;
	}

	/**
	 * The message shows for 10 paint calls; a new call replaces the text and restarts the count.
	 */
	public final void showMessage(String message, int t) {
		this.message = message;
		this.messageTicks = 10;
		this.messageShowing = true;
	}

	protected final void paint(Graphics graphics) {
		if (frameCounter % 3 == 0) {
			if (blinkPhase == 0) {
				blinkPhase = 2;
			} else {
				blinkPhase = 0;
			}
		}
		// Each state's screen draws under the lock, then the message overlay and debug text go on
		// top.
		synchronized (this) {  
			graphics.setFont(Util.font);  
			if (GameCanvas.screenState == 0) {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			} else if (GameCanvas.screenState == 2) {
				if (musicScreen != null) {
					musicScreen.paint(graphics);
				}
			} else if (GameCanvas.screenState == 3) {  
				if (menuCanvas != null) {
					menuCanvas.paint(graphics);
				}
			} else if (GameCanvas.screenState == 4) {
				if (scene != null) { 
					scene.paint(graphics);
				}
			} else if (GameCanvas.screenState == 6) {
				// States 6 and 7 centre their text on GameConfig.screenSize rather than on
				// getWidth and getHeight.
				graphics.setColor(0xFF0000);
				graphics.drawString("请在手机上运行", GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, Graphics.BOTTOM | Graphics.HCENTER);
			} else if (GameCanvas.screenState == 7) {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
				graphics.setColor(0xFFFFFF);
				graphics.drawString("确定键继续", GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, Graphics.TOP | Graphics.HCENTER);
			} else if (GameCanvas.screenState == 10) {
				dialogScreen.panel.paint(graphics);
			}
			graphics.translate(0, 0);
			// The box is the text width plus 4 margins wide and fontHeight + 10 high, centred on
			// screen, with 1-pixel lines along its top and bottom edges inset by 1 pixel. Example:
			// 60-pixel text with margin 2 gives a 68-wide box starting 34 left of centre.
			if (this.messageShowing) {
				if (this.messageTicks > 0) {
					// A null or empty message draws nothing but still uses up ticks.
					if (this.message != null && !this.message.equals("")) {
						Draw.drawTranslucentBox(graphics, GameConfig.screenSize[0] / 2 - Util.font.stringWidth(this.message) / 2 - 2 * Util.margin,
								GameConfig.screenSize[1] / 2 - Util.fontHeight / 2 - 5, Util.font.stringWidth(this.message) + 4 * Util.margin, Util.fontHeight + 10, 0x141B25, 0xF0EAB0, 35 + 55, false);
						graphics.setColor(0xF0EAB0);
						graphics.fillRect(GameConfig.screenSize[0] / 2 - 
								Util.font.stringWidth(this.message) / 2 - 2 * Util.margin + 1,
								GameConfig.screenSize[1] / 2 - Util.fontHeight / 2 - 5, Util.font.stringWidth(this.message) + 4 * Util.margin - 2, 1);
						graphics.fillRect(GameConfig.screenSize[0] / 2 - 
								Util.font.stringWidth(this.message) / 2 - 2 * Util.margin + 1,
								GameConfig.screenSize[1] / 2 - Util.fontHeight / 2 - 5
								+ Util.fontHeight + 10 - 1, Util.font.stringWidth(this.message) + 4 * Util.margin - 2, 1);
						graphics.setColor(0xFFFFFF);
						graphics.drawString(this.message, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - Util.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
					}
					// When ticks reach 0 the next paint clears the overlay, so input returns one
					// frame after the last frame drawn.
					this.messageTicks--;
				} else {
					this.message = null;
					this.messageShowing = false;
				}
			}
			// Shows free and total heap in KB and the last fps, bottom-left.
			if (GameConfig.debug) {
				graphics.setColor(0xFF0000);
				graphics.drawString("内存:" + (Runtime.getRuntime().freeMemory()) / 1024 + "/" + Runtime.getRuntime().totalMemory() / 1024, 2, GameCanvas.instance.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("FPS:" + GameCanvas.instance.fps, 2, GameCanvas.instance.getHeight() - Util.fontHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}
}
