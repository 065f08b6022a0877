package com.syvador.velograph_ii;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GateStateRadioButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Main measurement screen. It owns the transport services, the echogram plotter and the settings
 * tabs, and it wires the top bar and the side controls when InitEhogramImage runs.
 */
public class VelographII_act extends Activity {

    // Name of the currently connected device
    private String last_devise_name="";
    private String  device_address="";
    private String  device_ip="";

////////////////////////////////////////////////////////////////////

    public EhogramProperties OscProp;

    private IndicatorProperties IndProp;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //   Connection services, switched by current connection type between Blootooth, WiFi, USB
    //
    private int connect_mode;  //0 = Bluettoth, 1 = USB, 2 = WiFi
    private BluetoothConnectionService BluetoothConnection;
    private USBConnectionService USBConnection;
    private UDPConnectionService UDPconnection;
    private ConnectionService currentConnection;

    public Handler inputHandler;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //BitMap and Canvas plotter
    ////////////////////////////////////////////////////////////////////////////////////////////
    private EhogrammPlotter eho_plotter;
    private EhogramCircleCollector ehogram_collector;
    public  EhogramEnvel  ehogr_envelop;

    private EhogramData ehogram; //newest received ehogram

    public int currState=0;
    private ImageView ImView=null;

    private ArrayAdapter<String> mode_adapter;
    private Spinner mode_selector;

    private Button    StartButton;
    private Button    StateButton;
    private ImageButton ButtonOgib;
    private TextView  TextViewTime;
    private TextView  TextViewTime2=null;
    private TextView  TextViewX;
    private TextView  TextViewY;
    private TextView  TextViewAmpl;
    private TextView TextViewDbDAC;
    private TextView  TextViewDb;
    private TextView  TextViewThick;
    private TextView  TextViewDepth;

    private TextView TextViewTest;
    private TextView TextGeolocation=null;

    private int selected_tab=4;



    private LinearLayout generator_tab=null;
    private LinearLayout scaning_tab=null;
    private LinearLayout probe_tab=null;
    private LinearLayout object_tab=null;
    private LinearLayout gates_tab=null;
    private LinearLayout aws_tab=null;
    private LinearLayout tvg_tab=null;
    private LinearLayout dac_tab=null;
    private LinearLayout dgs_tab=null;
    private LinearLayout setting_tab=null;

    private VerticalSeekBar seekBarSetter=null;
    private GateStateRadioButton[] strob_button;
    private ImageButton ButtonFreeze;
    private ImageButton ButtonSave;

    public DeviceParams dev_par = null;

    //defaults "freeze" device params.  When freeze_mode is released - return to this values
    private DeviceParams saved_dev_par = null;

    /**
     * InitEhogramImage proceeds only while this is false. It sets the flag to true on entry, so
     * every later run returns at once.
     */
    boolean not_inited = true;

    AWSProperties aws_prop;
    BatareyStateSwitcher batarey_state;
    DACProperties dac_prop;
    DGSProperties dgs_prop;
    GatesProperties gate_prop;
    GeneratorProperties gen_prop;
    LocationProcessor location_proc;
    /**
     * Passed as the Context to every properties object and used as the source for every Intent
     * started below.
     */
    VelographII_act myAct;
    ObjectProperties object_prop;
    ProbeProperties probe_prop;
    public SaveResultProperties save_result;
    ScaningProperties scan_prop;
    private ScenarioProvider scenario;
    SettingProperties set_prop;
    TVGProperties tvg_prop;

    /**
     * Width left on the top bar for the indicator texts after the fixed controls and a 47 px
     * reserve. The delayed runnable below recomputes it.
     */
    int base_width_left = 0;
    boolean thick_in_line = false;
    boolean scen_info_hidden = false;
    ReportScenarioProcessor report_proc = null;



    /////////////////////////////////////////////////////////////////////////////////////////////
    //  Init view button and ogramm when it is know that it views are fully  configured
    /////////////////////////////////////////////////////////////////////////////////////////////
    private Runnable InitEhogramImage = new Runnable() {
        
        
        
        // Builds the main screen once the views have sizes, because the widths read here feed the
        // bitmap size and the indicator layout. The flag is set before the early returns, so a
        // null or negative-id ehogram view still ends initialisation for good.
        @Override
        public void run() {

            if(not_inited)
                return;

            not_inited = true; //flag the we already in this function
            
            View view = findViewById(R.id.ehogram);

            if(view==null)
                return;

            if(view.getId() < 0 )
                return;

            ImView = (ImageView)view;


            inputHandler = new Handler(new InputHandlerCallback());

            // Only create the parameter objects if none exist, so values already held are kept.
            if(dev_par==null) dev_par = new DeviceParams();
            if(saved_dev_par==null)   saved_dev_par = new DeviceParams();

            set_prop =new SettingProperties(myAct);
            gen_prop =new GeneratorProperties(myAct);
            scan_prop = new ScaningProperties(myAct);
            object_prop = new ObjectProperties(myAct);
            probe_prop = new ProbeProperties(myAct);
            tvg_prop = new TVGProperties(myAct);
            dac_prop = new DACProperties(myAct);
            aws_prop = new AWSProperties(myAct);
            dgs_prop = new DGSProperties(myAct);
            gate_prop = new GatesProperties(myAct);


            // Set up indicator views
            TextViewTime=(TextView)findViewById(R.id.time_value);
            TextViewAmpl=(TextView)findViewById(R.id.ampl_value);
            TextViewDb=(TextView)findViewById(R.id.db_value);
            TextViewY=(TextView)findViewById(R.id.y_value);
            TextViewX=(TextView)findViewById(R.id.x_value);
            TextViewThick=(TextView)findViewById(R.id.thick_value);
            TextViewDepth=(TextView)findViewById(R.id.depth_value);
            TextViewDbDAC=(TextView)findViewById(R.id.db_DAC_value);
            TextGeolocation =(TextView)findViewById(R.id.geolocation_text);

            object_prop.SetTextViewDepth(TextViewDepth);

            // eho_plotter must already exist here; its unit strings label the empty readouts.
            TextViewTime.setText("t = ____ "+ eho_plotter.s_mks);
            TextViewY.setText("Y = ____ "+ eho_plotter.s_mm);
            TextViewX.setText("X = ____ "+ eho_plotter.s_mm);

            TextViewDbDAC.setText("");

            StartButton = (Button) findViewById(R.id.connect_button);
            // getWidth() returns 0 if the button has not been laid out yet. That is why the same
            // sum is computed again in the delayed runnable.
            int width_left=StartButton.getWidth();

            StartButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                switch (connect_mode) {
                    case 0:
                        // A state of 0 opens device selection; any other state stops the
                        // connection.
                        if (BluetoothConnection.getState() == 0) {
                         if (BluetoothAdapter.getDefaultAdapter() == null) {
                            Toast.makeText(myAct,"Bluetooth is not available",Toast.LENGTH_LONG).show();
                            // Later clicks take the USB branch. This click still goes on to the
                            // permission check below.
                            connect_mode = 1;
                            currentConnection = (ConnectionService)USBConnection;
                         }
                           if (ContextCompat.checkSelfPermission(VelographII_act.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                                  PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(VelographII_act.this, Manifest.permission.BLUETOOTH) !=
                                  PackageManager.PERMISSION_GRANTED) {

                                // From API 31, BLUETOOTH_CONNECT is a runtime permission and has
                                // to be requested too. When a request is made, the device list is
                                // not opened on this click.
                                if (Build.VERSION.SDK_INT >= 31) {
                                  ActivityCompat.requestPermissions(VelographII_act.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT}, 789);
                                }
                               else
                                 ActivityCompat.requestPermissions(VelographII_act.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.BLUETOOTH}, 789);

                             }
                              else {
                                Intent intent = new Intent(myAct, DeviceListActivity.class);
                                // All three transports share request code 1 for the device list.
                                startActivityForResult(intent, 1);
                              }
                        } else {
                            BluetoothConnection.stop();
                            // An empty address makes the auto-connect at the end of initialisation
                            // skip Bluetooth.
                            device_address ="";
                        }
                            break;

                    case 1:
                        if (USBConnection.getState() == 0) {
                        Intent intent = new Intent(myAct, DeviceListActivity.class);
                        startActivityForResult(intent, 1);
                        } else
                        USBConnection.stop();
                        break;

                    case 2:
                       if (UDPconnection.getState() == 0) {
                        Log.d("Wifi__", "Start device lsit for wifi");
                        Intent intent = new Intent(myAct, DeviceListActivity.class);
                        startActivityForResult(intent, 1);

                       } else {
                        UDPconnection.stop();
                       }
                      break;
                   }
                }
            });

            TextViewTest=(TextView)findViewById(R.id.textView_test);
        
            batarey_state = new BatareyStateSwitcher(myAct);

            width_left+=batarey_state.BatareyView.getWidth();

               
            batarey_state.BatareyView.setOnClickListener(new View.OnClickListener() {   
                public void onClick(View v) {
                Intent intent = new Intent(myAct, PropertiesActivity.class);

                Bundle temp_sttings_struct = new Bundle();

                // OscProp and IndProp are written into one bundle, which goes out with request
                // code 2. The status button below sends the same bundle.
                Bundle PropBundle = OscProp.ToBundle(temp_sttings_struct);
                PropBundle = IndProp.ToBundle(PropBundle);

                intent.putExtra("com.syvador.velograph_ii.properties",PropBundle);
                startActivityForResult(intent, 2 );
            } } );

            StateButton=(Button)findViewById(R.id.StatusIcon);
             
            width_left+=StateButton.getWidth();

               
            StateButton.setOnClickListener(new View.OnClickListener() {   
                public void onClick(View v) {
                Intent intent = new Intent(myAct, PropertiesActivity.class);
                              
                Bundle temp_sttings_struct = new Bundle();
                              
                Bundle PropBundle = OscProp.ToBundle(temp_sttings_struct);
                PropBundle = IndProp.ToBundle(PropBundle);
                 
                intent.putExtra("com.syvador.velograph_ii.properties",PropBundle);
                startActivityForResult(intent, 2 );
            } } );

            generator_tab=(LinearLayout)findViewById(R.id.generator_tab);

            scaning_tab=(LinearLayout)findViewById(R.id.scaning_tab);
            probe_tab=(LinearLayout)findViewById(R.id.probe_tab);
            gates_tab=(LinearLayout)findViewById(R.id.gates_tab);
            object_tab=(LinearLayout)findViewById(R.id.object_tab);
            aws_tab=(LinearLayout)findViewById(R.id.aws_tab);
            tvg_tab=(LinearLayout)findViewById(R.id.tvg_tab);
            dac_tab=(LinearLayout)findViewById(R.id.dac_tab);
            dgs_tab=(LinearLayout)findViewById(R.id.dgs_tab);
            setting_tab=(LinearLayout)findViewById(R.id.setting_tab);


           Resources res = getResources();

           mode_adapter = new ArrayAdapter<String>(myAct, R.layout.setting_mode);
           mode_adapter.add(res.getString(R.string.generator));
           mode_adapter.add(res.getString(R.string.scaning));
           mode_adapter.add(res.getString(R.string.probe));
           mode_adapter.add(res.getString(R.string.object));
           mode_adapter.add(res.getString(R.string.gates));
           mode_adapter.add(res.getString(R.string.TVG));
           mode_adapter.add(res.getString(R.string.DAC));
           mode_adapter.add(res.getString(R.string.setting));
           mode_adapter.add(res.getString(R.string.version));
           // The GNSS entry exists only when location is enabled. The position shift in
           // onItemSelected depends on this.
           if(location_proc.LocationIsEnabled())
           mode_adapter.add(res.getString(R.string.get_gnns_coord));
           mode_adapter.add(res.getString(R.string.other));
           mode_adapter.add(res.getString(R.string.controlling_scen_start));

           mode_adapter.setDropDownViewResource(R.layout.setting_name);



           mode_selector = (Spinner)findViewById(R.id.mode_selector);
           mode_selector.setAdapter(mode_adapter);

            mode_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // Spinner positions are mapped to tab numbers 0..13. Tab 7 exists only with
                    // par_version bit 2 and tab 8 only with bit 4; each missing entry shifts later
                    // positions up by one. Example: with neither bit set, position 7 becomes 9
                    // (setting). With only bit 4 set, position 7 becomes 8 (the DGS tab).
                    if(dev_par!=null) { //its not init stage

                        if ((dev_par.par_version & 2) != 0) {
                            if (pos == 7) {
                                SetSelectedTab(7, pos != selected_tab);
                                return;
                            }
                        } else {
                            if (pos > 6) pos += 1;
                        }

                        if ((dev_par.par_version & 4) != 0) {
                            if (pos == 8) {
                                SetSelectedTab(8, pos != selected_tab);
                                return;
                            }
                        } else {
                            if (pos > 6) pos += 1;
                        }
                    }
                    else
                        if (pos > 6) pos += 2;
                       
                    // With no GNSS entry, positions from 11 on skip tab 11. Example: "other" at 11
                    // becomes 12.
                    if(!location_proc.LocationIsEnabled() && pos>=11) pos += 1;

                    switch(pos){
                        case 0:
                            SetSelectedTab(0, pos!=selected_tab);
                        break;
                        case 1:
                            SetSelectedTab(1, pos!=selected_tab);
                        break;
                        case 2:
                            SetSelectedTab(2, pos!=selected_tab);
                        break;
                        case 3:
                            SetSelectedTab(3, pos!=selected_tab);
                        break;
                        case 4:
                            SetSelectedTab(4, pos!=selected_tab);
                        break;
                        case 5:
                            SetSelectedTab(5, pos!=selected_tab);
                        break;
                        case 6:
                            SetSelectedTab(6, pos!=selected_tab);
                            break;
                        case 9:
                             SetSelectedTab(9, pos!=selected_tab);
                             break;
                        case 10: //Version
                            // Cases 10 to 13 are actions, not tabs. The spinner is set back to the
                            // entry of the current tab.
                            mode_selector.setSelection(TabPosToAdapterPos(selected_tab));
                            // curr_mode is set only when currState is 3 and parameters are loaded.
                            if(currState == 3 && dev_par.par_loaded)
                                dev_par.curr_mode = 58;
                        break;
                        case 11: //get GNSS position
                            mode_selector.setSelection(TabPosToAdapterPos(selected_tab));
                            if(location_proc.LocationIsEnabled()) {
                             // Without the location permission, nothing starts on this selection.
                             if (!CheckAndSetLocationPermission()) return;
                             if (location_proc.StartLocationSearch()) {
                               TextGeolocation.setVisibility(View.VISIBLE);
                             } else {
                               Toast.makeText(myAct, getResources().getString(R.string.location_unable_start), Toast.LENGTH_LONG).show();
                              }
                            }
                        break;
                        case 12: //other
                        {
                            mode_selector.setSelection(TabPosToAdapterPos(selected_tab));
                            Intent intent = new Intent(myAct, OtherFunctionsActivity.class);
                            intent.putExtra("dgs_enabled", (dev_par.par_version & 4) != 0);
                            intent.putExtra("B_scan_mode", OscProp.B_scan_mode);
                            intent.putExtra("Ampl_scan_mode", OscProp.Ampl_scan_mode);
                            startActivityForResult(intent, 8);
                        }
                        break;
                        case 13: //controlling scenario
                           mode_selector.setSelection(TabPosToAdapterPos(selected_tab));
                           if(report_proc.ScenarioState()) {
                               report_proc.EndScenario(false);
                           }
                           else
                              report_proc.RestartScenario();
                           // The list is rebuilt after the scenario is started or ended.
                           RegenerateModeAdapter();
                        break;
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ButtonOgib = (ImageButton) findViewById(R.id.imageButtonOgib);
            width_left+=ButtonOgib.getWidth();

            ButtonOgib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The envelope cannot be toggled while frozen. The button is also disabled
                    // then.
                    if(dev_par.freeze_mode) return;
                    SetOgibState(!ehogr_envelop.enabled);
                } });

            seekBarSetter=(VerticalSeekBar) findViewById(R.id.seekBar);
            // Range 0..100, starting at the midpoint.
            seekBarSetter.setMax(100);
            seekBarSetter.setProgress(50);

            seekBarSetter.setOnSeekBarChangeListener(listener);

            strob_button = new GateStateRadioButton[4];
            strob_button[0]= (GateStateRadioButton) findViewById(R.id.gate0);
            strob_button[1]= (GateStateRadioButton) findViewById(R.id.gate1);
            strob_button[2]= (GateStateRadioButton) findViewById(R.id.gate2);
            strob_button[3]= (GateStateRadioButton) findViewById(R.id.gate3);
            // Gate 0 is selected at start.
            strob_button[0].setChecked(true);

            strob_button[0].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                            ProcessGateSelection(v, 0);
                }});
            strob_button[1].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ProcessGateSelection(v, 1);
                }});
            strob_button[2].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ProcessGateSelection(v, 2);
                }});
            strob_button[3].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ProcessGateSelection(v, 3);
                }});

            SetNewStrobsColors();

            ButtonFreeze = (ImageButton) findViewById(R.id.imageButtonFreeze);

            ButtonFreeze.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dev_par.freeze_mode = !dev_par.freeze_mode;

                    if (dev_par.freeze_mode) {//set freeze Mode=On - store current params
                        // Snapshot the parameters to return to when freeze is released. ButtonSave
                        // is assigned further down, before any click can reach this handler.
                        saved_dev_par.Copy(dev_par);
                        ButtonSave.setVisibility(View.VISIBLE);
                        ButtonOgib.setEnabled(false);
                    }
                    else {
                        ButtonSave.setVisibility(View.GONE);
                        ButtonOgib.setEnabled(true);
                    }

                    SetFreezeColor16(dev_par.freeze_mode);
                } });

            ButtonSave = (ImageButton) findViewById(R.id.imageButtonSave);

            ButtonSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                 // In control mode a flaw is saved through the scenario dialog. Otherwise the save
                 // screen opens with request code 6.
                 if(report_proc.IsInControlMode()) {
                  report_proc.StartFlawSaveDialog();
                 }
                 else {
                  Bundle temp_sttings_struct = new Bundle();
                  temp_sttings_struct = save_result.ToBundle(temp_sttings_struct);

                  Intent intent = new Intent(myAct, SaveResultActivity.class);
                  intent.putExtra(SaveResultActivity.ACTION_SAVE_RESULT, temp_sttings_struct);
                  startActivityForResult(intent, 6);
                }
                }});

            Rect rectangle= new Rect();
            Window Straipala = getWindow();
            Straipala.getDecorView().getWindowVisibleDisplayFrame(rectangle);

            // The visible frame starts under the status bar, so its top is the status bar height.
            // The title bar is what remains above the content view.
            int StatusBarHeight = rectangle.top;
            // Get title bar
            // Get title area rectangle
            int title_bar_height= (Straipala.findViewById(android.R.id.content).getTop())-StatusBarHeight;

            // Get the real display size
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Plot scaling follows screen density.
            OscProp.SetScalingIndex(dm.density);

            LinearLayout top_tab=(LinearLayout)findViewById(R.id.top_tab);
            // Take the widest tab, so the tabs given this width keep one column width when the
            // selection changes.
            int block_tab_width = setting_tab.getWidth();

            //Выровняем все содержимое закладок
            if(block_tab_width< generator_tab.getWidth()) block_tab_width= generator_tab.getWidth();
            if(block_tab_width< scaning_tab.getWidth()) block_tab_width=scaning_tab.getWidth();
            if(block_tab_width< probe_tab.getWidth()) block_tab_width= probe_tab.getWidth();

            if(block_tab_width< object_tab.getWidth()) block_tab_width= object_tab.getWidth();
            if(block_tab_width< tvg_tab.getWidth()) block_tab_width= tvg_tab.getWidth();
            if(block_tab_width< dac_tab.getWidth()) block_tab_width= dac_tab.getWidth();
            if(block_tab_width< aws_tab.getWidth()) block_tab_width= aws_tab.getWidth();
            if(block_tab_width< dgs_tab.getWidth()) block_tab_width= dgs_tab.getWidth();
            if(block_tab_width< gates_tab.getWidth()) block_tab_width= gates_tab.getWidth();


            final EditText editProbeName_NameView =(EditText) findViewById(R.id.editProbe_Name);
            ViewGroup.LayoutParams params1 = editProbeName_NameView.getLayoutParams();
            params1.width = block_tab_width;


            TextView editName_NameView =(TextView) findViewById(R.id.current_setting_name);
            ViewGroup.LayoutParams params2 = editName_NameView.getLayoutParams();
            params2.width = block_tab_width;

            editName_NameView =(TextView) findViewById(R.id.current_setting_probe);
            ViewGroup.LayoutParams params3 = editName_NameView.getLayoutParams();
            params3.width = block_tab_width;

            generator_tab.getLayoutParams().width = block_tab_width;

            scaning_tab.getLayoutParams().width = block_tab_width;
            object_tab.getLayoutParams().width = block_tab_width;
            tvg_tab.getLayoutParams().width = block_tab_width;
            dac_tab.getLayoutParams().width= block_tab_width;
            aws_tab.getLayoutParams().width = block_tab_width;
            dgs_tab.getLayoutParams().width= block_tab_width;
            gates_tab.getLayoutParams().width = block_tab_width;

            int width_right = block_tab_width;

            width_right += seekBarSetter.getWidth();


            // Example: 1920 px at density 2.0 gives 960 dp. From 800 dp the spinner gets the right
            // column width. At 750 dp or less it counts toward the left bar. Between the two it
            // does neither.
            int widthDp = (int)(dm.widthPixels /dm.density);
            if(widthDp>=800)  mode_selector.getLayoutParams().width = width_right;

            if(widthDp<=750)
             width_left+=mode_selector.getLayoutParams().width  ;


            // Example: 1920 px wide with a 400 px right column gives a bitmap 1518 px wide. The
            // height excludes the status bar, the title bar and the top tab row.
            eho_plotter.SetBitmapSize(dm.widthPixels -width_right-2, dm.heightPixels -title_bar_height -StatusBarHeight-top_tab.getHeight());

            // The collector length follows the plot only in B-scan or amplitude-scan mode;
            // otherwise it is left as is.
            if(OscProp.B_scan_mode)
                ehogram_collector.Resize(eho_plotter.GetBScanViewLength());
            else
            if(OscProp.Ampl_scan_mode)
                ehogram_collector.Resize(eho_plotter.GetAmplScanViewLength());

            // Example: 1920 px minus 600 px of controls minus 47 gives 1273 px.
            base_width_left = dm.widthPixels-width_left ;
            base_width_left -= 47;

            final View mainLayOut = (View)findViewById(R.id.main_layout);
            
            // recompute the free width once the views have been laid out
            mainLayOut.postDelayed(new Runnable() {
                public void run() {
                  DisplayMetrics dm = new DisplayMetrics();
                  getWindowManager().getDefaultDisplay().getMetrics(dm);

                  int width_left=StartButton.getWidth();
                  width_left+=batarey_state.BatareyView.getWidth();
                  width_left+=StateButton.getWidth();
                  width_left+=ButtonOgib.getWidth();
                  int widthDp = (int)(dm.widthPixels /dm.density);
                  if(widthDp<=750)
                    width_left+=mode_selector.getLayoutParams().width  ;

                  base_width_left = dm.widthPixels-width_left ;
                  base_width_left -= 47;
                   }
                }, 500);
            // The second time readout is used only from 930 dp. Otherwise null is passed to
            // ApplyVisibility.
            if(widthDp>=930)
                TextViewTime2=(TextView)findViewById(R.id.time_value2);
            else
                TextViewTime2=null;

            // Thickness goes on the same line only from 1100 dp.
            thick_in_line = widthDp >= 1100;
            width_left = base_width_left;
        
            // Reserve one gate button width for each gate of the current tact and channel. Gate
            // 0's width is used for all of them. curr_tact and curr_us must index existing
            // entries.
            for(int i=0;i<dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].num_strb;i++)
             width_left-=strob_button[0].getWidth();

            IndProp.ApplyVisibility(TextViewAmpl, TextViewDb,TextViewTime, TextViewTime2, TextViewY, TextViewX, TextViewThick,TextViewDbDAC,
                    (dev_par.par_dop.ark.on_ark ==1|| dev_par.par_dop.dgs.dgs_on==1), width_left, thick_in_line); //устанавлтвает видимость

            final View set_bar1 = (View) findViewById(R.id.space_set_bar1);
            ViewGroup.LayoutParams params = set_bar1.getLayoutParams();
            // The extra 2 px match the 2 px subtracted from the bitmap width.
            params.width = width_right + 2;
            set_bar1.setLayoutParams(params);
            // Passing true applies the tab even when it is already selected.
            SetSelectedTab(selected_tab, true);

            params = ImView.getLayoutParams();
            // Wrap content so the view takes the bitmap's size.
            params.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height  = ViewGroup.LayoutParams.WRAP_CONTENT;

            ImView.setLayoutParams(params);

            ImView.setImageBitmap(eho_plotter.bitmap);

            View.OnTouchListener listen = new MainViewTouchListener();
            ImView.setOnTouchListener(listen);

            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(
                             Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(
                    findViewById(R.id.main_layout).getWindowToken(), 0);

            // Message 7 reaches the input handler 200 ms after setup.
            inputHandler.sendMessageDelayed(inputHandler.obtainMessage(7), 200);

            // Reconnect on start. Bluetooth needs a stored address and Wi-Fi a stored IP, while
            // USB always searches.
            switch (connect_mode) {
                case 0:
                    if(!device_address.isEmpty()) {
                        BluetoothConnection.connect(device_address);
                        last_devise_name = BluetoothConnection.GetDeviceName();
                       }
                   break;
                case 1:
                      USBConnection.SearchForDevice();
                    break;
                 case 2:
                    if(!device_ip.isEmpty()) {
                        UDPconnection.SetIPaddr(device_ip);
                        UDPconnection.start();
                     }
                 break;
            }


            // Created last. The save button and spinner handlers above dereference report_proc, so
            // it must be set before they fire.
            scenario = new ScenarioProvider(myAct);
            scenario.SetInfoVisibility(scen_info_hidden);

            report_proc = new ReportScenarioProcessor(myAct);
            report_proc.FromPreferences(getSharedPreferences("Velograph II", Context.MODE_PRIVATE));
        }
    };
}
