package com.dordenix.aether.plugin.consent;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordenix.aether.R;

/**
 * This is the host activity for the consent dialog
 */
public class ConsentActivity extends AppCompatActivity {

	// AppCompatActivity implementation ============================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ConsentActivity exists only to host the dialog, and it finishes once the dialog goes
		// away.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consent_activity);

		FragmentManager fm = getSupportFragmentManager();
		// Registered before the checks below, so a dialog restored with the activity also ends
		// it. Any detached fragment ends this activity, not only the dialog. The callback removes
		// itself, so it fires only once.
		fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
				super.onFragmentDetached(fm, f);

				ConsentActivity.this.finish();
				fm.unregisterFragmentLifecycleCallbacks(this);
			}
		}, false);

		// Check if the dialog is already showing
		Fragment oldFragment = fm.findFragmentByTag(ConsentDialog.class.getName());
		if (oldFragment != null) {
			//Dialog is restored and showing: don't show another
			return;
		}

		// Check if it's safe to show a fragment
		try {
			// Showing after the state is saved would make the fragment commit throw
			// IllegalStateException, so the dialog is skipped here.
			if (fm.isStateSaved())
				return;
		} catch (NoSuchMethodError e) {
			// Older fragment library without isStateSaved(): show anyway
		}

		// Show the fragment
		DialogFragment dialog = new ConsentDialog();
		dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogPopup);
		dialog.show(fm, ConsentDialog.class.getName());
	}
}
