package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks the yes/no question given in "Deskription" and returns the answer in "ResultDecision".
 */
public class QuestionDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_dialog);

		// The caller reads the answer before it checks the result code, so Back returns an
		// Intent too, with a "no".
		setResult(RESULT_CANCELED, new Intent().putExtra("ResultDecision", false));

		Intent intent = getIntent();

		TextView label = (TextView)findViewById(R.id.label_question_dskr);
		label.setText(intent.getStringExtra("Deskription"));

		findViewById(R.id.checkbox_skip).setVisibility(intent.getBooleanExtra("SkipEnabled", false) ? View.VISIBLE : View.GONE);

		Button button = (Button)findViewById(R.id.button_question_apply);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("ResultDecision", true));
				finish();
			}
		});

		button = (Button)findViewById(R.id.button_question_cancel);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("ResultDecision", false));
				finish();
			}
		});
	}
}
