/*
 * Copies one file's bytes into another and replaces the target's content; try-with-resources
 * closes both streams even when the copy fails.
 */
package com.fennerix.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VfsUtil {

    public static void copyFile(IFile from, IFile to) throws IOException {
        try (InputStream is = from.read(); OutputStream os = to.write()) {
            is.transferTo(os);
        }
    }
}
