/*
 * Installs one plugin package from plugins/<moduleName> under the JVM working directory into an
 * Android app project. getAndroidNode picks the android platform element of plugin.xml, and that
 * node is handed to each copy or push method. These copy sources, resources, libraries, license
 * text and JS modules into the app and www directories, and merge entries into config.xml,
 * AndroidManifest.xml, other XML files, build.gradle, the config JSON file and cordova_plugins.js.
 * Each method returns the paths it wrote or changed. Plugin-supplied src and target paths go
 * through checkInside before they are used, and XML is read with getXMLParser.
 */
package selvolio.gradle.plugin.appplugin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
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
import org.gradle.api.DefaultTask
import selvolio.gradle.plugin.SelvoLioPlugin
import selvolio.gradle.plugin.utility.Utility

/**
 * A Gradle task whose methods build every path from System user.dir and the directory constants of
 * SelvoLioPlugin, not from the Gradle project directory; the project is used only for its copy
 * method.
 */
open class AddPlugin : DefaultTask() {
    /**
     * Returns the direct platform child of plugin.xml whose name attribute is "android", the last
     * one if there are several, or null when there is none; a platform element without a name
     * attribute makes the String cast fail.
     */
    fun getAndroidNode(moduleName: String): Node? {
        var returnVal: Node? = null
        val pluginXML = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml")
        // Indexing a Groovy Node by name gives only its direct children with that element name, so
        // nested platform elements are not seen.
        val platformNode = pluginXML["platform"] as NodeList
        platformNode.forEach {
            val node = it as Node
            val name = node.attribute("name") as String
            if(name == "android") {
                println("filter value = $it")
                returnVal = it
            }
        }
        return returnVal
    }

    /**
     * Copies each source-file of the android node and returns one path per copied entry; a null
     * node gives an empty list. A target-dir starting with "src" has "src/" stripped and lands
     * under SRCDIR, e.g. "src/com/foo" goes to SRCDIR/com/foo; one starting with "res" keeps its
     * full path under SRCHOME; any other target-dir is skipped without copying.
     */
    fun copySource(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copySource")
        if(androidNode != null) {
            // getAt with a QName gives the matching direct children as a NodeList, which is empty
            // rather than null when there are none, so the loop just does nothing.
            val source_file = androidNode?.getAt(QName.valueOf("source-file"))
            source_file?.let { source ->
                source.forEach {
                    println(it)
                    val node = it as Node
                    // The src is validated against the plugin's own folder before it is joined to
                    // that folder for the copy; checkInside throws and stops the whole task when
                    // src climbs out of it.
                    val src = checkInside("${System.getProperty("user.dir")}/plugins/$moduleName", node.attribute("src") as String)
                    var targetDir = node.attribute("target-dir") as String
                    if(targetDir.startsWith("src")) {
                        // Only the exact prefix "src/" is stripped; a value like "srcgen/x" also
                        // passes the startsWith test and is copied under SRCDIR with its name
                        // unchanged.
                        targetDir = targetDir.removePrefix("src/")
                        // The returned string is not used here; the call is made only for the
                        // exception it throws when the target escapes SRCDIR.
                        checkInside(SelvoLioPlugin.SRCDIR, targetDir)
                        println("src = $src")
                        println("target-dir = $targetDir")
                        this.project.copy { spec ->
                            spec.from("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                            spec.into("${SelvoLioPlugin.SRCDIR}/$targetDir")
                        }
                        // The list gets whatever Utility.getPluginFilePath builds from the
                        // plugin-relative src and the target directory.
                        copiedFileList.add(Utility.getPluginFilePath(src, "${SelvoLioPlugin.SRCDIR}/$targetDir"))
                    } else if(targetDir.startsWith("res")) {
                        checkInside(SelvoLioPlugin.SRCHOME, targetDir)
                        println("src = $src")
                        println("target-dir = $targetDir")
                        this.project.copy { spec ->
                            spec.from("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                            spec.into("${SelvoLioPlugin.SRCHOME}/$targetDir")
                        }
                        copiedFileList.add(Utility.getPluginFilePath(src, "${SelvoLioPlugin.SRCHOME}/$targetDir"))
                    }
                }
            }
        }
        return copiedFileList
    }

    /**
     * Copies each resource-file of the android node and returns the written paths. Files ending in
     * aar or jar go to APPDIR/libs under the target's last name segment; directories are copied
     * into APPDIR/src/main/<target>; any other file goes to the target's directory under
     * APPDIR/src/main and is renamed to the target's last segment.
     */
    fun copyResource(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyResource")
        if(androidNode != null) {
            val resource_file = androidNode?.getAt(QName.valueOf("resource-file"))
            resource_file?.let { resource ->
                resource.forEach {
                    val node = it as Node
                    val src            = checkInside("${System.getProperty("user.dir")}/plugins/$moduleName", node.attribute("src") as String)
                    val targetFile     = node.attribute("target") as String
                    // Takes the last path segment of target, e.g. "res/xml/a.xml" gives "a.xml";
                    // with no slash lastIndexOf is -1, so the whole target is used.
                    val targetFileName = targetFile.substring(targetFile.lastIndexOf("/")+1, targetFile.length)
                    println("targetFileName = ${targetFileName}")
                    when {
                        // The test is on the ending only, without a dot, so any src ending in
                        // those letters is treated as a library.
                        src.endsWith("aar") || src.endsWith("jar") -> {
                            println("Library detected : $src")
                            // Only the file name is checked here, since the directory is fixed to
                            // APPDIR/libs.
                            checkInside("${SelvoLioPlugin.APPDIR}/libs", targetFileName)
                            this.project.copy { spec ->
                                spec.from("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                                spec.into("${SelvoLioPlugin.APPDIR}/libs")
                                // The copy keeps the source's name unless renamed, so renaming
                                // lets the plugin choose the library's file name in libs.
                                spec.rename { targetFileName }
                            }
                            copiedFileList.add("${SelvoLioPlugin.APPDIR}/libs${File.separator}$targetFileName")
                        } else -> {
                            checkInside("${SelvoLioPlugin.APPDIR}/src/main", targetFile)
                            val srcFile = File("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                            println("${srcFile.absolutePath} isDirectory :: ${srcFile.isDirectory()}")
                            when
                            {
                                srcFile.isDirectory() -> {
                                    val targetDir = File("${SelvoLioPlugin.APPDIR}/src/main/$targetFile")
                                    // The target folder is created first so that its absolute path
                                    // exists for the listing below.
                                    targetDir.mkdirs()
                                    this.project.copy { spec ->
                                        spec.from("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                                        spec.into("${SelvoLioPlugin.APPDIR}/src/main/$targetFile")
                                    }
                                    // The list itself is passed in for
                                    // Utility.getPluginDirectoryPath to fill, instead of a
                                    // returned list being merged.
                                    Utility.getPluginDirectoryPath(srcFile.absolutePath, targetDir.absolutePath, copiedFileList)
                                } else -> {
                                // Since targetFileName is a suffix of targetFile, the rebuilt path
                                // equals targetFile, e.g. "res/xml/" plus "a.xml" gives back
                                // "res/xml/a.xml".
                                checkInside("${SelvoLioPlugin.APPDIR}/src/main", "${targetFile.removeSuffix(targetFileName)}$targetFileName")
                                this.project.copy { spec ->
                                    spec.from("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                                    // The copy goes into the target's parent folder, here
                                    // "res/xml/", and the rename below gives the file the target's
                                    // name.
                                    spec.into("${SelvoLioPlugin.APPDIR}/src/main/${targetFile.removeSuffix(targetFileName)}")
                                    spec.rename { targetFileName }
                                }
                                copiedFileList.add("${SelvoLioPlugin.APPDIR}/src/main/${targetFile.removeSuffix(targetFileName)}$targetFileName")
                            }
                            }
                        }
                    }
                }
            }
        }
        return copiedFileList
    }

    fun copyLibrary(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyLibrary")
        if(androidNode != null) {
            val lib_file = androidNode?.getAt(QName.valueOf("lib-file"))
            lib_file?.let { lib ->
                lib.forEach {
                    val node = it as Node
                    val src = checkInside("${System.getProperty("user.dir")}/plugins/$moduleName", node.attribute("src") as String)
                    println(src)
                    this.project.copy { spec ->
                        spec.from("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                        spec.into("${SelvoLioPlugin.APPDIR}/libs")
                    }
                    copiedFileList.add(Utility.getPluginFilePath("$moduleName/$src", "${SelvoLioPlugin.APPDIR}/libs"))
                }
            }
        }
        return copiedFileList
    }

    /**
     * Appends the text of each licenseFile entry of the android node to WWWDIR/License. Each entry
     * adds the same License path to the result, so the list may hold it more than once.
     */
    fun copyLicenseFile(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyFile")
        val licenseFile = File("${SelvoLioPlugin.WWWDIR}/License")
        if(!licenseFile.exists())
            licenseFile.createNewFile()
        if(androidNode != null) {
            val file = androidNode?.getAt(QName.valueOf("licenseFile"))
            file?.let { lib ->
                lib.forEach {
                    val node = it as Node
                    val src = checkInside("${System.getProperty("user.dir")}/plugins/$moduleName", node.attribute("src") as String)
                    val srcFile = File("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                    // The content is trimmed and then framed by five newlines on each side, which
                    // keeps texts from different plugins apart.
                    val srcFileContent = srcFile.readText(Charsets.UTF_8).trim()
                    // The text is appended, so the file holds the text of every installed plugin.
                    // The file is created empty even when the plugin lists none.
                    licenseFile.appendText("\n\n\n\n\n${srcFileContent}\n\n\n\n\n", Charsets.UTF_8)
                    copiedFileList.add(licenseFile.absolutePath)
                }
            }
        }
        return copiedFileList
    }

    /**
     * Merges the config-file entries of the android node into XML files. config.xml and
     * AndroidManifest.xml are parsed once up front, changed in memory and written back at the end,
     * so both must exist and are rewritten even when the node is null or nothing changed. Any
     * other target file is parsed, changed and written inside the loop, so a later entry for the
     * same file reads what the earlier one wrote.
     */
    fun pushConfig(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushConfig")
        val configFile = File("${SelvoLioPlugin.RESDIR}/xml/config.xml")
        val configXML = getXMLParser().parse(configFile)

        val manifestFile = File("${SelvoLioPlugin.APPDIR}/src/main/AndroidManifest.xml")
        val manifestXML = getXMLParser().parse(manifestFile)
        if(androidNode != null) {
            val config_file = androidNode?.getAt(QName.valueOf("config-file"))
            config_file?.let {
                it.forEach {
                    val node = it as Node
                    val target = node.attribute("target") as String
                    // Any target ending in config.xml is merged into RESDIR/xml/config.xml,
                    // whatever folder the target names.
                    if(target.endsWith("config.xml")) {
                        val featureNodeArr = node.getAt(QName.valueOf("feature"))
                        featureNodeArr.forEach { featurenode->
                            val featureNode = featurenode as Node
                            val featureName = featureNode.attribute("name") as String
                            configXML?.getAt(QName.valueOf("feature"))?.let { configFeatureNodeArr->
                                configFeatureNodeArr.forEach { configfeaturenode->
                                    val configFetureNode = configfeaturenode as Node
                                    // An existing feature whose name attribute equals the new one
                                    // is removed before the new one is appended, so installing the
                                    // plugin again replaces features instead of duplicating them.
                                    if(getName(configFetureNode.attributes()) == featureName) {
                                        val removeResult = configXML.remove(configfeaturenode)
                                        println("""refresh already defined Node : ${configFetureNode.attribute("name")}, remove result = $removeResult""")
                                    }
                                }
                            }
                            configXML?.append(featureNode)
                        }
                        copiedFileList.add(configFile.absolutePath)
                    } else if(target=="AndroidManifest.xml") {
                        // Only the last segment of parent counts, e.g. "/manifest/application"
                        // gives "application"; "*" or "manifest" means the root, any other name
                        // means the first direct child of the root with that name, and an absent
                        // child makes get(0) throw.
                        val nodeParent = (node.attribute("parent") as String).split("/")
                        val targetName = nodeParent[nodeParent.size-1]
                        val targetNode = when (targetName.toLowerCase()) {
                            "*", "manifest" -> manifestXML
                            else -> manifestXML?.getAt(QName.valueOf(targetName))?.get(0) as Node
                        }
                        // Each child of the config-file entry replaces the target's children that
                        // carry the same name-like attribute. Matches are gathered first and
                        // removed afterwards so the child list is not changed while it is walked.
                        // When the new child has no such attribute, getName returns null and every
                        // child without one matches too.
                        node.children().forEach { manifestnode->
                            val manifestNode = manifestnode as Node
                            val deleteNodeArr = ArrayList<Node>()
                            val deleteName = getName(manifestNode.attributes())
                            println(deleteName)
                            targetNode.children().forEach { deletenode->
                                val deleteNode = deletenode as Node
                                if(getName(deleteNode.attributes()) == deleteName) {
                                    println("refresh already defined node : $deleteName")
                                    deleteNodeArr.add(deleteNode)
                                }
                            }
                            if(deleteNodeArr.isNotEmpty()) {
                                deleteNodeArr.forEach {
                                    targetNode.remove(it)
                                }
                            }
                            targetNode.append(manifestNode)
                            println(manifestNode)
                            // A uses-permission element is also recorded under "permissions" in
                            // the config JSON; one without a name attribute makes the !! throw.
                            if(manifestNode.name() == "uses-permission") {
                                val name = getName(manifestNode.attributes())!!
                                copiedFileList.addAll(pushConfigJson("permissions", name, moduleName))
                            }
                        }
                        copiedFileList.add(manifestFile.absolutePath)
                    } else {
                        val nodeParent = (node.attribute("parent") as String).split("/")
                        val targetName = nodeParent[nodeParent.size-1]
                        // The target is taken relative to SRCHOME and rejected by checkInside if
                        // it leaves that folder.
                        val miscFile = File("${SelvoLioPlugin.SRCHOME}/${checkInside(SelvoLioPlugin.SRCHOME, target)}")
                        val miscXML = getXMLParser().parse(miscFile)
                        // Same parent rule as the manifest branch, applied to the root of this
                        // file.
                        val targetNode = when (targetName.toLowerCase()) {
                            "*", "manifest" -> miscXML
                            else -> miscXML?.getAt(QName.valueOf(targetName))?.get(0) as Node
                        }
                        node.children().forEach { miscnode ->
                            val miscNode = miscnode as Node
                            val deleteNodeArr = ArrayList<Node>()
                            val deleteName = getName(miscNode.attributes())
                            println(deleteName)
                            targetNode.children().forEach { deletenode ->
                                val deleteNode = deletenode as Node
                                if(getName(deleteNode.attributes()) == deleteName) {
                                    println("refresh already defined node : $deleteName")
                                    deleteNodeArr.add(deleteNode)
                                }
                            }
                            if(deleteNodeArr.isNotEmpty()) {
                                deleteNodeArr.forEach {
                                    targetNode.remove(it)
                                }
                            }
                            targetNode.append(miscNode)
                        }
                        val stringWriter = miscFile.writer(Charsets.UTF_8)
                        val stringPrinter = XmlNodePrinter(PrintWriter(stringWriter))
                        // Whitespace is kept so that text content is printed as read instead of
                        // being reformatted.
                        stringPrinter.isPreserveWhitespace = true
                        stringPrinter.print(miscXML)
                        stringWriter.close()
                        copiedFileList.add(miscFile.absolutePath)
                    }

                }
            }
        }
        // config.xml
        val configWriter = configFile.writer(Charsets.UTF_8)
        // config.xml is written after all entries are merged, so every feature change reaches the
        // file at once.
        val configPrinter = XmlNodePrinter(PrintWriter(configWriter))
        configPrinter.isPreserveWhitespace  = true
        configPrinter.print(configXML)
        configWriter.close()

        // androidmanifest.xml
        val manifestWriter = manifestFile.writer(Charsets.UTF_8)
        val manifestPrinter = XmlNodePrinter(PrintWriter(manifestWriter))
        manifestPrinter.isPreserveWhitespace  = true
        manifestPrinter.print(manifestXML)
        manifestWriter.close()

        return copiedFileList
    }

    /**
     * Records in the config JSON file that plugin moduleName uses entry module in section node,
     * which must be "dependencies", "gradle_plugin" or "permissions"; any other section changes
     * nothing. The first call for module "m" from plugin "p" adds
     * {"name":"m","plugin":[{"name":"p"}]}; a later call from plugin "q" appends {"name":"q"} to
     * that plugin array; a repeat call changes nothing. The file is rewritten, and its path
     * returned, only when something was added.
     */
    private fun pushConfigJson(node: String, module: String, moduleName: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("#######################")
        println("pushConfigJson")
        val configFile = File(SelvoLioPlugin.CONFIGFILE)
        if(!configFile.exists()) {
            // A missing file is created empty so the reader below can open it.
            configFile.createNewFile()
        }
        var isModified = false
        val allConfigJson = BufferedReader(configFile.reader(Charsets.UTF_8))
        // An empty file parses to null and starts with empty sections.
        val configJson = allConfigJson.use { Gson().fromJson(it, SelvoLioPlugin.ConfigJson::class.java) }
                ?: SelvoLioPlugin.ConfigJson(JsonArray(), JsonArray(), JsonArray())
        println(configJson)
        val nodeJsonArr = when (node) {
            "dependencies" -> configJson.dependencies
            "gradle_plugin" -> configJson.gradle_plugin
            "permissions" -> configJson.permissions
            else -> null
        }
        nodeJsonArr?.let { originnodeJsonArr ->
            val moduleJsonFiltered = originnodeJsonArr.firstOrNull {
                it.asJsonObject["name"].asString == module
            }
            if (moduleJsonFiltered == null) {
                println("   ***   {${node}}  {${module}} is not exists. Creating node....   ***")
                val jsonObj = JsonObject()
                val contentArr = JsonArray()
                val jsonContentObj = JsonObject()
                jsonContentObj.addProperty("name", moduleName)
                contentArr.add(jsonContentObj)
                jsonObj.addProperty("name", module)
                jsonObj.add("plugin", contentArr)
                originnodeJsonArr.add(jsonObj)
                println(Gson().toJson(originnodeJsonArr))
                isModified = true
            } else {
                val pluginJsonFiltered = moduleJsonFiltered.asJsonObject["plugin"].asJsonArray.firstOrNull {
                    it.asJsonObject["name"].asString == moduleName
                }
                if(pluginJsonFiltered == null) {
                    println("   ***   {${node}}  {${module}}  {plugin} does not include {${moduleName}}. Adding...   ***")
                    val pluginJsonObj = JsonObject()
                    pluginJsonObj.addProperty("name", moduleName)
                    moduleJsonFiltered.asJsonObject["plugin"].asJsonArray.add(pluginJsonObj)
                    isModified = true
                } else {
                    println("   ***   {${node}}  {${moduleName}}   {plugin} - {${moduleName}} is already exists. skip...   ***")
                }
            }
        }
        if(isModified) {
            // The file is written in pretty-printed form.
            val gsonBuilder = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()
            println("final configJson = ${gsonBuilder.toJson(configJson)}")
            // 변경된 문자열을 config파일에 적용
            configFile.writeText(gsonBuilder.toJson(configJson))
            copiedFileList.add(configFile.absolutePath)
        }
        return copiedFileList
    }

    /**
     * Copies the js-module files of plugin.xml into PLUGINSDIR/<lower-cased id>/www and wraps each
     * one in a cordova.define call. For id "Foo.Bar" and module name "Baz" the module is defined
     * as "foo.bar.Baz"; the name keeps its case. Modules whose src ends in the same file name end
     * up in the same file, the later one overwriting the earlier.
     */
    fun copyJS(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyJS")
        val id = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml").attribute("id") as String
        // The lower-cased id becomes a folder name under PLUGINSDIR, so it is checked before any
        // copy into it.
        checkInside(SelvoLioPlugin.PLUGINSDIR, id.toLowerCase())
        val pluginNode = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml")
        val jsPlatformNodes = pluginNode["js-module"] as NodeList
        // Top-level js-modules apply to every platform and are handled first, then the
        // android-only ones. Both go into the returned list.
        jsPlatformNodes.forEach {
            val node = it as Node
            val src = checkInside("${System.getProperty("user.dir")}/plugins/$moduleName", node.attribute("src") as String)
            val name = node.attribute("name") as String
            this.project.copy { spec ->
                spec.from("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                spec.into("${SelvoLioPlugin.PLUGINSDIR}/${id.toLowerCase()}/www")
            }
            // Takes the text after the last slash of src, the name under which the copy lands in
            // the www folder.
            val fileName = src.substring(src.lastIndexOf("/") + 1, src.length)
            val copiedFile = File("${SelvoLioPlugin.PLUGINSDIR}/${id.toLowerCase()}/www/$fileName")
            // The copy has just replaced the file from the plugin's source, so running the task
            // again wraps the original text once instead of wrapping it twice.
            val jsFileContent = copiedFile.readText(Charsets.UTF_8)
            val headStr = "cordova.define(\"${id.toLowerCase()}.${name}\", function(require, exports, module) {\n"
            val footStr = "\n});"
            copiedFile.writeText(headStr + jsFileContent + footStr, Charsets.UTF_8)
            copiedFileList.add(copiedFile.absolutePath)
        }
        if(androidNode != null) {
            val file = androidNode?.getAt(QName.valueOf("js-module"))
            file?.let { lib ->
                lib.forEach {
                    val node = it as Node
                    val src = checkInside("${System.getProperty("user.dir")}/plugins/$moduleName", node.attribute("src") as String)
                    val name = node.attribute("name") as String
                    this.project.copy { spec ->
                        spec.from("${System.getProperty("user.dir")}/plugins/$moduleName/$src")
                        spec.into("${SelvoLioPlugin.PLUGINSDIR}/${id.toLowerCase()}/www")
                    }
                    val fileName = src.substring(src.lastIndexOf("/") + 1, src.length)
                    val copiedFile = File("${SelvoLioPlugin.PLUGINSDIR}/${id.toLowerCase()}/www/$fileName")
                    val jsFileContent = copiedFile.readText(Charsets.UTF_8)
                    val headStr = "cordova.define(\"${id.toLowerCase()}.${name}\", function(require, exports, module) {\n"
                    val footStr = "\n});"
                    copiedFile.writeText(headStr + jsFileContent + footStr, Charsets.UTF_8)
                    copiedFileList.add(copiedFile.absolutePath)
                }
            }
        }
        return copiedFileList
    }

    /**
     * Registers every js-module of plugin.xml in cordova_plugins.js by calling mergeJS once per
     * module, top-level modules first and then the android ones. The returned list always holds
     * the cordova_plugins.js path, even when there are no modules. The root must carry both id and
     * version attributes or the String casts fail.
     */
    fun pushJS(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushJS")
        val gsonBuilder = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()
        val id = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml").attribute("id") as String
        val version = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml").attribute("version") as String
        val pluginID = id.toLowerCase()
        val pluginNode = getXMLParser().parse("${System.getProperty("user.dir")}/plugins/$moduleName/plugin.xml")
        pluginNode?.getAt(QName.valueOf("js-module"))?.let { node ->
            node.forEach {
                mergeJS(it as Node, gsonBuilder, pluginID, id, version)
            }
        }
        if(androidNode != null) {
            val file = androidNode?.getAt(QName.valueOf("js-module"))
            file?.let { lib ->
                lib.forEach {
                    mergeJS(it as Node, gsonBuilder, pluginID, id, version)
                }
            }
        }
        copiedFileList.add("${SelvoLioPlugin.WWWDIR}/cordova_plugins.js")
        return copiedFileList
    }

    /**
     * Rewrites WWWDIR/cordova_plugins.js so that it lists this module once and maps the plugin id
     * to its version. The file must contain the module markers followed by the meta markers; the
     * module array between the first pair and the meta object between the second pair are parsed,
     * updated and put back in place, and all other text is kept.
     */
    private fun mergeJS(node: Node, gsonBuilder: Gson, pluginID: String, id: String, version: String) {
        val moduleJsonObj = HashMap<String, Any>()
        val src = node.attribute("src") as String
        val name = node.attribute("name") as String
        val file = "plugins/$pluginID/$src"
        val cloberArr = ArrayList<String>()
        val mergeArr = ArrayList<String>()
        // The child nodes give the module's keys; cordova_plugins.js is then rewritten once, so a
        // module with no child nodes is listed too.
        node.children().forEach { jsnode->
            val jsNode = jsnode as Node
            // The child element name becomes the key, e.g. a clobbers child gives key "clobbers".
            val key = jsNode.name() as String
            when(key) {
                "runs"  -> {
                    // A runs child stores true and needs no target attribute.
                    moduleJsonObj[key] = true
                }
                "clobbers" -> {
                    cloberArr.add(jsNode.attribute("target") as String)
                    // The whole list is stored as one string such as "[window.a, window.b]", which
                    // makeArrayStrFromText later turns into a real JSON array.
                    moduleJsonObj[key] = cloberArr.toString()
                    println(cloberArr.toString())
                }
                "merges" -> {
                    mergeArr.add(jsNode.attribute("target") as String)
                    moduleJsonObj[key] = mergeArr.toString()
                }
                else -> {
                    // Any other child stores its target attribute as a string; a child without one
                    // makes the cast fail.
                    moduleJsonObj[key] = jsNode.attribute("target") as String
                }
            }
        }
        // These are set after the children, so they overwrite a child that used the name pluginId,
        // file or id.
        moduleJsonObj["pluginId"] = pluginID
        moduleJsonObj["file"] = file
        moduleJsonObj["id"] = "$pluginID.$name"
        // cordova_plugins.js 파일을 읽어들임
        val jsFile = File("${SelvoLioPlugin.WWWDIR}/cordova_plugins.js")
        // Both blocks are searched in the trimmed text.
        val jsFileContent = jsFile.readText(Charsets.UTF_8).trim()

        // cordova_plugins.js 파일 파싱준비
        val startIndex = jsFileContent.indexOf(SelvoLioPlugin.startModuleStr)
        val endIndex = jsFileContent.indexOf(SelvoLioPlugin.endModuleStr)
        //!!! JsonArray 형태로 저장되어있는 플러그인 정보 파일 문자열(cordova_plugins.js)
        val moduleJsonStr = jsFileContent.substring(startIndex + SelvoLioPlugin.startModuleStr.length, endIndex)
        //문자열을 JsonArray 형태로 파싱
        val moduleJsonArr = JsonParser().parse(moduleJsonStr.substring(0, moduleJsonStr.length-2)).asJsonArray

        // 같은 id 정보를 가진 항목을 필터링
        // 신규 데이터를 삽입전에 기존 데이터 refresh 과정
        val deleteArr = ArrayList<JsonElement>()
        // Entries are matched on "<pluginID>.<name>", the lower-cased id under which copyJS
        // defines the module.
        moduleJsonArr.forEach {
            val jsonObj = it.asJsonObject
            if(jsonObj["id"].asString == "$pluginID.$name")
                deleteArr.add(it)
        }
        deleteArr.forEach {
            moduleJsonArr.remove(it)
        }

        // 문자열로 최종 기록될 데이터 세팅
        val moduleJsonObjStr = if(moduleJsonObj.size == 0) "" else (if(moduleJsonArr.size() == 0) "" else ",") + makeArrayStrFromText(gsonBuilder.toJson(moduleJsonObj))

        val jsModuleStr = gsonBuilder.toJson(moduleJsonArr)

        // Removing the closing bracket lets the new entry, which starts with a comma unless the
        // list is empty, go in before a fresh one, and the result is reparsed to normalise the layout.
        val finalModuleStr = moduleStrToJsonStr(gsonBuilder, "${jsModuleStr.removeSuffix("]").trimEnd()}\n$moduleJsonObjStr\n]")

        //MetaData load from cordova_plugins.js

        val startMetaIndex = jsFileContent.trim().indexOf(SelvoLioPlugin.startMetaStr)
        val endMetaIndex = jsFileContent.trim().indexOf(SelvoLioPlugin.endMetaStr)
        // As with the module block, two characters before the end marker are cut off, matching the
        // ";" and newline written after the meta object below.
        val metaJsonStr = jsFileContent.substring(startMetaIndex + SelvoLioPlugin.startMetaStr.length, endMetaIndex-2)
        println(metaJsonStr)
        val metaJsonObj = JsonParser().parse(metaJsonStr).asJsonObject
        // Removing first and adding again replaces an older version; the key is the id as written
        // in plugin.xml, while module entries use the lower-cased form.
        metaJsonObj.remove(id)
        metaJsonObj.addProperty(id, version)
        val jsMetaStr = gsonBuilder.toJson(metaJsonObj)
        // The file is rebuilt as: text up to the end of the module start marker, the new array,
        // the text from the module end marker to the end of the meta start marker, the new meta
        // object, then the rest from the meta end marker. This requires the module block to come
        // before the meta block.
        val jsStrStart = jsFileContent.substring(0, startIndex + SelvoLioPlugin.startModuleStr.length)
        val jsStrMid = jsFileContent.substring(endIndex, startMetaIndex + SelvoLioPlugin.startMetaStr.length)
        val jsStrEnd = jsFileContent.substring(endMetaIndex, jsFileContent.length)
        val jsOutStr = "${jsStrStart}\n$finalModuleStr;\n$jsStrMid\n$jsMetaStr;\n$jsStrEnd"
        jsFile.writeText(jsOutStr, Charsets.UTF_8)
    }

    /**
     * Unquotes the first bracketed span in the Gson output and quotes each comma-separated item,
     * e.g. {"clobbers": "[window.foo]"} becomes {"clobbers": ["window.foo"]}. Text without a
     * bracketed span is given back as it is.
     */
    private fun makeArrayStrFromText(original: String): String {
        if (!original.contains("[")) return original
        var resultStr = original.replace("\"[", "[")
        resultStr = resultStr.replace("]\"", "]")
        // Only the first span from "[" to the next "]" is rebuilt; the first step already removed
        // all quotes next to brackets.
        val moduleStr = resultStr.substring(resultStr.indexOf("["), resultStr.indexOf("]")+1)
        // Items are split on ", ", the separator of the list's toString, e.g. "[a.b, c.d]" gives
        // a.b and c.d, which become ["a.b","c.d"].
        val moduleArr = moduleStr.removePrefix("[").removeSuffix("]").split(", ")
        var modifiedModuleStr: String = ""
        moduleArr.forEach {
            modifiedModuleStr = "$modifiedModuleStr,\"$it\""
        }
        modifiedModuleStr = "[${modifiedModuleStr.removePrefix(",")}]"
        return resultStr.replace(moduleStr, modifiedModuleStr)
    }

    /**
     * Parses the text as a JSON array and prints it again with the given Gson, which normalises
     * spacing and indentation; text that is not a JSON array makes the parse throw.
     */
    private fun moduleStrToJsonStr(gsonBuilder: Gson, moduleStr: String) : String {
        //문자열을 JsonArray 형태로 파싱
        val moduleJsonArr = JsonParser().parse(moduleStr).asJsonArray

        //JsonArray 형태로 다시 문자열 dump
        val jsModuleStr = gsonBuilder.toJson(moduleJsonArr)
        println(jsModuleStr)
        return jsModuleStr
    }

    /**
     * Adds an implementation line to APPDIR/build.gradle for each dependencies element of the
     * android node, inside the block between the two marker lines, unless the same group:artifact
     * is already listed; the version is not compared. The file is reread for each element, so
     * earlier additions count as present. The whole file is trimmed, so the written file has no
     * trailing newline. Both markers must be present.
     */
    fun pushDependencies(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushDependencies")
        val startModuleStr: String = "//START OF DEPENDENCIES (DO NOT REMOVE OR MODIFY THIS LINE.)"
        val endModuleStr: String = "//BOTTOM OF DEPENDENCIES (DO NOT REMOVE OR MODIFY THIS LINE.)"

        if(androidNode != null) {
            val dependencies = androidNode?.getAt(QName.valueOf("dependencies"))
            dependencies?.let { dependency ->
                dependency.forEach {
                    val node = it as Node
                    //Load module & version in added plugin
                    val module = node.attribute("module") as String
                    val version = node.attribute("version") as String

                    //build.gradle file load & String parsing
                    val buildFile = File("${SelvoLioPlugin.APPDIR}/build.gradle")
                    // 파일내용 String으로 load & check if already contains with trim() & indexOf
                    val buildFileContent = buildFile.readText(Charsets.UTF_8).trim()
                    val startIndex = buildFileContent.indexOf(startModuleStr)
                    val endIndex = buildFileContent.indexOf(endModuleStr)
                    // The block between the markers is trimmed, so blank lines at its edges are
                    // dropped when it is written back.
                    var moduleStr = buildFileContent.substring(startIndex + startModuleStr.length, endIndex).trim()
                    println("module String = $moduleStr")

                    val moduleArr = moduleStr.split("\n")
                    var isExists = false
                    moduleArr.forEach { dependencystr ->
                        try {
                            val moduleEle = dependencystr.trim()
                            // The quote type is guessed from the last character: a line ending in
                            // ' is split on single quotes, any other line on double quotes.
                            var colonChar = "\""
                            if(moduleEle.endsWith("'")) {
                                colonChar = "'"
                            }
                            // For "implementation 'com.a:b:1.0'" the quoted part is com.a:b:1.0,
                            // giving group and artifact "com.a:b". A line without the quote or
                            // without a colon inside it throws IndexOutOfBoundsException and is
                            // just skipped.
                            val parsedArray = moduleEle.split(colonChar)[1].split(":")
                            val parsedModule = """${parsedArray[0]}:${parsedArray[1]}"""
                            if(parsedModule == module.trim()) {
                                isExists = true
                            }
                        } catch (e:IndexOutOfBoundsException) {
                            println("exclude :: $it")
                        }
                    }
                    // A new line is written with single quotes as module:version.
                    if(!isExists) moduleStr = "$moduleStr\nimplementation '$module:$version'"

                    val buildStrStart = buildFileContent.substring(0, startIndex + startModuleStr.length)
                    val buildStrEnd = buildFileContent.substring(endIndex, buildFileContent.length)
                    // The block is placed on its own lines between the start marker and the end
                    // marker, with the rest of the file kept.
                    val buildOutStr = "${buildStrStart}\n$moduleStr\n$buildStrEnd"
                    buildFile.writeText(buildOutStr, Charsets.UTF_8)

                    //config.json 수정: also when the line already exists, so every plugin that needs
                    // the dependency is recorded; pushConfigJson skips an entry already recorded.
                    copiedFileList.addAll(pushConfigJson("dependencies",module, moduleName))
                    // The build.gradle path is added once per element, so it can appear several
                    // times in the result.
                    copiedFileList.add(buildFile.absolutePath)
                }
            }
        }
        return copiedFileList
    }

    /**
     * Adds "apply plugin: '<module>'" to APPDIR/build.gradle for each gradle_plugin element of the
     * android node, unless that exact text is already in the file, and records the module under
     * "gradle_plugin" in the config JSON either way.
     */
    fun pushGradlePlugin(androidNode: Node?, moduleName: String): ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushGradlePlugin")

        if(androidNode != null) {
            val gradle_plugin_list = androidNode?.getAt(QName.valueOf("gradle_plugin"))
            gradle_plugin_list?.let { gradle_plugins ->
                gradle_plugins.forEach {
                    val node = it as Node
                    val module = node.attribute("module") as String
                    var location = node.attribute("location") as String?
                    val buildFile = File("${SelvoLioPlugin.APPDIR}/build.gradle")
                    var buildFileContent = buildFile.readText(Charsets.UTF_8).trim()
                    // A missing location attribute means the line goes at the top of the file.
                    if(location == null) location = "top"
                    val moduleStr = "apply plugin: '${module}'"
                    //apply에 해당하는 모듈이 이미 등록되어있으면 그대로 둠
                    if(!buildFileContent.contains(moduleStr)) {
                        println("   ***   {${module}} is not exists. Adding.... ***")
                        // A location other than "top" or "bottom" adds nothing, but the trimmed
                        // content is still written back.
                        when (location) {
                            "top" -> {
                                buildFileContent = "$moduleStr\n$buildFileContent"
                            }
                            "bottom" -> {
                                buildFileContent = "$buildFileContent\n$moduleStr"
                            }
                        }
                        buildFile.writeText(buildFileContent, Charsets.UTF_8)
                    } else {
                        println("   ***   {${module}} is already exists. Skip...   ***")
                    }
                    copiedFileList.addAll(pushConfigJson("gradle_plugin", module, moduleName))
                    copiedFileList.add(buildFile.absolutePath)
                }
            }
        }
        return copiedFileList
    }

    /**
     * Returns the value of the last attribute, in the map's order, whose key ends with "name",
     * e.g. "name" or "android:name", or null when none does. Keys are plain strings because the
     * parser is not namespace aware; keys such as "hostname" also match.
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
     * Resolves path against baseDir and throws IllegalArgumentException when the canonical result,
     * with ".." and links resolved, is not under the canonical base, e.g. base "/p/x" with path
     * "../y/a" resolves to "/p/y/a" and is rejected. Path.startsWith compares whole name elements,
     * so "/p/xy" does not count as inside "/p/x". The path is returned unchanged for callers to
     * join.
     */
    private fun checkInside(baseDir: String, path: String): String {
        val base = File(baseDir).canonicalFile
        val target = File(base, path).canonicalFile
        if (!target.toPath().startsWith(base.toPath())) {
            throw IllegalArgumentException("Path '$path' is outside of '$baseDir'")
        }
        return path
    }

    private fun getXMLParser() : XmlParser {
        // The arguments make the parser validating and not namespace aware, so prefixed names such
        // as android:name stay as plain strings in element and attribute names.
        val xmlParser = XmlParser(true, false)
        // plugin files come from outside the project, so external entities are not resolved
        xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false)
        xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        xmlParser.setErrorHandler(null)
        return xmlParser
    }

    /**
     * Removes APPDIR/build and everything in it when that folder exists.
     */
    fun deleteBuildDir() {
        val buildDir = File("${SelvoLioPlugin.APPDIR}/build")
        if(buildDir.exists()) buildDir.deleteRecursively()
    }
}
