package app.payment.flow;

import app.data.ErrorReporter;
import app.emv.flow.PinpadManager;

public class ReturnToMenuTask extends BaseTask {

	@Override
	public void execute() {

		ErrorReporter errorReporter = ErrorReporter.getInstance();
		errorReporter.putString(57171, "");
		// Both message keys are cleared before the receipt is sent.
		errorReporter.putString(57173, "");

		PinpadManager.getInstance().sendReceipt();

		status = !errorReporter.getString(57171).equals("") ? 65540 : 65539;
	}
}
