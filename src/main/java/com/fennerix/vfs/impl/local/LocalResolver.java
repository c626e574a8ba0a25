/*
 * Adapts java.io.File directories and files to the IFolder and IFile interfaces. resolveFolder
 * wraps a directory without checking that it exists. getFile and getFolder return a wrapper only
 * when the entry exists and is of the matching kind; otherwise they return null. newFile creates
 * any missing directories and an empty file. Streams come straight from FileInputStream and
 * FileOutputStream, so opening write() truncates the file.
 */
package com.fennerix.vfs.impl.local;

import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Folders and files on the local file system.
 */
public class LocalResolver {

    public static IFolder resolveFolder(File dir) {
        return new LocalFolder(dir);
    }

    private static class LocalFolder implements IFolder {

        private final File dir;

        LocalFolder(File dir) {
            this.dir = dir;
        }

        @Override
        public IFile getFile(String name) {
            File f = new File(dir, name);
            return f.isFile() ? new LocalFile(f) : null;
        }

        @Override
        public IFolder getFolder(String name) {
            File f = new File(dir, name);
            return f.isDirectory() ? new LocalFolder(f) : null;
        }

        @Override
        public IFile newFile(String name) throws IOException {
            File f = new File(dir, name);
            // Creating the folder and its parents first lets newFile work on a folder that does
            // not exist yet. createNewFile leaves an existing file as it is, so calling newFile
            // twice does not wipe content.
            Files.createDirectories(dir.toPath());
            f.createNewFile();
            return new LocalFile(f);
        }

        @Override
        public List<IFile> listFiles() {
            List<IFile> files = new ArrayList<>();
            // listFiles gives null when dir is missing or unreadable, and that case yields an
            // empty list. The filter keeps regular files only, so sub folders are never listed.
            File[] list = dir.listFiles(File::isFile);
            if (list != null) {
                for (File f : list) {
                    files.add(new LocalFile(f));
                }
            }
            return files;
        }

        @Override
        public String toString() {
            return dir.toString();
        }
    }

    private static class LocalFile implements IFile {

        private final File file;

        LocalFile(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public InputStream read() throws IOException {
            return new FileInputStream(file);
        }

        @Override
        public OutputStream write() throws IOException {
            return new FileOutputStream(file);
        }

        @Override
        public void delete() throws IOException {
            // deleteIfExists makes deleting a file that is already gone a no-op rather than an
            // error.
            Files.deleteIfExists(file.toPath());
        }

        @Override
        public String toString() {
            return file.toString();
        }
    }
}
