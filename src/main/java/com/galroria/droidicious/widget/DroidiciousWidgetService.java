/*
 * Hands the list widget its row factory, built over the application's shared database and the
 * application context.
 */
package com.galroria.droidicious.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

import com.galroria.droidicious.Droidicious;
import com.galroria.droidicious.database.DatabaseSource;

/**
 * Provides links to be displayed in the list widget (API 11 and up)
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DroidiciousWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        DatabaseSource database = ((Droidicious)getApplication()).getDatabase();
        // Called by the framework for each bound adapter intent, which carries that widget's id.
        return new DroidiciousWidgetFactory(getApplicationContext(), intent, database);
    }

}
