/*
 * Backs a ListView of speakers or attendees with photos, and keeps MainActivity's details pane
 * showing a profile from the list. setItems groups the people into featured speakers, speakers and
 * the rest, and lays them out as header and person rows. It then loads the first person into the
 * pane and points the selected index at that person. getView builds a fresh header or person row
 * for each position, draws the highlight when xlarge is on, and wires person rows to show a
 * ProfileFragment in the pane or start ProfileActivity. The selected index is the state shared
 * between setItems, the click handler and getView.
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
import com.talnomex.conference.activity.ProfileActivity;
import com.talnomex.conference.fragment.ProfileFragment;
import com.talnomex.conference.model.Person;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class PersonWithSectionListAdapter extends BaseAdapter {
    LayoutInflater mInflater;

    /**
     * Rows as displayed, header rows included; positions passed to getView index this list.
     */
    List<Person> items = new ArrayList<Person>();
    boolean isFavourite = false;

    Context context;

    /**
     * Kept from the last setItems call; clicks use it to choose between passing the person by id
     * and passing it through the static attendee field.
     */
    boolean isSpeakers = false;

    /**
     * Rounded-square bitmap built once in the constructor and handed to ImageManager for every
     * person row.
     */
    private Bitmap placeholder;
    /**
     * Position of the highlighted row; setItems sets it to the first person row, and a click sets
     * it to the clicked position.
     */
    int selected = 0;
    public boolean xlarge = false;

    public PersonWithSectionListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(),  R.drawable.splash_background));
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
        final Person item = items.get(pos);
        View view;

        // Each call inflates a new row, so convertView is not reused.
        if (item.isCategory()) {
            view = inflateAndSetCategory(convertView, item);
        } else {
            view = inflateAndSetItem(convertView, item);
        }
        if (!item.isCategory()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recorded before navigating so the redraw below highlights the clicked row.
                    selected = pos;
                    Intent intent = new Intent(context, ProfileActivity.class);

                    // For attendees the whole Person goes through ProfileActivity.attendee and the
                    // ID extra is -5; for speakers the extra carries the speaker's id.
                    if( !isSpeakers ) {
                        intent.putExtra("ID", -5);
                        ProfileActivity.attendee = item;
                    }
                    else
                        intent.putExtra("ID", item.getId());
                    if (context instanceof MainActivity) {
                        MainActivity main = (MainActivity) context;
                        // With the details pane present the profile fragment is replaced in place;
                        // without it the intent is started as a new screen.
                        if (main.contentDetails != null) {
                            ProfileFragment fragment;
                            if( !isSpeakers ) {
                                ProfileFragment.attendee = item;
                                fragment = new ProfileFragment(-5);
                                ((MainActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                            }
                            else {
                                fragment = new ProfileFragment(item.getId());
                                ((MainActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                            }
                            // Forces getView to rerun so the highlight moves to the new selected
                            // row.
                            notifyDataSetChanged();
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
        // The highlight needs all three: a person row, the selected position and xlarge. Otherwise
        // person rows get msg_bg_left, and header rows are left untouched.
        if(!item.isCategory() && pos == selected && xlarge) {
            view.setBackgroundColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light_pressed));
        }
        else if(!item.isCategory())
            view.setBackgroundResource(R.drawable.msg_bg_left);
        return view;
    }

    private View inflateAndSetCategory(View convertView, Person listText) {
        View view = mInflater.inflate(R.layout.element_conference_row, null);
        // The Boolean tag marks the row kind: true for a header, false for a person.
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

        // 60dp in pixels, cut down to an int: density 3.0 gives 180, density 1.5 gives 90.
        int size = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                context.getResources().getDisplayMetrics()));
        // Example: id 7 at density 3.0 requests STATIC_USER followed by 7/180x180.jpg, with the
        // image timestamp passed along to ImageManager.
        String imageUrl = Customization.STATIC_USER + item.getId() + "/" + size + "x" + size + ".jpg";
        ImageManager.getInstance().getImage(avatar, imageUrl, item.getImageTimestamp(), placeholder, true);
        nickname.setText(item.getFirstName() + " " + item.getLastName());
        // Position and company are both parsed as HTML before display.
        desc.setText(Html.fromHtml(item.getPosition()));
        company.setText(Html.fromHtml(item.getCompany()));
    }

    private void setCategory(View convertView, Person listText) {
        TextView category = (TextView) convertView.findViewById(R.id.directions_info_open_in_maps);

        // The featured header shows the Person's first name; the plain speaker header takes its
        // text from a string resource.
        if (listText.getType() == Person.PersonTypeSpeakerFeatured) {
            category.setText(listText.getFirstName());
        }

        if (listText.getType() == Person.PersonTypeSpeaker) {
            category.setText(context.getResources().getString(R.string.sign_in_with_linkedin_title));
        }
    }

    /**
     * Example with an event type other than 2 and input [S1, F1, A1, S2] in speakers mode: the
     * rows become [featured header, F1, speakers header, S1, S2] and A1 is dropped. With
     * isSpeakers false the rows are just [A1]. Each group keeps its input order.
     */
    public void setItems(List<Person> items, boolean isSpeakers) {
        this.isSpeakers = isSpeakers;
        this.items.clear();

        List<Person> featured = new ArrayList<Person>();
        List<Person> speakers = new ArrayList<Person>();
        List<Person> attendees = new ArrayList<Person>();
        for (Person item : items) {
            if (item.getType() == Person.PersonTypeSpeakerFeatured)
                featured.add(item);
            else if (item.getType() == Person.PersonTypeSpeaker)
                speakers.add(item);
            else
                attendees.add(item);
        }

        if (isSpeakers) {
            if (featured.size() > 0) {
                // The header goes in only when the group has people and the event type is not 2.
                if (Customization.getEVENT_TYPE() != 2)
                    this.items.add(new Person(1, "Featured speakers", Person.PersonTypeSpeakerFeatured, true));
                this.items.addAll(featured);
            }
            if (speakers.size() > 0) {
                if (Customization.getEVENT_TYPE() != 2)
                    this.items.add(new Person(1, "Speakers", Person.PersonTypeSpeaker, true));
                this.items.addAll(speakers);
            }
        } else {
            this.items.addAll(attendees);
        }

        // setItems requires the context to be a MainActivity; the cast throws ClassCastException
        // for any other context.
        MainActivity main = (MainActivity) context;
        if (main.contentDetails != null) {
            // Show the first person row in the pane; a list with no person rows leaves the pane as
            // it was.
            if( !isSpeakers ) {
                boolean needChange = false;
                for(Person p : this.items) {
                    if( !p.isCategory()) {
                        ProfileFragment.attendee = p;
                        needChange = true;
                        break;
                    }
                }
                if( needChange ) {
                    ProfileFragment fragment = new ProfileFragment(-5);
                    ((MainActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                }
            }
            else {
                int speakerId = -1;
                for(Person p : this.items) {
                    if( !p.isCategory()) {
                        speakerId = p.getId();
                        break;
                    }
                }
                // Only a non-negative id replaces the pane, so an empty speaker list leaves it
                // unchanged.
                if( speakerId >= 0) {
                    ProfileFragment fragment = new ProfileFragment(speakerId);
                    ((MainActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                }
            }
        }

        // Skip the leading header rows: [featured header, F1, ...] gives 1 and a list without
        // headers gives 0, so the highlight matches the person just put in the pane.
        if(isSpeakers) {
            selected = 0;
            for(Person item : this.items) {
                if (item.isCategory())
                    selected = selected + 1;
                else
                    break;
            }
        }
        else
            selected = 0;

        // Redraws only after both the rows and selected are updated.
        notifyDataSetChanged();
    }

}
