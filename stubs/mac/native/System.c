/*
 * Stand-in for macOS's libSystem: sysctlbyname for the names the client asks.
 * kern.osrelease is the Darwin release of the simulated Mac (STANDIN_DARWIN_RELEASE, default
 * 23.6.0); sysctl.proc_translated does not exist for a native process (ENOENT), as on an Intel Mac.
 */
#include <errno.h>
#include <stdlib.h>
#include <string.h>

int sysctlbyname(const char *name, void *oldp, int *oldlenp, void *newp, int newlen) {
    (void) newp;
    (void) newlen;
    if (strcmp(name, "kern.osrelease") == 0) {
        const char *release = getenv("STANDIN_DARWIN_RELEASE");
        if (release == NULL) {
            release = "23.6.0";
        }
        int needed = (int) strlen(release) + 1;
        if (oldp != NULL) {
            if (*oldlenp < needed) {
                errno = ENOMEM;
                return -1;
            }
            memcpy(oldp, release, needed);
        }
        *oldlenp = needed;
        return 0;
    }
    errno = ENOENT;
    return -1;
}
