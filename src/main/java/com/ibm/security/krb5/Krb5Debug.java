/*
 * Writes debug output to standard output, filtered by categories, and keeps the on/off state in
 * one static bit set that every instance shares. The static initializer gets a configuration
 * string through a privileged action. parseConfig turns its tokens into bits, and
 * updateDescription caches a text summary that toString returns. An instance only adds its own
 * prefix. The out and exception methods check the shared flags, then print a category prefix, the
 * instance prefix and the payload. Any internal failure clears all flags and refreshes the
 * summary. set and unset change the flags seen by every instance.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

   /**
    * Each constant is both a bit index into flags and an index into prefixes. In on(int), ALL
    * enables every category. OFF is only a command for set and unset, and the byte and String out
    * methods skip it. LAST bounds isValidFlag.
    */
   public static final int ALL = 1;
   public static final int OFF = 2;
   public static final int CCACHE = 3;
   public static final int AS = 4;
   public static final int CONFIG = 5;
   public static final int EXCEPTION = 6;
   public static final int CRYPTO = 7;
   public static final int KTAB = 8;
   public static final int KDC = 9;
   public static final int RCACHE = 10;
   public static final int TGS = 11;
   public static final int TOOL = 12;
   public static final int UTIL = 13;
   public static final int LAST = 13;
   /**
    * One more than LAST, so index 13 fits. Every fresh BitSet is created with this size.
    */
   private static final int FLAG_COUNT = 14;
   /**
    * Shared by all instances and threads. To turn everything off, the code replaces this set with
    * a new one rather than clearing it.
    */
   private static BitSet flags;
   /**
    * Null means the privileged action returned no configuration, which parseConfig records as the
    * OFF bit.
    */
   private static String configValue;
   private static String usage;
   private static String description;
   /**
    * Indexed by category constant and holds FLAG_COUNT (14) entries. Index 0 matches no constant.
    */
   private static final String[] prefixes;
   private HexDumpEncoder hexEncoder = new HexDumpEncoder();
   private String prefix;
   /**
    * Fixed texts looked up by position. Indices 0 to 19 feed parseConfig, where 18 is the
    * tokenizer delimiter set. Indices 20 to 33 build the description, and 34 to 38 are used by the
    * output methods.
    */
   private static String[] messages = {decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
         decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
         decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
         decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
         decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
         decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")),
         decryptString(decryptChars("")), decryptString(decryptChars("")),
         decryptString(decryptChars("")),
         decryptString(decryptChars("")), decryptString(decryptChars("")),
         decryptString(decryptChars(""))};


   public Krb5Debug() {
      this(null);
   }

   /**
    * A null prefix becomes the empty string, so this.prefix is non-null after construction.
    */
   public Krb5Debug(String prefix) {
      if (prefix != null) {
         this.prefix = prefix;
      } else {
         this.prefix = "";
      }

   }

   /**
    * Prints only when the type's bit or ALL is set. Example: with only KDC set, out(KDC, "x")
    * prints prefixes[9] + prefix + "x", while out(AS, "x") prints nothing. Output is flushed at
    * once.
    */
   public void out(int type, String message) {
      if (type != ALL && type != OFF) {
         try {
            if(on(type)) {
               String line;
               if(this.prefix != null) {
                  line = (new StringBuffer()).append(prefixes[type]).append(this.prefix).append(message).toString();
               } else {
                  line = (new StringBuffer()).append(prefixes[type]).append(message).toString();
               }

               System.out.println(line);
               System.out.flush();
            }
         } catch (Exception e) {
            // A failure here disables debugging for every instance. For example, a negative type
            // makes BitSet.get throw, and with ALL set a type of 14 overruns prefixes.
            System.out.println((new StringBuffer()).append(messages[36]).append(e.toString()).toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
         }

      }
   }

   /**
    * Filtering is the same as for String messages. Null data prints the fixed text messages[37].
    * Otherwise the bytes go through the hex-dump encoder, and its result is printed as one block.
    */
   public void out(int type, byte[] data) {
      if (type != ALL && type != OFF) {
         try {
            if(on(type)) {
               String body;
               String line;
               if(data == null) {
                  body = messages[37];
                  if(this.prefix != null) {
                     line = (new StringBuffer()).append(prefixes[type]).append(this.prefix).append(body).toString();
                  } else {
                     line = (new StringBuffer()).append(prefixes[type]).append(body).toString();
                  }
               } else {
                  body = this.hexEncoder.encodeBuffer(data);
                  if(this.prefix != null) {
                     line = (new StringBuffer()).append(prefixes[type]).append(this.prefix).append(body).toString();
                  } else {
                     line = (new StringBuffer()).append(prefixes[type]).append(body).toString();
                  }
               }

               System.out.println(line);
               System.out.flush();
            }
         } catch (Exception e) {
            System.out.println((new StringBuffer()).append(messages[38]).append(e.toString()).toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
         }

      }
   }

   /**
    * Delegates to out(int, byte[]), so the same filtering and null handling apply.
    */
   void debugBytes(int type, byte[] data, String label) {
      this.out(type, data);
   }

   /**
    * True when any category bit is set. The OFF bit is not checked, so a set holding only OFF
    * counts as off. updateDescription relies on this to choose the "nothing enabled" text.
    */
   public static boolean on() {
      return flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE) || flags.get(CONFIG) || flags.get(EXCEPTION) || flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS) || flags.get(KTAB) || flags.get(RCACHE) || flags.get(UTIL) || flags.get(TOOL);
   }

   public static boolean on(int type) {
      return flags.get(type) || flags.get(ALL);
   }

   /**
    * OFF replaces the set with an empty one and does not set the OFF bit. Values outside 1..13
    * change nothing, but the description is still recomputed.
    */
   public synchronized void set(int type) {
      if (type == OFF) {
         flags = new BitSet(FLAG_COUNT);
      } else if (this.isValidFlag(type)) {
         flags.set(type);
      }
      updateDescription();
   }

   private boolean isValidFlag(int type) {
      return type >= ALL && type <= LAST;
   }

   /**
    * unset(OFF) does nothing, not even a refresh. unset(ALL) clears every category, not just the
    * ALL bit.
    */
   public void unset(int type) {
      if (type != OFF) {
         if (type == ALL) {
            flags = new BitSet(FLAG_COUNT);
         } else if (this.isValidFlag(type)) {
            flags.clear(type);
         }
         updateDescription();
      }
   }

   public String toString() {
      return description;
   }

   /**
    * Picks one of three forms after the head text: the ALL text, the nothing-enabled text, or one
    * fragment per set category. The fragments come in a fixed order: KDC, CONFIG, EXCEPTION,
    * CCACHE, AS, TGS, CRYPTO, KTAB, RCACHE, UTIL, TOOL.
    */
   private static synchronized void updateDescription() {
      String head = messages[30];
      if(flags.get(ALL)) {
         description = (new StringBuffer()).append(head).append(messages[20]).toString();
      } else if(!on()) {
         description = (new StringBuffer()).append(head).append(messages[23]).toString();
      } else {
         StringBuffer buffer = new StringBuffer(head);
         if(flags.get(KDC)) {
            buffer.append(messages[26]);
         }

         if(flags.get(CONFIG)) {
            buffer.append(messages[29]);
         }

         if(flags.get(EXCEPTION)) {
            buffer.append(messages[33]);
         }

         if(flags.get(CCACHE)) {
            buffer.append(messages[22]);
         }

         if(flags.get(AS)) {
            buffer.append(messages[25]);
         }

         if(flags.get(TGS)) {
            buffer.append(messages[28]);
         }

         if(flags.get(CRYPTO)) {
            buffer.append(messages[32]);
         }

         if(flags.get(KTAB)) {
            buffer.append(messages[21]);
         }

         if(flags.get(RCACHE)) {
            buffer.append(messages[24]);
         }

         if(flags.get(UTIL)) {
            buffer.append(messages[27]);
         }

         if(flags.get(TOOL)) {
            buffer.append(messages[31]);
         }

         // A trailing space (char 32) is overwritten with ']' to close the list. Example: a buffer
         // ending "ab " becomes "ab]".
         int last = buffer.length() - 1;
         if(last >= 0 && buffer.charAt(last) == 32) {
            buffer.setCharAt(last, ']');
         } else {
            buffer.append("");
         }

         description = buffer.toString();
      }
   }

   /**
    * Unlike the other out methods, an EXCEPTION-typed call prints even when its bit is off, and
    * ALL and OFF are not skipped. A null exception prints nothing. Only exception.toString() is
    * printed, not the trace.
    */
   public void out(int type, Exception exception) {
      if (exception != null) {
         try {
            if(type == EXCEPTION || on(type)) {
               String header;
               if(this.prefix != null) {
                  header = (new StringBuffer()).append(prefixes[type]).append(this.prefix).toString();
               } else {
                  header = prefixes[type];
               }

               System.out.println((new StringBuffer()).append(header).append(exception.toString()).toString());
               System.out.flush();
            }
         } catch (Exception e) {
            System.out.println((new StringBuffer()).append(messages[35]).append(e.toString()).toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
         }

      }
   }

   /**
    * Prints the header, then the stack trace. printStackTrace writes to standard error, so the two
    * parts can appear out of order relative to each other.
    */
   public void exception(int type, Exception exception) {
      if (exception != null) {
         try {
            if(type == EXCEPTION || on(type)) {
               String header;
               if(this.prefix != null) {
                  header = (new StringBuffer()).append(prefixes[type]).append(this.prefix).toString();
               } else {
                  header = prefixes[type];
               }

               System.out.println(header);
               exception.printStackTrace();
               System.out.flush();
            }
         } catch (Exception e) {
            System.out.println((new StringBuffer()).append(messages[34]).append(e.toString()).toString());
            flags = new BitSet(FLAG_COUNT);
            updateDescription();
         }

      }
   }

   /**
    * Splits configValue on the characters in messages[18] and matches each token
    * case-insensitively. The messages[3] token discards every earlier bit and returns at once. The
    * messages[8] token sets ALL and ignores any tokens after it. Unknown tokens are skipped,
    * except the usage tokens checked last, which print usage and end the JVM with status 0.
    */
   private static void parseConfig() {
      // With no configuration only the OFF bit is set, which on() ignores, so all output stays
      // disabled.
      if (configValue == null) {
         flags.set(OFF);
      } else {
         StringTokenizer tokenizer = new StringTokenizer(configValue, messages[18]);

         while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equalsIgnoreCase(messages[3])) {
               flags = new BitSet(FLAG_COUNT);
               return;
            }

            if (token.equalsIgnoreCase(messages[8])) {
               flags.set(ALL);
               break;
            }

            if (token.equalsIgnoreCase(messages[12])) {
               flags.set(KDC);
            } else if (token.equalsIgnoreCase(messages[17])) {
               flags.set(CCACHE);
            } else if (token.equalsIgnoreCase(messages[2])) {
               flags.set(AS);
            } else if (token.equalsIgnoreCase(messages[7])) {
               flags.set(TGS);
            } else if (token.equalsIgnoreCase(messages[11])) {
               flags.set(CRYPTO);
            } else if (!token.equalsIgnoreCase(messages[16]) && !token.equalsIgnoreCase(messages[1])) {
               if (token.equalsIgnoreCase(messages[6])) {
                  flags.set(KTAB);
               } else if (token.equalsIgnoreCase(messages[10]) || token.equalsIgnoreCase(messages[15])) {
                  flags.set(EXCEPTION);
               } else if (token.equalsIgnoreCase(messages[0])) {
                  flags.set(RCACHE);
               } else if (token.equalsIgnoreCase(messages[5])) {
                  flags.set(UTIL);
               } else if (!token.equalsIgnoreCase(messages[9]) && !token.equalsIgnoreCase(messages[14])) {
                  if (token.equalsIgnoreCase(messages[19]) || token.equalsIgnoreCase(messages[4]) || token.equalsIgnoreCase("") || token.equalsIgnoreCase(messages[13])) {
                     System.out.println(usage);
                     System.out.flush();
                     System.exit(0);
                  }
               } else {
                  flags.set(TOOL);
               }
            } else {
               flags.set(CONFIG);
            }
         }

         // If no token set any bit, for example when every token was unknown, KDC becomes the
         // default. The clear-all token returns earlier, so it skips this default.
         if(flags.length() == 0) {
            flags.set(KDC);
         }
      }

   }

   static {
      // The static block runs after the messages initializer, in textual order. flags and prefixes
      // must exist before parseConfig and updateDescription use them.
      flags = new BitSet(FLAG_COUNT);
      prefixes = new String[]{decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars(""))};
      usage = decryptString(decryptChars(""));

      try {
         // The privileged action lets the read succeed under a security manager even when the
         // calling code lacks the permission.
         configValue = (String)AccessController.doPrivileged(new Krb5DebugPropertyAction());
         parseConfig();
         updateDescription();
      } catch (Exception e) {
         System.err.println((new StringBuffer()).append(decryptString(decryptChars(""))).append(e.toString()).toString());
         // On a failure during startup, KDC output is enabled and the configuration is dropped.
         flags.set(KDC);
         configValue = null;
      }

   }

   // First stage of the string deobfuscation: single-character strings get their char XORed.
   private static char[] decryptChars(String value) {
      // Changes only a one-character input, XORing its char with '*' (42). Any other length is
      // returned unchanged.
      char[] chars = value.toCharArray();
      if(chars.length != 1) {
         return chars;
      } else {
         chars[0] ^= '*';
         return chars;
      }
   }

   // Second stage of the string deobfuscation: XOR with a rotating five-value key.
   private static String decryptString(char[] chars) {
      int index = 0;

      while(index < chars.length) {
         int key;
         // The key depends on position mod 5, cycling through 87, 16, 29, 47, 42. Example: index 7
         // gives 7 % 5 = 2, so key 29. XOR is its own inverse, so the same key applied twice
         // restores a char.
         switch(index % 5) {
         case 0:
            key = 87;
            break;
         case 1:
            key = 16;
            break;
         case 2:
            key = 29;
            break;
         case 3:
            key = 47;
            break;
         default:
            key = 42;
            break;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      // Interning returns the canonical shared String, so equal texts built here are the same
      // object.
      return (new String(chars)).intern();
   }

}
