package classes;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's Headless with the JAD's properties, in this class loader.
// The phone's own frame loop is then held still and the tests step the frames, as GameView.run does.
public abstract class MidletTestBase {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Image screen;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/Almaznik.jad", "game.Almaznik"});
		while (Game.session == null || Game.session.world == null) {
			Thread.sleep(10);
		}
		screen = Image.createImage(128, 160);
		freeze();
	}

	// Stops the engine's frame loop and keeps any new one (a showNotify starts one) waiting.
	static void freeze() {
		final Game game = Game.session;
		game.pause();
		final CountDownLatch held = new CountDownLatch(1);
		final Thread holder = new Thread(() -> {
			synchronized (game) {
				held.countDown();
				while (true) {
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		holder.setDaemon(true);
		holder.start();
		try {
			held.await();
		} catch (InterruptedException e) {
		}
	}

	// One frame: the engine's update and render, then the keys' held ticks.
	static void frame() {
		final GameView view = Game.session.view;
		Game.session.update(view);
		final Graphics g = screen.getGraphics();
		Game.session.render(g);
		for (int i = 0; i < 20; i++) {
			view.heldTicks[i] = view.keyDown[i] ? (short) (view.heldTicks[i] + 1) : 0;
		}
	}

	// Steps frames until the condition holds, with a generous bound; other threads get time between frames.
	static void until(final BooleanSupplier condition) {
		for (int i = 0; i < 20000; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			frame();
			try {
				Thread.sleep(0, 100000);
			} catch (InterruptedException e) {
			}
		}
		fail("the game never got there");
	}

	static void press(final int keyCode) {
		Game.session.view.keyPressed(keyCode);
		frame();
		Game.session.view.keyReleased(keyCode);
		frame();
	}

	// A new start of the engine, as the MIDlet's startApp makes it, after the old one is saved.
	static void restart() {
		Game.session.pause();
		Game.shutdown();
		new Game().start();
		freeze();
	}

	// Restarts and answers the sound question with Yes: the main menu.
	static void toMainMenu() {
		restart();
		press(FIRE);
		until(() -> state() == 5);
		press(DOWN);
		until(() -> !menu().busy);
		press(FIRE);
		until(() -> state() == 0);
	}

	static Object field(final Object owner, final String name) {
		try {
			final Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte state() {
		return ((Byte) field(Game.session.world.listener, "state")).byteValue();
	}

	static Menu menu() {
		return (Menu) field(Game.session.world.listener, "currentMenu");
	}

	static Actor2 actorOfType(final int type) {
		for (Actor2 actor : Game.session.world.actors) {
			if (actor.frameSetIndex == type) {
				return actor;
			}
		}
		return null;
	}

	// Moves the menu's cursor to the item and waits until the pointer has arrived.
	static void choose(final int item) {
		while (menu().cursor != item) {
			press(item > menu().cursor ? DOWN : UP);
			until(() -> !menu().busy);
		}
	}
}
