/*
 * Searches an 8 by 8 board of pieces on a background thread for one swap of two neighbouring cells
 * that would put three equal pieces in a row or column, and reports it to a scene. start spawns
 * the thread, and run scans the board in row-major order and stops at the first swap it finds. run
 * stores both cells in four byte fields, which notify packs into the event data. The scene
 * receives event 103 from the worker thread with the coordinates, or with null data when no swap
 * exists.
 */
package classes;

public final class HintFinder implements Runnable {
    private Actor[][] board = null;
    private GameScene listener = null;
    /**
     * f1 and r1 are the row and column of the first cell of the swap, f2 and r2 those of the
     * second; run writes them and notify reads them, both on the worker thread.
     */
    private byte r1;
    private byte f1;
    private byte r2;
    private byte f2;

    /**
     * The array is kept by reference, not copied, so the scan sees whatever the board holds while
     * the thread runs; each cell must be an Actor2 and the array at least 8 by 8.
     */
    public HintFinder(GameScene listener, Actor[][] board) {
        this.listener = listener;
        this.board = board;
    }

    // Sends {row1, col1, row2, col2} of the found swap, or null when there is none.
    private void notify(boolean found) {
        byte[] hint = {f1, r1, f2, r2};
        // The event always carries code 103 and a null sender; only the data tells success from
        // failure.
        listener.onEvent((byte) 103, null, found ? hint : null);
    }

    /**
     * Every call starts a new thread, so two calls run two independent scans that write the same
     * result fields; synchronized guards only the thread creation.
     */
    public final synchronized void start() {
        new Thread(this).start();
    }

    // Looks for a single swap of neighbouring pieces that lines up three equal pieces.
    public final void run() {
        // Clears the result fields from an earlier scan; on failure they are not sent anyway,
        // since notify passes null.
        r2 = 0;
        r1 = 0;
        f2 = 0;
        f1 = 0;

        // The first anchor cell in row-major order that yields a swap decides the hint, and within
        // one anchor the case order below decides it.
        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < 8; col++) {
                byte target;
                // Cells whose frameSetIndex is 24 never serve as an anchor, and the checks below
                // also refuse to move a 24 cell into the line.
                if ((target = ((Actor2) board[row][col]).frameSetIndex) != 24) {
                    {
                        byte t = target;
                        byte c = col;
                        byte r = row;
                        // Case 1: two equal pieces stacked at row and row+1, where r <= 6 keeps
                        // row+1 in range. The first block completes the line below the pair, the
                        // second above it.
                        if (((r <= 6 ? ((Actor2) board[r + 1][c]).frameSetIndex == t : false) ? 1 : 0) != 0) {
                            {
                                int matched = 0;
                                byte expected = target;
                                byte x = col;
                                byte y = row;

                                // Row+2 must exist and not be 24; a matching piece is pulled into
                                // it from row+3, from the right or from the left, in that order.
                                // Example: type 5 at (2,4) and (3,4), another type at (4,4) and
                                // type 5 at (5,4) give f1=4, r1=4, f2=5, r2=4.
                                if (y + 2 <= 7 && ((Actor2) board[(byte) (y + 2)][x]).frameSetIndex != 24) {
                                    byte targetX = (byte) (y + 2);
                                    if (targetX < 7 && ((Actor2) board[targetX + 1][x]).frameSetIndex == expected) {
                                        f1 = targetX;
                                        r1 = x;
                                        f2 = (byte) (targetX + 1);
                                        r2 = x;
                                        matched = 1;
                                    } else if (x < 7 && ((Actor2) board[y + 2][x + 1]).frameSetIndex == expected) {
                                        f1 = (byte) (y + 2);
                                        r1 = x;
                                        r2 = (byte) (x + 1);
                                        f2 = (byte) (y + 2);
                                        matched = 1;
                                    } else if (x > 0 && ((Actor2) board[y + 2][x - 1]).frameSetIndex == expected) {
                                        f1 = (byte) (y + 2);
                                        r1 = x;
                                        r2 = (byte) (x - 1);
                                        f2 = (byte) (y + 2);
                                        matched = 1;
                                    }
                                }

                                if (matched != 0) {
                                    notify(true);
                                    return;
                                }
                            }
                            {
                                int matched1 = 0;
                                byte expected = target;
                                byte x = col;
                                byte y = row;
                                // The same three tries above the pair: the cell at row-1 is filled
                                // from row-2, from the right or from the left, and targetY > 0
                                // keeps row-2 in range.
                                if (y - 1 >= 0 && ((Actor2) board[y - 1][x]).frameSetIndex != 24) {
                                    byte targetY = (byte) (y - 1);
                                    if (targetY > 0 && ((Actor2) board[targetY - 1][x]).frameSetIndex == expected) {
                                        f1 = targetY;
                                        r1 = x;
                                        f2 = (byte) (targetY - 1);
                                        r2 = x;
                                        matched1 = 1;
                                    } else if (x < 7 && ((Actor2) board[y - 1][x + 1]).frameSetIndex == expected) {
                                        f1 = (byte) (y - 1);
                                        r1 = x;
                                        r2 = (byte) (x + 1);
                                        f2 = (byte) (y - 1);
                                        matched1 = 1;
                                    } else if (x > 0 && ((Actor2) board[y - 1][x - 1]).frameSetIndex == expected) {
                                        f1 = (byte) (y - 1);
                                        r1 = x;
                                        r2 = (byte) (x - 1);
                                        f2 = (byte) (y - 1);
                                        matched1 = 1;
                                    }
                                }
                                if (matched1 != 0) {
                                    notify(true);
                                    return;
                                }
                            }
                        }
                    }
                    {
                        byte t = target;
                        byte c = col;
                        byte r = row;
                        // Case 2: two equal pieces side by side at col and col+1, where c <= 6
                        // keeps col+1 in range. The first block completes the line at col+2, the
                        // second at col-1.
                        if (((c <= 6 ? ((Actor2) board[r][c + 1]).frameSetIndex == t : false) ? 1 : 0) != 0) {
                            {
                                int matched = 0;
                                byte expected = target;
                                byte x = col;
                                byte y = row;
                                // Col+2 is filled from col+3, from the row below or from the row
                                // above. Example: type 3 at (6,0) and (6,1), another type at (6,2)
                                // and type 3 at (7,2) give f1=6, r1=2, f2=7, r2=2.
                                if (x + 2 <= 7 && ((Actor2) board[y][(byte) (x + 2)]).frameSetIndex != 24) {
                                    byte targetX = (byte) (x + 2);
                                    if (targetX < 7 && ((Actor2) board[y][targetX + 1]).frameSetIndex == expected) {
                                        f1 = y;
                                        r1 = targetX;
                                        f2 = y;
                                        r2 = (byte) (targetX + 1);
                                        matched = 1;
                                    } else if (y < 7 && ((Actor2) board[y + 1][x + 2]).frameSetIndex == expected) {
                                        f1 = y;
                                        r1 = (byte) (x + 2);
                                        f2 = (byte) (y + 1);
                                        r2 = (byte) (x + 2);
                                        matched = 1;
                                    } else if (y > 0 && ((Actor2) board[y - 1][x + 2]).frameSetIndex == expected) {
                                        f1 = y;
                                        r1 = (byte) (x + 2);
                                        f2 = (byte) (y - 1);
                                        r2 = (byte) (x + 2);
                                        matched = 1;
                                    }
                                }

                                if (matched != 0) {
                                    notify(true);
                                    return;
                                }
                            }
                            {
                                int matched2 = 0;
                                byte expected = target;
                                byte x = col;
                                byte y = row;
                                // Mirror of the block above on the left side: col-1 is filled from
                                // col-2, from below or from above.
                                if (x - 1 >= 0 && ((Actor2) board[y][(byte) (x - 1)]).frameSetIndex != 24) {
                                    byte targetX = (byte) (x - 1);
                                    if (targetX > 0 && ((Actor2) board[y][targetX - 1]).frameSetIndex == expected) {
                                        f1 = y;
                                        r1 = targetX;
                                        f2 = y;
                                        r2 = (byte) (targetX - 1);
                                        matched2 = 1;
                                    } else if (y < 7 && ((Actor2) board[y + 1][x - 1]).frameSetIndex == expected) {
                                        f1 = y;
                                        r1 = (byte) (x - 1);
                                        f2 = (byte) (y + 1);
                                        r2 = (byte) (x - 1);
                                        matched2 = 1;
                                    } else if (y > 0 && ((Actor2) board[y - 1][x - 1]).frameSetIndex == expected) {
                                        f1 = y;
                                        r1 = (byte) (x - 1);
                                        f2 = (byte) (y - 1);
                                        r2 = (byte) (x - 1);
                                        matched2 = 1;
                                    }
                                }
                                if (matched2 != 0) {
                                    notify(true);
                                    return;
                                }
                            }
                        }
                    }
                    // Case 3: equal pieces at row and row+2 with a gap, where row <= 5 keeps row+2
                    // in range. The middle cell at row+1 must not be 24 and is swapped with a
                    // matching piece on its right, else on its left. Example: type 2 at (0,0),
                    // (2,0) and (1,1) gives f1=1, r1=0, f2=1, r2=1.
                    if ((row <= 5 && ((Actor2) board[(byte) (row + 2)][col]).frameSetIndex == target ? 1 : 0) != 0) {
                        {
                            int matched = 0;
                            byte expected = target;
                            byte x = col;
                            byte y = row;
                            if (y + 1 <= 7 && ((Actor2) board[(byte) (y + 1)][x]).frameSetIndex != 24) {
                                byte targetY = (byte) (y + 1);
                                if (x < 7 && ((Actor2) board[targetY][x + 1]).frameSetIndex == expected) {
                                    f1 = targetY;
                                    r1 = x;
                                    f2 = targetY;
                                    r2 = (byte) (x + 1);
                                    matched = 1;
                                } else if (x > 0 && ((Actor2) board[targetY][x - 1]).frameSetIndex == expected) {
                                    f1 = targetY;
                                    r1 = x;
                                    f2 = targetY;
                                    r2 = (byte) (x - 1);
                                    matched = 1;
                                }
                            }

                            if (matched != 0) {
                                notify(true);
                                return;
                            }
                        }
                    }
                    // Case 4, the horizontal form: equal pieces at col and col+2, with the middle
                    // cell at col+1 swapped with a matching piece below it, else above it.
                    if ((col <= 5 && ((Actor2) board[row][(byte) (col + 2)]).frameSetIndex == target ? 1 : 0) != 0) {
                        {
                            int matched = 0;
                            byte expected = target;
                            byte x = col;
                            byte y = row;

                            if (x + 1 <= 7 && ((Actor2) board[y][(byte) (x + 1)]).frameSetIndex != 24) {
                                byte targetX = (byte) (x + 1);
                                if (y < 7 && ((Actor2) board[y + 1][targetX]).frameSetIndex == expected) {
                                    f1 = y;
                                    r1 = targetX;
                                    f2 = (byte) (y + 1);
                                    r2 = targetX;
                                    matched = 1;
                                } else if (y > 0 && ((Actor2) board[y - 1][targetX]).frameSetIndex == expected) {
                                    f1 = y;
                                    r1 = targetX;
                                    f2 = (byte) (y - 1);
                                    r2 = targetX;
                                    matched = 1;
                                }
                            }

                            if (matched != 0) {
                                notify(true);
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Reached only when no anchor produced a swap, so the listener gets null data.
        notify(false);
    }
}
