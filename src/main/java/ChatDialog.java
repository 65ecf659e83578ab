/*
 * Shows a bottom-of-screen dialog that types one sentence of `lines` a character at a time, two
 * rows per page, with an optional speaker portrait and coloured spans. `startChat` parses the
 * sentence at `lineIndex`, lays it out into `chatText` rows and resets the typing cursor. `paint`
 * advances the cursor every third frame and draws the rows. `finishLine` and `nextLine` either
 * complete the current page, turn the page, or load the next sentence. The static `advanceByFire`
 * and `advanceBySelect` pick among these on key input and close the dialog after the last
 * sentence. `release` frees images and resets the state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 聊天对话框
 * 支持逐字符打字机效果、多行彩色文本、滚动菜单
 */
public final class ChatDialog {
    // ---- 公开字段 ----
    public boolean visible;
    /**
     * Sentences of the conversation, indexed by `lineIndex`. An entry shaped like `id|x.say` with
     * the pipe before the dot gets a speaker portrait and a name prefix in `startChat`.
     */
    public String[] lines;
    public byte lineIndex;

    // ---- 内部状态 ----
    private byte state;               // 0 = 对话, 1 = 菜单
    /**
     * Rebuilt by every `startChat`. Its `rows` are the laid-out lines, and its `colorSpans` rows
     * hold row index, start, end and colour as strings.
     */
    private RichText chatText;
    private byte lineCount;
    /**
     * Together with `currentChar` this forms the typing cursor. `currentChar` is inclusive, so a
     * row shows `currentChar + 1` characters.
     */
    private byte currentLine;         // 当前打字到的行索引
    private byte currentChar;         // 当前打字到的字符索引
    /**
     * Index of the first row on the current page. `finishLine` moves it forward by `linesPerPage`
     * and clamps it to `lastLine`.
     */
    private byte firstVisibleLine;
    private byte lineHeight;
    private byte visibleLineCount;    // = linesPerPage
    private byte linesPerPage;
    /**
     * Set by `startChat` to `rows.length - 1`, the index of the sentence's final row.
     */
    private byte lastLine;
    private short textWidth;
    private short speakerId;

    private Image portrait;
    private Image chatFrame;
    private String speakerName;
    /**
     * Y of the first text row. Later rows sit `lineHeight` below each other.
     */
    private int textY;
    /**
     * Cleared when the cursor reaches the last character of the last row, or when `nextLine`
     * completes a page.
     */
    private boolean typing;

    // 菜单相关
    private static byte STATE_CHAT = 0;
    private static byte STATE_MENU = 1;
    private static short menuVisibleItems = 3;

    /**
     * 构造: 行高取字体高度, 至少18
     */
    public ChatDialog() {
        // The font height is narrowed to a byte and raised to at least 18. For example, a 16-pixel
        // font still spaces rows 18 pixels apart.
        lineHeight = 18;
        lineHeight = (byte) Util.font.getHeight();
        if (lineHeight < 18) lineHeight = 18;
        // 每页2行
        linesPerPage = 2;
    }

    /**
     * 释放对话框资源
     */
    public final void release() {
        // Drops cached images and the portrait, hides the dialog and rewinds to the first sentence
        // in chat state.
        Draw.clearImageCache();
        portrait = null;
        visible = false;
        lineIndex = 0;
        lineCount = 0;
        state = STATE_CHAT;
        // The loader cache is cleared for every configured model except one specific model string.
        if (!GameConfig.model.equals("N7610")) {
            ImageLoader.clear();
        }
        GameCanvas.instance.scene.mapLayer.advance(3);
        System.gc();
    }

    /**
     * 立即显示本页全部文字, 已显示完则翻页
     */
    private void finishLine() {
        // 如果当前还没到当前页最后一行, 或还没到最后一个字符
        if (currentLine < firstVisibleLine + visibleLineCount - 1 && currentLine < chatText.rows.length - 1
                || currentChar < chatText.rows[currentLine].length() - 1) {
            // 填充当前页所有可见行到最后
            currentLine = (byte) (firstVisibleLine + visibleLineCount - 1);
            // Clamps the target row on a short final page. For example, with 3 rows and the page
            // starting at row 2, row 3 becomes row 2.
            if (currentLine > chatText.rows.length - 1) {
                currentLine = (byte) (chatText.rows.length - 1);
            }
            // Moves the cursor to the row's last character, so the whole page shows at once.
            currentChar = (byte) (chatText.rows[currentLine].length() - 1);
        } else {
            // 翻页
            if (firstVisibleLine + visibleLineCount - 1 < lastLine) {
                // Turns the page only when rows remain past it. For example, with `lastLine` 4 and
                // the page at row 0, 0+2-1=1 is below 4, so the page starts at row 2. `paint` then
                // resumes typing there, because `currentLine` now lies below the new page's last
                // row.
                firstVisibleLine += linesPerPage;
            }
            // Keeps the page start within the text. For example, paging from row 2 to 4 when
            // `lastLine` is 4 leaves a one-row page.
            if (firstVisibleLine > lastLine) {
                firstVisibleLine = lastLine;
            }
        }
    }

    /**
     * 当前句是否已全部显示
     */
    private boolean isLastLine() {
        // True only when the page reaches `lastLine` and the cursor sits on that row's last
        // character, meaning the whole sentence has been shown.
        if (firstVisibleLine + visibleLineCount - 1 >= lastLine && currentLine >= lastLine && currentChar >= chatText.rows[currentLine].length() - 1) {
            return true;
        }
        return false;
    }

    /**
     * 开始播放当前句
     */
    public final void startChat() {
        // The frame image is loaded for each sentence. Its height positions both the portrait and
        // `textY`.
        chatFrame = ImageLoader.load("/pic/chat.gf");
        if (chatText != null) {
            chatText = null;
        }
        chatText = new RichText();
        String chatStr = null;
        if (lineIndex >= 0 && lines != null && lineIndex < lines.length) {
            chatStr = lines[lineIndex];
        }
        // 处理说话者标记 "id|x.say"
        speakerName = null;
        portrait = null;
        // The speaker marker is honoured only when both separators exist and the pipe comes first.
        // Otherwise the sentence is shown as it is, with no portrait or name.
        int dotPos = chatStr.indexOf(".");
        int pipePos = chatStr.indexOf("|");
        if (dotPos != -1 && pipePos != -1 && pipePos < dotPos) {
            // 头像位置: id < 4 左侧, 否则右侧
            speakerId = Util.parseShort(chatStr.substring(0, pipePos));
            Util.parseShort(chatStr.substring(pipePos + 1, dotPos));
            String say = chatStr.substring(dotPos + 1);
            // `roleTable` column 2 gives the portrait file name under `/face/`, and column 1 gives
            // the speaker name.
            portrait = ImageLoader.load("/face/" + GameData.roleTable[GameData.findRoleIndex(speakerId)][2] + ".gf");
            speakerName = GameData.roleTable[GameData.findRoleIndex(speakerId)][1];
            // 加上说话者名字 (彩色标记)
            chatStr = "<0x5afece>" + speakerName + "：</>" + say;
        }
        // 文字区域宽度
        textWidth = (short) (GameConfig.screenSize[0] - 16);
        if (chatStr != null) {
            // 构建分行文本 (支持 <0xRRGGBB> 彩色标记语法)
            chatText.layout(chatStr, "%", textWidth);
            // `lastLine` is only refreshed when a sentence exists.
            lastLine = (byte) (chatText.rows.length - 1);
        }
        // 每页可见行数
        visibleLineCount = linesPerPage;
        // 文字起始 Y 坐标
        textY = GameConfig.screenSize[1] - (chatFrame.getHeight() - 2 * Util.fontHeight - 1) / 2 - (2 * Util.fontHeight + 1);
        // Rewinds to chat state, the first page and the first character, and restarts typing.
        state = STATE_CHAT;
        firstVisibleLine = 0;
        currentLine = firstVisibleLine;
        currentChar = 0;
        typing = true;
    }

    // ***** 每帧绘制 *****
    public final void paint(Graphics g) {
        // Nothing draws or types while the dialog is hidden.
        if (!visible) return;

        // 逐字符打字机推进: 每 3 帧推进一个字符
        if (GameCanvas.instance.frameCounter % 3 == 0) {
            if (typing) {
                if (currentChar < chatText.rows[currentLine].length() - 1) {
                    currentChar++;
                } else if (currentLine < firstVisibleLine + visibleLineCount - 1 && currentLine < chatText.rows.length - 1) {
                    currentLine++;
                    currentChar = 0;
                }
                // 最后一行到达最后字符 → 打字完成
                if (currentLine >= chatText.rows.length - 1
                        && currentChar >= chatText.rows[chatText.rows.length - 1].length() - 1) {
                    typing = false;
                }
            }
        }

        if (state == STATE_CHAT) {
            // ---- 对话文本绘制 ----

            // 半透明背景
            if (ConfigLoader.goodOrBad == 0) {
                // The dark overlay extends 2 pixels past every screen edge and is drawn only when
                // `ConfigLoader.goodOrBad` is 0.
                Draw.drawTranslucentBox(g, -2, -2,
                        GameConfig.screenSize[0] + 4, GameConfig.screenSize[1] + 4,
                        0, 0, 70, false);
            }

            // 绘制人物头像 (bottom-left/right)
            if (portrait != null) {
                // Speaker ids below 4 sit at the bottom-left of the frame (anchor 36 =
                // BOTTOM|LEFT). Others sit at the bottom-right edge (anchor 40 = BOTTOM|RIGHT).
                if (speakerId < 4) {
                    g.drawImage(portrait, 0, GameConfig.screenSize[1] - chatFrame.getHeight(), 36);
                } else {
                    g.drawImage(portrait, GameConfig.screenSize[0], GameConfig.screenSize[1] - chatFrame.getHeight(), 40);
                }
            }

            // 对话框图片贴底绘制
            g.drawImage(chatFrame, 0, GameConfig.screenSize[1], 36);

            // 绘制文本行 — 逐字符渲染
            g.setColor(8401696);          // 0x803320
            // Walks only the rows of the current page. Rows past `currentLine` on the page are not
            // drawn yet, because the typewriter has not reached them.
            for (int i = firstVisibleLine; i < firstVisibleLine + visibleLineCount; i++) {
                if (chatText.rows == null || i >= chatText.rows.length) continue;
                // Rows already passed by the cursor are drawn whole through `chatText.drawRow`.
                if (i < currentLine) {
                    // 前面的整行
                    if (chatText.rows != null) {
                        chatText.drawRow(g,
                                chatText.rows[i],
                                i,
                                8,
                                textY + lineHeight * (i - firstVisibleLine),
                                0xFFFFFF);
                    }
                } else if (i == currentLine) {
                    // 当前行逐字符, 彩色片段单独着色
                    if (chatText.rows != null) {
                        String row = chatText.rows[i];
                        // Shows characters 0 through `currentChar` inclusive.
                        String shownText = row.substring(0, currentChar + 1);
                        int shownLength = currentChar + 1;
                        int rowY = textY + lineHeight * (i - firstVisibleLine);
                        boolean hasColor = false;
                        String[][] spans = null;
                        // 收集本行的彩色片段: [行号, 起始, 结束, 颜色]
                        for (int s = 0; chatText.colorSpans != null && s < chatText.colorSpans.length; s++) {
                            if (i == Util.parseInt(chatText.colorSpans[s][0])) {
                                hasColor = true;
                                spans = Draw.appendRow(spans, chatText.colorSpans[s]);
                            }
                        }
                        if (hasColor) {
                            // Partial colouring matters only while the row is still being typed. A
                            // finished row is drawn whole by `drawRow`.
                            if (shownLength < row.length()) {
                                for (int s = 0; spans != null && s < spans.length; s++) {
                                    if (Util.parseInt(spans[s][0]) == i) {
                                        int spanStart = Util.parseInt(spans[s][1]);
                                        int spanEnd = Util.parseInt(spans[s][2]);
                                        // When the typed length falls inside a span, the text
                                        // before the span is drawn plain and the typed part of the
                                        // span in its colour. For example, with a span from 3 to 8
                                        // and length 5, characters 0–2 are plain and characters
                                        // 3–4 are coloured.
                                        if (shownLength >= spanStart && shownLength <= spanEnd) {
                                            chatText.drawRow(g, row.substring(0, spanStart), i, 8, rowY, 0xFFFFFF);
                                            // 颜色可为 0x 开头的数值或调色板序号
                                            if (!spans[s][3].startsWith("0x") && !spans[s][3].startsWith("0X")) {
                                                // A colour without a `0x` or `0X` prefix is a
                                                // 1-based index into `chatText.palette`.
                                                g.setColor(chatText.palette[Util.parseInt(spans[s][3]) - 1]);
                                            } else {
                                                g.setColor(Util.parseInt(spans[s][3]));
                                            }
                                            // The coloured part starts at x 8 plus the pixel width
                                            // of the plain prefix, so it joins the prefix
                                            // seamlessly.
                                            g.drawString(row.substring(spanStart, shownLength),
                                                    8 + Util.font.stringWidth(row.substring(0, spanStart)), rowY, 20);
                                            break;
                                        }
                                        chatText.drawRow(g, row.substring(0, shownLength), i, 8, rowY, 0xFFFFFF);
                                    }
                                }
                            } else {
                                chatText.drawRow(g, row.substring(0, shownLength), i, 8, rowY, 0xFFFFFF);
                            }
                        } else {
                            // A row with no spans is drawn in white from x 8, with top-left anchor
                            // 20.
                            g.setColor(0xFFFFFF);
                            g.drawString(shownText, 8, rowY, 20);
                        }
                    }
                }
            }

        } else if (state == STATE_MENU) {
            // ---- 菜单绘制 ----
            menuVisibleItems = 3;
            // The menu is sized to one font height plus 1 per visible item, with 10 pixels of
            // padding, and is centred vertically. Its width leaves 20 pixels on each side.
            int menuH = menuVisibleItems * (Util.fontHeight + 1) + 10;
            int menuY = GameConfig.screenSize[1] / 2 - menuH / 2;
            int menuW = GameConfig.screenSize[0] - 40;

            if (((Object[]) null).length < menuVisibleItems) {
                menuH = ((Object[]) null).length * (Util.fontHeight + 1) + 10;
                menuY = GameConfig.screenSize[1] / 2 - menuH / 2;
            }

            // 菜单背景
            Draw.drawTranslucentBox(g, 20, menuY, menuW, menuH, 1317669, 15788720, 80, true);
            g.setColor(2170141);
            g.drawRoundRect(19, menuY - 1, menuW + 1, menuH + 1, 10, 10);

            // 滚动条
            if (((Object[]) null).length > menuVisibleItems) {
                Draw.drawScrollBar(g, null, null, GameConfig.screenSize[0] - 35, menuY + 5,
                        menuVisibleItems * (Util.fontHeight + 1),
                        ((Object[]) null).length,
                        menuVisibleItems, 0);
            }

            // 菜单项
            for (int i = 0; i < menuVisibleItems; i++) {
                if (i >= ((Object[]) null).length) continue;
                if (i == 0) {
                    // 高亮当前选中项
                    Draw.drawBoldString(g, null,
                            GameConfig.screenSize[0] / 2,
                            menuY + 5 + i * (Util.fontHeight + 1),
                            2093589, 17);
                } else {
                    g.setColor(0xFFFFFF);
                    g.drawString(null,
                            GameConfig.screenSize[0] / 2,
                            menuY + 5 + i * (Util.fontHeight + 1),
                            17);
                }
            }
        }
    }

    /**
     * 补全本页文字, 或切换到下一句
     */
    private void nextLine() {
        // The same page fill as `finishLine`, but it also stops typing. Callers through
        // `advanceByFire` only reach this method once the sentence is fully shown, so for them it
        // always goes on to the next sentence.
        if (currentLine < firstVisibleLine + visibleLineCount - 1 && currentLine < chatText.rows.length - 1
                || currentChar < chatText.rows[currentLine].length() - 1) {
            currentLine = (byte) (firstVisibleLine + visibleLineCount - 1);
            if (currentLine > chatText.rows.length - 1) {
                currentLine = (byte) (chatText.rows.length - 1);
            }
            currentChar = (byte) (chatText.rows[currentLine].length() - 1);
            typing = false;
            return;
        }
        // Loads the next sentence while one remains. On the final sentence nothing changes.
        if (lineIndex < lines.length - 1) {
            lineIndex++;
            if (lineIndex > lines.length - 1) {
                lineIndex = (byte) (lines.length - 1);
            }
            firstVisibleLine = 0;
            startChat();
        }
    }

    // ***** 推进对话: 未显示完则补全, 否则下一句, 最后一句后结束对话 *****

    public static void advanceByFire() {
        if (GameCanvas.instance.scene.chatDialog != null) {
            if (GameCanvas.instance.scene.chatDialog.isLastLine()) {
                if (GameCanvas.instance.scene.chatDialog.lineIndex >= GameCanvas.instance.scene.chatDialog.lines.length - 1) {
                    GameCanvas.instance.scene.hideMessage();
                    GameCanvas.instance.scene.mode = 1;
                    return;
                } else {
                    GameCanvas.instance.scene.chatDialog.nextLine();
                }
            } else {
                GameCanvas.instance.scene.chatDialog.finishLine();
            }
        }
    }

    /**
     * Applies the same decision as `advanceByFire` for the select key.
     */
    public static void advanceBySelect() {
        if (GameCanvas.instance.scene.chatDialog != null) {
            if (GameCanvas.instance.scene.chatDialog.isLastLine()) {
                if (GameCanvas.instance.scene.chatDialog.lineIndex >= GameCanvas.instance.scene.chatDialog.lines.length - 1) {
                    GameCanvas.instance.scene.hideMessage();
                    GameCanvas.instance.scene.mode = 1;
                    return;
                } else {
                    GameCanvas.instance.scene.chatDialog.nextLine();
                }
            } else {
                GameCanvas.instance.scene.chatDialog.finishLine();
            }
        }
    }
}
