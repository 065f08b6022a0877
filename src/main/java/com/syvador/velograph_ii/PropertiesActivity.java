/*
 * Lets the user edit display settings and return them to the activity that started this screen.
 * onCreate reads one Bundle from the launching Intent into the two property objects, then fills
 * the text fields, the colored buttons and the check boxes. Each color button records its target
 * in req_color_type before opening the picker, and the picker's onOk uses that field to choose
 * which color to change. Apply parses and clamps the inputs, packs both objects into one Bundle
 * and returns RESULT_OK. Cancel or Back leaves the RESULT_CANCELED result that onCreate sets.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

public class PropertiesActivity extends Activity {

	/**
	 * Extra key used both for the Bundle read from the launching Intent and for the Bundle
	 * returned by Apply, so the caller reads the result under the same key it sent.
	 */
	public static final String ACTION_PROPERTIES_SET = "com.syvador.velograph_ii.properties";
	public static final int REQUEST_PROPERTIES = 2;
	
	/**
	 * Codes for which color the open picker is editing. onOk switches on them, so each value must
	 * stay distinct.
	 */
	private static final byte BACKGROUND_REQ_TYPE = 0;
	private static final byte OSCILLOGRAM_REQ_TYPE = 1;
	private static final byte CELL_REQ_TYPE = 2;
	private static final byte TEXT_REQ_TYPE = 3;
	private static final byte STROB_0_REQ_TYPE = 4;
	private static final byte STROB_1_REQ_TYPE = 5;
	private static final byte STROB_2_REQ_TYPE = 6;
	private static final byte STROB_3_REQ_TYPE = 7;
	private static final byte ENVEL_REQ_TYPE = 8;
	private static final byte VRCh_REQ_TYPE = 9;

	private EhogramProperties OscProp = new EhogramProperties();
	private IndicatorProperties IndProp = new IndicatorProperties();
	/**
	 * Written by every color button just before openDialog and read later in onOk. Because the
	 * field is shared, the button clicked last decides which color a confirmed pick changes.
	 */
	private byte req_color_type = 0;

	private Button BackgroundButton;
	private Button OscillogramButton;
	private Button CellButton;
	private Button TextButton;
	private Button EnvelopeButton;
	private Button VRChButton;
	/**
	 * Indexed 0..3, the same indices used for OscProp.StrobColor and StrobDachColor in the click
	 * handlers and in onOk.
	 */
	private Button[] StrobButton = new Button[4];
	private CheckBox ShowGateAmpl;
	private CheckBox ShowGateAmplDb;
	private CheckBox ShowTimeAndBeam;
	private CheckBox ShowYcoord;
	private CheckBox ShowXcoord;
	private CheckBox ShowDeltaTimeCoord;
	private CheckBox ShowDACAmplDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_properties);

		// Set first so that closing the screen by Back or Cancel reports a cancel with no data.
		// Only the Apply handler replaces this result.
		this.setResult(Activity.RESULT_CANCELED);
		
		Intent receivedIntent = this.getIntent();
		Bundle receivedBundle = receivedIntent.getBundleExtra(ACTION_PROPERTIES_SET);

		// Both objects are filled from the same received Bundle, so the caller must put both
		// property sets into it.
		OscProp.FromBundle(receivedBundle);
		IndProp.FromBundle(receivedBundle);

		EditText X = (EditText)findViewById(R.id.editText_X);
		X.setText(String.valueOf(OscProp.column_number));
		EditText Y= (EditText)findViewById(R.id.editText_Y);
		Y.setText(String.valueOf(OscProp.row_number));
		EditText OscW = (EditText)findViewById(R.id.editText_LineWidth);
		// Locale.US keeps the decimal point a dot, which Float.parseFloat in Apply expects. For
		// example, 1.5 is shown as "1.5" and not "1,5".
		OscW.setText(String.format(Locale.US, "%.1f", OscProp.oscillogram_width));


		BackgroundButton = (Button)findViewById(R.id.button_background);
		BackgroundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = BACKGROUND_REQ_TYPE;
				openDialog(OscProp.BackgroundColor.getColor());
			}
		});
		// Paints the button from the value just loaded. The button field has to be assigned above,
		// because this method reads it.
		SetBacgroundColor();
		
		OscillogramButton = (Button)findViewById(R.id.button_Oscillogram);
		OscillogramButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = OSCILLOGRAM_REQ_TYPE;
				openDialog(OscProp.OscillogramColor.getColor());
			}
		});
		SetOscillogramColor();
		
		CellButton = (Button)findViewById(R.id.button_grid);
		CellButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = CELL_REQ_TYPE;
				openDialog(OscProp.GridColor.getColor());
			}
		});
		SetCellColor();
		
		TextButton = (Button)findViewById(R.id.button_text);
		TextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = TEXT_REQ_TYPE;
				openDialog(OscProp.TextColor.getColor());
			}
		});
		SetTextColor();

		StrobButton[0] = (Button)findViewById(R.id.button_gate0);
		StrobButton[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = STROB_0_REQ_TYPE;
				openDialog(OscProp.StrobColor[0].getColor());
			}
		});
		// Passes the index of the button assigned just above; each of the four gate buttons is set
		// up the same way.
		SetStrobColor(0);
		
		StrobButton[1] = (Button)findViewById(R.id.button_gate1);
		StrobButton[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = STROB_1_REQ_TYPE;
				openDialog(OscProp.StrobColor[1].getColor());
			}
		});
		SetStrobColor(1);
		
		StrobButton[2] = (Button)findViewById(R.id.button_gate2);
		StrobButton[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = STROB_2_REQ_TYPE;
				openDialog(OscProp.StrobColor[2].getColor());
			}
		});
		SetStrobColor(2);
		
		StrobButton[3] = (Button)findViewById(R.id.button_gate3);
		StrobButton[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = STROB_3_REQ_TYPE;
				openDialog(OscProp.StrobColor[3].getColor());
			}
		});
		SetStrobColor(3);
		
		EnvelopeButton = (Button)findViewById(R.id.button_envelope);
		EnvelopeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = ENVEL_REQ_TYPE;
				openDialog(OscProp.OscillEnvelopColor.getColor());
			}
		});
		SetEnvelopeColor();
		
		VRChButton = (Button)findViewById(R.id.button_vrch);
		VRChButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				req_color_type = VRCh_REQ_TYPE;
				openDialog(OscProp.VRChColor.getColor());
			}
		});
		SetVRChColor();

		ShowGateAmpl = (CheckBox)findViewById(R.id.checkBox_ShowGateAmpl);
		// Each check box starts from the loaded IndProp flag, and Apply copies its state back.
		ShowGateAmpl.setChecked(IndProp.ShowGateAmpl);

		ShowGateAmplDb = (CheckBox)findViewById(R.id.checkBox_ShowGateAmplDb);
		ShowGateAmplDb.setChecked(IndProp.ShowGateAmplDb);
		
		ShowTimeAndBeam = (CheckBox)findViewById(R.id.checkBox_ShowTimeAndBeam);
		ShowTimeAndBeam.setChecked(IndProp.ShowTimeAndBeam);
		
		ShowYcoord = (CheckBox)findViewById(R.id.checkBox_ShowYcoord);
		ShowYcoord.setChecked(IndProp.ShowYcoord);

		ShowXcoord = (CheckBox)findViewById(R.id.checkBox_ShowXcoord);
		ShowXcoord.setChecked(IndProp.ShowXcoord);
		
		ShowDeltaTimeCoord = (CheckBox)findViewById(R.id.checkBox_ShowDeltaTimeCoord);
		ShowDeltaTimeCoord.setChecked(IndProp.ShowDeltaTimeCoord);
		
		ShowDACAmplDb = (CheckBox)findViewById(R.id.checkBox_ShowDACAmplDb);
		ShowDACAmplDb.setChecked(IndProp.ShowDACAmplDb);
		
		EditText AmplifStep= (EditText)findViewById(R.id.editText_AmplifStep);
		AmplifStep.setText(String.valueOf(IndProp.ButtonAmplifStep));

		Button ApplyButton = (Button)findViewById(R.id.button_pr_apply);
		ApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText X = (EditText)findViewById(R.id.editText_X);
				// Integer.decode also accepts "0x", "#" and a leading 0 as octal, so "010" gives
				// 8. The result is clamped to 1..100; text that does not parse keeps the old value.
				try {
					OscProp.column_number = Integer.decode(X.getText().toString());
				} catch (NumberFormatException nfe) {}
				if (OscProp.column_number<1) OscProp.column_number = 1;
				if (OscProp.column_number>100) OscProp.column_number = 100;
				EditText Y = (EditText)findViewById(R.id.editText_Y);
				try {
					OscProp.row_number = Integer.decode(Y.getText().toString());
				} catch (NumberFormatException nfe) {}
				// Same decode and 1..100 clamp as the column count.
				if (OscProp.row_number<1) OscProp.row_number = 1;
				if (OscProp.row_number>100) OscProp.row_number = 100;
				EditText OscW = (EditText)findViewById(R.id.editText_LineWidth);
        		try {
        			// Unlike the integer fields, text that doesn't parse sets the width to 0
        			// instead of keeping the old value, and no range is applied.
        			OscProp.oscillogram_width = Float.parseFloat(OscW.getText().toString());
				} catch (NumberFormatException nfe) {
        			OscProp.oscillogram_width = 0;
				}
        		// Check box states are copied back as they are, with no checks between them.
        		IndProp.ShowGateAmpl = ShowGateAmpl.isChecked();
				IndProp.ShowGateAmplDb = ShowGateAmplDb.isChecked();
				IndProp.ShowTimeAndBeam = ShowTimeAndBeam.isChecked();
				IndProp.ShowYcoord = ShowYcoord.isChecked();
				IndProp.ShowXcoord = ShowXcoord.isChecked();
				IndProp.ShowDeltaTimeCoord = ShowDeltaTimeCoord.isChecked();
				IndProp.ShowDACAmplDb = ShowDACAmplDb.isChecked();
				EditText AmplifStep= (EditText)findViewById(R.id.editText_AmplifStep);
				try {
					// Decoded like the grid counts, then clamped to 1..36. For example, "40"
					// becomes 36, "0" becomes 1, and "abc" keeps the previous step.
					IndProp.ButtonAmplifStep = Integer.decode(AmplifStep.getText().toString());
				} catch (NumberFormatException nfe) {}
				if (IndProp.ButtonAmplifStep<1) IndProp.ButtonAmplifStep = 1;
				if (IndProp.ButtonAmplifStep>36) IndProp.ButtonAmplifStep = 36;
				
				// The Bundle returned by OscProp.ToBundle is handed to IndProp.ToBundle, and the
				// Bundle that call returns is the one sent back.
				Bundle EhogramBundle = new Bundle();
				EhogramBundle = OscProp.ToBundle(EhogramBundle);
				Bundle bundleToSend = IndProp.ToBundle(EhogramBundle);

				Intent intentToSend = new Intent();
				intentToSend.putExtra(ACTION_PROPERTIES_SET,bundleToSend);
				// The qualified this is needed because this code runs inside the anonymous
				// listener.
				PropertiesActivity.this.setResult(Activity.RESULT_OK, intentToSend);
				finish();
			}
		});

		Button CancelButton = (Button)findViewById(R.id.button_pr_cancel);
		CancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setting a result, so the RESULT_CANCELED set in onCreate is
				// what the caller receives.
				finish();
			}
		});
}

	/**
	 * Opens the color picker starting at the given color. When the user confirms, onOk stores the
	 * new color into the property named by req_color_type and repaints that button. onCancel does
	 * nothing, so the property keeps its old value.
	 */
	void openDialog(int color){
    	AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
    		@Override
    		public void onOk(AmbilWarnaDialog dialog, int color) {
    			switch(req_color_type){
    			
    			case BACKGROUND_REQ_TYPE:
    				OscProp.BackgroundColor.setColor(color);
    				SetBacgroundColor();
    				break;

    			case OSCILLOGRAM_REQ_TYPE:
    				OscProp.OscillogramColor.setColor(color);
    				SetOscillogramColor();
    				break;

    			case CELL_REQ_TYPE:
    				OscProp.GridColor.setColor(color);
    				SetCellColor();
    				break;

    			case TEXT_REQ_TYPE:
    				OscProp.TextColor.setColor(color);
    				SetTextColor();
    				break;

    			// For a gate, the same picked color is written to both StrobColor and
    			// StrobDachColor, so the two stay equal. The button shows only StrobColor.
    			case STROB_0_REQ_TYPE:
    				OscProp.StrobColor[0].setColor(color);
    				OscProp.StrobDachColor[0].setColor(color);
    				SetStrobColor(0);
    				break;

    			case STROB_1_REQ_TYPE:
    				OscProp.StrobColor[1].setColor(color);
    				OscProp.StrobDachColor[1].setColor(color);
    				SetStrobColor(1);
    				break;

    			case STROB_2_REQ_TYPE:
    				OscProp.StrobColor[2].setColor(color);
    				OscProp.StrobDachColor[2].setColor(color);
    				SetStrobColor(2);
    				break;

    			case STROB_3_REQ_TYPE:
    				OscProp.StrobColor[3].setColor(color);
    				OscProp.StrobDachColor[3].setColor(color);
    				SetStrobColor(3);
    				break;

    			case ENVEL_REQ_TYPE:
    				OscProp.OscillEnvelopColor.setColor(color);
    				SetEnvelopeColor();
    				break;

    			case VRCh_REQ_TYPE:
    				OscProp.VRChColor.setColor(color);
    				SetVRChColor();
    				break;
    			}
    		}	                        
    		@Override
    		public void onCancel(AmbilWarnaDialog dialog) {
    		}
    	});
    	dialog.show();
	}
	
	/**
	 * Fills the button with the color, then picks the text color for contrast from the HSV value,
	 * which is the largest RGB channel divided by 255. For example, 0xFF808080 gives 128/255 ≈
	 * 0.502, which is above 0.5, so the text is black. 0xFF7F7F7F gives 127/255 ≈ 0.498, so the
	 * text is white.
	 */
	void SetBacgroundColor(){
		int color = OscProp.BackgroundColor.getColor();
		BackgroundButton.setBackgroundColor(color);
		float val;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		val = hsv[2];		
		if(val > 0.5f) {
			BackgroundButton.setTextColor(Color.BLACK);
		}else {
			BackgroundButton.setTextColor(Color.WHITE);
		}
		
	}
	/**
	 * Same black-or-white text rule as SetBacgroundColor, applied to the oscillogram button.
	 */
	void SetOscillogramColor(){
		int color = OscProp.OscillogramColor.getColor();
		OscillogramButton.setBackgroundColor(color);
		float val;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		val = hsv[2];		
		if(val > 0.5f) {
			OscillogramButton.setTextColor(Color.BLACK);
		}else {
			OscillogramButton.setTextColor(Color.WHITE);
		}
		
	}
	/**
	 * Same rule, for the button that shows GridColor.
	 */
	void SetCellColor(){
		int color = OscProp.GridColor.getColor();
		CellButton.setBackgroundColor(color);
		float val;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		val = hsv[2];		
		if(val > 0.5f) {
			CellButton.setTextColor(Color.BLACK);
		}else {
			CellButton.setTextColor(Color.WHITE);
		}
		
	}
	/**
	 * Same rule, for the text color button. It sets only the button's text color, not the
	 * property.
	 */
	void SetTextColor(){
		int color = OscProp.TextColor.getColor();
		TextButton.setBackgroundColor(color);
		float val;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		val = hsv[2];		
		if(val > 0.5f) {
			TextButton.setTextColor(Color.BLACK);
		}else {
			TextButton.setTextColor(Color.WHITE);
		}
		
	}
	/**
	 * StrobNumber must be in 0..3, the length of StrobButton; any other value throws an
	 * ArrayIndexOutOfBoundsException. The text color follows the same 0.5 value threshold as the
	 * other buttons.
	 */
	void SetStrobColor(int StrobNumber){
		int color = OscProp.StrobColor[StrobNumber].getColor();
		StrobButton[StrobNumber].setBackgroundColor(color);
		float val;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		val = hsv[2];		
		if(val > 0.5f) {
			StrobButton[StrobNumber].setTextColor(Color.BLACK);
		}else {
			StrobButton[StrobNumber].setTextColor(Color.WHITE);
		}
		
	}
	/**
	 * Same black-or-white text rule, for the VRChColor button.
	 */
	void SetVRChColor(){
		int color = OscProp.VRChColor.getColor();
		VRChButton.setBackgroundColor(color);
		float val;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		val = hsv[2];		
		if(val > 0.5f) {
			VRChButton.setTextColor(Color.BLACK);
		}else {
			VRChButton.setTextColor(Color.WHITE);
		}
		
	}
	/**
	 * Same rule, for the button showing OscillEnvelopColor.
	 */
	void SetEnvelopeColor(){
		int color = OscProp.OscillEnvelopColor.getColor();
		EnvelopeButton.setBackgroundColor(color);
		float val;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		val = hsv[2];		
		if(val > 0.5f) {
			EnvelopeButton.setTextColor(Color.BLACK);
		}else {
			EnvelopeButton.setTextColor(Color.WHITE);
		}
		
	}
}
