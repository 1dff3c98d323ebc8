/*
 * Draws a scrolling list picker with a title, three visible rows of centered labels and up/down
 * markers over a black grid background. setItems must run before paint, since it fills labels and
 * sets the row geometry from the font. selectNext and selectPrevious move the selection and slide
 * the three-row window. values holds the string paired with each label.
 */
import javax.microedition.lcdui.Graphics;

public class OptionPicker {
	public byte firstVisible;
	public byte selectedIndex;
	private byte itemCount;
	private short width;
	private short height;
	private short itemWidth;
	private short rowHeight;
	private short left;
	private short top;
	private BitmapFont font;
	private String title;
	private String[] labels;
	public String[] values;
	public int centerX;
	public int quarter;
	
	public int panelWidth;
	public int totalHeight;
	public int style;

	public static final int[] palette = { 0xFF444444, 0xFFDDDDDD, 0xFFAAAAAA };

	public OptionPicker(short w, short h, BitmapFont bitmapFont, int style) {
		font = bitmapFont;
		width = w;
		height = h;
		centerX = this.width >> 1;
		quarter = centerX / 4;
		panelWidth = centerX + 24;
		totalHeight = height + panelWidth;
		this.style = style;
	}

	public void paint(Graphics g) {

		// draw background
		g.setColor(0);
		g.setClip(0, 14, width, height - 14);
		g.fillRect(0, 14, width, height - 14);
		
		g.setColor(0x272727);
		for(int i = width; i > 0; i -= 8){
			g.fillRect(i, 0, 1, height);
		}
		for(int i = height; i > 0; i -= 8){
			g.fillRect(0, i, width, 1);
		}
		g.setClip(0, 0, width, height);

		// draw background sides
		g.setColor(0x272727);
		g.fillRect(0, 13, 8, height - 13);
		g.fillRect(width - 8, 13, width, height - 13);

		// draw title text
		font.drawString(g, title, width - font.getStringWidth(title) >> 1, 2, Graphics.TOP | Graphics.LEFT);

		// draw items
		for (int index = firstVisible; index < firstVisible + 3; index++) {

			// Indices wrap with modulo. With fewer than three items, rowY's modulo places the
			// repeats back on earlier rows.
			String name = labels[index % itemCount];

			int relativeIndex = index - firstVisible;
			int rowY = top + (relativeIndex % itemCount) * (rowHeight + 12);

			// draw top separation outline
			g.setColor(0xFFFFFF);
			int outlineSize = rowHeight;
			g.fillRect(left - outlineSize, rowY - 1,
					itemWidth + outlineSize, 1);

			if ((index % itemCount) == selectedIndex) {
				// draw item background
				g.setColor(0xFFFFFF);
				g.fillRect(left, rowY, itemWidth + 1, rowHeight + 1);
				// draw arrow outlines
				drawArrow(g, left, rowY, 1, rowHeight + 1, 0xFFFFFF);
				drawArrow(g, left + itemWidth, rowY, 2, rowHeight + 1, 0xFFFFFF);
			} else {
				// draw item background
				g.setColor(0x838383);
				g.fillRect(left, rowY, itemWidth + 1, rowHeight + 1);
				// draw arrows
				drawArrow(g, left, rowY, 1, rowHeight + 1, 0x838383);
				drawArrow(g, left + itemWidth, rowY, 2, rowHeight + 1, 0x838383);

			}

			// draw bottom separation outline
			g.setColor(0xFFFFFF);
			outlineSize = rowHeight;

			g.fillRect(left + 1, rowY + rowHeight + 1,
					itemWidth + outlineSize + 1, 1);

			// draw item text
			font.drawString(g, name, width - font.getStringWidth(name) >> 1,
					rowY + 1, Graphics.TOP | Graphics.LEFT);

		}

		// draw up and down arrows
		if (selectedIndex > 0) {
			// The up marker shows unless the first item is selected, and the down marker unless
			// the last is selected. Both sit at the list's horizontal middle.
			font.drawString(g, Game.arrowUp, left + (itemWidth >> 1), top - 16,
					Graphics.TOP | Graphics.LEFT);

		}
		if (selectedIndex < itemCount - 1) {
			font.drawString(g, Game.arrowDown, left + (itemWidth >> 1), top
					+ (rowHeight + 10) * 3 + 4,
					Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * items holds labels in its first half and matching values in its second, e.g. {A, B, a, b}
	 * gives labels A, B and values a, b. An odd final entry is ignored. itemWidth becomes the
	 * widest label plus 6, and left and top center the box and a three-row block.
	 */
	public void setItems(String title, String[] items) {
		itemCount = (byte) (items.length >> 1);

		this.title = title;
		labels = new String[itemCount];
		values = new String[itemCount];
		rowHeight = (short) (font.height + 1);
		itemWidth = 0;
		int index = 0;
		for (index = 0; index < itemCount; index++) {
			labels[index] = items[index];
			values[index] = items[index + itemCount];
			int width = font.getStringWidth(labels[index]);
			if (itemWidth < width + 6) {
				itemWidth = (short) (width + 6);
			}
		}

		left = (short) (width - 2 - itemWidth >> 1);
		top = (short) ((height >> 1) - ((3 * (font.height + 10)) >> 1));

	}

	/**
	 * Moves the selection down, stopping at the last item, and slides the window when the
	 * selection would fall below its third row. For example, with firstVisible 0, moving to index
	 * 3 sets firstVisible to 1.
	 */
	public byte selectNext() {
		if (selectedIndex < itemCount - 1) {
			selectedIndex++;

			if (selectedIndex >= 3
					&& selectedIndex - firstVisible >= 3) {
				firstVisible++;
			}
		}
		return selectedIndex;
	}

	/**
	 * The window slides up when the selection moves above firstVisible, but only while the
	 * selection is below itemCount - 3.
	 */
	public byte selectPrevious() {
		if (selectedIndex > 0) {
			selectedIndex--;
			if (selectedIndex < itemCount - 3
					&& selectedIndex - firstVisible < 0) {
				firstVisible--;
			}
		}
		return selectedIndex;

	}

	/**
	 * Direction 1 draws a triangle of one-pixel columns shrinking to the left, edged by a white
	 * line. Any other direction draws a stepped triangle to the right plus three stacked bars in
	 * graded oranges spanning half the item width left of the point.
	 */
	public void drawArrow(Graphics g, int left, int top, int dir, int size,
			int color) {
		g.setColor(color);

		if (dir == 1) {
			for (int i = size; i >= 0; i--) {
				g.fillRect(left - (size - i), top, 1, i);
			}
			g.setColor(0xFFFFFF);
			g.drawLine(left - size, top - 1, left + 1, top + size);
		} else {
			for (int i = size; i >= 0; i--) {
				g.fillRect(left + (size - i), top + (size - i), 1, i);
			}
			g.setColor(0xBD5801);
			g.fillRect(left - (itemWidth >> 1), top - 1, itemWidth >> 1, 1);
			g.drawLine(left, top - 1, left + size + 1, top + size);

			g.setColor(0xFF9900);
			g.fillRect(left - (itemWidth >> 1) + 1, top - 2, itemWidth >> 1, 1);
			g.drawLine(left + 1, top - 1, left + size + 2, top + size);
			g.drawLine(left + 1, top - 2, left + size + 3, top + size);

			g.setColor(0xFFCC00);
			g.fillRect(left - (itemWidth >> 1) + 2, top - 3, itemWidth >> 1, 1);
			g.drawLine(left + 1, top - 3, left + size + 4, top + size);

		}

	}

	public String getSelectedText() {
		return (labels[selectedIndex]);
	}
}
