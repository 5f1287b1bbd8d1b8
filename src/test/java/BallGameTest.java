/*
 * JUnit tests that boot App in a headless MicroEmulator before each test and destroy it
 * afterwards, unless the test has already ended it. Every look at or change to the game is wrapped
 * in read or check. These queue the code on the event thread with callSerially, wait up to ten
 * seconds, and rethrow any failure there as an AssertionError on the test thread. waitFor repeats
 * such a read until its condition holds. Keys go in through the emulator's display access the way
 * the phone would send them. frame and simulate step the game by hand with a chosen elapsed time,
 * so the results don't depend on the real clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The game played on the MIDlet App as MicroEmulator starts it (no display, record
// stores in memory). The game runs its own loop: every look at it or change to it goes through the
// phone's event thread, between two frames.
public class BallGameTest
{
    /**
     * Canvas.FIRE is 8, the highest of the game actions UP, LEFT, RIGHT, DOWN and FIRE, so hold
     * treats 1..8 as actions.
     */
    static final int FIRE = Canvas.FIRE;
    App app;
    BallGame game;
    Image screen;

    interface Step
    {
        void run() throws Exception;
    }

    @Before
    public void start() throws Exception {
        // The tests read App's statics directly, so the MIDlet is loaded through the test's own
        // class loader.
        Headless.main(new String[] { "--usesystemclassloader", "App" });
        this.started();
    }

    @After
    public void stop() throws Exception {
        // The quit test has already ended the MIDlet by this point, so destroyApp is sent only to
        // an App that is still running.
        if (MIDletBridge.getCurrentMIDlet() instanceof App) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    void started() throws Exception {
        this.app = (App) MIDletBridge.getCurrentMIDlet();
        this.game = App.screen.game;
        // An off-screen 176 by 220 image that frame draws into, so frames run by hand leave the
        // display alone.
        this.screen = Image.createImage(BallGame.screenWidth, BallGame.screenHeight);
        // The screen is current only once startApp has finished.
        this.waitFor("the game shows", () -> Display.getDisplay(this.app).getCurrent() == App.screen);
    }

    <T> T read(final Callable<T> job) throws Exception {
        // Slot 0 carries the job's value and slot 1 any Throwable, so assertion failures raised on
        // the event thread reach the test thread.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(this.app).callSerially(() -> {
            try {
                result[0] = job.call();
            }
            catch (final Throwable e) {
                result[1] = e;
            }
            done.countDown();
        });
        assertTrue("the event thread answers", done.await(10, TimeUnit.SECONDS));
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        @SuppressWarnings("unchecked") final T t = (T) result[0];
        return t;
    }

    void check(final Step step) throws Exception {
        this.read(() -> {
            step.run();
            return null;
        });
    }

    void waitFor(final String what, final Callable<Boolean> condition) throws Exception {
        // Up to 2000 polls, 5 ms apart, before the test fails with the given message.
        for (int i = 0; !this.read(condition); ++i) {
            assertTrue(what, i < 2000);
            Thread.sleep(5);
        }
    }

    // a key as the phone hands it to the canvas: a game action (1..8) or a key code
    void hold(final int key, final boolean release) throws Exception {
        // Game actions are turned into the device's key code; anything else, such as KEY_STAR (42)
        // or the soft keys -6 and -7, is sent as it is.
        final int code = key > 0 && key <= FIRE ? App.screen.getKeyCode(key) : key;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // Without the release, the key stays held, so the game's own loop keeps acting on it frame
        // after frame.
        if (release) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            // The empty job lets the event thread catch up with the key events before the test
            // goes on.
            this.check(() -> { });
        }
    }

    void press(final int key) throws Exception {
        this.hold(key, true);
    }

    // one frame of the game's loop, `ms` milliseconds (at most 100) after the last one
    void frame(final int ms) {
        // Moving lastTime back by ms makes drawFrame see exactly that much time pass.
        this.game.lastTime = System.currentTimeMillis() - ms;
        this.game.drawFrame(this.screen.getGraphics());
    }

    // the level runs and its hoop has slid in
    void play() throws Exception {
        this.press(FIRE);
        this.waitFor("the level starts", () -> this.game.state == 2);
        // Game values are 16.16 fixed point, as the tests' shifts show; 3 << 16 is enough for the
        // hoop to reach hoopX 0, as the test below checks.
        this.check(() -> this.game.updateHoop(3 << 16));
    }

    static int[] pixels(final Image image) {
        final int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void startShowsTheIntroOfTheCurrentLevel() throws Exception {
        assertEquals(176, BallGame.screenWidth);
        assertEquals(220, BallGame.screenHeight);
        this.check(() -> {
            assertEquals(0, this.game.state);
            assertEquals(1, this.game.level);
            // Each level takes three entries: level 1's ammo is at 4 and its seconds at 5, level
            // 2's ammo at 7, and the last level's ammo sits three entries from the end with its
            // trail length two entries later.
            assertEquals(BallGame.levelData[4], this.game.ammo);
            assertEquals(BallGame.levelData[5], this.game.timeLeft >> 16);
            // Pixel (x, y) of the 176-wide buffer is at y * 176 + x; column 60 is sampled at rows
            // 5, 40 and 210.
            final int[] back = pixels(BallGame.backBuffer);
            final int sky = back[40 * 176 + 60];
            assertNotEquals("top strip", sky, back[5 * 176 + 60]);
            assertNotEquals("floor", sky, back[210 * 176 + 60]);
        });
    }

    @Test
    public void fireStartsTheTimerAndTheHoopSlidesIn() throws Exception {
        this.check(() -> assertTrue("the hoop waits beyond the wall", this.game.hoopX < 0));
        this.press(FIRE);
        this.waitFor("the level starts", () -> this.game.state == 2);
        final long start = this.read(() -> this.game.timeLeft);
        this.waitFor("the timer counts down", () -> this.game.timeLeft < start);
        this.check(() -> {
            this.game.updateHoop(3 << 16);
            assertEquals(0, this.game.phase);
            assertEquals(0, this.game.hoopX);
            assertTrue(this.game.hoopY >= 20 && this.game.hoopY < BallGame.groundY);
        });
    }

    @Test
    public void arrowsAimAndFireThrowsTheBallThatComesToRest() throws Exception {
        this.play();
        final long power = this.read(() -> this.game.power);
        final long angle = this.read(() -> this.game.tilt);
        this.hold(Canvas.UP, false);
        // The key is held across frames of the game's own loop until the value moves, then press
        // releases it.
        this.waitFor("UP adds power", () -> this.game.power < power);
        this.press(Canvas.UP);
        this.hold(Canvas.LEFT, false);
        this.waitFor("LEFT turns the aim", () -> this.game.tilt > angle);
        this.press(Canvas.LEFT);
        this.check(() -> {
            // The sum of the two values serves as a fingerprint of the aim; a frame after both
            // keys are released must leave it unchanged.
            final long aim = this.game.power + this.game.tilt;
            this.frame(100);
            assertEquals("keys released", aim, this.game.power + this.game.tilt);
            int trail = 0;
            for (final int pixel : pixels(this.screen)) {
                // Alpha is masked off before the colour is compared.
                trail += (pixel & 0xFFFFFF) == 0xC00000 ? 1 : 0;
            }
            assertTrue("the aiming trail shows", trail > 0);
        });
        this.press(FIRE);
        this.waitFor("the ball flies", () -> this.game.subState == 2);
        this.check(() -> {
            final long x = this.game.posX;
            assertTrue(this.game.velY < 0);
            // simulate steps the ball without drawing and returns true once it rests; 10000 steps
            // is the cap.
            for (int step = 0; !this.game.simulate(null, 1966); ++step) {
                assertTrue("the ball comes to rest", step < 10000);
            }
            assertNotEquals(x, this.game.posX);
        });
        this.waitFor("the ball can be thrown again", () -> this.game.subState == 0);
    }

    @Test
    public void aBasketTakesABallAwayAndTheHoopComesBackOnTheOtherSide() throws Exception {
        this.play();
        this.check(() -> {
            final int ammo = this.game.ammo;
            // The ball is placed over the target 20 px above the hoop, falling at 100 px/s and
            // marked as flying.
            this.game.posX = (long) this.game.targetX << 16;
            this.game.posY = (long) (this.game.hoopY - 20) << 16;
            this.game.velY = 100L << 16;
            this.game.subState = 2;
            // Up to 80 frames of 100 ms, stopping as soon as side changes.
            for (int i = 0; i < 80 && this.game.side == 0; ++i) {
                this.frame(100);
            }
            assertEquals(ammo - 1, this.game.ammo);
            assertEquals(1, this.game.side);
        });
    }

    // the hoop has slid out after the level's last basket
    void lastBasket() throws Exception {
        this.check(() -> {
            // With one ball left, this basket is the level's last.
            this.game.ammo = 1;
            this.game.phase = 4;
            for (int i = 0; i < 4; ++i) {
                this.game.updateHoop(0L);
            }
        });
    }

    @Test
    public void theLastBasketWinsTheLevelAndFireLeadsToTheNext() throws Exception {
        this.play();
        this.lastBasket();
        this.check(() -> {
            assertEquals(4, this.game.state);
            assertEquals(2, App.currentLevel);
            // Level 1's best time goes in slot 0 as whole seconds left, and the stored level has
            // already moved to 2 before FIRE.
            assertEquals(this.game.timeLeft >> 16, BallGame.bestTimes[0]);
        });
        this.press(FIRE);
        // The picture is 176 wide, the full screen width.
        this.check(() -> assertEquals("the won level's picture", 176, this.game.resultSprite.width));
        this.press(FIRE);
        this.waitFor("the next level's intro", () -> this.game.state == 0 && this.game.level == 2);
        this.check(() -> assertEquals(BallGame.levelData[7], this.game.ammo));
    }

    @Test
    public void timeUpRestartsTheLevel() throws Exception {
        this.play();
        this.check(() -> this.game.timeLeft = 0L);
        this.waitFor("time up", () -> this.game.state == 8);
        this.press(FIRE);
        this.waitFor("the same level again", () -> this.game.state == 0);
        this.check(() -> {
            assertEquals(1, this.game.level);
            assertEquals(BallGame.levelData[5], this.game.timeLeft >> 16);
        });
    }

    @Test
    public void softKeysPauseResumeAndQuitAndAHiddenGamePauses() throws Exception {
        this.play();
        // -6 toggles between running (2) and paused (3).
        this.press(-6);
        this.check(() -> assertEquals("paused", 3, this.game.state));
        this.press(-6);
        this.check(() -> assertEquals("resumed", 2, this.game.state));
        // Showing another Displayable hides the canvas, which calls hideNotify.
        Display.getDisplay(this.app).setCurrent(new Form("call"));
        Display.getDisplay(this.app).setCurrent(App.screen);
        this.waitFor("paused when hidden", () -> this.game.state == 3);
        this.press(-6);
        // The phone's pause reaches the game through App.pauseApp.
        MIDletBridge.getMIDletAccess().pauseApp();
        this.waitFor("paused by the phone", () -> this.game.state == 3);
        // -7 quits, so the poll below waits until the emulator no longer holds this App.
        this.press(-7);
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == this.app; ++i) {
            assertTrue("the MIDlet ends", i < 2000);
            Thread.sleep(5);
        }
    }

    @Test
    public void levelAndBestTimesAreReadBackAtTheNextStart() throws Exception {
        this.check(() -> {
            // Slot 2 belongs to level 3, which two advances from level 1 reach.
            BallGame.bestTimes[2] = 75;
            this.game.advanceLevel();
            this.game.advanceLevel();
        });
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // Resetting the statics means only the record store can bring the level and the times
        // back.
        App.currentLevel = 1;
        BallGame.initBest();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        this.started();
        this.check(() -> {
            assertEquals(3, this.game.level);
            assertEquals(75, BallGame.bestTimes[this.game.levelIndex]);
        });
    }

    @Test
    public void starSkipsTheLevelOnlyInCheatMode() throws Exception {
        // Without cheat mode the star leaves the intro, state 0, unchanged.
        this.press(Canvas.KEY_STAR);
        this.check(() -> assertEquals("no skip", 0, this.game.state));
        Config.cheatMode = true;
        try {
            this.press(Canvas.KEY_STAR);
            this.check(() -> assertEquals("level complete", 4, this.game.state));
            this.check(() -> assertEquals(2, this.game.level));
        }
        finally {
            // cheatMode is static and shared, so it is reset even when an assertion fails.
            Config.cheatMode = false;
        }
    }

    // the phase after one 50 ms frame of a ball thrown at x, dy px from the rim
    int throughRim(final int x, final int dy, final long velY) {
        // phase starts at 0, so any change comes from this one frame.
        this.game.phase = 0;
        this.game.subState = 2;
        this.game.posX = (long) x << 16;
        this.game.posY = (long) (this.game.hoopY + dy) << 16;
        this.game.velX = 0L;
        this.game.velY = velY << 16;
        this.frame(50);
        return this.game.phase;
    }

    @Test
    public void onlyABallFallingAcrossTheRimScores() throws Exception {
        this.play();
        this.check(() -> {
            final int x = this.game.targetX;
            // Worked cases: 8 px left of the target and 5 px above the rim falling at 300 px/s
            // gives phase 2; 30 px to the right, or 5 px below and rising, leaves 0.
            assertEquals("across the rim", 2, this.throughRim(x - 8, -5, 300));
            assertEquals("beside the rim", 0, this.throughRim(x + 30, -5, 300));
            assertEquals("rising through it", 0, this.throughRim(x - 8, 5, -300));
        });
    }

    // the velocity after one step of a ball at x, y moving at vx, vy px/s
    long[] step(final int x, final int y, final long vx, final long vy) {
        this.game.posX = (long) x << 16;
        this.game.posY = (long) y << 16;
        this.game.velX = vx << 16;
        this.game.velY = vy << 16;
        this.game.simulate(null, 1966);
        // Shifting right by 16 gives whole px/s again.
        return new long[] { this.game.velX >> 16, this.game.velY >> 16 };
    }

    @Test
    public void wallsAndFloorSendTheBallBackSlower() throws Exception {
        this.check(() -> {
            final long left = this.step(16, 100, -200, 0)[0];
            final long right = this.step(BallGame.rightWall, 100, 200, 0)[0];
            final long floor = this.step(88, BallGame.floorY - 1, 0, 200)[1];
            assertTrue("left wall", left > 0 && left < 200);
            assertTrue("right wall", right < 0 && right > -200);
            assertTrue("floor", floor < 0 && floor > -200);
            // a glancing hit at 30 px/s into the wall or floor loses under a tenth of it
            assertTrue("glancing wall", this.step(16, 100, -30, 200)[0] >= 27);
            assertTrue("glancing floor", this.step(88, BallGame.floorY, 200, 21)[1] <= -27);
        });
    }

    @Test
    public void sineCoversItsFourQuarters() throws Exception {
        for (int i = 0; i < 64; ++i) {
            final int v = BallGame.sinTable[i];
            // With 256 steps per turn, i = 10 checks angles 10, 117, 138 and 245: the second
            // quarter mirrors the first, and the second half is the first half negated.
            assertEquals(v, this.game.sinOf(i << 16));
            assertEquals(v, this.game.sinOf(127 - i << 16));
            assertEquals(-v, this.game.sinOf(128 + i << 16));
            assertEquals(-v, this.game.sinOf(255 - i << 16));
        }
        // 126 is the table's peak, reached at a quarter turn.
        assertEquals(126, this.game.cosOf(0));
    }

    @Test
    public void aNewBestTimeOnlyWhenItBeatsTheStoredOne() throws Exception {
        this.play();
        // Each case is {stored, expected} with 40 s left: a stored 40 stays 40 with phase 0, while
        // a stored 30 is beaten, becomes 40 and sets phase 9.
        final int[][] cases = { { 40, 40 }, { 30, 40 } };
        for (final int[] c : cases) {
            this.check(() -> {
                BallGame.bestTimes[0] = c[0];
                this.game.timeLeft = 40L << 16;
            });
            this.lastBasket();
            this.check(() -> {
                assertEquals(c[1], BallGame.bestTimes[0]);
                assertEquals("new record", c[1] > c[0] ? 9 : 0, this.game.phase);
            });
        }
    }

    @Test
    public void levelsPastTheLastPlayTheLastLevelsData() throws Exception {
        this.check(() -> {
            this.game.level = 99;
            // Level 99 is past the table, so the last level's entries and the last best-time slot
            // are used.
            this.game.resetLevel(true);
            final int last = BallGame.levelData.length - 3;
            assertEquals(BallGame.levelData[last], this.game.ammo);
            assertEquals(BallGame.levelData[last + 2], this.game.trailLength);
            assertEquals(BallGame.bestTimes.length - 1, this.game.levelIndex);
        });
    }

    @Test
    public void spritesReadTheirFramesMirrorAndColourLayers() throws Exception {
        final byte[] data = App.loadResource("/k22.hex", false);
        final Sprite font = Sprite.load("/k22.hex", 0);
        // The header's first byte is the frame count, followed by a width and a height byte for
        // each frame.
        assertEquals(data[0], font.frames.length);
        for (int i = 0; i < data[0]; ++i) {
            assertEquals(data[1 + 2 * i], font.frames[i].getWidth());
            assertEquals(data[2 + 2 * i], font.frames[i].getHeight());
        }
        final int w = Sprite.load("/k21.hex", 0).width;
        final int[] hoop = pixels(Sprite.load("/k21.hex", 0).frames[1]);
        final int[] mirrored = pixels(Sprite.load("/k21.hex", 32).frames[1]);
        for (int i = 0; i < hoop.length; ++i) {
            // Pixel i sits at column i % w of the row starting at i - i % w, and mirroring sends
            // it to column w - 1 - i % w; with w = 10 and i = 13 that is 10 + 9 - 3 = 16.
            assertEquals(hoop[i], mirrored[i - i % w + w - 1 - i % w]);
        }
        final int picture = pixels(Sprite.loadPicture(1, 64).frames[0])[0] & 0xFFFFFF;
        Sprite.layerType = 1;
        Sprite.layerShift = 1;
        // 4160 is 4096 | 64, a colour layer of picture 1; 5184 adds 1024 to darken it as well.
        final int turned = pixels(new Sprite(4160, 1).frames[0])[0] & 0xFFFFFF;
        // One turn moves each channel up a byte: 0x123456 becomes 0x345612.
        assertEquals((picture << 8 | picture >> 16) & 0xFFFFFF, turned);
        // A shift of 1 halves each channel, and 0x7F7F7F keeps bits from spilling into the channel
        // below.
        assertEquals(turned >> 1 & 0x7F7F7F, pixels(new Sprite(5184, 1).frames[0])[0] & 0xFFFFFF);
    }
}
