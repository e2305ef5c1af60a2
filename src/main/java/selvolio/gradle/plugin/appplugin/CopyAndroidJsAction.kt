package selvolio.gradle.plugin.appplugin

import org.gradle.api.Action
import org.gradle.api.file.CopySpec
import selvolio.gradle.plugin.SelvoLioPlugin

// 파일 복사
internal class CopyAndroidJsAction<T>(
    private val src: String,
    private val plugin: AddPlugin,
    private val moduleName: String,
    private val id: String,
    private val copiedFileList: ArrayList<*>) : Action<CopySpec> {

    override fun execute(copySpec: CopySpec) {
        copySpec.from(moduleName + "/" + src)
        // Files land in the same lowercased per-plugin www folder under PLUGINSDIR as
        // CopyCommonJsAction.
        copySpec.into(SelvoLioPlugin.PLUGINSDIR + "/" + id.toLowerCase() + "/www")
    }
}
