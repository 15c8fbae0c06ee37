/*
 * Drives the voucher screen under Robolectric. The send button's enabled state follows the code
 * field, a valid voucher shows a congratulation dialog and refreshes the balance, and each refusal
 * shows its own toast. Every test opens the screen afresh after storing an account, then polls
 * with waitFor for the dialog, toast or balance to appear.
 */
package com.dalromex.iconnect.features.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalromex.iconnect.R;
import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.VippieApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VoucherActivityTest extends TestSupport {

    private VoucherActivity activity;
    private EditText code;
    private ImageButton send;

    @Before
    public void openScreen() throws Exception {
        // The account is stored before the activity is built, so the screen starts with it in
        // place.
        storeAccount("44700300400", "4470030", "secret2");
        activity = Robolectric.buildActivity(VoucherActivity.class).setup().get();
        code = activity.findViewById(R.id.voucher_code_et);
        send = activity.findViewById(R.id.voucher_send_btn);
    }

    @Test
    public void validVoucherRefreshesBalanceAndOkClosesScreen() throws Exception {
        code.setText("V500");
        send.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.congratulations_your_voucher_is_valid), shadowOf(dialog).getMessage().toString());
        // waitFor polls until the balance handler reports 7.00 after V500 was accepted.
        waitFor(() -> "7.00".equals(VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance()));
        // The screen must still be open while the dialog shows; only the positive button then
        // makes it finish.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void sendFollowsFieldAndRefusedVouchersShowTheirToasts() throws Exception {
        // Send starts disabled on an empty field, turns on for a single character and off again
        // once the field is cleared.
        assertFalse(send.isEnabled());
        code.setText("V");
        assertTrue(send.isEnabled());
        code.setText("");
        assertFalse(send.isEnabled());

        // Each refused voucher ends in its own toast; the V900 text is compared literally instead
        // of through a string resource.
        redeem("NO-SUCH", activity.getString(R.string.invalid_voucher_number));
        redeem("V300", activity.getString(R.string.voucher_already_used));
        redeem("V900", "Not allowed voucher");
        // Storing a different account before V100 makes that redemption end in the system-error
        // toast.
        storeAccount("11111", "none", "none");
        redeem("V100", activity.getString(R.string.voucher_system_error));
        // None of the refusals close the screen.
        assertFalse(activity.isFinishing());
    }

    /**
     * Types the voucher, presses send and waits until the latest toast equals the expected text.
     * An earlier toast with the same text would satisfy the wait at once, so consecutive cases
     * rely on differing texts.
     */
    private void redeem(String voucher, String toast) throws Exception {
        code.setText(voucher);
        send.performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
}
