/*
 * Builds small zip, tar, tar.gz and gzip files in a temporary folder and reads them back through
 * FileEntries using scheme-prefixed paths. The tests check both folder listings and entry
 * contents. A path is the scheme, "://", the archive's file path and, optionally, ":" or "/"
 * followed by an entry name; the tar.gz checks use both separators.
 */
package ccc71.archive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.start.Host;

/**
 * Files inside zip, tar, tar.gz and gzip archives, reached through the app's file layer by their
 * zip://, tar:// and gzip:// paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void freshSettings() {
        Host.freshSettings(RuntimeEnvironment.getApplication());
    }

    private static String read(FileInfo file) throws IOException {
        // Reads the whole entry in 1 KB chunks until read returns -1, then decodes the bytes as
        // UTF-8. The try block closes the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = file.openInputStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), UTF_8);
    }

    private static String names(FileInfo[] files) {
        // Collects only the entry names, without their archive paths.
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        // Sorting makes the result independent of the order in which the archive layer lists
        // entries, for example "dir,top.txt".
        Arrays.sort(names);
        return String.join(",", names);
    }

    private File tar(String name, boolean gzip, String... entries) throws IOException {
        File file = new File(temp.getRoot(), name);
        OutputStream raw = new FileOutputStream(file);
        // With gzip set, the tar bytes pass through a GZIPOutputStream, which makes a .tar.gz.
        // Closing the tar stream also closes the gzip stream and writes its trailer.
        try (TarOutputStream out = new TarOutputStream(gzip ? new GZIPOutputStream(raw) : raw)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes(UTF_8);
                // Header fields: entry name, size, modification time 0, not a directory, mode
                // 0644. The size must equal the bytes written next.
                out.putNextEntry(new TarEntry(TarHeader.createHeader(entries[i], data.length, 0, false, 0644)));
                out.write(data);
            }
        }
        return file;
    }

    /** A zip's folders and files are listed and read through a zip:// path. */
    @Test
    public void zipEntriesListAndRead() throws IOException {
        File zip = new File(temp.getRoot(), "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // No entry is written for "dir" itself, yet the listing below must still show it,
            // derived from "dir/a.txt".
            for (String[] entry : new String[][]{{"dir/a.txt", "A"}, {"top.txt", "T"}}) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(UTF_8));
            }
        }
        assertEquals("dir,top.txt", names(FileEntries.get("zip://" + zip.getPath()).listFiles()));
        FileInfo a = FileEntries.get("zip://" + zip.getPath() + ":dir/a.txt");
        assertTrue(a.exists());
        assertEquals("A", read(a));
    }

    /** A .tar.gz opens as a tar whose files can be read, a plain .gz as its one file. */
    @Test
    public void tarGzIsATarAndGzIsOneFile() throws IOException {
        File plainTar = tar("backup.tar", false, "a/b.txt", "B");
        File tarGz = tar("backup.tar.gz", true, "a/b.txt", "B", "c.txt", "C");
        assertEquals("B", read(FileEntries.get("tar://" + plainTar.getPath() + ":a/b.txt")));
        // The top level holds the folder "a" and the file "c.txt".
        assertEquals("a,c.txt", names(FileEntries.get("tar://" + tarGz.getPath()).listFiles()));
        assertEquals("B", read(FileEntries.get("tar://" + tarGz.getPath() + ":a/b.txt")));
        // A "/" after the archive path reaches an entry as well as ":" does.
        assertEquals("C", read(FileEntries.get("tar://" + tarGz.getPath() + "/c.txt")));

        File gz = new File(temp.getRoot(), "notes.txt.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("N".getBytes(UTF_8));
        }
        // A plain .gz lists one child, named after the file without ".gz".
        FileInfo[] inside = FileEntries.get("gzip://" + gz.getPath()).listFiles();
        assertEquals("notes.txt", names(inside));
        assertEquals("N", read(inside[0]));
    }
}
