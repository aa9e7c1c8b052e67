package cms;

/**
 * Class containing global constants.
 */
public class Const {

    /**
     * Set from the -debug command-line argument; turns on the diagnostic prints guarded by it.
     */
    public static boolean DEBUG = false;
}
