/*
 * Takes the StreamInfo that a lookup produced for a stream.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

interface StreamInfoCallback {
    void onStreamInfo(StreamInfo streamInfo);
}
