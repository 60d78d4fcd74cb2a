package ccc71.billing;

/**
 * A failed store query, carrying its result.
 */
class BillingException extends Exception {
    final BillingResult result;

    BillingException(int response, String message) {
        super(message);
        result = new BillingResult(response, message);
    }
}
