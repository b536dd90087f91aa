/*
 * Drives the card reader for one payment step. It first requires a non-error pinpad status, then
 * starts or stops the reader depending on whether a card is present. Each reader exception maps to
 * its own message, report and status. The completed flag then decides between setting status 4 and
 * calling finish.
 */
package app.payment.flow;

import app.card.reader.util.CardReaderUtils;
import app.emv.flow.GenericEmvException;
import app.emv.flow.PinpadManager;
import app.emv.flow.ReaderCommandException;
import app.emv.flow.ReaderResponseException;
import app.emv.flow.ReaderStatusException;
import app.data.ErrorReporter;
import java.io.IOException;

public class CardReadTask extends BaseTask {
    @Override
    public void execute() {
        String errDescr;
        ProgressUi.showProgressText("Пожалуйста, подождите");
        // On an error status nothing else happens: status stays unchanged and finish is not
        // called.
        if (!CardReaderUtils.isError(PinpadManager.getInstance().getStatus())) {
            // Becomes true only when the try body finishes without an exception.
            boolean completed = false;
            try {
                // Lets the catch clauses below compile; the calls throw these undeclared.
                if (false) {
                    throw (ReaderResponseException) null;
                }
                if (false) {
                    throw (GenericEmvException) null;
                }
                // With no card present, the reader is stopped and reset; otherwise it is started.
                if (!CardReaderUtils.isCardPresent()) {
                    PinpadManager.getInstance().stopReader();
                    PinpadManager.getInstance().reset();
                } else {
                    PinpadManager.getInstance().startReader();
                }
                completed = true;
            } catch (ReaderCommandException e) {
                String errDescr1 = e.getMessage();
                if (ErrorReporter.getInstance().getValue(57171).equals("Z1")) {
                    if (!errDescr1.equals("")) {
                        ErrorReporter.getInstance().report(57173, errDescr1);
                    } else {
                        ErrorReporter.getInstance().report(57173, "Отклонено");
                    }
                }
                this.status = 4;
                e.printStackTrace();
            } catch (ReaderStatusException e2) {
                e2.printStackTrace();
                errDescr = "Карта не найдена!";
                ProgressUi.showProgressText(errDescr);
                ProgressUi.showDetailsText("Нажмите Ок для выхода");
                ProgressUi.setDetailsVisible(true);
            } catch (ReaderResponseException e3) {
                e3.printStackTrace();
            } catch (GenericEmvException e6) {
                e6.printStackTrace();
                ErrorReporter.getInstance().report(57173, "Истекло время ожидания ввода ПИН-кода");
                errDescr = "Истекло время ожидания ввода ПИН-кода";
                ProgressUi.showProgressText(errDescr);
                ProgressUi.showDetailsText("Нажмите Ок для выхода");
                ProgressUi.setDetailsVisible(true);
                this.status = 4;
            } catch (IOException e7) {
                e7.printStackTrace();
                errDescr = "Внутренняя ошибка";
                ProgressUi.showProgressText(errDescr);
                ProgressUi.showDetailsText("Нажмите Ок для выхода");
                ProgressUi.setDetailsVisible(true);
            }
            // For example, with no card and no exception, the reader is stopped and reset and
            // status becomes 4. After any caught exception, finish runs instead.
            if (completed) {
                this.status = 4;
            } else {
                PinpadManager.getInstance().finish();
            }
        }
    }
}
