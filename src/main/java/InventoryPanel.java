/*
 * Draws the current role's character sheet with a scrollable grid of owned equipment, and turns
 * key presses into cursor moves, equip and unequip actions and sales. paint renders from these
 * fields and the shared GameData on each call, while onKeyPressed changes cursor, scrollRow, mode,
 * menuIndex and menuItems and edits GameData's equipment list, the role's slots and the money. The
 * mode field ties them together: 0 browses the grid with a tooltip, 2 shows an action menu whose
 * labels onKeyPressed builds just before switching to it, and 1 is a sell confirmation reached
 * from that menu. The right soft key in mode 0 closes the panel, then saves and reloads the
 * current save slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryPanel
{
    /**
     * 1 plays the slide-in animation in paint and 2 shows the panel; the constructor starts at 2.
     */
    private byte state;
    /**
     * 0 browses the grid, 1 waits for a sell confirmation, 2 shows the action menu; paint and
     * onKeyPressed both branch on it.
     */
    private byte mode;
    /**
     * Percent at which the slide-in stops; progress climbs toward it by 20 per painted frame.
     */
    private byte maxProgress;
    private byte progress;
    /**
     * Pixel offset of the slide-in: the screen width scaled by the progress percent.
     */
    private int progressWidth;
    private byte visibleRows;
    private byte visibleCols;
    /**
     * Index of the selected cell over the whole grid, from 0 to goodsMaxNum - 1; it may point past
     * the end of equipList, in which case no tooltip or menu appears.
     */
    private short cursor;
    /**
     * First grid row drawn; visible row r, column c holds index (scrollRow + r) * visibleCols + c.
     */
    private byte scrollRow;
    /**
     * Rebuilt on every painted frame for the item under the cursor.
     */
    private String[] tipLines;
    /**
     * Selected row in menuItems; reset to 0 whenever the menu closes.
     */
    private byte menuIndex;
    /**
     * Confirm handling compares the chosen label against these exact strings, so labels and checks
     * must change together.
     */
    private String[] menuItems;
    private Image roleBackground;
    private Image uiImage;
    private Image wordImage;
    private Image windowImage;
    private Image fingerImage;
    private Image wearImage;
    private Image hintImage;
    private Image hintChooseImage;
    /**
     * Equipment icon sheet laid out 11 icons of 18 by 18 pixels per row.
     */
    private Image iconImage;
    private Image frameImage;
    
    public InventoryPanel() {
        this.progressWidth = 0;
        this.visibleRows = 3;
        this.visibleCols = 7;
        // mode 2 is only entered after onKeyPressed replaces these labels, so this array is never
        // drawn.
        this.menuItems = new String[] { "读取存档", "删除存档" };
        this.visibleRows = 3; this.visibleCols = 7;
        // The panel opens directly in state 2, so the slide-in branch of paint is skipped. The
        // scene is switched to mode 4 while this panel is shown.
        GameCanvas.instance.scene.mode = 4; this.state = 2;
        this.mode = 0; this.maxProgress = 100; this.scrollRow = 0;
        this.wordImage = ImageLoader.load("/pic/yellowWord.gf");
        this.uiImage = ImageLoader.load("/pic/ui04.gf");
        this.roleBackground = Draw.loadImage("/pic/roleui.gf");
        this.windowImage = ImageLoader.load("/pic/okno.gf");
        this.fingerImage = ImageLoader.load("/pic/finger.gf");
        this.wearImage = ImageLoader.load("/pic/wear.gf");
        this.frameImage = ImageLoader.load("/pic/ui14.gf");
        
        // The grid loop also checks equipList before drawing any icon from this sheet.
        if (GameData.equipList != null) {
            this.iconImage = ImageLoader.load("/equip/icon_equip.gf");
        }
        if (!GameConfig.model.equals("N7610")) {
            ImageLoader.clear();
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (this.state == 1) {
            // slide-in animation of the panel
            graphics.drawImage(GameCanvas.instance.scene.mapImage, this.progressWidth, 0, 20);
            graphics.drawImage(this.roleBackground, this.progressWidth, 0, 24);
            if (this.progress < this.maxProgress) {
                this.progress += 20;
            }
            else {
                this.progress = this.maxProgress;
            }
            // Example: on a 240 pixel wide screen, progress 40 gives 240 * 40 / 100 = 96; on the
            // fifth frame progress reaches 100 and the state switches to 2.
            this.progressWidth = GameConfig.screenSize[0] * this.progress / 100;
            if (this.progress >= 100) {
                this.state = 2;
                this.mode = 0;
                return;
            }
        }
        else if (this.state == 2) {
            if (this.roleBackground != null) {
                graphics.drawImage(this.roleBackground, 0, 0, 20);
            }
            graphics.drawImage(GameData.currentRole.portrait, 49, 84, 33);
            // roleId is 1-based, so one is subtracted to index roleTable.
            Util.drawOutlined(graphics, GameData.roleTable[GameData.currentRole.roleId - 1][1], 49, 98, 12774653, 143743, 33);
            graphics.setClip(0, 0, GameConfig.screenSize[0], GameConfig.screenSize[1]);
            for (int n = 0; n < 4; ++n) {
                // stats 11 to 14 go in one row 36 pixels apart and stats 15 to 17 in the next, 41
                // pixels apart, using the digit strip in uiImage.
                Util.drawNumber(graphics, GameData.currentRole.stats[n + 11], 114 + n * 36, 52, this.uiImage, 6, 7, 33);
            }
            for (int n = 0; n < 3; ++n) {
                Util.drawNumber(graphics, GameData.currentRole.stats[n + 15], 129 + n * 41, 84, this.uiImage, 6, 7, 33);
            }
            Util.drawNumber(graphics, GameData.currentRole.stats[0], 63, 110, this.wordImage, 6, 8, 3);
            Util.drawNumber(graphics, GameData.currentRole.stats[10], 63, 128, this.wordImage, 6, 8, 3);
            // Draws one 6 by 8 cell from x 60 of the word image, centered between the
            // right-aligned stats[1] and the left-aligned value after it.
            graphics.drawRegion(this.wordImage, 60, 0, 6, 8, 0, 60, 146, 3);
            Util.drawNumber(graphics, GameData.currentRole.stats[1], 54, 142, this.wordImage, 6, 8, 24);
            // Derived as s * (3s + 67) from stats[0]; for stats[0] = 5 this is 5 * 82 = 410.
            Util.drawNumber(graphics, GameData.currentRole.stats[0] * (GameData.currentRole.stats[0] * 3 + 67), 66, 142, this.wordImage, 6, 8, 20);
            // Anchor 36 is BOTTOM|RIGHT, so the money figure ends at x 189.
            Util.drawNumber(graphics, GameData.money, 189, 194, this.wordImage, 6, 8, 36);
            for (int n = 0; n < this.visibleRows; ++n) {
                for (int n2 = 0; n2 < this.visibleCols; ++n2) {
                    // Bounds and null checks leave missing entries blank; with scrollRow 1, row 0,
                    // column 2 the index is 1 * 7 + 2 = 9.
                    if (GameData.equipList != null && (this.scrollRow + n) * this.visibleCols + n2 < GameData.equipList.length && GameData.equipList[(this.scrollRow + n) * this.visibleCols + n2 ] != null) {
                        // iconIndex is 1-based: iconIndex 13 gives sheet column 12 % 11 = 1 and
                        // row 12 / 11 = 1, so the source starts at 18,18; cells sit 26 pixels
                        // apart from 34,210.
                        graphics.drawRegion(this.iconImage, (GameData.equipList[(this.scrollRow+n) * this.visibleCols + n2 ].iconIndex - 1) % 11 * 18, (GameData.equipList[(this.scrollRow+n) * this.visibleCols + n2 ].iconIndex - 1) / 11 * 18, 18, 18, 0, 34 + n2 * 26, 210 + n * 26, 3);
                        if (GameData.equipList[(this.scrollRow+n) * this.visibleCols + n2 ].equipped) {
                            graphics.drawImage(this.wearImage, 34 + n2 * 26 + 4, 210 + n * 26 + 4, 3);
                        }
                    }
                }
            }
            for (int n = 0; GameData.currentRole.equipSlots != null && n < GameData.currentRole.equipSlots.length; ++n) {
                if (GameData.currentRole.equipSlots[n] != null) {
                    // Slots are drawn two per row, 63 pixels apart across and 34 down, so slot 3
                    // lands at 179,142.
                    graphics.drawRegion(this.iconImage, (GameData.currentRole.equipSlots[n].iconIndex - 1) % 11 * 18, (GameData.currentRole.equipSlots[n].iconIndex - 1) / 11 * 18, 18, 18, 0, 116 + n % 2 * 63, 108 + n / 2 * 34, 3);
                }
            }
            // The divisor is the largest scrollRow the down key allows, so the indicator travels
            // 60 pixels; with goodsMaxNum 49 that is 49 / 7 - 3 = 4, and scrollRow 2 puts it at
            // 206 + 30 = 236.
            graphics.drawImage(this.frameImage, 215, 206 + this.scrollRow * 60 / (ConfigLoader.goodsMaxNum / this.visibleCols - this.visibleRows), 3);
            if (this.mode == 0) {
                // Cursor position inside the visible block; cursor 10 with scrollRow 1 gives 3,
                // the fourth cell of the top visible row.
                final short n3 = (short)(this.cursor - this.scrollRow * this.visibleCols);
                if (this.fingerImage != null) {
                    graphics.drawImage(this.fingerImage, 24 + n3 % this.visibleCols  * 26 - GameCanvas.instance.blinkPhase, 210 + n3 / this.visibleCols  * 26, 3);
                }
                if (GameData.equipList != null && this.cursor < GameData.equipList.length) {
                    int n4 = 34 + n3 % this.visibleCols  * 26;
                    // The box fits six lines of fontHeight + 1 plus 10 pixels of padding and ends
                    // at y 205 + row * 26, just above the hovered cell's center.
                    final int n5 = 205 + n3 / this.visibleCols  * 26 - (10 + 6 * (Util.fontHeight + 1));
                    // Width fits five characters plus 20 pixels of padding.
                    final int n6 = 5 * Util.charWidth + 20;
                    final int n7 = 10 + 6 * (Util.fontHeight + 1);
                    // keep the tooltip inside the screen
                    if (n4 + n6 > GameConfig.screenSize[0]) {
                        n4 -= n6;
                    }
                    Draw.drawTranslucentBox(graphics, n4, n5, n6, n7, 1317669, 15788720, 70, true);
                    this.tipLines = GameData.buildEquipTooltip(GameData.equipList[cursor].id, false);
                    for (int n9 = 0; this.tipLines != null && n9 < this.tipLines.length; ++n9) {
                        if (n9 == 0) {
                            Draw.drawBoldString(graphics, this.tipLines[n9], n4 + 10, n5 + 5, 1762299, 20);
                        }
                        else if (n9 == this.tipLines.length - 1 && GameData.equipList[cursor].stats[9] > GameData.currentRole.stats[0]) {
                            graphics.setColor(16711680);
                            graphics.drawString(this.tipLines[n9], n4 + 10, n5 + 5 + n9 * (Util.fontHeight + 1), 20);
                        }
                        else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.tipLines[n9], n4 + 10, n5 + 5 + n9 * (Util.fontHeight + 1), 20);
                        }
                    }
                    // The worn status is written on line index 5, the sixth row of the box.
                    if (GameData.equipList[cursor].equipped) {
                        graphics.setColor(1504576);
                        graphics.drawString("[已装备]", n4 + 10, n5 + 5 + 5 * (Util.fontHeight + 1), 20);
                    }
                    else {
                        graphics.setColor(16777215);
                        graphics.drawString("[未装备]", n4 + 10, n5 + 5 + 5 * (Util.fontHeight + 1), 20);
                    }
                }
            }
            else if (this.mode == 1) {
                // Hint images load on the first sell confirmation and are kept for later ones.
                if (this.hintImage == null) {
                    this.hintImage = ImageLoader.load("/pic/hint.gf");
                }
                if (this.hintChooseImage == null) {
                    this.hintChooseImage = ImageLoader.load("/pic/hintchoose.gf");
                }
                graphics.drawImage(this.hintImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, 3);
                // The frame height passed is a sixth of the choose image's height.
                Util.drawImageFrame(graphics, this.hintChooseImage, this.hintChooseImage.getWidth(), this.hintChooseImage.getHeight() / 6, 0, GameConfig.screenSize[0] / 2 + 10, GameConfig.screenSize[1] / 2 - 10, 3, 0);
            }
            else if (this.mode == 2) {
                int n10 = 20;
                // Menus with more than two items halve the row gap from 20 to 10 pixels.
                if (this.menuItems.length > 2) {
                    n10 = 10;
                }
                final int n11 = GameConfig.screenSize[0] / 2 - Util.charWidth - 5;
                // Centers the frame vertically on y 221; two items with fontHeight 12 give 221 -
                // (24 + 20) / 2 = 199.
                final int n12 = 221 - (this.menuItems.length * Util.fontHeight + 20) / 2;
                final int n13 = 2 * Util.charWidth + 10;
                Draw.drawFrame(graphics, n11, n12, n13, this.menuItems.length * Util.fontHeight + 10 + 20);
                for (int n14 = 0; n14 < this.menuItems.length; ++n14) {
                    if (this.menuIndex == n14) {
                        graphics.setColor(15589835);
                        graphics.fillRect(n11 + 1, n12 + 4 + (Util.fontHeight + n10) * n14, n13 - 2, Util.fontHeight + 2);
                        Util.drawOutlined(graphics, this.menuItems[n14], GameConfig.screenSize[0] / 2, n12 + 5 + (Util.fontHeight + n10) * n14, 9371643, 2314627, 17);
                    }
                    else {
                        graphics.setColor(15006972);
                        graphics.drawString(this.menuItems[n14], GameConfig.screenSize[0] / 2, n12 + 5 + (Util.fontHeight + n10) * n14, 17);
                    }
                }
                graphics.drawImage(this.fingerImage, GameConfig.screenSize[0] / 2 - n13 / 2 - GameCanvas.instance.blinkPhase, n12 + 5 + Util.fontHeight / 2 + (Util.fontHeight + n10) * this.menuIndex, 3);
            }
            Draw.drawSoftKeys(graphics, this.windowImage, 0, 2);
        }
    }
    
    public final void onKeyPressed(final int n) {
        if (this.mode == 0) {
            // Closing clears the scene's reference and moves it off mode 4, then writes the
            // current save slot and reads it back.
            if (n == KeyMapper.rightSoftCode) {
                GameCanvas.instance.scene.inventoryPanel = null;
                GameCanvas.instance.scene.mode = 7;
                Prefs.save(GameData.slotIndex, false);
                Prefs.loadSlot(GameData.slotIndex);
                return;
            }
            // The left soft key and key 8 open the action menu; every other key is tried as a
            // movement key.
            if (n != KeyMapper.leftSoftCode && n != 8) {
                if (n == 2) {
                    // Example: with scrollRow 2 and cursor 14, the first cell of the top visible
                    // row, the view scrolls to row 1 and the cursor becomes 13.
                    if (this.cursor > 0) {
                        if (this.scrollRow > 0 && this.cursor == this.scrollRow * this.visibleCols ) {
                            --this.scrollRow;
                        }
                        --this.cursor;
                        return;
                    }
                }
                else if (n == 5) {
                    // Movement is bounded by goodsMaxNum, not by equipList length, so empty cells
                    // can be selected.
                    if (this.cursor < ConfigLoader.goodsMaxNum - 1) {
                        ++this.cursor;
                        // Moving right onto the first cell of a row below the visible area
                        // scrolls down one row.
                        if (this.cursor >= (this.scrollRow + this.visibleRows) * this.visibleCols  && this.cursor %this.visibleCols == 0) {
                            // Example: scrollRow 0 and cursor 20 move to 21 = 3 * 7, the start of
                            // hidden row 3, so scrollRow becomes 1.
                            ++this.scrollRow;
                            return;
                        }
                        return;
                    }
                }
                else if (n == 1) {
                    // Moves up a whole row when one exists; on the top row it steps back a single
                    // cell instead.
                    if (this.cursor - this.visibleCols  >= 0) {
                        this.cursor -= this.visibleCols ;
                        if (this.scrollRow > 0 && this.cursor < this.scrollRow * this.visibleCols ) {
                            --this.scrollRow;
                            return;
                        }
                        return;
                    }
                    else if (this.cursor > 0) {
                        --this.cursor;
                        return;
                    }
                }
                else if (n == 6) {
                    if (this.cursor + this.visibleCols < ConfigLoader.goodsMaxNum) {
                        this.cursor += this.visibleCols;
                        // Scrolling stops at goodsMaxNum / visibleCols - visibleRows, the same
                        // limit paint divides by for the scroll indicator.
                        if (this.scrollRow < ConfigLoader.goodsMaxNum / this.visibleCols - this.visibleRows && this.cursor >= (this.scrollRow + this.visibleRows) * this.visibleCols ) {
                            ++this.scrollRow;
                            return;
                        }
                        return;
                    }
                    else if (this.cursor < ConfigLoader.goodsMaxNum - 1) {
                        ++this.cursor;
                        return;
                    }
                }
            }
            else if (GameData.equipList != null && this.cursor < GameData.equipList.length) {
                // Worn items offer only unequip or cancel, so a worn item is never sold from this
                // menu; items whose stats[9] exceeds the role's stats[0] get no equip entry.
                if (GameData.equipList[cursor].equipped) {
                    this.menuItems = new String[] { "卸下", "取消" };
                }
                else if (GameData.equipList[cursor].stats[9] <= GameData.currentRole.stats[0]) {
                    this.menuItems = new String[] { "装备", "出售", "取消" };
                }
                else {
                    this.menuItems = new String[] { "出售", "取消" };
                }
                this.mode = 2;
                return;
            }
        }
        else {
            if (this.mode == 2) {
                if (n == KeyMapper.leftSoftCode || n == 8) {
                    if (this.menuItems[this.menuIndex].equals("装备") || this.menuItems[this.menuIndex].equals("卸下")) {
                        // The item's stats[0] is its 1-based slot number, indexing both
                        // equipSlotIds and equipSlots.
                        final int n2 = GameData.equipList[cursor].stats[0];
                        if (this.menuItems[this.menuIndex].equals("卸下")) {
                            GameData.equipList[cursor].equipped = false;
                            GameData.currentRole.equipSlotIds[n2 - 1] = 0;
                            GameData.currentRole.equipSlots[n2 - 1] = null;
                        }
                        else if (this.menuItems[this.menuIndex].equals("装备")) {
                            // The previous id and item of that slot are kept so the loop below can
                            // find what is being replaced.
                            final short n3 = GameData.currentRole.equipSlotIds[n2 - 1];
                            final Equip item = GameData.currentRole.equipSlots[n2 - 1];
                            GameData.currentRole.equipSlotIds[n2 - 1] = GameData.equipList[cursor].id;
                            GameData.currentRole.equipSlots[n2 - 1] = new Equip();
                            GameData.currentRole.equipSlots[n2 - 1] = GameData.equipList[cursor];
                            // unequip whatever was worn in the same slot before
                            if (n3 > 0) {
                                for (int i = 0; i < GameData.equipList.length; ++i) {
                                    // Clears the flag on every worn list item sharing the replaced
                                    // item's slot number, before the new item is marked.
                                    if (GameData.equipList[i].equipped && GameData.equipList[i].stats[0] == item.stats[0]) {
                                        GameData.equipList[i].equipped = false;
                                    }
                                }
                            }
                            GameData.equipList[cursor].equipped = true;
                        }
                        // Recomputes the role's stats after either an equip or an unequip.
                        GameData.recalcStats(GameData.currentRole);
                        this.mode = 0;
                    }
                    else if (this.menuItems[this.menuIndex].equals("出售")) {
                        // Nothing changes until the sale is confirmed in mode 1.
                        this.mode = 1;
                    }
                    else if (this.menuItems[this.menuIndex].equals("取消")) {
                        this.mode = 0;
                    }
                    // Runs for every confirmed choice so the next menu opens on its first item.
                    this.menuIndex = 0;
                    return;
                }
                if (n == KeyMapper.rightSoftCode) {
                    this.mode = 0;
                    this.menuIndex = 0;
                    return;
                }
                if (n == 1) {
                    if (this.menuIndex > 0) {
                        --this.menuIndex;
                        return;
                    }
                    return;
                }
                else {
                    // Selection is clamped to the list; other keys are ignored.
                    if (n == 6 && this.menuIndex < this.menuItems.length - 1) {
                        ++this.menuIndex ;
                        return;
                    }
                    return;
                }
            }
            else {
                // In mode 1 only the two soft keys act: the left confirms the sale and either one
                // returns to the grid.
                if (this.mode != 1 || (n != KeyMapper.leftSoftCode && n != KeyMapper.rightSoftCode)) {
                    return;
                }
                if (n == KeyMapper.leftSoftCode) {
                    // stats[10] is credited to money; equipList and equipListIds lose the same
                    // index so they stay parallel, and the unmoved cursor may now sit past the
                    // list end, which paint and the menu check.
                    GameData.money += GameData.equipList[cursor].stats[10];
                    GameData.equipList = GameData.removeEquip(GameData.equipList, cursor);
                    GameData.equipListIds = Util.removeShortAt(GameData.equipListIds, cursor);
                }
            }
            this.mode = 0;
        }
    }
}
