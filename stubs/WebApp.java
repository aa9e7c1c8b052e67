/*
 * Stand-in for the contest web application, a server outside this project. It is not that
 * application: it serves attempts from a folder so that cms.Main can be tried and tested here.
 * Sign-in is not rebuilt: the username and passwd parameters are ignored.
 *
 * Start: java stubs/WebApp.java <port> <attemptsDir>   (port 0 takes a free one; the port is printed)
 * GET /download?contestant=C&attempt=N answers a zip of every file in <attemptsDir>/C/N/,
 * or, where that folder does not exist, a plain-text message starting "Error".
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebApp
{

    public static void main(String[] args) throws Exception
    {
        File attemptsDir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/download", exchange ->
        {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&"))
            {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            File[] files = new File(new File(attemptsDir, query.get("contestant")), query.get("attempt")).listFiles();

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (files == null)
            {
                body.write(("Error: no attempt " + query.get("attempt") + " of contestant " + query.get("contestant")).getBytes());
            }
            else
            {
                ZipOutputStream zip = new ZipOutputStream(body);
                for (File file : files)
                {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
                zip.close();
            }
            exchange.sendResponseHeaders(200, body.size());
            body.writeTo(exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        System.out.println("WebApp stand-in serving " + attemptsDir + " at http://localhost:" + server.getAddress().getPort() + "/download");
    }
}
