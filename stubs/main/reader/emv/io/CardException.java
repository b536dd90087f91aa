// Stand-in for the pinpad vendor's library: the I/O failure the card reader reports for a card-level error.
package reader.emv.io;

import java.io.IOException;

public class CardException extends IOException {

    public CardException(String message) {
        super(message);
    }

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
