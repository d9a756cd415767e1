package cn.norvavio.moffice.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /**
     * Creates the file, and its missing parent directories, if it does not exist yet.
     */
    public static File newFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        file.createNewFile();
        return file;
    }
}
