/*
 * JUnit tests drive the signing class three ways: through the console output of its main method,
 * through tampered attached and detached signatures, and through a certificate store that cannot
 * be read; failures are detected by a nonzero GetErrorNum after a call rather than by exceptions.
 */
package com.brivotia.pbccrcnetsigngmjni;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PBCCRCNetSignGMJNITest {

	/**
	 * JUnit creates a new test-class instance per test method, so setter state such as the store
	 * name does not carry between tests.
	 */
	private final PBCCRCNetSignGMJNI sign = new PBCCRCNetSignGMJNI();

	@Test
	public void mainListsCertsSignsAndVerifies() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			PBCCRCNetSignGMJNI.main(new String[0]);
		} finally {
			// Restored in finally so later output is not captured if main throws.
			System.setOut(old);
		}
		String s = out.toString("UTF-8");
		assertTrue(s, s.contains("版本号：" + sign.GetVersion()));
		assertTrue(s, s.contains("证书DN：CN=Signer 1\n") && s.contains("证书DN：CN=Signer 2\n"));
		// The -1 limit keeps trailing empty pieces; two occurrences give three pieces, so the
		// count is 2.
		assertEquals(s, 2, s.split("验签成功\n签名", -1).length - 1);
		assertTrue(s, s.contains("签名原文：Attached签名测试\n签名时间：1534900553\n"));
		assertTrue(s, s.endsWith("签名时间：1534900553\n"));
	}

	@Test
	public void verifyRejectsChangedSignatureOrText() {
		sign.NSSetSM2CertStoreName("infosec.sm2");
		sign.NSSetPlainText("text");
		sign.NSSetSignTime(100);
		String attached = sign.NSUseSpecAttachedSign("");
		// Changing the "100:" text of the signature must make verification fail.
		sign.NSAttachedVerify(attached.replace("100:", "101:"));
		assertNotEquals(0, sign.GetErrorNum());
		sign.NSAttachedVerify("not a signature");
		assertNotEquals(0, sign.GetErrorNum());
		sign.NSDetachedVerify(sign.NSUseSpecDetachedSign("text", ""), "other");
		assertNotEquals(0, sign.GetErrorNum());
	}

	@Test
	public void unreadableStoreGivesNoCertsAndNoSignature() {
		sign.NSSetSM2CertStoreName("missing.sm2");
		assertEquals(0, sign.NSGetAllCertsInfo(0));
		assertNotEquals(0, sign.GetErrorNum());
		sign.NSGetCertInfo_Subject(0);
		assertNotEquals(0, sign.GetErrorNum());
		sign.NSSetPlainText("text");
		assertNull(sign.NSUseSpecAttachedSign(""));
		assertNotEquals(0, sign.GetErrorNum());
	}
}
