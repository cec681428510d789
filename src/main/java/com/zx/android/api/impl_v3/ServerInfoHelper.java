/*
 * Chooses the SDK server base URL from an optional parameter map. custom_server wins; otherwise
 * custom_server_url is used with a colon prefix. If both are blank, use_test_env set to
 * Boolean.TRUE selects the test server, and anything else, including absence, selects the
 * production server.
 */
package com.zx.android.api.impl_v3;

import apphi.jcommon.utils.JStrUtils;

import java.util.HashMap;

public class ServerInfoHelper {

    private static final String server="https://v1-sdk.vendor.example:9527";

    private static final String server_test="https://test-v1-sdk.vendor.example:9527";

    public static Object safeGet(HashMap<String,Object> param, String key){
        // A null map behaves like a map without the key.
        return param==null?null:param.get(key);
    }

    public static String init(HashMap<String,Object> param) {
        String baseURL=(String) safeGet(param,"custom_server");
        if(JStrUtils.isBlank(baseURL)){
            baseURL=(String) safeGet(param,"custom_server_url");
            if(!JStrUtils.isBlank(baseURL)){
                baseURL=":"+baseURL;
            }
        }
        if(JStrUtils.isBlank(baseURL)){
            Object b=safeGet(param, "use_test_env");
            if(b==null){
                baseURL=server;
            }else{
                if(b==Boolean.TRUE){
                    baseURL=server_test;
                }else{
                    baseURL=server;
                }
            }
        }
        return baseURL;
    }

}
