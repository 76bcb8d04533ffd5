package org.openstreetmap.josm.plugins.osmainnet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * This utility extracts files and directories of a standard TAR .tar file
 */

public class UnTar {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Extract .tar.gz files
     *
     * @param pathAndFilename
     * @param pathForOutput
     * @throws OSMAIException
     */

    public final static void extractTarGZFile(
            final String pathAndFilename,
            final String pathForOutput)
            throws OSMAIException {

        final File inFile;
        final InputStream in;

        try {
            inFile = new File(pathAndFilename);
            in = new FileInputStream(inFile);
            try {
                extractTarGZStream(in, pathForOutput);
            } catch (IOException exception) {
                throw new OSMAIException(exception.getMessage());
            }
        } catch (final FileNotFoundException exception) {
            System.out.println("File: " + pathAndFilename + " not found");
            throw new OSMAIException(exception.getMessage());
        }
    }

    /**
     * Extract .tar files
     *
     * @param pathAndFilename
     * @param pathForOutput
     */
    public final static void extractTarFile(
            final String pathAndFilename,
            final String pathForOutput)
            throws OSMAIException {

        System.out.println(
                String.format(
                        "in extractTarFile(%s, %s)",
                        pathAndFilename,
                        pathForOutput));

        final File inFile;
        final InputStream in;

        try {
            inFile = new File(pathAndFilename);
            in = new FileInputStream(inFile);
            try {
                extractTarStream(in, pathForOutput);
            } catch (IOException ioex) {
                throw new OSMAIException(ioex.getMessage());
            }
        } catch (final FileNotFoundException exception) {
            System.out.println("File: " + pathAndFilename + " not found");
            throw new OSMAIException(exception.getMessage());
        }
        System.out.println(
                String.format(
                        "leaving extractTarFile(%s, %s)",
                        pathAndFilename,
                        pathForOutput));
    }


    /**
     * Extract .tar.gz stuff from an InputStream, write to pathForOutput
     *
     * @param in
     * @param pathForOutput
     * @throws IOException
     */
    static final void extractTarGZStream(final InputStream in,
                                         final String pathForOutput)
            throws IOException {

        // get the TAR .tar contents of the GZipped file
        try (in;
             GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(in);
             TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);
        ) {
            TarArchiveEntry entry;
            while( ( entry = ( TarArchiveEntry )tarIn.getNextEntry() ) != null ) {
                if (entry.isDirectory()) {
                    /**
                     If the TAR file was created with a directory, tell
                     * the new process to use that directory too
                     */
                    final File fil = entryFile(pathForOutput, entry.getName());
                    final boolean created = fil.mkdirs();
                    if (!created) {
                        System.out.printf(
                                "Unable to create directory '%s', " +
                                        "during extraction of " +
                                        "archive contents.\n",
                                fil.getPath());
                    }
                } else {
                    /**
                     * a file entry: create the file under pathForOutput
                     */
                    final File dummyFile = entryFile(pathForOutput, entry.getName());
                    dummyFile.getParentFile().mkdirs(); // an entry's folder may have no entry of its own
                    final byte[] data = new byte[ BUFFER_SIZE ];
                    final FileOutputStream fos = new FileOutputStream(dummyFile.toString(),
                            false);

                    /**
                     * copy the file entry from the open .tar file we are
                     * reading from, down to the newly created file for
                     * it on the filestore
                     */
                    try (final BufferedOutputStream dest =
                                 new BufferedOutputStream( fos,
                                         BUFFER_SIZE );) {
                        int count;
                        while( ( count = tarIn.read( data,
                                0,
                                BUFFER_SIZE ) ) != -1 ) {
                            dest.write( data,
                                    0,
                                    count );
                        }
                    };
                }
            }
            System.out.println(".tar.gz extracted successfully!");
        };
    }

    /**
     * Extract .tar files from an InputStream, write to pathForOutput
     *
     * @param in
     * @param pathForOutput
     * @throws IOException
     */
    static final void extractTarStream(final InputStream in,
                                         final String pathForOutput)
            throws IOException {

        // get the TAR stream contents of the file (no GZip)
        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(in);) {
            TarArchiveEntry entry;
            while( ( entry = ( TarArchiveEntry )tarIn.getNextEntry() ) != null ) {
                if (entry.isDirectory()) {
                    /**
                     If the TAR file was created with a directory, tell
                     * the new process to use that directory too
                     */
                    final File fil = entryFile(pathForOutput, entry.getName());
                    final boolean created = fil.mkdirs();
                    if (!created) {
                        System.out.printf(
                                "Unable to create directory '%s', " +
                                        "during extraction of " +
                                        "archive contents.\n",
                                fil.getPath());
                    }
                } else {
                    /**
                     * a file entry: create the file under pathForOutput
                     */
                    final File dummyFile = entryFile(pathForOutput, entry.getName());
                    dummyFile.getParentFile().mkdirs(); // an entry's folder may have no entry of its own
                    final byte[] data = new byte[ BUFFER_SIZE ];
                    final FileOutputStream fos = new FileOutputStream(dummyFile.toString(),
                            false);

                    /**
                     * copy the file entry from the open .tar file we are
                     * reading from, down to the newly created file for
                     * it on the filestore
                     */
                    try (final BufferedOutputStream dest =
                                 new BufferedOutputStream( fos,
                                         BUFFER_SIZE );) {
                        int count;
                        while( ( count = tarIn.read( data,
                                0,
                                BUFFER_SIZE ) ) != -1 ) {
                            dest.write( data,
                                    0,
                                    count );
                        }
                    };
                }
            }
            System.out.println(".tar extracted successfully!");
        };
    }

    private static File entryFile(final String pathForOutput,
                                  final String name)
            throws IOException {
        final File base = (pathForOutput == null
                ? new File("") : new File(pathForOutput)).getCanonicalFile();
        final File fil = new File(pathForOutput, name);
        if (!fil.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException(
                    "Archive entry is outside of the output directory: " + name);
        }
        return fil;
    }
}
