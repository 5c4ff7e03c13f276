/*
 * Draws a stored list of text lines in one font, stacked downward from top by one font height
 * each, at anchorX with the horizontal alignment given at construction. The line whose position
 * equals highlightIndex gets a filled bar behind it, as wide as the widest line added so far, and
 * is drawn in a different colour from the others. The bar appears only for HCENTER or LEFT
 * alignment. addLine measures each line with the font current at that moment, so maxLineWidth is
 * not recomputed if setFont is called later.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ParagraphText {
   private short top;
   private short anchorX;
   private int alignFlags;
   private byte highlightIndex;
   private Vector lines;
   private Font font;
   private short maxLineWidth;

   private ParagraphText() {
   }

   public ParagraphText(short top, short anchorX, int align, Font font, byte highlightIndex) {
      this.top = top;
      this.anchorX = anchorX;
      // Keeps only the horizontal bits of align and always adds TOP.
      this.setAlignment(align);
      this.setFont(font);
      this.setHighlightIndex(highlightIndex);
      this.maxLineWidth = 0;
      this.lines = new Vector();
   }

   public final void setAnchorX(short anchorX) {
      this.anchorX = anchorX;
   }

   public final void paint(Graphics g) {
      byte index = 0;
      short y = this.top;
      short lineHeight = (short)this.font.getHeight();
      g.setFont(this.font);

      for(Enumeration e = this.lines.elements(); e.hasMoreElements(); ++index) {
         if (index == this.highlightIndex) {
            g.setColor(-8421632);
            if ((this.alignFlags & Graphics.HCENTER) != 0) {
               // The bar is centred on anchorX: with anchorX 120 and maxLineWidth 80 it spans x 80
               // to 160.
               g.fillRect(this.anchorX - (this.maxLineWidth >> 1), y, this.maxLineWidth, lineHeight);
            } else if ((this.alignFlags & Graphics.LEFT) != 0) {
               g.fillRect(this.anchorX, y, this.maxLineWidth, lineHeight);
            }

            g.setColor(-16777216);
         } else {
            g.setColor(-1);
         }

         g.drawString((String)e.nextElement(), this.anchorX, y, this.alignFlags);
         y += lineHeight;
      }

   }

   public final void setHighlightIndex(byte highlightIndex) {
      this.highlightIndex = highlightIndex;
   }

   public final void addLine(String line) {
      this.lines.addElement(line);
      short width = (short)this.font.stringWidth(line);
      if (width > this.maxLineWidth) {
         this.maxLineWidth = width;
      }

   }

   public final void setFont(Font font) {
      // Rejecting null here keeps paint and addLine, which call the font directly, from failing
      // later.
      if (font == null) {
         throw new IllegalArgumentException("ParagraphText.setFont( Font font ) called with font == null");
      } else {
         this.font = font;
      }
   }

   public final void setAlignment(int align) {
      this.alignFlags = Graphics.TOP | (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) & align;
   }

   public final short getMaxLineWidth() {
      return this.maxLineWidth;
   }
}
