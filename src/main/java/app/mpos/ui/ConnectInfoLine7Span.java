package app.mpos.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.veldenia.mpos.InfoActivity;

/**
 * The link in connect info line 7, taken from the text under the span: a web address opens in a
 * browser, an e-mail address opens a new message, a phone number is dialled like
 * InfoClickListener does.
 */
public class ConnectInfoLine7Span extends ClickableSpan {

    /**
     * Активность, в которой находится ссылка.
     */
    public final InfoActivity activity;

    public ConnectInfoLine7Span(InfoActivity host) {
        this.activity = host;
    }

    @Override
    public void onClick(View widget) {
        String contact = spannedText(widget).trim();
        if (contact.length() == 0)
            return;

        if (contact.indexOf('@') >= 0) {
            view(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact)));
            return;
        }
        // Any letter means a web address; "www.x.by" gets "http://".
        if (!contact.replaceAll("[^\\p{L}]", "").isEmpty()) {
            view(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(contact.contains("://") ? contact : "http://" + contact)));
            return;
        }

        // Without the call permission only the dialer is opened with the number.
        Intent intent;
        if (ContextCompat.checkSelfPermission(activity, "android.permission.CALL_PHONE") != 0)
            intent = new Intent(Intent.ACTION_DIAL);
        else
            intent = new Intent(Intent.ACTION_CALL);
        // Same clean-up as InfoActivity.telUri: spaces and parentheses go.
        intent.setData(Uri.parse("tel:" + contact.replace(" ", "").replace("(", "").replace(")", "")));

        if (InfoActivity.isSimReady(activity))
            activity.startActivityForResult(intent, 0);
        else
            activity.showMessage("Устройство не позволяет совершать звонки!");
    }

    private void view(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.showMessage("Не найдено приложение для открытия ссылки");
        }
    }

    /**
     * The part of the widget's text this span covers, "" when it is not found there.
     */
    private String spannedText(View widget) {
        if (!(widget instanceof TextView))
            return "";
        CharSequence text = ((TextView) widget).getText();
        if (!(text instanceof Spanned))
            return "";
        Spanned spanned = (Spanned) text;
        int start = spanned.getSpanStart(this);
        int end = spanned.getSpanEnd(this);
        if (start < 0 || end < start)
            return "";
        return spanned.subSequence(start, end).toString();
    }
}
