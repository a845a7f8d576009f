package classes;

import java.util.Vector;

// What one screen shows, loaded from a world file: lines "P type class x y" (prototypes),
// "A type class x y sequence" (placed actors), "L x y cellWidth cellHeight tile colours..." (a layer)
// followed by its rows "R digits" (one digit a cell). Classes: 0 Actor, 1 Piece, 2 SwitchItem, 3 Grid, 4 Effect, 5 Walker.
final class GameWorld {
	// Per sprite type, from /sprites.txt: frame count, width, height and colour of each sequence.
	static int[][] sprites;

	public final Actor2[] prototypes = new Actor2[50];
	public Actor2[] actors;
	public SpriteTemplate[] layers;
	public GameScene listener;
	public GameScene scene;
	public short boardTop = 0;
	public short viewWidth = 128;
	public short viewHeight = 160;
	public boolean piecesMoving = false;
	private final EmptyActor empty;

	GameWorld(final String resource) throws Exception {
		Game.session.world = this;
		empty = new EmptyActor(this);
		if(sprites == null) {
			sprites = new int[prototypes.length][];
			final String[] lines = TextUtil.readText("/sprites.txt");
			for(int i = 0; i < lines.length; i++) {
				final int[] n = numbers(lines[i]);
				if(n.length > 0) {
					sprites[n[0]] = new int[n.length - 1];
					System.arraycopy(n, 1, sprites[n[0]], 0, n.length - 1);
				}
			}
		}
		final Vector placed = new Vector();
		final Vector layers = new Vector();
		final Vector rows = new Vector();
		int[] layer = null;
		final String[] lines = TextUtil.readText(resource);
		for(int i = 0; i < lines.length; i++) {
			final String line = lines[i].trim();
			final char kind = line.length() > 0 ? line.charAt(0) : '#';
			final int[] n = numbers(line.substring(kind == '#' ? 0 : 1));
			if(kind == 'P') {
				prototypes[n[0]] = make(n);
			} else if(kind == 'A') {
				final Actor2 actor = make(n);
				actor.setSequence((byte)n[4]);
				placed.addElement(actor);
			} else if(kind == 'L') {
				addLayer(layers, layer, rows);
				layer = n;
			} else if(kind == 'R') {
				rows.addElement(lines[i].substring(lines[i].indexOf('R') + 1).trim());
			}
		}
		addLayer(layers, layer, rows);
		this.layers = new SpriteTemplate[layers.size()];
		layers.copyInto(this.layers);
		actors = new Actor2[placed.size() + 100];
		for(int i = 0; i < actors.length; i++) {
			actors[i] = i < placed.size() ? (Actor2)placed.elementAt(i) : empty;
		}
	}

	private static void addLayer(final Vector layers, final int[] n, final Vector rows) {
		if(n == null) return;
		final byte[][] cells = new byte[rows.size()][];
		for(int row = 0; row < cells.length; row++) {
			final String digits = (String)rows.elementAt(row);
			cells[row] = new byte[digits.length()];
			for(int col = 0; col < digits.length(); col++) cells[row][col] = (byte)(digits.charAt(col) - '0');
		}
		final int[] tiles = new int[n.length - 4];
		System.arraycopy(n, 4, tiles, 0, tiles.length);
		layers.addElement(new SpriteTemplate((short)n[0], (short)n[1], (short)n[2], (short)n[3], cells, tiles));
		rows.removeAllElements();
	}

	private static Actor2 make(final int[] n) {
		final byte type = (byte)n[0];
		final short x = (short)n[2], y = (short)n[3];
		switch(n[1]) {
		case 0: return new Actor(type, x, y, (byte)0, (short)0);
		case 1: return new Piece(type, x, y, (byte)0, (short)0);
		case 2: return new SwitchItem(type, x, y, (byte)0, (short)0);
		case 3: return new Grid(type, x, y, (byte)0, (short)0);
		case 4: return new Effect(type, x, y, (byte)0, (short)0);
		default: return new Walker(type, x, y, (byte)0, (short)0);
		}
	}

	// The numbers of a data line, decimal or 0x hexadecimal; '#' starts a comment.
	static int[] numbers(final String line) {
		final Vector found = new Vector();
		int i = 0;
		while(i < line.length() && line.charAt(i) != '#') {
			final int start = i;
			while(i < line.length() && line.charAt(i) > ' ' && line.charAt(i) != '#') i++;
			if(i > start) {
				final String token = line.substring(start, i);
				found.addElement(token.startsWith("0x") ? Integer.valueOf(token.substring(2), 16) : Integer.valueOf(token));
			} else {
				i++;
			}
		}
		final int[] result = new int[found.size()];
		for(int k = 0; k < result.length; k++) result[k] = ((Integer)found.elementAt(k)).intValue();
		return result;
	}

	public final byte[][] boardCells() {
		return layers[1].cells;
	}

	public final void addActor(final Actor2 actor) {
		for(int i = 0; i < actors.length; i++) {
			if(actors[i] == empty) {
				actors[i] = actor;
				return;
			}
		}
		final Actor2[] more = new Actor2[actors.length * 2];
		System.arraycopy(actors, 0, more, 0, actors.length);
		for(int i = actors.length; i < more.length; i++) more[i] = empty;
		more[actors.length] = actor;
		actors = more;
	}

	public final void removeActor(final Actor2 actor) {
		for(int i = 0; i < actors.length; i++) {
			if(actors[i] == actor) actors[i] = empty;
		}
	}

	public final Actor2 createActor(final byte type) {
		return prototypes[type].spawnAt(prototypes[type].x, prototypes[type].y);
	}
}
