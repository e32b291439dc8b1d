/*
 * Checks the app end to end through Launch. Each test starts from a freshly launched MainActivity
 * and drives it with the same step words as a command-line run. It then asserts on status text,
 * visible buttons, toasts, the ongoing notification, the shadowed recorder, and the stored rows.
 * After each test the mic property is cleared and any service still held by the driver is
 * destroyed.
 */
package nl.velnono.soundbites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import nl.velnono.soundbites.ui.ForegroundRecordingService;
import nl.velnono.soundbites.ui.activities.AboutAppActivity;
import nl.velnono.soundbites.ui.activities.MainActivity;
import stubs.ShadowMicrophone;

/**
 * Same shadows as Launch, so the WAV-fed microphone and the up-arrow navigation are in effect here
 * too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMicrophone.class, Launch.ShadowNavigation.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundBitesTest {

    // A new driver per test, built in launch.
    private Launch app;

    @Before
    public void launch() {
        app = new Launch().start();
    }

    @After
    public void endRecording() {
        // Left set, the property would make the microphone shadow read this file on a later test's
        // start in the same JVM.
        System.clearProperty("mic");
        // Launch only destroys the service after a stop request, so a recording left running is
        // ended here.
        if (app.service != null) {
            app.service.destroy();
        }
    }

    private void steps(String... steps) throws Exception {
        for (String step : steps) {
            app.step(step);
        }
    }

    private void grant() {
        // Granting up front makes the record tap start at once, with no permission request to
        // answer.
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static ShadowMediaRecorder recorder() {
        // Shadow of the service's shared recorder, read for output path, state, channels and bit
        // rate.
        return shadowOf(ForegroundRecordingService.getMediaRecorderSingleton());
    }

    private boolean keepsScreenOn() {
        // Checks the FLAG_KEEP_SCREEN_ON bit of the top window.
        return (app.screen().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void assertScreen(String status, String shown) {
        assertEquals(status, app.text("recording_status"));
        assertEquals(shown, app.shown());
    }

    @Test
    public void launcherOpensTheRecordingScreen() {
        assertTrue(app.screen() instanceof MainActivity);
        // Idle means an empty status with only the record button visible.
        assertScreen("", "record");
        assertEquals(View.VISIBLE, app.screen().findViewById(R.id.mic_img_visualiser).getVisibility());
        assertEquals("About", app.optionsMenu().findItem(R.id.action_about).getTitle());
    }

    @Test
    public void recordAsksForBothPermissionsAndStartsOnlyWhenGranted() throws Exception {
        app.step("record_button");
        ShadowActivity.PermissionsRequest request = shadowOf(app.screen()).getLastRequestedPermission();
        // Both permissions are asked for together, in this order.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        app.step("deny");
        assertEquals("Access to storage and microphone is required to create Sound Bites!",
                ShadowToast.getTextOfLatestToast());
        assertScreen("", "record");
        // After a denial the idle screen stays, and a second tap followed by a grant starts
        // recording.
        steps("record_button", "grant");
        assertScreen("recording..", "pause,stop");
    }

    @Test
    public void recordStartsTheServiceAndShowsTheRecordingScreen() throws Exception {
        grant();
        app.step("record_button");
        assertTrue(ForegroundRecordingService.mServiceIsRunning);
        // One binding remains while recording.
        assertEquals(1, shadowOf(app.app).getBoundServiceConnections().size());
        File folder = new File(Environment.getExternalStorageDirectory(), "Sound Bites");
        assertTrue(folder.isDirectory());
        // With an empty table, numbering starts at #1 inside the Sound Bites folder.
        assertEquals(new File(folder, "Sound Bite #1.m4a").getPath(), recorder().getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        assertEquals("A recording session is active",
                app.notification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertScreen("recording..", "pause,stop");
        assertEquals(View.VISIBLE, app.screen().findViewById(R.id.sb_visualiser_view).getVisibility());
        assertTrue(keepsScreenOn());
        app.step("wait");
        // One second on Robolectric's clock shows as 00:01.
        assertEquals("00:01", app.text("chronometer"));
    }

    private static int barHeight(View visualiser) {
        Bitmap bitmap = Bitmap.createBitmap(visualiser.getWidth(), visualiser.getHeight(), Bitmap.Config.ARGB_8888);
        visualiser.draw(new Canvas(bitmap));
        // Length of the unbroken run of non-transparent pixels in column 1, starting at the top
        // row. The result is 0 when the top pixel is transparent.
        int rows = 0;
        while (rows < bitmap.getHeight() && bitmap.getPixel(1, rows) != 0) {
            rows++;
        }
        return rows;
    }

    @Test
    public void micLevelIsDrawnAsTheVisualisersBars() throws Exception {
        //one second of 8 kHz mono at peak 16384
        ByteBuffer wave = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF header for 16-bit PCM. The fmt chunk declares mono, 8000 samples a second
        // and 16000 bytes a second, and the data chunk holds 16000 bytes, which is 8000 samples.
        wave.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
        while (wave.hasRemaining()) {
            // Samples are 2 bytes, so position % 4 is 0 on every other one. Samples alternate
            // +16384 and −16384, e.g. position 44 gives +, 46 gives −, and every absolute value is
            // 16384.
            wave.putShort((short) (wave.position() % 4 == 0 ? 16384 : -16384));
        }
        File mic = File.createTempFile("mic", ".wav");
        Files.write(mic.toPath(), wave.array());
        System.setProperty("mic", mic.getPath());
        grant();
        View visualiser = app.screen().findViewById(R.id.sb_visualiser_view);
        steps("record_button");
        // Before any time passes, no bar is drawn.
        assertEquals(0, barHeight(visualiser));
        app.step("wait");
        // The peak is scaled to the view height minus one, then 8 is added. A 201-pixel view gives
        // round(0.500015 × 200 + 8) = 108, allowed ±1.
        int expected = Math.round(16384f / 32767 * (visualiser.getHeight() - 1) + 8);
        assertEquals(expected, barHeight(visualiser), 1);
    }

    @Test
    public void pauseAndResumeDriveTheRecorderAndTheScreen() throws Exception {
        grant();
        steps("record_button", "wait", "pause_button");
        // Pausing swaps the buttons and hides the visualiser.
        assertScreen("paused", "resume,stop");
        assertEquals(View.INVISIBLE, app.screen().findViewById(R.id.sb_visualiser_view).getVisibility());
        app.step("wait");
        // A paused second leaves the chronometer at 00:01, and a recorded second after resume
        // brings it to 00:02.
        assertEquals("00:01", app.text("chronometer"));
        app.step("resume_button");
        assertScreen("recording..", "pause,stop");
        app.step("wait");
        assertEquals("00:02", app.text("chronometer"));
    }

    @Test
    public void stopSavesTheSoundBiteAndReturnsToIdle() throws Exception {
        grant();
        steps("record_button", "stop_button");
        assertEquals(1, app.soundBites().size());
        // The row starts with name and path. The length after the last bar is left unchecked here.
        assertTrue(app.soundBites().get(0).startsWith("Sound Bite #1.m4a | "
                + Environment.getExternalStorageDirectory() + "/Sound Bites/Sound Bite #1.m4a | "));
        assertEquals("Created 'Sound Bite #1'", ShadowToast.getTextOfLatestToast());
        // Stop ends the service, clears keep-screen-on, and leaves no binding.
        assertTrue(!ForegroundRecordingService.mServiceIsRunning && !keepsScreenOn()
                && shadowOf(app.app).getBoundServiceConnections().isEmpty());
        assertScreen("", "record");
        assertNull(app.notification());
        //a microphone that fails to start: stop fails, and the recorder is still released
        System.setProperty("mic", "missing.wav");
        // A missing WAV file makes the shadow's start throw, so the recorder never records and the
        // later stop throws inside the app.
        app.step("record_button");
        // Captured now so its state can be checked after stop.
        MediaRecorder failed = ForegroundRecordingService.getMediaRecorderSingleton();
        app.step("stop_button");
        assertEquals("Error while saving your Sound Bite. Please check your permissions or settings and retry",
                ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(failed).getState());
        // The failed recording adds no row.
        assertEquals(1, app.soundBites().size());
    }

    @Test
    public void notificationBringsMainActivityBack() throws Exception {
        grant();
        // The notification is tapped while About is on top. Afterwards a MainActivity is on top,
        // showing the recording state.
        steps("record_button", "action_about", "notification");
        assertTrue(app.screen() instanceof MainActivity);
        assertScreen("recording..", "pause,stop");
    }

    @Test
    public void rotationKeepsRecordingPausedAndIdleStates() throws Exception {
        grant();
        // Each rotate recreates MainActivity. Status, chronometer and buttons come back in
        // recording, paused and idle alike, and the single stop saves exactly one row.
        steps("record_button", "wait", "rotate");
        assertScreen("recording..", "pause,stop");
        assertEquals("00:01", app.text("chronometer"));
        steps("pause_button", "rotate");
        assertScreen("paused", "resume,stop");
        steps("resume_button");
        assertScreen("recording..", "pause,stop");
        steps("pause_button", "stop_button", "rotate");
        assertScreen("", "record");
        assertEquals(1, app.soundBites().size());
    }

    @Test
    public void aboutLinksToGitHubAndGoesBackUp() throws Exception {
        app.step("action_about");
        Activity about = app.screen();
        assertTrue(about instanceof AboutAppActivity);
        // Clicked directly rather than through step, so the started intent is read here before act
        // handles it.
        about.findViewById(R.id.logo_gihub_img).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://github.com/example-user/SoundBites/blob/master/README.md",
                browser.getDataString());
        // Makes startActivity throw for intents nothing resolves, so the second click takes the
        // no-browser path with its toast.
        shadowOf(app.app).checkActivities(true);
        about.findViewById(R.id.logo_gihub_img).performClick();
        assertEquals("No browser app available!\n\n Visit github.com/example-user/SoundBites",
                ShadowToast.getTextOfLatestToast());
        // Up goes through ShadowNavigation: About finishes and is destroyed, and the existing
        // MainActivity returns to the top.
        app.step("home");
        assertTrue(app.screen() instanceof MainActivity);
        assertTrue(about.isDestroyed());
    }

    @Test
    public void pauseBeforeTheServiceIsBoundShowsTheErrorToast() {
        grant();
        // Clicks without step skip act, so the service is neither started nor bound when pause is
        // tapped.
        app.screen().findViewById(R.id.record_button).performClick();
        app.screen().findViewById(R.id.pause_button).performClick();
        assertEquals("Error while pausing your recording. Please check your permissions or settings and retry!",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numberingFollowsTheStoredCountAndSkipsExistingFiles() throws Exception {
        grant();
        steps("record_button", "stop_button");
        File folder = new File(Environment.getExternalStorageDirectory(), "Sound Bites");
        // With one stored row, #2 would be next, but its file already exists.
        assertTrue(new File(folder, "Sound Bite #2.m4a").createNewFile());
        // A second launch on the same storage picks #3.
        Launch again = new Launch().start();
        again.step("record_button");
        assertEquals(new File(folder, "Sound Bite #3.m4a").getPath(), recorder().getOutputPath());
        // Ends the recording of the second driver, whose service endRecording does not see.
        again.step("stop_button");
    }

    @Test
    public void recorderSettingsFollowThePreferences() throws Exception {
        grant();
        // Each case holds the stereo flag, the quality name, the expected channels and the
        // expected bit rate. "Loud", an unlisted name, expects 128000, the same as Normal.
        Object[][] cases = {{true, "High", 2, 256000}, {false, "Low", 1, 64000},
                {false, "Normal", 1, 128000}, {true, "Loud", 2, 128000}};
        for (Object[] preferences : cases) {
            // commit writes synchronously, so the next record tap reads the new values.
            PreferenceManager.getDefaultSharedPreferences(app.app).edit()
                    .putBoolean("stereo", (Boolean) preferences[0])
                    .putString("rec_quality", (String) preferences[1]).commit();
            app.step("record_button");
            assertEquals(preferences[2], recorder().getAudioChannels());
            assertEquals(preferences[3], recorder().getAudioEncodingBitRate());
            app.step("stop_button");
        }
    }

    @Test
    public void storedLengthLeavesOutThePauses() throws Exception {
        grant();
        long before = System.currentTimeMillis();
        app.step("record_button");
        app.step("pause_button");
        Thread.sleep(300);
        app.step("resume_button");
        Thread.sleep(200);
        app.step("pause_button");
        Thread.sleep(300);
        app.step("stop_button");
        long wall = System.currentTimeMillis() - before;
        // The regex keeps the digits before " ms" in "name | path | N ms".
        long length = Long.parseLong(app.soundBites().get(0).replaceAll(".* \\| (\\d+) ms", "$1"));
        // Recording ran about 200 ms between the pauses, while the two paused spans of 300 ms
        // total 600. The length must be at least 200 and at most the wall time minus 600.
        assertTrue(length + " of " + wall, length >= 200 && length <= wall - 600);
    }
}
