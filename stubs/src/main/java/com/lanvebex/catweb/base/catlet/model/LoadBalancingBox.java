// Stand-in for the host web/dialog server: com.lanvebex.catweb.base.catlet.model.LoadBalancingBox, with only the members the plug-in calls.
package com.lanvebex.catweb.base.catlet.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * The servers of a load-balancing file (properties: Server.N=host:port, Load.N=its current load),
 * least loaded first, equal loads in the order of N.
 */
public class LoadBalancingBox {
    public LoadBalancingBox() {
    }

    public String[] getOrderedServerList(String url) {
        Properties file = new Properties();
        try (InputStream in = url.startsWith("file:") ? new FileInputStream(url.substring(5)) : new URL(url).openStream()) {
            file.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("LoadBalancingBox: cannot read " + url + ": " + e);
            return new String[0];
        }
        List<String> numbers = new ArrayList<>();
        for (String key : file.stringPropertyNames())
            if (key.startsWith("Server."))
                numbers.add(key.substring(7));
        numbers.sort(Comparator.comparingDouble((String n) -> Double.parseDouble(file.getProperty("Load." + n, "0").trim()))
                .thenComparingInt(n -> Integer.parseInt(n.trim())));
        String[] servers = new String[numbers.size()];
        for (int i = 0; i < servers.length; i++)
            servers[i] = file.getProperty("Server." + numbers.get(i)).trim();
        return servers;
    }
}
