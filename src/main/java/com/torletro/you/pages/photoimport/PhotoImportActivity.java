/*
 * Shows the device's camera-folder photos, newest first, in a grid and returns the ones the user
 * picks. onCreate fills photos once from ImageLister. After that, the adapter, the tap listener
 * and two buttons all work on the shared photos and selected lists. Import puts selected in the
 * result Intent; Back finishes without setting a result.
 */
package com.torletro.you.pages.photoimport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.utility.LoadImageUtils;

import java.util.ArrayList;

/**
 * Picks photos of the device (the camera folder, newest first): a tap selects or unselects one,
 * Import returns the selected ones, in the order they were picked, as the Serializable
 * "import_images" (ArrayList of ImageItem).
 */
public class PhotoImportActivity extends BaseActivity {
    private final ArrayList<ImageItem> photos = new ArrayList<>();
    /**
     * Keeps the photos in tap order. ImageItem defines no equals, so contains and remove match the
     * same objects held in photos.
     */
    private final ArrayList<ImageItem> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_import);
        new ImageLister(this).loadImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getPath(), photos, "DESC", true);
        GridView grid = (GridView) findViewById(R.id.photoImportGrid);
        grid.setAdapter(new ArrayAdapter<ImageItem>(this, 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when the grid offers one. The item layout must be a
                // bare ImageView for these casts to hold.
                ImageView image = convertView != null ? (ImageView) convertView
                        : (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.photo_import_item, parent, false);
                LoadImageUtils.loadFromFile(getItem(position).getPath(), image);
                // Sets the selected state again on every bind, because a recycled cell may still
                // show another photo's state.
                image.setSelected(selected.contains(getItem(position)));
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem photo = photos.get(position);
                // remove returns false for an unpicked photo, so one tap toggles it: a picked
                // photo is dropped, and an unpicked one is appended at the end.
                if (!selected.remove(photo)) {
                    selected.add(photo);
                }
                view.setSelected(selected.contains(photo));
            }
        });
        findViewById(R.id.photoImportBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.photoImportDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("import_images", selected));
                finish();
            }
        });
    }
}
