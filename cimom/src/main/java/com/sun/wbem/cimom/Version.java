package com.sun.wbem.cimom;

/**  
 * Class to store the version and build numbers for this cimom build.
 */
final class Version {
    
    /** Major version number. */
    final static int major = 2;
    
    /** Minor version number. */
    final static int minor = 5;
    
    /** Revision number. */
    final static int revision = 1;
    
    /** Cimom Product Name */
    final static String productName = "WBEMSource CIMOM";
    
    /** Build identifier. */
    final static String buildID = "04/02/07:19:07";

    // Hide the constructor because this is an all-static class.
    private Version() {}
}
