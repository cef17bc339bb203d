/*
 * Lists places in a ListView through PlacesCategoryAdapter and offers helpers that show or hide a
 * no-data panel. The adapter receives the callback when it is built in onCreateView, so
 * setCommInterface must be called before that; a later call does not reach the adapter.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.talnomex.conference.adapter.PlacesCategoryAdapter;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

import java.util.ArrayList;

public class PlacesCategoryListFragment extends SherlockFragment{

    private View noDataImg;
    private LinearLayout noDataLL;
    private TextView noDataText;

	PlacesCategoryAdapter adapter;
	ListView list;
	private EventPlacesMapFragment.PlacesMapCommunicationInterface mComm;
    private ArrayList<Place> places = new ArrayList<>();

    private void initNoData(View v){
        noDataLL = (LinearLayout)v.findViewById(R.id.element_user_company_text);
        noDataImg = v.findViewById(R.id.mail_layout);
        noDataText = (TextView)v.findViewById(R.id.mail_place);
    }

    /**
     * Works only after onCreateView, where initNoData looks up these views; before that the fields
     * are null. Hiding the image with GONE means it takes no space.
     */
    public void showNoData(String text, boolean showImg){
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }
    public void hideNoData(){
        noDataLL.setVisibility(View.GONE);
    }


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.map_show_btn, container, false);
        initNoData(v);
        list = (ListView) v.findViewById(R.id.SRC_OUT);
		adapter = new PlacesCategoryAdapter(getActivity(), mComm);
		list.setAdapter(adapter);
		adapter.setItems(places);
		return v;
	}

	@Override
	public void onResume() {
		// The list is sent again on each resume, skipping null, so a list set through setData
		// after the view exists still reaches the adapter.
		if(places != null)
			adapter.setItems(places);
		super.onResume();
	}

	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}

    public void setCommInterface(EventPlacesMapFragment.PlacesMapCommunicationInterface mPlacesMapComm) {
        mComm = mPlacesMapComm;
    }

    public void setData(ArrayList<Place> _places) {
        places=_places;
    }
}
