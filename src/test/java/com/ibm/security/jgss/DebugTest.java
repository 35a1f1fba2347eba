/*
 * Checks Debug's category switches and its printing with System.out redirected into a buffer. Each
 * test builds its own Debug, so no state carries between tests, and restore puts the saved stream
 * back after each one.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugTest {

  private final PrintStream original = System.out;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @BeforeEach
  void capture() {
    // Autoflush is on, so the buffer already holds every printed line when a test reads it.
    System.setOut(new PrintStream(printed, true));
  }

  @AfterEach
  void restore() {
    System.setOut(original);
  }

  @Test
  void withNoPropertyOnlyApplicationIsOn() {
    Debug debug = new Debug();
    assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
    assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
    // OPTS_ALL is a switch value rather than a category, so it is not on by default.
    assertFalse(debug.on(Debug.OPTS_ALL));
  }

  @Test
  void setAndUnsetCategoriesAllAndOff() {
    Debug debug = new Debug();
    debug.set(Debug.OPTS_CAT_WRAP);
    assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
    debug.unset(Debug.OPTS_CAT_WRAP);
    assertFalse(debug.on(Debug.OPTS_CAT_WRAP));

    debug.set(Debug.OPTS_ALL);
    assertTrue(debug.on(Debug.OPTS_CAT_QOP));
    // Unsetting OPTS_OFF leaves the categories switched on by OPTS_ALL in place.
    debug.unset(Debug.OPTS_OFF);
    assertTrue(debug.on(Debug.OPTS_CAT_QOP));
    debug.unset(Debug.OPTS_ALL);
    assertFalse(debug.on());

    debug.set(Debug.OPTS_CAT_MIC);
    // Setting OPTS_OFF clears the earlier set, so no category is on.
    debug.set(Debug.OPTS_OFF);
    assertFalse(debug.on());
  }

  @Test
  void outPrintsMessagesOnlyForCategoriesThatAreOn() {
    Debug debug = new Debug();
    debug.out(Debug.OPTS_CAT_APPLICATION, "shown");
    debug.out(Debug.OPTS_CAT_CONTEXT, "hidden");
    debug.set(Debug.OPTS_ALL);
    // OPTS_ALL and OPTS_OFF used as the category of a message print nothing, even while every
    // category is on.
    debug.out(Debug.OPTS_ALL, "hidden");
    debug.out(Debug.OPTS_OFF, "hidden");
    // Exactly one line must come out, so each of the three hidden calls is checked.
    assertEquals("shown" + System.lineSeparator(), printed.toString());
  }

  @Test
  void outPrintsHexDumpOfBytesAndALineForNull() {
    Debug debug = new Debug();
    debug.out(Debug.OPTS_CAT_APPLICATION, new byte[] {0x4a, 0x61});
    // A dump starts with an eight-digit offset and then uppercase hex bytes.
    assertTrue(printed.toString().startsWith("00000000 4A 61"));
    printed.reset();
    debug.out(Debug.OPTS_CAT_APPLICATION, (byte[]) null);
    // A null array prints only a line separator.
    assertEquals(System.lineSeparator(), printed.toString());
  }

  @Test
  void toStringBeginsWithClassNameInEveryState() {
    Debug debug = new Debug();
    assertTrue(debug.toString().startsWith(Debug.class.getName()));
    debug.set(Debug.OPTS_ALL);
    assertTrue(debug.toString().startsWith(Debug.class.getName()));
    debug.set(Debug.OPTS_OFF);
    assertTrue(debug.toString().startsWith(Debug.class.getName()));
  }
}
