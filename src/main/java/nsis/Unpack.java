/*
 * Joins the command-line arguments with single spaces into one directory path, lists the files in
 * it whose names end in ".pack", and writes each one back out as a jar beside it using the Commons
 * Compress Pack200 unpacker. listFiles calls accept once per entry to pick the files. A source
 * file is deleted only after its jar has been unpacked and closed without error.
 */
package nsis;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Unpacks all files in the directory given by the arguments that end in .pack
 */
public class Unpack implements FilenameFilter {
    public Unpack() {
    }

    public void run(String[] args) {
        Pack200.Unpacker unpacker = Pack200.newUnpacker();
        StringBuilder b = new StringBuilder();
        String sep = "";
        if (args == null) {
            return;
        }
        // Rebuilds a path that the shell split at spaces, e.g. args {"My", "Libs"} become "My
        // Libs".
        for (String s : args) {
            b.append(sep).append(s);
            sep = " ";
        }
        System.out.println("Unpacking >>" + b.toString() + "<<");
        try {
            File[] files = new File(b.toString()).listFiles(this);
            // listFiles returns null when the path is not a readable directory.
            if (files == null) {
                System.out.println("Error: cannot list " + b.toString());
                return;
            }
            for (File pack : files) {
                if (pack.exists()) {
                    String jar = pack.getPath();
                    // Cuts at the last ".pack", which ends the name, e.g. dir/lib.pack becomes
                    // dir/lib.jar.
                    jar = jar.substring(0, jar.lastIndexOf(".pack")) + ".jar";
                    // If the jar cannot be opened, the exception reaches the outer handler and
                    // ends the loop, so later files are skipped.
                    JarOutputStream jaros = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jar)));
                    try {
                        unpacker.unpack(pack, jaros);
                        jaros.close();
                        // Reached only if unpack and close both succeeded; on failure the .pack
                        // file stays in place.
                        pack.delete();
                        System.out.println("Unpacked: " + jar);
                    } catch (Exception e) {
                        System.out.println("Error: " + e.toString());
                        e.printStackTrace();
                    } finally {
                        // Closes the stream again so that a failed unpack still releases the file
                        // handle.
                        try {
                            jaros.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (IOException ex) {
            System.out.println("Error: " + ex.toString());
            ex.printStackTrace();
        }
    }

    public boolean accept(File dir, String name) {
        // The suffix test is case-sensitive, so "LIB.PACK" is not matched.
        return name.endsWith(".pack");
    }

    public static void main(String[] args) {
        new Unpack().run(args);
    }
}
