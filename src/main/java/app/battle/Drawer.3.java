/*
 * Loads numbered image groups from an ImageBank into fixed array slots and draws the loading,
 * intro, menu and message screens through the shared static Graphics. Loading is spread over
 * frames: runLoadStep does one job for each multiple of ten in countG and adds 10 per call,
 * drawLoadingScreen paints a progress bar from countG, and checkLoadComplete clamps it at 100 and
 * opens the menu. Each loader wraps its getImage calls in loadGroup/unloadGroup of one group id.
 * If any call throws, the loader only prints a message, and the slots after the failure keep their
 * old values. Message text lives in the static Exp_Calculation, whose marker characters end a
 * segment and pick its colour.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawer {

	// 滚动文字的起始x坐标
	public static int	screenWidth = 240;

	MainCanvas			game;

	public static Graphics	graphics;

	/**
	 * Loading progress in percent; runLoadStep adds 10 per call, drawLoadingScreen scales it to
	 * bar width, and checkLoadComplete clamps it to 100.
	 */
	public static int			countG;
	public static int			countG2;

	long					cost;

	Image				stageImage;

	int					contentTop;

	/**
	 * Rows are {x, -1, y} per choice button; only rows 0 to 2 are filled, by drawMenuScreen, and
	 * drawChoices reads index 0 and 2.
	 */
	int[][]				buttonPos		= new int[7][3];

	/**
	 * Per button {selected width, selected height, normal width, normal height}.
	 */
	int[][]				buttonSize		= new int[7][4];

	/**
	 * Per button {selected image, normal image} as indexes into choiceImages.
	 */
	int[][]				buttonImageIndex	= new int[7][2];

	Image[]				dialogImages2	= new Image[6];

	Image				cursorImage;

	Image[]				bgImages		= new Image[13];

	Image[]				charImages		= new Image[25];

	Image[]				choiceImages	= new Image[28];

	/**
	 * Not allocated here; releaseSceneImages clears slots 0 to 22 and loadLoadingImages writes up
	 * to 22, so it needs at least 23 slots.
	 */
	static Image[]		screenImages1;

	Image[]				effectImages	= new Image[47];

	/**
	 * Not allocated here; loadNumberImages writes slots 0 to 10, so it needs at least 11.
	 */
	static Image[]		gameNo;
	Image[]				gameN1	= new Image[10];
	Image[]				gameN2	= new Image[10];
	Image[]				gameN3	= new Image[10];
	Image[]				gameN4	= new Image[10];
	Image[]				gameN5	= new Image[10];
	Image[]				gameN6	= new Image[10];
	Image[]				gameN7	= new Image[10];
	Image[]				mainWindowIcons	= new Image[4];
	Image[]				mainWindowIconng	= new Image[3];

	public static Image[]				gameImages2;
	public static Image[]				iconImages;
	public static Image[][]				imageSets;

	public static int			actionState;

	int[] ptime 	= new int[120];

	int[] int_s ={1,2,3,4,5,6};
	int[] int_r ={1,1,1,  3,1,  5};

	public static Image[]		textImages;

	private int			counter		= 0;

	public static Image		backgroundImage;
	public static Image		titleImage;

	/**
	 * Message text parsed by drawInfoLines and drawScrollingInfo: "\r\n" separates lines, and each
	 * '#', '|', '&' or '\' closes the segment before it.
	 */
	public static String	Exp_Calculation;

	public static boolean	awaitingConfirm;

	private ImageBank imageLoader;

	public static boolean	activeFlag;

	private static int				animationFrame;
	private static int				burstCount;

	/**
	 * Source images in group 35 are read in order 0 to 27 but spread over gaps in effectImages:
	 * slots 0-6 get 0-6, 8-12 get 7-11, 16-21 get 12-17, 24-27 get 18-21, 36-39 get 22-25, slot 45
	 * gets 26 and stageImage gets 27. Slots in the gaps (7, 13-15 and so on) are left unchanged.
	 */
	private void loadStageImages() {
		try {
			imageLoader.loadGroup((byte) 35);
			for (int i = 0; i <= 6; i++) {
				effectImages[i] = imageLoader.getImage((byte) 35, i);
			}
			for (int i = 8; i <= 12; i++) {
				effectImages[i] = imageLoader.getImage((byte) 35, i - 1);
			}
			for (int i = 16; i <= 21; i++) {
				effectImages[i] = imageLoader.getImage((byte) 35, i - 4);
			}
			for (int i = 24; i <= 27; i++) {
				effectImages[i] = imageLoader.getImage((byte) 35, i - 6);
			}
			for (int i = 36; i <= 39; i++) {
				effectImages[i] = imageLoader.getImage((byte) 35, i - 14);
			}
			effectImages[45] = imageLoader.getImage((byte) 35, 26);
			stageImage = imageLoader.getImage((byte) 35, 27);
			imageLoader.unloadGroup((byte) 35);
		} catch (Exception e) {
			System.out.println("StageInit() Error");
		}
	}

	/**
	 * textImages is static and not allocated here; it needs at least 8 slots before this runs.
	 */
	private void loadTextImages() {
		try {
			imageLoader.loadGroup((byte) 24);
			for (int i = 0; i <= 7; i++) {
				textImages[i] = imageLoader.getImage((byte) 24, i);
			}
			imageLoader.unloadGroup((byte) 24);
		} catch (Exception e) {
			System.out.println("GameTextImgInit() Error");
		}
	}

	/**
	 * Reloads the loading-screen and number images first, then clears the updater's data, images,
	 * mode and resources, and finally zeroes the BallScene counters so the scene restarts from
	 * state 0.
	 */
	private void initStageState() {
		loadLoadingImages();
		loadNumberImages();
		game.getUpdater().resetData();
		game.getUpdater().releaseImages();
		game.getUpdater().resetMode();
		game.getUpdater().releaseResources();
		BallScene.state = 0;
		BallScene.startTime = 0L;
		BallScene.count = 0;
		BallScene.step = 0;
	}

	public void releaseSceneImages() {
		for (int i = 0; i < 23; i++) {
			screenImages1[i]   = null;
		}
		System.gc();
	}

	/**
	 * Group 10 holds digit sets of ten consecutive images: gameNo uses 0-9, gameN1 10-19, up to
	 * gameN7 70-79 (for example, digit 7 of gameN3 is image 37). After those come 80 for
	 * gameNo[10], 81-84 for mainWindowIcons and 85-87 for mainWindowIconng.
	 */
	private void loadNumberImages() {
		try {
			imageLoader.loadGroup((byte) 10);
			for (int j = 0; j < 10; j++) {
				gameNo[j] = imageLoader.getImage((byte) 10, j);
				gameN1[j] = imageLoader.getImage((byte) 10, j + 10);
				gameN2[j] = imageLoader.getImage((byte) 10, j + 20);
				gameN3[j] = imageLoader.getImage((byte) 10, j + 30);
				gameN4[j] = imageLoader.getImage((byte) 10, j + 40);
				// gameN5 is only filled when gameMode is 1; in other modes it stays null or keeps
				// earlier images.
				if (Config.gameMode == 1) {
					gameN5[j] = imageLoader.getImage((byte) 10, j + 50);
				}
				gameN6[j] = imageLoader.getImage((byte) 10, j + 60);
				gameN7[j] = imageLoader.getImage((byte) 10, j + 70);
			}
			gameNo[10] = imageLoader.getImage((byte) 10, 80);
			for (int i = 0; i <= 3; i++) {
				   mainWindowIcons[i] = imageLoader.getImage((byte) 10, i + 81);
			}
			for (int i = 0; i <= 2; i++) {
				   mainWindowIconng[i] = imageLoader.getImage((byte) 10, i + 85);
			}
			imageLoader.unloadGroup((byte) 10);
		} catch (Exception e) {
			System.out.println("NumberImgInit() Error!");
		}
	}

	/**
	 * Slot i of screenImages1 takes image i-1 of group 6, but only for slots 1-3, one character's
	 * pair and 16-18. Slot 20 reuses titleImage, and slots 21-22 come from group 13.
	 */
	public void loadLoadingImages() {
		try {
			imageLoader.loadGroup((byte) 6);
			for (int i = 1; i <= 3; i++) {
				   screenImages1[i] = imageLoader.getImage((byte) 6, i - 1);
			}
			// Each character owns two consecutive slots: characterId 1 gives slots 4 and 5 (images
			// 3 and 4), and characterId 3 gives slots 8 and 9. Ids 1 to 6 stay within slots 4 to
			// 15, below the fixed slots 16 to 18.
			int i = 4 + (GameData.PlayerStats.characterId - 1) * 2;
			screenImages1[i]	= imageLoader.getImage((byte) 6, i - 1);
			screenImages1[i + 1] = imageLoader.getImage((byte) 6, i - 1 + 1);
			for (i = 16; i <= 18; i++) {
				   screenImages1[i] = imageLoader.getImage((byte) 6, i - 1);
			}
			screenImages1[20] = titleImage;
			imageLoader.unloadGroup((byte) 6);
			imageLoader.loadGroup((byte) 13);
			screenImages1[21] = imageLoader.getImage((byte) 13, 0);
			screenImages1[22] = imageLoader.getImage((byte) 13, 1);
			imageLoader.unloadGroup((byte) 13);
		} catch (Exception e) {
			System.out.println("Loading_JTalkInit2() Error");
		}
	}

	// 每调用一次执行一步加载，进度加10
	public void runLoadStep(int loadingstate) {
		// State 0 is the first start: it resets the game and initialises databases 0 to 4 at ticks
		// 20 to 60, and loads the opening images at 90. States 1 and 2 load a stage and differ
		// only at tick 40, where state 1 loads by stage and level and state 2 by stage id alone.
		if (loadingstate == 0) {
			switch (countG) {
			case 10:
				game.getDrawer().clearMainMenuImages();
				game.getGameState().reset();
				break;
			case 20:
				game.getSettings().initDb(0);
				break;
			case 30:
				game.getSettings().initDb(1);
				break;
			case 40:
				game.getSettings().initDb(2);
				break;
			case 50:
				game.getSettings().initDb(3);
				break;
			case 60:
				game.getSettings().initDb(4);
				break;
			case 90:
				loadOpeningImages();
				break;
			default:
				break;
			}
		} else if (loadingstate == 1) {
			switch (countG) {
			case 10:
				game.setTitle("", "");
				initStageState();
				game.getKeyHandler().handleDirectionKey();
				break;
			case 20:
				loadTextImages();
				break;
			case 30:
				game.getTimer().sendCommand(GameData.PlayerStats.characterId);
				game.getSettings().loadLiveChars(GameObjects.party.members);
				break;
			case 40:
				game.getLoader().loadStage(Config.PlayerStats.stage, Config.PlayerStats.level);
				break;
			case 50:
				game.getDrawer().loadMaskImages();
				break;
			case 60:
				game.getKeyHandler().initActions();
				game.getPainter().prepare();
				break;
			case 70:
				game.getDrawer().loadStageImages();
				break;
			case 80:
				game.getDrawer().loadStageAssets(Config.PlayerStats.stage, Config.PlayerStats.level);
				break;
			case 90:
				game.getDrawer().loadStageImages2();
				break;
			default:
				break;
			}
		}
		if (loadingstate == 2) {
			switch (countG) {
			case 10:
				game.setTitle("", "");
				initStageState();
				game.getKeyHandler().handleDirectionKey();
				break;
			case 20:
				loadTextImages();
				break;
			case 30:
				game.getTimer().sendCommand(GameData.PlayerStats.characterId);
				game.getSettings().loadLiveChars(GameObjects.party.members);
				break;
			case 40:
				game.getLoader().loadStageById(Config.PlayerStats.stage);
				break;
			case 50:
				game.getDrawer().loadMaskImages();
				break;
			case 60:
				game.getKeyHandler().initActions();
				game.getPainter().prepare();
				break;
			case 70:
				loadStageImages();
				break;
			case 80:
				loadStageAssets(Config.PlayerStats.stage, Config.PlayerStats.level);
				break;
			case 90:
				game.getDrawer().loadStageImages2();
				break;
			default:
				break;
			}
		}
		// The increment happens for every state, including ticks with no job (0, 70, 80 in state
		// 0), so from 0 the tenth call reaches 100.
		countG += 10;
	}

	public void drawLoadingScreen(int loadingstate, boolean exist) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 240, 320);
			drawBackground();
			graphics.setColor(255, 255, 255);
			graphics.setColor(255, 255, 255);
			drawTitledText("[小窍门]", Strings.tips[loadingstate], 10, 51, 10);

			graphics.setColor(255, 255, 255);
			drawText2(10, 180, new StringBuffer().append("进度读取...... ").append(Integer.toString(countG)).toString());
			graphics.setColor(255, 0, 0);
			// Bar width is countG scaled to the 240-pixel screen; for example, countG 50 gives a
			// 120-pixel bar.
			graphics.fillRect(0, 163, countG * 240 / 100, 12);

			if (exist) {
				graphics.setColor(255, 255, 255);
				String s = "g a m e s . e x a m p l e";
				drawText2((240 - MainCanvas.font.stringWidth(s)) / 2, 280, s);
			}
	}

	/**
	 * Once countG reaches 100, each call resets and refreshes the menu, shows dialogs 0 and 29,
	 * and opens menu 20. It returns true only for state 0. States 1 and 2 clear firstRun but
	 * return false, the same result as an unfinished load.
	 */
	public boolean checkLoadComplete(int loadingstate) {
		if (countG >= 100) {
			countG = 100;
			game.getMenu().reset();
			game.getDialogs().show((byte) 0);
			game.getMenu().refresh();
			game.getDialogs().show((byte) 29);
			game.getMenu().open(20, null, (byte)26);

			switch (loadingstate) {
			case 0:
				KeyEventHandler.firstRun=true;
				return true;
			case 1:
			case 2:
				KeyEventHandler.firstRun=false;
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * The text starts at y = 286 - count, so a rising count scrolls it upward. drawMessagePanel
	 * then paints black over the top band and the bottom strip, leaving the text visible only
	 * between them.
	 */
	public void drawIntroScreen(int count) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 320);

		int y = 286 - count;
		graphics.setColor(255, 255, 255);

		int lineCount = drawWrappedLines("后汉时期由于皇室的腐败，各地民不聊生。因此出现了造反的黄巾军。各地崛起的诸侯最终全部剿灭了黄巾军。但是年轻的献帝却陷入了一场危机！诸侯－董卓独揽皇室大权，轻易的控制了局势，他用强大的军队横扫整个中原，压制其他大臣及诸侯。", y, 10);

		// 文字全部滚出后结束
		if (80 + dialogImages2[0].getHeight() + 3 > y + lineCount * 20) {
			// Reached once the bottom of the last 20-pixel line rises above the masked top band.
			// For example, with a dialog image 20 high the band ends at 103; with 5 lines this
			// needs y < 3, which means count > 283.
			Stepper.step = 1000;
		}

		graphics.setColor(255, 255, 255);
		drawMessagePanel();
	}

	/**
	 * The two black fills come first, so the panel images are drawn over the masked areas. The
	 * three floating pieces each add oscillate(2) to their y, which makes them bob.
	 */
	void drawMessagePanel() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 80 + dialogImages2[0].getHeight() + 3);
		graphics.fillRect(0, 286, 240, 20);
		drawPanel(0, 88, 240, 17, dialogImages2[2]);
		drawPanel(85, 103, 153, 79, dialogImages2[4]);
		drawFloating(33, 35 + game.getKeyHandler().oscillate(2), 70, 32, dialogImages2[3]);
		drawFloating(120, 23 + game.getKeyHandler().oscillate(2), 70, 32, dialogImages2[3]);
		drawFloating(148, 45 + game.getKeyHandler().oscillate(2), 70, 32, dialogImages2[3]);
		drawPanel(40, 75, 58, 75, dialogImages2[1]);
		drawPanel(80, 80, 56, 86, dialogImages2[0]);
		drawSized(205, 288, 25, 6, dialogImages2[5]);
		drawBackground();
	}


	/**
	 * Moves y up so that charImages[2] plus a 5-pixel margin ends at 298 or above, then down so it
	 * starts just under the title frame. This must run before drawChoices, which reads the button
	 * tables filled here.
	 */
	public void drawMenuScreen(int selectedIndex) {
		int x = 34;
		int y = 86;
			int top = 42;
			if (top < 29) {
				top = 29;
			}
			if (y + charImages[2].getHeight() + 5 > 298) {
				y -= y + charImages[2].getHeight() + 5 - 298;
			}
			if (y < top + charImages[0].getHeight() - 5 + 1) {
				y = top + charImages[0].getHeight() - 5 + 1;
			}
			// With x 34 and y 86, the three buttons sit at (66, 105), (65, 125) and (65, 165).
			final int[][] choiceIconData = { { x + 32, -1, y + 19 }, { x + 31, -1, y + 39 }, { x + 31, -1, y + 79 } };
			final int[][] choiceSizeData = { { 25, 17, 24, 15 }, { 26, 17, 25, 15 }, { 36, 15, 35, 13 } };
			final int[][] choiceImageIndexData = { { 0, 1 }, { 2, 3 }, { 6, 7 } };
			int i;
			int i0;
			for (i = 0; i < 3; i++) {
				for (i0 = 0; i0 < 3; i0++) {
					buttonPos[i][i0] = choiceIconData[i][i0];
				}
			}
			for (i = 0; i < 3; i++) {
				for (i0 = 0; i0 < 4; i0++) {
					buttonSize[i][i0] = choiceSizeData[i][i0];
				}
			}
			for (i = 0; i < 3; i++) {
				for (i0 = 0; i0 < 2; i0++) {
					buttonImageIndex[i][i0] = choiceImageIndexData[i][i0];
				}
			}
			// contentTop is the cursor x used by drawChoices, here 40.
			contentTop = x + 6;
				drawScenery();
				drawSized(34, y, 86, 124, charImages[2]);
				drawMirroredImage(120, y, charImages[2]);
				drawSized(130, y + 80, 62, 20, charImages[12]);
				drawSized(130, y + 40, 60, 45, charImages[11]);
				drawSized(130, y + 20, 60, 23, charImages[13]);
				Strings.setPage(0);
				drawTitle();
				drawChoices(selectedIndex, 3, false);
			if (Config.briefingEnabled) {
				game.setTitle("确认", "");
				drawBriefing(1);
			}
			drawBackground();

	}

	/**
	 * Runs only while BallScene.dispatching is false and sets it true without clearing it. Later
	 * calls return at once until other code resets the flag.
	 */
	public void drawScenery() {
		if (false != BallScene.dispatching) {
			return;
		}
		BallScene.dispatching = true;
			paintBackgroundColor();
			drawSized(0,22, 106, 50, bgImages[7]);
			drawSized(0, 72, 55, 34, bgImages[8]);
			drawSized(140, 21, 102, 44, bgImages[9]);
			drawSized(186, 71, 56, 33, bgImages[10]);
			drawStretched(0, 133, 240, 102, bgImages[11]);
			drawStretched(0, 235, 240, 64, bgImages[12]);
			drawBackground();
	}

	/**
	 * Draws the frame, then one of four title images chosen by Strings.titleStyle; any other style
	 * value leaves just the frame.
	 */
	public void drawTitle() {
		int top = 42;
		if (top < 29) {
			top = 29;
		}
		drawStretched(78, top - 5, 84, 31, charImages[0]);
		switch (Strings.titleStyle) {
		case 0:
			drawStretched(102, top, 39, 19, charImages[1]);
			break;
		case 1:
			drawStretched(102, top, 38, 19, charImages[21]);
			break;
		case 2:
			drawStretched(102, top, 39, 19, charImages[14]);
			break;
		case 3:
			drawStretched(94, top, 53, 19, charImages[20]);
			break;
		default:
			break;
		}

	}

/**
 * The selected row draws the cursor at (contentTop, y + 6) plus its selected image and size; other
 * rows use the normal image and size. optionCount must not go past the rows filled in the button
 * tables. For example, selecting 1 after drawMenuScreen draws choiceImages[2] at 26x17 and the
 * cursor at (40, y + 45).
 */
public void drawChoices(int selectedIndex, int optionCount, boolean exist) {
	    int i = 0;
	    for (;i < optionCount; i++)
	    {
	      if (i == selectedIndex)
	      {
		drawImage(contentTop, buttonPos[i][2] + 9 - 3, cursorImage);
		drawSized(buttonPos[i][0], buttonPos[i][2], buttonSize[i][0], buttonSize[i][1], choiceImages[buttonImageIndex[i][0]]);
	      }
	      else
	      {
	    	  drawSized(buttonPos[i][0], buttonPos[i][2], buttonSize[i][2], buttonSize[i][3], choiceImages[buttonImageIndex[i][1]]);
	      }
	    }
	  }

	/**
	 * chapter is 1-based and indexes chapterTitles and chapterGoals at chapter - 1, so chapter 0
	 * would be out of range. The lines are joined with "\r\n" and wrapped at width 120.
	 */
	public void drawBriefing(int mode) {
		graphics.setColor(0, 0, 0);
			drawFramed(63, 87, 117, 145, backgroundImage);
			if (mode == 1) {
				String briefing = new StringBuffer().append("[修炼之章]\r\n").append(Strings.chapterTitles[GameData.PlayerStats.chapter - 1]).append("\r\n").append(Strings.chapterGoals[GameData.PlayerStats.chapter - 1]).append("\r\n").append("开始").append("。").toString();
				showDialogText(briefing, 120);
			}
	}

	/**
	 * The '|' and "\r\n" in these strings match the markers and line breaks that drawInfoLines
	 * parses. In gameMode 1, stageNo -1 sets no heading.
	 */
	public void showStageMessage(int type, int stageNo, boolean exist) {
		if (type == 0) {
			if (Config.gameMode == 1 && stageNo != -1) {
				setMessage(new StringBuffer().append("[修炼之章]|\r\n ").append(Strings.stageNames[stageNo]).append("|\r\n").toString());
			}
			if (Config.gameMode == 0) {
				setMessage(new StringBuffer().append("[ 战场 ]|\r\n ").append(Strings.stageNames[stageNo]).append("|\r\n").toString());
			}
			game.setTitle("出战", "取消");
		} else if (type == 1) {
			setMessage("要出战吗?");
		}
	}

	public void drawPendingInfo(int type, int stageNo, boolean exist) {
		drawInfo(awaitingConfirm);

	}

	public void drawInfo(boolean fitSplitScreen) {
			drawInfoLines(fitSplitScreen);
	}

	// 分行绘制信息文字：'#' '|' 白色，'&' 红色，'\' 绿色
	private void drawInfoLines(boolean fitSplitScreen) {
		int ExtraWords_width = 0;

		int i6 = 0;
		int i7 = 0;
		int i8 = 0;
		int TextOffsetPositionY = 218;
		int i14 = 4;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, TextOffsetPositionY, 240, 80);
		graphics.setColor(255, 255, 255);
		// Each line is drawn at 218 + 20 * line + 4, so the 80-pixel cleared band holds four
		// lines.
		String[] strArray = BallScene.splitByDelimiter(Exp_Calculation, "\r\n");
		int i16 = strArray.length;
		for (int i17 = 0; i17 < i16; i17++) {
			String string = "";
			String string2 = strArray[i17];
			int i19 = 0;
			for (int i20 = string2.length(); i20 > 0;) {
				boolean b = false;
				int i21 = 0;
				// A marker closes the text before it and gives that text its colour. For "A&B#",
				// "A" is drawn red and "B" white. Text after the last marker is drawn in whatever
				// colour was set last.
				post: while (i21 < i20) {
					if (string2.startsWith("#", i21)) {
						graphics.setColor(255, 255, 255);
						string = string2.substring(0, i21);
						string2 = string2.substring(i21 + 1);
						drawText2(i19 + ExtraWords_width, TextOffsetPositionY + i17 * 20 + i14, string);
						i19 += MainCanvas.font.stringWidth(string);
						b = true;
						break post;
					} else if (string2.startsWith("&", i21)) {
						graphics.setColor(255, 0, 0);
						string = string2.substring(0, i21);
						string2 = string2.substring(i21 + 1);
						drawText2(i19 + ExtraWords_width, TextOffsetPositionY + i17 * 20 + i14, string);
						i19 += MainCanvas.font.stringWidth(string);
						b = true;
						break post;
					} else if (string2.startsWith("|", i21)) {
						graphics.setColor(255, 255, 255);
						string = string2.substring(0, i21);
						string2 = string2.substring(i21 + 1);
						drawText2(i19 + ExtraWords_width, TextOffsetPositionY + i17 * 20 + i14, string);
						i19 += MainCanvas.font.stringWidth(string);
						b = true;
						break post;
					} else if (string2.startsWith("\\", i21)) {
						graphics.setColor(0, 255, 64);
						string = string2.substring(0, i21);
						string2 = string2.substring(i21 + 1);
						drawText2(i19 + ExtraWords_width, TextOffsetPositionY + i17 * 20 + i14, string);
						i19 += MainCanvas.font.stringWidth(string);
						b = true;
						break post;
					} else {
						i21++;
					}
				}
				// After a marker the scan restarts on the remainder; with no marker left, the
				// remainder is drawn whole and the line ends.
				if (b == true) {
					i20 = string2.length();
				} else {
					i20 = 0;
					drawText2(i19 + ExtraWords_width, TextOffsetPositionY + i17 * 20 + i14, string2);
				}
			}
		}
		if (KeyEventHandler.currentState == 17 && !activeFlag) {
			graphics.setColor(0, 255, 64);

			// The count shows cost / 2 out of 5; for example, cost 6 shows "3/5".
			drawText2(15, TextOffsetPositionY + 60 + i14, new StringBuffer().append("拥有:").append(cost / 2L).append("/5").toString());
		}

		// The Graphics colour is left red for whatever draws next.
		graphics.setColor(255, 0, 0);
		return;
	}

	// 单行绘制信息文字，过宽时向左滚动
	private void drawScrollingInfo(boolean exist) {
		int TextOffsetPositionY = 279;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, TextOffsetPositionY, 240, 19);
		graphics.setColor(255, 255, 255);
		int ExtraWords_length =0;
		// The measured width includes the marker characters, so it can be a little wider than the
		// drawn text.
		int i = graphics.getFont().stringWidth(Exp_Calculation);
		if (KeyEventHandler.currentState == 17 && !activeFlag) {
			String buyCountStr = new StringBuffer().append("拥有:").append(cost / 2L).append("/5").toString();
			ExtraWords_length = graphics.getFont().stringWidth(buyCountStr) + 4;
		}

		// If the text plus the owned-count prefix fits in 240, the text starts just after the
		// prefix. Otherwise it moves 8 left per call and returns to 240 once it is fully off the
		// left edge. For example, a width of 300 starting at 240 resets on the 68th call, at -304.
		if (i + ExtraWords_length < 240) {
			screenWidth = ExtraWords_length;
		} else {
			screenWidth -= 8;
			if (screenWidth + i < 0) {
				screenWidth = 240;
			}
		}
		String string = "";
		String string2 = new String(Exp_Calculation);
		int i10 = 0;
		int i11 = 4;
		int i13 = string2.length();
		for (; i13 > 0;) {
			boolean b = false;
			int i14 = 0;
			label: while (i14 < i13) {
				if (string2.startsWith("#", i14)) {
					graphics.setColor(255, 255, 255);
					string = string2.substring(0, i14);
					string2 = string2.substring(i14 + 1);
					drawText2(screenWidth + i10, TextOffsetPositionY + i11, string);
					i10 += MainCanvas.font.stringWidth(string);
					b = true;
					break label;
				} else if (string2.startsWith("&", i14)) {
					graphics.setColor(255, 0, 0);
					string = string2.substring(0, i14);
					string2 = string2.substring(i14 + 1);
					drawText2(screenWidth + i10, TextOffsetPositionY + i11, string);
					i10 += MainCanvas.font.stringWidth(string);
					b = true;
					break label;
				} else if (string2.startsWith("|", i14)) {
					graphics.setColor(255, 255, 255);
					string = string2.substring(0, i14);
					string2 = string2.substring(i14 + 1);
					drawText2(screenWidth + i10, TextOffsetPositionY + i11, string);
					i10 += MainCanvas.font.stringWidth(string);
					b = true;
					break label;
				} else if (string2.startsWith("\\", i14)) {
					graphics.setColor(0, 255, 64);
					string = string2.substring(0, i14);
					string2 = string2.substring(i14 + 1);
					drawText2(screenWidth + i10, TextOffsetPositionY + i11, string);
					i10 += MainCanvas.font.stringWidth(string);
					b = true;
					break label;
				} else {
					i14++;
				}
			}
			if (b == true) {
				i13 = string2.length();
			} else {
				i13 = 0;

				drawText2(screenWidth + i10, TextOffsetPositionY + i11, string2);
			}
		}
		// The prefix is drawn last over a black box, so the scrolling text passes underneath it.
		if (KeyEventHandler.currentState == 17 && !activeFlag) {
			String buyCountStr = new StringBuffer().append("拥有:").append(cost / 2L).append("/5").toString();
			i = graphics.getFont().stringWidth(buyCountStr);

			graphics.setColor(0, 0, 0);

			graphics.fillRect(0, TextOffsetPositionY, i + 4, 22);

			graphics.setColor(0, 255, 64);

			drawText2(2, TextOffsetPositionY + i11, buyCountStr);
		}
		return;
	}

}
