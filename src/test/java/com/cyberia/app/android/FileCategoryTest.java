/*
 * Robolectric tests of the file-category channel. setUp writes a fixed tree of files under
 * external storage and registers the media provider and a video duration, then starts
 * MainActivity. Each test calls the channel as the Dart side would, through Launch.ask. files()
 * decodes a JSON list answer into "name type" strings, so the expected contents and newest-first
 * order can be compared as plain lists.
 */
package com.cyberia.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class FileCategoryTest {
    private static final String CHANNEL = "com.cyberia.app.android.filecategory";
    private final File root = Environment.getExternalStorageDirectory();
    private MainActivity main;
    /**
     * Each file takes the current value and then lowers it. The first file written is 100 s old
     * and the next is 99 s old, so a file written later is always newer.
     */
    private int age = 100;

    /** Writes a file under the storage root, each one newer than the one before. */
    private File file(String path, int size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .png gets a real PNG of size×size pixels that the decoders can read. Any other
            // file gets size zero bytes. So size means the side in pixels for images and the byte
            // count otherwise.
            if (path.endsWith(".png")) Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(new byte[size]);
        }
        file.setLastModified(System.currentTimeMillis() - 1000L * age--);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // Registers MediaProvider under the "media" authority, so the app's media queries resolve
        // to it during the test.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        file("DCIM/small.png", 1);
        file("DCIM/big.png", 300);
        // Attaches a duration of "1234" to the clip's path; video answers then carry that
        // duration.
        ShadowMediaMetadataRetriever.addMetadata(file("Movies/clip.mp4", 5000).getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1234");
        file("Music/song.mp3", 300);
        file("Download/paper.pdf", 300);
        file("Download/letter.docx", 300);
        file("Documents/notes.txt", 300);
        file("Download/pack.zip", 300);
        // A zero-byte file of a known type, used to check that counting skips empty files.
        file("Download/empty.pdf", 0);
        // An extension that maps to no category, so it appears in no list.
        file("Download/unknown.xyz", 300);
        // Outside the usual folders; it is reached only through custom_download_path.
        file("Own/own.pdf", 300);
        main = Launch.launch(new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class), false).get();
    }

    private Launch.Answer ask(String method, Object arguments) {
        return Launch.ask(main, CHANNEL, method, arguments);
    }

    /** The files of a list answer, as "name type" or, for a video, "name type duration". */
    private List<String> files(String method, Object arguments) {
        Launch.Answer answer = ask(method, arguments);
        // The message is the whole answer, so a failure shows the error code and message.
        assertEquals(answer.toString(), "success", answer.kind);
        List<String> files = new ArrayList<>();
        // Launch.GSON reads whole numbers as Integer, so a duration prints as 1234 rather than
        // 1234.0.
        for (Map<?, ?> info : Launch.GSON.<List<Map<?, ?>>>fromJson((String) answer.value, List.class)) {
            files.add(info.get("fileName") + " " + info.get("fileType")
                    + ("video".equals(info.get("fileType")) ? " " + info.get("duration") : ""));
        }
        return files;
    }

    private static List<String> folders(String... folders) {
        return new ArrayList<>(Arrays.asList(folders));
    }

    private static Map<String, Object> arguments(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void listsComeFromStorage() {
        // A minimum size of 0 keeps the 1×1 small.png. big.png comes first because it was written
        // later.
        assertEquals(List.of("big.png image", "small.png image"),
                files("picture", arguments("picture_min_size", 0, "picture_paths", folders("/DCIM"))));
        // Passing /DCIM as well still yields only the clip, so the pictures there are not taken as
        // videos.
        assertEquals(List.of("clip.mp4 video 1234"),
                files("video", arguments("picture_min_size", 100, "picture_paths", folders("/Movies", "/DCIM"))));
        // For audio, doc and other, the arguments are a bare folder list, not a map.
        assertEquals(List.of("song.mp3 audio"), files("audio", folders("/")));
        // Written in the order paper, letter, notes, empty, so newest-first gives empty, notes,
        // letter, paper.
        assertEquals(List.of("empty.pdf doc", "notes.txt doc", "letter.docx doc", "paper.pdf doc"),
                files("doc", folders("/Download", "/Documents")));
        assertEquals(List.of("pack.zip other"), files("other", folders("/")));
    }

    @Test
    public void sizeFilterAndTypeByMime() {
        // With 100, the 1×1 small.png is dropped and the 300×300 big.png stays.
        assertEquals(List.of("big.png image"),
                files("picture", arguments("picture_min_size", 100, "picture_paths", folders("/DCIM"))));
        // Every file with a category appears, newest first: own.pdf was written last and small.png
        // first. unknown.xyz is absent, and pack.zip is typed other.
        assertEquals(List.of("own.pdf doc", "empty.pdf doc", "pack.zip other", "notes.txt doc", "letter.docx doc",
                        "paper.pdf doc", "song.mp3 audio", "clip.mp4 video 1234", "big.png image", "small.png image"),
                files("all", folders("/")));
    }

    @Test
    public void docTypeSelectsFilesUnderDocFolders() {
        // Without a custom path, only files under the document folders are searched, so own.pdf is
        // missing.
        assertEquals(List.of("letter.docx word"), files("docas", arguments("doc_Type", "word")));
        // With "all", each document keeps its own subtype, and notes.txt falls into other.
        assertEquals(List.of("empty.pdf pdf", "notes.txt other", "letter.docx word", "paper.pdf pdf"),
                files("docas", arguments("doc_Type", "all")));
        // custom_download_path adds the Own folder, and its newest file, own.pdf, leads the list.
        assertEquals(List.of("own.pdf pdf", "empty.pdf pdf", "paper.pdf pdf"), files("docas",
                arguments("doc_Type", "pdf", "custom_download_path", new File(root, "Own").getPath())));
    }

    @Test
    public void countAndScan() {
        // Known types of more than 0 bytes: not empty.pdf, not unknown.xyz.
        assertEquals("success 9", ask("file_count", folders("/")).toString());
        // A scan answers with an empty string and hands the path to the media scanner, which the
        // next line checks.
        assertEquals("success \"\"", ask("scan", folders("/DCIM/big.png")).toString());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(root, "DCIM/big.png").getPath()));
    }

    @Test
    public void failuresAnswerErrorOrNotImplemented() {
        // Leaving out picture_min_size gives error code -1. Only the first 8 characters are
        // compared, because the message after the code can vary.
        assertEquals("error -1", ask("picture", arguments("picture_paths", folders("/DCIM"))).toString().substring(0, 8));
        assertEquals("notImplemented", ask("nope", null).toString());
    }

    @Test
    public void thumbnailsAreJpegOfTheAskedSize() {
        // Lets BitmapFactory and MediaMetadataRetriever decode, so both thumbnails can be
        // produced.
        Launch.playDecoders();
        for (String path : new String[]{"DCIM/big.png", "Movies/clip.mp4"}) {
            String type = path.endsWith(".png") ? "image" : "video";
            Launch.Answer answer = ask("load_thumbnail", arguments("thumbnail_file",
                    "{\"filePath\":\"" + new File(root, path) + "\",\"fileType\":\"" + type + "\"}",
                    "thumbnail_width", 40, "thumbnail_height", 30));
            assertEquals(path, "success", answer.kind);
            byte[] jpeg = (byte[]) answer.value;
            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            // The 300×300 PNG and the 320×240 video frame must both come back as JPEG at exactly
            // the asked 40×30.
            assertEquals(jpeg.length + " bytes (JPEG) 40x30", Launch.describe(jpeg) + " " + options.outWidth + "x" + options.outHeight);
        }
    }
}
