/*
 * Makes one square thumbnail view per image message for CenterLockHorizontalScrollview's strip.
 * Each view decodes the message's file with power-of-two subsampling, which keeps both sides of
 * the bitmap at least about the 72 dp thumbnail size. CENTER_CROP then fills the square with it.
 */
package com.zalrebex.wisp.extended.scrollview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;

/** The thumbnails of the image messages about to be sent, one square image view each. */
public class CustomListAdapter extends ArrayAdapter<ZangiMessage> {
    private static final int THUMBNAIL_DP = 72;

    public CustomListAdapter(Context context, ArrayList<ZangiMessage> messages) {
        super(context, 0, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
        // 72 dp in pixels, for example 144 px on a screen with density 2.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_DP,
                getContext().getResources().getDisplayMetrics()));
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The file is decoded on the calling thread each time a view is requested.
        imageView.setImageBitmap(decodeThumbnail(getItem(position).getFilePath(), size));
        return imageView;
    }

    /** The image file scaled down by powers of two to about size pixels; null if it cannot be read. */
    private static Bitmap decodeThumbnail(String path, int size) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only the image's size. If the file cannot be read, the sizes stay at
        // zero or below, the loop below never runs and the full decode returns null.
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving would still leave both sides at least
        // size. For 4000×3000 and size 144 it goes 2, 4, 8, 16 and then stops, because 4000/32 is
        // 125; the result is a bitmap of about 250×187.
        while (bounds.outWidth / (options.inSampleSize * 2) >= size && bounds.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
