/*
 * Renders battle-side screens onto the shared static Graphics at a fixed 240x320 layout:
 * two-speaker and NPC dialog scenes, the player's status overlays, HUD counters and scores built
 * from digit images, result panels, confirm dialogs and the fail page. Most methods read game
 * state straight from static fields of BattleController, BattleController2, BallScene,
 * GameStageEngine and GameDatabase, and some write back into it (step, flashAlpha, areaCleared).
 * graphics must be set before any draw method runs. The image arrays start empty, so they must be
 * filled before the draw methods that index them. The load methods copy images out of an
 * ImageGroups group and then unload it, and the release methods null those slots and request a
 * collection.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawer {
	
	MainCanvas game;
	
	public static Graphics graphics = null;
	public static int screenWidth = 240;
	// score digit animation phase: 0, 1, 2
	public static int frameCount = 0;
	/**
	 * drawCounter moves this from 1 to 2 and from 2 to 0 and leaves 0 unchanged, so the animated
	 * digit sets show only after it is set to 1.
	 */
	static int countDisplayMode = 0;
	Image titleImage;
	Image[] charImages = new Image[25];
	Image[] pieceSetC = new Image[26];
	Image[] effectImages = new Image[47];// effect images
	Image[] bandImagesA = new Image[5];
	Image[] bandImagesB = new Image[5];
	static Image[] sceneImages;// scene images
	static Image[] digitImages;

	Image[] numberImagesA = new Image[10];// number images
	Image[] numberImagesB = new Image[10];// number images
	Image[] iconImages = new Image[10];
	Image[] numberImagesD = new Image[10];// number images
	Image[] counterImagesA = new Image[10];// counter images
	Image[] counterImagesB = new Image[10];// counter images
	Image[] iconImages2 = new Image[10];
	Image[] bonusImages = new Image[4];// bonus images
	Image[] menuIcons = new Image[3];// menu icon images
	Image[] endingImages = new Image[5];// ending page images
	public static Image[] commonImages;
	public static Image[] auroraImages;

	
	public static Image backgroundImage;// background image
	public static int actionState = 0;	
	int[] sequence = { 1, 2, 3, 4, 5, 6 };
	int[] keyCodes = { 105, 106, 103, 27, 22, 0 };
	/**
	 * Toggled by drawPlayerSprites on each blinking frame; the invincibility overlay draws only
	 * when it is back at 0, so on every second call.
	 */
	private int blinkPhase = 0;
	/**
	 * Index 0 or 1 added to the aurora image base, flipped after each aurora draw so two frames
	 * alternate.
	 */
	private int flickerPhase = 0;
	/**
	 * Only its low bit matters; drawPlayerSprites increments it only while a badge has two or
	 * fewer ticks left, which makes the badge show on alternate frames.
	 */
	private int flashCounter = 0;
	public static Image endingImage;
	private ImageGroups imageLoader;// image resource manager
	Image[] bufferImages = new Image[2];// fail page images
	private int boundH;
	private static int currentStage;

	/**
	 * Draw the two-speaker dialog scene.
	 */
	void drawChoiceBubble(int stage, String leftText, String rightText, boolean flag) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 320);
		drawLogo();
		// per-stage offsets; columns 2 and 3 place the left speech marker
		int[][] offsets = {
				{ 35, 193, 12, 34 },
				{ 35, 195, 19, 29 },
				{ 35, 196, 23, 28 },
				{ 35, 193, 37, 38 },
				{ 35, 191, 17, 44 }, 
				{ 35, 192, 15, 35 }
		};
		// For stages 1..6 the left speakers and their markers sit in pairs at indices 4..15, just
		// before the shared right speaker at 16, matching the six offsets rows.
		int imgW = sceneImages[4 + (stage - 1) * 2].getWidth();
		// The width left after both speakers is split into fifths: one fifth as left margin, the
		// right speaker starting four fifths in plus the left width, leaving one fifth at the
		// right edge. Example: widths 60 and 60 give dx = 24, left at 24, right at 96 + 60 = 156,
		// ending at 216.
		int dx = (240 - imgW
				- sceneImages[16].getWidth()) / 5;
		// left image (left speaker)
		int leftX = dx;
		int rightX = (240 - imgW
				- sceneImages[16].getWidth()) / 5 * 4
				+ sceneImages[4 + (stage - 1) * 2].getWidth();
		// Both speakers stand on the baseline y = 298 whatever their heights.
		int leftImgY = 298 - sceneImages[4 + (stage - 1) * 2].getHeight();
		int rightImgY = 298 - sceneImages[16].getHeight();
		drawImage(leftX, leftImgY, sceneImages[4 + (stage - 1) * 2]);

		// left speech marker
		if (GameStageEngine.step >= 30) {
			if (leftText != null) {
				drawImage(leftX + offsets[stage - 1][2], leftImgY
						+ offsets[stage - 1][3], sceneImages[5 + (stage - 1) * 2]);
			}
		}
		// right image (right speaker)
		drawImage(rightX, rightImgY, sceneImages[16]);
		// right speech marker
		if (GameStageEngine.step >= 30) {
			if (rightText != null) {
				drawImage(rightX + 7, rightImgY + 20, sceneImages[17]);
			}
		}

		// left text box
		int textY = leftImgY - 40;
		int textX;
		if (leftText != null) {
			// The left box is centred on the left speaker's right edge, and its text is centred on
			// the box 4 px below its top.
			textX = leftX + sceneImages[4 + (stage - 1) * 2].getWidth()
					- sceneImages[18].getWidth() / 2;
			drawImage(textX, textY, sceneImages[18]);
			graphics.setColor(250, 250, 250);
			drawCenteredText(leftText, textX + sceneImages[18].getWidth() / 2,
					textY + 4);
		}
		// right text box
		if (rightText != null) {
			// The right box is centred on the right speaker's left edge.
			textX = rightX - sceneImages[18].getWidth() / 2;
			drawImageRegion(textX, textY, sceneImages[18]);
			graphics.setColor(250, 250, 250);
			drawCenteredText(rightText, textX + sceneImages[18].getWidth() / 2,
					textY + 4);
		}
		// bottom-right marker
		drawAt(210, 288, 25, 6, sceneImages[20]);

		// 显示当前剧情对话序号
        drawNumberPair(BattleController.action.index,
                BattleController.action.count);

		// wrap the animation step
		if (GameStageEngine.step > 35){
			GameStageEngine.step = 0;
		}
		// drawLogo runs again last so it is painted after everything above.
		drawLogo();
	}

	public void clearScreen() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 320);
		drawLogo();
	}

    /**
     * Each number indexes digitImages directly as one glyph, so it must fit the digit array. Mode
     * 0 shows number1, a slash, number2 and a closing piece; other modes show only number1 and the
     * slash, all inside the frame centred at y = 35.
     */
    public void drawNumberPair(int number1, int number2) {
		int cx = (240 - sceneImages[1].getWidth()) / 2;
		int cy = 35;

		if (BattleController.gameMode == 0) {
			drawAt(cx, cy, 0, 0,sceneImages[1]);// 数字背景框
			drawAt(cx + 10, cy + 10, 0, 0,digitImages[number1]);// 数字
			drawAt(cx + 30, cy + 10, 0, 0,sceneImages[2]);// 斜杠
            drawAt(cx + 50, cy + 10, 0, 0,digitImages[number2]);// 数字
			drawAt(cx + 70, cy + 10, 0, 0,sceneImages[3]);// 数字右下
		} else {
			drawAt(cx, cy, 0, 0,sceneImages[1]);// 数字背景框
			drawAt(cx + 25, cy + 10, 0, 0,digitImages[number1]);// 单个数字
			drawAt(cx + 45, cy + 10, 0, 0,sceneImages[2]);// 斜杠
		}
	}
	
	// 画npc角色说话
	public void drawTalkNpc(int charId, String text){
		try {
			// The speaker's right edge is at x = 210 and its bottom on y = 298; the portrait is
			// drawn only for charId 24, while the text box is drawn for any non-null text.
			int x = 210 - sceneImages[21].getWidth();
			int y = 298 - sceneImages[21].getHeight();
			if (charId == 24) {
				drawImage(x, y, sceneImages[21]);
			}
			if (text != null) {
				int textX = x - sceneImages[22].getWidth() / 2;
				int textY = y - 40;
				drawImage(textX, textY, sceneImages[22]);
				graphics.setColor(250, 250, 250);
				drawCenteredText(text, textX + sceneImages[22].getWidth() / 2,
						textY + 4);
			}
			// bottom-right marker
			drawAt(210, 288, 25, 6, sceneImages[20]);

		}catch (Exception e) {
			System.out.println("TalkNpcChar() Error!");
		}
	}

    public void drawPlayerSprites() {
		// Per-character lift above the cursor, indexed by characterId 1..6.
		int[] dy = { 30, 30, 21, 30, 30, 35 };
		if (BattleController.areaCleared){
			return;
		}
		// The anchor is a quarter of the sprite width in from its offset, plus 7.
		int x = BattleController2.cursor.x + BattleController2.sequence.offsetX
				+ BattleController2.sequence.width / 4 + 7;
		int y = BattleController2.cursor.y + BattleController2.sequence.offsetY
				- (dy[GameDatabase.userInfo.characterId - 1]);
		int initX = x;
		int invincibleType = BattleController2.sequence.blinkLevel;
		// Levels 1 and 2 always blink; higher levels blink only once blinkTicks reaches level * 5,
		// for example level 4 from tick 20.
		if (0 != invincibleType) {
			// blinks on every other frame
			if (invincibleType <= 2
					|| invincibleType * 5 <= BattleController2.sequence.blinkTicks) {
				blinkPhase = (blinkPhase + 1) % 2;
				if (blinkPhase == 0)
					drawImage(x - 7, y - 16, bonusImages[1]);
			}
		}
		// make room for each status icon
        if (BattleController2.sequence.effectId == 19
                || BattleController2.sequence.effectId == 20) {
			x -= 8;
		}
		if (0 != BattleController2.sequence.badgeType) {
			x -= 8;
		}
		if (BattleController2.hasPending) {
			x -= 8;
		}

		if (BattleController2.sequence.effectId == 19
				|| BattleController2.sequence.effectId == 20) {
			// Effect ids 19 and 20 select effectImages 36 and 37.
			drawImage(x, y, effectImages[17 + BattleController2.sequence.effectId]);
			x += 15;
		}
		if (0 != BattleController2.sequence.badgeType) {
			// flashCounter is incremented only when badgeTicks is 2 or less (short-circuit), and
			// the badge then shows on even counts only.
			if (BattleController2.sequence.badgeTicks > 2
					|| (++flashCounter & 1) == 0) {
				drawImage(x, y,
					bandImagesA[BattleController2.sequence.badgeType
                            - 1]);
			}
			x += 15;
		}
		if (BattleController2.hasPending) {
			drawImage(x, y, titleImage);
			x += 15;
		}
		if (BattleController.auraMode == 1
				|| BallScene.gridActive) {
			// Aura offsets indexed by shotType 1..6.
			int[] offsetX = { -4, -1, 0, -1, -9, -2 };
			int[] offsetY = { 17, 30, 32, 31, 30, 24 };
			int x1 = BattleController2.cursor.x + BattleController2.sequence.offsetX
					+ offsetX[BattleController2.sequence.shotType - 1];
			int y1 = BattleController2.cursor.y + BattleController2.sequence.offsetY
					+ offsetY[BattleController2.sequence.shotType - 1] + 4;
			// position fix for shot type 5 facing left
			if (BattleController2.sequence.shotType == 5 && BattleController2.cursor.direction == 'L') {
				x1 += 6;
			}

			if (BallScene.gridActive) {
				// In grid mode the aura uses images 0/1 and, once countdown is 15 or less, shows
				// only on even countdown values; otherwise images 2/3 alternate every frame.
				if (15 < BallScene.countdown || (BallScene.countdown & 1) == 0) {
					drawImage(x1, y1, auroraImages[flickerPhase]);
					flickerPhase ^= 1;
				}
			} else {
                drawImage(x1, y1,
                        auroraImages[2 + flickerPhase]);
				flickerPhase ^= 1;
			}
		}
		// fading flash above the player
		if (0 != BattleController.flashAlpha) {
			drawImage(initX - 25, y - 45, bandImagesB[BattleController.flashType - 1]);
			BattleController.flashAlpha -= 40;
			if (0 > BattleController.flashAlpha) {
				BattleController.flashAlpha = 0;
			}
		}
	}

	/**
	 * Sets areaCleared, which makes drawPlayerSprites return at once; for lastType 2 it also
	 * blacks out rows 22 to 258.
	 */
	public void clearArea(int lastType) {
		if (lastType != 1 && lastType == 2) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 22, 240, 237);
		}

		BattleController.areaCleared = true;
	}

	/**
	 * Draws the effectImages[17] backdrop at (x, y), then p1's digits ending just left of x, 15 px
	 * apart and 5 px higher; for 42, '4' goes at x-30 and '2' at x-15. p1 must be non-negative,
	 * since a '-' character makes parseInt throw NumberFormatException.
	 */
	public void drawNumber2(int x, int y, int p1) {
		int p4 = 0;
		drawImage(x, y, effectImages[17]);
		String tempS = Integer.toString(p1);
		for (int i = 0; i < tempS.length(); i++) {
			String temp1 = tempS.substring(i, i + 1);
			drawImage(x - tempS.length() * 15 + 15 * i, y - 5,
					digitImages[Integer.parseInt(temp1)]);
		}
	}

	public void drawHpBar(int x, int y, int current, int max) {
		int w = 0, w2 = 0;
		int barWidth = game.getKeyHandler().percent(current, max);
		// The percent() value is scaled by 8/90 into whole steps, at least 1 while current > 0,
		// and each step fills 3 px inside the 18x4 white frame; a value of 45 gives 4 steps, 12 px
		// of red.
		w = barWidth * 8 / 0x5a;
		if (w <= 0 && current > 0) {
			w = 1;
		}

		graphics.setColor(250, 250, 250);
		graphics.fillRect(x, y, 18, 4);
		graphics.setColor(250, 0, 0);
		graphics.fillRect(x + 1, y + 1, 3 * w, 2);
	}

	public void drawMenuIcons(int mode){
		// Hidden in grid mode and whenever the HUD is hidden or locked.
		if(BallScene.gridActive || BattleController.hudHidden || BattleController.hudLocked){
			return;
		}
		int x=195;
		if(mode==0){
			drawImage(x, 42, menuIcons[0]);// 剩余边框
			drawImage(x, 55, menuIcons[2]);// 总数边框
			drawImageNumber(x - 10, 43, GameDatabase.userInfo.remaining, 3, 2);// 剩余数目
			drawImageNumber(x - 10, 55, BattleController.action.points, 3, 2);// 总数
		}
		if(mode==1){
			drawImage(x, 42, menuIcons[1]);// 分数边框
			drawImage(x, 55, menuIcons[2]);// 总数边框
			// Mode 1 shows the larger of the stored high score for the 1-based stage and the
			// current points, right-aligned with digit set 3.
			drawImageNumber(x - 10, 43, Math.max(GameDatabase.userInfo.highScores
					[GameDatabase.userInfo.stage - 1], BattleController.action.points),3,2);// 分数
			drawImageNumber(x - 10, 55, BattleController.action.points, 3, 2);// 总数
		}
	}
	
	/**
	 * @param type 0:左对齐   1:居中对齐   2:右对齐
	 */
	public void drawImageNumber(int x, int y, int number, int mode, int type){
		int spaceX = 0;
		int width = 0;
		int totalWidth = 0;
		Image[] tempImages = null;
		
		// Modes 4 and above all use iconImages2.
		if (mode == 0) {
			tempImages = numberImagesA;
		} else if (mode == 1) {
			tempImages = numberImagesB;
		} else if (mode == 2) {
			tempImages = iconImages;
		} else if (mode == 3) {
			tempImages = numberImagesD;
		}else if(mode ==4){
			tempImages = iconImages2;
		}else {
			tempImages = iconImages2;
		}
		// splitDigits fills slots that digitAt(0..10) reads back, -1 marking an empty slot; the
		// layouts below read those slots in different orders.
		game.getKeyHandler().splitDigits(number);
		
		if(type==0){
			// Left aligned: slots are read from 10 down to 0 and laid out rightward from x,
			// skipping empty ones.
			for (int a = 10; a >= 0; a--) {
				if (game.getKeyHandler().digitAt(a) != -1) {
					width = tempImages[game.getKeyHandler().digitAt(a)]
							.getWidth();
					drawImage(x + spaceX, y, tempImages[game.getKeyHandler().digitAt(a)]);
					spaceX = spaceX + width;
				}
			}
		}else if(type==1){
			// First pass sums the glyph widths so the number can be placed around x.
			for (int a1 = 0; a1 <= 10; a1++) {
				if (game.getKeyHandler().digitAt(a1) != -1) {
					width = tempImages[game.getKeyHandler().digitAt(a1)]
							.getWidth();
					totalWidth = totalWidth + width;
				}
			}
			// 居中
			int half = totalWidth / 2;
			// 画数字(居中)
			for (int i = 0; i <= 10; i++) {
				// Glyphs go leftward from x + half, slot 0 first, stopping at the first empty
				// slot.
				if (game.getKeyHandler().digitAt(i) != -1) {
					width = tempImages[game.getKeyHandler().digitAt(i)]
							.getWidth();
					drawImage(x - spaceX + half, y,
							tempImages[game.getKeyHandler().digitAt(i)]);
					spaceX =spaceX+ width;
				} else {
					break;
				}
			}
		}else if(type==2){
			for (int a1 = 0; a1 <= 10; a1++) {
				// Right aligned: slot 0 is drawn at x and each later slot one glyph width further
				// left, stopping at the first empty slot.
				if (game.getKeyHandler().digitAt(a1) != -1) {
					width = tempImages[game.getKeyHandler().digitAt(a1)]
							.getWidth();
					drawImage(x - spaceX, y, tempImages[game.getKeyHandler().digitAt(a1)]);
					spaceX = spaceX + width;
				}else{
					break;
				}
			}
		}

	}

    public void drawCounter(int number1) {
		if (BallScene.gridActive ||BattleController.hudHidden){
			return;
		}
		int spaceX = 0;
		String tempS = Integer.toString(number1);
		if (BattleController.hudLocked) {
			return;
		}
		// 画数字
		if (countDisplayMode == 0) {
			for (int i = 0; i < tempS.length(); i++) {
				String temp1 = tempS.substring(i, i + 1);
				drawImage(20 - tempS.length() * 10 + i * 10, 43,
						numberImagesA[Integer.parseInt(temp1)]);
			}
		} else if (countDisplayMode == 1) {
			for (int j = 0; j < tempS.length(); j++) {
				String temp1 = tempS.substring(j, j + 1);
				drawImage(17 - tempS.length() * 10 + j * 10, 39,
						counterImagesA[Integer.parseInt(temp1)]);
			}
			countDisplayMode = 2;
		} else if (countDisplayMode == 2) {
			for (int j = 0; j < tempS.length(); j++) {
				String temp1 = tempS.substring(j, j + 1);
				drawImage(14 - tempS.length() * 10 + j * 10, 35,
						counterImagesB[Integer.parseInt(temp1)]);
			}
			countDisplayMode = 0;
		}
	}

    public void drawScore(int p1, int p2, int number, int p3) {
		if (BattleController.hudHidden) {
			return;
		}
        int spaceX = 0;
		if (BattleController.hudLocked) {
			return;
		}
		int x = 195;
		int y = 255;
		// Clamped to 0..999999, so at most six digits and never a '-' sign.
		number = Math.min(Math.max(number, 0), 999999);
		String tempS = Integer.toString(number);
		if (number >= 1000) {
			// 分数框
			x += 12;
			drawClipped(x, y, 10+12, 24, effectImages[8],
					12, 0);
			// 放置数字的中间框
			x -= 10;
			for (int i = 3; i < tempS.length(); i++) {
				drawClipped(x, y, 10, 24, effectImages[8], 12,
						0);
				x -= 10;
			}
			// 终止框
			drawClipped(x - 2, y, 12, 24, effectImages[8], 0, 0);
			// Re-centres the digits on the wider box; five digits give x = 212 - 10 = 202.
			x = 195 + 17 - 5 * (tempS.length() - 3);

		} else {
			// 分数框
			drawImage(x, y, effectImages[8]);
			x = x + 17;
		}
		// 画数字(居中)

		if (frameCount == 0) {
			x = x - tempS.length() * 5;
			for (int i = 0; i < tempS.length(); i++) {
				int temp1 = Integer.parseInt(tempS.substring(i, i + 1));
				drawImage(x, y + 7, numberImagesA[temp1]);
				x += 10;
			}
			return;
		}
		if (frameCount == 1) {
			x = x - 10 * tempS.length();
			for (int i = 0; i < tempS.length(); i++) {
				int temp1 = Integer.parseInt(tempS.substring(i, i + 1));
				drawImage(x, y, numberImagesB[temp1]);
				x = x + 20;
			}
			frameCount = 2;
			return;
		}
		if (frameCount == 2) {
			x = x - 10 * tempS.length();
			for (int i = 0; i < tempS.length(); i++) {
				int temp1 = Integer.parseInt(tempS.substring(i, i + 1));
				drawImage(x, y - 3, iconImages[temp1]);
				x = x + 20;
			}
			frameCount = 0;
		}
	}

	private void drawClipped(int dstX, int dstY, int regionW, int regionH,
			Image image, int srcX, int srcY) {
		// Returns early for a null image or a region entirely off the 240x320 screen.
		if (null == image) {
			return;
		}
		if (dstX + regionW < 0 || dstY + regionH < 0
				|| dstX >= 240
				|| dstY >= 320) {
			return;
		}
		int imgW = image.getWidth();
		int imgH = image.getHeight();
		// clip dst start point
		if (0 > dstX) {
			regionW += dstX;
			srcX -= dstX;
			dstX = 0;
		}
		if (0 > dstY) {
			regionH += dstY;
			srcY -= dstY;
			dstY = 0;
		}
		// clip width/height
		if (srcX + regionW > imgW) {
			regionW = imgW - srcX;
		}
		if (srcY + regionH > imgH) {
			regionH = imgH - srcY;
		}
		// clip to the screen
		if (dstX + regionW > 240) {
			regionW = 240 - dstX;
		}
		if (dstY + regionH > 320) {
			regionH = 320 - dstY;
		}
	
		graphics.drawImage(image, dstX, dstY, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Draw the battle result panel
	 * @param number1 number of rows shown so far
	 */
	public void drawResultPanel(int number1, int number2, int p3) {
		int x=55;
		int width = 130;
		// 计算破折号的个数
		int widthTemp = 110;// 破折号的长度
		// The dash rule holds as many '-' as fit in 110 px of the current font; a 6-px dash gives
		// 18.
		int width0 = graphics.getFont().stringWidth("-");
		int num0=widthTemp / width0;
		
		String dash = ""; // 破折号
		for (int i = 0; i < num0; i++) {
			dash = dash + "-";
		}
		graphics.setColor(255, 255, 255);
		// Rows are cumulative in number1, so raising it frame by frame reveals the panel row by
		// row; a negative number1 draws nothing.
		if (BattleController.gameMode == 0) {
			int y=95;
			if (number1 >= 0) {
				drawFrame2(x, y, width, 130);
				graphics.setColor(255, 255, 255);
				drawText2((240 - MainCanvas.font.stringWidth("战斗胜利")) / 2, y + 10,
						"战斗胜利");
			}
			if (number1 >= 1) {
				graphics.setColor(255, 255, 255);
				drawText2(x + 9, y + 28, "总计");
				String temp = Integer.toString(p3);
				graphics.setColor(175, 148, 92);
				// Values are right-aligned 9 px inside the 130-px frame.
				drawText2(x + width - 9 - MainCanvas.font.stringWidth(temp), y + 28, temp);
			}
			if (number1 >= 2) {
				graphics.setColor(255, 255, 255);
				drawText2(x + 9, y + 45, "得分");
				String temp = Integer.toString(number2);
				graphics.setColor(175, 148, 92);
				drawText2(x + width - 9 - MainCanvas.font.stringWidth(temp), y + 45, temp);
			}
			if (number1 >= 3) {
				graphics.setColor(255, 255, 255);
				drawText2(x + 9, y + 58, dash);
				graphics.setColor(175, 148, 92);
				drawText2(x + 9, y + 74, "合计");
				// The sum row shows p3 + number2.
				String temp = Integer.toString(p3 + number2);
				graphics.setColor(175, 148, 92);
				drawText2(x + width - 9 - MainCanvas.font.stringWidth(temp), y + 74, temp);
			}
			if (number1 >= 4) {
				if (number1 >= 4) {
					graphics.setColor(255, 255, 255);
					drawText2(x + 9, y + 87, dash);
					graphics.setColor(175, 148, 92);
					drawText2(x + 9, y + 102, "奖励");
					// bonusType indexes bonusImages, so it must be 0..3.
					drawImage(140, y + 101,
							bonusImages[BattleController.bonusType]);
					String temp1 = Integer.toString(BattleController.bonusCount);
					String temp = "x" + temp1;
					graphics.setColor(175, 148, 92);
					MainCanvas.font.stringWidth(temp);
					drawText2(156, y + 102, temp);
					temp1 = Integer.toString(BattleController.bonusPoints);
					graphics.setColor(175, 148, 92);
					MainCanvas.font.stringWidth(temp1);
					drawText2(102, y + 102, temp1);
				}
			}
		} else if (BattleController.gameMode == 1) {
			int y=113;
			if (number1 >= 0) {
				drawFrame2(x, y, width, 94);
				graphics.setColor(255, 255, 255);
				drawText2( 89, y + 8, "- 点数 -");
			}
			if (number1 >= 1) {
				graphics.setColor(255, 255, 255);
				drawText2( x + 9, y + 26, "最高");
				String temp = Integer.toString(number2);
				graphics.setColor(175, 148, 92);
				// Mode 1 values are right-aligned to x = 176.
				drawText2(175 - MainCanvas.font.stringWidth(temp) + 1, y + 26, temp);
			}
			if (number1 >= 2) {
				graphics.setColor(255, 255, 255);
				drawText2(x + 9, y + 46, "点数");
				String temp = Integer.toString(p3);
				graphics.setColor(175, 148, 92);
				drawText2(175 - MainCanvas.font.stringWidth(temp) + 1, y + 46, temp);
			}
			if (number1 >= 3) {
				graphics.setColor(255, 255, 255);
				drawText2(x + 9, y + 58, dash);
				String temp = "";
				// Strictly greater p3 picks the first message; a tie picks the second.
				if (p3 > number2) {
					temp = "分数更新";
				} else {
					temp = "更新失败";
				}
				graphics.setColor(175, 148, 150);
				drawCenteredText(y + 71, temp);
			}
		}
	}

    public void drawConfirmDialog(int stage, int choice) {
		// 画边框
		drawFrameCentered(63, 57, 117, 145,backgroundImage);// 画边框
		// Top of the vertically centred background; a 200-px image gives 60. Choices outside 0..3
		// leave only the frame, and every listed choice sets both soft-key labels.
		int imgHeight = (320 - backgroundImage.getHeight()) / 2;

		graphics.setColor(0, 0, 0);
		if (choice == 0) {
			String temp = "使用该物品可\r\n以复活主角。";
			drawCenteredText(imgHeight + 20, "龙之魂");
			drawCenteredLines(temp, imgHeight + 60);
			game.setTitle("确认", "取消");
		} else if (choice == 1) {
			drawCenteredLines("继续挑战吗？", imgHeight + 70);

			game.setTitle("确认", "取消");
		} else if (choice == 2) {
			drawCenteredLines("继续挑战吗？\r\n(复活需要消\r\n耗500金币", imgHeight + 50);
			game.setTitle("确认", "取消");
		} else if (choice == 3) {
			drawCenteredLines("这次战斗中获\r\n得的钱币都会\r\n消失。还要继\r\n续吗？", imgHeight + 40);
			game.setTitle("确认", "取消");
		}
	}
	

	
	// slot 2
	public void loadEndingImages() {
		try {
			// Copies images 0..2 of group 2 into endingImages and the static endingImage into slot
			// 3 before unloading the group; a failure is printed and leaves later slots unset.
			imageLoader.loadGroup((byte) 2);
			for (int i = 0; i <= 2; i++) {
				endingImages[i] = imageLoader.getImage((byte) 2, i);
			}
			endingImages[3] = endingImage;
			imageLoader.unloadGroup((byte) 2);
		} catch (Exception e) {
			System.out.println("EndingGd_Init() Error!");
		}
	}

	// slot 2
	public void releaseEndingImages() {
		// Clears the slots 0..3 filled by loadEndingImages before requesting a collection.
		for (int i = 0; i <= 3; i++) {
			endingImages[i] = null;
		}
		System.gc();
	}

	
	/**
	 * Loads the two fail page images from group 3.
	 */
	public void loadFailImages() {
		try {
			imageLoader.loadGroup((byte) 3);
			bufferImages[0] = imageLoader.getImage((byte) 3, 0);
			bufferImages[1] = imageLoader.getImage((byte) 3, 1);
			imageLoader.unloadGroup((byte) 3);
		} catch (Exception e) {
			System.out.println("FailPage() Error!");
		}
	}

	/**
	 * drawFailPage reads both images' heights, so it needs loadFailImages to run again after this.
	 */
	public void releaseFailImages() {
		bufferImages[0] = null;
		bufferImages[1] = null;
		System.gc();
	}

	public void drawFailPage() {
		// clear screen
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 320);
		// both images stacked and centred vertically
		int titleY = (320 - (bufferImages[0].getHeight() + bufferImages[1].getHeight() +5)) / 2;
		drawImageCenteredX(0, titleY, 0, 0, bufferImages[0]);
		drawImageCenteredX(0, titleY+(bufferImages[0].getHeight()+5), 0, 0, bufferImages[1]);
		drawLogo();
	}


}
