package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The "Other" menu: starts a calibration or switches B-scan or amplitude scan. Returns the int
 * ACTION_OTHER_FUNCTIONS_VALUE: 0..8 a scenario id for StartCalibrScenario, 9 toggles B-scan,
 * 10 toggles amplitude scan.
 */
public class OtherFunctionsActivity extends Activity {

	static final public String ACTION_OTHER_FUNCTIONS_VALUE = "com.syvador.velograph_ii.other_functions_value";
	/**
	 * Buttons by returned value, in the order of the scenario ids; 8 (DGS) is shown only when the
	 * device has DGS.
	 */
	static final int[] function_buttons = {R.id.button_semiauto_calibr_v2, R.id.button_semiauto_calibr_so3so2, R.id.button_semiauto_thick_calibr,
		R.id.button_semiauto_tvg_calibr, R.id.button_semiauto_gener_dac, R.id.button_auto_thick_calibr,
		R.id.button_auto_calibr_v2, R.id.button_auto_calibr_so3so2, R.id.button_auto_dgs_calibr,
		R.id.button_b_scan_mode, R.id.button_ampl_scan_mode};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_functions);

		// Back returns RESULT_CANCELED, which changes nothing.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();

		for (int i = 0; i < function_buttons.length; ++i) {
			final int function = i;
			findViewById(function_buttons[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_OK, new Intent().putExtra(ACTION_OTHER_FUNCTIONS_VALUE, function));
					finish();
				}
			});
		}

		findViewById(R.id.button_auto_dgs_calibr).setVisibility(intent.getBooleanExtra("dgs_enabled", false) ? View.VISIBLE : View.GONE);

		// A scan mode that is on offers the way back to the A-scan.
		((Button)findViewById(R.id.button_b_scan_mode)).setText(intent.getBooleanExtra("B_scan_mode", false) ? R.string.s_a_scan_mode : R.string.s_b_scan_mode);
		((Button)findViewById(R.id.button_ampl_scan_mode)).setText(intent.getBooleanExtra("Ampl_scan_mode", false) ? R.string.s_a_scan_mode_2 : R.string.s_ampl_scan_mode);
	}
}
