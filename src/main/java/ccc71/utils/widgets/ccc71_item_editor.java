/*
 * A name label beside an editable text field that takes the rest of the row width by weight.
 * Enable state, text size and text colour are applied to both children together.
 * setDefaultTextColor restores the colour captured from the label at construction. setValue clears
 * the stored change listener while writing to the editor and puts it back afterwards.
 */
package ccc71.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ccc71_item_editor extends LinearLayout {

	public ccc71_item_editor(Context context, AttributeSet attrs) {
		super(context, attrs);
		nameView = new ccc71_text_view(context);
		addView(nameView);
		valueEditor = new ccc71_edit_text(context);
		addView(valueEditor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// Captured right after the label is created, so it holds the themed colour from before any
		// setTextColor call.
		defaultTextColor = nameView.getCurrentTextColor();
	}
	
	public ccc71_item_editor(Context context) {
		this(context, null);
		
	}

	/**
	 * Used by setDefaultTextColor; it holds the label's initial colour unless a subclass sets it.
	 */
	protected int defaultTextColor;
	private TextView nameView;
	private EditText valueEditor;
	private String value;
	private ValueChangeListener valueChangeListener;
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		valueEditor.setEnabled(enabled);
		nameView.setEnabled(enabled);
	}
	public interface ValueChangeListener
	{
		
	}
	public void setOnValueChangeListener(ValueChangeListener listener) {
		this.valueChangeListener = listener;
	}

	public void setEditorWidth(int i) {
		valueEditor.setWidth(i);
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}

	/**
	 * Reads the editor's current text, which can differ from the last setValue argument after the
	 * user edits it.
	 */
	public String getValue() {
		return valueEditor.getText().toString();
	}

	/**
	 * The stored value is kept separately from the editor text. The listener field is null during
	 * setText, so anything reading it during the update sees no listener.
	 */
	public void setValue(String value) {
		this.value = value;
		ValueChangeListener listener = valueChangeListener;
		valueChangeListener = null;
		valueEditor.setText(value);
		valueChangeListener = listener;
	}

	public void setTextSize(float textSize) {
    	nameView.setTextSize(textSize);
    	valueEditor.setTextSize(textSize);
	}

	public void setDefaultTextColor() {
    	nameView.setTextColor(defaultTextColor);
    	valueEditor.setTextColor(defaultTextColor);
	}

	public void setTextColor(int color) {
    	nameView.setTextColor(color);
    	valueEditor.setTextColor(color);
	}

}
