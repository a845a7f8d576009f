package classes;

// Once started, plays its sequence, reports its end to the scene (the crystal flash 100, the time bonus 99) and leaves.
final class Effect extends Actor2 {
	public boolean started = false;

	Effect(final byte type, final short x, final short y, final byte direction, final short param) {
		super(Game.session.world, type, x, y, direction, param);
		setSequence((byte)0);
	}

	protected final void update() {
		if(started && atLastFrame) {
			world.removeActor(this);
			world.listener.onEvent((byte)(frameSetIndex == 30 ? 100 : 99), this, null);
		}
	}

	protected final byte computeVelocityX(final byte sequence) {
		return 0;
	}

	protected final byte computeVelocityY(final byte sequence) {
		return 0;
	}

	public final Actor2 spawnAt(final short x, final short y) {
		final Effect effect = new Effect(frameSetIndex, x, y, direction, (short)0);
		world.addActor(effect);
		return effect;
	}
}
