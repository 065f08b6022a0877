package com.syvador.velograph_ii;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GateStateRadioButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
 * Main activity of the application. Holds its constants and its instance
 * fields: the connection services, the property holders, the scenarios,
 * the UI widgets and the tab and setter state.
 *
 * Main measurement screen. It owns the transport services, the echogram plotter and the settings
 * tabs, and it wires the top bar and the side controls when InitEhogramImage runs.
 *
 * Activity that turns gate data from ehogram and dev_par into the on-screen text views and gate
 * buttons, and rebuilds the mode list from the par_version bits.
 *
 * Main screen activity. Child activities report back through onActivityResult, keyed by request
 * codes 1 to 17, and calibration scenarios are started from here.
 *
 * Main activity: holds device parameters, the connection services (Bluetooth, USB, Wi-Fi/UDP), and
 * the measurement and calibration scenarios, and persists their settings in onStop.
 */
public class VelographII_act extends Activity
{
    /**
     * The preference file opened in onCreate, InitEhogramImage and onStop is named with the same
     * literal string; those calls do not read this constant.
     */
    public static final String AppName       = "Velograph II";

    // Handler message types
    public static final int MESSAGE_STATE_CHANGE            =  1;
    /**
     * Message codes for mHandler. MESSAGE_STATE_CHANGE, MESSAGE_READ and MESSAGE_TOAST are not
     * posted by this class; the connection services, which receive mHandler at construction, send
     * them. MESSAGE_TIMEOUT and MESSAGE_TIME_DELAY are posted here to drive the request loop, and
     * MESSAGE_TIMED and MESSAGE_TIMED_STOP go to inputHandler for the seek bar repeat.
     */
    public static final int MESSAGE_READ                    =  3;
    public static final int MESSAGE_TIME_DELAY              =  4;
    public static final int MESSAGE_TOAST                   =  6;
    public static final int MESSAGE_TIMED                   =  7;
    public static final int MESSAGE_TIMED_STOP              =  8;
    /**
     * Posted at the end of every ProcessTimeout call and removed whenever a reply is handled. If
     * it fires while the service is connected, IncomingHandlerCallback marks the link as late
     * (state 4, then 2) and calls ProcessTimeout again, which repeats the request.
     */
    public static final int MESSAGE_TIMEOUT                 =  5;

    // Key name of the toast text in handler messages
    public static final String TOAST = "TOAST";

    // Input handler messages types
    public static final int INPUT_MESSAGE_STATE         = 0;
    /**
     * Values of arg1 in inputHandler messages: STATE records which parameter the seek bar drives,
     * INT carries a choice in arg2, and STRING carries typed text in obj after ENTER.
     */
    public static final int INPUT_MESSAGE_INT           = 1;
    public static final int INPUT_MESSAGE_FLOAT         = 2;
    public static final int INPUT_MESSAGE_STRING        = 3;

    /**
     * Limit for dev_params_rechk_cntr. In Wi-Fi mode the counter grows by one for each echogram
     * reply that arrives while no change is pending, and once it reaches this value ProcessTimeout
     * asks for the full parameter set in place of an echogram.
     */
    public static final int MAX_DEV_PAR_RECHECK_COUNT   = 20;

    // текущее состояние соединения
    public int currState        = 0;
    /**
     * Handler for user edits and for the seek bar repeat timer, created in InitEhogramImage. It is
     * null before that, so the gate buttons, the seek bar listener, the touch handler and
     * StartCalibrScenario can only post to it after initialisation, which is also when they are
     * wired.
     */
    public Handler inputHandler;

    /**
     * The seek bar runs from 0 to 100 and rests at 50; ProcessTimer uses progress minus 50, so the
     * setter spans -50 to +50 and 0 means no change.
     */
    private static final int maxSetterProgress       = 100;
    /**
     * Delays in milliseconds for the request loop: REQ_TIME_DELAY is the pause after a handled
     * reply before the next request, REQ_TIMEOUT the wait for an echogram reply, and
     * REQ_TIMEOUT_LONG the wait for slower replies or before a retry after an empty answer.
     */
    public static final int REQ_TIME_DELAY          = 50;
    public static final int REQ_TIME_APPLY          = 80;
    public static final int REQ_TIMEOUT            = 180;
    public static final int REQ_TIMEOUT_LONG       = 1000;

    /**
     * Period of the MESSAGE_TIMED repeat on inputHandler, 200 ms. While the seek bar is held each
     * tick calls ProcessTimer, so the accumulated step is updated five times a second.
     */
    public static final int incrimentator_timmeout  = 200;
    /**
     * Tab indices kept in selected_tab and passed to SetSelectedTab. Spinner positions equal the
     * index only up to DAC_TAB; AWS and DGS entries exist only with their par_version bits, so
     * TabPosToAdapterPos and the spinner listener shift the positions after them.
     */
    private static final int GENERATOR_TAB     =  0;
    private static final int SCANING_TAB       =  1;
    private static final int PROBE_TAB         =  2;
    private static final int OBJECT_TAB        =  3;
    private static final int GATES_TAB         =  4;
    private static final int TVG_TAB           =  5;
    private static final int DAC_TAB           =  6;
    private static final int AWS_TAB           =  7;
    private static final int DGS_TAB           =  8;
    private static final int SETTING_TAB       =  9;

    /**
     * Values of connect_mode, saved under the "connect_mode" preference. Each one selects which of
     * the three services currentConnection refers to.
     */
    public  static final int CONNECT_MODE_BT    = 0;
    public  static final int CONNECT_MODE_USB   = 1;
    public  static final int CONNECT_MODE_WIFI  = 2;
    /**
     * Permission request codes. The connect button requests with
     * LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE, and onRequestPermissionsResult also handles
     * BLUETOOTH_PERMISSION_REQUEST_CODE.
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 456;
    private static final int LOCATION_PERMISSION_REQUEST_CODE  = 123;
    private static final int LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE  = 789;

    /**
     * Last request sent by ProcessTimeout. A reply whose command equals it sends the next request
     * at once; other replies only refresh the data and arm a fresh timeout. SetConnectionStatus
     * also reads it to tell whether an unanswered request was a thickness request.
     */
    byte    curr_command = (byte)0;
    /**
     * InitEhogramImage proceeds only while this is false. It sets the flag to true on entry, so
     * every later run returns at once.
     */
    // флаг неинициализированности
    boolean not_inited = true;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //   Connection services, switched by current connection type between Blootooth, WiFi, USB
    //
    //0 = Bluettoth, 1 = USB, 2 = WiFi
    // режим соединения: 0 - BlueTooth; 1 - USB; 2 - Wi-Fi
    /**
     * Value 2 enables storing the binary form and the periodic full re-read.
     * An int field starts at 0, so until it is assigned this equals CONNECT_MODE_BT.
     */
    private int connect_mode;
	// Объекты BLUETOOTH 
    // класс для работы по Bluetooth соединению
    private BluetoothConnectionService BluetoothConnection;
	// Объекты USB
    // класс для работы по USB соединению
    private USBConnectionService USBConnection;
	// Объекты WIFI UDP
    // класс для работы по WiFi соединению через UDP
    private UDPConnectionService UDPconnection;
    // Name of the currently connected device
    // Name of the last connected device
    private String last_devise_name = "";
    /**
     * Bluetooth address of the last chosen device, restored from preferences. When it is non-empty
     * InitEhogramImage connects to it at start; the stop branch of the connect button empties it,
     * and onStop saves the empty value so the next launch does not autoconnect.
     */
    private String device_address = "";
    /**
     * Address for the UDP service, restored from preferences and replaced by the IP dialog
     * (request code 3) or by a Wi-Fi direct choice in connectDevice.
     */
    private String device_ip = "";

    /**
     * Indicator text views, filled by SetObtainedStrobValues after every echogram;
     * IndProp.ApplyVisibility decides which of them are shown and how much room they get.
     */
    private TextView	TextViewTest;
    private TextView	TextViewTime;
    private TextView	TextViewAmpl;
    private TextView	TextViewX;
    private TextView	TextViewY;
    private TextView	TextViewDepth;
    private TextView	TextViewThick;
    private TextView	TextViewDb;
    private TextView	TextViewDbDAC;
    /**
     * ImageView that displays eho_plotter.bitmap and receives touches through
     * MainViewTouchListener; null until InitEhogramImage finds it.
     */
    private ImageView   ImView = null;

    /**
     * The four gate selector buttons. Index i maps to strb[i] of the current unit, and
     * SetObtainedStrobValues sets their state from each echogram.
     */
    private GateStateRadioButton[]   strob_button;
    /**
     * Gate count last applied by ApplyGateNumber. Its start value 0 differs from any count of 1 to
     * 4, so the first call with such a count rebuilds button visibility.
     */
    int strob_count = 0;

    /**
     * History of echograms for the B-scan and amplitude-scan views. It is resized to the plotter's
     * view length when either mode is switched on and reset after a new parameter set is applied.
     */
    private EhogramCircleCollector  ehogram_collector;
    // класс для обработки и вывода сохраненного на ДАК сигнала (смоделированного ДГС)
    DGSCalculator DGSCalc;
////////////////////////////////////////////////////////////////////
	// Визуализация ЭХО-сигналов
    // свойства осциллографа
    public EhogramProperties 	        OscProp;
	// Индикация
    // настройка видимости и свойств элементов на экране
    // свойства окна индикатора
    private IndicatorProperties 	    IndProp;
    /**
     * Per-tab property holders, created in InitEhogramImage and null before it. SetSelectedTab,
     * ProcessTimer, ProcessWriteSubmit and the input handler all call them, so these paths depend
     * on initialisation having run.
     */
    GeneratorProperties				    gen_prop;
    ScaningProperties 				    scan_prop;
    ProbeProperties 				    probe_prop;
    ObjectProperties 				    object_prop;
    // свойства окна сохранения результатов
    public SaveResultProperties         save_result;
    GatesProperties                     gate_prop;
	// Провайдер сценария
    // тек. запущенный сценарий
    private ScenarioProvider            scenario;
    DACProperties                       dac_prop;
    TVGProperties 	                    tvg_prop;
    AWSProperties                       aws_prop;
    DGSProperties                       dgs_prop;
    SettingProperties                   set_prop;
    // класс обработки удаления от объекта (сварного шва)
    LocationProcessor                   location_proc;
	// Состояние батареи
    BatareyStateSwitcher                batarey_state;

    //Создаем переменные кнопку
    private Button      StartButton;
    /**
     * StateButton shows the connection state by a tint on its background (SetConnectionColor); it
     * and the battery view both open PropertiesActivity.
     */
    private Button      StateButton;
    /**
     * ButtonOgib toggles the envelope, ButtonFreeze toggles freeze_mode, and ButtonSave, shown
     * only while frozen, saves a protocol file or a flaw record.
     */
    private ImageButton ButtonOgib;
    private ImageButton ButtonFreeze;
    private ImageButton  ButtonSave;

    //newest received ehogram
	// Данные эхограммы и огибающей
    // данные по тек. и сохраненной эхограммам
    private EhogramData ehogram;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //BitMap and Canvas plotter
    ////////////////////////////////////////////////////////////////////////////////////////////
    // подпрограмма для отображения эхограммы
    private EhogrammPlotter eho_plotter;
    // огибающая эхограммы
    public EhogramEnvel ehogr_envelop;

    // автоматический сценарий калибровки по СО-2-СО-3
    private AutoCalibrSO3SO2Scenario auto_calibr_so3so2_scen;
    //полуавтоматический сценарий калибровки по СО-2-СО-3
    private SemiAutoCalibrSO3SO2Scenario semiauto_calibr_so3so2_scen;
    // автоматический сценарий калибровки по V2
    private AutoCalibrV2Scenario auto_calibr_V2_scen;
    // полуавтоматический сценарий калибровки по V2
    private SemiAutoCalibrV2Scenario semiauto_calibr_V2_scen;
    // автоматический сценарий калибровки по DGS
    private AutoCalibrDGSScenario auto_calibr_DGS_scen;
    // полуавтоматический сценарий генерации DAC
    private SemiAutoGenerDACScenario semiauto_gener_dac_scen;
    // полуавтоматический сценарий калибровки по образцу АWS
    private SemiAutoCalibrAWSScenario  semiauto_calibr_AWS_scen;
    // полуавтоматический сценарий перестройки ВРЧ
    private SemiAutoVRChScenario semiauto_vrch_scen;
    // автоматический сценарий измерения толщины
    private AutoThickScenario auto_thick_scen;
    // полуавтоматический сценарий измерения толщины
    private SemiAutoThickScenario semiauto_thick_scen;

    /**
     * Spinner entries, rebuilt by RegenerateModeAdapter. Positions hold the tabs 0 to 6, then
     * optional AWS and DGS tabs, the settings tab and the action entries: version, optional GNSS
     * position, other functions and the controlling scenario.
     */
    private ArrayAdapter<String> mode_adapter;
	// Выбор активного таба
    private Spinner mode_selector;

    // Управление параметрами
    // ссылка на выбранную вкладку приложения
    // выбранная Вкладка
    /**
     * Tab 4, the gate panel, is selected at start.
     * Starting tab. Values 7 and 8 are moved back to 5 by RegenerateModeAdapter when the matching
     * par_version bit is clear.
     * Index 0..9 of the shown property tab. Only that tab's controls are refreshed.
     * Index of the shown settings tab. 4 is the gate tab and 5 is the TVG tab.
     * Panel refresh follows this tab: 4 gates, 5 TVG, 6 DAC.
     * The activity starts with the gates tab selected (index 4), not with tab 0.
     */
    private int selected_tab = GATES_TAB;

    /**
     * Tab panels, null until InitEhogramImage finds them. SetSelectedTab returns at once while
     * generator_tab is null, so calls made before initialisation have no effect.
     */
    private LinearLayout generator_tab = null;
    private LinearLayout scaning_tab   = null;
    private LinearLayout probe_tab     = null;
    private LinearLayout object_tab    = null;
    private LinearLayout gates_tab     = null;
    private LinearLayout aws_tab       = null;
    private LinearLayout tvg_tab       = null;
    private LinearLayout dac_tab       = null;
    private LinearLayout dgs_tab       = null;
    private LinearLayout setting_tab   = null;

    /**
     * Second time field, found only when the screen is at least 930 dp wide and null otherwise.
     * SetObtainedStrobValues writes the time here instead of TextViewTime when
     * IndProp.OtherTimeAndBeam is set.
     */
    private TextView     TextViewTime2 = null;
    private TextView     TextGeolocation = null;
    /**
     * Width in pixels left for indicator texts on the top bar: screen width minus the top-bar
     * controls, the spinner on narrow screens and a constant 47. Callers subtract one gate button
     * width per visible gate before passing it to ApplyVisibility.
     */
    int base_width_left = 0;
    /**
     * True on screens of 1100 dp or more; passed to every ApplyVisibility call.
     */
    boolean thick_in_line = false;
    private VerticalSeekBar seekBarSetter = null;
	// Вспомогательное отображение параметров
    private int currSetterParam = 0;

    /**
     * Setter state shared by the seek bar listener, the timer messages and onKeyDown:
     * currSetterActive is true while the bar is held or a key step runs, curr_increment keeps
     * fractional steps between ticks, and first_click makes the first step after a touch exactly
     * one unit.
     */
    private boolean currSetterActive = false;
    private float curr_increment = 0;
    boolean first_click = false;

    // данные о координатах для распечатки сохраненных ДГС на бумагу
    DGSPlotData[] DGSplots;

	/* определение и инициализация переменных приложения */
	// глобальные переменные классa 
    // ссылка на класс приложения
    VelographII_act myAct;
	// Параметры прибора
    // текущие параметры прибора
    public DeviceParams dev_par = null;
    //defaults "freeze" device params.  When freeze_mode is released - return to this values
    // сохраненные параметры прибора для сохранения в протоколе
    private DeviceParams saved_dev_par = null;
	/**
	 * Reaches at most 20. At 20, in connect_mode 2, ProcessTimeout issues a full parameter read
	 * (REQ_GET_PAR) instead of an oscillogram.
	 */
    private int dev_params_rechk_cntr = 0;
    // флаг скрытия информации о сценарии
    boolean scen_info_hidden = false;

    // ссылка на тек. соединение
    private ConnectionService currentConnection;

	// Отображение на экране
    // the Handler and its callback class for incoming messages:
    // Handler для параметров связи и прочих сообщений
	private Handler mHandler;
    // класс отчета о работе сценария
    ReportScenarioProcessor report_proc = null;


    /////////////////////////////////////////////////////////////////////////////////////////////
    //  Init view button and ogramm when it is know that it views are fully  configured
    /////////////////////////////////////////////////////////////////////////////////////////////
    private Runnable InitEhogramImage = new Runnable() {
        
        
        
        // Runs once after the layout is posted: wires the buttons and the spinner, sizes the tab
        // column and the echogram bitmap from the screen metrics, starts the seek bar timer and
        // autoconnects with the saved mode. Several widths come from getWidth, which is 0 for
        // views not yet laid out, so the top-bar sum is repeated 500 ms later.
        @Override
        public void run() {

            // onCreate clears not_inited just before posting this runnable and onStop sets it
            // again, so the body runs at most once for each clear, and a post still pending after
            // onStop does nothing.
            if(not_inited)
                return;

            not_inited = true; //flag the we already in this function
            
            // If the echogram view is absent or has no valid id (View.NO_ID is -1), initialisation
            // stops here with not_inited already set, so it is not retried.
            View view = findViewById(R.id.ehogram);

            if(view==null)
                return;

            if(view.getId() < 0 )
                return;

            ImView = (ImageView)view;


            // Created before anything that posts input messages; the gate buttons, seek bar
            // listener and touch handler wired below all send to it.
            inputHandler = new Handler(new InputHandlerCallback());

            // dev_par and saved_dev_par are normally already built in onCreate; these checks only
            // cover fields that were emptied.
            if(dev_par==null) dev_par = new DeviceParams();
            if(saved_dev_par==null)   saved_dev_par = new DeviceParams();

            // Property holders are built here, after setContentView has inflated the layout, and
            // each receives the activity.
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

            // The object tab receives the depth view; ApplyObtainedProperties also switches its
            // visibility from thick.on_thick.
            object_prop.SetTextViewDepth(TextViewDepth);

            // Placeholder readings with dashes, replaced by SetObtainedStrobValues when the first
            // echogram arrives.
            TextViewTime.setText("t = ____ "+ eho_plotter.s_mks);
            TextViewY.setText("Y = ____ "+ eho_plotter.s_mm);
            TextViewX.setText("X = ____ "+ eho_plotter.s_mm);

            TextViewDbDAC.setText("");

            StartButton = (Button) findViewById(R.id.connect_button);
            // width_left sums the widths of the top-bar controls to find the room left for
            // indicators.
            int width_left=StartButton.getWidth();

            StartButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                // The button toggles the service of the current mode: in STATE_NONE it opens
                // DeviceListActivity, whose result with REQUEST_CONNECT_DEVICE goes to
                // connectDevice; in any other state it stops that service.
                switch (connect_mode) {
                    case CONNECT_MODE_BT:
                        if (BluetoothConnection.getState() == ConnectionService.STATE_NONE) {
                         // Without a Bluetooth adapter connect_mode and currentConnection switch
                         // to USB, so later presses take the USB branch.
                         if (BluetoothAdapter.getDefaultAdapter() == null) {
                            Toast.makeText(myAct,"Bluetooth is not available",Toast.LENGTH_LONG).show();
                            connect_mode = CONNECT_MODE_USB;
                            currentConnection = USBConnection;
                         }
                           // Fine location and BLUETOOTH are checked on every version,
                           // BLUETOOTH_CONNECT only on API 31 and above. Any absent grant requests
                           // the whole set, and onRequestPermissionsResult opens the device list
                           // only when every result is granted.
                           if (ContextCompat.checkSelfPermission(VelographII_act.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                                  PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(VelographII_act.this, Manifest.permission.BLUETOOTH) !=
                                  PackageManager.PERMISSION_GRANTED || (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(VelographII_act.this,
                                  Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {

                                if (Build.VERSION.SDK_INT >= 31) {
                                  ActivityCompat.requestPermissions(VelographII_act.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT}, LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE);
                                }
                               else
                                 ActivityCompat.requestPermissions(VelographII_act.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.BLUETOOTH}, LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE);

                             }
                              else {
                                Intent intent = new Intent(myAct, DeviceListActivity.class);
                                startActivityForResult(intent, DeviceListActivity.REQUEST_CONNECT_DEVICE);
                              }
                        } else {
                            // Stopping also forgets the address, so the empty value is what onStop
                            // saves.
                            BluetoothConnection.stop();
                            device_address ="";
                        }
                            break;

                    case CONNECT_MODE_USB:
                        if (USBConnection.getState() == ConnectionService.STATE_NONE) {
                        Intent intent = new Intent(myAct, DeviceListActivity.class);
                        startActivityForResult(intent, DeviceListActivity.REQUEST_CONNECT_DEVICE);
                        } else
                        USBConnection.stop();
                        break;

                    // For Wi-Fi the device list result leads either to IPsetActivity or to a timed
                    // Wi-Fi direct connection; connectDevice decides which.
                    case CONNECT_MODE_WIFI:
                       if (UDPconnection.getState() == ConnectionService.STATE_NONE) {
                        Log.d("Wifi__", "Start device lsit for wifi");
                        Intent intent = new Intent(myAct, DeviceListActivity.class);
                        startActivityForResult(intent, DeviceListActivity.REQUEST_CONNECT_DEVICE);

                       } else {
                        UDPconnection.stop();
                       }
                      break;
                   }
                }
            });

            TextViewTest=(TextView)findViewById(R.id.textView_test);
        
            batarey_state = new BatareyStateSwitcher(myAct);

            // getWidth returns 0 for views that are not laid out yet, so this first sum can be
            // low; the posted runnable further down recomputes it.
            width_left+=batarey_state.BatareyView.getWidth();

               
            // The battery view and StateButton both open PropertiesActivity with request code 2,
            // sending OscProp and IndProp packed into one bundle; onActivityResult reads both back
            // from the returned bundle.
            batarey_state.BatareyView.setOnClickListener(new View.OnClickListener() {   
                public void onClick(View v) {
                Intent intent = new Intent(myAct, PropertiesActivity.class);

                Bundle temp_sttings_struct = new Bundle();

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

            // Tab panels; SetVisibleTab shows one of them and hides the rest.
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

           // Initial spinner list, built before parameters are known, so it has no AWS or DGS
           // entries; RegenerateModeAdapter rebuilds it when parameters arrive. The GNSS entry is
           // added only when location is enabled.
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
           if(location_proc.LocationIsEnabled())
           mode_adapter.add(res.getString(R.string.get_gnns_coord));
           mode_adapter.add(res.getString(R.string.other));
           mode_adapter.add(res.getString(R.string.controlling_scen_start));

           mode_adapter.setDropDownViewResource(R.layout.setting_name);


           mode_selector = (Spinner)findViewById(R.id.mode_selector);
           mode_selector.setAdapter(mode_adapter);

            // Spinner positions are translated back to tab numbers. Action entries (10 to 13) run
            // their action and then reselect the position of the current tab, so the spinner keeps
            // showing a tab.
            mode_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // Spinner positions are mapped to tab numbers 0..13. Tab 7 exists only with
                    // VERSION_AWS_FLAG and tab 8 only with VERSION_DGS_FLAG; each missing entry
                    // shifts later positions up by one. Example: with neither bit set, position 7
                    // becomes 9 (setting). With only VERSION_DGS_FLAG set, position 7 becomes 8
                    // (the DGS tab).
                    if(dev_par!=null) { //its not init stage

                        if ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0) {
                            if (pos == 7) {
                                SetSelectedTab(AWS_TAB, pos != selected_tab);
                                return;
                            }
                        } else {
                            if (pos > 6) pos += 1;
                        }

                        if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0) {
                            if (pos == 8) {
                                SetSelectedTab(DGS_TAB, pos != selected_tab);
                                return;
                            }
                        } else {
                            if (pos > 6) pos += 1;
                        }
                    }
                    else
                        if (pos > 6) pos += 2;
                       
                    // The GNSS entry is tab number 11 only when location is enabled; otherwise
                    // later positions move up one, so position 11 becomes 12 (other functions) and
                    // 12 becomes 13 (controlling scenario).
                    if(!location_proc.LocationIsEnabled() && pos>=11) pos += 1;

                    switch(pos){
                        case GENERATOR_TAB:
                            SetSelectedTab(GENERATOR_TAB, pos!=selected_tab);
                        break;
                        case SCANING_TAB:
                            SetSelectedTab(SCANING_TAB, pos!=selected_tab);
                        break;
                        case PROBE_TAB:
                            SetSelectedTab(PROBE_TAB, pos!=selected_tab);
                        break;
                        case OBJECT_TAB:
                            SetSelectedTab(OBJECT_TAB, pos!=selected_tab);
                        break;
                        case GATES_TAB:
                            SetSelectedTab(GATES_TAB, pos!=selected_tab);
                        break;
                        case TVG_TAB:
                            SetSelectedTab(TVG_TAB, pos!=selected_tab);
                        break;
                        case DAC_TAB:
                            SetSelectedTab(DAC_TAB, pos!=selected_tab);
                            break;
                        case SETTING_TAB:
                             SetSelectedTab(SETTING_TAB, pos!=selected_tab);
                             break;
                        // Version request: the next ProcessTimeout sends REQ_GET_DEVICE_INFO, and
                        // ProcessInData shows the answer in a dialog.
                        case 10: //Version
                            mode_selector.setSelection(TabPosToAdapterPos(selected_tab));
                            // curr_mode is set only when currState is STATE_CONNECTED and parameters
                            // are loaded.
                            if(currState == ConnectionService.STATE_CONNECTED && dev_par.par_loaded)
                                dev_par.curr_mode = DeviceParams.REQ_GET_DEVICE_INFO;
                        break;
                        // Starts a location search after checking the fine location permission;
                        // SetTimeToEnd writes progress into TextGeolocation, NoLocationSet hides
                        // it and ApplyLocationAction shows the result.
                        case 11: //get GNSS position
                            mode_selector.setSelection(TabPosToAdapterPos(selected_tab));
                            if(location_proc.LocationIsEnabled()) {
                             if (!CheckAndSetLocationPermission()) return;
                             if (location_proc.StartLocationSearch()) {
                               TextGeolocation.setVisibility(View.VISIBLE);
                             } else {
                               Toast.makeText(myAct, getResources().getString(R.string.location_unable_start), Toast.LENGTH_LONG).show();
                              }
                            }
                        break;
                        // Opens OtherFunctionsActivity with request code 8, telling it whether DGS
                        // is available and which scan mode is on; the result toggles B-scan or
                        // amplitude scan or starts a calibration scenario.
                        case 12: //other
                        {
                            mode_selector.setSelection(TabPosToAdapterPos(selected_tab));
                            Intent intent = new Intent(myAct, OtherFunctionsActivity.class);
                            intent.putExtra("dgs_enabled", (dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0);
                            intent.putExtra("B_scan_mode", OscProp.B_scan_mode);
                            intent.putExtra("Ampl_scan_mode", OscProp.Ampl_scan_mode);
                            startActivityForResult(intent, 8);
                        }
                        break;
                        // Ends the controlling scenario if it runs, otherwise restarts it, then
                        // rebuilds the spinner so the last entry reads start or end.
                        case 13: //controlling scenario
                           mode_selector.setSelection(TabPosToAdapterPos(selected_tab));
                           if(report_proc.ScenarioState()) {
                               report_proc.EndScenario(false);
                           }
                           else
                              report_proc.RestartScenario();
                           RegenerateModeAdapter();
                        break;
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Envelope toggle. It is ignored while freeze_mode is set, when ProcessInData adds no
            // frames to the envelope either.
            ButtonOgib = (ImageButton) findViewById(R.id.imageButtonOgib);
            width_left+=ButtonOgib.getWidth();

            ButtonOgib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(dev_par.freeze_mode) return;
                    SetOgibState(!ehogr_envelop.enabled);
                } });

            seekBarSetter=(VerticalSeekBar) findViewById(R.id.seekBar);
            seekBarSetter.setMax(maxSetterProgress);
            // The bar starts centred, which ProcessTimer reads as no change.
            seekBarSetter.setProgress(50);

            seekBarSetter.setOnSeekBarChangeListener(listener);

            // Gate 0 starts checked; ApplyGateNumber and SetCurrGate later follow curr_strob.
            strob_button = new GateStateRadioButton[4];
            strob_button[0]= (GateStateRadioButton) findViewById(R.id.gate0);
            strob_button[1]= (GateStateRadioButton) findViewById(R.id.gate1);
            strob_button[2]= (GateStateRadioButton) findViewById(R.id.gate2);
            strob_button[3]= (GateStateRadioButton) findViewById(R.id.gate3);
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

            // Tints the four buttons with the gate colours from OscProp; onActivityResult repeats
            // this when properties return.
            SetNewStrobsColors();

            ButtonFreeze = (ImageButton) findViewById(R.id.imageButtonFreeze);

            ButtonFreeze.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Freezing copies dev_par into saved_dev_par, and the save path prints that
                    // copy, so the protocol shows the settings at the moment of freezing even if
                    // edits continue; only the axis units are copied again at save time.
                    dev_par.freeze_mode = !dev_par.freeze_mode;

                    if (dev_par.freeze_mode) {//set freeze Mode=On - store current params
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
                 // In control mode the button records a flaw through report_proc; otherwise it
                 // opens SaveResultActivity with request code 6, and onActivityResult prints the
                 // frozen echogram to a file.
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
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

            // The visible frame's top is the status bar height; the content view's top minus that
            // gives the title bar height, and both are taken off the screen height for the bitmap.
            int StatusBarHeight = rectangle.top;
            // Get title bar
            // Get title area rectangle
            int title_bar_height= (window.findViewById(android.R.id.content).getTop())-StatusBarHeight;

            // Get the real display size
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // OscProp's scaling follows the display density and is set before the bitmap size is
            // chosen.
            OscProp.SetScalingIndex(dm.density);

            LinearLayout top_tab=(LinearLayout)findViewById(R.id.top_tab);
            // block_tab_width becomes the widest tab panel, and that width is given to eight of
            // the panels and to the probe and setting name fields, so the right column keeps one
            // width whatever tab is shown. The probe and setting panels are measured but keep
            // their own widths.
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

            // width_right is the tab column plus the seek bar; the echogram takes the remaining
            // screen width minus 2 px. Example: a 1280 px screen with a 300 px column and a 60 px
            // seek bar leaves 918 px.
            int width_right = block_tab_width;

            width_right += seekBarSetter.getWidth();


            // Screen width in dp, e.g. 1920 px at density 2.0 gives 960 dp. From 800 dp the
            // spinner takes the right column's width; up to 750 dp its width counts against the
            // free top-bar space.
            int widthDp = (int)(dm.widthPixels /dm.density);
            if(widthDp>=800)  mode_selector.getLayoutParams().width = width_right;

            if(widthDp<=750)
             width_left+=mode_selector.getLayoutParams().width  ;


            // Bitmap height is the screen height minus title bar, status bar and the top tab row.
            eho_plotter.SetBitmapSize(dm.widthPixels -width_right-2, dm.heightPixels -title_bar_height -StatusBarHeight-top_tab.getHeight());

            // When a scan mode was restored from preferences, the history is sized to the
            // plotter's scan length now that the bitmap size is known.
            if(OscProp.B_scan_mode)
                ehogram_collector.Resize(eho_plotter.GetBScanViewLength());
            else
            if(OscProp.Ampl_scan_mode)
                ehogram_collector.Resize(eho_plotter.GetAmplScanViewLength());

            // Free top-bar width: screen width minus the summed controls and a constant 47 px.
            base_width_left = dm.widthPixels-width_left ;
            base_width_left -= 47;

            final View mainLayOut = findViewById(R.id.main_layout);
            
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
            // TextViewTime2 is looked up only on screens of 930 dp or more.
            if(widthDp>=930)
                TextViewTime2=(TextView)findViewById(R.id.time_value2);
            else
                TextViewTime2=null;

            thick_in_line = widthDp >= 1100;
            width_left = base_width_left;
        
            // Each visible gate button of the current unit takes one button width from the
            // indicator room.
            for(int i=0;i<dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].num_strb;i++)
             width_left-=strob_button[0].getWidth();

            // The DAC/DGS dB field is allowed only when ARK or DGS is on.
            IndProp.ApplyVisibility(TextViewAmpl, TextViewDb,TextViewTime, TextViewTime2, TextViewY, TextViewX, TextViewThick,TextViewDbDAC,
                    (dev_par.par_dop.ark.on_ark ==1|| dev_par.par_dop.dgs.dgs_on==1), width_left, thick_in_line); //устанавлтвает видимость

            // The spacer gets the right column's width plus 2 px.
            final View set_bar1 = findViewById(R.id.space_set_bar1);
            ViewGroup.LayoutParams params = set_bar1.getLayoutParams();
            params.width = width_right + 2;
            set_bar1.setLayoutParams(params);
            // update is true, so the seek bar starts on the default parameter of the restored tab.
            SetSelectedTab(selected_tab, true);

            params = ImView.getLayoutParams();
            params.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height  = ViewGroup.LayoutParams.WRAP_CONTENT;

            ImView.setLayoutParams(params);

            // The image view displays the plotter's bitmap object; PlotEhogaram draws into it
            // later.
            ImView.setImageBitmap(eho_plotter.bitmap);

            View.OnTouchListener listen = new MainViewTouchListener();
            ImView.setOnTouchListener(listen);

            // Hides the soft keyboard for the main layout's window.
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(
                             Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(
                    findViewById(R.id.main_layout).getWindowToken(), 0);

            // Starts the 200 ms MESSAGE_TIMED repeat. Each tick re-posts itself for as long as
            // inputHandler lives, and ProcessTimer does nothing unless the setter is active.
            inputHandler.sendMessageDelayed(inputHandler.obtainMessage(MESSAGE_TIMED), incrimentator_timmeout);

            // Autoconnect with the mode and addresses restored in onCreate: Bluetooth only with a
            // saved address, USB always searches, and UDP only with a saved IP.
            switch (connect_mode) {
                case CONNECT_MODE_BT:
                    if(!device_address.isEmpty()) {
                        BluetoothConnection.connect(device_address);
                        last_devise_name = BluetoothConnection.GetDeviceName();
                       }
                   break;
                case CONNECT_MODE_USB:
                      USBConnection.SearchForDevice();
                    break;
                 case CONNECT_MODE_WIFI:
                    if(!device_ip.isEmpty()) {
                        UDPconnection.SetIPaddr(device_ip);
                        UDPconnection.start();
                     }
                 break;
            }


            // The scenario provider and the report processor are created last; the button and
            // spinner handlers wired above only use them when pressed.
            scenario = new ScenarioProvider(myAct);
            scenario.SetInfoVisibility(scen_info_hidden);

            report_proc = new ReportScenarioProcessor(myAct);
            report_proc.FromPreferences(getSharedPreferences("Velograph II", Context.MODE_PRIVATE));
        }
    };

    /**
     * Seek bar setter: holding it starts a repeat that applies an accelerating step (see
     * ProcessTimer) to the parameter named by currSetterParam, and releasing it puts the bar back
     * in the middle.
     */
    private SeekBar.OnSeekBarChangeListener listener
            = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
            // A stop still pending from an earlier quick release is cancelled so this touch keeps
            // the setter active.
            inputHandler.removeMessages(MESSAGE_TIMED_STOP);
            currSetterActive = true;
            // first_click makes the immediate ProcessTimer call below step by exactly one unit in
            // the bar's direction; later ticks accelerate.
            first_click = true;
            inputHandler.removeMessages(MESSAGE_TIMED);
            ProcessTimer();
            // The repeat restarts so the next tick comes a full 200 ms after the touch.
            inputHandler.sendMessageDelayed(inputHandler.obtainMessage(MESSAGE_TIMED), incrimentator_timmeout);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
            // first_click is still set when no step was applied since the touch. Then a
            // MESSAGE_TIMED_STOP is posted for 300 ms later, whose handler calls ProcessTimer and
            // clears currSetterActive; otherwise currSetterActive is cleared at once.
            if (first_click)
            {
                inputHandler.removeMessages(MESSAGE_TIMED_STOP);
                inputHandler.sendMessageDelayed(inputHandler.obtainMessage(MESSAGE_TIMED_STOP), 300L);
            }
            else currSetterActive = false;
            //вернуть ползунок в среднее положение
            seekBarSetter.setProgress(50);
        }

        // Progress changes are read by the timer ticks, not here.
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
        }
    };

    /**
     * Builds everything that does not depend on measured views: parameters, services, plotting
     * objects and scenarios, restored from the "Velograph II" preferences. View wiring is deferred
     * to InitEhogramImage, posted near the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Locks the screen to landscape and keeps it on while this window is visible.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.main_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dev_par = new DeviceParams();


        // All three services share mHandler, so their state changes and replies reach the same
        // IncomingHandlerCallback whichever service is current.
        mHandler = new Handler(new IncomingHandlerCallback());

        BluetoothConnection = new BluetoothConnectionService(mHandler);
        USBConnection = new USBConnectionService(this, mHandler);
        UDPconnection = new UDPConnectionService(mHandler);
        // Bluetooth is the default here and is replaced from preferences further down.
        connect_mode = CONNECT_MODE_BT; //Bluetooth
        currentConnection = BluetoothConnection;

        OscProp = new EhogramProperties();
        ehogram = new EhogramData();
        ehogram_collector = new EhogramCircleCollector();
        ehogr_envelop  = new EhogramEnvel();

        IndProp = new IndicatorProperties();
        save_result = new SaveResultProperties();

        // Mode 0 is MODE_PRIVATE, the same file onStop writes.
        SharedPreferences prefs = getSharedPreferences("Velograph II", 0);
        OscProp.FromPreferences(prefs);
        IndProp.FromPreferences(prefs);
        save_result.FromPreferences(prefs);


        saved_dev_par = new DeviceParams();


        // Three plot slots shared with DGSCalc and passed to every PlotEhogaram and PrintToFile
        // call.
        DGSplots = new DGSPlotData[3];
        for (int k=0; k<3; ++k)
        {
            DGSplots[k] = new DGSPlotData();
        }
        // DGSCalc is given this dev_par instance and the DGSplots array.
        DGSCalc = new DGSCalculator(dev_par, DGSplots);

        // myAct is set before InitEhogramImage is posted; the listeners created there use it as
        // the activity context.
        myAct = this;

        eho_plotter = new EhogrammPlotter();
        eho_plotter.SetOscProperties(OscProp);

        //get string resource
        Resources res = getResources();
        // Unit strings are stored on the plotter and reused for every indicator text in this
        // class.
        eho_plotter.s_mks = res.getString(R.string.s_mks);
        eho_plotter.s_mm = res.getString(R.string.s_mm);
        eho_plotter.s_mm2 = res.getString(R.string.s_mm2);
        eho_plotter.s_dB = res.getString(R.string.s_dB);

        // Arms the one-shot initialisation. The post runs InitEhogramImage after onCreate has
        // returned, so the mode, address, IP and tab loaded after it are already set when it
        // autoconnects and selects the tab.
        not_inited = false;

        findViewById(R.id.main_layout).post(InitEhogramImage);

        // Any stored value other than the three modes selects the Bluetooth service.
        connect_mode = prefs.getInt("connect_mode",CONNECT_MODE_BT);
        switch (connect_mode)
        {
            case CONNECT_MODE_BT:
                currentConnection = BluetoothConnection;
                break;
            case CONNECT_MODE_USB:
                currentConnection = USBConnection;
                break;
            case CONNECT_MODE_WIFI:
                currentConnection = UDPconnection;
                break;
            default:
                currentConnection = BluetoothConnection;
        }
        device_address = prefs.getString("device_address","");
        // Preference fallbacks: no Bluetooth address, and a constant default IP for UDP.
        device_ip = prefs.getString("device_ip","192.168.33.100");

        // The probe name and the selected tab are kept across launches; InitEhogramImage applies
        // the tab.
        dev_par.probe_name = prefs.getString("preobr_name",dev_par.probe_name);
        selected_tab = prefs.getInt("selected_tab",selected_tab);

        // Each scenario reads its own saved settings; onStop writes them back with ToEditor in a
        // matching list.
        auto_thick_scen = new AutoThickScenario(res);
        auto_thick_scen.FromPreferences(prefs);

        semiauto_thick_scen =  new SemiAutoThickScenario(res);
        semiauto_thick_scen.FromPreferences(prefs);

        semiauto_vrch_scen = new SemiAutoVRChScenario(res);
        semiauto_vrch_scen.FromPreferences(prefs);

        auto_calibr_V2_scen =  new AutoCalibrV2Scenario(res);
        auto_calibr_V2_scen.FromPreferences(prefs);

        semiauto_calibr_V2_scen =  new SemiAutoCalibrV2Scenario(res);
        semiauto_calibr_V2_scen.FromPreferences(prefs);

        semiauto_gener_dac_scen =  new SemiAutoGenerDACScenario(res);
        semiauto_gener_dac_scen.FromPreferences(prefs);

        auto_calibr_so3so2_scen =  new AutoCalibrSO3SO2Scenario(res);
        auto_calibr_so3so2_scen.FromPreferences(prefs);

        semiauto_calibr_so3so2_scen =  new SemiAutoCalibrSO3SO2Scenario(res);
        semiauto_calibr_so3so2_scen.FromPreferences(prefs);

        semiauto_calibr_AWS_scen =  new SemiAutoCalibrAWSScenario(res);
        semiauto_calibr_AWS_scen.FromPreferences(prefs);


        auto_calibr_DGS_scen = new AutoCalibrDGSScenario ( res );
        // The DGS calibration scenario works on the activity's DGSCalc.
        auto_calibr_DGS_scen.DGSCalc = DGSCalc;
        auto_calibr_DGS_scen.FromPreferences(prefs);

        scen_info_hidden = prefs.getBoolean("hide_scen_info",scen_info_hidden);

        // Created last; InitEhogramImage, which runs later, asks it whether to add the GNSS
        // spinner entry.
        location_proc = new LocationProcessor(this);
    }

    /**
     * Gives each gate button the colour OscProp uses for that gate.
     */
    void SetNewStrobsColors()
    {
        for (int i=0; i<4; ++i)
            strob_button[i].SetCurrentColor
                    (OscProp.StrobColor[i].getColor());
    }

    /**
     * Checks the button of curr_strob and unchecks the other visible ones. Buttons beyond the
     * visible count are left untouched, since ApplyGateNumber hides them.
     */
    void SetCurrGate()
    {
        DeviceParams.par_us_t u =
                dev_par.par_trk.takts[dev_par.par_dop.curr_tact]
                        .uss[dev_par.par_dop.curr_us];
        int strb_to_set = u.num_strb;
        // With FLAG_STRB_THICK_ON set in on_strb_link, all four gates are shown regardless of
        // num_strb.
        if (( u.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON ) != 0)
            strb_to_set = 4;

        for (int i=0; i<strb_to_set; ++i)
        {
            if (i == dev_par.par_dop.curr_strob)
                strob_button[i].setChecked(true);
            else
                strob_button[i].setChecked(false);
        }
    }

    /**
     * Brings gate buttons and indicator room in line with the current unit's gate count and
     * returns true when the visible count changed. In thickness mode all four gates show;
     * otherwise num_strb gates are switched on and the rest off, and a selected gate that is now
     * hidden is moved to the last shown one through a CHNG_NSTRB message.
     */
    boolean ApplyGateNumber()
    {
        DeviceParams.par_us_t u =
                dev_par.par_trk.takts[dev_par.par_dop.curr_tact]
                        .uss[dev_par.par_dop.curr_us];

        boolean linked = (( u.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON ) != 0);

        // Example: num_strb 2 without the thickness flag gives 2; with FLAG_STRB_THICK_ON the
        // count is 4 whatever num_strb holds.
        int new_strob_count = linked ? 4 : u.num_strb;
        // With an unchanged count nothing is rebuilt; only the checked button is refreshed.
        if (strob_count != new_strob_count)
        {
            strob_count = new_strob_count;


            //инициализация состояния строб
            if (!linked)
            {
                // on_strb is written for all four gates, on from gate 0 up to the count and off
                // after it; CalculateCurrStrobNum derives num_strb back from this same run.
                for (int i=0; i<u.num_strb; ++i)
                    u.strb[i].on_strb = 1;
                for (int i=u.num_strb; i<4; ++i)
                    u.strb[i].on_strb = 0;
            }

            // Each shown gate button takes one button width from the indicator room.
            int base_width_left1 = base_width_left;
            for (int i=0; i<strob_count; ++i)
            {
                strob_button[i].setVisibility(View.VISIBLE);
                base_width_left1 -= strob_button[0].getWidth();
            }

            for (int i=strob_count; i<4; ++i)
                strob_button[i].setVisibility(View.GONE);
            IndProp.ApplyVisibility( TextViewAmpl, TextViewDb,
                    TextViewTime, TextViewTime2,
                    TextViewY, TextViewX, TextViewThick, TextViewDbDAC,
                    (dev_par.par_dop.ark.on_ark == 1
                            || dev_par.par_dop.dgs.dgs_on == 1 ),
                    base_width_left1, thick_in_line);

            //если число строб уменьшилось и текущая строба была одной из скрывающихся,
            //то перейти на последний оставшийся строб
            if (!linked && dev_par.par_dop.curr_strob >= u.num_strb)
                inputHandler.sendMessage
                        (   inputHandler.obtainMessage
                                (DeviceParams.CHNG_NSTRB,
                                        INPUT_MESSAGE_INT, u.num_strb-1) );
            // SetCurrGate runs now, before the queued CHNG_NSTRB message changes curr_strob; that
            // handler calls SetCurrGate again.
            SetCurrGate();

            // Callers raise CHNG_NUMSTRB only when this returns true.
            return true;
        }
        SetCurrGate();
        return false;
    }

    /**
     * A tap on the already selected gate opens the gate-count menu, anchored on the first button;
     * a tap on any other gate selects it through inputHandler, which also flags CHNG_NSTRB.
     */
    void ProcessGateSelection(View v, int index)
    {
        if (dev_par.par_dop.curr_strob == index)
        {
            //показать контекстное меню стробов

            DeviceParams.par_us_t u =
                    dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
            PopupMenu popup = new PopupMenu(v.getContext(),strob_button[0]);

            popup.setOnMenuItemClickListener(gatenumber_listener);
            popup.inflate(R.menu.gate_number_menu);
            Menu m = popup.getMenu();
            // Items 0 to 3 are the gate counts, item 4 follows FLAG_STRB_LINK_ON and item 5 follows
            // FLAG_STRB_THICK_ON of on_strb_link; this depends on the order in gate_number_menu.
            if ((u.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0)
            {
                // In thickness mode the count entries are hidden, since the count is then four.
                for (int i=0; i<4; ++i)
                    m.getItem(i).setVisible(false);
                m.getItem(5).setChecked(true);
            }
            else
            {
                // With DGS on the thickness entry is hidden; turning DGS on also clears that flag
                // in the input handler.
                if (dev_par.par_dop.dgs.dgs_on == 1)
                    m.getItem(5).setVisible(false);

                // Checks the entry for the current count, e.g. num_strb 3 checks item 2.
                m.getItem(u.num_strb-1).setChecked(true);
                m.getItem(5).setChecked(false);
            }
            // The linked entry is a check item mirroring FLAG_STRB_LINK_ON.
            m.getItem(4).setChecked(((u.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0));
            popup.show();
        }
        else
        {
            // arg2 carries the gate index; InputHandlerCallback handles it as CHNG_NSTRB.
            inputHandler.sendMessage
                    (inputHandler.obtainMessage
                            (DeviceParams.CHNG_NSTRB, INPUT_MESSAGE_INT, index));
        }

    }

    /**
     * Gate menu: the four count items set num_strb, gate_linked toggles the gain link and
     * thick_gate toggles thickness mode. Each result is ORed into change_flag for the next upload.
     */
    private PopupMenu.OnMenuItemClickListener gatenumber_listener
            = new PopupMenu.OnMenuItemClickListener()
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            DeviceParams.par_us_t u =
                    dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

            int id = item.getItemId();
            if (id == R.id. gate_number_is_1)
            {
                u.num_strb = 1;
                // num_strb is set first because ApplyGateNumber reads it; CHNG_NUMSTRB is raised
                // only when the visible count changed, so choosing the current count uploads
                // nothing.
                if (ApplyGateNumber())  //если изменилось число видимых строб
                    dev_par.change_flag |= DeviceParams.CHNG_NUMSTRB;
                return true;
            }
            else if (id == R.id. gate_number_is_2)
            {
                u.num_strb = 2;
                if (ApplyGateNumber())
                    dev_par.change_flag |= DeviceParams.CHNG_NUMSTRB;
                return true;
            }
            else if (id == R.id. gate_number_is_3)
            {
                u.num_strb = 3;
                if (ApplyGateNumber())
                    dev_par.change_flag |= DeviceParams.CHNG_NUMSTRB;
                return true;
            }
            else if (id == R.id. gate_number_is_4)
            {
                u.num_strb = 4;
                if (ApplyGateNumber())
                    dev_par.change_flag |= DeviceParams.CHNG_NUMSTRB;
                return true;
            }
            else if (id == R.id. gate_linked)
            {
                // Turning the link on stores, for each gate, the current gain and threshold in
                // strb_link; later gain changes rescale thresholds from that pair. Turning it off
                // leaves the thresholds where they are.
                if ((u.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) == 0)
                {
                    u.on_strb_link |= DeviceParams.FLAG_STRB_LINK_ON;
                    for (int i=0; i<4; ++i)
                    {
                        // All four gates take the unit's gain as base, e.g. kus 40 and threshold
                        // 100 are stored as link_kus 40 and link_por 100.
                        u.strb_link[i].link_kus = u.kus;
                        u.strb_link[i].link_por = u.strb[i].por;
                    }
                }
                else u.on_strb_link &= ~DeviceParams.FLAG_STRB_LINK_ON;
                dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
                return true;
            }
            else if (id == R.id. thick_gate)
            {
                // The check and menu code use FLAG_STRB_THICK_ON, the second-lowest bit.
                u.on_strb_link ^= DeviceParams.FLAG_STRB_THICK_ON; //инверсия бита 2 в on_strb_link
                // Thickness mode changes the visible count (to four, or back to num_strb), so
                // buttons and indicator room are rebuilt.
                ApplyGateNumber();
                if (dev_par.par_loaded && selected_tab == GATES_TAB)
                    gate_prop.SetDeviceProperties();
                // Switching thickness mode on also turns on the delta/thickness indicator if it
                // was hidden and reapplies the layout so the field appears.
                if (((u.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) && (!IndProp.ShowDeltaTimeCoord))
                {
                    IndProp.ShowDeltaTimeCoord = true;
                    int base_width_left1 = base_width_left;
                    for (int i=0; i<dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].num_strb; ++i)
                        base_width_left1 -= strob_button[0].getWidth();
                    IndProp.ApplyVisibility( TextViewAmpl, TextViewDb,
                                             TextViewTime, TextViewTime2,
                                             TextViewY, TextViewX, TextViewThick, TextViewDbDAC,
                                             (dev_par.par_dop.ark.on_ark == 1
                                              || dev_par.par_dop.dgs.dgs_on == 1 ),
                                             base_width_left1, thick_in_line);
                }
                // Both link toggles raise CHNG_LINKSTRB, whether or not the visible count changed.
                dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
                return true;
            }
            return false;
        }
    };


    /**
     * Y axis unit menu: axis_y_persents sets mode 0 and axis_y_dB mode 1. Only dev_par changes
     * here; no view is refreshed.
     */
    private PopupMenu.OnMenuItemClickListener axis_y_sel_listener
            = new PopupMenu.OnMenuItemClickListener()
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            int id = item.getItemId();
            if (id == R.id. axis_y_persents)
            {
                dev_par.par_dop.axis_y_mode = 0;
                // Both axis listeners raise CHNG_AXIS_DIAL for any axis unit change.
                dev_par.change_flag |= DeviceParams.CHNG_AXIS_DIAL;
                return true;
            }
            else if (id == R.id. axis_y_dB)
            {
                dev_par.par_dop.axis_y_mode = 1;
                dev_par.change_flag |= DeviceParams.CHNG_AXIS_DIAL;
                return true;
            }
            return false;
        }
    };

    /**
     * X axis unit menu: axis_x_mks sets mode 0, axis_x_y_mm mode 1 and axis_x_x_mm mode 2. Besides
     * flagging CHNG_AXIS_DIAL it refreshes the unit-dependent fields of the shown tab, and the
     * typed-value conversions in InputHandlerCallback switch on this same mode.
     */
    private PopupMenu.OnMenuItemClickListener axis_x_sel_listener
            = new PopupMenu.OnMenuItemClickListener()
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            int id = item.getItemId();
            if (id == R.id.axis_x_mks)
            {
                dev_par.par_dop.axis_x_mode = 0;
                dev_par.change_flag |= DeviceParams.CHNG_AXIS_DIAL;

                // Only the visible tab is refreshed here; the others reload their fields when
                // SetSelectedTab shows them with parameters loaded.
                if (selected_tab == SCANING_TAB)
                {
                    scan_prop.SetUnits();
                    scan_prop.SetRazvertka();
                    scan_prop.ApplyUnits();
                }
                else if (selected_tab == GATES_TAB)
                {
                    gate_prop.SetGateBeg();
                    gate_prop.SetGateEnd();
                    gate_prop.ApplyUnits();
                }
                else if (selected_tab == DAC_TAB)
                {
                    dac_prop.SetDACtime();
                    dac_prop.ApplyUnits();
                }
                return true;
            }
            else if (id == R.id.axis_x_y_mm)
            {
                dev_par.par_dop.axis_x_mode = 1;
                dev_par.change_flag |= DeviceParams.CHNG_AXIS_DIAL;

                if (selected_tab == SCANING_TAB)
                {
                    scan_prop.SetUnits();
                    scan_prop.SetRazvertka();
                    scan_prop.ApplyUnits();
                }
                else if (selected_tab == GATES_TAB)
                {
                    gate_prop.SetGateBeg();
                    gate_prop.SetGateEnd();
                    gate_prop.ApplyUnits();
                }
                else if (selected_tab == DAC_TAB)
                {
                    dac_prop.SetDACtime();
                    dac_prop.ApplyUnits();
                }
                return true;
            }
            else if (id == R.id.axis_x_x_mm)
            {
                dev_par.par_dop.axis_x_mode = 2;
                dev_par.change_flag |= DeviceParams.CHNG_AXIS_DIAL;

                if (selected_tab == SCANING_TAB)
                {
                    scan_prop.SetUnits();
                    scan_prop.SetRazvertka();
                    scan_prop.ApplyUnits();
                }
                else if (selected_tab == GATES_TAB)
                {
                    gate_prop.SetGateBeg();
                    gate_prop.SetGateEnd();
                    gate_prop.ApplyUnits();
                }
                else if (selected_tab == DAC_TAB)
                {
                    dac_prop.SetDACtime();
                    dac_prop.ApplyUnits();
                }
                return true;
            }

            return false;
        }
    };


    /**
     * Amplitude-scan share menu: the four items set the fraction of the view used by the amplitude
     * scan (0.75, 0.5, 0.25, 0.1); any other item leaves part at 0 and turns the amplitude scan
     * off.
     */
    private PopupMenu.OnMenuItemClickListener ampl_scan_part_sel_listener
            = new PopupMenu.OnMenuItemClickListener()
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            int id = item.getItemId();
            float part = 0;
            if (id == R.id. ampl_part_75)
                part = 0.75f;
            else
            if (id == R.id. ampl_part_50)
                part = 0.5f;
            else
            if (id == R.id. ampl_part_25)
                part = 0.25f;
            else
            if (id == R.id. ampl_part_10)
                part = 0.1f;

            // Turning the scan off recomputes the plot size; with parameters loaded it redraws at
            // once, otherwise it only reapplies OscProp.
            if (part == 0)
            {
                OscProp.Ampl_scan_mode = false;
                eho_plotter.RecalcPixmapDim ();
                if (dev_par.par_loaded)
                    eho_plotter.PlotEhogaram
                            (dev_par, ehogram, ehogr_envelop, DGSplots, ehogram_collector);
                else eho_plotter.SetOscProperties(OscProp);
                return true;
            }
            else eho_plotter.SetAmplScanPart(part);

            return true;
        }
    };


    /**
     * Lets DAC point dragging be switched on from outside; SetSelectedTab clears it on every tab
     * change.
     */
    public void SetDacEditing(boolean b)
    {
        eho_plotter.dac_editing = b;
    }


    /**
     * Set by the first entry into connection state 4 while a thickness request is outstanding and
     * cleared by a thickness reply with data; a second such entry before a good reply turns
     * thickness mode off.
     */
    boolean thick_already_faulty = false;

    /**
     * Polls Wi-Fi state before starting UDP on a Wi-Fi direct connection; see connectDevice.
     */
    private WiFiConnectChecker wifi_timed_conn = new WiFiConnectChecker();
	
	// Отображение табов
	private void SetVisibleTab(int tab) {
		// For tab values 0 to 9 exactly one panel ends up visible; any other value hides all ten.
		generator_tab.setVisibility(tab == GENERATOR_TAB ? View.VISIBLE : View.GONE); // Отображение таба "Генератор"
		scaning_tab.setVisibility(tab == SCANING_TAB ? View.VISIBLE : View.GONE);// Отображение таба "Сканирование"
		probe_tab.setVisibility(tab == PROBE_TAB ? View.VISIBLE : View.GONE);// Отображение таба "Преобразователь"
		object_tab.setVisibility(tab == OBJECT_TAB ? View.VISIBLE : View.GONE);// Отображение таба "Объект контроля"
		gates_tab.setVisibility(tab == GATES_TAB ? View.VISIBLE : View.GONE);// Отображение таба "Строб"
		aws_tab.setVisibility(tab == AWS_TAB ? View.VISIBLE : View.GONE);// Отображение таба "АСД"
		tvg_tab.setVisibility(tab == TVG_TAB ? View.VISIBLE : View.GONE);// Отображение таба "ВРЧ"
		dac_tab.setVisibility(tab == DAC_TAB ? View.VISIBLE : View.GONE);// Отображение таба "АРК"
		dgs_tab.setVisibility(tab == DGS_TAB ? View.VISIBLE : View.GONE);// Отображение таба "ДГС"
		setting_tab.setVisibility(tab == SETTING_TAB ? View.VISIBLE : View.GONE);// Отображение таба "Настройки"
	}
	
	/**
	 * State of the current service, or 0 once onDestroy has emptied currentConnection.
	 */
	public int GetConnectionState() {
		if (currentConnection != null)
			return currentConnection.getState();
		else
			return 0;
	}
	

	/**
	 * Функция устанавливает активный таб (обновляет его визуально и, если параметры прибора загружены, загружает в проприети свои параметры)
	 * @param tab - номер таба который необходимо отобразить на экране
	 * @param update - флаг необходимости выбрать параметр для ползунка
	 */
	private void SetSelectedTab(int tab, boolean update)
	{
		// Защита от вызова до инициализации активити
		if(generator_tab == null ) return;

		// Dragging of TVG and DAC points is turned off on every tab change; only the TVG case
		// turns its editing back on.
		eho_plotter.vrch_editing = false;	// Режим редактирования ВРЧ
		eho_plotter.dac_editing = false;	// Режим редактирования АРК
		
		// Отображаемый таб
		switch(tab)
		{
		case GENERATOR_TAB:
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			// For tabs 0 to 6 the spinner position equals the tab index, so no shift is needed.
			mode_selector.setSelection(selected_tab);
			// Fields are filled from dev_par only when parameters are loaded; before that the tab
			// keeps its defaults.
			if( dev_par.par_loaded) gen_prop.SetDeviceProperties();	// Генератор

			// update is true only when the tab really changes; then the seek bar goes back to the
			// tab's default parameter, gain here.
			if (update) currSetterParam = DeviceParams.CHNG_KUS;
			break;
			
		case SCANING_TAB:
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) scan_prop.SetDeviceProperties();// Сканирование

			if (update) currSetterParam = DeviceParams.CHNG_KUS;
			break;
			
		case PROBE_TAB:
			selected_tab = tab;
			SetVisibleTab(selected_tab);	
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) probe_prop.SetDeviceProperties();// Преобразователь
			else probe_prop.SetProbeName();

			if (update) currSetterParam = DeviceParams.CHNG_KUS;
			break;
			
		case OBJECT_TAB:
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) object_prop.SetDeviceProperties();// Объект контроля

			if (update) currSetterParam = DeviceParams.CHNG_KUS;
			break;
			
		case GATES_TAB:
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) gate_prop.SetDeviceProperties();// Строб

			if (update) currSetterParam = DeviceParams.CHNG_KUS;
			break;
			
		case TVG_TAB:
			selected_tab = TVG_TAB;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) tvg_prop.SetDeviceProperties();	// ВРЧ
			else tvg_prop.SetTVGon();	// Принудительно взводим только если локатор не подключен
			// Enables dragging TVG points on the echogram while this tab is shown.
			eho_plotter.vrch_editing = true;

			if (update) currSetterParam = DeviceParams.CHNG_KUS;
			break;
			
		case DAC_TAB:
			selected_tab = DAC_TAB;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			// On the DAC tab the seek bar starts on the DAC point time rather than gain.
			if (update) currSetterParam = DeviceParams.EX_CHNG_ARK_T;
			if( dev_par.par_loaded) dac_prop.SetDeviceProperties();		// АРК
			else dac_prop.SetDACon();// Принудительно взводим только если локатор не подключен
				
			break;
			
		case AWS_TAB:
			// AWS exists only when VERSION_AWS_FLAG of par_version is set; otherwise the TVG tab (5) is shown
			// instead.
			if ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0) {
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) aws_prop.SetDeviceProperties( );// АСД
			else aws_prop.SetInitProp( );
				
			if (update) currSetterParam = DeviceParams.CHNG_KUS;
			}
			else SetSelectedTab(TVG_TAB, update);
			break;
			
		case DGS_TAB:
			// DGS exists only when VERSION_DGS_FLAG of par_version is set; otherwise the TVG tab (5) is shown
			// instead.
			if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0) {
				selected_tab = tab;
				SetVisibleTab(selected_tab);
				// Example: DGS tab 8 with no AWS entry is spinner position 7.
				int position = selected_tab;
				// The spinner has no AWS entry when VERSION_AWS_FLAG is clear, so DGS moves up one position.
				if((dev_par == null) || ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) == 0)) position--;
				
				mode_selector.setSelection(position);
				if( dev_par.par_loaded) dgs_prop.SetDeviceProperties();// ДГС
				else dgs_prop.SetInitProp( ); 
	
				if (update) currSetterParam = DeviceParams.CHNG_KUS;
			}
			else SetSelectedTab(TVG_TAB, update);
			break;
			
		case SETTING_TAB:
			selected_tab = SETTING_TAB;
			SetVisibleTab(selected_tab);
			// Example: settings tab 9 with neither AWS nor DGS is position 7, and with only DGS
			// position 8.
			int position = selected_tab;
			if(dev_par == null) position -= 2;
			else {
				if((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) == 0) position--;
				if((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) == 0) position--;
			}
			mode_selector.setSelection(position);
			if( dev_par.par_loaded) set_prop.SetDeviceProperties();	// Настройки
			
			if (update) currSetterParam = DeviceParams.CHNG_KUS;
			break;
		}
	}

	/**
	 * Функция проверки значения точки ВРЧ: значение ограничивается соседними точками (с отступом на 1)
	 * и диапазоном от 0 до 10500, чтобы точки оставались отсортированными по порядку
	 * @param  newValue - новое значение ВРЧ для точки
	 * @return значение которое нам подходит и будет установлено в массив
	 */
	int checkNewVrchValue(int newValue)
	{
		DeviceParams.par_vrch_t vrch = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].vrch;

		// Example: with times {0, 100, 300} and point 1 selected, 350 becomes 299 and -5 becomes
		// 1. The first point is only kept at 0 or above and the last at 10500 or below.
		if(dev_par.par_dop.curr_pvrch != 0)
		{
			if(newValue <= vrch.time[dev_par.par_dop.curr_pvrch-1])
				newValue = vrch.time[dev_par.par_dop.curr_pvrch-1]+1;
		}

		else
		{
			if(newValue < 0)
				newValue = 0;
		}
		if(dev_par.par_dop.curr_pvrch < vrch.num_p - 1)
		{
			if(newValue >= vrch.time[dev_par.par_dop.curr_pvrch+1])
				newValue = vrch.time[dev_par.par_dop.curr_pvrch+1]-1;
		}
		else
		{
			if(newValue > 10500)
				newValue = 10500;
		}
		return newValue;
	}

	/**
	 * Same as above but for ARK
	 */
	int checkNewDACValue(int newValue)
	{
		// Uses ark.curr_p and ark.num_p in place of the TVG counters, e.g. a value for the last
		// point is only capped at 10500.
		DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
		if(ark.curr_p != 0)
		{
			if(newValue <= ark.time[ark.curr_p-1])
				newValue = ark.time[ark.curr_p-1]+1;
		}
		else
		{
			if(newValue < 0)
				newValue = 0;
		}
		if(ark.curr_p < ark.num_p - 1)
		{
			if(newValue >= ark.time[ark.curr_p+1])
				newValue = ark.time[ark.curr_p+1]-1;
		}
		else
		{
			if(newValue > 10500)
				newValue = 10500;
		}
		return newValue;
	}
	
	/**
	 * Inverse of the spinner listener's mapping: turns a tab number into its spinner position.
	 * Tabs after DAC lose one position for each absent AWS or DGS entry, so tab 9 becomes 7 with
	 * neither flag and tab 8 becomes 7 without AWS; values above 9 are first capped to the
	 * settings tab.
	 */
	private int TabPosToAdapterPos(int currPozition)
	{
		int position = currPozition;

		if(position > SETTING_TAB ) position = SETTING_TAB;		// На всякий случай чтоб не вылетало никогда

		if(position > DAC_TAB )
		{
			if(dev_par == null)
				position -= 2;
			else {
				if((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) == 0) position--;
				if((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) == 0) position--;
			}
		}
		return position;
	}

	
	/**
	 * Функция проверки всех точек ВРЧ: если время точки не больше времени предыдущей,
	 * оно устанавливается на 1 больше предыдущего
	 * @param vrch - ссылка на массив значений ВРЧ
	 * @return true в случае если значения были скорректированы false - в случае если значения не меняли
	 */
	boolean CheckAndCorrectAllVRChTime(DeviceParams.par_vrch_t vrch)
	{
		boolean changed = false;
		// One forward pass is enough because each corrected time is the base for the next: {0,
		// 100, 100, 50} becomes {0, 100, 101, 102}.
		for (int i=0; i<vrch.num_p-1; i++)
		{
			if(vrch.time[i+1] <= vrch.time[i])
			{
				vrch.time[i+1] = (char)(vrch.time[i] + 1);
				changed = true;
			}
		}
		return changed;
	}
	/**
	 * Same as above but for ARK
	 */
	boolean CheckAndCorrectAllDACTime(DeviceParams.par_ark_t ark)
	{
		// Same pass over the DAC times, e.g. {200, 150} becomes {200, 201}.
		boolean changed = false;
		for (int i=0; i<ark.num_p-1; i++)
		{
			if(ark.time[i+1] <= ark.time[i])
			{
				ark.time[i+1] = (char)(ark.time[i] + 1);
				changed = true;
			}
		}
		return changed;
	}

		
	/**
	 * Stops the three services and drops the references the handler callbacks check;
	 * IncomingHandlerCallback returns at once while currentConnection is null, so late messages
	 * are ignored.
	 */
	@Override
	public void onDestroy() {
		BluetoothConnection.stop();
	    BluetoothConnection = null;
		USBConnection.stop();
	    USBConnection = null;
		UDPconnection.stop();
	    UDPconnection = null;
	    currentConnection = null;
	    
	    mHandler = null;
	    eho_plotter = null;
	    
		OscProp = null;
		
		dev_par = null;
		
		// Echogram buffers are cleared before their references are dropped, and the image view
		// lets go of the bitmap.
		ehogram.clear();
		ehogram = null;
		ehogram_collector.clear();
		ehogram_collector = null;
		ehogr_envelop.clear();
		ehogr_envelop = null;
		if (ImView != null) ImView.setImageBitmap(null);
		
		batarey_state = null;
		IndProp = null;
		
		// The location search is cancelled, as onStop also does.
		location_proc.cancel();
		location_proc = null;

		super.onDestroy();
	}

	// Установка состояния огибающей
	public void SetOgibState(boolean state) {
		// Switching on starts from an empty envelope and lets the next frame count (not_save
		// false); the scenario is told in both directions.
		ehogr_envelop.enabled = state;
		if (ehogr_envelop.enabled) {
			ehogr_envelop.Clear_arr();
			ehogr_envelop.not_save = false;
			ButtonOgib.setImageResource(R.drawable.ogib_on);
		}
		else
			ButtonOgib.setImageResource(R.drawable.ogib_off);
		scenario.OgibStateToggled(state);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Реакция на таймер: передаёт отклонение ползунка от середины, если оно не нулевое
	/////////////////////////////////////////////////////////////////////////////////////
	private void ProcessTimer() {
		// Deviation from the centre, -50 to +50; a bar at rest gives no step.
		int val = seekBarSetter.getProgress() - 50;
		if (val == 0) return;
		ProcessTimer(val);
	}
	
	// Accumulates the step from the setter control and applies its integer part to the selected parameter
	private void ProcessTimer(int value)
	{
		// Only acts in state STATE_CONNECTED with an active setter and a nonzero parameter id.
		if (currState != ConnectionService.STATE_CONNECTED)
			return;
		
		// currSetterActive is true only during a hold or a key step, so ticks while idle end here.
		if (!currSetterActive)
			return;
		if (currSetterParam == 0)
			return;
		
		// The first step after a touch or key press is exactly one unit in the bar's direction.
		if (first_click)
		{
			if (value >= 0)
				curr_increment = 1;
			else
				curr_increment = -1;
		}
		else
		{
			int val = Math.abs(value);
			// Later ticks add an exponential amount, (e^(0.14*|value|) - 1)*0.1. At |value| 10
			// that is about 0.31 per tick, a step roughly every fourth tick; at the full 50 it is
			// about 110 per 200 ms tick.
			double pow_val = (Math.exp(val*14.0/100.0)-1)*0.1;
			if (value >= 0)
				curr_increment += (float)(pow_val);
			else
				curr_increment -= (float)(pow_val);
		}
		
		// Fractions stay in curr_increment until they reach a whole unit.
		if (curr_increment > -1 && curr_increment < 1)
			return;
		
		// The cast truncates toward zero and keeps the sign; only this whole part is applied and
		// later removed, e.g. 2.7 applies 2 and keeps 0.7.
		int increment = (int)curr_increment;
		
		// The unit edited is the one selected by curr_tact and curr_us at this moment.
		DeviceParams.par_dop_t par_dop = dev_par.par_dop;
		DeviceParams.par_us_t par_us = dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
		
		int new_val = 0;
		// Each case clamps the new value to its range, applies it only when it differs, refreshes
		// the field on the shown tab and ORs a change bit into change_flag, which ProcessTimeout
		// later uploads.
		switch (currSetterParam)
		{
			// КУ
			case DeviceParams.CHNG_KUS:
				new_val = par_us.kus + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > DeviceParams.MAX_KUS)
						new_val = DeviceParams.MAX_KUS;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				// A value already at its limit changes nothing, so holding the bar at a limit
				// triggers no upload.
				if (new_val != par_us.kus)
				{
					// Lowering gain with the envelope on restarts the envelope, whose maxima were
					// taken at the higher gain; clean_on_recive clears it once more when the
					// upload is confirmed.
					if (ehogr_envelop.enabled && (par_us.kus > (char)new_val))
					{
						ehogr_envelop.clean_on_recive = true;
						ehogr_envelop.Clear_arr();
					}
					if (ehogr_envelop.enabled)
					{
						scenario.clean_max_val = true;
					}
					par_us.kus = (char)new_val;
					//Если строб зависит от ку то пересчиваем его
					if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0)
					{
						double por;
						// Linked gates follow gain in dB: por = link_por*10^((kus - link_kus)/20),
						// capped to 0..255. Example: link_por 100 at link_kus 40 and kus now 46
						// gives 199.
						for (int j=0; j<4; j++)
						{
							int strb_kus = par_us.kus - par_us.strb_link[j].link_kus;
							por = par_us.strb_link[j].link_por*Math.pow(10.0,(double)strb_kus/20.0);
							if (por > 255.0)
								par_us.strb[j].por = 255;
							else if (por < 0.0)
								par_us.strb[j].por = 0;
							else
								par_us.strb[j].por = (char)por;
						}
						dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
					}
					// VERSION_DGS_FLAG enables DGS handling. Plots are redrawn only when DGS is on
					// and calibrated.
					if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
					{
						DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
						if (dgs_par.dgs_on == 1 && dgs_par.dgs_calibrated == 1)
						{
							DGSCalc.ConvertToDGSPlots();
						}	
					}
					
					// Every tab shows gain, so the shown tab's gain field is refreshed; the gate
					// tab also refreshes thresholds the link may have moved.
					switch (selected_tab)
					{
					case GENERATOR_TAB: gen_prop.SetAmplitude(); 
						break;
					case SCANING_TAB: scan_prop.SetAmplitude();
						break;
					case PROBE_TAB: probe_prop.SetAmplitude(); 
						break;
					case OBJECT_TAB: object_prop.SetAmplitude();
						break;
					case GATES_TAB: gate_prop.SetAmplitude();
							if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0)
								gate_prop.SetGatePor();
						break;
					case TVG_TAB: tvg_prop.SetAmplitude();
						break;
					case DAC_TAB: dac_prop.SetDACvalue();
						break;
					case AWS_TAB:  aws_prop.SetAmplitude();
						break;
					case DGS_TAB:  dgs_prop.SetAmplitude();
					case SETTING_TAB:  set_prop.SetAmplitude();
						break;
					default:
						break;
					}
					// The setter id doubles as a change bit: for gain it is CHNG_KUS, which marks
					// the gain as changed. Ids above 0x400 carry their bit in the high part, and
					// each case sets that bit instead (e.g. EX_CHNG_T_PRISM sets CHNG_PROBE).
					dev_par.change_flag |= currSetterParam;
				}
				break;
			// Развертка
			// Begr
			case DeviceParams.CHNG_BEGR:
				// Sweep start: the end is begin + (step + 1)*128 and must stay at or below 10500.
				// Example: step 3 gives a window of 512, so begin is capped at 9988.
				new_val = par_dop.curr_begr + increment;
				if (curr_increment > 0) //прибавляем
				{
					int max_begr = 10500 - (par_dop.curr_step_r+1)*128;
					if (new_val > max_begr)
						new_val = max_begr;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_dop.curr_begr)
				{
					par_dop.curr_begr = (char)new_val;
					par_us.beg_r = par_dop.curr_begr;
					// The unit's beg_r follows par_dop.curr_begr so the value survives switching
					// units; CHNG_NUS loads it back.
					par_dop.curr_endr = (char)(par_dop.curr_begr +
                            (par_dop.curr_step_r+1)*128);
					scan_prop.SetRazvertka();
					if (ehogr_envelop.enabled)
					{
						ehogr_envelop.clean_on_recive = true;
						ehogr_envelop.Clear_arr();
						scenario.clean_max_val = true;
					}
					
					dev_par.change_flag |= currSetterParam;
					if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
					{
						DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
						if (dgs_par.dgs_on == 1 && dgs_par.dgs_calibrated == 1)
							DGSCalc.ApplyNewParams(false);
					}	
				}
				break;
			// ШАГ
			case DeviceParams.CHNG_ENDR:
				// Step changes apply only when rej_osc is 1; otherwise the case changes nothing
				// but the whole part of curr_increment is still used up.
				if (par_dop.rej_osc == 1)
				{
					new_val = par_dop.curr_step_r + increment;
					if (curr_increment > 0) //прибавляем
					{
						if (new_val > 100)
							new_val = 100;
						// The step is capped at 100 and so that begin + (step + 1)*128 stays
						// within 10500: with begin 9000 the cap is 1500/128 - 1 = 10.
						int max_razv = (10500 - par_dop.curr_begr)/128 - 1;
						if (new_val > max_razv)
							new_val = max_razv;
					}
					if (curr_increment < 0) //отнимаем
					{
						if (new_val < 0)
							new_val = 0;
					}
					if (new_val !=par_dop.curr_step_r)
					{
						par_dop.curr_step_r = (byte)new_val;
						par_us.stp_r = par_dop.curr_step_r; 
						par_dop.curr_endr = (char)(par_dop.curr_begr +
	                            (par_dop.curr_step_r+1)*128);
						scan_prop.SetRazvertka();
						
						if (ehogr_envelop.enabled)
						{
							ehogr_envelop.clean_on_recive = true;
							ehogr_envelop.Clear_arr();
							scenario.clean_max_val = true;
						}
						dev_par.change_flag |= currSetterParam;
						if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
						{
							DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
							if (dgs_par.dgs_on == 1 && dgs_par.dgs_calibrated == 1)
								DGSCalc.ApplyNewParams(false);
						}	
					}
				}
				break;
		// СТРОБИРОВАНИЕ
			case DeviceParams.EX_CHNG_BSTRB:
				byte curr_strob;
				// With FLAG_STRB_THICK_ON set, gate 0 is always edited, whatever gate is selected.
				if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0)
					curr_strob = 0;
				else
					curr_strob = par_dop.curr_strob;
				// The gate start is capped so start + length stays within 10500, e.g. length 500
				// allows starts up to 10000.
				new_val = par_us.strb[curr_strob].beg +  increment;
				if (curr_increment > 0) //прибавляем
				{
					int max_beg = 10500 -  par_us.strb[curr_strob].len;
					if (new_val > max_beg)
						new_val = max_beg;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.strb[curr_strob].beg)
				{
					par_us.strb[curr_strob].beg = (char)new_val;
					gate_prop.SetGateBeg();
					if (ehogr_envelop.enabled)
					{
						scenario.clean_max_val = true;
					}
					dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
				}
				break;
			case DeviceParams.EX_CHNG_LSTRB:
				if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0)
					curr_strob = 0;
				else
					curr_strob = par_dop.curr_strob;
				// Length is kept at 1 or more and at most 10500 minus the start.
				new_val = par_us.strb[curr_strob].len + increment;
				if (curr_increment > 0) //прибавляем
				{
					int max_len = 10500 - par_us.strb[curr_strob].beg;
					if (new_val > max_len)
						new_val = max_len;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 1)
						new_val = 1;
				}
				if (new_val != par_us.strb[curr_strob].len)
				{
					par_us.strb[curr_strob].len = (char)new_val;
					gate_prop.SetGateEnd();
					if (ehogr_envelop.enabled)
					{
						scenario.clean_max_val = true;
					}
					dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
				}
				break;
			case DeviceParams.EX_CHNG_POR:
				if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0)
					curr_strob = 0;
				else
					curr_strob = par_dop.curr_strob;
				// Thresholds use 0..255, the scale SetObtainedStrobValues shows as ampl/2.55
				// percent.
				new_val = par_us.strb[curr_strob].por + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 255)
						new_val = 255;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.strb[curr_strob].por)
				{
					// A hand-edited threshold rebases its gain link on the current gain, so later
					// gain changes scale from the new value.
					par_us.strb[curr_strob].por = (char)new_val;
					//Если существует связь при изменении порога , то она разрывается
					if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0)
					{
						par_us.strb_link[curr_strob].link_kus = par_us.kus;
						par_us.strb_link[curr_strob].link_por = par_us.strb[curr_strob].por;
						dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
					}
					gate_prop.SetGatePor();
					dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
				}
				break;
			// VRCH
			case DeviceParams.CHNG_VTIME:
				// The TVG point time is held between its neighbours by checkNewVrchValue, which
				// keeps the points in order; CHNG_VCURP is the bit raised for a point change.
				int prev_val = par_us.vrch.time[par_dop.curr_pvrch];
				new_val = prev_val +  increment;
				new_val = checkNewVrchValue(new_val);
				if (new_val != prev_val)
				{
					par_us.vrch.time[par_dop.curr_pvrch] = (char)new_val;
					tvg_prop.SetTVGdepth();
					dev_par.change_flag |= DeviceParams.CHNG_VCURP;
				}
				break;
			// VRCH KUS
			case DeviceParams.CHNG_VKUS:
				// The gain of TVG point 0 is not changed here; only the later points are editable.
				if (par_dop.curr_pvrch == 0)
					break;
				new_val = par_us.vrch.kus[par_dop.curr_pvrch] + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > DeviceParams.MAX_KUS)
						new_val = DeviceParams.MAX_KUS;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.vrch.kus[par_dop.curr_pvrch])
				{
					par_us.vrch.kus[par_dop.curr_pvrch] = (char)(new_val);
					tvg_prop.SetTVGkus();
					dev_par.change_flag |= DeviceParams.CHNG_VCURP;
				}
				break;
			// Т призмы
			case DeviceParams.EX_CHNG_T_PRISM:
				// Prism time 0..8000. A change turns ARK area mode off and drops any AWS
				// calibration, raising their bits, and DGS is reapplied with ParDependOnTprizm as
				// the ApplyNewParams flag.
				new_val = par_us.t_pr + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 8000)
						new_val = 8000;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.t_pr)
				{
					par_us.t_pr = (char)new_val;

					probe_prop.SetTPrizm();
					dev_par.change_flag |= DeviceParams.CHNG_PROBE;
					if (dev_par.par_dop.ark.ark_area_on != 0)
					{
						dev_par.par_dop.ark.ark_area_on = 0; 	
						dev_par.change_flag |= DeviceParams.CHNG_ARK;
					}
					if ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0)
					{
						if (dev_par.par_dop.aws.aws_calibrated != 0)
						{
							dev_par.par_dop.aws.aws_calibrated = 0;	
							dev_par.change_flag |= DeviceParams.CHNG_AWS;
						}
					}
					if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
					{
						DGSCalc.ApplyNewParams(DGSCalc.ParDependOnTprizm());
					}
				}
				break;
			// СКОРОСТЬ ЗВУКА
			case DeviceParams.EX_CHNG_C_SOUND:
				// Sound velocity 1..12000. Like the prism time it turns ARK area mode off and
				// drops AWS calibration, and with DGS available it passes true to ApplyNewParams.
				new_val = par_us.cc + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 12000)
						new_val = 12000;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 1)
						new_val = 1;
				}
				if (new_val != par_us.cc)
				{
					par_us.cc = (char) new_val;
					object_prop.SetCsound();
					dev_par.change_flag |= DeviceParams.CHNG_PROBE;
					if (dev_par.par_dop.ark.ark_area_on != 0)
					{
						dev_par.par_dop.ark.ark_area_on = 0; 
						dev_par.change_flag |= DeviceParams.CHNG_ARK;
					}
					if ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0)
					{
						if (dev_par.par_dop.aws.aws_calibrated != 0)
						{
							dev_par.par_dop.aws.aws_calibrated = 0;
							dev_par.change_flag |= DeviceParams.CHNG_AWS;
						}
					}
					if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
					{
						//Изменилась скорость звука - нужно пересчитать геометрию
						DGSCalc.ApplyNewParams(true);
					}
				}
				break;
			// A (угол призмы)
			case DeviceParams.EX_CHNG_ALPHA:
				// Angle in tenths of a degree, 0..900, matching the PI/1800 factor in
				// CalculateCurrCosSin. Cosine and sine are recomputed at once because coordinates
				// and typed distance conversions use them.
				new_val = par_us.alpha + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 900)
						new_val = 900;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.alpha)
				{
					par_us.alpha = (char)new_val;
					probe_prop.SetAlpha();
					CalculateCurrCosSin();
					dev_par.change_flag |= DeviceParams.CHNG_PROBE;
				}
				// The AWS and DGS checks below run each time this case is reached, also when the
				// angle was already at 0 or 900 and did not change.
				if ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0)
				{
					if (dev_par.par_dop.aws.aws_calibrated != 0)
					{
						dev_par.par_dop.aws.aws_calibrated = 0;	
						dev_par.change_flag |= DeviceParams.CHNG_AWS;
					}
				}
				if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
				{
					DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
					//Проверки на сброс угла призмы
					if (dgs_par.dgs_calibrated == 1)
					{
						// onActivityResult picks DGS modes 1 and 2 for a zero angle and 3 and 4
						// for an angled probe; moving between zero and non-zero here drops the
						// calibration and shows a toast.
						if (par_us.alpha == 0)
						{
							if (dgs_par.mode == 3 ||
								dgs_par.mode == 4)
							{
								dev_par.par_dop.dgs.dgs_calibrated = 0;
								dev_par.change_flag |= DeviceParams.CHNG_DGS;
								Toast toast = Toast.makeText(myAct, 
										getResources()
										.getString(R.string.s_dgs_calibration_lost), Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else
						{
							if (dgs_par.mode == 1 ||
								dgs_par.mode == 2)
							{
								dev_par.par_dop.dgs.dgs_calibrated = 0;
								dev_par.change_flag |= DeviceParams.CHNG_DGS;
								Toast toast = Toast.makeText(myAct, 
										getResources()
										.getString(R.string.s_dgs_calibration_lost), Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
					DGSCalc.ApplyNewParams(true);
				}
				break;
			// X OFFSET
			case DeviceParams.EX_CHNG_X_OFFSET:
				// Probe X offset 0..500; SetObtainedStrobValues subtracts x_offs*0.1 from X.
				new_val = par_us.x_offs + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 500)
						new_val = 500;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.x_offs)
				{
					 par_us.x_offs = (char)new_val;
					 probe_prop.SetXoffset();
					dev_par.change_flag |=  DeviceParams.CHNG_PROBE;
				}
				break;
			// DAC TIME
			case DeviceParams.EX_CHNG_ARK_T:
				// The DAC point time is held between its neighbours by checkNewDACValue, and any
				// change turns ARK area mode off.
				DeviceParams.par_ark_t ark_par = par_dop.ark;
				prev_val = ark_par.time[ark_par.curr_p] ;
				new_val = prev_val + increment;
				new_val = checkNewDACValue(new_val);
				if (new_val != prev_val)
				{
					ark_par.time[ark_par.curr_p] = (char)new_val;
					dac_prop.SetDACtime();
					ark_par.ark_area_on = 0; 
					dev_par.change_flag |= DeviceParams.CHNG_ARK;
					
				}
				break;
			// DAC VAL
			case DeviceParams.EX_CHNG_ARK_VAL:
				ark_par = par_dop.ark;
				// DAC point level 0..255, valid at the gain stored in ark_us; a change also turns
				// ARK area mode off.
				new_val = ark_par.ark_val[ark_par.curr_p] + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 255)
						new_val = 255;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != ark_par.ark_val[ark_par.curr_p])
				{
					ark_par.ark_val[ark_par.curr_p] = (char)new_val;
					dac_prop.SetDACvalue();
					ark_par.ark_area_on = 0; 
					dev_par.change_flag |= DeviceParams.CHNG_ARK;
					
				}
				break;
			// DAC LEVEL
			case DeviceParams.EX_CHNG_ARK_LEV:
				ark_par = par_dop.ark;
				//Нулевой уровень здесь не меняется
				if (ark_par.curr_lev > 0)
				{
					// Level k is stored at levels[k - 1] and limited to -40..40.
					new_val = ark_par.levels[ark_par.curr_lev-1] + increment;
					if (curr_increment > 0) //прибавляем
					{
						if (new_val > 40)
							new_val = 40;
					}
					if (curr_increment < 0) //отнимаем
					{
						if (new_val < -40)
							new_val = -40;
					}
					if (new_val != ark_par.levels[ark_par.curr_lev-1])
					{
						ark_par.levels[ark_par.curr_lev-1] = (byte)new_val;
						dac_prop.SetDAClevel();
						dev_par.change_flag |= DeviceParams.CHNG_ARK;
					}
				}
				break;
			// THICK
			case DeviceParams.EX_CHNG_THICK_VAL:
				// Object thickness 20..10000; SetObtainedStrobValues and GetFlawDepth fold depth
				// with thick_val*0.1.
				DeviceParams.par_thick_t thick_struct = dev_par.par_dop.thick;
				new_val = thick_struct.thick_val + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 10000)
						new_val = 10000;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 20)
						new_val = 20;
				}
				if (new_val != thick_struct.thick_val)
				{
					thick_struct.thick_val = (char)new_val;
					object_prop.SetThick();
					dev_par.change_flag |= DeviceParams.CHNG_THICK;
					
				}
				break;
			case DeviceParams.EX_CHNG_DGS_SE:
				// The three DGS setter cases do nothing until DGSCalc reports its parameters as
				// initialised.
				if (DGSCalc.ParamsInited())
					{
					DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
					int cur_val = dgs_par.curr_SE;
					new_val = cur_val + increment;
					if (curr_increment > 0) //прибавляем
					{
						// SE is kept in tenths above A1 and at most A2: with A1 1.5 and A2 6.0 the
						// range is 16..60.
						int max_val = (int)(DGSCalc.GetA2()*10);
						if (new_val > max_val)
							new_val = max_val;
					}
					else
					{
						int min_val = (int)(DGSCalc.GetA1()*10);
						if (new_val <= min_val)
							new_val = min_val + 1;
					}
					if (new_val != cur_val)
					{
						dgs_par.curr_SE = (char)new_val;
						DGSCalc.ApplySEVal();
						dgs_prop.SetSE();
						dev_par.change_flag |= DeviceParams.CHNG_DGS;
					}
				}
				break;
			case DeviceParams.EX_CHNG_DGS_KMM:
				if (DGSCalc.ParamsInited())
				{
					DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
					// KMM is limited to 0..10000 and applied through DGSCalc before its tab field
					// is refreshed.
					new_val = dgs_par.KMM + increment;
					if (curr_increment > 0) //прибавляем
					{
						if (new_val > 10000)
							new_val = 10000;
					}
					else
					{
						if (new_val < 0)
							new_val = 0;
					}
					if (new_val != dgs_par.KMM)
					{
						dgs_par.KMM = (char)new_val;
						DGSCalc.ApplyKMMVal();
						dgs_prop.SetKMM();
						dev_par.change_flag |= DeviceParams.CHNG_DGS;
					}
				
			}
			break;
			
			case DeviceParams.EX_CHNG_DGS_EXTRA:
				if (DGSCalc.ParamsInited())
				{
					DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
					// extra_db is limited to 0..200; typed input reaches it as the dB value times
					// 10.
					new_val = dgs_par.extra_db + increment;
					if (curr_increment > 0) //прибавляем
					{
						if (new_val > 200)
							new_val = 200;
					}
					else
					{
						if (new_val < 0)
							new_val = 0;
					}
					if (new_val != dgs_par.extra_db)
					{
						dgs_par.extra_db = (char)new_val;
						DGSCalc.ApplyExtraDBVal();
						dgs_prop.SetExtraDB();
						dev_par.change_flag |= DeviceParams.CHNG_DGS;	
					}
				}	
			break;
		}
		// Only the applied whole part is removed, so the fraction carries into the next tick, and
		// clearing first_click makes later ticks accelerate.
		curr_increment -= increment;	
		first_click = false;
	}

 	/**
 	 * Derives num_strb for both units of the current tact from on_strb: the count of consecutive
 	 * enabled gates from gate 0, at least 1. Example: {1, 1, 0, 1} gives 2 and {0, ...} gives 1.
 	 */
 	void CalculateCurrStrobNum()
	{
		for (int j=0; j<2; j++)
		{
			int ctr = 0;
			for (ctr=0; ctr<4; ctr++)
			{
				if (dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[j].strb[ctr].on_strb == 0)
					break;
			}
			if (ctr == 0)
				ctr = 1;
			dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[j].num_strb = (byte)ctr;
		}
	}
	
	
	
	/**
	 * Rebuilds the mode list from scratch. dev_par, location_proc and report_proc must already be
	 * set. Entries up to DAC are always present. AWS is added only with VERSION_AWS_FLAG in
	 * par_version and DGS only with VERSION_DGS_FLAG; without them a selected tab 7 or 8 falls
	 * back to 5.
	 */
	public void RegenerateModeAdapter()
	{
    	Resources res = getResources();
    	
           // The adapter the spinner already holds is emptied and refilled.
           mode_adapter.clear();
           mode_adapter.add(res.getString(R.string.generator));
           mode_adapter.add(res.getString(R.string.scaning));
           mode_adapter.add(res.getString(R.string.probe));
           mode_adapter.add(res.getString(R.string.object));
           mode_adapter.add(res.getString(R.string.gates));
           mode_adapter.add(res.getString(R.string.TVG));
           mode_adapter.add(res.getString(R.string.DAC));
           
           if ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0)
           {
        	      mode_adapter.add(res.getString(R.string.AWS));
           }
           else
           {
        	   if(selected_tab == AWS_TAB)
        	   	  selected_tab = TVG_TAB;
           }
           
           if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
           {
       	      mode_adapter.add(res.getString(R.string.DGS));
           } else
           {
        	   if(selected_tab == DGS_TAB)
     	   	   	   selected_tab = TVG_TAB;
           }
           mode_adapter.add(res.getString(R.string.setting));
           
           mode_adapter.add(res.getString(R.string.version));
           
           if (location_proc.LocationIsEnabled()) 
        	   mode_adapter.add(res.getString(R.string.get_gnns_coord));
           
           mode_adapter.add(res.getString(R.string.other));           
        	  
           // The last entry reads start or end depending on whether the controlling scenario runs;
           // spinner position 13 toggles it.
           if(report_proc.ScenarioState() == false) 
        	   mode_adapter.add(res.getString(R.string.controlling_scen_start));
           else
        	   mode_adapter.add(res.getString(R.string.controlling_scen_end));        	   
	}
		
		/**
		 * Runs after a parameter set is read from the device. It clamps selection indexes and TVG
		 * point data into range, raising a change bit for each correction so the corrected values
		 * are uploaded, then derives gate count, angle values, DGS state and indicator visibility
		 * and refreshes the spinner and the tab.
		 */
		private void ApplyObtainedProperties()
		{
			
		// Generator and unit indexes are kept at 0 or 1 and the gate index at 0..3, e.g. curr_gen
		// 5 becomes 1.
		if (dev_par.par_dop.curr_gen >= 2) 
		{
			dev_par.par_dop.curr_gen = 1;            
			dev_par.change_flag |= DeviceParams.CHNG_NGEN;
		} else if (dev_par.par_dop.curr_gen < 0)
		{
			dev_par.par_dop.curr_gen = 0;
			dev_par.change_flag |= DeviceParams.CHNG_NGEN;
		}        
		    
		if (dev_par.par_dop.curr_us >= 2)  
		{
			dev_par.par_dop.curr_us = 1;
			dev_par.change_flag |= DeviceParams.CHNG_NUS;
		} else if (dev_par.par_dop.curr_us < 0)
		{
			dev_par.par_dop.curr_us = 0;
			dev_par.change_flag |= DeviceParams.CHNG_NUS;
		}
		
		if (dev_par.par_dop.curr_strob >= 4) 
		{
			dev_par.par_dop.curr_strob = 3;
			dev_par.change_flag |= DeviceParams.CHNG_NSTRB;
		} else if (dev_par.par_dop.curr_strob < 0)
		{
			dev_par.par_dop.curr_strob = 0;
			dev_par.change_flag |= DeviceParams.CHNG_NSTRB;
		}        
		
		DeviceParams.par_vrch_t cur_vrch = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].vrch;
		
		// A TVG curve has 2 to 8 points and curr_pvrch must point inside it, e.g. num_p 3 with
		// curr_pvrch 5 becomes 2.
		if(cur_vrch.num_p > 8) 
		{   		
			cur_vrch.num_p = 8;
			dev_par.change_flag |= DeviceParams.CHNG_VRCh;
		}	
		
		if(cur_vrch.num_p < 2) 
		{   		
			cur_vrch.num_p = 2;
			dev_par.change_flag |= DeviceParams.CHNG_VRCh;
		}	
		
		if (dev_par.par_dop.curr_pvrch >= cur_vrch.num_p)
		{
			dev_par.par_dop.curr_pvrch = (byte)(cur_vrch.num_p-1);
			dev_par.change_flag |= DeviceParams.CHNG_NUMPV;
		}
				    	
		// Out-of-order TVG times are pushed forward in one pass.
		if(CheckAndCorrectAllVRChTime(cur_vrch) != false)  
		{
			dev_par.change_flag |= DeviceParams.CHNG_VRCh; 
		}
		
		// num_strb is derived from on_strb first because ApplyGateNumber reads it.
		CalculateCurrStrobNum();			
		ApplyGateNumber();	
		CalculateCurrCosSin();
		
		// The envelope and the scenario maximum restart with every new parameter set.
		if (ehogr_envelop.enabled != false) {
			ehogr_envelop.Clear_arr();
			scenario.clean_max_val = true;
		}
		
		if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)    // если есть режим ДГС
		{ 
			// DGS plots are rebuilt only when ApplySetings returns true.
			if(DGSCalc.ApplySetings() != false)
			{
				DGSCalc.ApplyNewParams(true);
			}
		}
		
		// Depth is shown only with thickness on; the DAC dB field needs ARK or DGS on and the
		// indicator option.
		if (dev_par.par_dop.thick.on_thick != 0) 
		{
		    TextViewDepth.setVisibility(View.VISIBLE);
		}
		else TextViewDepth.setVisibility(View.GONE);
		
		if (((dev_par.par_dop.ark.on_ark != 0) || (dev_par.par_dop.dgs.dgs_on != 0))
		    		&& (IndProp.ShowDACAmplDb))
		    {
		        TextViewDbDAC.setVisibility(View.VISIBLE);
		    }
		    else TextViewDbDAC.setVisibility(View.GONE);
				
				// RegenerateModeAdapter may move a selected AWS or DGS tab to TVG; the setter
				// parameter is reset only if that happened.
				int prev_sel_tab = selected_tab;
				RegenerateModeAdapter();
				SetSelectedTab(selected_tab, (prev_sel_tab != selected_tab)?true:false);		
			   	    
			   	        // Scan history restarts with the new parameter set.
			   	        ehogram_collector.Reset();
		
		}	
	
		
		/*********************************************************
		* Function:  CalculateCurrCosSin
		* Description: рассчитывает косинус/синус угла ввода УЗ колебаний
		**********************************************************/         
		private void CalculateCurrCosSin()
		{
			// Also caps alpha at 900 in dev_par itself. Example: alpha 450 gives cosine and sine
			// of about 0.707.
			DeviceParams.par_us_t cur_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
			
			if (cur_us.alpha > 900) cur_us.alpha = 900;
			
			double curr_alpha_rad = (cur_us.alpha)*0.001745329; // 0.001745329 = PI/1800
			dev_par.curr_cos_alpha = (float) Math.cos(curr_alpha_rad);   
			dev_par.curr_sin_alpha = (float) Math.sin(curr_alpha_rad);
		}
		
		
		/*********************************************************
		* Function:  SetFreezeColor16
		* Description: раскрашивает кнопку FREEZE в зависимости от freeze_mode
		**********************************************************/
		private void SetFreezeColor16(boolean freeze_mode)
		{
			// Tints the freeze button by multiplying its background with blue when frozen and with
			// white, which leaves it unchanged, otherwise; the same Drawable is set back.
			android.graphics.drawable.Drawable freeze_button_drawable = ButtonFreeze.getBackground(); // получаем Drawable фонового ресурса кнопки
			
		    if (freeze_mode) 
		        {
		        	freeze_button_drawable.setColorFilter(0xFF3EA4EB, PorterDuff.Mode.MULTIPLY);
		            ButtonFreeze.setBackground(freeze_button_drawable);
		        }
		        else
		        {
		            freeze_button_drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		            ButtonFreeze.setBackground(freeze_button_drawable);
		        }			
		}
		
		
		/*********************************************************
		* Function:  SetFreezeColor
		* Description: раскрашивает кнопку FREEZE в зависимости от freeze_mode
		**********************************************************/
		private void SetFreezeColor(boolean freeze_mode)
		{
		    // Same tint through setBackgroundDrawable, the call that predates setBackground.
		    android.graphics.drawable.Drawable freeze_button_drawable = ButtonFreeze.getBackground(); // получаем Drawable фонового ресурса кнопки
		    int c_val;
		
		    if (freeze_mode) 
		    {
		        c_val = 0xFF3EA4EB;
		        freeze_button_drawable.setColorFilter(c_val, PorterDuff.Mode.MULTIPLY);
		        ButtonFreeze.setBackgroundDrawable(freeze_button_drawable);
        	} 
		    else 
		    {
		        c_val = 0xFFFFFFFF;
		        freeze_button_drawable.setColorFilter(c_val, PorterDuff.Mode.MULTIPLY);
		        ButtonFreeze.setBackgroundDrawable(freeze_button_drawable);
		    }
		}
		
		

		/*********************************************************
		* Function:  SetObtainedStrobValues
		* Description: выводит амплитуду в стробе, время прихода сигнала, координаты, ДГС/ДАК и дБ
		**********************************************************/
		private void SetObtainedStrobValues()
		{
			// Fills the indicators from the latest echogram for the selected gate: amplitude, DGS
			// area, time or beam path, Y, depth, X, DAC dB, gate delta or thickness, gate dB and
			// the gate button states, and feeds AWS values on the AWS tab. It reads
			// ehogram.strobData, so it runs after the frame has been parsed.
			float T; 
			float X, Y;
			float thickness;
			double A_dgs, dgs_area;
			String dgs_s;

		    DeviceParams.par_dop_t cur_dop = dev_par.par_dop;
		    
		    // получаем амплитуду строба
		    char ampl = ehogram.strobData[cur_dop.curr_strob].ampl;
		    
		    // и выводим амплитуду
		    if (IndProp.ShowGateAmpl)
		    {
		    	// Amplitude 0..255 shows as a percentage: 255 reads 100% and 128 reads 50.2%.
		    	if (ampl == 255)
		    	{
		    		TextViewAmpl.setText("100%");
		    	}
		    	else TextViewAmpl.setText((String.format(Locale.US,"%.1f", ampl/2.55f)+"%"));
		    }
		    
		    
		    // получаем параметры канала с которым работаем
		    DeviceParams.par_us_t cur_us = dev_par.par_trk.takts[cur_dop.curr_tact].uss[cur_dop.curr_us];
		    // In thickness mode gate 0's threshold is used for the gate tests below.
		    DeviceParams.par_strb_t cur_strb = cur_us.strb[cur_dop.curr_strob];
		    
		    
		    // расчитываем ДГС (если есть) и выводим результат на экран
		    if (((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0) && (cur_dop.dgs.dgs_on == 1) && (IndProp.ShowDACAmplDb))
		    {
		    	
		    	if (cur_dop.dgs.dgs_calibrated == 1) // если ДГС настроен
		    	{
		    		// The gate amplitude is normalised by gain, A = 10^(-kus/20)*ampl/255, e.g.
		    		// kus 20 and ampl 255 give 0.1.
		    		A_dgs = Math.pow(10, cur_us.kus*(-0.05))*ehogram.strobData[cur_dop.curr_strob].ampl/255.0;
		    		T = ehogram.strobData[cur_dop.curr_strob].time*0.0125f;   // переводим время в микросекунды
		    		dgs_area = DGSCalc.AmplTable.CalcAreaForAmpl(A_dgs, T);
		    		
		    		// CalcAreaForAmpl returns negative codes: -1 shows s_area_DGS_unknown, -2 and
		    		// -3 show s_area_DGS_out, and -5 and -6 show the table's minimum or maximum
		    		// area at T as a bound.
		    		if(dgs_area == -1)
		    		{
		    			dgs_s = getResources().getString(R.string.s_area_DGS_unknown);
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    		} 
		    		else if((dgs_area == -2) || (dgs_area == -3))
		    		{	    									 
		    			dgs_s = getResources().getString(R.string.s_area_DGS_out);
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    		}
		    		else if(dgs_area == -5)
		    		{
		    			dgs_s = getResources().getString(R.string.s_area_DGS_is)+" < "+String.format(Locale.US," %.1f ", DGSCalc.AmplTable.GetMinArea(T))+" "+ eho_plotter.s_mm2;
		    			TextViewDbDAC.setText(dgs_s);	    					    									
		    		}
		    		else if (dgs_area == -6)
		    		{
		    			dgs_s = getResources().getString(R.string.s_area_DGS_is)+" > "+String.format(Locale.US," %.1f ", DGSCalc.AmplTable.GetMaxArea(T))+" "+ eho_plotter.s_mm2;
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    		}
		    		else if(dgs_area > 0)
		    		{
		    			// A clipped amplitude of 255 prints the area as a lower bound with '>'.
		    			if (ehogram.strobData[cur_dop.curr_strob].ampl >=255)
		    			{
		    				dgs_s = getResources().getString(R.string.s_area_DGS_is)+" > "+String.format(Locale.US," %.1f ", dgs_area)+" "+ eho_plotter.s_mm2;
		    			} else
		    			{
		    				dgs_s = getResources().getString(R.string.s_area_DGS_is)+" = "+String.format(Locale.US," %.1f ", dgs_area)+" "+ eho_plotter.s_mm2;
		    			}
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    			
		    		}
		    		else
		    		{
		    			dgs_s = getResources().getString(R.string.s_area_DGS_unknown);
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    		}
		    		
		    	} else
		    	{		    		
		    		TextViewDbDAC.setText("");
		    	}	    	    	
		    }

		    
 		    // получаем и выводим время прихода сигнала
		    
		    boolean sig_print_flag = false;
		    
		    // Time and coordinates are shown only while the amplitude exceeds the gate threshold.
		    // With FLAG_STRB_THICK_ON in on_strb_link, gate 0's threshold is used instead.
		    if (cur_strb.por < ampl)
		    {
		    	sig_print_flag = true;
		    }
		    
		    if((cur_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0)
		    {
		    	sig_print_flag = false;
		    	if(cur_us.strb[0].por < ampl) sig_print_flag = true; 	
		    }
		    
		    if (sig_print_flag == true) 
		    {
			    T = ehogram.strobData[cur_dop.curr_strob].time;
			    // Gate time times 0.0125 minus the prism delay t_pr*0.02. Example: time 2000 and
			    // t_pr 250 give 25 - 5 = 20.
			    T = T*0.0125f - cur_us.t_pr*(0.02f); 		    
		    		    
		        // выводим время
		    	if(IndProp.ShowTimeAndBeam != false)
		    	{
		    		TextView timeViewPtr;
		    		// The time goes to TextViewTime2 when OtherTimeAndBeam is set, and that view
		    		// exists only on screens of 930 dp or more.
		    		if(IndProp.OtherTimeAndBeam != false) 
		    		{
		    			timeViewPtr = TextViewTime2;
		    		}
		    		else timeViewPtr = TextViewTime;
		    		
		    		if(cur_dop.axis_x_mode == 0)
		    		{
		    			if(T >= 0) timeViewPtr.setText(String.format(Locale.US,"t = %.1f ", T)+ eho_plotter.s_mks);
		    			else timeViewPtr.setText("t = ____ " + eho_plotter.s_mks);   // если время отрицательное, выводим прочерки
		    		} else
		    		{
		    			// In the distance axis modes the field shows the beam path T*0.5*0.001*cc,
		    			// e.g. T 20 and cc 3200 give 32.0.
		    			if(T >= 0) timeViewPtr.setText((getResources().getString(R.string.s_beam_is)+String.format(Locale.US," %.1f ", (T*0.5f*0.001f*cur_us.cc)))+ eho_plotter.s_mm);
		    			else timeViewPtr.setText(getResources().getString(R.string.s_beam_is)+"____ " + eho_plotter.s_mm);   // если время отрицательное, выводим прочерки
		    		}
		    	}
		        
		        // выводим координату Y
		        Y = T*0.5f*0.001f*cur_us.cc;
		        
		        if (IndProp.ShowYcoord)
		        {
		            // Y shows the path times cos alpha: path 32.0 at 45 degrees gives 22.6.
		            if (Y >= 0) TextViewY.setText(String.format(Locale.US,"Y = %.1f ", (Y*dev_par.curr_cos_alpha))+ eho_plotter.s_mm);
		            else TextViewY.setText("Y = ____ " + eho_plotter.s_mm);
		        }
		        
		
		        // Depth is written only with thickness on; otherwise the depth field is left as it
		        // is.
		        if(cur_dop.thick.on_thick == 1) 
		        {		
		            if (Y >= 0.0f) // если путь по лучу неотрицательный
		            {
		            	// Depth folds the vertical path into the plate by reflecting at both
		            	// walls: with thickness 20, 55 becomes 55 - 40 = 15, and 70 becomes 30 and
		            	// then 2*20 - 30 = 10.
		            	float depth = Y*dev_par.curr_cos_alpha; // считаем толщину с учетом угла ввода
		            	thickness = ((float)cur_dop.thick.thick_val)*0.1f;
		            
		                // приводим глубину к толщине объекта с учетом отражений от стенок
		                depth = (depth - ((int)(depth/(thickness*2))*2*thickness));
		
		                if (depth > thickness) depth = 2*thickness - depth;
		           
		            TextViewDepth.setText(getResources().getString(R.string.s_depth_is)+String.format(Locale.US," %.1f ", depth)+ eho_plotter.s_mm);
		            }
		            else TextViewDepth.setText(getResources().getString(R.string.s_depth_is)+"____ " + eho_plotter.s_mm);
		        }
		
		        if (IndProp.ShowXcoord)
		        {
		            // X is path*sin alpha minus the probe offset x_offs*0.1; a negative X shows
		            // dashes.
		            X = Y*dev_par.curr_sin_alpha - cur_us.x_offs*(0.1f);
		            if (X >= 0) TextViewX.setText(String.format(Locale.US,"X = %.1f ", X)+ eho_plotter.s_mm);
		            else TextViewX.setText("X = ____ " + eho_plotter.s_mm);
		        }
		        
		
		        // рассчитываем уровень ДАК для времени строба и выводим амплитуду в дБ относительно него
		        if ((cur_dop.ark.on_ark == 1) && (IndProp.ShowDACAmplDb))
		        {
		            // The DAC lookup uses time*10*0.0125, the value compared with ark.time;
		            // ark_index ends at the first point later than T, or num_p when none is.
		            T = ehogram.strobData[cur_dop.curr_strob].time*10*0.0125f;
		            
		            double dac_level;
		            
		            DeviceParams.par_ark_t cur_ark = dev_par.par_dop.ark;
		
		            int ark_index = 0, porog;
		            boolean found = false;
		
		            while ((ark_index < cur_ark.num_p) && !found)
		            {
		                if (cur_ark.time[ark_index] > T) // ищем время большее чем время положения строба
		                {
		                    found = true;
		                }
		                else ark_index++;
		            }
		
		            // Before the first point and after the last the level is flat; between points
		            // it is interpolated linearly. Each point's level is first moved to the
		            // current gain, ark_val*10^((kus - ark_us)/20).
		            if (ark_index == 0) // если строб расположен левее всех точек ДАК
		            {
		            // коэффициент передачи ступенчатый
		                porog = (cur_ark.ark_val[0]); // берем уровень самой левой точки
		    
		                dac_level = porog*Math.pow(10, (cur_us.kus- cur_ark.ark_us[0])*(0.05));
		                
		            }
		            else if (ark_index != cur_ark.num_p)
		            {
		            // коэффициент передачи зависит от t, берем ближайшими две точки и через них проводим прямую (линейная зависимость от t)
		
		                dac_level = ((double)cur_ark.ark_val[ark_index - 1])*Math.pow(10, (cur_us.kus- cur_ark.ark_us[ark_index-1])*0.05);
		                // Example: points at 100 and 300 with gain-adjusted levels 200 and 100
		                // give 150 at T = 200.
		                dac_level += (((double)cur_ark.ark_val[ark_index])*Math.pow(10, (cur_us.kus- cur_ark.ark_us[ark_index])*0.05) - dac_level)*(T - cur_ark.time[ark_index - 1])/(cur_ark.time[ark_index] - cur_ark.time[ark_index - 1]);                
		            }
		            else
		            {
		            
		            // если строб правее крайней точки ДАК то коэффициент передачи ступенчатый
		                porog = (cur_ark.ark_val[cur_ark.num_p - 1]);
		                    dac_level = porog*Math.pow(10, (cur_us.kus - cur_ark.ark_us[cur_ark.num_p - 1])*0.05);
		                
		            }
		            
		            // A zero level is replaced by 1 to avoid a division by zero, and a zero
		            // amplitude is treated as 1.
		            if (dac_level == 0) dac_level = 1; 
		            
		            String comp_str;
		            
		            if (ampl == 255) comp_str = " > ";
		            else comp_str = " = ";
		            
		            double ampl_ratio = ((double)ampl)/dac_level;
		
		            if(ampl_ratio == 0){
		                ampl_ratio = 1/dac_level;           
		            }
		            
		            // dB against the DAC level: ampl 200 over level 100 gives +6.0. Values of 10
		            // dB or more in size print as whole numbers, and '>' marks a clipped
		            // amplitude.
		            double db_dac = 20 * Math.log10(ampl_ratio);
		
		            if (db_dac >= 0)
		            {
		                if (db_dac >= 10.0)
		                    dgs_s = comp_str+String.format(Locale.US,"+%d ", (int)db_dac);
		                else dgs_s = comp_str+String.format(Locale.US,"+%.1f ", db_dac);
		                TextViewDbDAC.setText(getResources().getString(R.string.s_db_DAC_is)+dgs_s + eho_plotter.s_dB);
		            }
		            else{
		                if (db_dac <= -10.0)
		                    dgs_s = comp_str+String.format(Locale.US,"%d ", (int)db_dac);
		                else dgs_s = comp_str+String.format(Locale.US,"%.1f ", db_dac);
		            
		                TextViewDbDAC.setText(getResources().getString(R.string.s_db_DAC_is)+dgs_s + eho_plotter.s_dB);
		            }
		        } 
		    }
		    else
		    {
		    // если амплитуда в стробе не выше порога
		    	if(IndProp.ShowTimeAndBeam)
		    	{
		    		TextView timeViewPtr;
		    		if(IndProp.OtherTimeAndBeam != false) 
		    		{
		    			timeViewPtr = TextViewTime2;
		    		}
		    		else timeViewPtr = TextViewTime;

		    		
		    		if(dev_par.par_dop.axis_x_mode == 0)
		    		{
		    			timeViewPtr.setText("t = ____ " + eho_plotter.s_mks);
		    		} else
		    		{
		    			timeViewPtr.setText(getResources().getString(R.string.s_beam_is)+"____ " + eho_plotter.s_mm);
		    		}
		    	}
		
		        if (IndProp.ShowYcoord) TextViewY.setText("Y = ____ " + eho_plotter.s_mm);
		        
		        if (IndProp.ShowXcoord) TextViewX.setText("X = ____ " + eho_plotter.s_mm);
		        
		        if(cur_dop.thick.on_thick == 1) TextViewDepth.setText(getResources().getString(R.string.s_depth_is)+"____ " + eho_plotter.s_mm);
		        
		        if((cur_dop.ark.on_ark == 1)   && (IndProp.ShowDACAmplDb)) 
		        {
		        	TextViewDbDAC.setText(getResources().getString(R.string.s_db_DAC_is)+" = ____ " + eho_plotter.s_dB);
		        }   
		    }
		    
		    // With FLAG_STRB_THICK_ON, thickness comes from ThickCalculator. Otherwise the difference
		    // between gates 0 and 1 is shown, and only when both exceed their thresholds.
		    if(IndProp.ShowDeltaTimeCoord) 
		    {
				if((cur_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0)
			    {
			    	FloatResult res = new FloatResult();
			    	
			    	ThickCalculator.CalculateThick(dev_par, ehogram, res);
			    	
			    	if(res.result)
			    	{
			    		TextViewThick.setText(getResources().getString(R.string.s_thick_is)+String.format(Locale.US," %.1f ", res.value)+ eho_plotter.s_mm);
			    	} else
			        {
			    		TextViewThick.setText(getResources().getString(R.string.s_thick_is)+ " ____ " + eho_plotter.s_mm);
			        }
			    } else
			    {
 			    	boolean dbl_det_flag = false;
			    	
			    	// The delta needs at least two gates with both amplitudes over their
			    	// thresholds; T = |t0 - t1|*0.0125 is shown as time in axis mode 0 and as Y or
			    	// X path in modes 1 and 2.
			    	if (cur_us.num_strb >= 2)  
			    	{
			    		if((cur_us.strb[0].por < ehogram.strobData[0].ampl)
			    				&&(cur_us.strb[1].por < ehogram.strobData[1].ampl))  dbl_det_flag = true;
			    	}		    			
			    	
			    	if(dbl_det_flag)
			    	{
			    		T = Math.abs(ehogram.strobData[0].time - ehogram.strobData[1].time)*0.0125f;
			    		switch(dev_par.par_dop.axis_x_mode)
			    		{
			    		case 0:
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+String.format(Locale.US,"t = %.1f ", T)+ eho_plotter.s_mks);
			    			break;
			    		case 1:
			    			Y = T*0.5f*dev_par.curr_cos_alpha*0.001f*cur_us.cc; // считаем толщину с учетом угла ввода
    						TextViewThick.setText(getResources().getString(R.string.s_delta)+String.format(Locale.US,"Y = %.1f ", Y)+ eho_plotter.s_mm);
			    			break;
			    		case 2:
    						X = T*0.5f*dev_par.curr_sin_alpha*0.001f*cur_us.cc;
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+String.format(Locale.US,"X = %.1f ", X)+ eho_plotter.s_mm);
			    			break;
			    		}
			    		
			    	}			    	
			    	
		    		if(dbl_det_flag == false) 
		    		{				    	
			    		switch(dev_par.par_dop.axis_x_mode)
			    		{
			    		case 0:
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+"t = ____ " + eho_plotter.s_mks);
			    			break;
			    		case 1:
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+"Y = ____ " + eho_plotter.s_mm);
			    			break;
			    		case 2:
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+"X = ____ " + eho_plotter.s_mm);
			    			break;
			    		}
		    		}
			    }
		    }
		    
		    // Button states: for down_up 0 a gate gets SetState(true) when its amplitude exceeds
		    // the threshold, for other values when it is below; in thickness mode every gate is
		    // compared with gate 0's threshold.
		    if((cur_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) == 0)
		    {
		        for (int i = 0; i < 4; i++)
		        {
		            if (cur_us.strb[i].down_up == 0) strob_button[i].SetState(cur_us.strb[i].por < ehogram.strobData[i].ampl);
		            else strob_button[i].SetState(cur_us.strb[i].por > ehogram.strobData[i].ampl);
		        }
		    } else
		    {
		    	char por = cur_us.strb[0].por;
		    	for (int i = 0; i < 4; i++)
		        {
		            if (cur_us.strb[i].down_up == 0) strob_button[i].SetState(por < ehogram.strobData[i].ampl);
		            else strob_button[i].SetState(por > ehogram.strobData[i].ampl);
		        }		    	
		    }
		
		    // Gate dB is 20*log10(ampl/threshold) with a zero threshold taken as 1, e.g. ampl 50
		    // over threshold 100 gives -6.0. A zero amplitude blanks the field.
		    if (IndProp.ShowGateAmplDb)
		    {
		    	if (ampl == 0)
		        {
		        	TextViewDb.setText("");
		        	
		        } else		        
		        {
		        	char power;
		        	power = cur_strb.por;
		        	if((cur_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) power = cur_us.strb[0].por;
		        	
		        	if (power == 0) power = 1;
		        	
		        	double db_gate = 20.0*(Math.log10(((double)ampl)/(double)(power)));
	
		        	if (db_gate >= 0)
		        	{
		        		if (db_gate >= 10.0)
		        			dgs_s = String.format(Locale.US,"+%d ", (int)db_gate);
		        		else dgs_s = String.format(Locale.US,"+%.1f ", db_gate);
		        		
		        		TextViewDb.setText(dgs_s+ eho_plotter.s_dB);
		        	}
		        	else
		        	{
		        		if (db_gate <= -10.0)
		        			dgs_s = String.format(Locale.US,"%d ", (int)db_gate);
		        		else dgs_s = String.format(Locale.US,"%.1f ", db_gate);
		        		
		        		TextViewDb.setText(dgs_s+ eho_plotter.s_dB);
		        	}
		        }
		    }
		    
	        if( ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0) && (selected_tab == AWS_TAB))
	        {   	        		        	
	        	// AWS values are computed only when VERSION_AWS_FLAG is set and tab 7 is selected.
	        	aws_prop.CalcAWSvalues(ampl, (cur_strb.por < ampl)?true:false, ehogram.strobData[cur_dop.curr_strob].time);
	        	
	        }  
	    	
		}	
	
	/**
	 * Flips each time ProcessTimeout runs with changes pending, so requests alternate between an
	 * echogram and a parameter upload.
	 */
	boolean osc_get_switch = true;
    
    
    /**
     * Tints StateButton by multiplying its background with the given colour.
     */
    private void SetConnectionColor16(int color)
    {
        Drawable myDrawable = StateButton.getBackground(); 
        myDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        StateButton.setBackground(myDrawable);
    }
    
    /**
     * Same tint through setBackgroundDrawable.
     */
    private void SetConnectionColorDepl(int color)
    {
        Drawable myDrawable = StateButton.getBackground(); 
        myDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        StateButton.setBackgroundDrawable(myDrawable);
    }
    
    
    /**
     * Single entry point for the status tint; it uses the setBackground variant.
     */
    private void SetConnectionColor(int color)
    {
    	SetConnectionColor16(color);
    }
    
   
   
   
   /**
    * Applies a connection state to the status tint, the start/stop label and the battery view. A
    * repeated call with the same state does nothing, so the thickness check in state 4 runs only
    * on entering that state.
    */
   private final void SetConnectionStatus(int newState)
    {
        if (currState == newState)
            return;
        currState = newState;
        switch(currState)
        {
        // State 3 is set on each MESSAGE_READ, 4 on the first MESSAGE_TIMEOUT in a row, and 2 on
        // later timeouts, empty replies and the start of a Wi-Fi check; other values come from the
        // services through MESSAGE_STATE_CHANGE.
        case 3: // connected
            SetConnectionColor(Color.rgb(80, 255, 80));
            StartButton.setText(R.string.stop);
            // The battery view gets 3 here and -1 without a link; ProcessInData passes it the
            // value from each echogram.
            batarey_state.SetBatareyState(3);
            break;
        case 2: // no connection
            SetConnectionColor(Color.rgb(255,0,0));
            StartButton.setText(R.string.stop);
            batarey_state.SetBatareyState(-1);
            break;
        case 4: // packets are being received
            SetConnectionColor(Color.rgb(80, 80, 255));
            StartButton.setText(R.string.stop);
            // the thickness request was not answered twice in a row: switch the thickness gate link off
            if (curr_command == DeviceParams.REQ_GET_THICK)
            if (thick_already_faulty)
            {
            	// Clearing FLAG_STRB_THICK_ON makes ProcessTimeout request REQ_GET_OSC instead of
            	// REQ_GET_THICK from the next cycle on. CHNG_LINKSTRB queues the gate parameters for
            	// sending, as InrementKus does after changing thresholds.
            	dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].on_strb_link &= ~DeviceParams.FLAG_STRB_THICK_ON;
        
            	// ApplyGateNumber goes back to num_strb gates, and the gate tab is reloaded if it
            	// is shown with parameters loaded.
            	ApplyGateNumber();
            	if (dev_par.par_loaded)
            	if (selected_tab == GATES_TAB)
                    gate_prop.SetDeviceProperties();
        
            	dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
            	Toast.makeText(myAct, getResources().getString(R.string.p_thick_unawable), Toast.LENGTH_LONG).show();
            	thick_already_faulty = false;
            }
            else
            	thick_already_faulty = true;
            break;
        default: // stopped
            SetConnectionColor(Color.rgb(255,255,255));
            // The error text from MESSAGE_TOAST is hidden again.
            TextViewTest.setVisibility(View.GONE);
            StartButton.setText(R.string.start);
            batarey_state.SetBatareyState(-1);
            break;
        }
    }
  
 
    
    
    /**
     * Sends the next request for dev_par.curr_mode through currentConnection and then posts
     * MESSAGE_TIMEOUT: 180 ms for echogram polling and unknown modes, 1000 ms for handshake steps,
     * one-shot requests and Wi-Fi re-reads. Replies remove that timeout and call this again, at
     * once or through MESSAGE_TIME_DELAY.
     */
    void ProcessTimeout()
    {
		// true: the next timeout comes after 1000 ms, otherwise after 180 ms
		boolean send_delayed_message = true;
		
		if (dev_par.par_loaded)
        {
        	switch (dev_par.curr_mode)
        	{
        	// OSCM and OSC are the polling modes; OSCM is chosen while DGS is on and never asks
        	// for thickness.
        	case DeviceParams.REQ_GET_OSCM:
        		send_delayed_message = false;
        		
        		// With nothing to upload and nothing awaiting confirmation, each cycle is an
        		// echogram request, or in Wi-Fi mode an occasional full re-read.
        		if ((dev_par.change_flag == 0) && (dev_par.sent_change_flag == 0))
            	{
        			boolean get_osc = true;
        			
        			// periodically re-read the whole parameter set
        			if (connect_mode == CONNECT_MODE_WIFI)
        				if (dev_params_rechk_cntr >= MAX_DEV_PAR_RECHECK_COUNT)
        				{
        					// The re-read replaces this cycle's echogram request and waits up to
        					// 1000 ms; ProcessInData checks the reply with ParamsUnchanged.
        					curr_command = DeviceParams.REQ_GET_PAR;
        					get_osc = false;
        					send_delayed_message = true;
        					currentConnection.GetDataFromDevice(curr_command);
        				}
            		
        			if (get_osc)
        			{
            			curr_command = DeviceParams.REQ_GET_OSCM;
            			currentConnection.GetDataFromDevice(curr_command);
        			}
            	}
        		else
        		{
        			// alternate oscillogram requests with sending the changed parameters
        			osc_get_switch = !osc_get_switch;
        			if (osc_get_switch)
        			{
            			curr_command = DeviceParams.REQ_GET_OSCM;
            			currentConnection.GetDataFromDevice(curr_command);
        			}
        			else
        			{
        				curr_command = DeviceParams.REQ_PUT_PAR;
        				// The bits being uploaded are added to sent_change_flag before sending and
        				// stay there until every outstanding upload is confirmed in
        				// ProcessWriteSubmit.
        				dev_par.sent_change_flag |= dev_par.change_flag;
        			
        				// On success change_flag is emptied, so edits made afterwards form the
        				// next upload, and req_counter counts this upload. On failure the bits
        				// stay in change_flag and curr_command goes back to the echogram request.
        				if (currentConnection.PutDataToDevice(curr_command, dev_par.GetChangeRequest()))
        				{
        					dev_par.change_flag = 0;
        					dev_par.req_counter++;
        				}
        				else
        					curr_command = DeviceParams.REQ_GET_OSCM;
        			}
        		}
        		break;
        	// Same as OSCM except that, with nothing pending, thickness mode asks for
        	// REQ_GET_THICK.
        	case DeviceParams.REQ_GET_OSC:
        		send_delayed_message = false;
        		
        		if ((dev_par.change_flag == 0) && (dev_par.sent_change_flag == 0))
            	{
        			boolean get_osc = true;
        			
        			// periodically re-read the whole parameter set
        			if (connect_mode == CONNECT_MODE_WIFI)
        				if (dev_params_rechk_cntr >= MAX_DEV_PAR_RECHECK_COUNT)
        				{
        					curr_command = DeviceParams.REQ_GET_PAR;
        					get_osc = false;
        					send_delayed_message = true;
        					currentConnection.GetDataFromDevice(curr_command);
        				}
            		
        			if (get_osc)
        			{
        				// FLAG_STRB_THICK_ON of the gate link selects REQ_GET_THICK over REQ_GET_OSC.
        				// While changes are pending, the alternating branch below always uses
        				// REQ_GET_OSC.
        				if ((dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0)
        					curr_command = DeviceParams.REQ_GET_THICK;
        				else
        					curr_command = DeviceParams.REQ_GET_OSC;
        				currentConnection.GetDataFromDevice(curr_command);
        			}
            	}
        		else
        		{
        			// alternate oscillogram requests with sending the changed parameters
        			osc_get_switch = !osc_get_switch;
        			if (osc_get_switch)
        			{
            			curr_command = DeviceParams.REQ_GET_OSC;
            			currentConnection.GetDataFromDevice(curr_command);
        			}
        			else
        			{
        				curr_command = DeviceParams.REQ_PUT_PAR;
        				dev_par.sent_change_flag |= dev_par.change_flag;
        			
        				if (currentConnection.PutDataToDevice(curr_command, dev_par.GetChangeRequest()))
        				{
        					dev_par.change_flag = 0;
        					dev_par.req_counter++;
        				}
        				else
        					curr_command = DeviceParams.REQ_GET_OSC;
        			}
        		}
        		break;
        	// One-shot modes send their request and wait up to 1000 ms; their reply handlers move
        	// curr_mode on.
        	case DeviceParams.REQ_SET_CUR_NUM:
        		curr_command = DeviceParams.REQ_SET_CUR_NUM;
        		currentConnection.PutDataToDevice(curr_command, dev_par.GetSetNumParRequest());
        		break;
        	case DeviceParams.REQ_SET_PAR_NAME:
        		curr_command = DeviceParams.REQ_SET_PAR_NAME;
        		currentConnection.PutDataToDevice(curr_command, dev_par.GetSetParRequest());
        		break;
        	case DeviceParams.REQ_SET_PAR_PROBE:
        		curr_command = DeviceParams.REQ_SET_PAR_PROBE;
        		currentConnection.PutDataToDevice(curr_command, dev_par.GetSetParProbeRequest());
        		break;
        	case DeviceParams.REQ_GET_NEXT_PAR:
        		curr_command = DeviceParams.REQ_GET_NEXT_PAR;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	case DeviceParams.REQ_GET_NUM_PAR:
        		curr_command = DeviceParams.REQ_GET_NUM_PAR;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	case DeviceParams.REQ_GET_DEVICE_INFO:
        		curr_command = DeviceParams.REQ_GET_DEVICE_INFO;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	// Any other mode sends nothing and only arms the 180 ms timeout.
        	default:
        		send_delayed_message = false;
        		break;
        	}
        }
        else
        {
        	// Before parameters are loaded, replies drive the sequence REQ_GET_DEVICE_ID →
        	// REQ_GET_PAR_NAMES → REQ_GET_PAR. Any other mode restarts it at REQ_GET_DEVICE_ID.
        	switch (dev_par.curr_mode)
        	{
        	// Handshake requests wait up to 1000 ms; each reply with data advances curr_mode to
        	// the next step.
        	case DeviceParams.REQ_GET_DEVICE_ID:
        		curr_command = DeviceParams.REQ_GET_DEVICE_ID;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	case DeviceParams.REQ_GET_PAR_NAMES:
        		curr_command = DeviceParams.REQ_GET_PAR_NAMES;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	case DeviceParams.REQ_GET_PAR:
        		curr_command = DeviceParams.REQ_GET_PAR;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	// Example: after a disconnect curr_mode is REQ_GET_OSC with par_loaded false, so the
        	// first call only sets REQ_GET_DEVICE_ID, and the timeout 180 ms later sends it.
        	default:
        		dev_par.curr_mode = DeviceParams.REQ_GET_DEVICE_ID;
        		send_delayed_message = false;
        		break;
        	}
        }
			
			// This timeout is the fallback of the loop: if no reply removes it,
			// IncomingHandlerCallback calls ProcessTimeout again.
			Message message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
			mHandler.sendMessageDelayed(message, send_delayed_message ? REQ_TIMEOUT_LONG : REQ_TIMEOUT);
    }
    
    
    
    
    /**
     * Handles confirmations of put requests. A confirmation matching curr_command continues the
     * loop; any other confirmation only arms a 1000 ms timeout while the outstanding request may
     * still be answered.
     */
    void ProcessWriteSubmit(byte command)
    {
        switch (command)
        {
        // After a setting number is written, the parameters are loaded again from the start.
        case DeviceParams.REQ_SET_CUR_NUM:
        {
        	mHandler.removeMessages(MESSAGE_TIMEOUT);
        	
        	// any_change is cleared when a setting number, name or probe is written, and the
        	// settings tab is refreshed if shown.
        	if (dev_par.any_change)
            {
        		dev_par.any_change = false;
        		
        		if (selected_tab == SETTING_TAB)
        			set_prop.SetCurrSetting();
            }
        	
        	if (command == curr_command)
            {
        		// With par_loaded false, the mode set below is not one the unloaded branch of
        		// ProcessTimeout handles, so that branch resets it to REQ_GET_DEVICE_ID and the whole load
        		// sequence runs again.
        		dev_par.par_loaded = false;
        		
        		if (dev_par.IsInDGSOn())
        			dev_par.curr_mode = DeviceParams.REQ_GET_OSCM;
        		else
        			dev_par.curr_mode = DeviceParams.REQ_GET_OSC;
        		// The next request follows after 180 ms.
        		Message message = mHandler.obtainMessage(MESSAGE_TIME_DELAY);
        		mHandler.sendMessageDelayed(message, 180);
            }
        	else
            {
              Message message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
              mHandler.sendMessageDelayed(message, REQ_TIMEOUT_LONG);
            }
        }
            break;
        case DeviceParams.REQ_SET_PAR_NAME:
        case DeviceParams.REQ_SET_PAR_PROBE:
            {
            	mHandler.removeMessages(MESSAGE_TIMEOUT);
                
            	if (dev_par.any_change)
                {
            		dev_par.any_change = false;
            		
            		if (selected_tab == SETTING_TAB)
            			set_prop.SetCurrSetting();
                }
            	
            	// Writing a name or probe keeps the loaded parameters and returns to polling.
            	if (command == curr_command)
                {
            		if (dev_par.IsInDGSOn())
            			dev_par.curr_mode = DeviceParams.REQ_GET_OSCM;
            		else
            			dev_par.curr_mode = DeviceParams.REQ_GET_OSC;
            		Message message = mHandler.obtainMessage(MESSAGE_TIME_DELAY);
                  mHandler.sendMessageDelayed(message, 180);
                }
            	else
                {
                  Message message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
                  mHandler.sendMessageDelayed(message, REQ_TIMEOUT_LONG);
                }
            }
            break;
        case DeviceParams.REQ_PUT_PAR:
        	mHandler.removeMessages(MESSAGE_TIMEOUT);
        	
        		// Wi-Fi: a confirmed upload restarts the re-read count and rebuilds the stored
        		// binary form.
        		if (connect_mode == CONNECT_MODE_WIFI)
        		{
        			dev_params_rechk_cntr = 0;
        			
        			dev_par.RegenerateBinaryForm();
        		}
        		
            	// An upload that carried change bits sets any_change once and refreshes the
            	// settings tab if shown.
            	if ((dev_par.sent_change_flag != 0) && !dev_par.any_change)
                {
            		dev_par.any_change = true;
            		if (selected_tab == SETTING_TAB)
            			set_prop.SetCurrSetting();
                }
            
            	// When the running scenario accepts setting changes, the shown tab reloads from
            	// dev_par and the gate count is reapplied.
            	if (scenario.AcceptSettingChange())
                {
            		switch (selected_tab)
            		{
            		case GENERATOR_TAB:
            			gen_prop.SetDeviceProperties();
            			break;
            		case SCANING_TAB:
            			scan_prop.SetDeviceProperties();
            			break;
            		case PROBE_TAB:
            			probe_prop.SetDeviceProperties();
            			break;
            		case OBJECT_TAB:
            			object_prop.SetDeviceProperties();
            			break;
            		case GATES_TAB:
            			gate_prop.SetDeviceProperties();
            			break;
            		case TVG_TAB:
            			tvg_prop.SetDeviceProperties();
            			break;
            		case DAC_TAB:
                        dac_prop.SetDeviceProperties();
            			break;
            		case AWS_TAB:
                        aws_prop.SetDeviceProperties();
            			break;
            		case DGS_TAB:
                        dgs_prop.SetDeviceProperties();
            			break;
            		case SETTING_TAB:
            			set_prop.SetAmplitude();
            			break;
            		}
            		
                	ApplyGateNumber();
                	// It may switch gates on and off by a count the device has just taken (the device
                	// switched them too): the image that re-reads are compared with follows.
                	if (connect_mode == CONNECT_MODE_WIFI)
                		dev_par.RegenerateBinaryForm();
                }
            	
            	if (command == curr_command)
                {
            		// req_counter counts unconfirmed uploads, and sent_change_flag is emptied only
            		// when the last one is confirmed. Example: two uploads sent, the first
            		// confirmation leaves 1 and keeps the bits, the second empties them.
            		if (dev_par.req_counter > 0)
            		{
            			dev_par.req_counter--;
                    
            			if (dev_par.req_counter == 0)
            				dev_par.sent_change_flag = 0;
            		}
                
            		// A gain decrease set clean_on_recive; the envelope is cleared now that the
            		// device has the new gain, and not_save makes ProcessInData skip adding the
            		// next frame.
            		if (ehogr_envelop.clean_on_recive)
            		{
            			ehogr_envelop.clean_on_recive = false;
                
            			ehogr_envelop.Clear_arr();
            			ehogr_envelop.not_save = true;
            		}
                
            		// A confirmed upload sends the next request at once, without a delay.
            		ProcessTimeout();
                }
            	else
                {
            		Message message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
            		mHandler.sendMessageDelayed(message, REQ_TIMEOUT_LONG);
                }
            
            break;
        default:
            break;
        }
    }
    
    /**
     * Dispatches device replies. For REQ_GET_DEVICE_ID, REQ_GET_PAR_NAMES, REQ_GET_PAR and
     * REQ_GET_DEVICE_INFO, empty data means no answer: the status becomes 2 and a retry follows
     * after 1000 ms.
     */
    void ProcessInData(byte command,  byte[] data)
    {
        switch(command)
        {
        // Device ID reply: with data the sequence moves to setting names after 50 ms, and the
        // device number becomes last_devise_name, e.g. 42 gives "0042", which is passed to
        // PrintProtocol.PrintToFile.
        case DeviceParams.REQ_GET_DEVICE_ID:
        	mHandler.removeMessages(MESSAGE_TIMEOUT);
        
        	if (data.length > 0)
        	{
        		dev_par.curr_mode = DeviceParams.REQ_GET_PAR_NAMES;

               	// A failed ID is only reported; the sequence still continues with REQ_GET_PAR_NAMES.
               	if (!dev_par.ApplyDeviceID(data))
                	Toast.makeText(myAct, getResources().getString(R.string.s_unable_load_key), Toast.LENGTH_LONG).show();

               	last_devise_name = String.format("%04d",(int)dev_par.device_number);
                
               	Message message = mHandler.obtainMessage(MESSAGE_TIME_DELAY);
               	mHandler.sendMessageDelayed(message, REQ_TIME_DELAY);
        	}
        	else
        	{
        		SetConnectionStatus(2);

        		Message message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
            	mHandler.sendMessageDelayed(message, REQ_TIMEOUT_LONG);
        	}
               break;
        case DeviceParams.REQ_GET_PAR_NAMES:
           mHandler.removeMessages(MESSAGE_TIMEOUT);
            
            if (data.length > 0)
            {
            	// Wi-Fi: the re-read count restarts with the new handshake.
            	if (connect_mode == CONNECT_MODE_WIFI)
            		dev_params_rechk_cntr = 0;
            		        	
            	dev_par.curr_mode = DeviceParams.REQ_GET_PAR;
            	dev_par.ApplySettingNames(data);
                  
            	Message message = mHandler.obtainMessage(MESSAGE_TIME_DELAY);
            	mHandler.sendMessageDelayed(message, REQ_TIME_DELAY);
            }
            else
            {
            	SetConnectionStatus(2);

            	Message message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
            	mHandler.sendMessageDelayed(message, REQ_TIMEOUT_LONG);
            }
            break;
        case DeviceParams.REQ_GET_PAR:
        	mHandler.removeMessages(MESSAGE_TIMEOUT);
            
            if (data.length > 0)
            {
            	// A one-shot mode (REQ_GET_NUM_PAR to REQ_GET_DEVICE_INFO) that the user started
            	// while a periodic re-read was in flight is kept, so its own request still goes out.
            	if (dev_par.curr_mode < DeviceParams.REQ_GET_NUM_PAR)
            		dev_par.curr_mode = DeviceParams.REQ_GET_OSC;
                
            	if (connect_mode == CONNECT_MODE_WIFI)
            	{
            		// Periodic Wi-Fi re-read: the data is applied only when ParamsUnchanged
            		// returns false, then the count restarts. Any other read applies it, and in
            		// Wi-Fi mode also stores its binary form.
            		if (dev_params_rechk_cntr >= MAX_DEV_PAR_RECHECK_COUNT)
            		{
            			if (!dev_par.ParamsUnchanged(data))
            			{
            				dev_par.FromArray(data);
            				dev_par.SaveBinaryForm(data);
            				ApplyObtainedProperties();
            			}
            			dev_params_rechk_cntr = 0;
            		}
            		else
            		{
            			dev_par.FromArray(data);
            			dev_par.SaveBinaryForm(data);
            			ApplyObtainedProperties();
            		}
            	}
            	else
            	{
            		dev_par.FromArray(data);
            		ApplyObtainedProperties();
            	}
     
            	Message message = mHandler.obtainMessage(MESSAGE_TIME_DELAY);
            	mHandler.sendMessageDelayed(message, REQ_TIME_DELAY);
                
            	// Polling switches to OSCM when the loaded parameters have DGS on.
            	if (dev_par.IsInDGSOn())
            		dev_par.curr_mode = DeviceParams.REQ_GET_OSCM;
            }
            else
            {
            	SetConnectionStatus(2);

            	Message message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
            	mHandler.sendMessageDelayed(message, REQ_TIMEOUT_LONG);
            }
            break;
        // Echogram replies. The next request goes out first when this answers curr_command; the
        // frame is then parsed, added to envelope and scan history, plotted and measured.
        case DeviceParams.REQ_GET_THICK:
        case DeviceParams.REQ_GET_OSC:
        case DeviceParams.REQ_GET_OSCM:
                  mHandler.removeMessages(MESSAGE_TIMEOUT);
               
                  // the answer to the current request: the next request is sent at once
                  boolean  flag = false;
                  if (command == curr_command)
                     flag = true;
                  
                  if (flag)
                  	ProcessTimeout();
                     
                  if (connect_mode == CONNECT_MODE_WIFI)
                  {
                     // The Wi-Fi re-read count advances only while nothing is pending, and any
                     // pending change resets it to 0.
                     if ((dev_par.change_flag == 0) && (dev_par.sent_change_flag == 0))
                     {
                        if (dev_params_rechk_cntr < MAX_DEV_PAR_RECHECK_COUNT)
                           ++dev_params_rechk_cntr;
                     }
                     else
                        dev_params_rechk_cntr = 0;
                  }
                  
                  // While frozen no frame is parsed and the battery is not updated, but the last
                  // frame is still replotted and measured.
                  if (!dev_par.freeze_mode)
                  {
                     if (data.length > 0)
                     {
                    	// A thickness reply with data clears thick_already_faulty.
                    	if (command == DeviceParams.REQ_GET_THICK)
                    		thick_already_faulty = false;
                        ehogram.FromArray(data);
                        if (ehogr_envelop.enabled)
                        {
                        	
                           // not_save skips exactly one frame after a confirmed gain decrease.
                           if (ehogr_envelop.not_save)
                               ehogr_envelop.not_save = false;
                           else
                              ehogr_envelop.AddData(ehogram.ehogram);
                        }
                        if (OscProp.B_scan_mode || OscProp.Ampl_scan_mode)
                           ehogram_collector.AddNext(ehogram);
                     }
                     else
                    	 SetConnectionStatus(2);
                     
                     batarey_state.SetBatareyState(ehogram.batarey);
                  }
                  
                  eho_plotter.PlotEhogaram(dev_par, ehogram, ehogr_envelop, DGSplots, ehogram_collector);
               
               Log.d("Vel_act_process_input", "Updating bitmap");
               
               // When this reply was not for curr_command no request was sent here, so a 180 ms
               // timeout is armed instead.
               if (!flag)
               {
                  Message message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
                  mHandler.sendMessageDelayed(message, REQ_TIMEOUT);
               }
               
               SetObtainedStrobValues();

               // Scenarios see each frame after the indicators are updated.
               scenario.ProcessConditions(ehogram);
         
            break;
            	// Setting list: the count reply moves to fetching one entry per reply.
            	case DeviceParams.REQ_GET_NUM_PAR:
            		mHandler.removeMessages(MESSAGE_TIMEOUT);
        			dev_par.ApplyNumPar(data);
        			dev_par.curr_mode = DeviceParams.REQ_GET_NEXT_PAR;
            		Message message = mHandler.obtainMessage(MESSAGE_TIME_DELAY);
                	mHandler.sendMessageDelayed(message, REQ_TIME_DELAY);
        			break;
        	case DeviceParams.REQ_GET_NEXT_PAR:
        		mHandler.removeMessages(MESSAGE_TIMEOUT);
        		int[] value_int = new int[1];
        		String[] separators = new String[2];
        		// GetNextParNumAndName fills the number and two strings, sent as setting name and
        		// probe in a broadcast with the settings_list action.
        		dev_par.GetNextParNumAndName(data, value_int, separators);
        		SendBroadcastWithSetting(value_int[0], separators[0], separators[1]);
        		dev_par.curr_loaded_param_num++;
        		// One parameter per reply: the mode stays REQ_GET_NEXT_PAR until all full_param_num
        		// entries have been broadcast.
        		if (dev_par.curr_loaded_param_num >= dev_par.full_param_num)
        		{
        			if (dev_par.IsInDGSOn())
        				dev_par.curr_mode = DeviceParams.REQ_GET_OSCM;
        			else
        				dev_par.curr_mode = DeviceParams.REQ_GET_OSC;
        			SendBroadcastEnd();
        		}
        		message = mHandler.obtainMessage(MESSAGE_TIME_DELAY);
            	mHandler.sendMessageDelayed(message, REQ_TIME_DELAY);
        		break;
        	// Device info reply: polling resumes and a dialog shows the app's versionName and
        	// versionCode, the device number with four digits and the device's version string.
        	case DeviceParams.REQ_GET_DEVICE_INFO:
        		mHandler.removeMessages(MESSAGE_TIMEOUT);
				if (data.length > 0)
				{
					if (dev_par.IsInDGSOn())
						dev_par.curr_mode = DeviceParams.REQ_GET_OSCM;
					else
						dev_par.curr_mode = DeviceParams.REQ_GET_OSC;
					
					String version[] = new String[1];
					dev_par.ApplyDeviceInformation(data, version);
					
					String packag_num_text;							
							
					Resources res = getResources();
					Context context = getApplicationContext();
					PackageManager pm = context.getPackageManager();
					// If the package is not found, the app version line reads "unknown".
					try {
						PackageInfo pi  = pm.getPackageInfo(context.getPackageName(), 0 );
						packag_num_text = new StringBuilder().append( res.getString(R.string.version_prog) ).append( " " ).append( pi.versionName ).append( " (" ).append(Integer.toString( pi. versionCode )).append( ")\n" ).toString();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();						
						packag_num_text = "unknown\n";
					}
					AlertDialog.Builder ad = new AlertDialog.Builder(myAct);
					ad.setTitle( res.getString(R.string.version) );
					String dev_inf = packag_num_text + res.getString(R.string.print_device_name) + String.format(" %04d\n", (int)dev_par.device_number) + res.getString(R.string.version_device) + " " + version[0];
					ad.setMessage( dev_inf );
					ad.setPositiveButton( "OK", null);
					ad.setCancelable( true );
					ad.create().show();
					
					message = mHandler.obtainMessage(MESSAGE_TIME_DELAY);
	            	mHandler.sendMessageDelayed(message, REQ_TIME_DELAY);
				}
				else
				{
					SetConnectionStatus(2);
					
	            	message = mHandler.obtainMessage(MESSAGE_TIMEOUT);
	            	mHandler.sendMessageDelayed(message, REQ_TIMEOUT_LONG);
				}
				break;
				default:
                break;
        }
    }

        
    
    
    /**
     * Steps gain by IndProp.ButtonAmplifStep for the volume keys, with the side effects of a gain
     * edit in ProcessTimer: envelope restart on a decrease, linked thresholds rescaled, DGS plots
     * rebuilt and the shown tab's gain refreshed.
     */
    void InrementKus(boolean inc)
    {
    	DeviceParams.par_dop_t  par_dop_local = dev_par.par_dop;
    	DeviceParams.par_us_t   	     par_us = dev_par.par_trk.takts[par_dop_local.curr_tact].uss[par_dop_local.curr_us];
        char tek_kus;
        if (inc)
        {
        	tek_kus = (char) (par_us.kus + IndProp.ButtonAmplifStep);
        	// Above 0x54 (84) the press is ignored rather than clamped, e.g. kus 82 with step 5
        	// changes nothing; a decrease below zero is ignored the same way, e.g. kus 3 with step
        	// 5.
        	if (tek_kus > 0x54)
                return;
        }
        else
        {
        	if (par_us.kus < IndProp.ButtonAmplifStep)
                return;
        	tek_kus = (char) (par_us.kus - IndProp.ButtonAmplifStep);
        }
        
        // Any step with the envelope on restarts the scenario maximum; only a decrease clears the
        // envelope.
        if (ehogr_envelop.enabled)
        {
        	if (par_us.kus > tek_kus)
            {
        		ehogr_envelop.clean_on_recive = true;
                ehogr_envelop.Clear_arr();
            }

           scenario.clean_max_val = true;
        }

        par_us.kus = tek_kus;
        dev_par.change_flag |= DeviceParams.CHNG_KUS;

        // linked gates: rescale the gate thresholds by the gain change
        if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0)
        {
        	// Same dB rescale as the other gain paths: por = link_por*10^((kus - link_kus)/20),
        	// capped to 0..255.
        	for (int i = 0; i < 4; ++i)
            {
                int shift_kus = par_us.kus - par_us.strb_link[i].link_kus;
                double new_por_value = par_us.strb_link[i].link_por * Math.pow(10, ((double) shift_kus) / 20.0);
                if (new_por_value > 255.0)
                	par_us.strb[i].por = (char) 255;
                else if (new_por_value < 0)
                    par_us.strb[i].por = 0;
                else
                    par_us.strb[i].por = (char) new_por_value;
                    
            }
            dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
        }
        
        // VERSION_DGS_FLAG of par_version gates the DGS fields. The plots are rebuilt only when
        // DGS is on and calibrated.
        if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
        {
        	DeviceParams.par_dgs_t dgs = dev_par.par_dop.dgs;
           if ((dgs.dgs_on == 1) && (dgs.dgs_calibrated == 1))
              DGSCalc.ConvertToDGSPlots();
        }

        switch (selected_tab)
        {
        case GENERATOR_TAB:
        	gen_prop.SetAmplitude();
        	break;
        case SCANING_TAB:
        	scan_prop.SetAmplitude();
        	break;
        case PROBE_TAB:
        	probe_prop.SetAmplitude();
        	break;
        case OBJECT_TAB:
        	object_prop.SetAmplitude();
        	break;
        case GATES_TAB:
        	gate_prop.SetAmplitude();
        	if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0)
           		gate_prop.SetGatePor();
	        break;
        case TVG_TAB:
        	tvg_prop.SetAmplitude();
        	break;
        case DAC_TAB:
        	dac_prop.SetDACvalue();
        	break;
        case AWS_TAB:
        	aws_prop.SetAmplitude();
        	break;
        case DGS_TAB:
        	dgs_prop.SetAmplitude();
        case SETTING_TAB:
        	set_prop.SetAmplitude();
        	break;
        }
    }

	/**
	 * Opens the settings list with request 4 to pick a setting or 5 to pick and name one, passing
	 * the current number and name for 5. curr_mode switches to REQ_GET_NUM_PAR, so the loop
	 * fetches the list and broadcasts each entry while the list is open.
	 */
	public void StartSettingsAction(boolean numbered_settings) {
		Intent intent = new Intent(myAct, SettingsListActivity.class);
		int req_code = 4;
		if (numbered_settings)
			req_code = 5;
		intent.putExtra("requestCode", req_code);
		if (numbered_settings) {
			intent.putExtra("setting_number", (int)(dev_par.par_dop.curr_nparam));
			intent.putExtra("setting_name", dev_par.setting_name);
		}
		startActivityForResult(intent, req_code);
		dev_par.curr_mode = DeviceParams.REQ_GET_NUM_PAR;
	}

	/**
	 * Sends one setting entry as an implicit broadcast; FLAG_INCLUDE_STOPPED_PACKAGES lets it
	 * reach receivers in stopped packages.
	 */
	public void SendBroadcastWithSetting(int setting_number, String setting_name, String setting_probe) {
		Intent intent = new Intent();
		intent.setAction("com.syvador.velograph_ii.settings_list");
		intent.putExtra("setting_number", setting_number);
		intent.putExtra("setting_name", setting_name);
		intent.putExtra("setting_probe", setting_probe);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(intent);
	}

	/**
	 * Marks the end of the list after the last entry.
	 */
	public void SendBroadcastEnd() {
		Intent intent = new Intent();
		intent.setAction("com.syvador.velograph_ii.settings_list_end");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(intent);
	}

	/**
	 * DGS setup needs the same index for generator and unit; otherwise a toast is shown and
	 * nothing opens. The activity receives whether the beam is normal (alpha 0) and a probe
	 * description, and its result arrives with request 9.
	 */
	public void StartDGSSetupAction() {
		if (dev_par.par_dop.curr_us != dev_par.par_dop.curr_gen) {
			Toast toast = Toast.makeText(myAct, getResources().getString(R.string.s_dgs_separated_probe), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		Intent intent = new Intent(myAct, DGSSetupActivity.class);
		DeviceParams.par_us_t par_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		if (par_us.alpha == 0) {
			intent.putExtra("dgs_normal_beam", true);
		}
		else {
			intent.putExtra("dgs_normal_beam", false);
		}

		intent.putExtra("dgs_descr1", DGSSetupActivity.GetDGSParamsString(getResources(), par_us));
		startActivityForResult(intent, 9);
	}

	/**
	 * Progress text for the location search: satellite count and remaining seconds; the overload
	 * below adds minutes.
	 */
	public void SetTimeToEnd(int time_secs, int satellite_cnt) {
		Resources res = getResources();
		String out_str = res.getString(R.string.location_satellite_cnt) + " " + satellite_cnt + "\n" +
						 res.getString(R.string.location_time_to_wait) + " " + time_secs + " " + res.getString(R.string.location_time_sec);
		TextGeolocation.setText(out_str);
	}

	public void SetTimeToEnd(int time_mins, int time_secs, int satellite_cnt) {
		Resources res = getResources();
		String out_str = res.getString(R.string.location_satellite_cnt) + " " + satellite_cnt + "\n" +
						 res.getString(R.string.location_time_to_wait) + " " + time_mins + " " + res.getString(R.string.location_time_min) + " " + time_secs + " " + res.getString(R.string.location_time_sec);
		TextGeolocation.setText(out_str);
	}

	/**
	 * The location search failed: the text is hidden and a toast shown.
	 */
	public void NoLocationSet() {
		TextGeolocation.setVisibility(View.GONE);
		Toast toast = Toast.makeText(myAct, getResources().getString(R.string.location_unable_get), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Shows WGS-84 latitude and longitude with eight decimals when a fix is set; the success toast
	 * is shown either way.
	 */
	public void ApplyLocationAction() {
		if (location_proc.curr_location.location_set) {
			Resources res = getResources();
			String system = "WGS-84\n";
			String lat = res.getString(R.string.location_latitude) + String.format(Locale.US, " %.8f\n", location_proc.curr_location.latitude);
			String lon = res.getString(R.string.location_longitude) + String.format(Locale.US, " %.8f\n", location_proc.curr_location.longitude);
			String out_str = system + lat + lon;
			TextGeolocation.setText(out_str);
		}
		Toast toast = Toast.makeText(myAct, getResources().getString(R.string.location_successful), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Only checks the fine location permission without requesting it; the toast asks the user to
	 * grant it.
	 */
	private boolean CheckAndSetLocationPermission()
	{
		if( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_location_permission_gnns), Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		return true;
	}
	
	/**
	 * Dispatches results by request code: the device list, 2 properties, 3 IP address, 4 and 5
	 * setting choice, 6 save, 7 scenario value, 8 other functions, 9 DGS setup and 10 to 17 for
	 * report_proc.
	 */
	@Override 
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case DeviceListActivity.REQUEST_CONNECT_DEVICE:
			// When the device list returns a device to connect to
			if (resultCode == Activity.RESULT_OK)
				connectDevice(data);
			break;
		case 2:
			// When the request to get preferences returns
			if (resultCode == Activity.RESULT_OK) {
				Bundle action = data.getBundleExtra("com.syvador.velograph_ii.properties");
				// OscProp reaches the plotter before its size is recomputed, and the gate and DAC
				// colours follow it.
				OscProp.FromBundle(action);
				eho_plotter.SetOscProperties(OscProp);
				eho_plotter.RecalcPixmapDim();
				SetNewStrobsColors();
				dac_prop.SetCurveColours();

				IndProp.FromBundle(action);
				// IndProp visibility is reapplied with the room left after the visible gate
				// buttons.
				int mess_ind_width = base_width_left;
				for (int i = 0; i < dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].num_strb; ++i)
					mess_ind_width -= strob_button[0].getWidth();
				IndProp.ApplyVisibility(TextViewAmpl, TextViewDb, TextViewTime, TextViewTime2, TextViewY, TextViewX, TextViewThick, TextViewDbDAC, (dev_par.par_dop.ark.on_ark == 1 || dev_par.par_dop.dgs.dgs_on == 1),
										mess_ind_width, thick_in_line);

				if (dev_par.par_loaded)
					eho_plotter.PlotEhogaram(dev_par, ehogram, ehogr_envelop, DGSplots, ehogram_collector);
			}
			break;
		case 3:
			// When the request to set retranslation device IP returns
			Log.d("Wifi__", "Here at IP Set act");
			if (resultCode == Activity.RESULT_OK) {
				String DeviceIP = data.getStringExtra("ip_address");
				Log.d("Wifi__", "Vel_II IP address" + DeviceIP);
				// An empty address is ignored. UDP starts only when it is the current connection;
				// otherwise the address is just kept.
				if (!DeviceIP.isEmpty()) {
					device_ip = DeviceIP;
					if (currentConnection == UDPconnection) {  //Set dev IP only if current connection is UDP
						UDPconnection.SetIPaddr(DeviceIP);
						UDPconnection.start();		    		
					}
				}
			} 
			break;
		case 4:
			// Leaving the list returns to polling in any case; a chosen setting is switched to 500
			// ms later through REQ_SET_CUR_NUM.
			if (dev_par.IsInDGSOn())
				dev_par.curr_mode = DeviceParams.REQ_GET_OSCM;
			else
				dev_par.curr_mode = DeviceParams.REQ_GET_OSC;
			if (resultCode == Activity.RESULT_OK) {
				dev_par.par_dop.curr_nparam = (char)data.getIntExtra("setting_number", 0);
				if (selected_tab == SETTING_TAB)
					set_prop.SetCurrSetting();
				//requesting settings on device main layout is not ready yet, we must wait a while
				View v = findViewById(R.id.main_layout);
				v.postDelayed(new Runnable() { @Override public void run() { dev_par.curr_mode = DeviceParams.REQ_SET_CUR_NUM; }}, 500L);
			}
			break;
		case 5:
			if (resultCode == Activity.RESULT_OK) {
				dev_par.par_dop.curr_nparam = (char)data.getIntExtra("setting_number", 0);
				dev_par.setting_name = data.getStringExtra("setting_name");
				if (selected_tab == SETTING_TAB)
					set_prop.SetCurrSetting();
				// REQ_SET_PAR_NAME writes the number and name; cancelling returns to polling.
				dev_par.curr_mode = DeviceParams.REQ_SET_PAR_NAME;
			}
			else {
				if (dev_par.IsInDGSOn())
					dev_par.curr_mode = DeviceParams.REQ_GET_OSCM;
				else
					dev_par.curr_mode = DeviceParams.REQ_GET_OSC;
			}
			break;
		case 6:
			// When the request to save the result to a file returns
			if (resultCode == Activity.RESULT_OK) {
				Bundle action = data.getBundleExtra(SaveResultActivity.ACTION_SAVE_RESULT);
				save_result.FromBundle(action);
				// The printed parameters are the frozen copy, but the axis units follow the
				// current choice.
				saved_dev_par.par_dop.axis_y_mode = dev_par.par_dop.axis_y_mode;
				saved_dev_par.par_dop.axis_x_mode = dev_par.par_dop.axis_x_mode;

				Date curr_date = Calendar.getInstance().getTime();
				String date_string = new SimpleDateFormat("d.MM.yyyy").format(curr_date);
				String time_string = new SimpleDateFormat("HH:mm").format(curr_date);

				//default file name
				SimpleDateFormat date_time_format = new SimpleDateFormat("yyyy.MM.dd HH-mm");
				String date_time_string = date_time_format.format(curr_date);	
				String fileName = save_result.test_obj_name + " "+ date_time_string + ".png";
				File file = new File(save_result.absolute_save_path + "//" + fileName);
				if (file.exists()) {
					date_time_format = new SimpleDateFormat("yyyy.MM.dd HH-mm-ss");
					date_time_string = date_time_format.format(curr_date);	
					fileName = save_result.test_obj_name + " "+ date_time_string + ".png";
					file = new File(save_result.absolute_save_path + "//" + fileName);
				}	

				if (PrintProtocol.PrintToFile(file, getResources(), date_string, time_string, last_devise_name, saved_dev_par, OscProp, eho_plotter.vrch_relative_mode,
						ehogram, ehogr_envelop, DGSplots, save_result, IndProp, dev_par, DGSCalc, location_proc.curr_location, null, null)) {
					// A written file is registered with the media scanner.
					MediaScannerConnection.scanFile(this.getApplicationContext(), new String[] { file.getAbsolutePath() }, null, null);
					Toast toast = Toast.makeText(myAct, getResources().getString(R.string.p_successfully_saved) + " " + fileName, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			break;
		case 7:
			if (resultCode == Activity.RESULT_OK) {
				Bundle action = data.getBundleExtra(ScenarioValueActivity.ACTION_SCENARIO_VALUE);
				scenario.ProcessValueSet(action);
			}
			else
				scenario.ProcessValueCancel();
			break;
		case 8:
			if (resultCode == Activity.RESULT_OK) {
				int test_scen_i_val = data.getIntExtra(OtherFunctionsActivity.ACTION_OTHER_FUNCTIONS_VALUE, 0);
				switch(test_scen_i_val) {
				// 9 toggles B-scan and 10 amplitude scan. The two exclude each other: switching
				// one on turns the other off, and the history is resized to the new view length.
				case 9:
					OscProp.B_scan_mode = !OscProp.B_scan_mode;
					if (OscProp.B_scan_mode) {
						if (OscProp.Ampl_scan_mode) {
							OscProp.Ampl_scan_mode = false;
							eho_plotter.RecalcPixmapDim();
						}
						ehogram_collector.Resize(eho_plotter.GetBScanViewLength());
					}
					if (dev_par.par_loaded)
						eho_plotter.PlotEhogaram(dev_par, ehogram, ehogr_envelop, DGSplots, ehogram_collector);
					else
						eho_plotter.SetOscProperties(OscProp);
					break;
				case 10:
					OscProp.Ampl_scan_mode = !OscProp.Ampl_scan_mode;
					if (OscProp.Ampl_scan_mode)
						OscProp.B_scan_mode = false;
					eho_plotter.RecalcPixmapDim();
					if (OscProp.Ampl_scan_mode)
						ehogram_collector.Resize(eho_plotter.GetAmplScanViewLength());
					if (dev_par.par_loaded)
						eho_plotter.PlotEhogaram(dev_par, ehogram, ehogr_envelop, DGSplots, ehogram_collector);
					else
						eho_plotter.SetOscProperties(OscProp);
					break;
				default:
					// Other values start calibration scenarios by id; see StartCalibrScenario.
					StartCalibrScenario(data.getIntExtra(OtherFunctionsActivity.ACTION_OTHER_FUNCTIONS_VALUE, 0));
				}
			}
			break;
		case 9:
			if (resultCode == Activity.RESULT_OK) {
				DeviceParams.par_dop_t dop = dev_par.par_dop;
				DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dop.curr_tact].uss[dop.curr_us];
				// DGS setup result: DGS is turned on uncalibrated, and the scenario mode comes
				// from the result flag and the angle: a non-zero result gives 1 for alpha 0 and 3
				// otherwise, zero gives 2 or 4. dgs.mode keeps it for the angle checks in the edit
				// paths.
				dop.dgs.dgs_calibrated = 0;
				dop.dgs.dgs_on = 1;
				dev_par.change_flag |= DeviceParams.CHNG_DGS;
				if (data.getIntExtra(DGSSetupActivity.ACTION_DGS_SETUP_VALUE, 0) != 0) {
					if (p_us.alpha == 0) {
						DGSCalc.params_so2.ApplyDeviceParams(dev_par);
						auto_calibr_DGS_scen.scenario_mode = 1;
					}
					else {
						DGSCalc.params_angle_so2.ApplyDeviceParams(dev_par);
						auto_calibr_DGS_scen.scenario_mode = 3;
					}
				}
				else {
					if (p_us.alpha == 0) {
						DGSCalc.params_v2.ApplyDeviceParams(dev_par);
						auto_calibr_DGS_scen.scenario_mode = 2;
					}
					else {
						DGSCalc.params_angle_v2.ApplyDeviceParams(dev_par);
						auto_calibr_DGS_scen.scenario_mode = 4;
					}
				}
				dop.dgs.mode = (byte)auto_calibr_DGS_scen.scenario_mode;
				DGSCalc.ApplySetings();
				scenario.StartScenario(auto_calibr_DGS_scen);
			}
			break;
		// Request codes 10 to 17 belong to report_proc.
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			report_proc.ProcessIntendResult(requestCode, resultCode, data);
			break;
		}
	}
	
	public void StartCalibrAWSScenario() {
		scenario.StartScenario(semiauto_calibr_AWS_scen);
	}
	
	/**
	 * Maps OtherFunctionsActivity ids 0..7 to scenarios; id 8 goes to DGS setup instead, and
	 * unknown ids do nothing.
	 */
	public void StartCalibrScenario(int scenario_id) {
		switch(scenario_id) {
		case 0:
			scenario.StartScenario(semiauto_calibr_V2_scen);
			break;
		case 1:
			scenario.StartScenario(semiauto_calibr_so3so2_scen);
			break;
		case 2:
			scenario.StartScenario(semiauto_thick_scen);
			break;
		case 3:
			scenario.StartScenario(semiauto_vrch_scen);
			break;
		case 4:
			scenario.StartScenario(semiauto_gener_dac_scen);
			break;
		case 5:
			scenario.StartScenario(auto_thick_scen);
			break;
		case 6:
			scenario.StartScenario(auto_calibr_V2_scen);
			break;
		case 7:
			scenario.StartScenario(auto_calibr_so3so2_scen);
			break;
		case 8:
			dev_par.par_dop.dgs.dgs_on = 1;
			// The DGS tab resets the setter only if it was not already shown.
			boolean need_create = false;
			if (selected_tab != DGS_TAB)
				need_create = true;
			SetSelectedTab(DGS_TAB, need_create);
			// The DGS-on message is queued, so it is handled after StartDGSSetupAction has opened
			// its activity or refused.
			inputHandler.sendMessage(inputHandler.obtainMessage(DeviceParams.EX_CHNG_DGS_ON, INPUT_MESSAGE_INT, 1)); //включаем режим калибровки ДРП
			StartDGSSetupAction();
			break;
		}
	}
	
	/**
	 * Forwards the end of a calibration to report_proc only while its state is non-zero.
	 */
	public void ProcessCalibrScenarioEnd(boolean complete) {	
		if (report_proc.current_state != 0)
			report_proc.ProcessCalibrationFinished(complete);
	}
	
	/**
	 * Builds a one-line probe summary: angle in degrees (alpha*0.1), the pulse entry picked by
	 * len_imp, prism time t_pr*0.01 and X offset x_offs*0.1. The last four characters of the
	 * s_x_offset string are dropped. Example: alpha 450 prints 45.0.
	 */
	public String GetProbeParamsStr() {
		Resources res = getResources();
		DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		DeviceParams.par_gen_t p_gen = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].gens[dev_par.par_dop.curr_gen];
		String par_text = new StringBuilder(40).append(res.getString(R.string.s_alpha_1) + " = ")
								.append(String.format(Locale.US, "%.1f", ((float)p_us.alpha)*0.1f)).append(res.getString(R.string.s_degree) + ", " + "F = ")
								.append(res.getStringArray(R.array.impulse_list)[GeneratorProperties.ImpulseToPos(p_gen.len_imp)])
								.append(", T" + res.getString(R.string.s_probe_sh_name) + " = ").append(String.format(Locale.US, "%.2f", (float)(p_us.t_pr)*0.01f)).append(eho_plotter.s_mks + ", ")
				                .append(res.getString(R.string.s_x_offset).substring(0, res.getString(R.string.s_x_offset).length()-4) + " = ").append(String.format(Locale.US, "%.1f", ((float)p_us.x_offs)*0.1f) + eho_plotter.s_mm).toString();
		return par_text;
	}
	
	/**
	 * Returns a size value for the current gate's echo. With DGS on and calibrated it is the DGS
	 * area, the table bound for -5 and -6, and 0 for other codes; otherwise DisplayScale*ampl over
	 * the reference threshold, or 0 when there is no usable reference.
	 */
	public float GetFlawSeq(float DisplayScale) {
		DeviceParams.par_dop_t dop = dev_par.par_dop;
		DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dop.curr_tact].uss[dop.curr_us];
		float seq = 0;
		if (((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0) && (dev_par.par_dop.dgs.dgs_on == 1) && (dop.dgs.dgs_calibrated == 1)) {			
			double Curr_Ampl = Math.pow(10.0, -0.05*(double)p_us.kus)*(double)ehogram.strobData[dop.curr_strob].ampl/255.0;
			float doubled_time_mks = ehogram.strobData[dop.curr_strob].time*0.0125f;
			//flaw area for flaws out of reference
			double dgs_area = DGSCalc.AmplTable.CalcAreaForAmpl(Curr_Ampl, doubled_time_mks);
			if (dgs_area == -5.0)
				seq = (float)DGSCalc.AmplTable.GetMinArea(doubled_time_mks);
			else if (dgs_area == -6.0)
				seq = (float)DGSCalc.AmplTable.GetMaxArea(doubled_time_mks);
			else if (dgs_area > 0)
				seq = (float)dgs_area;
		}
		else {
			// A clipped amplitude of 255 returns 0.
			if (ehogram.strobData[dop.curr_strob].ampl == (char)255)
				return 0;
			if ((p_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0) {						
				int kus_as = p_us.kus - p_us.strb_link[0].link_kus;		
				// With linked gates the reference is gate 0's linked threshold rescaled to the
				// current gain, e.g. link_por 100 with 6 dB more gain gives about 199.5, and ampl
				// 100 with DisplayScale 1 then gives about 0.5.
				double refl = (double)p_us.strb_link[0].link_por*Math.pow(10.0, (double)kus_as/20);				
				if (refl > 0)
					seq = (float)((DisplayScale*ehogram.strobData[dop.curr_strob].ampl)/refl);
			}
			else if ((p_us.strb[0].por != 0) && (p_us.strb[0].por != (char)255)) {  //Setted absolute BEAM sensitivity
				// Without a link gate 0's threshold is the reference when it is neither 0 nor 255.
				seq = (DisplayScale*ehogram.strobData[dop.curr_strob].ampl)/p_us.strb[0].por;
			}
		}
		return seq;
	}

	/**
	 * Volume keys step gain; page down and up and key codes 301 and 302 apply one unit of the
	 * current setter parameter, like a seek bar tap.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
		default:
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_VOLUME_UP:
			InrementKus(true);
	    	return true;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	InrementKus(false);
	    	return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case 301:
			// first_click forces a step of exactly one, and currSetterActive is raised only around
			// the call so the timer does not repeat it.
			first_click = true;
	    	this.currSetterActive = true;
            ProcessTimer(-1);
            this.currSetterActive = false;
	    	return true;
		case KeyEvent.KEYCODE_PAGE_UP:
		case 302:
			first_click = true;
	    	this.currSetterActive = true;
            ProcessTimer(1);
            this.currSetterActive = false;
	    	return true;
		}
	}
    /**
     * Tracks whether a timeout already fired since the last reply; the first shows state 4 and
     * later ones state 2.
     */
    private boolean first_timeout = false;                          // флаг того что таймаут был первым
    /**
     * Handles messages from the connection services and the loop timers. The timer and read paths
     * act only while the current service reports STATE_CONNECTED.
     */
    private class IncomingHandlerCallback implements Handler.Callback {
    	public boolean handleMessage(Message msg)
        {
        	// After onDestroy currentConnection is null and every message is dropped.
        	if (currentConnection==null) return true;
        	switch(msg.what)
        	{
        	case MESSAGE_STATE_CHANGE: // connection status change
        		mHandler.removeMessages(MESSAGE_TIMEOUT);
        		SetConnectionStatus(msg.arg1);
        		// Connected: the loop starts with a ProcessTimeout call. Any other state resets
        		// the request state, so a later reconnect runs the whole load sequence from the
        		// device ID.
        		if(msg.arg1 == ConnectionService.STATE_CONNECTED)
        		{
        			ProcessTimeout();
        			first_timeout = false;
        		}
        		else
        		{
                    dev_par.curr_mode=DeviceParams.REQ_GET_OSC;
                    dev_par.change_flag=0;
                    dev_par.sent_change_flag=0;
        			dev_par.par_loaded=false;
                    dev_par.any_change=false;
                    first_timeout = false;
        		}
        		break;
        	// Continuation posted after a handled reply.
        	case MESSAGE_TIME_DELAY: // repeat request
        		if(currentConnection.getState() == ConnectionService.STATE_CONNECTED)
        			ProcessTimeout();
        		break;
        	case MESSAGE_TIMEOUT: // request timeout
        		if(currentConnection.getState() == ConnectionService.STATE_CONNECTED)
        		{
        			if(!first_timeout)
        			{
        				SetConnectionStatus(4);
        				first_timeout = true;
        			}
        			else
        				SetConnectionStatus(2);
        			// req_counter restarts at 0 and the request is sent again.
        			dev_par.req_counter=0;
        			ProcessTimeout();
        		}
        		break;
        	case MESSAGE_READ: // data written or read
        		if(currentConnection.getState() == ConnectionService.STATE_CONNECTED)
        		{
        			first_timeout = false;
        			SetConnectionStatus(3);
	            	// arg1 tells a confirmed put (SUBM_CMD_PUT) from data for a request
	            	// (SUBM_CMD_REQ); arg2 is the command byte and obj the reply bytes.
	            	if(msg.arg1 == ConnectionService.SUBM_CMD_PUT) 
	            		ProcessWriteSubmit((byte)msg.arg2);
	            	else
	            		if(msg.arg1 == ConnectionService.SUBM_CMD_REQ)
	                	{
	                		ProcessInData((byte)msg.arg2, (byte[])msg.obj);
	                		// The reference to the reply bytes is dropped after use.
	                		msg.obj= null;
	                	}
        		}
				break;
			case MESSAGE_TOAST: // connection message text
				// The text is shown only if a state other than STATE_NONE was reached, but the
				// connection is stopped in every case.
				if(currState!=ConnectionService.STATE_NONE)
				{
					TextViewTest.setVisibility(View.VISIBLE);
					TextViewTest.setText(msg.getData().getString(TOAST));
				}
				currentConnection.stop();
				break;
        	}
        	return true;
        }
    }
    
  //класс обработки переподключения Wi-Fi соединения
    protected int reconnect_counter = 0;
    /**
     * Polls Wi-Fi association before starting UDP on a Wi-Fi direct connection. connectDevice
     * resets reconnect_counter and calls SetStarted before the first post, and each run reposts
     * itself until the link is ready or 20 runs have passed.
     */
    class WiFiConnectChecker  implements Runnable		
    {
    	private boolean is_started = false;
    	private boolean final_stage = false;
    	/**
    	 * When false, a link still obtaining an address is polled every 2200 ms instead of 500.
    	 */
    	public boolean static_ip = false;
    	
    	public boolean IsStarted()
    	{
    		return is_started;
    	}
    	
    	/**
    	 * Marks a session as running and shows state 2 until UDP starts.
    	 */
    	public void SetStarted()
    	{
    		final_stage = false;
    		is_started = true;
			SetConnectionStatus(2);
    	}
    	
    	public void run()
        {
    		// The run after the ready check starts UDP and ends the session.
    		if(final_stage)
    		{
    			UDPconnection.start();
    			is_started = false;
    		}
    		else
    		{
	    		reconnect_counter++;
	    		// Runs 1 to 19 poll; run 20 ends the session with state 0.
	    		if(reconnect_counter<20)
	    		{
	    			DetailedState psr = DetailedState.FAILED;
	    	    	WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    	        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	    	                    
			        if (wifiInfo != null) 
			        {
			            SupplicantState ss = wifiInfo.getSupplicantState();
			            psr = WifiInfo.getDetailedStateOf(ss);
			            // Ready means associated or obtaining an address with the supplicant
			            // answering a ping; the next run then starts UDP.
			            if((psr == DetailedState.CONNECTED || psr == DetailedState.OBTAINING_IPADDR)&&
			            		wifiMgr.pingSupplicant())
			            	final_stage = true;
			        }
			        
			        if(!static_ip&&psr == DetailedState.OBTAINING_IPADDR)
						findViewById(R.id.main_layout).postDelayed(this, 2200);
					else
						findViewById(R.id.main_layout).postDelayed(this, 500);
	    		}
	    		else
	    		{
	    			is_started = false;
	    			SetConnectionStatus(0);
	    		}
    		}
        }
    }
    
    // calculates current flaw depth based on ehogram data
    public float GetFlawDepth()
    {
    	// Depth of the current gate's echo from the same path formula as the indicators; it counts
    	// only under the conditions below and is 0 otherwise.
    	char curr_ampl = ehogram.strobData[dev_par.par_dop.curr_strob].ampl;
    	char curr_time = ehogram.strobData[dev_par.par_dop.curr_strob].time;
    	char por_level = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[dev_par.par_dop.curr_strob].por;
    	
    	// The depth counts only while the current strobe amplitude exceeds its threshold. With
    	// FLAG_STRB_THICK_ON in on_strb_link, strobe 0's threshold is used instead. With
    	// VERSION_DGS_FLAG of par_version and DGS on, it always counts. Otherwise 0 is returned.
    	boolean on =  por_level< curr_ampl;
    	if((dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].on_strb_link & DeviceParams.FLAG_STRB_THICK_ON)!=0)
    		on =  (dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[0].por< curr_ampl);
    	if(!on &&((dev_par.par_version&DeviceParams.VERSION_DGS_FLAG)!=0)&&
    		(dev_par.par_dop.dgs.dgs_on==1))
    		on =  true;
		if(on)
		{
			// Path = 0.5*(time*0.0125 - t_pr*0.02)*0.001*cc, e.g. time 2000, t_pr 250 and cc 3200
			// give 32.0; a negative path returns 0.
			float fl_depth = 0.5f*(0.0125f*(curr_time)-dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].t_pr*0.02f)*
    	    		0.001f*dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].cc;
    	    if(fl_depth<0.0f) 
    	    	return 0.0f;
    	    else
    	    	if(dev_par.par_dop.thick.on_thick==1)
    	    	{
    	    		// With thickness on, path*cos alpha is folded into the plate as in
    	    		// SetObtainedStrobValues; otherwise it is returned unfolded.
    	    		fl_depth *= dev_par.curr_cos_alpha;
    	    		float pr_thick = 0.1f*dev_par.par_dop.thick.thick_val;
    	    		// depth is folded back into the range of the given thickness
    				float rem = (fl_depth-(pr_thick*2)*(int)(fl_depth/(pr_thick*2)));
    				return rem > pr_thick ? pr_thick*2 - rem : rem;
    	    	}
    	    	else
    	    		return fl_depth*dev_par.curr_cos_alpha;    			    			
		}
		return 0.0f;    	    			    		
    }

    // prints the scenario protocol to a file and registers it with the media scanner
	public void PlotScenarioProtocolToFile(File file, String file_name, 
			String date_str, 
			String time_str,
			ControllingInfo CntrlInfo,
			ControllingPointInfo CntrlPointInfo)
	{
		// Prints with the frozen parameter copy and the control data, then registers the file with
		// the media scanner and confirms with a toast; a failed print shows nothing.
		if(PrintProtocol.PrintToFile(file, getResources(), date_str, time_str,
				last_devise_name, saved_dev_par, OscProp, eho_plotter.vrch_relative_mode,
    	   		ehogram, ehogr_envelop, DGSplots, save_result, IndProp, dev_par,
    	   		DGSCalc, location_proc.curr_location, CntrlInfo, CntrlPointInfo))
		{
			MediaScannerConnection.scanFile(
					getApplicationContext(),
					new String[]{file.getAbsolutePath()},
                    null, 
                    null);			 			
			Toast.makeText(myAct, getResources().getString(R.string.p_successfully_saved)+" "+file_name, Toast.LENGTH_LONG).show();
		}
	}
	
	// производит соединение с устройством
	private void connectDevice(Intent data)
	{
        // Switches to the mode chosen in DeviceListActivity: unknown modes count as Bluetooth and
        // both Wi-Fi kinds map to UDP. The previous service is stopped only when the mode changes.
        Bundle extras = data.getExtras();
        int new_connect_mode;
        switch(extras.getInt(DeviceListActivity.EXTRA_CONNECT_MODE))
        {
        	default:
        	case DeviceListActivity.EXTRA_CONNECT_MODE_BT:
        		new_connect_mode = CONNECT_MODE_BT;
        		break;
        	case DeviceListActivity.EXTRA_CONNECT_MODE_USB:
            	new_connect_mode = CONNECT_MODE_USB;
            	break;
        	case DeviceListActivity.EXTRA_CONNECT_MODE_WIFI:
        	case DeviceListActivity.EXTRA_CONNECT_MODE_WIFI_DIRECT:
            	new_connect_mode = CONNECT_MODE_WIFI;
            	break;
        }
    	if(new_connect_mode != connect_mode)//в случае переключения режимов соединения нужно отключиться от других
    	{                                                    //режимов соединения
    		switch(connect_mode)
        	{
        	case CONNECT_MODE_BT:
        		BluetoothConnection.stop();
        		break;
        	case CONNECT_MODE_USB:
        		USBConnection.stop();
        		break;
        	case CONNECT_MODE_WIFI:
        		UDPconnection.stop();
        		break;
        	}
    	}
        switch(new_connect_mode)
    	{
    	case CONNECT_MODE_BT:
    		// Bluetooth: the address is saved for autoconnect and the device name kept for
    		// protocols.
    		device_address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    		// Attempt to connect to the device
    		connect_mode = new_connect_mode; 
    		currentConnection = BluetoothConnection;
    		BluetoothConnection.connect(device_address);
    		last_devise_name = BluetoothConnection.GetDeviceName();
    		break;
    	case CONNECT_MODE_USB:
    		connect_mode = new_connect_mode; 
    		currentConnection = USBConnection;
    		USBConnection.SearchForDevice();
    		break;
    	case CONNECT_MODE_WIFI:               
    		connect_mode = new_connect_mode;
    		currentConnection = UDPconnection;
        	// Wi-Fi direct takes the IP from the list and starts the timed checker unless one
        	// runs; plain Wi-Fi asks for the IP with IPsetActivity (request 3), whose result
        	// starts UDP.
        	if(extras.getInt(DeviceListActivity.EXTRA_CONNECT_MODE)==DeviceListActivity.EXTRA_CONNECT_MODE_WIFI_DIRECT)
        	{
        		Log.d("Wifi__", "Here at case CONNECT_MODE_WIFI");
        		device_ip = extras.getString(DeviceListActivity.EXTRA_DEVICE_IP);
        		wifi_timed_conn.static_ip = extras.getBoolean(DeviceListActivity.EXTRA_DEVICE_STATIC_IP, false);
        		Log.d("Wifi__", "Here at CONNECT_MODE_WIFI IP: "+device_ip);
        		Log.d("Wifi__", "Here at CONNECT_MODE_WIFI IP: "+wifi_timed_conn.static_ip);
        		UDPconnection.SetIPaddr(device_ip);
	        	reconnect_counter = 0;
    	        // A running session keeps its schedule; only the counter restarts.
    	        if(!wifi_timed_conn.IsStarted())
    	        {
    	        	// timed connection period is 0.5 sec
    	        	Log.d("Wifi__", "Timed con started ");
    	        	wifi_timed_conn.SetStarted();
	    	        findViewById(R.id.main_layout).postDelayed(wifi_timed_conn, 500);
    	        }
        	}
        	else
        	{
        		Intent ip_set_intent = new Intent(myAct, IPsetActivity.class);
        		ip_set_intent.putExtra("ip_address", device_ip);
        		startActivityForResult(ip_set_intent, 3);
        	}
    		break;
    	}

	}
	
	/**
	 * Stops the transports and saves settings each time the activity leaves the foreground.
	 * Setting not_inited makes a still pending InitEhogramImage post do nothing.
	 */
	@Override
	protected void onStop()          // Действия при переходе приложения в фоновый режим или завершении его работы
	{
		not_inited = true;
		if (BluetoothConnection != null) BluetoothConnection.stop();
		if (USBConnection != null)
		{
			USBConnection.stop();
			// USB also stops its receiver.
			USBConnection.stopReceiver();
		}
		if (UDPconnection != null) UDPconnection.stop();
	    super.onStop();
		location_proc.cancel();
		
    	// We need an Editor object to make preference changes.
    	SharedPreferences settings = getSharedPreferences("Velograph II", Context.MODE_PRIVATE);
    	// Each holder adds its keys to the same editor, and one commit at the end writes them
    	// together.
    	SharedPreferences.Editor editor = OscProp.ToEditor(settings.edit());
    	editor = IndProp.ToEditor(editor);
    	editor = save_result.ToEditor(editor);
    	editor.putInt("connect_mode", connect_mode);
    	editor.putString("device_address",  device_address);
    	editor.putString("device_ip", device_ip);
		editor.putString("preobr_name", dev_par.probe_name);
		editor.putInt("selected_tab",  selected_tab);
		
		editor = auto_thick_scen.ToEditor(editor);
		editor = semiauto_thick_scen.ToEditor(editor);
		editor = semiauto_vrch_scen.ToEditor(editor);
		editor = auto_calibr_V2_scen.ToEditor(editor);
		editor = semiauto_calibr_V2_scen.ToEditor(editor);
		editor = auto_calibr_so3so2_scen.ToEditor(editor);
		editor = semiauto_calibr_so3so2_scen.ToEditor(editor);
		editor = semiauto_gener_dac_scen.ToEditor(editor);
		editor = semiauto_calibr_AWS_scen.ToEditor(editor);
		editor = auto_calibr_DGS_scen.ToEditor(editor);
		// The scenario's current info visibility is saved when it exists, otherwise the value
		// loaded in onCreate.
		if(scenario!=null)
			editor.putBoolean("hide_scen_info", scenario.GetInfoVisibility());
		else
			editor.putBoolean("hide_scen_info", scen_info_hidden);
		if(report_proc!=null)
			report_proc.ToEditor(editor);
    	editor.commit(); // Apply all the changes above at once
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) 
	{
		// Two separate switches: the first handles the Bluetooth-only code and looks at the first
		// result; the second requires every result to be granted for the combined code before
		// opening the device list.
		switch (requestCode) 
        	{
	        case BLUETOOTH_PERMISSION_REQUEST_CODE: 
	        {
	            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) 
	            	{
	                	//permission granted
					Intent serverIntent = new Intent(myAct, DeviceListActivity.class);
					startActivityForResult(serverIntent, DeviceListActivity.REQUEST_CONNECT_DEVICE);
	            	} 
               	break;
	        }
        	}
        	switch (requestCode) {
        	case LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE: {
            		boolean granted = true;
		            for (int i : grantResults) {
		                if (i != PackageManager.PERMISSION_GRANTED) {
		                    granted = false;
		                }
		            }

		            if (granted) {
		                Intent serverIntent = new Intent(this, DeviceListActivity.class);
		                startActivityForResult(serverIntent, DeviceListActivity.REQUEST_CONNECT_DEVICE);
		            } else {
		                Toast.makeText(this, "Permissions required for Bluetooth connection were not granted", Toast.LENGTH_SHORT).show();
		            }

		            break;
        		}
        	}
    }

	/**
	 * Applies user edits queued on inputHandler: what is the DeviceParams change code, arg1 the
	 * message kind and arg2 or obj the value. Typed values are converted from the axis unit,
	 * clamped, written to the current unit or par_dop, shown on the tab and flagged in
	 * change_flag. It also runs the seek bar ticks.
	 */
	private class InputHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			if (inputHandler == null)
				return true;

			// Empty ENTER input is ignored before any parsing.
			if (msg.arg1 == INPUT_MESSAGE_STRING) // нажата ENTER
				if (((String) msg.obj).length() == 0)
					return true;

			// Timer tick: one setter step, then the next tick is armed 200 ms later.
			if (msg.what == MESSAGE_TIMED) { // периодический таймер
				inputHandler.removeMessages(MESSAGE_TIMED);
				ProcessTimer();
				inputHandler.sendMessageDelayed(
						inputHandler.obtainMessage(MESSAGE_TIMED), incrimentator_timmeout);
				return true;
			}
			// Delayed stop after a quick release: one more step, then the setter is released.
			if (msg.what == MESSAGE_TIMED_STOP) { // немедленная обработка таймера
				ProcessTimer();
				currSetterActive = false;
				return true;
			}

			// The unit is resolved from the tact and unit selected when the message arrives. Case
			// CHNG_NUS changes the selection and looks the new unit up separately.
			int currUsTrk = dev_par.par_dop.curr_tact;
			int currUsNumb = dev_par.par_dop.curr_us;
			DeviceParams.par_us_t curr_us = dev_par.par_trk.takts[currUsTrk].uss[currUsNumb];

			// Most cases share one protocol: arg1 0 means the key was pressed and only records
			// currSetterParam; arg1 3 means ENTER, with the typed text in msg.obj. Each case ORs
			// into change_flag the bit equal to its own code, or CHNG_ALLSTRB for the gate codes
			// EX_CHNG_BSTRB..EX_CHNG_VIBR.
			switch(msg.what)
			{
			// Selecting a unit loads its sweep begin and step into par_dop and refreshes tabs,
			// gate count and angle values for it.
			case DeviceParams.CHNG_NUS: // выбор УС
			{
				dev_par.par_dop.curr_us = (byte)msg.arg2;
				dev_par.change_flag |= DeviceParams.CHNG_NUS;
				DeviceParams.par_us_t new_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
				dev_par.par_dop.curr_begr = new_us.beg_r;
				dev_par.par_dop.curr_step_r = new_us.stp_r;
				// Example: begin 100 and step 1 give an end of 356.
				dev_par.par_dop.curr_endr = (char)(dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
				scan_prop.SetDeviceProperties();
				gen_prop.SetDeviceProperties();
				ApplyGateNumber();
				CalculateCurrCosSin();
				break;
			}
			case DeviceParams.CHNG_KUS:{ // установка значения US
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.CHNG_KUS;
						break;
					}
					case INPUT_MESSAGE_STRING : //нажата ENTER
					{
						// Gain is typed as a whole number and clamped to 0..MAX_KUS.
						int currNewParam = Integer.parseInt((String) msg.obj);
						if(currNewParam > DeviceParams.MAX_KUS)
							currNewParam = DeviceParams.MAX_KUS;
						if(currNewParam < 0)
							currNewParam = 0;
						if(ehogr_envelop.enabled)
						{
							if (curr_us.kus > currNewParam) {
								ehogr_envelop.clean_on_recive = true;
								ehogr_envelop.Clear_arr();
							}
							scenario.clean_max_val = true;
						}
						curr_us.kus = (char)currNewParam;
						// FLAG_STRB_LINK_ON links gate thresholds to gain, so changing the gain moves the
						// thresholds too.
						if ((curr_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0) { // ворота привязаны к УС
							for (int i = 0; i < 4; ++i) {
								int dif = curr_us.kus - curr_us.strb_link[i].link_kus;
								double new_por = curr_us.strb_link[i].link_por * Math.pow(10, dif / 20.0);
								if (new_por > 255)
									curr_us.strb[i].por = 255;
								else if (new_por < 0)
									curr_us.strb[i].por = 0;
								else
									curr_us.strb[i].por = (char) new_por;
							}
							dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
						}
						// VERSION_DGS_FLAG of par_version enables DGS and VERSION_AWS_FLAG enables AWS. DGS plots are
						// recomputed only when DGS is both on and calibrated.
						if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
							if (dev_par.par_dop.dgs.dgs_on == 1) //ДГС включен
								if (dev_par.par_dop.dgs.dgs_calibrated == 1) // и откалиброан - пересчитать текущие отметки на ДГС
									DGSCalc.ConvertToDGSPlots();
						switch(selected_tab)
						{
						case GENERATOR_TAB: //генератор
						{
							gen_prop.SetAmplitude();
							break;
						}
						case SCANING_TAB: //развертка
						{
							scan_prop.SetAmplitude();
							break;
						}
						case PROBE_TAB: //ПЭП
						{
							probe_prop.SetAmplitude();
							break;
						}
						case OBJECT_TAB: //ОК
						{
							object_prop.SetAmplitude();
							break;
						}
						case GATES_TAB: //ВРУ
						{
							gate_prop.SetAmplitude();
							if((curr_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0)
							{
								gate_prop.SetGatePor();
							}
							break;
						}
						case TVG_TAB:
						{
							tvg_prop.SetAmplitude();
							break;
						}
						case DAC_TAB: {
							dac_prop.SetDACvalue();
							break;
						}
						case AWS_TAB: {
							aws_prop.SetAmplitude();
							break;
						}
						case DGS_TAB: {
							dgs_prop.SetAmplitude();
						}
						case SETTING_TAB: //система
						{
							set_prop.SetAmplitude();
							break;
						}
						}

						dev_par.change_flag |= DeviceParams.CHNG_KUS;
						break;
					}
				}
				break;
			}
			// Typed sweep start, converted by axis mode and clamped so the window end stays within
			// 10500.
			case DeviceParams.CHNG_BEGR:{ //установка задержки УС
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.CHNG_BEGR;
						break;
					}
					case INPUT_MESSAGE_STRING: { // нажат
						switch(dev_par.par_dop.axis_x_mode)
						{
						case 0: //мм
						{
							// Mode 0, the axis_x_mks unit: begin = value*10 + t_pr*0.2, e.g. 12.5
							// with t_pr 500 gives 125 + 100 = 225.
							Float new_value = Float.parseFloat((String) msg.obj);
							int begr = (int)(new_value * 10 + curr_us.t_pr * 0.2f);
							int end = (dev_par.par_dop.curr_step_r + 1) * 128 + begr;
							if(end > 10500)
                                begr = 10500 - (dev_par.par_dop.curr_step_r + 1) * 128;
							if(begr < 0)
								begr = 0;
							dev_par.par_dop.curr_begr = (char)begr;
							curr_us.beg_r = dev_par.par_dop.curr_begr;
							dev_par.change_flag |= DeviceParams.CHNG_BEGR;

							dev_par.par_dop.curr_endr = (char) (dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
							break;
						}
						case 1: //мм (от ПЭП)
						{
							// With a zero cosine the typed value is dropped.
							if(dev_par.curr_cos_alpha == 0)
								break;
							Float new_value = Float.parseFloat((String) msg.obj);
							// Mode 1 divides the depth by cos alpha*0.05*0.001*cc, e.g. 50 at cos
							// 1 and cc 5000 gives 200, then adds t_pr*0.2.
							int begr = (int) (new_value / (dev_par.curr_cos_alpha * 0.05f * 0.001f * curr_us.cc) +
										 curr_us.t_pr * 0.2f);
							int end = (dev_par.par_dop.curr_step_r + 1) * 128 + begr;
							if(end > 10500)
                                begr = 10500 - (dev_par.par_dop.curr_step_r + 1) * 128;
							if(begr < 0)
								begr = 0;
							dev_par.par_dop.curr_begr = (char)begr;
							curr_us.beg_r = dev_par.par_dop.curr_begr;
							dev_par.change_flag |= DeviceParams.CHNG_BEGR;

							dev_par.par_dop.curr_endr = (char) (dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
							break;
						}
						case 2: //мм (по оси X)
						{
							if(dev_par.curr_sin_alpha == 0) // пэп задан неверно
								break;
							Float new_value = Float.parseFloat((String) msg.obj);
							// Mode 2 adds the probe offset x_offs*0.1 before dividing by sin
							// alpha*0.05*0.001*cc.
							new_value += 0.1f * curr_us.x_offs;
							int begr = (int) (new_value / (dev_par.curr_sin_alpha * 0.05f * 0.001f * curr_us.cc) +
										curr_us.t_pr * 0.2f);
							int end = (dev_par.par_dop.curr_step_r + 1) * 128 + begr;
							if(end > 10500)
                                begr = 10500 - (dev_par.par_dop.curr_step_r + 1) * 128;
							if(begr < 0)
								begr = 0;
							dev_par.par_dop.curr_begr = (char)begr;
							curr_us.beg_r = dev_par.par_dop.curr_begr;
							dev_par.change_flag |= DeviceParams.CHNG_BEGR;

							dev_par.par_dop.curr_endr = (char) (dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
							break;
						}
						}
						// Sweep changes restart the envelope, and DGS is reapplied when on and
						// calibrated.
						scan_prop.SetRazvertka();
						if(ehogr_envelop.enabled)
						{
							ehogr_envelop.clean_on_recive = true;
							ehogr_envelop.Clear_arr();
							scenario.clean_max_val = true;
						}

						if((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
							if(dev_par.par_dop.dgs.dgs_on == 1) //ДГС включен
								if(dev_par.par_dop.dgs.dgs_calibrated == 1) // и откалиброан - пересчитать текущие отметки на ДГС
									DGSCalc.ApplyNewParams(false);
						break;
					}
				}
				break;
			}
			case DeviceParams.CHNG_ENDR:{ //установка развертки
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.CHNG_ENDR;
						break;
					}
					case INPUT_MESSAGE_STRING: {
						// When rej_osc is not 1 the typed end is discarded and the field just
						// shows the current sweep.
						if(dev_par.par_dop.rej_osc != 1) {
							scan_prop.SetRazvertka();
							break;
						}
						int end = 0;
						boolean end_entered = false; // конец развертки задан
						switch(dev_par.par_dop.axis_x_mode)
						{
						case 0: //мм
						{
							// Mode 0: end = value*10 + t_pr*0.2, the same conversion as begin.
							end = (int) (Float.parseFloat((String) msg.obj) * 10 +
										curr_us.t_pr * 0.2f);
							end_entered = true;
							break;
						}
						case 1: //мм (от ПЭП)
						{
							if (dev_par.curr_cos_alpha == 0) {
								scan_prop.SetRazvertka();
								break;
							}
							end = (int) (Float.parseFloat((String) msg.obj) /
										 (dev_par.curr_cos_alpha * 0.05f * 0.001f * curr_us.cc) +
										curr_us.t_pr * 0.2f);
							end_entered = true;
							break;
						}
						case 2: //мм (по оси X)
						{
							if(dev_par.curr_sin_alpha == 0) { // пэп задан неверно
								scan_prop.SetRazvertka();
								break;
							}
							Float new_value = Float.parseFloat((String) msg.obj);
							new_value += 0.1f * curr_us.x_offs;
							end = (int) (new_value / (dev_par.curr_sin_alpha * 0.05f * 0.001f * curr_us.cc) +
										  curr_us.t_pr * 0.2f);
							end_entered = true;
							break;
						}
						}
						if (end_entered) {
							dev_par.par_dop.curr_endr = (char) end;
							int razv = dev_par.par_dop.curr_endr - dev_par.par_dop.curr_begr;
							// The window end - begin becomes a step: step = window*2/256 - 1, so
							// 640 gives 4 and a window under 128 gives 0. The step is capped at
							// 100 and by the 10500 limit, and the end is recomputed, e.g. begin
							// 100 with step 4 gives 740.
							if(razv < 0 || razv < 128)
								dev_par.par_dop.curr_step_r = 0;
							else
							{
								razv = (int)((float)razv * 2.f / 256.f - 1.f);
								if(razv > 100)
									razv = 100;
								if(razv > (10500 - (int)dev_par.par_dop.curr_begr) / 128 - 1)
	                                razv = (10500 - (int)dev_par.par_dop.curr_begr) / 128 - 1;
								if(razv < 0)
									razv = 0;
								dev_par.par_dop.curr_step_r = (byte)razv;
							}
							curr_us.stp_r = dev_par.par_dop.curr_step_r;
							dev_par.par_dop.curr_endr = (char)(dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
							dev_par.change_flag |= DeviceParams.CHNG_ENDR;
							scan_prop.SetRazvertka();
							if(ehogr_envelop.enabled)
							{
								ehogr_envelop.clean_on_recive = true;
								ehogr_envelop.Clear_arr();
								scenario.clean_max_val = true;
							}
						}
						if((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0)
							if(dev_par.par_dop.dgs.dgs_on == 1) //ДГС включен
								if(dev_par.par_dop.dgs.dgs_calibrated == 1) // и откалиброан - перенастроить ДГС
									DGSCalc.ApplyNewParams(false);
						break;
					}
				}
				break;
			}
			case DeviceParams.EX_CHNG_BSTRB:{ //установка начала строба
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.EX_CHNG_BSTRB;
						break;
					}
				case INPUT_MESSAGE_STRING: {
				{ // при нажатии клавиши ENTER вводимые данные попадают сюда
					// Typed gate start uses the sweep start conversions and is capped so start +
					// length stays within 10500.
					int gate_num = dev_par.par_dop.curr_strob;
					switch (dev_par.par_dop.axis_x_mode) {
						case 0: //мм
						{
							int currNewParam = (int) (Float.parseFloat((String) msg.obj) * 10 +
										curr_us.t_pr * 0.2f);
							if (currNewParam > 10500 - curr_us.strb[gate_num].len)
								currNewParam = 10500 - (int) curr_us.strb[gate_num].len;
							if (currNewParam < 0)
								currNewParam = 0;
							curr_us.strb[gate_num].beg = (char) currNewParam;
							gate_prop.SetGateBeg();
							dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
							break;
						}
						case 1: //мм (от ПЭП)
						{
							if(dev_par.curr_cos_alpha == 0)
								break;
							int currNewParam = (int) (Float.parseFloat((String) msg.obj) /
										(dev_par.curr_cos_alpha * 0.05f * 0.001f * curr_us.cc) +
										curr_us.t_pr * 0.2f);
							if (currNewParam > 10500 - curr_us.strb[gate_num].len)
								currNewParam = 10500 - (int) curr_us.strb[gate_num].len;
							if (currNewParam < 0)
								currNewParam = 0;
							curr_us.strb[gate_num].beg = (char) currNewParam;
							gate_prop.SetGateBeg();
							dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
							break;
						}
						case 2: //мм (по оси X)
						{
							if(dev_par.curr_sin_alpha == 0) // пэп задан неверно
								break;
							int currNewParam = (int) ((Float.parseFloat((String) msg.obj) + curr_us.x_offs * 0.1f) /
										(dev_par.curr_sin_alpha * 0.05f * 0.001f * curr_us.cc) +
										curr_us.t_pr * 0.2f);
							if (currNewParam > 10500 - curr_us.strb[gate_num].len)
								currNewParam = 10500 - (int) curr_us.strb[gate_num].len;
							if (currNewParam < 0)
								currNewParam = 0;
							curr_us.strb[gate_num].beg = (char) currNewParam;
							gate_prop.SetGateBeg();
							dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
							break;
						}
					}
					if(ehogr_envelop.enabled)
						scenario.clean_max_val = true;
					break;
				}
				}
				}
				break;
			}
			case DeviceParams.EX_CHNG_LSTRB:{ //установка длины строба
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.EX_CHNG_LSTRB;
						break;
					}
					case INPUT_MESSAGE_STRING: {
						{ // при нажатии клавиши ENTER вводимые данные попадают сюда
							int gate_num = dev_par.par_dop.curr_strob;
							switch (dev_par.par_dop.axis_x_mode) {
								case 0: //мм
								{
									// Gate length converts without the t_pr term and without the X
									// offset; mode 0 is value*10, at least 1.
									int new_len = (int) (Float.parseFloat((String) msg.obj) * 10);
									if (new_len > 10500 - curr_us.strb[gate_num].beg)
										new_len = 10500 - (int) curr_us.strb[gate_num].beg;
									if (new_len < 1)
										new_len = 1;
									curr_us.strb[gate_num].len = (char) new_len;
									gate_prop.SetGateEnd();
									dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
									break;
								}
								case 1: //мм (от ПЭП)
								{
									if(dev_par.curr_cos_alpha == 0)
										break;
									int new_len = (int) (Float.parseFloat((String) msg.obj) /
												(dev_par.curr_cos_alpha * 0.05f * 0.001f * curr_us.cc));
									if (new_len > 10500 - curr_us.strb[gate_num].beg)
										new_len = 10500 - (int) curr_us.strb[gate_num].beg;
									if (new_len < 1)
										new_len = 1;
									curr_us.strb[gate_num].len = (char) new_len;
									gate_prop.SetGateEnd();
									dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
									break;
								}
								case 2: //мм (по оси X)
								{
									if(dev_par.curr_sin_alpha == 0) // пэп задан неверно
										break;
									int new_len = (int) (Float.parseFloat((String) msg.obj) /
												(dev_par.curr_sin_alpha * 0.05f * 0.001f * curr_us.cc));
									if (new_len > 10500 - curr_us.strb[gate_num].beg)
										new_len = 10500 - (int) curr_us.strb[gate_num].beg;
									if (new_len < 1)
										new_len = 1;
									curr_us.strb[gate_num].len = (char) new_len;
									gate_prop.SetGateEnd();
									dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
									break;
								}
							}
							if (ehogr_envelop.enabled)
								scenario.clean_max_val = true;
							break;
						}
					}
				}
				break;
			}
			case DeviceParams.EX_CHNG_POR:{ //установка порога строба
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.EX_CHNG_POR;
						break;
					}
					case INPUT_MESSAGE_STRING: {
						{ // при нажатии клавиши ENTER вводимые данные попадают сюда
							// Threshold typed in percent, e.g. 50 gives 127.
							int new_por_value = (int) (Float.parseFloat((String) msg.obj) * 2.55f);
							if (new_por_value > 255)
								new_por_value = 255;
							if (new_por_value < 0)
								new_por_value = 0;
							int gate_num = dev_par.par_dop.curr_strob;

							curr_us.strb[gate_num].por = (char) new_por_value;
							// With linked gates the typed threshold becomes the new link base at
							// the current gain.
							if ((curr_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0) {
								curr_us.strb_link[gate_num].link_kus = curr_us.kus;
								curr_us.strb_link[gate_num].link_por = curr_us.strb[gate_num].por;
								dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
							}
							gate_prop.SetGatePor();
							dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
							break;
						}
					}
				}
				break;
			}
			// Gate mode and control flags arrive as arg2 choices, with no key-press stage.
			case DeviceParams.EX_CHNG_MSTRB:{ //установка КАС строба
				curr_us.strb[dev_par.par_dop.curr_strob].down_up = (byte)msg.arg2;
				dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
				break;
			}
			case DeviceParams.EX_CHNG_VIBR:{ //установка контроля строба
				curr_us.strb[dev_par.par_dop.curr_strob].vibro = (byte)msg.arg2;
				dev_par.change_flag |= DeviceParams.CHNG_ALLSTRB;
				break;
			}
			case DeviceParams.CHNG_VTIME: //установка времени для ВРЧ
			{
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.CHNG_VTIME;
						break;
					}
					case INPUT_MESSAGE_STRING: { // нажат
						if(dev_par.curr_cos_alpha != 0) {
							Float new_value = Float.parseFloat((String) msg.obj);
							// TVG time uses cos alpha*0.5*0.001*cc and t_pr*0.02, one tenth of the
							// sweep factors, minus 4, and is then held between neighbouring
							// points. The field is refreshed even when a zero cosine drops the
							// value.
							int vrch_time_new = (int) (new_value / (dev_par.curr_cos_alpha * 0.5f * 0.001f * curr_us.cc) +
									 curr_us.t_pr * 0.02f - 4);
							int corrMaxVrch = checkNewVrchValue(vrch_time_new);
							curr_us.vrch.time[dev_par.par_dop.curr_pvrch] = (char)corrMaxVrch;
							dev_par.change_flag |= DeviceParams.CHNG_VCURP;
						}
						tvg_prop.SetTVGdepth();
						break;
					}
				}
				break;
			}
			case DeviceParams.CHNG_VKUS: //установка усиления для ВРЧ
			{
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.CHNG_VKUS;
						break;
					}
					case INPUT_MESSAGE_STRING : {
						// Point 0's gain cannot change; the field is refreshed to discard the
						// typed value.
						if (dev_par.par_dop.curr_pvrch == 0) { // выбрана точка с номером 0
							tvg_prop.SetTVGkus(); // усиление этой точки = 0
							break;
						}
						int vrch_kus_new = Integer.parseInt((String) msg.obj);
						if(vrch_kus_new > DeviceParams.MAX_KUS)
							vrch_kus_new = DeviceParams.MAX_KUS;
						if(vrch_kus_new < 0)
							vrch_kus_new = 0;
						curr_us.vrch.kus[dev_par.par_dop.curr_pvrch] = (char)vrch_kus_new;
						tvg_prop.SetTVGkus();
						dev_par.change_flag |= DeviceParams.CHNG_VCURP;
						break;
					}
				}
				break;
			}
			case DeviceParams.CHNG_NGEN:
				dev_par.par_dop.curr_gen = (byte)msg.arg2;
				dev_par.change_flag |= DeviceParams.CHNG_NGEN;
				gen_prop.SetDeviceProperties();
				break;
			// Gate selection from buttons or touch; the gate tab reloads for the new gate.
			case DeviceParams.CHNG_NSTRB:
				dev_par.par_dop.curr_strob = (byte)msg.arg2;
				SetCurrGate();
				if(dev_par.par_loaded && selected_tab == GATES_TAB)
					gate_prop.SetDeviceProperties();
				dev_par.change_flag |= DeviceParams.CHNG_NSTRB;
				break;
			// TVG point selection from a touch or the tab; the point fields follow when the TVG
			// tab is shown.
			case DeviceParams.CHNG_NUMPV:
			{
				switch(msg.arg1)
				{
				case INPUT_MESSAGE_INT:
				{
					dev_par.par_dop.curr_pvrch = (byte)msg.arg2;
					if(dev_par.par_loaded && selected_tab == TVG_TAB)
					{
						tvg_prop.SetTVGpointNum();
						tvg_prop.SetTVGdepth();
						tvg_prop.SetTVGkus();
					}
					dev_par.change_flag |= DeviceParams.CHNG_NUMPV;
					break;
				}
				}
				break;
			}
			case DeviceParams.CHNG_VRON:
				curr_us.vrch.on_vrch = (byte)msg.arg2;
				dev_par.change_flag |= DeviceParams.CHNG_VRON;
				break;
			case DeviceParams.CHNG_PVAL:
				dev_par.par_trk.pow_vol = (char)msg.arg2;
				dev_par.change_flag |= DeviceParams.CHNG_PVAL;
				break;
			// The pulse setting is stored on the current generator of the current tact.
			case DeviceParams.CHNG_LIMP:
				dev_par.par_trk.takts[currUsTrk].gens[dev_par.par_dop.curr_gen].len_imp = (byte)msg.arg2;
				dev_par.change_flag |= DeviceParams.CHNG_LIMP;
				break;
			// A sweep mode change clears the envelope even when it is off.
			case DeviceParams.CHNG_REJ_OSC:
				dev_par.par_dop.rej_osc = (byte)msg.arg2;
				scan_prop.SetRazvertka();
				ehogr_envelop.clean_on_recive = true;
				ehogr_envelop.Clear_arr(); // если меняется режим развертки, очистить ряд, отображающий max отметки по строку
				dev_par.change_flag |= DeviceParams.CHNG_REJ_OSC;
				break;
			case DeviceParams.EX_CHNG_T_PRISM: {// ввод времени в призме ПЭП
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.EX_CHNG_T_PRISM;
						break;
					}
					case INPUT_MESSAGE_STRING:{
					// Prism time typed with two decimals and rounded, e.g. 2.5 gives 250.
					int newPrizma = (int) (Float.parseFloat((String) msg.obj) * 100 + 0.49f);
					if(newPrizma > 8000)
						newPrizma = 8000;
					if(newPrizma < 0)
						newPrizma = 0;
					curr_us.t_pr = (char) newPrizma;
					probe_prop.SetTPrizm();
					dev_par.change_flag |= DeviceParams.CHNG_PROBE;
					if (dev_par.par_dop.ark.ark_area_on != 0)  // включена ПРУ, но изменена призма
					{
						dev_par.par_dop.ark.ark_area_on = 0;  // ПРУ выключился
						dev_par.change_flag |= DeviceParams.CHNG_ARK;
					}
                    if ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0 && dev_par.par_dop.aws.aws_calibrated != 0) {
                        dev_par.par_dop.aws.aws_calibrated = 0;
                        dev_par.change_flag |= DeviceParams.CHNG_AWS;
                    }
                    if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0) {
                        DGSCalc.ApplyNewParams(DGSCalc.ParDependOnTprizm());
                    }
                    break;
					}
					}
				break;
			}
			case DeviceParams.EX_CHNG_THICK_VAL: {//ввод толщины ОК
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.EX_CHNG_THICK_VAL;
						break;
					}
					case INPUT_MESSAGE_STRING: {
					Float new_value = Float.parseFloat((String) msg.obj);
					// Thickness typed with one decimal and rounded, e.g. 12.3 gives 123, limited
					// to 20..10000.
					int new_thick = (int) (new_value * 10 + 0.49f);
					if (new_thick > 10000)
						new_thick = 10000;
					if (new_thick < 20)
						new_thick = 20;
					dev_par.par_dop.thick.thick_val = (char) new_thick;
					object_prop.SetThick();
					dev_par.change_flag |= DeviceParams.CHNG_THICK;
					break;
				}
				}
				break;
			}
			case DeviceParams.EX_CHNG_C_SOUND: { //ввод скорости ОК
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.EX_CHNG_C_SOUND;
						break;
					}
					case INPUT_MESSAGE_STRING:{
					// Velocity typed as a whole number, 1..12000, with the same side effects as
					// the seek bar path.
					int new_cc = Integer.parseInt((String) msg.obj);
					if(new_cc > 12000)
						new_cc = 12000;
					if(new_cc < 1)
						new_cc = 1;
					curr_us.cc = (char)new_cc;
					object_prop.SetCsound();
					dev_par.change_flag |= DeviceParams.CHNG_PROBE;
					if (dev_par.par_dop.ark.ark_area_on != 0)  // включена ПРУ, но изменена скорость
					{
						dev_par.par_dop.ark.ark_area_on = 0;  // ПРУ выключился
						dev_par.change_flag |= DeviceParams.CHNG_ARK;
					}
                    if ((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0 && dev_par.par_dop.aws.aws_calibrated != 0) {
                        dev_par.par_dop.aws.aws_calibrated = 0;
                        dev_par.change_flag |= DeviceParams.CHNG_AWS;
                    }
                    if ((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0) {
                        DGSCalc.ApplyNewParams(true);
                    }
                    break;
					}
				}
				break;
			}
			case DeviceParams.EX_CHNG_ALPHA: { // ввод угла ПЭП
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.EX_CHNG_ALPHA;
						break;
					}
					case INPUT_MESSAGE_STRING:{
					// Angle typed in degrees, e.g. 45.5 gives 455.
					int new_alpha = (int) (Float.parseFloat((String) msg.obj) * 10 + 0.49f);
					if(new_alpha > 900)
						new_alpha = 900;
					if(new_alpha < 0)
						new_alpha = 0;
					curr_us.alpha = (char)new_alpha;
					probe_prop.SetAlpha();
					CalculateCurrCosSin();
					dev_par.change_flag |= DeviceParams.CHNG_PROBE;
                    if((dev_par.par_version & DeviceParams.VERSION_AWS_FLAG) != 0 && dev_par.par_dop.aws.aws_calibrated != 0) {
                        dev_par.par_dop.aws.aws_calibrated = 0;
                        dev_par.change_flag |= DeviceParams.CHNG_AWS;
                    }
                    if((dev_par.par_version & DeviceParams.VERSION_DGS_FLAG) != 0) {
                        if(dev_par.par_dop.dgs.dgs_calibrated == 1) {
                            if(curr_us.alpha == 0) {
                                if((dev_par.par_dop.dgs.mode == 3 || dev_par.par_dop.dgs.mode == 4)) {
                                    dev_par.par_dop.dgs.dgs_calibrated = 0;
                                    dev_par.change_flag |= DeviceParams.CHNG_DGS;
                                    Toast.makeText(myAct, getResources().getString(R.string.s_dgs_calibration_lost),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                if(dev_par.par_dop.dgs.mode == 1 || dev_par.par_dop.dgs.mode == 2) {
                                    dev_par.par_dop.dgs.dgs_calibrated = 0;
                                    dev_par.change_flag |= DeviceParams.CHNG_DGS;
                                    Toast.makeText(myAct, getResources().getString(R.string.s_dgs_calibration_lost),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        DGSCalc.ApplyNewParams(true);
                    }
                    break;
					}
				}
				break;
			}
			case DeviceParams.EX_CHNG_X_OFFSET: // ввод смещения ПЭП по оси X
			{
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: { // клавиша нажата
						currSetterParam = DeviceParams.EX_CHNG_X_OFFSET;
						break;
					}
					case INPUT_MESSAGE_STRING:{
					int new_x_offs = (int) (Float.parseFloat((String) msg.obj) * 10 + 0.49f);
					if(new_x_offs > 500)
						new_x_offs = 500;
					if(new_x_offs < 0)
						new_x_offs = 0;
					curr_us.x_offs = (char)new_x_offs;
					probe_prop.SetXoffset();
					dev_par.change_flag |= DeviceParams.CHNG_PROBE;
					break;
				}
				}
				break;
			}
			case DeviceParams.EX_CHNG_ARK_ON: // включение АРК
				dev_par.par_dop.ark.on_ark = (byte)msg.arg2;
				dac_prop.SetDACon();
				TextViewDbDAC.setVisibility(IndProp.ShowDACAmplDb
						&& (dev_par.par_dop.ark.on_ark != 0 || dev_par.par_dop.dgs.dgs_on != 0)
						? android.view.View.VISIBLE : android.view.View.GONE);
				dev_par.change_flag |= DeviceParams.CHNG_ARK;
				break;
			case DeviceParams.EX_CHNG_ARK_T:
			{
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: // клавиша нажата
					{
						currSetterParam = DeviceParams.EX_CHNG_ARK_T;
						break;
					}
					case INPUT_MESSAGE_STRING: // при нажатии клавиши ENTER вводимые данные попадают сюда
					{
						DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
						int new_time;
						float newVal;
						switch(dev_par.par_dop.axis_x_mode)
						{
							case 1: //мм (от ПЭП)
								if (dev_par.curr_cos_alpha == 0)
									return true;
								newVal = Float.parseFloat((String) msg.obj) / (dev_par.curr_cos_alpha * 0.05f * 0.001f * curr_us.cc);
								newVal += curr_us.t_pr * 0.2f;
								new_time = (int)newVal;
								break;
							default: //мм (по оси X) или по строкам
								// Outside mode 1 the depth is converted without an angle factor,
								// with the same 0.05 * 0.001 scale.
								newVal = Float.parseFloat((String) msg.obj) / (curr_us.cc * (0.05f * 0.001f));
								newVal += curr_us.t_pr * 0.2f;
								new_time = (int)newVal;
								break;
						}

						int correctedVal = checkNewDACValue(new_time);
						ark.time[ark.curr_p] = (char) correctedVal;
						dac_prop.SetDACtime();
						ark.ark_area_on = 0; // если поменялось значение времени для ряда, то выключить Режим ПРУ
						dev_par.change_flag |= DeviceParams.CHNG_ARK;
						break;
					}
				}
				break;
			}
			case DeviceParams.EX_CHNG_ARK_VAL: { // ввод уровня ряда АРК в дБ
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: // клавиша нажата
					{
						currSetterParam = DeviceParams.EX_CHNG_ARK_VAL;
						break;
					}
					case INPUT_MESSAGE_STRING: // при нажатии клавиши ENTER вводимые данные попадают сюда
					{
						DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
						double newVal = Double.parseDouble((String) msg.obj);
						int intPart = (int) Math.floor(newVal);
						if (intPart > 84)
							intPart = 84;
						if (intPart < -curr_us.kus)
							intPart = -curr_us.kus;
						double floatPart = newVal - intPart;
						ark.ark_us[ark.curr_p] = (char) (intPart + curr_us.kus);
						floatPart /= -20.0;
						floatPart = Math.pow(10, floatPart) * 255.0;
						ark.ark_val[ark.curr_p] = (char) floatPart;
						dac_prop.SetDACvalue();
						ark.ark_area_on = 0; // если поменялось значение для ряда, то выключить Режим ПРУ
						dev_par.change_flag |= DeviceParams.CHNG_ARK;
						break;
					}
				}
				break;
			}
			case DeviceParams.EX_CHNG_ARK_LEV: { // ввод уровня выбранного ряда АРК в дБ
				switch(msg.arg1)
				{
					case INPUT_MESSAGE_STATE: // клавиша нажата
					{
						currSetterParam = DeviceParams.EX_CHNG_ARK_LEV;
						break;
					}
					case INPUT_MESSAGE_STRING: // при нажатии клавиши ENTER вводимые данные попадают сюда
					{
						DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
						if(ark.curr_lev == 0)
							return true;
						int value = Integer.parseInt((String) msg.obj);
						if (value > 40) // предел 40Дб
							value = 40;
						if (value < -40) // предел 40Дб
							value = -40;
						ark.levels[ark.curr_lev - 1] = (byte)value;
						dac_prop.SetDAClevel();
						dev_par.change_flag |= DeviceParams.CHNG_ARK;
						break;
					}
				}
				break;
			}

            case DeviceParams.EX_CHNG_DGS_ON: {
                if (!DGSCalc.ParamsInited())
                    break;
                DeviceParams.par_dgs_t curr_dgs = dev_par.par_dop.dgs;
                curr_dgs.dgs_on = (byte)msg.arg2;
                DGSCalc.ApplyNewParams(true);
                dev_par.change_flag |= DeviceParams.CHNG_DGS;

                // DGS excludes TVG, ARK and FLAG_STRB_THICK_ON, so turning it on clears them and
                // flags each change. curr_mode becomes REQ_GET_OSCM when on and REQ_GET_OSC when off.
                if(curr_dgs.dgs_on == 1)						// при включении ДГС выключить ВРЧ и АРК
                {
                    dev_par.curr_mode = DeviceParams.REQ_GET_OSCM;
                    if(curr_us.vrch.on_vrch != 0) {
                        curr_us.vrch.on_vrch = 0;
                        dev_par.change_flag |= DeviceParams.CHNG_VRON;
                    }
                    if(dev_par.par_dop.ark.on_ark != 0) {
                        dev_par.par_dop.ark.on_ark = 0;
                        dev_par.change_flag |= DeviceParams.CHNG_ARK;
                    }
                    if((curr_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) {
                        curr_us.on_strb_link &= ~DeviceParams.FLAG_STRB_THICK_ON;
                        ApplyGateNumber();
                        if (dev_par.par_loaded && selected_tab == GATES_TAB) {
                            gate_prop.SetDeviceProperties();
                        }
                        dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
                    } else
                        TextViewDbDAC.setVisibility(IndProp.ShowDACAmplDb ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                else {
                    dev_par.curr_mode = DeviceParams.REQ_GET_OSC;
                    TextViewDbDAC.setVisibility(IndProp.ShowDACAmplDb
                            && dev_par.par_dop.ark.on_ark != 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                break;
            }
            case DeviceParams.EX_CHNG_DGS_SE: {
                if (!DGSCalc.ParamsInited())
                    break;
                switch (msg.arg1) {
                    case INPUT_MESSAGE_STATE: { // клавиша нажата
                        currSetterParam = DeviceParams.EX_CHNG_DGS_SE;
                        break;
                    }
                    case INPUT_MESSAGE_STRING : {
                        DeviceParams.par_dgs_t curr_dgs = dev_par.par_dop.dgs;
                        int currSE = (int) (Float.parseFloat((String) msg.obj) * 10 + 0.49f);
                        int min_a1 = (int) (DGSCalc.GetA1() * 10.0);
                        int max_a2 = (int) (DGSCalc.GetA2() * 10.0);
                        if(currSE <= min_a1)
                            currSE = min_a1 + 1;
                        if(currSE > max_a2)
                            currSE = max_a2;
                        curr_dgs.curr_SE = (char)currSE;
                        DGSCalc.ApplySEVal();
                        dgs_prop.SetSE();
                        dev_par.change_flag |= DeviceParams.CHNG_DGS;
                        break;
                    }
                }
                break;
            }
            case DeviceParams.EX_CHNG_DGS_LEVEL: {
                if (!DGSCalc.ParamsInited())
                    break;
                dev_par.par_dop.dgs.levelsMode = (byte)msg.arg2;
                DGSCalc.ApplyNewParams(false);
                dev_par.change_flag |= DeviceParams.CHNG_DGS;
                break;
            }
            case DeviceParams.EX_CHNG_DGS_KMM: {
                if (!DGSCalc.ParamsInited())
                    break;
                switch (msg.arg1) {
                    case INPUT_MESSAGE_STATE: { // клавиша нажата
                        currSetterParam = DeviceParams.EX_CHNG_DGS_KMM;
                        break;
                    }
                    case INPUT_MESSAGE_STRING : {
                        DeviceParams.par_dgs_t curr_dgs = dev_par.par_dop.dgs;
                        int curr_val = (int) (Float.parseFloat((String) msg.obj) * 10000 + 0.49f);
                        if(curr_val > 10000)
                            curr_val = 10000;
                        if(curr_val < 0)
                            curr_val = 0;
                        curr_dgs.KMM = (char)curr_val;
                        DGSCalc.ApplyKMMVal();
                        dgs_prop.SetKMM();
                        dev_par.change_flag |= DeviceParams.CHNG_DGS;
                        break;
                    }
                }
                break;
            }
            case DeviceParams.EX_CHNG_DGS_EXTRA: {
                if (!DGSCalc.ParamsInited())
                    break;
                switch (msg.arg1) {
                    case INPUT_MESSAGE_STATE: { // клавиша нажата
                        currSetterParam = DeviceParams.EX_CHNG_DGS_EXTRA;
                        break;
                    }
                    case INPUT_MESSAGE_STRING : {
                        DeviceParams.par_dgs_t curr_dgs = dev_par.par_dop.dgs;
                        int curr_val = (int) (Float.parseFloat((String) msg.obj) * 10 + 0.49f);
                        if(curr_val > 200)
                            curr_val = 200;
                        if(curr_val < 0)
                            curr_val = 0;
                        curr_dgs.extra_db = (char)curr_val;
                        DGSCalc.ApplyExtraDBVal();
                        dgs_prop.SetExtraDB();
                        dev_par.change_flag |= DeviceParams.CHNG_DGS;
                        break;
                    }
                }
                break;
            }

			default: break;
			}
			return true;
		}


	}
	
	/**
	 * Touch handling for the main view: drags gates, TVG (VRCH) and DAC points
	 * and opens the axis and amplitude scan popup menus.
	 */
	private class MainViewTouchListener implements View.OnTouchListener {
		
		float reffer_x_pos = 0, reffer_x_pos_2 = 0, reffer_y_pos = 0;
		int  ark_value, ark_time, curr_action = 0, strob_por, strob_beg, strob_len, vrch_kus, vrch_time;
		boolean editing_strob_len = false;
		float old_dx_2 = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getPointerCount() == 1) {
				switch(event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					switch(curr_action) {
					case 1: {
						if(OscProp.B_scan_mode == false) {
							DeviceParams.par_us_t ppar_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
							DeviceParams.par_strb_t ppar_strb = ppar_us.strb[dev_par.par_dop.curr_strob];
							// With FLAG_STRB_THICK_ON set, only gate 0 can be dragged, and a
							// drag on any other gate is ignored.
							if(((ppar_us.on_strb_link&DeviceParams.FLAG_STRB_THICK_ON) !=0 ) && (dev_par.par_dop.curr_strob !=0)) return true;
							if(editing_strob_len) {
								float dxh2 = event.getX() - reffer_x_pos_2;
								int strob_dist = strob_len + eho_plotter.CalculateHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh2);
								if(strob_dist < 0) strob_dist = 0;
								int max_len = 10500 - ppar_strb.beg;
								strob_dist = (strob_dist <= max_len) ? strob_dist : max_len;
								ppar_strb.len = (char) strob_dist;
								if(selected_tab == GATES_TAB) gate_prop.SetGateEnd();
							} else {
								float dxh1 = event.getX() - reffer_x_pos,
								dy = event.getY() - reffer_y_pos;
								int strb_start_dist = strob_beg + eho_plotter.CalculateHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh1);
								if(strb_start_dist < 0) strb_start_dist = 0;
								int max_beg = 10500 - ppar_strb.len;
								ppar_strb.beg = (char)((strb_start_dist <= max_beg) ? strb_start_dist : max_beg);
								int strob_dist = eho_plotter.CalculateVerticalDist(dev_par.par_dop, ppar_us, curr_action, dy);
								strob_dist = strob_por - strob_dist;
								strob_dist = (strob_dist < 0) ? 0 : strob_dist;
								strob_dist = (strob_dist <= 255) ? strob_dist : 255;
								ppar_strb.por = (char) strob_dist;								
								if(selected_tab == GATES_TAB) {
									gate_prop.SetGatePor();
									gate_prop.SetGateBeg();
								}
							}
						} else if(OscProp.B_scan_mode == true) {
							DeviceParams.par_us_t ppar_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
							DeviceParams.par_strb_t ppar_strb = ppar_us.strb[dev_par.par_dop.curr_strob];
							float dxh1 = event.getX() - reffer_x_pos,
							dy = event.getY() - reffer_y_pos;
							
							// On the B-scan the gate start runs vertically and the threshold horizontally
							int strb_start_dist = strob_beg + eho_plotter.CalculateBEhoVerticalDist(dev_par.par_dop, ppar_us, curr_action, dy);
							strb_start_dist = (strb_start_dist >= 0) ? strb_start_dist : 0;
							int max_beg = 10500 - ppar_strb.len;
							ppar_strb.beg = (char)((strb_start_dist <= max_beg) ? strb_start_dist : max_beg);
							
							int strpor_dist = strob_por - eho_plotter.CalculateBEhoHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh1);
							strpor_dist = (strpor_dist >= 0) ? strpor_dist : 0;
							strpor_dist = (strpor_dist <= 255) ? strpor_dist : 255;
							ppar_strb.por = (char)strpor_dist;
							
							if(selected_tab == GATES_TAB) {
								gate_prop.SetGatePor();
								gate_prop.SetGateBeg();
							}							
						}
						break;
					}						
					case 2: {
						float dxh = event.getX() - reffer_x_pos,
						dy = event.getY() - reffer_y_pos;
						DeviceParams.par_us_t ppar_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

						int vrch_dist = eho_plotter.CalculateHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh);
						vrch_dist = vrch_time + vrch_dist;
						vrch_dist = checkNewVrchValue(vrch_dist);
						ppar_us.vrch.time[dev_par.par_dop.curr_pvrch] = (char)vrch_dist;
						
						// The first TVG point keeps its gain
						if(dev_par.par_dop.curr_pvrch != 0) {
							int vrch_kus1 = eho_plotter.CalculateVerticalDist(dev_par.par_dop, ppar_us, curr_action, dy);
							vrch_kus1 = vrch_kus - vrch_kus1;
							vrch_kus1 = (vrch_kus1 >= 0) ? vrch_kus1 : 0;
							vrch_kus1 = (vrch_kus1 <= DeviceParams.MAX_KUS) ? vrch_kus1 : DeviceParams.MAX_KUS;
							ppar_us.vrch.kus[dev_par.par_dop.curr_pvrch] = (char)vrch_kus1;
						}
						if(selected_tab == TVG_TAB) {
							tvg_prop.SetTVGdepth();
							tvg_prop.SetTVGkus();
						}
						break;
					}
					case 3: {
						float dxh = event.getX() - reffer_x_pos,
						dy = event.getY() - reffer_y_pos;

						DeviceParams.par_ark_t	ppar_ark = dev_par.par_dop.ark;
						DeviceParams.par_us_t ppar_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

						int ark_dist = eho_plotter.CalculateHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh);
						ark_dist = ark_time + ark_dist;
						ark_dist = checkNewDACValue(ark_dist);
						ppar_ark.time[ppar_ark.curr_p] = (char)ark_dist;
						ark_dist = eho_plotter.CalculateVerticalDist(dev_par.par_dop, ppar_us, curr_action, dy);
						ark_dist = ark_value - ark_dist;	
						ark_dist = (ark_dist >= 0) ? ark_dist : 0;
						ark_dist = (ark_dist <= 255) ? ark_dist : 255;
						ppar_ark.ark_val[ppar_ark.curr_p] = (char)ark_dist;
						ppar_ark.ark_us[ppar_ark.curr_p] = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].kus;
						ppar_ark.ark_area_on = 0;						
						if(selected_tab == DAC_TAB) {
							dac_prop.SetDACtime();
							dac_prop.SetDACvalue();
						}
						break;
					}
					default: return true;
					}						
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					switch(curr_action) {
					case 1: {
						editing_strob_len = false;
						old_dx_2 = 0;
						DeviceParams.par_us_t ppar_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
						if((((ppar_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) !=0) && (dev_par.par_dop.curr_strob != 0)) ) break;
						// With FLAG_STRB_LINK_ON set, the gate's current gain and threshold are saved
						// into its link entry.
						if((ppar_us.on_strb_link & DeviceParams.FLAG_STRB_LINK_ON) != 0) {
							DeviceParams.par_strb_link_t ppar_sl = ppar_us.strb_link[dev_par.par_dop.curr_strob];
							ppar_sl.link_kus = ppar_us.kus;
							ppar_sl.link_por = ppar_us.strb[dev_par.par_dop.curr_strob].por;
							dev_par.change_flag |= DeviceParams.CHNG_LINKSTRB;
						}
						if(ehogr_envelop.enabled) scenario.clean_max_val = true;
						dev_par.change_flag|=DeviceParams.CHNG_ALLSTRB;
						break;
					}
					case 2: {
						dev_par.change_flag|=DeviceParams.CHNG_VCURP;
						break;
					}
					case 3: {
						dev_par.change_flag|=DeviceParams.CHNG_ARK;
						break;
					}
					default: break;
					}
					curr_action = 0;
					break;
				case MotionEvent.ACTION_DOWN: {
					reffer_x_pos = event.getX();
					reffer_y_pos = event.getY();
					curr_action = 0;
					if(OscProp.B_scan_mode == false) {
						int arkidx = -1, vrchidx = -1;
						if(eho_plotter.vrch_editing) {
							/*Если на экране присутсвует vrch*/
							vrchidx = eho_plotter.IsInsideVRChPoint(dev_par, reffer_x_pos, reffer_y_pos);
							if(vrchidx>=0) {
								dev_par.par_dop.curr_pvrch = (byte)vrchidx;
								DeviceParams.par_vrch_t ppar_vrch = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].vrch;
								vrch_time = ppar_vrch.time[dev_par.par_dop.curr_pvrch];
								vrch_kus = ppar_vrch.kus[dev_par.par_dop.curr_pvrch];					 	
								Message msg = inputHandler.obtainMessage(DeviceParams.CHNG_NUMPV, INPUT_MESSAGE_INT, vrchidx);
								inputHandler.sendMessage(msg);
								curr_action = 2;
							}							
						}
						
						if(eho_plotter.dac_editing) {
							/*Если на экране присутсвует ark*/
							arkidx = eho_plotter.IsInsideDACPoint(dev_par, dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].kus, reffer_x_pos, reffer_y_pos);
							if(arkidx>=0) {
								//Если внутри точки
								DeviceParams.par_ark_t ppar_ark = dev_par.par_dop.ark;
								ppar_ark.curr_p = (char)arkidx;
								ark_time = ppar_ark.time[ppar_ark.curr_p];							
								ark_value = (int)(ppar_ark.ark_val[ppar_ark.curr_p]*Math.pow(10, (dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].kus - 
										ppar_ark.ark_us[ppar_ark.curr_p])*0.05));
								if(ark_value > 255) ark_value = 255;
								//Это касание заставит перерисоваться точку DAC и положение ее тоже отображается
								dev_par.change_flag|=DeviceParams.CHNG_ARK;
								dac_prop.SetDACpointPar();
								curr_action = 3;
							} 
						}
						if((vrchidx>=0) || (arkidx>=0)) break;
						
						int stroidx = eho_plotter.IsInsideStrob(dev_par, reffer_x_pos, reffer_y_pos);
						if(stroidx >= 0) {
							//если внутри точки строба
							dev_par.par_dop.curr_strob = (byte)stroidx;
							DeviceParams.par_strb_t ppar_strob = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[dev_par.par_dop.curr_strob];
							strob_por = ppar_strob.por;
							strob_beg = ppar_strob.beg;
							strob_len = ppar_strob.len;							
							Message msg = inputHandler.obtainMessage(DeviceParams.CHNG_NSTRB, INPUT_MESSAGE_INT, stroidx);
							inputHandler.sendMessage(msg);
							curr_action = 1;
							break;
						} 
						if(eho_plotter.IsInsideAxisY(reffer_x_pos, reffer_y_pos)) {
							PopupMenu popup = new PopupMenu(v.getContext(),mode_selector);      			
							popup.setOnMenuItemClickListener(axis_y_sel_listener);
							popup.inflate(R.menu.axis_y_menu);							
							if((dev_par.par_dop.axis_y_mode>=0) && (dev_par.par_dop.axis_y_mode<popup.getMenu().size()))
								popup.getMenu().getItem(dev_par.par_dop.axis_y_mode).setChecked(true);							
							popup.show(); 
							break;
						}
						if(eho_plotter.IsInsideAxisX(reffer_x_pos, reffer_y_pos)) {
							PopupMenu popup = new PopupMenu(v.getContext(),mode_selector);      			
							popup.setOnMenuItemClickListener(axis_x_sel_listener);
							popup.inflate(R.menu.axis_x_menu);							
							if((dev_par.par_dop.axis_x_mode>=0) && (dev_par.par_dop.axis_x_mode<popup.getMenu().size()))
								popup.getMenu().getItem(dev_par.par_dop.axis_x_mode).setChecked(true);							
							popup.show(); 
							break;
						}
						if(eho_plotter.IsInsideAmpScan(reffer_x_pos, reffer_y_pos)) {
							PopupMenu popup = new PopupMenu(v.getContext(),mode_selector);      			
							popup.setOnMenuItemClickListener(ampl_scan_part_sel_listener);
							popup.inflate(R.menu.ampl_part_menu);							
							
							float part_exp = eho_plotter.GetAmplScanPart();
							int check_idx = 0;
							if(part_exp >= 0.75f) check_idx = 0;
							else if(part_exp >= 0.5f) check_idx = 1;
							else if(part_exp >= 0.25f) check_idx = 2;
							else if(part_exp >= 0.1f) check_idx = 3;
							else check_idx = 4;
							popup.getMenu().getItem(check_idx).setChecked(true);							
							popup.show();
							break;
						}						
					} else if(OscProp.B_scan_mode == true) {					
						int stroidx = eho_plotter.IsInsideBEhoStrob(dev_par, reffer_x_pos, reffer_y_pos);
						if(stroidx >= 0) {
							//если внутри точки строба
							dev_par.par_dop.curr_strob = (byte)stroidx;
							DeviceParams.par_strb_t ppar_strob = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[dev_par.par_dop.curr_strob];
							strob_por = ppar_strob.por;
							strob_beg = ppar_strob.beg;
							strob_len = ppar_strob.len;							
							Message msg = inputHandler.obtainMessage(DeviceParams.CHNG_NSTRB, INPUT_MESSAGE_INT, stroidx);
							inputHandler.sendMessage(msg);
							curr_action = 1;
						}
					}
					break;
				}
				default: break;
				}
			} else if(event.getPointerCount() == 2) {
				if((curr_action != 0) && (OscProp.B_scan_mode == false)) {
					DeviceParams.par_us_t ppar_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
					if(((ppar_us.on_strb_link&DeviceParams.FLAG_STRB_THICK_ON) !=0 ) && (dev_par.par_dop.curr_strob !=0)) return true;
					DeviceParams.par_strb_t ppar_strb = ppar_us.strb[dev_par.par_dop.curr_strob];
					switch(event.getActionMasked()) {
					case MotionEvent.ACTION_POINTER_DOWN:
						if(curr_action == 1) {
							if(editing_strob_len) {
								reffer_x_pos = event.getX(0);
								reffer_y_pos = event.getY(0);
								strob_por = ppar_strb.por;
								strob_beg = ppar_strb.beg;
								strob_len = ppar_strb.len;
								editing_strob_len = false;
							}
							reffer_x_pos_2 = event.getX(1) - old_dx_2;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if(curr_action == 1) {
							// First finger moves the gate start and threshold, second one its length
							float dxh1 = event.getX(0) - reffer_x_pos, 
							      dxh2 = event.getX(1) - reffer_x_pos_2,
							      dy = event.getY(0) - reffer_y_pos;
							
							int strb_beg_dist = strob_beg + eho_plotter.CalculateHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh1);
							strb_beg_dist = (strb_beg_dist < 0) ? 0 : strb_beg_dist;
							ppar_strb.beg = (char)((strb_beg_dist <= 10500) ? strb_beg_dist : 10500);
							
							int strb_len_dist = strob_len + eho_plotter.CalculateHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh2);
							strb_len_dist = (strb_len_dist < 0) ? 0 : strb_len_dist;
							int max_len = 10500 - ppar_strb.beg;
							ppar_strb.len = (char)((strb_len_dist <= max_len) ? strb_len_dist : max_len);
							
							int strb_por_dist = eho_plotter.CalculateVerticalDist(dev_par.par_dop, ppar_us, curr_action, dy);
							strb_por_dist = strob_por - strb_por_dist;	
							strb_por_dist = (strb_por_dist >= 0) ? strb_por_dist : 0;
							strb_por_dist = (strb_por_dist <= 255) ? strb_por_dist : 255;
							ppar_strb.por = (char)strb_por_dist;
							if(selected_tab == GATES_TAB) {
								gate_prop.SetGatePor();
								gate_prop.SetGateBeg();
								gate_prop.SetGateEnd();
							}
						}
						break;
					case MotionEvent.ACTION_POINTER_UP: 
						if(event.getActionIndex() == 0) editing_strob_len = true;
						else if(event.getActionIndex() == 1) {
							old_dx_2 = event.getX(1) - reffer_x_pos_2;
						}
						break;
					default: break;
					}
				}
			}
			return true;
		}
	}
}
