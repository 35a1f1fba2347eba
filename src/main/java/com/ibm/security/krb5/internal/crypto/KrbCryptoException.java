package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

// KrbCryptoException is the exception identifying a cryptography error
// in krb5.

public class KrbCryptoException extends KrbException {
	//masked static String className
	private static final String className;

	static {
		String temp="";

		char[] charBuffer=temp.toCharArray();		
		for(int index=0;index<charBuffer.length;index++)
		{
			int mask;
			switch(index%5)
			{
			case 0:
				mask = 126;
				break;
			case 1:
				mask = 119;
				break;
			case 2:
				mask = 61;
				break;
			case 3:
				mask = 88;
				break;
			default:
				mask = 91;
				break;
			}
			charBuffer[index] ^= mask;
		}
		className=new String(charBuffer).intern();

	}

	private static final long serialVersionUID = 2197903121180605165L;

	public KrbCryptoException(String msg, Object[] arg) {
		super(className, msg, arg);
	}


	/**
	 * Constructs a KrbCryptoException with the specified message and
	 * <code>mayBePort</code> flag.
	 * @param msg a <code>String</code> containing the message to use
	 * in the exception.
	 * @param mayBePort a boolean flag passed on to the superclass.
	 */
	public KrbCryptoException (String msg, boolean mayBePort) {
		super(className, msg, mayBePort);
	}
}
