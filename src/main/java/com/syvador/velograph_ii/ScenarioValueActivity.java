/*
 * Activity that builds its screen from the starting Intent. It shows a title, an optional
 * information text, an optional numeric field with format, units, sign and optional limits, and an
 * optional checkbox. On apply it parses and checks the number, then packs "value" and "checkbox"
 * into one Bundle under ACTION_SCENARIO_VALUE and finishes with RESULT_OK. A bad entry keeps the
 * screen open.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Asks a running scenario's value and/or checkbox, as ScenarioInterface.ValueActivityProp.toIntEnt
 * describes them, and returns both in a Bundle under ACTION_SCENARIO_VALUE. A call with neither is
 * a plain message that only needs OK.
 */
public class ScenarioValueActivity extends Activity {

	static final public String ACTION_SCENARIO_VALUE = "com.syvador.velograph_ii.scenario_value";
	EditText edit_value;
	CheckBox checkbox_value;
	boolean value_enabled, limits_enabled;
	float min_value, max_value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenario_value);

		// Back returns RESULT_CANCELED, which ends the scenario.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();

		String title = intent.getStringExtra("title");
		// An empty title counts as missing, so the default title is used.
		if (title != null && !title.isEmpty()) setTitle(title);
		else setTitle(R.string.input_value);

		TextView info = (TextView)findViewById(R.id.valueInfomation);
		String main_info = intent.getStringExtra("MainInformation");
		if (main_info != null) info.setText(main_info);
		else info.setVisibility(View.GONE);

		// The dependent extras are present only when their flag is set.
		value_enabled = intent.getBooleanExtra("value_enabled", false);
		edit_value = (EditText)findViewById(R.id.editValue);
		if (value_enabled) {
			// ValueFormat is used as a pattern for one float, and it is used again, doubled, for
			// the limits hint below.
			String format = intent.getStringExtra("ValueFormat");
			// Locale.US keeps the dot that Float.parseFloat reads back.
			edit_value.setText(String.format(Locale.US, format, intent.getFloatExtra("defaultValue", 0f)));
			// The signed flag is added on top of decimal number input; without it the layout's own
			// input type stands.
			if (intent.getBooleanExtra("is_signed", false))
				edit_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			((TextView)findViewById(R.id.ValueUnits)).setText(intent.getStringExtra("ValueUnits"));
			limits_enabled = intent.getBooleanExtra("limits_enabled", false);
			if (limits_enabled) {
				min_value = intent.getFloatExtra("minValue", 0f);
				max_value = intent.getFloatExtra("maxValue", 0f);
				// With the format "%.1f" and limits 0 and 100, the hint reads "0.0 ... 100.0".
				edit_value.setHint(String.format(Locale.US, format + " ... " + format, min_value, max_value));
			}
		} else
			findViewById(R.id.valueLinearLayout).setVisibility(View.GONE);

		checkbox_value = (CheckBox)findViewById(R.id.checkBoxValue);
		if (intent.getBooleanExtra("checkbox_enabled", false)) {
			checkbox_value.setText(intent.getStringExtra("checkbox_descr"));
			checkbox_value.setChecked(intent.getBooleanExtra("default_checkbox", false));
		} else
			checkbox_value.setVisibility(View.GONE);

		Button button = (Button)findViewById(R.id.buttonApplyValue);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				float value = 0f;
				// An unreadable or out-of-limits value shows a toast and keeps the screen open.
				if (value_enabled) {
					try {
						// Float.parseFloat reads only a dot as the decimal mark, so an entry typed
						// with a comma goes to the toast below.
						value = Float.parseFloat(edit_value.getText().toString());
					} catch(NumberFormatException e) {
						Toast.makeText(getApplicationContext(), R.string.contr_scen_input_correct, Toast.LENGTH_LONG).show();
						return;
					}
					// Both limits are inclusive: with 0..100, exactly 100 passes and 100.1 is
					// refused. If the limit extras are missing, both limits default to 0, so only
					// 0 passes.
					if (limits_enabled && (value < min_value || value > max_value)) {
						Toast.makeText(getApplicationContext(), R.string.contr_scen_input_correct, Toast.LENGTH_LONG).show();
						return;
					}
				}

				Bundle new_data = new Bundle();
				// With the field off, "value" is the 0 set above and cannot be told apart from an
				// entered 0.
				new_data.putFloat("value", value);
				// The checkbox state is sent even when the checkbox is hidden.
				new_data.putBoolean("checkbox", checkbox_value.isChecked());

				Intent data_to_send = new Intent();
				data_to_send.putExtra(ACTION_SCENARIO_VALUE, new_data);
				// Only this path returns RESULT_OK.
				setResult(RESULT_OK, data_to_send);
				finish();
			}
		});
	}
}
