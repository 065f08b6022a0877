package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Picks the calibration of the report scenario and returns its id for
 * VelographII_act.StartCalibrScenario under PROBE_CALIBR_DIALOG.
 */
public class ProbeCalibrActivity extends Activity {

	// A result key, not a request code.
	static final public String PROBE_CALIBR_DIALOG = "com.syvador.velograph_ii.probe_calibr_mode";
	/**
	 * Buttons by scenario id: 0 semi-auto V-2, 1 semi-auto SO-3/SO-2, 2 semi-auto thickness,
	 * 3 semi-auto TVG, 4 semi-auto DAC, 5 auto thickness, 6 auto V-2, 7 auto SO-3/SO-2, 8 DGS.
	 */
	static final int[] calibr_buttons = {R.id.button_semiauto_v2, R.id.button_semiauto_so3so2, R.id.button_semiauto_thick_calibr,
		R.id.button_semiauto_tvg_calibr, R.id.button_semiauto_gener_dac, R.id.button_auto_thick_calibr,
		R.id.button_auto_v2, R.id.button_auto_so3so2, R.id.button_auto_dgs_calibr};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_probe_calibration);

		// Back returns RESULT_CANCELED, which skips the calibration.
		setResult(RESULT_CANCELED);

		for (int i = 0; i < calibr_buttons.length; ++i) {
			final int calibr_mode = i;
			findViewById(calibr_buttons[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_OK, new Intent().putExtra(PROBE_CALIBR_DIALOG, calibr_mode));
					finish();
				}
			});
		}
	}
}
