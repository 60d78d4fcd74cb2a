/*
 * Progress task that hands a list of files to StorageHelper.moveFiles for a target folder and
 * reports the outcome. doWork refuses when the first file's parent folder equals the target;
 * otherwise moveFiles receives this task, the listener and the failures list, and its result
 * becomes success. onConfirmationRequested builds the per-file prompt and answers through
 * setResponse. finish runs after both normal completion and cancellation, calls the listener, and
 * shows one message chosen from cancellation, success, same path and failure count.
 */
package app.support;

import app.billing.AppUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ccc71.base3.SimplePermissionCallback;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.pmw2.R;
import ccc71.utils.android.ProgressTask;
import ccc71.utils.widgets.ccc71_edit_text;

import java.util.ArrayList;

final class StorageHelper$7 extends ProgressTask {
    final ArrayList files;
    final FileInfo target;
    final boolean keepSource;
    final SimplePermissionCallback listener;

    /**
     * Starts true, so an empty file list, which doWork skips, is reported as success.
     */
    boolean success;
    /**
     * Set only when the source folder equals the target; finish uses it to pick the path-error
     * message.
     */
    boolean samePath;
    /**
     * Passed to moveFiles; when it is non-empty after a failure, its size goes into the failed-on
     * message.
     */
    ArrayList<FileInfo> failures;

	String sourceName;
	String targetName;
    
    StorageHelper$7(Object activity, String op, ArrayList files, FileInfo target) {
        super(activity, op, R.drawable.share);
        
        this.success = true;
        this.samePath = false;
        this.failures = new ArrayList();
        this.files = files;
        this.target = target;
        this.keepSource = false;
        this.listener = null;
    }
    
    @Override
    protected void doWork() {
    	if (files.size() == 0) {
    		return;
    	}
    	
    	//Check if source & destination paths are the same.
    	sourceName = ((FileInfo)files.get(0)).getParentFile().getPath();
    	targetName = target.getPath();
    	
    	// Exact string match on the first file's parent only: with /a/x first and target /a,
    	// nothing is moved.
    	if (sourceName.equals(targetName)) {
    		success = false;
			samePath = true;
    	}
    	
    	else {
			// A false result without samePath leads finish to the failure messages.
			success = StorageHelper.moveFiles(this.activity, this.files, this.target, this.keepSource, this,
	        	this.listener, this.failures);
    	}
	}

    @Override
    protected void onConfirmationRequested(final Activity activity, Object obj) {
    	// obj must be a FileInfo, or the cast throws; its name is shown in the prompt.
    	final FileInfo file = (FileInfo)obj;

        ViewGroup group = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.at_explorer_confirm_copy, null);

        ((TextView)group.findViewById(R.id.info_name)).setText(file.getName());

        // Every button below dismisses this dialog and answers with setResponse, either with a
        // FileInfo or with null; the rename button does so through its own dialog.
        final AlertDialog dialog = AppUtils.createDeviceHelper(activity)
			.setViewWithPadding(group)
			.setCancelableFlag(false)
			.show();
        ((Button)group.findViewById(R.id.button_yes)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				StorageHelper$7.this.setResponse(file);
			}
		});
        ((Button)group.findViewById(R.id.button_yes_all)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dialog.dismiss();
        		// The flag is a static field of StorageHelper, so anything reading
        		// StorageHelper.overwriteAll sees it, not just this prompt.
        		StorageHelper.overwriteAll = true;
        		setResponse(file);
        	}
        });
        ((Button)group.findViewById(R.id.button_no_all)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dialog.dismiss();
        		// Answers null for this file as well as setting the shared skip flag.
        		StorageHelper.skipAllExisting = true;
        		setResponse(null);
        	}
        });
        ((Button)group.findViewById(R.id.button_rename)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		final EditText text = new ccc71_edit_text(activity);

        		text.setText(file.getName());
        		// The visible-password variation together with no suggestions stops the keyboard
        		// from autocorrecting the typed name.
        		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        		AppUtils.createDeviceHelper(activity)
        			.setTitleRes((file.isDirectory() ? R.string.title_rename_folder : R.string.title_rename_file))
        			.setNegative(android.R.string.cancel, null)
        			.setCancelableFlag(true)
        			.setViewWithPadding(text)
        			.setPositive(android.R.string.ok, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface renameDialog, int which) {
        					FileInfo newfile = FileEntries.fromPath(file.getParent() + "/" + text.getText().toString());
        					// A name that already exists is answered with null instead of asking
        					// again.
        					if (newfile.exists()) {
        						dialog.dismiss();
        						setResponse(null);
        						return;
        					}
        					dialog.dismiss();
        					setResponse(newfile);
        				}
        			})
        			.setCancelCallback(new DialogInterface.OnCancelListener() {
        				@Override
        				public void onCancel(DialogInterface renameDialog) {
        					dialog.dismiss();
        					setResponse(null);
        				}
        			}).createAndShow(true);
        		// Selects the prefilled name, so typing replaces it.
        		text.selectAll();
        	}
        });
        ((Button)group.findViewById(R.id.button_no)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dialog.dismiss();
        		setResponse(null);
        	}
        });
        ((Button)group.findViewById(R.id.button_abort)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dialog.dismiss();
        		// The task is cancelled before answering, so the copy stops as soon as it
        		// resumes.
        		cancel(false); //abort
        		setResponse(null);
        	}
        });
    }

    @Override
    protected void onPostExecute(Void result) {
		// Here finish runs before the superclass handler, while in onCancelled it runs after.
		finish();
    	super.onPostExecute(result);
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
		finish();
    }

    @SuppressLint("StringFormatInvalid")
	private void finish() {
        if(this.listener != null) {
            this.listener.onResult(this.success);
        }
        
        // The checks run in order, so cancellation outranks success, and samePath is reached only
        // when success is false. For example, three recorded failures give the failed-on message
        // with 3.
        if (future.isCancelled())
        	AppUtils.showMessageRes(context, R.string.text_op_interrupted);
        else if (success)
        	AppUtils.showMessageRes(context, R.string.text_op_success);
        else if (samePath)
        	AppUtils.showMessageRes(context, R.string.text_op_path_error);
        else if (this.failures.size() == 0)
        	AppUtils.showMessageRes(context, R.string.text_op_failed);
        else
        	AppUtils.showMessage(context,
        		context.getResources().getString(R.string.text_op_failed_on, this.failures.size()));

	}
}
