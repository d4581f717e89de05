package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Properties;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

/**
 * A message catalog whose entries keep the order in which the catalog file lists them.
 * Catalogs are the files msgcatalog/<name>.CATNls of the classpath, one key=value a line.
 */
public class CATMessageCatalog_sort {

    public CATMessageCatalog_sort(CATEnvironment iEnv, String iLanguage) {
    }

    public LinkedHashMap getHashMap(String iCatalog) {
        LinkedHashMap map = new LinkedHashMap();
        InputStream in = CATMessageCatalog_sort.class.getResourceAsStream("/msgcatalog/" + iCatalog + ".CATNls");
        if (in == null)
            return map;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Properties entry = new Properties();
                entry.load(new StringReader(line));
                map.putAll(entry);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }
}
