/*
 * Runs one intent at a time on the IntentService worker. It picks the folder, MediaStore flag and
 * label for the requested sound type. It copies the item's bytes from an app asset, a URL or a
 * local file into that folder, registers the copy in MediaStore and sets it as the default. The
 * set flag starts false and becomes true only after a successful insert, so an IOException on the
 * way or a null insert ends in the ERROR broadcast and the failure toast.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. The screens start it with no action; the outcome
 * is sent as a local broadcast (RINGTONE_SET or ERROR, with CATEGORY_DEFAULT) and shown in a
 * toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.cyvetra.mlringtoneoffilelengkap.SetRingtoneService.";

    /** Intent extra: the AudioItem to set. */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** Intent extra: the playlist's asset folder, used when the item is an asset. */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** Intent extra: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The AUDIO_ITEM extra must be present: a missing item gives null, and the first call on
        // it throws outside the IOException handler.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing or unknown type falls into the last branch below and is handled as a ringtone,
        // so an intent with no type still sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String flag;
        int typeName;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeName = R.string.alarm_sound;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            typeName = R.string.ringtone;
        }

        boolean set = false;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, item.isDownloadable() ?
                    Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName());
            // Asset uris are relative to the playlist folder, so folder music with uri tone.mp3
            // opens the asset music/tone.mp3.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) :
                    item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            // The nested finally blocks close the output before the input, and they close each
            // stream even when the copy throws.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Setting the type's flag column to true lists the row among sounds of that type.
            values.put(flag, true);
            // getContentUriForPath picks the MediaStore table that matches the file's location.
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A failed insert gives null, which would clear the user's default sound.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's intent filter must list CATEGORY_DEFAULT for this broadcast to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        // The screens' receivers show nothing, so the user is told here. The toast is posted to
        // the main thread, whose looper outlives this worker.
        final String text = set ?
                getString(R.string.sound_set, item.title, getString(typeName)) :
                getString(R.string.unable_to_set_sound, getString(typeName));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
