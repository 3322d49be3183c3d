/*
 * Callback through which NativeMedia reports a save's success and message.
 */
package com.ralbedex.nativemedia;

public interface CompletedCallback
{
	void OnComplete(boolean success, String message);
}
