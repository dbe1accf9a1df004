/*
 * Test screen that sets up receiving RTP audio: it shows the device's Wi-Fi IPv4 address, opens a
 * native socket on that address, starts keep-alive packets to a fixed destination, and connects an
 * RTP source using a PCMA codec to a speaker set to 16 kHz, 16-bit mono. The button toggles the
 * keep-alive sender. onDestroy releases the source, speaker, keep-alive and socket, skipping any
 * that setup never assigned.
 */
package com.ns.android.streamer;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ns.android.streamer.codec.AudioCodec;
import com.ns.android.streamer.codec.PCMA;
import com.ns.android.streamer.end.Speaker;
import com.ns.android.streamer.source.RtpSourcePoint;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NSStreamerTestActivity extends Activity {

	private Button button;
	private RtpKeepAlive rtpKeepAlive;
	private NativeSocket mRtpSocket;
	private RtpSourcePoint rtpSourcePoint;
	private Speaker mSpeaker;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		this.button = (Button) findViewById(R.id.button);

		WifiManager sytsemService = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = sytsemService.getConnectionInfo();
		int ipAddress = info.getIpAddress();
		// formatIpAddress turns the int from WifiInfo into dotted IPv4 text; the same string is
		// shown on screen and passed to the socket as its local address.
		String myIP = Formatter.formatIpAddress(ipAddress);
		((TextView) findViewById(R.id.textView1)).setText(myIP);

		try{
			InetAddress dstAddr = InetAddress.getByName("10.10.101.196");
			int dstRtpPort = 44444;
			int keepalive = 1000;

			mRtpSocket = new NativeSocket(myIP);
			// The local port is read back from the native socket after creation and is only
			// logged.
			Log.d(NSStreamerTestActivity.class.getSimpleName(), "Audio Port: "+ mRtpSocket.getLocalPort());
			PcmFormat pcmFormat = new PcmFormat(SampleRate.SAMPLINGRATE_16000, SampleSize.FIXED_16, Channels.MONO);
			
			AudioCodec aCodec = new PCMA();

			// The keep-alive sender and the RTP source share this one socket; the destination is
			// set before open and start.
			rtpKeepAlive = new RtpKeepAlive(keepalive, mRtpSocket);
			rtpKeepAlive.setDestination(dstAddr, dstRtpPort);
			rtpKeepAlive.open();
			rtpKeepAlive.start();

			rtpSourcePoint = new RtpSourcePoint(mRtpSocket, 300);
			rtpSourcePoint.setAudioCodec(aCodec);
			rtpSourcePoint.setEnabled(true);
			rtpSourcePoint.open();

			// set audio stream to speaker
			mSpeaker  = new Speaker(OpenSLEngine.ENGINE);
			mSpeaker.setFormat(pcmFormat);
			mSpeaker.open();

			// The sink is attached only after both the source and the speaker have been opened.
			rtpSourcePoint.setSink(mSpeaker);
		}catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		// If setup failed before rtpKeepAlive was assigned, a click does nothing.
		this.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(rtpKeepAlive == null){
					return;
				}
				if(rtpKeepAlive.isStarted()){
					rtpKeepAlive.stop();
				}else{
					rtpKeepAlive.start();
				}
			}
		});
	}

	/** Each creation opens its own socket, keep-alive, source and speaker, so they end here. */
	@Override
	protected void onDestroy() {
		if (rtpSourcePoint != null) {
			rtpSourcePoint.close();
		}
		if (mSpeaker != null) {
			mSpeaker.close();
		}
		if (rtpKeepAlive != null) {
			rtpKeepAlive.stop();
		}
		if (mRtpSocket != null) {
			mRtpSocket.close();
		}
		if (rtpKeepAlive != null) {
			rtpKeepAlive.close();
		}
		super.onDestroy();
	}
}
