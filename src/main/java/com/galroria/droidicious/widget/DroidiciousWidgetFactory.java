/*
 * Supplies rows to the scrolling list widget. Each time the data set changes, it reloads the
 * newest links from the local database, filtered by the tags chosen for the widget and capped by
 * the link-count preference. Each row shows a link's description and tags. The row carries a
 * fill-in intent holding the link's address, which the list provider's click template turns into a
 * broadcast that opens the link. The tag separator is fixed when the factory is built, while the
 * tag filter, font size and count are read again on every reload.
 */
package com.galroria.droidicious.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galroria.droidicious.R;
import com.galroria.droidicious.database.DatabaseSource;
import com.galroria.droidicious.model.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides data for the ListView used in the list widget
 * 
 */
class DroidiciousWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Null until onDataSetChanged runs; onCreate calls it so getCount and getViewAt have data.
     */
    private List<Link> mLinks;
    private DatabaseSource mDatabase;
    private Context mContext;
    /**
     * Default cap on links shown; kept from the previous load if the preference cannot be parsed
     * as a number.
     */
    private int mLinkCount = 100;
    private String[] mSelected;
    private SharedPreferences mPreferences;
    private boolean mLargeFont;
    private char mTagSeparator;

    public DroidiciousWidgetFactory(Context context, Intent intent, DatabaseSource database) {
        mContext = context;
        mDatabase = database;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mTagSeparator = mPreferences.getBoolean("comma_tag_separator", true) ? ',' : ' ';
    }

    @Override
    public void onCreate() {
        onDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLinks.size();
    }

    @Override
    public long getItemId(int position) {
        // The list position serves as the id, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Link link = mLinks.get(position);
        
        RemoteViews view = new RemoteViews(mContext.getPackageName(), (mLargeFont ? R.layout.widget_row_layout_big : R.layout.widget_row_layout));

        view.setTextViewText(R.id.link_description, link.getDescription());
        view.setTextViewText(R.id.link_tags, link.getTagList(mTagSeparator));
        
        // Merged by the host into the template intent that the list provider sets, so the click
        // arrives at that provider with the link's address in URL_DATA.
        final Intent fillInIntent = new Intent(DroidiciousWidgetProviderList.VIEW_LINK_ACTION);
        fillInIntent.putExtra(DroidiciousWidgetProviderList.URL_DATA, link.getHref());
        view.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
        
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // One for the normal row layout and one for the large-font row layout.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            // A non-numeric setting is ignored and the previous count is kept.
            mLinkCount = Integer.parseInt(prefs.getString("link_count", "100"));
        } catch (Exception e) { }
        String widgetTags = mPreferences.getString("widget_tags","");
        // Blank entries are dropped; with ',' the setting "news, ,tech" gives the filter {"news",
        // "tech"}.
        String[] sSelected = widgetTags.split(mTagSeparator + "");
        ArrayList<String> aSelected = new ArrayList<String>();
        for (String tag : sSelected) {
            if (tag.trim().length() != 0) {
                aSelected.add(tag.trim());
            }
        }
        mSelected = aSelected.toArray(new String[0]);
        mLargeFont = prefs.getBoolean("widget_large_font", false);
        // Newest links first, at most mLinkCount of them.
        mLinks = mDatabase.getAllLinks(mSelected, "timestamp DESC", "", mLinkCount);
    }

    @Override
    public void onDestroy() {}

}
