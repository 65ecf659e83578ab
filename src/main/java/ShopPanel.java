/*
 * Runs a shop screen. Its first row buys a character level-up, and the other rows sell equipment
 * taken from a table chosen by the character's level. The constructor switches the scene to mode
 * 6, loads images, picks up to seven goods and prices the level-up. `paint` draws the list, money,
 * price, a scrolling description and either the pointer or a purchase confirmation. `onKeyPressed`
 * moves the selection, exits to scene mode 7, or in confirm mode applies the purchase and deducts
 * the price. Selection 0 is the level-up and selection n above 0 maps to `itemIds[n-1]`, so the
 * list has `itemIds.length + 1` rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// =============================================================
// 商店面板
// =============================================================
// 状态:
//   mode == 0: 商品列表浏览 (上下键选择)
//   mode == 1: 确认购买提示
//
// 第一项为人物升级, 其余商品从 GameData.shopItems 按人物等级选取
// 购买: 扣金钱(GameData.money) + 加入 GameData.itemIds/GameData.items

public final class ShopPanel {

    private Image shopBackground;       // /pic/shop.gf
    private Image yellowWordImage;      // /pic/yellowWord.gf
    private Image equipIcons;           // /equip/icon_equip.gf — 装备图标
    private Image fingerImage;          // /pic/finger.gf
    private Image frameImage;           // /pic/okno.gf
    private Image ui14Image;            // /pic/ui14.gf — 滚动条

    /**
     * Holds at most 7 ids. A row index above 0 reads `itemIds[row - 1]`, because row 0 is the
     * level-up.
     */
    private short[] itemIds;            // 当前商品 ID 列表 (最多7项)
    /**
     * The level-up price or the item's column 13. It is compared against `GameData.money` both for
     * the red price colour and for entering confirmation.
     */
    private int price;                  // 当前选中商品价格
    private byte selectedIndex;         // 当前选中商品索引
    /**
     * The first list row shown. It grows when the selection passes the bottom row and shrinks when
     * the selection moves above the top row.
     */
    private byte scrollOffset;          // 商品滚动偏移
    private String levelUpText;         // 商品描述文字
    /**
     * Restarts at screen width minus 5 whenever the selection changes. It moves 5 pixels left per
     * frame while the text is too wide.
     */
    private short textScrollX;          // 描述文字滚动 X 坐标
    private byte visibleRows;           // 可见行数
    private byte mode;                  // 0=列表浏览, 1=确认购买
    /**
     * Set once to 2 here. `paint` draws nothing for any other value.
     */
    private byte state;                 // 2 表示正在使用

    private Image hintImage;            // /pic/hint.gf
    private Image hintChooseImage;      // /pic/hintchoose.gf


    public ShopPanel() {
        this.visibleRows = 5;
        // 进入商店
        GameCanvas.instance.scene.mode = 6;
        this.state = 2;

        this.mode = 0;
        this.textScrollX = (short) (GameConfig.screenSize[0] - 5);

        // 加载图片
        this.shopBackground = Draw.loadImage("/pic/shop.gf");
        this.yellowWordImage = ImageLoader.load("/pic/yellowWord.gf");
        this.equipIcons = ImageLoader.load("/equip/icon_equip.gf");
        this.fingerImage = ImageLoader.load("/pic/finger.gf");
        this.frameImage = ImageLoader.load("/pic/okno.gf");
        this.ui14Image = ImageLoader.load("/pic/ui14.gf");

        // 按人物等级选取商品表, 等级超出表长时取最后一张
        int j = GameData.currentRole.stats[0] - 1;
        if (GameData.currentRole.stats[0] > GameData.equipData.length) {
            j = GameData.equipData.length - 1;
        }
        short[] goodsTable = GameData.equipData[j];
        // Tables longer than 7 are reduced to 7 ids by `Draw.pickRandomShorts`. Shorter tables are
        // used as they are.
        if (goodsTable.length > 7) {
            // 商品过多时只取7个
            this.itemIds = Draw.pickRandomShorts(goodsTable, 7);
        } else {
            this.itemIds = goodsTable;
        }

        this.selectedIndex = 0;
        // Level-up price = 2 × (level × (3 × level + 67) − `stats[1]`). For example, level 1 with
        // `stats[1]` 0 costs 2 × 70 = 140. Level 2 with `stats[1]` 10 costs 2 × (146 − 10) = 272.
        this.price = ((GameData.currentRole.stats[0] * (3 * GameData.currentRole.stats[0] + 67) - GameData.currentRole.stats[1]) << 1);
        this.levelUpText = "人物升至 " + (GameData.currentRole.stats[0] + 1) + "级";
    }

    // =============================================================
    // 绘制
    // =============================================================
    public final void paint(Graphics g) {
        // 只有 state==2 时绘制
        if (this.state != 2) return;

        g.drawImage(this.shopBackground, 0, 0, 20);

        // 金钱数字 — yellowWord 字符
        Util.drawNumber(g, GameData.money, 192, 275, this.yellowWordImage, 6, 8, 3);

        // 滚动条
        g.drawImage(this.ui14Image, 215, 60 + (this.scrollOffset * 122) / (8 - this.visibleRows), 3);

        // ========================================
        // 商品列表, 每行高 30px
        // ========================================
        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; row++) {
            // Row 0 always shows the fixed level-up icon from (180, 36) in the equipment sheet.
            if (row == 0) {
                // 第一项: 人物升级
                g.drawRegion(this.equipIcons, 180, 36, 18, 18, 0, 33, 59 + (row - this.scrollOffset) * 30, 3);
                int nameY11 = 59 + (row - this.scrollOffset) * 30;
                Util.drawOutlined(g, "秘法之药", GameConfig.screenSize[0] / 2, nameY11 - Util.fontHeight / 2, 16777215, 0, 17);
            } else {
                // 装备图标集每行11个, 每格18×18px
                // itemDef[2] = 图标索引 (1-based), 转为 0-based
                int iconIdx = Util.parseInt(GameData.equipTable[GameData.findEquipIndex(this.itemIds[row - 1])][2]) - 1;
                int col = iconIdx % 11;
                int iconRow = iconIdx / 11;
                g.drawRegion(this.equipIcons, col * 18, iconRow * 18, 18, 18, 0, 33, 59 + (row - this.scrollOffset) * 30, 3);
                // 商品名称 — 居中显示
                int nameY10 = 59 + (row - this.scrollOffset) * 30;
                Util.drawOutlined(g, GameData.equipTable[GameData.findEquipIndex(this.itemIds[row - 1])][1], GameConfig.screenSize[0] / 2, nameY10 - Util.fontHeight / 2, 16777215, 0, 17);
            }
        }

        // ========================================
        // 价格显示, 金钱不足时为红色
        // ========================================
        if (this.price > 0) {
            // The price turns red when it exceeds current money. Zero or negative prices are not
            // shown.
            if (this.price > GameData.money) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString("价格: " + this.price, GameConfig.screenSize[0] / 2, 209, 17);
        }

        // ========================================
        // 商品描述文字, 过长时向左滚动
        // ========================================
        if (this.levelUpText != null) {
            int textWidth = Util.font.stringWidth(this.levelUpText);
            // Text narrower than the screen minus 10 is drawn still at x 5. Wider text scrolls.
            if (textWidth < GameConfig.screenSize[0] - 10) {
                // 文字不长, 直接显示
                Util.drawOutlined(g, this.levelUpText, 5, 209 + Util.fontHeight + 3, 16711679, 789514, 20);
            } else {
                // 自动左滚动
                Util.drawOutlined(g, this.levelUpText, this.textScrollX, 209 + Util.fontHeight + 3, 16711679, 789514, 20);
                this.textScrollX = (short) (this.textScrollX - 5);
                // Wraps back to the right edge once the text has almost fully left on the left.
                // For example, a 300-pixel text wraps when x drops below −295.
                if (this.textScrollX < -(textWidth - 5)) {
                    this.textScrollX = (short) (GameConfig.screenSize[0] - 5);
                }
            }
        }

        // ========================================
        // 确认购买提示
        // ========================================
        if (this.mode == 1) {
            // The confirmation images are loaded lazily on first use and kept afterwards.
            if (this.hintImage == null) {
                this.hintImage = ImageLoader.load("/pic/hint.gf");
            }
            if (this.hintChooseImage == null) {
                this.hintChooseImage = ImageLoader.load("/pic/hintchoose.gf");
            }
            // hintchoose.gf 有6帧
            g.drawImage(this.hintImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 3, 3);
            // Each frame of the confirmation sheet is the full width and one sixth of the height.
            Util.drawImageFrame(g, this.hintChooseImage,
                    this.hintChooseImage.getWidth(),
                    this.hintChooseImage.getHeight() / 6,
                    2,
                    GameConfig.screenSize[0] / 2 + 10,
                    GameConfig.screenSize[1] / 3 - 10,
                    3, 0);
        } else {
            // ========================================
            // 手指指针
            // ========================================
            g.drawImage(this.fingerImage, 23 - GameCanvas.instance.blinkPhase, 59 + (this.selectedIndex - this.scrollOffset) * 30, 3);
        }

        // ========================================
        // 外框 — okno.gf
        // ========================================
        Draw.drawSoftKeys(g, this.frameImage, 0, 2);

    }

    // =============================================================
    // 按键事件
    // =============================================================
    public final void onKeyPressed(int key) {
        // --- Mode 0: 商品列表浏览 ---
        if (this.mode == 0) {
            // Key 1 is up and key 6 is down. Down stops at `itemIds.length`, the last goods row.
            if (key == 1 || key == 6) {
                // 上下键
                if (key == 6) {
                    // 下
                    if (this.selectedIndex < this.itemIds.length) {
                        this.selectedIndex = (byte) (this.selectedIndex + 1);
                        // When the selection reaches the row just below the visible window, the
                        // window scrolls down by one.
                        if (this.selectedIndex == this.visibleRows + this.scrollOffset) {
                            this.scrollOffset = (byte) (this.scrollOffset + 1);
                        }
                    }
                } else {
                    // 上
                    if (this.selectedIndex > 0) {
                        // Scrolls up when the selection is on the top visible row, before it moves
                        // above it.
                        if (this.scrollOffset > 0 && this.scrollOffset == this.selectedIndex) {
                            this.scrollOffset = (byte) (this.scrollOffset - 1);
                        }
                        this.selectedIndex = (byte) (this.selectedIndex - 1);
                    }
                }
                // 重新显示商品信息
                this.levelUpText = null;
                // Every move refreshes the description, price and scroll start for the newly
                // selected row.
                if (this.selectedIndex == 0) {
                    this.levelUpText = "人物升至 " + (GameData.currentRole.stats[0] + 1) + "级";
                    this.price = ((GameData.currentRole.stats[0] * (3 * GameData.currentRole.stats[0] + 67) - GameData.currentRole.stats[1]) << 1);
                } else {
                    // 物品描述与价格 (itemDef[13])
                    this.levelUpText = GameData.getEquipDescription(this.itemIds[this.selectedIndex - 1]);
                    // An item's price is column 13 of its equipment table row.
                    this.price = Util.parseInt(GameData.equipTable[GameData.findEquipIndex(this.itemIds[this.selectedIndex - 1])][13]);
                }
                this.textScrollX = (short) (GameConfig.screenSize[0] - 5);
            } else if (key == KeyMapper.rightSoftCode) {
                // 退出商店
                if (!GameConfig.model.equals("N7610")) { ImageLoader.clear(); }
                GameCanvas.instance.scene.shopPanel = null;
                GameCanvas.instance.scene.mode = 7;
                // The music is not stopped on entering the shop, so it keeps playing here (no restart).
            } else if (key == KeyMapper.leftSoftCode || key == 8) {
                // 购买
                if (GameData.money >= this.price) {
                    this.mode = 1; // 显示确认购买界面
                } else {
                    GameCanvas.instance.showMessage("金钱不足", 10);
                }
            }

        } else if (this.mode == 1) {
            // 确认购买界面
            if (key == KeyMapper.leftSoftCode) {
                // 确认购买
                if (this.selectedIndex == 0) {
                    // 人物升级
                    GameData.currentRole.stats[0]++;
                    GameData.currentRole.stats[1] = 0;
                    // 按人物角色增加属性
                    short[] statGain = {51, 42, 63};
                    GameData.currentRole.stats[2] += statGain[GameData.currentRole.roleId - 1];
                    GameData.recalcStats(GameData.currentRole);
                } else {
                    // 购买物品 — 检查背包是否已满
                    if (GameData.equipList != null && GameData.equipList.length >= ConfigLoader.goodsMaxNum) {
                        GameCanvas.instance.showMessage("背包已满，购买失败", 10);
                        return; // 背包已满, 不执行购买
                    }
                    // Keeps `equipListIds` and `equipList` in step by appending the same id to
                    // both.
                    GameData.equipListIds = Util.appendShort(GameData.equipListIds, this.itemIds[this.selectedIndex - 1]);
                    GameData.equipList = GameData.appendEquip(GameData.equipList, new Equip(this.itemIds[this.selectedIndex - 1]));
                }
                // 扣钱
                GameData.money = (GameData.money - this.price);
                // 更新价格和等级信息
                if (this.selectedIndex == 0) {
                    // After a level-up the next price and text are computed from the new level.
                    // For example, going from level 1 to 2 with `stats[1]` reset gives 2 × 2 × 73
                    // = 292.
                    this.price = ((GameData.currentRole.stats[0] * (3 * GameData.currentRole.stats[0] + 67) - GameData.currentRole.stats[1]) << 1);
                    this.levelUpText = "人物升至 " + (GameData.currentRole.stats[0] + 1) + "级";
                }
                this.mode = 0;
                // 显示购买成功
                GameCanvas.instance.showMessage("购买成功", 10);
            } else if (key == KeyMapper.rightSoftCode) {
                // 取消, 回到列表
                this.mode = 0;
            }
        }
    }
}
