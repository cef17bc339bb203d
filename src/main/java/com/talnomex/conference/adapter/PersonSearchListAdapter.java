/*
 * Backs a ListView of people to pick as a private message recipient and opens a conversation with
 * the one tapped. setItems copies the given list as is, so any header rows must already be in it.
 * getView reuses convertView when its kind matches the entry, judged by the Boolean tag the
 * inflate helpers set. It binds either a header or a person row with a photo loaded through
 * ImageManager. A click either swaps a PrivateConversationFragment into a MainActivity, or starts
 * PrivateConversationActivity and finishes the recipient screen, chosen by the fromFragment flag
 * given to the constructor.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class PersonSearchListAdapter extends BaseAdapter {
    LayoutInflater mInflater;

    List<Person> items = new ArrayList<Person>();
    boolean isFavourite = false;

    Context context;

    /**
     * Rounded-square bitmap decoded once per adapter and passed to ImageManager with every photo
     * request.
     */
    private Bitmap placeholder;
    /**
     * True when the list lives inside MainActivity; picks the click path in getView.
     */
    boolean fromFragment = false;

    public PersonSearchListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(),  R.drawable.splash_background));
    }

    public PersonSearchListAdapter(Context ctx,boolean fromF) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(),  R.drawable.splash_background));
        fromFragment=fromF;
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
    public View getView(int pos, View convertView, ViewGroup parent) {
        final Person item = items.get(pos);
        View view = null;
        // With no view to reuse, a fresh one of the right kind is inflated and bound; the tag
        // check below then binds it a second time.
        if (convertView == null) {

            if (item.isCategory()) {
                view = inflateAndSetCategory(convertView, item);
            } else {
                view = inflateAndSetItem(convertView, item);
            }

        } else {
            view = convertView;
        }

        // Tag true means the view is a header row, false a person row. A matching kind is rebound
        // in place; a mismatch inflates a new view of the other kind, because the two layouts
        // differ.
        if (view.getTag() != null) {
            if ((Boolean) view.getTag()) {
                if (item.isCategory()) {
                    setCategory(view, item);
                } else {
                    view = inflateAndSetItem(convertView, item);
                }
            } else {
                if (item.isCategory()) {
                    view = inflateAndSetCategory(convertView, item);
                } else {
                    setItem(view, item);
                }
            }
        }

        if (!item.isCategory()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be a MainActivity on this path; the cast throws
                    // ClassCastException otherwise.
                    if(fromFragment){
                        MainActivity main = (MainActivity) context;

                        PrivateConversationFragment fragment = new PrivateConversationFragment(item.getFirstName()+" "+item.getLastName(), item.getId(), true, item.getImageTimestamp(), -1, item.isPrivateMsgPublic());

                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                        // Stores the recipient's name and id on the activity alongside the new
                        // fragment.
                        main.setMessageUserName(item.getFirstName() + " " + item.getLastName());
                        main.setMessageUserId(item.getId());
                    }else{
                        Intent intent = new Intent(context, PrivateConversationActivity.class);

                        intent.putExtra("id", item.getId());
                        intent.putExtra("name", item.getFirstName()+ " "+item.getLastName());
                        intent.putExtra("from_list", false);
                        intent.putExtra("enabled", item.isPrivateMsgPublic());
                        intent.putExtra("image_timestamp", item.getImageTimestamp());

                        context.startActivity(intent);
                        // On this path the context must be a PrivateMessageRecipientActivity; it
                        // is finished right after the conversation is started, so back navigation
                        // does not return to the picker.
                        PrivateMessageRecipientActivity activity = (PrivateMessageRecipientActivity) context;
                        activity.finish();
                    }
                }
            });
        }

        return view;
    }

    private View inflateAndSetCategory(View convertView, Person listText) {
        View view = mInflater.inflate(R.layout.element_conference_row, null);
        view.setTag(true);
        setCategory(view, listText);
        return view;
    }

    private View inflateAndSetItem(View convertView, Person item) {
        View view = mInflater.inflate(R.layout.element_schedule_row, null);
        view.setTag(false);
        setItem(view, item);
        return view;
    }

    private void setItem(View convertView, Person item) {
        ImageView avatar = (ImageView) convertView.findViewById(R.id.edit_profile_last_name);
        TextView nickname = (TextView) convertView.findViewById(R.id.edit_profile_position);
        TextView desc = (TextView) convertView.findViewById(R.id.edit_profile_email_layout);
        TextView company = (TextView) convertView.findViewById(R.id.edit_profile_position_layout);

        // 60dp in pixels, truncated by the cast: density 2.0 gives 120, density 1.33 gives 79.8
        // and so 79.
        int size = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                context.getResources().getDisplayMetrics()));
        // Example: id 42 at density 2.0 asks for STATIC_USER followed by 42/120x120.jpg, with the
        // image timestamp passed along.
        String imageUrl = Customization.STATIC_USER + item.getId() + "/" + size + "x" + size + ".jpg";
        ImageManager.getInstance().getImage(avatar, imageUrl, item.getImageTimestamp(), placeholder, true);

        nickname.setText(item.getFirstName() + " " + item.getLastName());

        // The description is set as plain text, while the company is parsed as HTML.
        desc.setText(item.getDesc());
        company.setText(Html.fromHtml(item.getCompany()));
    }


    private void setCategory(View convertView, Person listText) {
        TextView category = (TextView) convertView.findViewById(R.id.directions_info_open_in_maps);

        // Header text is fixed English for the two speaker types; any other type keeps the
        // layout's text.
        if (listText.getType() == Person.PersonTypeSpeakerFeatured) {
            category.setText("Featured speakers");
        }
        if (listText.getType() == Person.PersonTypeSpeaker) {
            category.setText("Speakers");
        }
    }

    /**
     * Replaces the rows with the given list's elements and redraws; no grouping or header rows are
     * added.
     */
    public void setItems(List<Person> items) {
        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();
    }
}
