/*
 * Copies a list of file items into a target folder as a progress task. It hands the work to
 * FileOps.copyFiles, passing itself as the host for overwrite questions and a list that collects
 * the items that failed. When copyFiles asks for confirmation, onConfirmationRequested shows a
 * dialog whose buttons answer through setResponse, some of them first setting FileOps' shared
 * overwrite-all or skip-all mode. Whether the task finishes or is cancelled, showResult reports
 * success to the callback and shows one message chosen from the cancel state, success, samePath
 * and the failure count.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ccc71.archive2.FileFactory;
import ccc71.archive2.FileItem2;
import ccc71.pmw2.R;
import ccc71.ui.ExtendedCallback;
import ccc71.utils.android.ProgressTask;
import ccc71.utils.widgets.ccc71_edit_text;

import java.util.ArrayList;

final class FileOps$7 extends ProgressTask
{
	final  ArrayList files;
	final  FileItem2 target;
	final  boolean overwrite;
	final  ExtendedCallback callback;
	String sourcePath;
	String targetPath;
	/**
	 * Starts true, so an empty list, on which doWork returns at once, ends with the success
	 * message.
	 */
	boolean success = true;
	/**
	 * Set when the source folder equals the target, in which case the copy is skipped.
	 */
	boolean samePath = false;
	/**
	 * Filled by FileOps.copyFiles; its size feeds the failure-count message.
	 */
	ArrayList<FileItem2> failures = new ArrayList<FileItem2>();

	FileOps$7(Object activity, String title, ArrayList files, FileItem2 target)
	{
		super(activity, title, R.drawable.share);
		this.files = files;
		this.target = target;
		this.overwrite = false;
		this.callback = null;
	}

	@Override
	public final void doWork()
	{
		if (files.size() == 0)
			return;

		FileItem2 fileItem = (FileItem2)files.get(0);
		// Only the first item's parent folder is compared with the target; the other items'
		// folders are not checked.
		sourcePath = fileItem.getParent2().getCanonicalPath();
		targetPath = target.getCanonicalPath();
		
		if (sourcePath.equals(targetPath)) {
			success = false;
			samePath = true;
			return;
		}
		success = FileOps.copyFiles(activity, files, target, overwrite, this, callback, failures);
	}
	
	@Override
	public final void onConfirmationRequested(final Activity activity2, Object o) {
		final FileItem2 file = (FileItem2) o;

		LayoutInflater inflater = activity2.getLayoutInflater();
		// Inflated without a parent because the view becomes the dialog's content through setView.
		final ViewGroup root = (ViewGroup)inflater.inflate(R.layout.at_explorer_confirm_copy, null);

		TextView textName = (TextView) root.findViewById(R.id.info_name);
		
		String name = file.getName2();
		
		textName.setText(name);
		
		// Not cancellable, so the dialog closes only through the buttons below, each of which
		// dismisses it directly or after the rename step.
		final AlertDialog dialog = AppUtils.createDeviceHelper(activity2).setView(root).setCancelable(false).show();
		 
        Button button = (Button) root.findViewById(R.id.button_yes);
        
        // Button actions
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                setResponse(file);
			}
		});

        button = (Button) root.findViewById(R.id.button_yes_all);
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                // Sets FileOps' overwrite-all mode before answering the same way Yes does.
                FileOps.setOverwriteAll();
                setResponse(file);
			}
		});
        
        button = (Button) root.findViewById(R.id.button_no_all);
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                // Sets FileOps' skip-all mode before answering with the item.
                FileOps.setSkipAll();
                setResponse(file);
			}
		});

        button = (Button) root.findViewById(R.id.button_rename);
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // Set an EditText view to get user input 
	            final EditText input = new ccc71_edit_text(activity2);
	            String name = file.getName2();
	            input.setText(name);
	            // The visible-password input type with no suggestions keeps the keyboard from
	            // autocorrecting or capitalising the new name.
	            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	            AppUtils.createDeviceHelper(activity2)
	            .setTitle(file.isLink() ? R.string.title_rename_folder : R.string.title_rename_file)
	            .setNegativeButton(android.R.string.cancel, null)
	            .setCancelable(true)
	            .setView(input)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	     				public void onClick(DialogInterface dialog2, int whichButton) {
                            // The new name is placed under file.getOwner(); for example, typing
                            // b.txt gives getOwner() + "/b.txt".
                            FileItem2 desk = FileFactory.create(file.getOwner() + "/" + input.getText().toString());
                            // If a file with the new name already exists, the answer is null, the
                            // same as No.
                            if (desk.isFile()) {
                                dialog.dismiss();
                                setResponse(null);
                                return;
                            }
	     					// The outer confirm dialog has to be dismissed here; the new item then
	     					// becomes the answer.
	     					dialog.dismiss();
	     					setResponse(desk);
	     				}
	     			})
	     			.setOnCancelListener(new DialogInterface.OnCancelListener() {
	 					@Override
	 					public void onCancel(DialogInterface dialog2) {
	 						dialog.dismiss();
	 		                setResponse(null);
	 					}
	     			})
	     			.show(true);
	            // Selecting the whole name lets typing replace it at once.
	            input.selectAll();
			}
		});
        
        button = (Button) root.findViewById(R.id.button_no);
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                setResponse(null);
			}
		});

        button = (Button) root.findViewById(R.id.button_abort);
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                // Cancels without interrupting, then still answers null so the pending
                // confirmation gets a reply.
                cancel(false);
                setResponse(null);
			}
		});
	}

	@Override
	public final void dismissProgress(Void result) {
		// Results are reported before the superclass dismisses the progress display.
		showResult();
		
		super.dismissProgress(result);
	}
	
	@Override
	public final void onCancelled() {
		super.onCancelled();
		
		showResult();
	}
	
	@SuppressLint("StringFormatInvalid")
	private void showResult() {

		// The callback hears success before any message is shown, including on cancel, where
		// success holds whatever doWork last set.
		if (callback != null)
			callback.onResult(success);
		
		// Cancellation takes precedence over every other outcome; for example, aborting after two
		// failures shows the interrupted text, not the failure count.
		if (this.future.isCancelled()) {
			AppUtils.showMessageRes(context, R.string.text_op_interrupted);
			return;
		}
		
		if (success) {
			AppUtils.showMessageRes(context, R.string.text_op_success);
		}
		else if (samePath) {
			AppUtils.showMessageRes(context, R.string.text_op_path_error);
		} else if (failures.size() != 0) {
			AppUtils.showMessage(context, context.getResources().getString(R.string.text_op_failed_on, failures.size()));
		} else {
			AppUtils.showMessageRes(context, R.string.text_op_failed);
		}
	}
}
