/*
 * Points the application at the free activity subclasses, so navigation opens screens that show
 * ads.
 */
package com.galroria.droidicious.free;

import com.galroria.droidicious.Droidicious;

public class DroidiciousFree extends Droidicious
{
	@Override
	public Class<?> getLinksActivityClass()
	{
		return LinksFreeActivity.class;
	}
	
	@Override
	public Class<?> getAddLinkActivityClass()
	{
		return AddLinkFreeActivity.class;
	}
}
