/*
 * Checks SecurityUtil's token store. A saved token validates when it comes back as another array
 * with the same bytes, and it yields the key saved with it. Expired tokens are refused when
 * validated one at a time and are removed by the validateAllTokens sweep.
 */
package com.callelia.util.SocketInvoke.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class SecurityUtilTest {

	private final SecurityUtil securityUtil = new SecurityUtil();

	@Test
	public void savedTokenValidatesAndGivesBackItsKey() {
		byte[] token = securityUtil.getRandomUniqueToken();
		byte[] key = SecurityUtil.getRandom3DESKey();
		securityUtil.saveTokenWithGenerationTimeAndKeyForVersion(token, SecurityUtil.getSystemTime(), key, 1);

		// the token comes back from the client as another array with the same bytes
		assertTrue(securityUtil.validateToken(token.clone()));
		assertArrayEquals(key, securityUtil.get3DESKeyByToken(token.clone()));
		// A fresh random token that was never saved does not validate.
		assertFalse(securityUtil.validateToken(securityUtil.getRandomUniqueToken()));
	}

	@Test
	public void expiredTokensAreDropped() {
		// A generation time exactly one TokenTTL in the past already counts as expired.
		long expiredGeneration = SecurityUtil.getSystemTime() - SecurityUtil.TokenTTL;
		byte[] live = securityUtil.getRandomUniqueToken();
		byte[] checkedOne = securityUtil.getRandomUniqueToken();
		byte[] sweptOne = securityUtil.getRandomUniqueToken();
		securityUtil.saveToken(live);
		securityUtil.saveTokenWithGenerationTimeAndKeyForVersion(checkedOne, expiredGeneration, null, 1);
		securityUtil.saveTokenWithGenerationTimeAndKeyForVersion(sweptOne, expiredGeneration, null, 1);

		// Validating checkedOne on its own removes it, so the sweep below reports only sweptOne;
		// the key set is compared through ByteArrayWrapper, which compares by content.
		assertFalse(securityUtil.validateToken(checkedOne));
		assertEquals(Collections.singleton(new ByteArrayWrapper(sweptOne.clone())),
				securityUtil.validateAllTokens().keySet());
		// After the sweep, sweptOne no longer validates, while the token saved through saveToken
		// stays valid.
		assertFalse(securityUtil.validateToken(sweptOne));
		assertTrue(securityUtil.validateToken(live));
	}
}
