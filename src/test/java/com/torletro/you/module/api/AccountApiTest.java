package com.torletro.you.module.api;

import static com.torletro.you.TestServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torletro.stubs.server.Server;
import com.torletro.you.TestServer;
import com.torletro.you.friends.ApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    Server server;
    final List<String> answers = new ArrayList<>();

    ResponseListener<String> listener = new ResponseListener<String>() {
        @Override
        public void onSuccess(String response) {
            answers.add("ok");
        }

        @Override
        public void onError(String error) {
            answers.add(error);
        }
    };

    @After
    public void tearDown() {
        server.stop();
    }

    void await(int count) throws InterruptedException {
        for (int i = 0; i < 100 && answers.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void emailCodeIsCheckedAndAWrongOneReachesOnError() throws Exception {
        server = TestServer.start();
        ApiClient client = new ApiClient();
        String accountToken = new JSONObject(client.callApi("account", "registerEmail", params("email", "ann@example.com")).second)
                .getString("accountToken");

        AccountApi.verifyEmailCode(client, accountToken, "wrong", listener);
        await(1);
        assertEquals("InvalidCode", answers.get(0));
        assertEquals("The verification code is not correct.", AccountApi.getErrorMessage(RuntimeEnvironment.getApplication(), answers.get(0)));

        AccountApi.resendVerificationCode(client, accountToken, listener);
        await(2);
        AccountApi.verifyEmailCode(client, accountToken, server.state.lastCode("ann@example.com"), listener);
        await(3);
        assertEquals("ok", answers.get(2));
        assertTrue(server.state.accounts.get(accountToken).emailVerified);
    }
}
