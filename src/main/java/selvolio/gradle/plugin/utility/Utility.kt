/*
 * Packs a directory tree into a zip file and builds lists of file paths from directory trees.
 * zipDirectory opens the output streams and hands them to the recursive zipSubDirectory, which
 * writes one entry per subdirectory and per file, named by its path below the zipped root. The
 * path helpers rewrite strings and fill caller-supplied lists, reading the file system only to
 * list directories.
 */
package selvolio.gradle.plugin.utility

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Utility {
    /**
     * Both streams are closed by use when writing ends or fails, and an existing zipFile is
     * overwritten.
     */
    fun zipDirectory(dir : File, zipFile : File ) {
        FileOutputStream(zipFile).use {
            ZipOutputStream(it).use {
                zout ->
                zipSubDirectory("", dir, zout)
            }
        }
    }

    private fun zipSubDirectory(basePath : String, dir : File, zout : ZipOutputStream ) {
        var buffer = ByteArray(4096)
        dir.listFiles().forEach {
            file ->
                if (file.isDirectory) {
                    // A trailing slash marks the entry as a directory; putNextEntry closes any
                    // entry still open, so this one is finished when the first child entry is
                    // opened.
                    val path = basePath + file.name + "/";
                    zout.putNextEntry(ZipEntry(path))
                    zipSubDirectory(path, file, zout)
                    zout.closeEntry()
                } else {
                    FileInputStream(file).use {
                        fin ->
                            zout.putNextEntry(ZipEntry(basePath + file.name))
                            while (true) {
                                val read = fin.read(buffer)
                                // read returns -1 at the end of the stream.
                                if (read <= 0) break
                                zout.write(buffer, 0, read)
                            }
                            zout.closeEntry()
                    }
                }
        }
    }

    fun getPluginFilePath(src:String, targetDir:String)
            : String {
        // Example, with / as separator: src a/b/plugin.jar and targetDir out/ give out/plugin.jar,
        // since one trailing separator is dropped before joining.
        val fileName = src.split(File.separator).last()
        return targetDir.removeSuffix(File.separator) + File.separator + fileName
    }

    /**
     * Maps every file in the tree to its path under targetDir, subdirectories kept. A src that is
     * not a directory leaves fileArray unchanged.
     */
    fun getPluginDirectoryPath(src: String, targetDir:String, fileArray:ArrayList<String>)
            : ArrayList<String> {

        val pluginDirectory = File(src)

        if (pluginDirectory.isDirectory) {
            pluginDirectory.listFiles()?.forEach {
                if (it.isDirectory) {
                    getPluginDirectoryPath(it.absolutePath, targetDir.removeSuffix(File.separator) + File.separator + it.name, fileArray)
                } else {
                    fileArray.add(
                            targetDir.removeSuffix(File.separator) +
                                    File.separator +
                                    it.absolutePath.split(File.separator).last()
                    )
                }
            }
        }
        return fileArray
    }

    /**
     * Appends the absolute path of each non-directory file under src to fileArray; a src that
     * cannot be listed adds nothing.
     */
    fun getFileListRecursvely(src:File, fileArray:ArrayList<String>) {
        src.listFiles()?.forEach {
            if (it.isDirectory) {
                getFileListRecursvely(it, fileArray)
            } else {
                fileArray.add(it.absolutePath)
            }
        }
    }
}
