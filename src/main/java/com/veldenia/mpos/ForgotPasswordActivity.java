/*
 * Shows password help text with a link to the configured server URL and a phone link, and makes
 * the links clickable through one BankLinkMovementMethod shared by all instances.
 */
package com.veldenia.mpos;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.settings.AppSettings;
import app.ui.BankLinkMovementMethod;
import app.ui.BaseActivity;

public class ForgotPasswordActivity extends BaseActivity 
{
	
	public TextView callUrlView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		callUrlView = (TextView)findViewById(R.id.textViewCallUrl);
		setSubheaderText("Забыли пароль?");
		
		String msg = "Для смены пароля используйте <a href=\"" + 
				AppSettings.getInstance().getServerUrl() + 
				"\">Личный кабинет</a> пользователя либо обратитесь в <a href=\"tel:+15555550100\">Банк</a>";
		callUrlView.setText(Html.fromHtml(msg));
		// Created on first use and then reused, and each onCreate points it at the newest screen.
		if (BankLinkMovementMethod.instance == null)
			BankLinkMovementMethod.instance = new BankLinkMovementMethod();
		BankLinkMovementMethod movementMethod = BankLinkMovementMethod.instance;
		movementMethod.activity = this;
		callUrlView.setMovementMethod(movementMethod);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The shared movement method keeps no closed screen.
		if (BankLinkMovementMethod.instance.activity == this)
			BankLinkMovementMethod.instance.activity = null;
	}
	
}
