/*
 * Builds a vrch curve on the current channel point by point, so that the strobe 0 echo reaches a
 * chosen amplitude. After start turns the curve off and the device acknowledges, the user picks
 * the point count and the target level. For each point, stage 2 gives the instruction and stage 3
 * adds the point in AcceptDecription. In stage 3, ProcessConditions corrects kus from each frame
 * and AcceptSetParam reacts to every device acknowledgement. Point 0 tunes the channel kus and
 * places the first two curve times; later points tune their own kus and follow the echo in time.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class SemiAutoVRChScenario extends AbstractScenario {

    // текущая точка
    int curr_point = 0;
    /**
     * Set by AcceptSetParam once the device has acknowledged the curve change for curr_point;
     * cleared whenever a new point is started.
     */
    boolean vrch_setted = false;
    /**
     * True after a pass that made a correction; an in-band frame must arrive while it is false
     * before a point is accepted.
     */
    boolean regulation = true;
    /**
     * Number of frames still to skip after a kus change on a later point, so the echo can settle.
     */
    int test_counter = 0;
    // число точек
    int num_points = 2;

    // уровень
    int set_level = 204;


    /**
     * Constructor
     *
     * @param res resource
     */
    SemiAutoVRChScenario(Resources res) {
        super(res);
    }

    public void start(DeviceParams devpar) {
        super.start(devpar);
        stage = 0;
        // Starts with the curve off and waits in STATE_WAIT_PARAM; the acknowledgement reaches
        // AcceptSetParam at stage 0, which opens the point-count prompt.
        dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].vrch.on_vrch = 0;
        dev_par.change_flag |= 0x10000;
        state = ScenarioInterface.STATE_WAIT_PARAM;
    }


    /**
     * Stage 0 asks for the point count and stage 1 for the target level as a percentage of 255, so
     * the default set_level 204 shows as 80 %. The 89.1 % cap keeps set_level at about 227 or
     * less, so the 1.1 upper band edge in ProcessConditions (about 250) stays below the saturated
     * amplitude 255. Stage 4 is a notice with no editable value.
     */
    @Override
    public ValueActivityProp GetValueActivityProp() {
        ValueActivityProp curr_prop = super.GetValueActivityProp();
        switch (stage) {
            case 0:
                curr_prop.title = resources.getString(R.string.scen_semi_auto_vrch_title_st0);
                curr_prop.MainInformation = resources.getString(R.string.scen_semi_auto_vrch_value_deskr_st0);
                curr_prop.value_enabled = true;
                curr_prop.defaultValue = num_points;
                curr_prop.ValueFormat = "%.0f";
                curr_prop.ValueUnits = "";
                curr_prop.limits_enabled = true;
                curr_prop.minValue = 2.0f;
                curr_prop.maxValue = 8.0f;
                break;

            case 1:
                curr_prop.title = resources.getString(R.string.scen_semi_auto_vrch_title_st1);
                curr_prop.MainInformation = resources.getString(R.string.scen_semi_auto_vrch_value_deskr_st1);
                curr_prop.value_enabled = true;
                curr_prop.defaultValue = set_level / 2.55f;
                curr_prop.ValueUnits = "%";
                curr_prop.limits_enabled = true;
                curr_prop.minValue = 1.0f;
                curr_prop.maxValue = 89.1f;
                break;

            case 4:
                curr_prop.title = resources.getString(R.string.scen_semi_auto_vrch_title_st4);
                curr_prop.MainInformation = resources.getString(R.string.scen_semi_auto_vrch_value_deskr_st4);
                curr_prop.value_enabled = false;
                break;

        } // switch(stage)
        return curr_prop;
    } // GetValueActivityProp


    @Override
    public void ApplyValue(float new_val, boolean default_usage) {
        super.ApplyValue(new_val, default_usage);
        switch (stage) {
            case 0:
                // The cast drops any fraction; the screen limits keep the count between 2 and 8,
                // matching the 8 kus entries cleared in AcceptDecription.
                num_points = (int) new_val;
                stage = 1;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;

            case 1:
                // Converts the percentage back to the 0-255 scale, truncating, and starts point 0
                // with a curve not yet acknowledged.
                set_level = (int) (new_val * 2.55f);
                stage = 2;
                curr_point = 0;
                vrch_setted = false;
                state = ScenarioInterface.STATE_SETUP_CONDITION;
                break;


            // Once the notice is confirmed, the stage 2 instruction for the same point is shown
            // again and the user's go-ahead is awaited.
            case 4:
                stage = 2;
                state = ScenarioInterface.STATE_WAIT_USER;
                break;

        } // switch(stage)
    } // ApplyValue


    @Override
    public String GetDecription() {
        String curr_dec;
        curr_dec = super.GetDecription();
        switch (stage) {
            case 2:
                curr_dec = resources.getString(R.string.scen_semi_auto_vrch_deskr_st2_p1) + " ";
                curr_dec += Integer.toString(curr_point + 1) + " " + resources.getString(R.string.scen_semi_auto_vrch_deskr_st2_p2) + " ";
                // The level shown is 90 % of the target percentage, for example set_level 204
                // gives (int)(80 * 0.9) = 72; points are numbered from 1 for the user.
                curr_dec += Integer.toString((int) ((set_level / 2.55f) * 0.9f)) + " " + resources.getString(R.string.scen_semi_auto_vrch_deskr_st2_p3);
                break;

            case 3:
                curr_dec = resources.getString(R.string.scen_semi_auto_vrch_deskr_st3);
                break;
        } // switch(stage)
        return curr_dec;
    } // GetDecription

    @Override
    public boolean UserButtonVisible() {
        // No user button while stage 3 adds and tunes a point.
        return (stage != 3);
    }

    @Override
    public void AcceptDecription() {
        switch (stage) {
            case 2:
                state = ScenarioInterface.STATE_WAIT_USER;
                break;

            case 3:
                // Lowers the strobe 0 threshold to 90 % of the target when it is higher, so an
                // echo tuned to at least 0.91 or 0.92 of set_level clears it.
                DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

                // проверка на первый строб
                if (p_us.strb[0].por > (int) (set_level * 0.9f)) {
                    p_us.strb[0].por = (char) (int) (set_level * 0.9f);
                    dev_par.change_flag |= 0x400;
                }
                // For point 0 the curve is switched on once, with two points at times 10 and 20
                // and every kus at zero; if that curve is already acknowledged, the scenario ends.
                if (curr_point == 0) {

                    DeviceParams.par_vrch_t p_vrch = p_us.vrch;
                    if (!vrch_setted) {
                        // запускаем ВРЧ

                        p_vrch.on_vrch = 1;
                        p_vrch.num_p = 2;
                        for (int i = 0; i < 8; i++)
                            p_vrch.kus[i] = 0;
                        p_vrch.time[0] = 10;
                        p_vrch.time[1] = 20;
                        dev_par.par_dop.curr_pvrch = 0;

                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        dev_par.change_flag |= 0x10000;
                        dev_par.change_flag |= 0x2000;

                    } else
                        state = ScenarioInterface.STATE_FINISHED;

                } else {
                    if (!vrch_setted) {
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        // A later point is added 10 time units after the previous one with the
                        // same kus, and num_p rises to curr_point + 1 with that point selected;
                        // past the last requested point, or when the curve is already
                        // acknowledged, the scenario ends.
                        if (curr_point <= num_points - 1) {
                            DeviceParams.par_vrch_t p_vrch = p_us.vrch;
                            p_vrch.time[curr_point] = (char) (p_vrch.time[curr_point - 1] + 10);
                            p_vrch.kus[curr_point] = p_vrch.kus[curr_point - 1];
                            p_vrch.num_p = (byte) (curr_point + 1);
                            dev_par.par_dop.curr_pvrch = (byte) curr_point;
                            dev_par.change_flag |= 0x10000;
                            dev_par.change_flag |= 0x2000;
                        } else
                            state = ScenarioInterface.STATE_FINISHED;
                    } else
                        state = ScenarioInterface.STATE_FINISHED;

                }

                break;
        } // switch(stage)
    }

    @Override
    public void AcceptUser() {
        switch (stage) {
            case 2:
                DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
                // If the strobe threshold already reaches 89 % of the target, tuning is refused
                // and stage 4 shows a notice; otherwise stage 3 starts with no frames to skip.
                if (p_us.strb[0].por >= (int) (set_level * 0.89f)) {
                    stage = 4;
                    state = ScenarioInterface.STATE_SETUP_VALUE;
                } else {
                    // стартуем функцию
                    stage = 3;
                    test_counter = 0;
                    state = ScenarioInterface.STATE_SETUP_CONDITION;
                }
                break;
        } // switch(stage)

    }

    /**
     * Acts only in stage 3; a frame that arrives before the curve for curr_point is acknowledged
     * ends the scenario.
     */
    @Override
    public void ProcessConditions(EhogramData cur_data) {
        if (stage == 3) {
            if (curr_point == 0) {
                if (!vrch_setted) {
                    // нет ВРЧ
                    state = ScenarioInterface.STATE_FINISHED;
                } else {
                    // первая точка 
                    regulation = true;
                    // Offsets in curve time units: the first curve time lies On after the echo
                    // position and the second lies Off after the first.
                    char On = 1, Off = 10;

                    DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

                    DeviceParams.par_vrch_t p_vrch = p_us.vrch;
                    state = ScenarioInterface.STATE_WAIT_PARAM;

                    // A saturated amplitude of 255 gives no usable ratio, so kus drops by a fixed
                    // 5. If kus is already 0 (new_kus exactly -5), nothing can be lowered and the
                    // scenario ends; a kus of 1 to 4 is clamped to 0.
                    if (cur_data.strobData[0].ampl == 255) {
                        int new_kus = p_us.kus - 5;
                        if (new_kus < 0 && new_kus == -5) {
                            state = ScenarioInterface.STATE_FINISHED;
                            return;
                        } else if (new_kus < 0)
                            new_kus = 0;
                        p_us.kus = (char) new_kus;
                        dev_par.change_flag |= 0x10;
                    } else if (cur_data.strobData[0].ampl >= set_level * 1.1f) {
                        // Too strong: the excess in dB, rounded, is taken off kus; amplitude 240
                        // against 204 gives 20 * log10(1.176), about 1.41 dB, so kus falls by 1.
                        int delta = (int) (20.0 * Math.log10((double) cur_data.strobData[0].ampl / set_level) + 0.5);
                        int new_kus = p_us.kus - delta;
                        if (new_kus < 0) new_kus = 0;
                        p_us.kus = (char) new_kus;
                        dev_par.change_flag |= 0x10;
                    } else if (cur_data.strobData[0].ampl <= set_level * 0.92f) {
                        // если строб меньше выставленного значения, то корректируем КУС
                        // ищем в ДБ
                        double level_db = 20.0 * Math.log10((double) cur_data.strobData[0].ampl / set_level);
                        // log10 of zero is negative infinity, so a zero amplitude is treated as -6
                        // dB.
                        if ((int) cur_data.strobData[0].ampl == 0) {
                            level_db = -6.0;
                        }
                        // The cast truncates toward zero, so amplitude 102 against 204 gives -6.02
                        // - 0.5, about -6.52, which becomes -6, and kus rises by 6.
                        int delta = (int) (level_db - 0.5);
                        int new_kus = p_us.kus - delta;
                        if (new_kus < 0) new_kus = 0;
                        p_us.kus = (char) new_kus;
                        dev_par.change_flag |= 0x10;
                    } else {
                        // In band (0.92 to 1.1 of set_level): the echo time is scaled by 0.0125,
                        // shifted by -4 + On and clamped at 0, so time 800 gives 7 and the second
                        // point 17. Clearing regulation makes the next acknowledgement move on to
                        // point 1.
                        float new_time = cur_data.strobData[0].time * 0.0125f - 4.0f + On;
                        if (new_time < 0.0f) new_time = 0.0f;
                        p_vrch.time[0] = (char) new_time;
                        p_vrch.time[1] = (char) (p_vrch.time[0] + Off);
                        regulation = false;
                        dev_par.change_flag |= 0x10000;
                    }

                }

            } else {
                if (!vrch_setted) {
                    // нет ВРЧ
                    state = ScenarioInterface.STATE_FINISHED;
                } else {
                    // следующие точки
                    if (test_counter > 0) {
                        test_counter--;
                    } else {

                        char On;

                        DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
                        DeviceParams.par_vrch_t p_vrch = p_us.vrch;
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        boolean moved = false;

                        // Only an echo above the strobe threshold moves the point, and only when
                        // the new time differs from the current one by more than 1. The point at
                        // index 7 is placed 4 units after the echo instead of 1.
                        if (cur_data.strobData[0].ampl > p_us.strb[0].por) {
                            if (curr_point == 7) On = 4;
                            else On = 1;
                            char time = (char) (cur_data.strobData[0].time * 0.0125f - 4.0f + On);
                            if (Math.abs(p_vrch.time[curr_point] - time) > 1) {
                                p_vrch.time[curr_point] = time;
                                moved = true;
                                dev_par.change_flag |= 0x8000;
                            }
                        }

                        // These corrections mirror those for point 0 but act on this point's own
                        // kus, use 0.91 as the lower band edge, and each sets test_counter to skip
                        // three frames.
                        if (cur_data.strobData[0].ampl == 255) {
                            int new_kus = p_vrch.kus[curr_point] - 5;
                            if (new_kus < 0 && new_kus == -5) {
                                state = ScenarioInterface.STATE_FINISHED;
                                return;
                            } else if (new_kus < 0)
                                new_kus = 0;
                            p_vrch.kus[curr_point] = (char) new_kus;
                            dev_par.change_flag |= 0x8000;
                            test_counter = 3;
                        } else if (cur_data.strobData[0].ampl >= set_level * 1.1f) {
                            int delta = (int) (20.0 * Math.log10((double) cur_data.strobData[0].ampl / set_level) + 0.5);
                            int new_kus = p_vrch.kus[curr_point] - delta;
                            if (new_kus < 0) new_kus = 0;
                            p_vrch.kus[curr_point] = (char) new_kus;
                            dev_par.change_flag |= 0x8000;
                            test_counter = 3;
                        } else if (cur_data.strobData[0].ampl <= set_level * 0.91f) {
                            // если строб меньше выставленного значения, то корректируем КУС
                            // ищем в ДБ
                            double level_db = 20.0 * Math.log10((double) cur_data.strobData[0].ampl / set_level);
                            if ((int) cur_data.strobData[0].ampl == 0) {
                                level_db = -6.0;
                            }
                            int delta = (int) (level_db - 0.5);
                            int new_kus = p_vrch.kus[curr_point] - delta;
                            if (new_kus < 0) new_kus = 0;
                            p_vrch.kus[curr_point] = (char) new_kus;
                            dev_par.change_flag |= 0x8000;
                            test_counter = 3;
                        } else if (!moved) {
                            if (regulation) {
                                state = ScenarioInterface.STATE_WAIT_CONDITION;
                                regulation = false;
                                return;
                            }
                            // двигаем точку
                            if (curr_point < num_points - 1) {
                                curr_point++;
                                // стартуем функцию
                                stage = 2;
                                state = ScenarioInterface.STATE_SETUP_CONDITION;
                                vrch_setted = false;
                            } else
                                state = ScenarioInterface.STATE_FINISHED;

                        }

                        // Reached by every pass that did not return, so accepting the point again
                        // needs two settled frames in a row.
                        regulation = true;
                    }
                }
            }
        }

    } // ProcessConditions


    /**
     * Handles each device acknowledgement. At stage 0 it opens the point-count prompt. At stage 3
     * the first acknowledgement for a point marks its curve as set and resumes measuring. For
     * point 0, later acknowledgements resume measuring until the first two times are placed
     * (regulation false), and then move on to point 1 at stage 2.
     */
    @Override
    public boolean AcceptSetParam() {
        boolean result;
        switch (stage) {
            case 0:
                state = ScenarioInterface.STATE_SETUP_VALUE;
                result = true;
                vrch_setted = false;
                break;

            case 3:
                if (curr_point == 0) {
                    if (!vrch_setted) {
                        vrch_setted = true;
                        state = ScenarioInterface.STATE_WAIT_CONDITION;
                        result = true;
                    } else {
                        if (regulation)
                            state = ScenarioInterface.STATE_WAIT_CONDITION;
                        else {
                            curr_point = 1;
                            // стартуем функцию
                            stage = 2;
                            state = ScenarioInterface.STATE_SETUP_CONDITION;
                            vrch_setted = false;
                        }

                        result = true;

                    }
                } else {
                    if (!vrch_setted) {
                        vrch_setted = true;
                        state = ScenarioInterface.STATE_WAIT_CONDITION;
                        result = true;
                        // Each later point starts with regulation set, so its first in-band frame
                        // cannot accept it.
                        regulation = true;
                    } else {
                        state = ScenarioInterface.STATE_WAIT_CONDITION;
                        result = true;
                    }
                }

                break;
            default:
                result = false;
        } // switch(stage)
        return result;
    } // AcceptSetParam

    /**
     * Only the point count is saved; the target level always starts from its field default.
     */
    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed) {
        ed = super.ToEditor(ed);
        ed.putInt("SemiAutoVRCh_num_points", num_points);
        return ed;
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {
        super.FromPreferences(pref);
        num_points = pref.getInt("SemiAutoVRCh_num_points", num_points);
    }

}
