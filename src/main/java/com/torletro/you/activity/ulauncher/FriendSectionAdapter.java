/*
 * Splits the friends tab into sections and draws their header and row views for an expandable
 * list. Groups come in through setGroups, putGroup and removeGroup; friend and invitation rows are
 * read from the fragment's filter adapter. notifyDataSetChanged rebuilds two parallel lists,
 * sectionTypes and sectionItems, from those sources, and every position-based getter then reads
 * them. The sections hold copies taken at that rebuild, so changes to groups or to the filters
 * show only after notifyDataSetChanged runs again.
 */
package com.torletro.you.activity.ulauncher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.FriendManager;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendGroup;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.InvitationFriend;
import com.torletro.you.utility.LoadImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends tab's list: one section per kind of row, each shown only when it has rows. Groups
 * (the user's chat groups, narrowed by the friends' search text); online friends (the friends
 * filter's rows); invisible friends (those hidden); offline (users blocked, who can't be reached);
 * invitations received; invitations sent. getGroupType(position) tells a section's kind (the
 * fragment's ...Section ids); each row's view is tagged with its Group, Friend or InvitationFriend.
 * In edit mode a group row shows its Leave button.
 */
class FriendSectionAdapter extends BaseExpandableListAdapter {
    /**
     * getGroupView indexes this array with a section id, so the fragment's ...Section ids must run
     * 0 to 5 in this order. getGroupTypeCount also returns its length, 6, and the list expects
     * every getGroupType value to lie in that range.
     */
    private static final int[] TITLES = {R.string.friends_section_groups, R.string.friends_section_online,
            R.string.friends_section_invisible, R.string.friends_section_offline,
            R.string.friends_section_requests, R.string.friends_section_sent};

    private final FriendFragment fragment;
    /**
     * Every group the user has, unfiltered; the search text is applied only when the sections are
     * rebuilt.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * Index i here and in sectionItems describes the i-th visible section. Empty sections are left
     * out, so a position is not a section id: with no groups, position 0 is the online section.
     */
    private final List<Integer> sectionTypes = new ArrayList<>();
    private final List<List<?>> sectionItems = new ArrayList<>();

    FriendSectionAdapter(FriendFragment fragment) {
        this.fragment = fragment;
    }

    void setGroups(List<Group> list) {
        groups.clear();
        groups.addAll(list);
    }

    /** Puts the group's newer info in place of the one with its id, or adds it. */
    void putGroup(Group group) {
        // Removing by id first means a group already held is replaced rather than duplicated; the
        // new copy goes to the end of the list.
        removeGroup(String.valueOf(group.groupId));
        groups.add(group);
    }

    void removeGroup(String groupId) {
        // The loop counts down so that removing an element does not skip the one after it, and
        // every group with a matching id is removed.
        for (int i = groups.size() - 1; i >= 0; i--) {
            if (String.valueOf(groups.get(i).groupId).equals(groupId)) {
                groups.remove(i);
            }
        }
    }

    boolean isSearching() {
        return fragment.isFiltering();
    }

    /** Reads the friend again from the store, so it lands in the section its info now names. */
    void updateOnlineFriend(String userId) {
        // Online and invisible friends share the main filter; the rebuild splits them by the
        // hidden flag.
        update(fragment.mainFilterId, userId);
    }

    void updateInvisibleFriend(String userId) {
        update(fragment.mainFilterId, userId);
    }

    void updateOfflineFriend(String userId) {
        update(fragment.blockedFilterId, userId);
    }

    private void update(int filterId, String userId) {
        Friend stored = FriendManager.getInstance().getFriend(userId);
        // A user missing from the store leaves the current row as it is.
        if (stored != null) {
            fragment.adapter.replaceFriend(filterId, stored);
        }
    }

    /** Sorts the filters' rows into the sections again, then redraws. */
    @Override
    public void notifyDataSetChanged() {
        sectionTypes.clear();
        sectionItems.clear();
        // The query is lowercased like the names. An empty query keeps every group, because any
        // string contains "".
        String query = fragment.adapter.getQuery(fragment.mainFilterId).toLowerCase();
        List<Group> shownGroups = new ArrayList<>();
        for (Group group : groups) {
            if (String.valueOf(group.displayName).toLowerCase().contains(query)) {
                shownGroups.add(group);
            }
        }
        List<Object> online = new ArrayList<>();
        List<Object> invisible = new ArrayList<>();
        for (Object row : fragment.adapter.getItems(fragment.mainFilterId)) {
            (((Friend) row).hidden ? invisible : online).add(row);
        }
        // The order of these calls is the order the sections appear on screen.
        addSection(fragment.groupSection, shownGroups);
        addSection(fragment.onlineFriendSection, online);
        addSection(fragment.invisibleFriendSection, invisible);
        addSection(fragment.offlineFriendSection, fragment.adapter.getItems(fragment.blockedFilterId));
        addSection(fragment.requestInvitationSection, fragment.adapter.getItems(fragment.pendingFilterId));
        addSection(fragment.sentInvitationSection, fragment.adapter.getItems(fragment.inviteFilterId));
        super.notifyDataSetChanged();
    }

    private void addSection(Integer type, List<?> items) {
        if (!items.isEmpty()) {
            sectionTypes.add(type);
            // The copy keeps the rows still while the filter changes, until the next rebuild.
            sectionItems.add(new ArrayList<>(items));
        }
    }

    @Override
    public int getGroupCount() {
        return sectionTypes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sectionItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sectionItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return sectionItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /** The section's kind: one of the fragment's ...Section ids. */
    @Override
    public int getGroupType(int groupPosition) {
        return sectionTypes.get(groupPosition);
    }

    @Override
    public int getGroupTypeCount() {
        return TITLES.length;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The header layout's root must be a TextView. The header reads, for example, "Online (3)"
        // for a section of three rows.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_friend_section, parent, false);
        ((TextView) view).setText(parent.getContext().getString(TITLES[getGroupType(groupPosition)])
                + " (" + getChildrenCount(groupPosition) + ")");
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_friend, parent, false);
        Object item = getChild(groupPosition, childPosition);
        // Groups and invitations are copied into a new Friend holding only a name and an avatar,
        // so getDisplayName and loadAvatar can work on a single type.
        Friend shown = new Friend();
        if (item instanceof Group) {
            shown.displayName = ((Group) item).displayName;
            shown.avatarUrl = ((Group) item).avatarUrl;
        } else if (item instanceof InvitationFriend) {
            shown.displayName = ((InvitationFriend) item).displayName;
            shown.avatarUrl = ((InvitationFriend) item).avatarUrl;
        } else {
            shown = (Friend) item;
        }
        String name = shown.getDisplayName();
        // A FriendGroup row adds its member count to the name, e.g. "Team (4)".
        if (item instanceof FriendGroup) {
            name += " (" + ((FriendGroup) item).memberCount + ")";
        }
        ((TextView) view.findViewById(R.id.FriendItemName)).setText(name);
        LoadImageUtils.loadAvatar(parent.getContext(), shown, (ImageView) view.findViewById(R.id.FriendItemAvatar));
        View leave = view.findViewById(R.id.FriendItemLeave);
        boolean leavable = item instanceof Group && fragment.adapter.isEditMode();
        leave.setVisibility(leavable ? View.VISIBLE : View.GONE);
        // The listener is set to null when the row can't be left, because views are recycled;
        // otherwise a reused row could keep an earlier group's leave action.
        leave.setOnClickListener(leavable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showLeaveGroupDialog((Group) item);
            }
        } : null);
        // Click handlers get the row's object from this tag.
        view.setTag(item);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
