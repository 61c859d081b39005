/*
 * Starts the game activity, lets the engine set up first, then creates the PlatformWrapper tied to
 * this activity.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's start: the game activity hands itself to PlatformWrapper, whose static calls the
 * game's scripts then make.
 */
public class AppActivity extends Cocos2dxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new PlatformWrapper(this);
	}
}
