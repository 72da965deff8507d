/*
 * Checks the group's order list screen against a GroupFixture. open() starts the list for the
 * fixture's group, records its controller and waits for loading to end. tearDown destroys every
 * recorded screen and then closes the fixture. One test posts orders before reopening the list and
 * checks their order, the intro's visibility and the Intents started by an item click and by the
 * create button. The other keeps one screen open and checks that orders created and deleted by
 * another member arrive as events that update the list.
 */
package com.torletro.you.dinbendon;

import static com.torletro.you.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.database.TopicObj;
import com.torletro.you.friends.Group;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DinBenDonListActivityTest {
    GroupFixture fixture;
    /**
     * Every controller built in a test is kept, including screens a test reopens, so tearDown
     * destroys each one.
     */
    final List<ActivityController<DinBenDonListActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = new GroupFixture();
    }

    @After
    public void tearDown() {
        for (ActivityController<DinBenDonListActivity> controller : opened) {
            controller.destroy();
        }
        // Closed after the screens are destroyed.
        fixture.close();
    }

    DinBenDonListActivity open() throws Exception {
        ActivityController<DinBenDonListActivity> controller = Robolectric.buildActivity(DinBenDonListActivity.class,
                new Intent().putExtra("Group", fixture.group)).setup();
        opened.add(controller);
        final DinBenDonListActivity activity = controller.get();
        // The list is complete only once the loading dialog has closed.
        waitFor(() -> !activity.loadingDialog.isShowing());
        return activity;
    }

    static String row(DinBenDonListActivity activity, int position) {
        // Builds the row through the adapter, so it does not depend on the list's laid-out
        // children.
        View row = activity.pollsList.getAdapter().getView(position, null, activity.pollsList);
        return ((TextView) row.findViewById(R.id.topicListContent)).getText().toString();
    }

    @Test
    public void listShowsTheGroupsOrdersNewestFirstAndOpensThem() throws Exception {
        DinBenDonListActivity activity = open();
        assertEquals("Lunch club", ((TextView) activity.findViewById(R.id.textViewActivityTitle)).getText().toString());
        // With no orders the intro shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutIntroPoll).getVisibility());

        fixture.bobPostsOrder("Noodles");
        String drinks = fixture.bobPostsOrder("Drinks");
        // Opened again so this screen loads both orders posted after the first screen loaded.
        activity = open();
        ListView list = activity.pollsList;
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the order posted second is row 0.
        assertEquals("Drinks", row(activity, 0));
        assertEquals("Noodles", row(activity, 1));
        assertEquals(View.VISIBLE, list.getVisibility());
        // Once orders exist, the list is visible and the intro is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relativeLayoutIntroPoll).getVisibility());

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DinBenDonContentActivity.class.getName(), opened.getComponent().getClassName());
        // bobPostsOrder returns the new topic's id as a string.
        assertEquals(Long.parseLong(drinks), ((TopicObj) opened.getParcelableExtra("intent_topic")).getId());
        assertEquals(fixture.group.groupId, ((Group) opened.getParcelableExtra("Group")).groupId);

        activity.findViewById(R.id.imageViewCreate).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateDinBenDonActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(fixture.group.groupId, ((Group) create.getParcelableExtra("Group")).groupId);
    }

    @Test
    public void createdAndDeletedOrdersChangeTheListThroughTheirEvents() throws Exception {
        final DinBenDonListActivity activity = open();
        final View intro = activity.findViewById(R.id.relativeLayoutIntroPoll);

        // The screen stays open; the new order must arrive as an event and update both the adapter
        // and topics.
        String topicId = fixture.bobPostsOrder("Bubble tea");
        waitFor(() -> activity.pollsList.getCount() == 1);
        assertEquals("Bubble tea", row(activity, 0));
        assertEquals("Bubble tea", activity.topics.get(0).getContent());
        assertEquals(View.INVISIBLE, intro.getVisibility());

        // Deleting the only order empties the list, shows the intro again and leaves the screen
        // running.
        fixture.bobDeletesOrder(topicId);
        waitFor(() -> activity.pollsList.getCount() == 0);
        assertEquals(0, activity.topics.size());
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
