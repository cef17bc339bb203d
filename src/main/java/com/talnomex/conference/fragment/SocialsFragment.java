/*
 * Builds a row of up to three social entries (Twitter, Facebook, Starpin) and wires each to its
 * own screen. An entry is hidden when its URL preference is empty, and the row's weight sum
 * shrinks so the visible entries share the width. When the host MainActivity has a contentDetails
 * pane, a click swaps a TwitterFragment or SocialWebViewFragment into R.id.SRC and shows only the
 * matching arrow. Otherwise the click starts TwitterActivity or SocialWebViewActivity. On such
 * two-pane hosts, creating the view also opens the first visible entry at once.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SocialWebViewActivity;
import com.talnomex.conference.activity.TwitterActivity;
import com.talnomex.vr.R;

public class SocialsFragment extends SherlockFragment {

    /**
     * Keeps the id passed to the second constructor; it is -1 when the fragment is created without
     * one.
     */
    int idFromNotification = -1;

    /**
     * Android re-creates fragments through the public no-argument constructor, so this one must
     * remain; it leaves the id at -1.
     */
    public SocialsFragment(){
        idFromNotification = -1;
    }

	public SocialsFragment(int idFromNotification){
        this.idFromNotification = idFromNotification;
    }

    LinearLayout socialsLayout;
    ImageView starpinArrow;
    ImageView twitterArrow;
    ImageView facebookArrow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields, including idFromNotification, across
        // configuration changes such as rotation.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }
    
    public void onResume() {
    	// Resets the stored MSG_EXCLAMATION value to 0 every time this fragment comes back to the
    	// foreground.
    	PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
    	super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    RelativeLayout twitter;
    RelativeLayout facebook;
    RelativeLayout starpin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.progress, container, false);
        // Views are only looked up and wired when the host is MainActivity; in any other host the
        // inflated layout is returned untouched.
        if (this.getActivity() instanceof MainActivity) {
            final MainActivity main = (MainActivity) getActivity();

            socialsLayout = (LinearLayout) v.findViewById(R.id.event_info_sponsors_btn);
            starpinArrow = (ImageView) v.findViewById(R.id.event_info_exhibitors_btn);
            facebookArrow = (ImageView) v.findViewById(R.id.event_info_floorplan_btn);
            twitterArrow = (ImageView) v.findViewById(R.id.menu_bg_blur);


            twitter = (RelativeLayout)v.findViewById(R.id.menu_bg_blur_layout);
            // Each hidden entry also takes 1 from the weight sum; for example, a sum of 3 with no
            // Twitter URL becomes 2, so the two visible entries each fill half the row.
            if(PreferencesUtil.getString("TWITTER_URL").length()==0){
                twitter.setVisibility(View.GONE);
                socialsLayout.setWeightSum(socialsLayout.getWeightSum()-1);
            }

            twitter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A non-null contentDetails marks a two-pane host, where the detail pane
                    // R.id.SRC is replaced in place; on a single-pane host a full-screen activity
                    // opens instead.
                    if(main.contentDetails!=null){
                        TwitterFragment twitterFragment = new TwitterFragment();
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, twitterFragment).commit();
                        starpinArrow.setVisibility(View.GONE);
                	    facebookArrow.setVisibility(View.GONE);
                	    twitterArrow.setVisibility(View.VISIBLE);
                    } else {
                        startActivity(new Intent(getActivity(), TwitterActivity.class));
                    }
                }
            });

            facebook = (RelativeLayout)v.findViewById(R.id.event_info_floorplan_btn_layout);
            if(PreferencesUtil.getString("FACEBOOK_URL").length()==0){
                facebook.setVisibility(View.GONE);
                socialsLayout.setWeightSum(socialsLayout.getWeightSum()-1);
            }

            facebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(main.contentDetails!=null){
                        // The constructor argument selects the Facebook page; the arrows are then
                        // toggled so only the Facebook arrow marks the active entry.
                        SocialWebViewFragment socialWebViewFragment = new SocialWebViewFragment(SocialWebViewFragment.socialWebFacebook);
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, socialWebViewFragment).commit();
                        starpinArrow.setVisibility(View.GONE);
                	    facebookArrow.setVisibility(View.VISIBLE);
                	    twitterArrow.setVisibility(View.GONE);
                    } else {
                        Intent myIntent = new Intent(getActivity(), SocialWebViewActivity.class);
                        // The "social_type" extra tells SocialWebViewActivity which page to load,
                        // matching the constant the fragment path passes to its constructor.
                        myIntent.putExtra("social_type", SocialWebViewActivity.socialWebFacebook);
                        startActivity(myIntent);
                    }
                }
            });


            starpin = (RelativeLayout)v.findViewById(R.id.event_info_exhibitors_btn_layout);
            if(PreferencesUtil.getString("STARPIN_URL").length()==0){
                starpin.setVisibility(View.GONE);
                socialsLayout.setWeightSum(socialsLayout.getWeightSum()-1);
            }

            starpin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(main.contentDetails!=null){
                        SocialWebViewFragment socialWebViewFragment = new SocialWebViewFragment(SocialWebViewFragment.socialWebStarpin);
                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, socialWebViewFragment).commit();
                        starpinArrow.setVisibility(View.VISIBLE);
                	    facebookArrow.setVisibility(View.GONE);
                	    twitterArrow.setVisibility(View.GONE);
                    } else {
                        Intent myIntent = new Intent(getActivity(), SocialWebViewActivity.class);
                        myIntent.putExtra("social_type", SocialWebViewActivity.socialWebStarpin);
                        startActivity(myIntent);
                    }
                }
            });

            // Preloads the detail pane with the first visible entry, checked in the order Starpin,
            // Facebook, Twitter; if all three are hidden, the Twitter branch still runs.
            if(main.contentDetails!=null){
                if(starpin.getVisibility()==View.VISIBLE){
                    SocialWebViewFragment socialWebViewFragment = new SocialWebViewFragment(SocialWebViewFragment.socialWebStarpin);
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, socialWebViewFragment).commit();
                    starpinArrow.setVisibility(View.VISIBLE);
                    facebookArrow.setVisibility(View.GONE);
                    twitterArrow.setVisibility(View.GONE);
                } else if(facebook.getVisibility()==View.VISIBLE){
                    SocialWebViewFragment socialWebViewFragment = new SocialWebViewFragment(SocialWebViewFragment.socialWebFacebook);
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, socialWebViewFragment).commit();
                    starpinArrow.setVisibility(View.GONE);
                    facebookArrow.setVisibility(View.VISIBLE);
                    twitterArrow.setVisibility(View.GONE);
                } else {
                    TwitterFragment twitterFragment = new TwitterFragment();
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, twitterFragment).commit();
                    starpinArrow.setVisibility(View.GONE);
                    facebookArrow.setVisibility(View.GONE);
                    twitterArrow.setVisibility(View.VISIBLE);
                }
            }
        }
        return v;
    }

}
