// Stand-in for the cocos2d-x engine's Cocos2dxActivity, which is not rebuilt here: it only keeps
// the running game activity (the one last created) for the static getContext() that the project
// calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity
{
	private static Cocos2dxActivity sContext;

	/**
	 * Only records the activity; the engine's class also sets up its game view and native engine
	 * here, which this stub skips.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext()
	{
		return sContext;
	}
}
