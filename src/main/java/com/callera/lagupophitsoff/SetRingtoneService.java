/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its folder
 * and the sound type from the extras, installs a copy through install, and sets the returned media
 * store URI as the default for that type. Any IOException or runtime failure along the way becomes
 * an ERROR broadcast on the local broadcast manager. Callers therefore learn the outcome by
 * listening for the PREFIX-qualified action, since there is no return value.
 */
package com.callera.lagupophitsoff;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it, from the
 * playlist's asset folder or from its server, into the shared folder for that kind of sound,
 * enters it in the media store as that kind, and sets it as the default. Replies RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.callera.lagupophitsoff.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String reply;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, install(item, folder, type));
            reply = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            reply = "ERROR";
        }
        // The action is PREFIX plus the reply word, for example PREFIX + "RINGTONE_SET".
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + reply));
    }

    /** Copies the track into the shared folder for the type and enters it in the media store. */
    private Uri install(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Any other type is refused before anything is opened or written.
                throw new IOException("Unknown sound type " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // From Android 10 the media store makes the file itself from a name and a folder, and the
        // copy is written through it; before, the file is copied first and entered by its path.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (!scoped && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The name is the last path segment of the track's uri, used both for the copy and for the
        // MIME lookup.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        File target = new File(dir, name);
        // Asset tracks are opened relative to the playlist folder when one is given; other tracks
        // are read from their URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        Uri sound;
        try {
            if (!scoped) {
                StreamUtils.copy(in, new FileOutputStream(target));
            }
            String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
            try {
                // Any row already recorded for the target path is removed before the new one is
                // inserted, so installing the same track again leaves a single entry.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
            } catch (SecurityException e) {
                // no earlier entry for this file that is ours to drop: the new one is entered all the same
            }
            sound = getContentResolver().insert(table, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + target);
            }
            if (scoped) {
                // In scoped mode the bytes are written only after insert has returned the row's
                // URI, through the output stream the resolver opens for it.
                StreamUtils.copy(in, getContentResolver().openOutputStream(sound));
            }
        } finally {
            // The source stream is closed whether the copy and insert succeed or throw.
            in.close();
        }
        return sound;
    }
}
