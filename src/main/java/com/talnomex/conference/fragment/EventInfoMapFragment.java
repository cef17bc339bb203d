/*
 * Shows the event's places in two tabs, a list and a map, held in a ViewPager whose tabs are
 * linked to a TabLayout. Both pages share one callback. When Util.isIfXlarge() is true and the
 * host is MainActivity, a chosen place opens its details there. When it is false, PlaceActivity
 * starts with the place as an extra. onCreateView inflates the views and styles the tabs and title
 * strip, and onActivityCreated then builds the pager contents. When there are no places, a
 * NoDataFragment is shown in a container above the pages.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlaceActivity;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

public class EventInfoMapFragment extends Fragment {

    public static final int LIGHT_AB_BACKGROUND = 0x000000;
    private FragmentPagesAdapter fragmentsAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerTitleStrip pagerTitleStrip;
    private View main;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built on the child fragment manager, so the pages are children of this fragment.
        fragmentsAdapter = new FragmentPagesAdapter(getChildFragmentManager());
        EventPlacesMapFragment.PlacesMapCommunicationInterface commInterface = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
            @Override
            public void onPlaceChosen(Place place) {
                // With Util.isIfXlarge() true but a host other than MainActivity, choosing a place
                // does nothing.
                if (Util.isIfXlarge()) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).setEventInfoPlaceDetailsFragment(place);
                    }
                } else {
                    Intent intent = new Intent(getContext(), PlaceActivity.class);
                    // Place is passed as an intent extra, so it must be Parcelable or Serializable
                    // for this putExtra call to compile.
                    intent.putExtra("place", place);
                    startActivity(intent);
                }
            }
        };
        EventPlacesListFragment listFragment = new EventPlacesListFragment();
        listFragment.setCommInterface(commInterface);

        EventPlacesMapFragment mapFragment = new EventPlacesMapFragment();
        mapFragment.setCommInterface(commInterface);

        // After a restore the pager reuses the child pages it restored, so they need the callback too.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof EventPlacesListFragment) {
                    ((EventPlacesListFragment) child).setCommInterface(commInterface);
                } else if (child instanceof EventPlacesMapFragment) {
                    ((EventPlacesMapFragment) child).setCommInterface(commInterface);
                }
            }
        }

        // Tab order follows insertion: list first, map second.
        fragmentsAdapter.addFragment(listFragment, getString(R.string.list));
        fragmentsAdapter.addFragment(mapFragment, getString(R.string.map));

        // viewPager was set in onCreateView, which runs before onActivityCreated.
        viewPager.setAdapter(fragmentsAdapter);

        // A null or empty places list both lead to the no-data view.
        if (App.getEventInfo().getPlaces() != null && !App.getEventInfo().getPlaces().isEmpty()) {
            main.findViewById(R.id.places_info_container).setVisibility(View.GONE);
        } else {
            showNoData();
        }
    }

    private void showNoData() {
        NoDataFragment noDataFragment = new NoDataFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // replace swaps out any earlier fragment in the container rather than stacking another
        // one.
        ft.replace(R.id.places_info_container, noDataFragment);

        // commit only schedules the transaction, while the container is made visible at once.
        ft.commit();
        main.findViewById(R.id.places_info_container).setVisibility(View.VISIBLE);
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.event_info_container_fragment, container, false);
        tabLayout = (TabLayout) main.findViewById(R.id.tablayout);
        View indicatorLayout = main.findViewById(R.id.indicatorLayout);
        tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
        ActionBarUtil.initTabLayout(tabLayout, indicatorLayout);

        viewPager = (ViewPager) main.findViewById(R.id.viewpager);
        pagerTitleStrip = (PagerTitleStrip) main.findViewById(R.id.pager_title_strip);

        // drop any alpha part so that only the RGB colour is used
        String c = Customization.getActionbarBackground().replaceAll("#", "");
        // Example: "#80FF0000" becomes "80FF0000", then "FF0000", then "#FF0000". Shorter values
        // pass through unchanged, and Color.parseColor throws IllegalArgumentException for a form
        // it does not accept.
        if (c.length() > 6) {
            c = c.substring(c.length() - 6);
        }
        c = '#' + c;
        Log.d("COLOR", c);
        pagerTitleStrip.setBackgroundColor(Color.parseColor(c));

        tabLayout.setupWithViewPager(viewPager);
        return main;
    }
}
