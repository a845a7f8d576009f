package classes;

import javax.microedition.lcdui.Graphics;

abstract class Actor2 {
	protected final GameWorld world;
	public byte frameSetIndex;
	public short x;
	public short y;
	public byte direction;
	public byte velocityX = 0;
	public byte velocityY = 0;
	public short stepX;
	public short stepY;
	public byte currentSequence = 0;
	private byte frame = 0;
	public boolean atLastFrame = false;
	public boolean active = true;
	public boolean dead = false;
	// keeps its place: the velocity is not applied
	public boolean still = false;
	public boolean animating = true;
	// plays the sequence once and holds its last frame instead of looping
	public boolean reportsEnd = false;

	Actor2(final GameWorld world, final byte frameSetIndex, final short x, final short y, final byte direction, final short param) {
		this.world = world;
		this.frameSetIndex = frameSetIndex;
		this.x = x;
		this.y = y;
		this.direction = direction;
	}

	protected abstract void update();

	protected abstract byte computeVelocityX(byte sequence);

	protected abstract byte computeVelocityY(byte sequence);

	public abstract Actor2 spawnAt(short x, short y);

	public void setSequence(final byte sequence) {
		currentSequence = sequence;
		frame = 0;
		atLastFrame = false;
		stepX = getWidth(sequence);
		stepY = getHeight(sequence);
		velocityX = computeVelocityX(sequence);
		velocityY = computeVelocityY(sequence);
	}

	// Sprite data per sequence: frame count, width, height, colour.
	private int data(final byte sequence, final int field) {
		final int[] sprite = GameWorld.sprites[frameSetIndex];
		return sprite.length > sequence * 4 ? sprite[sequence * 4 + field] : 0;
	}

	public final short getWidth(final byte sequence) {
		return (short)data(sequence, 1);
	}

	public final short getHeight(final byte sequence) {
		return (short)data(sequence, 2);
	}

	final void tick() {
		update();
		if(animating) {
			if(frame < data(currentSequence, 0) - 1) frame++;
			else if(!reportsEnd) frame = 0;
			atLastFrame = frame >= data(currentSequence, 0) - 1;
		}
		if(!still) {
			x += velocityX;
			y += velocityY;
		}
	}

	public void draw(final Graphics g) {
		final int colour = active ? data(currentSequence, 3) : -1;
		if(colour >= 0) {
			g.setColor(colour);
			g.fillRect(x, y, stepX, stepY);
		}
	}
}
