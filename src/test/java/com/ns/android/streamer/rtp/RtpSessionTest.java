/*
 * Exercises RtpSession in the order a call uses it. One session builds an SDP offer and the other
 * answers it; each is then initialised with the other side's description, started, stopped and
 * released. Codec choice is read back by parsing a description into an RtpSessionDescription.
 * Audio is checked by pointing the microphone and speaker system properties at files, feeding a
 * 1000 Hz tone in and measuring what the listener wrote out, with a Goertzel filter and an RMS
 * level. The enabled codecs come from the "codecs" default shared preference, which enableCodecs
 * overwrites before sessions are built.
 */
package com.ns.android.streamer.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ns.android.streamer.SampleRate;
import com.ns.android.streamer.codec.AudioCodec;
import com.ns.android.streamer.codec.AudioCodecPreferences;
import com.ns.android.streamer.codec.OpusRFC;

import net.sourceforge.obriza.NewSDPFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** RtpSession as TrboAudioCall uses it: offer, answer, initWithSdp, start, stop, release. */
@RunWith(RobolectricTestRunner.class)
public class RtpSessionTest {
    /**
     * The rate of the tone and of the analysis; with TONE at 1000 Hz, one period is exactly 8
     * samples.
     */
    private static final int RATE = 8000;
    private static final int TONE = 1000;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Replaces the whole enabled set with rtpmap strings such as "PCMU/8000", written with commit
     * so a session built right after reads it.
     */
    private void enableCodecs(String... rtpmaps) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putStringSet("codecs", new HashSet<>(Arrays.asList(rtpmaps))).commit();
    }

    private AudioCodec chosen(String sdp) throws Exception {
        return new RtpSessionDescription(new AudioCodecPreferences(mContext), "127.0.0.1", 0,
                NewSDPFactory.parseSessionDescription(sdp)).getAudioCodec();
    }

    @Test
    public void theAnswerTakesTheBestRankedCommonCodecWithItsFormatParameters() throws Exception {
        // Only the boolean differs between the two sessions: true for the one that makes the
        // offer.
        RtpSession offerer = new RtpSession(mContext, 120, true, "127.0.0.1");
        RtpSession answerer = new RtpSession(mContext, 120, false, "127.0.0.1");
        // No codec preference has been written yet, so the offer carries the default set, which
        // must include payload 121 with its 16 kHz limits.
        String offer = offerer.createSdpOffer(1);
        assertTrue(offer, offer.contains("a=fmtp:121 maxplaybackrate=16000; sprop-maxcapturerate=16000"));
        String answer = answerer.createSdpAnswer(2, offer);
        // Among the common codecs, Opus must win, keeping the offer's payload type 121 and the 16
        // kHz rate from its fmtp line.
        AudioCodec codec = chosen(answer);
        assertTrue(codec instanceof OpusRFC);
        assertEquals(SampleRate.SAMPLINGRATE_16000, codec.getSampleRate());
        assertEquals(121, codec.getPayloadType());
        assertTrue(answer, answer.contains("a=sendrecv"));

        answerer.release();

        // The reused offer still lists the defaults, but this answerer enables only SPEEX and
        // PCMU, and SPEEX must rank first.
        enableCodecs("SPEEX/8000", "PCMU/8000");
        answerer = new RtpSession(mContext, 120, false, "127.0.0.1");
        assertEquals("SPEEX/8000", chosen(answerer.createSdpAnswer(2, offer)).rtpmap());
        offerer.release();
        answerer.release();

        // a connection line at media level alone gives the remote address
        assertEquals("127.0.0.2", new RtpSessionDescription(new AudioCodecPreferences(mContext), "127.0.0.1", 0,
                NewSDPFactory.parseSessionDescription("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                        + "m=audio 4000 RTP/AVP 0\r\nc=IN IP4 127.0.0.2\r\na=rtpmap:0 PCMU/8000\r\n")).getRemoteAddress());
    }

    @Test
    public void anOfferWithNoCommonCodecIsRefused() throws Exception {
        // The offer is made while only PCMU is enabled and the answerer is built after PCMA
        // replaces it, so they share no codec and createSdpAnswer must throw
        // IllegalStateException.
        enableCodecs("PCMU/8000");
        RtpSession offerer = new RtpSession(mContext, 120, true, "127.0.0.1");
        String offer = offerer.createSdpOffer(1);
        enableCodecs("PCMA/8000");
        RtpSession answerer = new RtpSession(mContext, 120, false, "127.0.0.1");
        try {
            answerer.createSdpAnswer(2, offer);
            fail();
        } catch (IllegalStateException expected) {
        }
        offerer.release();
        answerer.release();
    }

    /** Runs a call from a talking session to a listening one and gives what the listener played. */
    private short[] call(int microphoneVolume) throws Exception {
        // Four seconds of tone (32000 samples), longer than the two seconds the call runs.
        File tone = mFolder.newFile();
        Files.write(tone.toPath(), pcm(tone(RATE * 4)));
        File played = mFolder.newFile();
        // The sessions read microphone samples from the first file and write what they play to the
        // second; both are set before the sessions are made.
        System.setProperty("ns.streamer.microphone", tone.getPath());
        System.setProperty("ns.streamer.speaker", played.getPath());

        RtpSession talker = new RtpSession(mContext, 120, true, "127.0.0.1");
        RtpSession listener = new RtpSession(mContext, 120, false, "127.0.0.1");
        String offer = talker.createSdpOffer(1);
        String answer = listener.createSdpAnswer(2, offer);
        // Each side is initialised with the other's description: the listener with the offer, the
        // talker with the answer.
        listener.initWithSdp(NewSDPFactory.parseSessionDescription(offer), null);
        talker.initWithSdp(NewSDPFactory.parseSessionDescription(answer), null);
        talker.setOutgoingVolume(microphoneVolume);
        // The listener starts first so it is receiving before the talker's first packet.
        listener.start();
        talker.start();
        // Two seconds of audio; after stop, a 300 ms wait comes before release so the last writes
        // can land.
        Thread.sleep(2000);
        talker.stop();
        listener.stop();
        Thread.sleep(300);
        talker.release();
        listener.release();

        short[] samples = samples(played);
        // More than RATE / 2 = 4000 samples, half a second, must have been played.
        assertTrue("played " + samples.length, samples.length > RATE / 2);
        return samples;
    }

    /** The tone, 1000 Hz at 8000 Hz. */
    public static short[] tone(int length) {
        // Amplitude 8000; sin(2π·1000·i/8000) repeats every 8 samples, so sample 2 is 8000 and
        // sample 6 is -8000.
        short[] tone = new short[length];
        for (int i = 0; i < length; i++)
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * TONE * i / RATE));
        return tone;
    }

    /** Samples as the audio device's files hold them. */
    public static byte[] pcm(short[] samples) {
        // Two bytes per sample in the platform's native order; the short view keeps that order, so
        // the put fills the returned array directly.
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        pcm.asShortBuffer().put(samples);
        return pcm.array();
    }

    public static short[] samples(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A trailing odd byte is dropped by the integer division.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
        return samples;
    }

    /** The share of the signal's energy at the tone's frequency (Goertzel), after the codec's start. */
    public static double toneShare(short[] samples) {
        // coefficient is 2·cos(2π·1000/8000) = 2·cos(π/4) ≈ 1.414; s1 and s2 hold the last two
        // filter outputs.
        double coefficient = 2 * Math.cos(2 * Math.PI * TONE / RATE), s1 = 0, s2 = 0, energy = 0;
        // The first quarter is skipped so the codec's start does not count.
        int from = samples.length / 4;
        for (int i = from; i < samples.length; i++) {
            double s = samples[i] + coefficient * s1 - s2;
            s2 = s1;
            s1 = s;
            energy += (double) samples[i] * samples[i];
        }
        // Squared magnitude of the 1000 Hz bin: for a pure tone of amplitude A over N samples it
        // is about (A·N/2)², and energy is about N·A²/2, so 2·power/(N·energy) comes to 1; other
        // frequencies or noise lower it.
        double power = s1 * s1 + s2 * s2 - coefficient * s1 * s2;
        // All-zero samples give 0 instead of dividing by zero.
        return energy == 0 ? 0 : 2 * power / ((samples.length - from) * energy);
    }

    private static double rms(short[] samples) {
        double sum = 0;
        for (short s : samples)
            sum += (double) s * s;
        // For the tone above, amplitude 8000, this is about 8000/√2 ≈ 5657; an empty array gives
        // NaN.
        return Math.sqrt(sum / samples.length);
    }

    @Test
    public void aToneCrossesFromOneSessionToTheOtherWithOpusAndWithPcmu() throws Exception {
        // Each codec gets its own call, with only that codec enabled on both sides, since they
        // read the same preference.
        enableCodecs("OPUS/8000");
        short[] opus = call(50);
        assertTrue("rms " + rms(opus), rms(opus) > 1000);
        assertTrue("share " + toneShare(opus), toneShare(opus) > 0.8);

        enableCodecs("PCMU/8000");
        short[] pcmu = call(50);
        assertTrue("rms " + rms(pcmu), rms(pcmu) > 1000);
        assertTrue("share " + toneShare(pcmu), toneShare(pcmu) > 0.9);
    }

    @Test
    public void mutingTheMicrophoneSendsSilence() throws Exception {
        enableCodecs("PCMU/8000");
        // Volume 0 on the talker: what is played must stay below RMS 20, against about 5657 for
        // the tone as written.
        short[] muted = call(0);
        assertTrue("rms " + rms(muted), rms(muted) < 20);
    }
}
