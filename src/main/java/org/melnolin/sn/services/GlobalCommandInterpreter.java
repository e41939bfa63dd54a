/*
 * Interprets typed or scripted terminal commands and carries them out against the device manager,
 * protocol manager, terminal handler and connection managers. executeCommand first expands
 * aliases, then splits the input on semicolons and sends each prefixed segment to a handle method
 * chosen by its leading command name. scheduleCommand runs the same path later on the daemon timer
 * thread. Results are echoed through writeOutput to the registered OutputCallable list or to one
 * caller. Data and files go to a named physical adapter or, when none is named, to the first one
 * the protocol manager holds. One shared instance is kept in a static field that callers set and
 * read.
 */
package org.melnolin.sn.services;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.melnolin.sn.io.AliasHandler;
import org.melnolin.sn.io.CommandInterpreter;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.sn.protocol.phy.udp.UDPConnectionManager;
import org.melnolin.sn.services.http.ServerManager;
import org.melnolin.sn.services.usb.USBConnectionManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class GlobalCommandInterpreter extends CommandInterpreter
{
   /**
    * Key looked up in the caller's Properties to pick the physical adapter for serial output,
    * hex2bin and sendFile when the command itself names none.
    */
   private static final String PHY = "phy";
   private static final String TAG = "Global Command Interpreter";
   private static final String REPORT_TAG = "Command Interpreter";

   private static final String COM_SENDFILE                         = "sendFile";
   private static final String COM_LOADDESC                            = "loadDescription";
   private static final String COM_WAIT                             = "wait";
   private static final String COM_SET_ALIAS                        = "addAlias";
   private static final String COM_CLEAR_ALIAS                      = "clearAliasList";
   private static final String COM_HEX2BIN                          = "hex2bin";
   private static final String COM_EDIT_OPTIONS                     = "setEditOptions";
   private static final String COM_SET_AUTO_CONNECT                 = "setAutoConnect";
   private static final String COM_OPEN_SERIAL                      = "openSerialPort";
   private static final String COM_CLOSE_SERIAL                     = "closeSerialPort";
   private static final String COM_OPEN_BLUETOOTH                   = "openBluetoothConnection";
   private static final String COM_CLOSE_BLUETOOTH                  = "closeBluetoothConnection";
   private static final String COM_OPEN_UDP                         = "openUDPConnection";
   private static final String COM_CLOSE_UDP                        = "closeUDPConnection";
   private static final String COM_OPEN_TCP                         = "openTCPConnection";
   private static final String COM_CLOSE_TCP                        = "closeTCPConnection";
   private static final String COM_OPEN_USB                         = "openUSBConnection";
   private static final String COM_CLOSE                            = "closeConnection";
   private static final String COM_START_HTTP_SERVER                = "startHTTPServer";
   private static final String COM_STOP_HTTP_SERVER                 = "stopHTTPServer";
   private static final String COM_HELP                             = "help";
   //$help , $help()
   private static final String COM_CLEAR_DATA                       = "clearData";
   //$clearData()
   private static final String COM_CLEAR_DESCRIPTION                = "clearDescription";
   //$clearDescription()
   private static final String COM_EXIT                             = "exit";
   private static final String COM_SENDDATA                         = "sendData";

   /**
    * Public list of command names for callers to use; the dispatch in executeCommand does not read
    * it.
    */
   public static final String[] COMMANDS = {
         COM_SENDFILE,
         COM_LOADDESC,
         COM_WAIT,
         COM_SET_ALIAS,
         COM_CLEAR_ALIAS,
         COM_HEX2BIN,
         COM_EDIT_OPTIONS,
         COM_OPEN_SERIAL,
         COM_CLOSE_SERIAL,
         COM_OPEN_BLUETOOTH,
         COM_CLOSE_BLUETOOTH,
         COM_OPEN_UDP,
         COM_OPEN_TCP,
         COM_CLOSE_TCP,
         COM_CLOSE_UDP,
         COM_START_HTTP_SERVER,
         COM_STOP_HTTP_SERVER,
         COM_HELP,
         COM_CLEAR_DATA,
         COM_CLEAR_DESCRIPTION,
         COM_EXIT,
         COM_SENDDATA,
         COM_SET_AUTO_CONNECT

   };
   
   /**
    * Written out verbatim for help and help(); it is not built from the constants above, so
    * changes to the dispatch have to be copied here by hand.
    */
   private static final String HELP_CONTENTS = "IDM Version 1.1a6\n"
         + "\n"
         + "File Commands:\n"
         + "    $sendFile(file)                       Send file\n"
         + "    $sendFile(file)\n"
         + "    $sendFile(file, adapter)          Send file to given adapter\n"
         + "    $loadDescriptions(file)         Load Parameter Description file\n"
         + "\n"
         + "Device settings:\n"
         + "    $clearData()\tClear variable data\n"
         + "    $clearDescription()\tClear variable data and descriptions\n"
         + "\n"
         + "Alias management and running applications:\n"
         + "    $setAlias(entry, command)                        Add new alias\n"
         + "    $setAlias(entry, command, description)  Add/set alias with given description shown in run menu\n"
         + "    $clearAliasList()                                        Clear all alias entries\n"
         + "    $run(application)                                        Run external application connect it with terminal via stdin/stdout, stderr is reported to activity log\n"
         + "    $run(application, label)                                Run application with optional label\n"
         + "    $kill , $kill()                            Kill running application\n"
         + "\n"
         + "Other:\n"
         + "    $help , $help()                        Display help\n"
         + "    $wait(timeout)                        Wait for some time given in seconds\n"
         + "    $hex2bin( AA BB 88 )                Convert data from hex string to binary and send it to serial driver\n"
         + "    $sendData(entry, adapter)                Send text to physical driver\n"
         + "\n"
         + "SNTerminal configuration:\n"
         + "    $openSerialPort(preset)                Open serial port by given configuration\n"
         + "    $closeSerialPort()                           Close serial connection\n"
         + "    $startTCPServer(port)                    Start TCP server on a given port\n"
         + "    $stopTCPServer()                            Stop TCP server\n"
         + "    $startHTTPServer(port)                    Start HTTP server on a given port\n"
         + "    $stopHTTPServer()                            Stop HTTP server\n"
         + "    $exit(code) , $exit(code)                            Shutdown application\n"
         + "    $alarm(timeout, message)                   Send delayed alarm message to process/TCP client, if no other output is sent in the meantime. Timeout in (ms)\n"
         + "    $setEditOptions(optionID, enable|disable|true|false|0|1, adapter)            \n"
         + "    Set SNterminal settings flags\n" 
         + "     - echo       Show echo from input commands and external application\n" 
         + "      - dump     Dump received and transmitted SNP messages\n" 
         + "      - CRC        Enable SNP Frame CRC check\n"
         + "      - ping       Enable Device Ping in intervals of 5 seconds\n"
         + "      - regional Toggle the use of regional/Locale settings or default US settings in decimal value representation\n"
         + "  \n"
         
         + "    $setHistoryTableSize(size)                            Maximum number of entries in history table.\n"
         + "          0 - unlimited\n" 
         + "          <0 - disabled\n";

   /**
    * Shared instance, filled only through setInstance; getInstance returns null until then.
    */
   private static GlobalCommandInterpreter instance = null;
   /**
    * Receives every result and echo line unless writeOutput is given a specific OutputCallable, in
    * which case only that one gets it.
    */
   protected ArrayList<OutputCallable> outputs = new ArrayList<OutputCallable>();
   private DeviceManager deviceManager;
   private SNProtocolManager protocolManager;
   private BluetoothCallable bluetooth = null;
   private SerialPortCallable serialCallable = null;
   private TerminalCallable terminalHandler;
   /**
    * The wait command's state: is_waiting stays true while handleWait polls, and wait_start holds
    * the millisecond clock reading the timeout is measured from.
    */
   private boolean is_waiting = false;
   private int wait_timeout = 0;
   private long wait_start = 0;
   /**
    * When false, executeCommand stops echoing numeric results and returns nothing for them; help
    * and sendData output ignore this flag.
    */
   private boolean echo = true;

   public GlobalCommandInterpreter( DeviceManager deviceManager,
         SNProtocolManager protocolManager,
         TerminalCallable terminalHandler,
         AliasHandler aliasHandler )
   {
      this.deviceManager = deviceManager;
      this.protocolManager = protocolManager;
      this.terminalHandler = terminalHandler;
      this.aliasHandler = aliasHandler;
      // The timer runs on a daemon thread, so commands still queued through scheduleCommand do not
      // keep the JVM alive on shutdown.
      timer = new Timer( true );
   }

   public static GlobalCommandInterpreter getInstance()
   {
      return instance;
   }

   public static void setInstance( GlobalCommandInterpreter interpreter )
   {
      instance = interpreter;
   }

   public BluetoothCallable getBluetoothCallable()
   {
      return bluetooth;
   }

   public void setBluetoothCallable( BluetoothCallable bluetooth )
   {
      this.bluetooth = bluetooth;
   }

   public SerialPortCallable getSerialCallable()
   {
      return serialCallable;
   }

   public void setSerialCallable( SerialPortCallable serial )
   {
      serialCallable = serial;
   }

   public void setEcho( boolean echo )
   {
      this.echo = echo;
   }

   public boolean isEchoEnabled()
   {
      return echo;
   }

   public void sendData( byte data[], String destination )
   {
      // A null destination falls back to the first registered adapter; with no adapter at all, the
      // data is dropped silently.
      SNPhysicalProtocol phy = getPhysicalAdapter( destination );
      if ( phy != null )
         phy.sendData( data, 0, data.length, null );
   }

   public void sendFile( File f, String destination )
   {
      SNPhysicalProtocol phy = getPhysicalAdapter( destination );
      if ( phy != null )
         phy.sendFile( f );
   }

   /**
    * Takes everything between the first '(' and the last ')', so nested or quoted parentheses stay
    * inside the result; e.g. "wait( 500 )" gives "500", and "wait()" gives an empty string, not
    * null.
    */
   public String getParameter( String command )
   {
      if ( command != null )
      {
         int sb = command.indexOf( '(' );
         int eb = command.lastIndexOf( ')' );
         // Null is returned when the parentheses are missing or out of order, such as "wait" or
         // "wait)(".
         if ( sb >= 0 && eb > sb )
         {
            String d = command.substring( sb + 1, eb );
            return trimParameter( d );
         }
      }
      return null;
   }

   /**
    * Splits on every comma with no quote handling, so a quoted argument that holds a comma becomes
    * two arguments; e.g. "openTCPConnection(host, 80)" gives ["host", "80"].
    */
   public String[] getParameters( String command )
   {
      if ( command != null )
      {
         int sb = command.indexOf( '(' );
         int eb = command.lastIndexOf( ')' );
         if ( sb >= 0 && eb > sb )
         {
            String d = command.substring( sb + 1, eb ).trim();
            // Empty parentheses still give a one-element array holding "", so the "args.length <
            // 1" checks in the handlers only catch the null case.
            String args[] = d.split( "," );
            for ( int i = 0; i < args.length; i++ )
            {
               String arg = args[ i ];
               args[ i ] = trimParameter( arg );
            }
            return args;
         }
      }
      return null;
   }

   public void addOutputCallable( OutputCallable output )
   {
      // Adding the same callable twice is ignored, so each output gets each line once.
      if ( outputs != null && !outputs.contains( output ) )
         outputs.add( output );
   }

   public synchronized void removeOutputCallable( OutputCallable output )
   {
      if ( output != null && outputs.contains( output ) )
         outputs.remove( output );
   }

   public synchronized void clearOutputCallables()
   {
      outputs.clear();
   }

   @Override
   public boolean isCommand( String com )
   {
      // The command must be longer than the prefix, so the prefix alone is not a command.
      if ( com != null && com.length() > prefix.length() && com.startsWith( prefix ) )
         return true;
      return false;
   }

   @Override
   public boolean isAlias( String com )
   {
      return aliasHandler.isAlias( com );
   }

   @Override
   public void scheduleCommand( final String command, final boolean requiredPrefix,
         final boolean useEchoSetting, final Object source, final CommandAccess accessMode, final Properties params )
   {
      // A delay of 0 queues the command on the single timer thread, and Timer runs its tasks one
      // after another; a long wait in one scheduled command therefore holds back every later one.
      timer.schedule( new TimerTask()
      {
         @Override
         public void run()
         {
            executeCommand( command, requiredPrefix, useEchoSetting, source, accessMode, params );
         }
      }, 0 );
   }

   @Override
   public void writeOutput( String data, boolean toSerial, boolean toRemote, boolean useEcho,
         Properties params, OutputCallable out )
   {
      // Remote output and local output get separate types, and the echo flag picks the echo
      // variant of each, giving four possible combinations.
      OutputCallable.OutputType type;
      if ( toRemote )
         type = useEcho ? OutputCallable.OutputType.OUTPUT_ECHO : OutputCallable.OutputType.OUTPUT;
      else
         type = useEcho ? OutputCallable.OutputType.REGULAR_ECHO : OutputCallable.OutputType.REGULAR;

      if ( out != null )
         out.postUpdate( TAG, type, data, null );
      else if ( outputs != null )
      {
         for ( OutputCallable output : outputs )
            output.postUpdate( TAG, type, data, null );
      }
      // Serial output gets a carriage return added and is sent to the params "phy" adapter, or to
      // the first adapter when params or that key is missing.
      if ( toSerial )
      {
         if ( data != null )
         {
            data += "\r";
            sendData( data.getBytes(), params != null ? params.getProperty( PHY ) : null );
         }
      }
   }

   @Override
   public String executeCommand( String command, boolean requiredPrefix, boolean useEchoSetting,
         Object source, CommandAccess accessMode, Properties params )
   {
      if ( command == null )
         return null;
      // A missing access mode counts as NETWORK, the most restricted mode here, so alias edits are
      // refused unless the caller states another mode.
      if ( accessMode == null )
         accessMode = CommandAccess.NETWORK;
      // a device window's terminal handles the terminal commands typed in it
      final TerminalCallable terminal = source instanceof TerminalCallable ? ( TerminalCallable ) source : terminalHandler;
      // Aliases are expanded before splitting, so one alias can expand to several
      // semicolon-separated commands.
      String input = aliasHandler.processCommand( command );
      StringBuilder sb = new StringBuilder();
      String com[] = input.split( ";" );
      for ( String c : com )
      {
         c = c.trim();
         // Segments no longer than the prefix, including empty ones left by ";;" or a trailing
         // ';', are skipped. So are segments without the prefix when requiredPrefix is set.
         if ( c == null || c.length() <= prefix.length()
               || ( requiredPrefix && !c.startsWith( prefix ) ) )
            continue;
         Integer res = null;
         if ( c.startsWith( prefix ) )
            c = c.substring( prefix.length() );

         // Any exception thrown by a handler, such as a NumberFormatException from a non-numeric
         // port, timeout or exit code, is caught per segment below, so later segments still run.
         try
         {
            // startsWith matching means the order of these tests matters: a name that is the start
            // of another name must be tested after the longer one, or the longer command is sent
            // to the wrong handler.
            if ( c.startsWith( COM_HEX2BIN ) )
               handleHex2Bin( c, params );
            else if ( c.startsWith( COM_SENDFILE ) )
               handleSendFile( c, params );
            else if ( c.startsWith( COM_SENDDATA ) )
            {
               // The sendData reply is written and collected here, and continue skips the numeric
               // result echo below; handleSendData gives back null in every path, so nothing is
               // added.
               String response = handleSendData( c, params );
               if ( response != null )
               {
                  writeOutput( response, false, true, useEchoSetting,
                        params, null );
                  sb.append( response + "\n" );
               }
               continue;
            }
            else if ( c.startsWith( COM_WAIT ) )
               handleWait( c );
            else if ( c.startsWith( COM_LOADDESC ) )
               res = handleDesc( c );
            else if ( c.startsWith( COM_SET_ALIAS ) || c.startsWith( COM_CLEAR_ALIAS ) )
            {
               // alias list changes are refused for network access
               if ( accessMode != CommandAccess.NETWORK )
                  res = handleApplicationList( c );
               else
               {
                  // -2 is shown as "Error" by the result mapping below, like any other negative
                  // result.
                  res = -2;
               }
            }
            else if ( c.startsWith( COM_EDIT_OPTIONS ) )
               res = handleEditOptions( c, terminal );
            else if ( c.startsWith( COM_OPEN_SERIAL ) || c.startsWith( COM_CLOSE_SERIAL ) )
               res = handleSerial( c );
            else if ( c.startsWith( COM_OPEN_BLUETOOTH ) || c.startsWith( COM_CLOSE_BLUETOOTH ) )
               res = handleBluetooth( c );
            else if ( c.startsWith( COM_OPEN_UDP ) || c.startsWith( COM_CLOSE_UDP ) )
               res = handleUDP( c );
            else if ( c.startsWith( COM_CLOSE ) )
               res = handleClose( c );
            else if ( c.startsWith( COM_OPEN_USB ) )
               res = handleUSB( c );
            else if ( c.startsWith( COM_OPEN_TCP ) || c.startsWith( COM_CLOSE_TCP ) )
               res = handleTCP( c );
            else if ( c.startsWith( COM_START_HTTP_SERVER ) || c.startsWith( COM_STOP_HTTP_SERVER ) )
               res = handleHTTPServer( c );
            else if ( c.equals( COM_HELP ) || c.equals( COM_HELP + "()" ) )
            {
               // When the source can take output itself, help goes only to it instead of to every
               // registered output.
               OutputCallable out = source != null && source instanceof OutputCallable
                     ? ( OutputCallable ) source : null;
               writeOutput( HELP_CONTENTS, false, true, useEchoSetting, params, out );
               sb.append( HELP_CONTENTS + "\n" );
               continue;
            }
            else if ( c.equals( COM_CLEAR_DATA + "()" ) )
               res = terminal.clearDeviceData( false );
            else if ( c.equals( COM_CLEAR_DESCRIPTION + "()" ) )
               res = terminal.clearDeviceData( true );
            else if ( c.startsWith( COM_CLEAR_DESCRIPTION + "(" ) )
               res = clearDeviceData( c );
            else if ( c.startsWith( COM_EXIT ) )
            {
               res = handleExit( c );
            }
            else if ( c.startsWith( COM_SET_AUTO_CONNECT ) )
            {
               res = handleAutoConnect( c );
            }
            else
               Notification.report( REPORT_TAG, Severity.WARNING, "Command not found: " + c );

            // Results map as follows: 0 becomes "OK", any negative value becomes "Error", and a
            // positive value is printed as is; e.g. exit(3) returns 3 and echoes "3".
            if ( res != null && isEchoEnabled() )
            {
               String res_out = "" + res;
               if ( res == 0 )
               {
                  res_out = "OK";
               }
               else if ( res < 0 )
               {
                  res_out = "Error";
               }

               writeOutput( "" + res_out, false, true, useEchoSetting, params, null );
               sb.append( res_out + "\n" );
            }
         }
         catch ( Exception e )
         {
            // Only the command text is reported, not the exception message.
            Notification.report( REPORT_TAG, Severity.WARNING,
                  "Exception while executing Command: " + c );
         }
      }
      // Each reply line is collected with a trailing newline; the last newline is cut off, so
      // "OK\nOK\n" is returned as "OK\nOK".
      if ( sb.length() > 0 )
      {
         String s = sb.toString();
         if ( s.endsWith( "\n" ) )
            s = s.substring( 0, s.length() - 1 );
         return s;
      }
      return null;
   }

   private String handleSendData( String command, Properties params )
   {
      if ( command.startsWith( COM_SENDDATA ) )
      {
         String[] args = getParameters( command );
         if ( args == null || args.length < 1 )
         {
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_SENDDATA + " command." );
            return null;
         }
         // The text is sent as the platform's default-charset bytes without the carriage return
         // that writeOutput adds; the second argument names the adapter, else the first adapter is
         // used.
         String data = args[ 0 ];
         String adapter = args.length > 1 ? args[ 1 ] : null;
         sendData( data.getBytes(), adapter );
      }
      else
      {
         Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_SENDDATA + " command: " + command );
      }
      return null;
   }

   private void handleHex2Bin( String command, Properties params )
   {
      command = command.trim();
      // nible holds the first hex digit of a pair until its partner arrives; pairing runs across
      // separators, so "A B" still gives the single byte 0xAB.
      char nible = ' ';
      int nible_c = 0;
      int ic = 0;
      byte[] buffer = new byte[ 256 ];
      String entry = getParameter( command );
      for ( int i = 0; i < entry.length(); ++i )
      {
         final char ch = entry.charAt( i );
         // Example: "AA BB 88" gives 0xAA, 0xBB and 0x88. 'A' gives digit 10, and (10 << 4) + 10 =
         // 170, which is stored as the byte 0xAA.
         if ( Character.digit( ch, 16 ) != -1 )
         {
            if ( nible_c < 1 )
            {
               nible = ch;
               ++nible_c;
            }
            else
            {
               byte b = ( byte ) ( ( Character.digit( nible, 16 ) << 4 ) + Character.digit( ch, 16 ) );
               buffer[ ic ] = b;
               ++ic;
               nible_c = 0;
            }
         }
         else if ( Character.isJavaIdentifierPart( ch ) )
         {
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_HEX2BIN
                  + " command: " + ch );
            return;
         }
      }
      // Only complete pairs are copied out, so a trailing odd digit is dropped; e.g. "ABC" sends
      // just 0xAB.
      byte[] data = new byte[ ic ];
      System.arraycopy( buffer, 0, data, 0, ic );
      sendData( data, params != null ? params.getProperty( PHY ) : null );
   }

   private void handleSendFile( String command, Properties params )
   {
      if ( command.startsWith( COM_SENDFILE ) )
      {
         String[] args = getParameters( command );
         if ( args == null || args.length < 1 )
         {
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_SENDFILE
                  + " command." );
            return;
         }
         String filename = args[ 0 ];
         // The name is first resolved against the working directory. When that path is already
         // absolute, the raw name is used instead, so an absolute name is not nested under the
         // working directory.
         File file = new File( System.getProperty( "user.dir" ), filename );
         if ( file.getPath().equalsIgnoreCase( file.getAbsolutePath() ) )
            file = new File( filename );

         if ( !file.exists() )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_SENDFILE
                  + " command, file " + filename + " does not exist." );
         else if ( !file.canRead() )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_SENDFILE
                  + " command, file " + filename + " can not be read." );
         else if ( file.isDirectory() )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_SENDFILE
                  + " command, " + filename + " is a directory." );
         else
            sendFile( file, args.length > 1 ? args[ 1 ] : ( params != null
                  ? params.getProperty( PHY ) : null ) );
      }
      else
         Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_SENDFILE
               + " command: " + command );
   }

   private int handleDesc( String command )
   {
      // Stays -1 for every failure path; only a non-negative return from loadDescriptions turns it
      // to 0.
      int result = -1;
      if ( command.startsWith( COM_LOADDESC ) )
      {
         String filename = getParameter( command );
         File file = new File( System.getProperty( "user.dir" ), filename );
         try
         {
            if ( file.getPath().equalsIgnoreCase( file.getAbsolutePath() ) )
               file = new File( filename );

            if ( !file.exists() )
               Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_LOADDESC
                     + " command, file " + filename + " does not exist." );
            else if ( !file.canRead() )
               Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_LOADDESC
                     + " command, file " + filename + " can not be read." );
            else if ( file.isDirectory() )
               Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_LOADDESC
                     + " command, " + filename + " is a directory." );
            else
            {
               // Descriptions always go through the interpreter's own terminal handler, not
               // through the per-window terminal that executeCommand picks from the source.
               if ( terminalHandler.loadDescriptions( file ) < 0 )
                  Notification.report( REPORT_TAG, Severity.WARNING, "Unable to load Descriptions" );
               else
                  result = 0;
            }
         }
         catch ( Exception e )
         {
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_LOADDESC
                  + " command, " + filename + " can't be resolved." );
         }
      }
      else
         Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $load_description"
               + " command: " + command );
      return result;
   }

   private void handleWait( String command )
   {
      if ( command.startsWith( COM_WAIT ) )
      {
         String ms = getParameter( command );
         // The value is compared with elapsed milliseconds, so it is taken as milliseconds. Its
         // absolute value is used, so "-500" waits 500 ms, while an empty or non-numeric value
         // throws and is reported by executeCommand.
         final int timeout = Math.abs( Integer.parseInt( ms ) );
         wait_start = System.currentTimeMillis();
         is_waiting = true;
         // Polling every 10 ms blocks the calling thread for the whole timeout; if the command was
         // scheduled, that thread is the shared timer thread.
         while ( is_waiting && ( System.currentTimeMillis() - wait_start < timeout ) )
            try
            {
               Thread.sleep( 10 );
            }
            catch ( InterruptedException e )
            {
               // An interrupt is only printed; the loop keeps waiting until the timeout runs out.
               e.printStackTrace();
            }
         is_waiting = false;
      }
   }

   private int handleApplicationList( String command )
   {
      int result = -1;
      try
      {
         // The clear form is accepted only with empty parentheses, so "clearAliasList(x)" falls
         // through and leaves the result at -1.
         if ( command.startsWith( COM_CLEAR_ALIAS ) && command.endsWith( "()" ) )
         {
            result = aliasHandler.clearAliasList();
         }
         else if ( command.startsWith( COM_SET_ALIAS ) )
         {
            String args[] = getParameters( command );
            if ( args == null || args.length < 2 )
               Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $"
                     + COM_EDIT_OPTIONS + " command." );
            else
               result = aliasHandler.addAlias( args[ 0 ], args[ 1 ],
                     args.length == 3 ? args[ 2 ] : null );
         }
      }
      catch ( Exception e )
      {
         Notification.report( REPORT_TAG, Severity.WARNING, "Exception while handling Application list: "
               + e.getMessage() );
      }
      return result;
   }

   private int handleEditOptions( String command, TerminalCallable handler )
   {
      if ( command.startsWith( COM_EDIT_OPTIONS ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 2 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $"
                  + COM_EDIT_OPTIONS + " command." );
         else
         {
            int c = -1;
            // The switch accepts true/1/enable and false/0/disable in any letter case; any other
            // value leaves c at -1, so both the parameter warning and the "unable to set" warning
            // are reported.
            if ( args[ 1 ].equalsIgnoreCase( "true" ) || args[ 1 ].equalsIgnoreCase( "1" )
                  || args[ 1 ].equalsIgnoreCase( "enable" ) )
               c = handler.handleEditSettings( args[ 0 ], true );
            else if ( args[ 1 ].equalsIgnoreCase( "false" ) || args[ 1 ].equalsIgnoreCase( "0" )
                  || args[ 1 ].equalsIgnoreCase( "disable" ) )
               c = handler.handleEditSettings( args[ 0 ], false );
            else
               Notification.report( REPORT_TAG, Severity.WARNING, "Invalid parameter for $"
                     + COM_EDIT_OPTIONS + " command, specify a boolean value." );
            if ( c >= 0 )
               return c;
            Notification.report( REPORT_TAG, Severity.WARNING, "Unable to set edit option " + args[ 0 ] );
         }
      }
      return -1;
   }

   private int handleSerial( String command )
   {
      if ( command.startsWith( COM_OPEN_SERIAL ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 1 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_OPEN_SERIAL + " command." );
         else
         {
            // The preset name is handed to the terminal handler, and its return value becomes the
            // command result.
            int res = terminalHandler.connectPreset( args[ 0 ], true );
            return res;
         }
      }
      else if ( command.startsWith( COM_CLOSE_SERIAL ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 1 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_CLOSE_SERIAL + " command." );
         else
         {
            // Closing looks the adapter up by name in the protocol manager; an unknown name gives
            // -1.
            SNPhysicalProtocol phy = protocolManager.getPhysicalHandler( args[ 0 ] );
            if ( phy != null )
               return phy.disconnect();
         }
      }
      return -1;
   }

   private int handleAutoConnect( String command )
   {
      String args[] = getParameters( command );
      // Exactly three arguments are needed: type and two values. Without parentheses args is null,
      // and the length check throws; executeCommand's catch then reports it.
      if ( args.length == 3 )
      {
         String type = args[ 0 ];
         ConnectionUtility.processAutoConnectSetting( type, args[ 1 ], args[ 2 ] );
         return 0;
      }
      return -1;
   }

   private int handleBluetooth( String command )
   {
      // Both Bluetooth commands report and return -1 until setBluetoothCallable has supplied a
      // handler.
      if ( bluetooth == null )
         Notification.report( REPORT_TAG, Severity.WARNING, "Unable to execute " + command
               + ", bluetooth is not enabled" );
      else if ( command.startsWith( COM_OPEN_BLUETOOTH ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 1 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_OPEN_BLUETOOTH
                  + " command." );
         else
         {
            // While a device search is running, the open is not attempted and -1 is returned
            // without a warning.
            if ( !bluetooth.isDeviceSearchInProgress() )
            {
               bluetooth.connectBTAdapter( args[ 0 ], true );
               return 0;
            }
         }
      }
      else if ( command.startsWith( COM_CLOSE_BLUETOOTH ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 1 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_CLOSE_BLUETOOTH
                  + " command." );
         else
         {
            boolean res = bluetooth.disconnectBTAdapter( args[ 0 ] );
            return res ? 0 : -1;
         }
      }
      return -1;
   }

   private Integer handleUSB( String command )
   {
      USBConnectionManager umanager = USBConnectionManager.getInstance();
      if ( command.startsWith( COM_OPEN_USB ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 1 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_OPEN_USB
                  + " command." );
         else
         {
            // The optional second argument is passed on, or null when it is absent. 0 is returned
            // once open has been called, whatever the outcome of the open itself.
            umanager.open( args[ 0 ], args.length > 1 ? args[ 1 ] : null, protocolManager );
            return 0;
         }
      }
      return -1;
   }

   private Integer handleClose( String command )
   {
      String args[] = getParameters( command );
      if ( args == null || args.length < 1 )
         Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_CLOSE
               + " command." );
      else
      {
         // Closes any adapter by its protocol-manager name, whatever its connection type, and
         // returns the adapter's own disconnect result.
         SNPhysicalProtocol phy = protocolManager.getPhysicalHandler( args[ 0 ] );
         if ( phy != null )
         {
            return phy.disconnect();
         }
      }
      return -1;
   }

   private int handleUDP( String command )
   {
      UDPConnectionManager umanager = UDPConnectionManager.getInstance();
      if ( command.startsWith( COM_OPEN_UDP ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 2 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_OPEN_UDP
                  + " command." );
         else
         {
            // The first argument is the endpoint and the second must be an integer port; the
            // optional third is passed on, and the manager's int result is returned directly.
            return umanager.openUDPConnection( args[ 0 ], Integer.parseInt( args[ 1 ] ),
                  args.length > 2 ? args[ 2 ] : null, protocolManager );
         }
      }
      else if ( command.startsWith( COM_CLOSE_UDP ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 1 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_CLOSE_UDP
                  + " command." );
         else
         {
            // One argument closes by name alone; with two, the second is parsed as a port and the
            // overload that takes a port is used.
            boolean res = args.length == 1
                  ? umanager.closeUDPConnection( args[ 0 ], protocolManager )
                  : umanager.closeUDPConnection( args[ 0 ], Integer.parseInt( args[ 1 ] ),
                        protocolManager );
            return res ? 0 : -1;
         }
      }
      return -1;
   }

   private Integer handleTCP( String command )
   {
      TCPConnectionManager umanager = TCPConnectionManager.getInstance();
      if ( command.startsWith( COM_OPEN_TCP ) )
      {
         String args[] = getParameters( command );
         if ( args == null || args.length < 2 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_OPEN_TCP
                  + " command." );
         else
         {
            return umanager.openTCPConnection( args[ 0 ], Integer.parseInt( args[ 1 ] ),
                  args.length > 2 ? args[ 2 ] : null, protocolManager );
         }
      }
      else if ( command.startsWith( COM_CLOSE_TCP ) )
      {
         String args[] = getParameters( command );
         // Unlike UDP, closing TCP requires both the name and the port.
         if ( args == null || args.length < 2 )
            Notification.report( REPORT_TAG, Severity.WARNING, "Invalid input for $" + COM_CLOSE_TCP
                  + " command." );
         else
            return umanager.closeTCPConnection( args[ 0 ], Integer.parseInt( args[ 1 ] ),
                  protocolManager ) ? 0 : -1;
      }
      return -1;
   }

   private Integer handleHTTPServer( String command )
   {
      ServerManager server = ServerManager.getInstance();
      // Returns -1 when no ServerManager instance exists, for start and stop alike.
      if ( server == null )
         return -1;
      if ( command.startsWith( COM_STOP_HTTP_SERVER ) )
      {
         server.stopHTTPServer( true );
         return 0;
      }
      // A missing or empty port, as in "startHTTPServer" or "startHTTPServer()", falls back to the
      // server's configured HTTP port.
      String port = getParameter( command );
      return server.startHTTPServer( port == null || port.isEmpty() ? server.getHTTPPort() : Integer.parseInt( port ) );
   }

   private Integer clearDeviceData( String command )
   {
      if ( command.startsWith( COM_CLEAR_DESCRIPTION ) )
      {
         String args[] = getParameters( command );
         // Only the first argument is used as the device name; an unknown name returns -1.
         String dev = args[ 0 ];
         Device device = deviceManager.getDevice( dev );
         if ( device != null )
         {
            // Messages are cleared and the device is marked not loaded with auto-load on.
            device.clearMessages();
            device.setLoaded( false );
            device.setAutoLoad( true );
            return 0;
         }
      }
      return -1;
   }

   private Integer handleExit( String command )
   {
      String args[] = getParameters( command );
      // The code must parse as an integer. It is also the return value, so 0 echoes "OK", a
      // negative code "Error", and a positive code the number itself.
      final int code = Integer.parseInt( args[ 0 ] );
      Notification.report( REPORT_TAG, Severity.WARNING, "Received exit command, code " + code );
      // System.exit runs on the shared executor after one second, so executeCommand can still
      // write and return the result before the JVM stops.
      DefaultScheduledExecutor.getExecutor().schedule( () -> {
         System.exit( code );
      }, 1000, TimeUnit.MILLISECONDS );
      return code;
   }

   private SNPhysicalProtocol getPhysicalAdapter( String adapter )
   {
      if ( adapter != null )
         return protocolManager.getPhysicalHandler( adapter );

      // With no name given, the first handler the protocol manager returns is used; an empty array
      // gives null, which callers treat as "nothing to send to".
      SNPhysicalProtocol adapters[] = protocolManager.getPhysicalHandlers();
      if ( adapters.length > 0 )
         return adapters[ 0 ];

      return null;
   }

   private String trimParameter( String d )
   {
      if ( d != null )
      {
         d = d.trim();
         // One leading and one trailing quote are stripped separately, so they need not match:
         // "\"abc'" becomes abc, and a lone quote becomes an empty string.
         if ( d.startsWith( "\"" ) || d.startsWith( "'" ) )
            d = d.substring( 1 );
         if ( d.endsWith( "\"" ) || d.endsWith( "'" ) )
            d = d.substring( 0, d.length() - 1 );
         return d;
      }
      return null;
   }
}
