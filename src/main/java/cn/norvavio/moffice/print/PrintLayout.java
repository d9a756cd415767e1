/*
 * Lays document pages out on sheets and drives their rendering. initialize reads the print
 * settings, orients the paper, converts it to pixels and computes the cell grid. Each printNext
 * call then draws one sheet through printSingle, printSheet or printBatch, and finish closes the
 * page source. Subclasses supply the canvas in createCanvas, handle each finished sheet in
 * endPage, and hook setup and wrap-up through prepare and beforeFinish. initialize must run before
 * any print call, because the cursor and fields it sets are used throughout.
 */
package cn.norvavio.moffice.print;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.RemoteException;

import cn.norvavio.base.io.MetricUtility;
import cn.norvavio.graphics.SizeF;
import cn.norvavio.moffice.service.base.print.PagesNum;
import cn.norvavio.moffice.service.base.print.PrintOrder;
import cn.norvavio.moffice.service.base.print.PrintOutPages;
import cn.norvavio.moffice.service.base.print.PrintOutRange;
import cn.norvavio.moffice.service.base.print.PrintSettings;

public class PrintLayout
{
   
   /**
    * Hands out the next page index to print and returns a negative value when no pages are left.
    */
   PageRangeIterator cursor;
   
   PrintSettings request;
   
   PrintOutPages outPages;
   int pageNo = 0;
   
   PageSource pageSource;
   
   int pagesPerSheet; // 1, 2, 4, 6, 8, 9 or 16
   int columns; // how many vertical cells per sheet
   int rows; // how many horizontal cells per sheet
   boolean landscape; // set for layouts with more cells across than down
   // output pixel size of the whole sheet
   float pixelWidth;
   float pixelHeight;
   
   // paper size
   float paperWidth; // in points (0.3527777 mm)
   float paperHeight;
   
   // pixel size of each page (cell) on the sheet
   float cellWidth;
   float cellHeight;
   
   PrintOrder order;
   
   /**
    * Lines between cells are drawn only when this is set and the sheet has more than one cell.
    */
   boolean drawGrid = false;
   
   /**
    * PngPrinter.beforeFinish reads it to repeat the saved page list.
    */
   public int copies = 1;
   
   /**
    * Set by printNext when reading the settings throws RemoteException; print, printAll and
    * printUntilCancel return its negation.
    */
   boolean failed = false;
   
   boolean allPages;
   /**
    * Allocated as a one-element array only when the whole document is printed; getScale then
    * returns its first element as progress.
    */
   float[] pageBuffer;
   
   public PrintLayout(PageSource pageSource)
   {
      this.pageSource = pageSource;
      this.cursor = new PageRangeIterator();
   }
   
   /**
    * maxMemory minus totalMemory is only the amount the heap may still grow by; free space inside
    * the heap already committed is not counted.
    */
   public static long getFreeMemory()
   {
      long maxMemory = Runtime.getRuntime().maxMemory();
      long usedMemory = Runtime.getRuntime().totalMemory();
      return maxMemory - usedMemory;
   }
   
   /**
    * More than 38 MB free gives 300 dpi, and 1 to 37 MB gives seven times the megabytes, so 20 MB
    * gives 140. Exactly 38, zero or a negative value gives 72.
    */
   public static int computeDpi()
   {
      // the resolution follows the free heap, in MB
      int freeMemInMb = (int) (getFreeMemory() / (1024 * 1024));
      int dpiValue;
      int dpiLow = 72;
      int dpiHigh = 300;
      
      if (freeMemInMb > 38)
         dpiValue = dpiHigh;
      else if (freeMemInMb > 0 && 38 > freeMemInMb)
         dpiValue = freeMemInMb * 7;
      else
         dpiValue = dpiLow;
      
      return dpiValue;
   }
   
   /**
    * The base returns null, and the print methods draw on the returned canvas without a null
    * check, so a printing subclass overrides this.
    */
   Canvas createCanvas(int width, int height)
   {
      return null;
   }
   
   /**
    * 
    * @param cellIndex start from 0
    * @return  offset of the cell on the sheet
    */
   protected PointF computeCellOffset(float pageWidth, float pageHeight,
         int rows, int columns, int cellIndex)
   {
      // Width is divided by rows and height by columns because rows counts cells across and
      // columns counts cells down; num6, for example, has rows 3 and columns 2.
      float gridWidth = pageWidth / rows;
      float gridHeight = pageHeight / columns;
      
      int iRow;
      int iColumn;
      PointF offset;
      // For num6 (3 across, 2 down), cell 3 in left2Right order lands at (0, h/2) after a full
      // first row. In the other order cells fill down first, so cell 1 is (0, h/2) and cell 3 is
      // (w/3, h/2).
      if (order == PrintOrder.left2Right)
      {
         iRow = cellIndex % rows;
         iColumn = cellIndex / rows;
         // order: left to right
         offset = new PointF(gridWidth * iRow, gridHeight * iColumn);
      }
      else
      {
         iColumn = cellIndex / columns;
         iRow = cellIndex % columns;
         // order: up to down
         offset = new PointF(gridWidth * iColumn, gridHeight * iRow);
      }
      return offset;
   }
   
   /**
    * Hook called after a sheet's cells are drawn; subclasses restore the canvas and store the
    * output here.
    */
   void endPage()
   {
   }
   
   protected void drawGrid(Canvas canvas, float width, float height)
   {
      // grid
      if (drawGrid && (rows >= 2 || columns >= 2))
      {
         Paint gridPaint = new Paint();
         gridPaint.setColor(0xFF222222);
         gridPaint.setStrokeWidth(1);
         // grid: vertical lines
         float cellWidth = width / rows;
         // Draws rows-1 vertical and columns-1 horizontal lines, for example two of each for nine
         // pages per sheet.
         for (int i = 1; i < rows; i++)
         {
            float x = cellWidth * i;
            canvas.drawLine(x, 0, x, height, gridPaint);
         }
         // grid: horizontal lines
         float cellHeight = height / columns;
         for (int i = 1; i < columns; i++)
         {
            float y = cellHeight * i;
            canvas.drawLine(0, y, width, y, gridPaint);
         }
      }
   }
   
   /**
    * Compute the cell grid of a sheet for the given number of pages per sheet
    * @param ps pages per sheet
    */
   protected void setSheetLayout(PagesNum ps)
   {
      // pixelWidth and pixelHeight must be set first, because the cell sizes derive from them;
      // num1 leaves cellWidth and cellHeight unchanged, and printSingle does not read them.
      this.rows = this.columns = 1;
      this.landscape = false;
      switch (ps)
      {
         case num2:
            this.rows = 2;
            this.columns = 1;
            this.cellHeight = this.pixelHeight;
            this.cellWidth = this.pixelWidth / 2.0f;
            this.pagesPerSheet = 2;
            this.landscape = true;
            break;
         case num4:
            this.rows = this.columns = 2;
            this.cellHeight = this.pixelHeight / 2f;
            this.cellWidth = this.pixelWidth / 2f;
            this.pagesPerSheet = 4;
            break;
         case num6:
            this.columns = 2;
            this.rows = 3;
            this.cellHeight = this.pixelHeight / 2.0f;
            this.cellWidth = this.pixelWidth / 3.0f;
            this.pagesPerSheet = 6;
            this.landscape = true;
            break;
         case num8:
            this.rows = 4;
            this.columns = 2;
            this.cellHeight = this.pixelHeight / 2.0f;
            this.cellWidth = this.pixelWidth / 4.0f;
            this.pagesPerSheet = 8;
            this.landscape = true;
            break;
         case num9:
            this.rows = this.columns = 3;
            this.cellHeight = this.pixelHeight / 3.0f;
            this.cellWidth = this.pixelWidth / 3.0f;
            this.pagesPerSheet = 9;
            break;
         case num16:
            this.rows = this.columns = 4;
            this.cellHeight = this.pixelHeight / 4.0f;
            this.cellWidth = this.pixelWidth / 4.0f;
            this.pagesPerSheet = 16;
            break;
         case num1:
         default:
            this.pagesPerSheet = 1;
            break;
      }
   }
   
   /**
    * Used for repeat order: one page index is drawn into each of the sheetCount cells of a single
    * canvas. An unprintable page advances the range and returns true without drawing, so the
    * caller asks again; false comes only when the cursor has no page left.
    */
   boolean printBatch(int sheetCount)
   {
      boolean more = false;
      // In repeat order every cell draws the same pageIndex, so one page fills the sheet.
      int pageIndex = cursor.nextPrintPage();
      if (pageIndex >= 0)
      {
         if (!pageSource.isPagePrintable(pageIndex))
         {
            cursor.advanceRange();
            more = true;
         }
         else
         {
            int bitmapWidth = (int) this.pixelWidth;
            int bitmapHeight = (int) this.pixelHeight;
            
            Canvas canvas = createCanvas(bitmapWidth, bitmapHeight);
            RectF cellRegion = new RectF(0, 0, cellWidth, cellHeight);
            for (int iSheet = 0; iSheet < sheetCount; iSheet++)
            {
               // position in page
               PointF cellOffset = computeCellOffset(pixelWidth, pixelHeight, rows, columns, iSheet);
               
               // set cell region
               canvas.save();
               canvas.translate(cellOffset.x, cellOffset.y);
               canvas.clipRect(cellRegion);
               
               more = pageSource.drawPage(canvas, pageIndex, pageBuffer);
               
               canvas.restore();
            }
            
            finishCanvas(canvas, pixelWidth, pixelHeight);
            
            // prepare for next sheet
            endPage();
            // Here onSheetDone is called once per sheet, whereas printSheet calls it after every
            // cell.
            pageSource.onSheetDone();
            more = true;
         }
      }
      return more;
   }
   
   public boolean printUntilCancel(PrintMonitor monitor)
   {
      failed = false;
      // printNext runs before the cancel check, so one more sheet is printed after cancellation is
      // requested; finish runs either way.
      while (printNext() && (monitor == null || !monitor.isCancelled()))
         ;
      finish();
      return !failed;
   }
   
   boolean prepare(PrintSettings settings)
   {
      return true;
   }
   
   public boolean print(PrintSettings settings, PrintMonitor monitor)
   {
      boolean more = false;
      int startProgress = 0;
      if (monitor != null)
      {
         startProgress = monitor.getProgress();
         startProgress++;
         monitor.setProgress(startProgress);
      }
      boolean inited = initialize(settings);
      if (inited)
      {
         // Progress runs from startProgress toward 98: a start of 0 becomes 1 with delta 97, and a
         // scale of 0.5 gives 1 + 48.5, truncated to 49.
         float deltaProgress = 100 - 2 - startProgress;
         failed = false;
         while (printNext())
         {
            // Without a monitor the loop simply prints every sheet.
            if (monitor == null)
               continue;
            if (monitor.isCancelled())
               break;
            
            float curPageRate = getScale();
            int currentProgress = (int) (startProgress + curPageRate
                  * deltaProgress);
            monitor.setProgress(currentProgress);
         }
         
         finish();
         return !failed;
      }
      // Returns false when initialization or printing fails. A cancelled run still returns true.
      return more;
   }
   
   void beforeFinish()
   {
   }
   
   protected void adjustForOrientation(PagesNum pagesNum)
   {
      // Two, six and eight pages per sheet get landscape paper, and four, nine and sixteen get
      // portrait, with width and height swapped when needed; one page per sheet keeps the paper as
      // given. This must run before the pixel sizes are computed.
      boolean landscapePaper = (paperWidth > paperHeight);
      switch (pagesNum)
      {
         case num2:
         case num6:
         case num8:
            if (paperWidth < paperHeight)
               swapPaperSize();
            break;
         case num4:
         case num9:
         case num16:
            if (landscapePaper)
               swapPaperSize();
            break;
         default:
            break;
      }
   }
   
   /**
    * Called after all cells are drawn, so the grid lines lie over the page content.
    */
   protected boolean finishCanvas(Canvas canvas, float pageWidth, float pageHeight)
   {
      drawGrid(canvas, pageWidth, pageHeight);
      return true;
   }
   
   public boolean initialize(PrintSettings settings)
   {
      boolean ready;
      // The cursor must accept the settings first; if it refuses, nothing else is read and false
      // is returned.
      ready = cursor.setPrintSettings(settings);
      if (ready)
      {
         this.request = settings;
         try
         {
            drawGrid = settings.isDrawGrid();
            this.outPages = settings.getPagesType();
            
            this.paperWidth = settings.getPaperWidth();
            this.paperHeight = settings.getPaperHeight();

            this.order = settings.getOrder();
            this.pageNo = settings.getPageNo();

            this.copies = settings.getCopies();
            
            this.allPages = settings.getRange() == PrintOutRange.wdPrintAllDocument;
            if (allPages)
              pageBuffer = new float[1];
            adjustForOrientation(settings.getPagesPerSheet());
            
            // Paper points are converted at a fixed 96 dpi and truncated to whole pixels,
            // independent of computeDpi.
            pixelWidth = (int) MetricUtility.points2Pixels(paperWidth, 96);
            pixelHeight = (int) MetricUtility.points2Pixels(paperHeight, 96);

            // compute cell dimension
            setSheetLayout(settings.getPagesPerSheet());
            
         }
         catch (RemoteException ex)
         {
            // A RemoteException stops initialization before the page source and prepare run.
            ex.printStackTrace();
            return false;
         }
         
         // The page source is initialized after the layout fields are set, and prepare runs last;
         // its result becomes the result of initialize.
         pageSource.initialize(request);
         ready = prepare(settings);
      }
      return ready;
   }
   
   /**
    * Generate next printed page
    * @return false if there is no more page
    */
   public boolean printNext()
   {
      boolean more;
      try
      {
         // The branch follows the pages-per-sheet value, read again from the settings on every
         // call; a RemoteException here marks the run failed and stops it.
         if (request.getPagesPerSheet() == PagesNum.num1)
            more = printSingle();
         else
            more = printSheet();
      } catch (RemoteException e)
      {
         e.printStackTrace();
         failed = true;
         more = false;
      }
      return more;
   }
   
   public float getScale()
   {
      // For a page range the result is the printed count over the total, so 3 of 12 gives 0.25.
      float result = 0.0f;
      if (allPages)
         result = pageBuffer[0];
      else
      {
         int totalPages = cursor.getTotalPages();
         int currentPage = cursor.getPrintedCount();
         result = currentPage / (float) totalPages;
      }
      return result;
   }
   
   public boolean printAll()
   {
      failed = false;
      while (printNext())
         ;
      finish();
      return !failed;
   }
   
   public PageSource getPageSource()
   {
      return pageSource;
   }
   
   int getPageCount()
   {
      return cursor.getTotalPages();
   }
   
   boolean isSingleSheet()
   {
      return this.pagesPerSheet == 1;
   }
   
   protected boolean printSingle()
   {
      boolean more = false;
      
      int pageIndex = cursor.nextPrintPage();
      if (pageIndex >= 0)
      {
         // An unprintable page is skipped and true is returned, so the next call moves on.
         if (!pageSource.isPagePrintable(pageIndex))
         {
            cursor.advanceRange();
            more = true;
         }
         else
         {
            SizeF originalPageSize = pageSource.getPageSize(pageIndex);
            // A page wider than tall gets a canvas with the pixel width and height swapped, so it
            // is drawn upright on a canvas of its own orientation.
            final boolean landscape = (originalPageSize.width > originalPageSize.height);
            Canvas canvas = createCanvas((int) (landscape ? pixelHeight : pixelWidth),
                  (int) (landscape ? pixelWidth : pixelHeight));
            pageSource.drawPage(canvas, pageIndex, pageBuffer);
            
            // prepare for next sheet
            endPage();
            pageSource.onSheetDone();
            more = true;
         }
      }
      
      return more;
   }
   
   protected boolean printSheet()
   {
      boolean more = false;
      // Repeat order goes through printBatch; every other order fills the cells with consecutive
      // printable pages.
      if (order == PrintOrder.repeat)
      {
         more = printBatch(pagesPerSheet);
      }
      else
      {
         float pageWidth = pixelWidth;
         float pageHeight = pixelHeight;
         int bitmapWidth = (int) pageWidth;
         int bitmapHeight = (int) pageHeight;
         RectF cellRegion = new RectF(0, 0, cellWidth, cellHeight);
         
         // The canvas is created only once a first page is found, so a call that finds no page
         // produces no sheet and no endPage.
         Canvas canvas = null;
         
         int iSheet = 0;
         for (iSheet = 0; iSheet < pagesPerSheet; iSheet++)
         {
            int pageIndex = cursor.nextPrintPage();
            if (pageIndex < 0) // no more page
               break;
            
            // next printable page
            while (!pageSource.isPagePrintable(pageIndex))
            {
               // Unprintable pages are skipped inside the cell loop, so they leave no empty cells.
               cursor.advanceRange();
               pageIndex = cursor.nextPrintPage();
               if (pageIndex < 0)
                  break;
            }
            
            // stop
            if (pageIndex < 0)
               break;
            else if (canvas == null)
               canvas = createCanvas(bitmapWidth, bitmapHeight);
            
            // cell location in page
            PointF cellOffset = computeCellOffset(pageWidth, pageHeight, rows, columns, iSheet);
            
            // set cell region
            canvas.save();
            canvas.translate(cellOffset.x, cellOffset.y);
            canvas.clipRect(cellRegion);
            // draw page cell
            pageSource.drawPage(canvas, pageIndex, pageBuffer);
            
            pageSource.onSheetDone();
            canvas.restore();
         }
         
         if (iSheet > 0)
         {
            // draw the grid over the sheet
            finishCanvas(canvas, pageWidth, pageHeight);
            endPage();
         }
         
         // True only when every cell was filled. With 10 pages at 4 per sheet the sheets hold 4, 4
         // and 2, and the third call returns false; with exactly 8 pages a third call draws
         // nothing and returns false.
         more = iSheet == pagesPerSheet;
      }
      return more;
   }
   
   void swapPaperSize()
   {
      float temp = paperWidth;
      paperWidth = paperHeight;
      paperHeight = temp;
   }
   
   void onPrintEnd()
   {
   }
   
   /**
    * Unlike release, which only closes the page source, this runs beforeFinish first.
    */
   public boolean finish()
   {
      // Runs once after the last sheet: the PNG printers repeat their page list there for copies.
      beforeFinish();
      if (pageSource != null)
         pageSource.close();
      return true;
   }
   
   public void release()
   {
      if (pageSource != null)
         pageSource.close();
   }
}
