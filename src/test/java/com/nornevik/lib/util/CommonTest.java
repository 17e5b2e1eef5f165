/*
 * Checks the digest helpers against fixed values and the string validators against accepted and
 * refused examples; it needs no app or server.
 */
package com.nornevik.lib.util;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The rules of Common that the jobs rest on: the digests of login, upload and statistics, and the validators. */
public class CommonTest {

	@Test
	public void digestsOfKnownInput() throws Exception {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Common.encryption("MD5", "abc".getBytes()));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Common.encryption("SHA-1", "abc".getBytes()));
		assertEquals("DA853B0D3F88D99B30283A69E6DED6BB", Common.encryption("MD2", "abc".getBytes()));
		// getCheckCode("ab", "c") gives the same digest as MD5 of "abc" above.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Common.getCheckCode("ab", "c"));

		// chunk ids of a two-chunk file and its gcid, as UploadTask combines them
		File file = File.createTempFile("chunks", ".bin");
		Files.write(file.toPath(), "abcdef".getBytes());
		// getFile4MCID takes a start and an end offset: bytes 0 to 3 of "abcdef" give the SHA-1 of
		// "abc" above, so the end is exclusive.
		String first = Common.getFile4MCID(file, 0, 3), second = Common.getFile4MCID(file, 3, 6);
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", first);
		assertEquals("589C22335A381F122D129225F5C0BA3056ED5811", second);
		// Two 20-byte ids joined make the 40 bytes the gcid digest is taken over.
		byte[] gcid = new byte[40];
		System.arraycopy(Common.hexStringToByteArray(first), 0, gcid, 0, 20);
		System.arraycopy(Common.hexStringToByteArray(second), 0, gcid, 20, 20);
		assertEquals("18A55436CE198B1412DF9FA91896524CE4173053", Common.encryption("SHA-1", gcid));
		// An end past the 6-byte file gives null rather than a digest of fewer bytes.
		assertNull(Common.getFile4MCID(file, 0, 7));
		file.delete();
	}

	@Test
	public void validatorsAcceptAndRefuse() {
		for (String ok : new String[] {"kim@nornevik.example", "a.b+c@mail.example.cn", "x_1@a-b.com"})
			assertTrue(ok, Common.isEmail(ok));
		// Empty and null are refused rather than thrown on.
		for (String bad : new String[] {"abc", "a@b", "@b.com", "a b@b.com", "a@b..com", "", null})
			assertFalse(bad, Common.isEmail(bad));

		for (String ok : new String[] {"report 2012.txt", "中文.doc", ".hidden"})
			assertTrue(ok, Common.isValidFileName(ok));
		for (String bad : new String[] {"a%b", "a/b", "a:b", "a*b", "a<b", "a>b", "a?b", "a\"b", "a|b", "a\\b", "", "  ", null})
			assertFalse(bad, Common.isValidFileName(bad));

		assertTrue(Common.isSpecialFolderName("手机相册"));
		assertFalse(Common.isSpecialFolderName("docs"));

		// Numbers may carry a +86 or 86 prefix and spaces or dashes; a leading 2 or a letter is
		// refused.
		for (String ok : new String[] {"13812345678", "+86 138-1234-5678", "8613812345678"})
			assertTrue(ok, Common.isPhoneNumber(ok));
		for (String bad : new String[] {"12345", "23812345678", "1381234567a", null})
			assertFalse(bad, Common.isPhoneNumber(bad));

		assertTrue(Common.isChineseName("张三"));
		assertTrue(Common.isChineseName("欧阳·娜娜"));
		// A single character, Latin letters or a digit fail; a middle dot between two parts
		// passes.
		for (String bad : new String[] {"张", "Zhang San", "张3", null})
			assertFalse(bad, Common.isChineseName(bad));
	}
}
