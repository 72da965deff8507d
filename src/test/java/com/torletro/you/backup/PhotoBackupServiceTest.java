/*
 * Robolectric tests of the photo backup service, which uploads the photos found in two product
 * folders to per-product albums on a local test server. setUp signs up, allows cellular uploads
 * and empties both folders. start creates the service and gets it from its binder, stop destroys
 * it, and autoBackup writes the setting and tells the service. Tests poll the service's fields and
 * the server's albums through await. Holding the lock on server.state keeps the server from
 * answering, so a test can add photos or cut the network in the middle of a run. idle, total and
 * uploaded are the readings of service and server state that the tests wait on.
 */
package com.torletro.you.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.torletro.stubs.server.Module;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhotoBackupServiceTest {
    Server server;
    /**
     * The names of the two product folders, which are also the album names that uploaded matches.
     */
    String P1, P2;
    ServiceController<PhotoBackupService> controller;
    PhotoBackupService service;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signUp(server);
        P1 = new File(StoragePaths.ycpFolder).getName();
        P2 = new File(StoragePaths.ymkFolder).getName();
        // Allows uploads on a cellular connection too.
        Globals.settings.edit().putBoolean("setting_auto_upload_cellular", true).commit();
        for (String folder : new String[] {StoragePaths.ycpFolder, StoragePaths.ymkFolder}) {
            // listFiles returns null when the folder is missing, so an empty array is used
            // instead; folders left by earlier tests are emptied and removed.
            File[] files = new File(folder).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
            new File(folder).delete();
        }
    }

    @After
    public void tearDown() {
        stop();
        server.stop();
    }

    @Test
    public void photosInProductFoldersAreUploadedOnce() throws Exception {
        List<String> names = new ArrayList<>();
        // All 21 names have two digits, so sorting them as strings keeps the creation order and
        // they can be compared with uploaded's sorted list.
        for (int i = 10; i < 31; i++) {   // 21 photos: two pages of media.listMedia
            names.add(photo(StoragePaths.ycpFolder, i + ".jpg"));
        }
        photo(StoragePaths.ymkFolder, "other.png");
        Globals.settings.edit().putBoolean("setting_auoto_upload_photos", true).commit();
        start();
        await(() -> uploaded(P1).equals(names) && uploaded(P2).equals(Arrays.asList("other.png")));

        // A second start, then one that lost its record of what the server holds and reads it again.
        for (boolean forget : new boolean[] {false, true}) {
            await(this::idle);
            stop();
            if (forget) {
                for (String record : new String[] {"productAlbumIdMapPref", "BackupMedia", "BackupMedia_YMK"}) {
                    Globals.getInstance().getSharedPreferences(record, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
            start();
            await(this::idle);
            assertEquals(names, uploaded(P1));
            assertEquals(Arrays.asList("other.png"), uploaded(P2));
        }
        // The product's album id is known again after its local record was cleared.
        assertTrue(service.getProductAlbumId(P1).length() > 0);
    }

    @Test
    public void anotherProductsAlbumAtTheServerDoesNotHoldTheBackupBack() throws Exception {
        // Another product's album already exists on the server, and the photo still reaches this
        // product's own album.
        new ApiClient().callApi("backup", "createProductAlbum",
                TestServer.params("token", Globals.getInstance().getToken(), "product", "AnotherApp"));
        photo(StoragePaths.ycpFolder, "a.jpg");
        Globals.settings.edit().putBoolean("setting_auoto_upload_photos", true).commit();
        start();
        await(() -> uploaded(P1).equals(Arrays.asList("a.jpg")));
    }

    @Test
    public void photoAddedWhileRunningIsUploaded() throws Exception {
        photo(StoragePaths.ycpFolder, "a.jpg");
        start();
        // Waits until backupCheckStarted is set before auto backup is switched on.
        await(() -> service.backupCheckStarted);
        synchronized (server.state) {   // the server waits: the task stays at its first call
            autoBackup(true);
            // While the server is held, the task counts 1 photo, then 2 once b.jpg is moved in, so
            // a photo seen during a run joins that run.
            await(() -> total(1));
            add("b.jpg");
            await(() -> total(2));
        }
        await(() -> uploaded(P1).equals(Arrays.asList("a.jpg", "b.jpg")));
        await(this::idle);
        add("c.jpg");   // after the run: a new one starts
        await(() -> uploaded(P1).equals(Arrays.asList("a.jpg", "b.jpg", "c.jpg")));

        await(this::idle);
        autoBackup(false);   // the watcher stays on: a photo seen while off waits for the switch
        add("d.jpg");
        // The new photo marks the product with hasUpdate while no product is running.
        await(() -> service.productsByName.get(P1).hasUpdate && service.currentProduct == null);
        autoBackup(true);
        await(() -> uploaded(P1).equals(Arrays.asList("a.jpg", "b.jpg", "c.jpg", "d.jpg")));
        await(this::idle);
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg", "d.jpg"), uploaded(P1));
    }

    @Test
    public void noNetworkStopsTheTaskAndItsReturnRestartsIt() throws Exception {
        List<String> names = Arrays.asList(photo(StoragePaths.ycpFolder, "a.jpg"), photo(StoragePaths.ycpFolder, "b.jpg"));
        start();
        await(() -> service.backupCheckStarted);
        synchronized (server.state) {
            autoBackup(true);
            await(() -> total(2));
            // Dropping the network while the server is held ends the task, and nothing is uploaded
            // during the next half second.
            network(null);
            await(() -> service.currentProduct.task == null);
        }
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), uploaded(P1));
        // A Wi-Fi connection broadcast restarts the task, and both photos go up.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        await(() -> uploaded(P1).equals(names));
    }

    @Test
    public void uploadWithNoAnswerKeepsTheProductWaitingAndItsWatcherOn() throws Exception {
        photo(StoragePaths.ycpFolder, "a.jpg");
        start();
        await(() -> service.backupCheckStarted);
        Globals.settings.edit().putString(ApiClient.BASE_URL_KEY, "http://127.0.0.1:1").commit();   // nothing answers
        autoBackup(true);
        // The upload fails, which leaves the product current but with no task.
        await(() -> service.currentProduct != null && service.currentProduct.task == null);
        add("b.jpg");   // seen while the product waits without a task
        // Restoring the server URL and broadcasting connectivity restarts the waiting product,
        // with both photos.
        Globals.settings.edit().putString(ApiClient.BASE_URL_KEY, server.baseUrl).commit();
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        await(() -> uploaded(P1).equals(Arrays.asList("a.jpg", "b.jpg")));
        await(this::idle);
        add("c.jpg");   // the watcher still hears the folder
        await(() -> uploaded(P1).equals(Arrays.asList("a.jpg", "b.jpg", "c.jpg")));
    }

    @Test
    public void photoWrittenIntoTheFolderGoesUpWholeOnce() throws Exception {
        new File(StoragePaths.ycpFolder).mkdirs();
        Globals.settings.edit().putBoolean("setting_auoto_upload_photos", true).commit();
        start();
        await(this::idle);
        // 30000 random bytes are written in two parts 400 ms apart, 1000 bytes and then 29000; the
        // server must end up with one upload holding all of them.
        byte[] data = new byte[30000];
        new Random().nextBytes(data);
        try (OutputStream out = new FileOutputStream(new File(StoragePaths.ycpFolder, "a.jpg"))) {
            out.write(data, 0, 1000);
            Thread.sleep(400);
            out.write(data, 1000, data.length - 1000);
        }
        await(() -> uploaded(P1).equals(Arrays.asList("a.jpg")));
        await(this::idle);
        assertEquals(Arrays.asList("a.jpg"), uploaded(P1));
        synchronized (server.state) {
            // The server holds one media item, which must equal the bytes written.
            assertArrayEquals(data, server.state.media.values().iterator().next().data);
        }
    }

    @Test
    public void photoAtTheServerWhenCancelledIsNotUploadedAgain() throws Exception {
        List<String> names = Arrays.asList(photo(StoragePaths.ycpFolder, "a.jpg"), photo(StoragePaths.ycpFolder, "b.jpg"));
        CountDownLatch atServer = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        Module[] media = new Module[1];
        // Wraps the media module so that the first upload blocks until answer is counted down;
        // every call is then passed to the module server.add returned, read through the
        // one-element array because the lambda exists before that assignment.
        media[0] = server.add("media", call -> {   // the first upload waits at the server
            if (call.method.equals("upload") && atServer.getCount() > 0) {
                atServer.countDown();
                answer.await();
            }
            return media[0].call(call);
        });
        start();
        await(() -> service.backupCheckStarted);
        autoBackup(true);
        assertTrue(atServer.await(20, TimeUnit.SECONDS));
        // Auto backup is turned off while a.jpg waits at the server, and the upload is released
        // only once no product is current.
        autoBackup(false);
        await(() -> service.currentProduct == null);
        answer.countDown();
        await(() -> service.getBackupProgress(P1).getInt("AutoBackup_Progress_RemainCount") == 1);   // a.jpg counts as backed up
        autoBackup(true);
        await(() -> uploaded(P1).contains("b.jpg"));
        await(this::idle);
        assertEquals(names, uploaded(P1));
    }

    @Test
    public void progressCountsDownToZero() throws Exception {
        String first = photo(StoragePaths.ycpFolder, "a.jpg");
        photo(StoragePaths.ycpFolder, "b.jpg");
        photo(StoragePaths.ycpFolder, "c.jpg");
        start();
        await(() -> service.backupCheckStarted);
        Bundle before = service.getBackupProgress(P1);   // auto backup is off: nothing runs
        assertEquals("AutoBackup_Beginning", before.getString("AutoBackup_Command"));
        assertEquals(3, before.getInt("AutoBackup_Progress_RemainCount"));
        assertEquals(3, before.getInt("AutoBackup_Progress_TotalCount"));
        assertEquals(new File(StoragePaths.ycpFolder, first).getPath(), before.getString("AutoBackup_Progress_Thumbnail"));
        // A product the service does not know gives null.
        assertNull(service.getBackupProgress("none"));

        autoBackup(true);
        // Polls for up to 20 seconds, until the progress bundle comes back empty.
        long end = System.currentTimeMillis() + 20000;
        Bundle progress;
        do {
            assertTrue(System.currentTimeMillis() < end);
            int done;
            synchronized (server.state) {   // what the server holds and what the task says, at one moment
                done = uploaded(P1).size();
                progress = service.getBackupProgress(P1);
            }
            if (progress.getInt("AutoBackup_Progress_TotalCount") > 0) {   // 0: the task has not counted yet
                int remain = progress.getInt("AutoBackup_Progress_RemainCount");
                // The count of remaining photos may lag one behind the server: with 1 uploaded,
                // either 2 or 3 can remain.
                assertTrue(done + " uploaded, " + remain + " remain", remain == 3 - done || remain == 4 - done);
            }
            Thread.sleep(1);
        } while (!progress.isEmpty());
        assertEquals(3, uploaded(P1).size());
    }

    /**
     * Writes 20000 random bytes under the given name, creating the folder if needed, and returns
     * the name.
     */
    String photo(String folder, String name) throws Exception {
        byte[] data = new byte[20000];
        new Random().nextBytes(data);
        new File(folder).mkdirs();
        Files.write(new File(folder, name).toPath(), data);
        return name;
    }

    /** A photo saved into the first product's folder as a camera does: written aside, then moved in. */
    void add(String name) throws Exception {
        // The photo is written into the product folder's parent, then moved in atomically, so the
        // folder only ever sees a whole file.
        String aside = new File(StoragePaths.ycpFolder).getParent();
        photo(aside, name);
        Files.move(new File(aside, name).toPath(), new File(StoragePaths.ycpFolder, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    void autoBackup(boolean enabled) {
        Globals.settings.edit().putBoolean("setting_auoto_upload_photos", enabled).commit();
        // Also calls onAllSettingChanged, so the service acts on the new value at once.
        service.onAllSettingChanged(enabled);
    }

    void start() {
        controller = Robolectric.buildService(PhotoBackupService.class).create();
        // The binder returned by onBind gives the service instance whose fields the tests read.
        service = ((BackupBinder) controller.get().onBind(new Intent())).getService();
    }

    void stop() {
        // tearDown can call this before any start, so the controller may be null.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Every product's run has ended with nothing left. */
    boolean idle() {
        // Not idle before backupCheckStarted is set, while a product is current, or while any
        // product has hasUpdate.
        if (!service.backupCheckStarted || service.currentProduct != null) {
            return false;
        }
        for (BackupProduct product : service.productsByName.values()) {
            if (product.hasUpdate) {
                return false;
            }
        }
        return true;
    }

    boolean total(int count) {
        // True only when a task is running and its progress total equals count.
        BackupTask task = service.currentProduct == null ? null : service.currentProduct.task;
        return task != null && task.getProgress().getInt("AutoBackup_Progress_TotalCount") == count;
    }

    void network(NetworkInfo info) {
        ConnectivityManager connectivity = (ConnectivityManager) Globals.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        Globals.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the connectivity broadcast has been handled when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file names in the server's album of the product, sorted. */
    List<String> uploaded(String product) {
        List<String> names = new ArrayList<>();
        // Reads under the server.state lock, the same lock the tests hold to stop the server.
        synchronized (server.state) {
            for (State.Album album : server.state.albums.values()) {
                if (album.albumName.equals(product)) {
                    for (State.Media media : album.media) {
                        names.add(media.fileName);
                    }
                }
            }
        }
        // Sorted, so comparisons do not depend on the order of the uploads.
        Collections.sort(names);
        return names;
    }

    /**
     * Checks every 10 ms and fails with "timed out" after 20 seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
