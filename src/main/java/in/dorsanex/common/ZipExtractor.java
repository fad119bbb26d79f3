/*
 * Extracts every entry of a zip file, either into a destination directory or, in external mode,
 * into freshly named database files on external storage. unzip streams the entries in order and
 * resolves each internal path through resolveEntry so nothing lands outside the destination.
 * Afterwards it may set a static secure flag from the last entry's extension, read through
 * isSecure. Any failure is logged and reported as false; entries already written stay on disk.
 */
package in.dorsanex.common;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    private String zipPath;
    private String destDir;

    /**
     * Path of the last database file written in external mode; shared by all instances.
     */
    public static String dbPath = "";

    private static boolean secure;

    public ZipExtractor(String zipPath, String destinationDir) {
        this.zipPath = zipPath;
        this.destDir = destinationDir;
        ensureDir("");
    }

    private void ensureDir(String pathSuffix) {
        File directory = new File(destDir + pathSuffix);
        if (!directory.isDirectory())
            directory.mkdirs();
    }

    public static boolean isSecure() {
        return secure;
    }

    private File resolveEntry(String entryName) throws IOException {
        File base = new File(destDir).getCanonicalFile();
        // Joined without a separator, so destDir must end with one: "/data/out" + "a.txt" gives
        // "/data/outa.txt", which the check below rejects.
        File target = new File(destDir + entryName).getCanonicalFile();
        String basePath = base.getPath();
        // The added separator stops a sibling such as "/data/outside" from passing the prefix test
        // for "/data/out"; with destDir "/data/out/", entry "../x" resolves to "/data/x" and is
        // rejected.
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(basePath))
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        return target;
    }

    private boolean isSecureName(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            // Splits on dots and checks the last piece: "data.db.secure" gives [data, db, secure]
            // and returns true, while "data.db" returns false.
            String[] nameParts = TextUtils.split(fileName, "\\.");
            if (nameParts != null && nameParts.length > 0) {
                String extn = nameParts[nameParts.length - 1];
                if (extn.equalsIgnoreCase("secure"))
                    return true;
            }
        }
        return false;
    }

    public boolean unzip(boolean external) {
        InputStream zipStream = null;
        String zipName = null;
        try {
            zipStream = new FileInputStream(zipPath);
            ZipInputStream zis = new ZipInputStream(zipStream);
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                zipName = entry.getName();
                Log.v("Decompress", "Unzipping " + zipName);
                if (entry.isDirectory()) {
                    // Called only for its check, which throws before a directory outside destDir
                    // is created.
                    resolveEntry(entry.getName());
                    ensureDir(entry.getName());
                } else {
                    FileOutputStream fileout = null;
                    if (external) {
                        // Each entry goes to a freshly named database file on external storage.
                        dbPath = Environment.getExternalStorageDirectory() + "/"
                                + AppUtils.getAppFolderName() + "/EFFORT_" + System.currentTimeMillis() + ".sqlite";
                        fileout = new FileOutputStream(dbPath);
                    } else {
                        fileout = new FileOutputStream(resolveEntry(entry.getName()));
                    }

                    try {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = zis.read(buffer)) != -1)
                            fileout.write(buffer, 0, n);
                        zis.closeEntry();
                    } finally {
                        // Closed even when reading the entry fails, before the outer catch runs.
                        fileout.close();
                    }
                }
            }
            zis.close();
            // zipName holds the last entry's name, or null for an empty archive, which
            // isSecureName treats as not secure.
            if(AppUtils.isSecureCheckEnabled())
                secure = isSecureName(zipName);

        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }

        return true;
    }
}
