package classes;

import javax.microedition.lcdui.Graphics;

final class MenuScreen implements GameScene {
	private byte selected = 1;
	private boolean active = false;
	private boolean dirty = false;
	private final byte lastIndex = (byte)(Game.TXT_MODE_1 - 1);
	private byte hits = 32;

	public final void activate() {
		byte i;
		active = true;
		if(Game.session.stage <= Game.progress[3]) {
			for(i = 1; i <= 4; i++)
				Game.session.world.actors[i].setSequence((byte)2);
		} else {
			for(i = 4; i >= 1; i--) {
				final int unlocked = Game.progress[i + 3];
				final byte f = (byte)(unlocked != 0 ? 2 : 0);
				if(f == 0) selected = i;
				Game.session.world.actors[i].setSequence((byte)f);
			}
		}
		((SwitchItem)Game.session.world.actors[selected]).toggle(true);
		dirty = true;
	}

	public final void handleInput(final GameView screen) {
		if(!active) return;

		if((screen.isFireHeld() && screen.getFireHeldTicks() == 0)
		|| (screen.keyDown[1] && screen.heldTicks[1] == 0)) {
			Game.session.mode = selected;
			Game.session.launch(); return;
		}
		if(screen.keyDown[2] && screen.heldTicks[2] == 0) {
			Game.session.showStages(); return;
		}
		if(screen.isLeftHeld() && screen.getLeftHeldTicks() == 0) {
			((SwitchItem)Game.session.world.actors[selected]).toggle(false);
			if(selected > 1) { selected--; dirty = true; }
			((SwitchItem)Game.session.world.actors[selected]).toggle(true);
			return;
		}
		if(screen.isUpHeld() && screen.getUpHeldTicks() == 0) {
			((SwitchItem)Game.session.world.actors[selected]).toggle(false);
			if(selected > 2) { selected -= 2; dirty = true; } else
			if(selected > 1) { selected--; dirty = true; }
			((SwitchItem)Game.session.world.actors[selected]).toggle(true);
			dirty = true; return;
		}
		if(screen.isRightHeld() && screen.getRightHeldTicks() == 0) {
			((SwitchItem)Game.session.world.actors[selected]).toggle(false);
			if(selected < 4) { selected++; dirty = true; }
			((SwitchItem)Game.session.world.actors[selected]).toggle(true);
			dirty = true; return;
		}
		if(screen.isDownHeld() && screen.getDownHeldTicks() == 0) {
			((SwitchItem)Game.session.world.actors[selected]).toggle(false);
			if(selected < 3) { selected += 2; } else
			if(selected < 4) { selected++; }
			((SwitchItem)Game.session.world.actors[selected]).toggle(true);
			dirty = true;
		}
	}

	public final void onEvent(final byte type, final Actor2 source, final Object item) {
		if(type == 22) hits++;
	}
	public final void update(final GameView screen) {
		if(dirty) {
			dirty = false;
			final Actor2 i = Game.session.world.actors[selected];
			if(hits >= 16) { hits -= 16;
				flashUnit(i.x, i.y, (byte)2, (byte)0, (byte)(i.stepY >> 1));
				flashUnit(i.x, i.y, (byte)2, (byte)i.stepX, (byte)(i.stepY >> 1));
				flashUnit(i.x, i.y, (byte)2, (byte)(i.stepX / 3), (byte)i.stepY);
				flashUnit(i.x, i.y, (byte)2, (byte)((i.stepX << 1) / 3), (byte)i.stepY);
			}
		}
	}
	private static void flashUnit(final short x, final short y,
	final byte fs, final byte offsetX, final byte offsetY) {
		for(int k = 0; k < 2; k++) {
			Game.session.world.prototypes[31].spawnAt((short)(x + offsetX), (short)(y + offsetY)).setSequence((byte)1);
			Game.session.world.prototypes[31].spawnAt((short)(x + offsetX), (short)(y + offsetY)).setSequence((byte)2);
		}
	}

	public final void render(final Graphics g) {
		Game.session.font.drawText(g, (128 - Game.session.font.stringWidth(Game.texts[Game.TXT_MODES])) >> 1, 0, Game.texts[Game.TXT_MODES]);
		final String label = Game.texts[lastIndex + selected];
		Game.session.font.drawText(g, (128 - Game.session.font.stringWidth(label)) >> 1, 122, label);
		Game.session.font.drawText(g, 11, 146, Game.texts[Game.TXT_SELECT]);
		Game.session.font.drawText(g, 88, 146, Game.texts[Game.TXT_BACK]);
	}
	public final boolean isBlocking() { return false; }
}
