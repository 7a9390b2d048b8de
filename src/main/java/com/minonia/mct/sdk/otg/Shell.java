package com.minonia.mct.sdk.otg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shell sessions for the OTG transfer.
 */
public class Shell {

    /**
     * Runs shell commands in one "sh" session and returns its output lines, stderr's among them
     * (null when sh can't run).
     */
    public static class SH {

        public static List<String> run(String[] commands) {
            Process process;
            try {
                process = new ProcessBuilder("sh").redirectErrorStream(true).start();
            } catch (IOException e) {
                return null;
            }
            List<String> lines = new ArrayList<String>();
            try {
                OutputStream stdin = process.getOutputStream();
                for (String command : commands) {
                    stdin.write((command + "\n").getBytes("UTF-8"));
                }
                stdin.write("exit\n".getBytes("UTF-8"));
                stdin.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                reader.close();
                process.waitFor();
            } catch (IOException e) {
                // the session ended early
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return lines;
        }

        public static List<String> run(String command) {
            return run(new String[]{command});
        }
    }
}
