package net.calrora.client.views.chat;

import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;
import net.calrora.client.utils.viewers.textfieldwithsearch.TextFieldWithSearch;

/**
 * Manages filter state (All/Calls/Star/Links/Files/Search) and filter button icons.
 * Does NOT know about model data — the caller is responsible for applying filters.
 */
public class FilterManager {

    /**
     * Values 0 to 4 double as indexes into ICON_PATHS and buttons. FILTER_SEARCH has no button or
     * icon row.
     */
    public static final int FILTER_ALL   = 0;
    public static final int FILTER_CALLS = 1;
    public static final int FILTER_STAR  = 2;
    public static final int FILTER_LINKS = 3;
    public static final int FILTER_FILES = 4;
    public static final int FILTER_SEARCH = 5;

    // Icon paths: [offPath, onPath] per filter
    private static final String[][] ICON_PATHS = {
            {"chat/filter/filter_all_off.png",   "chat/filter/filter_all_on.png"},
            {"chat/filter/filter_calls_off.png",  "chat/filter/filter_calls_on.png"},
            {"chat/filter/filter_star_off.png",   "chat/filter/filter_star_on.png"},
            {"chat/filter/filter_links_off.png",  "chat/filter/filter_links_on.png"},
            {"chat/filter/filter_files_off.png",  "chat/filter/filter_files_on.png"},
    };

    private int currentFilter = FILTER_ALL;
    private final ImageButton[] buttons;
    private final TextFieldWithSearch searchField;

    public FilterManager(ImageButton btnAll, ImageButton btnCalls, ImageButton btnStar,
                         ImageButton btnLinks, ImageButton btnFiles,
                         TextFieldWithSearch searchField) {
        // The order must match the FILTER_* values, because updateIcons pairs buttons[i] with
        // ICON_PATHS[i].
        this.buttons = new ImageButton[]{btnAll, btnCalls, btnStar, btnLinks, btnFiles};
        this.searchField = searchField;
    }

    public int getCurrentFilter() { return currentFilter; }

    public boolean isAll() { return currentFilter == FILTER_ALL; }

    /**
     * Switches to the given filter. If already active, just refreshes.
     * When SEARCH is requested with an empty search field, falls back to FILTER_ALL.
     * @param doNotScroll position to pass to refreshList when already active
     * @param scrollBottom position to pass to refreshList when it's a new filter
     * @param refreshList callback that triggers refreshList(scrollPos)
     */
    public void switchFilter(int filter, int doNotScroll, int scrollBottom, RefreshCallback refreshList) {
        // This compares the requested filter, not the fallback. Asking for SEARCH with an empty
        // field while ALL is active still takes the full path and refreshes with scrollBottom.
        if (currentFilter == filter) {
            refreshList.refresh(doNotScroll);
            return;
        }

        if (filter == FILTER_SEARCH && searchField.getText().isEmpty()) {
            // No text in search — treat as FILTER_ALL
            filter = FILTER_ALL;
        } else if (filter != FILTER_SEARCH) {
            // Reset search text when switching to a filter that isn't search
            searchField.setText("");
        }

        currentFilter = filter;
        updateIcons();
        refreshList.refresh(scrollBottom);
    }

    /** Reset to FILTER_ALL and update icons. */
    public void resetToAll() {
        // The early return skips the icon update. No refresh is triggered either way.
        if (currentFilter == FILTER_ALL) return;
        currentFilter = FILTER_ALL;
        updateIcons();
    }

    /** Reset icons and search field without changing the filter value. */
    public void resetIconsAndSearch() {
        searchField.setText("");
        updateIcons();
    }

    /** Set filter without triggering refreshList or updating icons. */
    public void setFilterSilently(int filter) {
        // Icons and search text are left as they were, so the caller must resync them if needed.
        this.currentFilter = filter;
    }

    private void updateIcons() {
        for (int i = 0; i < buttons.length; i++) {
            // While SEARCH (5) is active, no index matches, so all five buttons show their off
            // icon.
            buttons[i].setImagePath(ICON_PATHS[i][i == currentFilter ? 1 : 0]);
        }
    }

    @FunctionalInterface
    public interface RefreshCallback {
        void refresh(int scrollPosition);
    }
}
