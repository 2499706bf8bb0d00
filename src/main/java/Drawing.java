/*
 * Renders each game frame and manages the sprite images that rendering needs. render first paints
 * the world layers through drawWorld: cached backdrop, particles, ground strip, track, trail
 * markers and the top HUD strip. It then lays one overlay on top, chosen by MathUtil.gameState and
 * the DCLoop message flags. Sprite sheets sit in the static spriteImages array by sprite id; the
 * load methods fill them lazily, the unload methods drop them, and drawSprite crops one frame
 * using spriteSizes and tileIndexMaps. World positions arrive as longs with x in the high and y in
 * the low 32 bits, are scaled to pixels and are offset by the camera in DCLoop.camera. Static state
 * such as mode, the pending checkpoint and the backdrop cache is shared with every caller.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Drawing {
   /**
    * Running average behind the speed bar, carried from frame to frame by drawSpeedBar.
    */
   int smoothedValue;
   static int[] skyPalette;
   static int[] cloudPalette;
   static int[] bandColors;
   /**
    * Packed RGB palettes handed to Hud.applyPalette by setMode: paletteA for mode 1 and paletteB
    * for every other mode.
    */
   static final int[] paletteA = new int[]{16777215, 255, 16777215, 2241382, 2241382, 10066329, 21913, 16777215, 7829367};
   static final int[] paletteB = new int[]{0, 255, 0, 11197951, 11197951, 10066329, 21913, 16777215, 7829367};
   static int[] lineColors;
   /**
    * paintBackdrop pairs bgColors with bgHeights by index, or the Alt pair in mode 1; the color
    * arrays need at least as many entries as bands drawn.
    */
   private static int[] bgColors;
   private static int[] bgHeights;
   private static int[] bgColorsAlt;
   private static int[] bgHeightsAlt;
   /**
    * Full-screen backdrop, created on first use by drawCachedBackdrop and repainted when mode
    * changes.
    */
   static Image backBuffer;
   private final DCLoop loop;
   /**
    * Wrapped text for the state 17 results panel, built once and reused until states 9 or 18 set
    * wrappedLines back to null.
    */
   private String[] wrappedLines;
   private String[] wrappedLabels;
   /**
    * tileIndexMaps maps a frame number to a packed cell; spriteSizes holds two packed ints per
    * sprite id, at id*2 and id*2+1.
    */
   static int[][] tileIndexMaps;
   static int[] spriteSizes;
   /**
    * Theme 0 to 2, set by setMode; it picks the ground strip, the track line color and the
    * backdrop set.
    */
   static int mode;
   /**
    * Mode that backBuffer was last repainted for.
    */
   private static int lastMode;
   /**
    * Pending checkpoint: world x of the flagged track point, its type taken from Track.flags, and
    * its on-screen distance when it was found; an id of -1 means none is pending.
    */
   static int checkpointX;
   static int checkpointId;
   static int checkpointDistance;
   /**
    * Right edge of the score text, for example 240 - 240/7 = 206 on a 240-pixel-wide screen.
    */
   static final int hudX;
   /**
    * Output of computeSpriteTransform: rotation, source x, source y, anchor offset x and anchor
    * offset y; drawSprite reads it straight after filling it.
    */
   static final int[] spriteTransform;
   static final int[] spriteResourceIds;
   static final int[] themeSpritesA;
   static final int[] themeSpritesB;
   static final int[] themeSpritesC;
   static final int[] digitSprites;
   static final int[] bgSpriteIds;
   static final int[] groundStripIds;
   /**
    * One image slot per sprite id; each stays null until a load method fills it.
    */
   static final Image[] spriteImages;

   Drawing(DCLoop loop) {
      this.loop = loop;
      initTileMaps();
      initSpriteSizes();
      // Band heights are fractions of the screen height. In each set, the running total passes the
      // bottom before the entries run out (the last band is a full or half screen), so
      // paintBackdrop's loop always ends.
      bgHeights = new int[]{GameMIDlet.screenHeight / 5, GameMIDlet.screenHeight / 8, GameMIDlet.screenHeight / 20, GameMIDlet.screenHeight / 13, GameMIDlet.screenHeight};
      bgHeightsAlt = new int[]{GameMIDlet.screenHeight / 6, GameMIDlet.screenHeight / 14, GameMIDlet.screenHeight / 12, GameMIDlet.screenHeight / 9, GameMIDlet.screenHeight / 9, GameMIDlet.screenHeight / 9, GameMIDlet.screenHeight / 24, GameMIDlet.screenHeight / 40, GameMIDlet.screenHeight / 40, GameMIDlet.screenHeight / 40, GameMIDlet.screenHeight / 40, GameMIDlet.screenHeight / 50, GameMIDlet.screenHeight / 50, GameMIDlet.screenHeight / 50, GameMIDlet.screenHeight / 24, GameMIDlet.screenHeight / 2};
   }

   /**
    * Loads the still-null bgSpriteIds entries from group*10 to group*10+9. With 28 entries, groups
    * 0 to 2 cover them all (group 2 gets only 8), and higher groups load none of them.
    */
   final void loadSpriteRange(int group, int level) {
      for(int index = group * 10; index < group * 10 + 10; ++index) {
         if (index < bgSpriteIds.length && spriteImages[bgSpriteIds[index]] == null) {
            spriteImages[bgSpriteIds[index]] = Resources.getImage(spriteResourceIds[bgSpriteIds[index]]);
         }
      }

      // Group 4 also loads the theme's sprite table and its ground strip.
      if (4 == group) {
         int theme = MathUtil.min(level, 2);
         loadGroup(theme);
         loadStripe(theme);
      }

   }

   /**
    * Loads the digit sprites plus the theme's table and ground strip; only null slots are filled,
    * so repeated calls load nothing twice.
    */
   final void loadSprites(int level) {
      for(int index = 0; index < digitSprites.length; ++index) {
         if (spriteImages[digitSprites[index]] == null) {
            spriteImages[digitSprites[index]] = Resources.getImage(spriteResourceIds[digitSprites[index]]);
         }
      }

      int theme = MathUtil.min(level, 2);
      loadGroup(theme);
      loadStripe(theme);
   }

   private final void loadGroup(int theme) {
      // Each entry of the table from DCLoop.selectLevelTable is a sprite id, used for both
      // spriteImages and spriteResourceIds.
      int[] ids = DCLoop.selectLevelTable(theme);

      for(int index = 0; index < ids.length; ++index) {
         if (spriteImages[ids[index]] == null) {
            spriteImages[ids[index]] = Resources.getImage(spriteResourceIds[ids[index]]);
         }
      }

   }

   /**
    * Loads the theme's ground strip, which drawGround tiles along the bottom of the screen.
    */
   private final void loadStripe(int theme) {
      if (spriteImages[groundStripIds[theme]] == null) {
         spriteImages[groundStripIds[theme]] = Resources.getImage(spriteResourceIds[groundStripIds[theme]]);
         // keep the stored frame width in sync with the loaded image
         if (spriteImages[groundStripIds[theme]].getWidth() != spriteSizes[groundStripIds[theme] << 1] >> 16) {
            // Replaces the high 16 bits (frame width) with the real image width and keeps the low
            // 16 bits (height). For example, a stored width of 20 with a 300-pixel image becomes
            // 300 << 16 | height.
            spriteSizes[groundStripIds[theme] << 1] = spriteImages[groundStripIds[theme]].getWidth() << 16 | spriteSizes[groundStripIds[theme] << 1] & '\uffff';
         }
      }

   }

   /**
    * Drops the theme's ground strip and level table images; a later loadSprites or loadSpriteRange
    * call reloads them.
    */
   final void unloadGroup(int level) {
      int theme = MathUtil.min(level, 2);
      spriteImages[groundStripIds[theme]] = null;
      int[] ids = DCLoop.selectLevelTable(theme);

      for(int index = 0; index < ids.length; ++index) {
         spriteImages[ids[index]] = null;
      }

   }

   /**
    * Drops every bgSpriteIds image, then the theme's images; digit sprites 27 and 34 are not in
    * bgSpriteIds, so they keep their images.
    */
   final void unloadAll(int level) {
      for(int index = 0; index < bgSpriteIds.length; ++index) {
         spriteImages[bgSpriteIds[index]] = null;
      }

      this.unloadGroup(level);
   }

   /**
    * Countdown digit for states 19 to 21. The text is drawn four times, one pixel off in each
    * direction, in black, then once on top, which gives an outline; anchor 33 is HCENTER|BOTTOM at
    * a quarter of the screen height.
    */
   private final void drawOutlinedNumber(Graphics g, int number) {
      String text = String.valueOf(number);
      int x = GameMIDlet.screenWidth / 2;
      int y = GameMIDlet.screenHeight / 4;
      g.setColor(0);
      g.drawString(text, x - 1, y, 33);
      g.drawString(text, x + 1, y, 33);
      g.drawString(text, x, y - 1, 33);
      g.drawString(text, x, y + 1, 33);
      g.setColor(16777198);
      g.drawString(text, x, y, 33);
   }

   final void render(Graphics g, boolean full) {
      // The world layers go down before any overlay, so dialogs and the HUD are painted over it.
      if (MathUtil.gameState != 14 || MathUtil.gameState != 14 || MathUtil.gameState != 15) {
         drawWorld(g);
      }

      // Particles are stepped with the high and low 32-bit halves of loop.seed as the two
      // arguments.
      ParticleSystem.updateAll((int)(this.loop.seed >> 32 & 4294967295L), (int)(this.loop.seed & 4294967295L));
      // A new message is drawn once, then messageOpen is cleared and messageShown is set, so
      // later frames keep the frame on screen through the paused branch below.
      if (DCLoop.messageOpen) {
         drawFrame(g);
         Hud.paint(g);
         DCLoop.messageOpen = false;
         DCLoop.messageShown = true;
         return;
      }

      if (DCLoop.messageShown) {
         drawFrame(g);
         Hud.setAlpha(0);
         Hud.paint(g);
         return;
      }

      // One overlay per game state. States not listed fall to default, which zeroes both animation
      // counters so the next animated state starts from tick 0.
      switch (MathUtil.gameState) {
         case 0:
         case 16:
            // The drawWipeClose bars show while showLevelDialog is at most 30; after that only the
            // world is drawn.
            if (this.loop.showLevelDialog <= 30) {
               this.loop.drawWipeClose(g, false);
               return;
            }
            break;
         case 7: {
            // Opening panel: the height grows by 10 pixels per frame and is clamped to 60 plus the
            // panel sprite's height. With a 20-pixel sprite, ticks 0, 3 and 8 give 0, 30 and 80,
            // centered vertically by top.
            int tick = this.loop.showLevelDialog++;
            int height = MathUtil.min(tick * 10, 60 + (spriteSizes[52] & '\uffff'));
            int top = (GameMIDlet.screenHeight >> 1) - (height >> 1);
            g.setColor(16777198);
            g.fillRect(0, top, GameMIDlet.screenWidth, height);
            return;
         }
         case 8: {
            g.setColor(16777198);
            // panelSize is the height half of sprite 26's packed size in spriteSizes[52].
            int panelSize = spriteSizes[52] & '\uffff';
            drawPanel(g);
            // This top is 15 pixels above drawPanel's top (panelSize/2 + 30), so text at top + 30
            // starts 15 pixels inside the panel.
            int top = (GameMIDlet.screenHeight >> 1) - ((panelSize >> 1) + 45);
            if (this.loop.selectedIndex != -1) {
               g.drawImage(spriteImages[26], 5, top + 30, 20);
               Font font = Font.getFont(32, 0, 8);
               g.setColor(0);
               g.setFont(font);
               // The text starts panelSize + 10 pixels in, right of the icon drawn at x 5, and
               // wraps to the remaining width.
               int textX = panelSize + 10;
               String[] lines = Hud.wrap(Resources.getString(119 + this.loop.selectedIndex), GameMIDlet.screenWidth - textX, font);

               for(int line = 0; line < lines.length; ++line) {
                  g.drawString(lines[line], textX, top + line * font.getHeight() + 30, 20);
               }
            }

            Hud.setAlpha(0);
            Hud.paint(g);
            return;
         }
         case 9:
         case 18: {
            // Closing panel; clearing wrappedLines makes state 17 rewrap its text the next time it
            // shows.
            this.wrappedLines = null;
            int panelSize = spriteSizes[52] & '\uffff';
            // The height shrinks by 10 pixels per animTick, starting from the panel sprite height.
            // With 20 it draws 20, then 10, then nothing once the result is 0.
            int height = MathUtil.max(MathUtil.min(panelSize - this.loop.animTick++ * 10, 60 + panelSize), 0);
            if (height == 0) {
               return;
            }

            int top = (GameMIDlet.screenHeight >> 1) - (height >> 1);
            g.setColor(16777198);
            g.fillRect(0, top, GameMIDlet.screenWidth, height);
            return;
         }
         case 10:
            // This tests the loop instance's own mode field, not the static theme mode.
            if (this.loop.mode == 3) {
               // pairText[0] is the score. pairText[1] is a bonus line built from the absolute
               // value of roundBonus: string 139 when it is positive, 140 when negative, and empty
               // when it is zero.
               this.loop.pairText[0] = String.valueOf(this.loop.points);
               this.loop.singleText[0] = String.valueOf(this.loop.roundBonus >= 0 ? this.loop.roundBonus : -this.loop.roundBonus);
               String bonusText = Resources.getFormatted(this.loop.roundBonus > 0 ? 139 : 140, this.loop.singleText);
               if (this.loop.roundBonus == 0) {
                  bonusText = "";
               }

               this.loop.pairText[1] = bonusText;
               Font font = Font.getFont(32, 0, 8);
               String[] lines = Hud.wrap(Resources.getFormatted(62, this.loop.pairText), GameMIDlet.screenWidth - 16, font);
               drawPanel(g);
               g.setColor(0);
               g.setFont(font);

               for(int line = 0; line < lines.length; ++line) {
                  // Lines are centered horizontally with anchor 17 (TOP|HCENTER), starting at the
                  // same height as state 8's text.
                  g.drawString(lines[line], GameMIDlet.screenWidth >> 1, (GameMIDlet.screenHeight >> 1) - (((spriteSizes[52] & '\uffff') >> 1) + 45) + line * font.getHeight() + 30, 17);
               }

               Hud.setAlpha(0);
               Hud.paint(g);
               return;
            }
            break;
         case 14:
         case 15:
            // The drawWipeOpen bars show while animTick is at most 30.
            if (this.loop.animTick <= 30) {
               this.loop.drawWipeOpen(g, false);
               return;
            }
            break;
         case 17: {
            drawPanel(g);
            Hud.setAlpha(0);
            Hud.paint(g);
            int y = (GameMIDlet.screenHeight >> 1) - (((spriteSizes[52] & '\uffff') >> 1) + 30) + 12;
            int textWidth = GameMIDlet.screenWidth - 16;
            Font font = Font.getFont(32, 0, 8);
            int lineHeight = font.getHeight();
            g.setFont(font);
            g.setColor(0);
            // Stage number within a group of five: stageProgress 7 shows 3.
            this.loop.singleText[0] = String.valueOf(this.loop.stageProgress % 5 + 1);
            // Both text blocks are wrapped only when wrappedLines is null, so the wrapping work is
            // not repeated every frame.
            if (this.wrappedLines == null) {
               this.wrappedLines = Hud.wrap(Resources.getFormatted(142, this.loop.singleText), textWidth, font);
               this.wrappedLabels = Hud.wrap(Resources.getString(144), textWidth, font);
            }

            String valueText = String.valueOf(this.loop.points);

            // y advances only between lines, so it ends on the last line's row, where the value is
            // right-aligned at x 8 + textWidth with anchor 24 (TOP|RIGHT).
            for(int line = 0; line < this.wrappedLines.length; ++line) {
               g.drawString(this.wrappedLines[line], 8, y, 20);
               if (line != this.wrappedLines.length - 1) {
                  y += lineHeight;
               }
            }

            // move the value to its own line if it would not fit beside the text
            if (font.stringWidth(this.wrappedLines[this.wrappedLines.length - 1] + " 10000") > textWidth) {
               y += lineHeight;
            }

            // The stage score (points) shows only when positive; the world total (bestScore) always.
            if (this.loop.points > 0) {
               g.drawString(valueText, 8 + textWidth, y, 24);
            }

            y += lineHeight;
            valueText = String.valueOf(this.loop.bestScore);

            for(int line = 0; line < this.wrappedLabels.length; ++line) {
               g.drawString(this.wrappedLabels[line], 8, y, 20);
               if (line != this.wrappedLabels.length - 1) {
                  y += lineHeight;
               }
            }

            // Same fit test for the second block, using a six-digit sample.
            if (font.stringWidth(this.wrappedLabels[this.wrappedLabels.length - 1] + " 100000") > textWidth) {
               y += lineHeight;
            }

            g.drawString(valueText, 8 + textWidth, y, 24);
            y += lineHeight * 2;
            int barHeight = lineHeight * 2 / 3;
            // Bar width = textWidth * bestScore / MathUtil.max(highScores[mode],
            // targetScore(mode)), clamped to textWidth. For example, textWidth 160, bestScore
            // 3500 and a divisor of 7000 give 80 pixels.
            int target = targetScore(mode);
            int barWidth = MathUtil.min(textWidth * this.loop.bestScore / MathUtil.max(DCLoop.highScores[mode], target), textWidth);
            g.setColor(0);
            // The outline and the fill both start 16 pixels above y, and the fill sits one pixel
            // inside the outline.
            g.drawRect(8, y - 16, textWidth, barHeight);
            g.setColor(5614097);
            g.fillRect(9, y + 1 - 16, barWidth - 1, barHeight - 1);
            int captionY = y + lineHeight * 2 / 3;
            g.setColor(0);
            // Caption string 143 is right-aligned just below the bar.
            g.drawString(Resources.getString(143), 8 + textWidth, captionY - 14, 24);
            return;
         }
         case 19:
            this.drawOutlinedNumber(g, 3);
            return;
         case 20:
            this.drawOutlinedNumber(g, 2);
            return;
         case 21:
            this.drawOutlinedNumber(g, 1);
            return;
         default:
            this.loop.showLevelDialog = 0;
            this.loop.animTick = 0;
            break;
      }
   }

   /**
    * Score target per theme: 7000 for theme 0 and 9000 otherwise; state 17's bar uses it as a
    * bound on its divisor.
    */
   static final int targetScore(int theme) {
      return theme == 0 ? 7000 : (theme == 1 ? 9000 : 9000);
   }

   /**
    * Full-width strip centered vertically and 60 pixels taller than sprite 26. With a height of 20
    * it is 80 pixels tall with top = screenHeight/2 - 40; states 8, 10 and 17 place their text
    * relative to this top.
    */
   private final void drawPanel(Graphics g) {
      int panelSize;
      int top = (GameMIDlet.screenHeight >> 1) - ((panelSize = spriteSizes[52] & '\uffff') / 2 + 30);
      int height = 60 + panelSize;
      g.setColor(16777198);
      g.fillRect(0, top, GameMIDlet.screenWidth, height);
   }

   /**
    * Dialog frame inset 20 pixels on every side; levels 5 to 9 (currentLevel / 5 == 1) get a
    * different fill color, and three one-pixel outlines step outward from 19 to 17.
    */
   private final void drawFrame(Graphics g) {
      int width = GameMIDlet.screenWidth - 40;
      int height = GameMIDlet.screenHeight - 40;
      if (DCLoop.currentLevel / 5 == 1) {
         g.setColor(3355494);
      } else {
         g.setColor(16777198);
      }

      g.fillRect(20, 20, width + 1, height + 1);
      // Sprite 25 has 5x5 frames in a 2x2 grid, so each corner overlaps by 3 pixels. Frames 0 to 3
      // use anchors 20, 24, 36 and 40 (top-left, top-right, bottom-left, bottom-right).
      int cornerWidth = (spriteSizes[50] >> 16) - 2;
      int cornerHeight = (spriteSizes[50] & '\uffff') - 2;
      g.setColor(0);
      g.drawRect(19, 19, width + 1, height + 1);
      g.setColor(16750899);
      g.drawRect(18, 18, width + 3, height + 3);
      g.setColor(17527);
      g.drawRect(17, 17, width + 5, height + 5);
      drawSprite(g, 25, 20 - cornerWidth, 20 - cornerHeight, 0, 20);
      drawSprite(g, 25, 20 + width + cornerWidth, 20 - cornerHeight, 1, 24);
      drawSprite(g, 25, 20 - cornerWidth, 20 + height + cornerHeight, 2, 36);
      drawSprite(g, 25, 20 + width + cornerWidth, 20 + height + cornerHeight, 3, 40);
   }

   /**
    * HUD strip over the top 20 pixels: four 5-pixel bands, each with a light line on its bottom
    * row, and black lines at y 0 and y 20. The score, speed bar (hidden while
    * loop.refreshPending), checkpoint bar and marker are drawn over it.
    */
   private final void drawBackground(Graphics g) {
      for(int band = 0; band < 4; ++band) {
         g.setColor(bandColors[band]);
         g.fillRect(0, 0 + band * 5, GameMIDlet.screenWidth, 5);
         g.setColor(14544639);
         g.drawLine(0, 0 + band * 5 + 5 - 1, GameMIDlet.screenWidth, 0 + band * 5 + 5 - 1);
      }

      g.setColor(0);
      g.drawLine(0, 0, GameMIDlet.screenWidth, 0);
      g.drawLine(0, 20, GameMIDlet.screenWidth, 20);
      this.drawScore(g);
      if (!loop.refreshPending) {
         this.drawSpeedBar(g);
      }

      if (checkpointId != -1) {
         this.drawCheckpointBar(g);
      }

      this.drawCheckpointMarker(g);
   }

   private final void drawSpeedBar(Graphics g) {
      // trail[0] packs velocity x in the high and y in the low 32 bits.
      long velocity = MathUtil.trail[0];
      int velocityX = (int)(velocity >> 32 & 4294967295L);
      int velocityY = (int)(velocity & 4294967295L);
      // average the current speed with the previous value to smooth the bar
      int speed = (MathUtil.sqrt(velocityX * velocityX + velocityY * velocityY) >> 10) + this.smoothedValue >> 1;
      this.smoothedValue = speed;
      // A speed of 32 fills half the screen; for example, width 240 and speed 16 give 60 pixels.
      int barWidth = GameMIDlet.screenWidth / 2 * speed / 32;
      g.setColor(16711680);
      int barHeight = GameMIDlet.screenHeight / 30;
      // The rows above and below the main body are one pixel shorter at each end, which rounds the
      // bar; the lighter line is a highlight.
      g.fillRect(1 + GameMIDlet.screenWidth / 50, 2, barWidth - 2, 1);
      g.fillRect(GameMIDlet.screenWidth / 50, 3, barWidth, barHeight - 1);
      g.fillRect(1 + GameMIDlet.screenWidth / 50, 2 + barHeight, barWidth - 2, 1);
      g.setColor(16759739);
      g.fillRect(3 + GameMIDlet.screenWidth / 50, 3, barWidth - 4, 1);
   }

   private final void drawCheckpointMarker(Graphics g) {
      // While a checkpoint is pending and showCheckpoints is set: sprite 2, frame 3, centered at
      // half width and three-quarters height.
      if (checkpointId != -1 && loop.showCheckpoints) {
         drawSprite(g, 2, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight * 3 / 4, 3, 3);
      }
   }

   private final void drawScore(Graphics g) {
      // The displayed shownPoints steps toward points by MathUtil.max(1, gap / 6) each
      // frame, so the number rolls up instead of jumping.
      if (loop.points > loop.shownPoints) {
         loop.shownPoints += MathUtil.max(1, (loop.points - loop.shownPoints) / 6);
      }

      int shownScore = loop.shownPoints;
      int y = GameMIDlet.screenHeight / 20 + 7;
      Font font;
      // Anchor 40 (BOTTOM|RIGHT) puts the text's bottom at y, so y is raised to at least the font
      // height to keep the text on screen.
      int fontHeight = (font = Font.getFont(32, 1, 0)).getHeight();
      if (y < fontHeight) {
         y = fontHeight;
      }

      g.setFont(font);
      g.setColor(0);
      g.drawString(String.valueOf(shownScore), hudX, y, 40);
      // Sprite 22, frame 0, starts 8 pixels right of hudX with its bottom aligned to the score's.
      drawSprite(g, 22, hudX + 8, y + 0, 0, 36);
   }

   /**
    * Fills the screen with bands from top to bottom. Each boundary gets a one-pixel line of the
    * new color 3 pixels above it and one of the previous color 2 pixels below, blending the seam.
    * At height 240, bands start at 0, 48, 78, 90 and 108, and the fifth band ends the loop.
    */
   static final void paintBackdrop(Graphics g) {
      int[] colors = bgColors;
      int[] heights = bgHeights;
      if (mode == 1) {
         colors = bgColorsAlt;
         heights = bgHeightsAlt;
      }

      int band = 0;
      int y = 0;

      while(y < GameMIDlet.screenHeight) {
         g.setColor(colors[band]);
         g.fillRect(0, y, GameMIDlet.screenWidth, heights[band]);
         g.fillRect(0, y - 3, GameMIDlet.screenWidth, 1);
         if (band > 0) {
            g.setColor(colors[band - 1]);
            g.fillRect(0, y + 2, GameMIDlet.screenWidth, 1);
         }

         y += heights[band];
         ++band;
      }

   }

   private final void renderBackdrop(Graphics g) {
      paintBackdrop(g);
   }

   /**
    * Repaints only on creation or when mode differs from lastMode, so the usual cost per frame is
    * a single drawImage.
    */
   final void drawCachedBackdrop(Graphics g) {
      if (backBuffer == null) {
         backBuffer = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
         this.renderBackdrop(backBuffer.getGraphics());
      } else if (lastMode != mode) {
         this.renderBackdrop(backBuffer.getGraphics());
         lastMode = mode;
      }

      g.drawImage(backBuffer, 0, 0, 20);
   }

   final void drawGround(Graphics g, long position) {
      // Horizontal scroll is the position's x shifted right by 2 plus half the screen width.
      int scroll = ((int)(position >> 32 & 4294967295L) >> 2) + (GameMIDlet.screenWidth >> 1);
      // Same ids as groundStripIds[mode], so the theme's strip must be loaded before this runs.
      int stripId = mode == 0 ? 17 : (mode == 1 ? 11 : 3);
      int stripWidth = spriteImages[stripId].getWidth();

      for(int x = -(scroll % stripWidth); x < GameMIDlet.screenWidth; x += stripWidth) {
         // Anchor 36 (BOTTOM|LEFT) seats each copy on the screen bottom; copies repeat every strip
         // width until past the right edge.
         g.drawImage(spriteImages[stripId], x, GameMIDlet.screenHeight, 36);
      }

   }

   static final int toFixed(int value) {
      // Equals value * 4096 * 17 / 16 = value * 4352; for example, 1 gives 4352 and 10 gives
      // 43520.
      return (value << 12) + (value << 12 >> 4);
   }

   private final void drawTrack(Graphics g) {
      long[] points = Track.points;
      int count = Track.count;
      // positions are packed as x in the high and y in the low 32 bits
      int cameraX = (int)(DCLoop.camera >> 32 & 4294967295L);
      int cameraY = (int)(DCLoop.camera & 4294967295L);
      int currentX = 0;
      int currentY = 0;
      int nextX = 0;
      int nextY = 0;
      // After the first segment, each pass reuses the previous end points, so only the lookahead
      // point needs converting.
      int primed = 0;

      for(int index = 1; index < count; ++index) {
         int raw;
         int startX;
         int startY;
         if (primed == 0) {
            raw = (int)(points[index - 1] >> 32 & 4294967295L);
            // Raw world values become pixels as (raw - raw/16) >> 12, minus the camera; for
            // example, raw 40960 gives 38400 >> 12 = 9.
            startX = (raw - (raw >> 4) >> 12) - cameraX;
            raw = (int)(points[index - 1] & 4294967295L);
            startY = (raw - (raw >> 4) >> 12) - cameraY;
            raw = (int)(points[index] >> 32 & 4294967295L);
            currentX = (raw - (raw >> 4) >> 12) - cameraX;
            raw = (int)(points[index] & 4294967295L);
            currentY = (raw - (raw >> 4) >> 12) - cameraY;
            primed = 1;
         } else {
            startX = currentX;
            startY = currentY;
            currentX = nextX;
            currentY = nextY;
         }

         // Reads one point past index, so points must hold at least count + 1 entries.
         raw = (int)(points[index + 1] >> 32 & 4294967295L);
         nextX = (raw - (raw >> 4) >> 12) - cameraX;
         raw = (int)(points[index + 1] & 4294967295L);
         nextY = (raw - (raw >> 4) >> 12) - cameraY;
         int checkpointType;
         // The type is bits 16 to 23 of the flags. Only the first flagged point beyond the right
         // edge is taken, and only while none is pending; checkpointDistance is then above
         // screenWidth, which keeps drawCheckpointBar's divisor positive.
         if ((checkpointType = Track.flags[index] >> 16 & 255) != 0 && checkpointX == -1 && currentX > GameMIDlet.screenWidth) {
            checkpointX = currentX + cameraX;
            checkpointId = checkpointType;
            checkpointDistance = currentX;
         }

         // A pending checkpoint is cleared once it is within half a screen of the camera, so the
         // next one can be picked up.
         if (checkpointId != -1 && checkpointX - cameraX < GameMIDlet.screenWidth / 2) {
            checkpointX = -1;
            checkpointId = -1;
            checkpointDistance = 0;
         }

         // A segment is skipped when both ends lie more than 20 pixels beyond the same screen
         // edge.
         if ((startX >= -20 || currentX >= -20) && (startX <= GameMIDlet.screenWidth + 20 || currentX <= GameMIDlet.screenWidth + 20) && (startY >= -20 || currentY >= -20) && (startY <= GameMIDlet.screenHeight + 20 || currentY <= GameMIDlet.screenHeight + 20)) {
            // A checkpoint stores its index in lastCheckpointIndex, and the segment right after it
            // (index == lastCheckpointIndex + 1) is not drawn, which leaves a gap.
            if (Track.isCheckpoint(index)) {
               this.loop.lastCheckpointIndex = index;
            } else if (this.loop.lastCheckpointIndex < index && this.loop.lastCheckpointIndex + 2 > index) {
               continue;
            }

            int angle = Track.angleAt(index);
            g.setColor(lineColors[mode]);
            g.drawLine(startX, startY, currentX, currentY);
            // A second rail runs 13 pixels off each point along its angle; a brace joins the
            // rails, with its diagonal direction alternating by index parity.
            int offsetX = MathUtil.sinScaled(angle, 13);
            int offsetY = MathUtil.sinScaled(angle + 90, 13);
            int previousAngle = Track.angleAt(index - 1);
            int previousOffsetX = MathUtil.sinScaled(previousAngle, 13);
            int previousOffsetY = MathUtil.sinScaled(previousAngle + 90, 13);
            if ((index & 1) == 0) {
               g.drawLine(startX, startY, currentX + offsetX, currentY + offsetY);
            } else {
               g.drawLine(startX + previousOffsetX, startY + previousOffsetY, currentX, currentY);
            }

            g.drawLine(startX + previousOffsetX, startY + previousOffsetY, currentX + offsetX, currentY + offsetY);
         }
      }

      // The end barrier is keyed to points[count - 3]; the start barrier shows while the camera x
      // is within the first screen width.
      int raw = (int)(points[count - 3] >> 32 & 4294967295L);
      int endX = (raw - (raw >> 4) >> 12) - cameraX;
      if (cameraX < GameMIDlet.screenWidth) {
         int startRawX = (int)(points[0] >> 32 & 4294967295L);
         int startRawY = (int)(points[0] & 4294967295L);
         this.drawBarrier(g, (startRawX - (startRawX >> 4) >> 12) - cameraX, (startRawY - (startRawY >> 4) >> 12) - cameraY, false);
      }

      if (cameraX > endX - GameMIDlet.screenWidth) {
         int endRawX = (int)(points[Track.count - 1] >> 32 & 4294967295L);
         int endRawY = (int)(points[Track.count - 1] & 4294967295L);
         this.drawBarrier(g, (endRawX - (endRawX >> 4) >> 12) - cameraX, (endRawY - (endRawY >> 4) >> 12) - cameraY, true);
      }

      this.drawRoadEdges(g);
   }

   private final void drawCheckpointBar(Graphics g) {
      if (!loop.showCheckpoints) {
         return;
      }

      // offset = (w/2) * remaining distance / checkpointDistance, minus half the sprite width. At
      // w 240 with a 17-pixel sprite, it is 120 - 8 = 112 when found and 52 halfway; negative
      // values are pinned to 0.
      int offset = GameMIDlet.screenWidth / 2 * (checkpointX - (int)(DCLoop.camera >> 32 & 4294967295L)) / checkpointDistance - (spriteSizes[4] >> 16 >> 1);
      if (offset < 0) {
         offset = 0;
      }

      drawSprite(g, 2, GameMIDlet.screenWidth / 2 + offset, GameMIDlet.screenHeight * 3 / 4, checkpointId - 1, 3);
   }

   /**
    * Barrier: a 13-pixel band with stripes crossing every 20 pixels. It runs left from x to the
    * screen edge at the start, or two screen widths right from x at the end; posts, tiles and a
    * bar are placed 2/3 of a screen left of x at the start or half a screen right at the end.
    */
   private final void drawBarrier(Graphics g, int x, int y, boolean atEnd) {
      int postsX;
      if (!atEnd) {
         g.setColor(5592405);
         g.fillRect(0, y, x, 13);
         g.setColor(13391138);

         for(int stripeX = x; stripeX > 0; stripeX -= 20) {
            g.drawLine(stripeX, y, stripeX - 20, y + 13);
            g.drawLine(stripeX, y + 13, stripeX - 20, y);
         }

         postsX = x - GameMIDlet.screenWidth * 2 / 3;
      } else {
         g.setColor(5592405);
         g.fillRect(x, y, GameMIDlet.screenWidth << 1, 13);
         g.setColor(13391138);

         for(int stripeX = x; stripeX < GameMIDlet.screenWidth << 1; stripeX += 20) {
            g.drawLine(stripeX, y, stripeX - 20, y + 13);
            g.drawLine(stripeX, y + 13, stripeX - 20, y);
         }

         postsX = x + (GameMIDlet.screenWidth >> 1);
      }

      int tileWidth = spriteSizes[56] >> 16;
      int postHeight = GameMIDlet.screenHeight / 6;
      int postSpacing = GameMIDlet.screenWidth / 10;
      postSpacing += 6;
      g.setColor(7829384);
      // For example, at width 240 the spacing is 30 and the count is 160/30 + 1 = 6, reduced to 5.
      int postCount = GameMIDlet.screenWidth / 3 * 2 / postSpacing + 1;
      if (postCount > 5) {
         --postCount;
      }

      for(int post = 0; post < postCount; ++post) {
         g.fillRect(postsX + post * postSpacing + postHeight / 4, y - postHeight, 4, postHeight);
      }

      if (!atEnd) {
         g.setColor(13391138);
         g.fillRect(x - GameMIDlet.screenWidth, y, GameMIDlet.screenWidth, 1);
         g.fillRect(x - GameMIDlet.screenWidth, y + 13, GameMIDlet.screenWidth, 4);
      } else {
         g.setColor(13391138);
         g.fillRect(x, y, GameMIDlet.screenWidth << 4, 1);
         g.fillRect(x, y + 13, GameMIDlet.screenWidth << 4, 4);
      }

      for(int post = 0; post < postCount; ++post) {
         g.fillRect(postsX + post * postSpacing + postHeight / 4, y - postHeight, 4, postHeight);
      }

      // Tiles begin one tile width left of the posts and are anchored BOTTOM|LEFT on the post
      // tops; sprite 28 is 4 pixels wide per spriteSizes[56].
      for(int tileX = -tileWidth; tileX < GameMIDlet.screenWidth / 3 * 2; tileX += tileWidth) {
         g.drawImage(spriteImages[28], postsX + tileX, y - postHeight, 36);
      }

      g.setColor(4473941);
      // Three fills that widen downward give the bar stepped ends.
      g.fillRect(postsX + 3 + postHeight / 2, y - postHeight / 3, GameMIDlet.screenWidth / 3 * 2 - 6 - postHeight, 1);
      g.fillRect(postsX + 1 + postHeight / 2, y + 1 - postHeight / 3, GameMIDlet.screenWidth / 3 * 2 - 2 - postHeight, 2);
      g.fillRect(postsX + postHeight / 2, y + 3 - postHeight / 3, GameMIDlet.screenWidth / 3 * 2 - postHeight, postHeight / 3 - 3);
   }

   /**
    * Draws a 2-pixel vertical line, two screen heights long, down from each point where the angle
    * passes from (270, 360] into [0, 90).
    */
   private final void drawRoadEdges(Graphics g) {
      long[] points = Track.points;
      int count = Track.count;
      int cameraX = (int)(DCLoop.camera >> 32 & 4294967295L);
      int cameraY = (int)(DCLoop.camera & 4294967295L);

      for(int index = 1; index < count; ++index) {
         int angle = Track.angles[index];
         int previousAngle = Track.angles[index - 1];
         // mark where the track turns from the fourth into the first quadrant
         if (previousAngle <= 360 && previousAngle > 270 && angle >= 0 && angle < 90) {
            int raw = (int)(points[index - 1] >> 32 & 4294967295L);
            int edgeX = (raw - (raw >> 4) >> 12) - cameraX;
            raw = (int)(points[index - 1] & 4294967295L);
            int edgeY = (raw - (raw >> 4) >> 12) - cameraY;
            g.setColor(13391138);
            g.fillRect(edgeX - 1, edgeY, 2, GameMIDlet.screenHeight << 1);
         }
      }

   }

   /**
    * For each trail point except the last, sprite 0 is drawn 5 pixels along the heading. Unless
    * refreshPending is set without rideCleared, up to two sprite 1 copies go 10 pixels along the
    * heading, shifted half that distance to either side, as chosen by markerMask bits.
    */
   private final void drawMarkers(Graphics g) {
      int mask = MathUtil.markerMask;
      int cameraX = (int)(DCLoop.camera >> 32 & 4294967295L);
      int cameraY = (int)(DCLoop.camera & 4294967295L);

      for(int index = 0; index < MathUtil.trailCount - 1; ++index) {
         long point = MathUtil.trailPoints[index];
         int raw = (int)(point >> 32 & 4294967295L);
         int x = (raw - (raw >> 4) >> 12) - cameraX;
         raw = (int)(point & 4294967295L);
         int y = (raw - (raw >> 4) >> 12) - cameraY;
         int angle = MathUtil.trailAngles[index];
         int heading = angle - 90;
         // 32 frames in 11-degree steps. Angle 90 gives frame 8, which tileIndexMaps[0] maps to
         // cell 4: base frame 0 with flag 4 (rotated 270).
         int frame = angle / 11 & 31;
         if (!loop.refreshPending || loop.rideCleared) {
            int offsetX = MathUtil.sinScaled(heading + 90, 10);
            int offsetY = MathUtil.sinScaled(heading, 10);
            // sideX and sideY form the perpendicular to the heading offset, at half its length.
            int sideX = offsetY / 2;
            int sideY = -offsetX / 2;
            if ((mask & 1) == 1) {
               drawSprite(g, 1, x + offsetX + sideX, y + offsetY + sideY, frame, 3);
            }

            // Two mask bits are used per point, low bit first, one for each side; the mask only
            // shifts when this branch runs.
            int remaining = mask >> 1;
            if ((remaining & 1) == 1) {
               drawSprite(g, 1, x + offsetX - sideX, y + offsetY - sideY, frame, 3);
            }

            mask = remaining >> 1;
         }

         drawSprite(g, 0, x + MathUtil.sinScaled(heading + 90, 5), y + MathUtil.sinScaled(heading, 5), frame, 3);
      }

   }

   private final void drawWorld(Graphics g) {
      // Layers paint in order, each over the last: backdrop, particle layer 2, ground, layer 1,
      // track, markers, layer 0, then the HUD strip when loop.showHud is set.
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      int cameraX = (int)(DCLoop.camera >> 32 & 4294967295L);
      int cameraY = (int)(DCLoop.camera & 4294967295L);
      this.drawCachedBackdrop(g);
      ParticleSystem.renderAll(g, cameraX, cameraY, 2);
      this.drawGround(g, DCLoop.camera);
      ParticleSystem.renderAll(g, cameraX, cameraY, 1);
      this.drawTrack(g);
      this.drawMarkers(g);
      ParticleSystem.renderAll(g, cameraX, cameraY, 0);
      if (loop.showHud) {
         this.drawBackground(g);
      }

   }

   /**
    * Crops one frame by clipping to its anchored rectangle and drawing the whole sheet shifted so
    * only the chosen cell falls inside; the caller's clip is restored afterwards. Sprites without
    * a map use frame << 16, an unrotated cell with index frame.
    */
   static final void drawSprite(Graphics g, int spriteId, int x, int y, int frame, int anchor) {
      Image image = spriteImages[spriteId];
      int frameWidth = spriteSizes[spriteId << 1] >> 16;
      int frameHeight = spriteSizes[spriteId << 1] & '\uffff';
      int cell;
      if (tileIndexMaps[spriteId] != null && tileIndexMaps[spriteId].length != 0) {
         cell = tileIndexMaps[spriteId][frame];
      } else {
         cell = frame << 16;
      }

      computeSpriteTransform(cell, spriteId, frame, frameWidth, frameHeight, anchor);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x + spriteTransform[3], y + spriteTransform[4], frameWidth, frameHeight);
      // DirectGraphics.drawImage takes the rotation in degrees as its manipulation argument and
      // places the sheet top-left (anchor 20).
      DirectUtils.getDirectGraphics(g).drawImage(image, x - spriteTransform[1] + spriteTransform[3], y - spriteTransform[2] + spriteTransform[4], 20, spriteTransform[0]);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   // cell holds the frame index in the high and rotation flags in the low 16 bits
   static final void computeSpriteTransform(int cell, int spriteId, int frame, int frameWidth, int frameHeight, int anchor) {
      int flags = cell & '\uffff';
      int index = cell >> 16;
      int columns = spriteSizes[(spriteId << 1) + 1] >> 16;
      int rows = spriteSizes[(spriteId << 1) + 1] & '\uffff';
      int rotation = 0;
      // Cell position in the unrotated sheet; for example, sprite 25, frame 3, in a 2-column grid
      // gives column 1, row 1, a source offset of (5, 5).
      int column = index % columns;
      int row = index / columns;
      int offsetX = 0;
      int offsetY = 0;
      // RIGHT (8) shifts by the full width and HCENTER (1) by half; BOTTOM (32) and VCENTER (2) do
      // the same vertically.
      if ((anchor & 8) != 0) {
         offsetX = -frameWidth;
      } else if ((anchor & 1) != 0) {
         offsetX = -frameWidth / 2;
      }

      if ((anchor & 32) != 0) {
         offsetY = -frameHeight;
      } else if ((anchor & 2) != 0) {
         offsetY = 0 - frameHeight / 2;
      }

      // Rotating the sheet moves the cell, so column and row are remapped. For 90 degrees, an 8x1
      // sheet at index 2 gives column 0 and row 8 - 2 - 1 = 5, so the source y becomes 5 *
      // frameHeight.
      if ((flags & 1) != 0) {
         rotation = 90;
         int swap = column;
         column = row;
         row = columns - swap - 1;
      } else if ((flags & 2) != 0) {
         rotation = 180;
         column = columns - column - 1;
         row = rows - row - 1;
      } else if ((flags & 4) != 0) {
         rotation = 270;
         int swap = column;
         column = rows - row - 1;
         row = swap;
      }

      spriteTransform[0] = rotation;
      spriteTransform[1] = column * frameWidth;
      spriteTransform[2] = row * frameHeight;
      spriteTransform[3] = offsetX;
      spriteTransform[4] = offsetY;
   }

   // each sprite has two packed entries: frame size, then grid columns and rows
   private static final void initSpriteSizes() {
      // 104 ints is two per sprite id for 52 ids. For example, entry 0 = 19 << 16 | 19 (a 19x19
      // frame) and entry 1 = 8 << 16 | 1 (8 columns, 1 row). Pairs left at 0 have no columns, so
      // drawSprite needs a set pair for any id it draws.
      spriteSizes = new int[104];
      spriteSizes[0] = 1245203;
      spriteSizes[1] = 524289;
      spriteSizes[2] = 983055;
      spriteSizes[3] = 524289;
      spriteSizes[4] = 1114129;
      spriteSizes[5] = 262145;
      spriteSizes[6] = 5373996;
      spriteSizes[7] = 65537;
      spriteSizes[16] = 2949160;
      spriteSizes[17] = 65537;
      spriteSizes[20] = 524297;
      spriteSizes[21] = 131073;
      spriteSizes[22] = 3932187;
      spriteSizes[23] = 65537;
      spriteSizes[32] = 6291496;
      spriteSizes[33] = 65537;
      spriteSizes[34] = 4259885;
      spriteSizes[35] = 65537;
      spriteSizes[40] = 2621480;
      spriteSizes[41] = 65537;
      spriteSizes[42] = 720906;
      spriteSizes[43] = 65537;
      spriteSizes[44] = 720906;
      spriteSizes[45] = 196609;
      spriteSizes[50] = 327685;
      spriteSizes[51] = 131074;
      spriteSizes[56] = 262152;
      spriteSizes[57] = 65537;
      spriteSizes[58] = 1310740;
      spriteSizes[59] = 65537;
      // Sprite 26: a single 20x20 frame, whose height sizes every dialog panel.
      spriteSizes[52] = 1310740;
      spriteSizes[53] = 65537;
   }

   /**
    * Only sprites 0, 1, 23 and 24 get maps. Maps 0 and 1 have 32 frames: the 8 columns unrotated,
    * then with flags 4, 2 and 1 (270, 180 and 90 degrees).
    */
   private static final void initTileMaps() {
      tileIndexMaps = new int[52][];
      tileIndexMaps[0] = new int[]{0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 4, 65540, 131076, 196612, 262148, 327684, 393220, 458756, 2, 65538, 131074, 196610, 262146, 327682, 393218, 458754, 1, 65537, 131073, 196609, 262145, 327681, 393217, 458753};
      tileIndexMaps[1] = new int[]{0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 4, 65540, 131076, 196612, 262148, 327684, 393220, 458756, 2, 65538, 131074, 196610, 262146, 327682, 393218, 458754, 1, 65537, 131073, 196609, 262145, 327681, 393217, 458753};
      // Frame 0 is cell 0 unrotated; frame 1 is the same cell with flag 2, rotated 180.
      tileIndexMaps[23] = new int[]{0, 2};
      tileIndexMaps[24] = new int[]{0, 2};
   }

   /**
    * Themes above 2 become 2. Only theme 1 gets paletteA; lastMode is left alone, so the next
    * drawCachedBackdrop repaints for the new mode.
    */
   static final void setMode(int theme) {
      if (theme > 2) {
         theme = 2;
      }

      mode = theme;
      if (theme == 1) {
         Hud.applyPalette(paletteA);
      } else if (theme == 2) {
         Hud.applyPalette(paletteB);
      } else {
         Hud.applyPalette(paletteB);
      }

   }

   static {
      skyPalette = new int[]{7855394, 6736913, 5618449, 5614097, 5609745};
      cloudPalette = new int[]{14540236, 15658717, 16772829, 16777198, 16777215};
      bandColors = new int[]{14544639, 11197951, 10079487, 8961006};
      lineColors = new int[]{15602056, 1179494, 13399808};
      bgColors = new int[]{7838190, 8961006, 10079470, 11197951, 12316415};
      bgColorsAlt = new int[]{4386, 4403, 1122884, 1122901, 1127253, 2241382, 4473958, 5592405, 7824981, 10061909, 12290116, 13408580, 13412932, 13412932, 14535782, 14540151, 14540168};
      // -1 means no checkpoint is pending, for drawTrack and drawBackground.
      checkpointX = -1;
      checkpointId = -1;
      hudX = GameMIDlet.screenWidth - GameMIDlet.screenWidth / 7 - 0;
      spriteTransform = new int[5];
      // Resource id per sprite id, passed to Resources.getImage by the load methods; -1 marks ids
      // with no resource of their own.
      spriteResourceIds = new int[]{6, 7, 8, 9, -1, -1, -1, -1, 10, -1, 15, 11, -1, -1, -1, -1, 12, 13, -1, -1, 14, 16, 17, -1, -1, 18, 19, -1, 20, 21, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      themeSpritesA = new int[]{0, 4, 5, 18, 19, 20, 10, 22, 22, 0, 29, 21, 37, 38};
      themeSpritesB = new int[]{0, 12, 13, 14, 15, 16, 10, 22, 22, 0, 29, 21, 51, 39};
      themeSpritesC = new int[]{0, 4, 5, 6, 7, 8, 10, 22, 22, 0, 29, 21, 36, 39};
      digitSprites = new int[]{27, 34, 41};
      bgSpriteIds = new int[]{0, 1, 2, 9, 10, 21, 22, 23, 24, 25, 26, 28, 30, 31, 32, 33, 35, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50};
      // Indexed by theme, and the same ids drawGround picks for each mode.
      groundStripIds = new int[]{17, 11, 3};
      spriteImages = new Image[52];
   }
}
