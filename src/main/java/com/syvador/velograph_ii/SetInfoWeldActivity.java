/*
 * Lets the user edit the weld and report text fields of a ControllingInfo passed in as a Bundle,
 * and returns the edited object. onCreate rebuilds the object from SET_INFO_WELD_DATA and fills
 * seven text fields. Apply copies them back with no parsing, so it cannot fail, and returns the
 * object under the same key with a flag saying whether the report number changed. Cancel or Back
 * finish with RESULT_CANCELED and no data.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits the weld part of the controlling info, which it reads and returns under
 * SET_INFO_WELD_DATA. A changed report number starts a new report (SET_INFO_NEW_REPORT).
 */
public class SetInfoWeldActivity extends Activity {

	static final public String SET_INFO_WELD_DATA = "com.syvador.velograph_ii.set_info_weld_data";
	/**
	 * Boolean extra set only by Apply: true when the typed report number differs from the one
	 * received.
	 */
	static final public String SET_INFO_NEW_REPORT = "com.syvador.velograph_ii.set_info_new_report";
	EditText edit_report_num, edit_weld_id_number, edit_welding_method, edit_welding_technolog_map;
	EditText edit_testing_technolog_map, edit_pipe_params, edit_brigade_code;
	ControllingInfo controlling_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_info_weld);

		// Preset to cancelled so that Back or Cancel return RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();

		// Built for INFO_STO_083 and filled from the caller's data; Apply edits and returns this
		// same object.
		controlling_info = new ControllingInfo(ReportScenarioProcessor.INFO_STO_083);
		controlling_info.FromBundle(intent.getBundleExtra(SET_INFO_WELD_DATA));

		edit_report_num = (EditText)findViewById(R.id.edit_report_num);
		edit_report_num.setText(controlling_info.report_num);

		edit_weld_id_number = (EditText)findViewById(R.id.edit_weld_id_numb);
		edit_weld_id_number.setText(controlling_info.weld_id_number);

		edit_welding_method = (EditText)findViewById(R.id.edit_welding_method);
		edit_welding_method.setText(controlling_info.welding_method);

		edit_welding_technolog_map = (EditText)findViewById(R.id.edit_welding_technolog_map);
		edit_welding_technolog_map.setText(controlling_info.welding_technolog_map);

		edit_testing_technolog_map = (EditText)findViewById(R.id.edit_testing_technolog_map);
		edit_testing_technolog_map.setText(controlling_info.testing_technolog_map);

		edit_pipe_params = (EditText)findViewById(R.id.edit_pipe_params);
		edit_pipe_params.setText(controlling_info.pipe_params);

		edit_brigade_code = (EditText)findViewById(R.id.edit_brigade_code);
		edit_brigade_code.setText(controlling_info.brigade_code);

		Button button = (Button)findViewById(R.id.button_info_weld_apply);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read before controlling_info.report_num is overwritten below; comparing after
				// that assignment would always give false.
				String report_num = edit_report_num.getText().toString();
				// The points of a report are numbered within its folder, so a report number other
				// than the previous one (or the first one) begins a new report.
				boolean new_report = !report_num.equals(controlling_info.report_num);

				// The comparison is on exact text: "12" to "12.5" or "12" to "12 " counts as a new
				// report, while the same "12" again does not.
				controlling_info.report_num = report_num;
				controlling_info.weld_id_number = edit_weld_id_number.getText().toString();
				controlling_info.welding_method = edit_welding_method.getText().toString();
				controlling_info.welding_technolog_map = edit_welding_technolog_map.getText().toString();
				controlling_info.testing_technolog_map = edit_testing_technolog_map.getText().toString();
				controlling_info.pipe_params = edit_pipe_params.getText().toString();
				controlling_info.brigade_code = edit_brigade_code.getText().toString();

				Bundle new_data = new Bundle();
				new_data = controlling_info.ToBundle(new_data);

				Intent data_to_send = new Intent();
				data_to_send.putExtra(SET_INFO_WELD_DATA, new_data);
				// The flag goes with every Apply, true or false, so the caller can read it
				// whenever the result is RESULT_OK.
				data_to_send.putExtra(SET_INFO_NEW_REPORT, new_report);
				setResult(RESULT_OK, data_to_send);
				finish();
			}
		});

		button = (Button)findViewById(R.id.button_info_weld_cancel);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The RESULT_CANCELED from onCreate stands, so no data and no new-report flag are
				// returned.
				finish();
			}
		});
	}
}
