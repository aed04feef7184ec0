/*
 * Shows a list of screen titles and, on a tap, starts the activity whose class name sits at the
 * same position in a second string array.
 */
package com.alneza.zik;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one tapped. The screens
 * name it in R.array.activity_000_classes, so their Up arrow returns here.
 */
public class HomeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The two arrays must share order and length: position 2 opens the third class name, and a
        // shorter class array throws ArrayIndexOutOfBoundsException.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_classes)[position]));
    }
}
