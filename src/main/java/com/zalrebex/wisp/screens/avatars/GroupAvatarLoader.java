package com.zalrebex.wisp.screens.avatars;

import android.app.Activity;
import android.widget.ImageView;

import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.utils.ViewUtils;
import com.zalrebex.zangi.core.messaging.service.DataManager;

/**
 * Shows group chats' avatars, the avatar.png kept under the group chat folder by room id, in
 * ImageViews; a default drawable where a group has none.
 */
public class GroupAvatarLoader {
    private final ImageLoader imageLoader;

    public GroupAvatarLoader(Activity activity, int defaultRes) {
        imageLoader = new ImageLoader(activity, ViewUtils.getImageSize(activity), defaultRes);
    }

    public void loadGroupAvatar(String roomId, ImageView view, int defaultRes) {
        imageLoader.loadImage(getPath(roomId), view, defaultRes);
    }

    /**
     * Forgets the group's avatar, so the next load reads a changed file.
     */
    public void removeFromCache(String roomId) {
        imageLoader.removeFromCache(getPath(roomId));
    }

    private static String getPath(String roomId) {
        return DataManager.groupChatDir + roomId + "/avatar.png";
    }
}
