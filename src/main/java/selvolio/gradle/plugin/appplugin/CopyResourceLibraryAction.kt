/*
 * Configures a Gradle copy from src, resolved under the module folder, into the app's libs folder,
 * where each file is renamed to targetFileName. Nothing is copied until Gradle runs the spec.
 */
package selvolio.gradle.plugin.appplugin

import org.gradle.api.Action
import org.gradle.api.file.CopySpec
import selvolio.gradle.plugin.SelvoLioPlugin

internal class CopyResourceLibraryAction<T>(
    private val src: String,
    private val targetFileName: String,
    private val plugin: AddPlugin,
    private val moduleName: String,
    private val copiedFileList: ArrayList<*>) : Action<CopySpec> {

    override fun execute(copySpec: CopySpec) {
        copySpec.from(moduleName + "/" + src)
        copySpec.into(SelvoLioPlugin.APPDIR + "/libs")
        // ".*" matches any name, so each copied file becomes targetFileName inside APPDIR/libs.
        copySpec.rename(".*", targetFileName)
    }
}
