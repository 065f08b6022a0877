package com.syvador.velograph_ii;

import java.util.zip.CRC32;

/**
 * PNG chunk CRC-32 over the chunk type and data.
 */
public class PNGChunkCRC {
	/**
	 * chunk_ofs is where the chunk's length field is: the type follows at chunk_ofs+4, then
	 * data_len bytes of data.
	 */
	public int GetChunkCRC(byte[] buf, int chunk_ofs, int data_len) {
		CRC32 crc = new CRC32();
		crc.update(buf, chunk_ofs + 4, data_len + 4);
		return (int)crc.getValue();
	}
}
