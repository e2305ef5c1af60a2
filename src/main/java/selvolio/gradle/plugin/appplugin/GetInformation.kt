/*
 * Reports Cordova plugins as JSON arrays of objects with module, version and name fields.
 * getInstalledPlugin reads the metadata object embedded in the www cordova_plugins.js file between
 * two marker strings taken from SelvoLioPlugin. getAvailablePlugin scans the project's plugins
 * directory for plugin.xml files and keeps only the modules missing from the installed list. Both
 * methods read plugin.xml through the parser configured in getXMLParser.
 */
package selvolio.gradle.plugin.appplugin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groovy.util.Node
import groovy.util.XmlParser
import groovy.xml.QName
import java.io.File
import org.gradle.api.DefaultTask
import selvolio.gradle.plugin.SelvoLioPlugin

open class GetInformation: DefaultTask() {
    fun getInstalledPlugin (showMetaLog: Boolean): JsonArray {
        val pluginDir = File(System.getProperty("user.dir") + "/plugins")
        val jsFile = File(SelvoLioPlugin.WWWDIR + "/cordova_plugins.js")
        val jsFileContent = jsFile.readText(Charsets.UTF_8).trim()
        val startMetaIndex = jsFileContent.indexOf(SelvoLioPlugin.startMetaStr)
        val endMetaIndex = jsFileContent.indexOf(SelvoLioPlugin.endMetaStr)
        // The text starts just after the start marker and stops two characters before the end
        // marker, leaving only the JSON object for the parser.
        val metaJsonStr = jsFileContent.substring(startMetaIndex + SelvoLioPlugin.startMetaStr.length, endMetaIndex - 2)
        if (showMetaLog) {
            println(metaJsonStr)
        }
        val metaJsonObj = JsonParser().parse(metaJsonStr).asJsonObject
        val jsonArr = JsonArray()

        // Each key of the metadata object is a module id, and its value is read as that module's
        // version string.
        for (module in metaJsonObj.keySet()) {
            val jsonObj = JsonObject()

            jsonObj.addProperty("module", module)
            jsonObj.addProperty("version", metaJsonObj.get(module).asString)
            var name = ""
            // Four module ids get fixed names. Any other module takes the text of the first name
            // element in its plugin.xml, and a missing file leaves the name as an empty string.
            when(module) {
                "cordova-plugin-camera" -> {
                    name = "camera"
                }
                "cordova-plugin-file" -> {
                    name = "file"
                }
                "cordova-plugin-whitelist" -> {
                    name = "whitelist"
                }
                "cordova-plugin-network-information" -> {
                    name = "network-information"
                }
                else -> {
                    val xmlFile = File(pluginDir.absolutePath + '/' + module + "/plugin.xml")
                    if (xmlFile.exists()) {
                        val xmlParser = getXMLParser()
                        val xmlNode = xmlParser.parse(xmlFile)
                        name = (xmlNode?.getAt(QName.valueOf("name"))?.get(0) as Node).children().get(0) as String
                    }
                }
            }
            jsonObj.addProperty("name", name)
            jsonArr.add(jsonObj)
        }
        return jsonArr
    }


    fun getAvailablePlugin (): JsonArray {
        val installedPlugin = getInstalledPlugin(false)
        val pluginDir = File(System.getProperty("user.dir") + "/plugins")

        val jsonArr = JsonArray()
        pluginDir.listFiles()?.forEach { module ->
            if (module.isDirectory) {
                val xmlFile = File(pluginDir.absolutePath + '/' + module.name + "/plugin.xml")
                if (xmlFile.exists()) {
                    val jsonObj = JsonObject()

                    val xmlParser = getXMLParser()
                    val xmlNode = xmlParser.parse(xmlFile)
                    // The version comes from the version attribute on the root element of
                    // plugin.xml, not from the installed metadata.
                    val version = xmlNode?.attribute("version") as String
                    val name = xmlNode?.getAt(QName.valueOf("name"))?.get(0) as Node

                    jsonObj.addProperty("module", module.name)
                    jsonObj.addProperty("version", version)
                    jsonObj.addProperty("name", name.children().get(0) as String)

                    // The match is on the module id, so a directory whose name equals an installed
                    // module id is left out regardless of its version.
                    val isInstalled = installedPlugin.any { it.asJsonObject.get("module").asString == module.name }
                    if (!isInstalled) {
                        jsonArr.add(jsonObj)
                    }
                }
            }
        }

        return jsonArr
    }

    private fun getXMLParser(): XmlParser {
        // The parser is created with validation on and namespace awareness off. It has no error
        // handler, and loading of external general and parameter entities is turned off.
        return XmlParser(true, false).apply {
            setErrorHandler(null)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
    }
}
