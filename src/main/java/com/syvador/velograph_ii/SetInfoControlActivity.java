/*
 * Lets the user review and change the control settings of a ControllingInfo passed in as a Bundle,
 * then sends the edited object back the same way. onCreate rebuilds the object from the
 * SET_INFO_CONTROL_DATA extra, copies its values into the fields, and wires up the reflector
 * spinner, the auto-numbering checkbox and the two buttons. The spinner writes reflector_type into
 * the object as soon as the selection changes, while Apply copies every other field back, but only
 * after all the numbers parse. Apply then returns the whole object under the same key with
 * RESULT_OK; Cancel or Back leave RESULT_CANCELED with no data.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Edits the control part of the controlling info (probe, standards, reflector, operator and
 * protocol numbering), which it reads and returns under SET_INFO_CONTROL_DATA.
 */
public class SetInfoControlActivity extends Activity {

	/**
	 * Key for both the incoming and the returned Bundle, so the caller reads its result from the
	 * same key it wrote.
	 */
	static final public String SET_INFO_CONTROL_DATA = "com.syvador.velograph_ii.set_info_control_data";
	/**
	 * Extra holding probe text that is only displayed; it is never copied into controlling_info or
	 * returned.
	 */
	static final public String SET_INFO_CONTROL_PROBE = "com.syvador.velograph_ii.set_info_control_probe";
	ControllingInfo controlling_info;
	EditText edit_probe_name, edit_normative_document, edit_test_block;
	EditText edit_flat_hole_diam, edit_notch_width, edit_notch_height, edit_correction_extr_sens, edit_rejection_area;
	EditText edit_defectoskopist, edit_qualification_sertif, edit_next_protocol_num;
	TableRow row_flat_hole_diam, row_notch_width, row_notch_height, row_next_protocol_num;
	CheckBox checkbox_auto_protocol_num;
	private Spinner reflector_shape;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_info_control);

		// Preset to cancelled so that Back or Cancel return RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();

		// Built for INFO_STO_083 before FromBundle fills it from the caller's data; Apply edits
		// and returns this same object.
		controlling_info = new ControllingInfo(ReportScenarioProcessor.INFO_STO_083);
		controlling_info.FromBundle(intent.getBundleExtra(SET_INFO_CONTROL_DATA));

		TextView probe_information = (TextView)findViewById(R.id.contr_scen_probe_information);
		probe_information.setText(intent.getStringExtra(SET_INFO_CONTROL_PROBE));

		edit_probe_name = (EditText)findViewById(R.id.edit_probe_name);
		edit_probe_name.setText(controlling_info.probe_deskr2);

		edit_normative_document = (EditText)findViewById(R.id.edit_normative_document);
		edit_normative_document.setText(controlling_info.standard_name);

		edit_test_block = (EditText)findViewById(R.id.edit_test_block);
		edit_test_block.setText(controlling_info.test_block);

		row_flat_hole_diam = (TableRow)findViewById(R.id.row_flat_hole_diam);
		row_notch_width = (TableRow)findViewById(R.id.row_notch_width);
		row_notch_height = (TableRow)findViewById(R.id.row_notch_height);

		edit_flat_hole_diam = (EditText)findViewById(R.id.edit_flat_hole_diam);
		// Locale.US keeps a dot as the decimal separator, so Float.parseFloat in Apply can read
		// the text back; under a comma locale 2.5 would show as "2,5" and fail to parse. Sizes
		// show one decimal, e.g. 2 shows as 2.0.
		edit_flat_hole_diam.setText(String.format(Locale.US, "%.1f", controlling_info.hole_diam));

		edit_notch_width = (EditText)findViewById(R.id.edit_notch_width);
		edit_notch_width.setText(String.format(Locale.US, "%.1f", controlling_info.notch_width));

		edit_notch_height = (EditText)findViewById(R.id.edit_notch_height);
		edit_notch_height.setText(String.format(Locale.US, "%.1f", controlling_info.notch_height));

		// Positions follow ControllingInfo.REFLECTOR_FLAT_BOTTOM_HOLE and REFLECTOR_NOTCH; each
		// shape shows only its own size rows.
		reflector_shape = (Spinner)findViewById(R.id.spinner_reflector_shape);
		ArrayAdapter<String> reflector_shape_adapter = new ArrayAdapter<String>(this, R.layout.setting_name2,
				new String[] {getString(R.string.contr_scen_shape_flat_bottom_hole_deskr), getString(R.string.contr_scen_shape_notch_deskr)});
		reflector_shape_adapter.setDropDownViewResource(R.layout.setting_name);
		reflector_shape.setAdapter(reflector_shape_adapter);
		reflector_shape.setSelection(controlling_info.reflector_type);
		// Called directly because the listener is attached only after setSelection, so the rows
		// must match the stored type before any selection callback arrives.
		ShowReflectorRows(controlling_info.reflector_type);
		reflector_shape.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stored at once rather than on Apply; since Cancel returns no data, the change
				// leaves this activity only together with the rest of the object.
				controlling_info.reflector_type = position;
				ShowReflectorRows(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		edit_correction_extr_sens = (EditText)findViewById(R.id.edit_correction_extr_sens);
		// Two decimals here against one for the reflector sizes, e.g. 1.5 shows as 1.50.
		edit_correction_extr_sens.setText(String.format(Locale.US, "%.2f", controlling_info.N_value));

		edit_rejection_area = (EditText)findViewById(R.id.edit_rejection_area);
		edit_rejection_area.setText(String.format(Locale.US, "%.2f", controlling_info.rejection_area));

		edit_defectoskopist = (EditText)findViewById(R.id.edit_defectoskopist);
		edit_defectoskopist.setText(controlling_info.defectoskopist);

		edit_qualification_sertif = (EditText)findViewById(R.id.edit_qualification_sertif);
		edit_qualification_sertif.setText(controlling_info.qualification_sertif);

		row_next_protocol_num = (TableRow)findViewById(R.id.row_next_protocol_num);
		// The next-number row is shown only while auto numbering is on; the checkbox listener
		// below applies the same rule.
		row_next_protocol_num.setVisibility(controlling_info.auto_protocol_number ? View.VISIBLE : View.GONE);

		edit_next_protocol_num = (EditText)findViewById(R.id.edit_next_protocol_num);
		edit_next_protocol_num.setText(Integer.toString(controlling_info.next_protocol_number));

		checkbox_auto_protocol_num = (CheckBox)findViewById(R.id.checkBox_auto_protocol_num);
		checkbox_auto_protocol_num.setChecked(controlling_info.auto_protocol_number);
		checkbox_auto_protocol_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked is read after the click has toggled the box, so the row follows the
				// new state.
				row_next_protocol_num.setVisibility(checkbox_auto_protocol_num.isChecked() ? View.VISIBLE : View.GONE);
			}
		});

		Button button = (Button)findViewById(R.id.button_info_contr_apply);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A bad number shows a toast and keeps the activity open.
				try {
					// All numbers are parsed before any text field is copied. If one fails, the
					// values parsed before it are already written into controlling_info, but
					// nothing is returned, and the next successful Apply writes all of them again.
					// An empty field throws NumberFormatException like any other bad text.
					controlling_info.hole_diam = Float.parseFloat(edit_flat_hole_diam.getText().toString());
					controlling_info.notch_width = Float.parseFloat(edit_notch_width.getText().toString());
					controlling_info.notch_height = Float.parseFloat(edit_notch_height.getText().toString());
					controlling_info.N_value = Float.parseFloat(edit_correction_extr_sens.getText().toString());
					controlling_info.rejection_area = Float.parseFloat(edit_rejection_area.getText().toString());
					controlling_info.next_protocol_number = Integer.parseInt(edit_next_protocol_num.getText().toString());
				} catch(NumberFormatException e) {
					Toast.makeText(getApplicationContext(), R.string.contr_scen_input_correct, Toast.LENGTH_LONG).show();
					return;
				}

				controlling_info.probe_deskr2 = edit_probe_name.getText().toString();
				controlling_info.standard_name = edit_normative_document.getText().toString();
				controlling_info.test_block = edit_test_block.getText().toString();
				controlling_info.defectoskopist = edit_defectoskopist.getText().toString();
				controlling_info.qualification_sertif = edit_qualification_sertif.getText().toString();
				controlling_info.auto_protocol_number = checkbox_auto_protocol_num.isChecked();

				Bundle new_data = new Bundle();
				// The Bundle that ToBundle returns is the one put into the result.
				new_data = controlling_info.ToBundle(new_data);

				Intent data_to_send = new Intent();
				data_to_send.putExtra(SET_INFO_CONTROL_DATA, new_data);
				setResult(RESULT_OK, data_to_send);
				finish();
			}
		});

		button = (Button)findViewById(R.id.button_info_contr_cancel);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes with the RESULT_CANCELED set in onCreate and no data Intent.
				finish();
			}
		});
	}

	/**
	 * Only REFLECTOR_NOTCH shows the width and height rows and hides the hole diameter; any other
	 * value, the flat-bottom hole included, shows just the hole diameter row.
	 */
	void ShowReflectorRows(int reflector_type) {
		boolean notch = (reflector_type == ControllingInfo.REFLECTOR_NOTCH);
		row_flat_hole_diam.setVisibility(notch ? View.GONE : View.VISIBLE);
		row_notch_width.setVisibility(notch ? View.VISIBLE : View.GONE);
		row_notch_height.setVisibility(notch ? View.VISIBLE : View.GONE);
	}
}
