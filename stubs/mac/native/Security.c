/*
 * Stand-in for macOS's Security framework: the keychain's generic password items, kept in a
 * file (STANDIN_KEYCHAIN, default ~/Library/Keychains/standin.keychain) so that they survive a
 * restart. Each record is: service length, service, account length, account, data length, data
 * (lengths as 32-bit integers). Status codes are those of the real framework.
 */
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "standin.h"

#define ERR_SEC_SUCCESS 0
#define ERR_SEC_IO (-36)
#define ERR_SEC_PARAM (-50)
#define ERR_SEC_DUPLICATE_ITEM (-25299)
#define ERR_SEC_ITEM_NOT_FOUND (-25300)

typedef struct {
    char *service;
    char *account;
    uint8_t *data;
    uint32_t length;
} Record;

typedef struct {
    Record *records;
    size_t count;
} Keychain;

static void keychain_path(char *path, size_t size) {
    const char *file = getenv("STANDIN_KEYCHAIN");
    if (file != NULL) {
        snprintf(path, size, "%s", file);
    } else {
        snprintf(path, size, "%s/Library/Keychains/standin.keychain", getenv("HOME"));
    }
}

static int read_chunk(FILE *in, uint8_t **out, uint32_t *length) {
    if (fread(length, sizeof(uint32_t), 1, in) != 1) {
        return 0;
    }
    *out = malloc(*length + 1);
    if (*length > 0 && fread(*out, 1, *length, in) != *length) {
        free(*out);
        return -1;
    }
    (*out)[*length] = 0;
    return 1;
}

static void release(Keychain *keychain) {
    for (size_t i = 0; i < keychain->count; i++) {
        free(keychain->records[i].service);
        free(keychain->records[i].account);
        free(keychain->records[i].data);
    }
    free(keychain->records);
}

/* Loads the keychain file; a missing file is an empty keychain. */
static int load(Keychain *keychain) {
    char path[4096];
    keychain_path(path, sizeof path);
    keychain->records = NULL;
    keychain->count = 0;
    FILE *in = fopen(path, "rb");
    if (in == NULL) {
        return errno == ENOENT ? ERR_SEC_SUCCESS : ERR_SEC_IO;
    }
    for (;;) {
        Record record;
        uint32_t length;
        int got = read_chunk(in, (uint8_t **) &record.service, &length);
        if (got == 0) {
            break;
        }
        if (got < 0 || read_chunk(in, (uint8_t **) &record.account, &length) != 1
                || read_chunk(in, &record.data, &record.length) != 1) {
            fclose(in);
            release(keychain);
            return ERR_SEC_IO;
        }
        keychain->records = realloc(keychain->records, (keychain->count + 1) * sizeof(Record));
        keychain->records[keychain->count++] = record;
    }
    fclose(in);
    return ERR_SEC_SUCCESS;
}

static int write_chunk(FILE *out, const void *bytes, uint32_t length) {
    return fwrite(&length, sizeof length, 1, out) == 1 && fwrite(bytes, 1, length, out) == length;
}

/* Writes the keychain to a new file that then replaces the old one. */
static int save(const Keychain *keychain) {
    char path[4096], temp[4200];
    keychain_path(path, sizeof path);
    char *slash = strrchr(path, '/');
    if (slash != NULL) {
        /* create the folder and its parents */
        for (char *p = path + 1; p <= slash; p++) {
            if (*p == '/') {
                *p = 0;
                mkdir(path, 0700);
                *p = '/';
            }
        }
    }
    snprintf(temp, sizeof temp, "%s.new", path);
    FILE *out = fopen(temp, "wb");
    if (out == NULL) {
        return ERR_SEC_IO;
    }
    int ok = 1;
    for (size_t i = 0; i < keychain->count && ok; i++) {
        const Record *r = &keychain->records[i];
        ok = write_chunk(out, r->service, strlen(r->service)) && write_chunk(out, r->account, strlen(r->account))
            && write_chunk(out, r->data, r->length);
    }
    if (fclose(out) != 0 || !ok || rename(temp, path) != 0) {
        return ERR_SEC_IO;
    }
    return ERR_SEC_SUCCESS;
}

static long find(const Keychain *keychain, const char *service, const char *account) {
    for (size_t i = 0; i < keychain->count; i++) {
        if (strcmp(keychain->records[i].service, service) == 0 && strcmp(keychain->records[i].account, account) == 0) {
            return (long) i;
        }
    }
    return -1;
}

/* Loads the keychain and finds the item's record; on success the caller releases the keychain. */
static int load_item(Keychain *keychain, const StandinItem *itemRef, long *index) {
    if (itemRef == NULL) {
        return ERR_SEC_PARAM;
    }
    int status = load(keychain);
    if (status != ERR_SEC_SUCCESS) {
        return status;
    }
    *index = find(keychain, itemRef->service, itemRef->account);
    if (*index < 0) {
        release(keychain);
        return ERR_SEC_ITEM_NOT_FOUND;
    }
    return ERR_SEC_SUCCESS;
}

static char *copy_name(const char *name, uint32_t length) {
    char *copy = malloc(length + 1);
    memcpy(copy, name, length);
    copy[length] = 0;
    return copy;
}

static StandinItem *new_item(const char *service, const char *account) {
    size_t s = strlen(service) + 1, a = strlen(account) + 1;
    StandinItem *item = malloc(sizeof(StandinItem) + s + a);
    item->service = item->names;
    item->account = item->names + s;
    memcpy(item->service, service, s);
    memcpy(item->account, account, a);
    return item;
}

int SecKeychainFindGenericPassword(void *keychainOrArray, uint32_t serviceNameLength, const char *serviceName,
                                   uint32_t accountNameLength, const char *accountName, uint32_t *passwordLength,
                                   void **passwordData, StandinItem **itemRef) {
    (void) keychainOrArray;
    Keychain keychain;
    int status = load(&keychain);
    if (status != ERR_SEC_SUCCESS) {
        return status;
    }
    char *service = copy_name(serviceName, serviceNameLength);
    char *account = copy_name(accountName, accountNameLength);
    long index = find(&keychain, service, account);
    if (index < 0) {
        status = ERR_SEC_ITEM_NOT_FOUND;
    } else {
        const Record *record = &keychain.records[index];
        if (passwordData != NULL) {
            *passwordData = malloc(record->length > 0 ? record->length : 1);
            memcpy(*passwordData, record->data, record->length);
            if (passwordLength != NULL) {
                *passwordLength = record->length;
            }
        }
        if (itemRef != NULL) {
            *itemRef = new_item(service, account);
        }
    }
    free(service);
    free(account);
    release(&keychain);
    return status;
}

int SecKeychainItemFreeContent(void *attrList, void *data) {
    (void) attrList;
    free(data);
    return ERR_SEC_SUCCESS;
}

int SecKeychainItemModifyContent(const StandinItem *itemRef, void *attrList, uint32_t length, const void *data) {
    (void) attrList;
    Keychain keychain;
    long index;
    int status = load_item(&keychain, itemRef, &index);
    if (status != ERR_SEC_SUCCESS) {
        return status;
    }
    Record *record = &keychain.records[index];
    free(record->data);
    record->data = malloc(length > 0 ? length : 1);
    memcpy(record->data, data, length);
    record->length = length;
    status = save(&keychain);
    release(&keychain);
    return status;
}

int SecKeychainAddGenericPassword(void *keychainRef, uint32_t serviceNameLength, const char *serviceName,
                                  uint32_t accountNameLength, const char *accountName, uint32_t passwordLength,
                                  const void *passwordData, StandinItem **itemRef) {
    (void) keychainRef;
    Keychain keychain;
    int status = load(&keychain);
    if (status != ERR_SEC_SUCCESS) {
        return status;
    }
    Record record = { copy_name(serviceName, serviceNameLength), copy_name(accountName, accountNameLength),
                      malloc(passwordLength > 0 ? passwordLength : 1), passwordLength };
    memcpy(record.data, passwordData, passwordLength);
    if (find(&keychain, record.service, record.account) >= 0) {
        status = ERR_SEC_DUPLICATE_ITEM;
        free(record.service);
        free(record.account);
        free(record.data);
    } else {
        keychain.records = realloc(keychain.records, (keychain.count + 1) * sizeof(Record));
        keychain.records[keychain.count++] = record;
        status = save(&keychain);
        if (status == ERR_SEC_SUCCESS && itemRef != NULL) {
            *itemRef = new_item(record.service, record.account);
        }
    }
    release(&keychain);
    return status;
}

int SecKeychainItemDelete(const StandinItem *itemRef) {
    Keychain keychain;
    long index;
    int status = load_item(&keychain, itemRef, &index);
    if (status != ERR_SEC_SUCCESS) {
        return status;
    }
    Record removed = keychain.records[index];
    keychain.records[index] = keychain.records[keychain.count - 1];
    keychain.count--;
    status = save(&keychain);
    free(removed.service);
    free(removed.account);
    free(removed.data);
    release(&keychain);
    return status;
}

StandinString *SecCopyErrorMessageString(int status, void *reserved) {
    (void) reserved;
    char text[128];
    switch (status) {
        case ERR_SEC_SUCCESS: snprintf(text, sizeof text, "No error."); break;
        case ERR_SEC_IO: snprintf(text, sizeof text, "I/O error."); break;
        case ERR_SEC_PARAM: snprintf(text, sizeof text, "One or more parameters passed to a function were not valid."); break;
        case ERR_SEC_DUPLICATE_ITEM: snprintf(text, sizeof text, "The specified item already exists in the keychain."); break;
        case ERR_SEC_ITEM_NOT_FOUND: snprintf(text, sizeof text, "The specified item could not be found in the keychain."); break;
        default: snprintf(text, sizeof text, "OSStatus %d", status); break;
    }
    long length = (long) strlen(text);
    StandinString *string = malloc(sizeof(StandinString) + length * sizeof(uint16_t));
    string->length = length;
    for (long i = 0; i < length; i++) {
        string->chars[i] = (uint8_t) text[i];
    }
    return string;
}
