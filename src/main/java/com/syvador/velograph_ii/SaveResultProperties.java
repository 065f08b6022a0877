/*
 * Holds three strings used when saving results (a save path, defectoskopist_name and a test object
 * name). It copies them under the same keys to and from a Bundle and SharedPreferences, so values
 * written by ToBundle or ToEditor are read back by FromBundle or FromPreferences.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.os.Bundle;

public class SaveResultProperties
{
    public String absolute_save_path = "";
    public String defectoskopist_name = "";
    public String test_obj_name = "";
    final int width = 1338;
    final int height = 2024;
    public Bundle ToBundle(Bundle bundle)
    {
        bundle.putString("absolute_save_path",absolute_save_path);
        bundle.putString("defectoskopist_name", defectoskopist_name);
        bundle.putString("test_obj_name", test_obj_name);
        return bundle;
    }
    public void FromBundle(Bundle bundle)
    {
        // Bundle.getString returns null for an absent key, so a bundle lacking these keys leaves
        // the fields null rather than empty.
        absolute_save_path = bundle.getString("absolute_save_path");
        defectoskopist_name = bundle.getString("defectoskopist_name");
        test_obj_name = bundle.getString("test_obj_name");
    }
    /**
     * Only stages the values; the caller must still apply or commit the returned editor.
     */
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor sp)
    {
        sp.putString("absolute_save_path",absolute_save_path);
        sp.putString("defectoskopist_name", defectoskopist_name);
        sp.putString("test_obj_name", test_obj_name);
        return sp;
    }
    public void FromPreferences(SharedPreferences sp)
    {
        // Each current value is passed as the default, so a missing preference leaves that field
        // unchanged.
        absolute_save_path = sp.getString("absolute_save_path",absolute_save_path);
        defectoskopist_name = sp.getString("defectoskopist_name",defectoskopist_name);
        test_obj_name = sp.getString("test_obj_name",test_obj_name);
    }

}
