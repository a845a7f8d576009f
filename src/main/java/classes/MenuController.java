/*
 * Stage-selection scene: activate sets up stage actors 1 to 6 in the world by progress, and
 * handleInput moves a highlight between them and opens the chosen stage. The highlighted actor is
 * a SwitchItem toggled on while the previous one is toggled off. Moves step through moveTable and
 * never go past the first locked stage.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class MenuController implements GameScene {
    /**
     * 1-based actor index of the highlighted stage; row selected-1 of moveTable holds its moves.
     */
    private byte selected = 1;
    private byte limit = 0;
    private boolean active = false;
    // Per item: offsets for up, right, down and left
    private byte[][] moveTable = {{0, 0, 1, 1}, {-1, -1, 1, 1}, {-1, 1, 1, 0}, {1, 1, 0, -1}, {0, 1, 1, -1}, {-1, 0, 0, -1}};

    public final void activate() {
        active = true;
        // Stages 1 to limit get sequence 4, and stage limit+1 gets sequence 2 and the starting
        // highlight; with limit 6 there is no next stage, so stage 6 is highlighted.
        limit = Game.progress[3];

        for (byte i = 1; i <= limit; i = (byte) (i + 1)) {
            Game.session.world.actors[i].setSequence((byte) 4);
        }

        if (limit + 1 <= 6) {
            Game.session.world.actors[limit + 1].setSequence((byte) 2);
            selected = (byte) (limit + 1);
        } else {
            selected = 6;
        }

        ((SwitchItem) Game.session.world.actors[selected]).toggle(true);
    }

    public final void handleInput(GameView view) {
        if (!active) {
            return;
        }

        // Held ticks of 0 mean the first tick of a press, so a held key acts once; fire or key 1
        // chooses the stage, key 2 goes back.
        if (view.isFireHeld() && view.getFireHeldTicks() == 0 || view.keyDown[1] && view.heldTicks[1] == 0) {
            Game.session.stage = selected;
            Game.session.showModes();
            return;
        }

        if (view.keyDown[2] && view.heldTicks[2] == 0) {
            Game.session.showMainMenu();
            return;
        }

        if (view.isUpHeld() && view.getUpHeldTicks() == 0) {
            ((SwitchItem) Game.session.world.actors[selected]).toggle(false);
            selected = (byte) (selected + moveTable[selected - 1][0]);

            // The highlight may not go beyond limit+1. Example: with limit 2 and selected 3, down
            // adds moveTable[2][2]=1 to give 4, which is pulled back to 3.
            if (selected > limit + 1) {
                selected = (byte) (selected - 1);
            }

            ((SwitchItem) Game.session.world.actors[selected]).toggle(true);
            return;
        }
        if (view.isRightHeld() && view.getRightHeldTicks() == 0) {
            ((SwitchItem) Game.session.world.actors[selected]).toggle(false);
            selected = (byte) (selected + moveTable[selected - 1][1]);

            if (selected > limit + 1) {
                selected = (byte) (selected - 1);
            }

            ((SwitchItem) Game.session.world.actors[selected]).toggle(true);
            return;
        }
        if (view.isDownHeld() && view.getDownHeldTicks() == 0) {
            ((SwitchItem) Game.session.world.actors[selected]).toggle(false);
            selected = (byte) (selected + moveTable[selected - 1][2]);

            if (selected > limit + 1) {
                selected = (byte) (selected - 1);
            }

            ((SwitchItem) Game.session.world.actors[selected]).toggle(true);
            return;
        }
        if (view.isLeftHeld() && view.getLeftHeldTicks() == 0) {
            ((SwitchItem) Game.session.world.actors[selected]).toggle(false);
            selected = (byte) (selected + moveTable[selected - 1][3]);

            if (selected > limit + 1) {
                selected = (byte) (selected - 1);
            }

            ((SwitchItem) Game.session.world.actors[selected]).toggle(true);
        }
    }

    public final void onEvent(byte eventType, Actor2 sender, Object data) {
    }

    public final void update(GameView input) {
    }

    public final void render(Graphics g) {
        BitmapFont font = Game.session.font;
        // Subtraction binds tighter than the shift, so the title is centred on a 128-pixel width:
        // a 40-pixel string starts at x 44.
        font.drawText(g, 128 - font.stringWidth(Game.texts[Game.TXT_STAGES]) >> 1, 0, Game.texts[Game.TXT_STAGES]);
        font.drawText(g, 11, 146, Game.texts[Game.TXT_SELECT]);
        font.drawText(g, 88, 146, Game.texts[Game.TXT_BACK]);
    }

    public final boolean isBlocking() {
        return false;
    }
}
