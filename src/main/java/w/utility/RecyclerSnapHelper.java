package w.utility;

import android.support.v7.widget.LinearSnapHelper;

/**
 * Snaps a scrolled list so that the item nearest the centre comes to rest centred.
 * {@code attachToRecyclerView(null)} detaches it again.
 */
public class RecyclerSnapHelper extends LinearSnapHelper {
}
