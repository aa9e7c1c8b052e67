/*
 * Runs one judged attempt through download, compile and run steps in a local work directory, using
 * settings the constructor reads from cmstest.properties. downloadAttempt clears the work
 * directory, fetches a zip from the web application, unpacks it and reads attemptinfo.txt to set
 * the source, input, expected-output, language and base-name fields. processCmd puts those fields
 * into command and template text, so compileAttempt, execAttempt and generateHtml need a
 * successful downloadAttempt first. Program output is captured by StreamGobbler threads into files
 * in the work directory, and an optional diff command runs afterwards.
 */
package cms;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import util.OutputStreamer;
import util.StreamGobbler;

/**
 * Downloads attempt and generates all files needed for execution.
 */
public class Handler
{

    /**
     * Base URL of the web application; the download query parameters are appended to it.
     */
    private String appURL;

    /**
     * Path as written in the properties; workDirFile holds its absolute form, which all file
     * operations use.
     */
    private String workDir;

    private File workDirFile;

    /**
     * When true, execAttempt feeds the input file to the program's standard input, and execute.cmd
     * gets a "< input" suffix.
     */
    private boolean doInputRedirect = false;

    /**
     * Per-stream limit passed to each StreamGobbler that captures the tested program's output;
     * defaults to 100000.
     */
    private int maxOutputLimit;

    /**
     * Wall-clock limit in whole seconds for execAttempt; 0 means wait until both output streams
     * end.
     */
    private int maxTimeLength;

    /**
     * Keys are the lang.list entries, each used as a source file extension, mapped to their
     * Language settings.
     */
    private HashMap langMap;

    /**
     * Optional diff command template; when it is null, execAttempt skips the diff step.
     */
    private String diffExec;

    /**
     * Chosen in downloadAttempt from the source file's extension.
     */
    private Language lang;

    /**
     * Source file name without its extension, lowercased; replaces {basename}.
     */
    private String baseName;

    /**
     * SOURCEFILE from attemptinfo.txt; replaces {source}.
     */
    private String sourceFile;

    /**
     * INPUTFILE from attemptinfo.txt; replaces {input} and names the redirected input file.
     */
    private String inputFile;

    /**
     * EXPOUTPUT from attemptinfo.txt; replaces {fnExpOutput}.
     */
    private String expOutput;

    /**
     * Selects platform-specific overrides in getLangProperty.
     */
    private String platform;

    public final static String PROPFILE_NAME = "cmstest.properties";

    /**
     * Compile command after placeholder substitution; set only when the language has a compile
     * command.
     */
    private String compileCmd;

    private String execCmd;

    /**
     * Reads cmstest.properties from the current directory; a missing webapp.url, work.dir,
     * lang.list or platform.list throws, as does a platform absent from platform.list.
     */
    public Handler(String platform) throws Exception
    {
        Properties pc = new Properties();

        FileInputStream in = new FileInputStream(PROPFILE_NAME);
        pc.load(in);
        in.close();

        appURL = pc.getProperty("webapp.url");
        if (appURL == null)
        {
            throw new Exception("webapp.url not specified in " + PROPFILE_NAME);
        }

        workDir = pc.getProperty("work.dir");
        if (workDir == null)
        {
            throw new Exception("work.dir not specified in " + PROPFILE_NAME);
        }

        workDirFile = new File(workDir).getAbsoluteFile();
        if (Const.DEBUG) System.out.println("Work directory: " + workDirFile.getPath());

        String langList = pc.getProperty("lang.list");
        if (langList == null)
        {
            throw new Exception("lang.list not specified in " + PROPFILE_NAME);
        }

        this.platform = platform;
        String platformList = pc.getProperty("platform.list");
        if (platformList == null)
        {
            throw new Exception("platform.list not specified in " + PROPFILE_NAME);
        }
        // The platform must equal an entry exactly; entries are not trimmed, so "a, b" holds " b".
        List platforms = Arrays.asList(platformList.split(","));
        if (!platforms.contains(platform))
        {
            throw new Exception("Platform '" + platform + "' not valid.");
        }

        diffExec = pc.getProperty("diff.exec");

        // A non-numeric value throws NumberFormatException and ends construction.
        String maxOutput = pc.getProperty("max.output.limit");
        if (maxOutput == null)
        {
            maxOutputLimit = 100000;
        }
        else
        {
            maxOutputLimit = Integer.parseInt(maxOutput);
        }

        String maxTime = pc.getProperty("max.time.length");
        if (maxTime == null)
        {
            maxTimeLength = 0; // infinite
        }
        else
        {
            maxTimeLength = Integer.parseInt(maxTime);
        }

        // Only "true", in any letter case, enables redirection; any other value leaves it false.
        String inputRedirect = pc.getProperty("input.redirect");
        if (inputRedirect != null)
        {
            if (inputRedirect.equalsIgnoreCase("true"))
            {
                doInputRedirect = true;
            }
        }

        langMap = new HashMap();
        // Each language needs an exec command, while compile and compile.output may be absent.
        String[] langArray = langList.split(",");
        int i = 0;
        while (i < langArray.length)
        {
            String lang = langArray[i];
            Language langData = new Language();

            langData.compileCmd = getLangProperty(pc, lang, "compile");
            langData.compileResult = getLangProperty(pc, lang, "compile.output");
            langData.execCmd = getLangProperty(pc, lang, "exec");
            langData.extension = lang;

            if (langData.execCmd == null)
            {
                throw new RuntimeException("No execution command provided for language " + lang + " in " + PROPFILE_NAME);
            }

            langMap.put(lang, langData);

            i++;
        }
    }

    /**
     * Tries lang.suffix.platform before lang.suffix; for lang "c", suffix "exec" and platform
     * "win", it looks up c.exec.win, then c.exec.
     */
    private String getLangProperty(Properties pc, String lang, String suffix)
    {
        String prop = pc.getProperty(lang + "." + suffix + "." + platform);
        if (prop == null)
        {
            prop = pc.getProperty(lang + "." + suffix);
        }
        return prop;
    }

    public void downloadAttempt(String contestant, int attempt) throws Exception
    {
        // mkdir creates only the last directory level, so the parent must already exist.
        if (!workDirFile.exists())
        {
            // Attempt to create work directory.
            if (!workDirFile.mkdir())
            {
                throw new Exception("Unable to create work directory " + workDir);
            }
        }

        // Empties the directory so files left from an earlier attempt are not mistaken for this
        // one's; a non-empty subdirectory cannot be deleted and throws.
        deleteAllWorkFiles(workDirFile);

        String downloadURL = appURL + "?username=download&passwd=PASSWORD_PLACEHOLDER" + "&contestant=" + contestant + "&attempt=" + attempt;

        // Read zipfile from webapp and place in work directory
        URL url = new URL(downloadURL);
        InputStream in = url.openStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int readCount;

        // The whole response is buffered in memory, because it is checked for an error before
        // unzipping.
        while ((readCount = in.read(buffer)) > 0)
        {
            baos.write(buffer, 0, readCount);
        }
        in.close();

        byte[] data = baos.toByteArray();
        // A response whose first byte is 'E' is taken as a server error message rather than zip
        // data, and its text becomes the exception message.
        if (data.length > 0 && data[0] == 'E')
        {
            throw new Exception(new String(data));
        }
        unzip(data);

        // Cleared so that a failed lookup below leaves no values from a previous call.
        lang = null;
        baseName = null;

        // Read in environment configuration file downloaded from server.
        Properties pc = new Properties();
        try
        {
            in = new FileInputStream(new File(workDirFile, "attemptinfo.txt"));
            pc.load(in);
            in.close();
        }
        catch (FileNotFoundException e)
        {
            throw new Exception("No attemptinfo.txt file sent from server.");
        }

        // Missing keys give null; SOURCEFILE must be present, since lastIndexOf is called on it
        // next.
        sourceFile = pc.getProperty("SOURCEFILE");
        inputFile = pc.getProperty("INPUTFILE");
        expOutput = pc.getProperty("EXPOUTPUT");

        pc.getProperty("CONTESTID");

        // Based on source file extension, determine language options
        int dot = sourceFile.lastIndexOf('.');
        // For "Main.java", the extension is "java" and baseName is "main"; a name with no dot
        // leaves lang null and throws below.
        if (dot != -1)
        {
            String sourceType = sourceFile.substring(dot + 1);
            lang = (Language) langMap.get(sourceType);

            baseName = sourceFile.substring(0, dot).toLowerCase();
        }
        if (lang == null)
        {
            throw new Exception("Unknown source file type: " + sourceFile);
        }

        // Check to see if source file downloaded correctly.
        File f = new File(workDirFile, sourceFile);
        if (!f.exists())
        {
            throw new Exception("Source file " + sourceFile + " not downloaded successfully.");
        }

        // compile.cmd is written only for languages with a compile step.
        if (lang.compileCmd != null)
        {

            compileCmd = processCmd(lang.compileCmd);

            // Write compile info to file
            PrintWriter pout = new PrintWriter(new FileWriter(new File(workDirFile, "compile.cmd")));
            pout.println(compileCmd);
            pout.close();
        }

        execCmd = processCmd(lang.execCmd);

        // Write execute info to file
        PrintWriter pout = new PrintWriter(new FileWriter(new File(workDirFile, "execute.cmd")));
        String cmd = execCmd;
        // The redirection is added only to the file text; execAttempt streams the bytes itself
        // instead.
        if (doInputRedirect)
        {
            cmd = execCmd + " < " + inputFile;
        }
        pout.println(cmd);
        pout.close();
    }

    /**
     * Does nothing for languages without a compile command. Compiler output goes to
     * compile_errors.txt, and success is judged only by whether the substituted compile.output
     * file exists afterwards, not by the exit code.
     */
    public void compileAttempt() throws Exception
    {
        if (lang.compileCmd == null)
        {
            return;
        }

        // Compile code
        executeCommand(compileCmd, "compile_errors.txt");

        File fCompileResult = new File(workDirFile, processCmd(lang.compileResult));
        if (!fCompileResult.exists())
        {
            throw new Exception("Compile failed.");
        }

        System.out.println("Compile succeeded.");
    }

    /**
     * Runs execCmd in the work directory, writing stdout to output.txt and stderr to stderr.txt.
     * It polls until both streams end or the time limit passes, then destroys the process and runs
     * the diff command if one is configured.
     */
    public void execAttempt() throws Exception
    {
        if (Const.DEBUG) System.out.println("Launching " + execCmd);

        byte[] inputFileContents = null;
        if (doInputRedirect)
        {
            try
            {
                if (Const.DEBUG) System.out.println("Redirecting input to come from " + inputFile + "...");
                File f = new File(workDirFile, inputFile);
                FileInputStream fis = new FileInputStream(f);
                // The array is sized from the file length and filled with a single read call.
                inputFileContents = new byte[(int) f.length()];
                fis.read(inputFileContents);
                fis.close();
            }
            catch (FileNotFoundException e)
            {
                throw new Exception("Unable to open input data file " + inputFile);
            }
        }

        // A command without arguments is resolved against the work directory.
        String[] splitExec = execCmd.split(" ");
        // Only a command with no spaces is made absolute: "a.out" becomes a path inside the work
        // directory, while "java Main" is left for the system's path search.
        if (splitExec.length == 1)
        {
            splitExec[0] = new File(workDirFile, splitExec[0]).getAbsolutePath();
        }

        Process testProcess = Runtime.getRuntime().exec(splitExec, null, workDirFile);

        FileWriter fout = new FileWriter(new File(workDirFile, "output.txt"));
        FileWriter ferr = new FileWriter(new File(workDirFile, "stderr.txt"));
        // Each stream has its own file and its own output cap.
        StreamGobbler stderr = new StreamGobbler(testProcess.getErrorStream(), new PrintWriter(ferr), maxOutputLimit);
        StreamGobbler stdoutput = new StreamGobbler(testProcess.getInputStream(), new PrintWriter(fout),
                                                    maxOutputLimit);
        stderr.start();
        stdoutput.start();

        // OutputStreamer writes the input on its own thread while the gobblers read output at the
        // same time.
        if (inputFileContents != null)
        {
            OutputStreamer s = new OutputStreamer(testProcess.getOutputStream(), inputFileContents);
            s.start();
        }

        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();

        // Checks once a second with whole-second integer division, so a limit of 5 ends the loop
        // after about 5 to 6 seconds.
        while (maxTimeLength == 0 || (((currentTime - startTime) / 1000) < maxTimeLength))
        {
            if (!stderr.isAlive() && !stdoutput.isAlive())
            {
                // both threads are dead.
                break;
            }
            currentTime = System.currentTimeMillis();
            System.out.print("Time elapsed: " + ((currentTime - startTime) / 1000) + "\r");
            System.out.flush();
            Thread.sleep(1000);
        }
        System.out.println();

        // A gobbler that is still running here means the loop ended on the time limit.
        if (stderr.isAlive() || stdoutput.isAlive())
        {
            System.out.println("Time exceeded " + maxTimeLength + " seconds, or too much output; test terminated.");
        }

        // The process is destroyed before the writers close, and the gobblers are waited for in
        // between so their last writes land before close.
        testProcess.destroy();
        while (stderr.isAlive() || stdoutput.isAlive()) ;

        fout.close();
        ferr.close();

        // The diff output goes to diff.txt, and placeholders in the diff command are filled from
        // the current attempt.
        if (diffExec != null)
        {
            System.out.println("Performing diff analysis...");
            executeCommand(processCmd(diffExec), "diff.txt");
        }
    }

    /**
     * Deletes only the immediate entries of dir; list returns null when dir is not a readable
     * directory, and nothing is done then.
     */
    private void deleteAllWorkFiles(File dir)
    {
        String[] fileList = dir.list();
        if (fileList == null)
        {
            return;
        }
        for (int i = 0; i < fileList.length; i++)
        {
            File currentFile = new File(dir, fileList[i]);
            if (!currentFile.delete())
            {
                throw new RuntimeException("Unable to remove old file '" + fileList[i]
                                           + "' from work directory '" + workDir + "'");
            }
        }
    }

    /**
     * Reads every entry of the in-memory zip in order and writes each through the two-argument
     * overload.
     */
    private void unzip(byte[] dataBuffer) throws IOException
    {
        ZipInputStream zipInputStream;
        ZipEntry zipEntry;

        BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(dataBuffer));
        zipInputStream = new ZipInputStream(bis);
        while ((zipEntry = zipInputStream.getNextEntry()) != null)
        {
            String name = zipEntry.getName();
            unzip(zipInputStream, name);
        }

        zipInputStream.close();
    }

    private void unzip(ZipInputStream zipStream, String entryName) throws IOException
    {
        if (Const.DEBUG) System.out.println("unzipping " + entryName);

        // The canonical paths are compared with a trailing separator, so an entry such as "../x",
        // or a sibling "work2" when the base is "work", is rejected rather than written.
        File target = new File(workDir, entryName);
        String basePath = workDirFile.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
        {
            throw new IOException("Zip entry '" + entryName + "' is outside the work directory.");
        }

        // Parent directories are not created, so an entry inside a folder that does not exist
        // fails here.
        FileOutputStream output = new FileOutputStream(target);

        byte[] buffer = new byte[512];
        int len;
        while ((len = zipStream.read(buffer)) != -1)
        {
            output.write(buffer, 0, len);
        }

        output.close();
    }

    /**
     * Replaces each placeholder with the matching field and trims the result; for example, "javac
     * {source}" with source Main.java gives "javac Main.java". All five fields must be set, so
     * this runs only after downloadAttempt.
     */
    private String processCmd(String inCmd)
    {
        String outCmd = inCmd.replaceAll("\\{basename\\}", baseName);
        outCmd = outCmd.replaceAll("\\{input\\}", inputFile);
        outCmd = outCmd.replaceAll("\\{source\\}", sourceFile);
        outCmd = outCmd.replaceAll("\\{fnExpOutput\\}", expOutput);
        outCmd = outCmd.replaceAll("\\{fnActOutput\\}", "output.txt");

        return outCmd.trim();
    }

    public String getAppURL()
    {
        return appURL;
    }

    public void setAppURL(String appURL)
    {
        this.appURL = appURL;
    }

    /**
     * Loads the named template from /templates on the classpath, fills its placeholders with
     * processCmd and writes the result under the same name in the work directory.
     */
    public void generateHtml(String htmlName) throws Exception
    {
        BufferedReader bin = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/templates/" + htmlName)));
        String s;
        String file = "";
        s = bin.readLine();
        while (s != null)
        {
            file += s + "\n";
            s = bin.readLine();
        }
        bin.close();

        String processedCmd = processCmd(file);

        PrintWriter pout = new PrintWriter(new FileWriter(new File(workDirFile, htmlName)));
        pout.println(processedCmd);
        pout.close();
    }

    /**
     * Splits cmd on single spaces, so no argument can contain a space. It sends stderr and stdout
     * into one writer, each capped at 5000, or to System.out when outputFilename is null. It waits
     * for both gobblers to finish and returns the process exit code.
     */
    private int executeCommand(String cmd, String outputFilename) throws Exception
    {
        if (Const.DEBUG) System.out.println("Launching " + cmd + "...");

        boolean isOutputToFile = (outputFilename != null);
        PrintWriter output;
        if (!isOutputToFile)
        {
            output = new PrintWriter(new OutputStreamWriter(System.out));
        }
        else
        {
            output = new PrintWriter(new FileWriter(new File(workDirFile, outputFilename)));
        }

        try
        {
            Process process = Runtime.getRuntime().exec(cmd.split(" "), null, workDirFile);
            StreamGobbler peStderr = new StreamGobbler(process.getErrorStream(), output, 5000);
            StreamGobbler peStdoutput = new StreamGobbler(process.getInputStream(), output, 5000);
            peStderr.start();
            peStdoutput.start();
            while (peStderr.isAlive() || peStdoutput.isAlive())
            {
                Thread.sleep(1000);
            }
            // waitFor comes after both streams have ended, so the process cannot block on a full
            // output pipe.
            return process.waitFor();
        }
        finally
        {
            if (isOutputToFile)
            {
                output.close();
            }
        }
    }

    public Language getLang()
    {
        return lang;
    }
}
