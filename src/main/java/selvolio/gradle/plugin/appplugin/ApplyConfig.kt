/*
 * Rewrites the app's YAML config file in place from a JSON object, changing only the
 * ApplicationID, AppName, AppVersion and AppVersionCode lines. applyConfig reads
 * app/config/SelvoLioConfig.yaml under the JVM working directory, rebuilds it line by line and
 * writes it back. Keys missing from the JSON leave their lines unchanged, and a null object leaves
 * the file unwritten.
 */
package selvolio.gradle.plugin.appplugin

import java.io.File
import org.gradle.api.DefaultTask
import org.json.JSONObject

open class ApplyConfig : DefaultTask() {

    companion object {
        private val configFilePath = System.getProperty("user.dir") + "/app/config/SelvoLioConfig.yaml"
        private val newLine = System.getProperty("line.separator")

        // 설정 파일의 항목을 JSON 값으로 덮어씀
        fun applyConfig(jsonObj: JSONObject?){

            // The file is read before the null check, so it must exist even when jsonObj is null.
            val targetFile = File(configFilePath)
            val file = targetFile.readLines()

            val output = StringBuilder()

            var temp:String

            if(jsonObj != null) {
                for (cur in file) {
                    // Each line is matched on its trimmed start and replaced whole, e.g.
                    // AppVersion with 2.0 gives AppVersion: "2.0".
                    temp = when {
                        cur.trim().startsWith("ApplicationID") -> {
                            if (jsonObj.has("ApplicationID"))
                                "ApplicationID: \"${jsonObj.get("ApplicationID")}\""
                            else
                                cur
                        }
                        cur.trim().startsWith("AppName") -> {
                            if (jsonObj.has("AppName"))
                                "AppName: \"${jsonObj.get("AppName")}\""
                            else
                                cur
                        }
                        (cur.trim().startsWith("AppVersion") && !cur.trim().contains("AppVersionCode")) -> {
                            if (jsonObj.has("AppVersion"))
                                "AppVersion: \"${jsonObj.get("AppVersion")}\""
                            else
                                cur
                        }
                        // AppVersionCode lines reach this branch because the AppVersion branch
                        // excludes them, and the value is written unquoted, e.g. 5 gives
                        // AppVersionCode: 5.
                        cur.trim().startsWith("AppVersionCode") -> {
                            if (jsonObj.has("AppVersionCode"))
                                "AppVersionCode: ${jsonObj.get("AppVersionCode")}"
                            else
                                cur
                        }
                        else -> {
                            cur
                        }

                    }
                    output.append(temp + newLine)
                }

                // Every line got a separator appended, so the last one is removed again.
                val result = output.toString().removeSuffix(newLine)
                targetFile.writeBytes(result.toByteArray(Charsets.UTF_8))
            }
        }
    }
}
