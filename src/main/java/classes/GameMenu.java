/*
 * Runs the title screen as a state machine kept in state. States 0 (main menu), 2 (options) and 5
 * (sound confirmation) are driven by the current Menu. States 1, 6 and 11–18 are driven by the
 * TextScroller. States 3 and 4 time two intro pictures before the confirmation menu. handleInput
 * first lets the active Menu or scroller consume a key and acts itself only when that returns
 * false; update and render branch on the same state. Sends go through StoreFacade, which reports
 * back through onSending, onSent and onError, and these swap the scroller text and state.
 */
package classes;

import game.Almaznik;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class GameMenu
implements GameScene, ResultCallback {

    /**
     * Per-row flags handed to the main Menu, one for each of its 13 rows. They are static, so
     * changes made by the constructor persist into later instances.
     */
    private static boolean[]   flags;
    private Piece              arrowUp;
    private Piece              arrowDown;
    /**
     * The two intro picture actors. Slots are nulled as each is removed from the world, and the
     * array itself is dropped by removeSecondItem.
     */
    private Actor2[]               items;
    /**
     * Ticks the current intro picture has been shown; reset to 0 on each switch and compared
     * against 40 in update.
     */
    private int                    frameCounter;
    /**
     * Index into items of the intro picture now shown.
     */
    private byte                 selectedIndex;
    private Menu                   currentMenu;
    private Menu                   mainMenu; 
    private Menu                   optionsMenu; 
    /**
     * Both dots are handed to the TextScroller; switchMenu hides them and zeroes their vertical
     * speed.
     */
    private final Actor2           dotLeft;
    private final Actor2           dotRight;
    private Menu                   confirmMenu; 
    private byte                   state;
    /**
     * Returned by isBlocking; set whenever the visible screen changes.
     */
    private boolean                repaintNeeded = false;
    private TextScroller           textScroller = null;
  private final BitmapFont    font = Game.session.font;
    /**
     * Soft-key labels drawn at the bottom-left and bottom-right corners in text states.
     */
    private String                 leftText = "";
    private String                 rightText = "";
    /**
     * Set by event 55 and cleared by event 77. While set, handleInput ignores keys and update only
     * ticks a list menu.
     */
    private boolean                inputLocked;
    private FriendNumberForm       friendForm;
    private StoreFacade             network;

    /**
     * Builds the pointer, arrows, three menus, intro pictures and dots from the world, then
     * chooses the start screen by mode: 3 plays the intro, 6 shows the ending text, and any other
     * value opens the main menu.
     */
    GameMenu(byte mode) {
        GameWorld world = Game.session.world;
        // The pointer is removed from the world straight away; only the three menus keep a
        // reference to it.
        Piece pointer = (Piece)world.createActor((byte)44);
        world.removeActor(pointer);
        this.arrowUp = (Piece)world.createActor((byte)40);
        this.arrowDown = (Piece)world.createActor((byte)41);

        // Any nonzero value in progress slots 3–7 sets flags 0 and 1 true and flag 2 false, and
        // flag 0 returns to false when progress[3] is 6. For example, progress[3]=6 gives flags
        // 0,1,2 = false,true,false.
        if(Game.progress[3] != 0 || Game.progress[4] != 0  || Game.progress[5] != 0  || Game.progress[6] != 0  || Game.progress[7] != 0) {
            GameMenu.flags[0] = true;
            GameMenu.flags[1] = true;
            GameMenu.flags[2] = false;
            if(Game.progress[3] == 6)
                GameMenu.flags[0] = false;
        }
        // Flags 10 and 7 follow whether a link value and a friend SMS text exist.
        GameMenu.flags[10] = Almaznik.instance.wapLinkValue != null;
        GameMenu.flags[7] = Almaznik.instance.friendSms != null;

        // The first 13 texts are the main menu labels, matching the 13 entries of flags.
        String[] mainLabels = new String[13];
        System.arraycopy(Game.texts, 0, mainLabels, 0, 13);
      
        // Game.menuIndex becomes the starting cursor, so the menu reopens on the remembered row.
        this.mainMenu = new Menu(this, (short)90, (short)60, (byte)13, mainLabels, null, flags, true, Game.menuIndex, this.arrowUp, this.arrowDown, pointer);		
        String[] optionLabels = new String[4];
        System.arraycopy(Game.texts, Game.TXT_VOLUME, optionLabels, 0, 4);
        // Only row 1, the sound switch, has its flag set; handleInput checks that flag before
        // toggling the sprite.
        this.optionsMenu = new Menu(this, (short)90, (short)60, (byte)3, optionLabels, null, new boolean[]{ false, true, false }, false, (byte)0, this.arrowUp, this.arrowDown, pointer);
        String[] confirmLabels = new String[2];
        confirmLabels[0] = Game.texts[Game.TXT_CONFIRM_FIRST];
        confirmLabels[1] = Game.texts[Game.TXT_CONFIRM_SECOND];
        this.confirmMenu = new Menu(this, (short)90, (short)60, (byte)2, confirmLabels, Game.texts[Game.TXT_CONFIRM_TITLE], new boolean[]{ false, false }, false, (byte)0, this.arrowUp, this.arrowDown, pointer);
        this.items = new Actor2[2];
        this.items[0] = world.createActor((byte)45);
        this.items[1] = world.createActor((byte)46);
        Actor2 dotTemplate = world.prototypes[42];
        this.dotLeft = dotTemplate.spawnAt((short)0, (short)0);
        this.dotRight = dotTemplate.spawnAt((short)0, (short)0);
        this.dotRight.active = false;
        this.dotLeft.active = false;
        // Shift binds looser than minus, so this is (128 - stepX) / 2; a stepX of 16 centres the
        // arrows at x=56.
        this.arrowUp.x = this.arrowDown.x = (short)(128 - this.arrowUp.stepX >> 1);
        this.network = new StoreFacade(this);
        this.textScroller = new TextScroller(this, this.arrowDown, this.arrowUp, this.dotRight, this.dotLeft);
        if(mode == 3) {
            this.resetItems();
        } else if(mode == 6) {
            this.rightText = Game.texts[Game.TXT_BACK];
            String[] lines = (String[])null;
            this.repaintNeeded = true;
            // A failed read is swallowed and lines keeps its null value.
            try {
                lines = TextUtil.readLines("/end.txt", this.font);
            } catch (Exception ex) { }
              this.textScroller.setLines(lines, false, true, false);
            this.state = 6;
        } else {
            this.switchMenu(this.mainMenu, (byte)0);
        }
    }

    // centers both intro pictures and shows the first one
    private void resetItems()
    {
        this.selectedIndex = 0;
        for(int i = 0; i < 2; ++i) {
            Actor2 item;
            (item = this.items[i]).setSequence((byte)0);
            // Centres each picture on the 128x160 screen; for example, stepY 40 gives y=60.
            item.x = (short)(128 - item.stepX >> 1);
            item.y = (short)(160 - item.stepY >> 1);
            item.active = false;
        }

        // Only the first picture starts visible; state 3 makes update count its frames.
        this.items[this.selectedIndex].active = true;
        this.items[this.selectedIndex].setSequence((byte)1);
        this.frameCounter = 0;
        this.repaintNeeded = true;
        this.state = 3;
    }

    /**
     * Must run before removeSecondItem, because that method drops the whole items array.
     */
    private void removeFirstItem() {
        GameWorld world = Game.session.world;
          world.removeActor(this.items[0]);
          this.items[0] = null;
    }

    private void removeSecondItem() {
        GameWorld world = Game.session.world;
          world.removeActor(this.items[1]);
          this.items[1] = null;
          this.items = null;
    }

    /**
     * Closes the previous menu, if any, before opening the new one. Then stops and hides the dots
     * and requests a repaint, so input and drawing route to the new menu through newState.
     */
    private void switchMenu(Menu newMenu, byte newState) {
        this.dotRight.velocityY = 0;
        this.dotLeft.velocityY = 0;
        this.dotRight.active = false;
        this.dotLeft.active = false;
        this.repaintNeeded = true;
        if(this.currentMenu != null)
          this.currentMenu.close();
        this.currentMenu = newMenu;
        this.currentMenu.open();
        this.state = newState;
    }

    /**
     * These are the states in which a Menu owns input, ticking and drawing.
     */
    private static boolean isListState(byte state) {
        return state == 0 || state == 2 || state == 5;
    }

    /**
     * Loads a resource text into the scroller, hides the menu pointer and shows a back label on
     * the right, entering state 1.
     */
    private void showText(String filePath) {
        this.leftText = "";
        this.rightText = Game.texts[Game.TXT_BACK];
        this.currentMenu.pointer.active = false;
        this.repaintNeeded = true; 
        String[] lines = (String[])null;
        try {
            lines = TextUtil.readLines(filePath, this.font);
        } catch (Exception ex) { }
        this.textScroller.setLines(lines, true, true, false);
        this.state = 1;
    }

    public final void handleInput(GameView input) {
        if(this.inputLocked)
            return;
        boolean clr = false;
        if(isListState(this.state)) {
          clr = this.currentMenu.handleInput(input); 
        }
        else if(this.state == 1 || this.state == 6) {
          clr = this.textScroller.handleInput(input);
        }
        if(clr) {
          return;
        }
        // Options menu. Fire on row 1 flips the switch sprite between sequences 0 and 1 when the
        // menu is idle and the row flag allows it, then stores 1 in progress[1] if the sprite
        // shows sequence 1, else 0, and saves settings. Fire on row 2 stores the same value and
        // returns to the main menu.
        if(this.state == 2) {
            // A held-ticks count of 0 means only the first tick of a press acts, so holding a key
            // does not repeat.
            if(input.isFireHeld() && input.getFireHeldTicks() == 0) {
                if(this.currentMenu.cursor == 1) {
                    if(!this.currentMenu.busy && this.currentMenu.itemFlags[this.currentMenu.cursor]) {
                        int sequence = this.currentMenu.itemSprites[this.currentMenu.cursor].currentSequence == 1?0:1;
                        this.currentMenu.itemSprites[this.currentMenu.cursor].setSequence((byte)sequence);
                    }

                    if(this.currentMenu.itemSprites[1].currentSequence == 1)
                        Game.progress[1] = 1;
                    else
                        Game.progress[1] = 0;
                    Game.saveSettings();
                    return;
                } else if(this.currentMenu.cursor == 2) {
                    Game.progress[1] = (byte)(this.currentMenu.itemSprites[1].currentSequence == 1?1:0);
                    this.switchMenu(this.mainMenu, (byte)0);
                    return;
                }
            } else {
                // Left on row 0 lowers progress[0] toward 0 and rebuilds the label as text plus "
                // {n}". setVolume then gets 100*n/5, so n=3 gives 60. At 0 the music stops;
                // otherwise a sound plays.
                if(input.isLeftHeld() && input.getLeftHeldTicks() == 0) {
                    if(this.currentMenu.cursor == 0) {
                        if(Game.progress[0] > 0) {
                            Game.progress[0]--;
                            this.currentMenu.labels[0] = new StringBuffer().append(Game.texts[Game.TXT_VOLUME]).append(" {").append(Game.progress[0]).append("}").toString();
                        }
                        Game.setVolume(100 * Game.progress[0] / 5);
                        if(Game.progress[0] == 0) 
                            Game.stopMusic();
                        else
                            Game.playSound((byte)0, (byte)-1, true);
                    }
                } else {
                    if(input.isRightHeld() && input.getRightHeldTicks() == 0) {
                        // Right raises the step up to 5, which gives setVolume(100).
                        if(this.currentMenu.cursor == 0 && Game.progress[0] < 5) {
                            Game.progress[0]++;
                            this.currentMenu.labels[0] = new StringBuffer().append(Game.texts[Game.TXT_VOLUME]).append(" {").append(Game.progress[0]).append("}").toString();
                            Game.setVolume(100 * Game.progress[0] / 5);
                            Game.playSound((byte)0, (byte)-1, true);
                        }
                    }
                }
            }
        } else {
            if(input.isFireHeld() && input.getFireHeldTicks() == 0) {
                // Main menu fire, by row. Row 0 continues at stage progress[3]+1; rows 1 and 2
                // open stages; row 3 launches stage 1 in mode 5; row 4 shows picture 0 or 1; rows
                // 6 and 11 show help and about text; row 12 exits. Only rows 3 and 4 keep their
                // row in menuIndex; rows 0–2 reset it to 0.
                if(this.state == 0) {
                    if(0 == this.currentMenu.cursor) {
                        Game.menuIndex = 0;
                        Game.session.stage = (byte)(Game.progress[3] + 1);
                        Game.session.showModes();
                    } else if(2 == this.currentMenu.cursor || 1 == this.currentMenu.cursor) {
                        Game.menuIndex = 0;
                        Game.session.showStages();
                    } else if(3 == this.currentMenu.cursor) {
                        Game.menuIndex = this.currentMenu.cursor;
                        Game.session.stage = 1;
                        Game.session.mode = 5;
                        Game.session.launch();
                    } else if(4 == this.currentMenu.cursor) {
                        Game.menuIndex = this.currentMenu.cursor;
                        if(0 == Game.progress[3]) {
                            Game.session.showPicture((byte)0);
                        } else {
                            Game.session.showPicture((byte)1);
                        }
                    } else if(8 == this.currentMenu.cursor) {
                        this.showMessage();
                    } else if(this.currentMenu.cursor == 6) {
                        this.showText("/help.txt");
                    } else if(this.currentMenu.cursor == 11) {
                        this.showText("/about.txt");
                    } else if(this.currentMenu.cursor == 12) {
                        Almaznik.instance.exit();
                    } else if(5 == this.currentMenu.cursor) {
                        this.switchMenu(this.optionsMenu, (byte)2);
                        // Runs after switchMenu so the options label and switch sprite reflect the
                        // stored progress values.
                        this.currentMenu.labels[0] = new StringBuffer().append(Game.texts[Game.TXT_VOLUME]).append(" {").append(Game.progress[0]).append("}").toString();
                        this.currentMenu.itemSprites[1].setSequence((byte)(Game.progress[1] == 1?1:0));
                        // All three option rows get the width of the OK text.
                        this.currentMenu.itemWidths[0] = this.currentMenu.itemWidths[1] = this.currentMenu.itemWidths[2] = this.font.stringWidth(Game.texts[Game.TXT_OK]);
                    } else if(this.currentMenu.cursor == 10) {
                        try{
                          Almaznik.instance.platformRequest(Almaznik.instance.wapLinkValue);
                        } catch(ConnectionNotFoundException e){}
                    } else if(this.currentMenu.cursor == 7) {       
                            this.arrowUp.active = false;
                            this.arrowDown.active = false;
                            this.currentMenu.pointer.active = false;
                            this.repaintNeeded = true; 
                            Game.stopMusic();
                            this.friendForm = new FriendNumberForm(Game.texts[Game.TXT_FRIEND_TITLE], this);
                            Form form = this.friendForm;
                            // prefill the number stored last time
                            try {
                                RecordStore store;
                                // Passing true creates the store if it is missing. Only the first
                                // enumerated record is read, as one UTF string.
                                if((store = RecordStore.openRecordStore("frndNumRMS", true)).getNumRecords() > 0) {
                                    RecordEnumeration records = store.enumerateRecords(null, null, true);
                                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                                    this.friendForm.numberField.setString(in.readUTF());
                                }
                                store.closeRecordStore();
                            } catch(Exception ex) { }
                            Display.getDisplay(Almaznik.instance).setCurrent(form);
                            // adding and removing an item makes the form lay itself out again
                            form.append("Shit");
                            form.delete(form.size() - 1);
                    }
                } else if(this.state == 3) {
                    // Fire during the intro skips it: both pictures are removed and the sound
                    // confirmation opens.
                    this.removeFirstItem();
                    this.removeSecondItem();
                    this.switchMenu(this.confirmMenu, (byte)5);
                } else if(this.state == 5) {
                    Game.session.soundQuestionOpen = false;
                    // Cursor 1 keeps the current volume step; any other choice mutes. For example,
                    // cursor 0 sets progress[0]=0 and then setVolume(0).
                    Game.progress[0] = this.currentMenu.cursor == 1?Game.progress[0]:0;
                    Game.setVolume(100 * Game.progress[0] / 5);
                    Game.playSound((byte)0, (byte)-1, false);
                    this.switchMenu(this.mainMenu, (byte)0);
                } else if(this.state == 17) {
                    this.sendServiceSms();
                }
            } else if(input.keyDown[1] && input.heldTicks[1] == 0) {
                // Key 1 backs out of options, or sends from the prompt like fire does.
                if(this.state == 2) {
                    this.switchMenu(this.mainMenu, (byte)0);
                } else if(this.state == 17) {
                    this.sendServiceSms();
                }
            } else if(input.keyDown[2] && input.heldTicks[2] == 0) {
                // Key 2 closes the scroller in the prompt and result states.
                if(this.state == 17 || this.state == 15 || this.state == 16 || this.state == 14 || this.state == 13 || this.state == 18) {
                    this.textScroller.close();
                }
            }
        }
    }

    /**
     * Passes a fixed destination and text to StoreFacade.send. The facade was built with this menu
     * as its ResultCallback, so outcomes return to onSending, onSent and onError.
     */
    private void sendServiceSms() {
        network.send("5555","SERVICE_ID");
    }

    /**
     * Saves the clip rectangle and restores it at the end, so the menus and scroller can change it
     * freely while drawing.
     */
    public final void render(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        switch(this.state) {
            case 0:
            case 2:
            case 5:
                this.currentMenu.render(g);
                break;
            // Clears to black, then falls through to draw the scroller and soft-key labels like
            // the other text states.
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
            case 1:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                this.textScroller.render(g);
                this.font.drawText(g, 5, 160 - this.font.lineHeight, this.leftText);
                // Right-aligns the label 5 pixels from the right edge: 123 minus its width.
                int rightX = 123 - this.font.stringWidth(this.rightText);
                int bottomY = 160 - this.font.lineHeight;
                this.font.drawText(g, rightX, bottomY, this.rightText);
                break;
            // Clears to black and falls through to default.
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
            default:
                break;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void update(GameView input) {
        // Text states only advance the scroller. In other states the intro timers run while input
        // is unlocked, and only a list menu ticks while it is locked.
        if(this.state != 1 && this.state != 6 && !TextUtil.inRange((short)this.state, (short)11, (short)18)) {
            if(this.inputLocked) {
                if(isListState(this.state)) {
                    this.currentMenu.tick();
                }
            } else {
                if(this.state == 3) {
                    ++this.frameCounter;
                    // Each picture stays up for 41 ticks, since the counter must exceed 40. The
                    // second picture is then moved to bottom-centre (y = 160 - stepY) and state 4
                    // begins.
                    if(this.frameCounter > 40) {
                        this.items[this.selectedIndex].active = false;
                        ++this.selectedIndex;
                        if(this.selectedIndex == 1) {
                            this.removeFirstItem();
                            this.items[1].x = (short)(128 - this.items[1].stepX >> 1);
                            this.items[1].y = (short)(160 - this.items[1].stepY);
                            this.items[1].active = true;
                            this.state = 4;
                            this.frameCounter = 0;
                        } else {
                            this.items[this.selectedIndex].active = true;
                            this.frameCounter = 0;
                        }
                    }
                } else {
                    if(this.state == 4) {
                        ++this.frameCounter;
                        // After another 41 ticks in state 4, the second picture goes and the sound
                        // confirmation opens.
                        if(this.frameCounter > 40) {
                            this.removeSecondItem();
                            this.switchMenu(this.confirmMenu, (byte)5);
                        }
                    }
                }
            }
        } else {
            this.textScroller.update();
        }
    }

    public final void activate() { }

    /**
     * Events 55 and 77 lock and unlock input; event 100 returns to the main menu from any state.
     */
    public final void onEvent(byte event, Actor2 sender, Object data) {	
        if(event == 55) {
            this.inputLocked = true;
        } else if(event == 77) {
            this.inputLocked = false;
        } else if(event == 100) {
            this.switchMenu(this.mainMenu, (byte)0);
        }
    }

    public final boolean isBlocking() {
        return this.repaintNeeded;
    }

    private void resetScreen() {
        this.arrowUp.active = false;
        this.arrowDown.active = false;
        if(this.currentMenu != null)
            this.currentMenu.pointer.active = false;
        this.repaintNeeded = true;
    }

    /**
     * Shows the send prompt wrapped to 96 pixels, with the send label on the left and OK on the
     * right, entering state 17.
     */
    private void showMessage() {
        this.resetScreen();
        String rightLabel = Game.texts[Game.TXT_OK];
        String message = Game.texts[Game.TXT_SEND_PROMPT];
        String leftLabel = Game.texts[Game.TXT_SEND];
        this.rightText = rightLabel;
        this.leftText = leftLabel;
        String[] lines = TextUtil.wrap(message, 96, this.font);
        this.textScroller.setLines(lines, true, false, true);
        this.state = 17;
    }
    /**
     * State saved when sending starts; onSent and onError compare it with 17 to tell sends started
     * from the prompt apart from others.
     */
    private byte previousState = 0;

    /**
     * Saves the state before clearing the labels and showing the sending text in state 12.
     */
    public final void onSending() {
      this.previousState = this.state;
        this.resetScreen();
        this.leftText = "";
        this.rightText = "";
        String message = Game.texts[Game.TXT_SENDING];
        String[] lines = TextUtil.wrap(message, 96, this.font);
        this.textScroller.setLines(lines, true, false, true);
        this.state = 12;
    }

    public final void onError(Throwable t) { 
        // If neither the current nor the saved state is 17, shows the not-sent text in state 14
        // with a back label; otherwise it returns to the send prompt.
        if (this.state != 17 && previousState!= 17){
            this.resetScreen();		
            this.leftText = "";
            this.rightText = Game.texts[Game.TXT_BACK];
            String message = Game.texts[Game.TXT_NOT_SENT];
            String[] lines = TextUtil.wrap(message, 96, this.font);
            this.textScroller.setLines(lines, true, false, true);
            this.state = 14;
        }
        else
          this.showMessage();
    }

    public final void onSent() {
        // Non-prompt sends show the sent text in state 13. Prompt sends show the service-sent text
        // in state 15 and reset previousState to 0, so a later send is not mistaken for one from
        // the prompt.
        if (this.state != 17 && previousState!= 17){
            this.resetScreen();		
            this.leftText = "";
            this.rightText = Game.texts[Game.TXT_BACK];
            String message = Game.texts[Game.TXT_SENT];
            String[] lines = TextUtil.wrap(message, 96, this.font);
            this.textScroller.setLines(lines, true, false, true);
            this.state = 13;
        }
        else
        {
                this.resetScreen();		
                this.leftText = "";
                this.rightText = Game.texts[Game.TXT_BACK];
                String[] lines = TextUtil.wrap(Game.texts[Game.TXT_SERVICE_SENT], 96
              ,this.font);
                this.textScroller.setLines(lines, true, false, true);
                this.previousState = 0;
                this.state = 15;
        }
    }

    static {
        // One initial flag for each of the 13 main menu rows; the constructor adjusts entries 0,
        // 1, 2, 7 and 10.
        flags = new boolean[]{false, false, true, true, true, true, true, true, false, false, false, true, true};
    }
}
