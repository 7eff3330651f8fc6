/*
 * Binds a native signing library to Java through JNI methods that cover version lookup,
 * certificate listing, attached and detached signing, verification and envelope decryption. The
 * native methods share state inside the library: some calls set inputs used by later calls, and
 * results are read back by getter calls. No method throws or returns an error flag; callers read
 * GetErrorNum after each operation. The main method walks through this sequence: configure the
 * library, list certificates, sign, verify, then read back the results.
 */
package com.brivotia.pbccrcnetsigngmjni;

public class PBCCRCNetSignGMJNI {

	public native String GetVersion();

	public native void NSSetPlainText(String strPlainText);

	public native void NSSetSignTime(int nSignTime);

	public native String NSAttachedSign(String strPassword);

	public native String NSUseSpecAttachedSign(String strPassword);

	public native void NSAttachedVerify(String strSignData);

	public native String NSGetPlainText();

	public native String NSDetachedSign(String strPlainText, String strPassword);

	public native String NSUseSpecDetachedSign(String strPlainText,
			String strPassword);

	public native void NSDetachedVerify(String strSignData, String strPlainText);

	public native int NSGetSignTime();

	public native String NSGetSignerCertInfo(int flag);

	public native void NSSetDigestArithmetic(String strZJFlag);

	public native void NSSetCodePage(int nCodePage);

	public native void NSSetCopyRightInfo(String strInfo);

	public native void NSSetDialogPrompt(String strTitle, String strPrompt1,
			String strPrompt2, String strPrompt3, String strPrompt4,
			String strPrompt5, String strPrompt6, String strPrompt7);

	public native void NSSetSM2CertStoreName(String strSM2CertStoreName);

	public native int NSGetAllCertsInfo(int filter);

	public native String NSGetCertInfo_Subject(int nIndex);

	public native String NSGetCertInfo_Issuer(int nIndex);

	public native String NSGetCertInfo_SN(int nIndex);

	public native String NSGetCertInfo_ValidBegin(int nIndex);

	public native String NSGetCertInfo_ValidEnd(int nIndex);
	
	// 用于设置Issuer证书

	public native void NSSetSM2IssuerCert(String strSM2IssuerCert);

	public native void NSShowEmptyCertDlg(int bShow);

	public native int GetErrorNum();

	public native int GetErrorCode();

	public native void NSSetSignMode(int nSignMode);

	public native String[] NSGetProviders();
	public native String[] NSGetDevices(String strProviderName);
	public native String[] NSGetApplications(String strProviderName,String strDeviceName);
	public native String[] NSGetContainers(String strProviderName,String strDeviceName,String strAppName);
	
	public native String  DecryptEnvelope(String Envelope,String Password,String providerName,String m_DeviceName,String applicationName,String containerName);

	static {
		// The static initializer loads the library when the class is initialized, before any
		// native method can run; if the library cannot be found, class loading fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("PBCCRCNetSignGMJNI");
	}

	public static void main(String[] args) {

		PBCCRCNetSignGMJNI javaSign = new PBCCRCNetSignGMJNI();
		int errCode = 0;
		String pSignData;
		String pTestData = "";

		String version = null;
		// 调用类中的方法
		version = javaSign.GetVersion();
		System.out.println("版本号：" + version);

		javaSign.NSShowEmptyCertDlg(1);
		javaSign.NSSetSignMode(2);
		javaSign.NSSetSM2CertStoreName("infosec.sm2");

		// The returned count sets the range of valid indexes for the NSGetCertInfo_* getters, 0 to
		// count minus 1; a zero or negative count skips the loop.
		int nCertCounts = javaSign.NSGetAllCertsInfo(0);
		for (int i = 0; i < nCertCounts; i++) {

			System.out.println("证书DN：" + javaSign.NSGetCertInfo_Subject(i));
			System.out.println("证书颁发者：" + javaSign.NSGetCertInfo_Issuer(i));
			System.out.println("证书序列号：" + javaSign.NSGetCertInfo_SN(i));
			System.out.println("证书起始时间："
					+ javaSign.NSGetCertInfo_ValidBegin(i));
			System.out.println("证书截止时间："
					+ javaSign.NSGetCertInfo_ValidEnd(i));

		}

		// The attached sign call takes no text argument, so the plaintext and sign time must be
		// set through the setters before signing.
		pTestData = "Attached签名测试";
		// 设置签名原文
		javaSign.NSSetPlainText(pTestData);

		javaSign.NSSetSignTime(1534900553);

		// Success is judged by GetErrorNum being 0, not by the returned string.
		pSignData = javaSign.NSUseSpecAttachedSign("");
		errCode = javaSign.GetErrorNum();
		if (errCode == 0) {
			System.out.println("");
			System.out.println("Attached签名值：" + pSignData);

			// Verification returns nothing; the plaintext and sign time are read back only after
			// GetErrorNum reports 0.
			javaSign.NSAttachedVerify(pSignData);

			errCode = javaSign.GetErrorNum();
			if (errCode == 0) {
				System.out.println("验签成功");
				String plainText = javaSign.NSGetPlainText();
				System.out.println("签名原文：" + plainText);
				int nSignTime = javaSign.NSGetSignTime();
				System.out.println("签名时间：" + nSignTime);
			} else {
				System.out.println("验签失败，错误码：" + errCode);
			}
		} else {
			System.out.println("Attached签名失败，错误码：" + errCode);
		}

		pTestData = "Detached签名测试";
		// Detached signing takes the text directly, and verification must be given that same text.
		pSignData = javaSign.NSUseSpecDetachedSign(pTestData, "");
		errCode = javaSign.GetErrorNum();
		if (errCode == 0) {
			System.out.println("");
			System.out.println("Detached签名值：" + pSignData);

			javaSign.NSDetachedVerify(pSignData, pTestData);
			errCode = javaSign.GetErrorNum();
			if (errCode == 0) {
				System.out.println("验签成功");
				// Only the sign time is read back here, because the caller already holds the
				// detached plaintext.
				int nSignTime = javaSign.NSGetSignTime();
				System.out.println("签名时间：" + nSignTime);
			} else {
				System.out.println("验签失败，错误码：" + errCode);
			}
		} else {
			System.out.println("Detached签名失败，错误码：" + errCode);
		}

	}

}
