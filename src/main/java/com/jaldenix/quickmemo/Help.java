/*
 * Feedback screen. It themes itself from shared preferences and prefills the saved email address
 * when that is enabled. sendFeedback checks the email and body, then posts them with device and
 * app version details through an asynchronous HTTP client. The server's JSON reply, or a network
 * failure, opens a confirm dialog that closes the screen, and failures are reported to analytics.
 * The tracker follows the activity's start and stop, and the cancel image simply finishes the
 * activity.
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Help extends Activity implements View.OnClickListener {

	SharedPreferences prf;
	ImageView cancel;
	EditText email;
	EditText content;
	EasyTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = EasyTracker.getInstance(this);
		prf = Procedure.getSharedPreferences(this);
		Procedure.setTheme(this, prf);
		setContentView(R.layout.question);

		email = findViewById(R.id.EditTextEmail);
		// The saved address is shown only when the "EMAIL" flag is true; otherwise the field keeps
		// its layout default.
		if (prf.getBoolean("EMAIL", false)) {
			email.setText(prf.getString("EMAILADDR", null));
		}

		content = findViewById(R.id.EditTextBody);
		cancel = findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		// activityStart and activityStop are paired with onStart and onStop so analytics sees each
		// visible period of this screen.
		tracker.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		tracker.activityStop(this);
	}

	/**
	 * Shows an info dialog with the given message. The shutdown flag is captured by the button
	 * listener, so confirming closes the activity only when it is true.
	 */
	private void dialog(int stringid, boolean shutdown) {
		final boolean is_shutdown = shutdown;
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setMessage(stringid)
				.setTitle(getString(R.string.title_confirm))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.title_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (is_shutdown) {
									finish();
								}
							}
						});
		confirm.create().show();
	}

	/**
	 * Null returns false; otherwise the whole sequence must match Android's email pattern, not
	 * just a substring.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		}

		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public void sendFeedback(View v) {

		RequestParams params = new RequestParams();

		String user_email = email.getEditableText().toString();
		String user_content = content.getEditableText().toString();

		// An invalid email keeps the screen open with a hint, while an empty body returns silently
		// with no message and no request.
		if (!isValidEmail(user_email)) {
			dialog(R.string.plz_valid_email, false);
			return;
		}

		if (user_content.length() < 1) {
			return;
		}

		params.put("email", user_email);
		// Device details combine the build fingerprint and build user under a fixed header.
		params.put("device", "[DEVICE INFO]\n"
				+ Build.FINGERPRINT + "/" + Build.USER + "\n\n");
		params.put("version", getString(R.string.app_version));
		params.put("content", user_content);

		AsyncHttpClient client = new AsyncHttpClient();

		// The post runs asynchronously, so this method returns at once and the handler below
		// decides the outcome.
		client.post(Procedure.getAbsoluteUrl("/api/v1/user/help"), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {

						try {
							JSONObject json = new JSONObject(response);
							// A false "success" still closes the screen. The "reason" read for
							// analytics throws JSONException if absent, and the catch below then
							// shows a second exception dialog.
							if (json.getBoolean("success")) {
								dialog(R.string.sent_feedback, true);
							} else {
								dialog(R.string.exception, true);
								tracker.send(MapBuilder.createEvent(
										"API Fail", "/api/v1/user/help",
										json.getString("reason"), null).build());
							}
						} catch (JSONException e) {
							dialog(R.string.exception, true);
							tracker.send(MapBuilder.createException(
									e.toString(), true).build());
						}
					}

					@Override
					public void onFailure(Throwable e) {
						dialog(R.string.exception, true);
						tracker.send(MapBuilder.createException(e.toString(),
								true).build());
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Only the cancel image is registered with this listener, so any click here leaves the
		// screen.
		finish();
	}

}
