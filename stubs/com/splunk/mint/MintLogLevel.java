/*
 * Stand-in for Splunk Mint's log levels (Mint is a crash-report service that can't be had here).
 */
package com.splunk.mint;

public enum MintLogLevel {
    Verbose, Debug, Info, Warning, Error
}
