/*
 * Draws an ultrasonic-style echogram display into an RGB_565 bitmap and maps touches on it back to
 * editable elements. SetBitmapSize, SetOscProperties and RecalcPixmapDim fill the shared layout
 * fields (plot origin, plot size, grid cell size, pixels per sample, panel positions). Every Plot
 * method and hit test reads those same fields. PlotEhogaram is the per-frame entry point: it
 * repaints the background, then layers the axis labels, strobs, VRCh curve, ARK curves, DGS
 * curves, thickness sawtooth, envelope, 256-sample trace, strob marks and the amplitude history
 * panel, or in B-scan mode the vertical echo trace plus a colour-coded strip built from a ring
 * buffer. The IsInside and Calculate methods convert touch positions and drag distances into
 * strob, VRCh or DAC point indices and parameter units, using the geometry of the last layout.
 */
package com.syvador.velograph_ii;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.Locale;

/**
 * Holds one bitmap together with the layout derived from its size and from the display properties.
 * Drawing and hit testing must agree on that layout, so the derived fields have to be recomputed
 * whenever the bitmap size, the properties or ampl_scan_part change.
 */
public class EhogrammPlotter {
    /**
     * Created only by SetBitmapSize and dropped by clear(). Callers read the rendered image
     * directly from this field.
     */
    public Bitmap bitmap = null;

    /**
     * Colours, paints, frame width, grid counts and mode flags. Stays null until SetOscProperties
     * receives a non-null object. PlotEhogaram and IsInsideAmpScan test for null; the other
     * methods dereference it directly.
     */
    protected EhogramProperties OscProp = null;
        /**
         * Plot area size inside the frame. With a 800x480 bitmap and frame_width 30 this gives
         * 739x419. In amplitude-scan mode RecalcPixmapDim then subtracts the history panel from
         * height.
         */
        protected int width = 0;
        protected int height = 0;

    // размеры битмапа в пикселях
    protected int pixmap_width;
    /**
     * Set only by SetBitmapSize, so the layout formulas read 0 until a bitmap exists.
     */
    protected int pixmap_height;


    // положение левого верхнего угла графика и шаг между клетками сетки
    protected int x_b, y_b;
    /**
     * x_b and y_b always equal frame_width. x_step and y_step are one grid cell,
     * width/column_number and height/row_number.
     */
    protected float x_step, y_step;

    // дополнительно, для построения развертки А
    protected int ampl_scan_x_b, ampl_scan_y_b;
    /**
     * Number of history columns that fit in the panel: ampl_scan_width / pix_per_scan, using
     * integer division.
     */
    protected int ampl_scan_count;
    /**
     * Pixels per history column and per amplitude count. The y step divides by 256, so amplitude
     * 255 stays just below the panel's top edge.
     */
    protected float plot_ampl_scan_x_step, plot_ampl_scan_y_step;

    // дополнительно, для построения временных диаграмм
    protected float plot_x_step;
    /**
     * Sample i of the 256 is placed at x_b + i*plot_x_step. Because the step is width/255, sample
     * 255 lands exactly on the right edge.
     */
    protected float plot_y_step;
    /**
     * Echo strip steps in B-scan mode: amplitude runs along x over b_eho_width, and sample index
     * runs down over height.
     */
    protected float plot_b_eho_x_step, plot_b_eho_y_step;
    /**
     * B-scan strip steps: one column per ring-buffer entry across b_scan_width, and 256 cells down
     * b_scan_height.
     */
    protected float plot_b_scan_x_step, plot_b_scan_y_step;

    /**
     * Extra length that labelled ticks reach past the plot edge into the label frame.
     */
    protected final int gird_stroke_dim = 5;
    protected final int ArrowDim = 10;
    protected final int ArrowIndent = 2;
    /**
     * Gap between the two arrows drawn when a strob lies entirely off one side of the plot.
     */
    protected final int ArrowInterval = 6;
    /**
     * Half-size of the touch box around a strob bar. SetOscProperties overwrites it with
     * frame_width.
     */
    public int pick_areaDim = 20;
    protected final int VRChPtRadius  = 2;
    protected final int VRChPtIndent = 6;
    /**
     * Switches GetVRChPorog, PlotVRChVerticalSignature and CalculateVerticalDist from an absolute
     * 0..MAX_KUS scale over the full height to a scale centred at mid-height that spans
     * MAX_KUS-kus on each side.
     */
    public boolean vrch_relative_mode = false;
    /**
     * When set, VRCh points are drawn and can be picked by IsInsideVRChPoint.
     */
    public boolean vrch_editing = false;
    /**
     * When set, DAC points are drawn and picked. It also makes PlotEhogaram use
     * PlotNegLogarithmicVerticalSignature for the left labels.
     */
    public boolean dac_editing = false;

    /**
     * Fraction of the plot height given to the amplitude history panel. RecalcPixmapDim truncates
     * the result to whole pixels.
     */
    protected float ampl_scan_part = 0.5f;
    protected int ampl_scan_width = 0;
    protected int ampl_scan_height = 0;

    /**
     * The echo strip takes this share of the width. RecalcPixmapDim hardcodes the remaining 0.75
     * for the B-scan strip.
     */
    protected final float b_scan_eho_part = 0.25f;
    protected int b_eho_width = 0;
    protected int b_eho_height = 0;
    protected int b_scan_count;
    protected int b_scan_width;
    protected int b_scan_height;
    /**
     * True once the whole B-scan strip has been painted. While it stays true, only the newest
     * column is redrawn and PlotBackground leaves the strip alone. Layout changes and A-scan
     * frames reset it.
     */
    protected boolean b_scan_plotted;
    protected int b_scan_x_b, b_scan_y_b;

    /**
     * Unit captions are public, so callers can replace them, for example with localized text.
     */
    public String s_mks = "mks";
    public String s_mm = "mm";
    public String s_mm2 = "mm2";
    public String s_dB = "dB";

    /**
     * Reused for every polyline so no Path is allocated per frame. Each use starts with reset().
     */
    protected Path curr_path = new Path();
    /**
     * Closed copy of the envelope outline, used only for its fill.
     */
    protected Path curr_path_closed = new Path();

    public EhogrammPlotter() {}

    /**
     * Installs the properties and recomputes the frame-based geometry. It does not set the
     * per-sample steps or the panel layout; only RecalcPixmapDim does that. If a bitmap exists,
     * the background is repainted with grid columns. A null argument leaves OscProp null, which
     * turns PlotEhogaram into a no-op.
     */
    public void SetOscProperties(EhogramProperties eps) {
        OscProp = eps;
        if (eps == null) {
            return;
        }
        // The extra 1 puts the right edge line at pixel W - frame_width - 1, so the right margin
        // is frame_width pixels wide, like the left one. Negative results from tiny bitmaps are
        // clamped to 0 on the next lines.
        width = pixmap_width - (OscProp.frame_width * 2) - 1;
        height = pixmap_height - (OscProp.frame_width * 2) - 1;
        if (width < 0) width = 0;
        if (height < 0) height = 0;
        x_b = OscProp.frame_width;
        y_b = OscProp.frame_width;
        x_step = width / (float)OscProp.column_number;
        y_step = height / (float)OscProp.row_number;
        b_scan_height = b_eho_height = height;
        b_scan_y_b = y_b;
        // Ties the strob touch tolerance to the margin size.
        pick_areaDim = OscProp.frame_width;
        // Forces the next B-scan frame to repaint the whole strip.
        b_scan_plotted = false;
        if (bitmap != null) PlotBackground(new Canvas(bitmap), true);
    }

    /**
     * Requires OscProp to be non-null. It rebuilds every derived layout value from pixmap_width,
     * pixmap_height and the properties. Example in amplitude-scan mode with height 419 and part
     * 0.5: ampl_scan_height 209, the plot height drops to 210, and the panel starts at y 30+210+30
     * = 270, one frame width below the plot.
     */
    public void RecalcPixmapDim() {
        width = pixmap_width - (OscProp.frame_width * 2) - 1;
        height = pixmap_height - (OscProp.frame_width * 2) - 1;
        if (width < 0) width = 0;
        if (height < 0) height = 0;
        x_b = OscProp.frame_width;
        y_b = OscProp.frame_width;
        if (OscProp.Ampl_scan_mode) {
            ampl_scan_width = width;
            ampl_scan_height = (int)(ampl_scan_part * height);
            height -= ampl_scan_height;
            ampl_scan_x_b = x_b;
            ampl_scan_y_b = y_b + height + OscProp.frame_width;
            // Integer division: pix_per_scan 0 throws ArithmeticException. A panel narrower than
            // one column gives count 0, which makes the float step on the next line infinite.
            ampl_scan_count = ampl_scan_width / OscProp.pix_per_scan;
            plot_ampl_scan_x_step = (float)ampl_scan_width/ampl_scan_count;
            plot_ampl_scan_y_step = (float)ampl_scan_height/256;
        }
        // Dividing by 255 rather than 256 spreads the 256 samples so the first and the last touch
        // the plot edges.
        plot_x_step = width/255.0f;
        plot_y_step = height/255.0f;
        x_step = width / (float)OscProp.column_number;
        y_step = height / (float)OscProp.row_number;
        // Echo strip and B-scan strip share the full plot height. The B-scan starts one pixel
        // right of the echo strip, because PlotBackground draws the separator at b_scan_x_b-1.
        b_eho_width = (int)(width * b_scan_eho_part);
        b_eho_height = height;
        plot_b_eho_y_step = height / 255.0f;
        plot_b_eho_x_step = b_eho_width / 255.0f;
        b_scan_width = (int)(width * 0.75f);
        b_scan_height = height;
        b_scan_x_b = x_b + b_eho_width + 1;
        b_scan_y_b = y_b;
        // Same integer division as ampl_scan_count, with the same behaviour when pix_per_scan is
        // zero.
        b_scan_count = b_scan_width / OscProp.pix_per_scan;
        plot_b_scan_x_step = (float)b_scan_width/b_scan_count;
        plot_b_scan_y_step = b_scan_height/256.0f;
    }

    /**
     * Replaces the bitmap, so earlier content is lost. Layout and background are rebuilt only when
     * properties are already set; otherwise they wait for SetOscProperties.
     */
    public void SetBitmapSize(int width1, int height1) {
        bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.RGB_565);
        pixmap_width = width1;
        pixmap_height = height1;
        if (OscProp == null) return;
        RecalcPixmapDim();
        b_scan_plotted = false;
        PlotBackground(new Canvas(bitmap), true);
    }

    /**
     * Column capacity of the history panel at the current size. It is 0 until RecalcPixmapDim has
     * run in amplitude-scan mode.
     */
    public int GetAmplScanViewLength() { return ampl_scan_count;}
    /**
     * Column capacity of the B-scan strip at the current size.
     */
    public int GetBScanViewLength() { return b_scan_count;}
    public float GetAmplScanPart() { return ampl_scan_part; }
    /**
     * Recomputes the layout but does not repaint, so the new split shows from the next
     * PlotEhogaram. OscProp must be non-null.
     */
    public void SetAmplScanPart(float part) {
        ampl_scan_part = part;
        RecalcPixmapDim();
    }

    /**
     * Repaints the static parts of the display. In A-scan mode the whole bitmap is filled before
     * the grid and the history panel frame are drawn. In B-scan mode only the area up to the end
     * of the echo strip is cleared once the strip exists, so the accumulated columns survive.
     */
    protected void PlotBackground(Canvas canvas, boolean plot_columns) {
        // Disables density scaling so drawing coordinates are bitmap pixels.
        canvas.setDensity(Bitmap.DENSITY_NONE);
        if (!OscProp.B_scan_mode) {
            canvas.drawColor(OscProp.BackgroundColor.getColor());
            // PlotEhogaram passes false here, because PlotHorizontalSignature draws the vertical
            // lines as axis ticks at value-aligned positions.
            DrawGrid(canvas, plot_columns);
            if (OscProp.Ampl_scan_mode) {
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b + ampl_scan_height, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b, ampl_scan_x_b, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
            }
        } else {
            if (b_scan_plotted) {
                // Clears only from x 0 to the end of the echo strip, leaving the B-scan columns to
                // the right untouched.
                canvas.drawRect(0, 0, x_b + b_eho_width, pixmap_height, OscProp.BackgroundColor);
            } else {
                canvas.drawColor(OscProp.BackgroundColor.getColor());
            }
            // отметить границы полезной области
            canvas.drawLine(x_b, y_b, x_b + width, y_b, OscProp.GridColor);
            canvas.drawLine(x_b, y_b + height, x_b + width, y_b + height, OscProp.GridColor);
            canvas.drawLine(x_b, y_b, x_b, y_b + height, OscProp.GridColor);
            canvas.drawLine(x_b + width, y_b, x_b + width, y_b + height, OscProp.GridColor);
            // Separator between the echo strip and the B-scan strip.
            canvas.drawLine(b_scan_x_b-1, y_b, b_scan_x_b-1, y_b + height, OscProp.GridColor);
        }
    }

    /**
     * Renders one frame. It does nothing without a bitmap or properties, then repaints the
     * background and draws layers in order, so later layers cover earlier ones: labels, thickness
     * line, VRCh, ARK, strobs, envelope, DGS, trace, strob marks, history panel. In B-scan mode it
     * draws time labels, strob 0, the vertical trace and the strip. The circleColl argument may be
     * null; the panel and strip are then skipped.
     */
    public void PlotEhogaram(DeviceParams params, EhogramData data, EhogramEnvel envel, DGSPlotData[] DGS,
                             EhogramCircleCollector circleColl ) {
        if ((bitmap == null) || (OscProp == null)) return;
        Canvas canvas = new Canvas(bitmap);
        PlotBackground(canvas, false);
        DeviceParams.par_dop_t par_dop_v = params.par_dop;
        // The tact and transducer selected by curr_tact and curr_us supply strobs, VRCh and gain
        // for this frame.
        DeviceParams.par_us_t par_us_v = params.par_trk.takts[par_dop_v.curr_tact].uss[par_dop_v.curr_us];
        // Horizontal span of the plot in the units of curr_begr*0.1. curr_step_r 0 gives 12.8 and
        // curr_step_r 3 gives 51.2. Strob and VRCh times are converted into these units, so
        // width/dx maps them to pixels.
        float dx = (par_dop_v.curr_step_r+1) * 256 * 0.05f;
        if (!OscProp.B_scan_mode) {
            // при включенном линкованном режиме стробов будем использовать первый строб
            boolean on_strb_link = ((par_us_v.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0);
            // Left labels are chosen by mode: the DAC-editing scale, dB against the active strob's
            // threshold when axis_y_mode is 1, or otherwise percent. With rej_osc 0 no vertical
            // labels are drawn.
            if (par_dop_v.rej_osc != 0) {
                if (dac_editing)
                    PlotNegLogarithmicVerticalSignature(canvas);
                else if (par_dop_v.axis_y_mode == 1)
                    PlotLogarithmicVerticalSignature(canvas, par_us_v.strb[(on_strb_link) ? 0 : par_dop_v.curr_strob].por);
                else
                    PlotVerticalSignature(canvas, true);
            }
            PlotHorizontalSignature(canvas, params, dx);
            // Pixels per unit of dx. Strob start 1.0 with width 640 and dx 12.8 lands 50 px right
            // of x_b.
            float plot_coef = width / dx;

            // элементы, которые рисуются только при rej_osc != 0
            if (par_dop_v.rej_osc != 0) {
                // посмотрим, нужно ли рисовать толщинку
                if (par_dop_v.thick.on_thick != 0) PlotThickLine(canvas, plot_coef, params.curr_cos_alpha, par_dop_v, par_us_v);
                // посмотрим, нужно ли рисовать кривую чувствительности (ВРЧ)
                if (par_us_v.vrch.on_vrch != 0) PlotVRCh(canvas, plot_coef, par_dop_v, par_us_v);
                // посмотрим, нужно ли рисовать кривые ЭРД
                if (params.par_dop.ark.on_ark != 0) PlotARK(canvas, plot_coef, par_us_v.kus, par_dop_v);
                if (on_strb_link) {
                    // Strob beg and len are stored in the same raw units as curr_begr, so scaling
                    // by 0.1 puts them in dx units. A threshold of por counts sits por*plot_y_step
                    // above the baseline.
                    float beg = (par_us_v.strb[0].beg-par_dop_v.curr_begr)*0.1f;
                    float end = beg+par_us_v.strb[0].len*0.1f;
                    // отобразим строб 0
                    PlotStrob(canvas, 0, plot_coef, beg, end, y_b + height - par_us_v.strb[0].por * plot_y_step, par_us_v.strb[0].down_up, 4, true);
                } else {
                    // отобразим все стробы в обратном порядке, чтобы первый строб рисовался поверх остальных
                    for (int i = par_us_v.num_strb-1; i>=0; --i) {
                        float beg = (par_us_v.strb[i].beg-par_dop_v.curr_begr)*0.1f;
                        float end = beg+par_us_v.strb[i].len*0.1f;
                        // Only the strob selected by curr_strob gets edge ticks, marking it as the
                        // active one.
                        PlotStrob(canvas, i, plot_coef, beg, end, y_b + height - par_us_v.strb[i].por * plot_y_step, par_us_v.strb[i].down_up, 4, par_dop_v.curr_strob == i );
                    }
                }
                if (envel.enabled) {
                    // The outline runs from the bottom-left corner through all 256 envelope
                    // samples to the bottom-right corner. The closed copy is filled first, and
                    // then the open outline is stroked over the fill.
                    curr_path.reset();
                    curr_path.moveTo(x_b, y_b + height);
                    for (int i=0; i<256; ++i) {
                        curr_path.lineTo(x_b + plot_x_step * i, y_b + height - plot_y_step * envel.ehogram[i]);
                    }
                    curr_path.lineTo(x_b + width, y_b + height);
                    curr_path_closed.set(curr_path);
                    curr_path_closed.close();
                    canvas.drawPath(curr_path_closed, OscProp.OscillEnvelopFillColor);
                    canvas.drawPath(curr_path, OscProp.OscillEnvelopColor);
                }
                // The VERSION_DGS_FLAG bit of par_version enables the DGS curves.
                if ((params.par_version & DeviceParams.VERSION_DGS_FLAG) != 0) PlotDGS(canvas, params, DGS);
            } else {
                // стробы не отображаются, поэтому отдельно рисуем толщинку
                if (par_dop_v.thick.on_thick != 0) PlotThickLine(canvas, plot_coef, params.curr_cos_alpha, par_dop_v, par_us_v);
            }

            // Теперь наконец построим еще кривую осциллограммы
            curr_path.reset();
            // With rej_osc nonzero the trace starts and ends on the baseline, giving a
            // filled-looking outline. Otherwise it is a plain polyline through the samples.
            if (params.par_dop.rej_osc != 0) {
                curr_path.moveTo(x_b, y_b + height);
                curr_path.lineTo(x_b, y_b + height - plot_y_step * data.ehogram[0]);
            } else {
                curr_path.moveTo(x_b, y_b + height - plot_y_step * data.ehogram[0]);
            }
            for (int i=1; i<256; ++i) {
                curr_path.lineTo(x_b + plot_x_step * i, y_b + height - plot_y_step * data.ehogram[i]);
            }
            if (params.par_dop.rej_osc != 0) {
                curr_path.lineTo(x_b + width, y_b + height);
            }
            canvas.drawPath(curr_path, OscProp.OscillogramColor);

            // отметки срабатывания стробов
            curr_path.reset();
            if (par_dop_v.rej_osc != 0) {
                // In linked mode the first four strobData entries are all marked with strob 0's
                // threshold and colour.
                if (on_strb_link) {
                    for (int i = 0; i < 4; ++i) {
                        PlotStrobSignalTime(canvas, data.strobData[i], par_us_v.strb[0], par_dop_v.curr_begr, dx, false, OscProp.StrobColor[0]);
                    }
                } else {
                    // With DGS on, marks are placed at the measured amplitude and drawn even below
                    // the threshold. Otherwise they sit on the threshold line and are skipped when
                    // the amplitude is below it.
                    boolean is_dgs_on = (params.par_dop.dgs.dgs_on == 1);
                    // отобразим отметки в обратном порядке, чтобы они не перекрывали друг дружку
                    for (int i = par_us_v.num_strb - 1; i >= 0; --i) {
                        PlotStrobSignalTime(canvas, data.strobData[i], par_us_v.strb[i], par_dop_v.curr_begr, dx, is_dgs_on, OscProp.StrobColor[i]);
                    }
                }
            }
            // развертка амплитуд стробов по накопленным эхограммам
            if (OscProp.Ampl_scan_mode && circleColl != null) {
                int k = par_us_v.num_strb-1;
                // Linked mode shows strob 0 only.
                if (on_strb_link) k = 0;
                // пороги стробов
                for (int i=k; i>=0; --i) {
                    float y = ampl_scan_y_b + ampl_scan_height - par_us_v.strb[i].por * plot_ampl_scan_y_step;
                    canvas.drawLine(ampl_scan_x_b, y, ampl_scan_x_b + ampl_scan_width, y, OscProp.StrobDachColor[i]);
                }
                // кривые амплитуд стробов, начиная с самой старой эхограммы в кольцевом буфере

                for (int i=k; i>=0; --i) {
                    curr_path.reset();
                    // next_el is the oldest entry. With a buffer of 5 and next_el 3, the curve
                    // visits entries 3, 4, 0, 1, 2 from left to right, and entry j of that order
                    // sits j columns from the panel's left edge.
                    int ring_ind = circleColl.next_el;
                    curr_path.moveTo(ampl_scan_x_b,
                            ampl_scan_y_b + ampl_scan_height - plot_ampl_scan_y_step * circleColl.circ_array[ring_ind].strobData[i].ampl);
                    for (int j=1; j < circleColl.circ_array.length; ++j) {
                        ring_ind++;
                        if (ring_ind >= circleColl.circ_array.length) ring_ind = 0;
                        curr_path.lineTo(ampl_scan_x_b + plot_ampl_scan_x_step * j,
                                ampl_scan_y_b + ampl_scan_height - plot_ampl_scan_y_step * circleColl.circ_array[ring_ind].strobData[i].ampl);
                    }
                    // Copies the trace paint so stroke width and style match the trace; only the
                    // colour changes to the strob's colour.
                    Paint pt = new Paint(OscProp.OscillogramColor);
                    pt.setColor(OscProp.StrobColor[i].getColor());
                    canvas.drawPath(curr_path, pt);
                }
                curr_path.reset();
            }
            // The A-scan frame painted over the B-scan area, so the next B-scan frame must rebuild
            // the whole strip.
            b_scan_plotted = false;
        } else {
            // построим ось времени
            PlotBEhoTimeSignature(canvas, params, dx);
            int i = 0;
            // если стробы запрещены - вообще рисовать не нужно
            if ( par_dop_v.rej_osc != 0) {
                // будем рисовать рядом с линией эхограммы только нулевой строб
                     float beg = (par_us_v.strb[i].beg-par_dop_v.curr_begr)*0.1f;
                     float end = beg+par_us_v.strb[i].len*0.1f;
                     // Strob 0 is drawn as a vertical bar. Its x position comes from its
                     // threshold, and its extent comes from its time window scaled by
                     // b_eho_height/dx.
                     PlotBEhoStrob(canvas, i, b_eho_height/dx, beg, end, x_b + par_us_v.strb[i].por*plot_b_eho_x_step, 4, par_dop_v.curr_strob == i);
                if (par_us_v.vrch.on_vrch != 0);
            }
            curr_path.reset();
            if (params.par_dop.rej_osc != 0) {
                // Amplitude maps to x and sample index maps to y. With rej_osc nonzero the trace
                // starts at the top-left corner and returns to the left edge at the bottom.
                curr_path.moveTo(x_b, y_b);
                curr_path.lineTo(x_b + plot_b_eho_x_step * data.ehogram[0], y_b);
            } else {
                curr_path.moveTo(x_b + plot_b_eho_x_step * data.ehogram[0], y_b);
            }
            for (int k=1; k<256; ++k) {
                curr_path.lineTo(x_b + plot_b_eho_x_step * data.ehogram[k], y_b + plot_b_eho_y_step*k);
            }
            if (params.par_dop.rej_osc != 0) {
                curr_path.lineTo(x_b, y_b + height);
            }
            canvas.drawPath(curr_path, OscProp.OscillogramColor);

            // построим В-развертку по накопленным эхограммам, цвет задается амплитудой сигнала
            curr_path.reset();
            if (circleColl != null) {
                Rect rc = new Rect();
                float[] hsv = new float[3];
                // Hue 280 is the colour used for amplitude 0. PlotBscan lowers the hue toward 0 as
                // the amplitude approaches the threshold.
                final float start_mask = 280.0f;
                hsv[0] = start_mask; // caution! The resulting hue lies in the range [0..360], in contrast to the typical definition of HSV in the range [0...1].
                hsv[1] = 1; // saturation (0..1). If 0 then the result is gray
                hsv[2] = 1; // value (0..1). If 1 then the resulting color is the brightest
                Paint paint = new Paint();
                boolean forced_no_sign = (par_dop_v.rej_osc == 0); // запрещаем отображение аскана
                // With rej_osc 0 the saturation is 0, so PlotBscan draws grey levels by brightness
                // only.
                if (par_dop_v.rej_osc == 0) hsv[1] = 0; // и сливаем сигнал по яркости
                // если развертка уже построена - дорисуем только последнюю эхограмму и очистим полосу за ней,
                // иначе построим развертку полностью
                if (b_scan_plotted) {
                    // The newest entry is the one before next_el, wrapping to the end of the
                    // array. With next_el 0 and length 200 it is entry 199.
                    int last_el = circleColl.next_el - 1;
                    if (last_el < 0) last_el = circleColl.circ_array.length - 1;
                    // Columns are fixed to ring slots, so the new column overwrites its slot's old
                    // column in place instead of scrolling the strip.
                    float xl = b_scan_x_b+plot_b_scan_x_step * last_el, xh = b_scan_x_b+plot_b_scan_x_step * (last_el + 1);
                    PlotBscan(canvas, rc, forced_no_sign, hsv, paint, (int)xl, (int)xh, circleColl.circ_array[last_el].ehogram, par_us_v.strb[0].por);
                    canvas.drawRect(xh, 0, xh + OscProp.frame_width, pixmap_height, OscProp.BackgroundColor);
                } else {
                    // Full rebuild in slot order. Each column starts where the previous one ended,
                    // and the int casts of the running float edges keep neighbouring columns from
                    // leaving gaps.
                    float xl = b_scan_x_b, xh = b_scan_x_b;
                    for (i = 0; i < circleColl.circ_array.length; ++i) {
                        xh += plot_b_scan_x_step;
                        PlotBscan(canvas, rc, forced_no_sign, hsv, paint, (int)xl, (int)xh, circleColl.circ_array[i].ehogram, par_us_v.strb[0].por);
                        xl = xh;
                    }
                    b_scan_plotted = true;
                }
            }
        }
    }

    /**
     * Paints one B-scan column of 256 cells between xl and xh, using the caller's hsv array, paint
     * and rect. In grey mode brightness is amplitude/255. In colour mode the hue falls linearly
     * from 280 at amplitude 0 to 0 at the threshold; amplitudes above the threshold are hue 0. A
     * zero threshold just clears the column.
     */
    void PlotBscan(Canvas canvas, Rect rc, boolean forced_no_sign, float[] hsv, Paint paint, int xl, int xh, char[] ehogram, char por) {
        float yl;
        int i;
        if (forced_no_sign) {
            yl = b_scan_y_b;
            for (i=0; i<256; ++i) {
                hsv[2] = ehogram[i]/255.0f;
                paint.setColor(Color.HSVToColor(hsv));
                // Cell height is b_scan_height/256, so the 256 cells fill the strip. Truncating yl
                // to int can make neighbouring cells overlap by one pixel.
                rc.set(xl, (int)yl, xh, (int)(yl + plot_b_scan_y_step));
                canvas.drawRect(rc, paint);
                yl += plot_b_scan_y_step;
            }
        } else {
            if (por == 0) {
                // просто очистить поле
                rc.set(xl, b_scan_y_b, xh, b_scan_y_b+b_scan_height);
                canvas.drawRect(rc, OscProp.BackgroundColor);
            } else {
                yl = b_scan_y_b;
                for (i=0; i<256; ++i) {
                    if (ehogram[i] > por) {
                        // This changes hsv[0] in the caller's array, so the hue left from the last
                        // cell carries into the next call's grey mode.
                        hsv[0] = 0;
                    } else {
                        // Example: threshold 128 and amplitude 64 give hue 280 - 64*280/128 = 140.
                        hsv[0] = 280.0f - (ehogram[i] * 280.0f) / por;
                    }
                    paint.setColor(Color.HSVToColor(hsv));
                    rc.set(xl, (int)yl, xh, (int)(yl + plot_b_scan_y_step));
                    canvas.drawRect(rc, paint);
                    yl += plot_b_scan_y_step;
                }
            }
        }
    }

    /**
     * Horizontal lines are drawn for all row_number+1 row boundaries. Vertical lines are drawn
     * either at every column boundary or, when bPlotColumns is false, only at the two side edges.
     */
    protected void DrawGrid(Canvas canvas, boolean bPlotColumns)
    {
        for (int i=0; i<OscProp.row_number+1; ++i)
        {
            canvas.drawLine(x_b, y_b + y_step*i, x_b + width, y_b + y_step*i, OscProp.GridColor);
        }
        if (bPlotColumns) {
            for (int i = 0; i < OscProp.column_number + 1; ++i) {
                canvas.drawLine(x_b + x_step * i, y_b, x_b + x_step * i, y_b + height, OscProp.GridColor);
            }
        } else {
            canvas.drawLine(x_b, y_b, x_b, y_b + height, OscProp.GridColor);
            canvas.drawLine(x_b + width, y_b, x_b + width, y_b + height, OscProp.GridColor);
        }
    }

    /**
     * The parameters x_b, y_b, height and width shadow the fields of the same names. Text is
     * shifted left by half the given width and up by half the given height, then down by
     * textDisplY.
     */
    protected void OutFrameText(Canvas canvas, String String_to_Out, int x_b, int y_b, int height, int width)
    {
        canvas.drawText(String_to_Out, x_b - width/2, y_b - height/2+OscProp.textDisplY, OscProp.TextColor);
    }

    protected void PlotVerticalSignature(Canvas canvas, boolean bAddZero)
    {
        // вычислим, через сколько линий нужно печатать символы
        int row_step = (int)(OscProp.y_sign_step / y_step) + 1;
        if (row_step == 0)  row_step = 1;
        int num_sign = (OscProp.row_number/row_step);
        // Percent scale 0..100; label_val starts at 0.5 so truncation rounds. With 8 rows and
        // row_step 1 the labels read 0, 13, 25, 38, 50 and so on.
        float sign_step = 100.0F * row_step/(float)OscProp.row_number;
        float label_val = 0.5F;
        // The extra half frame_width cancels the upward shift in OutFrameText, so each label's
        // baseline lands textDisplY below its grid line.
        float y0 = y_b + OscProp.frame_width/2 + height;
        // Without zero the first label and line are skipped, and one fewer label is printed.
        if (!bAddZero)
        {
            label_val += sign_step;
            y0 -= y_step*row_step;
            --num_sign;
        }
        for (int i=0; i<=num_sign; ++i)
        {
            OutFrameText(canvas, String.format("%d", (int)label_val), x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
            label_val+=sign_step;
            y0 -= y_step*row_step;
        }
        // The unit sign goes in the top-left margin, above the labels.
        canvas.drawText("%",x_b, OscProp.frame_width/2+OscProp.textDisplY, OscProp.TextColor);
    }

    /**
     * Labels the left axis in dB relative to the threshold por. A threshold of 0 draws nothing,
     * which avoids dividing by zero.
     */
    void PlotLogarithmicVerticalSignature(Canvas canvas, char por)
    {
        if (por == 0) return;
        // вычислим, через сколько линий нужно печатать символы
        int row_step = (int)(OscProp.y_sign_step / y_step) + 1;
        if (row_step == 0)  row_step = 1;
        int num_sign = (OscProp.row_number/row_step);
        // Labels are amplitude counts, 0..255 over the height, in dB against the threshold:
        // 20*log10(label_ampl/por). The bottom label uses 1 in place of 0, so por 128 gives -42
        // there.
        float sign_step = 255.0F * row_step/(float)OscProp.row_number;
        float label_ampl = 0.0F;
        float y0 = y_b + OscProp.frame_width/2 + height;
        OutFrameText(canvas, String.format("%d",(int)(Math.log10(1.0 / por) * 20.0)), x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
        for (int i=1; i<=num_sign; ++i)
        {
            label_ampl+=sign_step;
            y0 -= y_step*row_step;
            double label_db = Math.log10(label_ampl / por) * 20.0;
            // Values within 9.9 get one decimal. Values between 9.9 and 10 are shown as ±9.9, so
            // "10.0" never appears with a decimal. Larger magnitudes are truncated toward zero, so
            // -12.7 prints as -12.
            if (Math.abs(label_db) <= 9.9)
            {
                OutFrameText(canvas, String.format(Locale.US, "%.1f",label_db), x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
            } else if (Math.abs(label_db) < 10.0) {
                if(label_db > 0) {
                    OutFrameText(canvas, "9.9", x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
                } else {
                    OutFrameText(canvas, "-9.9", x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
                }
            } else {
                OutFrameText(canvas, String.format("%d",(int) label_db), x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
            }
        }
        canvas.drawText(s_dB,x_b, OscProp.frame_width/2+OscProp.textDisplY, OscProp.TextColor);
    }

    /**
     * Labels used while DAC editing. The bottom shows 20*log10(255), about 48. Higher lines show
     * that constant divided by the line's amplitude in counts. With 8 rows and row_step 1 the
     * first line above the bottom is 31.875 counts and reads 1.5.
     */
    void PlotNegLogarithmicVerticalSignature(Canvas canvas)
    {
        // вычислим, через сколько линий нужно печатать символы
        int row_step = (int)(OscProp.y_sign_step / y_step) + 1;
        if (row_step == 0)  row_step = 1;
        int num_sign = (OscProp.row_number/row_step);
        float sign_step = 255.0F * row_step/(float)OscProp.row_number;
        float label_ampl = 0.0F;
        float y0 = y_b + OscProp.frame_width/2 + height;
        double c = Math.log10(255.0) * 20.0;
        OutFrameText(canvas, String.format("%d",(int) c), x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
        for (int i=1; i<=num_sign; ++i)
        {
            label_ampl+=sign_step;
            y0 -= y_step*row_step;
            // Shares the display rules of the logarithmic labels: one decimal up to 9.9, clamped
            // to ±9.9 below 10, otherwise integer.
            double label_db = c / label_ampl;
            if (Math.abs(label_db) <= 9.9)
            {
                OutFrameText(canvas, String.format(Locale.US, "%.1f",label_db), x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
            } else if (Math.abs(label_db) < 10.0) {
                if(label_db > 0) {
                    OutFrameText(canvas, "9.9", x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
                } else {
                    OutFrameText(canvas, "-9.9", x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
                }
            } else {
                OutFrameText(canvas, String.format("%d",(int) label_db), x_b, (int)y0, OscProp.frame_width, OscProp.frame_width);
            }
        }
        canvas.drawText(s_dB,x_b, OscProp.frame_width/2+OscProp.textDisplY, OscProp.TextColor);
    }

    /**
     * Draws vertical grid ticks and bottom labels at round values. It converts the screen span
     * into units per pixel, picks a 1-2-5 step per grid cell, and aligns ticks to multiples of
     * that step. In Y mode with thickness on, it instead draws marks at multiples of double the
     * thickness, with finer ticks between them. It finishes with the axis caption at the right
     * end.
     */
    protected void PlotHorizontalSignature(Canvas canvas, DeviceParams params, float dx)
    {
        int i;
        // Value at the left edge, in the same units as dx.
        float btime = params.par_dop.curr_begr*0.1f;
        float unit_num = dx/width; // единиц на пиксель
        // With rej_osc 0 the span is the fixed 6.4 regardless of curr_step_r.
        if (params.par_dop.rej_osc == 0) unit_num = 6.4f/width;
        DeviceParams.par_us_t par_us_v = params.par_trk.takts[params.par_dop.curr_tact].uss[params.par_dop.curr_us];
        boolean show_thick = false; // отображать отметки толщины
        float y2m;
        // Mode 1 converts time to Y in mm using the cosine, and mode 2 converts it to X using the
        // sine minus x_offs. Both return before any tick or caption when their factor is zero.
        // Mode 0 stays in time, shifted by t_pr.
        switch (params.par_dop.axis_x_mode) {
            case 1: // координата Y
                if (params.curr_cos_alpha == 0) return;
                y2m = params.curr_cos_alpha*0.5f*unit_num*0.001f;
                unit_num = par_us_v.cc * y2m; // здесь получаем шаг в мм
                y2m = params.curr_cos_alpha*(btime*0.5f - par_us_v.t_pr*0.01f)*0.001f;
                btime = par_us_v.cc * y2m;
                show_thick = (params.par_dop.thick.on_thick == 1);
                break;
            case 2: // координата X
                if (params.curr_sin_alpha == 0) return;
                y2m = params.curr_sin_alpha*0.5f*unit_num*0.001f;
                unit_num = par_us_v.cc * y2m; // здесь получаем шаг в мм
                btime = params.curr_sin_alpha*(btime*0.5f - par_us_v.t_pr*0.01f)*0.001f*par_us_v.cc - par_us_v.x_offs*0.1f;
                break;
            case 0: // микросекунды
                btime -= par_us_v.t_pr * 0.02f;
                break;
        }

        float tick_x;
        // Grid cell size in units, on a log scale, so its integer part gives the power of ten and
        // its fraction picks 1, 2 or 5.
        double val_log10 = Math.log10(x_step*unit_num); // сколько единиц приходится на клетку сетки
        if (val_log10 > 0) {    // от 1 и выше - целые шаги
            int int_part = (int)val_log10;
            double fract_part = val_log10 - int_part;
            int val2 = 1;
            // The thresholds are log10(5) and log10(2). Example: 37 units per cell gives log
            // 1.568, so val2 is 2*10 = 20.
            if (fract_part > 0.699) {
                val2 = 5;
            } else if (fract_part > 0.301) {
                val2 = 2;
            }
            for (i=0; i<(int_part); ++i) val2 = val2 * 10;
            float val = val2;
            float tick_pix = val/unit_num; // шаг рисок в пикселях
            // show_thick is true only in Y mode with thickness on.
            if (show_thick) {
                // отметки кратных двойных толщин, между ними - риски с шагом val
                float b_pix = btime/unit_num;
                float thick = params.par_dop.thick.thick_val*0.1f;
                float thick_pix = thick/unit_num;
                float thick2_pix = thick_pix*2.0f;
                int n_ticks = (int)(thick_pix/tick_pix);
                // Starts from an even count of thicknesses. The loop then moves right by t_step
                // double thicknesses per mark.
                float n_thick = (int)(-b_pix/thick2_pix)*2;
                float xt = x_b + n_thick*thick_pix - b_pix;
                float vt = n_thick*thick;
                int t_step = 1;
                // When one tick step is wider than a thickness, marks are spread over several
                // double thicknesses so the finer ticks still fit between them.
                if (tick_pix > thick_pix) t_step = (int)(tick_pix/thick_pix) + 1;
                while (xt < width + thick_pix) {
                    if (xt >= y_b && xt <= width + x_b) {
                        canvas.drawLine(xt, y_b, xt, y_b + height + gird_stroke_dim, OscProp.GridColor);
                        if (vt >= 0) {
                            OutFrameText(canvas, String.format(Locale.US, "%.1f", vt), OscProp.frame_width/2+(int)xt,
                                    y_b + height + OscProp.frame_width, OscProp.frame_width, OscProp.frame_width);
                            OutFrameText(canvas, "0", OscProp.frame_width/2+(int)xt, y_b,
                                    OscProp.frame_width, OscProp.frame_width);
                        }
                    }
                    // риски влево от отметки
                    float xl = xt - tick_pix;
                    float vl = vt - val;
                    float pix_since_label = tick_pix;
                    // Walks up to n_ticks ticks left of the mark, and stops at the left edge. A
                    // tick gets a label only after x_sign_step pixels since the last label. The
                    // top label counts step multiples away from the mark.
                    for (int j=0; j<n_ticks; ++j) {
                        if (!(xl > x_b)) break;
                        if (xl < width + x_b) {
                            if (pix_since_label >= OscProp.x_sign_step) {
                                if (vl >= 0) {
                                    OutFrameText(canvas, String.format(Locale.US, "%.1f", vl), OscProp.frame_width/2+(int)xl,
                                            y_b + height + OscProp.frame_width, OscProp.frame_width, OscProp.frame_width);
                                    OutFrameText(canvas, Integer.toString((j+1)*val2), OscProp.frame_width/2+(int)xl, y_b,
                                            OscProp.frame_width, OscProp.frame_width);
                                }
                                canvas.drawLine(xl, y_b, xl, y_b + height + gird_stroke_dim, OscProp.GridColor);
                                pix_since_label = 0;
                            }
                            else
                                canvas.drawLine(xl, y_b, xl, y_b + height, OscProp.GridColor);
                        }
                        xl -= tick_pix;
                        vl -= val;
                        pix_since_label += tick_pix;
                    }
                    // риски вправо от отметки
                    float xr = xt + tick_pix;
                    float vr = vt + val;
                    pix_since_label = tick_pix;
                    for (int j=0; j<n_ticks; ++j) {
                        if (!(xr < width + x_b)) break;
                        if (xr > x_b) {
                            if (pix_since_label >= OscProp.x_sign_step) {
                                // The last tick before the next mark gets no text, so it does not
                                // crowd the mark's own label.
                                if (vr >= 0 && j < n_ticks-1) {
                                    OutFrameText(canvas, String.format(Locale.US, "%.1f", vr), OscProp.frame_width/2+(int)xr,
                                            y_b + height + OscProp.frame_width, OscProp.frame_width, OscProp.frame_width);
                                    OutFrameText(canvas, Integer.toString((j+1)*val2), OscProp.frame_width/2+(int)xr, y_b,
                                            OscProp.frame_width, OscProp.frame_width);
                                }
                                canvas.drawLine(xr, y_b, xr, y_b + height + gird_stroke_dim, OscProp.GridColor);
                                pix_since_label = 0;
                            }
                            else
                                canvas.drawLine(xr, y_b, xr, y_b + height, OscProp.GridColor);
                        }
                        xr += tick_pix;
                        vr += val;
                        pix_since_label += tick_pix;
                    }
                    xt += thick2_pix*t_step;
                    vt += thick*2.0f*t_step;
                }
            } else {
                // первая риска, кратная шагу
                int val3 = (int)(btime/val)*val2;
                tick_x = (val3-btime)/unit_num;
                if (tick_x < 0) { // если в результате вышло отрицательное - переходим к следующей риске
                    val3 += val2;
                    tick_x += tick_pix;
                }
                tick_x += x_b;
                // pix_since_label counts pixels since the last labelled tick, and starting it at
                // x_sign_step labels the first non-negative tick. Ticks are labelled only when at
                // least x_sign_step pixels apart. Negative values get a short unlabelled tick and do
                // not advance pix_since_label.
                float pix_since_label = OscProp.x_sign_step;
                while (tick_x < x_b + width)
                {
                    // нужно отобразить текст
                    if (val3 >= 0)
                    {
                        if ((pix_since_label >= OscProp.x_sign_step) )
                        {
                            OutFrameText(canvas, String.format("%d", val3), OscProp.frame_width/2+(int)tick_x,
                                    y_b + height + OscProp.frame_width,
                                    OscProp.frame_width, OscProp.frame_width);
                            canvas.drawLine(tick_x, y_b, tick_x, y_b + height + gird_stroke_dim, OscProp.GridColor);
                            pix_since_label = 0;
                        }
                        else
                            canvas.drawLine(tick_x, y_b, tick_x, y_b + height, OscProp.GridColor);
                        pix_since_label += tick_pix;
                    }
                    else
                    {
                        canvas.drawLine(tick_x, y_b, tick_x, y_b + height, OscProp.GridColor);
                    }
                    tick_x += tick_pix;
                    val3 += val2;
                }
            }
        } else if (val_log10 > -1){ // от 0.1 до 1 - дробные шаги
            float val;
            if (val_log10+1 > 0.699) {
                val = 0.5f;
            } else if (val_log10+1 > 0.301) {
                val = 0.2f;
            } else {
                val = 0.1f;
            }
            float tick_pix = val/unit_num; // шаг рисок в пикселях
            if (show_thick) {
                // отметки кратных двойных толщин, между ними - риски с шагом val
                float b_pix = btime/unit_num;
                float thick = params.par_dop.thick.thick_val*0.1f;
                float thick_pix = thick/unit_num;
                float thick2_pix = thick_pix*2.0f;
                int n_ticks = (int)(thick_pix/tick_pix);
                float n_thick = (int)(-b_pix/thick2_pix)*2;
                float xt = x_b + n_thick*thick_pix - b_pix;
                float vt = n_thick*thick;
                int t_step = 1;
                if (tick_pix > thick_pix) t_step = (int)(tick_pix/thick_pix) + 1;
                while (xt < width + thick_pix) {
                    if (xt >= y_b && xt <= width + x_b) {
                        canvas.drawLine(xt, y_b, xt, y_b + height + gird_stroke_dim, OscProp.GridColor);
                        if (vt >= 0) {
                            OutFrameText(canvas, String.format(Locale.US, "%.1f", vt), OscProp.frame_width/2+(int)xt,
                                    y_b + height + OscProp.frame_width, OscProp.frame_width, OscProp.frame_width);
                            OutFrameText(canvas, "0", OscProp.frame_width/2+(int)xt, y_b,
                                    OscProp.frame_width, OscProp.frame_width);
                        }
                    }
                    // риски влево от отметки
                    float xl = xt - tick_pix;
                    float vl = vt - val;
                    float pix_since_label = tick_pix;
                    for (int j=0; j<n_ticks; ++j) {
                        if (!(xl > x_b)) break;
                        if (xl < width + x_b) {
                            if (pix_since_label >= OscProp.x_sign_step) {
                                if (vl >= 0) {
                                    OutFrameText(canvas, String.format(Locale.US, "%.1f", vl), OscProp.frame_width/2+(int)xl,
                                            y_b + height + OscProp.frame_width, OscProp.frame_width, OscProp.frame_width);
                                    OutFrameText(canvas, String.format(Locale.US, "%.1f", (j+1)*val), OscProp.frame_width/2+(int)xl, y_b,
                                            OscProp.frame_width, OscProp.frame_width);
                                }
                                canvas.drawLine(xl, y_b, xl, y_b + height + gird_stroke_dim, OscProp.GridColor);
                                pix_since_label = 0;
                            }
                            else
                                canvas.drawLine(xl, y_b, xl, y_b + height, OscProp.GridColor);
                        }
                        xl -= tick_pix;
                        vl -= val;
                        pix_since_label += tick_pix;
                    }
                    // риски вправо от отметки
                    float xr = xt + tick_pix;
                    float vr = vt + val;
                    pix_since_label = tick_pix;
                    for (int j=0; j<n_ticks; ++j) {
                        if (!(xr < width + x_b)) break;
                        if (xr > x_b) {
                            if (pix_since_label >= OscProp.x_sign_step) {
                                if (vr >= 0 && j < n_ticks-1) {
                                    OutFrameText(canvas, String.format(Locale.US, "%.1f", vr), OscProp.frame_width/2+(int)xr,
                                            y_b + height + OscProp.frame_width, OscProp.frame_width, OscProp.frame_width);
                                    OutFrameText(canvas, String.format(Locale.US, "%.1f", (j+1)*val), OscProp.frame_width/2+(int)xr, y_b,
                                            OscProp.frame_width, OscProp.frame_width);
                                }
                                canvas.drawLine(xr, y_b, xr, y_b + height + gird_stroke_dim, OscProp.GridColor);
                                pix_since_label = 0;
                            }
                            else
                                canvas.drawLine(xr, y_b, xr, y_b + height, OscProp.GridColor);
                        }
                        xr += tick_pix;
                        vr += val;
                        pix_since_label += tick_pix;
                    }
                    xt += thick2_pix*t_step;
                    vt += thick*2.0f*t_step;
                }
            } else {
                // первая риска, кратная шагу
                float val3 = val*(int)(btime/val + 0.99999f);
                tick_x = (val3-btime)/unit_num;
                tick_x += x_b;
                float pix_since_label = OscProp.x_sign_step;
                while (tick_x < x_b + width)
                {
                    // нужно отобразить текст
                    if (val3 >= 0)
                    {
                        if ((pix_since_label >= OscProp.x_sign_step) )
                        {
                            OutFrameText(canvas, String.format(Locale.US, "%.1f", val3), OscProp.frame_width/2+(int)tick_x,
                                    y_b + height + OscProp.frame_width,
                                    OscProp.frame_width, OscProp.frame_width);
                            canvas.drawLine(tick_x, y_b, tick_x, y_b + height + gird_stroke_dim, OscProp.GridColor);
                            pix_since_label = 0;
                        }
                        else
                            canvas.drawLine(tick_x, y_b, tick_x, y_b + height, OscProp.GridColor);
                        pix_since_label += tick_pix;
                    }
                    else
                    {
                        canvas.drawLine(tick_x, y_b, tick_x, y_b + height, OscProp.GridColor);
                    }
                    tick_x += tick_pix;
                    val3 += val;
                }
            }
        }
        // The unit caption goes in the right margin at the bottom. In coordinate modes the axis
        // letter sits half a frame above it.
        float X,Y;
        switch (params.par_dop.axis_x_mode) {
            case 1: // координата Y
                X=x_b + width + OscProp.frame_width/2;
                Y=y_b + height -OscProp.frame_width*0.5f+OscProp.textDisplY;
                canvas.drawText("Y",X,Y, OscProp.TextColor);
                X=x_b + width + OscProp.frame_width/2;
                Y=y_b + height +OscProp.textDisplY;
                canvas.drawText(s_mm, X,Y, OscProp.TextColor);
                break;
            case 2: // координата X
                X=x_b + width + OscProp.frame_width/2;
                Y=y_b + height -OscProp.frame_width*0.5f+OscProp.textDisplY;
                canvas.drawText("X",X,Y, OscProp.TextColor);
                X=x_b + width + OscProp.frame_width/2;
                Y=y_b + height +OscProp.textDisplY;
                canvas.drawText(s_mm, X,Y, OscProp.TextColor);
                break;
            case 0: // микросекунды
                X=x_b + width + OscProp.frame_width/2;
                Y=y_b + height +OscProp.textDisplY;
                canvas.drawText(s_mks, X,Y, OscProp.TextColor);
                break;
        }
    }

    /**
     * Draws a strob as a bar stroke_dim thick below y_level, with end lines up or down to the plot
     * edge. A strob that runs past an edge is cut 2 px inside it and gets an arrow there. Example
     * with plot_coef 50: beg -0.1 and end 0.5 put the end 25 px in, so the bar starts at 2 px with
     * one arrow. An end of 0.03 is only 1.5 px in, so two arrows are drawn and no bar.
     */
    protected void PlotStrob(Canvas canvas, int strob_index, float plot_coef,
                             float beg_time, float end_time, float y_level, byte down_up, int stroke_dim, boolean addedge)
    {
        float beg_time1 = beg_time;
        float end_time1 = end_time;
        boolean isDrawLine = true;
        if (beg_time1 < 0)
        {
            if (end_time1*plot_coef > 2)
            {
                beg_time1 = 2.0f/plot_coef;
                PlotStrobArrow(canvas, strob_index, x_b, y_level+0.5f, true);
            }
            else
            {
                PlotStrobArrow(canvas, strob_index, x_b, y_level+0.5f, true);
                PlotStrobArrow(canvas, strob_index, x_b+ArrowInterval, y_level+0.5f, true);
                isDrawLine = false;
            }
        }
        // The right check uses the begin value the left check may already have moved. A strob
        // wholly past either edge ends up as arrows only.
        if (end_time1*plot_coef > width)
        {
            if (beg_time1*plot_coef < width-2)
            {
                end_time1 = (width-2)/plot_coef;
                PlotStrobArrow(canvas, strob_index, x_b+width, y_level+0.5f, false);
            }
            else
            {
                PlotStrobArrow(canvas, strob_index, x_b+width, y_level+0.5f, false);
                PlotStrobArrow(canvas, strob_index, x_b+width-ArrowInterval, y_level+0.5f, false);
                isDrawLine = false;
            }
        }
        if (isDrawLine)
        {
            int beg_strob_x = (int)(x_b + plot_coef*beg_time1);
            int end_strob_x = (int)(x_b + plot_coef*end_time1);
            int y0 = (int)y_level;
            Rect rc_;
            rc_ = new Rect(beg_strob_x, y0, end_strob_x, y0 + stroke_dim);
            canvas.drawRect(rc_, OscProp.StrobColor[strob_index]);
            // Edge ticks reach one stroke above the bar and two below it. Only the active strob
            // gets them.
            if (addedge)
            {
                canvas.drawLine(beg_strob_x, y0-stroke_dim,beg_strob_x, y0+stroke_dim*2,OscProp.StrobColor[strob_index]);
                canvas.drawLine(end_strob_x, y0-stroke_dim,end_strob_x, y0+stroke_dim*2,OscProp.StrobColor[strob_index]);
            }
            // down_up 0 drops the end lines to the baseline; any other value raises them to the
            // top.
            if (down_up == 0)
            {
                canvas.drawLine(beg_strob_x, y0, beg_strob_x, y_b + height,OscProp.StrobDachColor[strob_index]);
                canvas.drawLine(end_strob_x, y0, end_strob_x, y_b + height,OscProp.StrobDachColor[strob_index]);
            }
            else
            {
                canvas.drawLine(beg_strob_x, y0, beg_strob_x, y_b,OscProp.StrobDachColor[strob_index]);
                canvas.drawLine(end_strob_x, y0, end_strob_x, y_b,OscProp.StrobDachColor[strob_index]);
            }
        }
    }

    /**
     * With b_Direct the tip is at x0 and the arms open to the right, forming a left-pointing
     * arrow. Otherwise it points right.
     */
    protected void PlotStrobArrow(Canvas canvas, int strob_index, float x0, float y0, boolean b_Direct)
    {
        if (b_Direct)
        {
            canvas.drawLine(x0, y0, x0+ArrowDim, y0-ArrowDim, OscProp.StrobColor[strob_index]);
            canvas.drawLine(x0, y0, x0+ArrowDim, y0+ArrowDim, OscProp.StrobColor[strob_index]);
        }
        else
        {
            canvas.drawLine(x0, y0, x0-ArrowDim, y0-ArrowDim, OscProp.StrobColor[strob_index]);
            canvas.drawLine(x0, y0, x0-ArrowDim, y0+ArrowDim, OscProp.StrobColor[strob_index]);
        }
    }

    // отметить время срабатывания строба
    protected void PlotStrobSignalTime(Canvas canvas, StrobData s_d, DeviceParams.par_strb_t strob, char begr,
                                       float dx, boolean is_dgs_on, Paint paint) {
        if (!is_dgs_on) {
            if (strob.por > s_d.ampl) return;
        }
        float x1 = s_d.time * 0.0125f;
        float b_time = begr * 0.1f;
        x1 -= b_time;
        if ((x1 < 0) || (x1 > dx)) return;
        float x0 = x_b + (x1 * width / dx);
        if (is_dgs_on) {
            x1 = s_d.ampl;
        } else {
            x1 = strob.por;
        }
        float y0 = y_b + height - (plot_y_step * x1);
        // The mark hangs down from the level, half a frame width long.
        canvas.drawLine(x0, y0, x0, y0 + (0.5f * y_b), paint);
    }

    // вертикальная координата точки ВРЧ
    protected float GetVRChPorog(DeviceParams.par_vrch_t vrch_v, int num_of_point, char kus)
    {
        float coef;
        float dy;
        if (vrch_relative_mode)
        {
            // This catches kus equal to MAX_KUS (84), where MAX_KUS-kus below would be
            // zero. The point is then placed at the top.
            if (DeviceParams.MAX_KUS == kus)
            {
                dy = y_b;
            }
            else
            {
                coef = vrch_v.kus[num_of_point];
                dy = y_b + (0.5f*height)*(1.0f - coef/(DeviceParams.MAX_KUS-kus));
            }
        }
        else
        {
                coef = (kus + vrch_v.kus[num_of_point])/(float)DeviceParams.MAX_KUS;
                dy = y_b + (height)*(1.0f - coef);
        }
        return dy;
    }

    void PlotVRChPoint(Canvas canvas, float xt, float yt) { canvas.drawCircle(xt, yt, VRChPtRadius, OscProp.OscillogramColor); }
    /**
     * A selected point is a circle plus four cross arms. Each arm runs from VRChPtIndent out to
     * half of VRChPtCrossDim, leaving a gap around the circle.
     */
    void PlotVRChSelectedPoint(Canvas canvas, float xt, float yt) {
        canvas.drawCircle(xt, yt, VRChPtRadius, OscProp.StrobColor[0]);
        canvas.drawLine(xt-VRChPtIndent, yt, xt-OscProp.VRChPtCrossDim/2, yt, OscProp.StrobColor[0]);
        canvas.drawLine(xt, yt-VRChPtIndent, xt, yt-OscProp.VRChPtCrossDim/2, OscProp.StrobColor[0]);
        canvas.drawLine(xt+VRChPtIndent, yt, xt+OscProp.VRChPtCrossDim/2, yt, OscProp.StrobColor[0]);
        canvas.drawLine(xt, yt+VRChPtIndent, xt, yt+OscProp.VRChPtCrossDim/2, OscProp.StrobColor[0]);
    }
    /**
     * Draws one VRCh segment, keeping it on or below one pixel under the top edge. When only one
     * end is above that line, the crossing x is found by linear interpolation and the part above
     * is drawn flat along it. Only the start point is marked; the end point is marked by the next
     * segment's call.
     */
    void PlotVRChLine(Canvas canvas, float x0, float y0, float x1, float y1, boolean bPlotPoints, boolean bThickPoint) {
        float x2, y2;
        if (y0 < y_b+1) { // сдвинуть начальную точку
            y2 = y_b+1;
            if (y1 < y_b+1) { // вся линия выше границы - рисуем по границе
                canvas.drawLine(x0, y2, x1, y2, OscProp.VRChColor);
            }
            else { // пересечение за границей
                // The segment crosses the clamp line, so y1 differs from y0. A vertical segment
                // has an infinite slope here, which makes x2 equal x0.
                x2 = x0 + ((y_b+1-y0) / ((y1-y0)/(x1-x0)));
                y2 = y_b+1;
                canvas.drawLine(x0, y2, x2, y2, OscProp.VRChColor);
                canvas.drawLine(x2, y_b+1, x1, y1, OscProp.VRChColor);
            }
            if (bPlotPoints) {
                if (bThickPoint)
                    PlotVRChSelectedPoint(canvas, x0, y_b+1);
                else
                    PlotVRChPoint(canvas, x0, y_b+1);
            }
        }
        else {
            if (y1 < y_b+1) { // пересечение за границей
                x2 = x0 + ((y_b+1-y0) / ((y1-y0)/(x1-x0)));
                canvas.drawLine(x0, y0, x2, y_b+1, OscProp.VRChColor);
                canvas.drawLine(x2, y_b+1, x1, y_b+1, OscProp.VRChColor);
            }
            else { // нарисовать как-есть
                canvas.drawLine(x0, y0, x1, y1, OscProp.VRChColor);
            }
            if (bPlotPoints) {
                if (bThickPoint)
                    PlotVRChSelectedPoint(canvas, x0, y0);
                else
                    PlotVRChPoint(canvas, x0, y0);
            }
        }
    }
    // рисование кривой ВРЧ
    void PlotVRCh(Canvas canvas, float plot_coef, DeviceParams.par_dop_t par_dop_v, DeviceParams.par_us_t par_us_v)
    {
        float dy;
        // первый отрезок: от левой границы до первой точки ВРЧ
        DeviceParams.par_vrch_t vrch;
        float p_space = DeviceParams.par_vrch_t.TIME_OFFSET;
        vrch = par_us_v.vrch;
        // VRCh times are plotted 4 units right of their stored value (p_space), in the same units
        // as curr_begr/10. IsInsideVRChPoint adds the same TIME_OFFSET for hit testing.
        float beg_vrch_draw = vrch.time[0] + p_space - par_dop_v.curr_begr/10.0f;
        int i = 1;
        float n_vrch_last = 0;
        // Only when point 0 is on screen. Its time is capped at the right edge, so the flat run
        // stops there.
        if (beg_vrch_draw > 0)
        {
            float x0 = beg_vrch_draw*plot_coef;
            if (x0 > width) // точка правее правой границы
            {
                beg_vrch_draw = width/plot_coef;
            }
            dy = GetVRChPorog(vrch, 0, par_us_v.kus);
            PlotVRChLine(canvas, x_b, dy, x_b+beg_vrch_draw*plot_coef, dy, false, false);
        }
        for (; i<vrch.num_p; ++i)
        {
            // Stops once the previous point is at or past the right edge; nothing further can be
            // visible.
            if (beg_vrch_draw*plot_coef >= width) break;
            float n_vrch = vrch.time[i]+p_space - par_dop_v.curr_begr/10.0f;
            // Segments ending at or left of the left edge draw nothing, but beg_vrch_draw still
            // advances so the next segment starts from them.
            if (n_vrch > 0)
            {
                // The previous point lies left of the screen, so the segment start is moved to
                // x_b. Its y is shifted along the slope, y_prev - slope*beg_vrch_draw, where
                // beg_vrch_draw is negative.
                if (beg_vrch_draw < 0)
                {
                float y_prev = GetVRChPorog(vrch, i-1, par_us_v.kus);
                float y_curr = GetVRChPorog(vrch, i, par_us_v.kus);
                float slope = (y_curr - y_prev)/(n_vrch - beg_vrch_draw);
                if (n_vrch*plot_coef >= width)
                {
                    // Both ends are off-screen, so the segment is extended back to x_b and forward
                    // to the right edge along its slope.
                    float y0 = y_prev-beg_vrch_draw*slope;

                    PlotVRChLine(canvas, x_b, y0, x_b+width, y0+(width*slope/plot_coef), false, false);
                }
                else
                {
                    PlotVRChLine(canvas, x_b, y_prev - slope*beg_vrch_draw, x_b+n_vrch*plot_coef, y_curr, false, false);
                }
                }
                else
                {
                // Only the right end is off-screen. The y at the edge is found by stepping back
                // from the current point along the slope by the off-screen time.
                if (n_vrch * plot_coef >= width)
                {
                    float y_prev = GetVRChPorog(vrch, i-1, par_us_v.kus);
                    float y_curr = GetVRChPorog(vrch, i, par_us_v.kus);
                    float slope = (y_curr - y_prev)/(n_vrch - beg_vrch_draw);
                    float y_edge = y_curr - slope*((n_vrch-width/plot_coef));
                    PlotVRChLine(canvas, x_b+beg_vrch_draw*plot_coef, y_prev, x_b+width, y_edge, vrch_editing, (par_dop_v.curr_pvrch == (i-1)) );

                }
                    else
                {
                PlotVRChLine(canvas, x_b+beg_vrch_draw*plot_coef, GetVRChPorog(vrch, i-1, par_us_v.kus),
                            x_b+n_vrch*plot_coef, GetVRChPorog(vrch, i, par_us_v.kus), vrch_editing, (par_dop_v.curr_pvrch == (i-1)) );
                }
                }
            }
            beg_vrch_draw = n_vrch;
        }
	// After the loop, i-1 is the last point whose time is held in beg_vrch_draw. The tail below is
	// drawn only when that time is on screen.
	i = i - 1;
    	// в конце, нарисуем все красиво. Если есть пространство от последней точки до конца экрана:
     	if (beg_vrch_draw*plot_coef < width)
        {
            // When the last point lies left of the screen, n_vrch_last stays 0 and the tail starts
            // at the left edge.
            if (!(beg_vrch_draw < 0))
                    n_vrch_last = beg_vrch_draw; // если последняя точка левее 0, линия начинается от 0

            dy = GetVRChPorog(vrch, i, par_us_v.kus);
            if (dy < y_b)
                dy = y_b;

            // With all NUM_PVRCH points in use, the tail drops vertically back to point 0's level
            // and continues flat. Otherwise it stays flat at the last point's level.
            if (vrch.num_p == DeviceParams.NUM_PVRCH)
            {
                float x0 = x_b+n_vrch_last*plot_coef;
                float y0 = GetVRChPorog(vrch, 0, par_us_v.kus);
                PlotVRChLine(canvas, x0, dy , x0, y0, vrch_editing, (par_dop_v.curr_pvrch == i) );
                PlotVRChLine(canvas, x0, y0, x_b+width, y0, vrch_editing, false);
            }
            else
            {
                PlotVRChLine(canvas, x_b+n_vrch_last*plot_coef, dy, x_b+width, dy, vrch_editing, (par_dop_v.curr_pvrch == i) );
            }
        }

    	// With thickness on, the top-right corner of the frame is cleared before the dB caption is
    	// written there.
    	if (par_dop_v.thick.on_thick != 0) canvas.drawRect(new Rect(x_b+width-OscProp.frame_width/2 ,0, pixmap_width,OscProp.frame_width-1), OscProp.BackgroundColor);
        PlotVRChVerticalSignature(canvas, par_us_v.kus);
    }

    // вывести пороги ВРЧ
    void PlotVRChVerticalSignature(Canvas canvas, char kus)
    {
        // вычислим, через сколько линий нужно печатать символы
        int row_step = (int)(OscProp.y_sign_step / y_step + 1);
        if (row_step == 0)  row_step = 1;
        int num_sign = (OscProp.row_number/row_step);
        int x0 = x_b + width + OscProp.frame_width;
        float sign_step = DeviceParams.MAX_KUS * row_step/(float)OscProp.row_number;
        float label_db = -kus;
        float y0 = y_b + OscProp.frame_width/2 + height;
        if (vrch_relative_mode)
        {
            // kus equal to MAX_KUS would make the relative range MAX_KUS-kus zero.
            if (DeviceParams.MAX_KUS == kus) return;
            sign_step = 2 * (DeviceParams.MAX_KUS-kus) * row_step/(float)OscProp.row_number;
            label_db = num_sign*-0.5f*sign_step;
            y0 = y_b + OscProp.frame_width/2 + height;
        }
        for (int i=1; i<=num_sign; ++i)
        {
            label_db+=sign_step;
            y0 -= y_step*row_step;
            if (vrch_relative_mode)
            {
                if ((i >= num_sign/2) && label_db >= 0)
                {
                    OutFrameText(canvas, String.format("%d", (int)(label_db+0.5f)), x0, (int)y0, OscProp.frame_width, OscProp.frame_width);
                }
            }
            else
            {
                if (label_db >= 0)
                    OutFrameText(canvas, String.format("%d", (int)label_db), x0, (int)y0, OscProp.frame_width, OscProp.frame_width);
            }
        }
        canvas.drawText(s_dB,x_b + width, OscProp.frame_width/2+OscProp.textDisplY, OscProp.TextColor);
    }

    /**
     * A selected DAC point gets the same cross as a selected VRCh point, but in the VRCh colour.
     */
    void PlotARKPoint(Canvas canvas, float xt, float yt, boolean selected) {
        if (selected) {
            canvas.drawCircle(xt, yt, VRChPtRadius, OscProp.VRChColor);
            canvas.drawLine(xt-VRChPtIndent, yt, xt-OscProp.VRChPtCrossDim/2, yt, OscProp.VRChColor);
            canvas.drawLine(xt, yt-VRChPtIndent, xt, yt-OscProp.VRChPtCrossDim/2, OscProp.VRChColor);
            canvas.drawLine(xt+VRChPtIndent, yt, xt+OscProp.VRChPtCrossDim/2, yt, OscProp.VRChColor);
            canvas.drawLine(xt, yt+VRChPtIndent, xt, yt+OscProp.VRChPtCrossDim/2, OscProp.VRChColor);
        } else {
            canvas.drawCircle(xt, yt, VRChPtRadius, OscProp.VRChColor);
        }
    }

    // рисование кривых ЭРД
    void PlotARK(Canvas canvas, float plot_coef, int kus, DeviceParams.par_dop_t par_dop_v)
    {
        DeviceParams.par_ark_t ark = par_dop_v.ark;
        // Clamps num_p in the parameters object itself, so the change stays after drawing.
        if (ark.num_p < 2) ark.num_p = 2; else if (ark.num_p > DeviceParams.NUM_PARK) ark.num_p = DeviceParams.NUM_PARK;
        int beg_i1 = 0;
        while ( (ark.time[beg_i1] < par_dop_v.curr_begr) && (beg_i1 < ark.num_p)) ++beg_i1;
        if (beg_i1 == ark.num_p) { // все точки левее экрана - рисуем уровни по последней точке
            double coef = ark.ark_val[ark.num_p-1]*Math.pow(10.0,0.05d*(kus-ark.ark_us[ark.num_p - 1]))/255.0d;
            for (int j=ark.num_lev-2; j>=0; --j) {
                int y = y_b+(int)(height*(1.0d-Math.pow(10.0, 0.05d*ark.levels[j])*coef));
                canvas.drawLine(x_b, y, x_b+width, y, OscProp.DACColor[j+1]);
            }
            int y = y_b+(int)(height*(1.0d-coef));
            canvas.drawLine(x_b, y, x_b+width, y, OscProp.DACColor[0]);
        } else {
            // Time at the right edge in the raw units of curr_begr. (step+1)*256/2 equals dx*10,
            // which matches t_coef, so the visible window is the same one the trace uses.
            int end_time_pos = (par_dop_v.curr_begr); // время правой границы экрана
            end_time_pos += ((par_dop_v.curr_step_r+1)*256)/2;
            int end_i1 = ark.num_p - 1;
            while ( (end_i1 >= 0) && (ark.time[end_i1] > end_time_pos)) --end_i1;
            if (end_i1 < 0) { // все точки правее экрана - рисуем уровни по первой точке
                double coef = ark.ark_val[0]*Math.pow(10.0,0.05d*(kus-ark.ark_us[0]))/255.0d;
                for(int j=ark.num_lev-2; j>=0; --j) {
                    int y = y_b+(int)(height*(1.0d-Math.pow(10.0, 0.05d*ark.levels[j])*coef));
                    canvas.drawLine(x_b, y, x_b+width, y, OscProp.DACColor[j+1]);
                }
                int y = y_b+(int)(height*(1.0d-coef));
                canvas.drawLine(x_b, y, x_b+width, y, OscProp.DACColor[0]);
            } else {
                canvas.save();
                // Curves above the top or below the bottom are clipped, with oscillogram_width of
                // extra room at each side.
                canvas.clipRect(x_b, y_b-OscProp.oscillogram_width, x_b+width, y_b+height+OscProp.oscillogram_width);
                // пересчитаем видимые точки в координаты экрана
                int[] ARK_x = new int[ark.num_p+2];
                double[] ARK_y =new double[ark.num_p+2];
                // первую точку получить надо обязательно, какой бы ни была
                float t_coef = 0.1f*plot_coef; // переводит время (в 0.1 мкс) в пиксели
                // With no point left of the screen, the curve starts flat at the left edge at
                // point 0's level.
                if (beg_i1 == 0)
                {
                    ARK_x[0] = 0;
                    ARK_y[0] = ark.ark_val[0]*Math.pow(10.0,0.05d*(kus-ark.ark_us[0]))/255.0d;
                } else {
                    ARK_x[0] = (int)((ark.time[beg_i1-1] - par_dop_v.curr_begr)*t_coef);
                    ARK_y[0] = ark.ark_val[beg_i1-1]*Math.pow(10.0,0.05d*(kus-ark.ark_us[beg_i1-1]))/255.0d;
                }
                // рассчитаем видимые точки
                int k1 = beg_i1;
                int n_pts = 1;
                for (; k1 <= end_i1; ++k1, ++n_pts) {
                    ARK_x[n_pts] = (int)((ark.time[k1] - par_dop_v.curr_begr)*t_coef);
                    ARK_y[n_pts] = ark.ark_val[k1]*Math.pow(10.0,0.05d*(kus-ark.ark_us[k1]))/255.0d;
                }
                // With no point right of the screen, the curve ends flat at the right edge at the
                // last point's level.
                if (end_i1 >= (ark.num_p-1)) {
                    ARK_x[n_pts] = width;
                    ARK_y[n_pts] = ark.ark_val[ark.num_p-1]*Math.pow(10.0,0.05d*(kus-ark.ark_us[ark.num_p-1]))/255.0d;
                } else {
                    ARK_x[n_pts] = (int)((ark.time[end_i1+1] - par_dop_v.curr_begr)*t_coef);
                    ARK_y[n_pts] = ark.ark_val[end_i1+1]*Math.pow(10.0,0.05d*(kus-ark.ark_us[end_i1+1]))/255.0d;
                }
                ++n_pts; // число точек в массивах

                Paint textPt = new Paint(OscProp.TextColor);

                // Level curves are drawn from the last level down to level 0 with DACColor[j+1].
                // The main curve follows in DACColor[0], so it stays on top.
                for (int j=ark.num_lev-2; j>=0; --j) {
                    curr_path.reset();
                    curr_path.moveTo(x_b + ARK_x[0], y_b + (int)(height*(1.0d - ARK_y[0]*Math.pow(10,0.05d*ark.levels[j]))));
                    for (k1=1; k1<n_pts; ++k1)
                        curr_path.lineTo(x_b + ARK_x[k1], y_b + (int)(height*(1.0d - ARK_y[k1]*Math.pow(10,0.05d*ark.levels[j]))));
                    canvas.drawPath(curr_path, OscProp.DACColor[j+1]);

                    // подпишем площади для уровней
                    if ( (ark.ark_area_on != 0) && (ark.levels[j] < ark.ark_max_area_db) )
                    {
                        textPt.setColor(OscProp.DACColor[j+1].getColor());
                        double avg_area = ark.ark_area_mm2 * 0.01d * Math.pow(10,0.05d*ark.levels[j]);
                        canvas.drawText(""+String.format(Locale.US, "%.2f",(float)avg_area)+" "+s_mm2,
                                x_b + ARK_x[1] - OscProp.frame_width , (int)(y_b + (int)(height*(1.0d - ARK_y[1]*Math.pow(10,0.05d*ark.levels[j])))) - OscProp.textDisplY,
                                textPt);
                    }
                }
                curr_path.reset();
                curr_path.moveTo(x_b + ARK_x[0], y_b + (int)(height*(1.0d - ARK_y[0])));
                for (k1=1; k1<n_pts; ++k1)
                    curr_path.lineTo(x_b + ARK_x[k1], y_b + (int)(height*(1.0d - ARK_y[k1])));
                canvas.drawPath(curr_path, OscProp.DACColor[0]);

                if (ark.ark_area_on != 0) // площадь для основной кривой
                {
                    textPt.setColor(OscProp.DACColor[0].getColor());
                    canvas.drawText(String.format(Locale.US, "%.2f",ark.ark_area_mm2*0.01f)+" "+s_mm2,
                            x_b + ARK_x[1] - OscProp.frame_width , (int)((y_b + (int)(height*(1.0d - ARK_y[1]))) - OscProp.textDisplY),
                            textPt);
                }
                if (dac_editing)
                {
                    // Marks the visible points, which sit at indexes 1 onward in the arrays. The
                    // one matching curr_p is drawn as selected.
                    for (int j=0; j<=(end_i1-beg_i1); ++j)
                    {
                        PlotARKPoint(canvas, x_b+ARK_x[j+1], (int)(y_b + (int)(height*(1.0d - ARK_y[j+1]))), (beg_i1 + j) == ark.curr_p);
                    }
                }
                // Restores the clip saved before the curves, so later layers are not clipped.
                canvas.restore();
            }
        }
    }

    /**
     * Draws up to three DGS curves, only when DGS is on and calibrated. Values above 255 count as
     * off the top. The curve is split there: a leaving segment runs up to the top edge, and a
     * re-entering one starts from the top edge one sample earlier. Each curve is labelled near its
     * start and at its right end.
     */
    void PlotDGS(Canvas canvas, DeviceParams params, DGSPlotData[] DGS) {
        DeviceParams.par_dgs_t dgs = params.par_dop.dgs;
        if ( (dgs.dgs_on == 1) && (dgs.dgs_calibrated == 1) ) {
            int i;
            Paint textPt = new Paint(OscProp.TextColor);
            // Drawn from q 2 down to 0, so curve 0 lands on top.
            for (int q=2; q>=0; --q) { // чтобы на экране это смотрелось более красиво
                int first = DGS[q].begin_offset;
                // A begin_offset of 255 or more leaves nothing to draw, so the curve and its
                // labels are skipped.
                if (first < 255) {
                    curr_path.reset();
                    boolean isVisible = false;
                    if (DGS[q].DGS[first] <= 255.0f) {
                        curr_path.moveTo(x_b + plot_x_step*first, y_b + height - plot_y_step * DGS[q].DGS[first]);
                        isVisible = true;
                    }
                    for (i=first+1; i<256; ++i) {
                        if (DGS[q].DGS[i] <= 255.0f) {
                            if (!isVisible) {
                                curr_path.moveTo(x_b + plot_x_step*i - plot_x_step, y_b);
                                curr_path.lineTo(x_b + plot_x_step*i, y_b + height - plot_y_step * DGS[q].DGS[i]);
                            } else {
                                curr_path.lineTo(x_b + plot_x_step*i, y_b + height - plot_y_step * DGS[q].DGS[i]);
                            }
                            isVisible = true;
                        } else {
                            if (isVisible) {
                                curr_path.lineTo(x_b + plot_x_step * i, y_b);
                                canvas.drawPath(curr_path, OscProp.DACColor[q]);
                                isVisible = false;
                                curr_path.reset();
                            }
                        }
                    }
                    if (isVisible) {
                        canvas.drawPath(curr_path, OscProp.DACColor[q]);
                        curr_path.reset();
                    }
                    String str;
                    // This String.format call uses no Locale, so the decimal separator follows the
                    // device default, unlike the Locale.US labels elsewhere.
                    if (DGS[q].is_area_curve) str = ""+String.format("%.1f", DGS[q].value)+" "+s_mm2;
                    else str = ""+String.format("%.0f", DGS[q].value)+" "+s_dB;
                    textPt.setColor(OscProp.StrobColor[q].getColor());
                    // подпишем кривую в начале, если до конца есть хотя бы 50 точек, и в конце
                    if ( (DGS[q].begin_offset + 50 < 256) && (DGS[q].DGS[first] < 256.f) ) {
                        float Y = (float) (y_b + height - (int) (plot_y_step * DGS[q].DGS[first]) - OscProp.textDisplY * 2);
                        if (Y > y_b)
                            canvas.drawText(str,
                                    x_b + (int) (plot_x_step * first) + OscProp.frame_width,
                                    Y, textPt);
                    }
                    {
                        // The end label uses sample 255 even when it is off the top. Its Y is then
                        // above y_b and the text is not drawn.
                        float Y = (float) (y_b + height - (int) (plot_y_step * DGS[q].DGS[255]) - OscProp.textDisplY * 3);
                        if (Y > y_b)
                            canvas.drawText(str, x_b + (int) (plot_x_step * 255) - OscProp.frame_width, Y, textPt);
                    }
                }
            }
        }
    }

    /**
     * Draws a sawtooth that alternates between the top edge and one third of the height every
     * pass_time. It starts at time t_pr*0.02 and is clipped to the plot. Nothing is drawn when the
     * thickness or the cosine is near zero.
     */
    void PlotThickLine(Canvas canvas, float plot_coef, float curr_cos_alpha, DeviceParams.par_dop_t par_dop_v, DeviceParams.par_us_t par_us_v)
    {
        // пилообразная линия с шагом, равным времени прохождения толщины
        float thick = par_dop_v.thick.thick_val*0.1f;
        if ( (Math.abs(thick) < 0.001f) || (Math.abs(curr_cos_alpha) < 0.001f) ) return;
        canvas.save();
        canvas.clipRect(x_b, y_b-OscProp.oscillogram_width, x_b+width, y_b+height+OscProp.oscillogram_width);
        float beg_coor = par_dop_v.curr_begr*0.1f;
        // With rej_osc 0 the pixel scale is multiplied by 40 before use.
        if (par_dop_v.rej_osc == 0) plot_coef *= 40f;
        float ycc = 2000 * thick;
        float ct;
        int pair_count;
        float ctr = ((par_us_v.t_pr*0.02f-beg_coor)*plot_coef);
        float pass_time = ycc/(float)(par_us_v.cc*curr_cos_alpha); // время прохождения толщины
        boolean isLifting = true;
        // When the starting time is on screen, the sawtooth begins there. When it is past the
        // right edge, nothing is drawn, but the saved clip is still restored so save and restore
        // stay paired.
        if (ctr > 0) { // если начало отсчета лежит правее левой границы экрана
            if (ctr >= width) {
                canvas.restore();
                return;
            }
            ct = ctr;
            ctr = ctr + pass_time * plot_coef; // строим дальше
            curr_path.reset();
            curr_path.moveTo(x_b + ct, y_b);
            while (ct < width) {
                curr_path.lineTo(x_b + ctr, y_b + (isLifting ? height/3 : 0));
                isLifting ^= true;
                ct = ctr;
                ctr = ctr + pass_time * plot_coef;
            }
            canvas.drawPath(curr_path, OscProp.ThickLineColor);
        } else { // экран начинается правее точки начала времени
            // This jumps forward by whole pairs of thickness periods, so the first tooth rises
            // exactly as one starting at time zero would. Example: ctr -250 px and
            // pass_time*plot_coef 40 px give pair_count 3 and ct -10 px.
            pair_count = (int)(-ctr/(pass_time*plot_coef*2));
            ct = (ctr+pair_count*2*(pass_time*plot_coef));   // первая координата за левой границей или впритык
            ctr = ct + pass_time*plot_coef;
            curr_path.reset();
            curr_path.moveTo(x_b + ct, y_b);
            while(ct < width) {
                curr_path.lineTo(x_b + ctr, y_b + (isLifting ? height/3 : 0));
                isLifting ^= true;
                ct = ctr;
                ctr = ctr + pass_time * plot_coef;
            }
            canvas.drawPath(curr_path, OscProp.ThickLineColor);
        }
        canvas.restore();
    }

    /**
     * Vertical counterpart of PlotHorizontalSignature for the B-scan echo strip. Time runs down
     * over b_eho_height, and labels and tick lines span the strip's width. It uses the same unit
     * conversions and 1-2-5 step choice, but has no thickness marks. The caption goes at the
     * top-left.
     */
    protected void PlotBEhoTimeSignature(Canvas canvas, DeviceParams params, float dx)
    {
        int i;
        float btime = params.par_dop.curr_begr*0.1f;
        float unit_num = dx/b_eho_height; // единиц на пиксель
        if (params.par_dop.rej_osc == 0) unit_num = 6.4f/b_eho_height;
        DeviceParams.par_us_t par_us_v = params.par_trk.takts[params.par_dop.curr_tact].uss[params.par_dop.curr_us];
        float y2m;
        switch (params.par_dop.axis_x_mode) {
            case 2: // координата X
                if (params.curr_sin_alpha == 0) return;
                y2m = params.curr_sin_alpha*0.5f*unit_num*0.001f;
                unit_num = par_us_v.cc * y2m; // здесь получаем шаг в мм
                btime = params.curr_sin_alpha*(btime*0.5f - par_us_v.t_pr*0.01f)*0.001f*par_us_v.cc - par_us_v.x_offs*0.1f;
                break;
            case 1: // координата Y
                if (params.curr_cos_alpha == 0) return;
                y2m = params.curr_cos_alpha*0.5f*unit_num*0.001f;
                unit_num = par_us_v.cc * y2m; // здесь получаем шаг в мм
                y2m = params.curr_cos_alpha*(btime*0.5f - par_us_v.t_pr*0.01f)*0.001f;
                btime = par_us_v.cc * y2m;
                break;
            case 0: // микросекунды
                btime -= par_us_v.t_pr*0.02f;
                break;
        }
        float tick_y;
        double val_log10 = Math.log10(y_step*unit_num); // сколько единиц приходится на клетку сетки
        // Shares the step rules of the horizontal axis, with y_sign_step as the minimum label
        // spacing.
        if (val_log10 > 0) {
            int int_part = (int)val_log10;
            double fract_part = val_log10 - int_part;
            int val2 = 1;
            if (fract_part > 0.699) {
                val2 = 5;
            } else if (fract_part > 0.301) {
                val2 = 2;
            }
            for (i=0; i<(int_part); ++i) val2 = val2 * 10;
            float val = val2;
            float tick_pix = val/unit_num; // шаг рисок в пикселях
            // первая риска, кратная шагу
            int val3 = (int)(btime/val)*val2;
            tick_y = (val3-btime)/unit_num;
            if (tick_y < 0) { // если в результате вышло отрицательное - переходим к следующей риске
                val3 += val2;
                tick_y += tick_pix;
            }
            tick_y += y_b;
            float pix_since_label = OscProp.y_sign_step;
            while (tick_y < y_b + b_eho_height)
            {
                // нужно отобразить текст
                if (val3 >= 0)
                {
                    if ((pix_since_label >= OscProp.y_sign_step) )
                    {
                        OutFrameText(canvas, String.format("%d", val3), x_b,
                                (int)(tick_y + OscProp.frame_width/2), OscProp.frame_width, OscProp.frame_width);
                        canvas.drawLine(x_b-gird_stroke_dim, tick_y, x_b + b_eho_width, tick_y, OscProp.GridColor);
                        pix_since_label = 0;
                    }
                    else
                        canvas.drawLine(x_b, tick_y, x_b + b_eho_width, tick_y, OscProp.GridColor);
                    pix_since_label += tick_pix;
                }
                else
                {
                    canvas.drawLine(x_b, tick_y, x_b + b_eho_width, tick_y, OscProp.GridColor);
                }
                tick_y += tick_pix;
                val3 += val2;
            }
        } else if (val_log10 > -1){ // от 0.1 до 1 - дробные шаги
            float val;
            if (val_log10+1 > 0.699) {
                val = 0.5f;
            } else if (val_log10+1 > 0.301) {
                val = 0.2f;
            } else {
                val = 0.1f;
            }
            float tick_pix = val/unit_num;
            // первая риска, кратная шагу
            float val3 = val*(int)(btime/val + 0.99999f);
            tick_y = (val3-btime)/unit_num;
            tick_y += y_b;
            float pix_since_label = OscProp.y_sign_step;
            while (tick_y < y_b + b_eho_height)
            {
                // нужно отобразить текст
                if (val3 >= 0)
                {
                    if ((pix_since_label >= OscProp.y_sign_step) )
                    {
                        OutFrameText(canvas, String.format(Locale.US, "%.1f", val3), x_b,
                                (int)(tick_y + OscProp.frame_width/2), OscProp.frame_width, OscProp.frame_width);
                        canvas.drawLine(x_b-gird_stroke_dim, tick_y, x_b + b_eho_width, tick_y, OscProp.GridColor);
                        pix_since_label = 0;
                    }
                    else
                        canvas.drawLine(x_b, tick_y, x_b + b_eho_width, tick_y, OscProp.GridColor);
                    pix_since_label += tick_pix;
                }
                else
                {
                    canvas.drawLine(x_b, tick_y, x_b + b_eho_width, tick_y, OscProp.GridColor);
                }
                tick_y += tick_pix;
                val3 += val;
            }
        }
        float X,Y;
            switch (params.par_dop.axis_x_mode) {
                case 2: // координата X
                    X = x_b;
                    Y = OscProp.frame_width / 2 + OscProp.textDisplY;
                    canvas.drawText("X, " + s_mm, X, Y, OscProp.TextColor);
                    break;
                case 1: // координата Y
                    X = x_b;
                    Y = OscProp.frame_width / 2 + OscProp.textDisplY;
                    canvas.drawText("Y, " + s_mm, X, Y, OscProp.TextColor);
                    break;
                case 0: // микросекунды
                    X = x_b;
                    Y = OscProp.frame_width / 2 + OscProp.textDisplY;
                    canvas.drawText(s_mks, X, Y, OscProp.TextColor);
                    break;
            }
    }

    /**
     * Draws a strob in the echo strip as a bar stroke_dim wide, just left of x_level, running from
     * beg to end downward. A strob past the top or bottom is cut 2 px inside and gets an arrow
     * there; one wholly outside gets two arrows and no bar.
     */
    protected void PlotBEhoStrob(Canvas canvas, int strob_index, float plot_coef,
                             float beg_time, float end_time, float x_level, int stroke_dim, boolean addedge)
    {
        float beg_time1 = beg_time;
        float end_time1 = end_time;
        boolean isDrawLine = true;
        if (beg_time1 < 0)
        {
            if (end_time1*plot_coef > 2)
            {
                beg_time1 = 2.0f/plot_coef;
                PlotBEhoStrobArrow(canvas, strob_index, x_level+0.5f, y_b, true);
            }
            else
            {
                PlotBEhoStrobArrow(canvas, strob_index, x_level+0.5f, y_b, true);
                PlotBEhoStrobArrow(canvas, strob_index, x_level+0.5f, y_b+ArrowInterval, true);
                isDrawLine = false;
            }
        }
        if (end_time1*plot_coef > b_eho_height)
        {
            if (beg_time1*plot_coef < b_eho_height-2)
            {
                end_time1 = (b_eho_height-2)/plot_coef;
                PlotBEhoStrobArrow(canvas, strob_index, x_level+0.5f, y_b+b_eho_height, false);
            }
            else
            {
                PlotBEhoStrobArrow(canvas, strob_index, x_level+0.5f, y_b+b_eho_height, false);
                PlotBEhoStrobArrow(canvas, strob_index, x_level+0.5f, y_b+b_eho_height-ArrowInterval, false);
                isDrawLine = false;
            }
        }
        if (isDrawLine)
        {
            int beg_strob_y = (int)(y_b + plot_coef*beg_time1);
            int end_strob_y = (int)(y_b + plot_coef*end_time1);
            int x0 = (int)x_level;
            Rect rc_;
            rc_ = new Rect(x0-stroke_dim, beg_strob_y, x0, end_strob_y);
            canvas.drawRect(rc_, OscProp.StrobColor[strob_index]);
            if (addedge)
            {
                canvas.drawLine(x0-stroke_dim*2, beg_strob_y, x0+stroke_dim, beg_strob_y, OscProp.StrobColor[strob_index]);
                canvas.drawLine(x0-stroke_dim*2, end_strob_y, x0+stroke_dim, end_strob_y, OscProp.StrobColor[strob_index]);
            }
        }
    }

    /**
     * With b_Direct the tip is at y0 and the arms open downward, forming an up-pointing arrow.
     * Otherwise it points down.
     */
    protected void PlotBEhoStrobArrow(Canvas canvas, int strob_index, float x0, float y0, boolean b_Direct)
    {
        if (b_Direct)
        {
            canvas.drawLine(x0, y0, x0-ArrowDim, y0+ArrowDim, OscProp.StrobColor[strob_index]);
            canvas.drawLine(x0, y0, x0+ArrowDim, y0+ArrowDim, OscProp.StrobColor[strob_index]);
        }
        else
        {
            canvas.drawLine(x0, y0, x0-ArrowDim, y0-ArrowDim, OscProp.StrobColor[strob_index]);
            canvas.drawLine(x0, y0, x0+ArrowDim, y0-ArrowDim, OscProp.StrobColor[strob_index]);
        }
    }

    /**
     * Converts a vertical drag in pixels into parameter units, truncated toward zero. Modes 1 and
     * 3 give amplitude counts: with plot_y_step 1.643, 33 px gives 20. Mode 2 gives gain units
     * when VRCh is on: absolute 100 px over height 420 with MAX_KUS 84 gives 20, and relative mode
     * uses 2*(MAX_KUS-kus) in place of MAX_KUS. Every other case returns 0.
     */
    public int CalculateVerticalDist(DeviceParams.par_dop_t par_dop, DeviceParams.par_us_t par_us, int mode, float dx)
    {
        int res=0;
        float unit_num = 6.4f;
        switch (mode)
        {
            case 1:     // strob move - осциллограмма
            case 3:     // кривая ВРЧ (простой режим) осциллограмма
                if (par_dop.rej_osc != 0)
                {
                    res = (int)(dx/plot_y_step);
                }
                break;
            case 2:     // кривая ВРЧ (расширенно)
                if ( (par_dop.rej_osc != 0) && (par_us.vrch.on_vrch != 0) )
                {
                    if (vrch_relative_mode)
                    {
                        dx = dx*2*(DeviceParams.MAX_KUS-par_us.kus) / height;
                        res = (int)dx;
                    }
                    else
                    {
                        unit_num = DeviceParams.MAX_KUS;
                        dx = dx*unit_num / height;
                        res = (int)dx;
                    }
                }
                break;
        }
        return res;
    }

    /**
     * Converts a horizontal drag into time units, truncated toward zero. Modes 1 and 3 use the raw
     * curr_begr units: with width 640 and curr_step_r 0, 100 px gives 20. Mode 2 uses dx units,
     * one tenth as large, so the same drag gives 2. Every other case returns 0.
     */
    public int CalculateHorisontalDist(DeviceParams.par_dop_t par_dop, DeviceParams.par_us_t par_us, int mode, float dx)
    {
        int res=0;
        switch (mode)
        {
            case 1:     // strob move - осциллограмма
            case 3:     // кривая ВРЧ (простой режим) осциллограмма
                if (par_dop.rej_osc != 0)
                {
                    // переведем пиксели в единицы времени
                    dx = dx*(par_dop.curr_step_r+1)*256.0f*0.5f / width;
                    res = (int)dx;
                }
                break;
            case 2:     // кривая ВРЧ (расширенно)
                if ( (par_dop.rej_osc != 0) && (par_us.vrch.on_vrch != 0) )
                {
                    dx = dx*(par_dop.curr_step_r+1)*256.0f*0.05f / width;
                    res = (int)dx;
                }
                break;
            default:
        }
        return res;
    }

    /**
     * beg and end are pixel offsets from x_b. The box extends pick_areaDim beyond the bar on every
     * side.
     */
    boolean IsInsideStrob(float beg, float end, float y, float x0, float y0) {
        return ( (x0 >= x_b+beg-pick_areaDim) &&
                (x0 <= x_b+end+pick_areaDim) &&
                (y0 >= (y-pick_areaDim)) &&
                (y0 <= (y+pick_areaDim)) );
    }

    /**
     * Returns the index of the strob under the touch, or -1. Strobs are checked from 0 upward and
     * the first hit wins. This matches the drawing, where strob 0 is drawn last and so lies on
     * top. In linked mode only strob 0 is tested.
     */
    public int IsInsideStrob(DeviceParams params, float x0, float y0) {
        if (params.par_dop.rej_osc == 0) return -1;
        // Same pixels-per-unit factor as plot_coef in PlotEhogaram.
        float p_coef = (width/(float)((params.par_dop.curr_step_r+1)*256*0.05f));
        DeviceParams.par_us_t par_us = params.par_trk.takts[params.par_dop.curr_tact].uss[params.par_dop.curr_us];
        DeviceParams.par_strb_t []strb = par_us.strb;
        int res = -1; // не внутри
        // при включенном режиме линкованных стробов будем использовать только 0 строб
        if ((par_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) {
            float beg = (strb[0].beg-params.par_dop.curr_begr)*0.1f*p_coef;
            float end = beg+strb[0].len*0.1f*p_coef;
            if (IsInsideStrob(beg, end, y_b+height-strb[0].por*plot_y_step, x0, y0)) res = 0;
        } else {
            for (int i=0; (res <0) && (i<par_us.num_strb); ++i) {
                float beg = (strb[i].beg-params.par_dop.curr_begr)*0.1f*p_coef;
                float end = beg+strb[i].len*0.1f*p_coef;
                if (IsInsideStrob(beg, end, y_b+height-strb[i].por*plot_y_step, x0, y0)) res = i;
            }
        }
        return res;
    }

    /**
     * Hit box is ±VRChPtCrossDim around the point as drawn. A point above the plot is tested at
     * the top edge, where PlotVRChLine clamps it.
     */
    boolean IsInsideVRChPoint(DeviceParams params, int i, float p_coef, float x0, float y0) {
        DeviceParams.par_vrch_t vrch_v = params.par_trk.takts[params.par_dop.curr_tact].uss[params.par_dop.curr_us].vrch;
        float xc = x_b+p_coef*(vrch_v.time[i]+DeviceParams.par_vrch_t.TIME_OFFSET-params.par_dop.curr_begr/10.0f);
        float f_por = GetVRChPorog(vrch_v, i, params.par_trk.takts[params.par_dop.curr_tact].uss[params.par_dop.curr_us].kus);
        if (f_por < y_b) {
            return ((x0 > xc-OscProp.VRChPtCrossDim) &&
                    (x0 <= xc+OscProp.VRChPtCrossDim) &&
                    (y0 >= y_b - OscProp.VRChPtCrossDim) &&
                    (y0 <= y_b + OscProp.VRChPtCrossDim));
        }
        return ( (x0 > xc-OscProp.VRChPtCrossDim) &&
                (x0 <= xc+OscProp.VRChPtCrossDim) &&
                (y0 >= f_por - OscProp.VRChPtCrossDim) &&
                (y0 <= f_por + OscProp.VRChPtCrossDim) );
    }

    /**
     * Requires VRCh editing and display. Points are searched from the last one back, so where
     * boxes overlap the later point is returned.
     */
    public int IsInsideVRChPoint(DeviceParams params, float x0, float y0) {
        DeviceParams.par_vrch_t vrch_v = params.par_trk.takts[params.par_dop.curr_tact].uss[params.par_dop.curr_us].vrch;
        if ((params.par_dop.rej_osc == 0) || (vrch_v.on_vrch == 0) || !vrch_editing) return -1;
        float p_coef = (width/(float)((params.par_dop.curr_step_r+1)*256*0.05f));
        int res = -1;
        // ищем с последней точки
        for (int i=vrch_v.num_p-1; (res<0) && (i >= 0); --i) {
            if (IsInsideVRChPoint(params, i, p_coef, x0, y0)) {
                res = i;
            }
        }
        return res;
    }

    /**
     * Finds the DAC point under the touch. The touch x is turned into a time start_point with a
     * ±delta_t window. The first point inside the window is checked against the touch y. If the
     * next point is also inside, the nearer of the two by squared time and pixel offset wins.
     * Otherwise later points inside the window are tried by y alone. Returns -1 when none match.
     */
    public int IsInsideDACPoint(DeviceParams params, int ark_gain, float x0, float y0) {
        if (!dac_editing) return -1;
        DeviceParams.par_ark_t ark_v = params.par_dop.ark;
        float p_coef = width*0.1f/((params.par_dop.curr_step_r+1)*256*0.05f);
        float start_point = params.par_dop.curr_begr+(x0-x_b)/p_coef;
        float delta_t = OscProp.VRChPtCrossDim/p_coef;
        int lim_flag = 0, exact_match = 0;
        int first_entry = 0;
        while ((first_entry < ark_v.num_p) &&
                (lim_flag == 0) &&
                (exact_match == 0)
            ) {
            if (ark_v.time[first_entry] < start_point-delta_t)
                ++first_entry;
            else {
                if (ark_v.time[first_entry] <= start_point + delta_t)
                    exact_match = 1;
                else
                    lim_flag = 1;
            }
        }
        // No point lies inside the window.
        if ((first_entry == ark_v.num_p) || (lim_flag != 0)) return -1;
        float yc = y_b + (int) (height * (1.0d - ark_v.ark_val[first_entry] * Math.pow(10, 0.05d * (ark_gain - ark_v.ark_us[first_entry])) / 255.0d));
        if ( (y0 >= yc - OscProp.VRChPtCrossDim) && (y0 <= yc + OscProp.VRChPtCrossDim) ) {
            if (first_entry < ark_v.num_p-1)
            if (ark_v.time[first_entry+1] <= start_point+delta_t) {
                float yc1 = y_b + (int) (height * (1.0d - ark_v.ark_val[first_entry+1] * Math.pow(10, 0.05d * (ark_gain - ark_v.ark_us[first_entry+1])) / 255.0d));
                float dxc = ark_v.time[first_entry] - start_point;
                float dxc1 = ark_v.time[first_entry+1] - start_point;
                float dyc = yc-y0;
                float dyc1 = yc1-y0;
                float d1 = dxc*dxc + dyc*dyc;   // расстояние до первой точки
                float d2 = dxc1*dxc1 + dyc1*dyc1; // до второй точки.
                if (d2 < d1) return first_entry+1;
            }
            return first_entry;
        }
        // lim_flag is reused here as the loop index over the remaining points inside the window.
        for (lim_flag = first_entry+1; (lim_flag<ark_v.num_p) && (ark_v.time[lim_flag] <= start_point+delta_t); ++lim_flag) {
            float y_r = y_b + (int) (height * (1.0d - ark_v.ark_val[lim_flag] * Math.pow(10, 0.05d * (ark_gain - ark_v.ark_us[lim_flag])) / 255.0d));
            if ((y0 >= y_r - OscProp.VRChPtCrossDim) && (y0 <= y_r + OscProp.VRChPtCrossDim)) return lim_flag;
        }
        return -1;
    }

    /**
     * True for the left label margin beside the plot's height.
     */
    public boolean IsInsideAxisY(float x0, float y0) { // точка левее области рисования, в пределах ее высоты
        return ( (x0 <= x_b) &&
                (y0 >= y_b) &&
                (y0 <= y_b+height) );
    }
    public boolean IsInsideAxisYvrch(float x0, float y0) { // точка в полосе шкалы ВРЧ справа от области рисования
            return ( (x0 > x_b+width) &&
                    (x0 <= x_b+width+OscProp.frame_width) &&
                    (y0 >= y_b) &&
                    (y0 <= y_b+height) );
    }

    public boolean IsInsideAxisX(float x0, float y0) { // точка в полосе оси X под областью рисования
        return ( (y0 >= y_b+height) &&
                (y0 <= y_b+height+OscProp.frame_width) &&
                (x0 >= x_b) &&
                (x0 <= x_b+width) );
    }

    /**
     * Always false without properties or outside amplitude-scan mode.
     */
    public boolean IsInsideAmpScan(float x0, float y0) { // проверим, находится ли точка внутри зоны развертки амплитуд
        if (OscProp == null) return false;
        if (!OscProp.Ampl_scan_mode) return false;
        return ( (x0 >= ampl_scan_x_b) &&
                 (x0 <= ampl_scan_x_b+ampl_scan_width) &&
                 (y0 >= ampl_scan_y_b) &&
                 (y0 <= ampl_scan_y_b+ampl_scan_height) );
    }

    /**
     * Vertical counterpart of IsInsideStrob: beg and end are y offsets from y_b, and x is the
     * bar's position.
     */
    boolean IsInsideBEhoStrob(float beg, float end, float x, float x0, float y0) {
        return ( (x0 >= (x-pick_areaDim)) &&
                (x0 <= (x+pick_areaDim)) &&
                (y0 >= y_b+beg-pick_areaDim) &&
                (y0 <= y_b+end+pick_areaDim) );
    }

    /**
     * Only strob 0 appears in the echo strip, so only it can be hit.
     */
    public int IsInsideBEhoStrob(DeviceParams params, float x0, float y0) {
	    if (params.par_dop.rej_osc == 0) return -1;
	    float p_coef = b_eho_height/(float)((params.par_dop.curr_step_r+1)*256*0.05f);
        DeviceParams.par_us_t par_us = params.par_trk.takts[params.par_dop.curr_tact].uss[params.par_dop.curr_us];
        DeviceParams.par_strb_t []strb = par_us.strb;
        int res = -1; // не внутри
        float beg = (strb[0].beg-params.par_dop.curr_begr)*0.1f*p_coef;
        float end = beg+strb[0].len*0.1f*p_coef;
        if (IsInsideBEhoStrob(beg, end, x_b+par_us.strb[0].por*plot_b_eho_x_step, x0, y0)) res = 0;
	    return res;
    }

    /**
     * A horizontal drag in the echo strip gives threshold counts with the sign reversed. Mode 1
     * only, and only with rej_osc nonzero.
     */
    public int CalculateBEhoHorisontalDist(DeviceParams.par_dop_t par_dop, DeviceParams.par_us_t par_us, int mode, float dx)
    {
        int res=0;
        if ((mode == 1) && (par_dop.rej_osc != 0)) {
            res = -(int) (dx / plot_b_eho_x_step);
        }
        return res;
    }

    /**
     * A vertical drag in the echo strip gives raw time units, as CalculateHorisontalDist does, but
     * scaled over b_eho_height.
     */
    public int CalculateBEhoVerticalDist(DeviceParams.par_dop_t par_dop, DeviceParams.par_us_t par_us, int mode, float dy)
    {
        int res=0;
        switch (mode)
        {
            case 1:     // strob move - осциллограмма
                if (par_dop.rej_osc != 0) {
                    // переведем пиксели в единицы времени
                    res = (int)(dy*(par_dop.curr_step_r+1)*256.0f*0.5f / b_eho_height);
                }
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * After this PlotEhogaram returns at once. Methods that read OscProp without a check need
     * SetOscProperties again before use.
     */
    void clear() {
        bitmap = null;
        OscProp = null;
    }
}
