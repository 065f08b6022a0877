package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class VelographII_act extends Activity {

	/**
	 * Command of the last request sent. A reply or acknowledgement for any other command is
	 * treated as stale.
	 */
	byte curr_command  = 0;
	
	private String last_devise_name = "";
	
	private TextView TextViewTest;
	
	public int currState = 0;
	
	public  EhogramEnvel ehogr_envelop;
	
	/**
	 * Index 0..9 of the shown property tab. Only that tab's controls are refreshed.
	 */
	private int selected_tab = 4;
	
	public DeviceParams dev_par = null;

	
	
	private Button StartButton, StateButton; //Создаем переменные кнопку
    
    private ConnectionService currentConnection;
 
    public  EhogramProperties OscProp;
    BatareyStateSwitcher batarey_state;
    
    private EhogramCircleCollector  ehogram_collector; 
    private EhogrammPlotter         eho_plotter;
    private EhogramData 			ehogram;
    private IndicatorProperties		IndProp;
    
    private ScenarioProvider		scenario;
    GeneratorProperties     gen_prop;
    ScaningProperties        scan_prop;
    ProbeProperties         probe_prop;
    ObjectProperties       object_prop;
    GatesProperties          gate_prop;
    TVGProperties             tvg_prop;
    DACProperties             dac_prop;
    AWSProperties             aws_prop;
    DGSProperties             dgs_prop;
    SettingProperties         set_prop;
    
    DGSCalculator           DGSCalc;
    DGSPlotData[]         DGSplots;
    
    private Handler mHandler;
    
    VelographII_act myAct;
    
    /**
     * Value 2 enables storing the binary form and the periodic full re-read.
     */
    private int connect_mode = 0;
	
	/**
	 * Reaches at most 20. At 20, in connect_mode 2, ProcessTimeout issues a full parameter read
	 * (51) instead of an oscillogram.
	 */
	private int dev_params_rechk_cntr = 0;
	
	boolean thick_already_faulty = false;
	
	/**
	 * Toggled on each timeout while changes are pending.
	 */
	boolean osc_get_switch = true;
    
    
    /**
     * setBackground needs API 16. The Depl variant uses the older call. MULTIPLY with white leaves
     * the drawable unchanged.
     */
    private void SetConnectionColor16(int color)
    {
        Drawable myDrawable = StateButton.getBackground(); 
        myDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        StateButton.setBackground(myDrawable);
    }
    
    private void SetConnectionColorDepl(int color)
    {
        Drawable myDrawable = StateButton.getBackground(); 
        myDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        StateButton.setBackgroundDrawable(myDrawable);
    }
    
    
    private void SetConnectionColor(int color)
    {
    	SetConnectionColor16(color);
    }
    
   
   
   
   /**
    * Because of the early return, a case body runs only on a change of state. So
    * thick_already_faulty advances once per entry into state 4, not on every call.
    */
   private final void SetConnectionStatus(int newState)
    {
        if (currState == newState)
            return;
        currState = newState;
        switch(currState)
        {
        case 3: // connected
            SetConnectionColor(Color.rgb(80, 255, 80));
            StartButton.setText(R.string.stop);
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
            if (curr_command == 45)
            if (thick_already_faulty)
            {
            	// Clearing bit 0x2 makes ProcessTimeout request 44 instead of 45 from the next
            	// cycle on. Bit 0x1000 queues the gate parameters for sending, as InrementKus does
            	// after changing thresholds.
            	dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].on_strb_link &= ~0x00000002;
        
            	ApplyGateNumber();
            	if (dev_par.par_loaded)
            	if (selected_tab == 4)
                    gate_prop.SetDeviceProperties();
        
            	dev_par.change_flag |= 0x00001000;
            	Toast.makeText(myAct, getResources().getString(R.string.p_thick_unawable), Toast.LENGTH_LONG).show();
            	thick_already_faulty = false;
            }
            else
            	thick_already_faulty = true;
            break;
        default: // stopped
            SetConnectionColor(Color.rgb(255,255,255));
            TextViewTest.setVisibility(View.GONE);
            StartButton.setText(R.string.start);
            batarey_state.SetBatareyState(-1);
            break;
        }
    }
  
 
    
    
    /**
     * Sends the request chosen by dev_par.curr_mode and always reschedules message 5. One-shot
     * requests get 1000 ms; polling modes and unknown modes get 180 ms. Callers remove any pending
     * message 5 first, so only one timer is outstanding.
     */
    void ProcessTimeout()
    {
		// true: the next timeout comes after 1000 ms, otherwise after 180 ms
		boolean send_delayed_message = true;
		
		if (dev_par.par_loaded)
        {
        	switch (dev_par.curr_mode)
        	{
        	case 46:
        		send_delayed_message = false;
        		
        		// Both zero means no change is waiting and no sent change is still unacknowledged.
        		if ((dev_par.change_flag == 0) && (dev_par.sent_change_flag == 0))
            	{
        			boolean get_osc = true;
        			
        			// periodically re-read the whole parameter set
        			if (connect_mode == 2)
        				if (dev_params_rechk_cntr >= 20)
        				{
        					// The full re-read replaces this cycle's oscillogram request and gets
        					// the longer timeout.
        					curr_command = 51;
        					get_osc = false;
        					send_delayed_message = true;
        					currentConnection.GetDataFromDevice(curr_command);
        				}
            		
        			if (get_osc)
        			{
            			curr_command = 46;
            			currentConnection.GetDataFromDevice(curr_command);
        			}
            	}
        		else
        		{
        			// alternate oscillogram requests with sending the changed parameters
        			osc_get_switch = !osc_get_switch;
        			if (osc_get_switch)
        			{
            			curr_command = 46;
            			currentConnection.GetDataFromDevice(curr_command);
        			}
        			else
        			{
        				curr_command = 50;
        				// The bits are recorded as sent before the write. If PutDataToDevice
        				// fails, change_flag stays set for a later cycle and curr_command goes
        				// back to the oscillogram command.
        				dev_par.sent_change_flag |= dev_par.change_flag;
        			
        				if (currentConnection.PutDataToDevice(curr_command, dev_par.GetChangeRequest()))
        				{
        					dev_par.change_flag = 0;
        					// req_counter counts writes awaiting acknowledgement.
        					// ProcessWriteSubmit clears sent_change_flag when it drops back to
        					// zero.
        					dev_par.req_counter++;
        				}
        				else
        					curr_command = 46;
        			}
        		}
        		break;
        	case 44:
        		send_delayed_message = false;
        		
        		if ((dev_par.change_flag == 0) && (dev_par.sent_change_flag == 0))
            	{
        			boolean get_osc = true;
        			
        			// periodically re-read the whole parameter set
        			if (connect_mode == 2)
        				if (dev_params_rechk_cntr >= 20)
        				{
        					curr_command = 51;
        					get_osc = false;
        					send_delayed_message = true;
        					currentConnection.GetDataFromDevice(curr_command);
        				}
            		
        			if (get_osc)
        			{
        				// Bit 0x2 of the gate link selects 45 over 44. While changes are pending,
        				// the alternating branch below always uses 44.
        				if ((dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].on_strb_link & 0x00000002) != 0)
        					curr_command = 45;
        				else
        					curr_command = 44;
        				currentConnection.GetDataFromDevice(curr_command);
        			}
            	}
        		else
        		{
        			// alternate oscillogram requests with sending the changed parameters
        			osc_get_switch = !osc_get_switch;
        			if (osc_get_switch)
        			{
            			curr_command = 44;
            			currentConnection.GetDataFromDevice(curr_command);
        			}
        			else
        			{
        				curr_command = 50;
        				dev_par.sent_change_flag |= dev_par.change_flag;
        			
        				if (currentConnection.PutDataToDevice(curr_command, dev_par.GetChangeRequest()))
        				{
        					dev_par.change_flag = 0;
        					dev_par.req_counter++;
        				}
        				else
        					curr_command = 44;
        			}
        		}
        		break;
        	// One-shot requests: curr_mode is advanced by the matching reply in ProcessInData, not
        	// here.
        	case 56:
        		curr_command = 56;
        		currentConnection.PutDataToDevice(curr_command, dev_par.GetSetNumParRequest());
        		break;
        	case 55:
        		curr_command = 55;
        		currentConnection.PutDataToDevice(curr_command, dev_par.GetSetParRequest());
        		break;
        	case 57:
        		curr_command = 57;
        		currentConnection.PutDataToDevice(curr_command, dev_par.GetSetParProbeRequest());
        		break;
        	case 54:
        		curr_command = 54;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	case 53:
        		curr_command = 53;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	case 58:
        		curr_command = 58;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	default:
        		send_delayed_message = false;
        		break;
        	}
        }
        else
        {
        	// Before parameters are loaded, replies drive the sequence 48 → 49 → 51. Any other
        	// mode restarts it at 48.
        	switch (dev_par.curr_mode)
        	{
        	case 48:
        		curr_command = 48;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	case 49:
        		curr_command = 49;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	case 51:
        		curr_command = 51;
        		currentConnection.GetDataFromDevice(curr_command);
        		break;
        	default:
        		dev_par.curr_mode = 48;
        		send_delayed_message = false;
        		break;
        	}
        }
			
			Message message = mHandler.obtainMessage(5);
			mHandler.sendMessageDelayed(message, send_delayed_message ? 1000 : 180);
    }
    
    
    
    
    /**
     * Handles the acknowledgement of a write. Only an acknowledgement of curr_command moves on at
     * once; any other one just rearms the 1000 ms timeout.
     */
    void ProcessWriteSubmit(byte command)
    {
        switch (command)
        {
        case 56:
        {
        	mHandler.removeMessages(5);
        	
        	if (dev_par.any_change)
            {
        		dev_par.any_change = false;
        		
        		if (selected_tab == 9)
        			set_prop.SetCurrSetting();
            }
        	
        	if (command == curr_command)
            {
        		// With par_loaded false, the mode set below is not one the unloaded branch of
        		// ProcessTimeout handles, so that branch resets it to 48 and the whole load
        		// sequence runs again.
        		dev_par.par_loaded = false;
        		
        		if (dev_par.IsInDGSOn())
        			dev_par.curr_mode = 46;
        		else
        			dev_par.curr_mode = 44;
        		Message message = mHandler.obtainMessage(4);
        		mHandler.sendMessageDelayed(message, 180);
            }
        	else
            {
              Message message = mHandler.obtainMessage(5);
              mHandler.sendMessageDelayed(message, 1000);
            }
        }
            break;
        case 55:
        case 57:
            {
            	mHandler.removeMessages(5);
                
            	if (dev_par.any_change)
                {
            		dev_par.any_change = false;
            		
            		if (selected_tab == 9)
            			set_prop.SetCurrSetting();
                }
            	
            	if (command == curr_command)
                {
            		if (dev_par.IsInDGSOn())
            			dev_par.curr_mode = 46;
            		else
            			dev_par.curr_mode = 44;
            		Message message = mHandler.obtainMessage(4);
                  mHandler.sendMessageDelayed(message, 180);
                }
            	else
                {
                  Message message = mHandler.obtainMessage(5);
                  mHandler.sendMessageDelayed(message, 1000);
                }
            }
            break;
        case 50:
        	mHandler.removeMessages(5);
        	
        		if (connect_mode == 2)
        		{
        			dev_params_rechk_cntr = 0;
        			
        			dev_par.RegenerateBinaryForm();
        		}
        		
            	// any_change is raised once per run of acknowledged changes. The settings tab is
            	// refreshed only while it is shown.
            	if ((dev_par.sent_change_flag != 0) && !dev_par.any_change)
                {
            		dev_par.any_change = true;
            		if (selected_tab == 9)
            			set_prop.SetCurrSetting();
                }
            
            	if (scenario.AcceptSettingChange())
                {
            		switch (selected_tab)
            		{
            		case 0:
            			gen_prop.SetDeviceProperties();
            			break;
            		case 1:
            			scan_prop.SetDeviceProperties();
            			break;
            		case 2:
            			probe_prop.SetDeviceProperties();
            			break;
            		case 3:
            			object_prop.SetDeviceProperties();
            			break;
            		case 4:
            			gate_prop.SetDeviceProperties();
            			break;
            		case 5:
            			tvg_prop.SetDeviceProperties();
            			break;
            		case 6:
                        dac_prop.SetDeviceProperties();
            			break;
            		case 7:
                        aws_prop.SetDeviceProperties();
            			break;
            		case 8:
                        dgs_prop.SetDeviceProperties();
            			break;
            		case 9:
            			set_prop.SetAmplitude();
            			break;
            		}
            		
                	ApplyGateNumber();
                }
            	
            	if (command == curr_command)
                {
            		// Guarded so surplus acknowledgements cannot drive the counter negative.
            		// sent_change_flag clears only when every write is acknowledged, which lets
            		// plain polling and the periodic re-read resume.
            		if (dev_par.req_counter > 0)
            		{
            			dev_par.req_counter--;
                    
            			if (dev_par.req_counter == 0)
            				dev_par.sent_change_flag = 0;
            		}
                
            		// Set by a gain decrease. not_save keeps the next received oscillogram out of
            		// the envelope.
            		if (ehogr_envelop.clean_on_recive)
            		{
            			ehogr_envelop.clean_on_recive = false;
                
            			ehogr_envelop.Clear_arr();
            			ehogr_envelop.not_save = true;
            		}
                
            		ProcessTimeout();
                }
            	else
                {
            		Message message = mHandler.obtainMessage(5);
            		mHandler.sendMessageDelayed(message, 1000);
                }
            
            break;
        default:
            break;
        }
    }
    
    /**
     * Dispatches device replies. For 48, 49, 51 and 58, empty data means no answer: the status
     * becomes 2 and a retry follows after 1000 ms.
     */
    void ProcessInData(byte command,  byte[] data)
    {
        switch(command)
        {
        case 48:
        	mHandler.removeMessages(5);
        
        	if (data.length > 0)
        	{
        		dev_par.curr_mode = 49;

               	// A failed ID is only reported; the sequence still continues with 49.
               	if (!dev_par.ApplyDeviceID(data))
                	Toast.makeText(myAct, getResources().getString(R.string.s_unable_load_key), Toast.LENGTH_LONG).show();

               	// Zero-padded to four digits, e.g. device 37 becomes "0037".
               	last_devise_name = String.format("%04d",dev_par.device_number);
                
               	Message message = mHandler.obtainMessage(4);
               	mHandler.sendMessageDelayed(message, 50);
        	}
        	else
        	{
        		SetConnectionStatus(2);

        		Message message = mHandler.obtainMessage(5);
            	mHandler.sendMessageDelayed(message, 1000);
        	}
               break;
        case 49:
           mHandler.removeMessages(5);
            
            if (data.length > 0)
            {
            	if (connect_mode == 2)
            		dev_params_rechk_cntr = 0;
            		        	
            	dev_par.curr_mode = 51;
            	dev_par.ApplySettingNames(data);
                  
            	Message message = mHandler.obtainMessage(4);
            	mHandler.sendMessageDelayed(message, 50);
            }
            else
            {
            	SetConnectionStatus(2);

            	Message message = mHandler.obtainMessage(5);
            	mHandler.sendMessageDelayed(message, 1000);
            }
            break;
        case 51:
        	mHandler.removeMessages(5);
            
            if (data.length > 0)
            {
            	dev_par.curr_mode = 44;
                
            	if (connect_mode == 2)
            	{
            		// In connect_mode 2, a counter at 20 marks a periodic re-read: data is applied
            		// only if it differs, and the counter restarts. Otherwise this is the initial
            		// load and is always applied.
            		if (dev_params_rechk_cntr >= 20)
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
     
            	Message message = mHandler.obtainMessage(4);
            	mHandler.sendMessageDelayed(message, 50);
                
            	// Done synchronously, so the mode is final before message 4 is handled.
            	if (dev_par.IsInDGSOn())
            		dev_par.curr_mode = 46;
            }
            else
            {
            	SetConnectionStatus(2);

            	Message message = mHandler.obtainMessage(5);
            	mHandler.sendMessageDelayed(message, 1000);
            }
            break;
        case 45:
        case 44:
        case 46:
                  mHandler.removeMessages(5);
               
                  // the answer to the current request: the next request is sent at once
                  boolean  flag = false;
                  if (command == curr_command)
                     flag = true;
                  
                  if (flag)
                  	ProcessTimeout();
                     
                  // Counts quiet replies, capped at 20. Any pending change restarts the count, so
                  // a re-read needs 20 consecutive replies with nothing to send.
                  if (connect_mode == 2)
                  {
                     if ((dev_par.change_flag == 0) && (dev_par.sent_change_flag == 0))
                     {
                        if (dev_params_rechk_cntr < 20)
                           ++dev_params_rechk_cntr;
                     }
                     else
                        dev_params_rechk_cntr = 0;
                  }
                  
                  // In freeze mode the received data is ignored, but the last oscillogram is still
                  // plotted.
                  if (!dev_par.freeze_mode)
                  {
                     if (data.length > 0)
                     {
                    	if (command == 45)
                    		thick_already_faulty = false;
                        ehogram.FromArray(data);
                        if (ehogr_envelop.enabled)
                        {
                        	
                           // not_save skips exactly one frame.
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
                     
                     // Updated even on empty data, using the battery value of the previous
                     // oscillogram.
                     batarey_state.SetBatareyState(ehogram.batarey);
                  }
                  
                  eho_plotter.PlotEhogaram(dev_par, ehogram, ehogr_envelop, DGSplots, ehogram_collector);
               
               Log.d("Vel_act_process_input", "Updating bitmap");
               
               // A reply that is not the awaited one does not trigger the next request. Polling
               // resumes from the 180 ms timeout instead.
               if (!flag)
               {
                  Message message = mHandler.obtainMessage(5);
                  mHandler.sendMessageDelayed(message, 180);
               }
               
               SetObtainedStrobValues();

               scenario.ProcessConditions(ehogram);
         
            break;
            	case 53:
            		mHandler.removeMessages(5);
        			dev_par.ApplyNumPar(data);
        			dev_par.curr_mode = 54;
            		Message message = mHandler.obtainMessage(4);
                	mHandler.sendMessageDelayed(message, 50);
        			break;
        	case 54:
        		mHandler.removeMessages(5);
        		int[] value_int = new int[1];
        		String[] separators = new String[2];
        		dev_par.GetNextParNumAndName(data, value_int, separators);
        		SendBroadcastWithSetting(value_int[0], separators[0], separators[1]);
        		dev_par.curr_loaded_param_num++;
        		// One parameter per reply: the mode stays 54 until all full_param_num entries have
        		// been broadcast.
        		if (dev_par.curr_loaded_param_num >= dev_par.full_param_num)
        		{
        			if (dev_par.IsInDGSOn())
        				dev_par.curr_mode = 46;
        			else
        				dev_par.curr_mode = 44;
        			SendBroadcastEnd();
        		}
        		message = mHandler.obtainMessage(4);
            	mHandler.sendMessageDelayed(message, 50);
        		break;
        	case 58:
        		mHandler.removeMessages(5);
				if (data.length > 0)
				{
					if (dev_par.IsInDGSOn())
						dev_par.curr_mode = 46;
					else
						dev_par.curr_mode = 44;
					
					String version[] = new String[1];
					dev_par.ApplyDeviceInformation(data, version);
					
					String packag_num_text;							
							
					Resources res = getResources();
					Context context = getApplicationContext();
					PackageManager pm = context.getPackageManager();
					try {
						PackageInfo pi  = pm.getPackageInfo(context.getPackageName(), 0 );
						packag_num_text = new StringBuilder().append( res.getString(R.string.version_prog) ).append( " " ).append( pi.versionName ).append( " (" ).append(Integer.toString( pi. versionCode )).append( ")\n" ).toString();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();						
						packag_num_text = "unknown\n";
					}
					AlertDialog.Builder ad = new AlertDialog.Builder(myAct);
					ad.setTitle( res.getString(R.string.version) );
					String dev_inf = packag_num_text + res.getString(R.string.print_device_name) + String.format(" %04d\n", dev_par.device_number) + res.getString(R.string.version_device) + " " + version[0];
					ad.setMessage( dev_inf );
					ad.setPositiveButton( "OK", null);
					ad.setCancelable( true );
					ad.create().show();
					
					message = mHandler.obtainMessage(4);
	            	mHandler.sendMessageDelayed(message, 50);
				}
				else
				{
					SetConnectionStatus(2);
					
	            	message = mHandler.obtainMessage(5);
	            	mHandler.sendMessageDelayed(message, 1000);
				}
				break;
				default:
                break;
        }
    }

        
    
    
    /**
     * Steps the gain kus of the current tact/us by ButtonAmplifStep, keeping it within 0..0x54. A
     * step that would leave the range is dropped, not clamped. For example, kus 80 with step 6
     * would give 86 > 0x54, so kus stays 80.
     */
    void InrementKus(boolean inc)
    {
    	DeviceParams.par_dop_t  par_dop_local = dev_par.par_dop;
    	DeviceParams.par_us_t   	     par_us = dev_par.par_trk.takts[par_dop_local.curr_tact].uss[par_dop_local.curr_us];
        char tek_kus;
        if (inc)
        {
        	tek_kus = (char) (par_us.kus + IndProp.ButtonAmplifStep);
        	if (tek_kus > 0x54)
                return;
        }
        else
        {
        	// Checked before subtracting because char is unsigned and the subtraction would wrap
        	// to a large value.
        	if (par_us.kus < IndProp.ButtonAmplifStep)
                return;
        	tek_kus = (char) (par_us.kus - IndProp.ButtonAmplifStep);
        }
        
        if (ehogr_envelop.enabled)
        {
        	// Only a gain decrease clears the envelope. clean_on_recive also makes the write
        	// acknowledgement clear it again and skip one frame.
        	if (par_us.kus > tek_kus)
            {
        		ehogr_envelop.clean_on_recive = true;
                ehogr_envelop.Clear_arr();
            }

           scenario.clean_max_val = true;
        }

        par_us.kus = tek_kus;
        dev_par.change_flag |= 0x00000010;

        // linked gates: rescale the gate thresholds by the gain change
        if ((par_us.on_strb_link & 0x00000001) != 0)
        {
        	for (int i = 0; i < 4; ++i)
            {
                // Each threshold is rescaled from the link_por recorded at link_kus, not from its
                // current value, so repeated steps do not pile up rounding. The gain difference is
                // taken in dB: link_por 100 with kus 6 above link_kus gives 100·10^0.3 ≈ 199.5,
                // stored as 199. A difference of 12 gives about 398, which is clamped to 255.
                int shift_kus = par_us.kus - par_us.strb_link[i].link_kus;
                double new_por_value = par_us.strb_link[i].link_por * Math.pow(10, ((double) shift_kus) / 20.0);
                if (new_por_value > 255.0)
                	par_us.strb[i].por = (char) 255;
                else if (new_por_value < 0)
                    par_us.strb[i].por = 0;
                else
                    par_us.strb[i].por = (char) new_por_value;
                    
            }
            dev_par.change_flag |= 0x00001000;
        }
        
        // Bit 0x4 of par_version gates the DGS fields. The plots are rebuilt only when DGS is on
        // and calibrated.
        if ((dev_par.par_version & 0x00000004) != 0)
        {
        	DeviceParams.par_dgs_t dgs = dev_par.par_dop.dgs;
           if ((dgs.dgs_on == 1) && (dgs.dgs_calibrated == 1))
              DGSCalc.ConvertToDGSPlots();
        }

        switch (selected_tab)
        {
        case 0:
        	gen_prop.SetAmplitude();
        	break;
        case 1:
        	scan_prop.SetAmplitude();
        	break;
        case 2:
        	probe_prop.SetAmplitude();
        	break;
        case 3:
        	object_prop.SetAmplitude();
        	break;
        case 4:
        	gate_prop.SetAmplitude();
        	if ((par_us.on_strb_link & 0x00000001) != 0)
           		gate_prop.SetGatePor();
	        break;
        case 5:
        	tvg_prop.SetAmplitude();
        	break;
        case 6:
        	dac_prop.SetDACvalue();
        	break;
        case 7:
        	aws_prop.SetAmplitude();
        	break;
        case 8:
        	dgs_prop.SetAmplitude();
        case 9:
        	set_prop.SetAmplitude();
        	break;
        }
    }
    
    

 
}
