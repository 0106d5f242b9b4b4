/*
 * Stand-in for the AACDecoder library's PlayerCallback, which no registry serves (see README):
 * the callbacks that SvcNotif implements, called by MultiPlayer from its own thread.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {

	void playerStarted();

	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	void playerStopped(int sessionId);

	void playerException(Throwable t);

	void playerMetadata(String key, String value);

	void playerAudioTrackCreated(AudioTrack audioTrack);
}
