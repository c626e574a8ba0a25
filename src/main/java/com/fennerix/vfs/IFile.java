package com.fennerix.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of a storage area.
 */
public interface IFile {

    String getName();

    InputStream read() throws IOException;

    /** Replaces the content */
    OutputStream write() throws IOException;

    void delete() throws IOException;
}
