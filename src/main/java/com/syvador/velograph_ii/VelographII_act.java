package com.syvador.velograph_ii;

import android.app.Activity;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GateStateRadioButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VerticalSeekBar;

/*
 * Main activity of the application. Holds its constants and its instance
 * fields: the connection services, the property holders, the scenarios,
 * the UI widgets and the tab and setter state.
 */
public class VelographII_act extends Activity
{
    public static final String AppName       = "Velograph II";

    // Handler message types
    public static final int MESSAGE_STATE_CHANGE            =  1;
    /**
     * The values are not declared in numeric order: MESSAGE_TIMEOUT is 5 and sits after 8. When
     * adding a type, check every value in the block, not just the nearest lines, because a
     * duplicate number would make two message types indistinguishable.
     */
    public static final int MESSAGE_READ                    =  3;
    public static final int MESSAGE_TIME_DELAY              =  4;
    public static final int MESSAGE_TOAST                   =  6;
    public static final int MESSAGE_TIMED                   =  7;
    public static final int MESSAGE_TIMED_STOP              =  8;
    public static final int MESSAGE_TIMEOUT                 =  5;

    // Key name of the toast text in handler messages
    public static final String TOAST = "TOAST";

    // Input handler messages types
    public static final int INPUT_MESSAGE_STATE         = 0;
    /**
     * These reuse numbers already taken by the MESSAGE_* types (1 and 3 appear in both sets), so a
     * message's meaning depends on which handler it is sent to. Keep the two sets apart and never
     * send one set's codes to the other handler.
     */
    public static final int INPUT_MESSAGE_INT           = 1;
    public static final int INPUT_MESSAGE_FLOAT         = 2;
    public static final int INPUT_MESSAGE_STRING        = 3;

    public static final int MAX_DEV_PAR_RECHECK_COUNT   = 20;

    public int currState        = 0;
    public Handler inputHandler;

    private static final int maxSetterProgress       = 100;
    /**
     * Request timings rise in this order: delay 50, apply 80, timeout 180, long timeout 1000. Keep
     * that order if any value changes.
     */
    public static final int REQ_TIME_DELAY          = 50;
    public static final int REQ_TIME_APPLY          = 80;
    public static final int REQ_TIMEOUT            = 180;
    public static final int REQ_TIMEOUT_LONG       = 1000;

    public static final int incrimentator_timmeout  = 200;
    /**
     * The tab indices run from 0 to 9 without gaps or repeats; each tab must keep its own index.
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
     * The modes run from 0 to 2 without gaps; a new mode needs a number not already used here.
     */
    public  static final int CONNECT_MODE_BT    = 0;
    public  static final int CONNECT_MODE_USB   = 1;
    public  static final int CONNECT_MODE_WIFI  = 2;
    /**
     * The three request codes must stay different from one another, because the permission result
     * callback can tell which request it is answering only by this code.
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 456;
    private static final int LOCATION_PERMISSION_REQUEST_CODE  = 123;
    private static final int LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE  = 789;

    byte    curr_command = (byte)0;
    boolean not_inited = true;
    /**
     * An int field starts at 0, so until it is assigned this equals CONNECT_MODE_BT.
     */
    private int connect_mode;
    private BluetoothConnectionService BluetoothConnection;
    private USBConnectionService USBConnection;
    private UDPConnectionService UDPconnection;
    // Name of the last connected device
    private String last_devise_name = "";
    private String device_address = "";
    private String device_ip = "";

    private TextView	TextViewTest;
    private TextView	TextViewTime;
    private TextView	TextViewAmpl;
    private TextView	TextViewX;
    private TextView	TextViewY;
    private TextView	TextViewDepth;
    private TextView	TextViewThick;
    private TextView	TextViewDb;
    private TextView	TextViewDbDAC;
    private ImageView   ImView = null;

    private GateStateRadioButton[]   strob_button;
    int strob_count = 0;

    private EhogramCircleCollector  ehogram_collector;
    DGSCalculator DGSCalc;
    public EhogramProperties 	        OscProp;
    private IndicatorProperties 	    IndProp;
    GeneratorProperties				    gen_prop;
    ScaningProperties 				    scan_prop;
    ProbeProperties 				    probe_prop;
    ObjectProperties 				    object_prop;
    public SaveResultProperties         save_result;
    GatesProperties                     gate_prop;
    private ScenarioProvider            scenario;
    DACProperties                       dac_prop;
    TVGProperties 	                    tvg_prop;
    AWSProperties                       aws_prop;
    DGSProperties                       dgs_prop;
    SettingProperties                   set_prop;
    LocationProcessor                   location_proc;
    BatareyStateSwitcher                batarey_state;

    private Button      StartButton;
    private Button      StateButton;
    private ImageButton ButtonOgib;
    private ImageButton ButtonFreeze;
    private ImageButton  ButtonSave;

    private EhogramData ehogram;
    private EhogrammPlotter eho_plotter;
    public EhogramEnvel ehogr_envelop;

    private AutoCalibrSO3SO2Scenario auto_calibr_so3so2_scen;
    private SemiAutoCalibrSO3SO2Scenario semiauto_calibr_so3so2_scen;
    private AutoCalibrV2Scenario auto_calibr_V2_scen;
    private SemiAutoCalibrV2Scenario semiauto_calibr_V2_scen;
    private AutoCalibrDGSScenario auto_calibr_DGS_scen;
    private SemiAutoGenerDACScenario semiauto_gener_dac_scen;
    private SemiAutoCalibrAWSScenario  semiauto_calibr_AWS_scen;
    private SemiAutoVRChScenario semiauto_vrch_scen;
    private AutoThickScenario auto_thick_scen;
    private SemiAutoThickScenario semiauto_thick_scen;

    private ArrayAdapter<String> mode_adapter;
    private Spinner mode_selector;

    /**
     * The activity starts with the gates tab selected (index 4), not with tab 0.
     */
    private int selected_tab = GATES_TAB;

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

    private TextView     TextViewTime2 = null;
    private TextView     TextGeolocation = null;
    int base_width_left = 0;
    boolean thick_in_line = false;
    private VerticalSeekBar seekBarSetter = null;
    private int currSetterParam = 0;

    private boolean currSetterActive = false;
    private float curr_increment = 0;
    boolean first_click = false;

    DGSPlotData[] DGSplots;

    VelographII_act myAct;
    public DeviceParams dev_par = null;
    private DeviceParams saved_dev_par = null;
    private int dev_params_rechk_cntr = 0;
    boolean scen_info_hidden = false;

    private ConnectionService currentConnection;

	private Handler mHandler;
    ReportScenarioProcessor report_proc = null;
}
