package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

import java.text.MessageFormat;

/**
 * KrbException is the checked exception of the Kerberos layer.
 */
public class KrbException extends Exception {

   /** The message is the general PropertyResource text of msg, formatted with args. */
   public KrbException(String className, String msg, Object[] args) {
      super(MessageFormat.format(PropertyResource.getGeneralInstance().getString(msg), args));
   }

   /** The message is msg as given. */
   public KrbException(String className, String msg, boolean mayBePort) {
      super(msg);
   }
}
