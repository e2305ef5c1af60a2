/*
 * Runs the git tasks against a local bare origin. Before each test, the git folder beside root is
 * wiped and a new bare origin is made. A seed clone then commits and pushes a.txt, and the
 * gitClone task clones origin into work. Each test changes work or seed through JGit, runs a task
 * on work's folder, and checks the status, HEAD or HEAD's file tree. The divergence test has seed
 * and work commit different contents to a.txt on the same base, so push, pull and commitAll each
 * fail.
 */
package selvolio.gradle.plugin

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.WrongRepositoryStateException
import org.eclipse.jgit.treewalk.TreeWalk
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The git tasks, against a local bare repository and clones of it. */
class GitTasksTest {
    /**
     * Sits beside the app root, so these repositories stay apart from the example app.
     */
    private val dir = File(root.parentFile, "git")
    private val origin = File(dir, "origin.git")
    private val seedDir = File(dir, "seed")
    private val workDir = File(dir, "work")
    private lateinit var seed: Git
    private lateinit var work: Git

    @BeforeEach
    fun cloneAnOriginWithOneCommit() {
        dir.deleteRecursively()
        Git.init().setBare(true).setDirectory(origin).call()
        seed = Git.cloneRepository().setURI(origin.path).setDirectory(seedDir).call()
        commit(seed, "a.txt", "a")
        // Origin needs this first commit before gitClone can check anything out.
        seed.push().call()
        runTask("gitClone", "destDir" to workDir.path, "url" to origin.path)
        work = Git.open(workDir)
    }

    private fun commit(git: Git, name: String, content: String) {
        File(git.repository.workTree, name).writeText(content)
        git.add().addFilepattern(name).call()
        git.commit().setMessage(name).call()
    }

    /**
     * Each file holds its own name as text; the absolute paths are returned, e.g.
     * "<workDir>/b.txt".
     */
    private fun write(vararg names: String) = names.map { File(workDir, it).apply { writeText(it) }.path }

    private fun head(git: Git) = git.repository.parseCommit(git.repository.resolve("HEAD"))

    /**
     * Walks HEAD's tree recursively. The sequence ends at the first null, which comes when
     * walk.next() returns false.
     */
    private fun headFiles(): Set<String> {
        val walk = TreeWalk(work.repository).apply { addTree(head(work).tree); isRecursive = true }
        return generateSequence { if (walk.next()) walk.pathString else null }.toSet()
    }

    @Test
    fun gitCloneChecksOutTheRemote() {
        assertEquals("a", File(workDir, "a.txt").readText())
        assertEquals(head(seed), head(work))
    }

    @Test
    fun gitAddStagesJustTheGivenAbsolutePaths() {
        // Only the first two paths are taken, so d.txt exists but is never passed.
        val (b, c) = write("b.txt", "c.txt", "d.txt")

        // Paths are joined with ";" and end with a trailing ";", and destDir ends with a slash;
        // both must be tolerated.
        runTask("gitAdd", "destDir" to workDir.path + "/", "files" to "$b;$c;")

        val status = work.status().call()
        assertEquals(setOf("b.txt", "c.txt"), status.added)
        assertEquals(setOf("d.txt"), status.untracked)
    }

    @Test
    fun gitCommitCommitsJustTheGivenAbsolutePaths() {
        val (b) = write("b.txt", "c.txt")
        work.add().addFilepattern(".").call()

        // Only b.txt is named, so c.txt stays staged but uncommitted.
        runTask("gitCommit", "destDir" to workDir.path + "/", "message" to "b only", "files" to b)

        assertEquals("b only", head(work).fullMessage)
        assertEquals(setOf("a.txt", "b.txt"), headFiles())
        assertEquals(setOf("c.txt"), work.status().call().added)
    }

    @Test
    fun gitAddAllStagesNewAndChangedFiles() {
        // Overwriting a.txt makes it a changed tracked file, while b.txt is new.
        write("a.txt", "b.txt")

        runTask("gitAddAll", "destDir" to workDir.path)

        val status = work.status().call()
        assertEquals(setOf("a.txt"), status.changed)
        assertEquals(setOf("b.txt"), status.added)
    }

    @Test
    fun gitCommitAllCommitsTrackedChangesOnly() {
        write("a.txt", "b.txt")

        // Nothing is staged first: the tracked change to a.txt is committed, and b.txt stays
        // untracked.
        runTask("gitCommitAll", "destDir" to workDir.path, "message" to "all")

        assertEquals("all", head(work).fullMessage)
        assertEquals(setOf("a.txt"), headFiles())
        assertEquals(setOf("b.txt"), work.status().call().untracked)
        assertEquals(emptySet<String>(), work.status().call().modified)
    }

    @Test
    fun gitPushSendsLocalCommitsToOrigin() {
        commit(work, "b.txt", "b")

        runTask("gitPush", "destDir" to workDir.path)

        assertEquals(head(work), head(Git.open(origin)))
    }

    @Test
    fun gitPushPullAndCommitAllFailWhenWorkHasDivergedFromOrigin() {
        // Seed and work each commit a different a.txt on the same base, so their histories
        // diverge.
        commit(seed, "a.txt", "seed")
        seed.push().call()
        commit(work, "a.txt", "work")

        assertThrows(GradleException::class.java) { runTask("gitPush", "destDir" to workDir.path) }
        // The rejected push leaves origin at seed's commit.
        assertEquals(head(seed), head(Git.open(origin)))
        assertThrows(GradleException::class.java) { runTask("gitPull", "destDir" to workDir.path) }
        // The failed pull leaves work in a state where JGit refuses a commit.
        assertThrows(WrongRepositoryStateException::class.java) { runTask("gitCommitAll", "destDir" to workDir.path, "message" to "all") }
    }

    @Test
    fun gitPullBringsInCommitsFromOrigin() {
        commit(seed, "e.txt", "e")
        seed.push().call()

        runTask("gitPull", "destDir" to workDir.path)

        // HEADs match, so work moved to seed's commit without a merge commit.
        assertEquals(head(seed), head(work))
        assertEquals("e", File(workDir, "e.txt").readText())
    }
}
