package com.ibm.security.krb5.internal.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

// The n-fold of RFC 3961 section 5.1: copies of the input, each rotated 13 bits
// right of the one before, to the least common multiple of the input and output
// sizes, added together in output-sized blocks with ones'-complement addition.
final class NFold {

	private final byte[] input;

	NFold(String input) {
		this(input.getBytes(StandardCharsets.UTF_8));
	}

	NFold(byte[] input) {
		this.input = input;
	}

	byte[] fold(int size) {
		int bits = input.length * 8;
		int lcm = size * input.length / BigInteger.valueOf(size).gcd(BigInteger.valueOf(input.length)).intValue();

		// Sum of the bytes that the copies put at each output position
		int[] sum = new int[size];
		for (int bit = 0; bit < lcm * 8; bit++) {
			int source = Math.floorMod(bit % bits - 13 * (bit / bits), bits);
			if ((input[source / 8] >> (7 - source % 8) & 1) != 0)
				sum[bit / 8 % size] += 0x80 >> (bit % 8);
		}

		// Carry from the last byte to the first, and end around
		int carry = 0;
		do {
			for (int index = size - 1; index >= 0; index--) {
				carry += sum[index];
				sum[index] = carry & 0xff;
				carry >>>= 8;
			}
		} while (carry != 0);

		byte[] output = new byte[size];
		for (int index = 0; index < size; index++)
			output[index] = (byte) sum[index];
		return output;
	}
}
