/*
 * Shows a typewriter-style dialog panel over the battle screen. showMessage parses the current
 * entry of messages, loads the background and portraits, wraps the text into RichText lines and
 * resets the reveal cursor. paint reveals one more character every third frame and draws the
 * revealed rows of the current page. The static advanceDialog acts on
 * GameCanvas.instance.battleScreen.dialogPanel: it finishes the page, scrolls, moves to the next
 * message or closes the dialog. firstLine, currentLine, charIndex, visibleLines and maxScroll form
 * the shared cursor state, and showMessage must run before paint or advanceDialog because it
 * creates textLayout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DialogBox {

    /**
     * 字体行高（像素）。
     * 用于多行文字排版计算，默认18px
     */
    private byte lineHeight;

    /**
     * 对话说话者的标识ID。
     * 用于显示头像和名字
     */
    private short speakerId;

    /**
     * 对话对象的标识ID。
     */
    private short otherId;

    /**
     * 选项界面最多显示的选项数，默认为3。
     */
    private static short MAX_CHOICES = 3;

    /**
     * 聊天框状态：0=显示文字，1=显示选项。
     */
    private byte chatState;
    /** 对话框图片资源（从GF文件加载） */
    private Image chatBg;       // 聊天框背景图片
    /**
     * Made in showMessage by mirroring chatBg, and drawn instead of it when speakerId is 6 or
     * more.
     */
    private Image chatBgMirror; // 聊天框镜像背景图片
    /**
     * Set in showMessage, and 20 pixels further right when speakerId is below 6.
     */
    private int textX;          // 文字显示起始X坐标
    /**
     * paint draws nothing while this is false; advanceDialog clears it when the last message
     * closes.
     */
    public boolean visible;
    private byte phase;
    public String[] messages;
    /**
     * Index of the entry of messages being shown; showMessage reads it only when it is within the
     * array bounds.
     */
    public byte messageIndex;
    private String speakerName;
    private static byte PHASE_TEXT = 0;

     /**
      * Rebuilt by every showMessage; lines holds the wrapped rows and tags holds per-row colour
      * spans.
      */
     private RichText textLayout;
     /**
      * The background width minus 46 pixels; layout wraps to 10 pixels less than this.
      */
     private short textWidth;
    /**
     * How many lines one page scroll moves; showMessage also copies it into visibleLines, so a
     * page is this many rows high.
     */
    private byte scrollStep;

    /**
     * Index of the last wrapped line, e.g. 4 when the text wraps to 5 lines.
     */
    private byte maxScroll;
    private byte visibleLines;
     /**
      * Index of the wrapped line shown in the top row of the page.
      */
     private byte firstLine;
     /**
      * Line being typed; page rows above it are drawn in full, rows below it are not drawn yet.
      */
     private byte currentLine;
     /**
      * Index of the last revealed character of currentLine, so charIndex + 1 characters show.
      */
     private byte charIndex;
     private int textY;

    private Animation portraitLeft;
    private Animation portraitRight;
    /**
     * Cleared when the last character of the last line is reached, or when advanceDialog skips to
     * the end on the final page.
     */
    private boolean typing;
    private static byte PHASE_CHOICE = 1;

    public DialogBox() {
        // The font height replaces this on the next line, and a font shorter than 18 pixels is
        // raised to 18 so rows keep their spacing.
        this.lineHeight = 0x12;
        this.chatState = 0;
        this.lineHeight = (byte) UiUtil.uiFont.getHeight();
        if (this.lineHeight < 18) {
            this.lineHeight = 18;
        }
       
        // Two lines per page and per scroll step.
        this.scrollStep = 2;
    }
 // 行高随字体动态确定

    public final void showMessage() {
        // The background is reloaded on every message; its width drives textWidth and textX below.
        chatBg = ImageLoader.load("/pic/chat.gf");
        chatBgMirror = Image.createImage(chatBg, 0, 0, chatBg.getWidth(), chatBg.getHeight(), Sprite.TRANS_MIRROR);
        
        if(textLayout!=null){
            textLayout = null;
        }
        // A fresh layout so lines and tags from the previous message do not carry over.
        textLayout= new RichText();
        String raw = null;
       
        // An out-of-range index leaves raw null.
        if (messageIndex >= 0 && messages != null && messageIndex < messages.length) {
           raw = messages[messageIndex];
        }
        // Name and portraits are cleared so a message without a header shows none from the
        // previous one; speakerId and otherId keep their old values.
        this.speakerName = null;
        this.portraitLeft = null;
        this.portraitRight = null;
        // A message with a header reads "speaker|other.text". colonIdx is the first '.' and
        // spaceIdx is the first '|', and the '|' must come before that '.'. For "3|7.Hi" the ids
        // are 3 and 7 and the text is "Hi". Only the first '.' splits, so later dots stay in the
        // text; a message without that header is shown as it is.
        int colonIdx=raw.indexOf(".");
        int spaceIdx=raw.indexOf("|");
        if(colonIdx!=-1 && spaceIdx!=-1 && spaceIdx<colonIdx){
            speakerId=UiUtil.parseInt(raw.substring(0,spaceIdx));
            otherId=UiUtil.parseInt(raw.substring(spaceIdx+1, colonIdx));
            
            String contentLine=raw.substring(colonIdx + 1);
            // Each portrait file comes from column 2 of the faceTable row found for the id; paint
            // draws only portraitLeft.
            portraitLeft=new Animation();
            portraitRight=new Animation();
            portraitLeft.load(new StringBuffer().append("/face/").append(GameData.faceTable[GameData.findFaceIndex(speakerId)][2]).append(".av").toString());
            portraitRight.load(new StringBuffer().append("/face/").append(GameData.faceTable[GameData.findFaceIndex(otherId)][2]).append(".av").toString());
            speakerName =GameData.faceTable[GameData.findFaceIndex(speakerId)][1];
            raw = new StringBuffer().append("<0x7ff5e8>").append(speakerName).append("\uff1a</>").append(contentLine).toString();
        }
        // For a 300-pixel background this gives 254, and layout below wraps at 244.
        this.textWidth = (short) ((chatBg.getWidth() - 20 )-26);
        if (raw != null) {
            this.textLayout.layout(raw,"%",this.textWidth-10);
            // The last line index bounds scrolling in advanceDialog.
            this.maxScroll = (byte) (this.textLayout.lines.length - 1);
        }
        this.visibleLines = this.scrollStep;
        // The speaker side puts its portrait at the left edge, so the text moves right; e.g.
        // screen 480 and background 300 give textX 123 here and 103 otherwise.
        if(speakerId<6){
            this.textX = (GameConfig.screenSize[0] - chatBg.getWidth()) / 2+20+13;
        }else{
            this.textX = (GameConfig.screenSize[0] - chatBg.getWidth()) / 2+13;
        }
        // Only the ((70 - rows)) term is halved. With font height 16 and 2 rows the rows take 34,
        // so a 320-pixel screen gives 320 - 18 - 34 - 5 = 263.
        this.textY = (GameConfig.screenSize[1] - ((70 - (this.visibleLines) * (UiUtil.fontHeight + 1))) / 2 - (this.visibleLines) * (UiUtil.fontHeight + 1))-5;

        // The cursor restarts at the top of the first page with nothing revealed.
        this.chatState = 0;
        this.firstLine = 0;
        this.currentLine = this.firstLine;
        this.charIndex = 0;
        typing = true;
    }

    public final void paint(Graphics g) {
        
        boolean isVisible = this.visible;
        if (!isVisible) {
            return;
        }
         // Reveals one character every third frame. When a row is complete, the cursor moves to
         // the next row only if that row is on the page and exists. At the bottom of a page it
         // waits for advanceDialog to scroll.
         if (GameCanvas.instance.frameCounter % 3 == 0) {
            if (typing) {
                if (this.charIndex < this.textLayout.lines[this.currentLine].length()- 1) {
                    this.charIndex++;
                } else if (this.currentLine < this.firstLine + this.visibleLines - 1 && this.currentLine < this.textLayout.lines.length - 1) {
                    this.currentLine++;
                    this.charIndex = 0;
                }
                // Typing ends once the cursor reaches the last character of the last wrapped line.
                if (this.currentLine >= this.textLayout.lines.length - 1 && this.charIndex >= this.textLayout.lines[this.textLayout.lines.length - 1].length()- 1) {
                    typing = false;
                }
            }

        }
        // Text state; the return at its end means the choice branch is never drawn in the same
        // frame.
        if (this.chatState == 0) {
            Gfx.drawPanel(g, 0, 0, GameConfig.screenSize[0],  GameConfig.screenSize[1], 0, 0, 70,false);
            if(portraitLeft!=null){
               // A speaker id below 6 puts the portrait bottom-left and draws the normal
               // background shifted left; others use the right edge and the mirrored background
               // shifted right.
               if (speakerId < 6) {
                    Gfx.drawAnim(g, portraitLeft, 0, GameConfig.screenSize[1], true, 0);
                } else {
                    Gfx.drawAnim(g, portraitLeft, GameConfig.screenSize[0], GameConfig.screenSize[1], true, 0);
                }
            }
            if(speakerId<6){
                 g.drawImage(chatBg, GameConfig.screenSize[0] / 2-8,  GameConfig.screenSize[1]-5, Graphics.BOTTOM | Graphics.HCENTER);
            }else{
                 g.drawImage(chatBgMirror, GameConfig.screenSize[0] / 2+8,  GameConfig.screenSize[1]-5, Graphics.BOTTOM | Graphics.HCENTER);
            }
            int alignmentFlag ;
            int r = 0;

            g.setColor(0x803320);
          
            // Walks the rows of the current page; rows past the last wrapped line are skipped.
            for (int line = this.firstLine; line < this.firstLine + this.visibleLines; line = line + 1) {
                if (this.textLayout.lines != null && line < this.textLayout.lines.length) {
                    // Rows above the cursor are drawn complete, each lineHeight pixels below the
                    // previous one.
                    if (line < this.currentLine) {
                        if (this.textLayout.lines != null) {
                            alignmentFlag=r;
                            this.textLayout.drawLine(g, this.textLayout.lines[line], line, textX+5, this.textY+5+(this.lineHeight) * (line-this.firstLine), alignmentFlag);
                        }
                    } else if (line == this.currentLine&& this.textLayout.lines != null) {
                        RichText rich =textLayout;
                        // Only the revealed prefix of the cursor row is drawn.
                        String fullLine =this.textLayout.lines[line].substring(0, this.charIndex + 1);
                                int visibleChars =this.charIndex + 1;
                                int x =textX+5;
                                int y =this.textY+5+ (this.lineHeight) * (line-this.firstLine);
                                int baseline=r;
                                int drawY=y;
                                int drawX=x;
                                int visibleEnd=visibleChars;
                                int lineIdx=line;
                        Graphics gfx = g;
                        RichText rt=rich;
                        boolean hasTags = false;
                        String[][] tags = null;
                        // Collects the tag rows whose column 0 names this line; each row holds
                        // line, start, end and colour.
                        for (int i = 0; rt.tags != null && i < rt.tags.length; i++) {
                            if (lineIdx == UiUtil.parseNumber(rt.tags[i][0])) {
                                hasTags = true;
                                tags = Gfx.appendRow(tags, rt.tags[i]);
                            }
                        }
                        if (hasTags) {
                            int curX = drawX;
                            // A fully revealed row is drawn whole by drawLine; only a partial row
                            // needs the span handling.
                            if (visibleEnd < rt.lines[lineIdx].length() ) {
                                for (int i = 0; tags != null && i < tags.length; i++) {
                                    int startCol;
                                    int startY;
                                    if ((startCol = UiUtil.parseNumber(tags[i][0])) == lineIdx) {
                                        startY = UiUtil.parseNumber(tags[i][1]);
                                        int endCol = UiUtil.parseNumber(tags[i][2]);

                                        // When the reveal end lies inside a span, the text before
                                        // the span goes through drawLine and the revealed part of
                                        // the span is drawn in the tag colour after it. For span
                                        // 4..9 with 6 characters shown, characters 0-3 come from
                                        // drawLine and 4-5 are drawn in the span colour.
                                        if (visibleEnd >= startY && visibleEnd <= endCol) {
                                             curX +=UiUtil.uiFont.stringWidth(rt.lines[lineIdx].substring(0, startY));
                                             rt.drawLine(gfx, rt.lines[lineIdx].substring(0, startY), lineIdx, x, y, baseline);
                                               // A colour written as a hex literal is used as is;
                                               // otherwise it is a 1-based index into rt.colors.
                                               if (tags[i][3].startsWith("0x") || tags[i][3].startsWith("0X")) {
                                                        gfx.setColor(UiUtil.parseNumber(tags[i][3]));
                                                   } else {
                                                        gfx.setColor(rt.colors[UiUtil.parseNumber(tags[i][3]) - 1]);
                                                    }
                                               gfx.drawString(rt.lines[lineIdx].substring(startY, visibleEnd), curX, y, Graphics.TOP | Graphics.LEFT);
                                                
                                            // Only the first span holding the reveal end is drawn
                                            // this way.
                                            break;
                                        }else{
                                             rt.drawLine(gfx, rt.lines[lineIdx].substring(0, visibleEnd), lineIdx,  x, y, baseline);
                                        }
                                    }
                                }
                            } else {
                                rt.drawLine(gfx, rt.lines[lineIdx].substring(0, visibleEnd), lineIdx, x, y, baseline);
                            }
                        } else { 
                              // A row without tags is drawn in black as plain text.
                              gfx.setColor(0x000000);
                              gfx.drawString(fullLine, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }

                    }
                }
            }
            return;
        }
        if (this.chatState == PHASE_CHOICE) { // 如果处于显示选项状态
             String[] choicetext = null;
             MAX_CHOICES = 3;
            
            // The panel holds at most MAX_CHOICES rows of fontHeight + 1 plus 10 pixels and is
            // centred vertically; with font height 16, three rows give 61 pixels.
            int panelY = (GameConfig.screenSize[1] / 2) - ((MAX_CHOICES * (UiUtil.fontHeight + 1) + 10) / 2);
            int panelHeight = MAX_CHOICES * (UiUtil.fontHeight + 1) + 10;
            if(choicetext.length< MAX_CHOICES){
                panelHeight = choicetext.length * (UiUtil.fontHeight + 1) + 10;
                panelY = (GameConfig.screenSize[1] / 2) - ((choicetext.length * (UiUtil.fontHeight + 1) + 10) / 2);
            }
           
               Gfx.drawPanel( g, 20, panelY, GameConfig.screenSize[0] - 40, panelHeight, 0x141B25, 0xF0EAB0, 80, true);
               g.setColor(0x211D1D);
               g.drawRoundRect(19, panelY - 1, GameConfig.screenSize[0] - 40 + 1, panelHeight + 1, 10, 10);
               // A scroll bar appears only when there are more choices than fit.
               if (choicetext.length > MAX_CHOICES) {
                   int barHeight = MAX_CHOICES * (UiUtil.fontHeight + 1);
                    Gfx.drawScrollBar(g, null, null, GameConfig.screenSize[0] - 35, panelY + 5, barHeight, choicetext.length, MAX_CHOICES, 0);
                }
                for (int i = 0; i < MAX_CHOICES; i++) {
                    if (i<choicetext.length) {
                        
                        // The first choice is drawn as a highlighted label, the rest in white.
                        if (i == 0) {
                            Gfx.drawLabel(g, null, GameConfig.screenSize[0] / 2, panelY + 5 + (i * (UiUtil.fontHeight + 1)), 0x1FF215, 0x11);
                        } else {
                            g.setColor(0xFFFFFF);
                            g.drawString(null, GameConfig.screenSize[0] / 2, panelY + 5 + (i * (UiUtil.fontHeight + 1)), 0x11);
                        }
                    }
                }

        }
    }

       /**
        * Handles a key press on the dialog. It first checks whether the page reaches the last
        * wrapped line with that line complete. If it does, it closes the dialog on the last
        * message, moves to the next message when the page is done, or completes the page at once.
        * Otherwise it scrolls a finished page or completes the current one.
        */
       public static void advanceDialog() {
        if (GameCanvas.instance.battleScreen.dialogPanel != null) {
            boolean atLastView = false;
            DialogBox panel;
            // The bottom row of the page reaches maxScroll and the cursor row is fully revealed.
            if (((panel = GameCanvas.instance.battleScreen.dialogPanel).firstLine + panel.visibleLines - 1 >= panel.maxScroll && panel.charIndex >= panel.textLayout.lines[panel.currentLine].length()- 1)) {
                atLastView = true;
            }
                    if (atLastView) {
                        // On the last message the panel is hidden and reset, level 3 is loaded,
                        // the panel is released and the screen mode becomes 1.
                        if (GameCanvas.instance.battleScreen.dialogPanel.messageIndex >= GameCanvas.instance.battleScreen.dialogPanel.messages.length - 1) {
                            MapScreen screen;
                            if ((screen = GameCanvas.instance.battleScreen).dialogPanel != null) {
                                DialogBox box;
                                (box = screen.dialogPanel).visible = false;
                                box.messageIndex = 0;
                                box.chatState = 0;
                                box.phase = 0;
                                GameCanvas.instance.battleScreen.mapView.loadLevel(3);
                                System.gc();
                                screen.dialogPanel = null;
                            }
                            GameCanvas.instance.battleScreen.mode = 1;
                            return;
                        }

            boolean atLastMessage = false;
            // Page finished: the cursor is on the bottom row or the last line and fully revealed.
            if (((panel = GameCanvas.instance.battleScreen.dialogPanel).currentLine >= panel.firstLine + panel.visibleLines - 1 || panel.currentLine >= panel.textLayout.lines.length - 1) && panel.charIndex >= panel.textLayout.lines[panel.currentLine].length() - 1) {
                atLastMessage = true;
            }
                         if (atLastMessage) { 
            // showMessage resets the cursor and typing for the new entry.
            if (panel.messageIndex < panel.messages.length - 1) {
                panel.messageIndex++;
                if (panel.messageIndex > panel.messages.length - 1) {
                    panel.messageIndex = (byte) (panel.messages.length - 1);
                }
                panel.firstLine = 0;
                panel.showMessage();
            }
                        }else{                    
            // An unfinished final page is completed at once: the cursor goes to the bottom row,
            // clamped to the last line, with all characters shown.
            panel.currentLine = (byte) (panel.firstLine + panel.visibleLines - 1);
                if (panel.currentLine > panel.textLayout.lines.length - 1) {
                    panel.currentLine = (byte) (panel.textLayout.lines.length - 1);
                }
            panel.charIndex = (byte) (panel.textLayout.lines[panel.currentLine].length() - 1);
                    panel.typing = false;            
              }
             }
            else {
            boolean atPageEnd = false;
            if (((panel = GameCanvas.instance.battleScreen.dialogPanel).currentLine >= panel.firstLine + panel.visibleLines - 1 || panel.currentLine >= panel.textLayout.lines.length - 1) && panel.charIndex >= panel.textLayout.lines[panel.currentLine].length() - 1) {
                atPageEnd = true;
            }
                if (atPageEnd) { 
            // Scrolls by scrollStep only while lines remain below the page. With 5 lines, the page
            // 0-1 moves to 2-3, then to 4, where the last-view test holds. currentLine stays
            // behind, and paint then steps it down into the new page with charIndex 0.
            if (panel.firstLine + panel.visibleLines - 1 < panel.maxScroll) {
                panel.firstLine += panel.scrollStep;
            }
            if (panel.firstLine > panel.maxScroll) {
            panel.firstLine = panel.maxScroll;
                    }
             }else{
                    // Completes the current page without clearing typing, so revealing goes on
                    // after the next scroll.
                    panel.currentLine = (byte) (panel.firstLine + panel.visibleLines - 1);
                if (panel.currentLine > panel.textLayout.lines.length - 1) {
                    panel.currentLine = (byte) (panel.textLayout.lines.length - 1);
                }
                    panel.charIndex = (byte) (panel.textLayout.lines[panel.currentLine].length() - 1);
                }
            }
          }
      }
}
