/*
 * Shows a fixed list of 200 numbered setting slots and returns the slot the user taps to the
 * calling activity, with a typed name when saving. Rows start as bare numbers. Broadcasts carrying
 * a slot number, name and probe text fill them in one at a time, and a separate end broadcast
 * stops the progress spinner and retitles the window. The requestCode extra chooses load or save
 * mode, which decides whether the save row with the editable description is shown and whether the
 * result carries a name.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SettingsListActivity extends Activity {
	protected EditText SettingDescription;
    /**
     * Actions handled by mReceiver: the first replaces one row, the second marks the list as fully
     * loaded.
     */
    public final static String ACTION_SETTINGS_LIST = "com.syvador.velograph_ii.settings_list"; 
    public final static String ACTION_SETTINGS_LIST_END = "com.syvador.velograph_ii.settings_list_end";
    public final static int REQUEST_LOAD_PARAM = 4;
    public final static int REQUEST_SAVE_PARAM = 5;
	protected ArrayAdapter<String> SettingsArrayAdapter;
    protected boolean in_saving_mode = false;
    public final static int settings_count = 200;
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_SETTINGS_LIST.equals(action)) {
            	int settings_num = intent.getIntExtra("setting_number", 0);
            	String setting_name = intent.getStringExtra("setting_name");
            	String setting_probe = intent.getStringExtra("setting_probe");
            	
            	// Slot numbers are zero-based; a value of 250 is clamped to 199, so it overwrites
            	// the row labelled 200.
            	if (settings_num >= settings_count) {
            		settings_num = settings_count - 1;
            	}
            	
            	// Removing then inserting at the same index replaces the text while keeping the
            	// adapter at settings_count rows.
            	String s_to_del = SettingsArrayAdapter.getItem(settings_num);
            	SettingsArrayAdapter.remove(s_to_del);
            	if (setting_probe.isEmpty() == true){
            	    SettingsArrayAdapter.insert(Integer.toString(settings_num + 1) + ". " + setting_name, settings_num);
            	}
            	else
            	{
            		// For slot 4, name A and probe B the row reads "5. A" with B on a second,
            		// indented line; an empty probe gives only the first line.
            		SettingsArrayAdapter.insert(Integer.toString(settings_num + 1) + ". " + setting_name + "\n     "+setting_probe, settings_num);
            	}
            }
            if (ACTION_SETTINGS_LIST_END.equals(action)) {
        		SettingsListActivity.this.setProgressBarIndeterminateVisibility(false); 
        		setTitle(R.string.set_is_loaded);
            	
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.settings_list);
        setTitle(R.string.is_loading_set);
        /* Выставляем по умолчанию код возврата RESULT_CANCELED. */
        setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		// Any requestCode other than REQUEST_SAVE_PARAM, including a missing extra, opens the list
		// in load mode.
		if (intent.getIntExtra("requestCode", REQUEST_LOAD_PARAM) == REQUEST_SAVE_PARAM) {
			in_saving_mode = true;
		}
		else {
			in_saving_mode = false;
		}
		int curr_set = intent.getIntExtra("setting_number", 0);
		if (in_saving_mode == true) {
			TextView editNum = (TextView)findViewById(R.id.editSettingNum);
			editNum.setText(Integer.toString(curr_set + 1) + ". ");
			SettingDescription = (EditText)findViewById(R.id.SettingDescription);
			SettingDescription.setText(intent.getStringExtra("setting_name"));
		}
		else
		{
			LinearLayout save_layout = (LinearLayout)findViewById(R.id.save_layout);
			save_layout.setVisibility(View.GONE);
		}
		
        SettingsArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		// Placeholder rows "1. " to "200. " exist before any broadcast arrives, so getItem and
		// insert in the receiver find their index for slot numbers from 0 upward.
		for (int i = 0; i < settings_count; i++){
			SettingsArrayAdapter.add(Integer.toString(i + 1) + ". ");
		}
		ListView settingsListView = (ListView) findViewById(R.id.settings);
		settingsListView.setAdapter(SettingsArrayAdapter);
		settingsListView.setOnItemClickListener(mSettingsClickListener);
		// Scrolls to the caller's current slot so it is visible when the list opens.
		settingsListView.setSelection(curr_set);
        /* Регистрируем обработчик списка настроек. */
        IntentFilter filter = new IntentFilter(ACTION_SETTINGS_LIST);
        // The same receiver is registered twice, on the activity for row updates and on the
        // application context for the end action, so onDestroy unregisters it from both contexts.
        registerReceiver(mReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(ACTION_SETTINGS_LIST_END);
        this.getApplicationContext().registerReceiver(mReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        setProgressBarIndeterminateVisibility(true);        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(mReceiver);
    	this.getApplicationContext().unregisterReceiver(mReceiver);
    }
    
    private AdapterView.OnItemClickListener mSettingsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The row position is the zero-based setting_number returned to the caller.
            TextView tv = (TextView)v;
            if (tv == null) {
            	return;
            }
            Intent intent = new Intent();
            intent.putExtra("setting_number", position);
            // In save mode the typed description goes back as setting_name together with the
            // chosen slot.
            if (in_saving_mode == true) {
            	intent.putExtra("setting_name", SettingDescription.getText().toString());
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
