/*
 * Adds the free edition's ad banner to the add-link screen: showAd runs after the parent's
 * onCreate, and destroyAd frees the ad views after the parent's onDestroy.
 */
package com.galroria.droidicious.free;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.galroria.droidicious.AddLinkActivity;

public class AddLinkFreeActivity extends AddLinkActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		final FrameLayout layout = (FrameLayout)findViewById(R.id.main_layout);
		AdSelector.showAd(this, layout);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		AdSelector.destroyAd();
	}
}
