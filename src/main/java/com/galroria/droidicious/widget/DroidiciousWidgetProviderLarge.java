package com.galroria.droidicious.widget;

/**
 * Provides the large widget layout
 * 
 */
public class DroidiciousWidgetProviderLarge extends DroidiciousWidgetProvider {
    
}
