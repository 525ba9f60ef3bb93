package com.zalrebex.zangi.core.util;

/**
 * Setting keys, intent extras and broadcast actions shared by the core and the screens.
 */
public class AppConstants {
    public static final String missedCallsCountKey = "com.zalrebex.wisp.MISSED_CALLS_COUNT";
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
    public static final String firstLoginSuccessKey = "com.zalrebex.wisp.FIRST_LOGIN_SUCCESS";
    public static final String PREFS_REFERRAL_CODE_KEY = "com.zalrebex.wisp.REFERRAL_CODE";
    public static final String passwordStatusKey = "com.zalrebex.wisp.PASSWORD_STATUS.";
    public static final boolean WEB_RECENT_CALLS_ENABLED = true;
    /**
     * The app's S3 keys: placeholders, as the replacement server takes any signature.
     */
    public static final String awsAccessKeyId = "AKIAWISPPLACEHOLDER0";
    public static final String apiSecret = "wispPlaceholderSecretKey0000000000000000";

    public static final boolean resellerMode = false;

    /**
     * The home screen: the chosen language, whether it was just changed, whether the status icon
     * shows, whether a tab other than the chats is shown (the number pad's tabs), and the action an
     * intent to the home screen carries.
     */
    public static final String languageCodeKey = "com.zalrebex.wisp.LANGUAGE_CODE";
    public static final String isLanguageChangeKey = "com.zalrebex.wisp.IS_LANGUAGE_CHANGE";
    public static final String showStatusIconKey = "com.zalrebex.wisp.SHOW_STATUS_ICON";
    public static final String numpadKey = "com.zalrebex.wisp.NUMPAD_ACTION";
    public static final String zangiAction = "com.zalrebex.wisp.ZANGI_ACTION";
    /**
     * In-app purchases are offered; the key is the store's public key for the app (a placeholder:
     * IabHelper checks no signature, the server verifies each purchase).
     */
    public static final boolean billingEnabled = true;
    public static final String rsaPublicKey = "wispPlaceholderPublicKey";
    /**
     * The app's sender id for push registration (a placeholder: the Play services stand-in takes any).
     */
    public static final String gcmSenderId = "000000000000";
    /** Request code of the chat's location picker (MapLocationPicker). */
    public static final int locationPickerRequestCode = 4861;
    /** Request code of the chat's photo and video capture (TakePhotoActivity). */
    public static final int captureRequestCode = 4862;
    public static final String quickChatEnableKey = "com.zalrebex.wisp.QUICK_CHAT_ENABLE";
    /**
     * The jid of the chat QuickChatActivity shows, "" while it shows none.
     */
    public static final String currentJidFromQuickChatKey = "com.zalrebex.wisp.CURRENT_JID_FROM_QUICK_CHAT";
    public static final String missedPushNotifyAction = "com.zalrebex.wisp.MISSED_PUSH_NOTIFY";
    public static final String missedCallDisplayNumberKey = "com.zalrebex.wisp.MISSED_CALL_DISPLAY_NUMBER";
    public static final String missedCallAliasNumberKey = "com.zalrebex.wisp.MISSED_CALL_ALIAS_NUMBER";
    /**
     * In MainZangiActivity's arguments: 1 for a call placed from here, 0 for an incoming one.
     */
    public static final String callScreenKey = "com.zalrebex.wisp.CALL_SCREEN_ACTION";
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
    public static final String bucketRedownloadShownKey = "com.zalrebex.wisp.BUCKET_REDOWNLOAD_SHOWN";
    public static final String keyboardHeightKey = "com.zalrebex.wisp.KEYBOARD_HEIGHT";
    public static final String chatSettingsSoundKey = "com.zalrebex.wisp.CHAT_SETTINGS_SOUND";
    /**
     * The chat's broadcasts: a file message to send (the ZangiMessage extra fileMessageKey), a sticker
     * downloaded, a call back or call out to place (the boolean extra keyed callBackCallOutEventKey: true
     * for a call back), the chat list touched, and the chat shown or hidden in a video call.
     */
    public static final String fileMessageKey = "com.zalrebex.wisp.FILE_MESSAGE";
    public static final String stickerDownloadBroadcastAction = "com.zalrebex.wisp.STICKER_DOWNLOAD";
    public static final String callBackCallOutReceiverAction = "com.zalrebex.wisp.CALL_BACK_CALL_OUT";
    public static final String callBackCallOutEventKey = "com.zalrebex.wisp.CALL_BACK_CALL_OUT_EVENT";
    public static final String conversationListTouchAction = "com.zalrebex.wisp.CONVERSATION_LIST_TOUCH";
    public static final String showChatInVideoCallAction = "com.zalrebex.wisp.SHOW_CHAT_IN_VIDEO_CALL";


    /**
     * On the chat and group screens' contact lists a tap selects the contact instead of returning it.
     */
    public static final boolean CONTACT_SELECTION_ENABLED = true;
    /**
     * Intent extra: which contacts the add-to-favourites screen offers (a FavoritesScreenMode).
     */
    public static final String FAVORITES_LOAD_TYPE = "com.zalrebex.wisp.FAVORITES_LOAD_TYPE";
    /**
     * Whether paid calls to numbers outside the service are offered.
     */
    public static final boolean CALL_OUT_ENABLED = true;
    /**
     * Whether video calls are offered.
     */
    public static final boolean VIDEO_CALL_ENABLED = true;
    /**
     * Intent extra of the chat background screen: the number whose chat gets the background.
     */
    public static final String CHAT_BACKGROUND_NUMBER = "com.zalrebex.wisp.CHAT_BACKGROUND_NUMBER";
    /**
     * Intent extra of the shared media screen: the chats (numbers or group room ids) whose media it shows.
     */
    public static final String userPhoneNumberForMediaKey = "com.zalrebex.wisp.USER_PHONE_NUMBER_FOR_MEDIA";


    /**
     * The extra and argument holding the recent entry (RecentItem) a chat is opened for.
     */
    public static final String recentItemKey = "com.zalrebex.wisp.RECENT_GROUP_CLASS_NAME";
    /**
     * Whether the chat list's search offers the users-only / all-contacts header for a number.
     */
    public static boolean searchHeaderEnabled = true;


    /**
     * The action of an intent opening the home screen on a tab, and the extra asking to take the
     * call notification away.
     */
    public static final String currentTabAction = "com.zalrebex.wisp.CURRENT_TAB";
    public static final String hideCallNotificationKey = "com.zalrebex.wisp.HIDE_CALL_NOTIFICATION";
}
