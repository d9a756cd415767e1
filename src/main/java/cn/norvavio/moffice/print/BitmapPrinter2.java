/*
 * Turns each printable page into a bitmap and appends it to a PostScript file through a PsWriter.
 * prepare opens the writer at the settings' output path and applies copies and collation.
 * printSingle renders one page and passes the bitmap on through endPage. finish or release closes
 * the writer.
 */
package cn.norvavio.moffice.print;

import android.graphics.Canvas;
import android.os.RemoteException;

import cn.norvavio.moffice.service.base.print.PrintSettings;

/**
 * 将每页位图写入PostScript文件的打印器
 */
public class BitmapPrinter2 extends BitmapPrinter {
	/**
	 * Null before prepare, after a failed prepare and after finish; endPage uses it without a
	 * check, so prepare must have succeeded.
	 */
	PsWriter pageWriter;

	public BitmapPrinter2(PageSource source) {
		super(source);
	}

	@Override
	void endPage() {
		super.endPage();
		if (bitmap != null) {
			// Sends the page scaled to the paper size with landscape always passed as true.
			pageWriter.writePage(bitmap, (int) paperWidth, (int) paperHeight, true);
		}
	}
    
    @Override
	protected boolean prepare(PrintSettings settings)
	{
		boolean OK = true;
		
		String path;
		try {
			path = settings.getOutputPath();
		} catch (RemoteException e1) {
			e1.printStackTrace();
			OK = false;
			return OK;
		}
		PsWriter writer = new PsWriter();
		pageWriter = writer;

		// open creates the output file. close closes it and does nothing if the file
		// never opened.
		if (!writer.open(path))
		{
			pageWriter.close();
			pageWriter = null;
			OK = false;
		}
		else 
		{
			try {
				writer.setCopies(settings.getCopies(), settings.isCollate());
			} catch (RemoteException e) {
				e.printStackTrace();
				pageWriter.close();
				pageWriter = null;
				OK = false;
			}
		}
		return OK;
	}
    
    @Override
	protected boolean printSingle()
	{
    	boolean OK = true;

		// A negative index means the cursor has run out, so false tells the caller to stop;
		// skipping an unprintable page still returns true.
		int pageIndex = cursor.nextPrintPage();

		if (pageIndex < 0)
		{
			OK = false;
		}
		else
		{
            // page is not printable
			if (!pageSource.isPagePrintable(pageIndex))	
			{
				cursor.advanceRange();
			}
			else
			{
				int width = (int) pixelWidth;
				int height = (int) pixelHeight;
				Canvas canvas = createCanvas(width, height);

				pageSource.drawPage(canvas, pageIndex, pageBuffer);

				endPage();

				pageSource.onSheetDone();
			}
		}
		return OK;
	}
    
    @Override
	public boolean finish()
	{
		if (pageWriter != null)
		{
			// close flushes and closes the PostScript file. Clearing pageWriter stops a second
			// finish from closing it again.
			pageWriter.close();
			pageWriter = null;
		}

		return super.finish();
	}

    @Override
	public void release()
	{
		// finish runs first so the PostScript file is flushed and closed before the base release
		// runs.
		finish();
		super.release();
	}
}
