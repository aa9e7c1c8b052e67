package cms;

/**
 * Structure to hold language specific string information.
 */
public class Language
{

    /**
     * Source file extension, also the key into Handler's language map.
     */
    public String extension;

    public String compileCmd;

    public String compileResult;

    public String execCmd;
}
