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

    private short[] itemIds;            // 当前商品 ID 列表 (最多7项)
    private int price;                  // 当前选中商品价格
    private byte selectedIndex;         // 当前选中商品索引
    private byte scrollOffset;          // 商品滚动偏移
    private String levelUpText;         // 商品描述文字
    private short textScrollX;          // 描述文字滚动 X 坐标
    private byte visibleRows;           // 可见行数
    private byte mode;                  // 0=列表浏览, 1=确认购买
    private byte state;                 // 2 表示正在使用

    private Image hintImage;            // /pic/hint.gf
    private Image hintChooseImage;      // /pic/hintchoose.gf


    public ShopPanel() {
        this.visibleRows = 5;
        // 进入商店
        Game.instance.battleScreen.state = 6;
        this.state = 2;

        this.mode = 0;
        this.textScrollX = (short) (Main.screenSize[0] - 5);

        // 加载图片
        this.shopBackground = Tools.loadBackground("/pic/shop.gf");
        this.yellowWordImage = ImageCache.get("/pic/yellowWord.gf");
        this.equipIcons = ImageCache.get("/equip/icon_equip.gf");
        this.fingerImage = ImageCache.get("/pic/finger.gf");
        this.frameImage = ImageCache.get("/pic/okno.gf");
        this.ui14Image = ImageCache.get("/pic/ui14.gf");

        // 按人物等级选取商品表, 等级超出表长时取最后一张
        int j = GameData.player.stats[0] - 1;
        if (GameData.player.stats[0] > GameData.shopItems.length) {
            j = GameData.shopItems.length - 1;
        }
        short[] goodsTable = GameData.shopItems[j];
        if (goodsTable.length > 7) {
            // 商品过多时只取7个
            this.itemIds = Tools.pick(goodsTable, 7);
        } else {
            this.itemIds = goodsTable;
        }

        this.selectedIndex = 0;
        this.price = ((GameData.player.stats[0] * (3 * GameData.player.stats[0] + 67) - GameData.player.stats[1]) << 1);
        this.levelUpText = "人物升至 " + (GameData.player.stats[0] + 1) + "级";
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
            if (row == 0) {
                // 第一项: 人物升级
                g.drawRegion(this.equipIcons, 180, 36, 18, 18, 0, 33, 59 + (row - this.scrollOffset) * 30, 3);
                int nameY11 = 59 + (row - this.scrollOffset) * 30;
                Util.drawBorderedString(g, "秘法之药", Main.screenSize[0] / 2, nameY11 - Util.fontHeight / 2, 16777215, 0, 17);
            } else {
                // 装备图标集每行11个, 每格18×18px
                // itemDef[2] = 图标索引 (1-based), 转为 0-based
                int iconIdx = Util.parseInt(GameData.itemTable[GameData.itemIndex(this.itemIds[row - 1])][2]) - 1;
                int col = iconIdx % 11;
                int iconRow = iconIdx / 11;
                g.drawRegion(this.equipIcons, col * 18, iconRow * 18, 18, 18, 0, 33, 59 + (row - this.scrollOffset) * 30, 3);
                // 商品名称 — 居中显示
                int nameY10 = 59 + (row - this.scrollOffset) * 30;
                Util.drawBorderedString(g, GameData.itemTable[GameData.itemIndex(this.itemIds[row - 1])][1], Main.screenSize[0] / 2, nameY10 - Util.fontHeight / 2, 16777215, 0, 17);
            }
        }

        // ========================================
        // 价格显示, 金钱不足时为红色
        // ========================================
        if (this.price > 0) {
            if (this.price > GameData.money) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString("价格: " + this.price, Main.screenSize[0] / 2, 209, 17);
        }

        // ========================================
        // 商品描述文字, 过长时向左滚动
        // ========================================
        if (this.levelUpText != null) {
            int textWidth = Util.font.stringWidth(this.levelUpText);
            if (textWidth < Main.screenSize[0] - 10) {
                // 文字不长, 直接显示
                Util.drawBorderedString(g, this.levelUpText, 5, 209 + Util.fontHeight + 3, 16711679, 789514, 20);
            } else {
                // 自动左滚动
                Util.drawBorderedString(g, this.levelUpText, this.textScrollX, 209 + Util.fontHeight + 3, 16711679, 789514, 20);
                this.textScrollX = (short) (this.textScrollX - 5);
                if (this.textScrollX < -(textWidth - 5)) {
                    this.textScrollX = (short) (Main.screenSize[0] - 5);
                }
            }
        }

        // ========================================
        // 确认购买提示
        // ========================================
        if (this.mode == 1) {
            if (this.hintImage == null) {
                this.hintImage = ImageCache.get("/pic/hint.gf");
            }
            if (this.hintChooseImage == null) {
                this.hintChooseImage = ImageCache.get("/pic/hintchoose.gf");
            }
            // hintchoose.gf 有6帧
            g.drawImage(this.hintImage, Main.screenSize[0] / 2, Main.screenSize[1] / 3, 3);
            Util.drawImageFrame(g, this.hintChooseImage,
                    this.hintChooseImage.getWidth(),
                    this.hintChooseImage.getHeight() / 6,
                    2,
                    Main.screenSize[0] / 2 + 10,
                    Main.screenSize[1] / 3 - 10,
                    3, 0);
        } else {
            // ========================================
            // 手指指针
            // ========================================
            g.drawImage(this.fingerImage, 23 - Game.instance.fingerOffset, 59 + (this.selectedIndex - this.scrollOffset) * 30, 3);
        }

        // ========================================
        // 外框 — okno.gf
        // ========================================
        Tools.drawFrame(g, this.frameImage, 0, 2);

    }

    // =============================================================
    // 按键事件
    // =============================================================
    public final void onKeyPressed(int key) {
        // --- Mode 0: 商品列表浏览 ---
        if (this.mode == 0) {
            if (key == 1 || key == 6) {
                // 上下键
                if (key == 6) {
                    // 下
                    if (this.selectedIndex < this.itemIds.length) {
                        this.selectedIndex = (byte) (this.selectedIndex + 1);
                        if (this.selectedIndex == this.visibleRows + this.scrollOffset) {
                            this.scrollOffset = (byte) (this.scrollOffset + 1);
                        }
                    }
                } else {
                    // 上
                    if (this.selectedIndex > 0) {
                        if (this.scrollOffset > 0 && this.scrollOffset == this.selectedIndex) {
                            this.scrollOffset = (byte) (this.scrollOffset - 1);
                        }
                        this.selectedIndex = (byte) (this.selectedIndex - 1);
                    }
                }
                // 重新显示商品信息
                this.levelUpText = null;
                if (this.selectedIndex == 0) {
                    this.levelUpText = "人物升至 " + (GameData.player.stats[0] + 1) + "级";
                    this.price = ((GameData.player.stats[0] * (3 * GameData.player.stats[0] + 67) - GameData.player.stats[1]) << 1);
                } else {
                    // 物品描述与价格 (itemDef[13])
                    this.levelUpText = GameData.itemDescription(this.itemIds[this.selectedIndex - 1]);
                    this.price = Util.parseInt(GameData.itemTable[GameData.itemIndex(this.itemIds[this.selectedIndex - 1])][13]);
                }
                this.textScrollX = (short) (Main.screenSize[0] - 5);
            } else if (key == Keys.back) {
                // 退出商店
                if (!Main.model.equals("N7610")) { ImageCache.clear(); }
                Game.instance.battleScreen.shopPanel = null;
                Game.instance.battleScreen.state = 7;
                Sound.load(GameData.music, false);
                Sound.play(GameData.music);
            } else if (key == Keys.fire || key == 8) {
                // 购买
                if (GameData.money >= this.price) {
                    this.mode = 1; // 显示确认购买界面
                } else {
                    Game.instance.showMessage("金钱不足", 10);
                }
            }

        } else if (this.mode == 1) {
            // 确认购买界面
            if (key == Keys.fire) {
                // 确认购买
                if (this.selectedIndex == 0) {
                    // 人物升级
                    GameData.player.stats[0]++;
                    GameData.player.stats[1] = 0;
                    // 按人物角色增加属性
                    short[] statGain = {51, 42, 63};
                    GameData.player.stats[2] += statGain[GameData.player.role - 1];
                    GameData.updateStats(GameData.player);
                } else {
                    // 购买物品 — 检查背包是否已满
                    if (GameData.items != null && GameData.items.length >= Settings.goodsMaxNum) {
                        Game.instance.showMessage("背包已满，购买失败", 10);
                        return; // 背包已满, 不执行购买
                    }
                    GameData.itemIds = Util.append(GameData.itemIds, this.itemIds[this.selectedIndex - 1]);
                    GameData.items = GameData.addItem(GameData.items, new Item(this.itemIds[this.selectedIndex - 1]));
                }
                // 扣钱
                GameData.money = (GameData.money - this.price);
                // 更新价格和等级信息
                if (this.selectedIndex == 0) {
                    this.price = ((GameData.player.stats[0] * (3 * GameData.player.stats[0] + 67) - GameData.player.stats[1]) << 1);
                    this.levelUpText = "人物升至 " + (GameData.player.stats[0] + 1) + "级";
                }
                this.mode = 0;
                // 显示购买成功
                Game.instance.showMessage("购买成功", 10);
            } else if (key == Keys.back) {
                // 取消, 回到列表
                this.mode = 0;
            }
        }
    }
}
