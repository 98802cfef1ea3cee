/*
 * Stand-in for the smart card's native library incryptl.dll, behind the native methods of
 * it.soltaria.crypt.DataSignerl. The card is a device and isn't rebuilt: this one holds a single
 * certificate and its RSA key, read from the PEM file named by the environment variable DEVICE_PEM
 * each time they're needed. Only the natives that the applet reaches are here; they fill
 * DataSignerl's private fields Certificate, Signature and lastErrorCode.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

/* it.soltaria.crypt.Errors */
#define CRYPT_E_SIGNER_NOT_FOUND ((jint) 0x80092004)
#define CRYPT_E_INTERNAL_ERR 0x0000000D

static void set_error(JNIEnv *env, jobject self, jint code) {
  jclass cls = (*env)->GetObjectClass(env, self);
  (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "lastErrorCode", "I"), code);
}

static void set_bytes(JNIEnv *env, jobject self, const char *field, const unsigned char *data, int len) {
  jclass cls = (*env)->GetObjectClass(env, self);
  jbyteArray array = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
  (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, field, "[B"), array);
}

/* Reads the card's certificate and key; without both, CRYPT_E_SIGNER_NOT_FOUND and 0. */
static int read_card(JNIEnv *env, jobject self, X509 **cert, EVP_PKEY **key) {
  const char *name = getenv("DEVICE_PEM");
  FILE *f = name ? fopen(name, "r") : NULL;
  *cert = NULL;
  *key = NULL;
  if (f) {
    *cert = PEM_read_X509(f, NULL, NULL, NULL);
    rewind(f);
    *key = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
  }
  if (*cert && *key)
    return 1;
  X509_free(*cert);
  EVP_PKEY_free(*key);
  set_error(env, self, CRYPT_E_SIGNER_NOT_FOUND);
  return 0;
}

JNIEXPORT jboolean JNICALL Java_it_soltaria_crypt_DataSignerl_SetPath(JNIEnv *env, jobject self, jstring path) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_it_soltaria_crypt_DataSignerl_SignInitl(JNIEnv *env, jobject self) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_it_soltaria_crypt_DataSignerl_SignFinall(JNIEnv *env, jobject self) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_it_soltaria_crypt_DataSignerl_SignInitCertsl(JNIEnv *env, jobject self) {
  X509 *cert;
  EVP_PKEY *key;
  unsigned char *der = NULL;
  int len;
  if (!read_card(env, self, &cert, &key))
    return JNI_FALSE;
  len = i2d_X509(cert, &der);
  if (len > 0)
    set_bytes(env, self, "Certificate", der, len);
  else
    set_error(env, self, CRYPT_E_INTERNAL_ERR);
  OPENSSL_free(der);
  X509_free(cert);
  EVP_PKEY_free(key);
  return len > 0;
}

/* The PKCS#1 v1.5 private-key operation on the bytes as given: no digest is added. */
JNIEXPORT jboolean JNICALL Java_it_soltaria_crypt_DataSignerl_EncryptSha1ByteArrayl(JNIEnv *env, jobject self, jbyteArray input) {
  X509 *cert;
  EVP_PKEY *key;
  EVP_PKEY_CTX *ctx;
  unsigned char sig[1024];
  size_t siglen = sizeof(sig);
  jsize len = (*env)->GetArrayLength(env, input);
  jbyte *data;
  int ok;
  if (!read_card(env, self, &cert, &key))
    return JNI_FALSE;
  data = (*env)->GetByteArrayElements(env, input, NULL);
  ctx = EVP_PKEY_CTX_new(key, NULL);
  ok = ctx && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
      && EVP_PKEY_sign(ctx, sig, &siglen, (const unsigned char *) data, len) > 0;
  (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
  if (ok)
    set_bytes(env, self, "Signature", sig, (int) siglen);
  else
    set_error(env, self, CRYPT_E_INTERNAL_ERR);
  EVP_PKEY_CTX_free(ctx);
  X509_free(cert);
  EVP_PKEY_free(key);
  return ok ? JNI_TRUE : JNI_FALSE;
}
