package classes;

import javax.microedition.lcdui.Graphics;

// The in-game messages over the board: pause, first-play help, no moves, results.
// While one shows the board is frozen; its keys send PuzzleGame the events it expects.
final class MessageScene implements GameScene {
	private String[] lines = null;
	private byte reply = 0;
	private boolean pauseMenu = false;
	private String leftText = "";
	private String rightText = "";
	private final BitmapFont font = Game.session.font;

	private void show(final int text, final byte reply, final String left, final String right) {
		lines = TextUtil.wrap(Game.texts[text], 108, font);
		this.reply = reply;
		leftText = left;
		rightText = right;
	}

	public final void onEvent(final byte event, final Actor2 sender, final Object data) {
		pauseMenu = false;
		if(event == 3) {
			final byte kind = ((Byte)data).byteValue();
			if(kind == 3 || kind == 4) {
				show(Game.TXT_PAUSED, (byte)0, Game.texts[Game.TXT_GO_ON], Game.texts[Game.TXT_QUIT]);
				pauseMenu = true;
			} else {
				show(kind == 2 ? Game.TXT_GAVE_UP : Game.TXT_ENDLESS_OVER, (byte)101, "", Game.texts[Game.TXT_OK]);
			}
		} else if(event >= 5 && event <= 8) {
			show(Game.TXT_HELP_MODE_1 + event - 5, (byte)0, "", Game.texts[Game.TXT_OK]);
		} else if(event == 11) {
			show(Game.TXT_HELP_ENDLESS, (byte)0, "", Game.texts[Game.TXT_OK]);
		} else if(event == 12) {
			show(Game.TXT_NO_MOVES, (byte)104, "", Game.texts[Game.TXT_OK]);
		} else if(event == 9 || event == 10) {
			show(event == 9 ? Game.TXT_WON : Game.TXT_TIME_UP, (byte)101, "", Game.texts[Game.TXT_OK]);
		} else if(event == 13) {
			show(Game.TXT_SCORE, (byte)101, "", Game.texts[Game.TXT_OK]);
			lines[lines.length - 1] += " " + data;
		}
	}

	public final boolean isBlocking() {
		return lines != null;
	}

	public final void handleInput(final GameView input) {
		if(lines == null) return;
		final boolean fire = input.isFireHeld() && input.getFireHeldTicks() == 0 || input.keyDown[1] && input.heldTicks[1] == 0;
		final boolean back = input.keyDown[2] && input.heldTicks[2] == 0;
		if(pauseMenu && back) {
			lines = null;
			Game.session.world.listener.onEvent((byte)102, null, null);
		} else if(fire || back) {
			lines = null;
			if(reply != 0) Game.session.world.listener.onEvent(reply, null, null);
		}
	}

	public final void activate() { }

	public final void update(final GameView input) { }

	public final void render(final Graphics g) {
		if(lines == null) return;
		final int height = lines.length * font.lineHeight;
		g.setColor(0x000040);
		g.fillRect(4, 74 - height / 2, 120, height + 12);
		g.setColor(0xFFFFFF);
		g.drawRect(4, 74 - height / 2, 119, height + 11);
		for(int i = 0; i < lines.length; i++) {
			font.drawText(g, 64 - font.stringWidth(lines[i]) / 2, 80 - height / 2 + i * font.lineHeight, lines[i]);
		}
		font.drawText(g, 5, 160 - font.lineHeight, leftText);
		font.drawText(g, 123 - font.stringWidth(rightText), 160 - font.lineHeight, rightText);
	}
}
