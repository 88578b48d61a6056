/*
 * Package-level lifecycle states; AudioRecorder declares and uses its own nested State instead.
 */
package com.daltaro.quranplus;

enum State
{
	UNINITIALIZED,
	INITIALIZED,
	CONFIGURED,
	PLAYING
}
