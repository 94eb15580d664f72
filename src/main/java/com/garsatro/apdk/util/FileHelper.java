/*
 * Copies a file's bytes to another path through an 8 KB buffer, creating the destination's folders
 * first.
 */
package com.garsatro.apdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File utilities.
 */
public class FileHelper {

    /**
     * Copies the bytes of src into dst, replacing dst; dst's folders are made when missing.
     */
    public static void copyFileUsingStream(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        // A destination given as a bare name has no parent path, so no folders are made for it.
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each write passes
            // only the bytes actually read.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            // The finally block closes whichever streams were opened, also when opening or copying
            // throws.
            if (is != null) is.close();
            if (os != null) os.close();
        }
    }
}
