/*
 * Starts the game as a MIDlet: the constructor creates the canvas, makes it current and runs it on
 * its own thread. startApp forwards to showNotify, pauseApp closes the sound player, and quit ends
 * the MIDlet through destroyApp.
 */
package app.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MoApp extends MIDlet {

    private Display display;
    private MainCanvas game;

    public MoApp() {
        this.display = Display.getDisplay(this);
        this.game = new MainCanvas(this);
        this.display.setCurrent(this.game);
        this.display = Display.getDisplay(this);
        this.game.thread = new Thread(this.game);
        this.game.thread.start();
    }

    protected void startApp() {
        this.game.showNotify();
    }

    public void pauseApp() {
        this.game.getSoundManager().closePlayer();
    }

    public void destroyApp(boolean unconditional) {
        this.display.setCurrent(null);
        notifyDestroyed();
    }

    public void quit() {
        destroyApp(false);
    }

}
