/*
 * Checks PermissionManager's microphone flow on a Robolectric BaseActivity. A first request goes
 * to the system as RECORD_AUDIO, and its denial, fed back through onRequestPermissionsResult,
 * reaches the callback. A request made after the permission is granted is answered at once. The
 * shared callback records each answer in order, so the final list proves both the order and that
 * each request was answered once.
 */
package com.torletro.you.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.torletro.you.BaseActivity;
import com.torletro.you.utility.Permission.Permission;
import com.torletro.you.utility.Permission.PermissionCallback;
import com.torletro.you.utility.Permission.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    final List<String> answers = new ArrayList<>();
    final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted() {
            answers.add("granted");
        }

        @Override
        public void onDenied() {
            answers.add("denied");
        }
    };

    @Test
    public void asksAndTellsTheAnswer() {
        // setup takes the activity through create, start and resume before any permission is asked
        // for.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertFalse(PermissionManager.hasPermission(Permission.MICROPHONE, activity));

        PermissionManager.requestPermission(Permission.MICROPHONE, callback, activity);
        // Robolectric records the request instead of showing a dialog; its code and permission
        // names are read back here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The denial is fed back by hand with the same request code and permissions the request
        // carried, as the system would pass them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // Granting on the application makes hasPermission true for the activity too.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once held, the answer comes at once.
        assertTrue(PermissionManager.hasPermission(Permission.MICROPHONE, activity));
        PermissionManager.requestPermission(Permission.MICROPHONE, callback, activity);
        // Exactly two answers in this order: the denied first request, then the immediate grant.
        assertEquals(List.of("denied", "granted"), answers);
    }
}
