/*
 * Holds the drawing settings for the echogram view as ready-to-use Android Paint objects, along
 * with grid counts and pixel sizes. The constructor builds every Paint with its default color,
 * stroke and style. SetScalingIndex rescales the pixel sizes from their fixed defaults. Two pairs
 * of methods move the user-editable subset (colors, line width, grid counts and the two scan-mode
 * flags) in and out of storage: ToBundle/FromBundle and ToEditor/FromPreferences. Each load writes
 * the colors into every Paint derived from them and reapplies the line width, so the derived
 * Paints stay consistent with their source colors.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;

public class EhogramProperties
{
    /**
     * Each def_ constant is the size at scale 1, and the public field next to it holds the scaled
     * value. SetScalingIndex always multiplies from the constant, so repeated calls do not
     * compound.
     */
    protected final int def_frame_width = 32;
    public int frame_width = def_frame_width;
    protected final int def_textSize = 16;
    private int textSize = def_textSize;
    public float oscillogram_width = 1.7f;
    public Paint BackgroundColor = new Paint();
    public Paint OscillogramColor = new Paint();
    public Paint GridColor = new Paint();
    public Paint TextColor = new Paint();
    /**
     * Indexed by gate number 0..3; StrobDachColor and DACColor reuse these colors at the same
     * index, so the four arrays must stay the same length.
     */
    public Paint[] StrobColor = new Paint[4];
    public Paint[] StrobDachColor = new Paint[4];
    /**
     * Shared dash pattern (4 on, 4 off, phase 5) used by the dashed gate Paints and by
     * ThickLineColor.
     */
    DashPathEffect Dach_ef;
    public Paint[] DACColor = new Paint[4];
    public Paint VRChColor = new Paint();
    public Paint OscillEnvelopColor = new Paint();
    public Paint OscillEnvelopFillColor = new Paint();
    public Paint ThickLineColor = new Paint();
    public int row_number = 12;
    public int column_number = 20;
    protected final int def_textDisplY = 6;
    public int textDisplY = def_textDisplY;
    protected final int def_x_sign_step = 40;
    public int x_sign_step = def_x_sign_step;
    protected final int def_y_sign_step = 19;
    public int y_sign_step = def_y_sign_step;
    protected final int def_VRChPtCrossDim = 45;
    public int VRChPtCrossDim = def_VRChPtCrossDim;
    protected final int def_pix_per_scan = 4;
    public int pix_per_scan = def_pix_per_scan;
    public boolean B_scan_mode;
    public boolean Ampl_scan_mode;

    public EhogramProperties() {
        // The dash effect is built first because the StrobDachColor loop and ThickLineColor below
        // attach it.
        Dach_ef=new DashPathEffect(new float[]{4, 4}, 5);
        BackgroundColor.setARGB(255, 255, 255, 255);
        BackgroundColor.setStyle(Paint.Style.FILL);

        OscillogramColor.setARGB(255, 0, 0, 255);
        OscillogramColor.setStrokeWidth(oscillogram_width);
        OscillogramColor.setStyle(Paint.Style.STROKE);
        OscillogramColor.setAntiAlias(true);

        GridColor.setARGB(255, 170, 170, 170);

        TextColor.setARGB(255, 0, 0, 0);
        TextColor.setTextSize(textSize);
        TextColor.setTextAlign(Paint.Align.CENTER);
        TextColor.setAntiAlias(true);

        for (int i = 0; i < 4; i++) {
            StrobColor[i] = new Paint();
            StrobColor[i].setStrokeWidth(2);
            StrobColor[i].setStyle(Paint.Style.FILL_AND_STROKE);
        }

        StrobColor[0].setARGB(255, 255, 0, 0);
        StrobColor[1].setARGB(255, 90, 90, 255);
        StrobColor[2].setARGB(255, 200, 200, 200);
        StrobColor[3].setARGB(255, 180, 0, 180);

        // The dashed gate Paints copy the color of the solid gate Paint at the same index but keep
        // a fixed 1-pixel width. The loaders later update only their color, not their width.
        for (int i = 0; i < 4; i++) {
            StrobDachColor[i]=new Paint();
            StrobDachColor[i].setColor(StrobColor[i].getColor());
            StrobDachColor[i].setStrokeWidth(1);
            StrobDachColor[i].setPathEffect(Dach_ef);
        }

        // DAC curves take the gate colors but use the oscillogram line width, so a width change in
        // the loaders must also be applied here.
        for (int i = 0; i < 4; i++) {
            DACColor[i]=new Paint();
            DACColor[i].setColor(StrobColor[i].getColor());
            DACColor[i].setStrokeWidth(oscillogram_width);
            DACColor[i].setStyle(Paint.Style.STROKE);
            DACColor[i].setAntiAlias(true);
        }

        VRChColor.setARGB(255, 0, 200, 0);
        VRChColor.setStrokeWidth(oscillogram_width);
        VRChColor.setStyle(Paint.Style.STROKE);
        VRChColor.setAntiAlias(true);

        OscillEnvelopColor.setARGB(255, 150, 150, 150);
        OscillEnvelopColor.setStrokeWidth(oscillogram_width);
        OscillEnvelopColor.setStyle(Paint.Style.STROKE);
        OscillEnvelopColor.setAntiAlias(true);

        // envelope fill: envelope color with ~30% alpha
        OscillEnvelopFillColor.setColor((OscillEnvelopColor.getColor() & 0x00ffffff) | 0x4d000000);
        OscillEnvelopFillColor.setStyle(Paint.Style.FILL);
        // SRC_OVER blends the translucent fill over what is already drawn, so the envelope area
        // tints the trace rather than hiding it.
        OscillEnvelopFillColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // The dashed thick line has no color of its own: it always follows the text color, both
        // here and in both loaders.
        ThickLineColor.setColor(TextColor.getColor());
        ThickLineColor.setStrokeWidth(oscillogram_width);
        ThickLineColor.setStyle(Paint.Style.STROKE);
        ThickLineColor.setPathEffect(Dach_ef);
        ThickLineColor.setAntiAlias(true);

        B_scan_mode = false;
        Ampl_scan_mode = false;
    }

    /**
     * Example: scale 1.5 gives frame_width 48, textSize 24, textDisplY 9, x_sign_step 60,
     * y_sign_step 28 (28.5 truncated), VRChPtCrossDim 67 and pix_per_scan 6. Only textSize is
     * pushed into a Paint here; callers read the other values directly. oscillogram_width is not
     * scaled.
     */
    public void SetScalingIndex(float scale) {
        frame_width = (int) (def_frame_width * scale);
        textSize = (int) (def_textSize * scale);
        textDisplY = (int) (def_textDisplY * scale);
        x_sign_step = (int) (def_x_sign_step * scale);
        y_sign_step = (int) (def_y_sign_step * scale);
        VRChPtCrossDim = (int) (def_VRChPtCrossDim * scale);
        pix_per_scan = (int) (def_pix_per_scan * scale);
        TextColor.setTextSize(textSize);
    }

    /**
     * Writes into the given bundle and returns the same bundle, so calls can be chained. Its keys
     * match only FromBundle's, not the preference keys.
     */
    public Bundle ToBundle(Bundle bundle) {
        bundle.putInt("row_number", row_number);
        bundle.putInt("column_number", column_number);
        bundle.putInt("BackgroundColor", BackgroundColor.getColor());
        bundle.putInt("OscillogramColor", OscillogramColor.getColor());
        bundle.putInt("GridColor", GridColor.getColor());
        bundle.putInt("TextColor", TextColor.getColor());
        for (int i = 0; i < 4; i++) {
            bundle.putInt("StrobColor" + Integer.toString(i), StrobColor[i].getColor());
        }
        bundle.putInt("VRChColor", VRChColor.getColor());
        bundle.putInt("OscillEnvelopColor", OscillEnvelopColor.getColor());
        bundle.putFloat("oscillogram_width", oscillogram_width);
        bundle.putBoolean("B_scan_mode", B_scan_mode);
        bundle.putBoolean("Ampl_scan_mode", Ampl_scan_mode);
        return bundle;
    }

    /**
     * Expects a bundle written by ToBundle. An absent int or float key yields 0, while the two
     * flags fall back to their current values.
     */
    public void FromBundle(Bundle bundle) {
        row_number = bundle.getInt("row_number");
        column_number = bundle.getInt("column_number");
        // The width is read before any Paint is touched, because the stroke widths set below
        // depend on it.
        oscillogram_width = bundle.getFloat("oscillogram_width");
        BackgroundColor.setColor(bundle.getInt("BackgroundColor"));
        OscillogramColor.setColor(bundle.getInt("OscillogramColor"));
        OscillogramColor.setStrokeWidth(oscillogram_width);
        GridColor.setColor(bundle.getInt("GridColor"));
        TextColor.setColor(bundle.getInt("TextColor"));
        for (int i = 0; i < 4; i++) {
            int strob_color = bundle.getInt("StrobColor" + Integer.toString(i));
            StrobColor[i].setColor(strob_color);
            StrobDachColor[i].setColor(strob_color);
            DACColor[i].setColor(strob_color);
            DACColor[i].setStrokeWidth(oscillogram_width);
        }
        VRChColor.setColor(bundle.getInt("VRChColor"));
        VRChColor.setStrokeWidth(oscillogram_width);
        OscillEnvelopColor.setColor(bundle.getInt("OscillEnvelopColor"));
        // The fill is recomputed from the newly loaded envelope color: its RGB is kept and only
        // the alpha is replaced.
        OscillEnvelopFillColor.setColor((OscillEnvelopColor.getColor() & 0x00ffffff) | 0x4d000000);
        OscillEnvelopColor.setStrokeWidth(oscillogram_width);
        ThickLineColor.setColor(TextColor.getColor());
        ThickLineColor.setStrokeWidth(oscillogram_width);
        // Only these two reads pass a default, so a bundle without the flags leaves the current
        // modes unchanged.
        B_scan_mode = bundle.getBoolean("B_scan_mode", B_scan_mode);
        Ampl_scan_mode = bundle.getBoolean("Ampl_scan_mode", Ampl_scan_mode);
    }

    /**
     * Adds values to the caller's editor without committing; the caller must apply or commit the
     * returned editor.
     */
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
        editor.putInt("BackgroundColor", BackgroundColor.getColor());
        editor.putInt("OscillogramColor", OscillogramColor.getColor());
        // Preferences store the grid color under "CellColor" and the envelope color under
        // "EnvelopColor", unlike the bundle keys. FromPreferences reads these same names.
        editor.putInt("CellColor", GridColor.getColor());
        editor.putInt("TextColor", TextColor.getColor());
        for (int i = 0; i < 4; i++) {
            editor.putInt("StrobColor" + Integer.toString(i), StrobColor[i].getColor());
        }
        editor.putInt("EnvelopColor", OscillEnvelopColor.getColor());
        editor.putInt("VRChColor", VRChColor.getColor());
        editor.putInt("column_number", column_number);
        editor.putInt("row_number", row_number);
        editor.putFloat("oscillogram_width", oscillogram_width);
        editor.putBoolean("B_scan_mode", B_scan_mode);
        editor.putBoolean("Ampl_scan_mode", Ampl_scan_mode);
        return editor;
    }

    /**
     * Every read falls back to the current value, so missing preferences keep the constructor
     * defaults. The envelope fill and thick-line colors are derived again, as in FromBundle.
     */
    public void FromPreferences(SharedPreferences prefs) {
        // As in FromBundle, the width is loaded first so the setStrokeWidth calls below use the
        // stored value.
        oscillogram_width = prefs.getFloat("oscillogram_width", oscillogram_width);
        BackgroundColor.setColor(prefs.getInt("BackgroundColor", BackgroundColor.getColor()));
        OscillogramColor.setColor(prefs.getInt("OscillogramColor", OscillogramColor.getColor()));
        OscillogramColor.setStrokeWidth(oscillogram_width);
        GridColor.setColor(prefs.getInt("CellColor", GridColor.getColor()));
        TextColor.setColor(prefs.getInt("TextColor", TextColor.getColor()));
        for (int i = 0; i < 4; i++) {
            int strob_color = prefs.getInt("StrobColor" + Integer.toString(i), StrobColor[i].getColor());
            StrobColor[i].setColor(strob_color);
            StrobDachColor[i].setColor(strob_color);
            DACColor[i].setColor(strob_color);
            DACColor[i].setStrokeWidth(oscillogram_width);
        }
        VRChColor.setColor(prefs.getInt("VRChColor", VRChColor.getColor()));
        VRChColor.setStrokeWidth(oscillogram_width);
        OscillEnvelopColor.setColor(prefs.getInt("EnvelopColor", OscillEnvelopColor.getColor()));
        OscillEnvelopFillColor.setColor((OscillEnvelopColor.getColor() & 0x00ffffff) | 0x4d000000);
        OscillEnvelopColor.setStrokeWidth(oscillogram_width);
        ThickLineColor.setColor(TextColor.getColor());
        ThickLineColor.setStrokeWidth(oscillogram_width);
        // Grid counts have no Paint depending on them, so they can be loaded last.
        column_number = prefs.getInt("column_number", column_number);
        row_number = prefs.getInt("row_number", row_number);
        B_scan_mode = prefs.getBoolean("B_scan_mode", B_scan_mode);
        Ampl_scan_mode = prefs.getBoolean("Ampl_scan_mode", Ampl_scan_mode);
    }
}
