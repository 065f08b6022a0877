/*
 * Builds a report for one measurement as a PNG file and saves it to disk. PrintToFile draws the
 * whole page onto a white bitmap, top to bottom: a header, settings in three columns, the plot,
 * gate readings, then a summary block. It then compresses the bitmap to PNG. It appends a chunk of
 * binary parameters, which WriteToOutputStream produces with PutStringToStream. Last, it inserts a
 * signature chunk after the first PNG chunk before writing the file. The static CRC, MD5 and
 * Random helpers are shared by every call.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;

public class PrintProtocol {
    /**
     * Pixel sizes for the page, shared by every call. Header text is drawn once at
     * header_line_height, and every later baseline moves down by multiples of line_height. Because
     * these fields are static and not final, changing one changes all later pages.
     */
    static int header_text_size = 36;
    static int header_line_height = 45;
    static int text_size = 28;
    static int line_height = 30;

    /**
     * These helpers are created once and reused by every call. crc_calc fills both CRC fields,
     * md5_calc hashes the finished PNG bytes, and rand picks the two sample offsets for the
     * signature chunk.
     */
    static PNGChunkCRC crc_calc = new PNGChunkCRC();
    static MD5Calculator md5_calc = new MD5Calculator();

    static Random rand = new Random();

    /**
     * Writes a length-prefixed string: four bytes of length, then the raw bytes from getBytes().
     * The length counts bytes, not characters, so "Ab" becomes a length of 2 followed by two
     * bytes. The caller must pass a 4-byte little-endian buffer, because the whole backing array
     * is written after an absolute putInt. A null val throws, and WriteToOutputStream catches
     * that.
     */
    public static void PutStringToStream(ByteArrayOutputStream str, String val, ByteBuffer tmp_buff) throws IOException {
        byte[] bytes = val.getBytes();
        tmp_buff.putInt(0, bytes.length);
        str.write(tmp_buff.array());
        str.write(bytes);
    }

    /**
     * Serializes the measurement into str as a flat little-endian record. The fields are, in
     * order: version, strings, device parameters, the plot and envelope samples, names, indicator
     * flags and location. Control information is added only for version 5. Readers must follow
     * this exact order and these widths: 4 bytes for int and float, 2 for char, 1 for boolean, and
     * 8 for each coordinate. Returns true only when every write succeeded.
     */
    public static boolean WriteToOutputStream (
            ByteArrayOutputStream str,
            String date_str,
            String time_str,
            String device_name,
            DeviceParams dev_par,
            EhogramProperties osc_par,
            boolean vrch_relative_mode,
            EhogramData full_ehog_data,
            EhogramEnvel ehog_envel,
            SaveResultProperties save_res_props,
            IndicatorProperties ind_props,
            LocationProcessor.CurrLocation location,
            ControllingInfo ci,
            ControllingPointInfo cpi) {


        // Any exception, such as a null string or a null location, returns false and leaves
        // str partly written. The caller then skips the parameter chunk.
        try {
            int i;
            // One 4-byte little-endian buffer is reused for every scalar. Absolute puts leave its
            // position at 0, so each write takes the same first 1, 2 or 4 bytes.
            ByteBuffer tmp_buff = ByteBuffer.allocate(4);
            tmp_buff.order(ByteOrder.LITTLE_ENDIAN);

            // Version 5 tells a reader that the two control records follow the location block at
            // the end. Version 4 means the record ends after the satellite count.
            int vers = 4;
            if (ci != null && cpi != null)
                vers = 5;

            // Each value is written through the shared 4-byte buffer, low byte first. A version of
            // 5 is stored as 05 00 00 00.
            tmp_buff.putInt(0, vers); str.write(tmp_buff.array());

            // запись строк
            PutStringToStream(str, date_str, tmp_buff);
            PutStringToStream(str, time_str, tmp_buff);
            PutStringToStream(str, device_name, tmp_buff);
            // The device parameters write their own block here, between the device name and the
            // current-state scalars that follow. Their layout is defined by DeviceParams.
            dev_par.ToArrayStream(str);


            // запись основных параметров экограммы
            tmp_buff.putChar(0, dev_par.device_number); str.write(tmp_buff.array(), 0, 2);
            // Chars are written as two bytes, taken from the first two bytes of the little-endian
            // buffer, so the low byte comes first.
            tmp_buff.putFloat(0, dev_par.curr_cos_alpha); str.write(tmp_buff.array());
            tmp_buff.putFloat(0, dev_par.curr_sin_alpha); str.write(tmp_buff.array());
            tmp_buff.putInt(0, dev_par.curr_loaded_param_num); str.write(tmp_buff.array());

            tmp_buff.putInt(0, osc_par.row_number); str.write(tmp_buff.array());
            tmp_buff.putInt(0, osc_par.column_number); str.write(tmp_buff.array());
            tmp_buff.putFloat(0, osc_par.oscillogram_width); str.write(tmp_buff.array());
            tmp_buff.put(0, (byte)(vrch_relative_mode ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);


            // запись стробов для маркеров
            for (i = 0; i < 4; i++) {
                // Four amplitude and time pairs are written for the strobe entries. strobData must
                // hold at least four entries, or the write throws and the method returns false.
                tmp_buff.putChar(0, full_ehog_data.strobData[i].ampl); str.write(tmp_buff.array(), 0, 2);
                tmp_buff.putChar(0, full_ehog_data.strobData[i].time); str.write(tmp_buff.array(), 0, 2);
            }

            // Exactly 256 samples are written for the plot here, and later 256 for the envelope.
            // Shorter arrays throw, and the method returns false.
            for (i = 0; i < 256; i++) {
                tmp_buff.putChar(0, full_ehog_data.ehogram[i]); str.write(tmp_buff.array(), 0, 2);
            }
            str.write(full_ehog_data.batarey);

            // The envelope's enabled flag is written even when the envelope is off, and its 256
            // samples follow either way, so the record size stays fixed.
            tmp_buff.put(0, (byte)(ehog_envel.enabled ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);

            for (i = 0; i < 256; i++) {
                tmp_buff.putChar(0, ehog_envel.ehogram[i]); str.write(tmp_buff.array(), 0, 2);
            }

            PutStringToStream(str, save_res_props.defectoskopist_name, tmp_buff);
            PutStringToStream(str, save_res_props.test_obj_name, tmp_buff);
            PutStringToStream(str, dev_par.probe_name, tmp_buff);
            PutStringToStream(str, dev_par.setting_name, tmp_buff);


            // запись индикаторов
            tmp_buff.put(0, (byte)(ind_props.ShowGateAmpl ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);
            // The seven indicator flags take one byte each, in this fixed order. ShowDACAmplDb,
            // which PrintToFile also reads, is not stored.
            tmp_buff.put(0, (byte)(ind_props.ShowGateAmplDb ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);
            tmp_buff.put(0, (byte)(ind_props.ShowTimeAndBeam ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);
            tmp_buff.put(0, (byte)(ind_props.ShowYcoord ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);
            tmp_buff.put(0, (byte)(ind_props.ShowXcoord ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);
            tmp_buff.put(0, (byte)(ind_props.ShowDeltaTimeCoord ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);
            tmp_buff.put(0, (byte)(ind_props.OtherTimeAndBeam ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);


            // запись локации
            tmp_buff.put(0, (byte)(location.location_set ? 1 : 0)); str.write(tmp_buff.array(), 0, 1);

            // Latitude and longitude need an 8-byte buffer, also little-endian. Both are written
            // even when location_set is false, so the layout does not change.
            ByteBuffer tmp_buff_double = ByteBuffer.allocate(8);
            tmp_buff_double.order(ByteOrder.LITTLE_ENDIAN);
            tmp_buff_double.putDouble(0, location.latitude); str.write(tmp_buff_double.array());
            tmp_buff_double.putDouble(0, location.longitude); str.write(tmp_buff_double.array());

            tmp_buff.putFloat(0, location.accuracy); str.write(tmp_buff.array());
            tmp_buff.putInt(0, location.satellite); str.write(tmp_buff.array());

            // Control records are written only when both are present, matching the version chosen
            // above. If only one is present, neither is written and the version stays 4.
            if (ci != null && cpi != null) {
                ci.ToArrayStream(str);
                cpi.ToArrayStream(str);
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }



    /**
     * Draws the report page, builds the PNG, and writes it to out_file. The return value reports
     * only the PNG and file stage: if parameter serialization fails, the file is still written,
     * just without the parameter chunk. Exceptions thrown while drawing, such as from a null
     * device_name, ci fields or a bad array index, are not caught and reach the caller.
     */
    public static boolean PrintToFile(
            File out_file,
            Resources res,
            String date_str,
            String time_str,
            String device_name,
            DeviceParams dev_par,
            EhogramProperties osc_par,
            boolean vrch_relative_mode,
            EhogramData full_ehog_data,
            EhogramEnvel ehog_envel,
            DGSPlotData dgs_plot_data[],
            SaveResultProperties save_res_props,
            IndicatorProperties ind_props,
            DeviceParams bluetoothDeviceI,
            DGSCalculator dgs_base,
            LocationProcessor.CurrLocation location,
            ControllingInfo ci,
            ControllingPointInfo cpi
    )
    {
        Canvas canvas;
        Paint p = new Paint();
        String text;


        // The device number is taken from the text after the last underscore: "VG_123" gives
        // "123". A name whose only underscore is at index 0, such as "_5", is kept whole. An empty
        // name gives "0".
        String device_num;
        if (device_name.isEmpty()) device_num = "0";
        else {
            int ii = device_name.lastIndexOf("_");
            if (ii > 0) device_num = device_name.substring(ii + 1);
            else device_num = device_name;
        }

        // The page is 1338 by 2024 pixels. The plot takes the upper part, at width by height/2,
        // which is 1338 by 1012, starting right after the header lines.
        int width = 1338;
        int height = 2024;


        // ARGB_8888 uses 4 bytes per pixel, so this page holds about 10.8 MB until the method
        // returns.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bmp);
        // A density of 0 means drawing is not scaled, so text sizes and coordinates are raw pixels
        // on this canvas.
        canvas.setDensity(0);

        canvas.drawColor(Color.WHITE);
        p.setARGB(255, 0, 0, 0);
        p.setAntiAlias(true);

        p.setTextSize(header_text_size);
        p.setTextAlign(Paint.Align.CENTER);
        // yy is the baseline of the current text line. Every block below adds line_height steps to
        // it, so inserting a line pushes everything below it down.
        int yy = header_line_height;
        // A plain header is used unless both control records are present, and then the report
        // number is shown. A positive point_number adds the point before the report number; zero
        // or negative leaves it out.
        if ((ci == null) || (cpi == null)) {
            text = res.getString(R.string.print_header);
            canvas.drawText(text, width / 2, yy, p);
        }
        else {
            if (cpi.point_number > 0) text = res.getString(R.string.print_header_report_p1) + " " + cpi.point_number + " " + res.getString(R.string.print_header_report_p2) + " " + ci.report_num;
            else text = res.getString(R.string.print_header_report) + " " + ci.report_num;
            canvas.drawText(text, width / 2, yy, p);
        }
        // The header is followed by a gap of two text lines. The date line then has three fields
        // on one baseline: left, centered and right-aligned.
        yy += 2 * line_height;

        p.setTextSize(text_size);
        p.setTextAlign(Paint.Align.LEFT);
        // Without a private key, the page is labelled as an example, and the signature chunk later
        // holds no signature.
        if (bluetoothDeviceI.privateKey == null) {
            text = res.getString(R.string.print_example_protocol);
            canvas.drawText(text, 0, yy, p);
        }
        else {
            text = res.getString(R.string.print_device_name) + " " + device_num;
            canvas.drawText(text, 0, yy, p);
        }
        p.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(date_str, width / 2, yy, p);
        p.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(time_str, width, yy, p);


        int col_width;
        // With control records, two lines show the test object, quality level, pipeline, weld
        // number and kilometrage. Each field is drawn only if it is non-empty, so gaps can appear.
        // Without them, one line shows the test object name from save_res_props.
        if ((ci != null) && (cpi != null)) {
            yy += line_height;

            if (!ci.tested_object.isEmpty()) {
                p.setTextAlign(Paint.Align.LEFT);
                text = res.getString(R.string.print_test_object) + " " + ci.tested_object;
                canvas.drawText(text, 0, yy, p);
            }
            if (!ci.quality_level.isEmpty()) {
                p.setTextAlign(Paint.Align.CENTER);
                text = res.getString(R.string.contr_scen_quality_level_deskr) + ": " + ci.quality_level;
                canvas.drawText(text, width / 2, yy, p);
            }
            if (!ci.pipeline_name.isEmpty()) {
                p.setTextAlign(Paint.Align.RIGHT);
                text = res.getString(R.string.contr_scen_pipeline_name_deskr) + ": " + ci.pipeline_name;
                canvas.drawText(text, width, yy, p);
            }

            yy += line_height;

            if (!ci.weld_id_number.isEmpty()) {
                p.setTextAlign(Paint.Align.LEFT);
                text = res.getString(R.string.print_weld_number) + " " + ci.weld_id_number;
                canvas.drawText(text, 0, yy, p);
            }

            if (!ci.kilometrage.isEmpty()) {
                p.setTextAlign(Paint.Align.RIGHT);
                text = res.getString(R.string.contr_scen_kilometrage_deskr) + ": " + ci.kilometrage;
                canvas.drawText(text, width, yy, p);
            }
        }
        else {
            yy += line_height;

            p.setTextAlign(Paint.Align.LEFT);
            text = res.getString(R.string.print_test_object) + " " + save_res_props.test_obj_name;
            canvas.drawText(text, 0, yy, p);
        }

        // The coordinates share the line just drawn, right-aligned. With control records that is
        // the weld and kilometrage line, where they can overlap the kilometrage text.
        if ((location != null) && (location.location_set)) {
            text = String.format(Locale.US, "WGS-84 %.8f, %.8f", location.latitude, location.longitude);
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, width, yy, p);
        }

        yy += line_height;


        // A separate properties object scales the plot by 1.4 for print, so the on-screen osc_par
        // is left unchanged.
        EhogramProperties plot_props = new EhogramProperties();
        plot_props.row_number = osc_par.row_number;
        plot_props.column_number = osc_par.column_number;
        plot_props.oscillogram_width = osc_par.oscillogram_width;
        plot_props.SetScalingIndex(1.4f);

        EhogrammPlotter plotter = new EhogrammPlotter();
        plotter.s_mks = res.getString(R.string.s_mks);
        plotter.s_mm = res.getString(R.string.s_mm);
        plotter.s_mm2 = res.getString(R.string.s_mm2);
        plotter.s_dB = res.getString(R.string.s_dB);
        plotter.SetOscProperties(plot_props);
        // The plotter gets the full page width and half the page height. After drawing, its bitmap
        // is copied onto the page at yy and then released with clear().
        plotter.SetBitmapSize(width, height / 2);
        plotter.vrch_relative_mode = vrch_relative_mode;
        plotter.PlotEhogaram(dev_par, full_ehog_data, ehog_envel, dgs_plot_data, null);
        canvas.drawBitmap(plotter.bitmap, 0, yy, null);
        plotter.clear();

        // The text below the plot starts height/2, which is 1012 px, under the top of the plot.
        yy += height / 2;

        int columns_label_x_positions[] = new int[3];
        // All settings come from the current tact and receiver pair chosen by curr_tact and
        // curr_us. An index outside the arrays throws here, before anything is saved.
        DeviceParams.par_us_t us_pars = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];


        // Three fixed columns start at x = 0, 432 and 864. Labels that are wider than 432 px run
        // into the next column.
        col_width = 432;

        columns_label_x_positions[0] = 0;
        for (int jj = 1; jj < 3; jj++) columns_label_x_positions[jj] = columns_label_x_positions[jj - 1] + col_width;

        p.setTextAlign(Paint.Align.LEFT);

        yy += 2 * line_height;
        text = res.getString(R.string.print_device_settings);
        canvas.drawText(text, columns_label_x_positions[0], yy, p);
        text = res.getString(R.string.s_number) + " " + Integer.toString(dev_par.par_dop.curr_nparam + 1) + " '" + dev_par.setting_name + "'";
        canvas.drawText(text, columns_label_x_positions[1], yy, p);

        yy += line_height;
        text = res.getString(R.string.print_generator_chanal) + "  " + Integer.toString(dev_par.par_dop.curr_gen + 1);
        canvas.drawText(text, columns_label_x_positions[0], yy, p);
        // The pulse length is scaled by 12.5 and rounded half up by adding 0.5 before truncating.
        // For example, len_imp 3 gives 37.5 + 0.5 = 38.
        text = res.getString(R.string.print_impulse_duration) + "  " + Integer.toString((int)(dev_par.par_trk.takts[dev_par.par_dop.curr_tact].gens[dev_par.par_dop.curr_gen].len_imp * 12.5f + 0.5f)) + " " + res.getString(R.string.s_ns);
        canvas.drawText(text, columns_label_x_positions[1], yy, p);
        String[] voltage_list = res.getStringArray(R.array.voltage_list);
        // The voltage label is looked up in the voltage_list array, at the position PowerVolToPos
        // returns for pow_vol.
        text = res.getString(R.string.print_generator_voltage) + "  " + voltage_list[GeneratorProperties.PowerVolToPos(dev_par.par_trk.pow_vol)];
        canvas.drawText(text, columns_label_x_positions[2], yy, p);

        yy += 2 * line_height;
        text = res.getString(R.string.print_receiving_chanal) + "  " + Integer.toString(dev_par.par_dop.curr_us + 1);
        canvas.drawText(text, columns_label_x_positions[0], yy, p);
        text = res.getString(R.string.print_gain) + "  " + Integer.toString(us_pars.kus) + " " + res.getString(R.string.s_dB);
        canvas.drawText(text, columns_label_x_positions[1], yy, p);
        // The scan range is shown in the unit of axis_x_mode. Mode 0 is time, mode 1 is Y scaled
        // by cos, and mode 2 is X scaled by sin, less the x offset. For modes 1 and 2, a zero
        // cosine or sine prints "?" instead of numbers. Any other mode prints nothing in this
        // column.
        switch(dev_par.par_dop.axis_x_mode) {
            case 0:
                float delay = (dev_par.par_dop.curr_begr - us_pars.t_pr * 0.2f);
                delay *= 0.1f;
                float width_pr = (dev_par.par_dop.curr_endr - us_pars.t_pr * 0.2f);
                width_pr *= 0.1f;
                // When rej_osc is 0, the end is fixed at 256 samples of 0.025 after the start.
                // With begr 100 and t_pr 250, the start is (100 - 50) * 0.1 = 5.0 and the end is
                // 5.0 + 6.4 = 11.4.
                if (dev_par.par_dop.rej_osc == 0) width_pr = delay + 0.025f * 256;
                text = res.getString(R.string.print_scaning) + "  " + String.format(Locale.US, "%.1f ... %.1f", delay, width_pr) + " " + res.getString(R.string.s_mks);
                canvas.drawText(text, columns_label_x_positions[2], yy, p);
                break;
            case 1:
                if (dev_par.curr_cos_alpha == 0) {
                    text = res.getString(R.string.print_scaning_along) + " Y   ? " + res.getString(R.string.s_mm);
                    canvas.drawText(text, columns_label_x_positions[2], yy, p);
                } else {
                    // The begin value is computed as cos*0.1 × (begr*0.5 − t_pr*0.1) × 0.001 × cc.
                    // With cos 10, begr 200, t_pr 0 and cc 3200, that is 1 × 100 × 0.001 × 3200 =
                    // 320.
                    delay = (dev_par.curr_cos_alpha * 0.1f) * (dev_par.par_dop.curr_begr * 0.5f - us_pars.t_pr * 0.1f);
                    delay *= 0.001f;
                    delay *= us_pars.cc;
                    width_pr = (dev_par.curr_cos_alpha * 0.1f) * (dev_par.par_dop.curr_endr * 0.5f - us_pars.t_pr * 0.1f);
                    width_pr *= 0.001f;
                    width_pr *= us_pars.cc;
                    if (dev_par.par_dop.rej_osc == 0) width_pr = delay + (dev_par.curr_cos_alpha * 0.1f) * 0.5f * 0.025f * 256 * 0.001f * us_pars.cc;
                    text = res.getString(R.string.print_scaning_along) + " Y  " + String.format(Locale.US, "%.1f ... %.1f", delay, width_pr) + " " + res.getString(R.string.s_mm);
                    canvas.drawText(text, columns_label_x_positions[2], yy, p);
                }
                break;
            case 2:
                if (dev_par.curr_sin_alpha == 0) {
                    text = res.getString(R.string.print_scaning_along) + " X   ? " + res.getString(R.string.s_mm);
                    canvas.drawText(text, columns_label_x_positions[2], yy, p);
                }
                else {
                    delay = (dev_par.curr_sin_alpha * 0.1f) * (dev_par.par_dop.curr_begr * 0.5f - us_pars.t_pr * 0.1f);
                    delay *= 0.001f;
                    delay *= us_pars.cc;
                    // Only in X mode is the probe offset, x_offs × 0.1, subtracted from both ends
                    // of the range.
                    delay -= us_pars.x_offs * 0.1f;
                    width_pr = (dev_par.curr_sin_alpha * 0.1f) * (dev_par.par_dop.curr_endr * 0.5f - us_pars.t_pr * 0.1f);
                    width_pr *= 0.001f;
                    width_pr *= us_pars.cc;
                    width_pr -= us_pars.x_offs * 0.1f;
                    if (dev_par.par_dop.rej_osc == 0) width_pr = delay + (dev_par.curr_sin_alpha * 0.1f) * 0.5f * 0.025f * 256 * 0.001f * us_pars.cc;
                    text = res.getString(R.string.print_scaning_along) + " X  " + String.format(Locale.US, "%.1f ... %.1f", delay, width_pr) + " " + res.getString(R.string.s_mm);
                    canvas.drawText(text, columns_label_x_positions[2], yy, p);
                }
                break;
        }

        yy += line_height;
        // When rej_osc is 0, an extra line is printed. The gate and DGS sections below are also
        // skipped, because they require rej_osc 1.
        if (dev_par.par_dop.rej_osc == 0) {
            text = res.getString(R.string.print_signal_undetected);
            canvas.drawText(text, columns_label_x_positions[0], yy, p);
            yy += line_height;
        }

        if (us_pars.vrch.on_vrch == 1) {


            if (dev_par.curr_cos_alpha == 0) {
                text = res.getString(R.string.print_TVG) + " " + "? " + res.getString(R.string.s_dB) + " " + res.getString(R.string.print_TVG_at) + " ?" + " " + res.getString(R.string.s_mm);
                canvas.drawText(text, columns_label_x_positions[0], yy, p);
                yy += line_height;
            }
            else {
                text = res.getString(R.string.print_TVG);
                canvas.drawText(text, columns_label_x_positions[0], yy, p); yy += line_height;

                // Only the first four TVG points share a line. Every later point goes on a second
                // line, however many there are.
                int max_count_on_line = 4;

                // If num_p is 0, last_val is -1, so the loop is skipped and only the indented
                // blank line is drawn. With exactly four points, that line is drawn after the
                // break and contains only the indent.
                int last_val = us_pars.vrch.num_p - 1;
                String first_str = "        "; text = first_str;
                // Each point's time is turned into a distance as cos × ((time + 4) × 0.5 − t_pr ×
                // 0.01) × 0.001 × cc. It is printed next to that point's gain.
                for (int jj = 0; jj <= last_val; jj++) {
                    float delay = dev_par.curr_cos_alpha * ((us_pars.vrch.time[jj] + 4) * 0.5f - us_pars.t_pr * 0.01f);
                    delay *= 0.001f;
                    delay *= us_pars.cc;

                    int kus = us_pars.vrch.kus[jj];
                    text += Integer.toString(kus) + " " + res.getString(R.string.s_dB) + " " + res.getString(R.string.print_TVG_at) + " " + String.format(Locale.US, "%.1f", delay) + " " + res.getString(R.string.s_mm);
                    if (jj != last_val) text += ", ";
                    // перенос строки только после первых четырёх точек
                    if (jj == max_count_on_line - 1) {
                        canvas.drawText(text, columns_label_x_positions[0], yy, p); yy += line_height;
                        text = first_str;
                    }
                }
                // This flushes the last line, or the only line when there are fewer than four
                // points.
                canvas.drawText(text, columns_label_x_positions[0], yy, p); yy += line_height;
            }
        }

        yy += line_height;

        text = res.getString(R.string.print_probe) + "  " + dev_par.probe_name;
        canvas.drawText(text, columns_label_x_positions[0], yy, p);
        // The angle and prism time are stored as fixed-point values. alpha is in tenths, so 450
        // prints 45.0, and t_pr is in hundredths, so 250 prints 2.50.
        text = res.getString(R.string.print_probe_angle) + "  " + String.format(Locale.US, "%.1f", us_pars.alpha * 0.1f) + res.getString(R.string.s_degree);
        canvas.drawText(text, columns_label_x_positions[1], yy, p);
        text = res.getString(R.string.print_probe_t_prizm) + "  " + String.format(Locale.US, "%.2f", us_pars.t_pr * 0.01f) + " " + res.getString(R.string.s_mks);
        canvas.drawText(text, columns_label_x_positions[2], yy, p);
        yy += line_height;

        text = res.getString(R.string.print_object_c_sound) + "  " + Integer.toString(us_pars.cc) + " " + res.getString(R.string.print_object_c_sound_unit);
        canvas.drawText(text, columns_label_x_positions[0], yy, p);
        text = res.getString(R.string.print_probe_x_offset) + "  " + String.format(Locale.US, "%.1f", us_pars.x_offs * 0.1f) + " " + res.getString(R.string.s_mm);
        canvas.drawText(text, columns_label_x_positions[2], yy, p);

        // When the thickness flag is set, the thickness line is added here, and later the readings
        // fold depth by that thickness.
        boolean thick_on = false;
        if (dev_par.par_dop.thick.on_thick == 1) thick_on = true;

        if (thick_on) {
            yy += line_height;
            text = res.getString(R.string.print_object_thick) + "  " + String.format(Locale.US, "%.1f", dev_par.par_dop.thick.thick_val * 0.1f) + " " + res.getString(R.string.s_mm);
            canvas.drawText(text, columns_label_x_positions[0], yy, p);
        }
        yy += line_height;

        // If bit 0x02 of on_strb_link is set, the page uses thickness-gate mode: it uses only
        // strb[0] and lists up to four signals. If the bit is clear, it lists each of num_strb
        // gates with its own readings.
        boolean link_strob[] = new boolean[1];
        link_strob[0] = true;
        if ((us_pars.on_strb_link & 0x02) != 0) link_strob[0] = false;

        // вывод стробов

        boolean has_dgs = false;

        // The DGS line needs all of: rej_osc 1, bit 0x04 in par_version, DGS switched on, and DGS
        // calibrated. has_dgs set here also enables the area estimate for each gate below.
        if (dev_par.par_dop.rej_osc == 1) {
            if (((dev_par.par_version & 0x04) != 0) && (dev_par.par_dop.dgs.dgs_on == 1) && (dev_par.par_dop.dgs.dgs_calibrated == 1)) {
                has_dgs = true;

                text = res.getString(R.string.DGS) + ": ";

                DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;



                // без break: после SO2 добавляется и V2
                switch (dgs_par.mode) {
                    case 1:
                    case 3:
                        text += res.getString(R.string.print_DGS_calibr_SO2);
                    case 2:
                    case 4:
                        text += res.getString(R.string.print_DGS_calibr_V2);
                }

                // The reference level is the negative gain minus the value AmplValue gives for the
                // stored value and power. The result is printed to one decimal place.
                double curr_dB = -us_pars.kus - AmplValue.GetPowFromValPow(dgs_par.reffer_Val, -dgs_par.reffer_Pow);

                text += " " + String.format(Locale.US, "%.1f", curr_dB) + " " + res.getString(R.string.s_dB) + ", ";
                text += "F " + String.format(Locale.US, "%.1f", dgs_par.probe_freq * 0.1f) + " " + res.getString(R.string.s_mhz) + ", ";

                // When probe_set_diam is 1, the probe is given by diameter and the D label is
                // used. Any other value uses the area form with the S label.
                if (dgs_par.probe_set_diam != 1) {
                    // дискретный набор диаметров
                    text += "S" + res.getString(R.string.s_probe_sh_name) + " " + String.format(Locale.US, "%.1f", dgs_par.probe_S * 0.1f) + " " + res.getString(R.string.s_mm2) + ", ";
                }
                else {
                    // изменяемый диаметр
                    text += "D" + res.getString(R.string.s_probe_sh_name) + " " + String.format(Locale.US, "%.1f", dgs_par.probe_diam * 0.1f) + " " + res.getString(R.string.s_mm) + ", ";
                }

                // KMM is stored in units of 0.0001, so 125 prints 0.0125. The extra reduction is
                // added only when it is positive, and is shown as a negative value in tenths.
                text += "K " + String.format(Locale.US, "%.4f", dgs_par.KMM * 0.0001f) + " " + res.getString(R.string.s_dB_per_mm);

                if (dgs_par.extra_db > 0) {
                    text += ", -" + String.format(Locale.US, "%.1f", dgs_par.extra_db * 0.1f) + " " + res.getString(R.string.s_dB);
                }

                canvas.drawText(text, columns_label_x_positions[0], yy, p);
                yy += line_height;
            }
        }

        // gates_cnt starts at 1 and is replaced by num_strb in linked mode. It is only used to
        // bound the gate loop.
        int gates_cnt = 1;

        if (dev_par.par_dop.rej_osc == 1) {
            yy += line_height;

            float delay;
            float width_pr;
            if (link_strob[0]) {
                gates_cnt = us_pars.num_strb;
                for (int jj = 0; jj < gates_cnt; jj++)
                {
                    // The line first gets "?" placeholders for begin and width. They are replaced
                    // only when the axis mode is 0, or when the needed cos or sin is non-zero, so
                    // an unusable angle keeps the "?" values.
                    text = res.getString(R.string.print_gate);
                    if (us_pars.num_strb > 1) text += " " + Integer.toString(jj + 1) + ": ";
                    else text += ": ";
                    text += res.getString(R.string.print_begin) + " " + "? " + res.getString(R.string.s_mm) + ", ";
                    text += res.getString(R.string.print_width) + " " + "? " + res.getString(R.string.s_mm) + ", ";

                    // The gate begin and width are converted the same way as the scan range above.
                    // Width uses a factor of 0.05 instead of 0.5 × 0.1, and in X mode only the
                    // begin has the probe offset subtracted.
                    switch(dev_par.par_dop.axis_x_mode) {
                        case 0:
                        {
                            delay = (us_pars.strb[jj].beg - us_pars.t_pr * 0.2f);
                            delay *= 0.1f;
                            width_pr = us_pars.strb[jj].len * 0.1f;
                            text = res.getString(R.string.print_gate);
                            if (us_pars.num_strb > 1) text += " " + Integer.toString(jj + 1) + ": ";
                            else text += ": ";
                            text += res.getString(R.string.print_begin) + " " + String.format(Locale.US, "%.1f", delay) + " " + res.getString(R.string.s_mks) + ", ";
                            text += res.getString(R.string.print_width) + " " + String.format(Locale.US, "%.1f", width_pr) + " " + res.getString(R.string.s_mks) + ", ";
                            break;
                        }
                        case 1:
                        {
                            if (dev_par.curr_cos_alpha != 0) {
                                delay = (dev_par.curr_cos_alpha * 0.1f) * (us_pars.strb[jj].beg * 0.5f - us_pars.t_pr * 0.1f);
                                delay *= 0.001f;
                                delay *= us_pars.cc;
                                width_pr = (dev_par.curr_cos_alpha * 0.05f) * us_pars.strb[jj].len;
                                width_pr *= 0.001f;
                                width_pr *= us_pars.cc;
                                text = res.getString(R.string.print_gate);
                                if (us_pars.num_strb > 1) text += " " + Integer.toString(jj + 1) + ": ";
                                else text += ": ";
                                text += res.getString(R.string.print_begin) + " " + String.format(Locale.US, "%.1f", delay) + " " + res.getString(R.string.s_mm) + ", ";
                                text += res.getString(R.string.print_width) + " " + String.format(Locale.US, "%.1f", width_pr) + " " + res.getString(R.string.s_mm) + ", ";
                            }
                            break;
                        }
                        case 2:
                        {
                            if (dev_par.curr_sin_alpha != 0) {
                                delay = (dev_par.curr_sin_alpha * 0.1f) * (us_pars.strb[jj].beg * 0.5f - us_pars.t_pr * 0.1f);
                                delay *= 0.001f;
                                delay *= us_pars.cc;
                                delay -= us_pars.x_offs * 0.1f;
                                width_pr = (dev_par.curr_sin_alpha * 0.05f) * us_pars.strb[jj].len;
                                width_pr *= 0.001f;
                                width_pr *= us_pars.cc;
                                text = res.getString(R.string.print_gate);
                                if (us_pars.num_strb > 1) text += " " + Integer.toString(jj + 1) + ": ";
                                else text += ": ";
                                text += res.getString(R.string.print_begin) + " " + String.format(Locale.US, "%.1f", delay) + " " + res.getString(R.string.s_mm) + ", ";
                                text += res.getString(R.string.print_width) + " " + String.format(Locale.US, "%.1f", width_pr) + " " + res.getString(R.string.s_mm) + ", ";
                            }
                            break;
                        }
                    }

                    // delay is reused here as the measured signal time, time × 0.0125. The DGS
                    // area lookup below needs it.
                    delay = full_ehog_data.strobData[jj].time * 0.0125f;

                    // The level is stored from 0 to 255 and printed as a percentage. 255 is
                    // written as "100" to avoid a rounding artifact, and 128 prints 50.2.
                    int lvl = us_pars.strb[jj].por;
                    String lvl_str;
                    if (lvl == 255) lvl_str = "100";
                    else lvl_str = String.format(Locale.US, "%.1f", lvl / 2.55f);
                    text += res.getString(R.string.print_level) + " " + lvl_str + res.getString(R.string.s_persent) + " ";

                    // down_up 0 marks a gate that triggers when the signal exceeds the level. Any
                    // other value marks one that triggers when the signal is lost.
                    if (us_pars.strb[jj].down_up == 0) text += res.getString(R.string.print_gate_excess);
                    else text += res.getString(R.string.print_gate_signal_loss);

                    // The equivalent area is shown only when DGS is calibrated and the
                    // ShowDACAmplDb indicator is on.
                    if ((has_dgs) && (ind_props.ShowDACAmplDb)) {
                        text += ",  ";
                        // Gain is removed from the amplitude before the lookup: mult =
                        // 10^(−kus/20), and the amplitude is divided by 255. With kus 20 and ampl
                        // 255, this gives 0.1 × 1 = 0.1.
                        double mult = Math.pow(10, -0.05 * us_pars.kus);
                        double ampl = mult * full_ehog_data.strobData[jj].ampl / 255;
                        double area = dgs_base.AmplTable.CalcAreaForAmpl(ampl, delay);
                        // The lookup's negative results select the printed text. -1 prints "?", -2
                        // and -3 print the outside message, -5 prints below the table minimum, and
                        // -6 prints above the maximum. Any other non-positive value also prints
                        // "?".
                        if (area == -1) {
                            text += res.getString(R.string.s_area_DGS_is) + " ?";
                        } else if ((area == -2) || (area == -3)) {
                            text += res.getString(R.string.print_DGS_outside);
                        } else if (area == -5) {
                            text += res.getString(R.string.s_area_DGS_is) + " < " + String.format(Locale.US, " %.1f ", dgs_base.AmplTable.GetMinArea(delay)) + " " + res.getString(R.string.s_mm2);
                        } else if (area == -6) {
                            text += res.getString(R.string.s_area_DGS_is) + " > " + String.format(Locale.US, " %.1f ", dgs_base.AmplTable.GetMaxArea(delay)) + " " + res.getString(R.string.s_mm2);
                        } else if (area > 0) {
                            // An amplitude of 255 or more means the signal is at full scale, so
                            // the area is only a lower bound and is printed with ">".
                            if (full_ehog_data.strobData[jj].ampl >= 255) text += res.getString(R.string.s_area_DGS_is) + " > " + String.format(Locale.US, " %.1f ", area) + " " + res.getString(R.string.s_mm2);
                            else text += res.getString(R.string.s_area_DGS_is) + " " + String.format(Locale.US, " %.1f ", area) + " " + res.getString(R.string.s_mm2);
                        } else
                            text += res.getString(R.string.s_area_DGS_is) + " ?";
                    }


                    // Each gate gets its own line, so several gates move the following sections
                    // down by one line each.
                    canvas.drawText(text, columns_label_x_positions[0], yy, p);
                    yy += line_height;
                }
            }
            else {
                // In thickness-gate mode there is one line for strb[0]. It has the same
                // placeholders and conversions as the linked loop, but no trigger direction and no
                // DGS area.
                text = res.getString(R.string.s_thick_gate);
                text += ": ";
                text += res.getString(R.string.print_begin) + " " + "? " + res.getString(R.string.s_mm) + ", ";
                text += res.getString(R.string.print_width) + " " + "? " + res.getString(R.string.s_mm) + ", ";
                DeviceParams.par_strb_t strb = us_pars.strb[0];
                switch(dev_par.par_dop.axis_x_mode) {
                    case 0:
                    {
                        delay = (strb.beg - us_pars.t_pr * 0.2f);
                        delay *= 0.1f;
                        width_pr = strb.len * 0.1f;
                        text = res.getString(R.string.s_thick_gate);
                        text += ": ";
                        text += res.getString(R.string.print_begin) + " " + String.format(Locale.US, "%.1f", delay) + " " + res.getString(R.string.s_mks) + ", ";
                        text += res.getString(R.string.print_width) + " " + String.format(Locale.US, "%.1f", width_pr) + " " + res.getString(R.string.s_mks) + ", ";
                        break;
                    }
                    case 1:
                    {
                        if (dev_par.curr_cos_alpha != 0) {
                            delay = (dev_par.curr_cos_alpha * 0.1f) * (strb.beg * 0.5f - us_pars.t_pr * 0.1f);
                            delay *= 0.001f;
                            delay *= us_pars.cc;
                            width_pr = (dev_par.curr_cos_alpha * 0.05f) * strb.len;
                            width_pr *= 0.001f;
                            width_pr *= us_pars.cc;
                            text = res.getString(R.string.s_thick_gate);
                            text += ": ";
                            text += res.getString(R.string.print_begin) + " " + String.format(Locale.US, "%.1f", delay) + " " + res.getString(R.string.s_mm) + ", ";
                            text += res.getString(R.string.print_width) + " " + String.format(Locale.US, "%.1f", width_pr) + " " + res.getString(R.string.s_mm) + ", ";
                        }
                        break;
                    }
                    case 2:
                    {
                        if (dev_par.curr_sin_alpha != 0) {
                            delay = (dev_par.curr_sin_alpha * 0.1f) * (strb.beg * 0.5f - us_pars.t_pr * 0.1f);
                            delay *= 0.001f;
                            delay *= us_pars.cc;
                            delay -= us_pars.x_offs * 0.1f;
                            width_pr = (dev_par.curr_sin_alpha * 0.05f) * strb.len;
                            width_pr *= 0.001f;
                            width_pr *= us_pars.cc;
                            text = res.getString(R.string.s_thick_gate);
                            text += ": ";
                            text += res.getString(R.string.print_begin) + " " + String.format(Locale.US, "%.1f", delay) + " " + res.getString(R.string.s_mm) + ", ";
                            text += res.getString(R.string.print_width) + " " + String.format(Locale.US, "%.1f", width_pr) + " " + res.getString(R.string.s_mm) + ", ";
                        }
                        break;
                    }
                }

                // The same level rule applies here: 255 prints "100", and other values print
                // value/2.55 to one decimal place.
                int lvl = strb.por;
                String lvl_str;
                if (lvl == 255) lvl_str = "100";
                else lvl_str = String.format(Locale.US, "%.1f", lvl / 2.55f);
                text += res.getString(R.string.print_level) + " " + lvl_str + res.getString(R.string.s_persent) + " ";


                canvas.drawText(text, columns_label_x_positions[0], yy, p);

                yy += line_height;
            }
        }

        // has_dgs is made true again here without needing calibration. This lets the readings
        // below show time and coordinates even below the gate level.
        yy += line_height;

        if (((dev_par.par_version & 0x04) != 0) && (dev_par.par_dop.dgs.dgs_on == 1)) has_dgs = true;

        // вывод показаний по стробам
        if ((dev_par.par_dop.rej_osc == 1) && (ind_props.ShowGateAmpl || ind_props.ShowGateAmplDb || ind_props.ShowTimeAndBeam || ind_props.ShowYcoord || ind_props.ShowXcoord || thick_on)) {
            // In linked mode, each gate gets one line of readings. Each reading adds text that
            // ends in ", ", and those two characters are cut before drawing.
            if (link_strob[0]) {
                for (int jj = 0; jj < us_pars.num_strb; jj++) {
                    text = res.getString(R.string.print_gate);
                    if (us_pars.num_strb > 1) text += " " + Integer.toString(jj + 1) + ": ";
                    else text += ": ";

                    // ampl is a char from 0 to 255. It is compared with the gate level por, so one
                    // raw sample count serves both.
                    char ampl = full_ehog_data.strobData[jj].ampl;
                    boolean has_data = false;
                    if (ind_props.ShowGateAmpl) {
                        text += res.getString(R.string.print_amplitude) + " ";
                        if (ampl == 255) text += "100%, ";
                        else text += String.format(Locale.US, "%.1f", ampl / 2.55f) + "%, ";
                        has_data = true;
                    }
                    // The excess over the level is 20·log10(ampl/por). A level of 0 counts as 1 to
                    // avoid dividing by zero. ampl 200 with por 100 gives +6.0; ampl 50 gives
                    // -6.0. Values of 10 dB or more print as whole numbers truncated toward zero,
                    // so -12.7 prints -12.
                    if (ind_props.ShowGateAmplDb && (ampl != 0)) {
                        int lvl = us_pars.strb[jj].por;
                        if (lvl == 0) lvl = 1;
                        double db = Math.log10((double) ampl / lvl) * 20;
                        text += res.getString(R.string.print_level_excess) + " ";
                        if (db >= 0) {
                            if (db >= 10) text += String.format(Locale.US, "+%d ", (int) db);
                            else text += String.format(Locale.US, "+%.1f ", db);
                        }
                        else {
                            if (db <= -10) text += String.format(Locale.US, "%d ", (int) db);
                            else text += String.format(Locale.US, "%.1f ", db);
                        }
                        text += " " + res.getString(R.string.s_dB) + ", ";
                        has_data = true;
                    }
                    // Time and coordinates are printed only when the signal is above the gate
                    // level, or when DGS is on.
                    if ((us_pars.strb[jj].por < ampl) || has_dgs) {
                        // The time since entry into the object is the strobe time × 0.0125, minus
                        // the prism delay t_pr × 0.02. A negative result suppresses the time and
                        // beam text.
                        float time = full_ehog_data.strobData[jj].time * 0.0125f - us_pars.t_pr * 0.02f;
                        if (ind_props.ShowTimeAndBeam) {
                            if (dev_par.par_dop.axis_x_mode == 0) {
                                if (time >= 0) {
                                    text += res.getString(R.string.print_signal_time) + " " + String.format(Locale.US, "%.1f", time) + " " + res.getString(R.string.s_mks) + ", ";
                                    has_data = true;
                                }
                            }
                            else if (time >= 0) {
                                text += res.getString(R.string.print_beam) + " " + String.format(Locale.US, "%.1f", time * 0.5f * 0.001f * us_pars.cc) + " " + res.getString(R.string.s_mm) + ", ";
                                has_data = true;
                            }
                        }
                        // The beam path is half the round-trip time × 0.001 × cc. Y is beam × cos,
                        // and X is beam × sin minus the probe offset. Each is printed only if it
                        // is non-negative.
                        float beam = time * 0.5f * 0.001f * us_pars.cc;
                        if (beam >= 0) {
                            if (ind_props.ShowYcoord) {
                                text += String.format(Locale.US, "Y = %.1f ", dev_par.curr_cos_alpha * beam) + res.getString(R.string.s_mm) + ", ";
                                has_data = true;
                            }
                            if (thick_on) {
                                // глубина с учётом отражений от стенок объекта
                                float y = dev_par.curr_cos_alpha * beam;
                                // double_thick is twice the thickness, in the same unit as y. With
                                // thick_val 100, the thickness is 10 and double_thick is 20.
                                float double_thick = dev_par.par_dop.thick.thick_val * 2 * 0.1f;
                                // Depth is y modulo double_thick, mirrored past half of it. y = 27
                                // gives 27 − 20 = 7, which is kept. y = 35 gives 15, which is more
                                // than 10, so the depth is 20 − 15 = 5.
                                float depth = y - (int) (y / double_thick) * double_thick;
                                if (depth > double_thick / 2.0f) depth = double_thick - depth;
                                text += res.getString(R.string.s_depth_is) + String.format(Locale.US, " %.1f ", depth) + res.getString(R.string.s_mm) + ", ";
                                has_data = true;
                            }
                        }
                        if (ind_props.ShowXcoord) {
                            float x = beam * dev_par.curr_sin_alpha - us_pars.x_offs * 0.1f;
                            if (x >= 0) {
                                text += String.format(Locale.US, "X = %.1f ", x) + res.getString(R.string.s_mm) + ", ";
                                has_data = true;
                            }
                        }
                    }
                    // A line is drawn only if at least one reading was added. Otherwise no space
                    // is used, and the cut of the trailing ", " would leave the label wrongly
                    // trimmed.
                    if (has_data) {
                        canvas.drawText(text.substring(0, text.length() - 2), columns_label_x_positions[0], yy, p);
                        yy += line_height;
                    }
                }
            }
            else {
                // In thickness-gate mode, up to four signals are listed against strb[0]'s level.
                // The list stops at the first signal below that level.
                DeviceParams.par_strb_t strb = us_pars.strb[0];
                for (int jj = 0; (jj < 4) && (full_ehog_data.strobData[jj].ampl >= strb.por); jj++) {
                    text = res.getString(R.string.print_signal);
                    // Numbers are added only when the second signal also reaches the level. A
                    // single signal is shown without a number.
                    if (full_ehog_data.strobData[1].ampl >= strb.por) text += " " + Integer.toString(jj + 1) + ": ";
                    else text += ": ";

                    char ampl = full_ehog_data.strobData[jj].ampl;
                    boolean has_data = false;
                    if (ind_props.ShowGateAmpl) {
                        text += res.getString(R.string.print_amplitude) + " ";
                        if (ampl == 255) text += "100%, ";
                        else text += String.format(Locale.US, "%.1f", ampl / 2.55f) + "%, ";
                        has_data = true;
                    }
                    if (ind_props.ShowGateAmplDb && (ampl != 0)) {
                        int lvl = strb.por;
                        if (lvl == 0) lvl = 1;
                        double db = Math.log10((double) ampl / lvl) * 20;
                        text += res.getString(R.string.print_level_excess) + " ";
                        if (db >= 0) {
                            if (db >= 10) text += String.format(Locale.US, "+%d ", (int) db);
                            else text += String.format(Locale.US, "+%.1f ", db);
                        }
                        else {
                            if (db <= -10) text += String.format(Locale.US, "%d ", (int) db);
                            else text += String.format(Locale.US, "%.1f ", db);
                        }
                        text += " " + res.getString(R.string.s_dB) + ", ";
                        has_data = true;
                    }
                    // Unlike linked mode, DGS does not unlock time and coordinates here: they need
                    // the amplitude to be strictly above the level.
                    if (strb.por < ampl) {
                        float time = full_ehog_data.strobData[jj].time * 0.0125f - us_pars.t_pr * 0.02f;
                        if (ind_props.ShowTimeAndBeam) {
                            if (dev_par.par_dop.axis_x_mode == 0) {
                                if (time >= 0) {
                                    text += res.getString(R.string.print_signal_time) + " " + String.format(Locale.US, "%.1f", time) + " " + res.getString(R.string.s_mks) + ", ";
                                    has_data = true;
                                }
                            }
                            else if (time >= 0) {
                                text += res.getString(R.string.print_beam) + " " + String.format(Locale.US, "%.1f", time * 0.5f * 0.001f * us_pars.cc) + " " + res.getString(R.string.s_mm) + ", ";
                                has_data = true;
                            }
                        }
                        float beam = time * 0.5f * 0.001f * us_pars.cc;
                        if (beam >= 0) {
                            if (ind_props.ShowYcoord) {
                                text += String.format(Locale.US, "Y = %.1f ", dev_par.curr_cos_alpha * beam) + res.getString(R.string.s_mm) + ", ";
                                has_data = true;
                            }
                            if (thick_on) {
                                // глубина с учётом отражений от стенок объекта
                                float y = dev_par.curr_cos_alpha * beam;
                                float double_thick = dev_par.par_dop.thick.thick_val * 2 * 0.1f;
                                float depth = y - (int) (y / double_thick) * double_thick;
                                if (depth > double_thick / 2.0f) depth = double_thick - depth;
                                text += res.getString(R.string.s_depth_is) + String.format(Locale.US, " %.1f ", depth) + res.getString(R.string.s_mm) + ", ";
                                has_data = true;
                            }
                        }
                        if (ind_props.ShowXcoord) {
                            float x = beam * dev_par.curr_sin_alpha - us_pars.x_offs * 0.1f;
                            if (x >= 0) {
                                text += String.format(Locale.US, "X = %.1f ", x) + res.getString(R.string.s_mm) + ", ";
                                has_data = true;
                            }
                        }
                    }
                    if (has_data) {
                        canvas.drawText(text.substring(0, text.length() - 2), columns_label_x_positions[0], yy, p);
                        yy += line_height;
                    }
                }
            }
        }

        // вывод разницы между стробами 1 и 2 либо толщины
        if (ind_props.ShowDeltaTimeCoord) {
            // In linked mode, the gap between gates 1 and 2 is shown when there are at least two
            // gates and both exceed their levels, or when DGS is on. In thickness-gate mode,
            // ThickCalculator supplies a thickness instead.
            if (link_strob[0]) {
                if ((us_pars.num_strb >= 2) && (((us_pars.strb[0].por < full_ehog_data.strobData[0].ampl) && (us_pars.strb[1].por < full_ehog_data.strobData[1].ampl)) || has_dgs)) {
                    // The gap uses the absolute difference in raw time, so the order of the gates
                    // does not matter. It is then scaled by 0.0125, the same time step as the
                    // other readings.
                    float dt = Math.abs(full_ehog_data.strobData[0].time - full_ehog_data.strobData[1].time) * 0.0125f;
                    switch (dev_par.par_dop.axis_x_mode) {
                        case 0:
                            text = res.getString(R.string.print_gates_1_2_delay) + " " + res.getString(R.string.s_delta) + "t = " + String.format(Locale.US, "%.1f", dt) + " " + res.getString(R.string.s_mks);
                            break;
                        case 1:
                            // Distance modes convert the time gap like the beam: half the time ×
                            // cos or sin × 0.001 × cc. An axis mode outside 0–2 draws an empty
                            // line.
                            text = res.getString(R.string.print_gates_1_2_distance) + " " + res.getString(R.string.s_delta) + "Y = " + String.format(Locale.US, "%.1f", dt * 0.5f * dev_par.curr_cos_alpha * 0.001f * us_pars.cc) + " " + res.getString(R.string.s_mm);
                            break;
                        case 2:
                            text = res.getString(R.string.print_gates_1_2_distance) + " " + res.getString(R.string.s_delta) + "X = " + String.format(Locale.US, "%.1f", dt * 0.5f * dev_par.curr_sin_alpha * 0.001f * us_pars.cc) + " " + res.getString(R.string.s_mm);
                            break;
                        default:
                            text = "";
                            break;
                    }
                    canvas.drawText(text, columns_label_x_positions[0], yy, p);
                    yy += line_height;
                }
            }
            else {
                // The thickness line is drawn only when the calculation reports success. It is
                // preceded by an extra blank line.
                FloatResult thick_res = new FloatResult();
                ThickCalculator.CalculateThick(dev_par, full_ehog_data, thick_res);
                if (thick_res.result) {
                    yy += line_height;
                    text = res.getString(R.string.print_thick) + String.format(Locale.US, " = %.1f ", thick_res.value) + res.getString(R.string.s_mm);
                    canvas.drawText(text, columns_label_x_positions[0], yy, p);
                    yy += line_height;
                }
            }
        }

        yy += line_height;

        // The AWS block needs bit 0x02 of par_version and a calibrated flag. It reads the gate
        // chosen by curr_strob, which must be within the strobData array.
        if ((dev_par.par_version & 0x02) != 0) {
            // вывод данных AWS
            DeviceParams.par_aws_t aws_pars = dev_par.par_dop.aws;
            if (aws_pars.aws_calibrated != 0) {
                // A is the amplitude relative to 127.5, in dB, with the gain added back. ampl 255
                // gives −6.0 + kus. An amplitude of 0 makes log10 negative infinity, so A prints
                // as Infinity.
                double ampl_aws = -Math.log10(full_ehog_data.strobData[dev_par.par_dop.curr_strob].ampl / 127.5) * 20 + us_pars.kus;
                // The beam path is computed as in the readings. Then 25.4 is subtracted and the
                // result scaled by 0.079 to get C.
                float mm_aws = (full_ehog_data.strobData[dev_par.par_dop.curr_strob].time * 0.0125f) - (us_pars.t_pr * 0.02f);
                mm_aws *= 0.5f;
                mm_aws *= 0.001f;
                mm_aws *= us_pars.cc;
                // With a path of 50.8, (50.8 − 25.4) × 0.079 = 2.007. Adding 0.5 gives 2.507,
                // which truncates to C = 2.
                mm_aws -= 25.4f;
                mm_aws *= 0.079f;
                // Rounding is half away from zero. It adds or subtracts 0.5 by sign before the int
                // cast truncates toward zero, so −1.6 becomes −2.
                if (mm_aws >= 0) mm_aws += 0.5f;
                else mm_aws -= 0.5f;
                float B_min = aws_pars.B_level * 0.1f;
                // D is A minus B minus C. B is B_level in tenths, so 200 means 20.0.
                int C = (int) mm_aws;
                double D = ampl_aws - B_min - C;
                text = "AWS:   A = " + String.format(Locale.US, "%.1f", ampl_aws) + " " + res.getString(R.string.s_dB);
                text += "   B = " + String.format(Locale.US, "%.1f", aws_pars.B_level * 0.1f) + " " + res.getString(R.string.s_dB);
                text += "   C = " + Integer.toString(C) + ".0 " + res.getString(R.string.s_dB);
                text += "   D = " + String.format(Locale.US, "%.1f", D) + " " + res.getString(R.string.s_dB);
                canvas.drawText(text, columns_label_x_positions[0], yy, p);
                yy += line_height * 2;
            }
        }


        // Without control records, the page ends with blank lines for a conclusion and a signature
        // next to the operator's name. With them, it prints the flaw figures, laboratory, operator
        // and certificate from ci and cpi.
        if ((ci == null) || (cpi == null)) {
            text = res.getString(R.string.print_summary);
            canvas.drawText(text, columns_label_x_positions[0], yy, p);

            // The underscore runs are long enough to span the second and third columns, starting
            // at x = 432.
            text = "______________________________________________________";
            canvas.drawText(text, columns_label_x_positions[1], yy, p);

            yy += line_height;

            text = "______________________________________________________";
            canvas.drawText(text, columns_label_x_positions[1], yy, p);

            yy += 2 * line_height;

            text = res.getString(R.string.print_defectoskopist);
            canvas.drawText(text, columns_label_x_positions[0], yy, p);

            text = save_res_props.defectoskopist_name;
            canvas.drawText(text, columns_label_x_positions[1], yy, p);


            text = "_____________________";
            canvas.drawText(text, columns_label_x_positions[2], yy, p);
        }
        else {
            text = res.getString(R.string.contr_scen_info_equivalent_area_deskr);
            // The trailing characters of each resource description are cut, 5 here and 4 below,
            // before the value is added. Each of these strings must be at least that long, or
            // substring throws.
            text = text.substring(0, text.length() - 5) + " ";
            text += String.format(Locale.US, "%.2f", cpi.S_eq) + " ";
            text += res.getString(R.string.s_mm2);

            text += "    ";

            text += res.getString(R.string.contr_scen_info_flaw_depth_deskr);
            text = text.substring(0, text.length() - 4) + " ";
            text += String.format(Locale.US, "%.1f", cpi.flaw_depth) + " ";
            text += res.getString(R.string.s_mm);

            text += "    ";

            text += res.getString(R.string.contr_scen_info_flaw_dimension_deskr);
            text = text.substring(0, text.length() - 4) + " ";
            text += String.format(Locale.US, "%.1f", cpi.flaw_dimension) + " ";
            text += res.getString(R.string.s_mm);

            canvas.drawText(text, columns_label_x_positions[0], yy, p);

            text = "";

            // flaw_type indexes flaw_nature_list, but index 0 and any value out of range are left
            // out, so no nature label is printed.
            if ((cpi.flaw_type > 0) && (cpi.flaw_type < res.getStringArray(R.array.flaw_nature_list).length)) {
                text += res.getString(R.string.contr_scen_info_flaw_nature_deskr) + ": ";
                text += res.getStringArray(R.array.flaw_nature_list)[cpi.flaw_type] + "    ";
            }

            text += res.getString(R.string.contr_scen_info_flaw_coordinate_deskr);
            text = text.substring(0, text.length() - 4) + " ";
            text += String.format(Locale.US, "%.1f", cpi.flaw_coordinate) + " ";
            text += res.getString(R.string.s_mm);

            // An empty conclusion, or one that is exactly "_", counts as no conclusion.
            if ((!cpi.conclusion.isEmpty()) && (!cpi.conclusion.equals("_"))) {
                text += "    ";
                text += ": ";
                text += cpi.conclusion;
            }

            // The flaw nature and coordinate go on the line below the area and depth line. The
            // laboratory and operator follow after a gap of two lines.
            yy += line_height;
            canvas.drawText(text, columns_label_x_positions[0], yy, p);

            yy += 2 * line_height;

            if (!ci.laboratory_name.isEmpty()) {
                text = res.getString(R.string.contr_scen_laboratory_name_deskr) + ": " + ci.laboratory_name;
                canvas.drawText(text, columns_label_x_positions[0], yy, p);
            }

            yy += line_height;
            text = res.getString(R.string.print_defectoskopist) + " " + ci.defectoskopist;
            canvas.drawText(text, columns_label_x_positions[0], yy, p);

            if (!ci.qualification_sertif.isEmpty()) {
                yy += line_height;
                text = res.getString(R.string.contr_scen_qualification_sertif_deskr) + ": " + ci.qualification_sertif;
                canvas.drawText(text, columns_label_x_positions[0], yy, p);
            }
        }


        //обработка и сохранение файла png

        try {

            // This buffer keeps ByteBuffer's default big-endian order. That matches the big-endian
            // length and CRC fields that PNG chunks use, unlike the little-endian payload.
            ByteBuffer tmp_buff = ByteBuffer.allocate(4);

            ByteArrayOutputStream binar_str = new ByteArrayOutputStream ();
            // These four bytes go first in the parameter stream, so after the length they fill the
            // chunk-type position of a PNG chunk.
            tmp_buff.putInt(0, 0x7061526D);
            binar_str.write(tmp_buff.array());
            // The parameters are serialized before compression, but they are used only if
            // serialization succeeded. The stream may be partly filled on failure, and it is then
            // discarded.
            boolean pars_can_read = WriteToOutputStream(binar_str, date_str, time_str, device_name, dev_par, osc_par, vrch_relative_mode, full_ehog_data, ehog_envel, save_res_props, ind_props, location, ci, cpi);

            ByteArrayOutputStream out_stream = new ByteArrayOutputStream();


            // Compressing the fully drawn bitmap gives a complete PNG in out_stream. The extra
            // chunks are then added around it.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out_stream);

            // The parameter chunk follows the PNG chunk layout: length, type, data and CRC. It is
            // appended after the last chunk the compressor wrote.
            if (pars_can_read) {
                binar_str.close();
                // The stored length excludes the 4-byte type. A 500-byte stream gives a length of
                // 496.
                int data_labels_size = binar_str.size() - 4;
                byte binar_arr[] = binar_str.toByteArray();

                // записываем все параметры вместе с crc в виде чанка
                int crc_num = crc_calc.GetChunkCRC(binar_arr, -4, data_labels_size);

                // The chunk is written as length, then the type plus data held in binar_arr, then
                // the CRC.
                tmp_buff.putInt(0, data_labels_size); out_stream.write(tmp_buff.array());
                out_stream.write(binar_arr);

                tmp_buff.putInt(0, crc_num); out_stream.write(tmp_buff.array());
            }
            else binar_str.close();


            // arr is the PNG, plus the parameter chunk if it was added. The hash and both sample
            // offsets below all refer to these bytes, before the signature chunk is inserted.
            byte arr[] = out_stream.toByteArray();
            out_stream.close();

            // находим первый чанк
            int shift = 8;
            for (int i = 0; i < 4; i++) shift += arr[8 + i] << (3 - i);
            // добаляем 4 байта - размер данных, 4 байта - имя чанка, 4 байта CRC
            shift += 4 + 4 + 4;

            // после первого чанка вставляется чанк "cllk": md5 файла, два случайных смещения
            // и по 4 байта файла с этих смещений, зашифрованные закрытым ключом
            ByteBuffer llSignData = ByteBuffer.allocate(142);
            // The signature chunk is 142 bytes. It holds a length and type (8), 2 bytes copied
            // from key_data, 128 signature bytes, and a 4-byte CRC at the end.
            llSignData.position(0);
            // The length field is 130, which is 142 minus the 12 bytes of length, type and CRC. It
            // covers the 2 key bytes and the 128 signature bytes.
            llSignData.putInt(142 - 12);
            llSignData.putInt(0x636c6c6b);
            // Two bytes of key_data from offset 133 fill bytes 8 and 9. If key_data is shorter
            // than 135 bytes, this throws, and the method returns false.
            llSignData.put(bluetoothDeviceI.key_data, 133, 2);
            // The 32-byte block to sign holds the file MD5 in bytes 0–15. Then come two groups of
            // 8 bytes, each a little-endian offset followed by the four file bytes at that offset.
            byte tmp_buff2[] = new byte[32];

            // The hash covers the whole of arr, so a reader must remove the inserted chunk before
            // checking it.
            md5_calc.calcMD5(arr, 0, arr.length, tmp_buff2, 0);
            tmp_buff = ByteBuffer.wrap(tmp_buff2);
            tmp_buff.order(ByteOrder.LITTLE_ENDIAN);
            // The offset is drawn from 0 up to length − 6, so reading 4 bytes from it stays inside
            // arr. For a 1000-byte file, offsets run up to 994 and reads up to byte 997.
            int rand_pos = rand.nextInt(arr.length - 5);
            // The little-endian offset goes in bytes 16–19, and the four bytes it points at are
            // copied into 20–23. The second sample fills 24–31 the same way.
            tmp_buff.position(16); tmp_buff.putInt(rand_pos);
            System.arraycopy(arr, rand_pos, tmp_buff2, 20, 4);
            rand_pos = rand.nextInt(arr.length - 5);
            tmp_buff.position(24); tmp_buff.putInt(rand_pos);
            System.arraycopy(arr, rand_pos, tmp_buff2, 28, 4);
            // Without a private key, the 128 signature bytes stay as allocated, but the chunk is
            // still written with its key bytes and CRC.
            if (bluetoothDeviceI.privateKey != null) {
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.DECRYPT_MODE, bluetoothDeviceI.privateKey);
                byte[] final_sign = rsa.doFinal(tmp_buff2);
                // The first 128 bytes of the private-key result fill bytes 10 to 137 of the chunk.
                System.arraycopy(final_sign, 0, llSignData.array(), 10, 128);
            }
            // The CRC goes in the last four bytes. Afterwards the position is 142, so the write
            // below copies the whole chunk.
            llSignData.position(138);
            llSignData.putInt(crc_calc.GetChunkCRC(llSignData.array(), 0, 130));


            // The file is opened only after every byte is ready. A write error after this point
            // can leave a partial file, and the method returns false.
            FileOutputStream fos = new FileOutputStream(out_file);
            fos.write(arr, 0, shift);
            // The file is assembled in three parts: the PNG bytes up to shift, then the signature
            // chunk, then the rest of arr.
            fos.write(llSignData.array(), 0, llSignData.position());
            fos.write(arr, shift, arr.length - shift);
            fos.close();

            // True means the PNG and signature chunk were written. It does not confirm that the
            // parameter chunk is present.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}
