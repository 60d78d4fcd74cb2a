/*
 * Edits the comment text and color of one recorder entry. A null entry is replaced by a new blank
 * one. The color wheel and gradient widgets push each change to each other and to selectedColor.
 * OK writes both values back into the entry object itself and then notifies the optional listener.
 * Cancel leaves the entry as it was.
 */
package ccc71.colorpicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import ccc71.at.schedulers.at_recorder;
import ccc71.dialog.ThemedDialog;
import ccc71.pmw2.R;
import ccc71.utils.widgets.ccc71_color_gradient;
import ccc71.utils.widgets.ccc71_color_view;

public final class CommentDialog extends ThemedDialog {
	
	/**
	 * Color chosen so far; it starts from the entry's color and is copied into the entry only when
	 * OK is pressed.
	 */
	int selectedColor = 0;
	private EditText commentEdit;
	private at_recorder.RecordEntry recorderEntry;
	private ccc71_color_view colorWheel;
	private ccc71_color_gradient colorGradient;
	
	public interface OnCommentListener {
		void onCommentSaved(at_recorder.RecordEntry entry);
	}

	/**
	 * Optional; when it is null, OK still saves into the entry object but nobody is told.
	 */
	public OnCommentListener listener;

	public CommentDialog(Activity context, at_recorder.RecordEntry recorderEntry) {
		super(context);
		this.recorderEntry = recorderEntry;
		if (this.recorderEntry == null) {
			this.recorderEntry = new at_recorder.RecordEntry();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.menu_record_comment);
		
		setContentView(R.layout.at_recorder_comment);
		
		commentEdit = (EditText) findViewById(R.id.comment);
		commentEdit.setText(recorderEntry.comment);
		selectedColor = recorderEntry.color;
		
		colorWheel = (ccc71_color_view) findViewById(R.id.color_wheel);
		colorGradient = (ccc71_color_gradient) findViewById(R.id.color_gradient);
		
		// Each widget updates the other so both always show the same color, whichever one the user
		// drags.
		colorWheel.setOnColorChangeUpdater(new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				selectedColor = color;
				colorGradient.setInitialColor(color);
			}
		});
		
		colorGradient.setOnColorChangeUpdater(new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				selectedColor = color;
				colorWheel.setInitialColor(color);
			}
		});
		
		colorGradient.setInitialColor(recorderEntry.color);
		colorWheel.setInitialColor(recorderEntry.color);
		
		
		
		this.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentDialog.this.dismiss();
			}
		});
		
		this.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This changes the caller's own RecordEntry, so the caller sees the new values
				// even without the listener.
				recorderEntry.color = selectedColor;
				recorderEntry.comment = commentEdit.getText().toString();
				if (listener != null)
					listener.onCommentSaved(recorderEntry);
				CommentDialog.this.dismiss();
			}
		});
		
	}
	
	@Override
	public void show() {
		// The soft-input mode is set before super.show() so the keyboard appears together with the
		// dialog for the comment field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		super.show();
	}
}
