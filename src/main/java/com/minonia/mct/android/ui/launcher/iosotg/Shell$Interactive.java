package com.minonia.mct.android.ui.launcher.iosotg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * A shell program kept open: commands are written to it, its stdout lines go to the command's
 * line listener and its stderr lines to the builder's listener; each batch ends with its exit code.
 */
class Shell$Interactive {

    private final Shell$Builder builder;
    private Process process;
    private final ArrayDeque<Shell$OnCommandLineListener> pending = new ArrayDeque<Shell$OnCommandLineListener>();
    private final String marker = "END-" + UUID.randomUUID().toString();

    Shell$Interactive(Shell$Builder builder) {
        this.builder = builder;
    }

    final boolean open() {
        try {
            process = new ProcessBuilder(builder.shell).start();
            final Process running = process;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Shell$Builder.readLines(running.getInputStream(), new StreamGobbler$OnLineListener() {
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
                        Shell$OnCommandLineListener left;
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
    final void addCommand(String[] commands, int code, final Shell$OnCommandLineListener listener) {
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
        Shell$OnCommandLineListener current;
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
