/*
 * Saves each rendered sheet of the inherited bitmap as a PNG file when the page ends and collects
 * the absolute paths, which printToFiles returns. Before printing, prepare resets the path list
 * and counter and picks an output directory from the settings. beforeFinish then repeats the path
 * list for extra copies.
 */
package cn.norvavio.moffice.print;

import android.graphics.Bitmap;
import android.os.RemoteException;

import cn.norvavio.core.runtime.Platform;
import cn.norvavio.moffice.service.base.print.PrintSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PngPrinter extends BitmapPrinter
{
   private int pageIndex = 0;
   private List<String> pagePaths;
   private String outputDir;
   
   private static final String PNG_EXTENSION = ".png";
   
   public PngPrinter(PageSource pageSource)
   {
      super(pageSource);
   }
   
   private void savePage(Bitmap bitmap)
   {
      // The list is created on the first saved page, so printToFiles returns null when
      // initialization fails or no page is saved.
      if (pagePaths == null)
      {
         pagePaths = new ArrayList<String>();
      }
      File pageFile;
      if (outputDir == null)
      {
         pageFile = Platform.createTempFile("page_" + pageIndex + "_", PNG_EXTENSION);
      }
      else
      {
         // Names take the form dir/page_0_.png; the counter rises even when the write fails, so
         // saved names can skip numbers.
         pageFile = new File(outputDir + "page_" + pageIndex + "_" + PNG_EXTENSION);
      }
      pageIndex++;
      try
      {
         OutputStream stream = new FileOutputStream(pageFile);
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
         stream.close();
         // Recycling here makes BitmapPrinter.createCanvas allocate a fresh bitmap for the next
         // sheet.
         bitmap.recycle();
         pagePaths.add(pageFile.getAbsolutePath());
      }
      catch (FileNotFoundException ex)
      {
         ex.printStackTrace();
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
   }
   
   public List<String> printToFiles(PrintSettings settings, PrintMonitor monitor)
   {
      if (super.initialize(settings))
      {
         super.printAll();
      }
      return pagePaths;
   }
   
   @Override
   protected boolean prepare(PrintSettings settings)
   {
      pagePaths = null;
      pageIndex = 0;
      outputDir = null;
      try
      {
         if (settings.hasOutputPath())
         {
            File outputFile = new File(settings.getOutputPath());
            // If the path is not a writable directory, outputDir stays null and temp files are used.
            if (outputFile.isDirectory() && outputFile.canWrite())
            {
               outputDir = outputFile.getAbsolutePath();
               // The trailing separator lets savePage append the file name directly.
               if (!outputDir.endsWith(File.separator))
                  outputDir += File.separator;
            }
         }
         else
         {
            outputDir = null;
         }
      }
      catch (RemoteException ex)
      {
         ex.printStackTrace();
         // Reading the output path can throw RemoteException; initialize then returns this false.
         return false;
      }
      return true;
   }
   
   @Override
   void endPage()
   {
      // The canvas is restored before the bitmap is written out.
      super.endPage();
      if (bitmap != null)
         savePage(bitmap);
   }
   
   @Override
   protected void beforeFinish()
   {
      if (pagePaths != null && pagePaths.size() >= 1)
      {
         if (this.copies > 1)
         {
            // repeat the page list once for every further copy
            List<String> temp = new ArrayList<String>();
            temp.addAll(pagePaths);
            // With 3 saved pages and copies 3, the list grows to 9 paths, the same 3 files three
            // times; no extra files are written.
            for (int copyIndex = 1; copyIndex < this.copies; copyIndex++)
               pagePaths.addAll(temp);
         }
      }
   }
}
