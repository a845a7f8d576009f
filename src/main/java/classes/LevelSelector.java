package classes;

import javax.microedition.lcdui.Graphics;

final class LevelSelector implements GameScene {
  private static byte level = 1;
  private static boolean limitNotified = false;
  private static boolean musicOn = true;		

  public final void activate() {
    if(Engine.instance.screenMode == 4) {
        musicOn = false;
        level = Engine.instance.modeParam;
        limitNotified = false;
    } else if(Engine.instance.screenMode == 3) {
        musicOn = true;
        level = 1;
        limitNotified = Engine.instance.modeParam == 0;
    }
  }

  public final boolean isBlocking() {
      return false;
  }

	  public final void handleInput(GameView pushNew) {
	    if(pushNew.isFireHeld() && pushNew.getFireHeldTicks() == 0 || pushNew.keyDown[2] && pushNew.heldTicks[2] == 0 || pushNew.keyDown[1] && pushNew.heldTicks[1] == 0) {
	      if(!musicOn&& !Engine.forceLevelStart) {
	        Engine.instance.resumeGame();
	        return;
	      }
          Engine.instance.playLevel();
          return;
	    } else if(pushNew.isLeftHeld() && pushNew.getLeftHeldTicks() == 0) {      	
	      if(level-1 > 0) {
	        if(level-1 <= Engine.progress[3]) {
	          Engine.instance.showLevel(--level);
	          limitNotified = false;
	          return;
	        }
	        level--;
	        return;
	      }
	      // wrap around to the last level
	      level = 6;
	      if(6 <= Engine.progress[3]) {
	        Engine.instance.showLevel(level);
	        limitNotified = false;
	        return;
	      }
	      if(!limitNotified) {
	        Engine.instance.showLevel((byte)0);
	        limitNotified = true;
	        return;
	      }
	    } else if(pushNew.isRightHeld() && pushNew.getRightHeldTicks() == 0) {
	      if(level+1 <= 6) {
	        if(level+1 <= Engine.progress[3]) {
	          Engine.instance.showLevel(++level);
	          limitNotified = false;
	          return;
	        }
	        level++;
	        if(!limitNotified)  { Engine.instance.showLevel((byte)0);limitNotified = true; return; }
	      } else {
	        // wrap around to the first level
	        level = 1;
	        if(1 <= Engine.progress[3]) {
	          Engine.instance.showLevel(level);
	          limitNotified = false;
	          return;
	        }
	      }
	    }
	  }
	  public final void handleRelease(GameView pushNew) { }
	public final void render(Graphics g) {

        Engine.instance.grid.drawText(g, 0, 160 - Engine.instance.grid.baseWidth - Engine.instance.grid.baseWidth/3, new StringBuffer().append(" { ").append(level).append("/6").append(" }").toString());
	}

  public final void onEvent(byte event, Actor2 sender, Object data) { }	 
}
