// Replaces the BeautyCircle horoscope page: when it was last opened and whether it is unlocked.
package com.cyberlink.beautycircle.controller.fragment;

import com.cyberlink.beautycircle.BcPreferences;

public class HoroscopeFragment extends TabFragment {
    public static boolean isHoroscopeUnlocked() {
        return BcPreferences.get().getBoolean("horoscope_unlocked", false);
    }

    public static long getLastOpenTime() {
        return BcPreferences.get().getLong("horoscope_last_open", 0L);
    }
}
