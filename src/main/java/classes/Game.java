package classes;

import game.Almaznik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Game implements Screen {
	public static Game session;

	// Indices into the string table /strings.txt
	static final int TXT_VOLUME = 13, TXT_OK = 15, TXT_BACK = 16, TXT_CONFIRM_TITLE = 17, TXT_CONFIRM_FIRST = 18,
			TXT_CONFIRM_SECOND = 19, TXT_FRIEND_TITLE = 20, TXT_SEND = 21, TXT_SEND_PROMPT = 22, TXT_SENDING = 23,
			TXT_SENT = 24, TXT_NOT_SENT = 25, TXT_SERVICE_SENT = 26, TXT_STAGES = 27, TXT_SELECT = 28, TXT_MODES = 29,
			TXT_MODE_1 = 30, TXT_PAUSED = 34, TXT_GO_ON = 35, TXT_QUIT = 36, TXT_GAVE_UP = 37, TXT_ENDLESS_OVER = 38,
			TXT_HELP_MODE_1 = 39, TXT_HELP_ENDLESS = 43, TXT_NO_MOVES = 44, TXT_WON = 45, TXT_TIME_UP = 46, TXT_SCORE = 47;
	static String[] texts;

	// Saved: [0] volume 0..5, [1] vibration, [2] endless help shown, [3] stages completed,
	// [4..7] modes 1..4 done in the next stage, [8] no-moves notice shown
	static byte[] progress = {3, 0, 0, 0, 0, 0, 0, 0, 0};
	static byte menuIndex = 0;
	static boolean allLevelsDone = false;

	GameWorld world;
	BitmapFont font;
	GameView view;
	byte stage = 1;
	byte mode = 1;
	byte screenMode;
	byte picture;
	// the sound question is not answered yet: no music
	boolean soundQuestionOpen = true;

	static Player music;
	private static Player effect;
	static byte musicId = -1;
	static byte musicLoops;

	public final void start() {
		session = this;
		try {
			final RecordStore store = RecordStore.openRecordStore("settings", true);
			if(store.getNumRecords() > 0) progress = store.getRecord(1);
			store.closeRecordStore();
			texts = TextUtil.readText("/strings.txt");
		} catch(Exception ex) { }
		font = new BitmapFont();
		view = new GameView();
		setVolume(100 * progress[0] / 5);
		loadWorld("/menu.txt");
		setScene(new GameMenu((byte)3));
		view.setScreen(this);
		Display.getDisplay(Almaznik.instance).setCurrent(view);
	}

	public final void pause() {
		view.setScreen(null);
		hide();
	}

	public final void resume() {
		view.setScreen(this);
		show();
	}

	public static void shutdown() {
		saveSettings();
		stopMusic();
	}

	private void loadWorld(final String resource) {
		try {
			new GameWorld(resource);
		} catch(Exception ex) {
			throw new RuntimeException(resource + ": " + ex);
		}
	}

	private void setScene(final GameScene scene) {
		world.listener = scene;
		scene.activate();
	}

	// the main menu, or the end text once all stages are done
	public final void showMainMenu() {
		loadWorld("/menu.txt");
		setScene(new GameMenu(allLevelsDone ? (byte)6 : (byte)0));
		allLevelsDone = false;
	}

	// the stage map
	public final void showStages() {
		loadWorld("/stages.txt");
		setScene(new MenuController());
	}

	// the modes of the chosen stage; after an endless game, the main menu
	public final void showModes() {
		if(mode == 5) {
			mode = 1;
			showMainMenu();
			return;
		}
		loadWorld("/modes.txt");
		setScene(new MenuScreen());
	}

	// the board of the chosen stage and mode, from /levels.txt:
	// stage mode time score targetType targetCount crystals, then the 8 board rows (one digit a cell, 7 = no cell)
	public final void launch() {
		loadWorld("/board.txt");
		try {
			final String[] lines = TextUtil.readText("/levels.txt");
			for(int i = 0; i < lines.length; i++) {
				final int[] n = GameWorld.numbers(lines[i]);
				if(n.length == 15 && n[0] == stage && n[1] == mode) {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final DataOutputStream out = new DataOutputStream(bytes);
					out.writeInt(n[2]);
					out.writeInt(n[3]);
					out.writeByte(n[4]);
					out.writeByte(n[5]);
					out.writeByte(n[6]);
					for(int row = 0; row < 8; row++) {
						for(int col = 7, cells = n[7 + row]; col >= 0; col--, cells /= 10) world.boardCells()[row][col] = (byte)(cells % 10);
					}
					world.scene = new MessageScene();
					setScene(new PuzzleGame(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
					return;
				}
			}
		} catch(Exception ex) { }
	}

	// picture n of the stage pictures, 0 the locked one
	public final void showPicture(final byte n) {
		if(!(world.listener instanceof LevelSelector)) {
			screenMode = 3;
			openPictures(n);
		}
		world.actors[0].setSequence(n);
	}

	// a stage was finished: save, then show its picture
	public final void saveProgress(final byte finished) {
		saveSettings();
		screenMode = 4;
		openPictures(finished);
		world.actors[0].setSequence(finished);
	}

	private void openPictures(final byte n) {
		picture = n;
		loadWorld("/pictures.txt");
		setScene(new LevelSelector());
	}

	public final void update(final GameView view) {
		final GameWorld current = world;
		final GameScene scene = current.scene;
		final boolean blocked = scene != null && scene.isBlocking();
		if(scene != null) {
			scene.handleInput(view);
			scene.update(view);
		}
		if(blocked) return;
		current.listener.handleInput(view);
		if(world != current) return;
		current.listener.update(view);
		if(world != current) return;
		for(int i = 0; i < current.actors.length; i++) {
			if(!current.actors[i].dead) current.actors[i].tick();
		}
	}

	public final void render(final Graphics g) {
		final GameWorld current = world;
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		for(int i = 0; i < current.layers.length; i++) current.layers[i].draw(g);
		current.listener.render(g);
		g.setClip(0, current.boardTop, current.viewWidth, current.viewHeight);
		for(int i = 0; i < current.actors.length; i++) current.actors[i].draw(g);
		g.setClip(0, 0, 128, 160);
		if(current.scene != null) current.scene.render(g);
	}

	public final void show() {
		if(musicId >= 0) playSound(musicId, musicLoops, true);
	}

	public final void hide() {
		stopMusic();
	}

	public static void saveSettings() {
		try {
			final RecordStore store = RecordStore.openRecordStore("settings", true);
			if(store.getNumRecords() > 0) store.setRecord(1, progress, 0, progress.length);
			else store.addRecord(progress, 0, progress.length);
			store.closeRecordStore();
		} catch(Exception ex) { }
	}

	private static Player play(final byte id, final int loops) {
		if(progress[0] == 0) return null;
		try {
			final Player player = Manager.createPlayer(Game.class.getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			final VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
			if(volume != null) volume.setLevel(100 * progress[0] / 5);
			player.start();
			return player;
		} catch(Exception ex) {
			return null;
		}
	}

	// music or a jingle: loops -1 plays it forever; restart false leaves the same sound playing on
	static void playSound(final byte id, final byte loops, final boolean restart) {
		if(session.soundQuestionOpen || !restart && id == musicId && music != null) return;
		stopMusic();
		musicId = id;
		musicLoops = loops;
		music = play(id, loops);
	}

	// a one-shot effect
	static void playSound(final byte id) {
		if(effect != null) effect.close();
		effect = play(id, 1);
	}

	static void setVolume(final int level) {
		try {
			((VolumeControl)music.getControl("VolumeControl")).setLevel(level);
		} catch(Exception ex) { }
	}

	static void stopMusic() {
		if(music != null) music.close();
		music = null;
	}

	static void vibrate() {
		if(progress[1] == 1) Display.getDisplay(Almaznik.instance).vibrate(100);
	}

	// the pieces with an idle animation
	static boolean hasIdleAnimation(final byte type) {
		return type >= 2 && type <= 18;
	}

	// the menu's up and down arrows
	static boolean isUpArrow(final byte type) {
		return type == 40;
	}

	static boolean isDownArrow(final byte type) {
		return type == 41;
	}

	// the special pieces never match
	static boolean isObstacle(final byte type) {
		return type >= 9 && type <= 18;
	}

	// the special pieces that go off when moved
	static boolean isSpecialType(final byte type) {
		return type >= 10 && type <= 14 || type == 16 || type == 17;
	}

	// the piece that takes the type of the piece it is swapped with
	static boolean triggersOnSwap(final byte type) {
		return type == 15;
	}
}
