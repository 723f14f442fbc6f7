/*
 * Shows a mutable list of Links waiting to be saved, with a delete button and an edit button in
 * each row. Delete removes the link from DatabaseSource and from the backing list, then refreshes
 * the view. Edit starts the add-link activity class supplied by the Droidicious application,
 * passing the href as EXTRA_TEXT, and removes the link from the list only. Rows are inflated from
 * to_save_row_layout.
 */
package com.galroria.droidicious.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galroria.droidicious.Droidicious;
import com.galroria.droidicious.R;
import com.galroria.droidicious.database.DatabaseSource;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.model.Link;

import java.util.List;

/**
 * Adapter for a list of links to save.
 */
public class ToSaveAdapter extends ArrayAdapter<Link> {
	private final Context mContext;
	/**
	 * This is the same list passed to ArrayAdapter, so removing an item here changes what the
	 * adapter shows once notifyDataSetChanged is called.
	 */
	private final List<Link> mValues;
	private DatabaseSource mDatabase;
	private SharedPreferences mPreferences;
	private char mTagSeparator;

	public ToSaveAdapter(Context context, List<Link> values,
			DatabaseSource database) {
		super(context, R.layout.link_row_layout, values);
		mContext = context;
		mValues = values;
		mDatabase = database;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mTagSeparator = mPreferences.getBoolean("comma_tag_separator", true) ? ',' : ' ';
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final so the row's button listeners capture this position's link.
		final Link link = mValues.get(position);
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.to_save_row_layout, parent, false);
			if (mPreferences.getBoolean("roboto_font", true)) {
				FontUtils.setRobotoFont(mContext, rowView);
			}
		}
		TextView linkDescription = (TextView) rowView.findViewById(R.id.link_description);
		TextView linkHref = (TextView) rowView.findViewById(R.id.link_href);
		TextView linkTags = (TextView) rowView.findViewById(R.id.link_tags);
		TextView linkExtended = (TextView) rowView.findViewById(R.id.link_extended);
		ImageView deleteLink = (ImageView) rowView.findViewById(R.id.delete_link);
		ImageView editLink = (ImageView) rowView.findViewById(R.id.edit_link);
		// Listeners are reattached on every bind so that a recycled row acts on its current link.
		deleteLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The database entry is removed first, then the first list element equal to the
				// link. Without notifyDataSetChanged the list view would keep showing the stale
				// row.
				mDatabase.removeToSaveLink(link);
				mValues.remove(link);
				notifyDataSetChanged();
			}
		});
		editLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Droidicious", "CONTEXT: " + getContext().getApplicationContext());
				// The application context must be a Droidicious instance, otherwise this cast
				// throws ClassCastException.
				Intent intent = new Intent(getContext(), ((Droidicious)getContext().getApplicationContext()).getAddLinkActivityClass());
				intent.putExtra(Intent.EXTRA_TEXT, link.getHref());
				getContext().startActivity(intent);
				// The entry stays in the database; only the in-memory list loses it.
				mValues.remove(link);
				notifyDataSetChanged();
			}
		});
		linkDescription.setText(link.getDescription());
		linkHref.setText(link.getHref());
		linkTags.setText(link.getTagList(mTagSeparator));
		// A blank extended text hides the view. Otherwise it is made VISIBLE again, which recycled
		// rows need.
		if (link.getExtended().trim().equals("")) {
			linkExtended.setVisibility(View.GONE);
		}
		else {
			linkExtended.setText(link.getExtended());
			linkExtended.setVisibility(View.VISIBLE);
		}
		return rowView;
	}
}
