/*
 * Pulls into the repository at destPath and turns an unsuccessful pull result into a
 * GradleException. Credentials are set only when both id and pin are given. The repository is
 * closed in finally whether the pull succeeds, fails through its result or throws.
 */
package selvolio.gradle.plugin.vcs.git

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.PullCommand
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException

open class GitPull : DefaultTask() {
    companion object {
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        fun pull(destPath: String, id: String? = null, pin: String? = null) {
            // An IOException from Git.open reaches the caller as it is; a GitAPIException is
            // printed and then thrown on.
            val git = getGitObj(destPath)
            try {
                val pull: PullCommand = git.pull()

                if ((id != null) && (pin != null)) {
                    pull.setCredentialsProvider(UsernamePasswordCredentialsProvider(id, pin))
                }
                // A conflict is reported in the result, not thrown.
                val result = pull.call()
                if (!result.isSuccessful) {
                    // The status comes from the merge result, or from the rebase result when there
                    // is no merge result. GradleException is not a GitAPIException, so it skips
                    // the catch below.
                    throw GradleException("pull into $destPath failed: ${result.mergeResult?.mergeStatus ?: result.rebaseResult?.status}")
                }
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
