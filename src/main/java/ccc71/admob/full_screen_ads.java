/*
 * Shows a full-screen promotion page with four tappable views: one opens the text_paid_url
 * address, one starts the removeAdsKey purchase, and two open store listings. The purchase view
 * stays visible only when PurchaseManager setup has completed and that item is not yet owned. A
 * purchase started here is kept in adSession until onActivityResult passes the result to
 * PurchaseManager, closes the page if the item is now owned, and disposes the session. onDestroy
 * disposes any session still open.
 */
package ccc71.admob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ccc71.base3.BaseActivity;
import ccc71.billing.AdSession;
import ccc71.pmw2.R;
import app.support.PurchaseManager;
import app.billing.AppUtils;

public class full_screen_ads extends Activity {

	/**
	 * Purchase session from the latest tap on the purchase view; null when no purchase is pending,
	 * so onActivityResult ignores results that arrive without one.
	 */
	private AdSession adSession;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bmw_pmw_ads);
		findViewById(R.id.bmw_export_ad1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openUrl(getApplicationContext(), getString(R.string.text_paid_url));
			}
		});
		View ad = findViewById(R.id.bmw_export_ad2);
		ad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adSession = PurchaseManager.purchase(full_screen_ads.this, BaseActivity.removeAdsKey);
			}
		});
		if (!PurchaseManager.setupComplete || PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey)) {
			ad.setVisibility(View.GONE);
		}

		findViewById(R.id.bmw_export_ad3).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.openUrl(getApplicationContext(), "market://details?id=ccc71.bmw.pro");
			}
		});

		findViewById(R.id.bmw_export_ad4).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.openUrl(getApplicationContext(), "market://details?id=ccc71.at");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (adSession != null) {
			PurchaseManager.handleActivityResult(adSession, requestCode, resultCode, data);
			if (PurchaseManager.isPurchased(this, BaseActivity.removeAdsKey)) {
				finish();
			}

			adSession.dispose();
			adSession = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (adSession != null) {
			adSession.dispose();
			adSession = null;
		}
		super.onDestroy();
	}


}
