/*
 * Starts the app the way Android does, under Robolectric: the stand-in server, the manifest's
 * launcher activity, the service; then prints what the screen shows and saves a screenshot to
 * target/screenshot.png. Run it with the README's start command.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.melnovik.hindifm.FMData;
import com.melnovik.hindifm.FMMainActivity;
import com.melnovik.hindifm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        RadioServer.start();
        Host host = new Host();
        FMMainActivity activity = host.start();
        ListView stations = (ListView) activity.findViewById(R.id.mainStationList);
        host.waitFor(() -> stations.getChildCount() == 0
                || stations.getChildAt(0).findViewById(R.id.iconImg).getVisibility() == View.VISIBLE);

        ActionBar actionBar = activity.getSupportActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            System.out.println("Tab: " + actionBar.getTabAt(i).getText()
                    + (actionBar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
        }
        TextSwitcher info = (TextSwitcher) activity.findViewById(R.id.playbackInfoViewSwitcher);
        System.out.println("Status: " + ((TextView) info.getCurrentView()).getText());
        for (int i = 0; i < stations.getCount(); i++) {
            System.out.println("Station: " + ((FMData) stations.getItemAtPosition(i)).getName());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        host.close();
        RadioServer.stop();
    }
}
