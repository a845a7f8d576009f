/*
 * Contract every scene implements: input handling, activation, event delivery from actors, a
 * per-tick update and drawing to a Graphics.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public interface GameScene {
    abstract boolean isBlocking();

    abstract void handleInput(GameView input);

    abstract void activate();

    abstract void onEvent(byte eventType, Actor2 sender, Object data);

    abstract void update(GameView input);

    abstract void render(Graphics g);
}
