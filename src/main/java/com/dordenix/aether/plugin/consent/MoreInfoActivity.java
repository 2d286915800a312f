package com.dordenix.aether.plugin.consent;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dordenix.aether.R;

/**
 * Details page opened from the links in the consent dialog's label3. Back closes it and returns to
 * the dialog.
 */
public class MoreInfoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		setContentView(R.layout.activity_more_info);

		// Linkify the privacy policy link
		TextView tv = findViewById(R.id.moreinfo_privacypolicy);
		// Each text view is optional in the layout, and a missing id is skipped.
		// LinkMovementMethod makes the link spans in the layout text respond to taps.
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the appsflyer link
		tv = findViewById(R.id.moreinfo_appsflyer);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the flurry policy link
		tv = findViewById(R.id.moreinfo_flurry);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the admob policy link
		tv = findViewById(R.id.moreinfo_admob);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the applovin policy link
		tv = findViewById(R.id.moreinfo_applovin);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the chartboost.com policy link
		tv = findViewById(R.id.moreinfo_chartboost);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the facebook.com policy link
		tv = findViewById(R.id.moreinfo_fb);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the flurry.com policy link
		tv = findViewById(R.id.moreinfo_flurry);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the ironsource.com policy link
		tv = findViewById(R.id.moreinfo_ironsrc);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the tapjoy.com policy link
		tv = findViewById(R.id.moreinfo_tapjoy);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the unityads.com policy link
		tv = findViewById(R.id.moreinfo_unityads);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Linkify the vungle.com policy link
		tv = findViewById(R.id.moreinfo_vungle);
		if(tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());

		Button backButton = findViewById(R.id.moreinfo_back_btn);
		if(backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Only this activity closes. The consent dialog underneath still waits for
					// accept or decline.
					finish();
				}
			});
		}
	}
}
