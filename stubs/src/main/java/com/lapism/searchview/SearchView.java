// A stand-in for the lapism SearchView library's SearchView, written from this app's calls: a hidden bar with a
// navigation icon and a text field; open() shows it, the navigation icon closes it, and the text is reported
// through OnQueryTextListener.
package com.lapism.searchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnOpenCloseListener {
        void onOpen();

        void onClose();
    }

    private final ImageView navigationView;
    private final EditText editText;
    private OnQueryTextListener onQueryTextListener;
    private OnOpenCloseListener onOpenCloseListener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setVisibility(GONE);

        navigationView = new ImageView(context);
        navigationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        addView(navigationView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return onQueryTextListener != null
                        && onQueryTextListener.onQueryTextSubmit(v.getText().toString());
            }
        });
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setNavigationIcon(int resource) {
        navigationView.setImageResource(resource);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnOpenCloseListener(OnOpenCloseListener listener) {
        onOpenCloseListener = listener;
    }

    /** Shows the bar and focuses the text field; the stand-in draws no animation. */
    public void open(boolean animate) {
        setVisibility(VISIBLE);
        editText.requestFocus();
        if (onOpenCloseListener != null) {
            onOpenCloseListener.onOpen();
        }
    }

    /** Sets the query, which is reported as a change; the app never submits it, so submit is not acted on. */
    public void setQuery(CharSequence query, boolean submit) {
        editText.setText(query);
    }

    /** Clears the query (reported as a change to ""), hides the bar and the keyboard. */
    private void close() {
        editText.setText("");
        setVisibility(GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (onOpenCloseListener != null) {
            onOpenCloseListener.onClose();
        }
    }
}
