/*
 * Java peer for a Firebase messaging service whose handlers live in a managed type activated
 * through Mono's TypeManager. Incoming messages and refreshed tokens are passed straight to native
 * methods implemented on the managed side.
 */
package com.ralsaren.android;

public class MyFirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService implements mono.android.IGCUserPeer
{

	public MyFirebaseMessagingService ()
	{
		super ();
		// Activates the managed type only when the instance is exactly this class.
		if (getClass () == MyFirebaseMessagingService.class)
			mono.android.TypeManager.Activate ("NeocomSIP_Android.MyFirebaseMessagingService, RalsaRenAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onMessageReceived (com.google.firebase.messaging.RemoteMessage p0)
	{
		n_onMessageReceived (p0);
	}

	private native void n_onMessageReceived (com.google.firebase.messaging.RemoteMessage p0);


	public void onNewToken (java.lang.String p0)
	{
		n_onNewToken (p0);
	}

	private native void n_onNewToken (java.lang.String p0);

	/**
	 * Lazily created list that keeps objects added by the managed side reachable until cleared.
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
