/*
 * Asks the user in a yes/no dialog before copying a URL to a local file, and turns a refusal or a
 * failed copy into its own checked exception. tests() runs one live download of a fixed archive
 * and prints how many of its checks passed.
 */
package org.openstreetmap.josm.plugins.osmai;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/**
 * Managing the downloading of the tar file (and installing it in the user's file system) 
 */
public class DownloadTar
{



	/**
	 * Blocks in a modal dialog until it is answered; only Yes downloads, through Commons IO, which
	 * creates missing parent folders and overwrites an existing file.
	 */
	public static void downloadFile(final URL url, final File toFile)
	throws DownloadFailedException, UserDeniedPermissionException {


		// first request user permission by popping up a window
		final int reply = JOptionPane.showConfirmDialog ( null, 
				String.format ("%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s",
						"Need to download .osm files in compressed form.",
						"URL of the file to download is:",
						url,
						"The file will be saved in your folder:",
						toFile,
						"compressed file size is typically < 3MB.",
						"Only .osm files around your center tile will be decompressed.",
						"OK to proceed?"
						),
				"Request permission to download",
				JOptionPane.YES_NO_OPTION
				);
		
		// No, or closing the dialog, returns some other value and ends in
		// UserDeniedPermissionException.
		if (reply == JOptionPane.YES_OPTION)
		{
			try {
			// timeout = 10 seconds
			final int connectionTimeout = 10000;
			final int readTimeout = 10000;
			// If either timeout expires, an IOException is raised and caught below.
			FileUtils.copyURLToFile (url, toFile, connectionTimeout, readTimeout);
			} catch (IOException ioException) {
				// a partial file would later pass for the whole archive
				FileUtils.deleteQuietly (toFile);
				// Only the IOException's message is carried over to the new exception.
				throw new DownloadFailedException(ioException.getMessage());
			}

			// This is reached only after a complete copy, because any failure has already thrown.
			System.out.println (String.format ("\nDownloaded .tar file from:\n%s\nto:\n%s\n",
					url.toString(),toFile.getAbsolutePath()));
		}
		else
		{
			throw new UserDeniedPermissionException("User denied permission.");
		}
	}

	/**
	 * testing in this class
	 */
	public static void tests () {
		System.out.println("\nIn DownloadTar::tests\n");

		int numTestsPassed = 0;
		final int numTests = 1;

		try {
			final URL url = new URL("https://raw.githubusercontent.com/osmai/unmapped/master/ZOOM_18/01/82/49/43.tar");
			// The name is relative, so the file lands in the current working folder.
			final File file = new File ("bob.tar");
			// Needs a user at the dialog; a No or a failed download leaves the passed count at 0.
			DownloadTar.downloadFile (url, file);
			++numTestsPassed;
		} catch (DownloadFailedException | UserDeniedPermissionException e) {
			System.out.println("Failed to download file 43.tar");
		} catch (MalformedURLException e) {
			System.out.println("MalformedURLException thrown - should not occur.");
		}

		System.out.println(String.format("\n%d tests passed out of %d", numTestsPassed, numTests));

		System.out.println("\nLeaving DownloadTar::tests\n");
		return;
	}

}
