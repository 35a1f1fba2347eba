package com.ibm.security.krb5;

import java.security.PrivilegedAction;

// Reads the text that configures Krb5Debug: the system property
// com.ibm.security.krb5.Krb5Debug, null when unset.
class Krb5DebugPropertyAction implements PrivilegedAction {

   public Object run() {
      return System.getProperty("com.ibm.security.krb5.Krb5Debug");
   }
}
