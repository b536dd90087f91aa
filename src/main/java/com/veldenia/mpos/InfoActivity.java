/*
 * Builds an information screen from string resources and app settings, turning several lines into
 * tappable links. Some lines get a whole-line HTML anchor; two get a clickable span over a fixed
 * character range; four plain lines share one click listener. The static helpers take the activity
 * as an argument, so any code holding an InfoActivity can build a tel: Uri from a resource or
 * check whether the SIM is ready.
 */
package com.veldenia.mpos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.mpos.ui.ConnectInfoLine2Span;
import app.mpos.ui.ConnectInfoLine7Span;
import app.ui.InfoClickListener;
import app.settings.AppSettings;

public class InfoActivity extends BaseActivity {

    /**
     * Each view field is null until onCreate looks it up, so code reading these fields must run
     * after onCreate.
     */
    public TextView bankWebView;
    public TextView useInfoLine1View;
    public TextView useInfoLine2View;
    public TextView useInfoLine3View;
    public TextView useInfoLine4View;

    public TextView appInfoLine3View;
    public TextView connectInfoLine5View;
    public TextView connectInfoLine6View;
    public TextView supportInfoLine2View;
    public TextView supportInfoLine4View;
    public TextView appVersionView;

    public View.OnClickListener clickListener = new InfoClickListener(this);

    /**
     * Builds a tel: Uri from the phone number in the given string resource,
     * with spaces and parentheses removed.
     */
    public static Uri telUri(InfoActivity activity, int resourceId) {
        // Only spaces and parentheses are dropped, so a resource "(017) 123 45" gives
        // "tel:01712345", while dashes or other separators stay in the Uri.
        return Uri.parse("tel:" + activity.getString(resourceId).replace(" ", "").replace("(", "").replace(")", ""));
    }

    public static boolean isSimReady(InfoActivity activity) {
        TelephonyManager telephonyManager =
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns false both when the telephony service is unavailable and for every SIM state
        // other than ready, such as absent or locked.
        return (null != telephonyManager && TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 0 stop here and never reach BaseActivity; every other request
        // code is passed on to the superclass.
        if (0 == requestCode)
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        setSubheaderText(getString(R.string.title_activity_info));

        // The href comes from settings, but the visible text is a fixed literal, so the tapped
        // target and the shown address can differ. The URL is inserted unescaped and must not
        // contain a double quote.
        String bankInfoLine3Anchor = "<a href=\"" + AppSettings.getInstance().getBankUrl() + "\">http://www.acquirer.example</a>";
        bankWebView = (TextView) findViewById(R.id.textViewBankInfoWebAddress);

        bankWebView.setText(Html.fromHtml(bankInfoLine3Anchor));
        // Html.fromHtml turns the anchor into a URLSpan, but only LinkMovementMethod makes that
        // span respond to taps. Without it, the text looks like a link and does nothing.
        bankWebView.setMovementMethod(LinkMovementMethod.getInstance());

        String appInfoLine3Anchor = "<a href=\"" + AppSettings.getInstance().getPrivacyPolicyUrl() + "\">" + getString(R.string.txt_appinfo_line3) + "</a>";
        appInfoLine3View = (TextView) findViewById(R.id.textViewAppInfoLine3);
        appInfoLine3View.setText(Html.fromHtml(appInfoLine3Anchor));
        appInfoLine3View.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString connectInfoLine2 = new SpannableString(getString(R.string.txt_connectinfo_line2));
        // The span covers characters 86 to 99, since end is exclusive. The resource text, in every
        // locale, must be at least 100 characters long or setSpan throws, and these offsets must
        // move whenever the wording changes.
        int start = 86;
        int end = 100;
        connectInfoLine2.setSpan(new ConnectInfoLine2Span(this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView connectInfoLine2view = (TextView) findViewById(R.id.textViewConnectInfoLine2);
        connectInfoLine2view.setText(connectInfoLine2);
        connectInfoLine2view.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the tapped range from being painted in the default
        // selection colour while pressed.
        connectInfoLine2view.setHighlightColor(Color.TRANSPARENT);

        connectInfoLine5View = (TextView) findViewById(R.id.textViewConnectInfoLine5);
        connectInfoLine5View.setOnClickListener(clickListener);

        connectInfoLine6View = (TextView) findViewById(R.id.textViewConnectInfoLine6);
        connectInfoLine6View.setOnClickListener(clickListener);

        SpannableString connectInfoLine7 = new SpannableString(getString(R.string.txt_connectinfo_line7));
        start = 79;
        end = 104;
        connectInfoLine7.setSpan(new ConnectInfoLine7Span(this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView connectInfoLine7view = (TextView) findViewById(R.id.textViewConnectInfoLine7);
        connectInfoLine7view.setText(connectInfoLine7);
        connectInfoLine7view.setMovementMethod(LinkMovementMethod.getInstance());
        connectInfoLine7view.setHighlightColor(Color.TRANSPARENT);

        supportInfoLine2View = (TextView) findViewById(R.id.textViewSupportInfoLine2);
        supportInfoLine2View.setOnClickListener(clickListener);

        supportInfoLine4View = (TextView) findViewById(R.id.textViewSupportInfoLine4);
        supportInfoLine4View.setOnClickListener(clickListener);

        appVersionView = (TextView) findViewById(R.id.textViewAppVersion);
        // A fixed prefix is joined with the versionName string resource.
        appVersionView.setText(new StringBuilder("Версия ПО: ").append(getResources().getString(R.string.versionName)).toString());

        // Each of the four use-info lines reads its link target and its label from separate
        // resources, so both must be kept in step.
        String txt_useinfo_line1_anchor = "<a href=\"" + getString(R.string.txt_useinfo_line1_link) + "\">" + getString(R.string.txt_useinfo_line1) + "</a>";

        useInfoLine1View = (TextView) findViewById(R.id.textViewUseInfoLine1);
        useInfoLine1View.setText(Html.fromHtml(txt_useinfo_line1_anchor));
        useInfoLine1View.setMovementMethod(LinkMovementMethod.getInstance());

        String txt_useinfo_line2_anchor = "<a href=\"" + getString(R.string.txt_useinfo_line2_link) + "\">" + getString(R.string.txt_useinfo_line2) + "</a>";

        useInfoLine2View = (TextView) findViewById(R.id.textViewUseInfoLine2);
        useInfoLine2View.setText(Html.fromHtml(txt_useinfo_line2_anchor));
        useInfoLine2View.setMovementMethod(LinkMovementMethod.getInstance());

        String txt_useinfo_line3_anchor = "<a href=\"" + getString(R.string.txt_useinfo_line3_link) + "\">" + getString(R.string.txt_useinfo_line3) + "</a>";

        useInfoLine3View = (TextView) findViewById(R.id.textViewUseInfoLine3);
        useInfoLine3View.setText(Html.fromHtml(txt_useinfo_line3_anchor));
        useInfoLine3View.setMovementMethod(LinkMovementMethod.getInstance());

        String txt_useinfo_line4_anchor = "<a href=\"" + getString(R.string.txt_useinfo_line4_link) + "\">" + getString(R.string.txt_useinfo_line4) + "</a>";

        useInfoLine4View = (TextView) findViewById(R.id.textViewUseInfoLine4);
        useInfoLine4View.setText(Html.fromHtml(txt_useinfo_line4_anchor));
        useInfoLine4View.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
