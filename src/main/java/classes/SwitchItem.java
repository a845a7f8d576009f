package classes;

/**
 * A motionless sprite: spawnAt returns null, both velocities are 0 and update does nothing. toggle
 * moves it between the sequence pairs 0/1, 2/3 and 4/5.
 */
final class SwitchItem extends Actor2 {
    public SwitchItem(byte type, short x, short y, byte direction, short param) {
        super(Game.session.world, type, x, y, direction, param);
        this.setSequence((byte)0);
    }

  public final Actor2 spawnAt(short x, short y) {
        return null;
    }

    protected final byte computeVelocityX(byte sequence) {
        return 0;
    }

    protected final byte computeVelocityY(byte sequence) {
        return 0;
    }

    protected final void update() {
    }

    /**
     * true moves an even sequence to the next odd one, and false moves an odd one back; for
     * example, 4 with true gives 5. Sequences already in the requested half, or outside 0–5, stay
     * unchanged.
     */
    public final void toggle(boolean position) {
        if(position) {
            if(0 == this.currentSequence) {
                this.setSequence((byte)1);
            } else if(4 == this.currentSequence) {
                this.setSequence((byte)5);
            } else if(2 == this.currentSequence) {
                this.setSequence((byte)3);
            }
        } else if(1 == this.currentSequence) {
            this.setSequence((byte)0);
        } else if(5 == this.currentSequence) {
            this.setSequence((byte)4);
        } else if(3 == this.currentSequence) {
            this.setSequence((byte)2);
        }

    }
}
