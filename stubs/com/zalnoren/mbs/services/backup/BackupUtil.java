/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.mbs.services.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes the files of a folder into one zip stream and back.
 */
public final class BackupUtil {

    private BackupUtil() {
    }

    /**
     * Writes the regular files of the folder that the filter, if any,
     * accepts into the stream as one zip archive. The stream stays open.
     */
    public static void addFiles(File dir, FilenameFilter filter, OutputStream os) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(os);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (filter == null || filter.accept(dir, file.getName()))) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
        }
        zip.finish();
    }

    /**
     * Writes the files of the zip archive in the stream that the filter, if
     * any, accepts into the folder, which is created if needed.
     */
    public static void extractFiles(File dir, FilenameFilter filter, InputStream is) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create folder " + dir);
        }
        ZipInputStream zip = new ZipInputStream(is);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            String name = new File(entry.getName()).getName();
            if (!entry.isDirectory() && (filter == null || filter.accept(dir, name))) {
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    zip.transferTo(out);
                }
            }
        }
    }
}
