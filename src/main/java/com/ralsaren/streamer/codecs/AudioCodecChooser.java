/*
 * Chooses audio codecs from a fixed supported list, filtered by the user's codec preference, which
 * holds rtpmap strings and defaults to every supported one. getCodecs returns the matches in
 * supported-list order. getPriority ranks a codec by its place in that result, and getCodec
 * matches a remote payload type and rtpmap against it.
 */
package com.ralsaren.streamer.codecs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralsaren.streamer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AudioCodecChooser {

    private static final String TAG = AudioCodecChooser.class.getName();

    /**
     * The order here is the priority order: index 0 ranks highest in getPriority.
     */
    private static final List<AudioCodec> SUPPORTED_AUDIO_CODECS = new ArrayList<AudioCodec>();
    private static final Set<String> SELECTED_AUDIO_CODECS;

    static {
        SUPPORTED_AUDIO_CODECS.add(new Opus(115, 6000));
        SUPPORTED_AUDIO_CODECS.add(new Speex(111, 4));
        SUPPORTED_AUDIO_CODECS.add(PCMA.PCMA);
        SUPPORTED_AUDIO_CODECS.add(PCMU.PCMU);

        SELECTED_AUDIO_CODECS = new HashSet<String>();
        for (AudioCodec c : SUPPORTED_AUDIO_CODECS) {
            SELECTED_AUDIO_CODECS.add(c.getRtpmap());
        }
    }

    /**
     * A lower value is preferred, and a null codec or one the user has not selected gets
     * Integer.MAX_VALUE, so it sorts last. Matching goes through equals, so payload type is
     * ignored, but Opus bitrate and Speex quality must agree.
     */
    public static final int getPriority(Context context, AudioCodec c) {
        if (c != null) {
            AudioCodec[] codecs = getCodecs(context);
            for (int i = 0; i < codecs.length; i++) {
                if (c.equals(codecs[i]))
                    return i;
            }
            return Integer.MAX_VALUE;
        } else
            return Integer.MAX_VALUE;
    }

    public static final AudioCodec[] getCodecs(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Set<String> selectedCodecs = preferences.getStringSet(context.getString(R.string.preference_codecs), SELECTED_AUDIO_CODECS);

        int i = 0;
        // A stored rtpmap matching no supported codec is skipped; the result is trimmed to the matches.
        AudioCodec[] codecs = new AudioCodec[selectedCodecs.size()];
        for (AudioCodec codec : SUPPORTED_AUDIO_CODECS) {
            if (selectedCodecs.contains(codec.getRtpmap())) {
                codecs[i++] = codec;
            }
        }

        return Arrays.copyOf(codecs, i);
    }

    public static AudioCodec getCodec(Context context, int rtpPayloadType, String rtpmap, String fmtp) {
        AudioCodec codec = null;

        // Payload types outside 0..127 are not valid RTP numbers, and for them the method returns
        // null.
        if (rtpPayloadType >= 0 && rtpPayloadType <= 127) {
            AudioCodec[] codecs = getCodecs(context);

            if (rtpmap != null) {
                // An rtpmap matches when it equals a codec's rtpmap or only adds "/1". For a codec
                // whose rtpmap is "OPUS/8000", " opus/8000/1" becomes "OPUS/8000/1" and matches.
                // The loop stops at the first prefix match even when the rest rules it out, and
                // then leaves null.
                String uRtpmap = rtpmap.trim().toUpperCase();
                for (AudioCodec c : codecs) {
                    if (uRtpmap.startsWith(c.getRtpmap())) {
                        String shouldBeEmpty = uRtpmap.substring(c.getRtpmap().length());
                        if (shouldBeEmpty.length() == 0 || shouldBeEmpty.equals("/1")) {
                            codec = c;
                        }
                        break;
                    }
                }
            } else  if (rtpPayloadType < 96) { // only possible with static payload types
                for (AudioCodec c : codecs) {
                    if (rtpPayloadType == c.getPayloadType()) {
                        codec = c;
                        codec.getRtpmap();
                        break;
                    }
                }
            }

            // Speex and Opus are rebuilt with the caller's payload type, keeping their quality or
            // bitrate, so the result carries the negotiated number instead of the shared supported
            // instance.
            if (codec instanceof Speex) {
                codec = new Speex(rtpPayloadType, ((Speex)codec).getQuality());
            } else if (codec instanceof Opus) {
                codec = new Opus(rtpPayloadType, ((Opus)codec).getBitrate());
            }
        }

        return codec;
    }
}
