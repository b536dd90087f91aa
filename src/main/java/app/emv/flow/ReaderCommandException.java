/*
 * ReaderException subtype carrying only a message, so callers can catch it separately.
 */
package app.emv.flow;

public class ReaderCommandException extends ReaderException {

    public ReaderCommandException(String message) {
        super(message);
    }

}
