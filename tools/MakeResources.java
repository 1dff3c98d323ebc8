import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources to src/main/resources: texts, help, tunes, fonts, tables, placeholder
 * pictures and six tracks, in the formats Game, Kart, BitmapFont, SoundPlayer and ResourceReader
 * read. Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
	static final String OUT = "src/main/resources/";
	// map size in blocks of 16 x 32 px, and the road: an outer and an inner rectangle in px
	static final int W = 32, H = 16, OUTER0 = 48, OUTER1 = 464, INNER0 = 144, INNER1 = 368;
	// block types: grass, road, wall, grass over road, road over grass, start stripe over road,
	// road over start stripe
	static final int GRASS = 0, ROAD = 1, WALL = 2, GRASS_ROAD = 3, ROAD_GRASS = 4, START = 5;
	static final int POINTS = 28;

	public static void main(String[] args) throws IOException {
		strings("TEXT.dat", texts());
		strings("HELP.dat", new String[] { help() });
		strings("TUNES.dat", tunes());
		font("Morpheme_8x8_black.font", Font.PLAIN, Color.BLACK);
		font("TFATF_8x8_black.font", Font.BOLD, new Color(0xFFCC00));
		arrays();
		images();
		rotatedImages();
		tracks();
	}

	static String[] texts() {
		String[] t = new String[107];
		java.util.Arrays.fill(t, "");
		t[0] = "---"; t[2] = "ENTER NAME"; t[3] = "CASH"; t[5] = "BEST LAP"; t[6] = "BEST RACE";
		t[7] = "PRIZE"; t[8] = "BONUS"; t[9] = "TOTAL"; t[11] = "NONE LEFT"; t[13] = "MAIN MENU";
		t[14] = "CAREER"; t[15] = "EXIT"; t[16] = "LEAVE THE GARAGE"; t[17] = "PRIZES";
		t[18] = "1ST"; t[19] = "2ND"; t[20] = "3RD"; t[21] = "NOT RACED"; t[22] = "ON"; t[23] = "OFF";
		t[24] = "NORMAL"; t[25] = "REVERSE"; t[26] = "STATUS"; t[27] = "TIME TRIAL OVER";
		t[28] = "NEW GAME"; t[29] = "LOAD GAME"; t[30] = "HELP"; t[31] = "OPTIONS"; t[32] = "EXIT";
		t[33] = "START A NEW CAREER"; t[34] = "GO ON WITH A SAVED CAREER"; t[35] = "HOW TO PLAY";
		t[36] = "STEERING AND MUSIC"; t[37] = "LEAVE THE GAME"; t[38] = "RACE"; t[39] = "TIME TRIAL";
		t[40] = "UPGRADES"; t[41] = "OPTIONS"; t[42] = "RETURN"; t[43] = "RACE FIVE RIVALS FOR PRIZES";
		t[44] = "DRIVE ALONE AGAINST THE CLOCK"; t[45] = "BUY PARTS FOR YOUR CAR";
		t[46] = "STEERING AND MUSIC"; t[47] = "BACK TO THE MAIN MENU"; t[48] = "STEERING";
		t[49] = "MUSIC"; t[50] = "BACK"; t[51] = "TOP SPEED"; t[52] = "ACCEL"; t[53] = "GRIP";
		t[54] = "STEERING"; t[55] = "NITRO"; t[56] = "A HIGHER TOP SPEED";
		t[57] = "FASTER OFF THE LINE"; t[58] = "LESS SLIDING AFTER A HIT";
		t[59] = "QUICKER TURNS"; t[60] = "MORE BOOSTS EACH RACE"; t[61] = "GIVE UP THIS RACE";
		t[62] = "PAUSE"; t[63] = "UP AND DOWN CHANGE A LETTER"; t[65] = "OK"; t[66] = "BACK";
		t[67] = "BEST"; t[68] = "1ST"; t[69] = "2ND"; t[70] = "3RD"; t[71] = "4TH"; t[72] = "5TH";
		t[73] = "6TH"; t[74] = "NOT ENOUGH CASH"; t[75] = "ARE YOU SURE?"; t[76] = "OVERWRITE";
		t[77] = "---"; t[78] = "YOUR NAME FOR THIS SLOT"; t[79] = "RACE LOST. FEE";
		t[80] = "RACE LOST AND NO CASH FOR THE FEE. YOUR CAR IS TAKEN BACK.";
		t[81] = "YOU FINISHED"; t[82] = "YOU WON ON EVERY TRACK. YOU ARE THE CHAMPION!";
		t[83] = "YOU PLACED IN THE TOP THREE ON EVERY TRACK. WELL DONE!"; t[84] = "NEXT TRACK";
		t[85] = "THE END"; t[86] = "READY"; t[87] = "RETIRE"; t[88] = "BACK TO THE RACE";
		t[89] = "HOW TO PLAY"; t[90] = "WET"; t[91] = "DRY"; t[92] = "ABOUT"; t[93] = "ABOUT THIS GAME";
		t[94] = "MORE";
		String[] tracks = { "HARBOUR", "DOCKSIDE", "OLD TOWN", "RIVERSIDE", "HILLTOP", "CANAL ROW",
				"AIRFIELD", "MARKET", "FACTORY", "BRIDGES", "DOWNTOWN", "GRAND LOOP" };
		System.arraycopy(tracks, 0, t, 95, 12);
		return t;
	}

	static String help() {
		return "\\c\nHOW TO PLAY\n\\l\n"
				+ "RACE FIVE RIVALS OVER THREE LAPS AND WIN CASH FOR PARTS AND NEW TRACKS. "
				+ "LOSE TO ALL FIVE AND YOU PAY A FEE.\n\\p\n"
				+ "2 OR UP: ACCELERATE. 8 OR DOWN: BRAKE. 4 6 OR LEFT RIGHT: STEER. 5: NITRO BOOST.\n\\p\n"
				+ "REVERSE STEERING: PRESS THE WAY TO GO, WITH 1 3 7 9 FOR THE DIAGONALS AND 0 TO BRAKE.\n\\p\n"
				+ "LEFT SOFT KEY: OK. RIGHT SOFT KEY: BACK, OR PAUSE IN A RACE.";
	}

	// Placeholder tone data, two letters A to P per byte; the Sound stand-in does not play it.
	static String[] tunes() {
		String[] t = new String[12];
		for (int i = 0; i < 12; i++) {
			byte[] b = { 2, 74, 58, (byte) (64 + i), (byte) (16 * i), 0 };
			StringBuilder s = new StringBuilder();
			for (byte x : b) s.append((char) ('A' + ((x >> 4) & 15))).append((char) ('A' + (x & 15)));
			t[i] = s.toString();
		}
		return t;
	}

	static void strings(String name, String[] list) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
		out.writeInt(list.length);
		for (String s : list) out.writeUTF(s);
		out.close();
	}

	// Glyphs from a font on this machine, one 8 x 8 cell each, 16 to a row, on clear; the countdown's
	// are yellow, as it stands on a black panel.
	static void font(String name, int style, Color colour) throws IOException {
		StringBuilder chars = new StringBuilder();
		for (char c = 33; c < 127; c++) chars.append(c);
		chars.append("\u25b2\u25bc\u25c4\u25ba");
		int n = chars.length(), perRow = 16;
		BufferedImage sheet = new BufferedImage(perRow * 8, (n + perRow - 1) / perRow * 8, BufferedImage.TYPE_INT_ARGB);
		byte[] advances = new byte[n];
		for (int i = 0; i < n; i++) {
			BufferedImage cell = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = cell.createGraphics();
			g.setFont(new Font(Font.SANS_SERIF, style, 9));
			g.setColor(colour);
			g.drawString(String.valueOf(chars.charAt(i)), 2, 7);
			g.dispose();
			int left = 16, right = -1;
			for (int x = 0; x < 16; x++)
				for (int y = 0; y < 8; y++)
					if ((cell.getRGB(x, y) >>> 24) != 0) { left = Math.min(left, x); right = Math.max(right, x); }
			int width = right < left ? 1 : Math.min(8, right - left + 1);
			advances[i] = (byte) width;
			for (int x = 0; x < width && right >= left; x++)
				for (int y = 0; y < 8; y++)
					sheet.setRGB(i % perRow * 8 + x, i / perRow * 8 + y, cell.getRGB(left + x, y));
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
		out.writeByte(1);
		out.writeByte(perRow);
		out.writeByte(8);
		out.writeByte(8);
		out.writeUTF(chars.toString());
		out.write(advances);
		byte[] png = png(sheet);
		out.writeInt(png.length);
		out.write(png);
		out.close();
	}

	static void arrays() throws IOException {
		// collision codes, 8 per block type (4 rows of 2 cells of 8 px): 0 free, 1 slows, 19 bounces
		byte[] blockBytes = new byte[7 * 8];
		for (int b = 0; b < 7; b++)
			for (int r = 0; r < 4; r++)
				for (int c = 0; c < 2; c++) {
					int code = b == GRASS ? 1 : b == WALL ? 19 : 0;
					if (b == GRASS_ROAD && r < 2 || b == ROAD_GRASS && r >= 2) code = 1;
					blockBytes[b * 8 + r * 2 + c] = (byte) code;
				}
		short[] logTable = new short[256];
		for (int i = 0; i < 256; i++) logTable[i] = (short) (16 * Math.sqrt(i));
		// four corners of the car's outline per heading: rear left, rear right, front right, front left
		byte[] cornerX = new byte[64], cornerY = new byte[64];
		int[][] corners = { { -10, -6 }, { -10, 6 }, { 10, 6 }, { 10, -6 } };
		byte[] spriteDx = new byte[16], spriteDy = new byte[16];
		for (int h = 0; h < 16; h++) {
			double a = h * Math.PI / 8, cos = Math.cos(a), sin = Math.sin(a);
			for (int k = 0; k < 4; k++) {
				cornerX[h * 4 + k] = (byte) Math.round(corners[k][0] * cos - corners[k][1] * sin);
				cornerY[h * 4 + k] = (byte) Math.round(corners[k][0] * sin + corners[k][1] * cos);
			}
			// smoke sprite (8 x 8) behind the car
			spriteDx[h] = (byte) (Math.round(-14 * cos) - 4);
			spriteDy[h] = (byte) (Math.round(-14 * sin) - 4);
		}
		// atan in degrees of a over b, for a and b in tenths
		byte[] angleTable = new byte[100];
		for (int a = 0; a < 10; a++)
			for (int b = 0; b < 10; b++)
				angleTable[a * 10 + b] = (byte) (a + b == 0 ? 0 : Math.round(Math.toDegrees(Math.atan2(a, b))));
		// row w: a wall along headings w and w + 8 turns a glancing car along it and sends a steep
		// one back; row 8 sends every car back
		byte[] turnTable = new byte[9 * 16];
		for (int w = 0; w < 9; w++)
			for (int h = 0; h < 16; h++) {
				int off = ((h - w) % 8 + 8) % 8, turn = (h + 8) & 15;
				if (w < 8 && off <= 2) turn = (h - off) & 15;
				else if (w < 8 && off >= 6) turn = (h + 8 - off) & 15;
				turnTable[w * 16 + h] = (byte) turn;
			}
		byte[] effectRects = new byte[36];
		for (int k = 0; k < 9; k++) {
			int s = 2 + 2 * k;
			effectRects[k * 4] = (byte) (-s / 2);
			effectRects[k * 4 + 1] = (byte) (-s / 2);
			effectRects[k * 4 + 2] = (byte) s;
			effectRects[k * 4 + 3] = (byte) s;
		}
		// upper and lower tile of each block type; tiles: 0 grass, 1 road, 2 wall, 3 start stripe
		byte[] tileMirror = { 0, 0, 1, 1, 2, 2, 0, 1, 1, 0, 3, 1, 1, 3 };
		byte[] trackSizes = new byte[12];
		for (int o = 0; o < 6; o++) { trackSizes[o * 2] = W; trackSizes[o * 2 + 1] = H; }
		byte[] mirrorPairs = { GRASS_ROAD, ROAD_GRASS, ROAD_GRASS, GRASS_ROAD, START, START + 1, START + 1, START };
		byte[] minimapIndex = { 0, 2, 1, 3 };
		byte[] trackOrder = { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5 };
		// rivals' readiness to keep speed, by car index
		byte[] aggressionTable = { 90, 82, 85, 88, 91, 94 };
		// carousel picture offsets, read at 2 * item + 3
		byte[] arrowOffsets = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
		byte[] none = {};

		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "arraydata.dat"));
		block(out, blockBytes);
		out.writeInt(logTable.length);
		for (short s : logTable) out.writeShort(s);
		for (byte[] b : new byte[][] { cornerX, cornerY, angleTable, turnTable, spriteDx, spriteDy, tileMirror,
				aggressionTable, arrowOffsets, trackSizes, effectRects, mirrorPairs, none, minimapIndex, trackOrder,
				none, none })
			block(out, b);
		out.close();
	}

	static void images() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "images.dat"));
		image(out, plain(96, 48, 0xCC2222)); // logo
		image(out, plain(128, 96, 0x2255CC)); // splash
		image(out, plain(128, 96, 0xEE8800)); // intro
		// tiles, written last first: readImages fills its array from the end
		BufferedImage[] tiles = { plain(16, 16, 0x2E8B2E), plain(16, 16, 0x808080), plain(16, 16, 0x5A3A1A),
				plain(16, 16, 0xFFFFFF) };
		byte[][] pngs = new byte[tiles.length][];
		for (int i = 0; i < tiles.length; i++) pngs[tiles.length - 1 - i] = png(tiles[i]);
		int shared = pngs[0].length;
		for (byte[] p : pngs) {
			int k = 0;
			while (k < shared && k < p.length && p[k] == pngs[0][k]) k++;
			shared = k;
		}
		out.writeInt(pngs.length);
		out.writeInt(shared);
		out.write(pngs[0], 0, shared);
		for (byte[] p : pngs) {
			out.writeInt(p.length);
			out.write(p, shared, p.length - shared);
		}
		image(out, plain(24, 24, 0x301040)); // spark: oil
		image(out, plain(16, 16, 0xFFD700)); // pickup B: coin
		image(out, plain(32, 32, 0xA0742C)); // pickup A: slow zone
		image(out, plain(12, 13, 0xE03030)); // pickup C: barrier
		image(out, plain(13, 20, 0xFF8C00)); // pickup D: bouncing block
		image(out, plain(17, 17, 0x8B0000)); // house
		image(out, plain(48, 40, 0x4060A0)); // slot
		image(out, plain(48, 40, 0x6080C0)); // slot, middle
		image(out, plain(48, 40, 0x2040A0)); // slot, end
		image(out, plain(8, 8, 0xFFFF00)); // flash icon
		image(out, plain(6, 6, 0xFFFFFF)); // icon left
		image(out, plain(8, 8, 0x00FFFF)); // icon top
		int[] obstacles = { 0x202020, 0x404040, 0x606060, 0x6A5ACD, 0x008080 };
		for (int c : obstacles) image(out, plain(16, 16, c));
		int[] upgrades = { 0xB22222, 0xDAA520, 0x228B22, 0x4169E1, 0x9932CC };
		for (int c : upgrades) image(out, plain(35, 40, c));
		image(out, plain(8, 8, 0xC0C0C0)); // smoke
		image(out, plain(8, 8, 0xF0F0F0)); // smoke
		image(out, plain(11, 38, 0x4B4B6B)); // wall segment
		out.close();
	}

	static void rotatedImages() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "imagesrot.dat"));
		// frame k points along heading k, k * 22.5 degrees clockwise from the right
		for (int colour : new int[] { 0xE02020, 0x2060E0 })
			for (int k = 0; k < 4; k++) {
				BufferedImage car = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = car.createGraphics();
				g.setTransform(AffineTransform.getRotateInstance(k * Math.PI / 8, 12, 12));
				g.setColor(new Color(colour));
				g.fillRect(2, 6, 20, 12);
				g.setColor(Color.BLACK);
				g.fillRect(16, 7, 4, 10);
				g.dispose();
				block(out, png(car));
			}
		image(out, plain(10, 17, 0x556B2F)); // decor
		image(out, arrow(false)); // up
		image(out, arrow(true)); // up and left
		out.close();
	}

	static BufferedImage arrow(boolean diagonal) {
		// red shows on the HUD's yellow box and on the black that turned copies are filled with
		BufferedImage img = new BufferedImage(7, 7, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xD00000));
		if (diagonal) {
			g.fillPolygon(new Polygon(new int[] { 0, 5, 0 }, new int[] { 0, 0, 5 }, 3));
			g.drawLine(1, 1, 6, 6);
		} else {
			g.fillPolygon(new Polygon(new int[] { 3, 7, 0 }, new int[] { 0, 4, 4 }, 3));
			g.fillRect(2, 4, 3, 3);
		}
		g.dispose();
		return img;
	}

	/**
	 * alltracks1.dat: maps of orders 0 to 2, then their object blocks; alltracks2.dat: the same for
	 * orders 3 to 5; allhouses.dat: per order the start line and sector lines, two racing lines and
	 * the walls. One loop serves all six orders.
	 */
	static void tracks() throws IOException {
		byte[] map = new byte[W * H];
		for (int r = 0; r < H; r++)
			for (int c = 0; c < W; c++) {
				boolean top = road(c * 16 + 8, r * 32 + 8), bottom = road(c * 16 + 8, r * 32 + 24);
				int b = top ? (bottom ? ROAD : ROAD_GRASS) : (bottom ? GRASS_ROAD : GRASS);
				if (r == 8 && top && bottom && c * 16 < INNER0) b = START;
				if (r == 0 || c == 0 || r == H - 1 || c == W - 1) b = WALL;
				map[r * W + c] = (byte) b;
			}
		// objects: type, x and y in 8 px units, trigger (tens: mirrored layout, units: normal)
		byte[] objects = { 13,
				53, 10, 18, 11, 53, 30, 7, 11, 53, 52, 40, 11, // coins
				52, 49, 30, 11, 52, 53, 30, 11, // boost pads for the rivals
				51, 27, 48, 11, // oil
				54, 40, 12, 22, // barrier, from the second crossing on
				55, 16, 52, 11, 57, 42, 52, 11, // obstacles
				50, 14, 7, 11, // slow zone
				68, 57, 35, 11, // bouncing block
				60, 24, 28, 11, 62, 34, 28, 11 }; // decor
		ByteArrayOutputStream housesFile = new ByteArrayOutputStream();
		DataOutputStream houses = new DataOutputStream(housesFile);
		for (int file = 1; file <= 2; file++) {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "alltracks" + file + ".dat"));
			for (int k = 0; k < 3; k++) block(out, map);
			for (int k = 0; k < 3; k++) block(out, objects);
			out.close();
		}
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(entry);
		// row, min, max (8 px), vertical, locked, reversed: start line going up the left side,
		// then the top going right, the right side going down and the bottom going left
		byte[][] lines = { { 32, 5, 18, 1, 0, 1 }, { 32, 5, 18, 0, 0, 0 }, { 32, 45, 58, 1, 0, 0 },
				{ 32, 45, 58, 0, 0, 1 } };
		e.writeByte(lines.length);
		for (byte[] l : lines) e.write(l);
		racingLine(e, INNER0 - 32, INNER1 + 32);
		racingLine(e, OUTER0 + 32, OUTER1 - 32);
		e.writeInt(2);
		for (int[] w : new int[][] { { 200, 200 }, { 270, 250 } }) {
			e.writeByte(0);
			e.writeShort(w[0]);
			e.writeShort(w[1]);
		}
		for (int o = 0; o < 6; o++) block(houses, entry.toByteArray());
		FileOutputStream f = new FileOutputStream(OUT + "allhouses.dat");
		f.write(housesFile.toByteArray());
		f.close();
	}

	static boolean road(int x, int y) {
		boolean outer = x >= OUTER0 && x < OUTER1 && y >= OUTER0 && y < OUTER1;
		boolean inner = x >= INNER0 && x < INNER1 && y >= INNER0 && y < INNER1;
		return outer && !inner;
	}

	// POINTS points, clockwise round a square from lo to hi with cut corners, starting just past the
	// start line on the left side; every seventh point lets a rival change lines
	static void racingLine(DataOutputStream e, int lo, int hi) throws IOException {
		int c = 40;
		int[][] v = { { lo, 240 }, { lo, lo + c }, { lo + c, lo }, { hi - c, lo }, { hi, lo + c }, { hi, hi - c },
				{ hi - c, hi }, { lo + c, hi }, { lo, hi - c }, { lo, 240 } };
		double length = 0;
		for (int i = 1; i < v.length; i++) length += Math.hypot(v[i][0] - v[i - 1][0], v[i][1] - v[i - 1][1]);
		e.writeInt(POINTS);
		int seg = 1;
		double start = 0;
		for (int p = 0; p < POINTS; p++) {
			double at = p * length / POINTS;
			double segLength = Math.hypot(v[seg][0] - v[seg - 1][0], v[seg][1] - v[seg - 1][1]);
			while (at > start + segLength) {
				start += segLength;
				seg++;
				segLength = Math.hypot(v[seg][0] - v[seg - 1][0], v[seg][1] - v[seg - 1][1]);
			}
			double t = (at - start) / segLength;
			e.writeShort((int) Math.round(v[seg - 1][0] + t * (v[seg][0] - v[seg - 1][0])));
			e.writeShort((int) Math.round(v[seg - 1][1] + t * (v[seg][1] - v[seg - 1][1])));
			e.writeByte(p % 7 == 3 ? 11 : 0);
		}
	}

	static BufferedImage plain(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	static void image(DataOutputStream out, BufferedImage img) throws IOException {
		block(out, png(img));
	}

	static void block(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}
}
