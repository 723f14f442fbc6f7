package com.galroria.droidicious.widget;

/**
 * Provides the huge widget layout
 * 
 */
public class DroidiciousWidgetProviderHuge extends DroidiciousWidgetProvider {
    
}
