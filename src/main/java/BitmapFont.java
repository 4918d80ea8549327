import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The text font of every screen: glyphs cut from one image (resource ids packed in a long), or
// the phone's own small system font when no image is given. Chars below 32 (3 blink, 0x0B
// centre, 0x0C right, '\n') have no width and are never drawn.
public final class BitmapFont {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    // Set when the system font is used instead of the glyph image.
    private Font systemFont;
    private Image glyphImage;
    private int height;
    private int spacing;
    private char[] glyphChars;
    private int[] glyphX;
    private int[] glyphWidth;
    // Glyph index + 1 for chars below 256, 0 = not in the table.
    private short[] lowIndex;
    // Glyph drawn for chars not in the table, -1 = none.
    private int fallback;

    // High int = glyph image resource id, low int = glyph table resource id; a high int of -1
    // selects the system font. The table is u8 height, u8 spacing, u16 n, then n times
    // u16 char, u16 x, u8 width; glyph i is the region (x, 0, width, height) of the image.
    public BitmapFont(long packed) {
        int imageId = (int)(packed >> 32);
        int tableId = (int)packed;
        if (imageId != -1) {
            try {
                this.loadGlyphs(GameData.readResource(imageId), GameData.readResource(tableId));
            } catch (Exception e) {
                this.glyphImage = null;
            }
        }
        if (this.glyphImage == null) {
            this.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.height = this.systemFont.getHeight();
        }
    }

    private void loadGlyphs(byte[] imageData, byte[] table) throws Exception {
        Image image = Image.createImage(imageData, 0, imageData.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
        int glyphHeight = in.readUnsignedByte();
        int glyphSpacing = in.readUnsignedByte();
        int count = in.readUnsignedShort();
        char[] chars = new char[count];
        int[] xs = new int[count];
        int[] widths = new int[count];
        short[] low = new short[256];
        int missing = -1;
        for (int i = 0; i < count; ++i) {
            chars[i] = (char)in.readUnsignedShort();
            xs[i] = in.readUnsignedShort();
            widths[i] = in.readUnsignedByte();
            if (chars[i] < 256 && low[chars[i]] == 0) {
                low[chars[i]] = (short)(i + 1);
            }
            if (chars[i] == '?' && missing == -1) {
                missing = i;
            }
        }
        in.close();
        this.glyphChars = chars;
        this.glyphX = xs;
        this.glyphWidth = widths;
        this.lowIndex = low;
        this.fallback = missing;
        this.height = glyphHeight;
        this.spacing = glyphSpacing;
        this.glyphImage = image;
    }

    // Glyph index of c, the '?' glyph when c is not in the table, or -1.
    private int glyphIndex(char c) {
        if (c < 256) {
            int index = this.lowIndex[c] - 1;
            return index >= 0 ? index : this.fallback;
        }
        char[] chars = this.glyphChars;
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == c) {
                return i;
            }
        }
        return this.fallback;
    }

    public int getHeight() {
        return this.height;
    }

    public int lineHeight() {
        return this.height;
    }

    public int charWidth(char c) {
        if (c < ' ') {
            return 0;
        }
        if (this.systemFont != null) {
            return this.systemFont.charWidth(c);
        }
        int index = this.glyphIndex(c);
        if (index < 0) {
            return this.height >> 1;
        }
        return this.glyphWidth[index] + this.spacing;
    }

    private int charsWidth(char[] s, int off, int len) {
        int width = 0;
        for (int i = off; i < off + len; ++i) {
            width += this.charWidth(s[i]);
        }
        return width;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += this.charWidth(s.charAt(i));
        }
        return width;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] chars = s.toCharArray();
        this.drawAnchored(g, chars, 0, chars.length, x, y, anchor);
    }

    // The whole array, centred on x, top at y.
    public void drawChars(Graphics g, char[] s, int x, int y) {
        this.drawAnchored(g, s, 0, s.length, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    // s[off .. off + len] clipped to the box (clipX, clipY, clipW, clipH); the clip of g is
    // restored afterwards.
    public void drawChars(Graphics g, char[] s, int off, int len, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        this.drawAnchored(g, s, off, len, x, y, anchor);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    // anchor 0 = TOP | LEFT; VCENTER is allowed too.
    private void drawAnchored(Graphics g, char[] s, int off, int len, int x, int y, int anchor) {
        if (s == null || len <= 0) {
            return;
        }
        if (anchor == 0) {
            anchor = TOP_LEFT;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.charsWidth(s, off, len) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.charsWidth(s, off, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= this.systemFont != null ? this.systemFont.getBaselinePosition() : this.height;
        }

        if (this.systemFont != null) {
            // The bitmap glyphs carry their own colour; the system font is drawn white.
            Font oldFont = g.getFont();
            int oldColor = g.getColor();
            g.setFont(this.systemFont);
            g.setColor(0xFFFFFF);
            for (int i = off; i < off + len; ++i) {
                char c = s[i];
                if (c >= ' ') {
                    g.drawChar(c, x, y, TOP_LEFT);
                    x += this.systemFont.charWidth(c);
                }
            }
            g.setFont(oldFont);
            g.setColor(oldColor);
            return;
        }

        for (int i = off; i < off + len; ++i) {
            char c = s[i];
            if (c < ' ') {
                continue;
            }
            int index = this.glyphIndex(c);
            if (index < 0) {
                x += this.height >> 1;
                continue;
            }
            int width = this.glyphWidth[index];
            if (width > 0) {
                g.drawRegion(this.glyphImage, this.glyphX[index], 0, width, this.height, 0, x, y, TOP_LEFT);
            }
            x += width + this.spacing;
        }
    }

    // Line chars[start .. end] without its trailing spaces.
    private void addLine(char[] chars, int start, int end, char[] starts, char[] lengths, char[] widths, int line) {
        while (end > start && chars[end - 1] == ' ') {
            --end;
        }
        starts[line] = (char)start;
        lengths[line] = (char)(end - start);
        widths[line] = (char)this.charsWidth(chars, start, end - start);
    }

    // Returns {chars, lineStarts, lineLengths, lineWidths}, the last three stored as chars.
    // Lines break at '\n' and, when the next char would pass width, at the last space (or inside
    // a word that has no space). Spaces at the end of a line and the '\n' or spaces at a break
    // belong to no line. chars gets one extra '\n' at the end, so reading the char at a line
    // start never runs past the end.
    public char[][] wrap(String text, int width) {
        if (text == null) {
            text = "";
        }
        int n = text.length();
        char[] chars = new char[n + 1];
        text.getChars(0, n, chars, 0);
        chars[n] = '\n';
        char[] starts = new char[n + 1];
        char[] lengths = new char[n + 1];
        char[] widths = new char[n + 1];
        int lines = 0;

        int start = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        int i = 0;
        while (i < n) {
            char c = chars[i];
            if (c == '\n') {
                this.addLine(chars, start, i, starts, lengths, widths, lines++);
                start = i + 1;
                lastSpace = -1;
                lineWidth = 0;
                ++i;
                continue;
            }
            int advance = this.charWidth(c);
            if (lineWidth > 0 && lineWidth + advance > width) {
                int end;
                if (c == ' ') {
                    end = i;
                } else if (lastSpace > start && this.charsWidth(chars, start, lastSpace - start) > 0) {
                    end = lastSpace;
                } else {
                    end = i;
                }
                this.addLine(chars, start, end, starts, lengths, widths, lines++);
                // The next line starts after the spaces (and one '\n') at the break.
                start = end;
                while (start < n && chars[start] == ' ') {
                    ++start;
                }
                if (start > end && start < n && chars[start] == '\n') {
                    ++start;
                }
                lastSpace = -1;
                lineWidth = 0;
                i = start;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += advance;
            ++i;
        }
        if (start < n || lines == 0) {
            this.addLine(chars, start, n, starts, lengths, widths, lines++);
        }

        char[] lineStarts = new char[lines];
        char[] lineLengths = new char[lines];
        char[] lineWidths = new char[lines];
        System.arraycopy(starts, 0, lineStarts, 0, lines);
        System.arraycopy(lengths, 0, lineLengths, 0, lines);
        System.arraycopy(widths, 0, lineWidths, 0, lines);
        return new char[][] {chars, lineStarts, lineLengths, lineWidths};
    }
}
