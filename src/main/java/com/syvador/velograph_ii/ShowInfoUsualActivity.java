package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Shows the usual inspection procedure, with a "do not show again" checkbox returned under
 * SHOW_INFO_USUAL_SKIP.
 */
public class ShowInfoUsualActivity extends Activity {

	static final public String SHOW_INFO_USUAL_SKIP = "com.syvador.velograph_ii.show_info_usual_skip";
	CheckBox checkbox_skip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_show_usual);

		// Back returns RESULT_CANCELED, which keeps the skip flag as it was.
		setResult(RESULT_CANCELED);

		checkbox_skip = (CheckBox)findViewById(R.id.checkbox_skip_show_usual);
		checkbox_skip.setChecked(getIntent().getBooleanExtra(SHOW_INFO_USUAL_SKIP, false));

		Button button = (Button)findViewById(R.id.button_info_show_ok);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(SHOW_INFO_USUAL_SKIP, checkbox_skip.isChecked()));
				finish();
			}
		});
	}
}
