/*
 * Builds a PDF in one pass at close, from image paths gathered beforehand by Pages.addPage and
 * metadata set through getInfo, so both must be done before close. Every byte goes through write
 * or the image copy, and both advance offset. beginObject records that offset as each object
 * starts, so the xref table can list exact positions. Objects are written in number order, so
 * index k of objectOffsets stands for object k+1. With two images: 1-2 images, 3 catalog, 4 page
 * tree, 5 and 7 pages, 6 and 8 contents, 9 info.
 */
package cn.norvavio.imagetopdf;

import android.graphics.BitmapFactory;

import cn.norvavio.imagetopdf.obj.PDFInfo;
import cn.norvavio.moffice.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF of JPEG images, one image per page, each page as large as its image (one point per
 * pixel). Pages are collected by path and the file is written by close: images 1..N, catalog N+1,
 * page tree N+2, a page and its content stream per image, the info dictionary, xref and trailer.
 */
public class PDFFile {
    private final String path;
    private final PDFInfo info = new PDFInfo();
    private final Pages pages = new Pages();

    private OutputStream out;
    /**
     * Bytes written so far in the current close, which is also the position of the next byte.
     */
    private long offset;
    /**
     * Start offset of each object, in write order.
     */
    private final List<Long> objectOffsets = new ArrayList<Long>();

    /**
     * Creates the file at once, so a path that cannot be written fails here.
     */
    public PDFFile(String path) throws IOException {
        this.path = path;
        FileUtil.newFile(path);
    }

    public PDFInfo getInfo() {
        return info;
    }

    public Pages getPages() {
        return pages;
    }

    public class Pages {
        private final List<String> imagePaths = new ArrayList<String>();

        /**
         * Adds a page showing the JPEG file at imagePath. The file is read when the PDF is closed.
         */
        public void addPage(String imagePath) throws IOException {
            // A missing path or a directory fails here rather than in close; the file's content is
            // not checked.
            if (!new File(imagePath).isFile())
                throw new IOException("no image " + imagePath);
            imagePaths.add(imagePath);
        }
    }

    public void close() throws IOException {
        // Offsets start at zero, so xref entries count from the first header byte.
        out = new BufferedOutputStream(new FileOutputStream(path));
        offset = 0;
        objectOffsets.clear();
        try {
            // The second line is a comment of four bytes above 127, which marks the file as
            // binary.
            write("%PDF-1.5\n%\u00e2\u00e3\u00cf\u00d3\n");
            List<String> images = pages.imagePaths;
            int count = images.size();
            int[][] sizes = new int[count][];
            // Images come first so their sizes are known when the page objects are written.
            for (int i = 0; i < count; i++)
                sizes[i] = writeImage(i + 1, images.get(i));

            int catalog = count + 1;
            int pageTree = count + 2;
            beginObject();
            write(catalog + " 0 obj\n<<\n/Type /Catalog\n/Pages " + pageTree + " 0 R\n");
            if (info.getLocale() != null)
                write("/Lang (" + info.getLocale().toLanguageTag() + ")\n");
            write(">>\nendobj\n");

            StringBuilder kids = new StringBuilder();
            // Page i is object pageTree+1+2i, and its content stream takes the next number; with
            // two images and pageTree 4, the kids are 5 and 7.
            for (int i = 0; i < count; i++)
                kids.append(pageTree + 1 + 2 * i).append(" 0 R ");
            beginObject();
            write(pageTree + " 0 obj\n<<\n/Type /Pages\n/Kids [" + kids + "]\n/Count " + count + "\n>>\nendobj\n");

            for (int i = 0; i < count; i++) {
                int page = pageTree + 1 + 2 * i;
                int w = sizes[i][0];
                int h = sizes[i][1];
                beginObject();
                write(page + " 0 obj\n<<\n/Type /Page\n/Parent " + pageTree + " 0 R\n/MediaBox [0 0 " + w + " " + h + "]\n"
                        + "/Contents " + (page + 1) + " 0 R\n/Resources <<\n/XObject <<\n/Im" + (i + 1) + " " + (i + 1)
                        + " 0 R >>\n/ProcSet [/ImageC]\n>>\n>>\nendobj\n");
                // cm scales the unit square to w by h at the origin, and Do paints the image into
                // it; the stream is ASCII, so its length in chars equals its bytes.
                String stream = "q " + w + " 0 0 " + h + " 0 0 cm /Im" + (i + 1) + " Do Q";
                beginObject();
                write((page + 1) + " 0 obj\n<<\n/Length " + stream.length() + "\n>>\nstream\n" + stream + "\nendstream\nendobj\n");
            }

            // Equals 3*count+3, the last object number.
            int infoObject = pageTree + 1 + 2 * count;
            beginObject();
            write(infoObject + " 0 obj\n<<\n" + info.toDictionary() + ">>\nendobj\n");

            // Taken before the table is written, for startxref.
            long xref = offset;
            // One more than the object count, for the free entry 0.
            write("xref\n0 " + (objectOffsets.size() + 1) + "\n");
            // Each entry is 20 bytes: 10 digits, a space, 5 digits, a space, the keyword, then CR
            // LF.
            write(String.format("%010d 65535 f\r\n", 0));
            for (long objectOffset : objectOffsets)
                write(String.format("%010d 00000 n\r\n", objectOffset));
            write("trailer\n<<\n/Size " + (objectOffsets.size() + 1) + "\n/Root " + catalog + " 0 R\n/Info " + infoObject
                    + " 0 R\n>>\nstartxref\n" + xref + "\n%%EOF\n");
        } finally {
            out.close();
            out = null;
        }
    }

    /**
     * Writes image object number as a DCTDecode XObject and returns its width and height.
     */
    private int[] writeImage(int number, String imagePath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, for width and height; no pixels are decoded.
        options.inJustDecodeBounds = true;
        File file = new File(imagePath);
        InputStream in = new FileInputStream(file);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        beginObject();
        // /Length is the file size, which matches the raw bytes copied below.
        write(number + " 0 obj\n<<\n/Length " + file.length() + "\n/Type /XObject\n/Subtype /Image\n/Name /Im" + number
                + "\n/Width " + options.outWidth + "\n/Height " + options.outHeight
                + "\n/BitsPerComponent 8\n/ColorSpace /DeviceRGB\n/Filter /DCTDecode >>\nstream\n");
        in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // write is bypassed here, so offset is advanced by hand.
                offset += n;
            }
        } finally {
            in.close();
        }
        write("\nendstream\nendobj\n");
        return new int[] {options.outWidth, options.outHeight};
    }

    private void beginObject() {
        // Call this just before an object's header, so that the entry is the object's first byte.
        objectOffsets.add(offset);
    }

    private void write(String text) throws IOException {
        // ISO-8859-1 gives one byte per char up to U+00FF, which keeps offset exact.
        byte[] bytes = text.getBytes("ISO-8859-1");
        out.write(bytes);
        offset += bytes.length;
    }
}
