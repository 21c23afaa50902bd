/*
 * Draws the game's screens on a 240-wide, 320-tall canvas through the shared static Graphics, and
 * manages the lifetime of the many Image arrays those screens use. Each screen group has a load
 * method and a clear method. The load method opens a numbered pack on imageLoader, pulls images by
 * index and then releases the pack. The clear method nulls the same slots and usually calls
 * System.gc(). The drawing methods assume their images are already loaded, and they read state
 * from other classes (Scene.camera, Session.ready, Game.direction, Effects.count, Strings) rather
 * than taking it as parameters.
 */
package app.battle;

import app.data.Block;
import app.data.Config;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawer {
  public static final int ITEM_HEIGHT = 120;
  public static final boolean DEBUG = false;
  Game game;
  public static Graphics graphics;
  /**
   * Indexed by help topic: the number of help pages for that topic; drawMenu shows it as the page
   * total.
   */
  public static int[] pageCounts;
  /**
   * Indexed by help topic: the position in Strings.helpTexts of that topic's first page; drawMenu
   * adds the current page row to it.
   */
  public static int[] entryOffsets;
  /**
   * Counts the opening steps of drawSelectScreen: values 0 and 1 draw one transition image each,
   * and any later value draws the full screen.
   */
  public static int frameCounter;
  int focusIndex;
  /**
   * When helpMode is 0 the help screen lists the option items; when it is 1 it shows one page of
   * topic helpTopic.
   */
  public static int helpTopic, helpMode;
  public static int hpBarX;
  public static int mpBarX;
  public static int frameCount;
  int stateId;
  Image overlayImage;
  int contentTop;
  /**
   * Per button: [0] is x and [1] is y; drawSelectScreen also uses y plus 9 for the cursor row.
   */
  int[][] buttonPos = new int[7][3];
  int[][] buttonSize = new int[7][4];
  /**
   * Per button: [0] is the labelImages index when the button is not focused, and [1] when it is
   * focused.
   */
  int[][] buttonImageIndex = new int[7][2];
  Image[] logoImages = new Image[3];
  Image[] introImages = new Image[22];
  Image[] ribbonImages = new Image[2];
  public static Image[] labelImages;
  Image[] arrowImages2 = new Image[10];
  Image cursorImage;
  Image[] bgImages = new Image[13];
  Image[] bojinImages = new Image[24];
  Image[] charImages = new Image[25];
  Image[] choiceImages = new Image[28];
  Image[] jobIcons = new Image[39];
  Image[] dialogImages = new Image[26];
  Image[] pieceSetB = new Image[26];
  Image[] pieceSetC = new Image[26];
  Image[] buttonImages2 = new Image[20];
  Image[] effectImages = new Image[47];
  Image[] backgroundImages = new Image[15];
  Image[] spriteImages = new Image[48];
  Image frameImage;
  Image[] bandImagesA = new Image[5];
  Image[] bandImagesB = new Image[5];
  static Image[] digitImages;
  Image[] numberImagesA = new Image[10];
  Image[] numberImagesB = new Image[10];
  Image[] iconImages = new Image[10];
  Image[] numberImagesD = new Image[10];
  Image[] counterImagesA = new Image[10];
  Image[] counterImagesB = new Image[10];
  Image[] iconImages2 = new Image[10];
  Image[] bonusImages = new Image[4];
  Image[] menuIcons = new Image[3];
  Image[] endingImages = new Image[5];
  public static Image[] sharedImages;
  public static Image[] extraMaskImages;
  public static Image[] auroraImages;
  public static int actionState;
  int scrollX;
  int scrollY;
  int[] sequence = new int[] { 1, 2, 3, 4, 5, 6 };
  private Image[] digitImages2 = new Image[11];
  public static Image[] buttonImages;
  private int blinkPhase = 0;
  public static Image backgroundImage;
  public static Image endingImage;
  /**
   * Cycles 0..6 in drawFrameAnimation; its parity picks which of the two inner images is drawn.
   */
  private static int animFrame2;
  public static int levelA;
  public static int levelC;
  public static String[] labels;
  private ImageBank imageLoader;
  private Image[] arrowImages = new Image[4];
  private int boundX;
  private int boundY;
  private int boundW;
  private int boundH;
  private static int counter2;
  private static int currentStage;

  /**
   * Scrolls the story text up from y 286 as offset grows, with a 20-pixel row height. The text is
   * split on CRLF, and the lines holding a single space keep gaps between paragraphs. Once the
   * last row has risen above the frame, Stepper.step is set to 1000.
   */
  public void drawStory(int offset) {
    // The text band starts 2 pixels below the frame image, which drawFrameAnimation places at y
    // 35; the band is cleared down to 286.
    int top = 35 + frameImage.getHeight() + 2;
    int bottom = 286;
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, top, 240, bottom - top);
    graphics.setColor(255, 255, 255);

    // For example, offset 0 puts the first row at 286, the bottom of the band, and offset 100 puts
    // it at 186.
    int y = 286 - offset;
    String tmp =
        "联合军终于把董卓赶出了皇宫。\r\n \r\n \r\n他们收拢民心为了重建国家齐心协力。\r\n \r\n \r\n但是三国统一后统治者位置空缺联合军之间也产生矛盾并且矛盾开始逐渐升级。";
    String[] lines = Randomizer.splitByDelimiter(tmp, "\r\n");

    int lineTotal = 0;
    for (String line : lines)
      lineTotal += drawWrappedLines(line, y + lineTotal * 20, 10);

    // For example, with 12 rows in total the text ends at y + 240, and the scroll is finished once
    // y + 240 is less than top + 3.
    if (top + 3 > y + lineTotal * 20)
      Stepper.step = 1000;

    // Drawn after the text so that the black fills above and below the band cover any rows that
    // have scrolled outside it.
    drawFrameAnimation(false);
  }

  /**
   * Blacks out the strip above the text band and the strip below y 286. It then draws the frame
   * centred at y 35, its inner picture, and an animated image that alternates on each call.
   */
  private void drawFrameAnimation(boolean redraw) {
    int x = (240 - frameImage.getWidth()) / 2;
    int y = 35;
    int h = y + frameImage.getHeight() + 2;
    int bottom = 286;
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 240, h);
    graphics.fillRect(0, bottom, 240, 12);

    drawAt(205, 288, 25, 6, endingImages[3]);
    drawAt(x, y, 128, 90, frameImage);
    drawAt(x + 7, y + 7, 115, 76, endingImages[0]);
    if (animFrame2 % 2 == 0) {
      drawAt(x + 44, y + 15, 69, 47, endingImages[1]);
    } else {
      drawAt(x + 44, y + 15, 69, 47, endingImages[2]);
    }
    animFrame2++;
    // After 6 the counter wraps to 0, so frames 6 and 0 both show endingImages[1], which gives
    // that image one extra tick.
    if (animFrame2 > 6) animFrame2 = 0;
    drawBottomPanels();
  }

  public void clearButtonImages() {
    for (int i = 0; i < 8; i++)
      buttonImages[i] = null;
  }

  /**
   * Frees the shared images, then clears the config held by game before fresh Block and Config
   * objects replace the GameObjects globals, and resets the state to 0.
   */
  public void resetGame() {
    for (int i = 0; i < 16; i++) {
      sharedImages[i] = null;
      // At config level 6 the first four extra mask images are freed; at any other level only the
      // first two are freed.
      if (GameObjects.config.level == 6 && i < 4) {
        extraMaskImages[i] = null;
      } else if (i < 2) {
        extraMaskImages[i] = null;
      }
    }
    game.getConfig().clear();
    GameObjects.block = new Block();
    GameObjects.config = new Config();
    GameObjects.state = 0;
  }

  /**
   * Also drops the overlay and every slot image through clearSlotImages.
   */
  public void clearEffectImages() {
    for (int i = 0; i < 47; i++)
      effectImages[i] = null;
    overlayImage = null;
    clearSlotImages();
  }

  private void clearSlotImages() {
    for (int i = 0; i < 10; i++) {
      digitImages[i] = null;
      numberImagesA[i] = null;
      numberImagesB[i] = null;
      iconImages[i] = null;
      numberImagesD[i] = null;
      iconImages2[i] = null;
      counterImagesA[i] = null;
      counterImagesB[i] = null;
    }
    // digitImages has an eleventh slot beyond the ten handled by the loop.
    digitImages[10] = null;
    bonusImages[0] = null;
    bonusImages[1] = null;
    bonusImages[2] = null;
    bonusImages[3] = null;

    menuIcons[0] = null;
    menuIcons[1] = null;
    menuIcons[2] = null;
  }

  /**
   * The kind value picks how many leading backgroundImages entries to free: 1 gives 14, 2 and 3
   * give 13, 4 gives 15 and 5 gives 8. Any other kind frees nothing. The sub value matters only
   * for kind 2, where sub 3 also frees effectImages 40 to 43.
   */
  public void clearMaskSlots(int kind, int sub) {
    int count = 0;
    int limit = 0;
    if (kind == 1) {
      limit = 14;
    } else if (kind == 2) {
      limit = 13;
      if (sub == 3) {
        for (int i = 40; i <= 43; i++)
          effectImages[i] = null;
      }
    } else if (kind == 3) {
      limit = 13;
    } else if (kind == 4) {
      limit = 15;
    } else if (kind == 5) {
      limit = 8;
    }
    for (int i = 0; i < limit; i++)
      backgroundImages[i] = null;
  }

  /**
   * Frees all 48 sprites and the first 11 entries of both Randomizer image arrays.
   */
  public void clearMaskArrays() {
    int count = 0;
    for (int i = 0; i < 48; i++)
      spriteImages[i] = null;

    for (int i = 0; i < 11; i++) {
      Randomizer.caseImages[i] = null;
      Randomizer.hudTiles[i] = null;
    }
  }

  /**
   * Redraws the whole scene first (the backdrop at the camera position, the labels and the panels)
   * and then the centred menu panel. Mode 0 is the six-item game menu, mode 1 is the button screen
   * and mode 2 is help. The selected item is drawn black and the other items tan (172, 145, 89).
   * In help, row is the highlighted option in the list and the page number on a help page.
   */
  public void drawMenu(int selected, int mode, int row) {
    int count = 0;
    drawBackdrop(Scene.camera.column, Scene.camera.row);
    drawLabels();
    drawTopPanels();
    drawMiddlePanels();
    drawBottomPanels();
    drawFrameCentered(63, 57, 117, 145, backgroundImage);
    graphics.setColor(0, 0, 0);
    if (mode == 0) {
      // The value returned by centerLines is used as the shared left x for every item.
      int lineWidth = Randomizer.centerLines(Strings.menuItems, 6, graphics);
      // This centres the panel vertically; for example, a panel 145 tall gives top 87, with items
      // at 110, 130 and so on.
      int top = (320 - backgroundImage.getHeight()) / 2;
      drawTitle(top + 3, "游戏菜单");
      for (int i = 0; i < 6; i++) {
        if (i == selected) {
          graphics.setColor(0, 0, 0);
        } else {
          graphics.setColor(172, 145, 89);
        }
        drawText2(lineWidth, top + 23 + i * 20, Strings.menuItems[i]);
      }
    } else if (mode == 1) {
      drawTitle((320 - backgroundImage.getHeight()) / 2 + 20, Strings.menuItems[2]);
      drawMainButtons(selected);
    } else if (mode == 2) {
      int top = (320 - backgroundImage.getHeight()) / 2;
      if (helpMode == 0) {
        graphics.setColor(0, 0, 0);
        drawTitle(top + 15, Strings.menuItems[3]);
        int lineWidth = Randomizer.centerLines(Strings.optionItems, 5, graphics);
        drawImageCenteredX(98, top + 15, 45, 15, labelImages[5]);
        for (int i = 0; i < 5; i++) {
          if (i == row) {
            graphics.setColor(0, 0, 0);
          } else {
            graphics.setColor(172, 145, 89);
          }
          drawText2(lineWidth, top + 35 + i * 20, Strings.optionItems[i]);
        }
      } else if (helpMode == 1) {
        graphics.setColor(255, 0, 0);
        drawTitle(top + 10, Strings.optionItems[helpTopic]);
        graphics.setColor(0, 0, 0);
        // The page is read from helpTexts at entryOffsets[helpTopic] + row; for example, offset 4
        // and row 1 read helpTexts[5].
        drawCenteredLines(Strings.helpTexts[entryOffsets[helpTopic] + row], top + 40);
      }
      graphics.setColor(255, 0, 0);
      if (helpMode == 1) {
        // Builds a page indicator such as "<2/3>" for row 1 of a three-page topic, centred with
        // Game.font.
        String text = new StringBuffer().append("<").append(row + 1).append("/").append(pageCounts[helpTopic]).append(">").toString();
        drawText2((240 - Game.font.stringWidth(text)) / 2, top + 125, text);
      }
    }
  }

  /**
   * Draws two rows at top + 60 and top + 100. Focus 0 marks the first row and focus 2 the second,
   * each with the cursor and the odd-indexed, highlighted arrow image; any other focus leaves both
   * rows unmarked. Up to three marker images at x + 60, + 75 and + 90 follow each row.
   */
  private void drawMainButtons(int focus) {
    int count = 0;
    int count2 = 0;
    int x = 61;
    int top = (320 - backgroundImage.getHeight()) / 2;
    graphics.setColor(0, 0, 0);

    if (focus == 0) {
      drawAt(x - 5, top + 60 + 9, 0, 0, cursorImage);
      drawAt(x + 20, top + 60, 0, 0, arrowImages2[1]);
    } else {
      drawAt(x + 20, top + 60, 0, 0, arrowImages2[0]);
    }

    if (focus == 2) {
      drawAt(x - 5, top + 100 + 9, 0, 0, cursorImage);
      drawAt(x + 20, top + 100, 0, 0, arrowImages2[3]);
    } else {
      drawAt(x + 20, top + 100, 0, 0, arrowImages2[2]);
    }

    // Effects.count sets how many markers the first row shows; values above 3 still draw only
    // three.
    for (int i = 1; i <= Effects.count; i++) {
      if (i == 1) {
        drawAt(x + 60, top + 60, 0, 0, arrowImages2[7]);
      } else if (i == 2) {
        drawAt(x + 75, top + 60, 0, 0, arrowImages2[7]);
      } else if (i == 3) {
        drawAt(x + 90, top + 60, 0, 0, arrowImages2[7]);
      }
    }

    // Game.direction 1 gives one marker, 0 gives two and -1 gives three; any other value gives
    // none.
    if (Game.direction == 1) {
      count2 = 1;
    } else if (Game.direction == 0) {
      count2 = 2;
    } else if (Game.direction == -1) {
      count2 = 3;
    }
    for (int i = 0; i < count2; i++) {
      if (i == 0) {
        drawAt(x + 60, top + 100, 0, 0, arrowImages2[7]);
      } else if (i == 1) {
        drawAt(x + 75, top + 100, 0, 0, arrowImages2[7]);
      } else if (i == 2) {
        drawAt(x + 90, top + 100, 0, 0, arrowImages2[7]);
      }
    }
  }

  /**
   * The first two calls only draw transition images and advance frameCounter; from the third call
   * on, the full panel is drawn. While Session.ready is set, a fixed cursor and label 15 replace
   * the two buttons.
   */
  public void drawSelectScreen(int step, int index) {
    int offset = 0;
    drawStage();
    drawStatusBar();
    if (frameCounter == 0) {
      drawAt(25, 95, 126, 142, ribbonImages[3]);
      frameCounter++;
    } else if (frameCounter == 1) {
      drawAt(63, 105, 117, 145, ribbonImages[4]);
      frameCounter++;
    } else {
      drawFrame(63, 105, 117, 145, backgroundImage);
      graphics.setColor(0, 0, 0);
      drawAt(92, 122, 57, 15, labelImages[1]);
      drawImage(contentTop, buttonPos[index][1] + 9, cursorImage);
      if (Session.ready) {
        drawImage(contentTop, 174, cursorImage);
        drawAt(93, 165, 59, 15, labelImages[15]);
      } else {
        for (int i = 0; i < 2; i++) {
          offset = 0;
          // The first button is drawn 3 pixels further right than its stored x.
          if (i == 0)
            offset = 3;
          if (index == i) {
            drawAt(buttonPos[i][0] + offset, buttonPos[i][1], buttonSize[i][0], buttonSize[i][1], labelImages[buttonImageIndex[i][1]]);
            continue;
          }
          drawAt(buttonPos[i][0] + offset, buttonPos[i][1], buttonSize[i][0], buttonSize[i][1], labelImages[buttonImageIndex[i][0]]);
        }
      }
    }
  }

  /**
   * Frees only part of the intro set, so slots such as 0 to 4 stay loaded for later screens.
   */
  public void clearIntroImages() {
    introImages[5] = null;
    introImages[6] = null;
    introImages[8] = null;
    introImages[14] = null;
    introImages[17] = null;
    introImages[18] = null;
    introImages[20] = null;
    introImages[21] = null;
    System.gc();
  }

  /**
   * An exception stops loading at the failing image and is only printed, so the slots after it
   * keep their previous values.
   */
  public void loadLogoImages() {
    try {
      imageLoader.open((byte) 7);
      logoImages[0] = imageLoader.load((byte) 7, 0);
      logoImages[1] = imageLoader.load((byte) 7, 1);
      logoImages[2] = imageLoader.load((byte) 7, 2);
      imageLoader.release((byte) 7);
    } catch (Exception e) {
      System.out.println("LogoImgInit() Error!");
    }
  }

  public void clearLogoImages() {
    logoImages[0] = null;
    logoImages[1] = null;
    logoImages[2] = null;
    System.gc();
  }

  /**
   * Pack 4 supplies indices 0 to 6 for bgImages, 7 for backgroundImage and 8 for endingImage.
   * arrowImages[3] comes directly from the resource path /img/ADD/3.png.
   */
  public void loadGlobalImages() {
    try {
      imageLoader.open((byte) 4);
      for (int i = 0; i <= 6; i++)
        bgImages[i] = imageLoader.load((byte) 4, i);
      String path1 = new StringBuffer().append("/img/ADD/").append(Integer.toString(3)).append(".png").toString();
      arrowImages[3] = Image.createImage(path1);
      backgroundImage = imageLoader.load((byte) 4, 7);
      endingImage = imageLoader.load((byte) 4, 8);
      imageLoader.release((byte) 4);

    } catch (Exception e) {
      System.out.println("GlobalImgInit() Error!");
    }
  }

  public void clearGlobalImages() {
    for (int i = 0; i <= 6; i++)
      bgImages[6] = null;
    for (int i = 0; i < 4; i++)
      arrowImages[i] = null;

    backgroundImage = null;
    System.gc();
  }

  /**
   * Each intro slot 0 to 14 uses the pack index of the same number, except slot 11, which is read
   * from /name.png.
   */
  public void loadIntroImages() {
    try {
      imageLoader.open((byte) 5);

      for (int i = 0; i <= 14; i++) {
        if (i == 11) {
          introImages[i] = Image.createImage("/name.png");
        } else {
          introImages[i] = imageLoader.load((byte) 5, i);
        }
      }
      imageLoader.release((byte) 5);
    } catch (Exception e) {
      System.out.println("IntroImageInit() Error!");
    }
  }

  public void clearIntroArray() {
    for (int i = 0; i < 22; i++)
      introImages[i] = null;
    System.gc();
  }

  /**
   * The label slots listed in the condition below stay unloaded: 6, 7, 8, 9, 12, 13, 16, 17 and
   * 18. The counter starts at 2, so for example i = 10 reads pack index 12 - 6 = 6, directly after
   * slot 5.
   */
  public void loadMainMenuImages(boolean full) {
    try {
      int skipped = 2;
      imageLoader.open((byte) 8);
      // Slots without an image in the pack shift the following resource indices down.
      for (int i = 0; i <= 18; i++) {
        if (i + 2 == 8 || i + 2 == 9 || i + 2 == 10 || i + 2 == 11
            || i + 2 == 14 || i + 2 == 15 || i + 2 == 18
            || i + 2 == 19 || i + 2 == 20) {
          skipped++;
        } else {
          labelImages[i] = imageLoader.load((byte) 8, i + 2 - skipped);
        }
      }
      imageLoader.release((byte) 8);
      // Pack 9 supplies the cursor at index 11 and arrow images 12 to 16 into arrowImages2 slots 0
      // to 3 and 7.
      imageLoader.open((byte) 9);
      cursorImage = imageLoader.load((byte) 9, 11);
      arrowImages2[0] = imageLoader.load((byte) 9, 12);
      arrowImages2[1] = imageLoader.load((byte) 9, 13);
      arrowImages2[2] = imageLoader.load((byte) 9, 14);
      arrowImages2[3] = imageLoader.load((byte) 9, 15);
      arrowImages2[7] = imageLoader.load((byte) 9, 16);
      imageLoader.release((byte) 9);

      // The full load adds intro slots 0 to 4, 7 and 9 to 13, again taking slot 11 from /name.png.
      if (full) {
        imageLoader.open((byte) 5);
        for (int i = 0; i <= 4; i++)
          introImages[i] = imageLoader.load((byte) 5, i);

        introImages[7] = imageLoader.load((byte) 5, 7);
        for (int i = 9; i <= 13; i++) {
          if (i == 11) {
            introImages[i] = Image.createImage("/name.png");
          } else {
            introImages[i] = imageLoader.load((byte) 5, i);
          }
        }
        imageLoader.release((byte) 5);
      }
    } catch (Exception e) {
      System.out.println("MainMenuImgInit() Error!");
    }
  }

  public void clearMainMenuImages() {
    cursorImage = null;
    ribbonImages[1] = null;
    for (int i = 0; i < 19; i++)
      labelImages[i] = null;
    for (int i = 0; i <= 9; i++)
      arrowImages2[i] = null;
    for (int i = 0; i <= 19; i++)
      introImages[i] = null;
    System.gc();
  }

  /**
   * One counter of skipped indices runs through all the groups of pack 0, so every gap lowers the
   * pack indices of all later groups. This keeps the pack contiguous: bgImages 7 to 12 use indices
   * 0 to 5 and the cursor uses 6. charImages use 7 to 29, with slots 3 and 20 left empty, and
   * choiceImages start at 30. jobIcons start at 42 once 14 gaps have been counted.
   */
  public void loadBojinImages() {
    try {
      imageLoader.open((byte) 0);

      for (int i = 7; i <= 12; i++) {
        bgImages[i] = imageLoader.load((byte) 0, i - 7);
      }
      int skipped = 0;
      cursorImage = imageLoader.load((byte) 0, 6);
      for (int i = 0; i <= 24; i++) {
        if (i + 7 == 10 || i + 7 == 27) {
          skipped++;
        } else {
          charImages[i] = imageLoader.load((byte) 0, i + 7 - skipped);
        }
      }
      for (int i = 0; i <= 23; i++) {
        if (i + 32 == 36 || i + 32 == 37 || i + 32 == 54 || i + 32 == 55 || (i + 32 >= 40 && i + 32 <= 47)) {
          skipped++;
        } else {
          choiceImages[i] = imageLoader.load((byte) 0, i + 32 - skipped);
        }
      }
      // The six calls together cover jobIcons 0 to 35 in order; the loop after them adds 36 to 38.
      for (int i = 0; i <= 5; i++) {
        jobIcons[i] = imageLoader.load((byte) 0, i + 56 - skipped);
        jobIcons[i + 6] = imageLoader.load((byte) 0, i + 6 + 56 - skipped);
        jobIcons[i + 12] = imageLoader.load((byte) 0, i + 12 + 56 - skipped);
        jobIcons[i + 18] = imageLoader.load((byte) 0, i + 18 + 56 - skipped);
        jobIcons[i + 24] = imageLoader.load((byte) 0, i + 24 + 56 - skipped);
        jobIcons[i + 30] = imageLoader.load((byte) 0, i + 30 + 56 - skipped);
      }
      for (int i = 36; i <= 38; i++)
        jobIcons[i] = imageLoader.load((byte) 0, i + 56 - skipped);

      for (int i = 0; i <= 8; i++)
        buttonImages2[i] = imageLoader.load((byte) 0, i + 95 - skipped);

      for (int i = 0; i <= 25; i++) {
        dialogImages[i] = imageLoader.load((byte) 0, i + 104 - skipped);
        pieceSetB[i] = imageLoader.load((byte) 0, i + 130 - skipped);
        pieceSetC[i] = imageLoader.load((byte) 0, i + 156 - skipped);
      }
      // The 11 extra skips make bojinImages start at index 193 - 25 = 168, directly after the last
      // pieceSetC image at 167.
      skipped += 11;
      for (int i = 0; i < 24; i++)
        bojinImages[i] = imageLoader.load((byte) 0, 193 + i - skipped);

      imageLoader.release((byte) 0);

      // In pack 9, even indices 0 to 8 are the bandImagesA images, odd indices 1 to 9 are the
      // bandImagesB images, and index 10 is the frame.
      imageLoader.open((byte) 9);
      for (int i = 0; i <= 4; i++) {
        bandImagesA[i] = imageLoader.load((byte) 9, i * 2);
        bandImagesB[i] = imageLoader.load((byte) 9, i * 2 + 1);
      }
      frameImage = imageLoader.load((byte) 9, 10);

      imageLoader.release((byte) 9);
    } catch (Exception e) {
      System.out.println("BojinImgInit() Error!");
    }
  }

  public void clearBojinImages() {
    cursorImage = null;
    for (int i = 7; i <= 12; i++) {
      bgImages[i] = null;
    }
    for (int i = 0; i < 25; i++)
      charImages[i] = null;
    for (int i = 0; i < 24; i++)
      choiceImages[i] = null;
    for (int i = 0; i <= 38; i++) {
      jobIcons[i] = null;
    }
    for (int i = 0; i < 9; i++) {
      buttonImages2[i] = null;
    }
    for (int i = 0; i <= 25; i++) {
      dialogImages[i] = null;
      pieceSetB[i] = null;
      pieceSetC[i] = null;
    }
    for (int i = 0; i <= 4; i++) {
      bandImagesA[i] = null;
      bandImagesB[i] = null;
    }
    frameImage = null;
    for (int i = 0; i < 24; i++)
      bojinImages[i] = null;

    System.gc();
  }

  /**
   * Loads the same bands, frame and cursor as the other screens, and arrow slots 0 to 3 and 7.
   * Slots 4, 5, 6, 8 and 9 fall on gaps and stay null. Slot 7 reads 19 - 3 = 16, the same pack
   * index that loadMainMenuImages uses for it.
   */
  public void loadMaskImages() {
    try {
      imageLoader.open((byte) 9);
      for (int i = 0; i <= 4; i++) {
        bandImagesA[i] = imageLoader.load((byte) 9, i * 2);
        bandImagesB[i] = imageLoader.load((byte) 9, i * 2 + 1);
      }
      frameImage = imageLoader.load((byte) 9, 10);
      cursorImage = imageLoader.load((byte) 9, 11);
      int skipped = 0;
      for (int i = 0; i <= 9; i++) {
        if (i + 12 == 16 || i + 12 == 17 || i + 12 == 18 || i + 12 == 20 || i + 12 == 21) {
          skipped++;
        } else {
          arrowImages2[i] = imageLoader.load((byte) 9, i + 12 - skipped);
        }
      }
      imageLoader.release((byte) 9);
    } catch (Exception e) {
      System.out.println("MaskImgInit() Error");
    }
  }

  public void unloadMaskImages() {
    for (int i = 0; i <= 4; i++) {
      bandImagesA[i] = null;
      bandImagesB[i] = null;
    }
    frameImage = null;
    cursorImage = null;
    for (int i = 0; i < 10; i++)
      arrowImages2[i] = null;
    System.gc();
  }

  /**
   * Fills all 11 digitImages2 slots from pack 14, using the same index for each slot.
   */
  public void createMaskImages() {
    try {
      imageLoader.open((byte) 14);
      for (int i = 0; i < 10; i++)
        digitImages2[i] = imageLoader.load((byte) 14, i);

      digitImages2[10] = imageLoader.load((byte) 14, 10);
      imageLoader.release((byte) 14);
    } catch (Exception e) {
      System.out.println("CreateMask() Error!");
    }
  }

  public void clearMaskSet() {
    for (int i = 0; i <= 10; i++)
      digitImages2[i] = null;
    System.gc();
  }

  /**
   * Shifts x left by half the width that stringWidth2 reports, so that x becomes the centre of the
   * text.
   */
  void drawCenteredText(int x, int y, String text) {
    drawText2(x - stringWidth2(text, -1) / 2, y, text);
  }

  void drawText(int x, int y, String text) {
    drawText2(x, y, text);
  }

  /**
   * Shifts x left by the full reported width, so that the text ends at x.
   */
  void drawRightAlignedText(int x, int y, String text) {
    drawText2(x - stringWidth2(text, -1), y, text);
  }

  void setBounds(int x, int y, int w, int h) {
    boundX = x;
    boundY = y;
    boundW = w;
    boundH = h;
  }
}
