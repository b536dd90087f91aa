package app.payment.flow;

import app.card.reader.util.CardReaderUtils;
import app.emv.flow.PinpadManager;

public class ResultCheckTask extends BaseTask {
    @Override
    public void execute() {
        // Status changes only on a fatal result code. Otherwise it keeps its earlier value.
        if (CardReaderUtils.isFatal(PinpadManager.getInstance().getResultCode())) {
            this.status = 65541;
        }
    }
}
