/*
 * Undoes what a plugin added to an Android app project. It reads the plugin's plugin.xml from
 * plugins/<moduleName> under the working directory, and getAndroidNode picks its android platform
 * element, which most other methods take as input. Each public method handles one kind of element:
 * it deletes copied files, strips merged XML nodes, JS module entries, license text or Gradle
 * lines, and returns the absolute paths it touched. Permissions, dependencies and Gradle plugins
 * are shared between plugins and are counted in the JSON file at SelvoLioPlugin.CONFIGFILE through
 * pullConfigJson, so such a line leaves the project only once no plugin lists it. plugin.xml must
 * still exist while these methods run.
 */
package selvolio.gradle.plugin.appplugin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groovy.util.Node
import groovy.util.NodeList
import groovy.util.XmlNodePrinter
import groovy.util.XmlParser
import groovy.xml.QName
import java.io.BufferedReader
import java.io.File
import java.io.PrintWriter
import java.util.Locale
import org.gradle.api.DefaultTask
import selvolio.gradle.plugin.SelvoLioPlugin
import selvolio.gradle.plugin.utility.Utility

open class RemovePlugin : DefaultTask() {

    /**
     * Deletes the files that the source-file elements copied in. The file name is the part of src
     * after its last slash. A target-dir starting with "src" loses its first "src/" and goes under
     * SRCDIR, one starting with "res" is kept whole under SRCHOME, and any other target-dir is
     * ignored. Example: src "android/Foo.java" with target-dir "src/com/x" gives
     * SRCDIR/com/x/Foo.java.
     */
    fun deleteSource(androidNode: Node?): ArrayList<String> {
        val deletedFileList = ArrayList<String>()
        println("deleteSource")
        androidNode?.getAt(QName.valueOf("source-file"))?.forEach {
            val deleteNode = it as Node
            val src = deleteNode.attribute("src") as String
            var targetDir = deleteNode.attribute("target-dir") as String
            if (targetDir.startsWith("src")) {
                targetDir = targetDir.replaceFirst("src/", "")
                println("src = $src")
                println("target-dir = $targetDir")
                val deletePath = "${SelvoLioPlugin.SRCDIR}/$targetDir/${src.substring(src.lastIndexOf("/") + 1)}"
                val deleteFile = File(deletePath)
                // The canonical-path check keeps a target-dir containing ".." from reaching a file
                // outside SRCDIR; such a path is only logged.
                if (isInsideDir("${SelvoLioPlugin.SRCDIR}", deleteFile)) {
                    deleteFile.delete()
                    deletedFileList.add(deleteFile.absolutePath)
                } else {
                    println("skip delete outside of source dir :: $deletePath")
                }
            } else if (targetDir.startsWith("res")) {
                val deletePath = "${SelvoLioPlugin.SRCHOME}/$targetDir/${src.substring(src.lastIndexOf("/") + 1)}"

                val deleteFile = File(deletePath)
                // The same containment rule as above, measured against SRCHOME because res paths
                // are joined to it.
                if (isInsideDir("${SelvoLioPlugin.SRCHOME}", deleteFile)) {
                    deleteFile.delete()
                    deletedFileList.add(deleteFile.absolutePath)
                } else {
                    println("skip delete outside of source home :: $deletePath")
                }
            }
        }
        return deletedFileList
    }

    /**
     * Deletes what the resource-file elements placed, choosing targets by src. An aar or jar src
     * maps to APPDIR/target. A src that is a directory inside the plugin folder maps each of its
     * direct children, by name, to SRCHOME/target/<child name>. Anything else maps to
     * SRCHOME/target itself.
     */
    fun deleteResource(androidNode: Node?, moduleName: String): ArrayList<String> {
        val deletedFileList = ArrayList<String>()
        println("=============================")
        println("deleteResource")
        androidNode?.getAt(QName.valueOf("resource-file"))?.forEach {
            val deleteNode = it as Node
            val src = deleteNode.attribute("src") as String
            val targetFile = deleteNode.attribute("target") as String
            val deleteFileArr = ArrayList<File>()
            // baseDir has to be the same root that each branch below joins its target to, so that
            // the containment check compares against the right directory.
            val baseDir = if (src.endsWith("aar") || src.endsWith("jar")) "${SelvoLioPlugin.APPDIR}" else "${SelvoLioPlugin.SRCHOME}"

            // src 가 확장자 처리인지 확인 ( aar, jar etc ) => 파일들 삭제
            if (src.endsWith("aar") || src.endsWith("jar")) {
                deleteFileArr.add(File("${SelvoLioPlugin.APPDIR}/${targetFile}"))
            } else {
                // src 가 디렉토리 인지 확인 => 내부적으로 파일들 삭제
                val srcFile = File("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                println("${srcFile.absolutePath} isDirectory :: ${srcFile.isDirectory}")
                // isDirectory is also false when src does not exist, so a missing src falls
                // through to the single-file branch.
                if (srcFile.isDirectory) {
                    // listFiles returns null for a directory it cannot read, and ?. then adds
                    // nothing.
                    srcFile.listFiles()?.forEach { file ->
                        val targetFileName = file.absolutePath.substring(file.absolutePath.lastIndexOf("/")+1)
                        println("delete target = ${SelvoLioPlugin.SRCHOME}/$targetFile/$targetFileName")
                        deleteFileArr.add(File("${SelvoLioPlugin.SRCHOME}/$targetFile/$targetFileName"))
                    }
                } else {
                    // 나머지는 파일 하나로 delete
                    deleteFileArr.add(File("${SelvoLioPlugin.SRCHOME}/$targetFile"))
                }
            }

            // Only targets that exist and lie inside baseDir are removed. deleteRecursively also
            // clears a target that is a directory, and only removed paths are recorded.
            deleteFileArr.forEach { file ->
                if (!isInsideDir(baseDir, file)) {
                    println("skip delete outside of $baseDir :: ${file.path}")
                } else if (file.exists()) {
                    file.deleteRecursively()
                    deletedFileList.add(file.absolutePath)
                }
            }
        }
        return deletedFileList
    }

    /**
     * Removes the files named by lib-file elements. Only the part of src after its last slash is
     * used, always under APPDIR/libs. Missing files are skipped and not recorded.
     */
    fun deleteLibrary(androidNode: Node?): ArrayList<String> {
        val deletedFileList = ArrayList<String>()

        androidNode?.getAt(QName.valueOf("lib-file"))?.forEach {
            val targetFileNode = it as Node
            val src = targetFileNode.attribute("src") as String
            val targetFileName = src.substring(src.lastIndexOf("/") + 1)
            val deleteFile = File("${SelvoLioPlugin.APPDIR}/libs/$targetFileName")
            if (deleteFile.exists()) {
                deleteFile.delete()
                deletedFileList.add(deleteFile.absolutePath)
            }
        }
        return deletedFileList
    }

    /**
     * Strips each licenseFile element's text out of WWWDIR/License. Both texts are trimmed, and
     * the plugin's text is removed wherever it appears as an exact match. The result is trimmed
     * again and written back at once. licenseFileContent carries the updated text into the next
     * element. License is read before any element is checked, so it must exist even when there are
     * none.
     */
    fun deleteLicenseFile(androidNode: Node?, moduleName: String): ArrayList<String> {
        val deletedFileList = ArrayList<String>()
        println("=============================")
        println("deleteFile")
        val licenseFile = File("${SelvoLioPlugin.WWWDIR}/License")
        var licenseFileContent = licenseFile.readText().trim()
        androidNode?.getAt(QName.valueOf("licenseFile"))?.forEach {
            val deleteNode = it as Node
            val src = deleteNode.attribute("src") as String
            val srcFile = File("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
            val srcFileContent = srcFile.readText().trim()
            // Example: License text "A\n\nB" with plugin text "B" becomes "A".
            val str = licenseFileContent.replace(srcFileContent, "").trim()
            licenseFile.writeText(str)
            licenseFileContent = str
            // The License path is added once per licenseFile element, so the list can hold it
            // several times.
            deletedFileList.add(licenseFile.absolutePath)
        }
        return deletedFileList
    }

    /**
     * Removes the XML that config-file elements merged in. config.xml and AndroidManifest.xml are
     * parsed once up front, edited in memory across all elements, and written back at the end even
     * when nothing changed. Any other target file is parsed, edited and written within its own
     * element. Nodes are matched by the value getName returns for their attributes.
     */
    fun pullConfig(androidNode: Node?, moduleName: String): ArrayList<String> {
        val deletedFileList = ArrayList<String>()
        println("=============================")
        println("pullConfig")
        val configFile = File("${SelvoLioPlugin.RESDIR}/xml/config.xml")
        val configXML = getXMLParser().parse(configFile)
        val manifestFile = File("${SelvoLioPlugin.APPDIR}/src/main/AndroidManifest.xml")
        val manifestXML = getXMLParser().parse(manifestFile)
        var isDeleteTarget = false

        androidNode?.getAt(QName.valueOf("config-file"))?.forEach {
            val deleteNode = it as Node
            val target = deleteNode.attribute("target") as String
            // For config.xml, every top-level feature element whose name equals a listed feature's
            // name is removed.
            if (target.endsWith("config.xml")) {
                deleteNode.getAt(QName.valueOf("feature")).forEach { featurenode ->
                    val featureNode = featurenode as Node
                    val featureName = featureNode.attribute("name") as String
                    configXML?.getAt(QName.valueOf("feature"))?.forEach { configfeaturenode ->
                        val configFetureNode = configfeaturenode as Node
                        if (getName(configFetureNode.attributes()) == featureName) {
                            val removeResult = configXML.remove(configfeaturenode)
                            println(" Remove : ${configFetureNode.attribute("name")}, remove result = $removeResult")
                        }
                    }
                }
                deletedFileList.add(configFile.absolutePath)
            } else if (target == "AndroidManifest.xml") {
                val parent = deleteNode.attribute("parent") as String
                val nodeParent = parent.split("/")
                val targetName = nodeParent[nodeParent.size-1]
                // The last segment of parent picks the node to edit. "manifest" or "*" means the
                // root; otherwise it is the first direct child of the root with that tag. Example:
                // parent "/manifest/application" selects the application element.
                val targetNode = if (targetName.toLowerCase() == "manifest" || targetName.toLowerCase() == "*") manifestXML else manifestXML?.getAt(QName.valueOf(targetName))?.get(0) as Node
                deleteNode.children().forEach {
                    val manifestNode = it as Node
                    val deleteNodeArr = ArrayList<Node>()
                    val deleteName = getName(manifestNode.attributes())
                    println(deleteName)
                    // A permission goes once no other plugin needs it; any other node is this plugin's own.
                    if (manifestNode.name() == "uses-permission") {
                        // pullConfigJson returns true only when this plugin was the last one
                        // listing the permission; if another plugin is still registered, the node
                        // stays.
                        isDeleteTarget = pullConfigJson("permissions", getName(manifestNode.attributes())!!, moduleName, deletedFileList)
                    } else {
                        isDeleteTarget = true
                    }
                    if (isDeleteTarget) {
                        // Matches are gathered first and removed afterwards, so the child list is
                        // not changed while it is being walked.
                        targetNode?.children()?.forEach { deletenode ->
                            val deleteNode = deletenode as Node
                            // Matching uses the name value alone, whatever the tag. Two nodes
                            // without any name attribute both give null and so match each other.
                            if (getName(deleteNode.attributes()) == deleteName) {
                                println("Remove : $deleteName")
                                deleteNodeArr.add(deleteNode)
                            }
                        }
                        if (deleteNodeArr.isNotEmpty()) {
                            deleteNodeArr.forEach { deleteNode -> targetNode?.remove(deleteNode) }
                        }
                    }
                }
                deletedFileList.add(manifestFile.absolutePath)
            } else {
                val parent = deleteNode.attribute("parent") as String
                val nodeParent = parent.split("/")
                val targetName = nodeParent[nodeParent.size-1]
                // Other targets resolve under SRCHOME; e.g. target "res/xml/a.xml" gives
                // SRCHOME/res/xml/a.xml.
                val miscFile = File("${SelvoLioPlugin.SRCHOME}/$target")
                val miscXML = getXMLParser().parse(miscFile)
                val targetNode = if (targetName.toLowerCase() == "manifest" || targetName.toLowerCase() == "*") miscXML else miscXML?.getAt(QName.valueOf(targetName))?.get(0) as Node
                deleteNode.children().forEach {
                    val miscNode = it as Node
                    val deleteNodeArr = ArrayList<Node>()
                    val deleteName = getName(miscNode.attributes())
                    println(deleteName)
                    targetNode?.children()?.forEach { deletenode ->
                        val deleteNode = deletenode as Node
                        if (getName(deleteNode.attributes()) == deleteName) {
                            println("remove node : $deleteName")
                            deleteNodeArr.add(deleteNode)
                        }
                    }
                    if (deleteNodeArr.isNotEmpty()) {
                        deleteNodeArr.forEach { deleteNode -> targetNode?.remove(deleteNode) }
                    }
                }
                // The edited tree is printed over its own file as UTF-8, and closing the writer
                // flushes the output.
                val stringWriter = miscFile.writer(Charsets.UTF_8)
                val stringPrinter = XmlNodePrinter(PrintWriter(stringWriter))
                stringPrinter.isPreserveWhitespace = true
                stringPrinter.print(miscXML)
                stringWriter.close()
                deletedFileList.add(miscFile.absolutePath)
            }
        }
        // config.xml and the manifest are written only here, after every config-file element, so
        // all edits from this call land in one write per file.
        val configWriter = configFile.writer(Charsets.UTF_8)
        val configPrinter = XmlNodePrinter(PrintWriter(configWriter))
        configPrinter.isPreserveWhitespace = true
        configPrinter.print(configXML)
        configWriter.close()

        val manifestWriter = manifestFile.writer(Charsets.UTF_8)
        val manifestPrinter = XmlNodePrinter(PrintWriter(manifestWriter))
        manifestPrinter.isPreserveWhitespace = true
        manifestPrinter.print(manifestXML)
        manifestWriter.close()

        return deletedFileList
    }

    /**
     * Drops moduleName from the plugin list of the entry named module in one array (dependencies,
     * gradle_plugin or permissions) of the CONFIGFILE JSON, and creates the file empty if it is
     * missing. Returns true only when that removal left the list empty and the whole entry was
     * deleted, which tells callers no plugin needs the item any more. An unknown node, a missing
     * entry or an unlisted plugin changes nothing and returns false. The file is rewritten,
     * pretty-printed, only after a removal.
     */
    private fun pullConfigJson(node: String, module: String, moduleName: String, deletedFileList: ArrayList<String>? = null): Boolean {
        println("#######################")
        println("pullConfigJson")
        val configFile = File(SelvoLioPlugin.CONFIGFILE)
        if (!configFile.exists()) configFile.createNewFile()
        var isModified = false
        var isDeleteTarget = false
        val allConfigJson = BufferedReader(configFile.reader(Charsets.UTF_8))
        // An empty file parses to null, which records nothing.
        val configJson: SelvoLioPlugin.ConfigJson? = allConfigJson.use { Gson().fromJson(it, SelvoLioPlugin.ConfigJson::class.java) }

        val nodeJsonArr = when(node) {
            "dependencies" -> configJson?.dependencies
            "gradle_plugin" -> configJson?.gradle_plugin
            "permissions" -> configJson?.permissions
            else -> null
        }

        if (nodeJsonArr != null) {
            // name 으로 module 을 찾은 뒤, 그 module 의 plugin 목록에 moduleName 이 있는지 확인한다.
            val moduleJsonFiltered = nodeJsonArr.firstOrNull { it.asJsonObject.get("name").asString == module }
            if (moduleJsonFiltered == null) {
                println("   ***   {$node}  {$module} is not exists. Ignore...   ***")
            } else {
                val pluginJsonArr = moduleJsonFiltered.asJsonObject.get("plugin").asJsonArray
                val pluginJsonFiltered = pluginJsonArr.firstOrNull { it.asJsonObject.get("name").asString == moduleName }
                if (pluginJsonFiltered == null) {
                    println("   ***   {$node}  {$module}  {plugin} does not include {$moduleName}. Ignore...   ***")
                } else {
                    println("   ***   {$node}  {$moduleName}   {plugin} - {$moduleName} is exists. Deleting...   ***")
                    val pluginJsonObj = JsonObject()
                    pluginJsonObj.addProperty("name", moduleName)
                    // JsonArray.remove deletes the first element equal to this new object, and
                    // JsonObject equality compares all members, so only a plugin entry holding
                    // exactly the single name property matches.
                    pluginJsonArr.remove(pluginJsonObj)
                    // 남은 plugin 이 없다면 module 인 아예 삭제
                    if (pluginJsonArr.size() == 0) {
                        nodeJsonArr.remove(moduleJsonFiltered)
                        isDeleteTarget = true
                    }
                    isModified = true
                }
            }
        }
        if (isModified) {
            val gsonBuilder = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting()
            val gson = gsonBuilder.create()
            // The whole configJson is serialised, so the other arrays are written back along with
            // the edited one.
            val str = gson.toJson(configJson)
            configFile.writeText(str)
            deletedFileList?.add(configFile.absolutePath)
        }
        return isDeleteTarget
    }

    /**
     * Deletes the plugin's installed web folder. The id attribute of plugin.xml, lower-cased with
     * the default locale, names a directory under PLUGINSDIR. Utility.getFileListRecursvely is
     * given the list before the folder is removed recursively. A path that resolves outside
     * PLUGINSDIR, or to PLUGINSDIR itself, returns an empty list and deletes nothing.
     */
    fun deleteJS(moduleName: String): ArrayList<String> {
        val deletedFileList = ArrayList<String>()

        println("=============================")
        println("deleteJS")
        val node = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml")

        val moduleDir = (node.attribute("id") as String).toLowerCase(Locale.getDefault())

        // 파일 삭제
        val deleteFile = File("${SelvoLioPlugin.PLUGINSDIR}/${moduleDir}")
        if (!isInsideDir("${SelvoLioPlugin.PLUGINSDIR}", deleteFile)) {
            println("skip delete outside of plugins dir :: ${deleteFile.path}")
            return deletedFileList
        }
        Utility.getFileListRecursvely(deleteFile, deletedFileList)

        if (deleteFile.exists()) {
            deleteFile.deleteRecursively()
        }
        return deletedFileList
    }

    /**
     * Removes from cordova_plugins.js every js-module the plugin declares, both the top-level ones
     * in plugin.xml and those inside the android node. It calls removeJS once per module, and each
     * call rereads and rewrites the file. The returned list holds only the cordova_plugins.js
     * path, which is added even when no module was declared.
     */
    fun pullJS(androidNode: Node?, moduleName: String): ArrayList<String> {
        val deletedFileList = ArrayList<String>()
        println("=============================")
        println("pushJS")

        val gsonBuilder = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting()
        val gson = gsonBuilder.create()
        val id = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml").attribute("id") as String
        val version = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml").attribute("version") as String
        // Plain toLowerCase uses the default locale, as deleteJS does, so module ids and the
        // folder name agree.
        val pluginID = id.toLowerCase()

        val pluginNode = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml")
        pluginNode?.getAt(QName.valueOf("js-module"))?.forEach {
            removeJS(it as Node, gson, pluginID, id, version)
        }

        // android 전용에서 js-module 삭제한다.
        androidNode?.getAt(QName.valueOf("js-module"))?.forEach {
            removeJS(it as Node, gson, pluginID, id, version)
        }
        deletedFileList.add("${SelvoLioPlugin.WWWDIR}/cordova_plugins.js")
        return deletedFileList
    }

    /**
     * Rewrites cordova_plugins.js without this js-module. The module array is the text between
     * startModuleStr and endModuleStr, minus its last two characters, parsed as JSON, and each
     * element whose id is "<pluginID>.<name>" is dropped. The metadata object, cut out between
     * startMetaStr and endMetaStr, loses the key equal to id, which keeps the case it has in
     * plugin.xml. The file is then rebuilt from the untouched prefix, the new array, the text in
     * between, the new object and the rest, with each JSON part followed by a semicolon.
     */
    private fun removeJS(node: Node, gsonBuilder: Gson, pluginID: String, id: String, version: String) {
        val moduleJsonObj = HashMap<String, Any>()
        val src = node.attribute("src") as String
        val name = node.attribute("name") as String

        val file = "plugins/$pluginID/$src"

        val cloberArr = ArrayList<String>()
        val mergeArr = ArrayList<String>()
        node.children().forEach {
            val jsNode = it as Node
            val key = jsNode.name() as String
            when (key) {
                "clobbers" -> {
                    cloberArr.add(jsNode.attribute("target") as String)
                    moduleJsonObj.put(key, cloberArr.toString())
                    println(cloberArr.toString())
                }
                "merges" -> {
                    mergeArr.add(jsNode.attribute("target") as String)
                    moduleJsonObj.put(key, mergeArr.toString())
                }
                "runs" -> {
                    moduleJsonObj.put(key, true)
                }
                else -> {
                    moduleJsonObj.put(key, jsNode.attribute("target") as String)
                }
            }
        }
        moduleJsonObj.put("pluginId", pluginID)
        moduleJsonObj.put("file", file)
        moduleJsonObj.put("id", pluginID + "." + name)

        // cordova_plugins.js 모듈 삭제
        // 기존 모듈 풀어서 삭제하고 write ( id 로 moduleJsonArr 에서 filtering )
        val jsFile = File("${SelvoLioPlugin.WWWDIR}/cordova_plugins.js")
        val jsFileContent = jsFile.readText().trim()
        val startIndex = jsFileContent.indexOf(SelvoLioPlugin.startModuleStr)
        val endIndex = jsFileContent.indexOf(SelvoLioPlugin.endModuleStr)
        var moduleJsonStr = jsFileContent.substring(startIndex+(SelvoLioPlugin.startModuleStr.length), endIndex)
        val parser = JsonParser()
        moduleJsonStr = moduleJsonStr.substring(0, moduleJsonStr.length - 2)
        val moduleJsonArr = parser.parse(moduleJsonStr).asJsonArray

        // module 삭제
        val deleteArr = ArrayList<JsonElement>()
        moduleJsonArr.forEach {
            val jsonObj = it.asJsonObject
            val element = jsonObj["id"]
            // Example: pluginID "x.y" and module name "Z" match only an element whose id is
            // "x.y.Z".
            if (element.asString == "$pluginID.$name") {
                deleteArr.add(it)
            }
        }
        // Removal happens after the walk, so the array is not changed while it is being iterated.
        deleteArr.forEach { moduleJsonArr.remove(it) }
        val finalModuleStr = gsonBuilder.toJson(moduleJsonArr)

        // meta 삭제
        var metaJsonStr = jsFileContent.trim().substring(jsFileContent.trim().indexOf(SelvoLioPlugin.startMetaStr)+(SelvoLioPlugin.startMetaStr.length), jsFileContent.trim().indexOf(SelvoLioPlugin.endMetaStr)-2)
        println(metaJsonStr)
        val metaJsonObj = JsonParser().parse(metaJsonStr).asJsonObject
        metaJsonObj.remove(id)
        metaJsonStr = gsonBuilder.toJson(metaJsonObj)

        // The prefix runs through the start marker, and jsStrMid starts at the end marker. Both
        // markers therefore survive the rewrite, and a later call can find them again.
        val jsStrStart = jsFileContent.substring(0, startIndex+(SelvoLioPlugin.startModuleStr.length))
        val jsStrMid = jsFileContent.substring(endIndex, jsFileContent.trim().indexOf(SelvoLioPlugin.startMetaStr)+(SelvoLioPlugin.startMetaStr.length))
        val jsStrEnd = jsFileContent.substring(jsFileContent.trim().indexOf(SelvoLioPlugin.endMetaStr), jsFileContent.length)
        val jsOutStr = "$jsStrStart\n$finalModuleStr;\n$jsStrMid\n$metaJsonStr;\n$jsStrEnd"
        jsFile.writeText(jsOutStr)
    }

    /**
     * For each dependencies element, looks between the two marker comments in APPDIR/build.gradle
     * for a line whose quoted coordinate begins with the element's module as group:artifact. If
     * one is found and pullConfigJson reports that no plugin still needs it, the exact text
     * "implementation '<module>:<version>'" is removed, in single- or double-quoted form. The
     * build file is rewritten around the markers for every element, even when nothing changed. It
     * is reread at the start of the next element, so edits accumulate.
     */
    fun pullDependencies(androidNode: Node?, moduleName: String): ArrayList<String> {
        val deletedFileList = ArrayList<String>()
        println("=============================")
        println("pullDependencies")

        val startModuleStr = "//START OF DEPENDENCIES (DO NOT REMOVE OR MODIFY THIS LINE.)"
        val endModuleStr = "//BOTTOM OF DEPENDENCIES (DO NOT REMOVE OR MODIFY THIS LINE.)"
        androidNode?.getAt(QName.valueOf("dependencies"))?.forEach {
            val deleteNode = it as Node
            val module = deleteNode.attribute("module") as String
            val version = deleteNode.attribute("version") as String
            val buildFile = File("${SelvoLioPlugin.APPDIR}/build.gradle")
            val buildFileContent = buildFile.readText().trim()
            val startIndex = buildFileContent.indexOf(startModuleStr)
            val endIndex = buildFileContent.indexOf(endModuleStr)
            var moduleStr = buildFileContent.substring(startIndex+(startModuleStr.length), endIndex).trim()
            println("module String = $moduleStr")
            var isExists = false
            moduleStr.split("\n").forEach {
                // 각 dependency 라인의 group:artifact 를 module 과 비교
                try {
                    val dependencyStr = it.trim()
                    // The quote character is taken from the line's last character, so a line
                    // ending in a double quote is split on double quotes.
                    val colonChar = if (dependencyStr.endsWith("'")) "'" else "\""
                    val dependencyArr = dependencyStr.split(colonChar)
                    // Example: "implementation 'com.a:lib:1.0'" splits on the quote into
                    // "implementation ", "com.a:lib:1.0" and "". The middle part splits on colons
                    // to give "com.a:lib". A line with no quote or no colon throws
                    // IndexOutOfBoundsException and is skipped.
                    val parsedArray = dependencyArr[1].split(":")
                    val parsedDependencyStr = "${parsedArray[0]}:${parsedArray[1]}"
                    if (parsedDependencyStr == module.trim()) {
                        isExists = true
                    }
                } catch (e: IndexOutOfBoundsException) {
                    println("exclude :: $deleteNode")
                }
            }
            // 남은 plugin 중 의존하는 것이 없다면 삭제 ( recursively delete 아님 )
            if (isExists) {
                val deleteTarget = pullConfigJson("dependencies", module, moduleName, deletedFileList)
                if (deleteTarget) {
                    // Only text with this element's version is removed; a line for the same module
                    // with another version stays.
                    moduleStr = moduleStr.replace("implementation '$module:$version'", "").replace("implementation \"$module:$version\"", "").trim()
                }
            }
            val buildStrStart = buildFileContent.substring(0, startIndex+(startModuleStr.length))
            val buildStrEnd = buildFileContent.substring(endIndex, buildFileContent.length)
            val buildOutStr = "$buildStrStart\n$moduleStr\n$buildStrEnd"
            buildFile.writeText(buildOutStr)
            deletedFileList.add(buildFile.absolutePath)
        }
        return deletedFileList
    }

    // remove gradle_plugin
    fun pullGradlePlugin(androidNode: Node?, moduleName: String):ArrayList<String> {
        // Each gradle_plugin element calls pullConfigJson first, so the registry is updated even
        // when build.gradle lacks the line. Only when it returns true is every occurrence of
        // "apply plugin: '<module>'" removed and the trimmed file written back.
        val deletedFileList = ArrayList<String>()
        println("=============================")
        println("pullGradlePlugin")
        androidNode?.getAt(QName.valueOf("gradle_plugin"))?.forEach {
            val deleteNode = it as Node
            val module = deleteNode.attribute("module") as String
            val location = deleteNode.attribute("location") as String?
            val buildFile = File("${SelvoLioPlugin.APPDIR}/build.gradle")
            var buildFileContent = buildFile.readText().trim()
            val moduleStr = "apply plugin: \'$module\'"
            val deleteTarget = pullConfigJson("gradle_plugin", module, moduleName, deletedFileList)
            if (deleteTarget) {
                if (buildFileContent.contains(moduleStr)) {
                    println("   ***   {$module} is exists. Deleting.... ***")
                    buildFileContent = buildFileContent.replace(moduleStr, "").trim()
                    buildFile.writeText(buildFileContent)
                    deletedFileList.add(buildFile.absolutePath)
                } else {
                    println("   ***   {$module} is not exists. Skip...   ***")
                }
            }
        }
        return deletedFileList
    }

    /**
     * Returns the value of the last attribute whose key ends in "name", or null when there is
     * none. The parser is not namespace aware, so keys keep their prefix, and "android:name"
     * counts as well as a plain "name". Example: attributes {android:name=x} give "x".
     */
    private fun getName(map: Map<Any?, Any?>): String? {
        var returnVal: String? = null
        map.entries.forEach {
            val key = it.key as String
            val value = it.value as String
            if (key.endsWith("name")) {
                returnVal = value
            }
        }
        return returnVal
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison, and the base
     * directory itself is rejected. Example: base /p/src with file /p/src/a/../../etc resolves to
     * /p/etc, so the result is false.
     */
    private fun isInsideDir(baseDir: String, file: File): Boolean {
        val basePath = File(baseDir).canonicalFile.toPath()
        val targetPath = file.canonicalFile.toPath()
        return targetPath != basePath && targetPath.startsWith(basePath)
    }

    /**
     * Each call builds a fresh validating parser that is not namespace aware, and the two features
     * turn off expansion of external general and parameter entities.
     */
    private fun getXMLParser(): XmlParser {
        val xmlParser = XmlParser(true, false)
        // 외부 엔티티 차단
        xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false)
        xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        xmlParser.errorHandler = null
        return xmlParser
    }

    /**
     * Returns the last platform element whose name is "android", or null when there is none. Only
     * direct platform children of the plugin.xml root are searched.
     */
    fun getAndroidNode(moduleName: String): Node? {
        var returnVal: Node? = null
        val pluginXML = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml")
        val platformNode = pluginXML["platform"] as NodeList
        platformNode.forEach {
            val node = it as Node
            val platformName = node.attribute("name") as String
            if (platformName == "android") {
                println("filter value = $it")
                returnVal = it
            }
        }
        return returnVal
    }

    /**
     * Removes APPDIR/build with everything in it if present. It returns nothing, so callers get no
     * list of deleted paths.
     */
    fun deleteBuildDir() {
        val buildDir = File("${SelvoLioPlugin.APPDIR}/build")
        if (buildDir.exists()) {
            buildDir.deleteRecursively()
        }
    }
}
