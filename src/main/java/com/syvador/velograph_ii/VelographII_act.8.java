package com.syvador.velograph_ii;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GateStateRadioButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Main screen activity. Child activities report back through onActivityResult, keyed by request
 * codes 1 to 17, and calibration scenarios are started from here.
 */
public class VelographII_act extends Activity {

	private boolean currSetterActive = false;
	boolean first_click = false;

	public DeviceParams dev_par = null;
	private DeviceParams saved_dev_par = null;

	boolean thick_in_line = false;
	
	int base_width_left = 0;

	VelographII_act myAct;
	public Handler inputHandler;
	LocationProcessor location_proc;

	public EhogramProperties OscProp;
	private EhogrammPlotter eho_plotter;
	private IndicatorProperties IndProp;
	private GateStateRadioButton[] strob_button;
	private EhogramData ehogram;
	public EhogramEnvel ehogr_envelop;
	private EhogramCircleCollector ehogram_collector;
	DGSPlotData DGSplots[];
	DACProperties dac_prop;

	private TextView TextViewAmpl;
	private TextView TextViewDb;
	private TextView TextViewThick;
	private TextView TextViewDbDAC;
	private TextView TextViewTime;
	private TextView TextViewTime2 = null;
	private TextView TextViewX;
	private TextView TextViewY;
	private TextView TextGeolocation = null;

	private ConnectionService currentConnection;
	private UDPConnectionService UDPconnection;
	private String last_devise_name = "";
	private String device_ip = "";
	private int selected_tab = 4;

	private ScenarioProvider scenario;
	private SemiAutoVRChScenario semiauto_vrch_scen;
	private SemiAutoThickScenario semiauto_thick_scen;
	private AutoThickScenario auto_thick_scen;
	private SemiAutoGenerDACScenario semiauto_gener_dac_scen;
	private SemiAutoCalibrV2Scenario semiauto_calibr_V2_scen;
	private SemiAutoCalibrSO3SO2Scenario semiauto_calibr_so3so2_scen;
	private AutoCalibrDGSScenario auto_calibr_DGS_scen;
	private SemiAutoCalibrAWSScenario semiauto_calibr_AWS_scen;
	private AutoCalibrV2Scenario auto_calibr_V2_scen;
	private AutoCalibrSO3SO2Scenario auto_calibr_so3so2_scen;
	ReportScenarioProcessor report_proc = null;

	public SaveResultProperties save_result;

	SettingProperties set_prop;

	DGSCalculator DGSCalc;

	public void StartSettingsAction(boolean numbered_settings) {
		Intent intent = new Intent(myAct, SettingsListActivity.class);
		int req_code = 4;
		if (numbered_settings)
			req_code = 5;
		intent.putExtra("requestCode", req_code);
		if (numbered_settings) {
			// curr_nparam is a char, so it is sent as int and cast back to char when the result
			// returns.
			intent.putExtra("setting_number", (int)(dev_par.par_dop.curr_nparam));
			intent.putExtra("setting_name", dev_par.setting_name);
		}
		startActivityForResult(intent, req_code);
		// This is set after the child activity is launched. startActivityForResult returns at
		// once, so the mode is active while settings are shown.
		dev_par.curr_mode = 53;
	}

	public void SendBroadcastWithSetting(int setting_number, String setting_name, String setting_probe) {
		Intent intent = new Intent();
		intent.setAction("com.syvador.velograph_ii.settings_list");
		intent.putExtra("setting_number", setting_number);
		intent.putExtra("setting_name", setting_name);
		intent.putExtra("setting_probe", setting_probe);
		// Lets receivers in packages that are in the stopped state get the broadcast too.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(intent);
	}

	public void SendBroadcastEnd() {
		Intent intent = new Intent();
		intent.setAction("com.syvador.velograph_ii.settings_list_end");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(intent);
	}

	public void StartDGSSetupAction() {
		// DGS setup needs the receiver and generator indices to match. Otherwise a toast is shown
		// and nothing starts.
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

	public void SetTimeToEnd(int time_secs, int satellite_cnt) {
		Resources res = getResources();
		String out_str = res.getString(R.string.location_satellite_cnt) + " " + satellite_cnt + "\n" +
						 res.getString(R.string.location_time_to_wait) + " " + time_secs + " " + res.getString(R.string.location_time_sec);
		// TextGeolocation starts as null and must be assigned before any location callback.
		TextGeolocation.setText(out_str);
	}

	public void SetTimeToEnd(int time_mins, int time_secs, int satellite_cnt) {
		Resources res = getResources();
		String out_str = res.getString(R.string.location_satellite_cnt) + " " + satellite_cnt + "\n" +
						 res.getString(R.string.location_time_to_wait) + " " + time_mins + " " + res.getString(R.string.location_time_min) + " " + time_secs + " " + res.getString(R.string.location_time_sec);
		TextGeolocation.setText(out_str);
	}

	public void NoLocationSet() {
		TextGeolocation.setVisibility(View.GONE);
		Toast toast = Toast.makeText(myAct, getResources().getString(R.string.location_unable_get), Toast.LENGTH_LONG);
		toast.show();
	}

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

	private boolean CheckAndSetLocationPermission()
	{
		// This only checks the permission and never requests it. When it is denied, a toast is
		// shown and false returned.
		if( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_location_permission_gnns), Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		return true;
	}
	
	@Override 
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case 1:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK)
				connectDevice(data);
			break;
		case 2:
			// When the request to get preferences returns
			if (resultCode == Activity.RESULT_OK) {
				Bundle action = data.getBundleExtra("com.syvador.velograph_ii.properties");
				OscProp.FromBundle(action);
				eho_plotter.SetOscProperties(OscProp);
				SetNewStrobsColors();
				dac_prop.SetCurveColours();

				IndProp.FromBundle(action);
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
				if (!DeviceIP.isEmpty()) {
					device_ip = DeviceIP;
					// Reference comparison: only the UDP service object itself triggers the
					// restart with the new address.
					if (currentConnection == UDPconnection) {  //Set dev IP only if current connection is UDP
						UDPconnection.SetIPaddr(DeviceIP);
						UDPconnection.start();		    		
					}
				}
			} 
			break;
		case 4:
			// The mode is restored for any result, not only RESULT_OK. Case 5 restores it only on
			// cancel.
			if (dev_par.IsInDGSOn())
				dev_par.curr_mode = 46;
			else
				dev_par.curr_mode = 44;
			if (resultCode == Activity.RESULT_OK) {
				dev_par.par_dop.curr_nparam = (char)data.getIntExtra("setting_number", 0);
				if (selected_tab == 9)
					set_prop.SetCurrSetting();
				//requesting settings on device main layout is not ready yet, we must wait a while
				View v = (View)findViewById(R.id.main_layout);
				// The mode switch runs 500 ms later on the UI thread, after the case 4 mode reset
				// above has already taken effect.
				v.postDelayed(new Runnable() { @Override public void run() { dev_par.curr_mode = 56; }}, 500L);
			}
			break;
		case 5:
			if (resultCode == Activity.RESULT_OK) {
				dev_par.par_dop.curr_nparam = (char)data.getIntExtra("setting_number", 0);
				dev_par.setting_name = data.getStringExtra("setting_name");
				if (selected_tab == 9)
					set_prop.SetCurrSetting();
				dev_par.curr_mode = 55;
			}
			else {
				if (dev_par.IsInDGSOn())
					dev_par.curr_mode = 46;
				else
					dev_par.curr_mode = 44;
			}
			break;
		case 6:
			// When the request to save the result to a file returns
			if (resultCode == Activity.RESULT_OK) {
				Bundle action = data.getBundleExtra(SaveResultActivity.ACTION_SAVE_RESULT);
				save_result.FromBundle(action);
				// The axis modes of the live parameters are copied into the saved snapshot so the
				// printout uses the current axes. saved_dev_par starts as null and must be set
				// before a save result arrives.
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
				// Only one fallback is tried. Adding seconds separates two saves made within the
				// same minute.
				if (file.exists()) {
					date_time_format = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
					date_time_string = date_time_format.format(curr_date);	
					fileName = save_result.test_obj_name + " "+ date_time_string + ".png";
					file = new File(save_result.absolute_save_path + "//" + fileName);
				}	

				if (PrintProtocol.PrintToFile(file, getResources(), date_string, time_string, last_devise_name, saved_dev_par, OscProp, eho_plotter.vrch_relative_mode,
						ehogram, ehogr_envelop, DGSplots, save_result, IndProp, dev_par, DGSCalc, location_proc.curr_location, null, null)) {
					// The media scanner registers the new file so other apps can list it.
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
				case 9:
					// B-scan and amplitude scan are never both on. Turning one on clears the
					// other.
					OscProp.B_scan_mode = !OscProp.B_scan_mode;
					if (OscProp.B_scan_mode) {
						if (OscProp.Ampl_scan_mode) {
							OscProp.Ampl_scan_mode = false;
							// Pixmap dimensions are recalculated before the collector is resized,
							// because the view length is read from them.
							eho_plotter.RecalcPixmapDim();
						}
						ehogram_collector.Resize(eho_plotter.GetBScanViewLength());
					}
					// Without loaded parameters, only the display properties are applied and
					// nothing is plotted.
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
					// Values 9 and 10 are consumed above. Values 0 to 8 map to scenarios, and any
					// other value starts nothing.
					StartCalibrScenario(data.getIntExtra(OtherFunctionsActivity.ACTION_OTHER_FUNCTIONS_VALUE, 0));
				}
			}
			break;
		case 9:
			if (resultCode == Activity.RESULT_OK) {
				DeviceParams.par_dop_t dop = dev_par.par_dop;
				DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dop.curr_tact].uss[dop.curr_us];
				dop.dgs.dgs_calibrated = 0;
				dop.dgs.dgs_on = 1;
				// The OR sets this bit in change_flag and keeps all other bits.
				dev_par.change_flag |= 0x10000000;
				// A nonzero value selects the so2 tables and zero selects v2. alpha 0 picks the
				// normal-beam variant. This gives scenario modes 1 to 4, which are copied into
				// dop.dgs.mode.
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
				// Settings are applied after the parameter set is chosen and before the scenario
				// starts.
				DGSCalc.ApplySetings();
				scenario.StartScenario(auto_calibr_DGS_scen);
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			// Request codes 10 to 17 are all passed on to the report processor unchanged.
			report_proc.ProcessIntendResult(requestCode, resultCode, data);
			break;
		}
	}
	
	public void StartCalibrAWSScenario() {
		scenario.StartScenario(semiauto_calibr_AWS_scen);
	}
	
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
			boolean need_create = false;
			// The tab is recreated only when it is not already the selected one.
			if (selected_tab != 8)
				need_create = true;
			SetSelectedTab(8, need_create);
			inputHandler.sendMessage(inputHandler.obtainMessage(268435457, 1, 1)); //включаем режим калибровки ДРП
			// dgs_on and the message are sent first. If setup refuses because of separate probes,
			// both stay in effect.
			StartDGSSetupAction();
			break;
		}
	}
	
	public void ProcessCalibrScenarioEnd(boolean complete) {	
		// Forwarded only while the report processor is in a nonzero state.
		if (report_proc.current_state != 0)
			report_proc.ProcessCalibrationFinished(complete);
	}
	
	public String GetProbeParamsStr() {
		Resources res = getResources();
		DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		DeviceParams.par_gen_t p_gen = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].gens[dev_par.par_dop.curr_gen];
		// alpha and x_offs are stored in tenths and t_pr in hundredths: alpha 450 shows 45.0, and
		// t_pr 125 shows 1.25. The last 4 characters of s_x_offset are cut off, so that string
		// must be at least 4 long.
		String par_text = new StringBuilder(40).append(res.getString(R.string.s_alpha_1) + " = ")
								.append(String.format(Locale.US, "%.1f", ((float)p_us.alpha)*0.1f)).append(res.getString(R.string.s_degree) + ", " + "F = ")
								.append(res.getStringArray(R.array.impulse_list)[GeneratorProperties.ImpulseToPos(p_gen.len_imp)])
								.append(", T" + res.getString(R.string.s_probe_sh_name) + " = ").append(String.format(Locale.US, "%.2f", (float)(p_us.t_pr)*0.01f)).append(eho_plotter.s_mks + ", ")
				                .append(res.getString(R.string.s_x_offset).substring(0, res.getString(R.string.s_x_offset).length()-4) + " = ").append(String.format(Locale.US, "%.1f", ((float)p_us.x_offs)*0.1f) + eho_plotter.s_mm).toString();
		return par_text;
	}
	
	public float GetFlawSeq(float DisplayScale) {
		DeviceParams.par_dop_t dop = dev_par.par_dop;
		DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dop.curr_tact].uss[dop.curr_us];
		float seq = 0;
		if (((dev_par.par_version & 4) != 0) && (dev_par.par_dop.dgs.dgs_on == 1) && (dop.dgs.dgs_calibrated == 1)) {			
			// kus is applied as decibels of gain removed: kus 20 gives a factor of 0.1, so a gate
			// amplitude of 255 becomes 0.1 and 128 becomes about 0.05.
			double Curr_Ampl = Math.pow(10.0, -0.05*(double)p_us.kus)*(double)ehogram.strobData[dop.curr_strob].ampl/255.0;
			// Gate time is scaled by 0.0125, so a time of 800 gives 10.0.
			float doubled_time_mks = ehogram.strobData[dop.curr_strob].time*0.0125f;
			//flaw area for flaws out of reference
			double dgs_area = DGSCalc.AmplTable.CalcAreaForAmpl(Curr_Ampl, doubled_time_mks);
			// -5.0 and -6.0 are sentinel results from CalcAreaForAmpl and are replaced by the
			// table's min and max area. Any other non-positive result leaves seq at 0.
			if (dgs_area == -5.0)
				seq = (float)DGSCalc.AmplTable.GetMinArea(doubled_time_mks);
			else if (dgs_area == -6.0)
				seq = (float)DGSCalc.AmplTable.GetMaxArea(doubled_time_mks);
			else if (dgs_area > 0)
				seq = (float)dgs_area;
		}
		else {
			// An amplitude of 255 returns 0 before any ratio is formed.
			if (ehogram.strobData[dop.curr_strob].ampl == (char)255)
				return 0;
			if ((p_us.on_strb_link & 1) != 0) {						
				int kus_as = p_us.kus - p_us.strb_link[0].link_kus;		
				// The reference level is scaled by the gain difference in dB. For example,
				// link_por 100 with kus_as 6 gives about 199.5. The refl > 0 test keeps the
				// division below from dividing by zero.
				double refl = (double)p_us.strb_link[0].link_por*Math.pow(10.0, (double)kus_as/20);				
				if (refl > 0)
					seq = (float)((DisplayScale*ehogram.strobData[dop.curr_strob].ampl)/refl);
			}
			else if ((p_us.strb[0].por != 0) && (p_us.strb[0].por != (char)255)) {  //Setted absolute BEAM sensitivity
				seq = (DisplayScale*ehogram.strobData[dop.curr_strob].ampl)/p_us.strb[0].por;
			}
		}
		return seq;
	}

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
		// Key code 301 is handled like PAGE_DOWN, and 302 below like PAGE_UP.
		case 301:
			first_click = true;
	    	// currSetterActive is true only for the duration of the ProcessTimer call, which marks
	    	// the call as key-driven.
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

}
