/*
 * Reads the enabled codec rtpmaps from the default shared preferences, falling back to a default
 * list from resources, and turns them into codec instances ordered by priority. The same set also
 * answers whether a given codec is enabled.
 */
package com.ns.android.streamer.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ns.android.streamer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AudioCodecPreferences
{
    private final Set<String> mAudioCodecPreferenceSet;

    public AudioCodecPreferences(Context context)
    {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        mAudioCodecPreferenceSet = mPreferences.getStringSet(
                context.getString(R.string.preference_codecs),
                new HashSet<>(Arrays.asList(
                        context.getResources().getStringArray(
                                R.array.preference_default_codecs))));
    }

    public boolean isEnabled(AudioCodec audioCodec)
    {
        // OpusRFC always reports OPUS/48000/2 as its rtpmap, so it is looked up under the
        // OPUS/8000 key instead.
        return audioCodec instanceof OpusRFC ?
                mAudioCodecPreferenceSet.contains("OPUS/8000") :
                mAudioCodecPreferenceSet.contains(audioCodec.rtpmap());
    }

    public List<AudioCodec> getAudioCodecs()
    {
        List<AudioCodec> codecs = new ArrayList<>(mAudioCodecPreferenceSet.size());
        for (String rtpmap : mAudioCodecPreferenceSet)
        {
            // build returns null for names it does not recognise, and that null is still added;
            // the reversed sort below puts nulls at the end.
            AudioCodec codec = AudioCodec.build(rtpmap);
            codecs.add(codec);
            if (codec instanceof Opus)
            {
                // Each Opus entry gets an OpusRFC twin at the same rate and channels, numbered by
                // the RFC scheme so that the two never share a payload type at the same rate.
                AudioCodec opusRFC = new OpusRFC(
                        OpusRFC.getDefaultPayloadType(codec.getSampleRate(), codec.getChannels()),
                        AudioCodec.DEFAULT_PTIME,
                        codec.getSampleRate(),
                        codec.getChannels());
                codecs.add(opusRFC);
            }
        }
        // The order is reversed so the highest priority comes first, for example OpusRFC before
        // Opus before Speex.
        Collections.sort(codecs, Collections.reverseOrder(new AudioCodecPriorityComparator()));
        return codecs;
    }
}
