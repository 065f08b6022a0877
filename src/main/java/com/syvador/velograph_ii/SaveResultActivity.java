/*
 * Edits the save-result properties — test object, inspector name and directory — received as a
 * Bundle under ACTION_SAVE_RESULT, and returns them under the same key with RESULT_OK when Apply
 * is pressed. The directory is picked in an AlertDialog built by GetDirectoryDialog. ListDir fills
 * that dialog with subfolders and vdh or png files of curFolder, and supports going up, creating
 * folders and choosing the shown folder. The picker opens by itself when the stored path is empty
 * or does not exist.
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

public class SaveResultActivity extends Activity
{
	public static final int REQUEST_SAVE_RESULT = 6;

	/**
	 * The same key names the incoming bundle and the returned one.
	 */
	public static String ACTION_SAVE_RESULT = "com.syvador.velograph_ii.save_control_result";

	/**
	 * Directory entries are full paths, which the item click turns back into a File. File entries
	 * are bare names, shown only as a listing.
	 */
	private List<String> fileList = new ArrayList<String>();

	/**
	 * This flag is true while the new-folder name field is shown. It keeps HideNewFolderCreation
	 * from running twice.
	 */
	boolean folder_creation_opened = false;

    //Объект, хранящий служебные сведения о резульате
	SaveResultProperties result_prop;

	private EditText EditTextTestObject;

	private EditText EditTextDefectoskopist;

	private TextView TextViewDirectory;

	EditText NewFolderName;

	Button buttonUp;
	Button buttonSelectFolder;
	Button buttonNewFolder;
	Button buttonCreateFolder;

	File root;
	File curFolder;

	AlertDialog curr_dialog;

	ListView dialog_ListView;

	/**
	 * Hides the soft keyboard on Enter, Done or Next. It always returns true, so the editor's own
	 * action for these keys is consumed.
	 */
	protected TextView.OnEditorActionListener softinput_closer = new TextView.OnEditorActionListener(){
		@Override
		public boolean onEditorAction(TextView v, int actionId,
									  KeyEvent event) {
			if( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) || (actionId == EditorInfo.IME_ACTION_DONE) ||
					(actionId == EditorInfo.IME_ACTION_NEXT) )
			{
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_save_result);

		setTitle(R.string.save_result);

		// The result defaults to cancelled, so the back key and the Cancel button both report a
		// cancel.
		setResult(Activity.RESULT_CANCELED);

		Intent intent = getIntent();

		result_prop = new SaveResultProperties();

		result_prop.FromBundle(intent.getBundleExtra(ACTION_SAVE_RESULT));

		TextViewDirectory = (TextView)findViewById(R.id.curr_directory);

		EditTextTestObject = (EditText)findViewById(R.id.editTestObject);
		EditTextDefectoskopist = (EditText)findViewById(R.id.editDefectoscopist);

		EditTextTestObject.setOnEditorActionListener(softinput_closer);
		EditTextDefectoskopist.setOnEditorActionListener(softinput_closer);

		TextViewDirectory.setText(result_prop.absolute_save_path);

		EditTextTestObject.setText(result_prop.test_obj_name);
		EditTextDefectoskopist.setText(result_prop.defectoskopist_name);

		Button button_save_apply = (Button) findViewById(R.id.button_save_apply);

		button_save_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Заполняем и пересылаем объект результатов
				result_prop.test_obj_name = EditTextTestObject.getText().toString();
				result_prop.defectoskopist_name = EditTextDefectoskopist.getText().toString();

				Bundle param_bundle = new Bundle();

				// ToBundle returns the bundle it filled, which is the one sent back.
				param_bundle = result_prop.ToBundle(param_bundle);

				Intent intent = new Intent();

				intent.putExtra(ACTION_SAVE_RESULT, param_bundle);

				setResult(Activity.RESULT_OK, intent);

				finish();
			}
		});

		Button button_cancel = (Button) findViewById(R.id.button_save_cancel);

		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button button_directory = (Button) findViewById(R.id.button_directory);
		button_directory.setText("...");

		button_directory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetDirectoryDialog();
			}

		});

		// The root is the top of external storage, and ListDir turns off Up when it reaches it.
		root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

		// An empty stored path, or one that no longer exists, starts the picker at the root
		// straight away.
		if(result_prop.absolute_save_path.isEmpty() == true)
		{
			curFolder = root;
			GetDirectoryDialog();
		}
		else
		{
			curFolder = new File(result_prop.absolute_save_path);

			if(curFolder.exists() == false)
			{
				curFolder = root;
				GetDirectoryDialog();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		result_prop = null;
		fileList = null;
		curr_dialog = null;
	}

	protected void HideNewFolderCreation() //Свпрятывание диалоговых элментов задания наименования каталога
	{
		// If the creation controls were never opened, the method has nothing to hide.
		if (folder_creation_opened == false)
			return;

		folder_creation_opened = false;

		InputMethodManager imm = (InputMethodManager) NewFolderName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(NewFolderName.getWindowToken(), 0);
		NewFolderName.setVisibility(View.GONE);

		buttonNewFolder.setVisibility(View.GONE);
	}

	protected void GetDirectoryDialog() //Выбор текущего каталога
	{
		// If the dialog is already showing, a second one is not stacked on it.
		if(curr_dialog != null)
		{
			if(curr_dialog.isShowing() == true)
				return;
		}

		//диалог выбора каталога
		AlertDialog.Builder dialog_open_file = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		// The parent supplies layout parameters only, and the view is not attached to it.
		View view = inflater.inflate(R.layout.folder_activity, (ViewGroup)findViewById(R.id.save_result_layout), false);

		dialog_open_file.setView(view);

		dialog_open_file.setTitle(R.string.p_select_directory);

		dialog_open_file.setCancelable(true);

		buttonUp = (Button)view.findViewById(R.id.directory_up);

		buttonUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The Up button is disabled at the root, so there is always a parent to move to.
				ListDir(curFolder.getParentFile());
				HideNewFolderCreation();
			}
		});

		NewFolderName = (EditText)view.findViewById(R.id.editNewFolderName);
		buttonNewFolder = (Button) view.findViewById(R.id.create_folder); //по нажатию завершаем создание папки
		buttonCreateFolder = (Button) view.findViewById(R.id.directory_create);
		buttonCreateFolder.setOnClickListener(new View.OnClickListener() {  //Разворачиваем диалог создания папки

			public void onClick(View v) {
				NewFolderName.setText(R.string.p_new_folder);
				NewFolderName.setVisibility(View.VISIBLE);
				buttonNewFolder.setVisibility(View.VISIBLE);
				NewFolderName.requestFocus();

				InputMethodManager imm = (InputMethodManager) NewFolderName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(NewFolderName, 0);

				folder_creation_opened = true;
			}
		});

		NewFolderName.setOnEditorActionListener(softinput_closer);

		buttonNewFolder.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String name = NewFolderName.getText().toString();

				if (name.isEmpty() == false)
				{
					// A name with an extension is rejected: "scans" is created and opened, but
					// "scans.png" is ignored. A failed mkdir leaves the listing unchanged.
					File file = new File(curFolder.getAbsolutePath() + "/" + name);

					//Имя каталога не должно содержать расширения
					String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());

					if (extension.isEmpty())
					{
						if (file.mkdir() == true)
							ListDir(file);
					}
				}
				HideNewFolderCreation();
			}
		});

		buttonSelectFolder = (Button)view.findViewById(R.id.selectfolder);

		buttonSelectFolder.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Only this button changes the stored directory, and it also updates the label on
				// the form.
				result_prop.absolute_save_path = curFolder.getAbsolutePath();

				TextViewDirectory.setText(result_prop.absolute_save_path);

				curr_dialog.dismiss();
			}
		});

		dialog_ListView = (ListView) view.findViewById(R.id.dialoglist);

		dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				String fileChosen = fileList.get(which);
				File chosenFile = new File(fileChosen);
				if (chosenFile.isDirectory())
					ListDir(chosenFile);

				HideNewFolderCreation();
			}
		});

		dialog_open_file.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {

				// Cancelling fills the path only when it is empty, using the folder being browsed.
				// A path that was already set stays unchanged.
				if (result_prop.absolute_save_path.isEmpty() == true)
				{
					result_prop.absolute_save_path = curFolder.getAbsolutePath();
				}
			}
		});

		curr_dialog = dialog_open_file.create();

		curr_dialog.show();

		ListDir(curFolder);
	}

	void ListDir(File file)  //Обновление листинга директории
	{
		// File.equals compares the paths. Up also stops at the top of the file system.
		if (file.equals(root) || file.getParentFile() == null)
		{
			buttonUp.setEnabled(false);
		} else
		{
			buttonUp.setEnabled(true);
		}

		// Every listing makes this folder current, so folder creation and selection use it.
		curFolder = file;

		buttonSelectFolder.setText(getResources().getString(R.string.p_select_this) + " " + file.getAbsolutePath());

		// listFiles returns null for unreadable folders, which then show an empty list.
		File[] files = file.listFiles();

		fileList.clear();

		if (files != null)
		{
			//перебираем массив файлов
			for(File f : files)
			{
				if(f.isDirectory())
				{
					fileList.add(f.getPath());
				} else
				{
					//Отбираем файлы нужного типа
					String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());

					// The extension check ignores case, and files of other types are left out.
					if( extension.equalsIgnoreCase("vdh") == true)
						fileList.add(f.getName()); //добавляем файла в список

					if( extension.equalsIgnoreCase("png") == true)
						fileList.add(f.getName()); //добавляем файла в список
				}
			}
		}
		// A new adapter is built for each listing from the list that was just refilled.
		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.device_name, fileList );

		dialog_ListView.setAdapter(directoryList);
	}

}
