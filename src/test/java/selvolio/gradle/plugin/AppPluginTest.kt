/*
 * Runs the app plugin's tasks end to end. Before each test, the example project is laid out afresh
 * and the app's file list is recorded. Each test then runs tasks through runTask and reads back
 * the files they wrote. Two helpers parse the results: one slices cordova_plugins.js between its
 * marker comments, and one turns pluginConfig.json into maps from each entry to the plugins that
 * recorded it. The tests cover adding and removing one plugin or two overlapping ones, git commit
 * and push, printed information, config rewriting, and building a local Maven repository and its
 * zip.
 */
package selvolio.gradle.plugin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.ZipFile
import org.eclipse.jgit.api.Git
import org.json.JSONException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import selvolio.gradle.plugin.appplugin.GenerateLocalMavenRepository

/** The app jobs, run on a fresh copy of example/ in the working directory (target/app). */
class AppPluginTest {
    /**
     * The plugin's folder name under plugins. The clock name only exists after addSecondPlugin has
     * copied the stamp folder to it.
     */
    private val stamp = "selvolio-plugin-stamp"
    private val clock = "selvolio-plugin-clock"
    /**
     * Paths relative to root, such as "app/build.gradle", taken right after layout so that a full
     * removal can be compared with the starting app.
     */
    private lateinit var originalApp: Set<String>

    /**
     * Runs before every test, so each test gets its own fresh copy of the files the tasks rewrite.
     */
    @BeforeEach
    fun layOut() {
        layOutExample()
        originalApp = appFiles()
    }

    /**
     * Every file at any depth under app, as a path relative to root that text() can read back.
     */
    private fun appFiles() = file("app").walk().filter { it.isFile }.map { it.relativeTo(root).path }.toSet()

    /**
     * Returns the module array and the metadata object from cordova_plugins.js.
     */
    private fun cordovaPlugins(): Pair<List<JsonObject>, JsonObject> {
        val js = text("app/src/main/assets/www/cordova_plugins.js")
        // Takes the text after the start marker up to the end marker, trims it, drops a trailing
        // ";" and parses it as JSON. For example, "// TOP OF MODULE\n[];\n// BOTTOM OF MODULE"
        // yields "[]".
        fun between(start: String, end: String) =
                JsonParser.parseString(js.substring(js.indexOf(start) + start.length, js.indexOf(end)).trim().removeSuffix(";"))
        return between("// TOP OF MODULE", "// BOTTOM OF MODULE").asJsonArray.map { it.asJsonObject } to
                between("// TOP OF METADATA", "// BOTTOM OF METADATA").asJsonObject
    }

    /**
     * Maps each entry's name to the plugin names listed under it, e.g.
     * "android.permission.VIBRATE" to ["selvolio-plugin-stamp"]. The section must exist in the
     * file, or asJsonArray fails on null.
     */
    private fun pluginConfig(section: String) = JsonParser.parseString(text("plugins/pluginConfig.json")).asJsonObject[section].asJsonArray
            .associate { e -> e.asJsonObject["name"].asString to e.asJsonObject["plugin"].asJsonArray.map { it.asJsonObject["name"].asString } }

    /**
     * Clones the stamp plugin as clock and renames it only in plugin.xml. The clock plugin
     * therefore asks for the same permission, dependency, gradle plugin and feature under its own
     * id. Its licence text differs so the merged License can be told apart.
     */
    private fun addSecondPlugin() {
        file("plugins/$stamp").copyRecursively(file("plugins/$clock"))
        file("plugins/$clock/plugin.xml").writeText(text("plugins/$clock/plugin.xml").replace(stamp, clock))
        file("plugins/$clock/LICENSE").writeText("Clock licence.")
    }

    @Test
    fun addPluginInstallsEveryPartOfThePlugin() {
        // The plugin to add is chosen by the moduleName project property.
        runTask("AddPlugin", "moduleName" to stamp)

        assertTrue(file("app/src/main/java/selvolio/stamp/Stamp.java").isFile)
        assertEquals("beep", text("app/src/main/res/raw/beep.txt").trim())
        // A file in a resource subfolder is installed too, not just top-level ones.
        assertEquals("bell", text("app/src/main/res/raw/extra/bell.txt").trim())
        assertTrue(text("app/src/main/assets/www/License").contains("Stamp plugin licence: free to use."))
        assertTrue(text("app/src/main/res/xml/config.xml").contains("<param name=\"android-package\" value=\"selvolio.stamp.Stamp\"/>"))
        assertTrue(text("app/src/main/AndroidManifest.xml").contains("android.permission.VIBRATE"))
        val js = text("app/src/main/assets/www/plugins/$stamp/www/stamp.js")
        // The installed script is wrapped in cordova.define under the id "<plugin id>.<module
        // name>".
        assertTrue(js.startsWith("cordova.define(\"$stamp.Stamp\", function(require, exports, module) {\n"))
        assertTrue(js.endsWith("\n});"))
        val (modules, metadata) = cordovaPlugins()
        val module = modules.single { it["id"].asString == "$stamp.Stamp" }
        assertEquals("plugins/$stamp/www/stamp.js", module["file"].asString)
        assertEquals("window.stamp", module["clobbers"].asJsonArray.single().asString)
        assertEquals("1.0.0", metadata[stamp].asString)
        // Two modules: the example's network-information module already listed, plus this plugin's
        // one.
        assertEquals(2, modules.size)
        val build = text("app/build.gradle")
        // The gradle plugin goes on the first line. The new dependency goes after the existing
        // appcompat line, just above the bottom marker.
        assertTrue(build.startsWith("apply plugin: 'kotlin-android'\n"))
        assertTrue(build.contains("implementation 'androidx.appcompat:appcompat:1.6.1'\nimplementation 'androidx.core:core:1.9.0'\n//BOTTOM OF DEPENDENCIES"))
        // Each added entry is recorded under the plugin that brought it, so removal can tell who
        // still needs it.
        assertEquals(listOf(stamp), pluginConfig("permissions")["android.permission.VIBRATE"])
        assertEquals(listOf(stamp), pluginConfig("dependencies")["androidx.core:core"])
        assertEquals(listOf(stamp), pluginConfig("gradle_plugin")["kotlin-android"])
    }

    @Test
    fun jsModulesOfEveryShapeAreListedUnderTheIdTheyAreDefinedByAndRemoved() {
        val xml = file("plugins/$stamp/plugin.xml")
        // Gives the plugin a mixed-case id, a runs element, two clobbers and a second js-module
        // that has no child elements.
        xml.writeText(xml.readText().replace("id=\"$stamp\"", "id=\"Selvolio-Plugin-Stamp\"")
                .replace("<clobbers target=\"window.stamp\"/>", "<runs /><clobbers target=\"window.stamp\"/><clobbers target=\"window.stamp2\"/>")
                .replace("</js-module>", "</js-module><js-module src=\"www/bare.js\" name=\"Bare\"/>"))
        file("plugins/$stamp/www/bare.js").writeText("module.exports = {};")
        val js = file("app/src/main/assets/www/cordova_plugins.js")
        // Empties the module list to "[]", keeping both markers through $1 and $2. The (?s) flag
        // lets "." span lines. After this, only the plugin's own modules are listed.
        js.writeText(js.readText().replace(Regex("(?s)(// TOP OF MODULE).*(// BOTTOM OF MODULE)"), "$1\n[];\n$2"))

        runTask("AddPlugin", "moduleName" to stamp)

        val (modules, metadata) = cordovaPlugins()
        // Module ids come out in lowercase form here, while the metadata key at the end of this
        // test keeps the id's case as written.
        assertEquals(listOf("$stamp.Stamp", "$stamp.Bare"), modules.map { it["id"].asString })
        modules.forEach { module ->
            assertTrue(text("app/src/main/assets/www/" + module["file"].asString).startsWith("cordova.define(${module["id"]}, "))
        }
        // A bare runs element becomes "runs": true on the module.
        assertTrue(modules[0]["runs"].asBoolean)
        // Both clobbers targets are kept, in plugin.xml order.
        assertEquals(listOf("window.stamp", "window.stamp2"), modules[0]["clobbers"].asJsonArray.map { it.asString })
        assertEquals("1.0.0", metadata["Selvolio-Plugin-Stamp"].asString)

        runTask("RemovePlugin", "moduleName" to stamp)

        // Removal takes out both modules and the metadata key, leaving only the example's network
        // entry.
        assertEquals(emptyList<JsonObject>(), cordovaPlugins().first)
        assertEquals(setOf("cordova-plugin-network-information"), cordovaPlugins().second.keySet())
    }

    @Test
    fun addPluginRejectsASourceOutsideThePluginFolder() {
        val xml = file("plugins/$stamp/plugin.xml")
        // Points a source file at a path that climbs out of the plugin folder.
        xml.writeText(xml.readText().replace("src=\"src/android/Stamp.java\"", "src=\"../pluginConfig.json\""))

        assertThrows(IllegalArgumentException::class.java) { runTask("AddPlugin", "moduleName" to stamp) }
        // The failure comes before any Java source is copied into the app.
        assertFalse(file("app/src/main/java/selvolio").exists())
    }

    @Test
    fun addAndRemoveWhenPluginConfigJsonIsMissing() {
        // Without pluginConfig.json, AddPlugin still creates it with its sections.
        file("plugins/pluginConfig.json").delete()

        runTask("AddPlugin", "moduleName" to stamp)

        assertEquals(listOf(stamp), pluginConfig("permissions")["android.permission.VIBRATE"])
        assertEquals(listOf(stamp), pluginConfig("dependencies")["androidx.core:core"])
        // Deleted again so that RemovePlugin also runs without the file and still removes the
        // source.
        file("plugins/pluginConfig.json").delete()

        runTask("RemovePlugin", "moduleName" to stamp)

        assertFalse(file("app/src/main/java/selvolio/stamp/Stamp.java").exists())
    }

    @Test
    fun addAndRemoveKeepTheManifestUtf8AndTakeOutNodesThatAreNotPermissions() {
        val xml = file("plugins/$stamp/plugin.xml")
        val permission = "<config-file target=\"AndroidManifest.xml\" parent=\"/manifest\">"
        // Adds an application-level activity ahead of the existing permission block, so removal
        // must handle a node that is not a permission.
        xml.writeText(xml.readText().replace(permission, "<config-file target=\"AndroidManifest.xml\" parent=\"/manifest/application\">" +
                "<activity android:name=\"selvolio.stamp.StampActivity\"/></config-file>$permission"))
        val manifest = "app/src/main/AndroidManifest.xml"
        // The test JVM's default charset is US-ASCII (pom.xml); the rewritten manifest must stay UTF-8.
        file(manifest).writeText(text(manifest).replace("android:label=\"Example\"", "android:label=\"예제\""))

        runTask("AddPlugin", "moduleName" to stamp)
        assertTrue(text(manifest).contains("<activity android:name=\"selvolio.stamp.StampActivity\"/>"))

        runTask("RemovePlugin", "moduleName" to stamp)

        // Both the activity and the permission are gone after removal.
        assertFalse(text(manifest).contains("StampActivity") || text(manifest).contains("VIBRATE"))
        // The example's own INTERNET permission and the non-ASCII label survive the round trip.
        assertTrue(text(manifest).contains("android.permission.INTERNET") && text(manifest).contains("android:label=\"예제\""))
    }

    @Test
    fun removePluginKeepsWhatAnotherPluginNeedsAndThenRestoresTheApp() {
        addSecondPlugin()
        runTask("AddPlugin", "moduleName" to stamp)
        runTask("AddPlugin", "moduleName" to clock)
        val license = "app/src/main/assets/www/License"
        assertTrue(text(license).contains("Stamp plugin licence") && text(license).contains("Clock licence."))
        // Shared entries are written once and recorded for both plugins.
        assertEquals(1, Regex("androidx.core:core").findAll(text("app/build.gradle")).count())
        assertEquals(1, Regex("kotlin-android").findAll(text("app/build.gradle")).count())
        assertEquals(1, Regex("VIBRATE").findAll(text("app/src/main/AndroidManifest.xml")).count())
        assertEquals(1, Regex("feature name=\"Stamp\"").findAll(text("app/src/main/res/xml/config.xml")).count())
        // Plugins are listed in the order they were added.
        assertEquals(listOf(stamp, clock), pluginConfig("dependencies")["androidx.core:core"])

        runTask("RemovePlugin", "moduleName" to stamp)

        // Removing stamp cuts its licence out of the merged License and leaves clock's.
        assertEquals("Clock licence.", text(license).trim())
        // Entries clock still lists stay in build.gradle and the manifest.
        assertTrue(text("app/build.gradle").contains("implementation 'androidx.core:core:1.9.0'"))
        assertTrue(text("app/build.gradle").contains("apply plugin: 'kotlin-android'"))
        assertTrue(text("app/src/main/AndroidManifest.xml").contains("VIBRATE"))
        assertEquals(listOf(clock), pluginConfig("permissions")["android.permission.VIBRATE"])
        val (modules, metadata) = cordovaPlugins()
        // Clock's module id ends in ".Stamp" because addSecondPlugin renamed only the plugin id,
        // not the module name.
        assertEquals(listOf("cordova-plugin-network-information.network", "$clock.Stamp"), modules.map { it["id"].asString })
        assertEquals(setOf("cordova-plugin-network-information", clock), metadata.keySet())
        assertFalse(file("app/src/main/assets/www/plugins/$stamp").exists())

        runTask("RemovePlugin", "moduleName" to clock)

        // The License file is left empty rather than deleted, which is why it is the one addition
        // to originalApp on the next line.
        assertEquals("", text(license))
        assertEquals(originalApp + "app/src/main/assets/www/License", appFiles())
        assertFalse(text("app/build.gradle").contains("androidx.core") || text("app/build.gradle").contains("kotlin-android"))
        assertFalse(text("app/src/main/AndroidManifest.xml").contains("VIBRATE"))
        assertFalse(text("app/src/main/res/xml/config.xml").contains("Stamp"))
        // One module is left: the example's network-information entry.
        assertEquals(1, cordovaPlugins().first.size)
        // The sections stay in the file but hold no entries.
        listOf("permissions", "dependencies", "gradle_plugin").forEach { assertTrue(pluginConfig(it).isEmpty()) }
    }

    @Test
    fun addAndRemoveWithVcsPushCommitEveryChangedFileAndPush() {
        // The bare origin sits beside root and is wiped first, so an earlier run cannot leave
        // commits in it.
        val origin = File(root.parentFile, "origin.git").apply { deleteRecursively() }
        Git.init().setBare(true).setDirectory(origin).call()
        // Makes root itself a repository with one commit of the whole app, pushed so origin's HEAD
        // matches.
        val git = Git.init().setDirectory(root).call()
        git.add().addFilepattern(".").call()
        git.commit().setMessage("app").call()
        git.repository.config.apply { setString("remote", "origin", "url", origin.absolutePath); save() }
        git.push().setPushAll().call()
        // Checks that HEAD has the given message, that origin holds the same commit, and that app
        // and plugins have no uncommitted or untracked files.
        fun assertPushedAndClean(message: String) {
            val head = git.repository.resolve("HEAD")
            assertEquals(message, git.repository.parseCommit(head).fullMessage)
            assertEquals(head, Git.open(origin).repository.resolve("HEAD"))
            val status = git.status().addPath("app").addPath("plugins").call()
            assertTrue(status.isClean, "${status.uncommittedChanges} ${status.untracked}")
        }

        // With vcsPush set and no commitMessage, the commit message defaults to "<moduleName> is
        // Added.".
        runTask("AddPlugin", "moduleName" to stamp, "vcsPush" to "true")
        assertPushedAndClean("$stamp is Added.")
        // HEAD has a single parent, so the task made a plain commit rather than a merge.
        assertTrue(git.repository.parseCommit(git.repository.resolve("HEAD")).parentCount == 1)

        // A given commitMessage replaces the default.
        runTask("RemovePlugin", "moduleName" to stamp, "vcsPush" to "true", "commitMessage" to "drop stamp")
        assertPushedAndClean("drop stamp")
        assertEquals(originalApp + "app/src/main/assets/www/License", appFiles())
    }

    @Test
    fun usageTextWhenModuleNameIsMissing() {
        // Snapshot of every app file's contents, to prove the tasks write nothing.
        val before = appFiles().associateWith { text(it) }

        val add = runTask("AddPlugin")
        val remove = runTask("RemovePlugin")

        // Without moduleName, each task prints its usage line instead of acting.
        assertTrue(add.contains("## gradle :selvolio-plugins:AddPlugin -P moduleName="))
        assertTrue(remove.contains("## gradle :selvolio-plugins:RemovePlugin -P moduleName="))
        assertEquals(before, appFiles().associateWith { text(it) })
    }

    @Test
    fun getInformationPrintsInstalledAndAvailablePlugins() {
        fun information(): JsonObject {
            val out = runTask("GetInformation")
            // The JSON is printed between the "//!!--##" line and the "##--!!//" marker.
            return JsonParser.parseString(out.substringAfter("//!!--##\n").substringBefore("##--!!//")).asJsonObject
        }
        val network = """{"module":"cordova-plugin-network-information","version":"2.0.2","name":"network-information"}"""
        val stampInfo = """{"module":"$stamp","version":"1.0.0","name":"Stamp"}"""

        // Before the add, stamp is only available and network-information is installed.
        assertEquals(JsonParser.parseString("""{"installedPlugin":[$network],"availablePlugin":[$stampInfo]}"""), information())

        runTask("AddPlugin", "moduleName" to stamp)

        // After the add, stamp moves to installed, listed after network-information.
        assertEquals(JsonParser.parseString("""{"installedPlugin":[$network,$stampInfo],"availablePlugin":[]}"""), information())
    }

    @Test
    fun applyConfigRewritesTheGivenKeysAndFailsOnMalformedJson() {
        val config = "app/config/SelvoLioConfig.yaml"
        val original = text(config)

        // Malformed data throws JSONException. A run with no data leaves the config exactly as it
        // was.
        assertThrows(JSONException::class.java) { runTask("ApplyConfig", "data" to "{bad") }
        runTask("ApplyConfig")
        assertEquals(original, text(config))

        // The test JVM's default charset is US-ASCII (pom.xml), so the name must still be written as UTF-8.
        runTask("ApplyConfig", "data" to """{"AppName":"데모","AppVersion":"2.0","AppVersionCode":7}""")

        // Only the given keys change and ApplicationID keeps its value. String values are quoted,
        // while the number 7 is written bare.
        assertEquals(listOf("ApplicationID: \"selvolio.example\"", "AppName: \"데모\"", "AppVersion: \"2.0\"", "AppVersionCode: 7"),
                text(config).lines())
    }

    @Test
    fun generateLocalMavenRepositoryLaysTheCacheOutInMavenForm() {
        // The cache is laid out as group/artifact/version/hash/file, with the jar and pom under
        // different hash folders.
        val cache = file("cache/com.example.lib/lib/1.0")
        File(cache, "aa11/lib-1.0.jar").apply { parentFile.mkdirs(); writeText("jar") }
        File(cache, "bb22/lib-1.0.pom").apply { parentFile.mkdirs(); writeText("pom") }
        // A file already in the destination, which the task must clear.
        val stale = file("repo/old.txt").apply { parentFile.mkdirs(); writeText("old") }

        runTask("GenerateLocalMavenRepository", "cacheDirectory" to file("cache").path, "destDirectory" to file("repo").path + "/")

        // Dots in the group become folders, e.g. "com.example.lib" gives "com/example/lib", and
        // the hash folders are dropped.
        assertEquals(setOf("com/example/lib/lib/1.0/lib-1.0.jar", "com/example/lib/lib/1.0/lib-1.0.pom"),
                file("repo").walk().filter { it.isFile }.map { it.relativeTo(file("repo")).path }.toSet())
        assertFalse(stale.exists())
    }

    @Test
    fun clearGradleCacheDirDeletesTheCache() {
        file("cache/group/artifact").mkdirs()

        // The whole cacheDirectory goes, not just its contents.
        runTask("clearGradleCacheDir", "cacheDirectory" to file("cache").path)

        assertFalse(file("cache").exists())
    }

    @Test
    fun makeLocalRepositoryZipFileZipsAndRemovesTheRepository() {
        file("repo/com/example/lib-1.0.jar").apply { parentFile.mkdirs(); writeText("jar") }

        // Called directly rather than through a task.
        GenerateLocalMavenRepository.makeLocalRepositoryZipFile(file("repo").path, file("out/repo.zip").path)

        ZipFile(file("out/repo.zip")).use { zip ->
            assertEquals(listOf("com/", "com/example/", "com/example/lib-1.0.jar"), zip.entries().toList().map { it.name })
            assertEquals("jar", zip.getInputStream(zip.getEntry("com/example/lib-1.0.jar")).reader().readText())
        }
        // The source repository folder is deleted once zipped.
        assertFalse(file("repo").exists())
    }
}
