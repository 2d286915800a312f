/*
 * Shows a consent dialog that cannot be cancelled, editing a ConsentPrefs copy that is saved only
 * when accept or decline is pressed. The radio group sets analytics. The button pressed sets
 * targeted ads and marks the dialog as shown, then the static listener list is notified and the
 * dialog closes. That list is shared by all dialogs and by ConsentServiceImpl, which forwards
 * registration to it.
 */
package com.dordenix.aether.plugin.consent;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.dordenix.aether.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the main consent dialog fragment
 */
public class ConsentDialog extends AppCompatDialogFragment {

	/**
	 * Loaded in onCreateView, so radio changes stay in memory until a button press saves them.
	 */
	private ConsentPrefs consentPrefs;
	// ConsentDialog implementation ==============================================

	public static List<ConsentService.ConsentListener> listeners = new ArrayList<>();


	/**
	 * Calls listeners in order and drops each one that returns false. Example: with A returning
	 * true and B returning false, only A remains after one call.
	 */
	public static void invokeConsentListeners(ConsentPrefs consentPrefs) {
		//Iterate explicitly so listeners can be removed without a ConcurrentModificationException
		Iterator<ConsentService.ConsentListener> consentListenerIter = listeners.iterator();
		while( consentListenerIter.hasNext() ) {
			if( !consentListenerIter.next().onConsent(consentPrefs) ) {
				consentListenerIter.remove();
			}
		}
	}

	/**
	 * There is no duplicate check, so a listener added twice is called twice.
	 */
	public static void registerConsentListener(ConsentService.ConsentListener listener) {
		listeners.add(listener);
	}

	public static void unregisterConsentListener(ConsentService.ConsentListener listener) {
		listeners.remove(listener);
	}

	// DialogFragment implementation ==============================================

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Back presses and outside taps do nothing, so the dialog closes only through the two
		// buttons, and both of them save a choice.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Build the view
		View view = inflater.inflate(R.layout.consent_dialog, container, false);
		// Get a copy of the dialog's backing data
		consentPrefs = new ConsentPrefs(getContext());

		//Replace the URL spans of label3 with links that open MoreInfoActivity
		final TextView label3 = view.findViewById(R.id.consent_dlg_label3);
		final CharSequence label3Text = label3.getText();
		final SpannableStringBuilder spannable = new SpannableStringBuilder(label3Text);
		// Each URLSpan in the whole text is replaced by a ClickableSpan with the same range and
		// flags. The link text stays the same, but a tap opens MoreInfoActivity instead of the
		// URL.
		URLSpan[] spans = spannable.getSpans(0, label3Text.length(), URLSpan.class);
		for(@NonNull URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			int flags = spannable.getSpanFlags(span);
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(@NonNull View view) {
					// Skipped once the fragment is detached and has no context.
					if (getContext() != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(getContext(), MoreInfoActivity.class);
						startActivity(intent);
					}
				}
			}, start, end, flags);

			// Leaves a single clickable span on the range.
			spannable.removeSpan(span);
		}

		label3.setText(spannable);
		label3.setMovementMethod(LinkMovementMethod.getInstance());

		//Configure analytics radio group
		final RadioGroup statGroup = view.findViewById(R.id.consent_stat_group);
		// If the layout has no radio group, the stored analytics value is kept.
		if(statGroup != null) {
			if (consentPrefs.getAnalyticsAllowed()) {
				statGroup.check(R.id.consent_stat_agree);
			} else {
				statGroup.check(R.id.consent_stat_decline);
			}

			statGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.consent_stat_agree) {
						consentPrefs.setAnalyticsAllowed(true);
					} else {
						consentPrefs.setAnalyticsAllowed(false);
					}
				}
			});
		}

		//Hook buttons
		Button acceptButton = view.findViewById(R.id.consent_dlg_accept_btn);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves before notifying, so listeners that read storage see the new values.
				consentPrefs.setTargetedAdsAllowed(true);
				consentPrefs.setGDPRDialogShown(true);
				consentPrefs.apply();

				invokeConsentListeners(consentPrefs);
				dismiss();
			}
		});

		Button declineButton = view.findViewById(R.id.consent_dlg_decline_btn);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining also marks the dialog as shown, so showConsentDialog(true) will not
				// reopen it.
				consentPrefs.setTargetedAdsAllowed(false);
				consentPrefs.setGDPRDialogShown(true);
				consentPrefs.apply();

				invokeConsentListeners(consentPrefs);
				dismiss();
			}
		});

		//All done
		return view;
	}
}
