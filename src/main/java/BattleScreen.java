/*
 * Runs a turn-based gem-matching duel on a 6×6 board between GameData.playerData and an enemy
 * Fighter, with paint doing both the drawing and the per-frame game logic. The byte phase decides
 * what each paint call advances and what onPress and onKey accept. A swap animates in phase 3 or
 * 10, findMatches picks lines of three, the cleared gems fly to a fighter while the column above
 * drops in phases 4 and 5, updateCascade applies the damage, and resolveBoard either chains
 * another clear or passes the turn through the banner of phase 0. Between board rebuilds a piece
 * keeps its array slot and only its x and y change, so every cell lookup searches by pixel centre.
 * Skills open at 100 rage and run through phases 6 to 9, and the battle ends in phase 11, 12 or
 * 13; pieceTypes and startLevel or enemy must be set before loadResources, which must run before
 * paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
   /**
    * Only the value 1 is acted on: onPress and onKey ignore all input otherwise, and the
    * constructor sets it to 1.
    */
   private byte inputMode;
   /**
    * Drives paint and input: 0 turn banner, 1 idle waiting for the player, 2 first cell chosen, 3
    * player swap moving, 4 burst of cleared gems, 5 falling gems and damage, 6 skill cards, 7
    * choosing a skill target, 8 choosing a gem type, 9 buff animation, 10 enemy swap moving, 11
    * lost, 12 won, 13 confirmation dialog.
    */
   public byte phase;
   /**
    * 0 while the player acts and 1 while the enemy does; updateCascade, resolveBoard and useSkill
    * pick attacker, defender and caster from it.
    */
   public byte turn;
   /**
    * Cell centres lie at boardX + cellSize / 2 + col * cellSize and the same on y with boardY; on
    * the N8 model cells are 46 px from (182, 21), so column 2 centres at x 297.
    */
   private int cellSize;
   private int boardX;
   private int boardY;
   /**
    * Slot identity is fixed between rebuilds; swaps and refills only rewrite x, y and type, so
    * pieceIndexAt and cellIndex find a cell's piece by its position.
    */
   Piece[] pieces;
   /**
    * One flying gem per cleared cell, created when the burst of phase 4 ends and moved and drawn
    * by updateCascade.
    */
   private Effect[] effects;
   /**
    * Slot indices being cleared right now; paint bursts these in phase 4 and turns them into
    * refills.
    */
   private short[] selected;
   /**
    * Grid cell number row * 6 + col, not a slot index; cellIndex converts it.
    */
   private short cursor;
   private int cellCount;
   private short rows;
   private short cols;
   /**
    * Same numbering as cursor: the first cell of a swap, chosen in phase 2 and used by paint to
    * light up the matching stat frame.
    */
   private short selectedCell;
   /**
    * Slot indices of the two pieces in the player's swap, fixed by trySwap and read by paint in
    * phase 3.
    */
   private int fromIndex;
   private int toIndex;
   /**
    * Gem types this battle can deal, values 1 to 8; layouts and refills draw from it and the stat
    * panels grey out types missing from it.
    */
   short[] pieceTypes;
   /**
    * True while the player's swap still needs its match check; when false the same pair slides
    * back to where it started.
    */
   private boolean swapPending;
   private Animation chooseAnim;
   private Animation hintAnim;
   private Animation flashAnim;
   private Animation hintOutAnim;
   private Animation skillAnimLeft;
   private Animation skillAnimRight;
   private Animation skillBarAnim;
   private Animation hitAnim;
   private Animation winAnim;
   /**
    * Pixels a piece moves per frame; falls use six times and flying gems eight times this value.
    */
   private byte moveStep = 16;
   /**
    * Reset whenever the idle phase starts; after 5000 ms without a move paint shows the hint.
    */
   private long lastTime;
   /**
    * Moves that would complete a line, each {slot of piece to move, slot of piece in the cell it
    * moves into}; null means no such move.
    */
   private short[][] matchMoves;
   /**
    * Index into matchMoves picked at random for the idle hint.
    */
   private short hintIndex;
   /**
    * The enemy's chosen move from matchMoves, animated in phase 10.
    */
   private short[] pendingPair;
   private Image battleBackImage;
   private Image fireImage;
   private Image slotImage;
   private Image slotFillImage;
   private Image slot2Image;
   private Image slot3Image;
   private Image danderImage;
   private Image chooseImage;
   private Image signImage;
   private Image signImage1;
   private Image attrImage;
   private Image dshfImage;
   private Image dshf1Image;
   private Image dshf2Image;
   private Image frameImage;
   private Image frame1Image;
   private Image sdxImage;
   private Image battleLostImage;
   private Image whiteWordImage;
   private Image greenWordImage;
   private Image woActionImage;
   private Image enemyActionImage;
   private Image dropBloodImage;
   private Image addBloodImage;
   private Image battleWinImage;
   private Image yiwImage;
   private Image assessImage;
   private Image skillNameImage;
   private Image combPcImage;
   private Image combWordImage;
   private Image bfpicImage;
   private Image woshanImage;
   private Image tk01Image;
   private Image tk02Image;
   /**
    * Enemy id passed to loadEnemy when loadResources finds no enemy set beforehand.
    */
   short startLevel;
   Fighter enemy;
   /**
    * Position of the turn banner; it enters from width + 81 and leaves at -81, 81 px beyond each
    * edge.
    */
   private int introX;
   private int introY;
   /**
    * Clears chained within the current turn; raised by resolveBoard, reset when the turn passes,
    * and folded into damage.
    */
   private short comboCount;
   /**
    * Player-only bests of this battle, shown on the victory screen and scored by rateOpponent.
    */
   private short bestCombo;
   private short bestDamage;
   /**
    * Result of rateOpponent, 0 best to 3 worst; it picks the frame of assessImage and the stars
    * recorded.
    */
   private byte assessRank;
   /**
    * Skills used by the player this battle, checked for achievement 5.
    */
   private byte chainCount;
   /**
    * Boards built by this screen; from the tenth on generateBoard takes a preset layout.
    */
   private byte regenCount;
   /**
    * Horizontal jitter of each portrait while a hit plays; zeroed once damage is applied.
    */
   private int playerOffsetX;
   private int enemyOffsetX;
   /**
    * Set when any cleared gem flies at the opponent, so updateCascade plays the hit animation
    * before dealing damage.
    */
   private boolean hitPending;
   /**
    * Lets refills become wildcard gems of type 8.
    */
   boolean specialPieceEnabled;
   /**
    * False until the prize box on the victory screen is tapped; afterwards the reward cycle is
    * shown and the confirm button works.
    */
   private boolean rewardPlayed = false;
   private short[] rewardIds;
   private Image[] rewardImages;
   /**
    * Index into rewardIds and rewardImages currently on screen; it is also the prize awarded.
    */
   private byte rewardIndex;
   private long rewardStart;
   private long introStart;
   private Skill selectedSkill;
   private long skillStart;
   /**
    * Slot a board skill is aimed at.
    */
   private short pendingTo;
   /**
    * Set when the left and right skill card animations have finished; card text and card picking
    * wait for them.
    */
   private boolean leftReady;
   private boolean rightReady;
   /**
    * Gold paid on a win, fixed by loadEnemy.
    */
   private short rewardGold;
   /**
    * Achievement ids queued during the battle and moved into GameData.unlockedIds when the result
    * is confirmed.
    */
   short[] pendingAchievements;
   /**
    * Turns resolved by each side, counted in resolveBoard; zero counts feed achievements 14 and
    * 15.
    */
   private byte enemyTurnCount;
   private byte playerTurnCount;
   private Sound[] bombSounds;
   /**
    * Alternates between the two bomb sounds across cascades.
    */
   private byte soundToggle;
   /**
    * Gem types offered for conversion in phase 8; chosenIndex is the one tapped.
    */
   private short[] skillChoices;
   private byte chosenIndex;
   /**
    * 1 for the flee confirmation and 2 for the defeat confirmation shown in phase 13.
    */
   private byte endingType;
   /**
    * Start points of the two pieces in a swap, kept from the first animation frame; each target is
    * the other piece's start.
    */
   private int[] pendingFrom;
   private int[] pendingTo2;
   /**
    * x is where the enemy stands and where its hits land; the player stands at screen width minus
    * this x, at the same y.
    */
   private short[] playerPos = {542, 216};
   /**
    * Types of the gems in the last clear, wildcards already replaced, tallied by updateCascade.
    */
   private short[] clearedTypes;
   /**
    * introDone turns true when every piece has landed on its targetY and sinkDone when the flying
    * gems arrive; damage waits for both.
    */
   private boolean introDone = false;
   private boolean sinkDone = false;
   /**
    * Combo counter position, start time and value set by showFloatText.
    */
   private short combPosX;
   private short combPosY;
   private long combTimeStamp;
   private short combValue;
   /**
    * Parallel arrays of floating health numbers: value, position and age in pixels risen.
    */
   private int[] floatValues;
   private short[] floatX;
   private short[] floatY;
   private byte[] floatAge;

   /**
    * Fixes a 6×6 board and its geometry from GameConfig; models other than N8 fit the board to the
    * screen width and centre it vertically, so a 240×320 screen gives 40 px cells starting at y
    * 40.
    */
   public BattleScreen() {
      this.regenCount = 0;
      this.rows = 6;
      this.cols = 6;
      this.cellCount = this.rows * this.cols;
      this.cursor = 0;
      if(GameConfig.model.equals("N8")) {
         this.cellSize = 46;
         this.boardX = 182;
         this.boardY = 21;
      } else {
         this.cellSize = GameConfig.screenSize[0] / this.rows;
         this.boardX = 0;
         this.boardY = (GameConfig.screenSize[1] - GameConfig.screenSize[0]) / 2;
      }

      this.comboCount = 0;
      this.inputMode = 1;
      this.phase = 0;
      // The banner starts 81 px past the right edge, mirroring the -81 where paint ends its slide.
      this.introX = GameConfig.screenSize[0] + 81;
      this.introY = GameConfig.screenSize[1] / 2;
      this.turn = 0;
   }

   /**
    * Loads images on every call but creates each animation only once, then resets both fighters
    * for a new battle: full health from stats[10], zero rage, no poison or weakness, mirrored
    * positions, and a first board.
    */
   public final void loadResources() {
      this.fireImage = ImageLoader.load("/pic/fire.png");
      this.battleBackImage = ImageLoader.load("/pic/battleBack.jpg");
      this.slotImage = ImageLoader.load("/pic/slot.gf");
      this.slotFillImage = ImageLoader.load("/pic/slot1.gf");
      this.slot2Image = ImageLoader.load("/pic/slot2.gf");
      this.slot3Image = ImageLoader.load("/pic/slot3.gf");
      this.danderImage = ImageLoader.load("/pic/dander.gf");
      this.chooseImage = ImageLoader.load("/pic/uichoose.gf");
      this.signImage = ImageLoader.load("/pic/sign.gf");
      this.signImage1 = ImageLoader.load("/pic/sign1.gf");
      this.attrImage = ImageLoader.load("/pic/shuxing.gf");
      this.dshfImage = ImageLoader.load("/pic/dshf.gf");
      this.dshf1Image = ImageLoader.load("/pic/dshf1.gf");
      this.dshf2Image = ImageLoader.load("/pic/dshf2.gf");
      this.frameImage = ImageLoader.load("/pic/frame.gf");
      this.frame1Image = ImageLoader.load("/pic/frame1.gf");
      this.sdxImage = ImageLoader.load("/pic/sdx.gf");
      this.whiteWordImage = ImageLoader.load("/pic/whiteWord.gf");
      this.greenWordImage = ImageLoader.load("/pic/greenWord.gf");
      this.woActionImage = ImageLoader.load("/pic/woaction.gf");
      this.enemyActionImage = ImageLoader.load("/pic/enemyaction.gf");
      this.dropBloodImage = ImageLoader.load("/pic/dropblood.gf");
      this.addBloodImage = ImageLoader.load("/pic/addblood.gf");
      this.skillNameImage = ImageLoader.load("/pic/skillname.gf");
      this.combPcImage = ImageLoader.load("/pic/combPc.gf");
      this.combWordImage = ImageLoader.load("/pic/combWord.gf");
      this.bfpicImage = ImageLoader.load("/pic/bfpic.gf");
      if(this.chooseAnim == null) {
         this.chooseAnim = new Animation();
         this.chooseAnim.load("/av/choose.av");
      }

      if(this.hintAnim == null) {
         this.hintAnim = new Animation();
         this.hintAnim.load("/av/hint.av");
      }

      if(this.flashAnim == null) {
         this.flashAnim = new Animation();
         this.flashAnim.load("/av/flashAv.av");
      }

      if(this.hintOutAnim == null) {
         this.hintOutAnim = new Animation();
         this.hintOutAnim.load("/av/hintout.av");
      }

      if(this.skillAnimLeft == null) {
         this.skillAnimLeft = new Animation();
         this.skillAnimLeft.load("/av/skillAv.av");
      }

      if(this.skillAnimRight == null) {
         this.skillAnimRight = new Animation();
         this.skillAnimRight.load("/av/skillAv.av");
      }

      if(this.skillBarAnim == null) {
         this.skillBarAnim = new Animation();
         this.skillBarAnim.load("/av/uiskill.av");
      }

      if(this.hitAnim == null) {
         this.hitAnim = new Animation();
         this.hitAnim.load("/av/tx08.av");
      }

      if(this.winAnim == null) {
         this.winAnim = new Animation();
         this.winAnim.load("/av/tx14.av");
      }

      // startLevel is used only when no enemy was set through loadEnemy beforehand.
      if(this.enemy == null) {
         this.loadEnemy(this.startLevel);
      }

      // shownHp is what the HUD prints and targetHp what hits change; updateCascade and the banner
      // logic copy one into the other once a hit settles.
      GameData.playerData.shownHp = GameData.playerData.stats[10];
      this.enemy.shownHp = this.enemy.stats[10];
      GameData.playerData.targetHp = GameData.playerData.stats[10];
      this.enemy.targetHp = this.enemy.stats[10];
      // With playerPos x 542 the enemy stands at 542 and, on a 640 px wide screen, the player at
      // 98.
      GameData.playerData.posX = GameConfig.screenSize[0] - this.playerPos[0];
      GameData.playerData.posY = this.playerPos[1];
      this.enemy.posX = this.playerPos[0];
      this.enemy.posY = this.playerPos[1];
      GameData.playerData.rage = 0;
      this.enemy.rage = 0;
      GameData.playerData.duTurns = 0;
      GameData.playerData.weakTurns = 0;
      GameData.playerData.reset();
      // generateBoard needs pieceTypes and the geometry from the constructor.
      this.generateBoard();
      Main.self.playMusic("/music/battle.mid", -1, GameData.volume);
      this.soundToggle = 0;
      // Two instances of the same clip, played in turn through soundToggle when a cascade lands.
      this.bombSounds = new Sound[2];

      for(int i = 0; i < this.bombSounds.length; ++i) {
         this.bombSounds[i] = new Sound();
         this.bombSounds[i].load("/music/bomb.wav");
         this.bombSounds[i].setLoops(1);
         this.bombSounds[i].setVolume(GameData.volume);
      }
   }

   /**
    * Builds the enemy for an id and reads its gold reward from column 14 of its row in
    * GameData.enemyTable, through UiUtil.goldOf.
    */
   public final void loadEnemy(short id) {
      this.enemy = GameData.createFighter(id);
      this.rewardGold = UiUtil.goldOf(GameData.enemyTable[GameData.typeIndex(this.enemy.id)][14]);
   }

   /**
    * Fills a new pieces array and rebuilds until the board holds no ready line and at least one
    * swap that scores; each retry is a recursive call.
    */
   private void generateBoard() {
      this.pieces = new Piece[this.cellCount];
      byte layout = -1;
      // The count is only zeroed in the constructor, so from the tenth build on every board comes
      // from a preset layout whenever GameData.layouts exists.
      ++this.regenCount;
      if(this.regenCount >= 10) {
         System.out.println("生成次数过多，第10次用预备数组");
         if(GameData.layouts != null) {
            layout = (byte)Gfx.random(0, GameData.layouts.length - 1);
         }
      }

      // Slot i sits at row i / 6 and column i % 6, so slot 7 is row 1, column 1.
      for(int i = 0; i < this.pieces.length; ++i) {
         this.pieces[i] = new Piece();
         int row = i / this.rows;
         int col = i % this.cols;
         if(layout >= 0) {
            Piece piece = this.pieces[i];
            int x = this.boardX + this.cellSize / 2 + col * this.cellSize;
            int y = this.boardY + this.cellSize / 2 + row * this.cellSize;
            // Layout entries are 1-based positions in pieceTypes: an entry of 1 picks
            // pieceTypes[0].
            short type = this.pieceTypes[GameData.layouts[layout][i] - 1];
            if(piece.anim == null) {
               piece.anim = new Animation();
               piece.anim.load("/av/disp.av");
            }

            // highlighted lets paint draw the gem in its normal pass; clears set it false so only
            // the burst animation shows.
            piece.highlighted = true;
            piece.x = x;
            piece.y = y;
            piece.type = type;
         } else {
            Piece piece = this.pieces[i];
            int x = this.boardX + this.cellSize / 2 + col * this.cellSize;
            int y = this.boardY + this.cellSize / 2 + row * this.cellSize;
            short[] types = this.pieceTypes;
            if(piece.anim == null) {
               piece.anim = new Animation();
               piece.anim.load("/av/disp.av");
            }

            piece.highlighted = true;
            piece.x = x;
            piece.y = y;
            piece.type = types[Gfx.random(0, types.length - 1)];
         }
      }

      // A board that already holds a line is rebuilt from inside the scan; one with no scoring
      // swap is rebuilt here.
      this.findMatches(true);
      if(this.findSwapMoves() == null) {
         this.generateBoard();
         System.out.println("当前为死棋@@@@@重新生成");
      }
   }

   /**
    * Appends a move unless one with the same moving piece is listed, so a second target for that
    * piece is dropped. When moves is null the move is added first and then found by the scan, so
    * it is never stored twice.
    */
   private static short[][] addUnique(short[][] moves, short[] move) {
      if(moves == null) {
         moves = UiUtil.append(moves, move);
      }

      boolean found = false;

      for(int i = 0; i < moves.length; ++i) {
         if(moves[i][0] == move[0]) {
            found = true;
         }
      }

      if(!found) {
         moves = UiUtil.append(moves, move);
      }

      return moves;
   }

   // Collects every cell that is part of a line of three; with regenerate set, any line rebuilds the board instead.
   private short[] findMatches(boolean regenerate) {
      // Stays null when no line exists; callers check for null and for at least three cells.
      short[] found = null;

      for(int i = 0; i < this.pieces.length; ++i) {
         // Window with piece i at its right end. x - 2 * cellSize > boardX holds only from column
         // 2 on: with 46 px cells from 182, column 2 gives 297 - 92 = 205 > 182 while column 1
         // gives 251 - 92 = 159.
         if(this.pieces[i].x - 2 * this.cellSize > this.boardX) {
            short first = this.pieceIndexAt(this.pieces[i].x - 2 * this.cellSize, this.pieces[i].y);
            short second = this.pieceIndexAt(this.pieces[i].x - this.cellSize, this.pieces[i].y);
            // Type 8 is a wildcard: each neighbour may be 8 or piece i's type. A wildcard at i
            // itself needs both neighbours to be 8, but a mixed window such as A 8 A is still
            // found from one of its ordinary cells.
            if((this.pieces[first].type == 8 || this.pieces[first].type == this.pieces[i].type) && (this.pieces[second].type == 8 || this.pieces[second].type == this.pieces[i].type)) {
               if(regenerate) {
                  this.generateBoard();
               } else {
                  // addDistinct keeps each slot once, so a cell shared by crossing lines is
                  // cleared once.
                  found = Gfx.addDistinct(Gfx.addDistinct(Gfx.addDistinct(found, first), second), i);
               }
            }
         }

         // Piece i in the middle of a horizontal window, which needs a column free on each side.
         if(this.pieces[i].x - this.cellSize > this.boardX && this.pieces[i].x + this.cellSize < this.boardX + this.cols * this.cellSize) {
            short first = this.pieceIndexAt(this.pieces[i].x - this.cellSize, this.pieces[i].y);
            short second = this.pieceIndexAt(this.pieces[i].x + this.cellSize, this.pieces[i].y);
            if((this.pieces[first].type == 8 || this.pieces[first].type == this.pieces[i].type) && (this.pieces[second].type == 8 || this.pieces[second].type == this.pieces[i].type)) {
               if(regenerate) {
                  this.generateBoard();
               } else {
                  found = Gfx.addDistinct(Gfx.addDistinct(Gfx.addDistinct(found, first), second), i);
               }
            }
         }

         // Piece i at the left end; x + 2 * cellSize stays inside the board only up to column 3.
         if(this.pieces[i].x + 2 * this.cellSize < this.boardX + this.cols * this.cellSize) {
            short first = this.pieceIndexAt(this.pieces[i].x + this.cellSize, this.pieces[i].y);
            short second = this.pieceIndexAt(this.pieces[i].x + 2 * this.cellSize, this.pieces[i].y);
            if((this.pieces[first].type == 8 || this.pieces[first].type == this.pieces[i].type) && (this.pieces[second].type == 8 || this.pieces[second].type == this.pieces[i].type)) {
               if(regenerate) {
                  this.generateBoard();
               } else {
                  found = Gfx.addDistinct(Gfx.addDistinct(Gfx.addDistinct(found, first), second), i);
               }
            }
         }

         // The three vertical windows repeat the horizontal tests on y against boardY and rows.
         if(this.pieces[i].y - 2 * this.cellSize > this.boardY) {
            short first = this.pieceIndexAt(this.pieces[i].x, this.pieces[i].y - 2 * this.cellSize);
            short second = this.pieceIndexAt(this.pieces[i].x, this.pieces[i].y - this.cellSize);
            if((this.pieces[first].type == 8 || this.pieces[first].type == this.pieces[i].type) && (this.pieces[second].type == 8 || this.pieces[second].type == this.pieces[i].type)) {
               if(regenerate) {
                  this.generateBoard();
               } else {
                  found = Gfx.addDistinct(Gfx.addDistinct(Gfx.addDistinct(found, first), second), i);
               }
            }
         }

         if(this.pieces[i].y - this.cellSize > this.boardY && this.pieces[i].y + this.cellSize < this.boardY + this.rows * this.cellSize) {
            short first = this.pieceIndexAt(this.pieces[i].x, this.pieces[i].y - this.cellSize);
            short second = this.pieceIndexAt(this.pieces[i].x, this.pieces[i].y + this.cellSize);
            if((this.pieces[first].type == 8 || this.pieces[first].type == this.pieces[i].type) && (this.pieces[second].type == 8 || this.pieces[second].type == this.pieces[i].type)) {
               if(regenerate) {
                  this.generateBoard();
               } else {
                  found = Gfx.addDistinct(Gfx.addDistinct(Gfx.addDistinct(found, first), second), i);
               }
            }
         }

         if(this.pieces[i].y + 2 * this.cellSize < this.boardY + this.rows * this.cellSize) {
            short first = this.pieceIndexAt(this.pieces[i].x, this.pieces[i].y + this.cellSize);
            short second = this.pieceIndexAt(this.pieces[i].x, this.pieces[i].y + 2 * this.cellSize);
            if((this.pieces[first].type == 8 || this.pieces[first].type == this.pieces[i].type) && (this.pieces[second].type == 8 || this.pieces[second].type == this.pieces[i].type)) {
               if(regenerate) {
                  this.generateBoard();
               } else {
                  found = Gfx.addDistinct(Gfx.addDistinct(Gfx.addDistinct(found, first), second), i);
               }
            }
         }
      }

      return found;
   }

   /**
    * Returns the slot of the piece resting exactly on pixel (x, y), or -1; lookups only hold while
    * pieces sit on cell centres, not in mid-move.
    */
   private short pieceIndexAt(int x, int y) {
      for(short i = 0; i < this.pieces.length; ++i) {
         if(this.pieces[i].x == x && this.pieces[i].y == y) {
            return i;
         }
      }

      return -1;
   }

   // Lists swaps (piece to move, cell to move it into) that would complete a line; null means the board is dead.
   private short[][] findSwapMoves() {
      // Cleared first so a dead board leaves null both for the hint in paint and for resolveBoard.
      this.matchMoves = null;

      // Every ordered pair of same-type pieces is examined, so each pair is tried in both orders
      // and addUnique drops the repeats.
      for(int i = 0; i < this.pieces.length; ++i) {
         for(int j = 0; j < this.pieces.length; ++j) {
            if(this.pieces[i].type == this.pieces[j].type) {
               if(this.pieces[i].y == this.pieces[j].y) {
                  int left = this.pieces[i].x;
                  int right = this.pieces[j].x;
                  if(this.pieces[i].x > this.pieces[j].x) {
                     left = this.pieces[j].x;
                     right = this.pieces[i].x;
                  }

                  // Two pieces side by side: a matching third piece one step beyond either end,
                  // straight or diagonal, completes the line by moving into the free end cell.
                  if(Math.abs(this.pieces[i].x - this.pieces[j].x) == this.cellSize) {
                     // A third piece two cells left of the pair slides right into the cell at left
                     // - cellSize.
                     if(left - 2 * this.cellSize > this.boardX) {
                        short cell = this.pieceIndexAt(left - 2 * this.cellSize, this.pieces[i].y);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(left - this.cellSize, this.pieces[i].y)});
                        }
                     }

                     if(right + 2 * this.cellSize < this.boardX + this.cols * this.cellSize) {
                        short cell = this.pieceIndexAt(right + 2 * this.cellSize, this.pieces[i].y);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(right + this.cellSize, this.pieces[i].y)});
                        }
                     }

                     // A third piece diagonally above-left moves down into the cell left of the
                     // pair; the next three tests cover the other three diagonals.
                     if(left - this.cellSize > this.boardX && this.pieces[i].y - this.cellSize > this.boardY) {
                        short cell = this.pieceIndexAt(left - this.cellSize, this.pieces[i].y - this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(left - this.cellSize, this.pieces[i].y)});
                        }
                     }

                     if(left - this.cellSize > this.boardX && this.pieces[i].y + this.cellSize < this.boardY + this.rows * this.cellSize) {
                        short cell = this.pieceIndexAt(left - this.cellSize, this.pieces[i].y + this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(left - this.cellSize, this.pieces[i].y)});
                        }
                     }

                     if(right + this.cellSize < this.boardX + this.cols * this.cellSize && this.pieces[i].y + this.cellSize < this.boardY + this.rows * this.cellSize) {
                        short cell = this.pieceIndexAt(right + this.cellSize, this.pieces[i].y + this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(right + this.cellSize, this.pieces[i].y)});
                        }
                     }

                     if(right + this.cellSize < this.boardX + this.cols * this.cellSize && this.pieces[i].y - this.cellSize > this.boardY) {
                        short cell = this.pieceIndexAt(right + this.cellSize, this.pieces[i].y - this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(right + this.cellSize, this.pieces[i].y)});
                        }
                     }
                  } else if(Math.abs(this.pieces[i].x - this.pieces[j].x) == 2 * this.cellSize) {
                     // Two pieces with one cell between them: a matching piece directly above or
                     // below that middle cell moves into it.
                     if(this.pieces[i].y - this.cellSize > this.boardY) {
                        short cell = this.pieceIndexAt(left + this.cellSize, this.pieces[i].y - this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(left + this.cellSize, this.pieces[i].y)});
                        }
                     }

                     if(this.pieces[i].y + this.cellSize < this.boardY + this.rows * this.cellSize) {
                        short cell = this.pieceIndexAt(left + this.cellSize, this.pieces[i].y + this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(left + this.cellSize, this.pieces[i].y)});
                        }
                     }
                  }
               } else if(this.pieces[i].x == this.pieces[j].x) {
                  // Same column: the vertical counterpart of the tests above, built on top and
                  // bottom instead of left and right.
                  int top = this.pieces[i].y;
                  int bottom = this.pieces[j].y;
                  if(this.pieces[i].y > this.pieces[j].y) {
                     top = this.pieces[j].y;
                     bottom = this.pieces[i].y;
                  }

                  if(Math.abs(this.pieces[i].y - this.pieces[j].y) == this.cellSize) {
                     if(top - 2 * this.cellSize > this.boardY) {
                        short cell = this.pieceIndexAt(this.pieces[i].x, top - 2 * this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(this.pieces[i].x, top - this.cellSize)});
                        }
                     }

                     if(bottom + 2 * this.cellSize < this.boardY + this.cols * this.cellSize) {
                        short cell = this.pieceIndexAt(this.pieces[i].x, bottom + 2 * this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(this.pieces[i].x, bottom + this.cellSize)});
                        }
                     }

                     if(top - this.cellSize > this.boardY && this.pieces[i].x - this.cellSize > this.boardX) {
                        short cell = this.pieceIndexAt(this.pieces[i].x - this.cellSize, top - this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(this.pieces[i].x, top - this.cellSize)});
                        }
                     }

                     if(top - this.cellSize > this.boardY && this.pieces[i].x + this.cellSize < this.boardX + this.cols * this.cellSize) {
                        short cell = this.pieceIndexAt(this.pieces[i].x + this.cellSize, top - this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(this.pieces[i].x, top - this.cellSize)});
                        }
                     }

                     if(bottom + this.cellSize < this.boardY + this.rows * this.cellSize && this.pieces[i].x + this.cellSize < this.boardX + this.cols * this.cellSize) {
                        short cell = this.pieceIndexAt(this.pieces[i].x + this.cellSize, bottom + this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(this.pieces[i].x, bottom + this.cellSize)});
                        }
                     }

                     if(bottom + this.cellSize < this.boardY + this.rows * this.cellSize && this.pieces[i].x - this.cellSize > this.boardX) {
                        short cell = this.pieceIndexAt(this.pieces[i].x - this.cellSize, bottom + this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(this.pieces[i].x, bottom + this.cellSize)});
                        }
                     }
                  } else if(Math.abs(this.pieces[i].y - this.pieces[j].y) == 2 * this.cellSize) {
                     // One cell between them vertically: a matching piece left or right of the
                     // middle cell moves into it.
                     if(this.pieces[i].x - this.cellSize > this.boardX) {
                        short cell = this.pieceIndexAt(this.pieces[i].x - this.cellSize, top + this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(this.pieces[i].x, top + this.cellSize)});
                        }
                     }

                     if(this.pieces[i].x + this.cellSize < this.boardX + this.cols * this.cellSize) {
                        short cell = this.pieceIndexAt(this.pieces[i].x + this.cellSize, top + this.cellSize);
                        if(this.pieces[cell].type == 8 || this.pieces[cell].type == this.pieces[i].type) {
                           this.matchMoves = addUnique(this.matchMoves, new short[]{cell, this.pieceIndexAt(this.pieces[i].x, top + this.cellSize)});
                        }
                     }
                  }
               }
            }
         }
      }

      // One move is picked at random for the idle hint shown in phase 1.
      if(this.matchMoves != null) {
         this.hintIndex = (short)Gfx.random(0, this.matchMoves.length - 1);
      }

      return this.matchMoves;
   }

   /**
    * Moves a piece one moveStep along the axis it shares with the target and snaps on the last
    * step: with moveStep 16, y 100 toward 146 goes 116, 132, then 146. A target on neither the
    * same row nor column is never approached.
    */
   private void moveToward(Piece piece, int[] target) {
      if(piece.x == target[0] && piece.y == target[1]) {
         return;
      }

      if(piece.x == target[0]) {
         if(piece.y > target[1]) {
            if(piece.y - target[1] > this.moveStep) {
               piece.y -= this.moveStep;
               return;
            }

            piece.y = target[1];
            return;
         }

         if(piece.y < target[1]) {
            if(target[1] - piece.y > this.moveStep) {
               piece.y += this.moveStep;
               return;
            }

            piece.y = target[1];
            return;
         }
      } else if(piece.y == target[1]) {
         if(piece.x > target[0]) {
            if(piece.x - target[0] > this.moveStep) {
               piece.x -= this.moveStep;
               return;
            }

            piece.x = target[0];
            return;
         }

         if(piece.x < target[0]) {
            if(target[0] - piece.x > this.moveStep) {
               piece.x += this.moveStep;
               return;
            }

            piece.x = target[0];
         }
      }
   }

   /**
    * Runs once per frame while a swap is on screen: the first call stores both start points, each
    * call moves the pieces toward each other's start, and once both arrive the swap settles.
    * Pieces trade coordinates only, so first and second keep their slots.
    */
   private void animateSwap(Piece first, Piece second, boolean checkMatch) {
      // The null checks keep the start points from the first frame, since the pieces move away
      // from them on every later call.
      if(this.pendingFrom == null) {
         this.pendingFrom = UiUtil.append(this.pendingFrom, first.x);
         this.pendingFrom = UiUtil.append(this.pendingFrom, first.y);
      }

      if(this.pendingTo2 == null) {
         this.pendingTo2 = UiUtil.append(this.pendingTo2, second.x);
         this.pendingTo2 = UiUtil.append(this.pendingTo2, second.y);
      }

      this.moveToward(first, this.pendingTo2);
      this.moveToward(second, this.pendingFrom);
      if(this.pendingFrom[0] == second.x && this.pendingFrom[1] == second.y && this.pendingTo2[0] == first.x && this.pendingTo2[1] == first.y) {
         this.pendingFrom = null;
         this.pendingTo2 = null;
         // With checkMatch a line of three or more starts the clear in phase 4. Without one,
         // swapPending turns false while phase stays 3, so the next frame calls again with
         // checkMatch false and the pair slides back.
         if(checkMatch) {
            this.selected = this.findMatches(false);
            if(this.selected != null && this.selected.length >= 3) {
               for(int i = 0; this.selected != null && i < this.selected.length; ++i) {
                  // Hidden pieces skip the normal gem pass in paint, leaving only their burst in
                  // phase 4.
                  this.pieces[this.selected[i]].highlighted = false;
               }

               this.phase = 4;
               return;
            }

            this.swapPending = false;
            return;
         }

         // Reached when a swap without match check settles, such as the slide back: control
         // returns to idle and the hint timer restarts.
         this.phase = 1;
         this.lastTime = System.currentTimeMillis();
      }
   }

   // Drops pieces and flies the cleared gems to the fighters, then applies the damage of the cleared set.
   private void updateCascade(Graphics g) {
      // First stage, one step per frame: pieces drop toward targetY by 6 * moveStep, 96 px a
      // frame, and flying gems approach their fighter at their own speed. Damage is only applied
      // on a frame after both flags are true.
      if(!this.introDone || !this.sinkDone) {
         for(int i = 0; i < this.pieces.length; ++i) {
            // targetY > 0 skips pieces without a fall target.
            if(this.pieces[i].targetY > 0 && this.pieces[i].y < this.pieces[i].targetY) {
               if(this.pieces[i].targetY - this.pieces[i].y > 6 * this.moveStep) {
                  this.pieces[i].y += 6 * this.moveStep;
               } else {
                  this.pieces[i].y = this.pieces[i].targetY;
               }
            }
         }

         for(int i = 0; this.effects != null && i < this.effects.length; ++i) {
            if(this.effects[i].curX != this.effects[i].targetX) {
               if(this.effects[i].curX < this.effects[i].targetX) {
                  if(this.effects[i].targetX - this.effects[i].curX > this.effects[i].speedX) {
                     this.effects[i].curX += this.effects[i].speedX;
                  } else {
                     this.effects[i].curX = this.effects[i].targetX;
                  }
               } else if(this.effects[i].curX - this.effects[i].targetX > this.effects[i].speedX) {
                  this.effects[i].curX -= this.effects[i].speedX;
               } else {
                  this.effects[i].curX = this.effects[i].targetX;
               }
            }

            if(this.effects[i].curY != this.effects[i].targetY) {
               if(this.effects[i].curY < this.effects[i].targetY) {
                  if(this.effects[i].targetY - this.effects[i].curY > this.effects[i].speedY) {
                     this.effects[i].curY += this.effects[i].speedY;
                  } else {
                     this.effects[i].curY = this.effects[i].targetY;
                  }
               } else if(this.effects[i].curY - this.effects[i].targetY > this.effects[i].speedY) {
                  this.effects[i].curY -= this.effects[i].speedY;
               } else {
                  this.effects[i].curY = this.effects[i].targetY;
               }
            }

            Gfx.drawAnim(g, this.effects[i].anim, this.effects[i].curX, this.effects[i].curY, true, 0);
         }

         // introDone ends true only if every piece is at its targetY; the break leaves it false at
         // the first piece still falling.
         for(int i = 0; i < this.pieces.length; ++i) {
            if(this.pieces[i].y != this.pieces[i].targetY) {
               this.introDone = false;
               break;
            }

            this.introDone = true;
         }

         // A flying gem counts as arrived as soon as either coordinate reaches its target, and its
         // animation stops drawing then.
         for(int i = 0; this.effects != null && i < this.effects.length; ++i) {
            if(this.effects[i].curX != this.effects[i].targetX && this.effects[i].curY != this.effects[i].targetY) {
               this.sinkDone = false;
            } else {
               this.effects[i].anim.active = false;
               this.sinkDone = true;
            }
         }

         // One of the two bomb sounds plays as the cascade lands, alternating each time; returning
         // here leaves the damage for the following frames.
         if(this.introDone && this.sinkDone) {
            if(this.soundToggle == 0) {
               ++this.soundToggle;
               this.bombSounds[0].play();
               return;
            }

            this.soundToggle = 0;
            this.bombSounds[1].play();
            return;
         }

         return;
      }

      // The combo counter appears on the attacker's side: x 114 for the player, width - 146 for
      // the enemy.
      if(this.comboCount > 0) {
         if(this.turn == 0) {
            this.showFloatText(System.currentTimeMillis(), this.comboCount, 114, 64);
         } else {
            this.showFloatText(System.currentTimeMillis(), this.comboCount, GameConfig.screenSize[0] - 114 - 32, 64);
         }
      }

      // While the hit plays, the defender's portrait jitters between +4 and -4 px each frame and
      // the hit is drawn at the defender's spot, playerPos[0] being the enemy's.
      if(this.hitPending) {
         if(this.hitAnim != null) {
            if(this.turn == 0) {
               if(this.enemyOffsetX <= 0) {
                  this.enemyOffsetX = 4;
               } else {
                  this.enemyOffsetX = -4;
               }

               Gfx.drawAnim(g, this.hitAnim, this.playerPos[0], this.playerPos[1], false, 0);
            } else if(this.turn == 1) {
               if(this.playerOffsetX <= 0) {
                  this.playerOffsetX = 4;
               } else {
                  this.playerOffsetX = -4;
               }

               Gfx.drawAnim(g, this.hitAnim, GameConfig.screenSize[0] - this.playerPos[0], this.playerPos[1], false, 0);
            }

            // Damage waits until the frame after the hit animation ends.
            if(this.hitAnim.frame() >= this.hitAnim.frameLength(0) - 1) {
               this.hitPending = false;
               this.hitAnim.setFrame(0);
               return;
            }
         }
      } else {
         this.hitPending = false;
         this.enemyOffsetX = 0;
         this.playerOffsetX = 0;
         // Tallies the cleared gems into {type, count} pairs: types 2, 2, 5, 2 give {2, 3} and {5,
         // 1}.
         short[][] typeCounts = null;

         for(int i = 0; this.clearedTypes != null && i < this.clearedTypes.length; ++i) {
            if(typeCounts != null) {
               int found = -1;

               for(int k = 0; k < typeCounts.length; ++k) {
                  if(typeCounts[k][0] == this.clearedTypes[i]) {
                     found = k;
                     break;
                  }
               }

               if(found >= 0) {
                  typeCounts[found][1]++;
                  continue;
               }
            }

            typeCounts = UiUtil.append(typeCounts, new short[]{this.clearedTypes[i], 1});
         }

         // Attack, defence and healing for gem type t all read stats[t + 10], so types 1 to 7 use
         // stats 11 to 17, while stats[10] is maximum health.
         int damage = 0;
         int heal = 0;
         Fighter attacker = GameData.playerData;
         Fighter defender = this.enemy;
         if(this.turn == 1) {
            attacker = this.enemy;
            defender = GameData.playerData;
         }

         for(int k = 0; k < typeCounts.length; ++k) {
            int defense = defender.stats[typeCounts[k][0] + 10];
            // Weakness halves the defender's matching stat for every type.
            if(defender.weakTurns > 0) {
               defense = defender.stats[typeCounts[k][0] + 10] / 2;
            }

            // Type 5 heals the attacker by its stat times the count and deals no damage.
            if(typeCounts[k][0] == 5) {
               heal += attacker.stats[typeCounts[k][0] + 10] * typeCounts[k][1];
            } else {
               // With attack 20, defence 10, three gems and combo 1: (20 - 10 + 4 + 0 + 1) * 3 =
               // 45, times 105 / 100 is 47, plus 1 gives 48. Each gem beyond three adds one to the
               // base, each combo adds 5 % and 1 flat per type.
               if(attacker.stats[typeCounts[k][0] + 10] > defense) {
                  if(typeCounts[k][1] >= 3) {
                     damage += (attacker.stats[typeCounts[k][0] + 10] - defense + attacker.stats[typeCounts[k][0] + 10] / 5 + typeCounts[k][1] - 3 + 1) * typeCounts[k][1] * (100 + this.comboCount * 5) / 100 + this.comboCount;
                  } else {
                     damage += (attacker.stats[typeCounts[k][0] + 10] - defense + attacker.stats[typeCounts[k][0] + 10] / 5 + 1) * typeCounts[k][1] * (100 + this.comboCount * 5) / 100 + this.comboCount;
                  }
               } else if(typeCounts[k][1] >= 3) {
                  // When defence is not lower, the gap term is dropped and only the count, a fifth
                  // of the attack and the combo bonus count.
                  damage += typeCounts[k][1] * (typeCounts[k][1] - 3 + attacker.stats[typeCounts[k][0] + 10] / 5 + 1) * (100 + this.comboCount * 5) / 100 + this.comboCount;
               } else {
                  damage += (typeCounts[k][1] + attacker.stats[typeCounts[k][0] + 10] / 5) * (100 + this.comboCount * 5) / 100 + this.comboCount;
               }

               // Poison and weakness cannot stack on a fighter that already suffers either of them.
               if(!(defender.duTurns > 0 || defender.weakTurns > 0)) {
                  if(typeCounts[k][0] == 6 && defender.weakTurns == 0) {
                     // Percent chance tested against Gfx.random(0, 100): attack 15, three gems and
                     // defence 30 give 15 * 100 / 100 * 10 / 30 = 5; each gem beyond three raises
                     // the attack factor by 20 %.
                     int chance = attacker.stats[typeCounts[k][0] + 10] * (100 + (typeCounts[k][1] - 3) * 20) / 100 * 10 / defender.stats[typeCounts[k][0] + 10];
                     if(Gfx.random(0, 100) < chance) {
                        // The effect lasts 3 or 4 of the defender's turns, counted down by
                        // tickStatus; its animation is created once and later only reactivated.
                        defender.duTurns = (byte)Gfx.random(3, 4);
                        if(defender.duAnim == null) {
                           defender.duAnim = new Animation();
                           defender.duAnim.load("/av/du.av");
                        } else {
                           defender.duAnim.active = true;
                        }
                     }
                  } else if(typeCounts[k][0] == 7 && defender.duTurns == 0) {
                     int chance = attacker.stats[typeCounts[k][0] + 10] * (100 + (typeCounts[k][1] - 3) * 20) / 100 * 10 / defender.stats[typeCounts[k][0] + 10];
                     if(Gfx.random(0, 100) < chance) {
                        defender.weakTurns = (byte)Gfx.random(3, 4);
                        if(defender.weakAnim == null) {
                           defender.weakAnim = new Animation();
                           defender.weakAnim.load("/av/weak.av");
                        } else {
                           defender.weakAnim.active = true;
                        }
                     }
                  }
               }
            }
         }

         // Healing is added before damage, so a reflected hit later in this pass can take it back.
         attacker.targetHp += heal;
         if(heal > 0) {
            this.addFloat(attacker.targetHp - attacker.shownHp, attacker.posX, attacker.posY);
         }

         // Heat doubles the outgoing damage before the defender's shields are checked.
         if(attacker.heatTurns > 0) {
            damage <<= 1;
         }

         // Only the first active shield in this order applies: reduce halves the damage, hide
         // cancels it with a zero mark, reverse turns it into healing, and reflect sends it back
         // at the attacker.
         if(defender.reduceTurns > 0) {
            damage /= 2;
         } else if(defender.hideTurns > 0) {
            if(damage > 0) {
               this.addFloat(0, defender.posX, defender.posY);
            }

            damage = 0;
         } else if(defender.reverseTurns > 0) {
            if(damage > 0) {
               defender.targetHp += damage;
            }

            damage = 0;
         } else if(defender.reflectTurns > 0) {
            if(damage > 0) {
               this.addFloat(0, defender.posX, defender.posY);
            }

            attacker.targetHp -= damage;
            damage = 0;
         }

         defender.targetHp -= damage;
         // The defender gains rage from every hit, even one of zero damage: 48 damage on 500
         // maximum health gives 9 + 4 + 1 = 14, capped at 100.
         if(defender.rage < 100) {
            int gain = damage * 100 / defender.stats[10] + damage / 10 + 1;
            if(defender.rage + gain <= 100) {
               defender.rage += gain;
            } else {
               defender.rage = 100;
            }
         }

         if(defender.targetHp != defender.shownHp) {
            this.addFloat(defender.targetHp - defender.shownHp, defender.posX, defender.posY);
         }

         if(attacker.targetHp != attacker.shownHp) {
            this.addFloat(attacker.targetHp - attacker.shownHp, attacker.posX, attacker.posY);
         }

         // Only the player's hits feed bestDamage and achievement 8, queued at 499 or more.
         if(this.turn == 0 && damage > this.bestDamage) {
            this.bestDamage = (short)damage;
            if(!UiUtil.contains(GameData.unlockedIds, 8) && this.bestDamage >= 499) {
               this.pendingAchievements = UiUtil.append(this.pendingAchievements, 8);
            }
         }

         // Commits both health values: shownHp is capped at stats[10] and floored at 0, then
         // targetHp follows so the next hit starts from the settled value.
         attacker.shownHp = attacker.targetHp;
         defender.shownHp = defender.targetHp;
         if(GameData.playerData.shownHp > GameData.playerData.stats[10]) {
            GameData.playerData.shownHp = GameData.playerData.stats[10];
         }

         if(this.enemy.shownHp > this.enemy.stats[10]) {
            this.enemy.shownHp = this.enemy.stats[10];
         }

         if(attacker.shownHp <= 0) {
            attacker.shownHp = 0;
         }

         if(defender.shownHp <= 0) {
            defender.shownHp = 0;
         }

         attacker.targetHp = attacker.shownHp;
         defender.targetHp = defender.shownHp;
         this.resolveBoard();
      }
   }

   /**
    * Decides what follows a finished move, skill or clear: another clear of lines left by the
    * drop, a handover of the turn, or the end of the battle.
    */
   public final void resolveBoard() {
      // A dead board is rebuilt, and regenerated keeps the turn with the same side below.
      short[][] moves = this.findSwapMoves();
      boolean regenerated = false;
      if(moves == null) {
         regenerated = true;
         System.out.println("死棋重新生成CCCC");
         this.generateBoard();
         moves = this.findSwapMoves();
      }

      this.selected = this.findMatches(false);
      // Lines left by the drop chain into another clear in phase 4 with comboCount raised; the
      // same side keeps the turn and gains 4 rage, capped at 100.
      if(this.selected != null && this.selected.length >= 3) {
         for(int i = 0; this.selected != null && i < this.selected.length; ++i) {
            this.pieces[this.selected[i]].highlighted = false;
         }

         ++this.comboCount;
         if(this.turn == 1) {
            if(this.enemy.rage < 100) {
               if(this.enemy.rage + 4 <= 100) {
                  this.enemy.rage += 4;
               } else {
                  this.enemy.rage = 100;
               }
            }
         } else {
            // A new player best combo queues achievement 3 at 5 and achievement 4 at 10.
            if(this.comboCount > this.bestCombo) {
               this.bestCombo = this.comboCount;
               if(!UiUtil.contains(GameData.unlockedIds, 3) && this.bestCombo >= 5) {
                  this.pendingAchievements = UiUtil.append(this.pendingAchievements, 3);
               }

               if(!UiUtil.contains(GameData.unlockedIds, 4) && this.bestCombo >= 10) {
                  this.pendingAchievements = UiUtil.append(this.pendingAchievements, 4);
               }
            }

            if(GameData.playerData.rage < 100) {
               if(GameData.playerData.rage + 4 <= 100) {
                  GameData.playerData.rage += 4;
               } else {
                  GameData.playerData.rage = 100;
               }
            }
         }

         this.phase = 4;
         return;
      }

      // A side acts again while the other's timeLock is above zero or the board was rebuilt;
      // otherwise the turn passes. The enemy's swap is drawn at random from moves now, unless its
      // rage is full, in which case phase 0 sends it to its skill cards.
      if(this.enemy.shownHp > 0 && GameData.playerData.shownHp > 0) {
         if(this.turn == 1) {
            ++this.enemyTurnCount;
            if(GameData.playerData.timeLock <= 0 && !regenerated) {
               this.turn = 0;
            } else {
               if(this.enemy.rage < 100) {
                  this.pendingPair = null;
                  this.pendingPair = moves[Gfx.random(0, moves.length - 1)];
               }

               this.turn = 1;
            }
         } else {
            ++this.playerTurnCount;
            if(this.enemy.timeLock <= 0 && !regenerated) {
               if(this.enemy.rage < 100) {
                  this.pendingPair = null;
                  this.pendingPair = moves[Gfx.random(0, moves.length - 1)];
               }

               this.turn = 1;
            } else {
               // Achievement 11 is queued whenever the player keeps the turn, whether through the
               // time lock or a rebuilt board.
               if(!UiUtil.contains(GameData.unlockedIds, 11)) {
                  this.pendingAchievements = UiUtil.append(this.pendingAchievements, 11);
               }

               this.turn = 0;
            }
         }

         // Puts the turn banner back off the right edge and resets the combo for the new turn.
         this.introX = GameConfig.screenSize[0] + 81;
         this.phase = 0;
         this.comboCount = 0;
      } else {
         // Enemy death leads to the victory screen; player death is checked afterwards and
         // overrides it, so if both reach zero the battle is lost. With SaveData.unlocked a defeat
         // first shows the dialog with endingType 2.
         if(this.enemy.shownHp <= 0) {
            this.enemy.shownHp = 0;
            this.assessRank = this.rateOpponent(GameData.playerData);
            this.phase = 12;
         }

         if(GameData.playerData.shownHp <= 0) {
            GameData.playerData.shownHp = 0;
            if(SaveData.unlocked) {
               this.endingType = 2;
               this.phase = 13;
               return;
            }

            this.phase = 11;
         }
      }
   }

   /**
    * Draws the whole battle each frame and also advances the current phase, so the battle only
    * progresses while paint is called. Order: background and HUD, both stat panels, the phase's
    * board overlay, all visible gems, status marks and floating numbers, then the phase's own
    * logic or screen.
    */
   public final void paint(Graphics g) {
      Gfx.drawImage(g, this.battleBackImage, 0, 0, 20);
      Gfx.drawImage(g, this.slotImage, 0, 0, 20);
      Gfx.drawRegion(g, this.slotImage, 0, 0, this.slotImage.getWidth(), this.slotImage.getHeight(), 2, GameConfig.screenSize[0], 0, 24);
      // The rage bar shows the bottom 11 + 88 * rage / 100 px of the fill image, 55 px at rage 50;
      // anchor 36 is BOTTOM|LEFT here and 40 BOTTOM|RIGHT for the enemy.
      if(GameData.playerData.rage > 0) {
         g.drawRegion(this.slotFillImage, 0, this.slotFillImage.getHeight() - 11 - 88 * GameData.playerData.rage / 100, this.slotFillImage.getWidth(), 11 + 88 * GameData.playerData.rage / 100, 0, 0, this.slotImage.getHeight(), 36);
      }

      if(this.enemy.rage > 0) {
         g.drawRegion(this.slotFillImage, 0, this.slotFillImage.getHeight() - 11 - 88 * this.enemy.rage / 100, this.slotFillImage.getWidth(), 11 + 88 * this.enemy.rage / 100, 0, GameConfig.screenSize[0], this.slotImage.getHeight(), 40);
      }

      Gfx.drawImage(g, this.danderImage, 86, 9, 20);
      Gfx.drawImage(g, this.danderImage, GameConfig.screenSize[0] - 86, 9, 24);
      Gfx.drawAnim(g, this.enemy.portrait, GameConfig.screenSize[0] + this.enemyOffsetX, GameConfig.screenSize[1], true, 0);
      Gfx.drawAnim(g, GameData.playerData.portrait, this.playerOffsetX, GameConfig.screenSize[1], true, 0);
      Gfx.drawImage(g, this.slot2Image, 0, GameConfig.screenSize[1] - this.slot2Image.getHeight(), 20);
      UiUtil.drawFrame(g, this.signImage, this.signImage.getWidth() / 5, this.signImage.getHeight(), GameData.playerData.id - 1, 43, GameConfig.screenSize[1] - 53, 3, 0);
      Gfx.drawImage(g, this.slot3Image, GameConfig.screenSize[0], GameConfig.screenSize[1] - this.slot3Image.getHeight(), 24);
      Gfx.drawImage(g, this.signImage1, GameConfig.screenSize[0], GameConfig.screenSize[1] - this.slot3Image.getHeight(), 24);
      // The combo counter stays on screen for 1000 ms after showFloatText.
      if(System.currentTimeMillis() - this.combTimeStamp < 1000L) {
         g.drawImage(this.combPcImage, this.combPosX, this.combPosY, 3);
         UiUtil.drawNumber(g, this.combValue, this.combPosX + this.combPcImage.getWidth() / 2 + 12, this.combPosY, this.combWordImage, 47, 50, 3);
      }

      if(this.skillBarAnim != null) {
         this.skillBarAnim.x = (short)(GameConfig.screenSize[0] / 2 - 55);
         this.skillBarAnim.y = (short)(GameConfig.screenSize[1] - 21);
         this.skillBarAnim.draw(g);
         // The skill bar animates every third frame only while the player's rage is full and rests
         // on frame 0 otherwise.
         if(GameData.playerData.rage >= 100) {
            if(GameCanvas.instance.frameCounter % 3 == 0) {
               this.skillBarAnim.tick(true);
            }
         } else {
            this.skillBarAnim.setFrame(0);
         }
      }

      Gfx.drawImage(g, this.chooseImage, GameConfig.screenSize[0] / 2 + 4, GameConfig.screenSize[1], 36);
      Gfx.drawImage(g, this.attrImage, 2, 100, 20);
      Gfx.drawImage(g, this.attrImage, GameConfig.screenSize[0] - 2, 100, 24);

      // Player panel for gem types 1 to 4 in a 2×2 grid: type k + 2i + 1 sits at x 55 + 58k + 20i,
      // y 108 + 25i, with its stat from stats[type + 10].
      for(int i = 0; i < 2; ++i) {
         for(int k = 0; k < 2; ++k) {
            // In phase 2 the frame for the selected gem's type uses row 0 of frameImage; every
            // other frame uses row 1.
            if(this.phase == 2) {
               if(this.pieces[this.cellIndex(this.selectedCell / this.rows, this.selectedCell % this.cols)].type == k + (i << 1) + 1) {
                  UiUtil.drawFrame(g, this.frameImage, this.frameImage.getWidth(), this.frameImage.getHeight() / 2, 0, 55 + k * 58 + i * 20, 108 + i * 25, 3, 0);
               } else {
                  UiUtil.drawFrame(g, this.frameImage, this.frameImage.getWidth(), this.frameImage.getHeight() / 2, 1, 55 + k * 58 + i * 20, 108 + i * 25, 3, 0);
               }
            } else {
               UiUtil.drawFrame(g, this.frameImage, this.frameImage.getWidth(), this.frameImage.getHeight() / 2, 1, 55 + k * 58 + i * 20, 108 + i * 25, 3, 0);
            }

            // Types absent from pieceTypes take frames 4 to 7 of dshfImage instead of 0 to 3.
            if(UiUtil.contains(this.pieceTypes, k + (i << 1) + 1)) {
               UiUtil.drawFrame(g, this.dshfImage, this.dshfImage.getWidth() / 4, this.dshfImage.getHeight() / 2, k + (i << 1), 35 + k * 58 + i * 20, 106 + i * 25, 3, 0);
            } else {
               UiUtil.drawFrame(g, this.dshfImage, this.dshfImage.getWidth() / 4, this.dshfImage.getHeight() / 2, k + 4 + (i << 1), 35 + k * 58 + i * 20, 106 + i * 25, 3, 0);
            }

            UiUtil.drawFrame(g, this.dshf1Image, this.dshf1Image.getWidth() / 4, this.dshf1Image.getHeight(), k + (i << 1), 40 + k * 58 + i * 20, 112 + i * 25, 3, 0);
            UiUtil.drawNumber(g, GameData.playerData.stats[k + 11 + (i << 1)], 60 + k * 58 + i * 20, 108 + i * 25, this.whiteWordImage, 12, 15, 3);
         }
      }

      // The same panel for the enemy, shifted to start 173 px from the right edge.
      for(int i = 0; i < 2; ++i) {
         for(int k = 0; k < 2; ++k) {
            if(this.phase == 2) {
               if(this.pieces[this.cellIndex(this.selectedCell / this.rows, this.selectedCell % this.cols)].type == k + (i << 1) + 1) {
                  UiUtil.drawFrame(g, this.frameImage, this.frameImage.getWidth(), this.frameImage.getHeight() / 2, 0, GameConfig.screenSize[0] - 173 + 55 + k * 58 + i * 20, 108 + i * 25, 3, 0);
               } else {
                  UiUtil.drawFrame(g, this.frameImage, this.frameImage.getWidth(), this.frameImage.getHeight() / 2, 1, GameConfig.screenSize[0] - 173 + 55 + k * 58 + i * 20, 108 + i * 25, 3, 0);
               }
            } else {
               UiUtil.drawFrame(g, this.frameImage, this.frameImage.getWidth(), this.frameImage.getHeight() / 2, 1, GameConfig.screenSize[0] - 173 + 55 + k * 58 + i * 20, 108 + i * 25, 3, 0);
            }

            if(UiUtil.contains(this.pieceTypes, k + (i << 1) + 1)) {
               UiUtil.drawFrame(g, this.dshfImage, this.dshfImage.getWidth() / 4, this.dshfImage.getHeight() / 2, k + (i << 1), GameConfig.screenSize[0] - 173 + 35 + k * 58 + i * 20, 106 + i * 25, 3, 0);
            } else {
               UiUtil.drawFrame(g, this.dshfImage, this.dshfImage.getWidth() / 4, this.dshfImage.getHeight() / 2, k + 4 + (i << 1), GameConfig.screenSize[0] - 173 + 35 + k * 58 + i * 20, 106 + i * 25, 3, 0);
            }

            UiUtil.drawFrame(g, this.dshf1Image, this.dshf1Image.getWidth() / 4, this.dshf1Image.getHeight(), k + (i << 1), GameConfig.screenSize[0] - 173 + 40 + k * 58 + i * 20, 112 + i * 25, 3, 0);
            UiUtil.drawNumber(g, this.enemy.stats[k + 11 + (i << 1)], GameConfig.screenSize[0] - 173 + 60 + k * 58 + i * 20, 108 + i * 25, this.whiteWordImage, 12, 15, 3);
         }
      }

      // Types 5 to 7 sit in one row at y 163, 55 px apart, showing stats 15 to 17.
      for(int i = 0; i < 3; ++i) {
         if(this.phase == 2) {
            if(this.pieces[this.cellIndex(this.selectedCell / this.rows, this.selectedCell % this.cols)].type == i + 5) {
               UiUtil.drawFrame(g, this.frame1Image, this.frame1Image.getWidth(), this.frame1Image.getHeight() / 2, 0, 33 + i * 55, 163, 3, 0);
            } else {
               UiUtil.drawFrame(g, this.frame1Image, this.frame1Image.getWidth(), this.frame1Image.getHeight() / 2, 1, 33 + i * 55, 163, 3, 0);
            }
         } else {
            UiUtil.drawFrame(g, this.frame1Image, this.frame1Image.getWidth(), this.frame1Image.getHeight() / 2, 1, 33 + i * 55, 163, 3, 0);
         }

         if(UiUtil.contains(this.pieceTypes, i + 5)) {
            UiUtil.drawFrame(g, this.sdxImage, this.sdxImage.getWidth() / 3, this.sdxImage.getHeight() / 2, i, 19 + i * 55, 163, 3, 0);
         } else {
            UiUtil.drawFrame(g, this.sdxImage, this.sdxImage.getWidth() / 3, this.sdxImage.getHeight() / 2, i + 3, 19 + i * 55, 163, 3, 0);
         }

         UiUtil.drawFrame(g, this.dshf2Image, this.dshf2Image.getWidth(), this.dshf2Image.getHeight() / 3, i, 21 + i * 55, 176, 3, 0);
         UiUtil.drawNumber(g, GameData.playerData.stats[i + 15], 46 + i * 55, 163, this.whiteWordImage, 12, 15, 3);
      }

      for(int i = 0; i < 3; ++i) {
         if(this.phase == 2) {
            if(this.pieces[this.cellIndex(this.selectedCell / this.rows, this.selectedCell % this.cols)].type == i + 5) {
               UiUtil.drawFrame(g, this.frame1Image, this.frame1Image.getWidth(), this.frame1Image.getHeight() / 2, 0, GameConfig.screenSize[0] - 173 + 33 + i * 55, 163, 3, 0);
            } else {
               UiUtil.drawFrame(g, this.frame1Image, this.frame1Image.getWidth(), this.frame1Image.getHeight() / 2, 1, GameConfig.screenSize[0] - 173 + 33 + i * 55, 163, 3, 0);
            }
         } else {
            UiUtil.drawFrame(g, this.frame1Image, this.frame1Image.getWidth(), this.frame1Image.getHeight() / 2, 1, GameConfig.screenSize[0] - 173 + 33 + i * 55, 163, 3, 0);
         }

         if(UiUtil.contains(this.pieceTypes, i + 5)) {
            UiUtil.drawFrame(g, this.sdxImage, this.sdxImage.getWidth() / 3, this.sdxImage.getHeight() / 2, i, GameConfig.screenSize[0] - 173 + 19 + i * 55, 163, 3, 0);
         } else {
            UiUtil.drawFrame(g, this.sdxImage, this.sdxImage.getWidth() / 3, this.sdxImage.getHeight() / 2, i + 3, GameConfig.screenSize[0] - 173 + 19 + i * 55, 163, 3, 0);
         }

         UiUtil.drawFrame(g, this.dshf2Image, this.dshf2Image.getWidth(), this.dshf2Image.getHeight() / 3, i, GameConfig.screenSize[0] - 173 + 21 + i * 55, 176, 3, 0);
         UiUtil.drawNumber(g, this.enemy.stats[i + 15], GameConfig.screenSize[0] - 173 + 46 + i * 55, 163, this.whiteWordImage, 12, 15, 3);
      }

      // Health shows as current over maximum for each side, with anchor 40 right-aligning the
      // current value and 20 left-aligning the maximum.
      g.drawRegion(this.greenWordImage, 170, 0, 17, 20, 0, 128, 332, 3);
      g.drawRegion(this.greenWordImage, 170, 0, 17, 20, 0, GameConfig.screenSize[0] - 128, 332, 3);
      UiUtil.drawNumber(g, GameData.playerData.shownHp, 118, 342, this.greenWordImage, 17, 20, 40);
      UiUtil.drawNumber(g, GameData.playerData.stats[10], 138, 325, this.greenWordImage, 17, 20, 20);
      UiUtil.drawNumber(g, this.enemy.stats[10], GameConfig.screenSize[0] - 128 + 10, 325, this.greenWordImage, 17, 20, 20);
      UiUtil.drawNumber(g, this.enemy.shownHp, GameConfig.screenSize[0] - 128 - 10, 342, this.greenWordImage, 17, 20, 40);
      // Bursts every cleared gem; when the burst of the last listed gem reaches its final frame,
      // the clear becomes flying gems and falling refills in a single pass.
      if(this.phase == 4) {
         for(int i = 0; this.selected != null && i < this.selected.length; ++i) {
            Gfx.drawAnim(g, this.pieces[this.selected[i]].anim, this.pieces[this.selected[i]].x, this.pieces[this.selected[i]].y, false, 0);
            if(i == this.selected.length - 1 && this.pieces[this.selected[i]].anim.frame() >= this.pieces[this.selected[i]].anim.frameLength(0) - 1) {
               short[] cleared = this.selected;
               this.clearedTypes = null;
               short[][] clearedPos = null;
               this.effects = new Effect[cleared.length];

               for(int k = 0; k < cleared.length; ++k) {
                  int topY = this.boardY + this.cellSize / 2;
                  this.pieces[cleared[k]].anim.setFrame(0);
                  clearedPos = UiUtil.append(clearedPos, new short[]{(short)this.pieces[cleared[k]].x, (short)this.pieces[cleared[k]].y});
                  this.clearedTypes = UiUtil.append(this.clearedTypes, this.pieces[cleared[k]].type);
                  this.effects[k] = new Effect();
                  // Healing gems fly to their own side and all others to the opponent, setting
                  // hitPending; the player stands at width - playerPos[0] and the enemy at
                  // playerPos[0].
                  if(this.turn == 0) {
                     if(this.pieces[cleared[k]].type == 5) {
                        this.effects[k].start(this.pieces[cleared[k]].x, this.pieces[cleared[k]].y, GameConfig.screenSize[0] - this.playerPos[0], this.playerPos[1], 8 * this.moveStep);
                     } else {
                        this.hitPending = true;
                        this.effects[k].start(this.pieces[cleared[k]].x, this.pieces[cleared[k]].y, this.playerPos[0], this.playerPos[1], 8 * this.moveStep);
                     }
                  } else if(this.pieces[cleared[k]].type == 5) {
                     this.effects[k].start(this.pieces[cleared[k]].x, this.pieces[cleared[k]].y, this.playerPos[0], this.playerPos[1], 8 * this.moveStep);
                  } else {
                     this.hitPending = true;
                     this.effects[k].start(this.pieces[cleared[k]].x, this.pieces[cleared[k]].y, GameConfig.screenSize[0] - this.playerPos[0], this.playerPos[1], 8 * this.moveStep);
                  }

                  // Cleared pieces are reused as refills stacked above their column: topY starts
                  // at the top cell centre and moves up past any cleared piece already lifted, so
                  // with 46 px cells from y 21 two clears in a column go to -2 and -48.
                  for(int j = 0; this.selected != null && j < this.selected.length; ++j) {
                     if(this.pieces[cleared[k]].x == this.pieces[this.selected[j]].x && this.pieces[this.selected[j]].y < topY) {
                        topY = this.pieces[this.selected[j]].y;
                     }
                  }

                  this.pieces[cleared[k]].y = topY - this.cellSize;
                  // With specialPieceEnabled only a draw above 95 makes the refill a wildcard.
                  if(this.specialPieceEnabled && Gfx.random(0, 100) > 95) {
                     this.pieces[cleared[k]].type = 8;
                  } else {
                     int typeIndex = Gfx.random(0, this.pieceTypes.length - 1);
                     this.pieces[cleared[k]].type = this.pieceTypes[typeIndex];
                  }
               }

               // Wildcard gems count as the first ordinary type cleared with them.
               for(int k = 0; k < this.clearedTypes.length; ++k) {
                  if(this.clearedTypes[k] == 8) {
                     for(int j = 0; j < this.clearedTypes.length; ++j) {
                        if(this.clearedTypes[j] != 8) {
                           this.clearedTypes[k] = this.clearedTypes[j];
                           break;
                        }
                     }
                  }
               }

               // Each piece falls one cell per cleared position below it in its column: refills at
               // -2 and -48 above two clears land at 90 and 44, rows 1 and 0, while pieces below
               // every clear keep their y.
               for(int k = 0; k < this.pieces.length; ++k) {
                  this.pieces[k].highlighted = true;
                  byte below = 0;

                  for(int j = 0; j < clearedPos.length; ++j) {
                     if(this.pieces[k].x == clearedPos[j][0] && this.pieces[k].y < clearedPos[j][1]) {
                        ++below;
                     }
                  }

                  this.pieces[k].targetY = (short)(this.pieces[k].y + below * this.cellSize);
               }

               this.phase = 5;
               this.introDone = false;
               this.sinkDone = false;
            }
         }
      } else if(this.phase == 3) {
         // The player's swap advances one step per frame; swapPending decides whether arrival
         // checks for a match.
         this.animateSwap(this.pieces[this.fromIndex], this.pieces[this.toIndex], this.swapPending);
      } else if(this.phase == 2) {
         // The selection marker sits on the chosen cell's centre, 3 px lower.
         int row = this.selectedCell / this.rows;
         int col = this.selectedCell % this.cols;
         Gfx.drawAnim(g, this.chooseAnim, this.boardX + col * this.cellSize + this.cellSize / 2, this.boardY + row * this.cellSize + this.cellSize / 2 + 3, true, 0);
      } else if(this.phase == 1 && System.currentTimeMillis() - this.lastTime > 5000L && this.matchMoves != null) {
         // After 5000 ms idle, the hint marks the piece that the move at hintIndex would shift.
         Gfx.drawAnim(g, this.hintAnim, this.pieces[this.matchMoves[this.hintIndex][0]].x, this.pieces[this.matchMoves[this.hintIndex][0]].y, true, 0);
      }

      // Gem type t draws frame t - 1 of the eight-frame fireImage strip, so the wildcard is the
      // last frame.
      for(int i = 0; i < this.pieces.length; ++i) {
         if(this.pieces[i].highlighted) {
            UiUtil.drawFrame(g, this.fireImage, this.fireImage.getWidth() / 8, this.fireImage.getHeight(), this.pieces[i].type - 1, this.pieces[i].x, this.pieces[i].y, 3, 0);
         }
      }

      // Status marks are drawn at each fighter's standing spot, player mirrored on the left.
      this.drawStatus(g, GameData.playerData, GameConfig.screenSize[0] - this.playerPos[0], this.playerPos[1]);
      this.drawStatus(g, this.enemy, this.playerPos[0], this.playerPos[1]);
      // Floating numbers rise 2 px per frame and show while their age is at most 15, eight frames
      // in all; once none is left the four arrays are dropped together.
      if(this.floatValues != null) {
         boolean anyActive = false;

         for(byte k = 0; k < this.floatValues.length; ++k) {
            if(this.floatAge[k] <= 15) {
               short y = this.floatY[k];
               if(this.floatAge[k] > 0) {
                  y -= this.floatAge[k];
               }

               // Losses use the damage digits, gains the healing digits led by frame 10 of the
               // same strip, and zero the dodge image loaded on first use.
               if(this.floatValues[k] < 0) {
                  UiUtil.drawNumber(g, this.floatValues[k], this.floatX[k], y - 10, this.dropBloodImage, 31, 29, 33);
               } else if(this.floatValues[k] > 0) {
                  UiUtil.drawFrame(g, this.addBloodImage, 31, 29, 10, this.floatX[k] - UiUtil.digitCount(this.floatValues[k]) * 31 / 2 - 15, y - 10, 33, 0);
                  UiUtil.drawNumber(g, this.floatValues[k], this.floatX[k], y - 10, this.addBloodImage, 31, 29, 33);
               } else {
                  if(this.woshanImage == null) {
                     this.woshanImage = ImageLoader.load("/pic/woshan.gf");
                  }

                  g.drawImage(this.woshanImage, this.floatX[k], y - 10, 33);
               }

               this.floatAge[k] += 2;
               anyActive = true;
            }
         }

         if(!anyActive) {
            this.floatValues = null;
            this.floatX = null;
            this.floatY = null;
            this.floatAge = null;
         }
      }

      if(this.phase == 5) {
         this.updateCascade(g);
      } else if(this.phase == 10) {
         // Animates the enemy's chosen swap, always checking for a match on arrival.
         this.animateSwap(this.pieces[this.pendingPair[0]], this.pieces[this.pendingPair[1]], true);
      } else if(this.phase == 0) {
         // Turn banner: slides in at 12 * moveStep, 192 px a frame, to the screen centre and
         // stamps introStart there, waits 500 ms, then slides out to -81.
         if(this.introX > GameConfig.screenSize[0] / 2) {
            if(this.introX - GameConfig.screenSize[0] / 2 > 12 * this.moveStep) {
               this.introX -= 12 * this.moveStep;
            } else {
               this.introX = GameConfig.screenSize[0] / 2;
               this.introStart = System.currentTimeMillis();
            }
         }

         if(System.currentTimeMillis() - this.introStart >= 500L && this.introX <= GameConfig.screenSize[0] / 2 && this.introX > -81) {
            if(this.introX + 81 > 12 * this.moveStep) {
               this.introX -= 12 * this.moveStep;
            } else {
               this.introX = -81;
            }
         }

         if(this.turn == 0) {
            g.drawImage(this.woActionImage, this.introX, this.introY, 3);
         } else if(this.turn == 1) {
            g.drawImage(this.enemyActionImage, this.introX, this.introY, 3);
         }

         // Once the banner is out, the side about to act has its statuses ticked; poison damage
         // from tickStatus is committed to shownHp here and can end the battle.
         if(this.introX == -81) {
            if(this.turn == 0) {
               this.tickStatus(GameData.playerData, this.enemy);
               GameData.playerData.shownHp = GameData.playerData.targetHp;
               if(GameData.playerData.shownHp <= 0) {
                  GameData.playerData.shownHp = 0;
                  if(SaveData.unlocked) {
                     this.endingType = 2;
                     this.phase = 13;
                     return;
                  }

                  this.phase = 11;
                  return;
               }

               this.phase = 1;
               this.lastTime = System.currentTimeMillis();
               return;
            }

            if(this.turn == 1) {
               this.tickStatus(this.enemy, GameData.playerData);
               this.enemy.shownHp = this.enemy.targetHp;
               if(this.enemy.shownHp <= 0) {
                  // Only poison can lower the enemy's health at this point, so reaching zero here
                  // queues achievement 13.
                  if(!UiUtil.contains(GameData.unlockedIds, 13)) {
                     this.pendingAchievements = UiUtil.append(this.pendingAchievements, 13);
                  }

                  this.enemy.shownHp = 0;
                  this.assessRank = this.rateOpponent(GameData.playerData);
                  this.phase = 12;
                  return;
               }

               // A full-rage enemy opens its skill cards instead of swapping; skillStart times the
               // 2000 ms before it picks.
               if(this.enemy.rage >= 100) {
                  this.leftReady = false;
                  this.rightReady = false;
                  this.skillAnimLeft.setFrame(0);
                  this.skillAnimRight.setFrame(0);
                  this.phase = 6;
                  this.skillStart = System.currentTimeMillis();
                  return;
               }

               this.phase = 10;
            }
         }
      } else if(this.phase == 12) {
         // Victory screen images load on first use; the experience shown is the enemy's stats[1],
         // doubled unless the hero's role id * 100 + 2 is among GameData.luckyCodes, as onPress
         // pays it.
         if(this.battleWinImage == null) {
            this.battleWinImage = ImageLoader.load("/pic/battlewin.gf");
         }

         if(this.yiwImage == null) {
            this.yiwImage = ImageLoader.load("/pic/yiw.gf");
         }

         if(this.assessImage == null) {
            this.assessImage = ImageLoader.load("/pic/assess.gf");
         }

         g.drawImage(this.battleWinImage, (GameConfig.screenSize[0] - this.battleWinImage.getWidth()) / 2, (GameConfig.screenSize[1] - this.battleWinImage.getHeight()) / 2 - 15, 20);
         UiUtil.drawNumber(g, this.bestDamage, 263, 100, this.whiteWordImage, 12, 15, 33);
         UiUtil.drawNumber(g, this.bestCombo, 263, 126, this.whiteWordImage, 12, 15, 33);
         if(GameCanvas.instance.battleScreen.heroSave != null && GameCanvas.instance.battleScreen.heroSave.role != null) {
            if(UiUtil.containsValue(GameData.luckyCodes, GameCanvas.instance.battleScreen.heroSave.role.id * 100 + 2)) {
               UiUtil.drawNumber(g, this.enemy.stats[1], 263, 152, this.whiteWordImage, 12, 15, 33);
            } else {
               UiUtil.drawNumber(g, 2 * this.enemy.stats[1], 263, 152, this.whiteWordImage, 12, 15, 33);
            }
         }

         UiUtil.drawNumber(g, this.rewardGold, 263, 178, this.whiteWordImage, 12, 15, 33);
         UiUtil.drawFrame(g, this.assessImage, this.assessImage.getWidth() / 4, this.assessImage.getHeight(), this.assessRank, 459, 121, 3, 0);
         // Before the prize box is tapped it flashes; afterwards the prize pictures cycle randomly
         // for 2000 ms without showing the same one twice in a row, and the picture left standing
         // is the prize onPress awards.
         if(!this.rewardPlayed) {
            Gfx.drawAnim(g, this.flashAnim, (GameConfig.screenSize[0] - this.battleWinImage.getWidth()) / 2 + 318, (GameConfig.screenSize[1] - this.battleWinImage.getHeight()) / 2 - 15 + 189, true, 0);
            g.drawImage(this.yiwImage, (GameConfig.screenSize[0] - this.battleWinImage.getWidth()) / 2 + 318, (GameConfig.screenSize[1] - this.battleWinImage.getHeight()) / 2 - 15 + 189, 3);
            return;
         }

         g.drawImage(this.rewardImages[this.rewardIndex], (GameConfig.screenSize[0] - this.battleWinImage.getWidth()) / 2 + 318, (GameConfig.screenSize[1] - this.battleWinImage.getHeight()) / 2 - 15 + 189, 3);
         if(System.currentTimeMillis() - this.rewardStart < 2000L) {
            this.rewardIndex = (byte)Gfx.randomExcept(0, this.rewardIds.length - 1, this.rewardIndex);
            return;
         }

         Gfx.drawAnim(g, this.hintOutAnim, GameConfig.screenSize[0] / 2, (GameConfig.screenSize[1] - this.battleWinImage.getHeight()) / 2 - 15 + this.battleWinImage.getHeight() - 30, true, 0);
      } else if(this.phase == 11) {
         if(this.battleLostImage == null) {
            this.battleLostImage = ImageLoader.load("/pic/battlelost.gf");
         }

         // The loss image is drawn only on the visible half of each 500 ms blink.
         if(Gfx.blink(500)) {
            g.drawImage(this.battleLostImage, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, 3);
         }
      } else if(this.phase == 13) {
         if(this.tk01Image == null) {
            this.tk01Image = ImageLoader.load("/pic/tk01.gf");
         }

         if(this.tk02Image == null) {
            this.tk02Image = ImageLoader.load("/pic/tk02.gf");
         }

         g.drawImage(this.tk01Image, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - 10, 3);
         // tk02Image holds seven stacked frames; frame 5 is drawn for endingType 1 and frame 6 for
         // endingType 2.
         if(this.endingType == 1) {
            UiUtil.drawFrame(g, this.tk02Image, this.tk02Image.getWidth(), this.tk02Image.getHeight() / 7, 5, GameConfig.screenSize[0] / 2 + 15, GameConfig.screenSize[1] / 2 - 10 - this.tk01Image.getHeight() / 2 + 45, 3, 0);
         } else if(this.endingType == 2) {
            UiUtil.drawFrame(g, this.tk02Image, this.tk02Image.getWidth(), this.tk02Image.getHeight() / 7, 6, GameConfig.screenSize[0] / 2 + 15, GameConfig.screenSize[1] / 2 - 10 - this.tk01Image.getHeight() / 2 + 45, 3, 0);
         }
      } else if(this.phase == 6) {
         // Skill cards: the left card plays first and the right one starts only once it finishes,
         // each stepping every second frame.
         if(this.skillAnimLeft != null) {
            if(this.skillAnimLeft.frame() >= this.skillAnimLeft.frameTotal() - 1) {
               this.leftReady = true;
            }

            this.skillAnimLeft.x = (short)(GameConfig.screenSize[0] / 2 - 100);
            this.skillAnimLeft.y = (short)(GameConfig.screenSize[1] / 2);
            this.skillAnimLeft.draw(g);
            if(GameCanvas.instance.frameCounter % 2 == 0) {
               this.skillAnimLeft.tick(false);
            }
         }

         if(this.skillAnimRight != null && this.leftReady) {
            if(this.skillAnimRight.frame() >= this.skillAnimRight.frameTotal() - 1) {
               this.rightReady = true;
            }

            this.skillAnimRight.x = (short)(GameConfig.screenSize[0] / 2 + 100);
            this.skillAnimRight.y = (short)(GameConfig.screenSize[1] / 2);
            this.skillAnimRight.draw(g);
            if(GameCanvas.instance.frameCounter % 2 == 0) {
               this.skillAnimRight.tick(false);
            }
         }

         // The enemy waits for both cards and 2000 ms, then picks one of its two skills at random:
         // the four board-clearing skills go to target choice in phase 7, the rest empty its rage
         // and play in phase 9.
         Fighter caster = GameData.playerData;
         if(this.turn != 0) {
            caster = this.enemy;
            if(this.leftReady && this.rightReady && System.currentTimeMillis() - this.skillStart >= 2000L) {
               this.selectedSkill = this.enemy.skills[Gfx.random(0, 1)];
               if(!this.selectedSkill.name.equals("属性破击") && !this.selectedSkill.name.equals("横排破击") && !this.selectedSkill.name.equals("竖排破击") && !this.selectedSkill.name.equals("十字破击")) {
                  this.enemy.rage = 0;
                  this.phase = 9;
               } else {
                  this.phase = 7;
               }
            }
         }

         // Each card shows the caster's skill name as frame type - 1, its picture, and its
         // description wrapped at 145 px in white, 0xFFFFFF.
         if(this.leftReady) {
            UiUtil.drawFrame(g, this.skillNameImage, 76, 21, caster.skills[0].type - 1, GameConfig.screenSize[0] / 2 - 100, 93, 33, 0);
            g.drawImage(caster.skills[0].image, GameConfig.screenSize[0] / 2 - 100, 145, 3);
            String[] lines = UiUtil.wrapText(caster.skills[0].desc, 145);

            for(int i = 0; i < lines.length; ++i) {
               UiUtil.drawText(g, lines[i], GameConfig.screenSize[0] / 2 - 100 - 82 + 12, 220 + (UiUtil.fontHeight + 1) * i, 16777215, 0, 20);
            }
         }

         if(this.rightReady) {
            UiUtil.drawFrame(g, this.skillNameImage, 76, 21, caster.skills[1].type - 1, GameConfig.screenSize[0] / 2 - 100 + 200, 93, 33, 0);
            g.drawImage(caster.skills[1].image, GameConfig.screenSize[0] / 2 - 100 + 200, 145, 3);
            String[] lines = UiUtil.wrapText(caster.skills[1].desc, 145);

            for(int i = 0; i < lines.length; ++i) {
               UiUtil.drawText(g, lines[i], GameConfig.screenSize[0] / 2 - 100 + 200 - 82 + 12, 220 + (UiUtil.fontHeight + 1) * i, 16777215, 0, 20);
            }
         }
      } else if(this.phase == 7) {
         // Only the enemy's target is picked here; the player's comes from a tap in onPress.
         if(this.turn == 1) {
            if(this.selectedSkill.name.equals("属性破击")) {
               // The enemy aims at the most common gem type on the board.
               short[] counts = new short[7];

               for(int i = 0; i < this.pieces.length; ++i) {
                  if(this.pieces[i].type < 8) {
                     ++counts[this.pieces[i].type - 1];
                  }
               }

               // Strict > keeps the lowest type on a tie, and pendingTo becomes the first slot
               // holding that type.
               short most = 0;
               int mostType = 0;

               for(int k = 0; k < counts.length; ++k) {
                  if(counts[k] > most) {
                     most = counts[k];
                     mostType = k;
                  }
               }

               for(int k = 0; k < this.pieces.length; ++k) {
                  if(this.pieces[k].type == mostType + 1) {
                     this.pendingTo = (short)k;
                     break;
                  }
               }
            } else {
               // The row, column and cross skills aim at a random slot.
               this.pendingTo = (short)Gfx.random(0, this.pieces.length - 1);
            }

            this.enemy.rage = 0;
            this.useSkill();
         }
      } else if(this.phase == 9) {
         // The buff animation plays once at the screen centre, then the skill is applied.
         if(this.winAnim != null) {
            Gfx.drawAnim(g, this.winAnim, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2, false, 0);
            if(this.winAnim.frame() >= this.winAnim.frameLength(0) - 1) {
               this.winAnim.setFrame(0);
               this.useSkill();
            }
         }
      } else if(this.phase == 8) {
         // Offers the gem types for conversion, each in a 60 px slot matching the hit areas
         // onPress uses.
         Gfx.fillPanel(g, GameConfig.screenSize[0] / 2 - 120, GameConfig.screenSize[1] / 2 - 30, 240, 60, 1317669, 15788720, 80, true);

         for(int i = 0; i < this.skillChoices.length; ++i) {
            UiUtil.drawFrame(g, this.fireImage, this.fireImage.getWidth() / 8, this.fireImage.getHeight(), this.skillChoices[i] - 1, GameConfig.screenSize[0] / 2 - 120 + 30 + i * 60, GameConfig.screenSize[1] / 2, 3, 0);
         }
      }
   }

   /**
    * Draws poison and weakness animations on a fighter and a blinking row of buff icons: one
    * shield icon at most, the first active of reduce, hide, reverse, reflect and heat, plus icon 5
    * for the time lock. Ids below 6 draw the row leftward from x 152, others rightward from width
    * - 152.
    */
   private void drawStatus(Graphics g, Fighter fighter, int x, int y) {
      if(fighter.duAnim != null && fighter.duAnim.active) {
         Gfx.drawAnim(g, fighter.duAnim, x, y, true, 0);
      }

      if(fighter.weakAnim != null && fighter.weakAnim.active) {
         Gfx.drawAnim(g, fighter.weakAnim, x, y, true, 0);
      }

      short[] icons = null;
      if(fighter.reduceTurns > 0) {
         icons = UiUtil.append((short[])null, 1);
      } else if(fighter.hideTurns > 0) {
         icons = UiUtil.append((short[])null, 2);
      } else if(fighter.reverseTurns > 0) {
         icons = UiUtil.append((short[])null, 3);
      } else if(fighter.reflectTurns > 0) {
         icons = UiUtil.append((short[])null, 4);
      } else if(fighter.heatTurns > 0) {
         icons = UiUtil.append((short[])null, 6);
      }

      if(fighter.timeLock > 0) {
         icons = UiUtil.append(icons, 5);
      }

      // Icons appear while Gfx.blink(500) is false, so they flash in step with the loss screen's
      // blink.
      if(icons != null && !Gfx.blink(500)) {
         if(fighter.id < 6) {
            for(int i = 0; i < icons.length; ++i) {
               if(icons[i] > 0) {
                  UiUtil.drawFrame(g, this.bfpicImage, this.bfpicImage.getWidth() / 6, this.bfpicImage.getHeight(), icons[i] - 1, 152 - (this.bfpicImage.getWidth() / 6 + 3) * i, GameConfig.screenSize[1] - 70, 3, 0);
               }
            }

            return;
         }

         for(int i = 0; i < icons.length; ++i) {
            if(icons[i] > 0) {
               UiUtil.drawFrame(g, this.bfpicImage, this.bfpicImage.getWidth() / 6, this.bfpicImage.getHeight(), icons[i] - 1, GameConfig.screenSize[0] - 152 + (this.bfpicImage.getWidth() / 6 + 3) * i, GameConfig.screenSize[1] - 70, 3, 0);
            }
         }
      }
   }

   /**
    * Arms the combo counter that paint shows for 1000 ms; the y argument is ignored and the
    * counter always sits at y 64.
    */
   private void showFloatText(long time, short value, int x, int y) {
      this.combPosX = (short)x;
      this.combPosY = 64;
      this.combTimeStamp = time;
      this.combValue = value;
   }

   /**
    * Adds one floating number; the four arrays stay index-aligned and paint clears them together
    * once all have aged out.
    */
   private void addFloat(int value, int x, int y) {
      this.floatValues = UiUtil.append(this.floatValues, value);
      this.floatX = UiUtil.append(this.floatX, x);
      this.floatY = UiUtil.append(this.floatY, y);
      this.floatAge = UiUtil.append(this.floatAge, 0);
   }

   // Counts down the status effects at the start of a fighter's turn; poison deals damage here.
   private void tickStatus(Fighter target, Fighter other) {
      // Poison costs three times the other fighter's stats[16] per tick, so 12 there means 36
      // damage, shown now and committed to shownHp by paint.
      if(target.duTurns > 0) {
         --target.duTurns;
         target.targetHp -= other.stats[16] * 3;
         this.addFloat(target.targetHp - target.shownHp, target.posX, target.posY);
      }

      if(target.duTurns == 0 && target.duAnim != null) {
         target.duAnim.active = false;
      }

      if(target.weakTurns > 0) {
         --target.weakTurns;
      }

      if(target.weakTurns == 0 && target.weakAnim != null) {
         target.weakAnim.active = false;
      }

      if(target.reduceTurns > 0) {
         --target.reduceTurns;
      }

      if(target.hideTurns > 0) {
         --target.hideTurns;
      }

      if(target.reverseTurns > 0) {
         --target.reverseTurns;
      }

      if(target.reflectTurns > 0) {
         --target.reflectTurns;
      }

      if(target.heatTurns > 0) {
         --target.heatTurns;
      }

      // The other fighter's lock counts down at this fighter's turn start: a lock of 2 cast by the
      // player gives two more player turns before the enemy moves again.
      if(other.timeLock > 0) {
         --other.timeLock;
      }
   }

   /**
    * Turns (row, col) into the slot of the piece centred there; returns 0, not -1, when no piece
    * rests on that centre.
    */
   private int cellIndex(int row, int col) {
      int index = 0;

      for(int i = 0; i < this.pieces.length; ++i) {
         if(this.pieces[i].x == this.boardX + this.cellSize / 2 + col * this.cellSize && this.pieces[i].y == this.boardY + this.cellSize / 2 + row * this.cellSize) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Pairs the cell chosen in phase 2 with the cursor cell: orthogonal neighbours start the swap
    * in phase 3 with a match check, any other cell becomes the new selection, and the same cell
    * does nothing.
    */
   private void trySwap() {
      boolean adjacent = false;
      // Cell numbers split as row = n / 6 and col = n % 6, so 14 is row 2, column 2.
      int fromRow = this.selectedCell / this.rows;
      int fromCol = this.selectedCell % this.cols;
      int toRow = this.cursor / this.rows;
      int toCol = this.cursor % this.cols;
      if(fromRow == toRow && fromCol == toCol) {
         return;
      }

      if(fromRow == toRow) {
         if(Math.abs(toCol - fromCol) == 1) {
            adjacent = true;
         } else {
            this.selectedCell = this.cursor;
         }
      } else if(fromCol == toCol) {
         if(Math.abs(toRow - fromRow) == 1) {
            adjacent = true;
         } else {
            this.selectedCell = this.cursor;
         }
      } else {
         this.selectedCell = this.cursor;
      }

      if(adjacent) {
         this.fromIndex = this.cellIndex(fromRow, fromCol);
         this.toIndex = this.cellIndex(toRow, toCol);
         if(this.fromIndex == this.toIndex) {
            return;
         }

         this.swapPending = true;
         this.phase = 3;
      }
   }

   // Scores best hit, best combo and remaining health; 0 is the best rank, 3 the worst.
   private byte rateOpponent(Fighter fighter) {
      // Each of three measures adds 10, 15, 25 or 35 points: best hit 60 gives 25, best combo 3
      // gives 25, 40 % health left gives 15, total 65, rank 1; 76 or more is rank 0.
      int score = 0;
      if(this.bestDamage <= 15) {
         score += 10;
      } else if(this.bestDamage <= 50) {
         score += 15;
      } else if(this.bestDamage <= 100) {
         score += 25;
      } else {
         score += 35;
      }

      if(this.bestCombo <= 0) {
         score += 10;
      } else if(this.bestCombo <= 2) {
         score += 15;
      } else if(this.bestCombo <= 4) {
         score += 25;
      } else {
         score += 35;
      }

      // Health is compared as a whole percent of the maximum, so 99 of 500 is 19 % and earns 10.
      if(fighter.shownHp * 100 / fighter.stats[10] <= 20) {
         score += 10;
      } else if(fighter.shownHp * 100 / fighter.stats[10] <= 50) {
         score += 15;
      } else if(fighter.shownHp * 100 / fighter.stats[10] <= 90) {
         score += 25;
      } else {
         score += 35;
      }

      int rank;
      if(score <= 40) {
         rank = 3;
      } else if(score <= 55) {
         rank = 2;
      } else if(score <= 75) {
         rank = 1;
      } else {
         rank = 0;
      }

      return (byte)rank;
   }

   /**
    * Routes a tap by phase; taps do nothing in phases 0, 3, 4, 5, 9 and 10, and in phase 6 during
    * the enemy's turn.
    */
   public final void onPress(int x, int y) {
      if(this.inputMode == 1) {
         if(this.phase == 8) {
            for(int i = 0; i < this.skillChoices.length; ++i) {
               // Choice i covers 60×60 px from centre - 120 + 60i, matching the icons drawn in
               // phase 8.
               if(UiUtil.inRect(GameConfig.screenSize[0] / 2 - 120 + i * 60, GameConfig.screenSize[1] / 2 - 30, 60, 60, x, y, 0, 0)) {
                  this.chosenIndex = (byte)i;
                  GameData.playerData.rage = 0;
                  this.useSkill();
               }
            }

            return;
         }

         if(this.phase == 7) {
            // Taps exactly on a grid line are ignored; col and row come out 1-based, so a tap 50
            // px right of and 10 px below the board corner with 46 px cells is col 2, row 1, cell
            // 1.
            if(UiUtil.inRect(this.boardX, this.boardY, this.cols * this.cellSize, this.rows * this.cellSize, x, y, 0, 0) && (x - this.boardX) % this.cellSize != 0 && (y - this.boardY) % this.cellSize != 0) {
               int col = (x - this.boardX) / this.cellSize + 1;
               int row = (y - this.boardY) / this.cellSize + 1;
               this.pendingTo = (short)this.cellIndex(((row - 1) * 6 + col - 1) / this.rows, ((row - 1) * 6 + col - 1) % this.cols);
               // Wildcards cannot be targeted; gem conversion first asks for the new type,
               // offering each type in pieceTypes other than the target's and 8.
               if(this.pieces[this.pendingTo].type != 8) {
                  if(this.selectedSkill.name.equals("宝石转换")) {
                     this.skillChoices = null;

                     for(int i = 0; i < this.pieceTypes.length; ++i) {
                        if(this.pieceTypes[i] != this.pieces[this.pendingTo].type && this.pieceTypes[i] != 8) {
                           this.skillChoices = UiUtil.append(this.skillChoices, this.pieceTypes[i]);
                        }
                     }

                     this.chosenIndex = 0;
                     this.phase = 8;
                     return;
                  }

                  GameData.playerData.rage = 0;
                  this.useSkill();
               }

               return;
            }
         } else if(this.phase != 1 && this.phase != 2) {
            if(this.phase != 12 && this.phase != 11) {
               // Dialog buttons are 65×40 at the bottom corners of tk01Image: the left confirms,
               // leaving the battle for a flee or calling MapScreen2.goTo(3) for a defeat; the
               // right cancels a flee back to idle or turns a defeat into the loss screen.
               if(this.phase == 13) {
                  if(UiUtil.inRect((GameConfig.screenSize[0] - this.tk01Image.getWidth()) / 2, (GameConfig.screenSize[1] + this.tk01Image.getHeight()) / 2 - 10 - 40, 65, 40, x, y, 0, 0)) {
                     if(this.endingType == 1) {
                        GameCanvas.instance.battleScreen.leave();
                        return;
                     }

                     if(this.endingType == 2) {
                        MapScreen2.goTo(3);
                        return;
                     }
                  } else if(UiUtil.inRect((GameConfig.screenSize[0] + this.tk01Image.getWidth()) / 2 - 65, (GameConfig.screenSize[1] + this.tk01Image.getHeight()) / 2 - 10 - 40, 65, 40, x, y, 0, 0)) {
                     if(this.endingType == 1) {
                        this.lastTime = System.currentTimeMillis();
                        this.phase = 1;
                        return;
                     }

                     this.phase = 11;
                     return;
                  }
               } else if(this.phase == 6 && this.turn == 0 && this.leftReady && this.rightReady) {
                  // The left and right halves of a 400 px wide area from y 100 pick skill 0 or 1;
                  // board skills and gem conversion wait for a target in phase 7, the others empty
                  // rage and play in phase 9.
                  this.selectedSkill = null;
                  if(UiUtil.inRect(GameConfig.screenSize[0] / 2 - 200, 100, 200, GameConfig.screenSize[1] - 200, x, y, 0, 0)) {
                     this.selectedSkill = GameData.playerData.skills[0];
                  } else if(UiUtil.inRect(GameConfig.screenSize[0] / 2, 100, 200, GameConfig.screenSize[1] - 200, x, y, 0, 0)) {
                     this.selectedSkill = GameData.playerData.skills[1];
                  }

                  if(this.selectedSkill != null) {
                     if(this.selectedSkill.name.equals("属性破击") || this.selectedSkill.name.equals("横排破击") || this.selectedSkill.name.equals("竖排破击") || this.selectedSkill.name.equals("十字破击") || this.selectedSkill.name.equals("宝石转换")) {
                        this.phase = 7;
                        return;
                     }

                     GameData.playerData.rage = 0;
                     this.phase = 9;
                  }
               }
            } else if(this.phase == 12) {
               if(!this.rewardPlayed) {
                  // The first tap on the prize box draws up to six prizes from the reward row for
                  // the enemy's level, stats[0] - 1, using the last row for higher levels, and
                  // starts the 2000 ms cycle; a bag of 24 or more items only gets a warning here.
                  if(UiUtil.inRect((GameConfig.screenSize[0] - this.battleWinImage.getWidth()) / 2 + 295, (GameConfig.screenSize[1] - this.battleWinImage.getHeight()) / 2 - 15 + 165, 47, 47, x, y, 0, 0)) {
                     int tier = this.enemy.stats[0] - 1;
                     if(this.enemy.stats[0] > GameData.rewardTable.length) {
                        tier = GameData.rewardTable.length - 1;
                     }

                     if(GameData.rewardTable[tier].length > 6) {
                        this.rewardIds = Gfx.pickRandom(GameData.rewardTable[tier], 6);
                     } else {
                        this.rewardIds = GameData.rewardTable[tier];
                     }

                     this.rewardImages = new Image[this.rewardIds.length];

                     for(int i = 0; i < this.rewardIds.length; ++i) {
                        this.rewardImages[i] = ImageLoader.load(new StringBuffer().append("/equip/").append(GameData.equipTable[GameData.equipIndex(this.rewardIds[i])][2]).append(".gf").toString());
                     }

                     this.rewardStart = System.currentTimeMillis();
                     this.rewardPlayed = true;
                     if(GameData.itemList != null && GameData.itemList.length >= 24) {
                        GameCanvas.instance.showMessage("背包已满，本次战斗不获得装备", 10);
                     }

                     return;
                  }
               } else {
                  // A tap during the cycle moves rewardStart back 2000 ms, so cycling stops on the
                  // next frame.
                  if(System.currentTimeMillis() - this.rewardStart < 2000L) {
                     this.rewardStart -= 2000L;
                     return;
                  }

                  // Confirm button: pays gold and experience with the same doubling rule as the
                  // victory screen, levels up, stores the prize, records stars and achievements,
                  // then leaves or shows the first achievement.
                  if(UiUtil.inRect(265, 263, 111, 24, x, y, 0, 0)) {
                     GameData.gold += this.rewardGold;
                     if(GameCanvas.instance.battleScreen.heroSave != null) {
                        if(UiUtil.containsValue(GameData.luckyCodes, GameCanvas.instance.battleScreen.heroSave.role.id * 100 + 2)) {
                           GameData.playerData.stats[1] += this.enemy.stats[1];
                        } else {
                           GameData.playerData.stats[1] += 2 * this.enemy.stats[1];
                        }
                     }

                     // Levelling needs level * (3 * level + 67) experience in stats[1], 410 at
                     // level 5; experience resets to 0, so one level at most is gained per win,
                     // and stats[2] grows by the hero's growth entry at id - 1.
                     if(GameData.playerData.stats[1] >= GameData.playerData.stats[0] * (GameData.playerData.stats[0] * 3 + 67)) {
                        GameData.playerData.stats[1] = 0;
                        GameData.playerData.stats[0]++;
                        short[] growth = {51, 42, 34, 37, 63};
                        GameData.playerData.stats[2] += growth[GameData.playerData.id - 1];
                     }

                     GameCanvas.instance.battleScreen.heroSave.state = 2;
                     // The prize is rewardIds[rewardIndex], the picture the cycle stopped on, and
                     // it is only stored while the bag holds fewer than 24 items.
                     if(GameData.itemList == null || GameData.itemList != null && GameData.itemList.length < 24) {
                        GameData.itemIds = UiUtil.append(GameData.itemIds, this.rewardIds[this.rewardIndex]);
                        GameData.itemList = GameData.addItem(GameData.itemList, new Equip(this.rewardIds[this.rewardIndex]));
                     }

                     GameData.saveFighter(GameData.playerData);
                     // Ranks 0, 1 and 2 earn 3, 2 and 1 stars; a rank-3 win records nothing, and
                     // an existing record only ever rises.
                     if(this.assessRank < 3) {
                        int found = -1;

                        for(int i = 0; GameData.battleRecords != null && i < GameData.battleRecords.length; ++i) {
                           if(GameData.battleRecords[i][0] == GameCanvas.instance.battleScreen.heroSave.role.id) {
                              found = i;
                              break;
                           }
                        }

                        if(found < 0) {
                           int stars = 1;
                           if(this.assessRank == 0) {
                              stars = 3;
                           } else if(this.assessRank == 1) {
                              stars = 2;
                           } else if(this.assessRank == 2) {
                              stars = 1;
                           }

                           GameData.battleRecords = UiUtil.append(GameData.battleRecords, new short[]{GameCanvas.instance.battleScreen.heroSave.role.id, (short)stars});
                        } else {
                           int stars = 1;
                           if(this.assessRank == 0) {
                              stars = 3;
                           } else if(this.assessRank == 1) {
                              stars = 2;
                           } else if(this.assessRank == 2) {
                              stars = 1;
                           }

                           if(stars > GameData.battleRecords[found][1]) {
                              GameData.battleRecords[found][1] = (short)stars;
                           }
                        }
                     }

                     // unlockAchievements also counts this win in winCount; every queued id goes
                     // into unlockedIds, and the first id minus 1 is handed on as rank with
                     // showAchievement set instead of leaving.
                     this.unlockAchievements();
                     if(this.pendingAchievements != null) {
                        for(int i = 0; i < this.pendingAchievements.length; ++i) {
                           GameData.unlockedIds = UiUtil.append(GameData.unlockedIds, this.pendingAchievements[i]);
                        }

                        GameCanvas.instance.battleScreen.rank = (byte)(this.pendingAchievements[0] - 1);
                        GameCanvas.instance.battleScreen.showAchievement = true;
                        return;
                     }

                     GameCanvas.instance.battleScreen.leave();
                     return;
                  }
               }
            } else if(this.phase == 11) {
               // Each tap on the loss screen counts one loss; achievement 6 needs 20 losses and 15
               // a loss before the enemy finished any turn. With anything queued the achievement
               // is shown and heroSave.state and leave are left untouched here.
               ++GameData.lossCount;
               if(!UiUtil.contains(GameData.unlockedIds, 6) && GameData.lossCount >= 20) {
                  this.pendingAchievements = UiUtil.append(this.pendingAchievements, 6);
               }

               if(!UiUtil.contains(GameData.unlockedIds, 15) && this.enemyTurnCount == 0) {
                  this.pendingAchievements = UiUtil.append(this.pendingAchievements, 15);
               }

               if(this.pendingAchievements != null) {
                  for(int i = 0; i < this.pendingAchievements.length; ++i) {
                     GameData.unlockedIds = UiUtil.append(GameData.unlockedIds, this.pendingAchievements[i]);
                  }

                  GameCanvas.instance.battleScreen.showAchievement = true;
                  return;
               }

               GameCanvas.instance.battleScreen.heroSave.state = 0;
               GameCanvas.instance.battleScreen.leave();
               return;
            }
         } else if(UiUtil.inRect(this.boardX, this.boardY, this.cols * this.cellSize, this.rows * this.cellSize, x, y, 0, 0)) {
            if((x - this.boardX) % this.cellSize != 0 && (y - this.boardY) % this.cellSize != 0) {
               int col = (x - this.boardX) / this.cellSize + 1;
               int row = (y - this.boardY) / this.cellSize + 1;
               // In phase 2 the tapped cell is the swap target; in phase 1 it becomes the first
               // cell.
               if(this.phase != 1) {
                  this.cursor = (short)((row - 1) * 6 + col - 1);
                  this.trySwap();
                  return;
               }

               this.cursor = (short)((row - 1) * 6 + col - 1);
               this.selectedCell = this.cursor;
               this.phase = 2;
            }
         } else {
            // Skill button: opens the cards only at exactly 100 rage and with a skill set; below
            // that a message reports that rage is not full.
            if(UiUtil.inRect(213, 321, 98, 37, x, y, 0, 0)) {
               if(GameData.playerData.rage == 100) {
                  System.out.println("怒气满呢可放技能");
                  if(GameData.playerData.skillSet == null) {
                     return;
                  }

                  this.leftReady = false;
                  this.rightReady = false;
                  this.skillAnimLeft.setFrame(0);
                  this.skillAnimRight.setFrame(0);
                  this.phase = 6;
                  return;
               }

               GameCanvas.instance.showMessage("怒气值未满，不能使用技能", 10);
               return;
            }

            // Flee button: with SaveData.unlocked a confirmation opens with endingType 1,
            // otherwise the battle is lost at once.
            if(UiUtil.inRect(327, 321, 98, 37, x, y, 0, 0)) {
               if(SaveData.unlocked) {
                  this.endingType = 1;
                  this.phase = 13;
                  return;
               }

               this.phase = 11;
               return;
            }

            // Any other tap in phase 2 drops the selection and restarts the hint timer.
            if(this.phase == 2) {
               this.lastTime = System.currentTimeMillis();
               this.phase = 1;
            }
         }
      }
   }

   /**
    * Queues the achievements checked on a confirmed win, each only when its id is not in
    * unlockedIds yet: levels 15 and 35, five or more player skills this battle, 100 wins, all 68
    * battle records at two or three stars, winning under 10 health, and winning before any player
    * turn resolved.
    */
   private void unlockAchievements() {
      if(!UiUtil.contains(GameData.unlockedIds, 1) && GameData.playerData.stats[0] >= 15) {
         this.pendingAchievements = UiUtil.append(this.pendingAchievements, 1);
      }

      if(!UiUtil.contains(GameData.unlockedIds, 2) && GameData.playerData.stats[0] >= 35) {
         this.pendingAchievements = UiUtil.append(this.pendingAchievements, 2);
      }

      if(!UiUtil.contains(GameData.unlockedIds, 5) && this.chainCount >= 5) {
         this.pendingAchievements = UiUtil.append(this.pendingAchievements, 5);
      }

      ++GameData.winCount;
      if(!UiUtil.contains(GameData.unlockedIds, 7) && GameData.winCount >= 100) {
         this.pendingAchievements = UiUtil.append(this.pendingAchievements, 7);
      }

      // The star checks only run when battleRecords holds exactly 68 entries.
      if(GameData.battleRecords != null && GameData.battleRecords.length == 68) {
         if(!UiUtil.contains(GameData.unlockedIds, 9)) {
            boolean all = true;

            for(int i = 0; i < GameData.battleRecords.length; ++i) {
               if(GameData.battleRecords[i][1] < 2) {
                  all = false;
                  break;
               }
            }

            if(all) {
               this.pendingAchievements = UiUtil.append(this.pendingAchievements, 9);
            }
         }

         if(!UiUtil.contains(GameData.unlockedIds, 10)) {
            boolean all = true;

            for(int i = 0; GameData.battleRecords != null && i < GameData.battleRecords.length; ++i) {
               if(GameData.battleRecords[i][1] < 3) {
                  all = false;
                  break;
               }
            }

            if(all) {
               this.pendingAchievements = UiUtil.append(this.pendingAchievements, 10);
            }
         }
      }

      if(!UiUtil.contains(GameData.unlockedIds, 12) && GameData.playerData.shownHp < 10) {
         this.pendingAchievements = UiUtil.append(this.pendingAchievements, 12);
      }

      if(!UiUtil.contains(GameData.unlockedIds, 14) && this.playerTurnCount == 0) {
         this.pendingAchievements = UiUtil.append(this.pendingAchievements, 14);
      }
   }

   /**
    * Applies selectedSkill for the side in turn. Gem conversion and the buffs end through
    * resolveBoard, which passes the turn or clears new lines; the board-clearing skills mark slots
    * and go through the normal clear in phase 4, whose damage then counts by gem type.
    */
   private void useSkill() {
      if(this.turn == 0) {
         // Only the player's skills count toward achievement 5.
         ++this.chainCount;
      }

      if(!this.selectedSkill.name.equals("属性破击") && !this.selectedSkill.name.equals("横排破击") && !this.selectedSkill.name.equals("竖排破击") && !this.selectedSkill.name.equals("十字破击")) {
         if(this.selectedSkill.name.equals("宝石转换")) {
            // Every gem of the target's type becomes the chosen type, which may form lines that
            // resolveBoard then clears as a combo.
            short oldType = this.pieces[this.pendingTo].type;

            for(int i = 0; i < this.pieces.length; ++i) {
               if(this.pieces[i].type == oldType) {
                  this.pieces[i].type = this.skillChoices[this.chosenIndex];
               }
            }

            this.resolveBoard();
            return;
         }

         Fighter caster = GameData.playerData;
         if(this.turn == 1) {
            caster = this.enemy;
         }

         // caster.reset runs before the new counter is set, so the buff below is set on top of
         // whatever reset leaves.
         caster.reset();
         if(this.selectedSkill.name.equals("减伤护盾")) {
            caster.reduceTurns = 4;
         } else if(this.selectedSkill.name.equals("隐匿")) {
            caster.hideTurns = 5;
         } else if(this.selectedSkill.name.equals("逆伤盾")) {
            caster.reverseTurns = 3;
         } else if(this.selectedSkill.name.equals("反弹盾")) {
            caster.reflectTurns = 3;
         } else if(this.selectedSkill.name.equals("伤害扩增")) {
            caster.heatTurns = 3;
         } else if(this.selectedSkill.name.equals("时光禁制")) {
            // The time lock goes on the opponent; tickStatus counts it down at the caster's turn
            // starts.
            if(this.turn == 1) {
               GameData.playerData.timeLock = 2;
            } else if(this.turn == 0) {
               this.enemy.timeLock = 2;
            }
         }

         this.resolveBoard();
      } else {
         // The target slot comes first, then every other slot sharing its type, its row (same y),
         // its column (same x) or either line, depending on the skill.
         this.selected = null;
         this.selected = UiUtil.append(this.selected, this.pendingTo);

         for(int i = 0; i < this.pieces.length; ++i) {
            if(this.selectedSkill.name.equals("属性破击")) {
               if(i != this.pendingTo && this.pieces[i].type == this.pieces[this.pendingTo].type) {
                  this.selected = UiUtil.append(this.selected, i);
               }
            } else if(this.selectedSkill.name.equals("横排破击")) {
               if(i != this.pendingTo && this.pieces[i].y == this.pieces[this.pendingTo].y) {
                  this.selected = UiUtil.append(this.selected, i);
               }
            } else if(this.selectedSkill.name.equals("竖排破击")) {
               if(i != this.pendingTo && this.pieces[i].x == this.pieces[this.pendingTo].x) {
                  this.selected = UiUtil.append(this.selected, i);
               }
            } else if(this.selectedSkill.name.equals("十字破击") && i != this.pendingTo && (this.pieces[i].x == this.pieces[this.pendingTo].x || this.pieces[i].y == this.pieces[this.pendingTo].y)) {
               this.selected = UiUtil.append(this.selected, i);
            }
         }

         if(this.selected != null) {
            for(int i = 0; this.selected != null && i < this.selected.length; ++i) {
               this.pieces[this.selected[i]].highlighted = false;
            }

            this.phase = 4;
         }
      }
   }

   /**
    * The key values match the Canvas game action constants: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
    * Any key in phase 6 closes the player's skill cards; the enemy's close when its skill is picked.
    */
   public final void onKey(int key) {
      // Keys act only in phases 1, 2 and 6; every other phase ignores them.
      if(this.inputMode != 0 && this.inputMode == 1) {
         // Closing the cards with a key spends no rage and uses no skill.
         if(this.phase == 6) {
            if(this.turn == 0) {
               this.phase = 1;
            }
            return;
         }

         if(this.phase != 5 && (this.phase == 1 || this.phase == 2)) {
            // The right soft key leaves the battle from idle or drops the selection in phase 2.
            if(key == KeyMapper.rightSoftCode) {
               if(this.phase == 1) {
                  GameCanvas.instance.battleScreen.leave();
                  return;
               }

               this.phase = 1;
               this.lastTime = System.currentTimeMillis();
               return;
            }

            // The left soft key or FIRE selects the cursor cell in phase 1 and tries the swap in
            // phase 2.
            if(key == KeyMapper.leftSoftCode || key == 8) {
               if(this.phase == 1) {
                  this.selectedCell = this.cursor;
                  this.phase = 2;
                  return;
               }

               this.trySwap();
               return;
            }

            // LEFT and RIGHT walk the 36 cells in reading order and wrap between 0 and 35.
            if(key == 2) {
               if(this.cursor > 0) {
                  --this.cursor;
                  return;
               }

               this.cursor = (short)(this.rows * this.cols - 1);
               return;
            }

            if(key == 5) {
               if(this.cursor < this.rows * this.cols - 1) {
                  ++this.cursor;
                  return;
               }

               this.cursor = 0;
               return;
            }

            // UP moves a row up; on the top row it steps one cell left instead, wrapping 0 to 35.
            if(key == 1) {
               if(this.cursor > 5) {
                  this.cursor -= this.cols;
                  return;
               }

               if(this.cursor > 0) {
                  --this.cursor;
                  return;
               }

               this.cursor = (short)(this.rows * this.cols - 1);
               return;
            }

            // DOWN moves a row down; on the bottom row it steps one cell right instead, wrapping
            // 35 to 0.
            if(key == 6) {
               if(this.cursor / this.cols < this.rows - 1) {
                  this.cursor += this.cols;
                  return;
               }

               if(this.cursor < this.rows * this.cols - 1) {
                  ++this.cursor;
                  return;
               }

               this.cursor = 0;
            }
         }
      }
   }
}
