/*
 * Lets the user edit one flaw point of a ControllingPointInfo and returns it as a bundle under
 * SET_INFO_POINT_DATA. onCreate loads the point from the incoming bundle and fills numeric fields,
 * two spinners and a comment. A point with a positive point_number shows its protocol number for
 * editing. Any other point shows a checkbox that assigns number 1 when checked. Apply parses the
 * numeric fields and, if all parse, returns RESULT_OK; otherwise a toast appears and the activity
 * stays open.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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

public class SetInfoPointActivity extends Activity {

	static final public String SET_INFO_POINT_DATA = "com.syvador.velograph_ii.set_info_point_data";
	ControllingPointInfo point_info;
	EditText edit_curr_protocol_num;
	TableRow row_curr_protocol_num, row_set_protocol_num;
	/**
	 * Stays null when the point already has a positive number; Apply treats null as "number
	 * already assigned".
	 */
	CheckBox checkbox_set_protocol_num = null;

	EditText edit_equivalent_area, edit_flaw_comment;
	EditText edit_flaw_depth, edit_flaw_dimension, edit_flaw_coordinate;
	private Spinner info_flaw_nature, info_flaw_conclusion;
	private ArrayAdapter<?> info_flaw_nature_adapter, info_flaw_conclusion_adapter;
	static final public int SET_INFO_POINT_DIALOG = 17; 
	
    /**
     * Hides the keyboard on Enter, Done or Next and always reports the action as handled.
     */
    protected TextView.OnEditorActionListener softinput_closer = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || 
            	actionId == EditorInfo.IME_ACTION_DONE || 
            	actionId == EditorInfo.IME_ACTION_NEXT) {
            		InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        	return true;
        }};    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_info_point);
		
		// Any exit without a successful Apply reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
		
		point_info = new ControllingPointInfo();
		point_info.FromBundle(intent.getBundleExtra(SET_INFO_POINT_DATA));

		row_set_protocol_num = (TableRow)findViewById(R.id.row_set_protocol_num); 
		// With point_number 5 the current-number row is shown and the checkbox row hidden; with 0
		// or -1 it is the other way round.
		row_set_protocol_num.setVisibility((point_info.point_number > 0) ? View.GONE : View.VISIBLE);
		
		row_curr_protocol_num = (TableRow)findViewById(R.id.row_curr_protocol_num); 
		row_curr_protocol_num.setVisibility((point_info.point_number > 0) ? View.VISIBLE : View.GONE);
		
		edit_curr_protocol_num = (EditText)findViewById(R.id.edit_curr_protocol_num);		
		if (point_info.point_number <= 0) {
			checkbox_set_protocol_num = (CheckBox)findViewById(R.id.checkBox_set_protocol_num);
			checkbox_set_protocol_num.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checking sets number 1 and shows the field with "1"; unchecking sets -1
						// and hides it.
						if (checkbox_set_protocol_num.isChecked() ) {
							point_info.point_number = 1;
							row_curr_protocol_num.setVisibility(View.VISIBLE);
							edit_curr_protocol_num.setText(Integer.toString(point_info.point_number));
						} else {
							point_info.point_number = -1;
							row_curr_protocol_num.setVisibility(View.GONE);
						}
					}
			});	
		} else {
			edit_curr_protocol_num.setText(Integer.toString(point_info.point_number));
		}

		edit_equivalent_area = (EditText)findViewById(R.id.edit_info_equivalent_area);
		// Locale.US keeps a dot decimal separator so Float.parseFloat can read the text back on
		// Apply. The display is rounded (3.456 shows as "3.46"), and Apply stores the rounded
		// value.
		edit_equivalent_area.setText(String.format(Locale.US, "%.2f", point_info.S_eq));
				
		edit_flaw_depth = (EditText)findViewById(R.id.edit_info_flaw_depth);
		edit_flaw_depth.setText(String.format(Locale.US, "%.1f", point_info.flaw_depth));
		
		edit_flaw_dimension = (EditText)findViewById(R.id.edit_info_flaw_dimension);
		edit_flaw_dimension.setText(String.format(Locale.US, "%.1f", point_info.flaw_dimension));
		
		info_flaw_nature = (Spinner)findViewById(R.id.spinner_info_flaw_nature);
		info_flaw_nature_adapter = ArrayAdapter.createFromResource(this, R.array.flaw_nature_list, R.layout.setting_name2);
		info_flaw_nature_adapter.setDropDownViewResource(R.layout.setting_name);
		info_flaw_nature.setAdapter(info_flaw_nature_adapter);
		// flaw_type is used directly as the index into flaw_nature_list.
		info_flaw_nature.setSelection(point_info.flaw_type);		
		
		info_flaw_nature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Writes to point_info at once; the change reaches the caller only through Apply.
				point_info.flaw_type = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		edit_flaw_coordinate = (EditText)findViewById(R.id.edit_info_flaw_coordinate);
		// Cast to int truncates, so 12.7 shows as "12" and Apply stores 12.0.
		edit_flaw_coordinate.setText(Integer.toString((int)point_info.flaw_coordinate));

		edit_flaw_comment = (EditText)findViewById(R.id.edit_flaw_comment);
		edit_flaw_comment.setText(point_info.comment);
		
		info_flaw_conclusion = (Spinner)findViewById(R.id.spinner_info_flaw_conclusion);
		info_flaw_conclusion_adapter = ArrayAdapter.createFromResource(this, R.array.flaw_conclusion_list, R.layout.setting_name2);
		info_flaw_conclusion_adapter.setDropDownViewResource(R.layout.setting_name);
		info_flaw_conclusion.setAdapter(info_flaw_conclusion_adapter);
		
		// The conclusion is stored as text. The first matching entry of the same array the spinner
		// shows is selected, and an unmatched text selects entry 0.
		String[] flaw_conc = getResources().getStringArray(R.array.flaw_conclusion_list);
		int fc_ptr = -1;
		for (int i = 0; i < flaw_conc.length && fc_ptr < 0; ++i) {
			if (flaw_conc[i].equals(point_info.conclusion)) fc_ptr = i;
		}
		if (fc_ptr >= 0) info_flaw_conclusion.setSelection(fc_ptr);
		else info_flaw_conclusion.setSelection(0);
		
		info_flaw_conclusion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				point_info.conclusion = info_flaw_conclusion_adapter.getItem(position).toString();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button button;
				
		button = (Button)findViewById(R.id.button_info_contr_apply);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is parsed only if it already existed or the checkbox is checked.
				// Unparsable text keeps the previous number, 1 after checking, without a message.
				if (checkbox_set_protocol_num == null || checkbox_set_protocol_num.isChecked() ) {
					try {
						point_info.point_number = Integer.parseInt(edit_curr_protocol_num.getText().toString());
					} catch(NumberFormatException e) {
					}
				}
				
				// On the first bad field the toast shows and Apply returns, but fields parsed
				// before it stay updated in point_info.
				try {
					point_info.S_eq = Float.parseFloat(edit_equivalent_area.getText().toString());
					point_info.flaw_depth = Float.parseFloat(edit_flaw_depth.getText().toString());
					point_info.flaw_dimension = Float.parseFloat(edit_flaw_dimension.getText().toString());
					point_info.flaw_coordinate = Float.parseFloat(edit_flaw_coordinate.getText().toString());
				} catch(NumberFormatException e) {
					Toast.makeText(getApplicationContext(), R.string.contr_scen_input_correct, Toast.LENGTH_LONG).show();
					return;
				}
				
				point_info.comment = edit_flaw_comment.getText().toString();
				
				Bundle new_data = new Bundle();
				new_data = point_info.ToBundle(new_data);
				
				Intent data_to_send = new Intent();
				data_to_send.putExtra(SET_INFO_POINT_DATA, new_data);
				setResult(RESULT_OK, data_to_send);
		        finish();
			}
		});

		button = (Button)findViewById(R.id.button_info_contr_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // Finishes with the RESULT_CANCELED set in onCreate.
		        finish();
			}
		});
}
}
