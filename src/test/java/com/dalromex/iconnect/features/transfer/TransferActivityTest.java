/*
 * Drives TransferActivity with the account 4860050 stored before the screen opens: transfer enters
 * a number and an amount, clicks send and waits until the latest toast shows the expected text. A
 * successful transfer finishes the activity and refreshes the application's shared balance
 * handler; each refused one shows its own toast and leaves the screen open.
 */
package com.dalromex.iconnect.features.transfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageButton;

import com.dalromex.iconnect.R;
import com.dalromex.iconnect.TestSupport;
import com.dalromex.iconnect.VippieApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TransferActivityTest extends TestSupport {

    private TransferActivity activity;
    private EditText number;
    private EditText amount;
    private ImageButton send;

    @Before
    public void openScreen() throws Exception {
        storeAccount("48600500600", "4860050", "secret3");
        activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        number = activity.findViewById(R.id.transfer_number_et);
        amount = activity.findViewById(R.id.transfer_amount_et);
        send = activity.findViewById(R.id.transfer_send_btn);
    }

    /** "0700 700-800" with the stored country code 44 is the stand-in's account 44700700800. */
    @Test
    public void transferToNationalNumberRefreshesBalanceAndCloses() throws Exception {
        // The toast is the success string followed by the amount; the balance is then read from
        // the application's shared handler.
        transfer("0700 700-800", "3", activity.getString(R.string.transfer_balance_success) + "3");
        assertTrue(activity.isFinishing());
        waitFor(() -> "17.00".equals(VippieApplication.getFeaturesManager().getBalanceHandler().getCurrentBalance()));
    }

    @Test
    public void sendNeedsNumberAndAmountAndRefusedTransfersShowTheirToasts() throws Exception {
        // With an amount set, "4470" leaves send off while "44707" turns it on; clearing the
        // amount turns it off again.
        number.setText("4470");
        amount.setText("1");
        assertFalse(send.isEnabled());
        number.setText("44707");
        assertTrue(send.isEnabled());
        amount.setText("");
        assertFalse(send.isEnabled());

        // A zero amount is refused as a wrong amount.
        transfer("0700700800", "0", activity.getString(R.string.transfer_wrong_amount));
        // In international form "0700700800", "+44 700 700 800" and "0044700700800" are all
        // 44700700800 under country code 44, so these cases differ by amount or password.
        transfer("+44 700 700 800", "1000", activity.getString(R.string.transfer_too_big));
        // A number starting with 99 is refused as an unsupported destination.
        transfer("+99 999 999", "1", activity.getString(R.string.transfer_dest_not_supported));
        // The password is changed after the screen opened, so the general error only follows if
        // the account is read when sending.
        storeAccount("48600500600", "4860050", "wrong");
        transfer("0044700700800", "1", activity.getString(R.string.transfer_error));
        // None of the refused transfers closes the screen.
        assertFalse(activity.isFinishing());
    }

    private void transfer(String to, String value, String toast) throws Exception {
        number.setText(to);
        amount.setText(value);
        send.performClick();
        // Waits on the latest toast, so a case whose text equals the previous toast would pass at
        // once.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
}
