/*
 * Converts page bitmaps into PostScript text through one reused StringBuffer. The header builder
 * and the hex encoders clear and fill it before each write. writePage embeds a JPEG that the
 * printer decodes with DCTDecode. writeBitmapPixels instead sends raw RGB rows that a
 * readhexstring procedure reads. The opened flag guards close, and copies and collate are added to
 * every header built after setCopies.
 */
package cn.norvavio.moffice.print;

import android.graphics.Bitmap;
import android.util.Log;

import cn.norvavio.moffice.util.FileUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

/**
 * Writes PostScript, one page per image: a page-device and scale header, hex-encoded image data,
 * then showpage. Call open to open the file, then setCopies, then writePage for each
 * page, then close, and onFinish to drop references.
 */
public class PsWriter implements PrintTarget
{
    private static final String SHOW_PAGE = "\nshowpage\n";
    private static final String ORIENTATION_PORTRAIT = "/Orientation 0";
    private static final String ORIENTATION_LANDSCAPE = "/Orientation 3";
    private static final String NUM_COPIES_KEY = "/NumCopies ";
    private static final String COLLATE_KEY = "/Collate ";
    private static final char NEWLINE = '\n';
    private static final char SPACE = ' ';
    private static final char GREATER_THAN = '>';
    /**
     * Selects the image section of the header: raw RGB hex read row by row, or JPEG data read
     * through hex and DCT filters.
     */
    private static final short FORMAT_RGB_HEX = 0x0000;
    private static final short FORMAT_DCT_JPEG = 0x0001;
    
    private StringBuffer buffer = null;
    private BufferedWriter writer = null;
    private boolean opened = false;
    
    private int copies;
    private boolean collate;
    
    /**
     * Maps 0 to 15 to '0'-'9' and 'a'-'f', so 11 gives 'b'. Every caller masks to four bits first.
     */
    private static char toHexChar(int val)
    {
        if (val >= 0 && val < 16)
        {
            if (val < 10)
            {
                return (char)(val + '0');
            }
            else
            {
                return (char)(val + 'a' - 0xa);
            }
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * setpagedevice sets the paper size, plus NumCopies and Collate when more than one copy is
     * set. Scaling by the page size stretches the unit square over the page. The matrix [w 0 0 -h
     * 0 h] places the bitmap's top row at the top of that square. For example, a 100 by 50 bitmap
     * gives "100 50 8 [100 0 0 -50 0 50]".
     */
    private String buildHeader(int width, int height, int pageWidth, int pageHeight, boolean landscape, short formatType)
    {
        buffer.setLength(0);
        
        buffer.append("<</PageSize [");
        buffer.append(pageWidth);
        buffer.append(SPACE);
        buffer.append(pageHeight);
        buffer.append(']');
        buffer.append(SPACE);
        if (landscape)
        {
            buffer.append(ORIENTATION_PORTRAIT);
        }
        else
        {
            buffer.append(ORIENTATION_LANDSCAPE);
        }
        if (copies > 1)
        {
            buffer.append(SPACE);
            buffer.append(NUM_COPIES_KEY);
            buffer.append(copies);
            buffer.append(SPACE);
            buffer.append(COLLATE_KEY);
            buffer.append(collate);
        }
        buffer.append(">> setpagedevice\n");
        
        buffer.append(pageWidth);
        buffer.append(SPACE);
        buffer.append(pageHeight);
        buffer.append(" scale");
        buffer.append(NEWLINE);
        
        // 图片格式头
        buffer.append(width);
        buffer.append(SPACE);
        buffer.append(height);
        buffer.append(" 8 [");
        buffer.append(width);
        buffer.append(" 0 0 -");
        buffer.append(height);
        buffer.append(" 0 ");
        buffer.append(height);
        buffer.append("]\n");
        
        if (formatType == FORMAT_DCT_JPEG)
        {
            buffer.append("currentfile\n");
            buffer.append("/ASCIIHexDecode filter\n");
            buffer.append("/DCTDecode filter\n");
            buffer.append("false 3 colorimage\n");
        }
        else
        {
            buffer.append("{currentfile 3 ");
            buffer.append(width);
            buffer.append(" mul string readhexstring pop} bind\n");
            buffer.append(" false 3 colorimage\n");
        }
        
        return buffer.toString();
    }
    
    private static void appendHexByte(byte value, StringBuffer buffer)
    {
        // The mask drops the sign bits a negative byte gains when widened, so (byte)0xC8 gives
        // "c8".
        buffer.append(toHexChar((value >>> 4) & 0xF));
        buffer.append(toHexChar(value & 0xF));
    }
    
    private static void appendHexRgb(int value, StringBuffer buffer)
    {
        // Writes red, green and blue from an ARGB int and drops alpha, so 0xFF102030 gives
        // "102030".
        appendHexByte((byte)((value >> 16) & 0xFF), buffer);
        appendHexByte((byte)((value >> 8) & 0xFF), buffer);
        appendHexByte((byte)(value & 0xFF), buffer);
    }
    
    private static void appendHexBytes(byte buffer[], int offset, int length, StringBuffer sb)
    {
        // length is an end index, not a count, and the loop also stops at the array end, so the
        // last chunk may be shorter.
        for (int i = offset; i < length && i < buffer.length; i++)
        {
            int val = buffer[i];
            sb.append(toHexChar((val >>> 4) & 0xF));
            sb.append(toHexChar(val & 0xF));
        }
    }
    
    // interface implementations
    
    @Override
    public void close()
    {
        // Only an opened writer is flushed and closed, so a second close does nothing.
        if (opened)
        {
            try
            {
                writer.flush();
                writer.close();
            }
            catch (Exception e)
            {
                Log.w("print", "print ps failed");
                writer = null;
            }
            
            opened = false;
        }
    }
    
    public void setCopies(int copies, boolean collate)
    {
        // Values of 1 or less, zero and negatives included, become 1, which leaves the copy keys
        // out of the header.
        this.copies = copies > 1 ? copies :1;
        this.collate = collate;
    }
    
    @Override
    public boolean writePage(Bitmap bitmap, int pageWidth, int pageHeight, boolean landscape)
	{
        boolean OK = true;
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The whole JPEG is built in memory before anything is written, so an OutOfMemoryError
            // on a large page is caught below and returns false.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            
            // 图片格式头
            String header = buildHeader(width, height, pageWidth, pageHeight, landscape, FORMAT_DCT_JPEG);
            writer.write(header);
            
            // 写数据
            byte[] data = stream.toByteArray();
            
            // Each line carries width*16 JPEG bytes as width*32 hex characters; a 100-pixel-wide
            // page writes 1600 bytes per line.
            int size = width * 16;
            for (int i = 0; i < data.length; i += size)
            {
                buffer.setLength(0);
                appendHexBytes(data, i, i + size, buffer);
                writer.write(buffer.toString());
                writer.write(NEWLINE);
            }
            
            // 尾标记
            writer.write(GREATER_THAN);
            
    		// The '>' just written is the ASCIIHexDecode end-of-data mark, so showpage is read as
    		// PostScript again.
    		writer.write(SHOW_PAGE);

            OK = true;
        }
        catch (Exception e)
        {
            Log.w("print", "print ps failed");
            OK = false;
        }
        
        catch (OutOfMemoryError e)
        {
            Log.w("print", "out of memory error");
            OK = false;
        }
        
		return OK;
	}
    
    public boolean writeBitmapPixels(Bitmap bitmap, int pageWidth, int pageHeight, boolean landscape)
    {
        boolean OK = true;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        try
        {
            String header = buildHeader(width, height, pageWidth, pageHeight, landscape, FORMAT_RGB_HEX);
            writer.write(header);
            
            // 写图像数据
            for (int i = 0; i < bitmap.getHeight(); i++)
            {
                // Each row becomes one line of 6*width hex characters, matching the 3*width bytes
                // the header's readhexstring procedure reads per row.
                buffer.setLength(0);
                for (int j = 0; j < bitmap.getWidth(); j++)
                {
                    int value = bitmap.getPixel(j, i);
                    appendHexRgb(value, buffer);
                }
                writer.write(buffer.toString());
                writer.write(NEWLINE);
            }
            
    		writer.write(SHOW_PAGE);

            OK = true;
        }
        catch (Exception e)
        {
            Log.w("print", "print ps failed");
            OK = false;
        }
        
        return OK;
    }
    
    @Override
    public boolean open(String filePath)
	{	
		boolean OK = true;
        
    	File file = new File(filePath);
		try
		{
			FileUtil.newFile(file.getPath());
			writer = new BufferedWriter(new FileWriter(file));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			OK = false;
			Log.w("print", "open ps file failed");
			return OK;
		}
		
		// The buffer survives close and only onFinish drops it, so reopening reuses it.
		if (buffer == null)
		{
			buffer = new StringBuffer(1024);
		}
        
        // Opening resets copies to 1 and collate to true, so setCopies must be called after open.
        copies = 1;
        collate = true;
        
		opened = true;
		return OK;
	}
    
	@Override
	public void onFinish()
	{
		// After this the writer is null, so open must run again before any write.
		close();
		buffer = null;
 		writer = null;
	}
}
