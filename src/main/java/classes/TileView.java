/*
 * Draws one row at a caller-given y: either a line of text at x 5 in a BitmapFont, or a world
 * prototype actor centred on a 128-pixel width.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class TileView {
    private Actor2 tile = null;
    private String label = null;
    private BitmapFont font = null;
    private short textX;

    public TileView(GameWorld world, byte tileIndex, String text, BitmapFont fontRef) {
        // This index marks a text row instead of a tile
        if (tileIndex == (byte) 129) {
            label = text;
            font = fontRef;
        } else {
            // tile is the prototype object itself, so setting its x here and its y in paint
            // changes it for every user of that prototype.
            tile = world.prototypes[tileIndex];
            tile.x = (short) (128 - tile.stepX >> 1);
        }

        textX = 5;
    }

    protected final void paint(Graphics g, short rowY) {
        if (label != null) {
            font.drawText(g, textX, rowY, label);
        } else {
            tile.y = rowY;
            tile.draw(g);
        }
    }
}
