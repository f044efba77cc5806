package com.sun.wbem.compiler.mofc;

/**
 * Class that contains version info.
 */

final class Version {
    static final int major = 2;
    static final int minor = 5;
    /**
     * Written as an octal literal; the value is still zero.
     */
    static final int revision = 00;
    static final String productName = "WBEMSource MOF compiler";
    static final String buildID = "04/02/07:19:07";

    // don't allow instantiation
    private Version() { }
}
