/*
 * Runs a loop of card-reader attempts for a sale or a refund. Each pass resets the reader, builds
 * a new EmvTransaction and opens its channel. It then sends a TLV start command with the amount,
 * currency, capabilities and a nested set of display prompts, and waits for the transaction. The
 * response tags and the code stored in ErrorReporter set the final transaction state and decide
 * whether the pinpad transaction is completed or cancelled. The state's ordinal then picks a
 * message and either another pass, a return with status set, or a break that copies nextStatus
 * into status.
 */
package app.payment.flow;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.emv2.MessageId;

import app.emv.flow.BluetoothLink;
import app.emv.flow.EmvTransaction;
import app.emv.flow.PinpadManager;
import app.settings.AppSettings;
import app.data.ErrorReporter;
import app.ui2.AmountFormatter;
import app.ui2.HexUtil;
import app.card.reader.util.CardReaderUtils;
import pinpad.device.AppFlags;
import reader.emv.io.CardException;
import emv.tlv.TlvTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The retry counters and useMagstripe are fields, so they carry over between passes of the loop
 * within one execute call.
 */
public class EmvCardTask extends BaseTask {

    /**
     * With 2, ordinal 4 gives two "present again" prompts (2→1→0), then one magstripe prompt
     * (0→-1); a further ordinal 4 falls through to the PIN-refused message path.
     */
    public int cardRetries = 2;
    /**
     * With 2, ordinal 10 allows two "present another card" retries before the flow exits.
     */
    public int wrongCardRetries = 2;
    /**
     * Read at the start of every pass; case 4 sets it to true on its last retry, so the following
     * pass allows magstripe.
     */
    public boolean useMagstripe = false;

    @Override
    public void execute() {

        ProgressUi.showProgressText("Пожалуйста, подождите");

        // Taken once before the loop, so the 30000 ms window in case 12 covers all passes, not
        // just the current one.
        long startTime = CardReaderUtils.now();

        // status stored once the loop is left
        int nextStatus;

        while (true) {

            CardReaderUtils.resetReader();

            // A fresh transaction each pass means no channel, buffer or state from a failed
            // attempt is reused.
            EmvTransaction transaction = new EmvTransaction();
            if (useMagstripe)
                transaction.allowMagstripe();
            else
                transaction.disallowMagstripe();
            transaction.resetState();

            // Failures to open, clear or flush the channel are only printed, and the attempt goes
            // on regardless.
            try {
                transaction.cardChannel.open();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                transaction.cardChannel.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }

            CardReaderUtils.openChannel(transaction.cardChannel);

            try {
                CardReaderUtils.flushChannel(transaction.cardChannel);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                transaction.cardChannel.connect();
                transaction.cardChannel.setActive(true);
                // The transaction is set as the channel listener before the start command is sent,
                // so it is in place for whatever the reader returns.
                transaction.cardChannel.listener = transaction;

                transaction.responseBuffer = new ByteArrayOutputStream();

                List<TlvTag> emvTags = new ArrayList<TlvTag>();

                List<TlvTag> emvUserInterfaceTags = new ArrayList<TlvTag>();
                {
                    emvUserInterfaceTags.add(new TlvTag(193, "04"));
                    emvUserInterfaceTags.add(new TlvTag(192, HexUtil.buildPacket(MessageId.EMV_UI_PRESENT_CARD, (byte) 1, "Сумма:@\nПредъявите карту")));
                }

                // Refunds send different tag values and add extra prompt entries, including the
                // two "please wait" screens built below.
                if (CardReaderUtils.isRefund()) {

                    emvTags.add(new TlvTag(156, "20"));
                    emvTags.add(new TlvTag(199, "0101"));
                    emvTags.add(new TlvTag(195, "02020000"));
                    emvUserInterfaceTags.add(new TlvTag(193, "01"));
                    emvUserInterfaceTags.add(new TlvTag(192, "001C0000"));
                    emvUserInterfaceTags.add(new TlvTag(192, "00170000"));

                    emvUserInterfaceTags.add(new TlvTag(192, HexUtil.buildPacket(MessageId.EMV_UI_DECLINED, (byte) 1, "   Подождите,\n   пожалуйста")));
                    emvUserInterfaceTags.add(new TlvTag(192, HexUtil.buildPacket(MessageId.EMV_UI_ERROR_PROCESSING, (byte) 1, "   Подождите,\n   пожалуйста")));
                }
                else {
                    emvTags.add(new TlvTag(156, "00"));
                    emvTags.add(new TlvTag(199, "0000"));
                }

                // Nesting: the prompt tags are TLV-encoded, turned into hex and carried as the
                // value of one outer tag.
                emvTags.add(new TlvTag(230, HexUtil.toHex(TlvTag.encodeAll(emvUserInterfaceTags))));

                String amountValue = ErrorReporter.getInstance().getString(57159);
                // The amount is zero-padded to 12 digits; if normalizeAmount yields "1500", %012d
                // gives "000000001500". Long.parseLong requires a purely numeric result.
                String amountNumber = String.format("%012d", Long.parseLong(new AmountFormatter().normalizeAmount(amountValue)));

                emvTags.add(new TlvTag(40706, amountNumber));
                emvTags.add(new TlvTag(196, "040407"));

                byte[] pow = Config.instance.getCurrency().getExponentAsBinary();
                emvTags.add(new TlvTag(24374, pow));

                byte[] currency = Config.instance.getCurrency().getCodeAsBinary();
                emvTags.add(new TlvTag(24362, HexUtil.toHex(currency)));

                byte[] terminalCapsTopText = Config.instance.getMerchantConfig().getTerminalCapabilitiesAsBinary();
                // Refunds use a fixed hex value here, while sales take the capabilities from the
                // merchant config.
                if (CardReaderUtils.isRefund()) {
                    emvTags.add(new TlvTag(40755, "6008C8"));
                }
                else
                    emvTags.add(new TlvTag(40755, terminalCapsTopText));

                transaction.setState(EmvTransaction.TransactionState.ReadyToStart);

                PinpadManager.getInstance().beginTransaction();
                BluetoothLink.configure(transaction.cardChannel);
                // The state was set to ReadyToStart and the pinpad transaction begun before this
                // send, so both hold when the reader replies.
                transaction.cardChannel.sendCommand(7, 0, TlvTag.encodeAll(emvTags), 60);

            } catch (CardException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // Only an IOException resets the state; a CardException is just printed and the
                // pass goes on with the state as it stands.
                transaction.resetState();
                e.printStackTrace();
            }

            // responseBuffer is read straight after this wait, so the reply tags must be in it
            // when awaitState returns.
            transaction.awaitState();

            PinpadManager pinpadManager = PinpadManager.getInstance();
            AppFlags channel = pinpadManager.channel;
            // The pinpad channel is flushed and then closed only when one exists.
            if (channel != null) {
                try {
                    CardReaderUtils.flushChannel(channel);
                    CardReaderUtils.closeChannel(pinpadManager.channel);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            ErrorReporter errorReporter = ErrorReporter.getInstance();
            // When a response code is present and key 57168 is not yet set, a default TLV value is
            // stored there, and an existing one is kept.
            if (errorReporter.getString(57171).compareTo("") != 0 &&
                    !errorReporter.contains(57168))
                errorReporter.put(57168, new TlvTag(138, "3035").toByteArray());

            byte[] emvResponse = transaction.responseBuffer.toByteArray();

            int paymentInterface = TlvTag.find(emvResponse, 195).intValue();

            int transactionResult = TlvTag.find(emvResponse, 193).intValue();

            int transactionFailure = TlvTag.find(emvResponse, 196).intValue();

            // Result 0 with a FAILED reason: a refund with tag 212 moves to GoOnline unless the
            // state is already TryAgain or WrongCard. Otherwise interface 1 picks Fallback and any
            // other value picks TryAnotherInterface.
            if (transactionResult == 0) {
                if (EmvTransaction.describeFailure(transactionFailure).equals("EMV2_FAILURE_REASON_FAILED")) {

                    if (CardReaderUtils.isRefund()) {
                        if (TlvTag.find(emvResponse, 212) != null) {
                            EmvTransaction.TransactionState current = transaction.state.state;
                            if (current != EmvTransaction.TransactionState.TryAgain && current != EmvTransaction.TransactionState.WrongCard) {
                                transaction.setState(EmvTransaction.TransactionState.GoOnline);
                            }
                        } else {
                            transaction.setState(paymentInterface != 1 ? EmvTransaction.TransactionState.TryAnotherInterface : EmvTransaction.TransactionState.Fallback);
                        }
                    }
                    else
                        transaction.setState(paymentInterface != 1 ? EmvTransaction.TransactionState.TryAnotherInterface : EmvTransaction.TransactionState.Fallback);
                }
            }

            // Result 256 always overrides the state above with TryAnotherInterface.
            if (transactionResult == 256) {
                transaction.setState(EmvTransaction.TransactionState.TryAnotherInterface);
            }

            String responseCode = errorReporter.getString(57171);

            // A response code equal to CODE_NO_HOST marks the no-host case. Approval needs that
            // case to be false and the code to be exactly "0".
            boolean shouldCallBank = responseCode.compareTo(PinpadManager.CODE_NO_HOST) == 0 ? true : false;

            boolean approved = !shouldCallBank && responseCode.compareTo("0") == 0 ? true : false;

            // In the no-host case TEXT_NO_HOST is recorded as the message; connected is set false
            // in both branches, and only result 4096 below sets it true.
            if (shouldCallBank && errorReporter.getString(57171).equalsIgnoreCase(PinpadManager.CODE_NO_HOST)) {
                errorReporter.putString(57173, PinpadManager.TEXT_NO_HOST);
                AppSettings.getInstance().connected = false;
            } else
                AppSettings.getInstance().connected = false;

            // Result 4096 requests TryAgain and leaves the pinpad transaction neither completed
            // nor cancelled.
            if (transactionResult == 4096) {
                transaction.setState(EmvTransaction.TransactionState.TryAgain);
                AppSettings.getInstance().connected = true;
            } else if (!approved) {
                if (!shouldCallBank) {
                    // A declined, reachable-host result completes the pinpad transaction unless
                    // operation type 7 came back with code "909".
                    if (CardReaderUtils.getOperationType() != 7 || errorReporter.getString(57171).equalsIgnoreCase("909") == false)

                        PinpadManager.getInstance().completeTransaction();
                }
            } else {
                // Here approved is true. Result 2048 completes unless paused; otherwise a sale is
                // cancelled with the code cleared, or "998" when paused, while a refund is
                // completed.
                if (transactionResult == 2048) {
                    if (AppSettings.getInstance().paused == false) {
                        PinpadManager.getInstance().completeTransaction();
                    }
                } else if (!approved || !CardReaderUtils.isRefund()) {
                    {
                        PinpadManager.getInstance().cancelTransaction(3);
                        errorReporter.putString(57171, AppSettings.getInstance().paused == false ? "" : "998");
                        errorReporter.putString(57173, "Отклонена после успешного онлайна");
                    }
                } else {
                    PinpadManager.getInstance().completeTransaction();
                }
            }

            try {
                transaction.cardChannel.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The channel is cleared and the pinpad transaction ended before the UI reacts, so
            // every exit below starts from a closed transaction.
            PinpadManager.getInstance().endTransaction();

            // The cases match TransactionState by ordinal, so reordering that enum changes which
            // branch runs.
            int ordinal = transaction.getState().ordinal();
            nextStatus = 65544;
            endOfFlow:
            {
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        switch (ordinal) {

                            case 4:
                                ProgressUi.showProgressText("Карта не прочиталась!");
                                if (cardRetries > 0) {
                                    ProgressUi.showDetailsText("Предъявите карту снова");
                                    ProgressUi.sleepMillis(3000L);
                                    cardRetries--;
                                    // continue restarts the while loop, so a new transaction is
                                    // built for the retry.
                                    continue;
                                }
                                if (cardRetries == 0) {
                                    ProgressUi.showDetailsText("Проведите карту магнитной полосой");
                                    ProgressUi.sleepMillis(3000L);
                                    cardRetries--;
                                    // The counter goes to -1, so the next ordinal 4 skips both
                                    // prompts and reaches the break.
                                    useMagstripe = true;
                                    continue;
                                }
                                // Leaving the switch leads to the PIN-refused message at 319, as
                                // case 11 does.
                                break;

                            case 5:
                            case 13:
                                ProgressUi.showProgressText("Пожалуйста, вставьте карту чипом!");
                                ProgressUi.sleepMillis(3000L);
                                // Chip-insert prompts retry with no limit and touch no counter.
                                continue;

                            case 6:
                                ProgressUi.showProgressText("Истек срок действия карты!");
                                ProgressUi.showDetailsText("Нажмите Ок для выхода");
                                ProgressUi.setDetailsVisible(true);
                                // For KKSPayment an expired card also records "999" and status 4;
                                // other operation types return with status unchanged.
                                if (AppSettings.getInstance().typeOperation.equals("KKSPayment")) {
                                    ErrorReporter.getInstance().putString(57171, "999");
                                    ErrorReporter.getInstance().putString(57173, "Невозможно выполнить операцию");
                                    status = 4;
                                    return;
                                }
                                return;

                            case 7:
                            case 8:
                                status = 4;
                                return;

                            case 9:
                                ProgressUi.showProgressText("Уберите карту.");
                                ProgressUi.showDetailsText("Проверьте телефон");
                                ProgressUi.setDetailsVisible(true);
                                // The progress UI is dismissed and FinishTask is posted to the UI
                                // thread, then the loop starts another pass.
                                ProgressUi.dismiss();

                                ActivityBridge bridge = ProgressUi.bridge;
                                if (bridge != null) {
                                    bridge.activity.runOnUiThread(new FinishTask(bridge));
                                }
                                continue;

                            case 10:
                                ProgressUi.showProgressText("Предъявлена неверная карта");
                                // Once wrongCardRetries reaches 0, the flow leaves via endOfFlow with
                                // status 65543.
                                if (wrongCardRetries >= 1) {
                                    ProgressUi.showDetailsText("Предъявите другую карту");
                                    wrongCardRetries--;
                                    continue;
                                }
                                ProgressUi.showDetailsText("Нажмите ОК для выхода");
                                ProgressUi.setDetailsVisible(true);
                                ProgressUi.dismiss();
                                break endOfFlow;

                            case 11:
                                break;

                            case 12:
                                if (CardReaderUtils.now() - startTime <= 30000L) {
                                    ProgressUi.showProgressText("Карта не прочиталась!");
                                    ProgressUi.showDetailsText("Предьявите карту снова");
                                    continue;
                                }
                                return;

                            default:
                                // Any unlisted ordinal ends execute with status unchanged.
                                return;
                        }

                        ErrorReporter.getInstance().putString(57173,
                                "Клиент отказался от ввода пин, операция не возможна");

                        ProgressUi.showProgressText("Клиент отказался от ввода пин, операция не возможна");
                        ProgressUi.showDetailsText("Нажмите ОК для выхода");
                        ProgressUi.setDetailsVisible(true);
                        ProgressUi.dismiss();
                        // For KKSPayment this path goes on to 340, which overwrites status with 4.
                        status = 65544;

                        if (!AppSettings.getInstance().typeOperation.equals("KKSPayment")) {
                            return;
                        }
                    } else if (!AppSettings.getInstance().typeOperation.equals("KKSPayment")) {
                        if (AppSettings.getInstance().printEnabled == false) {
                            return;
                        }
                        ErrorReporter.getInstance().putString(57171, "999");
                        AppSettings.getInstance().paymentDone = true;
                        break;
                    }

                    // Reached by ordinal 1 under KKSPayment or the PIN-refused path under
                    // KKSPayment; both end with status 4.
                    ErrorReporter.getInstance().putString(57171, "999");
                    ErrorReporter.getInstance().putString(57173,
                            "Невозможно выполнить операцию");
                    status = 4;
                    return;
                }

                // Only ordinal 0 reaches this message directly; wrong-card exhaustion skips it
                // through endOfFlow.
                ProgressUi.showProgressText("Карта не прочиталась!");
                ProgressUi.showDetailsText("Нажмите Ок для выхода");
                ProgressUi.setDetailsVisible(true);
            }
            nextStatus = 65543;
            break;
        }

        // Reached only through the breaks at 337 and 352; the return statements leave status as
        // they set it.
        status = nextStatus;
    }

    public EmvCardTask() {}

    /**
     * The flag is not kept, so this behaves like the no-argument constructor.
     */
    public EmvCardTask(boolean flag) {}
}
