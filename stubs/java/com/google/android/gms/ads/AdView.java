/*
 * Stand-in for the ad service's view. The ad service is not rebuilt here: this view is an empty
 * FrameLayout that shows and fetches no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
