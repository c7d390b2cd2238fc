/*
 * Runs the guest programs of a classic session inside the root file system. A command is the value
 * of a .desktop Exec key ("wine <DOS path> [arguments]", one level of escaping left); spawn splits
 * it, puts the root file system's wine in place of "wine" and starts it under the x86_64 emulator
 * (box64, or FEX for the fex9 runtime) with exactly the session's environment. It is the spawner and
 * killer of WrathRTGuestSequence: spawn returns the pid of the started process (the shell that starts
 * it prints its own pid and then execs the emulator, so the pid stays the guest's), reports the exit
 * code once the process ends, and hands both output streams to WrathRTRuntimeFailure. stop() asks
 * wineserver to close the prefix and ends every process this component still runs.
 */
package com.caltania.xenvironment.components;

import com.caltania.core.EnvVars;
import com.caltania.wowmobile.WrathRTGuestSequence;
import com.caltania.wowmobile.WrathRTRuntimeFailure;
import com.caltania.xenvironment.EnvironmentComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

public class GuestProgramLauncherComponent extends EnvironmentComponent implements WrathRTGuestSequence.Spawner {
    private final File runner;
    private final File wineBinDir;
    private final File workingDir;
    private final EnvVars environment;
    private final Map<Integer, Process> processes = new ConcurrentHashMap<>();

    public GuestProgramLauncherComponent(File runner, File wineBinDir, File workingDir, EnvVars environment) {
        this.runner = runner;
        this.wineBinDir = wineBinDir;
        this.workingDir = workingDir;
        this.environment = environment;
    }

    @Override
    public void start() {
        // Nothing runs until a command is spawned.
    }

    @Override
    public int spawn(String command, IntConsumer onExit) {
        List<String> arguments = splitCommand(command);
        if (arguments.isEmpty()) return -1;
        if (arguments.get(0).equals("wine")) arguments.set(0, new File(wineBinDir, "wine").getPath());
        List<String> argv = new ArrayList<>();
        argv.add(shell());
        argv.add("-c");
        argv.add("echo $$; exec \"$@\"");
        argv.add("guest");
        argv.add(runner.getPath());
        argv.addAll(arguments);
        ProcessBuilder builder = guestProcess(argv);
        Process process;
        int pid;
        try {
            // The previous process's output readers go silent before this one's start.
            WrathRTRuntimeFailure.nextProcess();
            process = builder.start();
            pid = readPid(process.getInputStream());
        } catch (IOException error) {
            return -1;
        }
        if (pid <= 0) {
            process.destroy();
            return -1;
        }
        processes.put(pid, process);
        WrathRTRuntimeFailure.consume(process.getInputStream(), true);
        WrathRTRuntimeFailure.consume(process.getErrorStream(), true);
        Thread waiter = new Thread(() -> {
            int code;
            try {
                code = process.waitFor();
            } catch (InterruptedException interrupted) {
                return;
            }
            processes.remove(pid, process);
            onExit.accept(code);
        }, "GuestProgram " + pid);
        waiter.setDaemon(true);
        waiter.start();
        return pid;
    }

    /** The killer of WrathRTGuestSequence: ends one process started here. */
    public void kill(int pid) {
        Process process = processes.get(pid);
        if (process != null) process.destroy();
    }

    @Override
    public void stop() {
        File wineserver = new File(wineBinDir, "wineserver");
        if (wineserver.isFile()) {
            try {
                Process killer = guestProcess(Arrays.asList(runner.getPath(), wineserver.getPath(), "-k"))
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
                if (!killer.waitFor(3, TimeUnit.SECONDS)) killer.destroyForcibly();
            } catch (IOException ignored) {
                // The processes below are ended directly either way.
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        for (Process process : processes.values()) process.destroy();
        for (Process process : processes.values()) {
            try {
                if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
            } catch (InterruptedException interrupted) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        processes.clear();
    }

    /** A process in the working folder with exactly the session's environment. */
    private ProcessBuilder guestProcess(List<String> command) {
        ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir);
        builder.environment().clear();
        for (String name : environment) builder.environment().put(name, environment.get(name));
        return builder;
    }

    private static String shell() {
        return new File("/system/bin/sh").isFile() ? "/system/bin/sh" : "/bin/sh";
    }

    /** Reads the first output line, the pid that the starting shell printed. */
    private static int readPid(InputStream input) throws IOException {
        int pid = 0;
        int digits = 0;
        for (int value; (value = input.read()) != -1 && value != '\n'; ) {
            if (value < '0' || value > '9' || ++digits > 9) return -1;
            pid = pid * 10 + (value - '0');
        }
        return digits == 0 ? -1 : pid;
    }

    /**
     * Splits an Exec value into arguments: blanks separate them, a backslash keeps the next
     * character as it is, and double quotes group. "wine F:\\Program\ Files\\Wow.exe -x" gives
     * wine, F:\Program Files\Wow.exe and -x.
     */
    public static List<String> splitCommand(String command) {
        List<String> arguments = new ArrayList<>();
        if (command == null) return arguments;
        StringBuilder current = new StringBuilder();
        boolean inArgument = false, quoted = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\\' && i + 1 < command.length()) {
                current.append(command.charAt(++i));
                inArgument = true;
            } else if (c == '"') {
                quoted = !quoted;
                inArgument = true;
            } else if (!quoted && (c == ' ' || c == '\t')) {
                if (inArgument) arguments.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments;
    }
}
