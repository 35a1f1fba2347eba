package com.ibm.security.krb5.internal.crypto;

// Sets odd DES parity, in the low bit of each byte, on the 8 bytes of a key at an offset.
final class DesParity {

	static void setOdd(byte[] key, int offset) {
		for (int index = offset; index < offset + 8; index++) {
			int high = key[index] & 0xfe;
			key[index] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
		}
	}
}
