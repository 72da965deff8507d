/*
 * Drives MediaUploader against a TestServer. Each test starts the server, signs up and creates a
 * product album through ApiClient, then uploads photos and checks the album held in the server's
 * state. One test downloads the uploaded photo again with FileDownloader and compares the bytes.
 * The other holds the first photo's media call at the server so it can cancel the run mid-upload
 * and start another. The listener pushes each run's result list into a blocking queue, which the
 * test thread polls with a 10-second limit. tearDown stops the server that each test started.
 */
package com.torletro.you.utility;

import static com.torletro.you.TestServer.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.stubs.server.Module;
import com.torletro.stubs.server.Server;
import com.torletro.you.TestServer;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.utility.MediaUploadListener.UploadResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaUploaderTest {
    /**
     * Set by startWithAlbum; tearDown expects every test to have called it.
     */
    Server server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadedPhotoDownloadsAgainByteForByte() throws Exception {
        String albumId = startWithAlbum();
        // 100000 random bytes from a fixed seed, so the data is the same each run and any
        // truncated or altered download shows in the byte comparison.
        byte[] photo = new byte[100000];
        new Random(7).nextBytes(photo);
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), photo);

        final BlockingQueue<List<UploadResult>> done = new ArrayBlockingQueue<>(1);
        MediaUploader uploader = uploader(done);
        uploader.addImage(albumId, new ImageItem(file.getName(), file.getPath()), null, null, null, "0");
        uploader.startUpload();
        // poll gives null after 10 seconds without a result, so a stalled upload fails here
        // instead of hanging.
        UploadResult result = done.poll(10, TimeUnit.SECONDS).get(0);
        assertEquals("Photo", result.type);
        assertEquals(1, server.state.albums.get(albumId).media.size());

        final BlockingQueue<Boolean> fetched = new ArrayBlockingQueue<>(1);
        File copy = new File(file.getPath() + ".copy");
        new FileDownloader().download(result.media.getLocalInfo().url, copy.getPath(), new FileDownloader.Callback() {
            @Override
            public void onResult(boolean ok) {
                fetched.add(ok);
            }
        });
        assertEquals(true, fetched.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aRunStartedAfterACancelLeavesTheCancelledRunStopped() throws Exception {
        String albumId = startWithAlbum();
        final CountDownLatch firstSending = new CountDownLatch(1), answerFirst = new CountDownLatch(1);
        final Module[] media = new Module[1];
        // Wraps the media call: for a.jpg it signals that the call reached the server, then waits
        // for the test's release (at most 10 seconds) before handing on to media[0], the module
        // server.add returned.
        media[0] = server.add("media", call -> {
            if ("a.jpg".equals(call.params.get("fileName"))) {
                firstSending.countDown();
                answerFirst.await(10, TimeUnit.SECONDS);
            }
            return media[0].call(call);
        });
        // Room for two result lists, though only one is read.
        final BlockingQueue<List<UploadResult>> done = new ArrayBlockingQueue<>(2);
        MediaUploader uploader = uploader(done);
        uploader.addImage(albumId, photo("a.jpg"), null, null, null, "0");
        uploader.addImage(albumId, photo("b.jpg"), null, null, null, "0");
        uploader.startUpload();
        assertTrue(firstSending.await(10, TimeUnit.SECONDS));
        // The cancel, the added c.jpg and the second run all happen while a.jpg is still held at
        // the server; only then is a.jpg released.
        uploader.cancel();
        uploader.addImage(albumId, photo("c.jpg"), null, null, null, "0");
        uploader.startUpload();
        answerFirst.countDown();

        // a.jpg was at the server when the run was cancelled; b.jpg is never sent.
        assertEquals(1, done.poll(10, TimeUnit.SECONDS).size());
        // The first list to arrive holds one result, and the album ends with two media: a.jpg from
        // the cancelled run and c.jpg from the new one.
        assertEquals(2, server.state.albums.get(albumId).media.size());
    }

    /** An uploader that hands each run's results to done. */
    private static MediaUploader uploader(final BlockingQueue<List<UploadResult>> done) {
        MediaUploader uploader = new MediaUploader();
        uploader.setListener(new MediaUploadListener() {
            @Override
            public void onComplete(List<UploadResult> results) {
                done.add(results);
            }
        });
        return uploader;
    }

    /**
     * Starts the server and signs a user up, then creates an album for product P1 with the token
     * Globals holds afterwards; returns albumId from the reply's result object.
     */
    private String startWithAlbum() throws Exception {
        server = TestServer.start();
        TestServer.signUp(server);
        return new JSONObject(new ApiClient().callApi("backup", "createProductAlbum",
                params("token", com.torletro.you.Globals.getInstance().getToken(), "product", "P1")).second)
                .getJSONObject("result").getString("albumId");
    }

    /**
     * Each photo gets its own temp folder, so the file keeps its exact name, which the server's
     * media call receives as fileName; the content is just the name's bytes.
     */
    private static ImageItem photo(String name) throws Exception {
        File file = new File(Files.createTempDirectory("photos").toFile(), name);
        Files.write(file.toPath(), name.getBytes());
        return new ImageItem(file.getName(), file.getPath());
    }
}
