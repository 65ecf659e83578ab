/*
 * Runs the world-map part of the game: a loading screen, walking the hero over a map image,
 * spotting scripted events near him, and the menus, dialogue, shop, inventory, enemy card, battle
 * and story screens layered on top. The screen is picked by two bytes, screenState (1 loading, 2
 * active) and mode, and both keyPressed and pointerPressed branch on them. paint is called each
 * frame and also moves the game on: it checks which event is in reach, steps the hero, advances
 * the loading bar and fades the story text. A battle goes through startBattle (enemy card, mode
 * 5), then BattleScene (mode 3), then endBattle, which returns to the map. Hero position, map id,
 * triggered event ids and volume live in static GameData fields shared with other classes. loadMap
 * must have run before the active screen is painted, since it creates the images and the
 * ScriptRunner that paint uses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
{
    /**
     * Starts at 0, where paint draws only the black background. loadMap sets it to 1 (loading
     * screen), and paint sets it to 2 once the bar finishes. Input is handled only in state 2.
     */
    private byte screenState;
    
    /**
     * Screen codes as branched on in this class: 1 walking the map, 2 dialogue, 3 battle, 4
     * inventory, 5 enemy card, 6 shop, 7 side menu, 8 system menu, 9 story chapters. Modes 1, 2,
     * 5, 7 and 8 draw the map under their own layer.
     */
    byte mode;
    
    /**
     * Sub-screen inside mode 8: 0 item list, 1 volume bar, 2 help, 3 confirmation before returning
     * to the main menu.
     */
    private byte menuState;
    
    /**
     * Sub-screen inside help: 0 topic list, 1 text of the chosen topic.
     */
    private byte helpState;
    
    /**
     * Stage value that loadMap raises in steps up to 110. loadProgress chases it in paint, 2 per
     * frame.
     */
    private byte loadTarget;
    
    /**
     * Current bar value. The bar is drawn capped at 100, and when it reaches 110 the loading
     * screen ends, so the last 10 units hold a full bar for about five frames. It is reset to 0
     * for the next load.
     */
    private byte loadProgress = 1;
    
    /**
     * Width of the current map image in pixels, taken in loadMap. Walking keeps rolePosX below it.
     */
    private static short mapWidth;
    
    private static short mapHeight;
    
    /**
     * Map pixel shown at the screen's left edge. paint recomputes it each frame from the hero's
     * position.
     */
    private short cameraX;
    
    private short cameraY;
    
    /**
     * Horizontal centering shift for a map narrower than the screen. loadMap resets it to 0, and
     * paint sets it only for a narrow map.
     */
    private static int mapOffsetX;
    
    private static int mapOffsetY;
    
    Image mapImage;
    private Image cardImage;
    private Image uiFrame;
    private Image dshfImage;
    private Image sdxImage;
    private Image achievementBg;
    private Image achievementIcon;
    private Image starImage;
    private Image okButton;
    private Image ui31Image;
    private Image ui32Image;
    private Image ui33Image;
    private Image ui45Image;
    private Image ui14Image;
    private Image fingerImage;
    private Image sysImage;
    private Image hintImage;
    private Image hintChooseImage;
    private Image pendingImage;
    private Image beijingImage;
    private Image loadingFrame;
    private Image loadingBar;
    private Image chapter1Image;
    private Image chapter2Image;
    private Image chapter3Image;
    
    
    /**
     * Set by startBattle and kept through the enemy card and the fight. It is set back to null by
     * giving up, by endBattle, or by startBattle when there are no tile kinds. Other code reads it
     * as a "battle in progress" test, for example before starting an event.
     */
    BattleScene battle;
    
    InventoryPanel inventoryPanel;
    
    /**
     * Holds this map's events, the event currently in reach and the running script's position. It
     * is rebuilt by loadMap unless skipLoad is set.
     */
    ScriptRunner mapLayer;
    
    ChatDialog chatDialog;
    
    ShopPanel shopPanel;
    
    /**
     * Parallel to mapLayer.events: entry i is the marker drawn at the centre of event i's area.
     */
    private AnimPlayer[] spotAnims;
    
    /**
     * Achievement overlay. paint draws it last so it covers every screen, and in modes 3 and 7
     * keys go to achievementKey while it is shown.
     */
    boolean showAchievement;
    
    /**
     * Cursor in the 15-cell achievement grid, 0 to 14, laid out in four columns.
     */
    byte achievementIndex;
    
    private String[] loadingText;
    
    /**
     * Highlighted row of the four-row side menu in mode 7, kept between 0 and 3.
     */
    private byte subMenuIndex;
    
    private AnimPlayer arrowAnim;
    
    private AnimPlayer confirmAnim;
    
    /**
     * Default list, replaced by loadMap with four or five entries. keyPressed matches the selected
     * entry by its text, not its position, so either list works with the same code.
     */
    private String[] menuItems = {"\u8fd4\u56de\u6e38\u620f", "\u97f3\u91cf\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    
    private byte menuCursor;
    
    /**
     * Rows read from help.bin: column 0 is the topic title and column 1 its full text.
     */
    private String[][] helpMenu;
    
    private String[] helpLines;
    
    private byte helpMenuCursor;
    
    /**
     * Help lines that fit in a 243-pixel band. With fontHeight 12, for example, 243 / 13 gives 18
     * lines per page. loadMap recomputes it.
     */
    private int linesPerPage = 243 / (Util.fontHeight + 1);
    
    /**
     * First help line on screen. keyPressed keeps helpScroll + linesPerPage no larger than
     * helpLines.length, so paging never reads past the array.
     */
    private byte helpScroll;
    
    /**
     * Set by startNewGame when ConfigLoader.goodOrBad is 0. It makes loadMap load the chapter
     * pictures and texts, and makes the end of loading enter mode 9. keyPressed clears it after
     * the last chapter.
     */
    private boolean hasStory;
    
    /**
     * Chapter shown in mode 9, from 0 to 2. It selects both the picture and the text in
     * storyTexts.
     */
    private byte storyIndex;
    
    private String[] storyTexts;
    
    /**
     * Current chapter text, wrapped at "\r\n" and to screen width minus 20.
     */
    private String[] storyLines;
    
    /**
     * One-shot flag set by endBattle and cleared by loadMap. While set, loadMap keeps the existing
     * ScriptRunner instead of building a new one.
     */
    private boolean skipLoad;
    
    
    /**
     * Fade counter for each story chapter. It drops by 4 per frame, so a chapter fades in over 25
     * frames; until it reaches 0, keys cannot move to the next chapter.
     */
    private int storyTimer = 100;
    
    /**
     * X position of an achievement description too wide for the screen. paintAchievement moves it
     * left, and achievementKey resets it to the right edge.
     */
    private int scrollX;
    
    /**
     * Builds one marker per event in three kinds. dian1 is used when any required flag is missing
     * from GameData.triggeredEventIds. Otherwise dian3 is used if id * 100 + 2 has been triggered
     * and dian2 if not. For event id 7 that test looks up 702. Events with no requiredFlags skip
     * the flag test and go straight to the 702-style check.
     */
    public final void loadMapSpots()
    {
            // Cleared first, so a map without events shows no markers left over from the previous
            // map.
            this.spotAnims = null;
            if (this.mapLayer.events == null)
            {
                return;
            }
            this.spotAnims = new AnimPlayer[this.mapLayer.events.length];
            for (int i = 0; i < this.mapLayer.events.length; i++)
            {
                boolean flag = false;
                if (this.mapLayer.events[i].requiredFlags != null)
                {
                    for (int j = 0; j < this.mapLayer.events[i].requiredFlags.length; j++)
                    {
                        // One missing required flag is enough to lock the event, so the loop stops
                        // at the first one.
                        if (!Util.contains(GameData.triggeredEventIds, this.mapLayer.events[i].requiredFlags[j]))
                        {
                            if (!flag)
                            {
                                flag = true;
                            }
                            break;
                        }
                    }
                    if (flag)
                    {
                        this.spotAnims[i] = new AnimPlayer();
                        this.spotAnims[i].load("/map/dian1.av");
                    }
                    else
                    {
                        if (!Util.contains(GameData.triggeredEventIds, this.mapLayer.events[i].id * 100 + 2))
                        {
                            this.spotAnims[i] = new AnimPlayer();
                            this.spotAnims[i].load("/map/dian2.av");
                        }
                        else
                        {
                            this.spotAnims[i] = new AnimPlayer();
                            this.spotAnims[i].load("/map/dian3.av");
                        }
                    }
                }
                else if (!Util.contains(GameData.triggeredEventIds, this.mapLayer.events[i].id * 100 + 2))
                {
                    this.spotAnims[i] = new AnimPlayer();
                    this.spotAnims[i].load("/map/dian2.av");
                }
                else
                {
                    this.spotAnims[i] = new AnimPlayer();
                    this.spotAnims[i].load("/map/dian3.av");
                }
            }
    }
    
    /**
     * Acts only while walking with no overlay shown. Touch positions are screen coordinates, so
     * the hero is also taken at his screen position, role minus camera. For example, a hero drawn
     * at (100,150) and a tap at (40,160) give dx = -60 and dy = 10, so key 2 (left) is held. When
     * |dx| equals |dy| the vertical direction is chosen.
     */
    public final void touchWalk(int x, int y)
    {
        if (this.screenState == 2 && this.mode == 1 && !this.showAchievement)
        {
            // While the finger is down the player walks toward it like a held key: the larger of
            // the two distances from the player picks the direction.
            int dx = x - (GameData.rolePosX - this.cameraX);
            int dy = y - (GameData.rolePosY - this.cameraY);
            // The codes 2, 5, 1 and 6 match the Canvas LEFT, RIGHT, UP and DOWN game actions.
            // Replacing heldKeys with a one-element array means the movement block in paint sees
            // exactly one direction.
            GameCanvas.instance.heldKeys = new int[]{Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 5) : (dy < 0 ? 1 : 6)};
        }
    }

    /**
     * Called by ScriptRunner when a script stops. The script may have changed the happened-event
     * list and the phase, so this map's events are loaded again for the current phase and the
     * markers are rebuilt from them.
     */
    public final void onScriptEnd()
    {
        // The event file name is built from the map id; map 3, for example, reads "/bin/s3e.txt".
        this.mapLayer.loadEvents(new StringBuffer().append("/bin/s").append(GameData.currentMapId).append("e.txt").toString(), GameData.storyPhase);
        this.loadMapSpots();
    }
    
    /**
     * Called every frame, and it also updates state. In order it: finds the event in reach, moves
     * the hero one step, clears to black, draws the loading screen (returning early), draws the
     * screen for the current mode, draws the script layer in debug builds, and finally draws the
     * achievement overlay.
     */
    public final void paint(Graphics g)
    {
		if (screenState==2&&mapLayer != null)
	        {
	            this.mapLayer.update();
	            // The search for an event in reach runs only while walking, and only on every
	            // third frame. It also waits while an event is already running (eventStarted), so
	            // the prompt does not change under a running script.
	            if ((mode==1)&&GameCanvas.instance.frameCounter%3==0)
	            {
	                ScriptRunner _runner = this.mapLayer;
	                // The hero is given a zero-size rectangle at his position, so inRect
	                // effectively tests one point against each event area. The area is read as x,
	                // y, width, height, the same way the markers are placed.
	                short[] _area = new short[]{GameData.rolePosX, GameData.rolePosY, 0, 0};
	                if (!_runner.eventStarted)
	                {
	                    if (_area != null)
	                    {
	                        boolean _isNew = false;
	                        for (int i = 0; _runner.events != null && i < _runner.events.length; i++)
	                        {
	                            if (Util.inRect(_runner.events[i].area[0], _runner.events[i].area[1], _runner.events[i].area[2], _runner.events[i].area[3], _area[0], _area[1], _area[2], _area[3]))
	                            {
	                                // Finished events never offer the prompt again.
	                                if (!_runner.events[i].done)
	                                {
	                                    boolean flag = false;
	                                    for (int j = 0; _runner.events[i].requiredFlags != null && j < _runner.events[i].requiredFlags.length; j++)
	                                    {
	                                        if (!Util.contains(GameData.triggeredEventIds, _runner.events[i].requiredFlags[j]))
	                                        {
	                                            flag = true;
	                                            break;
	                                        }
	                                    }
	                                    // The first unfinished event whose required flags are all
	                                    // owned becomes nearEvent and shows the confirm prompt. If
	                                    // none matches, the prompt is cleared.
	                                    if (!flag && !GameData.hasTriggeredEvent(_runner.events[i].id))
	                                    {
	                                        _runner.eventInReach = true;
	                                        _runner.nearEvent = _runner.events[i];
	                                        _isNew = true;
	                                        break;
	                                    }
	                                }
	                            }
	                        }
	                        if (!_isNew)
	                        {
	                            _runner.eventInReach = false;
	                            _runner.nearEvent = null;
	                        }
	                    }
	                }
	            }
	        }
    	
        // Moves the hero 4 pixels per frame in one direction only, checked in the order left,
        // right, up, down. Each step is taken only if the new position stays inside the limits: x
        // above 0 and below mapWidth, y above 8 and below mapHeight. For example, at rolePosY 12
        // an up step would give 8, which is not above 8, so the hero stays put.
        if (this.screenState == 2 && this.mode == 1) {
            if (Util.contains(GameCanvas.instance.heldKeys, 2))
            {
                if (GameData.rolePosX - 4 > 0)
                {
                    GameData.rolePosX = (short) (GameData.rolePosX - 4);
                }
            }
            else if (Util.contains(GameCanvas.instance.heldKeys, 5))
            {
                if (GameData.rolePosX + 4 < mapWidth)
                {
                    GameData.rolePosX = (short) (GameData.rolePosX + 4);
                }
            }
            else if (Util.contains(GameCanvas.instance.heldKeys, 1))
            {
                if (GameData.rolePosY - 4 > 8)
                {
                    GameData.rolePosY = (short) (GameData.rolePosY - 4);
                }
            }
            else if (Util.contains(GameCanvas.instance.heldKeys, 6))
            {
                if (GameData.rolePosY + 4 < mapHeight)
                {
                    GameData.rolePosY = (short) (GameData.rolePosY + 4);
                }
            }
        }
        
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        
        // Loading screen. The anchors follow MIDP Graphics: 20 is TOP|LEFT and 36 is BOTTOM|LEFT.
        if (this.screenState == 1)
        {
            g.drawImage(this.beijingImage, 0, 0, 20);
            g.drawImage(this.loadingFrame, 0, GameConfig.screenSize[1], 36);
            byte _progress = this.loadProgress;
            if (_progress > 100) {
                _progress = 100;
            }

            // The visible width of the bar is proportional to progress. At 50 percent on a
            // 200-pixel bar image, the left 100 pixels are drawn.
            g.drawRegion(this.loadingBar, 0, 0, this.loadingBar.getWidth() * _progress / 100, this.loadingBar.getHeight(), 0, 10, GameConfig.screenSize[1] - 21, 36);
            g.setColor(0);
            for (int i = 0; this.loadingText != null && i < this.loadingText.length; i++) {
                g.drawString(this.loadingText[i], 20, 40 + i * (Util.fontHeight + 1), 20);
            }

            // Steps of 2 reach 110 from 0 after 55 frames. Starting from the initial value 1, the
            // steps run 1, 3, … 109, 111, which also passes the >= 110 test below, and 111 still
            // fits in a byte.
            if (this.loadProgress < this.loadTarget) {
                this.loadProgress = (byte) (this.loadProgress + 2);
            } else {
                this.loadProgress = this.loadTarget;
            }
            // Loading ends here: the screen becomes active in story or map mode, and a world track
            // chosen by randomBetween(1, 4) starts looping (-1) at the saved volume.
            if (this.loadProgress >= 110) {
                this.loadProgress = 0;
                this.screenState = 2;
                if (this.hasStory) {
                    this.mode =9;
                } else {
                    this.mode = 1;
                }
                Main.self.playMusic(new StringBuffer().append("/music/world").append(Draw.randomBetween(1, 4)).append(".mid").toString(), -1, GameData.musicVolume);
            }
            // Returning here keeps the map, the debug layer and the achievement overlay off the
            // loading screen.
            return;
        }
        
        g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        if (this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 7 || this.mode == 8) {
            // A map narrower than the screen is centred and the camera is left alone; loadMap has
            // set it to 0. A wider map keeps the hero centred, clamped to the edges. With a
            // 240-pixel screen and a 600-pixel map: hero x 100 gives camera 0, x 300 gives 180,
            // and x 550 gives 360 (600 - 240).
            if (mapWidth <= GameConfig.screenSize[0]) {
                mapOffsetX = (GameConfig.screenSize[0] - mapWidth) / 2;
            }
            else if (GameData.rolePosX > GameConfig.screenSize[0] / 2) {
                if (GameData.rolePosX < mapWidth - GameConfig.screenSize[0] / 2) {
                    this.cameraX = (short) (GameData.rolePosX - GameConfig.screenSize[0] / 2);
                } else {
                    this.cameraX = (short) (mapWidth - GameConfig.screenSize[0]);
                }
            } else {
                this.cameraX = 0;
            }
            if (mapHeight <= GameConfig.screenSize[1]) {
                mapOffsetY = (GameConfig.screenSize[1] - mapHeight) / 2;
            }
            else if (GameData.rolePosY > GameConfig.screenSize[1] / 2) {
                if (GameData.rolePosY < mapHeight - GameConfig.screenSize[1] / 2) {
                    this.cameraY = (short) (GameData.rolePosY - GameConfig.screenSize[1] / 2);
                } else {
                    this.cameraY = (short) (mapHeight - GameConfig.screenSize[1]);
                }
            } else {
                this.cameraY = 0;
            }
            
            // The map offset shifts the map with its event spots and the hero; translate is
            // relative in MIDP, so the offset is undone after them.
            g.translate(mapOffsetX, mapOffsetY);
            g.drawImage(this.mapImage, -this.cameraX, -this.cameraY, 20);
            g.translate(0, 0);
            // Each marker is drawn at the centre of its event's area, in camera space.
            for (int i = 0; this.spotAnims != null && i < this.spotAnims.length; i++)
            {
                Draw.drawAnim(g, this.spotAnims[i], this.mapLayer.events[i].area[0] + this.mapLayer.events[i].area[2] / 2 - this.cameraX, this.mapLayer.events[i].area[1] + this.mapLayer.events[i].area[3] / 2 - this.cameraY, true, 0);
            }

            // The hero's arrow is drawn at his position. The confirm prompt floats 20 pixels above
            // him while an event is in reach.
            Draw.drawAnim(g, this.arrowAnim, GameData.rolePosX - this.cameraX, GameData.rolePosY - this.cameraY, true, 0);
            if (this.mapLayer.eventInReach) {
                Draw.drawAnim(g, this.confirmAnim, GameData.rolePosX - this.cameraX, GameData.rolePosY - this.cameraY - 20, true, 0);
            }
            g.translate(-mapOffsetX, -mapOffsetY);
        
            // Side menu. Its three images are loaded on first display and kept until release.
            if (this.mode == 7) {
                if (this.ui31Image == null) {
                    this.ui31Image = ImageLoader.load("/pic/ui31.gf");
                }
                if (this.ui32Image == null) {
                    this.ui32Image = ImageLoader.load("/pic/ui32.gf");
                }
                if (this.ui33Image == null) {
                    this.ui33Image = ImageLoader.load("/pic/ui33.gf");
                }
                    
                // Four rows 32 pixels apart (i << 5), starting 128 pixels above the bottom. The
                // highlighted row is drawn 13 pixels further out than the others.
                int _baseY = GameConfig.screenSize[1] - 128;
                for (int i = 0; i < 4; i++)
                {
                    // these devices get the menu mirrored to the right edge
                    if (!GameConfig.model.equals("L6")&&!GameConfig.model.equals("L7")&&!GameConfig.model.equals("K1")&&!GameConfig.model.equals("E398")&&!GameConfig.model.equals("V8")&&!GameConfig.model.equals("E2"))
                    {
                        
                        if (i == this.subMenuIndex)
                        {
                            g.drawImage(this.ui31Image,0,  _baseY + (i << 5), 20);
                            
                            // ui32 holds four frames stacked vertically and ui33 four frames side
                            // by side. Row i uses frame i of each.
                            Util.drawImageFrame(g, this.ui32Image, this.ui32Image.getWidth(), this.ui32Image.getHeight() / 4, i, 10 + 13, _baseY + 4 + (i << 5), 20, 0);
                            Util.drawImageFrame(g, this.ui33Image, this.ui33Image.getWidth() / 4, this.ui33Image.getHeight(), i, 60 + 13 ,_baseY - 4 + (i << 5), 20, 0);
                        }
                        else
                        {
                            g.drawImage(this.ui31Image, -13, _baseY + (i << 5), 20);
                            Util.drawImageFrame(g, this.ui32Image, this.ui32Image.getWidth(), this.ui32Image.getHeight() / 4, i, 10, _baseY + 4 + (i << 5), 20, 0);
                            Util.drawImageFrame(g, this.ui33Image, this.ui33Image.getWidth() / 4, this.ui33Image.getHeight(), i, 60, _baseY - 4 + (i << 5), 20, 0);
                        }
                    
                    }
                    else if (i == this.subMenuIndex)
                    {
                    
                        // On the listed models the bar is drawn with transform 2
                        // (Sprite.TRANS_MIRROR) and anchor 24 (TOP|RIGHT), so the same layout
                        // hangs from the right edge.
                        g.drawRegion(this.ui31Image,0,  0, this.ui31Image.getWidth(), this.ui31Image.getHeight(), 2, GameConfig.screenSize[0], _baseY + (i << 5), 24);
                        
                        Util.drawImageFrame(g, this.ui32Image, this.ui32Image.getWidth(), this.ui32Image.getHeight() / 4, i, GameConfig.screenSize[0] - (10 + 13), _baseY + 4 + (i << 5), 24, 0);
                        Util.drawImageFrame(g, this.ui33Image, this.ui33Image.getWidth() / 4, this.ui33Image.getHeight(), i, GameConfig.screenSize[0] - (60 + 13) ,_baseY - 4 + (i << 5), 24, 0);
                        
                    }
                    else
                    {
                        g.drawRegion(this.ui31Image,0,  0, this.ui31Image.getWidth(), this.ui31Image.getHeight(), 2, GameConfig.screenSize[0] + 13, _baseY + (i << 5), 24);
                        
                        Util.drawImageFrame(g, this.ui32Image, this.ui32Image.getWidth(), this.ui32Image.getHeight() / 4, i, GameConfig.screenSize[0] - 10, _baseY + 4 + (i << 5), 24, 0);
                        Util.drawImageFrame(g, this.ui33Image, this.ui33Image.getWidth() / 4, this.ui33Image.getHeight(), i, GameConfig.screenSize[0] - 60 ,_baseY - 4 + (i << 5), 24, 0);
                    }
                }
                
                Draw.drawSoftKeys(g, this.okButton,-1, 2);
            }
            else if (this.mode == 1)
            {
                Draw.drawSoftKeys(g, this.okButton, 1, -1);
            }
            else if (this.mode == 2) {
                this.chatDialog.paint(g);
            } else if (this.mode == 5) {
                // The enemy card is centred, shifted 15 pixels up. pointerPressed uses the same
                // geometry for its two buttons.
                int x = (GameConfig.screenSize[0] - this.cardImage.getWidth()) / 2;
                int y = (GameConfig.screenSize[1] - this.cardImage.getHeight()) / 2 - 15;
                g.drawImage(this.cardImage, x, y,20);
                
                for (int i = 0; i < 4; i++)
                {
                    // Enemy stats 11 to 14 go in one row 29 pixels apart, and stats 15 to 17 in a
                    // second row 34 pixels apart, drawn with digit glyphs from uiFrame.
                    Util.drawNumber(g, this.battle.enemy.stats[i + 11], x + 34 + i * 29, y + 92, this.uiFrame, 6, 7, 33);
                }
                for (int i = 0; i < 3; i++)
                {
                    Util.drawNumber(g, this.battle.enemy.stats[i + 15], x + 46 + i * 34, y + 111, this.uiFrame, 6, 7, 33);
                }
                // Tile kinds below 5 use dshf frames 0 to 3 (kind - 1), and the rest use sdx
                // frames from kind - 5. Kind 6, for example, is sdx frame 1.
                for (int i = 0; i < this.battle.kindPool.length; i++)
                {
                    if (this.battle.kindPool[i] < 5)
                    {
                        Util.drawImageFrame(g, this.dshfImage, this.dshfImage.getWidth() / 4, this.dshfImage.getHeight(), this.battle.kindPool[i] - 1, x + 33 + i * 20, y + 61, 33, 0);
                    }
                    else
                    {
                        Util.drawImageFrame(g, this.sdxImage, this.sdxImage.getWidth() / 3, this.sdxImage.getHeight(), this.battle.kindPool[i] - 5, x + 33 + i * 20, y + 61, 33, 0);
                    }
                }
				// The star count is found in the stageGrades row whose column 0 is the id of the
				// event in reach. Column 1 gives how many stars to draw, 20 pixels apart; if no
				// row matches, none are drawn.
				int _idx = -1;
			            for(int _z = 0; GameData.stageGrades!=null&&_z<GameData.stageGrades.length; _z++)
			            {
			            	if(GameData.stageGrades[_z][0]==this.mapLayer.nearEvent.id)
			        	    {
			        	    	_idx = _z;
			        		    break;
			        		}
			            }
				
		        if (_idx >= 0)
				{
			        for (int i = 0; i < GameData.stageGrades[_idx][1]; i++)
			        {
			            g.drawImage(this.starImage, x + 47 + i * 20, y + 128, 3);
			        }
				}
            } else if (this.mode == 8) {
                if (this.sysImage == null) {
                    this.sysImage = Draw.loadImage("/pic/syspic.gf");
                }
                g.drawImage(this.sysImage, 0, 0, 20);
                // Items are drawn with the third row (index 2) at mid-screen and rows fontHeight +
                // 4 apart, with the highlighted one in a different colour. The list stays visible
                // behind the confirmation box of state 3.
                if (this.menuState == 0  || this.menuState == 3) {
                    for (int i = 0; i < this.menuItems.length; i++) {
                        if (i == this.menuCursor) {
                            Util.drawOutlined(g, this.menuItems[i], GameConfig.screenSize[0] >> 1, GameConfig.screenSize[1] / 2 + (i - 2) * (Util.fontHeight + 4), 131045, 0, 17);
                        } else {
                            Util.drawOutlined(g, this.menuItems[i], GameConfig.screenSize[0] >> 1, GameConfig.screenSize[1] / 2 + (i - 2) * (Util.fontHeight + 4), 16777215, 0, 17);
                        }
                    }
                    if (this.menuState == 0) {
                        // The finger sits 15 pixels left of the highlighted text, minus
                        // blinkPhase, so it moves with the canvas blink.
                        g.drawImage(this.fingerImage, GameConfig.screenSize[0] / 2 - Util.font.stringWidth(this.menuItems[this.menuCursor]) / 2 - 15 - GameCanvas.instance.blinkPhase, GameConfig.screenSize[1] / 2 + (this.menuCursor - 2) * (Util.fontHeight + 4) + Util.fontHeight / 2, 3);
                    }
                    else if (this.menuState == 3) {
                        // The confirmation box is loaded on first use; its marker is frame 4 of
                        // hintchoose's six vertical frames.
                        if (this.hintImage == null) {
                            this.hintImage = ImageLoader.load("/pic/hint.gf");
                        }
                        if (this.hintChooseImage == null) {
                            this.hintChooseImage = ImageLoader.load("/pic/hintchoose.gf");
                        }
                        g.drawImage(this.hintImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, 3);
                        
                        Util.drawImageFrame(g, this.hintChooseImage, this.hintChooseImage.getWidth(), this.hintChooseImage.getHeight() / 6, 4, GameConfig.screenSize[0] / 2 + 10, GameConfig.screenSize[1] / 2 - 10, 3, 0);
                    }

                      Draw.drawSoftKeys(g, this.okButton,0, 2);
                } else if (this.menuState == 1) {
                    Draw.drawVolumeBar(g, null, this.uiFrame);

                      Draw.drawSoftKeys(g, this.okButton,-1, 2);
                } else if (this.menuState == 2) {
                    paintMenu(g);
                }
            }
        }
        else if (this.mode == 3)
        {
            // The battle draws the whole screen itself, with no map underneath.
            if (this.battle != null)
            {
                this.battle.paint(g);
            }
        }
        else if (this.mode == 4)
        {
            if (this.inventoryPanel != null)
            {
                this.inventoryPanel.paint(g);
            }
        }
        else if (this.mode == 6)
        {
            if (this.shopPanel != null)
            {
                this.shopPanel.paint(g);
            }
        }
        else if (this.mode == 9)
        {
            // Story chapter: picture by storyIndex, then its lines from just below mid-screen.
            g.drawImage(this.beijingImage, 0, 0, 20);
            if (this.storyIndex == 0) {
                g.drawImage(this.chapter1Image, 0, 0, 20);
            } else if (this.storyIndex == 1) {
                g.drawImage(this.chapter2Image, 0, 0, 20);
            } else if (this.storyIndex == 2) {
                g.drawImage(this.chapter3Image, 0, 0, 20);
            }
            g.setColor(0);
            for (int i = 0; i < this.storyLines.length; i++) {
                g.drawString(this.storyLines[i], 10, GameConfig.screenSize[1] / 2 + 10 + (Util.fontHeight + 1) * i, 20);
            }
            // Once the fade is over, the "press any key" prompt blinks on a 500 ms cycle. Until
            // then, a full-screen box drawn with the current storyTimer covers the page, and the
            // timer drops by 4 per frame.
            if (this.storyTimer <= 0) {
                this.storyTimer = 0;
                if (Draw.tickBlink(500)) {
                    g.setColor(16711680);
                    Util.drawOutlined(g, "\u4efb\u610f\u952e\u7ee7\u7eed", GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] - 8, 16777215, 16711680, 33);
                }
            } else {
                Draw.drawTranslucentBox(g, -2, -2, GameConfig.screenSize[0] + 4, GameConfig.screenSize[1] + 4, 1317669, 15788720, this.storyTimer, false);
                this.storyTimer -= 4;
                Draw.clearImageCache();
            }
        }
        
        // This draws the script layer with the camera and map offsets, each undone after it.
        if (GameConfig.debug)
        {
           
            // The script layer is drawn in map space: the map offset and the negative camera are
            // applied, then both are undone in reverse order.
            g.translate(mapOffsetX, mapOffsetY);
            g.translate(-this.cameraX, -this.cameraY);
            this.mapLayer.draw(g);
            g.translate(this.cameraX,this.cameraY);
            g.translate(-mapOffsetX, -mapOffsetY);
        }
        // Drawn last so the overlay covers every mode.
        if (this.showAchievement)
        {
            paintAchievement(g);
        }
        
    }
    
    /**
     * Help screens. In the topic list, rows are fontHeight + 1 apart with the fifth row (index 4)
     * at mid-screen. The finger's x comes from the width of a fixed string, so it stays in the
     * same column for every row.
     */
    private void paintMenu(Graphics g)
    {
        
        if (this.helpState == 0)
        {
            for (int i = 0; i < this.helpMenu.length; i++)
            {
                if (i == this.helpMenuCursor) {
                    Util.drawOutlined(g, this.helpMenu[i][0], GameConfig.screenSize[0] >> 1, GameConfig.screenSize[1] / 2 + (i - 4) * (Util.fontHeight + 1), 131045, 0, 17);
                } else {
                    Util.drawOutlined(g, this.helpMenu[i][0], GameConfig.screenSize[0] >> 1, GameConfig.screenSize[1] / 2 + (i - 4) * (Util.fontHeight + 1), 16777215, 0, 17);
                }
            }
            g.drawImage(this.fingerImage, GameConfig.screenSize[0] / 2 - Util.font.stringWidth("\u5929\u4e0b\u6e38\u620f") / 2 - 15 - GameCanvas.instance.blinkPhase, GameConfig.screenSize[1] / 2 + (this.helpMenuCursor - 4) * (Util.fontHeight + 1) + Util.fontHeight / 2, 3);

              Draw.drawSoftKeys(g, this.okButton,0, 2);
        }
        else if (this.helpState == 1)
        {
            g.setColor(0);
            // This branch is taken only when the text is longer than a page, which also keeps the
            // scroll-bar divisor below above zero.
            if (this.helpLines.length > this.linesPerPage)
            {
                // long text: draw one page and a scroll bar
                if (this.ui45Image == null)
                {
                    this.ui45Image = ImageLoader.load("/pic/ui45.gf");
                }
                if (this.ui14Image == null)
                {
                    this.ui14Image = ImageLoader.load("/pic/ui14.gf");
                }
                
                // Shows linesPerPage lines starting at helpScroll; keyPressed keeps that range
                // inside the array.
                for (int i = this.helpScroll; i < this.linesPerPage + this.helpScroll; i++)
                {
                    // Each line is drawn twice, one pixel apart, to give a thicker stroke.
                    g.drawString(this.helpLines[i], 10, 40 + (Util.fontHeight + 1) * (i - this.helpScroll), 20);
                    g.drawString(this.helpLines[i], 11, 40 + (Util.fontHeight + 1) * (i - this.helpScroll), 20);
                }
                
                
                g.drawImage(this.ui45Image, GameConfig.screenSize[0] - 15, 40, 20);
                // The thumb's y moves over 218 pixels in proportion to the scroll. With 30 lines
                // and 18 per page, the maximum scroll is 12, so scroll 6 puts it at 45 + 6 * 218 /
                // 12 = 154.
                g.drawImage(this.ui14Image, GameConfig.screenSize[0] - 15 + 4, 45 + this.helpScroll * 218 / (this.helpLines.length - this.linesPerPage), 3);
                
            }
            else
            {
                
                for (int i = 0; i < this.helpLines.length; i++)
                {
                    g.drawString(this.helpLines[i], 10, 40 + (Util.fontHeight + 1) * i, 20);
                    g.drawString(this.helpLines[i], 11, 40 + (Util.fontHeight + 1) * i, 20);
                }
            }
            
              Draw.drawSoftKeys(g, this.okButton,-1, 2);
        }
    }
    
    /**
     * Loads the achievement table and images on first display. Each earned achievement's icon is
     * then drawn in a grid of four columns (55 pixels wide) and rows 52 pixels high. The icon
     * sheet is split into 5 × 3 frames, and the table index serves as both the frame and the grid
     * cell. Index 6, for example, lands at x 15 + 110 = 125 and y 42 + 52 = 94.
     */
    private void paintAchievement(Graphics g)
    {
        if (GameData.achievementTable == null)
        {
            String t = Util.readText("/bin/chengjiu.bin");
            GameData.achievementTable = Util.readTable(t, "chengj:", "chengjEnd", null, "\t");
        }
        if (this.achievementBg == null)
        {
            this.achievementBg = Draw.loadImage("/pic/chengjiu.gf");
        }
        if (this.achievementIcon == null)
        {
            this.achievementIcon = ImageLoader.load("/pic/chengjiu1.gf");
        }
        if (this.achievementBg != null)
        {
            g.drawImage(this.achievementBg, 0, 0, 20);
        }
        
        for (int i = 0; GameData.achievements != null && i < GameData.achievements.length; i++) {
            // Only achievements listed in GameData.achievements get an icon; each entry is mapped
            // to its row in the table.
            short _key = GameData.findAchievementIndex(GameData.achievements[i]);
            Util.drawImageFrame(g, this.achievementIcon, this.achievementIcon.getWidth() / 5, this.achievementIcon.getHeight() / 3, _key, 15 + 55*(_key%4), 42 + 52 * (_key / 4), 20, 0);
        }
        
        if (this.fingerImage == null) {
            this.fingerImage = ImageLoader.load("/pic/finger.gf");
        }
        g.drawImage(this.fingerImage, 15 + 55*(this.achievementIndex%4) - GameCanvas.instance.blinkPhase, 42 + 52 * (this.achievementIndex / 4)+20, 3);
        
        // Column 1 of the table row is the title, centred at y 245; column 2 is the description on
        // the next line.
        Util.drawOutlined(g, GameData.achievementTable[this.achievementIndex][1], GameConfig.screenSize[0] / 2, 245, 0x00ebff, 0x0235ff, 17);

        int _strLen = Util.font.stringWidth(GameData.achievementTable[this.achievementIndex][2]);
        // A description that fits is drawn left-aligned at x 5. A wider one scrolls 3 pixels per
        // frame and restarts at the right edge once its end passes x 5. A 400-pixel text, for
        // example, restarts when scrollX drops below -395.
        if (_strLen < GameConfig.screenSize[0] - 10) {
            Util.drawOutlined(g, GameData.achievementTable[this.achievementIndex][2], 5, 245 + Util.fontHeight + 2, 0xfeffff, 0x0c0c0a, 20);
        } else {
            // too wide for the screen: scroll the description
            Util.drawOutlined(g, GameData.achievementTable[this.achievementIndex][2], this.scrollX, 245 + Util.fontHeight + 2, 0xfeffff, 0x0c0c0a, 20);
            this.scrollX -= 3;
            if (this.scrollX < -(_strLen - 5)) {
                this.scrollX = GameConfig.screenSize[0] - 5;
            }
        }

          Draw.drawSoftKeys(g, this.okButton,-1, 2);
    }
    
    public final void keyPressed(int key)
    {
        // Keys count only on the active screen. The codes 1, 2, 5, 6 and 8 compared below are the
        // Canvas UP, LEFT, RIGHT, DOWN and FIRE game-action values.
        if (this.screenState == 2)
        {
            if (this.mode == 4)
            {
                if (this.inventoryPanel != null)
                {
                    this.inventoryPanel.onKeyPressed(key);
                }
            }
            else if (this.mode == 3) // battle
            {
                // After a battle the achievement overlay may be up; it takes the keys before the
                // battle does.
                if (this.showAchievement)
                {
                    achievementKey(key);
                }
                else
                {
                    this.battle.keyPressed(key);
                }
            }
            else if (this.mode == 2) // dialog
            {
                // Any key moves the dialogue on, whatever its value.
                ChatDialog.advanceBySelect();
            }
            else if (this.mode == 6)
            {
                if (this.shopPanel != null)
                {
                    this.shopPanel.onKeyPressed(key);
                }
            }
            else if (this.mode == 5)
            {
                // On N7370 and E680 the map screen's resources are freed before the battle.
                // endBattle reloads the map for these same models.
                if (key == KeyMapper.leftSoftCode) // start battle
                {
                    if (GameConfig.model.equals("N7370")||GameConfig.model.equals("E680"))
                    {
                        this.release();
                    }
                    // The battle loads its resources only here, after the card is accepted.
                    this.battle.load();
                    this.mode = 3;
                }
                else if (key == KeyMapper.rightSoftCode) // give up
                {
                    // Declining drops the battle and resumes the script with advance(0), the same
                    // way endBattle ends a non-reloading battle.
                    this.battle.gTile = null;
                    this.battle = null;
                    this.mode = 1;
                    GameCanvas.instance.scene.mapLayer.advance(0);
                }
            }
            else if (this.mode == 1) // map
            {
                // The left soft key opens the side menu. FIRE starts the event shown by the
                // confirm prompt.
                if (key == KeyMapper.leftSoftCode)
                {
                      this.mode = 7;
                    return;
                }
                else if (key == 8 && this.mapLayer.eventInReach)
                {
                    // The runner is set to run nearEvent's script from position 0 with its wait,
                    // condition and battle-result fields cleared. This is done only when no event
                    // is running and no battle exists, so a second FIRE press cannot restart a
                    // script midway.
                    ScriptRunner _runner = this.mapLayer;
                    if (!_runner.eventStarted && GameCanvas.instance.scene.battle == null)
                    {
                        _runner.eventStarted = true;
                        _runner.currentEvent = this.mapLayer.nearEvent;
                        _runner.scriptPosition = 0;
                        _runner.lastPosition = -1;
                        _runner.battleResult = -1;
                        _runner.conditionMet = true;
                        _runner.conditionResult = 0;
                        _runner.waitFrames = 0;
                        _runner.lastWaitFrames = 0;
                        _runner.scriptRunning = true;
                    }
                }
            }
            else if (this.mode == 7) // menu
            {
            	// The overlay opened from this menu takes the keys first, so its right soft key
            	// closes the overlay rather than the menu.
            	if (this.showAchievement)
		{
		    achievementKey(key);
		    return;
		}
                if (key == KeyMapper.rightSoftCode)
                {
                    this.mode = 1;
                }
                else if (key == KeyMapper.leftSoftCode || key == 8)
                {
                    // Row 0 creates the inventory panel, row 1 shows the achievement overlay, row
                    // 2 creates the shop panel, and row 3 opens the system menu at its item list.
                    // Rows 0 and 2 do not change mode here.
                    if (this.subMenuIndex == 0)
                    {
                        this.inventoryPanel = new InventoryPanel();
                    }
		    else if (this.subMenuIndex==1)
		    {
                    	this.showAchievement = true;
		    }
                    else if (this.subMenuIndex==2)
                    {
                    	this.shopPanel = new ShopPanel();
                    }
                    else if (this.subMenuIndex == 3)
                    {
                        this.menuState = 0;
                        this.mode = 8;
                    }
                }
                else if (key == 1)
                {
                    if (this.subMenuIndex > 0)
                    {
                        this.subMenuIndex--;
                    }
                }
                else if (key == 6)
                {
                    if (this.subMenuIndex < 3)
                    {
                        this.subMenuIndex++;
                    }
                }
            }
            else if (this.mode == 8) // system menu
            {
                if (this.menuState == 0) // menu
                {
                    if (key == KeyMapper.leftSoftCode || key == 8)
                    {
                        // Matching by text means the same branches serve both the four- and the
                        // five-entry list built by loadMap; the last branch opens a purchase
                        // dialog.
                        if (this.menuItems[this.menuCursor].equals("\u8fd4\u56de\u6e38\u620f"))
                        {
                            this.mode = 1;
                        }
                        else if (this.menuItems[this.menuCursor].equals("\u97f3\u91cf\u8bbe\u7f6e"))
                        {
                            this.menuState = 1;
                        }
                        else if (this.menuItems[this.menuCursor].equals("\u6e38\u620f\u5e2e\u52a9"))
                        {
                            String _t = Util.readText("/bin/help.bin");
                            this.helpMenu = Util.readTable(_t, "menu:", "menuEnd", "null", "\t");
                            this.menuState = 2;
                        }
                        else if (this.menuItems[this.menuCursor].equals("\u8fd4\u56de\u4e3b\u83dc\u5355"))
                        {
                            this.menuState = 3;
                        }
                        else if (this.menuItems[this.menuCursor].equals("\u91d1\u94b1\u8d2d\u4e70"))
                        {
                            DialogScreen.showPurchase(0);
                        }
                    }
                    else if (key == 6)
                    {
                        // The cursor stays between 0 and the last entry, with no wrap-around.
                        if (this.menuCursor < this.menuItems.length - 1)
                        {
                            this.menuCursor++;
                        }
                    }
                    else if (key == 1)
                    {
                        if (this.menuCursor > 0)
                        {
                            this.menuCursor--;
                        }
                    }
                    else if (key == KeyMapper.rightSoftCode)
                    {
                        this.mode = 7;
                    }
                }
                else if (this.menuState == 1) // volume
                {
                    if (key == KeyMapper.rightSoftCode)
                    {
                        this.menuState = 0;
                    }
                    else if (key == 2)
                    {
                        // Each press moves the volume by 10, with the bound checked before the
                        // step. The current track is restarted at the new volume so the change is
                        // heard at once.
                        if (GameData.musicVolume > 0)
                        {
                            GameData.musicVolume -= 10;
                        }
                        Main.self.playMusic(Main.track, -1, GameData.musicVolume);
                    }
                    else if (key == 5)
                    {
                        if (GameData.musicVolume < 100)
                        {
                            GameData.musicVolume += 10;
                        }
                        Main.self.playMusic(Main.track, -1, GameData.musicVolume);
                    }
                }
                else if (this.menuState == 3) // back to main menu
                {
                    if (key == KeyMapper.leftSoftCode)
                    {
                        // Progress is saved and the music stopped before the cover screen is
                        // shown.
                        GameData.saveAll();
                        Main.self.stopMusic();
                        Main.self.showCover();
                    }
                    else if (key == KeyMapper.rightSoftCode)
                    {
                        this.menuState = 0;
                    }
                }
                else if (this.menuState == 2) // help
                {
                    if (this.helpState == 0)
                    {
                        if (key == KeyMapper.leftSoftCode || key == 8)
                        {
                            // Opening a topic starts at the top, and the text is wrapped to screen
                            // width minus 20.
                            this.helpScroll = 0;
                            this.helpLines = null;
                            this.helpLines = Util.wrap(this.helpMenu[this.helpMenuCursor][1], GameConfig.screenSize[0] - 20);
                            if (this.helpLines.length > this.linesPerPage)
                            {
                                // rewrap narrower to leave room for the scroll bar
                                this.helpLines = null;
                                this.helpLines = Util.wrap(this.helpMenu[this.helpMenuCursor][1], GameConfig.screenSize[0] - 35);
                            }
                            this.helpState = 1;
                        }
                        else if (key == KeyMapper.rightSoftCode)
                        {
                            this.menuState = 0;
                        }
                        else if (key == 6)
                        {
                            if (this.helpMenuCursor < this.helpMenu.length - 1)
                            {
                                this.helpMenuCursor++;
                            }
                        }
                        else if (key == 1)
                        {
                            if (this.helpMenuCursor > 0)
                            {
                                this.helpMenuCursor--;
                            }
                        }
                    }
                    else if (this.helpState == 1)
                    {
                        if (key == KeyMapper.rightSoftCode)
                        {
                            this.helpState = 0;
                        }
                        else if (key == 6)
                        {
                            // helpScroll can grow only while a full page still lies below it; with
                            // 30 lines and 18 per page it stops at 12.
                            if (this.helpScroll + this.linesPerPage < this.helpLines.length)
                            {
                                this.helpScroll++;
                            }
                        }
                        else if (key == 1)
                        {
                            if (this.helpScroll > 0)
                            {
                                this.helpScroll--;
                            }
                        }
                    }
                }
            }
            else if (this.mode == 9) // story
            {
                // While the fade runs, keys are ignored. After it, a key moves to the next
                // chapter, restarts the fade at 100 and wraps the new text. On the third chapter
                // the timer is not checked, so any key ends the story at once.
                if (this.storyIndex < 2)
                {
                    if (this.storyTimer <= 0)
                    {
                        this.storyIndex++;
                        this.storyTimer = 100;
                        this.storyLines = null;
                        this.storyLines = Util.wrap(this.storyTexts[this.storyIndex], "\r\n", GameConfig.screenSize[0] - 20);
                        return;
                    }
                    return;
                }
                // The story is shown once; a later loadMap (换场景) goes straight to the map.
                this.hasStory = false;
                this.mode = 1;
            }
        }
    }    
    
    /**
     * Right soft closes the overlay and, when it was shown after a battle, ends that battle. Left
     * and right move by one within 0 to 14. Down moves one row (4) or, if that would pass 14, one
     * step; from 12, for example, 16 is too far, so it goes to 13. Up moves back a row or else one
     * step.
     */
    private void achievementKey(int key)
    {
        if (key == KeyMapper.rightSoftCode)
        {
            this.showAchievement = false;
		if (this.battle!=null)
		{
			endBattle();
		}
        }
        else if (key == 2)
        {
            if (this.achievementIndex > 0)
            {
                this.achievementIndex--;
            }
        }
        else if (key == 5)
        {
            if (this.achievementIndex < 14)
            {
                this.achievementIndex++;
            }
        }
        else if (key == 1 || key == 6)
        {
            // the grid has four columns
            if (key == 6)
            {
                if (this.achievementIndex + 4 < 15)
                {
                    this.achievementIndex += 4;
                }
                else if (this.achievementIndex < 14)
                {
                    this.achievementIndex++;
                }
            }
            else if (this.achievementIndex - 4 >= 0)
            {
                this.achievementIndex -= 4;
            }
            else if (this.achievementIndex > 0)
            {
                this.achievementIndex--;
            }
        }
        // Every key restarts a long description from the right edge, since the selected
        // achievement may have changed.
        this.scrollX = GameConfig.screenSize[0] - 5;
    }
    
    // Frees the map screen's images and panels before a battle.
    private void release()
    {
        this.arrowAnim = null;
        this.confirmAnim = null;
        this.spotAnims = null;
        this.mapImage = null;
        this.cardImage = null;
        this.uiFrame = null;
        this.dshfImage = null;
        this.sdxImage = null;
        this.achievementBg = null;
        this.achievementIcon = null;
        this.starImage = null;
        this.okButton = null;
        this.ui31Image = null;
        this.ui32Image = null;
        this.ui33Image = null;
        this.ui45Image = null;
        this.ui14Image = null;
        this.fingerImage = null;
        this.sysImage = null;
        this.hintImage = null;
        this.hintChooseImage = null;
        this.pendingImage = null;
        this.beijingImage = null;
        this.loadingFrame = null;
        this.loadingBar = null;
        this.chapter1Image = null;
        this.chapter2Image = null;
        this.chapter3Image = null;
        this.shopPanel = null;
        this.inventoryPanel = null;
        this.chatDialog = null;
        // Asks the VM to collect now, after all of these references have been dropped.
        System.gc();
    }
    
    public final void showMessage(String[] eventLines, int startIndex)
    {
        if (this.chatDialog == null)
        {
            this.chatDialog = new ChatDialog();
        }
        Vector _buffer = new Vector();
        String[] _lines = null;
        for (int i = startIndex; i < eventLines.length; i++) {
			
		  if (eventLines[i].indexOf("&")!=-1)
		  {
            eventLines[i] = Draw.replaceAll(eventLines[i], "&", String.valueOf(GameData.currentRole.roleId));
		  }
			
            _buffer.addElement(eventLines[i]);
        }
        if (_buffer.size() > 0) {
            _lines = new String[_buffer.size()];
            _buffer.copyInto(_lines);
        }
        this.chatDialog.lines = _lines;
        this.chatDialog.lineIndex = 0;
        this.chatDialog.startChat();
        this.chatDialog.visible = true;
        this.mode = 2;
    }
    
    /**
     * Releases and drops the dialogue only; mode is left as it is for the caller to set.
     */
    public final void hideMessage()
    {
        if (this.chatDialog != null)
        {
            this.chatDialog.release();
            this.chatDialog = null;
        }
    }
    
    /**
     * script[startIndex] is the enemy id, and each later entry is parsed as a short. A value of 8
     * turns on wildEnabled, and any other value is added to kindPool. For example,
     * {"12","1","3","8"} from index 0 gives enemy 12, kinds {1,3} and wild play on.
     */
    public final void startBattle(String[] script, int startIndex)
    {
        this.battle = new BattleScene();
        this.battle.enemyId = Util.parseShort(script[startIndex]);
        this.battle.setEnemy(this.battle.enemyId);
        short[] _temp = null;
        for (int i = startIndex + 1; i < script.length; i++) {
            _temp = Util.appendShort(_temp, Util.parseShort(script[i]));
        }
        if (_temp != null) {
            for (int i = 0; i < _temp.length; i++) {
                if (_temp[i] == 8) {
                    this.battle.wildEnabled = true;
                } else {
                    this.battle.kindPool = Util.appendShort(this.battle.kindPool, _temp[i]);
                }
            }
        }
        // With no tile kinds the enemy card is not shown and the mode stays as it is; the battle
        // is dropped and the script goes on.
        if (this.battle.kindPool == null) {
            this.battle = null;
            this.mapLayer.advance(0);
            return;
        }
        this.mode = 5;
    }
    
    /**
     * Hides the hero's poison and weakness markers and drops the battle. On every model but N7610
     * the image cache is cleared. The models that released the map reload it; the others go
     * straight back to map mode with a fresh world track and let the script continue through
     * advance(0).
     */
    public final void endBattle()
    {
        if (GameData.currentRole.poisonAnim != null)
        {
            GameData.currentRole.poisonAnim.visible = false;
        }
        if (GameData.currentRole.weakAnim != null)
        {
            GameData.currentRole.weakAnim.visible = false;
        }
        this.battle.gTile = null;
        this.battle = null;
        if (!GameConfig.model.equals("N7610"))
        {
            ImageLoader.clear();
        }
        if (GameConfig.model.equals("N7370")||GameConfig.model.equals("E680"))
        {
            // the map screen was released for the battle, so reload it
            this.skipLoad = true;
            // loadMap sets screenState back to 1, so these models see the loading screen again.
            // skipLoad keeps the ScriptRunner so the script resumes where the battle interrupted
            // it.
            this.loadMap(GameData.currentMapId);
        }
        else
        {
            this.screenState = 2;
            this.mode = 1;
            Main.self.playMusic(new StringBuffer().append("/music/world").append(Draw.randomBetween(1, 4)).append(".mid").toString(), -1, GameData.musicVolume);
            GameCanvas.instance.scene.mapLayer.advance(0);
        }
    }
    
    public final void pointerPressed(int x, int y)
    {
	
        // Taps are turned into key presses: a 50×40 box at the bottom-left corner acts as the left
        // soft key, and one at the bottom-right as the right soft key.
        if (this.screenState == 2)
        {
            if (this.mode == 6)
            {
                if (this.shopPanel != null)
                {
                    if (Util.inRect(0, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                    {
                        this.shopPanel.onKeyPressed(KeyMapper.leftSoftCode);
                    }
                    else if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                    {
                        this.shopPanel.onKeyPressed(KeyMapper.rightSoftCode);
                    }
                }
            }
            else if (this.mode == 5)
            {
                // The card's buttons are 40×40 boxes at its bottom corners, using the same
                // geometry as paint. With a 240×320 screen and a 200×160 card, the card starts at
                // (20, 65), and both boxes start at y 65 + 160 - 40 = 185.
                if (Util.inRect((GameConfig.screenSize[0] - this.cardImage.getWidth()) / 2, (GameConfig.screenSize[1] - this.cardImage.getHeight()) / 2 - 15+this.cardImage.getHeight()-40, 40, 40, x, y, 0, 0))
                {
                    this.battle.load();
                    this.mode = 3;
                }
                else if (Util.inRect((GameConfig.screenSize[0] - this.cardImage.getWidth()) / 2+this.cardImage.getWidth()-40, (GameConfig.screenSize[1] - this.cardImage.getHeight()) / 2 - 15+this.cardImage.getHeight()-40, 40, 40, x, y, 0, 0))
                {
                    this.battle.gTile = null;
                    this.battle = null;
                    this.mode = 1;
                    GameCanvas.instance.scene.mapLayer.advance(0);
                }
                
            }
            else if (this.mode == 2)
            {
                ChatDialog.advanceByFire();
            }
            else if (this.mode == 3)
            {
                if (this.battle != null)
                {
                    this.battle.pointerPressed(x, y);
                }
                // While the overlay is up after a battle, any tap clears the battle's
                // new-achievement list, and a tap on the bottom-right box ends the battle.
                if (this.showAchievement)
                {
                    if (this.battle != null && this.battle.newAchievements != null)
                    {
                        this.battle.newAchievements = null;
                    }
                    if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                    {
                        endBattle();
                        this.showAchievement = false;
                    }
                }
            }
            else if (this.mode == 4)
            {
                if (this.inventoryPanel != null)
                {
                    if (Util.inRect(0, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                    {
                        this.inventoryPanel.onKeyPressed(KeyMapper.leftSoftCode);
                    }
                    else if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                    {
                        this.inventoryPanel.onKeyPressed(KeyMapper.rightSoftCode);
                    }
                }
            }
            else if (this.mode == 1)
            {
                  // In map mode, with the overlay hidden, the bottom-left box opens the side menu
                  // and any other tap steers the hero.
                  if (this.showAchievement)
                  {
                    if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                    {
                        this.showAchievement = false;
                    }
                  }
                  else if (Util.inRect(0, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                  {
                    this.mode = 7;
                  }
                  else
                  {
                    touchWalk(x, y);
                  }
            }
            else if (this.mode == 7)
            {
              if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
              {
                keyPressed(KeyMapper.rightSoftCode);
              }
            }
            else if (this.mode == 8)
            {
                if (Util.inRect(0, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                {
                    // On the six listed models the soft keys are swapped, matching the mirrored
                    // layout used in paint, so each corner box sends the opposite soft key.
                    if (!GameConfig.model.equals("L6")&&!GameConfig.model.equals("L7")&&!GameConfig.model.equals("K1")&&!GameConfig.model.equals("E398")&&!GameConfig.model.equals("V8")&&!GameConfig.model.equals("E2"))
                    {
                        keyPressed(KeyMapper.leftSoftCode);
                    }
                    else
                    {
                        keyPressed(KeyMapper.rightSoftCode);
                    }
                }
                else if (Util.inRect(GameConfig.screenSize[0] - 50, GameConfig.screenSize[1] - 40, 50, 40, x, y, 0, 0))
                {
                    if (GameConfig.model.equals("L6")||GameConfig.model.equals("L7")||GameConfig.model.equals("K1")||GameConfig.model.equals("E398")||GameConfig.model.equals("V8")||GameConfig.model.equals("E2"))
                    {
                        keyPressed(KeyMapper.leftSoftCode);
                    }
                    else
                    {
                        keyPressed(KeyMapper.rightSoftCode);
                    }
                
                }
            }
        }
    }
    
    /**
     * A goodOrBad of 0 turns on the story chapters. Progress is reset, and the map whose id is in
     * currentMapId after the reset is loaded.
     */
    public final void startNewGame()
    {   
        if (ConfigLoader.goodOrBad == 0)
        {
          this.hasStory = true;
        }
        GameData.resetProgress();
        
        this.loadMap(GameData.currentMapId);
    }
    
    /**
     * Loads every resource the map screen needs, raising loadTarget at each stage, and ends in
     * screenState 1 so paint shows the loading screen until the bar completes. Music is stopped
     * here; paint starts a world track when loading finishes.
     */
    public final void loadMap(int mapId)
    {
        // A random loading tip is picked. randomBetween is called with an upper bound of length - 1,
        // which presumes the bound is inclusive.
        GameData.loadingIndex = (short) Draw.randomBetween(0, GameData.helpTexts.length - 1);
        this.loadingText = Util.wrap(GameData.helpTexts[GameData.loadingIndex], GameConfig.screenSize[0] - 40);
        
        GameData.currentMapId = (short) mapId;
        
        this.loadTarget = 10;

      // allowMusic decides whether the volume entry is part of the system menu, giving five
      // entries with it and four without.
      if (GameConfig.allowMusic)
      {
          this.menuItems = new String[]{
            "\u8fd4\u56de\u6e38\u620f", 
            "\u91d1\u94b1\u8d2d\u4e70", 
            "\u97f3\u91cf\u8bbe\u7f6e", 
            "\u6e38\u620f\u5e2e\u52a9", 
            "\u8fd4\u56de\u4e3b\u83dc\u5355"
          };
      }
      else
      {
          this.menuItems = new String[]{
            "\u8fd4\u56de\u6e38\u620f", 
            "\u91d1\u94b1\u8d2d\u4e70", 
            "\u6e38\u620f\u5e2e\u52a9", 
            "\u8fd4\u56de\u4e3b\u83dc\u5355"
          };
      }
        
        
        // Map images are named by id, so map 3 reads "/map/3.gf". Its size later sets the walking
        // limits.
        this.mapImage = Draw.loadImage(new StringBuffer().append("/map/").append(GameData.currentMapId).append(".gf").toString());

        this.linesPerPage = 243 / (Util.fontHeight + 1);
        
        this.loadTarget = 20;
        this.cardImage = ImageLoader.load("/pic/card.gf");
        this.uiFrame = ImageLoader.load("/pic/ui04.gf");
        this.dshfImage = ImageLoader.load("/pic/dshf.gf");
        this.sdxImage = ImageLoader.load("/pic/sdx.gf");
        this.starImage = ImageLoader.load("/pic/star.gf");
        this.okButton = ImageLoader.load("/pic/okno.gf");
        this.fingerImage = ImageLoader.load("/pic/finger.gf");



        this.loadTarget = 40;
        this.beijingImage = Draw.loadImage("/loading/beijing.gf");
        this.loadingFrame = Draw.loadImage("/loading/loading01.gf");
        this.loadingBar = ImageLoader.load("/loading/loading02.gf");

        this.loadTarget = 60;
        // Story assets are loaded only when a story will play. Chapter n's text is the part of
        // help.bin between "storyn:" and "storynEnd".
        if (hasStory)
          {
        this.chapter1Image = ImageLoader.load("/chap/1.jpg");
        this.chapter2Image = ImageLoader.load("/chap/2.jpg");
        this.chapter3Image = ImageLoader.load("/chap/3.jpg");
            String _story = Util.readText("/bin/help.bin");
            String _storyData = null;
            for (int i = 0; i < 3; i++)
            {
                _storyData = Util.extract(_story, new StringBuffer().append("story").append(i + 1).append(":").toString(), new StringBuffer().append("story").append(i + 1).append("End").toString());
                this.storyTexts = Util.appendString(this.storyTexts, _storyData);
            }
            this.storyLines = Util.wrap(this.storyTexts[this.storyIndex], "\r\n", GameConfig.screenSize[0] - 20);
        }
        this.loadTarget = 80;
        // The two animations are loaded only when missing, so a reload after release builds them
        // again while a plain map change reuses them.
        if (this.arrowAnim == null)
        {
            this.arrowAnim = new AnimPlayer();
            this.arrowAnim.load("/av/ar.av");
        }
        if (this.confirmAnim == null)
        {
            this.confirmAnim = new AnimPlayer();
            this.confirmAnim.load("/map/queding.av");
        }
        
        mapWidth = (short) this.mapImage.getWidth();
        mapHeight = (short) this.mapImage.getHeight();
        
        // Each new map starts with the camera at its top-left corner; paint recomputes it on the
        // first frame.
        this.cameraX = 0;
        this.cameraY = 0;
        // A map as wide or high as the screen has no centering offset; paint sets it for a smaller one.
        mapOffsetX = 0;
        mapOffsetY = 0;

            // skipLoad is set only by endBattle on the models that release the map before battle.
            // The existing ScriptRunner and its event position are then kept instead of being
            // reloaded from the map's event file.
            if (!this.skipLoad)
            {
                this.mapLayer = new ScriptRunner();
                String _temp = new StringBuffer().append("/bin/s").append(GameData.currentMapId).append("e.txt").toString();
                this.mapLayer.loadEvents(_temp, GameData.storyPhase);
            }
            else
            {
                this.skipLoad = false;
            }
        
            // Markers are rebuilt after the events are loaded or kept, so they reflect the current
            // triggered ids.
            this.loadMapSpots();
            if (!GameConfig.model.equals("N7610"))
            {
                ImageLoader.clear();
            }
            // advance(0) is called on the runner once loading is done, in both the fresh and the
            // kept case.
            this.mapLayer.advance(0);
        this.loadTarget = 110;
        
            Main.self.stopMusic();
            
            // Set last, so paint switches to the loading screen only once every field above is in
            // place.
            this.screenState = 1;
    }
}
