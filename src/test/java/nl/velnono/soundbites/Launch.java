/*
 * Drives the app under Robolectric by keeping its own stack of activity controllers and replaying
 * what Android would do after each step. start builds MainActivity. step turns a word into a
 * permission answer, a clock advance, a rotation, a notification tap, the up arrow, or a click on
 * a view or options item found by id name. act then settles the main looper, builds, starts or
 * destroys the recording service, and pushes, reorders or pops activities according to the intents
 * they sent. run reads its steps from the taps property, prints a report after each, and saves the
 * last screen as target/screen.png.
 */
package nl.velnono.soundbites;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.velnono.soundbites.data.Database;
import nl.velnono.soundbites.ui.ForegroundRecordingService;
import nl.velnono.soundbites.ui.activities.MainActivity;
import stubs.ShadowMicrophone;

/**
 * Runs the app under Robolectric from its launcher and plays Android's part for it: the
 * activities that it starts and finishes, the recording service that it starts, binds and stops,
 * permission answers, the clock, rotation and the notification. Started as
 * mvn -q test -Dtest=Launch -Dtaps="record_button grant wait stop_button" [-Dmic=FILE.wav]
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(shadows = {ShadowMicrophone.class, Launch.ShadowNavigation.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    // Permissions, started services, activities and notifications are all read through this
    // application's shadow.
    public final Application app = RuntimeEnvironment.getApplication();
    // Back stack with the top at the end. screen() reads the last entry, so the stack must not be
    // empty once start has run.
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    // Controller of the live recording service, or null when there is none. act builds it lazily
    // and clears it after a stop request.
    public ServiceController<ForegroundRecordingService> service;
    // Whether the current service has had its startCommand, so a later bind logged as a start is
    // not taken as a second one.
    private boolean started;

    @Test
    public void run() throws Exception {
        start();
        // Splitting on runs of whitespace after trim gives one empty string for an empty property.
        // The isEmpty check skips it, so with no taps only the screenshot is taken.
        for (String step : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                step(step);
                System.out.println(report(step));
            }
        }
        View view = screen().getWindow().getDecorView();
        // The decor view's laid-out size. createBitmap throws if either is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    //the launcher opens MainActivity
    public Launch start() {
        // setup runs the activity up to resumed and visible, then show adds it on top with window
        // focus.
        show(Robolectric.buildActivity(MainActivity.class).setup());
        // Picks up anything MainActivity starts or binds while it launches.
        act();
        return this;
    }

    public Activity screen() {
        return screens.get(screens.size() - 1).get();
    }

    public void step(String step) throws Exception {
        Activity screen = screen();
        // Read before the switch so grant and deny answer the latest request. For those two steps,
        // a missing request gives null here and a NullPointerException below.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        switch (step) {
            case "grant":
                // Granting at application level makes later permission checks pass, beyond the
                // answer delivered to the activity.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // falls through to answer the request
            case "deny":
                int[] results = new int[request.requestedPermissions.length];
                // Every requested permission gets the same answer. Grant reaches this line too, so
                // the step word tells the two apart.
                java.util.Arrays.fill(results, step.equals("grant")
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // as Android answers: an activity result for the permission request
                shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                        request.requestCode, Activity.RESULT_OK, new Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            case "wait":
                // The real sleep lets wall-clock time pass, and idleMainLooper moves Robolectric's
                // clock one second and runs what falls due in it.
                Thread.sleep(1000);
                ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
                break;
            case "rotate":
                // recreate destroys and rebuilds the top activity in the same controller, as a
                // configuration change does. Focus is then given to the new window.
                screens.get(screens.size() - 1).recreate().windowFocusChanged(true);
                break;
            case "notification":
                // Sends the ongoing notification's PendingIntent. With no ongoing notification,
                // notification() returns null and this throws.
                notification().contentIntent.send();
                break;
            case "home":
                // android.R.id.home is the up arrow's item id, and the RoboMenuItem carries just
                // that id.
                screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
                break;
            default:
                View view = view(step);
                // A view with the id name wins over a menu item of the same name. The menu is only
                // built when no view is found.
                MenuItem item = view == null ? optionsMenu().findItem(id(step)) : null;
                if (view != null) {
                    view.performClick();
                } else if (item != null) {
                    screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                } else {
                    throw new IllegalArgumentException("nothing to tap: " + step);
                }
        }
        // Every step ends in act, so checks made after a step see the settled state.
        act();
    }

    //what Android does after a step: the service's and the activities' life cycles
    public void act() {
        // Runs posted work first, so start, bind and stop requests are logged before they are read
        // below.
        ShadowLooper.idleMainLooper();
        if (service == null) {
            service = Robolectric.buildService(ForegroundRecordingService.class).create();
            // Registered once per service lifetime, so every bindService for this intent is
            // answered with this service's binder at once.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, ForegroundRecordingService.class),
                    new ComponentName(app, ForegroundRecordingService.class),
                    service.get().onBind(null));
        }
        // bindService is logged among the started services too: only the first entry starts it
        if (shadowOf(app).getNextStartedService() != null && !started) {
            // Runs onStartCommand with flags 0 and start id 1, once per service lifetime.
            service.startCommand(0, 1);
            started = true;
        }
        // Cleared every time so the next act sees only new start requests.
        shadowOf(app).clearStartedServices();
        // On a stop request the service is destroyed and dropped. act then runs again, which
        // builds and registers a fresh service for later binds.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            service = null;
            started = false;
            act();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue; // another app's, such as a browser
            }
            ActivityController<? extends Activity> shown = null;
            // Only intents asking for reorder-to-front or clear-top reuse a screen of the same
            // component. The last match, nearest the top, wins.
            for (ActivityController<? extends Activity> screen : screens) {
                if (screen.get().getComponentName().equals(intent.getComponent()) && (intent.getFlags()
                        & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
                    shown = screen;
                }
            }
            ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
            if (shown == null) {
                // A new activity goes on top. The old top pauses before it shows and stops after,
                // in Android's order.
                top.pause();
                show(Robolectric.buildActivity(classOf(intent), intent).setup());
                top.stop();
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // Clear-top finishes and closes every screen above the match, leaving the existing
                // instance resumed instead of building a new one.
                while (screen() != shown.get()) {
                    screen().finish();
                    close();
                }
            } else if (shown != top) {
                top.pause().stop();
                screens.remove(shown);
                show(shown.restart().resume());
            }
        }
        // Screens that finished themselves are closed, but the bottom one is never popped, so
        // screen() keeps working.
        while (screens.size() > 1 && screen().isFinishing()) {
            close();
        }
        // Runs the work that the resumes and creations above posted.
        ShadowLooper.idleMainLooper();
    }

    //the finished screen goes and the one below it comes back
    private void close() {
        // Needs at least two screens. The popped top goes through pause, stop and destroy in
        // order, then the one below restarts, resumes and regains focus.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        screens.get(screens.size() - 1).restart().resume().windowFocusChanged(true);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Loads the component's class by name. A class missing from the test class path
            // becomes an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(ActivityController<? extends Activity> screen) {
        screens.add(screen);
        // Focus goes to the window on top, as a device gives it.
        screen.windowFocusChanged(true);
    }

    /** Android's part of the up arrow: the task goes back to the parent, which stays as it was. */
    @Implements(Activity.class)
    public static class ShadowNavigation extends ShadowActivity {
        /**
         * The activity this shadow belongs to.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // Copies the parent intent so the caller's intent is left untouched. Clear-top makes
            // act pop back to the existing parent rather than build a new one, and the method
            // always reports success.
            activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
            return true;
        }
    }

    public Menu optionsMenu() {
        // A fresh menu on each call, filled by the top activity's onCreateOptionsMenu, so it
        // reflects whichever screen is on top now.
        Menu menu = new RoboMenu(screen());
        screen().onCreateOptionsMenu(menu);
        return menu;
    }

    public Notification notification() {
        for (Notification notification : shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only notifications flagged ongoing count. The first one found is returned, and null
            // is returned when there is none.
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                return notification;
            }
        }
        return null;
    }

    public List<String> soundBites() {
        List<String> rows = new ArrayList<>();
        // Opens its own helper on the file the app writes, so the app's stored rows are visible.
        // The cursor closes when the try ends.
        try (Cursor cursor = new Database(app).getReadableDatabase()
                .rawQuery("SELECT name, path, length FROM " + Database.TABLE_SOUND_BITES, null)) {
            while (cursor.moveToNext()) {
                // Each row becomes "name | path | length ms", the shape SoundBitesTest parses the
                // length from.
                rows.add(cursor.getString(0) + " | " + cursor.getString(1) + " | " + cursor.getLong(2) + " ms");
            }
        }
        return rows;
    }

    private int id(String idName) {
        // getIdentifier returns 0 when no id resource has that name.
        return app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    private View view(String idName) {
        return screen().findViewById(id(idName));
    }

    public String text(String idName) {
        View view = view(idName);
        // A missing view, or one without text, shows as "-" in the report.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "-";
    }

    public String shown() {
        StringBuilder shown = new StringBuilder();
        // Visible buttons in this fixed order, joined by commas, e.g. "pause,stop" while
        // recording. Invisible or gone buttons are left out.
        for (String button : new String[] {"record", "pause", "resume", "stop"}) {
            View view = view(button + "_button");
            if (view != null && view.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() == 0 ? "" : ",").append(button);
            }
        }
        return shown.toString();
    }

    public String report(String step) {
        Notification notification = notification();
        // One line per step: activity class, status text and chronometer, visible buttons, latest
        // toast, ongoing notification text, and stored rows.
        return step + ": " + screen().getClass().getSimpleName()
                + " | status '" + text("recording_status") + "' " + text("chronometer")
                + " | shows [" + shown() + "] | toast '" + ShadowToast.getTextOfLatestToast()
                + "' | notification " + (notification == null ? "none"
                : "'" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "'")
                + " | stored " + soundBites();
    }
}
