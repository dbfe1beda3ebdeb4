/*
 * Normalizes directory paths, stores a file with a CRC32 header in the app's private "etc"
 * directory, and reads and writes integers, booleans and strings as raw bytes on file streams. To
 * save, the caller first writes the temp file; saveSecureFile then writes an 8-byte big-endian
 * CRC32 of its contents followed by those contents to the target file and deletes the temp file.
 * verifySecureFile recomputes the CRC32 over everything after the first 8 bytes and compares it
 * with the stored header. getFISCrc32 opens such a file already positioned past that header.
 */
package com.nordanix.android.iap;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

public class GluUtil {
	
	//
	// General
	//
	
	public static final String filePathNoEnder(String filePath) {
		// Null or empty input becomes "."; only one trailing slash is removed, so "a/b/" gives
		// "a/b" and "a//" gives "a/", while "/" empties and falls back to "." at the second check.
		if (filePath == null || filePath.equals(""))
			filePath = ".";
		// Get rid of trailing /
		if (filePath != null && filePath.endsWith("/")) {
			filePath = filePath.substring(0, filePath.length() - 1);
		}
		if (filePath == null || filePath.equals(""))
			filePath = ".";
		return filePath;
	}
	
	public static final String filePathWithEnder(String filePath) {
		return (filePathNoEnder(filePath) + "/");
	}
	
	
	//
	// Secure File
	//
	
	public static String getSecureSaveDirectory() {
		// IAPJava.m_activity must already be set, because it supplies the private directory.
		return filePathWithEnder(IAPJava.m_activity.getDir("etc",
				Context.MODE_PRIVATE).getAbsolutePath());
	}
	
	public static FileInputStream getFISCrc32(File f) throws Exception {
		FileInputStream fis = new FileInputStream(f);
		// Moves past the 8-byte checksum header written by saveSecureFile.
		fis.skip(8);
		return fis;
	}
	
	// ---------------------------
	
	public static File getTmpSecureFile() {
		return new File(getSecureSaveDirectory() + "tmp");
	}
	
	public static boolean saveSecureFile(File fileOut) {
		boolean success = false;
		File tmpFile = GluUtil.getTmpSecureFile();
		if (!tmpFile.exists()) {
			Debug.log("No file to copy...");
			return false;
		}
		try {
			byte[] bytes = getFileContentsAsByteArray(tmpFile);
			CRC32 crc = new CRC32();
			crc.update(bytes);
			long checksum = crc.getValue();
			FileOutputStream fos = new FileOutputStream(fileOut, false /* overwrite existing file */);
			try {
				// The checksum must come first, because verifySecureFile reads it from offset 0
				// and hashes only the bytes after it.
				writeLong(fos, checksum);
				writeByteArray(fos, bytes);
			} finally {
				fos.close();
			}
			// Once saved, destroy tmp file
			tmpFile.delete();
			success = true;
		} catch (Exception x) {
			Debug.log("Error saving file... ", x);
		}
		return success;
	}
	
	public static boolean verifySecureFile(File fileIn) {
		if (!fileIn.exists()) {
			Debug.log("No file to check...");
			return false;
		}
		try
		{
			// A file shorter than 8 bytes gives a negative array size; the exception is caught and
			// the method returns false.
			byte[] bytes = getFileContentsAsByteArray(fileIn, 8);
			CRC32 crc = new CRC32(); 
			crc.update(bytes);
			long desiredChecksum = crc.getValue();
			FileInputStream fisCS = new FileInputStream(fileIn);
			long realChecksum;
			try {
				realChecksum = readLong(fisCS);
			} finally {
				fisCS.close();
			}
			return (desiredChecksum == realChecksum);
		}
		catch (Exception x)
		{
			Debug.log("Error with something...", x);
		}
		return false;
	}
		
	// ---------------------------
	
	public static byte[] getFileContentsAsByteArray(File f) throws Exception {
		return getFileContentsAsByteArray(f, 0);
	}
	
	public static byte[] getFileContentsAsByteArray(File f, int skip) throws Exception {
		// The threshold only triggers a warning; reading still proceeds.
		if (f.length() - skip> 8192) {
			Debug.log("Warning: Trying to get BA file contents of excessively large file may fail.");
		}
		FileInputStream fis = new FileInputStream(f);
		try {
			byte[] b = new byte[(int) f.length() - skip];
			if (skip != 0)
				fis.skip(skip); // for example, skip CRC32
			fis.read(b);
			return b;
		} finally {
			fis.close();
		}
	}
	
	//
	// FileOutputStream read / write helpers...
	//

	public static void writeInt(FileOutputStream fos, int i) throws Exception {
		// Big-endian, so 0x01020304 is written as 01 02 03 04.
		fos.write((i >> 24) & 0xFF);
		fos.write((i >> 16) & 0xFF);
		fos.write((i >> 8) & 0xFF);
		fos.write((i) & 0xFF);
	}

	public static void writeLong(FileOutputStream fos, long l) throws Exception {
		fos.write((int) ((l >> 56) & 0xFF));
		fos.write((int) ((l >> 48) & 0xFF));
		fos.write((int) ((l >> 40) & 0xFF));
		fos.write((int) ((l >> 32) & 0xFF));
		fos.write((int) ((l >> 24) & 0xFF));
		fos.write((int) ((l >> 16) & 0xFF));
		fos.write((int) ((l >> 8) & 0xFF));
		fos.write((int) ((l) & 0xFF));
	}

	public static void writeBoolean(FileOutputStream fos, boolean b) throws Exception {
		fos.write(b ? 1 : 0);
	}

	public static void writeByteArray(FileOutputStream fos, byte[] ba) throws Exception {
		fos.write(ba);
	}
	
	public static void writeString(FileOutputStream fos, String s) throws Exception {
		if (s != null) {
			char[] chars = s.toCharArray();
			// Each char becomes two bytes, low byte first, so 'A' (0x41) becomes 41 00; null
			// writes only the two-zero-byte terminator.
			byte[] bytes = new byte[chars.length << 1];
			for (int i = 0; i < chars.length; i++) {
				bytes[i << 1] = (byte) (chars[i] & 0xFF);
				bytes[(i << 1) | 1] = (byte) (chars[i] >> 8);
			}
			writeByteArray(fos, bytes);
		}
		fos.write(0);
		fos.write(0); // will end w/ 0 chars
	}

	// ---------------------------
	
	public static int readInt(FileInputStream fis) throws Exception {
		// Reassembles the big-endian order produced by writeInt.
		int i = fis.read();
		i <<= 8;
		i |= fis.read();
		i <<= 8;
		i |= fis.read();
		i <<= 8;
		i |= fis.read();
		return i;
	}
	
	public static long readLong(FileInputStream fis) throws Exception {
		long l = fis.read();
		l <<= 8;
		l |= fis.read();
		l <<= 8;
		l |= fis.read();
		l <<= 8;
		l |= fis.read();
		l <<= 8;
		l |= fis.read();
		l <<= 8;
		l |= fis.read();
		l <<= 8;
		l |= fis.read();
		l <<= 8;
		l |= fis.read();
		return l;
	}

	public static boolean readBoolean(FileInputStream fis) throws Exception {
		// Any other byte, including -1 at end of stream, reads as false.
		return fis.read() == 1;
	}

	public static void readByteArray(FileInputStream fis, byte[] b) throws Exception {
		fis.read(b);
	}
	
	public static String readString(FileInputStream fis) throws Exception {
		// FIXME, make constant
		String str = "";
		// Each time the 100-char buffer fills, its contents are appended to str and count restarts
		// at zero.
		char[] buffer = new char[100];
		int count = 0;
		while (true) {
			int low = fis.read();
			if (low == -1) break;
			int high = fis.read();
			if (high == -1) break;
			// low byte first, as written by writeString
			buffer[count] = (char) ((high << 8) | low);
			if (buffer[count] == 0)
				break;
			if (++count == buffer.length) {
				str += new String(buffer);
				count = 0;
			}
		}
		if (count != 0) {
			str += new String(buffer, 0, count);
		}
		// Strings written as "" or as null both read back as null.
		if (str.equals(""))
			return null;
		return str;
	}
}
