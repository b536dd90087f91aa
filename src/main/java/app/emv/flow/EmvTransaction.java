/*
 * Runs the card side of a payment once the reader reports card data: it classifies the read as
 * chip, contactless or magnetic stripe, copies track and chip tags into the numbered terminalData
 * store, picks a cardholder verification path and builds the TLV reply list. receive is the entry
 * point for reader callbacks and may call buildResponse. buildResponse calls processIccCvm or
 * processCvm, and each of those begins with readCardData, so the store is refreshed before any
 * decision. Callers learn the outcome through the state holder and the raw callback bytes in
 * responseBuffer, and receive wakes threads waiting on waitLock and bufferLock.
 */
package app.emv.flow;

import android.os.SystemClock;

import app.payment.flow.ProgressUi;
import app.settings.AppSettings;
import app.data.ErrorReporter;
import app.ui2.HexUtil;
import app.card.reader.util.CardReaderUtils;
import pinpad.device.AppFlags;
import reader.emv.io.CardException;
import emv.tlv.TlvTag;
import emv.tlv.TlvTagId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reader callbacks arrive through receive; the state and the magstripe flag each use their own
 * object as the lock.
 */
public class EmvTransaction implements AppFlags.DataListener {

	/**
	 * In this code only GoOnline and the states carried by a TransactionException (CardExpired,
	 * AutoreversalFailed, WrongCard, MagneticHasIcc, BypassedPin, TryAgain) are ever stored.
	 */
	public enum TransactionState {
		Undefined,
		ReadyToStart,
		ReadCardTimeout,
		ReadCardError,
		Fallback,
		MagneticHasIcc,
		CardExpired,
		AutoreversalFailed,
		GoOnline,
		PreTap,
		WrongCard,
		BypassedPin,
		TryAgain,
		TryAnotherInterface
	}

	/**
	 * awaitState blocks on this monitor, and receive notifies it after each callback has been
	 * processed.
	 */
	public final Object waitLock = new Object();
	/**
	 * Guards responseBuffer; receive calls notifyAll on it after appending, so a thread reading
	 * the buffer can wait for new bytes.
	 */
	public final Object bufferLock = new Object();

	/**
	 * Accumulates every raw callback payload in arrival order; nothing in this class clears it.
	 */
	public ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

	public ErrorReporter terminalData;
	public AppFlags cardChannel;

	/**
	 * Set by readCardData from hasServiceCode for magnetic-stripe reads; when true, the magstripe
	 * online PIN branch of processCvm skips the reader prompt.
	 */
	public boolean pinRequested = false;

	/**
	 * Its first byte is the CVM method that processIccCvm checks; readCardData fills it from tag
	 * 9F34 and sets it to null when the chip tag read fails.
	 */
	public byte[] cvmResults = null;

	class MagstripeFlag {
		public boolean value = false;

		public MagstripeFlag() {
		}
	}

	/**
	 * Mutable box for the current state that is also its own lock, so the final reference stays
	 * fixed while the value changes.
	 */
	public class StateHolder {
		public TransactionState state;

		public StateHolder() {
			state = TransactionState.Undefined;
		}

		public void reset() {
			state = TransactionState.Undefined;
		}
	}

	/**
	 * Both are final because their monitors serve as the locks; replacing either object would
	 * split callers across different locks.
	 */
	public final MagstripeFlag magstripeAllowed;
	public final StateHolder state;

	class TransactionException extends Exception {
		public TransactionState state;

		public TransactionException(TransactionState s) {
			state = s;
		}
	}

	/**
	 * Takes the reader channel from PinpadManager and the store instance once; later code also
	 * calls ErrorReporter.getInstance() directly.
	 */
	public EmvTransaction() {
		cardChannel = PinpadManager.getInstance().cardChannel;
		terminalData = ErrorReporter.getInstance();
		magstripeAllowed = new MagstripeFlag();
		state = new StateHolder();
	}

	public void allowMagstripe() {
		synchronized (magstripeAllowed) {
			magstripeAllowed.value = true;
		}
	}

	public void disallowMagstripe() {
		synchronized (magstripeAllowed) {
			magstripeAllowed.value = false;
		}
	}

	public TransactionState getState() {
		synchronized (state) {
			return state.state;
		}
	}

	public boolean isMagstripeAllowed() {
		synchronized (magstripeAllowed) {
			return magstripeAllowed.value;
		}
	}

	public final void resetState() {
		synchronized (state) {
			state.reset();
		}
	}

	public final void setState(TransactionState value) {
		synchronized (state) {
			state.state = value;
		}
	}

	/**
	 * Blocks until receive calls notifyAll, but only if the state was already something other than
	 * Undefined when checked; an interrupt prints the trace and returns.
	 */
	public void awaitState() {
		synchronized (waitLock) {
			try {
				if (getState() != TransactionState.Undefined) {
					waitLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the high byte of the reason is used: 0x0305 >> 8 is 3, giving CARD_BLOCKED, while
	 * 0x0A00 yields <unknown 0xA>; the low byte is ignored.
	 */
	public static String describeFailure(int failureReason) {

		String errorState = "";

		int err = failureReason >> 8;

		if (err == 0x00) {
			errorState = "EMV2_FAILURE_REASON_FAILED";
		} else if (err == 0x01) {
			errorState = "EMV2_FAILURE_REASON_TIMEOUT";
		} else if (err == 0x02) {
			errorState = "EMV2_FAILURE_REASON_CANCELED";
		} else if (err == 0x03) {
			errorState = "EMV2_FAILURE_REASON_CARD_BLOCKED";
		} else if (err == 0x04) {
			errorState = "EMV2_FAILURE_REASON_DOUBLE_TAP_TRANSACTION";
		} else {
			errorState = "<unknown 0x" + Integer.toHexString(err).toUpperCase() + ">";
		}

		return errorState;
	}

	// Flow type: 1 - contact chip, 2 - contactless, 4 - magnetic stripe
	public final int readFlowType(byte[] rawData) {

		TlvTag tag;

		tag = TlvTag.find(rawData, 0xC3);

		return tag.getIntValue();
	}

	/**
	 * Steps run in a fixed order: CVM handling (which rereads the card), the expiry check, the
	 * pending reversal, then prepareCard or confirmCard, and only then GoOnline. Any
	 * TransactionException replaces the whole reply with C2 plus an E6 holding a fixed 8A and
	 * records its state; card and I/O failures are only printed, and the method returns whatever
	 * tags were already added, which is none if the failure came first.
	 */
	public final List<TlvTag> buildResponse(byte[] cardData) {

		List<TlvTag> result = new ArrayList<TlvTag>();

		try {

			if (readFlowType(cardData) == 1) {
				processIccCvm(cardData);
			} else {
				processCvm(cardData);
			}

			// 57161 holds the yyMMdd expiry written by readCardData; a positive compareExpiry
			// result ends the flow as CardExpired.
			if (CardReaderUtils.compareExpiry(terminalData.get(57161)) > 0) {
				throw new TransactionException(TransactionState.CardExpired);
			}

			if (!CardReaderUtils.isAutoreversalOk(PinpadManager.getInstance()
					.sendPendingReversal())) {
				throw new TransactionException(
						TransactionState.AutoreversalFailed);
			}

			ErrorReporter status = ErrorReporter.getInstance();
			// These entries are cleared before prepareCard or confirmCard, so the 57171 read
			// below comes from this run.
			status.remove(57171);
			status.remove(57173);

			if (!CardReaderUtils.isEmvMode()) {
				PinpadManager.getInstance().prepareCard();
			} else {
				String emboss = status.get(57195);
				String pan = status.get(57160);
				// Compares the last four characters of the embossed number with the masked PAN
				// from readCardData: ************3456 matches an embossed value ending in 3456. If
				// either value has four or fewer characters, the check is skipped.
				if (emboss.length() > 4 && pan.length() > 4
						&& emboss.substring(emboss.length() - 4).compareTo(pan.substring(pan.length() - 4)) != 0) {
					throw new TransactionException(TransactionState.WrongCard);
				}
				ProgressUi.showProgressText("Авторизация");

				PinpadManager.getInstance().confirmCard();
			}

			setState(TransactionState.GoOnline);

			boolean authorised = false;

			// Only the exact value "0" counts as approved; any other value is treated as declined.
			String authString = ErrorReporter.getInstance().get(57171);

			if (authString.equals("0")) {
				authorised = true;
			}

			// The approve or decline step on the reader runs only in EMV mode, for non-magstripe
			// reads and when a CVM is required; the 3000 ms pause delays the return on every path
			// through this block.
			if (CardReaderUtils.isEmvMode() && readFlowType(cardData) != 4 && !CardReaderUtils.isNoCvmRequired()) {
				if (authorised) {
					ProgressUi.showProgressText("Одобрено");
					cardChannel.setTimeouts(5300, 500, 50);
					SystemClock.sleep(500);
					CardReaderUtils.approve(cardChannel);

				} else {
					ProgressUi.showProgressText("Отклонено");
					CardReaderUtils.decline(cardChannel);
					CardReaderUtils.resetPinpad(cardChannel);

				}

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// "00" when authorised, "05" otherwise
			String outcomeString = authorised ? "3030" : "3035";

			TlvTag tCVM = new TlvTag(0xC2, "01");
			result.add(tCVM);

			// If the chip tags stored by readCardData already carry an 8A, the whole TLV set goes
			// inside E6 unchanged; otherwise E6 holds only a new 8A built from outcomeString.
			byte[] cvmCompletionData = terminalData.getBytes(57168);
			if (cvmCompletionData == null
					|| TlvTag.find(cvmCompletionData, 0x8A) == null) {
				TlvTag tCVMCompletionRC = new TlvTag(0x8A, outcomeString);
				cvmCompletionData = tCVMCompletionRC.toBytes();
			}

			TlvTag tTerminal = new TlvTag(0xE6, cvmCompletionData);
			result.add(tTerminal);

		} catch (TransactionException t) {
			setState(t.state);
			result.clear();

			TlvTag tCVM = new TlvTag(0xC2, "01");
			result.add(tCVM);

			TlvTag tCVMCompletionRC = new TlvTag(0x8A, "5A33");
			TlvTag tTerminal = new TlvTag(0xE6, tCVMCompletionRC.toBytes());
			result.add(tTerminal);

		} catch (CardException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Picks a verification path from a CVM code. For magstripe reads the code is the first byte
	 * readCardData put in 57199 ("01" gives 1, online PIN; "03" gives 3, signature); otherwise it
	 * is the reader's C2 tag, which is also saved as the CVM result field. Codes other than 1, 2,
	 * 3, 4 and 8 cause no action.
	 */
	public final void processCvm(byte[] cardData) throws TransactionException {
		readCardData(cardData);

		int CVMstate; // c2

		// Magnetic reads are rejected unless allowMagstripe was called; the thrown state reaches
		// buildResponse.
		if (CardReaderUtils.isMagnetic() && !isMagstripeAllowed()) {
			throw new TransactionException(TransactionState.MagneticHasIcc);
		}

		if (readFlowType(cardData) == 4) {
			byte[] flags = terminalData.getBytes(57199);
			CVMstate = flags[0];
		} else {
			CVMstate = TlvTag.find(cardData, 0xC2).getIntValue();
			ErrorReporter.getInstance().set(CardReaderUtils.FIELD_CVM_RESULT, Integer.toString(CVMstate));
		}

		String msg = "TAG_C2_CVM_RESULT: " + CVMstate;

		try {
			switch (CVMstate) {

			case 1: { // Pin online
				CardReaderUtils.setCvmMethod("OnlinePIN");
				CardReaderUtils.setCvmParty("Authorizer");

				// Magstripe reads prompt for PIN entry on the reader unless pinRequested is set;
				// chip and contactless reads go straight to encrypting the PIN.
				try {
					if (readFlowType(cardData) == 4) {

						String pan = CardReaderUtils.formatPan(terminalData.get(57159));

						if (!pinRequested) {
							CardReaderUtils.prepareEntry(cardChannel);
							ProgressUi.showProgressText(
									"Предложите клиенту ввести пин");
							CardReaderUtils.showPinPrompt(cardChannel, pan);
							CardReaderUtils.enterPin(cardChannel);

							ProgressUi.showProgressText(
									"Пожалуйста, подождите");
						}

					}

					byte[] res;

					// A CardException while prompting or encrypting becomes BypassedPin, so 57164
					// is not written on this run.
					res = cardChannel.encryptPin(4, 4, new byte[16], 12, null);

					msg = "  ENCRTYPTED PIN: " + HexUtil.toHex(res);
					terminalData.put(57164, res);
				} catch (CardException e) {
					e.printStackTrace();
					throw new TransactionException(TransactionState.BypassedPin);
				}
			}
			break;
			case 2: { // Offline PIN or no CVM
				if (CardReaderUtils.isNoCvmRequired()) {
					CardReaderUtils.setCvmMethod("None");
					CardReaderUtils.setCvmParty("NotAuthenticated");
				}
				else {
					CardReaderUtils.setCvmMethod("OfflinePIN");
					CardReaderUtils.setCvmParty("ICC");
				}

				return;
			}
			case 3: { // Signature
				CardReaderUtils.setCvmMethod("Signature");
				CardReaderUtils.setCvmParty("Acceptor");
				// The device signature step is skipped while AppSettings reports paused.
				if(!AppSettings.getInstance().paused)
					PinpadManager.getInstance().signOnDevice();
			}

			break;
			case 4: { // Fail
				CardReaderUtils.declineCard();
			}

			break;
			case 8: { // Done ok
				CardReaderUtils.approveCard();
			}

			break;
			}

		} catch (CardException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ReaderException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the store for the current card: it clears the previous CVM flags, sets card type
	 * and mode by flow, reads track 1 and track 2, and then, except for magstripe, fetches chip
	 * tags. Each track read fails on its own and leaves its data null, so one missing track does
	 * not stop the other.
	 */
	public final void readCardData(byte[] cardData) {

		TlvTag tag;

		int flag = readFlowType(cardData);

		// Cleared first, so a previous card's magstripe flags and CVM result cannot carry over
		// into this read.
		terminalData.putHex(57199, "");
		terminalData.set(CardReaderUtils.FIELD_CVM_RESULT, "");

		switch (flag) {
		case 1: {
			CardReaderUtils.setCardType("ICCCard");
			CardReaderUtils.setCardMode("ICC");
			break;
		}
		case 4: {
			CardReaderUtils.setCardType("MagStripeCard");
			CardReaderUtils.setCardMode("MagStripe");

			break;
		}
		case 2: {

			// Characters 2 and 3 of the C5 hex value are its second byte; 01 marks a contactless
			// magstripe read, and any other value contactless chip.
			tag = TlvTag.find(cardData, 0xC5);
			String text = tag.getValueHex();
			String hex = text.substring(2, 4);
			CardReaderUtils.setCardType("ClessICC");
			if (hex.equals("01"))
				CardReaderUtils.setCardMode("ClessMagStripe");
			else
				CardReaderUtils.setCardMode("ClessICC");

			break;
		}
		default: {
			break;
		}
		}

		byte[] encryptedTrack2 = PinpadManager.getInstance().getEncryptedTrack2();

		if (encryptedTrack2 != null) {
			terminalData.put(57163, encryptedTrack2);
		}

		byte[] track1data = null;
		byte[] track2data = null;

		try {
			track1data = cardChannel.transceive(new TlvTagId(0xD3).bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			track2data = cardChannel.transceive(new TlvTagId(0xD4).bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (track1data != null) {
			String track1 = new String(track1data);
			String fio = "";
			String s = new String(track1);

			// card holder name lies between the first two '^' separators
			int fieldStart = s.indexOf('^');
			// For A^NAME^B the name is NAME; with fewer than two separators, 57162 is set to
			// empty.
			if (fieldStart >= 0) {
				fieldStart++;
				int end = s.indexOf('^', fieldStart);
				if (end >= 0) {
					fio = s.substring(fieldStart, end);
				}
			}
			terminalData.set(57162, fio);
		}

		if (track2data != null) {
			String track2 = new String(track2data);

			String pan = "";
			String maskedPan = "";
			String expiry = "";

			// The PAN is the text between ';' and the first '='; without both separators it stays
			// empty.
			int send = track2.indexOf(';');
			int eqv = track2.indexOf('=');

			if (send >= 0 && eqv >= 0) {
				pan = track2.substring(send + 1, eqv);
			}

			if (pan != null) {
				String modifiedPan = new String();
				int panLen = pan.length();
				while (panLen > 1 && pan.charAt(panLen - 1) == 0) {
					panLen--;
				}

				// Keeps only the last four digits: the 16-digit PAN 1234567890123456 becomes
				// twelve '*' followed by 3456. A PAN of four or fewer characters leaves the masked
				// value empty.
				if (panLen == 0) {
					modifiedPan = "";
				} else if (panLen > 4) {
					for (int i = 0; i < panLen - 4; i++) {
						modifiedPan = modifiedPan + "*";
					}
					modifiedPan += pan.substring(panLen - 4, panLen);
				}
				maskedPan = modifiedPan;
			}

			terminalData.set(57160, maskedPan);

			// The four characters after the last '=' are read as yyMM and turned into the last day
			// of that month: 2502 gives 250228 and 2402 gives 240229. A tail that is too short
			// leaves rawExpiry empty, the parse fails and 57161 is set to empty.
			int lastEqual = track2.lastIndexOf('=');
			String rawExpiry = lastEqual + 5 <= track2.length()
					? track2.substring(lastEqual + 1, lastEqual + 5) : "";
			try {
				SimpleDateFormat formatter = new SimpleDateFormat("yyMM");
				Date date2 = formatter.parse(rawExpiry);
				SimpleDateFormat yr = new SimpleDateFormat("yyyy");
				SimpleDateFormat mnths = new SimpleDateFormat("MM");
				int yearPart = Integer.parseInt(yr.format(date2));
				int monthPart = Integer.parseInt(mnths.format(date2));
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.MONTH, monthPart - 1);
				calendar.set(Calendar.YEAR, yearPart);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				SimpleDateFormat newsdf = new SimpleDateFormat("yyMMdd");
				expiry = newsdf.format(calendar.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
				expiry = "";
			}

			terminalData.set(57161, expiry);

			if (flag == 4) {

				int fallbackCard = 0;
				// The fifth character after the last '=' is the first service-code digit; 2 or 6
				// relabels the read as a chip card read through its stripe.
				int s1 = track2.lastIndexOf('=');
				if (s1 > 0 && s1 + 4 + 1 < track2.length()
						&& (track2.charAt(s1 + 4 +1) == '2' || track2.charAt(s1 + 4 +1) == '6')) {
					fallbackCard = 1;
				}

				if (fallbackCard == 1) {
					CardReaderUtils.setCardType("ICCCard");
					CardReaderUtils.setCardMode("MagStripe");
				}

				pinRequested = CardReaderUtils.hasServiceCode(track2);
				String magstripeFlags;
				if ((pan.length() > 0 && pan.charAt(0) == '9') || CardReaderUtils.hasServiceCode(track2)) // service code present
				{
					magstripeFlags = "01";
				} else {
					magstripeFlags = "03";
				}
				terminalData.putHex(57199, magstripeFlags);
			}
		}

		// Magstripe reads stop here after clearing 57166 and 57169, so chip tags are not fetched
		// and cvmResults and 57168 are left as they were.
		if (flag == 4) {
			ErrorReporter.getInstance().set(57166, "");

			ErrorReporter.getInstance().set(57169, "");

			return;
		}

		int[] tagsToRead;

		// Outside EMV mode the list also asks for 9F34, the source of cvmResults; in EMV mode 9F34
		// arrives only if the 8C list names it.
		if ( CardReaderUtils.isEmvMode()) {
			 tagsToRead = new int[] { 0x5F24, 0x5F20, 0x5A, 0x5F34, 0x57, 0x50, 0x9F12, 0x4F, 0x5F2A, 0x82,
					 0x84, 0x95, 0x9A, 0x9C, 0x9F02, 0x9F03, 0x9F06, 0x9F10, 0x9F1A, 0x9F26, 0x9F27, 0x9F33,
					 0x9F36, 0x9F37, 0x9F11, 0x8C, 0x9B
			};}
		else {
			 tagsToRead = new int[] { 0x5F24, 0x5F20, 0x5A, 0x5F34, 0x57, 0x50, 0x9F12, 0x4F, 0x5F2A, 0x82,
					 0x84, 0x95, 0x9A, 0x9C, 0x9F02, 0x9F03, 0x9F06, 0x9F10, 0x9F1A, 0x9F26, 0x9F27, 0x9F33,
					 0x9F34, 0x9F36, 0x9F37, 0x9F11, 0x8C, 0x9B
				};

		}

		Map<TlvTagId, byte[]> additionalData = new HashMap<TlvTagId, byte[]>();
		List<TlvTagId> data = new LinkedList<TlvTagId>();

		try {

			byte[] result = cardChannel.readTags(tagsToRead);

			for (int id : tagsToRead) {
				TlvTag t = TlvTag.find(result, id);
				if (t != null) {
					additionalData.put(t.tag, t.value);
				}
			}

			// 8C is walked as a list of tag ids, each followed by data that TlvTag.read steps
			// over; ids not already returned are collected and requested together in one
			// transceive.
			final int TAG_CDV_CHIP = 0x8c;
			TlvTag cdv = TlvTag.find(result, TAG_CDV_CHIP);

			if (cdv != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				ByteBuffer container = ByteBuffer.wrap(cdv.value);
				while (container.hasRemaining()) {
					// getting tag
					TlvTagId _id = TlvTagId.read(container);
					// Stops when a tag id ends the buffer with nothing after it, so that id is not
					// requested.
					if (!container.hasRemaining()) {
						break;
					}
					TlvTag.read(container);

					// request only the tags that were not read yet
					if (!additionalData.containsKey(_id)) {
						data.add(_id);
						stream.write(_id.bytes);
					}
				}

				if (stream.size() > 0) {
					byte rawCdvData[] = cardChannel.transceive(stream
							.toByteArray());
					for (TlvTagId id : data) {
						TlvTag t = TlvTag.findById(ByteBuffer.wrap(rawCdvData), id);
						if (t != null) {
							additionalData.put(t.tag, t.value);
						}
					}
				}
			}

			// Null when neither request returned 9F34, which processIccCvm treats as a decline.
			cvmResults = additionalData.get(new TlvTagId("9F34"));

			// The whole map, in TLV form, becomes 57168; buildResponse puts it inside E6 when it
			// contains 8A.
			terminalData.put(57168, TlvTag.toTlv(additionalData));

			TagData tagData = new TagData(this, additionalData);

			tagData.storeTag(0x5F24, 57161, true);
			tagData.storeTag(0x5F20, 57162, false);
			tagData.storeTag(0x5F34, 57167, true);

			if (!tagData.readAppName()) {
				tagData.storeTag(0x50, 57166, false);
			}

			// The application id falls back in the order 84, 4F, 9F06; each later storeTag runs
			// only if the one before it returned false.
			if (!tagData.storeTag(0x84, 57169, false)
					&& !tagData.storeTag(0x4F, 57169, false)) {
				tagData.storeTag(0x9F06, 57169, false);
			}

		} catch (IOException e) {
			e.printStackTrace();
			// No tags read: an earlier card's CVM results and tags must not stand for this one.
			cvmResults = null;
			terminalData.remove(57168);
		}
	}

	/**
	 * Decides the chip outcome from the low six bits of the first CVM result byte: 0x00 throws
	 * TryAgain, 0x01 and 0x04 fall through to approveCard (0x41 masks to 0x01), and any other
	 * code, or missing cvmResults, declines.
	 */
	public final void processIccCvm(byte[] cardData) throws TransactionException {
		readCardData(cardData);

		if (CardReaderUtils.isMagnetic() && !isMagstripeAllowed()) {
			throw new TransactionException(TransactionState.MagneticHasIcc);
		}

		if (cvmResults != null) {
			switch (cvmResults[0] & 0x3F) {
			case 0x00: {
				throw new TransactionException(TransactionState.TryAgain);
			}
			case 0x01: {

			}
			case 0x04: {

			}
			case 0x41: {

			}
				CardReaderUtils.approveCard();
				break;
			default:
				CardReaderUtils.declineCard();
				break;
			}
		} else {
			CardReaderUtils.declineCard();
		}
	}

	/**
	 * Handles each reader callback on the caller's thread. In EMV mode, with a CVM required and a
	 * D4 track tag present, the full buildResponse flow runs first and its reply list is
	 * discarded. The raw bytes are then appended to responseBuffer and both locks are notified, so
	 * waiters wake only after that processing has finished.
	 */
	public void receive(byte[] rawData) {

		int flag = TlvTag.find(rawData, 0xC1).getIntValue();

		// A zero C1 value outside EMV mode delays this callback by 3000 ms before the buffer is
		// written.
		if (flag == 0x00 && !CardReaderUtils.isEmvMode())
			ProgressUi.sleepMillis(3000);

		if (CardReaderUtils.isEmvMode()) {
			if (!CardReaderUtils.isNoCvmRequired()
					&& TlvTag.find(rawData, 0xd4) != null) {
				ProgressUi
						.showProgressText("Пожалуйста, подождите");

				buildResponse(rawData);
			}
		}

		synchronized (bufferLock) {
			try {
				responseBuffer.write(rawData);
			} catch (IOException e) {
				e.printStackTrace();
			}

			bufferLock.notifyAll();
		}

		synchronized (waitLock) {
			waitLock.notifyAll();

		}
	}

}
