package com.torletro.you.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torletro.U.R;
import com.torletro.you.Globals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one database. Each table keeps one kind of model; a save writes the key column and
 * only the columns it names, so the other columns of an existing row keep their values; a new row
 * gets all of the model's values.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "u.db";

    private static DatabaseHelper instance;
    private final Context context;

    /** The helper of the running Application. */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null || instance.context != Globals.getInstance()) {
            instance = new DatabaseHelper(Globals.getInstance());
        }
        return instance;
    }

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE friends (UserId INTEGER PRIMARY KEY, Id TEXT, DisplayName TEXT, UserType TEXT,"
                + " AvatarUrl TEXT, isHidden INTEGER, isFriend INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE chat_groups (GroupId INTEGER PRIMARY KEY, ChatId INTEGER, UserId TEXT, Jid TEXT,"
                + " DisplayName TEXT, AvatarUrl TEXT, AlbumId TEXT, Type TEXT, isModerated INTEGER, DraftText TEXT,"
                + " LastRead INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE messages (MessageId TEXT PRIMARY KEY, GroupId TEXT, Type TEXT, Content TEXT,"
                + " Seq INTEGER, SendTime INTEGER, CreatedTime INTEGER, SendStatus TEXT, Status TEXT, CallId TEXT)");
        db.execSQL("CREATE TABLE topics (TopicId INTEGER PRIMARY KEY, GroupId INTEGER, Type TEXT, Title TEXT,"
                + " Content TEXT, CreatorId TEXT, CreatedTime INTEGER, CommentCount INTEGER, LikeCount INTEGER,"
                + " isLiked INTEGER, isClosed INTEGER, isStuck INTEGER, isMultiSelect INTEGER,"
                + " isNotificationMuted INTEGER, Attachments TEXT)");
        db.execSQL("CREATE TABLE poll_options (OptionId INTEGER PRIMARY KEY, TopicId INTEGER, OptionOrder INTEGER,"
                + " Description TEXT, VoteCount INTEGER, isVoted INTEGER, Comments TEXT)");
        db.execSQL("CREATE TABLE comments (PostId INTEGER PRIMARY KEY, TopicId INTEGER, CreatorId TEXT,"
                + " Content TEXT, CreatedTime INTEGER, Attachments TEXT)");
        db.execSQL("CREATE TABLE media (MediaId INTEGER PRIMARY KEY, AlbumId TEXT, Width INTEGER, Height INTEGER,"
                + " Original TEXT, Thumbnail TEXT)");
        db.execSQL("CREATE TABLE albums (AlbumId TEXT PRIMARY KEY, GroupId TEXT, AlbumName TEXT,"
                + " LastModified INTEGER, NumberOfMedia INTEGER, CreatorId TEXT, AlbumType TEXT)");
        db.execSQL("CREATE TABLE sticker_packs (PackId INTEGER PRIMARY KEY, Name TEXT)");
        db.execSQL("CREATE TABLE stickers (StickerId INTEGER PRIMARY KEY, PackId INTEGER, Url TEXT)");
        addShippedStickers(db);
    }

    /** The sticker pack that comes with the app: pack 1, a sticker for each picture in assets/stickers. */
    private void addShippedStickers(SQLiteDatabase db) {
        db.execSQL("INSERT INTO sticker_packs (PackId, Name) VALUES (?, ?)", new Object[] {1, context.getString(R.string.sticker_pack_name)});
        try {
            String[] pictures = context.getAssets().list("stickers");
            for (int i = 0; i < pictures.length; i++) {
                db.execSQL("INSERT INTO stickers (StickerId, PackId, Url) VALUES (?, ?, ?)",
                        new Object[] {i + 1, 1, "assets://stickers/" + pictures[i]});
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes the key and the named columns of values into the row whose key matches, or all of
     * values into a new row when there is none.
     */
    void save(String table, String key, ContentValues values, List<String> columns) {
        ContentValues picked = new ContentValues(values);
        for (String column : values.keySet()) {
            if (!column.equals(key) && !columns.contains(column)) {
                picked.remove(column);
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        String[] keyValue = {values.getAsString(key)};
        if (db.update(table, picked, key + "=?", keyValue) == 0) {
            db.insert(table, null, values);
        }
    }

    interface RowReader<T> {
        T read(Cursor c);
    }

    /** The rows that match, in orderBy order (null: any), each read into a model. */
    <T> List<T> list(String table, String selection, String orderBy, RowReader<T> reader, String... args) {
        List<T> rows = new ArrayList<>();
        Cursor c = getReadableDatabase().query(table, null, selection, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                rows.add(reader.read(c));
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** The first matching row, or null. */
    <T> T first(String table, String selection, RowReader<T> reader, String... args) {
        List<T> rows = list(table, selection, null, reader, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    static long number(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    static boolean flag(Cursor c, String column) {
        return number(c, column) != 0;
    }
}
