package cn.norvavio.moffice.print;

import android.graphics.Bitmap;

/**
 * Adapts PdfWriter to PrintTarget. open opens the file, close closes it, and writePage
 * returns false until an open has succeeded.
 */
public class PsWriterProxy implements PrintTarget
{
	private PdfWriter writer;
	
	public PsWriterProxy()
	{
		writer = new PdfWriter();
	}

	private boolean ready = false; 

	@Override
	public void close()
	{
		if (ready)
		{
			writer.close();
			ready = false;
		}
	}
	
	@Override
	public boolean writePage(Bitmap bitmap, int pageWidth, int pageHeight, boolean landscape)
	{
		if (!ready)
		{
			return false;
		}

		return writer.writeImage(bitmap, pageWidth, pageHeight, landscape);
	}
    
	@Override
	public boolean open(String filePath)
	{
		ready = writer.open(filePath);

		return ready;
	}
	
	@Override
	public void onFinish()
	{
		// After this the proxy cannot be opened again.
		close();
		writer = null;
	}
}
