package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 *  A helper class used to turn on various debugging features.
 *
 *  Traces to be turned on can be specified in one of two ways:
 *
 *  First, at startup time through a system property holding a list of
 *  debugging categories.
 *
 *  Second, after startup by setting or unsetting debugging categories
 *  with the set and unset methods.
 *
 *  These options can be independently set on and off, and any combination of
 *  traces can be turned on or off after startup. Traces can be turned off
 *  by invoking the set method with OPTS_OFF.
 *
 */
public class Debug
{
  /* Turn all traces on */
  public static final int OPTS_ALL = 1;

  /* Turn all traces off */
  public static final int OPTS_OFF = 2;

  /* Turn application option on */
  public static final int OPTS_CAT_APPLICATION = 3;

  /* Turn context option on */
  public static final int OPTS_CAT_CONTEXT = 4;

  /* Turn credential option on */
  public static final int OPTS_CAT_CREDENTIAL = 5;

  /* Turn marshal option on */
  public static final int OPTS_CAT_MARSHAL = 6;

  /* Turn mic option on */
  public static final int OPTS_CAT_MIC = 7;

  /* Turn provider option on */
  public static final int OPTS_CAT_PROVIDER = 8;

  /* Turn wrap option on */
  public static final int OPTS_CAT_WRAP = 9;

  /* Turn unmarshal option on */
  public static final int OPTS_CAT_UNMARSHAL = 10;

  /**
   * Turn on GSS QOP trace
   */
  public static final int OPTS_CAT_QOP = 11;

  private final int size = 12;
  private BitSet flags = new BitSet( size );
  private PrintStream out = System.out;
  private HexDumpEncoder encoder = new HexDumpEncoder();

  private static String options;
  private static String exitMessage;
  private final static String[] categoryPrefixes = {
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" ),
    s ( "" )
  };
  private static String[] strs = { s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" ),
     s ( "" )
  };

  static
  {
    try
    {
      // Retreive debugging properties
      options = ( String ) AccessController.doPrivileged ( new PrivilegedAction()
      {
        public Object run()
        {
          return System.getProperty ( s ( "69%\"OthstGObq(Z\"<" ) );
        }
      } );
    }
    catch ( Exception e )
    {
      System.err.println ( s ( "" ) + e.toString() );
      options = null;
    }

    exitMessage = s ( "" );
  }

  /**
   * Constructor, initializes debug flags based on the property values set.
   */
  public Debug()
  {
    // Load initial debugging flags
    try
    {
      loadOptions();
    }
    catch ( Exception e )
    {
      System.out.println ( strs[ 12 ] + e.toString() );
      flags = new BitSet( size );
    }
  }

  /**
   * Constructor, initializes debug flags based on the input provided.
   *
   * @param bs the bitset containing debugging flags
   */
  public Debug ( BitSet bs )
  {
    try
    {
      if ( bs != null )
        flags = bs;
      else
        // Load initial debugging flags
        loadOptions();
    }
    catch ( Exception e )
    {
      System.out.println ( strs[ 12 ] + e.toString() );
      flags = new BitSet( size );
    }
  }

  /**
   * Prints a message to the debug stream
   *
   * @param category the debugging category
   * @param msg the message
   */
  public void out ( int category, String msg )
  {
    if ( category == OPTS_ALL || category == OPTS_OFF )
      return;

    try
    {
      if ( on ( category ) )
      {
        // Print category prefix, and message to the debug stream
        System.out.println ( categoryPrefixes[ category ] + msg );
        System.out.flush();
      }
    }
    catch ( Exception e )
    {
      System.out.println ( strs[ 0 ] + e.toString() );
      flags = new BitSet( size );
    }
  }

  /**
   * Prints token bytes to the debug stream
   *
   * @param category the debugging category
   * @param bytes the token bytes
   */
  public void out ( int category, byte bytes[] )
  {
    if ( category == OPTS_ALL || category == OPTS_OFF )
      return;

    try
    {
      if ( !on ( category ) )
        return;

      if ( bytes != null )
      {
        // Marshal bytes to a String
        String token = encoder.encodeBuffer ( bytes );

        // Print category prefix, and byte string to the debug stream
        System.out.println ( categoryPrefixes[ category ] + token );
        System.out.flush();
      }
      else
      {
        // Print category prefix, and message to the debug stream
        System.out.println ( categoryPrefixes[ category ] + strs[ 13 ] );
        System.out.flush();
      }
    }
    catch ( Exception e )
    {
      System.out.println ( strs[ 14 ] + e.toString() );
      flags = new BitSet( size );
    }
  }

  /**
   * Marshal bytes to a String and prints the results to the debug stream
   *
   * @param category the debugging category
   * @param bytes the token bytes
   * @param name the name of the token bytes
   */
  void outBytes ( int category, byte bytes[], String name )
  {
    out ( category, bytes );
  }

  /**
   * Determines whether a debug options is on.
   *
   * @return boolean indicating whether any debugging category is on.
   */
  public boolean on()
  {
    return flags.get( OPTS_ALL )
       || flags.get( OPTS_CAT_APPLICATION )
       || flags.get( OPTS_CAT_CONTEXT )
       || flags.get( OPTS_CAT_CREDENTIAL )
       || flags.get( OPTS_CAT_MARSHAL )
       || flags.get( OPTS_CAT_MIC )
       || flags.get( OPTS_CAT_PROVIDER )
       || flags.get( OPTS_CAT_WRAP )
       || flags.get( OPTS_CAT_UNMARSHAL )
       || flags.get( OPTS_CAT_QOP );
  }

  /**
   * Determines whether ALL or the specified debug category is on.
   *
   * @param category the desired debug category
   *
   * @return boolean indicating whether the desired debug category (or all) is on.
   */
  public boolean on ( int category )
  {
    return flags.get( category ) || flags.get( OPTS_ALL );
  }

  /**
   * Sets the desired debug category
   *
   * @param category the desired debug category
   */
  public void set ( int category )
  {
    if ( category == OPTS_OFF )
      flags = new BitSet( size );
    else
      flags.set( category );
  }

  /**
   * Unsets the desired debug category
   *
   * @param category the desired debug category
   */
  public void unset ( int category )
  {
    if ( category == OPTS_OFF )
      return;

    if ( category == OPTS_ALL )
      flags = new BitSet( size );
    else
      flags.clear( category );
  }

  /**
   * Returns a String description of the current debugging settings.
   *
   * @return String value containing a description of current debugging flags
   */
  @Override
  public String toString()
  {
    String result = getClass().getName() + "";

    if ( flags.get( OPTS_ALL ) )
    {
      PropertyResource i18n = PropertyResource.getGeneralInstance();
      return result += i18n.getString ( strs[ 3 ] ) + "";
    }

    if ( !on() )
    {
      PropertyResource i18n = PropertyResource.getGeneralInstance();
      return result += i18n.getString ( strs[ 8 ] ) + "";
    }

    if ( flags.get( OPTS_CAT_APPLICATION ) )
      result += strs[ 11 ];

    if ( flags.get( OPTS_CAT_CONTEXT ) )
      result += strs[ 2 ];

    if ( flags.get( OPTS_CAT_CREDENTIAL ) )
      result += strs[ 5 ];

    if ( flags.get( OPTS_CAT_MARSHAL ) )
      result += strs[ 7 ];

    if ( flags.get( OPTS_CAT_MIC ) )
      result += strs[ 10 ];

    if ( flags.get( OPTS_CAT_PROVIDER ) )
      result += strs[ 1 ];

    if ( flags.get( OPTS_CAT_WRAP ) )
      result += strs[ 4 ];

    if ( flags.get( OPTS_CAT_UNMARSHAL ) )
      result += strs[ 6 ];

    if ( flags.get( OPTS_CAT_QOP ) )
      result += strs[ 9 ];

    return result += "";
  }

  private void loadOptions()
  {
    // If properties are not set, default to application
    if ( options == null )
    {
      // Turn option application on
      flags.set ( OPTS_CAT_APPLICATION );

      return;
    }

    String opt            = null;
    StringTokenizer pars  = new StringTokenizer ( options, strs[ 17 ] );

    while ( pars.hasMoreTokens() )
    {
      // Get next debugging category
      opt = pars.nextToken();

      if ( opt.equalsIgnoreCase ( strs[ 29 ] ) )
      {
        // Clear all options
        flags = new BitSet( size );
        return;
      }
      else if ( opt.equalsIgnoreCase ( strs[ 31 ] ) )
      {
        // Turn the ALL option on
        flags.set ( OPTS_ALL );
        return;
      }
      else if ( opt.equalsIgnoreCase ( strs[ 21 ] )
            ||  opt.equalsIgnoreCase ( strs[ 11 ] ) )
      {
        // Set application option on
        flags.set ( OPTS_CAT_APPLICATION );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 34 ] )
            ||  opt.equalsIgnoreCase ( strs[ 24 ] ) )
      {
        // Set context option on
        flags.set ( OPTS_CAT_CONTEXT );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 25 ] ) )
      {
        // Set wrap option on
        flags.set ( OPTS_CAT_WRAP );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 15 ] ) )
      {
        // Set mic option on
        flags.set ( OPTS_CAT_MIC );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 27 ] )
            ||  opt.equalsIgnoreCase ( strs[ 18 ] ) )
      {
        // Set marshal option on
        flags.set ( OPTS_CAT_MARSHAL );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 19 ] )
            ||  opt.equalsIgnoreCase ( strs[ 32 ] ) )
      {
        // Set unmarshal option on
        flags.set ( OPTS_CAT_UNMARSHAL );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 22 ] )
            ||  opt.equalsIgnoreCase ( strs[ 35 ] )
            ||  opt.equalsIgnoreCase ( strs[ 36 ] )
            ||  opt.equalsIgnoreCase ( strs[ 26 ] ) )
      {
        // Set provider option on
        flags.set ( OPTS_CAT_PROVIDER );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 16 ] )
            ||  opt.equalsIgnoreCase ( strs[ 28 ] )
            ||  opt.equalsIgnoreCase ( strs[ 30 ] )
            ||  opt.equalsIgnoreCase ( strs[ 20 ] )  )
      {
        // Set credential option on
        flags.set ( OPTS_CAT_CREDENTIAL );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 33 ] ) )
      {
        // Set qop option on
        flags.set ( OPTS_CAT_QOP );
      }
      else if ( opt.equalsIgnoreCase ( strs[ 23 ] ) )
      {
        // Output message and exit runtime
        System.out.println ( exitMessage );
        System.out.flush();
        System.exit ( 1 );
      }
    }

    // If property values could not be used, default to application
    if ( flags.length() == 0 )
      // Turn option application on
      flags.set ( OPTS_CAT_APPLICATION );
  }


  /****************************************************************************
   * START ENCRYPTION HELPERS
   ***************************************************************************/

  private static char [] decodeChars ( String chars )
  {
    char [] temp = chars.toCharArray();

    int len = temp.length;

    // Single characters get an extra XOR step
    if ( len == 1 )
    {
    temp[ 0 ] = ( char ) ( temp[ 0 ] ^ 'z' );
    }

    return temp;
  }

  private static String decodeString ( char [] chars )
  {
    int len = chars.length;

    for ( int i = 0; i < len; i++ )
    {
      switch ( i % 5 )
      {
        case 0:
          chars[ i ] = ( char ) ( chars[ i ] ^ 'u' );
          break;
        case 1:
          chars[ i ] = ( char ) ( chars[ i ] ^ 's' );
          break;
        case 2:
          chars[ i ] = ( char ) ( chars[ i ] ^ '3' );
          break;
        case 3:
          chars[ i ] = ( char ) ( chars[ i ] ^ 'W' );
          break;
        default:
          chars[ i ] = ( char ) ( chars[ i ] ^ 'z' );
      }
    }

    return new String ( chars ).intern();
  }

  private static String s ( String chars )
  {
    return decodeString ( decodeChars ( chars ) );
  }

  /****************************************************************************
   * END ENCRYPTION HELPERS
   ***************************************************************************/
}
