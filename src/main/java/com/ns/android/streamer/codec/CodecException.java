/*
 * Checked exception that only passes a detail message to Exception.
 */
package com.ns.android.streamer.codec;

public class CodecException extends Exception
{
    public CodecException(String detailMessage)
    {
        super(detailMessage);
    }
}
