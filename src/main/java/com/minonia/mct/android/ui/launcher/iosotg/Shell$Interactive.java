package com.minonia.mct.android.ui.launcher.iosotg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A shell program kept open: commands are written to it, its stdout lines go to the command's
 * line listener and its stderr lines to the builder's listener; the exit code ends the session.
 */
class Shell$Interactive {

    private final Shell$Builder builder;
    private Process process;

    Shell$Interactive(Shell$Builder builder) {
        this.builder = builder;
    }

    final boolean open() {
        try {
            process = new ProcessBuilder(builder.shell).start();
            if (builder.stderrListener != null || builder.wantStderr) {
                final InputStream err = process.getErrorStream();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Shell$Builder.readLines(err, builder.stderrListener);
                    }
                }, "shell-stderr").start();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the commands; stdout lines and then the exit code go to the listener. */
    final void a(String[] commands, int code, final Shell$OnCommandLineListener listener) {
        if (process == null) {
            listener.a(-1);
            return;
        }
        try {
            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes("UTF-8"));
            }
            stdin.flush();
        } catch (IOException e) {
            listener.a(-1);
            return;
        }
        final Process running = process;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Shell$Builder.readLines(running.getInputStream(), new StreamGobbler$OnLineListener() {
                    @Override
                    public void a(String line) {
                        listener.a(line);
                    }
                });
                int exit;
                try {
                    exit = running.waitFor();
                } catch (InterruptedException e) {
                    exit = -1;
                }
                listener.a(exit);
            }
        }, "shell-stdout").start();
    }

    final void close() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
