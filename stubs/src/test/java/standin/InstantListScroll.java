/*
 * Part of the host stand-in: on Robolectric's simulated frames a ListView's smooth scroll now and
 * then stops short of its position, and then asks for a new frame forever, so the main looper never
 * goes idle. This shadow, named in robolectric.properties, brings the position into view at once,
 * as the scroll's end would on a device.
 */
package standin;

import android.widget.ListView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowListView;

@Implements(ListView.class)
public class InstantListScroll extends ShadowListView {

    @RealObject
    private ListView list;

    @Implementation
    protected void smoothScrollToPosition(int position) {
        // ListView animates the scroll; here a position already in view does nothing, and any
        // other is jumped to at once.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
    }
}
