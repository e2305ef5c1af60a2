package selvolio.gradle.plugin.vcs.git

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.PushCommand
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask

open class GitPush : DefaultTask() {
    companion object {
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        fun pushAll(destPath: String, id: String? = null, pin: String? = null) {
            try {
                // setPushAll pushes every branch under refs/heads to the default remote, origin.
                val push: PushCommand = getGitObj(destPath).push().setPushAll()

                // Without both id and pin, no credentials provider is set.
                if ((id != null) && (pin != null)) {
                    push.setCredentialsProvider(UsernamePasswordCredentialsProvider(id, pin))
                }
                push.call()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
            }
        }
    }
}
