/*
 * Renders the battle and intro screens of a 240×320 MIDP game onto one shared static Graphics, and
 * runs small per-frame animation state machines while it draws. Each draw method is meant to be
 * called once per frame: it reads positions and flags from Config, GameObjects and Slot objects,
 * and picks a sprite frame from the parity of a static counter. It then advances that counter,
 * wrapping or clamping it. Several methods also write game state back: Slot.state, the Config hit
 * flags, Config.menuState.mode and cursor counts, or calls into the battle through
 * game.getBattle(). Many sprites are shifted vertically by the battle's computeY result measured
 * from a baseline of 146. Static counters such as countB and animFrame3 are shared between
 * methods, so which methods run in a frame changes their timing.
 */
package app.battle;

import app.data.Slot;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawer {
      Game game;
      /**
       * Shared drawing context that the methods here draw on directly; it must hold a valid
       * Graphics before any of them runs.
       */
      public static Graphics graphics;
      /**
       * Left edge of the bar filled in drawStage2; drawCharacter also draws its hit flash at
       * hpBarX - 3.
       */
      public static int hpBarX;
      public static int mpBarX;
      long lastTime;
      int[][] buttonImageIndex = new int[7][2];
      Image[] dialogImages = new Image[26];
      /**
       * Sprite sheet indexed up to 0x2e (46) by the methods below, so all 48 slots fit every index
       * used.
       */
      Image[] spriteImages = new Image[48];
      /**
       * Indexed by Config.menuState.iconIndex in drawStage2, so that value must stay within 0..9.
       */
      Image[] iconImages = new Image[10];
      public static Image[] sharedImages;
      public static Image[] comboImages;
      int phase;
      int[] sequence = {1, 2, 3, 4, 5, 6};
      public static Image[] buttonImages;
      /**
       * Frame counter that wraps 0..7. Both drawStageEffect and updateIntro advance it, so calling
       * both in one frame steps it twice.
       */
      public static int animFrame3;
      /**
       * Shared timer. drawStageEffect adds 4 per call and clamps it at 60, updateIntro adds 1, and
       * drawScene only reads it.
       */
      public static int countB;
      public static Image backgroundImage;
      /**
       * boundX/boundY form the text cursor for drawTextLine. The sign of boundH picks the
       * alignment, and boundW is added to boundY after each line.
       */
      private int boundX;
      private int boundY;
      private int boundW;
      private int boundH;

      private Image[] softKeyImages = new Image[14];
      /**
       * Parity selects the alternate frame in drawCharacter. It counts 0..7 once and then bounces
       * between 6 and 7, so the parity still flips every call.
       */
      static int delayA;

      /**
       * Hit-effect timer for drawCharacter. It only advances while Config.rightHit or
       * Config.leftHit is set, and it resets to 0 once it passes 12.
       */
      static int delayB;
      /**
       * counter2 wraps 0..7, spriteIndex clamps at 28 and currentStage clamps at 7. Nothing in
       * drawStage2 resets any of them.
       */
      private static int counter2;
      private static int spriteIndex;
      private static int currentStage;
      static int delayC;
      static int delayD;
      /**
       * Remembers the 1-based help page last passed to showPage.
       */
      public static int currentPage;

      void drawTextLine(String text) {
            // A zero boundH centers the line, a positive one left-aligns it, and a negative one
            // right-aligns it. All three use the same boundX/boundY anchor.
            if (this.boundH == 0) {
                  drawCenteredText(this.boundX, this.boundY, text);
            } else if (this.boundH > 0) {
                  drawText(this.boundX, this.boundY, text);
            } else {
                  drawRightAlignedText(this.boundX, this.boundY, text);
            }

            // Moves the cursor down by boundW, so the next call writes the next line without the
            // caller tracking y.
            this.boundY += this.boundW;
      }

      public void loadSoftKeys() {
            try {
                  // Loads images 0..13 in order. An exception stops the loop, so every entry from
                  // the failing index onward stays null.
                  for (int i = 0; i <= 13; ++i) {
                        String path = "/img/SOFTKEY/" + Integer.toString(i) + ".png";
                        this.softKeyImages[i] = Image.createImage(path);
                  }
            } catch (Exception e) {
                  System.out.println("SoftImageInit() Error!" + e);
            }

      }

      public void drawSoftKeys(int leftKey, int rightKey) {
            int x;
            int y;
            // -1 means no left key. Any other value must be a loaded index 0..13.
            if (leftKey != -1) {
                  x = 4;
                  // Places the image 4 px from the bottom of the 320 px screen. For example, a 20
                  // px tall image gets y = 320 - 20 - 4 = 296. Anchor 20 is TOP|LEFT.
                  y = 320 - this.softKeyImages[leftKey].getHeight() - 4;
                  graphics.drawImage(this.softKeyImages[leftKey], x, y, 20);
            }

            if (rightKey != -1) {
                  // Right-aligns against the 240 px width with the same 4 px margin. For example,
                  // a 30 px wide image gets x = 240 - 30 - 4 = 206.
                  x = 240 - this.softKeyImages[rightKey].getWidth() - 4;
                  y = 320 - this.softKeyImages[rightKey].getHeight() - 4;
                  graphics.drawImage(this.softKeyImages[rightKey], x, y, 20);
            }

      }

      public void drawNoArchive() {
            graphics.setColor(0, 0, 0);
            this.drawFrameCentered(63, 105, 117, 145, backgroundImage);
            // Centers the message horizontally by subtracting its pixel width from the 240 px
            // screen width and halving the result.
            this.drawText2((240 - graphics.getFont().stringWidth("无存档")) / 2, 145, "无存档");
      }

      public void drawCharacter(Slot slot) {
            // Fixed row positions for up to 10 figures per side. Left figures are pushed right by
            // slot.x, and right figures are pulled left by slot.x in state 0 or by slot.shift in
            // states 1 to 3.
            int[][] compX_AS = new int[][]{{0, 180}, {5, 160}, {15, 170}, {25, 185}, {35, 160}, {50, 165}, {40, 180}, {70, 170}, {60, 190}, {40, 180}};
            int[][] compX_Campaign = new int[][]{{190, 175}, {195, 185}, {182, 188}, {180, 190}, {160, 180}, {170, 165}, {140, 185}, {150, 170}, {135, 180}, {130, 160}};
            int u = 0;
            int v = 0;
            // A new random position each call, so the state-3 sprite drawn at (k, w) jitters from
            // frame to frame.
            int k = Randomizer.randomInRange(100, 130);
            int w = Randomizer.randomInRange(150, 170);
            // State 0 draws only the two rows, with frames 32/33 on the left and 0xe/0xf on the
            // right, alternating by delayA parity.
            if (slot.state == 0) {
                  if (delayA % 2 == 0) {
                        for (u = 0; u < slot.leftCount; ++u) {
                              this.drawImage(compX_AS[u][0] + slot.x, compX_AS[u][1], this.spriteImages[32]);
                        }

                        for (v = 0; v < slot.rightCount; ++v) {
                              this.drawImage(compX_Campaign[v][0] - slot.x, compX_Campaign[v][1], this.spriteImages[0xe]);
                        }
                  } else {
                        for (u = 0; u < slot.leftCount; ++u) {
                              this.drawImage(compX_AS[u][0] + slot.x, compX_AS[u][1], this.spriteImages[33]);
                        }

                        for (v = 0; v < slot.rightCount; ++v) {
                              this.drawImage(compX_Campaign[v][0] - slot.x, compX_Campaign[v][1], this.spriteImages[0xf]);
                        }
                  }
            }

            // States 1 and 2 add extra sprites near Config.bonusTable.base when leftCount exceeds
            // 2, and one at x = 189 - shift when rightCount exceeds 3.
            if (slot.state == 1 || slot.state == 2) {
                  if (delayA % 2 == 0) {
                        if (slot.leftCount > 2) {
                              this.drawImage(Config.bonusTable.base - 20 + slot.x, 170, this.spriteImages[1]);
                        }

                        if (slot.leftCount > 2) {
                              this.drawImage(Config.bonusTable.base - 25 + slot.x, 190, this.spriteImages[1]);
                        }

                        if (slot.rightCount > 3) {
                              this.drawImage(189 - slot.shift, 180, this.spriteImages[0]);
                        }

                        for (u = 0; u < slot.leftCount; ++u) {
                              this.drawImage(compX_AS[u][0] + slot.x, compX_AS[u][1], this.spriteImages[34]);
                        }

                        for (v = 0; v < slot.rightCount; ++v) {
                              this.drawImage(compX_Campaign[v][0] - slot.shift, compX_Campaign[v][1], this.spriteImages[0x10]);
                        }
                  } else {
                        if (slot.leftCount > 2) {
                              this.drawImage(Config.bonusTable.base - 20 + slot.x, 170, this.spriteImages[0x2c]);
                        }

                        if (slot.leftCount > 2) {
                              this.drawImage(Config.bonusTable.base - 25 + slot.x, 190, this.spriteImages[0x2c]);
                        }

                        if (slot.rightCount > 3) {
                              this.drawImage(189 - slot.shift, 180, this.spriteImages[0x2b]);
                        }

                        for (u = 0; u < slot.leftCount; ++u) {
                              this.drawImage(compX_AS[u][0] + slot.x, compX_AS[u][1], this.spriteImages[0x23]);
                        }

                        for (v = 0; v < slot.rightCount; ++v) {
                              this.drawImage(compX_Campaign[v][0] - slot.shift, compX_Campaign[v][1], this.spriteImages[0x11]);
                        }
                  }

                  // State 2 lasts 5 frames by slot.tick and then falls back to 0.
                  // Config.cursor.rightCount is decremented only if no left hit is pending at that
                  // moment.
                  if (slot.state == 2) {
                        ++slot.tick;
                        if (slot.tick >= 5) {
                              slot.state = 0;
                              if (!Config.leftHit) {
                                    --Config.cursor.rightCount;
                              }
                        }
                  }
            }

            // State 3 always draws the three extra sprites whatever the counts, plus the jittering
            // sprite at (k, w).
            if (slot.state == 3) {
                  if (delayA % 2 == 0) {
                        this.drawImage(Config.bonusTable.base - 20 + slot.x, 170, this.spriteImages[1]);
                        this.drawImage(Config.bonusTable.base - 25 + slot.x, 190, this.spriteImages[1]);
                        this.drawImage(189 - slot.shift, 180, this.spriteImages[0]);

                        for (u = 0; u < slot.leftCount; ++u) {
                              this.drawImage(compX_AS[u][0] + slot.x, compX_AS[u][1], this.spriteImages[0x1e]);
                        }

                        for (v = 0; v < slot.rightCount; ++v) {
                              this.drawImage(compX_Campaign[v][0] - slot.shift, compX_Campaign[v][1], this.spriteImages[0xc]);
                        }

                        this.drawImage(k, w, this.spriteImages[0x2d]);
                  } else {
                        this.drawImage(Config.bonusTable.base - 20 + slot.x, 170, this.spriteImages[0x2c]);
                        this.drawImage(Config.bonusTable.base - 25 + slot.x, 190, this.spriteImages[0x2c]);
                        this.drawImage(189 - slot.shift, 180, this.spriteImages[0x2b]);

                        for (u = 0; u < slot.leftCount; ++u) {
                              this.drawImage(compX_AS[u][0] + slot.x, compX_AS[u][1], this.spriteImages[0x1f]);
                        }

                        for (v = 0; v < slot.rightCount; ++v) {
                              this.drawImage(compX_Campaign[v][0] - slot.shift, compX_Campaign[v][1], this.spriteImages[0xd]);
                        }

                        this.drawImage(k, w, this.spriteImages[0x2e]);
                  }
            }

            // The effect is drawn above the figure just past the last one, so
            // compX_Campaign[slot.rightCount] requires rightCount below 10. delayB 1–5 shows
            // sprite 8 50 px up, and 6–11 shows sprite 9 70 px up.
            if (Config.rightHit) {
                  if (delayB > 0 && delayB < 6) {
                        this.drawImage(compX_Campaign[slot.rightCount][0] + 20, compX_Campaign[slot.rightCount][1] - 50, this.spriteImages[8]);
                  } else if (delayB >= 6 && delayB < 12) {
                        this.drawImage(compX_Campaign[slot.rightCount][0] + 20, compX_Campaign[slot.rightCount][1] - 70, this.spriteImages[9]);
                        if (delayB == 11) {
                              // Fires once, on the frame where delayB equals 11.
                              this.game.getBattle().shiftScreen();
                        }
                  }
            }

            // Same timing as the right side, indexed by leftCount, which must be below 10. It also
            // flashes at the bar: sprite 6 for delayB 1–2, sprite 7 for 3–4, and nothing at 5.
            if (Config.leftHit) {
                  if (delayB > 0 && delayB < 6) {
                        this.drawImage(compX_AS[slot.leftCount][0] + 20, compX_AS[slot.leftCount][1] - 50, this.spriteImages[8]);
                        if (delayB < 3) {
                              this.drawImage(hpBarX - 3, 53, this.spriteImages[6]);
                        }

                        if (delayB >= 3 && delayB < 5) {
                              this.drawImage(hpBarX - 3, 53, this.spriteImages[7]);
                        }
                  } else if (delayB >= 6 && delayB < 12) {
                        this.drawImage(compX_AS[slot.leftCount][0] + 20, compX_AS[slot.leftCount][1] - 70, this.spriteImages[9]);
                        if (delayB == 11) {
                              this.game.getBattle().shiftScreen();
                        }
                  }
            }

            // Trace: delayB 0 draws nothing, 1–11 draw the effect, 12 draws nothing, and the next
            // increment to 13 clears both hit flags.
            if (Config.rightHit || Config.leftHit) {
                  ++delayB;
            }

            if (delayB > 12) {
                  delayB = 0;
                  Config.rightHit = false;
                  Config.leftHit = false;
            }

            ++delayA;
            // Clamping to 6 rather than 0 keeps delayA small while preserving the even/odd
            // alternation.
            if (delayA > 7) {
                  delayA = 6;
            }

      }

      void drawStage2(int phase) {
            int u = 0;
            int v = 0;
            int[][] compX = new int[][]{{49, 40}, {190, 40}};
            // u is 2 on odd counter2 frames and 0 on even ones, which alternates sprites 0x29 and
            // 0x2a.
            if (counter2 % 2 == 1) {
                  u = 2;
            }

            switch (phase) {
                  case 1:
                        // Phase 1 steps through four 7-frame stages by spriteIndex (0–6, 7–13,
                        // 14–20, 21–27). After that, the final stage repeats every frame.
                        if (spriteIndex < 7) {
                              this.drawImage(180, 100, this.spriteImages[0x26]);
                        } else if (spriteIndex >= 7 && spriteIndex < 14) {
                              this.drawImage(160, 150, this.spriteImages[0x26]);
                        } else if (spriteIndex >= 14 && spriteIndex < 21) {
                              this.drawImage(170, 130, this.spriteImages[0x27]);
                        } else if (spriteIndex >= 21 && spriteIndex < 28) {
                              // Draws three copies of sprite 0x28 10 px apart, at the player's
                              // position adjusted by scroll, offsetY and lift.
                              for (v = 0; v < 3; ++v) {
                                    this.drawImage(GameObjects.player.x + GameObjects.view.scrollX + v * 10, GameObjects.player.y + GameObjects.view.offsetY - GameObjects.view.lift, this.spriteImages[0x28]);
                              }
                        } else if (spriteIndex > 27) {
                              // The icon and its alternating sprite sit 100 and 50 px above the
                              // computeY value for the current scroll.
                              this.drawImage(Config.bonusTable.anchor - 50, this.game.getBattle().computeY(Config.PlayerStats.startY, Config.PlayerStats.endY, GameObjects.view.scrollX) - 100, this.iconImages[Config.menuState.iconIndex]);
                              if (u == 2) {
                                    this.drawImage(Config.bonusTable.anchor - 50, this.game.getBattle().computeY(Config.PlayerStats.startY, Config.PlayerStats.endY, GameObjects.view.scrollX) - 50, this.spriteImages[0x29]);
                              } else if (u == 0) {
                                    this.drawImage(Config.bonusTable.anchor - 50, this.game.getBattle().computeY(Config.PlayerStats.startY, Config.PlayerStats.endY, GameObjects.view.scrollX) - 50, this.spriteImages[0x2a]);
                              }
                        }

                        ++spriteIndex;
                        // Clamping at 28 holds spriteIndex in the last branch, so the phase-1 end
                        // state stays on screen.
                        if (spriteIndex > 27) {
                              spriteIndex = 28;
                        }
                        break;
                  case 2:
                        // Phase 2 draws sprite 5 at the first point for stages 0–1 and at the
                        // second for 2–4. From stage 5 it draws the bar frame.
                        if (currentStage < 2) {
                              this.drawImage(compX[0][0], compX[0][1], this.spriteImages[5]);
                        } else if (currentStage >= 2 && currentStage < 5) {
                              this.drawImage(compX[1][0], compX[1][1], this.spriteImages[5]);
                        } else if (currentStage > 4) {
                              this.drawImage(49, 50, this.spriteImages[2]);
                              graphics.setColor(200, 100, 100);
                              // Two filled rectangles at hpBarX and mpBarX, 15 and 5 px wide by 11
                              // px tall, coloured before each fill.
                              graphics.fillRect(hpBarX, 58, 15, 11);
                              graphics.setColor(100, 0, 0);
                              graphics.fillRect(mpBarX, 58, 5, 11);
                              this.drawImage(Config.dialogX, 57, this.spriteImages[3]);
                              this.drawImage(Config.dialogX, 60, this.spriteImages[3]);
                        }

                        // drawCharacter starts only from stage 7, two frames after the bar
                        // appears, and then runs every frame.
                        if (currentStage > 6) {
                              this.drawCharacter(Config.cursor);
                        }

                        ++currentStage;
                        if (currentStage > 6) {
                              currentStage = 7;
                        }
                        break;
                  default:
                        break;
            }

            ++counter2;
            if (counter2 > 7) {
                  counter2 = 0;
            }
      }

      void drawCharacterLabel(Slot slot) {
            // Sprite 1 is the base. Each of the leftCount sprite-2 pieces is stepped +3 px in x
            // and -6 px in y from the last.
            this.drawAnchoredImage(slot.x, slot.y, this.spriteImages[1]);

            int i;
            for (i = 0; i <= slot.leftCount - 1; ++i) {
                  this.drawAnchoredImage(slot.x + 15 + i * 3, slot.y - 6 - i * 6, this.spriteImages[2]);
            }

            // After the loop, i equals leftCount, so the sprite-3 cap sits one step above the
            // stack. With leftCount 3 the pieces land at offsets (15,-6), (18,-12), (21,-18) and
            // the cap at (24,-24).
            this.drawAnchoredImage(slot.x + 15 + i * 3, slot.y - 6 + i * -6, this.spriteImages[3]);
            // The combo image appears only while the cursor is in state 0 and below y 82. Its
            // index is getTimer(2) + 2.
            if (Config.cursor.state == 0 && Config.cursor.y > 82) {
                  this.drawAnchoredImage(slot.x - 5, slot.y, comboImages[game.getBattle().getTimer(2) + 2]);
            }

      }

      void drawAnchoredImage(int x, int y, Image image) {
            // Six (dx, dy) pairs, one per view level. Level L reads entries 2(L-1) and 2(L-1)+1,
            // so level must be 1..6; for example, level 2 gives dx -20, dy -6.
            int[] i = new int[]{-7, 2, -20, -6, -10, -5, -20, -5, -29, -2, -32, 1};
            int r = (GameObjects.view.level - 1) * 2;
            // Adds 25 plus the computeY value at the player's scrolled x, measured from a baseline
            // of 146. When computeY returns 146 only the table offset and the 25 apply.
            this.drawImage(x + i[r], y + i[r + 1] + 25 + (this.game.getBattle().computeY(Config.PlayerStats.startY, Config.PlayerStats.endY, GameObjects.player.x + GameObjects.view.scrollX) - 146), image);
      }

      void drawScene(int scene) {
            // Ten pairs of points for scene 3. Each row holds a left (x, y) and a right (x, y),
            // all shifted by -40 in x and by cursor.tick - 25 in y.
            int[][] data = new int[][]{{90, 190, 140, 190}, {85, 180, 145, 180}, {70, 185, 140, 185}, {80, 190, 150, 190}, {80, 185, 150, 185}, {75, 180, 155, 180}, {70, 175, 160, 175}, {80, 180, 150, 180}, {65, 185, 165, 185}, {60, 180, 170, 180}};
            if (scene == 1) {
                  // Scene 1 moves sprite 0 around four screen corners in 10-step bands of countB.
                  // At 40 or more nothing is drawn.
                  if (countB >= 0 && countB < 10) {
                        this.drawImage(180, 240, this.spriteImages[0]);
                  } else if (countB >= 10 && countB < 20) {
                        this.drawImage(20, 40, this.spriteImages[0]);
                  } else if (countB >= 20 && countB < 30) {
                        this.drawImage(180, 40, this.spriteImages[0]);
                  } else if (countB >= 30 && countB < 40) {
                        this.drawImage(20, 240, this.spriteImages[0]);
                  }
            } else if (scene == 3) {
                  if (Config.cursor.state < 3) {
                        this.drawCharacterLabel(Config.cursor);
                  }

                  // States 1 and 3 and above draw the burst, whose rows drift with
                  // Config.cursor.tick. State 1 also keeps the label drawn above.
                  if (Config.cursor.state == 1 || Config.cursor.state >= 3) {
                        this.drawAnchoredImage(Config.cursor.x - 20, Config.cursor.y + 15, this.spriteImages[7]);
                        this.drawAnchoredImage(Config.cursor.x + 40, Config.cursor.y + 20, this.spriteImages[6]);

                        for (int i = 0; i < 10; ++i) {
                              this.drawAnchoredImage(data[i][0] - 40, data[i][1] + Config.cursor.tick - 25, this.spriteImages[4]);
                              this.drawAnchoredImage(data[i][2] - 40, data[i][3] + Config.cursor.tick - 25, this.spriteImages[5]);
                        }
                  }
            }

      }

      void drawAdjustedImage(int x, int y, Image image) {
            // Shifts y by computeY at this x minus 146, so the sprite follows the ground height
            // under its own x rather than the player's.
            this.drawImage(x, y + (this.game.getBattle().computeY(Config.PlayerStats.startY, Config.PlayerStats.endY, x) - 146), image);
      }

      void drawEffectSprite(Slot slot) {
            int u = 0;
            int v = 0;
            if (slot.state != 5) {
                  // Number of extra chain segments up to x = 180. For example, x = 100 gives u =
                  // 8, so 9 segments at x 100..172 alternating sprites 22/23. Integer division
                  // truncates toward zero, so x from 181 to 189 still draws one segment and x ≥
                  // 190 draws none.
                  u = (180 - slot.x) / 10;

                  for (v = 0; v <= u; ++v) {
                        this.drawAdjustedImage(slot.x + v * 9, slot.y + 10, this.spriteImages[22 + v % 2]);
                  }
            }

            if (slot.state == 0 || slot.state == 1 || slot.state == 6) {
                  this.drawAdjustedImage(slot.x, slot.y, this.spriteImages[20]);
            } else if (slot.state == 2 || slot.state == 3) {
                  this.drawAdjustedImage(slot.x, slot.y, this.spriteImages[21]);
            }

            // The combo image appears only while cursor.x + 13 lies strictly between 18 and 55 px
            // past the player's scrolled x.
            if (Config.cursor.x + 13 > GameObjects.player.x + GameObjects.view.scrollX + 18 && Config.cursor.x + 13 < GameObjects.player.x + GameObjects.view.scrollX + 55) {
                  this.drawAdjustedImage(slot.x + 5, slot.y - 15, comboImages[game.getBattle().getTimer(2) + 2]);
            }

            // State 2 flashes sprites 30/31 at the cursor. State 1 flashes them beside the player
            // instead, without the ground adjustment.
            if (slot.state == 2) {
                  if (delayC % 2 == 0) {
                        this.drawAdjustedImage(Config.cursor.x, Config.cursor.y, this.spriteImages[30]);
                  } else if (delayC % 2 == 1) {
                        this.drawAdjustedImage(Config.cursor.x, Config.cursor.y, this.spriteImages[31]);
                  }
            }

            if (slot.state == 1) {
                  if (delayC % 2 == 0) {
                        this.drawImage(GameObjects.player.x + GameObjects.view.scrollX + 15, GameObjects.player.y - 10, this.spriteImages[30]);
                  } else if (delayC % 2 == 1) {
                        this.drawImage(GameObjects.player.x + GameObjects.view.scrollX + 15, GameObjects.player.y - 10, this.spriteImages[31]);
                  }
            }

            ++delayC;
            if (delayC > 7) {
                  delayC = 0;
            }

      }

      void drawStageEffect(int effect) {
            switch (effect) {
                  case 1:
                        // countB rises by 4 per call, so from 0 the values seen are 0, 4, 8 and so
                        // on. The 0x18 branch is reached only when other code has left countB at
                        // 1–3.
                        if (countB > 0 && countB < 4) {
                              this.drawAdjustedImage(165, 140, this.spriteImages[0x18]);
                        } else if (countB >= 4) {
                              this.drawAdjustedImage(155, 135, this.spriteImages[0x19]);
                        }

                        if (countB > 8) {
                              // Each later piece appears 2 steps of countB after the previous one
                              // and rises 5 px per unit of countB. For example, at countB 12 the
                              // first one sits at y = 165 - 60 = 105 before ground adjustment.
                              this.drawAdjustedImage(110, 165 - countB * 5, this.spriteImages[0x1a]);
                        }

                        if (countB > 10) {
                              this.drawAdjustedImage(115, 185 - countB * 5, this.spriteImages[0x1b]);
                        }

                        if (countB > 12) {
                              this.drawAdjustedImage(110, 205 - countB * 5, this.spriteImages[0x1b]);
                        }

                        if (countB > 14) {
                              this.drawAdjustedImage(115, 225 - countB * 5, this.spriteImages[0x1b]);
                        }

                        if (countB > 16) {
                              this.drawAdjustedImage(120, 245 - countB * 5, this.spriteImages[0x1b]);
                        }

                        if (countB > 18) {
                              this.drawAdjustedImage(125, 265 - countB * 5, this.spriteImages[0x1b]);
                        }

                        // Action 77 adds a two-frame effect beside the player, alternating on
                        // animFrame3 parity.
                        if (GameObjects.player.action == 77) {
                              if (animFrame3 % 2 == 0) {
                                    this.drawImage(GameObjects.player.x + 50, GameObjects.player.y + 20, this.spriteImages[0x1c]);
                              } else if (animFrame3 % 2 == 1) {
                                    this.drawImage(GameObjects.player.x + 50, GameObjects.player.y + 20, this.spriteImages[0x1d]);
                              }
                        }
                        break;
                  default:
                        break;
                  // The default label only breaks, so placing case 3 after it changes nothing.
                  case 3:
                        if (Config.cursor.state == 4) {
                              // In state 4 the tick makes a two-frame sequence. The first frame
                              // sets tick to 1, and the second switches to state 5 and sends
                              // Config.heroSlot to the battle once.
                              if (Config.cursor.tick == 0) {
                                    this.drawAdjustedImage(155, 135, this.spriteImages[0x19]);
                                    Config.cursor.tick = 1;
                              } else if (Config.cursor.tick == 1) {
                                    this.drawAdjustedImage(165, 140, this.spriteImages[0x18]);
                                    Config.cursor.state = 5;
                                    this.game.getBattle().sendCommand(Config.heroSlot);
                              }
                        } else if (Config.cursor.state <= 3 || Config.cursor.state == 6) {
                              if (countB > 0 && countB < 4) {
                                    this.drawAdjustedImage(165, 140, this.spriteImages[0x18]);
                              } else if (countB >= 4) {
                                    this.drawAdjustedImage(155, 135, this.spriteImages[0x19]);
                              }
                        }

                        // Runs on every effect-3 frame, including the one that just moved the
                        // cursor to state 5.
                        this.drawEffectSprite(Config.cursor);
            }

            // Clamped at 60 so the countB thresholds and the rise math above stop changing once
            // the effect has played out.
            countB += 4;
            if (countB >= 60) {
                  countB = 60;
            }

            ++animFrame3;
            if (animFrame3 > 7) {
                  animFrame3 = 0;
            }

      }

      void animateSprite(Slot slot) {
            // Movement state machine: 0 moves left; 1 moves right and returns to 0 once tick
            // reaches 5; 2 moves left until tick is 3 or more. States 3 and 6 rush right at triple
            // speed and end in 4 past x 235 or 145; 4 clears cursor.motion and goes to 5; 5 holds
            // still.
            if (slot.state == 0) {
                  slot.x -= slot.speed;
            } else if (slot.state == 1) {
                  slot.x += slot.speed;
                  ++slot.tick;
                  if (slot.tick >= 5) {
                        slot.state = 0;
                  }
            } else if (slot.state == 2) {
                  slot.x -= slot.speed;
                  // tick is not changed here, so leaving state 2 depends on code elsewhere raising
                  // it.
                  if (slot.tick >= 3) {
                        slot.state = 0;
                  }
            } else if (slot.state == 3) {
                  slot.x += slot.speed * 3;
                  slot.y -= slot.speed;
                  if (slot.x > 235) {
                        slot.state = 4;
                  }
            } else if (slot.state == 4) {
                  Config.cursor.motion = 0;
                  slot.state = 5;
            } else if (slot.state == 5) {
                  ;
            } else if (slot.state == 6) {
                  slot.x += slot.speed * 3;
                  if (slot.x > 145) {
                        slot.state = 4;
                  }
            }

            // Transitions above run before drawing, so a slot is drawn according to the state it
            // just entered. In state 2 the tick selects sprite 4 at 1 and sprite 5 at 2.
            if (slot.state == 2) {
                  if (slot.tick == 1) {
                        this.drawImage(slot.x, slot.y, this.spriteImages[4]);
                  } else if (slot.tick == 2) {
                        this.drawImage(slot.x, slot.y, this.spriteImages[5]);
                  }
            }

            if (slot.state != 2 || slot.state == 4) {
                  if (delayD % 2 == 0) {
                        this.drawImage(slot.x, slot.y, this.spriteImages[2]);
                  } else if (delayD % 2 == 1) {
                        this.drawImage(slot.x, slot.y, this.spriteImages[3]);
                  }
            }

            if (slot.state == 3) {
                  if (delayD % 2 == 0) {
                        this.drawImage(slot.x, slot.y, this.spriteImages[0x12]);
                  } else if (delayD % 2 == 1) {
                        this.drawImage(slot.x, slot.y, this.spriteImages[0x13]);
                  }
            }

            // delayD is frozen while in state 2, so the body frames resume from the same parity
            // afterwards.
            if (slot.state != 2) {
                  ++delayD;
            }

            if (delayD > 7) {
                  delayD = 0;
            }

      }

      void updateIntro(int frame) {
            ++animFrame3;
            if (animFrame3 > 7) {
                  animFrame3 = 0;
            }

            // Modes 1 and 2 run the intro timer: countB 0–19 idles with frames 0/1, and 20–50
            // walks left 8 px per frame. Those 31 steps cover 248 px in total.
            if (Config.menuState.mode == 1 || Config.menuState.mode == 2) {
                  ++countB;
                  if (countB < 20) {
                        if (animFrame3 % 2 == 0) {
                              this.drawImage(Config.cursor.x, Config.cursor.y, this.spriteImages[0]);
                        } else if (animFrame3 % 2 == 1) {
                              this.drawImage(Config.cursor.x, Config.cursor.y, this.spriteImages[1]);
                        }
                  }

                  if (countB >= 20 && countB <= 50) {
                        Config.cursor.x -= 8;
                        if (animFrame3 % 2 == 0) {
                              this.drawImage(Config.cursor.x, Config.cursor.y, this.spriteImages[2]);
                        } else if (animFrame3 % 2 == 1) {
                              this.drawImage(Config.cursor.x, Config.cursor.y, this.spriteImages[3]);
                        }

                        // Switches to mode 2 once the cursor, offset by 12 px, is within 18 px
                        // before or 23 px past the player's scrolled x.
                        if (Config.cursor.x + 12 > GameObjects.player.x + GameObjects.view.scrollX - 18 && Config.cursor.x + 12 < GameObjects.player.x + GameObjects.view.scrollX + 23) {
                              Config.menuState.mode = 2;
                        }
                  }

                  // Past 50 the intro ends. The mode-3 check below then runs in the same call, so
                  // slot animation starts on that frame.
                  if (countB > 50) {
                        Config.menuState.mode = 3;
                  }
            }

            if (Config.menuState.mode == 3) {
                  // Walks slots 0 through maxIndex inclusive and skips any slot whose state is -1.
                  for (int i = 0; i <= Config.menuState.maxIndex; ++i) {
                        if (Config.slots[i].state != -1) {
                              this.animateSprite(Config.slots[i]);
                        }
                  }
            }

      }

      //遊戲說明
      void showPage(int page) {
            String text = "";
            int centerX = 120;
            // Draws a 160×160 frame centred on x 120 and starting at y 80.
            int left = centerX - 80;
            int top = 80;
            this.drawFrame2(left, top, 160, 160);
            currentPage = page;
            // page is 1-based and indexes Strings.texts[page - 1]. Lines are split on CRLF.
            String[] u = Randomizer.splitByDelimiter(Strings.texts[page - 1], "\r\n");
            int y = top + 12 + 3;

            // Stops at the array end or at the first null entry. The first line is green as a
            // heading and the rest are white, each centred on x 120 and stepped 17 px from y 95.
            for (int i = 0; i < u.length && u[i] != null; ++i) {
                  if (i == 0) {
                        graphics.setColor(0, 255, 0);
                  } else {
                        graphics.setColor(255, 255, 255);
                  }

                  this.drawText2(centerX - graphics.getFont().stringWidth(u[i]) / 2, y, u[i]);
                  y = y + 14 + 3;
            }

            graphics.setColor(255, 0, 0);
            // Anchor 24 is TOP|RIGHT, so the label ends at x 190, 22 px above the frame's bottom
            // edge.
            graphics.drawString("返回", left + 150, top + 160 - 22, 24);
      }

      public void showGameHint() {
            graphics.setColor(0, 0, 0);
            // Clears the whole 240×320 screen to black before drawing the red hint text through
            // drawLines.
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(255, 0, 0);
            this.drawLines("按5键继续游戏，如果\r\n继续游戏，通话将受游\r\n戏音效的影响降低通话\r\n质量。\r\n", 120);
      }
}
