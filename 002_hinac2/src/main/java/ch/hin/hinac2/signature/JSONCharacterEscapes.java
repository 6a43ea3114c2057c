package ch.hin.hinac2.signature;

import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.SerializedString;

/**
 * The standard JSON escapes, and every character outside ASCII as a \\u escape, so that a signed
 * text is the same whatever the encoding.
 */
public class JSONCharacterEscapes extends CharacterEscapes {

    /**
     * The standard escapes cover only ASCII. Non-ASCII characters go through getEscapeSequence.
     */
    private final int[] asciiEscapes = standardAsciiEscapesForJSON();

    @Override
    public int[] getEscapeCodesForAscii() {
        return asciiEscapes;
    }

    @Override
    public SerializableString getEscapeSequence(int ch) {
        return new SerializedString(String.format("\\u%04x", ch));
    }
}
