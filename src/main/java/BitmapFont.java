/*
 * Loads a bitmap font from a resource holding a glyph sheet and per-glyph advances, then measures,
 * wraps and draws text with it. The constructor places each glyph in a row-major grid on the sheet
 * and indexes the characters in sixteen buckets. getCharWidth and drawGlyphs both resolve
 * characters through findChar. wrap splits text into lines no wider than a limit and keeps
 * backslash directives on lines of their own, which TextPanel reads back.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

	public final int height;
	public final int spaceWidth;

	private Image sheet;

	private short[] xOffsets;
	private short[] yOffsets;

	private byte[] advances;

	// glyphs bucketed by the low 4 bits of the char, stored as (char, glyph index) pairs
	private int[][] charTable = new int[0x10][];

	private static int alignMask = (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM);

	public static int[] yShifts = null;
	
	public boolean fixedDigits;

	/**
	 * Reads, in order: one ignored byte, glyphs per sheet row, cell width, cell height, a UTF
	 * string listing the characters, one advance byte per character, an int image length and that
	 * many image bytes. Any failure is printed and rethrown as IllegalArgumentException.
	 */
	public BitmapFont(String path) {
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));

			dataInputStream.readByte();
			byte spritesPerRow = dataInputStream.readByte();
			byte spriteWidth = dataInputStream.readByte();
			byte spriteHeight = dataInputStream.readByte();

			this.height = spriteHeight;
			this.spaceWidth = spriteWidth >> 1;

			char chars[] = dataInputStream.readUTF().toCharArray();
			int characters = chars.length;

			this.xOffsets = new short[characters];
			this.yOffsets = new short[characters];

			int charTableSizes[] = new int[0x10];
			for (int i = 0; i < characters; i++) {
				charTableSizes[chars[i] & 0xF]++;
			}

			int j;

			for (j = 0x10; --j >= 0;) {
				this.charTable[j] = new int[charTableSizes[j] << 1];
			}

			int charTableOffsets[] = new int[0x10];
			for (j = 0; j < characters; j++) {
				int charId = chars[j];

				// Glyph j sits in grid cell (j % spritesPerRow, j / spritesPerRow), so with 10 per
				// row and 8x8 cells glyph 13 is at (24, 8).
				this.xOffsets[j] = (short) ((j % spritesPerRow) * spriteWidth);
				this.yOffsets[j] = (short) ((j / spritesPerRow) * spriteHeight);

				int hash = charId & 0xF;

				this.charTable[hash][charTableOffsets[hash]] = charId;
				this.charTable[hash][charTableOffsets[hash] + 1] = j;

				charTableOffsets[hash] += 2;
			}

			this.advances = new byte[characters];
			dataInputStream.readFully(this.advances);

			byte imageData[] = new byte[dataInputStream.readInt()];
			dataInputStream.readFully(imageData);

			this.sheet = Image.createImage(imageData, 0, imageData.length);
			dataInputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Scans the characters once. width is the running line width, maxWidth the width of the
	 * current word and nextSpace the last break point. When width passes wrapWidth, the line is
	 * cut at nextSpace and the word read so far carries over. If no break lies inside the line,
	 * the cut falls at the current character instead. For example, if spaceWidth is 2 and each
	 * glyph is 4 wide, 'ab cd' with wrapWidth 12 reaches 17 at 'c', emits 'ab' and continues with
	 * width 5.
	 */
	public String[] wrap(String string, int wrapWidth) {

		String lineArray[] = new String[10];
		int lineIndices = 0;
		int lineArrayLength = 10;

		char chars[] = string.toCharArray();
		int line = 0;
		int lineStart = 0;
		int nextSpace = 0;
		int width = 0;
		int maxWidth = 0;
		boolean isEof = false;
		boolean recalculating = false;
		byte escape = 0;
		boolean forcedBreak = false;

		while (!isEof) {
			// At the end, the rest of the text becomes a final line unless lineStart has already
			// moved past it.
			if (line == chars.length) {
				nextSpace = line;
				recalculating = true;
				isEof = true;
				
				if (lineStart > line) continue;
			} else {
				char c = chars[line];

				// A character after a backslash: for 'n', the next line starts after it. Any other
				// letter cuts a line from the backslash, four characters long for i, g and j,
				// which carry two digits, and two characters otherwise.
				if (escape != 0) {
					if (c == 'n') {
						lineStart = line + 1;
					} else {
						// any other escape sequence stands on a line of its own
						recalculating = true;
						forcedBreak = true;

						if (c == 'i' || c == 'g' || c == 'j') {
							nextSpace = line + 3;
						} else {
							nextSpace = line + 1;
						}

						lineStart = line - 1;
						maxWidth = 0;
					}

					escape = 0;
				} else if (c == '\n') {
					recalculating = true;
					nextSpace = line;
					maxWidth = 0;
				} else if (c == '\\') {
					escape = 1;

					// Text pending before the backslash, or a backslash-n, first closes the
					// current line at the backslash.
					if (lineStart < line || chars[line + 1] == 'n') {
						recalculating = true;
						nextSpace = line;
						maxWidth = 0;
					}
				} else if (c == ' ') {
					width += spaceWidth;
					nextSpace = line;
					maxWidth = 0;
				} else {
					int charWidth = getCharWidth(c) + 1;
					width += charWidth;
					maxWidth += charWidth;
					if (width > wrapWidth) {
						recalculating = true;
					}
				}
			}

			if (recalculating) {
				if (lineIndices >= lineArrayLength) {
					lineArrayLength += 5;
					String oldStringArray[] = lineArray;
					lineArray = new String[lineArrayLength];

					for (int i = oldStringArray.length; --i >= 0;) {
						lineArray[i] = oldStringArray[i];
					}
				}

				// With no break point inside the current line, the cut falls at the current
				// character.
				boolean recalculate = nextSpace <= lineStart;
				if (recalculate) {
					nextSpace = line;
				}

				lineArray[lineIndices] = new String(chars, lineStart, nextSpace - lineStart);

				if (recalculate || forcedBreak) {
					lineStart = nextSpace;
					// A cut inside a word carries the current char, and its width, to the next line.
					width = recalculate && !isEof && width > wrapWidth ? getCharWidth(chars[line]) + 1 : 0;
				} else {
					lineStart = nextSpace + 1;
					width = maxWidth;
				}

				forcedBreak = false;
				recalculating = false;
				lineIndices++;
			}

			line++;
		}

		String stringArray[] = new String[lineIndices];

		for (int i = lineIndices; --i >= 0;) {
			stringArray[i] = lineArray[i];
		}

		return stringArray;
	}

	public int getStringWidth(String string) {
		char chars[] = string.toCharArray();
		return this.getCharsWidth(chars, 0, string.length());
	}

	/**
	 * Sums the advances of char_n characters from char_i, adding a one-pixel gap after every
	 * non-space character except the last.
	 */
	public int getCharsWidth(char chars[], int char_i, int char_n) {
		int width = 0;
		int i = 0;

		for (i = char_n; --i >= 0;) {
			char c = chars[char_i];

			if (this.fixedDigits && (Character.isDigit(c) || c == ':' || c == '/' || c == ' ')) {
				width = 4;
			} else {
				width += this.getCharWidth(c);
				if (c != ' ' && i != 0) {
					width++;
				}
			}

			char_i += 1;
		}

		return width;
	}

	public int getCharWidth(char c) {
		if (c == ' ') {
			return this.spaceWidth;
		}

		int charIndex = this.findChar(c);
		if (charIndex == -1) {
			return 0;
		}
		return this.advances[charIndex];
	}

	/**
	 * Scans only the bucket for the character's low four bits, from its last pair back. Returns -1
	 * when the font lacks the character.
	 */
	private int findChar(int charId) {
		int index = -1;
		int charTable[] = this.charTable[charId & 0xF];

		for (int i = charTable.length - 2; i >= 0; i -= 2) {
			if (charTable[i] == charId) {
				index = charTable[i + 1];
				break;
			}
		}

		return index;
	}

	public void drawString(Graphics graphics, String string, int posX, int posY, int anchor) {
		char[] chars = string.toCharArray();
		drawChars(graphics, chars, posX, posY, anchor);
	}

	/**
	 * RIGHT moves the start left by the full string width and HCENTER by half, e.g. width 30 at x
	 * 100 with HCENTER starts at 85. BOTTOM and VCENTER move up by the font height or half of it.
	 */
	public void drawChars(Graphics graphics, char chars[], int posX, int posY, int anchor) {
		if ((anchor & alignMask) > 0) {
			int width = this.getCharsWidth(chars, 0, chars.length);

			if ((anchor & Graphics.RIGHT) > 0) {
				posX -= width;
			} else if ((anchor & Graphics.HCENTER) > 0) {
				posX -= width / 2;
			}

			if ((anchor & Graphics.BOTTOM) > 0) {
				posY -= this.height;
			} else if ((anchor & Graphics.VCENTER) > 0) {
				posY -= this.height / 2;
			}
		}

		this.drawGlyphs(graphics, chars, posX, posY);
	}

	/**
	 * Each glyph is drawn by clipping to its cell at the pen and drawing the whole sheet shifted
	 * by the glyph's offset, so only that glyph shows. The caller's clip is saved and restored
	 * after each glyph, and unknown characters leave the pen in place.
	 */
	private void drawGlyphs(Graphics g, char chars[], int x, int y) {
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int charsLength = chars.length;
		int yShift = 0;

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		for (int i = 0; i < charsLength; i++) {
			char c = chars[i];

			// The static yShifts table, when set, moves each glyph down by the entry at its
			// character position, for every font instance.
			if (yShifts != null) {
				yShift = yShifts[i];
			}

			if (c == ' ') {
				x += this.spaceWidth;
			} else {
				int charIndex = this.findChar(c);
				if (charIndex == -1) {
					continue;
				}

				int charWidth = this.advances[charIndex];

				int glyphY = y + yShift;
				g.clipRect(x, glyphY, charWidth, this.height);
				g.drawImage(this.sheet, x - this.xOffsets[charIndex], glyphY - this.yOffsets[charIndex], Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);

				if (this.fixedDigits && (Character.isDigit(c) || c == ':' || c == '/' || c == ' ')) {
					charWidth = 4;
				}

				x += charWidth + 1;
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
