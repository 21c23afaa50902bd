package app.battle;

import app.data.Block;
import app.data.Counters;
import app.data.Settings;
import app.data.Shot;
import stats.PlayerStats;

import java.util.Vector;

/**
 * The battle world's updater. BattleController calls it through each play frame (state 4): it
 * scrolls the world as the hero runs, keeps the hero on the field, moves the shots and pickups in
 * ResourceLoader.effects and the items lying in GameObjects.items, checks them against the hero,
 * runs the hit sparks and BallScene's balls, waves and visitor, and shakes and flashes the screen.
 * Drawing goes to Drawer.graphics, shifted by Drawer.drawOffsetX/drawOffsetY like the image helpers.
 * The world's state is static, like the other battle holders.
 */
public class BattleScene
{
    private MainCanvas canvas;

    /** Frames of screen shake left; update() shifts the drawing while it is above 0. */
    public static int shakeFrames = 0;
    /** Shake offset applied to this frame's drawing. */
    public static int shakeX = 0;
    public static int shakeY = 0;

    /** ARGB colour laid over the screen by render() while flashFrames is above 0. */
    public static int flashColor = 0;
    public static int flashFrames = 0;
    /** One row of the flash colour, rebuilt when the colour changes. */
    private static int[] flashRow = new int[240];

    /** Camera mode: 0 follows the hero's run (the world scrolls), 1 is locked (bonus games). */
    public static int cameraMode = 0;
    /** Pixels the world scrolled in the last frame (the clouds drift by half of it). */
    public static int lastScroll = 0;

    /** Hit sparks: int[] {x, y, frame, kind}; kind 0 = hero hit, 1 = pickup, 2 = special impact. */
    public static Vector effects = new Vector();

    /** Items lie on the ground this many frames; the last ITEM_BLINK of them blink. */
    public static final int ITEM_FRAMES = 90;
    public static final int ITEM_BLINK = 20;
    public static final int FLASH_FRAMES = 3;
    public static final int SPARK_FRAMES = 4;

    public BattleScene(MainCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Applies the running shake to the draw offset of the layers drawn next, and hands the battle
     * flow the state the hero's last animation asked for (victory 5, death 6 or 5) once it ends.
     * The stage clock, held by endStage, runs again once play goes on.
     */
    public void update()
    {
        if (shakeFrames > 0)
        {
            int amp = shakeFrames > 8 ? 4 : 2;
            shakeX = (shakeFrames & 1) == 0 ? amp : -amp;
            shakeY = (shakeFrames & 2) == 0 ? 1 : -1;
        } else
        {
            shakeX = 0;
            shakeY = 0;
        }
        Drawer.drawOffsetX = shakeX;
        Drawer.drawOffsetY = shakeY;
        if (Config.requestState == 1)
        {
            Config.requestState = 0;
            Stepper.state = Stepper.nextState;
            Stepper.step = 0;
            BattleController.localState = 1;
        }
        Block hero = BattleController2.hero;
        if (GameFlags.timerPaused == 1 && BattleController.battleType < 1 && hero.shape != 'D' && hero.shape != 'V')
        {
            GameFlags.timerPaused = 0;
        }
    }

    /**
     * Keeps the backdrop in step with the distance travelled: the castle scroll follows travel,
     * and the clouds drift back by half of last frame's scroll.
     */
    public void scroll()
    {
        if (BattleController.travel < 0)
        {
            BattleController.travel = 0;
        }
        BattleController.scrollX = BattleController.travel;
        if (lastScroll != 0)
        {
            GameFlags.cloud1X -= lastScroll / 2;
            GameFlags.cloud2X -= lastScroll / 2;
            lastScroll = 0;
        }
    }

    /** Draws the two clouds at the x positions BattleController drifts each frame. */
    public void updateClouds()
    {
        drawCloud(GameFlags.cloud1X, 26);
        drawCloud(GameFlags.cloud2X + 20, 52);
    }

    private void drawCloud(int x, int y)
    {
        x += Drawer.drawOffsetX;
        y += Drawer.drawOffsetY;
        Drawer.graphics.setColor(0xF0, 0xF0, 0xF8);
        Drawer.graphics.fillArc(x, y + 4, 22, 12, 0, 360);
        Drawer.graphics.fillArc(x + 10, y, 22, 14, 0, 360);
        Drawer.graphics.fillArc(x + 22, y + 5, 18, 11, 0, 360);
    }

    /**
     * After the hero's action has run: keeps him inside the screen, on the ground unless he is
     * jumping, and moves the marker over him.
     */
    public void updateHero()
    {
        Block hero = BattleController2.hero;
        app.data.Config player = BattleController2.character;
        if (hero.x + player.xOffset < 0)
        {
            hero.x = -player.xOffset;
        }
        if (hero.x + player.xOffset + player.width > 240)
        {
            hero.x = 240 - player.width - player.xOffset;
        }
        if (hero.shape != 'J')
        {
            hero.y = canvas.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, hero.x + player.xOffset);
        }
        GameFlags.markerX = hero.x + player.xOffset;
        GameFlags.markerLeft = GameFlags.markerX - 1;
        GameFlags.markerRight = GameFlags.markerX + 33;
    }

    /**
     * Ages the items lying on the ground and draws them; an item disappears after ITEM_FRAMES
     * frames and blinks over its last ITEM_BLINK.
     */
    public void updateItems()
    {
        if (GameObjects.items == null)
        {
            GameObjects.itemCount = 0;
            return;
        }
        for (int i = 0; i < GameObjects.items.size(); i++)
        {
            Shot item = (Shot)GameObjects.items.elementAt(i);
            item.mark++;
            if (item.mark >= ITEM_FRAMES)
            {
                GameObjects.items.removeElementAt(i);
                i--;
                continue;
            }
            if (item.mark < ITEM_FRAMES - ITEM_BLINK || (item.mark & 1) == 0)
            {
                drawShot(item);
            }
        }
        GameObjects.itemCount = GameObjects.items.size();
    }

    /**
     * Checks the enemy shots, the falling pickups and the lying items against the hero's body.
     * A shot hurts him (its life is the damage) unless he is still in his hit pause, blinking,
     * dying or winning; a pickup is collected.
     */
    public void checkHits()
    {
        Block hero = BattleController2.hero;
        Counters body = heroBox();
        Counters box = new Counters();
        boolean alive = hero.shape != 'D' && hero.shape != 'V';
        for (int i = 0; i < canvas.getSprites().getShotCount(); i++)
        {
            Shot shot = (Shot)ResourceLoader.effects.elementAt(i);
            if (shot.kind == 'B')
            {
                continue;
            }
            box.left = shot.x;
            box.top = shot.y;
            box.width = shot.w;
            box.height = shot.h;
            if (!alive || !canvas.getBallScene().rectsOverlap(body, box))
            {
                continue;
            }
            if (isEnemyShot(shot))
            {
                if (BattleController.hitTimer > 0 || hero.blinking == 1)
                {
                    continue;
                }
                BattleController.hitTimer = 8;
                addEffect(shot.x + shot.w / 2, shot.y + shot.h / 2, 0);
                canvas.getSprites().removeShot(i);
                i--;
                canvas.getBallScene().loseHealth(shot.life);
                canvas.getSoundManager().requestSound(11, false, SoundManager.KIND_DEFAULT, 11);
                canvas.getHeroController().setPose(hero.x, hero.y, 'M', hero.side, 1);
                canvas.getBattleController().updateStatus();
                alive = hero.shape != 'D';
            } else
            {
                canvas.getSprites().removeShot(i);
                i--;
                collect(shot);
            }
        }
        if (GameObjects.items != null && alive)
        {
            for (int i = 0; i < GameObjects.items.size(); i++)
            {
                Shot item = (Shot)GameObjects.items.elementAt(i);
                box.left = item.x;
                box.top = item.y;
                box.width = item.w;
                box.height = item.h;
                if (canvas.getBallScene().rectsOverlap(body, box))
                {
                    GameObjects.items.removeElementAt(i);
                    i--;
                    collect(item);
                }
            }
            GameObjects.itemCount = GameObjects.items.size();
        }
    }

    /** The hero's body box, the same span BattleController2 swings from. */
    private Counters heroBox()
    {
        Block hero = BattleController2.hero;
        app.data.Config player = BattleController2.character;
        Counters body = new Counters();
        body.left = hero.x + player.xOffset;
        body.width = player.width > 0 ? player.width : 24;
        body.height = player.tolerance + player.gap;
        if (body.height < 30)
        {
            body.top = hero.y + player.yOffset - 40;
            body.height = 45;
        } else
        {
            body.top = hero.y + player.yOffset - player.gap;
        }
        return body;
    }

    private boolean isEnemyShot(Shot shot)
    {
        return shot.kind == 'S' || shot.kind == 'A';
    }

    /**
     * A collected pickup: the bonus item 't' is handed to the stage engine (reward, sound and
     * notice); the others are gold worth their life.
     */
    private void collect(Shot shot)
    {
        addEffect(shot.x + shot.w / 2, shot.y + shot.h / 2, 1);
        if (shot.kind == 't')
        {
            BattleController.bonusCollected = true;
            return;
        }
        GameDatabase.userInfo.gold += shot.life;
        canvas.getSoundManager().requestSound(0, false, SoundManager.KIND_DEFAULT, 0);
    }

    /**
     * Orders the enemies back to front by their ground line (y), so the enemy layer is drawn
     * with the nearer ones on top. The order is stable: equal lines keep their order.
     */
    public void sortLayers()
    {
        int n = canvas.getSprites().getCount();
        for (int i = 1; i < n; i++)
        {
            Settings s = (Settings)ResourceLoader.sprites.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Settings)ResourceLoader.sprites.elementAt(j)).y > s.y)
            {
                j--;
            }
            if (j + 1 != i)
            {
                ResourceLoader.sprites.removeElementAt(i);
                ResourceLoader.sprites.insertElementAt(s, j + 1);
            }
        }
    }

    /**
     * Moves and draws the shots in ResourceLoader.effects. Enemy arrows 'S' fly 12 pixels a frame
     * along their facing, 'A' fire flies 8 (or falls 8 when its direction is 'D'); pickups fall
     * (a 't' bonus by its life, the others 8 pixels) and come to lie on the ground as items.
     * Shots leaving the field are dropped. The hero's own projectiles run in BattleController2.
     */
    public void updateShots()
    {
        canvas.getHeroController().playActions();
        for (int i = 0; i < canvas.getSprites().getShotCount(); i++)
        {
            Shot shot = (Shot)ResourceLoader.effects.elementAt(i);
            boolean gone = false;
            if (shot.kind == 'B')
            {
                drawShot(shot);
                continue;
            }
            if (isEnemyShot(shot))
            {
                int speed = shot.kind == 'S' ? 12 : 8;
                if (shot.direction == 'D')
                {
                    shot.y += speed;
                    gone = shot.y + shot.h >= ground(shot.x + shot.w / 2) + 10;
                } else
                {
                    shot.x += shot.direction == 'L' ? -speed : speed;
                }
                gone = gone || shot.x + shot.w < 0 || shot.x > 240;
            } else
            {
                shot.y += shot.kind == 't' && shot.life > 0 ? shot.life : 8;
                int floor = ground(shot.x + shot.w / 2) - shot.h + 10;
                if (shot.y >= floor)
                {
                    shot.y = floor;
                    shot.mark = 0;
                    if (GameObjects.items == null)
                    {
                        GameObjects.items = new Vector();
                    }
                    GameObjects.items.addElement(shot);
                    GameObjects.itemCount = GameObjects.items.size();
                    canvas.getSprites().removeShot(i);
                    i--;
                    continue;
                }
            }
            if (gone)
            {
                canvas.getSprites().removeShot(i);
                i--;
                continue;
            }
            drawShot(shot);
        }
    }

    private int ground(int x)
    {
        return canvas.getBattleController().groundY(BattleController.stageProgress.world, BattleController.stageProgress.stage, x);
    }

    /** Draws one shot or item as a small shape in its kind's colour. */
    private void drawShot(Shot shot)
    {
        int x = shot.x + Drawer.drawOffsetX;
        int y = shot.y + Drawer.drawOffsetY;
        switch (shot.kind)
        {
        case 'S':
            Drawer.graphics.setColor(0x60, 0x40, 0x20);
            Drawer.graphics.drawLine(x, y + shot.h / 2, x + shot.w, y + shot.h / 2);
            if (shot.direction == 'L')
            {
                Drawer.graphics.drawLine(x, y + shot.h / 2, x + 4, y + shot.h / 2 - 3);
                Drawer.graphics.drawLine(x, y + shot.h / 2, x + 4, y + shot.h / 2 + 3);
            } else
            {
                Drawer.graphics.drawLine(x + shot.w, y + shot.h / 2, x + shot.w - 4, y + shot.h / 2 - 3);
                Drawer.graphics.drawLine(x + shot.w, y + shot.h / 2, x + shot.w - 4, y + shot.h / 2 + 3);
            }
            break;

        case 'A':
            Drawer.graphics.setColor(0xFF, 0x60, 0x10);
            Drawer.graphics.fillArc(x, y, shot.w, shot.h, 0, 360);
            Drawer.graphics.setColor(0xFF, 0xE0, 0x40);
            Drawer.graphics.fillArc(x + shot.w / 4, y + shot.h / 4, shot.w / 2, shot.h / 2, 0, 360);
            break;

        case 'B':
            Drawer.graphics.setColor(0xC0, 0x20, 0x20);
            Drawer.graphics.fillRect(x, y, 3, shot.h);
            Drawer.graphics.fillRect(x + 3, y, 8, 5);
            break;

        case 't':
            Drawer.graphics.setColor(0xFF, 0xFF, 0xFF);
            Drawer.graphics.fillRect(x, y, shot.w, shot.h);
            Drawer.graphics.setColor(0xE0, 0xA0, 0x00);
            Drawer.graphics.drawRect(x, y, shot.w - 1, shot.h - 1);
            Drawer.graphics.drawLine(x + shot.w / 2, y, x + shot.w / 2, y + shot.h - 1);
            break;

        default:
            switch (shot.kind)
            {
            case 'J':
                Drawer.graphics.setColor(0x30, 0xC0, 0x30);
                break;
            case 'P':
                Drawer.graphics.setColor(0x30, 0x70, 0xF0);
                break;
            case 'M':
                Drawer.graphics.setColor(0xE0, 0x30, 0x30);
                break;
            default:
                Drawer.graphics.setColor(0xF8, 0xD0, 0x20);
                break;
            }
            Drawer.graphics.fillArc(x, y, shot.w, shot.h, 0, 360);
            Drawer.graphics.setColor(0x80, 0x60, 0x00);
            Drawer.graphics.drawArc(x, y, shot.w - 1, shot.h - 1, 0, 360);
            break;
        }
    }

    /**
     * Runs the effect layer: the hit sparks age and are drawn, and BallScene's balls, shockwaves
     * and roaming visitor take their step.
     */
    public void updateEffects()
    {
        for (int i = 0; i < effects.size(); i++)
        {
            int[] e = (int[])effects.elementAt(i);
            if (++e[2] > SPARK_FRAMES)
            {
                effects.removeElementAt(i);
                i--;
                continue;
            }
            int r = 4 + e[2] * 4;
            int x = e[0] + Drawer.drawOffsetX;
            int y = e[1] + Drawer.drawOffsetY;
            switch (e[3])
            {
            case 0:
                Drawer.graphics.setColor(0xFF, 0x30, 0x30);
                break;
            case 1:
                Drawer.graphics.setColor(0xFF, 0xF0, 0x80);
                break;
            default:
                Drawer.graphics.setColor(0xFF, 0xFF, 0xFF);
                break;
            }
            Drawer.graphics.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
            Drawer.graphics.drawLine(x - r, y, x + r, y);
            Drawer.graphics.drawLine(x, y - r, x, y + r);
        }
        // The BallScene layer catches its own errors, so a failing ball or visitor does not stop
        // the frame (as the enemy phase does).
        BallScene balls = canvas.getBallScene();
        try
        {
            if (balls.shockwaves[0] != null)
            {
                balls.updateBalls();
                balls.updateWaves();
                balls.drawBalls();
                balls.drawWaves();
            }
            balls.trySpawnVisitor();
            balls.updateVisitor();
            balls.drawVisitor();
            balls.updateShake();
        }
        catch (Exception exception)
        {
            System.out.println("BallScene layer ERROR");
        }
    }

    private void addEffect(int x, int y, int kind)
    {
        int[] e = new int[4];
        e[0] = x;
        e[1] = y;
        e[2] = 0;
        e[3] = kind;
        effects.addElement(e);
    }

    /**
     * Moves the world by the pixels the hero ran while the screen could not follow him
     * (Config.scrollOffset): enemies, shots and items shift back, travel grows (up to the goal in
     * story mode). A locked camera drops the offset; it unlocks once no bonus game runs.
     */
    public void updateCamera()
    {
        int d = Config.scrollOffset;
        Config.scrollOffset = 0;
        if (cameraMode == 1)
        {
            if (BattleController.battleType < 1)
            {
                cameraMode = 0;
            }
            return;
        }
        if (d == 0)
        {
            return;
        }
        if (BattleController.travel + d < 0)
        {
            d = -BattleController.travel;
        }
        if (BattleController.gameMode == 0 && BattleController.travel + d > BattleController.stageProgress.goalDistance)
        {
            d = BattleController.stageProgress.goalDistance - BattleController.travel;
        }
        BattleController.travel += d;
        lastScroll = d;
        for (int i = 0; i < canvas.getSprites().getCount(); i++)
        {
            ((Settings)ResourceLoader.sprites.elementAt(i)).x -= d;
        }
        for (int i = 0; i < canvas.getSprites().getShotCount(); i++)
        {
            ((Shot)ResourceLoader.effects.elementAt(i)).x -= d;
        }
        if (GameObjects.items != null)
        {
            for (int i = 0; i < GameObjects.items.size(); i++)
            {
                ((Shot)GameObjects.items.elementAt(i)).x -= d;
            }
        }
    }

    /** Locks (1) or frees (0) the camera; a lock drops any scroll the hero has built up. */
    public void setCamera(int mode)
    {
        cameraMode = mode;
        Config.scrollOffset = 0;
    }

    /**
     * The frame's last layer: the flash colour over the whole screen, black strips over the
     * edge the shake uncovered; then the shake and flash count down and the offsets return to 0.
     */
    public void render()
    {
        if (flashFrames > 0)
        {
            if ((flashColor >>> 24) != 0)
            {
                if (flashRow[0] != flashColor)
                {
                    for (int i = 0; i < 240; i++)
                    {
                        flashRow[i] = flashColor;
                    }
                }
                // drawRGB must stay inside the display (a smaller screen throws)
                int w = Math.min(240, canvas.getWidth());
                int h = Math.min(320, canvas.getHeight());
                for (int y = 0; y < h; y++)
                {
                    Drawer.graphics.drawRGB(flashRow, 0, 240, 0, y, w, 1, true);
                }
            }
            flashFrames--;
        }
        if (shakeX != 0 || shakeY != 0)
        {
            Drawer.graphics.setColor(0, 0, 0);
            if (shakeX > 0)
            {
                Drawer.graphics.fillRect(0, 0, shakeX, 320);
            } else
            if (shakeX < 0)
            {
                Drawer.graphics.fillRect(240 + shakeX, 0, -shakeX, 320);
            }
            if (shakeY > 0)
            {
                Drawer.graphics.fillRect(0, 0, 240, shakeY);
            } else
            if (shakeY < 0)
            {
                Drawer.graphics.fillRect(0, 320 + shakeY, 240, -shakeY);
            }
        }
        if (shakeFrames > 0)
        {
            shakeFrames--;
        }
        shakeX = 0;
        shakeY = 0;
        Drawer.drawOffsetX = 0;
        Drawer.drawOffsetY = 0;
    }

    /** Shakes the screen for the given number of frames (a running longer shake is kept). */
    public void shake(int frames)
    {
        if (frames > shakeFrames)
        {
            shakeFrames = frames;
        }
    }

    /**
     * Lays an ARGB colour over the screen for FLASH_FRAMES frames, e.g. 0x7f000000 dims it by
     * half. A colour with alpha 0 shows nothing and ends a running flash.
     */
    public void flash(int argb)
    {
        flashColor = argb;
        flashFrames = (argb >>> 24) != 0 ? FLASH_FRAMES : 0;
    }

    /**
     * The hero stops where he is: no held move, no hit blink, no scroll built
     * up, and no new action until play resumes (resumeBattle raises pending again).
     */
    public void stopHero()
    {
        Block hero = BattleController2.hero;
        // hero.timer stays: the death/victory pose was just set with timer 1, which keeps the
        // play frame from putting him back to 'S' (BattleController reads it as hero.timer)
        hero.blinking = 0;
        Config.scrollOffset = 0;
        BattleController.pending = false;
        BattleController2.hasPending = false;
    }

    /** Drops the hero's projectiles and the enemies' shots in flight; pickups keep falling. */
    public void clearShots()
    {
        canvas.getHeroController().clearActions();
        for (int i = 0; i < canvas.getSprites().getShotCount(); i++)
        {
            if (isEnemyShot((Shot)ResourceLoader.effects.elementAt(i)))
            {
                canvas.getSprites().removeShot(i);
                i--;
            }
        }
    }

    /**
     * Ends every running effect: the sparks, the flash and the shake, BallScene's shockwaves,
     * balls and visitor.
     */
    public void clearEffects()
    {
        effects.removeAllElements();
        flashFrames = 0;
        shakeFrames = 0;
        shakeX = 0;
        shakeY = 0;
        Drawer.drawOffsetX = 0;
        Drawer.drawOffsetY = 0;
        BallScene balls = canvas.getBallScene();
        balls.stopWaves();
        balls.initBalls();
        balls.removeVisitor();
        balls.stopShake();
    }

    /**
     * Play of the stage stops (death, victory, or a bonus game starting): the stage clock holds,
     * so running out of time cannot end it again, and a special move in progress ends.
     * update() lets the clock run again once play goes on.
     */
    public void endStage()
    {
        GameFlags.timerPaused = 1;
        BattleController2.passCount = 0;
        BattleController2.sideShift = 0;
        lastScroll = 0;
    }

    /**
     * Forgets the keys of the old screen: the held key and the queued key events, so nothing
     * pressed before a dialog or result screen acts after it.
     */
    public void resetInput()
    {
        canvas.getBattleController().clearHeldKey();
        BallScene.resetPending = true;
        BallScene.busy = false;
    }

    /** life out of maxLife as a 0..59 bar, as the hero's hp bar; 0 when maxLife is not positive. */
    public int barLength(int life, int maxLife)
    {
        if (maxLife <= 0)
        {
            return 0;
        }
        return canvas.getBattleController().scaleX(life, maxLife);
    }

    /** A random frame 0..n-1 of an effect animation. */
    public int randomFrame(int n)
    {
        return BallScene.seededRandom(0, n);
    }

    /**
     * A special move has run its passes: its repetition counter and side shift start over, so
     * the next special plays in full.
     */
    public void endSpecial()
    {
        BattleController2.passCount = 0;
        BattleController2.sideShift = 0;
        BattleController2.hero.finished = 0;
    }

    /**
     * The impact frame of a special move: a burst in front of the hero, a short white flash and
     * a shake.
     */
    public void spawnEffect()
    {
        Block hero = BattleController2.hero;
        app.data.Config player = BattleController2.character;
        int x = hero.x + player.xOffset + (hero.side == 'L' ? -10 : player.width + 10);
        addEffect(x, hero.y - 20, 2);
        flash(0x60FFFFFF);
        shake(6);
    }
}
