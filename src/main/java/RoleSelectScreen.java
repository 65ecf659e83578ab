/*
 * Runs a role and equipment screen that slides in over the battle screen. paint drives three
 * phases (slide in, browse, slide out), and in browse onPress picks up an item and onRelease drops
 * it, so each release acts on the preceding press. An item is held either in
 * GameData.playerData.equipped and equippedIds, indexed by its slot number minus 1, or in
 * GameData.itemList, with GameData.itemCounts kept at matching indexes. Each Equip stores its
 * drawn center in attack/defense, its resting center in speed/rarity, and its inventory page in
 * kind. When the slide-out ends, the current save slot is saved and then loaded back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoleSelectScreen
{
   
    /**
     * paint moves phase 1 to 2 once progress reaches 100. The Go button in onPress sets 3, and
     * phase 3 hands control back to the battle screen when progress returns to 0.
     */
    private byte phase;          //动画阶段：1=展开过渡 2=角色选择主页面 3=收回过渡
    /**
     * onRelease sets 1 when an inventory item is dropped on the sell area. Both buttons of the
     * sale prompt in onPress set it back to 0.
     */
    public byte subMode;          //页面状态子模式 0=角色/背包浏览 1=出售确认提示

    //渐变动画参数
    private byte targetProgress;      //渐变动画目标进度
    /**
     * Changes by 20 per paint, so each slide lasts five frames: 0 to 20, 40, 60, 80, 100 going in,
     * and the reverse going out. The byte never exceeds 100 because a step is only added while
     * progress is below the target.
     */
    private byte progress;       //渐变动画当前进度0~100
    private int  offsetX = 0;      //背景图X偏移

    
    /**
     * Each page is a 4 by 3 grid of 56-pixel cells, which gives the 12 items per page used in
     * initLayout. An item's center is gridX + col*56 + 24 and gridY + row*56 + 24. For example,
     * index 5 is at column 1, row 1, so its center is (479, 175).
     */
    private int  gridX = 399;      //背包网格起始X坐标
    private int  gridY = 95;      //背包网格起始Y坐标
    private short cellSize = 56;    //格子尺寸(像素)
    private byte gridRows = 3;    //背包网格行数
    private byte gridCols = 4;    //背包网格列数

    //拖拽状态
    Equip selected;     //拖拽选中的装备
    /**
     * Index into itemList and itemCounts of the inventory item being dragged. It is set only when
     * picking from the grid, and the equip and sell paths remove both lists' entries at this
     * index.
     */
    private short selectedIndex;  //选中装备在列表中的索引
    private short[] boxBounds = {125, 55, 197, 101};  //角色可装备槽位热区：[x,y,宽,高]
    /**
     * True when the dragged item came from the inventory grid and false when it came from an
     * equipment slot. onRelease picks its drop logic by this flag.
     */
    private boolean fromRoster;      //是否从背包列表选中的装备
    /**
     * Inventory page shown, kept in 1..2 by the page buttons. It is compared with each item's kind
     * when drawing, picking and searching for a free cell.
     */
    private byte page;         //当前背包页

    /**
     * Lines from GameData.describe for the selected item. paint shows them in the info panel, and
     * the last line turns red when the item's level is above the player's.
     */
    private String[] infoLines;    //当前选中装备的描述文字
    
    private Image roleBgImg;
    private Image whiteWordImg;
    private Image yellowWordImg;
    private Image roleNameImg;
    private Image tip01Img;         //提示
    private Image tip02Img;         //提示

    /**
     * Puts the battle screen into its phase 4 while this screen is open. The end of the phase-3
     * slide sets it back to 1.
     */
    public RoleSelectScreen()
    {
        GameCanvas.instance.battleScreen.phase = 4;        
        this.phase = 1;
        this.targetProgress = 100;

        initLayout();
    }
    
    /**
     * Computes the drawn and resting centers of every equipped and inventory item. This must run
     * before paint or any touch handling, because both read those coordinates.
     */
    private void initLayout()
    {
        this.page = 1;
        this.yellowWordImg = ImageLoader.load("/pic/yellowWord.gf");
        this.whiteWordImg = ImageLoader.load("/pic/whiteWord.gf");
        this.roleBgImg = ImageLoader.load("/pic/roleui.jpg");
        this.roleNameImg = ImageLoader.load("/pic/roleName.gf");

        //设置角色装备坐标
        for(int i = 0; i < GameData.playerData.equipped.length ; i++){
            if(GameData.playerData.equipped[i] != null){
                int attack = 0;
                //横向宽度
                attack = (this.boxBounds[0] + (((GameData.playerData.equipped[i].stats[0] - 1) % 2) << 7) + 27 + ((GameData.playerData.equipped[i].stats[0] - 1) / 2 * 24));
                GameData.playerData.equipped[i].attack = (short)attack;
                GameData.playerData.equipped[i].defense = (short)(this.boxBounds[1] + 21 + ((GameData.playerData.equipped[i].stats[0] - 1)/2 * 59));
                // Copies the center into speed/rarity as the resting position. A failed drop
                // restores attack/defense from these.
                GameData.playerData.equipped[i].speed = GameData.playerData.equipped[i].attack;
                GameData.playerData.equipped[i].rarity = GameData.playerData.equipped[i].defense;
            }            
        }

        //设置未装备到角色的装备坐标和所属页面
        for(int i = 0; GameData.itemList != null && i < GameData.itemList.length ; i++){
            // Items 0..11 go on page 1. Later items reuse the same cell formula on page 2 with the
            // index reduced by 12, so item 12 shares cell 0's position on the other page.
            if(i < 12){//第1页显示
                GameData.itemList[i].kind = 1;
                GameData.itemList[i].attack = (short)(this.gridX + (i % this.gridCols) * cellSize + 24);
                GameData.itemList[i].defense = (short)(this.gridY + (i / this.gridCols) * cellSize + 24);
                GameData.itemList[i].speed = GameData.itemList[i].attack;
                GameData.itemList[i].rarity = GameData.itemList[i].defense;
            }else{//第2页显示
                GameData.itemList[i].kind = 2;
                GameData.itemList[i].attack = (short)(this.gridX + ((i - 12) % this.gridCols) * cellSize + 24);
                GameData.itemList[i].defense = (short)(this.gridY + ((i - 12) / this.gridCols) * cellSize + 24);
                GameData.itemList[i].speed = GameData.itemList[i].attack;
                GameData.itemList[i].rarity = GameData.itemList[i].defense;
            }
        }
    }

    //绘制方法
    public final void paint(Graphics g)
    {
        // The battle background is anchored left at offsetX and the role background is anchored
        // right at offsetX. As offsetX grows, the role panel slides in from the left edge and
        // pushes the battle background off to the right.
        if (this.phase == 1){
            //展开过渡动画
            g.drawImage(GameCanvas.instance.battleScreen.bgImage,this.offsetX,0,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.roleBgImg,this.offsetX,0,Graphics.TOP|Graphics.RIGHT);
            if (this.progress < this.targetProgress){
                this.progress += 20;
            }
            else{
                this.progress = this.targetProgress;
            }

            //更新偏移量
            this.offsetX = GameConfig.screenSize[0] * this.progress / 100;
            if (this.progress >= 100){
                this.phase = 2;
                this.subMode = 0;
               
                return;
            }
        }
        else if (this.phase == 2)
        {
            //主页面
            if(this.roleBgImg != null){
                g.drawImage(this.roleBgImg,0,0,Graphics.TOP|Graphics.LEFT);
            }
            //绘制角色动画
            Gfx.drawPortrait(g, GameData.playerData.role, -25, 260, true, 0);
            //绘制角色名字
            UiUtil.drawFrame(g,roleNameImg,roleNameImg.getWidth(),roleNameImg.getHeight()/5,(int)GameData.playerData.roleIndex - 1,69,212,Graphics.TOP | Graphics.HCENTER,0);
            // Glyph frame 10 of the white 12 by 15 strip sits between the current page,
            // right-aligned at 497, and the page total 2, left-aligned at 521.
            UiUtil.drawFrame(g,whiteWordImg,12,15,10,509,287,Graphics.HCENTER | Graphics.VCENTER,0);
            //绘制背包页数
            UiUtil.drawGlyph(g,(int)this.page,497,280,this.whiteWordImg,12,15,Graphics.TOP | Graphics.RIGHT);
            UiUtil.drawGlyph(g,2,521,280,this.whiteWordImg,12,15,Graphics.TOP | Graphics.LEFT);
            //绘制角色属性
            for(int k = 0 ; k < 2; k++){
                for(int i = 0; i < 2; i++){
                    // Draws stats[11] and stats[12] on the row at y 186 (x 264 and 322), then
                    // stats[13] and stats[14] at y 209, shifted right by 15 (x 279 and 337).
                    UiUtil.drawGlyph(g,GameData.playerData.stats[11 + i + k * 2],264 + i * 58 + k * 15,186 + + k * 23,whiteWordImg,12,15,Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            for(int k = 0 ; k < 3; k++){
                // stats[15], [16] and [17] go at x 247, 306 and 365 on the row at y 238.
                UiUtil.drawGlyph(g,GameData.playerData.stats[15 + k],247 + k * 59,238,whiteWordImg,12,15,Graphics.HCENTER | Graphics.VCENTER);
            }

            //绘制属性数值
            UiUtil.drawGlyph(g,GameData.playerData.stats[10],116,288,yellowWordImg,15,18,Graphics.HCENTER | Graphics.VCENTER);
            UiUtil.drawGlyph(g,GameData.playerData.stats[0],307,288,yellowWordImg,15,18,Graphics.HCENTER | Graphics.VCENTER);
            // Source x 150 is glyph 10 of the 15-pixel yellow strip. It sits at x 126 between
            // stats[1], right-aligned at 118, and the value left-aligned at 134.
            g.drawRegion(this.yellowWordImg,150,0,15,18,0,126,334,Graphics.HCENTER | Graphics.VCENTER);
            
            UiUtil.drawGlyph(g,GameData.playerData.stats[1],118,325,yellowWordImg,15,18,Graphics.TOP | Graphics.RIGHT);
            // Shows stats[0] * (stats[0]*3 + 67). For stats[0] = 5 that is 5 * 82 = 410.
            UiUtil.drawGlyph(g,GameData.playerData.stats[0] * (GameData.playerData.stats[0] * 3 + 67),134,325, yellowWordImg,15,18,Graphics.TOP | Graphics.LEFT);
            //钱UI
            UiUtil.drawGlyph(g,GameData.gold,307,334,yellowWordImg,15,18,Graphics.HCENTER | Graphics.VCENTER);

            //绘制装备
            for(int i = 0; (GameData.itemList != null) && i < GameData.itemList.length; i++){//背包
                // Only items whose kind equals the current page are drawn. Items on the other page
                // keep their coordinates but stay hidden.
                if(GameData.itemList[i].kind == this.page){
                    g.drawImage(GameData.itemList[i].image,GameData.itemList[i].attack,GameData.itemList[i].defense,Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            for(int i = 0; (GameData.playerData.equipped != null) && i < GameData.playerData.equipped.length; i++){//角色装备的
                if(GameData.playerData.equipped[i] != null){
                    g.drawImage(GameData.playerData.equipped[i].image,GameData.playerData.equipped[i].attack,GameData.playerData.equipped[i].defense,Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            
            //信息框
            if(this.subMode == 0){
                if(this.selected != null){
                    // The panel sits up and to the left of the selected item. Its right edge is at
                    // attack − 20 (x = attack − 40 − 5*fontPad, width 5*fontPad + 20), and its
                    // height fits six text lines of fontHeight + 1 each, plus 10.
                    int pictureX = this.selected.attack - 40 - 5 * UiUtil.fontPad;
                    int pictureY = this.selected.defense - 30;
                    int pictureW = 5 * UiUtil.fontPad + 20;
                    int pictureH = 10 + (UiUtil.fontHeight + 1) * 6;
                    Gfx.drawPanel(g,pictureX,pictureY,pictureW,pictureH,0x141B25,0xF0EAB0,80, true);

                    for(int i = 0; this.infoLines != null && i < this.infoLines.length; i++){
                        // This uses the same level test that stops equipping in onRelease, where
                        // stats[9] must not exceed the player's stats[0].
                        if((i == this.infoLines.length - 1) && (this.selected.stats[9] > GameData.playerData.stats[0])){//装备等级大于角色等级字体变红
                            g.setColor(0xff0000);
                            g.drawString(this.infoLines[i], pictureX + 10, pictureY + 5 + i * (UiUtil.fontHeight + 1),Graphics.TOP | Graphics.LEFT);
                        }
                        else{
                            g.setColor(0xffffff);
                            g.drawString(this.infoLines[i], pictureX + 10, pictureY + 5 + i * (UiUtil.fontHeight + 1),Graphics.TOP | Graphics.LEFT);
                        }                        
                    }
                }
            }
            else if(this.subMode == 1){//出售提示
                // The two prompt images are loaded on first display and reused afterward. onPress
                // reads tip01Img in subMode 1, so paint must have drawn the prompt once before a
                // press there.
                if(this.tip01Img == null){
                    this.tip01Img = ImageLoader.load("/pic/tk01.gf");
                }
                if(this.tip02Img == null){
                    this.tip02Img = ImageLoader.load("/pic/tk02.gf");
                }

                g.drawImage(this.tip01Img,GameConfig.screenSize[0] / 2,GameConfig.screenSize[1] / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
                UiUtil.drawFrame(g,this.tip02Img,tip02Img.getWidth(),tip02Img.getHeight()/7,1, GameConfig.screenSize[0] / 2 + 15,GameConfig.screenSize[1] / 2 - 10 - tip01Img.getHeight()/2 + 45,Graphics.VCENTER | Graphics.HCENTER,0);
            }
        }
        else if (this.phase == 3)
        {
            //收回过渡动画
            g.drawImage(GameCanvas.instance.battleScreen.bgImage,this.offsetX,0,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.roleBgImg,this.offsetX,0,Graphics.TOP|Graphics.RIGHT);
            // Mirror of phase 1: 100 steps down to 80, 60, 40, 20, then 0. When progress is 20 or
            // less it is clamped to 0 rather than going negative.
            if (this.progress > 20){
                this.progress -= 20;
            }
            else{
                this.progress = 0;
            }

            this.offsetX = GameConfig.screenSize[0] * this.progress / 100;
            if (this.progress == 0){
                // Clears the battle screen's pending role and returns it to phase 1, then writes
                // the current slot and reads the same slot back.
                GameCanvas.instance.battleScreen.pendingRole = null;
                GameCanvas.instance.battleScreen.phase = 1;

                SaveData.save(GameData.slot,false);
                SaveData.load(GameData.slot);
            }
        }
    }

    /**
     * Checks hit areas in a fixed order: Go button, left page arrow, right page arrow, inventory
     * grid, and finally the equipment slots for anything else. A touch is handled by the first
     * area that contains it.
     */
    public final void onPress(int x, int y)
    {
        if (this.subMode == 0)
        {
            //点击出战
            if (UiUtil.inRect(543,323,88,30,x,y,0,0)){
                // Starts the slide-out whether or not an item is selected.
                this.phase = 3;
                return;
            }
            else if(UiUtil.inRect(410,271,45,29,x,y,0,0)){//点击到了页数的左切换按钮
                if(this.page > 1){
                    this.page --;
                }
            }
            else if(UiUtil.inRect(558,271,45,29,x,y,0,0)){//点击到了页数的右切换按钮
                if(this.page < 2){
                    this.page ++;
                }
            }
            else if(UiUtil.inRect(this.gridX,this.gridY,cellSize * gridCols - 8,cellSize * gridRows - 8,x,y,0,0) && GameData.itemList != null){//点击到了背包下的装备
                // Takes the first current-page item whose 48 by 48 square contains the touch. Each
                // square starts at the cell's top-left corner (center − 24), leaving an 8-pixel
                // gap to the next cell.
                for(int i = 0; i < GameData.itemList.length; i++){
                    if(UiUtil.inRect(GameData.itemList[i].attack - 24,GameData.itemList[i].defense - 24,48,48,x,y,0,0) && this.page == GameData.itemList[i].kind){
                        this.fromRoster = true;
                        this.selected = GameData.itemList[i];
                        //选中装备的描述
                        this.infoLines = GameData.describe(this.selected.id,true);
                        this.selectedIndex = (short)i;
                        break;
                    }
                }
            }            
            else{                
                //点击的是角色身上的装备
                if(GameData.playerData.equipped != null){
                    // pointIndex stays 0 when the touch misses all four slot areas, so the loop
                    // below then matches only an item whose stats[0] is 0.
                    int pointIndex = 0;//装备点区域
                    for(int i = 0; i < 2; i++){
                        for(int j = 0; j < 2; j++){
                            if(UiUtil.inRect(this.boxBounds[0] + (j << 7) + (i * 24),this.boxBounds[1] + (i*59),54,42,x,y,0,0)){
                                // The area for row i and column j is numbered j + 2i + 1. For
                                // example, i=1, j=1 covers (277, 114) with size 54 by 42 and gives
                                // slot 4, centered on slot 4's drawn position.
                                pointIndex = j + (i << 1) + 1;
                            }
                        }
                    }

                    for(int i = 0; i < GameData.playerData.equipped.length; i++){
                        if((GameData.playerData.equipped[i] != null) && (GameData.playerData.equipped[i].stats[0] == pointIndex)){
                            this.fromRoster = false;
                            this.selected = GameData.playerData.equipped[i];
                            //选中装备的描述
                            this.infoLines = GameData.describe(this.selected.id,true);
                            break;
                        }
                    }
                }
            }
        }
        else if(this.subMode == 1){//出售的提示
            if(UiUtil.inRect(GameConfig.screenSize[0] / 2 - tip01Img.getWidth() / 2,GameConfig.screenSize[1] / 2 + tip01Img.getHeight() / 2 - 10 - 40,65,40,x,y,0,0)){//点击了出售按钮
                // Adds a quarter of stats[10] using integer division; for example, 150 adds 37.
                // The entry at selectedIndex is then removed from both itemCounts and itemList so
                // the two stay aligned.
                GameData.gold += this.selected.stats[10] / 4;
                GameData.itemCounts = UiUtil.removeAt(GameData.itemCounts, this.selectedIndex);
                GameData.itemList   = GameData.removeEquipAt(GameData.itemList,    this.selectedIndex);
                this.selected = null;
                this.subMode = 0;
            }
            else if(UiUtil.inRect(GameConfig.screenSize[0] / 2 + tip01Img.getWidth() / 2 - 65,GameConfig.screenSize[1] / 2 + tip01Img.getHeight() / 2 - 10 - 40,65,40,x,y,0,0)){//点击取消
                // Cancel sends the item back to its resting center and ends the prompt without
                // changing any list.
                this.selected.attack = this.selected.speed;
                this.selected.defense = this.selected.rarity;
                this.selected = null;
                this.subMode = 0;
            }
        }
    }

    public final void onRelease(int x, int y)
    {
        if(this.subMode == 0){
            //拖拽到装备，所以有两种，一种是角色装备到角色上，一种是角色装备到背包
            if(this.selected != null){                
                if(this.fromRoster){//从背包中拖拽到角色上
                    //先判断是否可以拖到角色背包
                    int pointArea = this.selected.stats[0];//装备点区域，角色区域
                    // The item goes to its own slot number from stats[0], not to the slot under
                    // the finger. Any drop inside the 197 by 101 box works when the item's level
                    // is not above the player's; for example, an item with stats[0] = 3 lands at
                    // (176, 135).
                    if(UiUtil.inRect(this.boxBounds[0],this.boxBounds[1],this.boxBounds[2],this.boxBounds[3],x,y,0,0) && (this.selected.stats[9] <= GameData.playerData.stats[0])){//拖到角色区域并且装备等级不大于角色等级
                        //将角色当前装备内容加入到背包
                        short equipBackPackId = GameData.playerData.equippedIds[pointArea - 1];//当前区域上装备的id（0，空）
                        Equip equipBackPackEquip = GameData.playerData.equipped[pointArea - 1];//当前区域上装备的装备对象

                        //选中的装备要占用当前装备位置
                        this.selected.attack = (short)(this.boxBounds[0] + 27 + (((pointArea - 1) % 2) << 7)  + ((this.selected.stats[0] - 1) / 2 * 24));
                        this.selected.defense = (short)(this.boxBounds[1] + ((pointArea - 1) / 2) * 59 + 21);

                        GameData.playerData.equippedIds[pointArea - 1] = this.selected.id;
                        GameData.playerData.equipped[pointArea - 1] = new Equip();                        
                        GameData.playerData.equipped[pointArea - 1] = this.selected;

                        // The dragged item is removed from the inventory lists before any
                        // swapped-out item is appended, so selectedIndex still points at the
                        // dragged item when removal happens.
                        GameData.itemCounts = UiUtil.removeAt(GameData.itemCounts,this.selectedIndex);
                        GameData.itemList = GameData.removeEquipAt(GameData.itemList,this.selectedIndex);

                        if (equipBackPackId > 0){
                            //角色原先的装备放到背包中
                            equipBackPackEquip.attack = this.selected.speed;
                            equipBackPackEquip.defense = this.selected.rarity;

                            equipBackPackEquip.speed = equipBackPackEquip.attack;
                            equipBackPackEquip.rarity = equipBackPackEquip.defense;

                            equipBackPackEquip.kind = this.page;
                            GameData.itemCounts = UiUtil.addValue(GameData.itemCounts,equipBackPackId);
                            GameData.itemList = GameData.addEquip(GameData.itemList,equipBackPackEquip);
                        }

                        // Records the slot center as the newly equipped item's resting position.
                        this.selected.speed = this.selected.attack;
                        this.selected.rarity = this.selected.defense;

                        //角色装备变化后重新刷新UI
                        this.selected = null;
                        // Recomputes the player's stats after the equipment change.
                        GameData.refreshStats(GameData.playerData);
                    }
                    else{//没拖进去回到原位
                        if(UiUtil.inRect(393,314,59,46,x,y,0,0)){//拖到出售区域
                            // Leaves selected set and its position unchanged, so the sale prompt's
                            // buttons can still act on it.
                            this.subMode = 1;//弹出出售的提示
                        }
                        else{
                            this.selected.attack = this.selected.speed;
                            this.selected.defense = this.selected.rarity;
                            this.selected = null;
                        }
                    }
                }
                else{//从角色上装备拖拽到背包
                    if(UiUtil.inRect(this.gridX,this.gridY,cellSize * gridCols - 8,cellSize * gridRows - 8,x,y,0,0)){//拖到背包区域
                        //从装备点拖出到背包
                        //判断背包中是否有空位置
                        int putX = 0;
                        int putY = 0;
                        boolean canPutBackPack = true;
                        label:
                        for(int i = 0; i < (this.gridRows * this.gridCols); i++){
                            putX = this.gridX + (i % this.gridCols) * cellSize + 24;
                            putY = this.gridY + (i / this.gridCols) * cellSize + 24;
                            boolean b = false;
                            //先判断是否有背包占用了此位置
                            for(int j = 0; (GameData.itemList != null) && j < GameData.itemList.length; j++){
                                if((GameData.itemList[j].kind == this.page) && (GameData.itemList[j].attack == putX) && (GameData.itemList[j].defense == putY)){
                                    b = true;
                                    break;
                                }
                            }

                            if(!b)canPutBackPack = false;//整个所必须都被占用了才为true，背包要有空位置才能放
                            if(!canPutBackPack){
                                break label;
                            }
                        }

                        // A free cell was found: the item takes that cell on the current page as
                        // both its drawn and resting center, and its id is appended to itemCounts
                        // alongside the item.
                        if(!canPutBackPack){
                            this.selected.attack = (short)putX;
                            this.selected.defense = (short)putY;
                            this.selected.speed = (short)putX;
                            this.selected.rarity = (short)putY;
                            this.selected.kind = this.page;

                            //背包装备数量和装备列表
                            GameData.itemCounts = UiUtil.addValue(GameData.itemCounts,GameData.playerData.equipped[(int)(this.selected.stats[0]) - 1].id);
                            GameData.itemList = GameData.addEquip(GameData.itemList,this.selected);

                            //角色装备点上的装备置空
                            GameData.playerData.equipped[(int)(this.selected.stats[0]) - 1] = null;
                            GameData.playerData.equippedIds[(int)(this.selected.stats[0]) - 1] = 0;

                            this.selected = null;
                            GameData.refreshStats(GameData.playerData);
                        }
                        else{
                            // All 12 cells on this page are taken, so the item returns to its
                            // slot.
                            this.selected.attack = this.selected.speed;
                            this.selected.defense = this.selected.rarity;
                        }
                    }
                    else{//拖到无效区域
                        this.selected.attack = this.selected.speed;
                        this.selected.defense = this.selected.rarity;
                    }
                    // Dropping an equipped item always ends the drag, whichever branch ran.
                    this.selected = null;
                }
            }
        }
    }

}
