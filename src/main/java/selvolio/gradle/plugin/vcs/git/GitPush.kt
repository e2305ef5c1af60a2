/*
 * Pushes all local branches of the repository at destPath and checks every reported ref update.
 * Credentials are set only when both id and pin are given, and the repository is closed in finally
 * on every path.
 */
package selvolio.gradle.plugin.vcs.git

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.PushCommand
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException

open class GitPush : DefaultTask() {
    companion object {
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        fun pushAll(destPath: String, id: String? = null, pin: String? = null) {
            val git = getGitObj(destPath)
            try {
                // setPushAll pushes every branch under refs/heads.
                val push: PushCommand = git.push().setPushAll()

                if ((id != null) && (pin != null)) {
                    push.setCredentialsProvider(UsernamePasswordCredentialsProvider(id, pin))
                }
                // A rejected update is reported in the result, not thrown.
                push.call().forEach { result ->
                    result.remoteUpdates.forEach {
                        // OK and UP_TO_DATE count as success; any other status throws at the first
                        // such update, after the push has already run, and the GradleException
                        // passes by the GitAPIException catch.
                        if (it.status != RemoteRefUpdate.Status.OK && it.status != RemoteRefUpdate.Status.UP_TO_DATE)
                            throw GradleException("push of ${it.remoteName} was rejected: ${it.status} ${it.message ?: ""}")
                    }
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
