/*
 * Runs the library's tracing and its triple-DES etype from main. It prints a text and a hex dump
 * through Debug, then turns on Krb5Debug's KDC type around its own two traces. Last, it makes a
 * key from a password and salt, runs an encrypt and decrypt round trip, and prints the results.
 */
import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

// A caller of the library: traces through Debug and Krb5Debug, and calls Des3EType.
public class TraceExample {

   public static void main(String[] args) {
      byte[] bytes = "some token bytes".getBytes();

      Debug gss = new Debug();
      // With no configuring property only the application category is on, so this prints without a
      // set call.
      gss.out(Debug.OPTS_CAT_APPLICATION, "GSS application trace");
      gss.out(Debug.OPTS_CAT_APPLICATION, bytes);

      Krb5Debug krb5 = new Krb5Debug("[example] ");
      // Krb5Debug prints only while the type is on, and its on test is static, so every instance
      // sees this setting.
      krb5.set(Krb5Debug.KDC);
      krb5.out(Krb5Debug.KDC, "Kerberos KDC trace");
      krb5.out(Krb5Debug.KDC, bytes);
      krb5.unset(Krb5Debug.KDC);

      Des3EType des3 = new Des3EType();
      System.out.println("etype " + des3.eType() + ", key size " + des3.keySize() + ", block size " + des3.blockSize());
      // Any failure in key making or the round trip is printed, so main still ends normally.
      try {
         byte[] key = Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn");
         byte[] cipherText = des3.encrypt(bytes, key, Des3EType.KD_APP_DATA_ENCRYPT);
         des3.decrypt(cipherText, key, Des3EType.KD_APP_DATA_ENCRYPT);
         System.out.println("decrypted: " + new String(des3.decryptedData(cipherText)));
      } catch (Exception e) {
         System.out.println("Des3EType: " + e);
      }
   }
}
