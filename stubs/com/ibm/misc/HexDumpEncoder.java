// Stand-in for the platform runtime's HexDumpEncoder, which no registry serves:
// only the members that this library calls, the dump itself done by commons-io's HexDump.
package com.ibm.misc;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.HexDump;

public class HexDumpEncoder {

   /** Returns the hex dump of the bytes; an empty array gives an empty dump. */
   public String encodeBuffer(byte[] bytes) {
      StringBuilder dump = new StringBuilder();
      if (bytes.length > 0) {
         try {
            HexDump.dump(bytes, dump);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
      return dump.toString();
   }
}
