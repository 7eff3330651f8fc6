/* Stand-in for the native library PBCCRCNetSignGMJNI, which is not available here: only the natives
 * that the project calls, signing SM2 with SM3 through OpenSSL's libcrypto.
 * Store: a PEM file of SM2 certificates and private keys; the first key signs.
 * Signature: TIME:BASE64(SM2 signature of "TIME:TEXT"), then :BASE64(TEXT) when attached. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>

#define F(r, n, ...) JNIEXPORT r JNICALL \
	Java_com_brivotia_pbccrcnetsigngmjni_PBCCRCNetSignGMJNI_##n(JNIEnv *e, jobject o, ##__VA_ARGS__)

static char *store, *plain;
static int stime, err;
static STACK_OF(X509) *certs;

static char *dup(JNIEnv *e, jstring s)
{
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	char *d = strdup(c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return d;
}

static int load(void)
{
	BIO *b = BIO_new_file(store ? store : "", "r");
	X509 *x;
	sk_X509_pop_free(certs, X509_free);
	certs = sk_X509_new_null();
	while (b && (x = PEM_read_bio_X509(b, NULL, NULL, NULL)))
		sk_X509_push(certs, x);
	err = !b;
	BIO_free(b);
	return sk_X509_num(certs);
}

static jstring info(JNIEnv *e, int i, int k)
{
	X509 *x = sk_X509_value(certs, i);
	BIO *b = BIO_new(BIO_s_mem());
	char *p;
	jstring r = NULL;
	err = x ? 0 : 2;
	if (x) {
		if (k < 2)
			X509_NAME_print_ex(b, k ? X509_get_issuer_name(x) : X509_get_subject_name(x), 0,
					XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
		else if (k == 2)
			i2a_ASN1_INTEGER(b, X509_get_serialNumber(x));
		else
			ASN1_TIME_print(b, k == 3 ? X509_get0_notBefore(x) : X509_get0_notAfter(x));
		BIO_write(b, "", 1);
		BIO_get_mem_data(b, &p);
		r = (*e)->NewStringUTF(e, p);
	}
	BIO_free(b);
	return r;
}

static char *b64(const char *d, int n)
{
	char *s = malloc(n / 3 * 4 + 5);
	EVP_EncodeBlock((unsigned char *)s, (const unsigned char *)d, n);
	return s;
}

/* Decodes s into a new NUL-terminated buffer of *n bytes, padding cut; NULL if s isn't base64. */
static char *unb64(const char *s, int *n)
{
	int l = strlen(s);
	char *d = malloc(l + 1);
	*n = EVP_DecodeBlock((unsigned char *)d, (const unsigned char *)s, l);
	while (*n > 0 && s[--l] == '=')
		--*n;
	if (*n < 0)
		free(d), d = NULL;
	else
		d[*n] = 0;
	return d;
}

static jstring sign(JNIEnv *e, const char *t, jstring pw, int att)
{
	char *pass = dup(e, pw), *m, *s, *x, *r = NULL;
	unsigned char g[80];
	size_t n = sizeof g;
	BIO *b = BIO_new_file(store ? store : "", "r");
	EVP_PKEY *k = b ? PEM_read_bio_PrivateKey(b, NULL, NULL, pass) : NULL;
	EVP_MD_CTX *c = EVP_MD_CTX_new();
	int l = asprintf(&m, "%d:%s", stime, t);
	jstring j = NULL;
	err = 3;
	if (k && EVP_DigestSignInit(c, NULL, EVP_sm3(), NULL, k) == 1
			&& EVP_DigestSign(c, g, &n, (unsigned char *)m, l) == 1) {
		s = b64((char *)g, n);
		x = att ? b64(t, strlen(t)) : NULL;
		asprintf(&r, att ? "%d:%s:%s" : "%d:%s", stime, s, x);
		j = (*e)->NewStringUTF(e, r);
		err = 0;
		free(s), free(x), free(r);
	}
	EVP_MD_CTX_free(c), EVP_PKEY_free(k), BIO_free(b), free(m), free(pass);
	return j;
}

/* Verifies s against the store's certificates; t is the text of a detached signature, NULL if attached. */
static void verify(JNIEnv *e, jstring js, const char *t)
{
	char *s = dup(e, js), *p = strchr(s, ':'), *q = p ? strchr(p + 1, ':') : NULL, *x = NULL, *g = NULL, *m = NULL;
	int n, i = load();
	EVP_MD_CTX *c = EVP_MD_CTX_new();
	err = 4;
	if (p && !q != !t) {
		if (q)
			*q = 0, t = x = unb64(q + 1, &n);
		g = unb64(p + 1, &n);
		asprintf(&m, "%.*s%s", (int)(p + 1 - s), s, t ? t : "");
	}
	while (g && t && i-- && err)
		if (EVP_MD_CTX_reset(c) && EVP_DigestVerifyInit(c, NULL, EVP_sm3(), NULL,
				X509_get0_pubkey(sk_X509_value(certs, i))) == 1
				&& EVP_DigestVerify(c, (unsigned char *)g, n, (unsigned char *)m, strlen(m)) == 1)
			err = 0, stime = atoi(s);
	if (!err && x)
		free(plain), plain = x, x = NULL;
	EVP_MD_CTX_free(c), free(s), free(x), free(g), free(m);
}

F(jstring, GetVersion) { return (*e)->NewStringUTF(e, "PBCCRCNetSignGMJNI stand-in 1.0"); }
F(void, NSShowEmptyCertDlg, jint b) {}
F(void, NSSetSignMode, jint m) {}
F(void, NSSetSM2CertStoreName, jstring s) { free(store), store = dup(e, s); }
F(jint, NSGetAllCertsInfo, jint f) { return load(); }
F(jstring, NSGetCertInfo_1Subject, jint i) { return info(e, i, 0); }
F(jstring, NSGetCertInfo_1Issuer, jint i) { return info(e, i, 1); }
F(jstring, NSGetCertInfo_1SN, jint i) { return info(e, i, 2); }
F(jstring, NSGetCertInfo_1ValidBegin, jint i) { return info(e, i, 3); }
F(jstring, NSGetCertInfo_1ValidEnd, jint i) { return info(e, i, 4); }
F(void, NSSetPlainText, jstring s) { free(plain), plain = dup(e, s); }
F(void, NSSetSignTime, jint t) { stime = t; }
F(jstring, NSUseSpecAttachedSign, jstring pw) { return sign(e, plain ? plain : "", pw, 1); }
F(void, NSAttachedVerify, jstring s) { verify(e, s, NULL); }
F(jstring, NSGetPlainText) { return plain ? (*e)->NewStringUTF(e, plain) : NULL; }
F(jint, NSGetSignTime) { return stime; }
F(jint, GetErrorNum) { return err; }

F(jstring, NSUseSpecDetachedSign, jstring t, jstring pw)
{
	char *d = dup(e, t);
	jstring r = sign(e, d, pw, 0);
	free(d);
	return r;
}

F(void, NSDetachedVerify, jstring s, jstring t)
{
	char *d = dup(e, t);
	verify(e, s, d);
	free(d);
}
