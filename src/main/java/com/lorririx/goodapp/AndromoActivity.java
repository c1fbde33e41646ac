package com.lorririx.goodapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of the screens: the screen's content view, its toolbar and Up navigation to a reachable parent
public abstract class AndromoActivity extends AppCompatActivity {
	public static class ParentChecker {
		// The theme name does not change which parent can be reached.
		public boolean isReachable(Activity activity, String theme) {
			return getParentIntent(activity) != null;
		}
	}

	// The first class of getParentClassNamesArray that this app declares, or null
	private static Intent getParentIntent(Activity activity) {
		if (activity instanceof AndromoActivity) {
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			for (int i = 0; names != null && i < names.length; i++) {
				Intent intent = new Intent().setClassName(activity, names[i]);
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					return intent;
				}
			}
		}
		return null;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * The screen sets its content view here, so its views can be looked up as soon as this returns.
	 * The toolbar is the view R.id.toolbar of that content; its colour reaches the screen once the
	 * screen has built its views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	// Before the player can connect, so the mode indicators that the screen sets then stand
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	// The screens all pass false; what the flag would change is not shown.
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	// -1 means no colour.
	protected void onToolbarSwatchReady(int primary, int base) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent parent = item.getItemId() == android.R.id.home && isParentReachable() ? getParentIntent(this) : null;
		if (parent != null) {
			startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
