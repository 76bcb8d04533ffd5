package org.openstreetmap.josm.plugins.osmai;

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
 * This class extracts the contents of .tar.gz and .tar files
 * stored on the disc somewhere
 */



public class UnTar {


    private static final int BUFFER_SIZE = 4096;

	/**
	 * the file that an archive entry is written to, which has to lie within pathForOutput
	 */
	private static File entryFile (final String pathForOutput, final String entryName) throws IOException {
		final File base = new File(pathForOutput, "").getCanonicalFile();
		final File fil = new File(pathForOutput, entryName);
		if (!fil.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException ("Archive entry outside of the output folder: " + entryName);
		}
		return fil;
	}




	/**
	 * given the full path and filename of a .tar.gz file then untar and unzip
	 * this will use pathForOutput as a starting place
	 * to create more paths and files and it requires
	 * write permissions for this process
	 * on the user's system
	 * 
	 * @param pathAndFilename
	 * @param pathForOutput the path/folder within which you expect it to extract a ".osm" file
	 * @throws OSMAIException 
	 */
	public final static void extractTarGZFile (final String pathAndFilename, final String pathForOutput)
	throws OSMAIException {

		try {
		    File inFile = new File(pathAndFilename);
		    InputStream theInputStream = new FileInputStream (inFile);
		    try {
				extractTarGZStream (theInputStream, pathForOutput);
			} catch (IOException e) {
				throw new OSMAIException (e.getMessage());
			}
		} catch (FileNotFoundException e) {
		    System.out.println( "File: " + pathAndFilename + " not found");
			throw new OSMAIException (e.getMessage());
		}
	}


	/**
	 * given the full path and filename of a .tar file then untar
	 * this will use pathForOutput as a starting place
	 * to create more paths and files and it requires
	 * write permissions for this process
	 * on the user's system
	 * 
	 * @param pathAndFilename
	 * @param pathForOutput the path/folder within which you expect it to extract a ".osm" file
	 * @throws OSMAIException 
	 */
	public final static void extractTarFile (final String pathAndFilename, final String pathForOutput)
	throws OSMAIException {

		System.out.println (String.format ("in extractTarFile(%s, %s)", pathAndFilename, pathForOutput));
		
		try {
		    File inFile = new File(pathAndFilename);
		    InputStream theInputStream = new FileInputStream (inFile);
		    try {
				extractTarStream (theInputStream, pathForOutput);
			} catch (IOException e) {
				throw new OSMAIException (e.getMessage());
			}
		} catch (FileNotFoundException e) {
		    System.out.println( "File: " + pathAndFilename + " not found");
			throw new OSMAIException (e.getMessage());
		}

		System.out.println (String.format ("leaving extractTarFile(%s, %s)", pathAndFilename, pathForOutput));
	}
	
  /* This does not handle symbolic links or file permissions. */
  final static void extractTarGZStream (final InputStream in, final String pathForOutput) throws IOException {
    try (in; final GzipCompressorInputStream gzipIn = new GzipCompressorInputStream (in);
         final TarArchiveInputStream tarIn = new TarArchiveInputStream (gzipIn)) {
      TarArchiveEntry entry = null;
      while ((entry = (TarArchiveEntry)tarIn.getNextEntry()) != null) {
        if (entry.isDirectory()) {
        	final File fil = entryFile(pathForOutput, entry.getName());
            boolean created = fil.mkdirs();
            if (!created) {
                System.out.printf ("Unable to create directory '%s', during extraction of archive contents.\n",
                		fil.getAbsolutePath());
            }
        }

        else {
            final File dummyFile = entryFile(pathForOutput, entry.getName());
            dummyFile.getParentFile().mkdirs(); // an entry's folder may have no entry of its own

            int count;
            byte data[] = new byte[BUFFER_SIZE];
            FileOutputStream fos = new FileOutputStream(dummyFile.toString(), false);
            try (BufferedOutputStream dest = new BufferedOutputStream (fos, BUFFER_SIZE)) {
              while ((count = tarIn.read (data, 0, BUFFER_SIZE)) != -1) {
                dest.write(data, 0, count);
              }
            }
          }
      }
      System.out.println (".tar.gz extracted successfully!");
    }
  }


  /* This does not handle symbolic links or file permissions. */
  final static void extractTarStream (final InputStream in, final String pathForOutput) throws IOException {
    try (final TarArchiveInputStream tarIn = new TarArchiveInputStream (in)) {
      TarArchiveEntry entry = null;
      while ((entry = (TarArchiveEntry)tarIn.getNextEntry()) != null) {
        if (entry.isDirectory()) {
        	final File fil = entryFile(pathForOutput, entry.getName());
            boolean created = fil.mkdirs();
            if (!created) {
                System.out.printf ("Unable to create directory '%s', during extraction of archive contents.\n",
                		fil.getAbsolutePath());
            }
        }

        else {
            final File dummyFile = entryFile(pathForOutput, entry.getName());
            dummyFile.getParentFile().mkdirs(); // an entry's folder may have no entry of its own

            int count;
            byte data[] = new byte[BUFFER_SIZE];
            FileOutputStream fos = new FileOutputStream(dummyFile.toString(), false);
            try (BufferedOutputStream dest = new BufferedOutputStream (fos, BUFFER_SIZE)) {
              while ((count = tarIn.read (data, 0, BUFFER_SIZE)) != -1) {
                dest.write(data, 0, count);
              }
            }
        }
      }
      System.out.println (".tar extracted successfully!");
    }
  }







	public static void tests () {
		System.out.println("\nIn UnTar::tests\n");

		int numTestsPassed = 0;
		final int numTests = 2;


 		try {
 			extractTarGZFile("73.tar.gz",".");
			++numTestsPassed;
 		} catch (OSMAIException e) {
			System.out.println("Failed to extract file 73.tar.gz");
 		}
 		

 		try {
 			extractTarFile("99.tar",".");
			++numTestsPassed;
 		} catch (OSMAIException e) {
			System.out.println("Failed to extact file 99.tar");
 		}
 		

		System.out.println(String.format("\n%d tests passed out of %d", numTestsPassed, numTests));

		System.out.println("\nLeaving UnTar::tests\n");
		return;
	}
}
