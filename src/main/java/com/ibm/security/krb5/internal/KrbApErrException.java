/*
 * Carries a Kerberos AP error code beside the KrbException message.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KrbException for a Kerberos AP error code, such as 31 (KRB_AP_ERR_BAD_INTEGRITY).
 */
public class KrbApErrException extends KrbException {

   private final int errorCode;

   public KrbApErrException(int errorCode) {
      this(errorCode, "", null);
   }

   public KrbApErrException(int errorCode, String msg, Object[] args) {
      super(KrbApErrException.class.getName(), msg, args);
      this.errorCode = errorCode;
   }

   public String getMessage() {
      // Puts the code first; code 31 with message text x gives "Kerberos AP error 31: x".
      return "Kerberos AP error " + errorCode + ": " + super.getMessage();
   }
}
