/*
 * Java peer for a broadcast receiver whose onReceive logic lives in a managed type activated
 * through Mono's TypeManager. Each received broadcast passes its context and intent straight to
 * the native handler.
 */
package com.ralsaren.android;

public class RemoveApp extends android.content.BroadcastReceiver implements mono.android.IGCUserPeer
{

	public RemoveApp ()
	{
		super ();
		// Skipped for subclasses, which are not activated as this managed type here.
		if (getClass () == RemoveApp.class)
			mono.android.TypeManager.Activate ("AndroidBase.RemoveApp, AndroidBase", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);

	/**
	 * Holds references added by the managed side until monodroidClearReferences runs.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
