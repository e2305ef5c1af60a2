package selvolio.gradle.plugin.appplugin

import org.gradle.api.Action
import org.gradle.api.file.CopySpec
import selvolio.gradle.plugin.SelvoLioPlugin

// js 파일 복사
internal class CopyCommonJsAction<T>(
    private val src: String,
    private val plugin: AddPlugin,
    private val moduleName: String,
    private val id: String) : Action<CopySpec> {

    override fun execute(copySpec: CopySpec) {
        copySpec.from(moduleName + "/" + src)
        // The plugin id is lowercased, so ids differing only in case share one www folder.
        copySpec.into(SelvoLioPlugin.PLUGINSDIR + "/" + id.toLowerCase() + "/www")
    }
}
