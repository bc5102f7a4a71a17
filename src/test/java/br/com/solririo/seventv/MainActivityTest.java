/*
 * Robolectric tests that drive MainActivity through its lifecycle with an ActivityController and
 * read its effects: VideoView state through ShadowVideoView, system UI flags, action bar
 * visibility, started intents, dialogs and log messages. launch builds a fresh activity and keeps
 * the controller, so configurationChange, pause and resume act on that same activity. Timed
 * behaviour, such as the delayed bar hide and the immersive flags, is checked by moving the main
 * looper clock with idle. @Before saves ALERTA_DADOS as false, so the alert dialog does not appear
 * unless a test clears that preference.
 */
package br.com.solririo.seventv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests AND the coordinator layout's flags with this mask, so other system UI flags set at the
     * same time don't change the result.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void dataAlertAlreadyDismissed() {
        // commit writes at once, so the value is in place before the activity reads it on launch.
        prefs().edit().putBoolean("ALERTA_DADOS", false).commit();
    }

    private SharedPreferences prefs() {
        // The preference file and the key use the same ALERTA_DADOS name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ALERTA_DADOS", Context.MODE_PRIVATE);
    }

    private MainActivity launch() {
        // setup runs create, start and resume; each call replaces the activity a test checks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private ShadowVideoView video() {
        // The shadow exposes the video URI, the current play state and the listeners the activity
        // registered, so a test can call onPrepared and onError itself.
        return shadowOf((VideoView) activity.findViewById(R.id.video));
    }

    private static void idle(long millis) {
        // idle(0) runs only the tasks that are already due, such as a dialog dismissal posted by a
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private DrawerLayout openDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens without animation, so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    private static void settle(DrawerLayout drawer) {
        // The drawer closes with an animation; computeScroll moves it one step per call, and 100
        // steps of 20 ms give it 2 s to finish.
        for (int i = 0; i < 100; i++) {
            drawer.computeScroll();
            idle(20);
        }
    }

    private void selectDrawerItem(int id) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Runs the item's action as a tap would, which reaches the navigation view's selection
        // listener.
        navigationView.getMenu().performIdentifierAction(id, 0);
    }

    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns null when nothing was logged under the tag, so a caller that calls startsWith on
        // the result fails with a NullPointerException, not a false assertion.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private boolean actionBarShowing() {
        return activity.getSupportActionBar().isShowing();
    }

    private int systemUi() {
        return activity.findViewById(R.id.coordinatorLayout).getSystemUiVisibility();
    }

    @Test
    public void launchShowsScreenAndHidesVideoUntilReady() {
        launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertNotNull(navigationView.getMenu().findItem(R.id.whats));
        assertEquals("http://stream.example:8080/hls/channel.m3u8", video().getVideoURIString());
        assertEquals(0f, activity.findViewById(R.id.video).getAlpha(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_mudo).getVisibility());

        // Until the stream is prepared, the video is transparent and the progress bar shows;
        // onPrepared with a null player must make the video opaque, hide the bar and start
        // playback.
        video().getOnPreparedListener().onPrepared(null);
        assertEquals(1f, activity.findViewById(R.id.video).getAlpha(), 0f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertTrue(actionBarShowing());
    }

    @Test
    public void dataAlertShowsUntilItsNegativeButtonIsPressed() {
        // Clearing the preference removes the saved false, so this launch shows the alert.
        prefs().edit().clear().commit();
        launch();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(alert.isShowing());
        // The positive button leaves the flag true or unset, and both read as true with this
        // default, so the next launch shows the alert again.
        assertTrue(prefs().getBoolean("ALERTA_DADOS", true));

        launch();
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(alert.isShowing());
        // Only the negative button saves false; after ShadowDialog.reset a third launch leaves
        // getLatestDialog null.
        assertFalse(prefs().getBoolean("ALERTA_DADOS", true));

        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void streamReadyInLandscapeGoesImmersive() {
        // The qualifier is set before launch, so the activity starts in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        launch();
        video().getOnPreparedListener().onPrepared(null);
        assertFalse(actionBarShowing());
        // The action bar hides as soon as the stream is ready, and the immersive flags follow 500
        // ms later.
        idle(500);
        assertEquals(IMMERSIVE, systemUi() & IMMERSIVE);
    }

    @Test
    public void playbackErrorGoesToCrashReportingAndToVideoView() {
        launch();
        // The listener returns false, which leaves the error to the VideoView's own handling, and
        // logs the message under the FirebaseCrash tag.
        assertFalse(video().getOnErrorListener().onError(null, 1, 0));
        assertEquals("Erro ao reproduzir video", lastLog("FirebaseCrash"));
    }

    @Test
    public void rotationAndTouchHideAndShowTheBars() {
        launch();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The controller still holds the same activity, so the rotation is handled in place and
        // not by recreating it.
        assertSame(activity, controller.get());
        assertFalse(actionBarShowing());
        // The immersive flags must appear at exactly 500 ms: none at 499, all three at 500.
        idle(499);
        assertEquals(0, systemUi() & IMMERSIVE);
        idle(1);
        assertEquals(IMMERSIVE, systemUi() & IMMERSIVE);
        assertFalse(activity.findViewById(R.id.coordinatorLayout).getFitsSystemWindows());

        long now = SystemClock.uptimeMillis();
        // A touch on the video clears the immersive flags at once and shows the bar within 300 ms.
        activity.findViewById(R.id.video).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0, systemUi() & IMMERSIVE);
        idle(300);
        assertTrue(actionBarShowing());
        // By 3500 ms after the touch the bar hides again, and 500 ms later the flags return.
        idle(3200);
        assertFalse(actionBarShowing());
        idle(500);
        assertEquals(IMMERSIVE, systemUi() & IMMERSIVE);

        RuntimeEnvironment.setQualifiers("+port");
        // Back in portrait the layout fits system windows again, the flags are cleared at once,
        // and the bar shows within 300 ms.
        controller.configurationChange();
        assertTrue(activity.findViewById(R.id.coordinatorLayout).getFitsSystemWindows());
        assertEquals(0, systemUi() & IMMERSIVE);
        assertFalse(actionBarShowing());
        idle(300);
        assertTrue(actionBarShowing());

        // A touch's pending hide must not fire after a rotation back to portrait.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.video).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 1000 ms after the touch the bar is shown and its hide is still pending. The 3000 ms
        // played after the rotation pass the 3500 ms mark, so a hide still queued would have
        // fired.
        idle(1000);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle(3000);
        assertTrue(actionBarShowing());
        assertEquals(0, systemUi() & IMMERSIVE);
    }

    @Test
    public void muteItemAndOverlayToggleTheSound() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        View overlay = activity.findViewById(R.id.content_mudo);

        // The menu item alternates between muting STREAM_MUSIC with the overlay shown and unmuting
        // with it hidden.
        shadowOf(activity).clickMenuItem(R.id.mudo);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.mudo);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(View.GONE, overlay.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.mudo);
        // A click on the overlay while muted does the same as the second menu click.
        overlay.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** Records the last volume adjustment, whose flags the host's AudioManager drops. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Static, so the test can read what the activity passed after the click; it holds stream
         * type, direction and flags in that order.
         */
        static int[] lastAdjustment;

        @Implementation
        @Override
        protected void adjustStreamVolume(int streamType, int direction, int flags) {
            lastAdjustment = new int[] {streamType, direction, flags};
            // Calling the default shadow after recording keeps its volume handling, so
            // getStreamVolume still works.
            super.adjustStreamVolume(streamType, direction, flags);
        }
    }

    @Test
    @Config(shadows = RecordingAudioManager.class)
    public void volumeItemShowsThePanelAndKeepsTheLevel() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        shadowOf(activity).clickMenuItem(R.id.volume);
        // ADJUST_SAME with FLAG_SHOW_UI asks for the volume panel without moving the level, which
        // the next assertion confirms.
        assertArrayEquals(new int[] {AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI},
                RecordingAudioManager.lastAdjustment);
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void drawerLinksOpenTheirPagesLogAndCloseTheDrawer() {
        launch();
        // Each row gives the menu id, the expected intent action, the start of its data string,
        // and the key that the analytics log must begin with.
        Object[][] links = {
                {R.id.facebook, Intent.ACTION_VIEW, "https://www.facebook.com/examplechannel", "facebook_click"},
                {R.id.instagram, Intent.ACTION_VIEW, "https://www.instagram.com/examplechannel/", "instagram_click"},
                {R.id.email, Intent.ACTION_SENDTO, "mailto:contato@mail.example", "email_click"},
                {R.id.privacy, Intent.ACTION_VIEW, "https://firebasestorage.googleapis.com/", "privacy_click"},
        };
        for (Object[] link : links) {
            // Each row reopens the drawer, because the previous row ended with it closed.
            DrawerLayout drawer = openDrawer();
            selectDrawerItem((Integer) link[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], intent.getAction());
            assertTrue(intent.getDataString().startsWith((String) link[2]));
            // The log line under the FirebaseAnalytics tag shows a USER_ACTION event whose bundle
            // begins with this row's key.
            assertTrue(lastLog("FirebaseAnalytics").startsWith("USER_ACTION Bundle[{" + link[3] + "="));
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }

        // With no mail app nothing opens, and the drawer still closes.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that no installed activity handles is not
        // recorded as started.
        DrawerLayout drawer = openDrawer();
        selectDrawerItem(R.id.email);
        assertNull(shadowOf(activity).getNextStartedActivity());
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void whatsAppOpensTheConversationOrOffersToDialOrSave() {
        launch();
        selectDrawerItem(R.id.whats);
        // With the default checkActivities(false) the conversation intent is recorded, and no
        // fallback dialog is shown.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp/.Conversation", intent.getComponent().flattenToShortString());
        assertEquals("5500000000000@s.whatsapp.net", intent.getStringExtra("jid"));
        assertTrue(lastLog("FirebaseAnalytics").startsWith("USER_ACTION Bundle[{whats_app="));
        assertNull(ShadowDialog.getLatestDialog());

        for (int choice = 0; choice < 2; choice++) {
            // Turned on only for the menu action, so the conversation intent fails and the
            // activity shows its choice dialog; it is turned off again so the intent the choice
            // sends is recorded.
            shadowOf(activity.getApplication()).checkActivities(true);
            selectDrawerItem(R.id.whats);
            shadowOf(activity.getApplication()).checkActivities(false);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Item 0 dials the number and item 1 opens contact insertion with name, phone and
            // email filled in; either one dismisses the dialog.
            dialog.getListView().performItemClick(null, choice, choice);
            assertFalse(dialog.isShowing());
            intent = shadowOf(activity).getNextStartedActivity();
            if (choice == 0) {
                assertEquals(Intent.ACTION_DIAL, intent.getAction());
                assertEquals("tel:5500000000000", intent.getDataString());
            } else {
                assertEquals(Intent.ACTION_INSERT, intent.getAction());
                assertEquals("Canal Exemplo", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
                assertEquals("5500000000000", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
                assertEquals("contato@mail.example", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
            }
        }
    }

    @Test
    public void backClosesTheDrawerFirstThenLeaves() {
        launch();
        DrawerLayout drawer = openDrawer();
        // The first back press only closes the drawer, and the activity stays.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playbackPausesAndResumesWithTheActivity() {
        launch();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        // The activity's pause and resume stop and restart the same VideoView's playback.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
    }
}
