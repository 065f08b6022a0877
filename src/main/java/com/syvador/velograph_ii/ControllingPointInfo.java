/*
 * Holds one measured flaw point of a report and converts it to and from an Android Bundle under
 * fixed Info_ keys, or appends it to a little-endian byte stream. FromBundle keeps a field's
 * current value for each absent key, and ToArrayStream writes the numbers first and the two
 * strings last.
 */
package com.syvador.velograph_ii;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ControllingPointInfo {
    /**
     * Starts at -1 and stays -1 after FromBundle when the bundle lacks Info_PointNumber.
     */
    public int point_number = -1; // Номер точки
    public float S_eq = 0f; // Эквивалентная площадь
    public float flaw_depth = 0f; // Глубина залегания дефекта
    public float flaw_dimension = 0f; // Протяжённость дефекта
    public static final int FLAW_TYPE_UNKNOWN = 0;
    public static final int FLAW_TYPE_CONFORMING = 1;
    public static final int FLAW_TYPE_REPAIR = 2;
    public static final int FLAW_TYPE_CUT_OUT = 3;
    public int flaw_type = FLAW_TYPE_UNKNOWN; // Тип дефекта
    public float flaw_coordinate = 0f; // Координата дефекта
    /**
     * conclusion and comment start as null, unlike the numeric fields, and ToBundle stores
     * whatever they currently hold.
     */
    public String conclusion; // Заключение
    public String comment; // Примечание

    public Bundle ToBundle(Bundle target)
    {
        target.putInt("Info_PointNumber", point_number);
        target.putFloat("Info_S_equivalent", S_eq);
        target.putFloat("Info_FlawDepth", flaw_depth);
        target.putFloat("Info_FlawDimension", flaw_dimension);
        target.putInt("Info_FlawType", flaw_type);
        target.putFloat("Info_FlawCoordinate", flaw_coordinate);
        target.putString("Info_Comment", comment);
        target.putString("Info_Conclusion", conclusion);

        return target;
    }

    public void FromBundle(Bundle src)
    {
        point_number = src.getInt("Info_PointNumber", point_number);
        S_eq = src.getFloat("Info_S_equivalent", S_eq);
        flaw_depth = src.getFloat("Info_FlawDepth", flaw_depth);
        flaw_dimension = src.getFloat("Info_FlawDimension", flaw_dimension);
        flaw_type = src.getInt("Info_FlawType", flaw_type);
        flaw_coordinate =src.getFloat("Info_FlawCoordinate", flaw_coordinate);
        comment = src.getString("Info_Comment", comment);
        conclusion = src.getString("Info_Conclusion", conclusion);
    }

    /**
     * Writes six 4-byte little-endian values through one reused buffer, then the strings via
     * PrintProtocol.PutStringToStream; an exception is only printed, leaving the bytes already
     * written in out_stream.
     */
    public void ToArrayStream(ByteArrayOutputStream out_stream)
    {
        try {
            ByteBuffer tmp_buf = ByteBuffer.allocate(4);
            tmp_buf.order(ByteOrder.LITTLE_ENDIAN);

            tmp_buf.putInt(0, point_number);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            tmp_buf.putFloat(0, S_eq);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            tmp_buf.putFloat(0, flaw_depth);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            tmp_buf.putFloat(0, flaw_dimension);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            tmp_buf.putInt(0, flaw_type);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            tmp_buf.putFloat(0, flaw_coordinate);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            // comment is written before conclusion, the reverse of the field declaration order, so
            // a reader must take the two strings in this order.
            PrintProtocol.PutStringToStream(out_stream, comment, tmp_buf);
            PrintProtocol.PutStringToStream(out_stream, conclusion, tmp_buf);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
