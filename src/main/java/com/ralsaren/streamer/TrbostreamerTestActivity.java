/*
 * Test screen that runs one audio stream at a time. button1 receives audio from the network into
 * the speaker, button3 sends microphone audio to a host:port typed by the user, and button2 stops
 * whichever stream is active. The spinner picks the codec, and the seek bar supplies a value in
 * steps of 20 that is passed to the remote source or target. Each start opens a Stream and
 * registers it with Trbostreamer, while stop and onDestroy unregister it before closing it. The
 * start buttons stay disabled while a stream is active, so mActiveStream is not replaced while it
 * is open.
 */
package com.ralsaren.streamer;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaren.streamer.codecs.AudioCodec;
import com.ralsaren.streamer.codecs.L16;
import com.ralsaren.streamer.codecs.L8;
import com.ralsaren.streamer.codecs.Opus;
import com.ralsaren.streamer.codecs.PCMA;
import com.ralsaren.streamer.codecs.PCMU;
import com.ralsaren.streamer.codecs.Speex;

import java.net.InetAddress;
import java.util.ArrayList;

public class TrbostreamerTestActivity extends Activity implements View.OnClickListener{

	private Button mButton1;
	private Button mButton2;
	private Button mButton3;

	private String mIpAddr;
	private TextView mTextView5;
	private TextView mTextView6;
	private TextView mTextView7;
	private EditText mEditText2;
	
	private Spinner mSpinner1;
	private SeekBar mSeekBar1;
	
	/**
	 * The order matters: onCreate fills the spinner in this order, and getAudioCodec maps the
	 * selected position straight back into this list.
	 */
	private ArrayList<AudioCodec> codecs  = new ArrayList<AudioCodec>();
	
	private Stream mActiveStream;
	
	public TrbostreamerTestActivity() {
		codecs.add(PCMU.PCMU);
		codecs.add(PCMA.PCMA);
		codecs.add(new L16());
		codecs.add(new L8(96));
		codecs.add(new Speex(97, 8));
		// Payload types 96, 97 and 98 lie in the RTP dynamic range, while PCMU and PCMA use their
		// shared static instances.
		codecs.add(new Opus(98, 64000));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
			
		mButton1 = (Button) findViewById(R.id.button1);
		mButton2 = (Button) findViewById(R.id.button2);
		mButton3 = (Button) findViewById(R.id.button3);
		mTextView5 = (TextView) findViewById(R.id.textView5);
		mTextView6 = (TextView) findViewById(R.id.textView6);
		mTextView7 = (TextView) findViewById(R.id.textView7);
		mEditText2 = (EditText) findViewById(R.id.editText2);
		
		mButton1.setOnClickListener(this);
		mButton2.setOnClickListener(this);
		mButton3.setOnClickListener(this);
		
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		// Dotted form of the Wi-Fi interface's IPv4 address. It is shown to the user and later
		// used as the address of the receiving source.
		mIpAddr = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());	
		mTextView6.setText(mIpAddr);
		
		String[] codecStrings = new String[codecs.size()];
		for (int i = 0; i < codecs.size(); i++) {
			codecStrings[i] = codecs.get(i).getRtpmap();
		}
		mSpinner1 = (Spinner) findViewById(R.id.spinner1);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, codecStrings);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner1.setAdapter(dataAdapter);
		mSeekBar1 = (SeekBar)findViewById(R.id.seekBar1);
		mSeekBar1.setMax(200);
		mSeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    private int stepSize = 20;
		    @Override
			public void onStopTrackingTouch(SeekBar seekBar) {
		    	
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        // Integer division truncates before Math.round sees the value, so progress snaps
		        // down: 37 gives 1*20 = 20, and 59 gives 40. The snapped value is already a
		        // multiple of 20, so setting it again leaves it unchanged.
		        int newProgress = Math.round(progress / stepSize) * stepSize;
		        seekBar.setProgress(newProgress);
		        mTextView7.setText(String.valueOf(newProgress));
			}
		});
		mTextView7.setText(String.valueOf(mSeekBar1.getProgress()));
		
		// Stop starts out disabled because there is no stream to stop yet.
		mButton2.setEnabled(false);		
	}

	private AudioCodec getAudioCodec() {
		return codecs.get(mSpinner1.getSelectedItemPosition());
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.button1) {
				AudioCodec codec = getAudioCodec();
				// The seek bar value goes in as the second argument. The local port the source
				// picks is shown in textView5 so that a sender knows where to send.
				RemoteSource source = new RemoteSource(InetAddress.getByName(mIpAddr), mSeekBar1.getProgress(), Trbostreamer.BUFFER_LEN, codec);
				mActiveStream = new Stream(new Source[] { source }, new Target[] { SpeakerTarget.getInstance() });
				mActiveStream.open();
				Trbostreamer.add(mActiveStream);
				mButton1.setEnabled(false);
				mButton2.setEnabled(true);
				mButton3.setEnabled(false);
				mEditText2.setEnabled(false);
				mSpinner1.setEnabled(false);
				mTextView5.setText(String.valueOf(source.getLocalPort()));				
			} else if (v.getId() == R.id.button2) {
				if (mActiveStream != null) {
					// The stream leaves the engine before it is closed, the same order
					// Trbostreamer.CLOSE follows.
					Trbostreamer.remove(mActiveStream);
					mActiveStream.close();
					mActiveStream = null;
				}
				mButton1.setEnabled(true);
				mButton2.setEnabled(false);
				mButton3.setEnabled(true);
				mEditText2.setEnabled(true);
				mSpinner1.setEnabled(true);
				mTextView5.setText("");
			} else if (v.getId() == R.id.button3) {
				// Input must be host:port. Without a colon, values[1] throws, and a non-numeric
				// port throws NumberFormatException; both end in the toast below.
				String[] values = mEditText2.getText().toString().split(":");
				String ip = values[0];
				int port = Integer.parseInt(values[1]);
				AudioCodec codec = getAudioCodec();
				mActiveStream = new Stream(
						new Source[] { MicrophoneSource.getInstance() },
						new Target[] { new RemoteTarget(InetAddress.getByName(ip), port, mSeekBar1.getProgress(), codec) });
				mActiveStream.open();
				Trbostreamer.add(mActiveStream);
				mButton1.setEnabled(false);
				mButton2.setEnabled(true);
				mButton3.setEnabled(false);
				mEditText2.setEnabled(false);
				mSpinner1.setEnabled(false);
			}
		} catch (Exception ex) { 
			// On any failure the button states stay as they were, because they are only changed
			// after the stream is added.
			ex.printStackTrace();
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Exceptions are swallowed here so that super.onDestroy always runs.
		if (mActiveStream != null) {
			try {
				Trbostreamer.remove(mActiveStream);
				mActiveStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mActiveStream = null;
		}
		super.onDestroy();
	}
}
