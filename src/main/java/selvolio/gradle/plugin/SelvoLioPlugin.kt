/*
 * Registers Gradle tasks that add or remove an app plugin module, report plugin information, build
 * an offline Maven repository from the Gradle cache, apply a JSON configuration and run git
 * operations. Each task reads its inputs from -P project properties inside doLast, so the values
 * are looked up when the task runs, not when it is configured. AddPlugin and RemovePlugin call a
 * fixed sequence of package-level helpers, each returning a list of path strings. The combined
 * list is then optionally committed and pushed in the repository at GITDIR. The companion object
 * fixes the directory layout, and every path in it is derived from the JVM's working directory.
 */
package selvolio.gradle.plugin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import groovy.util.Node
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.json.JSONException
import org.json.JSONObject
import selvolio.gradle.plugin.appplugin.AddPlugin
import selvolio.gradle.plugin.appplugin.ApplyConfig
import selvolio.gradle.plugin.appplugin.GenerateLocalMavenRepository
import selvolio.gradle.plugin.appplugin.GetInformation
import selvolio.gradle.plugin.appplugin.RemovePlugin
import selvolio.gradle.plugin.vcs.git.GitAdd
import selvolio.gradle.plugin.vcs.git.GitClone
import selvolio.gradle.plugin.vcs.git.GitCommit
import selvolio.gradle.plugin.vcs.git.GitPull
import selvolio.gradle.plugin.vcs.git.GitPush

/**
 * a Gradle plugin for SelvoLio
 */
class SelvoLioPlugin : Plugin<Project> {
    /**
     * Gradle calls this once when the plugin is applied. It only registers tasks through
     * tasks.create, which creates each task eagerly, and no doLast body runs until its task is
     * executed.
     */
    override fun apply(target: Project) {

        target.tasks.create("AddPlugin", AddPlugin::class.java).run {
            description = "Add Plugin"
            group = "SelvoLioPlugin"
            doLast {
                // A missing moduleName becomes the empty string, which sends the task to the usage
                // branch below. A property value that is not a String would fail the cast instead.
                val module = if (target.hasProperty("moduleName")) target.property("moduleName") as String else ""
                println("addPlugin")
                try {
                    println("module = $module")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if(module != "") {
                    // Only the exact string "true" enables git work, so "TRUE", "yes" or an absent
                    // property all leave changes uncommitted. For example, with moduleName=camera
                    // and no commitMessage, the message becomes "camera is Added.".
                    val vcsPush = if (target.hasProperty("vcsPush")) (target.property("vcsPush") as String) == "true" else false
                    val commitMessage = if (target.hasProperty("commitMessage")) target.property("commitMessage") as String else "$module is Added."
                    val addedFileList = ArrayList<String>()
                    // The node may be null and is handed unchanged to every helper below, together
                    // with the module name.
                    val androidNode: Node? = getAndroidNode(module)
                    // The build directory is deleted before any helper runs, and the helpers run
                    // in this fixed order. Each list they return is appended in turn, so
                    // addedFileList ends up as exactly the set of paths that is staged and
                    // committed below.
                    deleteBuildDir()
                    addedFileList.addAll(copySource(androidNode, module))
                    addedFileList.addAll(copyResource(androidNode, module))
                    addedFileList.addAll(copyLibrary(androidNode, module))
                    addedFileList.addAll(copyLicenseFile(androidNode, module))
                    addedFileList.addAll(pushConfig(androidNode, module))
                    addedFileList.addAll(copyJS(androidNode, module))
                    addedFileList.addAll(pushJS(androidNode, module))
                    addedFileList.addAll(pushDependencies(androidNode, module))
                    addedFileList.addAll(pushGradlePlugin(androidNode, module))
                    // Git work here targets GITDIR and passes no id or pin, unlike the gitPush
                    // task, which forwards them. The same list is staged, committed and then
                    // pushed, in that order.
                    if (vcsPush) {
                        println("#######  addedFile  ##########")
                        addedFileList.forEach { file ->
                            println(file)
                        }
                        println("##############################")
                        GitAdd.addFiles(GITDIR, addedFileList)
                        GitCommit.commitFiles(GITDIR, commitMessage, addedFileList)
                        GitPush.pushAll(GITDIR)
                    }
                } else{
                    println("## Module String is empty")
                    println("## Please run with args as below")
                    println("## gradle :selvolio-plugins:AddPlugin -P moduleName=\$args(Module Name)")
                    assert(false)
                }
            }
        }

        target.tasks.create("RemovePlugin", RemovePlugin::class.java).run {
            description = "Remove Plugin"
            group = "SelvoLioPlugin"
            doLast {
                val module = if (target.hasProperty("moduleName")) target.property("moduleName") as String else ""
                println("removePlugin")
                try {
                    println("module = $module")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if(module != "") {
                    val vcsPush = if (target.hasProperty("vcsPush")) (target.property("vcsPush") as String) == "true" else false
                    // With moduleName=camera and no commitMessage, the default message becomes
                    // "camera is Removed.".
                    val commitMessage = if (target.hasProperty("commitMessage")) target.property("commitMessage") as String else "$module is Removed."
                    val removedFileList = ArrayList<String>()
                    val androidNode: Node? = getAndroidNode(module)
                    deleteBuildDir()
                    // This mirrors the AddPlugin sequence using the delete and pull helpers.
                    // deleteSource and deleteLibrary receive only the node, and deleteJS receives
                    // only the module name.
                    removedFileList.addAll(deleteSource(androidNode))
                    removedFileList.addAll(deleteResource(androidNode, module))
                    removedFileList.addAll(deleteLibrary(androidNode))
                    removedFileList.addAll(deleteLicenseFile(androidNode, module))
                    removedFileList.addAll(pullConfig(androidNode, module))
                    removedFileList.addAll(deleteJS(module))
                    removedFileList.addAll(pullJS(androidNode, module))
                    removedFileList.addAll(pullDependencies(androidNode, module))
                    removedFileList.addAll(pullGradlePlugin(androidNode, module))

                    // The removed list goes straight to commitFiles, with no GitAdd call before
                    // it, and is then pushed from GITDIR without credentials.
                    if (vcsPush){
                        println("#######  removedFile  ##########")
                        removedFileList.forEach { file ->
                            println(file)
                        }
                        println("##############################")
                        GitCommit.commitFiles(GITDIR, commitMessage, removedFileList)
                        GitPush.pushAll(GITDIR)
                    }
                } else{
                    println("## Module String is empty")
                    println("## Please run with args as below")
                    println("## gradle :selvolio-plugins:RemovePlugin -P moduleName=\$args(Module Name)")
                    assert(false)
                }
            }
        }

        target.tasks.create("GetInformation", GetInformation::class.java).run {
            description = "Get Information"
            group = "SelvoLioPlugin"
            doLast {
                println("GetInformation")
                // installedPlugin and availablePlugin become the two top-level keys of a single
                // JSON object.
                val returnObj = JsonObject()
                returnObj.add("installedPlugin", getInstalledPlugin(true))
                returnObj.add("availablePlugin", getAvailablePlugin())
                // These marker lines bracket the single-line Gson output so that it can be cut out
                // of the surrounding console log.
                println("//!!--##")
                println(Gson().toJson(returnObj))
                println("##--!!//")
            }
        }

        target.tasks.create("clearGradleCacheDir", GenerateLocalMavenRepository::class.java).run {
            description = "Clear Cache Directory"
            group = "SelvoLioBuild"
            doLast {
                println("clearGradleCacheDir")
                // With no cacheDirectory property and user.home=/home/u, the path resolves to
                // /home/u/.gradle/caches/modules-2/files-2.1.
                val cacheDirectory = if (target.hasProperty("cacheDirectory")) target.property("cacheDirectory") as String else System.getProperty("user.home") +"/.gradle/caches/modules-2/files-2.1"
                GenerateLocalMavenRepository.clearCacheDirectory(cacheDirectory)
            }
        }

        target.tasks.create("GenerateLocalMavenRepository", GenerateLocalMavenRepository::class.java).run {
            description = "Generate Offline Resource for Local Maven Repository"
            group = "SelvoLioBuild"
            doLast {
                println("GenerateLocalMavenRepository")
                // Uses the same cache default as clearGradleCacheDir. The destination default ends
                // in a slash, so with user.dir=/work it becomes /work/LocalMavenRepository/.
                val cacheDirectory = if (target.hasProperty("cacheDirectory")) target.property("cacheDirectory") as String else System.getProperty("user.home") +"/.gradle/caches/modules-2/files-2.1"
                val destDirectory = if (target.hasProperty("destDirectory")) target.property("destDirectory") as String else System.getProperty("user.dir") +"/LocalMavenRepository/"
                // clearDestDirectory runs before generation against the same path.
                // generateLocalMavenRepository then takes the destination first and the cache path
                // second.
                GenerateLocalMavenRepository.clearDestDirectory(destDirectory)
                GenerateLocalMavenRepository.generateLocalMavenRepository(destDirectory, cacheDirectory)
            }
        }

        target.tasks.create("ApplyConfig", ApplyConfig::class.java).run {
            description = "Apply SelvoLio Confg from data string (JSON)"
            group = "SelvoLioBuild"
            doLast {
                println("ApplyConfig")
                try {
                    // Without -P data, applyConfig receives null. Malformed JSON throws
                    // JSONException before applyConfig is reached; it is printed and fails the task.
                    val dataObj: JSONObject? = if (target.hasProperty("data")) {
                        // The raw data string is printed before parsing, so a malformed value
                        // appears in the log ahead of the JSONException trace.
                        println(target.property("data") as String)
                        JSONObject(target.property("data") as String)
                    } else{
                        null
                    }
                    ApplyConfig.applyConfig(dataObj)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    throw e
                }
            }
        }

        target.tasks.create("gitClone", GitClone::class.java).run {
            description = "Clone git repository from remote."
            group = "SelvoLioVCS"
            doLast {
                // Both destDir and url must be non-blank or nothing is cloned. id and pin stay
                // null when absent and are passed through as null.
                val destDirectory: String = if (target.hasProperty("destDir")) target.property("destDir") as String else ""
                val repositoryURL: String = if (target.hasProperty("url")) target.property("url") as String else ""
                val userID: String? = if (target.hasProperty("id")) target.property("id") as String else null
                val userPIN: String? = if (target.hasProperty("pin")) target.property("pin") as String else null
                if (destDirectory.isNotBlank() && repositoryURL.isNotBlank()) {
                    println("gitClone")
                    GitClone.clone(destDirectory, repositoryURL, userID, userPIN)
                } else{
                    println("## destDir or url is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitClone -P destDir=/Users/test/app/ -P url=https://github.com/app.git -P id=test -P pin=testpin")
                }
            }
        }

        target.tasks.create("gitAddAll", GitAdd::class.java).run {
            description = "add all files for git vcs"
            group = "SelvoLioVCS"
            doLast {
                // A blank destDir only prints usage. The task does not fail in that case.
                val destDirectory: String = if (target.hasProperty("destDir")) target.property("destDir") as String else ""
                if (destDirectory.isNotBlank()) {
                    println("gitAddAll")
                    GitAdd.addAll(destDirectory)
                } else{
                    println("## destDir is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitAddAll -P destDir=/Users/test/app/")
                }
            }
        }

        target.tasks.create("gitAdd", GitAdd::class.java).run {
            description = "add provided files for git vcs"
            group = "SelvoLioVCS"
            doLast {
                val destDirectory: String = if (target.hasProperty("destDir")) target.property("destDir") as String else ""
                val addFiles: String = if (target.hasProperty("files")) target.property("files") as String else ""
                if (addFiles.isNotBlank() && destDirectory.isNotBlank()) {
                    println("gitAdd")
                    // A trailing semicolon is stripped before splitting, so "a.kt;b.kt;" yields
                    // ["a.kt", "b.kt"] rather than a third empty entry. An inner ";;" would still
                    // yield an empty string in the list.
                    val filesArr = ArrayList(addFiles.removeSuffix(";").split(";"))
                    GitAdd.addFiles(destDirectory, filesArr)
                } else{
                    println("## destDir or files is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitAdd -P destDir=/Users/test/app/ -P files=/Users/test/app/main.kt;/Users/test/app/sub.kt")
                }
            }
        }

        target.tasks.create("gitPull", GitPull::class.java).run {
            description = "git pull with provided repository"
            group = "SelvoLioVCS"
            doLast {
                val destDirectory: String = if (target.hasProperty("destDir")) target.property("destDir") as String else ""
                // As in gitClone, credentials are optional and are forwarded as null when not
                // given.
                val userID: String? = if (target.hasProperty("id")) target.property("id") as String else null
                val userPIN: String? = if (target.hasProperty("pin")) target.property("pin") as String else null
                if (destDirectory.isNotBlank()) {
                    println("gitPull")
                    GitPull.pull(destDirectory, userID, userPIN)
                } else{
                    println("## destDir is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitPull -P destDir=/Users/test/app/ -P id=test -P pin=testpin")
                }
            }
        }

        target.tasks.create("gitPush", GitPush::class.java).run {
            description = "git push with provided repository"
            group = "SelvoLioVCS"
            doLast {
                val destDirectory: String = if (target.hasProperty("destDir")) target.property("destDir") as String else ""
                val userID: String? = if (target.hasProperty("id")) target.property("id") as String else null
                val userPIN: String? = if (target.hasProperty("pin")) target.property("pin") as String else null
                if (destDirectory.isNotBlank()) {
                    println("gitPush")
                    // Unlike the pushes inside AddPlugin and RemovePlugin, this call pushes the
                    // given destDir and forwards the optional id and pin.
                    GitPush.pushAll(destDirectory, userID, userPIN)
                } else{
                    println("## destDir is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitPush -P destDir=/Users/test/app/ -P id=test -P pin=testpin")
                }
            }
        }

        target.tasks.create("gitCommitAll", GitCommit::class.java).run {
            description = "commit all files for git vcs"
            group = "SelvoLioVCS"
            doLast {
                val destDirectory: String = if (target.hasProperty("destDir")) target.property("destDir") as String else ""
                // A missing message becomes the empty string and is passed to commitAll unchanged.
                // Only destDir is checked.
                val message: String = if (target.hasProperty("message")) target.property("message") as String else ""
                if (destDirectory.isNotBlank()) {
                    println("gitCommitAll")
                    GitCommit.commitAll(destDirectory, message)
                } else{
                    println("## destDir is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitCommitAll -P destDir=/Users/test/app/ -P message=commit message")
                }
            }
        }

        target.tasks.create("gitCommit", GitCommit::class.java).run {
            description = "commit files for git vcs"
            group = "SelvoLioVCS"
            doLast {
                val destDirectory: String = if (target.hasProperty("destDir")) target.property("destDir") as String else ""
                val message: String = if (target.hasProperty("message")) target.property("message") as String else ""
                val commitFiles: String = if (target.hasProperty("files")) target.property("files") as String else ""
                // Both files and destDir must be non-blank. The message may be empty.
                if (commitFiles.isNotBlank() && destDirectory.isNotBlank()) {
                    println("gitCommit")
                    // Files are parsed the same way as in gitAdd, so "main.kt;sub.kt;" becomes two
                    // entries.
                    val filesArr = ArrayList(commitFiles.removeSuffix(";").split(";"))
                    GitCommit.commitFiles(destDirectory, message, filesArr)
                } else{
                    println("## destDir or files is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitCommit -P destDir=/Users/test/app/ -P files=/Users/test/app/main.kt;/Users/test/app/sub.kt")
                }
            }
        }
    }

    /**
     * Gson maps the JSON keys permissions, dependencies and gradle_plugin onto these properties.
     * All three are nullable JsonArray values, so a key absent from the JSON leaves its property
     * null.
     */
    data class ConfigJson(
            @SerializedName("permissions")
            var permissions: JsonArray?,
            @SerializedName("dependencies")
            var dependencies: JsonArray?,
            @SerializedName("gradle_plugin")
            var gradle_plugin: JsonArray?
            )

    companion object {
        /**
         * Each value is computed once, when the companion object is initialised, from the user.dir
         * system property. A later change to that property does not move these paths.
         */
        val GITDIR = "${System.getProperty("user.dir")}"
        val APPDIR = System.getProperty("user.dir") + "/app"

        /**
         * With user.dir=/work, SRCDIR is /work/app/src/main/java, RESDIR is /work/app/src/main/res
         * and PLUGINSDIR is /work/app/src/main/assets/www/plugins.
         */
        val SRCHOME = APPDIR + "/src/main"
        val SRCDIR = "$SRCHOME/java"
        val RESDIR = "$SRCHOME/res"
        val WWWDIR = "$SRCHOME/assets/www"
        val PLUGINSDIR = "$WWWDIR/plugins"

        /**
         * The config file lives under the working directory itself, not under APPDIR. With
         * user.dir=/work it is /work/plugins/pluginConfig.json.
         */
        val CONFIGFILE = System.getProperty("user.dir") + "/plugins/pluginConfig.json"

        /**
         * These are two pairs of marker strings: each start string has a matching end string, one
         * pair for a module block and one for a metadata block.
         */
        val startModuleStr = "// TOP OF MODULE"
        val endModuleStr = "// BOTTOM OF MODULE"
        val startMetaStr = "// TOP OF METADATA"
        val endMetaStr = "// BOTTOM OF METADATA"
    }
}
