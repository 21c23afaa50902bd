/*
 * Runs the player character's battle animations one step per call, along with the projectiles they
 * launch. Each animate or special method draws the current pose through the host's drawer, moves
 * the shared Stepper.index frame counter, and signals the end of a move by setting
 * BattleController.pending. Attacks and specials append SaveState projectiles to the static
 * actions vector with addAction. playActions then advances each one per frame by its name letter;
 * the advance methods move, draw and test it with checkHit, drop it with removeAction, and return
 * true once the list is empty. Melee frames call checkCollisions, which strikes every enemy in
 * reach and then marks nearby effects through markOverlaps. All state is static and read through
 * character, so start must load a character before any animation runs, and reset clears the
 * counters and image slots between battles.
 */
package app.battle;

import app.data.Block;
import app.data.Counters;
import app.data.SaveState;
import app.data.Settings;
import app.data.Shot;
import java.util.Vector;

/** Player combat controller: runs the move animation steps, spawns projectiles
 *  and checks them against enemies and effects. */
public class BattleController2
{

    /** Position, facing and move state of the player. */
    public static Block hero = new Block();

    /** The player's block as the ball scene reads it (the same object as hero). */
    public static Block player = hero;

    /** Projectiles currently on screen. */
    public static Vector actions = null;

    /** Number of entries in actions. */
    public static int actionCount = 0;

    public static int phase = 0;

    /**
     * Set to 0 by reset, and by animateVictory and animateDefeat when their eight-frame pose ends.
     */
    public static int sideShift = 0;

    /** Repetition counter of the running special move. */
    public static int passCount = 0;

    /**
     * Set back to false by both start and reset, so each newly loaded character begins with it
     * cleared.
     */
    public static boolean hasPending = false;

    /** Stats of the current character. */
    public static app.data.Config character = new app.data.Config();

    /** The sound of the defeat pose is played only once. */
    public static boolean firstRun = true;

    /**
     * Cleared by reset() and at the end of each pass of spearmanSpecial.
     */
    static boolean busy = false;

    /**
     * Source of the drawer, scene objects, sound manager, sprite list, database and the other
     * battle controller. It is assigned once by the constructor and dereferenced by nearly every
     * method, so an instance built with a null canvas fails on its first animation call.
     */
    private MainCanvas host = null;
    /**
     * Vertical step that animateJump adds to hero.y, indexed by Stepper.index from 0 to 4. The
     * entries sum to 0 (-35 - 15 + 0 + 15 + 35), so after five frames the character is back at its
     * starting height; relative to the start y0 the frames sit at -35, -50, -50, -35 and 0.
     * Entering animateJump with Stepper.index outside 0..4 indexes past the array.
     */
    final int[] jumpOffsets = { -35, -15, 0, 15, 35 };

    /**
     * Returns the class to its pre-battle state. The projectile list is dropped rather than
     * emptied, so addAction builds a fresh Vector on the next launch, and every move counter and
     * flag goes back to zero or false. hero and character are left as they are; start replaces
     * character and re-arms the hero counters.
     */
    void reset() {

        actions      = null;
        actionCount  = 0;
        phase        = 0;
        sideShift    = 0;
        passCount    = 0;
        hasPending   = false;
        busy         = false;
        // Pose slots 0 to 15 are what the animate methods draw (for example 10 and 11 in
        // animateStand, 6 and 7 in animateRun, 14 and 15 in animateJump). Mask slots 0 to 3 are
        // the projectile images the advance methods draw. After reset both ranges hold null, so
        // any draw before they are loaded again hands null images to the drawer.
        for ( int a = 0; a <= 15; a++ ) Drawer.sharedImages[a] = null;
        for ( int a = 0; a <= 3;  a++ ) Drawer.extraMaskImages[a] = null;
    }

    /**
     * Only stores the canvas. All other state is static and shared by every instance, so
     * constructing a second controller clears nothing; reset and start do that.
     */
    public BattleController2(final MainCanvas canvas) {

        host = canvas;
    }

    /**
     * Loads the character of this job and re-arms counters; rounds starts at 2 for archerAttack.
     */
    public void start(int job) {

        // The record returned for this job replaces the static character. Every draw offset, reach
        // box, speed and damage value in the class reads it, so loading must come before any
        // animate or advance call.
        character = host.getDatabase().getUserCharacter(job);
        hero.finished = 0;
        // archerAttack ends a round only when rounds <= hits. With rounds 2 and hits 0 here, the
        // first round needs hits to reach 2 before its end branch runs; after that, archerAttack
        // itself picks 2, 5 or 7 for the next round.
        hero.rounds = 2;
        hero.hits = 0;
        hero.comboY = 0;
        hero.comboX = 0;
        hasPending = false;

        // Runs after character is assigned, so mask images are loaded for the same job whose stats
        // were just fetched.
        host.getDrawer().loadMaskImages(job);
    }

    /**
     * Copies the values without checking them. Every animate method draws only when side is 'L' or
     * 'R', so any other side value leaves the character undrawn while Stepper.index still
     * advances.
     */
    public void setPose(int x, int y, char shape, char side, int timer) {

        hero.x = x;
        hero.y = y;
        hero.shape = shape;
        hero.side = side;
        hero.timer = timer;
    }

    /** Sets the fixed horizontal bounds of the view; the given positions are not used. */
    public void configureView(int startX, int endX, boolean clip) {

        // The clamps in animateWalk, animateRun, animateJump, animateHurt and finishSwipe read
        // these bounds. Example: with xOffset 10 and width 30, a left-moving character stops at
        // hero.x = -5 (body at 5), and a right-moving one stops at hero.x = 195 (body right edge
        // at 235).
        int minX = 5;
        int maxX = 235;
        Config.bounds.clip = clip;
        Config.bounds.minX = minX;
        Config.bounds.maxX = maxX;
    }

    /**
     * The job comes from the loaded character (its class in Strings.jobDescriptions), so the
     * special move is fixed per character. Any other job does nothing.
     */
    public void animateSpecial() {

        // Each special reads and advances Stepper.index itself and ends the move by calling
        // host.getScene().endSpecial() and setting BattleController.pending, so this dispatcher
        // holds no state. For a job outside 1..6, Stepper.index stays where it is and repeated
        // calls make no progress.
        if (character.job == 1) spearmanSpecial();
        else
        if (character.job == 2) swordsmanSpecial();
        else
        if (character.job == 3) pikemanSpecial();
        else
        if (character.job == 4) cavalrySpecial();
        else
        if (character.job == 5) archerSpecial();
        else
        if (character.job == 6) strategistSpecial();
    }

    /**
     * Strategist special: frames 0 and 1 show pose 10, frames 2 to 4 pose 0, and frame 5 onwards
     * pose 1. On frame 8 a pass completes and drops a batch of falling pieces. The tail then sets
     * Stepper.index to 5, not 0, so only the first pass walks frames 0 to 8 (9 calls) and each
     * later pass loops frames 5 to 8 (4 calls). Passes 1 to 11 launch batches and the 12th ends
     * the move, so a full run takes 9 + 11 × 4 = 53 calls.
     */
    private void strategistSpecial() {

        // The four bounds are reused inside the batch loop: xmin and ymin are overwritten with the
        // random draw, so once the draw returns they hold a position, not a range.
        int xmin = 0;
        int xmax = 0;
        int ymin = 0;
        int ymax = 0;

        // Throughout this class, left facing uses drawImage and right facing uses drawImageRegion
        // with the same coordinates; both draw at hero.y - character.yOffset.
        if (hero.side == 'L') {

            if (Stepper.index < 2) {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 2 && Stepper.index < 5) {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index >= 5) {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }

            // On frame 8 the pass counter rises by one; every other frame only draws and advances.
            if (Stepper.index == 8) {

                passCount++;

                // The ending branch returns before the tail, so the index and timer zeroed here
                // are not overwritten by the tail's Stepper.index = 5 or += 1.
                if (passCount >= 12) {

                    host.getScene().endSpecial();
                    BattleController.pending = true;
                    hero.hits = 0;
                    Stepper.index = 0;
                    hero.timer = 0;
                    return;
                }

                // The looped sound starts with the first batch and is stopped on the eleventh
                // pass, the last one that launches, one pass before the move ends.
                if (passCount == 1) host.getSoundManager().requestSound(8, true, SoundManager.KIND_REPEAT, 8);
                else
                if (passCount == 11) host.getSoundManager().stopAll();

                // The batch size is drawn fresh each pass from Randomizer.nextInt(0, 15). If the
                // draw is 0 the loop body never runs, but the pass still counts toward the twelve.
                int rand = Randomizer.nextInt(0, 15);
                for (int a = 0; a < rand; a++) {

                    // Left-facing pieces start within the bounds Randomizer gives for 120 and 440
                    // and travel leftwards. Example: draws of 300 and -20 put a 17x14 piece at
                    // (300, -34), and advanceStrategistShot then moves it 8 px left and 10 px down
                    // per frame.
                    xmin = 120;
                    xmax = 440;
                    xmin = Randomizer.nextInt(xmin, xmax);
                    ymin = -30;
                    ymax = -5;
                    ymin = Randomizer.nextInt(ymin, ymax);

                    // Name 'F' routes this piece to advanceStrategistShot in playActions. Index 65
                    // selects that method's falling branch rather than the arc used by
                    // strategistAttack's index 66 shot. stage 0 and frame 0 start its landing and
                    // drawing counters.
                    SaveState pAction = new SaveState();
                    pAction.name = 'F';
                    pAction.index = 65;
                    pAction.x = xmin;
                    pAction.y = -14 + ymin;
                    pAction.w = 17;
                    pAction.h = 14;
                    pAction.dir = 76;
                    pAction.frame = 0;
                    pAction.stage = 0;
                    addAction(pAction);
                }
            }

        } else

        if (hero.side == 'R') {

            // Same frame-to-pose mapping as the left branch, drawn through drawImageRegion.
            if (Stepper.index < 2)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 2 && Stepper.index < 5)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index >= 5)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }

            if (Stepper.index == 8) {

                passCount++;

                if (passCount >= 12) {

                    host.getScene().endSpecial();
                    BattleController.pending = true;
                    hero.hits = 0;
                    Stepper.index = 0;
                    hero.timer = 0;
                    return;
                }

                if (passCount == 1) host.getSoundManager().requestSound(8, true, SoundManager.KIND_REPEAT, 8);
                else
                if (passCount == 11) host.getSoundManager().stopAll();

                int rand = Randomizer.nextInt(0, 15);
                for (int a = 0; a < rand; a++) {

                    // Right-facing pieces start from the -200 to 120 draw plus 17 and travel
                    // rightwards with dir 82; the 17 px shift equals the piece width. Example: a
                    // draw of -50 puts the piece at x -33.
                    xmin = -200;
                    xmax = 120;
                    xmin = Randomizer.nextInt(xmin, xmax);
                    ymin = -30;
                    ymax = -5;
                    ymin = Randomizer.nextInt(ymin, ymax);

                    SaveState pAction = new SaveState();
                    pAction.name = 'F';
                    pAction.index = 65;
                    pAction.x = xmin + 17;
                    pAction.y = -14 + ymin;
                    pAction.w = 17;
                    pAction.h = 14;
                    pAction.dir = 82;
                    pAction.frame = 0;
                    pAction.stage = 0;
                    addAction(pAction);
                }
            }
        }

        // Frame 8 reaches this point only when the pass did not end the move. finished is set and
        // the index jumps back to 5, so the next pass skips the wind-up poses; on every other
        // frame the index steps by one.
        if (Stepper.index == 8) {

            hero.hits = 0;
            hero.finished = 1;
            Stepper.index = 5;
        }
        else
        {
            Stepper.index += 1;
        }
    }

    /**
     * Same pattern as strategistSpecial, with 34x32 pieces and a cap of 4 passes. The launch side flips
     * after every batch.
     */
    private void archerSpecial() {

        // Archer special: frames 0 and 1 show pose 10, frame 2 pose 0, and frame 3 onwards pose 1.
        // Frame 5 completes a pass and launches a batch of 34x32 arrows, and frame 6 resets the
        // index to 0, so each pass is 7 calls. Passes 1 to 3 launch and the fourth pass ends the
        // move on the 27th call. hero.side is flipped after every batch, so the three batches
        // alternate directions and the character ends facing away from its starting side.
        int xmin = 0;
        int xmax = 0;
        int ymin = 0;
        int ymax = 0;

        if (hero.side == 'L') {

            if (Stepper.index < 2)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 2 && Stepper.index < 3)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index >= 3)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }

            // A pass completes on frame 5; frames 0 to 4 and frame 6 only draw.
            if (Stepper.index == 5) {

                passCount++;

                // The fourth completion returns before launching, so with passCount starting at 0
                // three batches are fired. Its early return also skips the tail, leaving the index
                // and timer at 0.
                if (passCount >= 4) {

                    host.getScene().endSpecial();
                    BattleController.pending = true;
                    hero.hits = 0;
                    Stepper.index = 0;
                    hero.timer = 0;
                    return;
                }

                // The sound requested with the first batch is stopped on the third, the last batch
                // launched.
                if (passCount == 1) host.getSoundManager().requestSound(1, true, SoundManager.KIND_DEFAULT, 1);
                else
                if (passCount == 3) host.getSoundManager().stopAll();

                int rand = Randomizer.nextInt(0, 15);
                for (int a = 0; a < rand; a++) {

                    xmin = 120;
                    xmax = 440;
                    xmin = Randomizer.nextInt(xmin, xmax);
                    // Arrows start higher than the strategist's pieces: y is -32 plus a draw
                    // between -50 and -10, so a draw of -30 gives y -62. advanceArcherShot's
                    // falling branch moves them 10 px sideways and 10 px down each frame until
                    // their bottom reaches 190.
                    ymin = -50;
                    ymax = -10;
                    ymin = Randomizer.nextInt(ymin, ymax);

                    SaveState pAction = new SaveState();
                    // Name 'A' sends the arrow to advanceArcherShot. Index 65 picks its rain
                    // branch instead of the straight-shot branch that archerAttack's index 66
                    // uses.
                    pAction.name = 'A';
                    pAction.index = 65;
                    pAction.x = xmin;
                    pAction.y = -32 + ymin;
                    pAction.w = 34;
                    pAction.h = 32;
                    pAction.dir = 76;
                    pAction.frame = 0;
                    pAction.stage = 0;
                    addAction(pAction);
                }

                // next launch comes from the other side
                hero.side = 'R';
            }
        }

        else

        if (hero.side == 'R') {

            if (Stepper.index < 2)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 2 && Stepper.index < 3)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index >= 3)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }

            if (Stepper.index == 5) {

                passCount++;

                if (passCount >= 4) {

                    host.getScene().endSpecial();
                    BattleController.pending = true;
                    hero.hits = 0;
                    Stepper.index = 0;
                    hero.timer = 0;
                    return;
                }

                if (passCount == 1) host.getSoundManager().requestSound(1, true, SoundManager.KIND_DEFAULT, 1);
                else
                if (passCount == 3) host.getSoundManager().stopAll();

                int rand = Randomizer.nextInt(0, 15);
                for (int a = 0; a < rand; a++) {

                    xmin = -200;
                    xmax = 120;
                    xmin = Randomizer.nextInt(xmin, xmax);
                    ymin = -50;
                    ymax = -10;
                    ymin = Randomizer.nextInt(ymin, ymax);

                    SaveState pAction = new SaveState();
                    pAction.name = 'A';
                    pAction.index = 65;
                    // Offset by the arrow width of 34, like the strategist's 17 px shift. Example:
                    // a draw of 0 starts the arrow at x 34.
                    pAction.x = xmin + 34;
                    pAction.y = -32 + ymin;
                    pAction.w = 34;
                    pAction.h = 32;
                    pAction.dir = 82;
                    pAction.frame = 0;
                    pAction.stage = 0;
                    addAction(pAction);
                }

                // next launch comes from the other side
                hero.side = 'L';
            }
        }

        // Frame 6 ends a non-final pass: finished is set and the index goes back to 0, so every
        // pass replays the full wind-up. Other frames step the index by one.
        if (Stepper.index == 6) {

            hero.hits = 0;
            hero.finished = 1;
            Stepper.index = 0;
        }
        else
        {
            Stepper.index += 1;
        }
    }

    /**
     * Cavalry special: frame 0 shows pose 10, frames 1 and 2 pose 0, and frame 3 onward pose 1.
     * Frame 2 spawns a scene effect, frame 4 launches a 70x48 charge projectile and swings once
     * through checkCollisions, and frame 6 flips hero.side and closes the pass. Each pass takes 7
     * calls and four passes run, so the move launches four projectiles in alternating directions
     * over 28 calls.
     */
    private void cavalrySpecial() {

        // A fresh SaveState is built on every call, but only frame 4 fills it and passes it to
        // addAction; on other frames it is discarded.
        SaveState action = new SaveState();

        if (hero.side == 'L')
        {
            if (Stepper.index < 1)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 1 && Stepper.index < 3)
            {
                // setFrame(2) is issued before the draw on both wind-up frames; frame 2 also
                // triggers host.getScene().spawnEffect().
                host.getDrawer().setFrame(2);
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
                if (Stepper.index == 2) host.getScene().spawnEffect();
            }
            else
            if (Stepper.index == 3)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }
            else
            if (Stepper.index == 4)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }
            else
            if (Stepper.index >= 5)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);

                // The flip on frame 6 comes before the tail closes the pass, so the next pass runs
                // in the other branch and launches the opposite way.
                if (Stepper.index == 6) {
                    hero.side = 'R';
                }
            }

            // The projectile and the melee swing happen on the same frame. An enemy at the
            // character's reach is struck by checkCollisions and may be struck again by the
            // projectile as advanceCavalryShot moves it.
            if (Stepper.index == 4) {

                action.name = 'U';
                action.index = 65;
                // The 70-wide piece starts flush against the character's left edge: with hero.x
                // 100 and xOffset 10 it spans 40 to 110. limitX, set below, is 150 px left of that
                // edge, at -40, and advanceCavalryShot removes the piece once its stage reaches
                // that point.
                action.x = hero.x + character.xOffset - 70;
                action.y = hero.y - character.yOffset + 10;
                action.w = 70;
                action.h = 48;
                action.dir = 76;
                action.frame = 0;
                action.stage = 0;
                action.limitX = 0;
                action.hits = 0;
                // hero.finished is set on the launch frame; advanceCavalryShot sets it back to 0
                // when it removes the last projectile.
                hero.finished = 1;
                action.limitX = hero.x + character.xOffset - 150;
                addAction(action);
                // The current position is passed only for markOverlaps; checkCollisions builds the
                // reach box itself from hero and character. The returned count is ignored here, so
                // a special's swing does not cut the pass short the way a hit does in
                // animateAttack.
                checkCollisions(hero.x, hero.y);
            }
        }
        else
        if (hero.side == 'R')
        {
            if (Stepper.index < 1)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 1 && Stepper.index < 3)
            {
                host.getDrawer().setFrame(2);
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
                if (Stepper.index == 2) host.getScene().spawnEffect();
            }
            else
            if (Stepper.index == 3)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }
            else
            if (Stepper.index == 4)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }
            else
            if (Stepper.index >= 5)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);

                if (Stepper.index == 6) {
                    hero.side = 'L';
                }
            }

            if (Stepper.index == 4) {

                action.name = 'U';
                action.index = 65;
                // The right-facing piece starts at the character's right edge: hero.x 100, xOffset
                // 10 and width 30 give x 140 and limitX 290.
                action.x = hero.x + character.xOffset + character.width;
                action.y = hero.y - character.yOffset + 10;
                action.w = 70;
                action.h = 48;
                action.dir = 82;
                action.frame = 0;
                action.stage = 0;
                action.limitX = 0;
                action.hits = 0;
                hero.finished = 1;
                action.limitX = hero.x + character.xOffset + character.width + 150;
                addAction(action);
                checkCollisions(hero.x, hero.y);
            }
        }

        // passCount counts completed passes, and the move ends when the fourth pass completes
        // (count already 3).
        if (Stepper.index == 6) {

            // The ending branch also zeroes passCount, the timer and the index, then returns, so
            // the next special starts from a clean count.
            if (passCount == 3) {

                host.getScene().endSpecial();
                BattleController.pending = true;
                passCount = 0;
                hero.timer = 0;
                Stepper.index = 0;
                return;
            }
            // Any other pass adds one and restarts at frame 0, so every pass replays the wind-up
            // and its effect.
            passCount += 1;
            Stepper.index = 0;
        }
        else
            Stepper.index += 1;
    }

    /**
     * Like cavalrySpecial but a 26x155 column at fixed y 38, fired on frame 4. Frames run to 7.
     */
    private void pikemanSpecial() {

        // Pikeman special: frame 0 shows pose 10, frames 1 and 2 pose 0, and frame 3 onwards pose
        // 1, with setFrame(2) issued on frame 3 after its draw. Frame 4 plays a sound, launches
        // the column and swings once through checkCollisions; frame 7 flips hero.side and closes
        // the pass. Each pass takes 8 calls, so the four passes run 32 calls and launch four
        // columns on alternating sides.
        SaveState action = new SaveState();

        if (hero.side == 'L')
        {
            if (Stepper.index < 1)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 1 && Stepper.index < 3)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index == 3)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
                host.getDrawer().setFrame(2);
            }
            else
            if (Stepper.index == 4)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }
            else
            if (Stepper.index >= 4)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);

                if (Stepper.index == 7) {
                    hero.side = 'R';
                }
            }

            // Sound and launch share frame 4. extendDelay(100) is requested just before the sound,
            // as animateHurt does before its own sound.
            if (Stepper.index == 4) {

                host.getSoundManager().extendDelay(100);
                host.getSoundManager().requestSound(10, false, SoundManager.KIND_DEFAULT, 10);
                action.name = 'Q';
                action.index = 65;
                // The column's left edge sits 89 px left of the character's left edge; hero.x 100
                // and xOffset 10 put it at x 21. advancePikemanShot ends the column by its frame
                // counter, not by distance.
                action.x = hero.x + character.xOffset - (89);
                // Fixed y 38 and height 155 make the column cover y 38 to 193 wherever the
                // character stands. advancePikemanShot re-anchors it to hero.y once it grows.
                action.y = 38;
                action.w = 26;
                action.h = 155;
                action.dir = 76;
                action.frame = 0;
                action.stage = 0;
                action.limitX = 0;
                action.hits = 0;
                // finished goes to 1 with the launch and returns to 0 when the advance methods
                // remove the last projectile.
                hero.finished = 1;
                addAction(action);
                checkCollisions(hero.x, hero.y);
            }
        }
        else
        if (hero.side == 'R')
        {
            if (Stepper.index < 1)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 1 && Stepper.index < 3)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index == 3)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
                host.getDrawer().setFrame(2);
            }
            else
            if (Stepper.index == 4)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);
            }
            else
            if (Stepper.index >= 4)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);

                if (Stepper.index == 7) {
                    hero.side = 'L';
                }
            }

            if (Stepper.index == 4)
            {
                host.getSoundManager().extendDelay(100);
                host.getSoundManager().requestSound(10, false, SoundManager.KIND_DEFAULT, 10);
                action.name = 'Q';
                action.index = 65;
                action.x = hero.x + character.xOffset + character.width;
                action.y = 38;
                action.w = 26;
                action.h = 155;
                action.dir = 82;
                action.frame = 0;
                action.stage = 0;
                action.limitX = 0;
                action.hits = 0;
                hero.finished = 1;
                addAction(action);
                checkCollisions(hero.x, hero.y);
            }
        }

        // Same closing rule as cavalrySpecial but on frame 7: with passCount at 3 the fourth pass
        // ends the move; otherwise the count rises and the next pass restarts at frame 0.
        if (Stepper.index == 7) {

            if (passCount == 3) {
                host.getScene().endSpecial();
                BattleController.pending = true;
                passCount = 0;
                hero.timer = 0;
                Stepper.index = 0;
                return;
            }
            passCount += 1;
            Stepper.index = 0;
        }
        else
            Stepper.index += 1;
    }

    /**
     * Two-pass wave move; the looped sound starts only before the first shot, while
     * hero.finished is still 0.
     */
    private void swordsmanSpecial() {

        // Swordsman special: frame 0 shows pose 10, frames 1 and 2 pose 0, and frame 3 onwards
        // pose 1. Frame 3 spawns an effect, counts the pass and launches a 69x73 wave plus one
        // melee swing; frame 4 flips hero.side and closes the pass. The tail sets the index to 0
        // and then adds one, so later passes start at frame 1. The first pass takes 5 calls and
        // the second 4, two waves go out in opposite directions, and the move ends with
        // Stepper.index at 1.
        SaveState action = new SaveState();

        // The loop sound is requested on frame 0 only, and only while finished is not 1. Later
        // passes begin at frame 1, so the request can only come on the first call of the move, and
        // only if no earlier launch left finished at 1.
        if (hero.finished != 1)
        {
            if (Stepper.index == 0) {
                host.getSoundManager().requestSound(21, true, SoundManager.KIND_REPEAT, 21);
            }
        }

        if (hero.side == 'L')
        {
            if (Stepper.index < 1)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 1 && Stepper.index < 3)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index >= 3)
            {
                // The scene effect is spawned on the launch frame before the pose draw.
                if (Stepper.index == 3) {
                    host.getScene().spawnEffect();
                }

                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);

                if (Stepper.index == 4) {
                    // change direction
                    hero.side = 'R';
                }
            }

            // The pass counter rises here on the launch frame, not in the tail. By frame 4 of the
            // second pass it already reads 2, so the tail's passCount > 1 test ends the move.
            if (Stepper.index == 3) {
                passCount++;
                action.name = 'T';
                action.index = 65;
                // The left wave starts at the character's left edge and travels left; the right
                // wave starts at the right edge.
                action.x = hero.x + character.xOffset;
                // The pose draws subtract yOffset, but the wave's y adds character.yOffset before
                // lifting it 25 px. advanceSwordsmanShot overwrites y from the ground height on
                // its first advance.
                action.y = hero.y + character.yOffset - 25;
                action.w = 69;
                action.h = 73;
                action.dir = 76;
                action.frame = 0;
                action.stage = 0;
                action.limitX = 0;
                action.hits = 0;
                hero.finished = 1;
                addAction(action);
                checkCollisions(hero.x, hero.y);
            }
        }
        else
        if (hero.side == 'R')
        {
            if (Stepper.index < 1)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 1 && Stepper.index < 3)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index >= 3)
            {
                if (Stepper.index == 3) host.getScene().spawnEffect();

                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);

                if (Stepper.index == 4) {
                    // change direction
                    hero.side = 'L';
                }
            }

            if (Stepper.index == 3) {
                passCount++;
                action.name = 'T';
                action.index = 65;
                action.x = hero.x + character.xOffset + character.width;
                action.y = hero.y + character.yOffset - 25;
                action.w = 69;
                action.h = 73;
                action.dir = 82;
                action.frame = 0;
                action.stage = 0;
                action.limitX = 0;
                action.hits = 0;
                hero.finished = 1;
                addAction(action);
                checkCollisions(hero.x, hero.y);
            }
        }

        // Frame 4 ends a pass. After the second shot (passCount above 1) the move ends.
        if (Stepper.index == 4) {

            // Frame 4 of the second pass ends the move, zeroing passCount and the timer without
            // returning, so the lines below still run.
            if (passCount > 1) {
                host.getScene().endSpecial();
                BattleController.pending = true;
                passCount = 0;
                hero.timer = 0;
            }
            // Setting 0 and then falling through to the increment leaves the index at 1, which is
            // why later passes skip frame 0.
            Stepper.index = 0;
        }

        Stepper.index += 1;
    }

    /**
     * Spearman special: frame 0 plays a sound and shows pose 10, frames 1 and 2 show pose 0, and
     * frame 3 onwards pose 1. Frame 3 spawns an effect, launches a 54x71 piece and swings once;
     * frame 5 flips hero.side and closes the pass. Each pass takes 6 calls. The pass counter
     * reaches 7 on the seventh pass, which ends the move after 42 calls and seven launches in
     * alternating directions.
     */
    private void spearmanSpecial() {

        SaveState action = new SaveState();

        // The sound is requested at the start of every pass, since the tail returns the index to 0
        // each time.
        if (Stepper.index == 0) host.getSoundManager().requestSound(0, false, SoundManager.KIND_DEFAULT, 0);

        if (hero.side == 'L')
        {
            if (Stepper.index < 1)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 1 && Stepper.index < 3)
            {
                host.getDrawer().drawImage(hero.x, hero.y + -character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index >= 3)
            {
                if (Stepper.index == 3) {
                    host.getScene().spawnEffect();
                }

                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);

                if (Stepper.index == 5) {
                    // change direction
                    hero.side = 'R';
                }
            }

            if (Stepper.index == 3) {

                action.name = 'G';
                action.index = 65;
                // The piece is placed with a 10 px gap left of the character: hero.x 100 and
                // xOffset 10 give x 110 - 54 - 10 = 46 and limitX -40. Its y adds yOffset and
                // lifts 40 px; advanceSpearmanShot re-anchors y to hero.y + yOffset - 53 once the
                // piece grows to 44x84.
                action.x = hero.x + character.xOffset - 54 - 10;
                action.y = hero.y + character.yOffset - 40;
                action.w = 54;
                action.h = 71;
                action.dir = 76;
                action.frame = 0;
                action.stage = 0;
                action.limitX = hero.x + character.xOffset - 150;
                addAction(action);
                // As in cavalrySpecial, the returned hit count is not used; the swing and the
                // projectile both happen on frame 3.
                checkCollisions(hero.x, hero.y);
            }
        }

        else

        if (hero.side == 'R')
        {
            if (Stepper.index < 1)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index >= 1 && Stepper.index < 3)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[0]);
            }
            else
            if (Stepper.index >= 3)
            {
                if (Stepper.index == 3) {
                    host.getScene().spawnEffect();
                }

                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[1]);

                if (Stepper.index == 5) {
                    // change direction
                    hero.side = 'L';
                }
            }

            if (Stepper.index == 3)
            {
                action.name = 'G';
                action.index = 65;
                // The right piece starts 10 px past the right edge: hero.x 100, xOffset 10 and
                // width 30 give x 150 and limitX 290.
                action.x = hero.x + character.xOffset + character.width + 10;
                action.y = hero.y + character.yOffset - 40;
                action.w = 54;
                action.h = 71;
                action.dir = 82;
                action.frame = 0;
                action.stage = 0;
                action.limitX = hero.x + character.xOffset + character.width + 150;
                addAction(action);
                checkCollisions(hero.x, hero.y);
            }
        }

        if (Stepper.index == 5) {

            passCount = passCount + 1;
            // Counting happens in the tail, so passCount values 1 to 6 set finished and continue.
            // The seventh tail ends the move, resets passCount and the timer and sets
            // Screen.finished. It does not return, so the index reset and busy clear below also
            // run.
            if (passCount > 6) {
                host.getScene().endSpecial();
                BattleController.pending = true;
                passCount = 0;
                hero.timer = 0;
                Screen.finished = true;
            }
            else
                hero.finished = 1;
            Stepper.index = 0;
            // busy is cleared only by this move's end of pass.
            busy = false;
        }

        else
            Stepper.index += 1;
    }

    /**
     * Melee hit test from the player's reach box on the facing side. The box spans reach
     * horizontally and gap + tolerance vertically. Unlike checkHit, every overlapping enemy is hit
     * and the count is returned; animateAttack stops the swing when it is above 0.
     */
    private int checkCollisions(int x, int y) {

        // The reach box is built from hero and character. Facing left, it spans character.reach px
        // ending at the character's left edge; facing right, the same width starts at the right
        // edge. Vertically it starts gap px above hero.y + yOffset and is tolerance + gap tall.
        // Example: hero.x 100, y 120, xOffset 10, yOffset 5, width 30, reach 40, gap 20, tolerance
        // 15 give a left box of x 70..110 and a right box of x 140..180, both y 105..140.
        int a = 0;
        int collisions = 0;

        Counters reachBox = new Counters();
        Counters enemyBox = new Counters();
        Settings nme = null;

        // The sprite count comes from host.getSprites() while the elements come from
        // ResourceLoader.sprites, so both must describe the same list for index a to line up. With
        // no sprites, the hit loop and the hit-level reset are skipped and only markOverlaps runs.
        int count = host.getSprites().getCount();

        if (count > 0) {
            for (a = 0; a < count; a++) {

                nme = (Settings) ResourceLoader.sprites.elementAt(a);
                // Enemies rejected by isHittable are skipped entirely: no box test, no damage, no
                // count.
                if (host.getBallScene().isHittable(a))
                {
                    if (hero.side == 'L')
                    {
                        reachBox.left = hero.x + character.xOffset - character.reach;
                        reachBox.top = hero.y + character.yOffset - character.gap;
                        reachBox.width = character.reach;
                        reachBox.height = character.tolerance + character.gap;

                        // The enemy box starts at nme.x + nme.width and is nme.height wide and
                        // nme.hitH tall from nme.y + nme.offsetY. checkHit uses the same fields
                        // but shifts the top down by 6 px.
                        enemyBox.left = nme.x + nme.width;
                        enemyBox.top = nme.y + nme.offsetY;
                        enemyBox.width = nme.height;
                        enemyBox.height = nme.hitH;

                        if (host.getBallScene().rectsOverlap(enemyBox, reachBox))
                        {
                            // Enemies of subKind 'N' take no damage; only the else branch below
                            // can count them.
                            if (nme.subKind != 'N') {
                                if (nme.subKind != 'Z') nme.action = 77;
                                else nme.action = 51;

                                // Bonus damage is applied before the level check. Haste and power
                                // levels 1 or 5 each take 5 hp, and they apply even on a full hit,
                                // where character.damage itself is not subtracted. Example: damage
                                // 8, haste on and hitLevel 9 give 5 + 8 + 1 = 14 hp lost.
                                if (Config.hasteActive == 1) nme.hp -= 5;

                                if (character.powerLevel == 1) nme.hp -= 5;

                                if (character.powerLevel == 5) nme.hp -= 5;

                                // Config.hitLevel is shared and only cleared after the loop. Once
                                // a stunned enemy or an 'I' or 'Y' enemy forces it to 14, every
                                // later enemy struck in the same swing is also treated as a full
                                // hit.
                                if (host.getSprites().isStunned(a) == 1) Config.hitLevel = 14;

                                if (nme.subKind == 'I' || nme.subKind == 'Y') Config.hitLevel = 14;

                                // A full hit adds to the combo and gives 5 time bonus only while
                                // Config.timeLimit is 0 or below. It also counts the hit on the
                                // other controller and hands the enemy to hitEnemy; addScore gets
                                // -1 here instead of the enemy index.
                                if (Config.hitLevel >= 14) {
                                    host.getBallScene().addCombo();
                                    if (0 >= Config.timeLimit) character.timeBonus += 5;
                                    host.getBattleController().countFullHit();

                                    host.getBallScene().hitEnemy(a);
                                    host.getBallScene().addScore(-1);
                                }
                                else
                                {
                                    // Levels 7 to 13 add one to the damage, and lower levels
                                    // subtract character.damage unchanged: damage 8 takes 9 at
                                    // level 10 and 8 at level 3.
                                    if (Config.hitLevel >= 7 && Config.hitLevel < 14) nme.hp -= character.damage + 1;
                                    else
                                        nme.hp -= character.damage;
                                }
                                // Records the level used for this enemy before the shared value is
                                // zeroed after the loop.
                                nme.level = Config.hitLevel;
                                // Kind 'F' and subKind 'Z' enemies refresh ResourceLoader.bossBar
                                // from their hp and maxLife after every hit, including hits that
                                // drop hp to 0 or below.
                                if (nme.kind == 'F' || nme.subKind == 'Z') {
                                    ResourceLoader.bossBar = host.getBattleController().scaleX(nme.hp, nme.maxLife);
                                }

                                // Defeat is tested after the damage. Non-'Z' enemies score with
                                // their index and take action 68. A 'Z' enemy plays sound 23,
                                // scores, takes action 49 and sets stageProgress.warned only while
                                // warned is not 1, so a second 'Z' defeat under the same stage
                                // progress changes nothing further here.
                                if (nme.hp <= 0) {

                                    if (nme.subKind != 'Z') {
                                        host.getBallScene().addScore(a);
                                        nme.action = 68;
                                    }
                                    else {
                                        if (BattleController.stageProgress.warned != 1) {
                                            host.getSoundManager().requestSound(23, false, SoundManager.KIND_DEFAULT, 23);
                                            BattleController.stageProgress.warned = 1;
                                            host.getBallScene().addScore(a);
                                            nme.action = 49;
                                        }
                                    }
                                }

                                // Every struck non-'N' enemy gets moving 1 and counter 0; kind 'J'
                                // is also pinned to y 145 - GameFlags.groundOffsets[10].
                                nme.moving = 1;
                                nme.counter = 0;
                                if (nme.kind == 'J') nme.y = (145 - GameFlags.groundOffsets[10]);
                                collisions++;
                            }
                            else {
                                // An 'N' enemy reacts only while its action is 83: it is switched
                                // to 77, has removed and stunned set, and is counted as a hit.
                                // Otherwise the overlap has no effect and no count.
                                if (nme.action == 83) {
                                    nme.action = 77;
                                    nme.moving = 1;
                                    nme.counter = 0;
                                    nme.removed = 1;
                                    nme.stunned = 1;
                                    collisions++;
                                }
                            }
                        }
                    }
                    else
                    if (hero.side == 'R')
                    {
                        // The right reach box starts at the character's right edge; with the
                        // example numbers above it spans x 140..180. The enemy box and all damage
                        // rules match the left branch.
                        reachBox.left = hero.x + character.xOffset + character.width;
                        reachBox.top = hero.y + character.yOffset - character.gap;
                        reachBox.width = character.reach;
                        reachBox.height = character.tolerance + character.gap;

                        enemyBox.left = nme.x + nme.width;
                        enemyBox.top = nme.y + nme.offsetY;
                        enemyBox.width = nme.height;
                        enemyBox.height = nme.hitH;

                        if (host.getBallScene().rectsOverlap(enemyBox, reachBox))
                        {
                            if (nme.subKind != 'N') {

                                if (nme.subKind != 'Z') nme.action = 77;
                                else nme.action = 51;

                                if (Config.hasteActive == 1) nme.hp -= 5;

                                if (character.powerLevel == 1) nme.hp -= 5;

                                if (character.powerLevel == 5) nme.hp -= 5;

                                if (host.getSprites().isStunned(a) == 1) Config.hitLevel = 14;

                                if (nme.subKind == 'I' || nme.subKind == 'Y') Config.hitLevel = 14;

                                if (Config.hitLevel >= 14) {
                                    host.getBallScene().addCombo();
                                    if (0 >= Config.timeLimit) character.timeBonus += 5;
                                    host.getBattleController().countFullHit();

                                    host.getBallScene().hitEnemy(a);
                                    host.getBallScene().addScore(-1);
                                }
                                else
                                if (Config.hitLevel >= 7 && Config.hitLevel < 14) nme.hp -= character.damage + 1;
                                else
                                    nme.hp -= character.damage;
                                nme.level = Config.hitLevel;
                                if (nme.kind == 'F' || nme.subKind == 'Z') {
                                    ResourceLoader.bossBar = host.getBattleController().scaleX(nme.hp, nme.maxLife);
                                }

                                if (nme.hp <= 0) {

                                    if (nme.subKind != 'Z') {
                                        host.getBallScene().addScore(a);
                                        nme.action = 68;
                                    }
                                    else {
                                        if (BattleController.stageProgress.warned != 1) {
                                            host.getSoundManager().requestSound(23, false, SoundManager.KIND_DEFAULT, 23);
                                            BattleController.stageProgress.warned = 1;
                                            host.getBallScene().addScore(a);
                                            nme.action = 49;
                                        }
                                    }
                                }

                                nme.moving = 1;
                                nme.counter = 0;
                                if (nme.kind == 'J') nme.y = (145 - GameFlags.groundOffsets[10]);
                                collisions++;
                            }
                            else {
                                if (nme.action == 83) {
                                    nme.action = 77;
                                    nme.moving = 1;
                                    nme.counter = 0;
                                    nme.removed = 1;
                                    nme.stunned = 1;
                                    collisions++;
                                }
                            }
                        }
                    }
                }
            }

            // Any swing whose final level is below 14 clears the hero's combo coordinates, whether
            // or not an enemy was struck.
            if (Config.hitLevel < 14) {
                hero.comboX = 0;
                hero.comboY = 0;
            }

            // Zeroing here means each swing starts from level 0 unless something raises
            // Config.hitLevel before the next call; checkHit, by contrast, leaves the level set.
            Config.hitLevel = 0;
        }

        // Effects are checked on every swing, even when there are no enemies.
        markOverlaps(x, y);

        return collisions;
    }

    /**
     * Marks every effect in reach, not just the first, by setting effect.hit. Unlike
     * checkCollisions it uses the passed x and y, which its one caller supplies from hero. Left
     * example: x 100, xOffset 10 and reach 40 put the reach line at 70, so an effect 20 wide is
     * marked horizontally when effect.x + 20 - 70 lies in 1..60, that is, when effect.x is 51 to
     * 110.
     */
    private void markOverlaps(int x, int y) {

        Shot effect = null;
        int a = 0;

        if (hero.side == 'L') {

            if (ResourceLoader.effectCount > 0)
                for (a = 0; a < ResourceLoader.effectCount; a++) {
                    effect = (Shot) ResourceLoader.effects.elementAt(a);
                    // Excludes effect kinds F, M, D, N, H and P. An effect is marked when it lies
                    // within reach on the facing side and its top is within ±tolerance of the
                    // player's foot line.
                    if (effect.kind != 'F' && effect.kind != 'M' && effect.kind != 'D' && effect.kind != 'N' && effect.kind != 'H' && effect.kind != 'P') {
                        // Check for left horizontal and vertical contact
                        if ((effect.x + effect.w - (x + character.xOffset - character.reach)) <= (effect.w + character.reach) &&
                                (effect.x + effect.w - (x + character.xOffset - character.reach)) > 0) {

                            // Vertical rule: the difference between the foot line y + yOffset and
                            // effect.y must lie strictly inside ±tolerance. With y 120, yOffset 5
                            // and tolerance 15, effect.y values from 111 to 139 pass.
                            if (((y + character.yOffset) - effect.y) > -character.tolerance &&
                                    ((y + character.yOffset) - effect.y) < character.tolerance)
                            {
                                effect.hit = 1;
                            }
                        }
                    }
                }
        }

        else
        if (hero.side == 'R') {

            // The right side measures from the far end of the reach: x 100, xOffset 10, width 30
            // and reach 40 give 180, and a 20-wide effect is marked when effect.x - 180 lies in
            // -60..-1, that is, when effect.x is 120 to 179.
            if (ResourceLoader.effectCount > 0) {
                for (a = 0; a < ResourceLoader.effectCount; a++) {

                    effect = (Shot) ResourceLoader.effects.elementAt(a);

                    if (effect.kind != 'F' && effect.kind != 'M' && effect.kind != 'D' && effect.kind != 'N' && effect.kind != 'H' && effect.kind != 'P') {

                        // Check for right horizontal and vertical contact
                        if ((effect.x - (x + character.xOffset + character.width + character.reach)) >= -(effect.w + character.reach) &&
                                (effect.x - (x + character.xOffset + character.width + character.reach)) < 0) {

                            if (((y + character.yOffset) - effect.y) > -character.tolerance &&
                                    ((y + character.yOffset) - effect.y) < character.tolerance)
                            {
                                effect.hit = 1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to the end and stamps the action with the count before the increment, so the first
     * launch into an empty list gets id 0. Ids are not renumbered when removeAction shifts later
     * entries down, so after a removal an action's id and its vector position can differ. The
     * Vector is created lazily because removeAction drops it entirely when the last entry goes.
     */
    private void addAction(SaveState action) {

        if (actionCount < 0) return;
        if (actions == null)
            actions = new Vector();
        action.id = actionCount++;
        actions.addElement(action);
    }

    /** Runs one step of the hero's attack (shape 'B'); jobs 5 and 6 are delegated. */
    public void animateAttack() {

        // character.steps is the last frame. Example with steps 4: frames 0 to 2 show pose 10,
        // frame 3 (limit - 1) shows pose 2, and frame 4 shows pose 3 unless startMode is 1. Melee
        // is tested from frame limit - 1 on. For jobs other than 4, a hit there ends the move at
        // once with index 0; otherwise frame limit ends it with the miss sound.
        int limit = character.steps;

        // Jobs 5 and 6 fire projectiles and have their own step functions.
        if (character.job != 5 && character.job != 6) {

            if (hero.side == 'L')
            {
                if (Stepper.index < (limit - 1))
                {
                    host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
                }
                else
                if (Stepper.index == (limit - 1))
                {
                    host.getDrawer().drawImage(hero.x, hero.y + -character.yOffset, Drawer.sharedImages[2]);
                }
                else
                if (Stepper.index == limit && character.startMode != 1)
                {
                    host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[3]);
                }

                // Job 4 checks twice. A hit on the swing frame advances to the recovery frame,
                // and a hit on the recovery frame ends the move.
                if (character.job == 4) {
                    // For job 4, a hit on the swing frame only steps the index to limit and raises
                    // pending. The recovery frame and its own check follow if the move is stepped
                    // again, and only a hit there resets the index to 0.
                    if (Stepper.index == limit - 1) {
                        if (checkCollisions(hero.x, hero.y) > 0) {
                            Stepper.index++;
                            hero.timer = 0;
                            BattleController.pending = true;
                            return;
                        }
                    }
                    else
                    if (Stepper.index == limit && Stepper.index >= (limit - 1)) {
                        if (checkCollisions(hero.x, hero.y) > 0) {
                            Stepper.index = 0;
                            hero.timer = 0;
                            BattleController.pending = true;
                            return;
                        }
                    }
                }

                else
                if (Stepper.index >= (limit - 1)) {

                    // The other melee jobs test every frame from limit - 1 on. That covers only
                    // frames limit - 1 and limit, because frame limit ends the move either by a
                    // hit here or by the block below.
                    if (checkCollisions(hero.x, hero.y) > 0) {
                        Stepper.index = 0;
                        hero.timer = 0;
                        BattleController.pending = true;
                        return;
                    }
                }
            }
            else
            if (hero.side == 'R')
            {
                if (Stepper.index < (limit - 1))
                {
                    host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
                }
                else
                if (Stepper.index == (limit - 1))
                {
                    host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[2]);
                }
                else
                if (Stepper.index == limit && character.startMode != 1)
                {
                    host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[3]);
                }

                if (character.job == 4) {
                    if (Stepper.index == limit - 1) {
                        if (checkCollisions(hero.x, hero.y) > 0) {
                            Stepper.index++;
                            hero.timer = 0;
                            BattleController.pending = true;
                            return;
                        }
                    }
                    else
                    if (Stepper.index == limit && Stepper.index >= (limit - 1)) {
                        if (checkCollisions(hero.x, hero.y) > 0) {
                            Stepper.index = 0;
                            hero.timer = 0;
                            BattleController.pending = true;
                            return;
                        }
                    }
                }

                else
                if (Stepper.index >= (limit - 1)) {
                    if (checkCollisions(hero.x, hero.y) > 0) {
                        Stepper.index = 0;
                        hero.timer = 0;
                        BattleController.pending = true;
                        return;
                    }
                }
            }

            // Reaching limit without a hit ends the move: sound, combo reset, and a state change
            // through BattleController.pending.
            if (Stepper.index == limit) {

                // A miss plays sound 0, the same request spearmanSpecial makes at the start of
                // each pass, and clears the combo coordinates; a hit takes the earlier return and
                // keeps them.
                host.getSoundManager().requestSound(0, false, SoundManager.KIND_DEFAULT, 0);
                Stepper.index = 0;
                hero.comboX = 0;
                hero.comboY = 0;
                hero.timer = 0;
                BattleController.pending = true;
                return;
            }
            else
                Stepper.index += 1;
        }

        else
        {
            // Jobs 5 and 6 receive the limit computed above, so their projectile frame is also
            // character.steps.
            if (character.job == 5) {

                archerAttack(limit);
            }
            else
            if (character.job == 6) {

                strategistAttack(limit);
            }
        }
    }

    /**
     * One fireball per move: sound 8 plays on frame 0 and pose 10 shows until frame limit - 2.
     * Frame limit - 1 shows pose 2 unless startMode is 1. On frame limit, pose 3 is drawn and the
     * 17x14 'F' shot with index 66 is built, then the tail appends it. The shot is added only on
     * that frame, so a move interrupted earlier fires nothing.
     */
    private void strategistAttack(int limit) {

        SaveState action = new SaveState();

        if (Stepper.index == 0)
            host.getSoundManager().requestSound(8, false, SoundManager.KIND_DEFAULT, 8);

        if (hero.side == 'L')
        {
            if (Stepper.index < (limit - 1))
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index == (limit - 1) && character.startMode != 1)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[2]);
            }
            else
            if (Stepper.index == limit)
            {
                action.name = 'F';
                action.index = 66;
                // The left shot starts at the character's left edge, 30 px below hero.y - yOffset.
                // advanceStrategistShot moves it along one of its arc tables, chosen by
                // character.reach.
                action.x = hero.x + character.xOffset;
                action.y = hero.y - character.yOffset + 30;
                action.w = 17;
                action.h = 14;
                action.dir = 76;
                action.frame = 0;
                action.limitX = hero.x + character.xOffset - character.reach;
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[3]);
            }

            if (Stepper.index == limit) {
                hero.finished = 1;
                BattleController.pending = true;
            }
        }
        else
        if (hero.side == 'R')
        {
            if (Stepper.index < (limit - 1))
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            if (Stepper.index == (limit - 1) && character.startMode != 1)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[2]);
            }
            else
            if (Stepper.index == limit)
            {
                action.name = 'F';
                action.index = 66;
                // The right shot starts 17 px, one shot width, inside the character's right edge;
                // hero.x 100, xOffset 10 and width 30 give x 123.
                action.x = hero.x + character.xOffset + character.width - 17;
                action.y = hero.y - character.yOffset + 30;
                action.w = 17;
                action.h = 14;
                action.dir = 82;
                action.frame = 0;
                action.limitX = hero.x + character.xOffset + character.width + character.reach - 30;
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[3]);
            }

            if (Stepper.index == limit) {
                hero.finished = 1;
                BattleController.pending = true;
            }
        }

        // The tail both resets the move and appends the action; on other frames the built
        // SaveState is dropped. The branch above also raises pending on this frame.
        if (Stepper.index == limit) {

            Stepper.index = 0;
            hero.timer = 0;
            BattleController.pending = true;
            addAction(action);
            return;
        }

        else

            Stepper.index += 1;
    }

    /**
     * Same frame layout as strategistAttack, with sound 1 and a 30x7 'A' arrow with index 66
     * launched on frame limit. Every limit frame fires one arrow. The round branch only decides
     * whether this arrow closes a round, resetting hits and choosing how many hits the next round
     * needs.
     */
    private void archerAttack(int limit) {

        SaveState action = new SaveState();

        if (Stepper.index == 0) host.getSoundManager().requestSound(1, false, SoundManager.KIND_DEFAULT, 1);

        if (hero.side == 'L')
        {
            if (Stepper.index < (limit - 1))
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            else
            if (Stepper.index == (limit - 1) && character.startMode != 1)
            {
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[2]);
            } else
            if (Stepper.index == limit)
            {
                action.name = 'A';
                action.index = 66;
                action.x = hero.x + character.xOffset;
                action.y = hero.y - character.yOffset + 37;
                action.w = 30;
                action.h = 7;
                action.dir = 76;
                // Range is fixed at launch through limitX, which advanceArcherShot compares with
                // the arrow's stage. With shortRange the limit equals the start, so the first
                // advance moves stage past it and removes the arrow before checkHit runs.
                // Otherwise the arrow flies character.reach px; a left edge of 110 and reach 60
                // give limitX 50.
                if (Config.shortRange)
                {
                    action.limitX = hero.x + character.xOffset;
                }
                else action.limitX = hero.x + character.xOffset - character.reach;
                action.stage = 0;
                action.frame = 0;
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[3]);
            }

            // At a round end, the current level picks the next round's size: 7 hits after a level
            // of 14 or more, 5 for levels 7 to 13, and 2 otherwise. Example: hitLevel 9 with hits
            // 2 and rounds 2 sets rounds to 5 and hits to 0.
            if (Stepper.index == limit && hero.rounds <= hero.hits) {

                if (Config.hitLevel >= 14) hero.rounds = 7;
                else
                if (Config.hitLevel >= 7 && Config.hitLevel < 14) hero.rounds = 5;
                else
                    hero.rounds = 2;

                hero.hits = 0;
                hero.finished = 1;
                BattleController.pending = true;
            }
        }
        else
        if (hero.side == 'R')
        {
            if (Stepper.index < (limit - 1))
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            }
            if (Stepper.index == (limit - 1) && character.startMode != 1)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[2]);
            } else
            if (Stepper.index == limit)
            {
                action.name = 'A';
                action.index = 66;
                // The right arrow starts at the right edge. Its limitX subtracts the 30 px arrow
                // width, so the arrow's front, not its tail, stops at edge + reach: with edge 140
                // and reach 60, limitX is 170, and removal comes when stage reaches it with the
                // front at 200.
                action.x = hero.x + character.xOffset + character.width;
                action.y = hero.y - character.yOffset + 37;
                action.w = 30;
                action.h = 7;
                action.dir = 82;
                if (Config.shortRange)
                {
                    action.limitX = hero.x + character.xOffset + character.width;
                }
                else action.limitX = hero.x + character.xOffset + character.width + character.reach - 30;

                action.stage = 0;
                action.frame = 0;
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[3]);
            }

            if (Stepper.index == limit && hero.rounds <= hero.hits) {

                if (Config.hitLevel >= 14) hero.rounds = 7;
                else
                if (Config.hitLevel >= 7 && Config.hitLevel < 14) hero.rounds = 5;
                else
                    hero.rounds = 2;

                hero.hits = 0;
                hero.finished = 1;
            }
        }

        // Every limit frame resets the index, raises pending and appends the arrow, including in
        // the right branch, where the round-end block sets no pending itself.
        if (Stepper.index == limit) {

            Stepper.index = 0;
            hero.timer = 0;
            BattleController.pending = true;
            addAction(action);
            return;
        }
        else
            Stepper.index += 1;
    }

    /**
     * Run step: two poses, 6 and 7, alternated by a counter that wraps after 1. The ground height
     * is re-read on each call, so the character follows slopes.
     */
    public void animateRun() {

        int pixels = 0;
        int limit = 1;

        // Running moves by character.fallSpeed per call. The advance methods use the same field to
        // shift projectiles while hero.shape is 'R' or 'J' and the view scrolls.
        pixels = character.fallSpeed;

        // y is taken from the ground under the character's left body edge, hero.x + xOffset, for
        // the current world and stage.
        hero.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, hero.x + character.xOffset);

        if (hero.side == 'L')
        {
            // When canAct() is false the character stays put and Config.scrollOffset moves by the
            // same amount instead; the bound clamp below runs in both cases.
            if (host.getBattleController().canAct()) {
                hero.x -= pixels;
            }
            else Config.scrollOffset -= pixels;

            // keep the player inside the left bound
            if (hero.x + character.xOffset <= (Config.bounds.minX))
                hero.x = (Config.bounds.minX) - character.xOffset;

            // While no shockwave runs, a character with startMode 1 shows the frame chosen by
            // Config.variant instead of the two-frame cycle.
            if (BallScene.waveActive == false && character.startMode == 1) {
                // Only variants 0 and 1 draw; any other Config.variant draws nothing in this mode
                // while the counter keeps cycling.
                if (Config.variant == 0) {
                    host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[6]);
                }
                else
                if (Config.variant == 1) {
                    host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[7]);
                }
            }
            else
            if (Stepper.index < limit) host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[6]);
            else
            if (Stepper.index == limit) host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[7]);
        }
        else
        if (hero.side == 'R')
        {
            if (host.getBattleController().canAct()) {
                hero.x += pixels;
            }
            else Config.scrollOffset += pixels;

            // keep the player inside the right bound
            if ((hero.x + character.xOffset + character.width) >= Config.bounds.maxX)
                hero.x = (Config.bounds.maxX) - character.width - character.xOffset;

            if (BallScene.waveActive == false && character.startMode == 1) {
                if (Config.variant == 0) {
                    host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[6]);
                }
                else
                if (Config.variant == 1) {
                    host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[7]);
                }
            }
            else
            if (Stepper.index < limit) host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[6]);
            else
            if (Stepper.index == limit) host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[7]);
        }

        // The counter runs 0, 1, 0, 1. An index above 1 inherited from another animation draws
        // nothing on that call and is reset to 0 at its end.
        Stepper.index += 1;
        if (Stepper.index > limit)
            Stepper.index = 0;
    }

    /**
     * Stand step: pose 10 on even frames and pose 11 on odd ones, with y snapped to the ground on
     * each call.
     */
    public void animateStand() {

        int limit;
        hero.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, hero.x + character.xOffset);
        limit = 2;

        if (hero.side == 'L')
        {
            if (Stepper.index == 0) {

                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            } else if (Stepper.index == 1) {

                // With startMode 1 and no wave running, the odd frame draws nothing, so the stance
                // shows pose 10 only every other call.
                if (BallScene.waveActive == true || character.startMode != 1) host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[11]);
            }
        }
        else
        if (hero.side == 'R')
        {
            if (Stepper.index == 0) {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[10]);
            } else if (Stepper.index == 1) {

                if (BallScene.waveActive == true || character.startMode != 1) host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[11]);
            }
        }

        // The modulo keeps the index at 0 or 1; an inherited index such as 5 draws nothing on this
        // call and becomes 0.
        Stepper.index = (Stepper.index + 1) % limit;
    }

    /** Jump animation; moves sideways when jumpMode is 1 or 3. */
    public void animateJump(int jumpMode) {

        // The offset is applied before the draw, so frame 0 is already 35 px up. Stepper.index
        // must be 0..4 here; the wrap at the end keeps it there once the jump has started.
        hero.y += jumpOffsets[Stepper.index];

        int hSpeed = 0;

        int limit = 4;

        // Modes 1 and 3 drift sideways at fallSpeed, scrolling the view instead when canAct() is
        // false, and clamp to the same bounds as walking. Other modes jump in place.
        if (jumpMode == 1 || jumpMode == 3) {

            hSpeed = character.fallSpeed;

            if (hero.side == 'L') {

                if (host.getBattleController().canAct()) {
                    hero.x -= hSpeed;
                } else Config.scrollOffset -= hSpeed;

                if (hero.x + character.xOffset <= (Config.bounds.minX))
                    hero.x = (Config.bounds.minX) - character.xOffset;
            } else if (hero.side == 'R') {
                if (host.getBattleController().canAct()) {
                    hero.x += hSpeed;
                } else Config.scrollOffset += hSpeed;

                // keep the jumper inside the right bound
                if (hero.x + character.xOffset + character.width >= Config.bounds.maxX) {

                    hero.x = (Config.bounds.maxX) - character.width - character.xOffset;
                }
            }
        }

        if (hero.side == 'L')
        {
            // Frames 0 and 4 use pose 14, and frames 1 to 3 use pose 15.
            if (Stepper.index == 0 || Stepper.index == 4)
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[14]);
            else host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[15]);
        }
        else
        if (hero.side == 'R')
        {
            if (Stepper.index == 0 || Stepper.index == 4)
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[14]);
            else host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[15]);
        }

        Stepper.index += 1;

        // Five frames (0..4). Then the jump ends: standing shape, state change, and y snapped to
        // the ground so rounding in jumpOffsets cannot leave the character off the ground.
        if (Stepper.index > limit)
        {
            Stepper.index = 0;

            // Setting shape 'S' and raising pending end the jump. The ground snap uses the final
            // x, which after sideways drift can differ from the take-off x. With a wave running,
            // launchWaves is called once at landing.
            hero.shape = 'S';
            BattleController.pending = true;

            hero.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, hero.x + character.xOffset);

            if (BallScene.waveActive == true) host.getBallScene().launchWaves();
        }
    }

    /**
     * Drops all projectiles at once, but resets hits and finished only when a list existed. If the
     * last projectile was already removed, actions is null and the hero counters are left as they
     * are.
     */
    public void clearActions() {

        if (actions != null) {

            actions = null;
            actionCount = 0;
            hero.hits = 0;
            hero.finished = 0;
        }
    }

    /** Uses one quick item of the slot (1 heal, 2 time, 3 haste); returns true when none is in stock. */
    public boolean useItem(int slot) {

        // Slot values other than 1, 2 and 3 fall through to return false with nothing consumed.
        int healAmount = 0;

        // Heal item: heals 30% of maxHp, at least 1, from the 金疮药 stock (itemCounts[0]). Example:
        // maxHp 25 gives 7, and 2 gives 1. It falls back to the full maxHp from 还魂丹 ([1]).
        // Each use consumes 2. '0' uses 护身符 ([3]), '#' 怒气丹 ([2]): the shop's stocks, as the bottom bar shows.
        if (slot == 1) {

            if (GameDatabase.userInfo.itemCounts[0] > 0) {
                healAmount = character.maxHp;
                healAmount = healAmount * 3;
                healAmount = healAmount / 10;
                // Integer math multiplies before dividing, so the 30% rounds down. The floor of 1
                // matters only when maxHp * 3 is below 10, that is, for maxHp 3 or less.
                healAmount = Math.max(1, healAmount);
                host.getBallScene().heal(healAmount);
                // Each use takes 2 from the stock, so a stock of 1 passes the > 0 test once and
                // ends at -1; the empty branch below writes such counts back to 0.
                GameDatabase.userInfo.itemCounts[0] -= 2;

            } else {
                if (GameDatabase.userInfo.itemCounts[1] > 0) {
                    host.getBallScene().heal(character.maxHp);
                    GameDatabase.userInfo.itemCounts[1] -= 2;

                } else {

                    // Both heal stocks are zeroed before reporting that none is in stock, and
                    // showItemBand is skipped in this case.
                    GameDatabase.userInfo.itemCounts[0] = 0;
                    GameDatabase.userInfo.itemCounts[1] = 0;
                    return true;
                }
            }
            // Reached only after a heal was applied, from either stock.
            host.getBattleController().showItemBand();
        }

        else
        if (slot == 2)
        {
            // The time item has no zeroing, so a count driven to -1 by the 2-per-use step stays
            // negative; the <= 0 test still treats it as empty.
            if (GameDatabase.userInfo.itemCounts[3] <= 0) return true;
            host.getBallScene().addTimeBonus();
            GameDatabase.userInfo.itemCounts[3] -= 2;
        }

        else
        if (slot == 3)
        {
            if (GameDatabase.userInfo.itemCounts[2] <= 0) return true;
            // Haste item: turns on haste, which adds 5 damage per hit in the hit checks.
            Config.hasteActive = 1;
            // The haste timer starts at 120; nothing in this class sets Config.hasteActive back to
            // 0.
            host.getBallScene().startHaste(120);
            GameDatabase.userInfo.itemCounts[2] -= 2;
        }

        // false covers both a successful use and an unknown slot.
        return false;
    }

    /**
     * Does nothing: hero, the frame counter and the projectile list stay as they are.
     */
    public void idle() {
    }

    /**
     * Walk step: same structure as animateRun, but at character.scrollSpeed with poses 8 and 9.
     * The advance methods use scrollSpeed to shift projectiles while hero.shape is 'W'.
     */
    public void animateWalk() {

        int limit = 1;
        hero.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, hero.x + character.xOffset);

        int pixels = 0;
        // The walking step size; with canAct() false, the scroll offset moves by this much instead
        // of the character.
        pixels = character.scrollSpeed;

        if (hero.side == 'L')
        {
            if (host.getBattleController().canAct()) {
                hero.x -= pixels;
            }
            else Config.scrollOffset -= pixels;

            // keep the player inside the left bound
            if (hero.x + character.xOffset <= (Config.bounds.minX))
                hero.x = (Config.bounds.minX) - character.xOffset;

            if (BallScene.waveActive == false && character.startMode == 1) {
                if (Config.variant == 0) host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[8]);
                else
                if (Config.variant == 1) host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[9]);
            }
            else
            if (Stepper.index < limit)
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[8]);
            else
            if (Stepper.index == limit)
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[9]);
        }
        else
        if (hero.side == 'R')
        {
            if (host.getBattleController().canAct()) {
                hero.x += pixels;
            }
            else Config.scrollOffset += pixels;

            // keep the player inside the right bound
            if ((hero.x + character.xOffset + character.width) >= Config.bounds.maxX)
                hero.x = (Config.bounds.maxX) - character.width - character.xOffset;

            if (BallScene.waveActive == false && character.startMode == 1) {
                if (Config.variant == 0) host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[8]);
                else
                if (Config.variant == 1) host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[9]);
            }
            else
            if (Stepper.index < limit)
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[8]);
            else
            if (Stepper.index == limit)
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[9]);
        }

        // With timer 0 on frame 1, the index returns to 0 early. Otherwise the increment takes it
        // to 2 and the wrap below does the same, so both paths give the same 0, 1 cycle.
        if (hero.timer == 0 && Stepper.index == limit) {

            Stepper.index = 0;
            hero.timer = 0;
            return;
        }

        Stepper.index += 1;
        if (Stepper.index > limit)
            Stepper.index = 0;
    }

    /**
     * Shows pose 12 for eight calls, then requests a state change by setting Stepper.nextState to
     * 5 and Config.requestState to 1, and clears sideShift.
     */
    public void animateVictory() {

        if (hero.side == 'L')
        {
            host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[12]);
        }
        else
        if (hero.side == 'R')
        {
            host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[12]);
        }

        Stepper.index += 1;
        if (Stepper.index >= 8) {

            Stepper.index = 0;
            sideShift = 0;
            Stepper.nextState = 5;
            Config.requestState = 1;
        }
    }

    /**
     * Walks the list by position and hands each action to its advance method by name. Names other
     * than A, F, G, T, Q and U are skipped and stay in the list.
     */
    public void playActions() {

        boolean complete;
        // A one-element array lets the advance method hand back a changed position. After removing
        // the current entry it sets position to one less, so the loop's a++ lands on the entry
        // that slid into the freed slot. Example: with three actions, removing the one at 1
        // returns 0, and the next pass reads the former third entry at 1.
        int[] position = new int[1];
        SaveState action;

        // actionCount is re-read on each iteration, so removals shorten the loop as they happen.
        if (actionCount > 0) {

            for (int a = 0; a < actionCount; a++) {

                action = (SaveState) actions.elementAt(a);

                if (action.name == 'A') {
                    position[0] = a;
                    complete = advanceArcherShot(position);
                    a = position[0];
                    // true means the list just became empty and actions is null, so the loop must
                    // stop before elementAt is called again.
                    if (complete) return;
                }
                else

                if (action.name == 'F') {
                    position[0] = a;
                    complete = advanceStrategistShot(position);
                    a = position[0];
                    if (complete) return;
                }
                else

                if (action.name == 'G') {
                    position[0] = a;
                    complete = advanceSpearmanShot(position);
                    a = position[0];
                    if (complete) return;
                }
                else

                if (action.name == 'T') {
                    position[0] = a;
                    complete = advanceSwordsmanShot(position);
                    a = position[0];
                    if (complete) return;
                }
                else

                if (action.name == 'Q') {
                    position[0] = a;
                    complete = advancePikemanShot(position);
                    a = position[0];
                    if (complete) return;
                }
                else
                if (action.name == 'U') {
                    position[0] = a;
                    complete = advanceCavalryShot(position);
                    a = position[0];
                    if (complete) return;
                }
            }
        }
    }

    /**
     * Draws pose 13 and sets shape 'R'. The clamp uses the bound opposite to the facing: facing
     * 'L' checks maxX and facing 'R' checks minX, with the same formulas the walk clamps use.
     */
    public void finishSwipe() {

        if (hero.side == 'L') {

            if ((hero.x + character.xOffset + character.width) >= Config.bounds.maxX)
                hero.x = (Config.bounds.maxX) - character.width - character.xOffset;

            host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[13]);

        } else if (hero.side == 'R') {

            if (hero.x + character.xOffset <= (Config.bounds.minX))
                hero.x = (Config.bounds.minX) - character.xOffset;

            host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[13]);
        }

        // With shape 'R', the advance methods shift projectiles by fallSpeed while the view
        // scrolls.
        hero.shape = 'R';
    }

    /**
     * Hurt step: three frames with poses 4, 8 and 9, pushing the character 1 px per call against
     * its facing (right when facing 'L'). Frame 0 requests sound 11 after a 100 delay extension.
     * After frame 2 the index and timer reset and pending is raised.
     */
    public void animateHurt() {

        if (Stepper.index == 0) {
            host.getSoundManager().extendDelay(100);
            host.getSoundManager().requestSound(11, false, SoundManager.KIND_DEFAULT, 11);
        }

        if (hero.side == 'L')
        {
            if (host.getBattleController().canAct()) {
                hero.x += 1;
            }
            else Config.scrollOffset += 1;

            if ((hero.x + character.xOffset + character.width) >= Config.bounds.maxX)
                hero.x = (Config.bounds.maxX) - character.width - character.xOffset;

            if (Stepper.index == 0) {

                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[4]);
            }
            else
            if (Stepper.index == 1)
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[8]);

            else
            if (Stepper.index == 2)
                host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[9]);
        }
        else
        if (hero.side == 'R')
        {
            if (host.getBattleController().canAct()) {
                hero.x -= 1;
            }
            else Config.scrollOffset -= 1;

            if (hero.x + character.xOffset <= (Config.bounds.minX))
                hero.x = (Config.bounds.minX) - character.xOffset;

            // An extra floor keeps the body's left edge from going below x 0, on top of the minX
            // clamp above.
            if (hero.x + character.xOffset <= 0)
                hero.x = (-character.xOffset);

            if (Stepper.index == 0) {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[4]);
            }
            else
            if (Stepper.index == 1)
            {
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[8]);
            }
            else
            if (Stepper.index == 2)
                host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[9]);
        }
        // Three frames, 0 to 2; the index leaves this method at 0 once the hurt pose is done.
        Stepper.index += 1;
        if (Stepper.index > 2)
        {
            Stepper.index = 0;
            hero.timer = 0;
            BattleController.pending = true;
        }
    }

    /**
     * Shows pose 5 for eight calls. Sound 7 plays on frame 0 of the first defeat only, since
     * firstRun is a static that nothing in this class sets back to true.
     */
    public void animateDefeat() {

        if (Stepper.index == 0) {
            if (firstRun == true) {
                firstRun = false;
                host.getSoundManager().requestSound(7, false, SoundManager.KIND_DEFAULT, 7);
            }
        }

        if (hero.side == 'L')
        {
            host.getDrawer().drawImage(hero.x, hero.y - character.yOffset, Drawer.sharedImages[5]);
        }
        else
        if (hero.side == 'R')
        {
            host.getDrawer().drawImageRegion(hero.x, hero.y - character.yOffset, Drawer.sharedImages[5]);
        }
        Stepper.index += 1;
        if (Stepper.index >= 8) {

            Stepper.index = 0;
            sideShift = 0;

            // The next state depends on BattleController.gameMode: 6 for mode 0 and 5 for mode 1.
            // For any other mode the counter resets but no state is requested.
            if (BattleController.gameMode == 0) {

                Stepper.nextState = 6;
                Config.requestState = 1;

            } else if (BattleController.gameMode == 1) {
                Stepper.nextState = 5;
                Config.requestState = 1;
            }
        }
    }

    /**
     * Advances one 'A' action by one frame and returns true only when this call removed the last
     * action. position[0] is decremented whenever the action is removed, so playActions can
     * continue.
     */
    public boolean advanceArcherShot(int[] position) {

        int xBorder = 240;

        int speed = 15;

        SaveState action = (SaveState) actions.elementAt(position[0]);
        // stage 0 marks an unstarted shot. On the first advance stage is seeded from x and from
        // then on moves only by the shot's own step, while x also gets the scroll shift below, so
        // range is measured in flight distance regardless of scrolling.
        if (action.stage == 0)
            action.stage = action.x;

        // Movement rules depend on where the projectile came from: index 66 is set by
        // archerAttack, and index 65 by the falling rain of archerSpecial.
        if (action.index == 66) {

            // The straight shot's speed is 15 - steps, so a character with 5 steps fires arrows at
            // 10 px per frame.
            speed -= character.steps;

            if (action.dir == 76) {

                action.x = action.x - speed;
                action.stage = action.stage - speed;

                // When canAct() is false the view scrolls instead of the player. The projectile is
                // shifted by the player's own speed so it stays fixed relative to the scrolling
                // world. dir holds 76 or 82, which are the char codes of 'L' and 'R', so it
                // compares directly with hero.side.
                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                    else {
                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                }

                // A shot whose hits is 1 is drawn once more, randomly 15 px above or below, and
                // then removed.
                if (action.hits == 1) {
                    int offsetY = 15;
                    int pick = Randomizer.nextInt(0, 2);
                    if (pick == 0) offsetY = 15;
                    else offsetY = -15;

                    host.getDrawer().drawImage(action.x, action.y + offsetY, Drawer.extraMaskImages[0]);
                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }

                // The range check comes before the hit test and clears the combo coordinates,
                // counting the shot as a miss. Example: stage seeded at 110, speed 10 and limitX
                // 50 give stage readings of 100, 90, ..., 50, and the arrow is removed on its
                // sixth advance without being tested that frame.
                if (action.stage <= action.limitX) {

                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    hero.comboX = 0;
                    hero.comboY = 0;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }

                // A hit removes the arrow without drawing it this frame; a miss draws it at its
                // new x.
                if (checkHit(position[0])) {
                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }

                else { host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[0]); return false; }
            }
            else
            if (action.dir == 82) {

                action.x = action.x + speed;
                action.stage = action.stage + speed;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                    else {
                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                }

                if (action.hits == 1) {
                    int offsetY = 15;
                    int pick = Randomizer.nextInt(0, 2);
                    if (pick == 0) offsetY = 15;
                    else offsetY = -15;

                    host.getDrawer().drawImageRegion(action.x, action.y + offsetY, Drawer.extraMaskImages[0]);
                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }

                // The right-facing check is mirrored: stage grows by speed, and removal comes when
                // it reaches limitX.
                if (action.stage >= action.limitX) {

                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    hero.comboX = 0;
                    hero.comboY = 0;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }

                if (checkHit(position[0])) {
                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }

                else { host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[0]); return false; }
            }
        }
        else

        if (action.index == 65) {

            // Rain arrows from archerSpecial ignore stage and limitX. They move 10 px sideways and
            // 10 px down per frame and are drawn with mask 1 before the hit test.
            if (action.dir == 76) {

                action.x = action.x - 10;
                action.y = action.y + 10;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                }

                host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[1]);

                // Removed on a hit or when the bottom edge reaches 190 (xBorder 240 minus 50).
                // Example: an arrow at y -60 with height 32 has its bottom at -28 and is removed
                // after 22 frames, when y is 160.
                if (checkHit(position[0]) || action.y + action.h >= (xBorder - 50)) {
                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }
            else

            if (action.dir == 82) {

                action.x = action.x + 10;
                action.y = action.y + 10;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                }

                host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[1]);
                if (checkHit(position[0]) || action.y + action.h >= (xBorder - 50)) {
                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }
        }

        // An action whose index is neither 65 nor 66, or whose dir is neither 76 nor 82, falls
        // through to false untouched.
        return false;
    }

    /**
     * Advances a 'U' charge 10 px per frame in its direction, switching to a larger image near the
     * end of its run. It keeps striking until it has reached limitX.
     */
    public boolean advanceCavalryShot(int[] position) {

        SaveState action = (SaveState) actions.elementAt(position[0]);

        // Seeds stage from x on the first advance, as the other advance methods do; after that
        // stage moves only by the 10 px step.
        if (action.stage == 0) {

            action.stage = action.x;
        }

        if (action.index == 65) {

            if (action.dir == 76) {

                action.x = action.x - 10;
                action.stage = action.stage - 10;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                }

                // The image depends on how far stage is from limitX. More than 130 px short uses
                // mask 0; closer uses mask 1 with a 92x63 box whose y follows hero.y + yOffset -
                // 15 every frame. For a left launch from cavalrySpecial, stage starts 80 px from
                // limitX, so the first advance already shows the large box.
                if ((action.limitX - action.stage) < -130) {
                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[0]);
                }
                else {
                    action.w = 92;
                    action.h = 63;
                    action.y = hero.y + character.yOffset - 15;
                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[1]);
                }

                // checkHit runs first on every frame, and a hit does not remove the charge, so it
                // can strike on successive frames. It is removed only on a frame with no hit once
                // stage has reached limitX. Example: stage seeded at 40 with limitX -40 reaches it
                // on the eighth advance.
                if (!checkHit(position[0]) && action.stage <= action.limitX) {

                    removeAction(position[0]);
                    position[0] = position[0] - 1;

                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }
            else
            if (action.dir == 82) {

                action.x = action.x + 10;
                action.stage = action.stage + 10;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                }

                // On the right the charge starts 150 px short (140 after the first step), so it
                // shows mask 0 on its first advance and switches to the 92x63 box from the second.
                if ((action.limitX - action.stage) > 130) {
                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[0]);
                }

                else {
                    action.w = 92;
                    action.h = 63;
                    action.y = hero.y + character.yOffset - 15;
                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[1]);
                }

                // The right test adds the width, so removal comes once stage + 92 reaches limitX.
                // With limitX 290 and stage rising 150, 160, ..., that first happens at stage 200,
                // on the sixth advance.
                if (!checkHit(position[0]) && action.stage + action.w >= action.limitX) {

                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Drives a 'Q' column by its frame counter. On frames 0 and 1 the small 26x155 piece moves 10
     * px per frame. From frame 2 it is replaced each frame by an 81x190 image pinned beside the
     * character, and once the frame exceeds 5, the first frame without a hit removes it.
     */
    public boolean advancePikemanShot(int[] position) {

        SaveState action = (SaveState) actions.elementAt(position[0]);

        if (action.stage == 0) {

            action.stage = action.x;
        }

        if (action.index == 65) {

            if (action.dir == 76) {

                action.x = action.x - 10;
                action.stage = action.stage - 10;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                }

                // The narrow image is drawn only while frame is 0 or 1, at the position the step
                // and scroll shift produce.
                if (action.frame < 2)
                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[0]);

                else {
                    // From frame 2, the x step and scroll shift above are overwritten. The box is
                    // placed 111 px left of the character's left edge and 120 px above hero.y, so
                    // it moves with the character; hero.x 100, xOffset 10 and y 120 give x -1 and
                    // y 0.
                    action.x = hero.x + character.xOffset - 111;
                    action.y = hero.y - 120;
                    action.w = 81;
                    action.h = 190;
                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[1]);
                }

                // A hit on frame 6 or later keeps the column one more frame. Without hits it is
                // removed on the advance that sees frame 6, its seventh.
                if (!checkHit(position[0]) && action.frame > 5) {

                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }
            else
            if (action.dir == 82) {

                action.x = action.x + 10;
                action.stage = action.stage + 10;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                }

                if (action.frame < 2)
                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[0]);

                else {
                    // The right column sits 70 px right of hero.x + xOffset, for example at x 180
                    // for hero.x 100 and xOffset 10.
                    action.x = hero.x + character.xOffset + 70;
                    action.y = hero.y - 120;
                    action.w = 81;
                    action.h = 190;
                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[1]);
                }

                if (!checkHit(position[0]) && action.frame > 5) {

                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }
        }

        // The counter also advances on a frame where the column survived because it hit.
        action.frame = action.frame + 1;
        return false;
    }

    /**
     * Drives a 'T' wave along the ground at 5 px per frame, alternating masks 0 and 1 each frame.
     * It turns once at an edge and is removed at the second turn.
     */
    public boolean advanceSwordsmanShot(int[] position) {

        int xBorder = 240;

        SaveState action = (SaveState) actions.elementAt(position[0]);

        if (action.stage == 0) {

            action.stage = action.x;
        }

        if (action.index == 65) {

            if (action.dir == 76) {

                action.x = action.x - 5;
                action.stage = action.stage - 5;
                // On each frame y follows the ground 10 px into the wave, lifted 20 px, so the
                // wave rides slopes; this replaces the y set at launch.
                action.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x + 10) - 20;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                }

                if (action.frame == 0) {
                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[0]);
                }
                else {

                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[1]);
                }

                // bounces back once at the left edge, removed on the second turn
                if (!checkHit(position[0]) && action.stage <= 0) {

                    // At the left edge, once stage reaches 0 on a frame without a hit, the wave
                    // turns right. Example: a left wave seeded at stage 100 turns on its 20th
                    // advance (hits 1), travels right until stage + 69 reaches 240 at stage 175,
                    // and is removed there (hits 2). A hit on the turning frame postpones the
                    // turn.
                    action.hits = action.hits + 1;
                    action.dir = 82;

                    if (action.hits > 1) {
                        removeAction(position[0]);
                        position[0] = position[0] - 1;

                        if (actionCount == 0) {
                            // Removing the last wave also stops all sound, ending the loop started
                            // by swordsmanSpecial.
                            host.getSoundManager().stopAll();
                            hero.finished = 0;
                            return true;
                        }
                        return false;
                    }
                }
            }

            else
            if (action.dir == 82) {

                action.x = action.x + 5;
                action.stage = action.stage + 5;

                action.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x + 10) - 20;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                }

                if (action.frame == 0) {
                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[0]);
                }

                else {

                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[1]);
                }

                // The right edge is fixed at 240 (xBorder), not limitX. A right-launched wave
                // turns there first and is removed when it later reaches stage 0.
                if (!checkHit(position[0]) && action.stage + action.w >= xBorder) {

                    action.hits = action.hits + 1;
                    action.dir = 76;

                    if (action.hits > 1) {
                        removeAction(position[0]);
                        position[0] = position[0] - 1;
                        if (actionCount == 0) {
                            host.getSoundManager().stopAll();
                            hero.finished = 0;
                            return true;
                        }
                        return false;
                    }
                }
            }
        }

        // Toggling between 0 and 1 selects the image for the next frame.
        action.frame = action.frame + 1;
        if (action.frame > 1) action.frame = 0;
        return false;
    }

    /**
     * Same flow as advanceCavalryShot for the 'G' piece: it moves 10 px per frame and shows small
     * mask 0 until stage is within 70 px of limitX. It then becomes a 44x84 box at hero.y +
     * yOffset - 53 and is removed on the first frame without a hit once limitX is reached.
     */
    public boolean advanceSpearmanShot(int[] position) {

        SaveState action = (SaveState) actions.elementAt(position[0]);

        if (action.stage == 0) {

            action.stage = action.x;
        }

        if (action.index == 65) {

            if (action.dir == 76) {

                action.x = action.x - 10;
                action.stage = action.stage - 10;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                }

                // For a left launch from spearmanSpecial, stage is seeded 86 px from limitX (a 64
                // px start gap against 150 px of reach). The first advance, at 76 px, still shows
                // mask 0, and the second, at 66, switches to the large box.
                if ((action.limitX - action.stage) < -70) {
                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[0]);
                }
                else {
                    action.w = 44;
                    action.h = 84;
                    action.y = hero.y + character.yOffset - 53;
                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[1]);
                }

                // As with the cavalry charge, a hit keeps the piece alive and lets it strike again
                // next frame.
                if (!checkHit(position[0]) && action.stage <= action.limitX) {

                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }

            else
            if (action.dir == 82) {

                action.x = action.x + 10;
                action.stage = action.stage + 10;

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                }

                // A right launch starts 140 px short (x at edge + 10, limit at edge + 150), so
                // mask 0 shows for the first six advances and the large box from the seventh, when
                // the gap is 70.
                if ((action.limitX - action.stage) > 70) {
                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[0]);
                }

                else {
                    action.w = 44;
                    action.h = 84;
                    action.y = hero.y + character.yOffset - 53;
                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[1]);
                }

                // The right test adds the box width, so with w 44 removal comes once stage + 44
                // reaches limitX.
                if (!checkHit(position[0]) && action.stage + action.w >= action.limitX) {

                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Handles two kinds of 'F' shot. Index 66 shots from strategistAttack follow a short arc over
     * the ground and then linger; index 65 pieces from strategistSpecial fall until they land and
     * then lie there for a while. Both are removed on a hit.
     */
    public boolean advanceStrategistShot(int[] position) {

        int limit = 0;

        // per-frame x step and height above ground for each arc length
        int[][] arc3 = {{2, -10}, {24, -20}, {24, -30}};
        // Summing the x steps, arc3 covers 50 px, arc4 60 px and arc5 70 px.
        int[][] arc4 = {{5, -9}, {23, -16}, {22, -23}, {10, -30}};
        int[][] arc5 = {{5, -10}, {20, -15}, {20, -20}, {15, -25}, {10, -30}};

        // The arc is chosen by reach: above 60 uses the 5-step arc (70 px), 51 to 60 the 4-step
        // arc (60 px), and 50 or less the 3-step arc (50 px). A reach of 55 therefore lands the
        // shot 60 px away.
        if (character.reach > 60) limit = 5;

        else
        if (character.reach > 50 && character.reach <= 60) limit = 4;

        else

            limit = 3;

        SaveState action = (SaveState) actions.elementAt(position[0]);

        if (action.index == 66) {

            if (action.dir == 76) {

                // Only frames below limit step the arc, which also keeps action.frame within the
                // chosen table. y is recomputed from the ground at the new x minus the table's
                // second value, so arc3 frame 1 gives groundY(x) + 20.
                if (action.frame < limit) {

                    if (limit == 5) {
                        action.x = action.x - arc5[action.frame][0];
                        action.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x) - arc5[action.frame][1];
                    }
                    else
                    if (limit == 4) {
                        action.x = action.x - arc4[action.frame][0];
                        action.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x) - arc4[action.frame][1];
                    }
                    else {
                        action.x = action.x - arc3[action.frame][0];
                        action.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x) - arc3[action.frame][1];
                    }
                }

                // Frame 0 draws mask 1 and frames 1 to limit draw mask 0. Later frames alternate
                // masks 2 and 3 by parity while the shot stays at its last arc position.
                if (action.frame == 0) host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[1]);

                else
                if (action.frame > 0 && action.frame <= limit) host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[0]);

                else {

                    if ((action.frame % 2 == 0))
                        host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[2]);

                    else host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[3]);
                }

                // The scroll shift comes after the draw here, so it affects the next frame's
                // position.
                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                }

                if (checkHit(position[0])) {
                    removeAction(position[0]);
                    position[0] = position[0] - 1;
                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }

            else
            if (action.dir == 82) {

                if (action.frame < limit) {

                    if (limit == 5) {
                        action.x = action.x + arc5[action.frame][0];
                        action.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x) - arc5[action.frame][1];
                    }
                    else
                    if (limit == 4) {
                        action.x = action.x + arc4[action.frame][0];
                        action.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x) - arc4[action.frame][1];
                    }
                    else {
                        action.x = action.x + arc3[action.frame][0];
                        action.y = host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x) - arc3[action.frame][1];
                    }
                }

                if (action.frame == 0) host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[1]);

                else
                if (action.frame > 0 && action.frame <= limit) host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[0]);

                else {
                    if ((action.frame % 2 == 0))
                        host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[2]);

                    else host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[3]);
                }

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                }

                if (checkHit(position[0])) {
                    // Unlike the left branch, a right-side hit draws mask 2 once before the shot
                    // is removed.
                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[2]);
                    removeAction(position[0]);
                    position[0] = position[0] - 1;

                    if (actionCount == 0) {
                        hero.finished = 0;
                        return true;
                    }
                    return false;
                }
            }

            // shortRange forces the frame to 10 before the increment, so unless that frame hit,
            // the shot is removed as expired after one advance, with the combo cleared.
            if (Config.shortRange) {
                action.frame = 10;
            }

            action.frame = action.frame + 1;
            // Without shortRange the shot lives 11 advances (frames 0 to 10) and is removed on the
            // one that takes the frame to 11. Expiry, unlike a hit, clears the combo coordinates.
            if (action.frame > 10) {

                hero.comboX = 0;
                hero.comboY = 0;

                removeAction(position[0]);
                position[0] = position[0] - 1;
                if (actionCount == 0) {
                    hero.finished = 0;
                    return true;
                }
                return false;
            }
        }

        else

        if (action.index == 65) {

            if (action.dir == 76) {

                // Falling piece: 8 px sideways and 10 px down per frame until its bottom touches
                // 55 px below the ground height at x.
                action.x = action.x - 8;
                action.y = action.y + 10;

                // The piece is airborne while y + h < groundY(x) + 55, and hits is held at 0
                // meanwhile. The first frame at or past that line counts as landed.
                if (action.y + action.h < 55 + (host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x))) action.hits = 0;
                else {

                    // A piece that was already landed on the previous frame (hits 1) is removed
                    // once the frame exceeds 10.
                    if ((action.frame > 10) && action.hits == 1) {
                        // landed long enough: remove without drawing
                        removeAction(position[0]);
                        position[0] = position[0] - 1;
                        if (actionCount == 0) {
                            hero.finished = 0;
                            return true;
                        }
                        return false;
                    }
                    // Landing undoes this frame's 8 px step and pins the bottom at groundY + 56,
                    // one below the airborne line. The piece therefore stays landed on later
                    // frames and sits still apart from the scroll shift.
                    action.x = action.x + 8;
                    action.y = -action.h + 56 + (host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x));
                    action.hits = 1;
                }

                // While airborne the frame is forced to 2 on each draw, so the removal count only
                // climbs after landing. A piece that first lands with frame 3 draws on frames 3 to
                // 10, eight advances, and is removed on the ninth, when the frame reads 11.
                if (action.frame == 0) {

                    host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[1]);
                }
                else
                if (action.y + action.h < 55 + (host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x))) { action.frame = 2; host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[0]); }

                else {
                    if ((action.frame % 2 == 0)) {

                        host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[2]);
                    }

                    else {

                        host.getDrawer().drawImage(action.x, action.y, Drawer.extraMaskImages[3]);
                    }
                }

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                }
            }
            else
            if (action.dir == 82) {

                action.x = action.x + 8;
                action.y = action.y + 10;

                if (action.y + action.h < 55 + (host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x))) action.hits = 0;
                else {

                    if ((action.frame > 10) && action.hits == 1) {
                        // landed long enough: remove without drawing
                        removeAction(position[0]);
                        position[0] = position[0] - 1;
                        if (actionCount == 0) {
                            hero.finished = 0;
                            return true;
                        }
                        return false;
                    }
                    action.x = action.x - 8;
                    action.y = -action.h + 56 + (host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x));
                    action.hits = 1;
                }

                if (action.frame == 0) {

                    host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[1]);
                }
                else
                if (action.y + action.h < 55 + (host.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, action.x))) { action.frame = 2; host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[0]); }
                else
                {
                    if ((action.frame % 2 == 0))
                        host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[2]);

                    else host.getDrawer().drawImageRegion(action.x, action.y, Drawer.extraMaskImages[3]);
                }

                if (!host.getBattleController().canAct()) {

                    if (action.dir == hero.side) {

                        if (hero.shape == 'W') {
                            action.x -= character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x -= character.fallSpeed;
                        }
                    }
                    else {

                        if (hero.shape == 'W') {
                            action.x += character.scrollSpeed;
                        }
                        else if (hero.shape == 'R' || hero.shape == 'J') {
                            action.x += character.fallSpeed;
                        }
                    }
                }
            }

            // The hit test runs for falling and landed pieces alike, after the scroll shift.
            if (checkHit(position[0]))
            {
                removeAction(position[0]);
                position[0] = position[0] - 1;
                if (actionCount == 0) {
                    hero.finished = 0;
                    return true;
                }

                return false;
            }

            // The frame increments only when the piece survives the hit test.
            action.frame = action.frame + 1;
        }

        return false;
    }

    /** Removes the action at the given position from the list. */
    public void removeAction(int index) {

        // Callers pass a position below actionCount. With two or more entries, the one at index is
        // removed and later ones shift down. With one left, that index can only be 0, so the list
        // is dropped to null and the count goes to 0. A count of 0 removes nothing.
        if (actionCount < 0) return;

        if (actionCount > 0) {

            if (actionCount - 1 > 0) {

                actions.removeElementAt(index);
                actionCount--;
            }
            else {
                // addAction recreates the Vector on the next launch, and playActions' actionCount
                // > 0 guard keeps it from reading the null list.
                actions = null;
                actionCount--;
            }
        }
    }

    /**
     * Returns true on the first enemy struck; only one enemy is affected per projectile per frame.
     * With no enemy hit it falls through to the effect check.
     */
    boolean checkHit(int index) {

        // Tests the projectile at index against each hittable enemy in list order, using the
        // projectile's own box and an enemy box 6 px lower than the one checkCollisions uses.
        // Damage, scoring and defeat follow the checkCollisions rules, except that subKind 'I' and
        // 'Y' do not force a full hit here and Config.hitLevel is not cleared afterwards.
        int n;

        SaveState action = null;
        Settings nme = null;

        action = (SaveState) actions.elementAt(index);

        int count = host.getSprites().getCount();

        if (count > 0)
            for (n = 0; n < count; n++) {

                nme = (Settings) ResourceLoader.sprites.elementAt(n);

                if (host.getBallScene().isHittable(n))
                {
                    if (action.dir == 76)
                    {
                        int actionX = action.x;
                        int enemyX = nme.x + nme.width;
                        int actionY = action.y;
                        // The enemy box top is moved 6 px down from nme.y + nme.offsetY; its width
                        // is nme.height and its height nme.hitH, as in checkCollisions.
                        int enemyY = nme.y + nme.offsetY + 6;

                        // The left-moving overlap test is written as differences: the enemy's
                        // right edge must be beyond the shot's left edge and the enemy's left edge
                        // at or before the shot's right edge, and the vertical pair requires the
                        // boxes to overlap in y. Example: for a shot at x 100 with w 30 and an
                        // enemy box at left 125 with width 20, 145 - 100 = 45 is above 0 and at
                        // most 50, so they overlap horizontally.
                        if (enemyX + nme.height - actionX <= action.w + nme.height && enemyX + nme.height - actionX > 0
                                && enemyY + nme.hitH - actionY < nme.hitH + action.h && enemyY + nme.hitH - actionY > 0
                                && enemyY - (actionY + action.h) > -(nme.hitH + action.h) && enemyY - (actionY + action.h) < 0)
                        {
                            if (nme.subKind != 'N') {

                                if (nme.subKind != 'Z') nme.action = 77;
                                else nme.action = 51;

                                if (Config.hasteActive == 1) nme.hp -= 5;

                                if (character.powerLevel == 1) nme.hp -= 5;

                                if (character.powerLevel == 5) nme.hp -= 5;

                                // Only a stunned enemy forces a full hit here; otherwise the level
                                // already held in Config.hitLevel decides.
                                if (host.getSprites().isStunned(n) == 1) Config.hitLevel = 14;

                                // Hit level 14 or more is a full hit. It advances the combo and
                                // awards the hit instead of subtracting character.damage. It is
                                // forced to 14 when the enemy's flag is 1.
                                if (Config.hitLevel >= 14) {
                                    host.getBallScene().addCombo();
                                    if (0 >= Config.timeLimit) {
                                        character.timeBonus += 5;
                                    }
                                    host.getBattleController().countFullHit();

                                    host.getBallScene().hitEnemy(n);
                                    host.getBallScene().addScore(-1);
                                }
                                else
                                if (Config.hitLevel >= 7 && Config.hitLevel < 14) nme.hp -= character.damage + 1;
                                else
                                    nme.hp -= character.damage;
                                nme.level = Config.hitLevel;

                                // A hit below level 14 clears the combo coordinates on the spot;
                                // checkCollisions instead clears them once after the whole swing.
                                if (Config.hitLevel < 14) {
                                    hero.comboX = 0;
                                    hero.comboY = 0;
                                }

                                if (nme.kind == 'F' || nme.subKind == 'Z') {
                                    ResourceLoader.bossBar = host.getBattleController().scaleX(nme.hp, nme.maxLife);
                                }

                                if (nme.hp <= 0) {

                                    if (nme.subKind != 'Z') {
                                        host.getBallScene().addScore(n);
                                        nme.action = 68;
                                    }
                                    else {
                                        if (BattleController.stageProgress.warned != 1) {
                                            host.getSoundManager().requestSound(23, false, SoundManager.KIND_DEFAULT, 23);
                                            BattleController.stageProgress.warned = 1;

                                            host.getBallScene().addScore(n);

                                            nme.action = 49;
                                        }
                                    }
                                }

                                nme.moving = 1;
                                nme.counter = 0;
                                if (nme.kind == 'J') nme.y = (145 - GameFlags.groundOffsets[10]);
                                // Returns on the first enemy struck, so an enemy later in the list
                                // is untouched even if it also overlaps, and the effect check is
                                // skipped.
                                return true;
                            }
                            else {
                                if (nme.action == 83) {
                                    nme.action = 77;
                                    nme.moving = 1;
                                    nme.counter = 0;
                                    nme.removed = 1;
                                    nme.stunned = 1;

                                    return true;
                                }
                            }
                        }
                    }
                    else
                    if (action.dir == 82) {

                        int actionX = action.x;
                        int enemyX = nme.x + nme.width;
                        int actionY = action.y;
                        int enemyY = nme.y + nme.offsetY + 6;

                        // The right-moving test is mirrored: the shot's right edge must be beyond
                        // the enemy's left edge and the shot's left edge at or before the enemy's
                        // right edge. Example: for a shot at x 100 with w 30 and an enemy at left
                        // 120 with width 20, 130 - 120 = 10 lies within 1..50.
                        if (actionX + action.w - enemyX <= action.w + nme.height && actionX + action.w - enemyX > 0
                                && enemyY + nme.hitH - actionY < nme.hitH + action.h && enemyY + nme.hitH - actionY > 0
                                && enemyY - (actionY + action.h) > -(nme.hitH + action.h) && enemyY - (actionY + action.h) < 0)
                        {
                            if (nme.subKind != 'N') {
                                if (nme.subKind != 'Z') nme.action = 77;
                                else nme.action = 51;

                                if (Config.hasteActive == 1) nme.hp -= 5;

                                if (character.powerLevel == 1) nme.hp -= 5;

                                if (character.powerLevel == 5) nme.hp -= 5;

                                if (host.getSprites().isStunned(n) == 1) Config.hitLevel = 14;

                                if (Config.hitLevel >= 14) {
                                    host.getBallScene().addCombo();
                                    if (0 >= Config.timeLimit) {
                                        character.timeBonus += 5;
                                    }
                                    host.getBattleController().countFullHit();

                                    host.getBallScene().hitEnemy(n);
                                    host.getBallScene().addScore(-1);
                                }
                                else
                                if (Config.hitLevel >= 7 && Config.hitLevel < 14) nme.hp -= character.damage + 1;
                                else
                                    nme.hp -= character.damage;
                                nme.level = Config.hitLevel;

                                if (Config.hitLevel < 14) {
                                    hero.comboX = 0;
                                    hero.comboY = 0;
                                }

                                if (nme.kind == 'F' || nme.subKind == 'Z') {
                                    ResourceLoader.bossBar = host.getBattleController().scaleX(nme.hp, nme.maxLife);
                                }

                                if (nme.hp <= 0) {

                                    if (nme.subKind != 'Z') {
                                        host.getBallScene().addScore(n);
                                        nme.action = 68;
                                    }
                                    else {
                                        if (BattleController.stageProgress.warned != 1) {
                                            host.getSoundManager().requestSound(23, false, SoundManager.KIND_DEFAULT, 23);
                                            BattleController.stageProgress.warned = 1;

                                            host.getBallScene().addScore(n);

                                            nme.action = 49;
                                        }
                                    }
                                }

                                nme.moving = 1;
                                nme.counter = 0;
                                if (nme.kind == 'J') nme.y = (145 - GameFlags.groundOffsets[10]);
                                return true;
                            }
                            else {
                                if (nme.action == 83) {
                                    nme.action = 77;
                                    nme.moving = 1;
                                    nme.counter = 0;
                                    nme.removed = 1;
                                    nme.stunned = 1;

                                    return true;
                                }
                            }
                        }
                    }
                }
            }

        // Reached only when no enemy was struck.
        markEffectHit(index);

        return false;
    }

    /**
     * Marks the first effect met by the projectile. 'F' projectiles never mark effects. The kinds
     * M, D, N, H and P are skipped.
     */
    public void markEffectHit(int index) {

        // Marks at most one effect per call: the first, in list order, whose span overlaps the
        // projectile horizontally. Unlike markOverlaps, no vertical test is made. Kind 'H' passes
        // the outer filter but is skipped inside both direction branches.
        int b;

        Shot effect = null;
        SaveState action = (SaveState) actions.elementAt(index);

        if ((ResourceLoader.effectCount > 0)) {

            for (b = 0; b < ResourceLoader.effectCount; b++) {

                effect = (Shot) ResourceLoader.effects.elementAt(b);

                if ((effect.kind != 'M' && effect.kind != 'D' && effect.kind != 'N' && effect.kind != 'P')) {

                    action = (SaveState) actions.elementAt(index);

                    // Left test: the effect's right edge lies past the shot's left edge and its
                    // left edge lies before the shot's right edge. Example: for a shot at x 100
                    // with w 30 and an effect with w 20, effect.x + 20 - 100 must be 1..49, so
                    // effect.x runs from 81 to 129.
                    if (action.dir == 76) {
                        if (action.name == 'F' || effect.kind == 'M' || effect.kind == 'D' || effect.kind == 'N' || effect.kind == 'H' || effect.kind == 'P') continue;

                        // Check for left horizontal contact
                        if (((effect.x + effect.w - action.x) < (effect.w + action.w)) &&
                                ((effect.x + effect.w - action.x) > 0))
                        {
                            effect.hit = 1;
                            return;
                        }
                    }
                    else
                    if (action.dir == 82)
                    {
                        if (action.name == 'F' || effect.kind == 'M' || effect.kind == 'D' || effect.kind == 'N' || effect.kind == 'H' || effect.kind == 'P') continue;

                        // Check for right horizontal contact
                        if (((effect.x - (action.x + action.w)) >= -(effect.w + action.w)) &&
                                ((effect.x - (action.x + action.w)) < 0))
                        {
                            effect.hit = 1;
                            return;
                        }
                    }
                }
            }
        }
    }
}
