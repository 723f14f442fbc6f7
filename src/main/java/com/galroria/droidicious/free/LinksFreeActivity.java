/*
 * Links screen of the free edition: it shows the banner in main_layout after the parent's onCreate
 * and destroys ads after onDestroy. It names AddLinkFreeActivity as its add-link screen, so that
 * screen shows ads too.
 */
package com.galroria.droidicious.free;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.galroria.droidicious.LinksActivity;

public class LinksFreeActivity extends LinksActivity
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
	
	@Override
	public Class<?> getAddLinkActivityClass()
	{
		return AddLinkFreeActivity.class;
	}
}
