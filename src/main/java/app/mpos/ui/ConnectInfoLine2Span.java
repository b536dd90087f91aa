package app.mpos.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import app.settings.AppSettings;

import com.veldenia.mpos.InfoActivity;

/**
 * The "Личный кабинет" link in connect info line 2: opens the server's personal account page in
 * a browser.
 */
public class ConnectInfoLine2Span extends ClickableSpan {

    /**
     * Активность, в которой находится ссылка.
     */
    public final InfoActivity activity;

    public ConnectInfoLine2Span(InfoActivity host) {
        this.activity = host;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.getInstance().getServerUrl()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.showMessage("Не найдено приложение для открытия ссылки");
        }
    }
}
