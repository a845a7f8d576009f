/*
 * Runs one timed level of a match-three game on an 8 by 8 board of 14-pixel cells whose top-left
 * corner is at (7, 24). The constructor reads the level's targets, activate builds a starting
 * board with no ready-made lines, and then handleInput moves the cursor and swaps pieces while
 * update drains the time bar and checks the current mode's goal. Each animation reports back
 * through onEvent, which counts outstanding moves in swapCounter, pendingMoves, fallingCount and
 * moveCounter and chains the steps: swap check, removal, drop, refill, cascade check through event
 * 44 and turn end through event 55. pieces is indexed [col][row] but grid [row][col], so the two
 * take their indexes in opposite order. activate must run before update or render, since it
 * creates grid, the pieces and the time bar images.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PuzzleGame implements GameScene {
    /**
     * Sprite shown at the top right in modes 2, 3 and 4; render draws it with that mode's counter
     * beside it, and while it is null render shows the mode 5 level or the target score instead.
     */
    private Actor2 hintBox = null;
    /**
     * Copied from the session mode at the end of activate; event 111 sets it to 0 while it
     * rebuilds the board, which turns off markGridCell and revealCrystal, then puts it back.
     */
    private byte mode = 0;
    /**
     * Turned on only by event 55 at the end of a turn and off by swaps, fire activations and board
     * clears; while it is off handleInput still moves the cursor but ignores fire and the menu
     * keys.
     */
    private boolean inputEnabled;
    /**
     * Indexed [row][col]; 7 marks a hole that refills skip, and in mode 4 activate writes 111 into
     * the cells that hide crystals.
     */
    private byte[][] grid = null;
    /**
     * Indexed [col][row]; null is a cleared cell waiting for a refill, and an actor with
     * frameSetIndex 24 fills a hole and counts as empty for isEmpty and the line scans.
     */
    private Actor[][] pieces = new Actor[8][8];
    private Actor2 cursor = null;
    private byte cursorCol = 0;
    private byte cursorRow = 0;
    /**
     * Cell the selected piece was moved into by the last moveSelected; the undo in event 11 steps
     * back from it by shiftDx and shiftDy, and type 15 spares this cell.
     */
    private byte prevCol = 0;
    private byte prevRow = 0;
    private boolean pieceSelected = false;
    private Actor selectedPiece = null;
    private int bonusGain = 0;
    /**
     * Full length of the time bar: render draws progress as a fraction of it, and bombs, the
     * low-time warning and the time bonuses are all measured against it.
     */
    private int targetAmount = 0;
    /**
     * Time left: update subtracts progressRate every frame and ends the game at zero, while bombs,
     * event 104 and mode 5 turn scores add to it, capped at targetAmount where the code caps it.
     */
    private int progress = 0;
    /**
     * Time drained per frame; in mode 5 it is also the level number render shows and the factor on
     * targetScore for the next level-up.
     */
    private int progressRate = 0;
    /**
     * Cleared pieces of targetType counted by releaseType; mode 3 is won once it reaches
     * targetMatches.
     */
    private int matchCount = 0;
    /**
     * In mode 3 activate replaces it with the frameSetIndex of the randomly chosen sample sprite.
     */
    private byte targetType = 0;
    private byte targetMatches = 0;
    /**
     * Crystals revealed by revealCrystal; mode 4 is won when it equals targetPieces.
     */
    private int piecesPlaced = 0;
    private byte targetPieces = 0;
    /**
     * Count of non-hole cells on the starting board; mode 2 is won when markedCount reaches it.
     */
    private int totalCells = 0;
    /**
     * Cells turned to 6 by markGridCell in modes 2 and 4, each cell counted once.
     */
    private int markedCount = 0;
    private int targetScore = 0;
    private int score = 0;
    /**
     * Score of the running turn, grown by clearMarkedAndScore at each clearing step; event 55
     * multiplies it by comboCount, adds it to score and resets it.
     */
    private int reward = 0;
    /**
     * Cells struck by specials this turn; clearMarkedAndScore subtracts half of it from the
     * per-piece bonus, so blasts score less per piece than plain lines.
     */
    private int chainCount = 0;
    /**
     * Clearing steps in the running turn; event 44 picks the combo label from it and event 55 uses
     * it as the score multiplier before resetting it.
     */
    private int comboCount = 0;
    private Image[] images = null;
    /**
     * Set whenever a special acts, so the next clearMarkedAndScore plays sound 7 instead of sound
     * 6.
     */
    private boolean specialUsed = false;
    private final Walker spawnFactory;
    private HintFinder matchFinder = null;
    /**
     * Each of the three cycling indexes is pre-incremented and taken modulo 3, so successive picks
     * go round its table in turn.
     */
    private byte specialIndexA;
    /**
     * The three type tables of chooseSpawnType: rareTypes is rolled against 50 - spawnChance,
     * commonTypes against 40 - spawnChance, and specialTypes against 60 - spawnChance and by
     * forcedSpecial.
     */
    private final byte[] rareTypes = {16, 17, 18};
    private byte specialIndexB;
    private final byte[] commonTypes = {10, 11, 13};
    private byte specialIndexC;
    private final byte[] specialTypes = {12, 14, 15};
    /**
     * Set when a turn reaches four or more clearing steps; the next spawn made with fillEnabled on
     * and below the cap is then a specialTypes piece, without the presence check.
     */
    private boolean forcedSpecial = false;
    /**
     * True while progress is at or below half of targetAmount and bombTimer has run out; only then
     * can chooseSpawnType give a bomb (type 9).
     */
    private boolean bombReady = false;
    /**
     * Frames until another bomb may appear: set to an eighth of targetAmount when one spawns and
     * counted down by update.
     */
    private int bombTimer = 0;
    /**
     * Subtracted from the bound of every spawn roll; event 55 raises it to 5, 10, 15 or 20 after a
     * rich turn, and it drops back to resetChance whenever a special is chosen.
     */
    private byte spawnChance = 0;
    private byte resetChance = 0;
    /**
     * Gives resetChance, indexed by Game.session.stage in activate.
     */
    private final byte[] chanceTable = {0, 0, 0, 0, 2, 3, 5};
    /**
     * While true chooseSpawnType may return specials; each special picked by the random rolls
     * turns it off, so those rolls give at most one special until a caller turns it on again.
     */
    private boolean fillEnabled = false;
    /**
     * Indexed by piece type; true means that special is on the board, so chooseSpawnType will not
     * roll it again and counts types 9 to 18 against the cap; releaseType and activateSpecial
     * clear it.
     */
    private boolean[] pieceTypePresent = new boolean[19];
    /**
     * True only while activate builds the starting board in modes 2 and 4: type 13 is passed over
     * once in the common tier and the specialTypes roll is skipped.
     */
    private boolean restrictedSpawn = false;
    /**
     * 1 in mode 5, where activate also flags type 9 as present: the special cap rises from 3 to 4
     * and the idle hint check ignores the first present special.
     */
    private byte bonusThreshold = 0;
    /**
     * Set when one player swap clears more than five pieces; the next bomb roll then succeeds
     * whenever bombReady holds and no bomb is present.
     */
    private boolean urgentBoost = false;
    /**
     * Last non-wildcard type cleared by a line scan; static, so it outlives this scene.
     */
    public static byte lastCleared = 2;
    /**
     * Crystal actors revealed since the last flash; event 100 counts pendingFlash down and starts
     * them all animating together when it reaches zero.
     */
    private Vector placedPieces = new Vector(8);
    private byte pendingFlash = 0;
    /**
     * Left shift applied to turn scores added to progress in mode 5, so each step doubles the time
     * gained; update raises it every fifth level.
     */
    private byte speedLevel = 0;
    /**
     * Piece moves still running from a row or column shift or a ring rotation; each event 66
     * counts one down and the last one triggers event 44.
     */
    private byte moveCounter = 0;
    /**
     * Step codes for turning the rings, indexed [row][col]: -2 moves left, 2 right, 1 up and -1
     * down, the same codes handleInput passes to startMove. pathUp moves the top row left and the
     * left column down, so its rings turn counterclockwise; pathDown moves the top row right and
     * turns them clockwise.
     */
    private final byte[][] pathUp = {{-1, -2, -2, -2, -2, -2, -2, -2}, {-1, -1, -2, -2, -2, -2, -2, 1}, {-1, -1, -1, -2, -2, -2, 1, 1}, {-1, -1, -1, -1, -2, 1, 1, 1}, {-1, -1, -1, 2, 1, 1, 1, 1}, {-1, -1, 2, 2, 2, 1, 1, 1}, {-1, 2, 2, 2, 2, 2, 1, 1}, {2, 2, 2, 2, 2, 2, 2, 1}};
    private final byte[][] pathDown = {{2, 2, 2, 2, 2, 2, 2, -1}, {1, 2, 2, 2, 2, 2, -1, -1}, {1, 1, 2, 2, 2, -1, -1, -1}, {1, 1, 1, 2, -1, -1, -1, -1}, {1, 1, 1, 1, -2, 1, -1, -1}, {1, 1, 1, -2, -2, -2, -1, -1}, {1, 1, -2, -2, -2, -2, -2, -1}, {1, -2, -2, -2, -2, -2, -2, -2}};
    /**
     * Lightning for type 15: up to 192 bolts of six points each, with sparkColor holding each
     * bolt's colour and sparkCount the bolts in use.
     */
    private short[][] sparkX = new short[192][6];
    private short[][] sparkY = new short[192][6];
    private int[] sparkColor = new int[192];
    private short sparkCount = 0;
    /**
     * Three colours per ordinary piece type, indexed by type minus 2; each bolt takes a random
     * colour from the struck type's triple.
     */
    private int[][] palette = {{16777215, 14181375, 9184213}, {16777215, 12123998, 7784741}, {16777215, 7009748, 2283955}, {16777215, 8122879, 1946367}, {16777215, 16753530, 16329258}, {16777215, 16765845, 15888446}};
    private boolean effectsActive = false;
    /**
     * Frame counter of the lightning animation, from 0 to 12; drawEffects advances it.
     */
    private byte effectStage = 0;
    /**
     * Pieces removed by the last clearMarkedAndScore whose event 22 is still awaited; the last one
     * starts the drop.
     */
    private byte pendingMoves = 0;
    /**
     * Falling or shuffled pieces still awaited by event 33 or event 111.
     */
    private byte fallingCount = 0;
    /**
     * Direction of the last moveSelected, with shiftSpeed as its startMove code; the undo in event
     * 11 and specials 16 and 17 read them.
     */
    private int shiftDx;
    private int shiftDy;
    private byte shiftSpeed;
    /**
     * The two pieces of the current swap; swapCounter counts their two event 11 notifications, and
     * the match checks run only when it reaches zero.
     */
    private Actor[] swapPair = new Actor[2];
    private byte swapCounter = 2;
    /**
     * Throttle for sparkles in event 22; it is reset to 1 each time it runs out, so every event 22
     * spawns sparkles.
     */
    private byte swapCounterB = 1;
    /**
     * Set while a swap that made no line is being undone; the next event 55 then only clears it
     * and does not end the turn.
     */
    private boolean swapping = false;
    /**
     * Pieces in runs found by the line scans, reset before the first piece of a swap is checked;
     * more than five sets urgentBoost.
     */
    private byte matchedTotal = 0;
    /**
     * Hint received through event 103 as {col, row, col, row} of two cells; null when no hint is
     * known.
     */
    private byte[] hintCells = null;
    private boolean exitRequested = false;
    /**
     * Position of the last removed piece, taken at the final event 22; event 44 places the combo
     * label in the screen quarter that holds it.
     */
    private short lastX = 0;
    private short lastY = 0;
    /**
     * Makes the first update place the cursor, end the empty opening turn so input is enabled, and
     * send the one-time mode introduction.
     */
    private boolean firstFrame = false;
    /**
     * Frames of idle play before a hint is sought; event 55 reloads idleCountdown from it.
     */
    private byte idleFrames = 80;
    private byte idleCountdown = idleFrames;
    /**
     * Set to 1 by update once the mode's goal is met; the win is declared only after input is
     * enabled again, so the running turn finishes first.
     */
    private byte goalReached = 0;
    /**
     * Hides the time bar in render; event 88 sets it and event 99 clears it.
     */
    private boolean paused = false;
    private boolean lowTime = false;
    /**
     * Makes render show the low-time bar in two frames out of every four.
     */
    private byte blinkCounter = 3;

    /**
     * Reads five level values in order: one int for both the bar length and the starting time, an
     * int target score, then bytes for targetType, targetMatches and targetPieces; a failed read
     * leaves the remaining fields at their defaults.
     */
    public PuzzleGame(DataInputStream stream) {
        GameWorld world = Game.session.world;
        world.boardTop = 24;
        world.viewWidth = 128;
        world.viewHeight = 136;
        cursor = Game.session.world.actors[1];
        // Actor 1 of the world serves as the cursor and prototype 34 as the factory for combo
        // labels in event 44.
        spawnFactory = (Walker) Game.session.world.prototypes[34];
        progressRate = 1;
        try {
            // Both fields get the same value, so the time bar starts full.
            targetAmount = progress = stream.readInt();
            targetScore = stream.readInt();
            targetType = stream.readByte();
            targetMatches = stream.readByte();
            this.targetPieces = stream.readByte();
        } catch (Exception ex) {
        }
        firstFrame = true;
    }

    public final void activate() {
        // chanceTable has seven entries, so the session stage must lie from 0 to 6.
        resetChance = chanceTable[Game.session.stage];
        this.bonusThreshold = 0;
        // Flagging type 9 as present before any piece exists makes the bomb roll in
        // chooseSpawnType find a bomb already on the board.
        if (Game.session.mode == 5) {
            pieceTypePresent[9] = true;
            this.bonusThreshold = 1;
        }
        short[] frameIndices = {0, 1};
        try {
            // images[0] is the time bar's background and images[1] its fill, both drawn at (31,
            // 150) by render.
            images = TextLoader.loadImageSets("/dec.fpi", frameIndices)[0];
        } catch (IOException ex) {
        }
        grid = new byte[8][8];
        PuzzleGame self = this;
        byte[][] boardCells = Game.session.world.boardCells();
        // These layer settings give the same geometry used throughout: cells 14 pixels square
        // starting at (7, 24), so cell (col, row) begins at 7 + col * 14, 24 + row * 14.
        SpriteTemplate cellTemplate = Game.session.world.layers[1];
        cellTemplate.x = 7;
        cellTemplate.y = 24;
        cellTemplate.cellHeight = 14;
        cellTemplate.cellWidth = 14;
        // grid and the world's board share the [row][col] order, so the copy keeps indexes as they
        // are.
        for (byte col = 0; col < 8; col++) {
            for (byte row = 0; row < 8; row++) {
                self.grid[row][col] = boardCells[row][col];
            }
        }
        self.grid[0][2] = 5;
        boardCells[0][2] = 5;
        if (Game.session.mode == 4 || Game.session.mode == 2) {
            restrictedSpawn = true;
        }
        PuzzleGame self2 = this;
        int filledCount = 0;
        // fillEnabled is turned on again for each column, so the random rolls can add at most one
        // special per column.
        for (byte col = 0; col < 8; col++) {
            self2.fillEnabled = true;
            for (byte row = 0; row < 8; row++) {
                if (self2.grid[row][col] == 7) {
                    Actor template = (Actor) Game.session.world.prototypes[24];
                    // Since minus binds tighter than shift, the offset is (14 - stepX) / 2,
                    // centring the actor in its cell; a 10-pixel-wide actor in column 2 lands at x
                    // = 7 + 28 + 2 = 37.
                    short spawnX = (short) (7 + col * 14 + (14 - ((Actor2) template).stepX >> 1));
                    short spawnY = (short) (24 + row * 14 + (14 - ((Actor2) template).stepY >> 1));
                    self2.pieces[col][row] = (Actor) template.spawnAt(spawnX, spawnY);
                } else {
                    self2.spawnPieceAt(col, row);
                    filledCount++;
                }
            }
        }
        // Clears every line the random fill made, removing the pieces at once and refilling, until
        // the board has none; this.mode is still 0 here on the first activation, so markGridCell
        // and revealCrystal do nothing yet.
        while (self2.resolveMatches()) {
            self2.removeMarkedPieces();
            self2.refillBoard(true);
        }
        // Counts only the cells filled by spawnPieceAt, not holes, which is the total mode 2 must
        // mark.
        totalCells = filledCount;
        if (Game.session.mode == 4 || Game.session.mode == 2) {
            restrictedSpawn = false;
        }
        this.mode = Game.session.mode;
        hintBox = null;
        // Each goal mode sets up its own header sprite and target; mode 1 only uses the values
        // read by the constructor.
        switch (this.mode) {
            case 2:
                hintBox = Game.session.world.prototypes[32].spawnAt((short) 83, (short) 3);
                break;
            case 3: {
                GameWorld hintWorld = Game.session.world;
                // Mode 3 shows a random piece sprite in sequence 5 and takes its type as the type
                // to collect.
                byte pick = (byte) TextLoader.randomInRange(2, 8);
                hintBox = hintWorld.prototypes[pick].spawnAt((short) 83, (short) 3);
                hintBox.setSequence((byte) 5);
                targetType = ((Actor2) hintBox).frameSetIndex;
                break;
            }
            // Mode 4 hides targetPieces crystals, rejecting any cell that holds a crystal or
            // touches one among its eight neighbours; for example, once (3, 3) is chosen every
            // cell from (2, 2) to (4, 4) is refused.
            case 4: {
                hintBox = Game.session.world.prototypes[30].spawnAt((short) 83, (short) 3);
                PuzzleGame self3 = this;
                byte spot = 0;
                while (spot < self3.targetPieces) {
                    byte spotCol = (byte) TextLoader.randomInRange(0, 8);
                    byte spotRow = (byte) TextLoader.randomInRange(0, 8);
                    int blocked = 0;
                    try {
                        // Reads past the board edge throw and are caught, so a cell on the edge
                        // treats its off-board neighbours as free.
                        blocked = 0 | (self3.grid[spotRow - 1][spotCol] == 111 ? 1 : 0);
                    } catch (Exception ex) {
                    }
                    try {
                        blocked |= self3.grid[spotRow + 1][spotCol] == 111 ? 1 : 0;
                    } catch (Exception ex) {
                    }
                    try {
                        blocked |= self3.grid[spotRow][spotCol - 1] == 111 ? 1 : 0;
                    } catch (Exception ex) {
                    }
                    try {
                        blocked |= self3.grid[spotRow][spotCol + 1] == 111 ? 1 : 0;
                    } catch (Exception ex) {
                    }
                    try {
                        blocked |= self3.grid[spotRow - 1][spotCol - 1] == 111 ? 1 : 0;
                    } catch (Exception ex) {
                    }
                    try {
                        blocked |= self3.grid[spotRow + 1][spotCol + 1] == 111 ? 1 : 0;
                    } catch (Exception ex) {
                    }
                    try {
                        blocked |= self3.grid[spotRow + 1][spotCol - 1] == 111 ? 1 : 0;
                    } catch (Exception ex) {
                    }
                    try {
                        blocked |= self3.grid[spotRow - 1][spotCol + 1] == 111 ? 1 : 0;
                    } catch (Exception ex) {
                    }
                    if (self3.grid[spotRow][spotCol] != 111 && blocked == 0) {
                        self3.grid[spotRow][spotCol] = 111;
                        spot++;
                    }
                }
                break;
            }
            // Mode 5 is endless: the first level-up needs 1000 points, the bar is 4000 long and
            // grows by 500 per level, and turn scores reach the bar shifted left by 2, that is
            // multiplied by 4.
            case 5:
                targetScore = 1000;
                targetAmount = 4000;
                bonusGain = 500;
                speedLevel = 2;
                break;
        }
        Game.playSound((byte) 1);
    }

    /**
     * Searches every cell for the actor and returns 0 when it is absent, so callers cannot tell a
     * miss from row 0.
     */
    private byte findRow(Actor2 sprite) {
        for (byte col = 0; col < 8; col++) {
            for (byte row = 0; row < 8; row++) {
                if (pieces[col][row] == sprite) {
                    return row;
                }
            }
        }
        return 0;
    }

    /**
     * Returns -1 when the actor is absent; clampToZero maps that to 0 for most callers, while
     * event 33 checks for -1 to skip its column step.
     */
    private byte findColumn(Actor2 sprite) {
        for (byte col = 0; col < 8; col++) {
            for (byte row = 0; row < 8; row++) {
                if (pieces[col][row] == sprite) {
                    return col;
                }
            }
        }
        return -1;
    }

    private static byte clampToZero(byte value) {
        if (value == -1) {
            return 0;
        }
        return value;
    }

    /**
     * Snaps the cursor sprite to the top-left corner of its cell and, while input is enabled,
     * starts the idle animation of the piece beneath; the catch covers a cell with no piece.
     */
    private void moveCursorSprite() {
        cursor.x = (short) (7 + cursorCol * 14);
        ((Actor2) cursor).y = (short) (24 + cursorRow * 14);
        try {
            if (inputEnabled) {
                pieces[cursorCol][cursorRow].beginIdle();
                return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Called before the cursor leaves a cell, putting that piece back to waiting unless it is one
     * of the two hinted cells, which keep their hint animation.
     */
    private void markCursorCell() {
        if (inputEnabled) {
            try {
                // With no hint stored and an empty cell, the read of hintCells[0] below throws and
                // the catch returns without any change.
                if (hintCells == null && ((Actor2) pieces[cursorCol][cursorRow]).frameSetIndex != 24) {
                    pieces[cursorCol][cursorRow].beginWait();
                    return;
                }
                if (cursorCol != hintCells[0] || cursorRow != hintCells[1]) {
                    if (cursorCol != hintCells[2] || cursorRow != hintCells[3]) {
                        pieces[cursorCol][cursorRow].beginWait();
                        return;
                    }
                    return;
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Used by event 104 when no move is left: every non-empty piece leaves with state -5 and
     * sequence 4, its cell is set to null, and fallingCount counts it so event 111 knows when all
     * have gone.
     */
    private void removeFallingPieces() {
        inputEnabled = false;
        for (int row = 7; row >= 0; row--) {
            for (int col = 7; col >= 0; col--) {
                if (pieces[row][col] != null && ((Actor2) pieces[row][col]).frameSetIndex != 24) {
                    fallingCount++;
                    Actor piece;
                    (piece = pieces[row][col]).resetMove();
                    piece.waiting = false;
                    piece.turn = -1;
                    piece.setState((byte) -5);
                    piece.setSequence((byte) 4);
                    pieces[row][col] = null;
                }
            }
        }
    }

    /**
     * Marks a piece as cleared by setting state -1; releaseType runs only if the piece was not
     * cleared before, so a piece found in both a horizontal and a vertical run, or struck twice,
     * is counted once. Empty actors are left alone.
     */
    private void settlePiece(Actor piece) {
        if (((Actor2) piece).frameSetIndex != 24) {
            if (piece.state != -1) {
                releaseType(((Actor2) piece).frameSetIndex);
            }
            piece.setState((byte) -1);
            // The cell is found by searching the board, so a piece no longer in pieces is treated
            // as cell (0, 0).
            byte idxCol = clampToZero(findColumn(piece));
            byte idxRow = findRow(piece);
            markGridCell(idxCol, idxRow);
            revealCrystal(idxCol, idxRow);
        }
    }

    /**
     * Same as settlePiece for a given cell; an off-board cell or a null piece throws, which the
     * blast and shift specials catch.
     */
    private void settleAt(byte col, byte row) {
        if (((Actor2) pieces[col][row]).frameSetIndex != 24) {
            if (pieces[col][row].state != -1) {
                releaseType(((Actor2) pieces[col][row]).frameSetIndex);
            }
            pieces[col][row].setState((byte) -1);
            markGridCell(col, row);
            revealCrystal(col, row);
        }
    }

    /**
     * Same as settleAt but first gives the piece the velocity and delay with which it flies off;
     * used by the line specials 10, 11 and 12.
     */
    private void placePieceAt(byte col, byte row, byte velocityX, byte velocityY, byte delay) {
        if (((Actor2) pieces[col][row]).frameSetIndex != 24) {
            pieces[col][row].flyVelocityX = velocityX;
            pieces[col][row].flyVelocityY = velocityY;
            pieces[col][row].flyDelay = delay;
            if (pieces[col][row].state != -1) {
                releaseType(((Actor2) pieces[col][row]).frameSetIndex);
            }
            pieces[col][row].setState((byte) -1);
            markGridCell(col, row);
            revealCrystal(col, row);
        }
    }

    /**
     * Spawns the piece at (0, 0) and lets placeAt move it onto its cell.
     */
    private void spawnPieceAt(byte col, byte row) {
        GameWorld world = Game.session.world;
        byte spawnIndex = chooseSpawnType();
        Actor template = (Actor) world.prototypes[spawnIndex];
        pieces[col][row] = (Actor) template.spawnAt((short) 0, (short) 0);
        pieces[col][row].placeAt(col, row);
    }

    // Picks the type of a newly spawned piece, now and then a special one.
    private byte chooseSpawnType() {
        PuzzleGame self = this;
        byte result;
        spawn:
        {
            // With spawning of specials off, the result 0 below becomes an ordinary piece.
            if (!fillEnabled) {
                result = 0;
            } else {
                PuzzleGame self2 = self;
                byte presentCount = 0;
                for (byte type = 9; type <= 18; type++) {
                    if (self2.pieceTypePresent[type]) {
                        presentCount++;
                    }
                }
                // Caps the specials on the board at 3, or 4 in mode 5; the wildcard type 8 is not
                // counted.
                if (presentCount >= 3 + self.bonusThreshold) {
                    result = 0;
                } else if (self.forcedSpecial) {
                    self.forcedSpecial = false;
                    result = self.specialTypes[++self.specialIndexC % self.specialTypes.length];
                } else {
                    byte type = 0;
                    // A bomb is possible only while bombReady holds; it then comes with a roll of
                    // zero or at once under urgentBoost, and blocks further bombs for targetAmount
                    // / 8 frames.
                    if (self.bombReady && ((byte) TextLoader.randomBelow(30 - self.spawnChance) == 0 || self.urgentBoost)) {
                        if (!self.pieceTypePresent[9]) {
                            self.urgentBoost = false;
                            self.spawnChance = self.resetChance;
                            self.fillEnabled = false;
                            self.bombTimer = self.targetAmount >> 3;
                            result = 9;
                            break spawn;
                        }
                        type = 0;
                    }
                    // The remaining rolls run one after another and a later hit replaces an
                    // earlier one; a hit on a type already present sets type to 0, which also
                    // discards any earlier hit. With spawnChance 0 the wildcard roll uses a bound
                    // of 40 and the rare roll 50.
                    if ((byte) TextLoader.randomBelow(40 - self.spawnChance) == 0) {
                        type = 8;
                        if (!self.pieceTypePresent[8]) {
                            self.spawnChance = self.resetChance;
                            self.fillEnabled = false;
                        } else {
                            type = 0;
                        }
                    }
                    if ((byte) TextLoader.randomBelow(40 - self.spawnChance) == 0) {
                        type = self.commonTypes[++self.specialIndexB % self.commonTypes.length];
                        // During the restricted start a 13 from the cycle is replaced by the next
                        // entry, which is never 13 again since the table holds it once.
                        if (self.restrictedSpawn && type == 13) {
                            type = self.commonTypes[++self.specialIndexB % self.commonTypes.length];
                        }
                        if (!self.pieceTypePresent[type]) {
                            self.spawnChance = self.resetChance;
                            self.fillEnabled = false;
                        } else {
                            type = 0;
                        }
                    }
                    if ((byte) TextLoader.randomBelow(50 - self.spawnChance) == 0) {
                        type = self.rareTypes[++self.specialIndexA % self.rareTypes.length];
                        if (!self.pieceTypePresent[type]) {
                            self.spawnChance = self.resetChance;
                            self.fillEnabled = false;
                        } else {
                            type = 0;
                        }
                    }
                    // This tier is closed during the restricted start of modes 2 and 4.
                    if ((byte) TextLoader.randomBelow(60 - self.spawnChance) == 0 && !self.restrictedSpawn) {
                        TextLoader.randomBelow(self.specialTypes.length);
                        type = self.specialTypes[++self.specialIndexC % self.specialTypes.length];
                        if (!self.pieceTypePresent[type]) {
                            self.spawnChance = self.resetChance;
                            self.fillEnabled = false;
                        } else {
                            type = 0;
                        }
                    }
                    result = type;
                }
            }
        }
        byte finalType = result;
        // 0 becomes a random ordinary type from TextLoader.randomInRange(2, 8) and is not flagged;
        // a special is flagged present so it is not spawned twice.
        if (result == 0) {
            finalType = (byte) TextLoader.randomInRange(2, 8);
        } else {
            pieceTypePresent[finalType] = true;
        }
        return finalType;
    }

    /**
     * Fills every null non-hole cell from the bottom row up; with fill false only ordinary pieces
     * appear, and with fill true each column may get one rolled special.
     */
    private void refillBoard(boolean fill) {
        for (byte col = 0; col < 8; col++) {
            this.fillEnabled = fill;
            for (byte row = 7; row >= 0; row--) {
                if (pieces[col][row] == null && grid[row][col] != 7) {
                    spawnPieceAt(col, row);
                }
            }
        }
    }

    /**
     * Scans the given row across all eight columns for horizontal runs of pieceType, where
     * wildcard pieces (type 8) also extend a run. Null cells neither extend nor break a run; an
     * empty actor or any other type ends it. For example, types 3, 8, 3, 5 clear the first three
     * pieces when pieceType is 3. Returns whether any run of three or more was settled.
     */
    private boolean clearColumnMatches(byte row, byte pieceType) {
        if (pieceType != 24 && !Game.isObstacle(pieceType)) {
            byte runLength = 0;
            boolean cleared = false;
            Actor[] run = new Actor[8];
            for (int col = 0; col < 8; col++) {
                if (pieces[col][row] != null) {
                    if (((Actor2) pieces[col][row]).frameSetIndex != pieceType && ((Actor2) pieces[col][row]).frameSetIndex != 8) {
                        // A run broken by another type is settled if it reached three.
                        if (runLength >= 3) {
                            cleared = true;
                            matchedTotal += runLength;
                            for (byte k = 0; k < runLength; k++) {
                                if (((Actor2) run[k]).frameSetIndex != 8) {
                                    lastCleared = ((Actor2) run[k]).frameSetIndex;
                                }
                                settlePiece(run[k]);
                            }
                        }
                        runLength = 0;
                    } else {
                        byte slot = runLength;
                        runLength++;
                        run[slot] = pieces[col][row];
                    }
                }
            }
            // A run still open at the board edge is settled the same way.
            if (runLength >= 3) {
                cleared = true;
                matchedTotal += runLength;
                for (byte k = 0; k < runLength; k++) {
                    if (((Actor2) run[k]).frameSetIndex != 8) {
                        lastCleared = ((Actor2) run[k]).frameSetIndex;
                    }
                    settlePiece(run[k]);
                }
            }
            return cleared;
        }
        return false;
    }

    /**
     * Same rules as clearColumnMatches, scanning the given column down all eight rows for vertical
     * runs.
     */
    private boolean clearRowMatches(byte col, byte pieceType) {
        if (pieceType != 24 && !Game.isObstacle(pieceType)) {
            byte runLength = 0;
            boolean cleared = false;
            Actor[] run = new Actor[8];
            for (int row = 0; row < 8; row++) {
                if (pieces[col][row] != null) {
                    if (((Actor2) pieces[col][row]).frameSetIndex != pieceType && ((Actor2) pieces[col][row]).frameSetIndex != 8) {
                        if (runLength >= 3) {
                            cleared = true;
                            matchedTotal += runLength;
                            for (byte k = 0; k < runLength; k++) {
                                if (((Actor2) run[k]).frameSetIndex != 8) {
                                    lastCleared = ((Actor2) run[k]).frameSetIndex;
                                }
                                settlePiece(run[k]);
                            }
                        }
                        runLength = 0;
                    } else {
                        byte slot = runLength;
                        runLength++;
                        run[slot] = pieces[col][row];
                    }
                }
            }
            if (runLength >= 3) {
                cleared = true;
                matchedTotal += runLength;
                for (byte k = 0; k < runLength; k++) {
                    if (((Actor2) run[k]).frameSetIndex != 8) {
                        lastCleared = ((Actor2) run[k]).frameSetIndex;
                    }
                    settlePiece(run[k]);
                }
            }
            return cleared;
        }
        return false;
    }

    /**
     * Clears the type's presence flag and counts it towards matchCount when it is the target type;
     * nothing is counted while targetType is 0 outside mode 3.
     */
    private void releaseType(byte type) {
        pieceTypePresent[type] = false;
        if (targetType == 0 && this.mode != 3) {
            return;
        }
        if (type == targetType) {
            matchCount++;
        }
    }

    /**
     * In modes 2 and 4 the first clear on a cell sets the world board cell to 6 and counts it; a
     * cell already at 6 is not counted again.
     */
    private void markGridCell(byte col, byte row) {
        if ((this.mode == 2 || this.mode == 4) && Game.session.world.boardCells()[row][col] != 6) {
            Game.session.world.boardCells()[row][col] = 6;
            markedCount++;
        }
    }

    /**
     * In mode 4, clearing a crystal cell turns it into a hole: the piece is removed, grid becomes
     * 7 so refills skip it, and a still prototype-24 actor takes the cell until event 100 starts
     * the flash.
     */
    private void revealCrystal(byte col, byte row) {
        if (this.mode != 4) {
            return;
        }
        if (grid[row][col] == 111) {
            // The new actor replaces the cleared one, so it keeps the cell when
            // clearMarkedAndScore later drops cleared pieces.
            Game.session.world.removeActor(pieces[col][row]);
            grid[row][col] = 7;
            GameWorld world = Game.session.world;
            Actor template = (Actor) world.prototypes[24];
            short spawnX = (short) (7 + col * 14 + (14 - ((Actor2) template).stepX >> 1));
            short spawnY = (short) (24 + row * 14 + (14 - ((Actor2) template).stepY >> 1));
            pieces[col][row] = (Actor) template.spawnAt(spawnX, spawnY);
            pieces[col][row].setSequence((byte) 1);
            pieces[col][row].animating = false;
            pieces[col][row].reportsEnd = true;
            placedPieces.addElement(pieces[col][row]);
            pendingFlash++;
            piecesPlaced++;
            Effect effect;
            (effect = (Effect) Game.session.world.prototypes[30].spawnAt((short) (7 + col * 14), (short) (24 + row * 14))).setSequence((byte) 1);
            effect.started = true;
        }
    }

    /**
     * Runs both line scans for the type of every non-empty piece and also reports pieces already
     * marked -1 by specials; null cells throw and are skipped.
     */
    private boolean resolveMatches() {
        boolean changed = false;
        for (byte col = 0; col < 8; col++) {
            for (byte row = 0; row < 8; row++) {
                Actor piece = pieces[col][row];
                try {
                    if (((Actor2) piece).frameSetIndex != 24) {
                        // The non-short-circuit or makes both scans run even when an earlier scan
                        // already found a line.
                        changed = (changed |= clearRowMatches(col, ((Actor2) piece).frameSetIndex)) | clearColumnMatches(row, ((Actor2) piece).frameSetIndex);
                        changed = changed | piece.state == -1;
                    }
                } catch (Exception ex) {
                }
            }
        }
        return changed;
    }

    /**
     * Fires the special of the given type at (col, row), with extra holding the partner's type for
     * type 15; returns false only when the special cannot act, which leaves the swap to go ahead.
     */
    private boolean activateSpecial(byte col, byte row, short type, short extra) {
        pieceTypePresent[type] = false;
        // Type 11 clears the whole column: cells at or above the special fly up and those below
        // fly down, each delayed by its distance, so the line opens outward from the special.
        if (type == 11) {
            specialUsed = true;
            for (byte i = 0; i < 8; i++) {
                placePieceAt(col, i, (byte) 0, i <= row ? (byte) -7 : (byte) 7, (byte) Math.abs(row - i));
                chainCount++;
            }
            // The special itself is halted instead of flying, and its cell is taken out of
            // chainCount, leaving 7 for a full column.
            if (((Actor2) pieces[col][row]).frameSetIndex != 24) {
                pieces[col][row].setState((byte) -1);
                pieces[col][row].halt();
                chainCount--;
            }
        } else if (type == 10) {
            specialUsed = true;
            for (byte i = 0; i < 8; i++) {
                placePieceAt(i, row, i <= col ? (byte) -7 : (byte) 7, (byte) 0, (byte) Math.abs(col - i));
                chainCount++;
            }
            if (((Actor2) pieces[col][row]).frameSetIndex != 24) {
                pieces[col][row].setState((byte) -1);
                pieces[col][row].halt();
                chainCount--;
            }
        } else if (type == 12) {
            specialUsed = true;
            for (byte i = 0; i < 8; i++) {
                placePieceAt(col, i, (byte) 0, i <= row ? (byte) -7 : (byte) 7, (byte) Math.abs(row - i));
                placePieceAt(i, row, i <= col ? (byte) -7 : (byte) 7, (byte) 0, (byte) Math.abs(col - i));
                chainCount += 2;
            }
            if (((Actor2) pieces[col][row]).frameSetIndex != 24) {
                pieces[col][row].setState((byte) -1);
                pieces[col][row].halt();
                chainCount--;
            }
        } else if (type == 13) {
            specialUsed = true;
            for (byte dc = -1; dc <= 1; dc++) {
                for (byte dr = -1; dr <= 1; dr++) {
                    try {
                        settleAt((byte) (col + dc), (byte) (row + dr));
                        chainCount++;
                    } catch (Exception ex) {
                    }
                }
            }
            flashArea((short) col, (short) row, (byte) 1, (byte) 1);
        } else if (type == 14) {
            specialUsed = true;
            for (int dc = -2; dc <= 2; dc++) {
                for (int dr = -2; dr <= 2; dr++) {
                    try {
                        settleAt((byte) (col + dc), (byte) (row + dr));
                        chainCount++;
                    } catch (Exception ex) {
                    }
                }
            }
            flashArea((short) col, (short) row, (byte) 1, (byte) 1);
        } else if (type == 9) {
            Game.playSound((byte) 6);
            Game.vibrate();
            specialUsed = true;
            pieces[col][row].setState((byte) -1);
            markGridCell(col, row);
            revealCrystal(col, row);
            stackPieces();
            spawnSparkles(pieces[col][row].x, ((Actor2) pieces[col][row]).y, (byte) 4);
            if (((Actor2) pieces[col][row]).frameSetIndex != 24) {
                Game.session.world.removeActor(pieces[col][row]);
                pieces[col][row] = null;
            }
            onEvent((byte) 88, null, null);
            chainCount++;
        } else if (type == 15) {
            specialUsed = true;
            if (Game.isObstacle((byte) extra) || extra == 8) {
                return false;
            }
            sparkCount = 0;
            for (byte r = 0; r < 8; r++) {
                for (byte c = 0; c < 8; c++) {
                    if (((Actor2) pieces[r][c]).frameSetIndex == extra && (this.prevCol != r || prevRow != c)) {
                        settleAt(r, c);
                        chainCount++;
                        // Each bolt runs from the centre of the special to the centre of the
                        // struck piece; the four inner points step toward the target by random
                        // amounts below a quarter of the span on each axis, and the last point is
                        // the target itself.
                        short fromX = (short) (pieces[col][row].x + (((Actor2) pieces[col][row]).stepX >> 1));
                        short fromY = (short) (((Actor2) pieces[col][row]).y + (((Actor2) pieces[col][row]).stepY >> 1));
                        short toX = (short) (pieces[r][c].x + (((Actor2) pieces[r][c]).stepX >> 1));
                        short toY = (short) (((Actor2) pieces[r][c]).y + (((Actor2) pieces[r][c]).stepY >> 1));
                        short sparkType = extra;
                        short yA = toY;
                        short xA = toX;
                        short yB = fromY;
                        short xB = fromX;
                        PuzzleGame self = this;
                        int dxSpan = xA - xB;
                        int dySpan = yA - yB;
                        int signX = dxSpan > 0 ? 1 : -1;
                        int signY = dySpan > 0 ? 1 : -1;
                        // One or two bolts per struck piece, each taking a colour from the struck
                        // type's palette row.
                        int boltCount = TextLoader.randomBelow(2) + 1;
                        for (int bolt = 0; bolt < boltCount; bolt++) {
                            self.sparkX[self.sparkCount][0] = xB;
                            self.sparkY[self.sparkCount][0] = yB;
                            for (int seg = 1; seg < 5; seg++) {
                                self.sparkX[self.sparkCount][seg] = (short) (self.sparkX[self.sparkCount][seg - 1] + TextLoader.randomBelow(Math.abs(dxSpan >> 2)) * signX);
                                self.sparkY[self.sparkCount][seg] = (short) (self.sparkY[self.sparkCount][seg - 1] + TextLoader.randomBelow(Math.abs(dySpan >> 2)) * signY);
                            }
                            self.sparkX[self.sparkCount][5] = xA;
                            self.sparkY[self.sparkCount][5] = yA;
                            self.sparkColor[self.sparkCount] = self.palette[sparkType - 2][TextLoader.randomBelow(3)];
                            self.sparkCount++;
                        }
                        // Restarts the lightning animation that render plays through drawEffects.
                        self.effectStage = 0;
                        self.effectsActive = true;
                    }
                }
            }
            settleAt(col, row);
            chainCount++;
        } else if (type == 18) {
            Game.playSound((byte) 8);
            Game.vibrate();
            moveCounter = 0;
            ((Actor2) pieces[col][row]).frameSetIndex = (byte) TextLoader.randomInRange(2, 8);
            pieces[col][row].placeAt(col, row);
            Actor[][] newPieces = new Actor[8][8];
            moveLayer((byte) 0, false, newPieces);
            moveLayer((byte) 1, true, newPieces);
            moveLayer((byte) 2, false, newPieces);
            moveLayer((byte) 3, true, newPieces);
            pieces = newPieces;
        } else if (type == 17) {
            Game.playSound((byte) 8);
            Game.vibrate();
            moveCounter = 0;
            if (shiftDx == 0) {
                return false;
            }
            ((Actor2) pieces[col][row]).frameSetIndex = (byte) TextLoader.randomInRange(2, 8);
            pieces[col][row].placeAt(col, row);
            for (byte r = 0; r < 8; r++) {
                try {
                    Actor piece = pieces[col][r];
                    if (isEmpty(col, r)) {
                        if (!isEmpty((byte) (col + shiftDx), r)) {
                            settleAt((byte) (col + shiftDx), r);
                        }
                    } else if (isEmpty((byte) (col + shiftDx), r)) {
                        settlePiece(piece);
                    } else {
                        // Both pieces slide in opposite directions using the move's startMove
                        // code, and moveCounter awaits both.
                        piece.setState((byte) -3);
                        piece.startMove(shiftSpeed);
                        pieces[col + shiftDx][r].setState((byte) -3);
                        pieces[col + shiftDx][r].startMove((byte) (-shiftSpeed));
                        pieces[col][r] = pieces[col + shiftDx][r];
                        pieces[col + shiftDx][r] = piece;
                        moveCounter += 2;
                    }
                } catch (Exception ex) {
                }
            }
        } else if (type == 16) {
            Game.playSound((byte) 8);
            Game.vibrate();
            moveCounter = 0;
            if (shiftDy == 0) {
                return false;
            }
            ((Actor2) pieces[col][row]).frameSetIndex = (byte) TextLoader.randomInRange(2, 8);
            pieces[col][row].placeAt(col, row);
            for (byte r = 0; r < 8; r++) {
                try {
                    Actor piece = pieces[r][row];
                    if (isEmpty(r, row)) {
                        if (!isEmpty(r, (byte) (row + shiftDy))) {
                            settleAt(r, (byte) (row + shiftDy));
                        }
                    } else if (isEmpty(r, (byte) (row + shiftDy))) {
                        settlePiece(piece);
                    } else {
                        piece.setState((byte) -3);
                        piece.startMove(shiftSpeed);
                        pieces[r][row + shiftDy].setState((byte) -3);
                        pieces[r][row + shiftDy].startMove((byte) (-shiftSpeed));
                        pieces[r][row] = pieces[r][row + shiftDy];
                        pieces[r][row + shiftDy] = piece;
                        moveCounter += 2;
                    }
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

    /**
     * Moves the pieces of ring layer (0 outermost, 3 innermost) one step along path; each of the
     * four edge loops visits 7 - 2 * layer cells, so ring 0 covers 28 cells and all four rings 28
     * + 20 + 12 + 4 = 64.
     */
    private void moveLayer(byte layer, boolean useAlt, Actor[][] newPieces) {
        byte last = (byte) (8 - layer - 1);
        byte[][] path = useAlt ? pathDown : pathUp;
        for (byte col = layer; col < 8 - layer - 1; col++) {
            placeAlongPath(col, layer, newPieces, path);
        }
        for (byte row = last; row >= layer + 1; row--) {
            placeAlongPath(layer, row, newPieces, path);
        }
        for (byte col = layer; col < 8 - layer - 1; col++) {
            placeAlongPath(last, col, newPieces, path);
        }
        for (byte row = last; row >= layer + 1; row--) {
            placeAlongPath(row, last, newPieces, path);
        }
    }

    /**
     * Finds where the piece at (col, row) goes: it follows the path codes past any empty cells to
     * the first non-empty cell, which becomes its slot in newPieces. Empty cells stay where they
     * are. A piece that skipped holes is first placed on the last empty cell so its animation
     * covers one step.
     */
    private void placeAlongPath(byte col, byte row, Actor[][] newPieces, byte[][] path) {
        if (isEmpty(col, row)) {
            newPieces[col][row] = pieces[col][row];
            return;
        }
        byte walkCol = col;
        byte walkRow = row;
        byte endCol;
        byte endRow;
        while (true) {
            byte stepA = path[walkRow][walkCol];
            byte curCol = walkCol;
            endCol = stepA == -2 ? (byte) (curCol - 1) : stepA == 2 ? (byte) (curCol + 1) : curCol;
            byte stepB = path[walkRow][walkCol];
            byte curRow = walkRow;
            endRow = stepB == 1 ? (byte) (curRow - 1) : stepB == -1 ? (byte) (curRow + 1) : curRow;
            // isEmpty is false for cells off the board, so the walk cannot leave it.
            if (!isEmpty(endCol, endRow)) {
                break;
            }
            walkCol = endCol;
            walkRow = endRow;
        }
        Actor piece = pieces[col][row];
        newPieces[endCol][endRow] = piece;
        if (path[walkRow][walkCol] != 0) {
            moveCounter++;
            piece.placeAt(walkCol, walkRow);
            piece.setState((byte) -3);
            piece.startMove(path[walkRow][walkCol]);
        }
    }

    /**
     * Plays the bolts over 12 frames: stages 0 to 2 draw the first segment, 3 and 4 the first
     * three, 5 and 6 all five, 7 and 8 the last three, 9 and 10 the last one, stage 11 draws
     * nothing and stage 12 ends the effect, so each bolt grows from the special and then retracts
     * into its target.
     */
    private void drawEffects(Graphics graphics) {
        if (this.effectStage <= 2) {
            for (int i = 0; i < sparkCount; i++) {
                graphics.setColor(sparkColor[i]);
                short px = sparkX[i][0];
                short py = sparkY[i][0];
                for (int seg = 1; seg < 2; seg++) {
                    graphics.drawLine(px, py, sparkX[i][seg], sparkY[i][seg]);
                    px = sparkX[i][seg];
                    py = sparkY[i][seg];
                }
            }
            this.effectStage++;
            return;
        }
        if (this.effectStage <= 4) {
            for (int i = 0; i < sparkCount; i++) {
                graphics.setColor(sparkColor[i]);
                short px = sparkX[i][0];
                short py = sparkY[i][0];
                for (int seg = 1; seg < 4; seg++) {
                    graphics.drawLine(px, py, sparkX[i][seg], sparkY[i][seg]);
                    px = sparkX[i][seg];
                    py = sparkY[i][seg];
                }
            }
            this.effectStage++;
            return;
        }
        if (this.effectStage <= 6) {
            for (int i = 0; i < sparkCount; i++) {
                graphics.setColor(sparkColor[i]);
                short px = sparkX[i][0];
                short py = sparkY[i][0];
                for (int seg = 1; seg < 6; seg++) {
                    graphics.drawLine(px, py, sparkX[i][seg], sparkY[i][seg]);
                    px = sparkX[i][seg];
                    py = sparkY[i][seg];
                }
            }
            this.effectStage++;
            return;
        }
        if (this.effectStage <= 8) {
            for (int i = 0; i < sparkCount; i++) {
                graphics.setColor(sparkColor[i]);
                short px = sparkX[i][2];
                short py = sparkY[i][2];
                for (int seg = 3; seg < 6; seg++) {
                    graphics.drawLine(px, py, sparkX[i][seg], sparkY[i][seg]);
                    px = sparkX[i][seg];
                    py = sparkY[i][seg];
                }
            }
            this.effectStage++;
            return;
        }
        if (this.effectStage <= 10) {
            for (int i = 0; i < sparkCount; i++) {
                graphics.setColor(sparkColor[i]);
                short px = sparkX[i][4];
                short py = sparkY[i][4];
                for (int seg = 5; seg < 6; seg++) {
                    graphics.drawLine(px, py, sparkX[i][seg], sparkY[i][seg]);
                    px = sparkX[i][seg];
                    py = sparkY[i][seg];
                }
            }
            this.effectStage++;
            return;
        }
        if (this.effectStage == 12) {
            effectsActive = false;
            return;
        }
        this.effectStage++;
    }

    // Works out how far each remaining piece of a column must drop to close the cleared cells.
    private void stackPieces() {
        for (int col = 0; col < 8; col++) {
            byte[] stack = new byte[8];
            byte stackCount = 0;
            byte gapCount = 0;
            int falling = 0;
            // Scanning upward, cleared rows are pushed on stack and each surviving piece above one
            // takes as its drop the distance to the oldest unused entry, then pushes its own row.
            // Rows 6 and 5 cleared under pieces at 4 and 3 give drops 6 - 4 = 2 and 5 - 3 = 2;
            // holes are skipped, so a drop may pass through them.
            for (byte row = 7; row >= 0; row--) {
                if (pieces[col][row] != null) {
                    Actor piece = pieces[col][row];
                    if (piece.state == -1) {
                        byte slot = stackCount;
                        stackCount++;
                        stack[slot] = row;
                        falling = 1;
                    } else if (((Actor2) pieces[col][row]).frameSetIndex != 24 && falling != 0) {
                        byte slot = gapCount;
                        gapCount++;
                        byte drop = (byte) (stack[slot] - row);
                        byte slot2 = stackCount;
                        stackCount++;
                        stack[slot2] = row;
                        // The drop distance is stored in the piece's state, where
                        // dropFallingPieces reads any value of 1 or more.
                        pieces[col][row].setState(drop);
                    }
                }
            }
        }
    }

    /**
     * Removes every piece marked -1, counting them in pendingMoves for event 22, and adds this
     * step's score to reward.
     */
    private void clearMarkedAndScore() {
        pendingMoves = 0;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                if (pieces[col][row] != null && pieces[col][row].state == -1) {
                    pendingMoves++;
                    pieces[col][row].halt();
                    pieces[col][row] = null;
                }
            }
        }
        if (pendingMoves > 0) {
            if (specialUsed) {
                Game.playSound((byte) 7);
                specialUsed = false;
            } else {
                Game.playSound((byte) 6);
            }
            Game.vibrate();
        }
        // Gives 2 points per piece plus a bonus of (pieces - chainCount / 2) * pieces / 3: a plain
        // line of 3 scores 6 + 3 = 9, while a type 11 column of 8 with chainCount 7 scores 16 + 5
        // * 8 / 3 = 29.
        reward += (pendingMoves << 1) + (pendingMoves - (chainCount >> 1)) * pendingMoves / 3;
    }

    /**
     * Removes marked pieces at once, without the event 22 animation; used only while building or
     * rebuilding the board.
     */
    private void removeMarkedPieces() {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                if (pieces[col][row] != null && pieces[col][row].state == -1) {
                    Game.session.world.removeActor(pieces[col][row]);
                    pieces[col][row] = null;
                }
            }
        }
    }

    /**
     * Moves each piece with a drop distance down in the array and starts its fall; scanning from
     * the bottom row up makes every target cell already free.
     */
    private void dropFallingPieces() {
        fallingCount = 0;
        for (int col = 7; col >= 0; col--) {
            for (int row = 7; row >= 0; row--) {
                if (pieces[col][row] != null) {
                    Actor piece = pieces[col][row];
                    byte drop;
                    if ((drop = piece.state) >= 1) {
                        fallingCount++;
                        pieces[col][row + drop] = pieces[col][row];
                        pieces[col][row].startMove((byte) -1);
                        pieces[col][row] = null;
                    }
                }
            }
        }
        // When nothing falls, a single event 33 is sent by hand so the refill still runs.
        if (fallingCount == 0) {
            fallingCount = 1;
            onEvent((byte) 33, null, null);
        }
    }

    /**
     * Swaps the selected piece with its neighbour in direction (dx, dy), using speed as both
     * pieces' startMove code, and moves the cursor with the piece; the match check waits for event
     * 11 from both.
     */
    private void moveSelected(int dx, int dy, byte speed) {
        inputEnabled = false;
        this.shiftDx = dx;
        this.shiftDy = dy;
        this.shiftSpeed = speed;
        boolean blocked = false;
        swapPair[0] = selectedPiece;
        swapPair[1] = pieces[cursorCol + dx][cursorRow + dy];
        // A swap with an empty cell is refused and the turn ends through event 55.
        if (((Actor2) swapPair[0]).frameSetIndex == 24 || ((Actor2) swapPair[1]).frameSetIndex == 24) {
            selectedPiece.setSequence((byte) 0);
            onEvent((byte) 55, null, null);
            return;
        }
        // A selected special fires at its own cell first; if it acted, the pieces are not swapped,
        // and with no moves pending event 44 resolves its clears at once.
        if (Game.isSpecialType(((Actor2) swapPair[0]).frameSetIndex)) {
            blocked |= activateSpecial(cursorCol, cursorRow, (short) ((Actor2) swapPair[0]).frameSetIndex, (short) 0);
        }
        if (!blocked) {
            swapCounter = 2;
            selectedPiece.startMove(speed);
            pieces[cursorCol + dx][cursorRow + dy].startMove((byte) (-speed));
            pieces[cursorCol][cursorRow] = pieces[cursorCol + dx][cursorRow + dy];
            pieces[cursorCol + dx][cursorRow + dy] = selectedPiece;
        } else if (moveCounter == 0) {
            onEvent((byte) 44, null, null);
        }
        cursorCol += dx;
        cursorRow += dy;
        prevCol = cursorCol;
        prevRow = cursorRow;
    }

    /**
     * Responds only to the first tick of each key press. Direction keys swap when a piece is
     * selected and input is enabled, otherwise they move the cursor with wraparound, skipping
     * empty cells. Fire selects or deselects, and keys 1 and 2 send the pause state; these last
     * two are ignored while input is disabled.
     */
    public final synchronized void handleInput(GameView view) {
        if (view.isUpHeld() && view.getUpHeldTicks() == 0) {
            if (pieceSelected && inputEnabled) {
                if (cursorRow - 1 >= 0) {
                    moveSelected(0, -1, (byte) 1);
                }
            } else {
                markCursorCell();
                byte oldRow = cursorRow;
                // Steps one row up or wraps from row 0 to row 7, then keeps stepping past empty
                // cells.
                byte nextRow = (byte) (oldRow + (cursorRow - 1 == -1 ? 7 : -1));
                while (isEmpty(this.cursorCol, nextRow)) {
                    if (--nextRow < 0) {
                        nextRow = 7;
                    }
                }
                cursorRow = nextRow;
            }
            moveCursorSprite();
        } else if (view.isDownHeld() && view.getDownHeldTicks() == 0) {
            if (pieceSelected && inputEnabled) {
                if (cursorRow + 1 < 8) {
                    moveSelected(0, 1, (byte) -1);
                }
            } else {
                markCursorCell();
                byte oldRow = cursorRow;
                byte nextRow = (byte) (oldRow + (cursorRow + 1 == 8 ? -7 : 1));
                while (isEmpty(this.cursorCol, nextRow)) {
                    if (++nextRow > 7) {
                        nextRow = 0;
                    }
                }
                cursorRow = nextRow;
            }
            moveCursorSprite();
        } else if (view.isLeftHeld() && view.getLeftHeldTicks() == 0) {
            if (pieceSelected && inputEnabled) {
                if (this.cursorCol - 1 >= 0) {
                    moveSelected(-1, 0, (byte) -2);
                }
            } else {
                markCursorCell();
                byte oldCol = this.cursorCol;
                byte nextCol = (byte) (oldCol + (this.cursorCol - 1 == -1 ? 7 : -1));
                while (isEmpty(nextCol, cursorRow)) {
                    if (--nextCol < 0) {
                        nextCol = 7;
                    }
                }
                this.cursorCol = nextCol;
            }
            moveCursorSprite();
        } else if (view.isRightHeld() && view.getRightHeldTicks() == 0) {
            if (pieceSelected && inputEnabled) {
                if (this.cursorCol + 1 < 8) {
                    moveSelected(1, 0, (byte) 2);
                }
            } else {
                markCursorCell();
                byte oldCol = this.cursorCol;
                byte nextCol = (byte) (oldCol + (this.cursorCol + 1 == 8 ? -7 : 1));
                while (isEmpty(nextCol, cursorRow)) {
                    if (++nextCol > 7) {
                        nextCol = 0;
                    }
                }
                this.cursorCol = nextCol;
            }
            moveCursorSprite();
        } else if (!inputEnabled) {
        } else if (view.isFireHeld() && view.getFireHeldTicks() == 0) {
            // Types 9 and 18 fire as soon as they are selected, without a swap; other pieces show
            // sequence 2 and wait for a direction.
            if (!pieceSelected) {
                if (((Actor2) pieces[this.cursorCol][cursorRow]).frameSetIndex == 24) {
                    return;
                }
                selectedPiece = pieces[this.cursorCol][cursorRow];
                pieceSelected = true;
                if (((Actor2) selectedPiece).frameSetIndex != 9 && ((Actor2) selectedPiece).frameSetIndex != 18) {
                    selectedPiece.setSequence((byte) 2);
                    Game.playSound((byte) 4);
                    return;
                }
                inputEnabled = false;
                pieceSelected = false;
                activateSpecial(this.cursorCol, cursorRow, (short) ((Actor2) selectedPiece).frameSetIndex, (short) 0);
                selectedPiece = null;
                return;
            }
            selectedPiece.setSequence((byte) 0);
            selectedPiece = null;
            pieceSelected = false;
        } else if (view.keyDown[2] && view.heldTicks[2] == 0 || view.keyDown[1] && view.heldTicks[1] == 0) {
            notifyState(this.mode == 5 ? (byte) 4 : (byte) 3);
        }
    }

    /**
     * Passes the state to the world's scene as event 3.
     */
    private static void notifyState(byte state) {
        Game.session.world.scene.onEvent((byte) 3, null, new Byte(state));
    }

    /**
     * True only for a piece whose frameSetIndex is 24; a null cell or an index off the board
     * throws inside and gives false.
     */
    private boolean isEmpty(byte col, byte row) {
        boolean empty = false;
        try {
            empty = ((Actor2) pieces[col][row]).frameSetIndex == 24;
        } catch (Exception ex) {
        }
        return empty;
    }

    // Makes the idle pieces around a blast move away from it, the farther ones later.
    private void flashArea(short col, short row, byte width, byte height) {
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                Actor piece = pieces[c][r];
                try {
                    // The blast block spans columns col and col + 1 and rows row and row + 1;
                    // pieces left or right of it move sideways (-2 or 2), pieces below it move
                    // down (-1), the four diagonal regions get codes 3, 4, -4 and -3, and pieces
                    // straight above are left still, each delayed by its column or row distance.
                    if (piece.state == 0) {
                        if (c < col && r < row) {
                            piece.queueMove((byte) 3, Math.abs(col - c));
                        } else if (c < col && r >= row && r <= row + 1) {
                            piece.queueMove((byte) -2, Math.abs(col - c));
                        } else if (c > col + 1 && r >= row && r <= row + 1) {
                            piece.queueMove((byte) 2, Math.abs(col + 1 - c));
                        }
                        if (c > col + 1 && r < row) {
                            piece.queueMove((byte) 4, Math.abs(col + 1 - c));
                        } else if (c < col && r > row + 1) {
                            piece.queueMove((byte) -4, Math.abs(col - c));
                        } else if (r > row + 1 && c >= col && c <= col + 1) {
                            piece.queueMove((byte) -1, Math.abs(row + 1 - r));
                        } else if (c > col + 1 && r > row + 1) {
                            piece.queueMove((byte) -3, Math.abs(col + 1 - c));
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    // Handles the notifications sent by the board pieces and effects.
    public final synchronized void onEvent(byte event, Actor2 source, Object data) {
        if (event == 11) {
            // Both pieces of the swap have stopped, so the swap can be judged.
            if (--swapCounter == 0) {
                boolean specialFired = false;
                boolean matched = false;
                byte firstCol = clampToZero(findColumn(swapPair[0]));
                byte firstRow = findRow(swapPair[0]);
                byte firstType;
                // A special that acts on a swap fires with the partner's type as extra; a wildcard
                // makes the whole board be checked; any other piece is scanned along its row and
                // column.
                if (Game.triggersOnSwap(firstType = ((Actor2) swapPair[0]).frameSetIndex)) {
                    specialFired |= activateSpecial(firstCol, firstRow, (short) firstType, (short) ((Actor2) swapPair[1]).frameSetIndex);
                } else if (firstType == 8) {
                    specialFired |= resolveMatches();
                } else {
                    matchedTotal = 0;
                    matched = matched | clearRowMatches(firstCol, firstType) | clearColumnMatches(firstRow, firstType);
                    if (matchedTotal > 5) {
                        urgentBoost = true;
                    }
                }
                byte secondCol = clampToZero(findColumn(swapPair[1]));
                byte secondRow = findRow(swapPair[1]);
                byte secondType;
                if ((secondType = ((Actor2) swapPair[1]).frameSetIndex) == 8) {
                    specialFired |= resolveMatches();
                } else {
                    matched = matched | clearRowMatches(secondCol, secondType) | clearColumnMatches(secondRow, secondType);
                }
                // Specials and wildcards go through event 44, which also handles cascades and
                // scoring.
                if (specialFired) {
                    onEvent((byte) 44, null, null);
                    return;
                }
                // A line was made: the hint is dropped, this counts as the first clearing step,
                // and removal starts.
                if (matched) {
                    if (hintCells != null) {
                        pieces[hintCells[0]][hintCells[1]].setSequence((byte) 0);
                        pieces[hintCells[2]][hintCells[3]].setSequence((byte) 0);
                        hintCells = null;
                    }
                    comboCount++;
                    stackPieces();
                    clearMarkedAndScore();
                    return;
                }
                // No line: both pieces slide back and the array entries are swapped back, using
                // the cell stored in prevCol and prevRow.
                swapping = true;
                swapPair[0].reverse();
                swapPair[1].reverse();
                Actor swapped = pieces[this.prevCol][prevRow];
                pieces[this.prevCol][prevRow] = pieces[this.prevCol - shiftDx][prevRow - shiftDy];
                pieces[this.prevCol - shiftDx][prevRow - shiftDy] = swapped;
                Game.playSound((byte) 5);
            }
        } else if (event == 22) {
            // Once the last removed piece reports, the remaining pieces fall; its position steers
            // the combo label in event 44.
            if (--pendingMoves == 0) {
                lastX = source.x;
                lastY = source.y;
                dropFallingPieces();
                spawnSparkles(source.x, source.y, (byte) 1);
                return;
            }
            if (--swapCounterB == 0) {
                spawnSparkles(source.x, source.y, (byte) 1);
                swapCounterB = 1;
            }
        } else if (event == 88) {
            progress += targetAmount >> 2;
            if (progress > targetAmount) {
                progress = targetAmount;
            }
            paused = true;
            GameWorld world = Game.session.world;
            Effect effect;
            (effect = (Effect) world.prototypes[33].spawnAt((short) 31, (short) 150)).setSequence((byte) 1);
            effect.started = true;
            dropFallingPieces();
        } else if (event == 99) {
            paused = false;
        } else if (event == 33) {
            byte sourceCol;
            if ((sourceCol = findColumn(source)) != -1) {
                byte column = sourceCol;
                PuzzleGame self = this;
                byte delay = 0;
                for (int r = 0; r < 8; r++) {
                    Actor piece = self.pieces[column][r];
                    try {
                        if (piece.state == 0 && piece.currentSequence == 0) {
                            byte slot = delay;
                            delay++;
                            piece.queueMove((byte) -1, slot);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            // When every piece has landed, each null non-hole cell gets a new piece that falls
            // from above the board; fillEnabled is turned on once for the whole refill, not per
            // column.
            if (--fallingCount == 0) {
                Game.session.world.piecesMoving = false;
                PuzzleGame self = this;
                int refilled = 0;
                self.fillEnabled = true;
                for (byte col = 0; col < 8; col++) {
                    byte gap = 0;
                    for (byte row = 7; row >= 0; row--) {
                        if (self.pieces[col][row] == null && self.grid[row][col] != 7) {
                            Game.session.world.piecesMoving = true;
                            // gap holds the lowest empty row of the column, found first since rows
                            // are scanned upward.
                            gap = gap == 0 ? row : gap;
                            refilled = 1;
                            // The new piece starts state rows above its cell, where state = gap *
                            // (7 - row) + 1; with gap 2 the piece for row 2 starts at y = 24 - 14
                            // * 9 = -102, that is row -9, and drops 11 rows.
                            short startY = (short) (24 - 14 * (gap * (8 - row - 1) - row + 1));
                            byte spawnRow = row;
                            byte spawnCol = col;
                            PuzzleGame self2 = self;
                            GameWorld world = Game.session.world;
                            byte spawnIndex = self2.chooseSpawnType();
                            Actor template = (Actor) world.prototypes[spawnIndex];
                            short spawnX = (short) (7 + spawnCol * 14 + (14 - ((Actor2) template).stepX >> 1));
                            short spawnY = (short) (startY + (14 - ((Actor2) template).stepY >> 1));
                            self2.pieces[spawnCol][spawnRow] = (Actor) template.spawnAt(spawnX, spawnY);
                            self.pieces[col][row].setState((byte) (gap * (8 - row - 1) + 1));
                            self.fallingCount++;
                            self.pieces[col][row].startMove((byte) -1);
                        } else {
                            // Pieces that stay are reset to state 0, clearing any drop distance
                            // left in it.
                            self.pieces[col][row].setState((byte) 0);
                        }
                    }
                }
                // With no gap left the board is complete, so event 44 looks for cascades.
                if (refilled == 0) {
                    onEvent((byte) 44, null, null);
                }
            }
        } else if (event == 111) {
            // Once every shuffled piece has left, the board is refilled with ordinary pieces and
            // resettled until no line remains, then every non-hole piece is placed 8 rows above
            // its cell and dropped back in.
            if (--fallingCount == 0) {
                Game.session.world.piecesMoving = false;
                // Mode 0 keeps the resettling from marking cells or revealing crystals.
                byte savedMode = this.mode;
                this.mode = 0;
                PuzzleGame self = this;
                refillBoard(false);
                while (self.resolveMatches()) {
                    self.removeMarkedPieces();
                    self.refillBoard(false);
                }
                PuzzleGame self2 = this;
                for (byte col = 0; col < 8; col++) {
                    for (byte row = 0; row < 8; row++) {
                        if (self2.grid[row][col] != 7) {
                            Game.session.world.piecesMoving = true;
                            self2.pieces[col][row].placeAt(col, (byte) (row - 8));
                            self2.pieces[col][row].setState((byte) 8);
                            self2.pieces[col][row].startMove((byte) -1);
                            self2.fallingCount++;
                        }
                    }
                }
                this.mode = savedMode;
            }
        } else if (event == 66) {
            // The last shift or ring move triggers the cascade check.
            if (--moveCounter == 0) {
                onEvent((byte) 44, null, null);
            }
        } else if (event == 44) {
            // Cascade check: any line, or any cell marked -1, is another clearing step; from the
            // second step on a combo label appears, and the fourth step or later forces the next
            // spawn to be a special.
            if (resolveMatches()) {
                comboCount++;
                PuzzleGame self = this;
                int textX;
                int fromLeft;
                // The label appears in the screen quarter of the last removed piece: x 32 or 96, y
                // 40 or 120.
                if (self.lastX < 64) {
                    textX = 32;
                    fromLeft = 1;
                } else {
                    textX = 96;
                    fromLeft = 0;
                }
                int textY;
                int fromBottom;
                if (self.lastY < 80) {
                    textY = 40;
                    fromBottom = 0;
                } else {
                    textY = 120;
                    fromBottom = 1;
                }
                if (self.comboCount > 1) {
                    Walker label = (Walker) self.spawnFactory.spawnAt((short) textX, (short) textY);
                    if (fromBottom != 0) {
                        label.direction = 1;
                    } else if (fromLeft != 0) {
                        label.direction = 2;
                    } else {
                        label.direction = 3;
                    }
                    // Step 2 shows sequence 1, step 3 sequence 2 and any later step sequence 3.
                    label.setSequence(self.comboCount == 2 ? (byte) 1 : self.comboCount == 3 ? (byte) 2 : (byte) 3);
                    if (label.currentSequence == 3) {
                        self.forcedSpecial = true;
                    }
                }
                stackPieces();
                clearMarkedAndScore();
                return;
            }
            onEvent((byte) 55, null, null);
        } else if (event == 55) {
            // Swallows the event that follows an undone swap.
            if (swapping) {
                swapping = false;
                return;
            }
            selectedPiece = null;
            pieceSelected = false;
            PuzzleGame self = this;
            // Turn end: the turn's reward times its clearing steps goes to score; for example
            // reward 9 over 2 steps gives 18, which in mode 5 also adds 18 << 2 = 72 to progress.
            int gained = reward * self.comboCount;
            if (self.mode == 5) {
                self.progress += gained << self.speedLevel;
                if (self.progress > self.targetAmount) {
                    self.progress = self.targetAmount;
                }
            }
            self.score += gained;
            self.comboCount = 0;
            self.chainCount = 0;
            // A turn worth more than 20, 30, 40 or 50 points before the multiplier raises
            // spawnChance to 5, 10, 15 or 20, making specials easier to roll.
            if (self.reward > 50) {
                self.spawnChance = 20;
            } else if (self.reward > 40) {
                self.spawnChance = 15;
            } else if (self.reward > 30) {
                self.spawnChance = 10;
            } else if (self.reward > 20) {
                self.spawnChance = 5;
            }
            self.reward = 0;
            this.inputEnabled = true;
            idleCountdown = this.idleFrames;
        } else if (event == 100) {
            // When the last revealed crystal reports, all queued crystal actors start sequence 1
            // together and the queue is replaced with an empty one.
            if (--pendingFlash == 0) {
                for (byte i = 0; i < placedPieces.size(); i++) {
                    ((Actor2) placedPieces.elementAt(i)).setSequence((byte) 1);
                    ((Actor2) placedPieces.elementAt(i)).animating = true;
                }
                placedPieces = new Vector(8);
            }
        } else if (event == 101) {
            exitRequested = true;
        } else if (event == 102) {
            notifyState(this.mode == 5 ? (byte) 5 : (byte) 2);
        } else if (event == 103) {
            // A null hint means no move is left: the first time only a one-time scene event is
            // sent, and afterwards event 104 adds time and clears the board.
            hintCells = (byte[]) data;
            if (hintCells == null) {
                if (Game.progress[8] == 0) {
                    Game.progress[8] = 1;
                    Game.session.world.scene.onEvent((byte) 12, null, null);
                    return;
                }
                onEvent((byte) 104, null, null);
                return;
            }
            animateHint();
        } else if (event == 104) {
            // Adds an eighth of targetAmount to progress, without the cap used elsewhere, then
            // sends every piece off so event 111 can rebuild the board.
            progress += targetAmount >> 3;
            removeFallingPieces();
        }
    }

    /**
     * Restarts the idle animation of both hinted pieces.
     */
    private void animateHint() {
        pieces[hintCells[0]][hintCells[1]].beginIdle();
        pieces[hintCells[2]][hintCells[3]].beginIdle();
    }

    /**
     * Spawns count pairs of prototype-29 sprites at (x + 7, y + 7), half a cell from the given
     * corner, one in sequence 1 and one in sequence 2.
     */
    private static void spawnSparkles(short x, short y, byte count) {
        for (int i = 0; i < count; i++) {
            ((Grid) ((Grid) Game.session.world.prototypes[29]).spawnAt((short) (x + 7), (short) (y + 7))).setSequence((byte) 1);
            ((Grid) ((Grid) Game.session.world.prototypes[29]).spawnAt((short) (x + 7), (short) (y + 7))).setSequence((byte) 2);
        }
    }

    public final void update(GameView view) {
        // After the level ends: a won level in a stage above the saved one marks its mode as done,
        // and once modes 1 to 4 are all done the saved stage advances, is saved, the mode flags
        // are reset, and stage 6 sets allLevelsDone.
        if (exitRequested) {
            if (goalReached == 1 && Game.session.stage > Game.progress[3]) {
                Game.progress[3 + Game.session.mode] = 1;
                if (Game.progress[4] == 1 && Game.progress[5] == 1 && Game.progress[6] == 1 && Game.progress[7] == 1) {
                    Game.progress[3]++;
                    Game.session.saveProgress(Game.progress[3]);
                    Game.progress[4] = 0;
                    Game.progress[5] = 0;
                    Game.progress[6] = 0;
                    Game.progress[7] = 0;
                    if (Game.progress[3] == 6) {
                        Game.allLevelsDone = true;
                    }
                } else {
                    Game.session.showModes();
                }
            } else {
                Game.session.showModes();
            }
            Game.playSound((byte) 0, (byte) -1, true);
            return;
        }
        // The cursor starts at cell (4, 4) and moves diagonally up-left until it finds a non-empty
        // cell; event 55 then enables input.
        if (firstFrame) {
            cursorRow = 4;
            cursorCol = 4;
            while (isEmpty(cursorCol, cursorRow)) {
                cursorCol--;
                cursorRow--;
            }
            moveCursorSprite();
            onEvent((byte) 55, null, null);
            // The scene gets its one-time introduction: event 4 + mode for modes 1 to 4 while
            // nothing is saved, event 11 once for mode 5.
            if (this.mode != 5 && Game.progress[3] == 0 && Game.progress[3 + this.mode] == 0) {
                Game.session.world.scene.onEvent((byte) (4 + this.mode), null, null);
            } else if (this.mode == 5 && Game.progress[2] == 0) {
                Game.progress[2] = 1;
                Game.session.world.scene.onEvent((byte) 11, null, null);
            }
            firstFrame = false;
        }
        // The timer drains by progressRate per frame; at zero or below the game ends as timed out.
        progress -= progressRate;
        if (progress <= 0) {
            endGame(true);
        } else {
            bombTimer -= bombTimer > 0 ? 1 : 0;
            // Bombs can appear once half the time is gone and the bomb cooldown is over; the
            // warning blink starts at a sixth left.
            bombReady = progress <= targetAmount >> 1 && bombTimer == 0;
            lowTime = progress <= targetAmount / 6;
            switch (this.mode) {
                case 1:
                    if (score >= targetScore) {
                        goalReached = 1;
                    }
                    break;
                case 2:
                    if (markedCount == totalCells) {
                        goalReached = 1;
                    }
                    break;
                case 3:
                    if (matchCount >= targetMatches) {
                        goalReached = 1;
                    }
                    break;
                case 4:
                    if (piecesPlaced == this.targetPieces) {
                        goalReached = 1;
                    }
                    break;
                // Mode 5 levels up whenever score reaches targetScore times the level, so with
                // 1000 the steps come at 1000, 2000, 3000 points; each level drains faster, every
                // fifth adds a speed step, and the bar grows by bonusGain.
                case 5:
                    if (score >= targetScore * progressRate) {
                        progressRate++;
                        if (progressRate % 5 == 0) {
                            speedLevel++;
                        }
                        targetAmount += bonusGain;
                    }
                    break;
            }
            // After idleFrames of idle play, a hint is sought unless a special beyond the first
            // bonusThreshold is on the board; a stored hint is replayed, otherwise a HintFinder is
            // started on the current pieces and answers through event 103.
            if (inputEnabled && --idleCountdown == 0) {
                PuzzleGame self = this;
                byte count = 0;
                byte type = 9;
                while (true) {
                    int found;
                    if (type <= 18) {
                        if (!self.pieceTypePresent[type] || ++count <= self.bonusThreshold) {
                            type++;
                            continue;
                        }
                        found = 1;
                    } else {
                        found = 0;
                    }
                    if (found == 0) {
                        if (hintCells == null) {
                            matchFinder = new HintFinder(this, pieces);
                            matchFinder.start();
                        } else {
                            animateHint();
                        }
                    }
                    break;
                }
            }
        }
        // A met goal ends the level only once input is enabled, after the running turn.
        if (goalReached == 1 && inputEnabled) {
            endGame(false);
        }
    }

    /**
     * Plays sound 3 on timeout and 2 on a win; mode 5 reports the score with event 13, other modes
     * send event 10 on timeout and 9 on a win.
     */
    private void endGame(boolean timedOut) {
        Game.playSound(timedOut ? (byte) 3 : (byte) 2, (byte) 1, true);
        if (mode == 5) {
            Game.session.world.scene.onEvent((byte) 13, null, new Integer(score));
        } else {
            Game.session.world.scene.onEvent(timedOut ? (byte) 10 : (byte) 9, null, null);
        }
    }

    public final void render(Graphics graphics) {
        // The score is centred in a 31-pixel field starting at x = 14; a text 11 pixels wide is
        // drawn at 14 + 10 = 24.
        Game.session.font.drawText(graphics, 14 + (31 - Game.session.font.stringWidth("" + score) >> 1), 1, "" + score);
        if (hintBox != null) {
            hintBox.draw(graphics);
            if (mode == 2) {
                Game.session.font.drawText(graphics, 95, 1, "" + markedCount + "/" + totalCells);
            } else if (mode == 3) {
                Game.session.font.drawText(graphics, 95, 1, "" + matchCount + "/" + targetMatches);
            } else if (mode == 4) {
                Game.session.font.drawText(graphics, 95, 1, "" + piecesPlaced + "/" + targetPieces);
            }
        } else if (mode == 5) {
            Game.session.font.drawText(graphics, 83 + (31 - Game.session.font.stringWidth("" + progressRate) >> 1), 1, "" + progressRate);
        } else {
            Game.session.font.drawText(graphics, 83 + (31 - Game.session.font.stringWidth("" + targetScore) >> 1), 1, "" + targetScore);
        }
        if (!paused) {
            graphics.drawImage(images[0], 31, 150, 0);
            // The clip shows the share of the fill image that progress bears to targetAmount; half
            // the time left shows half the image.
            graphics.setClip(31, 150, images[1].getWidth() * progress / targetAmount, images[1].getHeight());
            // Low time makes the fill blink: blinkCounter runs 3, 2, 1, 0, -1 and the image is
            // drawn only at 0 and -1, where the counter goes back to 3.
            if (lowTime) {
                if (--blinkCounter <= 0) {
                    graphics.drawImage(images[1], 31, 150, 0);
                    if (blinkCounter == -1) {
                        blinkCounter = 3;
                    }
                }
            } else {
                graphics.drawImage(images[1], 31, 150, 0);
            }
            // Resets the clip to the whole 128 by 160 screen for later drawing.
            graphics.setClip(0, 0, 128, 160);
        }
        if (effectsActive) {
            drawEffects(graphics);
        }
    }

    public final boolean isBlocking() {
        return false;
    }
}
