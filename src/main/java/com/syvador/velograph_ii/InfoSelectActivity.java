/*
 * Activity that offers two ways into a report: resuming the previous one, or starting a new
 * STO-083 report. The starting Intent supplies the text shown about the previous setup and a flag
 * that enables the resume button. Both buttons finish with RESULT_OK and put INFO_SELECT_RESUME in
 * the result. Only the new-report button also adds INFO_SELECT_TYPE, set to
 * ReportScenarioProcessor.INFO_STO_083.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * First screen of the report scenario: resume the previous report or start a new STO-083 one.
 */
public class InfoSelectActivity extends Activity {

	/**
	 * This key serves twice: in the starting Intent it says whether resuming is offered, and in
	 * the result it says which button was pressed.
	 */
	static final public String INFO_SELECT_RESUME = "com.syvador.velograph_ii.InfoSelectActivity.resume";
	static final public String INFO_SELECT_TEXT_INFO = "com.syvador.velograph_ii.InfoSelectActivity.text_info";
	static final public String INFO_SELECT_TYPE = "com.syvador.velograph_ii.InfoSelectActivity.type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_select);

		// Back returns RESULT_CANCELED, which ends the report scenario.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();

		TextView text_info = (TextView)findViewById(R.id.text_info_prev_set);
		text_info.setText(intent.getStringExtra(INFO_SELECT_TEXT_INFO));

		Button button = (Button)findViewById(R.id.button_info_resume);
		// Resuming needs a report that was chosen before.
		button.setEnabled(intent.getBooleanExtra(INFO_SELECT_RESUME, false));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data_to_send = new Intent();
				// A resume result carries no INFO_SELECT_TYPE.
				data_to_send.putExtra(INFO_SELECT_RESUME, true);
				setResult(RESULT_OK, data_to_send);
				finish();
			}
		});

		button = (Button)findViewById(R.id.button_sto_083);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data_to_send = new Intent();
				// A false value marks a new report, which is the only result that carries a type.
				data_to_send.putExtra(INFO_SELECT_RESUME, false);
				data_to_send.putExtra(INFO_SELECT_TYPE, ReportScenarioProcessor.INFO_STO_083);
				setResult(RESULT_OK, data_to_send);
				finish();
			}
		});
	}
}
