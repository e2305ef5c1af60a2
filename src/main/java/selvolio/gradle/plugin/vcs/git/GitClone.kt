/*
 * Clones a remote repository into destPath as a non-bare working copy, with a username and
 * password only when both id and pin are given. The Git handle returned by call is closed at once,
 * and a GitAPIException is printed and rethrown.
 */
package selvolio.gradle.plugin.vcs.git

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask

open class GitClone : DefaultTask() {
    companion object {
        fun clone(destPath: String, gitURL : String, id : String?=null, pin : String?=null) {

            val clone = Git.cloneRepository()
            clone.setBare(false)
                    .setDirectory(File(destPath))
                    .setURI(gitURL)

            if ((id != null) && (pin != null)) {
                clone.setCredentialsProvider(UsernamePasswordCredentialsProvider(id, pin))
            }

            try {
                clone.call().close()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            }
        }
    }
}
