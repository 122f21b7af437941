/*
 * Holds payment settings in one lazily created shared instance. It defaults to sandbox off and
 * fixed proxy paths, and PayManager.setEnvironment later overwrites channel and sandbox on that
 * instance.
 */
package com.zalreria.ksrcb;

import java.util.List;
import java.util.Map;

public class PayConfig {
    static private PayConfig instance;
    
    public String payload;
    public String token;
    public String channel;
    public String processPath;
    public String timestampPath;
    public boolean sandbox;
    
    private List<Map<String, Object>> records;
    
    /**
     * The constructor is public, so objects built directly are separate from the one getInstance
     * returns.
     */
    public PayConfig() {
        sandbox = false;
        processPath = "proxy/at/proxy/Proxy/Process.json";
        timestampPath = "proxy/at/plugins/Timestamp/Query.json";
    }
    
    public static PayConfig getInstance() {
        if (instance == null) {
            instance = new PayConfig();
            instance.token = null;
        }
        return instance;
    }
    
    public List<Map<String, Object>> getRecords() {
		return records;
	}

	public void setRecords(List<Map<String, Object>> records) {
		this.records = records;
	}
}
