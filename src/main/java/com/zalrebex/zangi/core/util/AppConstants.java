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
     * The action of an intent opening the home screen on a tab, and the extra asking to take the
     * call notification away.
     */
    public static final String currentTabAction = "com.zalrebex.wisp.CURRENT_TAB";
    public static final String hideCallNotificationAction = "com.zalrebex.wisp.HIDE_CALL_NOTIFICATION";
}
