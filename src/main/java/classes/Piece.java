/*
 * Board piece actor that never moves by itself: both velocities are zero, and it only changes
 * animation sequences.
 */
package classes;

final class Piece extends Actor2 {
    public Piece(byte type, short x, short y, byte direction, short param) {
        super(Game.session.world, type, x, y, direction, param);
        setSequence((byte) 0);
        // setSequence clears dead, so dead is set after it: a new Piece stays dead until its next
        // setSequence call, as spawnAt makes.
        dead = true;
    }

    public final void setSequence(byte newSequence) {
        dead = false;
        super.setSequence(newSequence);
    }

    protected final void update() {
        if (atLastFrame) {
            // Arrow pieces go back to sequence 0 once sequence 1 has reached its last frame.
            if (Game.isUpArrow(frameSetIndex) && currentSequence == 1) {
                setSequence((byte) 0);
            } else if (Game.isDownArrow(frameSetIndex) && currentSequence == 1) {
                setSequence((byte) 0);
            }
        }
    }

    public final Actor2 spawnAt(short x, short y) {
        Actor2 piece = new Piece(frameSetIndex, x, y, direction, (short) 0);
        Game.session.world.addActor(piece);
        piece.setSequence((byte) 0);
        return piece;
    }

    protected final byte computeVelocityX(byte sequence) {
        return 0;
    }

    protected final byte computeVelocityY(byte sequence) {
        return 0;
    }
}
