/*
 * Visibility events reach GameData only while GameData.ignoreNotify is clear: showing calls
 * startGame and hiding calls pauseGame(true), and a size change resizes the frame buffer through
 * setBufferSize.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The game's full-screen canvas. Its thread runs GameData's frame loop, and it hands paint,
// key, pointer, command and visibility events to GameData.
public final class GameLoop extends Canvas implements Runnable, CommandListener {

    public GameLoop() {
        // Full-screen mode can change the canvas size, which arrives through sizeChanged and so
        // resizes GameData's buffer.
        setFullScreenMode(true);
        setCommandListener(this);
    }

    public void run() {
        GameData.runLoop();
    }

    protected void paint(Graphics g) {
        GameData.paintFrame(g);
    }

    protected void keyPressed(int keyCode) {
        GameData.handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        GameData.handleKey(keyCode, false);
    }

    protected void pointerPressed(int x, int y) {
        GameData.handlePress(x, y);
    }

    protected void pointerReleased(int x, int y) {
        GameData.handleRelease(x, y);
    }

    protected void pointerDragged(int x, int y) {
        GameData.handleDrag(x, y);
    }

    public void commandAction(Command c, Displayable d) {
        GameData.handleCommand(c);
    }

    protected void showNotify() {
        // While GameData.ignoreNotify is set, becoming visible does not call startGame.
        if (!GameData.ignoreNotify) {
            GameData.startGame();
        }
    }

    protected void hideNotify() {
        // Likewise, hiding does not pause the game while ignoreNotify is set.
        if (!GameData.ignoreNotify) {
            GameData.pauseGame(true);
        }
    }

    protected void sizeChanged(int w, int h) {
        GameData.setBufferSize(w, h);
    }

    // Hands the URL to the phone, then ends the MIDlet.
    static void openUrl(GameMIDletFAMGUY midlet, String url) {
        // A ConnectionNotFoundException is swallowed, so the MIDlet ends whether or not the phone
        // could handle the URL.
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
        midlet.notifyDestroyed();
    }
}
