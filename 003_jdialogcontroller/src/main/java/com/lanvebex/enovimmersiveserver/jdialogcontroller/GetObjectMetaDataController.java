package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebTypeMapper;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.NLSSupport.util.VPMNLSUtils;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class GetObjectMetaDataController extends ControllerBase {

    //////// Member variables	//////
    private CATMessageCatalog	_nlsCatalog;
    private CATDialog	_dialog;
    private ENOVILogonToken _token;    
    private ENOVIDataObject _dataObj;
    private String[]       domains;
    private String[]       privDomains;
    private Locale         locale;
    private String[]       webTypesStr;
    private String[]       webTypesPrivStr;
    
    private final static String TRANS_DELIMITER = String.valueOf( (char) 24 );
      
    /**
    * Called when the dialog is created; fetches, translates and sends the object metadata.
    */
   public void onCreate( CATDialog iDialog,CATNotification iNotification, Object iData )
   {
       WSTrace    trace           = WSTraceMgr.startMethod( ClassName,  ClassName + "::onCreate()");            
       System.out.println( "GetObjectMetaDataController::onCreate()" );
       
       //////// Store the dialog parameters	///////
       _dialog   = iDialog;

       /// Get the Immersive logon token
       _token = EV5Logon.getLogonToken( _dialog );
       
       /// If no logon token, activate the logon document.
       if( _token == null )
       {
           System.out.println( "No logon token - returning no data." );
           
           CATDocumentManager.getDocumentManager( iDialog ).activate( "EV5Logon", "" );
           return;
       }
       // Determine what our locale is....
       locale = Locale.getDefault();

       //////// Create the NLS catalog	//////
       _nlsCatalog   = new CATMessageCatalog( iDialog.getSession().getEnv(), locale.getLanguage() );

       String[] masks = getMasks( iDialog );
       
       /// Retrieve properties file to retrieve public and private types from web....
       String[] publicEnovObjectsFromWebObjects = getPublicEnovObjectsFromWebObjects();
       String[] privEnovObjectsFromWebObjects = getPrivEnovObjectsFromWebObjects();

       String result = "";
       
       
       /// Create a command object using the GetObjectMetaData command
       ENOVIClientCommand command = ENOVCommandFactory.createClientCommand( "GetObjectMetaData", _token );

       // Set the input and output parameters.    	
       command.setParameter( "masks", masks  );
       command.setParameter( "enovObjs", publicEnovObjectsFromWebObjects );
       command.setParameter( "domains", domains );
       command.setParameter( "enovPrivObjs", privEnovObjectsFromWebObjects );
       command.setParameter( "privDomains", privDomains );
       command.setParameter( "webTypes", webTypesStr );
       command.setParameter( "webTypesPriv", webTypesPrivStr );
       command.setParameter( "result", result );

       // Execute the command.
       boolean         success =       command.execute();
       
       /// Build our return XML string.
       String xmlResult = "";
       
       /// If it was successful, read the result
       if ( !success ) 
       {
           System.out.println( "GetObjectMetaData was not Successful" );
       }
       else
       {
           /// Copy the result into "result"
           result      =      command.getStringResult( "result" );
           
           trace.println( "GetObjectMetaData was Successful" );
           trace.println( "Result = " + result );
       }
       
       
       trace.println( "*************************************" );
       trace.println( "*************************************" );
       trace.println( "*************************************" );
       trace.println( "*************************************" );

       ///// Translate the result
       
       xmlResult = Translate( result );
       
       System.out.println( "TranResult = " + xmlResult );
       
       //////// Send it to the client Javascript event handler	//////
       CATXMLRenderer.sendMessage( iDialog, "GetObjectMetaData", ImmersiveServices.getBytes( xmlResult ) );       
       
       
       /// Cleanup: remove this CATDialog and destroy it
       cleanup();
   }
   
   /// The masks are read from the document as a ';' separated list
   public String[] getMasks( CATDialog iDialog )
   {             
       // Get a reference to the trace manager
       WSTrace    trace           = WSTraceMgr.startMethod( ClassName,  ClassName + "::getSettings()");
        
       String          item;
       Vector<String>  items       = new Vector<String>();
       StringTokenizer tokenizer;
       String[]        Masks;
       String          maskList    = CATDocumentManager.getDocument( iDialog );
       
       // Split the document into masks...
       tokenizer = new StringTokenizer( maskList, ";" );        
       
       // Add the items to our vector....
       while( tokenizer.hasMoreTokens() )
       {
           item    = tokenizer.nextToken();
           items.addElement( item );
       }
       
       // Did we get any masks?
       if( items.size() > 0)
       {     
           // Set up our return value...
           Masks       = new String[items.size() ];
           
           // Build the array
           for(int i=0;i<items.size();i++)
           {
               Masks[i] = (String)items.elementAt( i );
           }
       }
       else
       {
           // Set up our default value...
           Masks = new String[5];
           Masks[0] = "EDIT";
           Masks[1] = "READ";
           Masks[2] = "QUERY";
           Masks[3] = "EZQUERY";
           Masks[4] = "CREATE";
       }
       
       return Masks;
   }
   
   
   public String[] getPrivEnovObjectsFromWebObjects()
   {
       /// Drops all of the entries in the private properties file into individual variables....
       
       WSTrace     trace = WSTraceMgr.startMethod( ClassName,  ClassName + "::getPrivEnovObjectsFromWebObjects()");
       
       /// Load the properties file from which we'll get the values...
       Properties objProps = _nlsCatalog.getCatalog( "QueryObjectsPrivate" );
       
       Enumeration  list;
       
       String       _webType = "";
       String       _domain = "";
       String       _typeName = "";

       list = objProps.propertyNames();
       
       String   modelerName;
       String   value;
       
       Vector   enovObjs = new Vector();
       Vector   doms = new Vector();
       Vector   wt = new Vector();

       // Loop through all the web types in the properties file
       while( list.hasMoreElements() )
       {
           _webType = (String)list.nextElement();
           
           // Get the proper value
           value = objProps.getProperty( _webType );
           
           // Get the modeler name of the web type
           modelerName = ENOVWebTypeMapper.getModelerName( _webType, _token );
           trace.println( "private domain " + modelerName );
           
           _domain = ENOVWebTypeMapper.getModelerName( _webType, _token );
           trace.println("modelerName = [" + _domain + "]" );
           
           // Get the real type name....
           _typeName = ENOVWebTypeMapper.getRealTypeName( _webType, _token );
           trace.println("typeName = [" + _typeName + "]" );
           
           // If either one is null, we have a problem!
           if(_domain == null || _typeName == null )
           {
           
               trace.printError("Undefined web type: " + _webType );
               return null;
           }

           trace.println("\t" + _webType + " = " + _typeName );              
        
           // Assign values for return
           enovObjs.addElement(_typeName);
           doms.addElement( modelerName );
           wt.addElement( value );

       } //// while
       
       // Converting
       String[] ret = new String [enovObjs.size()];

       privDomains = new String [ doms.size() ];
       webTypesPrivStr = new String[wt.size()];
       
       
       for(int i=0;i<enovObjs.size();i++)
       {
           // Get the proper item at the index from the vector...
           ret[i] = (String)enovObjs.elementAt( i );
           privDomains[i] = (String)doms.elementAt(i);
           webTypesPrivStr[i] = (String)wt.elementAt(i);
           
       }
       
       // Return
       return ret;
       
   }


   public String[] getPublicEnovObjectsFromWebObjects() 
   {
       
       /// Drops all of the entries in the properties file into individual variables....
       
       WSTrace     trace  = WSTraceMgr.startMethod( ClassName,  ClassName + "::getPublicEnovObjectsFromWebObjects()");
       
       // Load the resource of webtypes
       Properties objProps = _nlsCatalog.getCatalog( "QueryObjects" );
                  
       Enumeration  list;        
       
       String       _webType = "";
       String       _domain = "";
       String       _typeName = "";

       list = objProps.propertyNames();
       
       String   modelerName;
       String   value;
       
       Vector  enovObjs = new Vector();
       Vector  doms = new Vector();
       Vector wt = new Vector();
       
       trace.println( "Loading Properties file...." );
       
       while( list.hasMoreElements() )
       {

           /// Get the web type
           _webType = (String)list.nextElement();
           
           /// Get the value of the web type
           value = objProps.getProperty( _webType );
           
           // Get the modeler name of the web type
           modelerName = ENOVWebTypeMapper.getModelerName( _webType, _token );
           trace.println("domain " + modelerName );
           
           _domain = ENOVWebTypeMapper.getModelerName( _webType, _token );
           trace.println("modelerName = [" + _domain + "]" );
           
           // Get the real type name...
           _typeName = ENOVWebTypeMapper.getRealTypeName( _webType, _token );
           trace.println("typeName = [" + _typeName + "]" );
           
           // If either was null, we have a problem
           if(_domain == null || _typeName == null )
           {
           
               trace.printError("Undefined web type: " + _webType );
               return null;
           }

           trace.println("\t" + _webType + " = " + _typeName );              
           // Set the values to add to the master vector
           enovObjs.addElement(_typeName);
           doms.addElement( modelerName );
           wt.addElement( value );

       } //// while
       
       // Add the attributes to a string array to return
       String[] ret = new String [enovObjs.size()];
       domains = new String [doms.size()];
       webTypesStr = new String[wt.size()];
       
       // Add the enovobjects, domains, webtypes to the corresponding string array
       for(int i=0;i<enovObjs.size();i++)
       {
           //// Set the return
           ret[i] = (String)enovObjs.elementAt(i);
           domains[i] = (String)doms.elementAt(i);
           webTypesStr[i] = (String)wt.elementAt(i);
           
       }
       return ret;
   }


   public String Translate( String _result )
   {
       WSTraceMgr.startMethod(ClassName,ClassName + "::Translate()");
       
       StringBuffer _translate = new StringBuffer();        // Final result
       String       _alias;                                 // Alias between delimiters
       String       _data = "";                             // transformed data          
       int          _pos = 0;                               // Position to start search
       int          _i = 0;
       int          _k = 0;
       int          _j = 0;
       boolean      _done = false;
       
       while( _done != true )
       {
           _i =_result.indexOf( TRANS_DELIMITER, _pos );
           if( _i == -1 )
           {
               _translate.append( _result.substring( _pos, _result.length() ) );
               _done = true;
               break;
           }
           
           _j = _result.indexOf( TRANS_DELIMITER, _i+1 );
           
           // Append result from position 0 to where first delimiter is found
           _translate.append( _result.substring( _pos, _i ) );
           
           // Alias is between the two delimiters
           _alias = _result.substring(_i+1, _j );
           
           // Translated value (if one is found)
           _data = "";
           String _transValue = null;
           String _transData = _alias;
           int    _dot;
           int    _dot2;
           
           // Find if there's a dot.  If so, split
           _dot = _alias.indexOf( "." );
           if( _dot != -1 )
           {
               System.out.println("_alias.substring( dot+1 ) = " + _alias.substring( _dot+1 ) );
               System.out.println("_alias.substring( 0, dot ) = " + _alias.substring( 0, _dot ) );
               _transValue = VPMNLSUtils.getExternalValue( _alias.substring( _dot+1 ), _alias.substring( 0, _dot ), locale );
               if( _transValue == null )
               {
                   // Try again, looking of a second dot....
                   String _alias2 = _alias.substring( _dot+1 );
                   _dot2 = _alias2.indexOf( "." );
                   if( _dot2 != -1 )
                   {
                       System.out.println("_alias2.substring( dot2+1 ) = " + _alias2.substring( _dot2+1 ) );
                       System.out.println("_alias.substring( 0, dot ) = " + _alias.substring( 0, _dot ) );
                       _transData = _alias2.substring( _dot2+1 );
                       _transValue = VPMNLSUtils.getExternalValue( _alias2.substring( _dot2+1 ), _alias.substring( 0, _dot ), locale );
                       if( _transValue == null )
                       {
                           // Try ENOVLabelsCommon.
                           _transValue = VPMNLSUtils.getExternalValue( _alias2.substring( _dot2+1 ), "ENOVLabelsCommon", locale );
                       }
                   }
                   else
                   {
                       _transData = _alias2;
                   }

               }
           }
           if( _transValue == null )
           {
               // Try ENOVLabelsCommon.
               _transValue = VPMNLSUtils.getExternalValue( _alias, "ENOVLabelsCommon", locale );               
           }
           if( _transValue != null )
               _transData = _transValue;
           
           if( _transValue != null )
           {
               _k = _i + _transValue.length();
               
               System.out.println("Translation1 = " + _transData );
               _translate.append( _transData );
               
               /// Always add the ending location + 1
               _pos = _j + 1;
           }
           else
           {
               _k = _i + _alias.length();
               
               // Untranslated values are appended as they are
               System.out.println("Translation2 = " + _transData );
               _translate.append( _transData );
               
               /// Always add the ending location + 1
               _pos = _j + 1;
           }
       }
       
       return _translate.toString();
   }
   
   public void cleanup()
   {
       //////// Remove this CATDialog	//////
       CATDocumentManager.getDocumentManager( _dialog ).unstack();
       _dialog.requestDestruction();
   }
}
