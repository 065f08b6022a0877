package com.syvador.velograph_ii;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

public class VelographII_act extends Activity {

	/**
	 * Context used for toasts.
	 */
	VelographII_act myAct;

	public DeviceParams dev_par = null;

	GeneratorProperties gen_prop;
	ScaningProperties scan_prop;
	GatesProperties gate_prop;
	TVGProperties tvg_prop;
	DACProperties dac_prop;
	AWSProperties aws_prop;
	DGSProperties dgs_prop;
	DGSCalculator DGSCalc;

	private ScenarioProvider scenario;

	public EhogramEnvel ehogr_envelop;

	public Handler inputHandler;

	/**
	 * Handles both UI key events and the timer ticks on one Handler. It always returns true, so no
	 * message is passed on.
	 */
	private class InputHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Once inputHandler is cleared, every message is dropped, and the periodic tick stops
			// rescheduling itself.
			if (inputHandler == null)
				return true;

			// An empty ENTER entry is dropped here, before any case parses msg.obj.
			if (msg.arg1 == 3) // нажата ENTER
				if (((String) msg.obj).length() == 0)
					return true;

			// Self-rescheduling 200 ms tick. Old copies of message 7 are removed first, so only
			// one stays queued however often it is triggered.
			if (msg.what == 7) { // периодический таймер
				inputHandler.removeMessages(7);
				ProcessTimer();
				inputHandler.sendMessageDelayed(
						inputHandler.obtainMessage(7), 200);
				return true;
			}
			// Runs the timer work once without rescheduling and ends the current setter session.
			if (msg.what == 8) { // немедленная обработка таймера
				ProcessTimer();
				currSetterActive = false;
				return true;
			}

			// The unit is resolved from the tact and unit selected when the message arrives. Case
			// 4 changes the selection and looks the new unit up separately.
			int currUsTrk = dev_par.par_dop.curr_tact;
			int currUsNumb = dev_par.par_dop.curr_us;
			DeviceParams.par_us_t curr_us = dev_par.par_trk.takts[currUsTrk].uss[currUsNumb];

			// Most cases share one protocol: arg1 0 means the key was pressed and only records
			// currSetterParam; arg1 3 means ENTER, with the typed text in msg.obj. Each case ORs
			// into change_flag the bit equal to its own code, or 0x400 for the gate codes
			// 1025..1029.
			switch(msg.what)
			{
			case 4: // выбор УС
			{
				// Switching unit reloads the start and step stored in the new unit and re-derives
				// the end, gate and angle data from it.
				dev_par.par_dop.curr_us = (byte)msg.arg2;
				dev_par.change_flag |= 4;
				DeviceParams.par_us_t new_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
				dev_par.par_dop.curr_begr = new_us.beg_r;
				dev_par.par_dop.curr_step_r = new_us.stp_r;
				// The end of the range is always the start plus (step+1)*128 samples. For example,
				// beg 100 with step 3 gives 612.
				dev_par.par_dop.curr_endr = (char)(dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
				scan_prop.SetDeviceProperties();
				gen_prop.SetDeviceProperties();
				ApplyGateNumber();
				CalculateCurrCosSin();
				break;
			}
			case 16:{ // установка значения US
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 16;
						break;
					}
					case 3 : //нажата ENTER
					{
						int currNewParam = (char) Integer.parseInt((String) msg.obj);
						if(currNewParam > 84)
							currNewParam = 84;
						if(currNewParam < 0)
							currNewParam = 0;
						// The envelope is wiped only when gain is lowered, but the stored max
						// values are reset on any change while the envelope is on.
						if(ehogr_envelop.enabled)
						{
							if (curr_us.kus > currNewParam) {
								ehogr_envelop.clean_on_recive = true;
								ehogr_envelop.Clear_arr();
							}
							scenario.clean_max_val = true;
						}
						curr_us.kus = (char)currNewParam;
						// Bit 1 links gate thresholds to gain, so changing the gain moves the
						// thresholds too.
						if ((curr_us.on_strb_link & 1) != 0) { // ворота привязаны к УС
							for (int i = 0; i < 4; ++i) {
								int dif = curr_us.kus - curr_us.strb_link[i].link_kus;
								// Rescales each linked gate threshold by the gain change in dB,
								// por = link_por * 10^(dif/20). For example, link_por 100 with
								// gain raised 6 dB gives about 199.5, stored as 199. The result is
								// clamped to 0..255.
								double new_por = curr_us.strb_link[i].link_por * Math.pow(10, dif / 20.0);
								if (new_por > 255)
									curr_us.strb[i].por = 255;
								else if (new_por < 0)
									curr_us.strb[i].por = 0;
								else
									curr_us.strb[i].por = (char) new_por;
							}
							dev_par.change_flag |= 0x1000;
						}
						// Bit 4 of par_version enables DGS and bit 2 enables AWS. DGS plots are
						// recomputed only when DGS is both on and calibrated.
						if ((dev_par.par_version & 4) != 0)
							if (dev_par.par_dop.dgs.dgs_on == 1) //ДГС включен
								if (dev_par.par_dop.dgs.dgs_calibrated == 1) // и откалиброан - пересчитать текущие отметки на ДГС
									DGSCalc.ConvertToDGSPlots();
						// selected_tab chooses which visible panel gets the new gain shown.
						switch(selected_tab)
						{
						case 0: //генератор
						{
							gen_prop.SetAmplitude();
							break;
						}
						case 1: //развертка
						{
							scan_prop.SetAmplitude();
							break;
						}
						case 2: //ПЭП
						{
							probe_prop.SetAmplitude();
							break;
						}
						case 3: //ОК
						{
							object_prop.SetAmplitude();
							break;
						}
						case 4: //ВРУ
						{
							gate_prop.SetAmplitude();
							if((curr_us.on_strb_link & 1) != 0)
							{
								gate_prop.SetGatePor();
							}
							break;
						}
						case 5:
						{
							tvg_prop.SetAmplitude();
							break;
						}
						case 6: {
							dac_prop.SetDACvalue();
							break;
						}
						case 7: {
							aws_prop.SetAmplitude();
							break;
						}
						case 8: {
							dgs_prop.SetAmplitude();
						}
						case 9: //система
						{
							set_prop.SetAmplitude();
							break;
						}
						}

						dev_par.change_flag |= 0x10;
						break;
					}
				}
				break;
			}
			case 32:{ //установка задержки УС
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 32;
						break;
					}
					case 3: { // нажат
						switch(dev_par.par_dop.axis_x_mode)
						{
						case 0: //мм
						{
							Float new_value = Float.parseFloat((String) msg.obj);
							// Millimetres to samples: value*10 plus the prism delay t_pr*0.2. For
							// example, 25.0 mm with t_pr 500 gives 350. The start is then limited
							// so the whole window ends by 10500; with step 3 (512 samples) the
							// start is at most 9988.
							int begr = (int)(new_value * 10 + curr_us.t_pr * 0.2f);
							int end = (dev_par.par_dop.curr_step_r + 1) * 128 + begr;
							if(end > 10500)
                                begr = 10500 - (dev_par.par_dop.curr_step_r + 1) * 128;
							if(begr < 0)
								begr = 0;
							dev_par.par_dop.curr_begr = (char)begr;
							curr_us.beg_r = dev_par.par_dop.curr_begr;
							dev_par.change_flag |= 0x20;

							dev_par.par_dop.curr_endr = (char) (dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
							break;
						}
						case 1: //мм (от ПЭП)
						{
							// With a zero cosine the depth cannot be converted, so the start stays
							// as it was; the display is still refreshed below.
							if(dev_par.curr_cos_alpha == 0)
								break;
							Float new_value = Float.parseFloat((String) msg.obj);
							// Depth from the probe is divided by cos(alpha) * 0.05e-3 * sound
							// speed cc to give samples, then shifted by the prism delay.
							int begr = (int) (new_value / (dev_par.curr_cos_alpha * 0.05f * 0.001f * curr_us.cc) +
										 curr_us.t_pr * 0.2f);
							int end = (dev_par.par_dop.curr_step_r + 1) * 128 + begr;
							if(end > 10500)
                                begr = 10500 - (dev_par.par_dop.curr_step_r + 1) * 128;
							if(begr < 0)
								begr = 0;
							dev_par.par_dop.curr_begr = (char)begr;
							curr_us.beg_r = dev_par.par_dop.curr_begr;
							dev_par.change_flag |= 0x20;

							dev_par.par_dop.curr_endr = (char) (dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
							break;
						}
						case 2: //мм (по оси X)
						{
							if(dev_par.curr_sin_alpha == 0) // пэп задан неверно
								break;
							Float new_value = Float.parseFloat((String) msg.obj);
							// x_offs is in tenths of a millimetre, so it is scaled by 0.1 before
							// being added.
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
							dev_par.change_flag |= 0x20;

							dev_par.par_dop.curr_endr = (char) (dev_par.par_dop.curr_begr + (dev_par.par_dop.curr_step_r + 1) * 128);
							break;
						}
						}
						scan_prop.SetRazvertka();
						if(ehogr_envelop.enabled)
						{
							ehogr_envelop.clean_on_recive = true;
							ehogr_envelop.Clear_arr();
							scenario.clean_max_val = true;
						}

						if((dev_par.par_version & 4) != 0)
							if(dev_par.par_dop.dgs.dgs_on == 1) //ДГС включен
								if(dev_par.par_dop.dgs.dgs_calibrated == 1) // и откалиброан - пересчитать текущие отметки на ДГС
									DGSCalc.ApplyNewParams(false);
						break;
					}
				}
				break;
			}
			case 64:{ //установка развертки
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 64;
						break;
					}
					case 3: {
						// Only rej_osc 1 accepts a typed end. Otherwise the scan panel is just
						// redrawn with the current values.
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
							if(razv < 0 || razv < 128)
								dev_par.par_dop.curr_step_r = 0;
							else
							{
								// Converts the span in samples to a step count, razv*2/256 - 1 =
								// razv/128 - 1. For example, a span of 640 gives step 4, and the
								// end is then rebuilt as begr + 5*128 = begr + 640. The step is
								// capped at 100 and at the room left before sample 10500.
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
							dev_par.change_flag |= 0x40;
							scan_prop.SetRazvertka();
							if(ehogr_envelop.enabled)
							{
								ehogr_envelop.clean_on_recive = true;
								ehogr_envelop.Clear_arr();
								scenario.clean_max_val = true;
							}
						}
						// DGS is re-applied even when no end was accepted.
						if((dev_par.par_version & 4) != 0)
							if(dev_par.par_dop.dgs.dgs_on == 1) //ДГС включен
								if(dev_par.par_dop.dgs.dgs_calibrated == 1) // и откалиброан - перенастроить ДГС
									DGSCalc.ApplyNewParams(false);
						break;
					}
				}
				break;
			}
			case 1025:{ //установка начала строба
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 1025;
						break;
					}
				case 3: {
				{ // при нажатии клавиши ENTER вводимые данные попадают сюда
					int gate_num = dev_par.par_dop.curr_strob;
					switch (dev_par.par_dop.axis_x_mode) {
						case 0: //мм
						{
							int currNewParam = (int) (Float.parseFloat((String) msg.obj) * 10 +
										curr_us.t_pr * 0.2f);
							// Keeps beg + len within 10500 samples.
							if (currNewParam > 10500 - curr_us.strb[gate_num].len)
								currNewParam = 10500 - (int) curr_us.strb[gate_num].len;
							if (currNewParam < 0)
								currNewParam = 0;
							curr_us.strb[gate_num].beg = (char) currNewParam;
							gate_prop.SetGateBeg();
							dev_par.change_flag |= 0x400;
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
							dev_par.change_flag |= 0x400;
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
							dev_par.change_flag |= 0x400;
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
			case 1026:{ //установка длины строба
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 1026;
						break;
					}
					case 3: {
						{ // при нажатии клавиши ENTER вводимые данные попадают сюда
							int gate_num = dev_par.par_dop.curr_strob;
							switch (dev_par.par_dop.axis_x_mode) {
								case 0: //мм
								{
									// A length is a difference of times, so no prism delay is
									// added. It is kept at least 1 and short enough that the gate
									// ends by 10500.
									int new_end = (int) (Float.parseFloat((String) msg.obj) * 10);
									if (new_end > 10500 - curr_us.strb[gate_num].beg)
										new_end = 10500 - (int) curr_us.strb[gate_num].beg;
									if (new_end < 1)
										new_end = 1;
									curr_us.strb[gate_num].len = (char) new_end;
									gate_prop.SetGateEnd();
									dev_par.change_flag |= 0x400;
									break;
								}
								case 1: //мм (от ПЭП)
								{
									if(dev_par.curr_cos_alpha == 0)
										break;
									int new_end = (int) (Float.parseFloat((String) msg.obj) /
												(dev_par.curr_cos_alpha * 0.05f * 0.001f * curr_us.cc));
									if (new_end > 10500 - curr_us.strb[gate_num].beg)
										new_end = 10500 - (int) curr_us.strb[gate_num].beg;
									if (new_end < 1)
										new_end = 1;
									curr_us.strb[gate_num].len = (char) new_end;
									gate_prop.SetGateEnd();
									dev_par.change_flag |= 0x400;
									break;
								}
								case 2: //мм (по оси X)
								{
									if(dev_par.curr_sin_alpha == 0) // пэп задан неверно
										break;
									int new_end = (int) (Float.parseFloat((String) msg.obj) /
												(dev_par.curr_sin_alpha * 0.05f * 0.001f * curr_us.cc));
									if (new_end > 10500 - curr_us.strb[gate_num].beg)
										new_end = 10500 - (int) curr_us.strb[gate_num].beg;
									if (new_end < 1)
										new_end = 1;
									curr_us.strb[gate_num].len = (char) new_end;
									gate_prop.SetGateEnd();
									dev_par.change_flag |= 0x400;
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
			case 1027:{ //установка порога строба
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 1027;
						break;
					}
					case 3: {
						{ // при нажатии клавиши ENTER вводимые данные попадают сюда
							// Percent to the 0..255 threshold scale, for example 50% gives 127.
							int new_por_value = (int) (Float.parseFloat((String) msg.obj) * 2.55f);
							if (new_por_value > 255)
								new_por_value = 255;
							if (new_por_value < 0)
								new_por_value = 0;
							int gate_num = dev_par.par_dop.curr_strob;

							curr_us.strb[gate_num].por = (char) new_por_value;
							// When gain linking is on, the current gain and threshold become the
							// reference pair that later gain changes rescale from.
							if ((curr_us.on_strb_link & 1) != 0) {
								curr_us.strb_link[gate_num].link_kus = curr_us.kus;
								curr_us.strb_link[gate_num].link_por = curr_us.strb[gate_num].por;
								dev_par.change_flag |= 0x1000;
							}
							gate_prop.SetGatePor();
							dev_par.change_flag |= 0x400;
							break;
						}
					}
				}
				break;
			}
			case 1028:{ //установка КАС строба
				curr_us.strb[dev_par.par_dop.curr_strob].down_up = (byte)msg.arg2;
				dev_par.change_flag |= 0x400;
				break;
			}
			case 1029:{ //установка контроля строба
				curr_us.strb[dev_par.par_dop.curr_strob].vibro = (byte)msg.arg2;
				dev_par.change_flag |= 0x400;
				break;
			}
			case 32769: //установка времени для ВРЧ
			{
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 32769;
						break;
					}
					case 3: { // нажат
						if(dev_par.curr_cos_alpha != 0) {
							Float new_value = Float.parseFloat((String) msg.obj);
							int vrch_time_new = (int) (new_value / (dev_par.curr_cos_alpha * 0.5f * 0.001f * curr_us.cc) +
									 curr_us.t_pr * 0.02f - 4);
							int corrMaxVrch = checkNewVrchValue(vrch_time_new);
							curr_us.vrch.time[dev_par.par_dop.curr_pvrch] = (char)corrMaxVrch;
							dev_par.change_flag |= 0x8000;
						}
						tvg_prop.SetTVGdepth();
						break;
					}
				}
				break;
			}
			case 32770: //установка усиления для ВРЧ
			{
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 32770;
						break;
					}
					case 3 : {
						// Point 0 has no editable gain; the panel is only redrawn.
						if (dev_par.par_dop.curr_pvrch == 0) { // выбрана точка с номером 0
							tvg_prop.SetTVGkus(); // усиление этой точки = 0
							break;
						}
						int vrch_kus_new = Integer.parseInt((String) msg.obj);
						if(vrch_kus_new > 84)
							vrch_kus_new = 84;
						if(vrch_kus_new < 0)
							vrch_kus_new = 0;
						curr_us.vrch.kus[dev_par.par_dop.curr_pvrch] = (char)vrch_kus_new;
						tvg_prop.SetTVGkus();
						dev_par.change_flag |= 0x8000;
						break;
					}
				}
				break;
			}
			case 131072:
				dev_par.par_dop.curr_gen = (byte)msg.arg2;
				dev_par.change_flag |= 0x20000;
				gen_prop.SetDeviceProperties();
				break;
			case 512:
				dev_par.par_dop.curr_strob = (byte)msg.arg2;
				SetCurrGate();
				// The gate panel is refreshed only when parameters are loaded and the gate tab is
				// showing.
				if(dev_par.par_loaded && selected_tab == 4)
					gate_prop.SetDeviceProperties();
				dev_par.change_flag |= 0x200;
				break;
			case 8192:
			{
				switch(msg.arg1)
				{
				case 1:
				{
					dev_par.par_dop.curr_pvrch = (byte)msg.arg2;
					if(dev_par.par_loaded && selected_tab == 5)
					{
						tvg_prop.SetTVGpointNum();
						tvg_prop.SetTVGdepth();
						tvg_prop.SetTVGkus();
					}
					dev_par.change_flag |= 0x2000;
					break;
				}
				}
				break;
			}
			case 16384:
				curr_us.vrch.on_vrch = (byte)msg.arg2;
				dev_par.change_flag |= 0x4000;
				break;
			case 2097152:
				dev_par.par_trk.pow_vol = (char)msg.arg2;
				dev_par.change_flag |= 0x200000;
				break;
			case 524288:
				// Pulse length belongs to the selected generator of the current tact.
				dev_par.par_trk.takts[currUsTrk].gens[dev_par.par_dop.curr_gen].len_imp = (byte)msg.arg2;
				dev_par.change_flag |= 0x80000;
				break;
			case 8388608:
				dev_par.par_dop.rej_osc = (byte)msg.arg2;
				this.scan_prop.SetRazvertka();
				ehogr_envelop.clean_on_recive = true;
				ehogr_envelop.Clear_arr(); // если меняется режим развертки, очистить ряд, отображающий max отметки по строку
				dev_par.change_flag |= 0x800000;
				break;
			case 4194305: {// ввод времени в призме ПЭП
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 4194305;
						break;
					}
					case 3:{
					// Prism delay in hundredths, rounded up from .51 (for example 12.34 gives
					// 1234), kept in 0..8000.
					int newPrizma = (int) (Float.parseFloat((String) msg.obj) * 100 + 0.49f);
					if(newPrizma > 8000)
						newPrizma = 8000;
					if(newPrizma < 0)
						newPrizma = 0;
					curr_us.t_pr = (char) newPrizma;
					probe_prop.SetTPrizm();
					dev_par.change_flag |= 0x400000;
					// A new prism delay turns off the ARK area mode and drops AWS calibration,
					// since both depend on it.
					if (dev_par.par_dop.ark.ark_area_on != 0)  // включена ПРУ, но изменена призма
					{
						dev_par.par_dop.ark.ark_area_on = 0;  // ПРУ выключился
						dev_par.change_flag |= 0x2000000;
					}
                    if ((dev_par.par_version & 2) != 0 && dev_par.par_dop.aws.aws_calibrated != 0) {
                        dev_par.par_dop.aws.aws_calibrated = 0;
                        dev_par.change_flag |= 0x8000000;
                    }
                    if ((dev_par.par_version & 4) != 0) {
                        // Whether DGS is fully recomputed depends on whether its parameters depend
                        // on the prism delay.
                        DGSCalc.ApplyNewParams(DGSCalc.ParDependOnTprizm());
                    }
                    break;
					}
					}
				break;
			}
			case 67108866: {//ввод толщины ОК
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 67108866;
						break;
					}
					case 3: {
					Float new_value = Float.parseFloat((String) msg.obj);
					// Thickness in tenths of a millimetre, kept in 20..10000.
					int vrch_time_new = (int) (new_value * 10 + 0.49f);
					if (vrch_time_new > 10000)
						vrch_time_new = 10000;
					if (vrch_time_new < 20)
						vrch_time_new = 20;
					dev_par.par_dop.thick.thick_val = (char) vrch_time_new;
					object_prop.SetThick();
					dev_par.change_flag |= 0x4000000;
					break;
				}
				}
				break;
			}
			case 4194306: { //ввод скорости ОК
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 4194306;
						break;
					}
					case 3:{
					int new_cc = Integer.parseInt((String) msg.obj);
					if(new_cc > 12000)
						new_cc = 12000;
					if(new_cc < 1)
						new_cc = 1;
					curr_us.cc = (char)new_cc;
					object_prop.SetCsound();
					dev_par.change_flag |= 0x400000;
					if (dev_par.par_dop.ark.ark_area_on != 0)  // включена ПРУ, но изменена скорость
					{
						dev_par.par_dop.ark.ark_area_on = 0;  // ПРУ выключился
						dev_par.change_flag |= 0x2000000;
					}
                    if ((dev_par.par_version & 2) != 0 && dev_par.par_dop.aws.aws_calibrated != 0) {
                        dev_par.par_dop.aws.aws_calibrated = 0;
                        dev_par.change_flag |= 0x8000000;
                    }
                    if ((dev_par.par_version & 4) != 0) {
                        DGSCalc.ApplyNewParams(true);
                    }
                    break;
					}
				}
				break;
			}
			case 4194307: { // ввод угла ПЭП
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 4194307;
						break;
					}
					case 3:{
					// Angle in tenths of a degree, 0..900. The cos/sin cache is refreshed before
					// anything converts with it.
					int newPrizma = (int) (Float.parseFloat((String) msg.obj) * 10 + 0.49f);
					if(newPrizma > 900)
						newPrizma = 900;
					if(newPrizma < 0)
						newPrizma = 0;
					curr_us.alpha = (char)newPrizma;
					probe_prop.SetAlpha();
					CalculateCurrCosSin();
					dev_par.change_flag |= 0x400000;
                    if((dev_par.par_version & 2) != 0 && dev_par.par_dop.aws.aws_calibrated != 0) {
                        dev_par.par_dop.aws.aws_calibrated = 0;
                        dev_par.change_flag |= 0x8000000;
                    }
                    if((dev_par.par_version & 4) != 0) {
                        if(dev_par.par_dop.dgs.dgs_calibrated == 1) {
                            // A zero angle invalidates DGS calibration in modes 3 and 4; any other
                            // angle invalidates it in modes 1 and 2. The user is told with a
                            // toast.
                            if(curr_us.alpha == 0) {
                                if((dev_par.par_dop.dgs.mode == 3 || dev_par.par_dop.dgs.mode == 4)) {
                                    dev_par.par_dop.dgs.dgs_calibrated = 0;
                                    dev_par.change_flag |= 0x10000000;
                                    Toast.makeText(myAct, getResources().getString(R.string.s_dgs_calibration_lost),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                if(dev_par.par_dop.dgs.mode == 1 || dev_par.par_dop.dgs.mode == 2) {
                                    dev_par.par_dop.dgs.dgs_calibrated = 0;
                                    dev_par.change_flag |= 0x10000000;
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
			case 4194308: // ввод смещения ПЭП по оси X
			{
				switch(msg.arg1)
				{
					case 0: { // клавиша нажата
						currSetterParam = 4194308;
						break;
					}
					case 3:{
					int new_otest = (int) (Float.parseFloat((String) msg.obj) * 10 + 0.49f);
					if(new_otest > 500)
						new_otest = 500;
					if(new_otest < 0)
						new_otest = 0;
					curr_us.x_offs = (char)new_otest;
					probe_prop.SetXoffset();
					dev_par.change_flag |= 0x400000;
					break;
				}
				}
				break;
			}
			case 33554433: // включение АРК
				dev_par.par_dop.ark.on_ark = (byte)msg.arg2;
				dac_prop.SetDACon();
				// The dB readout is shown only when enabled and either ARK or DGS is on.
				TextViewDbDAC.setVisibility(IndProp.ShowDACAmplDb
						&& (dev_par.par_dop.ark.on_ark != 0 || dev_par.par_dop.dgs.dgs_on != 0)
						? android.view.View.VISIBLE : android.view.View.GONE);
				dev_par.change_flag |= 0x2000000;
				break;
			case 33554434:
			{
				switch(msg.arg1)
				{
					case 0: // клавиша нажата
					{
						currSetterParam = 33554434;
						break;
					}
					case 3: // при нажатии клавиши ENTER вводимые данные попадают сюда
					{
						DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
						int new_end;
						float newVal;
						switch(dev_par.par_dop.axis_x_mode)
						{
							case 1: //мм (от ПЭП)
								if (dev_par.curr_cos_alpha == 0)
									return true;
								newVal = Float.parseFloat((String) msg.obj) / (dev_par.curr_cos_alpha * 0.05f * 0.001f * curr_us.cc);
								newVal += curr_us.t_pr * 0.2f;
								new_end = (int)newVal;
								break;
							default: //мм (по оси X) или по строкам
								// Outside mode 1 the depth is converted without an angle factor;
								// 5.0000002e-05f is the same 0.05 * 0.001 scale.
								newVal = Float.parseFloat((String) msg.obj) / (curr_us.cc * 5.0000002e-05f);
								newVal += curr_us.t_pr * 0.2f;
								new_end = (int)newVal;
								break;
						}

						int correctedVal = checkNewDACValue(new_end);
						ark.time[ark.curr_p] = (char) correctedVal;
						dac_prop.SetDACtime();
						// Editing any ARK point time turns off the ARK area mode.
						ark.ark_area_on = 0; // если поменялось значение времени для ряда, то выключить Режим ПРУ
						dev_par.change_flag |= 0x2000000;
						break;
					}
				}
				break;
			}
			case 33554435: { // ввод уровня ряда АРК в дБ
				switch(msg.arg1)
				{
					case 0: // клавиша нажата
					{
						currSetterParam = 33554435;
						break;
					}
					case 3: // при нажатии клавиши ENTER вводимые данные попадают сюда
					{
						DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
						double newVal = Double.parseDouble((String) msg.obj);
						int intPart = (int) newVal;
						if (intPart > 84)
							intPart = 84;
						if (intPart < -curr_us.kus)
							intPart = -curr_us.kus;
						double floatPart = newVal - intPart;
						// ark_us holds the absolute gain (whole dB plus curr_us.kus), so intPart
						// is kept at or above -kus. The fractional dB is stored as an amplitude
						// factor 255*10^(-frac/20). For example, 12.5 with kus 30 gives ark_us 42
						// and ark_val about 240.
						ark.ark_us[ark.curr_p] = (char) (intPart + curr_us.kus);
						floatPart /= -20.0;
						floatPart = Math.pow(10, floatPart) * 255.0;
						char val = (char) floatPart;
						ark.ark_val[ark.curr_p] = val;
						dac_prop.SetDACvalue();
						ark.ark_area_on = 0; // если поменялось значение для ряда, то выключить Режим ПРУ
						dev_par.change_flag |= 0x2000000;
						break;
					}
				}
				break;
			}
			case 33554436: { // ввод уровня выбранного ряда АРК в дБ
				switch(msg.arg1)
				{
					case 0: // клавиша нажата
					{
						currSetterParam = 33554436;
						break;
					}
					case 3: // при нажатии клавиши ENTER вводимые данные попадают сюда
					{
						DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
						// Level 0 has no stored entry; levels are indexed from curr_lev - 1 and
						// kept within ±40 dB.
						if(ark.curr_lev == 0)
							return true;
						int value = Integer.parseInt((String) msg.obj);
						if (value > 40) // предел 40Дб
							value = 40;
						if (value < -40) // предел 40Дб
							value = -40;
						ark.levels[ark.curr_lev - 1] = (byte)value;
						dac_prop.SetDAClevel();
						dev_par.change_flag |= 0x2000000;
						break;
					}
				}
				break;
			}

            case 268435457: {
                // DGS messages are ignored until the calculator has its parameters.
                if (!DGSCalc.ParamsInited())
                    break;
                DeviceParams.par_dgs_t curr_dgs = dev_par.par_dop.dgs;
                curr_dgs.dgs_on = (byte)msg.arg2;
                DGSCalc.ApplyNewParams(true);
                dev_par.change_flag |= 0x10000000;

                // DGS excludes TVG, ARK and gate linking bit 2, so turning it on clears them and
                // flags each change. curr_mode becomes 46 when on and 44 when off.
                if(curr_dgs.dgs_on == 1)						// при включении ДГС выключить ВРЧ и АРК
                {
                    dev_par.curr_mode = 46;
                    if(curr_us.vrch.on_vrch != 0) {
                        curr_us.vrch.on_vrch = 0;
                        dev_par.change_flag |= 0x4000;
                    }
                    if(dev_par.par_dop.ark.on_ark != 0) {
                        dev_par.par_dop.ark.on_ark = 0;
                        dev_par.change_flag |= 0x2000000;
                    }
                    if((curr_us.on_strb_link & 2) != 0) {
                        curr_us.on_strb_link &= ~2;
                        ApplyGateNumber();
                        if (dev_par.par_loaded && selected_tab == 4) {
                            gate_prop.SetDeviceProperties();
                        }
                        dev_par.change_flag |= 0x1000;
                    } else
                        TextViewDbDAC.setVisibility(IndProp.ShowDACAmplDb ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                else {
                    dev_par.curr_mode = 44;
                    TextViewDbDAC.setVisibility(IndProp.ShowDACAmplDb
                            && dev_par.par_dop.ark.on_ark != 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                break;
            }
            case 268435458: {
                if (!DGSCalc.ParamsInited())
                    break;
                switch (msg.arg1) {
                    case 0: { // клавиша нажата
                        currSetterParam = 268435458;
                        break;
                    }
                    case 3 : {
                        DeviceParams.par_dgs_t curr_dgs = dev_par.par_dop.dgs;
                        int currSE = (int) (Float.parseFloat((String) msg.obj) * 10 + 0.49f);
                        int min_a1 = (int) (DGSCalc.GetA1() * 10.0);
                        int max_a2 = (int) (DGSCalc.GetA2() * 10.0);
                        // SE, in tenths, is kept strictly above A1 and no higher than A2.
                        if(currSE <= min_a1)
                            currSE = min_a1 + 1;
                        if(currSE > max_a2)
                            currSE = max_a2;
                        curr_dgs.curr_SE = (char)currSE;
                        DGSCalc.ApplySEVal();
                        dgs_prop.SetSE();
                        dev_par.change_flag |= 0x10000000;
                        break;
                    }
                }
                break;
            }
            case 268435459: {
                if (!DGSCalc.ParamsInited())
                    break;
                dev_par.par_dop.dgs.levelsMode = (byte)msg.arg2;
                DGSCalc.ApplyNewParams(false);
                dev_par.change_flag |= 0x10000000;
                break;
            }
            case 268435460: {
                if (!DGSCalc.ParamsInited())
                    break;
                switch (msg.arg1) {
                    case 0: { // клавиша нажата
                        currSetterParam = 268435460;
                        break;
                    }
                    case 3 : {
                        DeviceParams.par_dgs_t curr_dgs = dev_par.par_dop.dgs;
                        // KMM is stored times 10000, so 0.25 gives 2500, kept in 0..10000.
                        int curr_val = (int) (Float.parseFloat((String) msg.obj) * 10000 + 0.49f);
                        if(curr_val > 10000)
                            curr_val = 10000;
                        if(curr_val < 0)
                            curr_val = 0;
                        curr_dgs.KMM = (char)curr_val;
                        DGSCalc.ApplyKMMVal();
                        dgs_prop.SetKMM();
                        dev_par.change_flag |= 0x10000000;
                        break;
                    }
                }
                break;
            }
            case 268435461: {
                if (!DGSCalc.ParamsInited())
                    break;
                switch (msg.arg1) {
                    case 0: { // клавиша нажата
                        currSetterParam = 268435461;
                        break;
                    }
                    case 3 : {
                        DeviceParams.par_dgs_t curr_dgs = dev_par.par_dop.dgs;
                        // Extra dB is stored in tenths, 0..200.
                        int curr_val = (int) (Float.parseFloat((String) msg.obj) * 10 + 0.49f);
                        if(curr_val > 200)
                            curr_val = 200;
                        if(curr_val < 0)
                            curr_val = 0;
                        curr_dgs.extra_db = (char)curr_val;
                        DGSCalc.ApplyExtraDBVal();
                        dgs_prop.SetExtraDB();
                        dev_par.change_flag |= 0x10000000;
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
	 * Index of the shown settings tab. 4 is the gate tab and 5 is the TVG tab.
	 */
	private int selected_tab = 4; // выбранная Вкладка
	/**
	 * Message code of the parameter whose key was last pressed.
	 */
	private int currSetterParam = 0;
	private boolean currSetterActive = false;


	SettingProperties set_prop;
	ObjectProperties object_prop;
	ProbeProperties probe_prop;

	private IndicatorProperties IndProp;
	
	private TextView TextViewDbDAC;
}
