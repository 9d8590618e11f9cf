package com.prisalor.layout.views.map;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the map of check-in locations: the map renderer is not rebuilt, so each point is
 * listed by its name and coordinates.
 */
public class LocationView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The three extras are read as parallel lists: index i of each one describes the same
		// point.
		final List<String> latitudes = getIntent().getStringArrayListExtra("latitudes");
		final List<String> longitudes = getIntent().getStringArrayListExtra("longitudes");
		final List<String> names = getIntent().getStringArrayListExtra("ocations_name");
		final List<String> rows = new ArrayList<String>();
		// Rows follow names. Every extra must be present, and latitudes and longitudes must be at
		// least as long as names, or this throws.
		for (int i = 0; i < names.size(); i++) {
			rows.add(names.get(i) + ": " + latitudes.get(i) + ", " + longitudes.get(i));
		}
		final ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(listView);
	}
}
