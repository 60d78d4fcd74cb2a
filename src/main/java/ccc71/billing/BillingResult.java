package ccc71.billing;

/**
 * Outcome of an in-app billing operation: the store's response code (0 is success, negative
 * codes are the helper's own errors) and a message.
 */
public class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0)
            this.message = AdSession.getResponseDesc(response);
        else
            this.message = message + " (response: " + AdSession.getResponseDesc(response) + ")";
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
