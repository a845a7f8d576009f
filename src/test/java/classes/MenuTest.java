package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.Almaznik;

public class MenuTest extends MidletTestBase {
	@Test
	public void startShowsTwoIntroPicturesThenTheSoundQuestionThenTheMenuWithMusic() {
		Game.musicId = -1;
		restart();
		until(() -> actorOfType(45) != null && actorOfType(45).active);
		until(() -> actorOfType(45) == null && actorOfType(46) != null && actorOfType(46).active);
		until(() -> state() == 5);
		assertEquals(-1, Game.musicId);
		final byte volume = Game.progress[0];
		press(DOWN);
		until(() -> !menu().busy);
		press(FIRE);
		until(() -> state() == 0);
		assertEquals(volume, Game.progress[0]);
		assertEquals(0, Game.musicId);
		assertEquals(-1, Game.musicLoops);
	}

	@Test
	public void noToTheSoundQuestionSetsTheVolumeToZero() {
		restart();
		press(FIRE);
		until(() -> state() == 5);
		press(FIRE);
		until(() -> state() == 0);
		assertEquals(0, Game.progress[0]);
	}

	@Test
	public void upAndDownMoveThePointerOverTheShownItemsOnly() {
		toMainMenu();
		assertEquals(2, menu().cursor);
		press(UP);
		assertEquals(2, menu().cursor);
		final short pointerY = menu().pointer.y;
		press(DOWN);
		until(() -> !menu().busy);
		assertNotEquals(pointerY, menu().pointer.y);
		choose(7);
		press(DOWN);
		assertEquals(10, menu().cursor);
	}

	@Test
	public void theChosenItemIsRememberedWhenTheMenuComesBack() {
		toMainMenu();
		choose(4);
		press(FIRE);
		until(() -> Game.session.world.listener instanceof LevelSelector);
		press(FIRE);
		until(() -> Game.session.world.listener instanceof GameMenu && state() == 0);
		assertEquals(4, menu().cursor);
		assertTrue(actorOfType(45).y + actorOfType(45).stepY <= 0);
	}

	@Test
	public void optionsChangeVolumeAndVibrationAndKeepThemAfterARestart() {
		toMainMenu();
		choose(5);
		press(FIRE);
		until(() -> state() == 2);
		press(RIGHT);
		assertEquals(4, Game.progress[0]);
		assertEquals("Volume {4}", menu().labels[0]);
		press(LEFT);
		press(LEFT);
		assertEquals(2, Game.progress[0]);
		assertEquals(0, Game.musicId);
		press(DOWN);
		until(() -> !menu().busy);
		final byte vibration = Game.progress[1];
		press(FIRE);
		assertEquals(1 - vibration, Game.progress[1]);
		press(DOWN);
		until(() -> !menu().busy);
		press(FIRE);
		until(() -> state() == 0);

		Game.session.pause();
		Game.shutdown();
		Game.progress = new byte[9];
		new Game().start();
		freeze();
		assertEquals(2, Game.progress[0]);
		assertEquals(1 - vibration, Game.progress[1]);
	}

	@Test
	public void helpScrollsShowsSpritesAndGoesBack() {
		toMainMenu();
		choose(6);
		press(FIRE);
		until(() -> state() == 1);
		final TextScroller scroller = (TextScroller) field(Game.session.world.listener, "textScroller");
		press(DOWN);
		assertEquals(Game.session.font.lineHeight, field(scroller, "offset"));
		press(UP);
		assertEquals(0, field(scroller, "offset"));
		boolean sprite = false;
		for (TileView row : (TileView[]) field(scroller, "rows")) {
			sprite |= field(row, "tile") == Game.session.world.prototypes[8];
		}
		assertTrue(sprite);
		press(RIGHT_SOFT);
		until(() -> state() == 0);
		assertTrue(menu().pointer.active);
	}

	@Test
	public void aboutShowsItsTextAndGoesBack() {
		toMainMenu();
		choose(11);
		press(FIRE);
		until(() -> state() == 1);
		final TileView[] rows = (TileView[]) field(field(Game.session.world.listener, "textScroller"), "rows");
		assertEquals("Almaznik", field(rows[0], "label"));
		press(RIGHT_SOFT);
		until(() -> state() == 0);
	}

	@Test
	public void pauseStopsTheLoopAndTheMusicAndResumeStartsThem() throws Exception {
		toMainMenu();
		final GameView view = Game.session.view;
		MIDletBridge.getMIDletAccess(Almaznik.instance).pauseApp();
		assertNull(field(view, "thread"));
		assertNull(Game.music);
		MIDletBridge.getMIDletAccess(Almaznik.instance).startApp();
		for (int i = 0; i < 1000 && field(view, "thread") == null; i++) {
			Thread.sleep(10);
		}
		assertNotNull(field(view, "thread"));
		assertEquals(0, Game.musicId);

		// a screen set again while the loop runs: the old loop ends, one loop is left
		final GameView other = new GameView();
		final Screen idle = new Screen() {
			public void update(GameView v) { }
			public void render(Graphics g) { }
			public void show() { }
			public void hide() { }
		};
		other.setScreen(idle);
		final Thread first = (Thread) field(other, "thread");
		other.setScreen(idle);
		first.join(10000);
		assertFalse(first.isAlive());
		other.setScreen(null);
	}
}
