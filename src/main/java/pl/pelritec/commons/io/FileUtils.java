package pl.pelritec.commons.io;

public class FileUtils {
	
	/**
	 * Formats the number of bytes to human readable form. Size is rounded to two decimal places.
	 * 
	 * @param 	bytes
	 * The number of bytes to format
	 * 
	 * @return 	A sequence of characters corresponding to the human readable form of the bytes.
	 * 			Unit: B, KB, MB or GB
	 */
	public static String byteCountToDisplaySize (long bytes)
    {
        String displaySize;

        // Units are tested from largest to smallest, so the first divisor giving a nonzero
        // quotient decides the unit. For example, 1536 gives "1.50 KB", and 1023 gives "1023 B".
        if (bytes / (1024 * 1024 * 1024) > 0)
        {
            // The float cast keeps the fraction; integer division would truncate 1.5 GB to 1.
            displaySize = String.format("%.2f GB", (float)bytes / (1024 * 1024 * 1024));
        }
        else if (bytes / (1024 * 1024) > 0)
        {
            displaySize = String.format("%.2f MB", (float)bytes / (1024 * 1024));
        }
        else if (bytes / 1024 > 0)
        {
            displaySize = String.format("%.2f KB", (float)bytes / 1024);
        }
        else
        {
            // Below 1024 the count is printed as it is, without decimals; negative values also end
            // up here.
            displaySize = String.format("%d B", bytes);
        }

        return displaySize;
    }
}
