/*
 * Base checked exception for the reader exception types, holding only a message.
 */
package app.emv.flow;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }

}
