/*
 * Shows private conversations as rows with the partner's avatar, name, time since the last message
 * and the message text, and handles selection inside MainActivity. When MainActivity's
 * contentDetails is non-null, the adapter drives the detail pane itself: it replaces the fragment
 * in R.id.SRC on clicks and in setItems, and highlights the selected row on xlarge screens.
 * Otherwise a click starts PrivateConversationActivity. Selection is held in two fields, a row
 * position and a partner id, and getView picks the highlight from whichever one applies.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.fragment.NextFragment;
import com.talnomex.conference.fragment.PrivateConversationFragment;
import com.talnomex.conference.model.Conversation;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConversationsListAdapter extends BaseAdapter {
    List<Conversation> items = new ArrayList<Conversation>();
    LayoutInflater mInflater;
    Context context;
    public boolean xlarge = false;
    /**
     * Position of the highlighted row, used only while selectedId is negative and not -2.
     */
    int selected = 0;
    /**
     * Partner user id to highlight. -2 highlights nothing, other negative values fall back to
     * selected, and any value of 0 or more is matched against each row's partner id.
     */
    int selectedId = -1;
    private Resources res;
    private Bitmap placeholder;
    public PrivateConversationFragment fragment;

    public ConversationsListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        context = ctx;
        selected = 0;
        res = context.getResources();
        placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res,
                R.drawable.splash_background));

    }

    /**
     * Switches highlighting to a partner id regardless of position. For example, checkAndSetId(42)
     * highlights on xlarge the row whose partner id is 42.
     */
    public void checkAndSetId(int id){
        selectedId = id;
        notifyDataSetChanged();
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
    public long getItemId(final int pos) {
        return pos;
    }


    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final Conversation item = items.get(pos);
        if(convertView == null){
            // Only a null convertView is inflated. Recycled rows keep their view and are rebound
            // below because their tag is false, so a freshly inflated row is bound twice.
            convertView = inflateAndSetItem(convertView, item);
        }
        if (convertView.getTag() != null) {
            boolean inflate = (Boolean) convertView.getTag();
            if (inflate) {
                convertView = inflateAndSetItem(convertView, item);
            } else {
                setItem(convertView, item);
            }
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks do nothing unless the context is MainActivity. With a detail pane, the
                // click clears selectedId so the position rules, and opens the conversation in
                // R.id.SRC. Without one, it opens a separate activity with the partner's id, name,
                // timestamp and messaging flag as extras.
                if(context instanceof MainActivity) {
                    MainActivity main = (MainActivity) context;
                    if(main.contentDetails != null) {
                        selectedId = -1;
                        selected = pos;
                        notifyDataSetChanged();
                        fragment = new PrivateConversationFragment(item.getWith().getFirstName() + " " + item.getWith().getLastName(), item.getWith().getId(), true, item.getWith().getImageTimestamp(),-1, item.getWith().isPrivateMsgPublic());

                        main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                        main.setMessageUserName(item.getWith().getFirstName() +" "+ item.getWith().getLastName());

                    } else {
                        Intent chatOpen = new Intent(context, PrivateConversationActivity.class);
                        chatOpen.putExtra("id", item.getWith().getId());
                        chatOpen.putExtra("name", item.getWith().getFirstName() + " " + item.getWith().getLastName());
                        chatOpen.putExtra("from_list", true);
                        chatOpen.putExtra("enabled", item.getWith().isPrivateMsgPublic());
                        chatOpen.putExtra("image_timestamp", item.getWith().getImageTimestamp());
                        context.startActivity(chatOpen);
                    }
                }
            }
        });

        // For selectedId -1 and selected 3, only row 3 gets the pressed color, and only on xlarge.
        // Every other row gets msg_bg_left, which also clears a highlight left on a recycled row.
        if(selectedId < 0) {
            if(selectedId == -2)
                convertView.setBackgroundResource(R.drawable.msg_bg_left);
            else if (selected == pos && xlarge)
                convertView.setBackgroundColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light_pressed));
            else
                convertView.setBackgroundResource(R.drawable.msg_bg_left);
        }else{
            if(selectedId == item.getWith().getId() && xlarge)
                convertView.setBackgroundColor(context.getResources().getColor(R.color.common_google_signin_btn_text_light_pressed));
            else
                convertView.setBackgroundResource(R.drawable.msg_bg_left);
        }
        return convertView;
    }
    
    private View inflateAndSetItem(View convertView, final Conversation item) {
        View view = mInflater.inflate(R.layout.element__add_tags, null);
        view.setTag(Boolean.valueOf(false));
        setItem(view, item);
        return view;
    }

    private void setItem(View convertView, final Conversation item) {
        ImageView im = (ImageView) convertView.findViewById(R.id.rotateRight);
        TextView title = (TextView) convertView.findViewById(R.id.design_bottom_sheet);
        TextView timestamp = (TextView) convertView.findViewById(R.id.snackbar_text);
        TextView messages = (TextView) convertView.findViewById(R.id.snackbar_action);
        // A 50dp edge in pixels picks the avatar size in the URL. At density 2.0 this is 100,
        // giving STATIC_USER + id + "/100x100.jpg".
        int dim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
        String imgurl = Customization.STATIC_USER + item.getWith().getId() + "/" + dim + "x" + dim + ".jpg";
        ImageManager.getInstance().getImage(im, imgurl, item.getWith().getImageTimestamp(), placeholder, true);
        title.setText(item.getWith().getFirstName() + " " + item.getWith().getLastName());
        Calendar c = Calendar.getInstance();
        // Elapsed whole seconds since the last message. A message 90,500 ms old passes 90 to
        // changeSecondsToDate.
        timestamp.setText(Calculation.changeSecondsToDate((int) ((c.getTime().getTime() - item.getWhen().getTime()) / 1000), context));
        messages.setText(Html.fromHtml(item.getMessage()));
    }

    /**
     * Replaces the rows and resets selection to the first row. With a detail pane it also loads
     * that first conversation, so the pane and the highlight agree.
     */
    public void setItems(List<Conversation> items) {


        this.items.clear();
        this.items.addAll(items);
        selected = 0;
        selectedId = -1;
        if(context instanceof MainActivity) {
            MainActivity main = (MainActivity) context;
            if(this.items.size() > 0 ) {

                if(main.contentDetails != null) {
                    // Opens the first conversation in the detail pane, matching selected = 0 set
                    // above.
                    fragment = new PrivateConversationFragment(this.items.get(0).getWith().getFirstName() + " " + this.items.get(0).getWith().getLastName(), this.items.get(0).getWith().getId(), true, this.items.get(0).getWith().getImageTimestamp(),-1, this.items.get(0).getWith().isPrivateMsgPublic());
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                    main.setMessageUserName(this.items.get(0).getWith().getFirstName() + " " + this.items.get(0).getWith().getLastName());
                }
            }else{
                if(main.contentDetails != null) {
                    // An empty list puts NextFragment in the detail pane instead of a
                    // conversation.
                    Fragment fragment = new NextFragment();
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.SRC, fragment).commit();
                }
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Replaces the rows but keeps selected and selectedId and leaves the detail pane unchanged.
     */
    public void setItemsNoSelect(List<Conversation> items) {

        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }
    /**
     * Appends rows without changing selection, so existing positions and therefore selected stay
     * valid.
     */
    public void addItems(List<Conversation> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }


}
