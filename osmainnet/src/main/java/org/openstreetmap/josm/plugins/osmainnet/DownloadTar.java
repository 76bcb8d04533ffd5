/*
 * Asks the user with a Swing yes/no dialog before fetching an archive, then copies the URL to the
 * file. A refusal throws UserDeniedPermissionException without opening any connection. A failed
 * copy deletes whatever was written and throws DownloadFailedException.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class DownloadTar
{
    public static void downloadFile(URL url, File toFile)
            throws DownloadFailedException, UserDeniedPermissionException {
        String msg = String.format("%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s",
                "Need to download .osm files in compressed form.",
                "URL of the file to download is:",
                url,
                "The file will be saved in your folder:",
                toFile,
                "compressed file size is typically < 3MB.",
                "Only .osm files around your center tile will be decompressed.",
                "OK to proceed?");
        // A null parent centres the dialog on screen; closing it returns a value other than
        // YES_OPTION and so counts as a refusal.
        int dialogResult = JOptionPane.showConfirmDialog (null, msg,"Request permission to download",JOptionPane.YES_NO_OPTION);
        if(dialogResult == JOptionPane.YES_OPTION){   
            try
            {
                // Both timeouts are in milliseconds.
                int connectionTimeout = 10000;
                int readTimeout = 10000;
                FileUtils.copyURLToFile(url, toFile, connectionTimeout, readTimeout);
            }
            catch (IOException ex)
            {
                // TODO : inform user of problem
                // a partial file would later pass for the whole archive
                FileUtils.deleteQuietly(toFile);
                throw new DownloadFailedException(ex.getMessage());
            }
            
            System.out.println(String.format("\nDownloaded .tar file from:\n%s\nto:\n%s\n", url.toString(), toFile.getPath()));
        }
        else {
            // user denied permission
            throw new UserDeniedPermissionException("User denied permission.");
        }
    }
}
