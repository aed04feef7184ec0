/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, folder and
 * sound kind from extras, opens the source, inserts a media store row describing the file, streams
 * the bytes into it and makes that row the system default for the kind. From Android Q on, the
 * media store creates the file from a relative path and display name; before that, the code makes
 * the public folder and gives the absolute path itself. result starts as ERROR and becomes
 * RINGTONE_SET only after the default is set; any IOException skips the rest.
 */
package com.alneza.zik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: adds it to the media store
 * as that kind, in the public Ringtones, Notifications or Alarms folder, copies the track there
 * (an asset of the playlist's folder, else its uri over HTTP) and makes it the default. The result goes out
 * as a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "com.alneza.zik.SetRingtoneService.ERROR";
        // Assets are opened relative to the folder when one is given: folder tracks and uri a.mp3
        // open tracks/a.mp3. Other items are read over the network from their uri.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The uri's last path segment gives the file name, the title fallback and the MIME
            // type guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            // Guessed from the file name's extension; null when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true for the three known kinds, so the media store
            // lists the file in the right picker.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // When insert returns null, nothing is written and ERROR is sent.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Writing the system default needs the app to hold the WRITE_SETTINGS permission.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.alneza.zik.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            // Reported as ERROR below.
        }
        // Sent once per handled intent, after try-with-resources has closed both streams.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
