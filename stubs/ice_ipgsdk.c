/*
 * Stand-in for the parking camera SDK library ice_ipgsdk.dll, which cannot be had here.
 * It holds only the functions that 002_demo calls. The parking-space camera behind it is the
 * folder cameras/<ip>/ in the working directory. Each time a file spaces.txt appears there it is
 * one detection: one line a parking space, "status plate colour carType event" ("-" for no plate),
 * with spaces.jpg as its picture. Both files are removed once read.
 */
#include <pthread.h>
#include <unistd.h>

#include "camera_folder.h"

typedef void (*parking_callback)(int nPort, const char *ip, void *result, void *picture,
		int pictureLen, void *reserve, int reserve1, int reserve2, int reserve3, int reserve4);

#define MAX_SPACES 6
#define RESULT_SIZE 1392
#define SPACE_SIZE 220

static struct camera {
	int open;
	char ip[IP_SIZE];
	parking_callback callback;
} cameras[MAX_HANDLES];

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
	int i;
	if (!camera_exists(ip))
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
	int watching;
	if (handle < 1 || handle > MAX_HANDLES || !cameras[handle - 1].open || !callback)
		return;
	cam = &cameras[handle - 1];
	watching = cam->callback != NULL; /* a running watch thread takes the new callback */
	cam->callback = callback;
	if (!watching && pthread_create(&thread, NULL, watch, cam) == 0)
		pthread_detach(thread);
}
