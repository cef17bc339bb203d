/*
 * Shows a themed confirmation dialog with an OK, a Cancel and a Settings button, whose visibility
 * and labels are chosen in the constructors and applied once the layout is inflated in onCreate.
 * View fields are bound only inside onCreate, which Dialog runs on the first show(), so every
 * setter must be called after show(). The static helpers follow that order: they build, show,
 * relabel, and then replace the OK listener with one that opens WelcomeActivity and finishes the
 * calling Activity. Until a caller replaces them, both OK and Cancel simply dismiss the dialog.
 */
package com.jalvito.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.wifinow.R;

/**
 * The constructor arguments act as initial state, which onCreate copies into the views; the
 * setters act on the live views afterwards.
 */
public class WarningDialog extends Dialog {
    /**
     * Assigned only by the first two constructors; the third leaves it null.
     */
    Context con;
    TextView titleTextView;
    TextView infoTextView;
    Button okButton;
    Button cancelButton;
    Button settingsButton;
    /**
     * Label fields are read once, in onCreate. Changing a label after that goes through
     * setOkButtonText or setCancelButtonText.
     */
    String cancelButtonText;
    String okButtonText;
    String infoText;

    /**
     * These flags default to true, but every constructor overwrites all three. The first two
     * constructors always hide the Settings button.
     */
    boolean okButtonVisible = true;
    boolean cancelButtonVisible = true;
    boolean settingsButtonVisible = true;

    public WarningDialog(Context context, String infoText, boolean okButtonVisible, boolean cancelButtonVisible) {
        super(context, R.style.CustomDialogTheme);

        con = context;

        this.okButtonVisible = okButtonVisible;
        this.cancelButtonVisible = cancelButtonVisible;
        this.settingsButtonVisible = false;
        this.infoText = infoText;

        // Default labels come from resources, so they follow the device locale.
        cancelButtonText = context.getResources().getString(com.talnomex.vr.R.string.attendee);
        okButtonText = context.getResources().getString(com.talnomex.vr.R.string.question_count_one);
    }

    public WarningDialog(Context context, String infoText, boolean okButtonVisible, boolean cancelButtonVisible, String okButtonText, String cancelButtonText) {
        super(context, R.style.CustomDialogTheme);

        con = context;

        this.okButtonVisible = okButtonVisible;
        this.cancelButtonVisible = cancelButtonVisible;
        this.settingsButtonVisible = false;
        this.infoText = infoText;

        // A null label falls back to the same resource default as the first constructor, so
        // callers can override one label and pass null for the other.
        if (cancelButtonText != null) {
            this.cancelButtonText = cancelButtonText;
        } else {
            this.cancelButtonText = context.getResources().getString(com.talnomex.vr.R.string.attendee);
        }

        if (okButtonText != null) {
            this.okButtonText = okButtonText;
        } else {
            this.okButtonText = context.getResources().getString(com.talnomex.vr.R.string.question_count_one);
        }
    }

    /**
     * The only constructor that can show the Settings button. It assigns no labels, so the label
     * fields keep whatever value they hold when onCreate applies them.
     */
    public WarningDialog(Context context, String infoText, boolean okButtonVisible, boolean cancelButtonVisible, boolean settingsButtonVisible) {
        super(context, R.style.CustomDialogTheme);

        this.okButtonVisible = okButtonVisible;
        this.cancelButtonVisible = cancelButtonVisible;
        this.settingsButtonVisible = settingsButtonVisible;
        this.infoText = infoText;
    }

    /**
     * Requires con to be an Activity, because the OK handler casts it to start WelcomeActivity and
     * finish the current screen. A plain Context throws ClassCastException on click.
     */
    public static void initLoginDialog(final Context con) {
        // "LOGIN" is only the initial info text; setInfoText below replaces it once the views
        // exist.
        final WarningDialog dialog = new WarningDialog(con, "LOGIN", true, true);
        // show() must come first, because it triggers onCreate, which binds the views that the
        // setters below dereference.
        dialog.show();

        dialog.setTitle(con.getString(com.talnomex.vr.R.string.like));
        dialog.setInfoText(con.getString(com.talnomex.vr.R.string.less));
        dialog.setOkButtonText(con.getString(com.talnomex.vr.R.string.legend));
        dialog.setCancelButtonText(con.getString(com.talnomex.vr.R.string.attendee));

        // A View holds one click listener, so this replaces the default dismiss-only listener from
        // onCreate. That is why the handler dismisses the dialog itself.
        dialog.setOkButtonOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) con).startActivity(new Intent(con, WelcomeActivity.class));
                ((Activity) con).finish();
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as the one-argument version, but it forwards menuPosToSelect so WelcomeActivity
     * can learn which menu entry to select.
     */
    public static void initLoginDialog(final Context con, final int menuPosToSelect) {
        final WarningDialog dialog = new WarningDialog(con, "LOGIN", true, true);
        dialog.show();

        dialog.setTitle(con.getString(com.talnomex.vr.R.string.like));
        dialog.setInfoText(con.getString(com.talnomex.vr.R.string.less));
        dialog.setOkButtonText(con.getString(com.talnomex.vr.R.string.legend));
        dialog.setCancelButtonText(con.getString(com.talnomex.vr.R.string.attendee));
        dialog.setOkButtonOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(con, WelcomeActivity.class);
                // "pos" carries the menu position and "showBack" is always true on this path.
                // WelcomeActivity reads these extras under these exact keys.
                i.putExtra("pos", menuPosToSelect);
                i.putExtra("showBack", true);
                ((Activity) con).startActivity(i);
                ((Activity) con).finish();
                dialog.dismiss();
            }
        });
    }

    /**
     * Built with OK hidden and Cancel visible, and the Cancel button is relabelled "OK", so the
     * visible button only dismisses the dialog.
     */
    public static void accessDialog(final Context con, final int menuPosToSelect) {
        final WarningDialog dialog = new WarningDialog(con, "LOGIN", false, true);
        dialog.show();

        dialog.setTitle("");
        dialog.setInfoText("You don\ufffdt have access to networking features");
        dialog.setCancelButtonText("OK");
        dialog.setOkButtonOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(con, WelcomeActivity.class);
                i.putExtra("pos", menuPosToSelect);
                i.putExtra("showBack", true);
                ((Activity) con).startActivity(i);
                ((Activity) con).finish();
                dialog.dismiss();
            }
        });
    }

    /**
     * Any exception from Dialog.show() is discarded. If showing fails, onCreate does not run and
     * the view fields stay null, so later setter calls depend on the show having succeeded.
     */
    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout containing those ids, and each cast
        // assumes the found view has that type.
        setContentView(com.talnomex.vr.R.layout.second_activity);

        titleTextView = (TextView) findViewById(com.talnomex.vr.R.id.end_padder);
        infoTextView = (TextView) findViewById(com.talnomex.vr.R.id.webView);
        okButton = (Button) findViewById(com.talnomex.vr.R.id.pin1);
        cancelButton = (Button) findViewById(com.talnomex.vr.R.id.pin1_ll);
        settingsButton = (Button) findViewById(com.talnomex.vr.R.id.rvSpeakers);

        // The flags are applied only here. Later visibility changes go through the setXVisibility
        // methods, which act on the views directly.
        if (okButtonVisible == true) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }

        if (cancelButtonVisible == true) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        if (settingsButtonVisible == true) {
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
        }

        // onCreate copies the stored texts into the views here. The title is not stored, so it is
        // set only through setTitle after show().
        infoTextView.setText(infoText);
        cancelButton.setText(cancelButtonText);
        okButton.setText(okButtonText);

        // Default handlers. Both buttons only dismiss until a caller installs its own listener
        // through the setters.
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Like every setter below, this needs onCreate to have run; before the first show() the view
     * field is still null.
     */
    public void setInfoText(String txt) {
        infoTextView.setText(txt);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setOkButtonText(String title) {
        okButton.setText(title);
    }

    public void setCancelButtonText(String title) {
        cancelButton.setText(title);
    }

    public void setSettingsButtonText(String title) {
        settingsButton.setText(title);
    }

    public void setOkButtonVisibility(boolean visibility) {
        if (visibility == false) {
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setVisibility(View.VISIBLE);
        }
    }

    public void setCancelButtonVisibility(boolean visibility) {
        if (visibility == false) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    public void setSettingsButtonVisibility(boolean visibility) {
        if (visibility == false) {
            settingsButton.setVisibility(View.GONE);
        } else {
            settingsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the default dismiss handler, so the new listener must call dismiss() itself if the
     * dialog should close.
     */
    public void setOkButtonOnClickListener(View.OnClickListener okButtonOnClickListener) {
        okButton.setOnClickListener(okButtonOnClickListener);
    }

    public void setCancelButtonOnClickListener(View.OnClickListener cancelButtonOnClickListener) {
        cancelButton.setOnClickListener(cancelButtonOnClickListener);
    }

    public void setSettingsButtonOnClickListener(View.OnClickListener settingsButtonOnClickListener) {
        settingsButton.setOnClickListener(settingsButtonOnClickListener);
    }
}
