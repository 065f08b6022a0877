/*
 * Computes an MD5 digest of a slice of a byte array and writes the 16-byte result into another
 * array at a given offset. calcMD5 copies the slice into a padded buffer and reads it in 64-byte
 * blocks of sixteen little-endian words. Each block goes through 64 steps driven by the three
 * constant tables. The four state words are then stored little-endian. No state carries from one
 * call to the next.
 */
package com.syvador.velograph_ii;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MD5Calculator {
 
 final int[] start_values = 
 {
  0x67452301,0xEFCDAB89,0x98BADCFE,0x10325476
 };
 /**
  * Left-rotation amount for each of the 64 steps, indexed by step number.
  */
 final int[] MD5_R = 
 {
  7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
  5,  9, 14, 20, 5,  9, 14, 20, 5,  9, 14, 20, 5,  9, 14, 20,
  4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
  6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21,};
 /**
  * Constant added in each of the 64 steps, indexed by step number.
  */
 final int[] MD5_K= 
 {
  0xD76AA478,0xE8C7B756,0x242070DB,0xC1BDCEEE,
  0xF57C0FAF,0x4787C62A,0xA8304613,0xFD469501,
  0x698098D8,0x8B44F7AF,0xFFFF5BB1,0x895CD7BE,
  0x6B901122,0xFD987193,0xA679438E,0x49B40821,
  0xF61E2562,0xC040B340,0x265E5A51,0xE9B6C7AA,
  0xD62F105D,0x02441453,0xD8A1E681,0xE7D3FBC8,
  0x21E1CDE6,0xC33707D6,0xF4D50D87,0x455A14ED,
  0xA9E3E905,0xFCEFA3F8,0x676F02D9,0x8D2A4C8A,
  0xFFFA3942,0x8771F681,0x6D9D6122,0xFDE5380C,
  0xA4BEEA44,0x4BDECFA9,0xF6BB4B60,0xBEBFBC70,
  0x289B7EC6,0xEAA127FA,0xD4EF3085,0x04881D05,
  0xD9D4D039,0xE6DB99E5,0x1FA27CF8,0xC4AC5665,
  0xF4292244,0x432AFF97,0xAB9423A7,0xFC93A039,
  0x655B59C3,0x8F0CCC92,0xFFEFF47D,0x85845DD1,
  0x6FA87E4F,0xFE2CE6E0,0xA3014314,0x4E0811A1,
  0xF7537E82,0xBD3AF235,0x2AD7D2BB,0xEB86D391 
 };
 void calcMD5(byte[] source, int source_ofs,int src_len,
  byte[] dest_md5,int dest_ofs)
 {
  // Only a slice past the array end is checked here; the message reports the array length, offset
  // and slice length.
  if ((source_ofs+src_len)>source.length)
   throw new ArrayIndexOutOfBoundsException("invalind source length for MD5: soruce.length="+
    source.length+" offset="+source_ofs+" src_len="+src_len);
  // Pads with one 0x80 byte, then zeros up to 56 mod 64, then 8 length bytes. For example, a
  // length of 10 gives 11, then 56, then 64 (one block), while a length of 56 gives 57, then 120,
  // then 128 (two blocks).
  int temp_source_len=src_len+1;
  int tmp_mod=(temp_source_len % 64);
  if (tmp_mod<56) temp_source_len+=(56-tmp_mod);
  else 
   if (tmp_mod>56) temp_source_len+=(120-tmp_mod);
  temp_source_len+=8;
  byte[] temp_source=new byte[temp_source_len];
  System.arraycopy(source,source_ofs, temp_source, 0, src_len);
  temp_source[src_len]=(byte)0x80;
  // Computed as a long so the bit count cannot overflow int, and stored low byte first.
  long tmp_swap=(long)src_len*8;
  // message bit length goes into the last 8 bytes
  int src_aligned=temp_source_len-8;
  for (int i=0; i<8;i++,tmp_swap=tmp_swap>>>8,src_aligned++)
   temp_source[src_aligned]=(byte)(tmp_swap & 0xFF);
  int A=start_values[0];
  int B=start_values[1];
  int C=start_values[2];
  int D=start_values[3];
  int[] buf_x=new int[16];
  ByteBuffer bb=ByteBuffer.wrap(temp_source);
  bb.order(ByteOrder.LITTLE_ENDIAN);
  for (int i=0;i<(temp_source_len/64);i++)
  {
   for (int j=0;j<16;j++)
   {
    ((Buffer)bb).position(i*64+j*4);
    buf_x[j]=bb.getInt();
   };
   int A_copy=A;
   int B_copy=B;
   int C_copy=C;
   int D_copy=D;
   for (int t=0;t<64;t++)
   {
    int F,k;
    // Each group of 16 steps picks its own mixing function and message word; k is (5t+1), (3t+5)
    // or 7t mod 16, so t=16 reads word 1 and t=33 reads word 8.
    if (t<16)
    {
     F=((B_copy & C_copy) | ((~B_copy) & D_copy));
     k=t;
    } else
    {
     if ((t>=16) && t<32)
     {
      F=((D_copy & B_copy) | ((~D_copy) & C_copy));
      k=(5*t+1) & 0xF;
     } else 
     { 
      if ((t>=32) && t<48)
      {
       F=(B_copy ^ C_copy ^ D_copy);
       k=(3*t+5)&0xF;
      } else if (t>=48) 
      {
       F=(C_copy ^ (B_copy | (~D_copy)));
       k=(7*t)&0xF;
      }else
      {
       F=0;
       k=0;
      };
     };
    };
    // int addition wraps modulo 2^32, which the digest arithmetic relies on.
    int F_2=A_copy+F+MD5_K[t]+buf_x[k];
    F_2=Integer.rotateLeft(F_2,MD5_R[t])+B_copy;
    // Rotates the four working words; B takes the new value.
    A_copy=D_copy;
    D_copy=C_copy;
    C_copy=B_copy;
    B_copy=F_2;
   };
   // Adds the block result to the running state, which the next block starts from.
   A+=A_copy;
   B+=B_copy;
   C+=C_copy;
   D+=D_copy;
  };
  // dest_md5 needs 16 bytes from dest_ofs on; otherwise ByteBuffer throws.
  ByteBuffer bb2=ByteBuffer.wrap(dest_md5);
  bb2.order(ByteOrder.LITTLE_ENDIAN);
  ((Buffer)bb2).position(dest_ofs);
  bb2.putInt(A);
  bb2.putInt(B);
  bb2.putInt(C);
  bb2.putInt(D);
 }
}
