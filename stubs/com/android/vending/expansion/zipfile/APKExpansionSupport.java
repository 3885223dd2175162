/*
 * Small replacement for the APK expansion zip library, which is not served here. It opens the
 * expansion files where Android puts them, <external storage>/Android/obb/<package>/ as
 * main.<version>.<package>.obb and patch.<version>.<package>.obb, with java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class APKExpansionSupport {

    private APKExpansionSupport() {
    }

    /** Null when neither file is there. */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion,
            int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        List<File> files = new ArrayList<>();
        // The patch file comes first, so that its entries take the place of the main file's.
        for (String name : new String[] {"patch." + patchVersion, "main." + mainVersion}) {
            File file = new File(dir, name + "." + packageName + ".obb");
            if (file.isFile()) {
                files.add(file);
            }
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
