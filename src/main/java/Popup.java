/*
 * Draws a box over the frame for the current id and reads its keys in the same paint call. For an
 * offer, a confirm key asks OperatorBilling for the id. On success the game uses the item; on
 * failure the box switches to text 0 and acts as a notice. Cancel, or confirm on a notice, closes
 * the box by clearing pendingCount. The return value tells the caller whether the box still covers
 * the frame.
 */
import javax.microedition.lcdui.Graphics;

// An offer (ids 1, 3, 5, 6, 7, 8: the item of the same number) or a notice (2, 4) over the frame.
public final class Popup {
    /**
     * Set to 1 by show and to 0 when the box closes. After a successful request, paint keeps the
     * box only while this is above 0.
     */
    static int pendingCount;
    private final GameScreen game;
    private Dialogue texts;
    int id;
    private boolean unpaid;

    public Popup(final GameScreen game) {
        this.game = game;
    }

    public final void loadResources(final ResourceBank bank) {
        this.texts = new Dialogue(bank.openStream());
    }

    public final void show(final int id, final boolean a, final boolean b) {
        this.id = id;
        this.unpaid = false;
        Popup.pendingCount = 1;
        // Clearing keys here means a key already down is not read as an answer on the first paint.
        Device.clearKeys();
    }

    static void setPending(final int count) {
        Popup.pendingCount = count;
    }

    // true while it covers the frame
    public final boolean paint(final Graphics graphics) {
        // Ids 2 and 4 are notices, and a failed request also turns an offer into a notice.
        final boolean offer = this.id != 2 && this.id != 4 && !this.unpaid;
        switch (Device.currentKey) {
            case -7: {
                Popup.pendingCount = 0;
                return false;
            }
            case -6:
            case -5:
            case 53: {
                if (!offer) {
                    Popup.pendingCount = 0;
                    return false;
                }
                // On success the box stays up only if pendingCount is still above 0. On failure,
                // the rest of this paint already draws text 0.
                if (OperatorBilling.request(this.id)) {
                    this.game.useItem(this.id);
                    return Popup.pendingCount > 0;
                }
                this.unpaid = true;
                break;
            }
        }
        // The text is entry id, or 0 after a failed request. It is wrapped to at most 6 lines of
        // 200 px, drawn 18 px apart starting at y 110.
        final String text = this.texts.getText(this.unpaid ? 0 : this.id);
        final byte[] layout = Dialogue.wrap(text, 200, 6);
        graphics.setColor(0);
        graphics.fillRect(10, 100, 220, 130);
        graphics.setColor(16777215);
        graphics.drawRect(12, 102, 215, 125);
        int start = 0;
        for (int line = 1; line <= layout[0]; ++line) {
            graphics.drawSubstring(text, start, layout[line], 20, 92 + line * 18, 20);
            start += layout[line];
        }
        graphics.fillRect(0, 299, 240, 21);
        // The left label is text 9 for an offer and 10 for a notice; the right label is always
        // text 11.
        GameScreen.drawLeftLabel(this.texts.getText(offer ? 9 : 10), 0);
        GameScreen.drawRightLabel(this.texts.getText(11), 0);
        return true;
    }
}
