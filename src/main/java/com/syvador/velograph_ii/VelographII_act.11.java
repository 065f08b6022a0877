package com.syvador.velograph_ii;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;

public class VelographII_act extends Activity 
{
	public DeviceParams dev_par = null;
	public Handler inputHandler;
	public EhogramEnvel ehogr_envelop;
	public EhogramProperties OscProp;	
	private EhogrammPlotter eho_plotter; 
	private ScenarioProvider scenario;
	private Spinner mode_selector; 
	DACProperties dac_prop;
	GatesProperties gate_prop;
	TVGProperties tvg_prop;
	
	/**
	 * Panel refresh follows this tab: 4 gates, 5 TVG, 6 DAC.
	 */
	private int selected_tab = 4;
	
	/**
	 * Touch handling for the main view: drags gates, TVG (VRCH) and DAC points
	 * and opens the axis and amplitude scan popup menus.
	 */
	private class MainViewTouchListener implements View.OnTouchListener {
		
		/**
		 * Touch-down coordinates; every move measures its offset from these, not from the previous
		 * event.
		 */
		float reffer_x_pos = 0, reffer_x_pos_2 = 0, reffer_y_pos = 0;
		/**
		 * Values of the grabbed item copied at touch-down, so each move is the original value plus
		 * the total finger offset and errors never add up. curr_action is 0 when nothing is
		 * grabbed, 1 for a gate, 2 for a TVG point and 3 for a DAC point.
		 */
		int  ark_value, ark_time, curr_action = 0, strob_por, strob_beg, strob_len, vrch_kus, vrch_time;
		boolean editing_strob_len = false;
		/**
		 * Length offset already applied by the second finger, kept so the next second finger
		 * continues from it.
		 */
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
							// With bit 2 of on_strb_link set, only gate 0 can be dragged, and a
							// drag on any other gate is ignored.
							if(((ppar_us.on_strb_link&2) !=0 ) && (dev_par.par_dop.curr_strob !=0)) return true;
							if(editing_strob_len) {
								float dxh2 = event.getX() - reffer_x_pos_2;
								int strob_dist = strob_len + eho_plotter.CalculateHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh2);
								if(strob_dist < 0) strob_dist = 0;
								// Keeps beg + len within 10500. For example, beg 10000 caps the
								// length at 500.
								int max_len = 10500 - ppar_strb.beg;
								strob_dist = (strob_dist <= max_len) ? strob_dist : max_len;
								ppar_strb.len = (char) strob_dist;
								if(selected_tab == 4) gate_prop.SetGateEnd();
							} else {
								float dxh1 = event.getX() - reffer_x_pos,
								dy = event.getY() - reffer_y_pos;
								int strb_start_dist = strob_beg + eho_plotter.CalculateHorisontalDist(dev_par.par_dop, ppar_us, curr_action, dxh1);
								if(strb_start_dist < 0) strb_start_dist = 0;
								// Same rule from the other side: the start may move only as far as
								// the current length still fits under 10500.
								int max_beg = 10500 - ppar_strb.len;
								ppar_strb.beg = (char)((strb_start_dist <= max_beg) ? strb_start_dist : max_beg);
								int strob_dist = eho_plotter.CalculateVerticalDist(dev_par.par_dop, ppar_us, curr_action, dy);
								// The threshold is the value at touch-down minus the vertical
								// offset, clamped to 0..255 before the char cast.
								strob_dist = strob_por - strob_dist;
								strob_dist = (strob_dist < 0) ? 0 : strob_dist;
								strob_dist = (strob_dist <= 255) ? strob_dist : 255;
								ppar_strb.por = (char) strob_dist;								
								if(selected_tab == 4) {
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
							
							if(selected_tab == 4) {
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
							// TVG gain is held to 0..84.
							vrch_kus1 = (vrch_kus1 <= 84) ? vrch_kus1 : 84;
							ppar_us.vrch.kus[dev_par.par_dop.curr_pvrch] = (char)vrch_kus1;
						}
						if(selected_tab == 5) {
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
						// The gain is stored with the point so the rescaling at the next
						// touch-down can use it.
						ppar_ark.ark_us[ppar_ark.curr_p] = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].kus;
						ppar_ark.ark_area_on = 0;						
						if(selected_tab == 6) {
							dac_prop.SetDACtime();
							dac_prop.SetDACvalue();
						}
						break;
					}
					// No item was grabbed at touch-down, so the move changes nothing.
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
						if((((ppar_us.on_strb_link & 2) !=0) && (dev_par.par_dop.curr_strob != 0)) ) break;
						// With bit 1 set, the gate's current gain and threshold are saved into its
						// link entry.
						if((ppar_us.on_strb_link & 1) != 0) {
							DeviceParams.par_strb_link_t ppar_sl = ppar_us.strb_link[dev_par.par_dop.curr_strob];
							ppar_sl.link_kus = ppar_us.kus;
							ppar_sl.link_por = ppar_us.strb[dev_par.par_dop.curr_strob].por;
							dev_par.change_flag |= 0x1000;
						}
						// A moved gate makes the envelope's stored maxima stale.
						if(ehogr_envelop.enabled) scenario.clean_max_val = true;
						dev_par.change_flag|=0x400;
						break;
					}
					case 2: {
						dev_par.change_flag|=0x8000;
						break;
					}
					case 3: {
						dev_par.change_flag|=0x2000000;
						break;
					}
					default: break;
					}
					// Every lift or cancel releases the grabbed item.
					curr_action = 0;
					break;
				case MotionEvent.ACTION_DOWN: {
					reffer_x_pos = event.getX();
					reffer_y_pos = event.getY();
					// Cleared first, so a touch that hits nothing leaves later moves with no
					// effect.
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
								Message msg = inputHandler.obtainMessage(8192, 1, vrchidx);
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
								// Rescales the stored DAC amplitude from the gain it was saved at
								// (ark_us) to the current gain, as 10^((kus - ark_us) * 0.05).
								// Example: kus 26, ark_us 20 gives 10^0.3 ≈ 2.0, so a stored 100
								// starts the drag at 199.
								ark_value = (int)(ppar_ark.ark_val[ppar_ark.curr_p]*Math.pow(10, (dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].kus - 
										ppar_ark.ark_us[ppar_ark.curr_p])*0.05));
								if(ark_value > 255) ark_value = 255;
								//Это касание заставит перерисоваться точку DAC и положение ее тоже отображается
								dev_par.change_flag|=0x2000000;
								dac_prop.SetDACpointPar();
								curr_action = 3;
							} 
						}
						// A TVG or DAC hit ends the search before gates and axes. If both are hit,
						// the DAC point is checked last and takes the drag.
						if((vrchidx>=0) || (arkidx>=0)) break;
						
						int stroidx = eho_plotter.IsInsideStrob(dev_par, reffer_x_pos, reffer_y_pos);
						if(stroidx >= 0) {
							//если внутри точки строба
							dev_par.par_dop.curr_strob = (byte)stroidx;
							DeviceParams.par_strb_t ppar_strob = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[dev_par.par_dop.curr_strob];
							strob_por = ppar_strob.por;
							strob_beg = ppar_strob.beg;
							strob_len = ppar_strob.len;							
							Message msg = inputHandler.obtainMessage(512, 1, stroidx);
							inputHandler.sendMessage(msg);
							curr_action = 1;
							break;
						} 
						if(eho_plotter.IsInsideAxisY(reffer_x_pos, reffer_y_pos)) {
							PopupMenu popup = new PopupMenu(v.getContext(),mode_selector);      			
							popup.setOnMenuItemClickListener(axis_y_sel_listener);
							popup.inflate(R.menu.axis_y_menu);							
							// The item is checked only when the stored mode is a valid menu index.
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
							// Maps the shown fraction to a menu item: 0.75 or more gives item 0,
							// 0.5 gives 1, 0.25 gives 2, 0.1 gives 3, and anything smaller gives
							// 4.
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
						// On the B-scan only gates can be grabbed.
						int stroidx = eho_plotter.IsInsideBEhoStrob(dev_par, reffer_x_pos, reffer_y_pos);
						if(stroidx >= 0) {
							//если внутри точки строба
							dev_par.par_dop.curr_strob = (byte)stroidx;
							DeviceParams.par_strb_t ppar_strob = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[dev_par.par_dop.curr_strob];
							strob_por = ppar_strob.por;
							strob_beg = ppar_strob.beg;
							strob_len = ppar_strob.len;							
							Message msg = inputHandler.obtainMessage(512, 1, stroidx);
							inputHandler.sendMessage(msg);
							curr_action = 1;
						}
					}
					break;
				}
				default: break;
				}
			} else if(event.getPointerCount() == 2) {
				// Two-finger editing applies only to a gate grabbed on the A-scan.
				if((curr_action != 0) && (OscProp.B_scan_mode == false)) {
					DeviceParams.par_us_t ppar_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
					if(((ppar_us.on_strb_link&2) !=0 ) && (dev_par.par_dop.curr_strob !=0)) return true;
					DeviceParams.par_strb_t ppar_strb = ppar_us.strb[dev_par.par_dop.curr_strob];
					switch(event.getActionMasked()) {
					case MotionEvent.ACTION_POINTER_DOWN:
						if(curr_action == 1) {
							// After a length-only drag, the gate is captured again and the first
							// finger rebased, so the start and threshold continue from their
							// current values.
							if(editing_strob_len) {
								reffer_x_pos = event.getX(0);
								reffer_y_pos = event.getY(0);
								strob_por = ppar_strb.por;
								strob_beg = ppar_strb.beg;
								strob_len = ppar_strb.len;
								editing_strob_len = false;
							}
							// Rebases the second finger by the length offset it already applied,
							// so the gate end does not jump when it lands again.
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
							// The start is clamped first and the length is clamped against that
							// new start, so this order must stay.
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
							if(selected_tab == 4) {
								gate_prop.SetGatePor();
								gate_prop.SetGateBeg();
								gate_prop.SetGateEnd();
							}
						}
						break;
					case MotionEvent.ACTION_POINTER_UP: 
						// When the first finger lifts, the remaining finger becomes index 0 and
						// edits only the length in the single-pointer branch, measured against
						// reffer_x_pos_2.
						if(event.getActionIndex() == 0) editing_strob_len = true;
						else if(event.getActionIndex() == 1) {
							// Saves how far the second finger moved the length, for use at the
							// next ACTION_POINTER_DOWN.
							old_dx_2 = event.getX(1) - reffer_x_pos_2;
						}
						break;
					default: break;
					}
				}
			}
			// The event is always consumed, so the view gets every later event of the gesture.
			return true;
		}
	}

}
