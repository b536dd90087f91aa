package com.veldenia.mpos;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.card.reader.util.CardReaderUtils;

import app.emv.flow.BluetoothLink;
import app.emv.flow.PinpadManager;
import app.payment.flow.EmvCardTask;
import app.payment.flow.TaskHolder;
import app.data.ErrorReporter;
import app.settings.AppSettings;
import app.ui.BaseActivity;
import app.ui2.AmountFormatter;
import app.ui2.AmountTextWatcher;

import pinpad.device.AppFlags;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.CustomPaymentType;

import java.io.IOException;

public class FilloutPayOrderActivity extends BaseActivity 
implements View.OnClickListener, TextWatcher
{
	
	public TextView terminalNameView = null;
	public TextView paymentTypeView = null;
	public TextView currencyView = null;
	public EditText amountField = null;
	public EditText orderField = null;
	public Button payButton = null;
	public String previousText = null;
	public int maxLines = 1;
	public int cursorPosition = 0;
	
	public FilloutPayOrderActivity()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fillout_pay_order);

		terminalNameView = (TextView)findViewById(R.id.terminalName);
		paymentTypeView = (TextView)findViewById(R.id.paymentType);
		currencyView = (TextView)findViewById(R.id.currencyAbbreviation);
		amountField = (EditText)findViewById(R.id.editTextAmount);
		AmountTextWatcher amountTextWatcher = new AmountTextWatcher(amountField); 
		amountField.setOnFocusChangeListener(amountTextWatcher); 
		amountField.addTextChangedListener(amountTextWatcher); 
		orderField = (EditText)findViewById(R.id.editTextOrder);
		payButton = (Button)findViewById(R.id.blueButton);
		payButton.setOnClickListener(this);
		payButton.setText(getString(R.string.title_next_button));
		setSubheaderText(getString(R.string.txt_fillout_pay_payment_data));

		setFirstNameLine();

		if (terminalNameView != null)
		{
			// 57099: terminal name
			String terminalName = ErrorReporter.getInstance().getValue(57099);
			terminalNameView.setText(terminalName);
		}
		if (paymentTypeView != null)
		{
			String paymentTypeName = CustomPaymentType.getInstance().getCustomPaymentTypeName();
			paymentTypeView.setText(paymentTypeName);
		}
		
		// 57159: amount, 57170: order number
		String amount = ErrorReporter.getInstance().getValue(57159);
		String orderNo = ErrorReporter.getInstance().getValue(57170);		
		if (amount.length() > 0)
			amountField.setText(amount);
		currencyView.setText(Config.instance.getCurrency().getSymbolCode());
		if (orderNo.length() > 0)
			orderField.setText(orderNo);

		int ver = android.os.Build.VERSION.SDK_INT;
		orderField.addTextChangedListener(this);
		
		if (!amount.equals(""))
			payButton.performClick();
		else
		if (AppSettings.getInstance().printEnabled)
		{
			try
			{
				PinpadManager.getInstance().open();
				AppFlags flags = PinpadManager.getInstance().flags;
				CardReaderUtils.prepare(flags);
				flags.write("\u0001 Введите\n данные платежа".getBytes("ISO-8859-5"));
				BluetoothLink.configure(PinpadManager.getInstance().flags);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) 
	{
		AmountFormatter fmt = new AmountFormatter();
		String am = fmt.formatDisplay(amountField.getText().toString()).replaceAll(" ", "");
		String on = orderField.getText().toString();
		if (am.length() > 0 && Double.parseDouble(fmt.removeSpaces(am, null)) != 0.0)
		{
			ErrorReporter.getInstance().setValue(57159, am);
			ErrorReporter.getInstance().setValue(57170, on);
			TaskHolder.current = new EmvCardTask();
			openActivity(TRANSPARENT_ACTIVITY);
		}
		else
		{
			showMessage("Необходимо ввести сумму");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		previousText = s.toString();
		cursorPosition = start;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		orderField.removeTextChangedListener(this); // Remove listener
		if (orderField.getLineCount() > maxLines) 
		{
		    orderField.setText(previousText);
		    orderField.setSelection(cursorPosition);
		}    
		orderField.addTextChangedListener(this);
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) 
	{
		boolean doDefault = true;
	    if (requestCode == TRANSPARENT_ACTIVITY)
	    {
	    	if (resultCode == 65543)
	    	{
	    		doDefault = false;
	    	}
	    }
	    
	    if (doDefault)
	    	super.onActivityResult(requestCode, resultCode, data);
	}
}
