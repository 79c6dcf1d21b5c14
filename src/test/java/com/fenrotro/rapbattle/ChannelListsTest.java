/*
 * Drives the main screen the way a user would and checks what the database-backed lists show. Each
 * test first seeds channels through write, then starts the app. Each test switches pages with tab,
 * reads the bound rows with rows and names, and confirms through assertOpens that a tapped row
 * opens FenrotroActivity for that channel. Seeded updatedAt values are distinct so the
 * newest-first order can be asserted exactly, and some channels are marked featured so tests can
 * check which tabs exclude them.
 */
package com.fenrotro.rapbattle;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.countrypicker.Country;
import com.fenrotro.rapbattle.fragments.RecyclerFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 to 6 and 11 from the app's start: the channel tabs, their lists, the country picker, the
 * search field and the favorites tab; a tapped row opens its channel.
 */
public class ChannelListsTest extends AppTestCase {

    @Test
    public void channelsTabRemembersTheChosenTabAndIsSwitchedFromElsewhere() {
        MainActivity main = startApp();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // There are three pages, and a first start opens page 0.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        tab(main, 1);
        // Tapping a tab stores its index, and AppConstants.getPageIndex reads that stored index
        // back.
        assertEquals(1, AppConstants.getPageIndex(main));
        // Other code switches tabs through AppManager's findPagerListener, not through the pager
        // itself.
        AppManager.getInstance().findPagerListener.onSelected(2);
        assertEquals(2, pager.getCurrentItem());

        // A fresh start opens on page 2, the one chosen last, rather than on page 0.
        ViewPager again = startApp().findViewById(R.id.viewpager);
        assertEquals(2, again.getCurrentItem());
    }

    @Test
    public void popularTabListsTheUnfeaturedChannelsNewestFirstAndRefreshesOnAPull() {
        seed("New flows", "FR", 100, false);
        seed("Old beats", "US", 300, false);
        seed("Star night", "US", 500, true);
        MainActivity main = startApp();
        Fragment popular = tab(main, 0);
        // Star night is featured, so the popular tab leaves it out. The others sort by updatedAt,
        // so 300 comes before 100.
        assertEquals(Arrays.asList("Old beats", "New flows"), names(rows(popular)));

        seed("M.C. fresh", "DE", 200, false);
        // A channel written after loading does not appear until the list is refreshed.
        assertEquals(Arrays.asList("Old beats", "New flows"), names(rows(popular)));
        pull(popular.getView());
        List<View> rows = rows(popular);
        // After the pull, the new channel takes its place by time: 300, 200, 100.
        assertEquals(Arrays.asList("Old beats", "M.C. fresh", "New flows"), names(rows));
        assertOpens(main, rows.get(1), "M.C. fresh");
    }

    /**
     * This qualifier makes the device locale France, so the region tab expects the FR channels.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void myRegionTabListsTheChannelsOfTheDeviceCountryNewestFirst() {
        seed("Old beats", "US", 100, false);
        seed("Lyon", "FR", 200, false);
        seed("Paris", "FR", 400, true);
        seed("Nice", "FR", 300, false);
        MainActivity main = startApp();
        List<View> rows = rows(tab(main, 2));
        // Unlike the popular tab, the region tab keeps the featured Paris channel. The order is
        // 400, 300, 200, and the US channel is left out.
        assertEquals(Arrays.asList("Paris", "Nice", "Lyon"), names(rows));
        assertOpens(main, rows.get(2), "Lyon");
    }

    @Test
    public void countryTabOpensThePickerOfTheTappedRegionAndAPickedChannelOpens() {
        seed("Old beats", "US", 100, false);
        seed("Paris", "FR", 300, false);
        seed("Nice", "FR", 200, false);
        MainActivity main = startApp();
        Fragment country = tab(main, 1);
        ListView countries = (ListView) country.getView();
        // Taps the France row, wherever the sorted country list puts it.
        shadowOf(countries).performItemClick(position(countries, "FR"));
        idle();

        // The tag is the one FindCountryFragment uses when it shows the ChannelPicker.
        Fragment picker = country.getFragmentManager().findFragmentByTag("CHANNEL_PICKER");
        ListView channels = picker.getView().findViewById(R.id.channel_picker_listview);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so the check does not depend on the
            // ListView's layout.
            rows.add(channels.getAdapter().getView(i, null, channels));
        }
        // Only FR channels appear, newest first: 300, then 200.
        assertEquals(Arrays.asList("Paris", "Nice"), names(rows));
        assertOpens(main, rows.get(1), "Nice");
    }

    @Test
    public void searchFieldFiltersTheTabOnShowByName() {
        seed("Old beats", "US", 100, false);
        seed("New flows", "FR", 200, false);
        seed("New york", "US", 300, false);
        MainActivity main = startApp();
        EditText search = main.findViewById(R.id.etSearch);
        Fragment popular = tab(main, 0);
        // An upper-case query still matches, because filtering ignores case.
        search.setText("NEW");
        idle();
        // Old beats has no "new" in its name. The other two appear in time order: 300, then 200.
        assertEquals(Arrays.asList("New york", "New flows"), names(rows(popular)));
        search.setText("");
        idle();
        // Clearing the field brings back all three channels.
        assertEquals(3, rows(popular).size());

        ListView countries = (ListView) tab(main, 1).getView();
        // After the tab switch, the same search field filters the countries tab instead of the
        // channels list.
        search.setText("fran");
        idle();
        assertEquals(1, countries.getAdapter().getCount());
        assertEquals("FR", ((Country) countries.getAdapter().getItem(0)).getCode());
    }

    @Test
    public void favoritesTabListsTheLikedChannelsNewestFirstAndATapOpensOne() {
        seed("New flows", "FR", 100, false);
        seed("Old beats", "US", 300, false);
        seed("Nice", "FR", 200, false);
        // The first start signs in, which gives the uid under which the favorites are written.
        String uid = AppConstants.getSession(startApp()).uid;
        write("Users/" + uid + "/favorites/" + AppConstants.encodeAsFirebaseKey("Old beats"), "");
        write("Users/" + uid + "/favorites/" + AppConstants.encodeAsFirebaseKey("New flows"), "");
        // This favorite key has no channel under Channels, so the list must leave it out rather
        // than show an empty row.
        write("Users/" + uid + "/favorites/Deleted", "");   // its channel is gone

        // A second start loads the favorites written above.
        MainActivity main = startApp();
        main.findViewById(R.id.btnMenuFavorites).performClick();
        idle();
        List<View> rows = rows(main.getSupportFragmentManager().findFragmentByTag("favorites"));
        // Nice is not a favorite. The two favorites sort by time: 300, then 100.
        assertEquals(Arrays.asList("Old beats", "New flows"), names(rows));
        assertOpens(main, rows.get(1), "New flows");
    }

    @Test
    public void favoritesNeverShowAnEmptyListWhileAFavoriteExists() {
        seed("Old beats", "US", 300, false);
        String uid = AppConstants.getSession(startApp()).uid;
        write("Users/" + uid + "/favorites/" + AppConstants.encodeAsFirebaseKey("Old beats"), "");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView.Adapter list = ((RecyclerFragment) app.get().getSupportFragmentManager().findFragmentByTag("favorites")).getHeaderAdapter();
        final List<Integer> shown = new ArrayList<>();
        // Records the item count at every full change, so any notification with zero items would
        // show up in the list.
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown.add(list.getItemCount());
            }
        });
        // Pausing and resuming makes the favorites tab reload.
        app.pause().resume();
        idle();
        // Exactly one change notification is expected, and it carries the one favorite; the list
        // is never emptied first.
        assertEquals(Arrays.asList(1), shown);
    }

    @Test
    public void channelTabsShowTheirPagesAgainWhenTheChannelsMenuIsRebuilt() {
        MainActivity main = startApp();
        FragmentManager menu = main.getSupportFragmentManager();
        Fragment channels = menu.findFragmentByTag("channels");
        // Detaching and then attaching the channels fragment tears down its views and builds them
        // again.
        menu.beginTransaction().detach(channels).commitNow();
        menu.beginTransaction().attach(channels).commitNow();
        idle();
        // The first page's view must be a child of the rebuilt pager again.
        assertEquals(main.findViewById(R.id.viewpager), tab(main, 0).getView().getParent());
    }

    /** Writes a channel under its key as CreateChannelActivity does. */
    private static void seed(String name, String region, long updatedAt, boolean featured) {
        Map<String, Object> channel = channel(name, region, "owner", updatedAt);
        // channel() always writes isFeatured as false, so the flag is set again here.
        channel.put("isFeatured", featured);
        // The key is the encoded name, because Channel derives its idx from the name the same way.
        write("Channels/" + AppConstants.encodeAsFirebaseKey(name), channel);
    }

    /** Taps the channels tab at index and returns its page. */
    private static Fragment tab(MainActivity main, int index) {
        ((SmartTabLayout) main.findViewById(R.id.smartTab)).getTabAt(index).performClick();
        // Lets the page switch and any load started by the tap finish before the page is read.
        idle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(index);
    }

    /** The rows of a page's RecyclerView, each made and bound as the list does. */
    private static List<View> rows(Fragment page) {
        ViewGroup layout = (ViewGroup) page.getView();
        RecyclerView list = null;
        // The page's view is the refresh layout, which also holds the refresh view. This loop
        // picks out the RecyclerView child.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof RecyclerView) list = (RecyclerView) layout.getChildAt(i);
        }
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a holder of its own view type and is bound as the list would bind it,
            // so no layout pass is needed.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static List<String> names(List<View> rows) {
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(((TextView) row.findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    private static int position(ListView list, String code) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; ; i++) {
            // Country codes are upper case, as in "FR".
            if (((Country) adapter.getItem(i)).getCode().equals(code)) return i;
        }
    }

    /** Drags the list down past the refresh distance and lets go. */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 10, moves to 60 and then to 300, and lifts at 300, for 290
        // pixels of downward drag.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            // Every event stays at x 50 and reuses the same time for both the down time and the
            // event time.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 50, step[1], 0));
        }
        idle();
    }

    /** Taps the row and checks that the channel opens with its title. */
    private static void assertOpens(MainActivity main, View row, String name) {
        // The tap should start FenrotroActivity. nextActivity asserts that the started intent
        // names that class, then starts it.
        row.performClick();
        FenrotroActivity channel = nextActivity(main, FenrotroActivity.class);
        // The tapped channel is shared through AppManager, and the channel screen's title is
        // checked against it.
        assertEquals(name, AppManager.getInstance().currentChannel.name);
        assertEquals(name, ((TextView) channel.findViewById(R.id.txtTitle)).getText().toString());
    }
}
