/*
 * Plays the game in the headless emulator through Host. Tests press keys, step frames or call
 * actor methods directly, then check actor states, attribute entries, level fields and saved
 * values. Every test starts from a fresh Device on a deleted save, so no test depends on another.
 * Most tests begin in the first mission at state 16, through Host.play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /**
     * Returns the active actor of the given type in the lowest slot from 1 to 63, or null if there
     * is none. Slot 0 is skipped.
     */
    static Actor first(final MissionLevel world, final int type) {
        for (int i = 1; i < 64; ++i) {
            if (world.actors[i].active && world.actors[i].type == type) {
                return world.actors[i];
            }
        }
        return null;
    }

    @Test
    public void arrowsWalkAndDoubleTapDashes() {
        final Device device = Host.play();
        final Actor player = device.game.world.player;
        final int x = player.attrs[2];
        // Keeps -4 held for four frames: the player is in state 10 and attrs[2] has grown. After
        // the key is released, one frame brings back state 1.
        device.keyPressed(-4);
        Host.frames(device, 4);
        assertEquals(10, player.getState());
        assertTrue(player.attrs[2] > x);
        device.keyReleased(-4);
        device.frame();
        assertEquals(1, player.getState());
        final int y = player.attrs[3];
        device.keyPressed(-2);
        Host.frames(device, 3);
        device.keyReleased(-2);
        assertTrue(player.attrs[3] > y);
        device.frame();
        // The two presses fall well inside Device's 300 ms combo window, so they count as one
        // double tap. The player ends in state 17 with attrs[6] at -1.
        Host.press(device, -3);
        Host.press(device, -3);
        assertEquals(17, player.getState());
        assertEquals(-1, player.attrs[6]);
    }

    @Test
    public void enterAttacksAndDigitsChainOrStrikeSideways() {
        final Device device = Host.play();
        final Actor player = device.game.world.player;
        Host.press(device, -5);
        assertEquals(23, player.getState());
        // Key 53 is digit 5. Pressed during the state-23 attack, it leads to state 24 two frames
        // later, and about twelve frames after that the player is back in state 1.
        Host.press(device, 53);
        Host.frames(device, 2);
        assertEquals(24, player.getState());
        Host.frames(device, 12);
        assertEquals(1, player.getState());
        // Key 49 is digit 1, and it leads to state 19 with attrs[6] at -1.
        Host.press(device, 49);
        assertEquals(19, player.getState());
        assertEquals(-1, player.attrs[6]);
    }

    @Test
    public void enterTakesPickupsAndNineRidesAHorse() {
        final Device device = Host.play();
        final MissionLevel world = device.game.world;
        final Actor player = world.player;
        // Each pickup is a type-4 actor spawned on the player's position, so Enter reaches it.
        // Kind 3 adds 500 to the score, and kind 8 takes attrs[8] from 100 to 152.
        world.spawnActor(4, 3, player.attrs[2], player.attrs[3], 0, 1, 1);
        Host.press(device, -5);
        assertEquals(500, world.score);
        player.attrs[8] = 100;
        world.spawnActor(4, 8, player.attrs[2], player.attrs[3], 0, 1, 1);
        Host.press(device, -5);
        assertEquals(152, player.attrs[8]);
        world.spawnActor(4, 2, player.attrs[2], player.attrs[3], 0, 1, 1);
        Host.press(device, -5);
        Host.frames(device, 10);
        // With the kind-2 pickup taken, key 57 sets bit 0 of attrs[14] and changes the player to
        // type 8. The type-7 actor is gone after one frame. A second 57 reverses both changes and
        // brings a type-7 actor back.
        Host.press(device, 57);
        assertEquals(1, player.attrs[14] & 1);
        assertEquals(8, player.type);
        device.frame();
        assertTrue(first(world, 7) == null);
        Host.frames(device, 8);
        Host.press(device, 57);
        assertEquals(0, player.attrs[14] & 1);
        assertEquals(18, player.type);
        assertFalse(first(world, 7) == null);
    }

    // the enemies come and strike, hold the camera while they stand, and let it on once beaten
    @Test
    public void enemiesStrikeAndHoldTheSegment() {
        final Device device = Host.play();
        final MissionLevel world = device.game.world;
        final Actor player = world.player;
        final int end = world.levelEndX;
        // Waits up to 300 frames for attrs[8] to drop below its starting 160.
        for (int i = 0; i < 300 && player.attrs[8] == 160; ++i) {
            device.frame();
        }
        assertTrue(player.attrs[8] < 160);
        assertTrue(world.pendingDamage > player.attrs[8]);
        assertEquals(3, world.hurtTimer);
        assertTrue(world.damageFlashTimer > 0);
        final Actor beaten = first(world, 0);
        // attrs[9] is set to 100 before each hit. After one enemy falls, levelEndX stays the same
        // while the other enemy, in slot 61 or 62, still stands. It grows within two frames of the
        // second enemy falling.
        player.attrs[9] = 100;
        player.hit(beaten);
        device.frame();
        assertEquals(4, beaten.getState());
        assertEquals(end, world.levelEndX);
        player.attrs[9] = 100;
        player.hit(world.actors[beaten == world.actors[61] ? 62 : 61]);
        Host.frames(device, 2);
        assertTrue(world.levelEndX > end);
    }

    @Test
    public void hitsCostHpAndBeatenEnemiesPlayTheirDeath() {
        final Device device = Host.play();
        final MissionLevel world = device.game.world;
        // The last spawn argument sets attrs[8] to 40. A hit with attrs[9] at 15 leaves 25, and a
        // hit with 30 brings it to 0, which gives state 4.
        final Actor enemy = world.actors[world.spawnActor(0, 1, 600, 30, 0, -1, 40)];
        world.player.attrs[9] = 15;
        world.player.hit(enemy);
        // The first hit also makes this enemy the level's target, records its health of 40, adds
        // 150 to the score and 4 to charge.
        assertEquals(25, enemy.attrs[8]);
        assertEquals(3, enemy.getState());
        assertEquals(enemy, world.actors[world.targetActor]);
        assertEquals(40, world.targetHealth);
        assertEquals(150, world.score);
        assertEquals(4, world.charge);
        world.player.attrs[9] = 30;
        world.player.hit(enemy);
        assertEquals(0, enemy.attrs[8]);
        assertEquals(4, enemy.getState());
        enemy.advance();
        assertEquals(2, enemy.attrs[14] & 2);
        assertFalse(enemy.vulnerable);
        // A beaten enemy turns inactive within 40 advances.
        for (int i = 0; i < 40 && enemy.active; ++i) {
            enemy.advance();
        }
        assertFalse(enemy.active);
    }

    // an attack waits, opens a window for the offered key, loops on it, then goes back to standing
    @Test
    public void programsWaitLoopAndTakeTheOfferedKey() {
        final Device device = Host.play();
        final MissionLevel world = device.game.world;
        final Actor player = world.player;
        // Follows the attack program step by step. The first advance offers key 5, which starts
        // program 24. Eight more advances bring the player back to state 1, and the offer is
        // cleared.
        player.anim.start(23);
        player.advance();
        assertTrue(player.attacking);
        assertEquals(24, world.numberInputs[5]);
        player.advance();
        player.advance();
        assertEquals(0, player.attrs[9]);
        for (int i = 0; i < 5; ++i) {
            player.advance();
        }
        assertEquals(23, player.getState());
        player.advance();
        assertEquals(1, player.getState());
        assertEquals(0, world.numberInputs[5]);
        player.anim.start(23);
        player.advance();
        // A pending key set during the attack's wait is taken two advances later: state 24 starts
        // and the pending key returns to 0.
        world.pendingNumberKey = 24;
        player.advance();
        player.advance();
        assertEquals(24, player.getState());
        assertEquals(0, world.pendingNumberKey);
    }

    @Test
    public void triggerSpeechesOpenAtTheSpeakerAndPage() {
        final Device device = Host.start();
        final MissionLevel world = device.game.world;
        // Without Host.play, the opening speech is still up: state 22, with flags 1 and 3 set by
        // the mission program.
        world.startLevel(1);
        device.frame();
        assertEquals(22, GameScreen.state);
        assertEquals(1, Startup.flags[1]);
        assertEquals(1, Startup.flags[3]);
        final Actor ally = first(world, 9);
        Host.frames(device, 6);
        Host.press(device, -5);
        device.frame();
        assertEquals(1, Startup.flags[1]);
        // The next speech is placed at the speaker's x minus the camera, so it opens above the
        // ally on screen.
        assertEquals(ally.attrs[2] - world.cameraX, world.messageX);
        Host.frames(device, 6);
        Host.press(device, -5);
        Host.frames(device, 3);
        assertEquals(16, GameScreen.state);
        assertEquals(0, Startup.flags[3]);
        device.frame();
        assertFalse(ally.active);
    }

    @Test
    public void specialAttackRidersBeatTheEnemiesOnScreen() {
        final Device device = Host.play();
        final MissionLevel world = device.game.world;
        // With charge at 40, key 48 (digit 0) starts the special attack. It uses up all the
        // charge, and the state becomes 23 one frame later.
        world.charge = 40;
        Host.press(device, 48);
        device.frame();
        assertEquals(23, GameScreen.state);
        assertEquals(0, world.charge);
        for (int i = 0; i < 200 && GameScreen.nextState != 16; ++i) {
            device.frame();
        }
        for (int i = 1; i < 64; ++i) {
            // After the scene, no active actor whose kind is 48 still has attrs[8] above 0.
            assertFalse(world.actors[i].active && Actor.kinds[world.actors[i].type] == 48 && world.actors[i].attrs[8] > 0);
        }
        assertEquals(1, world.player.getState());
    }

    @Test
    public void missionEndCarriesHpAndOpensTheNext() {
        final Device device = Host.play();
        final MissionLevel world = device.game.world;
        // Finishes mission 1, waits for mission 2 to play and finishes it with attrs[8] at 97. The
        // hp saved at offset 676 must match, missionIndex and byte 657 both become 3, and the next
        // requested state is 24.
        Host.finish(device);
        Host.until(device, 16);
        world.player.attrs[8] = 97;
        Host.finish(device);
        assertEquals(world.player.attrs[8], Device.readValue(676, 0));
        assertTrue(Device.readValue(676, 0) < 160);
        assertEquals(3, world.missionIndex);
        assertEquals(3, Device.readByte(657));
        assertEquals(24, GameScreen.nextState);
    }

    @Test
    public void lastMissionFilesScoreOrTime() {
        final Device device = Host.start();
        final MissionLevel world = device.game.world;
        // Loading mission 12 ends the game (state 5) and saves the score 777 at offset 20. In mode
        // 1, mission 14 saves the timer at offset 340 instead and leaves the score untouched.
        world.score = 777;
        world.loadMission(12);
        device.frame();
        assertEquals(5, GameScreen.state);
        assertEquals(777, Device.readValue(20, 0));
        GameScreen.mode = 1;
        world.timer = 300;
        world.loadMission(14);
        assertEquals(300, Device.readValue(340, 0));
        assertEquals(777, Device.readValue(20, 0));
    }

    @Test
    public void outOfHpLosesALifeThenEndsTheGame() {
        final Device device = Host.play();
        final MissionLevel world = device.game.world;
        final Actor enemy = first(world, 0);
        // One life and 5 hp against a hit of 10: a life is lost, hp refills to 160 and play goes
        // on. With no lives left, the next such hit gives state 19, and then state 2.
        world.lives = 1;
        world.player.attrs[8] = 5;
        enemy.attrs[9] = 10;
        enemy.hit(world.player);
        assertEquals(0, world.lives);
        assertEquals(160, world.player.attrs[8]);
        device.frame();
        assertEquals(16, GameScreen.state);
        world.player.attrs[8] = 5;
        enemy.hit(world.player);
        device.frame();
        assertEquals(19, GameScreen.state);
        device.frame();
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void leftSoftKeyMenuQuitSavesHp() {
        final Device device = Host.play();
        device.game.world.player.attrs[8] = 99;
        // Key -6 opens state 20. Once its bars settle, -1 and then Enter quit to state 2, and the
        // hp of 99 is saved at offset 676.
        Host.press(device, -6);
        device.frame();
        assertEquals(20, GameScreen.state);
        Host.frames(device, 6);
        Host.press(device, -1);
        Host.press(device, -5);
        device.frame();
        assertEquals(2, GameScreen.state);
        assertEquals(99, Device.readValue(676, 0));
    }
}
