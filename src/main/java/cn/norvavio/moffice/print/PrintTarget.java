/*
 * Contract for output writers: open a file path, take each page bitmap with its size and
 * orientation, then close.
 */
package cn.norvavio.moffice.print;

import android.graphics.Bitmap;

public interface PrintTarget
{
   boolean open(String filePath);
   
   void close();
   
   void onFinish();
   
   boolean writePage(Bitmap bitmap, int pageWidth, int pageHeight, boolean landscape);
   
   public final static String[] FORMATS = new String[]
   {
           "ps",
           "pdf",
   };
}
