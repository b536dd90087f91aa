/*
 * Gives ReaderException a subclass whose only constructor takes no arguments.
 */
package app.emv.flow;

public class GenericEmvException extends ReaderException {

	public GenericEmvException() {
		super("");
	}

}
