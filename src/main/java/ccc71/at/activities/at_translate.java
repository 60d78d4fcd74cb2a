/*
 * Shows an editor in which the user translates the app's string resources into the device locale,
 * saves the work on disk and can mail it as a strings XML file. On create, a background task
 * copies a bundled key list into the app data directory and reads a per-locale save file. It then
 * looks up each key's US-English and current-locale text and builds a display order that puts
 * untranslated keys first. TranslationAdapter holds the keys, translations and originals arrays by
 * reference, so edits made in its rows and dialog land in the arrays that onStop writes back and
 * the send menu exports. A search box scans rows in display order, wraps around, and scrolls to
 * the first match.
 */
package ccc71.at.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ccc71.at.AtConstants;
import ccc71.at.at_application;
import ccc71.at.prefs.AppPrefs;
import ccc71.colorpicker.YesNoDialog;
import ccc71.cpu.AssetCopier;
import ccc71.pmw2.R;
import ccc71.base3.BaseActivity;
import ccc71.base3.ThemeUtils;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.PriorityThread;
import ccc71.utils.android.ProgressTask;
import ccc71.utils.android.ThemedAlertDialogBuilder;
import app.billing.AppUtils;
import app.billing.FormatUtils;
import app.billing.MailReport;
import app.billing.VersionChecker;
import app.support.SettingsReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class at_translate extends BaseActivity implements SearchView.OnQueryTextListener {
    /**
     * Device locale read once in onCreate; it names the save file and the export file, and the
     * search uses it to lowercase translations.
     */
    private Locale locale;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_translate);
		
        // Read before the task starts because both the title and the save file name depend on it.
        locale = getResources().getConfiguration().locale;
				
		setTitle(getString(R.string.translation) + " - " + locale.getDisplayLanguage());
				       
        new YesNoDialog(this, AtConstants.AppState.YES_NO_LIMIT-1, R.string.yes_no_translation, null, false);
				
        // The arrays below are filled on the worker thread in loadTranslations and are only handed
        // to the adapter in onPostExecute, once all of them are complete.
        new BackgroundTask() {
        	String [] keys; 
        	String [] translations;
        	String [] originals;
        	int [] order;
        
			@Override
			public final Object doInBackground(Object... args) {
				// execute2 is passed a one-element array holding this activity, so args[0] is
				// always the activity.
				return loadTranslations((at_translate[])args);
			}
			
			private Void loadTranslations(at_translate... args) {
				String defaultLanguageFile = args[0].getApplicationInfo().dataDir + "/at_translation.txt";
				// The bundled key list is copied into the data directory, and the per-locale save
				// file sits beside it under the same base name.
				AssetCopier.installBinary(at_translate.this, "at_translation.txt", defaultLanguageFile);
								
				// For example, a device set to German in Germany gives
				// ".../at_translation.txt.de-DE.txt", the same name onStop writes.
				final String currentLanguageFile = defaultLanguageFile + "." + locale.getLanguage() + "-" + locale.getCountry() + ".txt";
		
				keys = SettingsReader.readLines(defaultLanguageFile);
				String [] current = SettingsReader.readFileLines(new File(currentLanguageFile));
				
				String firstLine = null;
				if (current.length > 0)
					firstLine = current[0];
				// A save file is only used when its first line is "version:" followed by the
				// installed version; otherwise, or when the file is empty, every key starts
				// untranslated.
				if (firstLine == null || !firstLine.startsWith("version:") || 
						!firstLine.substring(8).equals(VersionChecker.getInstalledVersion(args[0].getApplicationContext())))
					current = null;
				
				int keysLen = keys.length;
				translations = new String[keysLen];
				int i;
				int index = 0;
				
				// Starting from "" rather than null lets later code call length() and equals() on
				// every entry.
				for (i = 0; i < keysLen; i++) {
					translations[i] = "";
				}	            			
				
				if (current != null) {				
					int current_len = current.length;
					int colon;
					for (i = 1; i < current_len; i++) {
						// Splits at the first colon only, so a translation may itself contain
						// colons.
						colon = current[i].indexOf(':');
						if (colon != -1) {
							String key = current[i].substring(0, colon);
							String translation = current[i].substring(colon + 1);
							// saved keys follow the order of the key list, so the search resumes where the last one was found
							for (; index < keysLen; index++) {
								if (keys[index].equals(key))
									break;
							}
							// If a saved key is not found at or after the last match, index stays
							// at keysLen and no later saved line is matched.
							if (index < keysLen) {
								// Turns the two-character escape written by onStop back into a
								// real newline.
								translations[index] = translation.replace("\\n", "\n");
							}
						}
					}
				}	
						
				Resources r = args[0].getResources();						
				Configuration cfg = new Configuration(r.getConfiguration());
							
				int resId;
				// A copy of the configuration set to US English gives a Resources view that
				// returns the untranslated text for each key.
				cfg.locale = Locale.US;
				Resources englishResources = new Resources(r.getAssets(), r.getDisplayMetrics(), cfg);
							    	
				keysLen = keys.length;
				originals = new String[keysLen];
				for (i = 0; i < keysLen; i++)
				{
					resId = englishResources.getIdentifier(keys[i], "string", args[0].getPackageName());
					// When a key has no string resource, originals[i] stays null, which the
					// grouping and the search both allow for.
					if (resId != 0)
						try {
							originals[i] = (englishResources.getString(resId));
						} catch (Exception e) {
							originals[i] = ("");
						}
				}
						
				cfg.locale = at_translate.this.locale;
				// puts the shared assets back on the current locale
				new Resources(englishResources.getAssets(), englishResources.getDisplayMetrics(), cfg);
				ArrayList<Integer> empty = new ArrayList<Integer>();
				ArrayList<Integer> saved = new ArrayList<Integer>();
				ArrayList<Integer> english = new ArrayList<Integer>();
				
				for (i = 0; i < keysLen; i++)
				{
					// The activity's own resources give the text the app currently shows in the
					// device locale.
					resId = args[0].getResources().getIdentifier(keys[i], "string", args[0].getPackageName());
					String trl = "";
					try {
						if (resId != 0)
							trl = args[0].getString(resId);
					} catch (Exception e) {
						trl = "";
					}
							
					// Each key goes into exactly one of three groups. A key lands in empty when it
					// has no own translation and the app's current text is missing or equal to the
					// US original. It lands in english when it has no own translation but the
					// current text differs from the original. It lands in saved when its own
					// translation differs from the current text.
					if (translations[i] == null || translations[i].length() == 0 || translations[i].equals(trl)) {
						if (originals[i] == null || originals[i].equals(trl)) {
							empty.add(i);
						}
						else
							english.add(i);
					}
					else
						saved.add(i);
				}
			
				// Concatenates the groups as empty, saved, english, so order is a permutation of
				// 0..keysLen-1. For example, if key 0 is english, key 1 saved and key 2 empty,
				// order becomes [2, 1, 0].
				order = new int[keysLen];
				index = 0;
				int emptySize = empty.size();
				for (i = 0; i < emptySize; i++) {
					order[index] = empty.get(i);
					index++;
				}
				int savedSize = saved.size();
				for (i = 0; i < savedSize; i++) {
					order[index] = saved.get(i);
					index++;
				}
				int englishSize = english.size();
				for (i = 0; i < englishSize; i++) {
					order[index] = english.get(i);
					index++;
				}
				return null;
			}
			@Override
			public final void onPostExecute(Object result) {
				ListView lv = (ListView) findViewById(R.id.translation_table);
	            // Lets row children take focus ahead of the list itself.
	            lv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	            lv.setAdapter(new TranslationAdapter(at_translate.this, keys, translations, originals, order));
				View progress = findViewById(R.id.progress_indicator);
				progress.setVisibility(View.GONE);
			}			
		}.execute2(new at_translate[] {this});           
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pulling focus onto the list takes it away from any row field before the activity is
		// paused.
		View v = findViewById(R.id.translation_table);
		v.requestFocus();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		ListView lv = (ListView) findViewById(R.id.translation_table);
		if (lv != null)
		{
			TranslationAdapter adapter = (TranslationAdapter) lv.getAdapter();
			if (adapter != null)
			{
				final String [] keys = adapter.keys;
				final String [] translations = adapter.translations;
				// Nothing is written before the background load has bound an adapter.
				if (translations != null)
					new PriorityThread(new Object [] {keys, translations}) {
					@Override
					public final void run() {
						Object [] args = (Object [])data;
						
						String [] keys = (String [])args[0];
						String [] translations = (String [])args[1];
						// Must match the name built in loadTranslations, or saved work would never
						// be read back.
						String currentLanguageFile = getApplicationInfo().dataDir + "/at_translation.txt." + locale.getLanguage() + "-" + locale.getCountry() + ".txt";
						BufferedWriter out = null;
				        try
				        {
				        	out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentLanguageFile), "UTF8"), 8192);
				            // The version stamp means a save file is ignored after the app version
				            // changes.
				            out.write("version:" + VersionChecker.getInstalledVersion(getApplicationContext()));
				            out.write("\n");
				            for (int i = 0; i < translations.length; i++)
				            {
				            	out.write(keys[i]);
				            	out.write(":");
				            	// Dashes and three dots become an en dash and an ellipsis.
				            	// Newlines become the two characters that the loader converts
				            	// back.
				            	out.write(translations[i].replace("-", "\u2013").replace("...", "\u2026").replace("\n", "\\n"));
				            	out.write("\n");
				            }
				        }
				        catch (Exception e)
				        {
				            Log.e("android_tuner", "Failed to save translation", e);
				        }
				        finally
				        {
				            if (out != null)
				                try
								{
									out.close();
								}
								catch (IOException e)
								{
								}
				        }
					
					}
				};
			}
		}
	}

	/**
	 * Maps each list position through order to a key index and keeps the user's edits in
	 * translations. The activity is held weakly, so rows and dialogs do not keep a finished
	 * activity alive.
	 */
	static final class TranslationAdapter extends BaseAdapter implements View.OnClickListener
	{	
		String [] keys;
		String [] translations;
		String [] originals;
		/**
		 * Default text colors taken from the first inflated row, used to show an edited entry as
		 * normal text.
		 */
		ColorStateList textColors;
		int [] order;
		WeakReference<at_translate> activityRef;
		
		TranslationAdapter(at_translate activity, String [] keys, String [] translations, String [] originals, int [] order)
		{
			this.activityRef = new WeakReference<at_translate>(activity);
			this.keys = keys;
			this.translations = translations;
			this.originals = originals;
			this.order = order;
		}

		@Override
		public final int getCount()
		{
			return keys.length;
		}

		@Override
		public final Object getItem(int position)
		{
			return position;
		}

		@Override
		public final long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("InflateParams")
        @Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			at_translate at = activityRef.get();
			if (at == null)
			{
				// Without an activity a blank view is returned, so the list can still draw.
				if (convertView == null && parent != null)
					convertView = new View(parent.getContext());
				return convertView;
			}
			
			EditText translation;
			if (convertView == null)
			{
				LayoutInflater li = at.getLayoutInflater();
				convertView = li.inflate(R.layout.at_translate_item, parent, false);

				translation = (EditText) convertView.findViewById(R.id.translation);
				// Row fields are not editable in place; a click opens the edit dialog instead.
				translation.setFocusable(false);
				translation.setFocusableInTouchMode(false);
				// The row's tag is its EditText, and the EditText's tag is the key index it shows.
				convertView.setTag(translation);

				if (textColors == null)
					textColors = translation.getTextColors();
				
				TextView original = (TextView) convertView.findViewById(R.id.original);
				original.setTextColor(at_application.getHighlightColor());
			}
			else
			{
				
				translation = (EditText) convertView.getTag();
				TextView original = (TextView) convertView.findViewById(R.id.original);
				// Before a recycled row is rebound, its shown text is copied back into
				// translations for the key it showed, unless the row is grey.
				int id = (Integer)translation.getTag();
				if (id >= 0 && id < this.keys.length && translation.getCurrentTextColor() != Color.GRAY)
				{
					this.translations[id] = translation.getText().toString();
				}
			}
						
			
			// Stored as the key index, not the position, so the recycle write-back and the dialog
			// update the right key.
			translation.setTag(order[position]);
			int id = at.getResources().getIdentifier(keys[order[position]], "string", at.getPackageName());
			if (id != 0)
			{
				String orig = originals[order[position]];
				String trl = "";
				try
				{
					trl = at.getString(id);
				}
				catch (Exception e)
				{
				}
				TextView tv = (TextView)convertView.findViewById(R.id.original);
				tv.setText(orig);
				// With no own translation, the row shows the app's current text in grey, or
				// nothing when that text is still the English original.
				if (translations[order[position]].length() == 0)
				{
					translation.setTextColor(Color.GRAY);
					if (trl.equals(orig))
						translation.setText("");
					else
						translation.setText(trl);
				}
				else
				{
					translation.setText(translations[order[position]]);
					// An own translation equal to what the app already shows is greyed too. Only
					// text that differs uses the theme's black or white.
					if (trl.equals(translations[order[position]]))
						translation.setTextColor(Color.GRAY);
					else
					{
						translation.setText(this.translations[order[position]]);
						if (at_application.isLightTheme())
							translation.setTextColor(Color.BLACK);
						else
							translation.setTextColor(Color.WHITE);
					}
				}
			}
			convertView.setOnClickListener(this);
			translation.setOnClickListener(this);
			
			return convertView;
		}

		@Override
		public final void onClick(View view)
		{
			final at_translate at = activityRef.get();
			if (at == null)
				return;
			
			LayoutInflater li = at.getLayoutInflater();
			// The dialog reuses a row layout; its translation field is made focusable so the user
			// can type.
			View processed = li.inflate(R.layout.at_translate_item_edit, null);
			
			
			
			if (view instanceof EditText)
				view = (View) view.getParent();
			
			final EditText translate = (EditText) view.findViewById(R.id.translation); 
			
			final TextView original = (TextView) view.findViewById(R.id.original);
			original.setTextColor(at_application.getHighlightColor());
			final EditText editField = (EditText) processed.findViewById(R.id.translation);
			editField.setFocusable(true);
			
			final TextView editOriginal = (TextView) processed.findViewById(R.id.original);
			
			String currentTranslation = translate.getText().toString();
			// An empty translation starts the dialog prefilled with the original text to edit.
			if (currentTranslation.length() == 0)
				editField.setText(original.getText());
			else
				editField.setText(currentTranslation);
			editOriginal.setText(original.getText());
			editOriginal.setTextColor(at_application.getHighlightColor());
			((ThemedAlertDialogBuilder) AppUtils.createDeviceHelper(at)
			.setView(processed)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					int id = (Integer) translate.getTag();
					
					// The index comes from the row's tag, which getView sets on every bind.
					if (id >= 0 && id < translations.length)
					{
						translations[id] = editField.getText().toString();
						
						translate.setText(translations[id]);
						at_translate at = activityRef.get();
						if (at == null)
							return;
						
						int resId = at.getResources().getIdentifier(keys[id], "string", at.getPackageName());
						if (resId != 0)
						{
							if (translations[id].length() == 0)
								translate.setTextColor(Color.GRAY);
							else
							{
								// Entering the English original counts as no change, so the row is
								// cleared and greyed.
								if (translations[id].equals(originals[id]))
								{
									translate.setTextColor(Color.GRAY);
									translate.setText("");
								}
								else
								{
									// Text equal to what the app already shows is greyed; anything
									// else takes the default colors captured in textColors.
									if (translations[id].equals(at.getString(resId)))
										translate.setTextColor(Color.GRAY);
									else
										translate.setTextColor(textColors);
								}
							}
						}
						else
							translate.setTextColor(textColors);
					}
				}
			}).setNegativeButton(android.R.string.cancel, null))
			.createAndShow(true);
		}	
	}

	private MenuItem searchMenuItem;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.at_menu_translate, menu);
        
        // The search view is built here and attached as the action view of the menu's search item.
        SearchView searchView = new SearchView(this);
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(true);
		ThemeUtils.updateSearchIcons(searchView);			

		// The visible-password variation together with the no-suggestions flag keeps the keyboard
		// from autocorrecting search terms.
		searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		AutoCompleteTextView autoComplete = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
		if (autoComplete != null)
			autoComplete.setTextSize(at_application.getTextSize());

		searchMenuItem = menu.findItem(R.id.menu_search);
		searchMenuItem.setActionView(searchView);		
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchMenuItem.collapseActionView();
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		searchView.setIconified(true);				
		searchView.setQuery(null, false);
		searchView.clearFocus();
		
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_send) {
			
			final ListView lv = (ListView) findViewById(R.id.translation_table);
			if (lv != null)
			{
				TranslationAdapter adapter = (TranslationAdapter) lv.getAdapter();
				if (adapter != null)
				{
					final String [] keys = adapter.keys;
					final String [] translations = adapter.translations;
					// Filled in doWork with the current-locale app text, not the US text the
					// adapter holds.
					final String [] originals = new String[translations.length];
										
					new ProgressTask(this, R.string.text_processing, R.drawable.share) {
						Activity activity;
						String outputFile; 
						boolean failed;
						
						@Override
						public final void doWork() {
							activity = at_translate.this;
							// Written under the app's storage path in a support folder, named by
							// language and country.
							outputFile = AppPrefs.getStoragePath(at_translate.this) + "/support/translation_" + locale.getLanguage() + "-" + locale.getCountry() + ".xml";
							new File(outputFile).getParentFile().mkdirs();
							BufferedWriter out = null;
					        try
					        {
					        	out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile),"UTF8"), 8192);
					            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
					            out.write("<resources>\n");
					            int count = 0;
					            int len = keys.length;
					            for (int i = 0; i < len; i++)
					            {	
					            	String value = translations[i];
					            	int resId = activity.getResources().getIdentifier(keys[i], "string", activity.getPackageName());
					            	try {
					            		originals[i] = resId != 0 ? activity.getString(resId) : "";
					            	} catch(Resources.NotFoundException e) {
					            		originals[i] = "";
					            	}
					            	
					            	// First pass only counts entries whose own translation differs
					            	// from the app's text under the collator, so the header
					            	// comment can state the count.
					            	if (value != null && value.length() != 0 && FormatUtils.collator.compare(value, originals[i]) != 0) {
					            		count++;
					            	}				            		
					            }
					            out.write("<!-- update " + count + " translations -->\n");
					            
					            for (int i = 0; i < len; i++)
					            {	
					            	String value = translations[i];
					            	// A key without its own translation falls back to the app's
					            	// current text.
					            	if (value == null || value.length() == 0) {
						            	int resId = activity.getResources().getIdentifier(keys[i], "string", activity.getPackageName());
						            	value = "";
						            	try {
						            		value = resId != 0 ? activity.getString(resId) : "";
						            	} catch(Resources.NotFoundException e) {
						            		value = "";
						            	}					            	
					            	}
					            	if (value != null && value.length() != 0 && FormatUtils.collator.compare(value, originals[i]) != 0) {
					            		// Values containing '%' are marked formatted="false" so
					            		// Android does not treat them as format strings.
					            		if (value.indexOf('%') == -1)
						            		out.write("<string name=\"" + keys[i] + "\">");
					            		else
						            		out.write("<string name=\"" + keys[i] + "\" formatted=\"false\">");
						            	// Apostrophes are backslash-escaped and ampersands become
						            	// &amp; for the strings XML. Newlines are written as the
						            	// two characters \n.
						            	out.write(value.replace("'", "\\'").replace("...", "\u2026").replace("\n", "\\n").replace("&", "&amp;"));
						            	out.write("</string>\n");
					            	}
					            }
					            out.write("</resources>\n");
					        }
					        catch (Exception e)
					        {
					            Log.e("android_tuner", "Failed to prepare translation", e);
					            // Checked in dismissProgress, which then shows an error instead of
					            // mailing.
					            failed = true;
					        }
					        finally
					        {
					            if (out != null)
					                try
									{
										out.close();
									}
									catch (IOException e)
									{
									}
					        }
						}
						
						@Override
						public final void dismissProgress(Void result) {
							super.dismissProgress(result);
							// Runs after the work finishes; the mail is only built when the file
							// was written.
							if (failed) {
								AppUtils.showMessageRes(activity, R.string.text_op_failed);
								return;
							}
							MailReport report = new MailReport(activity);
		            		report.subject = "Translation Request - " + locale.getLanguage() + "-" + locale.getCountry();
		            		report.recipient = "support@vendor.example";
		            		// The generated XML is attached.
		            		report.attachments.add(outputFile);
		            		final String app = activity.getPackageName();
		            		// A space or a dot after the package name marks whether
		            		// AppUtils.isApkValid accepted the package.
		            		String beta = (AppUtils.isApkValid(activity)? " ": "."); 
		            		 
		            		try
		            		{
		            			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(app, 0);
		            			report.body.append("Here is my new/updated translation (").append(app).append(beta).append(" - ").append(pInfo.versionName).append(")\r\n\r\n");
		            		}
		            		catch (Exception e1)
		            		{
		            			// When package info cannot be read, "0.1" is used as the version.
		            			report.body.append("Here is my new/updated translation (").append(app).append(beta).append(" - ").append("0.1").append(")\r\n\r\n");
		            		}
		            		report.send(activity.getString(R.string.text_request_translation));														
						}
					}.executeSerial(new Void[0]);
				}
			}
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
	@Override
	public final boolean onQueryTextChange(String newText) {
		// Typing does not search; only a submit triggers a search.
		return false;
	}

	@Override
	public final boolean onQueryTextSubmit(String newText) {
		final String currentSearchTerm;
		if (newText.length() == 0) {
			currentSearchTerm = null;
		} else {
			//ensure we'll be finding even text with caps
			currentSearchTerm = newText.toLowerCase(Locale.getDefault());
		}
		
		int found = -1;
		
		ListView lv = (ListView) findViewById(R.id.translation_table);
		if (lv != null)
		{
			TranslationAdapter adapter = (TranslationAdapter) lv.getAdapter();
			if (adapter != null)
			{					
				// The search starts one row below the first visible one, so submitting again moves
				// on past the current match.
				int currentIndex = lv.getFirstVisiblePosition() + 1;
			
				Log.v("android_tuner", "Searching for " + currentSearchTerm + " starting at " + currentIndex);
				at_translate at = adapter.activityRef.get();
				if (at != null)
				{
					int totalIndex = 0; 
					// Positions are list positions, mapped through order, so a match can be
					// scrolled to directly. The translation is checked before the original.
					for (totalIndex = currentIndex; totalIndex < adapter.keys.length; totalIndex++) {
						if (adapter.translations[adapter.order[totalIndex]].toLowerCase(at.locale).contains(currentSearchTerm)) {
							Log.v("android_tuner", "Searching for " + currentSearchTerm + " found in translated " + adapter.translations[adapter.order[totalIndex]] + " at " + totalIndex);
							found = totalIndex;
							break;
						}
						// Originals may be null for keys without a resource, and they are
						// lowercased in US English because they are English text.
						if (adapter.originals[adapter.order[totalIndex]] != null && adapter.originals[adapter.order[totalIndex]].toLowerCase(Locale.US).contains(currentSearchTerm)) {
							Log.v("android_tuner", "Searching for " + currentSearchTerm + " found in original " + adapter.originals[adapter.order[totalIndex]] + " at " + totalIndex);
							found = totalIndex;
							break;							
						}
					}
					if (found == -1) {
						// Wraps around and scans the rows above the starting point.
						for (totalIndex = 0; totalIndex < currentIndex; totalIndex++) {
							if (adapter.translations[adapter.order[totalIndex]].toLowerCase(at.locale).contains(currentSearchTerm)) {
								Log.v("android_tuner", "Searching for " + currentSearchTerm + " found in translated " + adapter.translations[adapter.order[totalIndex]] + " at " + totalIndex);
								found = totalIndex;
								break;
							}
							if (adapter.originals[adapter.order[totalIndex]] != null && adapter.originals[adapter.order[totalIndex]].toLowerCase(Locale.US).contains(currentSearchTerm)) {
								Log.v("android_tuner", "Searching for " + currentSearchTerm + " found in original " + adapter.originals[adapter.order[totalIndex]] + " at " + totalIndex);
								found = totalIndex;
								break;							
							}
						}
					}
					if (found == -1) {
						Log.w("android_tuner", "Nothing found!?");
					}
				} else {
					Log.w("android_tuner", "Can't search!");						
				}
		
				if (found != -1)
				{
					Log.d("android_tuner", "Translation search:" + currentSearchTerm + " found at "  + found);
					// Scrolls the found row to the top of the list.
					lv.setSelection(found);
					lv.setSelectionFromTop(found, 0);
				}
				else
				{
					Log.w("android_tuner", "Translation search:" + currentSearchTerm + " not found");
					AppUtils.showMessageRes(this, R.string.text_search_nothing_found);
				}
			}
		}
		
		// The search box is collapsed after every submit, whether or not a match was found.
		searchMenuItem.collapseActionView();
		
		return true;
	}

	@Override
    public final String getHelpUrl() {
		// Gives the address of the help page for this screen.
		return "http://www.vendor.example/android/?q=node/2529";
	}	
	
}
