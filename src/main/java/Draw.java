/*
 * Static drawing and helper routines for MIDP Graphics, several of which keep state in static
 * fields across calls. The scrolling list advances its shared row index, pixel offset and frame
 * counter every time it is drawn, so all scrolling lists share one scroll position. tickBlink
 * keeps a timestamp and flag that give a roughly one-second show and hide cycle.
 * drawTranslucentBox builds an ARGB image once and reuses it while the size stays the same.
 * clearImageCache drops that image and the scroll bar images, and drawTranslucentBox also calls it
 * on a size change.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw {
   private static byte scrollIndex = 0;   // 滚动文字起始下标
   private static int scrollFrameCounter = 0; // 帧计数器
   private static byte scrollOffset = 0;    // 滚动偏移量
   private static boolean scrolling = false; // 是否处于滚动状态
   private static Image scrollArrowImage;     // 滚动条两端图片
   private static Image scrollThumbImage;    // 滑块图片
   private static Image translucentFillCache;  // 半透明图片缓存
   private static long lastBlinkTime;          // 上次闪烁时间
   private static boolean blinkOn;            // 闪烁状态
   private static Random random;              // 随机数生成器

   public static String replaceAll(String text, String target, String replacement) {
      int from = 0;

      int index;
      // The search resumes after the inserted replacement, so a replacement that contains the
      // target is not matched again. Example: "aXbX" with "X" to "XX" becomes "aXXbX" with the
      // search resuming at 3, then "aXXbXX".
      while((index = text.indexOf(target, from)) != -1) {
         int length = target.length();
         text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + length, text.length())).toString();
         from = index + replacement.length();
      }

      return text;
   }

   /**
    * 控制某个元素的闪烁效果（显示/隐藏交替）
    * <p>
    * @param frame 未使用
    * @return true=显示，false=隐藏
    */
   public static boolean tickBlink(int frame) {
      // After more than 1000 ms in the shown state, the timestamp resets and the flag clears. The
      // next 500 ms then return false and the following 500 ms return true. Because the first call
      // sees a zero timestamp, it returns true at once.
      if (blinkOn && System.currentTimeMillis() - lastBlinkTime > 1000L) {
         lastBlinkTime = System.currentTimeMillis();
         blinkOn = false;
      }

      if (System.currentTimeMillis() - lastBlinkTime > 500L) {
         blinkOn = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns a value from base to base + bound - 1. The bound must be positive, because a zero
    * bound makes the modulo throw ArithmeticException. The Random is created on first use.
    */
   private static int randomOffset(int base, int bound) {
      if (random == null) {
         random = new Random();
      }
      return base + Math.abs(random.nextInt()) % bound;
   }

   public static int randomBetween(int min, int max) {
      // Both ends are inclusive: (3, 5) gives bound 3 and a result of 3, 4 or 5, and any max not
      // above min returns min.
      return max <= min ? min : randomOffset(min, max - min + 1);
   }

   /**
    * 从源short数组中随机抽取指定数量的元素，不重复，返回组成的新数组
    * <p>
    * @param source 源short数组
    * @param count 要抽取的元素个数
    * @return 随机抽取的short数组
    */
   public static short[] pickRandomShorts(short[] source, int count) {
      short[] result = null;
      // Works on a copy, so the caller's array is left unchanged. Each pick removes its slot from
      // the copy, so no position is chosen twice, though equal values in the source can both
      // appear.
      short[] remaining = new short[source.length];
      System.arraycopy(source, 0, remaining, 0, remaining.length);

      // count must not exceed source.length, or the copy runs empty and randomOffset gets a zero
      // bound. A count of 0 returns null.
      for(int i = 0; i < count; ++i) {
         int idx = randomOffset(0, remaining.length);
         result = Util.appendShort(result, remaining[idx]);
         remaining = Util.removeShortAt(remaining, idx);
      }

      return result;
   }

   /**
    * 绘制纵向滚动的文字列表（行数超出时逐行上滚）
    * <p>
    * @param g      画笔
    * @param texts  文字数组
    * @param x      起始X坐标
    * @param y      起始Y坐标
    * @param width  裁剪区域宽度
    * @param height 未使用
    * @param maxRows 可显示行数
    * @param textAlign 未使用
    * @param colors  未使用（文字均为白色）
    * @param doubleWidth 未使用
    */
   public static void drawScrollingList(Graphics g, String[] texts, int x, int y, int width, int height, int maxRows, int textAlign, int[] colors, boolean doubleWidth) {
      int visibleRows = maxRows; // 可显示行数
      // The clip shows exactly maxRows lines, and lines scrolled above the top are cut off.
      g.setClip(x, y, width, visibleRows * Util.lineHeight);

      // 判断是否需要滚动
      if (visibleRows < texts.length) {
         // Scrolling only happens when there are more lines than rows. After 10 frames the offset
         // grows by 3 on every second frame. Once it reaches one line height the top line advances
         // and the counter restarts, so with a lineHeight of 12 each line takes 10 frames of wait
         // plus 8 frames of movement.
         ++scrollFrameCounter;
         if (!scrolling) {
            if (scrollFrameCounter >= 10) {
               scrolling = true;
            }
         } else {
            if (scrollFrameCounter % 2 == 0) {
               scrollOffset = (byte)(scrollOffset + 3);
            }
            if (scrollOffset >= Util.lineHeight) {
               scrolling = false;
               ++scrollIndex;
               scrollOffset = 0;
               scrollFrameCounter = 0;
               // Wraps back to the first line after the last one has scrolled out.
               if (scrollIndex >= texts.length) {
                  scrollIndex = 0; // 循环播放
               }
            }
         }
      }
      for (int i = scrollIndex; i < texts.length; ++i) {
         g.setColor(16777215);
         // Anchor 20 is TOP|LEFT, and each row is placed relative to scrollIndex and moved up by
         // the current pixel offset.
         g.drawString(texts[i], x, y + Util.lineHeight * (i - scrollIndex) - scrollOffset, 20);
      }
      g.setColor(16777215);
      // Restores a full-screen clip so later drawing is not confined to the list area.
      g.setClip(0, 0, GameConfig.screenSize[0], GameConfig.screenSize[1]);
   }

   /**
    * Returns a new outer array one row longer, or a one-row table for null. The row arrays
    * themselves are shared, not copied.
    */
   public static String[][] appendRow(String[][] table, String[] row) {
      if (table == null) {
         return new String[][]{row};
      } else {
         String[][] grown = new String[table.length + 1][];
         System.arraycopy(table, 0, grown, 0, table.length);
         grown[grown.length - 1] = row;
         return grown;
      }
   }

   public static void drawScrollBar(Graphics g, Image unusedImage, Image unusedImage2, int x, int y, int height, int total, int visible, int position) {
      scrollThumbImage = scrollArrowImage = null;

      if (scrollArrowImage == null) {
         scrollArrowImage =  ImageLoader.loadIndexed("", 0);
      }

      if (scrollThumbImage == null) {
         scrollThumbImage =  ImageLoader.loadIndexed("", 0);
      }

      // The track is a 7-pixel-wide filled bar inset 4 pixels at each end, with two 1-pixel lines
      // inside it.
      g.setColor(3089665);
      g.fillRect(x + 2, y + 4, 7, height - 8);
      g.setColor(13410343);
      g.fillRect(x + 3, y + 4, 1, height - 8);
      g.fillRect(x + 7, y + 4, 1, height - 8);

      if (scrollArrowImage != null) {
         // The top half of the arrow image is drawn at the top, and the bottom half is anchored
         // BOTTOM|LEFT (36) at y + height.
         g.drawRegion(scrollArrowImage, 0, 0, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() / 2, 0, x, y, 20);
         g.drawRegion(scrollArrowImage, 0, scrollArrowImage.getHeight() / 2, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() / 2, 0, x, y + height, 36);
      }

      if (total > visible && scrollThumbImage != null) {
         // Thumb y is y + 6 + position × trackLength / (total − visible). With height 100 and a
         // 10-pixel thumb, trackLength is 78. Then total 20, visible 5 and position 5 give 5 × 78
         // / 15 = 26, so the thumb sits at y + 32. From the last position on, the thumb is pinned
         // to the bottom.
         int trackLength = height - 12 - scrollThumbImage.getHeight();

         if (position < total - visible) {
            g.drawImage(scrollThumbImage, x + 1, y + 6 + position * trackLength / (total - visible), 20);
         } else {
            g.drawImage(scrollThumbImage, x + 1, y + height - 6, 36);
         }

      }
   }

   /**
    * Turns a list such as "3,5,7" with separator "," into {3, 5, 7}. A null or empty string gives
    * null, as does a split that returns null.
    */
   public static short[] parseShortArray(String data, String sep) {
      if(data != null && !data.equals("")) {
         String[] items = Util.split(data, sep);
         short[] result = null;

         if(items != null) {
            result = new short[items.length];

            for(int i = 0; i < items.length; ++i) {
               result[i] = Util.parseShort(items[i]);
            }
         }

         return result;
      } else {
         return null;
      }
   }

   /**
    * Passes the full image width and a quarter of its height, with the given position as the frame
    * argument. A negative position skips that side. Both sides sit at screen height + 6.
    */
   public static void drawSoftKeys(Graphics g, Image image, int leftPos, int rightPos) {
      if (image == null) {
         return;
      }
      if (leftPos >= 0) {
         // For the listed model strings the two sides swap: the left panel is drawn at the right
         // edge with BOTTOM|RIGHT (40) and the right panel at x 0 with BOTTOM|LEFT (36).
         if(!GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("V8") && !GameConfig.model.equals("E2")) {
            Util.drawImageFrame(g, image, image.getWidth(), image.getHeight() / 4, leftPos, 0, GameConfig.screenSize[1] + 6, 36, 0);
         } else {
            Util.drawImageFrame(g, image, image.getWidth(), image.getHeight() / 4, leftPos, GameConfig.screenSize[0], GameConfig.screenSize[1] + 6, 40, 0);
         }
      }

      if (rightPos >= 0) {
         if(GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V8") || GameConfig.model.equals("E2")) {
            Util.drawImageFrame(g, image, image.getWidth(), image.getHeight() / 4, rightPos, 0, GameConfig.screenSize[1] + 6, 36, 0);
         } else {
            Util.drawImageFrame(g, image, image.getWidth(), image.getHeight() / 4, rightPos, GameConfig.screenSize[0], GameConfig.screenSize[1] + 6, 40, 0);
         }
      }
   }

   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(7034987);
      g.fillRect(x, y, width, height);
      g.setColor(2959909);
      // drawRect(w + 1) covers w + 2 pixels, so the three outlines form rings 1, 2 and 3 pixels
      // outside the filled area.
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
      g.setColor(16711674);
      g.drawRect(x - 2, y - 2, width + 3, height + 3);
      g.setColor(2959909);
      g.drawRect(x - 3, y - 3, width + 5, height + 5);
   }

   /**
    * 清除缓存图片，释放内存（N7610 机型除外）
    */
   public static void clearImageCache() {
      if(!GameConfig.model.equals("N7610")) {
         translucentFillCache = null;
         scrollArrowImage = null;
         scrollThumbImage = null;
      }
   }

   /**
    * 绘制半透明矩形
    * <p>
    * @param g      画笔对象
    * @param x      左上角X坐标
    * @param y      左上角Y坐标
    * @param width  宽度
    * @param height 高度
    * @param fillColor  填充颜色
    * @param borderColor 边框颜色
    * @param alpha  透明度（百分比，0-100）
    * @param hasBorder true=有边框
    */
   public static void drawTranslucentBox(Graphics g, int x, int y, int width, int height,
                                           int fillColor, int borderColor,
                                           int alpha, boolean hasBorder) {
      // When goodOrBad is 1 the inner area is filled solid and alpha is ignored.
      if(ConfigLoader.goodOrBad == 1) {
         g.setColor(fillColor);
         g.fillRect(x + 1, y + 1, width - 2, height - 2);
      } else {
         // Converts a percentage to 0–255, for example 50 becomes 127 through integer division.
         alpha = alpha * 255 / 100;

         // The cache is matched on size only. A later call with the same size but another color or
         // alpha draws the cached pixels.
         if(translucentFillCache == null) {
            int[] pixels = buildArgbPixels(width - 2, height - 2, fillColor, alpha);
            translucentFillCache = Image.createRGBImage(pixels, width - 2, height - 2, true);
         } else if(height - 2 != translucentFillCache.getHeight() || width - 2 != translucentFillCache.getWidth()) {
            // A size change also clears the scroll bar images, because clearImageCache drops all
            // three caches.
            clearImageCache();
            int[] pixels = buildArgbPixels(width - 2, height - 2, fillColor, alpha);
            translucentFillCache = Image.createRGBImage(pixels, width - 2, height - 2, true);
         }

         g.drawImage(translucentFillCache, x + 1, y + 1, 20);
      }

      if (hasBorder) {
         g.setColor(borderColor);
         g.drawRect(x, y, width - 1, height - 1);
      }
   }

   private static int[] buildArgbPixels(int width, int height, int color, int alpha) {
      if (alpha < 0 || alpha > 255) {
         return null;
      }

      int[] pixels = new int[width * height];
      int red = extractChannel(color, "R");
      int green = extractChannel(color, "G");
      int blue = extractChannel(color, "B");
      for (int i = 0; i < pixels.length; i++) {
         // Packs every pixel as ARGB, so color 0x336699 with alpha 127 becomes 0x7F336699.
         pixels[i] = (alpha << 24) + (red << 16) + (green << 8) + blue;
      }

      return pixels;
   }

   private static int extractChannel(int color, String channel) {
      // The channel letter is matched in either case. Any other string returns the color
      // unchanged.
      if (channel.equals("R") || channel.equals("r")) {
         color &= 0xFF0000;
         color >>= 16;
      } else if (channel.equals("G") || channel.equals("g")) {
         color &= 0xFF00;
         color >>= 8;
      } else if (channel.equals("B") || channel.equals("b")) {
         color &= 0xFF;
      }

      return color;
   }

   /**
    * 在指定位置绘制动画的第 0 个动作，并在偶数帧推进动画
    * <p>
    * @param g     画笔
    * @param anim   动画对象
    * @param posX  X坐标
    * @param posY  Y坐标
    * @param loop  推进帧时传入的参数；为 false 且已到最后一帧时先推进一次
    * @param priority 未使用
    */
   public static void drawAnim(Graphics g, AnimPlayer anim, int posX, int posY, boolean loop, int priority) {
      if (anim == null) {
         return;
      }
      anim.setAction(0);
      anim.x = (short)posX;
      anim.y = (short)posY;
      // When loop is false and the animation sits on its last frame of action 0, it is advanced
      // once before painting.
      if (!loop && anim.getFrame() >= anim.getFrameCount(0) - 1) {
         anim.nextFrame(loop);
      }

      anim.paint(g);

      // Advancing only on even game frames runs the animation at half the screen's frame rate.
      if (GameCanvas.instance.frameCounter % 2 == 0) {
         anim.nextFrame(loop);
      }
   }

   public static void drawBoldString(Graphics g, String str, int x, int y, int color, int anchor) {
      g.setColor(color);
      g.drawString(str, x, y, anchor);
      // Drawing the text a second time 1 pixel to the right makes the strokes look thicker.
      g.drawString(str, x + 1, y, anchor);
   }

   /**
    * 从左上角绘制全屏图片，其余参数未使用
    * <p>
    * @param g      画笔
    * @param image     图片对象
    */
   public static void drawImageFull(Graphics g, Image image, int cycle, int index, int reserved) {
      if (image == null) {
         return;
      } else {
         g.drawImage(image, 0, 0, 20);
      }
   }

   /**
    * Adds value at most once: null with 5 gives {5}, and {5} with 5 stays {5}. The null case is
    * appended first, and the contains check then prevents a second copy.
    */
   public static short[] appendShortOnce(short[] array, int value) {
      if (array == null) {
         array = Util.appendShort(array, value);
      }

      if (!Util.containsShort(array, value)) {
         array = Util.appendShort(array, value);
      }

      return array;
   }

   /**
    * 绘制十格等级条，等级为 0 时显示“关”
    * <p>
    * @param g           画笔
    * @param iconImage      两侧图标
    * @param digitImage 数字图片
    */
   public static void drawVolumeBar(Graphics g, Image iconImage, Image digitImage) {
      if (iconImage == null) {
         iconImage = ImageLoader.load("/pic/jt.gf");
      }

      // Ten bars of width 9 at a 12-pixel pitch span 117 pixels, which equals 90 + 27, so the bar
      // group is centered.
      int left = (GameConfig.screenSize[0] - 90 - 27) / 2;
      int centerY = GameConfig.screenSize[1] / 2;
      int level = 0;
      String levelText = "10";

      if (GameData.musicVolume < 100) {
         // The lit bar count is the first digit of musicVolume: 47 lights 4 bars, 100 or more lights
         // all 10, and 0 lights none.
         levelText = String.valueOf(GameData.musicVolume).substring(0, 1);
      }

      level = Util.parseInt(levelText);

      int i;
      for(i = 0; i < 10; ++i) {
         if(i < level) {
            g.setColor(16776584);
            // Bar i starts 4i pixels higher and is 4i pixels taller, so all bottoms line up at
            // centerY + 5 and the bars form a rising staircase. The inner fill is inset by 1
            // pixel.
            g.fillRect(left + i * 12, centerY - (i << 2), 9, 5 + (i << 2));
            g.setColor(15475712);
            g.fillRect(left + 1 + i * 12, centerY + 1 - (i << 2), 8, 4 + (i << 2));
         } else {
            g.setColor(12779517);
            g.fillRect(left + i * 12, centerY - (i << 2), 9, 5 + (i << 2));
            g.setColor(2039070);
            g.fillRect(left + 1 + i * 12, centerY + 1 - (i << 2), 8, 4 + (i << 2));
         }
      }

      if(GameData.musicVolume == 0) {
         g.setColor(0);
         // Anchor 17 is TOP|HCENTER, so the text is centered under the bars.
         g.drawString("关", GameConfig.screenSize[0] / 2, centerY + 5 + 4, 17);
      } else {
         Util.drawNumber(g, GameData.musicVolume, GameConfig.screenSize[0] / 2, centerY + 5 + 4 + Util.lineHeight / 2, digitImage, 6, 7, 3);
      }

      if (iconImage != null) {
         // The two icon frames are placed on either side of the number, offset by the width of two
         // characters plus GameCanvas.instance.blinkPhase, so they move with that value.
         Util.drawImageFrame(g, iconImage, 7, 10, 0, GameConfig.screenSize[0] / 2 - Util.font.stringWidth("佳佳") - GameCanvas.instance.blinkPhase, centerY + 5 + 4 + Util.lineHeight / 2, 3, 0);
         Util.drawImageFrame(g, iconImage, 7, 10, 1, GameConfig.screenSize[0] / 2 + Util.font.stringWidth("佳佳") + GameCanvas.instance.blinkPhase, centerY + 5 + 4 + Util.lineHeight / 2, 3, 0);
      }
   }

   /**
    * 加载图片，失败时在 .gf 与 .jpg 之间换用备选文件名再试一次
    * @param path 图片路径
    * @return 加载的图片对象，失败返回null
    */
   public static Image loadImage(String path) {
      Image image = ImageLoader.load(path);
      // Only one retry is made. ".gf" is swapped for ".jpg" and ".jpg" for ".gf", and any other
      // path is simply loaded again unchanged.
      if (image == null) {
         if (path.endsWith(".gf")) {
            System.out.println(new StringBuffer().append(path).append("获取为空，读取.jpg图片").toString());
            path = new StringBuffer().append(path.substring(0, path.length() - 3)).append(".jpg").toString();
         } else if(path.endsWith(".jpg")) {
            System.out.println(new StringBuffer().append(path).append("获取为空，读取.png图片").toString());
            path = new StringBuffer().append(path.substring(0, path.length() - 4)).append(".gf").toString();
         }

         image = ImageLoader.load(path);
      }

      return image;
   }
}
