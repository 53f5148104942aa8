package com.pelrevo.rizak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm: copies its sound (an asset
 * under the playlist folder, or a remote file read from its location) into the shared Ringtones,
 * Notifications or Alarms folder, adds the copy to the media store flagged for that use, makes it
 * the default for the type and broadcasts {@link #ACTION_RINGTONE_SET}, or {@link #ACTION_ERROR}
 * with {@link #EXTRA_ERROR_MESSAGE}, locally.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.pelrevo.rizak.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.pelrevo.rizak.SetRingtoneService.AUDIO_FOLDER";
    /** One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.pelrevo.rizak.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.pelrevo.rizak.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.pelrevo.rizak.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelrevo.rizak.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copySound(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track's sound into the shared folder for the type, under its file name. */
    private File copySound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.location).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IOException("No file name in " + item.location);
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        InputStream in;
        if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location;
            in = getAssets().open(path);
        } else {
            in = new URL(item.location).openStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Adds the file to the media store as a sound for the type only. Returns the new row's uri, or
     * the file's uri when the store gives none or refuses the row (a store that doesn't take a
     * file path, as scoped-storage ones and Robolectric's fake do).
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
