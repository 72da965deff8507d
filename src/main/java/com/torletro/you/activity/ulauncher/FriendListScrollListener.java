/*
 * Shows two floating overlays while the user drags the friend list: a letter overlay with the
 * first character of the topmost online friend's name, and a group overlay while the top row lies
 * in the groups section. onScrollStateChanged starts tracking at a touch drag and stops it, hiding
 * both overlays, at rest; onScroll then refreshes the overlays once per change of the first
 * visible position. lastFirstPosition and lastLetter cache the last handled state and are cleared
 * whenever an overlay is shown or hidden.
 */
package com.torletro.you.activity.ulauncher;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torletro.you.friends.Friend;
import com.torletro.you.utility.CLUtility;

class FriendListScrollListener implements OnScrollListener {
	private String lastLetter;
	/**
	 * -1 means no position handled yet, so the next onScroll always updates the overlays.
	 */
	private int lastFirstPosition;
	/**
	 * Set by a touch drag and cleared only at idle, so a fling that follows a drag keeps it true.
	 */
	private boolean scrolling;

	FriendListScrollListener(FriendFragment fragment) {
		this.fragment = fragment;
		scrolling = false;
		lastFirstPosition = -1;
		lastLetter = null;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			scrolling = false;
			hideTopOverlay();
			hideBottomOverlay();
		} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// Hides the soft keyboard as soon as the user starts dragging.
			CLUtility.setSoftKeyboardVisible(fragment.getActivity(), false);
			scrolling = true;
			resetScrollState();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!scrolling) return;
		final int firstPosition = fragment.friendListView.getFirstVisiblePosition();
		// onScroll fires many times per row; comparing with the cached position limits overlay
		// work to once per new top row.
		if (lastFirstPosition == firstPosition) {
			// Scrolling already handled. We may be still scrolling so we dont
			// want to do things twice.
			return;
		}
		lastFirstPosition = firstPosition;
		updateLetterOverlay();
	}

	private String firstCharacter(String s) {
		if (s.length() > 0) {
			// Takes the whole first code point, so a name starting with a surrogate pair yields
			// both chars; an empty name gives an empty string.
			return String.valueOf(Character.toChars(s.codePointAt(0)));
		} else {
			return "";
		}
	}
	
	private void showTopOverlay() {
		if (fragment.letterOverlay != null && !fragment.letterOverlay.isShown()) fragment.letterOverlay.setVisibility(TextView.VISIBLE);
		resetScrollState();
	}

	private void hideTopOverlay() {
		if (fragment.letterOverlay != null && fragment.letterOverlay.isShown()) fragment.letterOverlay.setVisibility(TextView.INVISIBLE);
		resetScrollState();
	}

	private void showBottomOverlay() {
		if (fragment.groupOverlay != null && !fragment.groupOverlay.isShown()) fragment.groupOverlay.setVisibility(TextView.VISIBLE);
		resetScrollState();
	}
	
	private void hideBottomOverlay() {
		if (fragment.groupOverlay != null && fragment.groupOverlay.isShown()) fragment.groupOverlay.setVisibility(TextView.INVISIBLE);
		resetScrollState();
	}
	
	private void resetScrollState() {
		lastFirstPosition = -1;
		lastLetter = null;
	}
	
	private void updateLetterOverlay() {
		boolean hideTopOverlay = true;
		boolean hideBottomOverlay = true;
		
		int firstPosition = fragment.friendListView.getFirstVisiblePosition();
		long pos = fragment.friendListView
				.getExpandableListPosition(firstPosition);
		// A group header at the top is not of child type, so both overlays end up hidden.
		if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView.getPackedPositionGroup(pos);
			int childPos = ExpandableListView.getPackedPositionChild(pos);
			Integer groupType = fragment.friendListAdapter.getGroupType(groupPos);
			// Only the online section drives the letter overlay; rows of the invisible and offline
			// sections leave both overlays hidden.
			if (fragment.onlineFriendSection.equals(groupType)) {
				Friend friend = (Friend) fragment.friendListAdapter.getChild(
						groupPos, childPos);
				if (friend != null) {
					String name = friend.getDisplayName();
					
					if (fragment.letterTextView != null) {
						// Update the first letter of the current group
						String firstLetter = firstCharacter(name);
						if (lastLetter == null || !firstLetter.equals(lastLetter)) {
							fragment.letterTextView.setText(firstLetter);
							showTopOverlay();
							// Must follow showTopOverlay, because that call clears lastLetter.
							lastLetter = firstLetter;
						}
						hideTopOverlay = false;
					}
				}

			} else if (fragment.groupSection.equals(groupType)) {
				showBottomOverlay();
				hideBottomOverlay = false;
			}
		}

		// Hiding runs after the checks, so any overlay no branch claimed ends up hidden.
		if (hideTopOverlay) {
			hideTopOverlay();
		}
		if (hideBottomOverlay) {
			hideBottomOverlay();
		}
	}

	final FriendFragment fragment;

}
