/*
 * Browses level pictures 1–6 in a loop. Left and right step the level and wrap between 6 and 1,
 * showing the level's picture only when it is at most progress[3]; otherwise picture 0 is shown
 * once until a real level appears. Fire, key 1 or key 2 leaves, and render draws a "{ n/6 }"
 * counter. State is static, so it carries over between visits.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class LevelSelector implements GameScene {
  private static byte level = 1;
  private static boolean limitNotified = false;
  private static boolean fromMenu = true;		

  /**
   * Screen mode 4 keeps the shown picture as the current level. Mode 3 starts at level 1, counting
   * the limit as already shown when picture 0 is up.
   */
  public final void activate() {
    if(Game.session.screenMode == 4) {
        fromMenu = false;
        level = Game.session.picture;
        limitNotified = false;
    } else if(Game.session.screenMode == 3) {
        fromMenu = true;
        level = 1;
        limitNotified = Game.session.picture == 0;
    }
  }

  public final boolean isBlocking() {
      return false;
  }

	  public final void handleInput(GameView input) {
	    if(input.isFireHeld() && input.getFireHeldTicks() == 0 || input.keyDown[2] && input.heldTicks[2] == 0 || input.keyDown[1] && input.heldTicks[1] == 0) {
	      // Goes back to the stage list when not opened from the menu and not all levels are done;
	      // otherwise goes to the main menu.
	      if(!fromMenu && !Game.allLevelsDone) {
	        Game.session.showStages();
	        return;
	      }
          Game.session.showMainMenu();
          return;
	    } else if(input.isLeftHeld() && input.getLeftHeldTicks() == 0) {      	
	      // From level 3 with progress[3]=2, picture 2 is shown. From level 1 the selector wraps
	      // to 6, which is shown only if progress[3] is at least 6.
	      if(level-1 > 0) {
	        if(level-1 <= Game.progress[3]) {
	          Game.session.showPicture(--level);
	          limitNotified = false;
	          return;
	        }
	        level--;
	        return;
	      }
	      // wrap around to the last level
	      level = 6;
	      if(6 <= Game.progress[3]) {
	        Game.session.showPicture(level);
	        limitNotified = false;
	        return;
	      }
	      if(!limitNotified) {
	        Game.session.showPicture((byte)0);
	        limitNotified = true;
	        return;
	      }
	    } else if(input.isRightHeld() && input.getRightHeldTicks() == 0) {
	      if(level+1 <= 6) {
	        if(level+1 <= Game.progress[3]) {
	          Game.session.showPicture(++level);
	          limitNotified = false;
	          return;
	        }
	        level++;
	        // The level still advances past the limit, but picture 0 is shown only once in a row.
	        if(!limitNotified)  { Game.session.showPicture((byte)0);limitNotified = true; return; }
	      } else {
	        // wrap around to the first level
	        level = 1;
	        if(1 <= Game.progress[3]) {
	          Game.session.showPicture(level);
	          limitNotified = false;
	          return;
	        }
	      }
	    }
	  }
	  public final void update(GameView input) { }
	public final void render(Graphics g) {

        Game.session.font.drawText(g, 0, 160 - Game.session.font.lineHeight - Game.session.font.lineHeight/3, new StringBuffer().append(" { ").append(level).append("/6").append(" }").toString());
	}

  public final void onEvent(byte event, Actor2 sender, Object data) { }	 
}
