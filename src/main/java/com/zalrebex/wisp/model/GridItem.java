package com.zalrebex.wisp.model;

import android.graphics.Bitmap;

/** One cell of the chat's attach grid: an image, its title and the drawable of its button. */
public class GridItem {
    private final Bitmap image;
    private final String title;
    private final int drawableRes;

    public GridItem(Bitmap image, String title, int drawableRes) {
        this.image = image;
        this.title = title;
        this.drawableRes = drawableRes;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public int getDrawableRes() {
        return drawableRes;
    }
}
