/*
 * Adds push-to-talk floor control to a SIP audio call: the PttState value decides whether RTP
 * audio is received, sent, both or neither. Local presses go through sendPtt, which either sends
 * at once or holds one command until audio starts or the state next settles. A send moves to
 * QUEUING and its answer returns through processDeliveredPttMessage, while other parties' floor
 * messages arrive through processReceivedPttMessage. Subclasses supply the messages and the
 * transition rules through the abstract hooks. A change to TALK applies only when the talk tone
 * finishes, so mPttState keeps its old value while the tone plays.
 */
package com.ns.sip;

import android.content.Context;

import com.ns.sip.android.net.sip.SipAudioCall;
import com.ns.sip.android.net.sip.SipException;
import com.ns.sip.android.net.sip.SipProfile;
import com.ns.sip.util.HeadsetManager;
import com.ns.sip.util.TalkPermitTone;

import org.slf4j.LoggerFactory;

public abstract class PttSipAudioCall<S> extends SipAudioCall {
  
  
  private final TalkPermitTone mTalkPermitTone;
  private final S mSubscriber;
  private S mSender;
  private final HeadsetManager mHeadsetManager;
  private int mPttState;
  private Boolean mLastPttCommand;

  /**
   * At most one held command; while it is non-null, sendPtt(boolean) ignores further presses until
   * the command is sent.
   */
  protected Boolean mPendingPttCommand;
  
  public PttSipAudioCall(Context context, SipProfile localProfile, TalkPermitTone talkPermitTone, S subscriber, int initialPttState) {
    super(context, localProfile);

    mTalkPermitTone = talkPermitTone;
    mSubscriber = subscriber;
    mHeadsetManager = new HeadsetManager(context);
    mHeadsetManager.register();
    // mPttState is still 0 here, so an initial NONE causes no transition and leaves the stream
    // flags untouched, though onPttStateChanged is still called.
    setPttState(null, initialPttState);
  }
  
  
  @Override
  public void endCall() throws SipException {
    super.endCall();
    setPttState(null, PttState.NONE);
  }
  
  
  @Deprecated
  protected void setPttState(S sender, final int newState) {
    LoggerFactory.getLogger(getClass()).debug("sender: "+ sender + ", pttState=" + PttState.toString(newState));
    
    synchronized (this) {
      TalkPermitTone.Callback callback = null;
      // Asking for the current state again does nothing here; for any other state the callback
      // applies it either after the talk tone or at once.
      if (newState != mPttState) {
        callback = new TalkPermitCallback(newState, sender);
        if(newState == PttState.TALK) {
          playTalkTone(callback);
        } else {
          if (mTalkPermitTone != null) {
            mTalkPermitTone.cancel();
          }
          callback.onPlayFinished();
        }
      }
    }
    
    // Called outside the lock on every call, even when the state did not change or the talk tone
    // is still playing.
    onPttStateChanged(sender, newState);
  }
  
  
  @Deprecated
  public int getPttState() {
    return mPttState;
  }
  
  
  @Deprecated
  public S getSender() {
    return mSender;
  }
  
  
  @Override
  public void startAudio() {
    super.startAudio();
    mHeadsetManager.onStartAudio();
    sendPendingPtt();
  }
  
  
  @Override
  protected synchronized void close(boolean closeRtp) {
    super.close(closeRtp);
    if (closeRtp) {
      mHeadsetManager.onStopAudio();
      mHeadsetManager.unregister();
    }
  }
  
  
  /**
   * Returns without effect while a command is already held or there is no SIP session; outside a
   * call the press is held rather than sent.
   */
  public synchronized void sendPtt(boolean ptt) {
    if(    mPendingPttCommand != null
       || (mSipSession == null))
    {
      return;
    }
    if(isInCall()) {
      if(shouldSendOutgoingPtt(ptt, mPttState)) {
        sendPttInternal(ptt);
      }
    } else {
      mPendingPttCommand = ptt;
    }
  }

  public synchronized void sendPtt(boolean ptt, int pttstate) {

    // Pressing while both the given and the current state are LISTEN only plays the error tone.
    if ( ptt && pttstate == PttState.LISTEN && mPttState == PttState.LISTEN) {
      playErrorTone(null);
    }
    else {

      if (pttstate != mPttState)
        mPttState = pttstate;

      if(mSipSession == null) {
        return;
      }

      if(isInCall()) {
        if(shouldSendOutgoingPtt(ptt, mPttState)) {
          sendPttInternal(ptt);
        }
      } else {
        // Unlike the one-argument form, this replaces any command already held.
        mPendingPttCommand = ptt;
      }
    }
  }

  
  private synchronized void sendPendingPtt() {
    LoggerFactory.getLogger(getClass()).debug("ptt="+mPendingPttCommand+", state="+PttState.toString(mPttState));
    
    if(mPendingPttCommand != null) {
      final boolean ptt = mPendingPttCommand;
      // Cleared before sending because sendPttInternal moves to QUEUING, whose callback calls this
      // method again; the cleared field stops that nested call from sending a second time.
      mPendingPttCommand = null;
      sendPttInternal(ptt);
    }
  }

  
  private void sendPttInternal(boolean currentPttCommand) {
    LoggerFactory.getLogger(getClass()).debug("currentPttCommand=" + currentPttCommand + " mLastPttCommand=" + mLastPttCommand + ", state="+PttState.toString(mPttState));
    
    setPttState(null, PttState.QUEUING);
    
    sendPttMessage(currentPttCommand);
      
    // Remembered so that processDeliveredPttMessage can pass on the command its answer refers to.
    mLastPttCommand = currentPttCommand;
  }

  
  protected synchronized void processDeliveredPttMessage(final int statusCode, final String statusText) {
    
    Boolean lastPttCommand = mLastPttCommand;
    mLastPttCommand = null;
    
    try {
      int newState = transactOutgoingPtt(statusCode, statusText, lastPttCommand, mPttState);
      LoggerFactory.getLogger(PttSipAudioCall.class).debug("current state="+PttState.toString(mPttState)+" received state="+PttState.toString(newState)+" last command ptt="+lastPttCommand);

      // While the call is listening to another talker, answers to this call's own commands change
      // nothing.
      if (mPttState != PttState.LISTEN) {
        if(newState != mPttState) {
          setPttState(null, newState);
        } 
        // A QUEUING result means the floor is still awaited, so a held command stays held; any
        // other result sends it at once.
        if (newState != PttState.QUEUING) {
          sendPendingPtt();
        }
      }
    } catch(IllegalPttTransactionException e) {
      // An answer without a rule ends the wait: the floor is free again and the error tone plays.
      if(mPttState == PttState.QUEUING) {
        LoggerFactory.getLogger(PttSipAudioCall.class).info("IllegalPttTransactionException " + e);
        onError(e.getErrorCode(), e.getErrorString());
        setPttState(null, PttState.NONE);
        playErrorTone(null);
      }
    }
  }
  
  
  protected synchronized boolean processReceivedPttMessage(S sender, boolean ptt) {
    boolean isAccepted = false;
    
    try {
      final int shouldSetState = mPttState;
      if(shouldAcceptIncomingPtt(ptt, shouldSetState)) {
        int newState = transactIncomingPtt(ptt, shouldSetState);
        setPttState(sender, newState);
        isAccepted = true;
      }
    } catch (IllegalPttTransactionException e) {
      onError(e.getErrorCode(), e.getErrorString());
      setPttState(null, PttState.NONE);
      playErrorTone(null);
    }
    
    // True only when the hook accepted the message and the transition did not throw.
    return isAccepted;
  }
  
  
  protected abstract void sendPttMessage(boolean ptt);
  
  
  protected abstract void onError(int errorCode, String errorMessage);
  
  
  protected abstract void onPttStateChanged(final S sender, final int pttState);


  protected abstract int transactOutgoingPtt(final int statusCode, final String statusText, final Boolean ptt, final int pttState) throws IllegalPttTransactionException;
  

  protected abstract int transactIncomingPtt(final boolean ptt, final int pttState) throws IllegalPttTransactionException;


  protected abstract boolean shouldAcceptIncomingPtt(final boolean ptt, final int pttState);
  
  
  protected abstract boolean shouldSendOutgoingPtt(final boolean ptt, final int pttState);
  
  
  public S getSubscriber() {
    return mSubscriber;
  }
  
  
  public void playErrorTone(TalkPermitTone.Callback callback) {

    LoggerFactory.getLogger(PttSipAudioCall.class).debug("Playing");
    // Does nothing when the call was built without a tone player.
    if (mTalkPermitTone != null) {
      mTalkPermitTone.playErrorTone(callback);
    }
  }
  
  
  private void playTalkTone(TalkPermitTone.Callback callback) {
    if (mTalkPermitTone != null) {
      mTalkPermitTone.playTalkTone(callback);
    } else {
      // Without a tone player the state is applied immediately, so TALK still takes effect.
      callback.onPlayFinished();
    }
  }
  
  
  /**
   * Carries a target state and sender until the tone ends, then applies them under the call's
   * lock.
   */
  private class TalkPermitCallback implements TalkPermitTone.Callback {
    
    
    private final int mNewPttState;
    private final S   mNewSender;

    
    private TalkPermitCallback(final int newPttState, final S newSender) {
      mNewPttState = newPttState;
      mNewSender = newSender;
    }
    
    
    @Override
    public void onPlayFinished() {
      synchronized (PttSipAudioCall.this) {
        mPttState = mNewPttState;
        mSender = mNewSender;
        
        // NONE and QUEUING mute both directions, LISTEN only receives, TALK only sends and ERROR
        // does both; any other value leaves the flags as they were.
        if (mPttState == PttState.NONE) {
          mRecvEnabled = false;
          mSendEnabled = false;
        } else if (mPttState == PttState.QUEUING) {
          mRecvEnabled = false;
          mSendEnabled = false;
        } else if (mPttState == PttState.LISTEN) {
          mRecvEnabled = true;
          mSendEnabled = false;
        } else if (mPttState == PttState.TALK) {
          mRecvEnabled = false;
          mSendEnabled = true;
        } else if (mPttState == PttState.ERROR) {
          mRecvEnabled = true;
          mSendEnabled = true;
        }
        
        updateRtpSessionStreams();
        
        sendPendingPtt();
      }
    }
  }

  
  private class TaskCall {
    int state;
    boolean ptt;

    TaskCall(int s, boolean p) {
      state = s;
      ptt = p;
    }

    @Override
    public String toString() {
      return "[state=" + PttState.toString(state) + " ptt=" + ptt + "]";
    }
  }
}
