/*
 * Lets the user edit the general report fields of a ControllingInfo and choose a target directory,
 * then returns both to the caller. onCreate fills eight text fields from the SET_INFO_GENERAL_DATA
 * bundle and shows the directory passed in SET_INFO_GENERAL_DIRECTORY. Apply copies the fields
 * back and returns the bundle with the shown directory text under RESULT_OK. The directory comes
 * from a folder-browser AlertDialog built by GetDirectoryDialog, where ListDir fills the list and
 * updates the shared curFolder. Up, select, new-folder and list taps all read curFolder. If the
 * passed directory is empty or does not exist, the browser opens at once at the external storage
 * root.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetInfoGeneralActivity extends Activity {

	/**
	 * Intent extra keys, used both for the incoming data and for the result sent back by apply.
	 */
	static final public String SET_INFO_GENERAL_DATA = "com.syvador.velograph_ii.set_info_general_data";
	static final public String SET_INFO_GENERAL_DIRECTORY = "com.syvador.velograph_ii.set_info_general_directory";
	EditText edit_laboratory_name, edit_customer_name, edit_contractor_name, edit_attestation_sertificate;
	EditText edit_tested_object, edit_kilometrage, edit_quality_level, edit_pipeline_name;
	ControllingInfo controlling_info;
	
	static final public int SET_INFO_GENERAL_DIALOG = 12; 
	TextView directory_view;
	ListView dialog_ListView;
	/**
	 * The last folder dialog built; GetDirectoryDialog checks it so a second dialog is not opened
	 * while one is showing.
	 */
	AlertDialog curr_dialog;
	/**
	 * Folder currently listed in the browser; only ListDir and onCreate assign it.
	 */
	File curFolder;
	/**
	 * External storage root; ListDir disables Up when the listing reaches it.
	 */
	File root;
	Button buttonUp, buttonSelectFolder, buttonNewFolder, buttonCreateFolder; 
	EditText NewFolderName;	
	 
    /**
     * Hides the soft keyboard on Enter, Done or Next. Since && binds tighter than ||, the null
     * check guards only the Enter test. It always returns true, so every editor action is reported
     * as handled.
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
		setContentView(R.layout.activity_set_info_general);
		
		// Set first so that Cancel, Back or any other exit without Apply reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
		
		// Built with the INFO_STO_083 scenario, then its fields are loaded from the incoming
		// bundle.
		controlling_info = new ControllingInfo(ReportScenarioProcessor.INFO_STO_083);
		controlling_info.FromBundle(intent.getBundleExtra(SET_INFO_GENERAL_DATA));
		
		edit_laboratory_name = (EditText)findViewById(R.id.edit_laboratory_name);
		edit_laboratory_name.setText(controlling_info.laboratory_name);
		
		edit_attestation_sertificate = (EditText)findViewById(R.id.edit_attestation_sertificate);
		edit_attestation_sertificate.setText(controlling_info.attestation_sertificate);
		
		edit_tested_object = (EditText)findViewById(R.id.edit_tested_object);
		edit_tested_object.setText(controlling_info.tested_object);
		
		edit_quality_level = (EditText)findViewById(R.id.edit_quality_level);
		edit_quality_level.setText(controlling_info.quality_level);
		
		edit_pipeline_name = (EditText)findViewById(R.id.edit_pipeline_name);
		edit_pipeline_name.setText(controlling_info.pipeline_name);
		
		edit_kilometrage = (EditText)findViewById(R.id.edit_kilometrage);
		edit_kilometrage.setText(controlling_info.kilometrage);
		
		edit_contractor_name = (EditText)findViewById(R.id.edit_contractor_name);
		edit_contractor_name.setText(controlling_info.contractor_name);
		
		edit_customer_name = (EditText)findViewById(R.id.edit_customer_name);
		edit_customer_name.setText(controlling_info.customer_name);
		
		// The text of directory_view is the value returned on Apply; only the browser's select
		// button changes it.
		String directory = intent.getStringExtra(SET_INFO_GENERAL_DIRECTORY);
		directory_view = (TextView)findViewById(R.id.info_curr_directory);
		directory_view.setText(directory);
		
		Button button = (Button)findViewById(R.id.button_info_directory);
		button.setText("...");
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GetDirectoryDialog();
			}
		});
		
		button = (Button)findViewById(R.id.button_info_gen_apply);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All eight fields are copied back only here, so edits are lost unless Apply is
				// pressed.
				controlling_info.laboratory_name = edit_laboratory_name.getText().toString();
				controlling_info.attestation_sertificate = edit_attestation_sertificate.getText().toString();
				controlling_info.tested_object = edit_tested_object.getText().toString();
				controlling_info.quality_level = edit_quality_level.getText().toString();
				controlling_info.pipeline_name = edit_pipeline_name.getText().toString();
				controlling_info.kilometrage = edit_kilometrage.getText().toString();
				controlling_info.contractor_name = edit_contractor_name.getText().toString();
				controlling_info.customer_name = edit_customer_name.getText().toString();
				
				Bundle new_data = new Bundle();
				new_data = controlling_info.ToBundle(new_data);
				
				Intent data_to_send = new Intent();
				data_to_send.putExtra(SET_INFO_GENERAL_DATA, new_data);
				// Returns the shown directory text, not curFolder, so browsing without pressing
				// select leaves the result unchanged.
				data_to_send.putExtra(SET_INFO_GENERAL_DIRECTORY, directory_view.getText().toString());
				setResult(RESULT_OK, data_to_send);
		        finish();
			}
		});

		button = (Button)findViewById(R.id.button_info_gen_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // Finishes with the RESULT_CANCELED set in onCreate.
		        finish();
			}
		});

        root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // An empty or missing directory starts browsing at root and opens the dialog immediately.
        // An existing one becomes the starting folder, and the dialog opens only from the "..."
        // button.
        if (directory.isEmpty()) {
        	curFolder = root;
        	GetDirectoryDialog();
        }
        else {
        	curFolder = new File(directory);
        	if (!curFolder.exists()){
            	curFolder = root;
            	GetDirectoryDialog();
        	}
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		controlling_info = null;
	}
	
	/**
	 * True while the new-folder name field is shown; HideNewFolderCreation uses it so repeated
	 * calls do nothing.
	 */
	boolean folder_creation_opened = false;
	
	/**
	 * Hides the keyboard, the name field and its confirm button.
	 */
	protected void HideNewFolderCreation() {
		if (!folder_creation_opened) return;
		folder_creation_opened = false;
 		InputMethodManager inputMethodManager = (InputMethodManager) NewFolderName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(NewFolderName.getWindowToken(), 0);
    	NewFolderName.setVisibility(View.GONE);
		buttonNewFolder.setVisibility(View.GONE);		
	}
	
	/**
	 * Builds a fresh dialog on each call and rebinds the button, list and name fields to the new
	 * views. ListDir uses buttonUp, buttonSelectFolder and dialog_ListView, so it runs only after
	 * all of them are assigned.
	 */
	protected void GetDirectoryDialog() {
		if (curr_dialog != null) {
			if (curr_dialog.isShowing()) {
				return;
			}
		}
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater() ;
		View aDialogView = inflater.inflate(R.layout.folder_activity, (ViewGroup) findViewById(R.id.save_result_layout), false);
		builder.setView(aDialogView);
		builder.setTitle(R.string.p_select_directory);
		builder.setCancelable(true);
	    
		buttonUp = (Button) aDialogView.findViewById(R.id.directory_up);
		buttonUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Up is disabled at root or at the top of the file system, so getParentFile is
				// non-null when this runs.
				ListDir(curFolder.getParentFile());
				HideNewFolderCreation();
			}
		});

		NewFolderName = (EditText)aDialogView.findViewById(R.id.editNewFolderName);
		buttonNewFolder = (Button)aDialogView.findViewById(R.id.create_folder);
		buttonCreateFolder = (Button)aDialogView.findViewById(R.id.directory_create);
		buttonCreateFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the name field prefilled with the default folder name and opens the
				// keyboard on it.
				NewFolderName.setText(R.string.p_new_folder);
				NewFolderName.setVisibility(View.VISIBLE);
				buttonNewFolder.setVisibility(View.VISIBLE);
				
				NewFolderName.requestFocus();
				
				InputMethodManager imm = (InputMethodManager) NewFolderName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(NewFolderName, 0);
				folder_creation_opened = true;
			}
		});

		// Enter in the name field only closes the keyboard; the folder is created by the confirm
		// button.
		NewFolderName.setOnEditorActionListener(softinput_closer);
		
		buttonNewFolder.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// An empty name creates nothing. The name is used only if the URL extension of the
				// new path is empty: "data" passes, "data.txt" has extension "txt" and is skipped.
				// A successful mkdir switches the listing into the new folder, and the name field
				// is hidden either way.
				String newDir = NewFolderName.getText().toString();
				if(!newDir.isEmpty()) { 
					File newFolder = new File(curFolder.getAbsolutePath() + "/" + newDir); 
					if(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(newFolder).toString()).isEmpty())
						if(newFolder.mkdir()) ListDir(newFolder);
				}
				HideNewFolderCreation();
			}
		});

		buttonSelectFolder = (Button)aDialogView.findViewById(R.id.selectfolder);
		buttonSelectFolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes the browsed folder into the activity's directory view, which Apply later
				// returns.
				directory_view.setText(curFolder.getAbsolutePath());
				curr_dialog.dismiss();
			}
		});    

        dialog_ListView = (ListView)aDialogView.findViewById(R.id.dialoglist);
        dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void  onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Directories are stored as full paths, so this File points at the real folder;
				// file entries hold only a name and do not navigate.
				File selected = new File(fileList.get(position));
				if (selected.isDirectory()) ListDir(selected); 
				HideNewFolderCreation();
			}
        });				
        
		// Cancel does nothing extra, so dismissing with Back keeps the previously shown directory.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				return;
			}
		});

		curr_dialog = builder.create();
		curr_dialog.show();
		
		// Called after show so the list and buttons belong to the dialog just displayed.
		ListDir(curFolder);
	}
	
	/**
	 * Shared by ListDir and the item click handler; list position indexes into it.
	 */
	private List<String> fileList = new ArrayList<String>();
	
	void ListDir(File f) {
		
		if (f.equals(root) || f.getParentFile() == null) // Up also stops at the top of the file system
			buttonUp.setEnabled(false);
		else
			buttonUp.setEnabled(true);

		curFolder = f;
 		// The select button shows the folder it will choose.
 		buttonSelectFolder.setText(getResources().getString(R.string.p_select_this) + " " + f.getAbsolutePath());
		// listFiles returns null for an unreadable folder; the list is then left empty.
		File[] files = f.listFiles();
		
		fileList.clear();

		if (files != null) {
			for (File file : files) {
				// Folders are added as full paths and files by name only, and only for extensions
				// vdh or png in any case: "Scan.PNG" is listed, "notes.txt" is not.
				if(file.isDirectory()) {
					fileList.add(file.getPath());			
				}
				else {
					String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
					if(extension.equalsIgnoreCase("vdh")) 
						fileList.add(file.getName());			
					if(extension.equalsIgnoreCase("png")) 
						fileList.add(file.getName());			
				}
			}
		}

        // A new adapter is set on each listing, since fileList was cleared and refilled.
        ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.device_name, fileList);
        dialog_ListView.setAdapter(directoryList);
	}	
}
