package com.galroria.droidicious.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galroria.droidicious.R;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.model.Tag;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter for a list of tags.
 */
public class TagAdapter extends ArrayAdapter<Tag> {
	private final Context mContext;
	private final Tag[] mValues;
	/**
	 * Selection is kept by tag name, so different Tag objects with the same name share one
	 * selection state.
	 */
	private Set<String> selected = new HashSet<String>();
	private SharedPreferences mPreferences;

	public TagAdapter(Context context, Tag[] values) {
		super(context, R.layout.tag_row_layout, values);
		mContext = context;
		mValues = values;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		Tag tag = mValues[position];
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.tag_row_layout, parent, false);
			if (mPreferences.getBoolean("roboto_font", true)) {
				FontUtils.setRobotoFont(mContext, rowView);
			}
		}
		// The background is reset in both branches because a recycled row may still carry the
		// highlight.
		if (selected.contains(tag.getName())) { // Highlight selected tag
			rowView.setBackgroundResource(R.drawable.list_selected);
		} else {
			rowView.setBackgroundResource(0);
		}
		TextView tagName = (TextView) rowView.findViewById(R.id.tag_name);
		TextView tagCount = (TextView) rowView.findViewById(R.id.tag_count);
		tagName.setText(tag.getName());
		tagCount.setText(String.valueOf(tag.getCount()));
		return rowView;
	}

	/**
	 * Toggle selection of a tag.
	 * 
	 * @param tag
	 */
	public void select(Tag tag) {
		// This toggles the name and does not redraw; rows show the change on their next getView.
		if (selected.contains(tag.getName())) {
			selected.remove(tag.getName());
		} else {
			selected.add(tag.getName());
		}
	}

	/**
	 * Array of the selected tags names.
	 * 
	 * @return
	 */
	public String[] getSelectedNames() {
		// The order follows HashSet iteration, which is not the list order.
		return selected.toArray(new String[0]);
	}

	/**
	 * Select set of tags.
	 * 
	 * @param tags
	 */
	public void selectAll(String[] tags) {
		// Adds names without toggling; names already selected stay selected.
		for (String name : tags) {
			selected.add(name);
		}
	}

	/**
	 * Check on tag selection.
	 * 
	 * @param tag
	 * @return true if tag was selected, false otherwise.
	 */
	public boolean isSelected(Tag tag) {
		return selected.contains(tag.getName());
	}

	/**
	 * Unselect all tags.
	 */
	public void selectNone() {
		selected.clear();
	}

	public int getSelectedCount() {
		return selected.size();
	}

	/**
	 * Name of the selected tag or text stating the number of selected tags.
	 * 
	 * @return
	 */
	public String getSelectedName() {
		// Returns "" for 0 selected tags, the bare name for 1, and for example "3 tags selected"
		// for 3.
		return selected.size() == 0 ? "" : selected.size() == 1 ? selected
				.iterator().next() : selected.size() + " tags selected";
	}
}
