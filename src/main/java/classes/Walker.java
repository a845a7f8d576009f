package classes;

// The combo label: flies off up (direction 1), left (2) or right (3), then leaves.
final class Walker extends Actor2 {
	Walker(final byte type, final short x, final short y, final byte direction, final short param) {
		super(Game.session.world, type, x, y, direction, param);
		setSequence((byte)0);
	}

	protected final void update() {
		if(currentSequence != 0 && (y + stepY < world.boardTop || x + stepX < 0 || x > 128)) world.removeActor(this);
	}

	protected final byte computeVelocityX(final byte sequence) {
		return (byte)(sequence == 0 || direction == 1 ? 0 : direction == 2 ? -3 : 3);
	}

	protected final byte computeVelocityY(final byte sequence) {
		return (byte)(sequence != 0 && direction == 1 ? -3 : 0);
	}

	public final Actor2 spawnAt(final short x, final short y) {
		final Walker label = new Walker(frameSetIndex, x, y, direction, (short)0);
		world.addActor(label);
		return label;
	}
}
