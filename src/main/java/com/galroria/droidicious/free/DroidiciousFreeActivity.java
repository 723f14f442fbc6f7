/*
 * Main screen of the free edition: after the parent's onCreate, the banner goes into main_layout,
 * and the ads are destroyed before the parent's own onDestroy runs.
 */
package com.galroria.droidicious.free;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.galroria.droidicious.DroidiciousActivity;

public class DroidiciousFreeActivity extends DroidiciousActivity 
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
		AdSelector.destroyAd();
		super.onDestroy();		
	}

}
