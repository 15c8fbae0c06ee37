/*
 * Lets the user send part of their balance to another phone number. Two text watchers set
 * isNumberValid and isAmountValid, and enableButton reads both flags to gate the send button. A
 * click starts a worker thread that hashes the stored password and posts the registration number,
 * hash, amount and normalized destination to a fixed endpoint. handleResponse then maps the reply
 * string to a toast on the UI thread. On success it also refreshes the balance and closes the
 * screen.
 */
package com.dalromex.iconnect.features.transfer;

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
import com.dalromex.iconnect.sip.PhoneNumberVippie;
import com.voipswitch.settings.Settings;
import com.voipswitch.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TransferActivity extends VippieActivity {

	/**
	 * Minimum destination length in raw characters before sending is allowed: "12345" passes and
	 * "1234" does not.
	 */
	private static final int MIN_CODE_LENGTH_NUMBER = 5;
	/**
	 * The amount field only needs one character here; the check that the amount is positive
	 * happens on click.
	 */
	private static final int MIN_CODE_LENGTH_AMOUNT = 1;

	/**
	 * Form field names of the POST body that transfer builds.
	 */
	private static final String PASSWORD = "p";
	private static final String PHONE_NUMBER = "phonenumber";
	private static final String VALUE = "value";
	private static final String DEST_NUMBER = "destnumber";

	/**
	 * Exact reply strings that handleResponse compares against; any other reply, including null,
	 * falls through to the generic error toast.
	 */
	private static final String TRANSFER_OK = "ok_transfered";
	private static final String TRANSFER_TOO_BIG = "err_toobig";
	private static final String DESTINATION_NOT_SUPPORTED = "err_wrong_dest";
	private static final String INTERNAL_ERROR = "err_internal";

	private static final String HTTP_ERCS_INGOOE_COM = "https://transfer.example";

	private EditText transferAmountET;
	private EditText transferNumberET;
	private ImageButton sendBtn;

	/**
	 * Both flags start false, so the button stays disabled until each watcher has seen enough
	 * text.
	 */
	private boolean isNumberValid = false;
	private boolean isAmountValid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transfer);

		initWidgets();
	}

	private void initWidgets() {
		transferNumberET = findViewById(R.id.transfer_number_et);
		transferAmountET = findViewById(R.id.transfer_amount_et);

		sendBtn = findViewById(R.id.transfer_send_btn);
		sendBtn.setEnabled(false);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Length alone lets "0" through, so it is rejected below; parsing runs on the UI
				// thread before any network work starts.
				int amount = Integer.valueOf(transferAmountET.getText().toString());
				if (amount < 1) {
					showToastMsg(R.string.transfer_wrong_amount);
				} else {
					// The raw amount text is sent, not the parsed int.
					transfer(transferNumberET.getText().toString(), transferAmountET.getText().toString());
				}
			}
		});

		transferNumberET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts every character typed, before any normalization of the number.
				if (s.length() >= MIN_CODE_LENGTH_NUMBER) {
					isNumberValid = true;
				} else {
					isNumberValid = false;
				}
				enableButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		transferAmountET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() >= MIN_CODE_LENGTH_AMOUNT) {
					isAmountValid = true;
				} else {
					isAmountValid = false;
				}
				enableButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Called after every edit in either field; the button is enabled only while both flags are
	 * true.
	 */
	private void enableButton() {
		if (isNumberValid && isAmountValid) {
			sendBtn.setEnabled(true);
		} else {
			sendBtn.setEnabled(false);
		}
	}

	/**
	 * Returns the MD5 digest as lowercase hex, two characters per byte, so a 16-byte digest gives
	 * 32 characters; getBytes uses the platform default charset.
	 */
	private String getMD5Hash(String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(password.getBytes());
		byte[] byteData = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
			// 0x0a becomes 0x10a, "10a", then "0a"; byte -1 masks to 255, giving "1ff", then "ff".
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	/**
	 * Network work runs off the UI thread; the result returns through handleResponse, which posts
	 * back to the UI thread.
	 */
	private void transfer(final String number, final String amount) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String userCountryCode = VippieApplication.getSettings().getCoutryCode();
				// The destination is normalized with the user's country code from settings before
				// it is sent.
				final String normalizedNumber = PhoneNumberVippie.vippieParseStandard(number, userCountryCode);
				String response = null;

				Settings settings = VippieApplication.getSettings();

				// If hashing throws, the password field is sent as an empty string.
				String password 			= "";
				try {
					password 				= getMD5Hash(settings.getPassword());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				String registerNumber 		= settings.getRegistrationNumber();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair(PHONE_NUMBER, registerNumber));
				nameValuePairs.add(new BasicNameValuePair(PASSWORD, password));
				nameValuePairs.add(new BasicNameValuePair(VALUE, amount));
				nameValuePairs.add(new BasicNameValuePair(DEST_NUMBER, normalizedNumber));
				FastPostHttpWithoutHeaders post = new FastPostHttpWithoutHeaders();

				try {
					// Port and path are appended to the base URL; if the request throws, response
					// stays null.
					response = post.request(nameValuePairs, HTTP_ERCS_INGOOE_COM + ":8087" + "/v/ctrans.php");
				} catch (Exception e) {
					Log.e("Error transfering balance", e);
				}
				Log.d("Response for transfering balance: " + response);
				// Called even after a failed request, so the user always gets feedback.
				handleResponse(response);
			}
		}).start();
	}

	private void handleResponse(final String response) {
		// Toasts, reading the amount field and finish must run on the UI thread, but this method
		// is called from the worker thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (TRANSFER_TOO_BIG.equals(response)) {
					showToastMsg(R.string.transfer_too_big);
				} else if (DESTINATION_NOT_SUPPORTED.equals(response)) {
					showToastMsg(R.string.transfer_dest_not_supported);
				} else if (INTERNAL_ERROR.equals(response)) {
					showToastMsg(R.string.transfer_error);
				} else if (TRANSFER_OK.equals(response)) {
					// The amount text is read again when the reply arrives, so it shows the
					// field's contents at that moment.
					String msg = getString(R.string.transfer_balance_success) + transferAmountET.getText().toString();
					showToastMsg(msg);
					refreshBalance();
					finish();
				} else {
					showToastMsg(R.string.transfer_error);
				}
			}
		});
	}

	private void showCongratDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.congratulations_your_voucher_is_valid);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				closeActivity();
			}
		});
		builder.create().show();
	}

	/**
	 * refresh balance
	 */
	public void refreshBalance() {
		IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
		// Skipped when the features manager returns no balance handler.
		if (bh != null) {
			bh.check(IBalanceHandler.OnAction.REFRESH);
		}
	}

	protected void closeActivity() {
		finish();
	}

	/**
	 * The String overload serves composed messages; the int overload below takes a string resource
	 * id.
	 */
	private void showToastMsg(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}

	private void showToastMsg(int msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}

}
