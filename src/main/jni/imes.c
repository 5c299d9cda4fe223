/*
 * libimes: the transport encoding behind MeChatApp's cookiess natives.
 * Key i of the table goes public as the name "ck<i>". Text is taken as UTF-8, byte n is
 * XORed with key[n % 16], and the result is written as unpadded URL-safe Base64
 * (A-Z a-z 0-9 - _), which passes unescaped through JSON strings, headers and form bodies.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define KEY_COUNT 8
#define KEY_LEN 16

static const char *keys[KEY_COUNT] = {
	"E5XPl1SxJGVfM4Ww", "xmhfk6wD5DYuOWPe", "Wl8HjyGkb8cqKOJa", "odwMJwIzh0PBjQ09",
	"tXEVclVI1Ahdml82", "e35aiSiWbPGOD4Gn", "nw7rjICGOsPOnFtw", "GcEOarnsmbNJl9WL"
};

static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

static int b64_value(char c)
{
	const char *p = c ? strchr(b64, c) : NULL;
	return p ? (int)(p - b64) : -1;
}

/* The name "ck<i>" gives i, anything else -1. */
static int key_index(JNIEnv *env, jstring sName)
{
	const char *s;
	int i = -1;
	if (sName == NULL)
		return -1;
	s = (*env)->GetStringUTFChars(env, sName, NULL);
	if (s[0] == 'c' && s[1] == 'k' && s[2] >= '0' && s[2] < '0' + KEY_COUNT && s[3] == '\0')
		i = s[2] - '0';
	(*env)->ReleaseStringUTFChars(env, sName, s);
	return i;
}

JNIEXPORT void JNICALL Java_com_ixvidex_mechat_MeChatApp_jni_1init(JNIEnv *env, jclass cls, jint iFlag)
{
	/* The table is fixed; this seeds the choice of key. */
	srand((unsigned)time(NULL) ^ (unsigned)iFlag);
}

JNIEXPORT jint JNICALL Java_com_ixvidex_mechat_MeChatApp_get_1cookiessIndex(JNIEnv *env, jclass cls)
{
	return rand() % KEY_COUNT;
}

JNIEXPORT jstring JNICALL Java_com_ixvidex_mechat_MeChatApp_get_1cookiess(JNIEnv *env, jclass cls, jint iIndex)
{
	char name[4] = { 'c', 'k', 0, 0 };
	if (iIndex < 0 || iIndex >= KEY_COUNT)
		return NULL;
	name[2] = (char)('0' + iIndex);
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL Java_com_ixvidex_mechat_MeChatApp_release_1cookiess(JNIEnv *env, jclass cls, jstring sKey)
{
	/* get_cookiess hands out a Java string over a static table: nothing native to free. */
}

JNIEXPORT jstring JNICALL Java_com_ixvidex_mechat_MeChatApp_request_1cookiess(JNIEnv *env, jclass cls, jint iIndex, jstring sData)
{
	jclass strCls;
	jbyteArray arr;
	jsize len, i, o = 0;
	jbyte *in;
	char *out;
	const char *key;
	unsigned v = 0;
	int bits = 0;
	jstring result;

	if (iIndex < 0 || iIndex >= KEY_COUNT || sData == NULL)
		return NULL;
	key = keys[iIndex];
	strCls = (*env)->FindClass(env, "java/lang/String");
	arr = (jbyteArray)(*env)->CallObjectMethod(env, sData,
			(*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B"),
			(*env)->NewStringUTF(env, "UTF-8"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	len = (*env)->GetArrayLength(env, arr);
	in = (*env)->GetByteArrayElements(env, arr, NULL);
	out = malloc(len * 4 / 3 + 4);
	for (i = 0; i < len; i++) {
		v = (v << 8) | ((unsigned char)in[i] ^ (unsigned char)key[i % KEY_LEN]);
		bits += 8;
		while (bits >= 6) {
			bits -= 6;
			out[o++] = b64[(v >> bits) & 63];
		}
	}
	if (bits > 0)
		out[o++] = b64[(v << (6 - bits)) & 63];
	out[o] = '\0';
	(*env)->ReleaseByteArrayElements(env, arr, in, JNI_ABORT);
	result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_ixvidex_mechat_MeChatApp_parse_1cookiess(JNIEnv *env, jclass cls, jstring sKey, jstring sData)
{
	int k = key_index(env, sKey);
	const char *s;
	jsize len, i, o = 0;
	jbyte *buf;
	unsigned v = 0;
	int bits = 0, c, ok = 1;
	jclass strCls;
	jbyteArray arr;
	jstring result;

	if (k < 0 || sData == NULL)
		return NULL;
	s = (*env)->GetStringUTFChars(env, sData, NULL);
	len = (jsize)strlen(s);
	if (len % 4 == 1)
		ok = 0;
	buf = malloc(len * 3 / 4 + 1);
	for (i = 0; ok && i < len; i++) {
		c = b64_value(s[i]);
		if (c < 0) {
			ok = 0;
			break;
		}
		v = (v << 6) | (unsigned)c;
		bits += 6;
		if (bits >= 8) {
			bits -= 8;
			buf[o] = (jbyte)(((v >> bits) & 0xff) ^ (unsigned char)keys[k][o % KEY_LEN]);
			o++;
		}
	}
	(*env)->ReleaseStringUTFChars(env, sData, s);
	if (!ok) {
		free(buf);
		return NULL;
	}
	arr = (*env)->NewByteArray(env, o);
	(*env)->SetByteArrayRegion(env, arr, 0, o, buf);
	free(buf);
	strCls = (*env)->FindClass(env, "java/lang/String");
	result = (jstring)(*env)->NewObject(env, strCls,
			(*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V"),
			arr, (*env)->NewStringUTF(env, "UTF-8"));
	return result;
}
