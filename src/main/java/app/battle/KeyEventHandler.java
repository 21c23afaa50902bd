/*
 * Routes each key event to one handler per screen, chosen by the static currentState, so the same
 * key means different things on different screens. dispatchKey copies the dispatch phase and key
 * code into fields, and the argument-less handlers read them; most act only when the phase is 0.
 * Handlers edit static fields shared with GameStageEngine, BattleController, BattleController2,
 * Drawer and FrameClock, and redraw through the MainCanvas controller. A screen change calls
 * enterState or changeState, which stop the stage engine and reset the ball scene queue, then
 * usually startState with a stage number fixed per key state, for example 9 with 11. While
 * currentState is 0 keys are ignored.
 */
package app.battle;

import app.data.Buffers;
import javax.microedition.lcdui.Graphics;

/**
 * Each instance holds only the controller, the last phase and key code, and the option snapshot.
 * The screen state and the flags read across screens are static, so every instance shares them and
 * they outlive any one handler object.
 */
public class KeyEventHandler {
    /**
     * Gives access to every subsystem the handlers use: stage engine, ball scene, drawer, sound,
     * database, battle and hero controllers. It is private and only the constructor assigns it.
     */
    private MainCanvas controller;
    /**
     * Key states by number. dispatchKey and the enterState and changeState calls use the bare
     * numbers rather than these names, so a renumbering has to change both. getModeCode is the
     * only code here that compares against the names.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_LOADING = 1;
    public static final byte STATE_TITLE = 2;
    public static final byte STATE_TITLE_MENU = 3;
    public static final byte STATE_OPTIONS = 4;
    public static final byte STATE_HELP = 5;
    public static final byte STATE_PICK_TOGGLE = 6;
    public static final byte STATE_NEW_GAME = 7;
    public static final byte STATE_PROLOGUE = 8;
    public static final byte STATE_CAMP = 9;
    public static final byte STATE_MAP = 10;
    public static final byte STATE_SHOP = 11;
    public static final byte STATE_PARTY = 12;
    public static final byte STATE_GAME_MENU = 13;
    public static final byte STATE_HERO_SHOP = 14;
    public static final byte STATE_ITEM_SHOP = 15;
    public static final byte STATE_PARTY_PICKER = 16;
    public static final byte STATE_PANEL = 17;
    public static final byte STATE_MASKS = 18;
    public static final byte STATE_DIALOGUE = 19;
    public static final byte STATE_BATTLE = 20;
    public static final byte STATE_GAME_HELP = 21;
    public static final byte STATE_LEAVE_QUESTION = 22;
    public static final byte STATE_CONTINUE = 23;
    public static final byte STATE_TALLY = 24;
    public static final byte STATE_GAME_OVER = 25;
    public static final byte STATE_ENDING = 26;
    public static final byte STATE_BRIEFING = 27;
    public static final byte STATE_NO_SAVE = 28;
    public static final byte STATE_LOADED = 29;
    public static final byte STATE_TUTORIAL = 30;
    public static final byte STATE_NOTICE = 31;
    /**
     * The active key state, shared by all instances. Inside this class only setState writes it
     * after the static initialiser. 0, negative values and anything above 31 select no handler in
     * dispatchKey.
     */
    public static byte currentState;
    /**
     * Dispatch phase of the key being handled, copied in by dispatchKey; -1 until the first key
     * arrives. Most handlers act only on 0, and handleBattleKey also reads 1. It is not the same
     * as GameStageEngine.phase, which is a screen's own sub-step.
     */
    private int phase;
    /**
     * Key code being handled, copied in by dispatchKey; starts at 255. The self-calling handlers
     * (game menu, shop, camp) overwrite it with KEY_SOFT_RIGHT so that one call reaches their back
     * branch.
     */
    private int keyCode;
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    /**
     * Chooses handleLoadedKey's path. While it is true, a key there starts the prologue with fresh
     * stage progress. Otherwise the key restarts the stage engine at stage state 2 and leaves the
     * key state alone.
     */
    public static boolean firstRun;
    /**
     * Party index chosen when handlePartyKey opens the panel. handlePanelKey's back key in phase 0
     * sets GameStageEngine.selected from it when no battle is started.
     */
    public static int pendingSlot;
    /**
     * Set true when the title menu's first entry opens the new-game state. It is set false when
     * that state's confirm starts a new game. No method in this class reads it.
     */
    public static boolean resumeRequested;
    /**
     * Snapshot of MainCanvas.mode, SoundManager.volumeLevel and SoundManager.soundOn. It is taken
     * just before the options screen opens, from either the title menu or the game menu.
     * handleOptionsKey writes the three values back on cancel, which undoes what left and right
     * changed on that screen.
     */
    public int savedMode;
    public int savedVolume;
    public boolean savedSound;

    /**
     * phase -1 and keyCode 255 mark that no key has been dispatched yet. The option snapshot stays
     * at 0, 0 and false until an options screen is first opened.
     */
    public KeyEventHandler(MainCanvas controller) {
        this.phase = -1;
        this.keyCode = 255;
        this.savedMode = 0;
        this.savedVolume = 0;
        this.savedSound = false;
        this.controller = controller;
    }

    /**
     * A full screen switch: changeState first, and then only for a target state from 1 to 31,
     * stage engine state 10 and a ball scene delay of 100. enterState((byte) 0), which is used to
     * leave for the title, therefore only stops the engine, sets the state and resets the queue.
     * Callers that need another stage state call startState or setState after this method, so that
     * their value replaces the 10 set here.
     */
    public void enterState(byte state) {
        this.changeState(state);
        if (!this.isOutsideStates()) {
            this.controller.getStageEngine().setState((byte) 10);
            this.controller.getBallScene().setDelay(null, 100, null);
        }

    }

    /**
     * First half of every transition here. Unlike enterState it leaves the stage engine's own
     * state and the ball delay untouched. The returns to battle therefore pair it with startQueued
     * and refreshView, and the title menu pairs it with nothing for the options and help screens.
     */
    public void changeState(byte state) {
        this.controller.getStageEngine().stop();
        this.setState(state);
        this.controller.getBallScene().resetQueue();
    }

    /**
     * Writes the static state with no other effect. Handlers go through changeState or enterState
     * instead, so the stage engine is stopped and the ball queue reset together with the switch.
     */
    public void setState(byte state) {
        currentState = state;
    }

    /**
     * True for 0, for negative bytes and for 32 to 127, which are exactly the values dispatchKey
     * has no case for. Example: 0 gives true, 20 gives false, 31 gives false.
     */
    public boolean isOutsideStates() {
        return currentState < 1 || currentState > 31;
    }

    /**
     * Entry for every key. phase and keyCode are stored first because the handlers take no
     * arguments and read the fields. handleBattleKey calls back into this method to turn '5' into
     * fire, so the fields can change during a handler and the method has to stay re-entrant.
     */
    public void dispatchKey(int phase, int keyCode, int extra) {
        this.phase = phase;
        this.keyCode = keyCode;
        // The switch value picks the handler by its number, the STATE_ constant with that value
        // names its screen. Values 0 and anything above 31 fall through with no action.
        switch (currentState) {
            case 1:
                this.handleLoadingKey();
                break;
            case 2:
                this.handleStartKey();
                break;
            case 3:
                this.handleMainKey();
                break;
            case 4:
                this.handleOptionsKey();
                break;
            case 5:
                this.handleHelpKey();
                break;
            case 6:
                this.handleOptionToggle();
                break;
            case 7:
                this.handleNewGameKey();
                break;
            case 8:
                this.handlePrologueKey();
                break;
            case 9:
                this.handleCampKey();
                break;
            case 10:
                this.handleMapKey();
                break;
            case 11:
                this.handleShopKey();
                break;
            case 12:
                this.handlePartyKey();
                break;
            case 13:
                this.handleGameMenuKey();
                break;
            case 14:
                this.handleHeroShopKey();
                break;
            case 15:
                this.handleItemShopKey();
                break;
            case 16:
                this.handlePartyPickerKey();
                break;
            case 17:
                this.handlePanelKey();
                break;
            case 18:
                this.handleMaskKey();
                break;
            case 19:
                this.handleDialogueKey();
                break;
            case 20:
                this.handleBattleKey();
                break;
            case 21:
                this.handleGameHelpKey();
                break;
            case 22:
                this.handleLeaveKey();
                break;
            case 23:
                this.handleContinueKey();
                break;
            case 24:
                this.handleTallyKey();
                break;
            case 25:
                this.handleGameOverKey();
                break;
            case 26:
                this.handleEndingKey();
                break;
            case 27:
                this.handleBriefingKey();
                break;
            case 28:
                this.handleNoSaveKey();
                break;
            case 29:
                this.handleLoadedKey();
                break;
            case 30:
                this.handleTutorialKey();
                break;
            case 31:
                this.handleNoticeKey();
        }

    }

    /**
     * Reacts to any key in dispatch phase 0; the key code is never checked.
     */
    private void handleLoadedKey() {
        if (this.phase != 0) {
        } else {
            // On the first run, a key starts repeating sound 3 and replaces the stage progress. It
            // then enters the prologue, key state 8 with stage state 7, and blanks the soft keys.
            // Later runs zero FrameClock.ticks and restart the engine at stage state 2 without
            // changing the key state.
            if (firstRun) {
                this.controller.getSoundManager().requestSound(3, true, SoundManager.KIND_REPEAT, 3);
                // A fresh Buffers object replaces whatever stage progress BattleController held,
                // before the dialogs and menu move on.
                BattleController.stageProgress = new Buffers();
                // enterState runs before startState because it stops the engine and sets stage
                // state 10. The startState call after it then sets the stage state the prologue
                // uses.
                this.controller.getKeyHandler().enterState((byte) 8);
                this.controller.getStageEngine().startState(20, null, (byte) 7);
                this.controller.setSoftKeys("", "");
            } else {
                FrameClock.ticks = 0;
                this.controller.getStageEngine().reset();
                this.controller.getStageEngine().startState(100, null, (byte) 2);
            }

        }
    }

    /**
     * Leaves the no-save notice for the title on either soft key, fire or '5'. The case group
     * falls into an empty default, so any other key does nothing.
     */
    private void handleNoSaveKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_SOFT_RIGHT:
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // After enterState(0) no key handler is active. showSelection(0, true, 0) is
                    // the call the title splash, the leave question and the camp's back key also
                    // use. The options, help and new-game exits pass 1 as the last argument
                    // instead.
                    this.enterState((byte) 0);
                    this.controller.getDrawer().showSelection(0, true, 0);
                    // Marks that later screens were reached from the title, not from a running
                    // game. handleOptionsKey checks this to choose its way back.
                    MainCanvas.origin = MainCanvas.originTitle;
                default:
            }
        }
    }

    /**
     * Confirm closes the briefing and opens the camp. drawMenuScreen is drawn on the camp cursor
     * GameStageEngine.slot, and then key state 9 is entered with stage state 11, the pair every
     * shown entry to the camp uses.
     */
    private void handleBriefingKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // The world-clear briefing (skipMode) is cleared before the camp menu opens, so
                    // the menu is drawn without it.
                    BattleController.skipMode = false;
                    this.controller.getDrawer().drawMenuScreen(GameStageEngine.slot);
                    this.controller.setSoftKeys("确认", "返回");
                    this.controller.getKeyHandler().enterState((byte) 9);
                    this.controller.getStageEngine().startState(100, null, (byte) 11);
                default:
            }
        }
    }

    /**
     * Moves the ending forward. Fire or '5' adds 5 to Stepper.step, for example 12 to 17, and '#'
     * sets it to 1000. Other keys and dispatch phases other than 0 are ignored.
     */
    private void handleEndingKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    Stepper.step += 5;
                    break;
                case MainCanvas.KEY_POUND:
                    Stepper.step = 1000;
            }

        }
    }

    /**
     * Confirm on the game-over screen tears the battle down and rebuilds the camp menu, key state
     * 9 with stage state 11.
     */
    private void handleGameOverKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // The guard on subPhase 8, which is set at the end of this block, makes the
                    // long reset sequence run only once per pass. Repeated confirm presses are
                    // ignored until the next battle's reset clears subPhase.
                    if (BattleController.subPhase != 8) {
                        // Teardown order: Bojin images are loaded, battle queues and buffers
                        // flushed, all sounds stopped, the engine reset, sound players disposed,
                        // the battle flushed again, the sound manager reset and the engine reset
                        // again. The start sounds are loaded only after the dispose and reset, and
                        // the camp music request comes after them.
                        this.controller.getDrawer().loadBojinImages();
                        this.controller.getBattleController().flushQueue();
                        this.controller.getBattleController().flush();
                        this.controller.getSoundManager().stopAll();
                        this.controller.getStageEngine().reset();
                        this.controller.getSoundManager().disposeAll();
                        this.controller.getBattleController().flush();
                        this.controller.getSoundManager().reset();
                        this.controller.getStageEngine().reset();
                        this.controller.getSoundManager().loadStartSounds();
                        this.controller.getDrawer().drawMenuScreen(GameStageEngine.slot);
                        this.controller.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
                        this.controller.setSoftKeys("确认", "返回");
                        this.controller.getKeyHandler().enterState((byte) 9);
                        this.controller.getStageEngine().startState(100, null, (byte) 11);
                        BattleController.subPhase = 8;
                    }
                default:
            }
        }
    }

    /**
     * Any key in dispatch phase 0 can cut the tally short by raising tallyCount to 10 once it is
     * past the threshold below. The key code is not read.
     */
    private void handleTallyKey() {
        if (this.phase != 0) {
        } else {
            // The threshold depends on the result step: in the wait step (localState 10) any
            // tally counter above 2 is raised to 10, otherwise only a counter above 4 is. Values at
            // or below the threshold are left as they are.
            if (BattleController.localState == 10) {
                if (BattleController.tallyCount > 2) {
                    BattleController.tallyCount = 10;
                }
            } else if (BattleController.tallyCount > 4) {
                BattleController.tallyCount = 10;
            }

        }
    }

    /**
     * Both answers return to battle through changeState rather than enterState, so stage state 10
     * and the ball delay are not set. startQueued(10, null, 2) and refreshView then restart the
     * battle view.
     */
    private void handleContinueKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                // Back and the right soft key blank both soft-key labels and return without
                // calling resumeBattle.
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    this.controller.setSoftKeys("", "");
                    this.controller.getKeyHandler().changeState((byte) 20);
                    this.controller.getStageEngine().startQueued(10, null, (byte) 2);
                    this.controller.getStageEngine().refreshView();
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // Confirm sets the battle soft keys and calls resumeBattle before the state
                    // changes. The battle controller has therefore resumed before startQueued
                    // runs.
                    this.controller.setSoftKeys("菜单", Strings.menuSubtitle);
                    this.controller.getBattleController().resumeBattle();
                    this.controller.getKeyHandler().changeState((byte) 20);
                    this.controller.getStageEngine().startQueued(10, null, (byte) 2);
                    this.controller.getStageEngine().refreshView();
            }

        }
    }

    /**
     * Answers the question opened by game-menu rows 4 and 5, which leave GameStageEngine.selected
     * on 4 or 5. Back reopens the game menu on that same row, key state 13 with stage state 21.
     */
    private void handleLeaveKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                    this.controller.getKeyHandler().enterState((byte) 13);
                    this.controller.setSoftKeys("确认", "取消");
                    this.controller.getStageEngine().startState(100, null, (byte) 21);
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // Row 4 returns to the title and row 5 closes the application through
                    // destroyApp(false). Example: selected 5 takes the else branch and exits.
                    if (GameStageEngine.selected == 4) {
                        // Before the title is entered, the menu row and camp slot are zeroed and
                        // origin becomes originTitle, which later makes the options screen return
                        // to the title. Battle queues are flushed, game flags cleared, and the
                        // intro sounds and main menu images loaded.
                        GameStageEngine.selected = 0;
                        MainCanvas.origin = MainCanvas.originTitle;
                        this.controller.getBattleController().flushQueue();
                        this.controller.getBattleController().flush();
                        this.controller.getGameState().clearFlags();
                        this.controller.getSoundManager().loadIntroSounds();
                        this.controller.getDrawer().loadMainMenuImages(true);
                        this.controller.getKeyHandler().enterState((byte) 0);
                        GameStageEngine.slot = 0;
                        this.controller.getDrawer().showSelection(0, true, 0);
                    } else {
                        this.controller.getApp().destroyApp(false);
                    }
            }

        }
    }

    /**
     * In-game help. With Drawer.pickMode 0 the topic list shows GameStageEngine.slot 0 to 4. With
     * pickMode 1 topic Drawer.pickIndex shows slot 0 to pickCounts[pickIndex] - 1. Every key ends
     * in drawMenu(selected, 2, slot) except back from the topic list, which leaves the screen.
     */
    private void handleGameHelpKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    // Back from a topic returns to the list with the cursor on that topic. For
                    // topic 4, pickSlots[18] is cleared first.
                    if (Drawer.pickMode == 1) {
                        if (Drawer.pickIndex == 4) {
                            Drawer.pickSlots[18] = null;
                        }

                        Drawer.pickMode = 0;
                        GameStageEngine.slot = Drawer.pickIndex;
                        this.controller.getDrawer().drawMenu(GameStageEngine.selected, 2, GameStageEngine.slot);
                        this.controller.setSoftKeys("确认", "取消");
                    } else {
                        // Back from the list returns to the game menu with row 3 highlighted, the
                        // row that opened help, through key state 13 and stage state 21.
                        GameStageEngine.slot = 0;
                        GameStageEngine.selected = 3;
                        GameStageEngine.target = 0;
                        this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                        this.enterState((byte) 13);
                        this.controller.setSoftKeys("确认", "取消");
                        this.controller.getStageEngine().startState(100, null, (byte) 21);
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // Confirm in the list opens the topic under the cursor, puts the cursor on the
                    // topic's first entry and shows only the right soft-key label. Inside a topic,
                    // confirm only redraws.
                    if (Drawer.pickMode == 0) {
                        Drawer.pickIndex = GameStageEngine.slot;
                        Drawer.speedFrames = 0;
                        Drawer.pickMode = 1;
                        GameStageEngine.slot = 0;
                        this.controller.setSoftKeys("", "取消");
                    }

                    this.controller.getDrawer().drawMenu(GameStageEngine.selected, 2, GameStageEngine.slot);
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM6:
                case MainCanvas.KEY_NUM8:
                    // Down wraps modulo 5 in the list and at pickCounts[pickIndex] in a topic.
                    // Example: in a topic of 3 entries, slot 2 becomes 3 and is reset to 0. In the
                    // list, 4 becomes 5 % 5 = 0.
                    ++GameStageEngine.slot;
                    if (Drawer.pickMode == 0) {
                        GameStageEngine.slot %= 5;
                    }

                    if (Drawer.pickMode > 0 && GameStageEngine.slot >= Drawer.pickCounts[Drawer.pickIndex]) {
                        GameStageEngine.slot = 0;
                    }

                    this.controller.getDrawer().drawMenu(GameStageEngine.selected, 2, GameStageEngine.slot);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                case MainCanvas.KEY_NUM4:
                    // Up wraps to the last entry. Slot 0 becomes 4 in the list, or
                    // pickCounts[pickIndex] - 1 in a topic, for example 2 for a count of 3.
                    --GameStageEngine.slot;
                    if (0 > GameStageEngine.slot) {
                        if (Drawer.pickMode == 0) {
                            GameStageEngine.slot = 4;
                        }

                        if (Drawer.pickMode > 0) {
                            GameStageEngine.slot = Drawer.pickCounts[Drawer.pickIndex] - 1;
                        }
                    }

                    this.controller.getDrawer().drawMenu(GameStageEngine.selected, 2, GameStageEngine.slot);
            }

        }
    }

    /**
     * Reports the key state as a small code: 1 in battle (20), 2 on the notice screen (31), and 0
     * for every other state, including 0.
     */
    public int getModeCode() {
        if (currentState == STATE_BATTLE) {
            return 1;
        } else {
            return currentState == STATE_NOTICE ? 2 : 0;
        }
    }

    /**
     * Pauses the battle outside a key press. battlePaused makes handleBattleKey let only the right
     * soft key through. Page 4 is shown after dispatchState. Unlike the right-soft-key pause, this
     * method does not redraw the player sprites or the top counters.
     */
    public void pauseBattle() {
        MainCanvas.battlePaused = true;
        this.controller.setSoftKeys("", Strings.defaultSubtitle);
        this.controller.getBattleController().dispatchState();
        this.controller.getDrawer().showPage(4);
    }

    /**
     * Battle controls behind three gates. While BattleController.locked is set, only the listed
     * keys pass. Hero shapes 76, 68 and 86 block every key. Then the pause rule applies. Dispatch
     * phase 0 maps keys to actions, and phase 1 is read only for right and left. Most actions also
     * check the hero shape, and several check BallScene.locked, before setting a pose through the
     * hero controller.
     */
    private void handleBattleKey() {
        // The keys that get through while locked are the ones that open the menu, toggle the pause
        // or fire. Direction keys, the other digits, star and pound wait until locked is cleared.
        if (!BattleController.locked || (this.keyCode == MainCanvas.KEY_SOFT_LEFT || this.keyCode == MainCanvas.KEY_SOFT_RIGHT || this.keyCode == MainCanvas.KEY_NUM5 || this.keyCode == MainCanvas.KEY_FIRE || this.keyCode == MainCanvas.KEY_BACK)) {
            if (BattleController2.hero.shape != 76 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 86) {
                // While the battle is paused only the right soft key gets through, so that it can
                // end the pause again.
                if (!MainCanvas.battlePaused || this.keyCode == MainCanvas.KEY_SOFT_RIGHT) {
                    if (this.phase == 0) {
                        // confirmed is cleared on every phase-0 key and set again only by right
                        // and left, so it stays true only after a move key.
                        GameStageEngine.confirmed = false;
                        switch (this.keyCode) {
                            // Back or the left soft key opens the game menu. Walking is stopped
                            // (sideShift 0, toggled false), and the hero is set to pose 'S' with
                            // step 0 unless its shape is 74 or 65. Then sounds stop, the stage
                            // timer is saved, and key state 13 opens on row 0.
                            case MainCanvas.KEY_BACK:
                            case MainCanvas.KEY_SOFT_LEFT:
                                BattleController2.sideShift = 0;
                                GameStageEngine.toggled = false;
                                if (BattleController2.hero.shape != 74 && BattleController2.hero.shape != 65) {
                                    this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                                }

                                this.controller.getSoundManager().stopAll();
                                this.controller.getStageEngine().saveTimer();
                                GameStageEngine.selected = 0;
                                this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                                this.controller.getKeyHandler().enterState((byte) 13);
                                this.controller.setSoftKeys("确认", "取消");
                                this.controller.getStageEngine().startState(100, null, (byte) 21);
                                break;
                            case MainCanvas.KEY_SOFT_RIGHT:
                                // The right soft key flips the pause. Pausing opens page 4 with
                                // the selected code shown, and resuming only restores the menu
                                // title.
                                MainCanvas.battlePaused = !MainCanvas.battlePaused;
                                if (MainCanvas.battlePaused) {
                                    this.controller.setSoftKeys("", Strings.defaultSubtitle);
                                    this.controller.getDrawer().drawPlayerSprites();
                                    this.controller.getDrawer().drawTopCounters(GameDatabase.userInfo.selectedCode);
                                    this.controller.getDrawer().showPage(4);
                                } else {
                                    this.controller.setSoftKeys("菜单", Strings.menuSubtitle);
                                }
                                break;
                            // Fire releases a pending move as pose 'B'. It stores the current
                            // sideShift in lastSide, restarts the stepper and clears pending.
                            // Nothing happens for shapes 65, 68 and 74, while BallScene.locked is
                            // set, or when no move is pending.
                            case MainCanvas.KEY_FIRE:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (BallScene.locked) {
                                        return;
                                    }

                                    if (BattleController.pending) {
                                        this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'B', BattleController2.hero.side, 1);
                                        Stepper.index = 0;
                                        BattleController.lastSide = BattleController2.sideShift;
                                        BattleController.pending = false;
                                    }
                                    return;
                                }

                                return;
                            // Right starts a move to the right. For shape 78 with timer 1 only
                            // confirmed is set. Otherwise pending is set and the pose depends on
                            // hasPending. Without it, the hero gets pose 'R' facing right,
                            // confirmed is set and the stepper restarts. With it, the hero gets
                            // pose 'S' facing right. Shapes 77, 68, 65 and 74 ignore the key.
                            case MainCanvas.KEY_RIGHT:
                            case MainCanvas.KEY_NUM6:
                                if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                    if (BattleController2.hero.timer == 1 && BattleController2.hero.shape == 78) {
                                        GameStageEngine.confirmed = true;
                                        return;
                                    }

                                    if (!BattleController2.hasPending) {
                                        GameStageEngine.confirmed = true;
                                        BattleController.pending = true;
                                        GameStageEngine.toggled = false;
                                        this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'R', 'R', 1);
                                        Stepper.index = 0;
                                    } else {
                                        BattleController.pending = true;
                                        this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', 'R', 1);
                                    }
                                    return;
                                }

                                return;
                            // Mirror of the right key with facing 'L'.
                            case MainCanvas.KEY_LEFT:
                            case MainCanvas.KEY_NUM4:
                                if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                    if (BattleController2.hero.timer == 1 && BattleController2.hero.shape == 78) {
                                        GameStageEngine.confirmed = true;
                                        return;
                                    }

                                    if (!BattleController2.hasPending) {
                                        GameStageEngine.confirmed = true;
                                        BattleController.pending = true;
                                        GameStageEngine.toggled = false;
                                        this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'R', 'L', 1);
                                        Stepper.index = 0;
                                    } else {
                                        BattleController.pending = true;
                                        this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', 'L', 1);
                                    }
                                    return;
                                }

                                return;
                            // Down needs a pending move and at least 1 mp. It sets pose 'A',
                            // zeroes sideShift, passCount, moving and frame, takes one mp,
                            // vibrates for DELAY_LONG_70, opens the battle timer and sets timeLeft
                            // to 10000. Example: with mp 1 the first press leaves mp 0 and the
                            // next press does nothing. pending is not cleared here.
                            case MainCanvas.KEY_DOWN:
                            case MainCanvas.KEY_NUM8:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (BallScene.locked) {
                                        return;
                                    }

                                    if (BattleController.pending && BattleController2.character.mp >= 1) {
                                        this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'A', BattleController2.hero.side, 1);
                                        Stepper.index = 0;
                                        BattleController2.sideShift = 0;
                                        BattleController2.passCount = 0;
                                        BattleController2.hero.moving = 0;
                                        BattleController2.hero.frame = 0;
                                        --BattleController2.character.mp;
                                        this.controller.getSoundManager().vibrate(SoundManager.DELAY_LONG_70);
                                        GameStageEngine.toggled = false;
                                        this.controller.getBattleController().timerOpen();
                                        BattleController.timeLeft = 10000;
                                    }
                                    return;
                                }

                                return;
                            case MainCanvas.KEY_UP:
                            case MainCanvas.KEY_NUM2:
                                // A jump needs no pending player action and is blocked for cursor
                                // codes 74, 65 and 68. '2' sets jumpMode 2 without touching the
                                // direction, while '1' and '3' below also force left or right.
                                if (!BattleController2.hasPending && BattleController2.hero.shape != 74) {
                                    if (BattleController2.hero.shape == 65 || BattleController2.hero.shape == 68) {
                                        return;
                                    }

                                    // The jump clears pending and zeroes sideShift and passCount,
                                    // so a move begun with right or left before it is dropped. The
                                    // stepper restarts with the 'J' pose.
                                    this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'J', BattleController2.hero.side, 1);
                                    Stepper.index = 0;
                                    BattleController2.sideShift = 0;
                                    BattleController.pending = false;
                                    BattleController2.passCount = 0;
                                    PlayerState.jumpMode = 2;
                                    GameStageEngine.toggled = false;
                                }
                                return;
                            // '#', '*' and '0' call useItem with 3, 1 and 2 respectively. They use
                            // the same shape and BallScene.locked checks as fire.
                            case MainCanvas.KEY_POUND:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (BallScene.locked) {
                                        return;
                                    }

                                    this.controller.getHeroController().useItem(3);
                                    GameStageEngine.toggled = false;
                                    return;
                                }

                                return;
                            case MainCanvas.KEY_STAR:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (BallScene.locked) {
                                        return;
                                    }

                                    this.controller.getHeroController().useItem(1);
                                    GameStageEngine.toggled = false;
                                    return;
                                }

                                return;
                            case MainCanvas.KEY_NUM0:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (BallScene.locked) {
                                        return;
                                    }

                                    this.controller.getHeroController().useItem(2);
                                    GameStageEngine.toggled = false;
                                    return;
                                }

                                return;
                            // '1' is the left jump: the same steps as '2', with jumpMode 1.
                            case MainCanvas.KEY_NUM1:
                                if (!BattleController2.hasPending && BattleController2.hero.shape != 74) {
                                    if (BattleController2.hero.shape == 65 || BattleController2.hero.shape == 68) {
                                        return;
                                    }

                                    this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'J', BattleController2.hero.side, 1);
                                    Stepper.index = 0;
                                    BattleController2.sideShift = 0;
                                    BattleController.pending = false;
                                    BattleController2.passCount = 0;
                                    PlayerState.jumpMode = 1;
                                    // side is written after setPose, so setPose still gets the
                                    // facing from before the jump. '3' does the same with 'R' and
                                    // jumpMode 3.
                                    BattleController2.hero.side = 'L';
                                    GameStageEngine.toggled = false;
                                }

                                return;
                            case MainCanvas.KEY_NUM3:
                                if (!BattleController2.hasPending && BattleController2.hero.shape != 74) {
                                    if (BattleController2.hero.shape == 65 || BattleController2.hero.shape == 68) {
                                        return;
                                    }

                                    this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'J', BattleController2.hero.side, 1);
                                    Stepper.index = 0;
                                    BattleController2.sideShift = 0;
                                    BattleController.pending = false;
                                    BattleController2.passCount = 0;
                                    PlayerState.jumpMode = 3;
                                    BattleController2.hero.side = 'R';
                                    GameStageEngine.toggled = false;
                                }

                                return;
                            case MainCanvas.KEY_NUM5:
                                // With debugKeys set, '5' advances the game state instead of firing.
                                if (MainCanvas.debugKeys) {
                                    this.controller.getGameState().updateState();
                                    break;
                                }

                                // 5 on the keypad acts like the fire key
                                this.dispatchKey(0, MainCanvas.KEY_FIRE, 0);
                                break;
                            case MainCanvas.KEY_NUM7:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (BallScene.locked) {
                                        return;
                                    }

                                    if (BattleController.pending) {
                                        this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'B', BattleController2.hero.side, 1);
                                        // '7' and '9' work like the fire key but also force the
                                        // facing to left or right. The direction is written after
                                        // setPose, so that call still gets the old
                                        // direction.
                                        BattleController2.hero.side = 'L';
                                        Stepper.index = 0;
                                        BattleController.lastSide = BattleController2.sideShift;
                                        BattleController.pending = false;
                                    }
                                    return;
                                }

                                return;
                            case MainCanvas.KEY_NUM9:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (BallScene.locked) {
                                        return;
                                    }

                                    if (BattleController.pending) {
                                        this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'B', BattleController2.hero.side, 1);
                                        BattleController2.hero.side = 'R';
                                        Stepper.index = 0;
                                        BattleController.lastSide = BattleController2.sideShift;
                                        BattleController.pending = false;
                                    }
                                    return;
                                }

                                return;
                            default:
                                break;
                        }
                    } else if (this.phase == 1) {
                        switch (this.keyCode) {
                            case MainCanvas.KEY_RIGHT:
                            case MainCanvas.KEY_NUM6:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (GameStageEngine.toggled) {
                                        GameStageEngine.toggled = false;
                                    } else {
                                        GameStageEngine.toggled = true;
                                    }

                                    // When toggled becomes true the hero starts walking. walkSteps
                                    // restarts if the hero faced 'L', and without hasPending the
                                    // shape is set to 83 with timer 1 and the stepper restarts.
                                    // pending is set in both cases. When toggled becomes false,
                                    // the hero stands in pose 'S' with its current facing, and
                                    // pending is still set.
                                    if (GameStageEngine.toggled) {
                                        if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                            if (BattleController2.hero.side == 'L') {
                                                GameStageEngine.walkSteps = 0;
                                            }

                                            if (!BattleController2.hasPending) {
                                                BattleController2.hero.shape = 83;
                                                BattleController2.hero.timer = 1;
                                                Stepper.index = 0;
                                            }

                                            BattleController.pending = true;
                                            return;
                                        }

                                        return;
                                    }

                                    Stepper.index = 0;
                                    this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                                    BattleController.pending = true;
                                    return;
                                }

                                return;
                            // Mirror of phase-1 right; walkSteps restarts when the hero faced 'R'.
                            case MainCanvas.KEY_LEFT:
                            case MainCanvas.KEY_NUM4:
                                if (BattleController2.hero.shape != 65 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 74) {
                                    if (GameStageEngine.toggled) {
                                        GameStageEngine.toggled = false;
                                    } else {
                                        GameStageEngine.toggled = true;
                                    }

                                    if (GameStageEngine.toggled) {
                                        if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                            if (BattleController2.hero.side == 'R') {
                                                GameStageEngine.walkSteps = 0;
                                            }

                                            if (!BattleController2.hasPending) {
                                                BattleController2.hero.shape = 83;
                                                BattleController2.hero.timer = 1;
                                                Stepper.index = 0;
                                            }

                                            BattleController.pending = true;
                                            return;
                                        }

                                        return;
                                    }

                                    Stepper.index = 0;
                                    this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                                    BattleController.pending = true;
                                    return;
                                }

                                return;
                            default:
                                break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Dialogue lines: confirm asks the battle controller to advance, '#' restarts the battle, and
     * back steps localState down.
     */
    private void handleDialogueKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                    // Back shows the previous line and stops at the first one (line 1).
                    --BattleController.localState;
                    if (BattleController.localState < 1) {
                        BattleController.localState = 1;
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    this.controller.getBattleController().advanceStateMachine();
                    break;
                case MainCanvas.KEY_POUND:
                    this.controller.getBattleController().restartBattle();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Mask screen over five entries, BattleController.selected 0 to 4. GameStageEngine.mode
     * records where it was opened: 0 from game-menu row 1, 1 from the panel's '3' key. Back
     * returns to that screen.
     */
    private void handleMaskKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    if (GameStageEngine.mode == 0) {
                        this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                        this.enterState((byte) 13);
                        this.controller.setSoftKeys("确认", "取消");
                        this.controller.getStageEngine().startState(100, null, (byte) 21);
                    } else {
                        // From the panel, the chosen character and the user info are saved before
                        // returning to key state 17 with GameStageEngine.phase 10 and stage state
                        // 13.
                        this.controller.getDatabase().saveUserChar(BattleController2.character);
                        this.controller.getDatabase().saveUserInfo();
                        GameStageEngine.phase = 10;
                        this.controller.getDrawer().showUnitInfo(GameStageEngine.target, true);
                        this.enterState((byte) 17);
                        FrameClock.selectMode = 0;
                        this.controller.getStageEngine().startState(100, null, (byte) 13);
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // A mask is worn only when counters[selected] is not 0 and the mask is not
                    // already worn; the character stores it as index + 1. Example: selected 2 with
                    // mask 3 changes nothing. Selected 1 with a counter of 2 leaves a counter of 1
                    // and mask 2. The panel is redrawn in either case.
                    if (GameDatabase.userInfo.counters[BattleController.selected] != 0 && BattleController.selected != BattleController2.character.mask - 1) {
                        --GameDatabase.userInfo.counters[BattleController.selected];
                        BattleController2.character.mask = BattleController.selected + 1;
                        BattleController2.character.animState = 5;
                        if (GameStageEngine.mode == 0) {
                            // Sound 13 is requested with KIND_DEFAULT when opened from the game
                            // menu, and with KIND_MENU and 4 when opened from the panel.
                            this.controller.getSoundManager().requestSound(13, false, SoundManager.KIND_DEFAULT, 13);
                        } else {
                            this.controller.getSoundManager().requestSound(13, false, SoundManager.KIND_MENU, 4);
                        }
                    }

                    this.controller.getDrawer().drawItemPanel();
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_NUM6:
                    BattleController.selected = (BattleController.selected + 1) % 5;
                    this.controller.getDrawer().drawItemPanel();
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_NUM4:
                    // Adding 4 instead of subtracting 1 keeps the value non-negative under %: 0
                    // becomes 4 and 3 becomes 2.
                    BattleController.selected = (BattleController.selected + 4) % 5;
                    this.controller.getDrawer().drawItemPanel();
                    break;
                default:
            }

        }
    }

    /**
     * Character panel whose sub-step is GameStageEngine.phase. Confirm cycles 0, 1 and 2 and
     * returns 7 to 0. Phase 6 is the potion list opened from the party screen, and phase 10 is set
     * together with showUnitInfo. Every battle start here runs the same setup, then enters key
     * state 0 and starts stage state 0 with 10.
     */
    private void handlePanelKey() {
        if (this.phase != 0) {
        } else {
            Graphics graphics = Drawer.graphics;
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    // Back from the potion list, phase 6, goes to the party screen, key state 12
                    // with stage state 12, with the cursor put back on the member held in target.
                    if (GameStageEngine.phase == 6) {
                        GameStageEngine.step = 0;
                        GameStageEngine.phase = 0;
                        GameStageEngine.selected = GameStageEngine.target;
                        // prepareLists runs before the member list is drawn, as it does on the
                        // other entries to the party list.
                        this.controller.getDatabase().prepareLists();
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                        this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                        this.enterState((byte) 12);
                        GameStageEngine.busy = false;
                        this.controller.getStageEngine().startState(100, null, (byte) 12);
                    } else if (GameStageEngine.phase == 0) {
                        // When canSave is set, back from phase 0 starts the battle for the chosen
                        // slot and member, with the same setup as the phase-6 confirm.
                        if (BattleController.canSave) {
                            this.controller.getDatabase().loadUserInfo();
                            // storyStage and storyWorld take the stored level and round, reloaded
                            // just above, before round is replaced by the chosen slot.
                            BallScene.storyStage = GameDatabase.userInfo.level;
                            BallScene.storyWorld = GameDatabase.userInfo.round;
                            BattleController.savedSlot = GameStageEngine.subSelected;
                            BattleController.savedPos = GameStageEngine.memberIndex;
                            BattleController.savedIndex = GameStageEngine.target;
                            GameDatabase.userInfo.heroId = GameDatabase.storeChars[GameStageEngine.target].job;
                            // The round is the chosen slot plus one, so subSelected 2 gives round
                            // 3. A stored level of 0 becomes 1.
                            GameDatabase.userInfo.round = GameStageEngine.subSelected + 1;
                            if (GameDatabase.userInfo.level == 0) {
                                GameDatabase.userInfo.level = 1;
                            }

                            // In page mode 1, rounds 4 and 5 are fixed to level 1. Other rounds
                            // draw a level from seededRandom(1, 5).
                            if (BattleController.gameMode == 1) {
                                switch (GameDatabase.userInfo.round) {
                                    case 4:
                                    case 5:
                                        GameDatabase.userInfo.level = 1;
                                        break;
                                    default:
                                        GameDatabase.userInfo.level = BallScene.seededRandom(1, 5);
                                }
                            }

                            this.controller.getSoundManager().stopAll();
                            this.controller.getSoundManager().release();
                            this.controller.getDrawer().prepareBattle();
                            this.controller.getBattleController().flush();
                            this.controller.getDatabase().init();
                            // battleMode becomes 2 when gameMode is 1 and otherwise 1; subMode
                            // starts at 0.
                            Drawer.battleMode = 1;
                            if (BattleController.gameMode == 1) {
                                Drawer.battleMode = 2;
                            }

                            Drawer.subMode = 0;
                            // calcBonus gets the current bonus and its result replaces it.
                            Drawer.bonus = this.controller.getBattleController().calcBonus(Drawer.bonus);
                            this.controller.getStageEngine().reset();
                            this.enterState((byte) 0);
                            GameStageEngine.busy = false;
                            this.controller.getStageEngine().startState(10, null, (byte) 0);
                        } else {
                            GameStageEngine.step = 0;
                            GameStageEngine.phase = 10;
                            // showUnitInfo reads the member through GameStageEngine.selected, so
                            // selected points at target for the call. Afterwards selected ends as
                            // pendingSlot, the member picked on the party screen.
                            int previousSelected = GameStageEngine.selected;
                            GameStageEngine.selected = GameStageEngine.target;
                            this.controller.getDrawer().showUnitInfo(GameStageEngine.selected, true);
                            GameStageEngine.selected = previousSelected;
                            GameStageEngine.selected = pendingSlot;
                            FrameClock.selectMode = 0;
                            GameStageEngine.busy = false;
                        }
                    } else {
                        // Back from any phase other than 6 and 0 returns to phase 0 and redraws
                        // the grid and the item under the cursor.
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        GameStageEngine.busy = false;
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // The confirm key in phase 6 starts the battle with the same setup as the back
                    // path, except that it calls prepareBattle rather than checkStoryFrame.
                    if (GameStageEngine.phase == 6) {
                        this.controller.getDatabase().loadUserInfo();
                        BallScene.storyStage = GameDatabase.userInfo.level;
                        BallScene.storyWorld = GameDatabase.userInfo.round;
                        BattleController.savedSlot = GameStageEngine.subSelected;
                        BattleController.savedPos = GameStageEngine.memberIndex;
                        BattleController.savedIndex = GameStageEngine.target;
                        GameDatabase.userInfo.heroId = GameDatabase.storeChars[GameStageEngine.target].job;
                        GameDatabase.userInfo.round = GameStageEngine.subSelected + 1;
                        if (GameDatabase.userInfo.level == 0) {
                            GameDatabase.userInfo.level = 1;
                        }

                        if (BattleController.gameMode == 1) {
                            switch (GameDatabase.userInfo.round) {
                                case 4:
                                case 5:
                                    GameDatabase.userInfo.level = 1;
                                    break;
                                default:
                                    GameDatabase.userInfo.level = BallScene.seededRandom(1, 5);
                            }
                        }

                        this.controller.getSoundManager().stopAll();
                        this.controller.getSoundManager().release();
                        this.controller.getDrawer().prepareBattle();
                        this.controller.getBattleController().flush();
                        this.controller.getDatabase().init();
                        Drawer.battleMode = 1;
                        if (BattleController.gameMode == 1) {
                            Drawer.battleMode = 2;
                        }

                        Drawer.subMode = 0;
                        Drawer.bonus = this.controller.getBattleController().calcBonus(Drawer.bonus);
                        this.controller.getStageEngine().reset();
                        this.enterState((byte) 0);
                        this.controller.getStageEngine().startState(10, null, (byte) 0);
                    } else if (GameStageEngine.phase == 0) {
                        // Confirm cycles the item view 0 to 1 to 2 and back to 0, and phase 7 also
                        // returns to 0. Every step redraws the grid and the item under the cursor.
                        // Other phases ignore confirm.
                        GameStageEngine.phase = 1;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    } else if (GameStageEngine.phase == 1) {
                        GameStageEngine.phase = 2;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    } else if (GameStageEngine.phase == 2) {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    } else if (GameStageEngine.phase == 7) {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_NUM6: {
                    // Cursor keys move only in phase 0; in other phases they return without
                    // redrawing. moveCursor gets 1, -1, 2 or -2 for right, left, down and up.
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    // moveCursor packs its result as selected*100 + step. It is unpacked with /
                    // 100 and % 100, so step must stay below 100 for the packing to round-trip.
                    // For example, 203 unpacks to selected 2, step 3.
                    int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, 1);
                    GameStageEngine.selected = wrapped / 100;
                    GameStageEngine.step = wrapped % 100;
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    break;
                }
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_NUM4: {
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, -1);
                    GameStageEngine.selected = wrapped / 100;
                    GameStageEngine.step = wrapped % 100;
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    break;
                }
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM8: {
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, 2);
                    GameStageEngine.selected = wrapped / 100;
                    GameStageEngine.step = wrapped % 100;
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    break;
                }
                case MainCanvas.KEY_UP: {
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, -2);
                    GameStageEngine.selected = wrapped / 100;
                    GameStageEngine.step = wrapped % 100;
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    break;
                }
                case MainCanvas.KEY_POUND:
                    if (MainCanvas.debugKeys) {
                        // Debug only: '#' cycles page through 1 to 5 (5 becomes 1, 3 becomes 4, 0
                        // becomes 1), and '*' does the same for shownPage. Both paint the pair as
                        // shownPage:page over a 32 by 16 black box at (0, 304).
                        GameStageEngine.page = GameStageEngine.page % 5 + 1;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 304, 32, 16);
                        graphics.setColor(255, 255, 255);
                        String label = (new StringBuffer()).append(Integer.toString(GameStageEngine.shownPage)).append(":").append(Integer.toString(GameStageEngine.page)).toString();
                        this.controller.getDrawer().drawText(0, 304, label);
                    }
                    break;
                case MainCanvas.KEY_STAR:
                    if (MainCanvas.debugKeys) {
                        GameStageEngine.shownPage = GameStageEngine.shownPage % 5 + 1;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 304, 32, 16);
                        graphics.setColor(255, 255, 255);
                        String label = (new StringBuffer()).append(Integer.toString(GameStageEngine.shownPage)).append(":").append(Integer.toString(GameStageEngine.page)).toString();
                        this.controller.getDrawer().drawText(0, 304, label);
                    }
                    break;
                case MainCanvas.KEY_NUM1:
                    // '1' starts the battle directly once phase is 6 or more, with the same setup
                    // as the other battle starts.
                    if (GameStageEngine.phase < 6) {
                        return;
                    }

                    this.controller.getDatabase().loadUserInfo();
                    BallScene.storyStage = GameDatabase.userInfo.level;
                    BallScene.storyWorld = GameDatabase.userInfo.round;
                    BattleController.savedSlot = GameStageEngine.subSelected;
                    BattleController.savedPos = GameStageEngine.memberIndex;
                    BattleController.savedIndex = GameStageEngine.target;
                    GameDatabase.userInfo.heroId = GameDatabase.storeChars[GameStageEngine.target].job;
                    GameDatabase.userInfo.round = GameStageEngine.subSelected + 1;
                    if (GameDatabase.userInfo.level == 0) {
                        GameDatabase.userInfo.level = 1;
                    }

                    if (BattleController.gameMode == 1) {
                        switch (GameDatabase.userInfo.round) {
                            case 4:
                            case 5:
                                GameDatabase.userInfo.level = 1;
                                break;
                            default:
                                GameDatabase.userInfo.level = BallScene.seededRandom(1, 5);
                        }
                    }

                    // With debugKeys set, the round and level are forced to 1 and 5, overriding the
                    // values set above.
                    if (MainCanvas.debugKeys) {
                        GameDatabase.userInfo.round = 1;
                        GameDatabase.userInfo.level = 5;
                    }

                    this.controller.getSoundManager().stopAll();
                    this.controller.getSoundManager().release();
                    this.controller.getDrawer().prepareBattle();
                    this.controller.getBattleController().flush();
                    this.controller.getDatabase().init();
                    Drawer.battleMode = 1;
                    if (BattleController.gameMode == 1) {
                        Drawer.battleMode = 2;
                    }

                    Drawer.subMode = 0;
                    Drawer.bonus = this.controller.getBattleController().calcBonus(Drawer.bonus);
                    this.controller.getStageEngine().reset();
                    this.enterState((byte) 0);
                    this.controller.getStageEngine().startState(10, null, (byte) 0);
                    break;
                // '2' moves the cursor up in phase 0. From phase 6 or more it switches to the
                // potion list for the target member: cursor reset to 0, selectMode 1, and heroId
                // taken from that member's job. Phases 1 to 5 ignore it.
                case MainCanvas.KEY_NUM2:
                    if (GameStageEngine.phase == 0) {
                        int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, -2);
                        GameStageEngine.selected = wrapped / 100;
                        GameStageEngine.step = wrapped % 100;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        return;
                    }

                    if (GameStageEngine.phase < 6) {
                        return;
                    }

                    GameStageEngine.step = 0;
                    GameStageEngine.phase = 0;
                    GameDatabase.userInfo.heroId = GameDatabase.storeChars[GameStageEngine.target].job;
                    GameStageEngine.selected = 0;
                    this.controller.getDrawer().filterByKind(GameDatabase.potionCode);
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    FrameClock.selectMode = 1;
                    break;
                case MainCanvas.KEY_NUM3:
                    // '3' in the potion list opens the mask screen for the target member's
                    // character in mode 1, key state 18 with stage state 14. Its back key then
                    // saves and returns to this panel.
                    if (GameStageEngine.phase == 6) {
                        GameStageEngine.mode = 1;
                        this.controller.getDatabase().loadUserInfo();
                        BattleController2.character = this.controller.getDatabase().getUserCharacter(GameDatabase.storeChars[GameStageEngine.target].job);
                        BattleController.selected = 0;
                        this.controller.getDrawer().drawItemPanel();
                        this.enterState((byte) 18);
                        FrameClock.equipMode = 0;
                        this.controller.getStageEngine().startState(100, null, (byte) 14);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Picks the party member for a non-weapon item. handleItemShopKey opens it with target set to
     * the item index, selected + step, so back and phase 8 restore the grid cursor as target -
     * step. Example: selected 4 and step 2 give target 6, and back restores selected 4.
     */
    private void handlePartyPickerKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    GameStageEngine.selected = GameStageEngine.target - GameStageEngine.step;
                    GameStageEngine.phase = 0;
                    this.controller.getDatabase().init();
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.target, false);
                    this.enterState((byte) 15);
                    FrameClock.hintMode = 0;
                    this.controller.getStageEngine().startState(100, null, (byte) 19);
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // Confirm moves phase 0 to 6 and phase 7 back to 0, redrawing the use preview
                    // and the member list. Phase 8 returns to the item shop like back does. Other
                    // phases ignore confirm.
                    if (GameStageEngine.phase == 0) {
                        GameStageEngine.phase = 6;
                        this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    } else if (GameStageEngine.phase == 7) {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    } else if (GameStageEngine.phase == 8) {
                        GameStageEngine.selected = GameStageEngine.target - GameStageEngine.step;
                        GameStageEngine.phase = 0;
                        this.controller.getDatabase().init();
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.target, false);
                        this.enterState((byte) 15);
                        FrameClock.hintMode = 0;
                        this.controller.getStageEngine().startState(100, null, (byte) 19);
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_NUM6:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    // wrapIndex moves over partySize members with 1, -1, 2 or -2, and only in
                    // phase 0.
                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, GameDatabase.userInfo.partySize, 1);
                    this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_NUM4:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, GameDatabase.userInfo.partySize, -1);
                    this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    break;
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM8:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, GameDatabase.userInfo.partySize, 2);
                    this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    break;
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, GameDatabase.userInfo.partySize, -2);
                    this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Item grid for the kind filtered by handleShopKey, weapons or armor. GameStageEngine.phase is
     * the sub-step, and the cursor moves only in phase 0. Every cursor move and most confirm steps
     * redraw the grid and the item under the cursor and clear FrameClock.hintMode.
     */
    private void handleItemShopKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    // Back in phase 0 zeroes the grid cursor and returns to the shop list, key
                    // state 11 with stage state 15. In any other phase it only returns to phase 0,
                    // redraws and clears the hint.
                    if (GameStageEngine.phase == 0) {
                        GameStageEngine.phase = 0;
                        GameStageEngine.step = 0;
                        GameStageEngine.selected = 0;
                        this.controller.getDrawer().drawCharacterPanel(GameStageEngine.subSelected);
                        this.controller.setSoftKeys("确认", "返回");
                        this.enterState((byte) 11);
                        this.controller.getStageEngine().startState(100, null, (byte) 15);
                    } else {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        FrameClock.hintMode = 0;
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    if (GameStageEngine.phase == 0) {
                        GameStageEngine.phase = 1;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        FrameClock.hintMode = 0;
                    } else if (GameStageEngine.phase == 1) {
                        GameStageEngine.phase = 2;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        FrameClock.hintMode = 0;
                    } else if (GameStageEngine.phase == 2) {
                        GameStageEngine.phase = 0;
                    } else if (GameStageEngine.phase == 4) {
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        FrameClock.hintMode = 0;
                    } else if (GameStageEngine.phase == 5) {
                        // In phase 5, items of kind 1 go to the member whose job matches the
                        // item's heroId. Other kinds open the party picker, key state 16 with
                        // stage state 20.
                        if (Drawer.itemKind == 1) {
                            int ownerKind = GameDatabase.filteredItems[GameStageEngine.selected + GameStageEngine.step].heroId;
                            this.controller.getDatabase().prepareLists();
                            // look for the party member that can use this item
                            int member = GameDatabase.userInfo.partySize;
                            // The scan runs from the last member down. The pre-decrement is tested
                            // first, so member ends at -1 without indexing storeChars when nothing
                            // matches. Example: jobs [2, 5, 1] with heroId 5 stop at member 1, and
                            // heroId 9 ends at -1.
                            while (0 <= --member && ownerKind != GameDatabase.storeChars[member].job) {
                            }

                            this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                            if (member < 0) {
                                FrameClock.hintMode = 1;
                                this.controller.getDrawer().wrapText("先救出他吧,\r\n要给他装备武器。");
                            } else {
                                GameStageEngine.phase = 6;
                                this.controller.getDrawer().useItemOnHero(member, GameStageEngine.selected + GameStageEngine.step, false);
                                FrameClock.hintMode = 2;
                            }

                            // phase ends as 7 on both paths, so the next confirm or back returns
                            // to phase 0.
                            GameStageEngine.phase = 7;
                        } else {
                            // target keeps the item index for the picker's return, and selected
                            // becomes 0 for the member cursor.
                            GameStageEngine.memberIndex = 0;
                            GameStageEngine.phase = 0;
                            GameStageEngine.target = GameStageEngine.selected + GameStageEngine.step;
                            GameStageEngine.selected = 0;
                            this.controller.getDatabase().prepareLists();
                            this.controller.getDrawer().useItemOnHero(GameStageEngine.memberIndex, GameStageEngine.selected + GameStageEngine.step, false);
                            this.controller.getDrawer().drawMemberList(GameStageEngine.memberIndex, GameDatabase.userInfo.partySize, 1, false, true);
                            this.enterState((byte) 16);
                            this.controller.getStageEngine().startState(100, null, (byte) 20);
                        }
                    } else if (GameStageEngine.phase == 7) {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        FrameClock.hintMode = 0;
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_NUM6: {
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, 1);
                    GameStageEngine.selected = wrapped / 100;
                    GameStageEngine.step = wrapped % 100;
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    FrameClock.hintMode = 0;
                    break;
                }
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_NUM4: {
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, -1);
                    GameStageEngine.selected = wrapped / 100;
                    GameStageEngine.step = wrapped % 100;
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    FrameClock.hintMode = 0;
                    break;
                }
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM8: {
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, 2);
                    GameStageEngine.selected = wrapped / 100;
                    GameStageEngine.step = wrapped % 100;
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    FrameClock.hintMode = 0;
                    break;
                }
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2: {
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    int wrapped = BallScene.moveCursor(GameStageEngine.selected, GameStageEngine.step, GameDatabase.filteredCount, -2);
                    GameStageEngine.selected = wrapped / 100;
                    GameStageEngine.step = wrapped % 100;
                    this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                    this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                    FrameClock.hintMode = 0;
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * Hero shop over the six storeChars entries. Confirm walks GameStageEngine.phase: an owned
     * hero goes 0 to 2 and back to 0, and a hero not owned goes 0 to 1 and then 3, staying at 3 on
     * further confirms. Each step redraws the list and the purchase box.
     */
    private void handleHeroShopKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    // Back in phase 0 reloads the database and returns to the shop list, key state
                    // 11 with stage state 15. In other phases it restores the soft keys shown on
                    // entry and returns to phase 0.
                    if (GameStageEngine.phase == 0) {
                        GameStageEngine.selected = 0;
                        this.controller.getDatabase().init();
                        this.controller.getDrawer().drawCharacterPanel(GameStageEngine.subSelected);
                        this.controller.setSoftKeys("确认", "返回");
                        this.enterState((byte) 11);
                        this.controller.getStageEngine().startState(100, null, (byte) 15);
                    } else {
                        this.controller.setSoftKeys("购买", "返回");
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                        this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    if (GameStageEngine.phase == 0) {
                        GameStageEngine.phase = 1;
                        if (GameDatabase.storeChars[GameStageEngine.selected].owned == 1) {
                            GameStageEngine.phase = 2;
                        }

                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                        this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    } else if (GameStageEngine.phase == 1 && GameDatabase.storeChars[GameStageEngine.selected].owned == 1) {
                        GameStageEngine.phase = 2;
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                        this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    } else if (GameDatabase.storeChars[GameStageEngine.selected].owned == 1 && GameStageEngine.phase == 2) {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                        this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    } else if (GameDatabase.storeChars[GameStageEngine.selected].owned != 1 && GameStageEngine.phase != 2) {
                        GameStageEngine.phase = 3;
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                        this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    } else {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                        this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_NUM6:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    // The cursor wraps over 6 entries and moves only in phase 0.
                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, 6, 1);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                    this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_NUM4:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, 6, -1);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                    this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    break;
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM8:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, 6, 2);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                    this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                    break;
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, 6, -2);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 1, false, false);
                    this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
            }

        }
    }

    /**
     * In-game menu of six rows held in GameStageEngine.selected: 0 resume, 1 masks, 2 options, 3
     * help, 4 and 5 the leave question.
     */
    private void handleGameMenuKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    // Back resumes the battle. pending is set true, and the state returns to 20
                    // through changeState with startQueued and refreshView, as on the continue
                    // screen.
                    this.controller.setSoftKeys("菜单", Strings.menuSubtitle);
                    GameStageEngine.selected = 0;
                    BattleController.pending = true;
                    this.controller.getKeyHandler().changeState((byte) 20);
                    this.controller.getStageEngine().startQueued(10, null, (byte) 2);
                    this.controller.getStageEngine().refreshView();
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // Row 0 acts as back: the fields are set to phase 0 and the right soft key, and
                    // the method calls itself once. The recursion ends because that key takes the
                    // back branch.
                    if (GameStageEngine.selected == 0) {
                        this.phase = 0;
                        this.keyCode = MainCanvas.KEY_SOFT_RIGHT;
                        this.handleGameMenuKey();
                    } else if (GameStageEngine.selected == 1) {
                        this.controller.setSoftKeys("", "取消");
                        // mode 0 tells handleMaskKey to come back to this menu. equipMode is 1 for
                        // this entry and 0 for the panel's.
                        GameStageEngine.mode = 0;
                        BattleController.selected = 0;
                        this.controller.getDrawer().drawItemPanel();
                        this.controller.getKeyHandler().enterState((byte) 18);
                        FrameClock.equipMode = 1;
                        this.controller.getStageEngine().startState(100, null, (byte) 14);
                    } else if (GameStageEngine.selected == 2) {
                        GameStageEngine.slot = 0;
                        GameStageEngine.selected = 0;
                        this.controller.getDrawer().drawMenu(GameStageEngine.selected, 1, GameStageEngine.target);
                        this.controller.setSoftKeys("确认", "取消");
                        // The option values are saved before the options screen opens, so that
                        // handleOptionsKey can restore them on cancel.
                        this.savedMode = MainCanvas.mode;
                        this.savedVolume = SoundManager.volumeLevel;
                        this.savedSound = SoundManager.soundOn;
                        this.controller.getKeyHandler().enterState((byte) 4);
                        this.controller.getStageEngine().startState(100, null, (byte) 23);
                    } else if (GameStageEngine.selected == 3) {
                        this.controller.setSoftKeys("确认", "取消");
                        GameStageEngine.selected = 0;
                        // Help starts on the topic list with pickIndex 0 and speedFrames 0 after
                        // the game flags are cleared.
                        this.controller.getGameState().clearFlags();
                        Drawer.speedFrames = 0;
                        GameStageEngine.phase = 0;
                        Drawer.pickIndex = 0;
                        this.controller.getDrawer().drawMenu(GameStageEngine.selected, 2, GameStageEngine.slot);
                        this.controller.getKeyHandler().enterState((byte) 21);
                        this.controller.getStageEngine().startState(100, null, (byte) 24);
                    } else if (GameStageEngine.selected == 4 || GameStageEngine.selected == 5) {
                        // Rows 4 and 5 share the same question. handleLeaveKey tells them apart
                        // through GameStageEngine.selected, which is left unchanged here.
                        this.controller.getDrawer().drawConfirmDialog(0, 3);
                        this.controller.getKeyHandler().enterState((byte) 22);
                        this.controller.getStageEngine().startState(100, null, (byte) 22);
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM6:
                case MainCanvas.KEY_NUM8:
                    // Rows wrap. Down from 5 gives 0, and up adds 5 so that 0 gives 5 and 3 gives
                    // 2.
                    GameStageEngine.selected = (GameStageEngine.selected + 1) % 6;
                    this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                case MainCanvas.KEY_NUM4:
                    GameStageEngine.selected = (GameStageEngine.selected + 5) % 6;
                    this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                    break;
                case MainCanvas.KEY_POUND:
                    // The digit and star/pound keys set an end animation only while debugKeys is
                    // set. Otherwise the key does nothing.
                    if (!MainCanvas.debugKeys) {
                        break;
                    }

                    // Debug only, each key picks an end animation: '#' 4, '*' 2, '0' 3, '7' 1, '9'
                    // 5. Each also sets endAnimActive.
                    BattleController.endAnimFlag = 4;
                    BattleController.endAnimActive = true;
                    break;
                case MainCanvas.KEY_STAR:
                    if (!MainCanvas.debugKeys) {
                        break;
                    }

                    BattleController.endAnimFlag = 2;
                    BattleController.endAnimActive = true;
                    break;
                case MainCanvas.KEY_NUM0:
                    if (!MainCanvas.debugKeys) {
                        break;
                    }

                    BattleController.endAnimFlag = 3;
                    BattleController.endAnimActive = true;
                    break;
                case MainCanvas.KEY_NUM7:
                    if (!MainCanvas.debugKeys) {
                        break;
                    }

                    BattleController.endAnimFlag = 1;
                    BattleController.endAnimActive = true;
                    break;
                case MainCanvas.KEY_NUM9:
                    if (!MainCanvas.debugKeys) {
                        break;
                    }

                    BattleController.endAnimFlag = 5;
                    BattleController.endAnimActive = true;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Party list. In phase 0 the cursor moves over partySize members and confirm opens the chosen
     * one. Back from phase 0 leaves for the map.
     */
    private void handlePartyKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    if (GameStageEngine.phase == 0) {
                        // Back from phase 0 goes to the map, key state 10 with stage state 1,
                        // redrawing its message in phase 0. From other phases it returns to phase
                        // 0 and redraws.
                        this.controller.getDrawer().showStageMessage(GameStageEngine.phase, GameStageEngine.subSelected, true);
                        this.enterState((byte) 10);
                        this.controller.getStageEngine().startState(100, null, (byte) 1);
                    } else {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().showUnitInfo(GameStageEngine.selected, true);
                        this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    if (GameStageEngine.phase == 0) {
                        // A member with job 1 is refilled to maxHp before the hp check, so it
                        // passes whenever its maxHp is above 0. Any other member with hp 0 or less
                        // moves to phase 2 and stays on this screen.
                        if (GameDatabase.storeChars[GameStageEngine.selected].job == 1) {
                            GameDatabase.storeChars[GameStageEngine.selected].hp = GameDatabase.storeChars[GameStageEngine.selected].maxHp;
                        }

                        if (GameDatabase.storeChars[GameStageEngine.selected].hp > 0) {
                            GameStageEngine.phase = 10;
                            GameStageEngine.target = GameStageEngine.selected;
                            this.controller.getDrawer().showUnitInfo(GameStageEngine.selected, true);
                            FrameClock.selectMode = 0;
                            // pendingSlot keeps the member so that handlePanelKey can put the
                            // cursor back on it.
                            pendingSlot = GameStageEngine.selected;
                            this.enterState((byte) 17);
                            this.controller.getStageEngine().startState(100, null, (byte) 13);
                        } else {
                            GameStageEngine.phase = 2;
                            this.controller.getDrawer().showUnitInfo(GameStageEngine.selected, true);
                        }
                    } else if (GameStageEngine.phase == 1) {
                        // Phase 1 goes to 3 and phase 4 back to 0, each with a redraw.
                        GameStageEngine.phase = 3;
                        this.controller.getDrawer().showUnitInfo(GameStageEngine.selected, true);
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    } else if (GameStageEngine.phase == 4) {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().showUnitInfo(GameStageEngine.selected, true);
                        this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    } else {
                        // Confirm in phases other than 0, 1 and 4 opens this member's potion list
                        // in the panel, phase 6, with target holding the member and the item
                        // cursor at 0.
                        GameStageEngine.step = 0;
                        GameStageEngine.phase = 6;
                        GameStageEngine.target = GameStageEngine.selected;
                        GameStageEngine.selected = 0;
                        this.controller.getDrawer().filterByKind(GameDatabase.potionCode);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        this.enterState((byte) 17);
                        this.controller.getStageEngine().startState(100, null, (byte) 13);
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_NUM6:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, GameDatabase.userInfo.partySize, 1);
                    this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_NUM4:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, GameDatabase.userInfo.partySize, -1);
                    this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    break;
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM8:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, GameDatabase.userInfo.partySize, 2);
                    this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    break;
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                    if (GameStageEngine.phase > 0) {
                        return;
                    }

                    GameStageEngine.selected = BallScene.wrapIndex(GameStageEngine.selected, GameDatabase.userInfo.partySize, -2);
                    this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                    this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shop list of four entries in subSelected: 0 heroes, 1 weapons, 2 armor, 3 back.
     */
    private void handleShopKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    GameStageEngine.subSelected = 0;
                    this.controller.getDrawer().drawMenuScreen(GameStageEngine.slot);
                    this.controller.setSoftKeys("确认", "返回");
                    this.enterState((byte) 9);
                    this.controller.getStageEngine().startState(100, null, (byte) 11);
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    GameStageEngine.selected = 0;
                    if (GameStageEngine.subSelected == 0) {
                        GameStageEngine.step = 0;
                        GameStageEngine.phase = 0;
                        this.controller.getDatabase().loadStoreChars();

                        // The hero cursor starts on the first entry from 1 to 5 that is not owned,
                        // or stays on 0 when all five are owned. Example: owned flags 1, 1, 0 for
                        // entries 1 to 3 put it on 2.
                        for (int index = 1; index < 6; ++index) {
                            if (GameDatabase.storeChars[index].owned == 0) {
                                GameStageEngine.selected = index;
                                break;
                            }
                        }

                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, 6, 0, false, false);
                        this.controller.getDrawer().confirmPurchase(GameStageEngine.selected, false);
                        this.controller.setSoftKeys("购买", "返回");
                        this.enterState((byte) 14);
                        this.controller.getStageEngine().startState(100, null, (byte) 18);
                    } else if (GameStageEngine.subSelected == 1) {
                        GameStageEngine.step = 0;
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().filterByKind(GameDatabase.weaponCode);
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        this.enterState((byte) 15);
                        FrameClock.hintMode = 0;
                        this.controller.getStageEngine().startState(100, null, (byte) 19);
                    } else if (GameStageEngine.subSelected == 2) {
                        GameStageEngine.step = 0;
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().filterByKind(GameDatabase.armorCode);
                        this.controller.getDrawer().drawItemGrid(GameStageEngine.selected, GameStageEngine.step);
                        this.controller.getDrawer().purchaseItem(GameStageEngine.selected + GameStageEngine.step, false);
                        this.enterState((byte) 15);
                        FrameClock.hintMode = 0;
                        this.controller.getStageEngine().startState(100, null, (byte) 19);
                    } else if (GameStageEngine.subSelected == 3) {
                        // Entry 3 acts as back through one self-call with the right soft key.
                        this.phase = 0;
                        this.keyCode = MainCanvas.KEY_SOFT_RIGHT;
                        this.handleShopKey();
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM6:
                case MainCanvas.KEY_NUM8:
                    GameStageEngine.subSelected = (GameStageEngine.subSelected + 1) % 4;
                    this.controller.getDrawer().moveFocus(GameStageEngine.subSelected, 4, true);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                case MainCanvas.KEY_NUM4:
                    // Java's % keeps the sign, so only subSelected 0 gives -1 and wraps to 3;
                    // otherwise one is subtracted. Down wraps 3 to 0.
                    GameStageEngine.subSelected = (GameStageEngine.subSelected - 1) % 4 < 0 ? 3 : GameStageEngine.subSelected - 1;
                    this.controller.getDrawer().moveFocus(GameStageEngine.subSelected, 4, true);
            }

        }
    }

    /**
     * Stage-select map. GameStageEngine.phase 0 browses and 1 waits for a second confirm.
     * subSelected is -1 when '3' found no slots, and then confirm and the cursor keys return at
     * once.
     */
    private void handleMapKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    // Back from phase 0 resets the engine and returns to the camp in gameMode 0,
                    // requesting repeating sound 0 again. Back from phase 1 returns to phase 0.
                    if (GameStageEngine.phase == 0) {
                        this.controller.getStageEngine().reset();
                        GameStageEngine.subSelected = 0;
                        BattleController.gameMode = 0;
                        this.controller.getDrawer().drawMenuScreen(GameStageEngine.slot);
                        this.controller.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
                        this.controller.setSoftKeys("确认", "返回");
                        this.enterState((byte) 9);
                        this.controller.getStageEngine().startState(100, null, (byte) 11);
                    } else if (GameStageEngine.phase == 1) {
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().showStageMessage(GameStageEngine.phase, GameStageEngine.subSelected, true);
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    if (GameStageEngine.subSelected == -1) {
                        return;
                    }

                    if (GameStageEngine.phase == 0) {
                        GameStageEngine.phase = 1;
                        this.controller.setSoftKeys("确认", "取消");
                        // The first confirm moves to phase 1, changes the soft-key labels and
                        // redraws the stage message.
                        this.controller.getDrawer().showStageMessage(GameStageEngine.phase, GameStageEngine.subSelected, true);
                    } else {
                        // The second confirm opens the party list, key state 12 with stage state
                        // 12, with target 0 and the cursor on findIndex's result.
                        this.controller.getStageEngine().reset();
                        GameStageEngine.step = 0;
                        GameStageEngine.phase = 0;
                        GameStageEngine.selected = 0;
                        GameStageEngine.target = 0;
                        this.controller.getDatabase().prepareLists();
                        GameStageEngine.selected = this.controller.getGameState().findIndex();
                        this.controller.getDrawer().useItemOnHero(GameStageEngine.selected, GameStageEngine.target, false);
                        this.controller.getDrawer().drawMemberList(GameStageEngine.selected, GameDatabase.userInfo.partySize, 0, false, true);
                        this.enterState((byte) 12);
                        this.controller.getStageEngine().startState(100, null, (byte) 12);
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM6:
                case MainCanvas.KEY_NUM8:
                    // The cursor moves only in gameMode 1 and phase 0, wrapping over slotCount
                    // slots. Example: with slotCount 3, subSelected 2 goes to 0 on down and 0 goes
                    // to 2 on up.
                    if (BattleController.gameMode == 0) {
                        return;
                    }

                    if (GameStageEngine.phase != 0) {
                        return;
                    }

                    if (GameStageEngine.subSelected == -1) {
                        return;
                    }

                    ++GameStageEngine.subSelected;
                    if (GameStageEngine.subSelected > GameDatabase.userInfo.slotCount - 1) {
                        GameStageEngine.subSelected = 0;
                    }

                    this.controller.getDrawer().showStageMessage(GameStageEngine.phase, GameStageEngine.subSelected, true);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                case MainCanvas.KEY_NUM4:
                    if (BattleController.gameMode == 0) {
                        return;
                    }

                    if (GameStageEngine.phase != 0) {
                        return;
                    }

                    if (GameStageEngine.subSelected == -1) {
                        return;
                    }

                    --GameStageEngine.subSelected;
                    if (GameStageEngine.subSelected < 0) {
                        GameStageEngine.subSelected = GameDatabase.userInfo.slotCount - 1;
                    }

                    this.controller.getDrawer().showStageMessage(GameStageEngine.phase, GameStageEngine.subSelected, true);
                    break;
                // '1' is ignored outside phase 0 or when slotCount is 5. From gameMode 1 it
                // switches to 0 and moves the cursor to round - 1. A round of 0 puts the cursor on
                // 0 in either mode.
                case MainCanvas.KEY_NUM1:
                    if (GameStageEngine.phase != 0) {
                        return;
                    }

                    if (GameDatabase.userInfo.slotCount == 5) {
                        return;
                    }

                    if (BattleController.gameMode == 1) {
                        BattleController.gameMode = 0;
                        GameStageEngine.subSelected = GameDatabase.userInfo.round - 1;
                    }

                    if (GameDatabase.userInfo.round - 1 < 0) {
                        GameStageEngine.subSelected = 0;
                    }

                    this.controller.getDrawer().showStageMessage(GameStageEngine.phase, GameStageEngine.subSelected, true);
                    break;
                // '3' switches to gameMode 1 at slot 0 when at least one slot exists; in gameMode
                // 1 it only redraws.
                case MainCanvas.KEY_NUM3:
                    if (GameStageEngine.phase != 0) {
                        return;
                    }

                    if (GameDatabase.userInfo.slotCount == 0) {
                        return;
                    }

                    if (BattleController.gameMode == 0) {
                        BattleController.gameMode = 1;
                        GameStageEngine.subSelected = 0;
                    }

                    if (GameDatabase.userInfo.slotCount == 0) {
                        GameStageEngine.subSelected = -1;
                    }

                    this.controller.getDrawer().showStageMessage(GameStageEngine.phase, GameStageEngine.subSelected, true);
            }

        }
    }

    /**
     * Camp menu of three entries in GameStageEngine.slot: 0 map, 1 shop, 2 back to the title.
     */
    private void handleCampKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    // Back saves the user info first, then frees battle assets and loads the title
                    // sounds and images before entering state 0 and setting origin to the title.
                    this.controller.getDatabase().saveUserInfo();
                    this.controller.getSoundManager().stopAll();
                    this.controller.getSoundManager().release();
                    this.controller.getDrawer().prepareBattle();
                    this.controller.getBattleController().flush();
                    this.controller.getGameState().clearFlags();
                    this.controller.getSoundManager().loadIntroSounds();
                    this.controller.getDrawer().loadMainMenuImages(true);
                    this.enterState((byte) 0);
                    this.controller.getDrawer().showSelection(0, true, 0);
                    MainCanvas.origin = MainCanvas.originTitle;
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    if (GameStageEngine.slot == 0) {
                        this.controller.getSoundManager().stopAll();
                        // With fewer than 5 slots the map opens in gameMode 0 on the current
                        // round, so round 3 gives subSelected 2. With 5 or more it opens in
                        // gameMode 1 at slot 0. Repeating sound 1 is requested either way.
                        if (5 > GameDatabase.userInfo.slotCount) {
                            GameStageEngine.subSelected = GameDatabase.userInfo.round - 1;
                            BattleController.gameMode = 0;
                        } else {
                            GameStageEngine.subSelected = 0;
                            BattleController.gameMode = 1;
                        }

                        this.controller.getSoundManager().requestSound(1, true, SoundManager.KIND_REPEAT, 0);
                        // changeState is used here rather than enterState. Stage state 1 is
                        // started after the stage message is drawn.
                        this.changeState((byte) 10);
                        GameStageEngine.phase = 0;
                        this.controller.getDrawer().showStageMessage(GameStageEngine.phase, GameStageEngine.subSelected, true);
                        this.controller.getStageEngine().startState(100, null, (byte) 1);
                        // canSave is cleared on entry to the slot list. handlePanelKey's back key then
                        // returns to the panel instead of starting a battle.
                        BattleController.canSave = false;
                    } else if (GameStageEngine.slot == 1) {
                        this.controller.getDrawer().drawCharacterPanel(GameStageEngine.subSelected);
                        this.controller.setSoftKeys("确认", "返回");
                        this.enterState((byte) 11);
                        this.controller.getStageEngine().startState(100, null, (byte) 15);
                    } else if (GameStageEngine.slot == 2) {
                        // Entry 2 acts as back through one self-call with the right soft key.
                        this.phase = 0;
                        this.keyCode = MainCanvas.KEY_SOFT_RIGHT;
                        this.handleCampKey();
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM6:
                case MainCanvas.KEY_NUM8:
                    GameStageEngine.slot = (GameStageEngine.slot + 1) % 3;
                    this.controller.getDrawer().moveFocus(GameStageEngine.slot, 4, true);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                case MainCanvas.KEY_NUM4:
                    // Same sign rule as the shop list: only 0 gives -1 and wraps to 2. Down wraps
                    // 2 to 0.
                    GameStageEngine.slot = (GameStageEngine.slot - 1) % 3 < 0 ? 2 : GameStageEngine.slot - 1;
                    this.controller.getDrawer().moveFocus(GameStageEngine.slot, 4, true);
            }

        }
    }

    /**
     * Prologue: fire or '5' adds 5 to GameStageEngine.step, and '#' skips to the camp.
     */
    private void handlePrologueKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    GameStageEngine.step += 5;
                    break;
                case MainCanvas.KEY_POUND:
                    // The skip rebuilds the camp like the game-over confirm. Sounds are stopped
                    // and start sounds loaded, images loaded, the battle flushed, sound and engine
                    // reset, start sounds loaded again, and then the camp is drawn with repeating
                    // sound 0.
                    this.controller.getSoundManager().stopAll();
                    this.controller.getSoundManager().loadStartSounds();
                    this.controller.getDrawer().loadBojinImages();
                    this.controller.getBattleController().flush();
                    this.controller.getSoundManager().reset();
                    this.controller.getStageEngine().reset();
                    this.controller.getSoundManager().loadStartSounds();
                    this.controller.getDrawer().drawMenuScreen(GameStageEngine.slot);
                    this.controller.getSoundManager().requestSound(0, true, SoundManager.KIND_REPEAT, 0);
                    // origin becomes originGame here, while the title exits set originTitle.
                    // handleOptionsKey reads it to decide where cancel and confirm return.
                    MainCanvas.origin = MainCanvas.originGame;
                    // When stageProgress.state is 0, round is set to 1 and saved before the camp
                    // opens.
                    if (BattleController.stageProgress.state == 0) {
                        GameDatabase.userInfo.round = 1;
                        this.controller.getDatabase().saveUserInfo();
                    }

                    this.controller.setSoftKeys("确认", "返回");
                    this.controller.getKeyHandler().enterState((byte) 9);
                    this.controller.getStageEngine().startState(100, null, (byte) 11);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Confirmation opened by the title menu's first entry. Back returns to the title with
     * GameStageEngine.step 2, and confirm starts a new game at stage state 0.
     */
    private void handleNewGameKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    this.controller.getStageEngine().reset();
                    this.controller.getGameState().clearFlags();
                    this.enterState((byte) 0);
                    GameStageEngine.step = 2;
                    this.controller.setSoftKeys("", "");
                    this.controller.getDrawer().showSelection(0, true, 1);
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    resumeRequested = false;
                    // resumeRequested is cleared before initNewGame runs and the drawer modes are
                    // zeroed.
                    this.controller.getDrawer().initNewGame();
                    GameStageEngine.phase = 0;
                    Drawer.battleMode = 0;
                    Drawer.subMode = 0;
                    // Drawer.bonus ends as 3 on this path; calcBonus still runs before its result
                    // is replaced.
                    Drawer.bonus = this.controller.getBattleController().calcBonus(Drawer.bonus);
                    Drawer.bonus = 3;
                    this.controller.getStageEngine().reset();
                    this.controller.setSoftKeys("", "");
                    this.enterState((byte) 0);
                    this.controller.getStageEngine().startState(100, null, (byte) 0);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Two-choice toggle. Any direction key flips the lowest bit of pickIndex, 0 to 1 and 1 to 0.
     * Back returns to the title with ticks 2, and confirm keys do nothing.
     */
    private void handleOptionToggle() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    this.controller.setSoftKeys("", "");
                    this.controller.getKeyHandler().enterState((byte) 0);
                    FrameClock.ticks = 2;
                    this.controller.getDrawer().showSelection(0, true, 1);
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                case MainCanvas.KEY_NUM4:
                case MainCanvas.KEY_NUM6:
                case MainCanvas.KEY_NUM8:
                    Drawer.pickIndex ^= 1;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Help from the title. It uses the same topic navigation as handleGameHelpKey but draws
     * nothing itself, and back from the list returns to the title with slot 3. Opening a topic
     * sets speedFrames 2 here instead of 0.
     */
    private void handleHelpKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    if (Drawer.pickMode == 1) {
                        Drawer.pickMode = 0;
                        GameStageEngine.slot = Drawer.pickIndex;
                        this.controller.setSoftKeys("确认", "取消");
                    } else {
                        this.controller.getGameState().clearFlags();
                        this.controller.getStageEngine().reset();
                        this.controller.setSoftKeys("", "");
                        this.enterState((byte) 0);
                        GameStageEngine.slot = 3;
                        FrameClock.ticks = 2;
                        this.controller.getDrawer().showSelection(0, true, 1);
                    }
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    if (Drawer.pickMode == 0) {
                        Drawer.pickIndex = GameStageEngine.slot;
                        Drawer.speedFrames = 2;
                        Drawer.pickMode = 1;
                        GameStageEngine.slot = 0;
                        this.controller.setSoftKeys("", "取消");
                    }
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM6:
                case MainCanvas.KEY_NUM8:
                    ++GameStageEngine.slot;
                    if (Drawer.pickMode == 0) {
                        GameStageEngine.slot %= 5;
                    }

                    if (Drawer.pickMode > 0 && GameStageEngine.slot >= Drawer.pickCounts[Drawer.pickIndex]) {
                        GameStageEngine.slot = 0;
                    }
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                case MainCanvas.KEY_NUM4:
                    --GameStageEngine.slot;
                    if (0 > GameStageEngine.slot) {
                        if (Drawer.pickMode == 0) {
                            GameStageEngine.slot = 4;
                        }

                        if (Drawer.pickMode > 0) {
                            GameStageEngine.slot = Drawer.pickCounts[Drawer.pickIndex] - 1;
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Options on GameStageEngine.slot: 0 volume 0 to 3, 1 sound on or off, 2 MainCanvas.mode from
     * -1 to 1. Back restores the snapshot taken on entry, and confirm stores the values in
     * userConfig. Both return to game-menu row 2 when origin is originGame, or else to the title
     * with slot 2 and ticks 2.
     */
    private void handleOptionsKey() {
        if (this.phase != 0) {
        } else {
            switch (this.keyCode) {
                case MainCanvas.KEY_BACK:
                case MainCanvas.KEY_SOFT_RIGHT:
                    MainCanvas.mode = this.savedMode;
                    SoundManager.volumeLevel = this.savedVolume;
                    SoundManager.soundOn = this.savedSound;
                    // beginFade runs on both returns, before the origin check.
                    this.controller.getDrawer().beginFade();
                    if (MainCanvas.origin == MainCanvas.originGame) {
                        GameStageEngine.slot = 1;
                        GameStageEngine.selected = 2;
                        this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                        this.enterState((byte) 13);
                        this.controller.getStageEngine().startState(100, null, (byte) 21);
                        this.controller.setSoftKeys("确认", "取消");
                        break;
                    }

                    this.controller.getGameState().clearFlags();
                    this.controller.getStageEngine().reset();
                    this.enterState((byte) 0);
                    GameStageEngine.slot = 2;
                    FrameClock.ticks = 2;
                    this.controller.getDrawer().showSelection(0, true, 1);
                    break;
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE:
                case MainCanvas.KEY_NUM5:
                    // userConfig gets mode as level and keyMode as score. soundEnabled stores the
                    // flag as 1 or 0, and saveConfig writes it all.
                    GameDatabase.userConfig.level = MainCanvas.mode;
                    GameDatabase.userConfig.score = MainCanvas.keyMode;
                    GameDatabase.userConfig.volume = SoundManager.volumeLevel;
                    if (SoundManager.soundOn) {
                        GameDatabase.userConfig.soundEnabled = 1;
                    } else {
                        GameDatabase.userConfig.soundEnabled = 0;
                    }

                    this.controller.getDatabase().saveConfig();
                    this.controller.getDrawer().beginFade();
                    if (MainCanvas.origin == MainCanvas.originGame) {
                        GameStageEngine.slot = 1;
                        GameStageEngine.selected = 2;
                        this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                        this.enterState((byte) 13);
                        this.controller.getStageEngine().startState(100, null, (byte) 21);
                        this.controller.setSoftKeys("确认", "取消");
                        break;
                    }

                    this.controller.getGameState().clearFlags();
                    this.controller.getStageEngine().reset();
                    this.enterState((byte) 0);
                    GameStageEngine.slot = 2;
                    FrameClock.ticks = 2;
                    this.controller.getDrawer().showSelection(0, true, 1);
                    break;
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_NUM6:
                    switch (GameStageEngine.slot) {
                        case 0:
                            // Right raises volume and wraps 3 to 0. At 0 all sound stops; at any
                            // other level sound 28 is requested.
                            ++SoundManager.volumeLevel;
                            if (SoundManager.volumeLevel > 3) {
                                SoundManager.volumeLevel = 0;
                            }

                            if (SoundManager.volumeLevel == 0) {
                                this.controller.getSoundManager().stopAll();
                                break;
                            }

                            this.controller.getSoundManager().requestSound(28, false, SoundManager.KIND_MENU, 2);
                            break;
                        case 1:
                            // Turning sound on vibrates for 100; turning it off stops vibration.
                            // Left does the same toggle.
                            SoundManager.soundOn = !SoundManager.soundOn;
                            if (SoundManager.soundOn) {
                                this.controller.getSoundManager().vibrate(100);
                                break;
                            }

                            this.controller.getSoundManager().stopVibrate();
                            break;
                        case 2:
                            // Right lowers mode and left raises it, each wrapping: -1 becomes 1 on
                            // right, and 1 becomes -1 on left.
                            --MainCanvas.mode;
                            if (MainCanvas.mode < -1) {
                                MainCanvas.mode = 1;
                            }
                            break;
                        default:
                            break;
                    }

                    // In the game the options are redrawn with drawMenu mode 1, and on the title
                    // with open.
                    if (MainCanvas.origin == MainCanvas.originGame) {
                        this.controller.getDrawer().drawMenu(GameStageEngine.slot, 1, GameStageEngine.target);
                        break;
                    }

                    this.controller.getDrawer().open(GameStageEngine.slot, false);
                    break;
                case MainCanvas.KEY_LEFT:
                case MainCanvas.KEY_NUM4:
                    switch (GameStageEngine.slot) {
                        case 0:
                            --SoundManager.volumeLevel;
                            if (SoundManager.volumeLevel < 0) {
                                SoundManager.volumeLevel = 3;
                            }

                            if (SoundManager.volumeLevel == 0) {
                                this.controller.getSoundManager().stopAll();
                                break;
                            }

                            this.controller.getSoundManager().requestSound(28, false, SoundManager.KIND_MENU, 2);
                            break;
                        case 1:
                            SoundManager.soundOn = !SoundManager.soundOn;
                            if (SoundManager.soundOn) {
                                this.controller.getSoundManager().vibrate(100);
                                break;
                            }

                            this.controller.getSoundManager().stopVibrate();
                            break;
                        case 2:
                            ++MainCanvas.mode;
                            if (MainCanvas.mode > 1) {
                                MainCanvas.mode = -1;
                            }
                            break;
                        default:
                            break;
                    }

                    if (MainCanvas.origin == MainCanvas.originGame) {
                        this.controller.getDrawer().drawMenu(GameStageEngine.slot, 1, GameStageEngine.target);
                        break;
                    }

                    this.controller.getDrawer().open(GameStageEngine.slot, false);
                    break;
                case MainCanvas.KEY_DOWN:
                case MainCanvas.KEY_NUM8:
                case MainCanvas.KEY_UP:
                case MainCanvas.KEY_NUM2:
                    // Up and down swap slots 0 and 2; on slot 1 they leave the cursor where it is.
                    if (GameStageEngine.slot == 0) {
                        GameStageEngine.slot = 2;
                    } else if (GameStageEngine.slot == 2) {
                        GameStageEngine.slot = 0;
                    }

                    if (MainCanvas.origin == MainCanvas.originGame) {
                        this.controller.getDrawer().drawMenu(GameStageEngine.slot, 1, GameStageEngine.target);
                        break;
                    }

                    this.controller.getDrawer().open(GameStageEngine.slot, false);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Title menu of five entries in GameStageEngine.slot. Keys are ignored until
     * GameStageEngine.step is above 3.
     */
    private void handleMainKey() {
        switch (this.phase) {
            case 0:
                switch (this.keyCode) {
                    case MainCanvas.KEY_SOFT_LEFT:
                    case MainCanvas.KEY_FIRE:
                    case MainCanvas.KEY_NUM5:
                        if (GameStageEngine.step <= 3) {
                            break;
                        }

                        switch (GameStageEngine.slot) {
                            case 0:
                                // Entry 0 opens the new-game confirmation, key state 7. enterState
                                // sets stage state 10, and setState(5) then replaces it.
                                this.controller.getStageEngine().reset();
                                GameStageEngine.phase = 1;
                                resumeRequested = true;
                                this.controller.setSoftKeys("确认", "取消");
                                this.enterState((byte) 7);
                                this.controller.getStageEngine().setState((byte) 5);
                                return;
                            case 1:
                                // Entry 1 leaves the choice to handleConfirm after the bonus is
                                // recomputed, the engine reset and the flags cleared.
                                Drawer.bonus = this.controller.getBattleController().calcBonus(Drawer.bonus);
                                this.controller.getStageEngine().reset();
                                this.controller.getGameState().clearFlags();
                                this.controller.getBattleController().handleConfirm();
                                break;
                            case 2:
                                this.controller.getSoundManager().requestSound(2, false, SoundManager.KIND_MENU, 2);
                                this.controller.getGameState().clearFlags();
                                this.controller.getDrawer().beginFade();
                                this.controller.setSoftKeys("确认", "取消");
                                // Entry 2 snapshots the option values before opening options.
                                // changeState leaves the stage state untouched.
                                this.savedMode = MainCanvas.mode;
                                this.savedVolume = SoundManager.volumeLevel;
                                this.savedSound = SoundManager.soundOn;
                                this.changeState((byte) 4);
                                break;
                            case 3:
                                this.controller.getSoundManager().requestSound(2, false, SoundManager.KIND_MENU, 2);
                                this.controller.getGameState().clearFlags();
                                this.controller.getDrawer().beginFade();
                                GameStageEngine.phase = 0;
                                Drawer.pickIndex = 0;
                                this.controller.setSoftKeys("确认", "取消");
                                this.changeState((byte) 5);
                                break;
                            case 4:
                                // Entry 4 closes the application.
                                this.controller.getApp().destroyApp(false);
                                return;
                            default:
                                break;
                        }
                        break;
                    case MainCanvas.KEY_RIGHT:
                    case MainCanvas.KEY_DOWN:
                    case MainCanvas.KEY_NUM6:
                    case MainCanvas.KEY_NUM8:
                        if (GameStageEngine.step > 3) {
                            this.controller.getSoundManager().requestSound(1, false, SoundManager.KIND_MENU, 1);
                            GameStageEngine.slot = (GameStageEngine.slot + 1) % 5;
                            this.controller.getDrawer().beginFade();
                        }
                        break;
                    case MainCanvas.KEY_LEFT:
                    case MainCanvas.KEY_UP:
                    case MainCanvas.KEY_NUM2:
                    case MainCanvas.KEY_NUM4:
                        if (GameStageEngine.step > 3) {
                            this.controller.getSoundManager().requestSound(1, false, SoundManager.KIND_MENU, 1);
                            // Left and up wrap 0 to 4 through the sign of %. Right and down wrap 4
                            // to 0. Each move requests sound 1 and starts a fade.
                            GameStageEngine.slot = (GameStageEngine.slot - 1) % 5 < 0 ? 4 : GameStageEngine.slot - 1;
                            this.controller.getDrawer().beginFade();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any key in phase 0 leaves the title splash: intro images freed, origin set to the title,
     * sounds and engine reset, main menu images loaded, flags cleared, and the title selection
     * shown with state 0.
     */
    private void handleStartKey() {
        switch (this.phase) {
            case 0:
                this.controller.getDrawer().clearIntroImages();
                MainCanvas.origin = MainCanvas.originTitle;
                this.controller.getSoundManager().stopAll();
                this.controller.getStageEngine().reset();
                this.controller.getDrawer().loadMainMenuImages(false);
                this.controller.getGameState().clearFlags();
                this.controller.getKeyHandler().enterState((byte) 0);
                this.controller.getDrawer().beginFade();
                this.controller.getDrawer().showSelection(0, true, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Example: a key at frameCounter 12 jumps it to 30, at 45 to 60, and at 75 finishes loading
     * and enters state 0. From 100 on, keys do nothing.
     */
    private void handleLoadingKey() {
        if (this.phase != 0) {
            return;
        }

        // loading progress advances in steps of 30, 60 and then finishes
        if (Drawer.frameCounter < 30) {
            Drawer.frameCounter = 30;
        } else if (Drawer.frameCounter >= 30 && Drawer.frameCounter < 60) {
            Drawer.frameCounter = 60;
        } else if (Drawer.frameCounter >= 60 && Drawer.frameCounter < 100) {
            // Loading finishes in this order: engine reset and stage state 3 started, global and
            // intro images loaded, menu choice sound played, main menu images loaded, fade begun,
            // stage 0 drawn, key state 0 entered, and mask images loaded last.
            this.controller.getStageEngine().reset();
            this.controller.getStageEngine().startState(300, null, (byte) 3);
            this.controller.getDrawer().loadGlobalImages();
            this.controller.getDrawer().loadIntroImages();
            this.controller.getSoundManager().playMenuChoice();
            this.controller.getDrawer().loadMainMenuImages(false);
            this.controller.getDrawer().beginFade();
            this.controller.getDrawer().drawStage(0);
            this.controller.getKeyHandler().enterState((byte) 0);
            this.controller.getDrawer().loadMaskImages();
        }
    }

    /**
     * Tutorial. BattleController.tutorialStage picks the key set: 1 acts on a dummy, 2 counts
     * attacks, and 3 (or step 17 of stage 4) allows walking and fire. In each set, back or the
     * left soft key opens the game menu the way the battle does.
     */
    private void handleTutorialKey() {
        if (BattleController.tutorialStage == 1) {
            switch (this.phase) {
                case 0:
                    switch (this.keyCode) {
                        case MainCanvas.KEY_BACK:
                        case MainCanvas.KEY_SOFT_LEFT:
                            BattleController2.sideShift = 0;
                            this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                            this.controller.getSoundManager().stopAll();
                            this.controller.getStageEngine().saveTimer();
                            GameStageEngine.selected = 0;
                            this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                            this.enterState((byte) 13);
                            this.controller.getStageEngine().startState(100, null, (byte) 21);
                            return;
                        case MainCanvas.KEY_FIRE:
                        case MainCanvas.KEY_NUM5:
                            // Fire counts only while skillReady is 1. With altMode it takes one hp
                            // from the dummy and adds 3 skillUses; otherwise it adds 3 skillPower.
                            // Both set dummy pose 2 and call useSkill.
                            if (BattleController.tutorial.skillReady == 1) {
                                if (BattleController.altMode) {
                                    BattleController.dummy.hp--;
                                    BattleController.tutorial.skillUses += 3;
                                    BattleController.dummy.pose = 2;
                                    BattleController.skillHit = true;
                                    this.controller.getBattleController().useSkill();
                                } else {
                                    BattleController.tutorial.skillPower += 3;
                                    BattleController.dummy.pose = 2;
                                    BattleController.skillCharged = true;
                                    this.controller.getBattleController().useSkill();
                                }
                            }
                            return;
                        case MainCanvas.KEY_NUM0:
                            // Digits set the dummy directly: 0 to 3 choose its pose, 7 takes a
                            // life, 8 takes one hp, and 9 adds 3 skillUses and 15 skillPower.
                            BattleController.dummy.pose = 0;
                            return;
                        case MainCanvas.KEY_NUM1:
                            BattleController.dummy.pose = 1;
                            return;
                        case MainCanvas.KEY_NUM2:
                            BattleController.dummy.pose = 2;
                            return;
                        case MainCanvas.KEY_NUM3:
                            BattleController.dummy.pose = 3;
                            return;
                        case MainCanvas.KEY_NUM7:
                            BattleController.dummy.lives--;
                            return;
                        case MainCanvas.KEY_NUM8:
                            BattleController.dummy.hp--;
                            return;
                        case MainCanvas.KEY_NUM9:
                            BattleController.tutorial.skillUses += 3;
                            BattleController.tutorial.skillPower += 15;
                            return;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        if (BattleController.tutorialStage == 2) {
            switch (this.phase) {
                case 0:
                    switch (this.keyCode) {
                        case MainCanvas.KEY_BACK:
                        case MainCanvas.KEY_SOFT_LEFT:
                            BattleController2.sideShift = 0;
                            this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                            this.controller.getSoundManager().stopAll();
                            this.controller.getStageEngine().saveTimer();
                            GameStageEngine.selected = 0;
                            this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                            this.enterState((byte) 13);
                            this.controller.getStageEngine().startState(100, null, (byte) 21);
                            return;
                        case MainCanvas.KEY_FIRE:
                        case MainCanvas.KEY_NUM5:
                            // Fire counts an attack and sets attackFlag only while attackReady is
                            // 1. The 'B' pose follows unless the shape is 77, 68, 65 or 74.
                            if (BattleController.tutorial.attackReady == 1) {
                                BattleController.tutorial.attackCount++;
                                BattleController.tutorial.attackFlag = 1;
                                if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65
                                        && BattleController2.hero.shape != 74) {
                                    this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'B', BattleController2.hero.side, 1);
                                    return;
                                }
                                return;
                            }
                            return;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // && binds tighter than ||, so this runs for stage 3 at any step, or for stage 4 only at
        // tutorial step 17.
        if (BattleController.tutorialStage == 3 || BattleController.tutorialStage == 4 && BattleController.tutorial.step == 17) {
            switch (this.phase) {
                case 0:
                    switch (this.keyCode) {
                        case MainCanvas.KEY_BACK:
                        case MainCanvas.KEY_SOFT_LEFT:
                            BattleController2.sideShift = 0;
                            this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'S', BattleController2.hero.side, 0);
                            this.controller.getSoundManager().stopAll();
                            this.controller.getStageEngine().saveTimer();
                            GameStageEngine.selected = 0;
                            this.controller.getDrawer().drawMenu(GameStageEngine.selected, 0, GameStageEngine.target);
                            this.enterState((byte) 13);
                            this.controller.getStageEngine().startState(100, null, (byte) 21);
                            return;
                        case MainCanvas.KEY_FIRE:
                        case MainCanvas.KEY_NUM5:
                            if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'B', BattleController2.hero.side, 1);
                                return;
                            }
                            return;
                        case MainCanvas.KEY_RIGHT:
                        case MainCanvas.KEY_NUM6:
                            if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                // walkSteps counts presses in one direction. When the hero faces
                                // 'L', right restarts it at 1; when it faces 'R', right adds one.
                                if (BattleController2.hero.side == 'L') {
                                    GameStageEngine.walkSteps = 0;
                                }
                                GameStageEngine.walkSteps++;
                                this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'W', 'R', 1);
                                Stepper.index = 0;
                                return;
                            }
                            return;
                        case MainCanvas.KEY_LEFT:
                        case MainCanvas.KEY_NUM4:
                            if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                if (BattleController2.hero.side == 'R') {
                                    GameStageEngine.walkSteps = 0;
                                }
                                GameStageEngine.walkSteps++;
                                this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'W', 'L', 1);
                                Stepper.index = 0;
                                return;
                            }
                            return;
                        case MainCanvas.KEY_NUM7:
                            if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                // Unlike the battle keys, the side is set before setPose here, so
                                // the 'B' pose gets the new facing.
                                BattleController2.hero.side = 'L';
                                this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'B', BattleController2.hero.side, 1);
                                return;
                            }
                            return;
                        case MainCanvas.KEY_NUM9:
                            if (BattleController2.hero.shape != 77 && BattleController2.hero.shape != 68 && BattleController2.hero.shape != 65 && BattleController2.hero.shape != 74) {
                                BattleController2.hero.side = 'R';
                                this.controller.getHeroController().setPose(BattleController2.hero.x, BattleController2.hero.y, 'B', BattleController2.hero.side, 1);
                                return;
                            }
                            return;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleNoticeKey() {
        // Only the right soft key in phase 0 leaves this state, to state 20 with a queued menu.
        if (this.phase == 0 && this.keyCode == MainCanvas.KEY_SOFT_RIGHT) {
            // enterState is used here, so stage state 10 and the ball delay are set before
            // startQueued, unlike the returns to battle that use changeState.
            this.enterState((byte) 20);
            this.controller.getStageEngine().startQueued(10, null, (byte) 2);
        }
    }

    static {
        // Start values: no handler active, handleLoadedKey on its first-run path, and no resume
        // request.
        currentState = 0;
        firstRun = true;
        resumeRequested = false;
    }
}
