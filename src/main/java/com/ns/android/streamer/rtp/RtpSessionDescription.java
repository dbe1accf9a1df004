/*
 * Holds the parameters of one RTP audio session and turns them into SDP text: local and remote
 * address and port, the chosen codec, and whether each direction is on. Values come either
 * straight from the first constructor or from a remote SDP. In the SDP case every audio RTP/AVP
 * media line with a non-zero port is scanned and its rtpmap entries are built into codecs. Those
 * codecs are ranked, and the first one the preferences enable is kept. createSdp then writes an
 * answer carrying only that codec, while createSdpOffer lists every codec from the preferences.
 */
package com.ns.android.streamer.rtp;

import com.ns.android.streamer.codec.AudioCodec;
import com.ns.android.streamer.codec.AudioCodecPreferences;
import com.ns.android.streamer.codec.AudioCodecPriorityComparator;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;

import net.sourceforge.obriza.Attribute;
import net.sourceforge.obriza.Media;
import net.sourceforge.obriza.MediaDescription;
import net.sourceforge.obriza.Origin;
import net.sourceforge.obriza.SDPException;
import net.sourceforge.obriza.SDPFactory;
import net.sourceforge.obriza.SDPParseException;
import net.sourceforge.obriza.SessionDescription;
import net.sourceforge.obriza.SessionName;
import net.sourceforge.obriza.Time;
import net.sourceforge.obriza.TimeDescription;
import net.sourceforge.obriza.Version;

public class RtpSessionDescription {

    /**
     * Used by the parsing constructor to filter candidate codecs and by createSdpOffer as the list
     * of codecs to advertise.
     */
    private final AudioCodecPreferences mCodecPreferences;

    private boolean mSendEnabled;

    private boolean mRecvEnabled;

    /**
     * Null is possible only through the first constructor; createSdp refuses to run then, and the
     * parsing constructor never leaves it null.
     */
    private final AudioCodec mAudioCodec;

    private final String mRemoteAddress;

    private final int mRemotePort;

    // Local IP address and local port
    private final String mLocalAddress;

    private final int mLocalPort;

    public RtpSessionDescription(AudioCodecPreferences codecPreferences, String localAddress, int localPort,
                                 String remoteAddress, int remotePort, AudioCodec audioCodec,
                                 boolean sendEnabled, boolean recvEnabled) {
        mCodecPreferences = codecPreferences;
        mLocalAddress = localAddress;
        mLocalPort = localPort;
        mRemoteAddress = remoteAddress;
        mRemotePort = remotePort;
        mAudioCodec = audioCodec;
        mSendEnabled = sendEnabled;
        mRecvEnabled = recvEnabled;
    }

    public RtpSessionDescription(AudioCodecPreferences codecPreferences, String localAddress, int localPort,
                                 String descriptor)
            throws SDPParseException, UnknownHostException {
        // Parses the text with SDPFactory and hands the result to the parsing constructor, so
        // syntax errors surface as SDPParseException before any field is set.
        this(codecPreferences, localAddress, localPort, SDPFactory.parseSessionDescription(descriptor));
    }

    /**
     * Throws IllegalStateException when no enabled codec is found or when no usable audio line
     * supplied a port.
     */
    public RtpSessionDescription(AudioCodecPreferences codecPreferences, String localAddress, int localPort,
                                 SessionDescription descriptor)

    {
        String remoteAddress = null;
        // Default packet time used when no ptime attribute is seen or it does not parse; a value
        // read from one media line carries over to later lines that lack ptime.
        int ptime = 60;
        AudioCodec codec = null;
        Integer remotePort = null;

        Boolean sendEnabled = null;
        Boolean recvEnabled = null;

        // The session's connection line may be absent when each media line has its own.
        remoteAddress = descriptor.getConnection() != null ? descriptor.getConnection().getAddress() : null;

        // The comparator is reversed, so poll() returns first the codec the comparator ranks
        // highest; the capacity of 10 only sizes the backing array.
        PriorityQueue<AudioCodec> options = new PriorityQueue<AudioCodec>(10,
                Collections.reverseOrder(new AudioCodecPriorityComparator()));

        for (final MediaDescription md : descriptor.getMediaDescriptions()) {

            // A port of 0 marks a disabled stream in SDP, so such lines, and any non-audio or
            // non-RTP/AVP lines, contribute neither codecs nor address.
            if (md.getMedia().getPort() > 0 &&
                    "audio".equals(md.getMedia().getMediaType()) &&
                    "RTP/AVP".equals(md.getMedia().getProtocol())) {

                if (md.hasAttribute("ptime")) {
                    try {
                        ptime = Integer.parseInt(md.getAttribute("ptime").getValue());
                    } catch (NumberFormatException e) {
                        ptime = 60;
                    }
                }

                // With several matching media lines the last one wins for port, address and
                // direction, while codecs from all of them are pooled in one queue.
                remotePort = md.getMedia().getPort();
                // A media-level connection overrides the session-level address read before the
                // loop.
                if (md.getConnection() != null) {
                    remoteAddress = md.getConnection().getAddress();
                }

                Attribute sendrecv = md.getAttribute("sendrecv");
                Attribute sendonly = md.getAttribute("sendonly");
                Attribute recvonly = md.getAttribute("recvonly");
                Attribute inactive = md.getAttribute("inactive");

                // Direction is mirrored from the remote view. If the remote side only receives
                // (recvonly), we may send; if it only sends (sendonly), we receive. With no
                // direction attribute at all, both flags end up true, as for sendrecv.
                if (inactive == null) {
                    // Worked case: with only sendonly present, send = false || false = false and
                    // recv = false || true = true; with both sendonly and recvonly but no
                    // sendrecv, both become false.
                    sendEnabled = sendrecv != null || sendonly == null;
                    recvEnabled = sendrecv != null || recvonly == null;
                } else {
                    sendEnabled = false;
                    recvEnabled = false;
                }

                Attribute[] rtpmapAttrs = md.getAttributes("rtpmap");

                for (Attribute rtpmapAttr : rtpmapAttrs) {
                    final String rtpmapValue = rtpmapAttr.getValue();
                    if (rtpmapValue == null) {
                        continue;
                    }

                    // A value such as "96 name/8000" splits on single spaces into payload type and
                    // encoding; entries with fewer than two parts or a non-numeric type are
                    // skipped.
                    String[] split = rtpmapValue.split(" ");

                    if (split.length < 2) {
                        continue;
                    }

                    int payloadType;
                    try {
                        payloadType = Integer.parseInt(split[0]);
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    String rtpmap = split[1];

                    Attribute fmtp = md.getAttribute("fmtp" + payloadType);

                    final String fmtpStr = fmtp != null ? fmtp.getValue() : null;
                    // AudioCodec.build may return null, and such entries are dropped rather than
                    // queued.
                    AudioCodec codec1 = AudioCodec.build(payloadType, Math.round(ptime), rtpmap, fmtpStr);

                    if (codec1 != null) {
                        options.add(codec1);
                    }
                }
            }
        }

        // Drains the queue best-first and stops at the first codec the preferences enable;
        // lower-ranked candidates are never examined.
        while (!options.isEmpty()) {
            final AudioCodec candidate = options.poll();
            if (candidate != null && codecPreferences.isEnabled(candidate)) {
                codec = candidate;
                break;
            }
        }

        // Checked before the port, so with no matching audio line the codec error is reported; a
        // non-null codec also means a matching line ran, so the direction Booleans are set before
        // they are unboxed below.
        if (codec == null) {
            throw new IllegalStateException("Reject SDP: no suitable codecs");
        }

        if (remotePort == null) {
            throw new IllegalStateException("Reject SDP: port == null");
        }

        mCodecPreferences = codecPreferences;
        mSendEnabled = sendEnabled;
        mRecvEnabled = recvEnabled;
        mAudioCodec = codec;
        mRemoteAddress = remoteAddress;
        mRemotePort = remotePort;
        mLocalAddress = localAddress;
        mLocalPort = localPort;
    }

    /**
     * Creates local SDP for transaction with remote side.<br/>
     *
     * @param sessionId a unique identifier for SDP.
     * @return SDP for the local configuration with the selected codec.
     */
    public String createSdp(long sessionId)
            throws SDPException {

        // Only an instance from the first constructor can lack a codec; the parsing path rejects
        // that case earlier.
        if (mAudioCodec == null) {
            throw new IllegalStateException("Cannot get SDP because the codec is not set");
        }

        // The origin's session version is taken from the clock at call time as an NTP value, so
        // repeated calls with the same sessionId carry different versions.
        final Origin origin = new Origin("-", sessionId, Time.getNTP(new Date()), mLocalAddress);

        final SessionDescription sd = new SessionDescription(
                Version.DEFAULT_VERSION, origin, new SessionName("-"), new TimeDescription());

        // The same local address serves both in the origin and as the session-level connection.
        sd.setConnection(SDPFactory.createConnection(mLocalAddress));

        final Media media = SDPFactory.createMedia(
                "audio", mLocalPort, "RTP/AVP", String.valueOf(mAudioCodec.getPayloadType()));

        final MediaDescription md = new MediaDescription(media);
        // The rtpmap and fmtp lines are prefixed with the payload type, while ptime uses the
        // codec's packet size; fmtp is written only when the codec reports one.
        md.addAttribute(new Attribute("rtpmap", String.valueOf(mAudioCodec.getPayloadType()) + " " + mAudioCodec.rtpmap()));
        md.addAttribute(new Attribute("ptime", String.valueOf(mAudioCodec.getPacketSize())));

        if (mAudioCodec.fmtp() != null) {
            md.addAttribute(new Attribute("fmtp", String.valueOf(mAudioCodec.getPayloadType()) + " " +
                    mAudioCodec.fmtp()));
        }

        // Exactly one of four attributes is written: both flags give sendrecv, send alone gives
        // sendonly, receive alone gives recvonly, and neither gives inactive.
        if (mSendEnabled) {
            if (mRecvEnabled) {
                md.addAttribute(new Attribute("sendrecv"));
            } else {
                md.addAttribute(new Attribute("sendonly"));
            }
        } else {
            if (mRecvEnabled) {
                md.addAttribute(new Attribute("recvonly"));
            } else {
                md.addAttribute(new Attribute("inactive"));
            }
        }

        sd.addMediaDescription(md);

        return sd.toString();
    }

    /**
     * Creates local SDP offer for transaction with remote side.
     * This method adds all the codecs listed in AudioCodecPreferences.
     *
     * @param sessionId a unique identifier for SDP.
     * @return SDP offer for the local configuration.
     */
    public String createSdpOffer(long sessionId) throws SDPException {

        // The preference list must hold at least one codec, because its first entry seeds the
        // media line's format list and get(0) throws on an empty list.
        final List<AudioCodec> codecs = mCodecPreferences.getAudioCodecs();

        final Origin origin = new Origin("-", sessionId, Time.getNTP(new Date()), mLocalAddress);

        final SessionDescription sd = new SessionDescription(
                Version.DEFAULT_VERSION, origin, new SessionName("-"), new TimeDescription());

        sd.setConnection(SDPFactory.createConnection(mLocalAddress));

        final Media media = SDPFactory.createMedia(
                "audio", mLocalPort, "RTP/AVP", String.valueOf(codecs.get(0).getPayloadType()));

        final MediaDescription md = new MediaDescription(media);

        // In preference-list order, each codec adds its payload type to the format list and an
        // rtpmap line, plus an fmtp line when it has one.
        for (int i = 0; i < codecs.size(); i++) {

            final AudioCodec codec = codecs.get(i);

            media.addMediaFormat(String.valueOf(codec.getPayloadType()));

            md.addAttribute(new Attribute("rtpmap", String.valueOf(codec.getPayloadType()) + " " + codec.rtpmap()));

            if (codec.fmtp() != null) {
                md.addAttribute(new Attribute("fmtp", String.valueOf(codec.getPayloadType()) + " " + codec.fmtp()));
            }
        }

        // The offer advertises a fixed 60 ms packet time, the same as the parser's default, rather
        // than any per-codec packet size.
        md.addAttribute(new Attribute("ptime", String.valueOf(60)));

        // Same four-way direction mapping as in createSdp.
        if (mSendEnabled) {
            if (mRecvEnabled) {
                md.addAttribute(new Attribute("sendrecv"));
            } else {
                md.addAttribute(new Attribute("sendonly"));
            }
        } else {
            if (mRecvEnabled) {
                md.addAttribute(new Attribute("recvonly"));
            } else {
                md.addAttribute(new Attribute("inactive"));
            }
        }

        sd.addMediaDescription(md);

        return sd.toString();
    }

    public String getLocalAddress() {
        return mLocalAddress;
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public AudioCodec getAudioCodec() {

        return mAudioCodec;
    }

    public int getRemotePort() {
        return mRemotePort;
    }

    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    public boolean isSendEnabled() {
        return mSendEnabled;
    }

    public boolean isRecvEnabled() {
        return mRecvEnabled;
    }
}
