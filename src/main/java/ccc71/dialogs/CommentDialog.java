/*
 * Edits the comment text and colour of a recording and hands the result back through
 * OnCommentListener. onCreate fills the text field and both colour pickers from the recording.
 * Each picker's change callback stores the colour in the shared field and moves the other picker
 * to it, keeping the two in step. The recording is written only when OK is pressed, so Cancel
 * leaves it unchanged.
 */
package ccc71.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import ccc71.at.schedulers.at_recorder;
import ccc71.colorpicker.ColorPickerDialog;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_color_gradient;
import ccc71.utils.widgets.ccc71_color_view;
import ccc71.dialog.ThemedDialog;

public final class CommentDialog extends ThemedDialog {
	private EditText commentField;
    private ccc71_color_view colorWheel;
	private ccc71_color_gradient colorGradient;
	/**
	 * Colour picked so far, copied into the recording only on OK.
	 */
	int color = 0;
	private at_recorder.Recording recording;
	public OnCommentListener listener;
	
	public interface OnCommentListener {
		public void onCommentChanged(at_recorder.Recording r);
	}
	
	public CommentDialog(Activity context, at_recorder.Recording r) {
		super(context);
		recording = r;
		// A null recording is replaced by a fresh one, so OK still has an object to fill and pass
		// to the listener.
		if (recording == null)
			recording = new at_recorder.Recording();
	}

	@Override
	public void show() {
		// Requests the soft keyboard together with the dialog so the comment can be typed at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		super.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setTitle(R.string.menu_record_comment);
	    setContentView(R.layout.at_recorder_comment); 
    	commentField = findViewById(R.id.comment);
    	commentField.setText(recording.comment);
    	color = recording.commentValue;
    	
    	colorWheel = findViewById(R.id.color_wheel);
		colorGradient = findViewById(R.id.color_gradient);
		
		colorWheel.setOnColorChangeUpdater(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				CommentDialog.this.color = color;
				colorGradient.setInitialColor(color);
			}
		});
		colorGradient.setOnColorChangeUpdater(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				CommentDialog.this.color = color;
				colorWheel.setInitialColor(color);
			}
		});
    	colorGradient.setInitialColor(recording.commentValue);
    	colorWheel.setInitialColor(recording.commentValue);
    	
    	findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    	findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recording.commentValue = color;
		    	recording.comment = commentField.getText().toString();
		    	// The listener is optional; without one the change lives only in the recording
		    	// object.
		    	if (listener != null) listener.onCommentChanged(recording);
				dismiss();
			}
		});
	}
}
