package cn.norvavio.core.runtime;

import java.io.File;
import java.io.IOException;

/**
 * The temporary directory of this process (java.io.tmpdir).
 */
public class Platform {
    public static String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Returns null when the file cannot be created.
     */
    public static File createTempFile(String prefix, String suffix) {
        try {
            return File.createTempFile(prefix, suffix, new File(getTempDirectory()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
