package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 *  Throws the JDK's unchecked exceptions with a message from the general
 *  PropertyResource, formatted with its arguments.
 */
public class I18NException
{
  public static void throwUnsupportedOperationException ( String key )
  {
    throw new UnsupportedOperationException ( text ( key, null ) );
  }

  public static void throwIllegalArgumentException ( String key )
  {
    throwIllegalArgumentException ( key, null );
  }

  public static void throwIllegalArgumentException ( String key, Object[] args )
  {
    throw new IllegalArgumentException ( text ( key, args ) );
  }

  private static String text ( String key, Object[] args )
  {
    return MessageFormat.format ( PropertyResource.getGeneralInstance().getString ( key ), args );
  }
}
