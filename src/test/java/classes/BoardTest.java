package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// The board's rules, on levels that the engine launches as MenuScreen does.
public class BoardTest extends MidletTestBase {
	static PuzzleGame board() {
		return (PuzzleGame) Game.session.world.listener;
	}

	static Actor[][] pieces() {
		return (Actor[][]) field(board(), "pieces");
	}

	static int intField(final String name) {
		return ((Number) field(board(), name)).intValue();
	}

	static void set(final String name, final Object value) {
		try {
			final Field field = PuzzleGame.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(board(), value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean ready() {
		return !Game.session.world.scene.isBlocking() && (Boolean) field(board(), "inputEnabled");
	}

	// Launches the level and closes its first-play help: the board waits for the player.
	static void launch(final int stage, final int mode) {
		Game.session.stage = (byte) stage;
		Game.session.mode = (byte) mode;
		Game.session.launch();
		frame();
		if (Game.session.world.scene.isBlocking()) {
			press(FIRE);
		}
		until(BoardTest::ready);
	}

	// A board with no three in a line, no move that makes one and no special piece: type 2 + (col + 2 row) % 6.
	static void pattern() {
		set("pieceTypePresent", new boolean[19]);
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				if (pieces()[col][row].frameSetIndex != 24) {
					pieces()[col][row].frameSetIndex = (byte) (2 + (col + 2 * row) % 6);
				}
			}
		}
	}

	static void swap(final int col, final int row, final int key) {
		set("cursorCol", (byte) col);
		set("cursorRow", (byte) row);
		press(FIRE);
		press(key);
		until(BoardTest::ready);
	}

	static boolean inWorld(final Actor2 actor) {
		return Arrays.asList(Game.session.world.actors).contains(actor);
	}

	static boolean full() {
		for (Actor[] column : pieces()) {
			for (Actor piece : column) {
				if (piece == null || !inWorld(piece)) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void aMatchOfThreeClearsScoresRefillsAndAChainShowsItsComboLabel() {
		restart();
		launch(1, 1);
		pattern();
		final Actor[] matched = {pieces()[0][3], pieces()[1][3], pieces()[2][4]};
		for (Actor piece : matched) {
			piece.frameSetIndex = 7;
		}
		for (int col = 0; col < 3; col++) {
			pieces()[col][2].frameSetIndex = 6;
		}
		set("cursorCol", (byte) 2);
		set("cursorRow", (byte) 4);
		press(FIRE);
		press(UP);
		until(() -> actorOfType(34) != null && actorOfType(34).currentSequence == 1);
		until(BoardTest::ready);
		for (Actor piece : matched) {
			assertFalse(inWorld(piece));
		}
		assertTrue(intField("score") >= 2 * 9);
		assertTrue(full());
	}

	@Test
	public void aSwapWithNoMatchGoesBack() {
		restart();
		launch(1, 1);
		pattern();
		final Actor first = pieces()[0][0];
		final Actor second = pieces()[1][0];
		final short x = first.x;
		swap(0, 0, RIGHT);
		assertSame(first, pieces()[0][0]);
		assertSame(second, pieces()[1][0]);
		assertEquals(x, first.x);
		assertEquals(0, intField("score"));
	}

	@Test
	public void theCursorWrapsAndSkipsTheHoles() {
		restart();
		launch(2, 1);
		set("cursorCol", (byte) 0);
		set("cursorRow", (byte) 1);
		press(UP);
		assertEquals(6, intField("cursorRow"));
		press(DOWN);
		assertEquals(1, intField("cursorRow"));
	}

	@Test
	public void movedBlastPiecesClearTheirRowOrTheirSquare() {
		restart();
		launch(1, 1);
		for (final int type : new int[] {10, 13}) {
			pattern();
			pieces()[3][3].frameSetIndex = (byte) type;
			final Actor[] cleared = type == 10 ? new Actor[] {pieces()[0][3], pieces()[7][3]} : new Actor[] {pieces()[2][2], pieces()[4][4]};
			final Actor kept = type == 10 ? pieces()[0][4] : pieces()[5][5];
			swap(3, 3, RIGHT);
			for (Actor piece : cleared) {
				assertFalse(inWorld(piece));
			}
			assertTrue(inWorld(kept));
			assertTrue(full());
		}
	}

	@Test
	public void theColourPieceClearsEveryPieceOfTheTypeItIsSwappedWith() {
		restart();
		launch(1, 1);
		pattern();
		pieces()[3][3].frameSetIndex = 15;
		final List<Actor> sameType = new ArrayList<>();
		for (Actor[] column : pieces()) {
			for (Actor piece : column) {
				if (piece.frameSetIndex == pieces()[4][3].frameSetIndex) {
					sameType.add(piece);
				}
			}
		}
		swap(3, 3, RIGHT);
		for (Actor piece : sameType) {
			assertFalse(inWorld(piece));
		}
		assertTrue(full());
	}

	@Test
	public void theWildPieceMatchesAnyType() {
		restart();
		launch(1, 1);
		pattern();
		final Actor[] matched = {pieces()[0][3], pieces()[1][3], pieces()[2][4]};
		matched[0].frameSetIndex = matched[1].frameSetIndex = 7;
		matched[2].frameSetIndex = 8;
		swap(2, 4, UP);
		for (Actor piece : matched) {
			assertFalse(inWorld(piece));
		}
	}

	@Test
	public void fireOnTheTimePieceFillsTheTimeBar() {
		restart();
		launch(1, 1);
		pattern();
		final Actor bonus = pieces()[3][3];
		bonus.frameSetIndex = 9;
		set("progress", 100);
		set("cursorCol", (byte) 3);
		set("cursorRow", (byte) 3);
		press(FIRE);
		until(() -> !(Boolean) field(board(), "paused") && ready());
		assertTrue(intField("progress") > intField("targetAmount") / 4);
		assertFalse(inWorld(bonus));
		assertTrue(full());

		// in the crystals mode a time piece over a crystal leaves the crystal, and nothing falls onto it
		launch(1, 4);
		pattern();
		final byte[][] grid = (byte[][]) field(board(), "grid");
		for (byte[] row : grid) {
			Arrays.fill(row, (byte) 0);
		}
		grid[5][3] = 111;
		pieces()[3][5].frameSetIndex = 9;
		final Actor above = pieces()[3][4];
		set("cursorCol", (byte) 3);
		set("cursorRow", (byte) 5);
		press(FIRE);
		until(() -> !(Boolean) field(board(), "paused") && ready());
		assertEquals(24, pieces()[3][5].frameSetIndex);
		assertTrue(inWorld(pieces()[3][5]));
		assertSame(above, pieces()[3][4]);
		assertTrue(full());
	}

	@Test
	public void fireOnTheRingPieceTurnsTheRings() {
		restart();
		launch(1, 1);
		pattern();
		final Actor corner = pieces()[0][0];
		pieces()[3][3].frameSetIndex = 18;
		set("cursorCol", (byte) 3);
		set("cursorRow", (byte) 3);
		press(FIRE);
		until(BoardTest::ready);
		assertNotSame(corner, pieces()[0][0]);
		assertTrue(full());
	}

	@Test
	public void theShiftPieceSwapsItsColumnWithTheNeighbour() {
		restart();
		launch(1, 1);
		pattern();
		final Actor bottom = pieces()[3][7];
		pieces()[3][3].frameSetIndex = 17;
		swap(3, 3, RIGHT);
		assertSame(bottom, pieces()[4][7]);
		assertTrue(full());
	}

	@Test
	public void anIdleBoardShowsAHint() {
		restart();
		launch(1, 1);
		pattern();
		pieces()[0][0].frameSetIndex = pieces()[1][0].frameSetIndex = pieces()[2][1].frameSetIndex = 7;
		until(() -> field(board(), "hintCells") != null);
		final byte[] hint = (byte[]) field(board(), "hintCells");
		until(() -> pieces()[hint[0]][hint[1]].currentSequence == 1 && pieces()[hint[2]][hint[3]].currentSequence == 1);
	}

	@Test
	public void aBoardWithNoMoveSaysSoAndIsRefilled() {
		restart();
		Game.progress[8] = 0;
		launch(1, 1);
		pattern();
		final Actor old = pieces()[4][4];
		until(() -> Game.session.world.scene.isBlocking());
		assertEquals(1, Game.progress[8]);
		press(FIRE);
		until(() -> !inWorld(old) && ready());
		assertTrue(full());
	}
}
