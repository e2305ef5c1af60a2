package selvolio.gradle.plugin.vcs.git

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.PullCommand
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask

open class GitPull : DefaultTask() {
    companion object {
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        fun pull(destPath: String, id: String? = null, pin: String? = null) {
            // Only GitAPIException is caught, so an IOException from Git.open still reaches the
            // caller.
            try {
                val pull: PullCommand = getGitObj(destPath).pull()

                // Credentials apply only when both id and pin are present.
                if ((id != null) && (pin != null)) {
                    pull.setCredentialsProvider(UsernamePasswordCredentialsProvider(id, pin))
                }
                pull.call()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
            }
        }
    }
}
