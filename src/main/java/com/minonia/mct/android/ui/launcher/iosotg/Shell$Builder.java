package com.minonia.mct.android.ui.launcher.iosotg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of an interactive shell (program, stderr wanted, stderr listener, watchdog seconds);
 * opening it starts the program and tells the result listener.
 */
class Shell$Builder {

    String shell = "sh";
    boolean wantStderr = false;
    StreamGobbler$OnLineListener stderrListener;
    int watchdogTimeout = 0;

    final Shell$Builder setShell(String shell) {
        this.shell = shell;
        return this;
    }

    final Shell$Builder setWantStderr(boolean wantStderr) {
        this.wantStderr = wantStderr;
        return this;
    }

    final Shell$Builder setOnStderrLineListener(StreamGobbler$OnLineListener listener) {
        this.stderrListener = listener;
        return this;
    }

    final Shell$Builder setWatchdogTimeout(int watchdogTimeout) {
        this.watchdogTimeout = watchdogTimeout;
        return this;
    }

    /** Opens the shell; the listener hears 0 when it runs, -1 when it could not start. */
    final Shell$Interactive open(final Shell$OnCommandResultListener listener) {
        final Shell$Interactive interactive = new Shell$Interactive(this);
        final boolean opened = interactive.open();
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onCommandResult(opened ? 0 : -1, new ArrayList<String>());
            }
        }, "shell-open").start();
        return interactive;
    }

    /** Runs one non-interactive session: the commands on stdin, stdout lines back; null if the program can't run. */
    static List<String> run(String shell, String[] commands, String argument) {
        Process process;
        try {
            process = argument == null ? new ProcessBuilder(shell).start() : new ProcessBuilder(shell, argument).start();
        } catch (IOException e) {
            return null;
        }
        try {
            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes("UTF-8"));
            }
            stdin.write("exit\n".getBytes("UTF-8"));
            stdin.flush();
            stdin.close();
        } catch (IOException e) {
            // the program ended early; read what it wrote
        }
        List<String> lines = readLines(process.getInputStream(), null);
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return lines;
    }

    static List<String> readLines(InputStream in, StreamGobbler$OnLineListener listener) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                if (listener != null) {
                    listener.onLine(line);
                }
            }
            reader.close();
        } catch (IOException e) {
            // stream closed
        }
        return lines;
    }
}
