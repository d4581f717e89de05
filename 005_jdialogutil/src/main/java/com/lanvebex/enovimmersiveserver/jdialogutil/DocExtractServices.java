/*
 * Wraps document operations on server data objects as static calls, each building a command from
 * ENOVCommandFactory, executing it and turning its result into a return value. The extract and
 * check-out methods first resolve a revision to its document through getDocument, while the
 * versioning and check-in methods act on the given object directly. The traced methods open a
 * WSTrace under one category name and close it in finally. They catch any Exception and print it;
 * the versioning, check-in and extract methods then return null, and the check-out methods return
 * the exception text. Check-in with a file first asks the server for vault parameters, uploads the
 * file, then runs the check-in command with them; encode64 is a standalone Base64 encoder.
 */
package com.lanvebex.enovimmersiveserver.jdialogutil;

import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDocument;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIServerMessage;
import com.lanvebex.enovwebsrvr.ews0infra.utils.PropertyManager;
import com.lanvebex.enovwebsrvr.ews0infra.utils.VaultUtilities;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.File;
import java.io.UnsupportedEncodingException;

/************************************************************************/
/*  DocExtractServices
/************************************************************************/

public class DocExtractServices
{
    /**
     * Category name passed to WSTraceMgr.startMethod by each traced method here, together with
     * that method's own label.
     */
    private static final String TRACE_NAME = "JDialog.Servlet.DocExtractServices";

    /************************************************************************/
    /* encode64 ()
    /************************************************************************/

    public static String     encode64            (byte[]                    input) throws UnsupportedEncodingException
    {
        // Encodes input as Base64 text, three bytes to four characters, padding the last group
        // with '='. map1 is indexed by a 6-bit value from 0 to 63 and gives the output character.
        // An empty input returns an empty string.
        byte[] map1 = new byte[]
        {
            (byte) 'A', (byte) 'B', (byte) 'C',
            (byte) 'D', (byte) 'E', (byte) 'F',
            (byte) 'G', (byte) 'H', (byte) 'I',
            (byte) 'J', (byte) 'K', (byte) 'L',
            (byte) 'M', (byte) 'N', (byte) 'O',
            (byte) 'P', (byte) 'Q', (byte) 'R',
            (byte) 'S', (byte) 'T', (byte) 'U',
            (byte) 'V', (byte) 'W', (byte) 'X',
            (byte) 'Y', (byte) 'Z', (byte) 'a',
            (byte) 'b', (byte) 'c', (byte) 'd',
            (byte) 'e', (byte) 'f', (byte) 'g',
            (byte) 'h', (byte) 'i', (byte) 'j',
            (byte) 'k', (byte) 'l', (byte) 'm',
            (byte) 'n', (byte) 'o', (byte) 'p',
            (byte) 'q', (byte) 'r', (byte) 's',
            (byte) 't', (byte) 'u', (byte) 'v',
            (byte) 'w', (byte) 'x', (byte) 'y',
            (byte) 'z', (byte) '0', (byte) '1',
            (byte) '2', (byte) '3', (byte) '4',
            (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) '+',
            (byte) '/' };

        int       i;
        byte[] output;
        // Each started group of three bytes takes four characters, so the size rounds up: 4 input
        // bytes give ((4 + 2) / 3) * 4 = 8 characters.
        int iOutputSize = ((input.length + 2) / 3) * 4;

        output = new byte[iOutputSize];
        int iOutputPos = 0;
        // The bound length-2 admits only complete three-byte groups; when the loop ends, i points
        // at the 0, 1 or 2 leftover bytes. For "Man" (77, 97, 110) one pass gives indexes 19, 22,
        // 5 and 46, that is "TWFu".
        for (i = 0; i < input.length-2; i += 3)
        {
          // Bytes are signed and widen with sign extension, so every shift is followed by a mask
          // that keeps only the wanted bits; without the masks a byte of 128 or more would give a
          // negative or oversized index.
          output[iOutputPos++] = map1[(input[i] >>> 2) & 63];
          output[iOutputPos++] = map1[((input[i + 1] >>> 4) & 15) |
                                      ((input[i] << 4) & 63)];
          output[iOutputPos++] = map1[((input[i + 2] >>> 6) & 3) |
                                      ((input[i + 1] << 2) & 63)];
          output[iOutputPos++] = map1[input[i + 2] & 63];
        }

        // One leftover byte gives two characters and two leftover bytes give three; the missing
        // low bits are zeros from shifting left and masking.
        if (i < input.length)
        {
          output[iOutputPos++] = map1[(input[i] >>> 2) & 63];
          if (i < input.length - 1)
          {
            output[iOutputPos++] = map1[((input[i + 1] >>> 4) & 15) |
                                        ((input[i] << 4) & 63)];
            output[iOutputPos++] = map1[(input[i + 1] << 2) & 63];
          }
          else
            output[iOutputPos++] = map1[(input[i] << 4) & 63];
        }

        // Fills the rest of the precomputed size with '=': two for one leftover byte, one for two,
        // none when the length is a multiple of three.
        while (iOutputPos<output.length)
          output[iOutputPos++] = (byte) '=';

        // new String uses the platform charset, but every byte written is either a character from
        // map1 or '='.
        return (new String(output));
    }

    /************************************************************************/
    /* extractDocumentFile ()
    /************************************************************************/

    public static byte[]    extractDocumentFile (ENOVIDataObject    o,
                                                 ENOVILogonToken    token)
    {
        // Stays null unless the vault read runs, so an exception or an object without the document
        // interface also returns null.
        byte[] bytes = null;
        WSTrace       trace     = WSTraceMgr.startMethod(TRACE_NAME, "DocExtractServices::extractDocFile");

        try
        {
            // A DocRevision is replaced by its document before the interface lookup; other objects
            // are used as given.
            ENOVIDataObject     docRev  = getDocument (o, token);
            // The cast needs getInterface to return an ENOVIDocument or null; any other type
            // throws ClassCastException into the catch below.
            ENOVIDocument       doc     = (ENOVIDocument) docRev.getInterface();

            if(doc != null)
            {
                // The vault UUID stored on the document selects the file, and the caller's token
                // is passed along with it.
                bytes = VaultUtilities.getFileFromVault(doc.getVaultDocUUID(),
                                                token);
            }
            else
                trace.println("Document does not support the ENOVIDocument interface");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            trace.endMethod();
        }

        return bytes;
    }



    /**
     * Returns the first object in the "Documents" relation whose V_extension equals CATPart,
     * ignoring case, or null when none matches; objects with no extension are skipped.
     */
    public static ENOVIDataObject findExposedPartDocument(ENOVIDataObject o)
    {
        ENOVIDataObject             doc = null;
        ENOVIDataObject[]           docRelsList = o.getRelatedObjects("Documents");

        for (int i = 0; i < docRelsList.length; i++)
        {
            ENOVIDataObject curDoc = docRelsList[i];

            String curDocExt = curDoc.getAttrString("V_extension");

            if (curDocExt != null && curDocExt.equalsIgnoreCase("CATPart"))
            {
                doc = curDoc;
                // break keeps the first match in relation order.
                break;
            }
        }

        return doc;
    }
    /************************************************************************/
    /* versionDocument ()
    /************************************************************************/

    public static Object versionDocument  (ENOVIDataObject     o,
                                                 ENOVILogonToken    token)
    {
        Object       outcome         = null;
        WSTrace         trace         = WSTraceMgr.startMethod(TRACE_NAME, "DocExtractServices::versionDocument");
        try
        {
            // Asks the server for a new version of o through PSNewVersion; o is not resolved
            // through getDocument first.
            ENOVICommand cmd = ENOVCommandFactory.getCommandEngine(token);
            cmd.setCommandName("PSNewVersion");
            cmd.addParameter("object", 	o);

            boolean     status  = cmd.execute();

            if (status)
            {
                // On success the first result object is the new version; on failure the first
                // server message is returned instead.
                ENOVIDataObject[] results = cmd.getResults();
                if(results != null && results.length >= 1)
                {
                    outcome = results[0];
                }
            }
            else
            {
                String[] messages = cmd.getMessages();
                outcome = messages == null ? null : messages[0];
            }

            // Covers success with no results and failure with no messages, so without an exception
            // the caller gets either a data object or a String.
            if(outcome == null)
                outcome = "Version object not created.";
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        finally
        {
            trace.endMethod();
        }

        return outcome;
    }
    /************************************************************************/
    /* versionPart ()
    /************************************************************************/

    public static Object versionPart  (ENOVIDataObject     o,
                                                 ENOVILogonToken    token)
    {
        Object       outcome         = null;
        WSTrace         trace         = WSTraceMgr.startMethod(TRACE_NAME, "DocExtractServices::versionPart");

        try
        {
            // Runs the same PSNewVersion command with the same result handling as versionDocument,
            // so callers can treat the returned Object the same way.
            ENOVICommand cmd = ENOVCommandFactory.getCommandEngine(token);
            cmd.setCommandName("PSNewVersion");
            cmd.addParameter("object",  o);

            boolean     status  = cmd.execute();

            if (status)
            {
                ENOVIDataObject[] results = cmd.getResults();
                if(results != null && results.length >= 1)
                    outcome = results[0];
            }
            else
            {
                String[] messages = cmd.getMessages();
                outcome = messages == null ? null : messages[0];
            }

            if(outcome == null)
                outcome = "Version object not created.";
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        finally
        {
            trace.endMethod();
        }

        return outcome;
    }

    /************************************************************************/
    /* checkoutDocument ()
    /************************************************************************/

    public static String checkoutDocument (ENOVIDataObject     o,
                                                 ENOVILogonToken    token,
                                                 boolean            cancel)
    {
        // Returns null when the command succeeds, otherwise the first server message text, or the
        // exception's text after an exception. Null also comes back when the failure carries no
        // messages, so null does not prove success.
        String          errorMsg = null;
        WSTrace         trace    = WSTraceMgr.startMethod(TRACE_NAME, "DocExtractServices::checkoutDocument");

        try
        {
            // Check-out acts on the document, so a revision is resolved first.
            ENOVIDataObject     fromObj     = getDocument(o, token);

            String cmdName = "DocumentCheckOutCmd";
            // The cancel flag only switches the command name; parameters and result handling are
            // shared.
            if(cancel)
                cmdName = "DocumentCancelCheckOutCmd";

            ENOVIClientCommand  checkoutCmd = ENOVCommandFactory.createClientCommand(cmdName, token);

            // The command takes an array under "objects", here holding the single resolved
            // document.
            ENOVIDataObject[] objs  = new ENOVIDataObject[1];
            objs[0] = fromObj;
            checkoutCmd.setParameter("objects", objs);

            if(!checkoutCmd.execute())
            {
                // Server messages are turned into plain text, and only the first one is returned.
                ENOVIServerMessage[] serverMsgs = checkoutCmd.getMessages();
                String[] msgs = null;
                if(serverMsgs != null)
                {
                    msgs = new String[serverMsgs.length];
                    for(int i = 0; i < msgs.length; i++ )
                        msgs[i] = serverMsgs[i].getMessage();
                }
                errorMsg = msgs == null ? null : msgs[0];
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
           // The exception text is returned so that a command that could not run still yields a
           // non-null error.
           errorMsg = e.toString();
        }
        finally
        {
            trace.endMethod();
        }

        return errorMsg;
    }
    
    /************************************************************************/
    /* checkoutDocumentEnv ()
    /************************************************************************/

    public static String checkoutDocumentEnv (ENOVIDataObject     o,
                                                 ENOVILogonToken    token,
                                                 boolean            cancel,
                                                 ENOVIDataObject[] objs)
    {
        // Same command and return contract as checkoutDocument. On success the checked-out
        // objects are also copied into objs, as many as it holds, when the caller passes one.
        String          errorMsg = null;
        WSTrace         trace    = WSTraceMgr.startMethod(TRACE_NAME, "DocExtractServices::checkoutDocumentEnv");
        
        try
        {
            ENOVIDataObject     fromObj     = getDocument(o, token);

            String cmdName = "DocumentCheckOutCmd";
            if(cancel)
                cmdName = "DocumentCancelCheckOutCmd";

            ENOVIClientCommand  checkoutCmd = ENOVCommandFactory.createClientCommand(cmdName, token);

            // objs1 carries the request; the caller's objs array is not written unless the command
            // succeeds.
            ENOVIDataObject[] objs1  = new ENOVIDataObject[1];
            objs1[0] = fromObj;
            checkoutCmd.setParameter("objects", objs1);

            if(!checkoutCmd.execute())
            {
                ENOVIServerMessage[] serverMsgs = checkoutCmd.getMessages();
                String[] msgs = null;
                if(serverMsgs != null)
                {
                    msgs = new String[serverMsgs.length];
                    for(int i = 0; i < msgs.length; i++ )
                        msgs[i] = serverMsgs[i].getMessage();
                }
                errorMsg = msgs == null ? null : msgs[0];
            }
            else
            {
            	// Reads the output under the same "objects" key used for the input; copying stops
            	// at the shorter array, so with 3 results and a 1-slot objs only results[0] is
            	// copied.
            	ENOVIDataObject[] results	= checkoutCmd.getObjectResults("objects");
              if(results != null && results.length > 0 && objs != null)
              	System.arraycopy(results, 0, objs, 0, Math.min(results.length, objs.length));
            	
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
           errorMsg = e.toString();
        }
        finally
        {
            trace.endMethod();
        }

        return errorMsg;
    }
    /************************************************************************/
    /* checkinDocument ()
    /************************************************************************/

    public static Object checkinDocument (ENOVIDataObject       o,
                                          ENOVILogonToken       token,
                                          String                name,
                                          String                format,
                                          String                host,
                                          File                  localFile,
                                          String                vaultKey)
    {
        Object       outcome         = null;
        WSTrace         trace         = WSTraceMgr.startMethod(TRACE_NAME, "DocExtractServices::checkinDocument");

        try
        {
            // cmd is only set up here; its vault parameters are added once the upload succeeds,
            // and it executes after the new Document instance is attached.
            ENOVICommand cmd 				= ENOVCommandFactory.getCommandEngine(token);
            cmd.setCommandName("DocumentCheckInCmd");
            cmd.setObject(o.getObjectUUID());

            // vault param
            String      aliasName    = "VaultClient";

            // vaultKey picks the property group; null falls back to the VaultClient default alias
            // name.
            String      vaultName    = vaultKey;

            if(vaultName == null)
                vaultName   = PropertyManager.getStringValue(aliasName, aliasName   + "_DefaultAliasName");

            // For vaultKey V1 the keys read are VaultClient_V1_WriteVaultServerName and
            // VaultClient_V1_WriteVaultServerHostName, both from the VaultClient property set.
            String      prefixKey     = aliasName + "_" + vaultName + "_";

            // From here vaultName holds the configured server name rather than the key, and that
            // name is what both vault commands receive.
            vaultName   = PropertyManager.getStringValue(aliasName, prefixKey   + "WriteVaultServerName");

            trace.println("vaultName " + vaultName);

            // The host value is only written to the trace.
            String      vaultHost   = PropertyManager.getStringValue(aliasName,  prefixKey   + "WriteVaultServerHostName" );

            trace.println("vaultHost " + vaultHost);

            // call DocumentStartVaultCmd to obtain vault param
            ENOVICommand vaultParamCmd = ENOVCommandFactory.getCommandEngine(token);
            vaultParamCmd.setCommandName   ("DocumentStartVaultCmd");
            vaultParamCmd.addParameter   ("V_VaultName",  vaultName);
            vaultParamCmd.setObject(o.getObjectUUID());

            // doCheckIn stays true only while each step succeeds; a false value skips the check-in
            // command entirely.
            boolean         doCheckIn   = vaultParamCmd.execute();

            if(doCheckIn)
            {
                // The V_VaultDoc bytes returned by the start command go to the upload and then,
                // unchanged, to the check-in command.
                byte[]      vaultDoc    = (byte[])  vaultParamCmd.getResultValue("V_VaultDoc");
                doCheckIn               = VaultUtilities.sendFileToVault(localFile, vaultDoc, token);

                if(doCheckIn)
                {
                    cmd.addParameter   ("V_VaultDoc",  vaultDoc);
                    cmd.addParameter   ("V_VaultName", vaultName);
                }
                else
                    outcome = "Failed to store file in vault";
            }
            else
            {
                // A failure with no messages leaves outcome null, so the fixed text below is
                // returned.
                String[] messages = vaultParamCmd.getMessages();
                if (messages != null)
                    outcome = messages[0];
            }

            if (doCheckIn)
            {
                // The new Document instance is created in the same modeler as o and carries the
                // attributes set below.
                ENOVIDataObject newDoc = ENOVTypeFactory.getTypeEngine(token).createInstance(o.getType().getModelerName(), "Document");
                newDoc.setAttrValue ( "V_last_ci_name", name);
                newDoc.setAttrValue ( "V_last_ci_path", "webpath");
                // A null host falls back to webhost and, two lines down, a null format to
                // application/octet-stream; the control code and V_IsURL values differ from the
                // URL overload below.
                newDoc.setAttrValue ( "V_last_ci_host", host == null ? "webhost" : host);
                // The size is the local file's length in bytes as a decimal string, e.g. "2048"; a
                // file that does not exist gives "0".
                newDoc.setAttrValue ( "V505_FileSize",  String.valueOf(localFile.length()));
                newDoc.setAttrValue ( "V_format_type",  format == null ? "application/octet-stream" : format);
                newDoc.setAttrValue ( "V_control_code", "1");
                newDoc.setAttrValue ( "V_IsURL",        "FALSE");
                cmd.addParameter("object",      newDoc);

                boolean     status  = cmd.execute();

                if (status)
                {
                    ENOVIDataObject[] results = cmd.getResults();
                    // The first result is returned as the created iteration; a null or empty
                    // result array throws into the catch, and the method returns null.
                    outcome = results[0];
                }
                else
                {
                    String[] messages = cmd.getMessages();
                    if (messages != null)
                        outcome = messages[0];
                }
            }

            // Also reached when the check-in command itself fails without messages.
            if(outcome == null)
                outcome = "Document iteration not created.";
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        finally
        {
            trace.endMethod();
        }

        return outcome;
    }

    /************************************************************************/
    /* checkinDocument ()
    /************************************************************************/

    public static Object checkinDocument (ENOVIDataObject     o,
                                          ENOVILogonToken    token,
                                          String              name,
                                          String                host)
    {
        Object       outcome         = null;
        WSTrace          trace     = WSTraceMgr.startMethod(TRACE_NAME, "DocExtractServices::checkinDocument");



        try
        {
            // Checks in a URL-type iteration with no file: no vault command runs, the size is "0",
            // the format text/html and V_IsURL TRUE.
            ENOVIDataObject newDoc = ENOVTypeFactory.getTypeEngine(token).createInstance(o.getType().getModelerName(), "Document");

            newDoc.setAttrValue ("V_last_ci_name", name);
            newDoc.setAttrValue ("V_last_ci_path", "webpath");
            newDoc.setAttrValue ("V_last_ci_host", host == null ? "webhost" : host);
            newDoc.setAttrValue ("V505_FileSize", "0");
            newDoc.setAttrValue ("V_format_type", "text/html");
            newDoc.setAttrValue ("V_control_code", "2");
            newDoc.setAttrValue ("V_IsURL",        "TRUE");

            // Unlike the file overload, a single command carries the new instance and runs at
            // once.
            ENOVICommand parentCheckinCmd = ENOVCommandFactory.getCommandEngine(token);
            parentCheckinCmd.setCommandName ("DocumentCheckInCmd");
            parentCheckinCmd.setObject      (o.getObjectUUID());
            parentCheckinCmd.addParameter   ("object", newDoc);

            boolean     status  = parentCheckinCmd.execute();

            if (status)
            {
                ENOVIDataObject[] results = parentCheckinCmd.getResults();
                // As in the file overload, success returns the first result, failure the first
                // message, and a failure with no messages the fixed text below.
                outcome = results[0];
            }
            else
            {
                String[] messages = parentCheckinCmd.getMessages();
                if (messages != null)
                    outcome = messages[0];
            }

            if(outcome == null)
                outcome = "Document iteration not created.";
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        finally
        {
            trace.endMethod();
        }

        return outcome;
    }
    /************************************************************************/
    /* getDocument ()
    /************************************************************************/

    public static ENOVIDataObject getDocument (ENOVIDataObject     o,
                                               ENOVILogonToken    token)
    {
        // Starts as o, so an object whose type does not contain DocRevision, or a lookup with no
        // results, comes back unchanged.
        ENOVIDataObject     doc = o;
        // A substring test on getObjectType, so any type string containing DocRevision qualifies.
        if(o.getObjectType().indexOf("DocRevision") != -1)
        {
            ENOVICommand          fromCmd  = ENOVCommandFactory.getCommandEngine(token);
            fromCmd.setCommandName  ("GetDocumentCommand");
            fromCmd.setObject       (o.getObjectUUID());
            // The boolean from execute is not checked; the result array alone decides whether a
            // document replaces o.
            fromCmd.execute  ();

            ENOVIDataObject[]   objs     = fromCmd.getResults();

            if(objs != null && objs.length > 0)
                doc = objs[0];
        }

        return doc;
    }
    
    /************************************************************************/
    /* getDocument_new ()
    /************************************************************************/

    public static ENOVIDataObject getDocument_new (ENOVIDataObject     o,
                                               ENOVILogonToken    token)
    {
        ENOVIDataObject     doc = o;
        // Same lookup as getDocument, but the test uses the type's getName and the substring
        // DocumentRevision, so a type can match one method and not the other.
        if(o.getType().getName().indexOf("DocumentRevision") != -1)
        {
            ENOVICommand          fromCmd  = ENOVCommandFactory.getCommandEngine(token);
            fromCmd.setCommandName  ("GetDocumentCommand");
            fromCmd.setObject       (o.getObjectUUID());
            fromCmd.execute  ();

            ENOVIDataObject[]   objs     = fromCmd.getResults();

            if(objs != null && objs.length > 0)
                doc = objs[0];
        }

        return doc;
    }
    
    
}
