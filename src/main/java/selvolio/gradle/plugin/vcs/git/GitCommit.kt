/*
 * Creates commits in the repository at destPath, either of every tracked change or of chosen
 * paths. Each function opens the repository, builds the commit command, runs it and closes the
 * repository in finally. A GitAPIException is reported and then rethrown to the caller.
 */
package selvolio.gradle.plugin.vcs.git

import java.io.File
import org.eclipse.jgit.api.CommitCommand
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.gradle.api.DefaultTask

open class GitCommit : DefaultTask() {
    companion object {
        private fun getGitObj(destPath: String) : Git {
            return Git.open(File(destPath))
        }

        fun commitAll(destPath: String, message: String) {
            val git = getGitObj(destPath)
            val commit = git.commit()
                    .setMessage(message)
                    .setAll(true)
            try {
                commit.call()
            } catch (e: GitAPIException) {
                // Unlike commitFiles, which prints only the message and cause, this prints the
                // full stack trace.
                e.printStackTrace()
                throw e
            } finally {
                git.close()
            }
        }

        fun commitFiles(destPath: String, message: String, files: ArrayList<String>) {
            val git = getGitObj(destPath)
            val commit : CommitCommand = git.commit()
                .setMessage(message)
            // Example: with destPath /repo, both /repo/lib/B.kt and lib/B.kt become lib/B.kt.
            val root = File(destPath).absoluteFile.toPath().normalize()
            for (file in files) {
                // setOnly adds to a path list rather than replacing it; an empty list commits the
                // index as it stands. Paths are made relative to the repository root.
                commit.setOnly(root.relativize(root.resolve(file).normalize()).toString())
            }
            try {
                commit.call()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            } finally {
                git.close()
            }
        }
    }
}
