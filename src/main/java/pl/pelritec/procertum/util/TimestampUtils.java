/*
 * Holds the extension list for time-stamp response files, lowercase and without the dot.
 */
package pl.pelritec.procertum.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimestampUtils.class);
    
    public static final String[] TIMESTAMP_FILE_EXTS = {"tsr"};
    
}
