/*
 * Shows an ad view in a PopupWindow over a host activity, sized full screen, full width or to its
 * content. setAdView stores the view and a position name and builds the window; show places it
 * with a gravity chosen from that name, and hide and destroy dismiss it. The option flags are read
 * when the window is built, and the setters also update a window that already exists. Building,
 * showing, hiding and teardown all run through runOnUiThread.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

public class AetherBannerAd {
	private static final String LOG_TAG = "AetherBannerAd";

	private PopupWindow         mPopupWindow;

	private Activity            mParentActivity;

	private boolean             mFullScreen;
	private boolean             mFullWidth;
	private boolean             mFocusable;
	private boolean             mLightBox;

	private View                mAdView;
	private String              mPosition;

	/**
	 * Kept so that a window built later still gets the listener passed to setOnDismissListener.
	 */
	private PopupWindow.OnDismissListener mDismissListener;

	public AetherBannerAd(Activity parentActivity) {
		mFullScreen      = false;
		mFullWidth       = false;
		mFocusable       = false;
		mLightBox        = false;
		mDismissListener = null;

		mParentActivity = parentActivity;
	}

	/**
	 * Used only when full screen and light box are both on, or when setLightBox turns it on for an
	 * existing window.
	 */
	private ColorDrawable buildLightBoxDrawable() {
		return new ColorDrawable(0xcc000000);
	}

	/**
	 * The PopupWindow must be built on the UI thread, so the window may not exist yet when
	 * setAdView returns.
	 */
	private void createWindow() {
		mParentActivity.runOnUiThread(new Runnable() {
			public void run() {
				createWindowHelper();
			}
		});
	}

	/**
	 * Full screen takes precedence over full width: it fills both dimensions and uses the dialog
	 * animation with a light-box or empty background. Otherwise the width matches the parent or
	 * wraps the content, the height wraps the content, and the focusable flag goes to the
	 * constructor.
	 */
	private void createWindowHelper() {
		if (mFullScreen) {
			mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			if (mLightBox)
				mPopupWindow.setBackgroundDrawable(buildLightBoxDrawable());
			else
				mPopupWindow.setBackgroundDrawable(null);
		}
		else {
			if (mFullWidth)
				mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mFocusable);
			else
				mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, mFocusable);
		}

		mPopupWindow.getContentView().setSystemUiVisibility(mParentActivity.getWindow().getAttributes().flags);

		setPopUpWindowLayoutType(mPopupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);

		if (mDismissListener != null)
			mPopupWindow.setOnDismissListener(mDismissListener);
	}

	/**
	 * Calls PopupWindow's setWindowLayoutType by reflection; any exception is logged as a warning
	 * and the window keeps its current type.
	 */
	private static void setPopUpWindowLayoutType(PopupWindow targetPopupWindow, int layoutType){
		try{
			Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
			method.setAccessible(true);
			method.invoke(targetPopupWindow, layoutType);
		}
		catch(Exception e){
			Log.w(LOG_TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Builds the window if none exists yet. It then makes the view visible again, since hide sets
	 * it GONE, and shows it over the activity's root view.
	 */
	private void showWindow() {
		mParentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mPopupWindow == null)
					createWindowHelper();
				mAdView.setVisibility(View.VISIBLE);
				int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				// Example: topRight gives TOP|RIGHT; any name not listed keeps the bottom-centre
				// default.
				switch (mPosition) {
					case "top":
						gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
						break;
					case "topLeft":
						gravity = Gravity.TOP | Gravity.LEFT;
						break;
					case "topRight":
						gravity = Gravity.TOP | Gravity.RIGHT;
						break;
					case "bottom":
						gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						break;
					case "bottomLeft":
						gravity = Gravity.BOTTOM | Gravity.LEFT;
						break;
					case "bottomRight":
						gravity = Gravity.BOTTOM | Gravity.RIGHT;
						break;
					case "center":
						gravity = Gravity.CENTER;
						break;
				}
				mPopupWindow.showAtLocation(mParentActivity.getWindow().getDecorView().getRootView(), gravity, 0, 0);
			}
		});
	}

	/**
	 * Returns at once if no window was ever built; otherwise it dismisses a showing window and
	 * detaches the ad view from its parent ViewGroup.
	 */
	public void destroy() {
		if (mPopupWindow == null)
			return;

		mParentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mPopupWindow.isShowing())
					mPopupWindow.dismiss();
				ViewParent p = mAdView.getParent();
				if (p != null && p instanceof ViewGroup)
					((ViewGroup)p).removeView(mAdView);
			}
		});
	}

	public View getAdView() {
		return mAdView;
	}

	public void hide() {
		mParentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mAdView.setVisibility(View.GONE);
				mPopupWindow.dismiss();
			}
		});
	}

	public void setAdView(View adView, String position) {
		mAdView     = adView;
		mPosition   = position;
		createWindow();
	}

	public void setFocusable(boolean focusable) {
		mFocusable = focusable;
		if (mPopupWindow == null)
			return;
		mPopupWindow.setFocusable(focusable);
	}

	/**
	 * On an existing window this changes only the content view's layout params, not the size given
	 * to the window when it was built.
	 */
	public void setFullScreen(boolean fullScreen) {
		mFullScreen = fullScreen;
		if (mPopupWindow != null)
			if (mFullScreen)
				mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			else
				mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Same approach as setFullScreen, except that the height always wraps the content.
	 */
	public void setFullWidth(boolean fullWidth) {
		mFullWidth = fullWidth;
		if (mPopupWindow != null)
			if (mFullWidth)
				mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			else
				mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setLightBox(boolean lightBox) {
		mLightBox = lightBox;
		if (mPopupWindow != null)
			mPopupWindow.setBackgroundDrawable(mLightBox ? buildLightBoxDrawable() : null);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		mDismissListener = onDismissListener;
		if (mPopupWindow != null)
			mPopupWindow.setOnDismissListener(onDismissListener);
	}

	public void show() {
		showWindow();
	}
}
