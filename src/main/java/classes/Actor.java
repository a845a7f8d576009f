package classes;

final class Actor extends Actor2 {
	public byte turn = 0;
	byte state = 0;

	private boolean moving = false;
	private short originX;
	private short originY;
	private short moveDistance = 0;
	byte flyVelocityX = 0;
	byte flyVelocityY = 0;

	byte flyDelay = 0;
	boolean waiting = false;

	private byte waitTicks = 1;
	private byte moveTicks = 0;
	private short queuedX;
	private short queuedY;
	
	public Actor(final byte type, final short x, final short y, final byte direction, final short param) {
		super(Game.session.world, type, x, y, direction, param);
		setSequence((byte)0);
	}
	public final Actor2 spawnAt(final short x, final short y) {
		final Actor newA = new Actor(frameSetIndex, x, y, direction, (short)0);
		newA.setSequence((byte)0);
		Game.session.world.addActor(newA);
		return newA;
	}
	
	protected final byte computeVelocityX(byte moveType) {
		if(moveType == 4) {
			if(turn == -2) return -6;
			if(turn == 2) return 6;
		}
		return 0;
	}
	protected final byte computeVelocityY(byte moveType) {
		if(moveType == 4) {
			if(state > 1 && state < 8) return (byte)(state * 5);
			if(state >= 8) return 21;
			if(state == -5) return 21;
			if(turn == 1) return -6;
			if(turn == -1) return 6;
		}
		return 0;
	}

	public final void setState(final byte state) {
		this.state = state;
		if(this.state == -1)
			if(frameSetIndex == 8)
				frameSetIndex = PuzzleGame.lastCleared;
	}

	protected final void update() {
		if(dead) return;

		final byte moveType = currentSequence;

		if(moveType == 0 && moving) {
			if(--moveTicks >= 0) return;

			still = false;
			if(velocityX == 0 && velocityY == 0) {
				x = queuedX;
				y = queuedY;
				moving = false;
				turn = 0;
				queuedX = 0; queuedY = 0;
			}	
			// swing the offset back through the rest position, shrinking it each time
			switch(turn) {
			case -1:
				velocityY = (byte)(velocityY > 0 ? -velocityY : -(velocityY + 1));
				break;
			case 1:
				velocityY = (byte)(velocityY < 0 ? -velocityY : -(velocityY - 1));
				break;
			case -2:
				velocityX = (byte)(velocityX < 0 ? -velocityX : -(velocityX - 1));
				break;
			case 2:
				velocityX = (byte)(velocityX > 0 ? -velocityX : -(velocityX + 1));
				break;
			case 4:
				velocityY = (byte)(velocityY < 0 ? -velocityY : -(velocityY - 1));
				velocityX = (byte)(velocityX > 0 ? -velocityX : -(velocityX + 1));
				break;
			case 3:
				velocityY = (byte)(velocityY < 0 ? -velocityY : -(velocityY - 1));
				velocityX = (byte)(velocityX < 0 ? -velocityX : -(velocityX - 1));
				break;
			case -4:
				velocityY = (byte)(velocityY > 0 ? -velocityY : -(velocityY + 1));
				velocityX = (byte)(velocityX < 0 ? -velocityX : -(velocityX - 1));
				break;
			case -3:
				velocityY = (byte)(velocityY > 0 ? -velocityY : -(velocityY + 1));
				velocityX = (byte)(velocityX > 0 ? -velocityX : -(velocityX + 1));
				break;
			}
		} 
		if(moveType == 4) {
			if(state == -5) {
				if(y >= 160) {
					dispatchEvent((byte)111);
					Game.session.world.removeActor(this);
				}
				return;
			}
			if(turn == 1) {
				if(originY - y >= moveDistance) {
					y = (short)(originY - moveDistance);
					finishMove();
				}
			} else
			if(turn == -1) {
				if(y - originY >= moveDistance) {
					y = (short)(originY + moveDistance);
					finishMove();
				}
			} else
			if(turn == -2) { 
				if(originX - x >= moveDistance) {
					x = (short)(originX - moveDistance);
					finishMove();
				}
			} else
			if(turn == 2) {
				if(x - originX >= moveDistance) {
					x = (short)(originX + moveDistance);
					finishMove();
				}
			}
		} else
		if(moveType == 1) {
			if(atLastFrame && waiting) {
				if(waitTicks-- == 0)
					setSequence((byte)0);
			}
		} else
		if(moveType == 3) {
			if(!atLastFrame) {
				if(flyDelay-- == 0) {
					velocityX = flyVelocityX;
					velocityY = flyVelocityY;
				} else if(flyDelay < 0) {
					velocityX += (velocityX != 0) ? 1 : 0;
					velocityY += (velocityY != 0) ? 1 : 0;
				}
			} else {
				dispatchEvent((byte)22);
				Game.session.world.removeActor(this);
			}
		}
	}

	private void finishMove() {
		setSequence((byte)0);
		if(state >= 1) {
			dispatchEvent((byte)33);
		} else if(state == -3) {
			state = 0;
			dispatchEvent((byte)66);
		} else if(state == -2) {
			dispatchEvent((byte)55);
		} else {
			dispatchEvent((byte)11);
		}
	}
	final void resetMove() {
		moving = false;
		if(queuedX != 0 || queuedY != 0) {
			x = queuedX;
			y = queuedY;
			velocityX = velocityY = 0;
			queuedX = 0; queuedY = 0;
		}
	}

	public final void startMove(final byte newTurn) {
		resetMove();
		still = false;

		turn = newTurn;
		originX = x;
		originY = y;
		if(state > 1) moveDistance = (short)(14 * state);
		else moveDistance = 14;
		setSequence((byte)4);
	}

	public final void reverse() {
		turn = (byte)-turn;
		originX = x;
		originY = y;
		setSequence((byte)4);
		state = -2;
		moveDistance = 14;
	}
	
	public final void halt() {
		resetMove();
		setSequence((byte)3);
	}

	private void dispatchEvent(final byte type) {
		if(type == 33) state = 0;
		if(type == 55) state = 0;
		Game.session.world.listener.onEvent(type, this, null);
	}

	public final void beginIdle() {
		if(Game.hasIdleAnimation(frameSetIndex) && currentSequence == 0) {
			resetMove();
			setSequence((byte)1); waiting = false;
		}
	}
	public final void beginWait() {
		if(Game.hasIdleAnimation(frameSetIndex) && currentSequence == 1) {
			resetMove();
			waiting = true;
			waitTicks = 1;
		}
	}

	public synchronized final void queueMove(final byte newTurn, final int ticks) {
		if(state != 0 || currentSequence != 0 || velocityY != 0 || velocityX != 0
		|| frameSetIndex == 24) return;

		queuedX = x;
		queuedY = y;

		turn = newTurn;

		switch(turn) {
		case -1:
			velocityY = -5;
			break;
		case 1:
			velocityY = 5;
			break;
		case -2:
			velocityX = 5;
			break;
		case 2:
			velocityX = -5;
			break;
		case 4:
			velocityY = 5;
			velocityX = -5;
			break;
		case 3:
			velocityY = 5;
			velocityX = 5;
			break;
		case -3:
			velocityY = -5;
			velocityX = -5;
			break;
		case -4:
			velocityY = -5;
			velocityX = 5;
			break;
		}
		moveTicks = (byte)ticks;
		still = true;
		moving = true;
	}

	public final void placeAt(final byte offsetX, final byte offsetY) {
		stepX = getWidth(currentSequence);
		stepY = getHeight(currentSequence);
		// centre the sprite inside its 14-pixel board cell
		this.x = (short)(7 + offsetX * 14 + ((14 - stepX) >> 1));
		this.y = (short)(24 + offsetY * 14 + ((14 - stepY) >> 1));
		queuedX = this.x; queuedY = this.y;
	}
}
