import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionThenTitleThenMenu() {
        // A fresh start shows state 7 first; either answer to it leads to state 0, with -6 setting
        // volume to 80 and -7 setting it to 0.
        Device device = Host.start();
        assertEquals(7, GameScreen.state);
        Host.press(device, -6);
        device.frame();
        assertEquals(80, Device.volume);
        assertEquals(0, GameScreen.state);
        Host.press(device, 52);
        device.frame();
        assertEquals(2, GameScreen.state);
        device = Host.start();
        Host.press(device, -7);
        device.frame();
        assertEquals(0, Device.volume);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void menuMovesOneRowAndWrapsToExit() {
        Device device = Host.menu(new GameMidlet());
        Host.press(device, -2);
        Host.press(device, -2);
        Host.press(device, -5);
        device.frame();
        assertEquals(3, GameScreen.state);
        final boolean[] destroyed = new boolean[1];
        // destroyApp is overridden only to record the call, so the test can see when the exit row
        // is chosen.
        device = Host.menu(new GameMidlet() {
            public void destroyApp(final boolean unconditional) {
                destroyed[0] = true;
            }
        });
        // From the first row, -1 wraps to the exit row without exiting; only -5 then calls
        // destroyApp.
        Host.press(device, -1);
        assertFalse(destroyed[0]);
        Host.press(device, -5);
        assertTrue(destroyed[0]);
    }

    @Test
    public void optionsStepVolumeAndToggleEffects() {
        final Device device = Host.menu(new GameMidlet());
        Host.press(device, -2);
        Host.press(device, -2);
        Host.press(device, -5);
        device.frame();
        // Seven presses of -4 stop at 80, and one press of -3 gives 64, so each step is 16.
        for (int i = 0; i < 7; ++i) {
            Host.press(device, -4);
        }
        assertEquals(80, Device.volume);
        Host.press(device, -3);
        assertEquals(64, Device.volume);
        // Four presses of -3 would reach 0; the extra three show the volume stays at 0.
        for (int i = 0; i < 7; ++i) {
            Host.press(device, -3);
        }
        assertEquals(0, Device.volume);
        Host.press(device, -2);
        Host.press(device, -4);
        assertEquals(1, GameScreen.soundFlag);
        Host.press(device, -5);
        device.frame();
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void hiddenDuringPlayPauses() {
        final Device device = Host.play();
        device.hideNotify();
        device.frame();
        assertEquals(6, GameScreen.state);
        Host.press(device, -5);
        device.frame();
        assertEquals(16, GameScreen.state);
        device.hideNotify();
        device.frame();
        Host.press(device, -7);
        device.frame();
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void saveSurvivesRestart() {
        final Device device = Host.start();
        assertEquals(160, Device.readValue(676, 0));
        device.game.insertScore(1234);
        device.game.world.loadMission(3);
        // A second Device reads the same stored data, so values written through the first remain.
        new Device(new GameMidlet()).begin();
        assertEquals(1234, Device.readValue(20, 0));
        assertEquals(3, Device.readByte(657));
    }

    @Test
    public void valuesAreLittleEndian() {
        Host.start();
        // Index 1 places the value at bytes 104 to 107, lowest byte first.
        Device.writeValue(0x01020304, 100, 1);
        assertEquals(4, Device.readByte(104));
        assertEquals(1, Device.readByte(107));
        Device.writeValue(-2, 100, 0);
        assertEquals(-2, Device.readValue(100, 0));
        Device.writeByte((byte) 7, 737);
        // This holds only while bytes 738 to 740 read as zero.
        assertEquals(7, Device.readValue(737, 0));
    }

    @Test
    public void scoreTablesKeepTheirOrder() {
        final GameScreen game = Host.start().game;
        game.insertScore(300);
        game.insertScore(500);
        game.insertScore(100);
        // Scores are kept highest first and times lowest first, four bytes apart.
        assertEquals(500, Device.readValue(20, 0));
        assertEquals(300, Device.readValue(20, 1));
        assertEquals(100, Device.readValue(20, 2));
        game.insertTime(300);
        game.insertTime(200);
        game.insertTime(400);
        assertEquals(200, Device.readValue(340, 0));
        assertEquals(300, Device.readValue(340, 1));
        assertEquals(400, Device.readValue(340, 2));
    }

    @Test
    public void cursorStepsWrapOnlyWhenAsked() {
        assertEquals(1, Device.stepForward(0, 5, true));
        assertEquals(0, Device.stepForward(4, 5, true));
        assertEquals(4, Device.stepBack(0, 5, true));
        assertEquals(2, Device.stepForward(2, 3, false));
        assertEquals(0, Device.stepBack(0, 3, false));
    }
}
