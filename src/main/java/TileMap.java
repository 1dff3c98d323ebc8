/*
 * Draws a grid of tiles scrolled by a pixel offset. It either draws tile by tile over the visible
 * window or, when cached, blits one image of the whole map that the constructor renders once. Map
 * bytes are 1-based tile numbers, with 0 left empty. Tile sizes are treated as powers of two, so
 * pixel positions become tile indices by shifting and sub-tile offsets by masking.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap{

	public int	tileWidth;
	public int	tileHeight;


	public boolean enabled=true;

	public int rows;
	public int cols;
	public int pixelWidth;
	public int pixelHeight;

	private int shiftX;
	private int shiftY;

	private int maskX;
	private int maskY;

	private int visibleCols;
	private int visibleRows;

	public boolean    	       cached;
	public byte							tileMap[][];
	public Image     					tiles[];
	public boolean						ready;

	
	public TileMap(
			int cols,
			int rows,
			Image tiles[],
			byte tileMap[][],
			int pixelWidth,
			int pixelHeight,
			boolean cached
			) {

		this.cached = cached;

		this.cols = cols;
		this.rows = rows;

		this.tiles = tiles;
		this.tileMap = tileMap;

		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;

		this.tileWidth = this.tiles[0].getWidth();
		this.tileHeight = this.tiles[0].getHeight();

		// The visible span adds one tile for partial scroll, plus one more when the view is not a
		// whole number of tiles, e.g. 100 pixels over 16-pixel tiles gives 6 + 1 + 1 = 8.
		this.visibleCols = (this.pixelWidth / this.tileWidth) + 1;
		if (this.pixelWidth % this.tileWidth != 0) {
			this.visibleCols++;
		}

		this.visibleRows = (this.pixelHeight / this.tileHeight) + 1;
		if (this.pixelHeight % this.tileHeight != 0) {
			this.visibleRows++;
		}

		this.shiftX = log2(this.tileWidth);
		this.shiftY = log2(this.tileHeight);

		this.maskX = this.tileWidth - 1;
		this.maskY = this.tileHeight - 1;

		ready = true;

		if (this.cached) {
			this.cacheImage = Image.createImage(cols*this.tileWidth, rows*this.tileHeight);
			this.buildCache();
		}
	}

	/**
	 * Floor of log base 2, e.g. 16 gives 4 and 24 also gives 4.
	 */
	public int log2(int x) {
		int out =0;

		while((x>>=1)>0) out++;

		return out;
	}

	private Image cacheImage;

	private void buildCache() {
		Graphics g = this.cacheImage.getGraphics();

		g.setColor(0);
		g.fillRect(0,0,this.cacheImage.getWidth(),this.cacheImage.getHeight());

		int rowY = 0;

		for(int row = 0; row < this.rows; row++){

			int colX = 0;

			for (int col = 0; col < this.cols; col++) {

				int tile=this.tileMap[row][col]-1;

				if(tile!=-1) g.drawImage(this.tiles[tile], colX, rowY, (Graphics.TOP|Graphics.LEFT));

				colX += this.tileWidth;
			}

			rowY += this.tileHeight;

		}

	}

	public final void paint(Graphics g, int x, int y) {
		if (!ready) return;

		if (!this.cached) {
			int initialCol = (x >> this.shiftX);
			int initialRow = (y >> this.shiftY);

			// Hacemos el rango de datos de nivel a dibujar.
			int finalCol = initialCol + this.visibleCols;
			int finalRow = initialRow + this.visibleRows;

			if (finalCol >= this.cols) {
				finalCol = this.cols;
			}

			if (finalRow >= this.rows) {
				finalRow = this.rows;
			}

			// Start offsets go negative by the scroll within the first tile, e.g. x 37 with
			// 16-pixel tiles starts at column 2, drawn at -5.
			int rowY = -(y & this.maskY);
			int colX = -(x & this.maskX);

			int tile;
			int baseRowY = rowY;

			for (int col = initialCol; !(col >= finalCol || col == this.cols); col++) {

				for (int row = initialRow; !(row >= finalRow || row == this.rows); row++) {

					tile=tileMap[row][col]-1;

					if(tile==-1)
					{
						rowY += this.tileHeight;
						continue;
					}

					// Negative map bytes draw tile 0.
					if(tile<-1) tile=0;

					g.drawImage(tiles[tile], colX, rowY, (Graphics.TOP|Graphics.LEFT));

					rowY += this.tileHeight;
				}

				rowY = baseRowY;
				colX += this.tileWidth;
			}

		} else {
			g.drawImage(this.cacheImage, -x, -y, (Graphics.TOP|Graphics.LEFT));
		}
	}
}
