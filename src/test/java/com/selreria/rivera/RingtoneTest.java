/*
 * Tests the context-menu flow that sets a track as ringtone (group 1), notification sound (group
 * 2) or alarm (group 3) on each of the three screens. choose opens a row's context menu as a long
 * press builds it and picks the entry of a group. press and answer then act for the user and for
 * the system on the write-settings dialog and the storage-permission request. assertSoundSet
 * checks all effects together: the SET broadcast, exactly one new MediaStore insert, the copy in
 * the shared folder with its bytes and type flags, and the default sound uri.
 */
package com.selreria.rivera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Context groups 1, 2 and 3 set a track as ringtone, notification sound or alarm, through
 * the WRITE_SETTINGS page and the storage permission, on each of the three screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The two results the screens' service broadcasts, recorded by recorder.
     */
    private static final String SET = "com.example.player.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.example.player.SetRingtoneService.ERROR";
    private static final Class<?>[] SCREENS = {Audio374078.class, Audio374103.class, Audio374117.class};
    /** Rows every screen shows: its asset track, its remote track, its live stream. */
    private static final int ASSET = 0, REMOTE = 1, STREAM = 2;
    /** The sound type each context group sets. */
    private static final int[] TYPE_OF_GROUP = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /** The shared folder each sound type's copy goes to. */
    private static final String[] FOLDER_OF_TYPE = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            null, Environment.DIRECTORY_ALARMS};

    private final AndroidHost host = new AndroidHost();
    /**
     * The broadcast actions in the order they arrive. Emptied by choose.
     */
    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        // Robolectric's FakeMediaProvider is MediaStore as apps targeting API 30+ see it (no _data
        // writes); this app targets 28, where a file in shared storage is registered by its path.
        // Without it, ShadowContentResolver takes and records the inserts.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // One filter for both SET and ERROR. CATEGORY_DEFAULT lets intents that carry it match.
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.close();
    }

    @Test
    public void withBothPermissionsTheAssetBecomesEachSound() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<?> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            for (int group = 1; group <= 3; group++) {
                // Inserts pile up across groups and screens, so each check counts from the total
                // taken just before the action.
                int inserts = inserts().size();
                choose(screen, group, ASSET);
                assertSoundSet(screen, TYPE_OF_GROUP[group], inserts);
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemPageIsAskedFirst() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<?> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            ShadowActivity shadow = shadowOf(screen);
            // Sets the WRITE_SETTINGS app-op to ERRORED, so the screen first shows its request
            // dialog.
            allowWriteSettings(false);
            int inserts = inserts().size();
            choose(screen, 2, ASSET);
            // The positive button opens the system's write-settings page for this package, for a
            // result, with request code 50.
            press(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult page = shadow.getNextStartedActivityForResult();
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", page.intent.getAction());
            assertEquals(Uri.parse("package:com.selreria.rivera"), page.intent.getData());
            assertEquals(50, page.requestCode);
            // Nothing is set while the page is open.
            assertTrue(results.isEmpty());
            // The page's answer is the right itself, whatever result code it returns.
            allowWriteSettings(true);
            // The result code is RESULT_CANCELED, yet the sound is set, because the app-op is now
            // allowed.
            shadow.receiveResult(page.intent, Activity.RESULT_CANCELED, null);
            host.pump();
            assertSoundSet(screen, RingtoneManager.TYPE_NOTIFICATION, inserts);

            // Coming back without the right sets nothing; Cancel opens no page.
            allowWriteSettings(false);
            choose(screen, 3, ASSET);
            press(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            // RESULT_OK does not help while the app-op is still ERRORED.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            host.pump();
            assertTrue(results.isEmpty());
            choose(screen, 1, ASSET);
            press(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadow.getNextStartedActivityForResult());
            assertTrue(results.isEmpty());
            // The only new insert across this pass is the notification sound set above.
            assertEquals(inserts + 1, inserts().size());
        }
    }

    @Test
    public void withoutStoragePermissionTheRationaleThenTheRequest() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            // Denied again in each pass, because the previous pass granted the permission.
            shadowOf(host.app).denyPermissions(STORAGE);
            // With a rationale due, the screen shows its own dialog before any system request.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            Activity screen = open(screenClass);
            ShadowActivity shadow = shadowOf(screen);
            int inserts = inserts().size();
            choose(screen, 3, ASSET);
            press(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            // The storage request is made with request code 3.
            assertEquals(3, request.requestCode);
            answer(screen, PackageManager.PERMISSION_DENIED);
            assertTrue(results.isEmpty());
            assertEquals(inserts, inserts().size());

            // Without a rationale the system request comes at once; a grant sets the sound.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            // Kept so the check below can prove that no new rationale dialog was shown.
            AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
            choose(screen, 3, ASSET);
            assertTrue(ShadowDialog.getLatestDialog() == rationale);
            request = shadow.getLastRequestedPermission();
            assertEquals(3, request.requestCode);
            // Granted in the shadow as well, matching the grant delivered below.
            shadowOf(host.app).grantPermissions(STORAGE);
            answer(screen, PackageManager.PERMISSION_GRANTED);
            assertSoundSet(screen, RingtoneManager.TYPE_ALARM, inserts);
        }
    }

    @Test
    public void streamsMissingStorageAndRingtonesWithoutRadioEndInAToast() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<?> screenClass : SCREENS) {
            // Remounted in each pass, because the previous pass unmounted storage.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Activity screen = open(screenClass);
            int inserts = inserts().size();
            // A live stream row gets a toast instead of a sound.
            choose(screen, 2, STREAM);
            assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

            TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
            // With no phone radio, the asset row's menu has no ringtone entry, so a group-1 item
            // is built by hand to reach the screen's handler.
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(entry(screen, 1, ASSET));
            RoboMenuItem ringtone = new RoboMenuItem(ASSET);
            ringtone.setGroupId(1);
            screen.onContextItemSelected(ringtone);
            host.pump();
            assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

            // With storage unmounted, setting the alarm ends in a toast, and nothing is broadcast
            // or inserted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            choose(screen, 3, ASSET);
            assertEquals("Can't set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
            assertTrue(results.isEmpty());
            assertEquals(inserts, inserts().size());
        }
    }

    @Test
    public void aCopyThatFailsBroadcastsErrorAndADownloadedTrackIsCopied() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity screen = open(Audio374078.class);
        int inserts = inserts().size();
        // A folder where the copy should go makes the copy fail.
        File blocked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_374078.wav");
        // mkdirs creates a folder at the exact path the copy would be written to.
        assertTrue(blocked.mkdirs());
        choose(screen, 1, ASSET);
        assertEquals(ERROR, results.remove(0));
        // A remote track that was never downloaded has nothing to copy.
        choose(screen, 2, REMOTE);
        assertEquals(ERROR, results.remove(0));
        // Neither failure made an insert, and the default ringtone stays unset.
        assertEquals(inserts, inserts().size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        String uri = "http://example.com/audio/remote_374078.mp3";
        File download = new File(AudioCacheMap.getDirectory(), "remote_374078.mp3");
        assertTrue(download.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(download)) {
            // Five bytes, written here and expected back unchanged in the copy.
            out.write(new byte[]{'I', 'D', '3', 4, 0});
        }
        // Marks the uri as downloaded under the file name, so the REMOTE row's copy is taken from
        // that file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setFilePrefix(uri, download.getName());
        cache.setDownloaded(uri, true);
        choose(screen, 2, REMOTE);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, inserts, download.getName(), new byte[]{'I', 'D', '3', 4, 0});
    }

    private Activity open(Class<?> screenClass) {
        // setup runs the activity through create, start and resume. pump lets its first load
        // finish.
        Activity screen = Robolectric.buildActivity(screenClass.asSubclass(Activity.class)).setup().get();
        host.pump();
        return screen;
    }

    /** The row's context menu as a long press builds it, or null when it has no entry of group. */
    private MenuItem entry(Activity screen, int group, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // createContextMenu fills the builder through the row view's context-menu listener, as a
        // long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row has to be laid out, otherwise the holder lookup returns null.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item whose group matches, or null when there is none.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(Activity screen, int group, int row) {
        // Cleared so the assertions see only this action's broadcasts.
        results.clear();
        screen.onContextItemSelected(entry(screen, group, row));
        host.pump();
    }

    private void press(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message text identifies which dialog is showing before its button is clicked.
        assertEquals(host.app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.pump();
    }

    /** The system's answer to the screen's last permission request, delivered as Android does. */
    private void answer(Activity screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // A single result for the single permission requested, in the extras under which Activity
        // delivers permission results.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The "@android:requestPermissions:" who prefix routes the result to
        // onRequestPermissionsResult, with the request code of the last request.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        host.pump();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app-op for this uid and package: ALLOWED when granted, ERRORED
        // when not.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private List<ShadowContentResolver.InsertStatement> inserts() {
        // Every insert recorded by the shadow resolver since the test began, across all screens.
        return shadowOf(host.app.getContentResolver()).getInsertStatements();
    }

    /**
     * One new MediaStore row for a copy of the chosen track in the type's shared folder, flagged
     * for that type, is now the type's default sound, and RINGTONE_SET was broadcast.
     */
    private void assertSoundSet(Activity screen, int type, int insertsBefore) throws IOException {
        // For Audio374078 the simple name gives "374078" after its first five characters, so the
        // name is tone_374078.wav, read from the asset folder built from the same digits.
        String digits = screen.getClass().getSimpleName().substring(5);
        String name = "tone_" + digits + ".wav";
        assertSoundSet(type, insertsBefore, name,
                read(host.app.getAssets().open("Audio" + digits + "/playlist_842156_702461_" + digits + "/" + name)));
    }

    private void assertSoundSet(int type, int insertsBefore, String name, byte[] audio) throws IOException {
        // The last broadcast must be SET, whatever came before it.
        assertEquals(SET, results.get(results.size() - 1));
        List<ShadowContentResolver.InsertStatement> statements = inserts();
        assertEquals(insertsBefore + 1, statements.size());
        ShadowContentResolver.InsertStatement insert = statements.get(statements.size() - 1);
        ContentValues values = insert.getContentValues();
        // The type picks the folder, for example TYPE_ALARM (4) gives the alarms folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(FOLDER_OF_TYPE[type]), name);
        // Targeting API 28, the copy is registered in the DATA column by its path.
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(audio, read(new FileInputStream(copy)));
        // Exactly one of the three flags is true: the one matching the type.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(sound);
        // The default sound uri must be a child of the inserted row's uri. Both uris go into the
        // failure message.
        assertTrue(sound + " " + insert.getUri(), sound.toString().startsWith(insert.getUri() + "/"));
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Copies in 4096-byte chunks until read returns -1. The stream is closed in finally
            // even when reading fails.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
