package classes;

import javax.microedition.lcdui.Graphics;

public interface Screen {
	abstract void update(GameView view);

	abstract void render(Graphics g);

	abstract void show();

	abstract void hide();
}
