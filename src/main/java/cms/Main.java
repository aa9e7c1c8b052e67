/*
 * Command-line entry point that drives one attempt through Handler in a fixed order: construct,
 * download, generate the report pages, then compile and execute as the stage flag requires. A
 * failing step prints a message and exits with status 1; otherwise the program exits with status
 * 0.
 */
package cms;

public class Main
{

    public static void main(String[] args)
    {
        // Needs the platform, contestant, attempt number and stage; an optional fifth argument
        // enables debug output.
        if (args.length < 4)
        {
            System.out.println("Usage: java cms.Main <platform> <contestantID> <attemptNum> -download|-compile|-exec [-debug]");
            System.exit(1);
        }

        // Debug is recognised only as exactly the fifth argument, spelled "-debug".
        if (args.length == 5)
        {
            if (args[4].equals("-debug"))
            {
                System.out.println("Debug enabled.");
                Const.DEBUG = true;
            }
        }

        Handler handler = null;
        String contestantID = null;
        int attemptNum = -1;
        String platform = args[0];
        String stage = args[3];

        // A non-numeric attempt number throws here and is reported as an initialization failure.
        try
        {
            handler = new Handler(platform.toLowerCase());
            contestantID = args[1];
            attemptNum = Integer.parseInt(args[2]);
        }
        catch (Exception e)
        {
            System.out.println("Unable to initialize application: " + e.getMessage());
            System.exit(1);
        }

        try
        {
            System.out.println("Downloading...");
            handler.downloadAttempt(contestantID, attemptNum);
        }
        catch (Exception e)
        {
            System.out.println("Unable to download attempt " + attemptNum + ": " + e.getMessage());
            System.exit(1);
        }

        // The pages are generated right after the download, so they exist even if compiling fails.
        try
        {
            // Create frame.html, top.html and expact.html
            handler.generateHtml("expact.html");
            handler.generateHtml("frame.html");
            handler.generateHtml("top.html");
        }
        catch (Exception e)
        {
            System.out.println("Unable to generate results reports:" + e);
            System.exit(1);
        }

        // "-exec" compiles before running; "-download" or any unrecognised stage stops after the
        // pages are generated.
        if (stage.equals("-exec") || stage.equals("-compile"))
        {
            try
            {
                System.out.println("Compiling " + handler.getLang().extension + " source...");
                handler.compileAttempt();
            }
            catch (Exception e)
            {
                System.out.println("Unable to compile attempt " + attemptNum + ": " + e.getMessage());
                System.exit(1);
            }
        }

        if (stage.equals("-exec"))
        {
            try
            {
                System.out.println("Testing...");
                handler.execAttempt();
            }
            catch (Exception e)
            {
                System.out.println("Unable to execute attempt " + attemptNum + ": " + e.getMessage());
                System.exit(1);
            }
        }
        System.exit(0);
    }

}
