/*
 * Server initialization that reads the Debug, Options and LogFile settings of the "EnoviaInit"
 * section from the environment, with defaults false, empty and empty.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServer;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

public class EnoviaInit extends CATServer {
    /**
     * The initialization method of the <code>EnoviaInit</code> class. 
     *
     * @param i_caEnvironment The environment.
     */
   
	public void init(CATEnvironment i_caEnvironment) {
		CATSetting catsetting = null;
		try {
			catsetting = new CATSetting(i_caEnvironment, true);
			boolean debug = catsetting.getBoolean("EnoviaInit", "Debug", false);
			String options = catsetting.getString("EnoviaInit", "Options", "");
			String logFile = catsetting.getString("EnoviaInit", "LogFile", "");
		} catch (CATSettingException settingException) {
			// A settings error is only printed; init returns normally without rethrowing it.
			settingException.printStackTrace();
		}
	}
}
