package com.ibm.security.jgss.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *  The texts of the library's general message resource, General.properties
 *  beside this class.
 */
public class PropertyResource
{
  private final ResourceBundle bundle;

  private PropertyResource ( ResourceBundle bundle )
  {
    this.bundle = bundle;
  }

  public static PropertyResource getGeneralInstance()
  {
    return new PropertyResource ( ResourceBundle.getBundle ( "com.ibm.security.jgss.i18n.General" ) );
  }

  /**
   * Returns the text of a key, or the key itself where the resource holds no such key.
   */
  public String getString ( String key )
  {
    try
    {
      return bundle.getString ( key );
    }
    catch ( MissingResourceException e )
    {
      return key;
    }
  }
}
