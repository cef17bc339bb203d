/*
 * Fills a grid of gallery images; each square cell shows a picture with a round vote badge whose
 * colour and size step up with the vote count. getView inflates a cell once and keeps its views in
 * a GalleryViewHolder stored as the tag, then populate fills the cell after its image view has
 * been laid out. The adapter reads its items from mylist rather than from the list handed to
 * ArrayAdapter, so setList only swaps that field and redraws.
 */
package com.talnomex.conference.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.talnomex.conference.App;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.vr.R;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter<GalleryItem> {
	private Activity activity;
	/**
	 * Backing list for getCount and getItem; the constructors and setList assign it.
	 */
	ArrayList<GalleryItem> mylist;
	
	Bitmap placeholder;

	GridView grid;
	
	public GalleryAdapter(GridView grid,Activity activity, ArrayList<GalleryItem> _mylist) {
		super(activity, R.layout.feedback_question_open_row, _mylist);
		this.activity = activity;
mylist = _mylist;
this.grid = grid;
		
	}

	public GalleryAdapter(GridView grid,Activity activity) {
		super(activity,  R.layout.feedback_question_open_row, new ArrayList<GalleryItem>());
		this.activity = activity;
		this.mylist = new ArrayList<GalleryItem>();
		this.grid = grid;
}


	public void setList(ArrayList<GalleryItem> _mylist) {
		
		mylist = _mylist;
		notifyDataSetChanged();
	}
	public ArrayList<GalleryItem> getList() {
		
	
		return mylist;
	}
	@Override
	public int getCount() {
		return mylist.size();
	}

	@Override
	public GalleryItem getItem(int pos) {
		return mylist.get(pos);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Views are inflated only for a new cell; a recycled cell gets its holder back from its
		// tag.
		GalleryItem product = getItem(position);
		GalleryViewHolder holder;

		if (view == null) {

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			view = vi.inflate(R.layout.feedback_question_open_row, parent, false);

			holder = new GalleryViewHolder();
			holder.main = view;
			holder.img = (ImageView) view.findViewById(R.id.action_bar_root);
			holder.progress = (ProgressBar) view.findViewById(R.id.element_private_message_author);
			holder.votes = (TextView) view.findViewById(R.id.element_private_message_time);
			holder.votesLayout = (LinearLayout) view.findViewById(R.id.element_private_message_text);
			
			view.setTag(holder);

		}
		else {
			holder = (GalleryViewHolder)view.getTag();
		}
		

		holder.populate(product);
		
		return view;
	}



	
	class  GalleryViewHolder{
		

		public LinearLayout votesLayout;
		public TextView votes;
		public View main;
		public ImageView img;
		public ProgressBar progress;
		
		void populate(final GalleryItem p) {
			
			// The work runs in a posted Runnable so that img has a measured width, which sets both
			// the cell's height and the requested image size.
			img.post(new Runnable() {
				public void run() {
			
					// Layout has not been measured yet
					if (img.getWidth() == 0) {
						return;
						
					}	
		// Making the height equal to the width keeps each cell square.
		img.getLayoutParams().height = img.getWidth();
		progress.setVisibility(View.VISIBLE);
		img.requestLayout();
		
	// A black square the size of the image serves as the background and as the loader's
	// placeholder until the real image arrives.
	Bitmap placeholder = Bitmap.createBitmap(img.getWidth(), img.getWidth(),
				Bitmap.Config.RGB_565);
		
		Canvas canvasAvatar = new Canvas(placeholder);
		canvasAvatar.drawColor(Color.BLACK);
		
		BitmapDrawable bd = new BitmapDrawable(placeholder);
		 main.setBackground(bd);
		 
		img.setBackground(new BitmapDrawable(placeholder));
		
		
		votes.setText(""+p.votes);
		
		ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
		// Badges come in three tiers. Up to 20 votes uses the action bar colour at 40dp, 21 to 50
		// votes a fixed colour at 50dp, and more than 50 another fixed colour at 60dp. For
		// example, 35 votes gives the 50dp badge.
		if (p.votes <= 20 ){
			mDrawable.getPaint().setColor( Color.parseColor(Customization.getActionbarBackground()));
			votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(40, App.getContext());
			votesLayout.getLayoutParams().height= (int) Calculation.convertDpToPixel(40, App.getContext());
			
		}
		else if (p.votes <= 50 ){
			mDrawable.getPaint().setColor( Color.parseColor("#790A9A"));
			votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(50, App.getContext());
			votesLayout.getLayoutParams().height= (int) Calculation.convertDpToPixel(50, App.getContext());
			
		}
		else {

			mDrawable.getPaint().setColor( Color.parseColor("#20890B"));
			votesLayout.getLayoutParams().width = (int) Calculation.convertDpToPixel(55+5, App.getContext());
			votesLayout.getLayoutParams().height= (int) Calculation.convertDpToPixel(55+5, App.getContext());
		}
		mDrawable.getPaint().setStyle(Paint.Style.FILL);
		mDrawable.getPaint().setAntiAlias(true);
		
		votesLayout.setBackground(mDrawable);
		
		
		// The image URL ends with the image name and the cell width in pixels, so each cell width
		// requests its own image.
		String urlImg =  "http://img.example/"+p.image+"-"+img.getWidth();
		
	
		// The progress bar is hidden only once the real image, not the placeholder, has been
		// shown.
		ImageManager.getInstance().getImageNotCancel(activity,img,urlImg,
				0, 
				placeholder,
				false,
				new ImageManager.OnImageLoadedListener() {
					
					@Override
					public void onImageLoaded(boolean isPlaceHolder) {
						if (!isPlaceHolder) 
						{
						
							progress.setVisibility(View.GONE);
							
						}
					}
				});
		
			} });
		}

	}
	
	
}
