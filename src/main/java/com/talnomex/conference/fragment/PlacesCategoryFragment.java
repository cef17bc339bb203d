/*
 * Hosts a list tab and a map tab for a set of places, with a no-data panel shown when there are
 * none. onCreateView builds the tab layout, the pager and the title strip colour.
 * onActivityCreated runs after it, creates both child fragments, gives them the same places list
 * and the same callback, and attaches them to the pager. setData must be called before
 * onActivityCreated, since that is when the list is handed on.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.talnomex.conference.activity.PlaceActivity;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

import java.util.ArrayList;

public class PlacesCategoryFragment extends Fragment {

    private TabLayout tabLayout;
    private FragmentPagesAdapter fragmentsAdapter;
    private ArrayList<Place> places=new ArrayList<>();
    private PagerTitleStrip pagerTitleStrip;
    public static final int LIGHT_AB_BACKGROUND = 0;
    private ViewPager viewPager;
    private View main;


    public void setData(ArrayList<Place> _places){
        places=_places;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentsAdapter = new FragmentPagesAdapter(getChildFragmentManager());

        // Choosing a place in either tab opens PlaceActivity with that place as the "place" extra.
        final EventPlacesMapFragment.PlacesMapCommunicationInterface commInterface  = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {
            @Override
            public void onPlaceChosen(Place place) {
                Intent intent = new Intent(getContext(),PlaceActivity.class);
                intent.putExtra("place", place);
                startActivity(intent);
            }
        };

        PlacesCategoryListFragment listFragment=new PlacesCategoryListFragment();
        listFragment.setData(places);
        listFragment.setCommInterface(commInterface);
        PlacesCategoryMapFragment mapFragment=new PlacesCategoryMapFragment();
        mapFragment.setData(places);
        mapFragment.setCommInterface(commInterface);
        // Tabs appear in insertion order: the list first, the map second.
        fragmentsAdapter.addFragment(listFragment,getString(R.string.list));
        fragmentsAdapter.addFragment(mapFragment,getString(R.string.map));
        viewPager.setAdapter(fragmentsAdapter);

        // Null and empty are treated alike; the pager is still filled, and the NoDataFragment is
        // shown in its own container.
        if(places == null || places.size()==0){
            showNoData();
        }else{
            main.findViewById(R.id.places_info_container).setVisibility(View.GONE);
        }


    }

    private void showNoData() {
        // The child fragment manager ties the no-data fragment to this fragment's lifecycle.
        NoDataFragment noDataFragment =new NoDataFragment();
        FragmentManager fm =getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.places_info_container, noDataFragment);
        ft.commit();
        main.findViewById(R.id.places_info_container).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.event_info_container_fragment,container,false);
        tabLayout = (TabLayout) main.findViewById(R.id.tablayout);
        View indicatorLayout = main.findViewById(R.id.indicatorLayout);
        tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
        ActionBarUtil.initTabLayout(tabLayout, indicatorLayout);
        viewPager = (ViewPager) main.findViewById(R.id.viewpager);
        pagerTitleStrip = (PagerTitleStrip) main.findViewById(R.id.pager_title_strip);
        String d = Customization.getActionbarBackground();
        // "#CC1A2B3C" loses its hash to become "CC1A2B3C", the length check keeps "1A2B3C", and
        // "#1A2B3C" is parsed. Shorter values pass through unchanged and must still be accepted by
        // Color.parseColor, or it throws IllegalArgumentException.
        String cl = d.replaceAll("#", "");

        // drop a leading alpha component, keep only RRGGBB
        if (cl.length() > 6) {
            cl = cl.substring(cl.length() - 6);
        }

        cl = "#" + cl;
        Log.d("COLOR", cl);
        pagerTitleStrip.setBackgroundColor(Color.parseColor(cl));
        tabLayout.setupWithViewPager(viewPager);
        return main;
    }
}
