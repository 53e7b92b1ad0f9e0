/*
 * Lets a fragment filter its data by a query and report the active filter.
 */
package ru.welsavia.aerostat.ui.common;

public interface FilterableFragment {
    void filterData(String query);
    String getFilter();
}
