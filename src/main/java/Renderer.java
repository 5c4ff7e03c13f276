import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the screen model that a menu page, the leaderboard or the start-up question sets up: a
 * title with a list of rows (row Settings.selection highlighted), or a title with text that
 * scrolls, an optional text field showing Settings.getText(0), and an optional image.
 */
public final class Renderer {

    private static Image image;

    private static String title;

    private static String[] items;

    private static Vector lines;

    private static int firstLine;

    static boolean textField;

    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static void initList(int count, Image icon, int titleId, int a, int b, int c, int d, int e) {
        clear();
        title = ResourceLoader.getString(titleId);
        items = new String[count];
    }

    public static void setItem(int index, Image icon, String text, int style) {
        items[index] = text;
    }

    public static void initText(Image icon, int titleId, int a, int b, int c, int d, int e) {
        clear();
        title = ResourceLoader.getString(titleId);
        lines = new Vector();
    }

    /**
     * The two characters backslash and n break lines; longer lines wrap at the screen width.
     */
    public static void setText(String text) {
        lines = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf("\\n", start)) >= 0) {
            appendWrapped(text.substring(start, end));
            start = end + 2;
        }
        appendWrapped(text.substring(start));
        firstLine = 0;
    }

    private static void appendWrapped(String paragraph) {
        Vector wrapped = wrap(paragraph, font, GameMIDlet.screenWidth - 8);
        for (int i = 0; i < wrapped.size(); i++) {
            lines.addElement(wrapped.elementAt(i));
        }
    }

    /**
     * Splits text at spaces into lines no wider than width; a word wider than that stands alone.
     * Text that fits keeps its spaces.
     */
    static Vector wrap(String text, Font font, int width) {
        Vector result = new Vector();
        if (font.stringWidth(text) <= width) {
            result.addElement(text);
            return result;
        }
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int space = text.indexOf(' ', start);
            String word = text.substring(start, space < 0 ? text.length() : space);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                result.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = space < 0 ? text.length() + 1 : space + 1;
        }
        result.addElement(line);
        return result;
    }

    static int itemCount() {
        return items == null ? 0 : items.length;
    }

    public static void layout(int mode) {
        firstLine = 0;
        Settings.dirty = true;
    }

    /**
     * Moves the text by lines, as far as the last line.
     */
    static void scroll(int delta) {
        if (lines != null) {
            firstLine = Math.max(0, Math.min(lines.size() - 1, firstLine + delta));
        }
    }

    public static void showImage(Image img, int a, int b, int x, int y, int width, int height) {
        image = img;
    }

    public static void showText(String text) {
        setText(text);
    }

    public static void clear() {
        image = null;
        title = null;
        items = null;
        lines = null;
        textField = false;
        firstLine = 0;
    }

    public static void setMode(int mode) {
        Settings.dirty = true;
    }

    public static void refresh(int mode) {
        Settings.dirty = true;
    }

    public static void paint(Graphics g) {
        int width = GameMIDlet.screenWidth;
        int height = GameMIDlet.screenHeight;
        g.setClip(0, 0, width, height);
        g.setColor(31, 0, 109);
        g.fillRect(0, 0, width, height);
        int y = 2;
        if (title != null) {
            g.setColor(0xFFFFFF);
            g.setFont(titleFont);
            g.drawString(title, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += titleFont.getHeight() + 4;
        }
        if (image != null) {
            g.drawImage(image, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += image.getHeight() + 4;
        }
        ParagraphText text;
        if (items != null) {
            // Rows above the selection scroll off so the selected row stays on screen.
            int visible = (height - y) / font.getHeight();
            int first = Math.max(0, Settings.selection - visible + 1);
            text = new ParagraphText((short) y, (short) (width >> 1), Graphics.HCENTER, font,
                (byte) (Settings.selection - first));
            for (int i = first; i < items.length; i++) {
                text.addLine(items[i] == null ? "" : items[i]);
            }
        } else {
            text = new ParagraphText((short) y, (short) 4, Graphics.LEFT, font, (byte) -1);
            for (int i = firstLine; lines != null && i < lines.size(); i++) {
                text.addLine((String) lines.elementAt(i));
            }
            if (textField) {
                text.addLine("");
                text.addLine("> " + Settings.getText(0) + "_");
            }
        }
        text.paint(g);
        Settings.dirty = false;
    }
}
