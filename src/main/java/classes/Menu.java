package classes;

import javax.microedition.lcdui.Graphics;

// GameMenu's list: the shown items in a box of width x height in the middle of the screen,
// an up and a down arrow, and a pointer that slides to the chosen item.
final class Menu {
	private final GameScene listener;
	private final short width;
	private final short height;
	public final String[] labels;
	private final String title;
	public final boolean[] itemFlags;
	private final boolean flagsHide;
	public byte cursor;
	public boolean busy = false;
	public final Actor2[] itemSprites;
	public final int[] itemWidths;
	private final Piece upArrow;
	private final Piece downArrow;
	public final Piece pointer;
	private final BitmapFont font = Game.session.font;
	private byte top = 0;
	private short targetX;
	private short targetY;

	Menu(final GameScene listener, final short width, final short height, final byte count, final String[] labels, final String title,
			final boolean[] itemFlags, final boolean flagsHide, final byte cursor, final Piece upArrow, final Piece downArrow, final Piece pointer) {
		this.listener = listener;
		this.width = width;
		this.height = height;
		this.labels = labels;
		this.title = title;
		this.itemFlags = itemFlags;
		this.flagsHide = flagsHide;
		this.cursor = cursor;
		this.upArrow = upArrow;
		this.downArrow = downArrow;
		this.pointer = pointer;
		itemSprites = new Actor2[count];
		itemWidths = new int[count];
		for(byte i = 0; i < count; i++) {
			itemWidths[i] = font.stringWidth(labels[i]);
			if(!flagsHide && itemFlags[i]) {
				itemSprites[i] = Game.session.world.createActor((byte)43);
				itemSprites[i].active = false;
			}
		}
	}

	private boolean shown(final int item) {
		return !flagsHide || itemFlags[item];
	}

	// the row of the item among the shown ones
	private int row(final int item) {
		int row = 0;
		for(int i = 0; i < item; i++) if(shown(i)) row++;
		return row;
	}

	private short boxTop() {
		return (short)(160 - height >> 1);
	}

	private int rows() {
		return height / font.lineHeight;
	}

	private void aim() {
		if(row(cursor) < top) top = (byte)row(cursor);
		if(row(cursor) >= top + rows()) top = (byte)(row(cursor) - rows() + 1);
		targetX = (short)((128 - itemWidths[cursor] >> 1) - pointer.stepX - 3);
		targetY = (short)(boxTop() + (row(cursor) - top) * font.lineHeight + (font.lineHeight - pointer.stepY >> 1));
	}

	public final void open() {
		while(!shown(cursor)) cursor = (byte)((cursor + 1) % itemWidths.length);
		aim();
		pointer.x = targetX;
		pointer.y = targetY;
		pointer.active = upArrow.active = downArrow.active = true;
		upArrow.y = (short)(boxTop() - upArrow.stepY - 2);
		downArrow.y = (short)(boxTop() + height + 2);
		for(int i = 0; i < itemSprites.length; i++) if(itemSprites[i] != null) itemSprites[i].active = true;
	}

	public final void close() {
		pointer.active = upArrow.active = downArrow.active = false;
		for(int i = 0; i < itemSprites.length; i++) if(itemSprites[i] != null) itemSprites[i].active = false;
	}

	// Up and down move to the shown item above or below; true when the key was used.
	public final boolean handleInput(final GameView input) {
		int step = 0;
		Piece arrow = null;
		if(input.isUpHeld() && input.getUpHeldTicks() == 0) { step = -1; arrow = upArrow; }
		else if(input.isDownHeld() && input.getDownHeldTicks() == 0) { step = 1; arrow = downArrow; }
		if(step == 0) return false;
		int item = cursor + step;
		while(item >= 0 && item < itemWidths.length && !shown(item)) item += step;
		if(item >= 0 && item < itemWidths.length) {
			cursor = (byte)item;
			arrow.setSequence((byte)1);
			aim();
			busy = true;
			listener.onEvent((byte)55, null, null);
		}
		return true;
	}

	// Slides the pointer to the chosen item, then unlocks the menu's owner.
	public final void tick() {
		pointer.x += targetX > pointer.x ? Math.min(4, targetX - pointer.x) : -Math.min(4, pointer.x - targetX);
		pointer.y += targetY > pointer.y ? Math.min(4, targetY - pointer.y) : -Math.min(4, pointer.y - targetY);
		if(pointer.x == targetX && pointer.y == targetY) {
			busy = false;
			listener.onEvent((byte)77, null, null);
		}
	}

	public final void render(final Graphics g) {
		if(title != null) font.drawText(g, 128 - font.stringWidth(title) >> 1, boxTop() - upArrow.stepY - 4 - font.lineHeight, title);
		for(int i = 0; i < itemWidths.length; i++) {
			final int row = row(i) - top;
			if(shown(i) && row >= 0 && row < rows()) {
				final int x = 128 - itemWidths[i] >> 1;
				final int y = boxTop() + row * font.lineHeight;
				font.drawText(g, x, y, labels[i]);
				if(itemSprites[i] != null) {
					itemSprites[i].x = (short)(x + font.stringWidth(labels[i]) + 3);
					itemSprites[i].y = (short)(y + (font.lineHeight - itemSprites[i].stepY >> 1));
				}
			}
		}
		if(pointer.active) pointer.draw(g);
	}
}
