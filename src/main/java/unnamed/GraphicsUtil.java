package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import base.Flow;
import base.GameScreen;

/**
 * Drawing, text and number helpers shared by every screen. All screens are 320x240.
 */
public final class GraphicsUtil {
    private static final Random random = new Random();
    /**
     * The speaker's colour in a speech bubble, picked by the bubble's tag.
     */
    private static final int[] SPEAKER_COLOURS = { 0x0000A0, 0x006000, 0x800080 };

    public static Image loadImage(String path) {
        return loadImage(path, true);
    }

    /**
     * Adds ".png" to a path that has no extension. A missing image gives null, reported with a
     * stack trace when report is set.
     */
    public static Image loadImage(String path, boolean report) {
        if (path.indexOf('.') < 0) {
            path = path + ".png";
        }
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            if (report) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h, int transform) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, 0);
    }

    /**
     * A number from lo to hi, both included.
     */
    public static int randomInt(int lo, int hi) {
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /**
     * The integer square root, rounded down.
     */
    public static long sqrt(long n) {
        if (n <= 0L) {
            return 0L;
        }
        long x = n;
        long y = (x + 1L) / 2L;
        while (y < x) {
            x = y;
            y = (x + n / x) / 2L;
        }
        return x;
    }

    /**
     * Breaks text into lines no wider than width, at any character (the text has no spaces) and at
     * each '\n'.
     */
    public static String[] wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Draws in the current colour.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws in white, for text on black.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * A question over the area (x, y, width, height): the text wrapped within margin and centred
     * (or left-aligned), lines gap apart, with the two soft-key labels in the lower corners.
     */
    public static void drawDialog(Graphics g, String text, String left, String right, boolean centre, int margin, int gap,
            int width, int height, Font font, int x, int y, int color) {
        g.setFont(font);
        g.setColor(color);
        int lineHeight = font.getHeight() + gap;
        if (text != null) {
            String[] lines = wrap(font, text, width - 2 * margin);
            int top = y + (height - lines.length * lineHeight) / 2;
            for (int i = 0; i < lines.length; i++) {
                int lineX = centre ? x + (width - font.stringWidth(lines[i])) / 2 : x + margin;
                g.drawString(lines[i], lineX, top + i * lineHeight, 0);
            }
        }
        int bottom = y + height - font.getHeight() - gap;
        g.drawString(left, x + margin, bottom, 0);
        g.drawString(right, x + width - margin - font.stringWidth(right), bottom, 0);
    }

    public static void clearArea(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * The frame of a popup: dark blue with a white border.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A speech bubble with its pointer. Sides 0 and 2 put the bubble above the speaker, 1 and 3
     * below; pointerX is where the pointer starts and edgeY the bubble edge it leaves from. Inside
     * it the page of the screen's words from line GameScreen.scrollOffset, two lines: the speaker
     * in the colour the bubble's tag picks, the tagged names in red, the rest in black.
     */
    public static void drawTip(Graphics g, int left, int top, int w, int h, int side, int pointerX, int edgeY) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, w, h);
        int tipY = side == 0 || side == 2 ? edgeY + 8 : edgeY - 6;
        g.fillTriangle(pointerX, edgeY, pointerX + 12, edgeY, pointerX + 4, tipY);
        g.setColor(0);
        g.drawRect(left, top, w - 1, h - 1);
        GameScreen screen = Flow.screen;
        g.setFont(FontMetrics.font);
        int at = 0;
        int speaker = -1;
        for (int line = 0; line < screen.dialogLines.length && line < GameScreen.scrollOffset + 2; line++) {
            String text = screen.dialogLines[line];
            int x = left + 10 + FontMetrics.glyphWidth;
            for (int i = 0; i < text.length(); i++, at++) {
                char c = text.charAt(i);
                if (speaker < 0 && c == '\uff1a') {
                    speaker = at;
                }
                int colour = speaker < 0 ? SPEAKER_COLOURS[screen.dialogTag % SPEAKER_COLOURS.length] : 0;
                for (int t = 0; screen.tagRanges != null && t < screen.tagRanges.length; t++) {
                    int[] range = screen.tagRanges[t];
                    if (at >= range[1] && at < range[1] + range[2]) {
                        colour = 0xC00000;
                    }
                }
                if (line >= GameScreen.scrollOffset) {
                    g.setColor(colour);
                    g.drawChar(c, x, top + 5 + (line - GameScreen.scrollOffset) * FontMetrics.fontHeight, 0);
                }
                x += FontMetrics.font.charWidth(c);
            }
        }
    }

    /**
     * A save time as month-day hour:minute.
     */
    public static String formatTime(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        return (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + c.get(Calendar.MINUTE);
    }
}
