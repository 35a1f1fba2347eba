package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

// Makes the random confounder that is prepended to the plaintext.
final class Confounder {

	static byte[] bytes(int size) {
		byte[] confounder = new byte[size];
		new SecureRandom().nextBytes(confounder);
		return confounder;
	}
}
