/*
 * Builds a PDF from page bitmaps. endPage compresses each bitmap into a JPEG temp file and adds it
 * to a PDFFile by path. finish or release closes the PDFFile and only then deletes the temp files,
 * so every listed file stays on disk until the PDF is closed.
 */
package cn.norvavio.moffice.print;

import android.graphics.Bitmap;
import android.os.RemoteException;

import cn.norvavio.core.runtime.Platform;
import cn.norvavio.imagetopdf.PDFFile;
import cn.norvavio.imagetopdf.obj.PDFInfo;
import cn.norvavio.moffice.service.base.print.PrintSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfImagePrinter extends BitmapPrinter {
	PDFFile pdfFile;
	String tempDir = Platform.getTempDirectory();
	List<File> tempFiles = new ArrayList<File>();

	private void deleteTempFiles() {
		for (File f : tempFiles) {
			f.delete();
		}
		tempFiles.clear();
	}

	public PdfImagePrinter(PageSource source) {
		super(source);
	}

	/**
	 * Sets fixed metadata and uses the current time as both the creation and the modification
	 * date; finish calls it again, so the dates match the time of closing.
	 */
	private static void setPdfInfo(PDFFile pdfFile) {
		PDFInfo pdfInfo = pdfFile.getInfo();
		pdfInfo.setLocale(Locale.SIMPLIFIED_CHINESE);
		pdfInfo.setAuthor("wps");
		pdfInfo.setProducer("WPS Office");
		pdfInfo.setCreationDate(new Date());
		pdfInfo.setModData(new Date());
	}

	@Override
	void endPage() {
		super.endPage();
		if (bitmap != null) {
			try {
				File file = File.createTempFile("bitmap_", ".jpg", new File(
						tempDir));
				tempFiles.add(file);
				OutputStream fileOutputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
				fileOutputStream.close();
				pdfFile.getPages().addPage(file.getAbsolutePath());
			} catch (IOException e) {
				// A write error is logged and recorded in failed. The file was already listed, so
				// it is still deleted later.
				e.printStackTrace();
				failed = true;
			}
		}
	}

	@Override
	boolean prepare(PrintSettings settings) {
		try {
			// Failing to get the settings' PDF file only logs; the output PDFFile is still created
			// at the PrintPaths path.
			PdfImagePrinter.setPdfInfo(settings.getPdfFile());
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		pageSource.initialize(settings);
		boolean result = false;
		try {
			String outputPath = PrintPaths.getOutputPath();
			pdfFile = new PDFFile(outputPath);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean finish() {
		if (pdfFile != null) {
			PdfImagePrinter.setPdfInfo(pdfFile);
			try {
				pdfFile.close();
				pdfFile = null;
				deleteTempFiles();
			} catch (IOException e) {
				e.printStackTrace();
				// If closing fails, the temp files are still removed and false is returned without
				// calling the base finish.
				deleteTempFiles();
				return false;
			}
		}
		return super.finish();
	}

	@Override
	public void release() {
		if (pdfFile != null) {
			try {
				pdfFile.close();
				pdfFile = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		deleteTempFiles();
		super.release();
	}
}
