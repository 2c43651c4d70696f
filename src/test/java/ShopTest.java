/*
 * Tests the purchase popups with OperatorBilling forced to refuse or to pay. They confirm that a
 * refused offer grants nothing and saves nothing, and that paid offers raise lives, health and
 * charge, add the type-7 actor and are saved. Popup.pendingCount counts open popups, so 0 means
 * the popup has closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    // confirms the popup shown, which must be the one asked for, and closes what the billing answered
    private static void refused(final Device device, final int id) {
        // Enter on a refused offer keeps the popup open with the billing's answer, and -7 closes
        // it.
        assertEquals(1, Popup.pendingCount);
        assertEquals(id, device.game.popup.id);
        Host.press(device, -5);
        assertEquals(1, Popup.pendingCount);
        Host.press(device, -7);
        assertEquals(0, Popup.pendingCount);
    }

    @Test
    public void offersConfirmedUnpaidGrantNothing() {
        Device device = Host.play();
        final MissionLevel world = device.game.world;
        // During play, -7 offers popup 1 and key 48 offers popup 8. The -6 menu leads to state 32,
        // where Enter and -2 go through offers 5 to 7.
        Host.press(device, -7);
        ShopTest.refused(device, 1);
        Host.press(device, 48);
        ShopTest.refused(device, 8);
        Host.press(device, -6);
        Host.frames(device, 6);
        Host.press(device, -5);
        device.frame();
        assertEquals(32, GameScreen.state);
        Host.frames(device, 6);
        for (int id = 5; id <= 7; ++id) {
            Host.press(device, -5);
            ShopTest.refused(device, id);
            Host.press(device, -2);
        }
        Host.press(device, -5);
        device.frame();
        assertEquals(16, GameScreen.state);
        assertEquals(0, world.lives);
        assertEquals(0, world.charge);
        assertEquals(1, world.health);
        assertEquals(1, world.maxHealth);
        assertEquals(null, PlayTest.first(world, 7));
        device = Host.menu(new GameMidlet());
        Host.press(device, -2);
        Host.press(device, -5);
        ShopTest.refused(device, 3);
        // From the main menu, offer 3 is refused too, and offsets 928 and 788 stay 0 in the save.
        assertEquals(0, Device.readValue(916, 3));
        assertEquals(0, Device.readValue(788, 0));
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void paidOffersGiveTheirItemsAndSave() {
        final Device device = Host.play();
        final MissionLevel world = device.game.world;
        OperatorBilling.setPaid(true);
        final int[] offers = {1, 3, 5, 6, 7, 8};
        for (int i = 0; i < offers.length; ++i) {
            // Each paid offer closes on the first Enter.
            device.game.popup.show(offers[i], false, false);
            Host.press(device, -5);
            assertEquals(0, Popup.pendingCount);
        }
        assertEquals(1, world.lives);
        assertEquals(2, world.health);
        assertEquals(2, world.maxHealth);
        assertEquals(80, world.charge);
        assertTrue(PlayTest.first(world, 7) != null);
        // Reloading from the record store shows that every grant was written to the save, not just
        // held in memory.
        Device.reset();
        assertEquals(1, Device.readByte(737));
        assertEquals(2, Device.readByte(753));
        assertEquals(2, Device.readByte(769));
        assertEquals(1, Device.readValue(916, 3));
        assertEquals(6, Device.readValue(788, 0));
    }

    @Test
    public void cancelClosesWithoutAskingTheBilling() {
        final Device device = Host.play();
        OperatorBilling.setPaid(true);
        // With billing set to pay, -7 on the offer closes it unconfirmed, so nothing is granted or
        // saved.
        Host.press(device, -7);
        assertEquals(1, Popup.pendingCount);
        Host.press(device, -7);
        assertEquals(0, Popup.pendingCount);
        assertEquals(0, device.game.world.lives);
        assertEquals(0, Device.readValue(788, 0));
        assertEquals(16, GameScreen.state);
    }
}
