/*
 * Runs a shop screen that slides in over the map image, shows a 2×4 grid of item icons with a
 * selection marker and description text, and slides back out. The constructor switches the battle
 * screen to mode 6, starts phase 1 and loads images plus the item list for the player's level.
 * paint advances the slide by 20 percent per frame in phases 1 and 3 and draws the static shop in
 * phase 2. When the slide-out reaches 0 it clears battleScreen.equipPanel and returns the screen
 * to mode 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen {
    public byte phase; // 1 slide in, 2 active, 3 slide out
    public byte showTip;

    /**
     * Upper bound of the slide, in percent of screen width.
     */
    private byte maxSlide;
    /**
     * Slide progress from 0 to 100 percent; slideX is derived from it.
     */
    private byte slideHeight;
    private int slideX = 0;

    /**
     * Cells are 68 pixels apart horizontally and 87 vertically.
     */
    byte gridRows = 2;
    byte gridCols = 4;

    private Image shopBackground;
    private Image titleImage;
    private Image uiImage;
    Image tipImage;
    private Image tipFrame;
    /**
     * At most 7 item ids; icon slot 0 is a fixed icon, so slot k shows equipIds[k - 1].
     */
    short[] equipIds;
    short attrValue;
    private Image[] equipImages;
    /**
     * Top-left of the grid; each icon is centred 24 pixels in from its cell corner.
     */
    short[] origin = new short[] {50, 102};
    Image equipFrame;
    /**
     * Cell 0 is the fixed icon; any other value k refers to equipIds[k - 1].
     */
    byte selectedIndex;
    short tipX;
    short tipY;
    String[] descLines;
    boolean tipVisible;
    byte tipMode;

    public ShopScreen() {
        GameCanvas.instance.battleScreen.mode = 6;
        this.phase = 1;
        this.showTip = 0;
        this.maxSlide = 100;
        this.loadResources();
    }

    private void loadResources() {
        this.shopBackground = ImageLoader.load("/pic/shop.jpg");
        this.uiImage = ImageLoader.load("/pic/uishop.gf");
        this.titleImage = ImageLoader.load("/pic/yellowWord.gf");
        // stats[0] is 1-based and picks the skillTable row, clamped to the last row; level 12 with
        // 10 rows uses row 9.
        int idx = GameData.playerData.stats[0] - 1;
        if (GameData.playerData.stats[0] > GameData.skillTable.length) {
            idx = GameData.skillTable.length - 1;
        }
        // Trimming to 7 keeps 8 icons, exactly filling the 2×4 grid.
        if (GameData.skillTable[idx].length > 7) {
            this.equipIds = Gfx.firstN(GameData.skillTable[idx], 7);
        } else {
            this.equipIds = GameData.skillTable[idx];
        }
        this.equipImages = new Image[this.equipIds.length + 1];
        this.equipImages[0] = ImageLoader.load("/equip/ys.gf");
        for (int i = 1; i < this.equipImages.length; i++) {
            // Each icon file name comes from column 2 of the item's equipTable row.
            this.equipImages[i] = ImageLoader.load(new StringBuffer().append("/equip/").append(GameData.equipTable[GameData.findEquipRow(this.equipIds[i - 1])][2]).append(".gf").toString());
        }
        this.equipFrame = ImageLoader.load("/equip/ys.gf");
        this.selectedIndex = 0;
        // For level L and stats[1] S this is (L × (3L + 67) − S) × 2; L 5 and S 100 give (410 −
        // 100) × 2 = 620, stored as a short.
        this.attrValue = (short) ((GameData.playerData.stats[0] * ((3 * GameData.playerData.stats[0]) + 67) - GameData.playerData.stats[1]) << 1);
        // The description opens with a title line and a line naming the next level, stats[0] + 1.
        this.descLines = UiUtil.appendLine(this.descLines, "\u79d8\u6cd5\u4e4b\u836f");
        this.descLines = UiUtil.appendLine(this.descLines, new StringBuffer().append("\u4eba\u7269\u5347\u81f3 ").append(GameData.playerData.stats[0] + 1).append("\u7ea7").toString());
    }

    public final void paint(Graphics g) {
        // The map is drawn left-anchored at slideX and the shop right-anchored at slideX, so the
        // shop's right edge follows slideX. At 20 percent per frame it takes 5 frames; a 640-pixel
        // screen at 40 percent gives slideX 256.
        if (this.phase == 1) {
            g.drawImage(GameCanvas.instance.battleScreen.mapImage, this.slideX, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.shopBackground, this.slideX, 0, Graphics.TOP | Graphics.RIGHT);
            if (this.slideHeight < this.maxSlide)
                this.slideHeight = (byte) (this.slideHeight + 20);
            else
                this.slideHeight = this.maxSlide;
            this.slideX = (GameConfig.screenSize[0] * this.slideHeight) / 100;
            if (this.slideHeight >= 100)
                this.phase = 2;
        } else if (this.phase == 2) {
            g.drawImage(this.shopBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            UiUtil.drawNumberImage(g, GameData.gold, 125, 327, this.titleImage, 15, 18, Graphics.VCENTER | Graphics.HCENTER);
            // Marker under the selected cell: index 5 is column 1, row 1, centred at (142, 213).
            g.drawImage(this.uiImage, this.origin[0] + 24 + ((this.selectedIndex % this.gridCols) * 68), this.origin[1] + 24 + ((this.selectedIndex / this.gridCols) * 87), Graphics.VCENTER | Graphics.HCENTER);
            for (int i = 0; i < this.equipImages.length; i++) {
                int row = i / this.gridCols;
                int col = i % this.gridCols;
                g.drawImage(this.equipImages[i], this.origin[0] + 24 + (col * 68), this.origin[1] + 24 + (row * 87), Graphics.VCENTER | Graphics.HCENTER);
            }
            // equipFrame is drawn at the tip position only while tipVisible, and always at the
            // fixed preview spot.
            if (this.equipFrame != null) {
                if (this.tipVisible)
                    g.drawImage(this.equipFrame, this.tipX, this.tipY, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.equipFrame, 387, 89, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (this.descLines != null) {
                UiUtil.drawOutlineText(g, this.descLines[0], 426, 91 - (UiUtil.fontHeight / 2), 0xEAFDFF, 0x2A6DD5, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xEDF5F7);
                for (int i = 1; i < this.descLines.length; i++) {
                    // The last description line turns red when the player's level is below column
                    // 12 of the selected item's equipTable row; cell 0 is never checked.
                    if (this.selectedIndex != 0 && i == this.descLines.length - 1
                            && GameData.playerData.stats[0] < UiUtil.parseInt(GameData.equipTable[GameData.findEquipRow(this.equipIds[this.selectedIndex - 1])][12])) {
                        g.setColor(0xFF0000);
                        g.drawString(this.descLines[i], 370, 128 + ((i - 1) * (UiUtil.fontHeight + 1)), Graphics.TOP | Graphics.LEFT);
                    } else {
                        UiUtil.drawOutlineText(g, this.descLines[i], 370, 128 + ((i - 1) * (UiUtil.fontHeight + 1)), 0xEDF5F7, 0x334956, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // The number is drawn only when positive.
            if (this.attrValue > 0)
                UiUtil.drawNumberImage(g, this.attrValue, 557, 275, this.titleImage, 15, 18, Graphics.BOTTOM | Graphics.HCENTER);
            if (this.showTip == 1) {
                // Tip images load on first use and are kept afterwards.
                if (this.tipImage == null)
                    this.tipImage = ImageLoader.load("/pic/tk01.gf");
                if (this.tipFrame == null)
                    this.tipFrame = ImageLoader.load("/pic/tk02.gf");
                g.drawImage(this.tipImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER);
                // tipFrame is a vertical strip of 7 frames; tipMode 1 shows frame 4 and any other
                // mode frame 3.
                if (this.tipMode == 1) {
                    UiUtil.drawImageFrame(g, this.tipFrame, this.tipFrame.getWidth(), this.tipFrame.getHeight() / 7, 4, GameConfig.screenSize[0] / 2 + 15,
                            (GameConfig.screenSize[1] / 2) - (this.tipImage.getHeight() / 2) + 45, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else {
                    UiUtil.drawImageFrame(g, this.tipFrame, this.tipFrame.getWidth(), this.tipFrame.getHeight() / 7, 3, GameConfig.screenSize[0] / 2 + 15,
                            (GameConfig.screenSize[1] / 2) - (this.tipImage.getHeight() / 2) + 45, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        } else if (this.phase == 3) {
            // The reverse of phase 1, stepping down by 20 until the slide reaches 0.
            g.drawImage(GameCanvas.instance.battleScreen.mapImage, this.slideX, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.shopBackground, this.slideX, 0, Graphics.TOP | Graphics.RIGHT);
            if (this.slideHeight > 20)
                this.slideHeight = (byte) (this.slideHeight - 20);
            else
                this.slideHeight = 0;
            this.slideX = (GameConfig.screenSize[0] * this.slideHeight) / 100;
            // At 0 the battle screen drops equipPanel and returns to mode 1.
            if (this.slideHeight == 0) {
                GameCanvas.instance.battleScreen.equipPanel = null;
                GameCanvas.instance.battleScreen.mode = 1;
            }
        }
    }
}
