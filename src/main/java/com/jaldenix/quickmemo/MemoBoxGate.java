/*
 * Opens the memo box through Procedure.openMemoBox, then finishes at once without a layout.
 */
package com.jaldenix.quickmemo;

import android.app.Activity;
import android.os.Bundle;

public class MemoBoxGate extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Procedure.openMemoBox(this);
		finish();
		
	}

}
