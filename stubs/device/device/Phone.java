// The start of the app here: not part of the app. It starts the event server stand-in, boots Robolectric (the app's
// host), launches the manifest's launcher activity and prints each screen it reaches; then it reads typed commands
// from standard input, one a line: `tap <text or id>`, `type <id> <text>`, `back`, `quit`, and
// `beacon <uuid> <major> <minor> in|out` (the Bluetooth LE radio on, that beacon in range or gone).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import server.EventServer;

public class Phone {

    public static void main(String[] args) throws Exception {
        // the app reads its server root when it is created, so the stand-in starts first
        EventServer server = EventServer.start();
        System.setProperty("quavovel.server", server.url());
        Result result = JUnitCore.runClasses(Session.class);
        server.stop();
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        private final Deque<Activity> screens = new ArrayDeque<>();
        private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();

        @Test
        public void run() throws Exception {
            // the device: no Google Play ad-id service (the Facebook SDK asks for it), and the camera and storage
            // permissions already allowed
            shadowOf(RuntimeEnvironment.getApplication())
                    .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0).get(0);
            open(new ShadowActivity.IntentForResult(launcher.setClassName(info.activityInfo.packageName,
                    info.activityInfo.name), -1, null));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while (!screens.isEmpty() && (line = in.readLine()) != null) {
                String[] cmd = line.trim().split(" ", 3);
                try {
                    if (cmd[0].equals("quit")) {
                        break;
                    } else if (cmd[0].equals("back")) {
                        screens.peek().onBackPressed();
                    } else if (cmd[0].equals("tap") && cmd.length > 1) {
                        tap(line.trim().substring(4).trim());
                    } else if (cmd[0].equals("type") && cmd.length > 2) {
                        View view = find(root(), cmd[1]);
                        if (view instanceof EditText) {
                            ((EditText) view).setText(cmd[2]);
                        } else {
                            System.out.println("no text field " + cmd[1]);
                        }
                    } else if (cmd[0].equals("beacon") && line.trim().split(" +").length == 5) {
                        String[] b = line.trim().split(" +");
                        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
                        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                        IBeaconManager.setInRange(new IBeacon(b[1], Integer.parseInt(b[2]), Integer.parseInt(b[3]), 1), b[4].equals("in"));
                    } else {
                        System.out.println("commands: tap <text or id> | type <id> <text> | beacon <uuid> <major> <minor> in|out | back | quit");
                        continue;
                    }
                } catch (RuntimeException e) {
                    System.out.println("failed: " + e);
                }
                follow();
            }
        }

        private void open(ShadowActivity.IntentForResult request) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(request.intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            if ((request.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                screens.forEach(Activity::finish);
                screens.clear();
                requests.clear();
            }
            screens.push(Robolectric.buildActivity(type, request.intent).setup().get());
            requests.push(request);
            follow();
        }

        /** Lets the app's threads and the main looper settle, then follows what was started or finished. */
        private void follow() throws ClassNotFoundException {
            settle();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() == null) {
                    System.out.println("(outside the app: " + next.intent.getAction() + " " + next.intent.getData() + ")");
                } else {
                    open(next);
                    return;
                }
            }
            while (!screens.isEmpty() && screens.peek().isFinishing()) {
                Activity done = screens.pop();
                ShadowActivity.IntentForResult request = requests.pop();
                if (!screens.isEmpty() && request.requestCode >= 0) {
                    shadowOf(screens.peek()).receiveResult(request.intent, shadowOf(done).getResultCode(),
                            shadowOf(done).getResultIntent());
                    settle();
                }
            }
            Iterator<ShadowActivity.IntentForResult> request = requests.iterator();
            for (Iterator<Activity> screen = screens.iterator(); screen.hasNext(); ) {
                request.next();
                if (screen.next().isFinishing()) {
                    screen.remove();
                    request.remove();
                }
            }
            if (!screens.isEmpty()) {
                print();
            }
        }

        private void settle() {
            for (int quiet = 0, round = 0; quiet < 40 && round < 1200; round++) {
                boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (!screens.isEmpty()) {
                    // a frame: views that animate by scrolling (the side menu) move on when drawn
                    View decor = screens.peek().getWindow().getDecorView();
                    decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                            Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
                }
                quiet = idle ? quiet + 1 : 0;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private View root() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog.getWindow().getDecorView();
            }
            return screens.peek().getWindow().getDecorView();
        }

        private void tap(String what) {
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

        private static View find(View view, String what) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (what.equals(idName(view)) || (view instanceof TextView
                    && what.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), what);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static String idName(View view) {
            try {
                return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }

        private void print() {
            Activity activity = screens.peek();
            System.out.println("=== " + activity.getClass().getSimpleName() + " | " + activity.getTitle());
            printTexts(root(), "  ");
            System.out.println("---");
        }

        private static void printTexts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                String text = ((TextView) view).getText().toString().trim();
                String id = idName(view);
                if (!text.isEmpty() || view instanceof EditText) {
                    System.out.println(indent + (id != null ? "[" + id + "] " : "") + text.replace('\n', ' '));
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }
}
