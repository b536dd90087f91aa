/*
 * Clears the shared settings registry and sets status 6 if the pinpad status is an error, then
 * runs closeDay. A non-error close sets status 5, replacing any 6; an error leaves status as it
 * was.
 */
package app.payment.flow;

import app.card.reader.util.CardReaderUtils;
import app.data.SettingsRegistry;
import app.emv.flow.PinpadManager;

public class StatusCheckTask extends BaseTask {
    @Override
    public void execute() {
        SettingsRegistry.registry.clear();
        if (CardReaderUtils.isError(PinpadManager.getInstance().getStatus())) {
            this.status = 6;
        }
        if (CardReaderUtils.isError(PinpadManager.getInstance().closeDay())) {
            return;
        }
        this.status = 5;
    }
}
