/*
 * Keeps a local copy of a flaw detector's settings and converts it to and from the device's
 * little-endian byte formats. FromArray fills the nested par_trk_t and par_dop_t objects from a
 * full parameter block. ToArrayStream writes the same layout back, adding the AWS and DGS tails
 * when their bits are set in par_version. RegenerateBinaryForm stores that output so
 * ParamsUnchanged can compare later blocks against it. GetChangeRequest instead packs only the
 * groups whose CHNG_ bits are set in sent_change_flag, reading the tact, probe, strobe, gain point
 * and generator that par_dop currently selects. Smaller helpers read and write length-prefixed
 * UTF-16 names, parse the device ID and info replies, and build the setting-name and
 * setting-number requests.
 */
package com.syvador.velograph_ii;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;

/**
 * The parameter classes declared at the end are inner, non-static classes, so each instance
 * belongs to a DeviceParams object; the field initializers below create them for this instance.
 */
public class DeviceParams {
	public int curr_mode = REQ_GET_OSC;// начальный режим - осциллограмма
	public boolean par_loaded = false;// флаг заполненности массива с параметрами и настроечными данными
	/**
	 * Copy resets this flag to 0 after taking another instance's parameters.
	 */
	public int change_flag = 0;// флаг изменения параметров, выставлен в 1 если параметры менялись в локальной копии
	/**
	 * GetChangeRequest reads only this field: each CHNG_ bit set here adds that group's bytes to
	 * the request. Copy leaves it untouched.
	 */
	public int sent_change_flag = 0;// флаг изменения параметров, выставлен в 1 если параметры менялись в локальной копии и запрос на которые был отправлен
	public int req_counter = 0;
	public boolean any_change = false;
	public String probe_name = "";
	/**
	 * Filled from the first two bytes, little-endian, of the reply passed to ApplyDeviceID or
	 * ApplyDeviceInformation, and carried across by Copy.
	 */
	public char device_number;
	public boolean freeze_mode = false;
	/**
	 * These default to 1 and 0, and Copy carries them over; no other method in this class changes
	 * them.
	 */
	public float curr_cos_alpha = 1.0f;
	public float curr_sin_alpha = 0.0f;
	/**
	 * full_param_num is set by ApplyNumPar, which also resets curr_loaded_param_num to 0; Copy
	 * copies only the second.
	 */
	int full_param_num = 0;
	int curr_loaded_param_num = 0;
	
	
	public final static int LEN_OSC = 256;// длина осциллограммы или максимальное число каналов   
    /**
     * These counts size the nested arrays and fix the byte layout FromArray, ToArrayStream and
     * GetChangeRequest share, so changing any of them shifts every later offset and changes
     * BASE_PARAMS_SIZE.
     */
    public final static int NUM_PARK = 128;   
    public final static int NUM_PVRCH = 8;  
    public final static int NUM_LEVARK = 3;
    public final static int NUM_CHANS = 2;// число каналов
    public final static int NUM_TACTS = 1;// число тактов
    public final static int NUM_USS = 2;// число УЗ и наклонных искательей
    public final static int NUM_GENS = 2;// число генераторов
    /**
     * Of the MIN_ and MAX_ bounds from here down, this class applies only MIN_THICK, which
     * FromArray uses as the lowest allowed thick_val; the rest are left for callers to enforce.
     */
    public final static int MAX_KUS = 84;// максимальное значение коэффа усиления
    public final static int MIN_KUS = 0;// минимальное значение коэффа усиления
    public final static int NUM_STRBS = 4;
    public final static int MAX_NUM_CHAN = 1;
    public final static int MIN_NUM_CHAN = 0;
    public final static int MAX_NUM_TACT = 0;
    public final static int MIN_NUM_TACT = 0;
    public final static int MAX_NUM_US = 1;
    public final static int MIN_NUM_US = 0;
    public final static int MAX_NUM_STRBS = 4;
    public final static int MIN_NUM_STRBS = 1;
    public final static int MAX_NUM_GEN = 1;
    public final static int MIN_NUM_GEN = 0;
    public final static int MIN_NUM_PVRCH = 0;
    
    public final static int MIN_NSTROB = 0;
  
    
    public final static int MAX_NSTROB = 3;
    
    public final static float KOEF_LEN_IMP = 12.5f;
    public final static int MAX_LEN_IMP = 15;
    public final static int MIN_LEN_IMP = 4;
 
    public final static int MAX_POR = 255;
    public final static int MIN_POR = 0;
  
    public final static int MAX_DAC_VALUE = 255;
    public final static int MIN_DAC_VALUE = 0;
    public final static int MAX_DAC_LEVEL = 40;
    public final static int MIN_DAC_LEVEL = -40;
    
    public final static int MAX_LENGTH = 10500;
     
    public final static int MIN_LSTR = 1;
    
    public final static int MAX_STEPR = 100;
    public final static int MIN_STEPR = 0;

    public final static int MIN_BSTR = 0;
    public final static int MIN_BEGR = 0;
    public final static int MIN_ENDR = 128;

 
    public final static int MAX_ALPHA = 900; //  угол
    public final static int MIN_ALPHA = 0;
    public final static int MAX_T_PRISM = 8000;//  задержка в призме
    public final static int MIN_T_PRISM = 0;
    public final static int MAX_C_SOUND = 12000; // скорость звука
    public final static int MIN_C_SOUND = 1; // скорость звука
    public final static int MAX_X_OFFSET = 500; //  смещение выхода искателя
    public final static int MIN_X_OFFSET = 0; //  смещение выхода искателя

    public final static int MAX_THICK = 10000; //  толцина изделия
    public final static int MIN_THICK = 20; //  толцина изделия

    public final static int MAX_DGS_KMM = 10000; //  КММ
    public final static int MIN_DGS_KMM = 0; //  КММ
    /**
     * Bits tested in par_version: VERSION_AWS_FLAG adds a 3-byte AWS tail and VERSION_DGS_FLAG a
     * 27-byte DGS tail to the parameter block, and each also decides whether CHNG_AWS or CHNG_DGS
     * can enter a change request.
     */
    public final static int VERSION_DGS_FLAG = 4;
    public final static int VERSION_AWS_FLAG = 2;
 
    public final static int MAX_DGS_EXTRA = 200; //  добавлена  дБ
    public final static int MIN_DGS_EXTRA = 0; //  добавлена  дБ

    /**
     * Bits within par_us_t.on_strb_link; GetChangeRequest tests FLAG_STRB_THICK_ON (value 2) to
     * decide whether strobe 0 is sent in place of the current strobe.
     */
    public final static int FLAG_STRB_LINK_ON = 1;
    public final static int FLAG_STRB_THICK_ON = 2;

    /**
     * The high part of each EX_CHNG_ code equals a CHNG_ group bit, here 0x02000000 = CHNG_ARK and
     * below 0x10000000 = CHNG_DGS, and the low part counts from 1 within that group.
     */
    public final static int EX_CHNG_ARK_ON = 0x02000001;
    public final static int EX_CHNG_ARK_T = 0x02000002;
    public final static int EX_CHNG_ARK_VAL = 0x02000003;
    public final static int EX_CHNG_ARK_LEV = 0x02000004;
    public final static int EX_CHNG_DGS_ON = 0x10000001;
    public final static int EX_CHNG_DGS_SE = 0x10000002;
    public final static int EX_CHNG_DGS_LEVEL = 0x10000003;
    public final static int EX_CHNG_DGS_KMM = 0x10000004;
    public final static int EX_CHNG_DGS_EXTRA = 0x10000005;
    /**
     * 0x00400000 is CHNG_PROBE, the group that carries alpha, t_pr, cc and x_offs.
     */
    public final static int EX_CHNG_T_PRISM = 0x00400001;
    public final static int EX_CHNG_C_SOUND = 0x00400002;//скорость звука
    public final static int EX_CHNG_ALPHA = 0x00400003; 
    public final static int EX_CHNG_X_OFFSET = 0x00400004; 
    
    /**
     * 0x04000000 is CHNG_THICK.
     */
    public final static int EX_CHNG_THICK_ON = 0x04000001; 
    public final static int EX_CHNG_THICK_VAL = 0x04000002; 
     
    /**
     * 0x400 is CHNG_ALLSTRB, the group carrying one strobe's settings.
     */
    public final static int EX_CHNG_BSTRB = 0x401;
    public final static int EX_CHNG_LSTRB = 0x402;
    public final static int EX_CHNG_POR = 0x403;//диапазон 0-255    
    public final static int EX_CHNG_MSTRB = 0x404;// строб TT - 0, TV - 1
    public final static int EX_CHNG_VIBR = 0x405;
     
     /**
      * Single-bit flags that GetChangeRequest tests in sent_change_flag and copies into the 4-byte
      * mask it sends, so each value must stay one distinct bit for the device to split the groups
      * apart.
      */
     public final static int CHNG_CHAN = 0x1;// номер текущего канала
     public final static int CHNG_TACT = 0x2;// номер текущего такта
     public final static int CHNG_NUS = 0x4; // номер текущего ут (номер текущего хода)
     public final static int CHNG_ONUS = 0x8; //вкл. выкл. текущего ут\иск    
     public final static int CHNG_KUS = 0x10; //коэф. усиления текущего ут\иск
     public final static int CHNG_BEGR = 0x20;
     public final static int CHNG_ENDR = 0x40;
     public final static int CHNG_NSTRB = 0x200;// номер текущего строба 

     public final static int CHNG_ALLSTRB = 0x400;// параметры любого строба по нажатию кнгоки "Строб"
     public final static int CHNG_LINKSTRB = 0x1000;

     public final static int CHNG_NUMSTRB = 0x0800;//число строб-сегментов 

     public final static int CHNG_TT = 0x80; //задержка    
     public final static int CHNG_TV = 0x100; //скорость 
     public final static int CHNG_NGEN = 0x20000; //номер текущего генератора
     public final static int CHNG_ONGEN = 0x40000; //номер вкл выкл  генератора
     public final static int CHNG_LIMP = 0x80000; //ширина импульса
     public final static int CHNG_PVAL= 0x200000;
     public final static int CHNG_PROBE = 0x400000;
     public final static int CHNG_REJ_OSC = 0x800000;
     public final static int CHNG_AXIS_DIAL = 0x1000000;
     public final static int CHNG_ARK = 0x2000000;
     public final static int CHNG_THICK = 0x4000000;
     public final static int CHNG_AWS = 0x8000000;
     public final static int CHNG_DGS = 0x10000000;
     public final static int CHNG_NUMPV = 0x2000; //номер текущей точки ВРЧ
     public final static int CHNG_VRCh = 0x10000; //все параметры ВРЧ
     public final static int CHNG_VRON = 0x4000; //вкл. - выкл. ВРЧ
     public final static int CHNG_VCURP = 0x8000; //время и коэф. усиления текущей точки ВРЧ
     /**
      * CHNG_VTIME and CHNG_VKUS are not single bits: they combine the CHNG_VCURP bit with
      * CHNG_CHAN or CHNG_TACT, so setting either one into a mask also sets those bits.
      */
     public final static int CHNG_VTIME = 0x8001;
     public final static int CHNG_VKUS = 0x8002;
	
     /**
      * One-byte command codes; curr_mode starts at REQ_GET_OSC.
      */
     public final static byte REQ_GET_OSC = 0x2c;//Запрос пакета данных для отрисовки осциллограммы и всех измерений 
     public final static byte REQ_GET_THICK= 0x2d;//Запрос на получение одного измерения 
     public final static byte REQ_GET_OSCM= 0x2e;//Запрос пакета данных для отрисовки осциллограммы, при включенной расстаночной линии и всех измерений    
     public final static byte REQ_GET_DEVICE_ID = 0x30;
     public final static byte REQ_GET_PAR_NAMES = 0x31;
     
     public final static byte REQ_PUT_PAR = 0x32;//Запись в прибор массива параметров
     public final static byte REQ_GET_PAR = 0x33;//Чтение из прибора массива параметров
     public final static byte REQ_GET_NUM_PAR = 0x35;
     public final static byte REQ_GET_NEXT_PAR = 0x36;
     public final static byte REQ_SET_PAR_NAME = 0x37;//посылка имени настройки    
     public final static byte REQ_SET_CUR_NUM = 0x38;//посылка на девайс выбранной текущей настройки
     public final static byte REQ_SET_PAR_PROBE = 0x39;//посылка имени искателя    
     
     
     
	public final static byte REQ_GET_DEVICE_INFO = 0x3a;//Запрос на получение имени прибора.
	/**
	 * 263 bytes is the ID reply after its 2-byte device number: 5 exponent characters, 128
	 * characters, 2 skipped bytes and 128 more characters, as ApplyDeviceID reads them; it is
	 * filled only when key building succeeds.
	 */
	public byte[] key_data = new byte[263];
	/**
	 * Set by ApplyDeviceID on success and reset to null on each of its failure paths.
	 */
	public Key privateKey = null;
    /**
     * Starts empty, so ParamsUnchanged returns false for any non-empty block until SaveBinaryForm
     * or RegenerateBinaryForm has stored one.
     */
    public byte[] params_binary_form = new byte[0];
	/**
	 * First byte of the parameter block; its VERSION_ bits decide which optional tails FromArray
	 * reads and ToArrayStream and GetChangeRequest write.
	 */
	public byte par_version = 0;
	public par_trk_t par_trk = new par_trk_t();// Общие параметры дефектоскопа;   
	public par_dop_t par_dop = new par_dop_t();//Настроечные данные для настроек по настройкам
	public String setting_name = "";

	// размер обязательной части массива параметров (без блоков AWS и ДРУ)
	private final static int BASE_PARAMS_SIZE = 10 + NUM_GENS*2
			+ NUM_USS*(18 + NUM_STRBS*8 + 2 + NUM_PVRCH*3 + 1 + NUM_STRBS*2)
			+ 16 + 3 + NUM_PARK*2 + 4 + 126*2 + NUM_PARK*2 + 2 + NUM_LEVARK + 3;

	/**
	 * Does nothing unless the source has finished loading, so a half-filled source never
	 * overwrites this copy. Nested values are copied field by field into this instance's own
	 * objects, so the two instances share no arrays afterwards. curr_mode, sent_change_flag and
	 * the key fields are not copied.
	 */
	public void Copy(DeviceParams new_data) {// копирует все параметры с другого устройства
		if(new_data.par_loaded == false) return;
		par_loaded = true;
		par_version = new_data.par_version;
		par_trk.Copy(new_data.par_trk);
		par_dop.Copy(new_data.par_dop);
		setting_name = new_data.setting_name;
		probe_name = new_data.probe_name;
		device_number = new_data.device_number;
		// Because the values now match the source, any local edit marks are dropped.
		change_flag=0;	
		curr_loaded_param_num = new_data.curr_loaded_param_num;
		curr_cos_alpha = new_data.curr_cos_alpha;
		curr_sin_alpha = new_data.curr_sin_alpha;
	}
	DeviceParams() {}
	
	/**
	 * Reads one length byte at pOffset and then that many UTF-16 little-endian chars. The count is
	 * clamped to the bytes actually present: with a 7-byte array, offset 0 and a length byte of 5,
	 * min(5, (7-0-1)/2) gives 3 chars. A negative length byte or an offset outside the array gives
	 * an empty string.
	 */
	public String StringFromArray(byte[] pArray, int pOffset) {
		ByteBuffer Buff = ByteBuffer.allocate(2);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		int pStrLen = (pOffset >= 0 && pOffset < pArray.length) ? (int)pArray[pOffset] : 0;
		pStrLen = Math.max(0, Math.min(pStrLen, (pArray.length - pOffset - 1) / 2));
		int i, string_offset_pos;
		StringBuilder sb = new StringBuilder(pStrLen);
		for(i=0;i<pStrLen;i++){
			string_offset_pos = pOffset + 1 + i*2;
			// The 2-byte buffer is reused for each char: put writes at the current position, so
			// the position must return to 0 before each put, while getChar(0) reads by absolute
			// index.
			Buff.position(0);
			Buff.put(pArray, string_offset_pos, 2);
			sb.append(Buff.getChar(0));
		}
		return sb.toString();
	}

	/**
	 * Byte size of a string written by AddStringToArray: one length byte plus two bytes per char,
	 * e.g. "AB" gives 5. For strings over 127 chars this exceeds what AddStringToArray writes,
	 * because it caps the length there.
	 */
	public int GetStringByteCount(String pStr){
		return pStr.length() * 2 + 1;
	}
	
	/**
	 * Layout is two length bytes, then the first string's chars, then the second's, all UTF-16
	 * little-endian; results go into pStr[0] and pStr[1], so pStr needs at least two slots.
	 */
	public void DoubleStringsFromArray(byte[] pArray, int pOffset, String[] pStr){
		ByteBuffer Buff = ByteBuffer.allocate(2);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		
		boolean has_header = pOffset >= 0 && pOffset + 1 < pArray.length;
		int pFirstStrLen = has_header ? (int)pArray[pOffset] : 0;
		int pSecondStrLen = has_header ? (int)pArray[pOffset+1] : 0;
		int string_offset_pos = pOffset + 2;
		// Each count is cut to what still fits. The second count is measured after the first
		// string's bytes: with 4 bytes left after the header and a first length of 2, the second
		// string gets min(len, 0), so it comes out empty.
		pFirstStrLen = Math.max(0, Math.min(pFirstStrLen, (pArray.length - string_offset_pos) / 2));
		pSecondStrLen = Math.max(0, Math.min(pSecondStrLen, (pArray.length - string_offset_pos - pFirstStrLen*2) / 2));
		int i;
		StringBuilder sb = new StringBuilder(pFirstStrLen);
		for(i = 0; i < pFirstStrLen ;i++){
			Buff.position(0);
			Buff.put(pArray, i*2+string_offset_pos, 2);
			sb.append(Buff.getChar(0));
		}
		pStr[0] = sb.toString();
		StringBuilder sb2  = new StringBuilder(pSecondStrLen);
		string_offset_pos += pFirstStrLen*2;
		for(i = 0; i < pSecondStrLen;i++){
			Buff.position(0);
			Buff.put(pArray, i*2 + string_offset_pos, 2);
			sb2.append(Buff.getChar(0));
		}
		pStr[1] = sb2.toString();
	}
	
	/**
	 * Writes a length byte and the chars. Capping at 127 keeps the length positive as a signed
	 * byte, which StringFromArray needs to read it back. putChar follows pBuff's byte order, so
	 * callers set it to little-endian to match the readers.
	 */
	public void AddStringToArray(String pStr, ByteBuffer pBuff){
		int len = pStr.length();
			if(len > 127) len = 127;
			pBuff.put((byte) (len));	
			for (int i = 0; i < len; i++) {
				pBuff.putChar(pStr.charAt(i));
			}		
	}

	/**
	 * Same cap as AddStringToArray; both length bytes come before both strings, matching the
	 * header that DoubleStringsFromArray expects.
	 */
	public void AddDoubleStringsToArray(String pStr1, String pStr2, ByteBuffer pBuff){
			int len1 = pStr1.length();
			if(len1 > 127) len1 = 127;
			int len2 = pStr2.length();
			if(len2 > 127) len2 = 127;
			pBuff.put((byte) (len1));			
			pBuff.put((byte) (len2));	
			for (int i = 0; i < len1; i++) {
				pBuff.putChar(pStr1.charAt(i));
			}
			for (int i = 0; i < len2; i++) {
				pBuff.putChar(pStr2.charAt(i));
			}
	}
	
	/**
	 * Walks the block with a running offset in exactly the order ToArrayStream writes it. Blocks
	 * shorter than BASE_PARAMS_SIZE (979 bytes) are ignored whole, leaving earlier values and
	 * par_loaded as they were. The length check is what lets the fixed part read without running
	 * past the array.
	 */
	public void FromArray(byte[] pArray) { //из массива байтов с параметрами, полученного с прибра - и копирует  их в настоечный массив
		if(pArray.length < BASE_PARAMS_SIZE) return;
		ByteBuffer Buff = ByteBuffer.allocate(2);		
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		// The version is stored before the tails are parsed, because the AWS and DGS branches
		// below test its bits.
		par_version = pArray[0];
		int offset = 1;
		
        par_trk.num_tacts =  pArray[offset++];// Число тактов сканирования в кадре;
        par_trk.num_izm =  pArray[offset++];// Число измерений на такте;
		par_trk.num_us =  pArray[offset++];// Число УЗ искателей на такте;
		par_trk.num_gen =  pArray[offset++];// Число генераторов на такте;
		// Each one-byte field stored in a char is passed through ConnectionService.FromUnsigned,
		// and ToArrayStream reverses it with ToUnsigned; fields stored as byte are taken as they
		// are.
		par_trk.pow_vol =  ConnectionService.FromUnsigned(pArray[offset++]);// Чувствительность на высоком напряжении;

		// Each 16-bit field is copied into the 2-byte little-endian buffer and read as an unsigned
		// char, after which the offset moves by 2; the same three steps repeat for every 2-byte
		// field below.
		Buff.position(0);
		Buff.put(pArray, offset, 2);
		par_trk.takts[0].len_hipow = Buff.getChar(0);
		offset+=2;
		Buff.position(0);
		Buff.put(pArray, offset, 2);
		par_trk.takts[0].len_tact = Buff.getChar(0);
		offset+=2;
		
		for(int gen_ind = 0; gen_ind < NUM_GENS; gen_ind++){
			par_trk.takts[0].gens[gen_ind].on_gen = pArray[offset++] ;// вкл./выкл. генератора
			par_trk.takts[0].gens[gen_ind].len_imp = pArray[offset++] ;// ширина импульса
		}
		
		
		for(int us_ind = 0; us_ind < NUM_USS; us_ind++){// кол-во искателей
			par_trk.takts[0].uss[us_ind].on_us = pArray[offset++];						
			par_trk.takts[0].uss[us_ind].kus = ConnectionService.FromUnsigned(pArray[offset++]) ;		
			par_trk.takts[0].uss[us_ind].detpar = ConnectionService.FromUnsigned(pArray[offset++]) ;
			par_trk.takts[0].uss[us_ind].taut = pArray[offset++];// задержка
			par_trk.takts[0].uss[us_ind].tauv = pArray[offset++];// скорость

			Buff.position(0);
			Buff.put(pArray, offset, 2);
			par_trk.takts[0].uss[us_ind].alpha = Buff.getChar(0);// угол
			offset+=2;
			Buff.position(0);
			Buff.put(pArray, offset, 2);
			par_trk.takts[0].uss[us_ind].t_pr = Buff.getChar(0);// задержка в призме
			offset+=2;
			Buff.position(0);
			Buff.put(pArray, offset, 2);
			par_trk.takts[0].uss[us_ind].cc = Buff.getChar(0);// скорость звука
			offset+=2;
			Buff.position(0);
			Buff.put(pArray, offset, 2);
			par_trk.takts[0].uss[us_ind].x_offs = Buff.getChar(0);// смещение выхода искателя
			offset+=2;

			Buff.position(0);
			Buff.put(pArray, offset, 2);
			par_trk.takts[0].uss[us_ind].beg_r = Buff.getChar(0);// begr по программе
			offset+=2;
			
			par_trk.takts[0].uss[us_ind].stp_r = pArray[offset++];// stemr
			par_trk.takts[0].uss[us_ind].ots = ConnectionService.FromUnsigned(pArray[offset++]);// нижнее сечение БМС					
			
			// The wire value is kept only for a moment: it is overwritten after the strobe loop.
			par_trk.takts[0].uss[us_ind].num_strb = pArray[offset++];//вкл./выкл. строб сегменты; 0=1 строб-сегмент, 1=2 строб-сегмента, 2=4 строб-сегмента
			
			// Counts strobes whose on_strb byte is non-zero, e.g. on flags 1, 1, 0, 0 give
			// num_strb = 2; because of this, the zero that ToArrayStream writes in this slot does
			// not affect the loaded value.
			int active_strobs_num = 0;
			for(int strb_ind = 0; strb_ind < NUM_STRBS; strb_ind++){// заполнение массивов с параметрами,полученными из входного массива
				par_trk.takts[0].uss[us_ind].strb[strb_ind].on_strb = pArray[offset++];
				if(par_trk.takts[0].uss[us_ind].strb[strb_ind].on_strb != 0) active_strobs_num++;
				par_trk.takts[0].uss[us_ind].strb[strb_ind].por = ConnectionService.FromUnsigned(pArray[offset++]);// уровень селекции
				par_trk.takts[0].uss[us_ind].strb[strb_ind].down_up = pArray[offset++];// по переднему или заднему фронту;
				par_trk.takts[0].uss[us_ind].strb[strb_ind].vibro = pArray[offset++];// 0 - БИНС, 1 - ВС, 2 - БМГ,;
				Buff.position(0);
				Buff.put(pArray, offset, 2);
				par_trk.takts[0].uss[us_ind].strb[strb_ind].beg = Buff.getChar(0);// начало
				offset+=2;
				Buff.position(0);
				Buff.put(pArray, offset, 2);
				par_trk.takts[0].uss[us_ind].strb[strb_ind].len = Buff.getChar(0);
				offset+=2;
			}
			par_trk.takts[0].uss[us_ind].num_strb =  (byte) active_strobs_num;// число включенных стробов
			
			par_trk.takts[0].uss[us_ind].vrch.on_vrch = pArray[offset++];
			par_trk.takts[0].uss[us_ind].vrch.num_p = pArray[offset++];
			for(int vrch_p_ind = 0; vrch_p_ind < NUM_PVRCH; vrch_p_ind++){// заполнение массивов с параметрами,полученными из входного массива
				Buff.position(0);
				Buff.put(pArray, offset, 2);
				par_trk.takts[0].uss[us_ind].vrch.time[vrch_p_ind] = Buff.getChar(0);
				offset+=2;
			}
			for(int vrch_p_ind = 0; vrch_p_ind < NUM_PVRCH; vrch_p_ind++){// заполнение массивов с параметрами,полученными из входного массива

				par_trk.takts[0].uss[us_ind].vrch.kus[vrch_p_ind] = ConnectionService.FromUnsigned(pArray[offset++]);
			}
			par_trk.takts[0].uss[us_ind].on_strb_link = pArray[offset++];
			for(int strb_link_ind = 0; strb_link_ind < NUM_STRBS; strb_link_ind++){
				par_trk.takts[0].uss[us_ind].strb_link[strb_link_ind].link_por = ConnectionService.FromUnsigned(pArray[offset++]);
				par_trk.takts[0].uss[us_ind].strb_link[strb_link_ind].link_kus = ConnectionService.FromUnsigned(pArray[offset++]);
			}
		}

		// curr_chan is stored unchecked. The selection indexes from here on are reset to 0 when
		// out of range, so that GetChangeRequest can index takts, uss, strb, vrch and gens with
		// them without going out of bounds.
		par_dop.curr_chan = pArray[offset++];// номер текущего канала
		par_dop.curr_tact = pArray[offset++];// номер текущего такта
		if(par_dop.curr_tact < 0 || par_dop.curr_tact >= NUM_TACTS) par_dop.curr_tact = 0;

		Buff.position(0);
		Buff.put(pArray, offset, 2);
		par_dop.curr_begr = Buff.getChar(0);
		offset+=2;
		Buff.position(0);
		Buff.put(pArray, offset, 2);
		par_dop.curr_endr = Buff.getChar(0);
		offset+=2;
		par_dop.curr_step_r = pArray[offset++];
		par_dop.curr_us = pArray[offset++];// номер текущего УЗ канала
		if(par_dop.curr_us < 0 || par_dop.curr_us >= NUM_USS) par_dop.curr_us = 0;

		par_dop.rej_osc = pArray[offset++];
		par_dop.curr_pvrch = pArray[offset++];// номер текущей точки ВРЧ
		if(par_dop.curr_pvrch < 0 || par_dop.curr_pvrch >= NUM_PVRCH) par_dop.curr_pvrch = 0;
		par_dop.curr_strob = pArray[offset++];// номер текущего строба
		if(par_dop.curr_strob < 0 || par_dop.curr_strob >= NUM_STRBS) par_dop.curr_strob = 0;
		par_dop.curr_gen = pArray[offset++];// номер текущего генератора
		if(par_dop.curr_gen < 0 || par_dop.curr_gen >= NUM_GENS) par_dop.curr_gen = 0;
		
		par_dop.axis_x_mode = pArray[offset++];
		par_dop.axis_y_mode = pArray[offset++];
	
		Buff.position(0);
		Buff.put(pArray, offset, 2);
		par_dop.curr_nparam = Buff.getChar(0);
		offset+=2;
		
		// The ARK section is 3 + 256 + 4 + 252 reserved + 256 + 2 + 3 bytes, the same 776 bytes
		// GetChangeRequest reserves for CHNG_ARK.
		par_ark_t ark = par_dop.ark;
		ark.on_ark = pArray[offset++];
		ark.num_p =  ConnectionService.FromUnsigned(pArray[offset++]);
		ark.curr_p =  ConnectionService.FromUnsigned(pArray[offset++]);
		for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
			Buff.position(0);
			Buff.put(pArray, offset, 2);
			ark.time[gpar_ind] = Buff.getChar(0);
			offset+=2;
		}
		ark.ark_area_on =  pArray[offset++];
		ark.ark_max_area_db =  pArray[offset++];

		Buff.position(0);
		Buff.put(pArray, offset, 2);
		ark.ark_area_mm2 = Buff.getChar(0);
		offset+=2;

		// пропуск зарезервированной области
		offset+=126*2;
		// The 126*2 = 252 reserved bytes skipped just above sit between ark_area_mm2 and ark_val;
		// ToArrayStream and GetChangeRequest fill that span with zeros.
		for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
			ark.ark_val[gpar_ind] =  ConnectionService.FromUnsigned(pArray[offset++]);
		}
		for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
			ark.ark_us[gpar_ind] =  ConnectionService.FromUnsigned(pArray[offset++]);
		}

		// num_lev and curr_lev are stored unchecked, unlike the selection indexes above.
		ark.num_lev =  pArray[offset++];
		ark.curr_lev =  pArray[offset++];

		for(int levark_ind = 0; levark_ind < NUM_LEVARK; levark_ind++){
			ark.levels[levark_ind] =  pArray[offset++];
		}

	    // Thickness closes the mandatory part: on_thick plus a 2-byte value, which is raised to
	    // MIN_THICK (20) when smaller, so a stored 0 loads as 20.
	    par_thick_t thick = par_dop.thick;
	    thick.on_thick = pArray[offset++];
		Buff.position(0);
		Buff.put(pArray, offset, 2);
		thick.thick_val = Buff.getChar(0);
		offset+=2;
		if(thick.thick_val < MIN_THICK) thick.thick_val = MIN_THICK;
        // The 3-byte AWS tail is read only when the version bit is set and the bytes are really
        // there; otherwise aws keeps its previous values and the offset does not move.
        if((par_version & VERSION_AWS_FLAG) != 0 && pArray.length >= offset + 3){
		    par_aws_t aws = par_dop.aws;
	        aws.aws_calibrated = pArray[offset++];
			Buff.position(0);
			Buff.put(pArray, offset, 2);
			// B_level is read with getShort, so it is signed, unlike the unsigned char fields.
			aws.B_level = Buff.getShort(0);
			offset+=2;
        }
        
        // The 27-byte DGS tail is 4 single bytes, three 4-byte ints, five chars and a final byte.
        // It is read only when the version bit is set and enough bytes remain after the optional
        // AWS tail.
        if((par_version & VERSION_DGS_FLAG) != 0 && pArray.length >= offset + 27){
		    par_dgs_t dgs = par_dop.dgs;
		    ByteBuffer IntBuff = ByteBuffer.allocate(4);		
		    IntBuff.order(ByteOrder.LITTLE_ENDIAN);

		    dgs.dgs_on = pArray[offset++];
	        dgs.dgs_calibrated = pArray[offset++];
        
	        dgs.mode = pArray[offset++];
	        dgs.probe_set_diam = pArray[offset++];
	        
	        IntBuff.position(0);
	        IntBuff.put(pArray, offset, 4);
	        // The 4-byte fields need their own 4-byte little-endian buffer; the 2-byte Buff cannot
	        // hold them.
	        dgs.probe_diam = IntBuff.getInt(0);
	        offset+=4;
	        IntBuff.position(0);
	        IntBuff.put(pArray, offset, 4);
	        dgs.probe_S = IntBuff.getInt(0);
	        offset+=4;

    		Buff.position(0);
    		Buff.put(pArray, offset, 2);
    		dgs.probe_freq = Buff.getChar(0);
    		offset+=2;

	        IntBuff.position(0);
	        IntBuff.put(pArray, offset, 4);
	        dgs.KMM = IntBuff.getInt(0);
	        offset+=4;

    		Buff.position(0);
    		Buff.put(pArray, offset, 2);
    		dgs.reffer_Val = Buff.getChar(0);
    		offset+=2;

    		Buff.position(0);
    		Buff.put(pArray, offset, 2);
    		dgs.reffer_Pow = Buff.getChar(0);
    		offset+=2;

    		Buff.position(0);
    		Buff.put(pArray, offset, 2);
    		dgs.curr_SE = Buff.getChar(0);
    		offset+=2;

    		Buff.position(0);
    		Buff.put(pArray, offset, 2);
    		dgs.extra_db = Buff.getChar(0);
    		offset+=2;
		    dgs.levelsMode = pArray[offset++];

		    IntBuff.clear();
        }else{
		    // With no DGS tail present, DGS is switched off but its other fields keep their
		    // previous values, so IsInDGSOn reports false.
		    par_dgs_t dgs = par_dop.dgs;
		    dgs.dgs_on = 0;
        	
        }
		Buff.clear();

		// Reached only when the length check passed; Copy relies on this flag to accept a source.
		par_loaded = true;
		return ;
	}

	/**
	 * Writes fields in the same order and widths that FromArray reads, so the two must change
	 * together. Each write(int) keeps only the low 8 bits, so one-byte char and byte fields are
	 * truncated to a byte.
	 */
	public void ToArrayStream(ByteArrayOutputStream pStream){// формирует byte[] с параметрами и записывает в pStream
		// One 4-byte buffer serves every multi-byte field: absolute putChar, putShort and putInt
		// at index 0 leave its position alone, and only the first 2 or 4 bytes of the array are
		// written out.
		ByteBuffer Buff = ByteBuffer.allocate(4);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		pStream.write(par_version);
		pStream.write(par_trk.num_tacts);// Число тактов сканирования в кадре;
		pStream.write(par_trk.num_izm);// Число измерений на такте;
		pStream.write(par_trk.num_us);// Число УЗ искателей на такте;
		pStream.write(par_trk.num_gen);// Число генераторов на такте;
		pStream.write(ConnectionService.ToUnsigned(par_trk.pow_vol));// Чувствительность на высоком напряжении;

		Buff.putChar(0, par_trk.takts[0].len_hipow);
		pStream.write(Buff.array(), 0, 2);
		Buff.putChar(0, par_trk.takts[0].len_tact);
		pStream.write(Buff.array(), 0, 2);

		for(int gen_ind = 0; gen_ind < NUM_GENS; gen_ind++){
			pStream.write(par_trk.takts[0].gens[gen_ind].on_gen);// вкл./выкл. генератора
			pStream.write(par_trk.takts[0].gens[gen_ind].len_imp);// ширина импульса
		}
		
		for(int us_ind = 0; us_ind < NUM_USS; us_ind++){// кол-во искателей
			par_us_t us = par_trk.takts[0].uss[us_ind];

			pStream.write(us.on_us);// Включен ли данный УЗ искатель;
			pStream.write(ConnectionService.ToUnsigned(us.kus));
			pStream.write(ConnectionService.ToUnsigned(us.detpar));
			pStream.write(us.taut);// задержка
			pStream.write(us.tauv);// скорость
			Buff.putChar(0, us.alpha);
			pStream.write(Buff.array(), 0, 2);
			Buff.putChar(0, us.t_pr);
			pStream.write(Buff.array(), 0, 2);
			Buff.putChar(0, us.cc);
			pStream.write(Buff.array(), 0, 2);
			Buff.putChar(0, us.x_offs);
			pStream.write(Buff.array(), 0, 2);

			Buff.putChar(0, us.beg_r);
			pStream.write(Buff.array(), 0, 2);

			pStream.write(us.stp_r);// stemr
			pStream.write(ConnectionService.ToUnsigned(us.ots));// нижнее сечение БМС
			// A zero goes into the num_strb slot; FromArray ignores this byte and recomputes
			// num_strb from the strobes' on flags.
			pStream.write(0);
			for(int strb_ind = 0; strb_ind < NUM_STRBS; strb_ind++){
				par_strb_t strb = us.strb[strb_ind];
				pStream.write(strb.on_strb);// Включен ли данный строб;
				pStream.write(ConnectionService.ToUnsigned(strb.por));// уровень селекции
				pStream.write(strb.down_up);// по переднему или заднему фронту;
				pStream.write(strb.vibro);// 0 - БИНС, 1 - ВС, 2 - БМГ,;
				Buff.putChar(0, strb.beg);
				pStream.write(Buff.array(), 0, 2);
				Buff.putChar(0, strb.len);
				pStream.write(Buff.array(), 0, 2);
			}
			
			pStream.write(us.vrch.on_vrch);
			pStream.write(us.vrch.num_p);
			
			for(int vrch_p_ind = 0; vrch_p_ind < NUM_PVRCH; vrch_p_ind++){
				Buff.putChar(0, us.vrch.time[vrch_p_ind]);
				pStream.write(Buff.array(), 0, 2);
			}
			for(int vrch_p_ind = 0; vrch_p_ind < NUM_PVRCH; vrch_p_ind++){
				pStream.write(ConnectionService.ToUnsigned(us.vrch.kus[vrch_p_ind]));
			}
			pStream.write(us.on_strb_link);
			for(int strb_link_ind = 0; strb_link_ind < NUM_STRBS; strb_link_ind++){
				par_strb_link_t strb_link = us.strb_link[strb_link_ind];
				pStream.write(ConnectionService.ToUnsigned(strb_link.link_por));
				pStream.write(ConnectionService.ToUnsigned(strb_link.link_kus));
			}
		}
		pStream.write(par_dop.curr_chan);// номер текущего канала
		pStream.write(par_dop.curr_tact);// номер текущего такта
		Buff.putChar(0, par_dop.curr_begr);
		pStream.write(Buff.array(), 0, 2);
		Buff.putChar(0, par_dop.curr_endr);
		pStream.write(Buff.array(), 0, 2);
		pStream.write(par_dop.curr_step_r);

		pStream.write(par_dop.curr_us);
		pStream.write(par_dop.rej_osc);
		pStream.write(par_dop.curr_pvrch);
		pStream.write(par_dop.curr_strob);
		pStream.write(par_dop.curr_gen);

		pStream.write(par_dop.axis_x_mode);
		pStream.write(par_dop.axis_y_mode);

		Buff.putChar(0, par_dop.curr_nparam);
		pStream.write(Buff.array(), 0, 2);

		par_ark_t ark = par_dop.ark;
		pStream.write( ark.on_ark);
		pStream.write(ConnectionService.ToUnsigned( ark.num_p));
		pStream.write(ConnectionService.ToUnsigned( ark.curr_p));
		for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
			Buff.putChar(0, ark.time[gpar_ind]);
			pStream.write(Buff.array(), 0, 2);
		}
		pStream.write( ark.ark_area_on);
		pStream.write( ark.ark_max_area_db);
		Buff.putChar(0, ark.ark_area_mm2);
		pStream.write(Buff.array(), 0, 2);

		// заполнение зарезервированной области нулями
		for(int gpar_ind = 0; gpar_ind < NUM_PARK*2-4; gpar_ind++){
			pStream.write( 0);

		}
		// The loop just above writes NUM_PARK*2-4 = 252 zero bytes, the same reserved span
		// FromArray skips, so ark_val lands at the offset the reader expects.
		for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
			pStream.write(ConnectionService.ToUnsigned(ark.ark_val[gpar_ind]));
		}
		for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
			pStream.write(ConnectionService.ToUnsigned(ark.ark_us[gpar_ind]));
		}

		pStream.write(ark.num_lev);
		pStream.write(ark.curr_lev);
		for(int levark_ind = 0; levark_ind < NUM_LEVARK; levark_ind++){
			pStream.write(ark.levels[levark_ind]);
		}

	    par_thick_t thick = par_dop.thick;
	    pStream.write(thick.on_thick);
		Buff.putChar(0, thick.thick_val);
		pStream.write(Buff.array(), 0, 2);

		// The AWS tail follows the version bit alone; FromArray also checks that the bytes exist,
		// so a block written here with the bit set always carries those 3 bytes.
		if((par_version & VERSION_AWS_FLAG) != 0){
	    
		    par_aws_t aws = par_dop.aws;
		    pStream.write(aws.aws_calibrated);
			Buff.putShort(0, aws.B_level);
			pStream.write(Buff.array(), 0, 2);
		}

		// The DGS tail is written after any AWS tail, in the order FromArray reads it; with both
		// bits set the block is 979 + 3 + 27 = 1009 bytes.
		if((par_version & VERSION_DGS_FLAG) != 0){
	    
		    par_dgs_t dgs = par_dop.dgs;
		    pStream.write(dgs.dgs_on);
		    pStream.write(dgs.dgs_calibrated);
		    pStream.write(dgs.mode);
		    pStream.write(dgs.probe_set_diam);
		    Buff.putInt(0, dgs.probe_diam);
		    pStream.write(Buff.array(), 0, 4);
		    Buff.putInt(0, dgs.probe_S);
		    pStream.write(Buff.array(), 0, 4);
		    Buff.putChar(0, dgs.probe_freq);
		    pStream.write(Buff.array(), 0, 2);
		    Buff.putInt(0, dgs.KMM);
		    pStream.write(Buff.array(), 0, 4);
		    Buff.putChar(0, dgs.reffer_Val);
		    pStream.write(Buff.array(), 0, 2);
		    Buff.putChar(0, dgs.reffer_Pow);
		    pStream.write(Buff.array(), 0, 2);
		    Buff.putChar(0, dgs.curr_SE);
		    pStream.write(Buff.array(), 0, 2);
		    Buff.putChar(0, dgs.extra_db);
		    pStream.write(Buff.array(), 0, 2);
		    pStream.write(dgs.levelsMode);
		}
	}
	
	/**
	 * Reuses the stored array when the length matches and allocates otherwise, then copies pForm
	 * in, so later changes to pForm do not reach the snapshot.
	 */
	public void SaveBinaryForm(byte pForm[]){
		if(params_binary_form.length != pForm.length) params_binary_form = new byte[pForm.length];
		System.arraycopy(pForm, 0, params_binary_form, 0, pForm.length);
	}
	
	/**
	 * Serializes the current fields and stores the result as the snapshot that ParamsUnchanged
	 * compares against.
	 */
	public void RegenerateBinaryForm(){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();//сохраняем параметры
		ToArrayStream(stream);
		SaveBinaryForm(stream.toByteArray());
		
	}
	
	/**
	 * Byte-for-byte comparison; arrays of different length are never equal, so a block with a
	 * different set of tails always counts as changed.
	 */
	public boolean ParamsUnchanged(byte pForm[]){
		return Arrays.equals(params_binary_form, pForm);
	}

	/**
	 * The data holds two length-prefixed strings back to back. The second starts right after the
	 * first, whose size GetStringByteCount gives from the decoded name; that size equals the bytes
	 * used, since a positive length byte is at most 127.
	 */
	public void ApplySettingNames(byte data[]){
			setting_name = StringFromArray(data, 0);
			int offset = GetStringByteCount(setting_name);
			probe_name = StringFromArray(data, offset);
			offset += GetStringByteCount(probe_name);
	}
	
	/**
	 * Builds a string of pLength chars, one per byte, masking each byte to 0..255 so bytes above
	 * 0x7F do not become negative chars.
	 */
	String BuildStringFrom(byte pData[], int pOffset, int pLength){
		StringBuilder sb = new StringBuilder(pLength);
		int char_i;
		for(char_i = 0; char_i < pLength; char_i++) {
			sb.append((char) ((int)pData[char_i+pOffset]&0x00ff));
		}
		return sb.toString();
	}
	
	/**
	 * Expects a 2-byte device number followed by key_data.length (263) bytes, 265 in all. The
	 * number is stored even when the length check fails. Returns true only when the RSA private
	 * key was built and the 263 bytes were copied into key_data.
	 */
	public boolean ApplyDeviceID(byte data[]){
		if(data.length < 2) {
			privateKey = null;
			return false;
		}
		ByteBuffer Buff = ByteBuffer.allocate(2);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		Buff.put(data, 0, 2);
		device_number = (char)Buff.getChar(0);
		// Any length other than 265 clears the key and returns false before any parsing happens.
		if((key_data.length + 2) != data.length) {
			privateKey = null;
			return false;
	    }
	    
	    String exponent_str;
	    String n_str;
	    String q_str;
	    try {
	    	// Reads hex text at fixed offsets: 5 characters from byte 2, 128 from byte 7, then,
	    	// after skipping 2 bytes, 128 from byte 137.
	    	exponent_str = BuildStringFrom(data, 2, 5);
	    	BigInteger exponent = new BigInteger(exponent_str, 16);
		    
			n_str = BuildStringFrom(data, 7, 128);
			BigInteger n = new BigInteger(n_str, 16);
	    	
			q_str = BuildStringFrom(data, 7+128+2, 128);
			BigInteger q = new BigInteger(q_str, 16);
			
		    // The first 128-digit value is kept as p and the second as q. The modulus becomes p*q,
		    // and the private exponent is the inverse of the 5-digit exponent modulo (p-1)*(q-1);
		    // the names q_h, p_h and d_h hold these intermediate values.
		    BigInteger p = n; 
		    n = p.multiply(q);
		    BigInteger q_h = p.subtract(BigInteger.ONE);	
		    BigInteger p_h = q.subtract(BigInteger.ONE);						   
		    BigInteger d_h = q_h.multiply(p_h);
		    q_h = exponent.modInverse(d_h);

		    // The modulus and the derived exponent go into a standard RSAPrivateKeySpec, which the
		    // platform RSA KeyFactory turns into a Key.
		    RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(n, q_h);
		    privateKey = KeyFactory.getInstance("RSA").generatePrivate(privKeySpec);

	    }
	    catch(Exception e) {
	    	// Any failure, whether bad hex, an exponent with no inverse or a key factory error,
	    	// leaves privateKey null and key_data unchanged.
	    	e.printStackTrace();
			privateKey = null;
	    	return false;
	    }
	    // Copying happens only after the key was built, so key_data always matches the current
	    // privateKey.
	    System.arraycopy(data, 2, key_data, 0, key_data.length);
				
		return true;
	}

	
	/**
	 * Byte layout is a 2-byte little-endian device number, a length byte at index 2, then that
	 * many one-byte characters. The length is clamped to the bytes present: 10 bytes with a length
	 * of 20 give 7 characters. The result goes into prefix[0].
	 */
	public void ApplyDeviceInformation(byte data[], String[] prefix){
		ByteBuffer Buff = ByteBuffer.allocate(2);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		Buff.put(data, 0, 2);
		device_number = (char)Buff.getChar(0);
		 StringBuilder sb = new StringBuilder();
		int pStrLen = data.length > 2 ? data[2] : 0;
		pStrLen = Math.min(pStrLen, data.length - 3);
		for( int i = 0; i < pStrLen;i++) {	
			// Each byte is cast directly to char, without the 0xFF mask that BuildStringFrom
			// applies.
			sb.append((char)data[i + 3]);
		}
		prefix[0] = sb.toString();
	}
	
	
	/**
	 * Builds the request in two passes over the same flags: the first adds up the byte count and
	 * builds the mask, the second writes the values. Both passes must list the groups in the same
	 * order with the same sizes, or the buffer overflows or ends with unwritten bytes. Example:
	 * with only CHNG_KUS and CHNG_BEGR set, the size is 6 + 1 + 2 = 9 and the mask is 0x30.
	 */
	public byte[] GetChangeRequest(){//формирует массив для передачи на устройство для смены параметров, если они менялись на экране
		int change_mask = 0;// маска изменённых параметров
		// The 6 header bytes are a 2-byte total length followed by the 4-byte change mask.
		int array_size = 6;// флаг изменений и длинна массива
		if((sent_change_flag & CHNG_CHAN) != 0) {
			array_size += 1;// номер текущего канала
			change_mask |= CHNG_CHAN;
		}

		if((sent_change_flag & CHNG_TACT) != 0) {
			array_size += 1;// номер текущего такта
			change_mask |= CHNG_TACT;
		}

		if((sent_change_flag & CHNG_NUS) != 0) {
			array_size += 1;
			change_mask |= CHNG_NUS;
		}

        if ((sent_change_flag & CHNG_ONUS) != 0) {
            array_size += 1;// вкл. выкл. текущего УЗ канала
            change_mask |= CHNG_ONUS;
        }

        if ((sent_change_flag & CHNG_KUS) != 0) {
            array_size += 1;// коэф. усиления текущего УЗ канала
            change_mask |= CHNG_KUS;
        }

        if ((sent_change_flag & CHNG_BEGR) != 0) {
            array_size += 2;// начало строба для начала растяжки
            change_mask |= CHNG_BEGR;
        }
		
        if ((sent_change_flag & CHNG_ENDR) != 0) {
            // Three bytes because CHNG_ENDR carries curr_endr (2 bytes) and curr_step_r (1 byte)
            // together.
            array_size += 3;
            change_mask |= CHNG_ENDR;
        }		
		
        if ((sent_change_flag & CHNG_TT) != 0) {
            array_size += 1;
            change_mask |= CHNG_TT;
        }
        
        if ((sent_change_flag & CHNG_TV) != 0) {
            array_size += 1;
            change_mask |= CHNG_TV;
        }
        
        if ((sent_change_flag & CHNG_NSTRB) != 0) {
            array_size += 1;
            change_mask |= CHNG_NSTRB;
        }
     

        if ((sent_change_flag & CHNG_ALLSTRB) != 0) {
            // One strobe: on_strb, por, down_up and vibro at one byte each, then beg and len at
            // two bytes each.
            array_size += 8;
            change_mask |= CHNG_ALLSTRB;
        }
        
        if ((sent_change_flag & CHNG_NUMSTRB) != 0) {
            array_size += 1;
            change_mask |= CHNG_NUMSTRB;
        }
        
        if ((sent_change_flag & CHNG_LINKSTRB) != 0) {
            // 13 = the on_strb_link byte + 4 link_por/link_kus pairs (8 bytes) + the 4 strobe por
            // bytes.
            array_size += 13;
            change_mask |= CHNG_LINKSTRB;
        }

        if ((sent_change_flag & CHNG_NUMPV) != 0) {
            array_size += 1;
            change_mask |= CHNG_NUMPV;
        }        
        
        if ((sent_change_flag & CHNG_VRON) != 0) {
            array_size += 1;
            change_mask |= CHNG_VRON;
        }

        if ((sent_change_flag & CHNG_VCURP) != 0) {
            // Three bytes: the current gain point's 2-byte time plus its 1-byte gain.
            array_size += 3;
            change_mask |= CHNG_VCURP;
        }

        if ((sent_change_flag & CHNG_VRCh) != 0) {
            // 26 = on_vrch + num_p + 8 two-byte times + 8 one-byte gains.
            array_size += 26;
            change_mask |= CHNG_VRCh;
        }

        if ((sent_change_flag & CHNG_NGEN) != 0) {
            array_size += 1;
            change_mask |= CHNG_NGEN;
        }        
        
        if ((sent_change_flag & CHNG_ONGEN) != 0) {
            array_size += 1;
            change_mask |= CHNG_ONGEN;
        }        
                
        if ((sent_change_flag & CHNG_LIMP) != 0) {
            array_size += 1;
            change_mask |= CHNG_LIMP;
        }   

        if ((sent_change_flag & CHNG_PVAL) != 0) {
            array_size += 1;
            change_mask |= CHNG_PVAL;
        }   

        if ((sent_change_flag & CHNG_PROBE) != 0) {
            // Four 2-byte values: alpha, t_pr, cc and x_offs.
            array_size += 8;
            change_mask |= CHNG_PROBE;
        }

        if ((sent_change_flag & CHNG_REJ_OSC) != 0) {
            array_size += 1;
            change_mask |= CHNG_REJ_OSC;
        }
        
        if ((sent_change_flag & CHNG_AXIS_DIAL) != 0) {
            array_size += 2;
            change_mask |= CHNG_AXIS_DIAL;
        }
        
        if ((sent_change_flag & CHNG_ARK) != 0) {
            // Matches the ARK section of the full block: 3 + 256 + 4 + 252 + 256 + 2 + 3 = 776
            // bytes.
            array_size += 3 + NUM_PARK*2 + 4 + 126*2 + NUM_PARK*2 + 2 + NUM_LEVARK;
            change_mask |= CHNG_ARK;
        }

        if ((sent_change_flag & CHNG_THICK) != 0) {
        	   array_size += 3;
        	   change_mask |= CHNG_THICK;
        }

        // AWS and DGS enter the request only when par_version says the device block has those
        // tails; the write pass repeats the same version check.
        if ((par_version & VERSION_AWS_FLAG) != 0)
            if ((sent_change_flag & CHNG_AWS) != 0) {
        	   array_size += 3;
        	   change_mask |= CHNG_AWS;
            }

        if ((par_version & VERSION_DGS_FLAG) != 0)
            if ((sent_change_flag & CHNG_DGS) != 0) {
        	   // 27 bytes, the same DGS tail layout that FromArray reads.
        	   array_size += 27;
        	   change_mask |= CHNG_DGS;
            }

        // Little-endian like every other format in this class. For the CHNG_KUS and CHNG_BEGR
        // example, the bytes are 09 00, then 30 00 00 00, then the kus byte, then curr_begr low
        // byte first.
        ByteBuffer Buff = ByteBuffer.allocate(array_size);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		Buff.position(0);
        // The length includes the header itself, so a request with no flags set is just 06 00 00
        // 00 00 00.
        Buff.putChar((char)array_size);
        Buff.putInt(change_mask);
        
        if((sent_change_flag & CHNG_CHAN) != 0) {
			Buff.put(par_dop.curr_chan);		
        }
       
        if((sent_change_flag & CHNG_TACT) != 0) {
			Buff.put(par_dop.curr_tact);		
        }
     
        if((sent_change_flag & CHNG_NUS) != 0) {
			Buff.put(par_dop.curr_us);
        }

        if((sent_change_flag & CHNG_ONUS) != 0) {
			// takts has one element, so curr_tact must be 0; FromArray resets any other value to
			// 0.
			Buff.put(par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].on_us);
        }

        if ((sent_change_flag & CHNG_KUS) != 0) {
			Buff.put(ConnectionService.ToUnsigned(par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus));
        }

        if ((sent_change_flag & CHNG_BEGR) != 0) {
			Buff.putChar(par_dop.curr_begr);
        }
        
        if ((sent_change_flag & CHNG_ENDR) != 0) {
			Buff.putChar(par_dop.curr_endr);
			Buff.put(par_dop.curr_step_r);
        }

        if ((sent_change_flag & CHNG_TT) != 0) {
            Buff.put(par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].taut);
        }
        
        if ((sent_change_flag & CHNG_TV) != 0) {
            Buff.put(par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].tauv);
        }
        
        // при выставленном втором бите связи стробов передаётся нулевой строб
        boolean using_strb_link = (par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].on_strb_link & FLAG_STRB_THICK_ON) != 0;
        
        // When on_strb_link has the FLAG_STRB_THICK_ON bit set, both the strobe number and the
        // strobe settings sent are those of strobe 0, whatever curr_strob says.
        if ((sent_change_flag & CHNG_NSTRB) != 0) {
            Buff.put(using_strb_link ? (byte)0 : (par_dop.curr_strob));
        }
        
        if ((sent_change_flag & CHNG_ALLSTRB) != 0) {
        	par_strb_t strb = par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].strb[using_strb_link ? (byte)0 : (par_dop.curr_strob)];

            Buff.put(strb.on_strb);
            Buff.put(ConnectionService.ToUnsigned(strb.por));
            Buff.put(strb.down_up);
            Buff.put(strb.vibro);//0 - БИНС, 1 - ВС, 2 - БМГ
            Buff.putChar(strb.beg);
            Buff.putChar(strb.len);
           
        }
        

        if ((sent_change_flag & CHNG_NUMSTRB) != 0) {
			Buff.put(par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].num_strb);
        }        
        
        if ((sent_change_flag & CHNG_LINKSTRB) != 0) {
        	par_us_t us = par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
			Buff.put(us.on_strb_link);
			for(int par_i = 0; par_i < NUM_STRBS; par_i++){
				Buff.put(ConnectionService.ToUnsigned(us.strb_link[par_i].link_por));
				Buff.put(ConnectionService.ToUnsigned(us.strb_link[par_i].link_kus));
			}
			// Beyond the link pairs, this group also sends the por level of all four strobes,
			// which accounts for the last 4 of its 13 bytes.
			for(int par_i = 0; par_i < NUM_STRBS; par_i++){
				Buff.put(ConnectionService.ToUnsigned(us.strb[par_i].por));
			}
        }
        
        if ((sent_change_flag & CHNG_NUMPV) != 0) {
			Buff.put(par_dop.curr_pvrch);
        }
        
        if ((sent_change_flag & CHNG_VRON) != 0) {
			Buff.put(par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].vrch.on_vrch);
        }

        if ((sent_change_flag & CHNG_VCURP) != 0) {
			// The point is chosen by par_dop.curr_pvrch, not by vrch.num_p.
			Buff.putChar(par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].vrch.time[par_dop.curr_pvrch]);
			Buff.put(ConnectionService.ToUnsigned(par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].vrch.kus[par_dop.curr_pvrch]));
        }

        if ((sent_change_flag & CHNG_VRCh) != 0) {
        	par_vrch_t vrch = par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].vrch;
			Buff.put(vrch.on_vrch);
			Buff.put(vrch.num_p);
			for(int vrch_i = 0; vrch_i < NUM_PVRCH; vrch_i++){
				Buff.putChar(vrch.time[vrch_i]);
			}
			for(int vrch_i = 0; vrch_i < NUM_PVRCH; vrch_i++){
				Buff.put(ConnectionService.ToUnsigned(vrch.kus[vrch_i]));
			}
        }
        if ((sent_change_flag & CHNG_NGEN) != 0) {
			Buff.put(par_dop.curr_gen);
        }
        
        if ((sent_change_flag & CHNG_ONGEN) != 0) {
			Buff.put(par_trk.takts[par_dop.curr_tact].gens[par_dop.curr_gen].on_gen);
        }
        
        if ((sent_change_flag & CHNG_LIMP) != 0) {
            Buff.put(par_trk.takts[par_dop.curr_tact].gens[par_dop.curr_gen].len_imp);
        }

        if ((sent_change_flag & CHNG_PVAL) != 0) {
        	Buff.put(ConnectionService.ToUnsigned(par_trk.pow_vol));
        }
        
        if ((sent_change_flag & CHNG_PROBE) != 0) {
        	par_us_t us = par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        	Buff.putChar(us.alpha);
			Buff.putChar(us.t_pr);
			Buff.putChar(us.cc);
			Buff.putChar(us.x_offs);
        }        
        
        if ((sent_change_flag & CHNG_REJ_OSC) != 0) {
			Buff.put(par_dop.rej_osc);
        }

        if ((sent_change_flag & CHNG_AXIS_DIAL) != 0) {
			Buff.put(par_dop.axis_x_mode);
			Buff.put(par_dop.axis_y_mode);
        }
        
        if ((sent_change_flag & CHNG_ARK) != 0) {
        	par_ark_t ark = par_dop.ark;
			Buff.put( ark.on_ark);
			Buff.put(ConnectionService.ToUnsigned( ark.num_p));
			Buff.put(ConnectionService.ToUnsigned( ark.curr_p));
			for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
				Buff.putChar( ark.time[gpar_ind]);
			}
			Buff.put( ark.ark_area_on);
			Buff.put( ark.ark_max_area_db);
			Buff.putChar(ark.ark_area_mm2);
			// Indexes 130 through 255 give 126 zero chars, the 252 reserved bytes, so ark_val sits
			// at the same place within the group as in the full block.
			for(int gpar_ind = 130; gpar_ind < 128*2; gpar_ind++){
				Buff.putChar((char)0);
			}
			for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
				Buff.put(ConnectionService.ToUnsigned(ark.ark_val[gpar_ind]));
			}
			for(int gpar_ind = 0; gpar_ind < NUM_PARK; gpar_ind++){
				Buff.put(ConnectionService.ToUnsigned(ark.ark_us[gpar_ind]));
			}
			Buff.put(ark.num_lev);
			Buff.put(ark.curr_lev);
			for(int levark_ind = 0; levark_ind < NUM_LEVARK; levark_ind++){
				Buff.put(ark.levels[levark_ind]);
			}
        }    

        if ((sent_change_flag & CHNG_THICK) != 0) {
        	par_thick_t thick = par_dop.thick;
			Buff.put( thick.on_thick);
			Buff.putChar(thick.thick_val);
        }

        if ((par_version & VERSION_AWS_FLAG) != 0)
        if ((sent_change_flag & CHNG_AWS) != 0) {
        	par_aws_t aws = par_dop.aws;
			Buff.put(aws.aws_calibrated);
			Buff.putShort(aws.B_level);
        }
        
        if ((par_version & VERSION_DGS_FLAG) != 0)
        if ((sent_change_flag & CHNG_DGS) != 0) {
        	par_dgs_t dgs = par_dop.dgs;
			Buff.put(dgs.dgs_on);
			Buff.put(dgs.dgs_calibrated);
			Buff.put(dgs.mode);
			Buff.put(dgs.probe_set_diam);
			Buff.putInt(dgs.probe_diam);
			Buff.putInt(dgs.probe_S);
			Buff.putChar(dgs.probe_freq);
			Buff.putInt(dgs.KMM);
			Buff.putChar(dgs.reffer_Val);
			Buff.putChar(dgs.reffer_Pow);
			Buff.putChar(dgs.curr_SE);
			Buff.putChar(dgs.extra_db);
			Buff.put(dgs.levelsMode);
        }
        
        
        // The backing array is exactly array_size long and completely filled when the two passes
        // agree, so it can be sent as is.
        return Buff.array();
	}
	
	public byte[] GetSetParRequest(){
		// Size is 2 bytes of setting number, 1 fixed byte, then two length bytes and both names.
		// For "AB" and "C" this is 3 + 5 + 3 = 11. The sum is exact only for names of up to 127
		// chars, because of the cap in AddDoubleStringsToArray.
		ByteBuffer Buff = ByteBuffer.allocate(3 + GetStringByteCount(setting_name) + GetStringByteCount(probe_name));
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		Buff.position(0);
        Buff.putChar(par_dop.curr_nparam);
        Buff.put((byte)(1));
    	
    	AddDoubleStringsToArray(this.setting_name, probe_name, Buff);  	
        return Buff.array();
	}
	
	public byte[] GetSetParProbeRequest(){
		
		// Exactly one length byte plus the UTF-16 chars of probe_name, for names up to 127 chars.
		ByteBuffer Buff = ByteBuffer.allocate(GetStringByteCount(probe_name));
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		Buff.position(0);
    	AddStringToArray(this.probe_name, Buff);
        return Buff.array();
	}
	
	/**
	 * Two bytes: the current setting number, little-endian.
	 */
	public byte[] GetSetNumParRequest(){
		
		ByteBuffer Buff = ByteBuffer.allocate(2);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		Buff.position(0);
        Buff.putChar(par_dop.curr_nparam);
        return Buff.array();
	}


	/**
	 * Reads a 2-byte little-endian count of settings and restarts loading from 0; at least two
	 * bytes are needed.
	 */
	public void ApplyNumPar(byte data[]){
		ByteBuffer Buff = ByteBuffer.allocate(2);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		Buff.position(0);
		Buff.put(data, 0, 2);
		this.full_param_num = (int)Buff.getChar(0);
		this.curr_loaded_param_num = 0;		
	}
	
	/**
	 * Layout is a 2-byte setting number into pPrefix[0], one byte that is not read, then the
	 * two-length-header string pair starting at index 3, decoded into pName.
	 */
	public void GetNextParNumAndName(byte data[], int[] pPrefix, String[] pName){
		ByteBuffer Buff = ByteBuffer.allocate(2);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		Buff.put(data, 0, 2);
		pPrefix[0] = (int)(Buff.getChar(0));
		DoubleStringsFromArray(data, 3, pName);
	}
	

	/**
	 * Unlike the two-argument form, there is no length byte: chars start at pOffset, and the
	 * caller gives the count, which is clamped to the bytes present.
	 */
	public String StringFromArray(byte[] pArray, int pOffset, int pStrLen) {
		ByteBuffer Buff = ByteBuffer.allocate(2);
		Buff.order(ByteOrder.LITTLE_ENDIAN);
		int i, string_offset_pos;
		pStrLen = Math.max(0, Math.min(pStrLen, (pArray.length - pOffset) / 2));
		StringBuilder sb = new StringBuilder(pStrLen);
		for(i = 0; i < pStrLen; i++){
			string_offset_pos = pOffset + i*2;
			Buff.position(0);
			Buff.put(pArray, string_offset_pos, 2);
			sb.append(Buff.getChar(0));
		}
		return sb.toString();
	}	
	
	/**
	 * False until a block has loaded. After that, true only when the version carries the DGS tail
	 * and dgs_on is exactly 1.
	 */
	public boolean IsInDGSOn(){
		if(!par_loaded) return false;
		if((par_version & VERSION_DGS_FLAG) != 0) 
			return par_dop.dgs.dgs_on == 1;
		return false;
	}
	// общие параметры дефектоскопа *************************************************************************************************************
	public class par_trk_t {// общие параметры дефектоскопа
		public byte num_tacts;// Число тактов сканирования в кадре; 1 Байт
		public byte num_izm;// Число измерений на такте; 1 Байт
		public byte num_us;// Число УЗ искателей на такте; 1 Байт
		public byte num_gen;// Число генераторов на такте; 1 Байт
		/**
		 * A char in memory but one byte on the wire, passed through ToUnsigned when written.
		 */
		public char pow_vol;// Чувствительность на высоком напряжении; 1 Байт

		/**
		 * Always one tact, matching NUM_TACTS, and every method here indexes takts[0] or
		 * par_dop.curr_tact.
		 */
		public par_takt_t[] takts;// такты, пока равно 1
		par_trk_t() {
			takts = new par_takt_t[1];
			takts[0] = new par_takt_t();
		}
		/**
		 * Copies values into the existing takt object instead of taking the source's, so this
		 * instance keeps its own arrays.
		 */
		public void Copy(par_trk_t new_data) {
			num_tacts = new_data.num_tacts;// Число тактов сканирования в кадре; 1 Байт
			num_izm = new_data.num_izm;// Число измерений на такте; 1 Байт
			num_us = new_data.num_us;// Число УЗ искателей на такте; 1 Байт
			num_gen = new_data.num_gen;// Число генераторов на такте; 1 Байт
			pow_vol = new_data.pow_vol;// Чувствительность на высоком напряжении; 1 Байт
			takts[0].Copy(new_data.takts[0]);
		}
	}
	// общие параметры текущего такта ************************************************************************************************************		
	public class par_takt_t {// общие параметры текущего такта 
		public char len_hipow;// Длительность записи по каналу высокого напряжения; 2 байта
		public char len_tact;// Длительность такта сканирования; 2 байта
		public par_gen_t[] gens = new par_gen_t[NUM_GENS];
		public par_us_t[] uss;
		/**
		 * Fills every generator and probe slot so that readers and Copy never meet a null element.
		 */
		par_takt_t() {
			for(int gen_ind = 0; gen_ind < NUM_GENS; gen_ind++){
				gens[gen_ind] = new par_gen_t();
			}
			uss = new par_us_t[NUM_USS];
			for(int us_ind = 0; us_ind < NUM_USS; us_ind++){
				uss[us_ind] = new par_us_t();
			}
		}
		
		public void Copy(par_takt_t new_data) {
			len_hipow = new_data.len_hipow;// Длительность записи по каналу высокого напряжения; 2 байта
			len_tact = new_data.len_tact;// Длительность такта сканирования; 2 байта
			for(int gen_ind = 0; gen_ind < NUM_GENS; gen_ind++){
				gens[gen_ind].Copy(new_data.gens[gen_ind]);
			}
			for(int us_ind = 0; us_ind < NUM_USS; us_ind++){
				uss[us_ind].Copy(new_data.uss[us_ind]);
			}
		}
	}
	// общие параметры текущего генератора *******************************************************************************************************
	public class par_gen_t {// общие параметры текущего генератора 
		public byte on_gen;// вкл./выкл. генератора 1 байт
		public byte len_imp;// ширина импульса 1 байт
		/**
		 * Copies values so the two generators stay separate objects.
		 */
		public void Copy(par_gen_t new_data){
			on_gen = new_data.on_gen;
			len_imp = new_data.len_imp;
		}
	}
	
	/**
	 * Settings of one ultrasonic probe; FromArray and ToArrayStream move these fields in
	 * declaration order, except on_strb_link, which comes after the gain curve.
	 */
	public class par_us_t {// параметры текущего УЗ - искателя
		public byte on_us;// Включен ли данный УЗ искатель; 1 байт
		/**
		 * A char holding a one-byte value; ToUnsigned and FromUnsigned convert it at the wire
		 * boundary.
		 */
		public char kus;// коэф усиления для этого канала УЗК 32; 1 Байт
		public char detpar;// Параметры детектора поочереди для 1 строба, 2 строба, 3 строба (16 младших бит); 1 Байт
		public byte taut;// TauT - Дополнительное задержка срабатывания УЗК; 1 байт
		public byte tauv;// TauV - Дополнительная задержка до оцифровки данных УЗК; 1 байт
		public char alpha;// угол; 2 Байта
		public char t_pr;// задержка в призме; 2 Байта
		public char cc;// скорость звука; 2 Байта
		public char x_offs;// смещение выхода искателя; 2 Байта
    	public char beg_r;// по программе, 2 Байта
    	public byte stp_r;// stemr, 1 Байт
    	public char ots;// нижнее сечение БМС; 1 Байт
    	/**
    	 * Holds the count of enabled strobes after FromArray, not the raw wire byte.
    	 */
    	public byte num_strb;// Число строб сегментов 1 Байт
		public par_strb_t[] strb;// строба
		public par_vrch_t vrch;// врч
		public byte on_strb_link;
		public par_strb_link_t[] strb_link;
		
		/**
		 * Creates all NUM_STRBS strobe and link objects up front, because FromArray, Copy and
		 * GetChangeRequest index them directly.
		 */
		par_us_t() {
			num_strb =4;// Число строб сегментов 1 Байт
			x_offs = 0;
			on_strb_link = 0;
			
			strb = new par_strb_t[NUM_STRBS];
			for(int i = 0; i < NUM_STRBS; i++){
				strb[i] = new par_strb_t();
			}
			vrch = new par_vrch_t();
			strb_link = new par_strb_link_t[NUM_STRBS];
			for(int i = 0; i < NUM_STRBS; i++){
				strb_link[i] = new par_strb_link_t();
			}
		}
		/**
		 * Element-wise copy of strobes, gain curve and links into this probe's own objects, so
		 * later edits to either probe do not affect the other.
		 */
		public void Copy(par_us_t new_data) {// копируем даные из new_data в данный контейнер par_us_t
			on_us =  new_data.on_us;// Включен ли данный УЗ искатель; 1 байт
			kus =  new_data.kus;// коэф усиления для этого канала УЗК 32; 1 Байт
			detpar =  new_data.detpar;// Параметры детектора поочереди для 1 строба, 2 строба, 3 строба (16 младших бит); 1 Байт
			taut =  new_data.taut;// TauT - Дополнительное задержка срабатывания УЗК; 1 байт
			tauv =  new_data.tauv;// TauV - Дополнительная задержка до оцифровки данных УЗК; 1 байт
			alpha =  new_data.alpha;// угол; 2 Байта
			t_pr =  new_data.t_pr;// задержка в призме; 2 Байта
			cc =  new_data.cc;// скорость звука; 2 Байта
			beg_r =  new_data.beg_r;// по программе, 2 Байта
			stp_r =  new_data.stp_r;// stemr, 1 Байт
			ots =  new_data.ots;// нижнее сечение, 1 Байт
			num_strb =  new_data.num_strb;// Число строб сегментов 1 Байт
			x_offs =  new_data.x_offs;// смещение выхода искателя; 2 Байта
			 for(int i = 0; i < NUM_STRBS; i++){
				 strb[i].Copy(new_data.strb[i]);
			 }
			vrch.Copy(new_data.vrch);
			on_strb_link = new_data.on_strb_link;
			for(int i = 0; i < NUM_STRBS; i++){
				strb_link[i].Copy(new_data.strb_link[i]);
			}
		}
	}
	
	/**
	 * Per-strobe link pair, one byte each on the wire; GetChangeRequest sends all four pairs under
	 * CHNG_LINKSTRB.
	 */
	public class par_strb_link_t {// параметры связи стробов
		public char link_por;// 1 Байт
		public char link_kus;// 1 Байт
		public void Copy(par_strb_link_t new_data) {// копируем даные из new_data в данный контейнер par_strb_link_t
			link_por = new_data.link_por;
			link_kus = new_data.link_kus;
		}
	}
	// общие параметры текущего строба *******************************************************************************************************************
	public class par_strb_t {// параметры текущего строба
		/**
		 * FromArray counts the strobes where this byte is non-zero to set num_strb.
		 */
		public byte on_strb;// Включен ли данный строб; 1 байт
		public char por;// уровень селекции (0-255); 1 Байт
		public byte down_up;// по переднему или заднему фронту (1 - задний); 1 Байт
		public byte vibro;// 0 - БИНС, 1 - ВС, 2 - БМГ; 1 Байт
		public char beg;// начало положения строба (0-100); 2 Байт
		public char len;// ширина строба (0-100); 2 Байт
		/**
		 * Plain field copy, so the two strobe objects stay separate.
		 */
		public void Copy(par_strb_t new_data) {// копируем даные из new_data в данный контейнер par_strb_t
			on_strb = new_data.on_strb;// Включен ли данный строб; 1 байт
			por = new_data.por;// уровень селекции (0-255); 1 Байт
			down_up = new_data.down_up;// по переднему или заднему фронту (1 - задний); 1 Байт
			vibro = new_data.vibro;// 0 - БИНС, 1 - ВС, 2 - БМГ; 1 Байт
			beg = new_data.beg;// начало положения строба (0-100); 2 Байт
			len = new_data.len;// ширина строба (0-100); 2 Байт
		}
	}
	// общие параметры текущего ВРЧ ***********************************************************************************************************************
	public class par_vrch_t {// параметры текущей ВРЧ
		public static final int TIME_OFFSET = 4;
		public byte on_vrch;// Включен ли данный врч; 1 байт
		/**
		 * Sent with the gain curve but not used to choose a point in the CHNG_VCURP group, which
		 * uses par_dop.curr_pvrch.
		 */
		public byte num_p;// номер текущей точки врч, с которой работает пользователь - 1 байт
		/**
		 * Two parallel arrays: time[i] and kus[i] describe the same curve point, and both are
		 * written as whole arrays of NUM_PVRCH entries.
		 */
		public char[] time = new char[NUM_PVRCH];// Время от зондирующего импульса, для которого устанавливается коэффициент усиления; 2 байта каждый элемент
		public char[] kus = new char[NUM_PVRCH];// Коэффициент усиления в дБ
		par_vrch_t() {
			// пусто
		}
		/**
		 * Copies both arrays element by element into this object's own arrays.
		 */
		public void Copy(par_vrch_t new_data) {// копируем даные из new_data в данный контейнер par_vrch_t
			on_vrch = new_data.on_vrch;// Включен ли данный врч; 1 байт
			num_p = new_data.num_p;// номер текущей точки врч, с которой работает пользователь - 1 байт
			for(int vrch_p_ind = 0; vrch_p_ind < NUM_PVRCH; vrch_p_ind++){// заполнение массивов с гифами
				time[vrch_p_ind] = new_data.time[vrch_p_ind];// Время от зондирующего импульса, для которого устанавливается коэффициент усиления; 2 байта каждый элемент
				kus[vrch_p_ind] = new_data.kus[vrch_p_ind];// Коэффициент усиления в дБ
			}
		}
	}
 
	/**
	 * The defaults stay in effect until a block with the DGS tail is loaded; without that tail
	 * FromArray only resets dgs_on to 0.
	 */
	public class par_dgs_t {// параметры для фиксации параметров ДРУ
		public byte dgs_on = 0;
		public byte dgs_calibrated = 0;
		public byte mode = 1;
		public byte probe_set_diam = 1;
		/**
		 * probe_diam, probe_S and KMM are the only 4-byte fields in the layout; the others are 1
		 * or 2 bytes.
		 */
		public int probe_diam = 120;
		public int probe_S = 1000;
		public char probe_freq = 50;
		public int KMM = 0;
		public char reffer_Val = 255;
		public char reffer_Pow = 0;
		public char curr_SE= 100;
		public char extra_db = 0;
		public byte	levelsMode = 0;
		par_dgs_t() {
		}
		/**
		 * Copies every DGS field, including those not sent unless the version bit is set.
		 */
		public void Copy(par_dgs_t new_data) {
			dgs_on = new_data.dgs_on;
			dgs_calibrated = new_data.dgs_calibrated;
			mode = new_data.mode;
			probe_set_diam = new_data.probe_set_diam;
			probe_diam = new_data.probe_diam;
			probe_S = new_data.probe_S;
			probe_freq = new_data.probe_freq;
			KMM = new_data.KMM;
			reffer_Val = new_data.reffer_Val;
			reffer_Pow = new_data.reffer_Pow;
			curr_SE = new_data.curr_SE;
			extra_db = new_data.extra_db;
			levelsMode = new_data.levelsMode;
		}
	}
	
	/**
	 * Contents of the 3-byte AWS tail: a calibration byte and a signed 16-bit level.
	 */
	public class par_aws_t {
		public byte aws_calibrated = 0;
		public short B_level = 200;
		par_aws_t() {
		}
		public void Copy(par_aws_t new_data) {
			aws_calibrated = new_data.aws_calibrated;
			B_level = new_data.B_level;
		}
	}
	
	public class par_ark_t {
		public byte on_ark = 0;
		/**
		 * The default count of 2 matches the two preset entries time[0] = 10 and time[1] = 20 set
		 * in the constructor.
		 */
		public char num_p = 2;
		public char curr_p = 0;
		public char[] time = new char[NUM_PARK];
		public char[] ark_val = new char[NUM_PARK];
		public char[] ark_us = new char[NUM_PARK];
		public byte ark_area_on = 0;
		public byte ark_max_area_db = 0;
		public char ark_area_mm2 = 100;
		public byte num_lev = 1;
		public byte curr_lev = 0;
		public byte[] levels = new byte[NUM_LEVARK];
		par_ark_t() {
			
			time[0] = 10; 
			time[1] = 20; 
		}
		/**
		 * Copies all NUM_PARK entries of the three arrays in one loop, then the levels, into this
		 * object's own arrays.
		 */
		public void Copy(par_ark_t new_data) {
			on_ark = new_data.on_ark;
			num_p = new_data.num_p;
			curr_p = new_data.curr_p;
			 for(int i = 0; i < NUM_PARK; i++){
				 time[i] = new_data.time[i];
				 ark_val[i] = new_data.ark_val[i];
				 ark_us[i] = new_data.ark_us[i];
			}
			ark_area_on = new_data.ark_area_on;
			ark_max_area_db = new_data.ark_max_area_db;
			ark_area_mm2 = new_data.ark_area_mm2;
			num_lev = new_data.num_lev;
			curr_lev = new_data.curr_lev;
			 for(int i = 0; i < NUM_LEVARK; i++){
				 levels[i] = new_data.levels[i];
			}
		}
	}	
	
	/**
	 * The default thick_val of 200 is above MIN_THICK, so a fresh object already satisfies the
	 * floor that FromArray applies.
	 */
	public class par_thick_t {
		public byte on_thick = 0;
		public char thick_val = 200;
		par_thick_t() {
		}
		public void Copy(par_thick_t new_data) {
			on_thick = new_data.on_thick;
			thick_val = new_data.thick_val;
		}
	}
	
	/**
	 * Selection indexes and extra settings. curr_tact, curr_us, curr_pvrch, curr_strob and
	 * curr_gen choose which elements GetChangeRequest reads, so they must stay within their array
	 * sizes.
	 */
	public class par_dop_t {// дополнительные настроечные параметры
		public byte curr_chan;// номер текущего канала 1 байт
		public byte curr_tact;// номер текущего такта 1 байт
		public byte curr_us;// номер текущего УЗ канала 1 байт
		public byte rej_osc;
		public byte curr_pvrch;// номер текущей точки ВРЧ 1 байт
		public byte curr_strob;// номер текущего строба 1 байт
		public char curr_begr;
		public char curr_endr;
		public byte curr_step_r;
		public byte curr_gen;// номер текущего генератора 1 байт
		
		public byte axis_x_mode = 0;
		public byte axis_y_mode = 0;
		/**
		 * Setting number sent by GetSetParRequest and GetSetNumParRequest and stored in the full
		 * block just before the ARK section.
		 */
		public char curr_nparam;
		/**
		 * Each par_dop_t creates its own sub-objects here, and Copy later fills them in place.
		 */
		public par_ark_t ark = new par_ark_t();// параметры АРК
		public par_thick_t thick = new par_thick_t();
		public par_aws_t aws = new par_aws_t();
		public par_dgs_t dgs = new par_dgs_t();

		par_dop_t() {
			// пусто
		}

		/**
		 * Copies the scalar fields, then delegates to the sub-objects' Copy methods, so the ARK,
		 * thickness, AWS and DGS objects stay separate from the source's.
		 */
		public void Copy(par_dop_t new_data) {	// копируем даные из new_data в данный контейнер par_dop_t		
			curr_chan = new_data.curr_chan;// номер текущего канала 1 байт
			curr_tact = new_data.curr_tact;// номер текущего такта 1 байт
			curr_begr = new_data.curr_begr;
			curr_endr = new_data.curr_endr;
			curr_step_r = new_data.curr_step_r;
			curr_us = new_data.curr_us;// номер текущего УЗ канала 1 байт
			rej_osc = new_data.rej_osc;
			curr_pvrch = new_data.curr_pvrch;// номер текущей точки ВРЧ 1 байт
			curr_strob = new_data.curr_strob;// номер текущего строба 1 байт
			curr_gen = new_data.curr_gen;// номер текущего генератора 1 байт
			axis_x_mode = new_data.axis_x_mode;
			axis_y_mode = new_data.axis_y_mode;
			
			curr_nparam = new_data.curr_nparam;
			ark.Copy(new_data.ark);
			thick.Copy(new_data.thick);
			aws.Copy(new_data.aws);
			dgs.Copy(new_data.dgs);
		}
	}
}
