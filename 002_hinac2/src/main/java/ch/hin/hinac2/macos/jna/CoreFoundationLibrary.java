package ch.hin.hinac2.macos.jna;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * JNA bindings for the CoreFoundation functions used by the client.
 */
public interface CoreFoundationLibrary extends Library {

	/**
	 * Lengths and indices are CFIndex values, mapped here as Java long.
	 */
	long CFStringGetLength(Pointer theString);

	char CFStringGetCharacterAtIndex(Pointer theString, long loc);
	
	void CFRelease(Pointer cf);

}
