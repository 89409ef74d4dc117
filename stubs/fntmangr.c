/*
 * Stand-in for the native library fntmangr, which is not part of this project. It gives the one
 * JNI function NativeFontLoader declares and leaves the bytes as they are: it decodes nothing.
 * The build compiles it with gcc for the machine it runs on (see pom.xml).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_org_renvaren_app_lib_common_nativelib_NativeFontLoader_initMobile(JNIEnv *env,
		jclass cls, jbyteArray data, jint displayDPI)
{
	(void) env;
	(void) cls;
	(void) data;
	(void) displayDPI;
}
