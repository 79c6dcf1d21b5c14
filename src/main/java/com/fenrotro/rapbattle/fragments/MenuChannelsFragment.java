/*
 * Shows three channel tabs (popular, country, my region) in a SmartTabLayout over a ViewPager. The
 * tab index is restored from AppConstants when the view is built and saved back each time the user
 * switches tabs, so the fragment reopens on the last tab used. While its view exists, the fragment
 * is AppManager's findPagerListener, which lets other code move the pager through onSelected. The
 * host activity must implement OnChannelsInteractionListener, or onAttach throws.
 */
package com.fenrotro.rapbattle.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.fenrotro.rapbattle.R;
import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.classes.FindPagerListener;

public class MenuChannelsFragment extends Fragment implements FindPagerListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private SmartTabLayout tabLayout;
    private ViewPager viewPager;

    private String mParam1;
    private String mParam2;

    private OnChannelsInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MenuChannelsFragment.
     */
    public static MenuChannelsFragment newInstance(String param1, String param2) {
        // The two strings go into the argument Bundle rather than fields, so they are still there
        // when the system recreates the fragment; onCreate reads them back.
        MenuChannelsFragment fragment = new MenuChannelsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the no-arg constructor instead of
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_menu_channels, container, false);
        tabLayout = view.findViewById(R.id.smartTab);

        // The order of these adds fixes the tab indices (0 popular, 1 country, 2 my region) that
        // the saved page index and onSelected refer to.
        FragmentPagerItems pages = new FragmentPagerItems(getActivity());
        pages.add(FragmentPagerItem.of(getString(R.string.channel_popular), FindPopularFragment.class));
        pages.add(FragmentPagerItem.of(getString(R.string.channel_country), FindCountryFragment.class));
        pages.add(FragmentPagerItem.of(getString(R.string.channel_my_region), FindMineFragment.class));

        // The child fragment manager makes the tab fragments belong to this fragment, so they are
        // kept and destroyed with it.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), pages);

        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        // The tab strip builds its tabs from the pager's adapter, so the adapter has to be set
        // first.
        tabLayout.setViewPager(viewPager);
        // The saved tab is restored before the change listener is added, so this restore does not
        // write the index back again.
        int currentPage = AppConstants.getPageIndex(getActivity());
        viewPager.setCurrentItem(currentPage);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Every selection, whether by swipe, tab tap or onSelected, is saved right away.
                AppConstants.savePageIndex(getActivity(), i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Lets other code switch tabs through onSelected. It is registered only after viewPager is
        // assigned, so onSelected has a pager to use, and dropped with the view in onDestroyView.
        AppManager.getInstance().findPagerListener = this;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is cleared only if it still points at this instance, so a newer fragment
        // that has already registered keeps its registration.
        if (AppManager.getInstance().findPagerListener == this) AppManager.getInstance().findPagerListener = null;
    }

    @Override
    public void onSelected(int selectedIndex) {
        // ViewPager clamps an index outside 0 to 2 to the nearest valid tab.
        viewPager.setCurrentItem(selectedIndex);
    }

    public void onButtonPressed(Uri uri) {
        // mListener is null outside onAttach/onDetach, and the call is then dropped.
        if (mListener != null) {
            mListener.onChannelsInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChannelsInteractionListener) {
            mListener = (OnChannelsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelsInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment does not keep it alive.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnChannelsInteractionListener {
        void onChannelsInteraction(Uri uri);
    }
}
