package com.melvitix.payment.client.core;

import java.security.KeyStore;

/**
 * Holds the keystore that the signer reads its keys from.
 */
public class KeyStoreUtil_ABA {

	private KeyStore keyStore;

	public KeyStoreUtil_ABA(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}
}
