/*
 * Asks for confirmation, then posts a recommendation story to Facebook. OK opens the active
 * Facebook session, allowing the login UI. The status callback shows a feed dialog with fixed text
 * once the session is open, and ends the activity if the session is closed. onActivityResult
 * forwards login results to the session so the callback can advance. Every feed dialog outcome
 * shows a toast and finishes the activity; a successful post is also logged to analytics.
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class RecommendFB extends Activity {
	Context context;
	AlertDialog.Builder confirmDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is kept in a field so the anonymous dialog and session listeners can use it
		// as their Context.
		context = this;

		confirmDialog = new AlertDialog.Builder(this);
		confirmDialog
				.setTitle(R.string.title_confirm)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.r_u_fbshare)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								post();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Declining finishes the activity without touching the session.
								finish();
							}
						});

		confirmDialog.create().show();

	}

	private void post() {
		// Passing true allows the login UI to appear when no open session exists.
		Session.openActiveSession(this, true, callback);
	}

	/**
	 * The callback may run more than once as the session state changes, so only the opened and
	 * closed states act.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception ex) {
			// A closed session (login failed or closed) ends the activity without posting. OPENING
			// waits for the login's result.
			if (session.isOpened()) {
				// parameters for FB_Dialog
				Bundle parameters = new Bundle();
				// The story uses fixed name, caption, description, link and picture values.
				parameters.putString("name", "급메모(quickMemo) for Android");
				parameters
						.putString("caption", "신속하고 간편한 메모에는 급메모를 추천!");
				parameters
						.putString(
								"description",
								"쓰기,그리기,찍기,녹음하기 중 적절한 방법을 골라 필요한"
										+ " 순간에 가장 빠르게 메모를 하세요.");
				parameters
						.putString("link",
								"https://play.google.com/store/apps/details?id=com.jaldenix.quickmemo");
				parameters
						.putString("picture",
								"https://lh5.ggpht.com/gWgE-99Z9d2wKOw4gRcGskPVznEw0x_b8VJv7xJkE-d_xG3EY7f8Wmxi4BmXe75miTU=w124");

				// Dialog Callback
				new WebDialog.FeedDialogBuilder(context,
						Session.getActiveSession(), parameters)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								String msg = "";
								if (error == null) {
									// When the story is posted,
									final String postId = values
											.getString("post_id");
									// A post_id marks a real post and is sent as a social event. A
									// missing id means the user cancelled inside the dialog.
									if (postId != null) {
										EasyTracker.getInstance(context).send(MapBuilder
												.createSocial(
														"Facebook",
														"Recommended",
														values.getString("post_id"))
												.build());

										msg = "Posted";
									} else { // User clicked the Cancel button
										msg = "Publish cancelled";
									}
								} else if (error instanceof FacebookOperationCanceledException) {
									// User clicked the "x" button
									msg = "Publish cancelled";
								} else {
									msg = "Error posting story";
								}

								// Each outcome, including errors, ends with a toast and closes the
								// activity.
								Procedure.toastMsg(context, msg);
								finish();
							}
						}).build().show();
			} else if (session.isClosed()) {
				finish();
			}
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the login result would never reach the session, and the callback
		// would stay in OPENING.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

}
