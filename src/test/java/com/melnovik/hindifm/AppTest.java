/*
 * Base of the Robolectric UI tests. Before each test it starts RadioServer and then a Host, whose
 * start returns the launched FMMainActivity. After each test it closes them in the reverse order.
 * The helpers read the current text of the status and song-title TextSwitchers, click views or
 * menu items, and then call host.run so queued work finishes before any assertion. They also read
 * the text of the service's last foreground notification. Tests that restart the app replace host
 * and activity, so closeApp always closes the current Host.
 */
package com.melnovik.hindifm;

import android.app.Notification;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import standin.Host;
import standin.RadioServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app from its launcher before each test, with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Host host;
    FMMainActivity activity;

    @Before
    public void startApp() throws Exception {
        RadioServer.start();
        host = new Host();
        activity = host.start();
    }

    @After
    public void closeApp() throws Exception {
        host.close();
        RadioServer.stop();
    }

    String text(int switcherId) {
        TextSwitcher switcher = (TextSwitcher) activity.findViewById(switcherId);
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    String status() {
        return text(R.id.playbackInfoViewSwitcher);
    }

    String songTitle() {
        return text(R.id.songTitleViewSwitcher);
    }

    void waitForStatus(String expected) throws InterruptedException {
        host.waitFor(() -> expected.equals(status()));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    CharSequence menuTitle(int id) {
        // Builds a fresh menu through onCreateOptionsMenu, so the title reflects state at call
        // time, such as a running sleep timer.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id).getTitle();
    }

    ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    String notificationText() {
        // host.service becomes null once the service ends, so this helper only works while the
        // service is running.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
