/*
 * Drives SetRingtoneService the way a screen does, by starting it with an intent that carries the
 * track, its asset folder and a ringtone type. It checks the outcome in two ways: the bytes behind
 * the system's default sound URI for that type, and the local broadcasts the service sends back.
 * setUp registers the receiver before any test starts the service, so each RINGTONE_SET or ERROR
 * broadcast lands in heard in order.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Common prefix of the service's action and extra names; the receiver strips it, so heard
     * holds short entries such as "RINGTONE_SET 1".
     */
    private static final String S = "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.";
    private static final String FOLDER = "Audio149297/playlist_560757_57219_149297";

    private final List<String> heard = new ArrayList<String>();
    private Context app;

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
        app = AndroidHost.app();
        // The receiver goes through LocalBroadcastManager, so it hears these two actions only when
        // they are sent within this app.
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // An error broadcast is recorded with its message, and any other with its type
                // extra, or 0 when that extra is absent.
                heard.add(intent.getAction().substring(S.length()) + " "
                        + (intent.hasExtra(S + "ERROR_MESSAGE") ? intent.getStringExtra(S + "ERROR_MESSAGE")
                                : intent.getIntExtra(S + "RINGTONE_TYPE", 0)));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        AndroidHost.tearDown();
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundOfTheCopiedAssetTrack() throws Exception
    {
        byte[] tone = read(app.getAssets().open(FOLDER + "/tone.mp3"));
        // The type constants are 1, 2 and 4, which is why the expected list ends with those
        // numbers; each pass overwrites a different default.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            start(new AudioItem("tone.mp3", "Tone", "", AudioItem.Source.ASSET), type);
            assertArrayEquals(tone, read(app.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, type))));
        }
        assertEquals("[RINGTONE_SET 1, RINGTONE_SET 2, RINGTONE_SET 4]", heard.toString());
    }

    @Test
    public void aMissingAssetBroadcastsAnError() throws Exception
    {
        start(new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR Unable to set Missing as the sound.]", heard.toString());
        // A failed copy must leave the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** What a screen's "Set as ringtone" (notification, alarm) sends. */
    private void start(AudioItem item, int type) throws Exception
    {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", FOLDER)
                .putExtra(S + "RINGTONE_TYPE", type));
        AndroidHost.runServices();
    }

    private static byte[] read(InputStream in) throws Exception
    {
        try {
            // The stream is closed even when reading fails.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
