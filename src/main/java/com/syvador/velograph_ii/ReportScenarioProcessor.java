/*
 * Runs a step-by-step wizard that collects inspection report data and then saves annotated screen
 * captures as report points. RestartScenario opens the info-selection screen with request code 11.
 * The host activity forwards each activity result to ProcessIntendResult, which moves
 * current_state through general info, weld info, the calibration question (10), calibration choice
 * (14), control parameters (15) and the optional usual-process screen (16) until STATE_CONTROL.
 * Most steps run only if current_state matches the step; otherwise the scenario ends.
 * controlling_info_sto083 and curr_plotting_info are sent to each dialog as a Bundle and read back
 * from it, and in control mode each saved point becomes a png file named from these fields.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//Класс управления сценарием оперативной регистрации результатов контроля
public class ReportScenarioProcessor
{
    /**
     * These are the wizard phases kept in current_state. The code only tests them for equality, so
     * their numeric order has no meaning.
     */
    static final int STATE_NONE                    = 0; //Сценарий регистрации результатов контроля отключен
    static final int STATE_SET_INFO                = 1; //Ввод параметров сбора данных
    static final int STATE_SET_INFO_GENERAL        = 2; //Ввод общей информации
    static final int STATE_SET_INFO_WELD           = 3; //Ввод информации о сварном соединении
    static final int STATE_DIAL_PROBE_CALIBR       = 4; //Вопрос калибровки
    static final int STATE_SELECT_PROBE_CALIBR     = 5; //Выбор процедуры калибровки
    static final int STATE_SET_INFO_CONTROL        = 6; //Ввод параметров контроля
    static final int STATE_INFO_SHOW_USUAL         = 7; //Вывод информации о типовом процессе контроля
    static final int STATE_CONTROL                 = 8; //Контроль

    /**
     * EndScenario does not reset this field. After the scenario ends, only scenario_on stops stale
     * results and control-mode checks from acting on it.
     */
    int current_state;

    /**
     * This value is compared with curr_controlling_info. It is also the default when the selection
     * result carries no type.
     */
    static final int INFO_STO_083                  = 1; //Контролный лист

    /**
     * The value is -1 until STO 083 is chosen. RestartScenario treats any positive value as a
     * selection that can be resumed, and the value is persisted by ToEditor.
     */
    int curr_controlling_info = -1; //Тип текущей контрольной информации

    ControllingInfo controlling_info_sto083;  //Контрольная информация для отчета согласно СТО 083

    /**
     * point_number is the running point counter. A value of -1 means no number, which drops the
     * point prefix from saved file names.
     */
    ControllingPointInfo curr_plotting_info; //Параметры точки текущего снимка экрана

    /**
     * This flag is only stored to and restored from preferences here.
     */
    boolean skip_set_info_q; //Флажок отключения вопроса заполнения контрольной информации при повторном включении

    /**
     * When true, step 15 goes straight to STATE_CONTROL without showing ShowInfoUsualActivity.
     * Only cancelling the selection in step 11 sets it back to false.
     */
    boolean skip_show_info_usual; //Флажок отключения вывода информации о типовом процессе контроля

    /**
     * This flag gates ProcessIntendResult, EndScenario and IsInControlMode.
     */
    private boolean scenario_on;     //Флажок вкл/выкл сценария

    private ImageButton button_state;

    private VelographII_act parent_activity;

    /**
     * The parent's content view must already contain image_scenario_state. Otherwise findViewById
     * returns null and the listener call throws.
     */
    ReportScenarioProcessor(VelographII_act parent_activity)
    {
        current_state = STATE_NONE;

        controlling_info_sto083 = new ControllingInfo(INFO_STO_083);

        curr_plotting_info = new ControllingPointInfo();

        skip_set_info_q = false;

        skip_show_info_usual = false;

        this.parent_activity = parent_activity;

        scenario_on = false;

        button_state = (ImageButton)parent_activity.findViewById(R.id.image_scenario_state);

        // A listener that does nothing, so taps on the indicator have no effect.
        button_state.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //Нажатие на индикатор не обрабатывается
            }

        });

        // In STATE_NONE this clears the icon.
        SetImageButtonState();
    }

    //Управление индикаторной кнкопкой
    //При запуске сценария кнопка не видна
    //С началом и по окончании последующих окон она
    //неактивна и отображает текущую фазу сценария
    void SetImageButtonState()
    {
        // Maps phases to three icons: info, setup and probe. Several transitions in
        // ProcessIntendResult set the icon directly instead of calling this method.
        switch (current_state)
        {
            case STATE_NONE:
                button_state.setImageDrawable(null);
                break;
            case STATE_SET_INFO:
            case STATE_SET_INFO_GENERAL:
            case STATE_SET_INFO_WELD:
            case STATE_SET_INFO_CONTROL:
                button_state.setImageResource(R.drawable.info);
                break;
            case STATE_DIAL_PROBE_CALIBR:
            case STATE_SELECT_PROBE_CALIBR:
                button_state.setImageResource(R.drawable.setup);
                break;
            case STATE_INFO_SHOW_USUAL:
            case STATE_CONTROL:
                button_state.setImageResource(R.drawable.probe);
                break;
        }
    }

    //--------------------------------------------------------
    //Вход и выход из режима печати бланка контроля
    //--------------------------------------------------------
    //Вход в режим ввода контролной информации
    public void RestartScenario()
    {
        // A running scenario is ended with false, so the host adapter is not regenerated just
        // before the restart.
        if(scenario_on)
            EndScenario(false);

        scenario_on = true;

        button_state.setVisibility(View.VISIBLE);

        // The state always restarts at STATE_SET_INFO. A resume answer from the selection screen
        // then jumps straight to STATE_CONTROL.
        current_state = STATE_SET_INFO;

        SetImageButtonState();

        //Продолжение возможно, если контрольная информация уже выбрана
        boolean resume = (curr_controlling_info > 0);

        Intent intent = new Intent(parent_activity, InfoSelectActivity.class);

        intent.putExtra("com.syvador.velograph_ii.InfoSelectActivity.resume", resume);
        intent.putExtra("com.syvador.velograph_ii.InfoSelectActivity.text_info", GetPrevInfoDeskr());

        // The result of this screen comes back to ProcessIntendResult under request code 11.
        parent_activity.startActivityForResult(intent, 11);
    }

    //------------------------------------------------------------------------------
    //Отключение сценария
    //Возврат в начальное состояние
    //param regenerate_mode: требуется регенерация адоптера
    //-----------------------------------------------------------------------------
    public void EndScenario(boolean regenerate_mode)
    {
        // Calling this twice is harmless; the second call returns here.
        if (!scenario_on)
            return;

        // current_state is left as it is. IsInControlMode turns false only through scenario_on.
        button_state.setVisibility(View.GONE);

        scenario_on = false;

        // Only results that abort the wizard pass true; RestartScenario passes false.
        if(regenerate_mode == true)
            parent_activity.RegenerateModeAdapter();
    }

    public boolean ScenarioState()
    {
        return scenario_on;
    }

    /**
     * The host's onActivityResult must forward every result here. The request code chooses the
     * wizard step, and each step starts the next screen with its own code.
     */
    public void ProcessIntendResult(int requestCode,
                                 int resultCode,
                                 Intent intent)
    {
        // Once the scenario is off, every result is ignored, including point-save results.
        if(scenario_on == false)
            return;

        Intent new_intent;

        Bundle bundle;

        switch (requestCode)
        {
            case 11: //Выбор контрольной информации
                if (resultCode == Activity.RESULT_OK) //Ok
                {
                    boolean resume = intent.getBooleanExtra("com.syvador.velograph_ii.InfoSelectActivity.resume", false);

                    if (resume == true)
                    {
                        // When resuming with automatic numbering, the point counter continues from
                        // next_protocol_number.
                        if (controlling_info_sto083.auto_protocol_number == true)
                            curr_plotting_info.point_number = controlling_info_sto083.next_protocol_number;

                        button_state.setImageResource(R.drawable.probe);

                        //Переходим к контролю
                        current_state = STATE_CONTROL;

                        break;
                    }

                    // A missing type extra is read as INFO_STO_083, the STO 083 protocol.
                    int info_type = intent.getIntExtra("com.syvador.velograph_ii.InfoSelectActivity.type", INFO_STO_083);

                    // Any other protocol type ends the scenario and regenerates the host adapter.
                    if (info_type == INFO_STO_083) //Протокол С-083
                    {
                        curr_controlling_info = INFO_STO_083;

                        // The state is set before the screen starts, so that the guard in the
                        // SET_INFO_GENERAL_DIALOG case accepts its result.
                        current_state = STATE_SET_INFO_GENERAL;

                        //Передаем в набор переменные из контролируемой информации

                        bundle = new Bundle();

                        controlling_info_sto083.ToBundle(bundle);

                        new_intent = new Intent(parent_activity, SetInfoGeneralActivity.class);

                        new_intent.putExtra("com.syvador.velograph_ii.set_info_general_data", bundle);
                        // The current save directory is sent to the dialog. On OK, the directory
                        // it returns replaces save_result.absolute_save_path.
                        new_intent.putExtra("com.syvador.velograph_ii.set_info_general_directory", parent_activity.save_result.absolute_save_path);


                        parent_activity.startActivityForResult(new_intent, SetInfoGeneralActivity.SET_INFO_GENERAL_DIALOG);
                    }
                    else //Протокол не предусмотрен
                        EndScenario(true);
                } else //Cancel
                {
                    // Cancelling the selection ends the scenario and brings back the usual-process
                    // info screen for the next run.
                    EndScenario(true);

                    skip_show_info_usual = false;
                }
                break;
            case SetInfoGeneralActivity.SET_INFO_GENERAL_DIALOG: //Ввод общей информации
                // A result that arrives in any other state aborts the wizard.
                if (current_state == STATE_SET_INFO_GENERAL)
                {
                    // On cancel the previous data is kept, but the wizard still moves on to the
                    // weld screen.
                    if (resultCode == Activity.RESULT_OK) //Ok
                    {
                        //Контрольная информация
                        bundle = intent.getBundleExtra("com.syvador.velograph_ii.set_info_general_data");
                        // The dialog's bundle overwrites the STO 083 fields.
                        controlling_info_sto083.FromBundle(bundle);

                        //Получаем директорию сохранения контролной информации
                        parent_activity.save_result.absolute_save_path = intent.getStringExtra("com.syvador.velograph_ii.set_info_general_directory");
                    }
                    // The guard in case 13 needs this state.
                    current_state = STATE_SET_INFO_WELD;
                    //Передаем в набор переменные из контролируемой информации

                    bundle = new Bundle();

                    controlling_info_sto083.ToBundle(bundle);

                    new_intent = new Intent(parent_activity, SetInfoWeldActivity.class);

                    new_intent.putExtra("com.syvador.velograph_ii.set_info_weld_data", bundle);

                    //Запускаем окно
                    parent_activity.startActivityForResult(new_intent, 13);
                } else
                    EndScenario(true);
                break;
            case 13: //Ввод информации о сварном соединении
                if (current_state == STATE_SET_INFO_WELD)
                {
                    if (resultCode == Activity.RESULT_OK) //Ok
                    {
                        //Контрольная информация
                        bundle = intent.getBundleExtra("com.syvador.velograph_ii.set_info_weld_data");
                        controlling_info_sto083.FromBundle(bundle);

                        //Признак создания нового протокола
                        if (intent.getBooleanExtra("com.syvador.velograph_ii.set_info_new_report", false) == true)
                        {
                            //Данные об айтемах сбрасываем -> они нужны для новго протокола
                            controlling_info_sto083.next_protocol_number = 1;
                            curr_plotting_info.point_number = -1;
                        }
                    }
                    // This state must be set before the question dialog returns with code 10.
                    current_state = STATE_DIAL_PROBE_CALIBR;

                    button_state.setImageResource(R.drawable.setup);

                    //Переходим к диалоговому окну установки
                    new_intent = new Intent(parent_activity, QuestionDialogActivity.class);
                    // The question dialog is started with SkipEnabled set to false.
                    new_intent.putExtra("SkipEnabled", false);
                    new_intent.putExtra("Deskription", parent_activity.getResources().getString(R.string.contr_scen_perfom_calibration));

                    parent_activity.startActivityForResult(new_intent, 10);
                } else
                    EndScenario(true);
                break;
            case 14: //Выбор процедуры калибровки
                if (current_state == STATE_SELECT_PROBE_CALIBR)
                {
                    if (resultCode == Activity.RESULT_OK) //Ok
                    {
                        // The host runs calibration, and the state stays STATE_SELECT_PROBE_CALIBR
                        // until the host calls ProcessCalibrationFinished.
                        int calibration_mode = intent.getIntExtra(ProbeCalibrActivity.PROBE_CALIBR_DIALOG, 6);
                        parent_activity.StartCalibrScenario(calibration_mode);
                    }
                    else
                    {
                        // Cancelling the calibration choice skips calibration and goes straight to
                        // the control parameters.
                        StartInfoControlActivity();
                    }
                } else
                    EndScenario(true);
                break;
            case 10: //Вопрос о калибровке
            {
                boolean decision = intent.getBooleanExtra("ResultDecision", false);

                if (current_state == STATE_DIAL_PROBE_CALIBR)
                {
                    // Only OK together with a yes answer leads to calibration. A no, or a cancel,
                    // skips calibration.
                    if (resultCode == Activity.RESULT_OK && decision == true)
                    { //Настройка
                        current_state = STATE_SELECT_PROBE_CALIBR;

                        new_intent = new Intent(parent_activity, ProbeCalibrActivity.class);

                        parent_activity.startActivityForResult(new_intent, 14);
                    } else
                    {
                        button_state.setImageResource(R.drawable.info);
                        //Пропускаем шаг настройки
                        StartInfoControlActivity();
                    }
                } else
                    EndScenario(true);
                break;
            }
            case 15: //Ввод параметров контроля
                // Step 15 always finishes in one of two ways: STATE_CONTROL directly, or the
                // usual-process info screen with code 16.
                if (current_state == STATE_SET_INFO_CONTROL)
                {
                    if (resultCode == Activity.RESULT_OK) //Ok
                    {
                        //Контрольная информация
                        bundle = intent.getBundleExtra("com.syvador.velograph_ii.set_info_control_data");
                        controlling_info_sto083.FromBundle(bundle);
                    }
                    // With automatic numbering the next point takes the stored number. For
                    // example, next_protocol_number 4 makes the next point number 4.
                    if (controlling_info_sto083.auto_protocol_number == true)
                        curr_plotting_info.point_number = controlling_info_sto083.next_protocol_number;

                    button_state.setImageResource(R.drawable.probe);

                    if (skip_show_info_usual == true)
                    {
                        //Переходим к контролю
                        current_state = STATE_CONTROL;
                    } else
                    {
                        current_state = STATE_INFO_SHOW_USUAL;
                        new_intent = new Intent(parent_activity, ShowInfoUsualActivity.class);
                        // In this branch the flag is always false. The screen can return true so
                        // that later runs skip it.
                        new_intent.putExtra("com.syvador.velograph_ii.show_info_usual_skip", skip_show_info_usual);
                        parent_activity.startActivityForResult(new_intent, 16);
                    }
                } else
                    EndScenario(true);
                break;
            case 16: //Вывод информации о типовом процессе контроля
                if (current_state == STATE_INFO_SHOW_USUAL)
                {
                    if (resultCode == Activity.RESULT_OK) //Ok
                    {
                        // The flag is saved by ToEditor, so the choice survives restarts.
                        skip_show_info_usual = intent.getBooleanExtra("com.syvador.velograph_ii.show_info_usual_skip", false);
                    }
                    //Переходим к контролю
                    current_state = STATE_CONTROL;
                } else
                    EndScenario(true);
                break;
           // This case has no state guard. Only an OK result saves a point.
           case SetInfoPointActivity.SET_INFO_POINT_DIALOG: //Завершение диалога сохранения протокола снимка

                if (resultCode == Activity.RESULT_OK) //Ok
                {
                    bundle = intent.getBundleExtra("com.syvador.velograph_ii.set_info_point_data");

                    // The point fields come from the dialog, including a point number the user may
                    // have edited.
                    curr_plotting_info.FromBundle(bundle);

                    Resources resource = parent_activity.getResources();

                    Date currentTime = Calendar.getInstance().getTime();

                    // date_str and time_str go into the plotted protocol. The file name uses a
                    // separate format with hyphens in the time.
                    DateFormat dateFormat  = new SimpleDateFormat("d.MM.yyyy");
                    DateFormat timeFormat  = new SimpleDateFormat("HH:mm");
                    String date_str = dateFormat.format(currentTime);
                    String time_str = timeFormat.format(currentTime);

                    DateFormat date_time_format = new SimpleDateFormat("yyyy.MM.dd HH-mm");

                    //Формирование имени файла
                    String report_num = controlling_info_sto083.report_num;

                    if (report_num == null)
                        report_num = "";

                    // Dots become '*', so report "12.3" gives the folder suffix "12*3". The
                    // comment text is changed the same way.
                    report_num = report_num.replace('.', '*');

                    // The folder is the save path, "//", the report-number label and report_num.
                    String save_path = parent_activity.save_result.absolute_save_path + "//" + resource.getString(R.string.contr_scen_report_num_deskr) + report_num;

                    File file = new File(save_path);

                    // mkdir creates only the last folder. If that fails, a toast is shown and the
                    // method returns without plotting or advancing the point number.
                    if(!file.exists())
                    {
                        if (!file.mkdir())
                        {
                            String mess = resource.getString(R.string.unable_create_directory)+ " " + save_path;

                            Toast.makeText(parent_activity, mess, Toast.LENGTH_LONG).show();

                            return;
                        }
                    }

                    String add_info = new String();

                    // A point number of 0 or less, such as -1 after a new report, leaves out the
                    // prefix.
                    if (curr_plotting_info.point_number > 0)
                    {
                        add_info += resource.getString(R.string.print_header_report_p1);
                        add_info += curr_plotting_info.point_number;
                        add_info += " ";
                    }

                    add_info += "L = ";
                    add_info += curr_plotting_info.flaw_coordinate;

                    if (curr_plotting_info.comment.isEmpty() == false)
                    {
                        String new_comment = curr_plotting_info.comment;

                        new_comment = new_comment.replace('.', '*');

                        add_info += " ";
                        add_info += new_comment;
                    }

                    // A conclusion of "_" counts as no conclusion.
                    if (curr_plotting_info.conclusion.isEmpty() == false && curr_plotting_info.conclusion.equals("_") == false)
                    {
                        add_info += " ";
                        add_info += curr_plotting_info.conclusion;
                    }

                    // For example, point 3, coordinate 120, comment "a.b" and conclusion "_" give
                    // "<p1 text>3 L = 120 a*b " followed by the yyyy.MM.dd HH-mm timestamp and
                    // ".png".
                    String filename = add_info + " " + date_time_format.format(currentTime) + ".png";

                    file = new File(save_path + "//" + filename);

                    // A name already taken within the same minute is retried once with seconds
                    // added to the timestamp.
                    if(file.exists())
                    {
                        SimpleDateFormat date_format = new SimpleDateFormat("yyyy.MM.dd HH-mm-ss");
                        filename = add_info + " " + date_format.format(currentTime) + ".png";
                        file = new File(save_path + "//" + filename);
                    }

                    parent_activity.PlotScenarioProtocolToFile(file, filename, date_str, time_str, controlling_info_sto083, curr_plotting_info);

                    // After plotting, the counter goes up and is stored as the next number, so
                    // point 3 makes next_protocol_number 4.
                    if(controlling_info_sto083.auto_protocol_number == true)
                    {
                        ++curr_plotting_info.point_number;

                        controlling_info_sto083.next_protocol_number = curr_plotting_info.point_number;
                    }
                }
                break;
        }
    }

    //---------------------------------------------------------------
    //Переходим к окну ввода информации конроля
    //с предварительной установкой переменных на вкладке прибора
    //---------------------------------------------------------------
    void StartInfoControlActivity()
    {
        //Переходим к информации контроля
        current_state = STATE_SET_INFO_CONTROL;

        //Перед отображением их надо извлечь из параметров прибора
        controlling_info_sto083.probe_deskr2 = parent_activity.dev_par.probe_name;

        if(controlling_info_sto083.auto_protocol_number == true)
        {
            // Only a counter above 1 is written back. After points 1 to 3 are saved the counter is
            // 4, so 4 is stored; a counter of -1 or 1 keeps the stored number.
            if (curr_plotting_info.point_number > 1)
                controlling_info_sto083.next_protocol_number = curr_plotting_info.point_number;
        }

        //Передаем в набор переменные из контролируемой информации
        Intent new_intent = new Intent(parent_activity, SetInfoControlActivity.class);

        Bundle bundle = new Bundle();

        controlling_info_sto083.ToBundle(bundle);

        new_intent.putExtra("com.syvador.velograph_ii.set_info_control_data", bundle);
        // The probe parameter text travels as a separate extra, apart from the bundle.
        new_intent.putExtra("com.syvador.velograph_ii.set_info_control_probe", parent_activity.GetProbeParamsStr());

        //Переходим к окну информации
        parent_activity.startActivityForResult(new_intent, 15);

    }

    //Завершение процедуры калибровки
    public void ProcessCalibrationFinished(boolean perform)
    {
        // Calls that come in any other state are ignored, so calibration started outside the
        // wizard does not advance it.
        if (current_state == STATE_SELECT_PROBE_CALIBR)
        {
            button_state.setImageResource(R.drawable.info);
            //Переходим к информации контроля
            StartInfoControlActivity();
        }
    }

    //Текст предыдущей контрольной информации
    String GetPrevInfoDeskr()
    {
        Resources resource = parent_activity.getResources();

        // " ? " is returned when no protocol has been chosen. Otherwise the text is the STO
        // description, two spaces, the report label and the report number, or " ? " if there is no
        // number.
        String text = " ? ";

        if(curr_controlling_info == INFO_STO_083)
        {
            text = resource.getString(R.string.contr_scen_sto_083_deskr);

            text += "  ";

            text += resource.getString(R.string.contr_scen_report_num_deskr);

            if(controlling_info_sto083.report_num != null)
                text +=controlling_info_sto083.report_num;
            else
                text += " ? ";
        }

        return text;
    }

    //Проверка возможности сохранения точки одного из протоколов
    public boolean IsInControlMode()
    {
        // scenario_on is needed as well, because EndScenario leaves current_state at
        // STATE_CONTROL.
        if (scenario_on && current_state == STATE_CONTROL)
            return true;

        return false;
    }

    //Стартуем активити формы подписи снимка экрана
    public void StartFlawSaveDialog()
    {
        Intent intent = new Intent(parent_activity, SetInfoPointActivity.class);

        // A new object is used, so the earlier point's comment, coordinate and conclusion are not
        // carried into the dialog.
        ControllingPointInfo info = new ControllingPointInfo();

        //Коэффициент пересчета номинального значения в эквивалентный
        info.S_eq = parent_activity.GetFlawSeq(controlling_info_sto083.rejection_area);

        //Преобразуем глубину залегания эхосигнала в глубину залегания дефекта с поправкой на призму, зависящей
        //от угла на
        info.flaw_depth = parent_activity.GetFlawDepth();

        // With automatic numbering off, the point number stays at whatever a new
        // ControllingPointInfo holds.
        if(controlling_info_sto083.auto_protocol_number == true)
            info.point_number = curr_plotting_info.point_number;

        Bundle bundle = new Bundle();

        info.ToBundle(bundle);

        intent.putExtra("com.syvador.velograph_ii.set_info_point_data", bundle);

        parent_activity.startActivityForResult(intent, SetInfoPointActivity.SET_INFO_POINT_DIALOG);
    }
    //-----------------------------------------------------------------------------------
    //Сохранение в xml файле
    //----------------------------------------------------------------------------------
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor)
    {
        // The same editor is returned for chaining, and the caller must still commit or apply it.
        editor.putInt("curr_controlling_info", curr_controlling_info);

        controlling_info_sto083.ToEditor(editor);

        editor.putBoolean("rep_skip_set_info_q", skip_set_info_q);

        editor.putBoolean("skip_show_info_usual", skip_show_info_usual);

        return editor;
    }
    //Восстановление из сохранений
    public void FromPreferences(SharedPreferences preferences)
    {
        // The current values serve as defaults, so keys that are missing keep the values set by
        // the constructor.
        curr_controlling_info = preferences.getInt("curr_controlling_info", curr_controlling_info);

        controlling_info_sto083.FromPreferences(preferences);

        skip_set_info_q = preferences.getBoolean("rep_skip_set_info_q", skip_set_info_q);

        skip_show_info_usual = preferences.getBoolean("skip_show_info_usual", skip_show_info_usual);
    }
}
