package classes;

import javax.microedition.lcdui.Graphics;

// A tiled layer: cells[row][col] pick a tile; a tile is a flat colour, -1 draws nothing.
final class SpriteTemplate {
	public short srcX;
	public short srcY;
	public short cellWidth;
	public short cellHeight;
	public final byte[][] cells;
	public final int[] tiles;

	SpriteTemplate(final short srcX, final short srcY, final short cellWidth, final short cellHeight, final byte[][] cells, final int[] tiles) {
		this.srcX = srcX;
		this.srcY = srcY;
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
					g.fillRect(srcX + col * cellWidth, srcY + row * cellHeight, cellWidth, cellHeight);
				}
			}
		}
	}
}
