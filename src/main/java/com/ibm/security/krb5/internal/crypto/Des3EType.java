package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType {
	// Des3EType.java defines the Des3 encrypt/decrypt and key derivation
	// methods on a set of bytes.
	//
	// The following information applies to all inputs/outputs.
	// All the return results are new arrays, the caller may modify it freely,
	// without affecting the results of this method or engine.
	// Null values are not allowed. IllegalArgumentException will be thrown
	// where relevant.

	// Key usage number for various parts
	// Use the keyUsageNumbers when possible
	private static final int KD_USAGE_MIN = 1;
	/** AS-REQ PA-ENC-TIMESTAMP padata timestamp, encrypted with the client key */
	public static final int KD_AS_REQ_PA_ENC_TS = 1;
	/** AS-REP Ticket and TGS-REP Ticket (includes tgs session key or application session key), encrypted with the service key */
	public static final int KD_KDC_REP_TICKET = 2;
	/** AS-REP encrypted part (includes tgs session key or application session key), encrypted with the client key */
	public static final int KD_AS_REP_ENCPART = 3;
	/** TGS-REQ KDC-REQ-BODY AuthorizationData, encrypted with the TGS session key */
	public static final int KD_TGS_REQ_AD_SESSKEY = 4;
	/** TGS-REQ KDC-REQ-BODY AuthorizationData, encrypted with the TGS authenticator subkey */
	public static final int KD_TGS_REQ_AD_SUBKEY = 5;
	/** TGS-REQ PA-TGS-REQ padata AP-REQ Authenticator cksum, keyed with the TGS session key */
	public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
	/** TGS-REQ PA-TGS-REQ padata AP-REQ Authenticator, encrypted with the TGS session key */
	public static final int KD_TGS_REQ_AUTH = 7;
	/** TGS-REP encrypted part (includes application session key), encrypted with the TGS session key */
	public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
	/** TGS-REP encrypted part (includes application session key), encrypted with the TGS authenticator subkey */
	public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
	/** AP-REQ Authenticator cksum, keyed with the application session key */
	public static final int KD_AP_REQ_AUTH_CKSUM = 10;
	/** AP-REQ Authenticator, encrypted with the application session key */
	public static final int KD_AP_REQ_AUTH = 11;
	/** AP-REP encrypted part (includes application session subkey), encrypted with the application session key */
	public static final int KD_AP_REP_ENCPART = 12;
	/** KRB-PRIV encrypted part, encrypted with a key chosen by the application */
	public static final int KD_KRB_PRIV_ENCPART = 13;
	/** KRB-CRED encrypted part, encrypted with a key chosen by the application */
	public static final int KD_KRB_CRED_ENCPART = 14;
	/** KRB-SAFE cksum, keyed with a key chosen by the application */
	public static final int KD_KRB_SAFE_CKSUM = 15;
	/** Data which is encrypted using the AP session key */
	public static final int KD_APP_DATA_ENCRYPT = 16;
	/** Data which is checksummed using the AP session key */
	public static final int KD_APP_DATA_CKSUM = 17;
	/** KRB-ERROR checksum, keyed with the client key */
	public static final int KD_KRB_ERROR_CKSUM = 18;
	/** AD-KDCIssued checksum, keyed with the service key */
	public static final int KD_AD_KDCISSUED_CKSUM = 19;
	/** Encryption for a MIC token or checksum for an MS-ITE, keyed with the sub-session key (For DCE RPC) */
	public static final int KD_AD_MTE = 20;
	/** Checksum for an MS-ITE, keyed with the sub-session key (For DCE RPC)*/
	public static final int KD_AD_ITE = 21;
	/** Encryption for a WRAP token, keyed with the sub-session key. Reserved for future use, specific use for GSS */
	public static final int KD_GSS_DES_WRAP = 22;
	/** Checksum for a MIC token, keyed with the sub-session key. Reserved for future use, specific use for GSS */
	public static final int KD_GSS_DES_MIC = 23;
	/** Sequence number encryption, keyed with the sub-session key. Reserved for future use, specific use for GSS */
	public static final int KD_GSS_DES_SEQ = 24;
	private static final int KD_USAGE_MAX = 24;

	// Purpose constant
	public static final byte KD_CHECKSUM = (byte) 0x99;
	public static final byte KD_ENCRYPTION = (byte) 0xaa;
	public static final byte KD_INTEGRITY = (byte) 0x55;

	public static final int KEY_SIZE = 24;
	public static final int NFOLD_SIZE = 21;
	public static final int BLOCK_SIZE = 8;
	public static final int SHA1_DIGEST_SIZE = 20;

	private static final byte[] KERBEROS = new byte[] {0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};
	private static final byte[] ZERO_IV = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};

	private static String DES3;
	private static String[] strings = 
		{fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),

		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),

		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),

		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars(""))};

	  static
	  {
	    DES3 = fromMaskedChars(toMaskedChars(""));
	  }
		  
		private byte[] decrypted = null;

		public int eType() {
			return 0x10; // DES3CBC_SHA1_KD
		}

		public final byte[] decryptedData(byte[] ciphertext) {
			return decrypted;
		}

		public int confounderSize() {
			return BLOCK_SIZE;
		}

		public int minimumPadSize() {
			return 0;
		}

		public int blockSize() {
			return BLOCK_SIZE;
		}

		public int checksumType() {
			return -1;
		}

		public int checksumSize() {
			return -1;
		}

		public byte[] calculateChecksum(byte[] baseKey, int usage) throws KrbCryptoException {
			return null;
		}

		public int keyType() {
			return 0x10; // DES3CBC_SHA1_KD
		}

		public int keySize() {
			return KEY_SIZE;
		}

		public final byte[] encrypt(byte[] plainText, byte[] key, byte[] ivec) throws KrbCryptoException {
			I18NException.throwUnsupportedOperationException(strings[0]);
			return null;
		}

		public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec)
		throws KrbApErrException, KrbCryptoException {
			I18NException.throwUnsupportedOperationException(strings[0]);
		}

		public final byte[] encrypt(byte[] plainText, byte[] key) throws KrbCryptoException {
			I18NException.throwUnsupportedOperationException(strings[0]);
			return null;
		}

		public final void decrypt(byte[] cipherText, byte[] key)
		throws KrbApErrException, KrbCryptoException {
			I18NException.throwUnsupportedOperationException(strings[0]);
		}

		public final void decrypt(byte[] cipherText, byte[] key, int usage)
		throws KrbApErrException, KrbCryptoException {
			decrypt(cipherText, key, null, usage);
		}

		public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec, int usage)
		throws KrbApErrException, KrbCryptoException {
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
				debug.out(Krb5Debug.CRYPTO, DES3 + strings[12] + usage);
			}

			checkInputs(cipherText, key, ivec, usage);

			if (cipherText.length < SHA1_DIGEST_SIZE)
				I18NException.throwIllegalArgumentException(strings[8]);

			if (ivec == null) ivec = ZERO_IV;

			byte[] Ke = null;
			byte[] Ki = null;

			try {

				byte[] input = new byte[4 + 1];
				intToBytesMSBF(usage, input);

				// Split off the encrypted part, the checksum follows it
				int cipherSize = cipherText.length - SHA1_DIGEST_SIZE;
				byte[] encryptedPart = new byte[cipherSize];
				System.arraycopy(cipherText, 0, encryptedPart, 0, cipherSize);

				// Decrypt the ciphertext
				input[4] = KD_ENCRYPTION;
				Ke = deriveKey(key, input);
				byte[] plainText = des3encrypt(encryptedPart, ivec, Ke, Cipher.DECRYPT_MODE);

				// Calculate HMAC of plainText with the derived Ki
				byte[] ckSum = new byte[SHA1_DIGEST_SIZE];
				System.arraycopy(cipherText, cipherSize, ckSum, 0, SHA1_DIGEST_SIZE);

				input[4] = KD_INTEGRITY;

				Ki = deriveKey(key, input);
				byte[] tmpSha1 = hmacSha1(plainText, Ki);

				if (!Arrays.equals(tmpSha1, ckSum)) {
					if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
						Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
						debug.out(Krb5Debug.CRYPTO, DES3 + strings[10]);
						debug.out(Krb5Debug.CRYPTO, DES3 + strings[11] + new HexDumpEncoder().encodeBuffer(ckSum));
					}
					throw new KrbApErrException(31);
				}

				if (plainText.length < confounderSize())
					throw new KrbApErrException(
							31,
							strings[13],
							null);

				// Strip the confounder
				byte[] temp = new byte[plainText.length - confounderSize()];
				System.arraycopy(plainText, confounderSize(), temp, 0, temp.length);

				decrypted = temp;

				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
					debug.out(Krb5Debug.CRYPTO, DES3 + strings[9]);
					debug.out(Krb5Debug.CRYPTO, decrypted);  
				}
			} catch (KrbCryptoException | KrbApErrException ke) {
				throw ke;
			} catch (Exception e) {
				throw new KrbCryptoException(e.toString(), true);
			} finally {
				if (Ke != null) Arrays.fill(Ke, (byte) 0);
				if (Ki != null) Arrays.fill(Ki, (byte) 0);
			}
		}

		public final byte[] encrypt(byte[] plainText, byte[] key, int usage) throws KrbCryptoException {
			return encrypt(plainText, key, null, usage);
		}

		public final byte[] encrypt(byte[] plainText, byte[] key, byte[] ivec, int usage)
		throws KrbCryptoException {

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
				debug.out(Krb5Debug.CRYPTO, DES3 + strings[5] + usage);
			}

			checkInputs(plainText, key, ivec, usage);

			if (ivec == null) ivec = ZERO_IV;

			byte[] Ke = null;
			byte[] Ki = null;

			try {
				byte[] input = new byte[4 + 1];
				intToBytesMSBF(usage, input);

				input[4] = KD_ENCRYPTION;
				Ke = deriveKey(key, input);

				input[4] = KD_INTEGRITY;
				Ki = deriveKey(key, input);

				int remainder;
				int pad_len = 0;

				// Get the padding size
				remainder = plainText.length % BLOCK_SIZE;
				if (remainder != 0) {
					pad_len = BLOCK_SIZE - remainder;
				}

				// Generate a random confounder of length blockSize and prepend it
				byte[] confounder = Confounder.bytes(confounderSize());
				byte[] newPlainText = new byte[confounder.length + plainText.length + pad_len];
				System.arraycopy(confounder, 0, newPlainText, 0, confounder.length);
				System.arraycopy(plainText, 0, newPlainText, confounder.length, plainText.length);
				if (pad_len != 0) Arrays.fill(newPlainText, confounder.length + plainText.length, newPlainText.length, (byte) 0);

				byte[] cipherText = des3encrypt(newPlainText, ivec, Ke, Cipher.ENCRYPT_MODE);

				byte[] tmpSha1 = hmacSha1(newPlainText, Ki);


				byte[] output = new byte[cipherText.length + tmpSha1.length];
				System.arraycopy(cipherText, 0, output, 0, cipherText.length);
				System.arraycopy(tmpSha1, 0, output, cipherText.length, tmpSha1.length);

				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
					debug.out(Krb5Debug.CRYPTO, DES3 + strings[7]);
					debug.out(Krb5Debug.CRYPTO, DES3 + output);
				}

				return output;
			} catch (KrbCryptoException krbE) {
				throw krbE;
			} catch (Exception e) {
				throw new KrbCryptoException(e.toString(), true);
			} finally {
				if (Ke != null) Arrays.fill(Ke, (byte) 0);
				if (Ki != null) Arrays.fill(Ki, (byte) 0);
			}
		}

		private void checkInputs(byte[] main, byte[] key, byte[] ivec, int usage) {
			if (main == null)
				I18NException.throwIllegalArgumentException(strings[23]);
			if (key == null)
				I18NException.throwIllegalArgumentException(strings[24]);
			if (key.length != KEY_SIZE)
				I18NException.throwIllegalArgumentException(strings[25], new Integer[] {new Integer(KEY_SIZE), new Integer(key.length) });
			if ((ivec != null) && (ivec.length != BLOCK_SIZE))
				I18NException
				.throwIllegalArgumentException(strings[26], new Integer[] {new Integer(BLOCK_SIZE), new Integer(ivec.length) });
		}

		public static final byte[] des3encrypt(byte[] input, byte[] ivec, byte[] key, int mode)
		throws KrbCryptoException {
			try {
				Cipher des3 = Cipher.getInstance(strings[18]);
				SecretKeySpec desKey = new SecretKeySpec(key, strings[19]);
				  
				  if(null == ivec) ivec = ZERO_IV;		
				des3.init(mode, desKey, new IvParameterSpec(ivec), 
						new SecureRandom());
				  
				byte[] temp = des3.doFinal(input);

				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
					debug.out(Krb5Debug.CRYPTO, DES3 + strings[20]);
					debug.out(Krb5Debug.CRYPTO, temp);
				}
				return temp;
			} catch (Exception e) {
				throw new KrbCryptoException(e.toString(), true);

			}
		}

		static final byte[] hmacSha1(byte[] text, byte[] key)
		throws KrbCryptoException {

			byte[] output = null;

			try {
				Mac sha1Mac = Mac.getInstance(strings[17]);
				SecretKeySpec sha1Key = new SecretKeySpec (key, strings[14]);
				sha1Mac.init(sha1Key);  
				sha1Mac.update(text); 
				output = sha1Mac.doFinal();
			} catch (Exception e) {
				throw new KrbCryptoException(e.toString(), true);
			}

			if (output.length != SHA1_DIGEST_SIZE) {
				throw new KrbCryptoException(
						strings[15],
						new Integer[] {new Integer(output.length), new Integer(SHA1_DIGEST_SIZE)});
			}

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {	
				Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
				debug.out(Krb5Debug.CRYPTO, DES3 + strings[16]);
				debug.out(Krb5Debug.CRYPTO, output);	
			}

			return output;
		}

		/**
		 * Converts a integer to four bytes.
		 */
		static final void intToBytesMSBF(int input, byte[] output) {
			output[0] = (byte) (input >>> 24);
			output[1] = (byte) (input >>> 16);
			output[2] = (byte) (input >>> 8);
			output[3] = (byte) input;
		}

		private static final byte[] intToBytesMSBF(int input) {
			byte[] output = new byte[4];
			output[0] = (byte) (input >>> 24);
			output[1] = (byte) (input >>> 16);
			output[2] = (byte) (input >>> 8);
			output[3] = (byte) input;
			return output;
		}

		public static final byte[] stringToKey(String password) throws KrbCryptoException {

			if (password == null)
				I18NException.throwIllegalArgumentException(strings[3]);

			NFold nfold = new NFold(password);
			byte[] input = nfold.fold(NFOLD_SIZE);
			input = makeKey(input);
			return deriveKey(input, KERBEROS);
		}

		public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
			String concat = salt != null
					? (new StringBuffer()).append(password).append(salt).toString()
							: password;
			return stringToKey(concat);
		}

		public static final byte[] deriveKey(byte[] baseKey, String constant) throws KrbCryptoException {		
			if (constant == null)
				I18NException.throwIllegalArgumentException(strings[1]);
			byte[] temp;
			try {
				temp = constant.getBytes(strings[2]);
			} catch (Exception e) {
				temp = constant.getBytes();
			}
			return deriveKey(baseKey, temp);

		}

		public static final byte[] deriveKey(byte[] baseKey, int constant) throws KrbCryptoException {
			return deriveKey(baseKey, intToBytesMSBF(constant));
		}


		public static final byte[] deriveKey(byte[] old, byte[] constant)
		throws KrbCryptoException {
			if (old == null)
				I18NException.throwIllegalArgumentException(strings[24]);
			if (constant == null)
				I18NException.throwIllegalArgumentException(strings[1]);
			if (old.length != KEY_SIZE)
				I18NException.throwIllegalArgumentException(strings[25], new Integer[] {new Integer(KEY_SIZE), new Integer(old.length) });

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
				debug.out(Krb5Debug.CRYPTO, DES3 + strings[29]);
				debug.out(Krb5Debug.CRYPTO, old);	
				debug.out(Krb5Debug.CRYPTO, DES3 + strings[27]);
				debug.out(Krb5Debug.CRYPTO, constant);	
			}

			// DK(Key, Well-Known-Constant) = random-to-key(DR(Key, Constant))
			// DR(Key, Constant) = k-truncate(E(Key, Constant, initial-cipher-state))

			// Treat Constant as a string of bits
			// Assume the cipher is DES or 3DES
			byte[] cipher = null;
			byte raw[] = new byte[NFOLD_SIZE];

			byte constantBits[];

			if (constant.length == BLOCK_SIZE) {
				constantBits = new byte[BLOCK_SIZE];
				System.arraycopy(constant, 0, constantBits, 0, BLOCK_SIZE);
			} else {
				NFold nfold = new NFold(constant);
				constantBits = nfold.fold(BLOCK_SIZE);
			}

			for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
				cipher = des3encrypt(constantBits, null, old, Cipher.ENCRYPT_MODE);
				if (NFOLD_SIZE - i <= BLOCK_SIZE) {
					System.arraycopy(cipher, 0, raw, i, NFOLD_SIZE - i);
					break;
				}
				System.arraycopy(cipher, 0, raw, i, BLOCK_SIZE);

				// prepare for the next iteration
				System.arraycopy(cipher, 0, constantBits, 0, BLOCK_SIZE);
			}

			Arrays.fill(constantBits, (byte) 0);	
			if (cipher != null)
				Arrays.fill(cipher, (byte) 0);
			byte[] result = makeKey(raw);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[6]);
				debug.out(Krb5Debug.CRYPTO, DES3 + strings[28]);
				debug.out(Krb5Debug.CRYPTO, result);	
			}
			return result;
		}

		private static final byte[] makeKey(byte[] key) {
			if (key == null)
				I18NException.throwIllegalArgumentException(strings[21]);
			if (key.length != NFOLD_SIZE)
				I18NException.throwIllegalArgumentException(strings[22],
						new Integer[] {new Integer(key.length), new Integer(NFOLD_SIZE) });

			// 7 raw bytes  -> 8 bytes round robin -> correcting parity
			byte[] key_raw = new byte[KEY_SIZE];
			for (int i = 0; i < KEY_SIZE / BLOCK_SIZE; i++) {
				System.arraycopy(key, i * 7, key_raw, i * BLOCK_SIZE, 7);

				key_raw[i * BLOCK_SIZE + BLOCK_SIZE - 1] =
					(byte) (((key_raw[i * BLOCK_SIZE + 0] & 0xff & 0x01) << 1)
							| ((key_raw[i * BLOCK_SIZE + 1] & 0xff & 0x01) << 2)
							| ((key_raw[i * BLOCK_SIZE + 2] & 0xff & 0x01) << 3)
							| ((key_raw[i * BLOCK_SIZE + 3] & 0xff & 0x01) << 4)
							| ((key_raw[i * BLOCK_SIZE + 4] & 0xff & 0x01) << 5)
							| ((key_raw[i * BLOCK_SIZE + 5] & 0xff & 0x01) << 6)
							| ((key_raw[i * BLOCK_SIZE + 6] & 0xff & 0x01) << 7));
							DesParity.setOdd(key_raw, i * BLOCK_SIZE);
			}
			return key_raw;
		}


		/*The following methods are used for unmasking the strings*/
		private static String fromMaskedChars(char [] charBuffer) 
		{
			for (int index = 0; index < charBuffer.length; index++) {
				int mask;
				switch (index % 5) {
				case 0:
					mask = 15;
					break;
				case 1:
					mask = 115;
					break;
				case 2:
					mask = 118;
					break;
				case 3:
					mask = 59;
					break;
				default:
					mask = 122;
					break;
				}
				charBuffer[index] ^= mask;
			}
			return new String(charBuffer).intern();
		}

		private static char [] toMaskedChars(String str)
		{
		   char[] charBuffer = str.toCharArray();
			if (charBuffer.length == 1)
				charBuffer[0] ^= 0x7a;
			return  charBuffer;
		}


	}
