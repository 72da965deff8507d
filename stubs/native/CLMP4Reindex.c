/*
 * Stand-in for the MP4 re-index engine (libCLMP4Reindex.so) behind
 * com.torletro.MP4Reindex.MP4ReindexAPI: shows an MP4 file as a virtual file whose moov box comes
 * before its first mdat box (so it can be played while it streams), with the chunk offsets of
 * every stco/co64 box moved to match. The file is not rewritten: reads are served from the file
 * and from the patched copy of moov kept in memory. A file whose moov already leads, or that has
 * no mdat, reads back unchanged.
 */
#include "CLMP4Reindex.h"

#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    int64_t start, length; /* place in the virtual file */
    int64_t fileOffset;    /* place in the real file, or -1 for the moov copy */
} Segment;

struct CLMP4Reindex {
    int fd;
    uint8_t *moov;
    Segment seg[4];
    int segCount;
    int64_t size, pos;
};

static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t be64(const uint8_t *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }
static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static void put64(uint8_t *p, uint64_t v) { put32(p, v >> 32); put32(p + 4, (uint32_t)v); }

/* Reads the box header at off; sets *size (whole box) and *header; 0 when there is none. */
static int boxAt(const uint8_t *h, int64_t avail, int64_t *size, int *header)
{
    if (avail < 8)
        return 0;
    *size = be32(h);
    *header = 8;
    if (*size == 1) {
        if (avail < 16)
            return 0;
        *size = (int64_t)be64(h + 8);
        *header = 16;
    } else if (*size == 0) {
        *size = avail; /* runs to the end */
    }
    return *size >= *header && *size <= avail;
}

/* Moves every chunk offset in [from, to) by shift, in the boxes held in p[0..len). */
static int patchOffsets(uint8_t *p, int64_t len, int64_t from, int64_t to, int64_t shift)
{
    static const char *containers[] = {"moov", "trak", "mdia", "minf", "stbl"};
    int64_t size;
    int header;
    for (int64_t off = 0; boxAt(p + off, len - off, &size, &header); off += size) {
        uint8_t *b = p + off, *body = b + header;
        int co64 = !memcmp(b + 4, "co64", 4);
        if (co64 || !memcmp(b + 4, "stco", 4)) {
            if (size - header < 8)
                return 0;
            uint32_t n = be32(body + 4);
            int width = co64 ? 8 : 4;
            if ((uint64_t)n * width > (uint64_t)(size - header - 8))
                return 0;
            for (uint32_t i = 0; i < n; i++) {
                uint8_t *e = body + 8 + (int64_t)i * width;
                int64_t o = co64 ? (int64_t)be64(e) : be32(e);
                if (o >= from && o < to)
                    o += shift;
                if (co64)
                    put64(e, o);
                else if (o > UINT32_MAX)
                    return 0; /* no longer fits a 32-bit offset */
                else
                    put32(e, (uint32_t)o);
            }
        }
        for (size_t c = 0; c < sizeof containers / sizeof *containers; c++)
            if (!memcmp(b + 4, containers[c], 4) && !patchOffsets(body, size - header, from, to, shift))
                return 0;
    }
    return 1;
}

CLMP4Reindex *CLMP4Reindex_Create(void)
{
    CLMP4Reindex *r = calloc(1, sizeof(CLMP4Reindex));
    if (r != NULL)
        r->fd = -1;
    return r;
}

static void addSegment(CLMP4Reindex *r, int64_t fileOffset, int64_t length)
{
    if (length > 0) {
        r->seg[r->segCount] = (Segment){r->size, length, fileOffset};
        r->segCount++;
        r->size += length;
    }
}

int CLMP4Reindex_Init(CLMP4Reindex *r, const char *path)
{
    struct stat st;
    uint8_t h[16];
    int64_t off, size, moovOff = -1, moovSize = 0, mdatOff = -1;
    int header;

    r->fd = open(path, O_RDONLY);
    if (r->fd < 0 || fstat(r->fd, &st) != 0)
        return 0;
    for (off = 0; off < st.st_size; off += size) {
        int64_t got = pread(r->fd, h, sizeof h, off);
        if (!boxAt(h, got < 16 ? got : st.st_size - off, &size, &header))
            return 0;
        if (!memcmp(h + 4, "moov", 4) && moovOff < 0) {
            moovOff = off;
            moovSize = size;
        } else if (!memcmp(h + 4, "mdat", 4) && mdatOff < 0) {
            mdatOff = off;
        }
    }
    if (moovOff < 0)
        return 0;
    r->size = r->segCount = 0;
    if (mdatOff < 0 || moovOff < mdatOff) {
        addSegment(r, 0, st.st_size);
        return 1;
    }
    r->moov = malloc(moovSize);
    if (r->moov == NULL || pread(r->fd, r->moov, moovSize, moovOff) != moovSize
        || !patchOffsets(r->moov, moovSize, mdatOff, moovOff, moovSize))
        return 0;
    addSegment(r, 0, mdatOff);
    addSegment(r, -1, moovSize);
    addSegment(r, mdatOff, moovOff - mdatOff);
    addSegment(r, moovOff + moovSize, st.st_size - moovOff - moovSize);
    return 1;
}

int64_t CLMP4Reindex_GetFileSize(CLMP4Reindex *r)
{
    return r->segCount > 0 ? r->size : -1;
}

int CLMP4Reindex_Seek(CLMP4Reindex *r, int64_t position)
{
    if (r->segCount == 0 || position < 0 || position > r->size)
        return 0;
    r->pos = position;
    return 1;
}

/* Returns the bytes read: 0 at the end, -1 on failure. */
int CLMP4Reindex_Read(CLMP4Reindex *r, uint8_t *buffer, int size)
{
    int done = 0;
    if (r->segCount == 0)
        return -1;
    for (int i = 0; i < r->segCount && done < size; i++) {
        Segment *s = &r->seg[i];
        if (r->pos < s->start || r->pos >= s->start + s->length)
            continue;
        int64_t in = r->pos - s->start, n = s->length - in;
        if (n > size - done)
            n = size - done;
        if (s->fileOffset < 0)
            memcpy(buffer + done, r->moov + in, n);
        else if (pread(r->fd, buffer + done, n, s->fileOffset + in) != n)
            return -1;
        done += n;
        r->pos += n;
    }
    return done;
}

void CLMP4Reindex_Release(CLMP4Reindex *r)
{
    if (r->fd >= 0)
        close(r->fd);
    free(r->moov);
    free(r);
}
