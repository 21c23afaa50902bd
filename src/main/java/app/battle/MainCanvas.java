/*
 * Creates the game's subsystems, loads the saved configuration (or seeds and saves defaults), and
 * then drives the game as a full-screen MIDP canvas. A background loop sleeps for frameDelay and
 * requests a repaint. Each paint either shows a hint while paused or advances the ball scene one
 * tick and draws the soft keys. Key presses and releases go first to the battle controller and
 * then into the ball scene's queue, with a filter during one battle menu step. Much shared state
 * sits in public static fields that other classes read and write.
 */
package app.battle;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable {

	private MoApp app;

	private BattleController battleController;

	private GameState gameState;

	private KeyEventHandler keyHandler;

	private ResourceLoader loader;

	private BattleController2 heroController;

	private GameDatabase database;

	private SoundManager soundManager;

	private BallScene ballScene;

	private BattleScene scene;

	private Random random = new Random();

	private GameStageEngine stageEngine;

	private Drawer drawer;

	private ImageGroups resources;

	Thread thread;

	public static boolean debugKeys = false;
	
	// when set, memory usage is drawn over the screen
	public static boolean showDebug = false;

	private Graphics graphics;

	/**
	 * Sleep time in milliseconds for each frame of run; it stays 0 until setFrameDelay is called.
	 */
	private int frameDelay;

	public static Font font;

	/**
	 * Negative values are device key codes for the fire, arrow, soft and back keys; the digit,
	 * star and pound codes equal their character values, so 0x35 is '5'.
	 */
	public static final byte KEY_FIRE = -5;
	public static final byte KEY_UP = -1;
	public static final byte KEY_DOWN = -2;
	public static final byte KEY_LEFT = -3;
	public static final byte KEY_RIGHT = -4;
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;

	public static final byte KEY_NUM0 = 0x30;
	public static final byte KEY_NUM1 = 0x31;
	public static final byte KEY_NUM2 = 0x32;
	public static final byte KEY_NUM3 = 0x33;
	public static final byte KEY_NUM4 = 0x34;
	public static final byte KEY_NUM5 = 0x35;
	public static final byte KEY_NUM6 = 0x36;
	public static final byte KEY_NUM7 = 0x37;
	public static final byte KEY_NUM8 = 0x38;
	public static final byte KEY_NUM9 = 0x39;
	public static final byte KEY_STAR = 0x2A;
	public static final byte KEY_POUND = 0x23;
	public static final byte KEY_BACK = -8;
	public static final int PANEL_WIDTH = 190;
	public static final int MAX_COLOR = 0xFF;
	public static final int DEFAULT_MODE = 0;

	public static boolean ready;

	public static boolean active = true;

	public static boolean exiting = false;

	public static int score;

	public static int level;

	/** Options being edited (mode -1..1, key mode) and the screen the options were opened from. */
	public static int mode = DEFAULT_MODE;
	public static int keyMode;
	public static int originTitle = 0;
	public static int originGame = 1;
	public static int origin = originTitle;

	/** Battle settings: difficulty, frame step, marker direction, screen ids and request flags. */
	public static int difficulty;
	public static int tickStep;
	public static int direction;
	public static int battleScreen = 1;
	public static int currentScreen;
	public static boolean requested;
	public static boolean quit;

	public static boolean loaded;

	/**
	 * Grows by 20 with each drawLine call and is never reset in this class, so successive lines
	 * stack down the screen.
	 */
	private int lineY = 0;
	
	public static boolean drawing = true;

	public static boolean keyAccepted = true;

	public static boolean keyEnabled = true;

	public static boolean battlePaused = false;

	public static String buildVersion = "2009/02/12_01";
	
	/**
	 * Set by hideNotify and cleared only by pressing 5 in keyPressed; while it is set, paint shows
	 * the hint instead of running the game.
	 */
	private boolean paused = false;

	public Command okCommand = null;
	public Command cancelCommand = null;

	public static String leftLabel = "";
	public static String rightLabel = "";

	public static boolean exitRequested = false;

	public static String debugText = "";

	public static int leftLabelId = -1;
	public static int rightLabelId = -1;

	MainCanvas(MoApp app) {

		this.app = app;

		// database is created before the sound manager is configured, because the block below
		// reads userConfig into it.
		database = new GameDatabase(this);

		resources = new ImageGroups();

		drawer = new Drawer(this, resources);

		keyHandler = new KeyEventHandler(this);

		gameState = new GameState(this);

		battleController = new BattleController(this);

		soundManager = new SoundManager(this);

		ballScene = new BallScene(this);

		scene = new BattleScene(this);

		heroController = new BattleController2(this);

		loader = new ResourceLoader(this);

		stageEngine = new GameStageEngine(this);

		ballScene.resetFrame();

		loaded = false;

		BattleController.heldKey = 0xFF;

		soundManager.reset();

		// On a successful load the stored volume, level, score and sound flag are applied;
		// otherwise the defaults below (score 40, level -1, volume 1, sound on) are written, saved
		// and then applied the same way.
		if (database.loadConfig()) {

			soundManager
					.setVolume(GameDatabase.userConfig.volume);

			level = GameDatabase.userConfig.level;
			score = GameDatabase.userConfig.score;

			if (GameDatabase.userConfig.soundEnabled == 1) {
				soundManager.setSoundOn(true);
			} else {
				soundManager.setSoundOn(false);
			}
		} else {
			GameDatabase.userConfig.score = 40;
			GameDatabase.userConfig.level = -1;
			GameDatabase.userConfig.volume = 1;
			GameDatabase.userConfig.soundEnabled = 1;
			database.formatConfig();
			database.saveConfig();
			soundManager
					.setVolume(GameDatabase.userConfig.volume);

			level = GameDatabase.userConfig.level;

			score = GameDatabase.userConfig.score;

			if (GameDatabase.userConfig.soundEnabled == 1) {

				soundManager.setSoundOn(true);

			} else {
				soundManager.setSoundOn(false);

			}
		}

		// the options screen edits and saves the loaded speed and key mode under these names
		mode = level;
		keyMode = score;

		drawer.enter();

		soundManager.loadIntroSounds();

		// Seeding from the clock gives the ball scene a different sequence on each launch.
		BallScene.randomSeed = System.currentTimeMillis();

		BallScene.enabled = true;

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		drawer.prepareLayout();

		drawer.prepareImages();

		keyHandler.enterState((byte) 1);

		stageEngine.startState(50, null, (byte) 8);

		setFullScreenMode(true);

	}

	/**
	 * The loop never ends; a failed or interrupted sleep is printed and the frame still goes
	 * ahead. Because repaint only queues a paint, drawing is false only while the request is made,
	 * not while paint runs.
	 */
	public void run() {

		while (true) {

			try {

				Thread.sleep(frameDelay);

			} catch (final Exception e) {

				System.out.println("Thread Error!");

			}

			drawing = false;

			repaint();

			drawing = true;

		}
	}

	/**
	 * Synchronized together with the key handlers, so an input event and a frame update never run
	 * at the same time.
	 */
	public synchronized void paint(Graphics graphics) {
		try {

			this.graphics = graphics;

			Drawer.graphics = this.graphics;

			// The clip is fixed at 240x320, whatever the real screen size is.
			this.graphics.setClip(0, 0, 240, 320);

			this.graphics.setFont(font);

			// draw pause screen
			if (paused) {
				drawer.showGameHint();
			} else {

				ballScene.tick(null, null);
				drawer.drawSoftKeys(leftLabelId, rightLabelId);
			}

		} catch (Exception e) {
			// A failing frame is printed and swallowed so the loop keeps painting.
			e.printStackTrace();
		}
		// Placed outside the try so the overlay still draws when the frame threw.
		if(showDebug == true){
			showMemoryInfo();
		}
	}

	/**
	 * Collects garbage first so the free figure reflects reclaimable memory, then shows kilobytes:
	 * 524288 free bytes appear as F512. debugText is drawn on the line below at y=10.
	 */
	public void showMemoryInfo() {

		int free, total, used;
		String mem = "";

		System.gc();

		free = (int) Runtime.getRuntime().freeMemory();
		total = (int) Runtime.getRuntime().totalMemory();
		used = total - free;

		mem = "F" + (free / 1024) + ",U" + (used / 1024) + ",T" + (total / 1024)
				+ ":" + buildVersion;

		Drawer.graphics.setColor(0, 0xff, 0);

		drawer.drawText(0, 0, mem);
		drawer.drawText(0, 10, debugText);

	}

	/**
	 * Draws white text at the current lineY and moves the next line down by 20 pixels.
	 */
	public void drawLine(String text, int index) {
		Drawer.graphics.setColor(0xff, 0xff, 0xff);
		drawer.drawText(0, lineY, text);
		lineY += 20;
	}

	/**
	 * While paused, only key 5 has an effect: it unpauses and runs the back handling. Other keys
	 * are dropped until then.
	 */
	public synchronized void keyPressed(int keyCode) {

		if (paused && keyCode == KEY_NUM5) {
			// 정지화면에선 취소 수행
			paused = false;

			handleBack();

		} else if (!paused) {

			// Overwrites buildVersion with the key code, so the debug overlay shows the last key
			// pressed.
			buildVersion = Integer.toString(keyCode);

			keyAccepted = false;

			// In battle with a pending spawn, battle type 2 and menu step 2 or 3, only soft keys,
			// 5, fire and back get through. Any other key returns early, which leaves keyAccepted
			// false.
			if (KeyEventHandler.currentState == KeyEventHandler.STATE_BATTLE
					&& BattleController.spawnPending) {

				switch (BattleController.battleType) {

				case 2:

					switch (BattleController.menuState.step) {

					case 3:

					case 2:

						if (keyCode != KEY_SOFT_LEFT
								&& keyCode != KEY_SOFT_RIGHT
								&& keyCode != KEY_NUM5
								&& keyCode != KEY_FIRE
								&& keyCode != KEY_BACK) {
							return;
						}
						break;

					}

					break;

				}

			}

			// The first argument 0 marks a press; keyReleased passes 1 for a release through the
			// same two calls.
			battleController.setHeldKey(0, keyCode, 0);

			ballScene.enqueue(0, keyCode, 0);

			keyAccepted = true;
		}

	}

	/**
	 * Mirrors keyPressed with the same filter, but ignores every key while paused. A filtered key
	 * leaves keyEnabled false.
	 */
	public synchronized void keyReleased(int keyCode) {

		if (paused) {
			// 정지화면은 무시함.

		} else {
			keyEnabled = false;

			if (KeyEventHandler.currentState == KeyEventHandler.STATE_BATTLE
					&& BattleController.spawnPending) {

				switch (BattleController.battleType) {

				case 2:

					switch (BattleController.menuState.step) {

					case 3:

					case 2:

						if (keyCode != KEY_SOFT_LEFT
								&& keyCode != KEY_SOFT_RIGHT
								&& keyCode != KEY_NUM5
								&& keyCode != KEY_FIRE
								&& keyCode != KEY_BACK) {
							return;
						}
						break;

					}

					break;

				}

			}

			battleController.setHeldKey(1, keyCode, 0);

			ballScene.enqueue(1, keyCode, 0);

			keyEnabled = true;
		}

	}

	public synchronized void setSoftKeys(String left, String right) {

		// The change check runs on the raw arguments. A null label never equals the stored string,
		// so it always triggers a lookup and is then stored as "".
		if (!leftLabel.equals(left) || !rightLabel.equals(right)) {

			if (left == null) {
				left = "";
			}

			if (right == null) {
				right = "";
			}

			leftLabel = left;

			rightLabel = right;

			// paint draws the soft keys from these ids, so a label only shows after it has been
			// looked up here.
			leftLabelId = Strings.lookup(left);

			rightLabelId = Strings.lookup(right);

		}

	}

	/**
	 * Uses the graphics field, which is set only by paint, so this must run after at least one
	 * frame has been painted.
	 */
	private void handleBack() {
		// exitRequested is set first so the branches below can see it. The battlePaused branch clears
		// it again, and then the mode checks below still run.
		exitRequested = true;

		if (battlePaused) {

			graphics.setClip(0, 0, 240, 320);

			exitRequested = false;

			battleController.dispatchState();

			drawer.showPage(4);

		}
		// Mode 1 pauses the battle, mode 2 runs one battle tick and redraws the current page, and
		// any other mode asks the sound manager to restore.
		if (keyHandler.getModeCode() == 1) {

			graphics.setClip(0, 0, 240, 320);

			keyHandler.pauseBattle();

		} else if (keyHandler.getModeCode() == 2) {

			graphics.setClip(0, 0, 240, 320);

			stageEngine.runBattleTick();

			drawer.showPage(Drawer.currentPage);

		} else {

			soundManager.restoreRequest();

		}

	}

	protected void showNotify() {
	}

	/**
	 * Called when the canvas is hidden; the game stays frozen until key 5 is pressed.
	 */
	protected void hideNotify() {
		paused = true;
		soundManager.closePlayer();
	}

	public void setFrameDelay(int frameDelay) {
		this.frameDelay = frameDelay;
	}

	public GameState getGameState() {
		return gameState;
	}

	public BattleController getBattleController() {
		return battleController;
	}

	public Drawer getDrawer() {
		return drawer;
	}

	public MoApp getApp() {
		return app;
	}

	public GameDatabase getDatabase() {
		return database;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public BallScene getBallScene() {
		return ballScene;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public ResourceLoader getSprites() {
		return loader;
	}

	public BattleScene getScene() {
		return scene;
	}

	public BattleController2 getHeroController() {
		return heroController;
	}

	public GameStageEngine getStageEngine() {
		return stageEngine;
	}

	/**
	 * Replaces the engine that getStageEngine returns; the other subsystems keep the instances
	 * made in the constructor.
	 */
	public void setStageEngine(GameStageEngine stageEngine) {
		this.stageEngine = stageEngine;
	}

	public KeyEventHandler getKeyHandler() {
		return keyHandler;
	}

	public Random random() {
		return random;
	}

}
