/*
 * Runs the game's front end: a loading bar, the title menu, a volume panel, an about panel, a help
 * browser, three save slots with a delete dialog, role selection and a prompt that leaves the game
 * for a network page. The byte field state selects what paint draws and which hit boxes
 * handleClick tests. paint itself moves the loading screen on to the menu, and handleClick makes
 * the other moves between screens. Images for rarely seen pages are loaded inside paint the first
 * time the page is drawn, and handleClick reads several of them, so a page must have been painted
 * before its taps are handled. Save data moves through SaveData and the MIDP record store, and
 * entering a saved game hands control to a new MapScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuScreen {
    /**
     * Current screen: 0 loading, 1 title menu, 2 help, 3 volume panel, 4 about panel, 7 save
     * slots, 8 role selection, 9 delete dialog over the slots, 10 leave-for-network prompt over
     * the menu. Values 5 and 6 are not used in this class.
     */
    byte state;
    /**
     * Help page level: 0 shows the grid of eight topics, 1 shows the single topic in selectedItem.
     */
    private byte subState;
    /**
     * Set to 0 when loading finishes; this class never reads it.
     */
    byte nextState;
    /**
     * Help topic index 0..7 from the grid. It picks both the helpTable row and the header frame of
     * the options strip.
     */
    private byte selectedItem;
    String[] menuItems;
    /**
     * Goal for loadProgress. It is set to 100 at the end of loadAssets, so by the first frame the
     * bar only has to animate toward it.
     */
    private byte loadTarget;
    private byte loadProgress;
    private Image coverImage;
    private Image saveImage;
    private Image chooseImage;
    private Image roleNameImage;
    private Image rolePicImage;
    private Image roleChooseImage;
    private Image digitImage;
    private Image saveLevelImage;
    private Image backImage;
    private Image chooseRoleImage;
    private Image grainLightImage;
    private Image grainDarkImage;
    private Image uiSpriteImage;
    private Image loadBgImage;
    private Image loadBarImage;
    private Image loadFrameImage;
    private Image noRoleImage;
    private Image dialogImage;
    private Image dialogButtonsImage;
    private Image optionsImage;
    private Image settingsPanelImage;
    private Image settingsBarImage;
    Image sliderKnobImage;
    private Image settingsBar2Image;
    Image sliderTrackImage;
    private Image gemImage;
    private Image gemFrameImage;
    private Image gemFrame2Image;
    private Image gemSdxImage;
    private Image fireImage;
    private Image slotImage;
    private Image slotFrameImage;
    private Image bz02Image;
    private Image skill1Image;
    private Image skill2Image;
    private Image bz03Image;
    private Animation skillAnim;
    private Animation faceAnim1;
    private Animation faceAnim3;
    private Animation duAnim;
    private Animation weakAnim;
    /**
     * Records which of the three slot record stores RecordStore.listRecordStores reported when
     * Start was pressed. An occupied slot without its store starts a new game instead of loading.
     */
    private boolean[] saveExists = {false, false, false};
    /**
     * Portrait animations per slot, loaded from /face/<roleId>.av for occupied slots only. paint
     * skips empty slots, so stale or null entries are never drawn.
     */
    private Animation[] saveFaces = new Animation[3];
    /**
     * Set once a slot has been tapped. It gates the delete and enter buttons and the highlight
     * frame.
     */
    private boolean slotSelected;
    private String[] roleInfoLines;
    /**
     * Six title buttons. Each gets its own Animation instance, even though all load the same file.
     */
    private Animation[] menuButtonAnims = new Animation[6];
    /**
     * Role index 0..4 on the role screen. The role ids that get saved are this value plus one.
     */
    private byte selectedRole;
    /**
     * Left edge of the volume knob at the moment it was pressed. This class writes it together
     * with sliderActive but never reads it.
     */
    int pendingGemX;
    /**
     * Travel of the volume knob: the track image width minus 30. It is set when the panel images
     * load.
     */
    short sliderWidth;
    boolean sliderActive;
    private String[] aboutLines;
    private String[][] helpTable;
    private String[] descLines;
    private String[] loadingLines;
    /**
     * Ten particles stored as {x, y, kind}. Kind 1 draws the light grain, kind 2 the dark one, and
     * kind 0 draws nothing. paintGrain creates the array on first use.
     */
    private short[][] grainParticles = null;
    private String[] recordStoreNames;

    /**
     * When GameConfig.allowMusic is set, builds the menu labels: six entries if GameInfo.extraItem
     * is a non-empty string (inserted before the exit entry), otherwise five. All assets are then
     * loaded synchronously, and the screen starts in the loading state.
     */
    public MenuScreen() {
        if (GameConfig.allowMusic) {
            if (GameInfo.extraItem != null && !GameInfo.extraItem.equals("")) {
                this.menuItems = new String[]{"开始游戏", "游戏设置", "关于我们", "游戏帮助", GameInfo.extraItem, "退出游戏"};
            } else {
                this.menuItems = new String[]{"开始游戏", "游戏设置", "关于我们", "游戏帮助", "退出游戏"};
            }
        }
        this.loadAssets();
        this.state = 0;
    }

    /**
     * Loads the images that every screen needs, reads role descriptions and the help table from
     * text resources, and picks a random tip for the loading screen. The tip is wrapped to the
     * screen width minus 268 pixels, the room left beside the text's x of 134. selectedRole is
     * still 0 here, so the first role portrait is the one loaded. loadTarget is set last.
     */
    private final void loadAssets() {
        this.coverImage = ImageLoader.load("/pic/coverPic.jpg");
        this.saveImage = ImageLoader.load("/pic/savePic.jpg");
        this.chooseImage = ImageLoader.load("/pic/choosePic.gf");
        this.roleNameImage = ImageLoader.load("/pic/roleName.gf");
        this.digitImage = ImageLoader.load("/pic/whiteWord.gf");
        this.saveLevelImage = ImageLoader.load("/pic/saveLv.gf");
        this.backImage = ImageLoader.load("/pic/fanh.gf");
        this.chooseRoleImage = ImageLoader.load("/pic/chooseRole.jpg");
        this.rolePicImage = ImageLoader.load("/pic/rolePic" + (this.selectedRole + 1) + ".jpg");
        this.roleChooseImage = ImageLoader.load("/pic/roleChoosePic.gf");
        this.uiSpriteImage = ImageLoader.load("/pic/ui43.gf");
        this.aboutLines = UiUtil.splitString(GameInfo.aboutText, "\r\n");
        // The two loading images are kept if they are already set.
        if (this.loadBgImage == null) {
            this.loadBgImage = ImageLoader.load("/pic/load1.jpg");
        }
        if (this.loadBarImage == null) {
            this.loadBarImage = ImageLoader.load("/pic/load2.jpg");
        }
        this.loadFrameImage = ImageLoader.load("/pic/load3.jpg");
        // paint indexes these lines by selectedRole, so the info section must supply an entry for
        // each of the five roles.
        this.roleInfoLines = UiUtil.parseSection(UiUtil.readText("/bin/roledata.bin"), "info:", "infoEnd", "\t");
        // Rows are indexed by help topic. handleClick wraps column 1 of a row as that topic's
        // text.
        this.helpTable = UiUtil.parseTable(UiUtil.readText("/bin/help.bin"), "menu:", "menuEnd", "null", "\t");
        GameData.tipIndex = (short) Gfx.randomInt(0, GameData.tips.length - 1);
        this.loadingLines = UiUtil.wrapText(GameData.tips[GameData.tipIndex], GameConfig.screenSize[0] - 268);
        // All six title buttons load the same animation file, each into its own instance.
        for (byte i = 0; i < this.menuButtonAnims.length; i = (byte) (i + 1)) {
            this.menuButtonAnims[i] = new Animation();
            this.menuButtonAnims[i].load("/av/fm01.av");
        }
        this.loadTarget = 100;
    }

    /**
     * Clears the whole canvas to black, then draws the screen chosen by state. The loading, help,
     * slot and role screens paint their own backgrounds. States 3, 4 and 10 draw a panel on top of
     * the title menu. Some branches load images the first time they are drawn, and the loading
     * branch also advances its own progress and switches to the menu.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        if (this.state == 0) {
            g.drawImage(this.loadBgImage, 0, 0, 20);
            // Anchor 36 is BOTTOM|LEFT, so the frame image sits on the bottom edge of the screen.
            g.drawImage(this.loadFrameImage, 0, GameConfig.screenSize[1], 36);
            if (this.loadProgress <= 100) {
                // Crops the bar to loadProgress percent of its width; for example, at 50 a
                // 300-pixel bar shows 150 pixels. It is drawn with its top-left at (104, 307).
                // Above 100, the full width is used.
                g.drawRegion(this.loadBarImage, 0, 0, this.loadProgress * this.loadBarImage.getWidth() / 100, this.loadBarImage.getHeight(), 0, 104, 307, 20);
            } else {
                g.drawRegion(this.loadBarImage, 0, 0, this.loadBarImage.getWidth(), this.loadBarImage.getHeight(), 0, 104, 307, 20);
            }
            g.setColor(0);
            for (int i = 0; i < this.loadingLines.length; i++) {
                g.drawString(this.loadingLines[i], 134, 77 + i * (UiUtil.fontHeight + 1), 20);
            }
            // Adds 2 per frame until the target is reached, so going from 0 to 100 takes 50
            // frames. Any overshoot is clamped back to loadTarget.
            if (this.loadProgress < this.loadTarget) {
                this.loadProgress += 2;
            } else {
                this.loadProgress = this.loadTarget;
            }
            // Once progress reaches 100, switches to the title menu and starts a world track whose
            // number comes from Gfx.randomInt(1, 4), at the stored volume.
            if (this.loadProgress >= 100) {
                this.nextState = 0;
                this.state = 1;
                Main.self.playMusic("/music/world" + Gfx.randomInt(1, 4) + ".mid", -1, GameData.volume);
            }
        } else if (this.state != 1 && this.state != 3 && this.state != 4 && this.state != 10) {
            if (this.state != 7 && this.state != 9) {
                if (this.state == 8) {
                    g.drawImage(this.chooseRoleImage, 0, 0, 20);
                    g.drawImage(this.rolePicImage, 171, 0, 20);
                    g.drawImage(this.roleChooseImage, 11, 39 + 55 * this.selectedRole, 20);
                    // Frame selectedRole of the role-name strip, each frame 105 by 41 pixels.
                    UiUtil.drawFrame(g, this.roleNameImage, 105, 41, this.selectedRole, 432, 23, 20, 0);
                    // Stats 6..9 go in one row spaced 52 pixels apart, then stats 10..12 spaced 64
                    // pixels apart (i << 6). Each number is bottom-centred (anchor 33).
                    for (int i = 0; i < 4; i++) {
                        UiUtil.drawNumber(g, UiUtil.toDigits(GameData.roleStats[this.selectedRole][i + 6]), 452 + i * 52, 105, this.digitImage, 12, 15, 33);
                    }
                    for (int i = 0; i < 3; i++) {
                        UiUtil.drawNumber(g, UiUtil.toDigits(GameData.roleStats[this.selectedRole][i + 10]), 475 + (i << 6), 162, this.digitImage, 12, 15, 33);
                    }
                    // The role description is rewrapped to 227 pixels on every frame.
                    String[] lines = UiUtil.wrapText(this.roleInfoLines[this.selectedRole], 227);
                    for (int i = 0; i < lines.length; i++) {
                        UiUtil.drawText(g, lines[i], 403, 189 + (UiUtil.fontHeight + 1) * i, 16777215, 0, 20);
                    }
                    this.paintGrain(g);
                    // The fifth role (index 4) shows a locked banner until SaveData.role5Unlocked
                    // is set. The red-on-white label is drawn only on frames where Gfx.chance(500)
                    // returns true.
                    if (this.selectedRole == 4 && !SaveData.role5Unlocked) {
                        if (this.noRoleImage == null) {
                            this.noRoleImage = ImageLoader.load("/pic/ui70.jpg");
                        }
                        g.drawImage(this.noRoleImage, 0, GameConfig.screenSize[1], 36);
                        if (Gfx.chance(500)) {
                            UiUtil.drawText(g, "(人物未激活)", GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] - 2, 16711680, 16777215, 33);
                        }
                    }
                } else if (this.state == 2) {
                    g.drawImage(this.loadBgImage, 0, 0, 20);
                    g.drawImage(this.backImage, 0, 0, 20);
                    if (this.optionsImage == null) {
                        this.optionsImage = ImageLoader.load("/setup/bz01.gf");
                    }
                    // Topic grid: frame 3 of the menu sprite strip as a title, then the eight
                    // topics in two columns of four. Topic i sits at column i / 4 and row i % 4;
                    // for example, topic 5 is at column 1, row 1, which is 129 pixels right of and
                    // 53 pixels below topic 0. handleClick repeats this formula, so the two must
                    // change together.
                    if (this.subState == 0) {
                        UiUtil.drawFrame(g, this.uiSpriteImage, this.uiSpriteImage.getWidth(), this.uiSpriteImage.getHeight() / 6, 3, GameConfig.screenSize[0] / 2, 20, 17, 0);
                        for (int i = 0; i < 8; i++) {
                            UiUtil.drawFrame(g, this.optionsImage, this.optionsImage.getWidth(), this.optionsImage.getHeight() / 8, i, GameConfig.screenSize[0] / 2 - 18 - this.optionsImage.getWidth() + 129 * (i / 4), 100 + 53 * (i % 4), 20, 0);
                        }
                    } else if (this.subState == 1) {
                        // Topic page: the topic's own frame as a header, then custom art for
                        // topics 0, 2 and 3, and plain wrapped text for the others.
                        UiUtil.drawFrame(g, this.optionsImage, this.optionsImage.getWidth(), this.optionsImage.getHeight() / 8, this.selectedItem, GameConfig.screenSize[0] / 2, 20, 17, 0);
                        if (this.selectedItem == 0 || this.selectedItem == 2 || this.selectedItem == 3) {
                            if (this.selectedItem == 0) {
                                // All five gem images load together, with gemImage alone as the
                                // guard.
                                if (this.gemImage == null) {
                                    this.gemImage = ImageLoader.load("/pic/dshf.gf");
                                    this.gemFrameImage = ImageLoader.load("/pic/dshf1.gf");
                                    this.gemFrame2Image = ImageLoader.load("/pic/dshf2.gf");
                                    this.gemSdxImage = ImageLoader.load("/pic/sdx.gf");
                                    this.fireImage = ImageLoader.load("/pic/fire.gf");
                                }
                                Gfx.drawText(g, "每一位角色共有七种属性（如下）", 40, 70, 16777215, 20);
                                // The icon row starts one font line plus 8 pixels below the
                                // heading.
                                int rowY = 70 + UiUtil.fontHeight + 8;
                                int j;
                                // Four attribute icons 54 pixels apart, then three more 60 pixels
                                // apart, giving seven in all.
                                for (j = 0; j < 4; j++) {
                                    UiUtil.drawFrame(g, this.gemImage, this.gemImage.getWidth() / 4, this.gemImage.getHeight() / 2, j, 40 + j * 54, rowY, 20, 0);
                                    UiUtil.drawFrame(g, this.gemFrameImage, this.gemFrameImage.getWidth() / 4, this.gemFrameImage.getHeight(), j, 67 + j * 54, rowY + 26, 36, 0);
                                }
                                for (j = 0; j < 3; j++) {
                                    UiUtil.drawFrame(g, this.gemSdxImage, this.gemSdxImage.getWidth() / 3, this.gemSdxImage.getHeight() / 2, j, 256 + j * 60, rowY - 3, 20, 0);
                                    UiUtil.drawFrame(g, this.gemFrame2Image, this.gemFrame2Image.getWidth(), this.gemFrame2Image.getHeight() / 3, j, 288 + j * 60, rowY + 26, 36, 0);
                                }
                                Gfx.drawText(g, "每场战斗中只会出现其中五种属性所对应的宝石（如下）", 40, 70 + UiUtil.fontHeight + 8 + 40, 16777215, 20);
                                rowY = 70 + 2 * UiUtil.fontHeight + 16 + 40;
                                // Draws frames 0..6 of the eight-frame fire strip. Frame 7 is
                                // drawn separately beside the wrapped note below.
                                for (j = 0; j < 7; j++) {
                                    UiUtil.drawFrame(g, this.fireImage, this.fireImage.getWidth() / 8, this.fireImage.getHeight(), j, 35 + j * 54, rowY, 20, 0);
                                }
                                String s = "某些战斗会出现第八种宝石，它可以当做任何其他五种宝石来进行使用，但不能成为一些技能的使用对象";
                                // Wrapped 53 pixels narrower than the usual screen width minus 80,
                                // because the first line is shifted right past the icon.
                                String[] fireWrapped = UiUtil.wrapText(
                                        s,
                                        GameConfig.screenSize[0] - 80 - 53);
                                // Places the note 60 pixels below the row of seven gems.
                                int lastY = 70 + 2 * UiUtil.fontHeight + 16 + 40 + 60;
                                UiUtil.drawFrame(g, this.fireImage, this.fireImage.getWidth() / 8, this.fireImage.getHeight(), 7, 35, lastY, 20, 0);
                                for (int i = 0; i < fireWrapped.length; i++) {
                                    // The first line leaves room for the gem icon drawn beside it
                                    int indent = (i > 0) ? 0 : 60;
                                    Gfx.drawText(g, fireWrapped[i], 40 + indent, lastY + this.fireImage.getHeight() - 6 + (UiUtil.fontHeight + 5) * i, 16777215, 36);
                                }
                            } else if (this.selectedItem == 2) {
                                // Six images load together, with slotImage alone as the guard.
                                // skillAnim is created separately below.
                                if (this.slotImage == null) {
                                    this.slotImage = ImageLoader.load("/pic/slot.gf");
                                    this.slotFrameImage = ImageLoader.load("/pic/slot1.gf");
                                    this.bz02Image = ImageLoader.load("/setup/bz02.gf");
                                    this.bz03Image = ImageLoader.load("/setup/bz03.gf");
                                    this.skill1Image = ImageLoader.load("/skill/1.jpg");
                                    this.skill2Image = ImageLoader.load("/skill/2.jpg");
                                }
                                g.drawImage(this.slotImage, 20, 60, 20);
                                // Draws the slot frame without its top 30 rows, with its top-left
                                // at (20, 93).
                                g.drawRegion(this.slotFrameImage, 0, 30, this.slotFrameImage.getWidth(), this.slotFrameImage.getHeight() - 30, 0, 20, 93, 20);
                                Gfx.drawText(g, "战斗中怒气值会随着连击与受到伤害来增加", 194, 80, 16777215, 20);
                                if (this.skillAnim == null) {
                                    this.skillAnim = new Animation();
                                    this.skillAnim.load("/av/uiskill.av");
                                }
                                // A row of five items centred (anchor 3) at x 90, 190, 310, 420
                                // and 530, 50 pixels below the slot image.
                                Gfx.drawAnim(g, this.skillAnim, 90, 60 + this.slotImage.getHeight() + 50, true, 0);
                                g.drawImage(this.bz02Image, 190, 60 + this.slotImage.getHeight() + 50, 3);
                                g.drawImage(this.skill1Image, 310, 60 + this.slotImage.getHeight() + 50, 3);
                                g.drawImage(this.bz03Image, 420, 60 + this.slotImage.getHeight() + 50, 3);
                                g.drawImage(this.skill2Image, 530, 60 + this.slotImage.getHeight() + 50, 3);
                                String s = "当怒气值满后，可以选择技能来进行使用，技能使用后会跳过当前回合，且怒气值归零";
                                String[] skillWrapped = UiUtil.wrapText(
                                        s,
                                        GameConfig.screenSize[0] - 80);
                                // The explanation starts 110 pixels below the slot image, under
                                // the row of items.
                                int y = 60 + this.slotImage.getHeight() + 110;
                                for (byte i2 = 0; i2 < skillWrapped.length; i2 = (byte) (i2 + 1)) {
                                    Gfx.drawText(g, skillWrapped[i2], 40, y + (UiUtil.fontHeight + 3) * i2, 16777215, 20);
                                }
                            } else if (this.selectedItem == 3) {
                                // Topic 3 loads its four animations one by one, and reuses the
                                // fire and gem frame images if topic 0 already loaded them.
                                // fireImage is the guard for both of those images.
                                if (this.faceAnim1 == null) {
                                    this.faceAnim1 = new Animation();
                                    this.faceAnim1.load("/face/1.av");
                                }
                                if (this.faceAnim3 == null) {
                                    this.faceAnim3 = new Animation();
                                    this.faceAnim3.load("/face/3.av");
                                }
                                if (this.duAnim == null) {
                                    this.duAnim = new Animation();
                                    this.duAnim.load("/av/du.av");
                                }
                                if (this.weakAnim == null) {
                                    this.weakAnim = new Animation();
                                    this.weakAnim.load("/av/weak.av");
                                }
                                if (this.fireImage == null) {
                                    this.fireImage = ImageLoader.load("/pic/fire.gf");
                                    this.gemFrame2Image = ImageLoader.load("/pic/dshf2.gf");
                                }
                                if (this.bz02Image == null) {
                                    this.bz02Image = ImageLoader.load("/setup/bz02.gf");
                                }
                                Gfx.drawAnim(g, this.faceAnim1, 140, 240, false, 0);
                                Gfx.drawAnim(g, this.faceAnim3, 460, 240, false, 0);
                                Gfx.drawAnim(g, this.duAnim, 230, 80, true, 0);
                                Gfx.drawAnim(g, this.weakAnim, 550, 80, true, 0);
                                UiUtil.drawFrame(g, this.fireImage, this.fireImage.getWidth() / 8, this.fireImage.getHeight(), 5, 30, 80, 20, 0);
                                UiUtil.drawFrame(g, this.fireImage, this.fireImage.getWidth() / 8, this.fireImage.getHeight(), 6, 350, 80, 20, 0);
                                UiUtil.drawFrame(g, this.gemFrame2Image, this.gemFrame2Image.getWidth(), this.gemFrame2Image.getHeight() / 3, 1, 40, 130, 20, 0);
                                UiUtil.drawFrame(g, this.gemFrame2Image, this.gemFrame2Image.getWidth(), this.gemFrame2Image.getHeight() / 3, 2, 360, 130, 20, 0);
                                g.drawImage(this.bz02Image, 100, 90, 20);
                                g.drawImage(this.bz02Image, 420, 90, 20);
                                // descLines was wrapped by handleClick when this topic was opened.
                                // Here it starts at y 220, below the art.
                                for (int i = 0; i < this.descLines.length; i++) {
                                    Gfx.drawText(g, this.descLines[i], 40, 220 + (UiUtil.fontHeight + 3) * i, 16777215, 20);
                                }
                            }
                        } else {
                            // Text-only topics start at y 100 with 1-pixel line spacing.
                            for (int i = 0; i < this.descLines.length; i++) {
                                Gfx.drawText(g, this.descLines[i], 40, 100 + (UiUtil.fontHeight + 1) * i, 16777215, 20);
                            }
                        }
                    }
                }
            } else {
                // Slot screen, shared by state 7 and the state 9 delete dialog. It has three
                // columns 199 pixels apart.
                g.drawImage(this.saveImage, 0, 0, 20);
                for (byte idx = 0; idx < 3; idx++) {
                    // Status 1 marks an occupied slot. Saved role ids start at 1, hence the name
                    // frame roleIds - 1.
                    if (SaveData.slotStatus[idx] == 1) {
                        if (this.saveFaces[idx] != null) {
                            Gfx.drawAnim(g, this.saveFaces[idx], 32 + idx * 199, 247, true, 0);
                        }
                        UiUtil.drawFrame(g, this.roleNameImage, 105, 41, SaveData.roleIds[idx] - 1, 118 + idx * 199, 216, 3, 0);
                        g.drawImage(this.saveLevelImage, 36 + idx * 199, 240, 20);
                        // The level number is drawn bottom-left (anchor 36), 10 pixels right of
                        // the level label.
                        UiUtil.drawNumber(g, SaveData.slotLevel[idx], 36 + this.saveLevelImage.getWidth() + 10 + idx * 199, 237 + this.saveLevelImage.getHeight(), this.digitImage, 12, 15, 36);
                        // Single-digit values get a leading zero
                        if (SaveData.statAtk[idx] < 10) {
                            UiUtil.drawFrame(g, this.digitImage, 12, 15, 0, 36 + idx * 199, 270, 20, 0);
                            UiUtil.drawNumber(g, SaveData.statAtk[idx], 48 + idx * 199, 270, this.digitImage, 12, 15, 20);
                        } else {
                            UiUtil.drawNumber(g, SaveData.statAtk[idx], 36 + idx * 199, 270, this.digitImage, 12, 15, 20);
                        }
                        // Frame 10 of the digit strip sits between the first pair of stats and the
                        // second. It appears again between the third and fourth.
                        UiUtil.drawFrame(g, this.digitImage, 12, 15, 10, 60 + idx * 199, 270, 20, 0);
                        if (SaveData.statDef[idx] < 10) {
                            UiUtil.drawFrame(g, this.digitImage, 12, 15, 0, 72 + idx * 199, 270, 20, 0);
                            UiUtil.drawNumber(g, SaveData.statDef[idx], 84 + idx * 199, 270, this.digitImage, 12, 15, 20);
                        } else {
                            UiUtil.drawNumber(g, SaveData.statDef[idx], 72 + idx * 199, 270, this.digitImage, 12, 15, 20);
                        }
                        if (SaveData.statSpd[idx] < 10) {
                            UiUtil.drawFrame(g, this.digitImage, 12, 15, 0, 108 + idx * 199, 270, 20, 0);
                            UiUtil.drawNumber(g, SaveData.statSpd[idx], 120 + idx * 199, 270, this.digitImage, 12, 15, 20);
                        } else {
                            UiUtil.drawNumber(g, SaveData.statSpd[idx], 108 + idx * 199, 270, this.digitImage, 12, 15, 20);
                        }
                        UiUtil.drawFrame(g, this.digitImage, 12, 15, 10, 132 + idx * 199, 270, 20, 0);
                        if (SaveData.statMag[idx] < 10) {
                            UiUtil.drawFrame(g, this.digitImage, 12, 15, 0, 144 + idx * 199, 270, 20, 0);
                            UiUtil.drawNumber(g, SaveData.statMag[idx], 156 + idx * 199, 270, this.digitImage, 12, 15, 20);
                        } else {
                            UiUtil.drawNumber(g, SaveData.statMag[idx], 144 + idx * 199, 270, this.digitImage, 12, 15, 20);
                        }
                    } else {
                        // Empty slots show a touch prompt wrapped to 150 pixels instead of stats.
                        String[] promptWrapped = UiUtil.wrapText("触摸此处创建新游戏", 150);
                        for (int i = 0; i < promptWrapped.length; i++) {
                            g.setColor(16777215);
                            g.drawString(promptWrapped[i], 50 + idx * 199, 100 + (UiUtil.fontHeight + 1) * i, 20);
                        }
                    }
                    // The highlight shows only after a tap, on the slot equal to
                    // GameData.selectedSlot.
                    if (this.slotSelected && idx == GameData.selectedSlot) {
                        g.drawImage(this.chooseImage, 31 + idx * 199, 23, 20);
                    }
                    // The back image is drawn after each slot's art, so it stays on top.
                    g.drawImage(this.backImage, 0, 0, 20);
                }
                // The delete dialog is drawn over the slot screen, centred 10 pixels above
                // mid-screen. Only frame 0 of its seven-frame button strip is shown.
                if (this.state == 9) {
                    if (this.dialogImage == null) {
                        this.dialogImage = ImageLoader.load("/pic/tk01.gf");
                    }
                    if (this.dialogButtonsImage == null) {
                        this.dialogButtonsImage = ImageLoader.load("/pic/tk02.gf");
                    }
                    g.drawImage(this.dialogImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - 10, 3);
                    UiUtil.drawFrame(g, this.dialogButtonsImage, this.dialogButtonsImage.getWidth(), this.dialogButtonsImage.getHeight() / 7, 0, GameConfig.screenSize[0] / 2 + 15, GameConfig.screenSize[1] / 2 - 10 - this.dialogImage.getHeight() / 2 + 45, 3, 0);
                }
            }
        } else {
            // Title menu, also used as the backdrop for the panels of states 3, 4 and 10.
            g.drawImage(this.coverImage, 0, 0, 20);
            // Button i is centred at y 58 + 50i. x is 518 for the end rows, 540 for rows 1 and 4,
            // and 550 for the middle two, which gives a curve. handleClick uses 173 by 41 boxes
            // centred on these points; for example, 518 - 86 = 432 and 58 - 20 = 38.
            for (int i = 0; i < 6; i++) {
                int x = 518;
                if (i == 1 || i == 4) {
                    x = 540;
                } else if (i == 2 || i == 3) {
                    x = 550;
                }
                int y = 58 + i * 50;
                Gfx.drawAnim(g, this.menuButtonAnims[i], x, y, true, 0);
                UiUtil.drawFrame(g, this.uiSpriteImage, this.uiSpriteImage.getWidth(), this.uiSpriteImage.getHeight() / 6, i, x, y, 3, 0);
            }
            // The panel images load once, all together. handleClick in states 3, 4 and 10 needs
            // them already loaded.
            if (this.state == 3 || this.state == 4 || this.state == 10) {
                if (this.settingsPanelImage == null) {
                    this.settingsPanelImage = ImageLoader.load("/setup/sz01.gf");
                    this.settingsBarImage = ImageLoader.load("/setup/sz02.gf");
                    this.sliderKnobImage = ImageLoader.load("/setup/sz03.gf");
                    this.settingsBar2Image = ImageLoader.load("/setup/sz04.gf");
                    this.sliderTrackImage = ImageLoader.load("/setup/sz05.gf");
                    this.sliderWidth = (short) (this.sliderTrackImage.getWidth() - 30);
                }
                g.drawImage(this.settingsPanelImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, 3);
                if (this.state == 3) {
                    UiUtil.drawFrame(g, this.uiSpriteImage, this.uiSpriteImage.getWidth(), this.uiSpriteImage.getHeight() / 6, 1, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - this.settingsPanelImage.getHeight() / 2 + 10, 17, 0);
                    g.drawImage(this.settingsBarImage, GameConfig.screenSize[0] / 2 - this.settingsPanelImage.getWidth() / 2 + 50, GameConfig.screenSize[1] / 2 - 10, 3);
                    g.drawImage(this.sliderTrackImage, GameConfig.screenSize[0] / 2 + 38, GameConfig.screenSize[1] / 2 - 10, 3);
                    // The knob's left edge travels trackWidth - 30 pixels as volume goes from 0 to
                    // 100. For example, with a 230-pixel track and volume 50: centre + 32 - 115 +
                    // 100 = centre + 17. handleClick recomputes the same position for its hit
                    // test.
                    int knobX = GameConfig.screenSize[0] / 2 + 32 - this.sliderTrackImage.getWidth() / 2;
                    g.drawImage(this.sliderKnobImage, knobX + GameData.volume * (this.sliderTrackImage.getWidth() - 30) / 100, GameConfig.screenSize[1] / 2 - 10 - this.sliderKnobImage.getHeight() / 2, 20);
                    g.drawImage(this.settingsBar2Image, GameConfig.screenSize[0] / 2 - 20, GameConfig.screenSize[1] / 2 + 50, 3);
                    UiUtil.drawNumber(g, GameData.volume, GameConfig.screenSize[0] / 2 + 30, GameConfig.screenSize[1] / 2 + 50 - 5, this.digitImage, 12, 15, 20);
                } else if (this.state == 4) {
                    UiUtil.drawFrame(g, this.uiSpriteImage, this.uiSpriteImage.getWidth(), this.uiSpriteImage.getHeight() / 6, 2, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - this.settingsPanelImage.getHeight() / 2 + 10, 17, 0);
                    g.setColor(16777215);
                    for (int i = 0; i < this.aboutLines.length; i++) {
                        g.drawString(this.aboutLines[i], GameConfig.screenSize[0] / 2 - this.settingsPanelImage.getWidth() / 2 + 15, GameConfig.screenSize[1] / 2 - 40 + (UiUtil.fontHeight + 1) * i, 20);
                    }
                } else if (this.state == 10) {
                    g.setColor(16777215);
                    String[] confirmWrapped = UiUtil.wrapText("确定关闭程序进入联网界面？", this.settingsPanelImage.getWidth() - 30);
                    for (int i = 0; i < confirmWrapped.length; i++) {
                        g.drawString(confirmWrapped[i], GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - this.settingsPanelImage.getHeight() / 2 + 20 + UiUtil.fontHeight * i, 17);
                    }
                    g.drawString("是", GameConfig.screenSize[0] / 2 - this.settingsPanelImage.getWidth() / 2 + 15, GameConfig.screenSize[1] / 2 + this.settingsPanelImage.getHeight() / 2 - 8, 36);
                    // The No label is right-aligned 15 pixels inside the panel's right edge by
                    // subtracting its own width.
                    g.drawString("否", GameConfig.screenSize[0] / 2 + this.settingsPanelImage.getWidth() / 2 - 15 - UiUtil.uiFont.stringWidth("否"), GameConfig.screenSize[1] / 2 + this.settingsPanelImage.getHeight() / 2 - 8, 36);
                }
            }
        }
    }

    /**
     * Loads the two grain images and seeds ten particles at x 190..390, y 57..300, kind 0..2.
     * Then, on every frame, draws and moves each particle. Only the role screen calls this.
     */
    private final void paintGrain(Graphics g) {
        if (this.grainLightImage == null) {
            this.grainLightImage = ImageLoader.load("/pic/grain1.gf");
        }
        if (this.grainDarkImage == null) {
            this.grainDarkImage = ImageLoader.load("/pic/grain2.gf");
        }
        if (this.grainParticles == null) {
            this.grainParticles = new short[10][3];
            for (int i = 0; i < this.grainParticles.length; i++) {
                this.grainParticles[i][0] = (short) Gfx.randomInt(190, 390);
                this.grainParticles[i][1] = (short) Gfx.randomInt(57, 300);
                this.grainParticles[i][2] = (short) Gfx.randomInt(0, 2);
            }
        }
        // Particles drift upward and respawn near the bottom once they leave the top
        for (int i = 0; this.grainParticles != null && i < this.grainParticles.length; i++) {
            if (this.grainParticles[i][2] == 1) {
                g.drawImage(this.grainLightImage, this.grainParticles[i][0], this.grainParticles[i][1], 3);
            } else if (this.grainParticles[i][2] == 2) {
                g.drawImage(this.grainDarkImage, this.grainParticles[i][0], this.grainParticles[i][1], 3);
            }
            // A particle moves up 2 pixels per frame. One seeded at y 57 passes the limit after 27
            // frames (57 - 54 = 3, below 5). It then respawns lower, at y 247..300, with a new x
            // and kind.
            this.grainParticles[i][1] -= 2;
            if (this.grainParticles[i][1] < 5) {
                this.grainParticles[i][0] = (short) Gfx.randomInt(190, 390);
                this.grainParticles[i][1] = (short) Gfx.randomInt(247, 300);
                this.grainParticles[i][2] = (short) Gfx.randomInt(0, 2);
            }
        }
    }

    /**
     * Maps a tap at (x, y) to an action for the current state. Each branch tests its own hit
     * boxes, which mirror the positions paint uses. On the slot screen, one tap is tested against
     * both the slot columns and the bottom buttons.
     */
    public final void handleClick(int x, int y) {
        if (this.state == 2) {
            if (this.subState == 0) {
                // The back box, 56 by 60 pixels at the top-left corner, returns to the title menu.
                if (UiUtil.hitTest(0, 0, 56, 60, x, y, 0, 0)) {
                    this.state = 1;
                    return;
                }
                // Same grid formula as in paint. optionsImage only exists after paint has drawn
                // state 2 once.
                for (byte i = 0; i < 8; i = (byte) (i + 1)) {
                    if (UiUtil.hitTest(GameConfig.screenSize[0] / 2 - 18 - this.optionsImage.getWidth() + 129 * (i / 4), 100 + 53 * (i % 4), this.optionsImage.getWidth(), this.optionsImage.getHeight() / 8, x, y, 0, 0)) {
                        this.selectedItem = i;
                        this.descLines = null;
                        // Wraps the topic's text once here, to the screen width minus 80, so paint
                        // reuses descLines.
                        this.descLines = UiUtil.wrapText(this.helpTable[this.selectedItem][1], GameConfig.screenSize[0] - 80);
                        this.subState = 1;
                        return;
                    }
                }
                return;
            }
            if (this.subState == 1 && UiUtil.hitTest(0, 0, 56, 60, x, y, 0, 0)) {
                this.subState = 0;
            }
        } else if (this.state == 4) {
            // Any tap outside the about panel closes it. Taps inside do nothing.
            if (!UiUtil.hitTest(GameConfig.screenSize[0] / 2 - this.settingsPanelImage.getWidth() / 2, GameConfig.screenSize[1] / 2 - this.settingsPanelImage.getHeight() / 2, this.settingsPanelImage.getWidth(), this.settingsPanelImage.getHeight(), x, y, 0, 0)) {
                this.state = 1;
            }
        } else if (this.state == 3) {
            if (UiUtil.hitTest(GameConfig.screenSize[0] / 2 - this.settingsPanelImage.getWidth() / 2, GameConfig.screenSize[1] / 2 - this.settingsPanelImage.getHeight() / 2, this.settingsPanelImage.getWidth(), this.settingsPanelImage.getHeight(), x, y, 0, 0)) {
                // Same knob position as drawn by paint for the current GameData.volume.
                int knobX = GameConfig.screenSize[0] / 2 + 32 - this.sliderTrackImage.getWidth() / 2 + GameData.volume * (this.sliderTrackImage.getWidth() - 30) / 100;
                if (UiUtil.hitTest(knobX, GameConfig.screenSize[1] / 2 - 10 - this.sliderKnobImage.getHeight() / 2, this.sliderKnobImage.getWidth(), this.sliderKnobImage.getHeight(), x, y, 0, 0)) {
                    // Only flags the press and records the knob position. The volume itself is not
                    // changed here.
                    this.pendingGemX = knobX;
                    this.sliderActive = true;
                }
            } else {
                // A tap outside the volume panel returns to the menu.
                this.state = 1;
            }
        } else if (this.state == 1) {
            // Start scans every record store name. A match with the role record calls
            // SaveData.reload, and a match with a slot record marks that slot in saveExists. A
            // null list skips the loop.
            if (UiUtil.hitTest(432, 38, 173, 41, x, y, 0, 0)) {
                this.recordStoreNames = RecordStore.listRecordStores();
                for (byte i = 0; this.recordStoreNames != null && i < this.recordStoreNames.length; i = (byte) (i + 1)) {
                    if (this.recordStoreNames[i].equals(SaveData.roleRecord)) {
                        SaveData.reload();
                    }
                    if (this.recordStoreNames[i].equals(SaveData.slotRecord1)) {
                        this.saveExists[0] = true;
                    } else if (this.recordStoreNames[i].equals(SaveData.slotRecord2)) {
                        this.saveExists[1] = true;
                    } else if (this.recordStoreNames[i].equals(SaveData.slotRecord3)) {
                        this.saveExists[2] = true;
                    }
                }
                // Debug dump of the stored role ids
                short[] roleIds = SaveData.roleIds;
                String label = "Rms.roleId";
                if (roleIds == null) {
                    System.out.println(label + " is null!");
                } else {
                    System.out.println(label + "={");
                    for (int i = 0; i < roleIds.length; i++) {
                        if (i < roleIds.length - 1) {
                            System.out.println("" + roleIds[i] + ",");
                        } else {
                            System.out.println("" + roleIds[i]);
                        }
                    }
                    System.out.println(" }");
                    System.out.println("length=" + roleIds.length);
                }
                // Face animations for occupied slots are reloaded each time the slot screen opens.
                for (byte i = 0; i < SaveData.slotStatus.length; i = (byte) (i + 1)) {
                    if (SaveData.slotStatus[i] == 1) {
                        this.saveFaces[i] = new Animation();
                        this.saveFaces[i].load("/face/" + SaveData.roleIds[i] + ".av");
                    }
                }
                this.state = 7;
            } else if (UiUtil.hitTest(454, 88, 173, 41, x, y, 0, 0)) {
                this.state = 3;
            } else if (UiUtil.hitTest(464, 138, 173, 41, x, y, 0, 0)) {
                this.state = 4;
            } else if (UiUtil.hitTest(464, 188, 173, 41, x, y, 0, 0)) {
                this.subState = 0;
                this.state = 2;
            } else if (UiUtil.hitTest(454, 238, 173, 41, x, y, 0, 0)) {
                // The fifth button acts only when GameInfo.extraItem equals one exact label.
                // Otherwise the tap is ignored.
                if (GameInfo.extraItem != null && GameInfo.extraItem.equals("QQ游戏中心")) {
                    this.state = 10;
                }
            } else if (UiUtil.hitTest(432, 288, 173, 41, x, y, 0, 0)) {
                // The last button exits. A MIDletStateChangeException is only printed.
                try {
                    Main.self.destroyApp(true);
                } catch (MIDletStateChangeException err) {
                    err.printStackTrace();
                }
            }
        } else if (this.state == 7) {
            // The back box, 56 by 50 pixels, clears the selection and returns to the menu.
            if (UiUtil.hitTest(0, 0, 56, 50, x, y, 0, 0)) {
                this.slotSelected = false;
                this.state = 1;
            } else {
                for (byte i = 0; i < 3; i = (byte) (i + 1)) {
                    // Slot columns are 176 by 278 pixels, matching the highlight frame. A tap on
                    // an empty slot goes straight to role selection. A tap on an occupied slot
                    // only selects it.
                    if (UiUtil.hitTest(31 + i * 199, 23, 176, 278, x, y, 0, 0)) {
                        GameData.selectedSlot = i;
                        this.slotSelected = true;
                        if (SaveData.slotStatus[i] == 0) {
                            this.state = 8;
                        }
                        break;
                    }
                }
                if (this.slotSelected) {
                    // The left bottom button opens the delete dialog for the selected slot.
                    if (UiUtil.hitTest(13, 317, 84, 40, x, y, 0, 0)) {
                        this.state = 9;
                    } else if (UiUtil.hitTest(GameConfig.screenSize[0] - 13 - 84, 317, 84, 40, x, y, 0, 0) && SaveData.slotStatus[GameData.selectedSlot] > 0) {
                        GameData.selectedRoleId = (byte) SaveData.roleIds[GameData.selectedSlot];
                        byte slotIndex;
                        // If the slot's record store was found, the game loads into a new
                        // MapScreen: the canvas switches to state 4 and drops this menu,
                        // SaveData.loadSlot runs, and then loadLevel is given
                        // GameData.currentLevel. An occupied slot without its store starts a new
                        // game through Main.self.newGame instead.
                        if (this.saveExists[slotIndex = GameData.selectedSlot]) {
                            GameCanvas.instance.battleScreen = new MapScreen();
                            MapScreen target = GameCanvas.instance.battleScreen;
                            GameCanvas.state = 4;
                            GameCanvas.instance.menuScreen = null;
                            SaveData.loadSlot(slotIndex);
                            target.loadLevel(GameData.currentLevel);
                        } else {
                            Main.self.newGame();
                        }
                    }
                } else {
                    // With no slot selected, any other tap only shows a message asking the player
                    // to choose a save first.
                    GameCanvas.instance.showMessage("请先选择存档", 10);
                }
            }
        } else if (this.state == 8) {
            // Five role buttons of 162 by 41 pixels at y 44 + 51i. The portrait is reloaded only
            // when the role actually changes.
            for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                if (UiUtil.hitTest(20, 44 + i * 51, 162, 41, x, y, 0, 0)) {
                    if (this.selectedRole != i) {
                        this.selectedRole = i;
                        this.rolePicImage = ImageLoader.load("/pic/rolePic" + (this.selectedRole + 1) + ".jpg");
                    }
                    break;
                }
            }
            if (UiUtil.hitTest(13, 317, 84, 40, x, y, 0, 0)) {
                boolean locked = false;
                // Confirming the fifth role while it is locked calls StageController.enterStage(2)
                // instead of creating a slot.
                if (this.selectedRole == 4 && !SaveData.role5Unlocked) {
                    locked = true;
                }
                if (locked) {
                    StageController.enterStage(2);
                } else {
                    // The role id is stored starting at 1. Only a true result from
                    // SaveData.setSlot refreshes the faces and returns to the slot list. Otherwise
                    // the role screen stays.
                    GameData.selectedRoleId = (byte) (this.selectedRole + 1);
                    if (SaveData.setSlot(GameData.selectedSlot, false)) {
                        for (byte i = 0; i < SaveData.slotStatus.length; i = (byte) (i + 1)) {
                            if (SaveData.slotStatus[i] == 1) {
                                this.saveFaces[i] = new Animation();
                                this.saveFaces[i].load("/face/" + SaveData.roleIds[i] + ".av");
                            }
                        }
                        this.state = 7;
                    }
                }
            } else if (UiUtil.hitTest(GameConfig.screenSize[0] - 13 - 84, 317, 84, 40, x, y, 0, 0)) {
                this.slotSelected = false;
                this.state = 7;
            }
        } else if (this.state == 9) {
            // Yes is the 80 by 40 box at the dialog's bottom-left, and No the matching box at its
            // bottom-right. Both sit 40 pixels above the dialog's lower edge, which is raised 10
            // pixels like the dialog image.
            if (UiUtil.hitTest(GameConfig.screenSize[0] / 2 - this.dialogImage.getWidth() / 2, GameConfig.screenSize[1] / 2 + this.dialogImage.getHeight() / 2 - 10 - 40, 80, 40, x, y, 0, 0)) {
                // Clears the slot's status, calls SaveData.setSlot with true, and then removes the
                // slot's record store, whose name is a fixed prefix plus slot number 1..3.
                SaveData.slotStatus[GameData.selectedSlot] = 0;
                SaveData.setSlot(GameData.selectedSlot, true);
                try {
                    // Opening with create set to true makes sure the store exists, so
                    // deleteRecordStore does not throw RecordStoreNotFoundException for a slot
                    // that was never saved. The store is closed first because MIDP refuses to
                    // delete a store that is still open. Record store errors are only printed, and
                    // the dialog closes anyway.
                    RecordStore store = RecordStore.openRecordStore("moonic_wztx" + (GameData.selectedSlot + 1), true);
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("moonic_wztx" + (GameData.selectedSlot + 1));
                } catch (RecordStoreFullException err2) {
                    err2.printStackTrace();
                } catch (RecordStoreNotFoundException err2) {
                    err2.printStackTrace();
                } catch (RecordStoreException err2) {
                    err2.printStackTrace();
                }
                // Clearing saveExists makes a later Enter on this slot start a new game rather
                // than load one.
                this.saveExists[GameData.selectedSlot] = false;
                this.slotSelected = false;
                this.state = 7;
            } else if (UiUtil.hitTest(GameConfig.screenSize[0] / 2 + this.dialogImage.getWidth() / 2 - 80, GameConfig.screenSize[1] / 2 + this.dialogImage.getHeight() / 2 - 10 - 40, 80, 40, x, y, 0, 0)) {
                // No returns to the slot list and keeps the current selection.
                this.state = 7;
            }
        } else if (this.state == 10) {
            // The Yes box is at the panel's bottom-left and No at its bottom-right. Each is 30
            // pixels plus the width of the No label wide, and 16 pixels plus one font line tall,
            // covering the labels paint draws 8 pixels above the panel's bottom edge.
            if (UiUtil.hitTest(GameConfig.screenSize[0] / 2 - this.settingsPanelImage.getWidth() / 2, GameConfig.screenSize[1] / 2 + this.settingsPanelImage.getHeight() / 2 - 16 - UiUtil.fontHeight, 30 + UiUtil.uiFont.stringWidth("否"), 16 + UiUtil.fontHeight, x, y, 0, 0)) {
                try {
                    // Requests the platform URL when one is set, then exits. A failed request is
                    // printed, and the exit still happens.
                    if (GameInfo.platformUrl != null) {
                        Main.self.platformRequest(GameInfo.platformUrl);
                    }
                } catch (Exception err3) {
                    err3.printStackTrace();
                }
                try {
                    Main.self.destroyApp(true);
                } catch (MIDletStateChangeException err3) {
                    err3.printStackTrace();
                }
            } else if (UiUtil.hitTest(GameConfig.screenSize[0] / 2 + this.settingsPanelImage.getWidth() / 2 - (30 + UiUtil.uiFont.stringWidth("否")), GameConfig.screenSize[1] / 2 + this.settingsPanelImage.getHeight() / 2 - 16 - UiUtil.fontHeight, 30 + UiUtil.uiFont.stringWidth("否"), 16 + UiUtil.fontHeight, x, y, 0, 0)) {
                // No closes the prompt and returns to the title menu.
                this.state = 1;
            }
        }
    }
}
