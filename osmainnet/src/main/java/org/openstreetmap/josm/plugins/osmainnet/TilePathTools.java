/*
 * Maps a tile (zoom, x, y) to files in a folder tree nested by pairs of y and x digits, and makes
 * a missing tile file appear by unpacking archives, fetching them when needed. getTileFile goes
 * through getTileFileHelper, extractFromTarGz, getTarGz, getTar and downloadTarFile. Each level
 * checks the disc first, goes one level deeper only when its file is absent, then checks again and
 * throws if the file is still absent. A .tar fixes every digit down to the hundreds and a .tar.gz
 * down to the tens, so one .tar covers 100×100 tiles and one .tar.gz covers 10×10.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.openstreetmap.josm.spi.preferences.Config;

public class TilePathTools {

    /**
     * Runs test(), which may download archives into a TARTREE folder under the user's home.
     */
    public static void main (String[] args) {
        test();
    }

    /**
     * Does the same lookup as getTileFileHelper and returns the path as a string.
     */
    public static final String getTileFile(String path,
                                           int zoom,
                                           int tilex,
                                           int tiley,
                                           String prefix,
                                           String suffix,
                                           String filetype)
            throws DataMissingException,
            OSMAIException{
        File tileFile = getTileFileHelper(path, zoom, tilex, tiley, prefix, suffix, filetype);
        return tileFile.getPath();
    }

    public static final File getTileFileHelper(String path,
                                                int zoom,
                                                int tilex,
                                                int tiley,
                                                String prefix,
                                                String suffix,
                                                String filetype)
            throws DataMissingException,
            OSMAIException {

        // For zoom 18, x 128980, y 82903, prefix UNMAPPED and no suffix, this gives
        // <path>/ZOOM_18/01/82/28/99/08/UNMAPPED_ZOOM_18_TILEY_82903_TILEX_128980.osm.
        final String pathAndFilename = getFullFilename(
                path,
                zoom,
                tilex,
                tiley,
                prefix,
                suffix,
                filetype);

        System.out.println(String.format("trying to get File : %s", pathAndFilename));

        final File fil = new File(pathAndFilename);

        // A file already on disc is returned without touching any archive.
        if (fil.isFile()) {
            System.out.println(String.format("got File : %s", pathAndFilename));
        } else {
            // does this directory exist
            final File dir = fil.getParentFile();
            // An existing tile folder is taken to mean its archive was already unpacked, so the
            // tile is reported absent without fetching anything. In the example that folder is
            // .../99/08.
            if (dir.isDirectory()) {
                throw new FileMissingException(
                        "tile file does not exist, sorry");
            }
            // the directory does not exist, so get the .tar.gz file
            // and extract it
            extractFromTarGz(path, zoom, tilex, tiley);
            // now it should exist....
            final File fil2 = new File(pathAndFilename);
            // Checked again because the unpacked archive may not hold this tile.
            if (!fil2.isFile()) {
                throw new FileMissingException(
                        "tile file does not exist, sorry");
            }
            System.out.println(String.format("got File : %s", pathAndFilename));
            return fil2;
        }
        return fil;
    }

    private static void extractFromTarGz(final String path,
                                         final int zoom,
                                         final int tilex,
                                         final int tiley)
            throws
            DataMissingException,
            OSMAIException {

        // In the example this is <path>/ZOOM_18/01/82/28/99/08.tar.gz, which is unpacked into
        // .../99. Its entries must therefore start with the 08 folder for the tile to land where
        // getTileFileHelper looks.
        final String pathAndFilename = getTarGzFullFilename(
                path,
                zoom,
                tilex,
                tiley);

        final File tarGzFile = new File(pathAndFilename);
        // Only a missing .tar.gz sends the code to the outer .tar; getTarGz unpacks that .tar and
        // is expected to leave this .tar.gz behind.
        if (!tarGzFile.isFile()) {
            getTarGz(path, zoom, tilex, tiley);

            // if it still doesn't exist throw a fit
            final File tarGzFile2 = new File(pathAndFilename);
            // Throws TarGzFileMissingException when the outer .tar did not hold this .tar.gz.
            if (!tarGzFile2.isFile()) {
                throw new TarGzFileMissingException(
                        String.format("did not get: %s",
                        pathAndFilename));
            }
        }

        // untar, using the parent as the output directory
        UnTar.extractTarGZFile(pathAndFilename, tarGzFile.getParent());
    }

    private static void getTarGz(final String path,
                                 final int zoom,
                                 final int tilex,
                                 final int tiley)
            throws
            DataMissingException,
            OSMAIException {

        // In the example this is <path>/ZOOM_18/01/82/28/99.tar, which is unpacked into .../28, so
        // its entries must include 99/08.tar.gz.
        final String tarPathAndFilename = getTarFullFilename(
                path,
                zoom,
                tilex,
                tiley);

        final File tarFile = new File(tarPathAndFilename);
        // An existing .tar is reused and unpacked again; only a missing one is downloaded.
        if (!tarFile.isFile()) {
            getTar(path, zoom, tilex, tiley);

            // if it still doesn't exist, throw a fit
            final File tarFile2 = new File(tarPathAndFilename);
            // Throws TarFileMissingException when the download produced no file.
            if (!tarFile2.isFile()) {
                throw new TarFileMissingException(
                        String.format("did not get: %s",
                                tarPathAndFilename));
            }
        }

        // untar, using the parent as the output directory
        UnTar.extractTarFile(tarPathAndFilename, tarFile.getParent());
    }

    /**
     * Creates the .tar's folder before downloading, because the download target lies inside it.
     */
    private static void getTar (final String path,
                                final int zoom,
                                final int tilex,
                                final int tiley)
            throws
            DownloadFailedException,
            UserDeniedPermissionException {

        final String pathAndFilename = getTarFullFilename(
                path,
                zoom,
                tilex,
                tiley);

        final File tarFile = new File(pathAndFilename);
        final File dir = tarFile.getParentFile();

        if (!dir.isDirectory()) {
            System.out.println(String.format(
                    "making directory : %s",
                    dir.getPath()));
            // mkdirs also makes every missing parent, for example all of ZOOM_18/01/82/28 in one
            // call.
            dir.mkdirs();
        }
        downloadTarFile(path, zoom, tilex, tiley);
    }

    /**
     * Writes the .tar fetched from getTarURL to the path getTarFullFilename gives, so both must
     * keep the same digit layout.
     */
    private static void downloadTarFile(final String path,
                                         final int zoom,
                                         final int tilex,
                                         final int tiley)
            throws
            DownloadFailedException,
            UserDeniedPermissionException {

        // get the full path, place it here
        final String to = getTarFullFilename(path, zoom, tilex, tiley);
        final File toFile = new File(to);

        // get the URL to download from
        final URL url = getTarURL(zoom, tilex, tiley);

        // download from the URL
        DownloadTar.downloadFile(url, toFile);
    }

    /**
     * Builds the download URL with the same digit folders as getTarFullFilename, so the remote and
     * local trees match: <base>/<three fixed segments>/ZOOM_18/01/82/28/99.tar in the example.
     */
    private final static URL getTarURL (final int zoom,
                                        final int tilex,
                                        final int tiley)
            throws DownloadFailedException {

        // The base comes from the osmainnet.url preference and falls back to the default host when
        // that is unset; the three fixed segments are appended whatever the base.
        String urlBase = Config.getPref().get("osmainnet.url", "https://raw.githubusercontent.com");
        urlBase += "/example-owner";
        urlBase += "/unmapped";
        urlBase += "/master";

        final String zoomString = "ZOOM_" + Integer.toString(zoom);
        // These are the same digit pairs as getTarFullFilename, so a change to one layout must be
        // made in both.
        final String y1 = Integer.toString((tiley / 100000) % 10);
        final String x1 = Integer.toString((tilex / 100000) % 10);
        final String d1 = y1 + x1;
        final String y2 = Integer.toString((tiley / 10000) % 10);
        final String x2 = Integer.toString((tilex / 10000) % 10);
        final String d2 = y2 + x2;
        final String y3 = Integer.toString((tiley / 1000) % 10);
        final String x3 = Integer.toString((tilex / 1000) % 10);
        final String d3 = y3 + x3;
        final String y4 = Integer.toString((tiley / 100) % 10);
        final String x4 = Integer.toString((tilex / 100) % 10);
        final String d4 = y4 + x4;
        final String filename = d4 + ".tar";

        // Joins the base, zoom folder, d1, d2, d3 and d4.tar with slashes, whatever the local
        // separator is.
        String urlString = urlBase;
        urlString += "/" + zoomString;
        urlString += "/" + d1;
        urlString += "/" + d2;
        urlString += "/" + d3;
        urlString += "/" + filename;

        System.out.println(String.format("urlString: %s", urlString));

        try {
            // Only a malformed URL fails here, and it is reported as a download failure so callers
            // need no extra case.
            return new URL(urlString);
        } catch (MalformedURLException exception) {
            throw new DownloadFailedException("MalformedURLException");
        }

    }

    /**
     * Give this dummy function a path at the thing to copy, and the current
     * TILE (zoom, tilex, tiley).  Get the correct filename there and the correct
     * filename here, copy from there to here.  If we can't copy from there to
     * here for some reason then throw a DownloadFailedException.
     *
     * @param path this is the path on the local disk where we keep the data
     * @param zoom
     * @param tilex
     * @param tiley
     * @throws DownloadFailedException
     */
    @Deprecated
    private static void downloadTarFileDummy(final String path,
                                             final int zoom,
                                             final int tilex,
                                             final int tiley)
            throws DownloadFailedException {

        // get the full path, place it here
        final String to = getTarFullFilename(path, zoom, tilex, tiley);

        // get the full path to copy from
        final String from = getTarFullFilename(System.getProperty("user.home") + "/TARTREE/tartree", zoom, tilex, tiley);

        // from is the same .tar path under a TARTREE/tartree folder in the user's home. Files.copy
        // without options fails when the target exists, and any failure becomes
        // DownloadFailedException.
        final File fileFrom = new File(from);
        final File fileTo = new File(to);

        try {
            Files.copy(fileFrom.toPath(), fileTo.toPath());
        } catch (Exception exception) {
            throw new DownloadFailedException("to");
        }
    }

    /**
     * Drops the tens and ones digits, so all 100×100 tiles that share the higher digits map to one
     * .tar.
     */
    private static final String getTarFullFilename(
            final String path,
            final int zoom,
            final int tilex,
            final int tiley) {

        final String zoomString = "ZOOM_" + Integer.toString(zoom);
        // (tile / 10^k) % 10 is digit k of the index, counted from the ones, and y comes before x
        // in each pair. For example, y 82903 and x 128980 give d1 "01", d2 "82", d3 "28" and d4
        // "99".
        final String y1 = Integer.toString((tiley / 100000) % 10);
        final String x1 = Integer.toString((tilex / 100000) % 10);
        final String d1 = y1 + x1;
        final String y2 = Integer.toString((tiley / 10000) % 10);
        final String x2 = Integer.toString((tilex / 10000) % 10);
        final String d2 = y2 + x2;
        final String y3 = Integer.toString((tiley / 1000) % 10);
        final String x3 = Integer.toString((tilex / 1000) % 10);
        final String d3 = y3 + x3;
        final String y4 = Integer.toString((tiley / 100) % 10);
        final String x4 = Integer.toString((tilex / 100) % 10);
        final String d4 = y4 + x4;

        // Paths.get uses the platform separator, unlike the URL.
        final Path fullPath = Paths.get(path,
                zoomString,
                d1,
                d2,
                d3);

        final String filename = d4 + ".tar";

        final File fil = new File(fullPath.toString(), filename);
        return fil.getPath();
    }

    /**
     * Goes one level deeper than the .tar by keeping the tens digit, so each .tar.gz covers 10×10
     * tiles and sits in the folder named by d4.
     */
    private static final String getTarGzFullFilename(
            final String path,
            final int zoom,
            final int tilex,
            final int tiley) {

        final String zoomString = "ZOOM_" + Integer.toString(zoom);
        final String y1 = Integer.toString((tiley / 100000) % 10);
        final String x1 = Integer.toString((tilex / 100000) % 10);
        final String d1 = y1 + x1;
        final String y2 = Integer.toString((tiley / 10000) % 10);
        final String x2 = Integer.toString((tilex / 10000) % 10);
        final String d2 = y2 + x2;
        final String y3 = Integer.toString((tiley / 1000) % 10);
        final String x3 = Integer.toString((tilex / 1000) % 10);
        final String d3 = y3 + x3;
        final String y4 = Integer.toString((tiley / 100) % 10);
        final String x4 = Integer.toString((tilex / 100) % 10);
        final String d4 = y4 + x4;
        final String y5 = Integer.toString((tiley / 10) % 10);
        final String x5 = Integer.toString((tilex / 10) % 10);
        final String d5 = y5 + x5;

        final Path fullPath = Paths.get(path,
                zoomString,
                d1,
                d2,
                d3,
                d4);

        final String filename = d5 + ".tar.gz";

        final File fil = new File(fullPath.toString(), filename);
        return fil.getPath();
    }

    /**
     * Only the six lowest digits enter the folders; at zoom 18 indices are below 2^18 = 262144, so
     * they have at most six digits.
     */
    public static final String getFullFilename(String path,
                                               int zoom,
                                               int tilex,
                                               int tiley,
                                               String prefix,
                                               String suffix,
                                               String filetype) {
        final String zoomString = "ZOOM_" + Integer.toString(zoom);
        final String y1 = Integer.toString((tiley / 100000) % 10);
        final String x1 = Integer.toString((tilex / 100000) % 10);
        final String d1 = y1 + x1;
        final String y2 = Integer.toString((tiley / 10000) % 10);
        final String x2 = Integer.toString((tilex / 10000) % 10);
        final String d2 = y2 + x2;
        final String y3 = Integer.toString((tiley / 1000) % 10);
        final String x3 = Integer.toString((tilex / 1000) % 10);
        final String d3 = y3 + x3;
        final String y4 = Integer.toString((tiley / 100) % 10);
        final String x4 = Integer.toString((tilex / 100) % 10);
        final String d4 = y4 + x4;
        // d5 repeats the .tar.gz name ("08" in the example), so the tile sits in folder d5 next to
        // d5.tar.gz.
        final String y5 = Integer.toString((tiley / 10) % 10);
        final String x5 = Integer.toString((tilex / 10) % 10);
        final String d5 = y5 + x5;

        // This gives <path>/ZOOM_18/01/82/28/99/08 for x 128980, y 82903.
        final Path fullPath = Paths.get(path,
                zoomString,
                d1,
                d2,
                d3,
                d4,
                d5);

        // The name keeps the full indices: the prefix, then _ZOOM_, _TILEY_ and _TILEX_, then the
        // optional suffix and the filetype, which must carry its own dot.
        String filename = prefix;
        filename += "_ZOOM_" + Integer.toString(zoom);
        filename += "_TILEY_" + Integer.toString(tiley);
        filename += "_TILEX_" + Integer.toString(tilex);
        // A null suffix is not caught here and would append "_null".
        if (!"".equals(suffix)) {
            filename += "_" + suffix;
        }
        filename += filetype;

        final File fil = new File(fullPath.toString(), filename);
        return fil.getPath();
    }

    /**
     * Runs five lookups. The first three share folder 01/82/28/99/08, so once the first has
     * unpacked it the next two only read from disc. The last two fall in 01/82/28/99/26, a
     * different .tar.gz within the same 99.tar.
     */
    private static final void test(){
        try {
            getTileFileHelper(
                    System.getProperty("user.home") + "/TARTREE",
                    18,
                    128980,
                    82903,
                    "UNMAPPED",
                    "",
                    ".osm"
            );
        } catch (DataMissingException | OSMAIException exception) {
            // Each failure is printed and the next lookup still runs.
            System.out.println(exception.getMessage());
            System.out.println("damn");
        }

        try {
            getTileFileHelper(
                    System.getProperty("user.home") + "/TARTREE",
                    18,
                    128981,
                    82903,
                    "UNMAPPED",
                    "",
                    ".osm"
            );
        } catch (DataMissingException | OSMAIException exception) {
            System.out.println(exception.getMessage());
            System.out.println("damn");
        }

        try {
            getTileFileHelper(
                    System.getProperty("user.home") + "/TARTREE",
                    18,
                    128982,
                    82903,
                    "UNMAPPED",
                    "",
                    ".osm"
            );
        } catch (DataMissingException | OSMAIException exception) {
            System.out.println(exception.getMessage());
            System.out.println("damn");
        }

        try {
            getTileFileHelper(
                    System.getProperty("user.home") + "/TARTREE",
                    18,
                    128962,
                    82923,
                    "UNMAPPED",
                    "",
                    ".osm"
            );
        } catch (DataMissingException | OSMAIException exception) {
            System.out.println(exception.getMessage());
            System.out.println("damn");
        }

        try {
            getTileFileHelper(
                    System.getProperty("user.home") + "/TARTREE",
                    18,
                    128960,
                    82923,
                    "UNMAPPED",
                    "",
                    ".osm"
            );
        } catch (DataMissingException | OSMAIException exception) {
            System.out.println(exception.getMessage());
            System.out.println("damn");
        }
	}


}
