/*
 * Password gate shown before opening a memo item. Typing is checked automatically once the input
 * reaches the length of the supplied password. Change mode first verifies the old password, then
 * accepts a new one of the same length, then requires it again. Check mode compares against the
 * current password and, on a match, optionally deletes the item and starts the prepared next
 * activity with the password attached. For example, with "1234" in change mode, typing 1234, then
 * 5678, then 5678 starts the next activity with resultPassword "5678".
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 비밀번호 액티비티
 * 
 * 
 * Activity to keep memos from others' access.
 * 
 */
public class Password extends Activity {
	private Button forgot_password;	
	private EditText passwordForm;
	private EditText passwordConfirmForm;

	// constants
	/**
	 * 액티비티 모드(비밀번호 변경, 초기 비밀번호 등록, 비밀번호체크)
	 */
	public static final String MODE = "mode";

	/**
	 * Extra key of the password handed to the next activity.
	 */
	public static final String RESULT_PASSWORD = "resultPassword";

	/**
	 * Change mode moves to init, init moves to check, and a match in check ends the flow.
	 */
	public static final int MODE_CHANGE_PASSWORD = 0;
	public static final int MODE_INIT_PASSWORD = 1;
	public static final int MODE_CHECK_PASSWORD = 2;

	public static final int PHASE_INIT_PASSWORD = 0;
	public static final int PHASE_INPUT_PASSWORD = 1;
	public static final int PHASE_CONFIRM_PASSWORD = 2;

	public static final String PASSWORD = "password";
	public static final String NEXT_ACTIVITY = "nextActivity";

	// variables
	private int currentMode = MODE_CHECK_PASSWORD;

	private int initMode = MODE_CHECK_PASSWORD;
	/**
	 * A value of 1 makes a successful check delete the item named by itemId before moving on.
	 */
	private int method = 0;
	private String passwordString;
	private String currentPassword;// currentMode 가 MODE_CHANGE_PASSWORD 인 경우
									// passwordString 와 different
	private int itemId = -1;
	private Intent nextActivity;
	/**
	 * init overwrites this with the supplied password's length before the text watcher is
	 * attached, so checks fire only at that exact length.
	 */
	private int passwordLength = 9999;

	private Runnable passwordRunnable = new Runnable() {
		@Override
		public void run() {
			checkPassword();
		}
	};

	//
	// Override functions
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password);
		init();
		this.forgot_password = this.findViewById(R.id.forgot);
		this.forgot_password.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Sets a shared static flag for other screens and finishes without starting the
               // next activity.
               Procedure.resetPassword = true;
               finish();
           }
       });
	}

	//
	// User define functions
	//

	private void checkPassword() {
		// A wrong entry does not advance the mode; the field is just cleared for another attempt.
		switch (currentMode) {
		case MODE_CHANGE_PASSWORD:
			if (passwordString.equals(passwordForm.getText().toString())) {
				goToNextPhase();
			}
			break;
		case MODE_INIT_PASSWORD:
			// passwordForm 의 length 가 currentPassword.length 과 같을때만 불려진다.
			goToNextPhase();
			break;
		case MODE_CHECK_PASSWORD:
			if (currentPassword.equals(passwordForm.getText().toString())) {
				goToNextPhase();
			}
			break;
		}
		// The field is cleared after goToNextPhase, which must read the typed text before this
		// line erases it.
		passwordForm.setText("");
	}

	private void goToNextPhase() {
		switch (currentMode) {
		case MODE_CHANGE_PASSWORD:
			currentMode = MODE_INIT_PASSWORD;
			break;

		case MODE_INIT_PASSWORD:
			currentPassword = passwordForm.getText().toString();
			currentMode = MODE_CHECK_PASSWORD;
			break;

		case MODE_CHECK_PASSWORD:
			
			if (method == 1) {
				DBAdapter mDb = new DBAdapter(this);
				Procedure.removeData(mDb, itemId, getApplicationContext());
			}

			// finish only schedules closing, so the next activity below is still started and this
			// gate leaves the back stack.
			this.finish();
			this.nextActivity.putExtra(RESULT_PASSWORD, currentPassword);
			startActivity(this.nextActivity);
			break;
		}

	}

	private void init() {
		Intent intent = getIntent();

		Bundle bd = intent.getExtras();
		// Extras must be present; missing int keys read as 0.
		this.method = bd.getInt("METHOD");
		this.itemId = bd.getInt("ID");
		int category = bd.getInt("CATEGORY");

		// Recordings open their URI through a generic view intent typed as 3gp audio. Other
		// categories use the class named by the NEXT_ACTIVITY extra.
		if (category == Const.RECORDING) {
			this.nextActivity = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(bd.getString("URI"));
			this.nextActivity.setDataAndType(uri, "audio/3gp");
		} else {
			String nextActivityClassString = intent
					.getStringExtra(NEXT_ACTIVITY);
			this.nextActivity = new Intent();
			this.nextActivity.setClassName(this, nextActivityClassString);
			switch (category) {
			case Const.WRITING:
				this.nextActivity.putExtra("MODE", bd.getInt("MODE"));
				this.nextActivity.putExtra("ID", this.itemId);
				break;
			default:
				this.nextActivity.putExtra("ID", this.itemId);
				this.nextActivity.putExtra("CATEGORY", category);
			}
		}

		this.initMode = intent.getIntExtra(MODE, MODE_CHECK_PASSWORD);
		this.passwordString = intent.getStringExtra(PASSWORD);
		this.currentMode = this.initMode;

		// currentPassword begins as the stored password, and change mode compares against
		// passwordString until the new one is set.
		this.currentPassword = this.passwordString;

		this.passwordLength = this.passwordString.length();

		LinearLayout passwordBox = findViewById(R.id.passwordForm);

		this.passwordForm = findViewById(R.id.password);
		this.passwordConfirmForm = findViewById(R.id.password_confirm);
		// The confirm field is removed, so a single field is reused for every phase.
		passwordBox.removeView(this.passwordConfirmForm);
		this.passwordForm.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (passwordForm.getText().toString().length() == passwordLength) {
					// The 200 ms delay lets the last character show before checkPassword clears
					// the field.
					new Handler().postDelayed(passwordRunnable, 200);
				}
			}

		});
	}
}
