package classes;

import javax.microedition.lcdui.Graphics;

// A tiled layer: cells[row][col] pick a tile; a tile is a flat colour, -1 draws nothing.
final class SpriteTemplate {
	public short x;
	public short y;
	public short cellWidth;
	public short cellHeight;
	public final byte[][] cells;
	public final int[] tiles;

	SpriteTemplate(final short x, final short y, final short cellWidth, final short cellHeight, final byte[][] cells, final int[] tiles) {
		this.x = x;
		this.y = y;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.cells = cells;
		this.tiles = tiles;
	}

	final void draw(final Graphics g) {
		for(int row = 0; row < cells.length; row++) {
			for(int col = 0; col < cells[row].length; col++) {
				final int colour = tiles[cells[row][col]];
				if(colour >= 0) {
					g.setColor(colour);
					g.fillRect(x + col * cellWidth, y + row * cellHeight, cellWidth, cellHeight);
				}
			}
		}
	}
}
