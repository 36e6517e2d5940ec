/*
 * Checks AudioCacheMap under Robolectric, using real files in the application cache directory. The
 * tests cover merging two maps, the size limit that deletes the oldest downloads, the listener
 * told about each deletion attempt, and writing a map to a named file and reading it back. Each
 * test builds its own map with a limit of 1024, so no state carries from one test to the next.
 */
package com.RaldaRa.HusamAlrassam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates a zero-filled file of the given size in the app cache directory and returns its
     * path, so the size checks have real bytes to count.
     */
    private String file(final String name, final int bytes) throws IOException {
        final File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), new byte[bytes]);
        return file.getPath();
    }

    /**
     * Marks an item as a finished download by setting its path first and then its downloaded flag.
     */
    private static void download(final AudioCacheMap map, final String uri, final String path) {
        map.setPath(uri, path);
        map.setDownloaded(uri, true);
    }

    @Test
    public void mergeAddsOnlyTheItemsThisMapLacks() {
        final AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setPath("both", "mine");
        final AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setPath("both", "theirs");
        other.setPath("theirs", "theirs");

        // Both maps hold "both", so merge must keep this map's "mine" and copy only the key this
        // map lacks.
        map.merge(other);

        assertEquals("mine", map.getPath("both"));
        assertEquals("theirs", map.getPath("theirs"));
    }

    @Test
    public void sizeLimitDeletesTheOldestDownloadsButNeverTheNewest() throws IOException {
        final AudioCacheMap map = new AudioCacheMap(1024, null);
        download(map, "a", file("a", 400));
        download(map, "b", file("b", 400));
        // Downloading a again with its own path makes it the newest, which leaves b as the oldest.
        download(map, "a", map.getPath("a"));
        // Three 400-byte files make 1200 bytes, over the 1024 limit; dropping only the oldest, b,
        // leaves 800, which fits.
        download(map, "c", file("c", 400));

        assertTrue(map.isCached("a"));
        assertFalse(map.isCached("b"));
        // Eviction removes the file on disk, not just the cached flag.
        assertFalse(new File(map.getPath("b")).exists());
        assertTrue(map.isCached("c"));

        // A single 2000-byte file is over the limit by itself; a and c are evicted, yet the newest
        // item stays cached.
        download(map, "big", file("big", 2000));
        assertTrue(map.isCached("big"));
        assertFalse(map.isCached("a") || map.isCached("c"));
    }

    @Test
    public void aFailedDeleteIsReportedAndTheItemStaysCached() throws IOException {
        final List<String> reports = new ArrayList<>();
        // The listener receives each deletion attempt with its uri, its path and whether the file
        // was removed.
        final AudioCacheMap map = new AudioCacheMap(1024,
                (uri, path, deleted) -> reports.add(uri + " " + deleted));
        final File directory = new File(context.getCacheDir(), "dir");
        directory.mkdirs();
        // The directory holds a file, and the assertions below expect deleting its path to fail.
        Files.write(new File(directory, "inside").toPath(), new byte[2000]);
        download(map, "dir", directory.getPath());
        // Adding 2000 more bytes pushes the total over 1024 and makes dir the oldest download to
        // evict.
        download(map, "a", file("a", 2000));

        // Only dir is reported, with false, and because its delete failed it stays cached; the new
        // item a is never offered for eviction.
        assertEquals(List.of("dir false"), reports);
        assertTrue(map.isCached("dir"));
    }

    @Test
    public void writeAndReadKeepEveryItem() throws IOException {
        final AudioCacheMap map = new AudioCacheMap(1024, null);
        // Item a has a path and an in-progress status while item b has only the downloaded flag,
        // so both sets of fields must survive the round trip.
        map.setPath("http://host/a.mp3", "/sdcard/AudioCache/a.mp3");
        map.setProgressAndStatus("http://host/a.mp3", 55, CacheItem.Status.DOWNLOADING);
        map.setDownloaded("http://host/b.mp3", true);
        map.write(context, "map");

        final AudioCacheMap read = new AudioCacheMap(1024, null);
        read.read(context, "map");

        final CacheItem a = read.getItem("http://host/a.mp3");
        assertEquals("/sdcard/AudioCache/a.mp3", a.path);
        assertEquals(CacheItem.Status.DOWNLOADING, a.status);
        assertEquals(55, a.progress);
        assertFalse(a.downloaded);
        assertTrue(read.isCached("http://host/b.mp3"));
    }

    @Test
    public void readingAMissingOrBrokenFileFails() throws IOException {
        final AudioCacheMap map = new AudioCacheMap(1024, null);
        try {
            // A name with no file behind it must throw FileNotFoundException specifically.
            map.read(context, "missing");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Writes a five-field tab-separated line whose status field is not a status name; reading
        // it must throw an IOException.
        Files.write(context.getFileStreamPath("broken").toPath(), "uri\tpath\tGONE\t0\tfalse\n".getBytes());
        try {
            map.read(context, "broken");
            fail();
        } catch (IOException expected) {
        }
    }
}
