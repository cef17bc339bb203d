/*
 * Lists the people of one sponsor, picked by the "sponsor_id" intent extra, in a RecyclerView.
 * onCreate searches four sponsor collections of the event info in a fixed order, stopping at the
 * first collection that holds a match. It then binds that sponsor's people to a
 * SpeakersListAdapter. Tapping a row passes the Person to ProfileActivityMeeting through its
 * static attendee field and starts it with ID -5.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.PersonWithSectionListAdapter;
import com.talnomex.conference.adapter.SpeakersListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.util.RecyclerItemClickListener;
import com.talnomex.vr.R;

import java.util.List;

public class PeopleGroupsActivity extends SherlockActivity {
	
    RecyclerView list;
	List<Person> persons;
	PersonWithSectionListAdapter adapter;
	Sponsor sponsor;
	/**
	 * 0 when the extra is missing.
	 */
	int sponsorId;

	private RecyclerView.Adapter mAdapter;

	private RecyclerView.LayoutManager mLayoutManager;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		list = (RecyclerView) findViewById(R.id.event_info_contacts_text);
		adapter = new PersonWithSectionListAdapter(App.getContext());
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ActionBarUtil.initActionBar(getSupportActionBar());
		
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setTitle("People");
		
		sponsorId = getIntent().getIntExtra("sponsor_id", 0);
		
		// Within one collection the loops never break, so if the id occurs more than once, the
		// last match wins. Later collections are searched only while sponsor is still null.
		for (List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors()) {
			for (Sponsor s : listSponsor) {
				if (s.getId() == sponsorId) {
					sponsor = s;
				}
			}
		}
		if (sponsor == null) {
			for (List<Sponsor> listSponsor : App.getEventInfo().getExhibitors()) {
				for (Sponsor s : listSponsor) {
					if (s.getId() == sponsorId) {
						sponsor = s;
					}
				}
			}
			if (sponsor == null) {
				for (List<Sponsor> listSponsor : App.getEventInfo().getShoppingc()) {
					for (Sponsor s : listSponsor) {
						if (s.getId() == sponsorId) {
							sponsor = s;
						}
					}
				}
				if (sponsor == null) {
					for (List<Sponsor> listSponsor : App.getEventInfo().getShoppingn()) {
						for (Sponsor s : listSponsor) {
							if (s.getId() == sponsorId) {
								sponsor = s;
							}
						}
					}
				} 
			}
		}

		// The layout manager and adapter are set only when the sponsor has a people list;
		// otherwise the RecyclerView stays empty.
		if (sponsor.getPeopleGroups() != null) {
			persons = sponsor.getPeopleGroups();

            mLayoutManager = new LinearLayoutManager(this);
            list.setLayoutManager(mLayoutManager);

            mAdapter = new SpeakersListAdapter(persons);
            list.setAdapter(mAdapter);
		}
		Log.e("SPONSOR: ", sponsor.toString());

        list.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener(){
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(PeopleGroupsActivity.this, ProfileActivityMeeting.class);
                        intent.putExtra("ID", -5);
                        // The static attendee field is set before startActivity, so the profile
                        // screen can read the tapped person when it starts.
                        ProfileActivityMeeting.attendee = persons.get(position);
                        LogUtil.logE("ID: " + Integer.toString(persons.get(position).getId()));
                        startActivity(intent);
                    }
                })
        );
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Both the home button and the action_menu_divider item simply finish; false is returned in
	 * every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_divider:
			finish();
			break;
		}
		return false;
	}
}
