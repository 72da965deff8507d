package com.torletro.you.utility;

import static com.torletro.you.TestServer.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaUploaderTest {
    Server server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadedPhotoDownloadsAgainByteForByte() throws Exception {
        server = TestServer.start();
        TestServer.signUp(server);
        String albumId = new JSONObject(new ApiClient().callApi("backup", "createProductAlbum",
                params("token", com.torletro.you.Globals.getInstance().getToken(), "product", "P1")).second)
                .getJSONObject("result").getString("albumId");
        byte[] photo = new byte[100000];
        new Random(7).nextBytes(photo);
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), photo);

        final BlockingQueue<List<UploadResult>> done = new ArrayBlockingQueue<>(1);
        MediaUploader uploader = new MediaUploader();
        uploader.setListener(new MediaUploadListener() {
            @Override
            public void onComplete(List<UploadResult> results) {
                done.add(results);
            }
        });
        uploader.addImage(albumId, new ImageItem(file.getName(), file.getPath()), null, null, null, "0");
        uploader.startUpload();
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
}
