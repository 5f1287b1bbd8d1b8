import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's images. A .hex resource holds a frame count (one byte), each frame's
// width and height (one unsigned byte each), then one PNG with the frames side by side.
// Flags: 32 mirrors the frames; 64 names picture /k<index>.hex; 4096 draws it as a
// background layer in the colour scheme Sprite.layerType picks (its channels turned
// that many times); 1024 also darkens it by Sprite.layerShift (each channel shifted right).
public final class Sprite
{
    public static int layerType;
    public static int layerShift;
    public int width;
    public int height;
    public Image[] frames;

    public Sprite(final int flags, final int index) {
        this.read(new StringBuffer().append("/k").append(index).append(".hex").toString(), flags);
    }

    private Sprite() {
    }

    public static final Sprite load(final String name, final int flags) {
        final Sprite sprite = new Sprite();
        sprite.read(name, flags);
        return sprite;
    }

    public static final Sprite loadPicture(final int index, final int flags) {
        return new Sprite(flags, index);
    }

    public final void draw(final Graphics graphics, final int frame, final int x, final int y) {
        graphics.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private final void read(final String name, final int flags) {
        final byte[] data = App.loadResource(name, false);
        final int count = data[0];
        // The PNG follows the header: with three frames it starts at byte 7.
        final int start = 1 + 2 * count;
        final Image strip = Image.createImage(data, start, data.length - start);
        this.frames = new Image[count];
        int left = 0;
        for (int i = 0; i < count; ++i) {
            // Sizes are unsigned, up to 255 px. Frames are cut left to right from the top edge of
            // the strip.
            final int w = data[1 + 2 * i] & 0xFF;
            final int h = data[2 + 2 * i] & 0xFF;
            this.frames[i] = Image.createImage(strip, left, 0, w, h,
                    ((flags & 32) != 0) ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
            if ((flags & 4096) != 0) {
                // Colouring runs after mirroring, on the finished frame.
                this.frames[i] = layer(this.frames[i], ((flags & 1024) != 0) ? Sprite.layerShift : 0);
            }
            left += w;
        }
        // The sprite's width and height are those of its first frame.
        this.width = data[1] & 0xFF;
        this.height = data[2] & 0xFF;
    }

    private static final Image layer(final Image image, final int shift) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // Three turns give the original colour back, so only layerType % 3 matters; layerType 4
        // turns once.
        final int turns = Sprite.layerType % 3;
        // The mask keeps each channel's bits from spilling into its neighbour after the shift:
        // shift 1 gives 0x7F7F7F.
        final int mask = (0xFF >> shift) * 0x010101;
        for (int i = 0; i < rgb.length; ++i) {
            int c = rgb[i] & 0xFFFFFF;
            for (int t = 0; t < turns; ++t) {
                // One turn moves 0xRRGGBB to 0xGGBBRR, so 0x123456 becomes 0x345612.
                c = (c << 8 | c >> 16) & 0xFFFFFF;
            }
            // With shift 1, 0xFF00FF shifts to 0x7F807F and is masked to 0x7F007F. Alpha is forced
            // opaque.
            rgb[i] = 0xFF000000 | (c >> shift & mask);
        }
        return Image.createRGBImage(rgb, w, h, false);
    }
}
