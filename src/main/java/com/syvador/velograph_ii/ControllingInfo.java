/*
 * Holds the header data of one inspection report for a single control type and moves it between
 * three forms: an Android Bundle, per-type SharedPreferences entries, and a packed little-endian
 * byte stream built with PrintProtocol.PutStringToStream. ToBundle and FromBundle use fixed keys,
 * so a bundle carries one instance, and GetTypeControlling can read the type from a bundle before
 * any instance exists. ToEditor and FromPreferences append type_controlling to every key, so each
 * control type keeps its own saved set, and the constructor must set the type before
 * FromPreferences runs. ToArrayStream writes a fixed field order that any reader has to follow
 * exactly.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ControllingInfo {
    /**
     * Selects the control type: it is the suffix of every preference key and the first int in the
     * byte stream, and FromPreferences never changes it.
     */
    int type_controlling;// ID контроля
    public String laboratory_name = ""; // Наименование лаборатории
    public String attestation_sertificate = ""; // Лицензия Ростехнадзора (номер)
    public String tested_object = ""; // Объект контроля
    public String quality_level = ""; // Уровень качества
    public String pipeline_name = ""; // Наименование трубопровода (объекта)
    public String kilometrage = ""; // Пикет, километраж
    public String contractor_name = ""; // Исполнитель (подрядчик)
    public String customer_name = ""; // Организация (заказчик)
    public String report_num = ""; // Заключение (протокол) от ___ г. №___
    public String welding_technolog_map = ""; // Технологическая карта сварки
    public String welding_method = ""; // Способ сварки
    public String testing_technolog_map = ""; // Технологическая карта контроля
    public String weld_id_number = ""; // Сварной шов по сх. сборки №___
    public String pipe_params = ""; // Параметры трубы (S, D)
    public String brigade_code = ""; // № бригады
    public String probe_deskr2 = ""; // Прим.: применяемое оборудование (искатель)

    public String standard_name = ""; // Применяемые нормативные документы
    public String test_block = ""; // Тип СО-2 (КОУ-2 РТМ 317.06.00.000РС)
    // Тип отражателя: плоскодонное отверстие (ПДО)
    // либо искусственный дефект типа «надрез»
    public static final int REFLECTOR_FLAT_BOTTOM_HOLE = 0;
    public static final int REFLECTOR_NOTCH = 1;
    /**
     * Notch is the starting reflector, and FromBundle and FromPreferences fall back to
     * REFLECTOR_NOTCH rather than the current value when the reflector key is missing.
     */
    public int reflector_type = REFLECTOR_NOTCH;
    // Диаметр/ширина
    public float hole_diam = 1f;
    // (Notch) Ширина отражателя
    public float notch_width = 2f;
    // (Notch) Глубина отражателя
    public float notch_height = 1.5f;
    // Коэффициент N (множитель)
    public float N_value = 1f;
    // Площадь недопустимого выявляемого дефекта, мм2
    public float rejection_area = 3f;

    // Дефектоскопист
    public String defectoskopist = "";
    // Квалификационное удостоверение
    public String qualification_sertif = "";
    // Автоматическая нумерация протоколов
    public boolean auto_protocol_number = false;
    // Номер следующего протокола
    public int next_protocol_number = 1;

    /**
     * Package-private; the type given here fixes which preference keys ToEditor and
     * FromPreferences address, so type 2 reads and writes keys such as Info_LaboratoryName2.
     */
    ControllingInfo(int ctrl_type)
    {
        type_controlling = ctrl_type;
    }

    /**
     * Copies every field, the type included, under fixed Info_ keys into the caller's bundle and
     * returns that same bundle so calls can be chained; values already stored under those keys are
     * replaced.
     */
    public Bundle ToBundle(Bundle target)
    {
        target.putInt("Info_TypeControlling", type_controlling);
        target.putString("Info_LaboratoryName", laboratory_name);
        target.putString("Info_AttestSertificate", attestation_sertificate);
        target.putString("Info_TestedObject", tested_object);
        target.putString("Info_QualityLevel", quality_level);
        target.putString("Info_PipelineName", pipeline_name);
        target.putString("Info_Kilometrage", kilometrage);
        target.putString("Info_ContractorName", contractor_name);
        target.putString("Info_CustomerName", customer_name);
        target.putString("Info_ReportNum", report_num);
        target.putString("Info_WeldingTechnoMap", welding_technolog_map);
        target.putString("Info_WeldingMethod", welding_method);
        target.putString("Info_TestingTechnoMap", testing_technolog_map);
        target.putString("Info_WeldIDNumber", weld_id_number);
        target.putString("Info_PipeParams", pipe_params);
        target.putString("Info_BrigadeCode", brigade_code);
        target.putString("Info_ProbeDeskriptionExtra", probe_deskr2);
        target.putString("Info_StandardName", standard_name);
        target.putString("Info_TestBlock", test_block);
        target.putInt("Info_ReflectorType", reflector_type);
        target.putFloat("Info_HoleDiam", hole_diam);
        target.putFloat("Info_NotchWidth", notch_width);
        target.putFloat("Info_NotchHeight", notch_height);
        target.putFloat("Info_N_value", N_value);
        target.putFloat("Info_RejectionArea", rejection_area);
        target.putString("Info_Defectoskopist", defectoskopist);
        target.putString("Info_QualificationSertif", qualification_sertif);
        target.putBoolean("Info_AutoProtocolNumber", auto_protocol_number);
        target.putInt("Info_NextProtocolNumber", next_protocol_number);

        return target;
    }

    /**
     * Reads only the type and returns -1 when the bundle has no Info_TypeControlling, so a caller
     * can tell a bundle without this data from one holding a real type before constructing an
     * instance.
     */
    public static int GetTypeControlling(Bundle src)
    {
        return src.getInt("Info_TypeControlling", -1);
    }

    /**
     * Overwrites fields from a bundle written by ToBundle; each missing key keeps the field's
     * current value, except reflector_type, which falls back to REFLECTOR_NOTCH. Unlike
     * FromPreferences this also replaces type_controlling, which changes the keys that later
     * ToEditor and FromPreferences calls use.
     */
    public void FromBundle(Bundle src)
    {
        type_controlling  = src.getInt("Info_TypeControlling", type_controlling);
        laboratory_name= src.getString("Info_LaboratoryName", laboratory_name);
        attestation_sertificate= src.getString("Info_AttestSertificate",attestation_sertificate);
        tested_object= src.getString("Info_TestedObject", tested_object);
        quality_level= src.getString("Info_QualityLevel", quality_level);
        pipeline_name= src.getString("Info_PipelineName", pipeline_name);
        kilometrage= src.getString("Info_Kilometrage", kilometrage);
        contractor_name= src.getString("Info_ContractorName", contractor_name);
        customer_name= src.getString("Info_CustomerName", customer_name);
        report_num= src.getString("Info_ReportNum", report_num);
        welding_technolog_map= src.getString("Info_WeldingTechnoMap", welding_technolog_map);
        welding_method= src.getString("Info_WeldingMethod", welding_method);
        testing_technolog_map= src.getString("Info_TestingTechnoMap", testing_technolog_map);
        weld_id_number= src.getString("Info_WeldIDNumber", weld_id_number);
        pipe_params= src.getString("Info_PipeParams", pipe_params);
        brigade_code= src.getString("Info_BrigadeCode", brigade_code);
        probe_deskr2= src.getString("Info_ProbeDeskriptionExtra", probe_deskr2);
        standard_name= src.getString("Info_StandardName", standard_name);
        test_block= src.getString("Info_TestBlock", test_block);
        reflector_type = src.getInt("Info_ReflectorType",REFLECTOR_NOTCH);
        hole_diam = src.getFloat("Info_HoleDiam",hole_diam);
        notch_width = src.getFloat("Info_NotchWidth",notch_width);
        notch_height = src.getFloat("Info_NotchHeight",notch_height);
        N_value = src.getFloat("Info_N_value",N_value);
        rejection_area = src.getFloat("Info_RejectionArea",rejection_area);
        defectoskopist = src.getString("Info_Defectoskopist", defectoskopist);
        qualification_sertif = src.getString("Info_QualificationSertif", qualification_sertif);
        auto_protocol_number = src.getBoolean("Info_AutoProtocolNumber",auto_protocol_number);
        next_protocol_number = src.getInt("Info_NextProtocolNumber",next_protocol_number);
    }

    /**
     * Appends the fields in a fixed binary order: ints and floats as 4 little-endian bytes,
     * strings through PrintProtocol.PutStringToStream with the shared 4-byte buffer, and the
     * auto-number flag as a single byte. Any exception stops the writing and is only printed, so
     * bytes already appended stay in out_stream and the caller gets no signal.
     */
    public void ToArrayStream(ByteArrayOutputStream out_stream)
    {
        try {
            // One 4-byte buffer serves every number; absolute putInt and putFloat at index 0 leave
            // its position untouched, so array() always holds exactly the last value put.
            ByteBuffer tmp_buf = ByteBuffer.allocate(4);
            // Little-endian order means a type of 5 comes out as the bytes 05 00 00 00.
            tmp_buf.order(ByteOrder.LITTLE_ENDIAN);

            tmp_buf.putInt(0, type_controlling);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            // Strings follow in field order; the layout depends on this exact sequence, so adding,
            // removing or reordering a call shifts the position of every later field for whoever
            // parses the stream.
            PrintProtocol.PutStringToStream(out_stream, laboratory_name, tmp_buf); // Наименование лаборатории
            PrintProtocol.PutStringToStream(out_stream, attestation_sertificate, tmp_buf); // Лицензия Ростехнадзора (номер)
            PrintProtocol.PutStringToStream(out_stream, tested_object, tmp_buf); // Объект контроля
            PrintProtocol.PutStringToStream(out_stream, quality_level, tmp_buf); // Уровень качества
            PrintProtocol.PutStringToStream(out_stream, pipeline_name, tmp_buf); // Наименование трубопровода (объекта)
            PrintProtocol.PutStringToStream(out_stream, kilometrage, tmp_buf); // Пикет, километраж
            PrintProtocol.PutStringToStream(out_stream, contractor_name, tmp_buf); // Исполнитель (подрядчик)
            PrintProtocol.PutStringToStream(out_stream, customer_name, tmp_buf); // Организация (заказчик)
            PrintProtocol.PutStringToStream(out_stream, report_num, tmp_buf); // Заключение (протокол) от ___ г. №___
            PrintProtocol.PutStringToStream(out_stream, welding_technolog_map, tmp_buf); // Технологическая карта сварки
            PrintProtocol.PutStringToStream(out_stream, welding_method, tmp_buf); // Способ сварки
            PrintProtocol.PutStringToStream(out_stream, testing_technolog_map, tmp_buf); // Технологическая карта контроля
            PrintProtocol.PutStringToStream(out_stream, weld_id_number, tmp_buf); // Сварной шов по сх. сборки №___
            PrintProtocol.PutStringToStream(out_stream, pipe_params, tmp_buf); // Параметры трубы (S, D)
            PrintProtocol.PutStringToStream(out_stream, brigade_code, tmp_buf); // № бригады
            PrintProtocol.PutStringToStream(out_stream, probe_deskr2, tmp_buf); // Прим.: применяемое оборудование (искатель)
            PrintProtocol.PutStringToStream(out_stream, standard_name, tmp_buf); // Применяемые нормативные документы
            PrintProtocol.PutStringToStream(out_stream, test_block, tmp_buf); // Тип СО-2 (КОУ-2 РТМ 317.06.00.000РС)
            PrintProtocol.PutStringToStream(out_stream, attestation_sertificate, tmp_buf);
            PrintProtocol.PutStringToStream(out_stream, attestation_sertificate, tmp_buf);
            PrintProtocol.PutStringToStream(out_stream, attestation_sertificate, tmp_buf);
            PrintProtocol.PutStringToStream(out_stream, attestation_sertificate, tmp_buf);

            // Тип отражателя: плоскодонное отверстие (ПДО)
            // либо искусственный дефект типа «надрез»
            tmp_buf.putInt(0, reflector_type);
            // reflector_type goes out as a full 4-byte int, 0 for the flat-bottom hole or 1 for
            // the notch.
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            // Диаметр основного отражателя
            tmp_buf.putFloat(0, hole_diam);
            // Floats are written as their IEEE 754 bits, so a hole_diam of 1.0 becomes 00 00 80
            // 3F.
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());
            // Ширина искусственного отражателя
            tmp_buf.putFloat(0, notch_width);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());
            // Высота искусственного отражателя
            tmp_buf.putFloat(0, notch_height);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());
            // Множитель
            tmp_buf.putFloat(0, N_value);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());
            // Задаваемая площадь дефекта
            tmp_buf.putFloat(0, rejection_area);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());

            PrintProtocol.PutStringToStream(out_stream, defectoskopist, tmp_buf); // Дефектоскопист
            PrintProtocol.PutStringToStream(out_stream, qualification_sertif, tmp_buf); // Квалификационное удостоверение
            // The flag takes one byte, not four, so the protocol number that follows starts
            // directly after it and closes the record.
            out_stream.write(auto_protocol_number ? (byte)1 : (byte)0);
            tmp_buf.putInt(0, next_protocol_number);
            out_stream.write(tmp_buf.array(), 0, tmp_buf.capacity());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stores every field except the type under keys suffixed with type_controlling, so different
     * types never overwrite each other; returns the same editor, and nothing is saved until the
     * caller commits or applies it.
     */
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor target)
    {
        target.putString("Info_LaboratoryName" + type_controlling, laboratory_name);
        target.putString("Info_AttestSertificate" + type_controlling, attestation_sertificate);
        target.putString("Info_TestedObject" + type_controlling, tested_object);
        target.putString("Info_QualityLevel" + type_controlling, quality_level);
        target.putString("Info_PipelineName" + type_controlling, pipeline_name);
        target.putString("Info_Kilometrage" + type_controlling, kilometrage);
        target.putString("Info_ContractorName" + type_controlling, contractor_name);
        target.putString("Info_CustomerName" + type_controlling, customer_name);
        target.putString("Info_ReportNum" + type_controlling, report_num);
        target.putString("Info_WeldingTechnoMap" + type_controlling, welding_technolog_map);
        target.putString("Info_WeldingMethod" + type_controlling, welding_method);
        target.putString("Info_TestingTechnoMap" + type_controlling, testing_technolog_map);
        target.putString("Info_WeldIDNumber" + type_controlling, weld_id_number);
        target.putString("Info_PipeParams" + type_controlling, pipe_params);
        target.putString("Info_BrigadeCode" + type_controlling, brigade_code);
        target.putString("Info_ProbeDeskriptionExtra" + type_controlling, probe_deskr2);
        target.putString("Info_StandardName" + type_controlling, standard_name);
        target.putString("Info_TestBlock" + type_controlling, test_block);
        target.putInt("Info_ReflectorType" + type_controlling, reflector_type);
        target.putFloat("Info_HoleDiam" + type_controlling, hole_diam);
        target.putFloat("Info_NotchWidth" + type_controlling, notch_width);
        target.putFloat("Info_NotchHeight" + type_controlling, notch_height);
        target.putFloat("Info_N_value" + type_controlling, N_value);
        target.putFloat("Info_RejectionArea" + type_controlling, rejection_area);
        target.putString("Info_Defectoskopist" + type_controlling, defectoskopist);
        target.putString("Info_QualificationSertif" + type_controlling, qualification_sertif);
        target.putBoolean("Info_AutoProtocolNumber" + type_controlling, auto_protocol_number);
        target.putInt("Info_NextProtocolNumber" + type_controlling, next_protocol_number);

        return target;
    }

    /**
     * Loads the set that ToEditor saved for the current type; missing keys keep the current
     * values, while a missing reflector type resets to REFLECTOR_NOTCH. A value of a different
     * kind stored under one of these keys makes the SharedPreferences getter throw
     * ClassCastException.
     */
    public void FromPreferences(SharedPreferences src)
    {
        laboratory_name= src.getString("Info_LaboratoryName" + type_controlling, laboratory_name);
        attestation_sertificate= src.getString("Info_AttestSertificate" + type_controlling, attestation_sertificate);
        tested_object= src.getString("Info_TestedObject" + type_controlling, tested_object);
        quality_level= src.getString("Info_QualityLevel" + type_controlling, quality_level);
        pipeline_name= src.getString("Info_PipelineName" + type_controlling, pipeline_name);
        kilometrage= src.getString("Info_Kilometrage" + type_controlling, kilometrage);
        contractor_name= src.getString("Info_ContractorName" + type_controlling, contractor_name);
        customer_name= src.getString("Info_CustomerName" + type_controlling, customer_name);
        report_num= src.getString("Info_ReportNum" + type_controlling, report_num);
        welding_technolog_map= src.getString("Info_WeldingTechnoMap" + type_controlling, welding_technolog_map);
        welding_method= src.getString("Info_WeldingMethod" + type_controlling, welding_method);
        testing_technolog_map= src.getString("Info_TestingTechnoMap" + type_controlling, testing_technolog_map);
        weld_id_number= src.getString("Info_WeldIDNumber" + type_controlling, weld_id_number);
        pipe_params= src.getString("Info_PipeParams" + type_controlling, pipe_params);
        brigade_code= src.getString("Info_BrigadeCode" + type_controlling, brigade_code);
        probe_deskr2= src.getString("Info_ProbeDeskriptionExtra" + type_controlling, probe_deskr2);
        standard_name= src.getString("Info_StandardName" + type_controlling, standard_name);
        test_block= src.getString("Info_TestBlock" + type_controlling, test_block);
        reflector_type = src.getInt("Info_ReflectorType" + type_controlling, REFLECTOR_NOTCH);
        hole_diam = src.getFloat("Info_HoleDiam" + type_controlling, hole_diam);
        notch_width = src.getFloat("Info_NotchWidth" + type_controlling, notch_width);
        notch_height = src.getFloat("Info_NotchHeight" + type_controlling, notch_height);
        N_value = src.getFloat("Info_N_value" + type_controlling, N_value);
        rejection_area = src.getFloat("Info_RejectionArea" + type_controlling, rejection_area);
        defectoskopist = src.getString("Info_Defectoskopist" + type_controlling, defectoskopist);
        qualification_sertif = src.getString("Info_QualificationSertif" + type_controlling, qualification_sertif);
        auto_protocol_number = src.getBoolean("Info_AutoProtocolNumber" + type_controlling, auto_protocol_number);
        next_protocol_number = src.getInt("Info_NextProtocolNumber" + type_controlling, next_protocol_number);
    }
}
