/*
 * Small replacement for the APK expansion zip library's file (see APKExpansionSupport).
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final List<ZipFile> zipFiles = new ArrayList<>();

    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            zipFiles.add(new ZipFile(file));
        }
    }

    /** The entry from the first file that holds it. */
    public InputStream getInputStream(String path) throws IOException {
        for (ZipFile zipFile : zipFiles) {
            ZipEntry entry = zipFile.getEntry(path);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        throw new FileNotFoundException(path + " is in no expansion file");
    }
}
