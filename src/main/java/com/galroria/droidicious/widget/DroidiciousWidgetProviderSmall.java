package com.galroria.droidicious.widget;

/**
 * Provides the small widget layout
 * 
 */
public class DroidiciousWidgetProviderSmall extends DroidiciousWidgetProvider {
    
}
