/*
 * Sets a track as the phone's ringtone, notification or alarm sound through the screen's context
 * menu, with groups 1, 2 and 3 standing for those three kinds. The setup gives every permission
 * the screen checks: storage is mounted, the storage permission is granted and the write-settings
 * app-op is allowed. Each test then takes one of these away to reach a dialog, a permission
 * request or a refusal toast. A sound counts as set when the copied file, the media store insert
 * and the default URI all agree, which assertSoundSet checks.
 */
package com.elmetec.murotalmetodeummionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
        // The app targets API 28, so the device's media store takes the legacy DATA column;
        // Robolectric's fake media store (scoped storage only) is left out.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /**
     * Switches the write-settings app-op for this app between allowed and errored. With it
     * errored, the screen asks the user first instead of setting the sound.
     */
    private void setCanWrite(boolean canWrite) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Builds the screen's context menu for a row; returns the item of the group, or null. */
    private static MenuItem contextItem(Audio625027 screen, int group, int position) {
        // Menu items are found by group id alone; the row is chosen by the position passed to the
        // screen.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    /**
     * Passes null on when the menu offers no item of that group.
     */
    private static void select(Audio625027 screen, int group, int position) {
        screen.onContextItemSelected(contextItem(screen, group, position));
    }

    /**
     * Polls for up to 10 s, because the default is set asynchronously, then reads it again. The
     * result is null if it never appeared.
     */
    private Uri awaitDefault(int type) {
        Host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 10000);
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** The track's copy is in the type's public folder, in the media store as that kind, and the default. */
    private void assertSoundSet(int type, String directory, String column, String fileName, String title) {
        Uri uri = awaitDefault(type);
        assertNotNull(uri);
        // The copy must exist under the kind's public directory and must not be empty.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
        assertTrue(file.getPath(), file.length() > 0);
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the last insert is checked, so each call checks the sound set just before it.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues values = insert.getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(Boolean.TRUE, values.getAsBoolean(column));
        // The default URI must be a row under the URI the file was inserted at, which ties the
        // default to this insert.
        assertTrue(uri.toString().startsWith(insert.getUri().toString() + "/"));
    }

    @Test
    public void setsEachSoundTypeFromAnAsset() {
        Audio625027 screen = Host.startScreen();
        // Row 0 as ringtone, row 1 as notification and row 2 as alarm: each kind gets its track's
        // file name and title.
        select(screen, 1, 0);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, "track1.wav", "Track 1");
        select(screen, 2, 1);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "track2.wav", "Track 2");
        select(screen, 3, 2);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, "track3.wav", "Track 3");
    }

    /** Confirms the dialog and returns from the write-settings screen with the permission given or not. */
    private void confirmWriteSettings(Audio625027 screen, boolean granted) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog must start the write-settings screen for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        // The app-op is changed before the result is delivered, because the screen decides from
        // the app-op's state when the result arrives, not from the result code.
        setCanWrite(granted);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void asksForWriteSettingsFirst() {
        setCanWrite(false);
        Audio625027 screen = Host.startScreen();
        select(screen, 2, 0);
        confirmWriteSettings(screen, true);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "track1.wav", "Track 1");

        // The second time the user comes back without granting it, so no service is started and no
        // alarm default appears.
        setCanWrite(false);
        select(screen, 3, 0);
        confirmWriteSettings(screen, false);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void asksForStorageThenSets() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio625027 screen = Host.startScreen();
        // Without the storage permission, choosing a sound only requests it; nothing is started
        // until the result comes back granted.
        select(screen, 3, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, "track2.wav", "Track 2");
    }

    @Test
    public void refusesWithToasts() throws IOException {
        // A saved playlist of an asset and a live stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio625027/playlist_0", null);
        expander.ownerName = Audio625027.class.getName();
        // Row 1 is a STREAM type track, which cannot be saved as a sound.
        new Playlist.PlaylistStore(expander.withTracks(new String[] {"track1.wav", "http://localhost/live"},
                new String[] {"Track 1", "Live"}, new String[] {"", ""}, new String[] {"ASSET", "STREAM"})
                .build()).save(app, "Audio625027_playlist.json");
        Audio625027 screen = Host.startScreen();
        // The screen loads the saved file asynchronously, so the test waits until the adapter
        // shows both rows.
        assertTrue(Host.await(() -> screen.recyclerView.getAdapter() != null
                && screen.recyclerView.getAdapter().getItemCount() == 2, 10000));

        select(screen, 3, 1);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // No phone radio: the ringtone item is not offered, and a ringtone request is refused.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(screen, 1, 0));
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onContextItemSelected(menu.add(1, 0, 0, "ringtone"));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // No storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(screen, 2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // None of the three refusals started a service, and after pumping there is still no
        // default notification sound.
        assertNull(shadowOf(app).getNextStartedService());
        Host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
