/*
 * Runs cms.Main end to end as a child JVM in a fresh temporary folder, with the settings file from
 * the test's working directory copied in and its webapp.url rewritten to a local HTTP server. That
 * server is started once per class from stubs/WebApp.java and serves attempts written by
 * startWebApp under attempts/<contestant>/<attempt>. Each test calls run, which stores the exit
 * code in a field and returns the child's merged output. read then inspects the files cms.Main
 * left in the run's work folder.
 */
package cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs cms.Main as a user does, in a child JVM, against the web application's stand-in.
 */
public class MainTest
{

    /**
     * Both the shared attempts folder and every run's folder live here, and JUnit deletes it after
     * the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Uses the JVM running the tests, so the child processes run on the same Java.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    private static Process webApp;

    private static String url;

    /**
     * Set by run before each check; JUnit 4 makes a new instance per test, so values never carry
     * over between tests.
     */
    private File work;

    private int exitCode;

    @BeforeClass
    public static void startWebApp() throws Exception
    {
        File attempts = tmp.newFolder("attempts");
        // Answers the second line wrong.
        attempt(attempts, "c/1", "sum.c", "#include <stdio.h>\nint main(void) { int a, b; while (scanf(\"%d %d\", &a, &b) == 2) printf(\"%d\\n\", a == 2 ? 5 : a + b); return 0; }\n");
        // The missing semicolon makes the compile fail.
        attempt(attempts, "c/2", "sum.c", "int main(void) { return 0 }\n");
        // Never ends, so only the time limit can stop it.
        attempt(attempts, "py/1", "loop.py", "while True:\n    pass\n");
        // The .rb extension is one cms.Main rejects as an unknown source type.
        attempt(attempts, "rb/1", "sum.rb", "puts 2\n");

        // Port 0 lets the server pick a free port; the .java path is resolved against the test's
        // working directory.
        webApp = new ProcessBuilder(JAVA, new File("stubs/WebApp.java").getAbsolutePath(), "0", attempts.getPath()).start();
        // Blocks until the server prints, and it prints only after start, so no test runs before
        // it listens.
        String line = new BufferedReader(new InputStreamReader(webApp.getInputStream())).readLine();
        url = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopWebApp()
    {
        webApp.destroy();
    }

    private static void attempt(File attempts, String path, String source, String code) throws Exception
    {
        File dir = new File(attempts, path);
        dir.mkdirs();
        Files.writeString(new File(dir, source).toPath(), code);
        // Each line is a pair to add: "1 1" gives 2 and "2 2" gives 4, matching expected.txt.
        Files.writeString(new File(dir, "input.txt").toPath(), "1 1\n2 2\n");
        Files.writeString(new File(dir, "expected.txt").toPath(), "2\n4\n");
        Files.writeString(new File(dir, "attemptinfo.txt").toPath(),
                          "SOURCEFILE=" + source + "\nINPUTFILE=input.txt\nEXPOUTPUT=expected.txt\nCONTESTID=1\n");
    }

    /** Runs cms.Main in a new folder holding the shipped settings, pointed at the stand-in, with extra settings appended. */
    private String run(String extraSettings, String... args) throws Exception
    {
        File dir = tmp.newFolder();
        // The .* stops at the line end, so only that one value is replaced.
        String settings = Files.readString(new File(Handler.PROPFILE_NAME).toPath()).replaceFirst("webapp.url=.*", "webapp.url=" + url);
        // Extra settings go after the shipped lines.
        Files.writeString(new File(dir, Handler.PROPFILE_NAME).toPath(), settings + extraSettings);
        work = new File(dir, "work");

        // Four slots for java, -cp, the classpath and the main class, then the arguments.
        String[] command = new String[args.length + 4];
        command[0] = JAVA;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "cms.Main";
        System.arraycopy(args, 0, command, 4, args.length);
        // Running in dir makes cms.Main find the settings file and create work there; stderr is
        // merged so error messages appear in the returned text.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a full pipe from stalling the child.
        String output = new String(process.getInputStream().readAllBytes());
        exitCode = process.waitFor();
        return output;
    }

    private String read(String name) throws Exception
    {
        return Files.readString(new File(work, name).toPath());
    }

    @Test
    public void downloadUnpacksAttemptAndWritesCommandsAndReports() throws Exception
    {
        String output = run("", "linux", "c", "1", "-download");

        assertEquals("Downloading...\n", output);
        assertEquals(0, exitCode);
        assertTrue(read("sum.c").contains("scanf"));
        assertEquals("gcc -o sum sum.c\n", read("compile.cmd"));
        assertEquals("sum < input.txt\n", read("execute.cmd"));
        for (String page : new String[] {"frame.html", "top.html", "expact.html"})
        {
            assertFalse(page, read(page).contains("{"));
        }
        assertTrue(read("top.html").contains("href=\"sum.c\""));
        assertTrue(read("expact.html").contains("expected.txt"));
        // Download alone must not compile.
        assertFalse(new File(work, "sum").exists());
    }

    @Test
    public void compileBuildsAttemptWithoutRunningIt() throws Exception
    {
        String output = run("", "linux", "c", "1", "-compile");

        // endsWith, since the download message comes first.
        assertTrue(output, output.endsWith("Compiling c source...\nCompile succeeded.\n"));
        assertTrue(new File(work, "sum").canExecute());
        assertFalse(new File(work, "output.txt").exists());
    }

    @Test
    public void execRunsAttemptOnInputAndDiffsItsOutput() throws Exception
    {
        String output = run("", "linux", "c", "1", "-exec");

        assertTrue(output, output.contains("Testing...") && output.contains("Performing diff analysis..."));
        assertEquals(0, exitCode);
        // Attempt c/1 prints 5 for a == 2, so the second line is 5 instead of 4.
        assertEquals("2\n5\n", read("output.txt"));
        assertEquals("2c2\n< 4\n---\n> 5\n", read("diff.txt"));
    }

    @Test
    public void badArgumentsStopBeforeDownload() throws Exception
    {
        assertTrue(run("", "linux", "c", "1").startsWith("Usage: java cms.Main"));
        assertEquals(1, exitCode);
        // An unknown platform is rejected before any download.
        assertEquals("Unable to initialize application: Platform 'solaris' not valid.\n", run("", "solaris", "c", "1", "-exec"));
        assertEquals(1, exitCode);
    }

    @Test
    public void downloadShowsServerErrorAndUnknownSourceType() throws Exception
    {
        assertTrue(run("", "linux", "c", "9", "-exec").contains("Unable to download attempt 9: Error"));
        assertEquals(1, exitCode);
        assertTrue(run("", "linux", "rb", "1", "-exec").contains("Unable to download attempt 1: Unknown source file type: sum.rb"));
    }

    @Test
    public void failedCompileStopsWithCompilerMessages() throws Exception
    {
        String output = run("", "linux", "c", "2", "-exec");

        assertTrue(output, output.endsWith("Unable to compile attempt 2: Compile failed.\n"));
        assertEquals(1, exitCode);
        assertTrue(read("compile_errors.txt").contains("error"));
    }

    @Test
    public void attemptRunningPastTimeLimitIsEnded() throws Exception
    {
        String output = run("max.time.length=1\n", "linux", "py", "1", "-exec");

        assertTrue(output, output.contains("Time exceeded 1 seconds, or too much output; test terminated."));
        // diff.txt is still written after the run is ended.
        assertTrue(new File(work, "diff.txt").exists());
    }

    @Test
    public void platformVariantIsChosenOverPlainValue() throws Exception
    {
        run("", "Windows", "c", "1", "-download");

        // The Windows variant adds .exe to both commands.
        assertEquals("gcc -o sum.exe sum.c\n", read("compile.cmd"));
        assertEquals("sum.exe < input.txt\n", read("execute.cmd"));
    }
}
