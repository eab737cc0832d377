package com.fenlaro.aa12steptoolkit;

/**
 * One row of the legacy home and toolkit lists: its icon and title. The lists also give the row's
 * position and their style (1 home, 2 toolkit); the row layout each list hands its adapter
 * already draws that style, so neither is kept.
 */
public class HomeFragmentListData {
    final int icon;
    final String title;

    public HomeFragmentListData(int icon, String title, int position, int style) {
        this.icon = icon;
        this.title = title;
    }
}
