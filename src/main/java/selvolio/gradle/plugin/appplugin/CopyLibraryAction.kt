/*
 * Configures a copy of the path src inside moduleName into the libs folder under APPDIR, only
 * setting up the CopySpec that the caller's copy then runs.
 */
package selvolio.gradle.plugin.appplugin

import org.gradle.api.Action
import org.gradle.api.file.CopySpec
import selvolio.gradle.plugin.SelvoLioPlugin

// 파일 복사
internal class CopyLibraryAction<T>(
    private val src: String,
    private val plugin: AddPlugin,
    private val moduleName: String,
    private val copiedFileList: ArrayList<*>) : Action<CopySpec> {

    override fun execute(copySpec: CopySpec) {
        copySpec.from(moduleName + "/" + src)
        copySpec.into(SelvoLioPlugin.APPDIR + "/libs")
    }
}
