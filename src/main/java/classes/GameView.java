package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
	private Thread thread;
	private Screen screen;

	public short[] heldTicks = new short[20];
	public boolean[] keyDown = new boolean[20];

	private final Graphics graphics;

	public GameView() {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
	}

	public final void setScreen(final Screen newScreen) {
		if(thread != null)
			thread = null;
		if(newScreen != null) {
			screen = newScreen;
			startThread();
		}
	}
	private void startThread() {
		thread = new Thread(this);
		thread.start();
	}
	public final void run() {
		long tick, wait;
		boolean skip = false;
		byte i;
		while(thread == Thread.currentThread()) {
			synchronized(screen) {
				tick = System.currentTimeMillis();
				screen.update(this);
				if(!skip) {
					screen.render(graphics);
					flushGraphics();
				}
				for(i = 0; i < 20; i++) {
					if(keyDown[i])
						heldTicks[i]++;
					else
						heldTicks[i] = 0;
				}
				try {
					// 50 ms per frame; drawing is skipped on the next frame when running late
					wait = tick + 50 - System.currentTimeMillis();
					skip = (wait < 1);
					Thread.sleep(wait > 0 ? wait : 1);
				} catch (InterruptedException e) { }
			}
		}
	}
	protected final void sizeChanged(int w, int h) { }
	protected final void showNotify() {
		if(screen != null) {
			if(thread == null) {
				startThread();
			}
			screen.show();
		}
		byte i;
		for(i = 0; i < 20; i++) {
			keyDown[i] = false;
			heldTicks[i] = 0;
		}
	}
	protected final void hideNotify() {
		if(thread != null)
			thread = null;
		screen.hide();
	}

	private static byte keyToIndex(final int keyCode) {
		int index = -1;
		switch(keyCode) {
		case -11: case -7:
			index = 2; break;
		case -8:
			index = 3; break;
		case -6:
			index = 1; break;
		case -5:
			index = 0; break;
		case -4:
			index = 7; break;
		case -3:
			index = 6; break;
		case -2:
			index = 5; break;
		case -1:
			index = 4; break;

		case KEY_POUND:
			index = 9; break;
		case KEY_STAR:
			index = 8; break;

		case KEY_NUM0:
			index = 10; break;
		case KEY_NUM1:
			index = 11; break;
		case KEY_NUM2:
			index = 12; break;
		case KEY_NUM3:
			index = 13; break;
		case KEY_NUM4:
			index = 14; break;
		case KEY_NUM5:
			index = 15; break;
		case KEY_NUM6:
			index = 16; break;
		case KEY_NUM7:
			index = 17; break;
		case KEY_NUM8:
			index = 18; break;
		case KEY_NUM9:
			index = 19; break;
		}
		return (byte)index;
	}

	protected final void keyPressed(final int keyCode) {
		final byte index = keyToIndex(keyCode);
		// not synchronized with the frame: flushGraphics waits for this event thread to paint
		if(index >= 0)
			keyDown[index] = true;
	}
	protected final void keyReleased(final int keyCode) {
		final byte index = keyToIndex(keyCode);
		if(index >= 0)
			keyDown[index] = false;
	}

	public final boolean isLeftHeld() {
		return (keyDown[6] || keyDown[14]);
	}
	public final int getLeftHeldTicks() {
		return Math.max(heldTicks[6], heldTicks[14]);
	}
	public final boolean isRightHeld() {
		return (keyDown[7] || keyDown[16]);
	}
	public final int getRightHeldTicks() {
		return Math.max(heldTicks[7], heldTicks[16]);
	}
	public final boolean isUpHeld() {
		return (keyDown[4] || keyDown[12]);
	}
	public final int getUpHeldTicks() {
		return Math.max(heldTicks[4], heldTicks[12]);
	}
	public final boolean isDownHeld() {
		return (keyDown[5] || keyDown[18]);
	}
	public final int getDownHeldTicks() {
		return Math.max(heldTicks[5], heldTicks[18]);
	}
	public final boolean isFireHeld() {
		return (keyDown[0] || keyDown[15]);
	}
	public final int getFireHeldTicks() {
		return Math.max(heldTicks[0], heldTicks[15]);
	}
}
