/*
 * Tests a command-line unpacker by building real Pack200 files from one-entry jars, running
 * Unpack.main on a directory path and capturing what it prints. The pack helper builds fixtures,
 * run redirects standard output, and assertJar checks each resulting jar. One test checks that
 * every .pack in a directory becomes a jar beside it, that the pack is deleted and other files are
 * kept. The other checks that failures are reported and a broken pack is left in place.
 */
package nsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnpackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes dir/name.pack, packed from a jar holding the one entry given. */
    private File pack(File dir, String name, String entry, String text) throws Exception {
        // The jar is only an intermediate in the temporary root, so the target directory receives
        // just the .pack file.
        File jar = tmp.newFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(text.getBytes());
        }
        File pack = new File(dir, name + ".pack");
        try (FileOutputStream out = new FileOutputStream(pack)) {
            Pack200.newPacker().pack(new JarFile(jar), out);
        }
        return pack;
    }

    /** Asserts that the jar holds just the one entry, with that text. */
    private void assertJar(File jar, String entry, String text) throws Exception {
        try (JarFile in = new JarFile(jar)) {
            assertEquals(1, in.size());
            assertEquals(text, new String(in.getInputStream(in.getEntry(entry)).readAllBytes()));
        }
    }

    /** Runs the program as a user does and returns what it printed. */
    private String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints has reached the buffer before it is read.
        System.setOut(new PrintStream(b, true));
        try {
            Unpack.main(args);
        } finally {
            // Restoring in finally keeps a failing main from leaving later tests writing into this
            // buffer.
            System.setOut(old);
        }
        return b.toString();
    }

    @Test
    public void unpacksEachPackBesideItAndDeletesIt() throws Exception {
        // The directory's name holds ".pack", and a space that splits it into two arguments.
        File dir = tmp.newFolder("my libs.packed");
        File a = pack(dir, "a", "a.txt", "alpha");
        File b = pack(dir, "b", "b/b.txt", "beta");
        File other = new File(dir, "notes.txt");
        Files.writeString(other.toPath(), "keep");
        // The path goes in as two arguments, so the asserts pass only if Unpack treats them as one
        // path.
        String out = run(dir.getPath().split(" "));
        assertTrue(out, out.contains("Unpacked: " + new File(dir, "a.jar")));
        assertJar(new File(dir, "a.jar"), "a.txt", "alpha");
        assertJar(new File(dir, "b.jar"), "b/b.txt", "beta");
        assertFalse(a.exists() || b.exists());
        assertEquals("keep", Files.readString(other.toPath()));
    }

    @Test
    public void reportsWhatItCannotUnpack() throws Exception {
        File file = tmp.newFile("plain.pack");
        // A path naming a file rather than a directory must produce the listing error.
        assertTrue(run(file.getPath()).contains("Error: cannot list " + file));

        // A pack cut short is kept, and the good one beside it still unpacks.
        File dir = tmp.newFolder();
        File good = pack(dir, "good", "g.txt", "good");
        File bad = pack(dir, "bad", "x.txt", "bad");
        byte[] bytes = Files.readAllBytes(bad.toPath());
        // Halving the bytes, for example 200 down to 100, leaves a pack that cannot be read to the
        // end.
        Files.write(bad.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        String out = run(dir.getPath());
        assertTrue(out, out.contains("Error: "));
        assertTrue(bad.exists());
        // The good pack is still unpacked and deleted, so one failure does not stop the rest of
        // the directory.
        assertFalse(good.exists());
        assertJar(new File(dir, "good.jar"), "g.txt", "good");
    }
}
