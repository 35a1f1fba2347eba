package com.ibm.security.krb5.internal.crypto;

// The abstract Kerberos encryption type that each etype, such as Des3EType, extends.
abstract class EType {
}
