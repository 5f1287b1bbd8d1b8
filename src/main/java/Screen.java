/*
 * Screen is the full-screen canvas the game draws on and the thread that drives it. start keeps
 * the game and spawns a thread whose run asks for one repaint per pass and then sleeps frameDelay
 * milliseconds. Paint calls and key events go straight to BallGame, keys along with their game
 * action. The loop stops when App.screen no longer points here, or when the game reports result 3,
 * which ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen extends Canvas implements Runnable
{
    // how many level pictures ship: /k1.hex .. /k<backgroundCount>.hex
    public static final int backgroundCount = 3;
    public static int frameDelay = 5;
    public final App app;
    public BallGame game;

    public Screen(final App app) {
        this.app = app;
        this.setFullScreenMode(true);
    }

    public static final void setFrameDelay(final int delay) {
        Screen.frameDelay = delay;
    }

    public static final int getFrameDelay() {
        return Screen.frameDelay;
    }

    public final void start(final BallGame game) {
        this.game = game;
        new Thread(this).start();
    }

    // repaints the game every frame until it quits or the MIDlet is destroyed
    public final void run() {
        while (App.screen == this) {
            // Result 3 means quit: App.screen is cleared before notifyDestroyed so no other loop
            // pass runs.
            if (this.game.getResultCode() == 3) {
                App.screen = null;
                this.app.notifyDestroyed();
                return;
            }
            this.repaint();
            // Blocks until the pending paint has run, so a pass's frame is drawn before the sleep.
            this.serviceRepaints();
            try {
                Thread.sleep(Screen.frameDelay);
            }
            catch (final InterruptedException e) {
                return;
            }
        }
    }

    public final void paint(final Graphics graphics) {
        this.game.paint(graphics);
    }

    public final void keyPressed(final int keyCode) {
        this.game.onKey(keyCode, this.getGameAction(keyCode));
    }

    public final void keyReleased(final int keyCode) {
        this.game.onKeyReleased(keyCode, this.getGameAction(keyCode));
    }

    public final void hideNotify() {
        // Raised whenever the canvas leaves the display, for example when another screen is shown
        // over it.
        App.interrupted = true;
    }
}
