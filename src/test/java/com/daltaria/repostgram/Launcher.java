/*
 * A runnable test that plays the user on a phone. It launches the app with a link on the
 * clipboard, taps views by resource id or button text in order, and after each step prints the top
 * screen plus any open dialog or new toast. It keeps its own stack of activity controllers,
 * pushing screens the app starts and popping those that finish. AppTest also uses its static
 * helpers preparePhone and launch.
 */
package com.daltaria.repostgram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.os.*;
import android.support.v4.content.FileProvider;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

/** The start, the part a phone plays: mvn -q test -Dtest=Launcher -Dlink=<copied link> -Dtaps=<ids or button texts> */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the open screens, top first; show() pushes and pops entries as the app starts
     * or finishes activities.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Number of toasts already printed, so each toast is printed once.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        preparePhone(app);
        screens.push(launch(app, System.getProperty("link", "")));
        show("launch");
        // Taps are comma-separated; empty entries, such as the one an unset property gives, are
        // skipped.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            // A showing dialog takes the tap before the screen beneath it.
            View view = find(dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView(), tap);
            if (view == null) {
                System.out.println("Nothing to tap for '" + tap + "'");
                // The run stops at the first tap with no visible match.
                return;
            }
            view.performClick();
            show("tap " + tap);
        }
    }

    // The phone: the photo-sharing app installed, one external storage, and a FileProvider new to this process
    static void preparePhone(Application app) throws Exception {
        // Empties FileProvider's static cache through reflection, so its paths are read again for
        // the storage directory set below instead of being kept from an earlier test.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // External storage becomes the parent of the public Pictures directory, so files under
        // Pictures lie inside it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ComponentName main = new ComponentName("com.instagram.android", "com.instagram.android.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The other app's main activity gets a main/launcher filter, so a launch intent for its
        // package resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    // Copies the link, then starts the launcher activity of the manifest
    static ActivityController<MainActivity> launch(Application app, String copied) {
        if (copied != null) {
            app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", copied));
        }
        // Starts MainActivity from the package's own launch intent and runs it through create,
        // start and resume.
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    private Activity top() {
        return screens.peek().get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void open(Intent intent) throws Exception {
        if (!screens.isEmpty()) {
            // The current top screen is paused and stopped first, as when a new screen covers it.
            screens.peek().pause().stop();
        }
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
    }

    // Lets background work and timers run, then follows the screen the app opened or closed
    private void show(String step) throws Exception {
        // 50 rounds of 40 ms real sleep and 100 ms of main-looper time: about 2 s for background
        // threads and 5 s of posted delays.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        // An activity of this app is opened and shown in turn, so chains of screens are followed
        // before anything is printed.
        if (started != null && started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
            open(started);
            show(step);
            return;
        } else if (started != null) {
            // When another app is started, a share's target is read from EXTRA_INTENT if present,
            // and its stream extra is printed.
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = shared != null ? shared : started;
            System.out.println("Started another app: " + (shared != null ? "share chooser for " : "") + shown.toUri(0)
                    + (shown.hasExtra(Intent.EXTRA_STREAM) ? " stream " + shown.getExtras().get(Intent.EXTRA_STREAM) : ""));
        } else if (top().isFinishing() && screens.size() > 1) {
            // A finishing top screen is destroyed and the screen below is restarted and resumed,
            // then shown again.
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
            show(step);
            return;
        }
        System.out.println("== after " + step + ": " + top().getClass().getSimpleName());
        print(top().getWindow().getDecorView());
        if (dialog() != null) {
            System.out.println("  dialog:");
            print(dialog().getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String name(View view) {
        // Ids below this value, including no id, get an empty name.
        return view.getId() >= 0x01000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
    }

    private static View find(View view, String tap) {
        // A match must be visible and must have the tap as its id's entry name or, for buttons, as
        // its text ignoring case.
        if (view.getVisibility() == View.VISIBLE && (tap.equals(name(view))
                || view instanceof Button && tap.equalsIgnoreCase(((Button) view).getText().toString()))) {
            return view;
        }
        View found = null;
        // Searches depth-first in child order, descending only into visible groups and stopping at
        // the first match.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && found == null; i++) {
            found = find(((ViewGroup) view).getChildAt(i), tap);
        }
        return found;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = name(view).isEmpty() ? "" : " #" + name(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Videos print their URI, images whether a drawable is loaded, buttons their text in
        // brackets, and other views their text. A view with none of these prints nothing, but its
        // children still print.
        String line = view instanceof VideoView ? "video" + id + " " + shadowOf((VideoView) view).getVideoURIString()
                : view instanceof ImageView ? "image" + id + (((ImageView) view).getDrawable() == null ? " empty" : " loaded")
                : view instanceof Button ? "button" + id + " [" + text + "]"
                : text.isEmpty() ? null : "text" + id + " " + text;
        if (line != null) {
            System.out.println("  " + line);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
