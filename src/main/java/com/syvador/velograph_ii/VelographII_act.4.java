package com.syvador.velograph_ii;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.VerticalSeekBar;

public class VelographII_act extends Activity {
	
	
	// Объекты BLUETOOTH 
	private BluetoothConnectionService BluetoothConnection;

	// Объекты USB
	private USBConnectionService USBConnection;
	
	// Объекты WIFI UDP
	private UDPConnectionService UDPconnection;
	private ConnectionService currentConnection;

	// Отображение на экране
	private Handler mHandler;

	// Визуализация ЭХО-сигналов
	public EhogramProperties OscProp = null;
	private EhogrammPlotter eho_plotter;
  private EhogramCircleCollector ehogram_collector;
  
	// Данные эхограммы и огибающей
  private EhogramData ehogram;
  public EhogramEnvel ehogr_envelop;

	// Состояние батареи
	BatareyStateSwitcher batarey_state;
	
	// Параметры прибора
	public DeviceParams dev_par = null;
	
	// Индикация
	private IndicatorProperties IndProp;
	
	// Провайдер сценария
	private ScenarioProvider scenario;
	
	// Выбор активного таба
	private Spinner mode_selector;
  private ImageButton ButtonOgib;
  
	private ImageView ImView = null;
	
	// Управление параметрами
	private int selected_tab = 4;
	private LinearLayout generator_tab = null;
	private LinearLayout scaning_tab = null;
	private LinearLayout probe_tab = null;
	private LinearLayout object_tab = null;
	private LinearLayout gates_tab = null;
  private LinearLayout aws_tab = null;
  private LinearLayout tvg_tab = null;
	private LinearLayout dac_tab = null;
	private LinearLayout dgs_tab = null;
	private LinearLayout setting_tab = null;

	GeneratorProperties gen_prop;
	ScaningProperties scan_prop;
	ProbeProperties probe_prop;
	ObjectProperties object_prop;
	GatesProperties gate_prop;
	AWSProperties aws_prop;
	TVGProperties tvg_prop;
	DACProperties dac_prop;
	DGSProperties dgs_prop;
	SettingProperties set_prop;
	LocationProcessor location_proc;
	
	// Вспомогательное отображение параметров
	private int currSetterParam = 0;
	private VerticalSeekBar seekBarSetter = null;
	
	// Отображение табов
	private void SetVisibleTab(int tab) {
		// Tab numbers are not in field order: tab 5 is TVG, 6 is DAC, 7 is AWS and 8 is DGS. Keep
		// this mapping in step with SetSelectedTab and TabPosToAdapterPos.
		generator_tab.setVisibility(tab == 0 ? View.VISIBLE : View.GONE); // Отображение таба "Генератор"
		scaning_tab.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);// Отображение таба "Сканирование"
		probe_tab.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);// Отображение таба "Преобразователь"
		object_tab.setVisibility(tab == 3 ? View.VISIBLE : View.GONE);// Отображение таба "Объект контроля"
		gates_tab.setVisibility(tab == 4 ? View.VISIBLE : View.GONE);// Отображение таба "Строб"
		aws_tab.setVisibility(tab == 7 ? View.VISIBLE : View.GONE);// Отображение таба "АСД"
		tvg_tab.setVisibility(tab == 5 ? View.VISIBLE : View.GONE);// Отображение таба "ВРЧ"
		dac_tab.setVisibility(tab == 6 ? View.VISIBLE : View.GONE);// Отображение таба "АРК"
		dgs_tab.setVisibility(tab == 8 ? View.VISIBLE : View.GONE);// Отображение таба "ДГС"
		setting_tab.setVisibility(tab == 9 ? View.VISIBLE : View.GONE);// Отображение таба "Настройки"
	}
	
	public int GetConnectionState() {
		// Zero is returned while no connection has been chosen.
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

		// Both edit modes are cleared first, so only the tab that needs one turns it back on.
		eho_plotter.vrch_editing = false;	// Режим редактирования ВРЧ
		eho_plotter.dac_editing = false;	// Режим редактирования АРК
		
		// Отображаемый таб
		switch(tab)
		{
		case 0:
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) gen_prop.SetDeviceProperties();	// Генератор

			if (update) currSetterParam = 0x10;
			break;
			
		case 1:
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) scan_prop.SetDeviceProperties();// Сканирование

			if (update) currSetterParam = 0x10;
			break;
			
		case 2:
			selected_tab = tab;
			SetVisibleTab(selected_tab);	
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) probe_prop.SetDeviceProperties();// Преобразователь
			else probe_prop.SetProbeName();

			if (update) currSetterParam = 0x10;
			break;
			
		case 3:
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) object_prop.SetDeviceProperties();// Объект контроля

			if (update) currSetterParam = 0x10;
			break;
			
		case 4:
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) gate_prop.SetDeviceProperties();// Строб

			if (update) currSetterParam = 0x10;
			break;
			
		case 5:
			selected_tab = 5;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) tvg_prop.SetDeviceProperties();	// ВРЧ
			else tvg_prop.SetTVGon();	// Принудительно взводим только если локатор не подключен
			eho_plotter.vrch_editing = true;

			if (update) currSetterParam = 0x10;
			break;
			
		case 6:
			selected_tab = 6;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			// The DAC tab selects a different slider parameter from the other tabs.
			if (update) currSetterParam = 0x02000002;
			if( dev_par.par_loaded) dac_prop.SetDeviceProperties();		// АРК
			else dac_prop.SetDACon();// Принудительно взводим только если локатор не подключен
				
			break;
			
		case 7:
			// AWS exists only when bit 2 of par_version is set; otherwise the TVG tab (5) is shown
			// instead.
			if ((dev_par.par_version & 2) != 0) {
			selected_tab = tab;
			SetVisibleTab(selected_tab);
			mode_selector.setSelection(selected_tab);
			if( dev_par.par_loaded) aws_prop.SetDeviceProperties( );// АСД
			else aws_prop.SetInitProp( );
				
			if (update) currSetterParam = 0x10;
			}
			else SetSelectedTab(5, update);
			break;
			
		case 8:
			// DGS exists only when bit 4 of par_version is set; otherwise the TVG tab (5) is shown
			// instead.
			if ((dev_par.par_version & 4) != 0) {
				selected_tab = tab;
				SetVisibleTab(selected_tab);
				int position = selected_tab;
				// The spinner has no AWS entry when bit 2 is clear, so DGS moves up one position.
				if((dev_par == null) || ((dev_par.par_version & 2) == 0)) position--;
				
				mode_selector.setSelection(position);
				if( dev_par.par_loaded) dgs_prop.SetDeviceProperties();// ДГС
				else dgs_prop.SetInitProp( ); 
	
				if (update) currSetterParam = 0x10;
			}
			else SetSelectedTab(5, update);
			break;
			
		case 9:
			selected_tab = 9;
			SetVisibleTab(selected_tab);
			// The spinner omits AWS and DGS when their version bits are clear. For example, with
			// neither bit set, tab 9 is spinner position 7.
			int position = selected_tab;
			if(dev_par == null) position -= 2;
			else {
				if((dev_par.par_version & 2) == 0) position--;
				if((dev_par.par_version & 4) == 0) position--;
			}
			mode_selector.setSelection(position);
			if( dev_par.par_loaded) set_prop.SetDeviceProperties();	// Настройки
			
			if (update) currSetterParam = 0x10;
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
		// The point is kept strictly between its neighbours. With neighbours 100 and 200, 250
		// becomes 199 and 100 becomes 101.
		DeviceParams.par_vrch_t vrch = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].vrch;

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
		// The upper bound is applied last, so it wins. With neighbours 100 and 101, any value ends
		// up as 100.
		if(dev_par.par_dop.curr_pvrch < vrch.num_p - 1)
		{
			if(newValue >= vrch.time[dev_par.par_dop.curr_pvrch+1])
				newValue = vrch.time[dev_par.par_dop.curr_pvrch+1]-1;
		}
		else
		{
			// The last point is capped at 10500, and the first point is floored at 0.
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
	
	private int TabPosToAdapterPos(int currPozition)
	{
		int position = currPozition;

		// Values above 9 are treated as the settings tab.
		if(position > 9 ) position = 9;		// На всякий случай чтоб не вылетало никогда

		// Only tabs after 6 shift, because AWS (7) and DGS (8) are the only optional entries. For
		// example, tab 8 with only bit 4 set maps to position 7.
		if(position > 6 )
		{
			if(dev_par == null)
				position -= 2;
			else {
				if((dev_par.par_version & 2) == 0) position--;
				if((dev_par.par_version & 4) == 0) position--;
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
		// This is a single forward pass, so each fix carries into the next point. For example,
		// times 10, 10, 5 become 10, 11, 12. With fewer than two points nothing changes and the
		// result is false.
		for (int i=0; i<vrch.num_p-1; i++)
		{
			if(vrch.time[i+1] <= vrch.time[i])
			{
				// The cast is needed because the sum is an int.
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
		boolean changed = false;
		// This uses the same forward pass as the TVG check. For example, times 3, 3 become 3, 4.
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

		
	@Override
	public void onDestroy() {
		// Every connection service is stopped before its reference is dropped.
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
		
		ehogram.clear();
		ehogram = null;
		ehogram_collector.clear();
		ehogram_collector = null;
		ehogr_envelop.clear();
		ehogr_envelop = null;
		// The bitmap is detached from the view before the view goes away.
		if (ImView != null) ImView.setImageBitmap(null);
		
		batarey_state = null;
		IndProp = null;
		
		// The location processor is cancelled before its reference is dropped.
		location_proc.cancel();
		location_proc = null;

		// The base class is called last, after everything this activity owns has been released.
		super.onDestroy();
	}

	// Установка состояния огибающей
	public void SetOgibState(boolean state) {
		ehogr_envelop.enabled = state;
		if (ehogr_envelop.enabled) {
			// Switching the envelope on discards the old envelope data and clears not_save before
			// the scenario is told.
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
		// The slider rests at 50, so only its deviation from 50 is passed on. For example,
		// progress 73 gives 23, and 50 sends nothing.
		int val = seekBarSetter.getProgress() - 50;
		if (val == 0) return;
		ProcessTimer(val);
	}
}
