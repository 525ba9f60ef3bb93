/*
 * Reads the device's photo paths from MediaStore on the main thread in onCreate and shows the
 * empty label when there are none. The paths fill a grid whose cells load through ImageLoader at
 * 96 dp. A tap puts the chosen path in the result intent with RESULT_OK and finishes. sInstance is
 * set in onCreate and cleared in onDestroy only if it still points at this instance, so destroying
 * an older gallery never clears a newer one.
 */
package com.zalrebex.wisp.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo gallery: the device's photos, newest first, in a grid; a tap returns the photo's path
 * as the result (extra com.zalrebex.wisp.PHOTO_URI). sInstance is the open gallery, if any.
 */
public class GalleryMainActivity extends AppCompatActivity {

    private static final String TAG = GalleryMainActivity.class.getCanonicalName();

    /**
     * Points at the most recently created gallery until that same instance is destroyed.
     */
    public static GalleryMainActivity sInstance;

    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.gallery_main);

        // The cell height and the loader's target size use the same 96 dp, so the loaded bitmaps
        // match the cells.
        final int cellSize = ScreenUtils.dpToPx(96);
        imageLoader = ImageLoader.create(this, cellSize, R.drawable.chat_default_avatar);
        final List<String> photos = loadPhotos();
        // The list is read once, so photos added while the screen is open do not appear.
        findViewById(R.id.gallery_empty).setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);

        GridView grid = (GridView) findViewById(R.id.gallery_grid);
        // Resource 0 is fine because getView builds its own ImageView, so ArrayAdapter never
        // inflates a layout.
        grid.setAdapter(new ArrayAdapter<String>(this, 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                // Each cell is as wide as its column and 96 dp tall.
                view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageLoader.loadImage(getItem(position), view, R.drawable.chat_default_avatar);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The grid shows this same list, so the tapped position indexes it directly.
                result.putExtra("com.zalrebex.wisp.PHOTO_URI", photos.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * The paths of the device's photos, newest first; none when storage cannot be read.
     */
    private List<String> loadPhotos() {
        List<String> photos = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor; a null cursor, which the query can return, is
        // skipped when closing and by the loop check below.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Rows without a file path are skipped, so neither the grid nor the result ever
                // gets a null path.
                if (cursor.getString(0) != null) {
                    photos.add(cursor.getString(0));
                }
            }
        } catch (SecurityException e) {
            // Without storage permission the query throws; the empty list then shows the empty
            // label.
            Logger.e(TAG, "no access to the photos: " + e.getMessage());
        }
        return photos;
    }
}
