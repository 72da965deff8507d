package com.torletro.you.utility;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.you.Globals;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.pages.photoimport.ImageItem;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** The app's shared helpers (UiUtils is the same class under the other name callers use). */
public class CLUtility {
    private static final String TAG = "CLUtility";
    public static final String ACTION_EMAIL_VERIFIED = "com.torletro.you.EMAIL_VERIFIED";

    /** Shows a toast; callable from any thread. */
    public static void showMessage(final Context context, final String message) {
        // A Handler on the main looper lets worker threads show toasts. The toast always appears
        // later, even when this is called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showErrorMessage(Context context, String message) {
        showMessage(context, message);
    }

    public static void showToast(Context context, String message) {
        showMessage(context, message);
    }

    public static Dialog showProgressDialog(Context context, CharSequence title, CharSequence message) {
        return ProgressDialog.show(context, title, message, true);
    }

    /** imm is the INPUT_METHOD_SERVICE. */
    public static void hideSoftKeyboard(Object imm, TextView view) {
        ((InputMethodManager) imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Shows the keyboard for the focused view, or hides it. */
    public static void setSoftKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (visible) {
            // Showing needs a focused view. Without one, nothing happens.
            if (focus != null) {
                imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            // Hiding needs some window token. With nothing focused, the decor view's token is
            // used.
            View view = focus != null ? focus : activity.getWindow().getDecorView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setSoftInputVisible(Activity activity, boolean visible) {
        setSoftKeyboardVisible(activity, visible);
    }

    public static void setKeyboardVisible(Activity activity, boolean visible) {
        setSoftKeyboardVisible(activity, visible);
    }

    /** Remembers whether a sign-up is under way. */
    public static void setRegistering(Activity activity, boolean registering) {
        PreferenceUtil.put("registering", registering, activity);
    }

    /** Keeps the signed-in user's info in the preferences; null forgets it. */
    public static void saveUserInfo(Context context, UserInfo info) {
        // An empty string stands for no saved user. getUserInfo reads it back as all-null fields.
        String value = "";
        if (info != null) {
            try {
                value = new JSONObject()
                        .put("userId", info.userId)
                        .put("tempId", info.tempId)
                        .put("domain", info.domain)
                        .put("publicId", info.publicId)
                        .put("name", info.name)
                        .toString();
            } catch (JSONException e) {
                // A JSON failure becomes unchecked instead of saving partial info.
                throw new IllegalStateException(e);
            }
        }
        PreferenceUtil.putString("userInfo", value, context);
    }

    /** The info saveUserInfo kept; its fields are null when none was saved. */
    public static UserInfo getUserInfo(Context context) {
        UserInfo info = new UserInfo();
        String value = PreferenceUtil.getString("userInfo", context);
        // Unreadable text is logged. The result is then a UserInfo with null fields, never null
        // itself.
        if (!value.isEmpty()) {
            try {
                JSONObject json = new JSONObject(value);
                // The null fallback keeps absent fields null rather than empty text.
                info.userId = json.optString("userId", null);
                info.tempId = json.optString("tempId", null);
                info.domain = json.optString("domain", null);
                info.publicId = json.optString("publicId", null);
                info.name = json.optString("name", null);
            } catch (JSONException e) {
                Log.w(TAG, "[getUserInfo] " + e);
            }
        }
        return info;
    }

    public static UserInfo getCurrentUser(Context context) {
        return getUserInfo(context);
    }

    /** A registered user may swap the e-mail linked to the account. */
    public static boolean canLinkAnotherEmail() {
        // An id of 0 means there is no registered user.
        return Globals.getInstance().getRegisteredUserId() != 0;
    }

    /** Tells the app's screens that the user's e-mail is verified. */
    public static void notifyEmailVerified(Context context) {
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(new Intent(ACTION_EMAIL_VERIFIED).setPackage(context.getPackageName()));
    }

    /** The user id of an XMPP address ("42@host/resource" gives "42"); other ids as they are. */
    public static String toId(String address) {
        if (address == null) {
            return null;
        }
        int at = address.indexOf('@');
        // An address with no '@' is returned whole, and "@host" gives an empty id.
        return at < 0 ? address : address.substring(0, at);
    }

    /** The call timer's text for a time in milliseconds (given as text). */
    public static CharSequence formatTimer(String ms) {
        // Text that is not a number reads as 0, so the timer shows zero instead of failing.
        return TimeFormatter.formatDuration(NumberUtils.toLong(ms));
    }

    public static String formatDuration(long ms) {
        return TimeFormatter.formatDuration(ms);
    }

    public static String formatDate(Date date) {
        // A new SimpleDateFormat is made on each call, because one instance must not be shared
        // between threads.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(date);
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isCellularConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected mobile network counts. Wi-Fi and other types give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The item for a local photo file, keeping the hash it has; null when the file is gone. */
    public static ImageItem getImageItem(Context context, ImageItem item) {
        File file = new File(item.getFilePath());
        // isFile is false both for a missing path and for a directory.
        if (!file.isFile()) {
            return null;
        }
        ImageItem result = new ImageItem(file.getName(), file.getPath());
        // The name and path come from the file itself. The hash is carried over unchanged.
        result.setHash(item.getHash());
        return result;
    }

    /** The MD5 of the text, as 32 lower-case hex digits. */
    public static String computeHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, and a negative byte prints unsigned (-1 gives
                // "ff"). MD5's 16 bytes therefore always give 32 digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The "totalSize" of a paged list reply, -1 when it can't be read. */
    public static int getTotalSize(String json) {
        try {
            return new JSONObject(json).getInt("totalSize");
        } catch (JSONException | NullPointerException e) {
            // A null body also gives -1.
            return -1;
        }
    }

    /** The number of "results" in a paged list reply, -1 when they can't be read. */
    public static int getResultsSize(String json) {
        try {
            // A reply without a results array gives -1, which differs from an empty page's 0.
            return new JSONObject(json).getJSONArray("results").length();
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
    }

    /** The pages that hold total records, perPage on a page: 41 records of 20 take 3. */
    public static int getPageCount(int total, int perPage) {
        // This rounds up. A total of 0 gives 0. perPage must be positive, and a total near
        // Integer.MAX_VALUE overflows.
        return (total + perPage - 1) / perPage;
    }

    /** The file path behind a file or media store Uri, null when there is none. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file Uri needs no lookup. Every other scheme goes through the content resolver's DATA
        // column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // A null or empty cursor gives null, and the column itself may also hold null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    public static File getFileFromUri(Context context, Uri uri) {
        String path = getRealPathFromUri(context, uri);
        return path == null ? null : new File(path);
    }

    /** The video's length in milliseconds, 0 when it can't be read. */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing duration key reads as 0.
            return NumberUtils.toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            Log.w(TAG, "[getVideoDuration] " + e);
            return 0;
        } finally {
            try {
                // The retriever is released on every path. A failure to release is only logged.
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "[getVideoDuration] " + e);
            }
        }
    }

    /** Writes a JPEG thumbnail of the video into the cache; its path, or null when none can be made. */
    public static String createVideoThumbnail(String videoPath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }
        // The file is named after the video file, so a later video with the same name replaces
        // this thumbnail.
        File file = new File(Globals.getInstance().getCacheDir(), new File(videoPath).getName() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getPath();
        } catch (IOException e) {
            Log.w(TAG, "[createVideoThumbnail] " + e);
            return null;
        }
    }

    /** An image file's width and height, (0, 0) when it can't be read. */
    public static Pair<Integer, Integer> getImageDimensions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read. No pixels are decoded, and decodeFile returns null here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An unreadable file leaves outWidth and outHeight at -1, which are clamped here to 0.
        return new Pair<>(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /** The app's folder on the shared storage, where exported files go. */
    public static String getStorageFolderPath() {
        return new File(Environment.getExternalStorageDirectory(), "U").getPath();
    }

    public static void prepareStorageFolder() {
        // An existing folder is left as it is.
        new File(getStorageFolderPath()).mkdirs();
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** Where a voice message with this tag is kept once downloaded. */
    public static String getVoiceFilePath(Context context, String tag) {
        File folder = new File(context.getCacheDir(), "voice");
        // The folder is made on every call, so callers can write to the path at once.
        folder.mkdirs();
        return new File(folder, tag).getPath();
    }

    /** prefix + suffix in dir, or prefix(n) + suffix when that name is taken. */
    public static File createUniqueFile(String prefix, String suffix, File dir) {
        File file = new File(dir, prefix + suffix);
        // The counter starts at 1 and stops at the first free name: "a.txt", then "a(1).txt", then
        // "a(2).txt".
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, prefix + "(" + n + ")" + suffix);
        }
        return file;
    }

    /** Writes the text (UTF-8) to the file, or appends it; the file's path. */
    public static String writeTextToFile(Context context, String text, File file, boolean append) throws IOException {
        // With append false, an existing file is truncated.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
        return file.getPath();
    }

    /** Lays the dialog along the bottom of the screen, full width. */
    public static void setupDialogWindow(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // A dialog without a window is left unchanged.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Gives 0 when the platform has no status_bar_height resource.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void addLinks(TextView view) {
        // Linkify.ALL covers web, e-mail, phone and map addresses.
        Linkify.addLinks(view, Linkify.ALL);
    }
}
