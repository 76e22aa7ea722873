/*
 * Shows the welcome layout. Pressing its button records that the app was started, then replaces
 * this screen with MainActivity.
 */
package com.zalvetro.catrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;

/**
 * First-run screen. Its button stores the first-run flag and opens the main screen.
 */
public class WelcomActivity extends ActivitySupport {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		Button start = (Button) findViewById(R.id.button1);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before MainActivity starts.
				preferences.edit().putBoolean(Constant.PREFENCE_INIT_APP, true).commit();
				startActivity(new Intent(context, MainActivity.class));
				// Finishing takes this screen off the back stack, so Back from MainActivity does
				// not return here.
				finish();
			}
		});
	}
}
