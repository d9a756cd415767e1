/*
 * Draws pages straight onto PDF page canvases from the Android print framework, so no intermediate
 * bitmap is made. createCanvas starts a page and endPage finishes it, and the two must alternate.
 * With the Context constructor, prepare builds the document, and finish writes it to the
 * PrintPaths output path and closes it. With a supplied document, neither finish nor release
 * writes or closes it.
 */
package cn.norvavio.moffice.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.RemoteException;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import cn.norvavio.base.io.MetricUtility;
import cn.norvavio.moffice.service.base.print.PrintSettings;

import java.io.FileOutputStream;
import java.io.IOException;

public class PdfPrinter extends PrintLayout {
	PrintedPdfDocument pdfDocument;
	PdfDocument.Page page;
	/**
	 * Zero-based number given to each new page; every createCanvas increments it and nothing
	 * resets it.
	 */
	int pageNumber = 0;
	Context context;

	/**
	 * 构造实例
	 * 
	 * @param source 页来源
	 * @param document pdf文档
	 */
	public PdfPrinter(PageSource source, PrintedPdfDocument document) {
		super(source); 
		this.pdfDocument = document;
	}
	
	/**
	 * 构造函数
	 * 
	 * @param source 页来源
	 * @param context 用于创建pdf文档
	 */
	public PdfPrinter(PageSource source, Context context) {
		super(source);
		this.context = context;
	}

	/**
	 * Converts the paper size from points to thousandths of an inch. It then walks the ISO A
	 * series from A0 down and returns the first size that is strictly smaller in both dimensions.
	 * For example, 9000 by 12000 mils rejects A0 to A3 and returns A4 (8270 by 11690). Paper at or
	 * below A10 falls back to A4.
	 */
	public static PrintAttributes.MediaSize findMediaSize(float width,
			float height) {
		float widthMils = MetricUtility.Points2Inches(width) * 1000;
		float heightMils = MetricUtility.Points2Inches(height) * 1000;
		PrintAttributes.MediaSize[] sizeArray = new PrintAttributes.MediaSize[] {
				PrintAttributes.MediaSize.ISO_A0,
				PrintAttributes.MediaSize.ISO_A1,
				PrintAttributes.MediaSize.ISO_A2,
				PrintAttributes.MediaSize.ISO_A3,
				PrintAttributes.MediaSize.ISO_A4,
				PrintAttributes.MediaSize.ISO_A5,
				PrintAttributes.MediaSize.ISO_A6,
				PrintAttributes.MediaSize.ISO_A7,
				PrintAttributes.MediaSize.ISO_A8,
				PrintAttributes.MediaSize.ISO_A9,
				PrintAttributes.MediaSize.ISO_A10 };
		for (int i = 0; i < sizeArray.length; i++) {
			if (fitsMediaSize(sizeArray[i], widthMils, heightMils)) {
				return sizeArray[i];
			}
		}
		// A4 is default print size
		return PrintAttributes.MediaSize.ISO_A4;
	}

	private static boolean fitsMediaSize(PrintAttributes.MediaSize size,
			float width, float height) {
		return size.getWidthMils() < width && size.getHeightMils() < height;
	}

	@Override
	Canvas createCanvas(int pixelWidth, int pixelHeight) {
		// The page takes the caller's pixel size. The current page must be finished in endPage
		// before the next startPage.
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pixelWidth, pixelHeight, pageNumber++).create();
		page = pdfDocument.startPage(pageInfo);
		return page.getCanvas();
	}

	PrintedPdfDocument createDocument(PrintSettings settings, Context context) {
		PrintedPdfDocument pdfDocument;
		PrintAttributes printAttributes;
		
		try {
			printAttributes = new PrintAttributes.Builder()
			.setColorMode(settings.isColorPrint() ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME)
			.setMediaSize(findMediaSize(settings.getPaperWidth(), settings.getPaperHeight()))
			.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
			.build();
		} catch (RemoteException e) {
			e.printStackTrace();
			// A remote error returns null, which makes prepare return false.
			return null;
		}
		pdfDocument = new PrintedPdfDocument(context, printAttributes);
		return pdfDocument;
	}

	@Override
	void endPage() {
		// The null check lets endPage run twice, or without a started page, and do nothing.
		if (page != null) {
			pdfDocument.finishPage(page);
			page = null;
		}
	}

	@Override
	boolean prepare(PrintSettings settings) {
		if (pdfDocument == null) {
			pdfDocument = createDocument(settings, context);
		}
		return pdfDocument != null;
	}

	@Override
	public boolean finish() {
		// context is set only by the Context constructor, so a document passed in is left open and
		// unwritten for its owner.
		if (context != null && pdfDocument != null) {
			writeToFile();
			pdfDocument.close();
			pdfDocument = null;
		}
		return super.finish();
	}

	@Override
	public void release() {
		if (context != null && pdfDocument != null) {
			pdfDocument.close();
			pdfDocument = null;
		}
		super.release();
	}

	public PrintedPdfDocument getDocument() {
		return pdfDocument;
	}
	
	public void writeToFile() {
		FileOutputStream fileOutputStream = null;
		try {
			
			try {
				fileOutputStream = new FileOutputStream(PrintPaths.getOutputPath());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// If the output path cannot be fetched, the stream stays null and nothing is written;
			// the stream is closed in the try and again in finally.
			if (fileOutputStream != null && pdfDocument != null) {
				pdfDocument.writeTo(fileOutputStream);
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
