/*
 * Drives a single-screen state machine for a game's menus, help, score tables, intro text and
 * in-game frame, drawing each state on the shared screen. States change in two steps: requestState
 * only records a pending number, and changeState later makes it current and resets the shared tick
 * and phase counters and per-state fields. paint then dispatches on the current state, but first
 * lets a pending popup take the frame. init must run before initActions, and both before the first
 * paint, because menus draw from the image bank that initActions opens. Scores, unlock flags and
 * item counters go through Device read/write calls and are persisted with Device.save.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Current screen state; -1 until the first request is applied, and paint draws nothing for it.
     */
    static int state;
    /**
     * Pending state from requestState; -1 means no change is pending, so only the last request
     * made before changeState runs takes effect.
     */
    static int nextState = -1;
    static int prevState = -1;
    /**
     * Per-state frame counter, reset to 0 on every state change and reused differently by each
     * screen: blink cycle, first visible help line, menu animation stage, or the intro's scroll x
     * position.
     */
    static int tick;
    static int phase;
    /**
     * Reused per state: highlighted menu row, help tab index, an eight-frame counter while playing
     * (state 16), or the intro's stage (0 wipe, 1 text).
     */
    private int cursor;
    MissionLevel world;
    private Dialogue[] helpTabs;
    static Action idleAction;
    static Action startAction;
    static Action resumeAction;
    static Action exitAction;
    static Action moveAction;
    static Action clickAction;
    static Action confirmAction;
    static Action cancelAction;
    private ResourceBank resources;
    Image digitSheet;
    Image livesDigitSheet;
    /**
     * Toggled between 0 and 1 on the options screen and used as the row of its on/off strip.
     */
    public static int soundFlag = 0;
    /**
     * 0 selects the chapter path, with score table 20 and a four-entry shop; 1 selects the other
     * path, with time table 340 and a two-entry shop.
     */
    public static int mode;
    int animFrame;
    /**
     * Row of the entry most recently written by insertScore or insertTime, or -1 if none;
     * drawScores blinks that row.
     */
    private int insertedRow;
    private int chapter;
    String message;
    /**
     * Intro reveal counter; characters shown are textPos >> 1, so one more appears every second
     * frame.
     */
    private int textPos;
    /**
     * Twenty characters read in four-character groups, one per chapter row in drawChapterSelect (i
     * * 4 to i * 4 + 4).
     */
    public String titleString = "\u5b50\u9f99\u51fa\u5c71\u521d\u9732\u950b\u8292\u67aa\u738b\u4e89\u9738\u957f\u5742\u5761\u4e0a\u957f\u5742\u5761\u4e0b";
    public Popup popup;

    /**
     * Starts in state -1, so nothing is drawn until a state is requested and applied.
     */
    public GameScreen(final Device device) {
        state = -1;
    }

    /**
     * Device.reset runs before the first-run check so the byte at 1 is read from current storage.
     * Byte 1 is 0 only before the defaults are written, and it is set to 1 in the same block, so
     * the defaults are written and saved once.
     */
    public final void init() {
        Device.reset();
        if (Device.readByte(1) == 0) {
            Device.writeByte((byte) 1, 1);
            Device.writeValue(160, 676, 0);
            Device.writeByte((byte) 1, 657);
            Device.writeByte((byte) 0, 737);
            Device.writeByte((byte) 1, 753);
            Device.writeByte((byte) 1, 769);
            Device.save();
        }
        this.popup = new Popup(this);
        this.world = new MissionLevel(this);
        this.world.init();
        // One bank supplies popup data, actor data, background, two digit sheets, three help texts
        // and the world dialogue, each from a bare openStream or loadImage call. Reordering these
        // calls would hand each loader another entry's data.
        final ResourceBank openResource = new ResourceBank('r', 0, 0);
        this.popup.loadResources(openResource);
        Actor.loadData(openResource.openStream());
        this.world.background.load(openResource.openStream());
        this.digitSheet = openResource.loadImage();
        this.livesDigitSheet = openResource.loadImage();
        this.helpTabs = new Dialogue[3];
        for (int i = 0; i < 3; ++i) {
            this.helpTabs[i] = new Dialogue(openResource.openStream());
        }
        this.world.dialogue = new Dialogue(openResource.openStream());
        openResource.close();
        (this.world.levelFiles = new ResourceBank('m', 0, 0)).close();
    }

    /**
     * The 's' bank becomes both this screen's image source and the world's imageBank, so menus and
     * world rendering share one set of images.
     */
    public final void initActions() {
        (this.resources = new ResourceBank('s', 35, 17)).close();
        this.world.imageBank = this.resources;
        GameScreen.idleAction = new Action(0);
        GameScreen.startAction = new Action(101);
        GameScreen.resumeAction = new Action(102);
        GameScreen.exitAction = new Action(3);
        GameScreen.moveAction = new Action(4);
        GameScreen.clickAction = new Action(5);
        GameScreen.confirmAction = new Action(6);
        // constructed without keeping a reference
        new Action(7);
        GameScreen.cancelAction = new Action(108);
        Startup.init();
    }

    /**
     * Called once per frame, outside paint, to apply a pending state. prevState is kept so help,
     * options and pause can return to whichever screen opened them. tick and phase restart at 0,
     * which is what every entry animation below counts from.
     */
    public final void changeState() {
        if (GameScreen.nextState < 0) {
            return;
        }
        GameScreen.prevState = GameScreen.state;
        GameScreen.state = GameScreen.nextState;
        GameScreen.nextState = -1;
        GameScreen.tick = 0;
        GameScreen.phase = 0;
        // Only the listed states need extra setup. For example, state 2 also clears insertedRow so
        // a later score screen shows no blinking row until a new entry is inserted.
        switch (GameScreen.state) {
            case 0: {
                Device.setAction(GameScreen.idleAction);
                break;
            }
            case 2: {
                this.cursor = 0;
                this.insertedRow = -1;
                break;
            }
            case 3:
            case 4:
            case 20:
            case 24:
            case 32: {
                this.cursor = 0;
                break;
            }
            case 5: {
                Device.pushAction(GameScreen.exitAction);
                break;
            }
            // Entering state 19 in mode 0 stores 1 into the same slot that init seeds with 160 and
            // that the game menu's quit path fills from player.attrs[8].
            case 19: {
                if (GameScreen.mode == 0) {
                    Device.writeValue(1, 676, 0);
                    Device.save();
                    break;
                }
                break;
            }
            case 10: {
                this.chapter = 0;
                break;
            }
            case 21: {
                if (GameScreen.mode == 0) {
                    // A mission whose code in hudCodes is 'x' skips the save. The state has
                    // already switched by this point, so the early return only skips the write.
                    final char missionCode = this.world.hudCodes.charAt(this.world.missionIndex);
                    if (missionCode == 'x') {
                        return;
                    }
                    Device.writeValue(this.world.player.attrs[8], 676, 0);
                    Device.save();
                    break;
                }
                break;
            }
            case 16:
            case 17:
            case 18: {
                break;
            }
        }
    }

    /**
     * Deferred: the change happens at the next changeState, so the rest of the current frame still
     * runs and draws under the old state.
     */
    public static void requestState(final int nextState) {
        GameScreen.nextState = nextState;
    }

    /**
     * Anchor 20 is TOP|LEFT and 24, used by drawRightLabel, is TOP|RIGHT, so both labels sit on
     * the same baseline row at opposite edges.
     */
    public static void drawLeftLabel(final String s, final int color) {
        Device.screen.setColor(color);
        Device.screen.drawString(s, 6, 301, 20);
    }

    public static void drawRightLabel(final String s, final int color) {
        Device.screen.setColor(color);
        Device.screen.drawString(s, 234, 301, 24);
    }

    /**
     * Anchor 17 is TOP|HCENTER, so softkey icons are centred on x 220 (right) or 20 (left).
     */
    private static void drawRightSoftkey(final ResourceBank resourceBank, final int index) {
        Device.screen.drawImage(resourceBank.getImage(index), 220, 306, 17);
    }

    private static void drawLeftSoftkey(final ResourceBank resourceBank, final int index) {
        Device.screen.drawImage(resourceBank.getImage(index), 20, 306, 17);
    }

    /**
     * Called each frame; besides drawing, each state's handler reads Device.currentKey and may
     * call requestState, so input is handled here too.
     */
    public final void paint(final Graphics graphics) {
        if (Popup.pendingCount > 0) {
            if (this.popup.paint(graphics)) {
                return;
            }
            // Reached when the popup is pending but its paint returned false. Resetting the keys
            // to the no-key value 268435455 stops the key that closed the popup from also acting
            // on the screen underneath.
            Device.heldKey = 268435455;
            Device.currentKey = 268435455;
            Device.lastKeyTime = 0;
        }
        switch (GameScreen.state) {
            case 0: {
                this.drawTitle();
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                this.drawSelectMenu(graphics);
                return;
            }
            case 3: {
                this.drawOptions(graphics);
                return;
            }
            case 4: {
                this.drawHelp(graphics);
                return;
            }
            case 5: {
                this.drawFinalScores(graphics);
                return;
            }
            case 6: {
                this.drawPauseMenu(graphics);
                return;
            }
            case 7: {
                this.drawSoundPrompt(graphics);
                break;
            }
            case 9: {
                return;
            }
            case 10: {
                this.drawChapterSelect(graphics);
                return;
            }
            case 16: {
                this.world.update();
                this.world.handleInput();
                this.world.renderFrame(graphics);
                ++this.cursor;
                this.cursor &= 0x7;
                // cursor counts 0 to 7, so the softkey icons drop by one pixel on 2 of every 8
                // frames.
                graphics.drawImage(this.resources.getImage(1), 12, 307 + ((this.cursor < 2) ? 1 : 0), 20);
                if (GameScreen.mode == 0) {
                    graphics.drawImage(this.resources.getImage(2), 218, 307 + ((this.cursor < 2) ? 1 : 0), 20);
                    return;
                }
                break;
            }
            case 17: {
                return;
            }
            // State 18 shows nothing and goes straight to the main menu on the next changeState.
            case 18: {
                requestState(2);
                return;
            }
            case 19: {
                endGame();
                return;
            }
            case 20: {
                this.drawGameMenu(graphics);
                return;
            }
            // Runs on every frame spent in state 21, asking the world to load the mission after
            // the current one.
            case 21: {
                this.nextStep();
                return;
            }
            case 22: {
                this.world.drawMessageOverlay(graphics);
                return;
            }
            case 23: {
                this.world.playTransition(graphics);
                return;
            }
            case 24: {
                this.drawIntro(graphics);
                return;
            }
            case 25: {
                this.drawConfirm(graphics);
                return;
            }
            case 32: {
                this.drawShop(graphics);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Any key other than the no-key value 268435455 leaves for the main menu. Keys are cleared
     * first so the same press is not read again there.
     */
    private void drawTitle() {
        if (Device.currentKey != 268435455) {
            Device.clearKeys();
            requestState(2);
        }
        drawHeader(Device.screen, true);
        // tick cycles 0 to 7, so the prompt shows for four frames and hides for four.
        if (GameScreen.tick < 4) {
            drawOutlinedString(Device.screen, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 119, 266, 17, 0, 16777215);
        }
        ++GameScreen.tick;
        GameScreen.tick &= 0x7;
    }

    /**
     * tick is the first visible line of the current tab. Left and right change tab and reset the
     * scroll; up and down scroll one line.
     */
    private void drawHelp(final Graphics graphics) {
        final int length = this.helpTabs[this.cursor].lineCount;
        // For the up and down keys, a held key is copied into currentKey so scrolling repeats
        // while the key stays down. Tab switching still needs a fresh press.
        switch (Device.heldKey) {
            case -2:
            case -1:
            case 50:
            case 56: {
                Device.currentKey = Device.heldKey;
                break;
            }
        }
        switch (Device.currentKey) {
            case -7: {
                requestState(GameScreen.prevState);
                break;
            }
            case -4:
            case 54: {
                GameScreen.tick = 0;
                Device.pushAction(GameScreen.moveAction);
                this.cursor = Device.stepForward(this.cursor, 3, false);
                break;
            }
            case -3:
            case 52: {
                Device.pushAction(GameScreen.moveAction);
                this.cursor = Device.stepBack(this.cursor, 3, false);
                GameScreen.tick = 0;
                break;
            }
            case -2:
            case 56: {
                if (GameScreen.tick + 10 < length) {
                    ++GameScreen.tick;
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                if (GameScreen.tick > 0) {
                    --GameScreen.tick;
                    break;
                }
                break;
            }
        }
        Device.setBackground(3758955);
        graphics.drawImage(this.resources.getImage(28), 0, 0, 20);
        graphics.drawImage(this.resources.getImage(27), 0, 270, 20);
        // The tab highlight is centred at x 60, 120 or 180 for tabs 0, 1 and 2.
        graphics.drawImage(this.resources.getImage(6), 60 + this.cursor * 60, 26, 17);
        graphics.drawImage(this.resources.getImage(7), 120, 30, 17);
        int y = 72;
        graphics.setColor(13230298);
        int line = GameScreen.tick;
        int shown = 0;
        // at most ten lines per page
        while (line < length && shown < 10) {
            graphics.drawString(this.helpTabs[this.cursor].getText(line), 10, y, 20);
            y += 18;
            ++line;
            ++shown;
        }
        // phase cycles 0 to 3, so phase >> 1 alternates images 13 and 14 every two frames for the
        // scroll arrows.
        ++GameScreen.phase;
        GameScreen.phase &= 0x3;
        if (GameScreen.tick > 0) {
            Device.drawSpriteFlipped(this.resources.getImage(5), 230, 72, 0);
            Device.drawSpriteFlipped(this.resources.getImage(13 + (GameScreen.phase >> 1)), 226, 91, 0);
        }
        // line is one past the last drawn line, so the down arrow appears only when text remains
        // below the page.
        if (line < length) {
            Device.drawSprite(this.resources.getImage(5), 230, 236, 20);
            Device.drawSprite(this.resources.getImage(13 + (GameScreen.phase >> 1)), 226, 239, 20);
        }
        drawRightSoftkey(this.resources, 15);
    }

    /**
     * choice is computed from this frame's key alone and acted on only once the entry animation is
     * over, so presses made during the animation are dropped.
     */
    private void drawSelectMenu(final Graphics graphics) {
        int choice = -1;
        switch (Device.currentKey) {
            case -6:
            case -5:
            case 53: {
                // menu entries are packed as 4-bit indices
                choice = (274960 >> this.cursor * 4 & 0xF);
                break;
            }
            case -2:
            case 56: {
                Device.pushAction(GameScreen.moveAction);
                this.cursor = Device.stepForward(this.cursor, 5, true);
                break;
            }
            case -1:
            case 50: {
                Device.pushAction(GameScreen.moveAction);
                this.cursor = Device.stepBack(this.cursor, 5, true);
                break;
            }
        }
        this.drawHeader(Device.screen, false);
        // Entry animation staged by tick. Stage 0 runs two frames, with the bar sliding in at x =
        // 240 * phase >> 2 (0, then 60). Stage 1 runs four frames of jiggle. Stage 2 lasts one
        // frame. Stage 3 spreads the five rows and then takes input.
        if (GameScreen.tick == 0) {
            if (GameScreen.phase == 0) {
                Device.pushAction(GameScreen.clickAction);
            }
            // The click sound is pushed once, on the very first frame (phase 0), before phase
            // advances.
            graphics.drawImage(this.resources.getImage(12), 240 * GameScreen.phase >> 2, 151, 17);
            graphics.drawImage(this.resources.getImage(9), 120, 150, 17);
            ++GameScreen.phase;
            if (GameScreen.phase == 2) {
                GameScreen.phase = 0;
                ++GameScreen.tick;
            }
        }
        else if (GameScreen.tick == 1) {
            graphics.drawImage(this.resources.getImage(12), 120, 151, 17);
            // On odd phases the highlight shifts 8 pixels left ((phase & 1) << 3), giving a shake.
            graphics.drawImage(this.resources.getImage(9), 120 - ((GameScreen.phase & 0x1) << 3), 150, 17);
            if (GameScreen.phase < 2) {
                graphics.drawImage(this.resources.getImage(11), 157, 134, 20);
            }
            ++GameScreen.phase;
            if (GameScreen.phase == 4) {
                GameScreen.phase = 0;
                ++GameScreen.tick;
            }
        }
        else {
            graphics.drawImage(this.resources.getImage(12), 120, 151, 17);
            if (GameScreen.tick == 2) {
                ++GameScreen.tick;
            }
            else {
                // Each row's label is a 110x14 slice of image 8, taken at y = index * 14 from the
                // same packed table that gives choice.
                int y = 150;
                for (int i = 0; i < 5; ++i) {
                    graphics.drawImage(this.resources.getImage((this.cursor == i) ? 9 : 10), 120, y, 17);
                    Device.drawRegion(this.resources.getImage(8), 65, y + 13, 0, (274960 >> i * 4 & 0xF) * 14, 110, 14);
                    // Row spacing grows 0, 7, 14, 21 pixels over phases 0 to 3, then stays 28, so
                    // the rows open out from one stack.
                    y += ((GameScreen.phase < 4) ? (7 * GameScreen.phase) : 28);
                }
                ++GameScreen.phase;
                // After the increment this first holds on the fifth spread frame, the one drawn
                // with phase 4; from then on a press selects.
                if (GameScreen.phase > 4) {
                    switch (choice) {
                        case 0: {
                            GameScreen.mode = 0;
                            this.chapter = 0;
                            requestState(10);
                            break;
                        }
                        case 1: {
                            // This counter is (916, 3), which useItem raises by one each time item
                            // 3 is used; while it is 0 the option only shows popup 3.
                            if (Device.readValue(916, 3) > 0) {
                                GameScreen.mode = 1;
                                requestState(25);
                            }
                            else {
                                this.popup.show(3, false, false);
                            }
                            break;
                        }
                        case 2: {
                            requestState(3);
                            break;
                        }
                        case 3: {
                            requestState(4);
                            break;
                        }
                        case 4: {
                            Device.exitGame();
                            break;
                        }
                    }
                }
            }
            graphics.drawImage(this.resources.getImage(13 + (GameScreen.phase >> 1 & 0x1)), 168, 152, 20);
        }
    }

    /**
     * The menu key (-7) leaves to the main menu and the select keys return to prevState, the state
     * that opened the pause screen.
     */
    private void drawPauseMenu(final Graphics graphics) {
        switch (Device.currentKey) {
            case -7: {
                requestState(2);
                break;
            }
            case -6:
            case -5:
            case 53: {
                requestState(GameScreen.prevState);
                break;
            }
        }
        graphics.setColor(3758955);
        graphics.fillRect(0, 142, 240, 20);
        graphics.fillRect(0, 299, 240, 20);
        graphics.setColor(13230298);
        graphics.drawString("\u6682        \u505c", 120, 143, 17);
        drawLeftLabel("\u7ee7\u7eed", 0);
        drawRightLabel("\u9000\u51fa", 0);
    }

    /**
     * -7 turns volume off and the select keys set the maximum 80 used by the options screen; both
     * then go to the title.
     */
    private void drawSoundPrompt(final Graphics graphics) {
        Device.setBackground(0);
        switch (Device.currentKey) {
            case -7: {
                Device.volume = 0;
                requestState(0);
                break;
            }
            case -6:
            case -5:
            case 53: {
                Device.volume = 80;
                requestState(0);
                break;
            }
        }
        graphics.setColor(16777215);
        graphics.drawImage(this.resources.getImage(9), 120, 129, 17);
        graphics.drawImage(this.resources.getImage(0), 120, 142, 17);
        drawLeftSoftkey(this.resources, 17);
        drawRightSoftkey(this.resources, 16);
    }

    /**
     * Draws four copies offset by one pixel in the first colour, then the text itself in the
     * second on top, giving a one-pixel outline.
     */
    private static void drawOutlinedString(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int color, final int color2) {
        graphics.setColor(color);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(color2);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * image is a vertical strip of digit cells, each digitHeight tall. Each character is drawn
     * with the strip shifted up by (char - '0') cells, and a clip the width of the number shows
     * only one cell. Returns the left x after anchor adjustment.
     */
    public static int drawNumber(final Graphics graphics, final Image image, int x, final int y, final int value, final int minDigits, final boolean zeroPad, final int anchor, final int digitWidth, final int digitHeight) {
        String text = Long.toString(value);
        int length = text.length();
        if (minDigits > length) {
            // Padding '@' is 16 above '0', so padded positions draw cell 16 of the strip. If
            // minDigits - length exceeds 16, substring throws StringIndexOutOfBoundsException.
            text = ((zeroPad ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, minDigits - length) + text);
            length = minDigits;
        }
        // Masking with 0xD keeps only HCENTER (1), LEFT (4) and RIGHT (8). For example, value 42,
        // six digits, space padding and width 7 with anchor 17 gives "@@@@42", and x = 120 - (42
        // >> 1) = 99.
        switch (anchor & 0xD) {
            case 1: {
                x -= (digitWidth * length >> 1);
                break;
            }
            case 8: {
                x -= digitWidth * length;
                break;
            }
        }
        final int startX = x;
        graphics.setClip(x, y, digitWidth * length, digitHeight);
        for (int i = 0; i < length; ++i) {
            graphics.drawImage(image, x, y - (text.charAt(i) - '0') * digitHeight, 20);
            x += digitWidth;
        }
        // Resets the clip to the full 240x320 area, replacing any clip the caller had set.
        graphics.setClip(0, 0, 240, 320);
        return startX;
    }

    /**
     * The logo is drawn on graphics, but the background fill and the footer always use
     * Device.screen.
     */
    private void drawHeader(final Graphics graphics, final boolean showFooter) {
        Device.setBackground(792611);
        if (showFooter) {
            Device.screen.drawImage(this.resources.getImage(34), 0, 320, 36);
        }
        // animFrame cycles 0 to 5, and >> 1 shows images 31, 32 and 33 for two frames each.
        this.animFrame = (this.animFrame + 1) % 6;
        graphics.drawImage(this.resources.getImage(31 + (this.animFrame >> 1)), 43, 35, 20);
        graphics.drawImage(this.resources.getImage(30), 32, 32, 20);
    }

    /**
     * In-game menu drawn over the current world frame. It uses the same select, move and spread
     * scheme as drawSelectMenu but its own packed table, so choice values differ from that menu's.
     */
    private void drawGameMenu(final Graphics graphics) {
        int choice = -1;
        switch (Device.currentKey) {
            case -6:
            case -5:
            case 53: {
                choice = (275032 >> this.cursor * 4 & 0xF);
                break;
            }
            case -2:
            case 56: {
                Device.pushAction(GameScreen.moveAction);
                this.cursor = Device.stepForward(this.cursor, 5, true);
                break;
            }
            case -1:
            case 50: {
                Device.pushAction(GameScreen.moveAction);
                this.cursor = Device.stepBack(this.cursor, 5, true);
                break;
            }
        }
        // Dirty actors are unhidden so renderFrame shows them behind the menu; other actors keep
        // their hidden flag.
        for (int i = 0; i < 64; ++i) {
            if (this.world.actors[i].dirty) {
                this.world.actors[i].hidden = false;
            }
        }
        this.world.renderFrame(graphics);
        int y = 90;
        ++GameScreen.tick;
        GameScreen.tick &= 0x3;
        for (int j = 0; j < 5; ++j) {
            graphics.drawImage(this.resources.getImage((this.cursor == j) ? 9 : 10), 120, y, 17);
            // The two tables differ only in their lowest four bits, so tick (0 to 3) makes only
            // the first row's label switch every two frames. choice always reads the second table.
            Device.drawRegion(this.resources.getImage(8), 65, y + 13, 0, (((GameScreen.tick < 2) ? 275036 : 275032) >> j * 4 & 0xF) * 14, 110, 14);
            y += ((GameScreen.phase < 4) ? (7 * GameScreen.phase) : 28);
        }
        ++GameScreen.phase;
        drawLeftSoftkey(this.resources, 18);
        // Leaving for the main menu stores player.attrs[8] in mode 0 and releases world resources
        // first, so re-entering play must load again.
        if (GameScreen.phase > 4) {
            switch (choice) {
                case 2: {
                    requestState(3);
                    break;
                }
                case 3: {
                    requestState(4);
                    break;
                }
                case 4: {
                    if (GameScreen.mode == 0) {
                        Device.writeValue(this.world.player.attrs[8], 676, 0);
                        Device.save();
                    }
                    this.world.releaseResources();
                    requestState(2);
                    break;
                }
                case 5: {
                    requestState(16);
                    break;
                }
                case 8: {
                    requestState(32);
                    break;
                }
            }
        }
    }

    /**
     * Keeps a descending table of five rows. A higher new value takes a row, and the displaced
     * value is carried down and the last one falls off.
     */
    public final void insertScore(int storeValue) {
        this.insertedRow = -1;
        for (int i = 0; i < 5; ++i) {
            final int readValue = Device.readValue(20, i);
            // The strict comparison keeps an equal existing score above the new one. For example,
            // 90,70,50,30,10 plus 60 gives 90,70,60,50,30 with insertedRow 2; a value below all
            // rows changes nothing and leaves insertedRow at -1.
            if (readValue < storeValue) {
                Device.writeValue(storeValue, 20, i);
                storeValue = readValue;
                if (this.insertedRow < 0) {
                    this.insertedRow = i;
                }
            }
        }
        Device.save();
    }

    /**
     * Ascending counterpart for the time table: lower is better, and a stored 0 counts as an empty
     * row that any value takes.
     */
    public final void insertTime(int storeValue) {
        this.insertedRow = -1;
        for (int i = 0; i < 5; ++i) {
            final int readValue = Device.readValue(340, i);
            // For example, 12,30,0,0,0 plus 20 writes 20 into row 1. The carried 30 then fills row
            // 2, and the carried 0 passes on through the empty rows.
            if (readValue > storeValue || readValue == 0) {
                Device.writeValue(storeValue, 340, i);
                storeValue = readValue;
                if (this.insertedRow < 0) {
                    this.insertedRow = i;
                }
            }
        }
        Device.save();
    }

    /**
     * table is 20 or 340, the tables written by insertScore and insertTime. Returns false until
     * the row spread animation is done, so callers ignore keys until then.
     */
    private boolean drawScores(final Graphics graphics, final int table) {
        Device.setBackground(792611);
        graphics.drawImage(this.resources.getImage(21), 32, 32, 20);
        graphics.drawImage(this.resources.getImage(12), 120, 151, 17);
        int y = 150;
        // tick cycles 0 to 7; the inserted row is hidden on frames 0 to 2 and shown on the other
        // five.
        GameScreen.tick++;
        GameScreen.tick &= 0x7;
        for (int i = 0; i < 5; ++i) {
            graphics.drawImage(this.resources.getImage(9), 120, y, 17);
            // the newly inserted entry blinks
            if (this.insertedRow != i || GameScreen.tick >= 3) {
                drawNumber(graphics, this.digitSheet, 120, y + 15, Device.readValue(table, i), 6, false, 17, 7, 10);
            }
            y += (GameScreen.phase < 4) ? (7 * GameScreen.phase) : 28;
        }
        ++GameScreen.phase;
        graphics.drawImage(this.resources.getImage(13 + (GameScreen.phase >> 1 & 0x1)), 168, 152, 20);
        drawRightSoftkey(this.resources, 15);
        // True from the frame drawn with phase 4 onward, matching the menus' input gate.
        return GameScreen.phase > 4;
    }

    /**
     * Shown before a level starts. After the animation, select pushes the confirm sound and starts
     * the level looked up for the current chapter; -7 returns to the main menu.
     */
    private void drawConfirm(final Graphics graphics) {
        if (this.drawScores(graphics, (GameScreen.mode == 0) ? 20 : 340)) {
            switch (Device.currentKey) {
                case -7: {
                    requestState(2);
                    break;
                }
                case -6:
                case -5:
                case 53: {
                    Device.pushAction(GameScreen.confirmAction);
                    // The level is the chapter's four-bit entry in the same packed table
                    // drawChapterSelect uses for its unlock check.
                    this.world.startLevel(619825 >> this.chapter * 4 & 0xF);
                    break;
                }
            }
        }
        drawLeftSoftkey(this.resources, 20);
        drawRightSoftkey(this.resources, 15);
    }

    /**
     * Entering state 5 pushed the exit action in changeState; here any of the four keys returns to
     * the main menu once the animation ends.
     */
    private void drawFinalScores(final Graphics graphics) {
        if (this.drawScores(graphics, (GameScreen.mode == 0) ? 20 : 340)) {
            switch (Device.currentKey) {
                case -7:
                case -6:
                case -5:
                case 53: {
                    requestState(2);
                    break;
                }
            }
        }
    }

    /**
     * Row 0 is volume, in steps of 16 between 0 and 80; row 1 is the soundFlag toggle. Changes
     * apply at once, and confirm or -7 returns to prevState.
     */
    private void drawOptions(final Graphics graphics) {
        this.drawHeader(Device.screen, false);
        graphics.drawImage(this.resources.getImage((this.cursor == 0) ? 9 : 10), 120, 190, 17);
        graphics.drawImage(this.resources.getImage((this.cursor == 1) ? 9 : 10), 120, 230, 17);
        graphics.drawImage(this.resources.getImage(25), 74, 203, 20);
        // volume / 16 picks one of six 15-pixel meter rows, 0 to 5; for example, volume 48 shows
        // row 3.
        Device.drawRegion(this.resources.getImage(24), 125, 203, 0, 15 * (Device.volume / 16), 29, 15);
        Device.drawRegion(this.resources.getImage(23), 121, 243, 0, 14 * GameScreen.soundFlag, 38, 14);
        // The pointer sits at y 206 or 246, lining up with the row images at 190 and 230.
        graphics.drawImage(this.resources.getImage(22), 140, 206 + this.cursor * 40, 17);
        drawRightSoftkey(this.resources, 15);
        switch (Device.currentKey) {
            case -7:
            case -6:
            case -5:
            case 53: {
                requestState(GameScreen.prevState);
                break;
            }
            case -4:
            case 54: {
                switch (this.cursor) {
                    case 0: {
                        // Clamped rather than wrapped: from 80, one step right gives 96, which is
                        // set back to 80.
                        Device.volume += 16;
                        if (Device.volume > 80) {
                            Device.volume = 80;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        GameScreen.soundFlag = 1 - GameScreen.soundFlag;
                        break;
                    }
                }
                Device.pushAction(GameScreen.moveAction);
                break;
            }
            case -3:
            case 52: {
                switch (this.cursor) {
                    case 0: {
                        Device.volume -= 16;
                        if (Device.volume < 0) {
                            Device.volume = 0;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        GameScreen.soundFlag = 1 - GameScreen.soundFlag;
                        break;
                    }
                }
                Device.pushAction(GameScreen.moveAction);
                break;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                // Moving between rows only works when options was opened from the main menu; from
                // elsewhere cursor stays 0, so only volume can change.
                if (GameScreen.prevState == 2) {
                    this.cursor = 1 - this.cursor;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Relies on world.missionIndex still naming the finished mission, so the next one is index +
     * 1.
     */
    private void nextStep() {
        this.world.loadMission(this.world.missionIndex + 1);
    }

    /**
     * Two stages keyed by cursor: a wipe, then vertical text scrolling. Returns true when the text
     * has left the screen or a confirm or -7 key is pressed.
     */
    private boolean drawTextScroll(final Graphics graphics) {
        switch (this.cursor) {
            // Only dirty actors are shown, and every other actor is hidden, for the frame under
            // the wipe.
            case 0: {
                for (int i = 0; i < 64; ++i) {
                    if (this.world.actors[i].dirty) {
                        this.world.actors[i].hidden = false;
                    }
                    else {
                        this.world.actors[i].hidden = true;
                    }
                }
                this.world.renderWorld(graphics, false);
                // phase grows 20, 60, 140, 300, so the black band from the right edge covers the
                // screen on the fourth frame and the text stage begins.
                GameScreen.phase += 10;
                GameScreen.phase *= 2;
                graphics.setColor(0);
                graphics.fillRect(240 - GameScreen.phase, 0, GameScreen.phase, 320);
                graphics.drawImage(this.resources.getImage(28), 0, 0, 20);
                graphics.drawImage(this.resources.getImage(27), 0, 270, 20);
                // Stage 1 setup: world resources are released, the first column starts at x 186,
                // and textPos starts at 1.
                if (GameScreen.phase > 240) {
                    this.world.releaseResources();
                    this.cursor = 1;
                    GameScreen.tick = 186;
                    GameScreen.phase = 0;
                    this.textPos = 1;
                }
                break;
            }
            case 1: {
                Device.setBackground(0);
                graphics.drawImage(this.resources.getImage(28), 0, 0, 20);
                graphics.drawImage(this.resources.getImage(27), 0, 270, 20);
                graphics.setColor(16777215);
                // An empty message clamps textPos to 0, draws nothing and ends the intro on its
                // first text frame.
                final int length = this.message.length();
                int x = GameScreen.tick;
                int y = 72;
                // textPos is capped at twice the length, so the reveal stops once every character
                // is shown.
                ++this.textPos;
                if (this.textPos > length << 1) {
                    this.textPos = length << 1;
                }
                boolean nothingDrawn = true;
                // text runs in columns of nine characters, right to left
                int i = 0;
                // Column k starts at x = tick - 18k. Columns whose x is at or beyond 240 are
                // skipped whole, and drawing stops at the first column wholly left of 0.
                while (i < this.textPos >> 1) {
                    // Columns are only skipped at their start, since x changes only at multiples
                    // of nine characters; i += 9 then lands on the next column's first character.
                    if (x >= 240) {
                        i += 9;
                        x -= 18;
                        continue;
                    }
                    if (x + 18 <= 0) {
                        break;
                    }
                    nothingDrawn = false;
                    graphics.drawChar(this.message.charAt(i), x, y, 20);
                    ++i;
                    if (i % 9 == 0) {
                        x -= 18;
                        y = 72;
                    }
                    else {
                        y += 18;
                    }
                }
                // Once more than nine half-steps have passed (the fifth character shown), tick
                // grows by one each frame and every column drifts one pixel to the right.
                if (this.textPos > 9) {
                    ++GameScreen.tick;
                }
                // True once every revealed column lies at or beyond x 240, which ends the intro
                // without a key press.
                if (nothingDrawn) {
                    return true;
                }
                drawRightSoftkey(this.resources, 19);
                switch (Device.currentKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When the intro finishes or is skipped, state 21 takes over and loads the next mission.
     */
    private void drawIntro(final Graphics graphics) {
        if (this.drawTextScroll(graphics)) {
            requestState(21);
        }
    }

    /**
     * State 19 clears the screen to black and returns to the main menu; any save for mode 0 was
     * already done in changeState.
     */
    private static void endGame() {
        Device.setBackground(0);
        requestState(2);
    }

    /**
     * Same staged entry animation as drawSelectMenu, drawn 50 pixels higher. Here keys are read
     * only inside the phase > 4 branch, so moves as well as selects wait for the animation.
     */
    private void drawChapterSelect(final Graphics graphics) {
        this.drawHeader(Device.screen, false);
        // chapter is reset to 0 by changeState (case 10) and by the main menu's first option; it
        // wraps over five rows.
        if (GameScreen.tick == 0) {
            if (GameScreen.phase == 0) {
                Device.pushAction(GameScreen.clickAction);
            }
            graphics.drawImage(this.resources.getImage(12), 240 * GameScreen.phase >> 2, 101, 17);
            graphics.drawImage(this.resources.getImage(9), 120, 100, 17);
            ++GameScreen.phase;
            if (GameScreen.phase == 2) {
                GameScreen.phase = 0;
                ++GameScreen.tick;
            }
        }
        else if (GameScreen.tick == 1) {
            graphics.drawImage(this.resources.getImage(12), 120, 101, 17);
            graphics.drawImage(this.resources.getImage(9), 120 - ((GameScreen.phase & 0x1) << 3), 100, 17);
            if (GameScreen.phase < 2) {
                graphics.drawImage(this.resources.getImage(11), 157, 84, 20);
            }
            ++GameScreen.phase;
            if (GameScreen.phase == 4) {
                GameScreen.phase = 0;
                ++GameScreen.tick;
            }
        }
        else {
            graphics.drawImage(this.resources.getImage(12), 120, 101, 17);
            if (GameScreen.tick == 2) {
                ++GameScreen.tick;
            }
            else {
                // Each chapter's required level is its four-bit entry in 619825; the byte at 657,
                // seeded to 1 by init, is the highest one allowed.
                final int level = 619825 >> this.chapter * 4 & 0xF;
                final byte unlocked = Device.readByte(657);
                int y = 100;
                for (int i = 0; i < 5; ++i) {
                    graphics.drawImage(this.resources.getImage((this.chapter == i) ? 9 : 10), 120, y, 17);
                    // Locked chapters use the second text colour, and the outline colour is the
                    // same for all rows.
                    drawOutlinedString(graphics, this.titleString.substring(i * 4, i * 4 + 4), 120, y + 11, 17, 1639685, ((619825 >> i * 4 & 0xF) <= unlocked) ? 15355136 : 8878676);
                    y += ((GameScreen.phase < 4) ? (7 * GameScreen.phase) : 28);
                }
                ++GameScreen.phase;
                if (GameScreen.phase > 4) {
                    switch (Device.currentKey) {
                        case -7: {
                            requestState(2);
                            break;
                        }
                        case -6:
                        case -5:
                        case 53: {
                            // A locked chapter ignores select, leaving the player on this screen.
                            if (level <= unlocked) {
                                requestState(25);
                                break;
                            }
                            break;
                        }
                        case -2:
                        case 56: {
                            Device.pushAction(GameScreen.moveAction);
                            this.chapter = Device.stepForward(this.chapter, 5, true);
                            break;
                        }
                        case -1:
                        case 50: {
                            Device.pushAction(GameScreen.moveAction);
                            this.chapter = Device.stepBack(this.chapter, 5, true);
                            break;
                        }
                    }
                }
            }
            graphics.drawImage(this.resources.getImage(13 + (GameScreen.phase >> 1 & 0x1)), 168, 102, 20);
        }
        drawLeftSoftkey(this.resources, 20);
        drawRightSoftkey(this.resources, 15);
    }

    /**
     * entries is a packed table of four-bit choices and count the rows shown: four in mode 0, two
     * in mode 1. The cursor wraps within count, so a mode 1 cursor never reads the upper entries.
     */
    private void drawShop(final Graphics graphics) {
        final int entries = (GameScreen.mode == 0) ? 23465 : 89;
        final int count = (GameScreen.mode == 0) ? 4 : 2;
        int choice = -1;
        switch (Device.currentKey) {
            case -6:
            case -5:
            case 53: {
                choice = (entries >> this.cursor * 4 & 0xF);
                break;
            }
            case -2:
            case 56: {
                Device.pushAction(GameScreen.moveAction);
                this.cursor = Device.stepForward(this.cursor, count, true);
                break;
            }
            case -1:
            case 50: {
                Device.pushAction(GameScreen.moveAction);
                this.cursor = Device.stepBack(this.cursor, count, true);
                break;
            }
        }
        for (int i = 0; i < 64; ++i) {
            if (this.world.actors[i].dirty) {
                this.world.actors[i].hidden = false;
            }
        }
        this.world.renderFrame(graphics);
        int y = 90;
        for (int j = 0; j < count; ++j) {
            graphics.drawImage(this.resources.getImage((this.cursor == j) ? 9 : 10), 120, y, 17);
            Device.drawRegion(this.resources.getImage(8), 65, y + 13, 0, (entries >> j * 4 & 0xF) * 14, 110, 14);
            y += ((GameScreen.phase < 4) ? (7 * GameScreen.phase) : 28);
        }
        drawLeftSoftkey(this.resources, 18);
        ++GameScreen.phase;
        // Once the spread finishes, choice 5 resumes play and 9, 10 and 11 open popups 5, 6 and 7;
        // other values do nothing.
        if (GameScreen.phase > 4) {
            switch (choice) {
                case 5: {
                    requestState(16);
                    break;
                }
                case 9: {
                    this.popup.show(5, false, false);
                    break;
                }
                case 10: {
                    this.popup.show(6, false, false);
                    break;
                }
                case 11: {
                    this.popup.show(7, false, false);
                    break;
                }
            }
        }
    }

    /**
     * Every use increments the total at (788, 0) and the per-item counter at (916, item), clears
     * pending popup 0, applies the effect and saves. Item 3 has no effect here beyond its counter,
     * which drawSelectMenu checks.
     */
    public final void useItem(final int item) {
        Device.writeValue(Device.readValue(788, 0) + 1, 788, 0);
        Device.writeValue(Device.readValue(916, item) + 1, 916, item);
        Popup.setPending(0);
        // Lives, health and max health are stored as single bytes at 737, 753 and 769, the slots
        // init seeds; values over 127 wrap when cast to byte.
        switch (item) {
            case 1: {
                ++this.world.lives;
                Device.writeByte((byte)this.world.lives, 737);
                break;
            }
            case 2: {
                // Sets lives to 1 in memory only; unlike item 1, nothing is written back to 737.
                this.world.lives = 1;
                break;
            }
            case 4: {
                ++this.world.health;
                Device.writeByte((byte)this.world.health, 753);
                this.popup.show(4, false, false);
                break;
            }
            case 5: {
                ++this.world.health;
                Device.writeByte((byte)this.world.health, 753);
                break;
            }
            case 6: {
                ++this.world.maxHealth;
                Device.writeByte((byte)this.world.maxHealth, 769);
                break;
            }
            case 7: {
                // Spawns at the player's attrs[2], with a random multiple of 4 as the fourth
                // argument.
                this.world.spawnActor(7, 2, this.world.player.attrs[2], Device.randomInt(0, 18) * 4, 0, 1, 1);
                break;
            }
            case 8: {
                this.world.charge = 80;
                break;
            }
        }
        Device.save();
    }

    /**
     * Counts each call at (852, 0) and clears pending popup 0; only item 4 in mode 0 has a further
     * effect, showing popup 2.
     */
    public final void useSpecial(final int item) {
        Device.writeValue(Device.readValue(852, 0) + 1, 852, 0);
        Popup.setPending(0);
        switch (item) {
            case 4: {
                if (GameScreen.mode == 0) {
                    this.popup.show(2, false, false);
                    break;
                }
                break;
            }
        }
        Device.save();
    }
}
