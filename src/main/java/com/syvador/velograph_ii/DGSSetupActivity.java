/*
 * Activity that shows the probe settings a DGS set applies to and lets the user pick the
 * calibration block. Either block button finishes with RESULT_OK and the block code, while Back
 * finishes with RESULT_CANCELED. The extra "dgs_normal_beam" selects the normal or angle wording
 * and the label of the V-2 button. "dgs_descr1" is a ready-made text that is shown as given.
 * GetDGSParamsString is a static helper that formats a probe's settings without touching the
 * screen.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the probe parameters a DGS set is tied to and lets the user pick the calibration block.
 * Returns under ACTION_DGS_SETUP_VALUE 1 for SO-2 and 0 for V-2.
 */
public class DGSSetupActivity extends Activity {

	static final public String ACTION_DGS_SETUP_VALUE = "com.syvador.velograph_ii.dgs_setup_value";

	/**
	 * Angle (0.1 degree), prism delay (0.01 us) and sound speed (m/s) of the probe, each after its
	 * label.
	 */
	public static String GetDGSParamsString(Resources res, DeviceParams.par_us_t par_us) {
		// Numbers are formatted with Locale.US so the decimal mark is a dot in any device
		// language; e.g. alpha 450 prints 45.0 and t_pr 250 prints 2.50, while cc is cut to whole
		// m/s.
		return res.getString(R.string.s_dgs_set_applied_for_p0) + ": "
				+ res.getString(R.string.s_dgs_set_applied_for_p1) + " " + String.format(Locale.US, "%.1f", par_us.alpha * 0.1f) + res.getString(R.string.s_degree) + ", "
				+ res.getString(R.string.s_dgs_set_applied_for_p2) + " " + String.format(Locale.US, "%.2f", par_us.t_pr * 0.01f) + " " + res.getString(R.string.s_mks) + ", "
				+ res.getString(R.string.s_dgs_set_applied_for_p3) + " " + (int)par_us.cc + " " + res.getString(R.string.print_object_c_sound_unit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dgs_setup);

		// Back returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		// A missing extra counts as a normal probe.
		boolean normal_beam = intent.getBooleanExtra("dgs_normal_beam", true);

		TextView text = (TextView)findViewById(R.id.textDescript0);
		text.setText(getString(R.string.s_dgs_calibration_descript0) + " "
				+ getString(normal_beam ? R.string.s_dgs_calibration_normal : R.string.s_dgs_calibration_angle));
		text = (TextView)findViewById(R.id.textDescript1);
		text.setText(intent.getStringExtra("dgs_descr1"));

		Button button = (Button)findViewById(R.id.button_dgs_setup_SO2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReturnBlock(1);
			}
		});

		button = (Button)findViewById(R.id.button_dgs_setup_V2);
		// Only angle probes relabel the V-2 button; the SO-2 button keeps its layout text.
		if (!normal_beam)
			button.setText(R.string.s_dgs_calibration_v2a);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReturnBlock(0);
			}
		});
	}

	/**
	 * Both block buttons end here, so a RESULT_OK result always carries ACTION_DGS_SETUP_VALUE.
	 */
	void ReturnBlock(int block) {
		Intent data_to_send = new Intent();
		data_to_send.putExtra(ACTION_DGS_SETUP_VALUE, block);
		setResult(RESULT_OK, data_to_send);
		finish();
	}
}
