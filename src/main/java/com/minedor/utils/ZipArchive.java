package com.minedor.utils;

import com.minedor.mobilesales.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip and unzip of exchange packages (.mbsu, .mbsl, .mbsi, .mbse, .coordu, .coordl, .mbsr)
 * and of support archives.
 */
public class ZipArchive {

    private static final int BUFFER_SIZE = 8192;

    private ZipArchive() {
    }

    /**
     * Packs one file into a new zip archive; the entry is named as the file.
     *
     * @param fileName    file to pack
     * @param zipFileName archive to write (replaced if it exists)
     */
    public static void zip(String fileName, String zipFileName) throws IOException {
        zip(fileName, zipFileName, "");
    }

    /**
     * Packs one file into a new zip archive.
     *
     * @param fileName    file to pack
     * @param zipFileName archive to write (replaced if it exists)
     * @param folder      folder inside the archive that holds the entry ("" or null for the root)
     */
    public static void zip(String fileName, String zipFileName, String folder) throws IOException {
        File file = new File(fileName);
        String entryName = file.getName();
        if (folder != null) {
            String prefix = folder.replace('\\', '/');
            while (prefix.startsWith("/")) {
                prefix = prefix.substring(1);
            }
            if (prefix.length() > 0) {
                entryName = prefix.endsWith("/") ? prefix + entryName : prefix + "/" + entryName;
            }
        }

        try (InputStream in = new BufferedInputStream(new FileInputStream(file));
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)))) {
            ZipEntry entry = new ZipEntry(entryName);
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);
            copy(in, out);
            out.closeEntry();
        }
    }

    /**
     * Unpacks an archive into the directory that holds it.
     *
     * @param zipFileName archive to unpack
     * @return path of the first unpacked entry (the package's XML file), or "" when the archive can't be unpacked
     */
    public static String unzip(String zipFileName) {
        File zipFile = new File(zipFileName);
        File directory = zipFile.getAbsoluteFile().getParentFile();
        String first = "";
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            String root = directory.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(directory, entry.getName());
                // refuse entries that would land outside the directory
                if (!target.getCanonicalPath().startsWith(root)) {
                    in.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Can't create directory " + target);
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Can't create directory " + parent);
                    }
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                        copy(in, out);
                    }
                }
                if (first.length() == 0) {
                    first = target.getPath();
                }
                in.closeEntry();
            }
        } catch (Exception e) {
            // a broken archive gives no file to load
            Global.log(e);
            return "";
        }
        return first;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
