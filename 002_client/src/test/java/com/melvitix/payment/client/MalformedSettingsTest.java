/*
 * Points the settings path at a malformed file in a static block, before CebMerchantProperties
 * loads. The first access must then fail in its static initialiser, with a cause saying that a
 * key-store path value has the wrong format.
 */
package com.melvitix.payment.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.entity.CebMerchantProperties;

import org.junit.Test;

public class MalformedSettingsTest {

	static {
		System.setProperty(Constants.MERCHANTPROPERTIESPATH, "classPath:bad/ceb_merchant.properties");
	}

	@Test
	public void cafileEntryWithoutTypeFailsLoading() {
		try {
			CebMerchantProperties.getCafile();
			fail("loaded malformed settings");
		}
		catch (ExceptionInInitializerError e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("容器路径值的格式不正确"));
		}
	}
}
