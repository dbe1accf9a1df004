/*
 * Orders codecs by a fixed priority for each class and breaks ties within one class by sample
 * rate; callers reverse it to put preferred codecs first.
 */
package com.ns.android.streamer.codec;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AudioCodecPriorityComparator implements Comparator<AudioCodec>
{
    private static Map<Class<?>, Integer> priority;
    static
    {
        priority = new HashMap<>();
        priority.put(L8.class, -1);
        priority.put(L16.class, -1);
        priority.put(PCMA.class, 0);
        priority.put(PCMU.class, 1);
        priority.put(Speex.class, 10);
        priority.put(Opus.class, 100);
        priority.put(OpusRFC.class, 101);
    }

    @Override
    public int compare(AudioCodec t1, AudioCodec t2)
    {
        // Both classes must be keys in priority, or unboxing the missing value throws. Example:
        // Opus against Speex gives 100 - 10 = 90, so Opus ranks higher.
        return t1 == null ? Integer.MIN_VALUE :
                t2 == null ? Integer.MAX_VALUE :
                        t1.getClass().equals(t2.getClass()) ?
                                t1.getSampleRate().value() - t2.getSampleRate().value() :
                                priority.get(t1.getClass()) - priority.get(t2.getClass());
    }
}
