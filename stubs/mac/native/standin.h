/*
 * Shared by the stand-in frameworks: the objects that libSecurity hands out and
 * libCoreFoundation's CFRelease frees. Each is one malloc'd block.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <stdint.h>

/* A CFStringRef: UTF-16 code units. */
typedef struct {
    long length;
    uint16_t chars[];
} StandinString;

/* A SecKeychainItemRef: the generic password item's service and account, NUL-terminated. */
typedef struct {
    char *service;
    char *account;
    char names[];
} StandinItem;

#endif
