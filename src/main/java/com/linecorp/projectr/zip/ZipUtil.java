/*
 * Packs a list of files into one archive and unpacks an archive into a directory, both streaming
 * through a 512-byte buffer. zip stores each file flat under the name after its last '/', and
 * unzip creates the output directory and any missing parents. Before writing, unzip resolves each
 * entry against the canonical output path and skips entries that would land outside it; files that
 * already exist are overwritten. unzip prints failures to the log and then rethrows them.
 */
package com.linecorp.projectr.zip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    static String TAG = "unity";

    static int BUFFER_SIZE = 512;

    public static void zip(String zipFilePath, String[] files) throws IOException {

        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
        try {
            byte data[] = new byte[BUFFER_SIZE];
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    // For "dir/sub/b.txt" the entry is "b.txt"; a path without '/' gives
                    // lastIndexOf -1 and keeps the whole string. Two inputs with the same file
                    // name make putNextEntry throw a ZipException.
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Each input is closed even if its copy fails; the archive stream is closed
                    // last, in the outer finally.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }

    public static void unzip(String zipfile, String outputPath) throws IOException {
        try {
            int size;
            byte[] buffer = new byte[BUFFER_SIZE];

            // The trailing slash makes the concatenation below a child path: "out" plus "a.txt"
            // would otherwise become "outa.txt".
            if(!outputPath.endsWith("/")){
                outputPath= outputPath+"/";
            }

            File outputDir = new File(outputPath);
            if(!outputDir.isDirectory()){
                outputDir.mkdirs();
            }
            // Appending the separator keeps a sibling such as ".../out2" from passing the prefix
            // check for ".../out".
            String canonicalOutputPath = outputDir.getCanonicalPath() + File.separator;
            ZipInputStream zipinputstream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile), BUFFER_SIZE));
            try {
                while (true) {
                    ZipEntry zipentry = zipinputstream.getNextEntry();
                    if (zipentry == null) break;

                    String entryName = zipentry.getName();

                    // For an entry "../x.txt" the canonical path resolves to the output
                    // directory's parent, fails the prefix check below and is skipped.
                    String internalFilePath = outputPath + entryName;
                    File file = new File( internalFilePath );
                    // skip entries that would land outside the output directory
                    if(!file.getCanonicalPath().startsWith(canonicalOutputPath)){
                        continue;
                    }
                    if( zipentry.isDirectory() ){ // if its a directory, create it
                        if(!file.isDirectory()){
                            file.mkdirs();
                        }
                        continue;
                    }

                    File parentFile = file.getParentFile();
                    if(null != parentFile && !parentFile.isDirectory()){
                        parentFile.mkdirs();
                    }

                    // false truncates an existing file instead of appending to it.
                    FileOutputStream fileoutputstream = new FileOutputStream(file, false);
                    BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, BUFFER_SIZE);

                    try {
                        while ((size = zipinputstream.read(buffer, 0, BUFFER_SIZE)) != -1)
                            bufferedoutputstream.write(buffer, 0, size);

                        zipinputstream.closeEntry();
                    }
                    finally {
                        // Runs even when a read fails, so a partly written file is still closed
                        // before the error propagates.
                        bufferedoutputstream.flush();
                        bufferedoutputstream.close();
                    }
                }
            }
            finally {
                zipinputstream.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "Unzip exception", e);
            // Rethrowing after logging means callers still see the failure.
            throw e;
        }
    }
}
