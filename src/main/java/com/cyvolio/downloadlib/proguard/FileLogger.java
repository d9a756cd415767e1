/*
 * Appends formatted log lines and throwable stack traces to dated files on external storage, doing
 * all file I/O on one background handler thread. log formats a line on the caller's thread, checks
 * the priority threshold and the to-file flag from config, and then posts a write. logThrowable
 * posts a stack-trace write. Each write calls resolveLogFile, which chooses an unused roll index
 * on first use and moves to the next file index once the current file reaches the size limit.
 */
package com.cyvolio.downloadlib.proguard;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger {
	/**
	 * SimpleDateFormat is not thread-safe, and formatRecord runs on caller threads, so every use
	 * is synchronized on this instance.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private final DeviceBackupTask config;
	private final Handler handler;

	private File logFile;
	private int rollIndex;
	private int fileIndex;

	public FileLogger(DeviceBackupTask config) {
		this.config = config;

		// One worker thread runs the posted writes in order, so appends never interleave and
		// logFile, rollIndex and fileIndex are touched only from this thread.
		HandlerThread t = new HandlerThread("DownloadLib-XLLog");
		t.start();
		handler = new Handler(t.getLooper());
	}

	private File resolveLogFile() {
		// When storage is not mounted, the current logFile is returned unchanged, which is null
		// before the first successful resolution.
		if ("mounted"
				.equalsIgnoreCase(Environment.getExternalStorageState())) {
			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath() + File.separator + config.logDirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			if (logFile == null) {
				// Pick the first roll index whose file does not exist yet
				while (true) {
					// If the R0 and R1 files for today already exist, rollIndex ends at 2 and the
					// name becomes date.R2.0.extension.
					logFile = new File(dir.getPath()
							+ File.separator
							+ (new SimpleDateFormat("yyyyMMdd")).format(new Date()) + ".R"
							+ rollIndex + ".0." + config.fileExtension);
					if (logFile.exists()) {
						rollIndex++;
						logFile = null;
					} else {
						return logFile;
					}
				}
			}
			// The file rolls when its size is at least maxFileSize, and deleting the new name
			// makes sure the next appends start from an empty file.
			if (fileSize() >= config.maxFileSize) {
				// 当前文件已超过最大值，新建文件
				fileIndex++;
				logFile = new File(dir.getPath()
						+ File.separator
						+ (new SimpleDateFormat("yyyyMMdd")).format(new Date()) + ".R"
						+ rollIndex + "." + fileIndex + "." + config.fileExtension);
				logFile.delete();
			}
			return logFile;
		}
		return logFile;
	}

	private long fileSize() {
		// available() serves as the size, and -1 (no file or a read error) never triggers a roll.
		long size = -1;
		if (logFile != null) {
			try {
				FileInputStream fInputStream = new FileInputStream(logFile);
				size = fInputStream.available();
				fInputStream.close();
			} catch (Exception e) {
			}
		}
		return size;
	}

	/**
	 * Produces "timestamp: record/tag(threadId):\tmsg" followed by CRLF.
	 */
	private static String formatRecord(LogRecord record, String tag, String msg) {
		StringBuilder sb = new StringBuilder();
		synchronized (timestampFormat) {
			sb.append(timestampFormat.format(new Date()));
		}
		sb.append(": ");
		sb.append(record.toString());
		sb.append("/");
		sb.append(tag);
		sb.append("(");
		sb.append(Thread.currentThread().getId());
		sb.append("):\t");
		sb.append(msg).append("\r\n");

		return sb.toString();
	}

	private void writeRecord(LogRecord record, String tag, String msg) {
		FileWriter writer = null;
		try {
			// A null file from resolveLogFile makes FileWriter throw, and the catch below silently
			// drops the line.
			writer = new FileWriter(resolveLogFile(), true);
			BufferedWriter bufferedWriter = new BufferedWriter(
					writer);
			bufferedWriter.write(msg);
			bufferedWriter.newLine();
			bufferedWriter.close();
			writer.close();
		} catch (Exception e) {
		} finally {
			// This covers the case where an exception skipped the explicit closes above.
			closeQuietly(writer);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	public void log(final LogRecord record, final String tag, final String msg) {
		// The line is formatted, with the caller's thread id, before the threshold check, even
		// when it is then dropped.
		final String line = formatRecord(record, tag, msg);

		if (record.getPriority() >= config.minLevel.getPriority() && config.isLogToFile()) {
			// 级别达到最小阈值，输出到文件
			handler.post(new Runnable() {
				public void run() {
					writeRecord(record, tag, line);
				}
			});
		}
	}

	public void logThrowable(final Throwable throwable) {
		handler.post(new Runnable() {
			public void run() {
				FileWriter writer = null;
				try {
					File file = resolveLogFile();
					if (file == null) {
						return;
					}
					writer = new FileWriter(file, true);
					BufferedWriter bufferedWriter = new BufferedWriter(
							writer);
					PrintWriter printWriter = new PrintWriter(
							bufferedWriter);
					throwable
							.printStackTrace(printWriter);
					bufferedWriter.newLine();
					bufferedWriter.close();
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					closeQuietly(writer);
				}
			}
		});
	}

}
