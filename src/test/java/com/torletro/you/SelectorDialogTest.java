/*
 * Shows the selector dialog on a bare Robolectric activity and checks three things: setProgress
 * renders "done / total", showUploadFailed reveals the failure text, and the cancel button
 * notifies the listener once and dismisses the dialog.
 */
package com.torletro.you;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectorDialogTest {
    /**
     * The anonymous listener cannot assign to a local variable, so the count of onCancel calls is
     * kept as an instance field.
     */
    int cancels = 0;

    @Test
    public void showsUploadProgressAndCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectorDialog dialog = new SelectorDialog(activity, R.style.FriendSelectorDialog);
        dialog.setListener(new SelectorListener() {
            @Override
            public void onCancel() {
                cancels++;
            }
        });
        dialog.show();

        dialog.setProgress("1", "3");
        assertEquals("1 / 3", ((TextView) dialog.findViewById(R.id.selectorProgressText)).getText().toString());
        dialog.showUploadFailed();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.selectorFailedText).getVisibility());

        dialog.findViewById(R.id.selectorCancelBtn).performClick();
        // Idling the main looper runs any work the click posted before the count and the dismissal
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancels);
        assertFalse(dialog.isShowing());
    }
}
