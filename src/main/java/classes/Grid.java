package classes;

// A sparkle: drifts while its sequence plays once, then leaves; it sends no event.
final class Grid extends Actor2 {
	Grid(final byte type, final short x, final short y, final byte direction, final short param) {
		super(Game.session.world, type, x, y, direction, param);
		setSequence((byte)0);
	}

	protected final void update() {
		if(currentSequence != 0 && atLastFrame) world.removeActor(this);
	}

	protected final byte computeVelocityX(final byte sequence) {
		return (byte)(sequence == 1 ? -1 : sequence == 2 ? 1 : 0);
	}

	protected final byte computeVelocityY(final byte sequence) {
		return (byte)(sequence == 0 ? 0 : -1);
	}

	public final Actor2 spawnAt(final short x, final short y) {
		final Grid sparkle = new Grid(frameSetIndex, x, y, direction, (short)0);
		world.addActor(sparkle);
		return sparkle;
	}
}
