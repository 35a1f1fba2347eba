/*
 * Checks Krb5Debug's type switches, prefix and printing. System.out and System.err both go into
 * one buffer. The on test is static, so its state outlives a single instance. restore sets OFF
 * after each test so that no type stays on for the next one.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Krb5DebugTest {

   private final PrintStream originalOut = System.out;
   private final PrintStream originalErr = System.err;
   private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
   private final Krb5Debug debug = new Krb5Debug("[p] ");

   @BeforeEach
   void capture() {
      System.setOut(new PrintStream(printed, true));
      // Both streams share the buffer, so the asserts hold whichever stream a trace goes to.
      System.setErr(new PrintStream(printed, true));
   }

   @AfterEach
   void restore() {
      debug.set(Krb5Debug.OFF);
      System.setOut(originalOut);
      System.setErr(originalErr);
   }

   @Test
   void noTypeIsOnWithThePropertyUnset() {
      // This holds only while the property is unset and no earlier test left a type on.
      assertFalse(Krb5Debug.on());
   }

   @Test
   void setAndUnsetTypesAllAndOff() {
      debug.set(Krb5Debug.KDC);
      assertTrue(Krb5Debug.on(Krb5Debug.KDC));
      assertFalse(Krb5Debug.on(Krb5Debug.AS));
      debug.unset(Krb5Debug.KDC);
      assertFalse(Krb5Debug.on());

      debug.set(Krb5Debug.ALL);
      assertTrue(Krb5Debug.on(Krb5Debug.UTIL));
      debug.unset(Krb5Debug.ALL);
      assertFalse(Krb5Debug.on());

      debug.set(Krb5Debug.TGS);
      debug.set(Krb5Debug.OFF);
      assertFalse(Krb5Debug.on());

      // Type 0 and LAST + 1 are out of range: setting them turns nothing on.
      debug.set(0);
      debug.set(Krb5Debug.LAST + 1);
      assertFalse(Krb5Debug.on(0));
      assertFalse(Krb5Debug.on(Krb5Debug.LAST + 1));
   }

   @Test
   void outPrintsPrefixAndMessageOnlyWhileTheTypeIsOn() {
      debug.out(Krb5Debug.CONFIG, "hidden");
      debug.set(Krb5Debug.CONFIG);
      debug.out(Krb5Debug.CONFIG, "shown");
      // Each printed line starts with the constructor's prefix.
      assertEquals("[p] shown" + System.lineSeparator(), printed.toString());
   }

   @Test
   void outPrintsPrefixAndHexDumpOfBytes() {
      debug.set(Krb5Debug.CRYPTO);
      debug.out(Krb5Debug.CRYPTO, new byte[] {0x4a, 0x61});
      assertTrue(printed.toString().startsWith("[p] 00000000 4A 61"));
   }

   @Test
   void exceptionsArePrintedEvenWhileExceptionIsOff() {
      Exception e = new IllegalStateException("boom");
      // EXCEPTION was never set, yet the exception is printed.
      debug.out(Krb5Debug.EXCEPTION, e);
      assertEquals("[p] " + e + System.lineSeparator(), printed.toString());
      printed.reset();
      debug.exception(Krb5Debug.EXCEPTION, e);
      // exception prints the prefix and a line break, then the exception and its stack trace.
      assertTrue(printed.toString().startsWith("[p] " + System.lineSeparator() + e));
      assertTrue(printed.toString().contains("at " + Krb5DebugTest.class.getName()));
   }
}
