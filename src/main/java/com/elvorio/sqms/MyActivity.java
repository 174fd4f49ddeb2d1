/*
 * Stores the application object, cast to MyGlobal, and this activity as mContext in onCreate, so
 * subclasses can use both only after calling super.onCreate.
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.selrivo.MyGlobal;

// Base of the invisible trampoline activities (notifyActionActivity): no UI of its own.
public abstract class MyActivity extends Activity
{
	protected MyGlobal myglobal;
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myglobal = (MyGlobal)getApplicationContext();
		mContext = this;
	}
}
