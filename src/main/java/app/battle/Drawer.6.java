/*
 * Manages the battle screen's images and draws its backdrop, bottom bar and HUD. The load and
 * release methods fill and clear slots in the static image tables from numbered resource sets
 * through the loader, using the same open, getImage, close pattern. Each release method clears
 * exactly the slots its load method fills. The performAttack methods run executeSkill, then
 * drawHud and drawBottomBar, all drawing through the shared static graphics and offsets. HUD, bar,
 * scroll and distance drawing read and write battle state held in BattleController and GameData,
 * so drawing also changes that state.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawer {
   public static final int SCREEN_WIDTH = 240;
   public static final int SCREEN_HEIGHT = 320;
   public static final boolean DEBUG = false;
   /**
    * Per-layout vertical shifts: executeSkill reads entries 0 to 24, and index 15 raises the
    * castle scroll and distance text.
    */
   public static int statValues[];
   /**
    * Frame counter for the distance marker's two-image blink; drawDistanceMarker advances it and
    * wraps it.
    */
   private static byte animFrame;
   MainCanvas game;
   public static Graphics graphics;
   int primaryValue;
   int secondaryValue;
   long timestamp;
   /**
    * Shared drawing offsets; executeSkill lowers drawOffsetY for one draw and then restores it.
    */
   public static int drawOffsetX;
   public static int drawOffsetY;
   Image[] stageImages = new Image[10];
   Image[] bgImages = new Image[13];
   Image[] spriteImages = new Image[25];
   Image[] effectImages = new Image[47];
   Image[] backgroundImages = new Image[15];
   Image[] numberImagesA = new Image[10];
   Image[] numberImagesB = new Image[10];
   Image[] iconImages = new Image[10];
   Image[] popupImages = new Image[6];
   Image[] bonusImages = new Image[4];

   public static Image[] sharedImages;
   public static Image[] extraMaskImages;
   public static Image[] auroraImages;
   public static Image[] comboImages;
   public static Image[] ninjaImages;

   public static Image[][] characterImages;
   public static Image[][] secondaryImages;
   public static Image[][] weaponImages;
   public static Image[] effectImageSet;
   public static int actionState;
   int[] slots = {1, 2, 3, 4, 5, 6};
   private Image[] digitImages2 = new Image[11];
   private int step = 0;
   /**
    * Cycles 0 to 7 in drawHud; its odd values select the blinking frame of a nearly empty gauge.
    */
   public static int blinkCounter;
   public static int modeIndex;
   private ResourceLoader loader;
   static int tickCount;

   /**
    * Fills slots 0 to 3 of the given secondaryImages row from set entries 0 to 3. Any exception
    * stops loading at that point, leaves later slots unchanged and only prints a message; every
    * loader below works the same way.
    */
   private void loadHwangWeaponImages(int index) {
      try {
         loader.open((byte) 27);
         for (int i = 0; i <= 3; i++) {
            secondaryImages[index][i] = loader.getImage((byte) 27, i);
         }
         loader.close((byte) 27);
      } catch (Exception e) {
         System.out.println("HwangWeaponImgInit() Error");
      }
   }

   public void releaseHwangWeaponImages(int index) {
      int idx = 0;
      for (int i = 0; i <= 3; i++) {
         secondaryImages[index][i] = null;
      }
   }

   /**
    * Fills slots 0 and 1 of characterImages[index] and fixed secondaryImages rows 5 to 10. The
    * loop reads two entries per row: row 7 gets entries 7 and 8, and row 10 gets entries 13 and
    * 14.
    */
   public void loadCrowImages(int index) {
      try {
         loader.open((byte) 20);
         characterImages[index][0] = loader.getImage((byte) 20, 0);
         characterImages[index][1] = loader.getImage((byte) 20, 1);
         secondaryImages[5][0] = loader.getImage((byte) 20, 2);
         secondaryImages[5][1] = loader.getImage((byte) 20, 3);
         secondaryImages[6][0] = loader.getImage((byte) 20, 4);
         secondaryImages[6][1] = loader.getImage((byte) 20, 5);
         secondaryImages[6][2] = loader.getImage((byte) 20, 6);
         for (int i = 7; i <= 10; i++) {
            secondaryImages[i][0] = loader.getImage((byte) 20, 7 + (i - 7) * 2);
            secondaryImages[i][1] = loader.getImage((byte) 20, 8 + (i - 7) * 2);
         }
         loader.close((byte) 20);
      } catch (Exception e) {
         System.out.println("CrowInit() Error");
      }
   }

   /**
    * Clears slots 0 and 1 of rows 5 and 7 to 10, and slots 0 to 2 of row 6, matching what
    * loadCrowImages fills.
    */
   public void releaseCrowImages(int index) {
      characterImages[index][0] = null;
      characterImages[index][1] = null;
      for (int i = 0; i < 3; i++) {
         if (i < 2) {
            secondaryImages[5][i] = null;
            secondaryImages[7][i] = null;
            secondaryImages[8][i] = null;
            secondaryImages[9][i] = null;
            secondaryImages[10][i] = null;
         }
         secondaryImages[6][i] = null;
      }
   }

   /**
    * Entries 0 to 2 are always loaded; slot 3 is filled only when withExtra is true. The release
    * method clears all four slots either way.
    */
   public void loadEffectImages(boolean withExtra) {
      try {
         loader.open((byte) 22);
         for (int i = 0; i <= 2; i++) {
            effectImageSet[i] = loader.getImage((byte) 22, i);
         }
         if (withExtra) {
            effectImageSet[3] = loader.getImage((byte) 22, 3);
         }
         loader.close((byte) 22);
      } catch (Exception e) {
         System.out.println("EffectImgInit() Error");
      }
   }

   public void releaseEffectImages() {
      for (int i = 0; i < 4; i++) {
         effectImageSet[i] = null;
      }
   }

   public void loadNpcComboImages() {
      try {
         loader.open((byte) 32);
         for (int i = 0; i <= 3; i++) {
            comboImages[i] = loader.getImage((byte) 32, i);
         }
         loader.close((byte) 32);
      } catch (Exception e) {
         System.out.println("NpcComboInit() Error");
      }
   }

   /**
    * Drops the references and then asks the VM to collect them.
    */
   public void releaseNpcComboImages() {
      for (int i = 0; i < 4; i++) {
         comboImages[i] = null;
      }
      System.gc();
   }

   public void loadNpcAuroraImages() {
      try {
         loader.open((byte) 31);
         for (int i = 0; i <= 3; i++) {
            auroraImages[i] = loader.getImage((byte) 31, i);
         }
         loader.close((byte) 31);
      } catch (Exception e) {
         System.out.println("NpcAuroraInit() Error");
      }
   }

   public void releaseNpcAuroraImages() {
      for (int i = 0; i < 4; i++) {
         auroraImages[i] = null;
      }
      System.gc();
   }

   /**
    * Slots 2 to 6 take entries at odd offsets from frame. For example, frame 1 reads entries 0, 2,
    * 4, 2 and 6, so slots 3 and 5 get the same entry.
    */
   public void loadFriendlyNpcImages(int index, int frame) {
      try {
         loader.open((byte) 23);
         characterImages[index][2] = loader.getImage((byte) 23, frame - 1);
         characterImages[index][3] = loader.getImage((byte) 23, frame + 1);
         characterImages[index][4] = loader.getImage((byte) 23, frame + 3);
         characterImages[index][5] = loader.getImage((byte) 23, frame + 1);
         characterImages[index][6] = loader.getImage((byte) 23, frame + 5);
         loader.close((byte) 23);
      } catch (Exception e) {
         System.out.println("FriendlyNpcInit() Error");
      }
   }

   public void releaseFriendlyNpcImages(int index) {
      int idx = 0;
      for (int i = 0; i < 5; i++) {
         characterImages[index][2 + i] = null;
      }
   }

   /**
    * Type 3 puts entry 0 in both slot 0 and slot 1. Type 2 puts entries 1 to 3 in slots 0 to 2.
    * Any other type only opens and closes the set.
    */
   public void loadBottomFireImages(int index, int type) {
      try {
         loader.open((byte) 16);
         if (type == 3) {
            secondaryImages[index][0] = loader.getImage((byte) 16, 0);
            secondaryImages[index][1] = loader.getImage((byte) 16, 0);
         } else if (type == 2) {
            secondaryImages[index][0] = loader.getImage((byte) 16, 1);
            secondaryImages[index][1] = loader.getImage((byte) 16, 2);
            secondaryImages[index][2] = loader.getImage((byte) 16, 3);
         }
         loader.close((byte) 16);
      } catch (Exception e) {
         System.out.println("BottomFireInit() Error");
      }
   }

   /**
    * The slot count follows the load method: 3 for type 2, 2 for type 3, none otherwise.
    */
   public void releaseBottomFireImages(int index, int type) {
      int idx = 0;
      int count = 0;
      if (type == 2) {
         count = 3;
      } else if (type == 3) {
         count = 2;
      }
      for (int i = 0; i < count; i++) {
         secondaryImages[index][i] = null;
      }
   }

   /**
    * Each chosen entry goes into the same slot of both weaponImages[index] and
    * secondaryImages[index]. Type 14 loads entries 0 to 2, and types 12, 13 and 15 load entry 4, 6
    * or 8 into slot 0.
    */
   public void loadWeaponImages(int index, int type) {
      try {
         loader.open((byte) 34);
         if (type == 14) {
            for (int i = 0; i <= 2; i++) {
               weaponImages[index][i] = loader.getImage((byte) 34, i);
               secondaryImages[index][i] = loader.getImage((byte) 34, i);
            }
         } else if (type == 12) {
            weaponImages[index][0] = loader.getImage((byte) 34, 4);
            secondaryImages[index][0] = loader.getImage((byte) 34, 4);
         } else if (type == 13) {
            weaponImages[index][0] = loader.getImage((byte) 34, 6);
            secondaryImages[index][0] = loader.getImage((byte) 34, 6);
         } else if (type == 15) {
            weaponImages[index][0] = loader.getImage((byte) 34, 8);
            secondaryImages[index][0] = loader.getImage((byte) 34, 8);
         }
         loader.close((byte) 34);
      } catch (Exception e) {
         System.out.println("WeaponImgInit() Error");
      }
   }

   /**
    * Slots 0 to 3 take entries 0 to 3. Slot 5 takes entry 4, and slots 4 and 6 both take entry 5.
    * The type argument is not read.
    */
   public void loadBullNpcImages(int index, int type) {
      try {
         loader.open((byte) 17);
         characterImages[index][0] = loader.getImage((byte) 17, 0);
         characterImages[index][1] = loader.getImage((byte) 17, 1);
         characterImages[index][2] = loader.getImage((byte) 17, 2);
         characterImages[index][3] = loader.getImage((byte) 17, 3);
         characterImages[index][4] = loader.getImage((byte) 17, 5);
         characterImages[index][5] = loader.getImage((byte) 17, 4);
         characterImages[index][6] = loader.getImage((byte) 17, 5);
         loader.close((byte) 17);
      } catch (Exception e) {
         System.out.println("BullNpcInit() Error");
      }
   }

   public void releaseBullNpcImages(int index) {
      int idx = 0;
      for (int i = 0; i < 7; i++) {
         characterImages[index][i] = null;
      }
      System.gc();
   }

   /**
    * Always fills row 0 of characterImages, slots 0 to 6, whatever row the other loaders use.
    */
   public void loadHwangImages() {
      try {
         loader.open((byte) 26);
         for (int i = 0; i <= 6; i++) {
            characterImages[0][i] = loader.getImage((byte) 26, i);
         }
         loader.close((byte) 26);
      } catch (Exception e) {
         System.out.println("HwangInit() Error");
      }
   }

   public void loadMadokiImages(int index, int type) {
      try {
         loader.open((byte) 29);
         // Each type has a pair of entries: type 16 reads 0 and 1, type 17 reads 2 and 3, and type
         // 18 reads 4 and 5.
         int base = (type - 16) * 2;
         characterImages[index][0] = loader.getImage((byte) 29, base);
         characterImages[index][1] = loader.getImage((byte) 29, base + 1);
         // Slots 2 to 4 take entries 6 to 8, the same for every type.
         for (int i = 2; i <= 4; i++) {
            characterImages[index][i] = loader.getImage((byte) 29, i + 4);
         }
         if (type == 18) {
            characterImages[index][5] = loader.getImage((byte) 29, 9);
         } else if (type == 17) {
            secondaryImages[index][0] = loader.getImage((byte) 29, 10);
         }
         loader.close((byte) 29);
      } catch (Exception e) {
         System.out.println("MadokiImgInit() Error");
      }
   }

   /**
    * Type must match the value passed to loadMadokiImages, so that the extra slot it filled is
    * cleared.
    */
   public void releaseMadokiImages(int index, int type) {
      int idx = 0;
      for (int i = 0; i < 5; i++) {
         characterImages[index][i] = null;
      }
      if (type == 18) {
         characterImages[index][5] = null;
      } else if (type == 17) {
         secondaryImages[index][0] = null;
      }
      System.gc();
   }

   /**
    * ninjaImages 0 to 3 take entries 0 to 3 and character slots 0 to 3 take entries 4 to 7. Slots
    * 5, 10 and 11 take entries 8 to 10; slots 4 and 6 to 9 are left as they were.
    */
   public void loadNinjaImages(int index, int type) {
      try {
         loader.open((byte) 30);
         for (int i = 0; i <= 3; i++) {
            ninjaImages[i] = loader.getImage((byte) 30, i);
            characterImages[index][i] = loader.getImage((byte) 30, i + 4);
         }
         characterImages[index][5] = loader.getImage((byte) 30, 8);
         characterImages[index][10] = loader.getImage((byte) 30, 9);
         characterImages[index][11] = loader.getImage((byte) 30, 10);
         loader.close((byte) 30);
      } catch (Exception e) {
         System.out.println("NinjaInit() Error");
      }
   }

   public void releaseNinjaImages(int index) {
      int idx = 0;
      int idx2 = 0;
      for (int i = 0; i < 4; i++) {
         characterImages[index][i] = null;
      }
      for (int i = 0; i < 4; i++) {
         ninjaImages[i] = null;
      }
      characterImages[index][5] = null;
      characterImages[index][10] = null;
      characterImages[index][11] = null;
      System.gc();
   }

   /**
    * Fills row 0 slots 0 to 9 from entries 0 to 9 and secondaryImages row 0 slots 0 and 1 from
    * entries 10 and 11.
    */
   public void loadMadoBossImages() {
      try {
         loader.open((byte) 28);
         for (int i = 0; i <= 9; i++) {
            characterImages[0][i] = loader.getImage((byte) 28, i);
         }
         secondaryImages[0][0] = loader.getImage((byte) 28, 10);
         secondaryImages[0][1] = loader.getImage((byte) 28, 11);
         loader.close((byte) 28);
      } catch (Exception e) {
         System.out.println("MadoBossInit() Error");
      }
   }

   public void releaseMadoBossImages() {
      int idx = 0;
      for (int i = 0; i < 10; i++) {
         characterImages[0][i] = null;
      }
      for (int i = 0; i < 2; i++) {
         secondaryImages[0][i] = null;
      }
      System.gc();
   }

   /**
    * Uses the same row 0 slots 0 to 9 as loadMadoBossImages, so loading one overwrites the other.
    */
   public void loadDongTakImages() {
      try {
         loader.open((byte) 21);
         for (int i = 0; i <= 9; i++) {
            characterImages[0][i] = loader.getImage((byte) 21, i);
         }
         loader.close((byte) 21);
      } catch (Exception e) {
         System.out.println("DongTakInit() Error");
      }
   }

   public void releaseDongTakImages() {
      int idx = 0;
      for (int i = 0; i < 10; i++) {
         characterImages[0][i] = null;
      }
      System.gc();
   }

   /**
    * Fills slots 0 to 4 of the given row; the type argument is not read.
    */
   public void loadCastleGateImages(int index, int type) {
      try {
         loader.open((byte) 18);
         for (int i = 0; i <= 4; i++) {
            characterImages[index][i] = loader.getImage((byte) 18, i);
         }
         loader.close((byte) 18);
      } catch (Exception e) {
         System.out.println("CastleGateInit() Error");
      }
   }

   public void releaseCastleGateImages(int index) {
      int idx = 0;
      for (int i = 0; i < 5; i++) {
         characterImages[index][i] = null;
      }
      System.gc();
   }

   /**
    * Draws the bottom bar before the HUD, while the other attack variants draw the HUD first.
    */
   void performAttackOne(int skillTime, int turnRange, int timeValue, int animId)
   {
      executeSkill(1, animId);
      drawBottomBar(GameData.PlayerStats.gold);
      drawHud(1, animId, skillTime, turnRange, 0, timeValue);
   }

   void performAttackTwo(int skillTime, int turnRange, int timeValue, int animId)
   {
      executeSkill(2, animId);
      drawHud(2, animId, skillTime, turnRange, 0, timeValue);
      drawBottomBar(GameData.PlayerStats.gold);
   }

   void performAttackThree(int skillTime, int turnRange, int timeValue, int animId)
   {
      executeSkill(3, animId);
      drawHud(3, animId, skillTime, turnRange, 0, timeValue);
      drawBottomBar(GameData.PlayerStats.gold);
   }

   /**
    * After the HUD and bar, the castle scroll is drawn only for animId below 4. Scroll mode 1
    * follows BattleController.scrollX with flg set, mode 0 pins the scroll to 0, and any other
    * mode draws no scroll.
    */
   void performAttackFour(int skillTime, int turnRange, int timeValue, int scrollMode, int animId)
   {
      executeSkill(4, animId);
      drawHud(4, animId, skillTime, turnRange, 0, timeValue);
      drawBottomBar(GameData.PlayerStats.gold);
      if (animId < 4) {
         if (scrollMode == 1) {
            drawCastleScroll(BattleController.scrollX, true);
         }
         if (scrollMode == 0) {
            drawCastleScroll(0, false);
         }
      }
   }

   /**
    * count에 따라 217 간격으로 성문 배경을 반복해서 그린다.
    */
   void drawCastleScroll(int count, boolean flg) {
      int base = 0;

      // Clamping writes back into BattleController.scrollX, so the shared scroll position never
      // goes below 0. While mapMode is 0 it also never goes past action.maxScroll.
      if (count <= 0) {
         BattleController.scrollX = 0;
         count = 0;
      } else if (count >= BattleController.action.maxScroll && BattleController.mapMode == 0) {
         BattleController.scrollX = BattleController.action.maxScroll;
         count = BattleController.action.maxScroll;
      }

      // The remainder shifts every tile left by twice its value. For example, count 300 gives base
      // 83 and moves every piece 166 pixels left. Four repeats at 217-pixel spacing cover the
      // screen.
      if (count % 217 > 0)
         base = count % 217;
      for (int i = 0; i < 4; i++) {
         drawImage(7 + i * 217 - base * 2, 195 - statValues[15], backgroundImages[12]);
         drawImage(40 + i * 217 - base * 2, 192 - statValues[15], backgroundImages[11]);
         drawImage(92 + i * 217 - base * 2, 197 - statValues[15], backgroundImages[12]);
         drawImage(122 + i * 217 - base * 2, 197 - statValues[15], backgroundImages[13]);
         drawImage(172 + i * 217 - base * 2, 195 - statValues[15], backgroundImages[10]);

         drawImage(182 + i * 217 - base * 2, 185 - statValues[15], effectImages[45]);
      }
      // Loads the door image from its resource path on every call that meets this condition; a
      // failure only prints a message.
      if (count > 5000 && !flg && BattleController.mapMode == 0) {
         try {
            drawImage(195, 135, Image.createImage("/img/up_castle_door_right_1.png"));
            Image j = null;
         } catch (Exception e) {
            System.out.println("Scroll Back() Error");
         }
      }
   }

   public void drawDistanceMarker(int distance, int goal) {
      String distanceStr = "";
      graphics.setColor(250, 0, 0);
      // In mapMode 0 the text shows progress against the goal. Otherwise it shows distance divided
      // by 20, so 400 displays as 20, followed by a fixed suffix character.
      if (BattleController.mapMode == 0)
         distanceStr = distance + "/" + goal + "\u7c73";
      else
         distanceStr = distance / 20 + "\u7c73";
      drawText2(10, 227 - statValues[15] - 20, distanceStr);

      // The marker appears only while distance is below goal and is centred vertically on the
      // screen.
      if (distance < goal) {
         int posY = (SCREEN_HEIGHT - backgroundImages[8].getHeight()) / 2;
         if (animFrame < 5) {
            drawImage(200, posY, backgroundImages[8]);
         } else if (animFrame >= 5 && animFrame < 10) {
            drawImage(200, posY, backgroundImages[9]);
         }
      }

      // Wraps at 9 before incrementing. After the first pass the drawn values run from 1 to 9, so
      // image 8 shows for four frames and image 9 for five.
      if (animFrame == 9) animFrame = 0;
      animFrame++;
   }

   void performAttackFive(int skillTime, int turnRange, int timeValue, int animId)
   {
      executeSkill(5, animId);
      drawHud(5, animId, skillTime, turnRange, 0, timeValue);
      drawBottomBar(GameData.PlayerStats.gold);
   }

   /**
    * 공격 종류별 그리기 (세로 오프셋을 적용한 뒤 되돌린다)
    */
   public void executeSkill(int attackType, int animId) {
      // The lookup uses the type and animId as passed, before the remap below. For example, type 2
      // with animId 3 reads entry 7.
      int drawY = statValues[(attackType - 1) * 5 + (animId - 1)];
      // Every type except 4 switches to the tile layout on animId 5.
      if (attackType != 4 && animId == 5) attackType = 5;
      drawBackground();
      drawOffsetX -= 0;
      // Shifts all drawing up by the looked-up amount for this one layout and restores it
      // afterwards, so other layers keep their position.
      drawOffsetY -= drawY;
      switch (attackType) {
         case 1: drawDecor(animId); break;
         case 2: drawBowAttack(animId); break;
         case 3: drawLayout(animId); break;
         case 4: drawFixedSprites(animId); break;
         case 5: drawTiles(animId); break;
         default: break;
      }
      drawOffsetX += 0;
      drawOffsetY += drawY;
   }

   /**
    * 하단바
    */
   void drawBottomBar(int gold) {
      // Skipped entirely while the ball grid is active or the battle view is hidden.
      if (BallScene.gridActive || BattleController.hidden) return;
      String goldStr = "";

      drawLogo();

      String goldText = Integer.toString(gold);
      // Gold is right-aligned to end at x 237. The two icons before it sit one and two 17-pixel
      // gaps to its left.
      int x = 237 - MainCanvas.font.stringWidth(goldText);
      int iconGap = 17;
      graphics.setColor(0, 0, 0);
      int y = 279;
      graphics.fillRect(0, y, 240, 19);
      drawImage(8, y + 1, effectImages[3]);
      drawImage(32, y + 1, effectImages[3]);
      drawImage(56, y + 1, effectImages[3]);

      drawImage(x - 2 * iconGap, y + 4, effectImages[4]);
      drawImage(x - iconGap, y + 7, effectImages[5]);

      graphics.setColor(255, 255, 255);
      // The first slot shows potionA's icon when it is non-zero and potionB's otherwise. The count
      // is half their sum, so 3 and 1 display as 2.
      if (GameData.PlayerStats.potionA != 0 || GameData.PlayerStats.potionB != 0) {
         if (GameData.PlayerStats.potionA != 0)
            drawImage(9, y + 4, bonusImages[0]);
         else
            drawImage(9, y + 4, bonusImages[1]);
         drawNumber((GameData.PlayerStats.potionA + GameData.PlayerStats.potionB) / 2, 11, y + 11);
      }
      if (GameData.PlayerStats.potionC != 0) {
         drawImage(33, y + 4, bonusImages[3]);
         drawNumber(GameData.PlayerStats.potionC / 2, 35, y + 11);
      }
      if (GameData.PlayerStats.potionD != 0) {
         drawImage(57, y + 4, bonusImages[2]);
         drawNumber(GameData.PlayerStats.potionD / 2, 59, y + 11);
      }

      drawImage(26, y + 14, effectImages[18]);
      drawImage(51, y + 14, effectImages[19]);
      drawImage(74, y + 14, effectImages[20]);

      graphics.setColor(250, 250, 250);
      drawText2(x, y + 4, goldText);
   }

   // 전체 폭만큼 오른쪽으로 이동한 뒤 낮은 자리부터 숫자 이미지를 그린다
   private void drawNumber(int num, int x, int y)
   {
      // The first pass measures the whole number by moving x to its right end, allowing a
      // one-pixel overlap per digit. The second pass then draws the lowest digit first,
      // right-aligned, and steps left. For example, 23 with 7-pixel digits ends 12 pixels right of
      // x; the 3 is drawn at x+5 and the 2 at x-1. Zero still draws one digit.
      int digit = num;
      do {
         x += digitImages2[digit % 10].getWidth() - 1;
         digit /= 10;
      } while (0 < digit);

      do {
         Image number = digitImages2[num % 10];
         digit = number.getWidth();
         drawImage(x - digit, y, number);
         x -= digit - 1;
         num /= 10;
      } while (0 < num);
   }

   void drawHud(int skillType, int turningPoint, int skillTime, int turnRange, int baseValue, int timeValue) {
      if (BallScene.gridActive || BattleController.hidden)
         return;

      if (BattleController.showScore) {
         String str = "";
         int count = 0;
         // The score is clamped to the range 0 to 999999, so at most six digit images are drawn.
         String scoreStr = Integer.toString(Math.min(Math.max(BattleController.scoreValue, 0), 999999));
         int scoreDigits = scoreStr.length();
         int areaX = 120 - effectImages[8].getWidth() / 2;
         int areaY = bgImages[0].getHeight();
         drawImage(areaX, areaY, effectImages[8]);
         int x = areaX + 17;
         if (BattleController.scoreMode == 0) {
            // Each digit is 10 pixels wide, so moving left by half the total width centres the
            // score on areaX+17.
            x -= scoreDigits * 5;
            for (int i = 0; i < scoreDigits; i++)
            {
               int digit = Integer.parseInt(scoreStr.substring(i, i + 1));
               drawImage(x, areaY + 7, numberImagesA[digit]);
               x += 10;
            }
         } else if (BattleController.scoreMode == 1) {
            x -= scoreDigits * 10;
            for (int i = 0; i < scoreDigits; i++)
            {
               int digit = Integer.parseInt(scoreStr.substring(i, i + 1));
               drawImage(x, areaY, numberImagesB[digit]);
               x += 20;
            }
            // Mode 1 draws once and hands over to mode 2, which draws once and returns to mode 0.
            // The large digit styles therefore last only two frames.
            BattleController.scoreMode = 2;
         }
         else if (BattleController.scoreMode == 2) {
            x -= scoreDigits * 10;
            for (int i = 0; i < scoreDigits; i++) {
               int digit = Integer.parseInt(scoreStr.substring(i, i + 1));
               drawImage(x, areaY - 3, iconImages[digit]);
               x += 20;
            }
            BattleController.scoreMode = 0;
         }

         areaY = bgImages[0].getHeight();
         int startX = (120 - effectImages[8].getWidth() / 2) - 2 - effectImages[24].getWidth();
         // The left panel is pulled to x 0 whenever it would start right of the screen edge.
         if (startX > 0) startX = 0;
         drawImage(startX, areaY, effectImages[24]);
         drawImage(startX + 6, areaY + 32, effectImages[25]);
         startX = 120 + effectImages[8].getWidth() / 2 + 2;
         // The right panel is right-aligned to the screen edge when it would otherwise end before
         // x 240.
         if (startX + effectImages[26].getWidth() < 240) startX = 240 - effectImages[26].getWidth();
         drawImage(startX, areaY, effectImages[26]);
         drawImage(startX + 72, areaY + 32, effectImages[27]);
      } else {
         int newHp = game.getKeyHandler().scaleY(BattleController2.sequence.hp, BattleController2.sequence.maxHp);
         int newMp = game.getKeyHandler().scaleX(BattleController2.sequence.mp, BattleController2.sequence.maxMp);

         drawImage(0, 22, effectImages[0]);

         graphics.setColor(174, 147, 92);
         graphics.fillRect(24, 24, 59, 5);
         graphics.fillRect(24, 32, 49, 5);
         graphics.setColor(228, 92, 39);
         // The orange bar at y 24 uses the scaleX value capped at 59 pixels. The blue bar at y 32
         // uses the scaleY value capped at 49 pixels. Both are drawn over a tan background of full
         // width.
         graphics.fillRect(24, 24, Math.min(newMp, 59), 5);
         graphics.setColor(57, 118, 177);
         graphics.fillRect(24, 32, Math.min(newHp, 49), 5);

         // When the scaled value is exactly 1, odd blink counts swap in the alternate frame, so
         // the gauge flickers.
         if (newMp == 1 && blinkCounter % 2 == 1) drawImage(0, 22, effectImages[11]);
         else drawImage(0, 22, effectImages[10]);
         drawImage(0, 31, effectImages[12]);

         // The second gauge on the right appears for type 4 with animId 4, any animId 5, or type
         // 5. It shows getHitDamage capped at 59 pixels.
         if ((skillType == 4 && turningPoint == 4) || turningPoint == 5 || skillType == 5) {
            int hitDamage = game.getUpdater().getHitDamage();
            int x = 240 - effectImages[9].getWidth();
            drawImage(x, 22, effectImages[9]);

            graphics.setColor(174, 147, 92);
            graphics.fillRect(x + 7, 23, 59, 5);
            graphics.setColor(228, 92, 39);
            graphics.fillRect(x + 7, 23, Math.min(hitDamage, 59), 5);

            if (hitDamage == 1 && blinkCounter % 2 == 1)
               drawImage(x + 65, 23, effectImages[11]);
            else drawImage(x + 65, 23, effectImages[16]);
         }

         // Advances only in the non-score branch, so blinking pauses while the score is shown.
         blinkCounter = (blinkCounter + 1) % 8;
      }
   }
}
