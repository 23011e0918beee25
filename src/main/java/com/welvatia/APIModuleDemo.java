/*
 * Shows a full-screen loading overlay with a spinning image when the script calls startAnimating,
 * and takes it away on stopAnimating. insertView inflates the layout by resource name, starts an
 * endlessly repeating linear animation on its loading image, and inserts the overlay into the
 * current window; rootview holds that one overlay between the start and stop calls.
 */
package com.welvatia;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class APIModuleDemo extends UZModule {

	private View rootview = null;
	private ImageView loading = null;
	private ImageView loopPlayback = null;
	private AnimationDrawable loopDrawable;
	RelativeLayout.LayoutParams rlp;
	public APIModuleDemo(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_startAnimating(UZModuleContext moduleContext){
		insertView(moduleContext);
	}

	public void jsmethod_stopAnimating(UZModuleContext moduleContext){
		removeView();
	}


	private void insertView(UZModuleContext uzModuleContext) {
		// Removes any overlay already shown, so a repeated start does not stack a second one.
		if(rootview != null){
			removeView();
		}
		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		int LayoutId = UZResourcesIDFinder.getResLayoutID("view_loading_dialog");
		rootview = createItemRootView(null,LayoutId);
		// Setting even a null listener marks the view clickable, so taps on the overlay don't
		// reach the views beneath it.
		rootview.setOnClickListener(null);
		insertViewToCurWindow(rootview, rlp);
	}
	private View createItemRootView(ViewGroup parentView, int layout) {
		// Passing a null parent inflates the layout as a detached view.
		View rootView = View.inflate(getContext(), layout, parentView);

		loading = rootView.findViewById(UZResourcesIDFinder.getResIdID("loading"));

		Animation antv = AnimationUtils.loadAnimation(mContext,UZResourcesIDFinder.getResAnimID("loading_progressbar"));
		//匀速转动
		LinearInterpolator lin = new LinearInterpolator();
		antv.setInterpolator(lin);
		// The spinner turns until the view is removed.
		antv.setRepeatCount(Animation.INFINITE);
		loading.startAnimation(antv);

		return rootView;
	}
	private void removeView() {
		removeViewFromCurWindow(rootview);
	}
}
