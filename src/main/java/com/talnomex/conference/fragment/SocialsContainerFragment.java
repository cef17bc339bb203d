package com.talnomex.conference.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.Customization;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.vr.R;

/**
 * View pager with the Facebook and Twitter pages, each shown only when its URL is set.
 *
 */
public class SocialsContainerFragment extends SherlockFragment {

    private ViewPager vpSocials;
    private PagerTitleStrip pagerTitleStrip;
    public static final int LIGHT_AB_BACKGROUND = 0;


    private FragmentPagesAdapter fragmentsAdapter;

    /**
     * This runs after onCreateView, so vpSocials is already set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentsAdapter = new FragmentPagesAdapter(
                getChildFragmentManager());

        // A page is added only when its URL preference is non-empty, Facebook first. With both
        // empty, the pager gets an adapter with no pages.
        if(!PreferencesUtil.getString("FACEBOOK_URL").isEmpty()){
            SocialWebViewFragment fragment=new SocialWebViewFragment(SocialWebViewFragment.socialWebFacebook);
            fragmentsAdapter.addFragment(fragment,"Facebook");
        }
        if(!PreferencesUtil.getString("TWITTER_URL").isEmpty()){
            TwitterFragment fragment= new TwitterFragment();
            fragmentsAdapter.addFragment(fragment, "Twitter");
        }

        vpSocials.setAdapter(fragmentsAdapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.event_info_container_fragment,container,false);
        vpSocials = (ViewPager) v.findViewById(R.id.element_forum_topic_users);
        pagerTitleStrip = (PagerTitleStrip) v.findViewById(R.id.icon_replies);

        //set background color of the title strip, dropping any alpha part
        String colorAlpha = Customization.getActionbarBackground().replaceAll("#", "");
        // Keeps the last six hex digits, so "#80FF0000" becomes "#FF0000". Values of six digits or
        // fewer pass through unchanged.
        if (colorAlpha.length()>6) {
            colorAlpha = colorAlpha.substring(colorAlpha.length()
                    - 6);
        }

        colorAlpha = "#" + colorAlpha;
        Log.d("COLOR",colorAlpha);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        pagerTitleStrip.setBackgroundColor(Color.parseColor(colorAlpha));

        return v;
    }
}
