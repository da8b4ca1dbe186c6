/*
 * Stand-in for the native engine's libjavaservice: only the natives of the classes the JVM's
 * application class loader defines before any java agent runs (classloader.ClassLoader and
 * typedescriptor.TypeDescriptor). Each forwards to a static method of standin.engine.Boot;
 * every other native gets a Java body from the stand-in's agent.
 */
#include <jni.h>

static jclass boot(JNIEnv *env)
{
    static jclass cls = NULL;
    if (cls == NULL)
    {
        jclass local = (*env)->FindClass(env, "standin/engine/Boot");
        if (local == NULL)
        {
            return NULL;
        }
        cls = (jclass) (*env)->NewGlobalRef(env, local);
    }
    return cls;
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
}

#define CL(name) Java_com_lanbeto_platform_classloader_ClassLoader_##name
#define TD(name) Java_com_lanbeto_platform_typedescriptor_TypeDescriptor_##name

JNIEXPORT jboolean JNICALL CL(isDebugTraceEnabled)(JNIEnv *env, jclass c)
{
    jclass b = boot(env);
    jmethodID m = method(env, b, "isDebugTraceEnabled", "()Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, b, m);
}

JNIEXPORT jboolean JNICALL CL(isStopping)(JNIEnv *env, jclass c)
{
    jclass b = boot(env);
    jmethodID m = method(env, b, "isStopping", "()Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, b, m);
}

static void trace(JNIEnv *env, const char *level, jstring file, jint line, jstring msg)
{
    jclass b = boot(env);
    jmethodID m = method(env, b, "trace", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
    if (m != NULL)
    {
        (*env)->CallStaticVoidMethod(env, b, m, (*env)->NewStringUTF(env, level), file, line, msg);
    }
}

JNIEXPORT void JNICALL CL(traceMsgWarning)(JNIEnv *env, jclass c, jstring msg)
{
    trace(env, "WARNING", NULL, 0, msg);
}

JNIEXPORT void JNICALL CL(traceMsgInfo)(JNIEnv *env, jclass c, jstring msg)
{
    trace(env, "INFO", NULL, 0, msg);
}

JNIEXPORT void JNICALL CL(traceMsgDebug)(JNIEnv *env, jclass c, jstring file, jint line, jstring msg)
{
    trace(env, "DEBUG", file, line, msg);
}

JNIEXPORT void JNICALL TD(cacheFieldIDs)(JNIEnv *env, jclass c)
{
    jclass b = boot(env);
    jmethodID m = method(env, b, "cacheFieldIDs", "()V");
    if (m != NULL)
    {
        (*env)->CallStaticVoidMethod(env, b, m);
    }
}

JNIEXPORT void JNICALL TD(initFieldCache)(JNIEnv *env, jclass c, jobject type, jobjectArray fields)
{
    jclass b = boot(env);
    jmethodID m = method(env, b, "initFieldCache", "(Ljava/lang/Object;[Ljava/lang/reflect/Field;)V");
    if (m != NULL)
    {
        (*env)->CallStaticVoidMethod(env, b, m, type, fields);
    }
}

JNIEXPORT void JNICALL TD(findTypeDescriptor)(JNIEnv *env, jclass c, jobject type)
{
    jclass b = boot(env);
    jmethodID m = method(env, b, "findTypeDescriptor", "(Ljava/lang/Object;)V");
    if (m != NULL)
    {
        (*env)->CallStaticVoidMethod(env, b, m, type);
    }
}

JNIEXPORT jboolean JNICALL TD(createKTPTypeDescriptor)(JNIEnv *env, jclass c, jobject type, jboolean dropOld)
{
    jclass b = boot(env);
    jmethodID m = method(env, b, "createKTPTypeDescriptor", "(Ljava/lang/Object;Z)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, b, m, type, dropOld);
}

JNIEXPORT void JNICALL TD(setupEnumTypeDescriptor)(JNIEnv *env, jclass c, jclass enumClass, jobject type, jstring name)
{
    jclass b = boot(env);
    jmethodID m = method(env, b, "setupEnumTypeDescriptor", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)V");
    if (m != NULL)
    {
        (*env)->CallStaticVoidMethod(env, b, m, enumClass, type, name);
    }
}
