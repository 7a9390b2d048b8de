package com.minonia.mct.android.ui.launcher.iosotg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shell sessions for the iOS backup: one-off sh and su runs, and an interactive shell kept open.
 */
class Shell {

    /**
     * Settings of an interactive shell (program, stderr wanted, stderr listener, watchdog seconds);
     * opening it starts the program and tells the result listener.
     */
    static class Builder {

        String shell = "sh";
        boolean wantStderr = false;
        StreamGobbler.OnLineListener stderrListener;
        int watchdogTimeout = 0;

        final Builder setShell(String shell) {
            this.shell = shell;
            return this;
        }

        final Builder setWantStderr(boolean wantStderr) {
            this.wantStderr = wantStderr;
            return this;
        }

        final Builder setOnStderrLineListener(StreamGobbler.OnLineListener listener) {
            this.stderrListener = listener;
            return this;
        }

        final Builder setWatchdogTimeout(int watchdogTimeout) {
            this.watchdogTimeout = watchdogTimeout;
            return this;
        }

        /** Opens the shell; the listener hears 0 when it runs, -1 when it could not start. */
        final Interactive open(final OnCommandResultListener listener) {
            final Interactive interactive = new Interactive(this);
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

        static List<String> readLines(InputStream in, StreamGobbler.OnLineListener listener) {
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

    /**
     * A shell program kept open: commands are written to it, its stdout lines go to the command's
     * line listener and its stderr lines to the builder's listener; each batch ends with its exit code.
     */
    static class Interactive {

        private final Builder builder;
        private Process process;
        private final ArrayDeque<OnCommandLineListener> pending = new ArrayDeque<OnCommandLineListener>();
        private final String marker = "END-" + UUID.randomUUID().toString();

        Interactive(Builder builder) {
            this.builder = builder;
        }

        final boolean open() {
            try {
                process = new ProcessBuilder(builder.shell).start();
                final Process running = process;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Builder.readLines(running.getInputStream(), new StreamGobbler.OnLineListener() {
                            @Override
                            public void onLine(String line) {
                                onStdoutLine(line);
                            }
                        });
                        int exit;
                        try {
                            exit = running.waitFor();
                        } catch (InterruptedException e) {
                            exit = -1;
                        }
                        while (true) {
                            OnCommandLineListener left;
                            synchronized (pending) {
                                left = pending.poll();
                            }
                            if (left == null) {
                                break;
                            }
                            left.onCommandResult(exit);
                        }
                    }
                }, "shell-stdout").start();
                if (builder.stderrListener != null || builder.wantStderr) {
                    final InputStream err = process.getErrorStream();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Builder.readLines(err, builder.stderrListener);
                        }
                    }, "shell-stderr").start();
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** Writes the commands; stdout lines and then the exit code go to the listener. */
        final void addCommand(String[] commands, int code, final OnCommandLineListener listener) {
            if (process == null) {
                listener.onCommandResult(-1);
                return;
            }
            synchronized (this) {
                synchronized (pending) {
                    pending.add(listener);
                }
                try {
                    OutputStream stdin = process.getOutputStream();
                    for (String command : commands) {
                        stdin.write((command + "\n").getBytes("UTF-8"));
                    }
                    stdin.write(("echo " + marker + " $?\n").getBytes("UTF-8"));
                    stdin.flush();
                } catch (IOException e) {
                    boolean removed;
                    synchronized (pending) {
                        removed = pending.removeLastOccurrence(listener);
                    }
                    if (removed) {
                        listener.onCommandResult(-1);
                    }
                }
            }
        }

        private void onStdoutLine(String line) {
            int at = line.indexOf(marker);
            OnCommandLineListener current;
            synchronized (pending) {
                current = pending.peek();
            }
            if (at < 0) {
                if (current != null) {
                    current.onLine(line);
                }
                return;
            }
            if (at > 0 && current != null) {
                current.onLine(line.substring(0, at));
            }
            synchronized (pending) {
                current = pending.poll();
            }
            int exit;
            try {
                exit = Integer.parseInt(line.substring(at + marker.length()).trim());
            } catch (NumberFormatException e) {
                exit = -1;
            }
            if (current != null) {
                current.onCommandResult(exit);
            }
        }

        final void close() {
            if (process != null) {
                process.destroy();
                process = null;
            }
        }
    }

    /**
     * Receives each stdout line of commands run in an interactive shell, then the exit code.
     */
    interface OnCommandLineListener {
        void onLine(String line);

        void onCommandResult(int exitCode);
    }

    /**
     * Told when an interactive shell has opened (exit code 0) or failed to open.
     */
    interface OnCommandResultListener {
        void onCommandResult(int exitCode, List<String> output);
    }

    /**
     * Commands through the normal shell ("sh").
     */
    static class SH {

        /** True when sh runs. */
        static boolean available() {
            return Builder.run("sh", new String[]{"echo -BOC-"}, null) != null;
        }

        /** Runs the commands in one sh session; stdout lines, or null when sh could not run. */
        static List<String> run(String[] commands) {
            return Builder.run("sh", commands, null);
        }
    }

    /**
     * Commands through the superuser shell ("su"), where the device has one.
     */
    static class SU {

        /** True when su runs and gives uid 0. */
        static boolean available() {
            List<String> out = Builder.run("su", new String[]{"id"}, null);
            if (out == null) {
                return false;
            }
            for (String line : out) {
                if (line.contains("uid=0")) {
                    return true;
                }
            }
            return false;
        }

        /** Version of su (-V: internal number, -v: display version), or null. */
        static String version(boolean internal) {
            List<String> out = Builder.run("su", new String[0], internal ? "-V" : "-v");
            return out == null || out.isEmpty() ? null : out.get(0);
        }

        static List<String> run(String[] commands) {
            return Builder.run("su", commands, null);
        }
    }
}
