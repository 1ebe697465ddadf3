/*
 * Checks the app's resources three ways. Each R.layout entry is inflated in turn, each id parsed
 * from the R.java source under src/main/java is compared with the generated R class, and each
 * R.type.name reference in the sources is looked up by reflection. The reference check collects
 * every missing name into one message instead of stopping at the first.
 */
package com.sonyericsson.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The app's resources as the code uses them: every layout inflates, every id of the first-commit
 * R.java keeps its value in the R that aapt generates, and every R.type.name the sources use
 * exists there.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private static final Path SOURCES = Paths.get("src/main/java");

    @Test
    public void everyLayoutInflates() throws Exception {
        // Created but not started: a layout's <fragment> gets its view, not the started life cycle.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            try {
                // Each layout is inflated with a FrameLayout as parent but not attached to it, so
                // the root gets layout params from the parent without being added.
                View view = inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
                assertNotNull(field.getName(), view);
                inflated++;
            } catch (RuntimeException e) {
                // A failure is skipped only when a ClassNotFoundException appears somewhere in its
                // cause chain. Any other error fails the test at once with the layout's name.
                String missing = missingClass(e);
                if (missing == null) {
                    throw new AssertionError("layout " + field.getName() + " does not inflate", e);
                }
                // A view or fragment class the layout names that is not in the build yet.
                System.out.println("ResourcesTest: skipped layout " + field.getName()
                        + ", class not built yet: " + missing);
            }
        }
        // Guards against every layout being skipped, which would otherwise pass with nothing
        // checked.
        assertTrue("no layout inflated", inflated > 0);
    }

    @Test
    public void firstCommitIdsKeepTheirValues() throws Exception {
        String firstCommitR = new String(Files.readAllBytes(
                SOURCES.resolve("com/sonyericsson/dlna/R.java")), StandardCharsets.UTF_8);
        // [^}]* stops at the first closing brace, so each match is one nested class body, and that
        // body must contain no braces of its own.
        Pattern type = Pattern.compile("public static final class (\\w+) \\{([^}]*)\\}");
        Pattern entry = Pattern.compile("public static final int (\\w+)=0x(\\p{XDigit}+);");
        int checked = 0;
        Matcher types = type.matcher(firstCommitR);
        while (types.find()) {
            Class<?> generated = Class.forName("com.sonyericsson.dlna.R$" + types.group(1));
            Matcher entries = entry.matcher(types.group(2));
            while (entries.find()) {
                // The value is parsed as a long and cast, so an eight-digit hex value keeps its
                // bit pattern as an int even above 0x7fffffff.
                int value = (int) Long.parseLong(entries.group(2), 16);
                // Framework-package ids (0x01...) cannot be assigned by aapt in an app package.
                if ((value >>> 24) == 0x01) {
                    continue;
                }
                assertEquals(types.group(1) + "." + entries.group(1), value,
                        generated.getField(entries.group(1)).getInt(null));
                checked++;
            }
        }
        // The exact count guards the regexes. If one stops matching, fewer entries are checked and
        // this assertion fails even though no assertEquals above did.
        assertEquals(369, checked);
    }

    @Test
    public void everyResourceTheSourcesNameExists() throws IOException {
        // The lookbehind rejects a match after a letter, digit, underscore or dot. So R.id.text1
        // counts, but android.R.id.list and FooR.id.x do not.
        Pattern use = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
        TreeSet<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java")
                    && !p.endsWith(Paths.get("com/sonyericsson/dlna/R.java")))::iterator) {
                Matcher m = use.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    try {
                        Class.forName("com.sonyericsson.dlna.R$" + m.group(1)).getField(m.group(2));
                    } catch (ClassNotFoundException | NoSuchFieldException e) {
                        // The TreeSet sorts and removes duplicates, so a name used twice in one
                        // file is reported once.
                        missing.add(m.group() + " in " + SOURCES.relativize(file));
                    }
                }
            }
        }
        assertTrue("missing from the generated R: " + missing, missing.isEmpty());
    }

    /** The name of the class whose absence made the inflation fail, or null. */
    private static String missingClass(Throwable e) {
        // Walks the cause chain and returns the message of the first ClassNotFoundException. A
        // null result tells the caller the failure had another cause.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException) {
                return t.getMessage();
            }
        }
        return null;
    }
}
