// Replaces the BeautyCircle page with the arc "add" menu: a tab page.
package com.cyberlink.beautycircle.controller.fragment;

public class ArcMenuFragment extends TabFragment {
}
