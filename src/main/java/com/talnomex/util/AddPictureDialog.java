/*
 * A dialog with two buttons whose click handlers are supplied by the caller. The buttons are
 * looked up in onCreate, so both setters must be called only after the dialog has been created,
 * for example after show(). Before that the fields are null and a setter throws
 * NullPointerException.
 */
package com.talnomex.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talnomex.wifinow.R;

public class AddPictureDialog extends Dialog {

	Context context;
	Button camera, gallery;
	
	public AddPictureDialog(Context context) 
	{
		super(context,R.style.CustomDialogTheme);
		this.context=context;	
	}
	 @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	super.onCreate(savedInstanceState);

	setContentView(com.talnomex.vr.R.layout.abc_search_dropdown_item_icons_2line);
	// Set after setContentView so the window spans the full screen width and is only as tall as
	// its content.
	getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);

	camera =(Button)this.findViewById(com.talnomex.vr.R.id.SRC_ATOP);
	gallery =(Button)this.findViewById(com.talnomex.vr.R.id.SRC_IN);
	
	
	}
	 
	public void setCameraOnClickListener(View.OnClickListener onClickListener){
		camera.setOnClickListener(onClickListener);
	}

	public void setGalleryOnClickListener(View.OnClickListener onClickListener){
		gallery.setOnClickListener(onClickListener);
	}
	 
}
