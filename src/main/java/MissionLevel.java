/*
 * Runs one playable mission. loadMission reads a level file into parallel tables of segments,
 * spawn rows, scenery tiles and tile-animation rules, then spawns the first segment's actors. Each
 * frame, update steps the player and the other actors of a fixed 64-slot pool, resolves hits and
 * scrolls the camera. It releases the next segment only once no blocking actor remains.
 * renderWorld draws five scenery sections with parallax and draws the depth-sorted actors between
 * two of them. drawHud, playTransition and drawMessageOverlay draw gauges, a scripted fly-by and
 * dialogue on top. GameScreen.tick and GameScreen.phase act as shared frame counters for the
 * fly-by and the message panel, and Startup.flags entries pass signals between this class and the
 * event player.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MissionLevel {
    /**
     * Source of HUD and marker images, looked up by index. Nothing in this class assigns it, so it
     * must be set before drawHud runs.
     */
    ResourceBank imageBank;
    /**
     * Filled once in init and indexed by actor type, so any type passed to spawnActor or
     * setDefinition must be below 19.
     */
    ActorDefinition[] actorDefs;
    /**
     * Fixed pool of 64 actors built in init. Slot 0 is the player; the other slots are reused by
     * spawnActor whenever they are inactive.
     */
    Actor[] actors;
    Background background;
    Actor player;
    /**
     * Supplies scene text when missionCodes holds a letter. Nothing here assigns it, so it must be
     * set before loadMission reaches such a code.
     */
    Dialogue dialogue;
    GameScreen game;
    /**
     * Shown on the HUD in mode 0 and raised by pickups in tryPickUp; the total goes to insertScore
     * when the mission list ends.
     */
    int score;
    int lives;
    /**
     * Special-attack gauge. drawHud and handleInput treat 40 and 80 as thresholds: below 40 the
     * attack is unavailable, from 40 to 79 it costs 40, and at 80 or more it uses the whole gauge.
     */
    int charge;
    /**
     * Counts update calls. In modes other than 0 it takes the score's place on the HUD and is
     * passed to insertTime.
     */
    int timer;
    int health;
    int maxHealth;
    /**
     * Segment whose spawn rows were most recently consumed; advanceSegment increments it before
     * reading the next segment.
     */
    private int segmentIndex;
    /**
     * Next spawn row to consume. Rows are taken in file order across all segments,
     * segmentEntryCounts[s] rows for segment s, so this index never rewinds within a mission.
     */
    private int entryIndex;
    private int segmentCount;
    /**
     * Per-segment tables of length segmentCount: width added to levelEndX, number of spawn rows,
     * and the event-player entry started when the segment opens (0 means none).
     */
    private short[] segmentWidths;
    private byte[] segmentEntryCounts;
    private byte[] segmentTriggers;
    private int rowCount;
    /**
     * Per-row spawn tables of length rowCount, all indexed by entryIndex. A negative spawnX value
     * selects a position relative to the camera or the segment instead of an absolute x.
     */
    private byte[] spawnTypes;
    private short[] spawnX;
    private byte[] spawnRow;
    private byte[] spawnFacing;
    private short[] spawnHealth;
    private byte[] spawnProgram;
    private byte[] spawnTag;
    private byte[] spawnScript;
    /**
     * Tile counts of the five scenery sections. sectionStarts holds one extra entry, the total, so
     * section s spans tiles sectionStarts[s] up to but not including sectionStarts[s + 1]. For
     * example, lengths 3,0,5,2,4 give starts 0,3,3,8,10,14.
     */
    private short[] sectionLengths = new short[5];
    private short[] sectionStarts = new short[6];
    private int skyColor;
    public int levelLength;
    /**
     * Parallel scenery tables over every tile of all five sections. tileIds is rewritten in place
     * every frame by cycleValue, so it holds the current animation frame rather than the value
     * loaded from the file.
     */
    private byte[] tileIds;
    private short[] tileLeft;
    private byte[] tileTop;
    private byte[] tileTransforms;
    private Startup eventPlayer;
    private ActorDefinition missionData;
    private Dialogue textTable;
    ResourceBank levelFiles;
    ResourceBank tileImages;
    public int missionIndex;
    /**
     * Image count of each tile set, indexed by the tile-set byte read first from the level file.
     */
    private byte[] tileSetSizes = {0, 21, 40, 31};
    /**
     * One character per mission step. A digit loads a level file, a letter shows a dialogue scene
     * and '=' ends the run. Index 12 is the first '=', which ends the mode 0 sequence, and
     * startLevel sends other modes to index 13, the '7', whose own list ends at index 14.
     */
    private String missionCodes = "021b3c4d5e6f=7=";
    /**
     * Per-mission title selector. A digit d shows the four characters of game.titleString starting
     * at d * 4; 'x' shows no title.
     */
    String hudCodes = "xx0x1x2x3x4xxxx";
    /**
     * Index of the actor whose health bar drawHud shows. Any value of 0 or below hides the bar, so
     * the player in slot 0 never gets one; drawHud resets it to -1 once flashTimer runs out.
     */
    int targetActor;
    int targetHealth;
    int flashTimer;
    /**
     * Health value, on the same 0 to 160 scale as player.attrs[8], up to which drawHud paints the
     * damage flash while damageFlashTimer counts down.
     */
    int pendingDamage;
    int damageFlashTimer;
    private int colorPhase;
    private int blinkTimer;
    /**
     * Tier colours for the target health bar: each 100 points of targetHealth moves one entry
     * along.
     */
    private int[] colorPalette = {0, 0xffff00, 0xff00, 0xffff, 0xff00ff, 0xff, 0xffffff};
    /**
     * Counts renderWorld calls and sets the pace of the tile-animation rules. loadMission resets
     * it to 0.
     */
    private int frameTick;
    private int ruleCount;
    /**
     * Tile-animation rules: ids from ruleMin to ruleMax advance by one on frames where frameTick
     * is a multiple of ruleModulus.
     */
    private byte[] ruleMin;
    private byte[] ruleMax;
    private byte[] ruleModulus;
    /**
     * When it equals 4, renderWorld shifts the scenery down 3 pixels for that frame; it then
     * counts down to 0.
     */
    int hurtTimer;
    /**
     * Frames left to show the mission title in drawMessageOverlay; loadMission sets it to 36.
     */
    private int messageTimer;
    /**
     * Program given to the riders spawned in playTransition. handleInput chooses 6 or 7 from the
     * charge spent.
     */
    private int riderProgram;
    private int messageId;
    /**
     * First wrapped line of the current page. It starts at 1 because messageLayout[0] holds the
     * line count and entries 1 onward hold line lengths.
     */
    private int messageLine;
    int messageX;
    int messageY;
    private int messageFrame;
    private byte[] messageLayout;
    /**
     * Indexed by digit key code minus 48. A non-zero entry makes that key set pendingNumberKey
     * instead of acting as a move. Turning or moving out of the 23 to 31 states clears all ten
     * entries.
     */
    byte[] numberInputs = new byte[10];
    int pendingNumberKey;
    /**
     * Counts update calls like timer, but loadMission and startLevel never reset it.
     */
    public int tickCount = 0;
    /**
     * World x of the left edge of the 240-pixel-wide view.
     */
    int cameraX;
    /**
     * Left bound of the current segment. The camera may not scroll left past it, and spawn codes
     * -1 and -3 measure from it or from the camera.
     */
    int segmentStartX;
    /**
     * Right bound of the walkable area. It grows by each opened segment's width and caps both
     * camera and player.
     */
    int levelEndX;

    public MissionLevel(GameScreen game) {
        this.game = game;
    }

    /**
     * Must run before startLevel, because loadMission and every other method index actors, player
     * and actorDefs. Each Actor gets this level and its slot index, and player.background is set
     * here because spawnActor sets background only for slots it fills.
     */
    final void init() {
        actors = new Actor[64];
        for (int idx = 0; idx < 64; idx++) {
            actors[idx] = new Actor(this, idx);
        }
        player = actors[0];
        background = new Background();
        ResourceBank bank = new ResourceBank('j', 0, 0);
        actorDefs = new ActorDefinition[19];
        for (int idx = 0; idx < 19; idx++) {
            // Definition i is the i-th one read, and actor type i later selects it, so the stream
            // order fixes the type numbering.
            actorDefs[idx] = new ActorDefinition(bank.openStream());
        }
        player.background = background;
    }

    public final void startLevel(int level) {
        score = 0;
        // The value at offset 737 is read only in mode 0; every other mode starts with no lives
        // and shows 0 on the HUD.
        lives = (GameScreen.mode == 0 ? Device.readValue(737, 0) : 0);
        charge = 0;
        timer = 0;
        skyColor = 0;
        health = Device.readByte(753);
        maxHealth = Device.readByte(769);
        // Mode 0 starts at the requested step, while any other mode jumps to missionCodes index
        // 13.
        loadMission(GameScreen.mode == 0 ? level : 13);
    }

    /**
     * Drops every table that loadMission rebuilds, and releases the tile images, the event player
     * and the mission text. Null checks let it run on a fresh level or twice in a row, as
     * loadMission does on the end-of-list path.
     */
    public final void releaseResources() {
        background.sprites.clear();
        if (tileImages != null) {
            tileImages.release();
        }
        tileImages = null;
        tileIds = null;
        tileLeft = null;
        tileTop = null;
        tileTransforms = null;
        segmentWidths = null;
        segmentEntryCounts = null;
        segmentTriggers = null;
        spawnTypes = null;
        spawnX = null;
        spawnRow = null;
        spawnFacing = null;
        spawnHealth = null;
        spawnProgram = null;
        spawnTag = null;
        spawnScript = null;
        if (eventPlayer != null) {
            eventPlayer.release();
        }
        eventPlayer = null;
        if (textTable != null) {
            textTable.release();
        }
        textTable = null;
        ruleMin = null;
        ruleMax = null;
        ruleModulus = null;
        // sectionStarts has six entries, so the loop covers five and the last is cleared
        // separately.
        for (int idx = 0; idx < 5; idx++) {
            sectionLengths[idx] = 0;
            sectionStarts[idx] = 0;
        }
        sectionStarts[5] = 0;
    }

    /**
     * Resets actors 1 to 63 and the camera, then acts on missionCodes.charAt(missionIndex). '='
     * ends the run, a letter opens a dialogue scene, and a digit reads a level file and spawns
     * segment 0. The fields in the level file must appear in exactly the order they are read
     * below.
     */
    public final void loadMission(int missionIndex) {
        // Slot 0 is skipped so the player survives between missions; its definition and position
        // are reset later from the level file.
        for (int idx = 1; idx < 64; idx++) {
            actors[idx].deactivate();
        }

        segmentIndex = 0;
        entryIndex = 0;
        frameTick = 0;
        messageTimer = 36;
        Startup.flags[3] = 0;
        Startup.flags[4] = 0;
        cameraX = 0;
        segmentStartX = 0;
        targetActor = -1;
        // Records the highest step reached in storage, and saves only when the stored value is
        // smaller, so replaying an earlier mission never lowers it.
        if (GameScreen.mode == 0 && Device.readByte(657) < missionIndex) {
            Device.writeByte((byte) missionIndex, 657);
            Device.save();
        }
        this.missionIndex = missionIndex;

        // '=' marks the end of the mission list
        if (missionCodes.charAt(missionIndex) == '=') {
            // Tables are released before and after the score or time is handed over, so nothing
            // from the last level stays loaded on either path.
            releaseResources();
            if (GameScreen.mode == 0) {
                game.insertScore(score);
                GameScreen.requestState(5);
            } else {
                game.insertTime(timer);
                GameScreen.requestState(5);
            }
            releaseResources();
            return;
        }

        int code = missionCodes.charAt(missionIndex);
        try {
            // letters select a dialogue scene, digits select a level file
            if (code >= 97) {
                // Letters count from 'a', so 'b' selects text 1. The method returns before any
                // spawning, and the next level is loaded by a later call.
                game.message = dialogue.getText(code - 97);
                GameScreen.requestState(24);
                return;
            } else {
                releaseResources();
                // Digits map to every third entry of levelFiles: for example, '2' at missionIndex
                // 1 opens entry 3.
                code -= 48;
                DataInputStream stream = levelFiles.open(code * 3 - 3);
                int segRead = 0;
                int spawnRead = 0;

                byte tileSet = stream.readByte();
                byte tileCount = tileSetSizes[tileSet];
                // The player starts with at most 160 health in mode 0, the same cap that tryPickUp
                // and drawHud use for player.attrs[8].
                int startHealth = (GameScreen.mode == 0 ? Math.min(160, Device.readValue(676, 0)) : 160);

                // The second byte picks the player's starting form: 0 uses definition 18, any
                // other value uses definition 8 with carrying bit 0 of attrs[14] set.
                // handleInput's key 57 switches between these same two forms.
                if (stream.readByte() == 0) {
                    player.setDefinition(18, actorDefs[18]);
                    player.setup(1, 120, 32, 1, startHealth);
                } else {
                    player.setDefinition(8, actorDefs[8]);
                    player.setup(1, 120, 32, 1, startHealth);
                    player.attrs[14] |= 1;
                }

                segmentCount = stream.readUnsignedByte();
                rowCount = stream.readUnsignedByte();
                skyColor = stream.readInt();
                levelLength = stream.readInt();
                segmentWidths = new short[segmentCount];
                segmentEntryCounts = new byte[segmentCount];
                segmentTriggers = new byte[segmentCount];
                spawnTypes = new byte[rowCount];
                spawnX = new short[rowCount];
                spawnRow = new byte[rowCount];
                spawnFacing = new byte[rowCount];
                spawnHealth = new short[rowCount];
                spawnProgram = new byte[rowCount];
                spawnTag = new byte[rowCount];
                spawnScript = new byte[rowCount];

                for (int seg = 0; seg < segmentCount; seg++) {
                    segmentWidths[seg] = stream.readShort();
                    segmentEntryCounts[seg] = stream.readByte();
                    segmentTriggers[seg] = stream.readByte();
                }
                for (int row = 0; row < rowCount; row++) {
                    spawnTypes[row] = stream.readByte();
                    spawnX[row] = stream.readShort();
                    spawnRow[row] = stream.readByte();
                    spawnFacing[row] = stream.readByte();
                    spawnHealth[row] = stream.readShort();
                    spawnProgram[row] = stream.readByte();
                    spawnTag[row] = stream.readByte();
                    spawnScript[row] = stream.readByte();
                }

                // Builds the prefix sums for sectionStarts while reading the five lengths, so the
                // running total is also the size of the tile tables.
                short runningTotal = 0;
                for (int seg = 0; seg < 5; seg++) {
                    sectionLengths[seg] = stream.readShort();
                    sectionStarts[seg] = runningTotal;
                    runningTotal += sectionLengths[seg];
                }
                sectionStarts[5] = runningTotal;
                tileIds = new byte[runningTotal];
                tileLeft = new short[runningTotal];
                tileTop = new byte[runningTotal];
                tileTransforms = new byte[runningTotal];

                for (int tile = 0; tile < runningTotal; tile++) {
                    tileIds[tile] = stream.readByte();
                    tileLeft[tile] = stream.readShort();
                    tileTop[tile] = stream.readByte();
                    tileTransforms[tile] = stream.readByte();
                }

                ruleCount = stream.readUnsignedByte();
                ruleMin = new byte[ruleCount];
                ruleMax = new byte[ruleCount];
                ruleModulus = new byte[ruleCount];
                for (int rule = 0; rule < ruleCount; rule++) {
                    ruleMin[rule] = stream.readByte();
                    ruleMax[rule] = stream.readByte();
                    ruleModulus[rule] = stream.readByte();
                }

                missionData = new ActorDefinition(stream);
                // The event player runs the mission's scripts, with player.attrs bound to slot 3
                // and set as its default target, so scripts act on the player unless told
                // otherwise.
                eventPlayer = new Startup(this);
                eventPlayer.load(missionData.opcodes, missionData.operands, missionData.targets, missionData.starts,
                        missionData.length);
                eventPlayer.bind(3, player.attrs);
                eventPlayer.target = player.attrs;
                textTable = new Dialogue(stream);

                levelFiles.close();
                // A tile-set byte of n opens image bank character '0' + n with tileSetSizes[n]
                // images.
                tileImages = new ResourceBank((char) (tileSet + 48), tileCount, tileCount);
                tileImages.close();
            }
        } catch (Exception ignored) {
        }

        // Segment 0 always opens at x 0 with segmentStartX 0, so its width alone sets the first
        // right bound.
        levelEndX = segmentWidths[0];
        int count = 0;
        while (count < segmentEntryCounts[0]) {
            int xPos;
            // negative positions are relative to the camera or segment bounds
            switch (xPos = spawnX[entryIndex]) {
                default:
                    break;
                case -1:
                    xPos = segmentStartX;
                    break;
                case -2:
                    xPos = levelEndX;
                    break;
                case -3:
                    xPos = cameraX + 8;
                    break;
                case -4:
                    xPos = (cameraX + 240) - 8;
                    break;
            }
            // Rows store y in 4-pixel units, so row 10 spawns at y 40. Spawned actors start at
            // height 0.
            int spawned = spawnActor(spawnTypes[entryIndex], spawnProgram[entryIndex], xPos, spawnRow[entryIndex] * 4, 0,
                    spawnFacing[entryIndex], spawnHealth[entryIndex]);
            actors[spawned].tag = spawnTag[entryIndex];
            if (spawnScript[entryIndex] > 0) {
                actors[spawned].runScript(spawnScript[entryIndex], missionData);
            }
            count++;
            entryIndex++;
        }
        // A segment with a trigger starts that event entry and switches to state 22. The script
        // flags 1 and 2 are cleared first, so stale values from an earlier script are not read.
        if (segmentTriggers[segmentIndex] > 0) {
            Startup.flags[2] = 0;
            Startup.flags[1] = 0;
            eventPlayer.start(segmentTriggers[segmentIndex]);
            GameScreen.requestState(22);
        } else {
            GameScreen.requestState(16);
        }
    }

    /**
     * Opens the next segment. A positive width extends the walkable area, the segment's spawn rows
     * are placed, and its event trigger, if any, starts. Past the last segment it returns at once,
     * though segmentIndex keeps rising on every call.
     */
    private void advanceSegment() {
        segmentIndex++;
        if (segmentIndex >= segmentCount) {
            return;
        }
        if (segmentWidths[segmentIndex] > 0) {
            // The old right bound becomes the new left bound. For example, with levelEndX 480 and
            // width 320, the segment spans 480 to 800.
            segmentStartX = levelEndX;
            levelEndX += segmentWidths[segmentIndex];
        }
        int entry = 0;
        while (entry < segmentEntryCounts[segmentIndex]) {
            l1:
            {
                int cmd;
                int spawnPosX;
                switch (cmd = spawnX[entryIndex]) {
                    default:
                        // In later segments a plain x is an offset from the new segment's left
                        // bound, not an absolute position.
                        spawnPosX = cmd + segmentStartX;
                        break;
                    // If no active actor has the row's type, the row is skipped without spawning
                    // anything. Either way the row is consumed, because entry and entryIndex still
                    // advance.
                    case -5:
                        // attach a script to an already active actor of this type
                        int idx = 1;
                        while (true) {
                            if (idx >= 64) {
                                break l1;
                            }
                            if (actors[idx].active && actors[idx].type == spawnTypes[entryIndex]) {
                                if (spawnScript[entryIndex] > 0) {
                                    actors[idx].runScript(spawnScript[entryIndex], missionData);
                                }
                                break l1;
                            }
                            idx++;
                        }
                    case -4:
                        spawnPosX = (cameraX + 240) - 8;
                        break;
                    case -3:
                        spawnPosX = cameraX + 8;
                        break;
                    case -2:
                        // Unlike loadMission, -1 and -2 here place actors 8 pixels inside the
                        // segment bounds.
                        spawnPosX = levelEndX - 8;
                        break;
                    case -1:
                        spawnPosX = segmentStartX + 8;
                        break;
                }
                int spawned = spawnActor(spawnTypes[entryIndex], spawnProgram[entryIndex], spawnPosX,
                        spawnRow[entryIndex] * 4, 0, spawnFacing[entryIndex], spawnHealth[entryIndex]);
                actors[spawned].tag = spawnTag[entryIndex];
                if (spawnScript[entryIndex] > 0) {
                    actors[spawned].runScript(spawnScript[entryIndex], missionData);
                }
            }
            entry++;
            entryIndex++;
        }
        if (segmentTriggers[segmentIndex] > 0) {
            Startup.flags[2] = 0;
            Startup.flags[1] = 0;
            eventPlayer.start(segmentTriggers[segmentIndex]);
            GameScreen.requestState(22);
        }
    }

    /**
     * Draws the frame images, then the score or timer and the lives digit, then the gauges and the
     * boss bar. Each gauge is drawn full by the frame images and then partly masked or recoloured
     * here. Anchor 20 is TOP|LEFT in MIDP Graphics.
     */
    private void drawHud(Graphics graphics) {
        graphics.drawImage(imageBank.getImage(28), 0, 0, 20);
        graphics.drawImage(imageBank.getImage(27), 0, 270, 20);
        graphics.drawImage(imageBank.getImage(4), 14, 7, 20);
        graphics.drawImage(imageBank.getImage(26), 76, 22, 20);
        if (GameScreen.mode == 0) {
            GameScreen.drawNumber(graphics, game.digitSheet, 219, 43, score, 6, true, 24, 7, 10);
            GameScreen.drawNumber(graphics, game.livesDigitSheet, 182, 20, lives, 1, false, 20, 9, 10);
        } else {
            GameScreen.drawNumber(graphics, game.digitSheet, 219, 43, timer, 6, true, 24, 7, 10);
            GameScreen.drawNumber(graphics, game.livesDigitSheet, 182, 20, 0, 1, false, 20, 9, 10);
        }
        // Health runs from 0 to 160 and the bar is 80 pixels wide, so 100 health leaves 50 pixels
        // lit and blacks out the remaining 30 from x 132.
        int barWidth = (player.attrs[8] * 80) / 160;
        graphics.setColor(0);
        graphics.fillRect(82 + barWidth, 23, 80 - barWidth, 4);
        if (damageFlashTimer > 0) {
            int fillWidth = (pendingDamage * 80) / 160;
            // 1114112 is 0x110000, so each remaining flash frame adds 0x11 to the red channel and
            // the flash fades as the timer counts down.
            graphics.setColor(1114112 * damageFlashTimer);
            graphics.fillRect(82 + barWidth, 23, fillWidth - barWidth, 4);
            damageFlashTimer--;
        }
        // Below 40 only the unfilled part of the 40-pixel gauge is blacked out. For example,
        // charge 25 blacks out the 15 pixels from x 116.
        if (charge < 40) {
            graphics.setColor(0);
            graphics.fillRect(91 + charge, 43, 40 - charge, 2);
        } else {
            // colorPhase cycles 0 to 7, and 9216 * colorPhase steps the green channel from 0 up to
            // 0xFC00, making the full gauge shimmer.
            colorPhase++;
            colorPhase = colorPhase & 7;
            if (charge < 80) {
                graphics.setColor(255 | (9216 * colorPhase));
                graphics.fillRect(91, 43, 40, 2);
                graphics.setColor(16711680);
                // Between 40 and 79 the red overlay shows progress toward the second level: charge
                // 60 paints 20 of the 40 pixels.
                graphics.fillRect(91, 43, charge - 40, 2);
            } else {
                graphics.setColor(16711680 | (9216 * colorPhase));
                graphics.fillRect(91, 43, 40, 2);
            }
        }
        if (targetActor > 0) {
            int targetWidth;
            // Bar length comes from attrs[7], capped at 100 pixels, and the current fill is
            // attrs[8] modulo 100, so each 100 points of health is one full bar drawn over a lower
            // tier.
            if ((targetWidth = actors[targetActor].attrs[7]) > 100) {
                targetWidth = 100;
            }
            int delayWidth = actors[targetActor].attrs[8] % 100;
            int healthPct = targetHealth % 100;
            Device.drawRegion(imageBank.getImage(29), 20, 291, 0, 0, 6, 7);
            Device.drawRegion(imageBank.getImage(29), 26, 291, 106 - targetWidth, 0, 6 + targetWidth, 7);
            // For targetHealth 250, tier 2 is the background colour, tier 3 the fill colour, and
            // healthPct 50 marks where the flash ends.
            graphics.setColor(colorPalette[(targetHealth - 1) / 100]);
            graphics.fillRect(26, 292, targetWidth, 3);
            graphics.setColor(colorPalette[(targetHealth - 1) / 100 + 1]);
            graphics.fillRect(26, 292, delayWidth, 3);
            graphics.setColor(1114112 * flashTimer);
            graphics.fillRect(26 + delayWidth, 292, healthPct - delayWidth, 3);
            flashTimer--;
            if (flashTimer < 0) {
                targetActor = -1;
            }
        }
        // In play state 16, while the camera is still left of the newly opened segment, an image
        // anchored TOP|RIGHT blinks for 10 of every 16 frames.
        if (GameScreen.state == 16 && cameraX < segmentStartX) {
            blinkTimer++;
            blinkTimer = blinkTimer & 15;
            if (blinkTimer < 10) {
                graphics.drawImage(imageBank.getImage(3), 232, 84, 24);
            }
        }
    }

    // Draws every visible actor once, ordered by ascending y.
    private void processActorQueue() {
        while (true) {
            // Scanning from 63 down with a strict less-than means that when two actors share a y,
            // the lower slot index is drawn first. An actor at y 9999 or more is never picked.
            int best = -1;
            int bestY = 9999;
            for (int idx = 63; idx >= 0; idx--) {
                if (!actors[idx].hidden && actors[idx].attrs[3] < bestY) {
                    bestY = actors[idx].attrs[3];
                    best = idx;
                }
            }
            if (best < 0) {
                return;
            }
            actors[best].render(cameraX, 190);
        }
    }

    // Steps a tile id through its animation range when the frame matches the rule's period.
    private byte cycleValue(byte value) {
        int idx = 0;
        while (idx < ruleCount) {
            if (frameTick % ruleModulus[idx] != 0 || value < ruleMin[idx] || value > ruleMax[idx]) {
                idx++;
                continue;
            }
            if (++value > ruleMax[idx]) {
                value = ruleMin[idx];
            }
            break;
        }
        return value;
    }

    /**
     * Draws the five sections in order. Any caller passing true for processQueue gets the actors
     * drawn once, just before the section whose draw mode is 5; the flag is cleared there so they
     * are not drawn twice.
     */
    final void renderWorld(Graphics graphics, boolean processQueue) {
        Device.setBackground(skyColor);
        int yShift = (hurtTimer == 4 ? 3 : 0);
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // frameTick rises before the tiles cycle, so all rules see the same frame number
        // throughout one render.
        frameTick++;
        for (int seg = 0; seg < 5; seg++) {
            // nibble tables: layer -> draw mode, draw mode -> parallax shift
            int layerMode;
            // 344865 is 0x54321, so sections 0 to 4 get draw modes 1 to 5 and the actors are drawn
            // just before section 4.
            if ((layerMode = (344865 >> seg * 4) & 15) == 5 && processQueue) {
                processQueue = false;
                processActorQueue();
            }
            int layerShift;
            // 4864 is 0x1300, which gives modes 2 and 3 shifts of 3 and 1. So section 1 scrolls at
            // 1/8 of the camera speed and section 2 at 1/2, while the others scroll with the
            // camera.
            if ((layerShift = (4864 >> layerMode * 4) & 15) == 0) {
                for (int tile = sectionStarts[seg]; tile < sectionStarts[seg + 1]; tile++) {
                    tileIds[tile] = cycleValue(tileIds[tile]);
                    short tileX = tileLeft[tile];
                    byte tileId = tileIds[tile];
                    int tileWidth = tileImages.getWidth(tileId);
                    // Full-speed tiles are culled in world coordinates: a tile is drawn only if it
                    // overlaps the 240-pixel view.
                    if (cameraX < tileX + tileWidth && tileX < cameraX + 240) {
                        if (tileTransforms[tile] == 0) {
                            graphics.drawImage(tileImages.getImage(tileId), tileX - cameraX, tileTop[tile] + 190 + yShift,
                                    20);
                        } else {
                            Device.drawTransformed(tileImages.getImage(tileId), tileX - cameraX,
                                    tileTop[tile] + 190 + yShift, tileTransforms[tile]);
                        }
                    }
                }
            } else {
                int baseX = cameraX >> layerShift;
                for (int tile = sectionStarts[seg]; tile < sectionStarts[seg + 1]; tile++) {
                    tileIds[tile] = cycleValue(tileIds[tile]);
                    byte tileId = tileIds[tile];
                    int tileWidth = tileImages.getWidth(tileId);
                    // Both the tile x and the camera x are shifted, so with shift 3 a tile at 1000
                    // seen from camera 800 lands at 125 - 100 = 25.
                    int screenX = (tileLeft[tile] >> layerShift) - baseX;
                    if (0 < screenX + tileWidth && screenX < 240) {
                        if (tileTransforms[tile] == 0) {
                            graphics.drawImage(tileImages.getImage(tileId), screenX, tileTop[tile] + 190 + yShift, 20);
                        } else {
                            Device.drawTransformed(tileImages.getImage(tileId), screenX, tileTop[tile] + 190 + yShift,
                                    tileTransforms[tile]);
                        }
                    }
                }
            }
        }
    }

    public final void renderFrame(Graphics graphics) {
        renderWorld(graphics, true);
        drawHud(graphics);
    }

    /**
     * Plays the special attack as a sub-state machine driven by GameScreen.tick, counting frames
     * within each step in GameScreen.phase. It waits 5 frames, spawns six riders 640 pixels left
     * of the view, pans left and back, then waits for script flag 5. Actors keep updating and
     * colliding throughout.
     */
    public final void playTransition(Graphics graphics) {
        switch (GameScreen.tick) {
            case 0:
                Startup.flags[5] = 0;
                GameScreen.phase++;
                if (GameScreen.phase >= 5) {
                    GameScreen.tick++;
                    GameScreen.phase = 0;
                    break;
                }
                break;
            case 1:
                // Two columns of three riders at y 12, 36 and 60 start 576 to 640 pixels left of
                // the camera, just where the 10 pans of 64 pixels in step 2 bring the view.
                spawnActor(11, riderProgram, cameraX - 640 + 32 + 32, 12, 0, 1, 1);
                spawnActor(11, riderProgram, cameraX - 640 + 32 + 16, 36, 0, 1, 1);
                spawnActor(11, riderProgram, cameraX - 640 + 32, 60, 0, 1, 1);
                spawnActor(11, riderProgram, cameraX - 640 + 64 + 32, 12, 0, 1, 1);
                spawnActor(11, riderProgram, cameraX - 640 + 64 + 16, 36, 0, 1, 1);
                spawnActor(11, riderProgram, cameraX - 640 + 64, 60, 0, 1, 1);
                for (int idx = 0; idx < 64; idx++) {
                    // Live actors of kind 48 are set back to animation 1, which appears to free
                    // them for the riders to hit.
                    if (actors[idx].active && Actor.kinds[actors[idx].type] == 48 && actors[idx].attrs[8] > 0) {
                        actors[idx].anim.resume(1);
                    }
                }
                GameScreen.tick++;
                GameScreen.phase = 0;
                break;
            case 2:
                cameraX -= 64;
                GameScreen.phase++;
                if (GameScreen.phase >= 10) {
                    GameScreen.tick++;
                    GameScreen.phase = 0;
                    break;
                }
                break;
            case 3:
                GameScreen.phase++;
                if (GameScreen.phase >= 16) {
                    GameScreen.tick++;
                    GameScreen.phase = 0;
                    break;
                }
                break;
            case 4:
                cameraX += 64;
                GameScreen.phase++;
                if (GameScreen.phase >= 10) {
                    GameScreen.tick++;
                    GameScreen.phase = 0;
                    break;
                }
                break;
            case 5:
                // Flag 5 is cleared at step 0 and set elsewhere. Until it is set, the state
                // machine stays here and keeps updating the actors.
                if (Startup.flags[5] > 0) {
                    player.anim.start(1);
                    GameScreen.requestState(16);
                    break;
                }
                break;
        }
        for (int idx = 0; idx < 64; idx++) {
            if (actors[idx].active) {
                actors[idx].update(false);
            }
            if (actors[idx].active) {
                actors[idx].advance();
                actors[idx].hidden = (actors[idx].attrs[14] & 8) != 0;
                continue;
            }
            actors[idx].hidden = true;
            actors[idx].attacking = false;
            actors[idx].vulnerable = false;
        }
        resolveCollisions();
        renderWorld(graphics, true);
        drawHud(graphics);
    }

    /**
     * Prepares a dialogue page at world position x, y. It converts the position to screen
     * coordinates, sets tick -1 and phase 4 to start the panel's grow animation in
     * drawMessageOverlay, and wraps the text into lines of at most 230 pixels.
     */
    public final void startMessage(int id, int x, int y) {
        messageFrame = 0;
        messageId = id;
        messageX = x - cameraX;
        messageY = y + 190;
        GameScreen.tick = -1;
        GameScreen.phase = 4;
        messageLine = 1;
        messageLayout = Dialogue.wrap(textTable.getText(messageId), 230, 8);
    }

    /**
     * Frame handler used while a script runs. It steps the event player, lets each actor follow
     * its own script or its normal update, and draws the world between black bars. It then draws
     * the mission title for a while and, while script flag 1 is set, the paged dialogue panel.
     */
    public final void drawMessageOverlay(Graphics graphics) {
        if (eventPlayer != null) {
            eventPlayer.step();
            if (eventPlayer.finished) {
                GameScreen.requestState(16);
            }
        }
        // The player only advances here and is not updated, so player input and behaviour pause
        // while the script runs.
        player.advance();
        player.hidden = (player.attrs[14] & 8) != 0;
        for (int idx = 1; idx < 64; idx++) {
            if (actors[idx].active) {
                if (actors[idx].script != null) {
                    actors[idx].script.step();
                    // The script is checked again after stepping, because a step can clear it. A
                    // finished script is released so the actor goes back to its normal update next
                    // frame.
                    if (actors[idx].script != null && actors[idx].script.finished) {
                        actors[idx].script.release();
                        actors[idx].script = null;
                    }
                } else {
                    actors[idx].update(false);
                }
            }
            if (actors[idx].active) {
                actors[idx].advance();
                actors[idx].hidden = (actors[idx].attrs[14] & 8) != 0;
                continue;
            }
            actors[idx].hidden = true;
            actors[idx].attacking = false;
            actors[idx].vulnerable = false;
        }
        if (Startup.flags[3] <= 0) {
            scrollCamera(player.attrs[2], false);
        }
        renderWorld(graphics, true);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 68);
        graphics.setColor(0);
        graphics.fillRect(0, 270, 240, 50);
        if (messageTimer > 0) {
            messageTimer--;
            char hudCode;
            if ((hudCode = hudCodes.charAt(missionIndex)) != 'x') {
                graphics.drawImage(imageBank.getImage(9), 120, 0, 17);
                graphics.setColor(1639685);
                // The title is drawn one pixel off in each of four directions in a dark colour,
                // then once in place in a lighter colour, giving it an outline. Anchor 17 is
                // TOP|HCENTER.
                graphics.drawSubstring(
                        game.titleString,
                        (hudCode - 48) * 4,
                        4,
                        121,
                        11,
                        17);
                graphics.drawSubstring(
                        game.titleString,
                        (hudCode - 48) * 4,
                        4,
                        119,
                        11,
                        17);
                graphics.drawSubstring(
                        game.titleString,
                        (hudCode - 48) * 4,
                        4,
                        120,
                        12,
                        17);
                graphics.drawSubstring(
                        game.titleString,
                        (hudCode - 48) * 4,
                        4,
                        120,
                        10,
                        17);
                graphics.setColor(15355136);
                graphics.drawSubstring(
                        game.titleString,
                        (hudCode - 48) * 4,
                        4,
                        120,
                        11,
                        17);
            }
        }
        if (Startup.flags[1] > 0) {
            String text = textTable.getText(messageId);
            int width = 240;
            // A one-line message gets a box 10 pixels wider than the text, centred under the
            // speaker and kept within 0 to 240. Longer messages use a full-width box 46 pixels
            // tall with room for two lines.
            if (messageLayout[0] == 1) {
                width = Device.font.stringWidth(text) + 10;
            }
            int height = (messageLayout[0] == 1 ? 28 : 46);
            int boxY = messageY + 16;
            int boxX;
            if ((boxX = (messageLayout[0] == 1 ? Math.max(0, messageX - width / 2) : 0)) + width > 240) {
                boxX = 240 - width;
            }
            if (boxX < 0) {
                boxX = 0;
            }
            switch (GameScreen.tick) {
                case -1:
                    // panel grows out of the speaker position
                    boxX = messageX - ((messageX - boxX) >> GameScreen.phase);
                    boxY = messageY + ((boxY - messageY) >> GameScreen.phase);
                    drawPanel(graphics, boxX, boxY, width >> GameScreen.phase, height >> GameScreen.phase);
                    if (GameScreen.phase <= 0) {
                        GameScreen.tick = 0;
                    }
                    GameScreen.phase >>= 1;
                    break;
                case 0:
                    drawPanel(graphics, boxX, boxY, width, height);
                    break;
            }
            if (GameScreen.tick == 0) {
                graphics.setColor(16777215);
                int textX = 0;
                int lineIndex = 0;
                // Shows up to two lines starting at messageLine. textX still adds up the lengths
                // of the lines already shown, so each substring starts at the right character.
                for (int line = 1; lineIndex < 2 && line <= messageLayout[0]; line++) {
                    if (line >= messageLine) {
                        graphics.drawSubstring(
                                text,
                                textX,
                                messageLayout[line],
                                boxX + 5,
                                boxY + 5 + lineIndex * 18,
                                20);
                        lineIndex++;
                    }
                    textX += messageLayout[line];
                }
                // A page turns by itself every 64 frames or earlier on a confirm key. Once
                // messageLine passes the last line, flag 1 is cleared and the panel closes.
                messageFrame++;
                messageFrame = messageFrame & 63;
                if (messageFrame == 0) {
                    messageLine += 2;
                    if (messageLine > messageLayout[0]) {
                        Startup.flags[1] = 0;
                    }
                } else {
                    switch (Device.currentKey) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            messageLine += 2;
                            if (messageLine > messageLayout[0]) {
                                Startup.flags[1] = 0;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Black box with a white outline inset by one pixel, used for both the grow animation and the
     * full panel.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Collects the first active type-4 actor at height 0 within 6 pixels of the player in y and 20
     * in x. It returns false, leaving the item in place, when there is none or when its state is
     * not 2 to 8.
     */
    private boolean tryPickUp() {
        int best = -1;
        for (int idx = 1; idx < 64; idx++) {
            if (actors[idx].active && actors[idx].type == 4 && actors[idx].attrs[4] == 0
                    && Math.abs(player.attrs[3] - actors[idx].attrs[3]) <= 6
                    && Math.abs(player.attrs[2] - actors[idx].attrs[2]) <= 20) {
                best = idx;
                break;
            }
        }
        if (best > 0) {
            int kind = actors[best].getState();
            int bonus = 0;
            switch (kind) {
                case 2:
                    spawnActor(7, 2, actors[best].attrs[2], actors[best].attrs[3], 0, 1, 1);
                    break;
                case 3:
                    score += 500;
                    break;
                case 4:
                    score += 2000;
                    break;
                case 5:
                    bonus = 25;
                    break;
                case 6:
                    bonus = 50;
                    break;
                case 7:
                    bonus = 75;
                    break;
                case 8:
                    bonus = 100;
                    break;
                default:
                    return false;
            }
            // Health items give a third of their bonus as a percentage of 160. For example, 50
            // gives a share of 16 and adds 2560 / 100 = 25 health.
            int bonusShare = bonus / 3;
            actors[best].deactivate();
            if (bonusShare > 0) {
                // At full health the share becomes score instead: a share of 16 gives 1600 points.
                if (player.attrs[8] >= 160) {
                    player.attrs[8] = 160;
                    score += bonusShare * 100;
                } else {
                    player.attrs[8] += (160 * bonusShare) / 100;
                    // Health over the cap also becomes score, at 10 points per unit: 150 + 25
                    // gives 175, which is cut back to 160 for 150 points.
                    if (player.attrs[8] > 160) {
                        score += (player.attrs[8] - 160) * 10;
                        player.attrs[8] = 160;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Maps this frame's key to a player action according to the current animation state and
     * whether the player carries something. Each branch returns as soon as it has chosen an
     * animation, so only one action is taken per frame.
     */
    public final void handleInput() {
        int key = Device.currentKey;
        int playerState = player.getState();
        int carrying = (player.attrs[14] & 1) > 0 ? 1 : 0;
        // A digit key that has an entry in numberInputs is stored for later and overrides every
        // other action this frame.
        if (49 <= Device.currentKey && Device.currentKey <= 57 && numberInputs[Device.currentKey - 48] > 0) {
            pendingNumberKey = numberInputs[Device.currentKey - 48];
            return;
        }
        switch (Device.combo & 255) {
            case 68:
            case 102:
                if (carrying == 0) {
                    switch (playerState) {
                        case 1:
                        case 10:
                            // The low nibble of the combo sets facing: 68 gives 4 - 5 = -1 and 102
                            // gives 6 - 5 = 1. The combo is cleared so it fires only once.
                            player.attrs[6] = (Device.combo & 15) - 5;
                            player.anim.start(17);
                            Device.combo = 0;
                            return;
                        case 17:
                        case 18:
                            player.attrs[6] = (Device.combo & 15) - 5;
                            player.anim.resume(17);
                            Device.combo = 0;
                            return;
                    }
                }
                break;
        }
        // A held direction replaces the pressed key, so movement continues while the key stays
        // down.
        switch (Device.heldKey) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                key = Device.heldKey;
                break;
        }
        switch (key) {
            default:
                // With no relevant key, the carry-free state 17 moves on to animation 18 and
                // states 10 to 12 fall back to animation 1.
                switch (playerState) {
                    default:
                        return;
                    case 17:
                        if (carrying == 0) {
                            Device.combo = 0;
                            player.anim.start(18);
                            return;
                        }
                        return;
                    case 10:
                    case 11:
                    case 12:
                        Device.combo = 0;
                        player.anim.start(1);
                        return;
                }
            case -7:
                // In mode 0 with fewer than nine lives, this key shows popup 1; otherwise it does
                // nothing.
                if (GameScreen.mode == 0 && lives < 9) {
                    game.popup.show(1, false, false);
                    return;
                }
                return;
            case -6:
                GameScreen.requestState(20);
                return;
            case -5:
            case 53:
                switch (playerState) {
                    default:
                        return;
                    case 11:
                    case 12:
                    case 1:
                    case 10:
                        // The action key first tries a pickup and, only if nothing is collected,
                        // starts animation 19 when carrying or 23 when not.
                        if (!tryPickUp()) {
                            if (carrying != 0) {
                                player.anim.start(19);
                                return;
                            } else {
                                player.anim.start(23);
                                return;
                            }
                        }
                        return;
                    case 17:
                    case 18:
                        if (carrying == 0) {
                            player.anim.start(20);
                            return;
                        }
                        return;
                }
            case -4:
            case 54:
                switch (playerState) {
                    default:
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        // During states 23 to 31, a turn is allowed only toward the opposite
                        // facing and at height 0. It clears the combo and digit entries so a
                        // half-entered sequence does not carry over.
                        if (player.attrs[6] == -1 && player.attrs[4] == 0) {
                            Device.combo = 0;
                            for (int idx = 0; idx < 10; idx++) {
                                numberInputs[idx] = 0;
                            }
                            player.attrs[6] = 1;
                            player.anim.start(10);
                        }
                        return;
                    case 1:
                        player.attrs[6] = 1;
                        player.anim.start(10);
                        return;
                    case 10:
                        player.attrs[6] = 1;
                        player.anim.resume(10);
                        return;
                    case 17:
                    case 18:
                        if (carrying == 0) {
                            if (player.attrs[6] == -1) {
                                Device.combo = 0;
                                for (int idx = 0; idx < 10; idx++) {
                                    numberInputs[idx] = 0;
                                }
                                player.attrs[6] = 1;
                                player.anim.start(10);
                                return;
                            }
                            player.anim.start(17);
                            return;
                        }
                        return;
                }
            case -3:
            case 52:
                switch (playerState) {
                    default:
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        if (player.attrs[6] == 1 && player.attrs[4] == 0) {
                            Device.combo = 0;
                            for (int idx = 0; idx < 10; idx++) {
                                numberInputs[idx] = 0;
                            }
                            player.attrs[6] = -1;
                            player.anim.start(10);
                        }
                        return;
                    case 1:
                        player.attrs[6] = -1;
                        player.anim.start(10);
                        return;
                    case 10:
                        player.attrs[6] = -1;
                        player.anim.resume(10);
                        return;
                    case 17:
                    case 18:
                        if (carrying == 0) {
                            if (player.attrs[6] == 1) {
                                Device.combo = 0;
                                for (int idx = 0; idx < 10; idx++) {
                                    numberInputs[idx] = 0;
                                }
                                player.attrs[6] = -1;
                                player.anim.start(10);
                                return;
                            }
                            player.anim.start(17);
                            return;
                        }
                        return;
                }
            case -2:
            case 56:
                switch (playerState) {
                    default:
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        if (carrying == 0) {
                            Device.combo = 0;
                            for (int idx = 0; idx < 10; idx++) {
                                numberInputs[idx] = 0;
                            }
                            // Breaking out of the inner switch reaches the shared start of
                            // animation 12 below the switch, after the inputs are cleared.
                            break;
                        }
                        return;
                    case 1:
                        player.anim.start(12);
                        return;
                    case 12:
                        player.anim.resume(12);
                        return;
                    case 17:
                    case 18:
                        if (carrying == 0) {
                            break;
                        }
                        return;
                }
                player.anim.start(12);
                return;
            case -1:
            case 50:
                switch (playerState) {
                    default:
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        if (carrying == 0) {
                            Device.combo = 0;
                            for (int idx = 0; idx < 10; idx++) {
                                numberInputs[idx] = 0;
                            }
                            break;
                        }
                        return;
                    case 1:
                        player.anim.start(11);
                        return;
                    case 11:
                        player.anim.resume(11);
                        return;
                    case 17:
                    case 18:
                        if (carrying == 0) {
                            break;
                        }
                        return;
                }
                player.anim.start(11);
                return;
            case 48:
                switch (playerState) {
                    default:
                        return;
                    case 1:
                    case 10:
                    case 11:
                    case 12:
                        if (Startup.flags[4] == 0) {
                            // Charge 65 gives rider program 6 and leaves 25; charge 90 gives
                            // program 7 and empties the gauge. Below 40 the key shows popup 8
                            // instead. Flag 4, when set, blocks the attack entirely.
                            if (charge >= 40) {
                                player.anim.start(carrying != 0 ? 18 : 22);
                                riderProgram = (charge < 80 ? 6 : 7);
                                charge = (charge < 80 ? charge - 40 : 0);
                                GameScreen.requestState(23);
                                return;
                            }
                            game.popup.show(8, false, false);
                            return;
                        }
                        return;
                }
            case 49:
                switch (playerState) {
                    default:
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        if (carrying == 0) {
                            Device.combo = 0;
                            for (int idx = 0; idx < 10; idx++) {
                                numberInputs[idx] = 0;
                            }
                            break;
                        }
                        return;
                    case 1:
                    case 10:
                    case 11:
                    case 12:
                    case 17:
                    case 18:
                        if (carrying == 0) {
                            break;
                        }
                        return;
                }
                // Keys 49 and 51 are the same action facing left (-1) and right (1), taken only
                // when not carrying.
                player.attrs[6] = -1;
                player.anim.start(19);
                return;
            case 51:
                switch (playerState) {
                    default:
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        if (carrying == 0) {
                            Device.combo = 0;
                            for (int idx = 0; idx < 10; idx++) {
                                numberInputs[idx] = 0;
                            }
                            break;
                        }
                        return;
                    case 1:
                    case 10:
                    case 11:
                    case 12:
                    case 17:
                    case 18:
                        if (carrying == 0) {
                            break;
                        }
                        return;
                }
                player.attrs[6] = 1;
                player.anim.start(19);
                return;
            case 57:
                switch (playerState) {
                    default:
                        return;
                    case 1:
                        if (carrying != 0) {
                            // While carrying, bit 0 of attrs[14] is set, so decrementing clears
                            // exactly that bit. The carried object comes back as a type-7 actor at
                            // the player's position and facing.
                            player.attrs[14]--;
                            spawnActor(7, 1, player.attrs[2], player.attrs[3], 0, player.attrs[6], 0);
                            player.setDefinition(18, actorDefs[18]);
                            player.anim.start(21);
                            return;
                        }
                        int idx = 1;
                        while (idx < 64) {
                            // Boarding needs a kind-1 actor within 4 pixels in y and 8 in x. The
                            // player snaps to its position and facing, takes definition 8 with the
                            // carry bit set, and the boarded actor starts animation 4.
                            if (actors[idx] == null || actors[idx].anim == null
                                    || Actor.kinds[actors[idx].type] != 1
                                    || Math.abs(player.attrs[3] - actors[idx].attrs[3]) > 4
                                    || Math.abs(player.attrs[2] - actors[idx].attrs[2]) > 8) {
                                idx++;
                                continue;
                            }
                            player.attrs[2] = actors[idx].attrs[2];
                            player.attrs[3] = actors[idx].attrs[3];
                            player.attrs[6] = actors[idx].attrs[6];
                            player.attrs[14] |= 1;
                            player.setDefinition(8, actorDefs[8]);
                            player.anim.start(17);
                            actors[idx].anim.start(4);
                            return;
                        }
                        return;
                }
        }
    }

    /**
     * One gameplay frame: the player first, then actors 1 to 63, then hits, camera and segment
     * progress. The player's x is clamped to 16 pixels inside the view and inside the level's
     * right bound before it advances.
     */
    public final void update() {
        timer++;
        tickCount++;
        int minX = Math.min(cameraX, segmentStartX);
        player.update(false);
        player.attrs[2] = Device.clamp(player.attrs[2], cameraX + 16, levelEndX - 16);
        player.advance();
        player.hidden = (player.attrs[14] & 8) != 0;
        // Any active kind-48 actor without bit 2 of attrs[14] blocks the next segment. The segment
        // opens on the first frame when none remain.
        int canAdvance = 1;
        for (int idx = 1; idx < 64; idx++) {
            if (actors[idx].active) {
                actors[idx].update(true);
            }
            if (actors[idx].active) {
                if (Actor.kinds[actors[idx].type] == 48 && (actors[idx].attrs[14] & 2) == 0) {
                    canAdvance = 0;
                }
                actors[idx].advance();
                actors[idx].hidden = (actors[idx].attrs[14] & 8) != 0;
                continue;
            }
            actors[idx].hidden = true;
            actors[idx].attacking = false;
            actors[idx].vulnerable = false;
        }
        resolveCollisions();
        scrollCamera(player.attrs[2], false);
        if (canAdvance != 0) {
            advanceSegment();
        }
    }

    /**
     * Every attacking actor hits each vulnerable actor on the other side, by bit 16 of attrs[14],
     * that it overlaps. All targets are hit in the same frame, and attrs[9] on the attacker is
     * reset if it hit anything.
     */
    private void resolveCollisions() {
        for (int idx = 0; idx < 64; idx++) {
            if (actors[idx].attacking) {
                int side = actors[idx].attrs[14] & 16;
                int hit = 0;
                for (int other = 0; other < 64; other++) {
                    if (idx != other && actors[other].vulnerable
                            && (actors[other].attrs[14] & 16) != side
                            && actors[idx].overlaps(actors[other])) {
                        actors[idx].hit(actors[other]);
                        hit = 1;
                    }
                }
                if (hit != 0) {
                    actors[idx].attrs[9] = 0;
                }
            }
        }
    }

    /**
     * Keeps the target between screen x 88 and 152. For example, camera 100 with target 300 gives
     * offset 200, and the camera moves to 148 so the target sits at 152. Left scrolling stops at
     * segmentStartX and right scrolling at levelEndX - 240. When gradual is true the camera moves
     * 6 pixels per call instead.
     */
    private void scrollCamera(int targetX, boolean gradual) {
        int offset = targetX - cameraX;
        if (cameraX >= segmentStartX) {
            if (offset < 88) {
                if (gradual) {
                    cameraX -= 6;
                } else {
                    cameraX -= 88 - offset;
                }
            }
            if (cameraX <= segmentStartX) {
                cameraX = segmentStartX;
            }
        }
        if (offset > 152) {
            if (gradual) {
                cameraX += 6;
            } else {
                cameraX += offset - 152;
            }
            if (cameraX + 240 > levelEndX) {
                cameraX = levelEndX - 240;
            }
        }
    }

    /**
     * Reuses the highest-numbered inactive slot, resetting its definition, position, facing,
     * health and height, and returns its index. It returns -1 when all 64 slots are active.
     */
    public final int spawnActor(int type, int program, int x, int y, int height, int facing,
                                int health) {
        int slot = 63;
        while (slot >= 0) {
            if (actors[slot].active) {
                slot--;
                continue;
            }
            actors[slot].setDefinition(type, actorDefs[type]);
            actors[slot].background = background;
            actors[slot].setup(program, x, y, facing, health);
            actors[slot].attrs[4] = height;
            return slot;
        }
        return -1;
    }

    /**
     * Drops every live blocking kind-48 actor to 0 health and starts its animation 4. Actors
     * already at 0 health or flagged with bit 2 are left alone.
     */
    public final void clearEnemies() {
        for (int idx = 1; idx < 64; idx++) {
            if (actors[idx].active && Actor.kinds[actors[idx].type] == 48
                    && (actors[idx].attrs[14] & 2) == 0
                    && actors[idx].attrs[8] > 0) {
                actors[idx].attrs[8] = 0;
                actors[idx].anim.start(4);
            }
        }
    }

    public final void markRemoved(int index) {
        actors[index].removed = true;
    }
}
