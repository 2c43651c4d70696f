// Stand-in for the operator's billing, which is not here: every request answers unpaid.
// Only a test's own call to setPaid may make it answer paid.
public final class OperatorBilling {
    private static boolean paid;

    static void setPaid(final boolean paid) {
        OperatorBilling.paid = paid;
    }

    // asks the operator to charge for the item; true when it was paid
    static boolean request(final int item) {
        return OperatorBilling.paid;
    }
}
