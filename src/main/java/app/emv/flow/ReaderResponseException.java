/*
 * ReaderException subtype carrying only a message, so callers can catch it separately.
 */
package app.emv.flow;

public class ReaderResponseException extends ReaderException {

    public ReaderResponseException(String message) {
        super(message);
    }

}
