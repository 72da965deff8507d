/*
 * Shows, in one grid, the stickers of all the packs the sticker store returns, in pack order. Each
 * view is built afresh and reads the store again, and a tap passes the matching sticker to the
 * listener set beforehand.
 */
package com.torletro.you.sticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.utility.LoadImageUtils;

import java.util.ArrayList;
import java.util.List;

/** The sticker panel: the stickers of the user's packs; a tap hands the sticker to the listener. */
public class StickerFragment extends Fragment {
    private StickerSelectListener listener;

    public void setListener(StickerSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker, container, false);
        // Filled once per view creation, so packs added later appear only when the view is created
        // again.
        final List<StickerObj> stickers = new ArrayList<>();
        for (StickerPackObj pack : AppDataManager.getStickerStore().getAll()) {
            stickers.addAll(AppDataManager.getStickerStore().getStickers(pack.getPackId()));
        }
        GridView grid = (GridView) view.findViewById(R.id.stickerGrid);
        // The resource id 0 is never used, because getView is overridden and inflates sticker_item
        // itself.
        grid.setAdapter(new ArrayAdapter<StickerObj>(getActivity(), 0, stickers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused and only its image is reloaded, which assumes every
                // cell is an ImageView.
                ImageView image = convertView != null ? (ImageView) convertView
                        : (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.sticker_item, parent, false);
                LoadImageUtils.loadSticker(getContext(), getItem(position), image);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the same list the adapter shows, and the listener must be
                // set before the first tap, because it is called without a null check.
                listener.onStickerSelected(stickers.get(position));
            }
        });
        return view;
    }
}
