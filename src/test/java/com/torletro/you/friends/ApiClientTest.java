/*
 * Starts the local test server before each test and stops it after, then checks how ApiClient
 * reports a rejected call. The asynchronous call with a token the server never issued must hand
 * onFail a VolleyError whose message ends with "status 401", and the synchronous friend lookup
 * must come back null.
 */
package com.torletro.you.friends;

import static com.torletro.you.TestServer.params;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.torletro.stubs.server.Server;
import com.torletro.you.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    Server server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void errorStatusReachesOnFail() throws Exception {
        // Capacity one is enough because onFail runs once here; the blocking queue lets the test
        // thread wait for the callback's thread instead of asserting before it has run.
        final BlockingQueue<VolleyError> failures = new ArrayBlockingQueue<>(1);
        new ApiClient().callApiAsync("user", "userInfo", params("token", "nobody"), new ApiCallback() {
            @Override
            public void onFail(VolleyError error) {
                failures.add(error);
            }
        });
        // poll gives null after 10 seconds if onFail never ran, so getMessage then throws and the
        // test fails instead of hanging.
        assertTrue(failures.poll(10, TimeUnit.SECONDS).getMessage().endsWith("status 401"));
        // A friend lookup for id "1" against this server must yield null rather than throw.
        assertNull(new ApiClient().queryFriend("1"));
    }
}
