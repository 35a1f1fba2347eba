/*
 * Checks the triple-DES helpers of this package. It runs NFold against fixed hex outputs, calls
 * the private makeKey by reflection, and checks the argument errors of Des3EType and the overloads
 * that have no key usage.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class Des3ETypeTest {

   private static byte[] hex(String hex) {
      // The leading 01 keeps leading zero bytes and stops a sign byte. For example, "00ff" parses
      // to 0x0100ff, and its last two bytes are 00 ff.
      byte[] bytes = new BigInteger("01" + hex, 16).toByteArray();
      byte[] out = new byte[hex.length() / 2];
      System.arraycopy(bytes, bytes.length - out.length, out, 0, out.length);
      return out;
   }

   @Test
   void nFoldMatchesRfc3961Vectors() {
      assertArrayEquals(hex("be072631276b1955"), new NFold("012345").fold(8));
      assertArrayEquals(hex("78a07b6caf85fa"), new NFold("password").fold(7));
      assertArrayEquals(hex("59429585e66c284b061919421d2cd1ba90a53a4477"), new NFold("password").fold(21));
      // A one-byte input needs 21 rotated copies to fill the least common multiple of 1 and 21
      // bytes.
      assertArrayEquals(hex("518a54a215a8452a518a54a215a8452a518a54a215"), new NFold("Q").fold(21));
      // With no input, lcm is 0, so no bits are summed and the output stays all zeros.
      assertArrayEquals(new byte[21], new NFold("").fold(21));
   }

   @Test
   void makeKeySpreadsSevenBytesToEightWithOddParity() throws Exception {
      // makeKey is private, so it is reached by reflection.
      Method makeKey = Des3EType.class.getDeclaredMethod("makeKey", byte[].class);
      makeKey.setAccessible(true);
      // Only the first seven bytes are filled; the rest stay zero.
      byte[] raw = new byte[Des3EType.NFOLD_SIZE];
      System.arraycopy(hex("935079d14490a7"), 0, raw, 0, 7);
      byte[] key = (byte[]) makeKey.invoke(null, (Object) raw);
      assertEquals(Des3EType.KEY_SIZE, key.length);
      // Each expected byte has an odd bit count, for example 0x92 with three set bits.
      assertArrayEquals(hex("925179d04591a79b"), java.util.Arrays.copyOf(key, 8));
   }

   @Test
   void inputChecksRejectBadArguments() {
      Des3EType des3 = new Des3EType();
      byte[] key = new byte[Des3EType.KEY_SIZE];
      // Null data, a null key, a 16-byte key, a 7-byte third array, and 19 bytes to decrypt each
      // give IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 1));
      assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], null, 1));
      assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], new byte[16], 1));
      assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], key, new byte[7], 1));
      assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], key, 1));
      assertThrows(IllegalArgumentException.class, () -> Des3EType.stringToKey(null));
      assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(key, (String) null));
   }

   @Test
   void callsWithoutAKeyUsageAreUnsupported() {
      Des3EType des3 = new Des3EType();
      byte[] key = new byte[Des3EType.KEY_SIZE];
      // The overloads that take no key usage throw UnsupportedOperationException.
      assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], key));
      assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], key, new byte[8]));
      assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(new byte[28], key));
      assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(new byte[28], key, new byte[8]));
   }
}
