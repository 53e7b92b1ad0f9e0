/*
 * Lets fragments set the toolbar's title and subtitle and switch it between the numbered mode
 * constants.
 */
package ru.welsavia.aerostat.ui.main;

public interface ToolbarModeSwitcher {

    int TOOLBAR_MODE_MAIN = 0;
    int TOOLBAR_MODE_SIMPLE = 1;
    int TOOLBAR_MODE_SHOW = 2;
    int TOOLBAR_MODE_PLAYLIST = 3;

    void setToolbarTitle(String title);
    void setToolbarSubtitle(String subtitle);
    void switchToolbarMode(int mode);
}
