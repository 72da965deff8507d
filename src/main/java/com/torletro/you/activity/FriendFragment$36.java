/*
 * Drives the letter overlays shown while the user drags the friend list. onScrollStateChanged
 * marks the start of a drag (state 1), hides the soft keyboard and clears the cached state; at
 * idle (state 0) it hides both overlays. While a drag is on, onScroll reads the first visible
 * position again and calls updateLetterOverlay only when that position has changed.
 * updateLetterOverlay picks which overlay to show from the packed position. Every show or hide
 * helper also clears the cached position and letter.
 */
package com.torletro.you.activity;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;

import com.torletro.you.friends.Friend;
import com.torletro.you.utility.UiUtils;

class FriendFragment$36 implements OnScrollListener {
    final /* synthetic */ FriendFragment fragment;
    /**
     * Set only by state 1 and cleared by state 0, so onScroll does nothing outside a touch drag.
     */
    private boolean isScrolling = false;
    /**
     * A value of -1 means nothing is cached. Any real position differs from it, so the next scroll
     * event during a drag runs an update.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * The letter last written to the top overlay; null means none is cached, so the next letter is
     * always written.
     */
    private String lastLetter = null;

    FriendFragment$36(FriendFragment fragment) {
        this.fragment = fragment;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // State 0 is SCROLL_STATE_IDLE: scrolling has stopped, so both overlays are hidden.
        if (scrollState == 0) {
            this.isScrolling = false;
            hideTopOverlay();
            hideBottomOverlay();
        } else if (scrollState == 1) {
            // State 1 is SCROLL_STATE_TOUCH_SCROLL. Any other state, such as fling (2), leaves
            // isScrolling and the overlays as they are.
            UiUtils.setSoftKeyboardVisible(this.fragment.getActivity(), false);
            this.isScrolling = true;
            resetScrollState();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.isScrolling) {
            // The parameter is replaced with the list view's own first visible position, so both
            // sides of the comparison come from the same source.
            firstVisibleItem = this.fragment.friendListView.getFirstVisiblePosition();
            if (this.lastFirstVisiblePosition != firstVisibleItem) {
                this.lastFirstVisiblePosition = firstVisibleItem;
                updateLetterOverlay();
            }
        }
    }

    /**
     * Returns the first Unicode code point as a string, keeping a surrogate pair together: a name
     * that starts with an emoji yields both chars. An empty name yields "", and a null name would
     * throw.
     */
    private String firstLetter(String item) {
        if (item.length() > 0) {
            return String.valueOf(Character.toChars(item.codePointAt(0)));
        }
        return "";
    }

    private void showTopOverlay() {
        // Visibility 0 is VISIBLE. The isShown check skips the call when the overlay is already on
        // screen.
        if (!(this.fragment.topOverlay == null || this.fragment.topOverlay.isShown())) {
            this.fragment.topOverlay.setVisibility(0);
        }
        resetScrollState();
    }

    private void hideTopOverlay() {
        if (!(this.fragment.topOverlay == null || !this.fragment.topOverlay.isShown())) {
            // Visibility 4 is INVISIBLE, so the overlay keeps its layout space while hidden.
            this.fragment.topOverlay.setVisibility(4);
        }
        resetScrollState();
    }

    private void showBottomOverlay() {
        if (!(this.fragment.bottomOverlay == null || this.fragment.bottomOverlay.isShown())) {
            this.fragment.bottomOverlay.setVisibility(0);
        }
        resetScrollState();
    }

    private void hideBottomOverlay() {
        if (!(this.fragment.bottomOverlay == null || !this.fragment.bottomOverlay.isShown())) {
            this.fragment.bottomOverlay.setVisibility(4);
        }
        resetScrollState();
    }

    private void resetScrollState() {
        this.lastFirstVisiblePosition = -1;
        this.lastLetter = null;
    }

    // Shows the first letter of the top visible friend, or the bottom overlay when a circle is on top
    private void updateLetterOverlay() {
        boolean hideBottom = true;
        int position = this.fragment.friendListView.getFirstVisiblePosition();
        // Type 1 below is PACKED_POSITION_TYPE_CHILD. When a group header is on top, both flags
        // stay true and both overlays are hidden.
        long pos = this.fragment.friendListView.getExpandableListPosition(position);
        boolean hideTop = true;
        if (ExpandableListView.getPackedPositionType(pos) == 1) {
            int groupPos = ExpandableListView.getPackedPositionGroup(pos);
            int chilePos = ExpandableListView.getPackedPositionChild(pos);
            // Maps the group index to its key, so the friend and circle groups are matched by key
            // rather than by where they sit in the list.
            int groupId = this.fragment.friendListAdapter.getGroupKey(Integer.valueOf(groupPos));
            if (this.fragment.friendGroupKey.equals(Integer.valueOf(groupId))) {
                Friend friend = (Friend) this.fragment.friendListAdapter.getChild(groupPos, chilePos);
                if (friend != null) {
                    String itemStr = friend.getDisplayName();
                    if (this.fragment.topOverlayText != null) {
                        String curLetter = firstLetter(itemStr);
                        if (this.lastLetter == null || !curLetter.equals(this.lastLetter)) {
                            this.fragment.topOverlayText.setText(curLetter);
                            showTopOverlay();
                            this.lastLetter = curLetter;
                        }
                        // The top overlay stays only while a non-null friend row is on top and the
                        // text view exists; a null friend falls through to hiding it.
                        hideTop = false;
                    }
                }
            } else if (this.fragment.circleGroupKey.equals(Integer.valueOf(groupId))) {
                showBottomOverlay();
                hideBottom = false;
            }
        }
        if (hideTop) {
            hideTopOverlay();
        }
        if (hideBottom) {
            hideBottomOverlay();
        }
    }
}
