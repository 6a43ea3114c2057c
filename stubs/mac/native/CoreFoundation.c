/*
 * Stand-in for macOS's CoreFoundation: the CFString accessors and CFRelease for the objects
 * that the stand-in libSecurity returns.
 */
#include <stdlib.h>

#include "standin.h"

long CFStringGetLength(const StandinString *string) {
    return string->length;
}

int CFStringGetCharacterAtIndex(const StandinString *string, long index) {
    return string->chars[index];
}

void CFRelease(void *object) {
    free(object);
}
