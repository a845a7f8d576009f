package classes;

final class EmptyActor extends Actor2 {
	EmptyActor(final GameWorld w) {
		super(w, (byte)-1, (short)0, (short)0, (byte)0, (short)0);
		active = false; dead = true; animating = false;
	}
	protected final void update() {}
	protected final byte computeVelocityX(byte moveType) {
		return 0;
	}
	protected final byte computeVelocityY(byte moveType) {
		return 0;
	}
	public final Actor2 spawnAt(final short x, final short y) {
		return null;
	}
}
