/*
 * Shows a refund screen filled from ErrorReporter fields: the terminal name, an optional
 * description, the card number in groups of four, the original amount and the refundable amount
 * from field 57196. When the stored original currency code is BYR and the configured currency is
 * BYN, onCreate rewrites field 57198 and converts 57196 before showing it. onClick checks the
 * entered amount against 57196, stores it in 57159 and starts an EmvCardTask through the
 * transparent activity. onActivityResult then opens the return confirmation screen, and afterwards
 * either passes its result up or releases the pinpad.
 */
package com.veldenia.mpos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.payment.flow.TaskHolder;
import app.payment.flow.EmvCardTask;
import app.emv.flow.PinpadManager;
import app.ui2.AmountTextWatcher;
import app.ui2.AmountFormatter;
import app.ui.BaseActivity;
import app.data.ErrorReporter;

import com.veldenia.mpos.config.Config;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ReturnAmountActivity extends BaseActivity implements View.OnClickListener {
	
	public EditText amountEdit = null;
	public TextView paymentTypeView = null;
	public TextView descriptionView = null;
	public TextView cardEmbossView = null;
	public TextView origAmountView = null;
	
	public TextView currencyView = null;
	
	public Button nextButton = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_return_amount);
		
		amountEdit = (EditText) findViewById(R.id.editTextAmount);
		// One watcher object handles both focus changes and text edits of the amount field.
		AmountTextWatcher watcher = new AmountTextWatcher(amountEdit);
		amountEdit.setOnFocusChangeListener(watcher);
		amountEdit.addTextChangedListener(watcher);
		
		paymentTypeView = (TextView) findViewById(R.id.paymentType);
		descriptionView = (TextView) findViewById(R.id.orderDescription);
		cardEmbossView = (TextView) findViewById(R.id.orderCardEmbossNumber);
		origAmountView = (TextView) findViewById(R.id.orderOrigAmount);
		currencyView = (TextView) findViewById(R.id.currencyAbbreviation);
		
		ErrorReporter er = ErrorReporter.getInstance();
		
		String terminalName = er.getField(57099);
		paymentTypeView.setText(terminalName);
		
		String description = er.getField(57170);
		// An empty description collapses its view to zero height, so no blank line is left.
		if (description.equalsIgnoreCase("")) {
			descriptionView.setHeight(0);
		} else {
			descriptionView.setText(description);
		}
		
		String cardNumber = er.getField(57195);
		String cardNumberFormatted = "";
		int i;
		// Appends a space after every fourth character, so 1234567812345678 becomes "1234 5678
		// 1234 5678 ", with a trailing space as well.
		for (i = 0; i < cardNumber.length(); i++) {
			cardNumberFormatted += cardNumber.charAt(i);
			if (((i+1) % 4) == 0) {
				cardNumberFormatted = cardNumberFormatted + " ";
			}
		}
		cardEmbossView.setText(cardNumberFormatted);
		
		String origAmount = er.getOriginalAmount();
		origAmountView.setText(origAmount);
		
		nextButton = (Button) findViewById(R.id.blueButton); 
        nextButton.setOnClickListener(this);
        nextButton.setText(getString(R.string.title_next_button));
        
        String currencySymbol = Config.instance.getCurrency().getSymbolCode();
    	currencyView.setText(currencySymbol);
    	
    	AmountFormatter.FormatSymbols symbols = new AmountFormatter.FormatSymbols();
		String amount = ErrorReporter.getInstance().getField(57196);

		String orig_currencyCode = er.getField(57198);
		// Setting 57198 to BYN first means a later pass over the same fields does not divide the
		// amount a second time.
		if (orig_currencyCode.equalsIgnoreCase("BYR") && currencySymbol.equalsIgnoreCase("BYN")) {
			er.setField(57198, "BYN");
			StringBuilder sb = new StringBuilder(amount);
			int idx = 0;
			while ((idx = sb.indexOf(symbols.spaceString(), idx)) >= 0) {
				sb.deleteCharAt(idx);
			}
			sb.toString();

			String intPart;
			// The amount is split at the decimal separator of AmountFormatter's symbols, and each
			// part is parsed separately.
			int decimalSepIdx = amount.indexOf(symbols.decimalString());
			if (decimalSepIdx >= 0) {
				intPart = amount.substring(0, decimalSepIdx);
			} else {
				intPart = amount;
			}
			
			String decPart = "";
			decimalSepIdx = amount.indexOf(symbols.decimalString());
			if (decimalSepIdx >= 0) {
				decPart = amount.substring(decimalSepIdx + 1);
			}
			
			double amountDouble = Double.parseDouble(intPart);
			int decimalAmountLen = decPart.length();
			// The fraction is scaled by its own digit count: integer part 1500000 and fraction 5
			// give 1500000 + 5/10 = 1500000.5. An all-zero fraction adds nothing.
			if (decimalAmountLen > 0) {
				double decimalAmount = Double.parseDouble(decPart);
				if (decimalAmount > 0) {
					double divideByValue = Math.pow(10, decimalAmountLen);
					decimalAmount /= divideByValue;

					amountDouble += decimalAmount;
				}
			}
			
			amountDouble /= 10000;  // пересчёт суммы из BYR в BYN
			
			// Rounds up to the currency exponent: 1500000.5 / 10000 = 150.00005, which becomes
			// 150.01 with an exponent of 2. The result is stored back in 57196, so onClick
			// compares against the converted value.
			int precision = Config.instance.getCurrency().getExponent(); 
		    BigDecimal bd = BigDecimal.valueOf(amountDouble);
		    BigDecimal rounded = bd.setScale(precision, RoundingMode.UP);
			amount = rounded.toString();

			er.setField(57196, amount);
		}
		
		amountEdit.setText(amount);
		// Puts the cursor after the prefilled amount.
		int pos = amountEdit.getText().length();
		amountEdit.setSelection(pos);
		
		setSubheaderText(getString(R.string.title_activity_return));
        setFirstNameLine();
	}

	@Override
	public void onClick(View v) {
		AmountFormatter af = new AmountFormatter();
		// Normalizes the typed text through AmountFormatter and removes spaces so that
		// Double.parseDouble can read it.
		String amountStr = af.stripSpaces(af.formatDisplay(amountEdit.getText().toString()));
		
		String origAmount = ErrorReporter.getInstance().getField(57196);
		double dReturnAmount = Double.parseDouble(amountStr);
		double dOrigAmount = Double.parseDouble(origAmount);
		
		String text;
		// An amount above the value in 57196 gets the longer message and an amount of zero gets
		// the shorter one. Any other amount is saved in 57159 and handed on through a new
		// EmvCardTask.
		if ((amountStr.length() > 0) && (dReturnAmount <= dOrigAmount)) {
			if (dReturnAmount != 0) {
				ErrorReporter.getInstance().setField(57159, amountStr);
				TaskHolder.current = new EmvCardTask(true);
				openActivity(TRANSPARENT_ACTIVITY);
				return;
			} else {
				text = "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0432\u0435\u0441\u0442\u0438 \u0441\u0443\u043c\u043c\u0443";
			}
		} else {
			text = "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0432\u0435\u0441\u0442\u0438 \u0441\u0443\u043c\u043c\u0443 \u043d\u0435 \u043f\u0440\u0435\u0432\u044b\u0448\u0430\u044e\u0449\u0443\u044e \u0441\u0443\u043c\u043c\u0443 \u043e\u0440\u0438\u0433\u0438\u043d\u0430\u043b\u044c\u043d\u043e\u0439 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438";
		}
		
		showMessage(text);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// From the transparent activity, 65542 opens the confirmation screen and 65543 leaves this
		// screen as it is. Other codes fall through to BaseActivity.
		if (requestCode == TRANSPARENT_ACTIVITY) {
			if (resultCode == 65542) {
				openActivity(CONFIRM_RETURN_ACTIVITY);
				return;
			} else if (resultCode == 65543) {
				return;
			}
		} else if (requestCode == CONFIRM_RETURN_ACTIVITY) {
			// On 65538 from the confirmation screen, that code is passed to the caller and this
			// screen closes. Any other result releases the pinpad and keeps this screen open.
			if (resultCode == 65538) {
				setResult(65538);
				finish();
				return;
			} else {
				PinpadManager.getInstance().release();
				return;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
