/*
 * Drives the game's front end before play starts: a loading screen, the main menu, the save-slot
 * list, role choice, settings, about and help pages, and a link confirmation. A single byte,
 * screen, selects which page paint draws and which branch handleKey runs. Key handlers only change
 * that state and the selection indexes, and the next paint shows the result. handlePointer turns
 * taps in the two bottom corners into soft-key presses for handleKey. Slot data is read and
 * written through Prefs, while GameData holds the chosen slot and role for later game code, and
 * loading a slot hands GameCanvas over to a GameScene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuCanvas {
	// 开始游戏, 游戏设置, 关于我们, 游戏帮助, 退出游戏
	private String[] menuItems;
	/**
	 * Selected main-menu row. It wraps at both ends, so it always stays within 0..menuItems.length
	 * - 1.
	 */
	private byte menuIndex;
	/**
	 * Page state: 0 loading, 1 main menu, 11 link confirmation over the menu, 7 slot list, 10
	 * load/delete choice, 9 delete confirmation, 8 role choice, 3 settings, 4 about, 2 help. Any
	 * other value paints only the black background and ignores keys.
	 */
	private byte screen;
	/**
	 * Per slot, whether its record store was seen by a scan in handleKey and not deleted since. A
	 * slot marked used but with no store here starts a new game instead of loading.
	 */
	private boolean[] recordExists = { false, false, false };
	/**
	 * Loading counter, advanced by 2 on each paint of the loading page. It is a byte, so
	 * loadTarget plus 2 must stay below 128.
	 */
	private byte loadProgress;
	private byte loadTarget;
	/**
	 * Highlighted row of saveOptions in the load/delete dialog, kept within 0..1 with no wrap.
	 */
	private byte saveDialogIndex;
	private String[] saveOptions = { "读取存档", "删除存档" };
	/**
	 * Role shown on the choice page, 0..2 with wrap. Role art file names and currentRoleId use
	 * roleIndex + 1.
	 */
	private byte roleIndex;
	Image coverImage;
	Image saveImage;
	Image roleNameImage;
	Image digitImage;
	Image saveLvImage;
	Image chooseRoleImage;
	Image buttonImage;
	Image fingerImage;
	Image okImage;
	Image ui21Image;
	Image hintImage;
	Image hintChooseImage;
	Image backgroundImage;
	Image loadingImage;
	Image loadingBarImage;
	Image ui45Image;
	Image ui14Image;
	Image roleImage;
	Image unusedImage;
	Image titleImage;
	/**
	 * Portrait per save slot, loaded when the slot list is entered or a slot is written, and drawn
	 * only for used slots.
	 */
	Image[] faceImages = new Image[3];
	private String[] recordNames;
	private String[] roleInfo;
	private String[] aboutLines;
	/**
	 * Help topics: column 0 is the title shown in the topic list, and column 1 is the text that
	 * gets wrapped when the topic is opened.
	 */
	private String[][] helpMenu;
	/**
	 * Selected help topic. It moves by one and does not wrap.
	 */
	private byte helpIndex;
	/**
	 * 0 shows the topic list, 1 shows the text of the chosen topic.
	 */
	private byte helpState;
	private String[] helpLines;
	/**
	 * Whole text lines that fit in the 243-pixel help area with a 1-pixel gap. For example, a
	 * 12-pixel font gives 243 / 13 = 18 lines.
	 */
	private int linesPerPage = 243 / (Util.fontHeight + 1);
	/**
	 * Index of the first help line shown, kept so that helpScroll + linesPerPage never exceeds
	 * helpLines.length.
	 */
	private byte helpScroll;
	/**
	 * Tip text for the loading page, wrapped to the screen width minus 40 to match its 20-pixel
	 * left margin.
	 */
	private String[] introLines;

	/**
	 * Builds the menu, loads the art and text shared by all pages, picks a random loading tip and
	 * starts on the loading page.
	 */
	public MenuCanvas() {

		// The settings item and the extra linkItem are each optional. This gives four
		// possible menu layouts.
		if (GameConfig.allowMusic) {
			if (GameConfig.linkItem != null && !GameConfig.linkItem.equals("")) {
				this.menuItems = new String[] { "开始游戏", "游戏设置", "关于我们", "游戏帮助", GameConfig.linkItem, "退出游戏" };
			} else {
				this.menuItems = new String[] { "开始游戏", "游戏设置", "关于我们", "游戏帮助", "退出游戏" };
			}
		} else if (GameConfig.linkItem != null && !GameConfig.linkItem.equals("")) {
			this.menuItems = new String[] { "开始游戏", "关于我们", "游戏帮助", GameConfig.linkItem, "退出游戏" };
		} else {
			this.menuItems = new String[] { "开始游戏", "关于我们", "游戏帮助", "退出游戏" };
		}

		this.linesPerPage = 243 / (Util.fontHeight + 1);
		this.coverImage = Draw.loadImage("/pic/coverPic.gf");
		this.saveImage = Draw.loadImage("/pic/savePic.gf");
		ImageLoader.load("/pic/choosePic.gf");
		this.roleNameImage = ImageLoader.load("/pic/roleName.gf");
		this.digitImage = ImageLoader.load("/pic/ui04.gf");
		this.saveLvImage = ImageLoader.load("/pic/saveLv.gf");
		this.buttonImage = ImageLoader.load("/pic/ui43.gf");
		this.titleImage = ImageLoader.load("/pic/ui44.gf");
		this.fingerImage = ImageLoader.load("/pic/finger.gf");
		this.okImage = ImageLoader.load("/pic/okno.gf");
		this.backgroundImage = Draw.loadImage("/loading/beijing.gf");
		this.loadingImage = Draw.loadImage("/loading/loading01.gf");
		this.loadingBarImage = ImageLoader.load("/loading/loading02.gf");
		this.roleInfo = Util.readSection(Util.readText("/bin/roledata.bin"), "info:", "infoEnd", "	");
		this.aboutLines = Util.wrap(GameConfig.aboutText, "\r\n", GameCanvas.instance.getWidth() - 20);
		this.helpMenu = Util.readTable(Util.readText("/bin/help.bin"), "menu:", "menuEnd", "null", "	");
		// randomBetween appears to be inclusive at both ends here, because length - 1 is passed as the
		// top value.
		GameData.loadingIndex = (short) Draw.randomBetween(0, GameData.helpTexts.length - 1);
		this.introLines = Util.wrap(GameData.helpTexts[GameData.loadingIndex], GameConfig.screenSize[0] - 40);

		if (!GameConfig.model.equals("N7610")) {
			ImageLoader.clear();
		}

		// Starting at 1 and stepping by 2, loadProgress reaches 111 on the 55th paint. That passes
		// the 110 check in paint and opens the main menu.
		this.loadProgress = 1;
		this.loadTarget = 110;
		this.screen = 0;
	}

	/**
	 * Clears the whole canvas to black, then draws the page selected by screen. The loading page
	 * also advances loadProgress, so paint must be called repeatedly for the menu to appear.
	 */
	public final void paint(Graphics g) {
		g.setColor(0);
		// The clip is reset to the full canvas so the black clear is not limited by a clip left
		// from earlier drawing.
		g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
		g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
		if (this.screen == 0) {
			// Anchor 20 is TOP | LEFT and 36 is BOTTOM | LEFT, so the loading art sits on the
			// bottom edge.
			g.drawImage(this.backgroundImage, 0, 0, 20);
			g.drawImage(this.loadingImage, 0, GameConfig.screenSize[1], 36);
			// The bar width is capped at 100 percent while the counter runs on to 110, so the full
			// bar stays up for a few frames. For example, a 200-pixel bar at progress 51 shows 102
			// pixels.
			int clampedProgress = this.loadProgress > 100 ? 100 : this.loadProgress;
			g.drawRegion(this.loadingBarImage, 0, 0, this.loadingBarImage.getWidth() * clampedProgress / 100,
					this.loadingBarImage.getHeight(), 0, 10, GameConfig.screenSize[1] - 21, 36);
			g.setColor(0);
			for (int i = 0; this.introLines != null && i < this.introLines.length; i++) {
				g.drawString(this.introLines[i], 20, 40 + i * (Util.fontHeight + 1), Graphics.TOP | Graphics.LEFT);
			}
			// Once loadProgress passes loadTarget it is pulled back to the target rather than
			// growing further.
			if (this.loadProgress < this.loadTarget) {
				this.loadProgress += 2;
			} else {
				this.loadProgress = this.loadTarget;
			}
			// On leaving the loading page, the menu selection resets to the first item and a
			// randomly numbered world track is started at the stored volume.
			if (this.loadProgress >= 110) {
				this.menuIndex = 0;
				this.screen = 1;
				Main.self.playMusic(
						"/music/world" + Draw.randomBetween(1, 4) + ".mid",
						-1, GameData.musicVolume);
			}
			return;
		} else if (this.screen == 1 || this.screen == 11) {
			// Pages 1 and 11 share the cover and the selected button, so the link confirmation
			// appears as a band over the menu.
			g.drawImage(this.coverImage, 0, 0, 20);
			// The optional linkItem has no button-art frame, so it is drawn as text.
			if (this.menuItems[this.menuIndex].equals(GameConfig.linkItem)) {
				Util.drawOutlined(g, this.menuItems[this.menuIndex], GameConfig.screenSize[0] / 2,
						GameConfig.screenSize[1] - 33 - Util.fontHeight / 2, 10544629, 1329844,
						Graphics.TOP | Graphics.HCENTER);
			} else if (this.menuItems[this.menuIndex].equals("退出游戏")) {
				// The button art holds five frames stacked vertically. The exit item always uses
				// the last one, frame 4, whatever its index.
				Util.drawImageFrame(g, this.buttonImage, this.buttonImage.getWidth(),
						this.buttonImage.getHeight() / 5, 4, GameConfig.screenSize[0] / 2,
						GameConfig.screenSize[1] - 33, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else {
				// For every other item the frame is menuIndex, one further on past a hidden
				// settings item (frame 1).
				Util.drawImageFrame(g, this.buttonImage, this.buttonImage.getWidth(),
						this.buttonImage.getHeight() / 5, this.menuIndex > 0 && !GameConfig.allowMusic ? this.menuIndex + 1 : this.menuIndex, GameConfig.screenSize[0] / 2,
						GameConfig.screenSize[1] - 33, Graphics.HCENTER | Graphics.VCENTER, 0);
			}
			if (this.screen == 11) {
				// The confirmation band is three font lines high plus 6 pixels of padding and sits
				// on the bottom edge of the canvas. Its two text lines start 3 pixels below the
				// band's top.
				int headerHeight = Util.fontHeight * 3 + 3 * 2;
				int headerY = GameCanvas.instance.getHeight() - headerHeight;
				g.setColor(16777215);
				g.fillRect(0, headerY, GameCanvas.instance.getWidth(), headerHeight);
				g.setColor(0);
				g.drawString("连接QQ游戏中心", GameCanvas.instance.getWidth() / 2, headerY + 3,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("会关闭游戏", GameCanvas.instance.getWidth() / 2, headerY + 3 + Util.fontHeight,
						Graphics.TOP | Graphics.HCENTER);
				// 这些机型的左右软键位置相反
				if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1")
						|| GameConfig.model.equals("E398") || GameConfig.model.equals("V8")
						|| GameConfig.model.equals("E2")) {
					g.drawString("否", 2, GameCanvas.instance.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("是", GameCanvas.instance.getWidth() - 2,
							GameCanvas.instance.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					g.drawString("是", 2, GameCanvas.instance.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("否", GameCanvas.instance.getWidth() - 2,
							GameCanvas.instance.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			return;
		} else if (this.screen == 7 || this.screen == 9 || this.screen == 10) {
			// Pages 7, 9 and 10 all draw the slot list first, and 9 and 10 then draw their dialog
			// over it.
			g.drawImage(this.saveImage, 0, 0, 20);
			// Each of the three slots is a row placed 90 pixels below the previous one.
			for (int i = 0; i < 3; i++) {
				if (Prefs.slotUsed[i] == 1) {
					g.drawImage(this.faceImages[i], 58, 82 + i * 90, Graphics.BOTTOM | Graphics.HCENTER);
					// slotRole is 1-based, while roleTable is 0-based.
					Util.drawOutlined(g, GameData.roleTable[Prefs.slotRole[i] - 1][1],
							58, 97 + i * 90, 12774653, 143743, Graphics.BOTTOM | Graphics.HCENTER);
					// The level label and number sit at the top of the row. The save time goes
					// below as year, month, day, hour and minute in 6 x 7 digit frames.
					g.drawImage(this.saveLvImage, 116, 40 + i * 90, Graphics.TOP | Graphics.LEFT);
					Util.drawNumber(g, Prefs.slotLevel[i], 116 + this.saveLvImage.getWidth() + 10,
							40 + this.saveLvImage.getHeight() + i * 90, this.digitImage,
							6, 7, Graphics.BOTTOM | Graphics.LEFT);
					// A four-digit year drawn from x 116 ends at 116 + 4 * 6 = 140, where frame 10
					// is drawn as the separator.
					Util.drawNumber(g, Prefs.slotYear[i], 116, 67 + i * 90, this.digitImage,
							6, 7, Graphics.TOP | Graphics.LEFT);
					Util.drawImageFrame(g, this.digitImage, 6,
							7, 10, 140, 67 + i * 90,
							Graphics.TOP | Graphics.LEFT, 0);
					// Values under 10 get a leading zero frame, with the number one digit to the
					// right. So month 3 draws as 0 at 146 and 3 at 152, the same width as month 11
					// drawn from 146.
					if (Prefs.slotMonth[i] < 10) {
						Util.drawImageFrame(g, this.digitImage, 6,
								7, 0, 146, 67 + i * 90,
								Graphics.TOP | Graphics.LEFT, 0);
						Util.drawNumber(g, Prefs.slotMonth[i], 152, 67 + i * 90,
								this.digitImage, 6, 7,
								Graphics.TOP | Graphics.LEFT);
					} else {
						Util.drawNumber(g, Prefs.slotMonth[i], 146, 67 + i * 90, this.digitImage,
								6, 7,
								Graphics.TOP | Graphics.LEFT);
					}
					Util.drawImageFrame(g, this.digitImage, 6,
							7, 10, 158, 67 + i * 90,
							Graphics.TOP | Graphics.LEFT, 0);
					if (Prefs.slotDay[i] < 10) {
						Util.drawImageFrame(g, this.digitImage, 6,
								7, 0, 164, 67 + i * 90,
								Graphics.TOP | Graphics.LEFT, 0);
						Util.drawNumber(g, Prefs.slotDay[i], 170, 67 + i * 90,
								this.digitImage, 6, 7,
								Graphics.TOP | Graphics.LEFT);
					} else {
						Util.drawNumber(g, Prefs.slotDay[i], 164, 67 + i * 90, this.digitImage,
								6, 7,
								Graphics.TOP | Graphics.LEFT);
					}
					if (Prefs.slotHour[i] < 10) {
						Util.drawImageFrame(g, this.digitImage, 6,
								7, 0, 182, 67 + i * 90,
								Graphics.TOP | Graphics.LEFT, 0);
						Util.drawNumber(g, Prefs.slotHour[i], 188, 67 + i * 90,
								this.digitImage, 6, 7,
								Graphics.TOP | Graphics.LEFT);
					} else {
						Util.drawNumber(g, Prefs.slotHour[i], 182, 67 + i * 90, this.digitImage,
								6, 7,
								Graphics.TOP | Graphics.LEFT);
					}
					// Frame 13 separates hour and minute, instead of frame 10, which is used
					// between the date parts.
					Util.drawImageFrame(g, this.digitImage, 6,
							7, 13, 194, 67 + i * 90,
							Graphics.TOP | Graphics.LEFT, 0);
					if (Prefs.slotMinute[i] < 10) {
						Util.drawImageFrame(g, this.digitImage, 6,
								7, 0, 200, 67 + i * 90,
								Graphics.TOP | Graphics.LEFT, 0);
						Util.drawNumber(g, Prefs.slotMinute[i], 206, 67 + i * 90,
								this.digitImage, 6, 7,
								Graphics.TOP | Graphics.LEFT);
					} else {
						Util.drawNumber(g, Prefs.slotMinute[i], 200, 67 + i * 90, this.digitImage,
								6, 7,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			if (this.screen == 9) {
				// The hint art is loaded on first use and then kept for later frames.
				if (this.hintImage == null) {
					this.hintImage = ImageLoader.load("/pic/hint.gf");
				}
				if (this.hintChooseImage == null) {
					this.hintChooseImage = ImageLoader.load("/pic/hintchoose.gf");
				}
				g.drawImage(this.hintImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				// hintChooseImage has six vertical frames, and frame 3 is drawn over the hint.
				Util.drawImageFrame(g, this.hintChooseImage, this.hintChooseImage.getWidth(),
						this.hintChooseImage.getHeight() / 6, 3, GameConfig.screenSize[0] / 2 + 10,
						GameConfig.screenSize[1] / 2 - 10, Graphics.HCENTER | Graphics.VCENTER, 0);
			} else if (this.screen == 10) {
				// The box is sized for the four-character options: four character widths plus 5
				// pixels on each side, centred horizontally and raised 10 pixels above the screen
				// centre.
				int dialogX = GameConfig.screenSize[0] / 2
						- Util.charWidth * 2 - 5;
				int dialogY = GameConfig.screenSize[1] / 2
						- Util.fontHeight - 5 - 10;
				int dialogW = Util.charWidth * 4 + 10;
				int dialogH = Util.fontHeight * 2 + 10 + 20;
				Draw.drawFrame(g, dialogX, dialogY, dialogW, dialogH);
				// Rows are fontHeight + 20 apart. The selected row gets a filled bar and outlined
				// text, and the other gets plain text.
				for (int i = 0; i < this.saveOptions.length; i++) {
					if (i != this.saveDialogIndex) {
						g.setColor(15006972);
						g.drawString(this.saveOptions[i], GameConfig.screenSize[0] / 2,
								dialogY + 5 + (Util.fontHeight + 20) * i, Graphics.TOP | Graphics.HCENTER);
					} else {
						g.setColor(15589835);
						g.fillRect(dialogX + 1, dialogY + 4 + (Util.fontHeight + 20) * i, dialogW - 2,
								Util.fontHeight + 2);
						g.setColor(16711680);
						Util.drawOutlined(g, this.saveOptions[i], GameConfig.screenSize[0] / 2,
								dialogY + 5 + (Util.fontHeight + 20) * i, 9371643, 2314627,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
				// The finger points at the selected row from the left edge of the box. Subtracting
				// blinkPhase shifts it as the canvas's blink phase changes.
				g.drawImage(this.fingerImage,
						GameConfig.screenSize[0] / 2 - dialogW / 2 - GameCanvas.instance.blinkPhase,
						dialogY + 5 + Util.fontHeight / 2 + (Util.fontHeight + 20) * this.saveDialogIndex,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// On the bare slot list the finger marks GameData.slotIndex, at 62 pixels down
				// plus 90 per slot.
				g.drawImage(this.fingerImage, 10 - GameCanvas.instance.blinkPhase,
						62 + GameData.slotIndex * 90, Graphics.HCENTER | Graphics.VCENTER);
			}
			Draw.drawSoftKeys(g, this.okImage, 0, 2);
			return;
		} else if (this.screen == 8) {
			// Role-page art is loaded lazily on the first visit. roleImage itself is loaded by
			// handleKey whenever the page is entered or roleIndex changes, because this branch
			// draws it without loading it.
			if (this.ui21Image == null) {
				this.ui21Image = ImageLoader.load("/pic/ui21.gf");
			}
			if (this.chooseRoleImage == null) {
				this.chooseRoleImage = Draw.loadImage("/pic/chooseRole.gf");
			}
			g.drawImage(this.chooseRoleImage, 0, GameConfig.screenSize[1], 36);
			g.drawImage(this.roleImage, 0, 0, 20);
			Util.drawImageFrame(g, this.roleNameImage, 105, 41, this.roleIndex,
					GameConfig.screenSize[0] / 2, 172, Graphics.BOTTOM | Graphics.HCENTER, 0);
			// The same arrow image is drawn on both sides. The right one is mirrored by transform
			// 2 (Sprite.TRANS_MIRROR) and moves opposite to the left one as blinkPhase changes.
			g.drawImage(this.ui21Image, 20 - GameCanvas.instance.blinkPhase, 94, Graphics.HCENTER | Graphics.VCENTER);
			g.drawRegion(this.ui21Image, 0, 0, this.ui21Image.getWidth(), this.ui21Image.getHeight(), 2,
					GameConfig.screenSize[0] - 20 + GameCanvas.instance.blinkPhase, 94,
					Graphics.HCENTER | Graphics.VCENTER);
			for (int i = 0; i < 4; i++) {
				// Columns 6 to 9 of roleTable form the first stat row, and columns 10 to 12 form
				// the second.
				Util.drawNumber(g,
						Util.parseInt(GameData.roleTable[this.roleIndex][i + 6]), 59 + i * 43,
						189, this.digitImage, 6, 7,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			for (int i = 0; i < 3; i++) {
				Util.drawNumber(g,
						Util.parseInt(GameData.roleTable[this.roleIndex][i + 10]), 75 + i * 47,
						214, this.digitImage, 6, 7,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			// The role description is rewrapped on every frame from roleInfo, which is indexed by
			// roleIndex just like roleTable.
			String[] infoLines = Util.wrap(this.roleInfo[this.roleIndex],
					GameConfig.screenSize[0] - 20);
			for (int i = 0; i < infoLines.length; i++) {
				Util.drawOutlined(g, infoLines[i], 10, 223 + (Util.fontHeight + 1) * i,
						16777215, 0, Graphics.TOP | Graphics.LEFT);
			}
			// The lock label flickers because it is drawn only on frames where tickBlink(500) passes.
			if (this.roleIndex == 2 && !Prefs.role3Unlocked && Draw.tickBlink(500)) {
				g.setColor(16711680);
				g.drawString("(未激活)", GameConfig.screenSize[0] / 2,
						GameConfig.screenSize[1] - 2, Graphics.HCENTER | Graphics.BOTTOM);
			}
			// While the third role is locked, the left soft-key art shows frame 3 instead of 0.
			// The matching key handler then shows a dialog instead of choosing the role.
			if (this.roleIndex != 2 || Prefs.role3Unlocked) {
				Draw.drawSoftKeys(g, this.okImage, 0, 2);
			} else {
				Draw.drawSoftKeys(g, this.okImage, 3, 2);
			}
			return;
		} else if (this.screen == 3) {
			// The settings, about and help pages share the background and use frames 0, 1 and 2 of
			// the three-frame title art.
			g.drawImage(this.backgroundImage, 0, 0, 20);
			Util.drawImageFrame(g, this.titleImage, this.titleImage.getWidth(),
					this.titleImage.getHeight() / 3, 0, GameConfig.screenSize[0] >> 1, 10, Graphics.TOP | Graphics.HCENTER, 0);
			Draw.drawSoftKeys(g, this.okImage, -1, 2);
			Draw.drawVolumeBar(g, null, this.digitImage);
			return;
		} else if (this.screen == 4) {
			g.drawImage(this.backgroundImage, 0, 0, 20);
			Util.drawImageFrame(g, this.titleImage, this.titleImage.getWidth(),
					this.titleImage.getHeight() / 3, 1, GameConfig.screenSize[0] >> 1, 10, Graphics.TOP | Graphics.HCENTER, 0);
			Draw.drawSoftKeys(g, this.okImage, -1, 2);
			g.setColor(0);
			// aboutLines were wrapped once in the constructor to the canvas width minus 20,
			// matching the 10-pixel margin used here.
			for (int i = 0; i < this.aboutLines.length; i++) {
				g.drawString(this.aboutLines[i], 10, 40 + (Util.fontHeight + 1) * i, Graphics.TOP | Graphics.LEFT);
			}
			return;
		} else if (this.screen == 2) {
			g.drawImage(this.backgroundImage, 0, 0, 20);
			Util.drawImageFrame(g, this.titleImage, this.titleImage.getWidth(),
					this.titleImage.getHeight() / 3, 2, GameConfig.screenSize[0] >> 1, 10, Graphics.TOP | Graphics.HCENTER, 0);
			if (this.helpState == 0) {
				// Topic titles are centred, with row i placed i - 4 rows from the middle of the
				// screen, so the fifth topic sits on the centre line. The selected title gets a
				// different outline colour.
				for (int i = 0; i < this.helpMenu.length; i++) {
					if (i == this.helpIndex) {
						Util.drawOutlined(g, this.helpMenu[i][0], GameConfig.screenSize[0] >> 1,
								GameConfig.screenSize[1] / 2 + (i - 4) * (Util.fontHeight + 1), 131045,
								0, Graphics.TOP | Graphics.HCENTER);
					} else {
						Util.drawOutlined(g, this.helpMenu[i][0], GameConfig.screenSize[0] >> 1,
								GameConfig.screenSize[1] / 2 + (i - 4) * (Util.fontHeight + 1), 16777215,
								0, Graphics.TOP | Graphics.HCENTER);
					}
				}
				// The finger sits 15 pixels left of the width of a four-character string, so it
				// lines up with titles of that length.
				g.drawImage(this.fingerImage,
						GameConfig.screenSize[0] / 2 - Util.font.stringWidth("天下游戏") / 2 - 15
								- GameCanvas.instance.blinkPhase,
						GameConfig.screenSize[1] / 2 + (this.helpIndex - 4) * (Util.fontHeight + 1)
								+ Util.fontHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				Draw.drawSoftKeys(g, this.okImage, 0, 2);
				return;
			} else if (this.helpState == 1) {
				g.setColor(0);
				// Only text longer than one page gets the scroll bar and windowed drawing. Shorter
				// text is drawn in full.
				if (this.helpLines.length > this.linesPerPage) {
					if (this.ui45Image == null) {
						this.ui45Image = ImageLoader.load("/pic/ui45.gf");
					}
					if (this.ui14Image == null) {
						this.ui14Image = ImageLoader.load("/pic/ui14.gf");
					}
					for (int i = this.helpScroll; i < this.linesPerPage + this.helpScroll; i++) {
						// Each line is drawn twice, one pixel apart, to thicken the text.
						g.drawString(this.helpLines[i], 10, 40 + (Util.fontHeight + 1) * (i - this.helpScroll),
								Graphics.TOP | Graphics.LEFT);
						g.drawString(this.helpLines[i], 11, 40 + (Util.fontHeight + 1) * (i - this.helpScroll),
								Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(this.ui45Image, GameConfig.screenSize[0] - 15, 40, Graphics.TOP | Graphics.LEFT);
					// The thumb moves down 218 pixels over the scroll range. With 30 lines and 18
					// per page the range is 12, so scroll 6 puts it at 45 + 6 * 218 / 12 = 154.
					// The enclosing branch keeps the divisor above zero.
					g.drawImage(this.ui14Image, GameConfig.screenSize[0] - 15 + 4,
							45 + this.helpScroll * 218 / (this.helpLines.length - this.linesPerPage),
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					for (int i = 0; i < this.helpLines.length; i++) {
						g.drawString(this.helpLines[i], 10, 40 + (Util.fontHeight + 1) * i, Graphics.TOP | Graphics.LEFT);
						g.drawString(this.helpLines[i], 11, 40 + (Util.fontHeight + 1) * i, Graphics.TOP | Graphics.LEFT);
					}
				}
				Draw.drawSoftKeys(g, this.okImage, -1, 2);
				return;
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Applies one key to the current page, and each page reacts only to its own codes. Codes 2 and
	 * 5 step back and forward through lists that wrap, and 1 and 6 step through lists that stop at
	 * their ends. On several pages, code 8 acts like the left soft key.
	 */
	protected final void handleKey(int keyCode) {
		if (this.screen == 1) {
			if (keyCode == KeyMapper.leftSoftCode || keyCode == 8) {
				if (this.menuItems[this.menuIndex].equals("开始游戏")) {
					// Rescans the stores on every start. A defaultStoreName match loads the saved
					// prefs, and the slot stores set recordExists.
					this.recordNames = RecordStore.listRecordStores();
					// listRecordStores returns null when no stores exist, and the null check then
					// skips the scan.
					for (int i = 0; this.recordNames != null && i < this.recordNames.length; i++) {
						if (this.recordNames[i].equals(Prefs.defaultStoreName)) {
							Prefs.loadAll();
						}
						if (this.recordNames[i].equals(Prefs.slot1StoreName)) {
							this.recordExists[0] = true;
						} else if (this.recordNames[i].equals(Prefs.slot2StoreName)) {
							this.recordExists[1] = true;
						} else if (this.recordNames[i].equals(Prefs.slot3StoreName)) {
							this.recordExists[2] = true;
						}
					}
					// Portraits are loaded after the scan, because Prefs.loadAll may just have
					// filled slotUsed and slotRole.
					for (int i = 0; i < Prefs.slotUsed.length; i++) {
						if (Prefs.slotUsed[i] == 1) {
							this.faceImages[i] = ImageLoader.load("/face/" +
									Prefs.slotRole[i] + ".gf");
						}
					}
					this.screen = 7;
					return;
				} else if (this.menuItems[this.menuIndex].equals("游戏设置")) {
					this.screen = 3;
					return;
				} else if (this.menuItems[this.menuIndex].equals("游戏帮助")) {
					this.screen = 2;
					return;
				} else if (this.menuItems[this.menuIndex].equals("关于我们")) {
					this.screen = 4;
					return;
				} else if (this.menuItems[this.menuIndex].equals("退出游戏")) {
					try {
						// destroyApp(true) asks the MIDlet to end unconditionally. A state-change
						// exception is only printed.
						Main.self.destroyApp(true);
					} catch (MIDletStateChangeException e) {
						e.printStackTrace();
					}
					return;
				} else if (this.menuItems[this.menuIndex].equals(GameConfig.linkItem)) {
					this.screen = 11;
					return;
				} else {
					return;
				}
			} else if (keyCode == 2) {
				// Code 2 moves up the menu and wraps from the first item to the last, while code 5
				// wraps from the last back to the first.
				if (this.menuIndex > 0) {
					this.menuIndex--;
					return;
				} else {
					this.menuIndex = (byte) (this.menuItems.length - 1);
					return;
				}
			} else if (keyCode == 5) {
				if (this.menuIndex < this.menuItems.length - 1) {
					this.menuIndex++;
					return;
				} else {
					this.menuIndex = 0;
					return;
				}
			} else {
				return;
			}
		} else if (this.screen == 7) {
			if (keyCode == KeyMapper.leftSoftCode || keyCode == 8) {
				// A used slot opens the load/delete dialog. An empty slot goes to role choice with
				// the art for the current roleIndex already loaded.
				if (Prefs.slotUsed[GameData.slotIndex] > 0) {
					this.screen = 10;
					return;
				} else {
					this.roleImage = Draw.loadImage("/pic/"
							+ (this.roleIndex + 1) + ".gf");
					this.screen = 8;
					return;
				}
			} else if (keyCode == KeyMapper.rightSoftCode) {
				this.screen = 1;
				return;
			} else if (keyCode == 1) {
				// Slot selection stops at 0 and 2 rather than wrapping.
				if (GameData.slotIndex > 0) {
					GameData.slotIndex--;
					return;
				} else {
					return;
				}
			} else if (keyCode == 6) {
				if (GameData.slotIndex < 2) {
					GameData.slotIndex++;
					return;
				} else {
					return;
				}
			} else {
				return;
			}
		} else if (this.screen == 8) {
			if (keyCode == KeyMapper.leftSoftCode) {
				boolean triggerShake = false;
				if (this.roleIndex == 2 && !Prefs.role3Unlocked) {
					triggerShake = true;
				}
				// A locked third role shows dialog 2 and stays on this page.
				if (triggerShake) {
					DialogScreen.showDialog(2);
					return;
				}
				// currentRoleId is 1-based.
				GameData.currentRoleId = (byte) (this.roleIndex + 1);
				// The slot list returns only when saveSlot reports success. Faces are reloaded
				// because the slot was just written.
				if (Prefs.saveSlot(GameData.slotIndex, false)) {
					for (int i = 0; i < Prefs.slotUsed.length; i++) {
						if (Prefs.slotUsed[i] == 1) {
							this.faceImages[i] = ImageLoader.load("/face/" +
									Prefs.slotRole[i] + ".gf");
						}
					}
					// If saveSlot returns false, the page stays on role choice.
					this.screen = 7;
				}
				return;
			} else if (keyCode == KeyMapper.rightSoftCode) {
				this.screen = 7;
				return;
			} else if (keyCode == 2) {
				if (this.roleIndex > 0) {
					this.roleIndex--;
				} else {
					this.roleIndex = 2;
				}
				this.roleImage = Draw.loadImage("/pic/"
						+ (this.roleIndex + 1) + ".gf");
				return;
			} else if (keyCode == 5) {
				if (this.roleIndex < 2) {
					this.roleIndex++;
				} else {
					this.roleIndex = 0;
				}
				this.roleImage = Draw.loadImage("/pic/"
						+ (this.roleIndex + 1) + ".gf");
				return;
			} else {
				return;
			}
		} else if (this.screen == 10) {
			if (keyCode == KeyMapper.leftSoftCode || keyCode == 8) {
				if (this.saveOptions[this.saveDialogIndex].equals("读取存档")) {
					// The role id is copied from the slot before either path, so both the load and
					// the new game use the slot's role.
					GameData.currentRoleId = (byte) Prefs.slotRole[GameData.slotIndex];
					if (this.recordExists[GameData.slotIndex]) {
						GameCanvas.instance.scene = new GameScene();
						// The screen state is set and menuCanvas is dropped before loading, so
						// the map load runs with the game scene active.
						GameCanvas.screenState = 4;
						GameCanvas.instance.menuCanvas = null;
						Prefs.loadSlot(GameData.slotIndex);
						GameCanvas.instance.scene.loadMap(GameData.currentMapId);
					} else {
						// A slot marked used whose store was not found starts a new game through
						// Main instead.
						Main.self.newGame();
					}
					return;
				} else if (this.saveOptions[this.saveDialogIndex].equals("删除存档")) {
					this.screen = 9;
					return;
				} else {
					return;
				}
			} else if (keyCode == 1) {
				if (this.saveDialogIndex > 0) {
					this.saveDialogIndex--;
					return;
				} else {
					return;
				}
			} else if (keyCode == 6) {
				if (this.saveDialogIndex < this.saveOptions.length - 1) {
					this.saveDialogIndex++;
					return;
				} else {
					return;
				}
			} else if (keyCode == KeyMapper.rightSoftCode) {
				this.screen = 7;
				return;
			} else {
				return;
			}
		} else if (this.screen == 9) {
			if (keyCode == KeyMapper.leftSoftCode) {
				// The slot is marked empty first so that saveSlot(…, true) writes the cleared
				// state.
				Prefs.slotUsed[GameData.slotIndex] = 0;
				Prefs.saveSlot(GameData.slotIndex, true);
				try {
					// The store is opened with create set to true and closed before deletion, so
					// it both exists and is closed when deleteRecordStore runs. Any record-store
					// error is only printed, and the slot is still marked as having no store
					// below.
					RecordStore store = RecordStore.openRecordStore(
							"moonic_wztx" + (GameData.slotIndex + 1), true);
					store.closeRecordStore();
					RecordStore.deleteRecordStore("moonic_wztx"
							+ (GameData.slotIndex + 1));
				} catch (RecordStoreFullException e) {
					e.printStackTrace();
				} catch (RecordStoreNotFoundException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				this.recordExists[GameData.slotIndex] = false;
				this.screen = 7;
				return;
			} else if (keyCode == KeyMapper.rightSoftCode) {
				this.screen = 7;
				return;
			} else {
				return;
			}
		} else if (this.screen == 3) {
			if (keyCode == KeyMapper.rightSoftCode) {
				// Leaving settings writes them to the store named by foreverStoreName. The right
				// soft key is the only way off this page, so changes are saved only here.
				Prefs.saveSettings(Prefs.foreverStoreName);
				this.screen = 1;
				return;
			} else if (keyCode == 2) {
				// Volume moves in steps of 10 up to 100, and playMusic is called again with
				// Main.track and the new volume so the change applies at once.
				if (GameData.musicVolume > 0) {
					GameData.musicVolume -= 10;
				}

				Main.self.playMusic(Main.track, -1, GameData.musicVolume);
				return;
			} else if (keyCode == 5) {
				if (GameData.musicVolume < 100) {
					GameData.musicVolume += 10;
				}

				Main.self.playMusic(Main.track, -1, GameData.musicVolume);
				return;
			} else {
				return;
			}
		} else if (this.screen == 4) {
			if (keyCode == KeyMapper.rightSoftCode) {
				this.screen = 1;
				return;
			} else {
				return;
			}
		} else if (this.screen == 2) {
			if (this.helpState == 0) {
				// Opening a topic resets the scroll and wraps its text to the screen width minus
				// 20. If that overflows one page, the text is wrapped again 15 pixels narrower to
				// leave room for the scroll bar at the right edge.
				if (keyCode == 8 || keyCode == KeyMapper.leftSoftCode) {
					this.helpScroll = 0;
					this.helpLines = null;
					this.helpLines = Util.wrap(this.helpMenu[this.helpIndex][1],
							GameConfig.screenSize[0] - 20);
					if (this.helpLines.length > this.linesPerPage) {
						this.helpLines = null;
						this.helpLines = Util.wrap(this.helpMenu[this.helpIndex][1],
								GameConfig.screenSize[0] - 20 - 15);
					}
					this.helpState = 1;
					return;
				} else if (keyCode == KeyMapper.rightSoftCode) {
					this.screen = 1;
					return;
				} else if (keyCode == 6) {
					if (this.helpIndex < this.helpMenu.length - 1) {
						this.helpIndex++;
						return;
					}
				} else if (keyCode == 1) {
					if (this.helpIndex > 0) {
						this.helpIndex--;
						return;
					}
				}
			} else if (this.helpState == 1) {
				if (keyCode == KeyMapper.rightSoftCode) {
					this.helpState = 0;
					return;
				} else if (keyCode == 6) {
					// Scrolling down stops when the last line reaches the bottom of the page.
					if (this.helpScroll + this.linesPerPage < this.helpLines.length) {
						this.helpScroll++;
						return;
					}
				} else if (keyCode == 1) {
					if (this.helpScroll > 0) {
						this.helpScroll--;
						return;
					}
				}
			}
			return;
		} else if (this.screen == 11) {
			// Confirming opens linkUrl through platformRequest when it is set, then closes the
			// MIDlet either way. A failed request is only printed.
			if (keyCode == KeyMapper.leftSoftCode) {
				try {
					if (GameConfig.linkUrl != null) {
						Main.self.platformRequest(GameConfig.linkUrl);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				try {
					Main.self.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
				return;
			} else if (keyCode == KeyMapper.rightSoftCode) {
				this.screen = 1;
				return;
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Converts a tap into a soft-key press: a 50 x 40 area in the bottom-left corner acts as the
	 * left soft key, and one in the bottom-right acts as the right soft key. The loading page and
	 * the main menu ignore taps.
	 */
	public final void handlePointer(int x, int y) {
		if (this.screen == 0 || this.screen == 1) {
			return;
		}
		if (Util.inRect(0, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0)) {
			this.handleKey(KeyMapper.leftSoftCode);
		} else if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0)) {
			this.handleKey(KeyMapper.rightSoftCode);
		}
	}
}
