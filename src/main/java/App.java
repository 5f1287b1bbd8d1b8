/*
 * App is the MIDlet: the first startApp builds the Screen, loads the banner sprite and the saved
 * progress, then creates the BallGame and starts the Screen's loop thread. Later calls only make
 * that Screen current again. Its static fields hold the state the rest of the game shares: the
 * current Screen (cleared to end the loop), the level reached, and a flag raised when the phone
 * pauses or hides the game. Progress lives in one record of the BallGame store: an int level
 * followed by whatever BallGame.saveBest writes, and loadProgress reads it back in that same
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class App extends MIDlet
{
    public static final String storeName = "BallGame";
    // the game's texts by id; ids that nothing reads stay empty
    public static final String[] texts = {
        "Resume", "", "", "", "", "Level", "Press FIRE", "Level complete!",
        "Time up!", "Loading...", "Record", "New record!", "", "", "Quit"
    };
    public static final Random randomizer = new Random();
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Screen screen;
    public static Sprite banner;
    public static int currentLevel = 1;
    /**
     * Raised by pauseApp and by Screen.hideNotify; nothing in this class lowers it.
     */
    public static boolean interrupted;
    public BallGame game;

    public final void startApp() {
        // startApp runs again after every pause; only the first call builds the screen and the
        // game, so resuming keeps the running game and its thread.
        if (this.game == null) {
            App.screen = new Screen(this);
            App.banner = Sprite.load("/k24.hex", 0);
            // Sets App.currentLevel and the best times before the game is created.
            App.loadProgress();
            this.game = new BallGame();
            App.screen.start(this.game);
        }
        Display.getDisplay(this).setCurrent(App.screen);
    }

    public final void pauseApp() {
        App.interrupted = true;
    }

    public final void destroyApp(final boolean unconditional) {
        // Clearing App.screen is what ends Screen.run, which loops only while App.screen is its
        // own canvas; a screen that belongs to another App instance is left alone.
        if (App.screen != null && App.screen.app == this) {
            App.screen = null;
        }
    }

    public static final int getScreenWidth() {
        return App.screen.getWidth();
    }

    public static final int getScreenHeight() {
        return App.screen.getHeight();
    }

    public static final byte[] loadResource(final String name, final boolean flag) {
        // the caller's flag changes nothing here: every resource is read whole
        try {
            final InputStream in = App.class.getResourceAsStream(name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            // Copies 1024-byte chunks until read returns -1. A missing resource gives a null
            // stream, and that or any read error becomes the RuntimeException below, which names
            // the resource.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (final Exception e) {
            throw new RuntimeException(new StringBuffer().append("cannot read ").append(name).toString());
        }
    }

    public static final int random(final int n) {
        // Returns a value from 0 to n - 1; n must be positive, or Random throws.
        return App.randomizer.nextInt(n);
    }

    public static final String getText(final int id) {
        // Ids outside 0..14 throw ArrayIndexOutOfBoundsException.
        return App.texts[id];
    }

    // draws s with its top-left at x, y (x 10000 centres it) and returns its width;
    // a null Graphics only measures
    public static final int drawText(final Graphics graphics, final String s, final int x, final int y) {
        final int width = App.font.stringWidth(s);
        if (graphics != null) {
            // The subtraction binds before the shift: with a text 60 pixels wide on the 176-pixel
            // screen, left = (176 - 60) >> 1 = 58.
            final int left = (x == 10000) ? (BallGame.screenWidth - width >> 1) : x;
            graphics.setFont(App.font);
            graphics.setColor(0x000000);
            // A black copy one pixel down and right is drawn first, then the white text over it,
            // giving a drop shadow.
            graphics.drawString(s, left + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(s, left, y, Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }

    // the level reached and the best times, as saveProgress wrote them
    public static final void loadProgress() {
        // Stays false when the store is empty or anything fails, so the game falls back to level 1
        // and fresh best times.
        boolean stored = false;
        try {
            final RecordStore store = RecordStore.openRecordStore(App.storeName, true);
            if (store.getNumRecords() > 0) {
                // Id 1 is the first record a RecordStore ever adds, which is the one saveProgress
                // creates.
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                App.currentLevel = in.readInt();
                BallGame.loadBest(in);
                stored = true;
            }
            store.closeRecordStore();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        if (!stored) {
            App.currentLevel = 1;
            BallGame.initBest();
        }
    }

    public static final void saveProgress() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The write order must match loadProgress: the level int first, then the best times.
            out.writeInt(App.currentLevel);
            BallGame.saveBest(out);
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(App.storeName, true);
            // The first save adds the record and later saves overwrite record 1, so the store
            // keeps a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
