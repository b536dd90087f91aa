/*
 * Checks how ReturnAmountActivity prefills its amount from values stored in ErrorReporter under
 * numeric keys, including a BYR original under the BYN setup. prefilled() stores the amount,
 * currency and card number, builds the activity and reads its amount field.
 */
package payment;

import static org.junit.Assert.assertEquals;

import com.veldenia.mpos.ReturnAmountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.data.ErrorReporter;

/** ReturnAmount's conversion of a BYR original under the BYN configuration. */
@RunWith(RobolectricTestRunner.class)
public class ReturnRulesTest {

    private String prefilled(String original, String currency) {
        ErrorReporter values = ErrorReporter.getInstance();
        values.set(57196, original);
        values.set(57198, currency);
        values.set(57195, "4111111111111234");
        return Robolectric.buildActivity(ReturnAmountActivity.class).setup().get().amountEdit.getText().toString();
    }

    @Test
    public void byrOriginalDividedOnceRoundedUpAtTheExponent() throws Exception {
        Fixture.freshProcess();
        Fixture.loggedIn();
        // 11000.00 / 10000 = 1.10, and the stored currency then reads BYN, so a second pass keeps
        // 1.10; 11000.01 rounds up to 1.11 and 123450 to 12.35.
        assertEquals("1.10", prefilled("11000.00", "BYR"));
        assertEquals("BYN", ErrorReporter.getInstance().get(57198));
        // converted once: the screen again keeps the BYN amount
        assertEquals("1.10", prefilled(ErrorReporter.getInstance().get(57196), "BYN"));
        assertEquals("1.11", prefilled("11000.01", "BYR"));
        assertEquals("12.35", prefilled("123450", "BYR"));
        assertEquals("12.50", prefilled("12.50", "BYN"));
    }
}
