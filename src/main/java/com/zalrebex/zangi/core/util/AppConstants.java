package com.zalrebex.zangi.core.util;

/**
 * Setting keys, intent extras and broadcast actions shared by the core and the screens.
 */
public class AppConstants {
    public static final String missedCallsTitle = "com.zalrebex.wisp.MISSED_CALLS_COUNT";
    public static final String syncDoneKey = "com.zalrebex.wisp.CONTACTS_SYNC_DONE";
    public static final String syncingKey = "com.zalrebex.wisp.CONTACTS_SYNCING";
    public static final String lastSyncTimeKey = "lastSyncTime";
    public static final String serviceUrlKey = "com.zalrebex.wisp.SERVICE_URL";
    public static final String ratesUrlKey = "com.zalrebex.wisp.RATES_URL";
    public static final String mapUrlKey = "com.zalrebex.wisp.MAP_URL";
    public static final String stickerGroupsKey = "com.zalrebex.wisp.STICKER_GROUPS";
    public static final String stickerBucketReadyAction = "com.zalrebex.wisp.STICKER_BUCKET_READY";
    public static final String stickerBucketReadyKey = "com.zalrebex.wisp.STICKER_BUCKET_READY_SUCCESS";
    public static final String s3UrlKey = "com.zalrebex.wisp.S3_URL";
    public static final String unreadMsgAction = "com.zalrebex.wisp.UNREAD_MSG";
    public static final String pinCodeFromSmsAction = "com.zalrebex.wisp.PIN_CODE_FROM_SMS";
    /**
     * The app's S3 keys: placeholders, as the replacement server takes any signature.
     */
    public static final String awsAccessKeyId = "AKIAWISPPLACEHOLDER0";
    public static final String apiSecret = "wispPlaceholderSecretKey0000000000000000";

    public static final boolean resellerMode = false;

    /**
     * The chat screen: its stickers (recent-stickers tab, sticker store buttons), the sticker groups whose
     * tab icon is a drawable (none ships inside the app, so no real group id matches them), and the offer
     * of a paid SMS to a number not on the service.
     */
    public static final boolean recentStickersEnabled = true;
    public static final boolean stickersStoreEnabled = true;
    public static final boolean smsFallbackEnabled = true;
    public static final int defaultStickerGroupId = -1;
    public static final int firstBuiltInStickerGroupId = -2;
    public static final int secondBuiltInStickerGroupId = -3;
    /**
     * Chat settings: the chat list pane on the left, the chosen language, the sticker-retry dialog shown
     * once, the measured keyboard height (the chat's panels take it), a sound for messages of other chats.
     */
    public static final String switchToLeftKey = "com.zalrebex.wisp.SWITCH_TO_LEFT";
    public static final String languageCodeKey = "com.zalrebex.wisp.LANGUAGE_CODE";
    public static final String bucketRedownloadShownKey = "com.zalrebex.wisp.BUCKET_REDOWNLOAD_SHOWN";
    public static final String keyboardHeightKey = "com.zalrebex.wisp.KEYBOARD_HEIGHT";
    public static final String chatSettingsSoundKey = "com.zalrebex.wisp.CHAT_SETTINGS_SOUND";
    /**
     * The chat's broadcasts: a file message to send (the ZangiMessage extra fileMessageKey), a sticker
     * downloaded, a call back or call out to place (the boolean extra keyed callBackCallOutEventAction: true
     * for a call back), the chat list touched, and the chat shown or hidden in a video call.
     */
    public static final String fileMessageKey = "com.zalrebex.wisp.FILE_MESSAGE";
    public static final String stickerDownloadBroadcastAction = "com.zalrebex.wisp.STICKER_DOWNLOAD";
    public static final String callBackCallOutReceiverAction = "com.zalrebex.wisp.CALL_BACK_CALL_OUT";
    public static final String callBackCallOutEventAction = "com.zalrebex.wisp.CALL_BACK_CALL_OUT_EVENT";
    public static final String conversationListTouchAction = "com.zalrebex.wisp.CONVERSATION_LIST_TOUCH";
    public static final String showChatInVideoCallAction = "com.zalrebex.wisp.SHOW_CHAT_IN_VIDEO_CALL";
}
