/*
 * Copies one resource from moduleName/src into APPDIR/src/main under a chosen name.
 */
package selvolio.gradle.plugin.appplugin

import org.gradle.api.Action
import org.gradle.api.file.CopySpec
import selvolio.gradle.plugin.SelvoLioPlugin

internal class CopyResourceFileAction<T>(
    private val src: String,
    private val targetFile: String,
    private val targetFileName: String,
    private val plugin: AddPlugin,
    private val moduleName: String,
    private val copiedFileList: ArrayList<*>) : Action<CopySpec> {

    override fun execute(copySpec: CopySpec) {
        copySpec.from(moduleName + "/" + src)
        copySpec.into(SelvoLioPlugin.APPDIR + "/src/main/" + targetFile.replace(targetFileName, ""))
        // The regex .* matches any name, so each copied file is renamed to targetFileName.
        copySpec.rename(".*", targetFileName)
    }
}
