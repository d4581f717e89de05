package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATNotification;

/**
 * Base of the dialog controllers: gives each one its class name, used as its trace name and as
 * the name of the messages it sends to the client.
 */
public abstract class ControllerBase {

    protected String ClassName = getClass().getSimpleName();

    public void onCreate(CATDialog iDialog, CATNotification iNotification, Object iData) {
    }
}
