/*
 * Stands in for the Android system around the app inside a Robolectric test. The constructor sets
 * up device state: permissions, storage, location, sounds, TLS and Retrofit's platform check.
 * Tests then drive the app through launch, tap and run. Activities live on a stack of
 * ActivityControllers, and services live in a map keyed by class name. dispatch is called on every
 * run pass; it drains the starts and stops Robolectric recorded and applies them to that stack and
 * map. endProcess tears everything down and nulls the app's static fields, and restart pairs it
 * with a fresh PhoneHost, which callers must use from then on.
 */
package com.mivelix.anbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The phone's part under Robolectric, for the launcher and the tests: what Android itself does for the app on a
 * device (granted permissions, a location fix, a default ringtone, the platform's BKS key store type and hostname
 * verifier, real bound services) and what its activity manager does (starting the activities and services the app
 * asks for, finishing them, handing back results). No app logic: the app's own code decides where it goes.
 */
public class PhoneHost {
    /**
     * The fix the constructor applies through at; tests move it later by calling at again.
     */
    public static final double LATITUDE = 28.2282;
    public static final double LONGITUDE = 112.9388;

    /**
     * The phone's shared storage, with Downloads at its root as on a phone: one for all runs of the app, as the
     * app keeps its paths in static fields (Constants) for as long as the JVM runs.
     */
    static final Path STORAGE = Paths.get("target", "storage").toAbsolutePath();

    /**
     * Robolectric's application for the current test; every preference, system service and package
     * lookup here goes through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Running activities from bottom to top; the last entry is what top() returns and the only one
     * kept resumed.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The request code each started activity was launched with, keyed by the activity instance; -1
     * marks a plain start. finished hands back a result only for codes of 0 or more.
     */
    final Map<Activity, int[]> forResult = new HashMap<>();
    /**
     * Services started through startService, keyed by class name, so a second start of the same
     * class reuses its controller instead of creating another.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents that no activity or service of this app resolves, such as camera, gallery or
     * installer requests; tests read the last entry to see what the app handed out.
     */
    public final List<Intent> unhandled = new ArrayList<>();
    /** The intents of bindService calls, which Robolectric also lists as started services. */
    final java.util.Set<Intent> binds = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public PhoneHost() {
        // Set before the app binds anything, so bindService runs the real service class rather
        // than Robolectric's stub binding.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            // Probes for a BKS key store. Only when the lookup throws is the platform's Bouncy
            // Castle provider added, so after the first construction the probe succeeds and no
            // provider is added again.
            KeyStore.getInstance("BKS");
        } catch (Exception e) {
            Security.addProvider(new com.android.internal.org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        // Sets OkHttp's hostname verifier as the JVM-wide default for every HttpsURLConnection
        // opened afterwards.
        HttpsURLConnection.setDefaultHostnameVerifier(okhttp3.internal.tls.OkHostnameVerifier.INSTANCE);
        // Retrofit hands its callbacks to the main thread on Android, which it knows by the VM's name.
        String vm = System.getProperty("java.vm.name");
        // Class.forName initializes retrofit2.Platform, whose detection runs once per JVM; later
        // PhoneHosts swap and restore the name to no further effect. The finally puts the real
        // name back even if loading fails, so nothing else sees Dalvik.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        try {
            // Reads every permission the manifest requests and grants them all, so runtime
            // permission checks pass as they would after the user allowed each one.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Reports Bluetooth LE as present to hasSystemFeature checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With the state mounted and both lookups pointed at STORAGE, the general and the public
        // external directories resolve to one folder that every run in the JVM shares.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        // Location is switched on globally and for both GPS and network before the first fix, so
        // checks for an enabled provider succeed whichever one the app asks about.
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        at(LATITUDE, LONGITUDE);
        // The phone's default ringtone, a sound of 30 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Any other sound lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The phone's GPS fix (WGS-84) moves here. */
    public PhoneHost at(double latitude, double longitude) {
        // The fix always reports the GPS provider, 10 m accuracy and the wall-clock time of the
        // call.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager delivers the fix to registered listeners and keeps it as the
        // last known location; returning this lets a test chain at(...).launch().
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        return this;
    }

    /**
     * The app's process ends: its screens and services go, and with them the state it keeps in static fields, so
     * that the next run starts as a new process does.
     */
    public void endProcess() {
        // Walks from the top down because finished(i) removes index i. Each removal makes the next
        // screen the top, so finished restarts and resumes it, and may hand it a result, before
        // the loop finishes it too.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).get().finish();
            finished(i);
        }
        // Services are destroyed after the screens, then the map is cleared so a later dispatch
        // can neither find nor destroy them again.
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
        services.clear();
        // Runs what the destroyed screens and services posted to the main thread, such as stop
        // requests, before the MQTT threads are drained.
        shadowOf(Looper.getMainLooper()).idle();
        // MqttService's own thread finishes its stop (unsubscribing, disconnecting, stopping the service).
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            // Only loopers whose thread is still alive and named from MqttService[ are idled; dead
            // threads are skipped.
            if (looper.getThread().getName().startsWith("MqttService[") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // Requests still on their way end with the process: their answers must not reach the next run.
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s until no thread named from "OkHttp http" remains; after
        // 5 s it moves on even if some are still running.
        while (System.currentTimeMillis() < end
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Its connections close with it: the MQTT clients, which Paho's bound service keeps.
        Map<?, ?> bound = ReflectionHelpers.getField(ReflectionHelpers.getField(
                org.robolectric.shadow.api.Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
        // Reaches by field name into Robolectric's records of real bound services. For each bound
        // Paho MqttService it force-disconnects every connection's client with zero timeouts; a
        // client that is not connected throws, and that is ignored.
        for (Object record : bound.values()) {
            Object service = ReflectionHelpers.getField(record, "service");
            if (service instanceof org.eclipse.paho.android.service.MqttService) {
                for (Object connection : ReflectionHelpers.<Map<?, ?>>getField(service, "connections").values()) {
                    try {
                        ReflectionHelpers.<org.eclipse.paho.client.mqttv3.MqttAsyncClient>getField(connection, "myClient").disconnectForcibly(0, 0, false);
                    } catch (Exception e) {
                        // not connected
                    }
                }
            }
        }
        // Its timer thread ends with it.
        java.util.Timer talkTimer = ReflectionHelpers.getStaticField(com.mivelix.anbao.service.TimerService.class, "timer");
        // Cancelled before the reset below nulls TimerService.timer, since after that this code
        // can no longer reach the timer to stop its thread.
        if (talkTimer != null) {
            talkTimer.cancel();
        }
        // Each pair names a class and one of its static fields that outlive the app's process in
        // the JVM; all are set to null so the next run builds them again.
        String[][] statics = {
                {"com.mivelix.anbao.core.CoreContext", "instance"},
                {"com.mivelix.anbao.data.SysInfo", "mInstance"},
                {"com.mivelix.anbao.data.SysInfo", "core"},
                {"com.mivelix.anbao.data.SysInfo", "serverIP"},
                {"com.mivelix.anbao.data.SysInfo", "duplexPtt"},
                {"com.mivelix.anbao.data.SysInfo", "speakUser"},
                {"com.mivelix.anbao.data.SysInfo", "mainChatInfo"},
                {"com.mivelix.anbao.service.TimerService", "timer"},
                {"com.mivelix.anbao.service.TimerService", "timerTask"},
                {"com.mivelix.anbao.service.TimerService", "mServiceVoice"},
                {"com.mivelix.anbao.service.VoiceFloatingService", "mServiceVoice"},
                {"com.mivelix.anbao.service.manufacturer.BaseReceiver", "baseReceiver"},
                {"com.mivelix.anbao.service.manufacturer.RecordOperationUtils", "operationUtils"},
                {"com.mivelix.anbao.utils.TimeUtils", "timeUtils"},
                {"com.mivelix.anbao.base.BaseApplication", "userInfo"},
                {"com.mivelix.anbao.notification.XFNotificationManager", "notificationManager"},
                {"com.mivelix.anbao.notification.XFNotificationManager", "mNotificationManager"},
                {"com.mivelix.anbao.service.ReceiverManager", "instance"},
                {"com.mivelix.anbao.utils.AppManager", "instance"},
                {"com.mivelix.anbao.audio.XFMediaPlayerManager", "mMediaPlayer"},
                {"com.mivelix.anbao.audio.XFMediaPlayerManager", "audioManager"},
        };
        for (String[] field : statics) {
            try {
                // A class that cannot be loaded ends in IllegalStateException, so a renamed class
                // breaks endProcess instead of silently keeping its old field.
                ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // These collections are emptied in place rather than nulled, and the notification
        // timestamp goes back to 0.
        com.mivelix.anbao.data.SysInfo.listZaiQingInfos.clear();
        com.mivelix.anbao.data.SysInfo.listPttInfos.clear();
        com.mivelix.anbao.service.VoicePlayService.queue.clear();
        com.mivelix.anbao.data.SysInfo.lastNotificationTime = 0;
        // The roots FileProvider keeps are those of this run's files folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /** The app's process ends and starts again (with its settings files kept). */
    public PhoneHost restart() {
        // The old process is torn down first. onCreate then reruns the Application's start-up on
        // the same object, and a new PhoneHost reapplies device state with an empty stack. The
        // caller must switch to the returned host; this one keeps no screens or services
        // afterwards. Preference files are not cleared.
        endProcess();
        app.onCreate();
        return new PhoneHost();
    }

    /** Settings files as the app itself writes them ("cfg" is SysInfo's, "login" LoginActivity's). */
    public PhoneHost cfg(String key, Object value) {
        // Booleans are stored as booleans; every other value, numbers included, is stored as its
        // String.valueOf text, so cfg("gpsTime", 30) writes "30". commit writes synchronously, so
        // the app can read the value at once.
        if (value instanceof Boolean) {
            app.getSharedPreferences("cfg", 0).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            app.getSharedPreferences("cfg", 0).edit().putString(key, String.valueOf(value)).commit();
        }
        return this;
    }

    public PhoneHost login(String name, String password) {
        // Stores the credentials under the login file's two keys, then marks the last login
        // successful and not the first, chaining through cfg.
        app.getSharedPreferences("login", 0).edit().putString("loginname", name).putString("loginpassword", password).commit();
        return cfg("bLastLoginSuc", true).cfg("isFirstLogin", false);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public PhoneHost launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no caller and request code -1, the launcher screen owes no result to anyone.
        start(intent, null, -1);
        return this;
    }

    /** Runs the main looper for about this much real time (other threads: network, MQTT) while the clock moves on. */
    public PhoneHost run(long millis) {
        // The do-while always makes at least one pass, even for 0. Each pass moves the main
        // looper's clock 50 ms, applies recorded starts and stops, and sleeps 20 ms of real time
        // for network and MQTT threads. So run(100) makes at most five passes and moves the looper
        // clock at most 250 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            dispatch();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Runs until the top activity is of this class, or the time is up. */
    public <T extends Activity> T await(Class<T> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Checks before each 100 ms run, so an activity already on top returns without running the
        // looper; on timeout the result is null, not an exception.
        while (!(cls.isInstance(top())) && System.currentTimeMillis() < end) {
            run(100);
        }
        return cls.isInstance(top()) ? cls.cast(top()) : null;
    }

    public Activity top() {
        // Null when the stack is empty, as before launch or after endProcess.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> activities() {
        // A snapshot in stack order, bottom first; changing the list leaves the stack alone.
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            list.add(c.get());
        }
        return list;
    }

    /**
     * Drains Robolectric's recorded service starts, service stops and activity starts, in that
     * order, then sweeps finished activities. Activities started during this pass get the current
     * top as their caller, and so as their result target.
     */
    void dispatch() {
        Intent intent;
        // Each recorded start is first checked against bindService intents, which Robolectric also
        // lists as started; only the rest go to startService.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bind(intent)) {
                startService(intent);
            }
        }
        // A stopService call destroys the matching controller; a stop for a class never started
        // here is ignored.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> s = services.remove(className(intent));
            if (s != null) {
                s.destroy();
            }
        }
        // Iterates over a copy of the keys because services shrinks during the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
        ShadowActivity.IntentForResult next;
        // Robolectric records plain startActivity calls here too, with request code -1, so every
        // activity the app starts goes through start.
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            start(next.intent, top(), next.requestCode);
        }
        // The top-down sweep picks up screens the app finished itself; going downward keeps the
        // lower indexes valid as finished removes entries.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                finished(i);
            }
        }
    }

    /** Whether the intent is that of a bindService call (its service runs as Robolectric's bound one), seen the first time. */
    boolean bind(Intent intent) {
        // Looks the intent up among Robolectric's real bound-service records using
        // FilterComparison, which ignores extras. binds is an identity set, so the answer is true
        // only the first time this very Intent object is seen; if the same object turns up again,
        // it is handled as a plain start.
        Map<?, ?> bound = ReflectionHelpers.getField(ReflectionHelpers.getField(
                org.robolectric.shadow.api.Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
        for (Object record : bound.values()) {
            for (Object key : ReflectionHelpers.<Map<?, ?>>getField(record, "binders").keySet()) {
                if (key.equals(new Intent.FilterComparison(intent))) {
                    return binds.add(intent);
                }
            }
        }
        return false;
    }

    void finished(int index) {
        // wasTop is taken after the removal, so an index equal to the new size means the removed
        // screen was on top. With three screens, finished(2) leaves size 2 and wasTop true. A
        // screen not yet destroyed goes through pause, stop and destroy, and its request entry is
        // always dropped.
        ActivityController<? extends Activity> c = stack.remove(index);
        Activity a = c.get();
        boolean wasTop = index == stack.size();
        if (!a.isDestroyed()) {
            c.pause().stop().destroy();
        }
        int[] request = forResult.remove(a);
        // The screen below comes back only when the top one leaves. It first receives
        // onActivityResult, if the leaving screen was started with a code of 0 or more, with that
        // screen's setResult code and intent. It is then restarted and resumed.
        if (wasTop && !stack.isEmpty()) {
            Activity below = top();
            if (request != null && request[0] >= 0 && stack.get(stack.size() - 1).get() == below) {
                shadowOf(below).callOnActivityResult(request[0], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    void start(Intent intent, Activity from, int requestCode) {
        // Unresolvable intents, such as another app's camera or installer, are recorded and
        // nothing is launched.
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            unhandled.add(intent);
            return;
        }
        int flags = intent.getFlags();
        // CLEAR_TASK finishes every stacked screen. CLEAR_TOP finishes only those above the
        // nearest instance of the target class and leaves that instance in place, with the new
        // screen pushed above it. With no instance at all, CLEAR_TOP finishes the whole stack.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0 && !cls.isInstance(stack.get(i).get()); i--) {
                stack.get(i).get().finish();
            }
        }
        // Screens marked finishing, by the flags or by the app itself, are removed before the new
        // screen arrives.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                finished(i);
            }
        }
        // The order follows Android's: the old top pauses, the new screen is set up through to
        // resumed, and only then does the old one stop, unless it is finishing.
        Activity below = top();
        if (below != null) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        // from is null only for launch, so every other start records its request code, -1
        // included.
        if (from != null) {
            forResult.put(c.get(), new int[]{requestCode});
        }
        if (below != null && !below.isFinishing()) {
            stack.get(stack.indexOf(controllerOf(below))).stop();
        }
    }

    /** The screen is made again (the phone turned): the new one keeps the old one's place and the result it owes. */
    public <T extends Activity> T recreate(T screen) {
        // ActivityController.recreate swaps the instance inside the same controller, so the stack
        // keeps its place; only forResult, keyed by instance, needs its entry moved. The screen
        // must be on the stack, as controllerOf returns null otherwise.
        @SuppressWarnings("unchecked")
        T again = (T) controllerOf(screen).recreate().get();
        int[] request = forResult.remove(screen);
        if (request != null) {
            forResult.put(again, request);
        }
        return again;
    }

    ActivityController<? extends Activity> controllerOf(Activity a) {
        // Compares by identity; returns null when the activity is not on this host's stack.
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == a) {
                return c;
            }
        }
        return null;
    }

    void startService(Intent intent) {
        // Intents that resolve to no class name, or whose class cannot be loaded, are recorded as
        // unhandled instead.
        String name = className(intent);
        if (name == null) {
            unhandled.add(intent);
            return;
        }
        // The controller is created once per class; a repeated start only delivers a new
        // onStartCommand, with the number of tracked services as its startId.
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                unhandled.add(intent);
                return;
            }
            services.put(name, s);
        }
        s.withIntent(intent).startCommand(0, services.size());
    }

    String className(Intent intent) {
        // An explicit component wins; otherwise the package manager resolves the intent, and null
        // means nothing in the manifest matches.
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    Class<? extends Activity> activityClass(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            ActivityInfo ai = info == null ? null : info.activityInfo;
            // Implicit intents count only when they resolve to an activity of this app's own
            // package, so requests meant for other apps end as unhandled. An explicit component is
            // taken by its class name, and a class that cannot be loaded also gives null.
            if (ai != null && app.getPackageName().equals(ai.packageName)) {
                name = ai.name;
            }
        }
        try {
            return name == null ? null : Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The window's views as the user sees them: the top activity, then any dialog or popup over it. */
    public List<View> windows() {
        List<View> views = new ArrayList<>();
        // The top screen's decor view comes first. Then come the visible roots held by
        // WindowManagerGlobal that belong to no stacked activity, in their order, so screens below
        // the top never appear.
        if (top() != null) {
            views.add(top().getWindow().getDecorView());
        }
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View v : roots) {
            boolean activityWindow = false;
            for (Activity a : activities()) {
                activityWindow |= a.getWindow().getDecorView() == v;
            }
            if (!activityWindow && v.getVisibility() == View.VISIBLE) {
                views.add(v);
            }
        }
        return views;
    }

    /** Every visible text of the windows (an empty field shows its hint in brackets). */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Texts come in window order, and depth-first within each window.
        for (View v : windows()) {
            collect(v, texts);
        }
        return texts;
    }

    /** Runs until the app has signed in (it has started its push channel's service), or 8 s have passed. */
    public void awaitSignIn() {
        // Waits in 100 ms runs until the app's own MqttService class has been started here; after
        // 8 s it returns without failing, so callers must check for themselves.
        long end = System.currentTimeMillis() + 8000;
        while (!services.containsKey(com.mivelix.anbao.service.MqttService.class.getName()) && System.currentTimeMillis() < end) {
            run(100);
        }
    }

    /** The server cannot be reached (its address answers nothing) while the phone does this. */
    static <T> T unreachable(java.util.function.Supplier<T> steps) {
        // Port 9 holds while steps run, and the saved value is put back in finally, even when
        // steps throws.
        String port = com.mivelix.anbao.data.UrlContent.PORT;
        com.mivelix.anbao.data.UrlContent.PORT = "9";
        try {
            return steps.get();
        } finally {
            com.mivelix.anbao.data.UrlContent.PORT = port;
        }
    }

    /** A finger pulls the list down from its top, as to refresh it. */
    static void pull(View list) {
        // All events share one timestamp. There is a press at y 100, twelve moves from 150 to 700
        // in steps of 50, and a release at 700: a 600-pixel downward drag at x 100.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 700; y += 50) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 700, 0));
    }

    static void collect(View v, List<String> texts) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A non-empty text is taken as it is. Only an empty EditText falls back to its hint,
            // and an empty plain TextView adds nothing.
            if (t.getText().length() > 0) {
                texts.add(t.getText().toString());
            } else if (t instanceof EditText && t.getHint() != null) {
                texts.add("[" + t.getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /** The first visible view showing this text. */
    public View find(String text) {
        // Windows are searched in windows() order, so a match on the top screen wins over one in a
        // dialog above it.
        for (View w : windows()) {
            View v = find(w, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the exact characters shown, styled text included; a partial match
        // does not count.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text (or its clickable parent, or its row of a list), as a finger would. */
    public PhoneHost tap(String text) {
        View v = find(text);
        // A missing text fails the test, with everything currently visible in the message.
        if (v == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts());
        }
        // Climbs to the first clickable ancestor. If a parent on the way is an AdapterView, that
        // row's item click fires instead, with its position and id. If no ancestor is clickable,
        // the topmost view is clicked. Either way 200 ms of run follow.
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return run(200);
            }
            v = (View) v.getParent();
        }
        v.performClick();
        return run(200);
    }
}
