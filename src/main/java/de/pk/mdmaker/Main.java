/*
 * Converts one Markdown file to an HTML page and can open it in the desktop browser. The flow runs
 * in a fixed order: read the version from a classpath properties file, check the arguments, and
 * work out the output path. Then parse and render the Markdown with table support, ask whether to
 * preview, and pour the HTML into the matching classpath template. Parsing happens before the
 * prompt, so a read or parse failure is reported without asking anything.
 */
package de.pk.mdmaker;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class Main {

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        properties.load(Main.class.getClassLoader().getResourceAsStream("app.properties"));
        System.out.println();
        System.out.printf("Markdown Preview Tool %s\n", properties.getProperty("app_version"));
        System.out.println("Copyright (c) 2020, mdtool.example");
        // Only one or two arguments are accepted; zero or three or more print usage and exit with
        // status 1.
        if (args.length == 0 || args.length > 2) {
            System.out.println();
            System.out.println("Usage:");
            System.out.println("\t input_file_path [output_file_path]");
            System.out.println("Paths must be absolute.");
            System.out.println();
            System.out.println("This tool uses commonmark-java. Copyright (c) 2015-2020, Atlassian Pty Ltd");
            System.out.println("github.com/atlassian/commonmark-java");
            System.out.println();
            System.exit(1);
        }

        File inputFile = new File(args[0]);
        if (!inputFile.exists()) {
            System.err.println("Could not find input file \"" + args[0] + "\".");
            // A missing input file ends the program here without writing any output.
            return;
        }
        String outputFile;
        if (args.length > 1) {
            outputFile = args[1];
        } else {
            // The default output sits beside the input, for example /docs/readme.md gives
            // /docs/output.html; FileWriter overwrites any existing file of that name.
            outputFile = Paths.get(inputFile.getAbsoluteFile().getParent(), "output.html").toAbsolutePath().toString();
        }

        try {
            System.out.println();
            System.out.format("Input file: %s\n", inputFile);
            String html = parseFile(inputFile.getAbsolutePath());

            if (askYesNo("Do you want to preview your website?")) {
                writeFile(html, outputFile, true);
                // When browsing is unsupported, the preview file is still written but nothing is
                // opened and no path is printed.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(Path.of(outputFile).normalize().toUri());
                }
            } else {
                writeFile(html, outputFile, false);
                System.out.format("Plain HTML written to %s\n", outputFile);
            }
        } catch (IOException e) {
            // Catches IOExceptions from reading, rendering, writing the template and launching the
            // browser alike.
            System.err.format("Could not parse %s: %s\n", inputFile.getAbsolutePath(), e);
        }
    }



    /**
     * Asks until the answer is y or n, ignoring case and surrounding spaces; an empty answer, or
     * the end of the input, counts as yes.
     */
    private static boolean askYesNo(String prompt) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print(prompt + " [Y/n]: ");
            try {
                String yesNo = Objects.toString(reader.readLine(), "").trim().toLowerCase();
                if (yesNo.equals("y") || yesNo.isBlank()) {
                    return true;
                } else if (yesNo.equals("n")) {
                    return false;
                }
            } catch (IOException e) {
                // A read error prints the stack trace and the loop prompts again.
                e.printStackTrace();
            }
        }
    }

    private static void writeFile(String document, String outputFile, boolean preview) throws IOException {
        String line;
        // The leading slash makes Class.getResourceAsStream resolve the template from the
        // classpath root, not from this package.
        String template = preview ? "/preview.html" : "/default.html";
        InputStream res = Main.class.getResourceAsStream(template);
        try (FileWriter fileWriter = new FileWriter(outputFile);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(res))) {
            // Copy the template, inserting the rendered document at the $DATA$ placeholder
            while ((line = bufferedReader.readLine()) != null) {
                // Every $DATA$ on every template line is replaced with the whole rendered
                // document, which may itself span many lines.
                if (line.contains("$DATA$")) {
                    line = line.replace("$DATA$", document);
                }
                // Each line is written with a "\n" ending, whatever line ending the template used.
                fileWriter.write(line + "\n");
            }
        }
    }

    private static String parseFile(String inputFile) throws IOException {
        // The same extension list goes to both parser and renderer, so tables are parsed into
        // nodes and also rendered as HTML tables.
        List<Extension> extensions = Collections.singletonList(TablesExtension.create());
        Parser parser = Parser.builder().extensions(extensions).build();
        // The factory builds a fresh attribute provider for each render context, so
        // row-alternation state does not carry between renders.
        HtmlRenderer renderer = HtmlRenderer.builder()
                .extensions(extensions)
                .attributeProviderFactory(context -> new Typo3AttributeProvider())
                .escapeHtml(true)
                .sanitizeUrls(true)
                .build();

        try (FileReader reader = new FileReader(inputFile)) {
            Node document = parser.parseReader(reader);
            return renderer.render(document);
        }
    }
}
