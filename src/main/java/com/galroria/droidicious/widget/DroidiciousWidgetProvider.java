/*
 * Draws the fixed-size home-screen widgets as up to ten of the newest links matching the tags
 * chosen for the widget. Each link row opens the link in a browser, the title opens the app, and a
 * refresh button starts a synchronization. The same code serves the size subclasses, and each
 * refreshes only the widgets of its own class. The static updateAll method broadcasts update
 * requests to every widget class, including the list widget, so they all redraw after the data
 * changes.
 */
package com.galroria.droidicious.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.galroria.droidicious.Droidicious;
import com.galroria.droidicious.DroidiciousActivity;
import com.galroria.droidicious.R;
import com.galroria.droidicious.database.DatabaseSource;
import com.galroria.droidicious.model.Link;
import com.galroria.droidicious.services.SynchronizeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the widgets for non-list layouts
 * 
 */
public class DroidiciousWidgetProvider extends AppWidgetProvider {
    
    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Comma unless the user switched to space-separated tags; used both to split the tag
        // filter and to join each link's tags.
        char tagSeparator = prefs.getBoolean("comma_tag_separator",true) ? ',' : ' ';
        String widgetTags = prefs.getString("widget_tags", "");
        boolean largeFont = prefs.getBoolean("widget_large_font", false);
        // Blank entries are dropped, so an empty setting gives an empty filter and ", news" with
        // ',' gives just "news".
        String[] sSelected = widgetTags.split(tagSeparator + "");
        ArrayList<String> aSelected = new ArrayList<String>();
        for (String tag : sSelected) {
            if (tag.trim().length() != 0) {
                aSelected.add(tag.trim());
            }
        }
        String[] selected = aSelected.toArray(new String[0]);
        
        // find the widget being used
        ComponentName thisWidget = new ComponentName(context, getClass());
        // Looks up every widget of the concrete subclass that received the update rather than only
        // the ids passed in, so all widgets of that size are redrawn together.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
          
        // determine how many links to show
        int numberLinks = 10;
        
        // get the most recent links
        DatabaseSource database = ((Droidicious)context.getApplicationContext()).getDatabase();
        // Queried once and shared by every widget of this class, since they all use the same
        // filter.
        List<Link> links = database.getAllLinks(selected, "timestamp DESC", "", numberLinks);
        
        // loop and create links within layout for each widget
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // Clears rows from any earlier update, because rows are added with addView.
            remoteViews.removeAllViews(R.id.widget_container);
            // The raw tag setting doubles as the title, so the user sees which tags are filtered.
            if (widgetTags.trim().length() != 0) {
                remoteViews.setTextViewText(R.id.widget_title, widgetTags);
            } else {
                remoteViews.setTextViewText(R.id.widget_title, "Recent Links");
            }
            
            // when the title is clicked, open the app
            Intent droidiciousIntent = new Intent(context, DroidiciousActivity.class);
            
            // when the refresh button is clicked, refresh the data
            Intent refreshIntent = new Intent(context, SynchronizeService.class);
            // This action string is what the synchronization service is started with.
            refreshIntent.setAction("START_UPDATE_ACTION");
            
            // Set once per widget, so they work also when it shows no links.
            remoteViews.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getActivity(context, 0, droidiciousIntent, 0));
            remoteViews.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getService(context, 0, refreshIntent, 0));
            
            // add desired rows to the layout
            for (int i = 0; i < Math.min(numberLinks,links.size()); i++) {
                Link link = links.get(i);
                
                RemoteViews view = new RemoteViews(context.getPackageName(), (largeFont ? R.layout.widget_row_layout_big : R.layout.widget_row_layout));
                view.setTextViewText(R.id.link_description, link.getDescription());                    
                view.setTextViewText(R.id.link_tags, link.getTagList(tagSeparator));
                
                // when a link is clicked, open it
                Intent hrefIntent = new Intent(Intent.ACTION_VIEW); 
                hrefIntent.setData(Uri.parse(link.getHref()));
                
                // Intents whose data differs are treated as distinct, so each row keeps its own
                // address even though every row uses request code 0.
                view.setOnClickPendingIntent(R.id.link_description, PendingIntent.getActivity(context, 0, hrefIntent, 0));
                view.setOnClickPendingIntent(R.id.link_tags, PendingIntent.getActivity(context, 0, hrefIntent, 0));
                
                remoteViews.addView(R.id.widget_container, view);
            }
            

            // Each widget gets its own RemoteViews built in this pass.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Updates a specific class of widgets when data changes
     * 
     * @param context
     *         current context
     * @param clazz
     *         class of widget to update
     */
    private static void updateClass(Context context, Class clazz) {
        // Sends the standard update broadcast with all ids of the given class, which the framework
        // routes to that class's onUpdate.
        Intent intent = new Intent(context, clazz);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Sent even when no widget of this class is placed, in which case the id array is empty.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, clazz));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
    
    /**
     * Updates all widget types
     * 
     * @param context
     *         current context
     */
    public static void updateAll(Context context) {
        // Covers the four fixed-size classes and the list class, so every kind of widget reloads.
        updateClass(context, DroidiciousWidgetProviderSmall.class);
        updateClass(context, DroidiciousWidgetProviderMedium.class);
        updateClass(context, DroidiciousWidgetProviderLarge.class);
        updateClass(context, DroidiciousWidgetProviderHuge.class);
        updateClass(context, DroidiciousWidgetProviderList.class);
    }
    
}
