import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <b>TextTable</b> is a class that allows to display text in a table-like manner,
 * in other words, columns and lines that contain strings.
 */

public final class TextTable
{
	/**
	 * Default constructor
	 */

	private TextTable()
	{
	}

	/**
	 * Constructor.
	 * @param f Font that will be used to draw the table.
	 * @param cX Relative position of the columns, on a 4 bits scale. First
	 * value is 0. This determines how the alignement will be performed.
	 * @param a Alignement of the columns.
	 * Left (<code>0</code>), centre (<code>1</code>)
	 * and right (<code>2</code>)
	 * are valid values.
	 * @param str Array that has to be populated with the strings to display
	 * in the text table.
	 * @param sR Selected row.
	 */

	public TextTable(Font f, byte[] cX, byte[] a, String[][] str,
		byte sR)
	{
		// Copy the columns'x
		setColumnX(cX);

		// Copy the alignements
		setColumnAlign(a);

		// Copy the cells
		setCells(str);

		// Set the font
		setFont(f);

		// Set the selected row
		setSelectedRow(sR);
	}

	/**
	 * Set the drawing font.
	 * @param f Font that will be used to draw the table.
	 */

	public final void setFont(Font f)
	{
		if (f != font)
		{
			font = f;
			// The font is compared by reference, and only a change marks the cached measures
			// stale.
			measuresStale = true;
		}
	}

	/**
	 * Set the selected row.
	 * @param sR Selected row.
	 */

	public final void setSelectedRow(byte sR)
	{
		// The selected row does not affect the measures, so measuresStale is not set. A value of
		// -1 or any value out of range shows no highlight.
		selectedRow = sR;
	}

	/**
	 * Set the columns'x.
	 * @param cX Relative position of the columns, on a 4 bits scale. First
	 * value is 0. This determines how the alignement will be performed.
	 */

	public final void setColumnX(byte[] cX)
	{
		// The array is kept, not copied. Changes made to it later are only re-measured after this
		// setter is called again.
		columnX = cX;
		measuresStale = true;
	}

	/**
	 * Set the alignement.
	 * @param a Alignement of the columns.
	 * Left (<code>0</code>), centre (<code>1</code>)
	 * and right (<code>2</code>)
	 * are valid values.
	 */

	public final void setColumnAlign(byte[] a)
	{
		columnAlign = a;
		measuresStale = true;
	}

	/**
	 * Populate the table.
	 * @param s Array of strings (<code>[ROW_NUM][COLUMN_NUM]</code>).
	 */

	public final void setCells(String[][] s)
	{
		cells = s;
		measuresStale = true;
	}

	/**
	 * Compute the number of columns and the height from the strings array.
	 */

	private void measureOut()
	{
		// Get the minimum number of columns
		columnCount = columnX.length;
		if (columnAlign.length < columnCount)
			columnCount = columnAlign.length;
		for (int i = 0; i < cells.length; ++i)
			if (cells[i].length < columnCount)
				columnCount = cells[i].length;

		// This is the full table height, not one row. For example, 5 rows with a 12-pixel font
		// give 60.
		tableHeight = (short) (cells.length * font.getHeight());
		measuresStale = false;
	}

	/**
	 * Returns the maximum height the text table can take.
	 * @return Height in pixels.
	 */

	public final short getTableHeight()
	{
		if (measuresStale)
			measureOut();
		return tableHeight;
	}

	/**
	 * Paint the table.
	 * @param g Graphics object.
	 * @param x Leftmost column x.
	 * @param y Upmost column y.
	 * @param w Width of the table in pixels.
	 */

	public final void paint(Graphics g, short x, short y, short w)
	{
		if (measuresStale)
			measureOut();
		int anchor;
		g.setFont(font);
		short h = (short) font.getHeight();
		if (selectedRow >= 0 && selectedRow < cells.length)
		{
			// setColor ignores the high byte. The highlight is drawn before the text so the text
			// stays on top.
			g.setColor(0xFFFFFFFF);
			g.fillRect(x, y + selectedRow * h, w, h);
		}
		for (int i = 0; i < columnCount; ++i)
		{
			int rowY = y;
			// The column x is given in sixteenths of the width. With w = 160 and a value of 8, the
			// column is at x + 80.
			int cellX = x + ((w * columnX[i]) >> 4);
			anchor = Graphics.TOP;
			switch (columnAlign[i])
			{
				case 0: // left
				{
					anchor = Graphics.LEFT | Graphics.TOP;
					break;
				}
				case 1: // centre
				{
					anchor = Graphics.HCENTER | Graphics.TOP;
					break;
				}
				case 2: // right
				{
					anchor = Graphics.RIGHT | Graphics.TOP;
					break;
				}
				// An unknown alignment keeps only the TOP bit.
				default:
					break;
			}
			for (int j = 0; j < cells.length; ++j)
			{
				if (j == selectedRow)
					g.setColor(0xFF00007F);
				else
					g.setColor(0xFFFFFFFF);
				g.drawString(cells[j][i], cellX, rowY, anchor);
				rowY += h;
			}
		}
	}

	private byte[] columnX;
	private byte[] columnAlign;
	private String[][] cells;
	private byte selectedRow = -1;
	private short tableHeight;
	private int columnCount;
	private boolean measuresStale = true;
	private Font font;
}
