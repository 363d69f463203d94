/*
 * Packs a folder's regular files into a zip archive and unpacks an archive into a folder, using
 * static methods only. zipFolder walks the tree first and then writes one entry per file, with no
 * directory entries, so empty folders are not stored. unzipFile reads entries in stream order,
 * rejects any entry whose resolved path lands outside the destination folder, and creates parent
 * folders as it goes.
 */
package com.welvitro.virtservercli.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private ZipUtils() { }

    // entries are named by their path from srcDir's own folder on ("project/A/settings.xml"), as unzipFile's callers expect
    public static void zipFolder(String srcDir, String zipFile) throws IOException {
        Path sourcePath = Paths.get(srcDir).toAbsolutePath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(sourcePath)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Path file : files) {
                zipOutputStream.putNextEntry(new ZipEntry(sourcePath.getParent().relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }
    }

    public static void unzipFile(String zipFile, String destDir) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            Path destPath = Paths.get(destDir).normalize();
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // Both sides are normalized before comparing, so an entry such as "../x.xml"
                // resolves above destDir and is rejected with an IOException.
                if (!target.toPath().normalize().startsWith(destPath)) {
                    throw new IOException("Zip entry outside of the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parents are created for every file because archives from zipFolder hold no
                    // directory entries.
                    target.getParentFile().mkdirs();
                    // Files.copy without options throws if the target already exists, so unpacking
                    // over the same files fails.
                    Files.copy(zipInputStream, target.toPath());
                }
            }
        }
    }
}
