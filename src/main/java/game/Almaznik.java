/*
 * MIDlet entry point: the first start reads WAP link and friend SMS properties and starts a new
 * Game, a start after a pause resumes the existing session, and destroy or exit call
 * Game.shutdown, ignoring its exceptions.
 */
package game;

import classes.Game;

import javax.microedition.midlet.MIDlet;

public final class Almaznik extends MIDlet {
  /**
   * Синглтон мидлета.
   */
  public static Almaznik instance;


  /**
   * Состояние среды исполнения
   */
  private boolean paused = false;


  /**
   * Содержит ссылку из свойства, имя которого задано в WapLinkName
   */
  public String wapLinkValue;

  public String friendSms;

  public Almaznik() {
    super();
    instance = this;
  }


  protected final void startApp() {
    // Only a start after pauseApp takes this branch, so the Game is created once.
    if (paused) {
      Game.session.resume();
      paused = false;
      return;
    }
    String wapLinkName = getAppProperty("WapLinkName");
    if (wapLinkName != null) {
      // WapLinkName names another property, and that property's value is stored.
      wapLinkValue = getAppProperty(wapLinkName);
    }
    friendSms = getAppProperty("FriendSMS");

    new Game().start();
  }

  protected final void pauseApp() {
    Game.session.pause();
    paused = true;
  }

  protected final void destroyApp(final boolean unconditional) {
    try {
      Game.shutdown();
    } catch (Exception ex) {
    }
  }

  /**
   * Завершить приложение.
   */
  public final void exit() {
    try {
      Game.shutdown();
    } catch (Exception ex) {
    }
    // Runs even if shutdown threw.
    notifyDestroyed();
  }

}
