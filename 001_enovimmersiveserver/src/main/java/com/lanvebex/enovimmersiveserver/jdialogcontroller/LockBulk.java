/*
 * Sets the bulk lock command name; LockBaseBulk calls init right before execute.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

public class LockBulk extends LockBaseBulk {

	public void init(){
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::init()");

		super.command = "LockCmd_BULK";

		trace.endMethod();
    }
}
