/*
 * Java peer for an Android accessibility service whose logic lives in a managed type hosted
 * through Mono's TypeManager. Each callback immediately delegates to a native method implemented
 * on the managed side, and the refList methods keep objects reachable for that peer.
 */
package com.ralsaren.android;

public class AccessibilityServiceReceiver extends android.accessibilityservice.AccessibilityService implements mono.android.IGCUserPeer
{

	public AccessibilityServiceReceiver ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass instance skips it here.
		if (getClass () == AccessibilityServiceReceiver.class)
			mono.android.TypeManager.Activate ("NeocomSIP_Android.AccessibilityServiceReceiver, RalsaRenAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onInterrupt ()
	{
		n_onInterrupt ();
	}

	private native void n_onInterrupt ();


	public void onAccessibilityEvent (android.view.accessibility.AccessibilityEvent p0)
	{
		n_onAccessibilityEvent (p0);
	}

	private native void n_onAccessibilityEvent (android.view.accessibility.AccessibilityEvent p0);


	/**
	 * Returns the managed result unchanged. Under the AccessibilityService contract, true consumes
	 * the key event.
	 */
	public boolean onKeyEvent (android.view.KeyEvent p0)
	{
		return n_onKeyEvent (p0);
	}

	private native boolean n_onKeyEvent (android.view.KeyEvent p0);

	/**
	 * Created lazily on the first add. Objects added here stay reachable from this Java object
	 * until monodroidClearReferences empties the list.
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
