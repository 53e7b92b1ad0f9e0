package ru.welsavia.aerostat.ui.common;

public interface OnBackPressedListener {

    /**
     * Return true if the back press was handled.
     */
    boolean onBackPressed();
}
