import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hud — the one text widget every screen shows: a list (mode 0), a text page (1), a text box
 * laid over the game (2) or the title of a text input (3). The list row chosen is
 * AppConfig.selectedIndex; "\n" (backslash and n) in a text starts a new line.
 */
final class Hud {
    /** Widget kind, -1 when closed. */
    private static int mode = -1;
    private static int x, y, width, height;
    private static Image image;
    /** Title of the widget, also the title of a text input. */
    static String title;
    private static Object header;
    private static String text;
    private static String[] lines;
    private static int count;
    private static String[] labels = new String[16];
    private static int[] styles = new int[16];
    /** First list row or text line in view. */
    private static int top;
    /** Box text lines are centred when bit 0 of the box flags is set. */
    private static int flags;
    /** 0 leaves the background to the caller; it is reset by every new list, page or box. */
    private static int alpha = 255;
    /** Text, title, item, background, list background, locked item, selection, selected item, frame. */
    private static int[] palette = Drawing.paletteB;
    /** Set by setLevels at start-up. */
    private static Font titleFont, textFont;

    static boolean hasSaved;
    static int savedX, savedY, savedWidth, savedHeight, savedStyle, savedFlags;
    static Object savedExtra;
    static String savedText;

    /** Title and text fonts. */
    static final void setLevels(Font[] fonts) {
        titleFont = fonts[0];
        textFont = fonts[1];
    }

    static final void applyPalette(int[] colors) {
        palette = colors;
    }

    static final void setAlpha(int value) {
        alpha = value;
    }

    static final void setMode(int value) {
        mode = value;
    }

    /** Area of -1 width or height fills the screen above the soft-key labels. */
    private static void setArea(Image picture, String heading, int left, int upper, int w, int h, Object extra) {
        image = picture;
        title = heading;
        header = extra;
        x = left;
        y = upper;
        width = w == -1 ? GameMIDlet.screenWidth : w;
        height = h == -1 ? GameMIDlet.screenHeight - 14 : h;
        top = 0;
        alpha = 255;
        text = null;
        lines = null;
    }

    static final void setupList(int items, Image picture, String heading, int style, int left, int upper, int w, int h, Object extra) {
        setArea(picture, heading, left, upper, w, h, extra);
        mode = 0;
        count = items;
        if (labels.length < items) {
            labels = new String[items];
            styles = new int[items];
        }
        AppConfig.selectedIndex = 0;
    }

    /** Row label; style 2 shows the row locked. */
    static final void setItem(int index, Image icon, String label, int style) {
        labels[index] = label;
        styles[index] = style;
    }

    static final void setTitle(Image picture, String heading, int style, int left, int upper, int w, int h, Object extra) {
        setArea(picture, heading, left, upper, w, h, extra);
        mode = 1;
    }

    static final void setBox(int left, int upper, int w, int h, int style, int boxFlags, Object extra) {
        setArea(null, null, left, upper, w, h, extra);
        mode = 2;
        flags = boxFlags;
        hasSaved = true;
        savedX = left;
        savedY = upper;
        savedWidth = w;
        savedHeight = h;
        savedStyle = style;
        savedFlags = boxFlags;
        savedExtra = extra;
    }

    static final void setText(String value) {
        text = value;
        lines = null;
        top = 0;
        if (mode == 2) savedText = value;
    }

    static final void close() {
        mode = -1;
        count = 0;
        text = null;
        lines = null;
    }

    /** Moves the list choice or the text by delta rows; 0 only keeps them in range. */
    static final void scroll(int delta) {
        if (mode == 0) {
            AppConfig.selectedIndex = Math.max(0, Math.min(count - 1, AppConfig.selectedIndex + delta));
        } else if (delta > 0 && !atEnd() || delta < 0 && top > 0) {
            top += delta;
        }
    }

    /** True when the last text line is in view. */
    static final boolean atEnd() {
        return lines == null || top + visibleRows(textFont) >= lines.length;
    }

    private static int textTop() {
        int h = y + 4;
        if (image != null) h += image.getHeight() + 2;
        if (title != null && title.length() > 0) h += titleFont.getHeight() + 4;
        if (header instanceof Image) h += ((Image) header).getHeight() + 2;
        return h;
    }

    private static int visibleRows(Font font) {
        return Math.max(1, (y + height - 4 - textTop()) / (font.getHeight() + (mode == 0 ? 4 : 0)));
    }

    /** Splits text at "\n" and between words so that each line fits width. */
    static final String[] wrap(String value, int w, Font font) {
        Vector out = new Vector();
        int start = 0;
        while (start <= value.length()) {
            int end = value.indexOf("\\n", start);
            if (end == -1) end = value.length();
            String part = value.substring(start, end);
            while (font.stringWidth(part) > w) {
                int cut = part.length() - 1;
                while (cut > 0 && (part.charAt(cut) != ' ' || font.substringWidth(part, 0, cut) > w)) cut--;
                if (cut == 0) {
                    cut = part.length() - 1;
                    while (cut > 1 && font.substringWidth(part, 0, cut) > w) cut--;
                }
                out.addElement(part.substring(0, cut).trim());
                part = part.substring(cut).trim();
            }
            out.addElement(part.trim());
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    static final void paint(Graphics g) {
        if (mode < 0) return;
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int cx = x + width / 2;
        if (alpha != 0) {
            g.setColor(palette[3]);
            g.fillRect(x + 4, y + 4, width - 8, height - 8);
            g.setColor(palette[8]);
            g.drawRect(x + 4, y + 4, width - 9, height - 9);
        }
        int h = y + 4;
        if (image != null) {
            g.drawImage(image, cx, h, Graphics.TOP | Graphics.HCENTER);
            h += image.getHeight() + 2;
        }
        if (title != null && title.length() > 0) {
            g.setFont(titleFont);
            g.setColor(palette[1]);
            g.drawString(title, cx, h + 2, Graphics.TOP | Graphics.HCENTER);
            h += titleFont.getHeight() + 4;
        }
        if (header instanceof Image) {
            g.drawImage((Image) header, cx, h, Graphics.TOP | Graphics.HCENTER);
        }
        h = textTop();
        g.setFont(textFont);
        if (mode == 0) {
            int rows = visibleRows(textFont), row = textFont.getHeight() + 4;
            if (AppConfig.selectedIndex < top) top = AppConfig.selectedIndex;
            if (AppConfig.selectedIndex >= top + rows) top = AppConfig.selectedIndex - rows + 1;
            for (int i = top; i < count && i < top + rows; i++) {
                if (i == AppConfig.selectedIndex) {
                    g.setColor(palette[6]);
                    g.fillRect(x + 8, h, width - 16, row);
                }
                g.setColor(styles[i] == 2 ? palette[5] : i == AppConfig.selectedIndex ? palette[7] : palette[2]);
                g.drawString(labels[i] == null ? "" : labels[i], cx, h + 2, Graphics.TOP | Graphics.HCENTER);
                h += row;
            }
        } else if (text != null) {
            if (lines == null) lines = wrap(text, width - 16, textFont);
            g.setColor(palette[0]);
            int rows = visibleRows(textFont);
            for (int i = top; i < lines.length && i < top + rows; i++) {
                if (mode == 2 && (flags & 1) != 0) g.drawString(lines[i], cx, h, Graphics.TOP | Graphics.HCENTER);
                else g.drawString(lines[i], x + 8, h, Graphics.TOP | Graphics.LEFT);
                h += textFont.getHeight();
            }
        }
    }
}
