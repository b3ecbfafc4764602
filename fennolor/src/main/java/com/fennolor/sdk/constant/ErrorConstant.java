package com.fennolor.sdk.constant;

public class ErrorConstant {
    /** The server's message when there is one, else a text that names the code. */
    public static String GetErrorDesc(String retcode, String errormsg) {
        if (errormsg != null && !"".equals(errormsg)) {
            return errormsg;
        }
        return "Request failed (error " + retcode + ")";
    }
}
