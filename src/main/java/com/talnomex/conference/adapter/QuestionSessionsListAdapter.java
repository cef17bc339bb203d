/*
 * Feeds a list view with conference sessions grouped under header rows for sessions running now,
 * ended and upcoming, and opens questions or a poll for a tapped session. setItems sorts the raw
 * sessions into those sections and picks the first selection. getView then builds or recycles one
 * of two row layouts, told apart by a Boolean view tag, and fills it through setItem or
 * setCategory. On a click, a MainActivity with a details pane gets a fragment swapped into that
 * pane; without the pane a separate activity is started with the session id and title. The
 * selected position is a static field, so every instance of this adapter shares it.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionPollActivity;
import com.talnomex.conference.activity.SessionPollActivityV2;
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.fragment.SessionPollFragment;
import com.talnomex.conference.fragment.SessionPollFragmentV2;
import com.talnomex.conference.fragment.SessionQuestionsFragment;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.vr.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class QuestionSessionsListAdapter extends BaseAdapter {
    /**
     * Flat list of header rows and sessions in display order; setItems rebuilds this same list in
     * place rather than replacing the reference.
     */
    public List<Session> items = new ArrayList<Session>();
    /**
     * Position of the highlighted row; being static, it is shared by all adapter instances and
     * survives when a new adapter is created.
     */
    public static int selected = 0;
    /**
     * Last fragment put into the details pane by a click, or null before any such click.
     */
    public Fragment fragment;

    LayoutInflater mInflater;
    Context context;

    /**
     * isFavourite shows the start time on each row; isPoll hides the question count and makes
     * clicks open a poll instead of questions; isPollV2 picks the V2 poll screens and is read only
     * when isPoll is set.
     */
    boolean isFavourite = false;
    boolean isPoll = false;
    boolean isPollV2 = false;
    /**
     * Set by the owner; when true, the selected row is drawn with a highlight colour.
     */
    public boolean xlarge = false;

    /**
     * Flags not taken by a shorter constructor keep their default of false.
     */
    public QuestionSessionsListAdapter(Context ctx, boolean isFavourite) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        this.isFavourite = isFavourite;
    }

    public QuestionSessionsListAdapter(Context ctx, boolean isFavourite, boolean isPoll) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        this.isFavourite = isFavourite;
        this.isPoll = isPoll;
    }
    public QuestionSessionsListAdapter(Context ctx, boolean isFavourite, boolean isPoll, boolean isPollV2) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        this.isFavourite = isFavourite;
        this.isPoll = isPoll;
        this.isPollV2 = isPollV2;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final Session item = items.get(pos);

        // A new view is inflated to match the row kind, and the tag check below then fills it once
        // more.
        if (convertView == null) {
            if (item.isCategory()) {
                convertView = inflateAndSetCategory(convertView, item);
            } else {
                convertView = inflateAndSetItem(convertView, item);
            }
        }
        // The tag is true for header layouts and false for session layouts; a recycled view of the
        // wrong kind is replaced by a new inflation, while one of the right kind is only refilled.
        if (convertView.getTag() != null) {
            if ((Boolean) convertView.getTag()) {
                if (item.isCategory()) {
                    setCategory(convertView, item);
                } else {
                    convertView = inflateAndSetItem(convertView, item);
                }
            } else {
                if (item.isCategory()) {
                    convertView = inflateAndSetCategory(convertView, item);
                } else {
                    setItem(convertView, item);
                }
            }
        }

        // Header rows get no click listener and keep their layout background.
        if (!item.isCategory()) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing when the context is not a MainActivity.
                    if (context instanceof MainActivity) {
                        MainActivity main = (MainActivity) context;
                        if (!isPoll) {
                            // A non-null contentDetails means the list sits beside a details pane,
                            // so the fragment is swapped into that pane and the list is redrawn to
                            // move the highlight to pos.
                            if (main.contentDetails != null) {
                                selected = pos;
                                fragment = new SessionQuestionsFragment(item.getId(), item.getTitle());

                                main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                                notifyDataSetChanged();
                            } else {
                                // Without a details pane the session opens in its own activity,
                                // with the id and title passed as extras under the keys id and
                                // name.
                                Intent intent = new Intent(context, SessionQuestionsActivity.class);
                                intent.putExtra("id", item.getId());
                                intent.putExtra("name", item.getTitle());
                                context.startActivity(intent);
                            }
                        } else {
                            if (main.contentDetails != null) {
                                selected = pos;
                                if(isPollV2) {
                                    fragment = new SessionPollFragmentV2(item.getId(), item.getTitle());
                                }
                                else {
                                    fragment = new SessionPollFragment(item.getId(), item.getTitle());
                                }
                                main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                                notifyDataSetChanged();
                            } else {
                                // isPollV2 picks between the two poll activities, matching the
                                // fragment choice in the pane branch.
                                Intent intent = new Intent(context, isPollV2 ? SessionPollActivityV2.class : SessionPollActivity.class );
                                intent.putExtra("id", item.getId());
                                intent.putExtra("name", item.getTitle());
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });

            // Both branches set a background because a recycled view may come from a highlighted
            // row; the highlight appears only when xlarge is set.
            if (selected == pos && xlarge)
                convertView.setBackgroundColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light_pressed));
            else
                convertView.setBackgroundResource(R.drawable.msg_bg_left);
        }
        return convertView;
    }

    /**
     * Inflates a header row and tags it true so getView can tell its kind when the view is
     * recycled.
     */
    private View inflateAndSetCategory(View convertView, Session listText) {
        convertView = mInflater.inflate(R.layout.element_conference_row, null);
        convertView.setTag(true);
        setCategory(convertView, listText);
        return convertView;
    }

    /**
     * Inflates a session row and tags it false, the mark getView checks before reusing it.
     */
    private View inflateAndSetItem(View convertView, Session item) {
        convertView = mInflater.inflate(R.layout.element_category_row, null);
        convertView.setTag(false);
        setItem(convertView, item);
        return convertView;
    }

    private void setItem(View convertView, Session item) {
        ImageView icon = (ImageView) convertView.findViewById(R.id.person_txt);
        TextView subtitle = (TextView) convertView.findViewById(R.id.place_arrow_bg);
        TextView place = (TextView) convertView.findViewById(R.id.place_arrow);
        TextView title = (TextView) convertView.findViewById(R.id.place_txt);
        TextView hour = (TextView) convertView.findViewById(R.id.place_title);
        TextView questions = (TextView) convertView.findViewById(R.id.person_btn);

        // A category id of -1 or less, or one that ActionBarUtil does not know, shows no colour
        // strip.
        ImageView colorCategoryView = (ImageView) convertView.findViewById(R.id.person_title);
        if (item.getCategoryId()>-1 && ActionBarUtil.containsColorCategory(item.getCategoryId())) {
            colorCategoryView.setBackgroundColor(ActionBarUtil.getColorCategory(item.getCategoryId()).getColor());
        } else {
            colorCategoryView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The start time shows only in favourites mode, formatted with the device's 12 or 24 hour
        // setting.
        if (isFavourite) {
            hour.setVisibility(View.VISIBLE);
        } else {
            hour.setVisibility(View.GONE);
        }
        if (isFavourite) {
            DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
            hour.setText(dateFormat.format(item.getStartDate()));
        }
        title.setSingleLine(false);
        subtitle.setSingleLine(false);

        // Favourite sessions get one of two icons, depending on whether their category id is above
        // -1; other sessions get a third icon.
        if (SessionFactory.isSessionFavourite(item)) {
            if(item.getCategoryId()>-1)
                icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_focused);
            else
                icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_pressed);
        } else {
            icon.setImageResource(R.drawable.common_plus_signin_btn_text_light_normal);
        }
        title.setText(item.getTitle());
        // An empty subtitle or address hides its view; visibility is set in both branches because
        // a recycled row may have hidden it earlier.
        if (item.getSubtitle().equalsIgnoreCase("")) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(Html.fromHtml(item.getSubtitle()));
        }
        if (item.getAddress().equalsIgnoreCase("")) {
            place.setVisibility(View.GONE);
        } else {
            place.setVisibility(View.VISIBLE);
            place.setText(item.getAddress());
        }

        item.getSubtitle();
        // In poll mode the question count is hidden, though its text is still set below.
        if (isPoll) {
            questions.setVisibility(View.GONE);
        } else {
            questions.setVisibility(View.VISIBLE);
        }

        // A count of exactly 1 uses one string resource and any other count, 0 included, uses
        // another; for 3 the row shows a bold 3 followed by the second string.
        if (item.getQuestions() == 1)
            questions.setText(TextUtils.concat(Html.fromHtml("<b>" + item.getQuestions() + "</b> "), context.getResources().getString(R.string.profile)));
        else
            questions.setText(TextUtils.concat(Html.fromHtml("<b>" + item.getQuestions() + "</b> "), context.getResources().getString(R.string.position_r)));
    }

    /**
     * Header rows only show their title.
     */
    private void setCategory(View convertView, Session listText) {
        TextView category = (TextView) convertView.findViewById(R.id.directions_info_open_in_maps);
        category.setText(listText.getTitle());
    }

    /**
     * Returns the first real session, skipping headers, or null when the list is empty or holds
     * only headers.
     */
    public Session getFirstSession() {
        if (items != null && items.size() > 0) {
            Iterator<Session> iterator = items.iterator();
            while (iterator.hasNext()) {
                Session session = iterator.next();
                if (!session.isCategory()) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Returns whatever row sits at the shared selected position, without checking its kind;
     * returns null when the list is empty.
     */
    public Session getSelectedSession() {
        if (items != null && items.size() > 0) {
            return items.get(selected);
        }
        return null;
    }


    /**
     * Rebuilds the list as now, ended and future sections, each led by a header row, and reports
     * whether any section was kept.
     */
    public boolean setItems(List<Session> items) {
        this.items.clear();
        List<Session> now = new ArrayList<Session>();
        List<Session> ended = new ArrayList<Session>();
        List<Session> future = new ArrayList<Session>();

        // Each section list starts with its header, so a size above 1 further down means the
        // section holds at least one session.
        Session categoryNew = new Session();
        categoryNew.setTitle(context.getString(R.string.no_news));
        categoryNew.setCategory(true);
        now.add(categoryNew);
        Session categoryEnded = new Session();
        categoryEnded.setTitle(context.getString(R.string.push_invs_rej));
        categoryEnded.setCategory(true);
        ended.add(categoryEnded);
        Session categoryFuture = new Session();
        categoryFuture.setTitle(context.getString(R.string.sign_in_with_facebook));
        categoryFuture.setCategory(true);
        future.add(categoryFuture);

        if (items != null && items.size() > 0) {
            // The current instant; getTime gives the same instant whatever time zone the calendar
            // uses.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00"));
            for (int i = 0; i < items.size(); i++) {
                Calendar itemcalStart = Calendar.getInstance();
                Calendar itemcalEnd = Calendar.getInstance();

                itemcalStart.setTime(items.get(i).getStartDate());
                // Sessions without an end date last until the end of their start day
                if (items.get(i).getEndDate() != null)
                    itemcalEnd.setTime(items.get(i).getEndDate());
                else {
                    // This calendar uses the default time zone, so 23:59 is local time on the
                    // start day.
                    itemcalEnd.setTime(items.get(i).getStartDate());
                    itemcalEnd.set(Calendar.HOUR_OF_DAY, 23);
                    itemcalEnd.set(Calendar.MINUTE, 59);
                }

                // For a session from 10:00 to 11:00, a time of 10:30 counts as now (start not
                // after it, end still ahead), 9:00 as future (end ahead but start not reached),
                // and 11:00 or later as ended, because the time is no longer before the end.
                if (!itemcalStart.getTime().after(cal.getTime()) && cal.getTime().before(itemcalEnd.getTime()))
                    now.add(items.get(i));
                else if (cal.getTime().before(itemcalEnd.getTime())) {
                    future.add(items.get(i));
                } else if (!cal.getTime().before(itemcalEnd.getTime()))
                    ended.add(items.get(i));
            }

            // Sections without sessions are dropped together with their header; kept sections go
            // in the order now, ended, future.
            if (now.size() > 1)
                this.items.addAll(now);
            if (ended.size() > 1)
                this.items.addAll(ended);
            if (future.size() > 1)
                this.items.addAll(future);
        }
        // With no earlier selection, selected moves past the leading headers to the first session;
        // a non-empty list always starts with a header, so it ends at 1 or more. An empty list
        // leaves it at 0, and a non-zero selection is kept as it was.
        if (selected == 0) {
            for (Session s : this.items) {
                if (!s.isCategory())
                    break;
                else
                    selected++;
            }
        }
        notifyDataSetChanged();

        // True when at least one section, and so at least one session, was placed.
        return (this.items.size() > 0);
    }
}
