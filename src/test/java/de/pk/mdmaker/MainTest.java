package de.pk.mdmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main in a child JVM, as a user runs it, and checks what it prints and writes.
 */
class MainTest {

    @TempDir
    Path dir;

    static class Run {
        int status;
        String out;
        String err;
    }

    /** Starts Main with the given arguments, feeds it the input and waits for it to end. */
    static Run run(String input, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"),
                "de.pk.mdmaker.Main"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        Run run = new Run();
        run.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        run.err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        run.status = process.waitFor();
        return run;
    }

    @Test
    void wrongArgumentCountsPrintUsageAndExitWithOne() throws Exception {
        for (String[] args : new String[][] {{}, {"a", "b", "c"}}) {
            Run run = run("", args);
            assertEquals(1, run.status);
            assertTrue(run.out.contains("Markdown Preview Tool " + System.getProperty("project.version")), run.out);
            assertTrue(run.out.contains("Usage:"), run.out);
        }
    }

    @Test
    void missingInputFileIsReportedAndNothingWritten() throws Exception {
        File input = dir.resolve("missing.md").toFile();
        Run run = run("", input.getAbsolutePath());
        assertEquals(0, run.status);
        assertTrue(run.err.contains("Could not find input file \"" + input.getAbsolutePath() + "\"."), run.err);
        assertFalse(Files.exists(dir.resolve("output.html")));
    }
}
