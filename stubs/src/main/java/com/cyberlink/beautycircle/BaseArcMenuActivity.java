// Replaces the BeautyCircle tabbed activity with the arc "add" menu: an AppCompat activity.
package com.cyberlink.beautycircle;

public class BaseArcMenuActivity extends BaseActivity {
    /** A page shown in one of the activity's tabs. */
    public interface TabPage {
    }
}
