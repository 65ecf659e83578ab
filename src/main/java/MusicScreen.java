/*
 * Plays a startup sequence of splash frames and then, when allowed, asks whether to turn music on.
 * The frame names, background colours and durations in milliseconds come from GameConfig defaults
 * and share one index. In state 2 each paint loads the current frame once (".av" as a centred
 * animation, ".png" or ".gf" as a centred image), draws it on its colour and advances once its
 * duration has passed. After the last frame the screen goes to state 1 if GameConfig.allowMusic is
 * set, otherwise to the cover. In state 1 a soft key or a tap in a bottom corner sets the volume,
 * saves the settings and shows the cover.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MusicScreen {

    /**
     * 1 is the music question and 2 the splash sequence; any other value paints only black and
     * ignores keys and taps.
     */
    public byte state;

    private AnimPlayer avPlayer;

    /**
     * Index into frameNames, frameColors, frameDurations and loadedFlags; loadedFlags keeps each
     * frame from being loaded on every paint.
     */
    private byte frameIndex;
    private short[] frameDurations;
    private String[] frameNames;
    private int[] frameColors;
    private boolean[] loadedFlags;
    /**
     * Only the latest picture frame is held here, and avPlayer holds only the latest animation.
     */
    private Image frameImage;
    private Image musicIcon;
    /**
     * Set in the constructor, so the first frame's time runs from construction, not from the first
     * paint.
     */
    private long frameStartTime;
    /**
     * Once set, state 2 paints do no more frame work.
     */
    private boolean finished;

    public MusicScreen() {
        frameNames = GameConfig.defaultFrameNames;
        frameColors = GameConfig.defaultFrameColors;
        frameDurations = GameConfig.defaultFrameDurations;

        // There is one flag per frame only when frame names are configured.
        if (frameNames != null) {
            loadedFlags = new boolean[frameNames.length];
        }

        musicIcon = ImageLoader.load("/pic/musicIcon.gf");

        frameStartTime = System.currentTimeMillis();
    }

    protected final void handleKey(int keyCode) {
        if (state == 1) {
            // The left soft key sets the default volume and the right one sets 0, which shows as
            // off; either choice is saved to the forever store before the cover appears.
            if (keyCode == KeyMapper.leftSoftCode) {
                finished = true;
                GameData.musicVolume = (short) GameConfig.defaultVolume;
                Prefs.saveSettings(Prefs.foreverStoreName);
                Main.self.showCover();
            } else if (keyCode == KeyMapper.rightSoftCode) {
                finished = true;
                GameData.musicVolume = 0;
                Prefs.saveSettings(Prefs.foreverStoreName);
                Main.self.showCover();
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0x0);
        // The whole canvas is cleared first, then the clip is narrowed to the configured screen
        // size for the rest of the drawing.
        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

        g.setClip(0, 0, GameConfig.screenSize[0], GameConfig.screenSize[1]);

        if (state == 1) {
            if (musicIcon != null) {
                g.drawImage(musicIcon, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - Util.fontHeight - 4,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
            String text = "(关闭音乐可使游戏更流畅)";
            // Wrapping to the width minus 20 leaves about 10 pixels of margin on each side.
            String[] lines = Util.wrap(text, "\r\n", GameConfig.screenSize[0] - 20);
            g.setColor(0xFFFF99);
            g.drawString("是否开启音乐?", GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - Util.fontHeight,
                    Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFF0000);
            for (int i = 0; lines != null && i < lines.length; i++) {
                // The width of one wide glyph is the line step, so with a 12-pixel glyph line i
                // starts 12·i pixels below the centre.
                g.drawString(lines[i], GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 + Util.font.stringWidth("乖")
                        * i, Graphics.HCENTER | Graphics.TOP);
            }

            g.setColor(0xFFFFFF);
            // For the listed model strings the two labels swap sides: "否" on the left and "是" on
            // the right.
            if (!GameConfig.model.equals("E2") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6")
                    && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("V8")) {
                g.drawString("是", 2, GameConfig.screenSize[1] - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("否", GameConfig.screenSize[0] - 2, GameConfig.screenSize[1] - 2, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                g.drawString("否", 2, GameConfig.screenSize[1] - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("是", GameConfig.screenSize[0] - 2, GameConfig.screenSize[1] - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }

        } else if (state == 2) {
            // In state 2 the canvas is filled orange first, so a frame whose resource did not load
            // shows only orange.
            g.setColor(0xFF9200);
            g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            g.setClip(0, 0, GameConfig.screenSize[0], GameConfig.screenSize[1]);

            if (!finished) {
                byte idx = frameIndex;
                // The flag is set even when nothing loads, so each frame's resource is tried only
                // once.
                if (!loadedFlags[idx]) {
                    if (frameNames[idx].toLowerCase().endsWith(".av")) {
                        avPlayer = new AnimPlayer();
                        avPlayer.load(frameNames[idx]);
                        avPlayer.offsetX = (short) (GameConfig.screenSize[0] / 2);
                        avPlayer.offsetY = (short) (GameConfig.screenSize[1] / 2);
                    } else if (frameNames[idx].toLowerCase().endsWith(".png") || frameNames[idx].toLowerCase().endsWith(".gf")) {
                        frameImage = ImageLoader.load(frameNames[idx]);
                    }
                    loadedFlags[idx] = true;
                }

                // The extension is checked again on each paint to choose the drawing path; other
                // extensions draw nothing past the orange fill.
                if (frameNames[idx].toLowerCase().endsWith(".png") || frameNames[idx].toLowerCase().endsWith(".gf")) {
                    if (frameImage != null) {
                        int bgColor = 0;
                        // Without a colour table the frame's background is black.
                        if (frameColors != null) {
                            bgColor = frameColors[idx];
                        }
                        g.setColor(bgColor);
                        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

                        g.drawImage(frameImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2,
                                Graphics.HCENTER | Graphics.VCENTER);

                        // A frame with a 2000 ms duration started at 10000 advances on the first
                        // paint after 12000, and the new frame's timer restarts then.
                        if (System.currentTimeMillis() - frameStartTime > frameDurations[frameIndex]) {
                            if (frameIndex < frameNames.length - 1) {
                                frameIndex++;
                                frameStartTime = System.currentTimeMillis();
                            } else {
                                g.setColor(0x0);
                                g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                                // Clearing frameNames and setting finished ends the sequence, and
                                // the last frame is covered with black.
                                frameNames = null;
                                finished = true;
                                if (GameConfig.allowMusic) {
                                    state = 1;
                                } else {
                                    Main.self.showCover();
                                }
                            }
                        }
                    }
                } else if (frameNames[idx].toLowerCase().endsWith(".av")) {
                    if (avPlayer != null) {
                        int bgColor = 0;
                        if (frameColors != null) {
                            bgColor = frameColors[idx];
                        }
                        g.setColor(bgColor);
                        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

                        avPlayer.paint(g);

                        // Animated frames use the same duration rule as picture frames.
                        if (System.currentTimeMillis() - frameStartTime > frameDurations[frameIndex]) {
                            if (frameIndex < frameNames.length - 1) {
                                frameIndex++;
                                frameStartTime = System.currentTimeMillis();
                            } else {
                                g.setColor(0x0);
                                g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                                frameNames = null;
                                finished = true;
                                if (GameConfig.allowMusic) {
                                    state = 1;
                                } else {
                                    Main.self.showCover();
                                }
                            }
                        } else {
                            // While the frame is still within its duration, the animation steps
                            // once every third canvas frame.
                            if (GameCanvas.instance.frameCounter % 3 == 0) {
                                avPlayer.nextFrame(false);
                            }
                        }
                    }
                }
            }
        }
    }

    public final void handlePointer(int x, int y) {
        if (state == 1) {
            // Taps in a 50×40 area at the bottom-left or bottom-right corner are handled as the
            // matching soft key; on a 240×320 screen the left area starts at x 0, y 280.
            if (Util.inRect(0, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0)) {
                handleKey(KeyMapper.leftSoftCode);
            } else if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0)) {
                handleKey(KeyMapper.rightSoftCode);
            }
        }
    }
}
