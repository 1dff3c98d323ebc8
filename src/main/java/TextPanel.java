/*
 * Lays out wrapped text into fixed-height pages and paints one page at a time. Lines come from
 * BitmapFont.wrap. A line starting with a backslash is a directive: l, c and r set alignment, i
 * places a centered image and j an inline one, each by a two-digit index into images, and p forces
 * a page break. layout must run after every change of lines, since paint relies on pageStarts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel {

	public BitmapFont font;
	public int width;
	public int height;
	public int contentHeight;
	public boolean dirty;
	public String[] lines;
	public Image[] images;
	public int align;
	public int pageIndex;
	public int[] pageStarts;
	public int pageCount;

	public TextPanel(String string, Image[] imagesArray, int w, int h, BitmapFont bitmapFont) {

		images = imagesArray;

		width = w;
		height = h;
		font = bitmapFont;

		lines = font.wrap(string, width);

		layout();
	}

	public void setText(String string) {

		lines = font.wrap(string, width);
		pageIndex = 0;

		layout();
	}

	public void paint(Graphics g, int x, int y) {
		dirty = true;

		byte imageSlot = 0;

		for (int page = 0, line = 0; line != pageStarts[page]
				|| !((++page) > pageIndex); line++) {

			String string = lines[line];
			char firstChar = 0;

			if (string.length() > 0)
				if (string.charAt(0) == '\\')
					firstChar = string.charAt(1);

			if (firstChar == 'l') {

				align = 0;

			} else if (firstChar == 'i') {

				if (page == pageIndex) {

					int imageIndex = Integer.parseInt(string.substring(2, 4));
					Image image = images[imageIndex];
					g.drawImage(image, x + (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
					y += image.getHeight();
				}

			} else if (firstChar == 'j') {

				if (page == pageIndex) {

					int imageIndex = Integer.parseInt(string.substring(2, 4));
					Image image = images[imageIndex];
					g.drawImage(image, x + 3 + (imageSlot++)
							* (image.getWidth() + 2), y - 5, Graphics.HCENTER | Graphics.TOP);
					y -= font.height;
				}

			} else if (firstChar == 'c') {
				align = 1;
			} else if (firstChar == 'r') {
				align = 2;
			} else if (firstChar == 0 && page == pageIndex) {

				switch (align) {
				case 1:
					font.drawString(g, string, x + (width >> 1), y,
							Graphics.HCENTER);
					break;
				case 2:
					font.drawString(g, string, x + width, y, Graphics.RIGHT);
					break;
				default:
					font.drawString(g, string, x, y, Graphics.LEFT);
					break;
				}

				y += font.height;
				continue;
			}
		}
	}

	/**
	 * pageStarts[k] is the line opening page k+1, and its last entry is lines.length, so pageCount
	 * counts breaks and pages run from 0 to pageCount. The array holds at most 30 entries. A line
	 * that overflows height, or a p directive after content, starts a new page whose height
	 * restarts at that line. contentHeight is the tallest page.
	 */
	public void layout() {

		int linesLen = lines.length;
		pageStarts = new int[30];
		int currentPageI = 0;
		boolean pageChanged = false;
		contentHeight = 0;
		int referenceY = 0;
		int lineY;
		String line;
		char firstChar;

		for (int l = 0; l < linesLen; l++) {
			line = lines[l];
			firstChar = 0;

			if (line.length() > 0)
				if (line.charAt(0) == '\\')
					firstChar = line.charAt(1);

			lineY = 0;

			if (firstChar == 'p') {

				if (referenceY > 0) {
					pageChanged = true;
				}

			} else if (firstChar == 'i') {

				int imageIndex = Integer.parseInt(line.substring(2, 4));
				Image image = images[imageIndex];
				lineY = image.getHeight();

				if (lineY + referenceY > this.height) {
					pageChanged = true;
				}

				referenceY += lineY;

			} else if (firstChar == 'j') {

				int imageIndex = Integer.parseInt(line.substring(2, 4));
				Image image = images[imageIndex];
				lineY += image.getHeight();

				if (lineY + referenceY > this.height) {
					pageChanged = true;
				}

				referenceY -= font.height;

			} else if (firstChar == 0) {

				lineY = font.height;

				if (lineY + referenceY > this.height) {
					pageChanged = true;
				}

				referenceY += lineY;
			}

			if (pageChanged || l == linesLen - 1) {
				if (referenceY > contentHeight) {
					contentHeight = referenceY;
				}
			}

			if (pageChanged) {
				pageStarts[currentPageI++] = l;
				referenceY = lineY;
				pageChanged = false;
			}
		}

		pageCount = currentPageI;

		pageStarts[currentPageI++] = linesLen;
	}

	/**
	 * Key code 2 goes to the next page and 1 to the previous one, within 0 to pageCount.
	 */
	public void scroll(int keyCode) {
		if (keyCode == 2) {
			if (pageIndex < pageCount) {
				pageIndex++;
			}
		} else if (keyCode == 1) {
			if (pageIndex > 0) {
				pageIndex--;
			}
		}
		dirty = false;
	}

}
