/*
 * Wraps RecyclerView so that leaving the window swaps in a null adapter and lets go of the old
 * one.
 */
package com.lorririx.goodapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views as the adapter is dropped.
		swapAdapter(null, true);
	}
}
