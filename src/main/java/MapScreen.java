/*
 * Runs the world-map screen of a level. loadLevel loads the level's images and a fresh MapView and
 * sets state to 1. While state is 1, render shows a loading bar, and once progress reaches 120 it
 * sets state 2 and mode 1. From then on, mode decides what render paints and where handleClick
 * sends a tap: 1 the map with node animations and buttons, 2 a dialog, 3 a BattleScreen, 4 a
 * RoleSelectScreen, 5 a pre-battle card, 6 a ShopScreen and 7 a quit prompt. showDialog and
 * showCardSelect switch into modes 2 and 5, and closeCardSelect returns to the map. An
 * achievements overlay can be painted over any mode but only takes taps in modes 1 and 3.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {
   /**
    * 1 while the loading screen is shown; loadLevel sets it, and render, closeCardSelect and the
    * end of loading set it to 2, which handleClick requires before it reacts at all.
    */
   public byte state;
   byte mode;
   /**
    * Value that progress climbs towards; loadLevel sets 120, which is also the threshold that ends
    * loading, and it still fits in a byte.
    */
   private byte progressTarget;
   private byte progress;
   private static short mapWidth;
   private static short mapHeight;
   private short scrollX;
   private short scrollY;
   private static int offsetX;
   private static int offsetY;
   Image mapImage;
   private Image leftImage;
   private Image shopImage;
   private Image cardImage;
   private Image whiteWordImage;
   private Image cardFrameImage;
   private Image cardFrameLargeImage;
   private Image backImage;
   private Image loadImage1;
   private Image loadImage2;
   private Image achievementBgImage;
   private Image achievementChooseImage;
   private Image achievementImage;
   private Image starImage;
   private Image putImage;
   private Image toolImage1;
   private Image toolImage2;
   private Image loadImage3;
   BattleScreen cardSelect;
   RoleSelectScreen menuPanel;
   MapView mapView;
   DialogBox dialogPanel;
   ShopScreen equipPanel;
   /**
    * One animation per MapView node, in node order, so render can pair videoPlayers[i] with
    * mapView.nodes[i].
    */
   private Animation[] videoPlayers;
   boolean showAchievements;
   /**
    * Achievement cell index, row * 5 + col over a 5 by 3 grid; it also indexes the rows of
    * GameData.achievementDefs.
    */
   byte selectedIndex;

   /**
    * Picks one animation per node from GameData flags. A node is locked if any flag in its ids is
    * missing, and that gives map02. An unlocked node gives map01 if flag id * 100 + 2 is set,
    * otherwise map03. For example, node id 7 tests flag 702. A node whose ids is null is never
    * locked. Needs mapView loaded first, and leaves videoPlayers null when the view has no nodes.
    */
   public final void initVideos() {
      this.videoPlayers = null;
      if (this.mapView.nodes != null) {
         this.videoPlayers = new Animation[this.mapView.nodes.length];

         for (int node = 0; node < this.mapView.nodes.length; node++) {
             boolean locked = false;
             if (this.mapView.nodes[node].ids != null) {
                 for (int idIndex = 0; idIndex < this.mapView.nodes[node].ids.length; idIndex++) {
                     // The first missing flag is enough to lock the node, so the scan stops there.
                     if (!UiUtil.hasFlag(GameData.flags, this.mapView.nodes[node].ids[idIndex])) {
                         locked = true;
                         break;
                     }
                 }
             }
             if (locked) {
                 this.videoPlayers[node] = new Animation();
                 this.videoPlayers[node].load("/av/map02.av");
             } else {
                this.videoPlayers[node] = new Animation();
                boolean cleared = UiUtil.hasFlag(GameData.flags, this.mapView.nodes[node].id * 100 + 2);
                if (!cleared) {
                   this.videoPlayers[node].load("/av/map03.av");
                } else {
                   this.videoPlayers[node].load("/av/map01.av");
                }
             }
         }
      }

   }

   /**
    * Advances mapView once per frame, then paints either the map family of modes or, in state 1,
    * the loading screen. The loading branch also moves the progress counter, so loading only
    * completes while frames keep being rendered.
    */
   public final void render(Graphics g) {
      this.mapView.update();
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
      if (this.state != 1) {
         g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
         if (this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 7) {
            // offsetX and offsetY are static and only set when the map is smaller than the screen;
            // each map load clears them. Example: a 640 px screen and a 600 px map give offsetX 20.
            if (mapWidth < GameConfig.screenSize[0]) {
               offsetX = (GameConfig.screenSize[0] - mapWidth) / 2;
            }

            if (mapHeight < GameConfig.screenSize[1]) {
               offsetY = (GameConfig.screenSize[1] - mapHeight) / 2;
            }

            g.translate(offsetX, offsetY);
            g.drawImage(this.mapImage, 0, 0, 20);
            g.translate(-offsetX, -offsetY);
            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, pinning these buttons to the
            // lower corners; handleClick tests the same rectangles.
            g.drawImage(this.leftImage, 8, GameConfig.screenSize[1], 36);
            g.drawImage(this.shopImage, GameConfig.screenSize[0] - 8, GameConfig.screenSize[1], 40);
            g.drawImage(this.putImage, GameConfig.screenSize[0] - 10, 20, 24);

            // Each animation is centred on its node rectangle, x + w / 2 and y + h / 2. It is
            // drawn without the map offset, because the translate was undone above.
            for (int node = 0; this.videoPlayers != null && node < this.videoPlayers.length; node++) {
                Gfx.drawAnim(g, this.videoPlayers[node], this.mapView.nodes[node].rect[0] + this.mapView.nodes[node].rect[2] / 2, this.mapView.nodes[node].rect[1] + this.mapView.nodes[node].rect[3] / 2, true, 0);
            }

            if (this.backImage != null) {
               g.drawImage(this.backImage, 10, 18, 20);
            }

            if (this.mode == 2) {
               this.dialogPanel.paint(g);
            } else if (this.mode == 5) {
               // The card panel is centred and raised 15 px. handleClick rebuilds the same origin
               // to place its two buttons, so the two formulas must stay in step.
               int cardX = (GameConfig.screenSize[0] - this.cardImage.getWidth()) / 2;
               int cardY = (GameConfig.screenSize[1] - this.cardImage.getHeight()) / 2 - 15;
               g.drawImage(this.cardImage, cardX, cardY, 20);

               int i;
               for (i = 0; i < 4; i++) {
                  // Fighter attributes 11 to 14 go in one row 50 px apart, and 15 to 17 in a
                  // second row 52 px apart.
                  UiUtil.drawIcon(g, this.cardSelect.fighter.attrs[i + 11], cardX + 70 + i * 50, cardY + 150, this.whiteWordImage, 12, 15, 33);
               }

               for (i = 0; i < 3; i++) {
                  UiUtil.drawIcon(g, this.cardSelect.fighter.attrs[i + 15], cardX + 95 + i * 52, cardY + 178, this.whiteWordImage, 12, 15, 33);
               }

               // Piece types below 5 use the small frame sheet, split into 4 columns and 2 rows,
               // with frame type - 1. Larger types use the 3-column large sheet with frame type -
               // 5, so type 6 is frame 1. Pieces sit 29 px apart.
               for (i = 0; i < this.cardSelect.pieceTypes.length; i++) {
                  if (this.cardSelect.pieceTypes[i] < 5) {
                     UiUtil.drawFrame(g, this.cardFrameImage, this.cardFrameImage.getWidth() / 4, this.cardFrameImage.getHeight() / 2, this.cardSelect.pieceTypes[i] - 1, cardX + 68 + i * 29, cardY + 108, 33, 0);
                  } else {
                     UiUtil.drawFrame(g, this.cardFrameLargeImage, this.cardFrameLargeImage.getWidth() / 3, this.cardFrameLargeImage.getHeight() / 2, this.cardSelect.pieceTypes[i] - 5, cardX + 68 + i * 29, cardY + 103, 33, 0);
                  }
               }

               // Looks up the first roleTable row whose column 0 equals the target node's id;
               // column 1 of that row gives the number of stars. If no row matches, no stars are
               // drawn.
               int roleRow = -1;

               for (int row = 0; GameData.roleTable != null && row < GameData.roleTable.length; row++) {
                  if (GameData.roleTable[row][0] == this.mapView.targetNode.id) {
                     roleRow = row;
                     break;
                  }
               }

               if (roleRow >= 0) {
                  for (int star = 0; star < GameData.roleTable[roleRow][1]; star++) {
                     // Stars are spaced 27 px apart at cardY + 208, centred with anchor 3
                     // (HCENTER|VCENTER).
                     g.drawImage(this.starImage, cardX + 95 + star * 27, cardY - 15 + 223, 3);
                  }
               }
            } else if (this.mode == 7) {
               // Quit-prompt art is loaded only on the first frame of mode 7 and then kept;
               // handleClick reads toolImage1 for its sizes, which relies on this having run
               // first.
               if (this.toolImage1 == null) {
                  this.toolImage1 = ImageLoader.load("/pic/tk01.gf");
               }

               if (this.toolImage2 == null) {
                  this.toolImage2 = ImageLoader.load("/pic/tk02.gf");
               }

               g.drawImage(this.toolImage1, GameConfig.screenSize[0] / 2, GameConfig.screenSize[1] / 2 - 10, 3);
               // toolImage2 is split into 7 rows of equal height, and row 2 is drawn.
               UiUtil.drawFrame(g, this.toolImage2, this.toolImage2.getWidth(), this.toolImage2.getHeight() / 7, 2, GameConfig.screenSize[0] / 2 + 15, GameConfig.screenSize[1] / 2 - 10 - this.toolImage1.getHeight() / 2 + 45, 3, 0);
            }
         } else if (this.mode == 3) {
            if (this.cardSelect != null) {
               this.cardSelect.paint(g);
            }
         } else if (this.mode == 4) {
            if (this.menuPanel != null) {
               this.menuPanel.paint(g);
            }
         } else if (this.mode == 6 && this.equipPanel != null) {
            this.equipPanel.paint(g);
         }

         // The debug overlay uses the same centring offset as the map image, so node rectangles
         // line up with the picture.
         if (GameConfig.debug) {
            g.translate(offsetX, offsetY);
            g.translate(0, 0);
            this.mapView.render(g);
            g.translate(0, 0);
            g.translate(-offsetX, -offsetY);
         }

         if (this.showAchievements) {
            this.renderAchievements(g);
         }

      } else {
         // Loading screen: background, bottom strip, a partial bar and a wrapped tip.
         g.drawImage(this.loadImage1, 0, 0, 20);
         g.drawImage(this.loadImage3, 0, GameConfig.screenSize[1], 36);
         if (this.progress <= 100) {
            // The bar width grows linearly with progress: at 50 it shows half of load2. Above 100
            // the full width is drawn, so the bar stays full while progress runs on to 120.
            g.drawRegion(this.loadImage2, 0, 0, this.progress * this.loadImage2.getWidth() / 100, this.loadImage2.getHeight(), 0, 104, 307, 20);
         } else {
            g.drawRegion(this.loadImage2, 0, 0, this.loadImage2.getWidth(), this.loadImage2.getHeight(), 0, 104, 307, 20);
         }

         // The tip is wrapped to the screen width minus 268 px, keeping the 134 px left indent and
         // an equal right margin.
         String[] tipLines = UiUtil.wrapText(GameData.tips[GameData.tipIndex], GameConfig.screenSize[0] - 268);

         for (int line = 0; line < tipLines.length; line++) {
            g.drawString(tipLines[line], 134, 77 + line * (UiUtil.fontHeight + 1), 20);
         }

         // Progress gains 2 per frame until it reaches the target, so 0 to 120 takes 60 frames, of
         // which 50 fill the bar.
         if (this.progress < this.progressTarget) {
            this.progress = (byte)(this.progress + 2);
         } else {
            this.progress = this.progressTarget;
         }

         // At 120 loading ends: the counter is cleared for the next load, the map is shown in mode
         // 1, and a world track chosen by Gfx.randomInt(1, 4) loops.
         if (this.progress >= 120) {
            this.progress = 0;
            this.state = 2;
            this.mode = 1;
            Main.self.playMusic("/music/world" + Gfx.randomInt(1, 4) + ".mid", -1, GameData.volume);
         }

      }
   }

   /**
    * Lazily parses the achievement table and loads the overlay art, then draws every unlocked
    * badge, the selection box, blinking boxes for pending ones and the text of the selected entry.
    */
   private void renderAchievements(Graphics g) {
       if (GameData.achievementDefs == null) {
           String text = UiUtil.readText("/bin/chengjiu.bin");
           // Only the part of chengjiu.bin between the markers is parsed, into tab-separated rows:
           // column 1 is shown as the title and column 2 as the body.
           GameData.achievementDefs = UiUtil.parseTable(text, "chengj:", "chengjEnd", null, "\t");
       }

       if (this.achievementBgImage == null) {
           this.achievementBgImage = ImageLoader.load("/pic/chengjiu.jpg");
       }

       if (this.achievementImage == null) {
           this.achievementImage = ImageLoader.load("/pic/chengjiu1.gf");
       }

       if (this.achievementChooseImage == null) {
           this.achievementChooseImage = ImageLoader.load("/pic/cjchoose.gf");
       }

       if (this.achievementBgImage != null) {
           g.drawImage(this.achievementBgImage, 0, 0, 20);
       }

       for (int i = 0; GameData.unlockedAchievements != null && i < GameData.unlockedAchievements.length; i++) {
           // Achievement ids start at 1. Frame id - 1 picks both the sprite, from a 5 by 3 sheet,
           // and the grid cell. For example, id 7 is frame 6, so column 1 and row 1, drawn at 106,
           // 150.
           int frame = GameData.unlockedAchievements[i] - 1;
           UiUtil.drawFrame(g, this.achievementImage, this.achievementImage.getWidth() / 5, this.achievementImage.getHeight() / 3, frame, 26 + 80 * (frame % 5), 70 + 80 * (frame / 5), 20, 0);
       }

       if (this.achievementChooseImage != null) {
           // The box is centred 34 px inside the 68 px cell that handleClick tests, for example
           // cell 0 at 60, 104.
           g.drawImage(this.achievementChooseImage, 60 + 80 * (this.selectedIndex % 5), 104 + 80 * (this.selectedIndex / 5), 3);
           if (this.cardSelect != null && this.cardSelect.pendingAchievements != null) {
               // newly earned achievements blink
               for (int i = 1; i < this.cardSelect.pendingAchievements.length; i++) {
                   if (Gfx.chance(500)) {
                       g.drawImage(this.achievementChooseImage, 60 + 80 * ((this.cardSelect.pendingAchievements[i] - 1) % 5), 104 + 80 * ((this.cardSelect.pendingAchievements[i] - 1) / 5), 3);
                   }
               }
           }
       }

       UiUtil.drawText(g, GameData.achievementDefs[this.selectedIndex][1], 532, 91 + UiUtil.fontHeight / 2, 6291423, 1061033, 33);
       // The selected entry's description is wrapped to 172 px, and its lines are spaced font
       // height plus 2.
       String[] lines = UiUtil.wrapText(GameData.achievementDefs[this.selectedIndex][2], 172);

       for (int line = 0; line < lines.length; line++) {
           UiUtil.drawText(g, lines[line], 442, 137 + (UiUtil.fontHeight + 2) * line, 16777215, 2962762, 20);
       }

   }

   /**
    * Copies lines from start onward into the dialog box, shows the first one and switches to mode
    * 2. Every "&" is replaced with the player's rank, and this is written back into the caller's
    * array. If start is at or past the end, messages becomes null.
    */
   public final void showDialog(String[] lines, int start) {
      if (this.dialogPanel == null) {
          this.dialogPanel = new DialogBox();
      }

      Vector collected = new Vector();
      String[] messages = null;

      for (int i = start; i < lines.length; i++) {
         if (lines[i].indexOf("&") != -1) {
             lines[i] = Gfx.replace(lines[i], "&", String.valueOf(GameData.playerData.rank));
         }

         collected.addElement(lines[i]);
      }

      if (collected.size() > 0) {
         messages = new String[collected.size()];
         collected.copyInto(messages);
      }

      this.dialogPanel.messages = messages;
      this.dialogPanel.messageIndex = 0;
      this.dialogPanel.showMessage();
      this.dialogPanel.visible = true;
      this.mode = 2;
   }

   /**
    * Builds a new BattleScreen from text arguments. args[start] gives the start level, and every
    * later argument is parsed and joined into one list. In that list, 8 turns on specialEnabled
    * and any other value is added as a piece type. Mode 5 is entered only if at least one piece
    * type was collected; otherwise cardSelect is replaced but the mode stays.
    */
   public final void showCardSelect(String[] args, int start) {
      this.cardSelect = new BattleScreen();
      this.cardSelect.startLevel = UiUtil.parseShorts(args[start]);
      this.cardSelect.begin(this.cardSelect.startLevel);
      short[] values = null;

      for (int i = start + 1; i < args.length; i++) {
         values = UiUtil.append(values, UiUtil.parseShorts(args[i]));
      }

      if (values != null) {
         for (int i = 0; i < values.length; i++) {
            if (values[i] == 8) {
                this.cardSelect.specialEnabled = true;
            } else {
                this.cardSelect.pieceTypes = UiUtil.append(this.cardSelect.pieceTypes, values[i]);
            }
         }
      }

      if (this.cardSelect.pieceTypes != null) {
         this.mode = 5;
      }
   }

   /**
    * Leaves a battle or card view for the map: both player battle slots are deactivated, pieces
    * are dropped, the screen returns to state 2 and mode 1, and world music restarts. lastTime of
    * the canvas battle screen is set back to state 0.
    */
   public final void closeCardSelect() {
      if (GameData.playerData.battleA != null) {
          GameData.playerData.battleA.active = false;
      }

      if (GameData.playerData.battleB != null) {
          GameData.playerData.battleB.active = false;
      }

      if (this.cardSelect != null) {
         this.cardSelect.pieces = null;
      }

      this.cardSelect = null;
      this.state = 2;
      this.mode = 1;
      Main.self.playMusic("/music/world" + Gfx.randomInt(1, 4) + ".mid", -1, GameData.volume);
      GameCanvas.instance.battleScreen.lastTime.setState(0);
   }

   /**
    * Routes one tap by mode, and only when state is 2, so taps during loading are ignored.
    */
   public final void handleClick(int x, int y) {
      if (this.state == 2) {
         if (this.mode == 6) {
            if (this.equipPanel != null) {
               ShopScreen shop = this.equipPanel;
               // The shop only reacts in phase 2: the fixed button moves it to phase 3, and while
               // no tip is showing the item grid can be tapped.
               if (shop.phase == 2) {
                  if (UiUtil.inRect(543, 323, 88, 30, x, y, 0, 0)) {
                     shop.phase = 3;
                  }

                  if (shop.showTip == 0) {
                     for (int row = 0; row < shop.gridRows; row++) {
                        for (int col = 0; col < shop.gridCols; col++) {
                           // Cells are 68 by 87 px apart with a 48 px hit box. Cell (row << 2) +
                           // col counts 4 per row; index 0 is the potion slot and index k > 0 maps
                           // to equipIds[k - 1], which is why the bound is <= length. For example,
                           // row 1 col 2 is 6, which is equipIds[5].
                           if (UiUtil.inRect(shop.origin[0] + col * 68, shop.origin[1] + row * 87, 48, 48, x, y, 0, 0) && (row << 2) + col <= shop.equipIds.length) {
                              shop.selectedIndex = (byte)((row << 2) + col);
                              if (shop.selectedIndex > 0) {
                                  shop.equipFrame = ImageLoader.load("/equip/" + GameData.equipTable[GameData.equipIndex(shop.equipIds[shop.selectedIndex - 1])][2] + ".gf");
                              } else {
                                  shop.equipFrame = ImageLoader.load("/equip/ys.gf");
                              }

                              // The tip anchor is the centre of the selected cell, 24 px in from
                              // its corner.
                              int selRow = shop.selectedIndex / shop.gridCols;
                              int selCol = shop.selectedIndex % shop.gridCols;
                              shop.tipX = (short)(shop.origin[0] + 24 + selCol * 68);
                              shop.tipY = (short)(shop.origin[1] + 24 + selRow * 87);
                              shop.descLines = null;
                              if (shop.selectedIndex == 0) {
                                 shop.descLines = UiUtil.appendLine(shop.descLines, "秘法之药");
                                 shop.descLines = UiUtil.appendLine(shop.descLines, "人物升至 " + (GameData.playerData.roleStats[0] + 1) + "级");
                                 // The potion value is 2 * (L * (3L + 67) - roleStats[1]), where L
                                 // is roleStats[0]. For example, L = 2 and roleStats[1] = 50 give
                                 // 2 * (146 - 50) = 192.
                                 shop.attrValue = (short)((GameData.playerData.roleStats[0] * (GameData.playerData.roleStats[0] * 3 + 67) - GameData.playerData.roleStats[1]) << 1);
                              } else {
                                 shop.descLines = GameData.equipDescription(shop.equipIds[shop.selectedIndex - 1], false);
                                 shop.attrValue = UiUtil.parseShorts(GameData.equipTable[GameData.equipIndex(shop.equipIds[shop.selectedIndex - 1])][13]);
                              }

                              shop.tipVisible = true;
                              // This break ends only the column loop; later rows are still
                              // scanned.
                              break;
                           }
                        }
                     }
                  }
               }

            }
         } else if (this.mode == 5) {
            // Left card button, 47 by 25 px, 239 px below the card origin used by render: it
            // starts the battle and moves to mode 3.
            if (UiUtil.inRect((GameConfig.screenSize[0] - this.cardImage.getWidth()) / 2 + 10, (GameConfig.screenSize[1] - this.cardImage.getHeight()) / 2 - 15 + 239, 47, 25, x, y, 0, 0)) {
               this.cardSelect.startBattle();
               this.mode = 3;
            } else if (UiUtil.inRect((GameConfig.screenSize[0] - this.cardImage.getWidth()) / 2 + 185, (GameConfig.screenSize[1] - this.cardImage.getHeight()) / 2 - 15 + 239, 47, 25, x, y, 0, 0)) {
               // Right card button cancels: the battle set-up is dropped and the map comes back in
               // mode 1, without the music and state reset that closeCardSelect does.
               this.cardSelect.pieces = null;
               this.cardSelect = null;
               this.mode = 1;
               GameCanvas.instance.battleScreen.lastTime.setState(0);
            }

         } else if (this.mode == 2) {
            // In mode 2 any tap advances the dialog, whatever its position.
            DialogBox.advanceDialog();
         } else if (this.mode == 3) {
            if (this.cardSelect != null) {
                this.cardSelect.onPress(x, y);
            }

            // An overlay opened during a battle: the first tap clears the blinking pending list,
            // cells use the same grid as the drawing, and the close button also ends the battle
            // through closeCardSelect.
            if (this.showAchievements) {
               if (this.cardSelect != null && this.cardSelect.pendingAchievements != null) {
                  this.cardSelect.pendingAchievements = null;
               }

               for (int row = 0; row < 3; row++) {
                  for (int col = 0; col < 5; col++) {
                     if (UiUtil.inRect(26 + col * 80, 70 + row * 80, 68, 68, x, y, 0, 0)) {
                          this.selectedIndex = (byte)(row * 5 + col);
                     }
                  }
               }

               if (UiUtil.inRect(GameConfig.screenSize[0] - 13 - 84, 317, 84, 40, x, y, 0, 0)) {
                  this.closeCardSelect();
                  this.showAchievements = false;
               }
            }

         } else if (this.mode == 4) {
             if (this.menuPanel != null) {
                 this.menuPanel.onPress(x, y);
             }

         } else if (this.mode == 1) {
             // While the overlay is open it takes every tap, so the map and its buttons stay
             // inactive until it is closed.
             if (this.showAchievements) {
                 for (int row = 0; row < 3; row++) {
                     for (int col = 0; col < 5; col++) {
                         if (UiUtil.inRect(26 + col * 80, 70 + row * 80, 68, 68, x, y, 0, 0)) {
                             this.selectedIndex = (byte)(row * 5 + col);
                         }
                     }
                 }

                 if (UiUtil.inRect(GameConfig.screenSize[0] - 13 - 84, 317, 84, 40, x, y, 0, 0)) {
                     this.showAchievements = false;
                 }

             } else {
                 // The tap is wrapped as a zero-size rectangle for MapView.
                 this.mapView.handleTouch(new short[]{(short)x, (short)y, 0, 0});
                 if (this.mapView.selected) {
                     MapView view = this.mapView;
                     // start walking towards the selected node
                     if (!view.travelling && GameCanvas.instance.battleScreen.currentBattle == null) {
                         view.travelling = true;
                         view.travelTarget = view.targetNode;
                         view.travelStep = 0;
                         view.pathIndex = -1;
                         view.nextIndex = -1;
                         view.moveStarted = true;
                         view.frameCount = 0;
                         view.stepX = 0;
                         view.stepY = 0;
                         view.needsRepaint = true;
                     }
                 }

                 // The button tests mirror where render draws each image, so moving an image in
                 // render needs the same change here.
                 if (UiUtil.inRect(8, GameConfig.screenSize[1] - this.leftImage.getHeight(), this.leftImage.getWidth(), this.leftImage.getHeight(), x, y, 0, 0)) {
                     this.menuPanel = new RoleSelectScreen();
                 } else if (UiUtil.inRect(10, 18, 56, 60, x, y, 0, 0)) {
                     // Back from any other level loads level 1; on level 1 itself it opens the
                     // quit prompt of mode 7.
                     if (GameData.currentLevel != 1) {
                         this.loadLevel(1);
                     } else {
                         this.mode = 7;
                     }

                 } else if (UiUtil.inRect(GameConfig.screenSize[0] - 8 - this.shopImage.getWidth(), GameConfig.screenSize[1] - this.shopImage.getHeight(), this.shopImage.getWidth(), this.shopImage.getHeight(), x, y, 0, 0)) {
                     this.equipPanel = new ShopScreen();
                 } else if (UiUtil.inRect(GameConfig.screenSize[0] - 10 - this.putImage.getWidth(), 20, this.putImage.getWidth(), this.putImage.getHeight(), x, y, 0, 0)) {
                     this.showAchievements = true;
                 }
            }
         } else {
            if (this.mode == 7) {
               // Two 65 by 40 px buttons along the bottom of the prompt. The left one wipes
               // GameData and returns to the cover screen; the right one goes back to the map.
               if (UiUtil.inRect(GameConfig.screenSize[0] / 2 - this.toolImage1.getWidth() / 2, GameConfig.screenSize[1] / 2 + this.toolImage1.getHeight() / 2 - 10 - 40, 65, 40, x, y, 0, 0)) {
                  GameData.clear();
                  Main.self.stopMusic();
                  Main.self.showCover();
               } else if (UiUtil.inRect(GameConfig.screenSize[0] / 2 + this.toolImage1.getWidth() / 2 - 25 - 65, GameConfig.screenSize[1] / 2 + this.toolImage1.getHeight() / 2 - 10 - 40, 65, 40, x, y, 0, 0)) {
                  this.mode = 1;
               }
            }

         }
      }
   }

   /**
    * Clears GameData and then loads the level stored in GameData.nextLevel, so reset must not be
    * what sets nextLevel away from the wanted level.
    */
   public final void reloadLevel() {
      GameData.reset();
      this.loadLevel(GameData.nextLevel);
   }

   /**
    * Prepares a level and starts the loading screen; the map is only shown once render has moved
    * progress to 120. Loading-screen images are loaded once and kept across levels, while the map
    * and UI images are loaded again on every call.
    */
   public final void loadLevel(int level) {
      // A random tip is chosen for this load, from the whole tips table.
      GameData.tipIndex = (short)Gfx.randomInt(0, GameData.tips.length - 1);
      if (this.loadImage1 == null) {
          this.loadImage1 = ImageLoader.load("/pic/load1.jpg");
      }

      if (this.loadImage2 == null) {
          this.loadImage2 = ImageLoader.load("/pic/load2.jpg");
      }

      if (this.loadImage3 == null) {
          this.loadImage3 = ImageLoader.load("/pic/load3.jpg");
      }

      GameData.currentLevel = (short)level;
      this.mapImage = ImageLoader.loadAlt("/map/" + GameData.currentLevel + ".jpg");
      this.leftImage = ImageLoader.loadAlt("/pic/sxin.gf");
      this.shopImage = ImageLoader.loadAlt("/pic/shop.gf");
      this.cardImage = ImageLoader.loadAlt("/pic/card.gf");
      this.whiteWordImage = ImageLoader.loadAlt("/pic/whiteWord.gf");
      this.cardFrameImage = ImageLoader.loadAlt("/pic/dshf.gf");
      this.cardFrameLargeImage = ImageLoader.loadAlt("/pic/sdx.gf");
      this.backImage = ImageLoader.loadAlt("/pic/fanh.gf");
      this.starImage = ImageLoader.loadAlt("/pic/star.gf");
      this.putImage = ImageLoader.loadAlt("/pic/put.gf");
      // The map size is stored in static fields and the centring offsets are cleared, so render
      // works them out again for this map; a map as large as the screen stays at offset 0.
      mapWidth = (short)this.mapImage.getWidth();
      mapHeight = (short)this.mapImage.getHeight();
      this.scrollX = 0;
      this.scrollY = 0;
      offsetX = 0;
      offsetY = 0;
      // The MapView must be loaded before initVideos, which reads its nodes.
      this.mapView = new MapView();
      this.mapView.load("/bin/s" + GameData.currentLevel + "e.txt", GameData.mapData);
      this.initVideos();
      this.progressTarget = 120;
      // Music stops here and only resumes once loading completes in render.
      Main.self.stopMusic();
      this.state = 1;
   }
}
