/*
 * Asks the user to whitelist the app from doze: OK requests the whitelist and closes the screen,
 * while any other click shows a warning dialog and closes once it is answered.
 */
package ccc71.at.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ccc71.at.AtConstants;
import ccc71.colorpicker.YesNoDialog;
import ccc71.pmw2.R;
import app.billing.AppUtils;
import ccc71.ui.SingleFragmentActivity;

public class at_request_doze_whitelist extends SingleFragmentActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        darkTheme = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_request_doze_whitelist);
        setTitle(R.string.app_name);

        View okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);

        findViewById(R.id.button_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_ok) {
            Log.w("android_tuner", "DOZED AND KEEP ASKING AND SERVICES NEEDED AND USER CLICKED OK...");
            AppUtils.requestDozeWhitelist(getApplicationContext());
            finish();
        } else {
            // Any click that is not OK, including the cancel button, lands here; the dialog gets
            // dozeCancel - 1, and the activity finishes whatever the answer.
            new YesNoDialog(at_request_doze_whitelist.this, AtConstants.AppState.dozeCancel - 1, R.string.warning_dozed_app_cancel,
                    new YesNoDialog.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            finish();
                        }
                    }, false, true);
        }
	}
}
