package app.payment.flow;

import app.card.reader.util.CardReaderUtils;
import app.emv.flow.PinpadManager;

public class ResultCheckTask extends BaseTask {
    @Override
    public void execute() {
        // Status changes only when the history inquiry succeeds. Otherwise it keeps its earlier value.
        if (CardReaderUtils.isSuccess(PinpadManager.getInstance().requestHistory())) {
            this.status = 65541;
        }
    }
}
