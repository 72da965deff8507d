/*
 * Follows the polls list of a GroupFixture group. The list loads the server's polls and tracks
 * orders Bob posts and deletes while it is open. It also opens the content or creation screen with
 * the group attached. The fixture is closed in finally, so it is released even when an assertion
 * fails.
 */
package com.torletro.you.activity;

import static com.torletro.you.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.database.TopicObj;
import com.torletro.you.dinbendon.CreateDinBenDonActivity;
import com.torletro.you.dinbendon.DinBenDonContentActivity;
import com.torletro.you.dinbendon.GroupFixture;
import com.torletro.you.friends.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PollsListActivityTest {
    @Test
    public void pollsComeFromTheServerFollowTheirEventsAndOpenTheirScreens() throws Exception {
        GroupFixture fixture = new GroupFixture();
        try {
            String noodles = fixture.bobPostsOrder("Noodles");
            ActivityController<PollsListActivity> controller = Robolectric.buildActivity(PollsListActivity.class,
                    new Intent().putExtra("Group", fixture.group)).setup();
            final PollsListActivity activity = controller.get();
            // The loading dialog hides once the first fetch is done. Only then is exactly one
            // poll, Noodles, expected and the intro hidden.
            waitFor(() -> !activity.loadingDialog.isShowing());
            assertEquals(1, activity.pollsList.getCount());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.relativeLayoutIntroPoll).getVisibility());

            String drinks = fixture.bobPostsOrder("Drinks");
            // The counts change without reopening the screen, so the activity must pick up server
            // events while it is open.
            waitFor(() -> activity.pollsList.getCount() == 2);
            fixture.bobDeletesOrder(noodles);
            waitFor(() -> activity.pollsList.getCount() == 1);

            // After Noodles is deleted, position 0 is Drinks, so the content screen must carry
            // Drinks' topic id, parsed from the string id the fixture returned.
            activity.pollsList.performItemClick(null, 0, 0);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(DinBenDonContentActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(Long.parseLong(drinks), ((TopicObj) opened.getParcelableExtra("intent_topic")).getId());
            assertEquals(fixture.group.groupId, ((Group) opened.getParcelableExtra("Group")).groupId);

            activity.findViewById(R.id.imageViewCreate).performClick();
            Intent create = shadowOf(activity).getNextStartedActivity();
            assertEquals(CreateDinBenDonActivity.class.getName(), create.getComponent().getClassName());
            // Create mode arrives as INTENT_MODE 1. Reading 0 instead would show the extra was
            // missing.
            assertEquals(1, create.getIntExtra("INTENT_MODE", 0));
            assertEquals(fixture.group.groupId, ((Group) create.getParcelableExtra("Group")).groupId);
            controller.destroy();
        } finally {
            fixture.close();
        }
    }
}
