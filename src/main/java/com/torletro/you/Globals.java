package com.torletro.you;

import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torletro.cesar.glfxmanager.GLFXManager;
import com.torletro.cesar.mediamanager.MediaManager;
import com.torletro.cesar.title.TitleManager;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.PreferenceUtil;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: the settings, the signed-in user's account and registration data (kept in
 * the preferences, so they outlive a restart), the shared background executor and the image
 * loader.
 */
public class Globals extends Application {
    /**
     * Null until onCreate runs, so getInstance and every static helper here that uses it need the
     * application to be created first.
     */
    private static Globals instance;

    /** The app's preferences, the file PreferenceUtil writes. */
    public static SharedPreferences settings;

    /** One pool runs the app's background work; the three names are the callers'. */
    public static final ExecutorService threadPool = Executors.newCachedThreadPool();
    public static final Executor taskExecutor = threadPool;
    public static final Executor executor = threadPool;

    /**
     * Caches in memory and on disk; onCreate installs it as the image loader's default, so loads
     * that pass no options use it.
     */
    public static final DisplayImageOptions defaultImageOption = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    public static final DisplayImageOptions displayOptions = defaultImageOption;

    /**
     * These two flags live only in memory and are false again after a process restart, unlike the
     * values kept in the preferences.
     */
    private boolean initialized = false;
    private boolean needRefresh = false;

    public static Globals getInstance() {
        return instance;
    }

    /** Makes the video engine's managers (effect catalogue, title paths, media slots). */
    public static void initEditingEngine() {
        // Each manager's getInstance is called only for its side effect and the returned object is
        // dropped; needs instance, so call after onCreate.
        GLFXManager.getInstance(instance.getApplicationContext());
        TitleManager.getInstance();
        MediaManager.getInstance();
    }

    /** The signed-in user as saved by CLUtility.saveUserInfo. */
    public static UserInfo getCurrentUser() {
        return CLUtility.getUserInfo(instance);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and settings are set before anything else here, because the getters and setters
        // below read them.
        instance = this;
        settings = getSharedPreferences(PreferenceUtil.PREFERENCES_NAME, MODE_PRIVATE);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultImageOption)
                .build());
    }

    private String getString(String key) {
        // A missing key reads as "" rather than null, so callers test isEmpty().
        return settings.getString(key, "");
    }

    private void put(String key, String value) {
        // apply() writes to disk in the background; reads in this process see the new value at
        // once.
        settings.edit().putString(key, value).apply();
    }

    private void put(String key, long value) {
        settings.edit().putLong(key, value).apply();
    }

    private void put(String key, boolean value) {
        settings.edit().putBoolean(key, value).apply();
    }

    /** The access token that API calls send as "token". */
    public String getToken() {
        return getString("accessToken");
    }

    public String getAccessToken() {
        return getToken();
    }

    public void setAccessToken(String token) {
        put("accessToken", token);
    }

    public void setAccessTokenExpireTime(long time) {
        put("accessTokenExpireTime", time);
    }

    public boolean hasPendingTokenUpdate() {
        return settings.getBoolean("pendingTokenUpdate", false);
    }

    public void setPendingTokenUpdate(boolean pending) {
        put("pendingTokenUpdate", pending);
    }

    /** The id and source ("Phone", "Facebook", "Google") of the account the user signed in with. */
    public void setLoginAccount(String id, String source, boolean useTwServer) {
        // One editor, so the id, the source and the server flag are stored together, never some
        // without the others.
        settings.edit()
                .putString("accountToken", id)
                .putString("accountSource", source)
                .putBoolean("useTwServer", useTwServer)
                .apply();
    }

    public String getAccountToken() {
        return getString("accountToken");
    }

    public String getAccountSource() {
        return getString("accountSource");
    }

    public void setUserId(String userId) {
        put("userId", userId);
    }

    /** The registered user's id, 0 when no user is registered on this device. */
    public long getRegisteredUserId() {
        // NumberUtils.toLong gives 0 for "" or for text that is not a number, so a missing or
        // malformed id both read as 0.
        return NumberUtils.toLong(getString("userId"));
    }

    public void setTempId(String tempId) {
        put("tempId", tempId);
    }

    public void setDomain(String domain) {
        put("domain", domain);
    }

    public void setRegisterCountryCode(String countryCode) {
        put("registerCountryCode", countryCode);
    }

    public void setRegisterPhoneNumber(String phoneNumber) {
        put("registerPhoneNumber", phoneNumber);
    }

    public void setRegisterRegionCode(String regionCode) {
        put("registerRegionCode", regionCode);
    }

    /** The pending phone registration: country code, phone number and region, in that order. */
    public String[] getRegisterPhoneInfo() {
        // A part never set comes back as "", not null.
        return new String[] {getString("registerCountryCode"), getString("registerPhoneNumber"),
                getString("registerRegionCode")};
    }

    public void setRegisterEmail(String email) {
        put("registerEmail", email);
    }

    public void setRegisterTime(long time) {
        put("registerTime", time);
    }

    public void setRegisterType(int registerType) {
        settings.edit().putInt("registerType", registerType).apply();
    }

    public boolean isEmailVerified() {
        return settings.getBoolean("emailVerified", false);
    }

    public void setEmailVerified(boolean verified) {
        put("emailVerified", verified);
    }

    public void setBindAccountRemindTime(long time) {
        put("bindAccountRemindTime", time);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public long getBindAccountRemindTime() {
        return settings.getLong("bindAccountRemindTime", 0);
    }

    /** Set when the friend list must be reloaded. */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    /**
     * Starts the signed-in user's session: the chat connection (in the background) unless it is
     * up, or the user has no chat account (no temp id).
     */
    public void initUserSession() {
        String tempId = getString("tempId");
        // Skipped when there is no temp id, and when the connection is already up, so a connected
        // session is not authenticated twice.
        if (!tempId.isEmpty() && !ChatConnectionManager.getInstance().isConnected()) {
            ChatConnectionManager.getInstance().authenticate(tempId, getToken(), true, null);
        }
    }

    /** The user's data (the friend lists) are to be loaded afresh. */
    public void loadUserData() {
        setNeedRefresh(true);
    }
}
