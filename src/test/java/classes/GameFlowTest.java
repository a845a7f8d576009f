package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static classes.BoardTest.*;

import java.util.Arrays;

import org.junit.Test;

// From the main menu to the board and back, as a player goes.
public class GameFlowTest extends MidletTestBase {
	static GameScene scene() {
		return Game.session.world.listener;
	}

	static byte sequenceOf(final int actor) {
		return Game.session.world.actors[actor].currentSequence;
	}

	static void progress(final int stages, final int... modesDone) {
		Game.progress = new byte[] {3, 0, 0, (byte) stages, 0, 0, 0, 0, 1};
		for (int mode : modesDone) {
			Game.progress[3 + mode] = 1;
		}
		Game.saveSettings();
	}

	@Test
	public void theStageMapShowsTheStagesMovesByItsTableAndOpensTheModes() {
		restart();
		progress(2);
		toMainMenu();
		choose(1);
		press(FIRE);
		until(() -> scene() instanceof MenuController);
		assertEquals(4, sequenceOf(1));
		assertEquals(4, sequenceOf(2));
		assertEquals(3, sequenceOf(3));
		assertEquals(0, sequenceOf(4));
		press(UP);
		assertEquals(5, sequenceOf(2));
		assertEquals(2, sequenceOf(3));
		press(DOWN);
		press(DOWN);
		assertEquals(3, sequenceOf(3));
		press(RIGHT_SOFT);
		until(() -> scene() instanceof GameMenu && state() == 0);
		choose(1);
		press(FIRE);
		until(() -> scene() instanceof MenuController);
		press(FIRE);
		until(() -> scene() instanceof MenuScreen);
		assertEquals(3, Game.session.stage);
	}

	@Test
	public void theModesShowWhatIsDoneAndStartTheBoard() {
		restart();
		progress(0, 1, 3);
		toMainMenu();
		choose(0);
		press(FIRE);
		until(() -> scene() instanceof MenuScreen);
		assertEquals(2, sequenceOf(1));
		assertEquals(1, sequenceOf(2));
		assertEquals(2, sequenceOf(3));
		assertEquals(0, sequenceOf(4));
		frame();
		until(() -> actorOfType(31) != null);
		press(RIGHT_SOFT);
		until(() -> scene() instanceof MenuController);
		press(FIRE);
		until(() -> scene() instanceof MenuScreen);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		until(() -> scene() instanceof PuzzleGame);
		assertEquals(4, Game.session.mode);
	}

	@Test
	public void theMessagesHelpPauseGoOnAndQuit() {
		restart();
		progress(0);
		Game.session.stage = 1;
		Game.session.mode = 2;
		Game.session.launch();
		frame();
		assertTrue(Game.session.world.scene.isBlocking());
		press(FIRE);
		until(BoardTest::ready);
		final int time = intField("progress");
		press(LEFT_SOFT);
		assertTrue(Game.session.world.scene.isBlocking());
		frame();
		assertEquals(time - 1, intField("progress"));
		press(FIRE);
		frame();
		assertTrue(intField("progress") < time - 1);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		assertTrue(Game.session.world.scene.isBlocking());
		press(FIRE);
		until(() -> scene() instanceof MenuScreen);
		assertEquals(0, Game.progress[5]);
	}

	@Test
	public void timeOutLosesTheLevel() {
		restart();
		progress(0);
		launch(1, 1);
		set("progress", 1);
		frame();
		assertTrue(Game.session.world.scene.isBlocking());
		press(FIRE);
		until(() -> scene() instanceof MenuScreen);
		assertEquals(0, Game.progress[4]);
	}

	@Test
	public void eachModeCountsItsGoalAndReachingItWinsTheMode() {
		restart();
		progress(0);
		launch(1, 2);
		pattern();
		swap(3, 3, RIGHT);
		assertEquals(0, intField("markedCount"));
		pieces()[0][3].frameSetIndex = pieces()[1][3].frameSetIndex = pieces()[2][4].frameSetIndex = 7;
		swap(2, 4, UP);
		assertTrue(intField("markedCount") >= 3);
		assertEquals(6, Game.session.world.boardCells()[3][0]);

		launch(1, 3);
		pattern();
		final byte target = (byte) intField("targetType");
		pieces()[0][3].frameSetIndex = pieces()[1][3].frameSetIndex = pieces()[2][4].frameSetIndex = target;
		swap(2, 4, UP);
		assertTrue(intField("matchCount") >= 3);

		launch(1, 4);
		pattern();
		final byte[][] grid = (byte[][]) field(board(), "grid");
		for (byte[] row : grid) {
			Arrays.fill(row, (byte) 0);
		}
		grid[3][1] = 111;
		pieces()[0][3].frameSetIndex = pieces()[1][3].frameSetIndex = pieces()[2][4].frameSetIndex = 7;
		swap(2, 4, UP);
		assertEquals(1, intField("piecesPlaced"));
		assertEquals(24, pieces()[1][3].frameSetIndex);

		launch(1, 1);
		set("score", 150);
		frame();
		assertTrue(Game.session.world.scene.isBlocking());
		press(FIRE);
		until(() -> scene() instanceof MenuScreen);
		assertEquals(1, Game.progress[4]);
	}

	@Test
	public void theFourthModeFinishesTheStageShowsItsPictureAndIsKept() {
		restart();
		progress(0, 1, 2, 3);
		launch(1, 4);
		set("goalReached", (byte) 1);
		frame();
		press(FIRE);
		until(() -> scene() instanceof LevelSelector);
		assertEquals(1, sequenceOf(0));
		assertEquals(1, Game.progress[3]);
		assertEquals(0, Game.progress[7]);
		Game.session.pause();
		Game.progress = new byte[9];
		new Game().start();
		freeze();
		assertEquals(1, Game.progress[3]);
		progress(1);
		press(FIRE);
		press(FIRE);
		choose(1);
		press(FIRE);
		until(() -> scene() instanceof MenuController);
		assertEquals(3, sequenceOf(2));
	}

	@Test
	public void afterTheSixthStageTheEndTextThenTheMainMenu() {
		restart();
		progress(5, 1, 2, 3);
		launch(6, 4);
		set("goalReached", (byte) 1);
		frame();
		press(FIRE);
		until(() -> scene() instanceof LevelSelector);
		assertEquals(6, sequenceOf(0));
		press(FIRE);
		until(() -> scene() instanceof GameMenu && state() == 6);
		press(RIGHT_SOFT);
		until(() -> state() == 0);
		assertEquals(6, Game.progress[3]);
	}

	@Test
	public void theEndlessGameSpeedsUpAndShowsTheScoreAtTheEnd() {
		restart();
		progress(0);
		Game.progress[2] = 0;
		toMainMenu();
		choose(3);
		press(FIRE);
		until(() -> scene() instanceof PuzzleGame);
		frame();
		assertEquals(1, Game.progress[2]);
		press(FIRE);
		until(BoardTest::ready);
		set("score", 1000);
		frame();
		assertEquals(2, intField("progressRate"));
		set("progress", 1);
		frame();
		final String[] lines = (String[]) field(Game.session.world.scene, "lines");
		assertTrue(lines[lines.length - 1].endsWith(" 1000"));
		press(FIRE);
		until(() -> scene() instanceof GameMenu && state() == 0);
		assertEquals(3, menu().cursor);
	}

	@Test
	public void thePicturesGoThroughTheFinishedStagesAndShowTheLockedOneOnce() {
		restart();
		progress(2);
		toMainMenu();
		choose(4);
		press(FIRE);
		until(() -> scene() instanceof LevelSelector);
		assertEquals(1, sequenceOf(0));
		press(RIGHT);
		assertEquals(2, sequenceOf(0));
		press(RIGHT);
		assertEquals(0, sequenceOf(0));
		press(LEFT);
		assertEquals(2, sequenceOf(0));
		press(LEFT);
		press(LEFT);
		assertEquals(0, sequenceOf(0));
		press(FIRE);
		until(() -> scene() instanceof GameMenu && state() == 0);
	}
}
