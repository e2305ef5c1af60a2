/*
 * Builds a Maven-style local repository out of the Gradle module cache, and provides helpers that
 * delete the output or cache directories and pack the result into a zip. All entry points live in
 * the companion object, so they are called statically, and an explicit null or blank path argument
 * falls back to the same defaults as an omitted one. The expected order is
 * generateLocalMavenRepository, which fills the destination directory, then
 * makeLocalRepositoryZipFile, which zips that directory and then deletes it.
 */
package selvolio.gradle.plugin.appplugin

import java.io.File
import org.gradle.api.DefaultTask
import selvolio.gradle.plugin.utility.Utility

open class GenerateLocalMavenRepository: DefaultTask() {
    companion object {
        /**
         * Defaults are computed once, when the companion object is first used, from the JVM's
         * user.home and user.dir properties.
         */
        private val defaultGradleCachePath: String = System.getProperty("user.home") + "/.gradle/caches/modules-2/files-2.1"
        private val defaultDestPath = System.getProperty("user.dir") + "/LocalMavenRepository/"
        private val defaultZipFilePath = System.getProperty("user.dir") + "/LocalMavenRepository.zip"

        fun clearDestDirectory(destPath: String? = defaultDestPath) {
            val destDir = if (destPath.isNullOrBlank()) File(defaultDestPath) else File(destPath)
            println("clearDestDirectory destDir = " + destDir.absolutePath)
            // The Boolean result of deleteRecursively is ignored, so a partial deletion is not
            // reported.
            destDir.deleteRecursively()
        }

        fun clearCacheDirectory(gradleCachePath : String? = defaultGradleCachePath) {
            val destDir = if (gradleCachePath.isNullOrBlank()) File(defaultGradleCachePath) else File(gradleCachePath)
            println("clearCacheDirectory destDir = " + destDir.absolutePath)
            destDir.deleteRecursively()
        }

        fun generateLocalMavenRepository(destPath: String? = defaultDestPath, gradleCachePath: String? = defaultGradleCachePath) {
            val untreatDestDir = if (destPath.isNullOrBlank()) File(defaultDestPath) else File(destPath)
            if (untreatDestDir.exists()) {
                // Any earlier output is wiped first, so the repository only reflects the cache
                // contents of this run.
                untreatDestDir.deleteRecursively()
            }
            // mkdir creates only this last directory level; the deeper levels below are made with
            // mkdirs.
            untreatDestDir.mkdir()

            val origin = if (gradleCachePath.isNullOrBlank()) File(defaultGradleCachePath) else File(gradleCachePath)
            println("dest Path = " + untreatDestDir.absolutePath)
            println("origin Path = " + origin.absolutePath)
            // Cache layout is group/artifact/version/hash/file; the hash level is flattened into the version directory
            origin.listFiles()?.forEach { treatGroup ->
                if (treatGroup.isDirectory && treatGroup.name != ".DS_Store") {
                    // Dots in a cache group name become path separators to match Maven layout, so
                    // "com.google.code.gson" becomes com/google/code/gson.
                    val destGroupDir = File(untreatDestDir, treatGroup.name.replace(".", "/"))
                    destGroupDir.mkdirs()

                    val originGroupDir = File(origin, treatGroup.name)
                    originGroupDir.listFiles()?.forEach eachArtifect@{ treatArtifect ->
                        if (treatArtifect.isDirectory && treatArtifect.name != ".DS_Store") {
                            val destArtifectDir = File(destGroupDir, treatArtifect.name)
                            destArtifectDir.mkdirs()

                            val originArtifectDir = File(originGroupDir, treatArtifect.name)
                            originArtifectDir.listFiles()?.forEach eachVersion@{ treatVersion ->
                                if (treatVersion.isDirectory && treatVersion.name != ".DS_Store") {
                                    val destVersionDir = File(destArtifectDir, treatVersion.name)
                                    destVersionDir.mkdirs()

                                    val originVersionDir = File(originArtifectDir, treatVersion.name)
                                    originVersionDir.listFiles()?.forEach eachVersionHash@{ treatVersionHash ->
                                        if (treatVersionHash.isDirectory && treatVersionHash.name != ".DS_Store") {
                                            treatVersionHash.listFiles()?.forEach eachNecessaryFile@{ treatNecessaryFile ->
                                                if (!treatNecessaryFile.isDirectory) {
                                                    // The overwrite flag lets a file with the same name
                                                    // from a later hash directory replace an earlier
                                                    // copy instead of throwing.
                                                    treatNecessaryFile.copyTo(File(destVersionDir, treatNecessaryFile.name), true)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        fun makeLocalRepositoryZipFile(originPath: String? = defaultDestPath, destPath: String? = defaultZipFilePath) {
            val untreatOriginPath = if (originPath.isNullOrBlank()) File(defaultDestPath) else File(originPath)
            val untreatDestPath = if (destPath.isNullOrBlank()) File(defaultZipFilePath) else File(destPath)
            // Parent directories of the zip target are created so the zip can be written into a
            // directory that does not exist yet.
            untreatDestPath.parentFile.mkdirs()

            Utility.zipDirectory(untreatOriginPath, untreatDestPath)
            // The source directory is deleted after zipping, so generateLocalMavenRepository must
            // run again before another zip can be made.
            untreatOriginPath.deleteRecursively()
        }
    }
}
