/*
 * Builds a plain ListView whose rows are the titles in SCREENS, in order, and starts the activity
 * class of the tapped row. A row's list position and its SCREENS index are the same number.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by title and opens the chosen one.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /** Each screen with its title, one a line. */
    static final Object[][] SCREENS = {
            {Audio358622.class, R.string.Audio358622_activity_title},
            {Audio358623.class, R.string.Audio358623_activity_title},
            {Audio358624.class, R.string.Audio358624_activity_title},
            {Audio358625.class, R.string.Audio358625_activity_title},
            {Audio358626.class, R.string.Audio358626_activity_title},
            {Audio358627.class, R.string.Audio358627_activity_title},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each SCREENS row holds the activity class at index 0 and its title string id at index 1;
        // adding a screen means adding one such row.
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString((Integer) SCREENS[i][1]);
        }
        ListView list = new ListView(this);
        // simple_list_item_1 shows each title as a single line of text.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes SCREENS directly, so tapping the third row (position 2) starts
        // Audio358624.
        startActivity(new Intent(this, (Class<?>) SCREENS[position][0]));
    }
}
