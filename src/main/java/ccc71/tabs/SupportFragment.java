/*
 * Support tab that wires the buttons of its layout to actions: a version screen, a support task,
 * an in-app screen found by class name, a system log capture to a file, a rating link, and an
 * online help search sent when Enter is typed. setupViews finds every view by id in contentView,
 * so it runs after inflation, and BaseTabFragment runs it again after each configuration change.
 * The static SupportPrefs.debugProcess, set by the log capture, decides whether the debug button
 * is offered.
 */
package ccc71.tabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import ccc71.at.activities.at_version;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.SupportPrefs;
import ccc71.pmw2.R;
import app.billing.AppUtils;
import app.billing.ProcessLauncher;
import ccc71.utils.android.PriorityThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SupportFragment extends BaseTabFragment {
	@Override
	protected final int getLayoutId() {
		// Both layouts must hold every id that setupViews looks up, or attaching a listener to the
		// missing view throws.
		if (at_application.isHoloTheme())
			return R.layout.at_easy_tabs_support_holo;
		else 
			return R.layout.at_easy_tabs_support;
	}
	@Override
	protected final void setupViews() {
        //About
        contentView.findViewById(R.id.button_version).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent version_screen = new Intent(getAppContext(), at_version.class);
                version_screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(version_screen);
            }
        });

        //Support
        contentView.findViewById(R.id.button_support).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getActivity();
                // The activity is passed both as context and as a second argument, with the
                // preparing text, then the task is started through execute2.
                SupportPrefs.AsyncSupport support = new SupportPrefs.AsyncSupport(context, context.getString(R.string.text_preparing), context);
                support.execute2();
            }
        });

        //In-app
        contentView.findViewById(R.id.button_inapp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The class is looked up by name at run time; if the build lacks it, the error
                    // is only logged and no screen opens.
                    Intent purchaseIntent = new Intent(getAppContext(), Class.forName("ccc71.admob.full_screen_ads"));
                    purchaseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(purchaseIntent);
                } catch (ClassNotFoundException cfne) {
                    Log.e("android_tuner", "Failed to open in-app screen");
                }
            }
        });

        //Debug
        View debugButton = contentView.findViewById(R.id.button_debug);
        // Because debugProcess is static, it outlives this view; once a capture has started,
        // rebuilding the views after a configuration change keeps the button hidden.
        if (SupportPrefs.debugProcess != null)
            debugButton.setVisibility(View.GONE);
        else {
            debugButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    new PriorityThread() {
                        @Override
                        public void run() {
                            OutputStream os = null;
                            try {
                                final String debugFileName = AppPrefs.getAppFolder(getAppContext()) + "/support/debug.txt";
                                Log.w("android_tuner", "Preparing debug process");
                                // This first logcat call, given the app's own pid with -P, must
                                // finish before the capture starts.
                                ProcessLauncher.exec2(AppUtils.findBinary("logcat") + " -P '" + Process.myPid() + "'").waitForExit();

                                // The process is kept in the static field so other code and the
                                // visibility check in setupViews can see it.
                                SupportPrefs.debugProcess = ProcessLauncher.exec2(AppUtils.findBinary("logcat") + " -v time");
                                Log.w("android_tuner", "Started debug process " + SupportPrefs.debugProcess);
                                
                                InputStream stdout = SupportPrefs.debugProcess.stdout;
                                int bytesRead = 0;
                                byte[] buffer = new byte[1024];
                                // The support folder is created first; otherwise opening the file
                                // fails with an IOException that the catch below only logs.
                                new File(debugFileName).getParentFile().mkdirs();
                                os = new FileOutputStream(debugFileName);
                                // Copies in 1024-byte chunks until read returns -1, which happens
                                // only when logcat's output closes, so this thread stays busy for
                                // as long as the capture runs.
                                while ((bytesRead = stdout.read(buffer)) >= 0)
                                    os.write(buffer, 0, bytesRead);
                                stdout.close();
                                Log.w("android_tuner", "Ended debug process " + SupportPrefs.debugProcess);
                            } catch (IOException e) {
                                Log.e("android_tuner", "Failed to start debug process " + SupportPrefs.debugProcess, e);
                            } finally {
                            	if (os != null) {
                            		try {
										os.close();
									} catch (IOException igonred) {}                            		
                            	}
                            }
                        }
                    };
                    // The button is hidden on the click itself rather than inside run, so a second
                    // tap cannot start another capture.
                    contentView.findViewById(R.id.button_debug).setVisibility(View.GONE);
                }
            });
        }

        //Rate
        contentView.findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Rate our app
                String appUrl = getResources().getString(R.string.text_rate_app_url);
                AppUtils.openUrl(getAppContext(), appUrl);
            }
        });

        // Online help
        final EditText searchText = (EditText) contentView.findViewById(R.id.search_online_help);
        searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // A trailing newline means Enter was pressed: for "wifi\n" the box is cleared and
                // "wifi" is encoded into the search address. Clearing fires this callback again,
                // but with empty text, so nothing repeats.
                if (query.endsWith("\n")) {
                    s.clear();
                    String url = "http://www.help.example/android/?q=search/node/" + Uri.encode(query.replace("\n", "")) + "#main-content-area";
                    AppUtils.openUrl(getAppContext(), url);
                }
            }
        });

	}
	
}
