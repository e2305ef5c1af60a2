/*
 * Stages files in the JGit repository at destPath: everything, one pattern, or a list of paths.
 * Each function opens the repository, builds one add command and closes the repository when done.
 * A GitAPIException is printed and not rethrown, so a failed add does not stop the caller, while
 * an IOException from opening the repository is not caught. The class declares no task action;
 * callers use the companion functions directly.
 */
package selvolio.gradle.plugin.vcs.git

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.gradle.api.DefaultTask

open class GitAdd : DefaultTask() {
    companion object {
        private fun getGitObj(destPath:String) : Git {
            return Git.open(File(destPath))
        }

        fun addAll(destPath : String) {
            try {
                getGitObj(destPath).use {
                    // The pattern . matches the whole working tree from the root.
                    it.add()
                            .addFilepattern(".")
                            .call()
                }
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
            }
        }

        fun addFile(destPath : String, file : String) {
            try {
                getGitObj(destPath).use {
                    it.add()
                            .addFilepattern(file)
                            .call()
                }
            } catch (e : GitAPIException) {
                println(e.message)
                println(e.cause)
            }
        }

        fun addFiles(destPath: String, files : ArrayList<String>) {
            val git = getGitObj(destPath)
            val add =  git.add()
            // Patterns are relative to the repository root, so absolute paths are made relative
            // to destPath.
            val root = File(destPath).absoluteFile.toPath().normalize()
            for (file in files) {
                // Example: with destPath /repo, both /repo/src/A.kt and src/A.kt become src/A.kt.
                add.addFilepattern(root.relativize(root.resolve(file).normalize()).toString())
            }
            try {
                add.call()
            } catch (e : GitAPIException) {
                println(e.message)
                println(e.cause)
            } finally {
                git.close()
            }

        }
    }
}
