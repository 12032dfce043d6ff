/*
 * Zips files from different folders into one archive and unzips it. It then checks that entries
 * keep only their file names, that unzipping a missing archive throws, and that an entry naming a
 * path above the target folder is not written.
 */
package com.linecorp.projectr.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates the parent folders first, so nested names such as in/logs/play.log can be written.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesAreZippedByNameAndUnzipped() throws Exception {
        File save = write("in/save.dat", "level=12");
        File log = write("in/logs/play.log", "x".repeat(2000));
        String zip = new File(folder.getRoot(), "backup.zip").getPath();
        ZipUtil.zip(zip, new String[]{save.getPath(), log.getPath()});

        File out = new File(folder.getRoot(), "out");
        ZipUtil.unzip(zip, out.getPath());
        // Entries are stored by file name alone: in/logs/play.log comes back as out/play.log.
        assertEquals("level=12", read(new File(out, "save.dat")));
        assertEquals("x".repeat(2000), read(new File(out, "play.log")));
        // A missing archive surfaces as an IOException rather than an empty result.
        assertThrows(IOException.class, () -> ZipUtil.unzip(new File(folder.getRoot(), "missing.zip").getPath(), out.getPath()));
    }

    @Test
    public void anEntryThatWouldLandOutsideTheFolderIsSkipped() throws Exception {
        File zip = new File(folder.getRoot(), "evil.zip");
        // Written with the JDK's ZipOutputStream so an entry can be named ../escaped.txt, which
        // would resolve to the temporary root above target.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"../escaped.txt", "data/kept.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        File target = new File(folder.getRoot(), "target");
        ZipUtil.unzip(zip.getPath(), target.getPath());
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        // The other entry is still extracted, keeping its data folder.
        assertEquals("data/kept.txt", read(new File(target, "data/kept.txt")));
    }
}
