/*
 * Adapts a cursor of search items to a list and filters it by case-insensitive substring without
 * querying again. The adapter is its own FilterQueryProvider: runQuery wraps the original cursor
 * in a FilteredCursor that holds an index map of matching rows, and the CursorAdapter filter
 * installs that wrapper as mCursor through changeCursor. The original cursor stays in the cursor
 * field, and its monitor is the lock shared by the filter scan, getView and getSearchString, since
 * all of them move the same underlying rows. closeCursors closes the original and the current
 * cursor.
 */
package ccc71.utils.android;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import ccc71.at.at_application;
import ccc71.pmw2.R;
import ccc71.base3.ThemeUtils;

public final class SearchCursorAdapter extends android.support.v4.widget.CursorAdapter implements FilterQueryProvider {
	/**
	 * The unfiltered cursor from construction: each FilteredCursor wraps it, and runQuery(null)
	 * returns it.
	 */
	private Cursor cursor;
    private TextView searchText;
    
    /**
     * Create a new search cursor adapter
     * @param context
     * @param cursor
     */
    public SearchCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        this.cursor = cursor;
        // Routes filter requests to runQuery below.
        setFilterQueryProvider(this);

        Log.w("android_tuner", "Creating " + this);
    }

    /**
     * Close the associated cursors, if not closed yet.
     */
    public void closeCursors() {
    	Log.w("android_tuner", "Finalizing " + 
    			this + ", cursor (" + (cursor != null ? cursor.isClosed() : "null") + ") (" + (this.mCursor != null ? this.mCursor.isClosed() : null) + ")!");

    	// Skipped when it is the same object as mCursor, so one cursor is never closed twice.
    	if (cursor != null && cursor != mCursor) 
    		cursor.close();

        // When mCursor is a FilteredCursor its close does nothing, so closing the original above
        // is what releases the rows.
        if (mCursor != null)
        	mCursor.close();
    }

    /**
     * Get the search string at the given position of the current cursor.
     * @param position
     * @return the search string, or an empty string without cursor
     */
	public String getSearchString(int position) {
		if (mCursor != null) {
			// Takes the same lock as getView and the filter scan, so this move-then-read pair is
			// not interleaved with other moves of the shared cursor.
			synchronized (cursor != null ? cursor : this) {
				mCursor.moveToPosition(position);
				return (mCursor.getString(mCursor.getColumnIndex("search_string")));
			}
		}
		// Without mCursor there is nothing to read, so an empty string is returned.
		return ("");
	}

    /**
     * Bind high-level controls
     */
    @Override
	public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
        	// CursorAdapter has already moved the cursor to the row being bound.
        	String string = cursor.getString(cursor.getColumnIndex("search_string"));
        	TextView text = (TextView) view.findViewById(R.id.text);
        	text.setText(string);
		    setItemBackground(view, cursor.getPosition(), cursor.getCount());
        }
    }
    
    /**
     * Create a new view
     */
    private View newView(Context context, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.at_search_item, parent, false);
        searchText = (TextView) view.findViewById(R.id.text);
        ThemeUtils.applyScaling(context, (ViewGroup)view);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = newView(context, parent);
        // New views get their background here too; bindView sets it again when a view is reused
        // for another row.
        if (cursor != null) {
		    setItemBackground(view, cursor.getPosition(), cursor.getCount());
        }
        return (view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positioning and binding hold the shared cursor's lock, as the filter scan does.
        final Object lock = (cursor != null ? cursor : this);
        synchronized (lock) {
            return super.getView(position, convertView, parent);
        }
    }
    
    private static void setItemBackground(View base, int position, int cursor_length)
    {
    	// Picks the background by row position. A lone row gets the plain shadow, the first of
    	// several gets the parent shadow, the last gets the child shadow and middle rows get the
    	// childs shadow, each in its dark or light form. With 3 rows: 0 parent, 1 childs, 2 child.
    	if (position == 0) {
    		if (position == cursor_length-1) {
    			if (at_application.isLightTheme() == false) {
	    			base.setBackgroundResource(R.drawable.drop_shadow_dark);
	    		}
	    		else {
	    			base.setBackgroundResource(R.drawable.drop_shadow_light);
	    		}
    		}
    		else {
	    		if (at_application.isLightTheme() == false) {
	    			base.setBackgroundResource(R.drawable.drop_shadow_parent_dark);
	    		}
	    		else {
	    			base.setBackgroundResource(R.drawable.drop_shadow_parent_light);
	    		}
    		}
    	}
    	else if (position == cursor_length-1) {
    		if (at_application.isLightTheme() == false) {
    			base.setBackgroundResource(R.drawable.drop_shadow_child_dark);
    		}
    		else {
    			base.setBackgroundResource(R.drawable.drop_shadow_child_light);
    		}
    	}
    	else {
    		if (at_application.isLightTheme() == false) {
    			base.setBackgroundResource(R.drawable.drop_shadow_childs_dark);
    		}
    		else {
    			base.setBackgroundResource(R.drawable.drop_shadow_childs_light);
    		}
    	}
    }

    @Override
    public void changeCursor(Cursor cursor) {
    	try {
    		// swapCursor hands back the old cursor without closing it, so the original stays open
    		// while filtered wrappers replace one another; any failure is reported, not thrown.
    		super.swapCursor(cursor);
    	}
    	catch(Throwable e) {
    		at_application.handleException(e);
    	}
    }

    /* (non-Javadoc)
     * @see android.widget.FilterQueryProvider#runQuery(java.lang.CharSequence)
     */
	@Override
	public Cursor runQuery(CharSequence constraint) {
		// A null constraint restores the unfiltered cursor. Without a cursor there is nothing to
		// filter, so null is returned.
		if (constraint == null) {
			return(cursor);
		}
		if (cursor != null) {
			// Each call scans the whole cursor again to build a new index map.
			return(new FilteredCursor(cursor, constraint.toString()));
		}
		return(null);
	}
    
    final static class FilteredCursor extends CursorWrapper {
    	private String query;
    	private int searchColumn;
    	private int count = 0;
    	private int currentPosition = 0;
    	/**
    	 * Maps a filtered position to a row of the wrapped cursor; only the first count entries
    	 * are filled.
    	 */
    	private int[] positions;

		FilteredCursor(Cursor cursor, String query) {
			super(cursor);
			this.query = query.toLowerCase();
			// the search string is read from the second column
			this.searchColumn = 1;
			// An empty query maps every row to itself, with no scan.
			if (this.query.length() == 0) {
		    	this.count = super.getCount();
		    	this.positions = new int[this.count];
		    	for (int i=0; i<this.count; i++) {
		    		this.positions[i] = i;
		    	}
			}
			else {
				this.count = super.getCount();
				this.positions = new int[this.count];
				// The scan moves the shared cursor, so it holds the lock that getView and
				// getSearchString use.
				synchronized (cursor) {
					for (int i=0; i<this.count; i++) {
						super.moveToPosition(i);
						String string = getString(this.searchColumn);
						if (string.toLowerCase().contains(this.query)) {
							// currentPosition serves as the write index during the scan. For
							// example, with rows "Alpha", "Beta", "Gamma" and query "am", only row
							// 2 matches, so positions[0] is 2 and count becomes 1.
							this.positions[currentPosition++] = i;
						}
					}
					count = currentPosition;
					currentPosition = 0;
					super.moveToFirst();
				}
			}
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#close()
		 */
		@Override
		public void close() {
			// the wrapped cursor stays open, the adapter closes it
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#move(int)
		 */
		@Override
		public boolean move(int offset) {
			// Relative moves are measured in filtered positions and all go through moveToPosition.
			return moveToPosition(this.currentPosition + offset);
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#moveToNext()
		 */
		@Override
		public boolean moveToNext() {
			return moveToPosition(this.currentPosition + 1);
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#moveToPrevious()
		 */
		@Override
		public boolean moveToPrevious() {
			return moveToPosition(this.currentPosition - 1);
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#moveToFirst()
		 */
		@Override
		public boolean moveToFirst() {
			return moveToPosition(0);
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#moveToLast()
		 */
		@Override
		public boolean moveToLast() {
			// With no matches, count-1 is -1, so this returns false.
			return moveToPosition(count-1);
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#moveToPosition(int)
		 */
		@Override
		public boolean moveToPosition(int position) {
			// Filtered positions run from 0 to count-1. With count 2, position 2 returns false and
			// leaves the current position unchanged.
			if (position >= count || position < 0) {
				return false;
			}
			this.currentPosition = position;
			// Translates the filtered position to the wrapped cursor's row through the index map.
			boolean moved = super.moveToPosition(positions[position]);
			if (moved == false) {
				return false;
			}
			return true;
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#getCount()
		 */
		@Override
		public int getCount() {
			// Reports only the matching rows, so the list shows just those.
			return count;
		}

		/* (non-Javadoc)
		 * @see android.database.CursorWrapper#getPosition()
		 */
		@Override
		public int getPosition() {
			return(this.currentPosition);
		}
    }
}
