/*
 * Produces SHA-1 digests of files, streams and strings, each passed through
 * ByteStringCodec.encode. sha1OfFile chooses between sampled hashing through updateDigestAt and a
 * full read through sha1OfStream. For files and streams, failures are printed and the result is
 * null.
 */
package com.welnora.minecloud.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

/**
 * Large files are hashed from three sampled blocks (start, one third, end)
 * instead of the whole content.
 */
public class FileSha1 {
	private static final int SAMPLE_BLOCK_SIZE = 20480;
	
    public static String sha1OfFile(File file) {
        String sha = null;
        try {
            if (file != null) {
            	// 61440 is three sample blocks, so only files longer than that are sampled, and
            	// for those the three blocks never overlap; smaller files are hashed in full.
            	if(file.length() > 61440) {
	            	MessageDigest dg = MessageDigest
	                        .getInstance("SHA1");
	            	RandomAccessFile raf = new RandomAccessFile(file, "r");
	            	try {
	            	byte[] buff = new byte[SAMPLE_BLOCK_SIZE];
	            	long fSize = file.length();
	            	updateDigestAt(dg, raf, buff, 0);
	            	// For a 90000-byte file the blocks start at 0, 30000 and 69520, each 20480
	            	// bytes, so the last one ends exactly at the file's end. Bytes outside these
	            	// blocks do not affect the digest.
	            	updateDigestAt(dg, raf, buff, fSize / 3);
	            	updateDigestAt(dg, raf, buff, fSize - SAMPLE_BLOCK_SIZE);
	            	} finally {
	            		raf.close();
	            	}
	            	sha = ByteStringCodec.encode(dg.digest());
            	} else {
            		FileInputStream fis = new FileInputStream(file);
            		try {
            			// sha1OfStream closes the stream itself on success; the finally block
            			// closes it here as well.
            			sha = sha1OfStream(fis);
            		} finally {
            			fis.close();
            		}
            	}
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return sha;
    }
    
    /**
     * Seeks, then reads up to one buffer; len is the count raf.read reports for this single call.
     */
    private static void updateDigestAt(MessageDigest dg, RandomAccessFile raf, byte[] buff, long position) throws IOException {
    	raf.seek(position);
    	int len = raf.read(buff);
    	dg.update(buff, 0, len);
    }

    public static String sha1OfStream(InputStream is) {
        String sha = null;
        try {
            MessageDigest dg = MessageDigest
                    .getInstance("SHA1");
            byte[] data = new byte[1024 * 8];

            int read = -1;
            while ((read = is.read(data)) != -1) {
                dg.update(data, 0, read);

            }

            // The stream is closed here on success, so callers cannot reuse it afterwards.
            is.close();
            sha = ByteStringCodec.encode(dg.digest());

        } catch (Exception e) {
            sha = null;

            e.printStackTrace();
        }

        return sha;
    }

    public static String sha1OfString(String stringToSha) {
    	MessageDigest dg = null;
    	try {
    		dg = MessageDigest.getInstance("SHA1");
    		dg.update(stringToSha.getBytes("UTF-8"));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// If no SHA1 digest can be created, a zero-length array is encoded in place of a digest.
    	return ByteStringCodec.encode(dg == null ? new byte[0] : dg.digest());
    }

}
