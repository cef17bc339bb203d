/*
 * Shows a single message in an inflated layout, using the text given through setText, or a string
 * resource when that text is empty.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnomex.vr.R;

public class NoDataFragment extends Fragment {

    String text = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.image_pinch, null);
        if(TextUtils.isEmpty(text)){
            text = getString(R.string.new_topic);
        }
        TextView tv = (TextView) v.findViewById(R.id.mail_place);
        tv.setText(text);
        return v;
    }

    /**
     * The text is read only in onCreateView, so this must be called before the view is created to
     * take effect.
     */
    public void setText(String text){
        this.text = text;
    }   
}
