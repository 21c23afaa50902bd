package app.battle;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable {

	private MoApp app;

	private BattleController keyHandler;

	private GameState gameState;

	private KeyEventHandler dialogs;

	private ResourceLoader loader;

	private BattleController2 timer;

	private GameDatabase settings;

	private SoundManager painter;

	private BallScene updater;

	private BattleScene scene;

	private Random random = new Random();

	private GameStageEngine menu;

	private Drawer drawer;

	private ImageGroups resources;

	Thread thread;

	public static boolean debugKeys = false;
	
	// when set, memory usage is drawn over the screen
	public static boolean showDebug = false;

	private Graphics graphics;

	private int frameDelay;

	public static Font font;

	/**
	 * Direction and soft keys use negative device key codes.
	 */
	public static final byte KEY_FIRE = -5;
	public static final byte KEY_UP = -1;
	public static final byte KEY_DOWN = -2;
	public static final byte KEY_LEFT = -3;
	public static final byte KEY_RIGHT = -4;
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;

	/**
	 * Number keys, star and pound use their character codes, so 0x30 is '0'.
	 */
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

	private int lineY = 0;
	
	public static boolean drawing = true;

	public static boolean keyAccepted = true;

	public static boolean keyEnabled = true;

	public static boolean battlePaused = false;

	public static String buildVersion = "2009/02/12_01";
	
	private boolean paused = false;

	public Command okCommand = null;
	public Command cancelCommand = null;

	public static String lastTitle = "";
	public static String lastSubtitle = "";

	public static boolean exitRequested = false;

	public static String debugText = "";

	public static int titleId = -1;
	public static int subtitleId = -1;

	MainCanvas(MoApp app) {

		this.app = app;

		// settings is created before the sound manager is configured, because the block below
		// reads userConfig into it.
		settings = new GameDatabase(this);

		resources = new ImageGroups();

		drawer = new Drawer(this, resources);

		dialogs = new KeyEventHandler(this);

		gameState = new GameState(this);

		keyHandler = new BattleController(this);

		painter = new SoundManager(this);

		updater = new BallScene(this);

		scene = new BattleScene(this);

		timer = new BattleController2(this);

		loader = new ResourceLoader(this);

		menu = new GameStageEngine(this);

		updater.resetFrame();

		loaded = false;

		BattleController.heldKey = 0xFF;

		painter.reset();

		if (settings.loadConfig()) {

			painter
					.setVolume(GameDatabase.userConfig.volume);

			level = GameDatabase.userConfig.level;
			score = GameDatabase.userConfig.score;

			if (GameDatabase.userConfig.soundEnabled == 1) {
				painter.setSoundOn(true);
			} else {
				painter.setSoundOn(false);
			}
		} else {
			// When no saved config can be loaded, these defaults are written out first (score 40,
			// level -1, volume 1, sound on). They are then applied exactly as a loaded config
			// would be.
			GameDatabase.userConfig.score = 40;
			GameDatabase.userConfig.level = -1;
			GameDatabase.userConfig.volume = 1;
			GameDatabase.userConfig.soundEnabled = 1;
			settings.formatConfig();
			settings.saveConfig();
			painter
					.setVolume(GameDatabase.userConfig.volume);

			level = GameDatabase.userConfig.level;

			score = GameDatabase.userConfig.score;

			if (GameDatabase.userConfig.soundEnabled == 1) {

				painter.setSoundOn(true);

			} else {
				painter.setSoundOn(false);

			}
		}

		// the options screen edits and saves the loaded speed and key mode under these names
		mode = level;
		keyMode = score;

		drawer.enter();

		painter.loadIntroSounds();

		// The seed is stored before BallScene is flagged ready.
		BallScene.randomSeed = System.currentTimeMillis();

		BallScene.enabled = true;

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		drawer.prepareLayout();

		drawer.prepareImages();

		dialogs.enterState((byte) 1);

		menu.startState(50, null, (byte) 8);

		setFullScreenMode(true);

	}

	public void run() {

		while (true) {

			try {

				// frameDelay stays 0 until setFrameDelay is called, so the loop repaints as fast
				// as it can until then.
				Thread.sleep(frameDelay);

			} catch (final Exception e) {

				System.out.println("Thread Error!");

			}

			// drawing is false only while the repaint request is being issued. repaint itself only
			// queues the paint.
			drawing = false;

			repaint();

			drawing = true;

		}
	}

	public synchronized void paint(Graphics graphics) {
		try {

			this.graphics = graphics;

			Drawer.graphics = this.graphics;

			// The clip is reset to the full 240x320 screen on every frame, so a clip left over
			// from earlier drawing cannot cut off this frame.
			this.graphics.setClip(0, 0, 240, 320);

			this.graphics.setFont(font);

			// draw pause screen
			if (paused) {
				drawer.showGameHint();
			} else {

				updater.tick(null, null);
				drawer.drawSoftKeys(titleId, subtitleId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs outside the try block, so the memory overlay is still drawn when frame drawing
		// throws.
		if(showDebug == true){
			showMemoryInfo();
		}
	}

	public void showMemoryInfo() {

		int free, total, used;
		String mem = "";

		// A collection is forced first so the free and used figures reflect live data. The figures
		// are shown in KB, for example 524288 free bytes shows as F512.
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

	public void drawLine(String text, int index) {
		Drawer.graphics.setColor(0xff, 0xff, 0xff);
		drawer.drawText(0, lineY, text);
		// Each call moves the next line 20 pixels down. lineY is never reset here.
		lineY += 20;
	}

	public synchronized void keyPressed(int keyCode) {

		// While paused, only the 5 key does anything: it clears the pause and then runs the same
		// path as a back request. Every other key is dropped without reaching the handlers.
		if (paused && keyCode == KEY_NUM5) {
			// 정지화면에선 취소 수행
			paused = false;

			handleBack();

		} else if (!paused) {

			buildVersion = Integer.toString(keyCode);

			keyAccepted = false;

			// In state 20 with a battle running, phase 2, and menu mode 2 or 3, only the soft
			// keys, 5, fire and back get through. Any other key returns here before dispatch, and
			// keyAccepted is left false.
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

			keyHandler.setHeldKey(0, keyCode, 0);

			updater.enqueue(0, keyCode, 0);

			keyAccepted = true;
		}

	}

	public synchronized void keyReleased(int keyCode) {

		if (paused) {
			// 정지화면은 무시함.

		} else {
			keyEnabled = false;

			// This is the same key filter as in keyPressed. A key release it rejects returns early
			// and leaves keyEnabled false.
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

			keyHandler.setHeldKey(1, keyCode, 0);

			updater.enqueue(1, keyCode, 0);

			keyEnabled = true;
		}

	}

	public synchronized void setTitle(String title, String subtitle) {

		// The change check runs on the raw arguments. A null title never equals the stored string,
		// so it always triggers a lookup and is then stored as "".
		if (!lastTitle.equals(title) || !lastSubtitle.equals(subtitle)) {

			if (title == null) {
				title = "";
			}

			if (subtitle == null) {
				subtitle = "";
			}

			lastTitle = title;

			lastSubtitle = subtitle;

			titleId = Strings.lookup(title);

			subtitleId = Strings.lookup(subtitle);

		}

	}

	private void handleBack() {
		// exitRequested is set first so the branches below can see it. The battlePaused branch clears
		// it again, and then the mode checks below still run.
		exitRequested = true;

		if (battlePaused) {

			graphics.setClip(0, 0, 240, 320);

			exitRequested = false;

			keyHandler.dispatchState();

			drawer.showPage(4);

		}
		if (dialogs.getModeCode() == 1) {

			graphics.setClip(0, 0, 240, 320);

			dialogs.pauseBattle();

		} else if (dialogs.getModeCode() == 2) {

			graphics.setClip(0, 0, 240, 320);

			menu.runBattleTick();

			drawer.showPage(Drawer.currentPage);

		} else {

			painter.restoreRequest();

		}

	}

	protected void showNotify() {
	}

	/**
	 * Hiding the canvas pauses the game and releases the sound player. showNotify does not resume;
	 * the user has to press 5 on the pause screen.
	 */
	protected void hideNotify() {
		paused = true;
		painter.releasePlayer();
	}

	public void setFrameDelay(int frameDelay) {
		this.frameDelay = frameDelay;
	}

	public GameState getGameState() {
		return gameState;
	}

	public BattleController getKeyHandler() {
		return keyHandler;
	}

	public Drawer getDrawer() {
		return drawer;
	}

	public MoApp getApp() {
		return app;
	}

	public GameDatabase getSettings() {
		return settings;
	}

	public SoundManager getPainter() {
		return painter;
	}

	public BallScene getUpdater() {
		return updater;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public ResourceLoader getSprites() {
		return loader;
	}

	public ResourceLoader getLoader() {
		return loader;
	}

	public BattleScene getScene() {
		return scene;
	}

	public BattleController2 getTimer() {
		return timer;
	}

	public GameStageEngine getMenu() {
		return menu;
	}

	public void setMenu(GameStageEngine menu) {
		this.menu = menu;
	}

	public KeyEventHandler getDialogs() {
		return dialogs;
	}

	// Names the other parts use for the same parts.

	public SoundManager getSound() {
		return painter;
	}

	public SoundManager getSoundManager() {
		return painter;
	}

	public SoundManager audio() {
		return painter;
	}

	public GameStageEngine getStageEngine() {
		return menu;
	}

	// the battle world: ground line, bars, bonus games (BallScene) and the special-move effects
	// (BattleController2) are the scene's
	public BattleScene getWorld() {
		return scene;
	}

	public BattleScene getGameObjects() {
		return scene;
	}

	// the enemy list BallScene counts its hits against
	public ResourceLoader getEntries() {
		return loader;
	}

	// the party layout: the selected hero's index
	public GameState getLayout() {
		return gameState;
	}

	// the hero controller, cleared with the hero images (Drawer.resetGame)
	public BattleController2 getConfig() {
		return timer;
	}

	public Random random() {
		return random;
	}

	// GameStageEngine runs the timed state ticks that BallScene.tick drives each frame
	public GameStageEngine getEvents() {
		return menu;
	}

	public GameDatabase getDatabase() {
		return settings;
	}

	public GameDatabase database() {
		return settings;
	}

	public BattleController getBattleController() {
		return keyHandler;
	}

	public BattleController2 getEffects() {
		return timer;
	}

	public BallScene getBallScene() {
		return updater;
	}

	// the battle screen painter
	public Drawer getBattle() {
		return drawer;
	}

	public void setTimerDelay(int frameDelay) {
		setFrameDelay(frameDelay);
	}

	public void setSoftKeys(String left, String right) {
		setTitle(left, right);
	}

}
