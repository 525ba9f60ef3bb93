package com.zalrebex.wisp.screens.avatars;

import android.app.Activity;
import android.widget.ImageView;

import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.wisp.utils.ViewUtils;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * Shows users' avatars, the avatar.png their profile keeps under the profile picture folder, in
 * ImageViews; a default drawable where a user has none.
 */
public class AvatarLoader {
    private final ImageLoader imageLoader;

    /**
     * defaultRes: the drawable shown without an avatar, 0 for none.
     */
    public AvatarLoader(Activity activity, int defaultRes) {
        imageLoader = new ImageLoader(activity, ViewUtils.getImageSize(activity), defaultRes);
    }

    /**
     * The avatar of the contact's first number that belongs to a user of the service.
     */
    public void loadContactAvatar(ZangiContact contact, ImageView view, int defaultRes) {
        List<ZangiNumber> numbers = contact.getOnlyZangiNumbersList();
        if (numbers.isEmpty()) {
            imageLoader.loadImage(null, view, defaultRes);
        } else {
            ZangiNumber number = numbers.get(0);
            loadAvatar(number.getFullNumber() != null ? number.getFullNumber() : number.getNumber(), view, defaultRes);
        }
    }

    /**
     * The avatar of the user with this number, in any form ("+374 99-123456" or "37499123456").
     */
    public void loadAvatar(String number, ImageView view, int defaultRes) {
        String user = ScreenUtils.formatNumber(number);
        imageLoader.loadImage(user == null ? null : DataManager.profilePictureDir + user + "/avatar.png", view, defaultRes);
    }
}
