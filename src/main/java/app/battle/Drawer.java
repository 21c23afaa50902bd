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

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the title, menu and loading screens and holds the shared image banks.
public class Drawer {
    static public final int SCREEN_WIDTH = 240;
    static public final int SCREEN_HEIGHT = 320;
    static public final int VIEW_WIDTH = 240;
    static public final int VIEW_HEIGHT = 320;
    static public final int ITEM_HEIGHT = 120;
    static public final int PANEL_HEIGHT = 160;
    static public final int LINE_HEIGHT_22 = 22;
    static public final int LINE_HEIGHT_20 = 20;
    public static int fontPadding = 0;
    public final static boolean DEBUG = false;
    public static int screenWidth = 240;
    public final static int RESERVED_ZERO = 0;
    public static int[] slotValues = new int[24];
    public final static int PAGE_SLOTS = 5;
    final private static byte SHADE_KEY = 63;
    final private static byte SHADE_MASK = 105;
    final private static byte SHADE_OFFSET = 57;
    private static byte pageState = 0;

    MainCanvas game;
    /**
     * Shared by every instance and read by adjustFontSize, wrapText and all draw methods, so it
     * must be assigned before any of them is called.
     */
    public static Graphics graphics;
    /**
     * Parallel to segmentStarts: each start is the previous start plus the previous length, e.g.
     * 14+6=20 and 29+5=34, so the five segments cover indexes 0 to 38 without gaps.
     */
    public static int[] segmentLengths = {14, 6, 9, 5, 5};
    public static int[] segmentStarts = {0, 14, 20, 29, 34};
    static public int countG;
    static public int countG2;
    public static int frameCounter;
    int focusIndex;
    static public int countBe ;
    static public int countAh ;
    int caseValue;
    static public int hpBarX = 125;
    static public int mpBarX = 130;
    static public int countN ;
    static int countDisplayMode = 0;
    long cost ;
    static public int scrollTimer ;
    static public int frameCount = 0;
    public static int pageTotal;
    static public int timerD ;
    static public int timerB ;
    static public int timerA ;
    static public int baseX = 30;
    static public int baseY = 158;
    int flagA ;
    int flagB ;
    int flagC ;
    int flagD ;
    int stateId;
    boolean flagSet ;
    Image overlayImage;
    int animTick;
    long lastTime;
    public static int drawOffsetX;
    public static int drawOffsetY;
    int contentTop;
    /**
     * These three tables have one row per button (7 rows), and resetState zeroes all of them.
     */
    int[][] buttonPos = new int[7][3];
    int[][] cellRects = new int[7][4];
    int[][] buttonImageIndex = new int[7][2];
    Image[] logoImages = new Image[3];
    Image[] introImages = new Image[22];
    Image[] ribbonImages = new Image[2];
    public static Image[] labelImages = new Image[19];
    Image[] arrowImages2 = new Image[10];
    Image[] dialogImages2 = new Image[6];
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
    static Image[] sceneImages = new Image[23];
    Image[] effectImages = new Image[47];
    Image[] backgroundImages = new Image[15];
    Image[] spriteImages = new Image[48];
    Image frameImage;
    Image[] bandImagesA = new Image[5];
    Image[] bandImagesB = new Image[5];
    static Image[] digitImages = new Image[11];
    Image[] numberImagesA = new Image[10];
    Image[] numberImagesB = new Image[10];
    Image[] iconImages = new Image[10];
    Image[] numberImagesD = new Image[10];
    Image[] counterImagesA = new Image[10];
    Image[] counterImagesB = new Image[10];
    Image[] iconImages2 = new Image[10];
    Image[] spriteImages2 = new Image[6];
    Image[] bonusImages = new Image[4];
    Image[] menuIcons = new Image[3];
    Image[] endingImages = new Image[5];
    static public Image[] sharedImages = new Image[16];
    static public Image[] extraMaskImages = new Image[4];
    public static Image[] auroraImages = new Image[4];
    static public Image[] comboImages = new Image[4];
    static public Image[] ninjaImages = new Image[4];
    public static Image[][] characterImages = new Image[7][12];
    static public Image[][] secondaryImages = new Image[11][4];
    static public Image[][] weaponImages = new Image[9][4];
    static public Image[] effectImageSet = new Image[4];
    static public int keyMode ;
    byte itemCount;
	static public int lastValue;
	static public int lastIndex;
	static public int lastResult;
	static public int actionState;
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
    public static int animFrame3 ;
    static public int countB ;
    static public int countC ;
    private int blinkPhase = 0;
    private int flickerPhase = 0;
    private int flashCounter = 0;
    static public Image backgroundImage;
    static public Image endingImage;
    private static int animFrame2 = 0;
    public static int blinkCounter = 0;
    public static int levelA = 1;
    public static int counter = 0;
    public static int levelC = 13;
    public static String textContent = "";
    public static String[] labels=null;
    public static boolean awaitingConfirm=false;
    private ImageGroups imageLoader;
    public static boolean activeFlag = true;
    Image[] bufferImages = new Image[2];
    private Image[] arrowImages = new Image[4];
    private int boundX ;
    private int boundY ;
    private int boundW ;
    private int boundH ;
    private Image[] softKeyImages = new Image[14];
	static int delayA ;
	static int delayB ;
	private static int counter2 = 0;
	private static int spriteIndex = 0;
	private static int currentStage = 0;
	static int delayC ;
	static int delayD ;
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
        game.getKeyHandler().clearQueue();
        game.getKeyHandler().resetCursor();
        game.getKeyHandler().clearAll();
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
        game.getKeyHandler().flush();
        game.getLoader().clearCache();
        game.getTimer().reset();
        game.getPainter().clearLayers();
        game.getGameState().clearFlags();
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
        // s3 holds the overflow carried from the previous piece, prefixed to the current one so
        // long text flows on.
        String[] s2 = BallScene.splitByDelimiter(s, "\r\n");
        int n = s2.length;
        String s3 = "";
        for (int i = 0; i < n; i++) {
            // A piece that is empty, with no carried overflow, gives leng 0, adds nothing, and so
            // drops out of the output.
            s3 = s3 + s2[i];
            String s4 = "";
            String left = "";
            s4 = "";
            int w = 0;
            int leng = s3.length();
            for (int j = 0; j < leng; j++) {
                String ts = s3.substring(j, j + 1);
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
                        left = s3.substring(j);
                        if (left == null) {
                            left = "";
                        }
                        // Only the first separator found in the remainder is added to the finished
                        // line; the remainder's text itself is carried forward through left.
                        textContent = textContent + s4 + findSeparator(left)
                                + "\r\n";
                        break;
                    }
                    // The last character closes the line with CRLF; before that, characters are
                    // buffered in s4.
                    if (j != leng - 1) {
                        s4 = s4 + ts;
                    } else {
                        textContent = textContent + s4 + ts + "\r\n";
                    }
                } else {
                    if (j != leng - 1) {
                        s4 = s4 + ts;
                    } else {
                        textContent = textContent + s4 + ts + "\r\n";
                    }
                }
            }
            // Reset to "" when the whole line fitted, because left is only assigned on overflow.
            s3 = left;
        }
        // Overflow still pending after the last piece is appended without a trailing CRLF.
        if (s3 != null && s3.length() > 0) {
            textContent = textContent + s3;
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

        countG = 0;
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
        cost = 0;
        scrollTimer = 0;
        frameCount = 0;
        pageTotal = 0;
        timerD = 0;
        timerB = 0;
        timerA = 0;
        baseX = 0;
        baseY = 0;
        flagA = 0;
        flagB = 0;
        flagC = 0;
        flagD = 0;
        stateId = 0;
        flagSet = false;
        animTick = 0;
        lastTime = 0;
        drawOffsetX = 0;
        drawOffsetY = 0;
        keyMode = 0;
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
        for (int i1 = 0; i1 <= 6; i1++) {
            for (int i2 = 0; i2 <= 2; i2++) {
                buttonPos[i1][i2] = 0;
            }
            for (int i3 = 0; i3 <= 3; i3++) {
                cellRects[i1][i3] = 0;
            }
            for (int i3 = 0; i3 <= 1; i3++) {
                buttonImageIndex[i1][i3] = 0;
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
            dialogImages2[i] = null;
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
            dialogImages[i] = null;
            pieceSetB[i] = null;
            pieceSetC[i] = null;
        }
        for (int i = 0; i <= 19; i++) {
            buttonImages2[i] = null;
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
            // again. The copied references are kept in dialogImages2 after the unload.
            imageLoader.loadGroup((byte) 11);
            for (int i = 0; i <= 4; i++) {
                dialogImages2[i] = imageLoader.getImage((byte) 11, i);
            }
            // Slot 5 takes the static endingImage and may be null if that has not been set.
            dialogImages2[5] = endingImage;
            imageLoader.unloadGroup((byte) 11);
        } catch (Exception ex) {
            // A failure is only printed, so dialogImages2 may be left partly filled.
            System.out.println("OpeningImg_init error");
        }
    }
    /**
     * Clears all six slots, including the endingImage reference in slot 5, then asks the VM to
     * collect.
     */
    public void releaseOpeningImages() {

        for (int i = 0; i <= 5; i++) {
            dialogImages2[i] = null;
        }
        System.gc();
    }
    /**
     * The fill covers the whole screen first, so the panels and logo are drawn over it in order.
     */
    public void drawBackground() {

        graphics.setColor(241, 200, 116);
        graphics.fillRect(0, 0, 240, 320);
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
                (240 - bgImages[0].getWidth()) / 2,
                0,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(
                bgImages[0],
                (240 - bgImages[0].getWidth()) / 2,
                320 - bgImages[0].getHeight(),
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
            game.getMenu().showMenu(50, null, (byte) 3);

        } else if (stage == 19) {
            game.getPainter().startEffect(0, true, SoundManager.KIND_REPEAT, 0);
        } else if (stage == 20) {
            game.getUpdater().loadGameSounds();
            game.getDialogs().changeState((byte) 2);
        }
        if (8 == stage) {
            game.getPainter().setDelay(150);
        }
    }

    /**
     * Stays white for frameCounter values of 100 and up. Below that, one of three logos is
     * centred: a 100x40 logo goes to (70,140).
     */
    public void drawLoading() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 240, 320);
        if (frameCounter < 30) {
            int logoWidth = logoImages[0].getWidth();
            int logoHeight = logoImages[0].getHeight();
            int logoX = (240 - logoWidth) / 2;
            int logoY = (320 - logoHeight) / 2;
            graphics.drawImage(logoImages[0], logoX, logoY, 0x14);
        } else if (frameCounter >= 30 && frameCounter < 60) {
            int logoWidth = logoImages[1].getWidth();
            int logoHeight = logoImages[1].getHeight();
            int logoX = (240 - logoWidth) / 2;
            int logoY = (320 - logoHeight) / 2;
            graphics.drawImage(logoImages[1], logoX, logoY, 0x14);
        } else if (frameCounter >= 60 && frameCounter < 100) {
            // Only the third logo phase, 60 to 99, paints a black background over the white one.
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            int logoWidth = logoImages[2].getWidth();
            int logoHeight = logoImages[2].getHeight();
            int logoX = (240 - logoWidth) / 2;
            int logoY = (320 - logoHeight) / 2;
            graphics.drawImage(logoImages[2], logoX, logoY, 0x14);
        }
    }
    /**
     * itemCount and contentTop are set before the branch; drawMenuItems depends on that itemCount
     * for its row spacing.
     */
    public void showSelection(int dx, boolean flag, int place) {

        int inx = 0;
        drawBackground();
        drawLabels();
        itemCount = 5;
        contentTop = 80;
        // When flag is set, place 0 opens a menu; any other place shows a menu item and redraws
        // the rows for GameState.stateChar, then returns.
        if (flag) {
            itemCount = 5;
            contentTop = 80;
            if (place == 0) {
                game.getMenu().showMenu(10, null, (byte) 4);
            } else {
                game.getMenu().showMenuItem(50, null, (byte) 4);
                this.drawMenuItems(
                        GameState.stateChar,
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
            open(GameState.stateChar, true);
            return;
        }
        if (KeyEventHandler.currentState == 5) {
            drawStageMenu(GameState.stateChar, true);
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
            // Row tables indexed by item: dis gives each label's x, lab gives its normal and
            // highlighted label index, and sz gives the width and height passed on. dis[i][1] is
            // not read.
            int dis[][] = {
                    {93 - gap / 2 + 5, 119, 0},
                    {94, 145, 0},
                    {94, 170, 0},
                    {108, 195, 0},
                    {93 - gap + 10 + 2, 219, 0},
            };
            int lab[][] = {
                    {0, 1},
                    {14, 15},
                    {2, 3},
                    {4, 5},
                    {10, 11},
            };
            int sz[][] = {
                    {49 + 8, 15, 0, 0},
                    {59, 15, 0, 0},
                    {49 + 8, 15, 0, 0},
                    {37 + 8, 15, 0, 0},
                    {59, 15, 0, 0},
            };
            // Rows divide the background height into itemCount+1 bands using integer division. For
            // a 240-high background with 5 items, idx 2 gives 40+40*2+17=137, and the cursor is
            // drawn at 148.
            int top = (320 - backgroundImage.getHeight()) / 2 + backgroundImage.getHeight() / (itemCount + 1) * idx + 17;
            drawAt(
                    (240 - cursorImage.getWidth()) / 2 - 8,
                    top + 11,
                    0,
                    0,
                    cursorImage);
            // The tables have five rows, so itemCount must not exceed 5. An idx outside 0 to
            // itemCount-1 highlights no row, but the cursor is still placed by the same formula.
            for (i = 0; i < itemCount; i++) {
                int dy = (320 - backgroundImage.getHeight()) / 2 + backgroundImage.getHeight() / (itemCount + 1) * i + 17;
                // The selected row uses the second entry of its lab pair (the highlighted label)
                // and other rows use the first.
                if (idx == i) {
                    drawImageCenteredX(dis[i][0], dy, sz[i][0], sz[i][1], labelImages[lab[i][1]]);
                } else {
                    drawImageCenteredX(dis[i][0], dy, sz[i][0], sz[i][1], labelImages[lab[i][0]]);
                }
            }
        }
    }
}
