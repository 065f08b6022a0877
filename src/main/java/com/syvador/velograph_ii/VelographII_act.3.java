package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GateStateRadioButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VerticalSeekBar;

public class VelographII_act extends Activity
{
    boolean not_inited = true;
    private String device_address = "";
    private String device_ip = "";
    private int connect_mode;

    private DeviceParams saved_dev_par = null;

    private int selected_tab = 4;
    private AutoCalibrDGSScenario auto_calibr_DGS_scen;

    DGSPlotData DGSplots[];
    DGSCalculator DGSCalc;

    private USBConnectionService USBConnection;
    private BluetoothConnectionService BluetoothConnection;
    private UDPConnectionService UDPconnection;

    private ConnectionService currentConnection;
    private Handler mHandler;

    private AutoThickScenario auto_thick_scen;
    private SemiAutoThickScenario semiauto_thick_scen;
    private AutoCalibrV2Scenario auto_calibr_V2_scen;
    private SemiAutoCalibrV2Scenario semiauto_calibr_V2_scen;
    private SemiAutoGenerDACScenario semiauto_gener_dac_scen;
    private SemiAutoVRChScenario semiauto_vrch_scen;
    private AutoCalibrSO3SO2Scenario auto_calibr_so3so2_scen;
    private SemiAutoCalibrSO3SO2Scenario semiauto_calibr_so3so2_scen;
    private SemiAutoCalibrAWSScenario semiauto_calibr_AWS_scen;

    LocationProcessor location_proc;

    public EhogramProperties OscProp;
    public EhogramEnvel ehogr_envelop;
    private EhogramData ehogram;
    private EhogramCircleCollector ehogram_collector;
    private EhogrammPlotter eho_plotter;

    private TextView TextViewAmpl;
    private TextView TextViewDb;
    private TextView TextViewTime;
    private TextView TextViewX;
    private TextView TextViewY;
    private TextView TextViewThick;
    private TextView TextViewDbDAC;

    private TextView TextViewTime2 = null;

    private GateStateRadioButton strob_button[];

    int strob_count = 0;

    public Handler inputHandler;

    private IndicatorProperties IndProp;
    public SaveResultProperties save_result;

    ScaningProperties scan_prop;
    GatesProperties gate_prop;
    DACProperties dac_prop;

    int base_width_left = 0;
    boolean thick_in_line = false;

    private VerticalSeekBar seekBarSetter = null;
    private boolean currSetterActive = false;
    boolean first_click = false;

    private SeekBar.OnSeekBarChangeListener listener
            = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
            // Drops a release message still pending from an earlier drag, so it cannot fire in the
            // middle of this new one.
            inputHandler.removeMessages(8);
            currSetterActive = true;
            first_click = true;
            // Clears any queued 7 before queuing a new one, so at most one is ever pending.
            inputHandler.removeMessages(7);
            ProcessTimer();
            // ProcessTimer has already run once for the touch; message 7 follows 200 ms later.
            inputHandler.sendMessageDelayed(inputHandler.obtainMessage(7), 200L);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
            // first_click is set on every touch start, so the flag stays set until the delayed
            // message 8 runs; it is cleared here only when first_click was reset meanwhile.
            if (first_click)
            {
                inputHandler.removeMessages(8);
                inputHandler.sendMessageDelayed(inputHandler.obtainMessage(8), 300L);
            }
            else currSetterActive = false;
            //вернуть ползунок в среднее положение
            seekBarSetter.setProgress(50);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
        }
    };


    public DeviceParams dev_par=null;
    VelographII_act myAct;

    boolean scen_info_hidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.main_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dev_par = new DeviceParams();


        // Incoming events from all three connection services go through this one handler.
        mHandler = new Handler(new IncomingHandlerCallback());

        BluetoothConnection = new BluetoothConnectionService(mHandler);
        USBConnection = new USBConnectionService(this, mHandler);
        UDPconnection = new UDPConnectionService(mHandler);
        // Bluetooth is the starting choice and is replaced below by the stored connect_mode.
        connect_mode = 0; //Bluetooth
        currentConnection = BluetoothConnection;

        OscProp = new EhogramProperties();
        ehogram = new EhogramData();
        ehogram_collector = new EhogramCircleCollector();
        ehogr_envelop  = new EhogramEnvel();

        IndProp = new IndicatorProperties();
        save_result = new SaveResultProperties();

        SharedPreferences prefs = getSharedPreferences("Velograph II", 0);
        OscProp.FromPreferences(prefs);
        IndProp.FromPreferences(prefs);
        save_result.FromPreferences(prefs);


        saved_dev_par = new DeviceParams();



        DGSplots = new DGSPlotData[3];
        for (int k=0; k<3; ++k)
        {
            DGSplots[k] = new DGSPlotData();
        }
        DGSCalc = new DGSCalculator(dev_par, DGSplots);

        myAct = this;

        eho_plotter = new EhogrammPlotter();
        eho_plotter.SetOscProperties(OscProp);

        //get string resource
        Resources res = getResources();
        eho_plotter.s_mks = res.getString(R.string.s_mks);
        eho_plotter.s_mm = res.getString(R.string.s_mm);
        eho_plotter.s_mm2 = res.getString(R.string.s_mm2);
        eho_plotter.s_dB = res.getString(R.string.s_dB);

        // Cleared before the layout post below, so the posted InitEhogramImage sees the activity
        // as initialised.
        not_inited = false;

        // View.post runs the runnable on the UI thread after onCreate returns, not inline.
        findViewById(R.id.main_layout).post(InitEhogramImage);

        connect_mode = prefs.getInt("connect_mode",0);
        switch (connect_mode)
        {
            case 0:
                currentConnection = BluetoothConnection;
                break;
            case 1:
                currentConnection = USBConnection;
                break;
            case 2:
                currentConnection = UDPconnection;
                break;
            // An unknown stored mode falls back to Bluetooth, the same as mode 0.
            default:
                currentConnection = BluetoothConnection;
        }
        device_address = prefs.getString("device_address","");
        device_ip = prefs.getString("device_ip","192.168.33.100");

        // If the key is absent, the probe name keeps the value DeviceParams was built with.
        dev_par.probe_name = prefs.getString("preobr_name",dev_par.probe_name);
        selected_tab = prefs.getInt("selected_tab",selected_tab);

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
        // DGSCalc shares dev_par and DGSplots with the plotter data, so it must exist before the
        // scenario takes it.
        auto_calibr_DGS_scen.DGSCalc = DGSCalc;
        auto_calibr_DGS_scen.FromPreferences(prefs);

        scen_info_hidden = prefs.getBoolean("hide_scen_info",scen_info_hidden);

        location_proc = new LocationProcessor(this);
    }

    /**
     * Expects strob_button and OscProp.StrobColor to hold at least four entries.
     */
    void SetNewStrobsColors()
    {
        for (int i=0; i<4; ++i)
            strob_button[i].SetCurrentColor
                    (OscProp.StrobColor[i].getColor());
    }

    void SetCurrGate()
    {
        DeviceParams.par_us_t u =
                dev_par.par_trk.takts[dev_par.par_dop.curr_tact]
                        .uss[dev_par.par_dop.curr_us];
        int strb_to_set = u.num_strb;
        // With mask 2 set in on_strb_link, all four gates are shown regardless of num_strb.
        if (( u.on_strb_link & 2 ) != 0)
            strb_to_set = 4;

        // Only the visible buttons are updated; hidden buttons keep their old checked state.
        for (int i=0; i<strb_to_set; ++i)
        {
            if (i == dev_par.par_dop.curr_strob)
                strob_button[i].setChecked(true);
            else
                strob_button[i].setChecked(false);
        }
    }

    /**
     * Returns true only when the number of visible gates changed; callers raise change flag bit 11
     * only then. Expects num_strb from 1 to 4.
     */
    boolean ApplyGateNumber()
    {
        DeviceParams.par_us_t u =
                dev_par.par_trk.takts[dev_par.par_dop.curr_tact]
                        .uss[dev_par.par_dop.curr_us];

        boolean linked = (( u.on_strb_link & 2 ) != 0);

        int new_strob_count = linked ? 4 : u.num_strb;
        if (strob_count != new_strob_count)
        {
            strob_count = new_strob_count;


            //инициализация состояния строб
            if (!linked)
            {
                for (int i=0; i<u.num_strb; ++i)
                    u.strb[i].on_strb = 1;
                for (int i=u.num_strb; i<4; ++i)
                    u.strb[i].on_strb = 0;
            }

            int base_width_left1 = base_width_left;
            // Every visible button is taken to be as wide as button 0. For example, base 600 with
            // 80 px buttons and 3 gates leaves 360 for the text fields.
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
                                (512,
                                        1, u.num_strb-1) );
            SetCurrGate();

            return true;
        }
        // Even with no change in count, the checked button is refreshed to match curr_strob.
        SetCurrGate();
        return false;
    }

    void ProcessGateSelection(View v, int index)
    {
        // Tapping the current gate again opens the menu; tapping any other gate only selects it.
        if (dev_par.par_dop.curr_strob == index)
        {
            //показать контекстное меню стробов

            DeviceParams.par_us_t u =
                    dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
            PopupMenu popup = new PopupMenu(v.getContext(),strob_button[0]);

            popup.setOnMenuItemClickListener(gatenumber_listener);
            popup.inflate(R.menu.gate_number_menu);
            Menu m = popup.getMenu();
            // Items 0 to 3 are the gate counts, item 4 follows mask 1 and item 5 follows mask 2 of
            // on_strb_link; this depends on the order in gate_number_menu.
            if ((u.on_strb_link & 2) != 0)
            {
                for (int i=0; i<4; ++i)
                    m.getItem(i).setVisible(false);
                m.getItem(5).setChecked(true);
            }
            else
            {
                // While DGS is on, item 5 cannot be turned on from this menu.
                if (dev_par.par_dop.dgs.dgs_on == 1)
                    m.getItem(5).setVisible(false);

                // num_strb of 0 would ask for item -1 here.
                m.getItem(u.num_strb-1).setChecked(true);
                m.getItem(5).setChecked(false);
            }
            m.getItem(4).setChecked(((u.on_strb_link & 1) != 0));
            popup.show();
        }
        else
        {
            inputHandler.sendMessage
                    (inputHandler.obtainMessage
                            (512, 1, index));
        }

    }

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
                if (ApplyGateNumber())  //если изменилось число видимых строб
                    dev_par.change_flag |= (1<<11);
                return true;
            }
            else if (id == R.id. gate_number_is_2)
            {
                u.num_strb = 2;
                if (ApplyGateNumber())
                    dev_par.change_flag |= (1<<11);
                return true;
            }
            else if (id == R.id. gate_number_is_3)
            {
                u.num_strb = 3;
                if (ApplyGateNumber())
                    dev_par.change_flag |= (1<<11);
                return true;
            }
            else if (id == R.id. gate_number_is_4)
            {
                u.num_strb = 4;
                if (ApplyGateNumber())
                    dev_par.change_flag |= (1<<11);
                return true;
            }
            else if (id == R.id. gate_linked)
            {
                // Turning the link on stores the current gain and each gate threshold for all four
                // gates. Turning it off keeps those stored values.
                if ((u.on_strb_link & 0x01) == 0)
                {
                    u.on_strb_link |= 0x01;
                    for (int i=0; i<4; ++i)
                    {
                        u.strb_link[i].link_kus = u.kus;
                        u.strb_link[i].link_por = u.strb[i].por;
                    }
                }
                else u.on_strb_link &= ~0x01;
                dev_par.change_flag |= (1<<12);
                return true;
            }
            else if (id == R.id. thick_gate)
            {
                // The check and menu code use mask 2, the second-lowest bit.
                u.on_strb_link ^= 2; //инверсия бита 2 в on_strb_link
                ApplyGateNumber();
                // The gate tab controls are refreshed only when parameters are loaded and that tab
                // is selected.
                if (dev_par.par_loaded && selected_tab == 4)
                    gate_prop.SetDeviceProperties();
                // Turning the mode on forces the delta time field on. Turning it off leaves the
                // field as set.
                if (((u.on_strb_link & 2) != 0) && (!IndProp.ShowDeltaTimeCoord))
                {
                    IndProp.ShowDeltaTimeCoord = true;
                    int base_width_left1 = base_width_left;
                    // The width uses num_strb, not the four buttons that ApplyGateNumber just made
                    // visible.
                    for (int i=0; i<dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].num_strb; ++i)
                        base_width_left1 -= strob_button[0].getWidth();
                    IndProp.ApplyVisibility( TextViewAmpl, TextViewDb,
                                             TextViewTime, TextViewTime2,
                                             TextViewY, TextViewX, TextViewThick, TextViewDbDAC,
                                             (dev_par.par_dop.ark.on_ark == 1
                                              || dev_par.par_dop.dgs.dgs_on == 1 ),
                                             base_width_left1, thick_in_line);
                }
                // Both link toggles raise bit 12, whether or not the visible count changed.
                dev_par.change_flag |= (1<<12);
                return true;
            }
            return false;
        }
    };


    private PopupMenu.OnMenuItemClickListener axis_y_sel_listener
            = new PopupMenu.OnMenuItemClickListener()
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            int id = item.getItemId();
            if (id == R.id. axis_y_persents)
            {
                dev_par.par_dop.axis_y_mode = 0;
                // Both axis listeners raise bit 24 for any axis unit change.
                dev_par.change_flag |= (1<<24);
                return true;
            }
            else if (id == R.id. axis_y_dB)
            {
                dev_par.par_dop.axis_y_mode = 1;
                dev_par.change_flag |= (1<<24);
                return true;
            }
            return false;
        }
    };

    private PopupMenu.OnMenuItemClickListener axis_x_sel_listener
            = new PopupMenu.OnMenuItemClickListener()
    {
        public boolean onMenuItemClick(MenuItem item)
        {
            int id = item.getItemId();
            if (id == R.id.axis_x_mks)
            {
                // Mode 0 is microseconds, 1 is mm along Y, 2 is mm along X, as named by the menu
                // ids.
                dev_par.par_dop.axis_x_mode = 0;
                dev_par.change_flag |= (1<<24);

                // Only the open tab's unit-dependent fields are reformatted; other tabs are left
                // as they are.
                if (selected_tab == 1)
                {
                    scan_prop.SetUnits();
                    scan_prop.SetRazvertka();
                    scan_prop.ApplyUnits();
                }
                else if (selected_tab == 4)
                {
                    gate_prop.SetGateBeg();
                    gate_prop.SetGateEnd();
                    gate_prop.ApplyUnits();
                }
                else if (selected_tab == 6)
                {
                    dac_prop.SetDACtime();
                    dac_prop.ApplyUnits();
                }
                return true;
            }
            else if (id == R.id.axis_x_y_mm)
            {
                dev_par.par_dop.axis_x_mode = 1;
                dev_par.change_flag |= (1<<24);

                if (selected_tab == 1)
                {
                    scan_prop.SetUnits();
                    scan_prop.SetRazvertka();
                    scan_prop.ApplyUnits();
                }
                else if (selected_tab == 4)
                {
                    gate_prop.SetGateBeg();
                    gate_prop.SetGateEnd();
                    gate_prop.ApplyUnits();
                }
                else if (selected_tab == 6)
                {
                    dac_prop.SetDACtime();
                    dac_prop.ApplyUnits();
                }
                return true;
            }
            else if (id == R.id.axis_x_x_mm)
            {
                dev_par.par_dop.axis_x_mode = 2;
                dev_par.change_flag |= (1<<24);

                if (selected_tab == 1)
                {
                    scan_prop.SetUnits();
                    scan_prop.SetRazvertka();
                    scan_prop.ApplyUnits();
                }
                else if (selected_tab == 4)
                {
                    gate_prop.SetGateBeg();
                    gate_prop.SetGateEnd();
                    gate_prop.ApplyUnits();
                }
                else if (selected_tab == 6)
                {
                    dac_prop.SetDACtime();
                    dac_prop.ApplyUnits();
                }
                return true;
            }

            return false;
        }
    };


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

            // Any item other than the four fractions leaves part at 0 and turns amplitude scan
            // off.
            if (part == 0)
            {
                OscProp.Ampl_scan_mode = false;
                eho_plotter.RecalcPixmapDim ();
                // Without loaded parameters there is nothing to plot, so only the properties are
                // reapplied.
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


    public void SetDacEditing(boolean b)
    {
        eho_plotter.dac_editing = b;
    }


    boolean thick_already_faulty = false;


    private boolean first_timeout = false;

    protected int reconnect_counter = 0;

    boolean osc_get_switch = true;

    private WiFiConnectChecker wifi_timed_conn = new WiFiConnectChecker();

}
