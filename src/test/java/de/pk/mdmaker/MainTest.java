/*
 * Tests the command-line behaviour of Main end to end by starting it in a separate JVM through
 * run, writing answers to its standard input and checking its exit status, printed text and the
 * HTML file it leaves on disk. Every test shares the MARKDOWN sample, and all but the
 * argument-count test work inside the temporary directory dir.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main in a child JVM, as a user runs it, and checks what it prints and writes.
 */
class MainTest {

    /**
     * Carries inline HTML, a javascript: link and two tables with two and one body rows, so
     * escaping, link clearing and per-table row classes are all exercised.
     */
    private static final String MARKDOWN = "# Title <b>bold</b>\n\n[link](javascript:alert(1))\n\n"
            + "| a | b |\n|---|---|\n| 1 | 2 |\n| 3 | 4 |\n\n"
            + "| c |\n|---|\n| 5 |\n";

    @TempDir
    Path dir;

    static class Run {
        int status;
        String out;
        String err;
    }

    /** Starts Main with the given arguments, feeds it the input and waits for it to end. */
    static Run run(String input, String... args) throws IOException, InterruptedException {
        // Reuses the test JVM's own java binary and class path, so the child runs the same
        // compiled Main.
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"),
                "de.pk.mdmaker.Main"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        // Closing stdin signals end of input, which lets a prompt with no answer (the empty
        // string) reach end of stream instead of waiting.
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
        // No arguments and three arguments are both counts Main rejects; one and two are accepted
        // in the other tests.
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
        // A missing input is reported on stderr but still exits with status 0.
        assertEquals(0, run.status);
        assertTrue(run.err.contains("Could not find input file \"" + input.getAbsolutePath() + "\"."), run.err);
        // With one argument the output would be output.html beside the input, so its absence
        // proves nothing was written.
        assertFalse(Files.exists(dir.resolve("output.html")));
    }

    @Test
    void plainHtmlIsWrittenAfterAskingAgain() throws Exception {
        Path input = Files.writeString(dir.resolve("in.md"), MARKDOWN);
        Path output = dir.resolve("plain.html");
        Run run = run("maybe\nn\n", input.toString(), output.toString());
        assertEquals(0, run.status, run.err);
        // Splitting with limit -1 keeps trailing parts, so parts minus one counts prompts: "maybe"
        // is not accepted and triggers a second prompt, then "n" is.
        assertEquals(2, run.out.split("Do you want to preview your website\\? \\[Y/n]: ", -1).length - 1, run.out);
        assertTrue(run.out.contains("Plain HTML written to " + output), run.out);

        String html = Files.readString(output);
        assertFalse(html.contains("<html"), html);
        assertTrue(html.startsWith("<h1>Title &lt;b&gt;bold&lt;/b&gt;</h1>"), html);
        // The javascript: target ends up as an empty href.
        assertTrue(html.contains(" href=\"\">link</a>"), html);
        List<String> classes = new ArrayList<>();
        Matcher row = Pattern.compile("<tr class=\"([^\"]*)\">").matcher(html);
        while (row.find()) {
            classes.add(row.group(1));
        }
        // Row classes restart per table: the first table gives header, row 1, row 2 as tr-odd, odd
        // tr-even, tr-odd; the second gives tr-odd, odd tr-even.
        assertEquals(List.of("tr-odd", "odd tr-even", "tr-odd", "tr-odd", "odd tr-even"), classes);
    }

    @Test
    void previewPageIsWrittenBesideTheInput() throws Exception {
        Path input = Files.writeString(dir.resolve("in.md"), MARKDOWN);
        // Enter, and the end of the input with no answer, both take the default.
        for (String answer : new String[] {"\n", ""}) {
            // Deleting first ensures the second answer's check reads a freshly written file.
            Files.deleteIfExists(dir.resolve("output.html"));
            Run run = run(answer, input.toString());
            assertEquals(0, run.status, run.err);

            String html = Files.readString(dir.resolve("output.html"));
            assertTrue(html.startsWith("<!DOCTYPE html>"), html);
            String body = html.substring(html.indexOf("<body>"), html.indexOf("</body>"));
            assertTrue(body.contains("<h1>Title &lt;b&gt;bold&lt;/b&gt;</h1>"), html);
            assertTrue(body.contains("<td>5</td>"), html);
        }
    }
}
