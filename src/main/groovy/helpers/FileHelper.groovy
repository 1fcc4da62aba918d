/*
 * File moves shared by the loaders.
 */
package helpers

import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FileHelper {
    /**
     * Moves the file into the folder under its own name, replacing a file of that name there.
     */
    static void moveFile(File dir, File file) {
        Files.move(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
