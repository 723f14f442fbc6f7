package com.galroria.droidicious.widget;

/**
 * Provides the medium widget layout
 * 
 */
public class DroidiciousWidgetProviderMedium extends DroidiciousWidgetProvider {
    
}
