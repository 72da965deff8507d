/*
 * Stand-in for the MP4 re-index engine (libCLMP4Reindex.so) that
 * com_torletro_MP4Reindex_MP4ReindexAPI.c hands MP4ReindexAPI's calls to: see CLMP4Reindex.c.
 */
#ifndef CLMP4REINDEX_H
#define CLMP4REINDEX_H

#include <stdint.h>

typedef struct CLMP4Reindex CLMP4Reindex;

CLMP4Reindex *CLMP4Reindex_Create(void);
int CLMP4Reindex_Init(CLMP4Reindex *r, const char *path);
int64_t CLMP4Reindex_GetFileSize(CLMP4Reindex *r);
int CLMP4Reindex_Seek(CLMP4Reindex *r, int64_t position);
int CLMP4Reindex_Read(CLMP4Reindex *r, uint8_t *buffer, int size);
void CLMP4Reindex_Release(CLMP4Reindex *r);

#endif
