/*
 * Shared by the SDK stand-ins in this folder, whose cameras are the folders cameras/<ip>/ in the
 * working directory.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_HANDLES 64
#define IP_SIZE 64

/* 1 when cameras/<ip>/ is a folder and the address fits in IP_SIZE bytes. */
static int camera_exists(const char *ip)
{
	char path[128];
	struct stat st;
	snprintf(path, sizeof path, "cameras/%s", ip);
	return strlen(ip) < IP_SIZE && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* Reads a whole file into a new buffer; NULL and length 0 when it cannot be read. */
static unsigned char *read_file(const char *path, int *len)
{
	FILE *f = fopen(path, "rb");
	unsigned char *data = NULL;
	long size;
	*len = 0;
	if (!f)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0) {
		data = malloc(size);
		if (data && fread(data, 1, size, f) == (size_t)size) {
			*len = (int)size;
		} else {
			free(data);
			data = NULL;
		}
	}
	fclose(f);
	return data;
}
