/*
 * Shows one place's details: its name, an optional address and description, and contact buttons
 * that open a browser, an email app, the dialer or a map. setPlace must be called before the view
 * is created, because onCreateView runs initGui, which looks up the views and then has
 * initSessionGui read the place at once. Each contact field shows or hides its button and its
 * label together, and the click handlers read the place again when tapped. The header image is
 * requested only for places with a positive timestamp, and only after the first layout pass
 * supplies the view width that goes into the image URL.
 */
package com.talnomex.conference.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlaceMapActivity;
import com.talnomex.conference.model.Place;
import com.talnomex.vr.R;

public class PlaceFragment extends SherlockFragment {

    View main;
    View mapView;
    TextView title,address,desc;
    /**
     * Set through setPlace; it stays null otherwise, and initSessionGui uses it without a null
     * check.
     */
    Place place=null;
    int placeId=0;
    Button email,www,phone,openInMaps;
    TextView emailText,wwwText,phoneText;
    ImageView image;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept in main, which initGui searches for every child view.
		main = inflater.inflate(R.layout.load_more_footer,
				container, false);

        initGui();

		return main;
	}

    public void setPlace(Place p){
        place = p;
    }

	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
	}

	private void initGui() {
        title = (TextView)main.findViewById(R.id.action_context_bar);
        address = (TextView)main.findViewById(R.id.edit_query);
        desc = (TextView)main.findViewById(R.id.search_badge);
        email = (Button)main.findViewById(R.id.search_edit_frame);
        www = (Button)main.findViewById(R.id.search_close_btn);
        emailText = (TextView)main.findViewById(R.id.search_button);
        phoneText = (TextView)main.findViewById(R.id.search_mag_icon);
        wwwText = (TextView)main.findViewById(R.id.search_src_text);
        phone = (Button)main.findViewById(R.id.search_plate);
        openInMaps = (Button)main.findViewById(R.id.search_bar);
        image = (ImageView) main.findViewById(R.id.event_info_sponsor_details_avatar_layout);
        initSessionGui();
	}

    /**
     * Address and description go through TextUtils.isEmpty, which treats null as empty. Email,
     * phone and URL call length() directly, so those three must be non-null strings.
     */
    private void initSessionGui() {
        title.setText(place.getName());
        if(!TextUtils.isEmpty(place.getAddress())){
            address.setText(place.getAddress());
            address.setVisibility(View.VISIBLE);
        }else{
            address.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(place.getDescription())){
            desc.setText(place.getDescription());
            desc.setVisibility(View.VISIBLE);
        }else{
            desc.setVisibility(View.GONE);
        }
        boolean e = false;
        boolean p = false;
        boolean w = false;
        if(place.getEmail().length()>0)
            e=true;
        if(place.getPhone().length()>0)
            p=true;
        if(place.getUrl().length()>0)
            w=true;
        // When a contact value is empty, both the button and its label are hidden, so no caption
        // is left without a value.
        if(e){
            email.setVisibility(View.VISIBLE);
            email.setText(place.getEmail());
        }else{
            email.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
        }
        if(p){
            phone.setText(place.getPhone());
            phone.setVisibility(View.VISIBLE);
        }else{
            phone.setVisibility(View.GONE);
            phoneText.setVisibility(View.GONE);
        }
        if(w){
            www.setText(place.getUrl());
            www.setVisibility(View.VISIBLE);
        }else{
            www.setVisibility(View.GONE);
            wwwText.setVisibility(View.GONE);
        }


        www.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    String url = place.getUrl();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Log.e("com.talnomex.conference", "Error", e);
                }
            }
        });

        email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    
                    // EXTRA_EMAIL takes a String array of recipients, so the single address is
                    // wrapped in a one-element array.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{place.getEmail()});
                    emailIntent.setType("text/plain");
                    startActivity(emailIntent);
                } catch (Exception e) {
                    Log.e("com.talnomex.conference", "Error", e);
                }
            }
        });

        phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // keep only the digits and a leading plus for the dial URI
                    String number = "";
                    // Example: "+48 (12) 345-67" becomes "+481234567". A leading plus is kept; every
                    // other non-digit is dropped.
                    for (int i = 0; i < place.getPhone().length(); i++) {
                        // Leading means before any kept character, so " +48" keeps its plus after
                        // the space is dropped, while the second plus in "++48" is dropped.
                        if (Character.isDigit(place.getPhone().charAt(i))
                                || (number.length() == 0 && place.getPhone().charAt(i) == '+')) {
                            number += place.getPhone().charAt(i);
                        }
                    }
                    System.err.println(number);

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    intent.setData(Uri.parse("tel:" + number.trim()));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("com.talnomex.conference", "Error", e);
                }
            }
        });
        openInMaps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // On extra-large screens the place goes to the hosting activity's
                // setPlaceMapFragment, so that activity must be a MainActivity or the cast fails.
                // Otherwise PlaceMapActivity is started with the place as the "place" extra.
                if(Util.isIfXlarge()){
                    ((MainActivity)getActivity()).setPlaceMapFragment(place);
                }else{
                    Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
                    intent.putExtra("place",place);
                    getActivity().startActivity(intent);
                }
            }
        });

        // A timestamp of zero or less means no image is requested, and the image view is hidden.
        if(place.getTimestamp()>0){
        // the image URL needs the laid-out width, so wait for the first layout pass
        image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The requested height is a fixed 180 dp converted to pixels. At density 2.0 that
                // is 360, so a 720-pixel-wide view for place 5 asks for "5/720x360.jpg" under
                // STATIC_PLACE.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getActivity().getResources().getDisplayMetrics());
                final String url = Customization.STATIC_PLACE + place.getId()+"/"+ image.getWidth()+"x"+px+".jpg";

                // The view stays hidden until the loader reports a real image; a result that is
                // only the placeholder keeps it gone.
                image.setVisibility(View.GONE);

                ImageManager imgManager = ImageManager.getInstance();
                imgManager.getImage(image, url, 0, BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.common_plus_signin_btn_text_light_normal),false, new ImageManager.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(boolean isPlaceholder) {
                        Log.d("IMAG", "loaded");
                        if (!isPlaceholder ) {
                            image.setVisibility(View.VISIBLE);
                        }
                    }

                });

                // The listener removes itself after the first call, so the image is requested once
                // rather than on every later layout pass. The removal method was renamed in Jelly
                // Bean, which is why the version is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }


            }
        });
        }else{
            image.setVisibility(View.GONE);
        }
    }

}
