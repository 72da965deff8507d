/*
 * Lists the breakout rooms passed in through the launching intent and returns the one the user
 * taps. onCreate loads the list into breakoutRooms, then sets up a vertical RecyclerView whose
 * inner adapter and view holder both read that same field. A tap packs the chosen room into a
 * result intent under "breakoutRoom", sets RESULT_OK and finishes, so the caller should start this
 * screen for a result.
 */
package com.torletro.meeting.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.meeting.model.BreakoutRoom;
import com.torletro.you.BaseActivity;
import com.torletro.you.utility.ULogUtility;

import java.util.ArrayList;
import java.util.List;

public class BreakoutRoomActivity extends BaseActivity {
    private final String logTag = "BreakoutRoomActivity";
    private RecyclerView recyclerView;
    /**
     * Starts empty, so the adapter reports zero rows when the intent carries no extras.
     */
    private List<BreakoutRoom> breakoutRooms = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breakout_room);

        final View backView = findViewById(R.id.MeetingInviteBackBtn);
        backView.setOnClickListener(this::onBackClicked);

        // Runs before the adapter is attached, so the first layout already counts the loaded rooms
        // without any change notification.
        loadBreakoutRooms();

        recyclerView = findViewById(R.id.BreakoutRoomRecyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(lm);
        BreakoutRoomAdapter adapter = new BreakoutRoomAdapter();
        recyclerView.setAdapter(adapter);
        // The divider follows the layout manager's orientation, vertical by default, so lines fall
        // between rows.
        DividerItemDecoration idvd = new DividerItemDecoration(recyclerView.getContext(), lm.getOrientation());
        recyclerView.addItemDecoration(idvd);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    class BreakoutRoomAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            // The cast holds because onCreateViewHolder only builds BreakoutRoomViewHolder
            // instances.
            bindRoom((BreakoutRoomViewHolder) viewHolder, index);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateViewHolder(viewGroup, i);
        }

        /**
         * The view type is ignored and every row uses one layout, inflated unattached so the
         * RecyclerView adds it itself.
         */
        public BreakoutRoomViewHolder inflateViewHolder(ViewGroup container, int what) {
            View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.view_item_recv_breakout_room, container, false);
            BreakoutRoomViewHolder viewHolder = new BreakoutRoomViewHolder(view);
            return viewHolder;
        }

        public void bindRoom(BreakoutRoomViewHolder viewHolder, int index) {
            BreakoutRoom chatGeneral = breakoutRooms.get(index);
            // Null checks cover a row layout that lacks one of these ids, since findViewById then
            // returns null.
            if (viewHolder.nameView != null) {
                viewHolder.nameView.setText(chatGeneral.name);
            }
            if (viewHolder.roomSizeView != null) {
                // The int size is turned into text because setText with a bare int would look it
                // up as a string resource id.
                viewHolder.roomSizeView.setText(String.valueOf(chatGeneral.size));
            }
        }

        @Override
        public int getItemCount() {
            return breakoutRooms.size();
        }
    }

    class BreakoutRoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView  nameView;
        Button  roomSizeView;

        public BreakoutRoomViewHolder(View itemView) {
            super(itemView);
            // The holder is its own listener, so a tap anywhere on the row reaches onClick.
            itemView.setOnClickListener(this);

            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            roomSizeView = itemView.findViewById(R.id.room_size);
        }

        @Override
        public void onClick(View view) {
            // While the row is unbound or an update is pending this is NO_POSITION (-1), which the
            // check rejects, as it does position 3 when only 3 rooms exist.
            int position = getAdapterPosition();
            if(position < 0 || position >= breakoutRooms.size()) {
                ULogUtility.d(logTag, "On click breakout room position " + position + " out of bound!");
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("breakoutRoom", (Parcelable) breakoutRooms.get(position));
            // The caller receives the chosen room in onActivityResult after finish closes this
            // screen.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void loadBreakoutRooms() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Uses the list stored under "BreakOutRoomList"; with no extras at all the empty list
            // stays.
            breakoutRooms = bundle.getParcelableArrayList("BreakOutRoomList");
        }
    }
}
