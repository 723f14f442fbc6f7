/*
 * Sets up the scrolling list widget, which needs API 11 or later. For each widget it binds the
 * list to the widget service, which creates the row factory, and sets a click template that
 * broadcasts back to this provider. It also sets the title and refresh buttons. When a row is
 * clicked, onReceive gets the broadcast with the row's address and opens it in a browser. After
 * each widget is updated, the list data is marked as changed so the factory reloads its links.
 */
package com.galroria.droidicious.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.galroria.droidicious.DroidiciousActivity;
import com.galroria.droidicious.R;
import com.galroria.droidicious.services.SynchronizeService;

/**
 * Provides the list widget layout (API 11 and up)
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DroidiciousWidgetProviderList extends AppWidgetProvider {
    
    /**
     * Action of the broadcast that a row click sends; the factory uses it for its fill-in intents.
     */
    public static final String VIEW_LINK_ACTION = "com.galroria.droidicious.widget.DroidiciousWidgetProviderList.VIEW_LINK_ACTION";
    /**
     * Extra key that carries the clicked link's address.
     */
    public static final String URL_DATA = "com.galroria.droidicious.widget.DroidiciousWidgetProviderList.URL_DATA";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(VIEW_LINK_ACTION)) {
            String url = intent.getStringExtra(URL_DATA);
            Intent hrefIntent = new Intent(Intent.ACTION_VIEW);
            // Needed because the activity is started from a broadcast receiver's context, not from
            // an activity.
            hrefIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            hrefIntent.setData(Uri.parse(url));
            context.startActivity(hrefIntent);
        }
        // Passing every broadcast on lets the base class still dispatch update broadcasts to
        // onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String widgetTags = prefs.getString("widget_tags","");
        for (int i = 0; i < appWidgetIds.length; i++) {
            Intent intent = new Intent(context, DroidiciousWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Encodes the intent, including its widget id extra, into its data, because extras
            // alone do not make intents distinct. Each widget therefore gets its own list adapter
            // binding.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_layout_list);
            view.setRemoteAdapter(appWidgetIds[i], R.id.widget_container, intent);
            
            Intent hrefIntent = new Intent(context, DroidiciousWidgetProviderList.class);
            // Made unique per widget in the same way, so each widget gets its own pending
            // template.
            hrefIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent hrefPendingIntent = PendingIntent.getBroadcast(context, 0, hrefIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // Row clicks broadcast this template merged with each row's fill-in intent, which
            // supplies VIEW_LINK_ACTION and URL_DATA.
            view.setPendingIntentTemplate(R.id.widget_container, hrefPendingIntent);
            

            // when the title is clicked, open the app
            Intent droidiciousIntent = new Intent(context, DroidiciousActivity.class);
            view.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getActivity(context, 0, droidiciousIntent, 0));
            
            // when the refresh button is clicked, refresh the data
            Intent refreshIntent = new Intent(context, SynchronizeService.class);
            refreshIntent.setAction("START_UPDATE_ACTION");
            view.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getService(context, 0, refreshIntent, 0));
            
            // Only the untrimmed length is checked here, so a setting made of spaces is shown as
            // the title.
            if (widgetTags.length() != 0) {
                view.setTextViewText(R.id.widget_title, widgetTags);
            } else {
                view.setTextViewText(R.id.widget_title, "Recent Links");
            }
            
            appWidgetManager.updateAppWidget(appWidgetIds[i], view);
            // Makes the factory's onDataSetChanged run again, so changes to tags or links appear
            // in the list.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_container);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
}
