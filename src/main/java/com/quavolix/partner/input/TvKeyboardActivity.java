/*
 * Screen with one text field that opens the in-app keyboard, and a row of picks built from
 * downloaded lines. onCreate loads the layout, prepares keyboard support, binds the field and
 * gives the two buttons KeyboardClickListener modes 0 and 1. lines is filled from outside, and
 * refreshKeys turns it into buttons.
 */
package com.quavolix.partner.input;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavolix.partner.R;

import java.util.ArrayList;

import app.album.ClickHandler;
import input.KeyboardSupport;
import input.InputHelper;
import input.KeyboardClickListener;

/**
 * A web address typed with the in-app keyboard; "下载" fetches it and lists its lines, and picking
 * a line puts it in the field.
 */
public class TvKeyboardActivity extends AppCompatActivity {
    public EditText previewView;
    public TextView hintView;
    /** Lines of the last download, shown as picks. */
    public final ArrayList<String> lines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_keyboard);
        // Must run before the field is bound: it records the application context and starts the
        // pinyin dictionary load once.
        KeyboardSupport.apply(this);
        previewView = findViewById(R.id.preview_view);
        hintView = findViewById(R.id.hint_view);
        InputHelper.setupEditText(previewView);
        findViewById(R.id.button_download).setOnClickListener(new KeyboardClickListener(this, 0));
        findViewById(R.id.button_clear_preview).setOnClickListener(new KeyboardClickListener(this, 1));
    }

    /** Rebuilds the picks from lines. */
    public void refreshKeys() {
        LinearLayout list = findViewById(R.id.suggestion_list);
        // Old picks are removed first, so repeated refreshes do not pile up; an empty lines leaves
        // the list blank.
        list.removeAllViews();
        for (String line : lines) {
            TextView item = KeyboardSupport.makeButton(this, line, 0, false, -1);
            item.setOnClickListener(new ClickHandler(3, this, line));
            list.addView(item);
        }
    }
}
