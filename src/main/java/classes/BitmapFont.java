package classes;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The glyph art is missing: the text is drawn with the phone's own font.
final class BitmapFont {
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final int lineHeight = font.getHeight();

	public final void drawText(final Graphics g, final int x, final int y, final String s) {
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int stringWidth(final String s) {
		return font.stringWidth(s);
	}
}
