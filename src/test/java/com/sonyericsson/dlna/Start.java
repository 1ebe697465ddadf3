/*
 * Reads target/start-args.txt and takes the leading -- flags first. Then it reads a target, an
 * optional data URI and typed extras, and installs StubHost and AppServices with Wi-Fi set from
 * --wifi. The target is resolved to a class, or else matched as an action against the package's
 * activities and services. The intent is then delivered according to the component's kind, or
 * broadcast when nothing resolves. After settling, an activity the package started is built on
 * top, notifications and broadcasts are printed, and the activity and any showing dialog are drawn
 * into one screenshot.
 */
package com.sonyericsson.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start runner behind ./start (not a test: surefire's default includes leave it out). It runs
 * the app under Robolectric as a phone would: the Application from the manifest, then the launcher
 * activity or the component / action named in target/start-args.txt, lets the main looper settle,
 * prints the visible view tree and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String PKG = "com.sonyericsson.dlna";

    @Test
    public void start() throws Exception {
        List<String> args = new ArrayList<>();
        // Each non-empty line is one argument, so values may contain spaces. Without the file, the
        // launcher activity starts with Wi-Fi off and a 2-second wait.
        if (Files.exists(Paths.get("target/start-args.txt"))) {
            for (String l : Files.readAllLines(Paths.get("target/start-args.txt"))) {
                if (!l.isEmpty()) {
                    args.add(l);
                }
            }
        }
        boolean wifi = false;
        int waitSeconds = 2;
        String action = null;
        // Only leading arguments are flags, and unknown ones are dropped silently. --action=X is
        // applied after resolution, so it changes the intent's action but not which class runs.
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            String flag = args.remove(0);
            if (flag.equals("--wifi")) {
                wifi = true;
            } else if (flag.startsWith("--action=")) {
                action = flag.substring(9);
            } else if (flag.startsWith("--wait=")) {
                // --wait=5 gives substring(7) = "5", which means five seconds for each settle.
                waitSeconds = Integer.parseInt(flag.substring(7));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // Wake-on-LAN goes to this machine, never to the network's broadcast address.
        org.robolectric.shadows.ShadowSystemProperties.override(
                com.sonyericsson.dlna.common.MagicPacket.TARGET_ADDRESS_PROPERTY, "127.0.0.1");
        stubhost.StubHost.install(app);
        AppServices.install(app);
        AppServices.setWifi(app, wifi);

        Intent intent = new Intent();
        String target = args.isEmpty() ? null : args.remove(0);
        if (!args.isEmpty() && !args.get(0).contains("=")) {
            intent.setData(Uri.parse(args.remove(0)));
        }
        for (String kv : args) {
            putExtra(intent, kv);
        }
        Class<?> cls = target == null ? null : loadComponent(target);
        if (target == null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
            // The first MAIN/LAUNCHER activity of the package is the one started.
            List<ResolveInfo> ri = app.getPackageManager().queryIntentActivities(intent, 0);
            if (ri.isEmpty()) {
                System.out.println("The launcher activity isn't built yet (no MAIN/LAUNCHER activity in the manifest).");
                return;
            }
            cls = Class.forName(ri.get(0).activityInfo.name);
        } else if (cls == null) {
            intent.setAction(target).setPackage(PKG);
            if (!app.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                cls = Class.forName(app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
            } else if (!app.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
                cls = Class.forName(app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name);
            }
        }
        if (cls != null) {
            intent.setClassName(PKG, cls.getName());
        }
        if (action != null) {
            intent.setAction(action);
        }
        Activity activity = null;
        // An activity is run through setup. A service gets create, then onStartCommand with flags
        // 0 and startId 1. A receiver is built with its no-argument constructor, and its onReceive
        // is called directly with the application.
        if (cls != null && Activity.class.isAssignableFrom(cls)) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> c =
                    Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
            activity = c.setup().get();
        } else if (cls != null && Service.class.isAssignableFrom(cls)) {
            @SuppressWarnings("unchecked")
            Service s = Robolectric.buildService((Class<? extends Service>) cls, intent)
                    .create().startCommand(0, 1).get();
            System.out.println("service started: " + s.getClass().getName());
        } else if (cls != null && BroadcastReceiver.class.isAssignableFrom(cls)) {
            ((BroadcastReceiver) cls.getDeclaredConstructor().newInstance()).onReceive(app, intent);
            System.out.println("broadcast delivered to " + cls.getName());
        } else {
            app.sendBroadcast(intent);
            System.out.println("broadcast sent: " + intent);
        }
        settle(waitSeconds);
        // Only one started intent is read. If it targets an activity of this package, the current
        // activity is printed first and then replaced by the new one, which gets its own settle;
        // intents to other packages are only printed.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(PKG)) {
            if (activity != null) {
                show(activity);
            }
            System.out.println("started activity (shown on top): " + next);
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            settle(waitSeconds);
        } else if (next != null) {
            System.out.println("started activity: " + next);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + b.getAction() + " " + b.getExtras());
        }
        // The activity is drawn again after everything has settled. A null shot means there is no
        // activity, or one with no size yet.
        Bitmap shot = null;
        if (activity != null) {
            shot = show(activity);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            View d = dialog.getWindow().getDecorView();
            print(d, "  ");
            Bitmap db = draw(d);
            if (shot == null) {
                shot = db;
            } else if (db != null) {
                // The dialog is centred on the activity's bitmap: a 900x600 dialog on 1080x1920
                // lands at (90, 660). Math.max keeps a larger dialog at the top-left edge instead
                // of off the canvas.
                new Canvas(shot).drawBitmap(db, Math.max(0, (shot.getWidth() - db.getWidth()) / 2f),
                        Math.max(0, (shot.getHeight() - db.getHeight()) / 2f), null);
            }
        }
        if (shot != null) {
            try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
                // Quality 100 is ignored for PNG, which is lossless.
                shot.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("screenshot: target/screen.png");
        }
    }

    /** Prints the activity's view tree and draws it. */
    private static Bitmap show(Activity activity) {
        System.out.println("activity: " + activity.getClass().getName() + " title=" + activity.getTitle()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        print(root, "");
        return draw(root);
    }

    private static Class<?> loadComponent(String name) {
        // Tries the name as given, then inside the package: .HomeActivity becomes
        // com.sonyericsson.dlna.HomeActivity, and server.DMSMainActivity becomes
        // com.sonyericsson.dlna.server.DMSMainActivity. A null result means the name is not a
        // class, so the caller treats it as an action.
        for (String n : new String[] {name, PKG + (name.startsWith(".") ? "" : ".") + name}) {
            try {
                return Class.forName(n);
            } catch (ClassNotFoundException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * Splits at the first '=' and types the value by the suffix after ':' in the key. count:int=3
     * puts int 3 under count, flag:bool=true puts a boolean, and a key with no suffix or an
     * unknown one puts a String.
     */
    private static void putExtra(Intent intent, String kv) {
        int eq = kv.indexOf('=');
        String key = kv.substring(0, eq);
        String value = kv.substring(eq + 1);
        int colon = key.indexOf(':');
        String type = colon < 0 ? "string" : key.substring(colon + 1);
        key = colon < 0 ? key : key.substring(0, colon);
        switch (type) {
            case "int": intent.putExtra(key, Integer.parseInt(value)); break;
            case "long": intent.putExtra(key, Long.parseLong(value)); break;
            case "bool": intent.putExtra(key, Boolean.parseBoolean(value)); break;
            default: intent.putExtra(key, value);
        }
    }

    private static void settle(int seconds) throws InterruptedException {
        // Runs what is already due. Then, for each second, it sleeps in real time so background
        // threads can progress and advances the looper's clock one second so delayed messages
        // fire. With 0 seconds, only the first idle runs.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static Bitmap draw(View v) {
        // A view not yet laid out has zero size and cannot back a bitmap, so it yields no picture.
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void print(View v, String indent) {
        // Invisible and gone views are left out of the printout, together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        // Ids whose top byte is zero are not resource ids (generated view ids, for example), so no
        // entry name is looked up for them. A failed lookup falls back to the hex id.
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof Checkable) {
            sb.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (!v.isEnabled()) {
            sb.append(" (disabled)");
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
