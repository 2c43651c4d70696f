/*
 * Checks reading of game data through the menus: help tabs, chapter select, every mission file,
 * text wrapping and the resource bank. The menu tests start from Host.menu, where the main menu is
 * fully shown. The mission test walks all chapter-one missions in order and then one mission in
 * mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class ResourceTest {
    @Test
    public void helpTabsScrollTenLinesAtATime() {
        final Device device = Host.menu(new GameMidlet());
        // From the main menu, two -1 presses and then Enter reach the help screen, state 4.
        Host.press(device, -1);
        Host.press(device, -1);
        Host.press(device, -5);
        device.frame();
        assertEquals(4, GameScreen.state);
        for (int i = 0; i < 6; ++i) {
            Host.press(device, -2);
        }
        // tick stops at 3 however many times -2 is pressed, -1 lowers it, and -4 sets it back to
        // 0. -7 returns to the menu, state 2.
        assertEquals(3, GameScreen.tick);
        Host.press(device, -1);
        assertEquals(2, GameScreen.tick);
        Host.press(device, -4);
        assertEquals(0, GameScreen.tick);
        Host.press(device, -2);
        assertEquals(0, GameScreen.tick);
        Host.press(device, -3);
        Host.press(device, -3);
        Host.press(device, -2);
        assertEquals(1, GameScreen.tick);
        Host.press(device, -7);
        device.frame();
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void lockedChaptersRefuseEnter() {
        final Device device = Host.menu(new GameMidlet());
        // Enter opens chapter select, state 10. On a fresh save, the chapter after -2 does not
        // react to Enter. After -1, Enter gives state 25, and one more Enter starts mission 1 in
        // state 22.
        Host.press(device, -5);
        device.frame();
        assertEquals(10, GameScreen.state);
        Host.frames(device, 16);
        Host.press(device, -2);
        Host.press(device, -5);
        device.frame();
        assertEquals(10, GameScreen.state);
        Host.press(device, -1);
        Host.press(device, -5);
        device.frame();
        assertEquals(25, GameScreen.state);
        Host.frames(device, 6);
        Host.press(device, -5);
        device.frame();
        assertEquals(22, GameScreen.state);
        assertEquals(1, device.game.world.missionIndex);
    }

    // each level file loads whole: its speech, tiles and actors play, and its last trigger ends it
    @Test
    public void everyMissionLoadsAndScenesGoOn() {
        final Device device = Host.start();
        final MissionLevel world = device.game.world;
        world.startLevel(1);
        for (int index = 1; index < 12; ++index) {
            assertEquals(index, world.missionIndex);
            // Odd missions from 3 on are scenes. Each shows text index/2, so mission 5 shows text
            // 2, and then reaches 21. The rest are played to the end through Host.finish.
            if (index > 2 && index % 2 == 1) {
                Host.until(device, 24);
                assertEquals(world.dialogue.getText(index / 2), device.game.message);
                Host.until(device, 21);
            }
            else {
                Host.until(device, 16);
                assertTrue(world.levelLength > 0);
                Host.finish(device);
            }
            device.frame();
        }
        device.frame();
        // After mission 11 the game ends in state 5. In mode 1, startLevel(7) opens mission 13.
        assertEquals(5, GameScreen.state);
        GameScreen.mode = 1;
        world.startLevel(7);
        Host.until(device, 16);
        assertEquals(13, world.missionIndex);
    }

    @Test
    public void wrapBreaksLinesWithinWidth() {
        Host.start();
        final String text = "\u5b50\u9f99\uff0c\u5c71\u4e0b\u4e71\u5175\u6a2a\u884c\uff0c\u5c0f\u5fc3\u884c\u4e8b\u3002\u5b50\u9f99\uff0c\u5c71\u4e0b\u4e71\u5175\u6a2a\u884c\u3002";
        // layout[0] is the line count and the entries after it are each line's length in
        // characters. Every line must fit within 100 pixels, and the lengths must add up to the
        // whole text.
        final byte[] layout = Dialogue.wrap(text, 100, 8);
        int start = 0;
        for (int line = 1; line <= layout[0]; ++line) {
            assertTrue(Device.font.substringWidth(text, start, layout[line]) <= 100);
            start += layout[line];
        }
        assertEquals(text.length(), start);
        assertTrue(layout[0] > 1);
        // The last argument caps the line count, so a cap of 2 yields exactly 2 lines.
        assertEquals(2, Dialogue.wrap(text, 100, 2)[0]);
        assertEquals(1, Dialogue.wrap("\u6682\u505c", 230, 8)[0]);
    }

    @Test
    public void entryReadByIndexAfterTheOthers() throws Exception {
        Host.start();
        final ResourceBank bank = new ResourceBank('r', 0, 0);
        final Dialogue popupTexts = new Dialogue(bank.openStream());
        bank.openStream();
        // Opening entry 0 after reading later entries must give the same text as reading it first.
        // Entry 2 holds an image 7 pixels wide.
        bank.open(7);
        final DataInputStream again = bank.open(0);
        assertEquals(popupTexts.getText(11), new Dialogue(again).getText(11));
        bank.open(2);
        assertEquals(7, bank.loadImage().getWidth());
        bank.close();
    }
}
