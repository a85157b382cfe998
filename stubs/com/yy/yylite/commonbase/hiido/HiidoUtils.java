// Stand-in for the analytics SDK's device id (hdid), which can't be had here: a random id made once per process.
package com.yy.yylite.commonbase.hiido;

import java.util.UUID;

public class HiidoUtils {
    private static final String sHdid = UUID.randomUUID().toString();

    public static String getHdid() {
        return sHdid;
    }
}
