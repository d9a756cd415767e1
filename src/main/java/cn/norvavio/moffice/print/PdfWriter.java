/*
 * Writes a PDF file incrementally. open truncates the file and writes the header, and each
 * writeImage appends one JPEG image object. close then writes the catalog, the page tree, one page
 * object plus content stream per image, the cross-reference table and the trailer. Every object is
 * preceded by recordObjectOffset, so the shared counter and offset list stay in step with the
 * xref. Images take object numbers 1 to N, which lets page i refer to image object i directly.
 */
package cn.norvavio.moffice.print;

import android.graphics.Bitmap;
import android.graphics.Point;

import cn.norvavio.moffice.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Minimal pdf file writer, only support bitmap mode. <p>
 * 
 * typical usage: <p>
 *	pdfWriter.open(path);<br>
 *	for (each page) {
 *		pdfWriter.writeImage(bitmap); }<br>
 *	pdfWriter.close(); <p>
 * 
 * The file is kept open during writing in order to reduce memory usage.<br>
 * The disk usage is nearly the same as the adding of all bitmaps converted
 * to JPEG.<br>
 */
public class PdfWriter
{
   /**
    * Number of the most recently started object; numbering starts at 1 after a reset.
    */
   private int objectCount = 0;
   /**
    * Byte position of the xref keyword, written after startxref in the trailer.
    */
   private long xrefOffset = 0;
   /**
    * Set to the number of image objects when writeDocument starts; it stays zero while images are
    * being added.
    */
   private int pageCount = 0;
   
   final private String imageDictTemplate = 
      "<<\n"+
      "/Length %d\n"+
      "/Type /XObject\n"+
      "/Subtype /Image\n"+
      "/Name /Im%d\n"+
      "/Width %d\n"+
      "/Height %d\n"+
      "/BitsPerComponent 8\n"+
      "/ColorSpace /DeviceRGB\n"+
      "/Filter /DCTDecode >>\n";
   
   /**
    * Entry i holds the file offset of object i+1, in the order the objects were started.
    */
   private ArrayList<Long> objectOffsets = new ArrayList<Long>();
   /**
    * One entry per image, in write order, giving the MediaBox of the matching page.
    */
   private ArrayList<Point> pageSizes = new ArrayList<Point>();
   private RandomAccessFile file = null;
   private StringBuilder kidsBuilder = new StringBuilder();
   
   public PdfWriter()
   {
   }

   /**
    * Writes two consecutive objects, the page dictionary and then its content stream, which is why
    * /Contents refers to objectCount+1. The cm operator scales the image's unit square to pageX by
    * pageY, so the image fills the MediaBox whatever its pixel size.
    */
   private void writePageObject(int pageRef, int pageIndex, int pageX, int pageY)
   {
      try
      {
         // write page dictionary
         recordObjectOffset();
         file.write(String.format(
             "%d 0 obj\n"+
             "<<\n"+
             "/Type /Page\n"+
             "/Parent %d 0 R\n"+
             "/MediaBox [0.0000 0.0000 %d %d]\n"+
             "/Contents %d 0 R\n"+
             "/Resources <<\n"+
             "/XObject <<\n"+
             "/Im%d %d 0 R >>\n"+
             "/ProcSet [/ImageC]\n"+
             ">>\n"+
             ">>\n"+
             "endobj\n"
             , objectCount, pageRef, pageX, pageY, objectCount+1, pageIndex, pageIndex)
             .getBytes());
         
         // write content stream
         recordObjectOffset();
         // The stream is plain ASCII, so its character count equals the byte count written as
         // /Length.
         String stream = String.format("q  %d 0 0 %d 0 0 cm /Im%d Do Q\n", pageX, pageY, pageIndex);
         file.write(String.format(
             "%d 0 obj\n"+
             "<<\n"+
             "/Length %d\n"+
             ">>\n"+
             "stream\n"+
             "%s\n"+
             "endstream\n"+
             "endobj\n", 
             objectCount, stream.length(), stream)
             .getBytes());
      }
      catch (IOException ex) 
      { 
         ex.printStackTrace();
      }
   }
   
   /**
    * With isSwapXY set, a 595x842 request is stored as 842x595.
    */
   private void addPageSize(int pageX, int pageY, boolean isSwapXY)
   {
      if (isSwapXY)
         pageSizes.add(new Point(pageY, pageX));
      else
         pageSizes.add(new Point(pageX, pageY));
   }
   
   /**
    * Returns -1 if the pointer cannot be read, and that value is then recorded as the object's
    * offset.
    */
   private final long currentOffset()
   {
      long offset = -1;
      try
      {
         offset = file.getFilePointer();
      }
      catch (IOException ex) 
      {
         ex.printStackTrace();
      }
      return offset;
   }
   
   /**
    * must be called before writing object into pdf file, 
    * used for generating xref table.
    */
   private final void recordObjectOffset()
   {
      objectCount++;
      objectOffsets.add(currentOffset());
   }
   
   /**
    * Clears counters and lists but keeps the file handle; kidsBuilder is cleared separately in
    * writePages.
    */
   private void reset()
   {
      objectCount = 0;
      xrefOffset = 0;
      pageCount = 0;
      objectOffsets.clear();
      pageSizes.clear();
   }
   
   private void writeHeader()
   {
      try
      {
         reset();
         // The reset before the header restarts object numbering at 1 for every opened file.
         file.write("%PDF-1.5\n%\u5fcf\u5acc\n".getBytes());
      }
      catch (IOException ex) { ex.printStackTrace(); }
   }
   
   private void writeDocument()
   {
      // Numbering for two images: objects 1 and 2 are the images, 3 the catalog, 4 the page tree,
      // 5 and 7 the pages, and 6 and 8 their content streams. The four calls must keep this order,
      // because each one numbers its objects from the objectCount the previous call left.
      pageCount = objectCount;
      writeCatalog();
      writePages();
      writeXref();
      writeTrailer();
   }
   
   private void writeCatalog()
   {
      try
      {
         recordObjectOffset();
         // /Pages points to the next object, the page tree, and OpenAction to the one after it,
         // the first page.
         file.write(String.format(
            "%d 0 obj\n"+
            "<<\n"+
            "/Type /Catalog\n"+
            "/Pages %d 0 R\n"+
            "/PageLayout/OneColumn\n"+
            "/OpenAction[%d 0 R/FitH 10000]\n"+
            ">>\n"+
            "endobj\n", 
            objectCount, objectCount+1, objectCount+2)
            .getBytes());
      }
      catch (IOException ex) { ex.printStackTrace(); }
   }
   
   private void writePages()
   {
      try
      {
         recordObjectOffset();
         int pagesIndex = objectCount;
         // Page objects start right after the page tree and step by two, because each page is
         // followed by its content stream; with two images and the tree at 4, Kids becomes [5 0 R
         // 7 0 R ].
         int pageIndex = objectCount + 1;
         
         // kids array
         kidsBuilder.setLength(0);
         kidsBuilder.append("[");
         for (int iPage = 0; iPage < pageCount; iPage++)
         {
            kidsBuilder.append(pageIndex).append(" 0 R ");
            pageIndex += 2;
         }
         kidsBuilder.append("]");
         
         file.write(String.format(
            "%d 0 obj\n"+
            "<<\n"+
            "/Type /Pages\n"+
            "/Kids %s\n"+
            "/Count %d\n"+
            ">>\n"+
            "endobj\n", 
            objectCount, kidsBuilder, pageCount)
            .getBytes());
         
         for (int iPage = 0; iPage < pageCount; iPage++)
         {
            Point s = pageSizes.get(iPage);
            // Page iPage uses image name and object number iPage+1, matching the numbering
            // writeImage produced.
            writePageObject(pagesIndex, iPage + 1, s.x, s.y);
         }
      }
      catch (IOException ex) { ex.printStackTrace(); }
   }
   
   private void writeXref()
   {
      try
      {
         // The offset is taken before writing, so startxref points at the xref keyword itself.
         xrefOffset = currentOffset();
         // The header count is one more than the recorded objects because of the free entry for
         // object 0, and each entry is padded to 20 bytes with a CRLF ending, as the PDF
         // cross-reference format requires.
         int count = objectOffsets.size();
         
         // header
         file.write(String.format("xref\n0 %d\n", count+1).getBytes());
         
         // free entry of object 0
         file.write(String.format("%010d 65535 f\r\n", 0).getBytes());
         
         // actual offsets
         for (int i = 0; i < count; i++)
            file.write(String.format("%010d 00000 n\r\n", objectOffsets.get(i)).getBytes());
         
      }
      catch (IOException ex) { ex.printStackTrace(); }
   }
   
   private void writeTrailer()
   {
      try
      {
      // /Size also counts object 0, and /Root is pageCount+1 because the catalog is the first
      // object after the N images; the quadrupled percent signs come out as %%EOF.
      file.write(String.format(
            "trailer\n"+
            "<<\n"+
            "/Size %d\n"+
            "/Root %d 0 R\n"+
            ">>\n"+
            "startxref\n"+
            "%d\n"+
            "%%%%EOF",
            objectOffsets.size()+1, pageCount + 1, xrefOffset)
            .getBytes());
      }
      catch (IOException ex) { ex.printStackTrace(); }
   }
   
   /**
    * Does nothing unless open succeeded; the page tree and xref are written only here, so a file
    * that is never closed holds images but no document structure.
    */
   public void close()
   {
      try
      {
         if (this.file != null)
         {
            writeDocument();
            file.close();
            reset();
         }
      }
      catch (IOException ex) { ex.printStackTrace(); }
   }

   public boolean writeImage(Bitmap bitmap, int pageX, int pageY, boolean isSwapXY)
   {
      boolean succ = false;
      try
      {
         if (file != null)
         {
            // The page is fully compressed to JPEG at quality 100 in memory before anything is
            // written, so a failure during compression leaves the file unchanged.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] jpegData = baos.toByteArray();
            
            // Recording here makes this image's object number equal objectCount, which is used in
            // both the obj header and the /Im name.
            recordObjectOffset();
            addPageSize(pageX, pageY, isSwapXY);
   
            // object dict
            file.write(String.format("%d %d obj\n", objectCount, 0).getBytes());
            // image dic
            file.write(String.format(imageDictTemplate, jpegData.length, objectCount,
                  bitmap.getWidth(), bitmap.getHeight()).getBytes());
            // stream data
            file.write("stream\n".getBytes());
            file.write(jpegData);
            file.write("\nendstream\nendobj\n".getBytes());
            succ = true;
         }
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      catch (OutOfMemoryError ex)
      {
         
      }
      // False when no file is open or when an IOException or OutOfMemoryError occurs.
      return succ;
   }
   
   public boolean open(String pdfPath)
   {
      try
      {
         FileUtil.newFile(pdfPath);
         file = new RandomAccessFile(pdfPath, "rw");
         // Truncating drops any earlier content at the path, so offsets start from the header.
         file.setLength(0);
         writeHeader();
         return true;
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
         return false;
      }
   }
}
