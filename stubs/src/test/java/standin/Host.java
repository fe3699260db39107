/*
 * Stand-in for the part of Android's host that Robolectric only records: it starts the app from
 * the manifest's launcher activity, opens the activities the app asks for, and creates, starts and
 * destroys FMPlayService as the app asks. Used by the tests and by AppStart.
 */
package standin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melnovik.hindifm.FMMainActivity;
import com.melnovik.hindifm.FMPlayService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<FMMainActivity> main;
    public ServiceController<FMPlayService> service;
    private int startId = 0;

    public Host() {
        // The support library's broadcast manager is a static singleton; a new process has none.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Launches the app as the launcher does and waits until FMMainActivity is up. */
    @SuppressWarnings("unchecked")
    public FMMainActivity start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        main = Robolectric.buildActivity(FMMainActivity.class, next[0]).setup();
        run();
        return main.get();
    }

    /** Runs the main looper and hands on the service starts and stops the app asked for. */
    public void run() {
        boolean again = true;
        while (again) {
            shadowOf(Looper.getMainLooper()).idle();
            again = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    // Whatever component the intent names, the one service built is always
                    // FMPlayService, and every stop request below destroys it; Android would start
                    // or stop the named component.
                    service = Robolectric.buildService(FMPlayService.class, intent).create();
                    running(intent.getComponent());
                }
                // Unlike Android, which delivers starts by itself, onStartCommand runs only when
                // run() is called, with flags always 0.
                service.withIntent(intent).startCommand(0, ++startId);
                again = true;
            }
            while (shadowOf(app).getNextStoppedService() != null) {
                destroyService();
                again = true;
            }
        }
    }

    private void destroyService() {
        if (service == null) return;
        service.destroy();
        service = null;
        running();
    }

    /** What ActivityManager tells the app of its running services. */
    private void running(ComponentName... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName name : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Ends the app as its process would end. */
    public void close() {
        // A process killed on Android gets no lifecycle callbacks; here the activity is paused,
        // stopped and destroyed, and the service's onDestroy runs.
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        destroyService();
        ImageLoader.getInstance().destroy();
    }
}
