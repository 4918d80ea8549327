import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One image or image strip (PNG bytes decoded with Image.createImage), with the transformed
// copies that have been loaded for it. Transform states use the composite flags of
// SpriteAnimation: bit 0 flip Y, bit 1 flip X, bit 2 swap axes (0 none, 2 mirror X).
public final class SpriteFrame {
    // Composite flags -> MIDP transform. Flip Y, flip X, then swap axes gives exactly the
    // game.Sprite TRANS_* value of the same number.
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,          // 0
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, // 1 flip Y
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,        // 2 flip X
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,        // 3 flip X and Y
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270, // 4 swap axes
        javax.microedition.lcdui.game.Sprite.TRANS_ROT90,         // 5 flip Y, swap
        javax.microedition.lcdui.game.Sprite.TRANS_ROT270,        // 6 flip X, swap
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90   // 7 flip X and Y, swap
    };

    // Bytes kept for a later load(null, state). The frame keeps its decoded image instead, so
    // nothing here sets it; a null makes the loader read the resource again.
    public byte[] data;
    // Bit (state + 24) set = that transform state has been loaded.
    public int flagBits;
    // The decoded image, untransformed.
    public Image image;
    // Transformed copies by state (index 0 unused, that is image).
    private Image[] images;

    public SpriteFrame() {
    }

    public SpriteFrame(byte[] pngData) {
        this.image = decode(pngData);
        if (this.image != null) {
            this.flagBits |= 1 << 24;
        }
    }

    public SpriteFrame(Image image) {
        this.image = image;
        if (image != null) {
            this.flagBits |= 1 << 24;
        }
    }

    // Columns x .. x + w of src, rows 0 .. h.
    public SpriteFrame(SpriteFrame src, int x, int w, int h) {
        Image source = src.image;
        if (source != null) {
            if (x < 0) {
                w += x;
                x = 0;
            }
            w = Math.min(w, source.getWidth() - x);
            h = Math.min(h, source.getHeight());
            if (w > 0 && h > 0) {
                this.image = Image.createImage(source, x, 0, w, h, TRANSFORMS[0]);
                this.flagBits |= 1 << 24;
            }
        }
    }

    private static Image decode(byte[] pngData) {
        if (pngData == null) {
            return null;
        }
        return Image.createImage(pngData, 0, pngData.length);
    }

    // Decodes pngData (null = the kept data, or the image already decoded) and makes the copy
    // for the given transform state. The bytes are decoded at once, so the caller may change
    // them afterwards.
    public void load(byte[] pngData, int state) {
        state &= 7;
        if (pngData == null) {
            pngData = this.data;
        }
        if (pngData != null) {
            Image decoded = decode(pngData);
            if (decoded != null) {
                this.image = decoded;
                if (this.images != null && state != 0) {
                    this.images[state] = null;
                }
            }
        }
        if (this.image == null) {
            return;
        }
        if (state != 0) {
            if (this.images == null) {
                this.images = new Image[8];
            }
            if (this.images[state] == null) {
                this.images[state] = Image.createImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), TRANSFORMS[state]);
            }
        }
        this.flagBits |= 1 << (state + 24);
    }

    public int getWidth() {
        return this.image == null ? 0 : this.image.getWidth();
    }

    public int width() {
        return this.getWidth();
    }

    public int getHeight() {
        return this.image == null ? 0 : this.image.getHeight();
    }

    public int height() {
        return this.getHeight();
    }

    // Cells of a strip of square-ish cells laid side by side: width / height, at least 1.
    public int getCount() {
        int height = this.getHeight();
        if (height <= 0) {
            return 1;
        }
        return Math.max(1, this.getWidth() / height);
    }

    public void draw(Graphics g, int x, int y) {
        this.draw(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    // anchor 0 = TOP | LEFT; the anchor applies to the transformed image.
    public void draw(Graphics g, int x, int y, int anchor, int transform) {
        Image source = this.image;
        if (source == null) {
            return;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        transform &= 7;
        if (transform == 0) {
            g.drawImage(source, x, y, anchor);
        } else if (this.images != null && this.images[transform] != null) {
            g.drawImage(this.images[transform], x, y, anchor);
        } else {
            g.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), TRANSFORMS[transform], x, y, anchor);
        }
    }

    // Draws the region (srcX, 0, w, h) with its top-left corner at (x, y).
    public void draw(Graphics g, int srcX, int w, int h, int x, int y) {
        Image source = this.image;
        if (source == null) {
            return;
        }
        if (srcX < 0) {
            w += srcX;
            x -= srcX;
            srcX = 0;
        }
        w = Math.min(w, source.getWidth() - srcX);
        h = Math.min(h, source.getHeight());
        if (w > 0 && h > 0) {
            g.drawRegion(source, srcX, 0, w, h, TRANSFORMS[0], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
