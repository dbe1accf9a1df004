/*
 * Wraps a native codec instance held as a long handle and exposes its name, payload type, packet
 * size and PCM format through native getters. It turns these values into SDP rtpmap and fmtp
 * strings. Subclasses get the handle from their own native create call and pass it to the
 * protected constructor, and finalize hands it to the native destroy. The two static build methods
 * go the other way: they parse an rtpmap, plus a payload type, ptime and fmtp for the remote case,
 * into the matching subclass, or return null when the name is not recognised.
 */
package com.ns.android.streamer.codec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ns.android.streamer.Channels;
import com.ns.android.streamer.PcmFormat;
import com.ns.android.streamer.SampleRate;
import com.ns.android.streamer.SampleSize;

import java.util.Locale;

/**
 * Base class for audio codecs backed by a native instance.
 */
public abstract class AudioCodec
{
    /**
     * Packet time that build(String) gives every Opus and Speex it creates; AudioCodecPreferences
     * also uses it for the OpusRFC companions.
     */
    public static final int DEFAULT_PTIME = 60;
    /**
     * Handle returned by a subclass's native create; it is the only state kept on the Java side
     * and is passed to destroy only from finalize.
     */
    protected final long ptr;

    protected AudioCodec(long ptr)
    {
        this.ptr = ptr;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Because the handle is released only here, the native instance lives until the garbage
        // collector finalizes this object.
        destroy(ptr);
    }

    /**
     * @return codec name for SDP (which is appended right after 'a=rtpmap:' param).
     */
    @NonNull
    public String rtpmap()
    {
        // Mono leaves out the channel field: a codec named x at 16000 Hz gives X/16000 when mono,
        // and otherwise X/16000/n, with n taken from getChannels().value().
        return getChannels() == Channels.MONO ?
                getName().toUpperCase()
                        + "/" + getSampleRate().value() :
                getName().toUpperCase()
                        + "/" + getSampleRate().value() + "/" + getChannels().value();
    }

    /**
     * @return codec attributes for SDP (which is appended right after 'a=fmtp:' params).
     */
    @Nullable
    public String fmtp()
    {
        return null;
    }

    @NonNull
    public PcmFormat getPcmFormat()
    {
        return new PcmFormat(getSampleRate(), getSampleSize(), getChannels());
    }

    @NonNull
    public final Channels getChannels()
    {
        // The native side reports plain ints, and each getter maps them back to the enum through
        // valueOf.
        return Channels.valueOf(getChannelsNative());
    }

    @NonNull
    public final SampleSize getSampleSize()
    {
        return SampleSize.valueOf(getSampleSizeNative());
    }

    @NonNull
    public final SampleRate getSampleRate()
    {
        return SampleRate.valueOf(getSampleRateNative());
    }

    /**
     * Builds local-only codecs.
     *
     * @return corresponding instance of audio codec by rtpmap or null if not supported.
     */
    @Nullable
    public static AudioCodec build(String rtpmap)
    {
        // The rtpmap must hold at least a name and a numeric clock; fewer fields or a non-numeric
        // clock throws instead of returning null.
        String[] rtpmapValues = rtpmap.split("/");
        String name = rtpmapValues[0];
        SampleRate clock = SampleRate.valueOf(Integer.parseInt(rtpmapValues[1]));
        Channels channels;
        if (rtpmapValues.length > 2)
            channels = Channels.valueOf(Integer.parseInt(rtpmapValues[2]));
        else // if not specified channels count -> 1
            channels = Channels.MONO;
        // Names match without regard to case. PCMU and PCMA ignore the parsed clock and channels,
        // Opus and Speex get their default payload type and DEFAULT_PTIME, and any other name
        // returns null.
        return name.toLowerCase(Locale.ENGLISH).equals("pcmu") ?
                new PCMU() :
                name.toLowerCase(Locale.ENGLISH).equals("pcma") ?
                        new PCMA() :
                        name.toLowerCase(Locale.ENGLISH).equals("opus") ?
                                new Opus(Opus.getDefaultPayloadType(clock, channels), DEFAULT_PTIME, clock, channels) :
                                name.toLowerCase(Locale.ENGLISH).equals("speex") ?
                                        new Speex(Speex.getDefaultPayloadType(clock, channels), DEFAULT_PTIME, clock, channels) :
                                        null;
    }

    /**
     * Payload types 0 and 8 select PCMU and PCMA before the name is checked, so for them the
     * rtpmap is parsed but its name is not compared.
     */
    @Nullable
    public static AudioCodec build(int payloadType, int ptime, String rtpmap, String fmtp)
    {
        String[] rtpmapValues = rtpmap.split("/");
        // The fmtp fields are split on ";", with or without surrounding spaces. A null fmtp means
        // no fields, so the defaults below apply.
        String[] fmtpValues = fmtp != null ? fmtp.split("\\s*;\\s*") : new String[0];
        String name = rtpmapValues[0];
        SampleRate clock = SampleRate.valueOf(Integer.parseInt(rtpmapValues[1]));
        Channels channels;
        if (rtpmapValues.length > 2)
            channels = Channels.valueOf(Integer.parseInt(rtpmapValues[2]));
        else // if not specified channels count -> 1
            channels = Channels.MONO;
        AudioCodec codec;
        if (payloadType == 0)
            codec = new PCMU();
        else if (payloadType == 8)
            codec = new PCMA();
        else if (name.toLowerCase(Locale.ENGLISH).equals("opus"))
        {
            // opus/48000/2 is always announced; the actual rate is taken from fmtp
            if (clock == SampleRate.SAMPLINGRATE_48000 && channels == Channels.STEREO)
            {
                // These defaults apply when fmtp leaves a field out, so an absent field counts as
                // 48000 in the maximum taken below.
                int maxplaybackrate = SampleRate.SAMPLINGRATE_48000.value();
                int spropmaxcapturerate = SampleRate.SAMPLINGRATE_48000.value();
                int stereo = Channels.STEREO.value();
                int spropStereo = Channels.STEREO.value();
                for (String fmtpField : fmtpValues)
                {
                    String[] fmtpFiled = fmtpField.split("=");
                    if (fmtpFiled[0].equals("maxplaybackrate"))
                        maxplaybackrate = Integer.parseInt(fmtpFiled[1]);
                    else if (fmtpFiled[0].equals("sprop-maxcapturerate"))
                        spropmaxcapturerate = Integer.parseInt(fmtpFiled[1]);
                    else if (fmtpFiled[0].equals("stereo"))
                        stereo = Integer.parseInt(fmtpFiled[1]);
                    else if (fmtpFiled[0].equals("sprop-stereo"))
                        spropStereo = Integer.parseInt(fmtpFiled[1]);
                }
                // Example: maxplaybackrate=16000 together with sprop-maxcapturerate=16000 gives a
                // maxrate of 16000. If only maxplaybackrate=16000 is given, the 48000 default wins
                // and the codec stays at 48000.
                int maxrate = Math.max(maxplaybackrate, spropmaxcapturerate);

                // choose max available not more than maxrate
                for (SampleRate testClock : SampleRate.values())
                {
                    // The loop stops at the first rate above maxrate, so it relies on SampleRate
                    // constants being declared in ascending order; if even the first one exceeds
                    // maxrate, clock keeps the announced 48000.
                    if (testClock.value() > maxrate)
                        break;
                    clock = testClock;
                }

                // An announcement of 48000/2 is read as the OpusRFC form: the result is always
                // mono and keeps the payload type it was given.
                channels = Channels.MONO;
                return new OpusRFC(payloadType, ptime, clock, channels);
            }
            // Any other Opus clock and channel count is used as given, as a plain Opus codec.
            codec = new Opus(payloadType, ptime, clock, channels);
        }
        else
            codec = name.toLowerCase(Locale.ENGLISH).equals("speex") ?
                    new Speex(payloadType, ptime, clock, channels) :
                    null;
        return codec;
    }

    @Override
    public String toString()
    {
        return new StringBuilder()
                .append("AudioCodec{")
                .append("PayloadType=").append(getPayloadType())
                .append(", Rtpmap=").append(rtpmap())
                .append(", Fmtp=").append(fmtp())
                .append(", PacketSize=").append(getPacketSize())
                .append("PCMFormat=").append(getPcmFormat())
                .append("}")
                .toString();
    }

    private static native void destroy(long ptr);

    private native int getChannelsNative();

    private native int getSampleRateNative();

    private native int getSampleSizeNative();

    @NonNull
    public final native String getName();

    public final native int getPayloadType();

    public final native int getPacketSize();

    public final native void setPacketSize(int packetSize);
}
