/*
 * Renders the opening screens on a fixed 240x320 canvas: logos timed by frameCounter, a filled
 * background with side panels and a logo strip, a numbered intro animation, and a five-row
 * selection menu with a cursor. Every draw and text method uses the static graphics field, so it
 * must be set before any of them runs. Many counters and image arrays are static, so all instances
 * share them. enter runs initScreens, which calls resetState and then clears the key handler,
 * loader cache, timer, painter layers and game-state flags before anything is drawn. drawStage
 * also starts the menu, an effect, sound loading and a dialog state change at set stages.
 */
package app.battle;

import app.data.Block;
import stats.PlayerStats;
import app.data.Entry;
import app.data.Slot;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the title, menu and loading screens and holds the shared image banks.
public class Drawer {
    /**
     * Matches the 240-pixel width that drawSideBackground passes for its full-width strips.
     */
    static public final int SCREEN_WIDTH = 240;
    static public final int SCREEN_HEIGHT = 320;
    static public final int VIEW_WIDTH = 240;
    static public final int VIEW_HEIGHT = 320;
    static public final int ITEM_HEIGHT = 120;
    static public final int PANEL_HEIGHT = 160;
    static public final int LINE_HEIGHT_22 = 22;
    static public final int LINE_HEIGHT_20 = 20;
    /**
     * Subtracted, together with a fixed 2 pixels, from every y passed to drawText and
     * drawCenteredText, so raising it moves all text up.
     */
    public static int fontPadding = 0;
    public final static boolean DEBUG = false;

	// 滚动文字的起始x坐标
	public static int scrollTextX = SCREEN_WIDTH;
    public final static int RESERVED_ZERO = 0;
    public static int[] slotValues = new int[24];
    public final static int PAGE_SLOTS = 5;
    final private static byte SHADE_KEY = 63;
    final private static byte SHADE_MASK = 105;
    final private static byte SHADE_OFFSET = 57;
    private static byte pageState = 0;
    /**
     * Owning canvas, used here for soft-key labels (setTitle), purchase sounds (getPainter) and
     * saving records (getSettings).
     */
    MainCanvas game;
    /**
     * Shared by every instance and read by adjustFontSize, wrapText and all draw methods, so it
     * must be assigned before any of them is called.
     */
    /**
     * Shared drawing target for every helper; each draw call reads it, so it must be assigned
     * before the first draw.
     */
    /**
     * Static and shared: it must be assigned before any draw method runs, because every drawing
     * call here goes through it.
     */
    /**
     * Shared drawing context that the methods here draw on directly; it must hold a valid
     * Graphics before any of them runs.
     */
      
    public static Graphics graphics = null;
    /**
     * Parallel to segmentStarts: each start is the previous start plus the previous length, e.g.
     * 14+6=20 and 29+5=34, so the five segments cover indexes 0 to 38 without gaps.
     */
    public static int[] segmentLengths = {14, 6, 9, 5, 5};
    public static int[] segmentStarts = {0, 14, 20, 29, 34};

	/**
	 * Loading progress in percent; runLoadStep adds 10 per call, drawLoadingScreen scales it to
	 * bar width, and checkLoadComplete clamps it to 100.
	 */
	static public int loadPercent;
    static public int countG2;
    /**
     * Counts the opening calls of drawStageMenu: at 0 and 1 a ribbon is drawn and the counter
     * advances, and from 2 on the menu itself is drawn.
     */
    /**
     * Counts the opening steps of drawSelectScreen: values 0 and 1 draw one transition image each,
     * and any later value draws the full screen.
     */
  
    public static int frameCounter;
    int focusIndex;
    static public int countBe ;
    static public int countAh ;
    int caseValue;
      /**
       * Left edge of the bar filled in drawBonusGame1; drawCharacter also draws its hit flash at
       * hpBarX - 3.
       */
      static public int hpBarX = 125;
    static public int mpBarX = 130;
    static public int countN ;
	/**
	 * drawCounter moves this from 1 to 2 and from 2 to 0 and leaves 0 unchanged, so the animated
	 * digit sets show only after it is set to 1.
	 */
	static int countDisplayMode = 0;
    /**
     * Count shown for the stock item being bought; for code 31 it is twice the stock, so a stock
     * of 5 reads as 10, the same cap as the other stocks.
     */
    long stockCount ;
    static public int scrollTimer ;
	// score digit animation phase: 0, 1, 2
	static public int frameCount = 0;
    public static int pageTotal;
    static public int timerD ;
    static public int timerB ;
    static public int timerA ;

    /**
     * Static x position for the first effectImages[21] marker in every layout. It is shared by all
     * Drawer instances, so setting it moves the marker on the next draw of any of them.
     */
    static public int baseX = 30;
    /**
     * Also used as an x position, not a y: each layout draws effectImages[21] a second time at x =
     * baseY, on a row of its own (for example y 56 against 40 for baseX).
     */
    static public int baseY = 158;
    /**
     * Set to 1 only when the shifted index in purchaseItem is 4, and to 0 for every other 'R'
     * item.
     */
    int countDoubled ;
    int flagB ;
    int flagC ;
    int flagD ;
    int stateId;
    /**
     * True after a stock top-up went over its cap and was taken back; false after a top-up that
     * stayed within the cap.
     */
    boolean stockCapHit ;
    Image overlayImage;
    int animTick;
    long lastTime;
    /**
     * Added to x (and drawOffsetY to y) by the image helpers and by drawFrame; drawFrameCentered
     * and drawClipped do not add them.
     */
    /**
     * drawFrame2 saves these offsets, sets them to zero while it draws the frame tiles, and
     * restores them afterwards.
     */
    /**
     * Shared drawing offsets; drawStageBackdrop lowers drawOffsetY for one draw and then restores it.
     */
   
    public static int drawOffsetX = 0;                 // 绘制偏移X
    public static int drawOffsetY = 0;
    /**
     * Set by drawCharacterPanel to left + 6, which is 40 with left fixed at 34.
     */
    int contentTop;
    /**
     * These three tables have one row per button (7 rows), and resetState zeroes all of them.
     */
    /**
     * Seven rows of per-button data; setupPage fills only rows 0 to 2, from its menuLayout,
     * menuSize and menuImageIndex tables.
     */
    /**
     * Rows are {x, -1, y} per choice button; only rows 0 to 2 are filled, by drawMenuScreen, and
     * drawChoices reads index 0 and 2.
     */
	
    /**
     * Each row is {x, -1, y}; drawCharacterPanel fills only rows 0 to 3 and copies the -1 in
     * column 1 unchanged.
     */
    /**
     * Per button: [0] is x and [1] is y; drawSelectScreen also uses y plus 9 for the cursor row.
     */
  
    int[][] buttonPos = new int[7][3];
    int[][] cellRects = new int[7][4];

    /**
     * Per button {selected image, normal image} as indexes into choiceImages.
     */
	
    /**
     * Two image indices per row, filled for rows 0 to 3 by drawCharacterPanel.
     */
    /**
     * Per button: [0] is the labelImages index when the button is not focused, and [1] when it is
     * focused.
     */
  
    int[][] buttonImageIndex = new int[7][2];
    Image[] logoImages = new Image[3];
    Image[] introImages = new Image[22];
    Image[] ribbonImages = new Image[5];
    public static Image[] labelImages = new Image[19];
    Image[] arrowImages2 = new Image[10];
    Image[] openingImages = new Image[6];
    Image cursorImage;
    Image[] bgImages = new Image[13];
    Image[] bojinImages = new Image[24];
    Image[] charImages = new Image[25];
    Image[] choiceImages = new Image[28];
    /**
     * Grouped by job in blocks of six: job - 1 is the large portrait, + 6 the defeated overlay, +
     * 12 the unselected slot icon, + 18 the selected slot icon and + 24 the caption. Index 36 is
     * the mark for heroes not owned. For example, job 4 selected uses index 21.
     */
    Image[] jobIcons = new Image[39];
    Image[] itemPictures = new Image[26];
    /**
     * Unselected item icons, indexed by iconId - 7 in drawItemGrid.
     */
    Image[] itemIcons = new Image[26];
    /**
     * Selected item icons, indexed the same way as itemIcons.
     */
    Image[] selectedItemIcons = new Image[26];
    Image[] mapImages = new Image[20];
    static Image[] sceneImages = new Image[23];

    /**
     * Only slots 21 and 38 to 43 are read by the methods below; the other slots of the 47 are not
     * touched here.
     */
    Image[] effectImages = new Image[47];

    /**
     * Slots 0 to 14 are all read somewhere below; slot 13 only in drawDecor stage 4, and slot 14
     * only in drawFixedSprites stages 4 and 5.
     */
    Image[] backgroundImages = new Image[15];
      /**
       * Sprite sheet indexed up to 0x2e (46) by the methods below, so all 48 slots fit every index
       * used.
       */
      Image[] spriteImages = new Image[48];
    /**
     * Tile sheet for drawFrame2: it reads corners at x 0 and 109 and y 0 and 71, each 19 pixels
     * square, so it must be at least 128 by 90 pixels.
     */
    Image frameImage;
	Image[] bandImagesA = new Image[5];
    /**
     * Indexed by BattleController.selected in drawItemPanel, so selected must stay in 0..4.
     */
    Image[] bandImagesB = new Image[5];
	static Image[] digitImages = new Image[11];
    Image[] numberImagesA = new Image[10];// number images
	Image[] numberImagesB = new Image[10];// number images
	
    /**
     * Indexed by BattleController.menuState.iconIndex in drawBonusGame1, so that value must stay within 0..9.
     */
      
    Image[] iconImages = new Image[10];
    Image[] numberImagesD = new Image[10];// number images
	Image[] counterImagesA = new Image[10];// counter images
	Image[] counterImagesB = new Image[10];// counter images
	Image[] iconImages2 = new Image[10];
    Image[] spriteImages2 = new Image[6];
    Image[] bonusImages = new Image[4];// bonus images
	Image[] menuIcons = new Image[3];// menu icon images
	Image[] endingImages = new Image[5];

    /**
     * Must already be allocated with at least 16 slots; loadMaskImages overwrites slots 0..15 on
     * each call.
     */
    static public Image[] sharedImages = new Image[16];
    /**
     * Filled in slots 0 and 1 for mask groups 1 to 5, and in slots 0 to 3 for group 6.
     */
    static public Image[] extraMaskImages = new Image[4];

    /** Loading state of the next load (0 new game, 1 stage by level, 2 stage by id) and its sub-mode. */
    public static int battleMode = 0;
    public static int subMode = 0;
    /** Tip shown on the loading screen. */
    public static int bonus = 0;
    /** Logo/ribbon frame counter the key handler speeds up. */
    public static int speedFrames = 0;
    /** Help pick list: mode (1 = in the sub-list), topic, page counts and topic images. */
    public static int pickMode = 0;
    public static int pickIndex = 0;
    public static int[] pickCounts = segmentLengths;
    public static Image[] pickSlots = new Image[19];
    /** Equip view (1 = weapons) and the screen to restore after a pause. */
    public static int equipView = 0;
    public static int lastScreen = 0;
    /** Screen shake offsets and the score-changed flag of the ball scene. */
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int scoreChanged = 0;
    /** Spark (frames 2..3) and dust (0..2) images of the ball scene hits. */
    public static Image[] sparkImages = new Image[4];
    public static Image[] dustImages = new Image[3];
    public static Image[] auroraImages = new Image[4];
    static public Image[] comboImages = new Image[4];
    static public Image[] ninjaImages = new Image[4];
    /**
     * Indexed [charIndex][slot]; the loaders and releaser use slots 0 to 6, so each inner array
     * needs at least 7 entries.
     */
    public static Image[][] characterImages = new Image[7][12];
    static public Image[][] secondaryImages = new Image[11][4];
    static public Image[][] weaponImages = new Image[9][4];
    static public Image[] effectImageSet = new Image[4];

    /**
     * Filter mode from 1 to 5, written only by filterByKind.
     */
    static public int itemKind ;
    /**
     * Set to 3 by open, and by setupPage when it is not expanded.
     */
    byte itemCount;
	static public int lastValue;
	static public int lastIndex;
	static public int lastResult;
	static public int actionState = 0;
    int scrollX;
    int scrollY;
    int[] scratchArray = new int[40*3];
    int phase;
    int slotOffset;
    int menuLength = 6;
    /**
     * sequence, keyCodes and keyHoldCounts are parallel six-entry tables, matching menuLength.
     */
    int[] sequence = { 1, 2, 3, 4, 5, 6};
    int[] keyCodes = {105, 106, 103, 27, 22, 0};
    int[] keyHoldCounts = {1,1,1,3,1,5};
    private Image[] digitImages2 = new Image[11];
    static public Image[] buttonImages = new Image[8];
      /**
       * Frame counter that wraps 0..7. Both drawBonusGame3 and drawBonusGame4 advance it, so calling
       * both in one frame steps it twice.
       */
      public static int animFrame3 ;
      /**
       * Shared timer. drawBonusGame3 adds 4 per call and clamps it at 60, drawBonusGame4 adds 1, and
       * drawBonusGame2 only reads it.
       */
      static public int countB ;
    static public int countC ;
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
    static public Image backgroundImage;
    static public Image endingImage;
  /**
   * Cycles 0..6 in drawFrameAnimation; its parity picks which of the two inner images is drawn.
   */
  private static int animFrame2 = 0;
   /**
    * Cycles 0 to 7 in drawHud; its odd values select the blinking frame of a nearly empty gauge.
    */
   public static int blinkCounter = 0;
    public static int levelA = 1;
    public static int counter = 0;
    public static int levelC = 13;
    public static String textContent = "";
    public static String[] labels=null;
    /**
     * Set by every dialog step and read back by redrawDialog and refreshLayout, so a repaint shows
     * the panel in the same confirm state.
     */
    /**
     * Passed to drawTextPanel on refresh; purchaseItem sets it to true only after showing the buy
     * prompt, and every other message sets it to false.
     */
    
    public static boolean awaitingConfirm=false;
   
    /**
     * Source of the group 33 images for drawStageTitle. If it is null when that method runs, the
     * resulting NullPointerException is caught there and only logged.
     */
    private ImageGroups imageLoader;
    /**
     * Cleared at the start of showUnitInfo and set only in its guide branch.
     */
    /**
     * Cleared at the start of every purchaseItem call and set again only when the call handles
     * state 6.
     */
    
    public static boolean sortieHintShown = true;
	Image[] bufferImages = new Image[2];
    private Image[] arrowImages = new Image[4];
      /**
       * boundX/boundY form the text cursor for drawTextLine. The sign of boundH picks the
       * alignment, and boundW is added to boundY after each line.
       */
      private int boundX ;
    private int boundY ;
    private int boundW ;
	private int boundH ;
    private Image[] softKeyImages = new Image[14];
      /**
       * Parity selects the alternate frame in drawCharacter. It counts 0..7 once and then bounces
       * between 6 and 7, so the parity still flips every call.
       */
      static int delayA ;

      /**
       * Hit-effect timer for drawCharacter. It only advances while BattleController.rightHit or
       * BattleController.leftHit is set, and it resets to 0 once it passes 12.
       */
      static int delayB ;
      /**
       * counter2 wraps 0..7, spriteIndex clamps at 28 and currentStage clamps at 7. Nothing in
       * drawBonusGame1 resets any of them.
       */
      private static int counter2 = 0;
	private static int spriteIndex = 0;
	private static int currentStage = 0;
	static int delayC ;
	static int delayD ;
      /**
       * Remembers the 1-based help page last passed to showPage.
       */
      public static int currentPage = 0;

    /**
     * Only stores the canvas and the image loader; no images are loaded here, so the image arrays
     * stay null until they are filled.
     */
    public Drawer(MainCanvas game, ImageGroups images) {

        this.game = game;
        imageLoader = images;
    }

    /**
     * initScreens already calls resetState, which zeroes the offsets, frameCounter and focusIndex;
     * the key handler is then cleared again before the onEnter hook runs last.
     */
    public void enter() {

        initScreens();
        game.getBallScene().resetQueue();
        game.getBattleController().clearHeldKey();
        game.getBattleController().reset();
        drawOffsetX = 0;
        drawOffsetY = 0;
        frameCounter = 0;
        focusIndex = 0;
        onEnter();
    }

    /**
     * Adds to the current padding and never resets it, so each call grows it again. A font 22 high
     * adds 2 and one 18 high adds 1. Heights of 16 or less add nothing.
     */
    public void adjustFontSize() {

        int tempFontHeight = graphics.getFont().getHeight();
        if (tempFontHeight > LINE_HEIGHT_20) {
            fontPadding = fontPadding + 2;
        } else if (tempFontHeight > LINE_HEIGHT_22 - 6) {
            fontPadding++;
        }
    }

    /**
     * resetState runs first so counters and image slots are cleared before the other subsystems
     * are reset.
     */
    public void initScreens() {

        resetState();
        game.getBattleController().flush();
        game.getSprites().clearCache();
        game.getHeroController().reset();
        game.getSoundManager().closePlayer();
        game.getGameState().clearFlags();
    }

    /**
     * Allocates the static tables that no loader allocates (loading-screen slots, digit set, game
     * text, per-layout shifts) and takes the help page table from segmentStarts/segmentLengths:
     * topic t has segmentLengths[t] pages starting at segmentStarts[t].
     */
    public void prepareLayout() {
        // The loaders (loadNumberImages, the loading screen) fill gameNo/gameN1..7/mainWindowIcon*
        // and screenImages1; the battle HUD, dialogue and result panel draw the same images under
        // the names below: one array each.
        screenImages1 = sceneImages;
        gameNo = digitImages;
        numberImagesA = gameN1;
        numberImagesB = gameN2;
        iconImages = gameN3;
        numberImagesD = gameN4;
        counterImagesA = gameN5;
        counterImagesB = gameN6;
        iconImages2 = gameN7;
        bonusImages = mainWindowIcons;
        menuIcons = mainWindowIconng;
        if (screenImages1 == null) {
            screenImages1 = new Image[23];
        }
        if (gameNo == null) {
            gameNo = new Image[11];
        }
        if (textImages == null) {
            textImages = new Image[8];
        }
        if (layoutShiftY == null) {
            layoutShiftY = new int[25];
        }
        pageCounts = segmentLengths;
        entryOffsets = segmentStarts;
    }

    /**
     * Boot images: the three logos drawLoading shows while loading, and the soft-key images the
     * canvas draws on every frame.
     */
    public void prepareImages() {
        loadLogoImages();
        loadSoftKeys();
    }

    /**
     * Returns the first of the four separator characters found in str as a one-character string,
     * or "" if none occurs. For "ab#c|d" it returns "#".
     */
    private String findSeparator(String str) {

        int len = str.length();
        for (int i = 0; i < len; i++) {
            String s = str.substring(i, i + 1);
            if (s.equals("&") || s.equals("#")
                    || s.equals("|") || s.equals("\\")) {
                return s;
            }
        }
        return "";
    }

    // Breaks the text into lines no wider than the screen; the overflow of a
    // line is carried into the next one.
    public void wrapText(String s) {

        // textContent is static and cleared first, so a null or empty input leaves it as "".
        textContent = "";
        if (s == null || s.length() <= 0) {
            return;
        }
        // carry holds the overflow from the previous piece, prefixed to the current one so
        // long text flows on.
        String[] pieces = BallScene.split(s, "\r\n");
        int pieceCount = pieces.length;
        String carry = "";
        for (int i = 0; i < pieceCount || carry.length() > 0; i++) {
            // A piece that is empty, with no carried overflow, gives leng 0, adds nothing, and so
            // drops out of the output. Overflow left after the last piece is wrapped on its own.
            carry = carry + (i < pieceCount ? pieces[i] : "");
            String line = "";
            String left = "";
            int w = 0;
            int leng = carry.length();
            for (int j = 0; j < leng; j++) {
                String ts = carry.substring(j, j + 1);
                boolean separator = false;
                if (ts.equals("&") || ts.equals("#") || ts.equals("|")
                        || ts.equals("\\")) {
                    separator = true;
                }
                if (!separator) {
                    // Only non-separator characters add width, and separators are copied through
                    // at zero width. With every glyph 12 pixels wide, 20 characters reach exactly
                    // 240 and fit, and the 21st triggers the break.
                    w += graphics.getFont().stringWidth(ts);
                    // The overflowing character starts the remainder, so left keeps it and
                    // everything after it, separators included.
                    if (w > SCREEN_WIDTH) {
                        left = carry.substring(j);
                        if (left == null) {
                            left = "";
                        }
                        // Only the first separator found in the remainder is added to the finished
                        // line; the remainder's text itself is carried forward through left.
                        textContent = textContent + line + findSeparator(left)
                                + "\r\n";
                        break;
                    }
                    // The last character closes the line with CRLF; before that, characters are
                    // buffered in line.
                    if (j != leng - 1) {
                        line = line + ts;
                    } else {
                        textContent = textContent + line + ts + "\r\n";
                    }
                } else {
                    if (j != leng - 1) {
                        line = line + ts;
                    } else {
                        textContent = textContent + line + ts + "\r\n";
                    }
                }
            }
            // Reset to "" when the whole line fitted, because left is only assigned on overflow.
            carry = left;
        }
        // The loop above wraps all overflow, so nothing is pending here.
        if (carry != null && carry.length() > 0) {
            textContent = textContent + carry;
        }

    }

    /**
     * An empty hook that enter calls last.
     */
    private void onEnter() {

    }
    /**
     * Restores hpBarX and mpBarX to their field defaults but sets baseX and baseY to 0, not their
     * initial 30 and 158. Clearing the static image arrays here also clears them for every other
     * instance.
     */
    public void resetState() {

        loadPercent = 0;
        countG2 = 0;
        frameCounter = 0;
        focusIndex = 0;
        countBe = 0;
        countAh = 0;
        caseValue = 0;
        hpBarX = 125;
        mpBarX = 130;
        countN = 0;
        countDisplayMode = 0;
        stockCount = 0;
        scrollTimer = 0;
        frameCount = 0;
        pageTotal = 0;
        timerD = 0;
        timerB = 0;
        timerA = 0;
        baseX = 0;
        baseY = 0;
        countDoubled = 0;
        flagB = 0;
        flagC = 0;
        flagD = 0;
        stateId = 0;
        stockCapHit = false;
        animTick = 0;
        lastTime = 0;
        drawOffsetX = 0;
        drawOffsetY = 0;
        itemKind = 0;
        itemCount = 0;
        animFrame3 = 0;
        countB = 0;
        countC = 0;
        frameImage = null;
        logoImages[0] = null;
        logoImages[1] = null;
        logoImages[2] = null;
        // The ten-slot arrays share one loop because they all hold indexes 0 to 9.
        for (int i = 0; i <= 9; i++) {
            numberImagesA[i] = null;
            numberImagesB[i] = null;
            iconImages[i] = null;
            numberImagesD[i] = null;
            counterImagesA[i] = null;
            counterImagesB[i] = null;
            iconImages2[i] = null;
            arrowImages2[i] = null;
        }
        contentTop = 0;
        for (int row = 0; row <= 6; row++) {
            for (int col = 0; col <= 2; col++) {
                buttonPos[row][col] = 0;
            }
            for (int col = 0; col <= 3; col++) {
                cellRects[row][col] = 0;
            }
            for (int col = 0; col <= 1; col++) {
                buttonImageIndex[row][col] = 0;
            }
        }
        for (int i = 0; i <= 21; i++) {
            introImages[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            ribbonImages[i] = null;
        }
        for (int i = 0; i <= 18; i++) {
            labelImages[i] = null;
        }
        for (int i = 0; i <= 4; i++) {
            openingImages[i] = null;
        }
        for (int i = 0; i <= 12; i++) {
            bgImages[i] = null;
        }
        for (int i = 0; i <= 22; i++) {
            charImages[i] = null;
        }
        for (int i = 0; i <= 27; i++) {
            choiceImages[i] = null;
        }
        for (int i = 0; i <= 38; i++) {
            jobIcons[i] = null;
        }
        for (int i = 0; i <= 25; i++) {
            itemPictures[i] = null;
            itemIcons[i] = null;
            selectedItemIcons[i] = null;
        }
        for (int i = 0; i <= 19; i++) {
            mapImages[i] = null;
        }
        for (int i = 0; i < 23; i++) {
            sceneImages[i] = null;
        }
        for (int i = 0; i <= 46; i++) {
            effectImages[i] = null;
        }
        for (int i = 0; i <= 14; i++) {
            backgroundImages[i] = null;
        }
        for (int i = 0; i <= 10; i++) {
            digitImages[i] = null;
        }
        for (int i = 0; i <= 5; i++) {
            spriteImages2[i] = null;
        }
        for (int i = 0; i <= 3; i++) {
            bonusImages[i] = null;
        }
        for (int i = 0; i <= 2; i++) {
            menuIcons[i] = null;
        }
        for (int i = 0; i <= 4; i++) {
            endingImages[i] = null;
        }
    }
    /**
     * Puts frameCounter at 2, which drawLoading treats as the first logo phase (below 30).
     */
    public void beginFade() {
        frameCounter = 2;
    }

    // Loads the opening images from image group 11 and adds the ending image.
    public void loadOpeningImages() {
        try {
            // The group is loaded, its first five images are copied out, and the group is unloaded
            // again. The copied references are kept in openingImages after the unload.
            imageLoader.loadGroup((byte) 11);
            for (int i = 0; i <= 4; i++) {
                openingImages[i] = imageLoader.getImage((byte) 11, i);
            }
            // Slot 5 takes the static endingImage and may be null if that has not been set.
            openingImages[5] = endingImage;
            imageLoader.unloadGroup((byte) 11);
        } catch (Exception ex) {
            // A failure is only printed, so openingImages may be left partly filled.
            System.out.println("OpeningImg_init error");
        }
    }
    /**
     * Clears all six slots, including the endingImage reference in slot 5, then asks the VM to
     * collect.
     */
    public void releaseOpeningImages() {

        for (int i = 0; i <= 5; i++) {
            openingImages[i] = null;
        }
        System.gc();
    }
    /**
     * The fill covers the whole screen first, so the panels and logo are drawn over it in order.
     */
    public void drawBackground() {

        graphics.setColor(241, 200, 116);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawTopPanels();
        drawMiddlePanels();
        drawBottomPanels();
        // The logo strip is drawn only while BallScene.enabled is set.
        if (BallScene.enabled) {
            drawLogo();
        }
    }
    /**
     * Left panels start at x=0 and right panels are pushed flush to the right edge at 240 minus
     * their width; a 21-wide image lands at x=219.
     */
    void drawTopPanels() {
        drawAt(0, 0, 21, 66, bgImages[1]);
        drawAt(SCREEN_WIDTH - (bgImages[4].getWidth()), 0, 21, 66,
                bgImages[4]);
    }
    // Side panels from row 66 to row 189.
    void drawMiddlePanels() {

        drawAt(0, 66, 20, 123, bgImages[2]);
        drawAt(SCREEN_WIDTH - (bgImages[5].getWidth()), 66, 20, 123,
                bgImages[5]);
    }
    // Side panels from row 189 downwards.
    void drawBottomPanels() {
        drawAt(0, 189, 20, 64, bgImages[3]);
        drawAt(SCREEN_WIDTH - (bgImages[6].getWidth()), 189, 20, 64,
                bgImages[6]);
    }
    /**
     * bgImages[0] is centred across the 240-pixel width and drawn twice, at the top and at the
     * bottom edge. A 40-high image gets y=280.
     */
    void drawLogo() {
        graphics.drawImage(
                bgImages[0],
                (SCREEN_WIDTH - bgImages[0].getWidth()) / 2,
                0,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(
                bgImages[0],
                (SCREEN_WIDTH - bgImages[0].getWidth()) / 2,
                SCREEN_HEIGHT - bgImages[0].getHeight(),
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the intro images at fixed positions; images 12 and 13 use the same places that
     * drawStage settles on after stage 20.
     */
    public void drawLabels() {

        graphics.setColor(0, 0, 0);
        drawCentered(22, 38, 0, 0, introImages[9]);
        drawScaled(9, 42, 0, 0, introImages[4]);
        drawScaled(188, 40, 0, 0, introImages[7]);
        drawScaled(37, 33, 0, 0, introImages[0]);
        drawScaled(139, 34, 0, 0, introImages[2]);
        drawScaled(8, 65, 0, 0, introImages[1]);
        drawScaled(171, 67, 0, 0, introImages[3]);
        drawCentered(32, 60, 0, 0, introImages[10]);
        drawScaled(27, 215, 48, 28, introImages[12]);
        drawAt(175, 202, 49, 40, introImages[13]);
        drawCenteredXScaledY(43, 28, 0, 0, introImages[11]);
        drawLogo();
    }

    public int getItemCount() {
        return itemCount;
    }
    /**
     * Every stage except 1 starts from drawBackground. Each figure has a lead-in stage and then a
     * resting place 9 pixels higher from the next stage up to 49. Image 0 sits at y=32 on stage 1
     * and at y=23 from stage 2 on.
     */
    public void drawStage(int stage) {
        if (stage == 0 || 2 == stage || stage >= 3) {
            drawBackground();
        }
        if (stage == 9) {
            drawScaled(9, 32, 37, 97, introImages[4]);
            drawScaled(80, 22, 139, 129, introImages[5]);
            drawScaled(134, -30, 138, 132, introImages[6]);
        }
        if (stage == 10) {
            drawScaled(9, 32, 37, 97, introImages[4]);
            drawScaled(188, 30, 43, 176, introImages[7]);
            drawScaled(16, 144, 160, 102, introImages[8]);
            drawScaled(100, 28, 138, 132, introImages[6]);
        }
        // Stages 10 to 49 keep images 4 and 7 in place while image 6 moves in steps over stages 11
        // to 14.
        if (stage >= 10 && stage < 50) {
            drawScaled(9, 32, 37, 97, introImages[4]);
            drawScaled(188, 30, 43, 176, introImages[7]);
        }
        if (stage == 11) {
            drawScaled(142, 62, 138, 132, introImages[6]);
        }
        if (stage == 12) {
            drawScaled(108, 95, 138, 132, introImages[6]);
        }
        if (stage == 13) {
            drawScaled(136, 128, 138, 132, introImages[6]);
        }
        if (stage == 14) {
            drawScaled(166, 162, 138, 132, introImages[6]);
        }
        if (stage >= 14 && stage < 50) {
            drawCentered(22, 28, 197, 214, introImages[9]);
        }
        if (stage == 1) {
            drawScaledX(37, 32, 41, 87, introImages[0]);
        }
        if (stage == 2 || stage >= 3 && stage < 50) {
            drawScaledX(37, 23, 41, 87, introImages[0]);
        }
        if (stage == 3) {
            drawScaledX(139, 33, 62, 72, introImages[2]);
        }
        if (4 == stage || stage >= 5 && stage < 50) {
            drawScaledX(139, 24, 62, 72, introImages[2]);
        }
        if (stage == 5) {
            drawScaledX(8, 64, 46, 83, introImages[1]);
        }
        if (6 == stage || stage >= 7 && stage < 50) {
            drawScaledX(8, 55, 46, 83, introImages[1]);
        }
        if (stage == 7) {
            drawScaledX(171, 66, 61, 72, introImages[3]);
        }
        if (8 == stage || stage >= 9 && stage < 50) {
            drawScaledX(171, 57, 61, 72, introImages[3]);
        }
        // Image 10 sits at y=50 on stage 14 and from stage 16 on, but drops to y=59 on stage 15
        // only.
        if (stage == 14 || stage > 15 && stage < 50) {
            drawCentered(32, 50, 176, 169, introImages[10]);
        }
        if (15 == stage) {
            drawCentered(32, 59, 176, 169, introImages[10]);
        }
        if (stage == 16) {
            drawScaled(150, 206, 48, 28, introImages[12]);
        }
        if (stage == 17) {
            drawScaled(77, 206, 48, 28, introImages[12]);
            drawScaled(220, 193, 49, 40, introImages[13]);
        }
        if (18 == stage) {
            drawScaled(2, 206, 48, 28, introImages[12]);
            drawScaled(150, 193, 49, 40, introImages[13]);
        }
        if (19 == stage) {
            drawScaled(27, 206, 48, 28, introImages[12]);
            drawScaled(175, 193, 49, 40, introImages[13]);
        }
        if (20 == stage) {
            drawScaled(27, 215, 48, 28, introImages[12]);
            drawScaled(175, 202, 49, 40, introImages[13]);
            drawCenteredXScaledY(43, 178, 128, 64, introImages[11]);
        }
        // Past stage 20, image 11 switches between y=176 on even stages and y=172 on odd ones, a
        // 4-pixel bob. Image 14 shows only up to stage 30.
        if (stage > 20 && stage < 50) {
            drawScaled(27, 215, 48, 28, introImages[12]);
            drawScaled(175, 202, 49, 40, introImages[13]);
            if (stage % 2 == 0) {
                drawCenteredXScaledY(43, 176, 128, 64, introImages[11]);
            } else {
                drawCenteredXScaledY(43, 172, 128, 64, introImages[11]);
            }
            if (stage <= 30) {
                drawCenteredXScaledY(80, 267, 0, 0, introImages[14]);
            }
        }
        // Drawn after the stage images so the logo strip stays above them. Stages of 50 and up get
        // only the background and this strip.
        drawLogo();
        // These calls change other subsystems, so they run each time drawStage is called with that
        // stage.
        if (stage == 0) {
            game.getStageEngine().startState(50, null, (byte) 3);

        } else if (stage == 19) {
            game.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
        } else if (stage == 20) {
            game.getSoundManager().loadIntroSounds();
            game.getKeyHandler().changeState((byte) 2);
        }
        if (8 == stage) {
            game.getSoundManager().extendDelay(150);
        }
    }

    /**
     * Stays white for frameCounter values of 100 and up. Below that, one of three logos is
     * centred: a 100x40 logo goes to (70,140).
     */
    public void drawLoading() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (frameCounter < 30) {
            int logoWidth = logoImages[0].getWidth();
            int logoHeight = logoImages[0].getHeight();
            int logoX = (SCREEN_WIDTH - logoWidth) / 2;
            int logoY = (SCREEN_HEIGHT - logoHeight) / 2;
            graphics.drawImage(logoImages[0], logoX, logoY, 0x14);
        } else if (frameCounter >= 30 && frameCounter < 60) {
            int logoWidth = logoImages[1].getWidth();
            int logoHeight = logoImages[1].getHeight();
            int logoX = (SCREEN_WIDTH - logoWidth) / 2;
            int logoY = (SCREEN_HEIGHT - logoHeight) / 2;
            graphics.drawImage(logoImages[1], logoX, logoY, 0x14);
        } else if (frameCounter >= 60 && frameCounter < 100) {
            // Only the third logo phase, 60 to 99, paints a black background over the white one.
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int logoWidth = logoImages[2].getWidth();
            int logoHeight = logoImages[2].getHeight();
            int logoX = (SCREEN_WIDTH - logoWidth) / 2;
            int logoY = (SCREEN_HEIGHT - logoHeight) / 2;
            graphics.drawImage(logoImages[2], logoX, logoY, 0x14);
        }
    }
    /**
     * itemCount and contentTop are set before the branch; drawMenuItems depends on that itemCount
     * for its row spacing.
     */
    public void showSelection(int dx, boolean startMenu, int place) {

        int inx = 0;
        drawBackground();
        drawLabels();
        itemCount = 5;
        contentTop = 80;
        // When startMenu is set, place 0 opens a menu; any other place shows a menu item and redraws
        // the rows for GameState.stateChar, then returns.
        if (startMenu) {
            itemCount = 5;
            contentTop = 80;
            if (place == 0) {
                game.getStageEngine().startState(10, null, (byte) 4);
            } else {
                game.getStageEngine().startQueued(50, null, (byte) 4);
                this.drawMenuItems(
                        GameStageEngine.slot,
                        false);
            }
            return;
        }
        if (inx == 0) {
            drawAt(25, 95, 126, 142, ribbonImages[3]);
        }
        if (inx == 1) {
            drawAt(63, 105, 87 + 30, 87 + 30 + 28, ribbonImages[4]);
        }
    }

    /**
     * State 4 and state 5 each hand off to another screen, and state 6 draws nothing. Any other
     * state draws the frame, the cursor and the label rows.
     */
    public void drawMenuItems(int idx, boolean flag) {
        int i = 0;
        if (KeyEventHandler.currentState == 4) {
            open(GameStageEngine.slot, true);
            return;
        }
        if (KeyEventHandler.currentState == 5) {
            drawStageMenu(GameStageEngine.slot, true);
            return;
        }
        if (KeyEventHandler.currentState != 6) {
            drawFrameCentered(
                    63,
                    105,
                    87 + 30,
                    87 + 30 + 28,
                    backgroundImage);
            int gap = 10;
            // Row tables indexed by item: rowPos gives each label's x, rowLabel gives its normal
            // and highlighted label index, and rowSize gives the width and height passed on.
            // rowPos[i][1] is not read.
            int rowPos[][] = {
                    {93 - gap / 2 + 5, 119, 0},
                    {94, 145, 0},
                    {94, 170, 0},
                    {108, 195, 0},
                    {93 - gap + 10 + 2, 219, 0},
            };
            int rowLabel[][] = {
                    {0, 1},
                    {14, 15},
                    {2, 3},
                    {4, 5},
                    {10, 11},
            };
            int rowSize[][] = {
                    {49 + 8, 15, 0, 0},
                    {59, 15, 0, 0},
                    {49 + 8, 15, 0, 0},
                    {37 + 8, 15, 0, 0},
                    {59, 15, 0, 0},
            };
            // Rows divide the background height into itemCount+1 bands using integer division. For
            // a 240-high background with 5 items, idx 2 gives 40+40*2+17=137, and the cursor is
            // drawn at 148.
            int top = (SCREEN_HEIGHT - backgroundImage.getHeight()) / 2 + backgroundImage.getHeight() / (itemCount + 1) * idx + 17;
            drawAt(
                    (SCREEN_WIDTH - cursorImage.getWidth()) / 2 - 8,
                    top + 11,
                    0,
                    0,
                    cursorImage);
            // The tables have five rows, so itemCount must not exceed 5. An idx outside 0 to
            // itemCount-1 highlights no row, but the cursor is still placed by the same formula.
            for (i = 0; i < itemCount; i++) {
                int dy = (SCREEN_HEIGHT - backgroundImage.getHeight()) / 2 + backgroundImage.getHeight() / (itemCount + 1) * i + 17;
                // The selected row uses the second entry of its rowLabel pair (the highlighted label)
                // and other rows use the first.
                if (idx == i) {
                    drawImageCenteredX(rowPos[i][0], dy, rowSize[i][0], rowSize[i][1], labelImages[rowLabel[i][1]]);
                } else {
                    drawImageCenteredX(rowPos[i][0], dy, rowSize[i][0], rowSize[i][1], labelImages[rowLabel[i][0]]);
                }
            }
        }
    }

    /*
     * Draws menu screens for a 240 by 320 MIDP display and loads stage images from resource packs. The
     * screens include a topic list with paged topic text, a panel of two selectable rows with marks
     * for SoundManager.volumeLevel and MainCanvas.level, and a page setup view. It also draws wrapped and
     * multi-line text. Most drawing goes through small helpers that skip null images, add the shared
     * drawOffsetX/drawOffsetY shift and anchor at the top-left corner; the drawRegion variants draw
     * the image mirrored. Every helper writes to the static graphics context, so it must be set before
     * any draw call, and frameImage, labelImages and cursorImage must be loaded for panels to appear.
     * Text rows are always laid out 20 pixels apart.
     */
    /**
     * Indexed by topic; gives the total shown as the denominator of the "<page/total>" indicator.
     */
    /**
     * Indexed by help topic: the number of help pages for that topic; drawMenu shows it as the page
     * total.
     */

    public static int[] pageCounts;
    /**
     * For each topic, the index in Strings.topicPages where its first page sits, so page p of
     * topic t is topicPages[entryOffsets[t] + p].
     */
    /**
     * Indexed by help topic: the position in Strings.helpTexts of that topic's first page; drawMenu
     * adds the current page row to it.
     */

    public static int[] entryOffsets;
    /**
     * Topic whose pages are shown when viewMode is 1.
     */
    public static int selectedIndex;
    /**
     * 0 draws the topic list and 1 draws one page of the selected topic; any other value draws
     * only the static ribbons or nothing.
     */
    public static int viewMode;

    /**
     * Per button {selected width, selected height, normal width, normal height}.
     */

    /**
     * Four size values per row, filled for rows 0 to 3 by drawCharacterPanel.
     */

    int[][] buttonSize = new int[7][4];
    /**
     * Static; the panels here read indexes 1, 3, 5 and 15.
     */
    public static Image[] arrowImages3;
    Image[] stageExtraImages = new Image[47];
    Image[] stageImages = new Image[15];
    Image[] miniImages = new Image[48];
    Image[] smallImages = new Image[4];
    Image[] panelImages = new Image[10];

    // The first two calls only draw the opening ribbons; later calls draw the topic list or a topic page.
    private void drawStageMenu(int cursor, boolean refresh) {
        String pageLabel = "";
        // frameCounter is static and nothing in this method resets it, so the two ribbon steps
        // happen once, on the first two calls.
        if (frameCounter == 0) {
            this.drawAt(25, 95, 126, 142, this.ribbonImages[3]);
            frameCounter = 1 + frameCounter;
            return;
        }
        if (frameCounter == 1) {
            this.drawAt(63, 105, 117, 145, this.ribbonImages[4]);
            frameCounter = 1 + frameCounter;
            return;
        }
        // frameTop is the top of a vertically centered frame; a frame 150 high gives 85, so the
        // header sits at 100 and the five topic rows at 120, 140, ..., 200.
        int frameTop = (SCREEN_HEIGHT - frameImage.getHeight()) / 2;
        if (pickMode == 0) {
            this.drawFrameCentered(63, 105, 117, 145, frameImage);
            this.graphics.setColor(0, 0, 0);
            // listX is one left x from BallScene.centerX shared by all five topic names, so they
            // line up on a common left edge.
            int listX = BallScene.centerX(Strings.topics, 5, this.graphics);
            this.drawImageCenteredX(98, frameTop + 15, 45, 15, labelImages[5]);

            // Exactly five topics are drawn; the row equal to cursor is black and the rest use
            // 172,145,89, so a cursor outside 0..4 leaves every row in that color.
            for (int j = 0; j < 5; j++) {
                if (j == cursor) {
                    this.graphics.setColor(0, 0, 0);
                } else {
                    this.graphics.setColor(172, 145, 89);
                }
                this.drawText(listX, frameTop + 35 + j * 20, Strings.topics[j]);
            }
        } else if (pickMode == 1) {
            this.drawFrameCentered(63, 105, 117, 145, frameImage);
            // The title is centered on x 120, half the 240-pixel width, measured with MainCanvas.font
            // rather than the graphics' current font.
            int titleWidth = MainCanvas.font.stringWidth(Strings.topics[pickIndex]);
            this.graphics.setColor(255, 0, 0);
            this.drawText(120 - titleWidth / 2, frameTop + 10, Strings.topics[pickIndex]);
            this.graphics.setColor(0, 0, 0);
            // Here cursor is the page within the topic: with segmentStarts[selectedIndex] = 3 and
            // cursor 2, the text comes from topicPages[5].
            this.drawCenteredLines(Strings.topicPages[segmentStarts[pickIndex] + cursor], frameTop + 40);
        }

        this.graphics.setColor(255, 0, 0);
        if (pickMode == 1) {
            // cursor is 0-based, so cursor 2 of a 5-page topic shows "<3/5>", centered across 240
            // pixels and 125 below the frame top.
            pageLabel = "<" + (cursor + 1) + "/" + Drawer.segmentLengths[pickIndex] + ">";
            this.drawText((SCREEN_WIDTH - MainCanvas.font.stringWidth(pageLabel)) / 2, frameTop + 125, pageLabel);
        }
    }

    /**
     * Does nothing while MainCanvas.ready equals MainCanvas.exiting; otherwise resets itemCount and
     * contentTop, then draws background, labels and the panel with mode as the highlighted row.
     */
    public void open(int mode, boolean refresh) {
        if (MainCanvas.ready == MainCanvas.exiting) {
            return;
        }
        this.itemCount = 3;
        this.contentTop = 80;
        this.drawBackground();
        this.drawLabels();
        this.drawPanel(mode);
    }

    /**
     * Draws the centered frame, its header image 20 below the frame top, and the two rows starting
     * at x 61, the same left x drawFrameCentered uses.
     */
    private void drawPanel(int mode) {
        this.drawFrameCentered(63, 105, 117, 145, frameImage);
        this.graphics.setColor(0, 0, 0);
        int left = 61;
        int y = (SCREEN_HEIGHT - frameImage.getHeight()) / 2;
       this.drawImageCenteredX(92, 20 + y, 57, 15, labelImages[3]);
        this.drawButtons(mode, left, y);
    }

    /**
     * Rows sit at offsetY + 60 and offsetY + 100; cursor 0 selects the first and cursor 2 the
     * second, putting cursorImage 5 pixels left and 9 lower and swapping in arrowImages2[1] or
     * [3]. Any other cursor draws both rows plain.
     */
    private void drawButtons(int cursor, int x, int offsetY) {
        int levelCount = 0;
        graphics.setColor(0, 0, 0);
        if (cursor == 0) {
            drawAt(x - 5, offsetY + 60 + 9, 0, 0, cursorImage);
            this.drawAt(x + 20, offsetY + 60, 0, 0, this.arrowImages2[1]);
        } else {
            this.drawAt(x + 20, offsetY + 60, 0, 0, this.arrowImages2[0]);
        }

        if (cursor == 2) {
            drawAt(x - 5, offsetY + 100 + 9, 0, 0, cursorImage);
            this.drawAt(x + 20, offsetY + 100, 0, 0, this.arrowImages2[3]);
        } else {
            this.drawAt(x + 20, offsetY + 100, 0, 0, this.arrowImages2[2]);
        }

        // one mark per volume step
        for (int i = 1; i <= SoundManager.volumeLevel; ++i) {
            if (i == 1) {
                this.drawAt(x + 60, offsetY + 60, 0, 0, this.arrowImages2[7]);
            } else if (i == 2) {
                this.drawAt(x + 75, offsetY + 60, 0, 0, this.arrowImages2[7]);
            } else if (i == 3) {
                this.drawAt(x + 90, offsetY + 60, 0, 0, this.arrowImages2[7]);
            }
        }

        // Lower MainCanvas.mode gives more marks: 1 gives one, 0 gives two, -1 gives three, and any
        // other value leaves levelCount 0 so no marks are drawn.
        if (MainCanvas.mode == 1) {
            levelCount = 1;
        } else if (MainCanvas.mode == 0) {
            levelCount = 2;
        } else if (MainCanvas.mode == -1) {
            levelCount = 3;
        }
        for (int i = 0; i < levelCount; ++i) {
            if (i == 0) {
                this.drawAt(x + 60, offsetY + 100, 0, 0, this.arrowImages2[7]);
            } else if (i == 1) {
                this.drawAt(x + 75, offsetY + 100, 0, 0, this.arrowImages2[7]);
            } else if (i == 2) {
                this.drawAt(x + 90, offsetY + 100, 0, 0, this.arrowImages2[7]);
            }
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) plus the shared offset is the image's
     * top-left corner; a null image is skipped silently, as in every helper below.
     */
    public void drawImage(int x, int y, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawImage(image, x + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    public void drawImageRegion(int x, int y, Image image) {
        if (image == null) {
            return;
        }
        // Transform 2 is Sprite.TRANS_MIRROR, so the whole image is drawn flipped left to right at
        // the same top-left position.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    /**
     * The two int arguments between y and the image do not affect drawing; placement is the same
     * as drawImage.
     */
    public void drawAt(int x, int y, int arg2, int arg3, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawImage(image, x + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    public void drawCentered(int arg1, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Every coordinate argument is ignored and the image is centered on the 240 by 320 screen;
        // an image 100 by 60 lands at (70, 130) before offsets.
        graphics.drawImage(image, (SCREEN_WIDTH - image.getWidth()) / 2 + this.drawOffsetX, (SCREEN_HEIGHT - image.getHeight()) / 2 + this.drawOffsetY, 20);
    }

    public void drawCenteredRegion(int arg1, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (SCREEN_WIDTH - image.getWidth()) / 2 + this.drawOffsetX, (SCREEN_HEIGHT - image.getHeight()) / 2 + this.drawOffsetY, 20);
    }

    public void drawImageCenteredX(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Only y is used; x is replaced by horizontal centering, so an image 57 wide starts at
        // (240 - 57) / 2 = 91.
        graphics.drawImage(image, (SCREEN_WIDTH - image.getWidth()) / 2 + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    public void drawRegionCenteredX(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Mirrored counterpart of drawImageCenteredX; a horizontal flip keeps the width, so the
        // centered position is the same.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (SCREEN_WIDTH - image.getWidth()) / 2 + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    public void drawScaledX(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Multiplying and dividing by 240 leaves the offset x unchanged for screen-sized values,
        // so this places the image like drawImage.
        graphics.drawImage(image, (x + this.drawOffsetX) * SCREEN_WIDTH / VIEW_WIDTH, y + this.drawOffsetY, 20);
    }

    public void drawScaledRegion(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (x + this.drawOffsetX) * SCREEN_WIDTH / VIEW_WIDTH, y + this.drawOffsetY, 20);
    }

    public void drawScaled(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Both factors, 240/240 and 320/320, cancel for screen-sized values, so the position is x
        // and y plus the offsets.
        graphics.drawImage(image, (x + this.drawOffsetX) * SCREEN_WIDTH / VIEW_WIDTH, (y + this.drawOffsetY) * SCREEN_HEIGHT / VIEW_HEIGHT, 20);
    }

    public void drawScaledRegionXY(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (x + this.drawOffsetX) * SCREEN_WIDTH / VIEW_WIDTH, (y + this.drawOffsetY) * SCREEN_HEIGHT / VIEW_HEIGHT, 20);
    }

    public void drawCenteredXScaledY(int arg0, int y, int arg2, int arg3, Image image) {
        if (image == null) {
            return;
        }
        // x is centered as in drawImageCenteredX; y passes through the 320/320 factor unchanged.
        graphics.drawImage(image, (SCREEN_WIDTH - image.getWidth()) / 2 + this.drawOffsetX, (y + this.drawOffsetY) * SCREEN_HEIGHT / VIEW_HEIGHT, 20);
    }

    public void drawRegionCenteredXScaledY(int arg1, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (SCREEN_WIDTH - image.getWidth()) / 2 + this.drawOffsetX, (y + this.drawOffsetY) * SCREEN_HEIGHT / VIEW_HEIGHT, 20);
    }

    /**
     * page and arg3 are not read; isExpanded chooses between loading the three-button menu layout
     * and drawing the expanded frame.
     */
    public void setupPage(int page, boolean isExpanded, boolean arg3) {
        int[][] menuLayout = new int[][]{{89, 150, 0}, {92, 170, 0}, {92, 191, 0}};
        int[][] menuSize = new int[][]{{57, 13, 0, 0}, {59, 15, 0, 0}, {59, 14, 0, 0}};
        int[][] menuImageIndex = new int[][]{{12, 13}, {14, 15}, {16, 17}};
        this.drawBackground();
        this.drawLabels();
        // Copies the three-row tables into rows 0 to 2 of buttonPos, buttonSize and
        // buttonImageIndex; rows 3 to 6 keep whatever they held.
        if (!isExpanded) {
            this.itemCount = 3;
            this.contentTop = 70;
            int i = 0;
            while (i < 3) {
                int j = 0;
                while (j < 3) {
                    this.buttonPos[i][j] = menuLayout[i][j];
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < 3) {
                int j = 0;
                while (j < 4) {
                    this.buttonSize[i][j] = menuSize[i][j];
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < 3) {
                int j = 0;
                while (j < 2) {
                    this.buttonImageIndex[i][j] = menuImageIndex[i][j];
                    ++j;
                }
                ++i;
            }
            this.game.getStageEngine().startState(10, null, (byte) 5);
        } else if (isExpanded) {
            // The expanded view draws the frame at 63,105 plus the shared offset, its header,
            // cursorImage at (70, 174) by way of contentTop, and labelImages[15] at (93, 165).
            this.drawFrame(63, 105, 117, 145, frameImage);
            this.drawAt(92, 122, 57, 15, labelImages[1]);
            this.contentTop = 70;
            this.drawImage(contentTop, 174, this.cursorImage);
            this.drawAt(93, 165, 59, 15, labelImages[15]);
        }
    }

    // Draws the frame image in two clipped halves at the given position.
    void drawFrame(int x, int y, int width, int height, Image image) {
        if (null == image) {
            return;
        }
        // The image is drawn in two strips: image columns 0..53 go to x - 10 and columns 34..116
        // go to x + 44, so columns 34..53 appear twice and the frame is 20 pixels wider. With
        // x 63 and no offset the strips cover 53..106 and 107..189, both 145 high.
        int left = x + this.drawOffsetX;
        int top = y + this.drawOffsetY;
        this.drawClipped(image, left - 10, top, 54, 145, 0, 0);
        this.drawClipped(image, left + 44, top, 83, 145, 34, 0);
    }

    // Same as drawFrame, but always at x 61 and centered vertically on the screen.
    void drawFrameCentered(int x, int y, int width, int height, Image image) {
        if (null == image) {
            return;
        }
        // Neither x, y nor drawOffsetX/Y is used; with left fixed at 61 the strips cover 51..104
        // and 105..187.
        int left = 61;
        int top = (SCREEN_HEIGHT - image.getHeight()) / 2;
        this.drawClipped(image, left - 10, top, 54, 145, 0, 0);
        this.drawClipped(image, left + 44, top, 83, 145, 34, 0);
    }

    /**
     * Restricts drawing to the w by h box at (x, y) and shifts the image so its pixel (offsetX,
     * offsetY) lands on (x, y). The previous clip is saved first and restored afterwards, because
     * setClip replaces the clip instead of narrowing it.
     */
    private void drawClipped(Image image, int x, int y, int w, int h, int offsetX, int offsetY) {
        int cx = this.graphics.getClipX();
        int cy = this.graphics.getClipY();
        int cw = this.graphics.getClipWidth();
        int ch = this.graphics.getClipHeight();
        this.graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - offsetX, y - offsetY, 20);
        this.graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * Only arg1 == 0 draws; any other value draws nothing. The text is centered line by line from
     * 50 below the frame top.
     */
    public void drawTitle(String text, int arg1) {
        int top = 0;
        if (arg1 == 0) {
            this.drawFrameCentered(63, 105, 117, 145, frameImage);
            this.graphics.setColor(0, 0, 0);
            top = (SCREEN_HEIGHT - frameImage.getHeight()) / 2;
            this.drawImageCenteredX(92, 20 + top, 57, 15, labelImages[1]);
            this.drawCenteredLines(text, 50 + top);
        }
    }

    public void drawText(int x, int y, String str, boolean unused, int align) {
        int offset = 0;
        // Lines are split on CR LF and drawn 20 pixels apart, starting at y; align 1 ends each
        // line at x and 2 centres it on x.
        String[] lines = BallScene.split(str, "\r\n");
        int lineCount = lines.length;
        for (int i = 0; i < lineCount; i++) {
            if (align == 0) {
                offset = 0;
            } else {
                offset = -stringWidth2(lines[i], -1);
                if (align == 2) {
                    offset /= 2;
                }
            }
            drawText(x + offset, y + (i * 20), lines[i]);
        }
    }

    /**
     * Draws an optional heading, then text wrapped greedily to 240 - 2 * margin pixels, all at
     * left x, measured with the graphics' current font. Returns the number of rows drawn, heading
     * included.
     */
    public int drawWrappedText(String heading, String text, int x, int y, int margin) {
        String ch;
        int i;
        int maxWidth = SCREEN_WIDTH - 2 * margin;
        int rows = 0;
        // A non-empty heading takes row 0, pushing the body down by 20 pixels.
        if (heading != null && heading.length() > 0) {
            this.drawText(x, y, heading);
            ++rows;
        }
        int length = text.length();
        String fitted = "";
        String line = "";
        // Grows line one character at a time; while it fits, fitted keeps a copy of the
        // longest fitting prefix. On overflow fitted is drawn and the overflowing character
        // starts the next line. With margin 20 each line may be 200 pixels wide.
        for (i = 0; i < length; ++i) {
            ch = text.substring(i, i + 1);
            line = line + ch;
            if (maxWidth >= this.graphics.getFont().stringWidth(line)) {
                fitted = new String(line);
                continue;
            }
            this.drawText(x, y + rows * 20, fitted);
            line = ch;
            // If the overflow happens on the last character, fitted is set to that character so
            // the trailing draw below prints it.
            fitted = i == length - 1 ? new String(line) : null;
            ++rows;
        }
        // Draws the final partial line, which the loop only draws on overflow.
        if (fitted.length() > 0) {
            this.drawText(x, y + rows * 20, fitted);
            ++rows;
        }
        // y plus this count times 20 is the first free row below the text.
        return rows;
    }

    /**
     * Uses the same greedy wrap as drawWrappedText, without a heading and with each row passed to
     * drawCenteredText. y is the first row position and margin the side margin. Null or empty input
     * draws nothing and returns 0.
     */
    public int drawWrappedLines(String text, int y, int margin) {
        if (text != null && text.length() > 0) {
            String ch;
            int i;
            int maxWidth = SCREEN_WIDTH - 2 * margin;
            int rows = 0;
            int length = text.length();
            String fitted = "";
            String line = "";
            for (i = 0; i < length; ++i) {
                ch = text.substring(i, i + 1);
                line = line + ch;
                if (maxWidth >= this.graphics.getFont().stringWidth(line)) {
                    fitted = new String(line);
                    continue;
                }
                this.drawCenteredText(y + rows * 20, fitted);
                line = ch;
                fitted = i == length - 1 ? new String(line) : null;
                ++rows;
            }
            if (fitted.length() > 0) {
                this.drawCenteredText(y + rows * 20, fitted);
                ++rows;
            }
            return rows;
        }
        return 0;
    }

    public void drawTextCenteredAt(String text, int centerX, int y) {
        String[] lines = BallScene.split(text, "\r\n");
        int lineCount = lines.length;
        // The block's left edge is centerX minus half the widest line, so all lines share one left x;
        // centerX 120 with a widest line of 100 pixels starts every line at 70.
        int left = centerX - BallScene.maxWidth(lines, lineCount, graphics) / 2;
        int i = 0;
        while (i < lineCount) {
            this.drawText(left, y + i * 20, lines[i]);
            ++i;
        }
    }

    public void drawCenteredLines(String str, int y) {
        String[] strings = BallScene.split(str, "\r\n");
        int lineCount = strings.length;

        // BallScene.centerX gives one x for all lines, so they stay left-aligned within a
        // centered block.
        int centerX = BallScene.centerX(strings, lineCount, graphics);
        for (int i = 0; i < lineCount; i++) {
            drawText(centerX, y + i * 20, strings[i]);
        }
    }

    public void drawLines(String str, int y) {
        String[] strings = BallScene.split(str, "\r\n");
        int lineCount = strings.length;

        for (int i = 0; i < lineCount; i++) {
            // Each line goes to drawCenteredText with y advanced by 20 per line, the same row
            // stepping drawWrappedLines uses.
            drawCenteredText(y + i * 20, strings[i]);
        }
    }

    private void initMiniStage() {
        try {
            // Loads only while GameState.miniImagesLoaded is false; this method does not set that
            // flag. Pack 36 is opened before the reads and closed after them.
            if (!GameState.miniImagesLoaded) {
                imageLoader.loadGroup((byte) 36);
                miniImages[0] = imageLoader.getImage((byte) 36, 24);
                miniImages[1] = imageLoader.getImage((byte) 36, 30);
                miniImages[2] = imageLoader.getImage((byte) 36, 31);
                miniImages[3] = imageLoader.getImage((byte) 36, 32);
                miniImages[4] = imageLoader.getImage((byte) 36, 33);
                miniImages[5] = imageLoader.getImage((byte) 36, 34);
                miniImages[6] = imageLoader.getImage((byte) 36, 35);
                miniImages[7] = imageLoader.getImage((byte) 36, 36);
                // Slots 9 and 10 get resources 0 and 1, which are loaded again into slots 30 and
                // 31; slots 8 and 12 to 19 are not filled here.
                miniImages[9] = imageLoader.getImage((byte) 36, 0);
                miniImages[10] = imageLoader.getImage((byte) 36, 1);
                miniImages[11] = imageLoader.getImage((byte) 36, 40);
                miniImages[20] = imageLoader.getImage((byte) 36, 9);
                miniImages[21] = imageLoader.getImage((byte) 36, 10);
                miniImages[22] = imageLoader.getImage((byte) 36, 11);
                miniImages[23] = imageLoader.getImage((byte) 36, 12);
                miniImages[24] = imageLoader.getImage((byte) 36, 13);
                miniImages[25] = imageLoader.getImage((byte) 36, 14);
                miniImages[26] = imageLoader.getImage((byte) 36, 25);
                miniImages[27] = imageLoader.getImage((byte) 36, 26);
                miniImages[28] = imageLoader.getImage((byte) 36, 2);
                miniImages[29] = imageLoader.getImage((byte) 36, 3);
                miniImages[30] = imageLoader.getImage((byte) 36, 0);
                miniImages[31] = imageLoader.getImage((byte) 36, 1);
                // Item and effect images for BallScene come from the same pack; miniEffectImages
                // slots 5 and 6 are not filled.
                BallScene.ballImages[0] = imageLoader.getImage((byte) 36, 7);
                BallScene.ballImages[1] = imageLoader.getImage((byte) 36, 8);
                BallScene.ballImages[2] = imageLoader.getImage((byte) 36, 5);
                BallScene.ballImages[3] = imageLoader.getImage((byte) 36, 4);
                BallScene.ballImages[4] = imageLoader.getImage((byte) 36, 6);
                BallScene.ballImages[5] = imageLoader.getImage((byte) 36, 28);
                BallScene.ballImages[6] = imageLoader.getImage((byte) 36, 29);
                BallScene.ballImages[7] = imageLoader.getImage((byte) 36, 27);
                BallScene.ballImages[8] = imageLoader.getImage((byte) 36, 37);
                BallScene.ballImages[9] = imageLoader.getImage((byte) 36, 38);
                BallScene.ballImages[10] = imageLoader.getImage((byte) 36, 39);
                BallScene.waveImages[0] = imageLoader.getImage((byte) 36, 18);
                BallScene.waveImages[1] = imageLoader.getImage((byte) 36, 23);
                BallScene.waveImages[2] = imageLoader.getImage((byte) 36, 15);
                BallScene.waveImages[3] = imageLoader.getImage((byte) 36, 16);
                BallScene.waveImages[4] = imageLoader.getImage((byte) 36, 17);
                BallScene.waveImages[7] = imageLoader.getImage((byte) 36, 19);
                BallScene.waveImages[8] = imageLoader.getImage((byte) 36, 20);
                BallScene.waveImages[9] = imageLoader.getImage((byte) 36, 21);
                BallScene.waveImages[10] = imageLoader.getImage((byte) 36, 22);
                imageLoader.unloadGroup((byte) 36);
            }
        } catch (Exception ex) {
            // A failing read stops loading at that point; images already assigned stay in place,
            // and the error is only printed.
            System.out.println("StageMiniInit() Error!");
        }
    }

    // Loads the images of the given stage and part from pack 15.
    private void initStage(int stage, int part) {
        try {
            // Outside mode 4, chapter 5 always loads the stage 5 set, whatever stage was passed.
            if (StageData.current.mode != 4 && StageData.current.chapter == 5) {
                stage = 5;
            }
            // Slots not written for a given stage and part keep images from earlier calls; a stage
            // outside 1..5 opens and closes the pack without loading anything.
            imageLoader.loadGroup((byte) 15);
            if (stage == 1) {
                stageImages[0] = imageLoader.getImage((byte) 15, 0);
                stageImages[1] = imageLoader.getImage((byte) 15, 1);
                stageImages[2] = imageLoader.getImage((byte) 15, 2);
                // Parts up to 2 share slots 3, 4 and 6; part 1 adds slot 5, part 3 adds slots 7 to
                // 9, and part 4 adds slots 10 to 13.
                if (part <= 2) {
                    stageImages[3] = imageLoader.getImage((byte) 15, 3);
                    stageImages[4] = imageLoader.getImage((byte) 15, 4);
                    stageImages[6] = imageLoader.getImage((byte) 15, 6);
                }
                if (part == 1) {
                    stageImages[5] = imageLoader.getImage((byte) 15, 5);
                } else if (part == 3) {
                    stageImages[7] = imageLoader.getImage((byte) 15, 7);
                    stageImages[8] = imageLoader.getImage((byte) 15, 8);
                    stageImages[9] = imageLoader.getImage((byte) 15, 9);
                } else if (part == 4) {
                    stageImages[10] = imageLoader.getImage((byte) 15, 10);
                    stageImages[11] = imageLoader.getImage((byte) 15, 11);
                    stageImages[12] = imageLoader.getImage((byte) 15, 12);
                    stageImages[13] = imageLoader.getImage((byte) 15, 13);
                }
            } else if (stage == 2) {
                // For part 3 this branch fills slots 0 to 3 and 7, skips slot 4, loads slot 5 from
                // 18 and slot 8 from 19 because 3 is odd, then 9, 12 and stageExtraImages 40 to 43
                // from 22 to 27.
                stageImages[0] = imageLoader.getImage((byte) 15, 14);
                stageImages[1] = imageLoader.getImage((byte) 15, 15);
                stageImages[2] = imageLoader.getImage((byte) 15, 1);
                stageImages[3] = imageLoader.getImage((byte) 15, 2);
                stageImages[7] = imageLoader.getImage((byte) 15, 16);
                if (part != 3) {
                    stageImages[4] = imageLoader.getImage((byte) 15, 17);
                }
                if (part >= 3) {
                    stageImages[5] = imageLoader.getImage((byte) 15, 18);
                }
                if (part % 2 == 1) {
                    stageImages[8] = imageLoader.getImage((byte) 15, 19);
                }
                if (part == 1) {
                    stageImages[6] = imageLoader.getImage((byte) 15, 20);
                    stageImages[10] = imageLoader.getImage((byte) 15, 21);
                } else if (part == 3) {
                    stageImages[9] = imageLoader.getImage((byte) 15, 22);
                    stageImages[12] = imageLoader.getImage((byte) 15, 23);
                    stageExtraImages[40] = imageLoader.getImage((byte) 15, 24);
                    stageExtraImages[41] = imageLoader.getImage((byte) 15, 25);
                    stageExtraImages[42] = imageLoader.getImage((byte) 15, 26);
                    stageExtraImages[43] = imageLoader.getImage((byte) 15, 27);
                }
            } else if (stage == 3) {
                // For part 4 this branch fills slots 2, 6 and 7, then 3, 11 and 12 because part is
                // not 3; part 4 is even and is neither 2 nor 3, so slots 0, 1, 10, 4 and 5 are
                // skipped.
                stageImages[2] = imageLoader.getImage((byte) 15, 1);
                stageImages[6] = imageLoader.getImage((byte) 15, 28);
                stageImages[7] = imageLoader.getImage((byte) 15, 29);
                if (part % 2 == 1) {
                    stageImages[0] = imageLoader.getImage((byte) 15, 30);
                    stageImages[1] = imageLoader.getImage((byte) 15, 31);
                    stageImages[10] = imageLoader.getImage((byte) 15, 32);
                }
                if (part != 3) {
                    stageImages[3] = imageLoader.getImage((byte) 15, 2);
                    stageImages[11] = imageLoader.getImage((byte) 15, 33);
                    stageImages[12] = imageLoader.getImage((byte) 15, 34);
                }
                if (part != 4) {
                    stageImages[4] = imageLoader.getImage((byte) 15, 35);
                }
                if (part == 2 || part == 3) {
                    stageImages[5] = imageLoader.getImage((byte) 15, 36);
                    if (part == 3) {
                        stageImages[8] = imageLoader.getImage((byte) 15, 37);
                        stageImages[9] = imageLoader.getImage((byte) 15, 38);
                    }
                }
            } else if (stage == 4) {
                // Slots 8 to 13 load only for parts up to 3, slots 0, 1 and 14 need part 4 or
                // more, and slots 5 and 6 need part 5.
                stageImages[2] = imageLoader.getImage((byte) 15, 1);
                stageImages[3] = imageLoader.getImage((byte) 15, 2);
                stageImages[7] = imageLoader.getImage((byte) 15, 34);
                if (part >= 3) {
                    stageImages[4] = imageLoader.getImage((byte) 15, 18);
                }
                if (part >= 4) {
                    stageImages[0] = imageLoader.getImage((byte) 15, 14);
                    stageImages[1] = imageLoader.getImage((byte) 15, 15);
                    stageImages[14] = imageLoader.getImage((byte) 15, 16);
                }
                if (part == 5) {
                    stageImages[5] = imageLoader.getImage((byte) 15, 19);
                    stageImages[6] = imageLoader.getImage((byte) 15, 39);
                }
                if (part <= 3) {
                    stageImages[8] = imageLoader.getImage((byte) 15, 40);
                    stageImages[9] = imageLoader.getImage((byte) 15, 41);
                    stageImages[10] = imageLoader.getImage((byte) 15, 42);
                    stageImages[11] = imageLoader.getImage((byte) 15, 43);
                    stageImages[12] = imageLoader.getImage((byte) 15, 44);
                    stageImages[13] = imageLoader.getImage((byte) 15, 45);
                }
            } else if (stage == 5) {
                // Loads a fixed set into slots 0 to 7, whatever part is.
                stageImages[0] = imageLoader.getImage((byte) 15, 46);
                stageImages[1] = imageLoader.getImage((byte) 15, 0);
                stageImages[2] = imageLoader.getImage((byte) 15, 1);
                stageImages[3] = imageLoader.getImage((byte) 15, 2);
                stageImages[4] = imageLoader.getImage((byte) 15, 47);
                stageImages[5] = imageLoader.getImage((byte) 15, 48);
                stageImages[6] = imageLoader.getImage((byte) 15, 49);
                stageImages[7] = imageLoader.getImage((byte) 15, 50);
            }
            imageLoader.unloadGroup((byte) 15);
        } catch (Exception ex) {
            System.out.println("SetStageInit() Error");
        }
    }

    /*
     * Loads numbered image groups from an ImageBank into fixed array slots and draws the loading,
     * intro, menu and message screens through the shared static Graphics. Loading is spread over
     * frames: runLoadStep does one job for each multiple of ten in loadPercent and adds 10 per call,
     * drawLoadingScreen paints a progress bar from loadPercent, and checkLoadComplete clamps it at 100 and
     * opens the menu. Each loader wraps its getImage calls in loadGroup/unloadGroup of one group id.
     * If any call throws, the loader only prints a message, and the slots after the failure keep their
     * old values. Message text lives in the static textContent, whose marker characters end a
     * segment and pick its colour.
     */

    Image				stageImage;

    /**
     * Not allocated here; releaseSceneImages clears slots 0 to 22 and loadLoadingImages writes up
     * to 22, so it needs at least 23 slots.
     */
    static Image[]		screenImages1;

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
    public static Image[][]				imageSets;

    int[] ptime 	= new int[120];

    int[] int_s ={1,2,3,4,5,6};
    int[] int_r ={1,1,1,  3,1,  5};

    public static Image[]		textImages;
    public static Image		titleImage;

    /**
     * Message text parsed by drawInfoLines and drawScrollingInfo: "\r\n" separates lines, and each
     * '#', '|', '&' or '\' closes the segment before it.
     */
    public static String	Exp_Calculation;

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
        game.getBallScene().initBalls();
        game.getBallScene().releaseImages();
        game.getBallScene().resetFrame();
        game.getBallScene().stopWaves();
        BallScene.state = 0;
        BallScene.startTime = 0L;
        BallScene.count = 0;
        BallScene.step = 0;
    }

    /** Dialogue speakers and bubbles (loaded with the loading screen). */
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
                if (BattleController.gameMode == 1) {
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
            int i = 4 + (GameDatabase.userInfo.heroId - 1) * 2;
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

    /**
     * Starts the new-game load (runLoadStep state 0) from an empty progress bar.
     */
    public void initNewGame() {
        loadPercent = 0;
    }

    /**
     * Leaves the camp: frees the camp images (loadBojinImages) and starts the loading progress of
     * the battle load (runLoadStep states 1 and 2) from 0.
     */
    public void prepareBattle() {
        clearBojinImages();
        loadPercent = 0;
        // each battle starts at its stage title (battle state 0), not where the last one ended
        Stepper.state = 0;
    }

    // 每调用一次执行一步加载，进度加10
    public void runLoadStep(int loadingState) {
        // State 0 is the first start: it resets the game and initialises databases 0 to 4 at ticks
        // 20 to 60, and loads the opening images at 90. States 1 and 2 load a stage and differ
        // only at tick 40, where state 1 loads by stage and level and state 2 by stage id alone.
        if (loadingState == 0) {
            switch (loadPercent) {
            case 10:
                game.getDrawer().clearMainMenuImages();
                game.getGameState().reset();
                break;
            case 20:
                game.getDatabase().initDb(0);
                break;
            case 30:
                game.getDatabase().initDb(1);
                break;
            case 40:
                game.getDatabase().initDb(2);
                break;
            case 50:
                game.getDatabase().initDb(3);
                break;
            case 60:
                game.getDatabase().initDb(4);
                break;
            case 90:
                loadOpeningImages();
                break;
            default:
                break;
            }
        } else if (loadingState == 1) {
            switch (loadPercent) {
            case 10:
                game.setSoftKeys("", "");
                initStageState();
                game.getBattleController().reset();
                break;
            case 20:
                loadTextImages();
                break;
            case 30:
                game.getHeroController().start(GameDatabase.userInfo.heroId);
                game.getDatabase().loadLiveChars(GameDatabase.userInfo.heroId);
                break;
            case 40:
                game.getSprites().loadStage(GameDatabase.userInfo.round, GameDatabase.userInfo.level);
                break;
            case 50:
                game.getDrawer().loadMaskImages();
                break;
            case 60:
                game.getBattleController().prepareTurn();
                game.getSoundManager().loadGameSounds();
                break;
            case 70:
                game.getDrawer().loadStageImages();
                break;
            case 80:
                game.getDrawer().initStage(GameDatabase.userInfo.round, GameDatabase.userInfo.level);
                break;
            case 90:
                game.getDrawer().createMaskImages();
                break;
            default:
                break;
            }
        }
        if (loadingState == 2) {
            switch (loadPercent) {
            case 10:
                game.setSoftKeys("", "");
                initStageState();
                game.getBattleController().reset();
                // a training load: the battle runs in the endless mode (reset() set 0)
                BattleController.gameMode = BattleController.MODE_ENDLESS;
                break;
            case 20:
                loadTextImages();
                break;
            case 30:
                game.getHeroController().start(GameDatabase.userInfo.heroId);
                game.getDatabase().loadLiveChars(GameDatabase.userInfo.heroId);
                break;
            case 40:
                game.getSprites().loadStageById(GameDatabase.userInfo.round);
                break;
            case 50:
                game.getDrawer().loadMaskImages();
                break;
            case 60:
                game.getBattleController().prepareTurn();
                game.getSoundManager().loadGameSounds();
                break;
            case 70:
                loadStageImages();
                break;
            case 80:
                initStage(GameDatabase.userInfo.round, GameDatabase.userInfo.level);
                break;
            case 90:
                game.getDrawer().createMaskImages();
                break;
            default:
                break;
            }
        }
        // The increment happens for every state, including ticks with no job (0, 70, 80 in state
        // 0), so from 0 the tenth call reaches 100.
        loadPercent += 10;
    }

    public void drawLoadingScreen(int loadingState, boolean showAddress) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawTopPanels(); drawMiddlePanels(); drawBottomPanels(); drawLogo(); // panels only: drawBackground would fill over the screen
            graphics.setColor(255, 255, 255);
            graphics.setColor(255, 255, 255);
            drawWrappedText("[小窍门]", Strings.tips[loadingState], 10, 51, 10);

            graphics.setColor(255, 255, 255);
            drawText(10, 180, new StringBuffer().append("进度读取...... ").append(Integer.toString(loadPercent)).toString());
            graphics.setColor(255, 0, 0);
            // Bar width is loadPercent scaled to the 240-pixel screen; for example, loadPercent 50 gives a
            // 120-pixel bar.
            graphics.fillRect(0, 163, loadPercent * SCREEN_WIDTH / 100, 12);

            if (showAddress) {
                graphics.setColor(255, 255, 255);
                String s = "g a m e s . e x a m p l e";
                drawText((SCREEN_WIDTH - MainCanvas.font.stringWidth(s)) / 2, 280, s);
            }
    }

    /**
     * Once loadPercent reaches 100, each call resets and refreshes the menu, shows dialogs 0 and 29,
     * and opens menu 20. It returns true only for state 0. States 1 and 2 clear firstRun but
     * return false, the same result as an unfinished load.
     */
    public boolean checkLoadComplete(int loadingState) {
        if (loadPercent >= 100) {
            loadPercent = 100;
            game.getStageEngine().reset();
            game.getKeyHandler().changeState((byte) 0);
            game.getStageEngine().refreshView();
            game.getKeyHandler().changeState((byte) 29);
            game.getStageEngine().startState(20, null, (byte)26);

            switch (loadingState) {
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
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        int y = 286 - count;
        graphics.setColor(255, 255, 255);

        int lineCount = drawWrappedLines("后汉时期由于皇室的腐败，各地民不聊生。因此出现了造反的黄巾军。各地崛起的诸侯最终全部剿灭了黄巾军。但是年轻的献帝却陷入了一场危机！诸侯－董卓独揽皇室大权，轻易的控制了局势，他用强大的军队横扫整个中原，压制其他大臣及诸侯。", y, 10);

        // 文字全部滚出后结束
        if (80 + openingImages[0].getHeight() + 3 > y + lineCount * 20) {
            // Reached once the bottom of the last 20-pixel line rises above the masked top band.
            // For example, with a dialog image 20 high the band ends at 103; with 5 lines this
            // needs y < 3, which means count > 283.
            GameStageEngine.step = 1000;
        }

        graphics.setColor(255, 255, 255);
        drawMessagePanel();
    }

    /**
     * The two black fills come first, so the panel images are drawn over the masked areas. The
     * three floating pieces each add getTimer(2) to their y, which makes them bob.
     */
    void drawMessagePanel() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, 80 + openingImages[0].getHeight() + 3);
        graphics.fillRect(0, 286, SCREEN_WIDTH, 20);
        drawAt(0, 88, 240, 17, openingImages[2]);
        drawAt(85, 103, 153, 79, openingImages[4]);
        drawAt(33, 35 + game.getBattleController().getTimer(2), 70, 32, openingImages[3]);
        drawAt(120, 23 + game.getBattleController().getTimer(2), 70, 32, openingImages[3]);
        drawAt(148, 45 + game.getBattleController().getTimer(2), 70, 32, openingImages[3]);
        drawAt(40, 75, 58, 75, openingImages[1]);
        drawAt(80, 80, 56, 86, openingImages[0]);
        drawAt(205, 288, 25, 6, openingImages[5]);
        drawTopPanels(); drawMiddlePanels(); drawBottomPanels(); drawLogo();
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
            int j;
            for (i = 0; i < 3; i++) {
                for (j = 0; j < 3; j++) {
                    buttonPos[i][j] = choiceIconData[i][j];
                }
            }
            for (i = 0; i < 3; i++) {
                for (j = 0; j < 4; j++) {
                    buttonSize[i][j] = choiceSizeData[i][j];
                }
            }
            for (i = 0; i < 3; i++) {
                for (j = 0; j < 2; j++) {
                    buttonImageIndex[i][j] = choiceImageIndexData[i][j];
                }
            }
            // contentTop is the cursor x used by drawChoices, here 40.
            contentTop = x + 6;
                drawScenery();
                drawAt(34, y, 86, 124, charImages[2]);
                drawImageRegion(120, y, charImages[2]);
                drawAt(130, y + 80, 62, 20, charImages[12]);
                drawAt(130, y + 40, 60, 45, charImages[11]);
                drawAt(130, y + 20, 60, 23, charImages[13]);
                Strings.setTitleStyle(0);
                drawTitle();
                drawChoices(selectedIndex, 3, false);
            if (BattleController.skipMode) {
                game.setSoftKeys("确认", "");
                drawBriefing(1);
            }
            drawTopPanels(); drawMiddlePanels(); drawBottomPanels(); drawLogo();

    }

    // Fills the whole screen with the tan background colour of drawBackground.
    void paintBackgroundColor() {
        graphics.setColor(241, 200, 116);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Runs only while BallScene.busy is false and sets it true. Later calls return at once until
     * BallScene.tick clears the flag before its next dispatch.
     */
    public void drawScenery() {
        if (false != BallScene.busy) {
            return;
        }
        BallScene.busy = true;
            paintBackgroundColor();
            drawAt(0,22, 106, 50, bgImages[7]);
            drawAt(0, 72, 55, 34, bgImages[8]);
            drawAt(140, 21, 102, 44, bgImages[9]);
            drawAt(186, 71, 56, 33, bgImages[10]);
            drawImageCenteredX(0, 133, 240, 102, bgImages[11]);
            drawImageCenteredX(0, 235, 240, 64, bgImages[12]);
            drawTopPanels(); drawMiddlePanels(); drawBottomPanels(); drawLogo();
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
        drawImageCenteredX(78, top - 5, 84, 31, charImages[0]);
        switch (Strings.titleStyle) {
        case 0:
            drawImageCenteredX(102, top, 39, 19, charImages[1]);
            break;
        case 1:
            drawImageCenteredX(102, top, 38, 19, charImages[21]);
            break;
        case 2:
            drawImageCenteredX(102, top, 39, 19, charImages[14]);
            break;
        case 3:
            drawImageCenteredX(94, top, 53, 19, charImages[20]);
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
        drawAt(buttonPos[i][0], buttonPos[i][2], buttonSize[i][0], buttonSize[i][1], choiceImages[buttonImageIndex[i][0]]);
          }
          else
          {
              drawAt(buttonPos[i][0], buttonPos[i][2], buttonSize[i][2], buttonSize[i][3], choiceImages[buttonImageIndex[i][1]]);
          }
        }
      }

    /**
     * Redraws the menu whose cursor moved: the shop menu (key state 11, four rows) or the camp
     * menu (three rows), with the focus on selected.
     */
    public void moveFocus(int selected, int rows, boolean flag) {
        if (KeyEventHandler.currentState == 11 && rows >= 4) {
            drawCharacterPanel(selected);
        } else {
            drawMenuScreen(selected);
        }
    }

    /**
     * The world is 1-based and indexes chapterTitles and chapterGoals at world - 1, so world 0
     * would be out of range. The lines are joined with "\r\n" and wrapped at width 120.
     */
    public void drawBriefing(int mode) {
        graphics.setColor(0, 0, 0);
            drawFrame(63, 87, 117, 145, backgroundImage);
            if (mode == 1) {
                String briefing = new StringBuffer().append("[修炼之章]\r\n").append(Strings.chapterTitles[BattleController.stageProgress.world - 1]).append("\r\n").append(Strings.chapterGoals[BattleController.stageProgress.world - 1]).append("\r\n").append("开始").append("。").toString();
                drawCenteredLines(briefing, 120);
            }
    }

    /**
     * The '|' and "\r\n" in these strings match the markers and line breaks that drawInfoLines
     * parses. In gameMode 1, stageNo -1 sets no heading.
     */
    public void showStageMessage(int type, int stageNo, boolean exist) {
        if (type == 0) {
            if (BattleController.gameMode == 1 && stageNo != -1) {
                wrapText(new StringBuffer().append("[修炼之章]|\r\n ").append(Strings.stageNames[stageNo]).append("|\r\n").toString());
            }
            if (BattleController.gameMode == 0) {
                wrapText(new StringBuffer().append("[ 战场 ]|\r\n ").append(Strings.stageNames[stageNo]).append("|\r\n").toString());
            }
            game.setSoftKeys("出战", "取消");
        } else if (type == 1) {
            wrapText("要出战吗?");
        }
    }

    public void drawPendingInfo(int type, int stageNo, boolean exist) {
        drawInfoLines(awaitingConfirm);

    }

    // 分行绘制信息文字：'#' '|' 白色，'&' 红色，'\' 绿色
    void drawInfoLines(boolean fitSplitScreen) {
        int prefixWidth = 0;

        int textTop = 218;
        int textInset = 4;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, textTop, SCREEN_WIDTH, 80);
        graphics.setColor(255, 255, 255);
        // Each line is drawn at 218 + 20 * line + 4, so the 80-pixel cleared band holds four
        // lines.
        String[] strArray = BallScene.split(textContent, "\r\n");
        int lineCount = strArray.length;
        for (int line = 0; line < lineCount; line++) {
            String segment = "";
            String rest = strArray[line];
            int segmentX = 0;
            for (int restLength = rest.length(); restLength > 0;) {
                boolean found = false;
                int pos = 0;
                // A marker closes the text before it and gives that text its colour. For "A&B#",
                // "A" is drawn red and "B" white. Text after the last marker is drawn in whatever
                // colour was set last.
                post: while (pos < restLength) {
                    if (rest.startsWith("#", pos)) {
                        graphics.setColor(255, 255, 255);
                        segment = rest.substring(0, pos);
                        rest = rest.substring(pos + 1);
                        drawText(segmentX + prefixWidth, textTop + line * 20 + textInset, segment);
                        segmentX += MainCanvas.font.stringWidth(segment);
                        found = true;
                        break post;
                    } else if (rest.startsWith("&", pos)) {
                        graphics.setColor(255, 0, 0);
                        segment = rest.substring(0, pos);
                        rest = rest.substring(pos + 1);
                        drawText(segmentX + prefixWidth, textTop + line * 20 + textInset, segment);
                        segmentX += MainCanvas.font.stringWidth(segment);
                        found = true;
                        break post;
                    } else if (rest.startsWith("|", pos)) {
                        graphics.setColor(255, 255, 255);
                        segment = rest.substring(0, pos);
                        rest = rest.substring(pos + 1);
                        drawText(segmentX + prefixWidth, textTop + line * 20 + textInset, segment);
                        segmentX += MainCanvas.font.stringWidth(segment);
                        found = true;
                        break post;
                    } else if (rest.startsWith("\\", pos)) {
                        graphics.setColor(0, 255, 64);
                        segment = rest.substring(0, pos);
                        rest = rest.substring(pos + 1);
                        drawText(segmentX + prefixWidth, textTop + line * 20 + textInset, segment);
                        segmentX += MainCanvas.font.stringWidth(segment);
                        found = true;
                        break post;
                    } else {
                        pos++;
                    }
                }
                // After a marker the scan restarts on the remainder; with no marker left, the
                // remainder is drawn whole and the line ends.
                if (found == true) {
                    restLength = rest.length();
                } else {
                    restLength = 0;
                    drawText(segmentX + prefixWidth, textTop + line * 20 + textInset, rest);
                }
            }
        }
        if (KeyEventHandler.currentState == 17 && !sortieHintShown) {
            graphics.setColor(0, 255, 64);

            // The count shows stockCount / 2 out of 5; for example, stockCount 6 shows "3/5".
            drawText(15, textTop + 60 + textInset, new StringBuffer().append("拥有:").append(stockCount / 2L).append("/5").toString());
        }

        // The Graphics colour is left red for whatever draws next.
        graphics.setColor(255, 0, 0);
        return;
    }

    // 单行绘制信息文字，过宽时向左滚动
    private void drawScrollingInfo(boolean exist) {
        int textTop = 279;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, textTop, SCREEN_WIDTH, 19);
        graphics.setColor(255, 255, 255);
        int prefixWidth =0;
        // The measured width includes the marker characters, so it can be a little wider than the
        // drawn text.
        int width = graphics.getFont().stringWidth(textContent);
        if (KeyEventHandler.currentState == 17 && !sortieHintShown) {
            String buyCountStr = new StringBuffer().append("拥有:").append(stockCount / 2L).append("/5").toString();
            prefixWidth = graphics.getFont().stringWidth(buyCountStr) + 4;
        }

        // If the text plus the owned-count prefix fits in 240, the text starts just after the
        // prefix. Otherwise it moves 8 left per call and returns to 240 once it is fully off the
        // left edge. For example, a width of 300 starting at 240 resets on the 68th call, at -304.
        if (width + prefixWidth < SCREEN_WIDTH) {
            scrollTextX = prefixWidth;
        } else {
            scrollTextX -= 8;
            if (scrollTextX + width < 0) {
                scrollTextX = SCREEN_WIDTH;
            }
        }
        String segment = "";
        String rest = new String(textContent);
        int segmentX = 0;
        int textInset = 4;
        int restLength = rest.length();
        for (; restLength > 0;) {
            boolean found = false;
            int pos = 0;
            label: while (pos < restLength) {
                if (rest.startsWith("#", pos)) {
                    graphics.setColor(255, 255, 255);
                    segment = rest.substring(0, pos);
                    rest = rest.substring(pos + 1);
                    drawText(scrollTextX + segmentX, textTop + textInset, segment);
                    segmentX += MainCanvas.font.stringWidth(segment);
                    found = true;
                    break label;
                } else if (rest.startsWith("&", pos)) {
                    graphics.setColor(255, 0, 0);
                    segment = rest.substring(0, pos);
                    rest = rest.substring(pos + 1);
                    drawText(scrollTextX + segmentX, textTop + textInset, segment);
                    segmentX += MainCanvas.font.stringWidth(segment);
                    found = true;
                    break label;
                } else if (rest.startsWith("|", pos)) {
                    graphics.setColor(255, 255, 255);
                    segment = rest.substring(0, pos);
                    rest = rest.substring(pos + 1);
                    drawText(scrollTextX + segmentX, textTop + textInset, segment);
                    segmentX += MainCanvas.font.stringWidth(segment);
                    found = true;
                    break label;
                } else if (rest.startsWith("\\", pos)) {
                    graphics.setColor(0, 255, 64);
                    segment = rest.substring(0, pos);
                    rest = rest.substring(pos + 1);
                    drawText(scrollTextX + segmentX, textTop + textInset, segment);
                    segmentX += MainCanvas.font.stringWidth(segment);
                    found = true;
                    break label;
                } else {
                    pos++;
                }
            }
            if (found == true) {
                restLength = rest.length();
            } else {
                restLength = 0;

                drawText(scrollTextX + segmentX, textTop + textInset, rest);
            }
        }
        // The prefix is drawn last over a black box, so the scrolling text passes underneath it.
        if (KeyEventHandler.currentState == 17 && !sortieHintShown) {
            String buyCountStr = new StringBuffer().append("拥有:").append(stockCount / 2L).append("/5").toString();
            width = graphics.getFont().stringWidth(buyCountStr);

            graphics.setColor(0, 0, 0);

            graphics.fillRect(0, textTop, width + 4, 22);

            graphics.setColor(0, 255, 64);

            drawText(2, textTop + textInset, buyCountStr);
        }
        return;
    }

    /*
     * Draws the menu screens shown around battles: a party progress map, a character panel, a six-slot
     * member list and an eight-slot item grid. It also writes the text for the unit info, revive and
     * hero purchase dialogs. Most panels place themselves with the same computation: start at y 86,
     * pull up so the bottom stays within 298, then keep clear of the header image. All drawing goes
     * through the static graphics and shared helpers. The dialog methods are step machines keyed on
     * GameStageEngine.phase: each call writes text with wrapText, sets awaitingConfirm and the soft keys, and may
     * move the step, while redrawDialog and refreshLayout only repaint. The purchase and revive steps
     * change GameDatabase's records and then persist them through game.getDatabase().
     */
    /**
     * Holds the image sets and the button layout tables that the panels draw from; several statics
     * (graphics, itemKind, awaitingConfirm, sortieHintShown) are read or written outside the instance.
     */


    /**
     * Draws the five-slot progress map. cursor -1 means no slot is highlighted; otherwise it must
     * be 0 to 4. GameDatabase.userInfo.slotCount must lie between 0 and 5, because it indexes slots
     * directly.
     */
    public void drawPartyPanel(int selected, int cursor) {
        int offY = 0;
        int offX = 0;
        // Slot positions; with both offsets zero, slot 0 sits at (19, 111).
        int[][] slots = {
            {4 - offX + 15, 103 - offY + 8},
            {75 - offX, 146 - offY},
            {144 - offX, 146 - offY},
            {74 - offX, 83 - offY},
            {144 - offX, 88 - offY}
        };
        int top = 42;
        // Keeps the header top at 29 or lower bound 29; with 42 it stays 42.
        if (top < 29) top = 29;

        drawBackground();
        drawSideBackground();

        if (cursor != -1) {
            drawImage(slots[cursor][0], slots[cursor][1], mapImages[2 + cursor]);
        }

        // A fresh 0 to 4 pixel jitter on every repaint, so the side marker shifts slightly between
        // frames.
        int jitter = game.random().nextInt(5);
        // Side 0 shows emblem 22 to the right of x 158, only once progress is above zero. Slots
        // before progress get image 7, and slots after progress get image 8. With progress 2,
        // slots 0 and 1 get image 7, slot 2 gets nothing, and slots 3 and 4 get image 8.
        if (GameState.side == 0) {
            if (0 < GameDatabase.userInfo.slotCount) {
                int emblemX = 158 + jitter;
                drawImage(emblemX, top, charImages[22]);
                drawImage(emblemX + charImages[22].getWidth() + 2, top + 3, mapImages[1]);
            }
            int slot;
            for (slot = 0; slot <= GameDatabase.userInfo.slotCount - 1; slot++) {
                // Centers the 12-pixel-wide mark on the slot image: slot x plus half the slot
                // width minus 6.
                drawImage(slots[slot][0] + mapImages[2 + slot].getWidth() / 2 - 6, slots[slot][1], mapImages[7]);
            }
            for (int n = slot + 1; n <= 4; n++) {
                drawImage(slots[n][0] + mapImages[2 + n].getWidth() / 2 - 6, slots[n][1], mapImages[8]);
            }
        } else {
            // Any other side shows emblem 21 right-aligned to x 82, pulling left by the jitter,
            // while progress is under 5. Slots from progress through 4 get image 8; with progress
            // 2, that is slots 2, 3 and 4.
            if (5 > GameDatabase.userInfo.slotCount) {
                int emblemX = 82 - charImages[21].getWidth() - jitter;
                drawImage(emblemX, top, charImages[21]);
                drawImage(emblemX - mapImages[0].getWidth() - 2, top + 3, mapImages[0]);
            }
            for (int slot = GameDatabase.userInfo.slotCount; slot <= 4; slot++) {
                drawImage(slots[slot][0] + mapImages[2 + slot].getWidth() / 2 - 6, slots[slot][1], mapImages[8]);
            }
        }
    }

    /**
     * Two background strips fill y 58 to 224 across the full width. The header image goes at top -
     * 5, which is 37, with the side emblem charImages[21 + side] centered inside it. Side 0
     * therefore shows emblem 21 here, while drawPartyPanel draws 22 for the same side.
     */
    public void drawSideBackground() {
        int y = 58;
        drawImageCenteredX(0, y, 240, 102, bgImages[11]);
        drawImageCenteredX(0, y + 102, 240, 64, bgImages[12]);

        int top = 42;
        if (top < 29) top = 29;

        drawImageCenteredX(78, top - 5, 84, 31, charImages[0]);
        int idx = 21 + GameState.side;
        drawImageCenteredX(102, top + 7 - 5, 38, 19, charImages[idx]);
    }

    /**
     * Lays out a four-row option list beside the character art. It writes the shared button tables
     * before drawOptionList reads the row count 4, so the tables must be filled first.
     */
    public void drawCharacterPanel(int selected) {
        int left = 34;
        int panelY = 86;
        int minY = 42;
        if (minY < 29) minY = 29;
        // If the panel bottom plus a 5-pixel margin passes 298, moves it up by the excess. With a
        // 220-pixel panel: 86 + 220 + 5 = 311, so it moves up 13 to y 73.
        if (panelY + charImages[2].getHeight() + 5 > 298) {
            panelY -= panelY + charImages[2].getHeight() + 5 - 298;
        }
        // Floor below the header, applied after the pull-up so the floor wins. With a 31-pixel
        // header: 42 + 31 - 5 + 1 = 69.
        if (panelY < minY + charImages[0].getHeight() - 5 + 1) {
            panelY = minY + charImages[0].getHeight() - 5 + 1;
        }

        // Rows are 20 pixels apart starting at panelY + 19, all at x 65.
        int[][] rowPos = {
            {left + 31, -1, panelY + 19},
            {left + 31, -1, panelY + 39},
            {left + 31, -1, panelY + 59},
            {left + 31, -1, panelY + 79}
        };
        int[][] rowSize = {
            {55, 18, 55, 18},
            {55, 18, 55, 18},
            {30, 16, 29, 15},
            {36, 15, 35, 13}
        };
        int[][] rowImg = {
            {16, 17},
            {18, 19},
            {20, 21},
            {6, 7}
        };

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) buttonPos[row][col] = rowPos[row][col];
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) buttonSize[row][col] = rowSize[row][col];
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 2; col++) buttonImageIndex[row][col] = rowImg[row][col];
        }
        contentTop = left + 6;

        drawScenery();
        // Sets text mode 2 before any of the panel's pieces are drawn.
        Strings.setTitleStyle(2);
        drawTitle();
        // The panel image is drawn as a left part 86 wide at x 34, then the rest starting at x
        // 120, which is 34 + 86.
        drawAt(34, panelY, 86, 124, charImages[2]);
        drawImageRegion(120, panelY, charImages[2]);
        drawAt(48, panelY + 14, 62, 90, charImages[4]);
        drawAt(130, panelY + 70, 62, 20, charImages[12]);
        drawAt(130, panelY + 40, 66, 56, charImages[15]);
        drawAt(130, panelY + 15, 60, 23, charImages[13]);
        drawChoices(selected, 4, false);
        drawLogo();
    }

    /**
     * Draws six hero slots in two columns of three, a job portrait and a caption frame. Slot i
     * shows GameDatabase.storeChars[i] only when i < count; the remaining slots show an arrow. selected
     * must be a valid hero index, because its job picks the large images.
     */
    public void drawMemberList(int selected, int count, int unused, boolean flagA, boolean noMarks) {
        int left = 34;
        int panelY = 86;
        int minY = 42;
        if (minY < 29) minY = 29;
        if (panelY + charImages[2].getHeight() + 5 > 298) {
            panelY -= panelY + charImages[2].getHeight() + 5 - 298;
        }
        if (panelY < minY + charImages[0].getHeight() - 5 + 1) {
            panelY = minY + charImages[0].getHeight() - 5 + 1;
        }

        // Columns sit at x 130 and 162; rows sit 31 pixels apart from panelY + 13.
        int[][] slots = {
            {130, -1, panelY + 13},
            {162, -1, panelY + 13},
            {130, -1, panelY + 44},
            {162, -1, panelY + 44},
            {130, -1, panelY + 75},
            {162, -1, panelY + 75}
        };

        drawScenery();
        drawTitle();
        drawAt(34, panelY, 86, 124, charImages[2]);
        drawImageRegion(120, panelY, charImages[2]);
        drawFrame(left + 16, panelY + 77, 60, 27);
        for (int i = 0; i < 6; i++) {
            // The selected slot frame is 31 pixels wide, drawn one pixel up and left so it rings
            // the 29-pixel normal frame.
            if (selected == i) drawAt(slots[i][0] - 1, slots[i][2] - 1, 31, 31, charImages[17]);
            else drawAt(slots[i][0], slots[i][2], 29, 29, charImages[16]);
            if (i < count) {
                if (selected == i) {
                    // Selected heroes use icon group + 18 and others use + 12; a hero with hp at
                    // or below zero gets the + 6 overlay drawn on top.
                    drawAt(slots[i][0] + 3, slots[i][2] + 3, 23, 23, jobIcons[GameDatabase.storeChars[i].job - 1 + 18]);
                    if (GameDatabase.storeChars[i].hp <= 0) drawAt(slots[i][0] + 3, slots[i][2] + 3, 23, 23, jobIcons[GameDatabase.storeChars[i].job - 1 + 6]);
                } else {
                    drawAt(slots[i][0] + 3, slots[i][2] + 3, 23, 23, jobIcons[GameDatabase.storeChars[i].job - 1 + 12]);
                    if (GameDatabase.storeChars[i].hp <= 0) drawAt(slots[i][0] + 3, slots[i][2] + 3, 23, 23, jobIcons[GameDatabase.storeChars[i].job - 1 + 6]);
                }
            } else {
                drawAt(slots[i][0] + 10, slots[i][2] + 5, 29, 29, arrowImages[3]);
            }
        }
        // Marks heroes that are not owned yet
        if (GameState.session.stage >= 0 && !noMarks) {
            for (int i = 0; i < 6; i++) {
                if (GameDatabase.storeChars[i].owned != 1) drawAt(slots[i][0] + 20, slots[i][2] + 17, 6, 8, jobIcons[36]);
            }
        }
        // Per-job vertical nudge for the portrait: job 5 at + 5, job 3 at + 11, and all others at
        // + 7.
        if (GameDatabase.storeChars[selected].job == 5) drawImage(left + 16, panelY + 5, jobIcons[GameDatabase.storeChars[selected].job - 1]);
        else if (GameDatabase.storeChars[selected].job == 3) drawImage(left + 16, panelY + 11, jobIcons[GameDatabase.storeChars[selected].job - 1]);
        else drawImage(left + 16, panelY + 7, jobIcons[GameDatabase.storeChars[selected].job - 1]);

        // Caption placement inside the frame drawn at (left + 16, panelY + 77): job 6 shifts left
        // to x + 27, job 3 drops to y + 86.
        if (GameDatabase.storeChars[selected].job == 6) drawImage(left + 27, panelY + 85, jobIcons[GameDatabase.storeChars[selected].job - 1 + 24]);
        else if (GameDatabase.storeChars[selected].job == 3) drawImage(left + 33, panelY + 86, jobIcons[GameDatabase.storeChars[selected].job - 1 + 24]);
        else drawImage(left + 33, panelY + 85, jobIcons[GameDatabase.storeChars[selected].job - 1 + 24]);

        drawLogo();
    }

    // Filled frame with corner pieces and thin edge strips
    public void drawFrame(int x, int y, int w, int h) {
        // The fill goes down first so the corners and strips draw over it.
        graphics.setColor(172, 145, 89);
        graphics.fillRect(x, y, w, h);
        drawAt(x, y, 9, 9, charImages[5]);
        drawAt(x + w - 9, y, 9, 9, charImages[7]);
        drawAt(x, y + h - 9, 9, 9, charImages[6]);
        drawAt(x + w - 9, y + h - 9, 9, 9, charImages[8]);
        // One 1 × 3 strip per pixel between the 9-pixel corners, so w - 18 columns; w 60 gives 42.
        // The bottom strip lands at y + h - 4.
        for (int i = 0; i < w - 18; i++) {
            drawAt(x + 9 + i, y + 1, 1, 3, charImages[9]);
            drawAt(x + 9 + i, y + h - 9 + 5, 1, 3, charImages[9]);
        }
        // Side strips work the same way down h - 18 rows, at x + 1 and x + w - 4.
        for (int i = 0; i < h - 18; i++) {
            drawAt(x + 1, y + 9 + i, 3, 1, charImages[10]);
            drawAt(x + w - 4, y + 9 + i, 3, 1, charImages[10]);
        }
    }

    /**
     * Redraws the member list for the party cursor, then shows the text for the current step about
     * the hero at selected. Step 2 leads to 1 or 4, and step 3 revives and returns to 0.
     */
    public void showUnitInfo(int selected, boolean flag) {
        sortieHintShown = false;

        drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);

        // Item names are looked up by id; an id of zero or less shows blank padding instead.
        Entry entry = game.getDatabase().getStoreItem(GameDatabase.storeChars[selected].weapon);
        String weapon = new String(entry.name);
        String horse;
        if (GameDatabase.storeChars[selected].horse > 0) {
            Entry entry2 = game.getDatabase().getStoreItem(GameDatabase.storeChars[selected].horse);
            horse = new String(entry2.name);
        } else {
            horse = "        ";
        }
        String tactic;
        if (GameDatabase.storeChars[selected].tactic > 0) {
            Entry entry2 = game.getDatabase().getStoreItem(GameDatabase.storeChars[selected].tactic);
            tactic = new String(entry2.name);
        } else {
            tactic = "      ";
        }
        if (GameDatabase.storeChars[selected].accessory > 0) {
            Entry entry2 = game.getDatabase().getStoreItem(GameDatabase.storeChars[selected].accessory);
            new String(entry2.name);
        } else {
            String accessory = "    ";
        }
        String gear;
        if (GameDatabase.storeChars[selected].gear > 0) {
            Entry entry2 = game.getDatabase().getStoreItem(GameDatabase.storeChars[selected].gear);
            gear = new String(entry2.name);
        } else {
            gear = "        ";
        }
        String mask;
        if (GameDatabase.storeChars[selected].mask > 0) {
            // maskId counts from 1, so index 0 of Strings.maskNames belongs to maskId 1.
            mask = Strings.maskNames[GameDatabase.storeChars[selected].mask - 1];
        } else {
            mask = "      ";
        }

        // Stats and equipment summary; awaitingConfirm is set so the panel waits for a confirm.
        if (GameStageEngine.phase == 0) {
            wrapText(new StringBuffer().append("\u4f53\u529b#[").append(GameDatabase.storeChars[selected].maxHp).append("]&").append("\u653b\u51fb\u529b").append("#[")
                    .append(GameDatabase.storeChars[selected].damage).append("]&").append("\u5fc5\u6740\u6280").append("#[")
                    .append(GameDatabase.storeChars[selected].special).append("]&|\r\n")
                    .append("\u6b66\u5668").append(":#").append(weapon).append("&")
                    .append("\u9a6c").append(":#").append(horse).append("&|")
                    .append("\u9762\u5177").append(":#").append(mask).append("&|\r\n")
                    .append("\u5175\u6cd5").append(":#").append(tactic).append("&")
                    .append("\u88c5\u5907").append(":#").append(gear).append("&|")
                    .toString());
            awaitingConfirm = true;
            game.setSoftKeys("\u786e\u8ba4", "\u53d6\u6d88");
        } else if (GameStageEngine.phase == 2) {
            // A revive costs 500 gold. With 500 or more, the step moves to 1 with a prompt; below
            // that, the step moves to 4 with a notice and only one soft key.
            if (GameDatabase.userInfo.gold >= 500) {
                GameStageEngine.phase = 1;
                wrapText(new StringBuffer().append("#[").append(GameDatabase.storeChars[selected].name)
                        .append("]& \u4e3b\u89d2\u9635\u4ea1\u3002|\r\n")
                        .append("\u8981\u590d\u6d3b\u4e3b\u89d2\u9700\u8981\u6d88\u8017#[500\u91d1\u5e01]\u3002|\r\n")
                        .append("#\u8981\u590d\u6d3b\u5417?|\r\n")
                        .toString());
                awaitingConfirm = true;
                game.setSoftKeys("\u786e\u8ba4", "\u53d6\u6d88");
            } else {
                GameStageEngine.phase = 4;
                wrapText("\u4e3b\u89d2\u9635\u4ea1\u3002|\r\n\u590d\u6d3b\u8d39\u7528\u4e0d\u8db3\u3002");
                awaitingConfirm = true;
                game.setSoftKeys("\u786e\u8ba4", Strings.emptyLabel);
            }
        } else if (GameStageEngine.phase == 3) {
            GameStageEngine.phase = 0;
            // Revive restores hp and mp to their maxima and saves the hero before gold is taken,
            // then saves the user record holding the reduced gold.
            GameDatabase.storeChars[selected].hp = GameDatabase.storeChars[selected].maxHp;
            GameDatabase.storeChars[selected].mp = GameDatabase.storeChars[selected].maxMp;
            game.getDatabase().saveUserChar(GameDatabase.storeChars[selected]);
            GameDatabase.userInfo.gold -= 500;
            game.getDatabase().saveUserInfo();
            wrapText(new StringBuffer().append("#[").append(GameDatabase.storeChars[selected].name).append("]&  ").append("\u590d\u6d3b\u4e86\u3002").append("|").toString());
            awaitingConfirm = true;
            game.setSoftKeys("\u786e\u8ba4", Strings.emptyLabel);
        } else if (GameStageEngine.phase == 10 || Guide.step == 0) {
            wrapText("1.\u51fa\u6218\u70b9\u786e\u8ba4\u952e \r\n2.\u53bb\u5546\u5e97 \r\n3.\u88c5\u5907\u9762\u5177");
            sortieHintShown = true;
            awaitingConfirm = true;
            GameStageEngine.phase = 6;
            game.setSoftKeys("\u51fa\u6218", "\u53d6\u6d88");
            return;
        }
    }

    /**
     * Repaints the overlays and the text panel with the current awaitingConfirm, without touching
     * the step.
     */
    public void refreshLayout(int selected, boolean flag) {
        drawScenery();
        drawInfoLines(awaitingConfirm);
    }

    /**
     * Purchase dialog keyed on GameStageEngine.phase. It uses hero fields and gold but changes ownership and
     * gold only at step 3.
     */
    public void confirmPurchase(int selected, boolean flag) {
        if (GameStageEngine.phase == 0) {
            // Heroes 0, 1 and 2 show a fixed base label. Others show a fixed label if owned, or
            // their price if not, followed by the player's gold and the job description.
            if (selected != 0 && selected != 1 && selected != 2) {
                if (GameDatabase.storeChars[selected].owned == 1)
                    wrapText(new StringBuffer().append("#[").append(GameDatabase.storeChars[selected].name).append("]&|#")
                            .append("\u8d2d\u4e70").append("&/").append("\u62e5\u6709").append("#")
                            .append(GameDatabase.userInfo.gold).append("\\|\r\n")
                            .append(Strings.jobDescriptions[GameDatabase.storeChars[selected].job - 1]).toString());
                else
                    wrapText(new StringBuffer().append("#[").append(GameDatabase.storeChars[selected].name).append("]&|#")
                            .append(GameDatabase.storeChars[selected].price).append("&/").append("\u62e5\u6709").append("#")
                            .append(GameDatabase.userInfo.gold).append("\\|\r\n")
                            .append(Strings.jobDescriptions[GameDatabase.storeChars[selected].job - 1]).toString());
            } else {
                wrapText(new StringBuffer().append("#[").append(GameDatabase.storeChars[selected].name).append("]&|#")
                        .append("\u57fa\u672c").append("&/").append("\u62e5\u6709").append("#")
                        .append(GameDatabase.userInfo.gold).append("\\|\r\n")
                        .append(Strings.jobDescriptions[GameDatabase.storeChars[selected].job - 1]).toString());
            }
            awaitingConfirm = false;
            game.setSoftKeys("\u8d2d\u4e70", "\u8fd4\u56de");
        } else if (GameStageEngine.phase == 1) {
            // With enough gold, a confirmation lists the base weapon and stats, and the step stays
            // 1. With too little gold, an owned hero moves to step 3 with one of two messages
            // chosen by job 1 to 3 or not, while an unowned one moves to step 2.
            if (GameDatabase.userInfo.gold >= GameDatabase.storeChars[selected].price) {
                Entry r1 = game.getDatabase().getStoreItem(GameDatabase.storeChars[selected].weapon);
                wrapText(new StringBuffer().append("#[").append(GameDatabase.storeChars[selected].name).append("]&").append("\u8981\u8d2d\u4e70\u5417?")
                        .append("|\r\n")
                        .append("\u57fa\u672c\u6b66\u5668").append(" #[").append(r1.name).append("]& ")
                        .append("\u4f53\u529b\u503c").append(" #[").append(GameDatabase.storeChars[selected].maxHp).append("]&|\r\n")
                        .append("\u653b\u51fb\u529b").append("#[").append(GameDatabase.storeChars[selected].damage).append("]& ")
                        .append("\u5fc5\u6740\u6280").append(" #[").append(GameDatabase.storeChars[selected].special).append("]&")
                        .toString());
                awaitingConfirm = true;
                game.setSoftKeys("\u786e\u8ba4", "\u53d6\u6d88");
            } else {
                if (GameDatabase.storeChars[selected].owned == 1) {
                    if (GameDatabase.storeChars[selected].job != 1 && GameDatabase.storeChars[selected].job != 2 && GameDatabase.storeChars[selected].job != 3) {
                        GameStageEngine.phase = 3;
                        wrapText("\u5df2\u7ecf\u8d2d\u4e70\u7684\u4e3b\u89d2\u3002");
                        awaitingConfirm = false;
                        game.setSoftKeys("\u786e\u8ba4", Strings.emptyLabel);
                        return;
                    }
                    GameStageEngine.phase = 3;
                    wrapText("\u521d\u59cb\u89d2\u8272\u3002");
                    awaitingConfirm = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.emptyLabel);
                    return;
                }
                GameStageEngine.phase = 2;
                wrapText("\u94b1\u5e01\u4e0d\u8db3\u3002");
                awaitingConfirm = false;
                game.setSoftKeys("\u786e\u8ba4", Strings.emptyLabel);
            }
        } else {
            // Step 2 moves to step 3 with a message chosen by job; only the job 1 to 3 message
            // leaves awaitingConfirm true.
            if (GameStageEngine.phase == 2) {
                if (GameDatabase.storeChars[selected].job == 1 || GameDatabase.storeChars[selected].job == 2 || GameDatabase.storeChars[selected].job == 3) {
                    GameStageEngine.phase = 3;
                    wrapText("\u521d\u59cb\u89d2\u8272\u3002");
                    awaitingConfirm = true;
                    game.setSoftKeys("\u786e\u8ba4", Strings.emptyLabel);
                    return;
                }
                GameStageEngine.phase = 3;
                wrapText("\u5df2\u7ecf\u8d2d\u4e70\u7684\u4e3b\u89d2\u3002");
                awaitingConfirm = false;
                game.setSoftKeys("\u786e\u8ba4", Strings.emptyLabel);
                return;
            } else if (GameStageEngine.phase == 3) {
                // Completes the purchase: count, ownership and gold change in memory first. Then
                // the hero, its base weapon when the lookup returns one, the store copy and the
                // user record are saved in that order. The step stays 3 afterwards.
                game.getSoundManager().requestSound(2, false, SoundManager.KIND_MENU, 2);
                GameDatabase.userInfo.partySize++;
                GameDatabase.storeChars[selected].owned = 1;
                GameDatabase.userInfo.gold -= GameDatabase.storeChars[selected].price;
                game.getDatabase().saveUserChar(GameDatabase.storeChars[selected]);
                Entry r1 = game.getDatabase().getStoreItem(GameDatabase.storeChars[selected].weapon);
                if (r1 != null) {
                    game.getDatabase().saveUserItem(r1);
                }
                game.getDatabase().saveStoreChar(GameDatabase.storeChars[selected]);
                game.getDatabase().saveUserInfo();
                wrapText(new StringBuffer().append("#[").append(GameDatabase.storeChars[selected].name).append("]&")
                        .append("\u4e3b\u89d2\u8d2d\u4e70\u5b8c\u6210\u3002").append("|").toString());
                awaitingConfirm = false;
                game.setSoftKeys("\u786e\u8ba4", Strings.emptyLabel);
                return;
            }
        }
    }

    /**
     * Repaints only the text panel with the current confirm state.
     */
    public void redrawDialog(int selected, boolean flag) {
        drawInfoLines(awaitingConfirm);
    }

    // Maps the item kind code to a filter mode, then filters the item list by it
    public void filterByKind(char kind) {
        // Comparisons run in order, so if two kind codes were equal, the first one matched wins. A
        // kind matching none gives mode 5, for example, yet the list is still filtered by the raw
        // kind.
        if (kind == GameDatabase.weaponCode) itemKind = 1;
        else if (kind == GameDatabase.armorCode) itemKind = 2;
        else if (kind == GameDatabase.potionCode) itemKind = 3;
        else if (kind == GameDatabase.charmCode) itemKind = 4;
        else itemKind = 5;
        game.getDatabase().filterItemsByCode(kind);
    }

    // Eight item slots starting at first; a selected 'W' item gets a red or blue swatch
    public void drawItemGrid(int page, int first) {
        // Same panel placement as drawCharacterPanel. The visible window starts at item first, and
        // the selected item is first + page.
        int left = 34;
        int panelY = 86;
        int minY = 42;
        if (minY < 29) minY = 29;
        if (panelY + charImages[2].getHeight() + 5 > 298) {
            panelY -= panelY + charImages[2].getHeight() + 5 - 298;
        }
        if (panelY < minY + charImages[0].getHeight() - 5 + 1) {
            panelY = minY + charImages[0].getHeight() - 5 + 1;
        }

        // Two columns 25 pixels apart and four rows 24 apart; cell i - first holds item i.
        int[][] cells = {
            {left + 104, panelY + 13},
            {left + 129, panelY + 13},
            {left + 104, panelY + 37},
            {left + 129, panelY + 37},
            {left + 104, panelY + 61},
            {left + 129, panelY + 61},
            {left + 104, panelY + 85},
            {left + 129, panelY + 85}
        };

        drawScenery();
        drawTitle();
        drawAt(34, panelY, 86, 124, charImages[2]);
        drawImageRegion(120, panelY, charImages[2]);

        // Scroll arrows appear only when there are more than eight items.
        if (8 < GameDatabase.filteredCount) {
            drawImage(left + 151, panelY + 10, charImages[23]);
            drawImage(left + 151, panelY + 100, charImages[24]);
        }
        drawFrame(left + 11, panelY + 72, 70, 28);
        if (charImages[19] == null) System.out.println("null");

        for (int i = first; i < 8 + first; i++) {
            // The selected cell gets the highlight frame. For kind 'W', it also gets an 18-pixel
            // swatch, red for an even iconId and blue for an odd one, which the icon is drawn over
            // next.
            if (page + first == i && GameDatabase.filteredCount > 0) {
                if (GameDatabase.filteredItems[page + first].type == 'W') {
                    if (GameDatabase.filteredItems[page + first].code % 2 == 0) {
                        drawAt(cells[i - first][0] - 3, cells[i - first][1] - 3, 24, 24, charImages[19]);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(cells[i - first][0], cells[i - first][1], 18, 18);
                    }
                    if (GameDatabase.filteredItems[page + first].code % 2 == 1) {
                        drawAt(cells[i - first][0] - 3, cells[i - first][1] - 3, 24, 24, charImages[19]);
                        graphics.setColor(0, 0, 255);
                        graphics.fillRect(cells[i - first][0], cells[i - first][1], 18, 18);
                    }
                } else {
                    drawAt(cells[i - first][0] - 3, cells[i - first][1] - 3, 24, 24, charImages[19]);
                }
            } else {
                drawAt(cells[i - first][0] - 3, cells[i - first][1] - 3, 24, 24, charImages[18]);
            }

            // Icons are drawn only for existing items, from the selected set for the chosen cell.
            // iconId must be at least 7, because it indexes the sets at iconId - 7.
            if (i < GameDatabase.filteredCount && i < 8 + first) {
                if (page + first == i) drawAt(cells[i - first][0] + 1, cells[i - first][1] + 1, 16, 16, selectedItemIcons[GameDatabase.filteredItems[i].code - 7]);
                else drawAt(cells[i - first][0] + 1, cells[i - first][1] + 1, 16, 16, itemIcons[GameDatabase.filteredItems[i].code - 7]);
            }
        }

        // The large picture and name image need at least one item, because they read items[page +
        // first].
        if (GameDatabase.filteredCount > 0) {
            drawAt(left + 16, panelY + 14, 58, 51, itemPictures[GameDatabase.filteredItems[page + first].code - 7]);
            graphics.setColor(0, 0, 0);
            int nameIndex = GameDatabase.filteredItems[page + first].code;
            // Ids below 28 map to iconId - 7, and ids from 28 up map to iconId - 8. Ids 27 and 28
            // therefore both use index 20, and id 30 uses 22.
            if (nameIndex >= 28) nameIndex -= 8;
            else nameIndex -= 7;
            // Centers the name image on the frame's midpoint, left + 11 + 35 = 80; a 40-pixel
            // image starts at x 60.
            drawAt(left + 11 + (35 - bojinImages[nameIndex].getWidth() / 2), panelY + 81, 0, 0, bojinImages[nameIndex]);
        }
        drawLogo();
    }

    /*
     * Runs the shop purchase flow and the equip-on-hero flow as state machines keyed on GameStageEngine.phase,
     * and draws the message panel, the framed mask-selection box and centered text through the shared
     * static graphics context. Each call to purchaseItem or useItemOnHero reads the current state, may
     * change GameDatabase stocks, money and hero stats, shows a message, sets both soft-key labels through
     * game.setSoftKeys, and persists changes through game.getDatabase(). refreshView and refreshItemView
     * then draw the text panel, passing awaitingConfirm to it. The image loaders fill the static image
     * arrays, always calling getImage between loadGroup and unloadGroup of group 19 or 25.
     */

    /**
     * Advances the shop one step per call. State 6 shows a menu message; state 0 shows the item's
     * name, price, the player's money and its description; state 1 checks the item and either
     * prompts to buy or moves to a refusal state (2 or 7); state 2 applies the purchase. Item
     * index selects GameDatabase.filteredItems[index]; flag is not read.
     */
    public void purchaseItem(int index, boolean flag)
    {
        // Both flags are reset first, so they reflect only what this call decides.
        Drawer.sortieHintShown = false;
        Screen.showCount = false;
        // State 4 is handled exactly like state 0, the item description view.
        if(GameStageEngine.phase == 4)
        {
            GameStageEngine.phase = 0;
        }
        // For stock items the index is raised by one while stockCount is chosen and lowered
        // again afterwards. Example: index 3 becomes 4, so stockCount = stock31 * 2 and
        // countDoubled = 1; index 2 becomes 3, so stockCount = stock30 and countDoubled = 0.
        if(GameDatabase.filteredItems[index].type == 'R')
        {
            index++;
            Screen.showCount = true;
            if(index == 0)
            {
                this.stockCount = GameDatabase.userInfo.itemCounts[0];
            }
            if(index == 1)
            {
                this.stockCount = GameDatabase.userInfo.itemCounts[1];
            }
            if(index == 2)
            {
                this.stockCount = GameDatabase.userInfo.itemCounts[2];
            }
            if(index == 3)
            {
                this.stockCount = GameDatabase.userInfo.itemCounts[3];
            }
            if(index == 4)
            {
                this.stockCount = GameDatabase.userInfo.itemCounts[4] * 2;
                this.countDoubled = 1;
            } else
            {
                this.countDoubled = 0;
            }
            index--;
        }
        // State 6 returns early, so none of the item-specific branches below run for it.
        if(GameStageEngine.phase == 6)
        {
            Drawer.sortieHintShown = true;
            wrapText("1.\u51fa\u6218\u70b9\u786e\u8ba4\u952e \r\n2.\u53bb\u5546\u5e97 \r\n3.\u88c5\u5907\u9762\u5177");
            Drawer.awaitingConfirm = false;
            Screen.showCount = false;
            game.setSoftKeys("\u51fa\u6218", "\u53d6\u6d88");
            return;
        }
        if(GameStageEngine.phase == 0)
        {
            // The description table is indexed by item code minus 7, so code 27 reads entry 20;
            // item codes below 7 would give a negative index.
            wrapText((new StringBuffer())
                .append("#[").append(GameDatabase.filteredItems[index].name)
                .append("]&|#").append(GameDatabase.filteredItems[index].price)
                .append("&/").append("\u62e5\u6709").append("#")
                .append(GameDatabase.userInfo.gold).append("\\|\r\n")
                .append(Strings.itemDescriptions[GameDatabase.filteredItems[index].code - 7]).toString());
            Drawer.awaitingConfirm = false;
            // In sortie mode the right soft key carries a different label; the left key is the
            // same either way.
            if(Config.sortieMode)
            {
                game.setSoftKeys("\u8d2d\u4e70", "\u51fa\u6218");
            } else
            {
                game.setSoftKeys("\u8d2d\u4e70", "\u53d6\u6d88");
            }
        } else
        if(GameStageEngine.phase == 1)
        {
            // purchased == 1 marks a non-consumable that was already bought; it goes to state 2
            // with a message.
            if(GameDatabase.filteredItems[index].purchased != 1)
            {
                if(GameDatabase.userInfo.gold >= GameDatabase.filteredItems[index].price)
                {
                    // Code 32 is turned away here even when the player has enough money, leaving
                    // state 2 with a prompt.
                    if(GameDatabase.filteredItems[index].code == 32)
                    {
                        GameStageEngine.phase = 2;
                        wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e70\u3002|\r\n").append("\u73b0\u5728\u8be5\u9053\u5177\u8fd8\u672a\u5f00\u542f\u3002\u8981\u4e70\u5165\u5417?").toString());
                        Drawer.awaitingConfirm = false;
                        Screen.showCount = false;
                        game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                        return;
                    }
                    wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[index].name).append("]&").append("\u8981\u4e70\u5165\u5417?").append("|\r\n").toString());
                    game.setSoftKeys("\u786e\u8ba4", "\u53d6\u6d88");
                    Drawer.awaitingConfirm = true;
                    // Stock items ('R') stay in state 1 after the prompt, while all other items
                    // move to state 5.
                    if(GameDatabase.filteredItems[index].type == 'R')
                    {
                        GameStageEngine.phase = 1;
                    } else
                    {
                        GameStageEngine.phase = 5;
                    }
                } else
                {
                    // Not enough money moves to state 7 and shows a message; money and stock are
                    // not changed.
                    GameStageEngine.phase = 7;
                    wrapText("\u94b1\u5e01\u4e0d\u8db3\u3002");
                    Drawer.awaitingConfirm = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                }
            } else
            {
                GameStageEngine.phase = 2;
                wrapText("\u5df2\u8d2d\u4e70\u7684\u9053\u5177\u3002");
                Drawer.awaitingConfirm = false;
                game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
            }
        } else
        if(GameStageEngine.phase == 2)
        {
            // Codes 27 to 30 each add 2 to their own stock, capped at 10; code 31 adds 1, capped
            // at 5. Example: stock27 of 9 becomes 11, is set back to 9, stockCapHit becomes true
            // and the method returns before the sound, the money deduction and the saves.
            if(GameDatabase.filteredItems[index].code == 27)
            {
                GameDatabase.userInfo.itemCounts[0] += 2;
                if(GameDatabase.userInfo.itemCounts[0] > 10)
                {
                    GameDatabase.userInfo.itemCounts[0] -= 2;
                    this.stockCapHit = true;
                    wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                this.stockCount = GameDatabase.userInfo.itemCounts[0];
                this.stockCapHit = false;
            } else
            if(GameDatabase.filteredItems[index].code == 28)
            {
                GameDatabase.userInfo.itemCounts[1] += 2;
                if(GameDatabase.userInfo.itemCounts[1] > 10)
                {
                    GameDatabase.userInfo.itemCounts[1] -= 2;
                    this.stockCapHit = true;
                    wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                this.stockCount = GameDatabase.userInfo.itemCounts[1];
                this.stockCapHit = false;
            } else
            if(GameDatabase.filteredItems[index].code == 29)
            {
                GameDatabase.userInfo.itemCounts[2] += 2;
                if(GameDatabase.userInfo.itemCounts[2] > 10)
                {
                    GameDatabase.userInfo.itemCounts[2] -= 2;
                    this.stockCapHit = true;
                    wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                this.stockCount = GameDatabase.userInfo.itemCounts[2];
                this.stockCapHit = false;
            } else
            if(GameDatabase.filteredItems[index].code == 30)
            {
                GameDatabase.userInfo.itemCounts[3] += 2;
                if(GameDatabase.userInfo.itemCounts[3] > 10)
                {
                    GameDatabase.userInfo.itemCounts[3] -= 2;
                    this.stockCapHit = true;
                    wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                this.stockCount = GameDatabase.userInfo.itemCounts[3];
                this.stockCapHit = false;
            } else
            if(GameDatabase.filteredItems[index].code == 31)
            {
                GameDatabase.userInfo.itemCounts[4]++;
                if(GameDatabase.userInfo.itemCounts[4] > 5)
                {
                    GameDatabase.userInfo.itemCounts[4]--;
                    this.stockCapHit = true;
                    wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                // Doubled so the displayed count stays on the same scale as the other stocks.
                this.stockCount = GameDatabase.userInfo.itemCounts[4] * 2;
                this.stockCapHit = false;
            }
            // Reached for every item that passed the stock caps, including items with codes
            // outside 27 to 31, which change no stock.
            game.getSoundManager().requestSound(2, false, SoundManager.KIND_MENU, 2);
            GameDatabase.userInfo.purchaseCount++;
            // Consumables are never marked purchased, so state 1 lets them be bought again; any
            // other type is marked 1 and state 1 refuses it afterwards.
            if(GameDatabase.filteredItems[index].type != GameDatabase.potionCode)
            {
                GameDatabase.filteredItems[index].purchased = 1;
            }
            // Money was checked against the price in state 1; this branch subtracts the price
            // without checking again.
            GameDatabase.userInfo.gold -= GameDatabase.filteredItems[index].price;
            // The item, its store entry and the user record are all saved, so money, purchase
            // count and the purchased mark are written together.
            game.getDatabase().saveUserItem(GameDatabase.filteredItems[index]);
            game.getDatabase().saveStoreItem(GameDatabase.filteredItems[index]);
            game.getDatabase().saveUserInfo();
            wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[index].name).append("]&").append("\u8d2d\u4e70\u5b8c\u6210\u3002").append("|").toString());
            Drawer.awaitingConfirm = false;
            game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
        }
    }

    /**
     * Draws the overlays and then the text panel using the current awaitingConfirm; index and flag
     * are not read.
     */
    public void refreshView(int index, boolean flag)
    {
        drawScenery();
        drawInfoLines(Drawer.awaitingConfirm);
    }

    /**
     * State 0 shows the hero's stamina, attack, special skill and equipment names. State 6
     * compares the item with the hero's matching slot to pick a sub-state, then acts on it: a
     * refusal message ends in state 7, while an upgrade applies the item's stat changes, charges
     * money if the player can pay, and ends in state 8.
     */
    public void useItemOnHero(int heroIndex, int itemIndex, boolean flag)
    {
        // The weapon name is always looked up; horse, tactic and gear are looked up only when
        // their code is above 0, otherwise runs of spaces keep the message layout.
        Entry entry = game.getDatabase().getStoreItem(GameDatabase.storeChars[heroIndex].weapon);
        String weapon = new String(entry.name);
        String horse;
        if(GameDatabase.storeChars[heroIndex].horse > 0)
        {
            Entry entry2 = game.getDatabase().getStoreItem(GameDatabase.storeChars[heroIndex].horse);
            horse = new String(entry2.name);
        } else
        {
            horse = "        ";
        }
        String tactic;
        if(GameDatabase.storeChars[heroIndex].tactic > 0)
        {
            Entry entry2 = game.getDatabase().getStoreItem(GameDatabase.storeChars[heroIndex].tactic);
            tactic = new String(entry2.name);
        } else
        {
            tactic = "      ";
        }
        if(GameDatabase.storeChars[heroIndex].accessory > 0)
        {
            Entry entry2 = game.getDatabase().getStoreItem(GameDatabase.storeChars[heroIndex].accessory);
            new String(entry2.name);
        } else
        {
            String accessory = "    ";
        }
        String gear;
        if(GameDatabase.storeChars[heroIndex].gear > 0)
        {
            Entry entry2 = game.getDatabase().getStoreItem(GameDatabase.storeChars[heroIndex].gear);
            gear = new String(entry2.name);
        } else
        {
            gear = "        ";
        }
        String mask;
        if(GameDatabase.storeChars[heroIndex].mask > 0)
        {
            // Mask codes are 1-based with 0 meaning none, so mask 3 reads maskNames[2].
            mask = Strings.maskNames[GameDatabase.storeChars[heroIndex].mask - 1];
        } else
        {
            mask = "      ";
        }
        if(GameStageEngine.phase == 0)
        {
            wrapText((new StringBuffer())
                .append("\u4f53\u529b#[").append(GameDatabase.storeChars[heroIndex].maxHp)
                .append("]&").append("\u653b\u51fb\u529b")
                .append("#[").append(GameDatabase.storeChars[heroIndex].damage)
                .append("]&").append("\u5fc5\u6740\u6280")
                .append("#[").append(GameDatabase.storeChars[heroIndex].special)
                .append("]&|\r\n").append("\u6b66\u5668")
                .append(":#").append(weapon).append("&")
                .append("\u9a6c").append(":#").append(horse).append("&|")
                .append("\u9762\u5177").append(":#").append(mask)
                .append("&|\r\n").append("\u5175\u6cd5")
                .append(":#").append(tactic).append("&")
                .append("\u88c5\u5907").append(":#").append(gear)
                .append("&|").toString());
            Drawer.awaitingConfirm = false;
            game.setSoftKeys("\u786e\u8ba4", "\u53d6\u6d88");
        } else
        if(GameStageEngine.phase == 6)
        {
            // Weapons must match the hero's weaponClass, otherwise the state becomes 1. Same code
            // gives 4, a higher item code gives 5 (apply), a lower one gives 2. Example: hero
            // weapon 8 and item code 10 give state 5.
            if(GameDatabase.filteredItems[itemIndex].type == 'W')
            {
                if(GameDatabase.filteredItems[itemIndex].heroId == GameDatabase.storeChars[heroIndex].job)
                {
                    if(GameDatabase.storeChars[heroIndex].weapon == GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 4;
                    } else
                    if(GameDatabase.storeChars[heroIndex].weapon < GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 5;
                    } else
                    if(GameDatabase.storeChars[heroIndex].weapon > GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 2;
                    }
                } else
                {
                    GameStageEngine.phase = 1;
                }
            } else
            if(GameDatabase.filteredItems[itemIndex].type == 'A')
            {
                // Code ranges pick the slot: up to 20 is a horse, 21 to 22 a tactic, 23 to 24 a
                // stamina restore, 25 to 26 gear. An 'A' item above 26 leaves the state at 6,
                // which ends in the last branch below.
                if(GameDatabase.filteredItems[itemIndex].code <= 20)
                {
                    if(GameDatabase.storeChars[heroIndex].horse == GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 4;
                    } else
                    if(GameDatabase.storeChars[heroIndex].horse < GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 5;
                    } else
                    if(GameDatabase.storeChars[heroIndex].horse > GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 3;
                    }
                } else
                if(GameDatabase.filteredItems[itemIndex].code <= 22)
                {
                    if(GameDatabase.storeChars[heroIndex].tactic == GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 4;
                    } else
                    if(GameDatabase.storeChars[heroIndex].tactic < GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 5;
                    } else
                    if(GameDatabase.storeChars[heroIndex].tactic > GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 3;
                    }
                } else
                if(GameDatabase.filteredItems[itemIndex].code <= 24)
                {
                    // Stamina restores are allowed only below 20; at 20 or more the state stays 6.
                    if(20 > GameDatabase.storeChars[heroIndex].maxHp)
                    {
                        GameStageEngine.phase = 5;
                    } else
                    {
                        GameStageEngine.phase = 6;
                    }
                } else
                if(GameDatabase.filteredItems[itemIndex].code <= 26)
                {
                    if(GameDatabase.storeChars[heroIndex].gear == GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 4;
                    } else
                    if(GameDatabase.storeChars[heroIndex].gear < GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 5;
                    } else
                    if(GameDatabase.storeChars[heroIndex].gear > GameDatabase.filteredItems[itemIndex].code)
                    {
                        GameStageEngine.phase = 3;
                    }
                }
            }
            // Every refusal sub-state shows its own message and ends in state 7 with the confirm
            // labels.
            if(GameStageEngine.phase == 1)
            {
                wrapText("\u4e0d\u80fd\u4f7f\u7528\u8fd9\u4e2a\u6b66\u5668\u3002");
                Drawer.awaitingConfirm = false;
                GameStageEngine.phase = 7;
                game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
            } else
            if(GameStageEngine.phase == 2)
            {
                wrapText("\u62e5\u6709\u7684\u6b66\u5668\u66f4\u597d\u3002");
                Drawer.awaitingConfirm = false;
                GameStageEngine.phase = 7;
                game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
            } else
            if(GameStageEngine.phase == 3)
            {
                wrapText("\u62e5\u6709\u7684\u5b9d\u7269\u66f4\u597d\u3002");
                Drawer.awaitingConfirm = false;
                GameStageEngine.phase = 7;
                game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
            } else
            if(GameStageEngine.phase == 4)
            {
                wrapText("\u5df2\u7ecf\u62e5\u6709\u3002");
                Drawer.awaitingConfirm = false;
                GameStageEngine.phase = 7;
                game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
            } else
            if(GameStageEngine.phase == 5)
            {
                if(GameDatabase.userInfo.gold < GameDatabase.filteredItems[itemIndex].price) { } else if(GameDatabase.filteredItems[itemIndex].type == 'W')
                {
                    // Take back the bonuses of the weapon currently held before applying the new one
                    if(GameDatabase.storeChars[heroIndex].weapon > 6)
                    {
                        // Bonuses are read from GameDatabase.itemTemplates at code minus 1, so weapon 8
                        // reads weapons[7]; codes 6 and below have nothing removed.
                        GameDatabase.storeChars[heroIndex].agility += GameDatabase.itemTemplates[GameDatabase.storeChars[heroIndex].weapon - 1].agilityCost;
                        GameDatabase.storeChars[heroIndex].accuracy -= GameDatabase.itemTemplates[GameDatabase.storeChars[heroIndex].weapon - 1].accuracyBonus;
                        GameDatabase.storeChars[heroIndex].damage -= GameDatabase.itemTemplates[GameDatabase.storeChars[heroIndex].weapon - 1].attackBonus;
                    }
                    // Agility is reduced by agilityCost while accuracy and attack gain their
                    // bonuses, the reverse of the removal above.
                    GameDatabase.storeChars[heroIndex].agility -= GameDatabase.filteredItems[itemIndex].agilityCost;
                    GameDatabase.storeChars[heroIndex].accuracy += GameDatabase.filteredItems[itemIndex].accuracyBonus;
                    GameDatabase.storeChars[heroIndex].damage += GameDatabase.filteredItems[itemIndex].attackBonus;
                    GameDatabase.storeChars[heroIndex].weapon = GameDatabase.filteredItems[itemIndex].code;
                } else
                if(GameDatabase.filteredItems[itemIndex].type == 'A')
                {
                    if(GameDatabase.filteredItems[itemIndex].code <= 20)
                    {
                        // Leaving horse 19 takes away 1 move and 1 dodge before the new horse's
                        // bonuses are added.
                        if(GameDatabase.storeChars[heroIndex].horse == 19)
                        {
                            GameDatabase.storeChars[heroIndex].fallSpeed--;
                            GameDatabase.storeChars[heroIndex].dodge--;
                        }
                        GameDatabase.storeChars[heroIndex].fallSpeed += GameDatabase.filteredItems[itemIndex].speedBonus;
                        GameDatabase.storeChars[heroIndex].dodge += GameDatabase.filteredItems[itemIndex].dodgeBonus;
                        GameDatabase.storeChars[heroIndex].horse = GameDatabase.filteredItems[itemIndex].code;
                    } else
                    if(GameDatabase.filteredItems[itemIndex].code <= 22)
                    {
                        // Leaving tactic 21 takes away 3 tacticPower before the new tactic's bonus
                        // is added.
                        if(GameDatabase.storeChars[heroIndex].tactic == 21)
                        {
                            GameDatabase.storeChars[heroIndex].powerLevel -= 3;
                        }
                        GameDatabase.storeChars[heroIndex].tactic = GameDatabase.filteredItems[itemIndex].code;
                        GameDatabase.storeChars[heroIndex].powerLevel += GameDatabase.filteredItems[itemIndex].tacticBonus;
                    } else
                    if(GameDatabase.filteredItems[itemIndex].code <= 24)
                    {
                        // Stamina is capped at 20. Example: stamina 15 plus a gain of 10 gives 20,
                        // not 25.
                        GameDatabase.storeChars[heroIndex].maxHp = Math.min(20, GameDatabase.storeChars[heroIndex].maxHp + GameDatabase.filteredItems[itemIndex].hpBonus);
                    } else
                    if(GameDatabase.filteredItems[itemIndex].code <= 26)
                    {
                        if(GameDatabase.storeChars[heroIndex].gear == 25)
                        {
                            GameDatabase.storeChars[heroIndex].defense -= GameDatabase.itemTemplates[GameDatabase.storeChars[heroIndex].gear - 1].defenseBonus;
                        }
                        GameDatabase.storeChars[heroIndex].gear = GameDatabase.filteredItems[itemIndex].code;
                        GameDatabase.storeChars[heroIndex].defense += GameDatabase.filteredItems[itemIndex].defenseBonus;
                    }
                }
                // The stat changes above are made only when the money suffices. On success the price is
                // subtracted, the item is flagged in ownedWeapons or ownedArmor by item index, a
                // sound plays and hero, item, store item and user records are saved.
                if(GameDatabase.userInfo.gold >= GameDatabase.filteredItems[itemIndex].price)
                {
                    wrapText((new StringBuffer()).append("#[").append(GameDatabase.filteredItems[itemIndex].name).append("]&").append("\u8d2d\u4e70").append(",|\r\n").append("\u4ee5\u53ca\u6388\u4e88").append("#[").append(GameDatabase.storeChars[heroIndex].name).append("]\\").append("\u3002|\r\n").toString());
                    Drawer.awaitingConfirm = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                    GameDatabase.userInfo.gold -= GameDatabase.filteredItems[itemIndex].price;
                    if(GameDatabase.filteredItems[itemIndex].type == GameDatabase.weaponCode)
                    {
                        GameDatabase.userInfo.ownedWeapons[itemIndex] = 1;
                    } else
                    if(GameDatabase.filteredItems[itemIndex].type == GameDatabase.armorCode)
                    {
                        GameDatabase.userInfo.ownedArmor[itemIndex] = 1;
                    }
                    game.getSoundManager().requestSound(2, false, SoundManager.KIND_MENU, 2);
                    game.getDatabase().saveUserChar(GameDatabase.storeChars[heroIndex]);
                    game.getDatabase().saveUserItem(GameDatabase.filteredItems[itemIndex]);
                    game.getDatabase().saveStoreItem(GameDatabase.filteredItems[itemIndex]);
                    game.getDatabase().saveUserInfo();
                } else
                {
                    wrapText("\u94b1\u5e01\u4e0d\u8db3\u3002");
                    Drawer.awaitingConfirm = false;
                    game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
                }
                // Both outcomes, paid or not, end in state 8.
                GameStageEngine.phase = 8;
            } else
            if(GameStageEngine.phase == 6)
            {
                wrapText("\u6700\u5927\u4f53\u529b\u503c\u3002");
                Drawer.awaitingConfirm = false;
                GameStageEngine.phase = 7;
                game.setSoftKeys("\u786e\u8ba4", Strings.rightKeyLabel);
            }
        }
    }
    /**
     * Draws only the text panel; none of the three parameters is read.
     */
    public void refreshItemView(int index, int otherIndex, boolean flag)
    {
        drawInfoLines(Drawer.awaitingConfirm);
    }

    /**
     * Draws a 160 by 160 frame at (40, 80) around center x 120, showing the selected mask's image,
     * arrow marks, its description lines, the owned count and a status line. The right soft key
     * always closes; the left one offers equip only when the mask is owned and not already worn by
     * the hero (BattleController2.character.mask).
     */
    public void drawItemPanel()
    {
        int centerX = 120;
        int frameX = centerX - 80;
        int frameY = 80;
        drawFrame2(frameX, frameY, 160, 160);
        drawImage(centerX - 25, frameY + 11, bandImagesB[BattleController.selected]);
        Drawer.graphics.setColor(255, 255, 0);
        drawText(centerX - 33 - stringWidth2("<<", -1), frameY + 30, "<<");
        drawText(centerX + 33, frameY + 30, ">>");
        String[] lines = BallScene.split(Strings.maskDescriptions[BattleController.selected], "\r\n");
        Drawer.graphics.setColor(255, 255, 255);
        // The first description line starts at y = 80 + 12 + 48 + 6 + 20 - 15 = 151; each
        // following line is 18 pixels lower, and the count line comes right after the last one.
        int lineY = frameY + 12 + 48 + 6 + 20 - 15;
        int length = lines.length;
        for(int lineIndex = 0; lineIndex < length; lineIndex++)
        {
            drawText(centerX - stringWidth2(lines[lineIndex], -1) / 2, lineY, lines[lineIndex]);
            lineY += 18;
        }

        String countText = (new StringBuffer()).append("[").append("\u62e5\u6709").append(GameDatabase.userInfo.counters[BattleController.selected]).append("\u4e2a]").toString();
        Drawer.graphics.setColor(0, 255, 64);
        drawText(centerX - stringWidth2(countText, -1) / 2, lineY, countText);
        // Hero masks are 1-based, so the 0-based selection is compared with mask - 1; a hero with
        // mask 0 gives -1 and never matches.
        if(BattleController.selected == BattleController2.character.mask - 1)
        {
            Drawer.graphics.setColor(255, 255, 191);
            // The status line sits at y = 80 + 160 - 46 + 20 = 214, independent of how many
            // description lines were drawn.
            drawText(centerX - stringWidth2("\u73b0\u5728\u88c5\u5907\u4e2d\u3002", -1) / 2, frameY + 160 - 46 + 20, "\u73b0\u5728\u88c5\u5907\u4e2d\u3002");
            game.setSoftKeys("", "\u5173\u95ed");
        } else
        if(GameDatabase.userInfo.counters[BattleController.selected] == 0)
        {
            game.setSoftKeys("", "\u5173\u95ed");
        } else
        {
            Drawer.graphics.setColor(255, 255, 191);
            drawText(centerX - stringWidth2("\u662f\u5426\u88c5\u5907?", -1) / 2, frameY + 160 - 46 + 20, "\u662f\u5426\u88c5\u5907?");
            game.setSoftKeys("\u88c5\u5907", "\u5173\u95ed");
        }
    }

    /**
     * The second argument is ignored; width always comes from MainCanvas.font, not from the font
     * currently set on graphics.
     */
    private int stringWidth2(String text, int unused)
    {
        return MainCanvas.font.stringWidth(text);
    }

    // Fills the box and draws its border from the corner and edge tiles of frameImage
    private void drawFrame2(int x, int y, int width, int height)
    {
        // The interior is filled in black inset by 19 pixels on every side; a 160 by 160 frame
        // fills 122 by 122 at (x + 19, y + 19).
        Drawer.graphics.setColor(0, 0, 0);
        Drawer.graphics.fillRect(x + 19, y + 19, width - 38, height - 38);
        // The offsets are zeroed only while the frame is drawn and restored at the end, so callers
        // see them unchanged.
        int savedOffsetX = Drawer.drawOffsetX;
        int savedOffsetY = Drawer.drawOffsetY;
        Drawer.drawOffsetX = 0;
        Drawer.drawOffsetY = 0;
        // Four 19 by 19 corner tiles are copied from the sheet's corners at (0,0), (109,0), (0,71)
        // and (109,71).
        drawClipped(frameImage, x, y, 19, 19, 0, 0);
        drawClipped(frameImage, x + width - 19, y, 19, 19, 109, 0);
        drawClipped(frameImage, x, y + height - 19, 19, 19, 0, 71);
        drawClipped(frameImage, x + width - 19, y + height - 19, 19, 19, 109, 71);
        int cursorX = x + 19;
        int remainingWidth = width - 38;
        int bottomY = (y + height) - 19;
        // Top and bottom edges are tiled from source x 19 in 90-pixel pieces, then one shorter
        // piece. Example: width 160 leaves 122, drawn as 90 and then 32.
        for(; remainingWidth > 90; remainingWidth -= 90) {
            drawClipped(frameImage, cursorX, y, 90, 19, 19, 0);
            drawClipped(frameImage, cursorX, bottomY, 90, 19, 19, 71);
            cursorX += 90;
        }
        if(remainingWidth > 0) {
            drawClipped(frameImage, cursorX, y, remainingWidth, 19, 19, 0);
            drawClipped(frameImage, cursorX, bottomY, remainingWidth, 19, 19, 71);
        }
        int cursorY = y + 19;
        int remainingHeight = height - 38;
        int rightX = (x + width) - 19;
        // Left and right edges are tiled from source y 19 in 52-pixel pieces, then one shorter
        // piece. Example: height 160 leaves 122, drawn as 52, 52 and then 18.
        for(; remainingHeight > 52; remainingHeight -= 52) {
            drawClipped(frameImage, x, cursorY, 19, 52, 0, 19);
            drawClipped(frameImage, rightX, cursorY, 19, 52, 109, 19);
            cursorY += 52;
        }
        if(remainingHeight > 0) {
            drawClipped(frameImage, x, cursorY, 19, remainingHeight, 0, 19);
            drawClipped(frameImage, rightX, cursorY, 19, remainingHeight, 109, 19);
        }
        Drawer.drawOffsetX = savedOffsetX;
        Drawer.drawOffsetY = savedOffsetY;
    }

    public void drawText(int x, int y, String text)
    {
        // Anchor 20 is the MIDP TOP | LEFT combination (16 + 4), so x and y give the text's
        // top-left corner.
        Drawer.graphics.drawString(text, x, (y - 2) - fontPadding, 20);
    }

    public void drawCenteredText(int y, String text)
    {
        // Centers within a fixed 240-pixel width using the font set on graphics; text wider than
        // 240 gives a negative x.
        int x = (SCREEN_WIDTH - Drawer.graphics.getFont().stringWidth(text)) / 2;
        Drawer.graphics.drawString(text, x, (y - 2) - fontPadding, 20);
    }

    /**
     * The 1-based hero picks 16 consecutive images starting at (hero - 1) * 16: hero 3 reads
     * 32 to 47. Heroes 1 to 5 also take two extras at 96 + (hero - 1) * 2, so hero 3 reads 100
     * and 101; hero 6 reads 80 to 95 plus four extras at 106 to 109. Exceptions are caught and
     * printed.
     */
    public void loadMaskImages(int hero)
    {
        try
        {
            imageLoader.loadGroup((byte)19);
            for(int index = 0; index <= 15; index++)
            {
                sharedImages[index] = imageLoader.getImage((byte)19, index + (hero - 1) * 16);
            }

            if(hero >= 1 && hero <= 5)
            {
                extraMaskImages[0] = imageLoader.getImage((byte)19, 96 + (hero - 1) * 2);
                extraMaskImages[1] = imageLoader.getImage((byte)19, 97 + (hero - 1) * 2);
            } else
            if(hero == 6)
            {
                for(int index = 0; index <= 3; index++)
                {
                    extraMaskImages[index] = imageLoader.getImage((byte)19, index + 106);
                }

            }
            imageLoader.unloadGroup((byte)19);
        }
        catch(Exception ex)
        {
            System.out.println("CreateMask() Error!");
        }
    }

    /**
     * Variant picks the slots and source range: 10 fills slots 0 to 4 from 0 to 4, 11 fills 0 to 4
     * from 5 to 9, 19 fills slots 2 to 4 from 10 to 12, and 25 fills 0 to 6 from 13 to 19. Other
     * variants load nothing, though the group is still loaded and unloaded.
     */
    public void loadCharacterImages(int charIndex, int variant, boolean withWeapons)
    {
        try
        {
            imageLoader.loadGroup((byte)25);
            if(variant == 10)
            {
                for(int index = 0; index <= 4; index++)
                {
                    characterImages[charIndex][index] = imageLoader.getImage((byte)25, index);
                }

            } else
            if(variant == 11)
            {
                for(int index = 0; index <= 4; index++)
                {
                    characterImages[charIndex][index] = imageLoader.getImage((byte)25, index + 5);
                }

            } else
            if(variant == 19)
            {
                for(int index = 2; index <= 4; index++)
                {
                    characterImages[charIndex][index] = imageLoader.getImage((byte)25, index + 8);
                }

            } else
            if(variant == 25)
            {
                for(int index = 0; index <= 6; index++)
                {
                    characterImages[charIndex][index] = imageLoader.getImage((byte)25, index + 13);
                }

            }
            imageLoader.unloadGroup((byte)25);
            // Weapon images for variant 11 are loaded only when withWeapons is set, after group 25 has
            // been unloaded.
            if(variant == 11 && withWeapons)
            {
                loadHwangWeaponImages(charIndex);
            }
        }
        catch(Exception ex)
        {
            System.out.println("HwangImgInit() Error");
        }
    }

    /**
     * Releases the slots the loader fills for the same variant: 19 clears slots 2 to 4, any other
     * variant clears 0 to 4, and 25 or above also clears 5 and 6. Variant 11 with withWeapons set also
     * releases the weapon images, matching the loader.
     */
    public void releaseCharacterImages(int charIndex, int variant, boolean withWeapons)
    {
        for(int slot = 0; slot < 5; slot++)
        {
            if(variant == 19)
            {
                if(slot < 3)
                {
                    characterImages[charIndex][slot + 2] = null;
                }
            } else
            {
                characterImages[charIndex][slot] = null;
            }
        }

        if(variant >= 25)
        {
            characterImages[charIndex][5] = null;
            characterImages[charIndex][6] = null;
        }
        if(variant == 11 && withWeapons)
        {
            releaseHwangWeaponImages(charIndex);
        }
    }

    /*
     * Manages the battle screen's images and draws its backdrop, bottom bar and HUD. The load and
     * release methods fill and clear slots in the static image tables from numbered resource sets
     * through the loader, using the same loadGroup, getImage, unloadGroup pattern. Each release method clears
     * exactly the slots its load method fills. The drawWorldNScreen methods run drawStageBackdrop, then
     * drawHud and drawBottomBar, all drawing through the shared static graphics and offsets. HUD, bar,
     * scroll and distance drawing read and write battle state held in BattleController and GameDatabase,
     * so drawing also changes that state.
     */
    /**
     * Per-layout vertical shifts: drawStageBackdrop reads entries 0 to 24, and index 15 raises the
     * castle scroll and distance text.
     */
    public static int layoutShiftY[];
    /**
     * Frame counter for the distance marker's two-image blink; drawDistanceMarker advances it and
     * wraps it.
     */
    private static byte animFrame;
    int primaryValue;
    int secondaryValue;
    long timestamp;
    Image[] popupImages = new Image[6];
    int[] slots = {1, 2, 3, 4, 5, 6};
    private int step = 0;
    public static int modeIndex;
    static int tickCount;

    /**
     * Fills slots 0 to 3 of the given secondaryImages row from set entries 0 to 3. Any exception
     * stops loading at that point, leaves later slots unchanged and only prints a message; every
     * loader below works the same way.
     */
    private void loadHwangWeaponImages(int index) {
        try {
            imageLoader.loadGroup((byte) 27);
            for (int i = 0; i <= 3; i++) {
                secondaryImages[index][i] = imageLoader.getImage((byte) 27, i);
            }
            imageLoader.unloadGroup((byte) 27);
        } catch (Exception e) {
            System.out.println("HwangWeaponImgInit() Error");
        }
    }

    public void releaseHwangWeaponImages(int index) {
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
            imageLoader.loadGroup((byte) 20);
            characterImages[index][0] = imageLoader.getImage((byte) 20, 0);
            characterImages[index][1] = imageLoader.getImage((byte) 20, 1);
            secondaryImages[5][0] = imageLoader.getImage((byte) 20, 2);
            secondaryImages[5][1] = imageLoader.getImage((byte) 20, 3);
            secondaryImages[6][0] = imageLoader.getImage((byte) 20, 4);
            secondaryImages[6][1] = imageLoader.getImage((byte) 20, 5);
            secondaryImages[6][2] = imageLoader.getImage((byte) 20, 6);
            for (int i = 7; i <= 10; i++) {
                secondaryImages[i][0] = imageLoader.getImage((byte) 20, 7 + (i - 7) * 2);
                secondaryImages[i][1] = imageLoader.getImage((byte) 20, 8 + (i - 7) * 2);
            }
            imageLoader.unloadGroup((byte) 20);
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
            imageLoader.loadGroup((byte) 22);
            for (int i = 0; i <= 2; i++) {
                effectImageSet[i] = imageLoader.getImage((byte) 22, i);
            }
            if (withExtra) {
                effectImageSet[3] = imageLoader.getImage((byte) 22, 3);
            }
            imageLoader.unloadGroup((byte) 22);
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
            imageLoader.loadGroup((byte) 32);
            for (int i = 0; i <= 3; i++) {
                comboImages[i] = imageLoader.getImage((byte) 32, i);
            }
            imageLoader.unloadGroup((byte) 32);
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
            imageLoader.loadGroup((byte) 31);
            for (int i = 0; i <= 3; i++) {
                auroraImages[i] = imageLoader.getImage((byte) 31, i);
            }
            imageLoader.unloadGroup((byte) 31);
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
            imageLoader.loadGroup((byte) 23);
            characterImages[index][2] = imageLoader.getImage((byte) 23, frame - 1);
            characterImages[index][3] = imageLoader.getImage((byte) 23, frame + 1);
            characterImages[index][4] = imageLoader.getImage((byte) 23, frame + 3);
            characterImages[index][5] = imageLoader.getImage((byte) 23, frame + 1);
            characterImages[index][6] = imageLoader.getImage((byte) 23, frame + 5);
            imageLoader.unloadGroup((byte) 23);
        } catch (Exception e) {
            System.out.println("FriendlyNpcInit() Error");
        }
    }

    public void releaseFriendlyNpcImages(int index) {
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
            imageLoader.loadGroup((byte) 16);
            if (type == 3) {
                secondaryImages[index][0] = imageLoader.getImage((byte) 16, 0);
                secondaryImages[index][1] = imageLoader.getImage((byte) 16, 0);
            } else if (type == 2) {
                secondaryImages[index][0] = imageLoader.getImage((byte) 16, 1);
                secondaryImages[index][1] = imageLoader.getImage((byte) 16, 2);
                secondaryImages[index][2] = imageLoader.getImage((byte) 16, 3);
            }
            imageLoader.unloadGroup((byte) 16);
        } catch (Exception e) {
            System.out.println("BottomFireInit() Error");
        }
    }

    /**
     * The slot count follows the load method: 3 for type 2, 2 for type 3, none otherwise.
     */
    public void releaseBottomFireImages(int index, int type) {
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
            imageLoader.loadGroup((byte) 34);
            if (type == 14) {
                for (int i = 0; i <= 2; i++) {
                    weaponImages[index][i] = imageLoader.getImage((byte) 34, i);
                    secondaryImages[index][i] = imageLoader.getImage((byte) 34, i);
                }
            } else if (type == 12) {
                weaponImages[index][0] = imageLoader.getImage((byte) 34, 4);
                secondaryImages[index][0] = imageLoader.getImage((byte) 34, 4);
            } else if (type == 13) {
                weaponImages[index][0] = imageLoader.getImage((byte) 34, 6);
                secondaryImages[index][0] = imageLoader.getImage((byte) 34, 6);
            } else if (type == 15) {
                weaponImages[index][0] = imageLoader.getImage((byte) 34, 8);
                secondaryImages[index][0] = imageLoader.getImage((byte) 34, 8);
            }
            imageLoader.unloadGroup((byte) 34);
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
            imageLoader.loadGroup((byte) 17);
            characterImages[index][0] = imageLoader.getImage((byte) 17, 0);
            characterImages[index][1] = imageLoader.getImage((byte) 17, 1);
            characterImages[index][2] = imageLoader.getImage((byte) 17, 2);
            characterImages[index][3] = imageLoader.getImage((byte) 17, 3);
            characterImages[index][4] = imageLoader.getImage((byte) 17, 5);
            characterImages[index][5] = imageLoader.getImage((byte) 17, 4);
            characterImages[index][6] = imageLoader.getImage((byte) 17, 5);
            imageLoader.unloadGroup((byte) 17);
        } catch (Exception e) {
            System.out.println("BullNpcInit() Error");
        }
    }

    public void releaseBullNpcImages(int index) {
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
            imageLoader.loadGroup((byte) 26);
            for (int i = 0; i <= 6; i++) {
                characterImages[0][i] = imageLoader.getImage((byte) 26, i);
            }
            imageLoader.unloadGroup((byte) 26);
        } catch (Exception e) {
            System.out.println("HwangInit() Error");
        }
    }

    public void loadMadokiImages(int index, int type) {
        try {
            imageLoader.loadGroup((byte) 29);
            // Each type has a pair of entries: type 16 reads 0 and 1, type 17 reads 2 and 3, and type
            // 18 reads 4 and 5.
            int base = (type - 16) * 2;
            characterImages[index][0] = imageLoader.getImage((byte) 29, base);
            characterImages[index][1] = imageLoader.getImage((byte) 29, base + 1);
            // Slots 2 to 4 take entries 6 to 8, the same for every type.
            for (int i = 2; i <= 4; i++) {
                characterImages[index][i] = imageLoader.getImage((byte) 29, i + 4);
            }
            if (type == 18) {
                characterImages[index][5] = imageLoader.getImage((byte) 29, 9);
            } else if (type == 17) {
                secondaryImages[index][0] = imageLoader.getImage((byte) 29, 10);
            }
            imageLoader.unloadGroup((byte) 29);
        } catch (Exception e) {
            System.out.println("MadokiImgInit() Error");
        }
    }

    /**
     * Type must match the value passed to loadMadokiImages, so that the extra slot it filled is
     * cleared.
     */
    public void releaseMadokiImages(int index, int type) {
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
            imageLoader.loadGroup((byte) 30);
            for (int i = 0; i <= 3; i++) {
                ninjaImages[i] = imageLoader.getImage((byte) 30, i);
                characterImages[index][i] = imageLoader.getImage((byte) 30, i + 4);
            }
            characterImages[index][5] = imageLoader.getImage((byte) 30, 8);
            characterImages[index][10] = imageLoader.getImage((byte) 30, 9);
            characterImages[index][11] = imageLoader.getImage((byte) 30, 10);
            imageLoader.unloadGroup((byte) 30);
        } catch (Exception e) {
            System.out.println("NinjaInit() Error");
        }
    }

    public void releaseNinjaImages(int index) {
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
            imageLoader.loadGroup((byte) 28);
            for (int i = 0; i <= 9; i++) {
                characterImages[0][i] = imageLoader.getImage((byte) 28, i);
            }
            secondaryImages[0][0] = imageLoader.getImage((byte) 28, 10);
            secondaryImages[0][1] = imageLoader.getImage((byte) 28, 11);
            imageLoader.unloadGroup((byte) 28);
        } catch (Exception e) {
            System.out.println("MadoBossInit() Error");
        }
    }

    public void releaseMadoBossImages() {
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
            imageLoader.loadGroup((byte) 21);
            for (int i = 0; i <= 9; i++) {
                characterImages[0][i] = imageLoader.getImage((byte) 21, i);
            }
            imageLoader.unloadGroup((byte) 21);
        } catch (Exception e) {
            System.out.println("DongTakInit() Error");
        }
    }

    public void releaseDongTakImages() {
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
            imageLoader.loadGroup((byte) 18);
            for (int i = 0; i <= 4; i++) {
                characterImages[index][i] = imageLoader.getImage((byte) 18, i);
            }
            imageLoader.unloadGroup((byte) 18);
        } catch (Exception e) {
            System.out.println("CastleGateInit() Error");
        }
    }

    public void releaseCastleGateImages(int index) {
        for (int i = 0; i < 5; i++) {
            characterImages[index][i] = null;
        }
        System.gc();
    }

    /**
     * Draws the bottom bar before the HUD, while the other worlds draw the HUD first.
     */
    void drawWorld1Screen(int hp, int exp, int level, int stage)
    {
        drawStageBackdrop(1, stage);
        drawBottomBar(GameDatabase.userInfo.gold);
        drawHud(1, stage, hp, exp, 0, level);
    }

    void drawWorld2Screen(int hp, int exp, int level, int stage)
    {
        drawStageBackdrop(2, stage);
        drawHud(2, stage, hp, exp, 0, level);
        drawBottomBar(GameDatabase.userInfo.gold);
    }

    void drawWorld3Screen(int hp, int exp, int level, int stage)
    {
        drawStageBackdrop(3, stage);
        drawHud(3, stage, hp, exp, 0, level);
        drawBottomBar(GameDatabase.userInfo.gold);
    }

    /**
     * After the HUD and bar, the castle scroll is drawn only for stage below 4. Scroll mode 1
     * follows BattleController.scrollX with walking set, mode 0 pins the scroll to 0, and any other
     * mode draws no scroll.
     */
    void drawWorld4Screen(int hp, int exp, int level, int scrollMode, int stage)
    {
        drawStageBackdrop(4, stage);
        drawHud(4, stage, hp, exp, 0, level);
        drawBottomBar(GameDatabase.userInfo.gold);
        if (stage < 4) {
            if (scrollMode == 1) {
                drawCastleScroll(BattleController.scrollX, true);
            }
            if (scrollMode == 0) {
                drawCastleScroll(0, false);
            }
        }
    }

    /**
     * travel에 따라 217 간격으로 성문 배경을 반복해서 그린다.
     */
    void drawCastleScroll(int travel, boolean walking) {
        int base = 0;

        // Clamping writes back into BattleController.scrollX, so the shared scroll position never
        // goes below 0. While mapMode is 0 it also never goes past action.maxScroll.
        if (travel <= 0) {
            BattleController.scrollX = 0;
            travel = 0;
        } else if (travel >= BattleController.stageProgress.maxScroll && BattleController.mapMode == 0) {
            BattleController.scrollX = BattleController.stageProgress.maxScroll;
            travel = BattleController.stageProgress.maxScroll;
        }

        // The remainder shifts every tile left by twice its value. For example, travel 300 gives base
        // 83 and moves every piece 166 pixels left. Four repeats at 217-pixel spacing cover the
        // screen.
        if (travel % 217 > 0)
            base = travel % 217;
        for (int i = 0; i < 4; i++) {
            drawImage(7 + i * 217 - base * 2, 195 - layoutShiftY[15], backgroundImages[12]);
            drawImage(40 + i * 217 - base * 2, 192 - layoutShiftY[15], backgroundImages[11]);
            drawImage(92 + i * 217 - base * 2, 197 - layoutShiftY[15], backgroundImages[12]);
            drawImage(122 + i * 217 - base * 2, 197 - layoutShiftY[15], backgroundImages[13]);
            drawImage(172 + i * 217 - base * 2, 195 - layoutShiftY[15], backgroundImages[10]);

            drawImage(182 + i * 217 - base * 2, 185 - layoutShiftY[15], effectImages[45]);
        }
        // Loads the door image from its resource path on every call that meets this condition; a
        // failure only prints a message.
        if (travel > 5000 && !walking && BattleController.mapMode == 0) {
            try {
                drawImage(195, 135, Image.createImage("/img/up_castle_door_right_1.png"));
            } catch (Exception e) {
                System.out.println("Scroll Back() Error");
            }
        }
    }

    /** "n/goal米" and the blinking goal marker. */
    public void drawDistanceMarker(int distance, int goal) {
        String distanceStr = "";
        graphics.setColor(250, 0, 0);
        // In mapMode 0 the text shows progress against the goal. Otherwise it shows distance divided
        // by 20, so 400 displays as 20, followed by a fixed suffix character.
        if (BattleController.mapMode == 0)
            distanceStr = distance + "/" + goal + "\u7c73";
        else
            distanceStr = distance / 20 + "\u7c73";
        drawText(10, 227 - layoutShiftY[15] - 20, distanceStr);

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

    void drawWorld5Screen(int hp, int exp, int level, int stage)
    {
        drawStageBackdrop(5, stage);
        drawHud(5, stage, hp, exp, 0, level);
        drawBottomBar(GameDatabase.userInfo.gold);
    }

    /**
     * 월드별 배경 그리기 (세로 오프셋을 적용한 뒤 되돌린다)
     */
    public void drawStageBackdrop(int world, int stage) {
        // The lookup uses the world and stage as passed, before the remap below. For example, world 2
        // with stage 3 reads entry 7.
        int drawY = layoutShiftY[(world - 1) * 5 + (stage - 1)];
        // Every world except 4 switches to the tile layout on stage 5.
        if (world != 4 && stage == 5) world = 5;
        drawBackground();
        drawOffsetX -= 0;
        // Shifts all drawing up by the looked-up amount for this one layout and restores it
        // afterwards, so other layers keep their position.
        drawOffsetY -= drawY;
        switch (world) {
            case 1: drawDecor(stage); break;
            case 2: drawBackground(stage); break;
            case 3: drawLayout(stage); break;
            case 4: drawFixedSprites(stage); break;
            case 5: drawTiles(stage); break;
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
        if (BallScene.hasteActive || BattleController.hidden) return;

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
        // The first slot shows 金疮药's icon when it is non-zero and 还魂丹's otherwise. The count
        // is half their sum, so 3 and 1 display as 2.
        if (GameDatabase.userInfo.itemCounts[0] != 0 || GameDatabase.userInfo.itemCounts[1] != 0) {
            if (GameDatabase.userInfo.itemCounts[0] != 0)
                drawImage(9, y + 4, bonusImages[0]);
            else
                drawImage(9, y + 4, bonusImages[1]);
            drawNumber((GameDatabase.userInfo.itemCounts[0] + GameDatabase.userInfo.itemCounts[1]) / 2, 11, y + 11);
        }
        if (GameDatabase.userInfo.itemCounts[3] != 0) {
            drawImage(33, y + 4, bonusImages[3]);
            drawNumber(GameDatabase.userInfo.itemCounts[3] / 2, 35, y + 11);
        }
        if (GameDatabase.userInfo.itemCounts[2] != 0) {
            drawImage(57, y + 4, bonusImages[2]);
            drawNumber(GameDatabase.userInfo.itemCounts[2] / 2, 59, y + 11);
        }

        drawImage(26, y + 14, effectImages[18]);
        drawImage(51, y + 14, effectImages[19]);
        drawImage(74, y + 14, effectImages[20]);

        graphics.setColor(250, 250, 250);
        drawText(x, y + 4, goldText);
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

    /** HP and EXP bars (or the training score) of world/stage. */
    void drawHud(int world, int stage, int hp, int exp, int shift, int level) {
        if (BallScene.hasteActive || BattleController.hidden)
            return;

        if (BattleController.showScore) {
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
            int newHp = game.getBattleController().scaleY(BattleController2.character.hp, BattleController2.character.maxHp);
            int newMp = game.getBattleController().scaleX(BattleController2.character.mp, BattleController2.character.maxMp);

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

            // The second gauge on the right appears for world 4 with stage 4, any stage 5, or world
            // 5. It shows bossBarLength capped at 59 pixels.
            if ((world == 4 && stage == 4) || stage == 5 || world == 5) {
                int bossBar = game.getBallScene().bossBarLength();
                int x = 240 - effectImages[9].getWidth();
                drawImage(x, 22, effectImages[9]);

                graphics.setColor(174, 147, 92);
                graphics.fillRect(x + 7, 23, 59, 5);
                graphics.setColor(228, 92, 39);
                graphics.fillRect(x + 7, 23, Math.min(bossBar, 59), 5);

                if (bossBar == 1 && blinkCounter % 2 == 1)
                    drawImage(x + 65, 23, effectImages[11]);
                else drawImage(x + 65, 23, effectImages[16]);
            }

            // Advances only in the non-score branch, so blinking pauses while the score is shown.
            blinkCounter = (blinkCounter + 1) % 8;
        }
    }

    /*
     * Lays out stage scenery by making fixed-coordinate drawImage calls with slots from two
     * per-instance image arrays, effectImages and backgroundImages, and draws a centred stage title
     * through an ImageBank. Each draw method takes a stage number and switches on it. It places images
     * at hard-coded x,y pairs, some read from local {x, y} tables and some from loops that step x (and
     * sometimes y) by a fixed pitch. Stage values with no case draw nothing, except the two markers
     * that drawFixedSprites adds after its switch. The static baseX and baseY are shared by all
     * instances and give the x positions of the effectImages[21] markers in every layout.
     */
    // Paints the scenery layers, tiles and the stage title for each stage layout.

    /**
     * Draws stage decor in two passes: a seven-step loop that walks the local coordinate tables,
     * then a per-stage set of single images. Each table holds {x, y} pairs, and each draw inside
     * the loop is guarded by i < the number of pairs it reads, so no table is indexed past its
     * end. A pair added to a table needs its guard raised to match.
     */
    void drawDecor(int stage)
    {
        int stage1_waterWheel_x[][] = {{10,223},{52,212},{113,209},{178,191}};
        int stage2_waterWheel_x[][] = {{10,143},{70,130},{171,143}};
        int stage3_waterWheel_x[][] = {{10,163},{72,170} };
        int stage3_earth_x[][] = {{90,105},{200,125}};
        int stage1_platform_x[][] = { {20,70},{53,58},{48,77},{133,80},{162,83},{183,93}};
        int stage2_platform_x[][] = { {20,80},{48,87},{113,70},{142,73}};
        int stage3_platform_x[][] = { {48,57},{123,65},{152,68} };
        int stage4_platform_x[][] = { {55,80},{75,90},{162,88},{183,98} };
        int stage1_flore_x[][] = { {35,85},{58,100},{142,93},{166,108} };
        int stage4_flore_x[][] = { {90,222},{169,202},{78,126},{160,107},{168,119},{175,109} };
        int stage2_cloud_x[][] = { {90,222},{156,197},{166,175},{211,167},{171,94} };

        int stage4_tree_x[][] = { {20,177},{70,148},{90,158},{110,150},{142,144},{159,162},{174,152} };
        int stage3_cloud_x[][] = { {50,162},{80,190},{130,183},{195,187} };

        // Seven iterations cover the longest table, stage4_tree_x. The case is chosen again on
        // every iteration, which gives the same branch each time because stage does not change.
        for(int i = 0;i < 7;i++)
        {
            switch(stage)
            {
            // For stage 1, i 0 to 3 selects backgroundImages 3 to 6 for the four water-wheel
            // pairs, so the image slot and the coordinate pair advance together.
            case 1:
                // Skipped when the display mode is 1
                if(Config.displayMode != 1 && i < 4)
                {drawImage(stage1_waterWheel_x[i][0],stage1_waterWheel_x[i][1],backgroundImages[i + 3]);}
                if(i < 6)
                {drawImage(stage1_platform_x[i][0],stage1_platform_x[i][1],backgroundImages[2]);}
                // Stage 1 reads all six pairs of stage4_flore_x; the table names do not match the
                // stage being drawn, so go by the case, not the name.
                if(i < 6)
                {drawImage(stage4_flore_x[i][0],stage4_flore_x[i][1],backgroundImages[0]);}
                break;
            case 2:
                // Stage 2 reuses the first two stage1_waterWheel_x pairs shifted 1 left and 10 up.
                // For example {10,223} is drawn at (9,213) with backgroundImages[3].
                if(Config.displayMode != 1 && i < 2)
                {drawImage(stage1_waterWheel_x[i][0] - 1,stage1_waterWheel_x[i][1] - 10,backgroundImages[i + 3]);}
                if(i < 4)
                {drawImage(stage2_platform_x[i][0],stage2_platform_x[i][1],backgroundImages[2]);}
                if(i < 5)
                {drawImage(stage2_cloud_x[i][0],stage2_cloud_x[i][1],backgroundImages[0]);}
                break;
            case 3:
                // Stage 3 shifts each stage2_waterWheel_x pair 15 down and uses images 7 to 9. For
                // example i = 1 takes {70,130}, which is drawn at (70,145) with
                // backgroundImages[8].
                if(Config.displayMode != 1 && i < 3)
                {drawImage(stage2_waterWheel_x[i][0],stage2_waterWheel_x[i][1] + 15,backgroundImages[i + 7]);}
                if(i < 3)
                {drawImage(stage3_platform_x[i][0],stage3_platform_x[i][1],backgroundImages[2]);}
                if(i < 7)
                {drawImage(stage4_tree_x[i][0],stage4_tree_x[i][1],backgroundImages[0]);}
                break;
            case 4:
                // Stage 4 water wheels use images 10 and 11 at the two stage3_waterWheel_x pairs,
                // with no offset.
                if(Config.displayMode != 1 && i < 2)
                {drawImage(stage3_waterWheel_x[i][0],stage3_waterWheel_x[i][1],backgroundImages[i + 10]);}
                if(i < 4)
                {drawImage(stage4_platform_x[i][0],stage4_platform_x[i][1],backgroundImages[2]);}

                if(i < 4)
                {drawImage(stage1_flore_x[i][0],stage1_flore_x[i][1],backgroundImages[1]);}
                // effectImages[38] is placed at both stage3_earth_x pairs.
                if(i < 2)
                {drawImage(stage3_earth_x[i][0],stage3_earth_x[i][1],effectImages[38]);}

                if(i < 4)
                {drawImage(stage3_cloud_x[i][0],stage3_cloud_x[i][1],backgroundImages[0]);}
                break;
            default:
                break;
            }

        }

        // Second pass: fixed single pieces per stage, drawn after the loop has finished. Each case
        // also places the effectImages[21] markers at x = baseX and x = baseY, at rows that differ
        // per stage: 40/56, 40/35, 35/35 and 50/55.
        switch(stage)
        {
        case 1:
            drawImage(44,107,backgroundImages[1]);
            drawImage(29,137,effectImages[39]);
            drawImage(baseX + 0,40,effectImages[21]);
            drawImage(baseY + 0,56,effectImages[21]);
            break;
        case 2:
            drawImage(20,107,backgroundImages[1]);
            drawImage(5,137,effectImages[39]);
            drawImage(185,72,backgroundImages[1]);

            drawImage(baseX + 0,40,effectImages[21]);
            drawImage(baseY + 0,35,effectImages[21]);
            drawImage(113,184,backgroundImages[6]);
            drawImage(178,174,backgroundImages[4]);
            break;
        case 3:
            drawImage(baseX + 0,35,effectImages[21]);
            drawImage(baseY + 0,35,effectImages[21]);
            drawImage(185,79,backgroundImages[1]);
            drawImage(10,67,backgroundImages[1]);
            drawImage(45,77,backgroundImages[1]);
            drawImage(84,92,effectImages[39]);
            break;

        case 4:
            drawImage(baseX + 0,50,effectImages[21]);
            drawImage(baseY + 0,55,effectImages[21]);
            // This is the only read of backgroundImages[13] in the class.
            drawImage(130,190,backgroundImages[13]);
            drawImage(192,195,backgroundImages[12]);
            drawImage(45,125,effectImages[39]);
            break;
        default:
            break;
        }

    }

    /**
     * Draws the ground rows and scattered scenery for stages 1 to 4; other values draw nothing.
     * Rows repeat an image at a 45 or 35 pixel pitch, paired at y 137 and 207 for the 45-pixel
     * rows and at y 152 and 232 for the 35-pixel rows.
     */
    void drawBackground(int stage)
    {
        int i = 0;
        switch(stage)
            {
            case 1:
                // Stage 1 shortens the upper row. Image 0 is drawn at x 69, 114, 159 and 204, and
                // image 1 at x 97, 142 and 187, while the lower row at y 207 runs all five steps.
                for(i = 0; i < 5; i++)
                {
                    if(i < 4)
                    {drawImage(69 + i * 45,137,backgroundImages[0]);}
                    if(i < 3)
                    {drawImage(97 + i * 45,137,backgroundImages[1]);}

                    drawImage(24 + i * 45,207,backgroundImages[0]);
                    drawImage(7 + i * 45,207,backgroundImages[1]);
                }
                // Six steps. Image 7 appears 4 times at y 152 (x 80 to 185) and 5 times at y 232
                // (x 25 to 165). The image 10 diagonal runs from (7,130) at i = 0 to (57,95) at i
                // = 5.
                for(i = 0; i < 6; i++)
                {
                    if(i < 4)
                    {drawImage(80 + i * 35,152,backgroundImages[7]);}

                    if(i < 5)
                    {drawImage(25 + i * 35,232,backgroundImages[7]);}

                    // Diagonal row rising to the left
                    drawImage(7 + i * 10,130 - i * 7,backgroundImages[10]);
                }

                drawImage(33,130,backgroundImages[6]);
                drawImage(64,105,backgroundImages[8]);

                drawImage(10,90,backgroundImages[0]);
                drawImage(38,90,backgroundImages[1]);
                drawImage(93,65,backgroundImages[2]);
                drawImage(188,85,backgroundImages[2]);
                drawImage(123,72,backgroundImages[3]);
                drawImage(145,75,backgroundImages[3]);
                drawImage(74,85,backgroundImages[4]);
                drawImage(83,95,effectImages[39]);

                // The markers follow whatever baseX and baseY hold at draw time, so they can move
                // between frames while the rest of the layout stays fixed.
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 2:
                // Stages 2 and 4 use full rows. Image 0 runs from x 24 to 204 and image 1 from x 7
                // to 187, each at both y 137 and y 207.
                for(i = 0; i < 5; i++)
                {
                    drawImage(24 + i * 45,137,backgroundImages[0]);
                    drawImage(7 + i * 45,137,backgroundImages[1]);

                    drawImage(24 + i * 45,207,backgroundImages[0]);
                    drawImage(7 + i * 45,207,backgroundImages[1]);
                }
                // Image 7 is drawn six times, at x 25 to 200 on both y 152 and y 232.
                for(i = 0; i < 6; i++)
                {
                    drawImage(25 + i * 35,152,backgroundImages[7]);

                    drawImage(25 + i * 35,232,backgroundImages[7]);
                }
                    drawImage(37,110,backgroundImages[4]);
                    drawImage(57,105,backgroundImages[4]);
                    drawImage(20,82,backgroundImages[3]);
                    drawImage(42,85,backgroundImages[3]);
                    drawImage(78,90,backgroundImages[2]);
                    drawImage(68,115,effectImages[39]);
                    drawImage(178,75,backgroundImages[2]);
                    drawImage(118,77,backgroundImages[3]);
                    drawImage(140,80,backgroundImages[3]);

                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 3:
                // Stage 3 builds the rows in two halves with a gap in the middle. For i 0 and 1,
                // the left pieces sit at x 29/46 and 74/91, the right pieces at 119/146 and
                // 164/191, and the edge pieces at x 7 and 213 (7 + 206).
                for(i = 0;i < 2;i++)
                {
                drawImage(29 + i * 45,123,backgroundImages[1]);
                drawImage(46 + i * 45,123,backgroundImages[0]);

                drawImage(29 + i * 45,193,backgroundImages[1]);
                drawImage(46 + i * 45,193,backgroundImages[0]);

                drawImage(119 + i * 45,123,backgroundImages[0]);
                drawImage(146 + i * 45,123,backgroundImages[1]);

                drawImage(119 + i * 45,193,backgroundImages[0]);
                drawImage(146 + i * 45,193,backgroundImages[1]);

                    // Left and right edges
                drawImage(7 + i * 206,137,backgroundImages[1]);
                drawImage(7 + i * 206,207,backgroundImages[1]);
                }

                for(i = 0; i < 4; i++)
                {
                    drawImage(45 + i * 45,138,backgroundImages[7]);
                    drawImage(60 + i * 100,210,backgroundImages[7]);
                    drawImage(35 + i * 145,230,backgroundImages[7]);
                }
                // Side pieces follow: slot 9 on the left and slot 8 on the right at y 168, then
                // effectImages 40 to 43 in left/right pairs at y 141 and 150.
                drawImage(93,208,backgroundImages[12]);

                drawImage(26,168,backgroundImages[9]);
                drawImage(207,168,backgroundImages[8]);
                drawImage(30,141,effectImages[40]);
                drawImage(205,141,effectImages[41]);

                drawImage(6,150,effectImages[42]);
                drawImage(205,150,effectImages[43]);

                drawImage(55,75,backgroundImages[5]);
                drawImage(135,85,backgroundImages[5]);
                drawImage(20,60,backgroundImages[2]);
                drawImage(148,70,backgroundImages[2]);
                drawImage(50,50,backgroundImages[3]);
                drawImage(65,60,backgroundImages[3]);
                drawImage(175,70,backgroundImages[3]);

                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 4:
                // The stage 4 ground matches stage 2 exactly; only the scattered pieces after the
                // loops differ.
                for(i = 0; i < 5; i++)
                {
                    drawImage(24 + i * 45,137,backgroundImages[0]);
                    drawImage(7 + i * 45,137,backgroundImages[1]);

                    drawImage(24 + i * 45,207,backgroundImages[0]);
                    drawImage(7 + i * 45,207,backgroundImages[1]);
                }

                for(i = 0; i < 6; i++)
                {
                    drawImage(25 + i * 35,152,backgroundImages[7]);

                    drawImage(25 + i * 35,232,backgroundImages[7]);
                }
                drawImage(20,115,backgroundImages[4]);
                drawImage(30,62,backgroundImages[3]);
                drawImage(52,65,backgroundImages[3]);
                drawImage(77,93,backgroundImages[5]);
                drawImage(205,110,backgroundImages[5]);
                drawImage(36,90,backgroundImages[2]);
                drawImage(26,115,effectImages[39]);
                drawImage(135,90,backgroundImages[2]);
                drawImage(163,105,backgroundImages[2]);
                drawImage(155,77,backgroundImages[3]);
                drawImage(185,90,backgroundImages[3]);
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);

            break;
            default:
                break;
            }
    }
    /**
     * Alternate stage layouts. Each starts with a y = 188 strip of images 6 and 7 spanning x 10 to
     * 210, then adds pieces from local {x, y} tables. The tables are named stage_1_x to stage_10_x
     * but are shared out by case: case 1 uses tables 1, 3 and 4, case 2 uses 5 and 9, case 3 uses
     * 2 and 6, and case 4 uses 7, 8 and 10. Each loop bound equals the length of the table it
     * reads.
     */
    void drawLayout(int stage)
    {
        int i = 0;
        int stage_1_x[][] = { {15,95},{23,135},{13,140},{15,200} };
        int stage_2_x[][] = { {60,100},{35,140},{23,120},{180,105},{195,95},{215,150} };
        int stage_3_x[][] = { {75,70},{100,60},{185,75} };
        int stage_4_x[][] = { {150,100},{160,110},{170,95} };
        int stage_5_x[][] = { {30,70},{125,60},{160,70} };
        int stage_6_x[][] = { {15,55},{40,60},{180,55} };
        int stage_7_x[][] = { {25,60},{50,65},{160,80},{185,85} };
        int stage_8_x[][] = { {35,85},{130,90},{160,100} };
        int stage_9_x[][] = { {90,90},{100,100},{110,85} };
        int stage_10_x[][] = { {70,90},{85,100},{85,80},{215,102},{210,115} };
        switch(stage)
        {
            case 1:
                // Image 6 is drawn at x 10, 50, 90, 130 and 170, then image 7 closes the strip at
                // x 210.
                for(i = 0; i < 5; i++)
                {
                    drawImage(10 + i * 40,188,backgroundImages[6]);
                }
                drawImage(210,188,backgroundImages[7]);
                drawImage(20,203,backgroundImages[0]); 
                drawImage(20,120,backgroundImages[1]); 
                drawImage(140,110,backgroundImages[11]);
                drawImage(175,105,backgroundImages[11]);
                for(i = 0; i < 4; i++){drawImage(stage_1_x[i][0],stage_1_x[i][1],backgroundImages[10]); }
                // Tables 3 and 4 both hold three pairs, so one loop draws image 2 from one table
                // and image 12 from the other.
                for(i = 0; i < 3; i++){
                    drawImage(stage_3_x[i][0],stage_3_x[i][1],backgroundImages[2]);
                    drawImage(stage_4_x[i][0],stage_4_x[i][1],backgroundImages[12]); }
                drawImage(130,70,backgroundImages[3]); 
                drawImage(150,80,backgroundImages[3]); 
                drawImage(70,115,backgroundImages[4]); 
                drawImage(90,95,effectImages[39]);

                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 2:
                // From case 2 onward the strip is written out one call at a time, with 40 or 20
                // pixel steps and a mix of images 6 and 7 that differs per stage.
                drawImage(10,188,backgroundImages[6]); 
                drawImage(50,188,backgroundImages[7]); 
                drawImage(70,188,backgroundImages[6]); 
                drawImage(110,188,backgroundImages[7]); 
                drawImage(130,188,backgroundImages[6]); 
                drawImage(170,188,backgroundImages[7]); 
                drawImage(190,188,backgroundImages[7]); 
                drawImage(210,188,backgroundImages[7]);

                for(i = 0; i < 3; i++){
                drawImage(stage_5_x[i][0],stage_5_x[i][1],backgroundImages[2]);
                drawImage(stage_9_x[i][0],stage_9_x[i][1],backgroundImages[12]);}
                drawImage(78,102,backgroundImages[11]);
                drawImage(115,97,backgroundImages[11]);

                drawImage(15,130,backgroundImages[4]);
                drawImage(125,115,backgroundImages[5]); 
                drawImage(160,100,effectImages[39]);

                drawImage(64,55,backgroundImages[3]); 
                drawImage(87,60,backgroundImages[3]); 
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 3:
                drawImage(10,188,backgroundImages[6]); 
                drawImage(50,188,backgroundImages[7]); 
                drawImage(70,188,backgroundImages[6]); 
                drawImage(110,188,backgroundImages[7]); 
                drawImage(130,188,backgroundImages[7]); 
                drawImage(150,188,backgroundImages[7]); 
                drawImage(170,188,backgroundImages[7]);
                drawImage(190,188,backgroundImages[7]);
                drawImage(210,188,backgroundImages[7]); 

                // All six stage_2_x pairs take image 10, the same slot case 1 uses for stage_1_x.
                for(i = 0; i < 6; i++){
                    drawImage(stage_2_x[i][0],stage_2_x[i][1],backgroundImages[10]);
                }
                for(i = 0; i < 3; i++){
                    drawImage(stage_6_x[i][0],stage_6_x[i][1],backgroundImages[2]);
                }

                drawImage(70,110,backgroundImages[0]);
                drawImage(30,120,backgroundImages[1]);
                drawImage(150,110,backgroundImages[8]); 
                drawImage(190,120,backgroundImages[9]); 

                drawImage(75,55,backgroundImages[2]); 
                drawImage(150,60,backgroundImages[2]);
                drawImage(90,85,backgroundImages[4]); 
                drawImage(125,85,backgroundImages[5]); 
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 4: 
                drawImage(10,188,backgroundImages[6]); 
                drawImage(50,188,backgroundImages[7]); 
                drawImage(70,188,backgroundImages[6]); 
                drawImage(110,188,backgroundImages[7]); 
                drawImage(130,188,backgroundImages[6]); 
                drawImage(170,188,backgroundImages[7]); 
                drawImage(190,188,backgroundImages[7]); 
                drawImage(210,188,backgroundImages[7]);

                // stage_7_x has four pairs and stage_8_x has three, so the i < 3 guard stops
                // reading the second table one step early.
                for(i = 0; i < 4; i++){
                    drawImage(stage_7_x[i][0],stage_7_x[i][1],backgroundImages[3]);
                    if(i < 3){
                        drawImage(stage_8_x[i][0],stage_8_x[i][1],backgroundImages[2]);
                    }
                }
                // All five stage_10_x pairs take image 12.
                for(i = 0; i < 5; i++){
                    drawImage(stage_10_x[i][0],stage_10_x[i][1],backgroundImages[12]);
                }

                drawImage(85,115,backgroundImages[11]);
                drawImage(190,125,backgroundImages[11]);
                drawImage(25,115,effectImages[39]);
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            default:
                break;
        }
    }
    /**
     * Fixed sprites for stages 1 to 5. For every stage, including values with no case, the two
     * effectImages[21] markers at x = baseX and x = baseY on y 35 are drawn after the switch.
     */
    void drawFixedSprites(int stage)
    {
        int i = 0;
        switch(stage)
        {
        case 1:
            drawImage(45,98,backgroundImages[2]);
            drawImage(191,98,backgroundImages[2]);
            drawImage(67,85,backgroundImages[3]);
            drawImage(131,86,backgroundImages[3]);
            drawImage(152,92,backgroundImages[3]);
            drawImage(20,112,backgroundImages[7]);
            drawImage(30,122,backgroundImages[7]);
            break;
        case 2:
            drawImage(25,98,backgroundImages[2]);
            drawImage(181,83,backgroundImages[2]);
            drawImage(24,76,backgroundImages[3]);
            drawImage(45,82,backgroundImages[3]);
            drawImage(121,71,backgroundImages[3]);
            drawImage(142,77,backgroundImages[3]);
            drawImage(20,137,backgroundImages[7]);
            drawImage(35,127,backgroundImages[7]);
            drawImage(50,137,backgroundImages[7]);
            break;
        case 3:
            drawImage(45,85,backgroundImages[2]);
            drawImage(151,85,backgroundImages[2]);
            drawImage(68,76,backgroundImages[3]);
            drawImage(89,82,backgroundImages[3]);
            drawImage(182,82,backgroundImages[3]);
            drawImage(25,117,backgroundImages[7]);
            drawImage(35,137,backgroundImages[7]);
            drawImage(50,127,backgroundImages[7]);
            drawImage(65,137,backgroundImages[7]);
            drawImage(192,107,backgroundImages[4]);
            break;
        case 4:
            // Stage 4 repeats the drawBackground ground rows but uses backgroundImages[14] on the
            // 35-pixel rows in place of slot 7.
            for(i = 0; i < 5; i++)
                {
                    drawImage(24 + i * 45,137,backgroundImages[0]);
                    drawImage(7 + i * 45,137,backgroundImages[1]);

                    drawImage(24 + i * 45,207,backgroundImages[0]);
                    drawImage(7 + i * 45,207,backgroundImages[1]);
                }

                for(i = 0; i < 6; i++)
                {
                    drawImage(25 + i * 35,152,backgroundImages[14]);

                    drawImage(25 + i * 35,232,backgroundImages[14]);
                }

            drawImage(9,73,backgroundImages[3]);
            drawImage(30,79,backgroundImages[3]);
            drawImage(134,71,backgroundImages[3]);
            drawImage(155,77,backgroundImages[3]);
            drawImage(70,80,backgroundImages[2]);
            drawImage(95,90,backgroundImages[2]);
            drawImage(195,70,backgroundImages[2]);
            drawImage(50,90,backgroundImages[4]);
            drawImage(165,100,backgroundImages[4]);
            drawImage(70,105,backgroundImages[7]);
            drawImage(181,95,effectImages[39]);
            break;
        case 5:
            drawOffsetX -= 0; 
            // The upper row at y 137 is cut short: image 0 runs from x 7 to 142 (four steps) and
            // image 1 from x 35 to 125 (three steps). The lower row at y 207 runs all five steps.
            for(i = 0; i < 5; i++)
                {
                    if(i < 4)
                        {
                        drawImage(7 + 0 + i * 45,137,backgroundImages[0]);
                        if(i < 3)
                            {drawImage(35 + 0 + i * 45,137,backgroundImages[1]);}
                        }
                        drawImage(7 + 0 + i * 45,207,backgroundImages[1]);
                        drawImage(24 + 0 + i * 45,207,backgroundImages[0]);

                }
            drawImage(182,88,backgroundImages[1]);
            drawImage(199,88,backgroundImages[0]);
            drawImage(172,107,backgroundImages[5]);
            // A single loop draws three things. Slot 14 appears four times at y 152 and six times
            // at y 232, and slot 6 forms a diagonal from (172,97) to (222,132), with y growing by
            // 7 as x grows by 10.
            for(i = 0; i < 6; i++){
                if(i < 4)
                {drawImage(25 + i * 35,152,backgroundImages[14]);}
                drawImage(25 + i * 35,232,backgroundImages[14]);
            drawImage(172 + i * 10,97 + i * 7,backgroundImages[6]); }
                drawImage(15,73,backgroundImages[3]);
                drawImage(36,79,backgroundImages[3]);
                drawImage(70,90,backgroundImages[2]);
                drawImage(100,90,effectImages[38]);
                drawImage(15,110,backgroundImages[4]);
                drawImage(30,100,backgroundImages[4]);
                drawImage(50,115,backgroundImages[7]);
                drawImage(185,60,backgroundImages[3]);
                drawImage(120,80,backgroundImages[2]);
                drawImage(150,80,backgroundImages[2]);
                drawImage(130,100,backgroundImages[7]);
                drawImage(155,100,backgroundImages[7]);
                drawImage(115,110,effectImages[39]);
                drawOffsetX += 0;
                break;
        default:
            break;
        }
        drawImage(baseX + 0,35,effectImages[21]);
        drawImage(baseY + 0,35,effectImages[21]);
    }
    /**
     * Draws one tile arrangement. The stage argument is never read, so every stage gets the same
     * layout. The pieces are grouped by image slot 0 to 5, then a loop adds two strips.
     */
    void drawTiles(int stage)
    {
        int i = 0;

        drawImage(55,120,backgroundImages[0]);
        drawImage(152,115,backgroundImages[0]);
        drawImage(43,128,backgroundImages[1]);
        drawImage(172,122,backgroundImages[1]);

        drawImage(50,222,backgroundImages[0]);
        drawImage(145,235,backgroundImages[0]);
        drawImage(202,216,backgroundImages[0]);
        drawImage(39,231,backgroundImages[1]);
        drawImage(90,228,backgroundImages[1]);
        drawImage(135,240,backgroundImages[1]);
        drawImage(158,217,backgroundImages[1]);
        drawImage(197,225,backgroundImages[1]);

        drawImage(9,84,backgroundImages[2]);
        drawImage(35,97,backgroundImages[2]);
        drawImage(171,97,backgroundImages[2]);
        drawImage(197,89,backgroundImages[2]);

        drawImage(37,78,backgroundImages[3]);
        drawImage(57,86,backgroundImages[3]);
        drawImage(112,86,backgroundImages[3]);
        drawImage(133,90,backgroundImages[3]);
        drawImage(169,76,backgroundImages[3]);

        drawImage(20,130,backgroundImages[4]);
        drawImage(35,130,backgroundImages[4]);
        drawImage(80,130,backgroundImages[4]);
        drawImage(190,130,backgroundImages[4]);
        drawImage(205,130,backgroundImages[4]);

        drawImage(13,194,backgroundImages[5]);
        drawImage(34,194,backgroundImages[5]);
        drawImage(70,194,backgroundImages[5]);
        drawImage(168,194,backgroundImages[5]);
        drawImage(188,194,backgroundImages[5]);

        // Nine steps lay image 6 every 4 pixels: x 116 to 148 at y 117 and x 136 to 168 at y 111.
        // The i < 5 guards lay image 7 every 8 pixels over the same spans, at y 113 and y 107, so
        // both images end on the same x.
        for(i = 0; i < 9;i++)
        {
            drawImage(116 + 4 * i,117,backgroundImages[6]);
            drawImage(136 + 4 * i,111,backgroundImages[6]); 
            if(i < 5)
            {
                drawImage(116 + 8 * i,113,backgroundImages[7]);
            }
            if(i < 5)
            {
            drawImage(136 + 8 * i,107,backgroundImages[7]);
            }
        }

    }

    /**
     * Draws the stage title box from image group 33. It places a frame centred for a 240 by 320
     * screen, then either the world's label (group index equal to world) with two copies of index
     * 4, or, for world 4, index 5 alone. The group is loaded at the start of the try block and
     * unloaded at its end.
     */
    public void drawStageTitle(int world)
    {
        try {
            int x, y, gotX = 0, gotY = 0;
            Image[] images = new Image[3];
            // spaceStart, spaceWid and spaceHei place and size the two copies of image 4; baseWid
            // and baseHei size the label.
            int spaceStart = 48;
            int spaceWid = 11, spaceHei = 29;
            final int baseWid = 61, baseHei = 35;

            // Load the stage title image group
            imageLoader.loadGroup((byte) 33);

            images[0] = imageLoader.getImage((byte) 33, 0);
            // Centre the frame on a 240x320 screen
            x = (240 - images[0].getWidth()) / 2;
            // For example, a 92 by 58 frame gives x = 74 and y = 131. Integer division drops the
            // half pixel when the free space is odd.
            y = (320 - images[0].getHeight()) / 2;                      
            drawAt(x, y, 92, 58, images[0]);
            // Clearing each slot after drawing drops this method's reference to the image before
            // the group is unloaded.
            images[0] = null;

            if(world != 4)
            {
                // The label index equals world, so world 1 reads index 1. Index 0 is the frame and
                // index 4 is the piece repeated below.
                images[1] = imageLoader.getImage((byte) 33, world);
                drawAt(x + 3, y + 15, baseWid, baseHei, images[1]);
                images[1] = null;

                images[2] = imageLoader.getImage((byte) 33, 4);
                // gotX = x + 15 + 48 + 0 * 11 = x + 63. With x = 74, the two copies of image 4 go
                // at x 137 and 148, both at y 149.
                gotX = x + 15 + spaceStart + 0 * spaceWid;
                gotY = y + 18;
                drawAt(gotX, gotY, spaceWid, spaceHei, images[2]);
                drawAt(gotX + 11, gotY, spaceWid, spaceHei, images[2]);
                images[2] = null;
            }
            else
            {
                // World 4 uses label index 5, shifted 14 from the frame rather than 3, and draws
                // no copies of image 4.
                images[1] = imageLoader.getImage((byte) 33, 5);
                drawAt(x + 14, y + 15, baseWid, baseHei, images[1]);
                images[1] = null;
            }
            // Unloading after the last getImage keeps group 33 loaded only for the length of this
            // call.
            imageLoader.unloadGroup((byte) 33);
        }
        catch(Exception e)
        {
            // Any exception thrown while loading, fetching or drawing ends up here and is only
            // printed, so the caller never sees it.
            System.out.println("StageText() Error!");
        }
    }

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
     */// ending page images
    public static Image[] commonImages;

    /**
     * Draw the two-speaker dialog scene.
     */
    void drawChoiceBubble(int speaker, String leftText, String rightText, boolean flag) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 320);
        drawLogo();
        // per-speaker offsets; columns 2 and 3 place the left speech marker
        int[][] offsets = {
                { 35, 193, 12, 34 },
                { 35, 195, 19, 29 },
                { 35, 196, 23, 28 },
                { 35, 193, 37, 38 },
                { 35, 191, 17, 44 }, 
                { 35, 192, 15, 35 }
        };
        // For speakers 1..6 the left portraits and their markers sit in pairs at indices 4..15, just
        // before the shared right speaker at 16, matching the six offsets rows.
        int imgW = sceneImages[4 + (speaker - 1) * 2].getWidth();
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
                + sceneImages[4 + (speaker - 1) * 2].getWidth();
        // Both speakers stand on the baseline y = 298 whatever their heights.
        int leftImgY = 298 - sceneImages[4 + (speaker - 1) * 2].getHeight();
        int rightImgY = 298 - sceneImages[16].getHeight();
        drawImage(leftX, leftImgY, sceneImages[4 + (speaker - 1) * 2]);

        // left speech marker
        if (GameStageEngine.step >= 30) {
            if (leftText != null) {
                drawImage(leftX + offsets[speaker - 1][2], leftImgY
                        + offsets[speaker - 1][3], sceneImages[5 + (speaker - 1) * 2]);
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
            textX = leftX + sceneImages[4 + (speaker - 1) * 2].getWidth()
                    - sceneImages[18].getWidth() / 2;
            drawImage(textX, textY, sceneImages[18]);
            graphics.setColor(250, 250, 250);
            drawTextCenteredAt(leftText, textX + sceneImages[18].getWidth() / 2,
                    textY + 4);
        }
        // right text box
        if (rightText != null) {
            // The right box is centred on the right speaker's left edge.
            textX = rightX - sceneImages[18].getWidth() / 2;
            drawImageRegion(textX, textY, sceneImages[18]);
            graphics.setColor(250, 250, 250);
            drawTextCenteredAt(rightText, textX + sceneImages[18].getWidth() / 2,
                    textY + 4);
        }
        // bottom-right marker
        drawAt(210, 288, 25, 6, sceneImages[20]);

        // 显示当前剧情对话序号
        drawNumberPair(BattleController.stageProgress.index,
                BattleController.stageProgress.count);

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
     * 0 shows current, a slash, total and a closing piece; other modes show only current and the
     * slash, all inside the frame centred at y = 35.
     */
    public void drawNumberPair(int current, int total) {
        int cx = (240 - sceneImages[1].getWidth()) / 2;
        int cy = 35;

        if (BattleController.gameMode == 0) {
            drawAt(cx, cy, 0, 0,sceneImages[1]);// 数字背景框
            drawAt(cx + 10, cy + 10, 0, 0,digitImages[current]);// 数字
            drawAt(cx + 30, cy + 10, 0, 0,sceneImages[2]);// 斜杠
            drawAt(cx + 50, cy + 10, 0, 0,digitImages[total]);// 数字
            drawAt(cx + 70, cy + 10, 0, 0,sceneImages[3]);// 数字右下
        } else {
            drawAt(cx, cy, 0, 0,sceneImages[1]);// 数字背景框
            drawAt(cx + 25, cy + 10, 0, 0,digitImages[current]);// 单个数字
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
                drawTextCenteredAt(text, textX + sceneImages[22].getWidth() / 2,
                        textY + 4);
            }
            // bottom-right marker
            drawAt(210, 288, 25, 6, sceneImages[20]);

        }catch (Exception e) {
            System.out.println("TalkNpcChar() Error!");
        }
    }

    /** Status icons over the hero, after the hero's frame is drawn. */
    public void drawPlayerSprites() {
        // Per-character lift above the cursor, indexed by characterId 1..6.
        int[] dy = { 30, 30, 21, 30, 30, 35 };
        if (BattleController.areaCleared){
            return;
        }
        // The anchor is a quarter of the sprite width in from its offset, plus 7.
        int x = BattleController2.hero.x + BattleController2.character.xOffset
                + BattleController2.character.width / 4 + 7;
        int y = BattleController2.hero.y + BattleController2.character.yOffset
                - (dy[GameDatabase.userInfo.heroId - 1]);
        int initX = x;
        int invincibleType = BattleController2.character.blinkLevel;
        // Levels 1 and 2 always blink; higher levels blink only once blinkTicks reaches level * 5,
        // for example level 4 from tick 20.
        if (0 != invincibleType) {
            // blinks on every other frame
            if (invincibleType <= 2
                    || invincibleType * 5 <= BattleController2.character.blinkTicks) {
                blinkPhase = (blinkPhase + 1) % 2;
                if (blinkPhase == 0)
                    drawImage(x - 7, y - 16, bonusImages[1]);
            }
        }
        // make room for each status icon
        if (BattleController2.character.effectId == 19
                || BattleController2.character.effectId == 20) {
            x -= 8;
        }
        if (0 != BattleController2.character.mask) {
            x -= 8;
        }
        if (BattleController2.hasPending) {
            x -= 8;
        }

        if (BattleController2.character.effectId == 19
                || BattleController2.character.effectId == 20) {
            // Effect ids 19 and 20 select effectImages 36 and 37.
            drawImage(x, y, effectImages[17 + BattleController2.character.effectId]);
            x += 15;
        }
        if (0 != BattleController2.character.mask) {
            // flashCounter is incremented only when badgeTicks is 2 or less (short-circuit), and
            // the badge then shows on even counts only.
            if (BattleController2.character.badgeTicks > 2
                    || (++flashCounter & 1) == 0) {
                drawImage(x, y,
                    bandImagesA[BattleController2.character.mask
                            - 1]);
            }
            x += 15;
        }
        if (BattleController2.hasPending) {
            drawImage(x, y, titleImage);
            x += 15;
        }
        if (BattleController.auraMode == 1
                || BallScene.hasteActive) {
            // Aura offsets indexed by job 1..6.
            int[] offsetX = { -4, -1, 0, -1, -9, -2 };
            int[] offsetY = { 17, 30, 32, 31, 30, 24 };
            int auraX = BattleController2.hero.x + BattleController2.character.xOffset
                    + offsetX[BattleController2.character.job - 1];
            int auraY = BattleController2.hero.y + BattleController2.character.yOffset
                    + offsetY[BattleController2.character.job - 1] + 4;
            // position fix for job 5 facing left
            if (BattleController2.character.job == 5 && BattleController2.hero.side == 'L') {
                auraX += 6;
            }

            if (BallScene.hasteActive) {
                // In grid mode the aura uses images 0/1 and, once countdown is 15 or less, shows
                // only on even countdown values; otherwise images 2/3 alternate every frame.
                if (15 < BallScene.hasteFrames || (BallScene.hasteFrames & 1) == 0) {
                    drawImage(auraX, auraY, auroraImages[flickerPhase]);
                    flickerPhase ^= 1;
                }
            } else {
                drawImage(auraX, auraY,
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
     * Draws the effectImages[17] backdrop at (x, y), then number's digits ending just left of x, 15 px
     * apart and 5 px higher; for 42, '4' goes at x-30 and '2' at x-15. number must be non-negative,
     * since a '-' character makes parseInt throw NumberFormatException.
     */
    public void drawNumber2(int x, int y, int number) {
        drawImage(x, y, effectImages[17]);
        String tempS = Integer.toString(number);
        for (int i = 0; i < tempS.length(); i++) {
            String temp1 = tempS.substring(i, i + 1);
            drawImage(x - tempS.length() * 15 + 15 * i, y - 5,
                    digitImages[Integer.parseInt(temp1)]);
        }
    }

    public void drawHpBar(int x, int y, int current, int max) {
        int steps = 0;
        int percent = game.getBattleController().percent(current, max);
        // The percent() value is scaled by 8/90 into whole steps, at least 1 while current > 0,
        // and each step fills 3 px inside the 18x4 white frame; a value of 45 gives 4 steps, 12 px
        // of red.
        steps = percent * 8 / 0x5a;
        if (steps <= 0 && current > 0) {
            steps = 1;
        }

        graphics.setColor(250, 250, 250);
        graphics.fillRect(x, y, 18, 4);
        graphics.setColor(250, 0, 0);
        graphics.fillRect(x + 1, y + 1, 3 * steps, 2);
    }

    /** Kill quota (mode 0) or training score (mode 1) counters at the top right. */
    public void drawTopCounters(int mode){
        // Hidden in grid mode and whenever the HUD is hidden or locked.
        if(BallScene.hasteActive || BattleController.hudHidden || BattleController.hudLocked){
            return;
        }
        int x=195;
        if(mode==0){
            drawImage(x, 42, menuIcons[0]);// 剩余边框
            drawImage(x, 55, menuIcons[2]);// 总数边框
            drawImageNumber(x - 10, 43, BattleController.stageProgress.remaining, 3, 2);// 剩余数目
            drawImageNumber(x - 10, 55, BattleController.stageProgress.counter, 3, 2);// 总数
        }
        if(mode==1){
            drawImage(x, 42, menuIcons[1]);// 分数边框
            drawImage(x, 55, menuIcons[2]);// 总数边框
            // Mode 1 shows the larger of the stored high score for the 1-based stage and the
            // current points, right-aligned with digit set 3.
            drawImageNumber(x - 10, 43, Math.max(PlayerStats.bestScores
                    [PlayerStats.world - 1], BattleController.stageProgress.counter),3,2);// 分数
            drawImageNumber(x - 10, 55, BattleController.stageProgress.counter, 3, 2);// 总数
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
        // buildDigits fills slots that getDigit(0..10) reads back, -1 marking an empty slot; the
        // layouts below read those slots in different orders.
        game.getBattleController().buildDigits(number);

        if(type==0){
            // Left aligned: slots are read from 10 down to 0 and laid out rightward from x,
            // skipping empty ones.
            for (int a = 10; a >= 0; a--) {
                if (game.getBattleController().getDigit(a) != -1) {
                    width = tempImages[game.getBattleController().getDigit(a)]
                            .getWidth();
                    drawImage(x + spaceX, y, tempImages[game.getBattleController().getDigit(a)]);
                    spaceX = spaceX + width;
                }
            }
        }else if(type==1){
            // First pass sums the glyph widths so the number can be placed around x.
            for (int a1 = 0; a1 <= 10; a1++) {
                if (game.getBattleController().getDigit(a1) != -1) {
                    width = tempImages[game.getBattleController().getDigit(a1)]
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
                if (game.getBattleController().getDigit(i) != -1) {
                    width = tempImages[game.getBattleController().getDigit(i)]
                            .getWidth();
                    drawImage(x - spaceX + half, y,
                            tempImages[game.getBattleController().getDigit(i)]);
                    spaceX =spaceX+ width;
                } else {
                    break;
                }
            }
        }else if(type==2){
            for (int a1 = 0; a1 <= 10; a1++) {
                // Right aligned: slot 0 is drawn at x and each later slot one glyph width further
                // left, stopping at the first empty slot.
                if (game.getBattleController().getDigit(a1) != -1) {
                    width = tempImages[game.getBattleController().getDigit(a1)]
                            .getWidth();
                    drawImage(x - spaceX, y, tempImages[game.getBattleController().getDigit(a1)]);
                    spaceX = spaceX + width;
                }else{
                    break;
                }
            }
        }

    }

    /** Hero level digit under the bars. */
    public void drawCounter(int number) {
        if (BallScene.hasteActive ||BattleController.hudHidden){
            return;
        }
        String tempS = Integer.toString(number);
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

    /**
     * Sets the score digit animation phase read by drawScore: 1 shows the large digits once, 2 the
     * flashing icon digits once, then the score returns to phase 0.
     */
    public void setFrame(int frame) {
        frameCount = frame;
    }

    public void drawScore(int world, int stage, int number, int timeLeft) {
        if (BattleController.hudHidden) {
            return;
        }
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
        // Returns early for a null image or a region entirely off the 240x320 screen or the image.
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
        if (regionW <= 0 || regionH <= 0) {
            return;
        }

        graphics.drawRegion(image, srcX, srcY, regionW, regionH, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Draw the battle result panel
     * @param rows number of rows shown so far
     */
    public void drawResultPanel(int rows, int value, int total) {
        int x=55;
        int width = 130;
        // 计算破折号的个数
        int ruleWidth = 110;// 破折号的长度
        // The dash rule holds as many '-' as fit in 110 px of the current font; a 6-px dash gives
        // 18.
        int dashWidth = graphics.getFont().stringWidth("-");
        int dashCount=ruleWidth / dashWidth;

        String dash = ""; // 破折号
        for (int i = 0; i < dashCount; i++) {
            dash = dash + "-";
        }
        graphics.setColor(255, 255, 255);
        // The rows count is cumulative, so raising it frame by frame reveals the panel row by
        // row; a negative count draws nothing.
        if (BattleController.gameMode == 0) {
            int y=95;
            if (rows >= 0) {
                drawFrame2(x, y, width, 130);
                graphics.setColor(255, 255, 255);
                drawText((240 - MainCanvas.font.stringWidth("战斗胜利")) / 2, y + 10,
                        "战斗胜利");
            }
            if (rows >= 1) {
                graphics.setColor(255, 255, 255);
                drawText(x + 9, y + 28, "总计");
                String temp = Integer.toString(total);
                graphics.setColor(175, 148, 92);
                // Values are right-aligned 9 px inside the 130-px frame.
                drawText(x + width - 9 - MainCanvas.font.stringWidth(temp), y + 28, temp);
            }
            if (rows >= 2) {
                graphics.setColor(255, 255, 255);
                drawText(x + 9, y + 45, "得分");
                String temp = Integer.toString(value);
                graphics.setColor(175, 148, 92);
                drawText(x + width - 9 - MainCanvas.font.stringWidth(temp), y + 45, temp);
            }
            if (rows >= 3) {
                graphics.setColor(255, 255, 255);
                drawText(x + 9, y + 58, dash);
                graphics.setColor(175, 148, 92);
                drawText(x + 9, y + 74, "合计");
                // The sum row shows total + value.
                String temp = Integer.toString(total + value);
                graphics.setColor(175, 148, 92);
                drawText(x + width - 9 - MainCanvas.font.stringWidth(temp), y + 74, temp);
            }
            if (rows >= 4) {
                if (rows >= 4) {
                    graphics.setColor(255, 255, 255);
                    drawText(x + 9, y + 87, dash);
                    graphics.setColor(175, 148, 92);
                    drawText(x + 9, y + 102, "奖励");
                    // rewardType indexes bonusImages, so it must be 0..3.
                    drawImage(140, y + 101,
                            bonusImages[BattleController.rewardType]);
                    String temp1 = Integer.toString(BattleController.rewardCount);
                    String temp = "x" + temp1;
                    graphics.setColor(175, 148, 92);
                    MainCanvas.font.stringWidth(temp);
                    drawText(156, y + 102, temp);
                    temp1 = Integer.toString(BattleController.rewardMoney);
                    graphics.setColor(175, 148, 92);
                    MainCanvas.font.stringWidth(temp1);
                    drawText(102, y + 102, temp1);
                }
            }
        } else if (BattleController.gameMode == 1) {
            int y=113;
            if (rows >= 0) {
                drawFrame2(x, y, width, 94);
                graphics.setColor(255, 255, 255);
                drawText( 89, y + 8, "- 点数 -");
            }
            if (rows >= 1) {
                graphics.setColor(255, 255, 255);
                drawText( x + 9, y + 26, "最高");
                String temp = Integer.toString(value);
                graphics.setColor(175, 148, 92);
                // Mode 1 values are right-aligned to x = 176.
                drawText(175 - MainCanvas.font.stringWidth(temp) + 1, y + 26, temp);
            }
            if (rows >= 2) {
                graphics.setColor(255, 255, 255);
                drawText(x + 9, y + 46, "点数");
                String temp = Integer.toString(total);
                graphics.setColor(175, 148, 92);
                drawText(175 - MainCanvas.font.stringWidth(temp) + 1, y + 46, temp);
            }
            if (rows >= 3) {
                graphics.setColor(255, 255, 255);
                drawText(x + 9, y + 58, dash);
                String temp = "";
                // Strictly greater total picks the first message; a tie picks the second.
                if (total > value) {
                    temp = "分数更新";
                } else {
                    temp = "更新失败";
                }
                graphics.setColor(175, 148, 150);
                drawCenteredText(y + 71, temp);
            }
        }
    }

    /** Confirm dialog; choice 0 is the 龙之魂 prompt after the hero's death. */
    public void drawConfirmDialog(int stage, int choice) {
        // 画边框
        drawFrameCentered(63, 57, 117, 145,backgroundImage);// 画边框
        // Top of the vertically centred background; a 200-px image gives 60. Choices outside 0..3
        // leave only the frame, and every listed choice sets both soft-key labels.
        int top = (320 - backgroundImage.getHeight()) / 2;

        graphics.setColor(0, 0, 0);
        if (choice == 0) {
            String temp = "使用该物品可\r\n以复活主角。";
            drawCenteredText(top + 20, "龙之魂");
            drawCenteredLines(temp, top + 60);
            game.setSoftKeys("确认", "取消");
        } else if (choice == 1) {
            drawCenteredLines("继续挑战吗？", top + 70);

            game.setSoftKeys("确认", "取消");
        } else if (choice == 2) {
            drawCenteredLines("继续挑战吗？\r\n(复活需要消\r\n耗500金币", top + 50);
            game.setSoftKeys("确认", "取消");
        } else if (choice == 3) {
            drawCenteredLines("这次战斗中获\r\n得的钱币都会\r\n消失。还要继\r\n续吗？", top + 40);
            game.setSoftKeys("确认", "取消");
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

    // ---- battle screen ----

    /**
     * Bonus-game overlay, drawn while a bonus game runs: the hp gauge of its target, the falling
     * object of game 2 (4 hp) or the charging enemy of game 3 (5 hp), just above it.
     */
    public void drawEvent() {
        Slot target = BattleController.cursor;
        int full = 0;
        if (BattleController.battleType == 2) {
            full = 4;
        } else if (BattleController.battleType == 3) {
            full = 5;
        }
        if (full == 0 || target.hp < 0 || target.state >= 3) {
            return;
        }
        drawHpBar(target.x, target.y - 8, target.hp, full);
    }

    /**
     * HUD images of the battle load that the camp does not load again: the arrows and the
     * bottom-bar digits (the camp loads the bands, frame and cursor before this runs).
     */
    public void unloadHud() {
        for (int i = 0; i < 10; i++)
            arrowImages2[i] = null;
        clearMaskSet();
    }

    /** The title card's label is per world (group 33 holds one label per world). */
    public void drawStageTitle(int world, int stage) {
        drawStageTitle(world);
    }

    /**
     * Result banner from the game-text images (group 24): 1 the battle start, 2 a failed mission
     * (or no new record), 3 a won mission (or a new record). It is centred above the tally panel,
     * whose frame starts at y 95.
     */
    public void showResult(int kind) {
        if (textImages == null || kind < 1 || kind > textImages.length) {
            return;
        }
        Image banner = textImages[kind - 1];
        if (banner == null) {
            return;
        }
        drawImage((240 - banner.getWidth()) / 2, Math.max(22, 90 - banner.getHeight()), banner);
    }

    /**
     * Kill quota box at the bottom right, and the seconds left at the top centre (beside the
     * bars; the training score takes that place while it is shown).
     */
    public void drawProgress(int world, int stage, int remaining, int timeLeft) {
        drawScore(world, stage, remaining, timeLeft);
        if (!BattleController.showScore && !BattleController.hudHidden && !BallScene.hasteActive) {
            drawNumber2(150, 27, Math.max(0, timeLeft));
        }
    }

    /**
     * Two-speaker dialogue line. The left speaker is the hero (1..6) whose portrait pair the
     * loading screen loaded (sceneImages 4 + (id - 1) * 2); another value falls back to that pair.
     */
    public void drawDialog(int speaker, String leftText, String rightText, boolean flag) {
        if (speaker < 1 || speaker > 6 || sceneImages[2 + speaker * 2] == null) {
            for (int i = 1; i <= 6; i++) {
                if (sceneImages[2 + i * 2] != null) {
                    speaker = i;
                    break;
                }
            }
        }
        drawChoiceBubble(speaker, leftText, rightText, flag);
    }

    /*
     * Draws the game's screens on a 240-wide, 320-tall canvas through the shared static Graphics, and
     * manages the lifetime of the many Image arrays those screens use. Each screen group has a load
     * method and a clear method. The load method opens a numbered pack on imageLoader, pulls images by
     * index and then releases the pack. The clear method nulls the same slots and usually calls
     * System.gc(). The drawing methods assume their images are already loaded, and they read state
     * from other classes (Scene.camera, Session.ready, MainCanvas.direction, SoundManager, Strings) rather
     * than taking it as parameters.
     */
    /**
     * When helpMode is 0 the help screen lists the option items; when it is 1 it shows one page of
     * topic helpTopic.
     */
    public static int helpTopic, helpMode;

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
        String[] lines = BallScene.split(tmp, "\r\n");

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
            // For job 6 the first four extra mask images are freed; for any other job only the
            // first two are freed.
            if (BattleController2.character.job == 6 && i < 4) {
                extraMaskImages[i] = null;
            } else if (i < 2) {
                extraMaskImages[i] = null;
            }
        }
        game.getHeroController().reset();
        GameObjects.block = new Block();
        GameObjects.config = new app.data.Config();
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
     * The world value picks how many leading backgroundImages entries to free: 1 gives 14, 2 and 3
     * give 13, 4 gives 15 and 5 gives 8. Any other world frees nothing. The stage value matters only
     * for world 2, where stage 3 also frees effectImages 40 to 43.
     */
    public void unloadBackground(int world, int stage) {
        int limit = 0;
        if (world == 1) {
            limit = 14;
        } else if (world == 2) {
            limit = 13;
            if (stage == 3) {
                for (int i = 40; i <= 43; i++)
                    effectImages[i] = null;
            }
        } else if (world == 3) {
            limit = 13;
        } else if (world == 4) {
            limit = 15;
        } else if (world == 5) {
            limit = 8;
        }
        for (int i = 0; i < limit; i++)
            backgroundImages[i] = null;
    }

    /**
     * Frees all 48 sprites and the first 11 entries of both BallScene image arrays.
     */
    public void unloadEnemies() {
        for (int i = 0; i < 48; i++)
            spriteImages[i] = null;

        for (int i = 0; i < 11; i++) {
            BallScene.ballImages[i] = null;
            BallScene.waveImages[i] = null;
        }
    }

    /**
     * Redraws the whole scene first (the backdrop at the camera position, the labels and the panels)
     * and then the centred menu panel. Mode 0 is the six-item game menu, mode 1 is the button screen
     * and mode 2 is help. The selected item is drawn black and the other items tan (172, 145, 89).
     * In help, row is the highlighted option in the list and the page number on a help page.
     */
    public void drawMenu(int selected, int mode, int row) {
        drawStageBackdrop(Scene.camera.column, Scene.camera.row);
        drawLabels();
        drawTopPanels();
        drawMiddlePanels();
        drawBottomPanels();
        drawFrameCentered(63, 57, 117, 145, backgroundImage);
        graphics.setColor(0, 0, 0);
        if (mode == 0) {
            // The value returned by centerX is used as the shared left x for every item.
            int textX = BallScene.centerX(Strings.menuItems, 6, graphics);
            // This centres the panel vertically; for example, a panel 145 tall gives top 87, with items
            // at 110, 130 and so on.
            int top = (320 - backgroundImage.getHeight()) / 2;
            drawCenteredText(top + 3, "游戏菜单");
            for (int i = 0; i < 6; i++) {
                if (i == selected) {
                    graphics.setColor(0, 0, 0);
                } else {
                    graphics.setColor(172, 145, 89);
                }
                drawText(textX, top + 23 + i * 20, Strings.menuItems[i]);
            }
        } else if (mode == 1) {
            drawCenteredText((320 - backgroundImage.getHeight()) / 2 + 20, Strings.menuItems[2]);
            drawMainButtons(selected);
        } else if (mode == 2) {
            int top = (320 - backgroundImage.getHeight()) / 2;
            if (pickMode == 0) {
                graphics.setColor(0, 0, 0);
                drawCenteredText(top + 15, Strings.menuItems[3]);
                int textX = BallScene.centerX(Strings.optionItems, 5, graphics);
                drawImageCenteredX(98, top + 15, 45, 15, labelImages[5]);
                for (int i = 0; i < 5; i++) {
                    if (i == row) {
                        graphics.setColor(0, 0, 0);
                    } else {
                        graphics.setColor(172, 145, 89);
                    }
                    drawText(textX, top + 35 + i * 20, Strings.optionItems[i]);
                }
            } else if (pickMode == 1) {
                graphics.setColor(255, 0, 0);
                drawCenteredText(top + 10, Strings.optionItems[pickIndex]);
                graphics.setColor(0, 0, 0);
                // The page is read from helpTexts at segmentStarts[pickIndex] + row; for example, offset 4
                // and row 1 read helpTexts[5].
                drawCenteredLines(Strings.helpTexts[segmentStarts[pickIndex] + row], top + 40);
            }
            graphics.setColor(255, 0, 0);
            if (pickMode == 1) {
                // Builds a page indicator such as "<2/3>" for row 1 of a three-page topic, centred with
                // MainCanvas.font.
                String text = new StringBuffer().append("<").append(row + 1).append("/").append(segmentLengths[pickIndex]).append(">").toString();
                drawText((240 - MainCanvas.font.stringWidth(text)) / 2, top + 125, text);
            }
        }
    }

    /**
     * Draws two rows at top + 60 and top + 100. Focus 0 marks the first row and focus 2 the second,
     * each with the cursor and the odd-indexed, highlighted arrow image; any other focus leaves both
     * rows unmarked. Up to three marker images at x + 60, + 75 and + 90 follow each row.
     */
    private void drawMainButtons(int focus) {
        int markers = 0;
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

        // SoundManager.volumeLevel sets how many markers the first row shows; values above 3 still draw only
        // three.
        for (int i = 1; i <= SoundManager.volumeLevel; i++) {
            if (i == 1) {
                drawAt(x + 60, top + 60, 0, 0, arrowImages2[7]);
            } else if (i == 2) {
                drawAt(x + 75, top + 60, 0, 0, arrowImages2[7]);
            } else if (i == 3) {
                drawAt(x + 90, top + 60, 0, 0, arrowImages2[7]);
            }
        }

        // MainCanvas.mode 1 gives one marker, 0 gives two and -1 gives three; any other value gives
        // none.
        if (MainCanvas.mode == 1) {
            markers = 1;
        } else if (MainCanvas.mode == 0) {
            markers = 2;
        } else if (MainCanvas.mode == -1) {
            markers = 3;
        }
        for (int i = 0; i < markers; i++) {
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
        drawBackground();
        drawLabels();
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
            imageLoader.loadGroup((byte) 7);
            logoImages[0] = imageLoader.getImage((byte) 7, 0);
            logoImages[1] = imageLoader.getImage((byte) 7, 1);
            logoImages[2] = imageLoader.getImage((byte) 7, 2);
            imageLoader.unloadGroup((byte) 7);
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
            imageLoader.loadGroup((byte) 4);
            for (int i = 0; i <= 6; i++)
                bgImages[i] = imageLoader.getImage((byte) 4, i);
            String path1 = new StringBuffer().append("/img/ADD/").append(Integer.toString(3)).append(".png").toString();
            arrowImages[3] = Image.createImage(path1);
            backgroundImage = imageLoader.getImage((byte) 4, 7);
            endingImage = imageLoader.getImage((byte) 4, 8);
            imageLoader.unloadGroup((byte) 4);

        } catch (Exception e) {
            System.out.println("GlobalImgInit() Error!");
        }
    }

    public void clearGlobalImages() {
        for (int i = 0; i <= 6; i++)
            bgImages[i] = null;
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
            imageLoader.loadGroup((byte) 5);

            for (int i = 0; i <= 14; i++) {
                if (i == 11) {
                    introImages[i] = Image.createImage("/name.png");
                } else {
                    introImages[i] = imageLoader.getImage((byte) 5, i);
                }
            }
            imageLoader.unloadGroup((byte) 5);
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
        // The title's images are in: open may draw the options panel (the prologue's end lowers it).
        MainCanvas.ready = true;
        try {
            int skipped = 2;
            imageLoader.loadGroup((byte) 8);
            // Slots without an image in the pack shift the following resource indices down.
            for (int i = 0; i <= 18; i++) {
                if (i + 2 == 8 || i + 2 == 9 || i + 2 == 10 || i + 2 == 11
                        || i + 2 == 14 || i + 2 == 15 || i + 2 == 18
                        || i + 2 == 19 || i + 2 == 20) {
                    skipped++;
                } else {
                    labelImages[i] = imageLoader.getImage((byte) 8, i + 2 - skipped);
                }
            }
            imageLoader.unloadGroup((byte) 8);
            // Pack 9 supplies the cursor at index 11 and arrow images 12 to 16 into arrowImages2 slots 0
            // to 3 and 7.
            imageLoader.loadGroup((byte) 9);
            cursorImage = imageLoader.getImage((byte) 9, 11);
            arrowImages2[0] = imageLoader.getImage((byte) 9, 12);
            arrowImages2[1] = imageLoader.getImage((byte) 9, 13);
            arrowImages2[2] = imageLoader.getImage((byte) 9, 14);
            arrowImages2[3] = imageLoader.getImage((byte) 9, 15);
            arrowImages2[7] = imageLoader.getImage((byte) 9, 16);
            imageLoader.unloadGroup((byte) 9);

            // The full load adds intro slots 0 to 4, 7 and 9 to 13, again taking slot 11 from /name.png.
            if (full) {
                imageLoader.loadGroup((byte) 5);
                for (int i = 0; i <= 4; i++)
                    introImages[i] = imageLoader.getImage((byte) 5, i);

                introImages[7] = imageLoader.getImage((byte) 5, 7);
                for (int i = 9; i <= 13; i++) {
                    if (i == 11) {
                        introImages[i] = Image.createImage("/name.png");
                    } else {
                        introImages[i] = imageLoader.getImage((byte) 5, i);
                    }
                }
                imageLoader.unloadGroup((byte) 5);
                // back from the game: the frame, bands and arrows the title's dialogs draw were
                // freed with the camp images
                loadMaskImages();
            }
        } catch (Exception e) {
            System.out.println("MainMenuImgInit() Error!");
        }
    }

    /** Leaving the title for the camp: the title menu images are no longer needed. */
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
            imageLoader.loadGroup((byte) 0);

            for (int i = 7; i <= 12; i++) {
                bgImages[i] = imageLoader.getImage((byte) 0, i - 7);
            }
            int skipped = 0;
            cursorImage = imageLoader.getImage((byte) 0, 6);
            for (int i = 0; i <= 24; i++) {
                if (i + 7 == 10 || i + 7 == 27) {
                    skipped++;
                } else {
                    charImages[i] = imageLoader.getImage((byte) 0, i + 7 - skipped);
                }
            }
            for (int i = 0; i <= 23; i++) {
                if (i + 32 == 36 || i + 32 == 37 || i + 32 == 54 || i + 32 == 55 || (i + 32 >= 40 && i + 32 <= 47)) {
                    skipped++;
                } else {
                    choiceImages[i] = imageLoader.getImage((byte) 0, i + 32 - skipped);
                }
            }
            // The six calls together cover jobIcons 0 to 35 in order; the loop after them adds 36 to 38.
            for (int i = 0; i <= 5; i++) {
                jobIcons[i] = imageLoader.getImage((byte) 0, i + 56 - skipped);
                jobIcons[i + 6] = imageLoader.getImage((byte) 0, i + 6 + 56 - skipped);
                jobIcons[i + 12] = imageLoader.getImage((byte) 0, i + 12 + 56 - skipped);
                jobIcons[i + 18] = imageLoader.getImage((byte) 0, i + 18 + 56 - skipped);
                jobIcons[i + 24] = imageLoader.getImage((byte) 0, i + 24 + 56 - skipped);
                jobIcons[i + 30] = imageLoader.getImage((byte) 0, i + 30 + 56 - skipped);
            }
            for (int i = 36; i <= 38; i++)
                jobIcons[i] = imageLoader.getImage((byte) 0, i + 56 - skipped);

            for (int i = 0; i <= 8; i++)
                mapImages[i] = imageLoader.getImage((byte) 0, i + 95 - skipped);

            for (int i = 0; i <= 25; i++) {
                itemPictures[i] = imageLoader.getImage((byte) 0, i + 104 - skipped);
                itemIcons[i] = imageLoader.getImage((byte) 0, i + 130 - skipped);
                selectedItemIcons[i] = imageLoader.getImage((byte) 0, i + 156 - skipped);
            }
            // The 11 extra skips make bojinImages start at index 193 - 25 = 168, directly after the last
            // selectedItemIcons image at 167.
            skipped += 11;
            for (int i = 0; i < 24; i++)
                bojinImages[i] = imageLoader.getImage((byte) 0, 193 + i - skipped);

            imageLoader.unloadGroup((byte) 0);

            // In pack 9, even indices 0 to 8 are the bandImagesA images, odd indices 1 to 9 are the
            // bandImagesB images, and index 10 is the frame.
            imageLoader.loadGroup((byte) 9);
            for (int i = 0; i <= 4; i++) {
                bandImagesA[i] = imageLoader.getImage((byte) 9, i * 2);
                bandImagesB[i] = imageLoader.getImage((byte) 9, i * 2 + 1);
            }
            frameImage = imageLoader.getImage((byte) 9, 10);

            imageLoader.unloadGroup((byte) 9);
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
            mapImages[i] = null;
        }
        for (int i = 0; i <= 25; i++) {
            itemPictures[i] = null;
            itemIcons[i] = null;
            selectedItemIcons[i] = null;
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
            imageLoader.loadGroup((byte) 9);
            for (int i = 0; i <= 4; i++) {
                bandImagesA[i] = imageLoader.getImage((byte) 9, i * 2);
                bandImagesB[i] = imageLoader.getImage((byte) 9, i * 2 + 1);
            }
            frameImage = imageLoader.getImage((byte) 9, 10);
            cursorImage = imageLoader.getImage((byte) 9, 11);
            int skipped = 0;
            for (int i = 0; i <= 9; i++) {
                if (i + 12 == 16 || i + 12 == 17 || i + 12 == 18 || i + 12 == 20 || i + 12 == 21) {
                    skipped++;
                } else {
                    arrowImages2[i] = imageLoader.getImage((byte) 9, i + 12 - skipped);
                }
            }
            imageLoader.unloadGroup((byte) 9);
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
            imageLoader.loadGroup((byte) 14);
            for (int i = 0; i < 10; i++)
                digitImages2[i] = imageLoader.getImage((byte) 14, i);

            digitImages2[10] = imageLoader.getImage((byte) 14, 10);
            imageLoader.unloadGroup((byte) 14);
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
        drawText(x - stringWidth2(text, -1) / 2, y, text);
    }

    /**
     * Shifts x left by the full reported width, so that the text ends at x.
     */
    void drawRightAlignedText(int x, int y, String text) {
        drawText(x - stringWidth2(text, -1), y, text);
    }

    void setBounds(int x, int y, int w, int h) {
        boundX = x;
        boundY = y;
        boundW = w;
        boundH = h;
    }

    /*
     * Renders the battle and intro screens of a 240×320 MIDP game onto one shared static Graphics, and
     * runs small per-frame animation state machines while it draws. Each draw method is meant to be
     * called once per frame: it reads positions and flags from Config, GameObjects and Slot objects,
     * and picks a sprite frame from the parity of a static counter. It then advances that counter,
     * wrapping or clamping it. Several methods also write game state back: Slot.state, the Config hit
     * flags, BattleController.menuState.mode and cursor counts, or calls into the battle through
     * game.getDrawer(). Many sprites are shifted vertically by the battle's groundY result measured
     * from a baseline of 146. Static counters such as countB and animFrame3 are shared between
     * methods, so which methods run in a frame changes their timing.
     */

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
        this.drawText((240 - graphics.getFont().stringWidth("无存档")) / 2, 145, "无存档");
    }

    public void drawCharacter(Slot slot) {
        // Fixed row positions for up to 10 figures per side. Left figures are pushed right by
        // slot.x, and right figures are pulled left by slot.x in state 0 or by slot.shift in
        // states 1 to 3.
        int[][] leftFigures = new int[][]{{0, 180}, {5, 160}, {15, 170}, {25, 185}, {35, 160}, {50, 165}, {40, 180}, {70, 170}, {60, 190}, {40, 180}};
        int[][] rightFigures = new int[][]{{190, 175}, {195, 185}, {182, 188}, {180, 190}, {160, 180}, {170, 165}, {140, 185}, {150, 170}, {135, 180}, {130, 160}};
        int u = 0;
        int v = 0;
        // A new random position each call, so the state-3 sprite drawn at (jitterX, jitterY) jitters from
        // frame to frame.
        int jitterX = Randomizer.nextInt(100, 130);
        int jitterY = Randomizer.nextInt(150, 170);
        // State 0 draws only the two rows, with frames 32/33 on the left and 0xe/0xf on the
        // right, alternating by delayA parity.
        if (slot.state == 0) {
            if (delayA % 2 == 0) {
                for (u = 0; u < slot.leftCount; ++u) {
                    this.drawImage(leftFigures[u][0] + slot.x, leftFigures[u][1], this.spriteImages[32]);
                }

                for (v = 0; v < slot.rightCount; ++v) {
                    this.drawImage(rightFigures[v][0] - slot.x, rightFigures[v][1], this.spriteImages[0xe]);
                }
            } else {
                for (u = 0; u < slot.leftCount; ++u) {
                    this.drawImage(leftFigures[u][0] + slot.x, leftFigures[u][1], this.spriteImages[33]);
                }

                for (v = 0; v < slot.rightCount; ++v) {
                    this.drawImage(rightFigures[v][0] - slot.x, rightFigures[v][1], this.spriteImages[0xf]);
                }
            }
        }

        // States 1 and 2 add extra sprites near BattleController.bonusTable.base when leftCount exceeds
        // 2, and one at x = 189 - shift when rightCount exceeds 3.
        if (slot.state == 1 || slot.state == 2) {
            if (delayA % 2 == 0) {
                if (slot.leftCount > 2) {
                    this.drawImage(BattleController.bonusTable.base - 20 + slot.x, 170, this.spriteImages[1]);
                }

                if (slot.leftCount > 2) {
                    this.drawImage(BattleController.bonusTable.base - 25 + slot.x, 190, this.spriteImages[1]);
                }

                if (slot.rightCount > 3) {
                    this.drawImage(189 - slot.shift, 180, this.spriteImages[0]);
                }

                for (u = 0; u < slot.leftCount; ++u) {
                    this.drawImage(leftFigures[u][0] + slot.x, leftFigures[u][1], this.spriteImages[34]);
                }

                for (v = 0; v < slot.rightCount; ++v) {
                    this.drawImage(rightFigures[v][0] - slot.shift, rightFigures[v][1], this.spriteImages[0x10]);
                }
            } else {
                if (slot.leftCount > 2) {
                    this.drawImage(BattleController.bonusTable.base - 20 + slot.x, 170, this.spriteImages[0x2c]);
                }

                if (slot.leftCount > 2) {
                    this.drawImage(BattleController.bonusTable.base - 25 + slot.x, 190, this.spriteImages[0x2c]);
                }

                if (slot.rightCount > 3) {
                    this.drawImage(189 - slot.shift, 180, this.spriteImages[0x2b]);
                }

                for (u = 0; u < slot.leftCount; ++u) {
                    this.drawImage(leftFigures[u][0] + slot.x, leftFigures[u][1], this.spriteImages[0x23]);
                }

                for (v = 0; v < slot.rightCount; ++v) {
                    this.drawImage(rightFigures[v][0] - slot.shift, rightFigures[v][1], this.spriteImages[0x11]);
                }
            }

            // State 2 lasts 5 frames by slot.timer and then falls back to 0.
            // BattleController.cursor.rightCount is decremented only if no left hit is pending at that
            // moment.
            if (slot.state == 2) {
                ++slot.timer;
                if (slot.timer >= 5) {
                    slot.state = 0;
                    if (!BattleController.leftHit) {
                        --BattleController.cursor.rightCount;
                    }
                }
            }
        }

        // State 3 always draws the three extra sprites whatever the counts, plus the jittering
        // sprite at (jitterX, jitterY).
        if (slot.state == 3) {
            if (delayA % 2 == 0) {
                this.drawImage(BattleController.bonusTable.base - 20 + slot.x, 170, this.spriteImages[1]);
                this.drawImage(BattleController.bonusTable.base - 25 + slot.x, 190, this.spriteImages[1]);
                this.drawImage(189 - slot.shift, 180, this.spriteImages[0]);

                for (u = 0; u < slot.leftCount; ++u) {
                    this.drawImage(leftFigures[u][0] + slot.x, leftFigures[u][1], this.spriteImages[0x1e]);
                }

                for (v = 0; v < slot.rightCount; ++v) {
                    this.drawImage(rightFigures[v][0] - slot.shift, rightFigures[v][1], this.spriteImages[0xc]);
                }

                this.drawImage(jitterX, jitterY, this.spriteImages[0x2d]);
            } else {
                this.drawImage(BattleController.bonusTable.base - 20 + slot.x, 170, this.spriteImages[0x2c]);
                this.drawImage(BattleController.bonusTable.base - 25 + slot.x, 190, this.spriteImages[0x2c]);
                this.drawImage(189 - slot.shift, 180, this.spriteImages[0x2b]);

                for (u = 0; u < slot.leftCount; ++u) {
                    this.drawImage(leftFigures[u][0] + slot.x, leftFigures[u][1], this.spriteImages[0x1f]);
                }

                for (v = 0; v < slot.rightCount; ++v) {
                    this.drawImage(rightFigures[v][0] - slot.shift, rightFigures[v][1], this.spriteImages[0xd]);
                }

                this.drawImage(jitterX, jitterY, this.spriteImages[0x2e]);
            }
        }

        // The effect is drawn above the figure just past the last one, so
        // rightFigures[slot.rightCount] requires rightCount below 10. delayB 1–5 shows
        // sprite 8 50 px up, and 6–11 shows sprite 9 70 px up.
        if (BattleController.rightHit) {
            if (delayB > 0 && delayB < 6) {
                this.drawImage(rightFigures[slot.rightCount][0] + 20, rightFigures[slot.rightCount][1] - 50, this.spriteImages[8]);
            } else if (delayB >= 6 && delayB < 12) {
                this.drawImage(rightFigures[slot.rightCount][0] + 20, rightFigures[slot.rightCount][1] - 70, this.spriteImages[9]);
                if (delayB == 11) {
                    // Fires once, on the frame where delayB equals 11.
                    this.game.getBallScene().startShake(1);
                }
            }
        }

        // Same timing as the right side, indexed by leftCount, which must be below 10. It also
        // flashes at the bar: sprite 6 for delayB 1–2, sprite 7 for 3–4, and nothing at 5.
        if (BattleController.leftHit) {
            if (delayB > 0 && delayB < 6) {
                this.drawImage(leftFigures[slot.leftCount][0] + 20, leftFigures[slot.leftCount][1] - 50, this.spriteImages[8]);
                if (delayB < 3) {
                    this.drawImage(hpBarX - 3, 53, this.spriteImages[6]);
                }

                if (delayB >= 3 && delayB < 5) {
                    this.drawImage(hpBarX - 3, 53, this.spriteImages[7]);
                }
            } else if (delayB >= 6 && delayB < 12) {
                this.drawImage(leftFigures[slot.leftCount][0] + 20, leftFigures[slot.leftCount][1] - 70, this.spriteImages[9]);
                if (delayB == 11) {
                    this.game.getBallScene().startShake(1);
                }
            }
        }

        // Trace: delayB 0 draws nothing, 1–11 draw the effect, 12 draws nothing, and the next
        // increment to 13 clears both hit flags.
        if (BattleController.rightHit || BattleController.leftHit) {
            ++delayB;
        }

        if (delayB > 12) {
            delayB = 0;
            BattleController.rightHit = false;
            BattleController.leftHit = false;
        }

        ++delayA;
        // Clamping to 6 rather than 0 keeps delayA small while preserving the even/odd
        // alternation.
        if (delayA > 7) {
            delayA = 6;
        }

    }

    /** Timing bar game. */
    void drawBonusGame1(int phase) {
        int flicker = 0;
        int v = 0;
        int[][] compX = new int[][]{{49, 40}, {190, 40}};
        // flicker is 2 on odd counter2 frames and 0 on even ones, which alternates sprites 0x29 and
        // 0x2a.
        if (counter2 % 2 == 1) {
            flicker = 2;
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
                        this.drawImage(BattleController2.hero.x + BattleController2.character.xOffset + v * 10, BattleController2.hero.y + BattleController2.character.yOffset - BattleController2.character.gap, this.spriteImages[0x28]);
                    }
                } else if (spriteIndex > 27) {
                    // The icon and its alternating sprite sit 100 and 50 px above the
                    // groundY value for the current scroll.
                    this.drawImage(BattleController.bonusTable.anchor - 50, this.game.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, BattleController2.character.xOffset) - 100, this.iconImages[BattleController.menuState.iconIndex]);
                    if (flicker == 2) {
                        this.drawImage(BattleController.bonusTable.anchor - 50, this.game.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, BattleController2.character.xOffset) - 50, this.spriteImages[0x29]);
                    } else if (flicker == 0) {
                        this.drawImage(BattleController.bonusTable.anchor - 50, this.game.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, BattleController2.character.xOffset) - 50, this.spriteImages[0x2a]);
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
                    this.drawImage(BattleController.dialogX, 57, this.spriteImages[3]);
                    this.drawImage(BattleController.dialogX, 60, this.spriteImages[3]);
                }

                // drawCharacter starts only from stage 7, two frames after the bar
                // appears, and then runs every frame.
                if (currentStage > 6) {
                    this.drawCharacter(BattleController.cursor);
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
        if (BattleController.cursor.state == 0 && BattleController.cursor.y > 82) {
            this.drawAnchoredImage(slot.x - 5, slot.y, comboImages[game.getBattleController().getTimer(2) + 2]);
        }

    }

    void drawAnchoredImage(int x, int y, Image image) {
        // Six (dx, dy) pairs, one per job. Job J reads entries 2(J-1) and 2(J-1)+1,
        // so job must be 1..6; for example, job 2 gives dx -20, dy -6.
        int[] offsets = new int[]{-7, 2, -20, -6, -10, -5, -20, -5, -29, -2, -32, 1};
        int pair = (BattleController2.character.job - 1) * 2;
        // Adds 25 plus the groundY value at the player's scrolled x, measured from a baseline
        // of 146. When groundY returns 146 only the table offset and the 25 apply.
        this.drawImage(x + offsets[pair], y + offsets[pair + 1] + 25 + (this.game.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, BattleController2.hero.x + BattleController2.character.xOffset) - 146), image);
    }

    /** Deflect the falling object. */
    void drawBonusGame2(int scene) {
        // Ten pairs of points for scene 3. Each row holds a left (x, y) and a right (x, y),
        // all shifted by -40 in x and by cursor.timer - 25 in y.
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
            if (BattleController.cursor.state < 3) {
                this.drawCharacterLabel(BattleController.cursor);
            }

            // States 1 and 3 and above draw the burst, whose rows drift with
            // BattleController.cursor.timer. State 1 also keeps the label drawn above.
            if (BattleController.cursor.state == 1 || BattleController.cursor.state >= 3) {
                this.drawAnchoredImage(BattleController.cursor.x - 20, BattleController.cursor.y + 15, this.spriteImages[7]);
                this.drawAnchoredImage(BattleController.cursor.x + 40, BattleController.cursor.y + 20, this.spriteImages[6]);

                for (int i = 0; i < 10; ++i) {
                    this.drawAnchoredImage(data[i][0] - 40, data[i][1] + BattleController.cursor.timer - 25, this.spriteImages[4]);
                    this.drawAnchoredImage(data[i][2] - 40, data[i][3] + BattleController.cursor.timer - 25, this.spriteImages[5]);
                }
            }
        }

    }

    void drawAdjustedImage(int x, int y, Image image) {
        // Shifts y by groundY at this x minus 146, so the sprite follows the ground height
        // under its own x rather than the player's.
        this.drawImage(x, y + (this.game.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, x) - 146), image);
    }

    void drawEffectSprite(Slot slot) {
        int extraSegments = 0;
        int v = 0;
        if (slot.state != 5) {
            // Number of extra chain segments up to x = 180. For example, x = 100 gives extraSegments =
            // 8, so 9 segments at x 100..172 alternating sprites 22/23. Integer division
            // truncates toward zero, so x from 181 to 189 still draws one segment and x ≥
            // 190 draws none.
            extraSegments = (180 - slot.x) / 10;

            for (v = 0; v <= extraSegments; ++v) {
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
        if (BattleController.cursor.x + 13 > BattleController2.hero.x + BattleController2.character.xOffset + 18 && BattleController.cursor.x + 13 < BattleController2.hero.x + BattleController2.character.xOffset + 55) {
            this.drawAdjustedImage(slot.x + 5, slot.y - 15, comboImages[game.getBattleController().getTimer(2) + 2]);
        }

        // State 2 flashes sprites 30/31 at the cursor. State 1 flashes them beside the player
        // instead, without the ground adjustment.
        if (slot.state == 2) {
            if (delayC % 2 == 0) {
                this.drawAdjustedImage(BattleController.cursor.x, BattleController.cursor.y, this.spriteImages[30]);
            } else if (delayC % 2 == 1) {
                this.drawAdjustedImage(BattleController.cursor.x, BattleController.cursor.y, this.spriteImages[31]);
            }
        }

        if (slot.state == 1) {
            if (delayC % 2 == 0) {
                this.drawImage(BattleController2.hero.x + BattleController2.character.xOffset + 15, BattleController2.hero.y - 10, this.spriteImages[30]);
            } else if (delayC % 2 == 1) {
                this.drawImage(BattleController2.hero.x + BattleController2.character.xOffset + 15, BattleController2.hero.y - 10, this.spriteImages[31]);
            }
        }

        ++delayC;
        if (delayC > 7) {
            delayC = 0;
        }

    }

    /** Repel the charging enemy. */
    void drawBonusGame3(int effect) {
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
                if (BattleController2.hero.shape == 77) {
                    if (animFrame3 % 2 == 0) {
                        this.drawImage(BattleController2.hero.x + 50, BattleController2.hero.y + 20, this.spriteImages[0x1c]);
                    } else if (animFrame3 % 2 == 1) {
                        this.drawImage(BattleController2.hero.x + 50, BattleController2.hero.y + 20, this.spriteImages[0x1d]);
                    }
                }
                break;
            default:
                break;
            // The default label only breaks, so placing case 3 after it changes nothing.
            case 3:
                if (BattleController.cursor.state == 4) {
                    // In state 4 the tick makes a two-frame sequence. The first frame
                    // sets tick to 1, and the second switches to state 5 and sends
                    // BattleController.heroSlot to the battle once.
                    if (BattleController.cursor.timer == 0) {
                        this.drawAdjustedImage(155, 135, this.spriteImages[0x19]);
                        BattleController.cursor.timer = 1;
                    } else if (BattleController.cursor.timer == 1) {
                        this.drawAdjustedImage(165, 140, this.spriteImages[0x18]);
                        BattleController.cursor.state = 5;
                        this.game.getBattleController().endCurrentBonusGame(BattleController.heroSlot);
                    }
                } else if (BattleController.cursor.state <= 3 || BattleController.cursor.state == 6) {
                    if (countB > 0 && countB < 4) {
                        this.drawAdjustedImage(165, 140, this.spriteImages[0x18]);
                    } else if (countB >= 4) {
                        this.drawAdjustedImage(155, 135, this.spriteImages[0x19]);
                    }
                }

                // Runs on every effect-3 frame, including the one that just moved the
                // cursor to state 5.
                this.drawEffectSprite(BattleController.cursor);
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
            ++slot.timer;
            if (slot.timer >= 5) {
                slot.state = 0;
            }
        } else if (slot.state == 2) {
            slot.x -= slot.speed;
            // tick is not changed here, so leaving state 2 depends on code elsewhere raising
            // it.
            if (slot.timer >= 3) {
                slot.state = 0;
            }
        } else if (slot.state == 3) {
            slot.x += slot.speed * 3;
            slot.y -= slot.speed;
            if (slot.x > 235) {
                slot.state = 4;
            }
        } else if (slot.state == 4) {
            BattleController.cursor.motion = 0;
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
            if (slot.timer == 1) {
                this.drawImage(slot.x, slot.y, this.spriteImages[4]);
            } else if (slot.timer == 2) {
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

    /** Hold off the attackers walking in. */
    void drawBonusGame4(int frame) {
        ++animFrame3;
        if (animFrame3 > 7) {
            animFrame3 = 0;
        }

        // Modes 1 and 2 run the intro timer: countB 0–19 idles with frames 0/1, and 20–50
        // walks left 8 px per frame. Those 31 steps cover 248 px in total.
        if (BattleController.menuState.step == 1 || BattleController.menuState.step == 2) {
            ++countB;
            if (countB < 20) {
                if (animFrame3 % 2 == 0) {
                    this.drawImage(BattleController.cursor.x, BattleController.cursor.y, this.spriteImages[0]);
                } else if (animFrame3 % 2 == 1) {
                    this.drawImage(BattleController.cursor.x, BattleController.cursor.y, this.spriteImages[1]);
                }
            }

            if (countB >= 20 && countB <= 50) {
                BattleController.cursor.x -= 8;
                if (animFrame3 % 2 == 0) {
                    this.drawImage(BattleController.cursor.x, BattleController.cursor.y, this.spriteImages[2]);
                } else if (animFrame3 % 2 == 1) {
                    this.drawImage(BattleController.cursor.x, BattleController.cursor.y, this.spriteImages[3]);
                }

                // Switches to mode 2 once the cursor, offset by 12 px, is within 18 px
                // before or 23 px past the player's scrolled x.
                if (BattleController.cursor.x + 12 > BattleController2.hero.x + BattleController2.character.xOffset - 18 && BattleController.cursor.x + 12 < BattleController2.hero.x + BattleController2.character.xOffset + 23) {
                    BattleController.menuState.step = 2;
                }
            }

            // Past 50 the intro ends. The mode-3 check below then runs in the same call, so
            // slot animation starts on that frame.
            if (countB > 50) {
                BattleController.menuState.step = 3;
            }
        }

        if (BattleController.menuState.step == 3) {
            // Walks slots 0 through menuState.count inclusive and skips any slot whose state is -1.
            for (int i = 0; i <= BattleController.menuState.count; ++i) {
                if (BattleController.slots[i].state != -1) {
                    this.animateSprite(BattleController.slots[i]);
                }
            }
        }

    }

    //遊戲說明
    void showPage(int page) {
        int centerX = 120;
        // Draws a 160×160 frame centred on x 120 and starting at y 80.
        int left = centerX - 80;
        int top = 80;
        this.drawFrame2(left, top, 160, 160);
        currentPage = page;
        // page is 1-based and indexes Strings.pages[page - 1]. Lines are split on CRLF.
        String[] lines = BallScene.split(Strings.pages[page - 1], "\r\n");
        int y = top + 12 + 3;

        // Stops at the array end or at the first null entry. The first line is green as a
        // heading and the rest are white, each centred on x 120 and stepped 17 px from y 95.
        for (int i = 0; i < lines.length && lines[i] != null; ++i) {
            if (i == 0) {
                graphics.setColor(0, 255, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }

            this.drawText(centerX - graphics.getFont().stringWidth(lines[i]) / 2, y, lines[i]);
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
