/*
 * Lets the user redeem a voucher code and reports the server's verdict. The send button is enabled
 * only while the text field holds at least one character. A tap posts the registered phone number
 * and the code on a background thread, and the reply is then matched on the UI thread against
 * known status strings. Each error status gets a toast; success refreshes the balance and shows a
 * dialog whose OK button finishes the activity. The post goes through FastPostHttpWithoutHeaders,
 * so the device headers are left out while User-Agent and Authorization are still set.
 */
package com.dalromex.iconnect.features.voucher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalromex.iconnect.R;
import com.dalromex.iconnect.VippieActivity;
import com.dalromex.iconnect.VippieApplication;
import com.dalromex.iconnect.features.balance.IBalanceHandler;
import com.dalromex.iconnect.http.FastPostHttpWithoutHeaders;
import com.dalromex.iconnect.util.StringUtils;
import com.voipswitch.settings.Settings;
import com.voipswitch.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VoucherActivity extends VippieActivity {
    /**
     * Base address; checkVoucherCode appends port 8087 and the voucher.php path to it.
     */
    private static final String HTTP_ERCS_INGOOE_COM = "https://voucher.example";

    /**
     * Exact response bodies expected from the server; handleResponse compares the whole body with
     * equals, so a body with trailing whitespace or extra text matches none of them.
     */
    private static final String VOUCHER_ALREADY_USED = "err_Voucher_already_used";
    private static final String VOUCHER_VALID = "ok_valid_voucher";
    private static final String VOUCHER_SYSTEM_ERROR = "err_Voucher_System_error";
    private static final String VOUCHER_NOT_ALLOWED_VOUCHER = "err_Not_allowed_voucher";
    private static final String VOUCHER_INVALID = "err_Invalid_voucher_number";

    /**
     * Form field names for the POST body.
     */
    private static final String PHONE_NUMBER = "phonenumber";
    private static final String CODE = "code";

    private EditText voucherCodeET;
    private ImageButton sendBtn;

    /**
     * With a value of 1, the button turns on at the first typed character and off again once the
     * field is emptied.
     */
    private static final int MIN_CODE_LENGTH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher);
        initWidgets();
    }

    private void initWidgets() {
        voucherCodeET = findViewById(R.id.voucher_code_et);

        sendBtn = findViewById(R.id.voucher_send_btn);
        // Starts disabled because the field starts empty and onTextChanged has not fired yet.
        sendBtn.setEnabled(false);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVoucherCode(voucherCodeET.getText().toString());
            }
        });

        voucherCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the field's whole current text, so its length reflects the field after
                // every edit, including deletions.
                if (s.length() >= MIN_CODE_LENGTH) {
                    sendBtn.setEnabled(true);
                } else {
                    sendBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * The request blocks for up to the client's 30-second timeouts, so it runs on a new thread.
     * Its result goes to handleResponse, which switches back to the UI thread.
     */
    private void checkVoucherCode(final String code) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                Settings settings = VippieApplication.getSettings();
                String registerNumber = settings.getRegistrationNumber();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair(PHONE_NUMBER, registerNumber));
                nameValuePairs.add(new BasicNameValuePair(CODE, code));
                FastPostHttpWithoutHeaders post = new FastPostHttpWithoutHeaders();
                // request catches its own failures and returns "" or null, so this catch covers
                // anything else; response then stays null.
                try {
                    response = post.request(nameValuePairs, HTTP_ERCS_INGOOE_COM + ":8087/v/voucher.php");
                } catch (Exception e) {
                    Log.e("Error checking voucher code", e);
                }
                Log.d("Response for checking voucher code: " + response);

                // Called even when response is null or empty; handleResponse reports both as a
                // system error.
                handleResponse(response);
            }
        });
        t.start();
    }

    /**
     * Toasts and dialogs must be created on the UI thread, so the matching runs inside
     * runOnUiThread. A non-empty response that matches no known string falls through every branch
     * and shows nothing.
     */
    private void handleResponse(final String response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VOUCHER_INVALID.equals(response)) {
                    showToastMsg(R.string.invalid_voucher_number);
                } else if (VOUCHER_ALREADY_USED.equals(response)) {
                    showToastMsg(R.string.voucher_already_used);
                } else if (VOUCHER_NOT_ALLOWED_VOUCHER.equals(response)) {
                    showToastMsg("Not allowed voucher");
                } else if (VOUCHER_SYSTEM_ERROR.equals(response) || StringUtils.isNullOrEmpty(response)) {
                    showToastMsg(R.string.voucher_system_error);
                } else if (VOUCHER_VALID.equals(response)) {
                    Log.d(getString(R.string.voucheractivity_voucher_valid));
                    // The refresh is requested before the dialog appears, so it runs while the
                    // user is still reading the message.
                    refreshBalance();
                    showCongratDialog();
                }
            }
        });
    }

    private void showCongratDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.congratulations_your_voucher_is_valid);
        // OK cancels the dialog and then finishes the activity through closeActivity, which
        // subclasses can override.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                closeActivity();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks the balance handler for a refresh; if the features manager has no handler, nothing
     * happens.
     */
    public void refreshBalance() {
        IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
        if (balanceHandler != null) {
            balanceHandler.check(IBalanceHandler.OnAction.REFRESH);
        }
    }

    protected void closeActivity() {
        finish();
    }

    /**
     * Two overloads, one for literal text and one for a string resource id, both shown with
     * Toast.LENGTH_LONG.
     */
    private void showToastMsg(final String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    private void showToastMsg(final int msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

}
