/*
 * Gives PrintLayout a white canvas backed by a reusable RGB_565 bitmap for each sheet. endPage
 * restores that canvas, and finish and release recycle the bitmap. Subclasses can read the bitmap
 * field in endPage to store the rendered sheet.
 */
package cn.norvavio.moffice.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Renders each sheet into a bitmap.
 *
 */
public class BitmapPrinter extends PrintLayout
{
   Bitmap bitmap;
   Canvas canvas;
   int bitmapWidth = 0;
   int bitmapHeight = 0;
   
   public BitmapPrinter(PageSource pageSource)
   {
      super(pageSource);
   }
   
   @Override
   Canvas createCanvas(int width, int height)
   {
      // The bitmap is reused only if it is still live and the requested size equals the size
      // stored last time; otherwise a new one is allocated.
      if (bitmap == null || bitmap.isRecycled() || bitmapWidth != width || bitmapHeight != height)
      {
         if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
         float scale = 0.8f;
         // Each OutOfMemoryError shrinks both sides to 80% and retries, so 1000x1400 becomes
         // 800x1120, and the stored size can be smaller than requested.
         while (true)
         {
            try
            {
               bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
               break;
            }
            catch (OutOfMemoryError ex)
            {
               width *= scale;
               height *= scale;
            }
         }
      }
      bitmapWidth = width;
      bitmapHeight = height;
      canvas = new Canvas(bitmap);
      canvas.drawColor(0xFFFFFFFF);
      // This save is balanced by the restore in endPage.
      canvas.save();
      return canvas;
   }
   
   @Override
   void endPage()
   {
      canvas.restore();
   }
   
   @Override
   public boolean finish()
   {
      recycleBitmap();
      return super.finish();
   }
   
   @Override
   public void release()
   {
      recycleBitmap();
      super.release();
   }
   
   protected void recycleBitmap()
   {
      if (bitmap != null)
      {
         bitmap.recycle();
         bitmap = null;
      }
      bitmapWidth = 0;
      bitmapHeight = 0;
      canvas = null;
   }
}
