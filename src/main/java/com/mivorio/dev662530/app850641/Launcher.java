/*
 * Builds a list screen from the class names in R.array.activity_000_classes and, on a tap,
 * resolves the name to a class in the app's package and starts it as an activity or runs it as
 * Market272359.
 */
package com.mivorio.dev662530.app850641;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The parent screen: lists the entries of R.array.activity_000_classes by title and opens the one tapped.
 */
public class Launcher extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entries = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // A title comes from the string resource named "<entry>_activity_title"; without one
            // the class name itself is shown.
            int id = getResources().getIdentifier(entries[i] + "_activity_title", "string", getPackageName());
            titles[i] = id != 0 ? getString(id) : entries[i];
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Class<?> entry;
        try {
            // A name that does not resolve to a class ignores the tap.
            entry = Class.forName(getPackageName() + "." + entries[position]);
        } catch (ClassNotFoundException e) {
            return;
        }
        // Activities are started; Market272359 is run directly; any other class is ignored.
        if (Activity.class.isAssignableFrom(entry)) {
            startActivity(new Intent(this, entry));
        } else if (entry == Market272359.class) {
            new Market272359().runIntent(this);
        }
    }
}
