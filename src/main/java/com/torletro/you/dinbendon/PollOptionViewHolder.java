/*
 * Holds one option row's views, each looked up once at construction by the ids the caller passes,
 * so binding code can reuse them without repeated findViewById calls. The two flags are per-row
 * state that the activity sets and reads. Because they live on the holder, they follow the row
 * view itself, not any particular option, when that view is recycled.
 */
package com.torletro.you.dinbendon;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one option row of DinBenDonContentActivity (layout dinbendon_options_list_item),
 * found once by the ids the activity passes, and the row's expand and comment-editing state.
 */
class PollOptionViewHolder {
    final ImageView voteView;
    final TextView descriptionText;
    final TextView voteCountText;
    final ImageView moreView;
    final View infoLayout;
    final View extraLayoutInfo;
    final ImageView memberAvatar;
    final View infoUpdateImage;
    final TextView commentText;
    final EditText commentEdit;
    final View extraEditInfo;
    /**
     * False until set; whether the row's extra info is shown expanded.
     */
    boolean moreExpanded;
    /**
     * False until set; whether the row is in comment-editing mode.
     */
    boolean commentEditing;

    /**
     * An id missing from the row leaves that field null. A view of the wrong type fails its cast
     * with ClassCastException.
     */
    PollOptionViewHolder(DinBenDonContentActivity activity, View row, int voteId, int descriptionId, int votesCountId,
            int moreId, int infoLayoutId, int extraLayoutInfoId, int memberAvatarId, int infoUpdateImageId,
            int commentTextId, int commentEditId, int extraEditInfoId) {
        voteView = (ImageView) row.findViewById(voteId);
        descriptionText = (TextView) row.findViewById(descriptionId);
        voteCountText = (TextView) row.findViewById(votesCountId);
        moreView = (ImageView) row.findViewById(moreId);
        infoLayout = row.findViewById(infoLayoutId);
        extraLayoutInfo = row.findViewById(extraLayoutInfoId);
        memberAvatar = (ImageView) row.findViewById(memberAvatarId);
        infoUpdateImage = row.findViewById(infoUpdateImageId);
        commentText = (TextView) row.findViewById(commentTextId);
        commentEdit = (EditText) row.findViewById(commentEditId);
        extraEditInfo = row.findViewById(extraEditInfoId);
    }
}
