/*
 * ReaderException subtype carrying only a message, so callers can catch it separately.
 */
package app.emv.flow;

public class ReaderStatusException extends ReaderException {

    public ReaderStatusException(String message) {
        super(message);
    }

}
