/*
 * Runs the requested calls in order against one launched activity, so wrapper state left by one
 * call is seen by later ones.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the engine's script bridge: starts the app through AppActivity, then calls the
 * PlatformWrapper static methods named in the system property "calls" ("name[ argument];..."),
 * printing each return value, the intent the call started and any new clipboard text.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptBridge
{
	@Test
	public void run() throws Exception
	{
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// An unset property gives one empty entry, which is skipped, so nothing runs.
		for (String call : System.getProperty("calls", "").split(";"))
		{
			if (call.trim().isEmpty())
				continue;
			// Splits at the first space only, so an argument may hold spaces but never a
			// semicolon.
			String[] parts = call.trim().split(" ", 2);
			// An argument is always one String, so only methods taking a String can receive it.
			Object[] args = parts.length == 2 ? new Object[] {parts[1]} : new Object[0];
			// Kept to spot a new clip by reference after the call.
			ClipData clipBefore = clipboard.getPrimaryClip();
			Method method = find(parts[0], args.length);
			Object result = method.invoke(null, args);
			// invoke returns null for void methods, hence the explicit label.
			System.out.println(call.trim() + " -> " + (method.getReturnType() == void.class ? "void" : result));
			// Taking the next started intent removes it, so each is printed once.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				System.out.println("  intent: action=" + intent.getAction() + " data=" + intent.getDataString()
						+ " package=" + intent.getPackage() + " extras=" + intent.getExtras());
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != clipBefore)
				System.out.println("  clipboard: " + clip.getItemAt(0).getText());
		}
	}

	/**
	 * Returns the first public static match on name and parameter count; parameter types are not
	 * compared.
	 */
	private static Method find(String name, int argCount) throws NoSuchMethodException
	{
		for (Method method : PlatformWrapper.class.getMethods())
			if (method.getName().equals(name) && method.getParameterCount() == argCount && Modifier.isStatic(method.getModifiers()))
				return method;
		throw new NoSuchMethodException(name + " with " + argCount + " argument(s)");
	}
}
