package com.zalrebex.wisp.screens.groups;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;

/**
 * Keeps the stored group chats in step with what the app has on disk for them: after a room's new
 * avatar arrives, its group records the avatar file (or none) the lists show.
 */
public class GroupManager {
    private static final String TAG = GroupManager.class.getSimpleName();

    private static GroupManager instance;

    public static synchronized GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    private GroupManager() {
    }

    /**
     * Re-reads the room's group from storage and stores with it the path of its avatar file, or
     * none when the file is not there. A room that is not stored is left alone.
     */
    public void updateRoom(String roomId) {
        Conversation conversation = App.getInstance().getStorageService().getConversationByJid(roomId);
        if (conversation == null || conversation.getGroupInfo() == null) {
            Logger.w(TAG, "no group for room " + roomId);
            return;
        }
        GroupInfo group = conversation.getGroupInfo();
        File avatar = new File(DataManager.groupChatDir + roomId + "/avatar.png");
        group.setAvatar(avatar.isFile() ? avatar.getPath() : null);
        App.getInstance().getStorageService().updateGroup(group);
        Logger.d(TAG, "room " + roomId + " avatar " + group.getAvatar());
    }
}
