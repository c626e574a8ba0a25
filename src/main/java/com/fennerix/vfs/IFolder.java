package com.fennerix.vfs;

import java.io.IOException;
import java.util.List;

/**
 * A folder of a storage area.
 */
public interface IFolder {

    /** The file, or null when it does not exist */
    IFile getFile(String name);

    /** The sub folder, or null when it does not exist */
    IFolder getFolder(String name);

    IFile newFile(String name) throws IOException;

    List<IFile> listFiles();
}
