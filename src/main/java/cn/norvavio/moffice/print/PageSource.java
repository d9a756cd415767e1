/*
 * Abstract page provider driven by PrintLayout: it is initialized with the settings, asked whether
 * a page is printable and how large it is, draws pages onto a canvas with a float buffer, hears
 * onSheetDone after drawing, and is closed at the end.
 */
package cn.norvavio.moffice.print;

import android.graphics.Canvas;

import cn.norvavio.graphics.SizeF;
import cn.norvavio.moffice.service.base.print.PrintSettings;

public abstract class PageSource
{
   public abstract void initialize(PrintSettings settings);
   
   public abstract int getPageCount();
   
   public abstract boolean isPagePrintable(int pageIndex);
   
   public abstract SizeF getPageSize(int pageNo);
   
   public abstract SizeF getPageSize();
   
   public abstract boolean drawPage(Canvas canvas, int pageNo, float[] scaleBuffer);
   
   public abstract boolean drawPageRegion(Canvas canvas, int pageNo,
          int scaleFactorIndex, float[] scaleBuffer);
   
   public abstract void close();
   
   public abstract void onSheetDone();
}
