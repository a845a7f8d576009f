package classes;

import javax.microedition.lcdui.Graphics;

// Shows lines of text above the soft-key labels: with arrows where it can scroll and dots where it can't,
// or scrolling up by itself. A line "#n" shows the sprite of prototype n.
final class TextScroller {
	private final GameScene listener;
	private final Piece downArrow;
	private final Piece upArrow;
	private final Actor2 downDot;
	private final Actor2 upDot;
	private final BitmapFont font = Game.session.font;
	private TileView[] rows = new TileView[0];
	private boolean manual;
	private boolean centred;
	private int offset;
	private int ticks;

	TextScroller(final GameScene listener, final Piece downArrow, final Piece upArrow, final Actor2 downDot, final Actor2 upDot) {
		this.listener = listener;
		this.downArrow = downArrow;
		this.upArrow = upArrow;
		this.downDot = downDot;
		this.upDot = upDot;
	}

	private int areaTop() {
		return upArrow.stepY + 4;
	}

	private int areaHeight() {
		return 160 - font.lineHeight - 4 - downArrow.stepY - areaTop();
	}

	private int maxOffset() {
		return Math.max(0, rows.length * font.lineHeight - areaHeight());
	}

	// manual: the player scrolls with the arrows, else the text rolls by itself;
	// sprites: lines "#n" show sprites; centred: short text in the middle of the screen.
	public final void setLines(final String[] lines, final boolean manual, final boolean sprites, final boolean centred) {
		this.manual = manual;
		this.centred = centred;
		offset = 0;
		ticks = 0;
		rows = new TileView[lines == null ? 0 : lines.length];
		for(int i = 0; i < rows.length; i++) {
			if(sprites && lines[i].startsWith("#")) rows[i] = new TileView(Game.session.world, (byte)Integer.parseInt(lines[i].substring(1).trim()), null, null);
			else rows[i] = new TileView(Game.session.world, (byte)129, lines[i], font);
		}
		upArrow.y = upDot.y = 2;
		downArrow.y = downDot.y = (short)(160 - font.lineHeight - 2 - downArrow.stepY);
		upArrow.x = (short)(128 - upArrow.stepX >> 1);
		downArrow.x = (short)(128 - downArrow.stepX >> 1);
		upDot.x = (short)(128 - upDot.stepX >> 1);
		downDot.x = (short)(128 - downDot.stepX >> 1);
		update();
	}

	public final boolean handleInput(final GameView input) {
		if(input.keyDown[2] && input.heldTicks[2] == 0) {
			close();
			return true;
		}
		if(manual && input.isUpHeld() && input.getUpHeldTicks() == 0 && offset > 0) {
			offset = Math.max(0, offset - font.lineHeight);
			upArrow.setSequence((byte)1);
			return true;
		}
		if(manual && input.isDownHeld() && input.getDownHeldTicks() == 0 && offset < maxOffset()) {
			offset = Math.min(maxOffset(), offset + font.lineHeight);
			downArrow.setSequence((byte)1);
			return true;
		}
		return false;
	}

	public final void update() {
		if(!manual && ++ticks % 2 == 0 && offset < maxOffset()) offset++;
		upArrow.active = manual && offset > 0;
		upDot.active = manual && offset == 0;
		downArrow.active = manual && offset < maxOffset();
		downDot.active = manual && offset >= maxOffset();
	}

	public final void render(final Graphics g) {
		int y = centred ? 80 - rows.length * font.lineHeight / 2 : areaTop() - offset;
		g.setClip(0, areaTop(), 128, areaHeight());
		for(int i = 0; i < rows.length; i++, y += font.lineHeight) {
			rows[i].paint(g, (short)y);
		}
		g.setClip(0, 0, 128, 160);
	}

	public final void close() {
		upArrow.active = downArrow.active = upDot.active = downDot.active = false;
		listener.onEvent((byte)100, null, null);
	}
}
