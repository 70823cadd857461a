/*
 * Stand-in for the parking camera SDK library ice_ipgsdk.dll, which cannot be had here.
 * It holds only the functions that 002_demo calls. The parking-space camera behind it is the
 * folder cameras/<ip>/ in the working directory. Each time a file spaces.txt appears there it is
 * one detection: one line a parking space, "status plate colour carType event" ("-" for no plate),
 * with spaces.jpg as its picture. Both files are removed once read.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef void (*parking_callback)(int nPort, const char *ip, void *result, void *picture,
		int pictureLen, void *reserve, int reserve1, int reserve2, int reserve3, int reserve4);

#define MAX_HANDLES 64
#define MAX_SPACES 6
#define RESULT_SIZE 1392
#define SPACE_SIZE 220

static struct camera {
	int open;
	char ip[64];
	parking_callback callback;
} cameras[MAX_HANDLES];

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

static void put_int32(unsigned char *p, int value)
{
	p[0] = value & 0xff;
	p[1] = (value >> 8) & 0xff;
	p[2] = (value >> 16) & 0xff;
	p[3] = (value >> 24) & 0xff;
}

/* Reads one detection from spaces.txt into a zeroed result. */
static void read_spaces(FILE *f, unsigned char *result)
{
	char line[256], plate[64];
	int status, colour, carType, event, count = 0;
	while (fgets(line, sizeof line, f)) {
		unsigned char *space = result + 4 + count * SPACE_SIZE;
		if (sscanf(line, "%d %63s %d %d %d", &status, plate, &colour, &carType, &event) != 5)
			continue;
		if (count < MAX_SPACES) {
			put_int32(space, status);
			if (strcmp(plate, "-") != 0)
				memcpy(space + 4, plate, strlen(plate) < 16 ? strlen(plate) : 16);
			put_int32(space + 36, colour);
			put_int32(space + 92, carType);
			put_int32(space + 96, event);
		}
		count++;
	}
	result[0] = (unsigned char)count;
}

static void *watch(void *arg)
{
	struct camera *cam = arg;
	char spaces[128], picture[128];
	snprintf(spaces, sizeof spaces, "cameras/%s/spaces.txt", cam->ip);
	snprintf(picture, sizeof picture, "cameras/%s/spaces.jpg", cam->ip);
	while (cam->open) {
		FILE *f = fopen(spaces, "r");
		if (f) {
			unsigned char result[RESULT_SIZE] = {0};
			unsigned char *data;
			int len;
			read_spaces(f, result);
			fclose(f);
			data = read_file(picture, &len);
			remove(spaces);
			remove(picture);
			cam->callback((int)(cam - cameras) + 1, cam->ip, result, data, len, NULL, 0, 0, 0, 0);
			free(data);
		}
		usleep(200 * 1000);
	}
	return NULL;
}

void ICE_IPCSDK_Init(void)
{
}

int ICE_IPCSDK_Login(const char *ip, const char *user, const char *password, void *reserve,
		void *reserve0, void *reserve1, int nReserve)
{
	char path[128];
	struct stat st;
	int i;
	snprintf(path, sizeof path, "cameras/%s", ip);
	if (strlen(ip) >= sizeof cameras[0].ip || stat(path, &st) != 0 || !S_ISDIR(st.st_mode))
		return 0;
	for (i = 0; i < MAX_HANDLES; i++) {
		if (!cameras[i].open) {
			cameras[i].open = 1;
			strcpy(cameras[i].ip, ip);
			return i + 1;
		}
	}
	return 0;
}

void ICE_IPCSDK_SetParkingSpaceInfoCallBack(int handle, parking_callback callback, int reserve)
{
	struct camera *cam;
	pthread_t thread;
	if (handle < 1 || handle > MAX_HANDLES || !cameras[handle - 1].open || !callback)
		return;
	cam = &cameras[handle - 1];
	if (cam->callback) {
		cam->callback = callback; /* the running watch thread takes the new one */
		return;
	}
	cam->callback = callback;
	if (pthread_create(&thread, NULL, watch, cam) == 0)
		pthread_detach(thread);
}
