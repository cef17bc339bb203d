/*
 * Lists conference events as rows with an icon, a title and a "place, date" subtitle, and turns a
 * row click into choosing that event. The click copies the event's settings, menu elements, place
 * groups, pages and color categories into shared preferences, then starts SplashActivity and
 * finishes the current activity. Rows are recycled through a ViewHolder whose event field is
 * rebound on every getView, so the listener created when a row is first inflated acts on the event
 * the row currently shows. setListAdapter replaces the event list and drops null entries.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.activity.SplashActivity;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Page;
import com.talnomex.vr.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConferenceListAdapter extends BaseAdapter {
    /**
     * Replaced as a whole by setListAdapter, and holds no nulls when set that way.
     */
    private List<ConfigEvent> listAdapter;
    private LayoutInflater mInflater;
    private Resources res;
    private Context context;
    private int listType;
    private Bitmap placeholder;
    private BaseAdapter ownAdapter;

    public ConferenceListAdapter(Context context){
        mInflater = LayoutInflater.from(context);
        this.listAdapter = new ArrayList<ConfigEvent>();
        this.res = context.getResources();
        this.context = context;
        this.ownAdapter = this;
        // Decoded once per adapter and passed to every row's icon load as its placeholder.
        this.placeholder = BitmapFactory.decodeResource(res, R.drawable.splash_background);
        this.listType = listType;

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // The base observable rejects a null observer with an exception, so a null is skipped here
        // instead.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public ConferenceListAdapter(Context context, List<ConfigEvent> listAdapter){
        this.res = context.getResources();
        // Fills the list before anything reads it. The one-argument constructor starts with an
        // empty list instead.
        setListAdapter(listAdapter);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.ownAdapter = this;
        this.placeholder = BitmapFactory.decodeResource(res, R.drawable.splash_background);
        this.listType = listType;
    }
    @Override
    public int getCount() {
        return getListAdapter().size();
    }

    @Override
    public ConfigEvent getItem(int position) {
        return listAdapter.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        SimpleDateFormat formatter;
        // Pattern for a two-digit day, the full month name and a four-digit year, in the default
        // locale.
        formatter = new SimpleDateFormat("dd MMMM yyyy");
        final ConfigEvent temp = getListAdapter().get(position);
        if(getListAdapter().size() == 0)
            convertView = new TextView(mInflater.getContext());
        else {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.design_navigation_item_subheader,
                        null);

                holder = new ViewHolder();
                // The listener is attached only when a row is first inflated. It reads
                // holder.event at click time rather than capturing temp, because the row may since
                // have been recycled for another event.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        ConfigEvent temp = holder.event;
                        PreferencesUtil.putString("TWEET_TAG", temp.getTwitterTag());
                        PreferencesUtil.putString("FACEBOOK_URL", temp.getFacebookUrl());
                        PreferencesUtil.putString("STARPIN_URL", temp.getStarpinUrl());
                        PreferencesUtil.putString("TWITTER_URL", temp.getTwitterUrl());
                        PreferencesUtil.putInt("EVENT_TYPE", temp.getEventType());

                        // Each list is flattened into a count key plus index-suffixed keys. For
                        // example, two menu elements give MENU_ELEMENT_COUNT=2, MENU_ELEMENT_ID_0
                        // and _1, and MENU_ELEMENT_NAME_0 and _1. Keys left from an earlier,
                        // longer list are not removed, so the count is the bound for reading them.
                        PreferencesUtil.putInt("MENU_ELEMENT_COUNT", temp.getMenuElements().size());
                        for(int a=0; a < temp.getMenuElements().size(); a++) {
                                MenuElement p = temp.getMenuElements().get(a);
                                PreferencesUtil.putInt("MENU_ELEMENT_ID_" + a,p.getId());
                                PreferencesUtil.putString("MENU_ELEMENT_NAME_" + a,p.getName());
                        }
                        PreferencesUtil.putInt("PLACE_GROUP_COUNT", temp.getPlacesGroups().size());
                        for(int a=0; a < temp.getPlacesGroups().size(); a++) {
                                MenuElement p = temp.getPlacesGroups().get(a);
                                PreferencesUtil.putInt("PLACE_GROUP_ID_" + a,p.getId());
                                PreferencesUtil.putString("PLACE_GROUP_NAME_" + a,p.getName());
                        }

                        PreferencesUtil.putInt("PAGE_COUNT", temp.getPages().size());
                        for(int a=0; a < temp.getPages().size(); a++) {
                                Page p = temp.getPages().get(a);
                                PreferencesUtil.putInt("PAGE_ID_" + a,p.getId());
                                PreferencesUtil.putString("PAGE_NAME_" + a,p.getName());
                        }

                        // Categories use two key schemes: the index maps to the id, and name and
                        // color are keyed by that id. For ids 7 and 9 this writes
                        // COLOR_CAT_ID_0=7, COLOR_CAT_ID_1=9, COLOR_CAT_NAME_7, COLOR_CAT_COLOR_7,
                        // COLOR_CAT_NAME_9, COLOR_CAT_COLOR_9 and COLOR_CAT_COUNT=2.
                        int counter = 0;
                        for(ColorCategory cat : temp.getCategories()){
                                PreferencesUtil.putInt("COLOR_CAT_ID_" + counter, cat.getId());
                                PreferencesUtil.putString("COLOR_CAT_NAME_" + cat.getId(), cat.getName());
                                PreferencesUtil.putInt("COLOR_CAT_COLOR_" + cat.getId(), cat.getColor());
                                counter ++;
                        }
                        PreferencesUtil.putInt("COLOR_CAT_COUNT", counter);

                        PreferencesUtil.putBoolean("SEPARATE_PEOPLE", true);

                        // Event type 2 turns ASK_THE_SPEAKER off, and every other type turns it
                        // on.
                        if(temp.getEventType()==2)
                            PreferencesUtil.putBoolean("ASK_THE_SPEAKER", false);
                        else
                            PreferencesUtil.putBoolean("ASK_THE_SPEAKER", true);
                        PreferencesUtil.putInt("EVENT_ID", temp.getId());
                        PreferencesUtil.putString("EVENT_TOKEN", temp.getToken());
                        PreferencesUtil.putString("API_VERSION", temp.getApiVersion());
                        System.err.println("asd api " +temp.getApiVersion());

                        PreferencesUtil.putString("TITLE", temp.getTitle());
                        SimpleDateFormat formatter;
                        formatter = new SimpleDateFormat("dd MMMM yyyy");

                        // Built the same way as the row subtitle: the place alone when there is no
                        // start date, otherwise the place, a comma and the formatted date.
                        String subtitle = temp.getPlace();
                        if(temp.getStartDate() != null)
                            subtitle += ", " + formatter.format(temp.getStartDate());

                        PreferencesUtil.putString("SUBTITLE", subtitle);
                        PreferencesUtil.putInt("COLOR", temp.getColor());
                        PreferencesUtil.putString("MENU_TITLE", temp.getMenuTitle());
                        PreferencesUtil.putInt("MENU_ICON_TIMESTAMP", temp.getIconTimestamp());

                        // Control passes to SplashActivity with the event's pin flag. The cast
                        // needs the adapter's context to be an Activity, or the click throws
                        // ClassCastException.
                        Intent intent = new Intent(context, SplashActivity.class);
                        intent.putExtra("usepin", temp.isUsePin());
                        context.startActivity(intent);
                        ((Activity)context).finish();
                    }
                });

                    holder.avatar = (ImageButton) convertView
                            .findViewById(R.id.legend);
                    holder.title = (TextView) convertView
                            .findViewById(R.id.indicator);

                    holder.subtitle = (TextView) convertView
                            .findViewById(R.id.tablayout);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Setting this on every call, recycled rows included, keeps the click listener pointed
            // at the row's current event.
            holder.event = temp;

            if (temp == null) {
                return convertView;
            }

            String imgurl = "http://img.events.example/menuicon/" + temp.getId() + "/1/150.jpg";
            // Starts an icon load into the button through ImageManager, passing the event's icon
            // timestamp with the URL and placeholder as the image until it loads.
            ImageManager.getInstance().getImage(holder.avatar, imgurl, temp.getIconTimestamp(), placeholder);

            holder.title.setText(temp.getTitle());

            String subtitle = temp.getPlace();
            if(temp.getStartDate() != null)
                subtitle += ", " + formatter.format(temp.getStartDate());
            holder.subtitle.setText(subtitle);
        }
            return convertView;
            }

    /**
     * Builds a new list holding only the non-null events instead of keeping the caller's list. It
     * does not notify observers, so callers must call notifyDataSetChanged afterwards. A null list
     * argument throws in the loop.
     */
    public void setListAdapter(List<ConfigEvent> listAdapterl) {
        List<ConfigEvent> withoutNull = new ArrayList<>();
        for(ConfigEvent p : listAdapterl){
            if(p != null)
                withoutNull.add(p);
        }
        this.listAdapter = withoutNull;
    }

    public List<ConfigEvent> getListAdapter() {
        return listAdapter;
    }

    /**
     * Caches a row's child views and the event it currently shows, so views are looked up once per
     * inflated row.
     */
    static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageButton avatar;
        ConfigEvent event;
    }
}
