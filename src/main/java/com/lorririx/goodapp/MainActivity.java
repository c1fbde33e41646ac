/*
 * Builds its list in code, with no layout file: the title strings are resolved into an adapter,
 * and a tap opens the activity class at the same position. Because the tap position indexes
 * SCREENS directly, the two arrays must stay in the same order.
 */
package com.lorririx.goodapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: lists the audio screens by their titles and opens the chosen one
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * SCREENS and TITLES are parallel arrays, so a new screen needs an entry in both at the same
	 * index, or a title opens the wrong screen.
	 */
	private static final Class<?>[] SCREENS = { Audio286070.class, Audio286071.class, Audio286073.class, Audio286074.class,
			Audio286075.class, Audio286077.class };
	private static final int[] TITLES = { R.string.Audio286070_activity_title, R.string.Audio286071_activity_title,
			R.string.Audio286073_activity_title, R.string.Audio286074_activity_title, R.string.Audio286075_activity_title,
			R.string.Audio286077_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		// Gives the list the framework's list id, so the view has an id under which its state can
		// be saved.
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
