/*
 * Runs one screen of a ball-throwing game on an MIDP Canvas. The player sets an aim angle and a
 * power, launches the ball, and tries to drop it through a hoop that slides in from alternating
 * screen edges; each scored hoop uses one unit of ammo, against a countdown. paint is the
 * per-frame entry point and dispatches on state. During play it calls drawFrame, which measures
 * elapsed time, advances the hoop cycle in updateHoop, runs aiming or simulate, and draws over a
 * static back buffer that resetLevel builds. onKey and onKeyReleased only set flags, rates and
 * state, which the next paint acts on. Positions, velocities, time and angles are 16.16
 * fixed-point longs, and per-level best times are static and persist through saveBest and
 * loadBest.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallGame
{
    public static final int screenWidth = App.getScreenWidth();
    public static final int screenHeight = App.getScreenHeight();
    /**
     * Backgrounds cycle through this many variants, and level n uses variant 1 + (n - 1) %
     * levelCount.
     */
    public static final int levelCount = Screen.backgroundCount;
    /**
     * resetLevel reads this layout: bytes 0 to 3 configure the background layers, then each level
     * has three bytes giving ammo, starting seconds and trail length.
     */
    public static final byte[] levelData = App.loadResource("/k30.hex", false);
    /**
     * The ball is drawn 15 pixels left of and above its centre, so x <= 15 and x >= rightWall are
     * the side-wall contacts tested in simulate.
     */
    public static final int rightWall = screenWidth - 15;
    // first quarter of a sine wave, scaled to 0..126
    public static final byte[] sinTable = new byte[] {
        0x00, 0x03, 0x06, 0x09, 0x0c, 0x0f, 0x12, 0x15,
        0x18, 0x1b, 0x1e, 0x21, 0x24, 0x27, 0x2a, 0x2d,
        0x30, 0x33, 0x36, 0x39, 0x3b, 0x3e, 0x41, 0x43,
        0x46, 0x49, 0x4b, 0x4e, 0x50, 0x52, 0x55, 0x57,
        0x59, 0x5b, 0x5e, 0x60, 0x62, 0x64, 0x66, 0x67,
        0x69, 0x6b, 0x6c, 0x6e, 0x70, 0x71, 0x72, 0x74,
        0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x7b, 0x7b,
        0x7c, 0x7d, 0x7d, 0x7e, 0x7e, 0x7e, 0x7e, 0x7e
    };
    /**
     * Upper bound on hoop heights: phase 5 of updateHoop picks hoopY as 20 plus a random value
     * limited by this line.
     */
    public static final int groundY = screenHeight - 58;
    /**
     * Bounce line for the ball centre. simulate reflects the ball here and mirrors any overshoot
     * back above it.
     */
    public static final int floorY = screenHeight - 24;
    /**
     * The shadow stays at this fixed y whatever the ball's height.
     */
    public static final int shadowY = floorY - 14;
    /**
     * Rim collision points as {x offset from the hoop's outer screen edge, y offset below hoopY}
     * in pixels. updatePegPoints turns them into 16.16 screen positions in pegPoints.
     */
    public static final long[][] pegs = {
        {2L, 2L},
        {10L, 2L},
        {42L, 2L}
    };
    /**
     * One-based level number, advanced together with App.currentLevel in advanceLevel.
     */
    public int level = App.currentLevel;
    /**
     * Screen state: 0 intro, 1 starting, 2 playing, 3 paused, 4 level complete, 5 result picture,
     * 7 and 6 loading and reload, 8 time up, 9 restart the same level.
     */
    public int state = 0;
    public String recordText;
    public String levelText;
    public String timeUpText;
    public String newRecordText;
    public String levelCompleteText;
    public String continueText;
    public String loadingText;
    public String leftLabel;
    public String rightLabel;
    /**
     * pauseGame stores this and resumeRun or finishRun restores it, because the paused screen
     * switches to a slow blink delay.
     */
    public int savedFrameDelay;
    public Sprite clockSprite = null;
    public Sprite digitFont = null;
    public boolean blink;
    public boolean dirty = true;
    /**
     * Stays 0 while playing. finishRun sets 3, and getResultCode reports it.
     */
    public int resultCode = 0;
    public int savedState;
    public boolean upHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean downHeld;
    /**
     * Per-frame increments for power changes. They grow while a key is held and are zeroed on
     * release.
     */
    public long upRate;
    public long downRate;
    /**
     * Created once by resetLevel and shared by every instance. backBuffer holds the static scene
     * that is copied to the screen at the start of each frame.
     */
    public static Graphics backGraphics;
    public static Graphics ammoGraphics;
    /**
     * A 48-pixel-wide copy of the clean background behind the ammo icons. drawAmmo pastes it back
     * to erase the old icons before drawing the current count.
     */
    public static Image ammoBackground;
    public static Image backBuffer;
    /**
     * Best remaining seconds per level. 0 means no record, and the intro screen then shows no
     * record line.
     */
    public static int[] bestTimes;
    /**
     * Remaining time in 16.16 seconds. drawFrame subtracts the elapsed time of each playing frame.
     */
    public long timeLeft;
    /**
     * Hoops still to score. Aiming stops at 0, and the level completes through phases 6 to 8.
     */
    public int ammo;
    public Sprite ballSprite = null;
    public Sprite[] hoopSprites = new Sprite[2];
    public int hoopX;
    public int hoopY;
    public int hoopWidth;
    /**
     * Radius parameters matched index-for-index with pegs and used by bounceOffPeg.
     */
    public int[] pegSizes = { 8, 8, 4 };
    /**
     * Ball centre in 16.16 pixels, with y growing downward.
     */
    public long posX;
    public long posY;
    /**
     * 16.16 pixels per second. A negative velY moves upward.
     */
    public long velX;
    public long velY;
    public int maxSlideOffset;
    /**
     * Launch strength in 16.16, clamped to -45..-10 while aiming. More negative means a faster
     * throw, and the starting value is -17.5.
     */
    public long power;
    /**
     * Aim angle in 16.16 units of the 256-per-turn circle used by sinOf, clamped to ±50. At 0 the
     * throw goes straight up. Levels that show a trail start at -6.
     */
    public long tilt;
    /**
     * 16.16 fraction from 0 to 1 that shifts where the first trail dot appears, animating the
     * dotted path.
     */
    public long trailPhase;
    public int levelIndex;
    public long[][] pegPoints;
    public long leftRate;
    public long rightRate;
    public long lastTime;
    /**
     * How far, in 16.16 pixels, the hoop is pushed past its screen edge. 0 is fully in view and
     * maxSlideOffset is fully out.
     */
    public int slideOffset;
    /**
     * 0 puts the hoop at the left edge and 1 at the right. The value also indexes hoopSprites.
     */
    public int side;
    /**
     * 0 aiming, 1 launch requested by fire, 2 ball in flight until simulate reports that it has
     * settled.
     */
    public byte subState;
    public int trailLength;
    /**
     * Hoop cycle used by updateHoop: 0 resting, 1 sliding in, 2 scored, 3 sliding out, 4 ammo
     * spent, 5 switch side, 6 to 8 delayed end-of-level check, 9 new record.
     */
    public int phase;
    /**
     * Scoring point near the hoop's inner end. drawFrame compares the ball against this point and
     * a 20-pixel rim around it.
     */
    public int targetX;
    public Sprite resultSprite;
    
    public BallGame() {
        // One 16.16 point per peg, filled by updatePegPoints while the hoop slides.
        this.pegPoints = new long[BallGame.pegs.length][2];
        this.resetLevel(true);
    }
    
    /**
     * The slide speed grows with distance from the edge. At an offset of 10 pixels the step is 14,
     * so updateHoop moves the hoop 14 pixels per second of elapsed time.
     */
    public final int getSpeedStep() {
        return 4 + (this.slideOffset >> 16);
    }
    
    /**
     * Shrinks the velocity on a wall or floor hit but leaves its direction alone. The caller
     * negates the component afterwards.
     */
    public final void bounce(final boolean sideWall) {
        long speed = sqrtFixed(mulFixed(this.velX, this.velX) + mulFixed(this.velY, this.velY));
        // A resting ball would otherwise divide by zero when the direction is normalised.
        if (speed == 0L) {
            speed = 1L;
        }
        final long dirX = divFixed(this.velX, speed);
        final long dirY = divFixed(this.velY, speed);
        // damping = 0.5 + 0.5 × the squared direction component along the surface. Falling
        // straight onto the floor gives dirX = 0 and keeps half the speed; at 45 degrees dirX² =
        // 0.5, which keeps 0.75. For walls, dirY² plays the same role.
        final long damping = 32768L + (Math.min(Math.abs(dirX * (sideWall ? 0L : dirX)
                + dirY * (sideWall ? dirY : 0L) >> 16), 65536L) * 32768L >> 16);
        this.velX = this.velX * damping >> 16;
        this.velY = this.velY * damping >> 16;
    }
    
    /**
     * Reflects the velocity about the line from the peg to the ball when the ball lies within the
     * peg's reach.
     */
    public final void bounceOffPeg(final int peg, final int size, final Graphics graphics) {
        final long dx = this.posX - this.pegPoints[peg][0];
        final long dy = this.posY - this.pegPoints[peg][1];
        // Compares squared 16.16 distances. The limit in pixels² is 32 × (size + 2), so size 8
        // reaches about 17.9 pixels and size 4 about 13.9.
        if (mulFixed(dx, dx) + mulFixed(dy, dy) <= 32L * (size + 2) << 16) {
            final long distance = sqrtFixed(mulFixed(dx, dx) + mulFixed(dy, dy));
            final long normalX = divFixed(dx, distance);
            final long normalY = divFixed(dy, distance);
            final long dot = mulFixed(this.velX, normalX) + mulFixed(this.velY, normalY);
            final long projX = mulFixed(normalX, dot);
            final long projY = mulFixed(normalY, dot);
            // reflect only while moving towards the peg
            if (mulFixed(-projX, normalX) >= 0L) {
                // v − 2(v·n)n mirrors the velocity component that points along the normal.
                this.velX -= 2L * projX;
                this.velY -= 2L * projY;
                // 52428/65536 keeps 80% of the speed after each peg hit.
                this.velX = mulFixed(this.velX, 52428L);
                this.velY = mulFixed(this.velY, 52428L);
            }
        }
    }
    
    public final int cosOf(final int angle) {
        // 4194304 is 64 << 16, a quarter of the 256-unit turn.
        return this.sinOf(angle + 4194304);
    }
    
    // 16.16 fixed-point division
    private static final long divFixed(final long dividend, final long divisor) {
        return (dividend << 16) / divisor;
    }
    
    // 16.16 fixed-point multiplication
    private static final long mulFixed(final long a, final long b) {
        return a * b >> 16;
    }
    
    public final void showTimeUp() {
        this.state = 8;
    }
    
    /**
     * Advances the ball by time (16.16 seconds) in sub-steps. It returns true once the ball rests
     * on the floor, and drawFrame then goes back to aiming.
     */
    public final boolean simulate(final Graphics graphics, long time) {
        while (time > 0L) {
            long step = time;
            // 1966 is about 0.03 s. Capping the step keeps each move short between peg and wall
            // checks, and drawTrail uses the same step so its preview matches.
            if (step > 1966L) {
                step = 1966L;
            }
            time -= step;
            this.posX += this.velX * step >> 16;
            this.posY += this.velY * step >> 16;
            // Frame-rate-independent drag of about 5% per second. A full step gives 65536 − 98 =
            // 65438.
            final long friction = 65536L - (3276L * step >> 16);
            this.velX = this.velX * friction >> 16;
            this.velY = this.velY * friction >> 16;
            // Gravity of 300 pixels per second², scaled by the 16.16 step.
            this.velY += 300L * step;
            for (int i = 0; i < this.pegPoints.length; ++i) {
                this.bounceOffPeg(i, this.pegSizes[i], graphics);
            }
            final int x = (int)(this.posX >> 16);
            final int y = (int)(this.posY >> 16);
            // Requiring outward motion stops the velocity from flipping back while the ball is
            // still past the wall on the next step.
            if ((x <= 15 && this.velX < 0L) || (x >= BallGame.rightWall && this.velX > 0L)) {
                this.bounce(true);
                this.velX = -this.velX;
            }
            if (y >= BallGame.floorY && this.velY > 0L) {
                this.bounce(false);
                // Reflects the overshoot. A centre 3 pixels below floorY is moved to 3 pixels
                // above it.
                final int mirroredY = BallGame.floorY - (y - BallGame.floorY);
                this.velY = -this.velY;
                this.posY = mirroredY << 16;
                // A scored hoop starts sliding out only when the ball first reaches the floor.
                if (this.phase == 2) {
                    this.phase = 3;
                    this.slideOffset = 0;
                }
            }
            // Below 10 pixels per second (655360) on both axes, and within 2 pixels of the floor,
            // the ball is stopped and counts as settled.
            if (Math.abs(this.velX) < 655360L && Math.abs(this.velY) < 655360L && this.posY >> 16 > BallGame.floorY - 2) {
                this.velX = 0L;
                this.velY = 0L;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Steps the hoop cycle once per frame, with elapsed in 16.16 seconds, and then places the hoop
     * and target from side and slideOffset.
     */
    public final void updateHoop(final long elapsed) {
        switch (this.phase) {
            case 1: {
                // Slides in. On reaching the edge it clamps to 0 and rests in phase 0.
                this.slideOffset = (int)(this.slideOffset - elapsed * this.getSpeedStep());
                if (this.slideOffset < 0) {
                    this.slideOffset = 0;
                    this.phase = 0;
                }
                this.updatePegPoints();
                break;
            }
            case 3: {
                // Slides out after a score. Past maxSlideOffset the hoop is fully hidden and phase
                // 4 charges the ammo.
                this.slideOffset = (int)(this.slideOffset + elapsed * this.getSpeedStep());
                if (this.slideOffset > this.maxSlideOffset) {
                    this.slideOffset = this.maxSlideOffset;
                    this.phase = 4;
                }
                this.updatePegPoints();
                break;
            }
            case 4: {
                // Each scored hoop costs one unit. With none left the cycle moves to the
                // end-of-level phases instead of bringing in a new hoop.
                this.phase = 5;
                if (this.ammo > 0) {
                    --this.ammo;
                    this.drawAmmo();
                }
                if (this.ammo == 0) {
                    this.phase = 6;
                }
                break;
            }
            case 5: {
                // Brings the next hoop in from the opposite edge, starting fully hidden, at a new
                // random height.
                this.phase = 1;
                if (this.side == 0) {
                    this.side = 1;
                    this.slideOffset = this.maxSlideOffset;
                }
                else {
                    this.side = 0;
                    this.slideOffset = this.maxSlideOffset;
                }
                this.hoopY = 20 + App.random(BallGame.groundY - 20);
                break;
            }
            case 6: {
                // Phases 6 and 7 each pass one frame before the record check.
                this.phase = 7;
                break;
            }
            case 7: {
                this.phase = 8;
                break;
            }
            case 8: {
                this.phase = 0;
                // Whole seconds left are compared with the stored best. A higher value replaces
                // it, and phase 9 makes the level-complete screen add the new-record line.
                final int remaining = (int)(this.timeLeft >> 16);
                if (remaining > BallGame.bestTimes[this.levelIndex]) {
                    BallGame.bestTimes[this.levelIndex] = remaining;
                    this.phase = 9;
                }
                this.advanceLevel();
                break;
            }
            default:
                break;
        }
        if (this.side == 0) {
            // On the left the hoop's left edge moves off-screen by the slide offset, and the
            // target lies 28 pixels in from that edge.
            this.hoopX = -this.slideOffset >> 16;
            this.targetX = this.hoopX + 28;
        }
        else {
            // On the right the hoop's left edge starts at screenWidth − hoopWidth and moves right
            // by the slide offset, with the target 28 pixels in from its right edge.
            this.hoopX = BallGame.screenWidth - this.hoopWidth + (this.slideOffset >> 16);
            this.targetX = this.hoopX + this.hoopWidth - 28;
        }
    }
    
    public final void resumeRun() {
        // Restores the delay and state saved by pauseGame, so play continues where it stopped.
        Screen.setFrameDelay(this.savedFrameDelay);
        this.state = this.savedState;
        this.markDirty();
    }
    
    public final void finishRun() {
        Screen.setFrameDelay(this.savedFrameDelay);
        this.resultCode = 3;
    }
    
    /**
     * Reloads the current level: resets input, ball and aim, reads the level record, loads sprites
     * and texts once, rebuilds the back buffer and places the first hoop.
     */
    public final void resetLevel(final boolean b) {
        this.state = 0;
        this.subState = 0;
        this.blink = true;
        this.dirty = true;
        this.upHeld = this.leftHeld = this.rightHeld = this.downHeld = false;
        this.leftRate = 0L;
        this.rightRate = 0L;
        this.upRate = 0L;
        this.downRate = 0L;
        // Width << 15 is half the width in 16.16, which starts the ball at the horizontal centre
        // on the floor.
        this.posX = (long)BallGame.screenWidth << 15;
        this.posY = (long)BallGame.floorY << 16;
        this.velX = 0L;
        this.velY = 0L;
        // Clamps to the last three-byte record. With 16 data bytes, level 10 gives 4 + min(9, 27)
        // = 13, which reads bytes 13 to 15.
        final int row = 4 + Math.min(BallGame.levelData.length - 4 - 3, (this.level - 1) * 3);
        this.ammo = BallGame.levelData[row];
        // Adds one second minus one unit, so a 30-second level shows 30 for exactly its first
        // second before counting down.
        this.timeLeft = 65536L + (BallGame.levelData[row + 1] << 16) - 1L;
        this.trailLength = BallGame.levelData[row + 2];
        this.tilt = (this.trailLength == 0) ? 0L : -393216L;
        this.power = -1146880L;
        // The index is clamped because bestTimes may have been replaced by loadBest with a
        // different length.
        this.levelIndex = Math.min(BallGame.bestTimes.length - 1, this.level - 1);
        if (this.clockSprite == null) {
            this.ballSprite = Sprite.load("/k20.hex", 0);
            this.hoopSprites[0] = Sprite.load("/k21.hex", 0);
            this.hoopSprites[1] = Sprite.load("/k21.hex", 32);
            this.digitFont = Sprite.load("/k22.hex", 0);
            this.clockSprite = Sprite.load("/k23.hex", 0);
        }
        // With phase 5 and side 1, the updateHoop(0) call below flips to side 0 and a random
        // height, so every level's first hoop slides in from the left.
        this.phase = 5;
        this.side = 1;
        this.hoopWidth = this.hoopSprites[0].width;
        this.maxSlideOffset = this.hoopWidth << 16;
        this.resultSprite = null;
        // The gc calls between the large allocations release each previous strip before the next
        // is built.
        System.gc();
        if (BallGame.backBuffer == null) {
            BallGame.backBuffer = Image.createImage(BallGame.screenWidth, BallGame.screenHeight);
            BallGame.backGraphics = BallGame.backBuffer.getGraphics();
            BallGame.ammoBackground = Image.createImage(48, this.digitFont.height);
            BallGame.ammoGraphics = BallGame.ammoBackground.getGraphics();
        }
        final int variant = 1 + (this.level - 1) % BallGame.levelCount;
        // Sprite's static layer settings must be set before each strip is constructed.
        Sprite.layerType = BallGame.levelData[0];
        Sprite.layerShift = 0;
        new Sprite(4160, variant).draw(BallGame.backGraphics, 0, 0, 0);
        System.gc();
        Sprite.layerType = BallGame.levelData[1];
        Sprite topStrip = new Sprite(4160, variant);
        // setClip replaces the clip, so each strip is drawn inside its own band and the clip is
        // then restored to the full screen.
        clipTo(BallGame.backGraphics, 0, 0, BallGame.screenWidth, 12);
        topStrip.draw(BallGame.backGraphics, 0, 0, 0);
        clipTo(BallGame.backGraphics, 0, 0, BallGame.screenWidth, BallGame.screenHeight);
        topStrip = null;
        System.gc();
        Sprite.layerType = BallGame.levelData[2];
        Sprite.layerShift = BallGame.levelData[3];
        Sprite floorStrip = new Sprite(5184, variant);
        clipTo(BallGame.backGraphics, 0, BallGame.screenHeight - 32, BallGame.screenWidth, 32);
        floorStrip.draw(BallGame.backGraphics, 0, 0, BallGame.screenHeight - 32 - 32 - (floorStrip.height - BallGame.screenHeight));
        clipTo(BallGame.backGraphics, 0, 0, BallGame.screenWidth, BallGame.screenHeight);
        floorStrip = null;
        System.gc();
        this.clockSprite.draw(BallGame.backGraphics, 0, 1, 1);
        // Captures the buffer area at (screenWidth − 49, 1) before drawAmmo draws any icons there,
        // so the strip holds the clean background that drawAmmo later pastes back.
        BallGame.ammoGraphics.drawImage(BallGame.backBuffer, 49 - BallGame.screenWidth, -1, Graphics.TOP | Graphics.LEFT);
        this.drawAmmo();
        this.updateHoop(0L);
        // The texts are fetched only on the first call and reused after later resets.
        if (this.continueText == null) {
            this.loadingText = App.getText(9);
            this.leftLabel = App.getText(0);
            this.rightLabel = App.getText(14);
            this.continueText = App.getText(6);
        }
        if (this.recordText == null) {
            this.levelText = App.getText(5);
            this.levelCompleteText = App.getText(7);
            this.timeUpText = App.getText(8);
            this.newRecordText = App.getText(11);
            this.recordText = App.getText(10);
        }
        // A short delay for smooth animation. The blinking screens raise it to 200.
        Screen.setFrameDelay(5);
    }
    
    public static final void initBest() {
        // Gives one slot for every two bytes after the 4-byte header, all starting at 0.
        BallGame.bestTimes = new int[BallGame.levelData.length - 4 >> 1];
        for (int i = 0; i < BallGame.bestTimes.length; ++i) {
            BallGame.bestTimes[i] = 0;
        }
    }
    
    /**
     * Left and right soft keys toggle the pause menu and are ignored on the two end-of-level
     * screens. Other keys only set held flags or advance state on fire.
     */
    public final void onKey(final int keyCode, final int gameAction) {
        if (this.isSoftKeyLeft(keyCode)) {
            if (this.state != 4 && this.state != 5) {
                // From the pause menu, left resumes and right ends the run through finishRun.
                if (this.state == 3) {
                    this.resumeRun();
                }
                else {
                    this.pauseGame(true);
                }
            }
            return;
        }
        if (this.isSoftKeyRight(keyCode)) {
            if (this.state != 4 && this.state != 5) {
                if (this.state == 3) {
                    this.finishRun();
                }
                else {
                    this.pauseGame(false);
                }
            }
            return;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR: {
                if (Config.cheatMode) {
                    this.advanceLevel();
                }
                break;
            }
            default: {
                switch (gameAction) {
                    case Canvas.UP: {
                        this.upHeld = true;
                        break;
                    }
                    case Canvas.LEFT: {
                        this.leftHeld = true;
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.rightHeld = true;
                        break;
                    }
                    case Canvas.DOWN: {
                        this.downHeld = true;
                        break;
                    }
                    case Canvas.FIRE: {
                        switch (this.state) {
                            case 0: {
                                // Fire steps through the screens: 0 to 1 starts play, 2 requests a
                                // launch if aiming, 4 loads the result picture, 5 goes to loading,
                                // and 8 goes to restart.
                                this.state = 1;
                                break;
                            }
                            case 2: {
                                if (this.subState == 0) {
                                    this.subState = 1;
                                }
                                break;
                            }
                            case 4: {
                                this.resultSprite = null;
                                System.gc();
                                // level has already been advanced, so level − 2 selects the
                                // finished level's variant. Finishing level 1 leaves level at 2
                                // and gives 1 + 0 % levelCount = 1.
                                this.resultSprite = Sprite.loadPicture(1 + (this.level - 2) % BallGame.levelCount, 64);
                                this.state = 5;
                                break;
                            }
                            case 5: {
                                this.state = 7;
                                break;
                            }
                            case 8: {
                                this.state = 9;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }
    
    public final boolean isSoftKeyLeft(final int keyCode) {
        // -6 is handled as the left soft key and -7 as the right one.
        return keyCode == -6;
    }
    
    public final boolean isSoftKeyRight(final int keyCode) {
        return keyCode == -7;
    }
    
    /**
     * Releasing a direction clears its flag and its acceleration rate, so the next press ramps up
     * from zero.
     */
    public final void onKeyReleased(final int keyCode, final int gameAction) {
        if (this.isSoftKeyLeft(keyCode) || this.isSoftKeyRight(keyCode)) {
            return;
        }
        switch (gameAction) {
            case Canvas.UP: {
                this.upHeld = false;
                this.upRate = 0L;
                break;
            }
            case Canvas.LEFT: {
                this.leftHeld = false;
                this.leftRate = 0L;
                break;
            }
            case Canvas.RIGHT: {
                this.rightHeld = false;
                this.rightRate = 0L;
                break;
            }
            case Canvas.DOWN: {
                this.downHeld = false;
                this.downRate = 0L;
                break;
            }
            default:
                break;
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Shows the result picture with the loading text for one frame and then switches to state
        // 6, whose paint performs the slow resetLevel after that frame has been drawn.
        if (this.state == 7) {
            this.resultSprite.draw(graphics, 0, 0, 0);
            App.drawText(graphics, this.loadingText, 10000, (BallGame.screenHeight - App.banner.height >> 1) - (Config.fontHeight >> 1));
            this.state = 6;
            return;
        }
        // State 6 draws nothing because resetLevel replaces the scene.
        if (this.state != 6) {
            if (this.state == 5) {
                this.resultSprite.draw(graphics, 0, 0, 0);
            }
            else {
                drawFrame(graphics);
            }
        }
        switch (this.state) {
            case 0: {
                Screen.setFrameDelay(200);
                final int best = BallGame.bestTimes[this.levelIndex];
                // Splits the record into minutes and seconds. 75 seconds is shown as 1:05? No: 75
                // becomes 1:15, and 65 becomes 1:05 with the padded zero.
                final int minutes = best / 60;
                final int seconds = best - minutes * 60;
                drawCenteredText(graphics, new StringBuffer().append(this.levelText).append(" ").append(this.level).toString(), 
                    (best == 0) ? null : new StringBuffer().append(this.recordText).append(" ").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString(), false);
                this.blink = !this.blink;
                this.markDirty();
                break;
            }
            case 1: {
                Screen.setFrameDelay(5);
                // Clears any earlier interruption so that only one occurring during play pauses
                // the game.
                App.interrupted = false;
                this.state = 2;
                break;
            }
            case 2: {
                // App.interrupted is set outside this class. The held keys are cleared because
                // their release events may have been missed while paused.
                if (App.interrupted) {
                    App.interrupted = false;
                    this.pauseGame(false);
                    this.leftHeld = false;
                    this.leftRate = 0L;
                    this.rightHeld = false;
                    this.rightRate = 0L;
                    this.upHeld = false;
                    this.upRate = 0L;
                    this.downHeld = false;
                    this.downRate = 0L;
                }
                break;
            }
            case 3: {
                Screen.setFrameDelay(200);
                if (this.blink) {
                    App.drawText(graphics, this.leftLabel, 1, BallGame.screenHeight - Config.fontHeight - 1);
                    // The return value of App.drawText with no Graphics is used as the label width
                    // to right-align it.
                    App.drawText(graphics, this.rightLabel, BallGame.screenWidth - App.drawText(null, this.rightLabel, 0, 0) - 1, BallGame.screenHeight - Config.fontHeight - 1);
                }
                this.blink = !this.blink;
                this.markDirty();
                break;
            }
            case 4: {
                Screen.setFrameDelay(200);
                drawCenteredText(graphics, this.levelCompleteText, (this.phase == 9) ? this.newRecordText : null, false);
                this.blink = !this.blink;
                this.markDirty();
                break;
            }
            case 5: {
                drawCenteredText(graphics, "", null, true);
                this.blink = !this.blink;
                break;
            }
            case 6: {
                this.resetLevel(false);
                break;
            }
            case 8: {
                Screen.setFrameDelay(200);
                drawCenteredText(graphics, this.timeUpText, null, false);
                this.blink = !this.blink;
                this.markDirty();
                break;
            }
            case 9: {
                this.resetLevel(true);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Draws one frame and, while playing, advances time, the hoop, aiming or flight, the scoring
     * test and the time-up check.
     */
    public final void drawFrame(final Graphics graphics) {
        final long currentTimeMillis = System.currentTimeMillis();
        final long oldX = this.posX;
        final long oldY = this.posY;
        // Resetting lastTime outside play makes the first playing frame measure zero time, so
        // paused and menu time is never charged.
        if (this.state != 2) {
            this.lastTime = 0L;
        }
        long elapsed;
        if (this.lastTime == 0L) {
            elapsed = 0L;
        }
        else {
            // Milliseconds become 16.16 seconds capped at 0.1 s. For example, 50 ms gives (50 <<
            // 16) / 1000 = 3276.
            elapsed = Math.min((currentTimeMillis - this.lastTime << 16) / 1000L, 6553L);
        }
        this.lastTime = currentTimeMillis;
        graphics.drawImage(BallGame.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.state == 2) {
            this.updateHoop(elapsed);
            switch (this.subState) {
                case 0: {
                    if (this.leftHeld) {
                        // Each held frame adds 0.8 × elapsed to the turn rate, up to 6 angle units
                        // per frame, so the aim turns faster the longer the key is held.
                        this.leftRate = Math.min(this.leftRate + (elapsed * 52428L >> 16), 393216L);
                        this.tilt += this.leftRate;
                    }
                    if (this.rightHeld) {
                        this.rightRate = Math.min(this.rightRate + (elapsed * 52428L >> 16), 393216L);
                        this.tilt -= this.rightRate;
                    }
                    if (this.upHeld) {
                        // Power rates grow by 0.8 every held frame with no cap; the clamps below
                        // bound the result.
                        this.upRate += 52428L;
                        this.power -= elapsed * this.upRate >> 16;
                    }
                    if (this.downHeld) {
                        this.downRate += 52428L;
                        this.power += elapsed * this.downRate >> 16;
                    }
                    this.tilt = Math.max(this.tilt, -3276800L);
                    this.tilt = Math.min(this.tilt, 3276800L);
                    this.power = Math.max(this.power, -2949120L);
                    this.power = Math.min(this.power, -655360L);
                    break;
                }
                case 1: {
                    this.subState = 2;
                    // The scale 5242/65536 with sine ±126 gives about 10 × power at full swing.
                    // Power −17.5 at tilt 0 gives velY ≈ −176 pixels per second and velX = 0.
                    this.velX = this.power * this.sinOf((int)this.tilt) * 5242L >> 16;
                    this.velY = this.power * this.cosOf((int)this.tilt) * 5242L >> 16;
                    break;
                }
                case 2: {
                    if (this.simulate(graphics, elapsed)) {
                        this.subState = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        this.timeLeft -= elapsed;
        if (this.timeLeft < 0L) {
            this.timeLeft = 0L;
            // Time up is declared only while hoops remain and the hoop is resting on screen.
            if (this.ammo > 0 && this.phase == 0) {
                this.showTimeUp();
            }
        }
        int minutes = 0;
        final int minutesX = 1 + this.clockSprite.width + 3;
        int seconds = (int)(this.timeLeft >> 16);
        // Splits whole seconds into minutes and seconds. Each glyph is placed at the previous
        // glyph's width minus 2, so neighbouring glyphs overlap by 2 pixels.
        while (seconds > 59) {
            seconds -= 60;
            ++minutes;
        }
        this.digitFont.draw(graphics, minutes, minutesX, 1);
        final int colonX = minutesX + (this.digitFont.frames[minutes].getWidth() - 2);
        this.digitFont.draw(graphics, 10, colonX, 1);
        final int tensX = colonX + (this.digitFont.frames[10].getWidth() - 2);
        final int tens = seconds / 10;
        this.digitFont.draw(graphics, tens, tensX, 1);
        final int unitsX = tensX + (this.digitFont.frames[tens].getWidth() - 2);
        this.digitFont.draw(graphics, seconds - tens * 10, unitsX, 1);
        final int ballX = (int)this.posX >> 16;
        final int ballY = (int)this.posY >> 16;
        // The aim controls show only while aiming with ammo left. They are hidden while the last
        // hoop slides out or while a hidden hoop waits for its ammo charge.
        final boolean aiming = this.state == 2 && this.subState == 0 && this.ammo > 0 && this.phase != 4 && (this.ammo > 1 || this.phase != 3);
        // The draw order is shadow, hoop back, ball, trail, hoop front, so the ball appears to
        // pass inside the hoop.
        this.ballSprite.draw(graphics, 3, ballX - 15, BallGame.shadowY);
        this.hoopSprites[this.side].draw(graphics, 1, this.hoopX, this.hoopY);
        // Near the bottom band a second ball frame is drawn without clipping. The main frame is
        // then clipped above the bottom 32 pixels.
        if (ballY + 15 >= BallGame.screenHeight - 32) {
            this.ballSprite.draw(graphics, 1, ballX - 15, ballY - 15);
        }
        clipTo(graphics, 0, 0, BallGame.screenWidth, BallGame.screenHeight - 32);
        this.ballSprite.draw(graphics, 0, ballX - 15, ballY - 15);
        clipTo(graphics, 0, 0, BallGame.screenWidth, BallGame.screenHeight);
        if (aiming && this.trailLength > 0) {
            this.drawTrail(graphics, this.trailLength, elapsed);
        }
        this.hoopSprites[this.side].draw(graphics, 0, this.hoopX, this.hoopY);
        if (aiming) {
            // >> 22 turns power × sine into pixels divided by 64. Power −17.5 straight up puts the
            // marker about 34 pixels above the ball.
            this.ballSprite.draw(graphics, 2, (int)(ballX + (this.power * this.sinOf((int)this.tilt) >> 22) - 2L), (int)(ballY + (this.power * this.cosOf((int)this.tilt) >> 22) - 2L));
        }
        if (this.velY > 0L) {
            // scored when the ball is near the target or its last step crossed the rim segment
            int distanceSquared = (ballX - this.targetX) * (ballX - this.targetX) + (ballY - this.hoopY) * (ballY - this.hoopY);
            final long moveX = this.posX - oldX;
            final long moveY = this.posY - oldY;
            // The rim is a horizontal 20-pixel segment (1310720 is 20 << 16) starting 10 pixels
            // left of targetX at hoopY.
            final long rimX = this.targetX - 10 << 16;
            final long rimY = this.hoopY << 16;
            final long rimWidth = 1310720L;
            final long rimHeight = 0L;
            final long numerator = -(oldX - rimX) * moveY + (oldY - rimY) * moveX >> 16;
            long denominator = -rimWidth * moveY + rimHeight * moveX >> 16;
            // Motion parallel to the rim gives a zero cross product. A divisor of 1 avoids the
            // division fault.
            if (denominator == 0L) {
                denominator = 1L;
            }
            // rimParam is the crossing position along the rim and pathParam the position along
            // this frame's move, both as 16.16 fractions. When both lie in 0..1 the ball passed
            // through the rim.
            final long rimParam = (numerator << 16) / denominator;
            if (rimParam >= 0L && rimParam <= 65536L) {
                final long numerator2 = (rimX - oldX) * rimHeight - (rimY - oldY) * rimWidth >> 16;
                long denominator2 = moveX * rimHeight - moveY * rimWidth >> 16;
                if (denominator2 == 0L) {
                    denominator2 = 1L;
                }
                final long pathParam = (numerator2 << 16) / denominator2;
                if (pathParam >= 0L && pathParam <= 65536L) {
                    distanceSquared = 0;
                }
            }
            // Either a rim crossing or a centre within about 2 pixels of the target counts as a
            // score.
            if (distanceSquared < 6) {
                this.phase = 2;
            }
        }
    }
    
    /**
     * Redraws the ammo counter on the back buffer: it restores the clean strip, then places one
     * icon per ammo unit leftward from the right edge.
     */
    public final void drawAmmo() {
        int x = BallGame.screenWidth - 1;
        BallGame.backGraphics.drawImage(BallGame.ammoBackground, BallGame.screenWidth - 48 - 1, 1, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < this.ammo; ++i) {
            x -= this.digitFont.frames[11].getWidth();
            this.digitFont.draw(BallGame.backGraphics, 11, x, 1);
        }
    }
    
    public final void drawCenteredText(final Graphics graphics, final String title, final String subtitle, final boolean promptAtBottom) {
        // Without a subtitle the spacing halves. The title then sits half a line above the middle
        // and the prompt half a line below; with a subtitle they sit a full line either side of
        // it.
        final int lineGap = (Config.fontHeight + Config.lineSpacing) / ((subtitle == null) ? 2 : 1);
        final int middleY = BallGame.screenHeight - Config.fontHeight >> 1;
        App.drawText(graphics, title, 10000, middleY - lineGap);
        if (subtitle != null) {
            App.drawText(graphics, subtitle, 10000, middleY);
        }
        // The caller toggles blink between frames, which makes the prompt flash.
        if (this.blink) {
            int promptY = middleY + lineGap;
            if (promptAtBottom) {
                promptY = BallGame.screenHeight - Config.fontHeight - 1;
            }
            App.drawText(graphics, this.continueText, 10000, promptY);
        }
    }
    
    public final void pauseGame(final boolean b) {
        // Saves state and frame delay for resumeRun or finishRun before switching to the pause
        // menu.
        this.savedState = this.state;
        this.savedFrameDelay = Screen.getFrameDelay();
        this.state = 3;
    }
    
    /**
     * Previews the throw with simulate's step, drag and gravity but without collisions. It draws
     * one 2×2 dot every 6 steps and stops at the first dot below the floor.
     */
    public final void drawTrail(final Graphics graphics, int dots, final long elapsed) {
        long x = this.posX;
        long y = this.posY;
        long stepX = this.power * this.sinOf((int)this.tilt) * 5242L >> 16;
        long stepY = this.power * this.cosOf((int)this.tilt) * 5242L >> 16;
        final int spacing = 10;
        // The phase advances twice as fast as elapsed time, so the dot pattern loops every half
        // second.
        this.trailPhase += elapsed << 1;
        if (this.trailPhase >= 65536L) {
            this.trailPhase = 0L;
        }
        // The first dot appears after 10 to 15 steps depending on the phase, which makes the dots
        // appear to flow along the path.
        int countdown = spacing + (int)(this.trailPhase * 6L >> 16);
        while (dots > 0) {
            x += stepX * 1966L >> 16;
            y += stepY * 1966L >> 16;
            final long drag = 65438L;
            stepX = stepX * drag >> 16;
            // 589800 is 300 × 1966, the same gravity increment that simulate applies per full
            // step.
            stepY = (stepY * drag >> 16) + 589800L;
            if (--countdown == 0) {
                countdown = 6;
                --dots;
                final int dotY = (int)(y >> 16);
                if (dotY > BallGame.floorY) {
                    return;
                }
                graphics.setColor(12582912);
                graphics.fillRect((int)(x >> 16), dotY, 2, 2);
            }
        }
    }
    
    /**
     * Recomputes the rim collision points from the current side, slide offset and hoopY. It is
     * called only while the hoop slides, so it relies on hoopY being set beforehand.
     */
    public final void updatePegPoints() {
        for (int i = 0; i < BallGame.pegs.length; ++i) {
            if (this.side == 0) {
                this.pegPoints[i][0] = (BallGame.pegs[i][0] << 16) - this.slideOffset;
            }
            else {
                this.pegPoints[i][0] = (BallGame.screenWidth - BallGame.pegs[i][0] << 16) + this.slideOffset;
            }
            this.pegPoints[i][1] = BallGame.pegs[i][1] + this.hoopY << 16;
        }
    }
    
    // angle is a 16.16 value where 256 units make a full turn
    public final int sinOf(final int angle) {
        // Folds the 256-unit turn into the 64-entry quarter table. Index 64 gives table[63] = 126,
        // 128 gives −table[0] = 0, and 192 gives −126.
        final int index = angle >> 16 & 0xFF;
        if (index < 64) {
            return BallGame.sinTable[index];
        }
        if (index < 128) {
            return BallGame.sinTable[127 - index];
        }
        if (index < 192) {
            return -BallGame.sinTable[index - 128];
        }
        return -BallGame.sinTable[63 - (index - 192)];
    }
    
    // integer square root by bit-wise digit extraction
    private static final long sqrtFixed(final long value) {
        // Takes the root of a non-negative 16.16 value and returns approximately its 16.16 square
        // root; 4.0 (262144) gives about 2.0 (131072).
        long remainder = value;
        long root = 0L;
        for (long bit = 1073741824L; bit >= 256L; bit >>= 1) {
            final long trial = root + bit;
            if (remainder >= trial) {
                remainder -= trial;
                root = trial + bit;
            }
            remainder <<= 1;
        }
        return root >> 8;
    }
    
    public final void markDirty() {
        this.dirty = true;
    }
    
    public final int getResultCode() {
        return this.resultCode;
    }
    
    public final void advanceLevel() {
        // Both counters advance before saving, so saved progress points at the next level. State 4
        // then shows the level-complete screen.
        ++App.currentLevel;
        ++this.level;
        App.saveProgress();
        this.state = 4;
    }
    
    public static final void saveBest(final DataOutputStream dataOutputStream) throws IOException {
        // Writes a length prefix followed by each best time. loadBest reads the same order and
        // sizes the array from the stored length.
        dataOutputStream.writeInt(BallGame.bestTimes.length);
        for (int i = 0; i < BallGame.bestTimes.length; ++i) {
            dataOutputStream.writeInt(BallGame.bestTimes[i]);
        }
    }
    
    public static final void loadBest(final DataInputStream dataInputStream) throws IOException {
        BallGame.bestTimes = new int[dataInputStream.readInt()];
        for (int i = 0; i < BallGame.bestTimes.length; ++i) {
            BallGame.bestTimes[i] = dataInputStream.readInt();
        }
    }
    
    public static final void clipTo(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // setClip replaces rather than intersects the clip, which is why callers restore the full
        // screen after each clipped draw.
        graphics.setClip(x, y, width, height);
    }
}
