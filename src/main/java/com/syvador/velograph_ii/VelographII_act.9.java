package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Main activity: holds device parameters, the connection services (Bluetooth, USB, Wi-Fi/UDP), and
 * the measurement and calibration scenarios, and persists their settings in onStop.
 */
public class VelographII_act extends Activity {
	/* определение и инициализация переменных приложения */
	
	// глобальные переменные классa 
	VelographII_act myAct;                                          // ссылка на класс приложения
	public EhogramProperties OscProp;								// свойства осциллографа
	public SaveResultProperties save_result;                        // свойства окна сохранения результатов
	private IndicatorProperties IndProp;                            // свойства окна индикатора
	public EhogramEnvel ehogr_envelop;								// огибающая эхограммы
	private EhogrammPlotter eho_plotter;							// подпрограмма для отображения эхограммы
	private AutoCalibrDGSScenario auto_calibr_DGS_scen;             // автоматический сценарий калибровки по DGS
	private SemiAutoCalibrV2Scenario semiauto_calibr_V2_scen;       // полуавтоматический сценарий калибровки по V2
	private AutoCalibrV2Scenario auto_calibr_V2_scen;               // автоматический сценарий калибровки по V2
	private AutoCalibrSO3SO2Scenario auto_calibr_so3so2_scen;       // автоматический сценарий калибровки по СО-2-СО-3
	private SemiAutoCalibrSO3SO2Scenario semiauto_calibr_so3so2_scen;//полуавтоматический сценарий калибровки по СО-2-СО-3
	private SemiAutoCalibrAWSScenario semiauto_calibr_AWS_scen;     // полуавтоматический сценарий калибровки по образцу АWS
	private SemiAutoGenerDACScenario semiauto_gener_dac_scen;       // полуавтоматический сценарий генерации DAC
	private SemiAutoVRChScenario semiauto_vrch_scen;                // полуавтоматический сценарий перестройки ВРЧ
	private AutoThickScenario auto_thick_scen;                      // автоматический сценарий измерения толщины
	private SemiAutoThickScenario semiauto_thick_scen;              // полуавтоматический сценарий измерения толщины
	public DeviceParams dev_par = null;                             // текущие параметры прибора
	private DeviceParams saved_dev_par = null;                      // сохраненные параметры прибора для сохранения в протоколе
	DGSCalculator DGSCalc;											// класс для обработки и вывода сохраненного на ДАК сигнала (смоделированного ДГС)
	DGSPlotData DGSplots[];											// данные о координатах для распечатки сохраненных ДГС на бумагу
	private EhogramData ehogram;									// данные по тек. и сохраненной эхограммам					
	LocationProcessor location_proc;                                // класс обработки удаления от объекта (сварного шва)
    private ConnectionService currentConnection;                    // ссылка на тек. соединение
    private BluetoothConnectionService BluetoothConnection;         // класс для работы по Bluetooth соединению
    private USBConnectionService USBConnection;                     // класс для работы по USB соединению
    private UDPConnectionService UDPconnection;                     // класс для работы по WiFi соединению через UDP
    boolean not_inited = true;                                      // флаг неинициализированности
    private String last_devise_name = "";                           // имя подклч. устройства для сохранения в свойствах
    private String device_address = "";                             // адрес устройства
    private String device_ip = "";                                  // IP адрес подключенного через Wi-Fi устр-ва
    private int connect_mode;                                          // режим соединения: 0 - BlueTooth; 1 - USB; 2 - Wi-Fi
    private ScenarioProvider scenario;                              // тек. запущенный сценарий
    boolean scen_info_hidden = false;                               // флаг скрытия информации о сценарии
	public int currState = 0;                                       // текущее состояние соединения
    ReportScenarioProcessor report_proc  = null;                    // класс отчета о работе сценария
    private int selected_tab = 4;									// ссылка на выбранную вкладку приложения
    private boolean first_timeout = false;                          // флаг того что таймаут был первым
    private TextView TextViewTest;
    // the Handler and its callback class for incoming messages:
    private Handler mHandler;                                       // Handler для параметров связи и прочих сообщений
    private class IncomingHandlerCallback implements Handler.Callback {
    	public boolean handleMessage(Message msg)
        {
        	// Messages arriving before any connection has been selected are ignored.
        	if (currentConnection==null) return true;
        	switch(msg.what)
        	{
        	case 1: // connection status change
        		// Any status change cancels a pending request timeout (what=5) so it can't fire
        		// against the new state.
        		mHandler.removeMessages(5);
        		SetConnectionStatus(msg.arg1);
        		// State 3 starts the request cycle. Any other state clears the loaded and change
        		// flags, so parameters are treated as not yet loaded on the next connection.
        		if(msg.arg1 == 3)
        		{
        			ProcessTimeout();
        			first_timeout = false;
        		}
        		else
        		{
                    dev_par.curr_mode=44;
                    dev_par.change_flag=0;
                    dev_par.sent_change_flag=0;
        			dev_par.par_loaded=false;
                    dev_par.any_change=false;
                    first_timeout = false;
        		}
        		break;
        	case 4: // repeat request
        		if(currentConnection.getState() == 3)
        			ProcessTimeout();
        		break;
        	case 5: // request timeout
        		if(currentConnection.getState() == 3)
        		{
        			// The first timeout in a row shows status 4 and later ones show status 2.
        			// Incoming data or a status change clears first_timeout. The request counter
        			// is reset and the request re-issued either way.
        			if(!first_timeout)
        			{
        				SetConnectionStatus(4);
        				first_timeout = true;
        			}
        			else
        				SetConnectionStatus(2);
        			dev_par.req_counter=0;
        			ProcessTimeout();
        		}
        		break;
        	case 3: // data written or read
        		if(currentConnection.getState() == 3)
        		{
        			first_timeout = false;
        			SetConnectionStatus(3);
	            	// arg1 selects the kind of event: -123 is a write submit carrying a byte in
	            	// arg2, 5 is incoming data with the buffer in obj. The reference is dropped
	            	// after processing.
	            	if(msg.arg1 == -123) 
	            		ProcessWriteSubmit((byte)msg.arg2);
	            	else
	            		if(msg.arg1 == 5)
	                	{
	                		ProcessInData((byte)msg.arg2, (byte[])msg.obj);
	                		msg.obj= null;
	                	}
        		}
				break;
			case 6: // connection message text
				// The text is shown only if a state other than 0 was reached, but the connection
				// is stopped in every case.
				if(currState!=0)
				{
					TextViewTest.setVisibility(View.VISIBLE);
					TextViewTest.setText(msg.getData().getString("TOAST"));
				}
				currentConnection.stop();
				break;
        	}
        	return true;
        }
    }
    
  //класс обработки переподключения Wi-Fi соединения
    protected int reconnect_counter = 0;
    class WiFiConnectChecker  implements Runnable		
    {
    	private boolean is_started = false;
    	private boolean final_stage = false;
    	public boolean static_ip = false;
    	
    	public boolean IsStarted()
    	{
    		return is_started;
    	}
    	
    	public void SetStarted()
    	{
    		final_stage = false;
    		is_started = true;
			SetConnectionStatus(2);
    	}
    	
    	/**
    	 * Re-posts itself every 500 ms, or every 2200 ms while obtaining an IP without a static
    	 * address. Once the supplicant is connected (or obtaining an IP) and answers a ping,
    	 * final_stage is set, and the next run starts UDP and ends the chain.
    	 */
    	public void run()
        {
    		if(final_stage)
    		{
    			UDPconnection.start();
    			is_started = false;
    		}
    		else
    		{
	    		reconnect_counter++;
	    		// The counter is incremented before the test, so at most 19 checks are made after
	    		// a reset to 0; after that the status drops to 0.
	    		if(reconnect_counter<20)
	    		{
	    			DetailedState psr = DetailedState.FAILED;
	    	    	WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    	        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	    	                    
			        if (wifiInfo != null) 
			        {
			            SupplicantState ss = wifiInfo.getSupplicantState();
			            psr = WifiInfo.getDetailedStateOf(ss);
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
    private WiFiConnectChecker wifi_timed_conn = new WiFiConnectChecker();
    
    // calculates current flaw depth based on ehogram data
    public float GetFlawDepth()
    {
    	// Reads the current strobe of the current tact and transducer. The indices in par_dop must
    	// be within the array bounds.
    	char curr_ampl = ehogram.strobData[dev_par.par_dop.curr_strob].ampl;
    	char curr_time = ehogram.strobData[dev_par.par_dop.curr_strob].time;
    	char por_level = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[dev_par.par_dop.curr_strob].por;
    	
    	// The depth counts only while the current strobe amplitude exceeds its threshold. With bit
    	// 0x02 of on_strb_link, strobe 0's threshold is used instead. With bit 0x04 of par_version
    	// and DGS on, it always counts. Otherwise 0 is returned.
    	boolean on =  por_level< curr_ampl;
    	if((dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].on_strb_link & 0x02)!=0)
    		on =  (dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[0].por< curr_ampl);
    	if(!on &&((dev_par.par_version&0x04)!=0)&&
    		(dev_par.par_dop.dgs.dgs_on==1))
    		on =  true;
		if(on)
		{
			// Worked example: curr_time=1000 and t_pr=100 give 12.5-2.0=10.5; with cc=5900 that is
			// 10.5*0.001*5900*0.5=30.975. A negative result means the time is below t_pr*0.02 and
			// is clamped to zero just below.
			float fl_depth = 0.5f*(0.0125f*(curr_time)-dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].t_pr*0.02f)*
    	    		0.001f*dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].cc;
    	    if(fl_depth<0.0f) 
    	    	return 0.0f;
    	    else
    	    	if(dev_par.par_dop.thick.on_thick==1)
    	    	{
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
			String str2, 
			String str3,
			ControllingInfo CntrlInfo,
			ControllingPointInfo CntrlPointInfo)
	{
		// The file is registered with the media scanner, and the toast shown, only if printing
		// succeeded.
		if(PrintProtocol.PrintToFile(file, getResources(), str2, str3,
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
        Bundle extras = data.getExtras();
        int new_connect_mode;
        // Unknown modes fall back to Bluetooth. Mode 3 is Wi-Fi with the IP supplied in the
        // extras; mode 2 asks for the IP through IPsetActivity under request code 3.
        switch(extras.getInt(DeviceListActivity.EXTRA_CONNECT_MODE))
        {
        	default:
        	case 0:
        		new_connect_mode = 0;
        		break;
        	case 1:
            	new_connect_mode = 1;
            	break;
        	case 2:
        	case 3:
            	new_connect_mode = 2;
            	break;
        }
    	// The previous service is stopped only when the mode changes. Reconnecting in the same
    	// mode leaves it to the service's own connect.
    	if(new_connect_mode != connect_mode)//в случае переключения режимов соединения нужно отключиться от других
    	{                                                    //режимов соединения
    		switch(connect_mode)
        	{
        	case 0:
        		BluetoothConnection.stop();
        		break;
        	case 1:
        		USBConnection.stop();
        		break;
        	case 2:
        		UDPconnection.stop();
        		break;
        	}
    	}
        switch(new_connect_mode)
    	{
    	case 0:
    		device_address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    		// Attempt to connect to the device
    		connect_mode = new_connect_mode; 
    		currentConnection = BluetoothConnection;
    		BluetoothConnection.connect(device_address);
    		last_devise_name = BluetoothConnection.GetDeviceName();
    		break;
    	case 1:
    		connect_mode = new_connect_mode; 
    		currentConnection = USBConnection;
    		USBConnection.SearchForDevice();
    		break;
    	case 2:               
    		connect_mode = new_connect_mode;
    		currentConnection = UDPconnection;
        	if(extras.getInt(DeviceListActivity.EXTRA_CONNECT_MODE)==3)
        	{
        		Log.d("Wifi__", "Here at case CONNECT_MODE_WIFI");
        		device_ip = extras.getString(DeviceListActivity.EXTRA_DEVICE_IP);
        		wifi_timed_conn.static_ip = extras.getBoolean(DeviceListActivity.EXTRA_DEVICE_STATIC_IP, false);
        		Log.d("Wifi__", "Here at CONNECT_MODE_WIFI IP: "+device_ip);
        		Log.d("Wifi__", "Here at CONNECT_MODE_WIFI IP: "+wifi_timed_conn.static_ip);
        		UDPconnection.SetIPaddr(device_ip);
	        	reconnect_counter = 0;
    	        // Guards against posting a second checker chain while one is still running.
    	        // reconnect_counter is reset regardless, so a running chain gets a fresh count.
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
	
	@Override
	protected void onStop()          // Действия при переходе приложения в фоновый режим или завершении его работы
	{
		// Marks the activity for re-initialisation and stops every connection service before
		// saving state.
		not_inited = true;
		if (BluetoothConnection != null) BluetoothConnection.stop();
		if (USBConnection != null)
		{
			USBConnection.stop();
			USBConnection.stopReceiver();
		}
		if (UDPconnection != null) UDPconnection.stop();
	    super.onStop();
		location_proc.cancel();
		
    	// We need an Editor object to make preference changes.
    	SharedPreferences settings = getSharedPreferences("Velograph II", Context.MODE_PRIVATE);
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
		// A running scenario's visibility takes precedence over the stored flag.
		if(scenario!=null)
			editor.putBoolean("hide_scen_info", scenario.GetInfoVisibility());
		else
			editor.putBoolean("hide_scen_info", scen_info_hidden);
		if(report_proc!=null)
			report_proc.ToEditor(editor);
    	// commit writes synchronously so the settings are stored before the activity goes to the
    	// background.
    	editor.commit(); // Apply all the changes above at once
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) 
	{
		switch (requestCode) 
        	{
	        case 456: 
	        {
	            // Only the first result is checked for request 456.
	            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) 
	            	{
	                	//permission granted
					Intent serverIntent = new Intent(myAct, DeviceListActivity.class);
					startActivityForResult(serverIntent, 1);
	            	} 
               	break;
	        }
        	}
        	switch (requestCode) {
        	case 789: {
            		// Every result must be granted for request 789. An empty result array leaves
            		// granted true.
            		boolean granted = true;
		            for (int i : grantResults) {
		                if (i != PackageManager.PERMISSION_GRANTED) {
		                    granted = false;
		                }
		            }

		            if (granted) {
		                Intent serverIntent = new Intent(this, DeviceListActivity.class);
		                startActivityForResult(serverIntent, 1);
		            } else {
		                Toast.makeText(this, "Permissions required for Bluetooth connection were not granted", Toast.LENGTH_SHORT).show();
		            }

		            break;
        		}
        	}
    }
}
