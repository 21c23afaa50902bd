/*
 * Queues and plays sounds through the MIDP media API and also drives vibration. The load methods
 * only record a resource path and a MIDI flag for each sound id, and a Player is created from that
 * path when the sound is played. requestSound stores one pending request, which a newer request
 * replaces unless priority or the retry gap blocks it while the ball scene runs. update, called
 * repeatedly, ends an expired menu sound, restores a looping or repeat request and lets
 * processQueue stop the current player and start the pending id.
 */
package app.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    boolean enabled;
    /**
     * Time after which update calls flushPending. It is set together with nextFrameTime.
     */
    long nextUpdate;
    /**
     * Deadline of a KIND_MENU sound, computed from durationSec. 0 means none. After it passes,
     * update stops playback and restores the saved request.
     */
    private long stopTime;
    int timer;
    /**
     * Pending sound id. -1 means nothing is pending.
     */
    int requestedSound;
    char requestedKind;
    boolean looping;
    boolean suspended;
    char lastKind;
    /**
     * Id of the last looping request, or -1. restoreRequest re-queues it while busy.
     */
    private int loopRequest;
    /**
     * Last KIND_REPEAT id, replayed as a loop after a KIND_MENU sound ends.
     */
    private int savedRequest;
    private int durationSec;
    /**
     * Highest priority requested since the last play while the ball scene runs. It is -1 after
     * reset or a play.
     */
    int priority;
    int unusedLevel;
    long nextFrameTime;
    /**
     * While the ball scene runs, requests before this time are dropped. processQueue sets it
     * retryDelayMs past each play.
     */
    long nextAllowedTime;
    public static boolean soundOn;
    public static int volumeLevel;
    /**
     * Device volume for volumeLevel 0..3. Level 0 makes both processQueue and playSound skip
     * playback.
     */
    int[] volumeLevels;
    /**
     * Priority per sound id 0..28. A higher value wins over a lower pending one.
     */
    int[] priorities;
    public static int delayMs;
    public static int retryDelayMs;
    private Player player;
    // the canvas, whose MIDlet gives the Display that vibrates
    private MainCanvas canvas;
    public static boolean busy;
    /** Kind used by the ball scene's effects ('D', as KIND_DEFAULT), the kill sound and the pending sound id. */
    public static char defaultChannel = 'D';
    public static int hitSound = 5;
    public static int pendingId;
    /** Images the ball scene draws through the painter (index 11 under the waves): the Drawer's miniImages. */
    public Image[] images;
    /**
     * These kinds are assigned in the static initializer, not as constants.
     */
    public static char KIND_BGM;
    public static char KIND_DEFAULT;
    public static char KIND_REPEAT;
    public static char KIND_STOP;
    public static char KIND_TIMED;
    public static char KIND_MENU;
    public static int DELAY_NORMAL;
    public static int DELAY_MEDIUM;
    public static int DELAY_LONG_70;
    public static int DELAY_LONG;
    private VolumeControl volumeControl;
    private String[] paths;
    boolean[] isMidi;
    public static final int DEFAULT_VOLUME = 65;
    
    /**
     * images takes the same array the Drawer holds as miniImages, so the drawer must exist before
     * this manager. Paths, MIDI flags and priorities all have 29 slots, one per sound id.
     */
    public SoundManager(final MainCanvas mainCanvas) {
        this.enabled = true;
        this.canvas = mainCanvas;
        this.images = mainCanvas.getDrawer().miniImages;
        this.isMidi = new boolean[29];
        this.volumeLevels = new int[] { 0, 40, 80, 120 };
        this.priorities = new int[] { 4, 0, 0, 8, 8, 8, 8, 9, 0, 0, 0, 7, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 9, 9, 8, 5, 5, 0 };
        this.paths = new String[29];
    }
    
    /**
     * Only registers the menu choice sound under id 28 and clears delayMs. Nothing is played here.
     */
    void playMenuChoice() {
        SoundManager.delayMs = 0;
        this.loadSound("/snd/SOUND_MENU_CHOICE.mid", 28, 2);
    }
    
    /**
     * Clears every pending and looping request and all deadlines. nextFrameTime is put 1 ms in the
     * past so a delay may run at once. Always returns false.
     */
    public boolean reset() {
        this.savedRequest = -1;
        this.requestedSound = -1;
        this.loopRequest = -1;
        SoundManager.busy = false;
        this.looping = false;
        this.requestedKind = 'a';
        this.durationSec = 0;
        SoundManager.delayMs = 0;
        this.priority = -1;
        this.stopTime = 0L;
        this.nextUpdate = 0L;
        this.nextFrameTime = System.currentTimeMillis() - 1L;
        return false;
    }
    
    public void setVolume(final int volumeLevel) {
        SoundManager.volumeLevel = volumeLevel;
    }
    
    public void setSoundOn(final boolean soundOn) {
        SoundManager.soundOn = soundOn;
    }
    
    public void extendDelay(final int ms) {
        // Keeps the larger value, e.g. 50 followed by 30 leaves 50.
        SoundManager.delayMs = Math.max(SoundManager.delayMs, ms);
    }
    
    public void playResultSound(final int result) {
        // Result 0 requests id 27 and any other value id 26, both one-shot KIND_DEFAULT sounds.
        if (0 == result) {
            this.requestSound(27, false, SoundManager.KIND_DEFAULT, 1);
        }
        else {
            this.requestSound(26, false, SoundManager.KIND_DEFAULT, 1);
        }
    }
    
    /**
     * Records the path and MIDI flag under id and ignores the third argument. A path shorter than
     * 4 characters or an id outside 0..28 throws, and the error is only printed.
     */
    public void loadSound(final String path, final int id, final int unused) {
        try {
            this.paths[id] = path;
            if (path.substring(path.length() - 4).equals(".mid")) {
                this.isMidi[id] = true;
            }
            else {
                this.isMidi[id] = false;
            }
        }
        catch (final Exception ex) {
            System.out.println("LoadSndFile() Error");
        }
    }
    
    public void loadIntroSounds() {
        // Overwrites ids 0..3, so an id names a different sound depending on which set was loaded
        // last.
        this.loadSound("/snd/SOUND_INTRO.mid", 0, 12);
        this.loadSound("/snd/SOUND_MENU_MOVE.wav", 1, 1);
        this.loadSound("/snd/SOUND_MENU_CHOICE.mid", 2, 1);
        this.loadSound("/snd/SOUND_TEXT_OPENING.mid", 3, 18);
        System.gc();
    }
    
    public void disposeAll() {
        this.stopAll();
        System.gc();
    }
    
    public void loadStartSounds() {
        // Sets BallScene.needsReset and remaps ids 0..2 and 13. Other ids keep whatever path was
        // stored before.
        BallScene.needsReset = true;
        this.loadSound("/snd/SOUND_GAME_BONJIN.mid", 0, 13);
        this.loadSound("/snd/SOUND_GAME_START_BEFORE.mid", 1, 5);
        this.loadSound("/snd/SOUND_GAME_BUY_CONFIRM.mid", 2, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_REBIRTH.mid", 13, 3);
        System.gc();
    }
    
    public void disposeAllOnExit() {
        this.stopAll();
        System.gc();
    }
    
    public void loadGameSounds() {
        // nextAllowedTime is put retryDelayMs in the past so the first request during the ball
        // scene is not dropped.
        this.nextAllowedTime = System.currentTimeMillis() - SoundManager.retryDelayMs;
        this.loadSound("/snd/SOUND_GAME_GUM.wav", 0, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_ARROW_MOTION.wav", 1, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_RUN.wav", 2, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_HIT_HOMERUN.wav", 3, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_HIT_BIG.wav", 4, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_HIT_MEDIUM.wav", 5, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_HIT_SMALL.wav", 6, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_DEAD.wav", 7, 2);
        this.loadSound("/snd/SOUND_GAME_FIRE.wav", 8, 1);
        this.loadSound("/snd/SOUND_GAME_ARROW_DROP.wav", 9, 1);
        this.loadSound("/snd/SOUND_GAME_STONE_REMOVE.wav", 10, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_DAMAGE.wav", 11, 1);
        this.loadSound("/snd/SOUND_GAME_CHAR_SHOT.wav", 12, 2);
        this.loadSound("/snd/SOUND_GAME_CHAR_REBIRTH.mid", 13, 3);
        this.loadSound("/snd/SOUND_GAME_MISSION_FAIL.mid", 14, 5);
        this.loadSound("/snd/SOUND_GAME_MISSION_SUCCESS.mid", 15, 5);
        this.loadSound("/snd/SOUND_GAME_RESULT.mid", 16, 9);
        this.loadSound("/snd/SOUND_GAME_OVER.mid", 17, 5);
        this.loadSound("/snd/SOUND_GAME_WATER.wav", 18, 1);
        this.loadSound("/snd/SOUND_GAME_BOSS_STAGE.mid", 19, 8);
        this.loadSound("/snd/SOUND_GAME_BOSS_DEAD.wav", 20, 2);
        this.loadSound("/snd/SOUND_GAME_TWISTER.wav", 21, 1);
        this.loadSound("/snd/SOUND_CASTLE_HIT.wav", 22, 1);
        this.loadSound("/snd/SOUND_CASTLE_REMOVE.wav", 23, 2);
        this.loadSound("/snd/SOUND_ENDING.mid", 24, 17);
        this.loadSound("/snd/SOUND_GAME_BOSS_DAMAGE.wav", 25, 1);
        this.loadSound("/snd/SOUND_GAME_BUY_CONFIRM.mid", 27, 1);
        this.loadSound("/snd/SOUND_GAME_BUY_CONFIRM.mid", 26, 1);
        System.gc();
    }
    
    public void disposeOnStop() {
        this.stopAll();
        System.gc();
    }
    
    public void applyDelay(final int ms) {
        if (SoundManager.soundOn) {}
    }
    
    public void flushPending() {
    }
    
    /**
     * Stops, deallocates and closes the player in that order, then drops the volume control. If
     * one of these throws, the trace is printed and the player reference stays set.
     */
    public void closePlayer() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
            if (this.volumeControl != null) {
                this.volumeControl = null;
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void requestSound(final int soundId, final boolean loop, final char kind, final int seconds) {
        // sounds 9 and 12 are only played about half of the time
        if ((soundId == 9 || soundId == 12) && BallScene.seededRandom(0, 2) == 0) {
            return;
        }
        // Only records the request, and processQueue plays it later. While the ball scene runs, a
        // request is dropped within retryDelayMs of the last play or when its priority is below
        // the pending one, e.g. with priority 9 pending, id 3 (8) is dropped but id 7 (9) replaces
        // it.
        final int soundPriority = this.priorities[soundId];
        if (BallScene.running) {
            if (System.currentTimeMillis() < this.nextAllowedTime) {
                return;
            }
            if (this.priority > soundPriority) {
                return;
            }
            this.priority = soundPriority;
        }
        this.requestedSound = soundId;
        this.looping = loop;
        this.requestedKind = kind;
        this.durationSec = seconds;
        // A looping request sets busy and is remembered so restoreRequest can restart it, while a
        // one-shot request clears both.
        if (loop) {
            this.loopRequest = soundId;
            SoundManager.busy = true;
        }
        else {
            this.loopRequest = -1;
            SoundManager.busy = false;
        }
        if (kind == SoundManager.KIND_REPEAT) {
            this.savedRequest = soundId;
        }
    }
    
    /**
     * Builds a new Player from the resource on every call. volumeLevel indexes volumeLevels, so it
     * must stay within 0..3. A loop count of -1 repeats until stopped. Errors are printed and
     * copied into MainCanvas.debugText.
     */
    public synchronized void playSound(final int soundId, final boolean loop) {
        if (this.enabled && SoundManager.volumeLevel > 0) {
            try {
                String contentType = "";
                if (this.isMidi[soundId]) {
                    contentType = "audio/midi";
                }
                else {
                    contentType = "audio/x-wav";
                }
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.paths[soundId]), contentType);
                this.player.realize();
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                if (this.volumeControl != null) {
                    this.volumeControl.setLevel(this.volumeLevels[SoundManager.volumeLevel]);
                }
                int loopCount = 0;
                if (loop) {
                    loopCount = -1;
                }
                else {
                    loopCount = 1;
                }
                this.player.setLoopCount(loopCount);
                this.player.prefetch();
                this.player.start();
            }
            catch (final Exception ex) {
                System.out.println("Sound Play2 Data Erro!!!!!!!" + ex);
                MainCanvas.debugText = "mmf" + ex.toString();
            }
        }
    }
    
    public void processQueue() {
        if (this.requestedSound != -1) {
            // The current sound is always stopped before the pending id starts, so a new request
            // cuts off the old one even when the volume is 0.
            this.stopAll();
            if (SoundManager.volumeLevel != 0) {
                this.playSound(this.requestedSound, this.looping);
            }
            if (this.requestedKind == SoundManager.KIND_MENU) {
                // A KIND_MENU sound gets a deadline durationSec seconds ahead, e.g. 5 gives now
                // plus 5000 ms.
                this.stopTime = System.currentTimeMillis() + this.durationSec * 1000;
            }
            this.requestedSound = -1;
            if (BallScene.running) {
                this.nextAllowedTime = System.currentTimeMillis() + SoundManager.retryDelayMs;
                this.priority = -1;
            }
        }
        // While the ball scene runs, delay handling waits for nextFrameTime. With sound on, the
        // next slot is at least 40 ms away, e.g. a delayMs of 30 still gives 40.
        if (SoundManager.delayMs > 0) {
            if (BallScene.running && this.nextFrameTime > System.currentTimeMillis()) {
                return;
            }
            this.flushPending();
            if (SoundManager.soundOn) {
                this.applyDelay(SoundManager.delayMs);
                this.nextFrameTime = System.currentTimeMillis() + Math.max(40, SoundManager.delayMs);
                this.nextUpdate = this.nextFrameTime;
            }
        }
    }
    
    public void update() {
        // The expiry check runs before processQueue, so a request restored here plays in the same
        // call.
        if (0L != this.stopTime && this.stopTime < System.currentTimeMillis()) {
            this.stopAll();
            this.restoreRequest();
        }
        this.processQueue();
        if (0L != this.nextUpdate && this.nextUpdate < System.currentTimeMillis()) {
            this.flushPending();
        }
    }
    
    public void stopAll() {
        // Clearing stopTime stops update from later restoring a request for a sound that was
        // stopped early.
        if (this.stopTime != 0L) {
            this.stopTime = 0L;
        }
        this.closePlayer();
    }
    
    /**
     * Leaving the battle: stops playback and registers the camp (start) sound set in place of the
     * battle set.
     */
    public void release() {
        this.disposeOnStop();
        this.loadStartSounds();
    }
    
    /**
     * Vibrates for n ms while vibration is on (soundOn, as applyDelay checks it).
     */
    public void vibrate(final int ms) {
        if (SoundManager.soundOn && ms > 0) {
            try {
                Display.getDisplay(this.canvas.getApp()).vibrate(ms);
            }
            catch (final Exception ex) {
                System.out.println("vibrate() Error " + ex);
            }
        }
    }
    
    /**
     * A sound id (0..28) is played once; a larger value is a vibration length in ms.
     */
    public void play(final int idOrMs) {
        // An id below paths.length (29) is requested with a duration equal to the id. Other
        // values, including negatives, go to vibrate, which ignores anything not above 0.
        if (idOrMs >= 0 && idOrMs < this.paths.length) {
            this.requestSound(idOrMs, false, SoundManager.KIND_DEFAULT, idOrMs);
        }
        else {
            this.vibrate(idOrMs);
        }
    }
    
    public void stopVibrate() {
        try {
            // a duration of 0 stops a running vibration
            Display.getDisplay(this.canvas.getApp()).vibrate(0);
        }
        catch (final Exception ex) {
            System.out.println("stopVibrate() Error " + ex);
        }
    }
    
    public void restoreRequest() {
        // While busy, the looping id is queued again. After a KIND_MENU sound, a saved KIND_REPEAT
        // id takes over and becomes the looping request.
        if (SoundManager.busy && this.loopRequest != -1) {
            this.requestedSound = this.loopRequest;
        }
        if (this.requestedKind == SoundManager.KIND_MENU && this.savedRequest != -1) {
            this.requestedSound = this.savedRequest;
            this.requestedKind = SoundManager.KIND_REPEAT;
            this.looping = true;
            SoundManager.busy = true;
            this.loopRequest = this.requestedSound;
        }
    }
    
    static {
        SoundManager.delayMs = 0;
        // retryDelayMs sets the minimum gap between plays while the ball scene runs, and the kind
        // letters are what the stored request kinds are compared against.
        SoundManager.retryDelayMs = 300;
        SoundManager.busy = false;
        SoundManager.KIND_BGM = 'B';
        SoundManager.KIND_DEFAULT = 'D';
        SoundManager.KIND_REPEAT = 'R';
        SoundManager.KIND_STOP = 'S';
        SoundManager.KIND_TIMED = 'T';
        SoundManager.KIND_MENU = 'M';
        SoundManager.DELAY_NORMAL = 50;
        SoundManager.DELAY_MEDIUM = 100;
        SoundManager.DELAY_LONG_70 = 70;
        SoundManager.DELAY_LONG = 150;
    }
}
