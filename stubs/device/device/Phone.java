// The start of the app here: not part of the app. It starts the event server stand-in, boots Robolectric (the app's
// host, on a common phone screen size), creates the manifest's providers, launches the manifest's launcher activity
// and prints each screen it reaches (only what is on screen, a shown popup menu's items, then the toasts and
// notifications since the last command); then it reads typed commands from standard input, one a line:
// `tap <text or id>`, `type <id, hint or label> <text>`, `swipe <text or id>` (opens the swipe row holding it),
// `back` (to a shown popup menu, else to the top dialog, else to the screen), `quit`, `network off|on` (the
// connection taken away and given back), and
// `beacon <uuid> <major> <minor> in|out` (the Bluetooth LE radio on, that beacon in range or gone). Screens are paused,
// stopped, restarted and destroyed as on a device.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;
import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import server.EventServer;

public class Phone {

    public static void main(String[] args) throws Exception {
        // the app reads its server root when it is created, so the stand-in starts first
        EventServer server = EventServer.start();
        System.setProperty("quavovel.server", server.url());
        // exec:java's own thread group keeps uncaught exceptions to itself: the app runs in the JVM's main group,
        // so its threads' uncaught exceptions reach the app's default handler, as on a device
        Result[] result = new Result[1];
        Thread app = new Thread(Thread.currentThread().getThreadGroup().getParent(),
                () -> result[0] = JUnitCore.runClasses(Session.class));
        app.start();
        app.join();
        server.stop();
        result[0].getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result[0].wasSuccessful() ? 0 : 1);
    }

    /** Creates the providers that the app's manifest declares, as a device does when the app starts. */
    public static void createProviders(Context app) throws ClassNotFoundException, PackageManager.NameNotFoundException {
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public static class Session {

        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
        private final Set<Notification> notified = new HashSet<>();
        private int toasts;
        /** The screen's frame that settle draws into, made again only when the window's size changes. */
        private Bitmap frame;

        @Test
        public void run() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // the device: no Google Play ad-id service (the Facebook SDK asks for it), and the camera and storage
            // permissions already allowed
            shadowOf(RuntimeEnvironment.getApplication())
                    .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // and a front camera
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
            // the manifest's providers are created when the app starts, before its first screen
            createProviders(app);
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0).get(0);
            open(new ShadowActivity.IntentForResult(launcher.setClassName(info.activityInfo.packageName,
                    info.activityInfo.name), -1, null));
            news();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while (!screens.isEmpty() && (line = in.readLine()) != null) {
                String[] cmd = line.trim().split(" ", 3);
                try {
                    if (cmd[0].equals("quit")) {
                        break;
                    } else if (cmd[0].equals("back")) {
                        // back closes a shown popup menu, else goes to the top dialog (which cancels itself when it
                        // is cancelable), else to the screen
                        if (!closePopup()) {
                            Dialog dialog = dialog();
                            if (dialog != null) {
                                dialog.onBackPressed();
                            } else {
                                screens.peek().get().onBackPressed();
                            }
                        }
                    } else if (cmd[0].equals("tap") && cmd.length > 1) {
                        tap(line.trim().substring(4).trim());
                    } else if (cmd[0].equals("type") && cmd.length > 2) {
                        // a label may hold spaces ("First name*"): the longest start of the line that names a field
                        String rest = line.trim().substring(5).trim();
                        EditText field = null;
                        int cut = rest.length();
                        while (field == null && (cut = rest.lastIndexOf(' ', cut - 1)) > 0) {
                            field = field(rest.substring(0, cut).trim());
                        }
                        if (field != null) {
                            field.setText(rest.substring(cut + 1).trim());
                        } else {
                            System.out.println("no text field " + cmd[1]);
                        }
                    } else if (cmd[0].equals("swipe") && cmd.length > 1) {
                        // a finger's swipe on the row: its hidden panel opens
                        View row = find(root(), line.trim().substring(6).trim());
                        while (row != null && !(row instanceof SwipeLayout)) {
                            row = row.getParent() instanceof View ? (View) row.getParent() : null;
                        }
                        if (row != null) {
                            ((SwipeLayout) row).open();
                        } else {
                            System.out.println("no swipe row: " + line.trim().substring(6).trim());
                        }
                    } else if (cmd[0].equals("network") && cmd.length == 2) {
                        // airplane mode: no active network until it is switched off again
                        shadowOf(connectivity).setActiveNetworkInfo(cmd[1].equals("off") ? null : ShadowNetworkInfo.newInstance(
                                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
                    } else if (cmd[0].equals("beacon") && line.trim().split(" +").length == 5) {
                        String[] b = line.trim().split(" +");
                        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
                        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                        IBeaconManager.setInRange(new IBeacon(b[1], Integer.parseInt(b[2]), Integer.parseInt(b[3]), 1), b[4].equals("in"));
                    } else {
                        System.out.println("commands: tap <text or id> | type <id, hint or label> <text> | swipe <text or id>"
                                + " | beacon <uuid> <major> <minor> in|out | network off|on | back | quit");
                        continue;
                    }
                } catch (RuntimeException e) {
                    System.out.println("failed: " + e);
                }
                follow();
                news();
            }
        }

        private void open(ShadowActivity.IntentForResult request) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(request.intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // Only FLAG_ACTIVITY_CLEAR_TASK is honoured here. On Android, FLAG_ACTIVITY_CLEAR_TOP
            // finishes the screens above an existing instance, but here a new screen is always
            // pushed.
            if ((request.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                screens.forEach(screen -> screen.get().finish());
            }
            destroyFinished();
            // the screen below is paused, covered by the new one, then stopped
            ActivityController<? extends Activity> below = screens.peek();
            if (below != null) {
                below.pause();
            }
            screens.push(Robolectric.buildActivity(type, request.intent).setup());
            requests.push(request);
            if (below != null) {
                below.stop();
            }
            follow();
        }

        /**
         * Lets the app's threads and the main looper settle, then follows what was started or finished: a finishing
         * screen is paused, stopped and destroyed, the one below restarted, given the result and resumed.
         */
        private void follow() throws ClassNotFoundException {
            settle();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                // Android resolves an intent with no component through intent filters, which can
                // pick one of the app's own activities. Here such an intent is only printed and
                // never opened.
                if (next.intent.getComponent() == null) {
                    System.out.println("(outside the app: " + next.intent.getAction() + " " + next.intent.getData() + ")");
                } else {
                    open(next);
                    return;
                }
            }
            if (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                ActivityController<? extends Activity> done = screens.pop();
                ShadowActivity.IntentForResult request = requests.pop();
                boolean shown = done.get().isResumed();
                if (shown) {
                    done.pause();
                }
                ActivityController<? extends Activity> below = screens.peek();
                if (below != null && !below.get().isFinishing()) {
                    below.restart();
                    if (request.requestCode >= 0) {
                        shadowOf(below.get()).receiveResult(request.intent, shadowOf(done.get()).getResultCode(),
                                shadowOf(done.get()).getResultIntent());
                    }
                    below.resume();
                }
                (shown ? done.stop() : done).destroy();
                // what the screen below starts while it takes the result is followed too
                follow();
                return;
            }
            destroyFinished();
            if (!screens.isEmpty()) {
                print();
            }
        }

        /** Destroys the finishing screens that are stopped (a cleared task's go before its new screen starts). */
        private void destroyFinished() {
            Iterator<ShadowActivity.IntentForResult> request = requests.iterator();
            for (Iterator<ActivityController<? extends Activity>> screen = screens.iterator(); screen.hasNext(); ) {
                request.next();
                ActivityController<? extends Activity> stopped = screen.next();
                if (stopped.get().isFinishing() && !stopped.get().isResumed()) {
                    stopped.destroy();
                    screen.remove();
                    request.remove();
                }
            }
        }

        /**
         * Runs the main looper in 50 ms steps until it has been quiet for three seconds (so a screen that redraws on a
         * timer, as the beacon monitor does after two scan cycles, shows its state), at most for a minute.
         */
        private void settle() {
            for (int quiet = 0, round = 0; quiet < 60 && round < 1200; round++) {
                boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (!screens.isEmpty()) {
                    // a frame: views that animate by scrolling (the side menu) move on when drawn
                    View decor = screens.peek().get().getWindow().getDecorView();
                    if (frame == null || frame.getWidth() != Math.max(1, decor.getWidth())
                            || frame.getHeight() != Math.max(1, decor.getHeight())) {
                        frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                                Bitmap.Config.ARGB_8888);
                    }
                    decor.draw(new Canvas(frame));
                }
                quiet = idle ? quiet + 1 : 0;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** The dialog on top of the top screen: the one shown last of those still showing over it; null when none. */
        private Dialog dialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Context owner = shown.get(i).getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (shown.get(i).isShowing() && owner == screens.peek().get()) {
                    return shown.get(i);
                }
            }
            return null;
        }

        /** The top screen's window, or the dialog on top of it (a destroyed screen's dialogs went with it). */
        private View root() {
            Dialog dialog = dialog();
            return (dialog != null ? dialog.getWindow() : screens.peek().get().getWindow()).getDecorView();
        }

        /** The popup menu shown over the screen, or null. */
        private static PopupMenu popup() {
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            return popup != null && shadowOf(popup).isShowing() ? popup : null;
        }

        /** Closes a shown popup menu (a touch outside it or back does); false when none is shown. */
        private static boolean closePopup() {
            PopupMenu popup = popup();
            if (popup != null) {
                popup.dismiss();
            }
            return popup != null;
        }

        private void tap(String what) {
            PopupMenu popup = popup();
            if (closePopup()) {
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    MenuItem item = popup.getMenu().getItem(i);
                    if (item.isVisible() && what.equalsIgnoreCase(item.getTitle().toString())) {
                        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                    }
                }
                return;
            }
            View view = find(root(), what);
            if (view == null) {
                System.out.println("nothing to tap: " + what);
                return;
            }
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.hasOnClickListeners()) {
                    child.performClick();
                    return;
                }
                if (shadowOf(child).getOnTouchListener() != null) {
                    touch(child, MotionEvent.ACTION_DOWN);
                    touch(child, MotionEvent.ACTION_UP);
                    return;
                }
                if (child.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            view.performClick();
        }

        private static void touch(View view, int action) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }

        /**
         * The views on screen under view, in order: visible ones, leaving out those that lie sideways outside their
         * parent (a ViewPager's pages not shown); what a vertical scroll brings in counts, as a finger reaches it.
         */
        private static List<View> shown(View view, List<View> views) {
            if (view.getVisibility() == View.VISIBLE) {
                views.add(view);
                for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    Rect bounds = new Rect();
                    child.getHitRect(bounds);
                    if (bounds.right > view.getScrollX() && bounds.left < view.getScrollX() + view.getWidth()) {
                        shown(child, views);
                    }
                }
            }
            return views;
        }

        private static View find(View root, String what) {
            for (View view : shown(root, new ArrayList<>())) {
                if (what.equals(idName(view)) || what.equalsIgnoreCase(text(view))) {
                    return view;
                }
            }
            return null;
        }

        /** The text field with that id or hint, or the first one after a label showing that text. */
        private EditText field(String what) {
            boolean label = false;
            for (View view : shown(root(), new ArrayList<>())) {
                if (view instanceof EditText && (label || what.equals(idName(view))
                        || what.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()).trim()))) {
                    return (EditText) view;
                }
                label |= !(view instanceof EditText) && what.equalsIgnoreCase(text(view));
            }
            return null;
        }

        private static String text(View view) {
            return view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
        }

        private static String idName(View view) {
            try {
                return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }

        private void print() {
            Activity activity = screens.peek().get();
            System.out.println("=== " + activity.getClass().getSimpleName() + " | " + activity.getTitle());
            for (View view : shown(root(), new ArrayList<>())) {
                String id = idName(view);
                if (view instanceof EditText || (text(view) != null && !text(view).isEmpty())) {
                    System.out.println("  " + (id != null ? "[" + id + "] " : "") + text(view).replace('\n', ' '));
                }
            }
            for (int i = 0; popup() != null && i < popup().getMenu().size(); i++) {
                if (popup().getMenu().getItem(i).isVisible()) {
                    System.out.println("  (popup menu) " + popup().getMenu().getItem(i).getTitle());
                }
            }
            System.out.println("---");
        }

        /** The toasts shown and the notifications posted since the last command. */
        private void news() {
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("(toast) " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
            }
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (notified.add(notification)) {
                    System.out.println("(notification) " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }
    }
}
