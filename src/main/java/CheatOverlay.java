import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text shown over the game after the key sequence: word-wrapped to a width and drawn as a
 * ParagraphText.
 */
public final class CheatOverlay {

    private final ParagraphText paragraph;

    public CheatOverlay(String text, short width, Font font, int align) {
        paragraph = new ParagraphText((short) 0, (short) 0, align, font, (byte) -1);
        Vector lines = Renderer.wrap(text, font, width);
        for (int i = 0; i < lines.size(); i++) {
            paragraph.addLine((String) lines.elementAt(i));
        }
    }

    public final void draw(Graphics g, short x, short y) {
        g.translate(x, y);
        paragraph.paint(g);
        g.translate(-x, -y);
    }
}
