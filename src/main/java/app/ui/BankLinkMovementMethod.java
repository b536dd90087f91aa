/*
 * Routes taps inside a TextView's text. A touch is turned into a character offset, and when a
 * finger lifts over a clickable span whose text equals "банк" in any case, the owning BaseActivity
 * opens the bank info screen. Every other touch goes to the standard LinkMovementMethod handling,
 * including the press-down over that same span.
 */
package app.ui;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;


public class BankLinkMovementMethod extends LinkMovementMethod {
    /**
     * Must be set before a release lands on the matching span, since it is dereferenced there
     * without a null check.
     */
    public BaseActivity activity = null;

    public static BankLinkMovementMethod instance;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: padding is removed and the scroll
            // offset added, so a tap on scrolled text still hits the right character.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // The line is found from the vertical position first, then the character offset within
            // that line from the horizontal one.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // An empty range at off returns the spans covering that offset; only the first one is
            // inspected.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                @SuppressWarnings("unused")
				String strLink = new StringBuilder("link : ").append(link[0].toString()).toString();

                int linkStart = buffer.getSpanStart(link[0]);
                int linkEnd = buffer.getSpanEnd(link[0]);

                String bufferString = buffer.toString();
                @SuppressWarnings("unused")
				String strBuffer = "buffer " + bufferString;
                // The span's own text is cut from the buffer between its start and end, so a span
                // over the four letters of the keyword yields exactly those letters.
                String strBank = bufferString.substring(linkStart, linkEnd);

                @SuppressWarnings("unused")
				String strLink2 = "strLink " + strBank;
                if (strBank.equalsIgnoreCase("банк") && event.getAction() == MotionEvent.ACTION_UP) {
                    activity.openActivity(BaseActivity.BANK_INFO_ACTIVITY);
                    return true;
                }
            }
        }

        // Non-matching links, moves and cancels all fall through here, so normal link clicks keep
        // working.
        return super.onTouchEvent(widget, buffer, event);
    }
}
