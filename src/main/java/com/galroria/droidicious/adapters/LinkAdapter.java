/*
 * Binds an array of Link objects to rows of link_row_layout for a list view. Each row shows the
 * description, href, tags, optional extended text, a formatted date and a private marker. A tap
 * opens the href with an ACTION_VIEW intent. A long press starts the activity class given at
 * construction, passing the href as EXTRA_TEXT. The date format and tag separator are read once in
 * the constructor, so a later preference change only affects adapters built after it.
 */
package com.galroria.droidicious.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galroria.droidicious.R;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.model.Link;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter for a list of links.
 */
public class LinkAdapter extends ArrayAdapter<Link> {
	private final Context mContext;
	/**
	 * getView indexes this array directly by position, so it must be the same array that was
	 * handed to the superclass.
	 */
	private final Link[] mValues;
	private final Class<?> mAddLinkClass;
	private SimpleDateFormat mSimpleDateFormat;
	private SharedPreferences mPreferences;
	private char mTagSeparator;

	public LinkAdapter(Context context, Link[] values, Class<?> addLinkClass) {
		super(context, R.layout.link_row_layout, values);
		mContext = context;
		mValues = values;
		mAddLinkClass = addLinkClass;
		mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults to ',' because the preference defaults to true, and falls back to a space only
		// when "comma_tag_separator" is set to false.
		mTagSeparator = mPreferences.getBoolean("comma_tag_separator", true) ? ',' : ' ';
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Link link = mValues[position];
		View rowView = convertView;
		// Only freshly inflated rows get the Roboto font, so a recycled row keeps whatever font it
		// was given when it was first inflated.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.link_row_layout, parent, false);
			if (mPreferences.getBoolean("roboto_font", true)) {
				FontUtils.setRobotoFont(mContext, rowView);
			}
		}
		// Listeners are replaced on every bind because a recycled row would otherwise still open
		// the link it showed before.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(link.getHref()));
				// startActivity can throw, for example when no app handles the URI, so the failure
				// is shown as a toast instead of crashing.
				try {
					mContext.startActivity(i);
				}
				catch (Exception e) {
					Toast.makeText(getContext(), "Failed to open link", Toast.LENGTH_SHORT).show();
				}
			}
		});
		rowView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(getContext(), mAddLinkClass);
				intent.putExtra(Intent.EXTRA_TEXT, link.getHref());
				getContext().startActivity(intent);
				// Returning true consumes the long press, so the click listener does not also fire
				// on release.
				return true;
			}

		});
		TextView linkDescription = (TextView) rowView.findViewById(R.id.link_description);
		TextView linkHref = (TextView) rowView.findViewById(R.id.link_href);
		TextView linkTags = (TextView) rowView.findViewById(R.id.link_tags);
		TextView linkExtended = (TextView) rowView.findViewById(R.id.link_extended);
		TextView linkDate = (TextView) rowView.findViewById(R.id.link_date);
		ImageView linkPrivate = (ImageView) rowView.findViewById(R.id.link_private);
		linkDescription.setText(link.getDescription());
		linkHref.setText(link.getHref());
		linkTags.setText(link.getTagList(mTagSeparator));
		// A blank or whitespace-only extended text hides the view with GONE so it takes no space.
		// The else branch sets it VISIBLE again for rows that were hidden before being recycled.
		if (link.getExtended().trim().equals("")) {
			linkExtended.setVisibility(View.GONE);
		}
		else {
			linkExtended.setText(link.getExtended());
			linkExtended.setVisibility(View.VISIBLE);
		}
		// The timestamp is in seconds and Date expects milliseconds. The long literal makes the
		// product a long, so 2000000000 seconds becomes 2000000000000 ms without int overflow.
		linkDate.setText(mSimpleDateFormat.format(new Date(link.getTimestamp() * 1000l)));
		if (link.isPrivate()) {
			linkPrivate.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the icon's space, so public and private rows line up the same way.
			linkPrivate.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}
}
