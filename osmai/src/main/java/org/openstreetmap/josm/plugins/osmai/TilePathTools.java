package org.openstreetmap.josm.plugins.osmai;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.openstreetmap.josm.spi.preferences.Config;

/**
 * Static tools for converting {x, y, zoom} info into data on the tile - getting the filename stored on the local disc hard drive etc
 * as well as getting the URL of a tile where it would need to be downloaded
 * as well as downloading & decompressing tar.gz/tar files
 */
public class TilePathTools {



	public final static String getTileFile(final String prefPath,
			final int zoom, final int x, final int y,
			final String prefString,
			final String suffString,
			final String extString) throws DataMissingException, OSMAIException {
		
		File fil = getTileFileHelper (prefPath, zoom, x, y,
				prefString,
				suffString,
				extString);
		
		return fil.getAbsolutePath();
		
	}

	/**
	 * if the file does not exist locally then it is extracted from its archive,
	 * which is downloaded from the server first if needed (after asking the user)
	 */
	public final static File getTileFileHelper (final String prefPath,
			final int zoom, final int x, final int y,
			final String prefString,
			final String suffString,
			final String extString)
	throws DataMissingException, OSMAIException {


		final String pathAndFilename = getFullFilename (prefPath, zoom, x, y,
				prefString,
				suffString,
				extString);

		System.out.println (String.format ("trying to get File : %s", pathAndFilename));

		File fil = new File(pathAndFilename);
		if (fil.isFile()) {
			System.out.println (String.format ("got File : %s", pathAndFilename));
			return fil;
		}

		// if we get here the desired file does not exist
		File dir = fil.getParentFile();
		if (dir.isDirectory()) {
			// the directory exists, so the archive was already extracted and does not contain the file
			throw new FileMissingException("tile file does not exist, sorry");
		}

		// the directory does not exist yet - extract the .osm files from the archive (downloading it if needed)
		extractFromTarGz (prefPath, zoom, x, y);
		
		File fil2 = new File(pathAndFilename);

		if (fil2.isFile()) {
			System.out.println (String.format ("got File : %s", pathAndFilename));
			return fil2;
		} else {
			throw new FileMissingException("tile file does not exist, sorry");
		}
	}

	private final static void extractFromTarGz (final String prefPath, final int zoom, final int x, final int y)
	throws DataMissingException, OSMAIException {
		final String pathAndFilename = getTarGzFullFilename (prefPath, zoom, x, y);
		File fil = new File (pathAndFilename);
		if (fil.isFile()) {
			// the tar.gz file is already on disc
		} else {
			// so the tar.gz file did not exist - get it..
			getTarGz (prefPath, zoom, x, y);
			File fil2 = new File(pathAndFilename);
			if (fil2.isFile()) {
				// do nothing, the tar.gz file will be processed in the "extractTarGZFile" (below)
			} else {
				throw new TarGzFileMissingException(String.format ("did not get: %s", pathAndFilename));
			}
		}
		UnTar.extractTarGZFile (pathAndFilename, fil.getParent());
	}

	/**
	 * makes sure the .tar file is on disc (downloading it if needed) and extracts it
	 * 
	 * @param prefPath
	 * @param zoom
	 * @param x
	 * @param y
	 * @throws OSMAIException 
	 */
	private final static void getTarGz (final String prefPath, final int zoom, final int x, final int y)
	throws DataMissingException, OSMAIException {
		final String pathAndFilename = getTarFullFilename (prefPath, zoom, x, y);
		File fil = new File (pathAndFilename);
		if (fil.isFile()) {
			// the tar file is already on disc
		} else {
			// so the tar file did not exist - get it..
			getTar (prefPath, zoom, x, y);
			File fil2 = new File(pathAndFilename);
			if (fil2.isFile()) {
				// do nothing, the tar file will be processed in the "extractTarFile" (below)
			} else {
				throw new TarFileMissingException(String.format ("did not get: %s", pathAndFilename));
			}
		}
		UnTar.extractTarFile (pathAndFilename, fil.getParent());
	}

	/**
	 * creates the directory for the .tar file if needed and downloads the .tar file
	 * 
	 * @param prefPath
	 * @param zoom
	 * @param x
	 * @param y
	 * @throws UserDeniedPermissionException 
	 * @throws DownloadFailedException 
	 */
	private final static void getTar (final String prefPath, final int zoom, final int x, final int y)
	throws DownloadFailedException, UserDeniedPermissionException {
		final String pathAndFilename = getTarFullFilename (prefPath, zoom, x, y);
		final File fil = new File (pathAndFilename);
		final File dir = fil.getParentFile();
		if (dir.isDirectory()) {
			// directory already there
		} else {
			// assume the user has permission to write to the file system
			System.out.println (String.format ("making directory : %s", dir.getAbsolutePath()));
			dir.mkdirs();
		}
		downloadTarFile (prefPath, zoom, x, y);
	}

	private static void downloadTarFile (final String prefPath, final int zoom, final int x, final int y)
	throws DownloadFailedException, UserDeniedPermissionException {
		final String to = getTarFullFilename (prefPath, zoom, x, y);
		final File toFile = new File(to);
		final URL url = getTarURL (zoom, x, y);
		DownloadTar.downloadFile (url, toFile);
	}

	/**
	 * example url:
	 * https://raw.githubusercontent.com/osmai/unmapped/master/ZOOM_18/01/82/49/43.tar
	 * 
	 * @param zoom
	 * @param x
	 * @param y
	 * @return the URL of the .tar file
	 * @throws DownloadFailedException if the URL cannot be constructed
	 */
	private final static URL getTarURL (final int zoom, final int x, final int y)
	throws DownloadFailedException {

		String urlBase = Config.getPref().get("osmai.url", "https://raw.githubusercontent.com");
		urlBase += "/osmai";
		urlBase += "/unmapped";
		urlBase += "/master";
		
		final String zoomString = "ZOOM_" + Integer.toString(zoom);
		
		// each directory name pairs the y digit and the x digit of the same decimal place,
		// starting at the hundred-thousands place
		
		final String y1 = Integer.toString(y/100000%10);
		final String x1 = Integer.toString(x/100000%10);
		final String d1 = y1 + x1;
		
		final String y2 = Integer.toString(y/10000%10);
		final String x2 = Integer.toString(x/10000%10);
		final String d2 = y2 + x2;

		final String y3 = Integer.toString(y/1000%10);
		final String x3 = Integer.toString(x/1000%10);
		final String d3 = y3 + x3;
		
		final String y4 = Integer.toString(y/100%10);
		final String x4 = Integer.toString(x/100%10);
		final String d4 = y4 + x4;

		final String filename = d4 + ".tar";

		String urlString = urlBase;
		urlString += "/" + zoomString;
		urlString += "/" + d1;
		urlString += "/" + d2;
		urlString += "/" + d3;
		urlString += "/" + filename;

		System.out.println (String.format ("urlString: %s", urlString));
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			throw new DownloadFailedException("MalformedURLException");
		}
	}

	/**
	 * gets the full path and filename of a tar file
	 */
	private final static String getTarFullFilename (final String prefPath, final int zoom, final int x, final int y) {
		final String zoomString = "ZOOM_" + Integer.toString(zoom);

		final String y1 = Integer.toString(y/100000%10);
		final String x1 = Integer.toString(x/100000%10);
		final String d1 = y1 + x1;
		
		final String y2 = Integer.toString(y/10000%10);
		final String x2 = Integer.toString(x/10000%10);
		final String d2 = y2 + x2;

		final String y3 = Integer.toString(y/1000%10);
		final String x3 = Integer.toString(x/1000%10);
		final String d3 = y3 + x3;
		
		final String y4 = Integer.toString(y/100%10);
		final String x4 = Integer.toString(x/100%10);
		final String d4 = y4 + x4;

		final Path fullPath = Paths.get (prefPath,
				zoomString, d1, d2, d3);
		
		final String filename = d4 + ".tar";
		
		final File fil = new File(fullPath.toString(), filename);
		
		return fil.getAbsolutePath();
	}

	/**
	 * gets the full path and filename of a tar.gz file
	 */
	private final static String getTarGzFullFilename (final String prefPath, final int zoom, final int x, final int y) {
		final String zoomString = "ZOOM_" + Integer.toString(zoom);

		final String y1 = Integer.toString(y/100000%10);
		final String x1 = Integer.toString(x/100000%10);
		final String d1 = y1 + x1;
		
		final String y2 = Integer.toString(y/10000%10);
		final String x2 = Integer.toString(x/10000%10);
		final String d2 = y2 + x2;

		final String y3 = Integer.toString(y/1000%10);
		final String x3 = Integer.toString(x/1000%10);
		final String d3 = y3 + x3;
		
		final String y4 = Integer.toString(y/100%10);
		final String x4 = Integer.toString(x/100%10);
		final String d4 = y4 + x4;
		
		final String y5 = Integer.toString(y/10%10);
		final String x5 = Integer.toString(x/10%10);
		final String d5 = y5 + x5;

		final Path fullPath = Paths.get (prefPath,
				zoomString, d1, d2, d3, d4);
		
		final String filename = d5 + ".tar.gz";
		
		final File fil = new File(fullPath.toString(), filename);
		
		return fil.getAbsolutePath();
	}

	private final static String getFullFilename (final String prefPath,
			final int zoom, final int x, final int y,
			final String prefString,
			final String suffString,
			final String extString) {
		
		final String zoomString = "ZOOM_" + Integer.toString(zoom);

		final String y1 = Integer.toString(y/100000%10);
		final String x1 = Integer.toString(x/100000%10);
		final String d1 = y1 + x1;
		
		final String y2 = Integer.toString(y/10000%10);
		final String x2 = Integer.toString(x/10000%10);
		final String d2 = y2 + x2;

		final String y3 = Integer.toString(y/1000%10);
		final String x3 = Integer.toString(x/1000%10);
		final String d3 = y3 + x3;
		
		final String y4 = Integer.toString(y/100%10);
		final String x4 = Integer.toString(x/100%10);
		final String d4 = y4 + x4;
		
		final String y5 = Integer.toString(y/10%10);
		final String x5 = Integer.toString(x/10%10);
		final String d5 = y5 + x5;

		final Path fullPath = Paths.get (prefPath,
				zoomString, d1, d2, d3, d4, d5);
		
		String filename = prefString;
		filename += "_ZOOM_" + Integer.toString(zoom);
		filename += "_TILEY_" + Integer.toString(y);
		filename += "_TILEX_" + Integer.toString(x);

		if (! "".equals (suffString)) {
			filename += "_" + suffString;
		}

		filename += extString;
		
		final File fil = new File(fullPath.toString(), filename);
		
		return fil.getAbsolutePath();
	}

	/**
	 * testing in this class
	 */
	public static void tests () {
		System.out.println("\nIn TilePathTools::tests()\n");

		// test 1
		System.out.println("\ntest 1");
		try {
			getTileFileHelper(System.getProperty("user.home") + "/TARTREE", 18,	128980, 82903, "UNMAPPED", "", ".osm");
		} catch (DataMissingException | OSMAIException exception) {
			System.out.println(exception.getMessage());
			System.out.println("damn");
		}

		// test 2
		System.out.println("\ntest 2");
		try {
			getTileFileHelper(System.getProperty("user.home") + "/TARTREE", 18,	128981, 82903, "UNMAPPED", "", ".osm");
		} catch (DataMissingException | OSMAIException exception) {
			System.out.println(exception.getMessage());
			System.out.println("damn");
		}

		// test 3
		System.out.println("\ntest 3");
		try {
			getTileFileHelper(System.getProperty("user.home") + "/TARTREE", 18,	128982, 82903, "UNMAPPED", "", ".osm");
		} catch (DataMissingException | OSMAIException exception) {
			System.out.println(exception.getMessage());
			System.out.println("damn");
		}

		// test 4
		System.out.println("\ntest 4");
		try {
			getTileFileHelper(System.getProperty("user.home") + "/TARTREE", 18,	128962, 82923, "UNMAPPED", "", ".osm");
		} catch (DataMissingException | OSMAIException exception) {
			System.out.println(exception.getMessage());
			System.out.println("damn");
		}

		// test 5
		System.out.println("\ntest 5");
		try {
			getTileFileHelper(System.getProperty("user.home") + "/TARTREE", 18,	128960, 82923, "UNMAPPED", "", ".osm");
		} catch (DataMissingException | OSMAIException exception) {
			System.out.println(exception.getMessage());
			System.out.println("damn");
		}

		System.out.println("\nLeaving TilePathTools::tests()\n");
	}
}
