/*
 * Stand-in for the camera SDK library ice_ipcsdk.dll, which cannot be had here.
 * It holds only the functions that 001_demo calls. The licence-plate camera behind it is the
 * folder cameras/<ip>/ in the working directory:
 *   plate.txt  line 1 the plate number, line 2 its colour (UTF-8); read by each trigger
 *   full.jpg   the full picture, plate.jpg the plate picture (either may be missing)
 *   gate.log   gets a line "open" each time the gate is opened
 * No video is drawn into the preview window.
 */
#include "camera_folder.h"

typedef void (*plate_callback)(int nIndex, const char *ip, void *result, void *full,
		int fullLen, void *plate, int plateLen, int reserved1, int reserved2);

#define RESULT_SIZE 1716

static struct camera {
	int open;
	char ip[IP_SIZE];
	plate_callback callback;
	int param;
} cameras[MAX_HANDLES];

static struct camera *find(int handle)
{
	if (handle < 1 || handle > MAX_HANDLES || !cameras[handle - 1].open)
		return NULL;
	return &cameras[handle - 1];
}

static void camera_path(char *path, size_t size, const struct camera *cam, const char *name)
{
	snprintf(path, size, "cameras/%s/%s", cam->ip, name);
}

/* Copies one line of text into a zeroed field of the given width, without its line end. */
static void read_line(FILE *f, unsigned char *field, size_t width)
{
	char line[256];
	if (!fgets(line, sizeof line, f))
		return;
	line[strcspn(line, "\r\n")] = '\0';
	memcpy(field, line, strlen(line) < width ? strlen(line) : width);
}

void ICE_IPCSDK_Init(void)
{
}

int ICE_IPCSDK_Fini(void)
{
	return 1;
}

int ICE_IPCSDK_OpenPreview(const char *ip, unsigned char mainOrSub, unsigned char tcpOrUdp,
		void *hwnd, plate_callback callback, int param)
{
	int i;
	if (!camera_exists(ip))
		return 0;
	for (i = 0; i < MAX_HANDLES; i++) {
		if (!cameras[i].open) {
			cameras[i].open = 1;
			strcpy(cameras[i].ip, ip);
			cameras[i].callback = callback;
			cameras[i].param = param;
			return i + 1;
		}
	}
	return 0;
}

int ICE_IPCSDK_RegLprResult(int handle, int type, int flag)
{
	return find(handle) ? 1 : 0;
}

int ICE_IPCSDK_TriggerExt(int handle)
{
	struct camera *cam = find(handle);
	unsigned char result[RESULT_SIZE] = {0};
	unsigned char *full, *plate;
	int fullLen, plateLen;
	char path[128];
	FILE *f;
	if (!cam)
		return 0;
	camera_path(path, sizeof path, cam, "plate.txt");
	f = fopen(path, "r");
	if (!f)
		return 0;
	read_line(f, result, 128);
	read_line(f, result + 128, 32);
	fclose(f);
	camera_path(path, sizeof path, cam, "full.jpg");
	full = read_file(path, &fullLen);
	camera_path(path, sizeof path, cam, "plate.jpg");
	plate = read_file(path, &plateLen);
	if (cam->callback)
		cam->callback(cam->param, cam->ip, result, full, fullLen, plate, plateLen, 0, 0);
	free(full);
	free(plate);
	return 1;
}

int ICE_IPCSDK_OpenGate(int handle)
{
	struct camera *cam = find(handle);
	char path[128];
	FILE *f;
	int written;
	if (!cam)
		return 0;
	camera_path(path, sizeof path, cam, "gate.log");
	f = fopen(path, "a");
	if (!f)
		return 0;
	written = fputs("open\n", f) >= 0;
	return fclose(f) == 0 && written;
}

void ICE_IPCSDK_Close(int handle)
{
	struct camera *cam = find(handle);
	if (cam)
		cam->open = 0;
}
