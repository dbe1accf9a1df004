/*
 * Decides whether an incoming call invitation is taken or rejected. onRinging reads the SDP and
 * "mobile-extention" bodies of the invite. An empty or unparsable SDP only logs and returns, so
 * the call is neither taken nor rejected. With a parsed SDP, the call is offered to the manager
 * with a new incoming CallListener only when RECORD_AUDIO is granted, the extension body is
 * present and no private call is active. Every other case rejects it. Cancellation is ignored.
 */
package com.ralsaren.android.core.listener;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.ns.sip.ISipContent;
import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.listeners.INewCallListener;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.core.extention.message.TrboParser;
import com.ralsaren.android.core.extention.message.messages.VoiceCall;

import net.sourceforge.obriza.NewSDPFactory;
import net.sourceforge.obriza.SDPParseException;
import net.sourceforge.obriza.SessionDescription;

import org.slf4j.LoggerFactory;

public class NewCallListener implements INewCallListener {
	private final Context mContext;
	private final TrboManager mTrboManager;

	public NewCallListener(Context context, TrboManager trboManager) {
		mTrboManager = trboManager;
		mContext = context;
	}

	@Override
	public void onCancelled(String callId) {
	}

	@Override
	public void onRinging(String callId, SipProfile caller,
                          ISipContent content) {
		String mobExt = content.getBodyForType("application", "mobile-extention");
		String sdpBody = content.getBodyForType("application", "sdp");
		SessionDescription sd = null;

		if (!TextUtils.isEmpty(sdpBody)) {
			try {
				sd = NewSDPFactory.parseSessionDescription(sdpBody);
			} catch (SDPParseException e) {
				LoggerFactory.getLogger(getClass()).debug(sdpBody);
				sdpBody = "" + sdpBody;
				sdpBody = sdpBody.trim();
				LoggerFactory.getLogger(getClass()).debug(sdpBody, e);
				// Returns without rejecting, so a call with a broken SDP is left unanswered here.
				return;
			}

			// 0 is PackageManager.PERMISSION_GRANTED; without microphone access the call is
			// refused rather than taken silently.
			if (ActivityCompat.checkSelfPermission(mContext, "android.permission.RECORD_AUDIO") == 0) {
				if (!TextUtils.isEmpty(mobExt)) {
					// The cast assumes the parser yields a VoiceCall; any other message type
					// throws ClassCastException.
					VoiceCall vcall = (VoiceCall) TrboParser.getInstance().parse(mobExt);
					if (!mTrboManager.hasActivePrivateCall()) {
						mTrboManager.tryTakeAudioCall(callId, sd, vcall, new CallListener(mContext, mTrboManager, true));
					} else {
						// Only one private call at a time; a second invite is rejected while one
						// is active.
						mTrboManager.rejectCall(callId, sd);
					}
				} else {
					mTrboManager.rejectCall(callId, sd);
				}
			} else {
				LoggerFactory.getLogger(getClass()).debug("Do not have RECORD_AUDIO permission");
				mTrboManager.rejectCall(callId, sd);
			}
		} else {
			// The exception is built only to log a stack trace with the empty body; it is never
			// thrown.
			Exception ex = new Exception("application/sdp is '" + sdpBody + "'");
			LoggerFactory.getLogger(getClass()).debug("", ex);
		}
	}
}
