/*
 * Saves each rendered page as a PNG file and keeps the file paths in page order, either in a
 * writable output directory or as temp files. prepare resets the list and picks the directory.
 * endPage saves each page, and beforeFinish repeats the list once per copy.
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

public class PngPrinter2 extends BitmapPrinter {
	private static final String PNG_EXTENSION = ".png";
	private int pageIndex = 0;
	private List<String> pageFiles;
	private String outputDir;// 图片文件夹目录

	public PngPrinter2(PageSource source) {
		super(source);
	}

	/**
	 * Files are named page_<index>_.png. The index advances even when writing fails, so that
	 * page's number is skipped and no path is added. The bitmap is recycled only after a
	 * successful write and cannot be drawn afterwards.
	 */
	private void savePage(Bitmap bitmap) {
		if (pageFiles == null) {
			pageFiles = new ArrayList<String>();
		}
		String fileName = null;
		File file = null;
		if (outputDir == null) {
			file = Platform.createTempFile("page_" + pageIndex + "_",
					PNG_EXTENSION);
		} else {
			fileName = outputDir + "page_" + pageIndex + "_" + PNG_EXTENSION;
			file = new File(fileName);
		}
		pageIndex++;
		try {
			OutputStream outputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			outputStream.close();
			bitmap.recycle();
			pageFiles.add(file.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	void endPage() {
		super.endPage();
		if (bitmap != null) {
			savePage(bitmap);
		}
	}

	@Override
	protected void beforeFinish() {
		// 按打印份数重复页文件列表
		if (pageFiles != null && pageFiles.size() >= 1 && copies > 1) {
			// Snapshotting the pages first means each pass appends only the original pages; for
			// example, two pages and three copies give p1, p2, p1, p2, p1, p2.
			List<String> copiesList = new ArrayList<String>();
			copiesList.addAll(pageFiles);
			for (int j = 1; j < copies; ++j) {
				pageFiles.addAll(copiesList);
			}
		}
	}
	
	@Override
	protected boolean prepare(PrintSettings settings) {
		pageFiles = null;
		pageIndex = 0;
		boolean result = true;
		try {
			if (settings.isOutputToDirectory()) {
				outputDir = null;
				File outputFile = new File(settings.getOutputPath());
				// A path that is not a writable directory leaves outputDir null, so pages go to
				// temp files instead.
				if (outputFile.isDirectory() && outputFile.canWrite()) {
					outputDir = outputFile.getAbsolutePath();
					if (!outputDir.endsWith(File.separator)) {
						outputDir += File.separator;
					}
				}
			} else {
				outputDir = null;
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Null when no page has been saved since prepare.
	 */
	public List<String> getPageFiles() {
		return pageFiles;
	}

}
