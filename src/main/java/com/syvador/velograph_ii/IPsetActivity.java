package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits the device IP address, read and returned under "ip_address".
 */
public class IPsetActivity extends Activity {

	EditText edit_ip_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ip_set);

		// Preset to cancelled so that Back or Cancel keep the address.
		setResult(RESULT_CANCELED);

		edit_ip_address = findViewById(R.id.editIP_address);
		edit_ip_address.setText(getIntent().getStringExtra("ip_address"));

		Button button = findViewById(R.id.button_ip_apply);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field returns "", which the caller ignores.
				setResult(RESULT_OK, new Intent().putExtra("ip_address", edit_ip_address.getText().toString()));
				finish();
			}
		});

		button = findViewById(R.id.button_ip_cancel);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
