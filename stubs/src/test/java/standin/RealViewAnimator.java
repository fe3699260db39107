/*
 * Part of the host stand-in: Robolectric's own shadow of ViewAnimator keeps the shown child apart
 * from the field that ViewSwitcher.getNextView reads, so a TextSwitcher writes every text into the
 * same child and shows the other every second time. This shadow, named in robolectric.properties,
 * takes its place and lets Android's own ViewAnimator code run.
 */
package standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
