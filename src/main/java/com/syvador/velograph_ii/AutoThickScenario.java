/*
 * Walks the operator through a two-point calibration of sound velocity and probe delay on the
 * current tact's US channel, driven by a stage counter (0 to 11) and a state value that callers
 * read. AcceptUser, AcceptSetParam, ProcessConditions and ApplyValue each switch on the stage to
 * advance it, so they have to be called in the order the returned state asks for: description,
 * user confirmation, parameter upload, one echogram per ProcessConditions call, then thickness
 * entry. The early stages bisect the start of strobe 0 to find where the probe pulse ends. The
 * later stages hold the echo amplitude in a window by changing gain and record echo times for two
 * known thicknesses, from which us.cc and us.t_pr are computed.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class AutoThickScenario extends AbstractScenario {

    /**
     * Strobe start at which the amplitude first fell below the threshold in stage 2; stages 7 and
     * 10 compare the measured echo time against it.
     */
    int zond_signal_end;
    /**
     * Bisection bounds for the strobe start in stage 3: the end holds a start with no signal above
     * the threshold, and the start holds one with signal.
     */
    int streach_start, streach_end;
    int strob_beg_time;
    /**
     * Echo times recorded for the first and second thickness; they are chars, so their difference
     * is promoted to int and may be negative.
     */
    char time_1, time_2;
    /**
     * True when the generator and receiver channel indices match; it chooses the starting gain in
     * AcceptUser.
     */
    boolean sovm_mode = false;
    /**
     * Last entered thicknesses, which also serve as the defaults in the input prompts and are
     * persisted; the initial values differ, so the stage 10 formulas start with a nonzero
     * denominator.
     */
    float old_thick_1 = 10.0f, old_thick_2 = 25.0f;
    /**
     * Target amplitude for gain corrections; a reading counts as settled only when it is above
     * min_level and below max_level.
     */
    final int set_level = 226;
    final int min_level = 201;
    final int max_level = 255;

    /**
     * Lets stages 1 to 3 skip the first echogram after a parameter change: it is set true on that
     * call and reset after the real evaluation.
     */
    boolean second_measurment = false;
    /**
     * Set at the end of each stage 10 pass that adjusts or finishes; a later in-range reading only
     * clears it, so the result comes from the reading after that.
     */
    boolean regulation = false;
    AutoThickScenario (Resources res)
    {
        super(res);
    }
    @Override
    public void start (DeviceParams dp)
    {
        super.start(dp);
        stage = 0;
        // With a shared generator and receiver, AcceptUser starts with a gain of 0x04 instead of
        // 0x2d.
        sovm_mode = dev_par.par_dop.curr_gen == dev_par.par_dop.curr_us;
        regulation = false;
        state = ScenarioInterface.STATE_SETUP_CONDITION;
    }
    public String GetDecription()
    {
        // Stages without their own text fall back to the base description.
        String ret = super.GetDecription();
        switch (stage)
        {
            case 0:
                ret = this.resources.getString(R.string.scen_auto_thick_deskr_st0);
                break;
            case 6:
            case 9:
                ret = this.resources.getString(R.string.scen_auto_thick_deskr_st6);
                break;
        }
        return ret;
    }
    public void AcceptDecription()
    {
        // Only the stages that show a description move on to waiting for the user; any other stage
        // leaves the state unchanged.
        switch (stage)
        {
            case 0:
            case 6:
            case 9:
                state = ScenarioInterface.STATE_WAIT_USER;
                break;
        }
    }
    public void AcceptUser()
    {
        switch (stage)
        {
            case 0:
                // Stage 0 resets strobe 0 to a wide window (start 0, length 200, threshold 128).
                // It turns the time-varied gain off, with two points at times 10 and 20 and zero
                // gains, and sets the starting gain.
                DeviceParams.par_us_t us = this.dev_par.par_trk.takts[this.dev_par.par_dop.curr_tact].uss[this.dev_par.par_dop.curr_us];
                DeviceParams.par_vrch_t vrch = us.vrch;
                stage = 1;
                this.dev_par.par_dop.curr_strob = 0; //-V537
                us.strb[this.dev_par.par_dop.curr_strob].por = 128;
                us.strb[this.dev_par.par_dop.curr_strob].beg = 0;
                us.strb[this.dev_par.par_dop.curr_strob].len = 200;
                us.strb[this.dev_par.par_dop.curr_strob].vibro=0;
                if (sovm_mode)
                {
                    us.kus = 0x04;
                }
                else     //на разных УС работаем
                {
                    us.kus = 0x2d;
                }
                vrch.on_vrch = 0;
                vrch.num_p = 2;
                {
                    for (int c=0; c<8; c++) vrch.kus[c] = 0;
                }
                vrch.time[0]=10;
                vrch.time[1]=20;
                this.dev_par.par_dop.curr_pvrch = 0;        // возвращаем начальную позицию маркера
                state = ScenarioInterface.STATE_WAIT_PARAM;
                dev_par.change_flag |= 0x12610;
                if (us.num_strb > 1)    // должен быть один строб
                {
                    us.num_strb = 1;
                    dev_par.change_flag |= 0x800;
                }
                // Makes stage 1 ignore the first echogram after the upload.
                second_measurment = false;
                break;
            case 6:
                stage = 7;
                state = ScenarioInterface.STATE_WAIT_CONDITION;
                break;
            case 9:
                stage = 10;
                state = ScenarioInterface.STATE_WAIT_CONDITION;
                break;
        }
    }
    // после задания параметров
    @Override
    public boolean AcceptSetParam ()      // возвращает false если метод менять параметры не умеет
    {
        // Maps the stage just uploaded to the next state: stage 4 moves on to thickness entry,
        // stage 11 ends the scenario, and any unlisted stage returns false.
        boolean res = true;
        switch (stage)
        {
            case 4:
                stage = 5;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;
            case 6:
            case 9:
                state = ScenarioInterface.STATE_SETUP_CONDITION;
                break;

            case 8:
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;
            case 1:
            case 2:
            case 3:
            case 7:
            case 10:
                state = ScenarioInterface.STATE_WAIT_CONDITION;
                break;
            case 11:
                state = ScenarioInterface.STATE_FINISHED;
                break;
            default:
                res = false;
                break;
        }
        return res;
    }
    @Override
    public void ProcessConditions(EhogramData data)
    {
        DeviceParams.par_us_t us = this.dev_par.par_trk.takts[this.dev_par.par_dop.curr_tact].uss[this.dev_par.par_dop.curr_us];
        DeviceParams.par_strb_t strb = us.strb[0];
        DeviceParams.par_vrch_t vrch = us.vrch;
        switch (stage)
        {
            case 1: //подготовка ручного
                if (second_measurment == false) // ждем установки - завершения
                {
                    second_measurment = true;
                    break;
                }
                // On the second echogram, no signal above the threshold with the strobe at 0
                // bypasses the strobe search, and stage 5 asks for the first thickness directly.
                if (data.strobData[0].ampl < strb.por) // ложняя не ложная тревога, продолжаем
                {
                    strob_beg_time = 0;
                    vrch.on_vrch = 1;
                    this.dev_par.par_dop.curr_pvrch = 1;
                    dev_par.change_flag |= 0x12000;
                    stage = 5; // пойдем мерить толщину
                    state = ScenarioInterface.STATE_SETUP_VALUE;
                }
                else // ложная или всерьез тревога - надо искать сигнал
                {
                    // Otherwise stage 2 searches forward in steps of 50.
                    stage = 2;
                    strb.beg += 50;
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    dev_par.change_flag |= 0x400;
                }
                second_measurment = false;
                break;
            case 10:
                // A reading whose time equals the pulse end while the strobe sits 5 past
                // streach_end is discarded, and the strobe is pushed to 10 past.
                if ((data.strobData[0].time == zond_signal_end) && strb.beg == (char)(streach_end + 5))
                {
                    strb.beg = (char)(streach_end + 10);
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    dev_par.change_flag |= 0x400;
                    break;
                }
                state = ScenarioInterface.STATE_WAIT_PARAM;
                boolean need_neg = false; // правая граница маркера была сдвинута
                // Above the threshold, the second gain point's time follows the echo at
                // time*0.0125 - 3, so time 1400 gives 14; a change sets need_neg and forces
                // another pass.
                if (data.strobData[0].ampl > us.strb[0].por)
                {
                    char new_t_2 = (char)((float)data.strobData[0].time*0.0125f - 4f+1);    // время на правой границе стробируемой области
                    if (vrch.time[1]!=new_t_2)
                    {
                        vrch.time[1] = new_t_2;
                        need_neg = true;
                        dev_par.change_flag |= 0x8000;
                    }
                }
                // At 255 or above, vrch.kus[1] drops by the rounded dB excess over 226, clamped at
                // 0: 20*log10(255/226) is 1.05, and adding 0.5 truncates to 1.
                if (data.strobData[0].ampl >= (max_level))
                {
                    int new_kus = vrch.kus[1] - ((int)(20*Math.log10((data.strobData[0].ampl)/(double)set_level)+0.5f));
                    vrch.kus[1] = (char)(new_kus >= 0 ? new_kus : 0);
                    dev_par.change_flag |= 0x8000;
                }
                else if (data.strobData[0].ampl <= min_level)
                {
                    // For an amplitude of 150, 20*log10(150/226) is -3.56; subtracting 0.5
                    // truncates to -4, so the gain rises by 4.
                    vrch.kus[1] = (char)Math.min(vrch.kus[1] - ((data.strobData[0].ampl == 0) ? -6 : (int)(20*Math.log10((data.strobData[0].ampl)/(double)set_level)-0.5f)), DeviceParams.MAX_KUS); // log10(0) is -Infinity, so -6 dB is used instead, up to the highest gain
                    dev_par.change_flag |= 0x8000;
                }
                else
                {
                    // A settled amplitude is used only when the marker time did not move and
                    // regulation is clear; otherwise the pass clears regulation and waits for
                    // another echogram.
                    if (!need_neg)
                    {
                        if (regulation)
                        {
                            state = ScenarioInterface.STATE_WAIT_CONDITION;
                            regulation = false;
                            break;
                        }
                        time_2 = data.strobData[0].time;
                        // Equal thicknesses would zero both denominators below, so the second one
                        // is bumped by 1 mm.
                        if (this.old_thick_1 == this.old_thick_2) this.old_thick_2=old_thick_1+1.f;
                        // The calibration assumes normal incidence, so the angle and its cached
                        // cosine and sine are reset.
                        us.alpha=0;
                        dev_par.curr_cos_alpha=1.0f; // cos angle
                        dev_par.curr_sin_alpha=0.0f; // sin angle
                        // Two-point fit: with 10 and 25 mm at times 800 and 1400, cc =
                        // (-15)*160000/(-600) = 4000 and t_pr = (10*1400 - 25*800)*0.625/(-15) =
                        // 250.
                        us.cc = (char)((old_thick_1 - old_thick_2)*160000.0f/(float)(time_1 - time_2));
                        us.t_pr= (char)((old_thick_1*time_2 - old_thick_2*time_1)*0.625f/(old_thick_1 - old_thick_2));
                        stage = 11;
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        // With no extra gain on the second point, the time-varied gain is switched
                        // off.
                        if (vrch.kus[1] == 0)
                        {
                            vrch.on_vrch = 0; // выключать автомат
                            dev_par.change_flag |= 0x10000;
                        }
                        dev_par.change_flag |= 0x400000;
                    }
                }
                regulation = true;
                break;
            case 7: //ждем положения зонда для АРД
                //СДЕЛАТЬ ЭТОТ МАРКЕР НОРМАЛЬНЫМ ДЛЯ ОБОИХ СЛУЧАЕВ СКАНИРОВАНИЯ
                if ((data.strobData[0].time == zond_signal_end) && strb.beg == (char)(streach_end + 5))
                {
                    strb.beg = (char)(streach_end + 10);
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    dev_par.change_flag |= 0x400;
                    break;
                }
                // A saturated reading first lowers the base gain by 5, down to 0; only when the
                // gain is already 0 is the saturated time accepted as time_1.
                if (data.strobData[0].ampl == max_level) // смотрим, чтобы начальное значение УРУ было не большим
                {
                    if (us.kus != 0)
                    {
                        if (us.kus > 5) us.kus -= 5;
                        else us.kus=0;
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        dev_par.change_flag |= 0x10;
                    }
                    else
                    {
                        time_1 = data.strobData[0].time;
                        // Gain points bracket the echo: the first at time*0.0125 - 3 and the
                        // second 2 later, so time 800 gives 7 and 9.
                        vrch.time[0] = (char)((float)time_1*0.0125f - 4f+1);
                        vrch.time[1] = (char)(vrch.time[0] + 2);
                        stage = 8;
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        dev_par.change_flag |= 0x10000;
                    }
                }
                else
                {
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    // Unsaturated readings get the same dB correction toward 226 on the base gain
                    // us.kus that stage 10 applies to vrch.kus[1].
                    if (data.strobData[0].ampl >= (max_level))
                    {
                        int new_kus = us.kus - ((int)(20*Math.log10((data.strobData[0].ampl)/(double)set_level)+0.5f));
                        us.kus = (char)(new_kus >= 0 ? new_kus : 0);
                        dev_par.change_flag |= 0x10;
                    }
                    else if (data.strobData[0].ampl <= min_level)
                    {
                        us.kus = (char)Math.min(us.kus - ((data.strobData[0].ampl == 0) ? -6 : (int)(20*Math.log10((data.strobData[0].ampl)/(double)set_level)-0.5f)), DeviceParams.MAX_KUS); // log10(0) is -Infinity, so -6 dB is used instead, up to the highest gain
                        dev_par.change_flag |= 0x10;
                    }
                    else
                    {
                        time_1 = data.strobData[0].time;
                        vrch.time[0] = (char)((float)time_1*0.0125f - 4f+1);
                        vrch.time[1] = (char)(vrch.time[0] + 2);
                        stage = 8;
                        dev_par.change_flag |= 0x10000;
                    }
                }
                break;
            case 2: //ждем положения зонда
            case 3: //ждем положения зонда

                // As in stage 1, the first echogram after a strobe move is skipped.
                if (second_measurment == false) // ждем установки - завершения
                {
                    second_measurment = true;
                    break;
                }

                if (stage == 3)
                {
                    // Bisection step: a strobe start with no echo above the threshold becomes the
                    // new end, and one with signal becomes the new start.
                    if (data.strobData[0].ampl < strb.por)    //градуирование выключено
                    {
                        streach_end = strb.beg;
                    }
                    else    //градуирование включено
                    {
                        streach_start = strb.beg;
                    }
                    // Once the bounds are adjacent, the pulse end is found. The strobe then starts
                    // 3 after it, the base gain is zeroed, the time-varied gain is enabled with
                    // focus on its second point, and stage 4 waits for the upload.
                    if ((streach_start+1)>=streach_end)
                    {
                        stage = 4; //идем настраивать вручную
                        if (sovm_mode)
                        {
                            us.strb[0].beg = (char)( streach_end + 3);
                            us.kus = 0x0;
                        }
                        else
                        {
                            us.kus = 0x0;
                            us.strb[0].beg = (char)( streach_end+3);
                        }
                        vrch.on_vrch = 1; // включить автомат
                        this.dev_par.par_dop.curr_pvrch = 1;    // перевести фокус на второй марлер
                        // Strobe start converted to time units at 8 per start step.
                        strob_beg_time = us.strb[0].beg*(1<<3);
                        dev_par.change_flag |= 0x12010;
                    }
                    else
                    {
                        // Otherwise the midpoint is probed, so bounds 40 and 110 give 75.
                        us.strb[0].beg = (char)((streach_start+streach_end)/2);
                    }
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    dev_par.change_flag |= 0x400;
                }
                else if (stage == 2)
                {
                    // At the first start with no signal above the threshold, the window runs from
                    // 60 before it (clamped at 0) to 10 after; start 100 gives 40 to 110 and tests
                    // 75.
                    if (data.strobData[0].ampl < strb.por)    //градуирование выключено
                    {
                        stage = 3;
                        zond_signal_end = strb.beg;
                        streach_start = strb.beg-60;
                        if (streach_start<0) streach_start=0;
                        streach_end = strb.beg+10;
                        strb.beg = (char)((streach_start+streach_end)/2);
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        dev_par.change_flag |= 0x400;
                    }
                    else    //градуирование включено
                    {
                        strb.beg += 50;
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        dev_par.change_flag |= 0x400;
                    }
                }
                second_measurment = false;
                break;

        }
    }
    // возвращает надо ли сейчас выставить окно активности значения в аппарате
    @Override
    public ValueActivityProp GetValueActivityProp()
    {
        ValueActivityProp prop = super.GetValueActivityProp();
        switch (stage)
        {
            // Stage 5 asks for the first thickness in mm and offers the last value; stage 8 does
            // the same for the second.
            case 5:
                prop.title =  this.resources.getString(R.string.scen_auto_thick_title_st1);
                prop.MainInformation =  this.resources.getString(R.string.scen_auto_thick_value_deskr_st1);
                prop.value_enabled = true;
                prop.defaultValue = old_thick_1;
                prop.ValueUnits = this.resources.getString(R.string.s_mm);
                break;
            case 8:
                prop.title =  this.resources.getString(R.string.scen_auto_thick_title_st7);
                prop.MainInformation =  this.resources.getString(R.string.scen_auto_thick_value_deskr_st7);
                prop.value_enabled = true;
                prop.defaultValue = old_thick_2;
                prop.ValueUnits = this.resources.getString(R.string.s_mm);
                break;
        }
        return prop;
    }
    // пользователь задал значение
    @Override
    public void ApplyValue(float value, boolean keep_curr_thick)
    {
        super.ApplyValue(value, keep_curr_thick);
        DeviceParams.par_strb_t strb = this.dev_par.par_trk.takts[this.dev_par.par_dop.curr_tact].uss[this.dev_par.par_dop.curr_us].strb[0];
        switch (stage)
        {
            case 5: // значение работы
                old_thick_1=value;
                this.stage = 6;
                // Strobe length is (twice the thickness + 40) * 10, so 10 mm gives 600.
                strb.len = (char)((old_thick_1*2.0f+10.0f+30.0f)*10.0f);
                state = ScenarioInterface.STATE_WAIT_PARAM;
                dev_par.change_flag |= 0x400;
                break;
            case 8: //значение для маркера
                old_thick_2=value;
                this.stage = 9;
                // A second thickness not greater than the first keeps the existing length and goes
                // straight to stage 9's condition setup.
                if (old_thick_2 > old_thick_1)
                {
                    strb.len = (char)((old_thick_2*2.0f+10.0f+30.0f)*10.0f);
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    dev_par.change_flag |= 0x400;
                }
                else state = ScenarioInterface.STATE_SETUP_CONDITION;
                break;
        }

    }
    /**
     * Saves both thicknesses under fixed keys after the base settings; FromPreferences reads them
     * back and keeps the current values when a key is absent.
     */
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed)
    {
        ed = super.ToEditor(ed);
        ed.putFloat("AutoThick_old_thick_1", old_thick_1);
        ed.putFloat("AutoThick_old_thick_2", old_thick_2);
        return ed;
    }
    public void FromPreferences(SharedPreferences prefs)
    {
        super.FromPreferences(prefs);
        old_thick_1 = prefs.getFloat("AutoThick_old_thick_1", old_thick_1);
        old_thick_2 = prefs.getFloat("AutoThick_old_thick_2", old_thick_2);
    }
}
