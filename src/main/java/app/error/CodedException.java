/*
 * Checked exception that carries an integer code, 1 by default, with helpers that throw it from a
 * numeric result.
 */
package app.error;

import app.card.reader.util.CardReaderUtils;

public class CodedException extends Exception {
    public int code;

    public CodedException() {
        this.code = 1;
    }

    public CodedException(int code) {
        this.code = code;
    }

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public static void throwCode(int code) {
        // sneakyThrow always throws, so this outer throw never runs; it lets a checked
        // CodedException leave a method that declares no throws clause.
        throw CodedException.<RuntimeException>sneakyThrow(new CodedException(code));
    }

    public static void throwIfError(int code) throws CodedException {
        // Throws only when CardReaderUtils.isError rejects the code; any other value returns
        // normally.
        if (CardReaderUtils.isError(code)) {
            throw new CodedException(code);
        }
    }

    // Throws the checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
