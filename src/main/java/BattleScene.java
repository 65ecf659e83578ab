/*
 * Runs one turn-based match-three battle between the current role and an enemy on a 6 × 6 board,
 * drawing it and advancing its state machine one frame per paint call. load expects kindPool to be
 * filled and the enemy to be given through setEnemy or enemyId, since it builds the board and the
 * enemy from them. A move runs swap (state 3), clear animation (4), launchGems, fall and hit (5),
 * resolveDamage and endMove. endMove either chains another clear or hands the turn over through
 * the banner (0). keyPressed and pointerPressed only change gameState and the cursor while active
 * is 1. Tiles keep their array index while their pixel positions change, so every cell lookup
 * searches by pixel centre.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    /**
     * Input gate: keyPressed and pointerPressed do nothing unless this is 1. It starts at 1 and is
     * set to 0 when an achievement overlay is raised at the end of the battle.
     */
    private byte active;
    // 0 回合提示, 1 待机, 2 已选中, 3 交换, 4 消除, 5 下落结算, 6 选技能, 7 技能选格,
    // 8 选颜色, 9 技能动画, 10 敌方交换, 11 失败, 12 胜利, 13 确认框, 14 胜负判定
    public byte gameState;
    // 0 我方回合, 1 敌方回合
    public byte turnFlag;
    // 棋盘格大小与坐标
    private int cell;
    private int gridLeft;
    private int gridTop;
    /**
     * Within one board, tiles are never reordered. Swaps, clears and falls only change each tile's
     * x and y, so an index names a tile, not a cell. Code that needs the tile in a given cell
     * searches by pixel centre with indexAt or tileAt.
     */
    Tile[] gTile;
    /**
     * Gems launched by the last clear. updateFall steps them toward their targets and tracks them
     * in gemsArrived, and launchGems replaces the array on each clear.
     */
    private Projectile[] flyingGems;
    // 当前受影响的瓦片下标
    private short[] tiles;
    /**
     * A cell number, row * 6 + col, not a tile index. The finger cursor is drawn from it, and
     * tileAt converts it when a tile is needed.
     */
    private short cursorIdx;
    private int gridSize;
    private short rows;
    private short cols;
    /**
     * Cell number of the picked cell in state 2, with the same numbering as cursorIdx.
     */
    private short selectedIdx;
    /**
     * swapFrom and swapTo are tile indices. trySwap resolves them from cells before state 3
     * animates them.
     */
    private int swapFrom;
    private int swapTo;
    /**
     * Tile kinds this battle may generate; new tiles draw from it at random, and preset boards
     * index it 1-based. In resolveDamage, kinds 1–4 attack with stats 11–14, 5 heals, 6 can
     * poison, 7 can weaken, and 8 is the wild gem.
     */
    short[] kindPool;
    /**
     * True while a swap in state 3 is going out. swapStep clears it when the swap makes no line,
     * and the same state then plays the swap back.
     */
    private boolean swapForward;
    private AnimPlayer chooseAnim;
    private AnimPlayer hintAnim;
    private AnimPlayer hitAnim;
    private AnimPlayer skillAnim;
    /**
     * Pixel step per frame for swaps; falls move 3 × this and the banner 8 × this.
     */
    private byte speed = 6;
    /**
     * Time the board last became idle; 5000 ms after it, in state 1, paint shows the hint
     * animation.
     */
    private long idleSince;
    // 可交换的提示: {目标格, 交换格}
    private short[][] hints;
    /**
     * Which entry of hints the idle hint shows, picked at random by findHints.
     */
    private short hintIdx;
    /**
     * Tile pair {target, partner} the enemy swaps in state 10. It is taken from the moves found by
     * findHints at the end of a turn.
     */
    private short[] aiMove;
    private Image background;
    private Image gemImage;
    private Image gemIcons;
    private Image frameImage;
    private Image specialFrame;
    private Image specialIcons;
    private Image rageBar;
    private Image smallFont;
    private Image hintImage;
    private Image hintChoice;
    private Image whiteFont;
    private Image damageFont;
    private Image healFont;
    private Image skillNames;
    private Image buffIcons;
    private Image missImage;
    private Image turnBanner;
    private Image winImage;
    private Image yellowFont;
    private Image gradeImage;
    private Image pressKeyImage;
    private Image softkeys;
    private Image fingerImage;
    private Image equipIcons;
    /**
     * load uses it only when enemy has not already been set through setEnemy.
     */
    short enemyId;
    GameData enemy;
    /**
     * The banner slides from screenWidth + 81 to the centre, waits 500 ms, then leaves to -81.
     * Reaching -81 starts the turn in updateBanner.
     */
    private int bannerX;
    private int bannerY;
    /**
     * Chained clears in the current move. endMove raises it on each cascade and resets it when the
     * turn passes, and resolveDamage scales by it.
     */
    private short combo;
    /**
     * Best combo on the player's turns only. It feeds achievements 3 and 4, the win screen and
     * rateGrade.
     */
    private short maxCombo;
    /**
     * Largest resolved hit the player dealt, after boost, shield and other modifiers. It earns
     * achievement 8 at 499.
     */
    private short maxDamage;
    /**
     * Result of rateGrade, 0 to 3. It is the frame shown on the win screen and the source of stars
     * in collectReward.
     */
    private byte grade;
    /**
     * Counts skills applied on the player's turns; five or more earns achievement 5 on a win.
     */
    private byte skillUses;
    /**
     * Board generations since the last reset. At 10 or more, generateBoard switches to a preset
     * layout, and only endMove resets it.
     */
    private byte genCount;
    /**
     * Horizontal portrait offsets. They flip between 4 and -4 each frame while the hit animation
     * plays and return to 0 before damage resolves.
     */
    private int playerShake;
    private int enemyShake;
    /**
     * Set by launchGems when any gem flies at the side being attacked. updateFall then plays the
     * hit animation to its end before resolving damage.
     */
    private boolean showHit;
    /**
     * When true, each recycled tile has a small chance to become the wild kind 8.
     */
    boolean wildEnabled;
    /**
     * Equipment id rolled by rollReward on a win. The win screen shows it, and collectReward adds
     * it if the bag has room.
     */
    private short rewardItem;
    private long bannerTime;
    private Skill skill;
    /**
     * When the enemy entered skill selection; it picks a skill 2000 ms later.
     */
    private long enemySkillTime;
    /**
     * Tile index the pending skill acts on.
     */
    private short skillTarget;
    private short rewardMoney;
    /**
     * Achievement ids earned during this battle, committed to GameData.achievements by finishLoss
     * or collectReward.
     */
    short[] newAchievements;
    /**
     * Completed enemy and player turns. A loss with zero enemy turns earns achievement 15, and a
     * win with zero player turns earns 14.
     */
    private byte enemyTurns;
    private byte playerTurns;
    /**
     * Frame counter updateFall uses once every tile and gem has arrived.
     */
    private byte fallDelay;
    /**
     * Kinds offered by the recolour step: kindPool minus the target's kind and the wild kind.
     */
    private short[] colorChoices;
    private byte colorIdx;
    /**
     * Enemy effect point {x, y}. The player's point mirrors it as (screenWidth - x, screenHeight -
     * 22 - y) and is used for gem targets, hits and status animations.
     */
    private short[] enemyAnchor;
    /**
     * Kinds of the tiles in the last clear, with wild entries replaced, read by resolveDamage.
     */
    private short[] clearedKinds;
    /**
     * Which of the two skill boxes is highlighted in state 6, 0 or 1.
     */
    private byte skillCursor;
    // 1 主动放弃, 2 生命耗尽
    private byte exitReason;
    /**
     * Start positions of the two swapping tiles. They are captured on the first swapStep call of a
     * trip and nulled when both tiles arrive, so null means no trip is under way.
     */
    private int[] swapPosA;
    private int[] swapPosB;
    /**
     * launchGems clears both flags, and updateFall sets them once tiles and gems are in place.
     * When both are true, updateFall moves on to the hit and damage step.
     */
    private boolean tilesSettled = false;
    private boolean gemsArrived = false;
    // 飘字: 数值、坐标与已显示时间
    private int[] popValues;
    private short[] popX;
    private short[] popY;
    private byte[] popAge;

    /**
     * Fixes a 6 × 6 board of 28-pixel cells with its top-left corner at (36, 62), so cell centres
     * run from (50, 76) to (190, 216). It starts in state 0 with the player's banner off the right
     * edge.
     */
    public BattleScene() {
        genCount = 0;
        rows = 6;
        cols = 6;
        gridSize = rows * cols;
        cursorIdx = 0;
        cell = 28;
        gridLeft = 36;
        gridTop = 62;
        enemyAnchor = new short[]{195, 24};
        combo = 0;
        active = 1;
        gameState = 0;
        bannerX = GameConfig.screenSize[0] + 81;
        bannerY = GameConfig.screenSize[1] / 2;
        turnFlag = 0;
    }

    /**
     * Prepares one battle: images, animations, the enemy, and full HP and zero rage on both sides.
     * It also clears the player's poison, weak and buffs and builds a fresh board. It must run
     * after kindPool is filled, since generateBoard draws from it.
     */
    public final void load() {
        gemImage = ImageLoader.load("/pic/fire.png");
        background = Draw.loadImage("/pic/battleBack.gf");
        gemIcons = ImageLoader.load("/pic/dshf.gf");
        frameImage = ImageLoader.load("/pic/frame.gf");
        specialFrame = ImageLoader.load("/pic/frame1.gf");
        specialIcons = ImageLoader.load("/pic/sdx.gf");
        whiteFont = ImageLoader.load("/pic/whiteWord.gf");
        turnBanner = ImageLoader.load("/pic/ui37.gf");
        damageFont = ImageLoader.load("/pic/dropblood.gf");
        healFont = ImageLoader.load("/pic/addblood.gf");
        skillNames = ImageLoader.load("/pic/skillname.gf");
        buffIcons = ImageLoader.load("/pic/bfpic.gf");
        rageBar = ImageLoader.load("/pic/dander.gf");
        softkeys = ImageLoader.load("/pic/ui30.gf");
        smallFont = ImageLoader.load("/pic/ui04.gf");
        ImageLoader.load("/pic/okno.gf");
        fingerImage = ImageLoader.load("/pic/finger.gf");
        // Animation players are created only when missing, so repeated load calls reuse them.
        if (chooseAnim == null) {
            chooseAnim = new AnimPlayer();
            chooseAnim.load("/av/choose.av");
        }
        if (hintAnim == null) {
            hintAnim = new AnimPlayer();
            hintAnim.load("/av/hint.av");
        }
        if (hitAnim == null) {
            hitAnim = new AnimPlayer();
            hitAnim.load("/av/tx08.av");
        }
        if (skillAnim == null) {
            skillAnim = new AnimPlayer();
            skillAnim.load("/av/tx14.av");
        }
        if (enemy == null) {
            setEnemy(enemyId);
        }
        // nextHp is the pending HP that damage, healing and poison adjust. It is copied into hp at
        // resolution and at turn start, so both must start equal.
        GameData.currentRole.hp = GameData.currentRole.stats[10];
        enemy.hp = enemy.stats[10];
        GameData.currentRole.nextHp = GameData.currentRole.stats[10];
        enemy.nextHp = enemy.stats[10];
        GameData.currentRole.x = 40;
        GameData.currentRole.y = 258;
        enemy.x = enemyAnchor[0];
        enemy.y = enemyAnchor[1];
        GameData.currentRole.rage = 0;
        enemy.rage = 0;
        GameData.currentRole.shownRage = GameData.currentRole.rage;
        enemy.shownRage = enemy.rage;
        GameData.currentRole.poisonTurns = 0;
        GameData.currentRole.weakTurns = 0;
        GameData.currentRole.clearBuffs();
        generateBoard();
        // The loader's cache is cleared after loading, except on one device model.
        if (!GameConfig.model.equals("N7610")) {
            ImageLoader.clear();
        }
        Main.self.playMusic("/music/battle.mid", -1, GameData.musicVolume);
        fallDelay = 0;
    }

    /**
     * Builds the enemy role and reads its money reward from column 14 of its row in the role
     * table.
     */
    public final void setEnemy(short id) {
        enemy = GameData.createRole(id);
        rewardMoney = Util.parseShort(GameData.roleTable[GameData.findRoleIndex(enemy.roleId)][14]);
    }

    // 初始化随机棋盘; 生成太多次时改用预备棋盘
    private void generateBoard() {
        // Every call replaces gTile with new tiles. Afterwards, any tile indices held in hints,
        // tiles or aiMove refer to the new board.
        gTile = new Tile[gridSize];
        byte preset = -1;
        genCount++;
        // From the tenth generation without a reset, a random preset row of chessTable is used.
        // Its entries are 1-based positions in kindPool.
        if (genCount >= 10) {
            System.out.println("\u751f\u6210\u6b21\u6570\u8fc7\u591a\uff0c\u7b2c10\u6b21\u7528\u9884\u5907\u6570\u7ec4");
            if (GameData.chessTable != null) {
                preset = (byte) Draw.randomBetween(0, GameData.chessTable.length - 1);
            }
        }
        for (int i = 0; i < gTile.length; i++) {
            gTile[i] = new Tile();
            // Cell i sits at row i / 6 and column i % 6, centred half a cell in. For example, i =
            // 8 gives row 1, column 2 and centre (106, 104).
            int row = i / rows;
            int col = i % cols;
            int x = gridLeft + cell / 2 + col * cell;
            int y = gridTop + cell / 2 + row * cell;
            if (preset >= 0) {
                initTile(gTile[i], x, y, kindPool[GameData.chessTable[preset][i] - 1]);
            } else {
                initTile(gTile[i], x, y, kindPool[Draw.randomBetween(0, kindPool.length - 1)]);
            }
        }
        // With regenerate true, findMatches rebuilds the board whenever it meets a ready-made
        // line, and the dead-board check then rebuilds a board with no move. Both recurse, and an
        // outer scan continues over whatever board the nested call left.
        findMatches(true);
        if (findHints() == null) {
            generateBoard();
            System.out.println("\u5f53\u524d\u4e3a\u6b7b\u68cb@@@@@\u91cd\u65b0\u751f\u6210");
        }
    }

    /**
     * Creates the tile's clear animation only when missing, then places the tile, visible, at the
     * given centre with the given kind.
     */
    private static void initTile(Tile tile, int x, int y, short kind) {
        if (tile.anim == null) {
            tile.anim = new AnimPlayer();
            tile.anim.load("/av/disp.av");
        }
        tile.visible = true;
        tile.x = x;
        tile.y = y;
        tile.kind = kind;
    }

    /**
     * Adds a hint unless one with the same target tile exists, so a target keeps only its first
     * partner. On a null list, the first append creates the list and the duplicate check then
     * finds that entry, so the hint appears once.
     */
    private static short[][] addHint(short[][] list, short[] hint) {
        if (list == null) {
            list = Util.appendRow(list, hint);
        }
        boolean found = false;
        for (int i = 0; i < list.length; i++) {
            if (list[i][0] == hint[0]) {
                found = true;
            }
        }
        if (!found) {
            list = Util.appendRow(list, hint);
        }
        return list;
    }

    // 8 为万能宝石
    private boolean sameOrWild(short idx, int i) {
        // Only the tile at idx may be wild. A wild tile at i matches nothing here, but a line
        // containing it is still found from another anchor: A A W is found with the first A as the
        // left end.
        return gTile[idx].kind == 8 || gTile[idx].kind == gTile[i].kind;
    }

    /**
     * Checks one three-tile line: anchor i plus the tiles first and second. On a match it either
     * rebuilds the board or adds all three indices to found without duplicates.
     */
    private short[] checkRun(short[] found, short first, short second, int i, boolean regenerate) {
        if (sameOrWild(first, i) && sameOrWild(second, i)) {
            if (regenerate) {
                generateBoard();
            } else {
                found = Draw.appendShortOnce(Draw.appendShortOnce(Draw.appendShortOnce(found, first), second), i);
            }
        }
        return found;
    }

    // 查找三连; regenerate 为真时遇到三连就重新生成棋盘
    private short[] findMatches(boolean regenerate) {
        short[] found = null;
        for (int i = 0; i < gTile.length; i++) {
            if (gTile[i].x - 2 * cell > gridLeft) {
                short first = indexAt(gTile[i].x - 2 * cell, gTile[i].y);
                short second = indexAt(gTile[i].x - cell, gTile[i].y);
                found = checkRun(found, first, second, i, regenerate);
            }
            if (gTile[i].x - cell > gridLeft && gTile[i].x + cell < gridLeft + cols * cell) {
                short first = indexAt(gTile[i].x - cell, gTile[i].y);
                short second = indexAt(gTile[i].x + cell, gTile[i].y);
                found = checkRun(found, first, second, i, regenerate);
            }
            if (gTile[i].x + 2 * cell < gridLeft + cols * cell) {
                short first = indexAt(gTile[i].x + cell, gTile[i].y);
                short second = indexAt(gTile[i].x + 2 * cell, gTile[i].y);
                found = checkRun(found, first, second, i, regenerate);
            }
            if (gTile[i].y - 2 * cell > gridTop) {
                short first = indexAt(gTile[i].x, gTile[i].y - 2 * cell);
                short second = indexAt(gTile[i].x, gTile[i].y - cell);
                found = checkRun(found, first, second, i, regenerate);
            }
            if (gTile[i].y - cell > gridTop && gTile[i].y + cell < gridTop + rows * cell) {
                short first = indexAt(gTile[i].x, gTile[i].y - cell);
                short second = indexAt(gTile[i].x, gTile[i].y + cell);
                found = checkRun(found, first, second, i, regenerate);
            }
            if (gTile[i].y + 2 * cell < gridTop + rows * cell) {
                short first = indexAt(gTile[i].x, gTile[i].y + cell);
                short second = indexAt(gTile[i].x, gTile[i].y + 2 * cell);
                found = checkRun(found, first, second, i, regenerate);
            }
        }
        return found;
    }

    /**
     * Finds the tile whose centre is exactly (x, y) by linear search. It returns -1 if there is
     * none, which callers avoid by bounds-checking coordinates first.
     */
    private short indexAt(int x, int y) {
        for (short s = 0; s < gTile.length; s++) {
            if (gTile[s].x == x && gTile[s].y == y) {
                return s;
            }
        }
        return -1;
    }

    /**
     * If the tile at (x, y) matches tile i, records {that tile, tile in the middle cell}. Swapping
     * them moves the matching tile into the cell that completes the line.
     */
    private void hintIfMatch(int i, int x, int y, int middleX, int middleY) {
        short target = indexAt(x, y);
        if (sameOrWild(target, i)) {
            hints = addHint(hints, new short[]{target, indexAt(middleX, middleY)});
        }
    }

    // 查找一步可成三连的交换
    private short[][] findHints() {
        // Rebuilds hints from scratch on every call. A null result means no move exists, and
        // callers regenerate.
        hints = null;
        for (int i = 0; i < gTile.length; i++) {
            // Every ordered pair of same-kind tiles is examined (36 × 36), so each pair is seen
            // twice with roles swapped. addHint's target check drops the repeats.
            for (int j = 0; j < gTile.length; j++) {
                if (gTile[i].kind == gTile[j].kind) {
                    if (gTile[i].y == gTile[j].y) {
                        int left = gTile[i].x;
                        int right = gTile[j].x;
                        if (gTile[i].x > gTile[j].x) {
                            left = gTile[j].x;
                            right = gTile[i].x;
                        }
                        int y = gTile[i].y;
                        // Adjacent pair in a row, such as columns 1 and 2. The third cell can be
                        // column 0 or column 3, and a matching tile can reach it from one cell
                        // further along the row or from diagonally above or below.
                        if (Math.abs(gTile[i].x - gTile[j].x) == cell) {
                            if (left - 2 * cell > gridLeft) {
                                hintIfMatch(i, left - 2 * cell, y, left - cell, y);
                            }
                            if (right + 2 * cell < gridLeft + cols * cell) {
                                hintIfMatch(i, right + 2 * cell, y, right + cell, y);
                            }
                            if (left - cell > gridLeft && y - cell > gridTop) {
                                hintIfMatch(i, left - cell, y - cell, left - cell, y);
                            }
                            if (left - cell > gridLeft && y + cell < gridTop + rows * cell) {
                                hintIfMatch(i, left - cell, y + cell, left - cell, y);
                            }
                            if (right + cell < gridLeft + cols * cell && y + cell < gridTop + rows * cell) {
                                hintIfMatch(i, right + cell, y + cell, right + cell, y);
                            }
                            if (right + cell < gridLeft + cols * cell && y - cell > gridTop) {
                                hintIfMatch(i, right + cell, y - cell, right + cell, y);
                            }
                        } else if (Math.abs(gTile[i].x - gTile[j].x) == 2 * cell) {
                            if (y - cell > gridTop) {
                                hintIfMatch(i, left + cell, y - cell, left + cell, y);
                            }
                            if (y + cell < gridTop + rows * cell) {
                                hintIfMatch(i, left + cell, y + cell, left + cell, y);
                            }
                        }
                    } else if (gTile[i].x == gTile[j].x) {
                        // Same column: the same six- and two-case patterns as the row cases,
                        // turned vertical.
                        int top = gTile[i].y;
                        int bottom = gTile[j].y;
                        if (gTile[i].y > gTile[j].y) {
                            top = gTile[j].y;
                            bottom = gTile[i].y;
                        }
                        int x = gTile[i].x;
                        if (Math.abs(gTile[i].y - gTile[j].y) == cell) {
                            if (top - 2 * cell > gridTop) {
                                hintIfMatch(i, x, top - 2 * cell, x, top - cell);
                            }
                            if (bottom + 2 * cell < gridTop + cols * cell) {
                                hintIfMatch(i, x, bottom + 2 * cell, x, bottom + cell);
                            }
                            if (top - cell > gridTop && x - cell > gridLeft) {
                                hintIfMatch(i, x - cell, top - cell, x, top - cell);
                            }
                            if (top - cell > gridTop && x + cell < gridLeft + cols * cell) {
                                hintIfMatch(i, x + cell, top - cell, x, top - cell);
                            }
                            if (bottom + cell < gridTop + rows * cell && x + cell < gridLeft + cols * cell) {
                                hintIfMatch(i, x + cell, bottom + cell, x, bottom + cell);
                            }
                            if (bottom + cell < gridTop + rows * cell && x - cell > gridLeft) {
                                hintIfMatch(i, x - cell, bottom + cell, x, bottom + cell);
                            }
                        } else if (Math.abs(gTile[i].y - gTile[j].y) == 2 * cell) {
                            if (x - cell > gridLeft) {
                                hintIfMatch(i, x - cell, top + cell, x, top + cell);
                            }
                            if (x + cell < gridLeft + cols * cell) {
                                hintIfMatch(i, x + cell, top + cell, x, top + cell);
                            }
                        }
                    }
                }
            }
        }
        // A random hint is chosen, so the idle hint varies between calls.
        if (hints != null) {
            hintIdx = (short) Draw.randomBetween(0, hints.length - 1);
        }
        return hints;
    }

    /**
     * Moves a tile one speed step toward target along the axis it already shares with it, snapping
     * on the last step. If neither axis matches, it does nothing. A 28-pixel swap at speed 6
     * shrinks the gap to 22, 16, 10 and 4, then snaps: five frames.
     */
    private void moveToward(Tile tile, int[] target) {
        if (tile.x == target[0] && tile.y == target[1]) {
            return;
        }
        if (tile.x == target[0]) {
            if (tile.y > target[1]) {
                if (tile.y - target[1] > speed) {
                    tile.y -= speed;
                    return;
                }
                tile.y = target[1];
                return;
            }
            if (tile.y < target[1]) {
                if (target[1] - tile.y > speed) {
                    tile.y += speed;
                    return;
                }
                tile.y = target[1];
                return;
            }
        } else if (tile.y == target[1]) {
            if (tile.x > target[0]) {
                if (tile.x - target[0] > speed) {
                    tile.x -= speed;
                    return;
                }
                tile.x = target[0];
                return;
            }
            if (tile.x < target[0]) {
                if (target[0] - tile.x > speed) {
                    tile.x += speed;
                    return;
                }
                tile.x = target[0];
            }
        }
    }

    // 交换动画; forward 为假时表示无三连后换回
    private void swapStep(Tile first, Tile second, boolean forward) {
        // Start positions are captured on the first call of each trip and cleared on arrival, so
        // the return trip captures the swapped positions afresh.
        if (swapPosA == null) {
            swapPosA = Util.appendInt(swapPosA, first.x);
            swapPosA = Util.appendInt(swapPosA, first.y);
        }
        if (swapPosB == null) {
            swapPosB = Util.appendInt(swapPosB, second.x);
            swapPosB = Util.appendInt(swapPosB, second.y);
        }
        moveToward(first, swapPosB);
        moveToward(second, swapPosA);
        // Both tiles have arrived when each sits on the other's start.
        if (swapPosA[0] == second.x && swapPosA[1] == second.y && swapPosB[0] == first.x && swapPosB[1] == first.y) {
            swapPosA = null;
            swapPosB = null;
            if (forward) {
                // The check scans the whole board, not just the two moved tiles. It needs every
                // tile on a cell centre, which holds once both tiles have arrived.
                tiles = findMatches(false);
                if (tiles != null && tiles.length >= 3) {
                    for (int i = 0; tiles != null && i < tiles.length; i++) {
                        gTile[tiles[i]].visible = false;
                    }
                    gameState = 4;
                    return;
                }
                // No line: the following frames in state 3 call this with forward false and move
                // the tiles back.
                swapForward = false;
                return;
            }
            // Return trip done: back to idle, with the hint timer restarted.
            gameState = 1;
            idleSince = System.currentTimeMillis();
        }
    }

    // 下落与飞行宝石动画, 全部到位后结算伤害
    private void updateFall(Graphics graphics) {
        // Animation phase. It runs each frame until tiles and gems are in place, and only then do
        // the hit and damage steps below run.
        if (!tilesSettled || !gemsArrived) {
            for (int i = 0; i < gTile.length; i++) {
                // The targetY > 0 test skips tiles with no fall target set. The others fall 3 ×
                // speed per frame and snap onto the target.
                if (gTile[i].targetY > 0 && gTile[i].y < gTile[i].targetY) {
                    if (gTile[i].targetY - gTile[i].y > 3 * speed) {
                        gTile[i].y += 3 * speed;
                    } else {
                        gTile[i].y = gTile[i].targetY;
                    }
                }
            }
            for (int i = 0; flyingGems != null && i < flyingGems.length; i++) {
                Projectile gem = flyingGems[i];
                // Each gem moves stepX and stepY per frame on its own axes and snaps when it is
                // closer than a step.
                if (gem.x != gem.targetX) {
                    if (gem.x < gem.targetX) {
                        if (gem.targetX - gem.x > gem.stepX) {
                            gem.x += gem.stepX;
                        } else {
                            gem.x = gem.targetX;
                        }
                    } else if (gem.x - gem.targetX > gem.stepX) {
                        gem.x -= gem.stepX;
                    } else {
                        gem.x = gem.targetX;
                    }
                }
                if (gem.y != gem.targetY) {
                    if (gem.y < gem.targetY) {
                        if (gem.targetY - gem.y > gem.stepY) {
                            gem.y += gem.stepY;
                        } else {
                            gem.y = gem.targetY;
                        }
                    } else if (gem.y - gem.targetY > gem.stepY) {
                        gem.y -= gem.stepY;
                    } else {
                        gem.y = gem.targetY;
                    }
                }
                Draw.drawAnim(graphics, gem.bombAv, gem.x, gem.y, true, 0);
            }
            // tilesSettled ends true only if every tile sits on its target. The break leaves it
            // false at the first tile that does not.
            for (int i = 0; i < gTile.length; i++) {
                if (gTile[i].y != gTile[i].targetY) {
                    tilesSettled = false;
                    break;
                }
                tilesSettled = true;
            }
            // A gem counts as arrived once either axis has reached its target. The flag holds
            // only when every gem has arrived.
            gemsArrived = true;
            for (int i = 0; flyingGems != null && i < flyingGems.length; i++) {
                if (flyingGems[i].x != flyingGems[i].targetX && flyingGems[i].y != flyingGems[i].targetY) {
                    gemsArrived = false;
                } else {
                    flyingGems[i].bombAv.visible = false;
                }
            }
            // Either way this frame returns, so the hit phase starts on a later frame with both
            // flags true.
            if (tilesSettled && gemsArrived) {
                fallDelay++;
                if (fallDelay < 2) {
                    fallDelay++;
                    return;
                }
                fallDelay = 0;
                return;
            }
            return;
        }
        // While showHit is set, the side being attacked shakes and the hit animation plays at its
        // point. At the animation's last frame the flag drops, and the next frame resolves damage.
        if (showHit) {
            if (hitAnim != null) {
                if (turnFlag == 0) {
                    if (enemyShake <= 0) {
                        enemyShake = 4;
                    } else {
                        enemyShake = -4;
                    }
                    Draw.drawAnim(graphics, hitAnim, enemyAnchor[0], enemyAnchor[1], false, 0);
                } else if (turnFlag == 1) {
                    if (playerShake <= 0) {
                        playerShake = 4;
                    } else {
                        playerShake = -4;
                    }
                    Draw.drawAnim(graphics, hitAnim, GameConfig.screenSize[0] - enemyAnchor[0], GameConfig.screenSize[1] - 22 - enemyAnchor[1], false, 0);
                }
                if (hitAnim.getFrame() >= hitAnim.getFrameCount(0) - 1) {
                    showHit = false;
                    hitAnim.setAction(0);
                    return;
                }
            }
        } else {
            // No hit, or the hit has finished: shakes are cleared and damage resolves.
            // resolveDamage ends in endMove, which leaves state 5.
            showHit = false;
            enemyShake = 0;
            playerShake = 0;
            resolveDamage();
        }
    }

    // 按消除的宝石计算伤害、回血与异常状态
    private void resolveDamage() {
        // Groups clearedKinds into {kind, count} rows. For example, kinds [2, 2, 2, 5, 5, 5] give
        // {2, 3} and {5, 3}.
        short[][] counts = null;
        for (int i = 0; clearedKinds != null && i < clearedKinds.length; i++) {
            if (counts != null) {
                int found = -1;
                for (int j = 0; j < counts.length; j++) {
                    if (counts[j][0] == clearedKinds[i]) {
                        found = j;
                        break;
                    }
                }
                if (found >= 0) {
                    counts[found][1]++;
                    continue;
                }
            }
            counts = Util.appendRow(counts, new short[]{clearedKinds[i], 1});
        }
        int damage = 0;
        int heal = 0;
        // The side whose turn it is attacks; turnFlag 1 swaps the roles.
        GameData attacker = GameData.currentRole;
        GameData defender = enemy;
        if (turnFlag == 1) {
            attacker = enemy;
            defender = GameData.currentRole;
        }
        for (int k = 0; k < counts.length; k++) {
            // Stat kind + 10 is both the attacker's power for that kind and the defender's defence
            // against it. Weak halves the defence.
            int defense = defender.stats[counts[k][0] + 10];
            if (defender.weakTurns > 0) {
                defense = defender.stats[counts[k][0] + 10] / 2;
            }
            // Kind 5 heals the attacker by its stat times the count and deals no damage.
            if (counts[k][0] == 5) {
                heal += attacker.stats[counts[k][0] + 10] * counts[k][1];
            } else {
                int power = attacker.stats[counts[k][0] + 10];
                // Worked case: power 30, defence 20, count 3 and combo 2 give (30 - 20 + 6 + 0 +
                // 1) × 3 = 51, then × 110 / 100 = 56, then + 2 = 58. Each tile past three adds one
                // inside the bracket.
                if (power > defense) {
                    if (counts[k][1] >= 3) {
                        damage += (power - defense + power / 5 + counts[k][1] - 3 + 1)
                                * counts[k][1] * (100 + combo * 5) / 100 + combo;
                    } else {
                        damage += (power - defense + power / 5 + 1) * counts[k][1]
                                * (100 + combo * 5) / 100 + combo;
                    }
                } else if (counts[k][1] >= 3) {
                    damage += counts[k][1] * (counts[k][1] - 3 + power / 5 + 1) * (100 + combo * 5) / 100
                            + combo;
                } else {
                    damage += (counts[k][1] + power / 5) * (100 + combo * 5) / 100 + combo;
                }
                // A new poison or weak can only start when the defender has neither.
                if (defender.poisonTurns <= 0 && defender.weakTurns <= 0) {
                    if (counts[k][0] == 6 && defender.weakTurns == 0) {
                        // The chance is in percent: power scaled by 20% per tile past three, times
                        // 10, over the defender's stat for that kind. Power 20, count 4 and stat
                        // 40 give 20 × 120 / 100 = 24, then × 10 = 240, then / 40 = 6, so a roll
                        // below 6 poisons for 3 or 4 turns.
                        int chance = power * (100 + (counts[k][1] - 3) * 20) / 100 * 10
                                / defender.stats[counts[k][0] + 10];
                        if (Draw.randomBetween(0, 100) < chance) {
                            defender.poisonTurns = (byte) Draw.randomBetween(3, 4);
                            if (defender.poisonAnim == null) {
                                defender.poisonAnim = new AnimPlayer();
                                defender.poisonAnim.load("/av/du.av");
                            } else {
                                defender.poisonAnim.visible = true;
                            }
                        }
                    } else if (counts[k][0] == 7 && defender.poisonTurns == 0) {
                        // Kind 7 uses the same chance rule but sets weakTurns instead.
                        int chance = power * (100 + (counts[k][1] - 3) * 20) / 100 * 10
                                / defender.stats[counts[k][0] + 10];
                        if (Draw.randomBetween(0, 100) < chance) {
                            defender.weakTurns = (byte) Draw.randomBetween(3, 4);
                            if (defender.weakAnim == null) {
                                defender.weakAnim = new AnimPlayer();
                                defender.weakAnim.load("/av/weak.av");
                            } else {
                                defender.weakAnim.visible = true;
                            }
                        }
                    }
                }
            }
        }
        // The heal goes into pending HP first and gets its own pop.
        attacker.nextHp += heal;
        if (heal > 0) {
            addPop(attacker.nextHp - attacker.hp, attacker.x, attacker.y);
        }
        // Modifiers apply to the summed damage. Boost doubles it. Then the first active of shield
        // (halves), hide (zero, shown as a 0 pop), reverse (heals the defender by the damage) and
        // reflect (the attacker takes it) applies.
        if (attacker.boostTurns > 0) {
            damage <<= 1;
        }
        if (defender.shieldTurns > 0) {
            damage /= 2;
        } else if (defender.hideTurns > 0) {
            if (damage > 0) {
                addPop(0, defender.x, defender.y);
            }
            damage = 0;
        } else if (defender.reverseTurns > 0) {
            if (damage > 0) {
                defender.nextHp += damage;
            }
            damage = 0;
        } else if (defender.reflectTurns > 0) {
            if (damage > 0) {
                addPop(0, defender.x, defender.y);
            }
            attacker.nextHp -= damage;
            damage = 0;
        }
        defender.nextHp -= damage;
        // The defender gains rage from the final damage. With 58 damage and 400 max HP: 5800 / 400
        // = 14, + 5, + 1 = 20, capped at 100. Even zero damage gives 1.
        if (defender.rage < 100) {
            int gain = damage * 100 / defender.stats[10] + damage / 10 + 1;
            if (defender.rage + gain <= 100) {
                defender.rage += gain;
            } else {
                defender.rage = 100;
            }
        }
        if (defender.nextHp != defender.hp) {
            addPop(defender.nextHp - defender.hp, defender.x, defender.y);
        }
        // The heal had its pop above; this one shows what the attacker took on top of it.
        if (attacker.nextHp - heal != attacker.hp) {
            addPop(attacker.nextHp - heal - attacker.hp, attacker.x, attacker.y);
        }
        // Only the player's hits count toward maxDamage.
        if (turnFlag == 0 && damage > maxDamage) {
            maxDamage = (short) damage;
            if (!Util.contains(GameData.achievements, 8) && !Util.contains(newAchievements, 8) && maxDamage >= 499) {
                newAchievements = Util.appendShort(newAchievements, 8);
            }
        }
        // Pending HP is committed and clamped to 0..max HP. nextHp is then set back to hp, so the
        // next step starts from the committed value.
        attacker.hp = attacker.nextHp;
        defender.hp = defender.nextHp;
        if (GameData.currentRole.hp > GameData.currentRole.stats[10]) {
            GameData.currentRole.hp = GameData.currentRole.stats[10];
        }
        if (enemy.hp > enemy.stats[10]) {
            enemy.hp = enemy.stats[10];
        }
        if (attacker.hp <= 0) {
            attacker.hp = 0;
        }
        if (defender.hp <= 0) {
            defender.hp = 0;
        }
        attacker.nextHp = attacker.hp;
        defender.nextHp = defender.hp;
        endMove();
    }

    // 检查连消, 否则切换回合
    public final void endMove() {
        // moves is fetched before the cascade check, so the enemy's next move comes from the board
        // as it stands.
        short[][] moves = findHints();
        boolean regenerated = false;
        // No possible move: genCount is reset so a random board is built. regenerated then gives
        // the side that just moved another turn.
        if (moves == null) {
            regenerated = true;
            System.out.println("\u6b7b\u68cb\u91cd\u65b0\u751f\u6210CCCC");
            genCount = 0;
            generateBoard();
            moves = findHints();
        }
        // Gems that fell into line form a new clear in state 4. Each cascade raises combo and
        // gives the side that moved 4 rage, capped at 100.
        tiles = findMatches(false);
        if (tiles != null && tiles.length >= 3) {
            for (int i = 0; tiles != null && i < tiles.length; i++) {
                gTile[tiles[i]].visible = false;
            }
            combo++;
            if (turnFlag == 1) {
                if (enemy.rage < 100) {
                    if (enemy.rage + 4 <= 100) {
                        enemy.rage += 4;
                    } else {
                        enemy.rage = 100;
                    }
                }
            } else {
                // Combo records and achievements 3 (combo 5) and 4 (combo 10) count on the
                // player's turns only.
                if (combo > maxCombo) {
                    maxCombo = combo;
                    if (!Util.contains(GameData.achievements, 3) && !Util.contains(newAchievements, 3) && maxCombo >= 5) {
                        newAchievements = Util.appendShort(newAchievements, 3);
                    }
                    if (!Util.contains(GameData.achievements, 4) && !Util.contains(newAchievements, 4) && maxCombo >= 10) {
                        newAchievements = Util.appendShort(newAchievements, 4);
                    }
                }
                if (GameData.currentRole.rage < 100) {
                    if (GameData.currentRole.rage + 4 <= 100) {
                        GameData.currentRole.rage += 4;
                    } else {
                        GameData.currentRole.rage = 100;
                    }
                }
            }
            gameState = 4;
            return;
        }
        // Both sides alive: decide who moves next. A frozen opponent or a regenerated board keeps
        // the turn with the same side. The enemy gets a move chosen from moves unless its rage is
        // full, in which case updateBanner sends it to skill selection.
        if (enemy.hp > 0 && GameData.currentRole.hp > 0) {
            if (turnFlag == 1) {
                enemyTurns++;
                if (GameData.currentRole.freezeTurns <= 0 && !regenerated) {
                    turnFlag = 0;
                } else {
                    if (enemy.rage < 100) {
                        aiMove = null;
                        aiMove = moves[Draw.randomBetween(0, moves.length - 1)];
                    }
                    turnFlag = 1;
                }
            } else {
                playerTurns++;
                if (enemy.freezeTurns <= 0 && !regenerated) {
                    if (enemy.rage < 100) {
                        aiMove = null;
                        aiMove = moves[Draw.randomBetween(0, moves.length - 1)];
                    }
                    turnFlag = 1;
                } else {
                    // The player keeping the turn earns achievement 11.
                    if (!Util.contains(GameData.achievements, 11) && !Util.contains(newAchievements, 11)) {
                        newAchievements = Util.appendShort(newAchievements, 11);
                    }
                    turnFlag = 0;
                }
            }
            // The turn banner restarts from off-screen right, and combo resets for the new turn.
            bannerX = GameConfig.screenSize[0] + 81;
            gameState = 0;
            combo = 0;
            return;
        }
        // Someone is at 0 HP: state 14 decides the result once the pops finish.
        gameState = 14;
    }

    /**
     * Draws the scene and advances the current state by one frame; most state changes happen here,
     * so it must run every frame. Clear, swap, selection and hint effects are drawn before the
     * tiles and sit under the gems. The fall, banner, result boxes and skill menus are drawn after
     * them and sit on top.
     */
    public final void paint(Graphics graphics) {
        Draw.drawImageFull(graphics, background, 0, 0, 20);
        graphics.drawImage(enemy.portrait, 194 + enemyShake, 50, 33);
        graphics.drawImage(GameData.currentRole.portrait, playerShake + 10, 300, 36);
        // Shown rage climbs one point per frame toward rage and drops at once.
        if (GameData.currentRole.rage > GameData.currentRole.shownRage) {
            GameData.currentRole.shownRage++;
        } else if (GameData.currentRole.rage < GameData.currentRole.shownRage) {
            GameData.currentRole.shownRage = GameData.currentRole.rage;
        }
        if (GameData.currentRole.shownRage > 0) {
            // The player's bar fills upward: a 60-pixel bar at rage 50 takes the region starting
            // at y 30, 30 pixels tall. The enemy's bar fills downward from its top.
            graphics.drawRegion(rageBar, 0, rageBar.getHeight() - rageBar.getHeight() * GameData.currentRole.shownRage / 100, rageBar.getWidth(),
                    rageBar.getHeight() * GameData.currentRole.shownRage / 100, 0, 16, 229, 33);
        }
        if (enemy.rage > enemy.shownRage) {
            enemy.shownRage++;
        } else if (enemy.rage < enemy.shownRage) {
            enemy.shownRage = enemy.rage;
        }
        if (enemy.shownRage > 0) {
            graphics.drawRegion(rageBar, 0, 0, rageBar.getWidth(), rageBar.getHeight() * enemy.shownRage / 100, 0, 224, 71, 17);
        }
        // Kinds 1–4 show stats 11–14 for each side. In state 2, the icon for the picked tile's
        // kind gets a frame.
        for (int i = 0; i < 4; i++) {
            // tileAt turns the picked cell back into the tile currently in it.
            if (gameState == 2 && gTile[tileAt(selectedIdx / rows, selectedIdx % cols)].kind == i + 1) {
                graphics.drawImage(frameImage, 112 + i * 36, 265, 3);
            }
            Util.drawImageFrame(graphics, gemIcons, gemIcons.getWidth() / 4, gemIcons.getHeight(), i, 104 + i * 36, 270, 33, 0);
            Util.drawNumber(graphics, GameData.currentRole.stats[i + 11], 117 + i * 36, 270, smallFont, 6, 7, 33);
        }
        for (int i = 0; i < 4; i++) {
            if (gameState == 2 && gTile[tileAt(selectedIdx / rows, selectedIdx % cols)].kind == i + 1) {
                graphics.drawImage(frameImage, 25 + i * 36, 25, 3);
            }
            Util.drawImageFrame(graphics, gemIcons, gemIcons.getWidth() / 4, gemIcons.getHeight(), i, 17 + i * 36, 30, 33, 0);
            Util.drawNumber(graphics, enemy.stats[i + 11], 30 + i * 36, 30, smallFont, 6, 7, 33);
        }
        // Kinds 5–7 use stats 15–17 and a separate icon strip.
        for (int i = 0; i < 3; i++) {
            if (gameState == 2 && gTile[tileAt(selectedIdx / rows, selectedIdx % cols)].kind == i + 5) {
                Util.drawImageFrame(graphics, specialFrame, specialFrame.getWidth(), specialFrame.getHeight(), 0, 126 + i * 41, 290, 3, 0);
            }
            Util.drawImageFrame(graphics, specialIcons, specialIcons.getWidth() / 3, specialIcons.getHeight(), i, 117 + i * 41, 294, 33, 0);
            Util.drawNumber(graphics, GameData.currentRole.stats[i + 15], 131 + i * 41, 294, smallFont, 6, 7, 33);
        }
        for (int i = 0; i < 3; i++) {
            if (gameState == 2 && gTile[tileAt(selectedIdx / rows, selectedIdx % cols)].kind == i + 5) {
                Util.drawImageFrame(graphics, specialFrame, specialFrame.getWidth(), specialFrame.getHeight(), 0, 39 + i * 41, 50, 3, 0);
            }
            Util.drawImageFrame(graphics, specialIcons, specialIcons.getWidth() / 3, specialIcons.getHeight(), i, 30 + i * 41, 54, 33, 0);
            Util.drawNumber(graphics, enemy.stats[i + 15], 44 + i * 41, 54, whiteFont, 6, 8, 33);
        }
        graphics.drawRegion(whiteFont, 60, 0, 6, 8, 0, 64, 293, 3);
        graphics.drawRegion(whiteFont, 60, 0, 6, 8, 0, 209, 52, 3);
        Util.drawNumber(graphics, GameData.currentRole.hp, 60, 290, whiteFont, 6, 8, 24);
        Util.drawNumber(graphics, GameData.currentRole.stats[10], 68, 290, whiteFont, 6, 8, 20);
        Util.drawNumber(graphics, enemy.stats[10], 213, 49, whiteFont, 6, 8, 20);
        Util.drawNumber(graphics, enemy.hp, 205, 49, whiteFont, 6, 8, 24);
        Util.drawImageFrame(graphics, softkeys, softkeys.getWidth(), softkeys.getHeight() / 2, 0, 0, GameConfig.screenSize[1], 36, 0);
        Util.drawImageFrame(graphics, softkeys, softkeys.getWidth(), softkeys.getHeight() / 2, 1, GameConfig.screenSize[0], GameConfig.screenSize[1], 40, 0);
        // Clear animation: when the last cleared tile's animation reaches its last frame,
        // launchGems recycles the tiles and moves to state 5.
        if (gameState == 4) {
            for (int i = 0; tiles != null && i < tiles.length; i++) {
                Draw.drawAnim(graphics, gTile[tiles[i]].anim, gTile[tiles[i]].x, gTile[tiles[i]].y, false, 0);
                if (i == tiles.length - 1 && gTile[tiles[i]].anim.getFrame() >= gTile[tiles[i]].anim.getFrameCount(0) - 1) {
                    launchGems();
                }
            }
        } else if (gameState == 3) {
            swapStep(gTile[swapFrom], gTile[swapTo], swapForward);
        } else if (gameState == 2) {
            int row = selectedIdx / rows;
            int col = selectedIdx % cols;
            Draw.drawAnim(graphics, chooseAnim, gridLeft + col * cell + cell / 2, gridTop + row * cell + cell / 2 + 3, true, 0);
        } else if (gameState == 1 && System.currentTimeMillis() - idleSince > 5000L && hints != null) {
            Draw.drawAnim(graphics, hintAnim, gTile[hints[hintIdx][0]].x, gTile[hints[hintIdx][0]].y, true, 0);
        }
        // The gem frame is kind - 1 out of 8 frames, so kinds run from 1 to 8.
        for (int i = 0; i < gTile.length; i++) {
            if (gTile[i].visible) {
                Util.drawImageFrame(graphics, gemImage, gemImage.getWidth() / 8, gemImage.getHeight(), gTile[i].kind - 1, gTile[i].x,
                        gTile[i].y, 3, 0);
            }
        }
        // The player's status effects are drawn at the mirrored enemy point.
        paintStatus(graphics, GameData.currentRole, GameConfig.screenSize[0] - enemyAnchor[0], GameConfig.screenSize[1] - 22 - enemyAnchor[1]);
        paintStatus(graphics, enemy, enemyAnchor[0], enemyAnchor[1]);
        paintPops(graphics);
        if (gameState == 5) {
            updateFall(graphics);
        } else if (gameState == 10) {
            // Enemy move: both tiles of aiMove are animated with forward true, the same path as a
            // player swap.
            swapStep(gTile[aiMove[0]], gTile[aiMove[1]], true);
        } else if (gameState == 0) {
            updateBanner(graphics);
        } else if (gameState == 12) {
            if (ConfigLoader.goodOrBad == 0) {
                Draw.drawTranslucentBox(graphics, -2, -2, GameConfig.screenSize[0] + 4, GameConfig.screenSize[1] + 4, 1317669, 15788720, 70, false);
            }
            if (winImage == null) {
                winImage = ImageLoader.load("/pic/win.gf");
            }
            if (yellowFont == null) {
                yellowFont = ImageLoader.load("/pic/yellowWord.gf");
            }
            if (gradeImage == null) {
                gradeImage = ImageLoader.load("/pic/assess.gf");
            }
            if (pressKeyImage == null) {
                pressKeyImage = ImageLoader.load("/pic/ui29.gf");
            }
            if (equipIcons == null) {
                equipIcons = ImageLoader.load("/equip/icon_equip.gf");
            }
            int left = (GameConfig.screenSize[0] - winImage.getWidth()) / 2;
            int top = (GameConfig.screenSize[1] - winImage.getHeight()) / 2;
            graphics.drawImage(winImage, left, top, 20);
            Util.drawNumber(graphics, maxDamage, left + 75, top + 39, yellowFont, 6, 8, 33);
            Util.drawNumber(graphics, maxCombo, left + 75, top + 39 + 20, yellowFont, 6, 8, 33);
            // Shown experience is doubled unless this event's id × 100 + 2 is among the triggered
            // ids, matching what collectReward adds.
            short exp = (short) enemy.stats[1];
            if (!Util.contains(GameData.triggeredEventIds, GameCanvas.instance.scene.mapLayer.currentEvent.id * 100 + 2)) {
                exp <<= 1;
            }
            Util.drawNumber(graphics, exp, left + 75, top + 39 + 40, yellowFont, 6, 8, 33);
            Util.drawNumber(graphics, rewardMoney, left + 75, top + 39 + 60, yellowFont, 6, 8, 33);
            Util.drawImageFrame(graphics, gradeImage, gradeImage.getWidth() / 4, gradeImage.getHeight(), grade, left + 167, top + 65, 3, 0);
            // The bag counts as full when equipList exists and one more item would pass
            // goodsMaxNum. Otherwise the reward's icon is cut from an 11-column sheet of 18-pixel
            // cells, for example icon 13 at (18, 18).
            if (GameData.equipList != null && (GameData.equipList == null || GameData.equipList.length + 1 > ConfigLoader.goodsMaxNum)) {
                graphics.setColor(16711680);
                graphics.drawString("\u80cc\u5305\u5df2\u6ee1", left + 62, top + 112, 20);
            } else {
                short icon = Util.parseShort(GameData.equipTable[GameData.findEquipIndex(rewardItem)][2]);
                graphics.drawRegion(equipIcons, (icon - 1) % 11 * 18, (icon - 1) / 11 * 18, 18, 18, 0, left + 167, top + 120, 3);
            }
            if (Draw.tickBlink(500)) {
                graphics.drawImage(pressKeyImage, GameConfig.screenSize[0] / 2, top + 150, 33);
            }
        } else if (gameState == 11) {
            Draw.drawTranslucentBox(graphics, 0, GameConfig.screenSize[1] / 2 - 20, GameConfig.screenSize[0], 40, 1317669, 15788720, 80, false);
            if (Draw.tickBlink(500)) {
                if (turnBanner != null) {
                    Util.drawImageFrame(graphics, turnBanner, turnBanner.getWidth(), turnBanner.getHeight() / 3, 2, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, 3, 0);
                } else {
                    graphics.setColor(16711680);
                    graphics.drawString("\u6218\u6597\u5931\u8d25", GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - Util.fontHeight / 2, 17);
                }
            }
        } else if (gameState == 13) {
            if (hintImage == null) {
                hintImage = ImageLoader.load("/pic/hint.gf");
            }
            if (hintChoice == null) {
                hintChoice = ImageLoader.load("/pic/hintchoose.gf");
            }
            graphics.drawImage(hintImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, 3);
            if (exitReason == 1) {
                Util.drawImageFrame(graphics, hintChoice, hintChoice.getWidth(), hintChoice.getHeight() / 6, 1, GameConfig.screenSize[0] / 2 + 10, GameConfig.screenSize[1] / 2 - 10, 3, 0);
            } else {
                Util.drawImageFrame(graphics, hintChoice, hintChoice.getWidth(), hintChoice.getHeight() / 6, 5, GameConfig.screenSize[0] / 2 + 10, GameConfig.screenSize[1] / 2 - 10, 3, 0);
            }
        } else if (gameState == 6) {
            // Skill menu for either side. On the enemy's turn it waits 2 s and then picks one of
            // its two skills at random. Break skills go to target selection; other skills clear
            // rage and play the skill animation.
            GameData owner = GameData.currentRole;
            int boxH = owner.skills[0].icon.getHeight() + 4;
            int top = GameConfig.screenSize[1] / 2 - 8 - boxH;
            int step = boxH + 16;
            if (turnFlag == 1) {
                owner = enemy;
                if (System.currentTimeMillis() - enemySkillTime >= 2000L) {
                    skill = enemy.skills[Draw.randomBetween(0, 1)];
                    if (!isBreakSkill(skill)) {
                        enemy.rage = 0;
                        gameState = 9;
                    } else {
                        gameState = 7;
                    }
                }
            }
            // Draws two boxes, with the highlighted one shifted 10 pixels left; each holds the
            // icon, the wrapped description and the name.
            for (int k = 0; k < 2; k++) {
                int boxX = 25;
                if (skillCursor == k) {
                    boxX = 15;
                }
                graphics.setColor(657930);
                graphics.fillRect(boxX, top + k * step, GameConfig.screenSize[0] - 30, boxH);
                graphics.setColor(12895428);
                graphics.fillRect(boxX + 1, top + 1 + k * step, GameConfig.screenSize[0] - 30 - 2, boxH - 2);
                graphics.setColor(2829103);
                graphics.fillRect(boxX + 2, top + 2 + k * step, GameConfig.screenSize[0] - 30 - 4, boxH - 4);
                graphics.drawImage(owner.skills[k].icon, boxX + 2, top + 2 + k * step, 20);
                Draw.drawScrollingList(graphics, Util.wrap(owner.skills[k].description, GameConfig.screenSize[0] - 30 - (owner.skills[k].icon.getWidth() + 6) - 4),
                        boxX + (owner.skills[k].icon.getWidth() + 6), top + 4 + k * step,
                        GameConfig.screenSize[0] - 30 - (owner.skills[k].icon.getWidth() + 6) - 4, 10, (boxH - 8) / 2, 16777215, null, false);
                if (skillNames != null) {
                    Util.drawImageFrame(graphics, skillNames, skillNames.getWidth(), skillNames.getHeight() / 11, owner.skills[k].nameFrame - 1,
                            boxX + 2 + owner.skills[k].icon.getWidth() / 2, top + 2 + k * step, 17, 0);
                } else {
                    Util.drawOutlined(graphics, owner.skills[k].name, boxX + 2 + owner.skills[k].icon.getWidth() / 2, top + 2 + k * step, 16774131,
                            1118224, 17);
                }
            }
            if (turnFlag == 0) {
                graphics.drawImage(fingerImage, 17 + GameCanvas.instance.blinkPhase, top + boxH / 2 + skillCursor * step, 3);
            }
        } else if (gameState == 7) {
            // The enemy chooses its target at once. For the break skill that clears a whole kind,
            // it takes the first tile of the most common kind 1–7, with ties keeping the lower
            // kind. For other break skills it takes a random tile.
            if (turnFlag == 1) {
                if (skill.name.equals("\u5c5e\u6027\u7834\u51fb")) {
                    // 选数量最多的颜色
                    short[] counts = new short[7];
                    for (int i = 0; i < gTile.length; i++) {
                        if (gTile[i].kind < 8) {
                            counts[gTile[i].kind - 1]++;
                        }
                    }
                    short best = 0;
                    int bestKind = 0;
                    for (int i = 0; i < counts.length; i++) {
                        if (counts[i] > best) {
                            best = counts[i];
                            bestKind = i;
                        }
                    }
                    for (int i = 0; i < gTile.length; i++) {
                        if (gTile[i].kind == bestKind + 1) {
                            skillTarget = (short) i;
                            break;
                        }
                    }
                } else {
                    skillTarget = (short) Draw.randomBetween(0, gTile.length - 1);
                }
                enemy.rage = 0;
                applySkill();
            } else {
                graphics.drawImage(fingerImage, gridLeft + cursorIdx % cols * cell - GameCanvas.instance.blinkPhase, gridTop + cursorIdx / cols * cell + 14, 3);
            }
        } else if (gameState == 9) {
            // When the skill animation ends, it is rewound and the skill applied.
            if (skillAnim != null) {
                Draw.drawAnim(graphics, skillAnim, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, false, 0);
                if (skillAnim.getFrame() >= skillAnim.getFrameCount(0) - 1) {
                    skillAnim.setAction(0);
                    applySkill();
                }
            }
        } else if (gameState == 8) {
            // Colour choice box: one gem per entry of colorChoices, 33 pixels apart.
            Draw.drawTranslucentBox(graphics, GameConfig.screenSize[0] / 2 - 68, GameConfig.screenSize[1] / 2 - 20, 136, 40, 1317669, 15788720, 60, true);
            for (int i = 0; i < colorChoices.length; i++) {
                Util.drawImageFrame(graphics, gemImage, gemImage.getWidth() / 8, gemImage.getHeight(), colorChoices[i] - 1, GameConfig.screenSize[0] / 2 - 68 + 17 + i * 33,
                        GameConfig.screenSize[1] / 2, 3, 0);
            }
            graphics.drawImage(fingerImage, GameConfig.screenSize[0] / 2 - 68 + 33 * colorIdx - GameCanvas.instance.blinkPhase, GameConfig.screenSize[1] >> 1, 3);
        } else if (gameState == 14 && popValues == null) {
            if (enemy.hp <= 0) {
                enemy.hp = 0;
                grade = rateGrade(GameData.currentRole);
                gameState = 12;
                rollReward();
            }
            if (GameData.currentRole.hp <= 0) {
                GameData.currentRole.hp = 0;
                exitReason = 2;
                if (!GameConfig.confirmExit) {
                    gameState = 11;
                } else {
                    gameState = 13;
                }
            }
        }
        // Finger cursor over the cell numbered cursorIdx, in the idle and picked states.
        if (gameState == 2 || gameState == 1) {
            graphics.drawImage(fingerImage, gridLeft + cursorIdx % cols * cell - GameCanvas.instance.blinkPhase, gridTop + cursorIdx / cols * cell + 14, 3);
        }
    }

    // 消除动画结束: 宝石飞向目标, 空位由上方补充
    private void launchGems() {
        // Each cleared tile is reused as a new gem. Its hole and kind are recorded, a projectile
        // launches from it, and the tile is moved above its column with a fresh kind.
        short[] cleared = tiles;
        clearedKinds = null;
        short[][] holes = null;
        flyingGems = new Projectile[cleared.length];
        for (int k = 0; k < cleared.length; k++) {
            Tile tile = gTile[cleared[k]];
            int top = gridTop + cell / 2;
            tile.anim.setAction(0);
            holes = Util.appendRow(holes, new short[]{(short) tile.x, (short) tile.y});
            clearedKinds = Util.appendShort(clearedKinds, tile.kind);
            flyingGems[k] = new Projectile();
            // Heal gems fly to the mover's own side; all others fly to the opponent and trigger
            // the hit animation. Gems aimed at the player's side pass 8 × speed to init, and those
            // aimed at the enemy pass 4 × speed.
            if (turnFlag == 0) {
                if (tile.kind == 5) {
                    flyingGems[k].init(tile.x, tile.y, GameConfig.screenSize[0] - enemyAnchor[0],
                            GameConfig.screenSize[1] - 22 - enemyAnchor[1], 8 * speed);
                } else {
                    showHit = true;
                    flyingGems[k].init(tile.x, tile.y, enemyAnchor[0], enemyAnchor[1], 4 * speed);
                }
            } else if (tile.kind == 5) {
                flyingGems[k].init(tile.x, tile.y, enemyAnchor[0], enemyAnchor[1], 4 * speed);
            } else {
                showHit = true;
                flyingGems[k].init(tile.x, tile.y, GameConfig.screenSize[0] - enemyAnchor[0],
                        GameConfig.screenSize[1] - 22 - enemyAnchor[1], 8 * speed);
            }
            // Recycled tiles stack above the board: each goes one cell above the highest cleared
            // tile already in its column. When a column's top three clear, the first lands at row
            // -1, the next sees it and goes to row -2, and the third goes to row -3.
            for (int j = 0; tiles != null && j < tiles.length; j++) {
                if (tile.x == gTile[tiles[j]].x && gTile[tiles[j]].y < top) {
                    top = gTile[tiles[j]].y;
                }
            }
            tile.y = top - cell;
            // A tile becomes wild kind 8 only when wildEnabled is set and the roll is above 95.
            if (wildEnabled && Draw.randomBetween(0, 100) > 95) {
                tile.kind = 8;
            } else {
                int pick = Draw.randomBetween(0, kindPool.length - 1);
                tile.kind = kindPool[pick];
            }
        }
        // 万能宝石按同组的其他颜色计算
        for (int i = 0; i < clearedKinds.length; i++) {
            if (clearedKinds[i] == 8) {
                for (int j = 0; j < clearedKinds.length; j++) {
                    if (clearedKinds[j] != 8) {
                        clearedKinds[i] = clearedKinds[j];
                        break;
                    }
                }
            }
        }
        // A tile's fall distance is the number of holes below it in its column. With holes at rows
        // 2 and 3, a tile at row 0 falls two cells, and recycled tiles at rows -1 and -2 land at
        // rows 1 and 0.
        for (int i = 0; i < gTile.length; i++) {
            gTile[i].visible = true;
            byte below = 0;
            for (int j = 0; j < holes.length; j++) {
                if (gTile[i].x == holes[j][0] && gTile[i].y < holes[j][1]) {
                    below++;
                }
            }
            gTile[i].targetY = (short) (gTile[i].y + below * cell);
        }
        gameState = 5;
        tilesSettled = false;
        gemsArrived = false;
    }

    /**
     * Each pop is drawn while its age is at most 15, growing by 2 per frame, so it shows for 8
     * frames. It drifts sideways by its age: left in the top half, right in the bottom half.
     * Negative values use the damage font, positive ones the heal font with an extra frame 10
     * before the digits, and zero the miss image. When none is left, the arrays are dropped, which
     * is what state 14 waits for.
     */
    private void paintPops(Graphics graphics) {
        if (popValues != null) {
            boolean alive = false;
            for (byte k = 0; k < popValues.length; k++) {
                if (popAge[k] <= 15) {
                    short y = popY[k];
                    short x = popX[k];
                    if (popAge[k] > 0) {
                        if (y < GameConfig.screenSize[1] / 2) {
                            x -= popAge[k];
                        } else {
                            x += popAge[k];
                        }
                    }
                    if (popValues[k] < 0) {
                        if (damageFont != null) {
                            Util.drawNumber(graphics, popValues[k], x, y, damageFont, 24, 23, 33);
                        } else {
                            Util.drawOutlined(graphics, "" + popValues[k], x, y, 16711680, 16777215, 33);
                        }
                    } else if (popValues[k] > 0) {
                        if (healFont != null) {
                            Util.drawImageFrame(graphics, healFont, 24, 23, 10, x - Util.digitCount(popValues[k]) * 31 / 2 - 15, y, 33, 0);
                            Util.drawNumber(graphics, popValues[k], x, y, healFont, 24, 23, 33);
                        } else {
                            Util.drawOutlined(graphics, "+" + popValues[k], x, y, 1077987, 16777215, 33);
                        }
                    } else {
                        if (missImage == null) {
                            missImage = ImageLoader.load("/pic/woshan.gf");
                        }
                        if (missImage != null) {
                            graphics.drawImage(missImage, x, y, 33);
                        } else {
                            Util.drawOutlined(graphics, "\u4e22\u5931", x, y, 15893410, 2621954, 33);
                        }
                    }
                    popAge[k] += 2;
                    alive = true;
                }
            }
            if (!alive) {
                popValues = null;
                popX = null;
                popY = null;
                popAge = null;
            }
        }
    }

    // 回合提示横幅滑过后开始新回合
    private void updateBanner(Graphics graphics) {
        // With a 240-wide screen, the banner enters at 321 and moves 48 per frame: 273, 225, 177,
        // 129, then it snaps to 120 and records the time.
        if (bannerX > GameConfig.screenSize[0] / 2) {
            if (bannerX - GameConfig.screenSize[0] / 2 > 8 * speed) {
                bannerX -= 8 * speed;
            } else {
                bannerX = GameConfig.screenSize[0] / 2;
                bannerTime = System.currentTimeMillis();
            }
        }
        // After 500 ms at the centre, it leaves the same way: 72, 24, -24, -72, then it snaps to
        // -81.
        if (System.currentTimeMillis() - bannerTime >= 500L && bannerX <= GameConfig.screenSize[0] / 2 && bannerX > -81) {
            if (bannerX + 81 > 8 * speed) {
                bannerX -= 8 * speed;
            } else {
                bannerX = -81;
            }
        }
        if (turnBanner != null) {
            Draw.drawTranslucentBox(graphics, -5, GameConfig.screenSize[1] / 2 - 20, GameConfig.screenSize[0] + 10, 40, 1317669, 15788720, 80, false);
        } else {
            Draw.drawTranslucentBox(graphics, -5, GameConfig.screenSize[1] / 2 - 15, GameConfig.screenSize[0] + 10, 30, 1317669, 15788720, 80, false);
        }
        if (turnFlag == 0) {
            if (turnBanner != null) {
                Util.drawImageFrame(graphics, turnBanner, turnBanner.getWidth(), turnBanner.getHeight() / 3, 0, bannerX, bannerY, 3, 0);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("\u6211\u65b9\u56de\u5408", bannerX, bannerY - Util.fontHeight / 2, 17);
            }
        } else if (turnFlag == 1) {
            if (turnBanner != null) {
                Util.drawImageFrame(graphics, turnBanner, turnBanner.getWidth(), turnBanner.getHeight() / 3, 1, bannerX, bannerY, 3, 0);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("\u654c\u65b9\u56de\u5408", bannerX, bannerY - Util.fontHeight / 2, 17);
            }
        }
        // Turn start: the timers of the side to move tick and pending poison damage is committed,
        // which can end the battle before anyone moves.
        if (bannerX == -81) {
            if (turnFlag == 0) {
                tickBuffs(GameData.currentRole, enemy);
                GameData.currentRole.hp = GameData.currentRole.nextHp;
                if (GameData.currentRole.hp <= 0) {
                    GameData.currentRole.hp = 0;
                    exitReason = 2;
                    if (!GameConfig.confirmExit) {
                        gameState = 11;
                    } else {
                        gameState = 13;
                    }
                } else {
                    gameState = 1;
                    idleSince = System.currentTimeMillis();
                }
            } else if (turnFlag == 1) {
                tickBuffs(enemy, GameData.currentRole);
                enemy.hp = enemy.nextHp;
                // An enemy killed by the turn-start tick earns achievement 13 and goes straight to
                // the win.
                if (enemy.hp <= 0) {
                    if (!Util.contains(GameData.achievements, 13)) {
                        newAchievements = Util.appendShort(newAchievements, 13);
                    }
                    enemy.hp = 0;
                    grade = rateGrade(GameData.currentRole);
                    gameState = 12;
                    rollReward();
                } else if (enemy.rage >= 100) {
                    gameState = 6;
                    enemySkillTime = System.currentTimeMillis();
                } else {
                    gameState = 10;
                }
            }
        }
    }

    /**
     * Draws the poison and weak animations at the given point. It then draws at most one of
     * shield, hide, reverse, reflect or boost, in that priority, plus freeze, as icon frame id - 1
     * of six. The icons blink, showing while tickBlink is false. Roles with id below 4 stack them
     * from the lower left; others stack them from the upper right edge.
     */
    private void paintStatus(Graphics graphics, GameData fighter, int x, int y) {
        if (fighter.poisonAnim != null && fighter.poisonAnim.visible) {
            Draw.drawAnim(graphics, fighter.poisonAnim, x, y, true, 0);
        }
        if (fighter.weakAnim != null && fighter.weakAnim.visible) {
            Draw.drawAnim(graphics, fighter.weakAnim, x, y, true, 0);
        }
        short[] icons = null;
        if (fighter.shieldTurns > 0) {
            icons = Util.appendShort(null, 1);
        } else if (fighter.hideTurns > 0) {
            icons = Util.appendShort(null, 2);
        } else if (fighter.reverseTurns > 0) {
            icons = Util.appendShort(null, 3);
        } else if (fighter.reflectTurns > 0) {
            icons = Util.appendShort(null, 4);
        } else if (fighter.boostTurns > 0) {
            icons = Util.appendShort(null, 6);
        }
        if (fighter.freezeTurns > 0) {
            icons = Util.appendShort(icons, 5);
        }
        if (icons != null && !Draw.tickBlink(500)) {
            if (fighter.roleId < 4) {
                for (int k = 0; k < icons.length; k++) {
                    if (icons[k] > 0) {
                        Util.drawImageFrame(graphics, buffIcons, buffIcons.getWidth() / 6, buffIcons.getHeight(), icons[k] - 1, 3,
                                GameConfig.screenSize[1] - 70 + (buffIcons.getHeight() + 3) * k, 20, 0);
                    }
                }
                return;
            }
            for (int k = 0; k < icons.length; k++) {
                if (icons[k] > 0) {
                    Util.drawImageFrame(graphics, buffIcons, buffIcons.getWidth() / 6, buffIcons.getHeight(), icons[k] - 1, GameConfig.screenSize[0] - 3,
                            10 + (buffIcons.getHeight() + 3) * k, 24, 0);
                }
            }
        }
    }

    /**
     * Appends a pop at age 0 to the four parallel arrays, which always grow together.
     */
    private void addPop(int value, int x, int y) {
        popValues = Util.appendInt(popValues, value);
        popX = Util.appendShort(popX, x);
        popY = Util.appendShort(popY, y);
        popAge = Util.appendByte(popAge, 0);
    }

    // 回合开始时结算持续状态
    private void tickBuffs(GameData self, GameData other) {
        // Poison costs 3 × the other side's stat 16 at each turn start. It is taken from pending
        // HP and shown at once, and updateBanner then commits it.
        if (self.poisonTurns > 0) {
            self.poisonTurns--;
            self.nextHp -= other.stats[16] * 3;
            addPop(self.nextHp - self.hp, self.x, self.y);
        }
        if (self.poisonTurns == 0 && self.poisonAnim != null) {
            self.poisonAnim.visible = false;
        }
        if (self.weakTurns > 0) {
            self.weakTurns--;
        }
        if (self.weakTurns == 0 && self.weakAnim != null) {
            self.weakAnim.visible = false;
        }
        if (self.shieldTurns > 0) {
            self.shieldTurns--;
        }
        if (self.hideTurns > 0) {
            self.hideTurns--;
        }
        if (self.reverseTurns > 0) {
            self.reverseTurns--;
        }
        if (self.reflectTurns > 0) {
            self.reflectTurns--;
        }
        if (self.boostTurns > 0) {
            self.boostTurns--;
        }
        // Freeze on the other side counts down at this side's turn start. A freeze of 2 cast by
        // the player ends that turn with the turn kept, and the next two turn starts count it to
        // 0, so the player moves twice more before the enemy.
        if (other.freezeTurns > 0) {
            other.freezeTurns--;
        }
    }

    /**
     * Returns the tile now centred on the given row and column, or 0 if none is found.
     */
    private int tileAt(int row, int col) {
        int found = 0;
        for (int i = 0; i < gTile.length; i++) {
            if (gTile[i].x == gridLeft + cell / 2 + col * cell && gTile[i].y == gridTop + cell / 2 + row * cell) {
                found = i;
                break;
            }
        }
        return found;
    }

    // 光标与已选格相邻时开始交换, 否则改选光标格
    private void trySwap() {
        boolean adjacent = false;
        int fromRow = selectedIdx / rows;
        int fromCol = selectedIdx % cols;
        int toRow = cursorIdx / rows;
        int toCol = cursorIdx % cols;
        // Same cell: nothing changes.
        if (fromRow == toRow && fromCol == toCol) {
            return;
        }
        if (fromRow == toRow) {
            if (Math.abs(toCol - fromCol) == 1) {
                adjacent = true;
            } else {
                selectedIdx = cursorIdx;
            }
        } else if (fromCol == toCol) {
            if (Math.abs(toRow - fromRow) == 1) {
                adjacent = true;
            } else {
                selectedIdx = cursorIdx;
            }
        } else {
            selectedIdx = cursorIdx;
        }
        if (adjacent) {
            // Cells are converted to the tiles now in them. State 3 then animates swapFrom and
            // swapTo from the next frame.
            swapFrom = tileAt(fromRow, fromCol);
            swapTo = tileAt(toRow, toCol);
            if (swapFrom == swapTo) {
                return;
            }
            swapForward = true;
            gameState = 3;
        }
    }

    // 战斗评价: 0 最好, 3 最差
    private byte rateGrade(GameData fighter) {
        // Three parts score 10, 15, 25 or 35 each: best hit, best combo and remaining HP in
        // percent, for a total of 30 to 105. For example, best hit 60 (25), combo 3 (25) and 80%
        // HP (25) total 75, which is grade 1.
        int score = 0;
        if (maxDamage <= 15) {
            score += 10;
        } else if (maxDamage <= 50) {
            score += 15;
        } else if (maxDamage <= 100) {
            score += 25;
        } else {
            score += 35;
        }
        if (maxCombo <= 0) {
            score += 10;
        } else if (maxCombo <= 2) {
            score += 15;
        } else if (maxCombo <= 4) {
            score += 25;
        } else {
            score += 35;
        }
        if (fighter.hp * 100 / fighter.stats[10] <= 20) {
            score += 10;
        } else if (fighter.hp * 100 / fighter.stats[10] <= 50) {
            score += 15;
        } else if (fighter.hp * 100 / fighter.stats[10] <= 90) {
            score += 25;
        } else {
            score += 35;
        }
        int result;
        if (score <= 40) {
            result = 3;
        } else if (score <= 55) {
            result = 2;
        } else if (score <= 75) {
            result = 1;
        } else {
            result = 0;
        }
        return (byte) result;
    }

    /**
     * Builds the recolour choices from the target tile and opens the choice box in state 8 with
     * the first entry selected.
     */
    private void pickColors() {
        colorChoices = null;
        for (int i = 0; i < kindPool.length; i++) {
            if (kindPool[i] != gTile[skillTarget].kind && kindPool[i] != 8) {
                colorChoices = Util.appendShort(colorChoices, kindPool[i]);
            }
        }
        colorIdx = 0;
        gameState = 8;
    }

    /**
     * Skills open only at exactly 100 rage, where rage is capped, and only when the role has
     * skills; at lower rage a message is shown instead.
     */
    private void openSkills() {
        if (GameData.currentRole.rage == 100) {
            if (GameData.currentRole.skillIds == null) {
                return;
            }
            gameState = 6;
            return;
        }
        GameCanvas.instance.showMessage("\u6012\u6c14\u503c\u672a\u6ee1", 10);
    }

    /**
     * Marks the exit as voluntary; confirmExit decides between the loss screen and the confirm
     * box.
     */
    private void giveUp() {
        exitReason = 1;
        if (!GameConfig.confirmExit) {
            gameState = 11;
            return;
        }
        gameState = 13;
    }

    /**
     * A paid revive (purchase point 3, offered in the death box): the player's HP is full again and
     * the player's turn resumes on the board as it stands. Rage and timed effects are kept.
     */
    public final void revive() {
        // nextHp must match hp here; otherwise the next turn start would copy the old pending HP
        // back into hp.
        GameData.currentRole.hp = GameData.currentRole.stats[10];
        GameData.currentRole.nextHp = GameData.currentRole.hp;
        exitReason = 0;
        combo = 0;
        turnFlag = 0;
        idleSince = System.currentTimeMillis();
        gameState = 1;
    }

    /**
     * Counts the loss and adds the loss achievements, then commits every achievement earned in
     * this battle, including combo ones. With new achievements, the overlay shows the first one
     * and endBattle is not called here; otherwise the battle ends with result 0.
     */
    private void finishLoss() {
        GameData.losses++;
        if (!Util.contains(GameData.achievements, 6) && GameData.losses >= 20) {
            newAchievements = Util.appendShort(newAchievements, 6);
        }
        if (!Util.contains(GameData.achievements, 15) && enemyTurns == 0) {
            newAchievements = Util.appendShort(newAchievements, 15);
        }
        if (newAchievements != null) {
            for (int i = 0; i < newAchievements.length; i++) {
                GameData.achievements = Util.appendShort(GameData.achievements, newAchievements[i]);
            }
            GameCanvas.instance.scene.achievementIndex = (byte) GameData.findAchievementIndex(newAchievements[0]);
            GameCanvas.instance.scene.mapLayer.battleResult = 0;
            // The achievement overlay takes the input from here on; a tap under it must not end the battle again.
            active = 0;
            GameCanvas.instance.scene.showAchievement = true;
            return;
        }
        GameCanvas.instance.scene.mapLayer.battleResult = 0;
        GameCanvas.instance.scene.endBattle();
    }

    /**
     * Maps a tap to the same actions as the keys, by state. Grid taps use a 1-based column and
     * row: (100, 130) gives column 3, row 3, cell 14. Taps exactly on a grid line are ignored.
     */
    public final void pointerPressed(int x, int y) {
        if (active == 1) {
            if (gameState == 8) {
                // Colour slots are 34 pixels wide from the box's left edge; a tap on one applies
                // the skill with that colour.
                for (int i = 0; i < colorChoices.length; i++) {
                    if (Util.inRect(GameConfig.screenSize[0] / 2 - 68 + i * 34, GameConfig.screenSize[1] / 2 - 20, 34, 40, x, y, 0, 0)) {
                        colorIdx = (byte) i;
                        GameData.currentRole.rage = 0;
                        applySkill();
                    }
                }
                return;
            }
            if (gameState == 7) {
                if (Util.inRect(gridLeft, gridTop, cols * cell, rows * cell, x, y, 0, 0) && (x - gridLeft) % cell != 0 && (y - gridTop) % cell != 0) {
                    int col = (x - gridLeft) / cell + 1;
                    int row = (y - gridTop) / cell + 1;
                    // The cell number is turned back into a row and column, then into the tile now
                    // in that cell; wild targets are ignored.
                    skillTarget = (short) tileAt(((row - 1) * 6 + col - 1) / rows, ((row - 1) * 6 + col - 1) % cols);
                    if (gTile[skillTarget].kind != 8) {
                        if (skill.name.equals("\u5b9d\u77f3\u8f6c\u6362")) {
                            pickColors();
                            return;
                        }
                        GameData.currentRole.rage = 0;
                        applySkill();
                    }
                    return;
                }
            } else if (gameState != 1 && gameState != 2) {
                if (gameState != 12 && gameState != 11) {
                    if (gameState == 13) {
                        // Lower-left 40 × 40 of the confirm box: buy a revive after death, or
                        // confirm giving up.
                        if (Util.inRect((GameConfig.screenSize[0] - hintImage.getWidth()) / 2, (GameConfig.screenSize[1] + hintImage.getHeight()) / 2 - 40, 40, 40,
                                x, y, 0, 0)) {
                            if (exitReason == 2) {
                                DialogScreen.showPurchase(3);
                                return;
                            }
                            if (exitReason == 1) {
                                finishLoss();
                                return;
                            }
                        } else if (Util.inRect(GameConfig.screenSize[0] / 2 + hintImage.getWidth() / 2 - 40,
                                GameConfig.screenSize[1] / 2 + hintImage.getHeight() / 2 - 40, 40, 40, x, y, 0, 0)) {
                            // Lower-right button: cancel giving up and return to idle, or refuse
                            // the revive and show the loss.
                            if (exitReason == 1) {
                                idleSince = System.currentTimeMillis();
                                gameState = 1;
                                return;
                            }
                            if (exitReason == 2) {
                                gameState = 11;
                            }
                        }
                    }
                } else {
                    if (gameState == 12) {
                        // A tap on the win screen goes through keyPressed, whose state-12 branch
                        // collects the reward for any key.
                        keyPressed(8);
                        return;
                    }
                    if (gameState == 11) {
                        finishLoss();
                        return;
                    }
                }
            } else if (Util.inRect(gridLeft, gridTop, cols * cell, rows * cell, x, y, 0, 0)) {
                if ((x - gridLeft) % cell != 0 && (y - gridTop) % cell != 0) {
                    int col = (x - gridLeft) / cell + 1;
                    int row = (y - gridTop) / cell + 1;
                    // If a cell is already picked, the tap moves the cursor and tries a swap with
                    // the picked cell; when idle, it picks the tapped cell.
                    if (gameState != 1) {
                        cursorIdx = (short) ((row - 1) * 6 + col - 1);
                        trySwap();
                        return;
                    }
                    cursorIdx = (short) ((row - 1) * 6 + col - 1);
                    selectedIdx = cursorIdx;
                    gameState = 2;
                }
            } else {
                // The bottom corners act as the soft keys in states 1 and 2: skills on the left,
                // give up on the right.
                if (Util.inRect(0, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0)) {
                    openSkills();
                    return;
                }
                if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0)) {
                    giveUp();
                    return;
                }
                // A tap anywhere else drops the pick.
                if (gameState == 2) {
                    idleSince = System.currentTimeMillis();
                    gameState = 1;
                    return;
                }
            }
        }
    }

    /**
     * Picks the drop list by enemy level (stats[0]), using the last row when the level passes the
     * table; level 3 uses row 2. Lists longer than 6 are first narrowed to 6 random entries, then
     * one entry is chosen.
     */
    private void rollReward() {
        int row = enemy.stats[0] - 1;
        if (enemy.stats[0] > GameData.equipData.length) {
            row = GameData.equipData.length - 1;
        }
        short[] drops;
        if (GameData.equipData[row].length > 6) {
            drops = Draw.pickRandomShorts(GameData.equipData[row], 6);
        } else {
            drops = GameData.equipData[row];
        }
        rewardItem = drops[Draw.randomBetween(0, drops.length - 1)];
    }

    // 属性/横排/竖排/十字破击
    private static boolean isBreakSkill(Skill s) {
        // These four go through target selection and a clear; every other skill is a buff, the
        // freeze or the recolour.
        return s.name.equals("\u5c5e\u6027\u7834\u51fb") || s.name.equals("\u6a2a\u6392\u7834\u51fb")
                || s.name.equals("\u7ad6\u6392\u7834\u51fb") || s.name.equals("\u5341\u5b57\u7834\u51fb");
    }

    /**
     * Applies skill for the side whose turn it is. Recolour turns every tile of the target's kind
     * into the chosen colour. Buffs call clearBuffs on the caster before setting one timer. Break
     * skills hide the target plus every tile sharing its kind, row, column or either line, then
     * enter the clear animation, which follows the normal damage path.
     */
    private void applySkill() {
        if (turnFlag == 0) {
            skillUses++;
        }
        if (!isBreakSkill(skill)) {
            if (skill.name.equals("\u5b9d\u77f3\u8f6c\u6362")) {
                short kind = gTile[skillTarget].kind;
                for (int i = 0; i < gTile.length; i++) {
                    if (gTile[i].kind == kind) {
                        gTile[i].kind = colorChoices[colorIdx];
                    }
                }
                // endMove runs right after the recolour, so any lines the new colours make cascade
                // at once.
                endMove();
                return;
            }
            GameData caster = GameData.currentRole;
            if (turnFlag == 1) {
                caster = enemy;
            }
            caster.clearBuffs();
            if (skill.name.equals("\u51cf\u4f24\u62a4\u76fe")) {
                caster.shieldTurns = 4;
            } else if (skill.name.equals("\u9690\u533f")) {
                caster.hideTurns = 5;
            } else if (skill.name.equals("\u9006\u4f24\u76fe")) {
                caster.reverseTurns = 3;
            } else if (skill.name.equals("\u53cd\u5f39\u76fe")) {
                caster.reflectTurns = 3;
            } else if (skill.name.equals("\u4f24\u5bb3\u6269\u589e")) {
                caster.boostTurns = 3;
            } else if (skill.name.equals("\u65f6\u5149\u7981\u5236")) {
                // The freeze lands on the caster's opponent and lasts two turn starts.
                if (turnFlag == 1) {
                    GameData.currentRole.freezeTurns = 2;
                } else if (turnFlag == 0) {
                    enemy.freezeTurns = 2;
                }
            }
            endMove();
        } else {
            // The target is always first in tiles, so the list is never empty here.
            tiles = null;
            tiles = Util.appendShort(tiles, skillTarget);
            for (int i = 0; i < gTile.length; i++) {
                boolean hit;
                if (skill.name.equals("\u5c5e\u6027\u7834\u51fb")) {
                    hit = i != skillTarget && gTile[i].kind == gTile[skillTarget].kind;
                } else if (skill.name.equals("\u6a2a\u6392\u7834\u51fb")) {
                    hit = i != skillTarget && gTile[i].y == gTile[skillTarget].y;
                } else if (skill.name.equals("\u7ad6\u6392\u7834\u51fb")) {
                    hit = i != skillTarget && gTile[i].x == gTile[skillTarget].x;
                } else {
                    hit = skill.name.equals("\u5341\u5b57\u7834\u51fb") && i != skillTarget
                            && (gTile[i].x == gTile[skillTarget].x || gTile[i].y == gTile[skillTarget].y);
                }
                if (hit) {
                    tiles = Util.appendShort(tiles, i);
                }
            }
            if (tiles != null) {
                for (int i = 0; tiles != null && i < tiles.length; i++) {
                    gTile[tiles[i]].visible = false;
                }
                gameState = 4;
                return;
            }
        }
    }

    // 胜利结算: 金钱、经验、掉落、评价与成就
    private void collectReward() {
        GameData.money += rewardMoney;
        if (GameCanvas.instance.scene.mapLayer != null) {
            // Experience is doubled unless this event's id × 100 + 2 is among the triggered ids,
            // matching the win screen.
            if (Util.contains(GameData.triggeredEventIds, GameCanvas.instance.scene.mapLayer.currentEvent.id * 100 + 2)) {
                GameData.currentRole.stats[1] += enemy.stats[1];
            } else {
                GameData.currentRole.stats[1] += 2 * enemy.stats[1];
            }
        }
        // A win gives at most one level. The threshold is level × (level × 3 + 67), for example
        // 410 at level 5. Experience then resets to 0, and stat 2 grows by 51, 42 or 63 for role
        // ids 1, 2 and 3.
        if (GameData.currentRole.stats[1] >= GameData.currentRole.stats[0] * (GameData.currentRole.stats[0] * 3 + 67)) {
            GameData.currentRole.stats[1] = 0;
            GameData.currentRole.stats[0]++;
            short[] growth = {51, 42, 63};
            GameData.currentRole.stats[2] += growth[GameData.currentRole.roleId - 1];
        }
        GameCanvas.instance.scene.mapLayer.battleResult = 2;
        // The reward is added only when the bag has room, using the same test as the win screen.
        if (GameData.equipList == null || GameData.equipList != null && GameData.equipList.length + 1 <= ConfigLoader.goodsMaxNum) {
            GameData.equipListIds = Util.appendShort(GameData.equipListIds, rewardItem);
            GameData.equipList = GameData.appendEquip(GameData.equipList, new Equip(rewardItem));
        }
        GameData.recalcStats(GameData.currentRole);
        // Grades 0, 1 and 2 give 3, 2 and 1 stars for this event; a repeat keeps the better score,
        // and grade 3 records nothing.
        if (grade < 3) {
            int found = -1;
            for (int i = 0; GameData.stageGrades != null && i < GameData.stageGrades.length; i++) {
                if (GameData.stageGrades[i][0] == GameCanvas.instance.scene.mapLayer.currentEvent.id) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                int stars = 1;
                if (grade == 0) {
                    stars = 3;
                } else if (grade == 1) {
                    stars = 2;
                } else if (grade == 2) {
                    stars = 1;
                }
                GameData.stageGrades = Util.appendRow(GameData.stageGrades, new short[]{GameCanvas.instance.scene.mapLayer.currentEvent.id, (short) stars});
            } else {
                int stars = 1;
                if (grade == 0) {
                    stars = 3;
                } else if (grade == 1) {
                    stars = 2;
                } else if (grade == 2) {
                    stars = 1;
                }
                if (stars > GameData.stageGrades[found][1]) {
                    GameData.stageGrades[found][1] = (short) stars;
                }
            }
        }
        if (!Util.contains(GameData.achievements, 1) && GameData.currentRole.stats[0] >= 15) {
            newAchievements = Util.appendShort(newAchievements, 1);
        }
        if (!Util.contains(GameData.achievements, 2) && GameData.currentRole.stats[0] >= 35) {
            newAchievements = Util.appendShort(newAchievements, 2);
        }
        if (!Util.contains(GameData.achievements, 5) && skillUses >= 5) {
            newAchievements = Util.appendShort(newAchievements, 5);
        }
        GameData.wins++;
        if (!Util.contains(GameData.achievements, 7) && GameData.wins >= 100) {
            newAchievements = Util.appendShort(newAchievements, 7);
        }
        // Achievements 9 and 10 need exactly 68 graded events, with all at 2 or more stars for 9
        // and all at 3 stars for 10.
        if (GameData.stageGrades != null && GameData.stageGrades.length == 68) {
            if (!Util.contains(GameData.achievements, 9)) {
                boolean all = true;
                for (int i = 0; i < GameData.stageGrades.length; i++) {
                    if (GameData.stageGrades[i][1] < 2) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    newAchievements = Util.appendShort(newAchievements, 9);
                }
            }
            if (!Util.contains(GameData.achievements, 10)) {
                boolean all = true;
                for (int i = 0; GameData.stageGrades != null && i < GameData.stageGrades.length; i++) {
                    if (GameData.stageGrades[i][1] < 3) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    newAchievements = Util.appendShort(newAchievements, 10);
                }
            }
        }
        if (!Util.contains(GameData.achievements, 12) && GameData.currentRole.hp < 10) {
            newAchievements = Util.appendShort(newAchievements, 12);
        }
        if (!Util.contains(GameData.achievements, 14) && playerTurns == 0) {
            newAchievements = Util.appendShort(newAchievements, 14);
        }
        if (newAchievements != null) {
            for (int i = 0; i < newAchievements.length; i++) {
                GameData.achievements = Util.appendShort(GameData.achievements, newAchievements[i]);
            }
            GameCanvas.instance.scene.achievementIndex = (byte) GameData.findAchievementIndex(newAchievements[0]);
            // The achievement overlay takes the input from here on; a tap under it must not collect again.
            active = 0;
            GameCanvas.instance.scene.showAchievement = true;
            return;
        }
        GameCanvas.instance.scene.endBattle();
    }

    /**
     * Key codes: 8 selects, 2 and 5 move left and right, 1 and 6 move up and down, plus the two
     * soft keys from KeyMapper. Keys are ignored in the skill menu on the enemy's turn and in
     * states without a branch, such as the animations.
     */
    public final void keyPressed(int key) {
        if (active == 1) {
            if (gameState == 6) {
                if (turnFlag == 0) {
                    if (key == KeyMapper.rightSoftCode) {
                        skillCursor = 0;
                        gameState = 1;
                        return;
                    }
                    // Confirm: buffs clear rage now and play the animation, while break and
                    // recolour skills pick a target first and clear rage only when applied.
                    if (key != KeyMapper.leftSoftCode && key != 8) {
                        if (key == 6) {
                            if (skillCursor <= 0) {
                                skillCursor++;
                                return;
                            }
                        } else if (key == 1 && skillCursor > 0) {
                            skillCursor--;
                            return;
                        }
                    } else {
                        skill = GameData.currentRole.skills[skillCursor];
                        if (skill != null) {
                            if (!isBreakSkill(skill) && !skill.name.equals("\u5b9d\u77f3\u8f6c\u6362")) {
                                GameData.currentRole.rage = 0;
                                gameState = 9;
                            } else {
                                gameState = 7;
                            }
                            skillCursor = 0;
                            return;
                        }
                    }
                }
            } else if (gameState != 1 && gameState != 2 && gameState != 7) {
                // Any key on the win screen collects the reward.
                if (gameState == 12) {
                    collectReward();
                    return;
                }
                if (gameState == 13) {
                    if (key == KeyMapper.leftSoftCode) {
                        if (exitReason == 2) {
                            DialogScreen.showPurchase(3);
                            return;
                        }
                        if (exitReason == 1) {
                            finishLoss();
                            return;
                        }
                    } else if (key == KeyMapper.rightSoftCode) {
                        if (exitReason == 1) {
                            idleSince = System.currentTimeMillis();
                            gameState = 1;
                            return;
                        }
                        if (exitReason == 2) {
                            gameState = 11;
                            return;
                        }
                    }
                } else if (gameState == 8) {
                    // Confirm applies the recolour with the highlighted colour; the right soft key
                    // does nothing here.
                    if (key == KeyMapper.leftSoftCode || key == 8) {
                        GameData.currentRole.rage = 0;
                        applySkill();
                        return;
                    }
                    if (key != KeyMapper.rightSoftCode) {
                        if (key == 2) {
                            if (colorIdx > 0) {
                                colorIdx--;
                                return;
                            }
                        } else if (key == 5 && colorIdx < colorChoices.length - 1) {
                            colorIdx++;
                            return;
                        }
                    }
                } else if (gameState == 11) {
                    finishLoss();
                }
            } else if (key == 8) {
                if (gameState != 7) {
                    if (gameState == 1) {
                        selectedIdx = cursorIdx;
                        gameState = 2;
                        return;
                    }
                    trySwap();
                    return;
                }
                // The skill target comes from the cursor cell; wild tiles cannot be targeted.
                skillTarget = (short) tileAt(cursorIdx / rows, cursorIdx % cols);
                if (gTile[skillTarget].kind != 8) {
                    if (skill.name.equals("\u5b9d\u77f3\u8f6c\u6362")) {
                        pickColors();
                        return;
                    }
                    GameData.currentRole.rage = 0;
                    applySkill();
                    return;
                }
            } else {
                // The right soft key gives up when idle. Otherwise it drops the pick or leaves
                // target selection without spending rage.
                if (key == KeyMapper.rightSoftCode) {
                    if (gameState == 1) {
                        giveUp();
                        return;
                    }
                    gameState = 1;
                    idleSince = System.currentTimeMillis();
                    return;
                }
                if (key == KeyMapper.leftSoftCode) {
                    if (gameState == 1) {
                        openSkills();
                        return;
                    }
                } else {
                    // Left and right walk the cells in reading order and wrap between 0 and 35.
                    if (key == 2) {
                        if (cursorIdx > 0) {
                            cursorIdx--;
                            return;
                        }
                        cursorIdx = (short) (rows * cols - 1);
                        return;
                    }
                    if (key == 5) {
                        if (cursorIdx < rows * cols - 1) {
                            cursorIdx++;
                            return;
                        }
                        cursorIdx = 0;
                        return;
                    }
                    // Up moves a row; on the top row it steps left instead, and from cell 0 it
                    // wraps to 35. Down mirrors this: the row below, else one cell right, and from
                    // 35 back to 0.
                    if (key == 1) {
                        if (cursorIdx > 5) {
                            cursorIdx -= cols;
                            return;
                        }
                        if (cursorIdx > 0) {
                            cursorIdx--;
                            return;
                        }
                        cursorIdx = (short) (rows * cols - 1);
                        return;
                    }
                    if (key == 6) {
                        if (cursorIdx / cols < rows - 1) {
                            cursorIdx += cols;
                            return;
                        }
                        if (cursorIdx < rows * cols - 1) {
                            cursorIdx++;
                            return;
                        }
                        cursorIdx = 0;
                        return;
                    }
                }
            }
        }
    }
}
