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

    public static final String quickChatEnableKey = "com.zalrebex.wisp.QUICK_CHAT_ENABLE";
    /**
     * The jid of the chat QuickChatActivity shows, "" while it shows none.
     */
    public static final String currentJidFromQuickChatKey = "com.zalrebex.wisp.CURRENT_JID_FROM_QUICK_CHAT";
    public static final String missedPushNotifyAction = "com.zalrebex.wisp.MISSED_PUSH_NOTIFY";
    public static final String missedCallDisplayNumberAction = "com.zalrebex.wisp.MISSED_CALL_DISPLAY_NUMBER";
    public static final String missedCallAliasNumberAction = "com.zalrebex.wisp.MISSED_CALL_ALIAS_NUMBER";
    /**
     * In MainZangiActivity's arguments: 1 for a call placed from here, 0 for an incoming one.
     */
    public static final String callScreenAction = "com.zalrebex.wisp.CALL_SCREEN_ACTION";
}
